/*
 * A base screen with no-op paint, key and update hooks; it stores two soft-key labels and a mode,
 * and forwards changes to GameMain.canvas only while it is GameMain.currentScreen.
 */
import javax.microedition.lcdui.Graphics;

public class Widget {
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public String[] texts;
	public int mode;

	public Widget() {
		texts = new String[2];
		mode = 1;
	}

	/**
	 * index must be 0 or 1, and nothing is stored while GameMain.canvas is null.
	 */
	public final void setText(String text, int index) {
		if (GameMain.canvas == null) {
			return;
		}
		texts[index] = text;
		if (this == GameMain.currentScreen) {
			GameMain.canvas.setSoftKey(text, index);
		}
	}

	public final void setMode(int mode) {
		if (GameMain.canvas == null) {
			return;
		}
		this.mode = mode;
		if (this == GameMain.currentScreen) {
			GameMain.canvas.mode = mode;
		}
	}

	public void paint(Graphics graphics) {
	}

	public void onKey(int key) {
	}

	public void onKeyReleased(int key) {
	}

	public void onKeyChar(int keyChar, int repeatCount, char pressed) {
	}

	public void reset() {
	}

	public void update(int elapsed) {
	}
}
