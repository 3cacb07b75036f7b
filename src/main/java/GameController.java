/*
 * Runs the game's screen flow. handleKey(1) does the startup loading: it reads the language
 * record, saved progress, menu sprites and sound clips. Meanwhile onEvent reacts to posted command
 * ids to show the language and sound menus, time the splash screens, enter and leave levels and
 * reset progress. The two sides share loadState and startupStep under lock, and each waits for or
 * notifies the other depending on how far it has got. Progress lives in the static level,
 * saveScore and saveBytes, which saveState packs into a seven-byte record and loadSave reads back.
 * A level is entered through enterGame then startGame and left through unloadLevel and
 * returnToMenu.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Drives screens, the startup handshake, menus, save data and level loading. handleKey(1) runs a
 * loader that blocks on lock, while onEvent advances startupStep from the UI side to release it.
 */
public final class GameController {

    /**
     * Seeded in the constructor, so nextRandom needs a GameController to have been built first.
     */
    private static Random random;

    public static GameController instance;

    /**
     * Cleared by handleKey(2) and set true again by returnToMenu. It decides whether returnToMenu
     * and startGame start music.
     */
    private boolean musicOn;

    /**
     * Indexed by GameData.stageIndex when level music starts. There are ten entries, so the index
     * must stay within 0 to 9.
     */
    public static final int[] musicIds = {29, 30, 31, 29,
            29, 29, 29, 29, 29, 29};

    public boolean gameLoaded;

    /**
     * Cleared at the start of every onEvent and set only by commands 10 and 11. It makes the next
     * main menu (populateMenu phase 0) restart track 32, which returnToMenu skips for those
     * commands.
     */
    private static boolean restartMusic;

    /**
     * The saved level, written as the first byte of the record. onEvent treats 10 as the end of
     * progress and resets.
     */
    public static byte level = 0;

    /**
     * Four bytes copied unchanged into record bytes 3 to 6 and read back from them.
     */
    public static byte[] saveBytes = new byte[4];

    /**
     * Stored big-endian in record bytes 1 and 2.
     */
    public static short saveScore;

    /**
     * The screen returnToMenu restores, used once and then cleared. When it is null, returnToMenu
     * builds menu 0 instead.
     */
    private Widget savedScreen;

    /**
     * Startup progress shared with the loader under lock. 4 means the sound question is shown, 5
     * that it was answered, 6 that a splash is showing and 7 that the splashes are done.
     */
    private static int startupStep = 1;

    private static Object lock = new Object();

    /**
     * -1 before any splash. Each event 8 increments it before indexing imgIds, cols and limits,
     * and once it has reached 2 the splash phase ends.
     */
    private static int splashIndex = -1;

    /**
     * Set before the first load so that loadSounds adds the clips to MidiPlayer once, whether it
     * is called from the loader or from onEvent(2).
     */
    private boolean resourcesLoaded;

    /**
     * 1 while loading or between screens, 2 once returnToMenu has shown a menu, and 3 once
     * startGame has shown the game. handleKey(2) and handleKey(3) branch on it.
     */
    public int screenState = 1;

    /**
     * Set when handleKey(2) arrives while screenState is 1. Until returnToMenu clears it,
     * handleKey(3) does nothing and startGame backs out by posting 13.
     */
    private boolean pendingReturn;

    public static GameData gameData = null;

    /**
     * Loader progress: 1 at first, 4 once sequence 0 is loaded, and 5 once sounds are done and the
     * loader waits for the splashes to end.
     */
    private static int loadState = 1;

    /**
     * Language index read from the "langPTK" record, or -1 when that read failed.
     */
    private static int langSel = -1;

    /**
     * lineY, lineDown, lineColor and lineSpeed are parallel slots for six background lines, and a
     * y of -1 marks a free slot.
     */
    private static int[] lineY = {-1, -1, -1, -1, -1, -1};

    private static boolean[] lineDown = {true, true, true, true, true, true};

    private static int[] lineColor = {0, 0, 0, 0, 0, 0};

    private static int[] lineSpeed = {1, 1, 1, 1, 1, 1};

