/*
 * Runs a load script one step per call and holds the game's shared static state. resetScript
 * points opIndex at the first code in currentMenu. runOpcode executes one code per call and moves
 * on, unless a multi-frame step keeps canScroll set, and tryFinishStep switches to defaultScreen
 * once the last code has run. The codes load resources, build sprites and lookup tables, tear down
 * actor and level data and read saved settings. The rest packs actor and sound state into the
 * actorData and messageData byte buffers, builds layered sprites from a per-level byte of four
 * 2-bit fields, and draws the two corner labels with fonts[77].
 */
import javax.microedition.lcdui.Graphics;

public final class Game extends Config implements RuntimeFlags, ScreenLayout, StepConstants, PanelMetrics, LayoutMetrics, MapData
{
    public static int state;
    private static boolean pending;
    /**
     * Corner label slots read by drawHud, lastKey for the left corner and lastTouch for the right:
     * -1 draws nothing, -2 draws a small white triangle, and any other value is a cell drawn with
     * fonts[77].
     */
    private static int lastKey;
    private static int lastTouch;
    private static boolean debugMode;
    private static String[] levelPaths;
    private static String[] labels;
    /**
     * One byte per level index, packing four 2-bit fields (bits 0-1, 2-3, 4-5 and 6-7) that
     * applyLayerA/B/C and buildLayerMask read.
     */
    private static byte[] emptyBytes;

    public static byte[] actorData;

    /**
     * Write position in actorData for serializeObject; clearSpriteBuffer resets it to 191.
     */
    private static int dataOffset;
    private static byte[] messageData;
    /**
     * Count of 6-byte records in messageData; each serializeSound call writes at scrollX * 6 and
     * then increments it.
     */
    private static int scrollX;
    /**
     * Opcode list walked by runOpcode; resetScript takes its length as opCount, so it must be set
     * before resetScript runs.
     */
    private static int[] currentMenu;
    /**
     * Index passed to setActiveIndex by tryFinishStep when the script ends; opcode 36 sets it to 5
     * and tryFinishStep resets it to -1.
     */
    private static int defaultScreen;
    private static int opIndex;
    private static int opCount;
    /**
     * loaded is set by resetScript and finished is set when opIndex reaches opCount; tryFinishStep
     * needs both.
     */
    private static boolean loaded;
    private static boolean finished;
    /**
     * True while a multi-frame opcode (140 or 141) still has work, which keeps runOpcode on the
     * same opIndex.
     */
    private static boolean canScroll;

    /**
     * Frames spent so far on the current multi-frame opcode; cleared whenever opIndex advances.
     */
    private static int offsetX;

    /**
     * Total taken when opcode 140 or 141 starts, from countLoadedSlots or countPendingEntries.
     */
    private static int offsetY;
    private static byte[] bootData;
    private static Sprite[] spriteList;
    private static int areaWidth;
    public static int areaHeight;

    public static int levelIndex;

    private static int animStep;
    private static int animSpeed;
    private static byte[] entryFlags;
    private static byte[] collisionData;
    private static int[] configInts;
    private static boolean introShown;
    private static boolean introPending;
    private static Graphics backBuffer;
    private static boolean blackout;

    public static int frameCounter2;
    public static Object[] currentObjects;
    static Object[] displayItems;

    public static boolean levelLoaded;
    private static boolean bonusEnabled;
    public static boolean loadPending;
    /**
     * Per-slot flags for slots 0 to 74; queueSpriteRequests queues only the slots whose entry is
     * non-zero.
     */
    private static int[] reachableOpcodes;
    private static int mapCols;
    private static int mapHeight;

    private static byte[][][] layerData;
    private static short[] layerPriority;
    private static short[] layerFlags;
    private static int[][] regionBounds;

    private static int animIndex;

    public static Sprite[] fonts;

    private static Sprite activeSprite;
    private static boolean needsRedraw;

    private static byte[] paletteData;
    
    static {
        // -1 leaves both corners without a label until setDrawSlots assigns one.
        lastKey = -1;
        lastTouch = -1;
        Game.debugMode = false;
        // Indexed by levelIndex in opcode 2, so levelIndex must be 0 to 6 there; a larger index
        // throws inside runOpcode's catch and the load does not happen.
        Game.levelPaths = new String[] { "/15", "/16", "/17", "/18", "/19", "/20", "/21" };
    }
    
