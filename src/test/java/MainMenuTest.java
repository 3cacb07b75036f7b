/*
 * Checks main-menu navigation on one game started once with sound off. Help and About open menus 6
 * and 7, and the right soft key returns to menu 0. Selection clamps at both ends, and a menu built
 * apart from the game drops its selection when its only selectable item is removed.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {

    @BeforeClass
    public static void start() {
        GameRun.startToMainMenu(false);
    }

    @Test
    public void helpAndAboutOpenAndGoBack() {
        GameRun.choose("Help");
        GameRun.waitMenu(6);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.waitMenu(0);
        GameRun.choose("About");
        GameRun.waitMenu(7);
        assertEquals("Game version v1.21", GameRun.items());
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.waitMenu(0);
    }

    @Test
    public void selectionStopsAtTheFirstAndLastItems() {
        LayoutConstants menu = (LayoutConstants) GameMain.currentScreen;
        // Six presses are more than the five main-menu items, so the selection must stop at 0
        // rather than wrap.
        for (int i = 0; i < 6; i++) {
            GameRun.key(GameRun.code(Canvas.UP));
        }
        assertEquals(0, menu.selected);
        for (int i = 0; i < 6; i++) {
            GameRun.key(GameRun.code(Canvas.DOWN));
        }
        assertEquals(4, menu.selected);
        // The tests share one running game, so the selection is put back on the first item.
        GameRun.select(0);
    }

    @Test
    public void removingTheOnlySelectableItemLeavesNoSelection() {
        LayoutConstants menu = new LayoutConstants("", -1);
        menu.addItem(new TextBlock("a", menu.maxTextWidth, 0));
        menu.addItem(new TextBlock("b", menu.maxTextWidth, 0), 3);
        menu.removeItem(1);
        assertEquals(-1, menu.selected);
    }
}
