/*
 * Shows a loading widget with an optional centred sprite, optional text and an optional progress
 * bar, all over a solid background colour. The factory methods choose the sprite, colour and bar.
 * update() advances a millisecond clock, posts callbackID once the time limit has passed and
 * sweeps the bar back and forth every 4000 ms. paint() stacks the content vertically in the middle
 * of the screen. The background, sprite and text are drawn only on the first paint after
 * construction or reset(), because paint clears drawBkgd, while the bar is redrawn on every paint.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends Widget {

  /**
   * duration is -1 for no time limit; elapsedTime counts milliseconds since the last setLimit or
   * reset; cycleStart is the elapsedTime at which the current bar sweep began.
   */
  private int duration, elapsedTime, cycleStart;
  private boolean drawBkgd, progressBar;
  /* 1 while the bar moves forward, -1 while it moves back */
  private int progressDirection;
  private int maxProgress, progress;
  /**
   * A value of -1 stops both onKey and update from posting any message.
   */
  public int callbackID;
  public boolean keyEvents;
  private int spriteId;
  private TextBlock text;
  private int bkgdColor;


  private LoadingScreen() {
    drawBkgd = true;
    progressBar = false;
    progressDirection = 1;
    maxProgress = 100;
    progress = 0;
    callbackID = -1;
    keyEvents = false;
    duration = -1;
    spriteId = -1;
    text = null;
    // Default dark grey background, used when a factory sets no colour.
    bkgdColor = 0x303234;
  }

  /** Display a loading screen with a background color */
  public static final LoadingScreen createWithColor(int spriteId, int bkgdColor) {
    LoadingScreen l = new LoadingScreen();
    l.spriteId = spriteId;
    l.bkgdColor = bkgdColor;
    return l;
  }


  /** Display a loading screen with a progress bar */
  public static final LoadingScreen createWithBar(int spriteId) {
    LoadingScreen l = new LoadingScreen();
    l.spriteId = spriteId;
    l.progressBar = true;
    return l;
  }

  /** Display a loading screen with a progress bar and a background color */
  public static final LoadingScreen createBarWithColor(int spriteId, int bkgdColor) {
    LoadingScreen l = new LoadingScreen();
    l.spriteId = spriteId;
    l.progressBar = true;
    l.bkgdColor = bkgdColor;
    return l;
  }


  /** Automatically exit this loading screen after specified amount of time (ms) */
  public final void setLimit(int timeinMillis) {
    // Both timers are cleared so the limit counts from the next update call.
    elapsedTime = cycleStart = 0;
    duration = timeinMillis;
  }


  public final void reset() {
    elapsedTime = cycleStart = 0;
    drawBkgd = true;
  }


  /**
   * A key press posts the callback only when keyEvents was enabled and a callback id is set.
   */
  public final void onKey(int key) {
    if (keyEvents && callbackID != -1)
      GameMain.postMessage(callbackID, this);
  }


  public final void update(int deltaInMillis) {
    elapsedTime += deltaInMillis;
    // Once elapsedTime exceeds the limit, the message is posted again on every later update.
    if (callbackID != -1 && duration != -1 && elapsedTime > duration)
      GameMain.postMessage(callbackID, this);

    if (progressBar && progressDirection != 0) {
      // Each sweep lasts 4000 ms; when it ends, the sweep restarts from the current time in the
      // opposite direction.
      if (elapsedTime - cycleStart >= 4000) {
        cycleStart = elapsedTime;
        progressDirection = -progressDirection;
      }
      // Example with maxProgress 100: 1000 ms into a sweep gives 100*1000/4000 = 25, and a
      // backward sweep turns that into 75.
      progress = maxProgress * (elapsedTime - cycleStart) / 4000;
      if (progressDirection < 0)
        progress = maxProgress - progress;
    }

    // Blocks the calling thread for 100 ms on each update.
    try { Thread.sleep(100); } catch (InterruptedException e) { }
  }


  public final void paint(Graphics gfx) {
    // The content height is the sum of each present item plus a 4-pixel gap after each; for
    // example, sprite 40, text 20 and bar give 44+24+12-4 = 76.
    int contentHeight = 0;
    if (spriteId != -1)
      contentHeight += ResourceManager.getEntryValue(spriteId, 3) + 4;
    if (text != null)
      contentHeight += text.height + 4;
    if (progressBar)
      contentHeight += 12;
    // Removes the gap after the last item.
    contentHeight -= 4;

    int y = (screenHeight - contentHeight) >> 1;

    if (drawBkgd) {
      gfx.setColor(bkgdColor);
      // The clip and fill cover twice the screen size in each direction.
      gfx.setClip(0, 0, (screenWidth << 1), (screenHeight << 1));
      gfx.fillRect(0, 0, (screenWidth << 1), (screenHeight << 1));
    }

    if (spriteId != -1) {
      // Adding entry values 4 and 5 cancels the anchor offset that drawSprite subtracts, so the
      // sprite's top-left corner lands at the centred x and the current y.
      if (drawBkgd)
        ResourceManager.drawSprite(
            ((screenWidth - ResourceManager.getEntryValue(spriteId, 2)) >> 1) +
              ResourceManager.getEntryValue(spriteId, 4),
            y + ResourceManager.getEntryValue(spriteId, 5),
            spriteId, gfx);
      y += ResourceManager.getEntryValue(spriteId, 3) + 4;
    }

    if (text != null) {
      if (drawBkgd) {
        gfx.setColor(0x000000);
        text.drawLines(gfx, 0, y);
      }
      y += text.height + 4;
    }

    if (progressBar) {
      int x = (screenWidth >> 1) - 50;

      // Scales progress onto the 100-pixel bar in 8-bit fixed point; progress 25 gives
      // ((6400/100)*100)>>8 = 25, then 21 after the next line.
      int barPos = (progress << 8) / maxProgress * (100) >> 8;
      barPos -= 4;

      gfx.setClip(x, y, 100, 8);
      gfx.setColor(0xFFFFFF);
      gfx.drawRect(x, y, 100 - 1, 8 - 1);
      gfx.setColor(0x000000);
      gfx.fillRect(x + 1, y + 1, 100 - 2, 8 - 2);

      // The narrower clip keeps the moving 8-pixel block inside the white frame at both ends.
      gfx.setClip(x + 2, y, 100 - 4, 8);
      gfx.setColor(0xFF8500);
      if (progressDirection != 0)
        gfx.fillRect(x - 4 + barPos, y + 2, 8, 4);
      else
        gfx.fillRect(x + 2, y + 2, barPos, 4);
    }

    // Later paints skip the background, sprite and text until reset() sets the flag again.
    drawBkgd = false;
  }
}
