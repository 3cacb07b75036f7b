/*
 * Shows a centred, bordered popup that stacks MenuItems with 2-pixel gaps and scrolls them in
 * 20-pixel steps when they are taller than the view. The constructor fixes the height, width and
 * scroll range once. scrollUp and scrollDown keep scrollPos within 0..maxScroll. paintPanel paints
 * the parent canvas underneath once, then the box, then calls paintContent for the arrow icons and
 * the clipped items. Keys 5, 7 and 15 return to the parent canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollableMenu extends Canvas {
	/**
	 * Icon ids are copied from ScreenFactory when the menu is built; -1 disables an icon.
	 */
	private final int topIconId = ScreenFactory.topIconId;
	private final int bottomIconId = ScreenFactory.bottomIconId;

	private MenuItem[] items;

	// menu link
	private Canvas parent = null;
	/**
	 * Keeps the parent from being repainted under the popup on every paint; clearParentFlag forces
	 * one more repaint.
	 */
	private boolean parentDrawn = false;

	// sizes
	public final int height;
	public final int contentWidth;
	private int iconOffset;
	private int viewHeight;

	// scrolling
	private int scrollPos = 0;
	private final int maxScroll;
	private boolean hasTitle = false;

	public ScrollableMenu(MenuItem[] items, int contentHeight, Canvas parent, String title) {
		int maxWidth = 0;
		for (int i = 0; i < items.length; i++) {
			if (maxWidth < items[i].width)
				maxWidth = items[i].width;
		}

		// Adds a 2-pixel gap between items, so items 30 and 40 high give 72.
		int totalHeight = 0;
		for (int i = 0; i < items.length; i++)
			totalHeight += items[i].height + 2;

		totalHeight -= 2;

		// Caps the height so the 4-pixel border fits on each side; a Canvas.height of 320 caps it
		// at 312.
		int maxHeight = Canvas.height - 0;
		if (contentHeight + 8 > maxHeight)
			contentHeight = maxHeight - 8;

		// store parent & items
		this.parent = parent;
		this.items = items;

		this.height = contentHeight;
		this.contentWidth = maxWidth;
		this.iconOffset = 0;
		this.viewHeight = contentHeight;

		// calculate icon heights
		int topIconHeight = (topIconId != -1) ? Text.iconInfo(topIconId, 3) + 2 : 0;
		int bottomIconHeight = (bottomIconId != -1) ? Text.iconInfo(bottomIconId, 3) + 2 : 0;

		// scrolling state
		if (totalHeight > this.viewHeight) {
			this.iconOffset += topIconHeight;
			this.viewHeight -= topIconHeight + bottomIconHeight;
			this.maxScroll = totalHeight - this.viewHeight;
		}
		else {
			this.maxScroll = 0;
		}

		if (title != null) {
			this.setLabel(title, 0);
			this.hasTitle = true;
		}
	}

	public final void scrollDown() {
		if (scrollPos + 20 > maxScroll) {
			scrollPos = maxScroll;
			return;
		}
		scrollPos += 20;
	}

	public final void scrollUp() {
		if (scrollPos - 20 < 0) {
			scrollPos = 0;
			return;
		}
		scrollPos -= 20;
	}

	public final void onKey(int key) {
		switch (key) {
			case 1:
				scrollUp();
				return;
			case 2:
				scrollDown();
				return;
			case 5:
			case 7:
			case 15:
				// Key 5 closes only a titled menu, and nothing happens without a parent; scrollPos
				// is reset so the menu reopens at the top.
				if (key == 5 && !hasTitle)
					return;
				if (parent == null)
					return;
				scrollPos = 0;
				Display.setScreen((Canvas) parent);
				return;
		}
	}

	public final void clearParentFlag() {
		if (parent != null)
			parentDrawn = false;
	}

	public final void paintContent(Graphics g, int x, int y) {
		g.setClip(x, y, this.contentWidth, this.height);
		// An arrow is drawn only when content is hidden in its direction: up once scrolled, down
		// until maxScroll is reached.
		if (maxScroll > 0) {
			if (topIconId != -1 && scrollPos > 0) {
				Text.drawIcon(x + (contentWidth >> 1) + Text.iconInfo(topIconId, 4) - (Text.iconInfo(topIconId, 2) >> 1),
						y + Text.iconInfo(topIconId, 5), topIconId, g);
			}
			if (bottomIconId != -1 && scrollPos < maxScroll) {
				Text.drawIcon(x + (contentWidth >> 1) + Text.iconInfo(bottomIconId, 4) - (Text.iconInfo(bottomIconId, 2) >> 1),
						y + height - Text.iconInfo(bottomIconId, 5) - Text.iconInfo(bottomIconId, 3), bottomIconId, g);
			}
		}

		// Items are clipped to the area between the icons and shifted up by scrollPos.
		g.setClip(x, y + iconOffset, contentWidth, viewHeight);
		int itemY = y + iconOffset;

		for (int i = 0; i < items.length; i++) {
			int itemX;

			if ((items[i].flags & 2) != 0) {
				// Items with flag 2 are centred; >> binds after -, so this is (contentWidth -
				// width) / 2.
				itemX = x + (this.contentWidth - items[i].width >> 1);
			}
			else {
				itemX = x;
			}

			items[i].paint(g, itemX, itemY - scrollPos);
			itemY += items[i].height + 2;
		}
	}

	public final void paintPanel(Graphics g) {
		if (parent != null && !parentDrawn) {
			parent.paintPanel(g);
			parentDrawn = true;
		}

		// The box is centred and grown by 4 pixels on every side, and the content is drawn 4
		// pixels in.
		int x = (Canvas.width - this.contentWidth >> 1) - 4;
		int y = (Canvas.height - this.height >> 1) - 4;
		int w = this.contentWidth + 8;
		int h = this.height + 8;

		g.setClip(x, y, w, h);

		g.setColor(4478310);
		g.fillRect(x, y, w, h);

		g.setColor(16777215);
		g.drawRect(x, y, w - 1, h - 1);

		g.setColor(16777215);

		paintContent(g, x + 4, y + 4);
	}
}
