/*
 * Starts once with language 2 and sound off. Checks the stored language record, the sound state
 * and the main menu shown without Continue, and that out-of-range item ids are ignored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() {
        GameRun.startToMainMenu("memory", 2, false);
    }

    @Test
    public void firstStartStoresLanguageAsksSoundAndShowsMainMenu() throws Exception {
        assertArrayEquals(new byte[] {2}, GameMain.readRecord("langPTK"));
        assertFalse(MidiPlayer.isEnabled());
        assertEquals("New game|Options|Help|About|Exit", GameRun.items());
    }

    @Test
    public void idsOutsideTheItemTableAreSkippedOnLoadAndRelease() {
        // Id 36 is outside the item table, so the slot stays null; releasing -1 must not throw.
        assertNull(((Object[]) ResourceManager.loadItem(36))[0]);
        ResourceManager.releaseItem(-1);
    }
}