    /**
     * With selIdx -1 (first run, no language saved) the title and OK label are literal strings and
     * no back action is added. Otherwise they come from ResourceManager text, and selIdx is
     * preselected.
     */
    private LayoutConstants buildLanguageMenu(int selIdx) {
        LayoutConstants menu = new LayoutConstants(selIdx == -1 ? "Language" : ResourceManager.getText(9), -1);
        menu.setAction(0,
                (selIdx == -1 ? "OK" : ResourceManager.getText(0)), 4, -1);
        if (selIdx >= 0) {
            menu.setAction(1, ResourceManager.getText(2), 1, 1);
        }
        String[] names = ResourceManager.loadNames();
        String locale;
        // Only the language part is kept for matching, so "en-US" becomes "en".
        if ((locale = System.getProperty("microedition.locale")) != null) {
            locale = locale.substring(0, 2);
        }
        for (int i = 0; i < names.length; i++) {
            int semiIdx;
            // An entry without ';' is a bare name and can never be auto-selected.
            if ((semiIdx = names[i].indexOf(';')) == -1) {
                semiIdx = names[i].length();
            }
            menu.addItem(
                    new TextBlock(names[i].substring(0,
                            semiIdx), menu.maxTextWidth, 3), -1);
            // an entry is "name;locale"; preselect the one matching the device locale
            if ((i == selIdx)
                    || ((semiIdx < names[i].length())
                    && (selIdx == -1) && (locale != null) && (names[i].substring(semiIdx + 1)
                    .startsWith(locale)))) {
                menu.setSelected(i);
                // Setting selIdx stops the locale test for later entries, so only the first
                // matching entry is picked. With names "English;en" and "Deutsch;de" and locale
                // "de", index 1 is selected.
                selIdx = i;
            }
        }
        return menu;
    }

    /**
     * Registers this object as the shared instance and seeds random from the clock.
     */
    public GameController() {
        musicOn = true;
        gameLoaded = false;
        instance = this;
        pendingReturn = false;
        random = new Random(System
                .currentTimeMillis());
    }

