/*
 * Drives the game's screens through two entry points: handleCommand runs the startup sequence,
 * pause, resume and save, and handleEvent reacts to numbered events sent through Display. Startup
 * and the event side coordinate through the static phase and step fields, guarded by lock. The
 * command thread sets phase and blocks on lock until handleEvent has advanced step past 4 and then
 * to 7, and only then shows the menu. The session record (keyType, sessionId, sessionKey) is read
 * by loadSession at startup, written by saveSession and zeroed by reset. mode is 2 once
 * returnToMenu has shown a screen, 3 once startGame has shown the game, and otherwise 1; it
 * selects what pause and resume do.
 */
package unnamed;

import java.util.Random;

public final class GameController {
	/**
	 * Seeded from the clock in the constructor, so nextRandom can be used only after an instance
	 * has been created.
	 */
	private static Random random;

	private static int state = -1;
	private static int phase = 1;
	/**
	 * Startup progress written by handleEvent: 3 from events 4 and 5, 5 in the 6/7 branch, 6 while
	 * sequence dialogs show, and 7 once they are done; handleCommand waits on lock until it passes
	 * 4 and then reaches 7.
	 */
	private static int step = 1;
	private static Object lock = new Object();

	/**
	 * Index of the last dialog shown by the event 8 sequence; it starts at -1 or 0 and the
	 * sequence ends after index 2.
	 */
	private static int subStep = -1;

	private boolean paused = false;
	/**
	 * Screen that the next returnToMenu shows once and then clears; null means a new ScreenFactory
	 * screen 0.
	 */
	private Canvas savedScreen = null;
	public int mode = 1;

	public boolean isLoaded = false;
	public static GameState game = null;
	public static GameController instance;
	/**
	 * Stored together with keyType and sessionId as one seven-byte record; see saveSession for the
	 * byte layout.
	 */
	public static byte[] sessionKey = new byte[4];
	public static short sessionId;
	public static final int[] slotCodes = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	public static byte keyType = 0;

	public GameController() {
		instance = this;
		random = new Random(System.currentTimeMillis());
	}

	// command dispatcher
	public final void handleCommand(int command) {
		switch (command) {
			case 1:
				state = 0;
				Display.sendEvent(5, this);

				Text.setMusicVolume(0);
				synchronized (lock) {
					phase = 4;
					// If the event side is at step 5 when phase becomes 4, event 8 is sent again
					// so the dialog sequence moves on.
					if (step == 5)
						Display.sendEvent(8, this);
				}
				Text.setMenuState(8);
				ScreenFactory.attach(this);
				ScreenFactory.topIconId = 297;
				ScreenFactory.bottomIconId = 298;

				loadSession();
				synchronized (lock) {
					// wait until the event handler has advanced the step past 4
					while (step <= 4) {
						try {
							// Woken by the notify in the event 6/7 branch; the loop rechecks step
							// because wait can also return on an interrupt, which is ignored.
							lock.wait();
						}
						catch (InterruptedException ex) {
						}
					}
				}
				synchronized (lock) {
					// Phase 5 makes the end of the dialog sequence notify lock, and makes events 4
					// and 5 go straight to ScreenFactory screen 1.
					phase = 5;

					// wait until the dialog sequence has finished
					while (step < 7) {
						try {
							lock.wait();
						}
						catch (InterruptedException ex) {
						}
					}

					returnToMenu(-1);
					// Polls every 50 ms until Display reports a ScreenFactory screen as current,
					// and only then calls Text.setSlot(0).
					while (!(Display.currentScreen() instanceof ScreenFactory)) {
						try {
							Thread.sleep(50L);
						}
						catch (InterruptedException ex) {
						}
					}

					Text.setSlot(0);
				}
				return;
			case 2:
				// Pause: in mode 1 only the paused flag is set. Otherwise game state is released
				// in mode 3, or the current screen is kept for returnToMenu, and the display is
				// cleared.
				if (mode == 1) {
					paused = true;
					return;
				}
				paused = false;
				if (mode == 3) {
					GameState.release();
					savedScreen = null;
				}
				else {
					savedScreen = Display.currentScreen();
				}
				Display.setScreen((Canvas) null);
				return;
			case 3:
				// Resume does nothing after a mode 1 pause; in mode 3 it sends event 13, which
				// takes the return-to-menu path.
				if (paused)
					return;
				if (mode == 3) {
					Display.sendEvent(13, this);
					return;
				}
				returnToMenu(-1);
				return;
			case 4:
				saveSession();
				return;
		}
	}