    /**
     * Assigns the left and right corner slots. When RuntimeFlags.profilingDisabled is set the two
     * swap, so n goes to the right corner (lastTouch) and n2 to the left.
     */
    private static void setDrawSlots(final int n, final int n2, final boolean debugMode) {
        if (RuntimeFlags.profilingDisabled) {
            Game.lastKey = n2;
            Game.lastTouch = n;
        }
        else {
            Game.lastKey = n;
            Game.lastTouch = n2;
        }
        Game.debugMode = debugMode;
    }
    
    private static void drawHud() {
        // Nothing is drawn until opcode 31 has built fonts[77] and needsRedraw is set.
        if (Game.fonts == null || Game.fonts[77] == null || !Game.needsRedraw) {
            return;
        }
        Game.fonts[77].setVariant(0);
        // Labels sit one line above cornerY, using the offset fonts[77] reports for index 1 after
        // variant 0 is selected.
        final int lineHeight = Game.fonts[77].getOffset(1);
        if (Game.lastKey != -1) {
            if (Game.lastKey == -2) {
                // The triangle is hidden when int slot 18 of the first display item equals 458752
                // or while state is 26. displayItems must be non-null here, and opcode 22 sets it
                // to null.
                if (((int[])Game.displayItems[0])[18] != 458752 && Game.state != 26) {
                    Config.graphics.setColor(16777215);
                    // The six values read as three x,y corners: a triangle 10 pixels wide spanning
                    // x 4 to 14, with its point at x 9, one pixel above cornerY.
                    Config.fillPolygon(4, ScreenLayout.cornerY - 10 + 1, 14, ScreenLayout.cornerY - 10 + 1, 9, ScreenLayout.cornerY - 1);
                }
            }
            else {
                // The left label passes 20 and the right one 24, the same values as Graphics
                // TOP|LEFT and TOP|RIGHT.
                Game.fonts[77].draw(Config.graphics, Config.getCellX(Game.lastKey), 4, ScreenLayout.cornerY - lineHeight, 20);
            }
        }
        if (Game.lastTouch != -1) {
            if (Game.lastTouch == -2) {
                // Same hide rule as the left triangle; returning here only ends drawHud, which has
                // nothing left to draw.
                if (((int[])Game.displayItems[0])[18] == 458752 || Game.state == 26) {
                    return;
                }
                Config.graphics.setColor(16777215);
                // Mirror of the left triangle, spanning the 10 pixels that end 3 pixels before
                // screenWidth.
                Config.fillPolygon(ScreenLayout.screenWidth - 10 - 3, ScreenLayout.cornerY - 10, ScreenLayout.screenWidth - 3, ScreenLayout.cornerY - 10, ScreenLayout.screenWidth - 5 - 3, ScreenLayout.cornerY - 2);
            }
            else {
                Game.fonts[77].draw(Config.graphics, Config.getCellX(Game.lastTouch), ScreenLayout.cornerX, ScreenLayout.cornerY - lineHeight, 24);
            }
        }
    }
    
    /**
     * Call after currentMenu is set and before runOpcode, which reads currentMenu[opIndex]. It
     * also clears canScroll, so a new script never starts partway through a multi-frame step.
     */
    private static void resetScript() {
        Game.finished = false;
        Game.loaded = true;
        Game.opIndex = 0;
        Game.opCount = Game.currentMenu.length;
        Game.canScroll = false;
    }
    
    /**
     * Returns true once per script run. It needs both loaded and finished, then clears loaded, so
     * later calls return false until resetScript runs again. setActiveIndex receives defaultScreen
     * before it is reset to -1.
     */
    private static boolean tryFinishStep() {
        if (Game.loaded && Game.finished) {
            setActiveIndex(Game.defaultScreen);
            Game.loaded = false;
            Game.defaultScreen = -1;
            return true;
        }
        return false;
    }
    
