import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock {

  public final int alignFlags, width, height;
  private Font font;
  private int iconX, iconY;
  private final int textX, iconHeight;
  private static final char[] breakChars  = { '\n', ' ', '-' };
  private int topOffset = 0;
  public final String[] lines;

  public boolean showIcon = true;
  public int[] iconSpec;

  public TextBlock(String str, int width, int align) {
    this(str, width, align, null);
  }

  public TextBlock(String str, int width, int align, int icon) {
    this(str, width, align, new int[] { icon });
  }

  public TextBlock(String str, int width, int align, int[] icon) {
    Vector<String> tempLines = new Vector<String>(2);
    iconSpec = icon;
    int iconWidth;

    /* Flag 1 selects a bold font, flag 2 centres the text */
    alignFlags = align;
    if ((alignFlags & 1) == 1)
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    else
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    if (icon != null) {
      iconHeight = ResourceManager.getEntryValue(icon[0], 3);
      iconWidth = ResourceManager.getEntryValue(icon[0], 2);
    } else {
      iconHeight = 0;
      iconWidth = 0;
    }

    // When the block is no wider than the icon, the text starts below the icon instead of next to
    // it.
    if (width <= iconWidth)
      topOffset = iconHeight;

    int nextStart = 0;
    int currentLength = width;

    /* Break the text into lines */
    while (nextStart < str.length()) {
      currentLength = width;
      // Lines whose top sits within the icon height are narrowed by the icon width plus a 5-pixel
      // gap.
      if (topOffset + (tempLines.size() * font.getHeight()) < iconHeight)
        currentLength -= iconWidth + 5;

      int currentBreak = 0;
      int breakPosition = nextStart;
      int lineWidth = 0;

      /* Each line of text */
      while (lineWidth < currentLength) {

        /* Each line break char */
        currentBreak = 0;

        while (currentBreak < breakChars.length) {
          int locationFound = str.indexOf(breakChars[currentBreak], breakPosition);

          /* A newline right at the current position ends the line */
          if (currentBreak == 0 && breakPosition == locationFound) {
            lineWidth = 1;
            currentBreak = breakChars.length;
            break;
          }

          /* A space or hyphen right at the current position is not a break point */
          if (currentBreak != 0 && locationFound <= breakPosition + 1)
            locationFound = str.indexOf(breakChars[currentBreak], breakPosition + 1);

          /* If we reach the end of the string, then fudge the limits so it
             looks like we found a new line character */
          if (locationFound == -1)
            locationFound = str.length();
          else if (currentBreak != 1 && currentBreak != 0)
            locationFound++;

          if (breakPosition == locationFound
              || lineWidth + font.stringWidth(str.substring(breakPosition, locationFound)) > currentLength) {
            currentBreak++;
          } else {
            lineWidth += font.stringWidth(str.substring(breakPosition, locationFound));
            breakPosition = locationFound;
            if (currentBreak == 0)
              currentBreak = breakChars.length;
            break;
          }
        }
        if (currentBreak == breakChars.length)
          break;
      }

      // When no break point fits, the line is filled one character at a time. If even a single
      // character is too wide, charsUsed drops to 0; nextStart then stops moving and the loop
      // never ends.
      if (lineWidth == 0) {
        /* No break point fits on the line, so fill it character by
           character */
        StringBuffer buff = new StringBuffer();
        int charsUsed = 0;
        for (int i = nextStart; i < str.length(); i++)
          if (font.stringWidth(buff.toString()) < currentLength) {
            buff.append(str.charAt(i));
            charsUsed++;
          } else {
            if (charsUsed > 0)
              buff.deleteCharAt(--charsUsed);
            break;
          }
        nextStart += charsUsed;
        tempLines.addElement(buff.toString());
      }  else {
        tempLines.addElement(str.substring(nextStart, breakPosition));
        nextStart = breakPosition;
      }

      // One newline and then one leading space are dropped so the next line does not start with
      // them.
      if (nextStart >= 0 && nextStart < str.length()) {
        if (str.charAt(nextStart) == '\n')
          nextStart++;
        if (nextStart < str.length() && str.charAt(nextStart) == ' ')
          nextStart++;
      }
    }

    // An empty string still gives one line, so height is never below one line height unless the
    // icon is taller.
    if (str.length() == 0)
      tempLines.addElement("");

    /* Transfer temp lines into lines so the contents of lines is static and
       the same size as the text */
    int cacheLines = tempLines.size();
    lines = new String[cacheLines];
    for (int i = 0; i < cacheLines; i++)
      lines[i] = tempLines.elementAt(i);

    if (iconSpec != null) {
      if ((alignFlags & 2) != 0) {
        /* Find the longest line of text beside the icon so the icon and
           that text can be centred together */
        int longest = 0, tempSize = 0;
        int currentLen = topOffset;
        for (int i = 0; i < cacheLines && currentLen < iconHeight; i++, currentLen += font.getHeight())
          if ((tempSize = font.stringWidth(lines[i])) > longest)
            longest = tempSize;
        // With flag 2, the icon and the longest line beside it are centred together, for example
        // width 100, icon 20 and line 40 give iconX (100-65)>>1 = 17.
        if (longest == 0)
          iconX = width - iconWidth >> 1;
        else
          iconX = width - (longest + iconWidth + 5) >> 1;
      } else
        iconX = 0;
      // textX is worked out before the sprite anchor offset is added, so the text does not move
      // with the anchor.
      textX = iconX + iconWidth + 5;
      iconX += ResourceManager.getEntryValue(iconSpec[0], 4);
      iconY = ResourceManager.getEntryValue(iconSpec[0], 5);
    } else
      iconX = iconY = textX = 0;
    this.width = width;
    this.height = Math.max(cacheLines * font.getHeight() + topOffset, iconHeight);
  }


  public final void drawLines(Graphics gfx, int x, int y) {
    gfx.setFont(font);
    int cacheSize = lines.length;

    int textOffset = topOffset;

    for (int i = 0; i < cacheSize; i++) {
      // Lines next to the icon are always left-aligned after it; only lines below it are centred.
      boolean overlap = textOffset < iconHeight;
      if ((alignFlags & 2) == 2 && !overlap)
        gfx.drawString(lines[i], x + (width >> 1), y + textOffset, Graphics.HCENTER | Graphics.TOP);
      else
        gfx.drawString(lines[i], x + (overlap ? textX : 0), y + textOffset, Graphics.LEFT | Graphics.TOP);
      textOffset += font.getHeight();
    }

    if (iconSpec != null && showIcon)
      ResourceManager.drawSprite(x + iconX, y + iconY, iconSpec[0], gfx);
  }
}