	// event dispatcher
	public final void handleEvent(int event, Object data) {
		int eventType;

		switch (event) {
			case 2:
				return;
			case 3:
				return;
			case 4:
			// Events 4 and 5 reset the text layer. Unless phase is 5, they set step 3 and fall
			// through into the 6/7 branch and then case 8.
			case 5:
				Display.setScreen(Dialog.empty(-1));
				Text.setLevel(state);
				Text.reset(0);
				Text.setPosition(0, 65);
				if (phase == 5) {
					if (game != null)
						game.setLabel(Text.getText(6), 0);
					Display.setScreen(ScreenFactory.create(1));
					return;
				}
				synchronized (lock) {
					step = 3;
				}
			case 6:
			case 7:
				synchronized (lock) {
					step = 5;
					lock.notify();
					// With phase 4, subStep 0 makes the first dialog shown index 1; -1 makes it
					// index 0.
					subStep = (phase == 4) ? 0 : -1;
				}
			case 8:
				// show the next dialog of the sequence
				if (subStep < 2) {
					step = 6;
					subStep++;

					// Index 1 is a text dialog and indices 0 and 2 are warnings; indices above 0
					// are dismissable, with delays of 2000 and 3000.
					int[] dialogKind = new int[] { -1, 296, 295 };
					int[] dialogColor = new int[] { 0xFFFFFF, 0xFFFFFF, 0x000000 };
					int[] dialogDelay = new int[] { 0, 2000, 3000 };

					Dialog dialog;
					if (subStep == 1) {
						dialog = Dialog.createText(dialogKind[subStep], dialogColor[subStep]);
					}
					else {
						dialog = Dialog.createWarning(dialogKind[subStep], dialogColor[subStep]);
					}
					if (subStep > 0) {
						dialog.kind = 8;
						dialog.dismissable = true;
						dialog.setDelay(dialogDelay[subStep]);
					}
					Display.setScreen(dialog);
					return;
				}
				// After index 2 the dialog on screen has its kind reset to -1 and step 7 is
				// published; handleCommand is woken only in phase 5.
				Dialog currentDialog;
				if (Display.currentScreen() instanceof Dialog) {
					currentDialog = (Dialog) Display.currentScreen();
					currentDialog.kind = -1;
				}
				synchronized (lock) {
					step = 7;
					if (phase == 5)
						lock.notify();
				}
				return;
			case 10:
			case 11:
				// Events 10 and 11 pick the screen that returnToMenu will show, then fall through
				// to the shared event 13 path.
				if (event == 11) {
					savedScreen = ScreenFactory.create(3);
				}
				else {
					savedScreen = ScreenFactory.create(2);
				}
			case 13:
				mode = 1;

				Display.setScreen(Dialog.empty(-1));
				// Waits, polling every 50 ms, until the blank dialog is current before game state
				// is saved and the screen changes.
				while (!(Display.currentScreen() instanceof Dialog)) {
					try {
						Thread.sleep(50L);
					}
					catch (InterruptedException ex) {
					}
				}

				stopSounds();
				returnToMenu(event);
				return;
			case 12:
				Display.refresh();
				return;
			case 14:
			case 17:
				mode = 1;
				// Event 14 starts from the stored keyType and forces a fresh load; event 17 uses
				// GameState.level. Value 10 clears the session and shows screen 7 instead of
				// starting a game.
				if (event == 14) {
					isLoaded = false;
					eventType = keyType;
				}
				else {
					eventType = GameState.level;
				}

				switch (eventType) {
					case 10:
						reset();
						Display.setScreen(ScreenFactory.create(7));
						return;
				}

				enterGame(eventType);
				startGame(eventType);
				return;
			case 18:
				Display.setScreen(ScreenFactory.create(4));
				return;
			case 19:
				reset();
				Display.sendEvent(11, null);
				return;
			case 20:
				Display.setScreen(Dialog.empty(-1));
				Display.setScreen(ScreenFactory.create(6));
				return;
			case 21:
				return;
		}
		return;
	}

