import javax.microedition.lcdui.Graphics;

public final class TextPanel
extends Widget
{
    private final int upIcon;
    private final int downIcon;
    private MenuItem[] items;
    private Widget backScreen;
    private boolean backDrawn;
    public final int height;
    public final int width;
    private int contentTop;
    private int viewHeight;
    private int scrollOffset;
    private final int maxScroll;
    private boolean hasTitle;
    
    public TextPanel(final MenuItem[] items, int height, final Widget backScreen, final String title) {
        this.upIcon = MenuScreen.softKeyLeft;
        this.downIcon = MenuScreen.softKeyRight;
        this.backScreen = null;
        this.backDrawn = false;
        this.scrollOffset = 0;
        this.hasTitle = false;
        int maxWidth = 0;
        for (int i = 0; i < items.length; ++i) {
            if (maxWidth < items[i].width) {
                maxWidth = items[i].width;
            }
        }
        // Items are stacked with a 2-pixel gap, and the trailing gap is taken off afterwards;
        // three items of height 10 give 12 + 12 + 12 - 2 = 34.
        int totalHeight = 0;
        for (int i = 0; i < items.length; ++i) {
            totalHeight += items[i].height + 2;
        }
        totalHeight -= 2;
        // Clamps the height so the panel plus its 8-pixel border (4 on each side) fits within
        // Widget.capacityLimit; with a limit of 200, a requested 195 becomes 192.
        if (height + 8 > Widget.capacityLimit - 0) {
            height = Widget.capacityLimit - 0 - 8;
        }
        this.backScreen = backScreen;
        this.items = items;
        this.height = height;
        // The panel is as wide as its widest item; an empty array leaves the width at 0.
        this.width = maxWidth;
        this.contentTop = 0;
        this.viewHeight = height;
        // Each arrow reserves field 3 of its icon info plus 2 pixels, and an icon id of -1
        // reserves nothing.
        final int upHeight = (this.upIcon != -1) ? (TextResources.getIconInfo(this.upIcon, 3) + 2) : 0;
        final int downHeight = (this.downIcon != -1) ? (TextResources.getIconInfo(this.downIcon, 3) + 2) : 0;
        // Arrow space is taken only when the content overflows; for totalHeight 150, height 100
        // and 12 per arrow, contentTop becomes 12, viewHeight 76 and maxScroll 74.
        if (totalHeight > this.viewHeight) {
            this.contentTop += upHeight;
            this.viewHeight -= upHeight + downHeight;
            this.maxScroll = totalHeight - this.viewHeight;
        }
        else {
            this.maxScroll = 0;
        }
        // Putting the title on soft key 0 is what lets direction 5 close the panel in onAction.
        if (title != null) {
            this.setSoftKey(title, 0);
            this.hasTitle = true;
        }
    }
    
    public final void scrollDown() {
        // Scrolling moves 20 pixels and stops at maxScroll, so an offset of 60 with maxScroll 74
        // goes to 74, not 80.
        if (this.scrollOffset + 20 > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        }
        else {
            this.scrollOffset += 20;
        }
    }
    
    public final void scrollUp() {
        if (this.scrollOffset - 20 < 0) {
            this.scrollOffset = 0;
        }
        else {
            this.scrollOffset -= 20;
        }
    }
    
    @Override
    public final void onAction(final int direction) {
        switch (direction) {
            case 1: {
                this.scrollUp();
                return;
            }
            case 2: {
                this.scrollDown();
                return;
            }
            // Soft key 0 (direction 5) does nothing while it has no title on it.
            case 5:
            case 7:
            case 15: {
                if (direction == 5 && !this.hasTitle) {
                    return;
                }
                if (this.backScreen != null) {
                    // The offset is reset before returning so the panel reopens at its top.
                    this.scrollOffset = 0;
                    Display.show(this.backScreen);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Clearing backDrawn makes the next paint redraw the back screen once more.
     */
    public final void reset() {
        if (this.backScreen != null) {
            this.backDrawn = false;
        }
    }
    
    public final void paintItems(final Graphics g, final int x, final int y) {
        g.setClip(x, y, this.width, this.height);
        if (this.maxScroll > 0) {
            // Each arrow appears only while there is more content in its direction; it is centred
            // using fields 4 and 2 of its icon info and inset vertically by field 5.
            if (this.upIcon != -1 && this.scrollOffset > 0) {
                TextResources.drawIcon(x + (this.width >> 1) + TextResources.getIconInfo(this.upIcon, 4) - (TextResources.getIconInfo(this.upIcon, 2) >> 1), y + TextResources.getIconInfo(this.upIcon, 5), this.upIcon, g);
            }
            if (this.downIcon != -1 && this.scrollOffset < this.maxScroll) {
                TextResources.drawIcon(x + (this.width >> 1) + TextResources.getIconInfo(this.downIcon, 4) - (TextResources.getIconInfo(this.downIcon, 2) >> 1), y + this.height - TextResources.getIconInfo(this.downIcon, 5) - TextResources.getIconInfo(this.downIcon, 3), this.downIcon, g);
            }
        }
        // The second clip keeps scrolled items inside the view band so they cannot overdraw the
        // arrows.
        g.setClip(x, y + this.contentTop, this.width, this.viewHeight);
        int currentY = y + this.contentTop;
        for (int i = 0; i < this.items.length; ++i) {
            int itemX;
            // Flag 0x2 centres an item, since the shift applies to the whole difference (width -
            // item width).
            if ((this.items[i].flags & 0x2) != 0x0) {
                itemX = x + (this.width - this.items[i].width >> 1);
            }
            else {
                itemX = x;
            }
            this.items[i].paint(g, itemX, currentY - this.scrollOffset);
            currentY += this.items[i].height + 2;
        }
    }
    
    @Override
    public final void paint(final Graphics g) {
        // The back screen is painted only once until reset, so later paints redraw just the panel
        // over it.
        if (this.backScreen != null && !this.backDrawn) {
            this.backScreen.paint(g);
            this.backDrawn = true;
        }
        // The box is centred in Widget.capacity by Widget.capacityLimit, then filled, outlined 1
        // pixel inside its edge, and the items are drawn 4 pixels in.
        final int x = (Widget.capacity - this.width >> 1) - 4;
        final int y = (Widget.capacityLimit - this.height >> 1) - 4;
        final int w = this.width + 8;
        final int h = this.height + 8;
        g.setClip(x, y, w, h);
        g.setColor(4478310);
        g.fillRect(x, y, w, h);
        g.setColor(16777215);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(16777215);
        this.paintItems(g, x + 4, y + 4);
    }
}
