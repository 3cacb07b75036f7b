/*
 * Keeps an offscreen image the size of the view as a wrapping buffer of the tile map, and copies
 * it to a canvas. renderRegion draws map cells from GameData.tileGrid into the buffer at world
 * pixel positions taken modulo the buffer size, so a cell keeps one buffer position however far
 * the view scrolls. renderCentered, drawIfOverlapping and renderScrollDelta all feed it
 * rectangles: the whole view, a changed area, or just the strips a scroll uncovers. drawWrapped
 * then copies the buffer out as four clipped pieces that undo the wrap around the scroll position.
 * drawTile picks, for each cell, between its normal sprites, a substitute and a blank, from
 * GameData flags for being indoors, the camera lock and visited cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImageRenderer
{
    private int width;
    private int height;
    /**
     * Half the view size, rounded down by the shift; the view around a center x spans centerX -
     * halfWidth to centerX + halfWidth - 1, for example 88 on each side for a width of 176.
     */
    private int halfWidth;
    private int halfHeight;

    /**
     * Cell size in pixels, used to turn pixel bounds into cell indices and to place cells in the
     * buffer.
     */
    private int cellWidth;
    private int cellHeight;

    /**
     * Grid size in cells; renderRegion clamps cell ranges to it and indexes GameData.tileGrid as
     * row * columns + column.
     */
    private int columns;
    private int rows;
     
    /**
     * Holds the rendered map, written by renderRegion and copied out by drawWrapped; its Graphics
     * is kept so every render reuses one context.
     */
    private Image buffer;
    private Graphics bufferGraphics;

    public TiledImageRenderer(int width, int height, int cellWidth, int cellHeight, int columns, int rows) 
    {
        this.width = width;
        this.height = height;
        this.halfWidth = width >> 1;
        this.halfHeight = height >> 1;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.columns = columns;
        this.rows = rows;
        // Image.createImage with a size gives a mutable image, which is what allows getGraphics on
        // the next line.
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        
    }

    public final void drawWrapped(Graphics canvas, int scrollX, int scrollY, int originX, int originY) 
    {
        if (bufferGraphics == null) return;

        // Each piece below replaces the canvas clip, so the caller's clip is saved here and put
        // back at the end.
        int savedClipX = canvas.getClipX();
        int savedClipY = canvas.getClipY();
        int savedClipW = canvas.getClipWidth();
        int savedClipH = canvas.getClipHeight();

        // The scroll position becomes a buffer coordinate, the buffer being exactly one view wide
        // and high; the view then spans leftEdge to rightEdge in buffer space, which may run below
        // 0 or past the far edge.
        scrollX = scrollX % width;
        scrollY = scrollY % height;

        int leftEdge   = scrollX - halfWidth;
        int topEdge    = scrollY - halfHeight;
        int rightEdge  = scrollX + halfWidth;
        int bottomEdge = scrollY + halfHeight;

        // View runs past the top-left corner, so buffer column 0 lands at screen x -leftEdge. For
        // width 176 and scrollX 40, leftEdge is -48: the main piece covers screen x 48 to 175, and
        // the left strip draws the buffer shifted left by 128, showing buffer columns 128 to 175
        // at x 0 to 47.
        if (leftEdge <= 0 && topEdge <= 0)
        {
            canvas.setClip(-leftEdge + originX, -topEdge + originY, width + leftEdge, height + topEdge);
            canvas.drawImage(buffer, -leftEdge + originX, -topEdge + originY, Graphics.TOP | Graphics.LEFT);

            canvas.setClip(originX, -topEdge + originY, -leftEdge, height + topEdge);
            canvas.drawImage(buffer, -width - leftEdge + originX, -topEdge + originY, Graphics.TOP | Graphics.LEFT);

            canvas.setClip(originX, originY, -leftEdge, -topEdge);
            canvas.drawImage(buffer, -width - leftEdge + originX, -height - topEdge + originY, Graphics.TOP | Graphics.LEFT);

            canvas.setClip(-leftEdge + originX, originY, width + leftEdge, -topEdge);
            canvas.drawImage(buffer, -leftEdge + originX, -height - topEdge + originY, Graphics.TOP | Graphics.LEFT);
        }
        else if (leftEdge <= 0 && bottomEdge >= height)
        {
            // The view runs past the bottom edge by overflow rows; those rows come from the top of
            // the buffer and are drawn below screen row height - overflow.
            int overflow = bottomEdge - height;

            canvas.setClip(-leftEdge + originX, originY, width + leftEdge, height - overflow);
            canvas.drawImage(buffer, -leftEdge + originX, -overflow + originY, Graphics.TOP | Graphics.LEFT);

            canvas.setClip(originX, originY, -leftEdge, height - overflow);
            canvas.drawImage(buffer, -width - leftEdge + originX, -overflow + originY, Graphics.TOP | Graphics.LEFT);

            canvas.setClip(originX, height - overflow + originY, -leftEdge, overflow);
            canvas.drawImage(buffer, -width - leftEdge + originX, height - overflow + originY, Graphics.TOP | Graphics.LEFT);

            canvas.setClip(-leftEdge + originX, height - overflow + originY, width + leftEdge, overflow);
            canvas.drawImage(buffer, -leftEdge + originX, height - overflow + originY, Graphics.TOP | Graphics.LEFT);
        }
        else if (rightEdge >= width && topEdge <= 0)
        {
            // Same split as above on the other axis: the overflow columns come from the left of
            // the buffer and go to the right side of the screen.
            int overflow = rightEdge - width;

            canvas.setClip(originX, -topEdge + originY, width - overflow, height + topEdge);
            canvas.drawImage(buffer, -overflow + originX, -topEdge + originY, Graphics.TOP | Graphics.LEFT);

            canvas.setClip(width - overflow + originX, -topEdge + originY, overflow, height + topEdge);
            canvas.drawImage(buffer, width - overflow + originX, -topEdge + originY, Graphics.TOP | Graphics.LEFT);

            canvas.setClip(width - overflow + originX, originY, overflow, -topEdge);
            canvas.drawImage(buffer, width - overflow + originX, -height - topEdge + originY, Graphics.TOP | Graphics.LEFT);

            canvas.setClip(originX, originY, width - overflow, -topEdge);
            canvas.drawImage(buffer, -overflow + originX, -height - topEdge + originY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // Remaining case, where both edges reach the far side. With width 176 and scrollX 100,
            // overflowX is 12: buffer columns 12 to 175 fill screen x 0 to 163, and buffer columns
            // 0 to 11 fill x 164 to 175.
            int overflowX = rightEdge - width;
            int overflowY = bottomEdge - height;

            canvas.setClip(originX, originY, width - overflowX, height - overflowY);
            canvas.drawImage(buffer, -overflowX + originX, -overflowY + originY, Graphics.TOP | Graphics.LEFT);

            canvas.setClip(width - overflowX + originX, originY, overflowX, height - overflowY);
            canvas.drawImage(buffer, width - overflowX + originX, -overflowY + originY, Graphics.TOP | Graphics.LEFT);

            canvas.setClip(width - overflowX + originX, height - overflowY + originY, overflowX, overflowY);
            canvas.drawImage(buffer, width - overflowX + originX, height - overflowY + originY, Graphics.TOP | Graphics.LEFT);

            canvas.setClip(originX, height - overflowY + originY, width - overflowX, overflowY);
            canvas.drawImage(buffer, -overflowX + originX, height - overflowY + originY, Graphics.TOP | Graphics.LEFT);
        }

        canvas.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
    


    /**
     * Redraws a changed world rectangle only where it meets the view centered on centerX, centerY;
     * all bounds are inclusive.
     */
    public final void drawIfOverlapping(int startX, int startY, int endX, int endY, int centerX, int centerY)
    {
        int left   = centerX - halfWidth;
        int right  = centerX + halfWidth - 1;
        int top    = centerY - halfHeight;
        int bottom = centerY + halfHeight - 1;

        // A rectangle that misses the view on either axis needs no redraw.
        if ((startX > right) || (startY > bottom) || (endX < left) || (endY < top)) return;

        // Clamping matters because the buffer is exactly one view in size: any pixel outside the
        // view maps onto the buffer position of a visible one and would overwrite it.
        if (startX < left)      startX = left;
        if (startY < top)       startY = top;
        if (endX > right)       endX = right;
        if (endY > bottom)      endY = bottom;

        renderRegion(startX, startY, endX, endY);
    }

    /**
     * Draws the cells covering an inclusive world pixel rectangle into the buffer, each clipped to
     * its part inside the rectangle. A rectangle larger than the view paints several world pixels
     * onto one buffer pixel, and the last one drawn wins.
     */
    public final void renderRegion(int startX, int startY, int endX, int endY) 
    {
        Graphics graphics = bufferGraphics;

        // Integer division maps pixels to cells; ranges are then clamped to the grid, so bounds
        // below 0 start at cell 0 and bounds past the grid stop at its last row or column.
        int firstCellX = startX / cellWidth;
        int firstCellY = startY / cellHeight;
        int lastCellX  = endX / cellWidth;
        int lastCellY  = endY / cellHeight;

        if ((firstCellX < 0)) firstCellX = 0;
        if (lastCellX >= columns) lastCellX = columns - 1;
        if ((firstCellY < 0)) firstCellY = 0;
        if (lastCellY >= rows) lastCellY = rows - 1;

        for (int rowIndex = firstCellY; rowIndex <= lastCellY; rowIndex++) 
        {
            // clipTop and clipBottom mark the rows of this cell inside the rectangle, with
            // clipBottom exclusive. With cellHeight 16, startY 20 and endY 50, row 1 gives rows 4
            // to 16 and row 3 gives rows 0 to 3.
            int clipTop = startY - rowIndex * cellHeight;
            if (clipTop < 0) clipTop = 0;

            int clipBottom = endY - rowIndex * cellHeight + 1;
            if (clipBottom > cellHeight) clipBottom = cellHeight;

            int clipHeight = clipBottom - clipTop;

            // Buffer row where the cell's top lands; for height 208 and cellHeight 16, row 14
            // (world y 224) lands at row 16.
            int rowOrigin = (rowIndex * cellHeight + height) % height; 
            int bufferY = rowOrigin + clipTop;

            for (int colIndex = firstCellX; colIndex <= lastCellX; colIndex++) 
            {
                int cellOffset = rowIndex * columns + colIndex;
                // Grid bytes are read as tile indices from 0 to 255.
                int cellType = toUnsigned(GameData.tileGrid[cellOffset]);

                int clipLeft = startX - colIndex * cellWidth;
                if (clipLeft < 0) clipLeft = 0;

                int clipRight = endX - colIndex * cellWidth + 1;
                if (clipRight > cellWidth) clipRight = cellWidth;

                int clipWidth = clipRight - clipLeft;

                int colOrigin = (colIndex * cellWidth + width) % width;
                int bufferX = colOrigin + clipLeft;

                int wrapCount = 0;

                // The whole cell is drawn at its origin, and the clip trims it to the wanted part.
                graphics.setClip(bufferX, bufferY, clipWidth, clipHeight);
                drawTile(colOrigin, rowOrigin, cellType, graphics, cellOffset);

                // When the cell's part reaches past the right edge, the overflow is drawn again
                // shifted left by width. Its clip starts at 0, or at bufferX - width if bufferX is
                // itself past the edge.
                if (bufferX + clipWidth >= width) 
                {
                    if (bufferX < width)
                        graphics.setClip(0, bufferY, bufferX + clipWidth - width, clipHeight);
                    else
                        graphics.setClip(bufferX - width, bufferY, clipWidth, clipHeight);

                    drawTile(colOrigin - width, rowOrigin, cellType, graphics, cellOffset);
                    wrapCount++;
                }

                // Same wrap on the vertical axis, shifting up by height.
                if (bufferY + clipHeight >= height) 
                {
                    if (bufferY < height)
                        graphics.setClip(bufferX, 0, clipWidth, bufferY + clipHeight - height);
                    else
                        graphics.setClip(bufferX, bufferY - height, clipWidth, clipHeight);

                    drawTile(colOrigin, rowOrigin - height, cellType, graphics, cellOffset);
                    wrapCount++;
                }

                // A part that wraps on both axes also needs its bottom-right corner copied to the
                // top-left, clipped to where both wrapped ranges overlap.
                if (wrapCount == 2) 
                {
                    int clipX = (bufferX < width) ? 0 : bufferX - width;
                    int clipY = (bufferY < height) ? 0 : bufferY - height;
                    int clipW = (bufferX < width) ? bufferX + clipWidth - width : clipWidth;
                    int clipH = (bufferY < height) ? bufferY + clipHeight - height : clipHeight;

                    graphics.setClip(clipX, clipY, clipW, clipH);
                    drawTile(colOrigin - width, rowOrigin - height, cellType, graphics, cellOffset);
                }
            }
        }
    }

    /**
     * Fills the buffer with every cell of the view around the center.
     */
    public final void renderCentered(int centerX, int centerY) 
    {
        int left   = centerX - (width >> 1);
        int right  = centerX + (width >> 1) - 1;
        int top    = centerY - (height >> 1);
        int bottom = centerY + (height >> 1) - 1;
        renderRegion(left, top, right, bottom);
    }

    /**
     * Redraws only the strips uncovered by moving the center from old to new. The x change gives a
     * vertical strip as tall as the new view, and the y change gives a horizontal strip as wide as
     * the new view. With halfWidth 88, moving x from 100 to 104 redraws world x 188 to 191. A
     * diagonal move draws the shared corner in both calls.
     */
    public final void renderScrollDelta(int oldX, int oldY, int newX, int newY) 
    {
        int top    = newY - halfHeight;
        int bottom = newY + halfHeight - 1;
        if (newX < oldX) 
            renderRegion(newX - halfWidth, top, oldX - halfWidth - 1, bottom);
        else if (newX > oldX) 
        	renderRegion(oldX + halfWidth, top, newX + halfWidth - 1, bottom);

        int left  = newX - halfWidth;
        int right = newX + halfWidth - 1;
        if (newY < oldY) 
            renderRegion(left, newY - halfHeight, right, oldY - halfHeight - 1);
        else if (newY > oldY) 
            renderRegion(left, oldY + halfHeight, right, newY + halfHeight - 1);
    }

    /**
     * Masks a byte to 0..255, so -1 becomes 255.
     */
    public final int toUnsigned(byte value) 
    {
        return value & 0xFF;
    }

    /**
     * Chooses how a cell appears. A tile is marked when it has flag 2 in GameData.tileFlags, or
     * when a double tile's second sprite has it. Outdoors, a marked tile shows its substitute from
     * drawTileType. An unvisited marked tile shows that substitute when the camera is locked, and
     * the blank otherwise. Indoors with the camera unlocked, any other unvisited cell is drawn
     * only under the condition stated below. All remaining cells are drawn in full by drawCell.
     */
    private void drawTile(int screenX, int screenY, int tileIndex, Graphics target, int cellOffset) 
    {
        if (!GameData.playerIndoors && (((GameData.tileFlags[tileIndex] & 2) != 0) || (tileIndex >= GameData.tileIdBase && (GameData.tileFlags[GameData.spriteIdSecondAtIndex(tileIndex)] & 2) != 0)))
        {
            drawTileType(screenX, screenY, tileIndex, target);
            return;
        }
        else if (!GameData.visitedCells[cellOffset] && (((GameData.tileFlags[tileIndex] & 2) != 0) || (tileIndex >= GameData.tileIdBase && (GameData.tileFlags[GameData.spriteIdSecondAtIndex(tileIndex)] & 2) != 0)))
        {
            if (GameData.cameraLocked)
            {
                drawTileType(screenX, screenY, tileIndex, target);
                return;
            }
            else 
            {
                drawBlank(screenX, screenY, tileIndex, target);
                return;
            }
        }
        else if (!GameData.cameraLocked && GameData.playerIndoors && !GameData.visitedCells[cellOffset])
        {
            // The cell one row above must exist, be revealed, and lack flag 0x10.
            if (cellOffset - GameData.gridWidth >= 0 && GameData.visitedCells[cellOffset - GameData.gridWidth] && (GameData.tileFlags[GameData.tileAtIndex(cellOffset - GameData.gridWidth)] & 0x10) == 0) 
            {
                // A double tile draws only its first sprite here, not the pair that drawCell would
                // draw.
                if (tileIndex >= GameData.tileIdBase) {
                    ResourceManager.drawSprite(screenX, screenY, GameData.spriteIdAtIndex(tileIndex), target);
                } else {
                    ResourceManager.drawSprite(screenX, screenY, tileIndex, target);
                }
            } else {
                drawBlank(screenX, screenY, tileIndex, target);
            }
        } 
        else 
        {
            drawCell(screenX, screenY, tileIndex, target);
        }
    }
    
    /**
     * Draws sprite 82 wherever a cell stays hidden; tileIndex is not used.
     */
    private static void drawBlank(int screenX, int screenY, int tileIndex, Graphics graphics)
    {
        ResourceManager.drawSprite(screenX, screenY, 82, graphics);
    }

    public static final void drawTileType(int screenX, int screenY, int tileIndex, Graphics target) 
    {
        int spriteIndex;
        
        // Double tiles are mapped by their offset from tileIdBase. Any unlisted value falls
        // back to sprite 4.
        if (tileIndex >= GameData.tileIdBase)
        {
            switch (tileIndex - GameData.tileIdBase)
            {
                case 6:  
                case 7: spriteIndex = 65; break;
                case 8:  spriteIndex = 66; break;
                case 9:
                case 10: spriteIndex = 75; break;
                case 11: spriteIndex = 76; break;
                case 12:
                case 13: spriteIndex = 3; break;
                default: spriteIndex = 4; break;
            }
        }
        else
        {
            switch (tileIndex)
            {
                case 61: spriteIndex = 61; break;
                case 62: spriteIndex = 62; break;
                case 63: spriteIndex = 63; break;
                default: spriteIndex = 4; break;
            }
        }
        // The mapped index goes through drawCell, so any index at or above tileIdBase would draw
        // as a pair.
        drawCell(screenX, screenY, spriteIndex, target);
    }

    /**
     * Indices at or above tileIdBase are double tiles: their first and second sprites are drawn at
     * the same spot, the second over the first. Lower indices are drawn as plain sprite numbers.
     */
    private static void drawCell(int screenX, int screenY, int spriteIndex, Graphics graphics)
    {
        if(spriteIndex >= GameData.tileIdBase)
        {
            ResourceManager.drawSprite(screenX, screenY, GameData.spriteIdAtIndex(spriteIndex), graphics);
            ResourceManager.drawSprite(screenX, screenY, GameData.spriteIdSecondAtIndex(spriteIndex), graphics);
        } else
        {
            ResourceManager.drawSprite(screenX, screenY, spriteIndex, graphics);
        }
    }
}