    /**
     * Runs the opcode at currentMenu[opIndex], then advances. An exception thrown by any step is
     * caught below and the index still moves on. Codes with no case do nothing and also advance.
     * Opcodes 140 and 141 can span several calls, as handled at the tail.
     */
    private static void runOpcode() {
        // Scratch variable, reused as a slot index in opcode 20 and as the saved level index in
        // opcode 40.
        int loadResource = 0;
        try {
            switch (Game.currentMenu[Game.opIndex]) {
                case 0: {
                    Config.flushFrame();
                    break;
                }
                case 1: {
                    Config.loadResource("/2");
                    break;
                }
                case 6: {
                    Config.loadResource("/7");
                    break;
                }
                case 2: {
                    Config.loadResource(Game.levelPaths[Game.levelIndex]);
                    break;
                }
                case 7: {
                    Config.loadResource(Game.labels[Game.levelIndex]);
                    break;
                }
                case 8: {
                    Config.loadResource("/9");
                    break;
                }
                case 9: {
                    Config.loadResource("/8");
                    break;
                }
                case 20: {
                    for (int i = 0; i < 75; ++i) {
                        // Only slots with neither bit 0x04 nor bit 0x40 set in entryFlags get
                        // setSlotState(i, 65535, 1, 0).
                        if ((Game.entryFlags[i] & 0x44) == 0x0) {
                            setSlotState(i, 65535, 1, 0);
                        }
                    }
                    // Then every active slot that findNextActiveSlot reports is passed to
                    // updateSlot, until the search returns -1.
                    loadResource = findNextActiveSlot(0);
                    while (loadResource != -1) {
                        updateSlot(loadResource);
                        loadResource = findNextActiveSlot(loadResource);
                    }
                    break;
                }
                case 21: {
                    Route.releaseSlot(0);
                    Route.releaseSlot(1);
                    // The references are dropped before System.gc so the sprite and back buffer
                    // can be reclaimed.
                    Game.spriteList[0] = null;
                    Game.backBuffer = null;
                    Route.setActive(0, true);
                    System.gc();
                    break;
                }
                case 31: {
                    // With its third argument false, buildSprite adds no layers, so the mask 7 has
                    // no effect here. drawHud and opcode 32 both rely on fonts[77] existing after
                    // this step.
                    Game.fonts[77] = buildSprite(0, 7, false, false);
                    Sprite.initTiming(0, 60);
                    Game.fonts[77].selectAnimation(0);
                    break;
                }
                case 32: {
                    Game.fonts[77].loadData((short[])Config.loadShorts(2));
                    break;
                }
                case 33: {
                    Config.loadResource("/5");
                    // Mask 1 with both flags true gives a looping sprite with layer 0 only.
                    Game.activeSprite = buildSprite(0, 1, true, true);
                    Config.flushFrame();
                    saveSettings();
                    break;
                }
                case 34: {
                    Config.loadResource("/5");
                    Config.readBlock(1);
                    Config.flushFrame();
                    Ui.drawScreen(GloftMIB3.instance, Config.uiState, Config.posX, Config.posY);
                    break;
                }
                case 54: {
                    // bootData is set before markReachableOpcodes runs, here and in opcode 40;
                    // opcode 42 later hands it to parseScript.
                    Game.bootData = Config.readBlock(0);
                    markReachableOpcodes();
                    break;
                }
                case 55: {
                    System.gc();
                    break;
                }
                case 40: {
                    loadResource = Game.levelIndex;
                    // Both blocks are read before the language resource below is loaded.
                    final byte[] block = Config.readBlock(0);
                    final byte[] block2 = Config.readBlock(1);
                    Game.bootData = block;
                    markReachableOpcodes();
                    applyScriptData(block2);
                    // Loads a slash plus the language code for animIndex, with levelIndex + 1 as
                    // the second argument. For level 2 that is 3, while opcode 30 passes 0.
                    Config.loadResource(new StringBuffer().append("/").append(GloftMIB3.gameCanvas.getLanguageCode(Game.animIndex)).toString(), loadResource + 1);
                    break;
                }
                case 53: {
                    // fonts[1] takes blocks 2 to 5 as data slots 0 to 3; if fonts[1] is null the
                    // step does nothing.
                    if (Game.fonts[1] != null) {
                        Game.fonts[1].setData(0, Config.readBlock(2));
                        Game.fonts[1].setData(1, Config.readBlock(3));
                        Game.fonts[1].setData(2, Config.readBlock(4));
                        Game.fonts[1].setData(3, Config.readBlock(5));
                        break;
                    }
                    break;
                }
                case 30: {
                    Config.loadResource(new StringBuffer().append("/").append(GloftMIB3.gameCanvas.getLanguageCode(Game.animIndex)).toString(), 0);
                    break;
                }
                case 38: {
                    try {
                        byte[] bytes = null;
                        // The record is used only when it exists, has at least 16 bytes and starts
                        // with 1. For example, a 15-byte record, or one starting with 2, goes to
                        // saveSettings instead.
                        if ((bytes = Config.readRecord("MIB3_COMMON")) != null && bytes.length >= 16 && bytes[0] == 1) {
                            Game.animIndex = bytes[1];
                            // Bytes are signed, so only values 1 to 127 count as on; a byte of
                            // 0x80 or above reads as negative and counts as off.
                            bonusEnabled = bytes[13] > 0;
                            Game.animIndex = Game.configInts[0];
                            Game.loadPending = bytes[15] > 0;
                            Game.animStep = bytes[9];
                            Game.animSpeed = bytes[12];
                            try {
                                Route.setCapacity(bytes[5]);
                            }
                            catch (Exception ex) {}
                        }
                        else {
                            saveSettings();
                        }
                    }
                    catch (Exception ex2) {}
                    // Runs whether the record was read, rejected or threw.
                    loadSettings();
                    break;
                }
                case 141: {
                    // On the first call for this opcode, takes the total and marks the step as
                    // running.
                    if (!Game.canScroll) {
                        Game.canScroll = true;
                        Game.offsetY = countPendingEntries();
                        new StringBuffer().append("[0/").append(Game.offsetY).append("] - EXECUTE SOUND REQUESTS");
                    }
                    // The step repeats while loadPendingEntries returns true, because canScroll
                    // then keeps opIndex fixed at the tail.
                    Game.canScroll = loadPendingEntries();
                    break;
                }
                case 140: {
                    if (!Game.canScroll) {
                        Game.canScroll = true;
                        Game.offsetY = countLoadedSlots();
                        new StringBuffer().append("[0/").append(Game.offsetY).append("] - EXECUTE SPRITE REQUESTS");
                    }
                    // Example: if drainSprites returns true on three calls and false on the
                    // fourth, offsetX counts 1, 2 and 3, and the fourth call advances opIndex and
                    // clears offsetX.
                    Game.canScroll = drainSprites();
                    break;
                }
                case 51: {
                    if (Game.fonts[3] != null) {
                        Game.fonts[3].setData(0, Config.readBlock(1));
                        break;
                    }
                    break;
                }
                case 22: {
                    // Tears down actor state: actor lists and sprites are released, and every
                    // visible-queue and animation-table entry is nulled. drawHud reads
                    // displayItems[0] for a -2 label, so that label needs displayItems set again.
                    Actor.resetDrop();
                    Actor.flushLists();
                    Actor.releaseSprites();
                    Game.displayItems = null;
                    for (int j = 0; j < Actor.visibleQueue.length; ++j) {
                        Actor.visibleQueue[j] = null;
                    }
                    Actor.activeBodies = null;
                    for (int k = 0; k < Actor.animationTable.length; ++k) {
                        Actor.animationTable[k] = null;
                    }
                    break;
                }
                case 23: {
                    // Drops the level layer tables and marks the level as not loaded.
                    Game.levelLoaded = false;
                    Game.layerData = null;
                    Game.layerPriority = null;
                    Game.layerFlags = null;
                    Game.regionBounds = null;
                    break;
                }
                case 24: {
                    System.gc();
                    break;
                }
                case 37: {
                    // The tables are built once and kept while both arrays are non-null;
                    // buildLayerMasks runs on every pass.
                    Config.loadResource("/1", 0, 1);
                    if (Actor.frameData == null || Actor.packedBytesB == null) {
                        // Row width n is one byte per column group plus a final byte for the row
                        // total. widths holds two values per group, and an odd count rounds up.
                        final int n = (MapData.widths.length + 1) / 2 + 1;
                        // Rows run from -14 to rowCount - 1, which makes rowCount + 14 rows
                        // (rowCount + 30 - 16).
                        Actor.frameData = new byte[(MapData.rowCount + 30 - 16) * n];
                        Actor.packedBytesB = new byte[(MapData.rowCount + 30 - 16) * n];
                        for (int l = -14; l < MapData.rowCount; ++l) {
                            // Negative rows are stored after the others. With rowCount 10, row -1
                            // goes to index 10 and row -14 to index 23.
                            final int n2 = (l < 0) ? (-l + MapData.rowCount - 1) : l;
                            int n3 = 0;
                            final int n4 = 16;
                            final int n5 = l;
                            int n6 = 0;
                            // Base value for this row: field 1 of the first entries triple whose
                            // field 0 equals the row, or 0 if there is none.
                            for (int n7 = 0; n7 < MapData.entries.length; n7 += 3) {
                                if (n5 == MapData.entries[n7]) {
                                    n6 += MapData.entries[n7 + 1];
                                    break;
                                }
                            }
                            final int n8 = n6;
                            final int n9 = (MapData.widths.length + 1) / 2;
                            for (int n10 = 0; n10 < n9; ++n10) {
                                // n4 is 16, so the total counts only groups 0 to 14; the per-group
                                // cells below have no such limit.
                                if (n4 > n10 + 1) {
                                    for (int n11 = 0; n11 < MapData.rowTiles[n10 + 1].length; ++n11) {
                                        if (MapData.rowTiles[n10 + 1][n11] == n5) {
                                            n3 += MapData.widths[n10 * 2];
                                            break;
                                        }
                                    }
                                }
                            }
                            final int n12 = n8 + n3;
                            int n13 = 0;
                            for (int n14 = 0; n14 < MapData.entries.length; n14 += 3) {
                                if (l == MapData.entries[n14]) {
                                    n13 += MapData.entries[n14 + 1];
                                    break;
                                }
                            }
                            int n15 = 0;
                            for (int n16 = (MapData.widths.length + 1) / 2, n17 = 0; n17 < n16; ++n17) {
                                // A cell is -1 when the group's rowTiles list lacks this row.
                                // Otherwise it is the base plus the even-index widths of earlier
                                // groups that contain the row.
                                Actor.frameData[n2 * n + n17 + 1 - 1] = -1;
                                for (int n18 = 0; n18 < MapData.rowTiles[n17 + 1].length; ++n18) {
                                    if (MapData.rowTiles[n17 + 1][n18] == l) {
                                        Actor.frameData[n2 * n + n17 + 1 - 1] = (byte)(n13 + n15);
                                        n15 += MapData.widths[n17 * 2];
                                        break;
                                    }
                                }
                            }
                            // Example: triple (3, 5, 2), widths {4, 1, 6, 2}, and row 3 listed in
                            // rowTiles[1] and rowTiles[2] give row 3 = {5, 9, 15}. Values are
                            // stored as bytes, so sums above 127 wrap to negative.
                            Actor.frameData[n2 * n + n - 1] = (byte)n12;
                        }
                        // Same layout for packedBytesB, using field 2 of the entries triple and
                        // the odd-index widths. The example above gives {2, 3, 5}.
                        for (int n19 = -14; n19 < MapData.rowCount; ++n19) {
                            final int n20 = (n19 < 0) ? (-n19 + MapData.rowCount - 1) : n19;
                            int n21 = 0;
                            final int n22 = 16;
                            final int n23 = n19;
                            int n24 = 0;
                            for (int n25 = 0; n25 < MapData.entries.length; n25 += 3) {
                                if (n23 == MapData.entries[n25]) {
                                    n24 += MapData.entries[n25 + 2];
                                    break;
                                }
                            }
                            final int n26 = n24;
                            final int n27 = (MapData.widths.length + 1) / 2;
                            for (int n28 = 0; n28 < n27; ++n28) {
                                if (n22 > n28 + 1) {
                                    for (int n29 = 0; n29 < MapData.rowTiles[n28 + 1].length; ++n29) {
                                        if (MapData.rowTiles[n28 + 1][n29] == n23) {
                                            n21 += MapData.widths[n28 * 2 + 1];
                                            break;
                                        }
                                    }
                                }
                            }
                            final int n30 = n26 + n21;
                            int n31 = 0;
                            for (int n32 = 0; n32 < MapData.entries.length; n32 += 3) {
                                if (n19 == MapData.entries[n32]) {
                                    n31 += MapData.entries[n32 + 2];
                                    break;
                                }
                            }
                            int n33 = 0;
                            for (int n34 = (MapData.widths.length + 1) / 2, n35 = 0; n35 < n34; ++n35) {
                                Actor.packedBytesB[n20 * n + n35 + 1 - 1] = -1;
                                for (int n36 = 0; n36 < MapData.rowTiles[n35 + 1].length; ++n36) {
                                    if (MapData.rowTiles[n35 + 1][n36] == n19) {
                                        Actor.packedBytesB[n20 * n + n35 + 1 - 1] = (byte)(n31 + n33);
                                        n33 += MapData.widths[n35 * 2 + 1];
                                        break;
                                    }
                                }
                            }
                            Actor.packedBytesB[n20 * n + n - 1] = (byte)n30;
                        }
                    }
                    Actor.buildLayerMasks();
                    break;
                }
                case 44: {
                    queueSpriteRequests();
                    break;
                }
                case 46: {
                    Actor.bossDefeated = false;
                    Actor.resetAll();
                    Game.fonts[72] = null;
                    Game.activeSprite = null;
                    break;
                }
                case 52: {
                    setSlotState(72, 1, 0, 24);
                    break;
                }
                case 39: {
                    Config.loadAsset("/0");
                    Route.reserve(23);
                    Route.setCapacity(100);
                    for (int n37 = 0; n37 < 23; ++n37) {
                        final int n38 = n37;
                        loadResource = 0;
                        final int n39 = n37;
                        if (!Route.isLoaded(n37)) {
                            // Of the 23 reserved routes, each one that is not loaded gets its
                            // collisionData byte set to 1; loaded routes keep their old value.
                            Game.collisionData[n39] = 1;
                        }
                    }
                    break;
                }
                case 42: {
                    // Both sprites take the same argument array. Only the result for 500 is kept,
                    // and serializeObject skips that object.
                    final int[] array = { -10, 0, 0, -1, 768, 0 };
                    Actor.createSpriteSimple(501, array);
                    Game.currentObjects = Actor.createSpriteSimple(500, array);
                    // Needs bootData from opcode 54 or 40.
                    parseScript(Game.bootData);
                    break;
                }
                case 43: {
                    buildLayerMask();
                    break;
                }
                case 56: {
                    Route.setRect(Config.posX, Config.posY - 86 + 40, 20, 20);
                    Route.setupRoute(0, new byte[] { 1, 1, 1, 1 }, null, null, null, true, 16, 0, 0);
                    break;
                }
                case 41: {
                    final byte[] block3 = Config.readBlock(2);
                    // Passes spriteList[0], which is whatever buildLayerMask (opcode 43) last
                    // built, or null after opcode 21.
                    Route.setupRoute(0, block3, Config.readBlock(3), null, Game.spriteList[0], true, 16, 0, 0);
                    Game.mapCols = Config.readShort(block3, 0);
                    Game.mapHeight = Config.readShort(block3, 2);
                    // The map size comes from the first two shorts of block 2, in tiles of 20
                    // pixels; for example, 30 columns give an areaWidth of 600.
                    Game.areaWidth = Game.mapCols * 20;
                    Game.areaHeight = Game.mapHeight * 20;
                    Game.paletteData = Config.readBlock(4);
                    break;
                }
                case 36: {
                    Game.defaultScreen = 5;
                    // Makes tryFinishStep switch to index 5 when the script ends.
                    Game.introPending = (Game.introShown = true);
                    Game.defaultScreen = 5;
                    break;
                }
            }
        }
        catch (Exception ex3) {}
        // While canScroll is set, the same opcode runs again and offsetX counts its frames.
        // Otherwise opIndex moves on, offsetX resets, and finished is set after the last code.
        // Once finished, later calls change nothing here.
        if (!Game.finished) {
            if (Game.canScroll) {
                ++Game.offsetX;
            }
            else {
                ++Game.opIndex;
                Game.offsetX = 0;
                if (Game.opIndex >= Game.opCount) {
                    Game.finished = true;
                }
            }
        }
    }
    
