/*
 * Plays level 1 for 1640 coins, then opens the upgrade menu before level 2. Buys, sells and buys
 * stats with the direction keys, then starts the level.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class UpgradeTest {

    /** Level 2's briefing leads to the upgrade menu, where the score from level 1 buys stats. */
    @Test
    public void scoreBuysAndSellsStatsBeforeLevelTwo() {
        GameRun.startToMainMenu(false);
        GameRun.finishLevelOne();
        assertEquals("Level 2", GameRun.get(GameMain.currentScreen, "title"));
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitScreen(MenuPanel.class);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitFor("upgrade menu", () -> GameMain.currentScreen instanceof GameData && GameData.gameMode == 0);
        int right = GameRun.code(Canvas.RIGHT);
        // The first level of stat 0 costs 1500 (1640 - 140), and the second press cannot afford
        // another, so the coins stay at 140.
        GameRun.key(right);
        assertEquals(140, GameData.coins);
        assertEquals(1, GameData.playerStats[0]);
        GameRun.key(right);
        assertEquals(140, GameData.coins);
        // Two Left presses refund it, back to 1640 with stat 0 at 0; the extra press changes
        // nothing.
        GameRun.key(GameRun.code(Canvas.LEFT));
        GameRun.key(GameRun.code(Canvas.LEFT));
        assertEquals(1640, GameData.coins);
        assertEquals(0, GameData.playerStats[0]);
        GameRun.key(GameRun.code(Canvas.UP));
        // After Up, Right raises stat 3 for 250 coins (1640 - 1390).
        GameRun.key(right);
        assertEquals(1390, GameData.coins);
        assertEquals(1, GameData.playerStats[3]);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitPlaying();
        assertEquals(1, GameData.stageIndex);
    }
}