	/**
	 * Zeroes the session record and, if a game exists, the level, score and codes, then writes the
	 * zeroed record with saveSession.
	 */
	private void reset() {
		Display.setScreen(Dialog.empty(-1));

		keyType = 0;
		sessionId = 0;

		sessionKey[0] = 0;
		sessionKey[1] = 0;
		sessionKey[2] = 0;
		sessionKey[3] = 0;

		isLoaded = false;

		if (game != null) {
			GameState.level = 0;
			GameState.score = 0;

			GameState.codes[0] = 0;
			GameState.codes[1] = 0;
			GameState.codes[2] = 0;
			GameState.codes[3] = 0;
		}

		saveSession();
	}

	/**
	 * Each option is checked separately: 0, 1, 3 and 7 add content to the screen, and any other
	 * option adds nothing.
	 */
	public final void buildMessage(ScreenFactory screen, int option) {
		int labelId;
		int modeId;

		if (option == 0) {
			screen.addItem(3);

			// When no game is loaded, a nonzero keyType shows text 18 in place of item 2.
			if (!isLoaded) {
				if (keyType != 0) {
					screen.addText(1, Text.getText(18));
				}
				else {
					screen.addItem(2);
				}
				screen.addItem(0);
			}
			else {
				screen.addItem(1);
			}
			screen.addEnd(0);
		}

		// header and text chosen by keyType
		if (option == 3) {
			labelId = 0;
			modeId = 0;
			int descId = 0;

			// keyType 0 to 10 gives label 26+keyType and description 37+keyType; for example,
			// keyType 4 gives 30 and 41. Value 10 also adds a gap and an empty label. Any other
			// value leaves both ids at 0.
			switch (keyType) {
				case 0:
					labelId = 26;
					descId = 37;
					break;
				case 1:
					labelId = 27;
					descId = 38;
					break;
				case 2:
					labelId = 28;
					descId = 39;
					break;
				case 3:
					labelId = 29;
					descId = 40;
					break;
				case 4:
					labelId = 30;
					descId = 41;
					break;
				case 5:
					labelId = 31;
					descId = 42;
					break;
				case 6:
					labelId = 32;
					descId = 43;
					break;
				case 7:
					labelId = 33;
					descId = 44;
					break;
				case 8:
					labelId = 34;
					descId = 45;
					break;
				case 9:
					labelId = 35;
					descId = 46;
					break;
				case 10:
					labelId = 36;
					descId = 47;
					screen.addGap(1);
					screen.addLabel(null, 1);
					break;
			}

			screen.addHeader(Text.getText(labelId), -1);
			screen.addText(0, Text.getText(descId));
		}

		if (option == 1) {
			screen.addItem(0);
		}

		if (option == 7) {
			screen.addText(0, Text.formatText(19, new String[] { "v1.14" }));
		}
	}

	public final static void showMessage(int messageId, String[] args) {
		String text;
		// Uses Text.formatText when args is given and plain getText otherwise. The single item is
		// built with 80% of Canvas.width, for example 192 of 240.
		if (args == null) {
			text = Text.getText(messageId);
		}
		else {
			text = Text.formatText(messageId, args);
		}
		MenuItem[] entries = new MenuItem[1];
		entries[0] = new MenuItem(text, Canvas.width * 80 / 100, 2);
		GameState.dialog = new ScrollableMenu(entries, entries[0].height, game, Text.getText(3));
		Display.setScreen(GameState.dialog);
		GameState.cursor = 0;
		GameState.needsRedraw = true;
		GameState.dirty = true;
	}

	public final static void showStats(int coins, int keys, int passed, int lost, int time, int total) {
		MenuItem[] entries;
		Object scrollable;
		String[] args;

		// The order passed to text 55 is coins, time, keys, total, lost, passed, then
		// coins+keys+passed+lost; for example, 3, 1, 2 and 0 give 6 as the last value.
		args = new String[] {
			Integer.toString(coins),
			Integer.toString(time),
			Integer.toString(keys),
			Integer.toString(total),
			Integer.toString(lost),
			Integer.toString(passed),
			Integer.toString(coins + keys + passed + lost)
		};

		// On level 9 the fixed text 56 replaces the statistics.
		boolean isPartialFinish = (GameState.level != 9);

		if (isPartialFinish) {
			entries = new MenuItem[1];
			entries[0] = new MenuItem(Text.formatText(55, args), Canvas.width, 2);
			scrollable = new ScrollableMenu(entries, entries[0].height, game, Text.getText(3));
		}
		else {
			entries = new MenuItem[1];
			entries[0] = new MenuItem(Text.getText(56), Canvas.width, 2);
			scrollable = new ScrollableMenu(entries, entries[0].height, game, Text.getText(3));
		}

		GameState.dialog = (ScrollableMenu) scrollable;
		Display.setScreen((Canvas) scrollable);
		GameState.cursor = 0;
		GameState.needsRedraw = true;
		GameState.dirty = true;
	}

