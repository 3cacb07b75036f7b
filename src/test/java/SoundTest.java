/*
 * Starts with sound answered yes, then toggles it in Options (menu 1). The left soft key turns it
 * off and relabels the item, and Right on the same item turns it back on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    @Test
    public void soundAnsweredYesThenSwitchedOffAndOnInOptions() {
        GameRun.startToMainMenu(true);
        assertTrue(MidiPlayer.isEnabled());
        GameRun.choose("Options");
        GameRun.waitMenu(1);
        assertEquals("Sound on|Language", GameRun.items());
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitMenu(1);
        assertFalse(MidiPlayer.isEnabled());
        assertEquals("Sound off|Language", GameRun.items());
        GameRun.key(GameRun.code(javax.microedition.lcdui.Canvas.RIGHT));
        GameRun.waitMenu(1);
        assertTrue(MidiPlayer.isEnabled());
    }
}
