import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartStoresLanguageAsksSoundAndShowsMainMenu() throws Exception {
        GameRun.startToMainMenu("memory", 2, false);
        assertArrayEquals(new byte[] {2}, GameMain.readRecord("langPTK"));
        assertFalse(MidiPlayer.isEnabled());
        assertEquals("New game|Options|Help|About|Exit", GameRun.items());
    }
}