    /**
     * Key 1 runs the whole startup load on the calling thread. Key 2 stops music and hides the
     * screen, key 3 restores it, and key 4 stops sound and saves.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 1:
                MidiPlayer.setEnabled(false);
                try {
                    // The first byte of the record is the language index. Any failure, such as a
                    // missing record, leaves -1 so the language menu is shown.
                    langSel = GameMain.readRecord("langPTK")[0];
                } catch (Exception e) {
                    langSel = -1;
                }
                // Command 3 opens the language menu. Command 5 applies the stored language
                // directly.
                GameMain.postMessage(langSel == -1 ? 3 : 5, this);
                ResourceManager.loadSequence(0);
                synchronized (lock) {
                    loadState = 4;
                    // If the UI already reached startupStep 5 (6 once the first splash shows), it is
                    // waiting for this load, so event 8 advances the splash sequence.
                    if (startupStep >= 5) {
                        GameMain.postMessage(8, this);
                    }
                }
                ResourceManager.loadItem(13);
                LayoutConstants.setObserver(this);
                LayoutConstants.upIcon = 619;
                LayoutConstants.downIcon = 620;
                loadSave();
                loadMenuSprites();
                synchronized (lock) {
                    // Wait until the user has chosen sound on or off (onEvent sets startupStep 5), so
                    // loadSounds knows whether it is needed.
                    while (startupStep <= 4) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ie) {
                        }
                    }
                }
                // Clips load here only if the user turned sound on. Otherwise onEvent(2) loads
                // them later if sound is switched on.
                if (MidiPlayer.isEnabled()) {
                    loadSounds();
                }
                synchronized (lock) {
                    loadState = 5;
                    // Hold here until the splash screens finish (startupStep 7) before the main menu is
                    // shown.
                    while (startupStep < 7) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ie) {
                        }
                    }
                    returnToMenu(-1);
                    // Polls every 50 ms until a menu is the current screen, and only then releases
                    // sequence 0.
                    while (!(GameMain.getCurrentScreen() instanceof LayoutConstants)) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException ie) {
                        }
                    }
                    ResourceManager.releaseSequence(0);
                }
                break;
            case 2:
                // While startup is still running (screenState 1), only pendingReturn is flagged.
                // In a level, GameData is paused and savedScreen is cleared so the menu is
                // rebuilt. In a menu, the current screen is kept for returnToMenu.
                musicOn = false;
                if (screenState == 1) {
                    pendingReturn = true;
                    break;
                }
                pendingReturn = false;
                if (screenState == 3) {
                    GameData.pause();
                    savedScreen = null;
                } else {
                    savedScreen = GameMain.getCurrentScreen();
                }
                GameMain.setScreen(null);
                MidiPlayer.stopSound();
                break;
            case 3:
                // Does nothing while pendingReturn is set. In a level it posts 13 to unload the
                // level and return to the menu, and otherwise it restores the menu directly.
                if (pendingReturn) {
                    break;
                }
                if (screenState == 3) {
                    GameMain.postMessage(13, this);
                } else {
                    returnToMenu(-1);
                }
                break;
            case 4:
                MidiPlayer.stopSound();
                saveState();
        }
    }

    /**
     * Several cases fall through on purpose: 4 into 5, 6 and 7 into 8, and 10 and 11 into 13.
     * Commands 2 and 4 need a LayoutConstants source, since they read menu without a null check.
     */
    public final void onEvent(int command, Object source) {
        restartMusic = false;
        LayoutConstants menu = null;
        if (source instanceof LayoutConstants) {
            menu = (LayoutConstants) source;
        }
        switch (command) {
            case 2:
                // Choice index 1 means sound on. Turning it on shows a loading bar while clips
                // load, plays track 32, then returns to the same menu.
                MidiPlayer.setEnabled(menu.getChoiceIndex(menu.selected) == 1);
                if (MidiPlayer.isEnabled()) {
                    GameMain.setScreen(LoadingScreen.createWithBar(-1));
                    loadSounds();
                    MidiPlayer.playSound(32, -1);
                    GameMain.setScreen(menu);
                }
                break;
            case 3:
                GameMain.setScreen(buildLanguageMenu(langSel));
                break;
            case 4:
                // Stores the chosen language and falls into case 5. A failed write is ignored, so
                // the choice still applies now but is not read back on the next start.
                langSel = menu.selected;
                try {
                    GameMain.writeRecord(new byte[]{(byte) langSel}, "langPTK");
                } catch (Exception e) {
                }
            case 5:
                GameMain.setScreen(LoadingScreen.createWithBar(-1));
                // Item 0 is released and loaded again so that it is reread for the newly set
                // language.
                ResourceManager.setLanguage(langSel);
                ResourceManager.releaseItem(0);
                ResourceManager.loadItem(0);
                // After startup, reload the menu. During startup, step startupStep on to 4 and show the
                // sound question menu.
                if (loadState == 5) {
                    GameMain.setScreen(LayoutConstants.loadMenu(1));
                } else {
                    synchronized (lock) {
                        startupStep = 4;
                        GameMain.setScreen(LayoutConstants.loadMenu(5));
                    }
                }
                break;
            case 6:
            case 7:
                synchronized (lock) {
                    MidiPlayer.setEnabled(command == 6);
                    startupStep = 5;
                    // Wakes the loader waiting for startupStep > 4. splashIndex then starts at 0 if
                    // loading is still running, so the next step skips straight to the timed
                    // splash (1); otherwise it starts at -1.
                    lock.notify();
                    if (loadState == 4)
                        splashIndex = 0;
                    else {
                        splashIndex = -1;
                    }
                }
            case 8:
                // A trace from splashIndex -1: the first 8 shows index 0, a bar screen with no
                // callback, which stays until the loader posts 8. The next shows image 618 for
                // 2000 ms, the next image 617 for 3000 ms, and each of these posts 8 when done.
                // The 8 after index 2 ends the phase.
                if (splashIndex < 2) {
                    startupStep = 6;
                    splashIndex++;
                    int[] imgIds = {-1, 618,
                            617};
                    int[] cols = {16777215, 16777215,
                            0};
                    int[] limits = {0, 2000, 3000};
                    LoadingScreen screen;
                    if (splashIndex == 1)
                        screen = LoadingScreen
                                .createWithColor(imgIds[splashIndex],
                                        cols[splashIndex]);
                    else {
                        screen = LoadingScreen
                                .createBarWithColor(imgIds[splashIndex],
                                        cols[splashIndex]);
                    }
                    if (splashIndex > 0) {
                        screen.callbackID = 8;
                        screen.keyEvents = true;
                        screen.setLimit(limits[splashIndex]);
                    }
                    GameMain.setScreen(screen);
                    break;
                } else {
                    // Clears the callback so the last splash cannot post 8 again.
                    if (GameMain.getCurrentScreen() instanceof LoadingScreen) {
                        ((LoadingScreen) GameMain.getCurrentScreen()).callbackID = -1;
                    }
                    synchronized (lock) {
                        startupStep = 7;
                        // If the loader has not reached loadState 5 yet, no notify is needed: it
                        // will find startupStep already 7 and skip its wait.
                        if (loadState == 5) {
                            lock.notify();
                        }
                        break;
                    }
                }
            case 10:
            case 11:
                // Chooses menu 3 or 2 as the screen to return to and asks the next main menu to
                // restart music, then continues into 13.
                if (command == 11) {
                    savedScreen = LayoutConstants.loadMenu(3);
                    restartMusic = true;
                } else {
                    savedScreen = LayoutConstants.loadMenu(2);
                    restartMusic = true;
                }
            case 13:
                // Leaves a level. Music stops here except for 10 and 11, whose menus restart it.
                // The code waits until the loading screen is current before unloading the level,
                // reloading menu sprites and returning.
                screenState = 1;
                GameMain.setScreen(LoadingScreen.createWithBar(-1));
                if (command != 10 && command != 11) {
                    MidiPlayer.stopSound();
                }
                while (!(GameMain.getCurrentScreen() instanceof LoadingScreen)) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                    }
                }
                unloadLevel();
                loadMenuSprites();
                returnToMenu(command);
                break;
            case 12:
                GameMain.startShutdown();
                break;
            case 14:
            case 17:
                // Command 14 starts from the saved level and clears gameLoaded, so startGame calls
                // GameData.startLevel. Command 17 continues at GameData.stageIndex. The local
                // level hides the static field, which is why that field is named in full.
                screenState = 1;
                int level;
                if (command == 14) {
                    gameLoaded = false;
                    level = GameController.level;
                } else {
                    level = GameData.stageIndex;
                }
                // Level 10 resets progress and shows menu 7 instead of starting a level.
                if (level == 10) {
                    resetProgress();
                    GameMain.setScreen(LayoutConstants.loadMenu(7));
                } else {
                    enterGame(level);
                    startGame(level);
                }
                break;
            case 18:
                GameMain.setScreen(LayoutConstants.loadMenu(4));
                break;
            case 19:
                resetProgress();
                GameMain.postMessage(11, null);
                break;
            case 20:
                GameMain.setScreen(LoadingScreen.createWithBar(-1));
                GameMain.setScreen(LayoutConstants.loadMenu(6));
                break;
        }
    }

    /**
     * Loads item 17 plus the level, so level 3 loads item 20. A level outside 0 to 10 loads
     * nothing. releaseResources frees these same items.
     */
    private void loadLevelClue() {
        switch (level) {
            case 0:
                ResourceManager.loadItem(17);
                break;
            case 1:
                ResourceManager.loadItem(18);
                break;
            case 2:
                ResourceManager.loadItem(19);
                break;
            case 3:
                ResourceManager.loadItem(20);
                break;
            case 4:
                ResourceManager.loadItem(21);
                break;
            case 5:
                ResourceManager.loadItem(22);
                break;
            case 6:
                ResourceManager.loadItem(23);
                break;
            case 7:
                ResourceManager.loadItem(24);
                break;
            case 8:
                ResourceManager.loadItem(25);
                break;
            case 9:
                ResourceManager.loadItem(26);
                break;
            case 10:
                ResourceManager.loadItem(27);
                break;
        }
    }

    /**
     * Clears both the saved fields and, if it exists, GameData's progress, then writes the cleared
     * record at once.
     */
    private void resetProgress() {
        GameMain.setScreen(LoadingScreen.createWithBar(-1));
        GameController.level = 0;
        saveScore = 0;
        saveBytes[0] = 0;
        saveBytes[1] = 0;
        saveBytes[2] = 0;
        saveBytes[3] = 0;
        gameLoaded = false;
        if (gameData != null) {
            GameData.stageIndex = 0;
            GameData.coins = 0;
            GameData.playerStats[0] = 0;
            GameData.playerStats[1] = 0;
            GameData.playerStats[2] = 0;
            GameData.playerStats[3] = 0;
        }
        saveState();
    }

    /**
     * Fills menus as they are built. phase is the LayoutConstants.loadMenu id.
     */
    public final void populateMenu(LayoutConstants menu, int phase) {
        // For the main menu without a loaded game, item 0 is removed. Item 1 is relabelled with
        // text 18 when a saved level exists, otherwise item 2 is removed; item 2 is removed before
        // item 0, so index 2 still means the third item. With a loaded game, item 1 is removed.
        if (phase == 0) {
            if (restartMusic) {
                restartMusic = false;
                MidiPlayer.playSound(32, -1);
            }
            if (!gameLoaded) {
                if (level != 0) {
                    menu.setItemText(1, ResourceManager.getText(18));
                } else {
                    menu.removeItem(2);
                }
                menu.removeItem(0);
            } else
                menu.removeItem(1);
            menu.setSelected(0);
        }
        // The level clue screen. Its ids follow the level: title 26 plus level, button 37 plus
        // level and clue image 665 plus level, so level 4 gives 30, 41 and 669. Level 10 also
        // removes soft key 1.
        if (phase == 3) {
            loadLevelClue();
            int gameTitleId = 0;
            int buttonLabelId = 0;
            int levelClueId = 0;
            switch (level) {
                case 0:
                    gameTitleId = 26;
                    buttonLabelId = 37;
                    levelClueId = 665;
                    break;
                case 1:
                    gameTitleId = 27;
                    buttonLabelId = 38;
                    levelClueId = 666;
                    break;
                case 2:
                    gameTitleId = 28;
                    buttonLabelId = 39;
                    levelClueId = 667;
                    break;
                case 3:
                    gameTitleId = 29;
                    buttonLabelId = 40;
                    levelClueId = 668;
                    break;
                case 4:
                    gameTitleId = 30;
                    buttonLabelId = 41;
                    levelClueId = 669;
                    break;
                case 5:
                    gameTitleId = 31;
                    buttonLabelId = 42;
                    levelClueId = 670;
                    break;
                case 6:
                    gameTitleId = 32;
                    buttonLabelId = 43;
                    levelClueId = 671;
                    break;
                case 7:
                    gameTitleId = 33;
                    buttonLabelId = 44;
                    levelClueId = 672;
                    break;
                case 8:
                    gameTitleId = 34;
                    buttonLabelId = 45;
                    levelClueId = 673;
                    break;
                case 9:
                    gameTitleId = 35;
                    buttonLabelId = 46;
                    levelClueId = 674;
                    break;
                case 10:
                    gameTitleId = 36;
                    buttonLabelId = 47;
                    levelClueId = 675;
                    menu.clearSoftKey(1);
                    menu.setText(null, 1);
                    break;
            }
            menu.setTitle(ResourceManager.getText(gameTitleId), -1);
            menu.setItemElement(0, new TextBlock("",
                    menu.maxTextWidth, 2, levelClueId));
            menu.addItem(new TextBlock(ResourceManager
                    .getText(buttonLabelId), menu.maxTextWidth, 2));
        }
        if (phase == 1) {
            // The added item's choice starts at 1 when sound is on and at 0 when it is off.
            menu.addItem(new TextBlock(ResourceManager.getText(9),
                    menu.maxTextWidth, 3), 3);
            menu.setChoiceIndex(0, MidiPlayer.isEnabled() ? 1 : 0);
        }
        if (phase == 7) {
            String[] vars = {"v1.21"};
            menu.setItemText(0, ResourceManager.format(19, vars));
        }
    }

    /**
     * Text wraps to 80% of the screen width, so 240 px gives 192. An icon is shown only when
     * GameData.messageIcon[0] is positive, and the panel becomes GameData.currentScreen.
     */
    public static final void showMessage(int infoId, String[] args) {
        String text;
        if (args == null) {
            text = ResourceManager.getText(infoId);
        } else {
            text = ResourceManager.format(infoId, args);
        }
        TextBlock[] blocks = new TextBlock[1];
        if (GameData.messageIcon[0] > 0) {
            blocks[0] = new TextBlock(text,
                    80 * Widget.screenWidth / 100, 0,
                    GameData.messageIcon[0]);
        } else {
            blocks[0] = new TextBlock(text,
                    80 * Widget.screenWidth / 100, 2);
        }
        MenuPanel msgPanel;
        GameData.currentScreen = msgPanel = new MenuPanel(blocks, blocks[0].height, gameData, ResourceManager
                .getText(3));
        GameMain.setScreen(msgPanel);
        GameData.keyFlags = 0;
        GameData.needsBackdrop = true;
        GameData.screenDirty = true;
    }

    /**
     * Text 55 takes the base bonus, kills, kill bonus, hits, hit bonus and stealth bonus, then the
     * sum of the four bonuses.
     */
    public static final void showScore(int baseBonus, int killBonus, int stealthBonus,
                                       int hitBonus, int kills, int hits) {
        String[] vars = new String[7];
        vars[0] = Integer.toString(baseBonus);
        vars[1] = Integer.toString(kills);
        vars[2] = Integer.toString(killBonus);
        vars[3] = Integer.toString(hits);
        vars[4] = Integer.toString(hitBonus);
        vars[5] = Integer.toString(stealthBonus);
        // The last value is the total, so bonuses of 100, 50, 20 and 30 give "200".
        vars[6] = Integer.toString(baseBonus + killBonus + stealthBonus + hitBonus);
        MenuPanel panel;
        // At stage index 9, text 56 replaces the score breakdown.
        if (GameData.stageIndex != 9) {
            TextBlock[] singleBlock = {new TextBlock(ResourceManager.format(55, vars),
                    Widget.screenWidth, 2)};
            panel = new MenuPanel(singleBlock, singleBlock[0].height, gameData,
                    ResourceManager.getText(3));
        } else {
            TextBlock[] quitBlock = {new TextBlock(ResourceManager.getText(56),
                    Widget.screenWidth, 2)};
            panel = new MenuPanel(quitBlock, quitBlock[0].height, gameData, ResourceManager
                    .getText(3));
        }
        GameData.currentScreen = panel;
        GameMain.setScreen(panel);
        GameData.keyFlags = 0;
        GameData.needsBackdrop = true;
        GameData.screenDirty = true;
    }

    /**
     * Phase 3 gets a solid fill with no lines. Other phases tile sprite 621 once startup is far
     * enough along and then animate the lines.
     */
    public final void paintBackground(Graphics g, int phase) {
        if (phase != 3) {
            if ((startupStep >= 7) || (loadState >= 5)) {
                int patternW = ResourceManager.getEntryValue(621, 2);
                int patternH = ResourceManager.getEntryValue(621, 3);
                // One extra tile per axis covers the partial tile at the edge: 240 / 32 + 1 = 8
                // columns, covering 256 px.
                int cols = Widget.screenWidth / patternW + 1;
                int rows = Widget.screenHeight / patternH + 1;
                for (int c = 0; c < cols; c++)
                    for (int r = 0; r < rows; r++)
                        ResourceManager.drawSprite(c * patternW, r
                                * patternH, 621, g);
            }
        } else {
            g.setColor(3158580);
            g.fillRect(0, 0,
                    Widget.screenWidth, Widget.screenHeight);
        }
        if (phase == 3)
            return;
        // randomly spawned horizontal lines that sweep up or down the screen
        for (int i = 0; i < lineY.length; i++) {
            if (lineY[i] == -1) {
                // A free slot starts a line with a chance of 10 in 1000 per frame. Starting at the
                // top or bottom and moving 1 or 2 px per frame each have even odds.
                if (Math.abs(nextRandom()) % 1000 < 10) {
                    if (Math.abs(nextRandom()) % 100 < 50) {
                        lineY[i] = 0;
                        lineDown[i] = true;
                    } else {
                        lineY[i] = Widget.screenHeight;
                        lineDown[i] = false;
                    }
                    if (Math.abs(nextRandom()) % 100 < 50)
                        lineSpeed[i] = 1;
                    else
                        lineSpeed[i] = 2;
                    int colorModifier = Math.abs(nextRandom()) % 100 + 1;
                    // Each term rounds a channel constant down to a multiple of colorModifier (1
                    // to 100). With 3 this gives 0x3F0000 + 0x3F00 + 0x7E, or 0x3F3F7E, and with 1
                    // it gives 0x404080.
                    lineColor[i] = (colorModifier * (256 * 256 * 64 / colorModifier)
                            & 0xFF0000)
                            + (colorModifier * (256 * 64 / colorModifier)
                            & 0xFF00)
                            + (colorModifier * (64 * 2 / colorModifier)
                            & 0xFF);
                }
            } else if (lineDown[i]) {
                lineY[i] += lineSpeed[i];
                // A line frees its slot when it reaches the edge it is moving toward.
                if (lineY[i] >= Widget.screenHeight)
                    lineY[i] = -1;
            } else {
                lineY[i] -= lineSpeed[i];
                if (lineY[i] <= 0)
                    lineY[i] = -1;
            }
            if (lineY[i] != -1) {
                g.setColor(lineColor[i]);
                g.drawLine(0, lineY[i], Widget.screenWidth,
                        lineY[i]);
            }
        }
    }

    /**
     * Loads sequence 4, passes each clip's bytes to MidiPlayer under its own id, then releases the
     * sequence.
     */
    private void loadSounds() {
        if (resourcesLoaded) {
            return;
        }
        resourcesLoaded = true;
        ResourceManager.loadSequence(4);
        short[] sfxIds = ResourceManager
                .getSequence(4);
        for (int i = 0; i < sfxIds.length; i++) {
            MidiPlayer.addSound((byte[]) ResourceManager
                    .getLoaded(sfxIds[i]), sfxIds[i]);
        }
        ResourceManager.releaseSequence(4);
    }

    private void loadSave() {
        byte[] saveData;
        try {
            saveData = GameMain.readRecord("gamePTK");
            level = saveData[0];
            // Score bytes 0x01 and 0x2C give 300. On any failure, such as a missing or short
            // record, score and progress bytes are zeroed, and level keeps its old value unless
            // byte 0 was read.
            saveScore = (short) ((saveData[1] & 0xFF) << 8 | saveData[2]
                    & 0xFF);
            saveBytes[0] = saveData[3];
            saveBytes[1] = saveData[4];
            saveBytes[2] = saveData[5];
            saveBytes[3] = saveData[6];
        } catch (Exception e) {
            saveScore = 0;
            saveBytes[0] = 0;
            saveBytes[1] = 0;
            saveBytes[2] = 0;
            saveBytes[3] = 0;
        }
    }

    public static final void saveState() {
        // record layout: level, score (big endian), four progress bytes
        byte[] saveData = new byte[7];
        saveData[0] = level;
        // High byte then low byte, so 300 is written as 0x01 and 0x2C.
        saveData[1] = (byte) (saveScore >> 8);
        saveData[2] = (byte) saveScore;
        saveData[3] = saveBytes[0];
        saveData[4] = saveBytes[1];
        saveData[5] = saveBytes[2];
        saveData[6] = saveBytes[3];
        // A failed write is ignored, and the old record stays as it was.
        try {
            GameMain.writeRecord(saveData, "gamePTK");
        } catch (Exception e) {
        }
    }

    /**
     * Plays track 32 unless the command is 10 or 11, shows savedScreen once or builds menu 0, then
     * marks the menu state and clears pendingReturn.
     */
    private void returnToMenu(int command) {
        if ((musicOn) && (command != 10)
                && (command != 11)) {
            MidiPlayer.playSound(32, -1);
        }
        if (savedScreen == null) {
            GameMain.setScreen(LayoutConstants.loadMenu(0));
        } else {
            GameMain.setScreen(savedScreen);
            savedScreen = null;
        }
        musicOn = true;
        screenState = 2;
        pendingReturn = false;
    }

    private void startGame(int level) {
        // If the game was interrupted during loading, the code posts 13 to go back to the menu
        // instead of showing the level.
        if (pendingReturn) {
            GameMain.postMessage(13, this);
            return;
        }
        // The first entry starts the level and marks it loaded. A re-entry only rebuilds the
        // renderer and resumes GameData.
        if (!gameLoaded) {
            GameData.startLevel(level);
            GameData.createRenderer();
            gameLoaded = true;
            // For a fresh game, music starts here only on level 0. A resumed game plays it when
            // GameData.gameMode is 1.
            if ((level == 0) && (musicOn)) {
                MidiPlayer.playSound(musicIds[GameData.stageIndex],
                        -1);
            }
        } else {
            GameData.createRenderer();
            GameData.resume();
            if ((musicOn) && (GameData.gameMode == 1))
                MidiPlayer.playSound(musicIds[GameData.stageIndex], -1);
        }
        refreshMenus();
        GameMain.setScreen(GameData.currentScreen);
        GameData.keyFlags = 0;
        GameData.needsBackdrop = true;
        GameData.screenDirty = true;
        screenState = 3;
    }

    /**
     * Clears both soft key labels. Unless GameData.gameMode is 1, it then sets them to texts 3 and
     * 6. gameData must already exist.
     */
    public static final void refreshMenus() {
        gameData.setText(null, 0);
        gameData.setText(null, 1);
        if ((GameData.gameMode == 1))
            return;
        gameData.setText(ResourceManager.getText(3), 0);
        gameData.setText(ResourceManager.getText(6), 1);
    }

    private void loadMenuSprites() {
        ResourceManager.loadItem(14);
    }

    /**
     * Frees menu sprites and every level clue item before level data is loaded.
     */
    private void releaseResources() {
        ResourceManager.releaseItem(14);
        ResourceManager.releaseItem(17);
        ResourceManager.releaseItem(18);
        ResourceManager.releaseItem(19);
        ResourceManager.releaseItem(20);
        ResourceManager.releaseItem(21);
        ResourceManager.releaseItem(22);
        ResourceManager.releaseItem(23);
        ResourceManager.releaseItem(24);
        ResourceManager.releaseItem(25);
        ResourceManager.releaseItem(26);
        ResourceManager.releaseItem(27);
    }

    /**
     * Level data loads only for a fresh game. A resumed game keeps its GameData state.
     */
    private void prepareLevel(int level) {
        if (!gameLoaded) {
            GameData.loadLevel(level);
        }
    }

    /**
     * Runs the garbage collector first, then loads the shared level items. Levels 0, 5, 6 and 9
     * use sequence 3 with item 7, levels 1, 4 and 8 use sequence 2 with item 6, and any other
     * level uses sequence 1 with item 5.
     */
    private void loadLevel(int level) {
        System.gc();
        ResourceManager.loadItem(15);
        ResourceManager.loadItem(8);
        ResourceManager.loadItem(10);
        ResourceManager.loadItem(16);
        ResourceManager.loadItem(28);
        switch (level) {
            case 0:
            case 5:
            case 6:
            case 9:
                ResourceManager.loadSequence(3);
                ResourceManager.loadItem(7);
                return;
            case 1:
            case 4:
            case 8:
                ResourceManager.loadSequence(2);
                ResourceManager.loadItem(6);
                return;
        }
        ResourceManager.loadSequence(1);
        ResourceManager.loadItem(5);
    }

    private void unloadLevel() {
        GameData.releaseRenderer();
        ResourceManager.releaseItem(15);
        ResourceManager.releaseItem(8);
        ResourceManager.releaseItem(10);
        ResourceManager.releaseItem(16);
        ResourceManager.releaseItem(28);
        // All three level sequences are released, whichever one loadLevel loaded.
        ResourceManager.releaseSequence(1);
        ResourceManager.releaseSequence(2);
        ResourceManager.releaseSequence(3);
        System.gc();
    }

    /**
     * Shows a loading bar, stops music and polls every 50 ms until the loading screen is current.
     * It then frees menu items, creates GameData on first use and loads the level.
     */
    private void enterGame(int level) {
        GameMain.setScreen(LoadingScreen.createWithBar(-1));
        MidiPlayer.stopSound();
        while (!(GameMain.getCurrentScreen() instanceof LoadingScreen))
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ie) {
            }
        releaseResources();
        if (gameData == null) {
            gameData = new GameData();
        }
        prepareLevel(level);
        loadLevel(level);
    }

    /**
     * Can return negative values, so callers take Math.abs before using the modulus.
     */
    public static final int nextRandom() {
        return random.nextInt();
    }
}
