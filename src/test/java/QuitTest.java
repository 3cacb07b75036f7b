import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    /** A fresh game has no record until Exit saves it and the MIDlet is destroyed. */
    @Test
    public void exitFromTheMenuSavesAndEndsTheMidlet() throws Exception {
        GameRun.startToMainMenu(false);
        GameRun.choose("Exit");
        GameRun.waitFor("destroyed", () -> MIDletBridge.getMIDletContext(GameMain.midlet) == null);
        assertArrayEquals(new byte[7], GameMain.readRecord("gamePTK"));
    }
}