    /**
     * Always builds from block 0; the first argument never reaches buildSprite.
     */
    private static Sprite createSprite(final int n, final int n2, final boolean b, final boolean b2) {
        return buildSprite(0, n2, b, b2);
    }
    
    /**
     * Reads its data from block n, then adds layer i for each set bit i of n2, but only when b is
     * true; for example, n2 = 5 (binary 101) gives layers 0 and 2. n2 must not be negative,
     * because a negative value never shifts down to 0. Looping is set only when b and b2 are both
     * true.
     */
    private static Sprite buildSprite(final int n, final int n2, final boolean b, final boolean b2) {
        final Sprite sprite = new Sprite();
        sprite.setData(Config.readBlock(n), 0);
        for (int i = 0; n2 >> i != 0; ++i) {
            final int n3 = n2 >> i & 0x1;
            if (n3 != 0 && b) {
                sprite.addLayer(i, 0, -1, -1);
            }
        }
        if (b && b2) {
            sprite.setLooping(true);
        }
        return sprite;
    }
    
    /**
     * Queues setSlotState for each slot 0 to 74 flagged in reachableOpcodes. The last argument is
     * 8 for the first group and slots 1, 9 and 10, 16 for slot 2, 48 for slot 52, 0 for slot 67
     * and 24 otherwise. The second is 3 for slots 1 and 5, 7 for slot 37, and 1 elsewhere.
     */
    private static void queueSpriteRequests() {
        for (int i = 0; i < 75; ++i) {
            if (Game.reachableOpcodes[i] != 0) {
                switch (i) {
                    case 22:
                    case 23:
                    case 24:
                    case 28:
                    case 29:
                    case 40:
                    case 42:
                    case 43:
                    case 46:
                    case 49:
                    case 51: {
                        setSlotState(i, 1, 0, 8);
                        continue;
                    }
                    case 1: {
                        setSlotState(i, 3, 0, 8);
                        continue;
                    }
                    case 9: {
                        setSlotState(i, 1, 0, 8);
                        continue;
                    }
                    case 10: {
                        setSlotState(i, 1, 0, 8);
                        continue;
                    }
                    case 2: {
                        setSlotState(i, 1, 0, 16);
                        continue;
                    }
                    case 3:
                    case 25:
                    case 26: {
                        setSlotState(i, 1, 0, 24);
                        continue;
                    }
                    case 37: {
                        setSlotState(i, 7, 0, 24);
                        continue;
                    }
                    case 5: {
                        setSlotState(i, 3, 0, 24);
                        continue;
                    }
                    case 52: {
                        setSlotState(i, 1, 0, 48);
                        continue;
                    }
                    case 67: {
                        setSlotState(i, 1, 0, 0);
                        continue;
                    }
                    default: {
                        setSlotState(i, 1, 0, 24);
                        continue;
                    }
                }
            }
        }
    }
    
