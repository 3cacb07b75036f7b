import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static holder for MIDI clips keyed by int id and for the single Player that is currently
 * playing. enabled is the on/off switch, and midiData and soundIds are parallel arrays.
 */
public final class MidiPlayer {
	
	private static boolean enabled =  true;
	
	private static Player player = null;
	
	private static int volume = 40;
	
	private static byte[][] midiData = new byte[0][];
	
	private static int[] soundIds = new int[0];

	private MidiPlayer() {
	}
	
	/**
	 * Registers a clip under id. If the id already exists, the old slot is blanked and tagged -1
	 * rather than removed, so the arrays only ever grow, by one per call.
	 */
	public static final void addSound(byte[] data, int id) {
		for (int i = 0; i < soundIds.length; i++) {
			if (soundIds[i] == id) {
				midiData[i] = null;
				soundIds[i] = -1;
			}
		}
		// Grow both parallel arrays by one and append. The new entry is always last, after any
		// blanked duplicate.
		byte[][] tmp = new byte[midiData.length + 1][];
		System.arraycopy(midiData, 0, tmp, 0, midiData.length);
		midiData = tmp;
		midiData[midiData.length - 1] = data;
		int[] tmpIds = new int[soundIds.length + 1];
		System.arraycopy(soundIds, 0, tmpIds, 0, soundIds.length);
		soundIds = tmpIds;
		soundIds[soundIds.length - 1] = id;
	}
	
	/**
	 * Plays the clip whose id matches, looping per loops (-1 loops indefinitely in MMAPI). An
	 * unknown id returns without touching the current player.
	 */
	public static final void playSound(int id, int loops) {
		int idx = -1;
		for (int i = 0; i < soundIds.length; i++) {
			if (soundIds[i] == id) {
				idx = i;
				break;
			}
		}
		if (idx == -1)
			return;
		// Only one Player exists at a time, so the previous one is released before a new one is
		// created.
		stopSound();
		if (enabled) {
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(
						midiData[idx]), "audio/midi");
				// prefetch comes before getControl and setLevel so the volume applies before
				// start. The level is on the 0..100 VolumeControl scale.
				player.prefetch();
				VolumeControl vol;
				if ((vol = (VolumeControl) player
						.getControl("VolumeControl")) != null)
					vol.setLevel(volume);
				player.setLoopCount(loops);
				player.start();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Does nothing while disabled. For that reason setEnabled must call this before it clears the
	 * flag.
	 */
	public static final void stopSound() {
		if (enabled) {
			if (player != null) {
				try {
					// A closed player is not stopped again, but the reference is still dropped.
					if (player.getState() != Player.CLOSED) {
						player.stop();
						player.deallocate();
						player.close();
					}
				} catch (Exception e) {
				}
				player = null;
			}
		}
	}
	
	public static final void setEnabled(boolean isOn) {
		// Stop first: once enabled is false, stopSound returns early and the player would keep
		// sounding.
		if (!isOn) {
			stopSound();
		}
		MidiPlayer.enabled = isOn;
	}
	
	public static final boolean isEnabled() {
		return enabled;
	}
}
