/*
 * Loads game resources packed into bundle files. A 36-entry index read from "/h" gives each
 * resource id its file, offset and size. Sequences of ids come from "/g", and an extra one-slot
 * sequence serves single items. loadSequence reads each bundle file forward once and hands each id
 * to readEntry: id 0 is the text table for the current language, ids 1 to 28 except 15 are sprite
 * frames with an image, and other ids are raw bytes. Results are cached in loaded. Frame records
 * live in entries, which getEntryValue and drawSprite read. initTables must run before any
 * loading, and releaseSequence clears the caches.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceManager {

  /**
   * indexTable holds {offsets, names, sizes} once read; loaded caches one object per resource id.
   */
  private static Object[] indexTable, loaded;
  /**
   * Each entries record has seven shorts: frame x and y in the image, width, height, anchor x and
   * y, and the owning resource id.
   */
  private static short[][] entries, spriteGroups, sequences;
  private static int language = 0;
  /**
   * Receives the clip that drawSprite restores after drawing a frame.
   */
  private static int[] clipRect = new int[4];

  /**
   * Limit which text strings are stored on the next text read; -1 means all of them.
   */
  private static int rangeStart = -1, rangeEnd = -1;

  private ResourceManager() { }


  /**
   * Sized for 36 resource ids and 677 frame records; readEntry writes into both arrays.
   */
  public static final void initTables() {
    loaded = new Object[36];
    entries = new short[677][];
  }


  /**
   * Reads the index only once. Each record is an int offset, a UTF name and an int size. Whatever
   * was read before an IOException is kept and cached.
   */
  private static synchronized Object[] loadIndex() {
    if (indexTable != null)
      return indexTable;

    int[] offsets, sizes;
    String[] names;

    Object[] index = new Object[3];
    names = new String[36];
    offsets = new int[36];
    sizes = new int[36];

    try {
      DataInputStream in = new DataInputStream(
          GameMain.midlet.getClass().getResourceAsStream("/h"));
      for (int i = 0; i < 36; i++) {
        offsets[i] = in.readInt();
        names[i] = in.readUTF();
        sizes[i] = in.readInt();
      }
      in.close();

    } catch (IOException e) { }

    index[0] = offsets;
    index[1] = names;
    index[2] = sizes;

    indexTable = index;

    return index;
  }


  /**
   * Builds all sequences on the first call. Each of the five lists in "/g" is a short count
   * followed by that many short ids; if "/g" is absent, those five lists stay null.
   */
  public static final synchronized short[] getSequence(int index) {

    if (sequences == null) {
      /* Slot 5 holds a single id for loadItem() and releaseItem() */
      sequences = new short[6][];
      sequences[5] = new short[1];

      spriteGroups = new short[0][];

      try {
        InputStream raw = null;
        if ((raw = GameMain.midlet.getClass().getResourceAsStream("/g")) != null) {
          DataInputStream in = new DataInputStream(raw);
          int i = 0, j = 0;
          for (i = 0; i < 5; i++) {
            short[] list = new short[in.readShort()];
            for (j = 0; j < list.length; j++)
              list[j] = in.readShort();
            sequences[i] = list;
          }
          in.close();
        }
      } catch (IOException e) { }
    }

    return sequences[index];
  }


  public static final void setLanguage(int language) {
    ResourceManager.language = language;
  }


  /**
   * skipBytes may skip fewer bytes than asked for, so this loops until len bytes are gone.
   */
  private static void skipFully(DataInputStream in, int len) throws IOException {
    int bytes = 0;
    while (bytes < len)
      bytes += in.skipBytes(len - bytes);
  }


  /**
   * read may return fewer bytes than asked for, so this loops until the buffer holds len bytes.
   */
  private static byte[] readFully(DataInputStream in, byte[] buffer, int len) throws IOException {
    int bytes = 0;
    while (bytes < len)
      bytes += in.read(buffer, bytes, len - bytes);
    return buffer;
  }


  /**
   * Reuses slot 5 so a single id takes the same path as a sequence; the result is a one-element
   * array.
   */
  public static final synchronized Object loadItem(int item) {
    short[] sequence = getSequence(5);
    sequence[0] = (short) item;

    return loadSequence(5);
  }


  /**
   * Returns an array parallel to the sequence; positions holding invalid ids stay null.
   */
  public static final synchronized Object[] loadSequence(int sequence) {
    Object[] index = loadIndex();

    String[] names = (String[]) index[1];
    int[] offsets = (int[]) index[0];
    int[] sizes = (int[]) index[2];

    short[] sprites = getSequence(sequence);

    Object[] loaded = new Object[sprites.length];
    String[] sprite = new String[sprites.length];

    try {
      DataInputStream in = null;

      // Ids in the same file share one stream, and filePosition tracks how far it has been read.
      // Because the stream only moves forward, ids in one file must appear in ascending offset
      // order.
      String currentFile = "";
      int fileOffset = 0;
      int filePosition = 0;

      for (int i = 0; i < sprites.length; i++) {
        fileOffset = 0;

        short id = sprites[i];

        /* Don't load invalid sprites or already loaded sprites */
        if (id < 0 || id >= 36)
          continue;
        else if (ResourceManager.loaded[id] != null && id != 0) {
          /* Even though we already loaded it, we need to maintain the order of
             sprite resources returned */
          loaded[i] = ResourceManager.loaded[id];
          continue;
      }

        if (!names[id].equals(currentFile)) {
          if (in != null)
            in.close();
          in = new DataInputStream(
              GameMain.midlet.getClass().getResourceAsStream("/" + names[id]));
          filePosition = 0;
        }

        /* Seek to beginning offset of sprite */
        fileOffset = offsets[id] - filePosition;

        // The skip is relative to the bytes already consumed from this file.
        skipFully(in, fileOffset);
        filePosition += fileOffset;

        // readEntry returns a file name only for an external image; otherwise it stores the result
        // in loaded itself.
        sprite[i] = readEntry(in, id, sizes[id]);
        if (sprite[i] == null)
          loaded[i] = ResourceManager.loaded[id];

        filePosition += sizes[id];
        currentFile = names[id];
      }

      if (in != null)
        in.close();

      /* Load the external images, if there are any to load */
      for (int i = 0; i < sprite.length; i++)
        if (sprite[i] != null) {
          loaded[i] = Image.createImage(
              new StringBuffer("/").append(sprite[i]).toString());
          ResourceManager.loaded[sprites[i]] = loaded[i];
        }

    } catch (IOException e) { }

    return loaded;
  }


  private static String readEntry(DataInputStream in, int index, int size) throws IOException {
    int i, j, k;

    // The text block begins with 7 (language name, offset) pairs; each offset is skipped from the
    // end of that header.
    if (index < 1) {
      /* Text table, one block per language */

      String[] names = new String[7];
      int[] offsets = new int[7];
      for (i = 0; i < 7; i++) {
        names[i] = in.readUTF();
        offsets[i] = in.readInt();
      }

      skipFully(in, offsets[language]);

      if (loaded[0] == null)
        loaded[0] = new String[205];
      String[] text = (String[]) loaded[0];

      // With a range of 10 to 12, strings 10 to 12 are stored, string 13 is read and discarded,
      // and the loop then stops.
      for (k = 0; k < 205; k++) {
        if (rangeStart == -1 || (k >= rangeStart && k <= rangeEnd))
          text[k] = in.readUTF();
        else
          in.readUTF();
        if (rangeEnd != -1 && k > rangeEnd)
          break;
      }

      rangeStart = -1;
      rangeEnd = -1;

      return null;
    } else if (index < 29 && index != 15) {
      /* Individual sprite */
      int offset = 0;
      // Frames start to end-1 belong to this sprite. For example, 10 and 13 give 3 frames of 12
      // bytes, so offset = 40, then 48 after the name field.
      short start = in.readShort();
      short end = in.readShort();

      offset += (end - start) * 12 + 4;

      short[] sprite;

      for (int l = start; l < end; l++) {
        sprite = new short[7];
        for (j = 0; j < 6; j++)
          sprite[j] = in.readShort();
        sprite[6] = (short) index;
        entries[l] = sprite;
      }

      /* Check if this sprite is really the name of an external image file */
      byte[] nameBytes = new byte[8];
      String fileName = "";
      for (int l = 0; l < 8; l++) {
        nameBytes[l] = in.readByte();
        if (nameBytes[l] != 0)
          fileName += (char) nameBytes[l];
      }

      offset += 8;
      if (fileName.equals("")) {
        byte[] data = readFully(in, new byte[size - offset], size - offset);
        loaded[index] = Image.createImage(data, 0, data.length);
      } else {
        skipFully(in, size - offset);
        return fileName;
      }
    } else
      loaded[index] = readFully(in, new byte[size], size);

    return null;
  }


  public static final synchronized void releaseItem(int item) {
    short[] sequence = getSequence(5);
    sequence[0] = (short) item;
    releaseSequence(5);
  }


  public static final synchronized void releaseSequence(int sequence) {
    short[] sprites = getSequence(sequence);

    for (int i = 0; i < sprites.length; i++) {
      short sprite = sprites[i];
      if (sprite < 0 || sprite >= 36)
        continue;

      // Only sprite ids own frame records, matched through each record's last short.
      if (sprite > 0 && sprite <= 28) {
        /* Free the raw sprite data before the sprite itself */
        for (int j = 0; j < ResourceManager.entries.length; j++) {
          short[] data = entries[j];
          if (data != null && data[6] == sprite)
            entries[j] = null;
        }
      }

      loaded[sprite] = null;
    }

    // Asks the VM to reclaim the released objects.
    System.gc();
  }


  public static final Object getLoaded(int index) {
    return loaded[index];
  }

  /** Get string with associative index i */
  public static final String getText(int i) {
    return ((String[]) getLoaded(0))[i];
  }

  /**
   * Replaces each "%n" with args[n-1]; "Score %1 of %2" with {"5","9"} gives "Score 5 of 9".
   */
  public static final String format(int textId, String[] args) {
    String str = getText(textId);
    String result = "";

    int start = 0, end = 0;
    while (true) {
      start = end;
      if ((end = str.indexOf('%', end)) == -1) {
        return result + str.substring(start, str.length());
      } else {
        result = result + str.substring(start, end);
        result = result + args[str.charAt(end+1) - '1'];
        end += 2;
      }
    }
  }


  /**
   * Reads only the 7 language names from the text table header and skips each offset.
   */
  public static final synchronized String[] loadNames() {
    Object[] index = loadIndex();
    String fileName = ((String[]) index[1])[0];
    int offset = ((int[]) index[0])[0];
    String[] names = new String[7];
    try {
      DataInputStream in = new DataInputStream(
          GameMain.midlet.getClass().getResourceAsStream("/" + fileName));
      skipFully(in, offset);
      for (int i = 0; i < 7; i++) {
        names[i] = in.readUTF();
        in.readInt();
      }
      in.close();
    } catch (IOException e) { }
    return names;
  }


  public static final int getEntryValue(int id, int offset) {
    return entries[id][offset];
  }


  /**
   * Clips to the frame's rectangle so only that part of the sheet image shows, then restores the
   * clip saved in clipRect.
   */
  public static final void drawSprite(int x, int y, int id, Graphics gfx) {
    short[] s = entries[id];

    Image i = (Image) getLoaded(s[6]);
    if (GameMain.intersectClip(gfx, x - s[4], y - s[5], s[2], s[3], clipRect)) {
      gfx.drawImage(i, x - s[4] - s[0], y - s[5] - s[1], Graphics.LEFT | Graphics.TOP);
      gfx.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }
  }
}