    /**
     * Uses bits 0-1 of the level byte; for example, 0xE4 (binary 11 10 01 00) gives 0. Only this
     * variant checks spriteList[0] for null.
     */
    public static void applyLayerA() {
        final int n = (int)Game.emptyBytes[Game.levelIndex] & 0x3;
        if (Game.spriteList[0] != null) {
            Game.spriteList[0].setVariant(n);
        }
    }
    
    /**
     * Uses bits 6-7, which is 3 for 0xE4; spriteList[0] must be non-null.
     */
    public static void applyLayerB() {
        final int n = ((int)Game.emptyBytes[Game.levelIndex] & 0xFF) >> 6 & 0x3;
        Game.spriteList[0].setVariant(n);
    }
    
    /**
     * Uses bits 2-3, which is 1 for 0xE4; spriteList[0] must be non-null.
     */
    public static void applyLayerC() {
        final int n = ((int)Game.emptyBytes[Game.levelIndex] & 0xFF) >> 2 & 0x3;
        Game.spriteList[0].setVariant(n);
    }
    
    /**
     * Sets one mask bit for each distinct value among the four 2-bit fields, so only those layers
     * are built. 0xE4 holds 0, 1, 2 and 3 and gives mask 15, while 0x00 gives mask 1. The new
     * sprite starts on the bits 0-1 variant, and System.gc follows the replacement of the previous
     * spriteList[0].
     */
    private static void buildLayerMask() {
        final int loadResource = (int)Game.emptyBytes[Game.levelIndex] & 0x3;
        final int n = ((int)Game.emptyBytes[Game.levelIndex] & 0xFF) >> 2 & 0x3;
        final int n2 = ((int)Game.emptyBytes[Game.levelIndex] & 0xFF) >> 4 & 0x3;
        final int n3 = ((int)Game.emptyBytes[Game.levelIndex] & 0xFF) >> 6 & 0x3;
        int n4 = 0;
        for (int i = 0; i < 4; ++i) {
            if (i == loadResource || i == n3 || i == n || i == n2) {
                n4 |= 1 << i;
            }
        }
        Game.spriteList[0] = buildSprite(0, n4, true, true);
        Game.spriteList[0].setVariant(loadResource);
        System.gc();
    }
    
