import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts GameMIDlet headless in MicroEmulator as the README does, presses keys on
 * GameCanvas and reads the screen that GameMain shows. Each test class runs in its own JVM.
 */
public final class GameRun {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start(String... options) {
        System.setProperty("java.awt.headless", "true");
        java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList(options));
        args.addAll(java.util.Arrays.asList("--appclassloader", "system", "GameMIDlet"));
        org.microemu.app.Headless.main(args.toArray(new String[0]));
    }

    /** Starts the game and answers the first-start questions: language, then sound on or off. */
    static void startToMainMenu(boolean sound) {
        startToMainMenu("memory", 0, sound);
    }

    static void startToMainMenu(String rms, int language, boolean sound) {
        start("--rms", rms);
        waitMenu(-1);
        select(language);
        key(LEFT_SOFT);
        waitMenu(5);
        key(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitMenu(0);
    }

    static Object get(Object owner, String name) {
        try {
            Class c = owner instanceof Class ? (Class) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The menu id of the screen shown: -1 for the language menu, -2 when no menu is shown. */
    static int menuId() {
        Widget screen = GameMain.currentScreen;
        return screen instanceof LayoutConstants ? ((Integer) get(screen, "storeIndex")).intValue() : -2;
    }

    /** The item labels of the menu shown, in order. */
    static String items() {
        Vector items = (Vector) get(GameMain.currentScreen, "items");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            String[] lines = item.elements[item.elementIndex].lines;
            for (int j = 0; j < lines.length; j++) {
                b.append(j == 0 ? (i == 0 ? "" : "|") : " ").append(lines[j]);
            }
        }
        return b.toString();
    }

    static void waitMenu(int id) {
        waitFor(id + "", () -> menuId() == id && GameMain.isProcessed(pending())
                && GameMain.currentScreen == get(GameMain.class, "pendingScreen"));
    }

    static void waitScreen(Class type) {
        waitFor(type.getName(), () -> type.isInstance(GameMain.currentScreen));
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) {
                pause(100);
                return;
            }
            pause(50);
        }
        throw new AssertionError("timed out waiting for " + what + ", screen " + GameMain.currentScreen
                + " menu " + menuId());
    }

    private static int pending() {
        return GameMain.currentScreen == null ? 0 : ((Integer) get(GameMain.currentScreen, "pendingTask")).intValue();
    }

    static int code(int gameAction) {
        return GameMain.canvas.getKeyCode(gameAction);
    }

    /** Presses and releases a key code, then lets the game's tasks run. */
    static void key(int keyCode) {
        GameMain.canvas.keyPressed(keyCode);
        GameMain.canvas.keyReleased(keyCode);
        pause(150);
    }

    /** Selects the main menu item with the given label and fires it. */
    static void choose(String label) {
        java.util.List<String> labels = java.util.Arrays.asList(items().split("\\|"));
        if (!labels.contains(label)) {
            throw new AssertionError(label + " not in " + labels);
        }
        select(labels.indexOf(label));
        key(LEFT_SOFT);
    }

    /** From the main menu: new game, through the briefing into level 1, which has no upgrade menu. */
    static void enterLevelOne() {
        choose("New game");
        waitMenu(3);
        key(LEFT_SOFT);
        waitPlaying();
    }

    static void waitPlaying() {
        waitFor("play", () -> GameMain.currentScreen instanceof GameData && GameData.gameMode == 1);
    }

    /** Holds right until the player stands on level 1's exit, then waits for the results panel. */
    static String playToResults() {
        int right = code(Canvas.RIGHT);
        GameMain.canvas.keyPressed(right);
        waitScreen(MenuPanel.class);
        GameMain.canvas.keyReleased(right);
        return panelText(GameMain.currentScreen);
    }

    /** Plays level 1 to its results and goes on to level 2's briefing. */
    static void finishLevelOne() {
        enterLevelOne();
        playToResults();
        key(LEFT_SOFT);
        waitMenu(3);
    }

    /** The lines of a text panel, joined by newlines. */
    static String panelText(Object panel) {
        StringBuffer text = new StringBuffer();
        String[] lines = ((TextBlock[]) get(panel, "items"))[0].lines;
        for (int i = 0; i < lines.length; i++) {
            text.append(i == 0 ? "" : "\n").append(lines[i]);
        }
        return text.toString();
    }

    /** Moves the selection of the menu shown to the given item. */
    static void select(int index) {
        LayoutConstants menu = (LayoutConstants) GameMain.currentScreen;
        for (int i = 0; i < 20 && menu.selected != index; i++) {
            key(code(menu.selected < index ? Canvas.DOWN : Canvas.UP));
        }
    }

    static void hide() {
        MIDletBridge.getMIDletAccess(GameMain.midlet).pauseApp();
    }

    static void show() throws Exception {
        MIDletBridge.getMIDletAccess(GameMain.midlet).startApp();
    }

    /**
     * A later start of the game from the file store in user.home, run by RestartTest in its own
     * JVM: answers the sound question, prints the main menu, the language and the level, then quits
     * through the menu.
     */
    public static void main(String[] args) {
        try {
            start("--rms", "file", "--quit");
            waitMenu(5);
            key(RIGHT_SOFT);
            waitMenu(0);
            System.out.println("menu " + items() + " language " + get(ResourceManager.class, "language")
                    + " level " + GameController.level);
            choose("Exit");
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