		// load key
		private void loadSession() {
		byte[] buffer;

		// Any exception, including a missing or short record, zeroes sessionId and sessionKey;
		// keyType keeps whatever was read before the failure.
		try {
			buffer = Display.loadRecord("gamePTK");
			keyType = buffer[0];
			// Big-endian, so bytes 1 and 44 give 256+44 = 300; masking with 0xFF stops negative
			// bytes from sign-extending.
			sessionId = (short) (((buffer[1] & 0xFF) << 8) + (buffer[2] & 0xFF));
			sessionKey[0] = buffer[3];
			sessionKey[1] = buffer[4];
			sessionKey[2] = buffer[5];
			sessionKey[3] = buffer[6];
		}
		catch (Exception ex) {
			sessionId = 0;
			sessionKey[0] = 0;
			sessionKey[1] = 0;
			sessionKey[2] = 0;
			sessionKey[3] = 0;
		}
	}

	// save key
	public final static void saveSession() {
		byte[] buffer;
		// Same seven-byte layout that loadSession reads: keyType, sessionId high byte then low
		// byte, then the four key bytes. Save errors are caught and ignored.
		buffer = new byte[] { keyType,
			(byte)(sessionId >> 8), (byte) sessionId,
			sessionKey[0], sessionKey[1], sessionKey[2], sessionKey[3] };

		try {
			Display.saveRecord(buffer, "gamePTK");
			return;
		}
		catch (Exception ex) {
			return;
		}
	}

	private void returnToMenu(int reason) {
		if (savedScreen == null) {
			Display.setScreen(ScreenFactory.create(0));
		}
		else {
			Display.setScreen(savedScreen);
			savedScreen = null;
		}
		mode = 2;
		paused = false;
	}

	private void startGame(int level) {
		// While paused, event 13 is sent instead of showing the game. The level is loaded only on
		// the first start, and the game becomes mode 3.
		if (paused) {
			Display.sendEvent(13, this);
			return;
		}
		if (!isLoaded) {
			GameState.load(level);
			GameState.show();
			isLoaded = true;
		}
		else {
			GameState.show();
			GameState.hide();
		}
		setMenuItems();
		Display.setScreen(GameState.dialog);
		GameState.cursor = 0;
		GameState.needsRedraw = true;
		GameState.dirty = true;
		mode = 3;
	}

	public final static void setMenuItems() {
		// Both label slots are cleared first, so variant 1 ends with only slot 0 set (text 6);
		// other variants get text 3 in slot 0 and text 6 in slot 1.
		game.setLabel(null, 0);
		game.setLabel(null, 1);

		if (GameState.variant == 1) {
			game.setLabel(Text.getText(6), 0);
			return;
		}

		game.setLabel(Text.getText(3), 0);
		game.setLabel(Text.getText(6), 1);
	}

	private void prepareLevel(int level) {
		// Runs only when no game is loaded, so a resumed game keeps its text area and position.
		if (!isLoaded) {
			GameState.init(level);
			Text.setBounds(66, 204);
			Text.setPosition(GameState.panelX, GameState.panelY);
		}
	}

	private void playMusic(int trackId) {
		// Levels not listed, such as 2, 3 or 7, get music volume 1.
		switch (trackId) {
			case 0:
			case 5:
			case 6:
			case 9:
				Text.setMusicVolume(3);
				return;
			case 1:
			case 4:
			case 8:
				Text.setMusicVolume(2);
				return;
			default:
				Text.setMusicVolume(1);
				return;
		}
	}

	private void stopSounds() {
		// Game state is saved before text slots 1 to 3 are set.
		GameState.save();

		Text.setSlot(1);
		Text.setSlot(2);
		Text.setSlot(3);
	}

	private void enterGame(int level) {
		Display.setScreen(Dialog.empty(-1));

		while (!(Display.currentScreen() instanceof Dialog)) {
			try {
				Thread.sleep(50L);
			}
			catch (InterruptedException ex) {
			}
		}

		// GameState is created once on first entry and reused after that.
		if (game == null) {
			game = new GameState();
		}

		prepareLevel(level);
		playMusic(level);
	}

	public final static int nextRandom() {
		return random.nextInt();
	}
}