    /**
     * Zeroes actorData and sets serializeObject's starting position to byte 191.
     */
    static void clearSpriteBuffer() {
        for (int i = 0; i < Game.actorData.length; ++i) {
            Game.actorData[i] = 0;
        }
        Game.dataOffset = 191;
    }
    
    public static void serializeObject(final Object[] array) {
        // Skips objects flagged 8192 or 2097152, and the object created by opcode 42.
        if (Actor.testFlag(array, 8192) || Actor.testFlag(array, 2097152) || array == Game.currentObjects) {
            return;
        }
        // tileFlags for the object's int slot 5 chooses which groups are appended. They are
        // written in a fixed order, 0x2, 0x10, 0x4, 0x8, 0x40, 0x20, 0x80, not in bit order, and a
        // reader must use the same order. For example, flags 0x12 write 4 bytes and then 8.
        final int n = MapData.tileFlags[((int[])array[0])[5]];
        if ((n & 0x2) != 0x0) {
            Config.writeShort(Game.actorData, Game.dataOffset, (short)((int[])array[0])[7]);
            Game.dataOffset += 2;
            Config.writeShort(Game.actorData, Game.dataOffset, (short)((int[])array[0])[8]);
            Game.dataOffset += 2;
        }
        if ((n & 0x10) != 0x0) {
            Config.writeInt(Game.actorData, Game.dataOffset, ((int[])array[0])[16]);
            Game.dataOffset += 4;
            Config.writeInt(Game.actorData, Game.dataOffset, ((int[])array[0])[17]);
            Game.dataOffset += 4;
        }
        if ((n & 0x4) != 0x0) {
            // Four shorts from slots 12, 13, 10 and 11, each with its low 8 bits dropped.
            Config.writeShort(Game.actorData, Game.dataOffset, (short)(((int[])array[0])[12] >> 8));
            Game.dataOffset += 2;
            Config.writeShort(Game.actorData, Game.dataOffset, (short)(((int[])array[0])[13] >> 8));
            Game.dataOffset += 2;
            Config.writeShort(Game.actorData, Game.dataOffset, (short)(((int[])array[0])[10] >> 8));
            Game.dataOffset += 2;
            Config.writeShort(Game.actorData, Game.dataOffset, (short)(((int[])array[0])[11] >> 8));
            Game.dataOffset += 2;
        }
        // Writes each int of array[6], 4 bytes apiece, only when that array exists.
        if ((n & 0x8) != 0x0 && (int[])array[6] != null) {
            for (int i = 0; i < ((int[])array[6]).length; ++i) {
                Config.writeInt(Game.actorData, Game.dataOffset, ((int[])array[6])[i]);
                Game.dataOffset += 4;
            }
        }
        if ((n & 0x40) != 0x0) {
            Config.writeShort(Game.actorData, Game.dataOffset, (short)Actor.getPosX(array));
            Game.dataOffset += 2;
            Config.writeShort(Game.actorData, Game.dataOffset, (short)((Route)array[10]).id);
            Game.dataOffset += 2;
            Config.writeInt(Game.actorData, Game.dataOffset, ((int[])array[0])[4]);
            Game.dataOffset += 4;
        }
        if ((n & 0x20) != 0x0) {
            Config.writeShort(Game.actorData, Game.dataOffset, (short)((int[])array[0])[18]);
            Game.dataOffset += 2;
            Config.writeShort(Game.actorData, Game.dataOffset, (short)((int[])array[0])[19]);
            Game.dataOffset += 2;
            // Slots 21 and 22 are cut to short before being written as 4-byte ints, so only the
            // low 16 bits survive, sign-extended; 70000 is written as 4464.
            Config.writeInt(Game.actorData, Game.dataOffset, ((short)((int[])array[0])[21]));
            Game.dataOffset += 4;
            Config.writeInt(Game.actorData, Game.dataOffset, ((short)((int[])array[0])[22]));
            Game.dataOffset += 4;
        }
        if ((n & 0x80) != 0x0) {
            // One byte: 1 when flag 4096 is set, otherwise 0.
            Game.actorData[Game.dataOffset++] = (byte)(Actor.testFlag(array, 4096) ? 1 : 0);
        }
    }
    
