import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PauseTest {

    /** Hiding the MIDlet blanks the menu and showing it brings the menu back; in a level it offers to resume. */
    @Test
    public void hiddenAndShownInTheMenuAndInALevel() throws Exception {
        GameRun.startToMainMenu(false);
        GameRun.hide();
        GameRun.waitFor("blank", () -> GameRun.get(GameMain.class, "pendingScreen") == null);
        GameRun.show();
        GameRun.waitMenu(0);
        GameRun.enterLevelOne();
        GameRun.hide();
        GameRun.waitFor("blank", () -> GameRun.get(GameMain.class, "pendingScreen") == null);
        GameRun.show();
        GameRun.waitMenu(0);
        assertEquals("Resume game|New game|Options|Help|About|Exit", GameRun.items());
        GameRun.choose("Resume game");
        GameRun.waitPlaying();
        assertEquals(0, GameData.stageIndex);
    }
}
