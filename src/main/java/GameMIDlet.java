import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first start builds the game through GameMain, later starts resume it.
 */
public final class GameMIDlet extends MIDlet {

    private boolean started;

    protected final void startApp() {
        if (!started) {
            started = true;
            GameMain.midlet = this;
            GameMain.handleCommand(1);
        } else {
            GameMain.handleCommand(3);
        }
    }

    protected final void pauseApp() {
        GameMain.handleCommand(2);
    }

    protected final void destroyApp(boolean unconditional) {
        GameMain.startShutdown();
    }
}
