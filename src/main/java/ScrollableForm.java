/*
 * Shows a popup box centred on the screen that lists MenuItems stacked vertically with 2-pixel
 * gaps and scrolls them in 20-pixel steps. The constructor measures the items and clamps the
 * height to fit between the softkeys. It reserves room for header and footer images only when the
 * list overflows. On paint, the screen passed as nextScreen is drawn once as a backdrop, then the
 * framed box and the visible items; a confirming key returns to that screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableForm extends Screen {
    private final int headerImageId = Menu.headerImageId;
    private final int footerImageId = Menu.footerImageId;
    private MenuItem items[];
    private Screen nextScreen = null;
    private boolean nextScreenShown = false;
    /**
     * Inner height of the box after clamping; viewWidth is the width of the widest item.
     */
    public final int viewHeight;
    public final int viewWidth;
    private int listOffsetY;
    private int listViewHeight;
    private int scrollOffset = 0;
    private final int maxScroll;
    private boolean scrollable = false;
    
    public ScrollableForm(MenuItem items[], int viewHeight, Screen nextScreen, String softkeyLabel) {
    	int maxWidth = 0;
        for(int i = 0; i < items.length; i++)
            if(maxWidth < items[i].width)
                maxWidth = items[i].width;

        int totalHeight = 0;
        for(int i = 0; i < items.length; i++)
            totalHeight += items[i].height + 2;
        // Drops the gap after the last item, so three 10-pixel items give 34.
        totalHeight -= 2;
        int softkeyHeight;
        {
	        Font f = Font.getFont(32, 0, 0);
	        softkeyHeight = f.getHeight();
	        softkeyHeight += 4;
        }
        
        // Keeps the box plus its 8-pixel frame clear of both softkey rows. With a softkey height
        // of 20, viewHeight is capped at 130 - 40 - 8 = 82.
        if(viewHeight + 8 > Screen.screenHeight - softkeyHeight * 2)
            viewHeight = Screen.screenHeight - softkeyHeight * 2 - 8;
        
        this.nextScreen = nextScreen;
        this.items = items;
        this.viewHeight = viewHeight;
        viewWidth = maxWidth;
        listOffsetY = 0;
        this.listViewHeight = viewHeight;
        
        int headerImageHeight = headerImageId != -1 ? Resources.getImageInfo(headerImageId, 3) + 2 : 0;
        int footerImageHeight = footerImageId != -1 ? Resources.getImageInfo(footerImageId, 3) + 2 : 0;
        
        // Header and footer space is taken from the list area only when the items overflow. For
        // example, totalHeight 120, viewHeight 80 and 10-pixel header and footer give
        // listViewHeight 60 and maxScroll 60.
        if(totalHeight > this.listViewHeight)
        {
            listOffsetY += headerImageHeight;
            this.listViewHeight -= headerImageHeight + footerImageHeight;
            maxScroll = totalHeight - this.listViewHeight;
        } else
        {
            maxScroll = 0;
        }
        
        if(softkeyLabel != null)
        {
            // Fills softkey slot 0, which setLabel skips if no canvas exists yet.
            setLabel(softkeyLabel, 0);
            scrollable = true;
        }
    }

    public final void scrollDown()
    {
        // Clamps to maxScroll, so the last step may be shorter than 20: with maxScroll 50 the
        // offsets go 20, 40, 50.
        if(scrollOffset + 20 > maxScroll)
        {
            scrollOffset = maxScroll;
            return;
        } else
        {
            scrollOffset += 20;
            return;
        }
    }

    public final void scrollUp()
    {
        if(scrollOffset - 20 < 0)
        {
            scrollOffset = 0;
            return;
        } else
        {
            scrollOffset -= 20;
            return;
        }
    }

    public final void onKeyPressed(int keyCode)
    {
        switch(keyCode)
        {
        case 1: // '\001'
            scrollUp();
            break;

        case 2: // '\002'
            scrollDown();
            break;

        case 5: // '\005'
        case 7: // '\007'
        case 15: // '\017'
        	if (keyCode == 6)
        		if(!scrollable)
	        		break;
	        if(nextScreen != null)
	        {
	            // Resetting the offset makes the form start at the top the next time it is shown.
	            scrollOffset = 0;
	            ScreenManager.setCurrent(nextScreen);
	        }
	        break;
        }
    }

    public final void onShow()
    {
        // Clearing the flag makes paint redraw the backdrop screen once after the form is shown
        // again.
        if(nextScreen != null)
            nextScreenShown = false;
    }

    public final void paintItems(Graphics g, int i, int j)
    {
        g.setClip(i, j, viewWidth, viewHeight);
        if(maxScroll > 0)
        {
            // The header image appears only when content lies above the view, and the footer only
            // when content lies below. Both are centred horizontally using per-image offsets from
            // getImageInfo.
            if(headerImageId != -1 && scrollOffset > 0)
                Resources.drawImage(i + (viewWidth >> 1) + Resources.getImageInfo(headerImageId, 4) - (Resources.getImageInfo(headerImageId, 2) >> 1), j + Resources.getImageInfo(headerImageId, 5), headerImageId, g);
            if(footerImageId != -1 && scrollOffset < maxScroll)
                Resources.drawImage(i + (viewWidth >> 1) + Resources.getImageInfo(footerImageId, 4) - (Resources.getImageInfo(footerImageId, 2) >> 1), (j + viewHeight) - Resources.getImageInfo(footerImageId, 5) - Resources.getImageInfo(footerImageId, 3), footerImageId, g);
        }
        g.setClip(i, j + listOffsetY, viewWidth, listViewHeight);
        int k = j + listOffsetY;
        for(int l = 0; l < items.length; l++)
        {
            int x;
            // Items with alignment bit 2 set are centred: a 60-pixel item in a 100-pixel view
            // starts 20 pixels in.
            if((items[l].alignment & 2) != 0)
                x = i + (viewWidth - items[l].width >> 1);
            else
                x = i;
            items[l].paint(g, x, k - scrollOffset);
            k += items[l].height + 2;
        }
    }

    public final void paint(Graphics g)
    {
        // The backdrop is painted only once per showing, so later repaints touch only the box.
        if(nextScreen != null && !nextScreenShown)
        {
            nextScreen.paint(g);
            nextScreenShown = true;
        }
        
        // The shift binds after the subtraction, so viewWidth 100 gives x = (30 >> 1) - 4 = 11 and
        // a 108-pixel frame with 4 pixels of padding on each side.
        int x = (Screen.screenWidth - viewWidth >> 1) - 4;
        int y = (Screen.screenHeight - viewHeight >> 1) - 4;
        int w = viewWidth + 8;
        int h = viewHeight + 8;
        g.setClip(x, y, w, h);
        g.setColor(4478310);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0xffffff);
        paintItems(g, x + 4, y + 4);
    }
}
