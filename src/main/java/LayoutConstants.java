/*
 * Implements a scrolling menu screen with a title header and optional icon, a vertical list of
 * items of varying height, and two soft key actions. loadMenu reads menus from the "/m" resource,
 * builds their items and restores each menu's saved selection. Up and down keys move the selection
 * or scroll in 20 px steps, and choice items cycle through their text blocks. The resulting action
 * either opens another menu at once or is posted to the GameMain message queue, after which keys
 * are ignored until that message is handled. update scrolls an overlong title, and paint draws the
 * header, arrows and visible items.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LayoutConstants extends Widget {

    /**
     * Sprite index of the up-scroll arrow; -1 means no arrow is drawn, and the same holds for the
     * down arrow below.
     */
    public static int upIcon = -1;

    public static int downIcon = -1;

    /**
     * Optional hook shared by every menu. It paints behind each menu and receives each menu once
     * loadMenu has finished it.
     */
    private static GameController observer = null;

    /**
     * Last selected item and scroll position for each menu index, in 8 slots. initStorage must run
     * before loadMenu.
     */
    private static int[] savedSelections;

    private static int[] savedScrolls;

    /**
     * Menu index this instance saves into. It stays -1 for menus not built by loadMenu, which then
     * save nothing.
     */
    private int storeIndex = -1;

    private String title;

    private int titleWidth;

    private int iconIndex;

    /**
     * Title scroll state: milliseconds counted since the last pause began, the current pixel
     * offset, and the direction (1 while the offset grows, -1 while it shrinks).
     */
    private int scrollTicks = 0;

    private int scrollOffset = 0;

    private int scrollDirection = 1;

    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * For each soft key 0 and 1: the action sent, its param, the label and whether the key is
     * active. A target of 0 means the selected item's own action is sent instead.
     */
    private int[] actionTargets = new int[2];

    private int[] actionParams = new int[2];

    private String[] softKeyLabels = new String[2];

    private boolean[] softKeyEnabled = new boolean[2];

    /**
     * Items in display order. Kind 0 items are labels that setSelected never accepts.
     */
    private Vector items = new Vector();

    /**
     * Index of the selected item, or -1 when there is none. It is set only to a selectable index
     * or -1.
     */
    public int selected = -1;

    /**
     * Pixel offset of the view's top within the full list content; 0 shows the first item at the
     * top.
     */
    private int scrollPos = 0;

    /**
     * Message id of the last posted action. Keys are ignored until GameMain reports it processed,
     * and the initial -1 counts as processed from the start.
     */
    private int pendingTask = -1;

    private int titleY;

    public int itemHeight;

    private boolean headerVisible = false;

    public int softKeyBarHeight;

    private boolean softKeyBarVisible = false;

    private int listX;

    private int listY;

    private int listWidth;

    private int listHeight;

    public int maxTextWidth;

    public static final void initStorage() {
        savedSelections = new int[8];
        savedScrolls = new int[8];
    }

    public LayoutConstants(String title, int icon) {
        this.setTitle(title, icon);
        this.setMode(2);
    }

    /**
     * Derives the geometry from the fonts and the screen size. Example: with a bold font 16 px
     * high and no icon, itemHeight is 20 and listY is 31. On a 176 by 208 screen with an 18 px
     * soft key bar, the list is 166 wide and 208 - 18 - 31 - 11 = 148 high, and text may use 162
     * px.
     */
    private final void layout() {
        this.softKeyBarHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 4;
        this.itemHeight = this.font.getHeight() + 4;
        if (this.iconIndex != -1) {
            // When the icon's entry 3 value is larger than the text height, it sets the header
            // height instead.
            this.itemHeight = Math.max(this.itemHeight, ResourceManager.getEntryValue(this.iconIndex, 3));
        }
        this.titleY = 0;
        this.listX = 5;
        this.listY = 11 + this.titleY + this.itemHeight;
        // The list keeps 5 px from the right edge and 11 px above the soft key bar
        this.listWidth = Widget.screenWidth - this.listX - 5;
        this.listHeight = Widget.screenHeight - this.softKeyBarHeight - this.listY - 11;
        this.maxTextWidth = this.listWidth - 4;
    }

    /**
     * Appends an item and returns its index. The first selectable item added becomes the
     * selection, because setSelected ignores label items and leaves selected at -1 until a
     * selectable one arrives.
     */
    public final int addItem(TextBlock[] elements, int kind, int action, int param) {
        Item newItem = new Item();
        newItem.elements = elements;
        newItem.kind = (byte) kind;
        newItem.action = (short) action;
        newItem.param = (short) param;
        this.items.addElement(newItem);
        int newIndex = this.items.size() - 1;
        if (this.selected == -1) {
            this.setSelected(newIndex);
        }
        return newIndex;
    }

    /**
     * Adds a non-selectable label.
     */
    public final int addItem(TextBlock element) {
        return this.addItem(new TextBlock[]{element}, 0, -1, -1);
    }

    /**
     * Adds a selectable item that carries one action.
     */
    public final int addItem(TextBlock element, int action) {
        return this.addItem(new TextBlock[]{element}, 1, action, -1);
    }

    /**
     * When the removed item is selected, the selection moves to the nearest selectable item above
     * it, or else the nearest one below. A selection after the removed slot shifts down by one, so
     * it keeps pointing at the same item.
     */
    public final void removeItem(int index) {
        if (this.selected == index) {
            if (this.items.size() == 1) {
                this.setSelected(-1);
            } else {
                this.setSelected(this.findPrevSelectable(this.selected));
                if (this.selected == -1) {
                    this.setSelected(this.findNextSelectable(index));
                }
            }
        }
        this.items.removeElementAt(index);
        if (this.selected != -1) {
            if (this.selected > index) {
                this.setSelected(this.selected - 1);
            } else {
                this.ensureSelectedVisible();
            }
        }
    }

    /**
     * A non-selectable index is ignored and the old selection is kept, but the soft keys and
     * scroll position are refreshed either way. An accepted choice is also saved for this menu
     * index.
     */
    public final void setSelected(int newSelected) {
        if (newSelected != -1) {
            if (this.isSelectable(newSelected)) {
                this.selected = newSelected;
                if (this.storeIndex != -1) {
                    savedSelections[this.storeIndex] = newSelected;
                }
                this.setMode(2);
            }
        } else {
            this.selected = -1;
        }
        this.updateSoftKeys();
        this.ensureSelectedVisible();
    }

    public final void setTitle(String title, int icon) {
        this.title = title;
        this.titleWidth = this.font.stringWidth(this.title);
        this.iconIndex = icon;
        this.layout();
    }

    /**
     * Activates soft key index 0 or 1 with a label and the action and param it sends.
     */
    public final void setAction(int index, String label, int target, int param) {
        this.actionTargets[index] = target;
        this.actionParams[index] = param;
        this.softKeyLabels[index] = label;
        this.softKeyEnabled[index] = true;
        this.updateSoftKeys();
    }

    private void updateSoftKeys() {
        for (int i = 0; i < 2; i++) {
            this.setText(this.softKeyLabels[i], i);
        }
    }

    public final void clearSoftKey(int i) {
        this.setText(null, i);
        this.softKeyLabels[i] = null;
        this.softKeyEnabled[i] = false;
        this.updateSoftKeys();
    }

    public final boolean isSelectable(int i) {
        if (i < 0 || i >= this.items.size()) {
            return false;
        }
        return ((Item) this.items.elementAt(i)).kind != 0;
    }

    /**
     * Index of the text block the item currently shows; for a choice item this is the chosen
     * option.
     */
    public final int getChoiceIndex(int i) {
        return ((Item) this.items.elementAt(i)).elementIndex;
    }

    public final void setChoiceIndex(int i, int choice) {
        ((Item) this.items.elementAt(i)).elementIndex = choice;
    }

    public final void setItemElement(int i, TextBlock element) {
        ((Item) this.items.elementAt(i)).elements[0] = element;
    }

    /**
     * Replaces the first text block with new text but keeps the old width, flags and icon.
     */
    public final void setItemText(int i, String s) {
        Item item = (Item) this.items.elementAt(i);
        item.elements[0] = new TextBlock(s, item.elements[0].width, item.elements[0].alignFlags, item.elements[0].iconSpec);
    }

    /**
     * Top of an item within the list content: the heights of all earlier items plus a 2 px gap
     * after each one. Example: two items whose blocks are 16 px high give offsets 0 and 22, and
     * itemEnd(1) is 42. The sum is recomputed on every call, so its cost grows with the index.
     */
    private int itemOffset(int index) {
        int y = 0;
        for (int x = 0; x < index; x++) {
            y += heightOf((Item) this.items.elementAt(x)) + 2;
        }
        return y;
    }

    private int itemEnd(int index) {
        Item item = (Item) this.items.elementAt(index);
        return itemOffset(index) + heightOf(item);
    }

    /**
     * Height of the item's current text block plus 4 px of padding, so a choice item's height can
     * change as it cycles.
     */
    private int heightOf(Item item) {
        return item.elements[item.elementIndex].height + 4;
    }

    private int findPrevSelectable(int from) {
        for (int i = from - 1; i >= 0; i--) {
            if (this.isSelectable(i)) {
                return i;
            }
        }
        return -1;
    }

    private int findNextSelectable(int from) {
        for (int i = from + 1; i < this.items.size(); i++) {
            if (this.isSelectable(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves up by at most 20 px or one item. With scrollPos 100, a previous item spanning 60 to 90
     * lies within 20 px of the view, so it is selected and the view jumps to 60. One spanning 30
     * to 50 does not, so the view moves to 80 and the selection stays. With no selectable item
     * above, the view just scrolls, and the result never goes below 0.
     */
    private void scrollUp() {
        if (this.items.isEmpty()) {
            return;
        }
        int nextSel = this.findPrevSelectable(this.selected);
        int newScrollPos = this.scrollPos;
        if (nextSel == -1) {
            newScrollPos -= 20;
        } else {
            int start = this.itemOffset(nextSel);
            int end = this.itemEnd(nextSel);
            // The item's top is at or below the view's top, so only the selection changes.
            if (newScrollPos <= start) {
                this.setSelected(nextSel);
            } else if (end > newScrollPos - 20) {
                this.setSelected(nextSel);
                newScrollPos = this.scrollPos;
            } else {
                newScrollPos -= 20;
            }
        }
        if (newScrollPos < 0) {
            newScrollPos = 0;
        }
        this.scrollPos = newScrollPos;
    }

    /**
     * Mirrors scrollUp, then clamps so the view never passes the last item's bottom. Example:
     * content 300 px high in a 148 px list allows a scroll of at most 152, and content that fits
     * keeps the view at 0.
     */
    private void scrollDown() {
        if (this.items.isEmpty()) {
            return;
        }
        int nextSel = this.findNextSelectable(this.selected);
        int newScrollPos = this.scrollPos;
        if (nextSel == -1) {
            newScrollPos += 20;
        } else {
            int start = this.itemOffset(nextSel);
            int end = this.itemEnd(nextSel);
            // The item's bottom already fits above the view's bottom, so only the selection moves.
            if (newScrollPos + this.listHeight > end) {
                this.setSelected(nextSel);
            } else if (start < newScrollPos + this.listHeight + 20) {
                this.setSelected(nextSel);
                newScrollPos = this.scrollPos;
            } else {
                newScrollPos += 20;
            }
        }
        int contentHeight = this.itemEnd(this.items.size() - 1);
        if (contentHeight <= this.listHeight) {
            newScrollPos = 0;
        } else if (newScrollPos > contentHeight - this.listHeight) {
            newScrollPos = contentHeight - this.listHeight;
        }
        this.scrollPos = newScrollPos;
    }

    /**
     * Scrolls the least amount needed to show the selected item. An item taller than the list is
     * aligned at its top: with start 200, end 400 and a 148 px list, min picks 200 over 252. The
     * result is saved for this menu index.
     */
    private void ensureSelectedVisible() {
        if (this.selected == -1) {
            return;
        }
        int start = this.itemOffset(this.selected);
        int end = this.itemEnd(this.selected);
        if (start < this.scrollPos) {
            this.scrollPos = start;
        } else if (end > this.scrollPos + this.listHeight) {
            this.scrollPos = Math.min(start, end - this.listHeight);
        }
        if (this.storeIndex != -1) {
            savedScrolls[this.storeIndex] = this.scrollPos;
        }
    }

    /**
     * Key 1 moves up and key 2 moves down. Keys 3 and 4 step a choice item backwards or forwards
     * and send its action. Keys 5 and 7 fire soft key 0 and also advance a choice item, while keys
     * 6 and 31 fire soft key 1. Nothing happens while the last posted action is still unprocessed.
     */
    public final void onKey(int key) {
        if (GameMain.isProcessed(this.pendingTask)) {
            Item item = this.selected != -1 ? (Item) this.items.elementAt(this.selected) : null;
            // An item whose selectable flag is clear is treated as if nothing were selected.
            if (item != null && !item.selectable) {
                item = null;
            }
            byte kind = item == null ? -1 : item.kind;
            int action = -1;
            int param = -1;
            switch (key) {
                case 1:
                    this.scrollUp();
                    break;
                case 2:
                    this.scrollDown();
                    break;
                case 3:
                    if (kind == 2) {
                        item.elementIndex--;
                        if (item.elementIndex < 0) {
                            item.elementIndex = item.elements.length - 1;
                        }
                        action = item.action;
                        param = item.param;
                        break;
                    }
                    break;
                case 4:
                    if (kind == 2) {
                        item.elementIndex++;
                        if (item.elementIndex >= item.elements.length) {
                            item.elementIndex = 0;
                        }
                        action = item.action;
                        param = item.param;
                        break;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 31:
                    int keyIndex;
                    if (key == 6 || key == 31) {
                        keyIndex = 1;
                    } else {
                        keyIndex = 0;
                        if (kind == 2) {
                            item.elementIndex++;
                            if (item.elementIndex >= item.elements.length) {
                                item.elementIndex = 0;
                            }
                        }
                    }
                    // A disabled soft key sends nothing, even when an item is selected.
                    if (this.softKeyEnabled[keyIndex]) {
                        if (this.actionTargets[keyIndex] != 0) {
                            action = this.actionTargets[keyIndex];
                            param = this.actionParams[keyIndex];
                        } else if (item != null) {
                            action = item.action;
                            param = item.param;
                        }
                    }
                    break;
            }
            if (action == -1) {
                return;
            }
            // Action 1 opens another menu directly; others go through the message queue
            if (action == 1) {
                // The new menu replaces this one on the paint loop's next frame. If loading fails,
                // a null screen is set.
                GameMain.setScreen(loadMenu(param));
                return;
            }
            // The menu itself travels as the message data, and the returned id blocks keys until
            // the controller has handled it.
            this.pendingTask = GameMain.postMessage(action, this);
        }
    }

    public final void onKeyChar(int i, int j, char c) {
        throw new RuntimeException("Unsupported operation");
    }

    /**
     * Works only when the title is wider than the header space left after the icon. After 3000 ms
     * still, the offset grows at 20 px per second until the whole overflow is shown; after another
     * 3000 ms it returns at the same rate. Example: a 200 px title in 160 px waits 3 s, reaches
     * its 40 px overflow at about 5000 ms, then reverses.
     */
    public final void update(int dt) {
        int iconW = this.iconIndex != -1 ? ResourceManager.getEntryValue(this.iconIndex, 2) + 2 : 0;
        int maxW = Widget.screenWidth - 4;
        // Titles wider than the header scroll back and forth after a pause
        if ((maxW -= iconW) < this.titleWidth) {
            if (this.scrollTicks >= 3000) {
                if (this.scrollDirection > 0) {
                    this.scrollOffset = ((this.scrollTicks - 3000) * 20) / 1000;
                    if (this.scrollOffset > this.titleWidth - maxW) {
                        this.scrollOffset = this.titleWidth - maxW;
                        this.scrollTicks = 0;
                        this.scrollDirection = -1;
                    }
                } else {
                    this.scrollOffset = (this.titleWidth - maxW) - (((this.scrollTicks - 3000) * 20) / 1000);
                    if (this.scrollOffset <= 0) {
                        this.scrollOffset = 0;
                        this.scrollTicks = 0;
                        this.scrollDirection = 1;
                    }
                }
            }
            this.scrollTicks += dt;
        }
    }

    /**
     * Draws in layers: the background and the observer's backdrop, the header with its title, the
     * soft key bar, the scroll arrows, and finally the visible items clipped to the list area.
     */
    public final void paint(Graphics g) {
        g.setColor(3158580);
        g.fillRect(0, 0, Widget.screenWidth, Widget.screenHeight);
        if (observer != null) {
            observer.paintBackground(g, this.storeIndex);
        }
        if (this.headerVisible) {
            g.setColor(3158580);
            g.fillRect(0, 0, Widget.screenWidth, this.itemHeight);
        }
        int titleTextX = 0;
        if (this.iconIndex != -1) {
            titleTextX = ResourceManager.getEntryValue(this.iconIndex, 2) + 2;
            ResourceManager.drawSprite(2 + ResourceManager.getEntryValue(this.iconIndex, 4), (this.titleY + 2) + ResourceManager.getEntryValue(this.iconIndex, 5), this.iconIndex, g);
        }
        int titleX = 2 + titleTextX;
        int titleClipW = Widget.screenWidth - 4;
        g.setFont(this.font);
        // Clips the title to the header, so a scrolled title cannot spill over the icon or the
        // screen edges.
        g.setClip(titleX, this.titleY, titleClipW - titleTextX, this.itemHeight);
        // A title that fits and has no icon is centred.
        if (this.titleWidth > titleClipW || this.iconIndex != -1) {
            g.setColor(0);
            g.drawString(this.title, (titleX - this.scrollOffset) + 1, (this.titleY + 2) + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.drawString(this.title, titleX - this.scrollOffset, this.titleY + 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.drawString(this.title, (Widget.screenWidth >> 1) + 1, (this.titleY + 2) + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16777215);
            g.drawString(this.title, Widget.screenWidth >> 1, this.titleY + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, Widget.screenWidth, Widget.screenHeight);
        if (this.softKeyBarVisible) {
            g.setColor(3158580);
            g.fillRect(0, Widget.screenHeight - this.softKeyBarHeight, Widget.screenWidth, this.softKeyBarHeight);
        }
        // The up arrow shows whenever the list is scrolled at all; the down arrow shows while
        // content remains below the view.
        if (upIcon != -1 && this.scrollPos > 0) {
            int arrowX = (ResourceManager.getEntryValue(upIcon, 4) - (ResourceManager.getEntryValue(upIcon, 2) >> 1)) + (this.listX + (this.listWidth >> 1));
            ResourceManager.drawSprite(arrowX, (this.listY - 2) + (ResourceManager.getEntryValue(upIcon, 5) - ResourceManager.getEntryValue(upIcon, 3)), upIcon, g);
        }
        if (downIcon != -1 && !this.items.isEmpty() && this.scrollPos < this.itemEnd(this.items.size() - 1) - this.listHeight) {
            int arrowX = (ResourceManager.getEntryValue(downIcon, 4) - (ResourceManager.getEntryValue(downIcon, 2) >> 1)) + (this.listX + (this.listWidth >> 1));
            ResourceManager.drawSprite(arrowX, (this.listY + this.listHeight) + 2 + ResourceManager.getEntryValue(downIcon, 5), downIcon, g);
        }
        g.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
        for (int index = 0; index < this.items.size(); index++) {
            Item item = (Item) this.items.elementAt(index);
            int itemTop = this.itemOffset(index);
            // Items are in content order, so the first one starting below the view ends the loop,
            // and items ending above the view are skipped.
            if (itemTop > this.scrollPos + this.listHeight) {
                break;
            }
            int itemBot = itemTop + heightOf(item);
            if (itemBot >= this.scrollPos) {
                int itemX = this.listX;
                int itemY = (this.listY + itemTop) - this.scrollPos;
                if (index == this.selected) {
                    g.setColor(16745728);
                    g.fillRect(itemX, itemY, this.listWidth, itemBot - itemTop);
                    g.setColor(16745728);
                    g.drawRect(itemX, itemY, this.listWidth - 1, (itemBot - itemTop) - 1);
                }
                int textColor = item.selectable ? 16777215 : 8947848;
                // Shadow pass first, then the text itself
                g.setColor(0);
                // The icon is left out of the shadow pass, so it is drawn only once.
                item.elements[item.elementIndex].showIcon = false;
                item.elements[item.elementIndex].drawLines(g, itemX + 2 + 1, itemY + 2 + 1);
                g.setColor(textColor);
                item.elements[item.elementIndex].showIcon = true;
                item.elements[item.elementIndex].drawLines(g, itemX + 2, itemY + 2);
            }
        }
    }

    public static final void setObserver(GameController newObserver) {
        observer = newObserver;
    }

    /**
     * Builds menu number index from the "/m" resource, where menus follow one another, so every
     * earlier menu is parsed only to skip its bytes. Each menu holds a title text id, an icon, a
     * soft key list and an item list. Choice items (kind 2) carry a count of text blocks and no
     * param. Returns null on a read error.
     */
    public static final LayoutConstants loadMenu(int index) {
        // Read before parsing, because adding the first selectable item overwrites this same slot
        // once storeIndex is set.
        int savedSelection = savedSelections[index];
        DataInputStream dis = null;
        try {
            // Menu definitions are stored one after another in the "/m" resource
            dis = new DataInputStream(GameMain.midlet.getClass().getResourceAsStream("/m"));
            LayoutConstants menu = null;
            dis.readInt();
            for (int menuIndex = 0; menuIndex <= index; menuIndex++) {
                boolean wanted = menuIndex == index;
                short titleRes = dis.readShort();
                short icon = dis.readShort();
                dis.readInt();
                if (wanted) {
                    menu = new LayoutConstants(ResourceManager.getText(titleRes), icon);
                    menu.storeIndex = index;
                }
                int softKeyCount = dis.readInt();
                for (int k = 0; k < softKeyCount; k++) {
                    int softKey = dis.readByte();
                    short labelRes = dis.readShort();
                    short target = dis.readShort();
                    short param = dis.readShort();
                    // Soft keys are numbered from 1 in the data and from 0 here.
                    softKey--;
                    if (wanted) {
                        menu.setAction(softKey, ResourceManager.getText(labelRes), target, param);
                    }
                }
                short itemCount = dis.readShort();
                for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                    TextBlock[] blocks;
                    byte kind = dis.readByte();
                    int textCount = 1;
                    // Only choice items list several text blocks; every other kind has exactly
                    // one.
                    if (kind == 2) {
                        textCount = dis.readShort();
                    }
                    blocks = new TextBlock[textCount];
                    for (int t = 0; t < blocks.length; t++) {
                        int[] iconSpec;
                        short textRes = dis.readShort();
                        short iconRes = dis.readShort();
                        int flags = dis.readInt();
                        if (wanted) {
                            int maxW = menu.maxTextWidth;
                            // An icon id of -1 means the block has no icon.
                            if (iconRes != -1) {
                                iconSpec = new int[]{iconRes};
                            } else {
                                iconSpec = null;
                            }
                            blocks[t] = new TextBlock(ResourceManager.getText(textRes), maxW, flags, iconSpec);
                        }
                    }
                    short action = dis.readShort();
                    short param = -1;
                    // Choice items have no param in the data and keep -1.
                    if (kind != 2) {
                        param = dis.readShort();
                    }
                    if (wanted) {
                        menu.addItem(blocks, kind, action, param);
                    }
                }
            }
            dis.close();
            // If the saved index is not selectable, the selection made while the items were added
            // stands.
            menu.setSelected(savedSelection);
            if (observer != null) {
                // Called only after the definition and the saved selection have been applied.
                observer.populateMenu(menu, index);
            }
            return menu;
        } catch (IOException e) {
            try {
                dis.close();
            } catch (IOException closeFailed) {
            }
            return null;
        }
    }
}
