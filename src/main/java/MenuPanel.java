/*
 * Shows a list of text blocks in a centered, bordered box drawn over another widget, and scrolls
 * them when they are taller than the box. The constructor measures the items, caps the box height
 * to fit the screen and sets the scroll range. onKey either scrolls in steps of SCROLL_STEP pixels
 * or switches to the follow-on widget. paint draws that widget as a backdrop once until reset is
 * called, then draws the box, and paintItems draws the arrow sprites and the clipped, scrolled
 * items.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuPanel extends Widget
{
    private TextBlock[] items;
    /**
     * Serves both as the backdrop painted under the box and as the screen shown when the panel is
     * confirmed.
     */
    private Widget nextScreen = null;
    /**
     * Set after the backdrop is painted so later repaints redraw only the box; reset clears it.
     */
    private boolean parentDrawn = false;
    public final int height;
    public final int width;
    private int topOffset;
    private int viewHeight;
    private int scrollOffset = 0;
    /**
     * Largest scrollOffset, 0 when all items fit in the view.
     */
    private final int maxScroll;
    /**
     * A value of -1 means no icon; the code then reserves no arrow space and draws nothing.
     */
    private final int upArrowIcon = LayoutConstants.upIcon;
    private final int downArrowIcon = LayoutConstants.downIcon;
    private static final int SCROLL_STEP = 20;
    private boolean hasSoftKey = false;

    public MenuPanel(TextBlock[] items, int height, Widget nextScreen,
                     String softKeyLabel)
    {
        int maxWidth = 0;

        // The box width is the widest item, so centered items are offset from it.
        for (int i = 0; i < items.length; i++)
        {
            if (maxWidth < items[i].width)
            {
                maxWidth = items[i].width;
            }
        }

        int totalHeight = 0;

        for (int i = 0; i < items.length; i++)
        {
            // Each item adds its height plus a 2-pixel gap, and the last gap is removed below;
            // three 10-pixel items give 36 - 2 = 34.
            totalHeight += items[i].height + 2;
        }

        totalHeight -= 2;

        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int margin = font.getHeight() + 4;

        // Caps the box, whose height is the content height plus 8 for padding, so it leaves a
        // margin of one font line plus 4 pixels above and below; with a screen 320 high and a
        // 16-pixel font the margin is 20 and height is capped at 320 - 40 - 8 = 272.
        if (height + 8 > Widget.screenHeight - margin * 2)
        {
            height = Widget.screenHeight - margin * 2 - 8;
        }

        this.nextScreen = nextScreen;
        this.items = items;
        this.height = height;
        width = maxWidth;
        this.topOffset = 0;
        this.viewHeight = height;
        int arrowUp = 0;
        int arrowDown = 0;

        if (this.upArrowIcon != -1)
        {
            arrowUp = ResourceManager.getEntryValue(this.upArrowIcon, 3) + 2;
        }

        if (this.downArrowIcon != -1)
        {
            arrowDown = ResourceManager.getEntryValue(this.downArrowIcon, 3) + 2;
        }

        // Arrow space is reserved only when scrolling is needed; with total 400, height 272 and 12
        // pixels per arrow, viewHeight becomes 248 and maxScroll 152.
        if (totalHeight > this.viewHeight)
        {
            this.topOffset += arrowUp;
            this.viewHeight -= arrowUp + arrowDown;
            this.maxScroll = totalHeight - this.viewHeight;
        }
        else
        {
            this.maxScroll = 0;
        }

        if (softKeyLabel != null)
        {
            // hasSoftKey later decides whether key 5 may confirm the panel.
            setText(softKeyLabel, 0);
            this.hasSoftKey = true;
        }
    }

    public final void scrollDown()
    {
        // Clamps to maxScroll; with maxScroll 152 and offset 140, the next step gives 152 rather
        // than 160.
        if (scrollOffset + SCROLL_STEP > maxScroll)
        {
            scrollOffset = maxScroll;
        }
        else
        {
            scrollOffset += SCROLL_STEP;
        }
    }

    public final void scrollUp()
    {
        if (scrollOffset - SCROLL_STEP < 0)
        {
            scrollOffset = 0;
        }
        else
        {
            scrollOffset -= SCROLL_STEP;
        }
    }

    public final void onKey(int key)
    {
        switch (key)
        {
            case 1:
                scrollUp();
                break;

            case 2:
                scrollDown();
                break;

            case 5:
            case 7:
            case 15:
                // Key 5 confirms only when a soft-key label was given, while keys 7 and 15 always
                // confirm.
                if (key == 5 && !hasSoftKey)
                {
                    break;
                }

                if (nextScreen != null)
                {
                    // Resetting the offset makes the list start at the top if the panel is shown
                    // again.
                    scrollOffset = 0;
                    GameMain.setScreen(nextScreen);
                }

                break;
        }
    }

    public final void reset()
    {
        if (nextScreen != null)
        {
            parentDrawn = false;
        }
    }

    public final void paintItems(Graphics g, int vx, int vy)
    {
        // The first clip covers the whole inner area, so the arrows can be drawn in the space kept
        // above and below the view.
        g.setClip(vx, vy, width, height);

        if (maxScroll > 0)
        {
            // The up arrow appears only when there is content above, and the down arrow only when
            // scrollOffset is below maxScroll.
            if (upArrowIcon != -1 && scrollOffset > 0)
            {
                ResourceManager.drawSprite(
                    vx + (width >> 1) + ResourceManager.getEntryValue(upArrowIcon, 4) -
                    (ResourceManager.getEntryValue(upArrowIcon, 2) >> 1),
                    vy + ResourceManager.getEntryValue(upArrowIcon, 5),
                    upArrowIcon, g);
            }

            if (downArrowIcon != -1 && scrollOffset < maxScroll)
            {
                ResourceManager.drawSprite(
                    vx + (width >> 1) + ResourceManager.getEntryValue(downArrowIcon, 4) -
                    (ResourceManager.getEntryValue(downArrowIcon, 2) >> 1),
                    vy + height - ResourceManager.getEntryValue(downArrowIcon, 5) -
                    ResourceManager.getEntryValue(downArrowIcon, 3),
                    downArrowIcon, g);
            }
        }

        // The narrower clip hides any item parts that are scrolled outside the view band between
        // the arrows.
        g.setClip(vx, vy + topOffset, width, viewHeight);
        int y = vy + topOffset;

        for (int i = 0; i < items.length; i++)
        {
            int x;

            if ((items[i].alignFlags & 2) != 0)
            {
                // Subtraction binds tighter than the shift, so this is (width - itemWidth) / 2;
                // bit 2 of alignFlags selects centering, otherwise the item is left-aligned.
                x = vx + (width - items[i].width >> 1);
            }
            else
            {
                x = vx;
            }

            items[i].drawLines(g, x, y - scrollOffset);
            y += items[i].height + 2;
        }
    }

    public final void paint(Graphics g)
    {
        if (nextScreen != null && !parentDrawn)
        {
            nextScreen.paint(g);
            parentDrawn = true;
        }

        // Centers the box, which has a 4-pixel padding on each side, on the screen.
        int boxX = (Widget.screenWidth - width >> 1) - 4;
        int boxY = (Widget.screenHeight - height >> 1) - 4;
        int boxWidth = width + 8;
        int boxHeight = height + 8;
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        g.setColor(4478310);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(16777215);
        // The outline is drawn one pixel smaller than the fill so its right and bottom edges stay
        // inside the clip.
        g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        g.setColor(16777215);
        paintItems(g, boxX + 4, boxY + 4);
    }
}
