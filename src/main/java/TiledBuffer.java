/*
 * Keeps a wrap-around off-screen image that holds one buffer-sized window of a cell map, and
 * copies it to the screen. fillRegion converts a pixel rectangle of the map into cells. It draws
 * each cell from TileData.tileGroups at its position modulo the buffer size, and redraws any part
 * crossing the far edge at the near edge. drawCentered fills the whole window, drawScrollEdges
 * fills only the strips a move exposes, and drawClipped fills the part of a rectangle inside the
 * window. drawWrapped then blits the buffer in four clipped pieces, so the window looks continuous
 * wherever the wrap seam falls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBuffer {
	private int tileWidth;
	private int tileHeight;
	/**
	 * The half sizes are rounded down by the shift, so for an odd width such as 241 the window
	 * runs from focus-120 to focus+119: 240 pixels, one narrower than the buffer.
	 */
	private int halfTileWidth;
	private int halfTileHeight;
	private int cellWidth;
	private int cellHeight;
	private int columns;
	private int rows;
	/**
	 * A mutable image of tileWidth by tileHeight; fillRegion draws into it through bufferGraphics,
	 * and drawWrapped copies from it.
	 */
	private Image buffer;
	private Graphics bufferGraphics;
	/**
	 * Static, so it is shared by all instances; when true, drawMappedTile skips its underlay draw
	 * once and then clears it. Each constructor call resets it to false.
	 */
	public static boolean skipFrame;

	/**
	 * cellWidth and cellHeight are the pixel size of one map cell; columns and rows give the map
	 * grid, which fillRegion clamps to and uses to index TileData.tileGroups.
	 */
	public TiledBuffer(int tileWidth, int tileHeight, int cellWidth,
			int cellHeight, int columns, int rows) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		halfTileWidth = tileWidth >> 1;
		halfTileHeight = tileHeight >> 1;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.columns = columns;
		this.rows = rows;
		skipFrame = false;
		buffer = Image.createImage(tileWidth, tileHeight);
		bufferGraphics = buffer.getGraphics();
	}

	// Draws the wrap-around buffer in four pieces so the view stays seamless.
	public final void drawWrapped(Graphics graphics, int mapX, int mapY,
			int screenX, int screenY) {
		// Nothing is drawn if bufferGraphics is null. The caller's clip is saved below and
		// restored at the end, because every piece replaces it.
		if (bufferGraphics == null) {
			return;
		}
		int savedClipX = graphics.getClipX();
		int savedClipY = graphics.getClipY();
		int savedClipWidth = graphics.getClipWidth();
		int savedClipHeight = graphics.getClipHeight();
		mapX %= tileWidth;
		mapY %= tileHeight;
		// right and bottom are the window's far edges in buffer coordinates, and mapX/mapY become
		// its near edges. For even sizes right equals the new mapX plus tileWidth, so on each axis
		// the window either starts at or before buffer column 0 or reaches the far edge, and the
		// branches cover those combinations.
		int right = mapX + halfTileWidth;
		int bottom = mapY + halfTileHeight;
		mapX -= halfTileWidth;
		mapY -= halfTileHeight;
		// Example with a 240-wide buffer and mapX 100: right is 220 and the left edge is -20. The
		// first piece shows buffer columns 0..219 from screenX+20, and the second shows columns
		// 220..239 in the 20-pixel strip at screenX; the same split is made vertically.
		if (mapX <= 0 && mapY <= 0) {
			graphics.setClip(-mapX + screenX, -mapY + screenY,
					tileWidth + mapX, tileHeight + mapY);
			graphics.drawImage(buffer, -mapX + screenX, -mapY + screenY, 0);
			graphics.setClip(screenX, -mapY + screenY, -mapX, tileHeight + mapY);
			graphics.drawImage(buffer, -tileWidth - mapX + screenX, -mapY
					+ screenY, 0);
			graphics.setClip(screenX, screenY, -mapX, -mapY);
			graphics.drawImage(buffer, -tileWidth - mapX + screenX, -tileHeight
					- mapY + screenY, 0);
			graphics.setClip(-mapX + screenX, screenY, tileWidth + mapX, -mapY);
			graphics.drawImage(buffer, -mapX + screenX, -tileHeight - mapY
					+ screenY, 0);
		} else if (mapX <= 0 && bottom >= tileHeight) {
			// clipHeight is how far the window runs past the buffer's bottom. The first
			// tileHeight-clipHeight screen rows come from the lower part of the buffer and the
			// last clipHeight rows from its top.
			int clipHeight = bottom - tileHeight;
			graphics.setClip(-mapX + screenX, screenY, tileWidth + mapX,
					tileHeight - clipHeight);
			graphics.drawImage(buffer, -mapX + screenX, -clipHeight + screenY,
					0);
			graphics.setClip(screenX, screenY, -mapX, tileHeight - clipHeight);
			graphics.drawImage(buffer, -tileWidth - mapX + screenX, -clipHeight
					+ screenY, 0);
			graphics.setClip(screenX, tileHeight - clipHeight + screenY, -mapX,
					clipHeight);
			graphics.drawImage(buffer, -tileWidth - mapX + screenX, tileHeight
					- clipHeight + screenY, 0);
			graphics.setClip(-mapX + screenX, tileHeight - clipHeight + screenY,
					tileWidth + mapX, clipHeight);
			graphics.drawImage(buffer, -mapX + screenX, tileHeight - clipHeight
					+ screenY, 0);
		} else if (right >= tileWidth && mapY <= 0) {
			// Example with a 240-wide buffer and mapX 150: right is 270, so clipWidth is 30.
			// Buffer columns 30..239 fill the first 210 screen columns and columns 0..29 fill the
			// last 30.
			int clipWidth = right - tileWidth;
			graphics.setClip(screenX, -mapY + screenY, tileWidth - clipWidth,
					tileHeight + mapY);
			graphics.drawImage(buffer, -clipWidth + screenX, -mapY + screenY, 0);
			graphics.setClip(tileWidth - clipWidth + screenX, -mapY + screenY,
					clipWidth, tileHeight + mapY);
			graphics.drawImage(buffer, tileWidth - clipWidth + screenX,
					-mapY + screenY, 0);
			graphics.setClip(tileWidth - clipWidth + screenX, screenY,
					clipWidth, -mapY);
			graphics.drawImage(buffer, tileWidth - clipWidth + screenX,
					-tileHeight - mapY + screenY, 0);
			graphics.setClip(screenX, screenY, tileWidth - clipWidth, -mapY);
			graphics.drawImage(buffer, -clipWidth + screenX, -tileHeight - mapY
					+ screenY, 0);
		} else {
			// Both axes run past the far edge, so the buffer's lower-right, lower-left, upper-left
			// and upper-right regions go to the screen's top-left, top-right, bottom-right and
			// bottom-left.
			int clipWidth = right - tileWidth;
			int clipHeight = bottom - tileHeight;
			graphics.setClip(screenX, screenY, tileWidth - clipWidth,
					tileHeight - clipHeight);
			graphics.drawImage(buffer, -clipWidth + screenX, -clipHeight
					+ screenY, 0);
			graphics.setClip(tileWidth - clipWidth + screenX, screenY,
					clipWidth, tileHeight - clipHeight);
			graphics.drawImage(buffer, tileWidth - clipWidth + screenX,
					-clipHeight + screenY, 0);
			graphics.setClip(tileWidth - clipWidth + screenX, tileHeight
					- clipHeight + screenY, clipWidth, clipHeight);
			graphics.drawImage(buffer, tileWidth - clipWidth + screenX,
					tileHeight - clipHeight + screenY, 0);
			graphics.setClip(screenX, tileHeight - clipHeight + screenY,
					tileWidth - clipWidth, clipHeight);
			graphics.drawImage(buffer, -clipWidth + screenX, tileHeight
					- clipHeight + screenY, 0);
		}
		graphics.setClip(savedClipX, savedClipY, savedClipWidth,
				savedClipHeight);
	}

	/**
	 * Intersects the rectangle, whose edges are inclusive, with the buffer-sized window centred on
	 * focusX/focusY, and fills only the overlap. The strict comparisons mean an overlap of only
	 * the window's last row or column draws nothing.
	 */
	public final void drawClipped(int left, int top, int right, int bottom,
			int focusX, int focusY) {
		int tileLeft = focusX - halfTileWidth;
		int tileRight = focusX + halfTileWidth - 1;
		int tileTop = focusY - halfTileHeight;
		int tileBottom = focusY + halfTileHeight - 1;
		if (left < tileRight && top < tileBottom && right > tileLeft && bottom > tileTop) {
			if (left < tileLeft) {
				left = tileLeft;
			}
			if (top < tileTop) {
				top = tileTop;
			}
			if (right > tileRight) {
				right = tileRight;
			}
			if (bottom > tileBottom) {
				bottom = tileBottom;
			}
			fillRegion(left, top, right, bottom);
			return;
		}
	}

	// Redraws the given map region into the buffer; parts crossing the
	// buffer's right or bottom edge are drawn again wrapped to the other side.
	public final void fillRegion(int left, int top, int right, int bottom) {
		Graphics graphics = bufferGraphics;
		// The edges are inclusive pixel coordinates. Dividing by the cell size gives the first and
		// last cell touched, and the range is then clamped to the map grid.
		int col = left / cellWidth;
		int row = top / cellHeight;
		int endCol = right / cellWidth;
		int endRow = bottom / cellHeight;
		if (col < 0) {
			col = 0;
		}
		if (endCol >= columns) {
			endCol = columns - 1;
		}
		if (row < 0) {
			row = 0;
		}
		if (endRow >= rows) {
			endRow = rows - 1;
		}
		int tileX = 0;
		int tileY = 0;
		for (int y = row; y <= endRow; y++) {
			// tileY is where the region starts inside this cell, and spanHeight is the rows still
			// inside the cell. For columns, with cellWidth 16, left 20 and right 40, cell 1 gets
			// offset 4 and width 12 (pixels 20..31), and cell 2 gets offset 0 and width 9 (pixels
			// 32..40).
			tileY = top - y * cellHeight;
			if (tileY < 0) {
				tileY = 0;
			}
			int spanHeight = bottom - y * cellHeight + 1;
			if (spanHeight > cellHeight) {
				spanHeight = cellHeight;
			}
			spanHeight -= tileY;
			// The cell's top edge in the buffer, modulo the buffer height; wrappedX below does the
			// same for columns.
			int wrappedY = (y * cellHeight + this.tileHeight) % this.tileHeight;
			int bufferY = tileY + wrappedY;
			for (int x = col; x <= endCol; x++) {
				// A row-major index into TileData.tileGroups, also passed to drawTile for per-cell
				// flag lookups.
				int tileIndex = y * columns + x;
				short tileValue = TileData.tileGroups[tileIndex];
				tileX = left - x * cellWidth;
				if (tileX < 0) {
					tileX = 0;
				}
				int spanWidth = right - x * cellWidth + 1;
				if (spanWidth > cellWidth) {
					spanWidth = cellWidth;
				}
				spanWidth -= tileX;
				int wrappedX = (x * cellWidth + tileWidth) % tileWidth;
				int bufferX = tileX + wrappedX;
				// The clip limits drawTile, which draws the whole cell sprite, to the requested
				// part of the cell.
				graphics.setClip(bufferX, bufferY, spanWidth, spanHeight);
				drawTile(wrappedX, wrappedY, tileValue, graphics, tileIndex);
				int wrapCount = 0;
				// If the drawn part reaches the buffer's right edge, the cell is drawn again one
				// buffer width to the left, clipped to the overflow. When tileWidth is a multiple
				// of cellWidth that overflow is zero wide.
				if (bufferX + spanWidth >= tileWidth) {
					if (bufferX < tileWidth) {
						graphics.setClip(0, bufferY, bufferX + spanWidth - tileWidth, spanHeight);
					} else {
						graphics.setClip(bufferX - tileWidth, bufferY, spanWidth, spanHeight);
					}
					drawTile(wrappedX - tileWidth, wrappedY, tileValue, graphics, tileIndex);
					wrapCount++;
				}
				if (bufferY + spanHeight >= tileHeight) {
					if (bufferY < tileHeight) {
						graphics.setClip(bufferX, 0, spanWidth, bufferY + spanHeight - tileHeight);
					} else {
						graphics.setClip(bufferX, bufferY - tileHeight, spanWidth, spanHeight);
					}
					drawTile(wrappedX, wrappedY - tileHeight, tileValue, graphics, tileIndex);
					wrapCount++;
				}
				// A part that overflows both edges also needs the diagonal copy at the top-left
				// corner, clipped on both axes.
				if (wrapCount == 2) {
					int clipX;
					int clipWidth;
					if (bufferX < tileWidth) {
						clipX = 0;
						clipWidth = bufferX + spanWidth - tileWidth;
					} else {
						clipX = bufferX - tileWidth;
						clipWidth = spanWidth;
					}
					int clipY;
					int clipHeight;
					if (bufferY < tileHeight) {
						clipY = 0;
						clipHeight = bufferY + spanHeight - tileHeight;
					} else {
						clipY = bufferY - tileHeight;
						clipHeight = spanHeight;
					}
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					drawTile(wrappedX - tileWidth, wrappedY - tileHeight, tileValue,
							graphics, tileIndex);
				}
			}
		}
	}

	/**
	 * Fills the window centred on the point, which covers the whole buffer when its sizes are
	 * even.
	 */
	public final void drawCentered(int centerX, int centerY) {
		int left = centerX - (tileWidth >> 1);
		int right = centerX + (tileWidth >> 1) - 1;
		fillRegion(left, centerY - (tileHeight >> 1), right, centerY + (tileHeight >> 1) - 1);
	}

	/**
	 * Fills only the strips that moving the centre from old to new exposes, each spanning the
	 * whole new window, so a diagonal move fills the shared corner twice. With halfTileWidth 120,
	 * moving from x 100 to 108 fills x 228..235.
	 */
	public final void drawScrollEdges(int oldX, int oldY, int newX, int newY) {
		int top = newY - halfTileHeight;
		int bottom = newY + halfTileHeight - 1;
		if (newX < oldX) {
			fillRegion(newX - halfTileWidth, top,
					oldX - halfTileWidth - 1, bottom);
		} else if (newX > oldX) {
			fillRegion(oldX + halfTileWidth, top,
					newX + halfTileWidth - 1, bottom);
		}
		int left = newX - halfTileWidth;
		int right = newX + halfTileWidth - 1;
		if (newY < oldY) {
			fillRegion(left, newY - halfTileHeight, right,
					oldY - halfTileHeight - 1);
			return;
		}
		if (newY > oldY) {
			fillRegion(left, oldY + halfTileHeight, right,
					newY + halfTileHeight - 1);
		}
	}

	/**
	 * Chooses the sprites for one cell from TileData flags, and the first check that matches draws
	 * and returns. Bit 2 counts when it is set on the value itself or, for values at or above
	 * firstSpecial, on its base tile.
	 */
	private void drawTile(int tileX, int tileY, int tileValue, Graphics graphics, int tileIndex) {
		// With TileData.animated false, a cell with that bit is drawn through drawMappedTile.
		if (!TileData.animated
				&& ((TileData.tileFlags[tileValue] & 2) != 0 || (tileValue >= TileData.firstSpecial && (TileData.tileFlags[TileData
						.getBaseTile(tileValue)] & 2) != 0))) {
			drawMappedTile(tileX, tileY, tileValue, graphics);
			return;
		}
		// With the cell's specialFlags entry clear, such a cell gets the mapped sprite when
		// TileData.plain is set, and the blank sprite otherwise.
		if (!TileData.specialFlags[tileIndex]
				&& ((TileData.tileFlags[tileValue] & 2) != 0 || (tileValue >= TileData.firstSpecial && (TileData.tileFlags[TileData
						.getBaseTile(tileValue)] & 2) != 0))) {
			if (TileData.plain) {
				drawMappedTile(tileX, tileY, tileValue, graphics);
				return;
			}
			drawBlank(tileX, tileY, tileValue, graphics);
			return;
		}
		// In effect this requires plain clear, animated set and this cell's specialFlags clear.
		// The cell TileData.offset entries back then decides between the real sprite and the blank
		// one.
		if (!TileData.plain
				&& TileData.animated
				&& (!TileData.animated || !TileData.specialFlags[tileIndex])) {
			if (tileIndex - TileData.offset > 0
					&& TileData.specialFlags[tileIndex - TileData.offset]
					&& (TileData.tileFlags[TileData.getOffsetTile(tileIndex
							- TileData.offset)] & 0x10) == 0) {
				if (tileValue >= TileData.firstSpecial) {
					ResourceManager.drawSprite(tileX, tileY, TileData
							.getAltTile(tileValue), graphics);
					return;
				}
				ResourceManager.drawSprite(tileX, tileY, tileValue, graphics);
				return;
			}
			drawBlank(tileX, tileY, tileValue, graphics);
			return;
		}
		// The default is a layered draw: drawSpecial may first lay down the blank sprite, which
		// replaces the alternate layer, and the base layer is drawn on top.
		boolean drawn = false;
		if (!TileData.plain) {
			drawn = drawSpecial(tileX, tileY, tileValue, graphics);
		}
		if (tileValue >= TileData.firstSpecial) {
			if (!drawn) {
				ResourceManager.drawSprite(tileX, tileY, TileData
						.getAltTile(tileValue), graphics);
			}
			ResourceManager.drawSprite(tileX, tileY, TileData
					.getBaseTile(tileValue), graphics);
		} else {
			ResourceManager.drawSprite(tileX, tileY, tileValue, graphics);
		}
	}

	/**
	 * Always draws sprite 95, whatever tileValue is.
	 */
	private static void drawBlank(int tileX, int tileY, int tileValue, Graphics graphics) {
		ResourceManager.drawSprite(tileX, tileY, 95, graphics);
	}

	/**
	 * For special values whose base tile is 96, 97, 112 or 188, draws the blank sprite and returns
	 * true, so drawTile skips the alternate layer; otherwise it draws nothing and returns false.
	 */
	private static boolean drawSpecial(int tileX, int tileY, int tileValue, Graphics graphics) {
		boolean isEmpty = false;
		if (tileValue >= TileData.firstSpecial) {
			int baseTile = TileData.getBaseTile(tileValue);
			if (baseTile == 96) {
				isEmpty = true;
			} else if (baseTile == 97) {
				isEmpty = true;
			} else if (baseTile == 112) {
				isEmpty = true;
			} else if (baseTile == 188) {
				isEmpty = true;
			}
			if (isEmpty) {
				drawBlank(tileX, tileY, tileValue, graphics);
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks a replacement sprite. A special value is matched first by its offset from
	 * firstSpecial, then by its base tile, then by its alternate tile; other values use a direct
	 * table, and anything unmatched keeps sprite 6. For example, firstSpecial+8 maps to
	 * firstSpecial+32, which is itself special, so drawTileGroup draws two layers.
	 */
	public static final void drawMappedTile(int screenX, int screenY, int tileValue, Graphics graphics) {
		int flipMode = 0;
		int displayTile = 6;
		int altTile;
		int baseTile;
		boolean usePrimary;
		if (tileValue >= TileData.firstSpecial) {
			usePrimary = false;
			switch (tileValue - TileData.firstSpecial) {
			case 7:
				displayTile = TileData.firstSpecial + 31;
				break;
			case 8:
				displayTile = TileData.firstSpecial + 32;
				break;
			case 9:
				displayTile = TileData.firstSpecial + 31;
				break;
			case 11:
				displayTile = TileData.firstSpecial + 34;
				break;
			case 12:
				displayTile = TileData.firstSpecial + 35;
				break;
			case 13:
				displayTile = TileData.firstSpecial + 34;
				break;
			case 15:
				displayTile = 67;
				break;
			case 16:
				displayTile = 68;
				break;
			case 17:
				displayTile = 67;
				break;
			case 22:
				displayTile = TileData.firstSpecial + 31;
				break;
			case 23:
				displayTile = TileData.firstSpecial + 32;
				break;
			case 24:
				displayTile = TileData.firstSpecial + 31;
				break;
			case 26:
				displayTile = TileData.firstSpecial + 34;
				break;
			case 27:
				displayTile = TileData.firstSpecial + 35;
				break;
			case 28:
				displayTile = TileData.firstSpecial + 34;
				break;
			case 36:
				displayTile = 119;
				break;
			case 37:
				displayTile = 113;
				break;
			default:
				usePrimary = true;
			}
			// Falls back to the alternate tile only when the base tile has no mapping.
			boolean useAlt = false;
			if (usePrimary) {
				baseTile = TileData.getBaseTile(tileValue);
				if (baseTile == 111) {
					displayTile = 118;
				} else if (baseTile == 110) {
					displayTile = 117;
				} else if (baseTile == 130) {
					displayTile = 120;
				} else if (baseTile == 203) {
					displayTile = 120;
				} else if (baseTile == 210) {
					displayTile = 120;
				} else if (baseTile == 131) {
					displayTile = 121;
				} else if (baseTile == 204) {
					displayTile = 121;
				} else if (baseTile == 211) {
					displayTile = 121;
				} else if (baseTile == 79) {
					displayTile = TileData.firstSpecial + 30;
				} else if (baseTile == 83) {
					displayTile = TileData.firstSpecial + 33;
				} else if (baseTile == 7) {
					displayTile = 5;
				} else if (baseTile == 186) {
					displayTile = 5;
				} else if (baseTile == 204) {
					displayTile = 121;
				} else if (baseTile == 208) {
					displayTile = 121;
				} else if (baseTile == 203) {
					displayTile = 120;
				} else if (baseTile == 207) {
					displayTile = 120;
				} else if (baseTile == 96) {
					flipMode = 1;
					displayTile = 116;
				} else if (baseTile == 97) {
					flipMode = 1;
					displayTile = 114;
				} else if (baseTile == 112) {
					flipMode = 1;
					displayTile = 115;
				} else if (baseTile == 188) {
					flipMode = 1;
					displayTile = 114;
				} else if (baseTile == 186) {
					displayTile = 5;
				} else if (baseTile == 188) {
					displayTile = 114;
				} else if (baseTile == 217) {
					displayTile = 5;
				} else {
					useAlt = true;
				}
			}
			if (useAlt) {
				altTile = TileData.getAltTile(tileValue);
				if (altTile == 132) {
					displayTile = 123;
				} else if (altTile == 133) {
					displayTile = 124;
				} else if (altTile == 134) {
					displayTile = 125;
				} else if (altTile == 135) {
					displayTile = 122;
				} else if (altTile == 128) {
					displayTile = 119;
				} else if (altTile == 132) {
					displayTile = 119;
				} else if (altTile == 127) {
					displayTile = 113;
				} else if (altTile == 126) {
					displayTile = 113;
				}
			}
		} else if (tileValue == 63) {
			displayTile = 63;
		} else if (tileValue == 65) {
			displayTile = 65;
		} else if (tileValue == 64) {
			displayTile = 64;
		} else if (tileValue == 127) {
			displayTile = 113;
		} else if (tileValue == 126) {
			displayTile = 113;
		} else if (tileValue == 129) {
			displayTile = 119;
		} else if (tileValue == 128) {
			displayTile = 119;
		} else if (tileValue == 134) {
			displayTile = 125;
		} else if (tileValue == 135) {
			displayTile = 122;
		} else if (tileValue == 132) {
			displayTile = 123;
		} else if (tileValue == 133) {
			displayTile = 124;
		} else if (tileValue == 205) {
			displayTile = 124;
		} else if (tileValue == 206) {
			displayTile = 123;
		} else if (tileValue == 74) {
			displayTile = TileData.firstSpecial + 30;
		} else if (tileValue == 75) {
			displayTile = TileData.firstSpecial + 30;
		} else if (tileValue == 89) {
			displayTile = TileData.firstSpecial + 33;
		} else if (tileValue == 82) {
			displayTile = TileData.firstSpecial + 33;
		} else if (tileValue == 193) {
			displayTile = TileData.firstSpecial + 30;
		} else if (tileValue == 194) {
			displayTile = TileData.firstSpecial + 30;
		} else if (tileValue == 192) {
			displayTile = TileData.firstSpecial + 30;
		} else if (tileValue == 196) {
			displayTile = TileData.firstSpecial + 33;
		} else if (tileValue == 197) {
			displayTile = TileData.firstSpecial + 33;
		} else if (tileValue == 195) {
			displayTile = TileData.firstSpecial + 33;
		} else {
			displayTile = 6;
		}
		// Only base tiles 96, 97, 112 and 188 set flipMode. For them the original value is drawn
		// first as an underlay and the replacement goes on top, unless skipFrame is set.
		if (flipMode != 0 && !skipFrame) {
			drawTileGroup(screenX, screenY, tileValue, graphics);
		}
		drawTileGroup(screenX, screenY, displayTile, graphics);
		// Cleared after every call, so a set skipFrame affects only the next mapped tile.
		skipFrame = false;
	}

	/**
	 * Values at or above firstSpecial are drawn as the alternate tile with the base tile over it;
	 * other values are drawn as one sprite.
	 */
	private static void drawTileGroup(int screenX, int screenY, int tileValue, Graphics graphics) {
		if (tileValue >= TileData.firstSpecial) {
			ResourceManager.drawSprite(screenX, screenY, TileData
					.getAltTile(tileValue), graphics);
			ResourceManager.drawSprite(screenX, screenY, TileData
					.getBaseTile(tileValue), graphics);
			return;
		}
		ResourceManager.drawSprite(screenX, screenY, tileValue, graphics);
	}
}