    /**
     * Zeroes messageData and restarts record numbering at 0.
     */
    static void clearSoundBuffer() {
        for (int i = 0; i < Game.messageData.length; ++i) {
            Game.messageData[i] = 0;
        }
        Game.scrollX = 0;
    }
    
    /**
     * Builds a 6-byte record: a short from slot 6, then slot 16 narrowed to short and written as
     * an int. It copies the record into messageData at scrollX * 6, so the third record (scrollX
     * 2) fills bytes 12 to 17.
     */
    public static void serializeSound(final Object[] array) {
        final byte[] array2 = new byte[6];
        Config.writeShort(array2, 0, (short)((int[])array[0])[6]);
        Config.writeInt(array2, 2, (short)((int[])array[0])[16]);
        System.arraycopy(array2, 0, Game.messageData, Game.scrollX++ * 6, 6);
    }
    
    /**
     * Updates active slots in order until updateSlot returns false or none remain. It returns true
     * only when it stopped on a false update while a later active slot was found, which keeps
     * opcode 140 running next frame. With no active slots, or once the search runs off the end, it
     * returns false. Each call starts again from slot 0.
     */
    private static boolean drainSprites() {
        int slot = findNextActiveSlot(0);
        boolean done = slot == -1;
        while (!done) {
            final boolean updated = updateSlot(slot);
            slot = findNextActiveSlot(slot + 1);
            done = !updated || slot == -1;
        }
        return slot >= 0;
    }

}
