import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest {

    /** The finished level and its score are saved; the main menu offers to continue, and reset clears it. */
    @Test
    public void finishedLevelIsSavedAndResetClearsIt() throws Exception {
        GameRun.startToMainMenu(false);
        GameRun.finishLevelOne();
        // level 1 done, score 1640 = 0x0668 big endian, no stats bought
        assertArrayEquals(new byte[] {1, 6, 0x68, 0, 0, 0, 0}, GameMain.readRecord("gamePTK"));
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.waitMenu(0);
        assertEquals("Continue game|New game|Options|Help|About|Exit", GameRun.items());
        GameRun.choose("New game");
        GameRun.waitMenu(4);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitMenu(3);
        assertEquals("Level 1", GameRun.get(GameMain.currentScreen, "title"));
        assertArrayEquals(new byte[7], GameMain.readRecord("gamePTK"));
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.waitMenu(0);
        assertEquals("New game|Options|Help|About|Exit", GameRun.items());
    }
}
