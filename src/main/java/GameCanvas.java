/*
 * Paints GameMain's current screen with two soft-key labels drawn over it, and forwards key events
 * to that screen. Presses, releases and repeats all go through gameKey, which turns a key into a
 * game code. Each event reads GameMain.currentScreen again, so a new screen gets the next key. The
 * labels set through setSoftKey are drawn on every paint until they are replaced.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas: paints GameMain.currentScreen with the two soft-key labels over it, and hands
 * keys to it as game codes: 1 up, 2 down, 3 left, 4 right, 5 left soft key, 6 right soft key,
 * 7 fire, 10..19 the number keys 0..9, 20 star, 21 pound and 31 clear. Presses go to onKey,
 * releases to onKeyReleased, and repeats to onKey while mode is 2.
 */
public final class GameCanvas extends Canvas {

    /**
     * Only the value 2 matters here: it lets a held key repeat as presses.
     */
    public int mode;

    /**
     * Index 0 is the left label and 1 the right; a null entry is not drawn.
     */
    private final String[] softKeys = new String[2];

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * The index must be 0 or 1, or the array store throws ArrayIndexOutOfBoundsException.
     */
    public final void setSoftKey(String text, int index) {
        softKeys[index] = text;
    }

    protected final void paint(Graphics g) {
        Widget screen = GameMain.currentScreen;
        if (screen == null) {
            return;
        }
        screen.paint(g);
        // The clip is reset after the screen paints, so the labels can be drawn anywhere even if
        // the screen left a narrower clip.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 2; i++) {
            if (softKeys[i] != null) {
                // For example, on a 240 x 320 screen the left label's bottom-left corner sits at
                // (2, 318) and the right label's bottom-right corner at (238, 318).
                g.drawString(softKeys[i], i == 0 ? 2 : getWidth() - 2, getHeight() - 2,
                        Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT));
            }
        }
    }

    private int gameKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // This relies on KEY_NUM0..KEY_NUM9 being consecutive (48..57), so KEY_NUM5 (53) gives
            // 10 + 53 - 48 = 15.
            return 10 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 20;
            case KEY_POUND:
                return 21;
            // These raw codes are matched before getGameAction, so -6, -7 and -8 never reach the
            // game-action mapping.
            case -6:
                return 5;
            case -7:
                return 6;
            case -8:
                return 31;
            default:
                break;
        }
        int action;
        try {
            // getGameAction throws for a code that is not a valid key; such keys become 0 and are
            // dropped.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 7;
            default:
                // 0 means no game code, and callers ignore it.
                return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        Widget screen = GameMain.currentScreen;
        int key = gameKey(keyCode);
        // Keys are dropped while no screen is set.
        if (screen != null && key != 0) {
            screen.onKey(key);
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (mode == 2) {
            // A repeat takes the press path, so the screen sees another onKey; in other modes a
            // held key acts only once.
            keyPressed(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        Widget screen = GameMain.currentScreen;
        // A release maps the same way as a press, so the screen gets the same code it saw pressed,
        // unless currentScreen changed in between.
        int key = gameKey(keyCode);
        if (screen != null && key != 0) {
            screen.onKeyReleased(key);
        }
    }
}
