/*
 * Manages sprite slots, route entries, scrolling menus, message boxes, stored settings and sound
 * playback, all through static fields shared by every method. Sprite work is two-step:
 * setSlotState records a load or release request with a 16-bit part mask in entryFlags and
 * entryWidths, and updateSlot later carries it out on fonts. The 23-entry collisionData table
 * drives Route loads and unloads the same way through loadPendingEntries and prepareEntry. Menus
 * are installed by setItems, moved by moveSelection and painted by drawList using drawPanel and
 * drawWipe. Messages are wrapped and measured up front by showMessage, showText or showNotice, so
 * messageHeight is ready before drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class Game extends Config
  implements RuntimeFlags, ScreenLayout, StepConstants, PanelMetrics, LayoutMetrics, MapData
{
  /**
   * Current screen id, which other methods branch on: 6 clamps the cursor instead of wrapping, 8
   * bounds wrap scrolling by animStep, 12 changes sound priority, 15 skips backdrop and panel
   * frames, and 29 bumps inputIndex on save.
   */
  public static int state;
  private static int[] codeTable = {
    46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 
    44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 
    41, 40, 0, 55, 9, 53, 0, 42 };

  private static String[] labels;

  private static int defaultScreen;

  private static int animStep;

  private static int animSpeed;

  /**
   * Request byte for each of the 80 sprite slots, indexed in parallel with entryWidths and fonts.
   */
  private static byte[] entryFlags;

  /**
   * Part mask per slot, where bit i is part i of 16; read unsigned, 0xFFFF asks for the whole
   * sprite to be released.
   */
  private static short[] entryWidths;

  /**
   * Request bits for the 23 Route entries: bits 1 and 4 ask for a load, bits 2 and 8 ask for an
   * unload.
   */
  private static byte[] collisionData;

  private static int[] dirCodes;

  private static int[] configInts;

  private static int[] heroStats;

  private static int[] itemIds;

  /**
   * Working copy of the menu ids. The low 28 bits are a text id, 0x20000000 selects text style 3,
   * and the top bit disables the row. It must be longer than any list passed to setItems, because
   * removeItem reads one element past itemCount.
   */
  private static int[] auxArray;

  private static int playerIndex;

  private static int firstVisible;

  private static int itemCount;

  private static int visibleRows;

  /**
   * Pending transition action, 1 to 4; updateTransition consumes it when a fade-out ends and then
   * resets it to 0.
   */
  private static int cameraLimit;

  private static boolean fullRedraw;

  private static boolean dialogVisible;

  private static int fadeLevel;

  private static int actionCode;

  private static String messageText;

  private static String messageSubtext;

  private static int actionArg;

  private static boolean messageFlag;

  private static int messageHeight;

  private static boolean introShown;

  private static boolean introPending;

  private static boolean confirmPending;

  private static int currentTrack;

  private static int[] indexMap;

  public static int level;

  private static boolean bonusEnabled;

  public static boolean loadPending;

  private static int inputIndex;

  private static boolean errorShown;

  private static int animIndex;

  public static Sprite[] fonts;

  private static Sprite activeSprite;

  private static String titleText;

  /**
   * Fade direction: 1 fades in, -1 fades out, 0 is idle.
   */
  private static int labelPhase;

  /**
   * Fade progress in milliseconds, kept between 0 and 300.
   */
  private static int introProgress;

  private static boolean needsRedraw;

  // Flag bits: 1 = load requested, 2 = release requested, 4 = busy; 8, 0x10, 0x20 are load options.
  private static boolean updateSlot(int slot) {
    // Returns true after a release or while the busy bit is set, so callers can tell the slot
    // still needed work.
    boolean changed = false;
    if ((entryFlags[slot] & 0x1) != 0) {
      // If a sprite already exists, nothing is built and the request bits stay as they are.
      if (fonts[slot] == null) {
        boolean flag2 = (entryFlags[slot] & 0x8) != 0;
        boolean flag3 = (entryFlags[slot] & 0x10) != 0;

        fonts[slot] = buildSprite(slot, entryWidths[slot], flag2, flag3);

        // Clears the three request bits but keeps the option bits 8, 0x10 and 0x20 for later
        // calls.
        entryFlags[slot] = (byte)(entryFlags[slot] & 0xFFFFFFF8);
      }
    } else if ((entryFlags[slot] & 0x2) != 0) {
      if ((entryWidths[slot] & 0xFFFF) == 65535) {
        fonts[slot].release();
        fonts[slot] = null;
        entryFlags[slot] = 0;
      } else {
        // Only parts that are both requested and loaded are released: loaded 0b0110 with request
        // 0b0011 releases part 1 only.
        int mask = getSlotMask(slot);
        for (int ci = 0; ci < 16; ci++) {
          if ((mask & entryWidths[slot] & 1 << ci) != 0) {
            fonts[slot].releasePart(ci, -1);
          }
        }
        entryFlags[slot] = (byte)(entryFlags[slot] & 0xFFFFFFFD);
      }

      // The mask is cleared after any kind of release, so a later request starts from empty.
      entryWidths[slot] = 0;
      changed = true;
    } else if ((entryFlags[slot] & 0x4) != 0) {
      changed = true;
    }
    return changed;
  }

  /**
   * type is a bit index: 0 stores request bit 1 (load) and 1 stores request bit 2 (release).
   */
  private static void setSlotState(int slot, int mask, int type, int flags) {
    if (type == 0) {
      // maskChanged means the mask asks for a part not yet loaded; flagChanged means flags holds
      // an option bit the slot lacks.
      boolean maskChanged = (mask & (getSlotMask(slot) ^ 0xFFFFFFFF)) != 0;
      boolean flagChanged = (flags & (entryFlags[slot] & 0xFFFFFFF8 ^ 0xFFFFFFFF)) != 0;
      if ((fonts[slot] != null) && !maskChanged && !flagChanged)
        return;
    }
    else if (type == 1)
    {
      // A release cancels a pending load; with no sprite present there is nothing to release, so
      // nothing is recorded.
      if ((entryFlags[slot] & 0x1) != 0) {
        entryFlags[slot] = 0;
      }
      if (fonts[slot] == null) {
        return;
      }
    }

    // Replaces all earlier bits: type 0 with flags 8 stores 0x09.
    entryFlags[slot] = (byte)((1 << type) | flags);
    entryWidths[slot] = (short)mask;
  }

  /**
   * Returns the first slot from start to 79 with a pending load or release, or -1.
   */
  private static int findNextActiveSlot(int start) {
    for (int slot = start; slot < 80; slot++) {
      if ((entryFlags[slot] & 0x3) != 0) {
        return slot;
      }
    }
    return -1;
  }

  /**
   * Counts slots whose load-request bit is set.
   */
  private static int countLoadedSlots() {
    int count = 0;
    for (int slot = 0; slot < 80; slot++) {
      if ((entryFlags[slot] & 0x1) != 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * Builds a bitmask of the loaded parts of the slot's sprite; it is 0 when no sprite exists.
   */
  private static int getSlotMask(int slot) {
    if (fonts[slot] == null)
      return 0;
    int mask = 0;
    for (int i = 0; i < 16; i++) {
      if (!fonts[slot].isPartLoaded(i)) {
        if ((entryFlags[slot] & 0x20) != 0) {}
      }
      else {
        mask |= 1 << i;
      }
    }return 
      mask;
  }

  /**
   * Walks entries with any request bit through prepareEntry and stops at the first false result.
   * It returns true only when that stop happens before the scan runs past entry 22.
   */
  private static boolean loadPendingEntries() {
    boolean done = false;
    boolean failed = false;
    int i = findNextEntry(0);
    done = i == -1;
    while ((!done) && (!failed)) {
      boolean ok = prepareEntry(i);
      failed = !ok;
      i = findNextEntry(i + 1);
      done = i == -1;
    }
    if (i < 0) {
      return false;
    }
    return true;
  }

  private static boolean prepareEntry(int entry) {
    boolean result = false;
    // A zero byte means no request and counts as success.
    if (collisionData[entry] == 0) {
      return true;
    }if ((collisionData[entry] & 0x5) != 0) {
      // An entry that is already loaded returns at once and keeps its request bits.
      if (Route.isLoaded(entry)) {
        return true;
      }
      try {
        String name = null;
        boolean isGate = false;

        // The gate list decides only the boolean passed to Route.load.
        for (int j = TileTables.gateIds.length - 1; j >= 0; j--) {
          if (entry == TileTables.gateIds[j]) {
            isGate = true;
            break;
          }
        }
        if (isGate)
        {
          name = "/3";
          Route.load(name, entry, true);
        } else {
          name = "/3";
          Route.load(name, entry, false);
        }

        // Clears only bit 1; bit 4, if set, remains.
        collisionData[entry] &= -2;
      } catch (Exception e) {
      }
    } else if ((collisionData[entry] & 0xA) != 0) {
      // Unloading an entry that is not loaded counts as success.
      if (!Route.isLoaded(entry)) {
        return true;
      }
      try {
        Route.unload(entry);
      } catch (Exception e) {
      }
      result = true;
    }
    return result;
  }

  /**
   * Returns the first of entries start to 22 with any request bit, or -1.
   */
  private static int findNextEntry(int start) {
    for (int i = start; i < 23; i++) {
      if (collisionData[i] != 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Counts entries whose load bit 1 is set.
   */
  private static int countPendingEntries() {
    int count = 0;
    for (int i = 0; i < 23; i++) {
      if ((collisionData[i] & 0x1) != 0) {
        count++;
      }
    }
    return count;
  }

  private static void setItems(int selectedIndex, int[] ids, int visible)
  {
    // itemIds being non-null makes drawList look up row text by id; auxArray holds the copy that
    // later gets edited.
    itemIds = ids;
    itemCount = ids.length;
    for (int i = 0; i < itemCount; i++) {
      auxArray[i] = ids[i];
    }
    firstVisible = 0;
    visibleRows = visible;
    // The cursor is restored from heroStats[selectedIndex]; a negative index starts at 0, and a
    // stored value above itemCount resets to 0.
    if ((playerIndex = selectedIndex < 0 ? 0 : heroStats[selectedIndex]) > itemCount) {
      playerIndex = 0;
    }
    // Scrolls so the cursor sits on the bottom row: with 4 visible rows and cursor 6, firstVisible
    // becomes 3 and rows 3 to 6 show.
    if (playerIndex > visibleRows - 1) {
      firstVisible = playerIndex - (visibleRows - 1);
    }
    fullRedraw = true;
  }

  // Entries with the top bit set are disabled and skipped by the cursor.
  private static void removeItem(int id, boolean once)
  {
    boolean shift = false;
    for (int i = 0; i < itemCount; i++) {
      if (auxArray[i] == id) {
        auxArray[i] |= -2147483648;
        if (once) {
          shift = true;
        }
      }
      // With once, the first match starts a shift that copies each following element down, which
      // drops the matched entry. Without once, matches stay in place but are disabled, so the
      // cursor skips them.
      if (shift) {
        auxArray[i] = auxArray[(i + 1)];
      }
    }
    if (shift) {
      itemCount -= 1;
      if (playerIndex > itemCount) {
        playerIndex = 0;
      }
      if (playerIndex > visibleRows - 1)
        firstVisible = playerIndex - (visibleRows - 1);
    }
  }

  private static void replaceItem(int oldId, int newId)
  {
    // Only the first exact match is replaced; a disabled copy does not match because its top bit
    // differs.
    for (int i = 0; i < itemCount; i++) {
      if (auxArray[i] == oldId) {
        auxArray[i] = newId; return;
      }
    }
  }

  private static void moveSelection()
  {
    int key;
    // Keys 1 and 8 move up, 2 and 14 move down. Each loop repeats until it lands on an enabled
    // row, so the list must hold at least one enabled row that can be reached.
    if (((key = Config.readKey()) == 1) || (key == 8)) {
      do {
        playerIndex -= 1;
        if (state == 6) {
          if (playerIndex < 0) {
            playerIndex = 0;
          }
        } else {
          if (playerIndex < firstVisible) {
            firstVisible -= 1;
          }
          if (playerIndex < 0) {
            playerIndex = itemCount - 1;
            // Wrapping to the last row scrolls to the end: with 10 items and 4 visible,
            // firstVisible becomes 6. State 8 uses animStep as the last index instead.
            if (state == 8)
              firstVisible = (0 > animStep + 1 - visibleRows ? 0 : animStep + 1 - visibleRows);
            else
              firstVisible = (0 > itemCount - visibleRows ? 0 : itemCount - visibleRows);
          }
        }
      }
      while ((auxArray[playerIndex] & 0x80000000) == -2147483648);
      needsRedraw = true;
    }
    if ((key == 2) || (key == 14)) {
      do {
        playerIndex += 1;
        if (state == 6) {
          if (playerIndex >= itemCount) {
            playerIndex = (itemCount - 1);
          }
        } else {
          if (playerIndex > firstVisible + visibleRows - 1) {
            firstVisible += 1;
          }
          // Moving past the end wraps to the top, except in state 6, which clamps.
          if (playerIndex >= itemCount) {
            playerIndex = 0;
            firstVisible = 0;
          }
        }
      }
      while ((auxArray[playerIndex] & 0x80000000) == -2147483648);
      needsRedraw = true;
    }
  }

  private static boolean updateTransition(boolean reset) {
    boolean active = false;
    // A queued action forces a fade-out to start from idle.
    if ((cameraLimit != 0) && 
      (labelPhase == 0)) {
      labelPhase = -1;
    }

    if (labelPhase > 0) {
      introProgress += frameTime;
      needsRedraw = true;
      // Returns true once a fade-in completes.
      if (introProgress > 300) {
        introProgress = 300;
        labelPhase = 0;
        active = true;
      }
    } else if (labelPhase < 0) {
      introProgress -= frameTime;
      needsRedraw = true;
      if (introProgress <= 0) {
        introProgress = 0;
        labelPhase = 0;

        // When a fade-out ends, the queued action runs: 4 shows defaultScreen, 1 shows index 4, 2
        // or 3 shows or hides the dialog and starts a fade-in.
        if (cameraLimit == 4) {
          setActiveIndex(defaultScreen);
        }
        else if (cameraLimit == 1) {
          setActiveIndex(4);
        }
        else if (cameraLimit == 2) {
          dialogVisible = true;
          labelPhase = 1;
        }
        else if (cameraLimit == 3) {
          dialogVisible = false;
          labelPhase = 1;
        }
        cameraLimit = 0;
        active = true;
      }
    }
    return active;
  }

  private static void drawTitle(int id) {
    // The font's current slot is saved and restored, so the caller's style is unchanged after
    // drawing in style 1.
    int flip = fonts[77].getSlot();
    fonts[77].updateSlot(1);

    String text = Config.getText(id).toUpperCase();

    fonts[77].drawString(screenGraphics, text, ScreenLayout.screenWidth / 2, 11, 3);

    fonts[77].updateSlot(flip);
  }

  private static void drawList(int top) {
    int rows = itemCount < visibleRows ? itemCount : visibleRows;
    // Rows are 36 apart and the first row is placed so the list centres on screenHalfHeight: 3
    // rows with a half height of 160 give y values 124, 160 and 196.
    int y = ScreenLayout.screenHalfHeight - (rows - 1) * 18 + top;

    if (fullRedraw) {
      screenGraphics.setColor(-4791576);
      // On a full redraw, an up arrow is drawn above the first row and a down arrow below the
      // last.
      drawWipe(ScreenLayout.screenWidth / 2, y - 18 - 2, 0, 5);
    }

    for (int i = 0; i < rows; i++) {
      // The modulo wraps indices; idx is negative only if firstVisible is negative.
      int idx = (firstVisible + i) % itemCount;
      if (idx < 0) {
        if (state == 6) {
          y += 36;
        }
        else
          y += 36 + (errorShown ? -5 : 0);
      }
      else
      {
        // Without itemIds, rows are labelled with text 0 followed by a 1-based number.
        String text = (itemIds != null) ? Config.getText(auxArray[idx] & 0xFFFFFFF) : new StringBuffer().append(Config.getText(0)).append(" ").append(idx + 1).toString();

        // Rows 13 and 12 show the introShown and introPending switches, which also gate playEffect
        // and setCurrentSound.
        if ((auxArray[idx] & 0xFFFFFFF) == 13) {
          text = new StringBuffer().append(text).append(" : ").append(introShown ? Config.getText(17) : Config.getText(18)).toString();
        }
        else if ((auxArray[idx] & 0xFFFFFFF) == 12) {
          text = new StringBuffer().append(text).append(" : ").append(introPending ? Config.getText(17) : Config.getText(18)).toString();
        }

        Sprite spr = fonts[77];

        spr.measure(text.toUpperCase(), null);
        int rowHeight2 = Sprite.textHeight;
        // Disabled rows use style 2, the cursor row style 0 and other rows style 1; bit 0x20000000
        // overrides this with style 3.
        if ((auxArray[idx] & 0x80000000) == -2147483648) {
          fonts[77].updateSlot(2);
          drawPanel(screenGraphics, halfWidth, y + (rowHeight2 >> 1), false);
        }
        else if (i + firstVisible == playerIndex) {
          fonts[77].updateSlot(0);

          if ((auxArray[idx] & 0x20000000) == 536870912) {
            fonts[77].updateSlot(3);
          }

          drawPanel(screenGraphics, ScreenLayout.screenWidth / 2, y + (rowHeight2 >> 1), true);
        }
        else {
          fonts[77].updateSlot(1);

          if ((auxArray[idx] & 0x20000000) == 536870912) {
            fonts[77].updateSlot(3);
          }

          drawPanel(screenGraphics, ScreenLayout.screenWidth / 2, y + (rowHeight2 >> 1), false);
        }

        fonts[77].drawString(screenGraphics, text.toUpperCase(), halfWidth, y, 3);

        if (state == 6) {
          y += 36;
        }
        else
          y += 36 + (errorShown ? -5 : 0);
      }
    }
    // Undoes the last step so y marks the last drawn row for the down arrow.
    y -= 36;

    if (fullRedraw) {
      screenGraphics.setColor(-4791576);
      drawWipe(ScreenLayout.screenWidth / 2, y + 18 + 2, 1, 5);
    }
  }

  private static void showMessage(int id, int id2)
  {
    // A subtext id of -1 means none; otherwise the subtext is joined after a blank line. The text
    // is wrapped and measured here so messageHeight is ready before drawing.
    fadeLevel = 0;
    actionCode = id;
    messageText = Config.getText(id);
    messageSubtext = (id2 != -1 ? Config.getText(id2) : null);

    titleText = fonts[77].wrapText(id2 == -1 ? messageText : new StringBuffer().append(messageText).append("\n\n").append(messageSubtext).toString(), innerWidth - 12);

    Sprite spr = fonts[77];

    spr.measure(titleText, null);
    messageHeight = Sprite.textHeight;
    needsRedraw = true;
  }

  private static void showText(String text) {
    fadeLevel = 0;
    // actionCode -1 marks free text that did not come from the text table.
    actionCode = -1;
    messageText = text;
    titleText = fonts[77].wrapText(messageText, innerWidth - 12);

    Sprite spr = fonts[77];

    spr.measure(titleText, null);
    messageHeight = Sprite.textHeight;
    needsRedraw = true;
  }

  private static void showNotice(int id, int arg, boolean type) {
    // Notices use fadeLevel 1 and keep arg for later; message 67 gets a question mark appended.
    fadeLevel = 1;
    messageFlag = false;
    actionCode = id;
    messageText = Config.getText(id);
    if (actionCode == 67)
      messageText = new StringBuffer().append(messageText).append("?").toString();
    actionArg = arg;
    titleText = fonts[77].wrapText(messageText, innerWidth - 12);

    Sprite spr = fonts[77];

    spr.measure(titleText, null);
    messageHeight = Sprite.textHeight;
    needsRedraw = true;
  }

  static long getTimeMillis()
  {
    return System.currentTimeMillis();
  }

  public final String getLanguageCode(int langId) {
    // Ids 0 to 17 map to two-letter language codes; any other id returns null.
    switch (langId) {
    case 0:
      return "EN";
    case 1:
      return "DE";
    case 2:
      return "FR";
    case 3:
      return "IT";
    case 4:
      return "ES";
    case 5:
      return "BR";
    case 6:
      return "PT";
    case 7:
      return "JP";
    case 8:
      return "CN";
    case 9:
      return "KR";
    case 10:
      return "RU";
    case 11:
      return "TR";
    case 12:
      return "PL";
    case 13:
      return "CZ";
    case 14:
      return "NL";
    case 15:
      return "TH";
    case 16:
      return "VI";
    case 17:
      return "AR";
    }
    return null;
  }

  private static void saveSettings() {
    try {
      // Byte 0 is the marker 1 that loadSettings checks. Bytes 6, 7, 10 and 11 are written as
      // zero, and failures to write are ignored.
      byte[] data = new byte[16];
      data[0] = 1;
      data[1] = (byte)animIndex;
      data[2] = (byte)(confirmPending ? 1 : 0);
      data[3] = (byte)(introShown ? 1 : 0);
      data[4] = (byte)(introPending ? 1 : 0);
      data[5] = (byte)Route.volume;
      data[9] = (byte)animStep;

      if (data[10] > 6)
        data[10] = 6;

      // In state 29, inputIndex is incremented before storing and capped at 6 only in the record:
      // a value of 6 becomes 7 in memory and 6 on disk.
      if (state == 29) {
        data[8] = (byte)++inputIndex;
      }
      else data[8] = (byte)inputIndex;

      if (data[8] > 6) {
        data[8] = 6;
      }
      data[13] = (byte)(bonusEnabled ? 1 : 0);
      data[14] = (byte)Actor.frameCounter2;
      data[12] = (byte)animSpeed;
      data[15] = (byte)(loadPending ? 1 : 0);
      saveBytes("MIB3_COMMON", data);
    } catch (Exception e) {
    }
  }

  private static int loadSettings() {
    byte[] data = loadBytes("MIB3_COMMON");
    // A missing record, one shorter than 16 bytes or one without the marker is replaced by a fresh
    // record built from current fields, and 0 is returned.
    if ((data == null) || (data.length < 16) || (data[0] != 1)) {
      saveSettings();
      return 0;
    }

    // Only these two values are restored here; the stored value of inputIndex is returned.
    Actor.frameCounter2 = data[14];
    inputIndex = data[8];

    return data[8];
  }

  private static void resetSettings() {
    // Resets the progress fields to their defaults and writes them straight to storage.
    bonusEnabled = false;
    animStep = 0;
    animSpeed = 1;
    Actor.frameCounter2 = 1;
    loadPending = false;
    inputIndex = 0;
    saveSettings();
  }

  private static void saveRecords() {
    try {
      // Stores the key buffer under a record separate from the settings.
      saveBytes("MIB3_RECORD", Actor.keyBuffer);
    } catch (Exception e) {
    }
  }

  // Draws a small arrow pointing up (0), down (1), left (2) or right (other types).
  private static void drawWipe(int x, int y, int type, int size) {
    int x2;
    int y2;
    int x1;
    int y1;
    // Each pass draws a line two pixels shorter and one pixel further toward the tip. The base
    // spans ±5, so the lines are 11, 9, 7, 5, 3 and 1 pixels long, six lines in all.
    if ((type != 0) && (type != 1)) {
      x1 = x;
      y1 = y - 5;
      y2 = y + 5;
      while (y1 <= y2) {
        drawLine(screenGraphics, x1, y1, x1, y2);
        y1++;
        y2--;
        x1 += (type == 2 ? -1 : 1);
      }
    }
    else {
      x1 = x - 5;
      x2 = x + 5;
      y1 = y;
      while (x1 <= x2) {
        drawLine(screenGraphics, x1, y1, x2, y1);
        x1++;
        x2--;
        y1 += (type == 0 ? -1 : 1);
      }
    }
  }

  private static void drawBackground(Graphics gfx, int title) {
    // State 15 skips the backdrop; state 6 uses frame 1 and every other state frame 2.
    if (state != 15)
    {
      if (state == 6)
        activeSprite.paintFrame(gfx, 1, ScreenLayout.screenWidth / 2, ScreenLayout.screenHeight / 2, 0, 0, 0);
      else
        activeSprite.paintFrame(gfx, 2, ScreenLayout.screenWidth / 2, ScreenLayout.screenHeight / 2, 0, 0, 0);
    }
    screenGraphics.setColor(2171169);

    // The box is 36 pixels per visible row plus 45, and 20 more with a title: 4 rows with a title
    // give 209.
    int boxHeight = 18 * 2 * (itemCount < visibleRows ? itemCount : visibleRows) + 50 - 5;
    if (title != -1) {
      boxHeight += 20;
    }

    setClip(screenGraphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);

    if (dialogVisible)
    {
      // The dialog box is 200 wide, centred on a 198-wide column, and drawn 8 pixels shorter than
      // boxHeight.
      fillRect(screenGraphics, (ScreenLayout.screenWidth - 198) / 2 - 2, (ScreenLayout.screenHeight - boxHeight) / 2, 198 + 2, boxHeight - 8);
    }

    if (title != -1) {
      int f = fonts[77].getSlot();

      fonts[77].updateSlot(0);

      fonts[77].drawString(gfx, Config.getText(title).toUpperCase(), ScreenLayout.screenWidth / 2, 20, 3);

      fonts[77].updateSlot(f);
    }
  }

  private static void drawPanel(Graphics gfx, int x, int y, boolean selected) {
    if (selected)
    {
      // For the cursor row, the clip is widened to the centred 198-wide column only when the
      // current clip starts at or left of it.
      int clip = getClipX(screenGraphics);

      if ((state != 15) && (!errorShown) && (!dialogVisible))
      {
        if (clip <= (ScreenLayout.screenWidth - 198) / 2) {
          setClip(screenGraphics, (ScreenLayout.screenWidth - 198) / 2 - 2, 0, 198 + 2 + 2, ScreenLayout.screenHeight);
        }
      }
      else if ((dialogVisible) && 
        (clip <= (ScreenLayout.screenWidth - 198) / 2)) {
        setClip(screenGraphics, (ScreenLayout.screenWidth - 198) / 2 - 2, 0, 198 + 2, ScreenLayout.screenHeight);
      }

      // Dialog and error modes draw a full-width bar, then restore the full-screen clip and return
      // without the sprite frame.
      if ((dialogVisible) || (errorShown))
      {
        drawFrame(gfx, 6, y - 10 - 5, ScreenLayout.screenWidth - 12, 20, 14674670, 4958157, -1, 1, 2);

        if (errorShown) {
          screenGraphics.setColor(13495536);
          drawRect(screenGraphics, 6, y - 10 - 5 - 1, ScreenLayout.screenWidth - 12, 20);
        }
        setClip(screenGraphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        return;
      }
      if (state != 15) {
        fonts[72].paintFrame(gfx, 1, x, y - 5, 0, 0, 0);
      }
    }
    else {
      // Unselected rows in dialog, error or state 15 modes draw nothing, except in error mode
      // without a dialog, which draws a filled bar with an outline.
      if ((dialogVisible) || (errorShown) || 
        (state == 15))
      {
        if ((errorShown) && (!dialogVisible)) {
          screenGraphics.setColor(1118515);
          fillRect(screenGraphics, 6, y - 10 - 5, ScreenLayout.screenWidth - 12, 20);
          screenGraphics.setColor(13495536);
          drawRect(screenGraphics, 6, y - 10 - 5 - 1, ScreenLayout.screenWidth - 12, 20);
        }
        return;
      }
      // Frame 0 of sprite 72 is the unselected row, and frame 1, drawn above, is the selected row.
      fonts[72].paintFrame(gfx, 0, x, y - 5, 0, 0, 0);
    }
  }

  public static void selectTrack(int index) {
    // Takes the channel 1 path, so playback depends on introPending and always uses channel 0.
    setCurrentSound(1, index, false);
  }

  private static void playEffect(int id, int flags) {
    if (introShown) {
      // Effects play only while introShown is set, using the tileFlags value for the id.
      Route.play(0, id, 1, 100, TileTables.tileFlags[id]);
    }
  }

  private static void setCurrentSound(int channel, int trackId, boolean loop) {
    boolean found = false;
    // Tracks not listed in indexMap are ignored.
    for (int i = 0; i < indexMap.length; i++) {
      if (indexMap[i] == trackId) {
        found = true;
        break;
      }
    }
    if (!found) return;

    // Channel 0 depends on introShown; channel 1 depends on introPending and is then played on
    // channel 0.
    if (channel == 0) {
      if (!introShown) return;
    } else if (channel == 1) {
      if (!introPending) return;
      channel = 0;
    }

    // Outside state 12, a track starts when the channel is idle, or when its tileCosts value is
    // lower than that of the current track. In state 12 it always plays with its tileFlags value
    // and currentTrack is left unchanged.
    if (state != 12)
    {
      // 400 is the started state of the channel's player.
      if ((Route.getPlayer(channel) == null) || (Route.getState(channel) != 400))
      {
        currentTrack = trackId;
        Route.play(channel, trackId, 1, 100, TileTables.tileCosts[trackId]);
      } else if (TileTables.tileCosts[trackId] < TileTables.tileCosts[currentTrack])
      {
        currentTrack = trackId;
        Route.play(channel, trackId, 1, 100, TileTables.tileCosts[trackId]);
      }
    }
    else Route.play(channel, trackId, 1, 100, TileTables.tileFlags[trackId]);
  }

  private static void clearChannels()
  {
    Route.stop(0);
    Route.stop(1);
  }
}
