/*
 * Keeps game-wide state in static fields, so every part of the game reads and writes the same
 * single copy without holding an instance. Fields with inline initializers run first, then the
 * static block fills in tables, sizes arrays and sets starting flags, all once when the class is
 * first initialized. Other code can then read the public fields, such as state, switchPending, actorData,
 * levelIndex and the camera values, and change them directly. setActiveIndex stores an index
 * together with the switchPending flag, so anything polling switchPending can tell that a new index has been set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Implementing the constant interfaces lets this code use their constants without a prefix; the
 * static block still names ScreenLayout.screenHeight and ScreenLayout.screenWidth in full.
 */
public final class Game extends Config implements RuntimeFlags, ScreenLayout, StepConstants, PanelMetrics, LayoutMetrics, MapData {
    /**
     * Screen that was active before the current one. States 6, 7 and 25 read it to choose an
     * effect, a back target or which dialog to open.
     */
    private static int lastScene;
    /**
     * Screen number that handleEvent switches on. A value with no case reaches default, and the
     * event is dropped.
     */
    /**
     * Current screen id, which other methods branch on: 6 clamps the cursor instead of wrapping, 8
     * bounds wrap scrolling by animStep, 12 changes sound priority, 15 skips backdrop and panel
     * frames, and 29 bumps inputIndex on save.
     */
    public static int state;
    private static int activeIndex;
    public static boolean switchPending;
    private static boolean active;
    /**
     * Compared against thresholds. The splash needs elapsedTime over 4000 and frameCount over 2
     * before the script runs, and states 26 and 27 move on once frameCount passes 3.
     */
    private static int frameCount;
    private static int elapsedTime;
    /**
     * Starts true, unlike needsRedraw further down, which keeps the default false.
     */
    /**
     * Raised when state 25 is entered.
     */
    /**
     * Forces a status panel redraw on the next frame; it starts true so the first frame always
     * draws the panel.
     */
    private static boolean panelDirty = true;
    /**
     * Both start at -1 rather than the default 0.
     */
    /**
     * Last key and touch recorded. When a level is retried from state 25, both are set back to -1
     * together with dialogLabels, so -1 stands for nothing recorded.
     */
    /**
     * Corner label slots read by drawHud, leftLabel for the left corner and rightLabel for the right:
     * -1 draws nothing, -2 draws a small white triangle, and any other value is a cell drawn with
     * fonts[77].
     */
    // -1 leaves both corners without a label until setDrawSlots assigns one.
    private static int leftLabel = -1;
    private static int rightLabel = -1;
    private static boolean dialogLabels = false;
    private static int[] cachedBuffer = null;
    /**
     * currentMenu is compared with these tables using ==, so only the array identity matters for
     * those checks; a copy with the same contents would not match any branch.
     */
    private static int[] menuKeys = {30, 1, 31, 32, 0};
    private static int[] itemKeys = {52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
    /**
     * From its fifth element on, this table matches menuExtra from its ninth element, 24 values in
     * each, so a change to one run is not carried over to the other.
     */
    /**
     * Chosen for a game load. Together with menuExtra, it makes the loading screen show the level
     * title and wait for a key once the script has finished.
     */
    private static int[] codeTable = {46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9,
            53, 0, 42};
    /**
     * Shares its first six values with menuExtra, and its last run 52, 6, 140, 0 also opens
     * itemKeys.
     */
    /**
     * Chosen whenever a run ends or is left through state 25 or the credits, always paired with
     * defaultScreen 6 or 19.
     */
    /**
     * Menu array installed as currentMenu when notice 68 is answered with 1, together with
     * defaultScreen 6 and active index 4.
     */
    /**
     * handleResults assigns menuPause to currentMenu when busy is set and menuExtra when moving on
     * to the next level.
     */
    private static int[] menuPause = {24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55};
    private static int[] menuExtra = {24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2,
            41, 40, 0, 55, 9, 53, 0, 42};
    /**
     * Seven entries, the same count as labels.
     */
    // Indexed by levelIndex in opcode 2, so levelIndex must be 0 to 6 there; a larger index
    // throws inside runOpcode's catch and the load does not happen.
    private static String[] levelPaths = {"/15", "/16", "/17", "/18", "/19", "/20", "/21"};
    private static String[] labels;
    /**
     * One byte per level index, packing four 2-bit fields (bits 0-1, 2-3, 4-5 and 6-7) that
     * applyLayerA/B/C and buildLayerMask read.
     */
    private static byte[] levelPalettes;
    /**
     * Public and never given a value here, so it stays null until some other code assigns an
     * array.
     */
    /**
     * Saved actor stream that loadWorld reads front to back from dataOffset; each record's share
     * depends on its type's objectFlags bits, so the byte layout must follow the exact order in
     * which loadWorld tests those bits.
     */
    public static byte[] actorData;
    /**
     * Write position in actorData for serializeObject; clearSpriteBuffer resets it to 191.
     */
    /**
     * Read cursor into actorData, set to 191 at the start of each restore and advanced by 1, 2 or
     * 4 for each byte, short or int consumed.
     */
    private static int dataOffset;
    /**
     * Table of 6-byte entries whose first byte is a record id; loadWorld copies the matching entry
     * and reads an int from its offset 2.
     */
    private static byte[] messageData;
    /**
     * Count of 6-byte records in messageData; each serializeSound call writes at messageCount * 6 and
     * then increments it.
     */
    private static int messageCount;
    /**
     * Holds one of the tables above and must be set before the loading screen (state 4) is
     * entered. The splash starts with menuKeys and hands itemKeys on to the loading screen.
     */
    /**
     * Opcode list walked by runOpcode; resetScript takes its length as opCount, so it must be set
     * before resetScript runs.
     */
    private static int[] currentMenu;
    /**
     * Screen number a menu asks to open next, always set together with cameraLimit.
     */
    /**
     * Index passed to setActiveIndex by tryFinishStep when the script ends; opcode 36 sets it to 5
     * and tryFinishStep resets it to -1.
     */
    private static int defaultScreen;
    /**
     * Current script step, giving the loading bar fraction (opIndex + 1) / opCount. State 19
     * reuses it as the vertical scroll position of the credits text.
     */
    private static int opIndex;
    /**
     * Total script steps. The bar arithmetic divides by it, so it must be above zero whenever
     * state 4 paints.
     */
    private static int opCount;
    /**
     * Script completion flags. The splash waits for both, and the loading screen uses finished to
     * stop stepping and start waiting for a key.
     */
    /**
     * loaded is set by resetScript and finished is set when opIndex reaches opCount; tryFinishStep
     * needs both.
     */
    private static boolean loaded;
    private static boolean finished;
    /**
     * Progress inside a single script step. When stepPending is set and stepTotal is above zero, the
     * bar grows by stepProgress + 1 slices of the gap to the next step, out of stepTotal slices.
     */
    /**
     * True while a multi-frame opcode (140 or 141) still has work, which keeps runOpcode on the
     * same opIndex.
     */
    private static boolean stepPending;
    /**
     * Frames spent so far on the current multi-frame opcode; cleared whenever opIndex advances.
     */
    private static int stepProgress;
    /**
     * Total taken when opcode 140 or 141 starts, from countLoadedSlots or countPendingEntries.
     */
    private static int stepTotal;
    private static byte[] bootData;
    /**
     * Holds four slots, all null until sprites are stored.
     */
    private static Sprite[] spriteList;
    private static int areaWidth;
    public static int areaHeight;
    /**
     * Offsets text ids 38, 81 and 123 on the loading screen. Every new game, restart or reset sets
     * it back to 0.
     */
    public static int levelIndex;
    /**
     * Set to 0 when action 112 is confirmed.
     */
    private static int animStep;
    /**
     * Highest entry index kept in the state 7 list. State 11 also keeps entry 56 when it equals 2.
     */
    private static int animSpeed;
    /**
     * Request byte for each of the 80 sprite slots, indexed in parallel with slotParts and fonts.
     */
    private static byte[] entryFlags;
    /**
     * Part mask per slot, where bit i is part i of 16; read unsigned, 0xFFFF asks for the whole
     * sprite to be released.
     */
    private static short[] slotParts;
    /**
     * Request bits for the 23 Route entries: bits 1 and 4 ask for a load, bits 2 and 8 ask for an
     * unload.
     */
    private static byte[] soundRequests;
    private static int[] keyCodesA;
    private static int[] altListIds;
    private static int[] listIds;
    private static int[] keyCodesD;
    private static int[] keyCodesE;
    private static int[] keyCodesF;
    private static int[] keyCodesG;
    private static int[] keyCodesH;
    private static int[] keyCodesI;
    private static int[] keyCodesJ;
    private static int[] dirCodes;
    /**
     * Only entry 0 is read here, as the start value of animIndex when state 1 is entered.
     */
    private static int[] configInts;
    /**
     * Shared slots that keep a cursor or a choice across visits. Slot 0 is the main menu row, 2
     * the choice of states 7 and 31, and 6 the row state 11 returns to; slots 1, 3 and 13 are
     * cleared when a game or sub-screen starts.
     */
    private static int[] heroStats;
    /**
     * When null, the main menu paints a numbered generic label for each row instead of a text id.
     */
    private static int[] itemIds;
    /**
     * Packed row values. Bit 0x20000000 switches the label colour scheme, so 536870959 in state 6
     * is entry 47 with that bit set, and 1610612782 is entry 46 with bits 0x20000000 and
     * 0x40000000 set.
     */
    /**
     * Working copy of the menu ids. The low 28 bits are a text id, 0x20000000 selects text style 3,
     * and the top bit disables the row. It must be longer than any list passed to setItems, because
     * removeItem reads one element past itemCount.
     */
    private static int[] auxArray;
    /**
     * Highlighted row of the current list, compared with the painted row number. It is written
     * back to a heroStats slot or to Actor.frameCounter2 when a screen is left.
     */
    private static int playerIndex;
    /**
     * The main menu paints min(itemCount, visibleRows) rows from firstVisible and wraps them with
     * % itemCount. For 5 items starting at 3, rows map to slots 3, 4, 0, 1, 2.
     */
    private static int firstVisible;
    private static int itemCount;
    private static int visibleRows;
    /**
     * Kind of request that goes with the next screen. 1 always comes with defaultScreen 18 and
     * codeTable, 2 with a showNotice call, and 4 with a plain menu screen. Some branches do
     * nothing while a 1 or 2 request is already held.
     */
    /**
     * Pending transition action, 1 to 4; updateTransition consumes it when a fade-out ends and then
     * resets it to 0.
     */
    private static int cameraLimit;
    /**
     * Cleared in state 32 when no bonus is enabled or after a reset. It is set there otherwise,
     * and again on leaving.
     */
    private static boolean fullRedraw;
    /**
     * While set, list screens paint their background but skip their rows.
     */
    private static boolean dialogVisible;
    /**
     * Dialog result handoff. While commandPending is set, the update consumes actionCode (which
     * dialog) and actionArg (the choice) instead of reading keys.
     */
    private static boolean commandPending;
    private static int fadeLevel;
    private static int actionCode;
    private static String messageText;
    private static String messageSubtext;
    private static int actionArg;
    private static boolean messageFlag;
    private static int messageHeight;
    /**
     * On/off pair, toggled in state 12 and set from the answer to dialog 10 in state 3. Turning
     * introShown on plays effect 7, and turning it off clears the channels.
     */
    private static boolean introShown;
    private static boolean introPending;
    /**
     * Chooses the first row of the two-row screens 14 and 17: row 0 when set, row 1 otherwise. It
     * is cleared on entering state 1.
     */
    private static boolean confirmPending;
    public static long startTime;
    private static int currentTrack;
    /**
     * Identity mapping except for one swap: indexMap[13] is 14 and indexMap[14] is 13, so looking
     * up 13 gives 14 while 12 and 15 map to themselves.
     */
    private static int[] indexMap;
    /**
     * Set from screen height in the static block; with a HEIGHT of 320 it would be 320 - 60 = 260.
     */
    private static int baseFrame;
    /**
     * Credits counters. menuCursor advances by the scroll step and wraps at CREDITS_HEIGHT, and
     * menuOffset is its 16-pixel row. charsShown is compared with that row to trigger
     * renderCreditsRow, and menuLimit resets once it reaches textHeight + 5.
     */
    private static int menuCursor;
    private static int menuOffset;
    private static int charsShown;
    private static int menuLimit;
    /**
     * Graphics of creditsImage, which exists only between entering and leaving state 19.
     */
    private static Graphics backBuffer;
    /**
     * Starts at the same constant as scrollTextId.
     */
    private static int shownTextId;
    private static boolean blackout;
    static int frameCounter;
    private static boolean textScrollActive;
    private static int scrollTextId;
    public static boolean clearScreen;
    public static int cameraX;
    public static int cameraY;
    private static int playerDir;
    private static int playerFrame;
    private static int deltaX;
    private static int deltaY;
    public static int cameraSpeed;
    public static int cursorY;
    /**
     * Holds the visible view rectangle as left, top, right, bottom, rewritten by every
     * updateCamera that does not return early.
     */
    public static int[] colorTable;
    /**
     * slotY through stateDead get the values 1 to 5 in the static block, but they are not final,
     * so other code can change them.
     */
    public static int slotY;
    public static int slotSpeed;
    public static int slotMode;
    private static int slotFlag;
    private static int stateDead;
    public static int frameCounter2;
    /**
     * Camera request slots: index 0 is target x, then slotY, slotSpeed, slotMode and slotFlag
     * index the other fields.
     */
    public static int[] cameraState;
    /**
     * While positive, updateCamera caps vertical easing at 10 pixels instead of 28 and counts it
     * down once per update.
     */
    private static int slowdownTicks;
    /**
     * One-shot flag: when set, the next updateCamera clears it and returns without moving
     * anything.
     */
    private static boolean skipNextCamera;
    /**
     * shakeTimer, shakeSteady, shakeStrength and shakeDuration together drive the vertical shake
     * applied at the end of updateCamera.
     */
    static int shakeTimer;
    static boolean shakeSteady;
    static int shakeStrength;
    static int shakeDuration;
    /**
     * The three five-entry tables differ in single places: cheatCodeAlpha and cheatCodeInvincible
     * differ only in the last entry (6 versus 8), and cheatCodeInvincible and cheatCodeLevelSkip
     * differ only in the first (12 versus 6).
     */
    private static int[] cheatCodeAlpha;
    private static int[] cheatCodeInvincible;
    private static int[] cheatCodeLevelSkip;
    /**
     * Position reached so far in each of the three key sequences checked by checkCheatCodes.
     */
    private static int cheatIndexAlpha;
    private static int cheatIndexInvincible;
    private static int cheatIndexLevelSkip;
    public static boolean debugEnabled;
    public static boolean debugToggle;
    private static boolean animating;
    public static boolean shaking;
    /**
     * Keeps entry 37 in the main menu even without bonusEnabled. A reset confirmed in state 11
     * clears it.
     */
    private static boolean cheatActivated;
    /**
     * Record created for sprite type 500 in a fresh world; its position seeds the second camera
     * save when resuming, and the per-record restore passes it over.
     */
    public static Object[] currentObjects;
    /**
     * Slot 0 holds the player's int fields; indices 7, 8 and 9 are restored from keyBuffer, and 7
     * and 8 serve as the player's position for the camera.
     */
    static Object[] levelData;
    /**
     * Set when a game starts from the main menu. After state 29, state 25 uses it to choose dialog
     * 73 over 90, then clears it.
     */
    public static boolean levelLoaded;
    /**
     * Keeps entries 37 and 56 in their lists and turns main menu entry 88 into 65. It is cleared
     * when action 112 or 113 is confirmed.
     */
    private static boolean bonusEnabled;
    public static boolean loadPending;
    /**
     * Set when a completed game is routed to the credits. The credits then ignore key 19, and key
     * 18 leads on to state 24 or to the main menu.
     */
    private static boolean creditsFromGame;
    private static boolean hasBonus;
    /**
     * Per-slot flags for slots 0 to 74; queueSpriteRequests queues only the slots whose entry is
     * non-zero.
     */
    /**
     * One flag per slot out of 75, filled by markReachableOpcodes.
     */
    private static int[] reachableOpcodes;
    /**
     * Count of opcodes 36, 87, 45, 88 and 11 seen by the last parseScript; gridY adds five per
     * count.
     */
    private static int callSiteCount;
    private static int gridY;
    /**
     * Opcodes listed here are read past but never spawned or marked.
     */
    private static int[] skillIds;
    private static int mapCols;
    private static int mapHeight;
    /**
     * Set on entering state 9. On the next main menu entry, the cursor is placed on the row
     * holding entry 46.
     */
    private static boolean needsCursorReset;
    private static boolean cursorMoved;
    /**
     * Upper-cased label of the row being painted, rewritten for every row.
     */
    private static String rowLabel;
    /**
     * Level carried into games started from entry 65. It is capped at 6 when copied into
     * heroStats[2].
     */
    private static int inputIndex;
    private static boolean busy;
    /**
     * Switches states 11, 12 and 31 to a plain layout with a drawn frame and title. In state 11 it
     * also removes entries 56, 29 and 53, and the back key goes to 15 instead of 6.
     */
    private static boolean errorShown;
    private static String scoreText;
    private static Image creditsImage;
    /**
     * Height of the wrapped credits text, taken from labelWidths[0]. Scrolling stops once opIndex
     * reaches -textHeight.
     */
    private static int textHeight;
    /**
     * Updates left before the credits music restarts after channel 0 has stopped. It is reloaded
     * with 10 at each restart.
     */
    private static int musicDelay;
    /**
     * When set, dialog 90 after state 29 includes text 91, and the answer routes through the
     * credits.
     */
    private static boolean gameCompleted;
    public static boolean cheatsEnabled;
    public static boolean demoMode;
    public static int eventId;
    public static boolean cutsceneActive;
    /**
     * Running total of the scroll shift applied in the scene update, folded back once its size
     * reaches tileShift.
     */
    private static int scrollShift;
    /**
     * Twice the screen width because of the one-bit shift; a WIDTH of 240 gives 480.
     */
    private static int tileShift;
    /**
     * Per-page caption text and the two digits parsed from each page string; labelWidth and
     * labelHeight hold the reveal progress, and only index 0 is read during the scene.
     */
    private static String[] labelTexts;
    private static int[] labelX;
    private static int[] labelY;
    /**
     * labelWidth[0] holds the first of the two caption lines shown in demo mode, and
     * labelHeight[0] holds the reveal extent reached for that pair.
     */
    private static int[] labelWidth;
    private static int[] labelHeight;
    private static int currentFrame;
    private static int pageIndex;
    private static String[] pageNames;
    /**
     * Cleared when the loading screen is left.
     */
    public static long elapsedMillis;
    public static int difficulty;
    private static int cameraTarget;
    /**
     * Becomes true only after the results draw phase has shown every row, so a key press then
     * leaves the screen instead of skipping ahead.
     */
    private static boolean resultsShown;
    /**
     * One copied byte entry per sub-entry of each layer, each followed by two bytes that hold its
     * region offset.
     */
    /**
     * One entry per script, each a set of track byte arrays: byte 0 is the track type, bytes 2-3
     * an actor id for types 2 and 3, and the last two bytes a little-endian offset used to rewind
     * the tracks when the script chains.
     */
    private static byte[][][] layerData;
    private static short[] layerPriority;
    /**
     * -1 means idle, 0 active and -2 deactivated; resetLayers and activateLayer write these
     * values, and anyLayerActive treats any value of 0 or more as active.
     */
    /**
     * Per-script frame counter; only scripts whose value is zero or more are advanced, and it is
     * post-incremented once per update.
     */
    private static short[] layerFlags;
    /**
     * Offset of each entry's region list from the start of that entry, restored from the entry's
     * trailing two bytes.
     */
    /**
     * Read offset per script and track; a track counts as ended once its offset reaches the array
     * length minus 2.
     */
    private static int[][] regionBounds;
    /**
     * When set, the frame update runs scripts repeatedly until the flag drops or the scene stops,
     * then clears it.
     */
    private static boolean skipping;
    private static boolean exitPending;
    /**
     * Set by opcode 101; the value -2 makes that opcode store -1 instead, and chaining only
     * happens when it is zero or more.
     */
    private static int nextScript;
    public static boolean paused;
    private static boolean bgmReady;
    private static boolean reverseDir;
    private static int awaitedKey;
    private static boolean keyMatched;
    private static int branchTarget;
    private static int[] keyCodes;
    /**
     * The static block sets this to 10 and sizes slotIds from it. slotObjects is sized by the
     * literal 10, so a change here resizes only slotIds.
     */
    private static int maxSlots;
    /**
     * Actors currently controlled by tracks, packed at the front and capped by maxBoundActors;
     * boundTracks holds the matching track index for each slot.
     */
    private static Object[][] boundActors;
    private static int[] boundTracks;
    private static int boundCount;
    private static int animFrames;
    /**
     * True when the row chosen in state 31 holds entry 97.
     */
    private static boolean showAltList;
    private static int animIndex;
    /**
     * Set when the scene starts leaving toward index 15, so the forceRedraw exit is taken only
     * once; phase 4 clears it and phase 5 sets it.
     */
    private static boolean animReverse;
    /**
     * Sprite slots with fixed indexes: 72 is used for menu frames, 75 for the splash, and 77 for
     * all text. The array holds 80 slots and is created on entering state 1.
     */
    public static Sprite[] fonts;
    /**
     * Painted centred by state 5, so it must be set before that state paints.
     */
    private static Sprite activeSprite;
    /**
     * Text shared by states 4, 19 and 24, with labelWidths holding its wrap from wrapText. State
     * 19 releases both when it is left.
     */
    private static String titleText;
    /**
     * Reset to 1 and 0 on entering a list screen and after each dialog answer. State 25 sets the
     * phase to 0.
     */
    /**
     * Fade direction: 1 fades in, -1 fades out, 0 is idle.
     */
    private static int menuPhase;
    /**
     * Fade progress in milliseconds, kept between 0 and 300.
     */
    private static int introProgress;
    private static short[] labelWidths;
    /**
     * Most screens skip painting unless this or Config.forceRepaint is set. Hiding a screen raises
     * it, so the next show repaints in full.
     */
    private static boolean needsRedraw;
    private static int pauseTimer;
    private static boolean landscapeWarning;
    private static byte[] paletteData;
    private static long lastTime;
    /**
     * previousCount is the bar length in tenths at the last panel redraw; blinkCount is how many
     * tenths were lost at the last drop.
     */
    public static int previousCount;
    public static int blinkCount;
    /**
     * Values last drawn on the panel: lastHealth caches displayItems[6][10], lastAmmo caches [36],
     * lastCoins caches Actor.getHealth. A mismatch triggers a redraw.
     */
    private static int lastHealth;
    private static int lastAmmo;
    private static int lastCoins;
    private static Object[] launchArgs;
    /**
     * Frames of remaining flash text, reduced by Config.frameDelta each frame.
     */
    public static int flashTimer;

    static {
        int[] levelModes = {0, 3, 0, 3, 4, 4, 1};
        labels = new String[]{"/10", "/11", "/14", "/11", "/12", "/13", "/13"};
        // Every element is zero, so it matches a freshly allocated byte array of the same length.
        levelPalettes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        dataOffset = 191;
        messageData = null;
        // The static block runs after the inline field initializers above, so it may read them,
        // and it assigns fields in order from top to bottom.
        spriteList = new Sprite[4];
        animSpeed = 1;
        keyCodesA = new int[]{30, 31, 32};
        altListIds = new int[]{107, 108, 110};
        listIds = new int[]{98, 99, 100, 101, 102, 104, 105};
        keyCodesD = new int[]{45, 37};
        keyCodesE = new int[]{88, 131, 50, 46, 47};
        keyCodesF = new int[]{97, 52};
        keyCodesG = new int[]{38, 39, 40, 41, 42, 43, 44};
        keyCodesH = new int[]{130, 66, 67, 50, 36, 55};
        keyCodesI = new int[]{17, 18};
        int[] extraKeys = {6, 7};
        keyCodesJ = new int[]{11, 51, 56, 29, 53};
        dirCodes = new int[]{13, 12};
        configInts = new int[]{0};
        heroStats = new int[14];
        auxArray = new int[20];
        fullRedraw = true;
        // Starts at -1 instead of 0, so it is negative until a real time is stored.
        startTime = -1L;
        currentTrack = 13;
        // Twenty-three entries cover indexes 0 to 22; an index outside that range throws
        // ArrayIndexOutOfBoundsException.
        indexMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 13, 15, 16, 17, 18, 19, 20, 21, 22};
        baseFrame = ScreenLayout.screenHeight - 60;
        backBuffer = null;
        shownTextId = -86065491;
        blackout = false;
        textScrollActive = false;
        scrollTextId = -86065491;
        clearScreen = false;
        colorTable = new int[4];
        // These five values are plain statics set here, so their order of assignment does not
        // matter to each other.
        slotY = 1;
        slotSpeed = 2;
        slotMode = 3;
        slotFlag = 4;
        stateDead = 5;
        cameraState = new int[5];
        skipNextCamera = false;
        cheatCodeAlpha = new int[]{12, 8, 10, 10, 6};
        cheatCodeInvincible = new int[]{12, 8, 10, 10, 8};
        cheatCodeLevelSkip = new int[]{6, 8, 10, 10, 8};
        debugToggle = false;
        animating = false;
        shaking = false;
        cheatActivated = false;
        currentObjects = null;
        levelLoaded = false;
        bonusEnabled = false;
        loadPending = false;
        creditsFromGame = false;
        hasBonus = false;
        // Seventy-five entries, all zero until written.
        reachableOpcodes = new int[75];
        // Forty entries in no sorted order, so a lookup must scan the array rather than use a
        // binary search.
        skillIds = new int[]{16, 26, 71, 46, 55, 48, 22, 50, 38, 44, 37, 39, 40, 41, 43, 47, 51, 53, 52, 60, 61, 63, 66, 73,
                76, 78, 14, 20, 69, 68, 80, 65, 72, 64, 74, 79, 82, 83, 84, 75};
        needsCursorReset = false;
        cursorMoved = false;
        rowLabel = "";
        busy = false;
        errorShown = false;
        scoreText = "";
        creditsImage = null;
        gameCompleted = false;
        cheatsEnabled = false;
        demoMode = false;
        cutsceneActive = false;
        tileShift = ScreenLayout.screenWidth << 1;
        // labelTexts, labelX and labelY hold 15 entries each, while labelWidth and labelHeight
        // hold only 2, so one index cannot be used across all five.
        labelTexts = new String[15];
        labelX = new int[15];
        labelY = new int[15];
        labelWidth = new int[2];
        labelHeight = new int[2];
        pageNames = null;
        resultsShown = false;
        // choicePending and bgmReady start true, while choiceDepth and choiceIndex start at -1
        // rather than the default 0.
        bgmReady = true;
        reverseDir = true;
        awaitedKey = -1;
        keyMatched = false;
        branchTarget = -1;
        // Ten values, 7 through 15 followed by 6, the same count as maxSlots.
        keyCodes = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 6};
        maxSlots = 10;
        boundActors = new Object[10][];
        // This line must stay after maxSlots is set to 10; if it came first, maxSlots would still
        // be 0 and slotIds would have no elements.
        boundTracks = new int[maxSlots];
        showAltList = false;
        activeSprite = null;
        // pauseTimer starts at -1 and landscapeWarning starts true; every field not named in this
        // block keeps its Java default of 0, false or null.
        pauseTimer = -1;
        landscapeWarning = true;
        launchArgs = null;
        // Profiling section labels and hex digits, built but not kept
        char[][] profileLabels = {"total".toCharArray(), "updt".toCharArray(), "pnt".toCharArray(), "prept".toCharArray(),
                "aiUpd".toCharArray(), "HeroUpd".toCharArray(), "aerUpd".toCharArray(), "aerPnt".toCharArray(),
                "lockUpd".toCharArray(), "tilePnt".toCharArray(), "preUpd".toCharArray(), "tmp".toCharArray(),
                "tmp2".toCharArray()};
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }

    /**
     * Accepts any int without a range check and sets switchPending on every call. Nothing in this method
     * clears switchPending, so it stays true until other code resets it, and a second call before that
     * simply replaces the stored index.
     */
    public static void setActiveIndex(int index) {
        activeIndex = index;
        switchPending = true;
    }

    /*
     * Runs every screen of the game through one static state machine: handleEvent switches on the
     * shared state number and a lifecycle code, and runs the block for the splash, the loading bar,
     * the menus, the credits, the dialogs or an in-game phase. List screens build their rows with
     * setItems and move the cursor with moveSelection. They request the next screen by setting
     * cameraLimit and defaultScreen before updateTransition(true) runs. Dialog answers arrive through
     * commandPending, actionCode and actionArg and are used up on the next update. The loading screen
     * runs a script one runOpcode per update, and currentMenu, compared by reference, decides how it
     * looks and what follows it.
     */
    /**
     * Takes its constant groups, such as Layout, LoadingBar and MapData coordinates, from the
     * implemented interfaces. All state is static, so every instance shares one current screen and one
     * set of menu fields.
     */

    // code: 0 enter, 1 update, 2 paint, 3 leave, 4 hide, 5 show
    private void handleEvent(int code) {
        // Every block runs inside one catch-all. An exception in any handler ends this event,
        // keeping whatever fields were already changed, and the next event starts normally. Some
        // branches return and others break; nothing follows the switch, so both end the event the
        // same way.
        try {
            switch (state) {
                case 1:
                    // Allocates the 80 sprite slots and their per-slot tables before any other
                    // screen touches fonts. configInts must already exist, or reading its entry 0
                    // throws and animIndex keeps its old value.
                    if (code == 0) {
                        Config.charset = "UTF-8";
                        fonts = new Sprite[80];
                        entryFlags = new byte[80];
                        slotParts = new short[80];
                        soundRequests = new byte[23];
                        confirmPending = false;
                        animReverse = false;
                        animIndex = configInts[0];
                    }
                    // The first update moves straight on to the splash.
                    if (code == 1) {
                        setActiveIndex(2);
                    }
                    if (code == 4) {
                        animReverse = false;
                    }
                    if (code == 5) {
                        animReverse = true;
                    }
                    break;
                case 2:
                    // Loads the splash sprite from pack /4 into slot 75 and closes the pack
                    // straight after. The collection pass runs before the splash is shown.
                    if (code == 0) {
                        Config.loadResource("/4");
                        fonts[75] = createSprite(0, 1, true, true);
                        Config.closePack();
                        System.gc();
                        needsRedraw = true;
                        currentMenu = menuKeys;
                        resetScript();
                    }
                    if (code == 1) {
                        // The script waits at least 4000 ms and 3 frames, so the first splash
                        // frame stays up that long before any opcode runs. After loading and
                        // finishing, each update only requests a repaint.
                        if ((elapsedTime > 4000) && (frameCount > 2)) {
                            if (loaded && finished) {
                                needsRedraw = true;
                            } else {
                                runOpcode();
                            }
                        }
                        // Hands over to the loading screen with itemKeys once the script is done
                        // and 6000 ms have passed. For example, a script that ends at 4500 ms
                        // still waits until 6000.
                        if ((loaded && finished) && (elapsedTime >= 6000)) {
                            currentMenu = itemKeys;
                            setActiveIndex(4);
                        }
                    }
                    if ((code == 2) && (needsRedraw || Config.forceRepaint)) {
                        Config.graphics.setColor(0);
                        int viewW = Config.canvasWidth;
                        int viewH = Config.canvasHeight;
                        Config.fillArea(Config.graphics, 0, 0, viewW, viewH);
                        // Frame 0 of the splash sprite is shown before the 4000 ms mark and frame
                        // 1 after it, both centred using half the canvas size.
                        if (elapsedTime < 4000) {
                            Sprite spriteRef = fonts[75];
                            spriteRef.drawFrame(Config.graphics, 0, (Config.canvasWidth >> 1), (Config.canvasHeight >> 1), 0, 0, 0);
                        } else {
                            Sprite spriteRef = fonts[75];
                            spriteRef.drawFrame(Config.graphics, 1, (Config.canvasWidth >> 1), (Config.canvasHeight >> 1), 0, 0, 0);
                        }
                    }
                    if (code == 4) {
                        Config.clearKeys();
                    }
                    if (code == 5) {
                        System.gc();
                    }
                    // Drops the splash sprite reference when the splash is left, so it can be
                    // collected.
                    if (code == 3) {
                        fonts[75] = null;
                    }
                    break;
                case 3:
                    if (code == 0) {
                        // Opens notice 10 with the dialog flag raised, and presets actionArg to 1
                        // before any answer comes in.
                        setDrawSlots(-1, -1, false);
                        showNotice(10, 0, false);
                        dialogVisible = true;
                        menuPhase = 1;
                        introProgress = 0;
                        actionArg = 1;
                    }
                    // An answer to notice 10 turns introShown and introPending on for choice 1 and
                    // off for any other. The update then moves to state 5 in every case, whether
                    // or not an answer arrived.
                    if (code == 1) {
                        if (commandPending) {
                            commandPending = false;
                            if (actionCode == 10) {
                                if (actionArg == 1) {
                                    introShown = true;
                                    introPending = true;
                                } else {
                                    introShown = false;
                                    introPending = false;
                                }
                            }
                        }
                        setActiveIndex(5);
                    }
                    // Hiding forces a full repaint and puts the preset choice back to 1.
                    if (code == 4) {
                        needsRedraw = true;
                        actionArg = 1;
                    }
                    break;
                case 4:
                    if (code == 0) {
                        // Starts a fresh run of the script with loadingMode 1 and silent channels.
                        // For codeTable or menuExtra, it also wraps level title text 81 +
                        // levelIndex to the screen width less 8, which is painted later at y 144.
                        setDrawSlots(-1, -1, false);
                        needsRedraw = true;
                        resetScript();
                        Config.loadingMode = 1;
                        clearChannels();
                        if ((currentMenu == codeTable) || (currentMenu == menuExtra)) {
                            titleText = Config.getText(81 + levelIndex);
                            labelWidths = fonts[77].wrapText(titleText, ScreenLayout.screenWidth - 8, false);
                        }
                    }
                    if (code == 3) {
                        // Leaving restores loadingMode to -1 and zeroes elapsedMillis.
                        Config.loadingMode = -1;
                        elapsedMillis = 0L;
                    }
                    if (code == 1) {
                        // Runs one script step per update. Ordinary loads also call tryFinishStep
                        // on each update. Game loads (codeTable or menuExtra) stop after the
                        // script and call tryFinishStep only when key 5 or 11 is read.
                        if (!finished) {
                            runOpcode();
                            if ((currentMenu != codeTable) && (currentMenu != menuExtra)) {
                                tryFinishStep();
                            }
                        } else {
                            int keyType;
                            if (((keyType = Config.readKey()) == 5) || (keyType == 11)) {
                                tryFinishStep();
                            }
                        }
                    }
                    if (code == 2) {
                        int viewW = Config.canvasWidth;
                        int viewH = Config.canvasHeight;
                        // The black fill happens only on a full redraw. The two separator lines,
                        // the bar area and the prompt are redrawn on every paint.
                        Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                        if (needsRedraw) {
                            Config.graphics.setColor(0);
                            int viewW2 = Config.canvasWidth;
                            int viewH2 = Config.canvasHeight;
                            Config.fillArea(Config.graphics, 0, 0, viewW2, viewH2);
                        }
                        Config.graphics.setColor(13030616);
                        int viewW3 = Config.canvasWidth;
                        Config.drawRect(Config.graphics, 0, 38, viewW3, 0);
                        int viewW4 = Config.canvasWidth;
                        Config.drawRect(Config.graphics, 0, 252, viewW4, 0);
                        // position of the progress bar, advanced within a step when sub-steps are reported
                        int barWidth;
                        // Without sub-steps the bar width is WIDTH * (opIndex + 1) / opCount. With
                        // sub-steps, slices of the gap to the next step are added. For opIndex 1
                        // of 4, start is 2/4 of WIDTH and the end step is min(3, 4), so ends is
                        // 3/4 of WIDTH. stepTotal 4 gives slices of WIDTH/16, and stepProgress 1 adds two
                        // of them, giving 10/16 of WIDTH, capped at ends; integer division rounds
                        // each part down.
                        if (stepPending && (stepTotal > 0)) {
                            int end = (opIndex + 2) < opCount ? (opIndex + 2) : opCount;
                            int start = PanelMetrics.panelWidth * (opIndex + 1) / opCount;
                            int ends = PanelMetrics.panelWidth * end / opCount;
                            int endPos = ((ends - start) / stepTotal);
                            if ((barWidth = ((PanelMetrics.panelWidth * (opIndex + 1) / opCount) + (endPos * (stepProgress + 1)))) > ends) {
                                barWidth = ends;
                            }
                        } else {
                            barWidth = PanelMetrics.panelWidth * (opIndex + 1) / opCount;
                        }
                        // When opIndex + 1 exceeds opCount, the computed width would run past the
                        // frame, so it is capped at WIDTH.
                        if (barWidth > PanelMetrics.panelWidth) {
                            barWidth = PanelMetrics.panelWidth;
                        }
                        // The bar is drawn while loading, and on ordinary loads even after the
                        // script has finished. A finished game load shows blinking text 79
                        // instead.
                        if ((!finished) || ((currentMenu != codeTable) && (currentMenu != menuExtra))) {
                            Config.graphics.setClip(0, PanelMetrics.panelTop - 4, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                            Config.graphics.setColor(0);
                            int viewW5 = Config.canvasWidth;
                            int viewH3 = Config.canvasHeight;
                            Config.fillArea(Config.graphics, 0, 0, viewW5, viewH3);
                            int viewW6 = Config.canvasWidth;
                            int viewH4 = Config.canvasHeight;
                            Config.clipArea(Config.graphics, 0, 0, viewW6, viewH4);
                            Config.graphics.setColor(0);
                            Config.graphics.fillRect(((ScreenLayout.screenWidth / 2) - (PanelMetrics.panelWidth / 2)), PanelMetrics.panelTop, PanelMetrics.panelWidth, 5);
                            Config.graphics.setColor(7527916);
                            Config.graphics.drawRect(((ScreenLayout.screenWidth / 2) - (PanelMetrics.panelWidth / 2)), PanelMetrics.panelTop, PanelMetrics.panelWidth, 5);
                            // The clip starts one pixel inside the frame. The fill is shifted a
                            // full WIDTH to the left and moved right by barWidth, so exactly
                            // barWidth pixels of it show inside the frame, growing from the left.
                            Config.graphics.setClip(((ScreenLayout.screenWidth / 2) - (PanelMetrics.panelWidth / 2)) + 1, 0, PanelMetrics.panelWidth, ScreenLayout.screenHeight);
                            Config.graphics.setColor(7527916);
                            Config.graphics.fillRect((((ScreenLayout.screenWidth / 2) - ((PanelMetrics.panelWidth * 3) / 2)) + barWidth), (PanelMetrics.panelTop + 1), (PanelMetrics.panelWidth), 4);
                        }
                        if (finished && ((currentMenu == codeTable) || (currentMenu == menuExtra))) {
                            int screenW = ScreenLayout.screenWidth;
                            int screenH = ScreenLayout.screenHeight;
                            Config.clipArea(Config.graphics, 0, 254, screenW, screenH);
                            Config.graphics.setColor(0);
                            int viewW7 = Config.canvasWidth;
                            int viewH5 = Config.canvasHeight;
                            Config.fillArea(Config.graphics, 0, 0, viewW7, viewH5);
                            int viewW8 = Config.canvasWidth;
                            int viewH6 = Config.canvasHeight;
                            Config.clipArea(Config.graphics, 0, 0, viewW8, viewH6);
                            // Bit 0x200 of the millisecond clock flips every 512 ms, so text 79
                            // shows for 512 ms and then hides for 512 ms.
                            if ((getTimeMillis() & 0x200L) != 0L) {
                                fonts[77].drawString(Config.graphics, Config.getText(79), ScreenLayout.centerX, (251 + PanelMetrics.panelTop >> 1) + 10, 3);
                            }
                        } else {
                            // Otherwise text 19 is centred halfway between y 251 and the bar.
                            String text = Config.getText(19);
                            fonts[77].drawString(Config.graphics, text, ScreenLayout.centerX, 251 + PanelMetrics.panelTop >> 1, 3);
                        }
                        // The title layer (wrapped title, text 38 + levelIndex and text 123 +
                        // levelIndex) is drawn only on a full redraw, and the flag is then
                        // cleared. Later paints redraw only the bar and the prompt.
                        if (!needsRedraw) {
                            break;
                        }
                        needsRedraw = false;
                        if ((currentMenu == codeTable) || (currentMenu == menuExtra)) {
                            int screenW = ScreenLayout.screenWidth;
                            int screenH = ScreenLayout.screenHeight;
                            Config.clipArea(Config.graphics, 0, 0, screenW, screenH);
                            fonts[77].drawWrapped(Config.graphics, titleText, labelWidths, ScreenLayout.centerX, 144, 0, -1, 3, -1);
                            String text = Config.getText(38 + levelIndex);
                            fonts[77].drawString(Config.graphics, text, ScreenLayout.centerX, 10, 3);
                            String text2 = Config.getText(123 + levelIndex);
                            fonts[77].drawString(Config.graphics, text2, ScreenLayout.centerX, 25, 3);
                        }
                    }
                    if (code == 4) {
                        // Hiding an unfinished itemKeys load rewinds the script to step 0, so it
                        // starts again on return. Other loads keep their position.
                        if ((!finished) && (currentMenu == itemKeys)) {
                            opIndex = 0;
                            resetScript();
                        }
                        Config.clearKeys();
                    }
                    if (code == 5) {
                        System.gc();
                    }
                    break;
                case 5:
                    if (code == 0) {
                        // Clears the draw slots, resets the menu phase and plays effect 0 when
                        // this screen opens.
                        setDrawSlots(-1, -1, false);
                        menuPhase = 1;
                        introProgress = 0;
                        playEffect(0, 1);
                    }
                    if (code == 1) {
                        int keyType;
                        // Only key types 5 and 11 leave this screen, and they always lead to the
                        // main menu.
                        if (((keyType = Config.readKey()) == 5) || (keyType == 11)) {
                            setActiveIndex(6);
                        }
                    }
                    if (code == 2) {
                        Sprite spriteRef = activeSprite;
                        spriteRef.drawFrame(Config.graphics, 0, (ScreenLayout.screenWidth / 2), (ScreenLayout.screenHeight / 2), 0, 0, 0);
                        // Text 21 blinks on the same 512 ms cycle above the softkey line while the
                        // sprite stays up.
                        if ((getTimeMillis() & 0x200L) != 0L) {
                            int viewW = Config.canvasWidth;
                            int viewH = Config.canvasHeight;
                            Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                            String text = Config.getText(21);
                            int textX = (Config.canvasWidth >> 1);
                            int textY = (ScreenLayout.cornerY - 25);
                            fonts[77].updateSlot(0);
                            fonts[77].drawString(Config.graphics, text, textX, textY, 3);
                        }
                    }
                    break;
                case 6:
                    if (code == 0) {
                        // Builds the main menu from keyCodesE, then adjusts it. Entries 46 and 47
                        // are kept with flag bits or removed depending on Ui.isAvailable() and
                        // Ui.hasExtras(). Entry 88 becomes 65 once bonusEnabled is set, and 37 is
                        // removed unless the bonus or the cheat is on.
                        setItems(0, keyCodesE, 6);
                        setDrawSlots(-1, -1, false);
                        menuPhase = 1;
                        introProgress = 0;
                        needsRedraw = true;
                        // The message and actor data references are released on every entry to the
                        // main menu.
                        messageData = null;
                        actorData = null;
                        // Effect 0 starts only when the previous screen was 4.
                        if (((lastScene == 5) || (lastScene == 4) || (lastScene == 9)) && (lastScene == 4)) {
                            playEffect(0, 1);
                        }
                        if (Ui.isAvailable()) {
                            replaceItem(46, 1610612782);
                        } else {
                            removeItem(46, true);
                        }
                        if (!Ui.hasExtras()) {
                            removeItem(47, true);
                        } else {
                            replaceItem(47, 536870959);
                        }
                        if (bonusEnabled) {
                            replaceItem(88, 65);
                        }
                        cursorMoved = false;
                        if ((!bonusEnabled) && (!cheatActivated)) {
                            removeItem(37, true);
                        }
                        // After state 9, finds the row whose itemIds value is 46 and stores its
                        // index in heroStats[0]. If no row matches, playerIndex ends at
                        // itemIds.length and heroStats[0] keeps its old value.
                        if (needsCursorReset) {
                            playerIndex = 0;
                            while (playerIndex < (itemIds.length)) {
                                if (itemIds[playerIndex] == 46) {
                                    heroStats[0] = playerIndex;
                                    break;
                                }
                                playerIndex += 1;
                            }
                            needsCursorReset = false;
                        }
                        busy = false;
                        errorShown = false;
                    }
                    if (code == 3) {
                        // Remembers the highlighted row for the next visit.
                        heroStats[0] = playerIndex;
                        Config.clearKeys();
                    }
                    if (code == 1) {
                        if (commandPending) {
                            commandPending = false;
                            introProgress = 0;
                            menuPhase = 1;
                            // Action 22 answered with 1 sets Config.runState to -1 and ends the
                            // event without a repaint.
                            if ((actionCode == 22) && (actionArg == 1)) {
                                Config.runState = -1;
                                needsRedraw = false;
                                return;
                            }
                            // A confirmed action 59 resets and saves the settings. With a game
                            // already started, it queues a new load at level 0 and the break skips
                            // updateTransition for this update. Otherwise it opens state 7 so a
                            // choice is made first.
                            if ((actionCode == 59) && (actionArg == 1)) {
                                resetSettings();
                                saveSettings();
                                if (levelLoaded) {
                                    cameraLimit = 1;
                                    defaultScreen = 18;
                                    currentMenu = codeTable;
                                    levelIndex = 0;
                                    levelLoaded = true;
                                    heroStats[1] = 0;
                                    break;
                                }
                                setActiveIndex(7);
                                levelIndex = 0;
                                heroStats[1] = 0;
                                return;
                            }
                            // Actions 112 and 113 both start over from level 0, with the game and
                            // bonus flags cleared and the settings saved, then open state 7. Only
                            // 112 also zeroes animStep.
                            if (((actionCode == 112) || (actionCode == 113)) && (actionArg == 1)) {
                                if (actionCode == 112) {
                                    animStep = 0;
                                }
                                levelIndex = 0;
                                dialogVisible = false;
                                levelLoaded = false;
                                heroStats[1] = 0;
                                bonusEnabled = false;
                                setActiveIndex(7);
                                inputIndex = 0;
                                saveSettings();
                                return;
                            }
                        } else {
                            // With no answer pending, cheat codes and cursor moves are read first,
                            // then one key. Key 19 opens notice 22 with cameraLimit 2.
                            checkCheatCodes();
                            moveSelection();
                            int keyType;
                            if (((keyType = Config.readKey()) != 18) && (keyType != 5) && (keyType != 11)) {
                                if (keyType == 19) {
                                    cameraLimit = 2;
                                    showNotice(22, 0, false);
                                    selectTrack(9);
                                }
                            } else {
                                // entries keep their text id in the low 28 bits, flags above
                                if ((auxArray[playerIndex] & 0xfffffff) == 88) {
                                    if (bonusEnabled) {
                                        levelLoaded = true;
                                        cameraLimit = 2;
                                        showNotice(59, 0, false);
                                    } else {
                                        cameraLimit = 1;
                                        defaultScreen = 18;
                                        currentMenu = codeTable;
                                        levelIndex = 0;
                                        levelLoaded = true;
                                        heroStats[1] = 0;
                                    }
                                    bonusEnabled = true;
                                    saveSettings();
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 65) {
                                    cameraLimit = 1;
                                    defaultScreen = 18;
                                    currentMenu = codeTable;
                                    levelIndex = loadSettings();
                                    hasBonus = true;
                                    heroStats[1] = 0;
                                    bonusEnabled = true;
                                    levelIndex = inputIndex;
                                    saveSettings();
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 45) {
                                    if (cameraLimit == 2) {
                                        break;
                                    }
                                    if (bonusEnabled) {
                                        cameraLimit = 2;
                                        showNotice(112, 0, false);
                                    } else {
                                        cameraLimit = 4;
                                        defaultScreen = 7;
                                        levelIndex = 0;
                                        heroStats[1] = 0;
                                        inputIndex = 0;
                                        saveSettings();
                                    }
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 46) {
                                    cameraLimit = 4;
                                    defaultScreen = 9;
                                    clearChannels();
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 47) {
                                    clearChannels();
                                    Ui.open();
                                    Ui.paint(Config.graphics);
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 50) {
                                    cameraLimit = 4;
                                    defaultScreen = 11;
                                    heroStats[6] = 0;
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 53) {
                                    cameraLimit = 4;
                                    defaultScreen = 19;
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 37) {
                                    cameraLimit = 4;
                                    defaultScreen = 8;
                                    heroStats[2] = inputIndex > 6 ? 6 : inputIndex;
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 55) {
                                    cameraLimit = 2;
                                    showNotice(22, 0, false);
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 131) {
                                    cameraLimit = 4;
                                    defaultScreen = 32;
                                }
                                // selectTrack(9) runs for every chosen row, including one whose
                                // entry matches none of the branches.
                                selectTrack(9);
                            }
                        }
                        // Runs on every update after the answer or key handling, unless a branch
                        // above returned or broke out of the switch.
                        updateTransition(true);
                    }
                    if ((code == 2) && (needsRedraw || Config.forceRepaint)) {
                        drawBackground(Config.graphics, -1);
                        if (!dialogVisible) {
                            // The row count is min(itemCount, visibleRows), so with no items the
                            // loop never runs and the modulo never divides by zero.
                            for (int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); row += 1) {
                                int slot;
                                if ((slot = ((firstVisible + row) % itemCount)) >= 0) {
                                    // Without itemIds, the label is text 0 followed by the
                                    // one-based slot number; slot 2, for example, reads as text 0
                                    // then 3.
                                    rowLabel = (itemIds != null ? Config.getText(auxArray[slot] & 0xfffffff)
                                            : new StringBuffer().append(Config.getText(0)).append(" ").append(slot + 1)
                                            .toString()).toUpperCase();
                                    int itemCode = (auxArray[slot] & 0xfffffff);
                                    int boxX = 0;
                                    int boxY = 0;
                                    int boxFlag = 0;
                                    int boxW = ScreenLayout.screenWidth;
                                    // Entries 88 and 65 share the play box at unitSize, y 110, with
                                    // frame 2 and a 50-pixel wrap. Entries 131, 46, 47 and 50 have
                                    // their own positions. Any other entry is drawn at 0, 0 with
                                    // frame 0 and the full width.
                                    if ((itemCode != 88) && (itemCode != 65)) {
                                        if (itemCode == 131) {
                                            boxX = LayoutMetrics.halfUnit;
                                            boxY = 200;
                                            boxFlag = 4;
                                            boxW = 50;
                                        } else if (itemCode == 46) {
                                            boxX = LayoutMetrics.unitSpacing;
                                            boxY = LayoutMetrics.bottomInset;
                                            boxFlag = 6;
                                        } else if (itemCode == 47) {
                                            boxX = LayoutMetrics.EXTRAS_X;
                                            boxY = LayoutMetrics.EXTRAS_Y;
                                            boxFlag = 6;
                                        } else if (itemCode == 50) {
                                            boxX = LayoutMetrics.unitAndHalf;
                                            boxY = 220;
                                            boxFlag = 4;
                                            boxW = 50;
                                        }
                                    } else {
                                        boxX = LayoutMetrics.unitSize;
                                        boxY = 110;
                                        boxFlag = 2;
                                        boxW = 50;
                                    }
                                    // The highlighted row uses scheme 0, or 4 when the flag bit is
                                    // set, and moves to the next box frame except for entries 46
                                    // and 47. Other rows use scheme 1, or 3 with the flag bit.
                                    if (row == playerIndex) {
                                        fonts[77].updateSlot(0);
                                        if ((auxArray[slot] & 0x20000000) == 536870912) {
                                            fonts[77].updateSlot(4);
                                        }
                                        if ((itemCode != 47) && (itemCode != 46)) {
                                            boxFlag += 1;
                                        }
                                    } else {
                                        fonts[77].updateSlot(1);
                                        if ((auxArray[slot] & 0x20000000) == 536870912) {
                                            fonts[77].updateSlot(3);
                                        }
                                    }
                                    // Entry 47 gets no box frame, only its label.
                                    if (itemCode != 47) {
                                        Sprite spriteRef = fonts[72];
                                        spriteRef.drawFrame(Config.graphics, boxFlag, boxX, boxY, 0, 0, 0);
                                    }
                                    labelWidths = fonts[77].wrapText(rowLabel, boxW, false);
                                    Sprite spriteRef2 = fonts[77];
                                    spriteRef2.drawWrapped(Config.graphics, rowLabel, labelWidths, boxX, boxY, 0, 999, 3, -1);
                                }
                            }
                            // The logo and footer frames 8 and 9 are drawn after the rows, so they
                            // sit on top.
                            Sprite spriteRef = fonts[72];
                            spriteRef.drawFrame(Config.graphics, 8, LayoutMetrics.cellSize, LayoutMetrics.LOGO_Y, 0, 0, 0);
                            Sprite spriteRef2 = fonts[72];
                            spriteRef2.drawFrame(Config.graphics, 9, 18, LayoutMetrics.footerTop, 0, 0, 0);
                            int viewW = Config.canvasWidth;
                            int viewH = Config.canvasHeight;
                            Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                        }
                    }
                    if (code == 4) {
                        needsRedraw = true;
                    }
                    break;
                case 7:
                    if (code == 0) {
                        // Keeps only the first animSpeed + 1 entries of keyCodesA; with animSpeed
                        // 2, the entries at indexes 3 and up are removed. The cursor and
                        // heroStats[2] both start at Actor.frameCounter2.
                        setItems(4, keyCodesA, 6);
                        setDrawSlots(0, 2, false);
                        menuPhase = 1;
                        introProgress = 0;
                        needsRedraw = true;
                        for (int idx = 0; idx < keyCodesA.length; idx += 1) {
                            if (idx > animSpeed) {
                                removeItem(keyCodesA[idx], false);
                            }
                        }
                        heroStats[2] = playerIndex = Actor.frameCounter2;
                    }
                    if (code == 3) {
                        // Leaving stores the highlighted row in heroStats[2].
                        heroStats[2] = playerIndex;
                    }
                    if (code == 1) {
                        if (commandPending) {
                            commandPending = false;
                            introProgress = 0;
                            menuPhase = 1;
                            // A confirmed 112 or 113 goes straight to the loading screen with
                            // codeTable and level 0, stores the choice in Actor.frameCounter2, and
                            // returns without calling updateTransition. Only 112 zeroes animStep
                            // and saves.
                            if (((actionCode == 112) || (actionCode == 113)) && (actionArg == 1)) {
                                if (actionCode == 112) {
                                    animStep = 0;
                                    saveSettings();
                                }
                                defaultScreen = 18;
                                currentMenu = codeTable;
                                levelIndex = 0;
                                heroStats[1] = 0;
                                dialogVisible = false;
                                setActiveIndex(4);
                                Actor.frameCounter2 = playerIndex;
                                return;
                            }
                        } else {
                            moveSelection();
                            int keyType;
                            if (((keyType = Config.readKey()) != 18) && (keyType != 5) && (keyType != 11)) {
                                // Key 19 sends the player back to the screen given by lastScene,
                                // with cameraLimit 4.
                                if (keyType == 19) {
                                    if (lastScene != 11) {
                                        cameraLimit = 4;
                                        defaultScreen = lastScene;
                                    } else {
                                        cameraLimit = 4;
                                        defaultScreen = 11;
                                    }
                                }
                            } else {
                                // Coming from any screen but 11, a choice queues a game load at
                                // level 0 with bonusEnabled set, unless one is already queued, in
                                // which case the break ends the update. Coming from 11, the choice
                                // is stored and the menu returns to 11. The settings are saved in
                                // both branches that continue.
                                if (lastScene != 11) {
                                    if (cameraLimit == 1) {
                                        break;
                                    }
                                    cameraLimit = 1;
                                    defaultScreen = 18;
                                    currentMenu = codeTable;
                                    levelIndex = 0;
                                    heroStats[1] = 0;
                                    bonusEnabled = true;
                                    Actor.frameCounter2 = playerIndex;
                                } else {
                                    cameraLimit = 4;
                                    defaultScreen = 11;
                                    Actor.frameCounter2 = playerIndex;
                                }
                                selectTrack(9);
                                saveSettings();
                            }
                        }
                        updateTransition(true);
                    }
                    if ((code == 2) && (needsRedraw || Config.forceRepaint)) {
                        drawBackground(Config.graphics, 29);
                        if (!dialogVisible) {
                            drawList(10);
                            int viewW = Config.canvasWidth;
                            int viewH = Config.canvasHeight;
                            Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                        }
                    }
                    if (code == 4) {
                        needsRedraw = true;
                    }
                    break;
                case 8:
                    updateMenu(code);
                    break;
                case 9:
                    if (code == 0) {
                        // Clears the channels and hands text 19 to Ui.begin. It also marks the
                        // main menu cursor for placement on entry 46 when the main menu is next
                        // entered.
                        setDrawSlots(-1, -1, false);
                        clearChannels();
                        Ui.begin(Config.getText(19), 0);
                        needsCursorReset = true;
                    }
                    if (code == 1) {
                        // Maps key types onto the codes passed to Ui.handleKey: 3 or 10 give 23, 1
                        // or 8 give 21, 2 or 14 give 32, and 4 or 12 give 24. Keys 5, 11 and 18
                        // give 25, 19 gives 26, and any other key gives 0.
                        int keyType = Config.readKey();
                        int trackIndex = 0;
                        if ((keyType == 3) || (keyType == 10)) {
                            trackIndex = 23;
                        } else {
                            if ((keyType == 1) || (keyType == 8)) {
                                trackIndex = 21;
                            } else {
                                if ((keyType == 2) || (keyType == 14)) {
                                    trackIndex = 32;
                                } else {
                                    if ((keyType == 4) || (keyType == 12)) {
                                        trackIndex = 24;
                                    } else {
                                        if ((keyType == 5) || (((keyType == 11) || (keyType == 18)))) {
                                            trackIndex = 25;
                                        } else {
                                            if (keyType == 19) {
                                                trackIndex = 26;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A true result ends this screen and returns to the main menu.
                        if (Ui.handleKey(trackIndex)) {
                            setActiveIndex(6);
                        }
                    }
                    if (code == 2) {
                        Ui.paint(Config.graphics);
                    }
                    // Hide and show pass the visibility on through Ui.setActive.
                    if (code == 4) {
                        Ui.setActive(false);
                    }
                    if (code == 5) {
                        Ui.setActive(true);
                    }
                    break;
                case 11:
                    if (code == 0) {
                        // Builds the rows from keyCodesJ. Entry 56 is removed unless bonusEnabled
                        // is set or animSpeed equals 2. In busy mode, entries 56, 29 and 53 are
                        // removed as well.
                        setItems(6, keyCodesJ, 4);
                        if ((!bonusEnabled) && (animSpeed != 2)) {
                            removeItem(56, bonusEnabled);
                        }
                        setDrawSlots(0, 2, false);
                        if (errorShown) {
                            removeItem(56, true);
                            removeItem(29, true);
                            removeItem(53, true);
                        }
                        menuPhase = 1;
                        introProgress = 0;
                        needsRedraw = true;
                    }
                    if (code == 3) {
                        // The row to return to is always 2 in busy mode, and the highlighted row
                        // otherwise.
                        if (errorShown) {
                            heroStats[6] = 2;
                        } else {
                            heroStats[6] = playerIndex;
                        }
                        Config.clearKeys();
                    }
                    if (code == 1) {
                        if (commandPending) {
                            commandPending = false;
                            introProgress = 0;
                            menuPhase = 1;
                            // A confirmed reset (action 59) clears and saves the settings and
                            // shows text 60 through createEffect. It then removes entry 56, clears
                            // the cheat, puts the cursor on row 0, and steps heroStats[0] back by
                            // one.
                            if ((actionCode == 59) && (actionArg == 1)) {
                                resetSettings();
                                saveSettings();
                                showText(Config.getText(60));
                                dialogVisible = true;
                                removeItem(56, false);
                                playerIndex = 0;
                                firstVisible = 0;
                                cheatActivated = false;
                                heroStats[0] -= 1;
                            }
                        } else {
                            moveSelection();
                            int keyType;
                            if (((keyType = Config.readKey()) != 18) && (keyType != 5) && (keyType != 11)) {
                                if (keyType == 19) {
                                    // In busy mode key 19 goes back to 15, otherwise to the main
                                    // menu.
                                    if (errorShown) {
                                        cameraLimit = 4;
                                        defaultScreen = 15;
                                    } else {
                                        cameraLimit = 4;
                                        defaultScreen = 6;
                                    }
                                }
                            } else {
                                // Entry 56 asks through notice 59, and 51 opens 31 with
                                // heroStats[3] cleared. 11 opens 12, 29 opens 7, and 53 opens the
                                // credits.
                                if ((auxArray[playerIndex] & 0xfffffff) == 56) {
                                    cameraLimit = 2;
                                    showNotice(59, 0, false);
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 51) {
                                    cameraLimit = 4;
                                    defaultScreen = 31;
                                    heroStats[3] = 0;
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 11) {
                                    cameraLimit = 4;
                                    defaultScreen = 12;
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 29) {
                                    cameraLimit = 4;
                                    defaultScreen = 7;
                                } else if ((auxArray[playerIndex] & 0xfffffff) == 53) {
                                    cameraLimit = 4;
                                    defaultScreen = 19;
                                }
                                selectTrack(9);
                            }
                        }
                        updateTransition(true);
                    }
                    if ((code == 2) && (needsRedraw || Config.forceRepaint)) {
                        // The normal layout uses drawBackground with 50. The busy layout paints
                        // its own frame instead: a black fill, a band from y 24 to 20 pixels above
                        // the bottom, two separator lines, then title 50 and the list.
                        if (!errorShown) {
                            drawBackground(Config.graphics, 50);
                            if (!dialogVisible) {
                                drawList(10);
                                int viewW = Config.canvasWidth;
                                int viewH = Config.canvasHeight;
                                Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                            }
                        } else {
                            Config.graphics.setColor(0);
                            int screenW = ScreenLayout.screenWidth;
                            int screenH = ScreenLayout.screenHeight;
                            Config.clipArea(Config.graphics, 0, 0, screenW, screenH);
                            int screenW2 = ScreenLayout.screenWidth;
                            int screenH2 = ScreenLayout.screenHeight;
                            Config.fillArea(Config.graphics, 0, 0, screenW2, screenH2);
                            Config.graphics.setColor(2171169);
                            Config.graphics.fillRect(0, 24, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 24 - 20);
                            Config.graphics.setColor(13030616);
                            Config.graphics.drawRect(0, 24, ScreenLayout.screenWidth, 0);
                            Config.graphics.drawRect(0, ScreenLayout.screenHeight - 20, ScreenLayout.screenWidth, 0);
                            drawTitle(50);
                            drawList(10);
                            int screenW3 = ScreenLayout.screenWidth;
                            int screenH3 = ScreenLayout.screenHeight;
                            Config.clipArea(Config.graphics, 0, 0, screenW3, screenH3);
                        }
                    }
                    if (code == 4) {
                        needsRedraw = true;
                    }
                    break;
                case 12:
                    if (code == 0) {
                        // Two settings rows from dirCodes. Leaving clears heroStats[6], so state
                        // 11 starts back on row 0.
                        setItems(7, dirCodes, 6);
                        setDrawSlots(0, 2, false);
                        menuPhase = 1;
                        introProgress = 0;
                        needsRedraw = true;
                    }
                    if (code == 3) {
                        heroStats[6] = 0;
                    }
                    if (code == 1) {
                        moveSelection();
                        int keyType;
                        if (((keyType = Config.readKey()) != 18) && (keyType != 5) && (keyType != 11)) {
                            if (keyType == 19) {
                                cameraLimit = 4;
                                defaultScreen = 11;
                            }
                        } else if ((auxArray[playerIndex] & 0xfffffff) == 13) {
                            introShown = !introShown;
                            if (!introShown) {
                                clearChannels();
                            } else {
                                playEffect(7, 1);
                            }
                            needsRedraw = true;
                        } else if ((auxArray[playerIndex] & 0xfffffff) == 12) {
                            introPending = !introPending;
                            if (introPending) {
                                clearChannels();
                            }
                            needsRedraw = true;
                            // An interrupted sleep is ignored and the toggle stands.
                            try {
                                Thread.sleep(200L);
                            } catch (Exception ex) {
                            }
                            selectTrack(9);
                        }
                        updateTransition(true);
                    }
                    if ((code == 2) && (needsRedraw || Config.forceRepaint)) {
                        if (!errorShown) {
                            drawBackground(Config.graphics, 11);
                            if (!dialogVisible) {
                                drawList(10);
                                int viewW = Config.canvasWidth;
                                int viewH = Config.canvasHeight;
                                Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                            }
                        } else {
                            Config.graphics.setColor(0);
                            int screenW = ScreenLayout.screenWidth;
                            int screenH = ScreenLayout.screenHeight;
                            Config.clipArea(Config.graphics, 0, 0, screenW, screenH);
                            int screenW2 = ScreenLayout.screenWidth;
                            int screenH2 = ScreenLayout.screenHeight;
                            Config.fillArea(Config.graphics, 0, 0, screenW2, screenH2);
                            Config.graphics.setColor(2171169);
                            Config.graphics.fillRect(0, 24, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 24 - 20);
                            Config.graphics.setColor(13030616);
                            Config.graphics.drawRect(0, 24, ScreenLayout.screenWidth, 0);
                            Config.graphics.drawRect(0, ScreenLayout.screenHeight - 20, ScreenLayout.screenWidth, 0);
                            drawTitle(11);
                            drawList(10);
                            int screenW3 = ScreenLayout.screenWidth;
                            int screenH3 = ScreenLayout.screenHeight;
                            Config.clipArea(Config.graphics, 0, 0, screenW3, screenH3);
                        }
                    }
                    if (code == 4) {
                        needsRedraw = true;
                    }
                    break;
                case 14:
                    if (code == 0) {
                        // Two-row screen that starts on row 0 or 1 depending on confirmPending.
                        // Any choice, and key 19, return to state 11.
                        setItems(-1, keyCodesI, 6);
                        playerIndex = confirmPending ? 0
                                : 1;
                        setDrawSlots(0, 2, false);
                        menuPhase = 1;
                        introProgress = 0;
                        needsRedraw = true;
                    }
                    if (code == 1) {
                        moveSelection();
                        int keyType;
                        if (((keyType = Config.readKey()) != 18) && (keyType != 5) && (keyType != 11)) {
                            if (keyType == 19) {
                                cameraLimit = 4;
                                defaultScreen = 11;
                            }
                        } else {
                            cameraLimit = 4;
                            defaultScreen = 11;
                            selectTrack(9);
                        }
                        updateTransition(true);
                    }
                    if ((code == 2) && (needsRedraw || Config.forceRepaint)) {
                        drawBackground(Config.graphics, 11);
                        drawList(10);
                        int viewW = Config.canvasWidth;
                        int viewH = Config.canvasHeight;
                        Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                    }
                    break;
                case 15:
                    onFrameEvent(code);
                    break;
                case 16:
                    // Same rows as state 11 but always without entry 56. Choosing entry 11 opens
                    // 11, other rows only run selectTrack(9), and key 19 goes back to 15.
                    if (code == 0) {
                        setItems(6, keyCodesJ, 6);
                        removeItem(56, true);
                        setDrawSlots(0, 2, false);
                        menuPhase = 1;
                        introProgress = 0;
                        needsRedraw = true;
                    }
                    if (code == 3) {
                        // Leaving stores the highlighted row in heroStats[6].
                        heroStats[6] = playerIndex;
                    }
                    if (code == 1) {
                        moveSelection();
                        int keyType;
                        if (((keyType = Config.readKey()) != 18) && (keyType != 5) && (keyType != 11)) {
                            if (keyType == 19) {
                                cameraLimit = 4;
                                defaultScreen = 15;
                            }
                        } else {
                            if ((auxArray[playerIndex] & 0xfffffff) == 11) {
                                cameraLimit = 4;
                                defaultScreen = 11;
                            }
                            selectTrack(9);
                        }
                        updateTransition(true);
                    }
                    if ((code == 2) && (needsRedraw || Config.forceRepaint)) {
                        // This screen has no background sprite: a black fill, title 50, then the
                        // list starting half a row below LIST_TOP.
                        Config.graphics.setColor(0);
                        Config.graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                        drawTitle(50);
                        drawList(LayoutMetrics.LIST_TOP + (LayoutMetrics.LIST_ROW_HEIGHT >> 1));
                        int viewW = Config.canvasWidth;
                        int viewH = Config.canvasHeight;
                        Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                    }
                    break;
                case 17:
                    if (code == 0) {
                        // Same two-row choice as state 14 without a title, returning to state 16
                        // for any choice or for key 19.
                        setItems(-1, keyCodesI, 6);
                        playerIndex = confirmPending ? 0
                                : 1;
                        setDrawSlots(0, 2, false);
                        menuPhase = 1;
                        introProgress = 0;
                        needsRedraw = true;
                    }
                    if (code == 1) {
                        moveSelection();
                        int keyType;
                        if (((keyType = Config.readKey()) != 18) && (keyType != 5) && (keyType != 11)) {
                            if (keyType == 19) {
                                cameraLimit = 4;
                                defaultScreen = 16;
                            }
                        } else {
                            cameraLimit = 4;
                            defaultScreen = 16;
                            selectTrack(9);
                        }
                        updateTransition(true);
                    }
                    if ((code == 2) && (needsRedraw || Config.forceRepaint)) {
                        Config.graphics.setColor(0);
                        Config.graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                        drawList(LayoutMetrics.LIST_TOP + (LayoutMetrics.LIST_ROW_HEIGHT >> 1));
                        int viewW = Config.canvasWidth;
                        int viewH = Config.canvasHeight;
                        Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                    }
                    break;
                case 18:
                    // All codes are handed to onPhaseChange.
                    onPhaseChange(code);
                    break;
                case 19:
                    if (code == 0) {
                        // Builds an offscreen image the size of the credits window and fills it
                        // with the panel colour; every paint copies it to y 30. Text 71 has the
                        // MIDlet-Version application property filled in, and the text starts 30
                        // pixels below the window (opIndex = 30 + CREDITS_HEIGHT).
                        creditsImage = Image.createImage(ScreenLayout.screenWidth, ScreenLayout.creditsHeight);
                        backBuffer = creditsImage.getGraphics();
                        backBuffer.setColor(2171169);
                        backBuffer.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.creditsHeight);
                        menuCursor = 0;
                        menuOffset = 0;
                        charsShown = 0;
                        menuLimit = 0;
                        // setDrawSlots gets 4, -1 when coming from a game and -1, 2 otherwise,
                        // matching the keys handled below: 18 after a game, 19 otherwise.
                        if (creditsFromGame) {
                            setDrawSlots(4, -1, false);
                        } else {
                            setDrawSlots(-1, 2, false);
                        }
                        titleText = Config.getText(71);
                        titleText = Config.formatText(titleText, Config.midlet.getAppProperty("MIDlet-Version"));
                        labelWidths = fonts[77].wrapText(titleText, ScreenLayout.scrollWidth, false);
                        textHeight = labelWidths[0];
                        opIndex = 30 + ScreenLayout.creditsHeight;
                        needsRedraw = true;
                    }
                    if (code == 1) {
                        // Key 19 opens state 11 unless the credits came from a game. After a game,
                        // key 18 opens state 24 when Ui.isAvailable() returns true, or else loads
                        // with menuPause towards state 6. Key 18 also clears the keys and the
                        // from-game flag.
                        int keyType = Config.peekKey();
                        int step = 2;
                        if (keyType == 19) {
                            if (!creditsFromGame) {
                                setActiveIndex(11);
                            }
                        } else if (!Config.isHeld(2) && !Config.isHeld(14)) {
                            if (keyType == 18) {
                                if (creditsFromGame && Ui.isAvailable()) {
                                    setActiveIndex(24);
                                } else if (creditsFromGame) {
                                    currentMenu = menuPause;
                                    defaultScreen = 6;
                                    setActiveIndex(4);
                                }
                                Config.clearKeys();
                                creditsFromGame = false;
                            }
                        } else {
                            // held scroll keys speed up the credits
                            step = 4;
                        }
                        // The text scrolls up by step until it has passed the top, that is, while
                        // opIndex > -textHeight. From 30 + CREDITS_HEIGHT at step 2, that takes
                        // about (30 + CREDITS_HEIGHT + textHeight) / 2 updates.
                        if (opIndex > -textHeight) {
                            opIndex -= step;
                        }
                        if (menuLimit >= textHeight + 5) {
                            menuLimit = 0;
                        }
                        // menuCursor wraps at CREDITS_HEIGHT, and menuOffset is its 16-pixel row,
                        // so a cursor of 40 is row 2. renderCreditsRow(77) runs when that row
                        // equals charsShown, which goes back to 0 at CREDITS_HEIGHT / 16.
                        if ((menuCursor += step) >= ScreenLayout.creditsHeight) {
                            menuCursor = 0;
                        }
                        menuOffset = menuCursor / 16;
                        if (charsShown == ScreenLayout.creditsHeight / 16) {
                            charsShown = 0;
                        }
                        if (menuOffset == charsShown) {
                            drawTextLine(77);
                        }
                        // When channel 0 has stopped and musicDelay is 0, the music restarts at
                        // once and the delay is set to 10. Otherwise the delay counts down, so
                        // later restarts wait 10 updates.
                        if (!Route.isPlaying(0)) {
                            if (musicDelay == 0) {
                                musicDelay = 10;
                                playEffect(0, 1);
                            } else {
                                musicDelay--;
                            }
                        }
                    }
                    if (code == 2) {
                        // Text 53 is drawn as the title above the credits window.
                        Config.graphics.setColor(0);
                        int viewW = Config.canvasWidth;
                        int screenH = ScreenLayout.screenHeight;
                        Config.fillArea(Config.graphics, 0, 0, viewW, screenH);
                        drawTitle(53);
                        int screenW = ScreenLayout.screenWidth;
                        int creditsH = ScreenLayout.creditsHeight;
                        Config.clipArea(Config.graphics, 0, 30, screenW, creditsH);
                        drawScrollingImage(creditsImage, 0, 30, ScreenLayout.screenWidth, ScreenLayout.creditsHeight);
                        Config.graphics.setColor(13030616);
                        Config.graphics.drawRect(0, 46, ScreenLayout.screenWidth, 0);
                        Config.graphics.drawRect(0, 30 + ScreenLayout.creditsHeight, ScreenLayout.screenWidth, 0);
                        Config.graphics.setColor(-4791576);
                        drawWipe(ScreenLayout.screenWidth / 2, ScreenLayout.screenHeight - 14, 1, 5);
                        // needsRedraw is raised on every paint, so the credits keep repainting
                        // whatever forceRepaint says, and flushRect pushes the frame at the end.
                        needsRedraw = true;
                        Config.flushRect(Config.graphics, 0, 0, Config.canvasWidth, Config.canvasHeight);
                    }
                    if (code == 3) {
                        // Releases the image, its Graphics, the wrap data and the title, then
                        // collects, so the credits memory is returned when the screen is left.
                        backBuffer = null;
                        creditsImage = null;
                        labelWidths = null;
                        titleText = null;
                        System.gc();
                        Config.clearKeys();
                    }
                    if (code == 4) {
                        animReverse = false;
                    }
                    if (code == 5) {
                        animReverse = true;
                    }
                    break;
                case 24:
                    if (code == 0) {
                        // Wraps text 111 to the full width once on entry and paints it centred on
                        // a black screen.
                        setDrawSlots(1, -1, false);
                        titleText = Config.getText(111);
                        labelWidths = fonts[77].wrapText(titleText, ScreenLayout.screenWidth, false);
                        needsRedraw = true;
                    }
                    if (code == 1) {
                        int keyType;
                        // Key 18, 5 or 11 opens state 9 and runs selectTrack(9).
                        if (((keyType = Config.peekKey()) == 18) || (keyType == 5) || (keyType == 11)) {
                            setActiveIndex(9);
                            selectTrack(9);
                        }
                    }
                    if ((code == 2) && (needsRedraw || Config.forceRepaint)) {
                        Config.graphics.setColor(0);
                        int screenW = ScreenLayout.screenWidth;
                        int screenH = ScreenLayout.screenHeight;
                        Config.fillArea(Config.graphics, 0, 0, screenW, screenH);
                        fonts[77].updateSlot(0);
                        fonts[77].drawWrapped(Config.graphics, titleText, labelWidths, ScreenLayout.centerX, ScreenLayout.centerY, 0, -1, 3, -1);
                    }
                    break;
                case 25:
                    if (code == 0) {
                        // After state 29, opens dialog 73 when a game was started from the menu,
                        // clearing that flag. Otherwise it blacks the screen and opens dialog 90,
                        // adding text 91 when the game was completed. From any other screen, it
                        // opens notice 70 with option 1.
                        panelDirty = true;
                        cameraLimit = 2;
                        if (lastScene == 29) {
                            if (levelLoaded) {
                                showDialog(73, -1);
                                levelLoaded = false;
                            } else {
                                Config.graphics.setColor(0);
                                int screenW = ScreenLayout.screenWidth;
                                int screenH = ScreenLayout.screenHeight;
                                Config.fillArea(Config.graphics, 0, 0, screenW, screenH);
                                showDialog(90, gameCompleted ? 91 : -1);
                            }
                        } else {
                            showNotice(70, 1, false);
                        }
                        menuPhase = 0;
                    }
                    if (code == 1) {
                        if (commandPending) {
                            commandPending = false;
                            // Notice 70 answered 0 or 2 leaves through a menuPause load to the
                            // main menu. Answer 1 restarts the level, counts a retry and clears
                            // the recorded key, touch and debug flag, then continues to the checks
                            // below.
                            if (actionCode == 70) {
                                if (actionArg == 0 || actionArg == 2) {
                                    currentMenu = menuPause;
                                    defaultScreen = 6;
                                    setActiveIndex(4);
                                    return;
                                }
                                if (actionArg == 1) {
                                    loadWorld(true);
                                    Actor.retryCount++;
                                    rightLabel = -1;
                                    leftLabel = -1;
                                    dialogLabels = false;
                                }
                            }
                            // Action 23, and any answer after state 29, also leave through the
                            // loading screen with menuPause. A completed game is saved first and
                            // sent to the credits (19) with creditsFromGame set.
                            if (actionCode == 23) {
                                currentMenu = menuPause;
                                defaultScreen = 6;
                                setActiveIndex(4);
                                return;
                            }
                            if (lastScene == 29) {
                                if (gameCompleted) {
                                    saveSettings();
                                    creditsFromGame = true;
                                    currentMenu = menuPause;
                                    defaultScreen = 19;
                                    setActiveIndex(4);
                                    gameCompleted = false;
                                    return;
                                }
                                currentMenu = menuPause;
                                defaultScreen = 6;
                                setActiveIndex(4);
                                return;
                            }
                            // Any other answer ends the update without updateTransition. Only when
                            // no answer is pending does updateTransition run.
                            break;
                        }
                        updateTransition(true);
                    }
                    break;
                case 26:
                    if (code == 1) {
                        // Updates do nothing until frameCount passes 3; the state then switches to
                        // 18 and startLevel runs. Codes other than update and paint go to
                        // onPhaseChange.
                        if (frameCount > 3) {
                            setActiveIndex(18);
                            refreshCamera();
                            return;
                        }
                        break;
                    }
                    if (code == 2) {
                        EntityUtils.rebuildBounds();
                        paintFrame();
                        Config.graphics.setColor(-16777216);
                        // Paint draws the scene, then fills a band frameCount * 24 pixels wide and
                        // the whole screen in the colour -16777216.
                        int coverW = frameCount * 24;
                        int screenH = ScreenLayout.screenHeight;
                        Config.fillArea(Config.graphics, 0, 0, coverW, screenH);
                        Config.graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                        return;
                    }
                    onPhaseChange(code);
                    break;
                case 27:
                    if (code == 0) {
                        // Entering only advances the demo one step.
                        drawLabels();
                        return;
                    }
                    if (code == 1) {
                        // Update sets Actor.autoPlay, advances the demo and runs the phase update.
                        // After 3 frames the state switches to 18, but this update still
                        // completes.
                        if (frameCount > 3) {
                            setActiveIndex(18);
                        }
                        Actor.autoPlay = true;
                        drawLabels();
                        onPhaseChange(code);
                        return;
                    }
                    if (code == 2) {
                        EntityUtils.rebuildBounds();
                        paintFrame();
                        Config.graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                        return;
                    }
                    // Leave, hide and show call Actor.release() before handing the code to
                    // onPhaseChange.
                    EntityUtils.resetFlags();
                    onPhaseChange(code);
                    break;
                case 28:
                    // All codes are handed to updateResults.
                    updateScene(code);
                    return;
                case 29:
                    handleResults(code);
                    break;
                case 30:
                    listScreen(code);
                    break;
                case 31:
                    if (code == 0) {
                        // Choosing any row opens state 30 with heroStats[1] cleared, and sets
                        // alternateMode when the row holds entry 97. Key 19 goes back to 11.
                        setItems(3, keyCodesF, 6);
                        setDrawSlots(0, 2, false);
                        menuPhase = 1;
                        introProgress = 0;
                        needsRedraw = true;
                    }
                    if (code == 3) {
                        // Leaving stores the row in heroStats[2] and sets heroStats[6] to 1, so
                        // state 11 returns to its second row.
                        heroStats[2] = playerIndex;
                        heroStats[6] = 1;
                    }
                    if (code == 1) {
                        moveSelection();
                        int keyType;
                        if (((keyType = Config.readKey()) != 18) && (keyType != 5) && (keyType != 11)) {
                            if (keyType == 19) {
                                cameraLimit = 4;
                                defaultScreen = 11;
                            }
                        } else {
                            cameraLimit = 4;
                            defaultScreen = 30;
                            showAltList = (auxArray[playerIndex] & 0xfffffff) == 97;
                            heroStats[1] = 0;
                            selectTrack(9);
                        }
                        updateTransition(true);
                    }
                    if ((code == 2) && (needsRedraw || Config.forceRepaint)) {
                        // drawBackground with 51 is used only outside busy mode. In busy mode, the
                        // frame and title 51 are drawn by hand just before the list.
                        if (!errorShown) {
                            drawBackground(Config.graphics, 51);
                        }
                        if (!dialogVisible) {
                            if (errorShown) {
                                Config.graphics.setColor(0);
                                int screenW = ScreenLayout.screenWidth;
                                int screenH = ScreenLayout.screenHeight;
                                Config.clipArea(Config.graphics, 0, 0, screenW, screenH);
                                int screenW2 = ScreenLayout.screenWidth;
                                int screenH2 = ScreenLayout.screenHeight;
                                Config.fillArea(Config.graphics, 0, 0, screenW2, screenH2);
                                Config.graphics.setColor(2171169);
                                Config.graphics.fillRect(0, 24, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 24 - 20);
                                Config.graphics.setColor(13030616);
                                Config.graphics.drawRect(0, 24, ScreenLayout.screenWidth, 0);
                                Config.graphics.drawRect(0, ScreenLayout.screenHeight - 20, ScreenLayout.screenWidth, 0);
                            }
                            if (errorShown) {
                                drawTitle(51);
                            }
                            drawList(10);
                            int screenW3 = ScreenLayout.screenWidth;
                            int screenH3 = ScreenLayout.screenHeight;
                            Config.clipArea(Config.graphics, 0, 0, screenW3, screenH3);
                        }
                    }
                    break;
                case 32:
                    if (code == 0) {
                        // Builds the rows from keyCodesD. Without a bonus, entry 37 is removed and
                        // fullRedraw is cleared. heroStats[13] is cleared on every entry.
                        setItems(13, keyCodesD, 6);
                        if (!bonusEnabled) {
                            removeItem(37, bonusEnabled);
                            fullRedraw = false;
                        } else {
                            fullRedraw = true;
                        }
                        setDrawSlots(0, 2, false);
                        menuPhase = 1;
                        introProgress = 0;
                        needsRedraw = true;
                        heroStats[13] = 0;
                    }
                    if (code == 3) {
                        // Leaving puts the main menu cursor on row 1 and sets fullRedraw.
                        heroStats[0] = 1;
                        fullRedraw = true;
                    }
                    if (code == 1) {
                        if (commandPending) {
                            commandPending = false;
                            introProgress = 0;
                            menuPhase = 1;
                            // Answers are handled as in the main menu for actions 59, 112 and 113;
                            // a confirmed reset here also clears fullRedraw.
                            if ((actionCode == 59) && (actionArg == 1)) {
                                resetSettings();
                                saveSettings();
                                fullRedraw = false;
                                if (levelLoaded) {
                                    cameraLimit = 1;
                                    defaultScreen = 18;
                                    currentMenu = codeTable;
                                    levelIndex = 0;
                                    levelLoaded = true;
                                    heroStats[1] = 0;
                                    break;
                                }
                                setActiveIndex(7);
                                levelIndex = 0;
                                heroStats[1] = 0;
                                return;
                            }
                            if (((actionCode == 112) || (actionCode == 113)) && (actionArg == 1)) {
                                if (actionCode == 112) {
                                    animStep = 0;
                                }
                                levelIndex = 0;
                                dialogVisible = false;
                                levelLoaded = false;
                                heroStats[1] = 0;
                                bonusEnabled = false;
                                setActiveIndex(7);
                                inputIndex = 0;
                                saveSettings();
                                return;
                            }
                        } else {
                            moveSelection();
                            int keyType;
                            if (((keyType = Config.readKey()) != 18) && (keyType != 5) && (keyType != 11)) {
                                if (keyType == 19) {
                                    cameraLimit = 4;
                                    defaultScreen = 6;
                                }
                            } else if ((auxArray[playerIndex] & 0xfffffff) == 45) {
                                if (cameraLimit == 2) {
                                    break;
                                }
                                if (bonusEnabled) {
                                    cameraLimit = 2;
                                    showNotice(112, 0, false);
                                } else {
                                    cameraLimit = 4;
                                    defaultScreen = 7;
                                    levelIndex = 0;
                                    heroStats[1] = 0;
                                    inputIndex = 0;
                                    saveSettings();
                                }
                            } else if ((auxArray[playerIndex] & 0xfffffff) == 37) {
                                cameraLimit = 4;
                                defaultScreen = 8;
                                heroStats[2] = inputIndex > 6 ? 6 : inputIndex;
                            }
                        }
                        updateTransition(true);
                    }
                    if ((code == 2) && (needsRedraw || Config.forceRepaint)) {
                        drawBackground(Config.graphics, 131);
                        if (!dialogVisible) {
                            drawList(10);
                            int viewW = Config.canvasWidth;
                            int viewH = Config.canvasHeight;
                            Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                        }
                    }
                    if (code == 4) {
                        needsRedraw = true;
                    }
                    break;
                // States with no case, such as 10, 13 and 20 to 23, ignore every event.
                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    /*
     * Runs a load script one step per call and holds the game's shared static state. resetScript
     * points opIndex at the first code in currentMenu. runOpcode executes one code per call and moves
     * on, unless a multi-frame step keeps stepPending set, and tryFinishStep switches to defaultScreen
     * once the last code has run. The codes load resources, build sprites and lookup tables, tear down
     * actor and level data and read saved settings. The rest packs actor and sound state into the
     * actorData and messageData byte buffers, builds layered sprites from a per-level byte of four
     * 2-bit fields, and draws the two corner labels with fonts[77].
     */

    /**
     * Assigns the left and right corner slots. When RuntimeFlags.profilingDisabled is set the two
     * swap, so first goes to the right corner (rightLabel) and second to the left.
     */
    private static void setDrawSlots(final int first, final int second, final boolean dialogLabels) {
        if (RuntimeFlags.profilingDisabled) {
            Game.leftLabel = second;
            Game.rightLabel = first;
        }
        else {
            Game.leftLabel = first;
            Game.rightLabel = second;
        }
        Game.dialogLabels = dialogLabels;
    }

    private static void drawHud() {
        // Nothing is drawn until opcode 31 has built fonts[77] and needsRedraw is set.
        if (Game.fonts == null || Game.fonts[77] == null || !Game.needsRedraw) {
            return;
        }
        Game.fonts[77].updateSlot(0);
        // Labels sit one line above cornerY, using the offset fonts[77] reports for index 1 after
        // variant 0 is selected.
        final int lineHeight = Game.fonts[77].getLineHeight(1);
        if (Game.leftLabel != -1) {
            if (Game.leftLabel == -2) {
                // The triangle is hidden when int slot 18 of the first display item equals 458752
                // or while state is 26. displayItems must be non-null here, and opcode 22 sets it
                // to null.
                if (((int[])Actor.player[0])[18] != 458752 && Game.state != 26) {
                    Config.graphics.setColor(16777215);
                    // The six values read as three x,y corners: a triangle 10 pixels wide spanning
                    // x 4 to 14, with its point at x 9, one pixel above cornerY.
                    Config.fillPolygon(4, ScreenLayout.cornerY - 10 + 1, 14, ScreenLayout.cornerY - 10 + 1, 9, ScreenLayout.cornerY - 1);
                }
            }
            else {
                // The left label passes 20 and the right one 24, the same values as Graphics
                // TOP|LEFT and TOP|RIGHT.
                Game.fonts[77].drawString(Config.graphics, Config.getText(Game.leftLabel), 4, ScreenLayout.cornerY - lineHeight, 20);
            }
        }
        if (Game.rightLabel != -1) {
            if (Game.rightLabel == -2) {
                // Same hide rule as the left triangle; returning here only ends drawHud, which has
                // nothing left to draw.
                if (((int[])Actor.player[0])[18] == 458752 || Game.state == 26) {
                    return;
                }
                Config.graphics.setColor(16777215);
                // Mirror of the left triangle, spanning the 10 pixels that end 3 pixels before
                // screenWidth.
                Config.fillPolygon(ScreenLayout.screenWidth - 10 - 3, ScreenLayout.cornerY - 10, ScreenLayout.screenWidth - 3, ScreenLayout.cornerY - 10, ScreenLayout.screenWidth - 5 - 3, ScreenLayout.cornerY - 2);
            }
            else {
                Game.fonts[77].drawString(Config.graphics, Config.getText(Game.rightLabel), ScreenLayout.cornerX, ScreenLayout.cornerY - lineHeight, 24);
            }
        }
    }

    /**
     * Call after currentMenu is set and before runOpcode, which reads currentMenu[opIndex]. It
     * also clears stepPending, so a new script never starts partway through a multi-frame step.
     */
    private static void resetScript() {
        Game.finished = false;
        Game.loaded = true;
        Game.opIndex = 0;
        Game.opCount = Game.currentMenu.length;
        Game.stepPending = false;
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
                    Config.closePack();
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
                        loadResource = findNextActiveSlot(loadResource + 1);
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
                    Route.clearLayer(0, true);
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
                    Game.fonts[77].loadData((short[])Config.readArray(2));
                    break;
                }
                case 33: {
                    Config.loadResource("/5");
                    // Mask 1 with both flags true gives a finished sprite with layer 0 only.
                    Game.activeSprite = buildSprite(0, 1, true, true);
                    Config.closePack();
                    saveSettings();
                    break;
                }
                case 34: {
                    Config.loadResource("/5");
                    Config.readBlock(1);
                    Config.closePack();
                    Ui.drawScreen(GloftMIB3.instance, Config.display, Config.canvasWidth, Config.canvasHeight);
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
                    loadLayers(block2);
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
                        if ((bytes = Config.loadRecord("MIB3_COMMON")) != null && bytes.length >= 16 && bytes[0] == 1) {
                            Game.animIndex = bytes[1];
                            // Bytes are signed, so only values 1 to 127 count as on; a byte of
                            // 0x80 or above reads as negative and counts as off.
                            bonusEnabled = bytes[13] > 0;
                            Game.animIndex = Game.configInts[0];
                            Game.loadPending = bytes[15] > 0;
                            Game.animStep = bytes[9];
                            Game.animSpeed = bytes[12];
                            try {
                                Route.setVolume(bytes[5]);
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
                    if (!Game.stepPending) {
                        Game.stepPending = true;
                        Game.stepTotal = countPendingEntries();
                        new StringBuffer().append("[0/").append(Game.stepTotal).append("] - EXECUTE SOUND REQUESTS");
                    }
                    // The step repeats while loadPendingEntries returns true, because stepPending
                    // then keeps opIndex fixed at the tail.
                    Game.stepPending = loadPendingEntries();
                    break;
                }
                case 140: {
                    if (!Game.stepPending) {
                        Game.stepPending = true;
                        Game.stepTotal = countLoadedSlots();
                        new StringBuffer().append("[0/").append(Game.stepTotal).append("] - EXECUTE SPRITE REQUESTS");
                    }
                    // Example: if drainSprites returns true on three calls and false on the
                    // fourth, stepProgress counts 1, 2 and 3, and the fourth call advances opIndex and
                    // clears stepProgress.
                    Game.stepPending = drainSprites();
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
                    Actor.player = null;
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
                    Route.setVolume(100);
                    for (int n37 = 0; n37 < 23; ++n37) {
                        final int n38 = n37;
                        loadResource = 0;
                        final int n39 = n37;
                        if (!Route.isLoaded(n37)) {
                            // Of the 23 reserved routes, each one that is not loaded gets its
                            // soundRequests byte set to 1; loaded routes keep their old value.
                            Game.soundRequests[n39] = 1;
                        }
                    }
                    break;
                }
                case 42: {
                    // Both sprites take the same argument array. Only the result for 500 is kept,
                    // and serializeObject skips that object.
                    final int[] array = { -10, 0, 0, -1, 768, 0 };
                    Actor.spawn(501, array);
                    Game.currentObjects = Actor.spawn(500, array);
                    // Needs bootData from opcode 54 or 40.
                    parseScript(Game.bootData);
                    break;
                }
                case 43: {
                    buildLayerMask();
                    break;
                }
                case 56: {
                    Route.setRect(Config.canvasWidth, Config.canvasHeight - 86 + 40, 20, 20);
                    Route.setupLayer(0, new byte[] { 1, 1, 1, 1 }, null, null, null, true, 16, 0, 0);
                    break;
                }
                case 41: {
                    final byte[] block3 = Config.readBlock(2);
                    // Passes spriteList[0], which is whatever buildLayerMask (opcode 43) last
                    // built, or null after opcode 21.
                    Route.setupLayer(0, block3, Config.readBlock(3), null, Game.spriteList[0], true, 16, 0, 0);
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
        // While stepPending is set, the same opcode runs again and stepProgress counts its frames.
        // Otherwise opIndex moves on, stepProgress resets, and finished is set after the last code.
        // Once finished, later calls change nothing here.
        if (!Game.finished) {
            if (Game.stepPending) {
                ++Game.stepProgress;
            }
            else {
                ++Game.opIndex;
                Game.stepProgress = 0;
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
     * because a negative value never shifts down to 0. The build is finished only when b and b2
     * are both true.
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
            sprite.finishBuild(true);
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
        final int variant = Game.levelPalettes[Game.levelIndex] & 0x3;
        if (Game.spriteList[0] != null) {
            Game.spriteList[0].updateSlot(variant);
        }
    }

    /**
     * Uses bits 6-7, which is 3 for 0xE4; spriteList[0] must be non-null.
     */
    public static void applyLayerB() {
        final int variant = (Game.levelPalettes[Game.levelIndex] & 0xFF) >> 6 & 0x3;
        Game.spriteList[0].updateSlot(variant);
    }

    /**
     * Uses bits 2-3, which is 1 for 0xE4; spriteList[0] must be non-null.
     */
    public static void applyLayerC() {
        final int variant = (Game.levelPalettes[Game.levelIndex] & 0xFF) >> 2 & 0x3;
        Game.spriteList[0].updateSlot(variant);
    }

    /**
     * Sets one mask bit for each distinct value among the four 2-bit fields, so only those layers
     * are built. 0xE4 holds 0, 1, 2 and 3 and gives mask 15, while 0x00 gives mask 1. The new
     * sprite starts on the bits 0-1 variant, and System.gc follows the replacement of the previous
     * spriteList[0].
     */
    private static void buildLayerMask() {
        final int variant0 = Game.levelPalettes[Game.levelIndex] & 0x3;
        final int variant1 = (Game.levelPalettes[Game.levelIndex] & 0xFF) >> 2 & 0x3;
        final int variant2 = (Game.levelPalettes[Game.levelIndex] & 0xFF) >> 4 & 0x3;
        final int variant3 = (Game.levelPalettes[Game.levelIndex] & 0xFF) >> 6 & 0x3;
        int n4 = 0;
        for (int i = 0; i < 4; ++i) {
            if (i == variant0 || i == variant3 || i == variant1 || i == variant2) {
                n4 |= 1 << i;
            }
        }
        Game.spriteList[0] = buildSprite(0, n4, true, true);
        Game.spriteList[0].updateSlot(variant0);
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
        final int n = MapData.objectFlags[((int[])array[0])[5]];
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
            Config.writeShort(Game.actorData, Game.dataOffset, (short)Actor.getRouteId(array));
            Game.dataOffset += 2;
            Config.writeShort(Game.actorData, Game.dataOffset, (short)((Route)array[10]).frame);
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
        Game.messageCount = 0;
    }

    /**
     * Builds a 6-byte record: a short from slot 6, then slot 16 narrowed to short and written as
     * an int. It copies the record into messageData at messageCount * 6, so the third record (messageCount
     * 2) fills bytes 12 to 17.
     */
    public static void serializeSound(final Object[] array) {
        final byte[] array2 = new byte[6];
        Config.writeShort(array2, 0, (short)((int[])array[0])[6]);
        Config.writeInt(array2, 2, (short)((int[])array[0])[16]);
        System.arraycopy(array2, 0, Game.messageData, Game.messageCount++ * 6, 6);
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

    /*
     * Manages sprite slots, route entries, scrolling menus, message boxes, stored settings and sound
     * playback, all through static fields shared by every method. Sprite work is two-step:
     * setSlotState records a load or release request with a 16-bit part mask in entryFlags and
     * slotParts, and updateSlot later carries it out on fonts. The 23-entry soundRequests table
     * drives Route loads and unloads the same way through loadPendingEntries and prepareEntry. Menus
     * are installed by setItems, moved by moveSelection and painted by drawList using drawPanel and
     * drawWipe. Messages are wrapped and measured up front by showMessage, showText or showNotice, so
     * messageHeight is ready before drawing.
     */

  // Flag bits: 1 = load requested, 2 = release requested, 4 = busy; 8, 0x10, 0x20 are load options.
  private static boolean updateSlot(int slot) {
    // Returns true after a release or while the busy bit is set, so callers can tell the slot
    // still needed work.
    boolean changed = false;
    if ((entryFlags[slot] & 0x1) != 0) {
      // If a sprite already exists, it is not built again: it gets the requested parts it lacks.
      if (fonts[slot] == null) {
        boolean flag2 = (entryFlags[slot] & 0x8) != 0;
        boolean flag3 = (entryFlags[slot] & 0x10) != 0;

        fonts[slot] = buildSprite(slot, slotParts[slot], flag2, flag3);
      } else if ((entryFlags[slot] & 0x8) != 0) {
        int missing = slotParts[slot] & 0xFFFF & ~getSlotMask(slot);
        for (int ci = 0; ci < 16; ci++) {
          if ((missing & 1 << ci) != 0) {
            fonts[slot].addLayer(ci, 0, -1, -1);
          }
        }
      }
      // Clears the three request bits but keeps the option bits 8, 0x10 and 0x20 for later
      // calls.
      entryFlags[slot] = (byte)(entryFlags[slot] & 0xFFFFFFF8);
    } else if ((entryFlags[slot] & 0x2) != 0) {
      if ((slotParts[slot] & 0xFFFF) == 65535) {
        fonts[slot].release();
        fonts[slot] = null;
        entryFlags[slot] = 0;
      } else {
        // Only parts that are both requested and loaded are released: loaded 0b0110 with request
        // 0b0011 releases part 1 only.
        int mask = getSlotMask(slot);
        for (int ci = 0; ci < 16; ci++) {
          if ((mask & slotParts[slot] & 1 << ci) != 0) {
            fonts[slot].releasePart(ci, -1);
          }
        }
        entryFlags[slot] = (byte)(entryFlags[slot] & 0xFFFFFFFD);
      }

      // The mask is cleared after any kind of release, so a later request starts from empty.
      slotParts[slot] = 0;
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
    slotParts[slot] = (short)mask;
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
    if (soundRequests[entry] == 0) {
      return true;
    }if ((soundRequests[entry] & 0x5) != 0) {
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
        soundRequests[entry] &= -2;
      } catch (Exception e) {
      }
    } else if ((soundRequests[entry] & 0xA) != 0) {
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
      if (soundRequests[i] != 0) {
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
      if ((soundRequests[i] & 0x1) != 0) {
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
    // stored value past the last row resets to 0.
    if ((playerIndex = selectedIndex < 0 ? 0 : heroStats[selectedIndex]) >= itemCount) {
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
      if (playerIndex >= itemCount) {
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
      (menuPhase == 0)) {
      menuPhase = -1;
    }

    if (menuPhase > 0) {
      introProgress += frameTime;
      needsRedraw = true;
      // Returns true once a fade-in completes.
      if (introProgress > 300) {
        introProgress = 300;
        menuPhase = 0;
        active = true;
      }
    } else if (menuPhase < 0) {
      introProgress -= frameTime;
      needsRedraw = true;
      if (introProgress <= 0) {
        introProgress = 0;
        menuPhase = 0;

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
          menuPhase = 1;
        }
        else if (cameraLimit == 3) {
          dialogVisible = false;
          menuPhase = 1;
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

    fonts[77].drawString(graphics, text, ScreenLayout.screenWidth / 2, 11, 3);

    fonts[77].updateSlot(flip);
  }

  private static void drawList(int top) {
    int rows = itemCount < visibleRows ? itemCount : visibleRows;
    // Rows are 36 apart and the first row is placed so the list centres on screenHalfHeight: 3
    // rows with a half height of 160 give y values 124, 160 and 196.
    int y = ScreenLayout.screenHalfHeight - (rows - 1) * 18 + top;

    if (fullRedraw) {
      graphics.setColor(-4791576);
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
          drawPanel(graphics, halfWidth, y + (rowHeight2 >> 1), false);
        }
        else if (i + firstVisible == playerIndex) {
          fonts[77].updateSlot(0);

          if ((auxArray[idx] & 0x20000000) == 536870912) {
            fonts[77].updateSlot(3);
          }

          drawPanel(graphics, ScreenLayout.screenWidth / 2, y + (rowHeight2 >> 1), true);
        }
        else {
          fonts[77].updateSlot(1);

          if ((auxArray[idx] & 0x20000000) == 536870912) {
            fonts[77].updateSlot(3);
          }

          drawPanel(graphics, ScreenLayout.screenWidth / 2, y + (rowHeight2 >> 1), false);
        }

        fonts[77].drawString(graphics, text.toUpperCase(), halfWidth, y, 3);

        if (state == 6) {
          y += 36;
        }
        else
          y += 36 + (errorShown ? -5 : 0);
      }
    }
    // Undoes the last step so y marks the last drawn row for the down arrow.
    y -= state == 6 ? 36 : 36 + (errorShown ? -5 : 0);

    if (fullRedraw) {
      graphics.setColor(-4791576);
      drawWipe(ScreenLayout.screenWidth / 2, y + 18 + 2, 1, 5);
    }
  }

  private static void showDialog(int id, int id2)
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
    byte[] data = loadRecord("MIB3_COMMON");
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

  static void saveRecords() {
    try {
      // Stores the key buffer under a record separate from the settings.
      saveBytes("MIB3_RECORD", Actor.keyBuffer);
      // and, after a checkpoint, the actors and objects it saved, which Continue reads back
      if (actorData != null && messageData != null) {
        saveBytes("MIB3_ACTOR", actorData);
        saveBytes("MIB3_MESSAGE", messageData);
      }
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
        drawLine(graphics, x1, y1, x1, y2);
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
        drawLine(graphics, x1, y1, x2, y1);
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
        activeSprite.drawFrame(gfx, 1, ScreenLayout.screenWidth / 2, ScreenLayout.screenHeight / 2, 0, 0, 0);
      else
        activeSprite.drawFrame(gfx, 2, ScreenLayout.screenWidth / 2, ScreenLayout.screenHeight / 2, 0, 0, 0);
    }
    graphics.setColor(2171169);

    // The box is 36 pixels per visible row plus 45, and 20 more with a title: 4 rows with a title
    // give 209.
    int boxHeight = 18 * 2 * (itemCount < visibleRows ? itemCount : visibleRows) + 50 - 5;
    if (title != -1) {
      boxHeight += 20;
    }

    clipArea(graphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);

    if (dialogVisible)
    {
      // The dialog box is 200 wide, centred on a 198-wide column, and drawn 8 pixels shorter than
      // boxHeight.
      fillArea(graphics, (ScreenLayout.screenWidth - 198) / 2 - 2, (ScreenLayout.screenHeight - boxHeight) / 2, 198 + 2, boxHeight - 8);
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
      int clip = getClipX(graphics);

      if ((state != 15) && (!errorShown) && (!dialogVisible))
      {
        if (clip <= (ScreenLayout.screenWidth - 198) / 2) {
          clipArea(graphics, (ScreenLayout.screenWidth - 198) / 2 - 2, 0, 198 + 2 + 2, ScreenLayout.screenHeight);
        }
      }
      else if ((dialogVisible) &&
        (clip <= (ScreenLayout.screenWidth - 198) / 2)) {
        clipArea(graphics, (ScreenLayout.screenWidth - 198) / 2 - 2, 0, 198 + 2, ScreenLayout.screenHeight);
      }

      // Dialog and error modes draw a full-width bar, then restore the full-screen clip and return
      // without the sprite frame.
      if ((dialogVisible) || (errorShown))
      {
        drawFramedPanel(gfx, 6, y - 10 - 5, ScreenLayout.screenWidth - 12, 20, 14674670, 4958157, -1, 1, 2);

        if (errorShown) {
          graphics.setColor(13495536);
          drawRect(graphics, 6, y - 10 - 5 - 1, ScreenLayout.screenWidth - 12, 20);
        }
        clipArea(graphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        return;
      }
      if (state != 15) {
        fonts[72].drawFrame(gfx, 1, x, y - 5, 0, 0, 0);
      }
    }
    else {
      // Unselected rows in dialog, error or state 15 modes draw nothing, except in error mode
      // without a dialog, which draws a filled bar with an outline.
      if ((dialogVisible) || (errorShown) ||
        (state == 15))
      {
        if ((errorShown) && (!dialogVisible)) {
          graphics.setColor(1118515);
          fillArea(graphics, 6, y - 10 - 5, ScreenLayout.screenWidth - 12, 20);
          graphics.setColor(13495536);
          drawRect(graphics, 6, y - 10 - 5 - 1, ScreenLayout.screenWidth - 12, 20);
        }
        return;
      }
      // Frame 0 of sprite 72 is the unselected row, and frame 1, drawn above, is the selected row.
      fonts[72].drawFrame(gfx, 0, x, y - 5, 0, 0, 0);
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

    // Outside state 12, a track starts when the channel is idle, or when its trackPriorities value is
    // lower than that of the current track. In state 12 it always plays with its tileFlags value
    // and currentTrack is left unchanged.
    if (state != 12)
    {
      // 400 is the started state of the channel's player.
      if ((Route.getPlayer(channel) == null) || (Route.getState(channel) != Player.STARTED))
      {
        currentTrack = trackId;
        Route.play(channel, trackId, 1, 100, TileTables.trackPriorities[trackId]);
      } else if (TileTables.trackPriorities[trackId] < TileTables.trackPriorities[currentTrack])
      {
        currentTrack = trackId;
        Route.play(channel, trackId, 1, 100, TileTables.trackPriorities[trackId]);
      }
    }
    else Route.play(channel, trackId, 1, 100, TileTables.tileFlags[trackId]);
  }

  private static void clearChannels()
  {
    Route.stop(0);
    Route.stop(1);
  }

    /*
     * Draws each play frame, moves the camera, loads level scripts and runs the title menu. paintFrame
     * draws actors under a clip chosen from state. It redraws the 46-pixel status panel only when a
     * tracked value has changed, then layers overlays on top. updateCamera reads a target request from
     * cameraState, eases toward it, clamps the view to the map, adds shake and publishes the view
     * rectangle into colorTable. It then resets the request, so callers must call saveCameraState
     * again before every update. parseScript and markReachableOpcodes walk the same record layout of
     * opcode, id, arguments and counted shorts.
     */

    /**
     * needsRedraw is set on every frame, so updateMenu's draw action always runs at least once
     * after any paint.
     */
    private void paintFrame() {
        needsRedraw = true;
        // In blackout the whole screen is filled black and the actors and panel are skipped, but
        // the overlays below still draw.
        if (blackout) {
            int screenW = ScreenLayout.screenWidth;
            int screenH = ScreenLayout.screenHeight;
            Config.clipArea(Config.graphics, 0, 0, screenW, screenH);
            Config.graphics.setColor(0);
            Config.graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        } else {
            // Full-screen states clip the whole screen only when a full repaint is pending. State
            // 28 clips a band 180 high starting at y 55. All other states clip below the 46-pixel
            // panel, so actors never paint over it.
            if (isSceneRunning() && Config.forceRepaint) {
                int screenW = ScreenLayout.screenWidth;
                int screenH = ScreenLayout.screenHeight;
                Config.clipArea(Config.graphics, 0, 0, screenW, screenH);
            } else if (state == 28) {
                int screenW = ScreenLayout.screenWidth;
                Config.clipArea(Config.graphics, 0, 55, screenW, 180);
            } else {
                int screenW = ScreenLayout.screenWidth;
                int areaH = ScreenLayout.screenHeight - 46;
                Config.clipArea(Config.graphics, 0, 46, screenW, areaH);
            }
            Actor.renderAll();
            int screenW = ScreenLayout.screenWidth;
            int screenH = ScreenLayout.screenHeight;
            // The clip is widened back to full screen before the panel code, which draws from y 0.
            Config.clipArea(Config.graphics, 0, 0, screenW, screenH);
            if (Config.forceRepaint) {
                panelDirty = true;
            }
            Graphics gfx = Config.graphics;
            Object[] items;
            int hp;
            // hp is health in tenths, floored at 0. It is raised to 1 while any health remains:
            // health 7 gives 7 / 10 = 0, then 1, so one segment stays until health is truly zero.
            if ((hp = Actor.getHealth(items = Actor.player) / 10) < 0) {
                hp = 0;
            }
            if (Actor.getHealth(items) > 0 && hp == 0) {
                hp = 1;
            }
            // The status panel is only redrawn when something shown on it changed
            if (panelDirty || Actor.hitFlash > 0 || lastCoins != Actor.getHealth(items) || ((int[]) Actor.player[6])[10] != lastHealth
                    || ((int[]) Actor.player[6])[36] != lastAmmo
                    || Actor.hudChanged) {
                Actor.hudChanged = false;
                lastCoins = Actor.getHealth(items);
                Config.graphics.setColor(0);
                int panelW = ScreenLayout.screenWidth;
                Config.fillArea(Config.graphics, 0, 0, panelW, 46);
                Config.graphics.setColor(585976);
                gfx.drawLine(0, 45, ScreenLayout.screenWidth, 45);
                // Each tenth is 2 pixels wide. Max health 100 gives speedBar 10, a 20-pixel bar at
                // x 17 inside an outline from x 16. The fill is clipped to barPx, so hp 4 shows
                // only 8 of those 20 pixels.
                int speedBar = Actor.getMaxHealth(items) / 10;
                Sprite sprite = fonts[26];
                Graphics gfxA = gfx;
                Sprite spriteCopy = sprite;
                sprite.drawFrame(gfxA, 0, 185, 7, 0, 0, 0);
                int speedPx = speedBar << 1;
                int barPx = hp << 1;
                Config.graphics.setColor(601680);
                Config.fillArea(Config.graphics, 16, 5, speedPx + 2, 5);
                Config.graphics.setColor(4235512);
                Config.drawRect(Config.graphics, 16, 5, speedPx + 1, 4);
                // The current clip is saved because the fill and blink segments narrow it; it is
                // restored after the blink loop.
                int clipX = Config.getClipX(Config.graphics);
                int clipY = Config.getClipY(Config.graphics);
                int clipW = Config.getClipWidth(Config.graphics);
                int clipH = Config.getClipHeight(Config.graphics);
                Config.graphics.setColor(4249840);
                Config.clipArea(Config.graphics, 17, 6, barPx, 3);
                Config.fillArea(Config.graphics, 17, 6, speedPx, 3);
                // A drop from 7 to 4 sets blinkCount to 3. Those three 2-pixel segments just right
                // of the remaining bar flash on even hitFlash values. No drop is recorded on the
                // first draw, when previousCount is 0.
                if (hp < previousCount && previousCount != 0) {
                    blinkCount = previousCount - hp;
                }
                if (Actor.hitFlash > 0) {
                    for (int blinkIdx = 0; blinkIdx < blinkCount; blinkIdx++) {
                        if ((Actor.hitFlash & 1) == 0) {
                            Config.graphics.setColor(16671541);
                            Config.clipArea(Config.graphics, 17 + (hp + blinkIdx << 1), 6, 2, 3);
                            Config.fillArea(Config.graphics, 17 + (hp + blinkIdx << 1), 6, 2, 3);
                            int fillW = ScreenLayout.screenWidth;
                            int fillH = ScreenLayout.screenHeight;
                            Config.clipArea(Config.graphics, 0, 0, fillW, fillH);
                            Config.graphics.setColor(65280);
                            Config.drawRect(Config.graphics, 16, 5, speedPx + 1, 4);
                        }
                    }
                }
                Config.clipArea(Config.graphics, clipX, clipY, clipW, clipH);
                // previousCount only advances when the panel redraws, so the next drop is measured
                // from the last drawn length.
                previousCount = hp;
                Sprite sprite2 = fonts[77];
                int healthVal = ((int[]) Actor.player[6])[10];
                Graphics gfxB = gfx;
                Sprite sprite2Alias = sprite2;
                sprite2.drawNumber(gfxB, healthVal, 10, 0, 200, 4, 0, true);
                lastHealth = ((int[]) Actor.player[6])[10];
                Sprite.cacheKeyA = -1;
                Sprite.cacheKeyB = -1;
                int frameIdx;
                // The icon frame comes from displayItems[6][35]: 0 picks frame 3, 1 picks frame 1
                // and anything else picks frame 0. The frame is right-aligned to x 65 and centred
                // on y 26.
                if (((int[]) Actor.player[6])[35] == 0) {
                    frameIdx = 3;
                } else if (((int[]) Actor.player[6])[35] == 1) {
                    frameIdx = 1;
                } else {
                    frameIdx = 0;
                }
                // The frame index of fonts[66] is saved and restored, so drawing the icon leaves
                // that sprite's own frame state unchanged.
                int savedFrame = fonts[66].getSlot();
                fonts[66].updateSlot(0);
                Sprite sprite3 = fonts[66];
                int xPos = 65 - fonts[66].getFrameWidth(frameIdx);
                int yPos = 26 - (fonts[66].getFrameHeight(frameIdx) >> 1);
                int frameNo = frameIdx;
                Graphics gfxC = gfx;
                Sprite sprite3Alias = sprite3;
                sprite3.drawFrame(gfxC, frameNo, xPos, yPos, 0, 0, 0);
                fonts[66].updateSlot(savedFrame);
                // The number at [36] is drawn only when [35] is nonzero. lastAmmo is updated
                // either way, so change detection stays in step.
                if (((int[]) Actor.player[6])[35] != 0) {
                    Sprite sprite4 = fonts[77];
                    int coinsVal = ((int[]) Actor.player[6])[36];
                    Graphics gfxD = gfx;
                    Sprite sprite4Alias = sprite4;
                    sprite4.drawNumber(gfxD, coinsVal, 10, 0, 75, 22, 0, true);
                }
                lastAmmo = ((int[]) Actor.player[6])[36];
                panelDirty = false;
            }
            Object[] launch;
            // launchArgs is cleared when the entry carries flag 32 or 4096, but the local copy is
            // still processed this frame. Entries whose type at [0][5] is 56 get updateSpecial.
            if ((launch = launchArgs) != null) {
                if (Actor.testFlag(launch, 32) || Actor.testFlag(launch, 4096)) {
                    Object none = null;
                    launchArgs = null;
                }
                switch (((int[]) launch[0])[5]) {
                    case 56:
                        Actor.updateSpecial(launch);
                        break;
                    default:
                        break;
                }
            }
        }
        // With textScrollActive, the scrolling image is drawn only in full-screen states. Otherwise the
        // scroll counters, blackout and shownTextId are reset on every frame.
        if (textScrollActive) {
            if (isSceneRunning()) {
                drawScrollingImage(Route.backgrounds[0][0], 0, 30, ScreenLayout.screenWidth, baseFrame);
            }
        } else {
            textScrollActive = false;
            menuCursor = 0;
            menuOffset = 0;
            charsShown = 0;
            menuLimit = 0;
            blackout = false;
            shownTextId = -86065491;
        }
        // Demo stepping runs once per frame until currentFrame equals pageIndex; it then stops and
        // forces a panel redraw. In states 15 to 17, frameCount and labelHeight[0] also count down
        // while labelHeight[0] is positive.
        if (demoMode) {
            if (currentFrame == pageIndex) {
                demoMode = false;
                panelDirty = true;
            } else {
                if ((state == 15 || state == 16 || state == 17) && labelHeight[0] > 0) {
                    frameCount--;
                    labelHeight[0]--;
                }
                drawLabels();
            }
        }
        // Clearing happens after the scene and panel, so only the flash text and debug labels
        // drawn below remain visible.
        if (clearScreen) {
            Config.graphics.setColor(0);
            int screenW = ScreenLayout.screenWidth;
            int screenH = ScreenLayout.screenHeight;
            Config.fillArea(Config.graphics, 0, 0, screenW, screenH);
        }
        // Text 89 shows on four of every five frames, skipped when frameCount is a multiple of 5.
        // Because the timer falls by frameDelta, its length is in elapsed time and it may end
        // below zero.
        if (flashTimer > 0) {
            if (frameCount % 5 != 0) {
                fonts[77].drawText(Config.graphics, Config.getText(89), ScreenLayout.MESSAGE_X, ScreenLayout.MESSAGE_Y, 17);
            }
            flashTimer -= Config.frameTime;
        }
        // The debug labels are drawn last so they sit above everything else.
        if (debugEnabled) {
            Config.graphics.setColor(16711680);
            Config.graphics.drawString("INVINCIBLE MODE", 0, 25, 0);
            if (debugToggle) {
                Config.graphics.setColor(16711680);
                Config.graphics.drawString("FREE MOVE MODE", 0, 35, 0);
            }
        }
    }

    /**
     * Does nothing without backBuffer. It clears an 18-pixel strip at row menuCursor, using a
     * different colour in state 19, then draws titleText centred at row menuOffset * 16 + 3 with
     * menuLimit as the range argument. Each call raises menuLimit and charsShown by one, so
     * repeated calls reveal the text step by step.
     */
    private static void drawTextLine(int lineIndex) {
        if (backBuffer != null) {
            backBuffer.setColor(state != 19 ? 0 : 2171169);
            backBuffer.fillRect(0, menuCursor, ScreenLayout.screenWidth, 18);
            fonts[77].updateSlot(0);
            Sprite sprite = fonts[77];
            Graphics gfxA = backBuffer;
            String text = titleText;
            short[] widths = labelWidths;
            int centerX = ScreenLayout.screenWidth / 2;
            int lineY = (menuOffset << 4) + 3;
            int limit = menuLimit;
            int y = lineY;
            int x = centerX;
            short[] widthsAlias = widths;
            String textAlias = text;
            Graphics gfx2 = gfxA;
            Sprite spriteAlias = sprite;
            sprite.drawWrapped(gfx2, textAlias, widthsAlias, x, y, limit, 1, 17, -1);
            menuLimit++;
            charsShown++;
        }
    }

    /**
     * The image is drawn twice, the second copy offset by height. As menuCursor grows from 0
     * toward height, the pair scrolls upward with no gap. The clip starts at y 46 and is height -
     * 16 tall, and is reset to full screen afterward.
     */
    private static void drawScrollingImage(Image image, int x, int y, int width, int height) {
        if (backBuffer != null) {
            Config.graphics.setClip(0, 46, width, height - 16);
            Config.graphics.drawImage(image, 0, 30 - menuCursor, 20);
            Config.graphics.drawImage(image, 0, 30 + (height - menuCursor), 20);
            Config.graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        }
    }

    /**
     * A request is stored only if its mode is at least the stored mode, so a higher mode wins
     * within a frame. For example, with mode 3 stored, a mode 1 request is ignored until
     * updateCamera resets the mode to 0.
     */
    public static void saveCameraState(int x, int y, int speed, int mode, int flag) {
        if (mode >= cameraState[slotMode]) {
            cameraState[0] = x;
            cameraState[slotY] = y;
            cameraState[slotSpeed] = speed;
            cameraState[slotMode] = mode;
            cameraState[slotFlag] = flag;
        }
    }

    /**
     * The default request is the current position with speed 0 and mode 0. With no new request the
     * camera does not move: both deltas are 0, and x is also capped at a step of 0.
     */
    public static void saveCameraPosition() {
        cameraState[0] = cameraX;
        cameraState[slotY] = cameraY;
        cameraState[slotSpeed] = 0;
        cameraState[slotMode] = 0;
        cameraState[slotFlag] = 0;
    }

    private static void refreshCamera() {
        updateCamera();
    }

    /**
     * Makes the next updateCamera a no-op, including its colorTable update and request reset.
     */
    private static void skipCameraUpdate() {
        skipNextCamera = true;
    }

    // Moves the camera toward its target, keeps it inside the map and applies screen shake
    public static void updateCamera() {
        if (skipNextCamera) {
            skipNextCamera = false;
            return;
        }
        // Vertical easing moves at most 28 pixels per update, or 10 while slowdownTicks is
        // positive.
        int slackY = 28;
        // playerDir and playerFrame receive the requested target x and y.
        playerDir = cameraState[0];
        playerFrame = cameraState[slotY];
        cameraSpeed = cameraState[slotSpeed];
        int mode;
        // Modes 0, 1, 2, 5 and 6 ease toward the target, modes 3 and 4 jump to it, and any other
        // mode leaves the camera where it is before clamping.
        switch (mode = cameraState[slotMode]) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                if (slowdownTicks > 0) {
                    slackY = 10;
                    slowdownTicks--;
                }
                // clampedStep halves the distance and then caps it. A target 100 pixels ahead at
                // speed 8 gives 50, capped to 8; a target 10 ahead gives 5.
                deltaX = clampedStep(playerDir - cameraX, cameraSpeed);
                deltaY = clampedStep(playerFrame - cameraY, slackY);
                // Mode 5 drops the eased x step and shifts by frameCounter2 instead. It keeps x
                // between levelData[7][1] and [1] + [8] - SCREEN_WIDTH.
                if (mode == 5) {
                    if ((cameraX += frameCounter2) < ((int[]) levelData[7])[1]) {
                        cameraX = ((int[]) levelData[7])[1];
                    } else if (cameraX + ScreenLayout.screenWidth > ((int[]) levelData[7])[1] + ((int[]) levelData[7])[8]) {
                        cameraX = ((int[]) levelData[7])[1] + ((int[]) levelData[7])[8] - ScreenLayout.screenWidth;
                    }
                } else {
                    cameraX += deltaX;
                }
                // Mode 6 shifts y by frameCounter2, with only a lower bound of levelData[7][2];
                // the map clamp below still limits the bottom.
                if (mode == 6) {
                    if ((cameraY += frameCounter2) < ((int[]) levelData[7])[2]) {
                        cameraY = ((int[]) levelData[7])[2];
                    }
                } else {
                    cameraY += deltaY;
                }
                // Mode 1 snaps x after easing y, and mode 2 snaps y after easing x.
                if (mode == 1) {
                    cameraX = playerDir;
                    break;
                }
                if (mode == 2) {
                    cameraY = playerFrame;
                }
                break;
            case 3:
            case 4:
                cameraX = playerDir;
                cameraY = playerFrame;
                break;
            default:
                break;
        }
        int mapW = Route.layerStates[0][5];
        int mapH = Route.layerStates[0][6];
        // The view is clamped to the layer 0 map size minus the view size. The matching delta is
        // zeroed at an edge, so the recorded step reflects actual movement.
        if (cameraX < 0) {
            cameraX = 0;
            deltaX = 0;
        } else if (cameraX > mapW - ScreenLayout.VIEW_WIDTH) {
            cameraX = mapW - ScreenLayout.VIEW_WIDTH;
            deltaX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
            deltaY = 0;
        } else if (cameraY > mapH - ScreenLayout.VIEW_HEIGHT) {
            cameraY = mapH - ScreenLayout.VIEW_HEIGHT;
            deltaY = 0;
        }
        // Shake is added after the map clamp, so it can push the view up to shakeStrength pixels past
        // an edge. With shakeSteady it alternates plus and minus by frameCount parity and never
        // counts down.
        if (shakeTimer > 0) {
            if (shakeSteady) {
                int shakeOffset;
                if (frameCount % 2 == 1) {
                    shakeOffset = shakeStrength;
                } else {
                    shakeOffset = -shakeStrength;
                }
                cameraY += shakeOffset;
            } else {
                // The amplitude decays linearly and its sign flips with the timer's parity. With
                // shakeStrength 6, shakeDuration 10 and shakeTimer 5, shake is 6 * 5 / 10 = 3, negated
                // to -3 because 5 is odd.
                int shake = shakeDuration == 0 ? shakeStrength : shakeStrength * shakeTimer / shakeDuration;
                if ((shakeTimer & 1) != 0) {
                    shake = -shake;
                }
                cameraY += shake;
                shakeTimer--;
            }
        }
        // The published rectangle includes the shake offset.
        colorTable[0] = cameraX;
        colorTable[1] = cameraY;
        colorTable[2] = cameraX + ScreenLayout.VIEW_WIDTH;
        colorTable[3] = cameraY + ScreenLayout.VIEW_HEIGHT;
        // Only layer 0 has its origin set from the camera; layer 1 is left alone.
        for (int layer = 0; layer < 2; layer++) {
            if (layer != 1) {
                Route.setLayerOrigin(layer, cameraX, cameraY);
            }
        }
        // Resetting the request here means every frame starts from a still camera unless something
        // calls saveCameraState.
        saveCameraPosition();
    }

    /**
     * Integer division truncates toward zero, so a distance of 1 or -1 gives 0 and the camera
     * settles within one pixel of the target.
     */
    private static int clampedStep(int delta, int maxStep) {
        int clamped;
        if ((clamped = delta / 2) > maxStep) {
            clamped = maxStep;
        } else if (clamped < -maxStep) {
            clamped = -maxStep;
        }
        return clamped;
    }

    // Matches pressed keys against the three cheat sequences
    private static boolean checkCheatCodes() {
        // A matching key advances a sequence. Any other real key (not -1) resets it to 0, even if
        // that key could start the sequence again.
        int key;
        if ((key = Config.readKey()) == cheatCodeAlpha[cheatIndexAlpha]) {
            if (++cheatIndexAlpha == cheatCodeAlpha.length) {
                cheatIndexAlpha = 0;
                // Completing the first sequence sets cheatActivated, which makes updateMenu keep
                // the first seven entries of keyCodesG.
                cheatActivated = true;
                cameraLimit = 2;
                showText(Config.getText(61));
                return true;
            }
        } else if (key != -1) {
            cheatIndexAlpha = 0;
        }
        if (key == cheatCodeInvincible[cheatIndexInvincible]) {
            if (++cheatIndexInvincible == cheatCodeInvincible.length) {
                cheatIndexInvincible = 0;
                // The second sequence toggles debugEnabled, which paintFrame labels on screen; in
                // state 6 the item list is rebuilt at once.
                debugEnabled = !debugEnabled;
                cameraLimit = 2;
                showText(Config.getText(62));
                if (state == 6) {
                    setItems(0, keyCodesE, 6);
                }
                // Returning on completion means later sequences do not see this key.
                return true;
            }
        } else if (key != -1) {
            cheatIndexInvincible = 0;
        }
        // In state 6 the third sequence cannot advance; a matching key there falls into the reset
        // branch instead.
        if (key == cheatCodeLevelSkip[cheatIndexLevelSkip] && state != 6) {
            if (++cheatIndexLevelSkip == cheatCodeLevelSkip.length) {
                cheatIndexLevelSkip = 0;
                setActiveIndex(29);
                return true;
            }
        } else if (key != -1) {
            cheatIndexLevelSkip = 0;
        }
        return false;
    }

    /**
     * Clears all 75 slots, then marks the slot of every non-skipped opcode found in bootData.
     */
    private static void markReachableOpcodes() {
        for (int idx = 0; idx < 75; idx++) {
            reachableOpcodes[idx] = 0;
        }
        int pos = 0;
        // Ordinary records are an opcode byte, three shorts, a count byte and count shorts.
        // Opcodes 18 and 20 have one short, a count byte and count shorts. This layout must match
        // parseScript, or the walk loses its place.
        while (pos < bootData.length) {
            int op = Config.readByte(bootData, pos) & 0xff;
            pos++;
            if (op != 18 && op != 20) {
                pos += 2;
                pos += 2;
                pos += 2;
                int count = Config.readByte(bootData, pos) & 0xff;
                pos++;
                int[] values = new int[count + 3];
                for (int j = 3; j < count + 3; j++) {
                    // Only opcode 85 keeps its arguments; its first argument names an extra slot
                    // to mark.
                    if (op == 85) {
                        values[j] = Config.readShort(bootData, pos);
                    }
                    pos += 2;
                }
                if (op < MapData.OPCODE_SLOTS.length && MapData.OPCODE_SLOTS[op] != -1 && !isSkippedOpcode(op)) {
                    reachableOpcodes[MapData.OPCODE_SLOTS[op]] = 1;
                    if (op == 85) {
                        reachableOpcodes[values[3]] = 1;
                    }
                }
                continue;
            }
            pos += 2;
            int count = Config.readByte(bootData, pos) & 0xff;
            pos++;
            int endIdx = count + 1;
            for (int k = 1; k < endIdx; k++) {
                pos += 2;
            }
        }
        // Some slots are forced on whatever the script holds. Slot 47 is on only for level 0, 17
        // and 18 copy 7, 28 is also set by 29, 52 is always cleared and 65 copies 64.
        reachableOpcodes[6] = 1;
        reachableOpcodes[9] = 1;
        reachableOpcodes[10] = 1;
        reachableOpcodes[11] = 1;
        reachableOpcodes[13] = 1;
        reachableOpcodes[26] = 1;
        reachableOpcodes[47] = levelIndex == 0 ? 1 : 0;
        reachableOpcodes[17] = reachableOpcodes[7];
        reachableOpcodes[18] = reachableOpcodes[7];
        reachableOpcodes[28] |= reachableOpcodes[29];
        reachableOpcodes[21] = 1;
        reachableOpcodes[52] = 0;
        reachableOpcodes[65] = reachableOpcodes[64];
        reachableOpcodes[66] = 1;
        reachableOpcodes[70] = 1;
        reachableOpcodes[5] = 1;
    }

    // Reads the level script, creates its entries and sizes the state buffers
    private static void parseScript(byte[] script) {
        int pos = 0;
        // Buffer size starts at 191 bytes and grows for each spawned entry by a flag-dependent
        // amount. For example, flags 0x12 add 4 + 8 = 12, and bit 8 adds four times property 16
        // when that property is positive.
        int actorSize = 191;
        int msgCount = 0;
        callSiteCount = 0;
        gridY = 0;
        while (pos < script.length) {
            int op = Config.readByte(script, pos) & 0xff;
            pos++;
            // With two opcode-70 records and three counted call sites, gridY ends as 2 + 3 * 5 =
            // 17.
            if (op == 36 || op == 87 || op == 45 || op == 88 || op == 11) {
                callSiteCount++;
            }
            if (op == 70) {
                gridY++;
            }
            int id = Config.readShort(script, pos) & 0xffff;
            pos += 2;
            if (op != 18 && op != 20) {
                short argA = Config.readShort(script, pos);
                pos += 2;
                short argB = Config.readShort(script, pos);
                pos += 2;
                int argc = Config.readByte(script, pos) & 0xff;
                pos++;
                int len;
                // Records hold at least six ints, so slots up to index 5 exist as 0 even when
                // fewer arguments are given.
                if ((len = argc + 3) < 6) {
                    len = 6;
                }
                int[] record;
                (record = new int[len])[0] = id;
                record[1] = argA;
                record[2] = argB;
                for (int k = 3; k < argc + 3; k++) {
                    record[k] = Config.readShort(script, pos);
                    pos += 2;
                }
                // Skipped opcodes are still fully read so pos stays aligned, but they neither
                // spawn nor add to the buffer size.
                if (!isSkippedOpcode(op)) {
                    Actor.spawn(op, record);
                    int base = actorSize;
                    int opcode = op;
                    short flags = MapData.objectFlags[opcode];
                    int extra = 0;
                    if ((flags & 2) != 0) {
                        extra += 4;
                    }
                    if ((flags & 0x10) != 0) {
                        extra += 8;
                    }
                    if ((flags & 0x20) != 0) {
                        extra += 12;
                    }
                    if ((flags & 4) != 0) {
                        extra += 8;
                    }
                    if ((flags & 8) != 0 && EntityUtils.getGridValueB(opcode, 16) > 0) {
                        extra += EntityUtils.getGridValueB(opcode, 16) << 2;
                    }
                    if ((flags & 0x40) != 0) {
                        extra += 8;
                    }
                    if ((flags & 0x80) != 0) {
                        extra++;
                    }
                    actorSize = base + extra;
                }
                continue;
            }
            // Opcodes 18 and 20 become triggers shaped as id then arguments; each one reserves six
            // bytes of messageData.
            int argc = Config.readByte(script, pos) & 0xff;
            pos++;
            int len;
            int[] record;
            (record = new int[len = argc + 1])[0] = id;
            for (int k = 1; k < len; k++) {
                record[k] = Config.readShort(script, pos);
                pos += 2;
            }
            Actor.addTrigger(op, record);
            msgCount++;
        }
        gridY += callSiteCount * 5;
        // Actors are linked only after every record is spawned. Each entry in list 1 not flagged
        // 4096 then gets an event and initActor, with its successor read first.
        Actor.linkActors();
        int spare = 1;
        Object[] next;
        for (Object[] node = Actor.listHeads[1]; node != null; node = next) {
            next = (Object[]) node[2];
            if (!Actor.testFlag(node, 4096)) {
                EntityUtils.handleEvent(node, -1, 0, 0);
                Actor.initActor(node);
            }
        }
        // Both buffers are allocated only when null, so their sizes come from the first script
        // parsed.
        if (actorData == null) {
            actorData = new byte[actorSize];
        }
        if (messageData == null) {
            messageData = new byte[msgCount * 6];
        }
    }

    /**
     * Linear search; an empty skillIds skips nothing.
     */
    private static boolean isSkippedOpcode(int opcode) {
        for (int k = 0; k < skillIds.length; k++) {
            if (opcode == skillIds[k]) {
                return true;
            }
        }
        return false;
    }

    // Maps the tile at the given cell to its collision kind; outside the map counts as 20
    public static int tileTypeAt(int tx, int ty) {
        // Tile id 255 also counts as 20. Palette types 17 to 26 and 33 map to other kinds, and
        // every other type maps to 0.
        if (tx >= 0 && ty >= 0 && tx < mapCols && ty < mapHeight) {
            int tileId;
            if ((tileId = Route.tileAt(0, tx, ty) & 0xff) == 255) {
                return 20;
            }
            byte tileType;
            int kind;
            switch (tileType = paletteData[tileId]) {
                case 17:
                    kind = 20;
                    break;
                case 18:
                    kind = 23;
                    break;
                case 19:
                    kind = 21;
                    break;
                case 20:
                    kind = 28;
                    break;
                case 21:
                    kind = 12;
                    break;
                case 22:
                    kind = 13;
                    break;
                case 23:
                    kind = 16;
                    break;
                case 24:
                    kind = 17;
                    break;
                case 25:
                    kind = 14;
                    break;
                case 26:
                    kind = 15;
                    break;
                case 33:
                    kind = 27;
                    break;
                default:
                    kind = 0;
                    break;
            }
            int kindCopy = kind;
            return kind;
        }
        return 20;
    }

    /**
     * action 0 sets up the menu, 1 handles input, 2 draws, 3 stores playerIndex into heroStats[2]
     * and 4 requests a redraw.
     */
    private void updateMenu(int action) {
        if (action == 0) {
            // Entries past startIdx, and always past index 6, are removed. animStep 2 removes
            // index 3 onward, while cheatActivated raises startIdx to 6 and keeps indices 0 to 6.
            int startIdx = animStep;
            setItems(2, keyCodesG, 6);
            if (cheatActivated) {
                startIdx = 6;
            }
            for (int k = 0; k < keyCodesG.length; k++) {
                if (k > startIdx || k > 6) {
                    removeItem(keyCodesG[k], false);
                }
            }
            // fullRedraw is cleared only when nothing beyond the first entry is kept.
            if (startIdx == 0) {
                fullRedraw = false;
            }
            setDrawSlots(0, 2, false);
            menuPhase = 1;
            introProgress = 0;
            needsRedraw = true;
            busy = false;
        }
        if (action == 3) {
            heroStats[2] = playerIndex;
        }
        if (action == 1) {
            // A pending command uses up one input frame and restarts the label intro instead of
            // reading keys.
            if (commandPending) {
                commandPending = false;
                introProgress = 0;
                menuPhase = 1;
            } else {
                moveSelection();
                int key;
                // Keys 18, 5 and 11 confirm. They play a sound, copy playerIndex into levelIndex,
                // switch currentMenu to codeTable and move to state 4. Key 19 sets cameraLimit 4
                // and defaultScreen 32.
                if ((key = Config.readKey()) != 18 && key != 5 && key != 11) {
                    if (key == 19) {
                        cameraLimit = 4;
                        defaultScreen = 32;
                    }
                } else {
                    setCurrentSound(1, 9, false);
                    defaultScreen = 18;
                    currentMenu = codeTable;
                    levelIndex = playerIndex;
                    heroStats[1] = 0;
                    dialogVisible = false;
                    busy = true;
                    setActiveIndex(4);
                }
            }
            // The transition advances on every input frame, whether or not a key was handled.
            updateTransition(true);
        }
        // Drawing happens only when a redraw was requested or a full repaint is pending; while
        // dialogVisible is set, the list is not drawn.
        if (action == 2 && (needsRedraw || Config.forceRepaint)) {
            drawBackground(Config.graphics, 37);
            if (!dialogVisible) {
                drawList(20);
                int bufferWidth = Config.canvasWidth;
                int bufferHeight = Config.canvasHeight;
                Config.clipArea(Config.graphics, 0, 0, bufferWidth, bufferHeight);
            }
        }
        if (action == 4) {
            needsRedraw = true;
        }
    }

    /*
     * Handles a menu screen and the playing scene through phase callbacks. onPhaseChange drives the
     * menu: phase 0 prepares it, 1 reads input and acts on confirmed choices, 2 paints, and 3 marks
     * stats and asks for a redraw. onFrameEvent drives the scene: 0 enters it, 1 advances one frame, 2
     * paints, and 4 and 5 clear or set animReverse. loadWorld either builds a fresh level from
     * bootData or replays saved actor state from the actorData byte stream. All of these share the
     * static fields below, chiefly the player record in displayItems, the camera and the redraw flags;
     * loadWorld(true) needs keyBuffer, messageData and actorData loaded first, which scene phase 0
     * does.
     */

    /**
     * Menu callback keyed by phase n. Phase 0 prepares the list and cursor, 3 sets heroStats[8]
     * and requests a full redraw, 1 handles input and the answer to a pending notice, and 2 paints
     * when a redraw is due. The phases are separate if blocks, so each call runs only the block
     * for its own n.
     */
    private void onFrameEvent(int n) {
        if (n == 0) {
            Actor.debugMode = false;
            Game.setItems(8, Game.keyCodesH, 6);
            Game.setDrawSlots(0, -1, false);
            Game.menuPhase = 1;
            Game.introProgress = 0;
            Game.needsRedraw = true;
            Game.clearChannels();
            if (Game.cheatsEnabled) {
                Config.clearKeys();
            }
            Game.errorShown = true;
            // Entry 130 is removed when the application property is missing or "0", so the support
            // link in phase 1 can be chosen only when the property holds another value.
            if ((Game.scoreText = Config.midlet.getAppProperty("URL-SUPPORT")) == null || Game.scoreText.equals("0")) {
                Game.removeItem(130, true);
            }
            // Returning from scene 18 or 28 puts the cursor back on the entry whose aux id is 66,
            // the entry that leads to those screens; if none matches, playerIndex keeps its old
            // value.
            if (Game.lastScene == 18 || Game.lastScene == 28) {
                for (int i = 0; i < Game.keyCodesH.length; ++i) {
                    if (Game.auxArray[i] == 66) {
                        Game.playerIndex = i;
                        break;
                    }
                }
            }
        }
        if (n == 3) {
            Game.heroStats[8] = 1;
            Game.panelDirty = true;
            if (Game.defaultScreen == 18) {
                Game.errorShown = false;
            }
        }
        if (n == 1) {
            // An earlier answered notice leaves actionCode and actionArg set. Only answer 1 to
            // notices 68, 67 or 22 acts, and each of these clears errorShown and needsRedraw
            // before returning. Any other pair just clears the pending flag and restarts the label
            // animation.
            if (Game.commandPending) {
                Game.commandPending = false;
                Game.introProgress = 0;
                Game.menuPhase = 1;
                if (Game.actionCode == 68 && Game.actionArg == 1) {
                    Game.currentMenu = Game.menuPause;
                    Game.defaultScreen = 6;
                    Game.needsRedraw = false;
                    Game.setActiveIndex(4);
                    Game.errorShown = false;
                    return;
                }
                // Confirming notice 67 builds a fresh world through loadWorld(false) and zeroes
                // cameraTarget and elapsed time before switching to index 18.
                if (Game.actionCode == 67 && Game.actionArg == 1) {
                    Game.loadWorld(false);
                    Game.needsRedraw = false;
                    Game.cameraTarget = 0;
                    Game.elapsedMillis = 0L;
                    Game.setActiveIndex(18);
                    Game.errorShown = false;
                    return;
                }
                if (Game.actionCode == 22 && Game.actionArg == 1) {
                    Config.runState = -1;
                    Game.needsRedraw = false;
                    Game.errorShown = false;
                    return;
                }
            }
            else {
                // With no pending answer, input is processed, and a confirm on key 18, 5 or 11
                // acts on the selected entry.
                checkCheatCodes();
                moveSelection();
                final int triggered = Config.readKey();
                if (triggered == 18 || triggered == 5 || triggered == 11) {
                    // The mask keeps the low 28 bits, so bits in the top four of an aux entry
                    // don't change the match; for example 0x10000042 still matches 66.
                    // cheatsEnabled picks screen 28 over 18, and both reinitialise settings.
                    if ((Game.auxArray[Game.playerIndex] & 0xFFFFFFF) == 66) {
                        if (!Game.cheatsEnabled) {
                            Game.cameraLimit = 4;
                            Game.defaultScreen = 18;
                        }
                        else {
                            Game.cameraLimit = 4;
                            Game.defaultScreen = 28;
                        }
                        Config.clearKeys();
                    }
                    else if ((Game.auxArray[Game.playerIndex] & 0xFFFFFFF) == 67) {
                        Game.cameraLimit = 2;
                        showNotice(67, 0, false);
                    }
                    else if ((Game.auxArray[Game.playerIndex] & 0xFFFFFFF) == 50) {
                        Game.cameraLimit = 4;
                        Game.defaultScreen = 11;
                        Game.heroStats[6] = 0;
                    }
                    else if ((Game.auxArray[Game.playerIndex] & 0xFFFFFFF) == 51) {
                        Game.cameraLimit = 4;
                        Game.defaultScreen = 31;
                        Game.heroStats[3] = 0;
                    }
                    else if ((Game.auxArray[Game.playerIndex] & 0xFFFFFFF) == 36) {
                        Game.cameraLimit = 2;
                        showNotice(68, 0, false);
                    }
                    else if ((Game.auxArray[Game.playerIndex] & 0xFFFFFFF) == 55) {
                        Game.cameraLimit = 2;
                        showNotice(22, 0, false);
                    }
                    else {
                        // Entry 130 opens the support link on its own thread so the menu loop
                        // isn't held up; any exception from starting it is swallowed and the menu
                        // carries on.
                        if ((Game.auxArray[Game.playerIndex] & 0xFFFFFFF) == 130) {
                            try {
                                new Thread(new SupportLinkOpener(this)).start();
                            }
                            catch (Exception ex) {}
                        }
                    }
                    // The confirm sound plays for every confirmed entry, including ones that
                    // matched no branch.
                    setCurrentSound(1, 9, false);
                }
                updateTransition(true);
            }
        }
        // Paints a background, then a middle band from y 24 down to 20 pixels above the bottom,
        // then a one-pixel line at each edge of the band, since drawRect with height 0 draws a
        // single row.
        if (n == 2 && (Game.needsRedraw || Config.forceRepaint)) {
            Config.graphics.setColor(0);
            Config.graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            Config.graphics.setColor(2171169);
            Config.graphics.fillRect(0, 24, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 24 - 20);
            Config.graphics.setColor(13030616);
            Config.graphics.drawRect(0, 24, ScreenLayout.screenWidth, 0);
            Config.graphics.drawRect(0, -20 + ScreenLayout.screenHeight, ScreenLayout.screenWidth, 0);
            // While a dialog is shown only the background is painted, and nothing is blitted this
            // call.
            if (Game.dialogVisible) {
                return;
            }
            drawTitle(63);
            drawList(10);
            // The composed screen is copied to the display only after the title and list are
            // drawn.
            Config.flushRect(Config.graphics, 0, 0, Config.canvasWidth, Config.canvasHeight);
        }
    }

    /**
     * Restores a saved world or builds a new one. With resume false, the first pass breaks into
     * the fresh build after the shared reset steps. With resume true, it counts the attempt in
     * cameraTarget and closes the dialog. If the first short of keyBuffer is 0, it loops once more
     * with resume false; otherwise it replays saved state and returns at index 18 without reaching
     * the fresh build.
     */
    private static void loadWorld(boolean resume) {
        while (true) {
            // These reset steps run on every pass, so a fallback from resume resets twice before
            // building.
            Game.clearChannels();
            Actor.placeRecord(Actor.player, 0, 0);
            Actor.resetState();
            Game.resetLayers();
            if (!resume) {
                break;
            }
            ++Game.cameraTarget;
            Game.shakeTimer = 0;
            Game.shakeSteady = false;
            if (Config.readShort(Actor.keyBuffer, 0) == 0) {
                resume = false;
            }
            else {
                // keyBuffer offsets 45, 2, 4, 6 and 10 hold the scene index, the player's fields 7
                // to 9, and a running flag that counts when equal to 1.
                Actor.saveCounter = Config.readShort(Actor.keyBuffer, 45);
                ((int[])Actor.player[0])[7] = Config.readShort(Actor.keyBuffer, 2);
                ((int[])Actor.player[0])[8] = Config.readShort(Actor.keyBuffer, 4);
                ((int[])Actor.player[0])[9] = Config.readShort(Actor.keyBuffer, 6);
                Actor.setFacingLeft(Actor.player, Config.readShort(Actor.keyBuffer, 10) == 1);
                // Walks list 1 through slot 2. A record flagged 2097152 is dropped: the walk steps
                // to the next record, then unlinks the dropped one.
                Object[] o = Actor.listHeads[1];
                Game.dataOffset = 191;
                while (o != null) {
                    if (Actor.testFlag(o, 2097152)) {
                        final Object[] dropped = o;
                        o = (Object[])o[2];
                        Actor.unlinkRecord(dropped, 1);
                        continue;
                    }
                    // Only records with a positive id in field 6 other than the player, or the
                    // levelData record, qualify. The inner test then drops levelData and records
                    // flagged 8192, so neither consumes any bytes of actorData.
                    if ((((int[])o[0])[6] > 0 && o != Actor.player) || o == Game.currentObjects) {
                        final Object[] record = o;
                        if (!Actor.testFlag(o, 8192) && record != Game.currentObjects) {
                            // per-type bit mask telling which saved fields follow in the actor data
                            final short flags = MapData.objectFlags[((int[])record[0])[5]];

                            // Bit 0x2 reads two shorts for the position; without it, the start
                            // position stored at indices 1 and 2 of record[7] is used.
                            if ((flags & 0x2) != 0x0) {
                                Actor.setX(record, Config.readShort(Game.actorData, Game.dataOffset));
                                Game.dataOffset += 2;
                                Actor.setY(record, Config.readShort(Game.actorData, Game.dataOffset));
                                Game.dataOffset += 2;
                            }
                            else {
                                Actor.setX(record, ((int[])record[7])[1]);
                                Actor.setY(record, ((int[])record[7])[2]);
                            }
                            // Bit 0x10 reads two ints for fields 16 and 17. Without it, the
                            // defaults from record[7] are used while bits 0x8300 of the old field
                            // 16 survive; an old 0x8301 with default 0x0004 gives 0x8304.
                            if ((flags & 0x10) != 0x0) {
                                ((int[])record[0])[16] = Config.readInt(Game.actorData, Game.dataOffset);
                                Game.dataOffset += 4;
                                ((int[])record[0])[17] = Config.readInt(Game.actorData, Game.dataOffset);
                                Game.dataOffset += 4;
                            }
                            else {
                                final int kept = ((int[])record[0])[16] & 0x8300;
                                ((int[])record[0])[16] = ((int[])record[7])[4];
                                ((int[])record[0])[16] |= kept;
                                ((int[])record[0])[17] = ((int[])record[7])[5];
                            }
                            // Bit 0x4 reads four shorts, each shifted left by 8, into fields 12,
                            // 13, 10 and 11 in that order, so a saved 3 becomes 768; without the
                            // bit, motion is cleared.
                            if ((flags & 0x4) != 0x0) {
                                ((int[])record[0])[12] = Config.readShort(Game.actorData, Game.dataOffset) << 8;
                                Game.dataOffset += 2;
                                ((int[])record[0])[13] = Config.readShort(Game.actorData, Game.dataOffset) << 8;
                                Game.dataOffset += 2;
                                ((int[])record[0])[10] = Config.readShort(Game.actorData, Game.dataOffset) << 8;
                                Game.dataOffset += 2;
                                ((int[])record[0])[11] = Config.readShort(Game.actorData, Game.dataOffset) << 8;
                                Game.dataOffset += 2;
                            }
                            else {
                                Actor.stopMotion(record);
                            }
                            // Bit 0x8 reads one int per element of record[6], so the bytes
                            // consumed depend on that array's length; with record[6] null, nothing
                            // is read even if the bit is set.
                            if ((flags & 0x8) != 0x0 && record[6] != null) {
                                for (int i = 0; i < ((int[])record[6]).length; ++i) {
                                    ((int[])record[6])[i] = Config.readInt(Game.actorData, Game.dataOffset);
                                    Game.dataOffset += 4;
                                }
                            }

                            // Bit 0x40 reads a short action, a short step and an int state, 8
                            // bytes in all. The state is split into its upper and lower 16 bits
                            // for applyAction; for example 0x00120034 gives 0x00120000 and 0x34.
                            if ((flags & 0x40) != 0x0) {
                                final short action = Config.readShort(Game.actorData, Game.dataOffset);
                                Game.dataOffset += 2;
                                final short step = Config.readShort(Game.actorData, Game.dataOffset);
                                Game.dataOffset += 2;
                                final int state = Config.readInt(Game.actorData, Game.dataOffset);
                                Game.dataOffset += 4;
                                final int high = state & 0xFFFF0000;
                                final int low = state & 0xFFFF;
                                // -86065491 marks a record without a saved action state
                                if (state != -86065491) {
                                    ((int[])record[0])[4] = state;
                                    // A real saved state clears flag 4194304 and applies the
                                    // action with that state. The sentinel branch sets the flag
                                    // and only sets the action; both restore the route step.
                                    Actor.clearFlag(record, 4194304);
                                    Actor.scheduleModeState(record, action, high, low);
                                    ((Route)record[10]).setStep(step);
                                }
                                else {
                                    ((int[])record[0])[4] = state;
                                    Actor.setFlag(record, 4194304);
                                    Actor.setAnimation(record, action);
                                    ((Route)record[10]).setStep(step);
                                }
                            }
                            else {
                                // Without bit 0x40, a record with a route gets its default action
                                // from record[7]: index 4 for type 85, index 3 otherwise. Its
                                // state is set to the sentinel.
                                if (record[10] != null) {
                                    if (((int[])record[0])[5] == 85) {
                                        Actor.setAnimation(record, ((int[])record[7])[4]);
                                    }
                                    else {
                                        Actor.setAnimation(record, ((int[])record[7])[3]);
                                    }
                                }
                                ((int[])record[0])[4] = -86065491;
                            }
                            ((int[])record[0])[18] = 0;
                            ((int[])record[0])[19] = 0;
                            ((int[])record[0])[21] = 0;
                            ((int[])record[0])[22] = 0;
                            // Bit 0x20 reads two shorts and two ints, 12 bytes. They are read even
                            // when the record is flagged 4096 so the cursor stays aligned, but
                            // applied only when it is not. Fields 21 and 22 were zeroed just
                            // before, so a record without this bit keeps 0.
                            if ((flags & 0x20) != 0x0) {
                                final short locationX = Config.readShort(Game.actorData, Game.dataOffset);
                                Game.dataOffset += 2;
                                final short locationY = Config.readShort(Game.actorData, Game.dataOffset);
                                Game.dataOffset += 2;
                                final int value21 = Config.readInt(Game.actorData, Game.dataOffset);
                                Game.dataOffset += 4;
                                final int value22 = Config.readInt(Game.actorData, Game.dataOffset);
                                Game.dataOffset += 4;
                                if (!Actor.testFlag(record, 4096)) {
                                    Actor.setModeState(record, locationX, locationY);
                                    ((int[])record[0])[21] = value21;
                                    ((int[])record[0])[22] = value22;
                                }
                            }
                            // Bit 0x80 reads one byte; the short-circuit means the cursor moves
                            // only when the bit is set. A nonzero byte marks the record 4096.
                            if ((flags & 0x80) != 0x0 && Game.actorData[Game.dataOffset++] != 0) {
                                Actor.setFlag(record, 4096);
                            }
                            // Every restored record that is still active then gets event -2.
                            if (!Actor.testFlag(record, 4096)) {
                                EntityUtils.handleEvent(record, -2, 0, 0);
                            }
                        }
                    }
                    o = (Object[])o[2];
                }
                // Records in list 2 that pass the same test take field 16 from the messageData
                // entry whose first byte equals their id. That byte is sign-extended before the
                // compare, and with no match the 6-byte buffer stays all zero.
                for (o = Actor.listHeads[2]; o != null; o = (Object[])o[2]) {
                    if ((((int[])o[0])[6] > 0 && o != Actor.player) || o == Game.currentObjects) {
                        final Object[] record = o;
                        final byte[] message = new byte[6];
                        for (int j = 0; j < Game.messageData.length; j += 6) {
                            if (Game.messageData[j] == ((int[])record[0])[6]) {
                                System.arraycopy(Game.messageData, j, message, 0, 6);
                                break;
                            }
                        }
                        ((int[])record[0])[16] = Config.readInt(message, 2);
                    }
                }
                // The first camera save sits left of the player by cameraOffsetX and above by one
                // and a half times cameraOffsetY; with cameraOffsetY 80, the y is the player's y
                // minus 120. The second save uses levelData's position.
                final int playerX = ((int[])Actor.player[0])[7];
                final int playerY = ((int[])Actor.player[0])[8];
                saveCameraState(playerX - ScreenLayout.cameraOffsetX, playerY - ScreenLayout.cameraOffsetY - (ScreenLayout.cameraOffsetY >> 1), -1, 3, 2);
                saveCameraState(((int[])Game.currentObjects[0])[7], ((int[])Game.currentObjects[0])[8], 28, 3, 0);
                updateCamera();
                EntityUtils.handleEvent(Actor.player, -2, -1, -1);
                Game.setActiveIndex(18);
                return;
            }
        }
        // The fresh build clears actors, grids, lists and sprites. It then creates sprites 501 and
        // 500 from the same parameters, keeping 500 as levelData, before running the boot script.
        Actor.resetAll();
        Actor.resetDrop();
        Actor.activeBodies = null;
        Actor.resetGrid();
        Actor.flushLists();
        Actor.releaseSprites();
        final int[] spriteParams = {-10, 0, 0, -1, 768, 0};
        Actor.spawn(501, spriteParams);
        Game.currentObjects = Actor.spawn(500, spriteParams);
        Game.parseScript(Game.bootData);
        Game.difficulty = 0;
        Game.setActiveIndex(18);
        // The sound comes from levelTracks for the current level, so levelIndex must already be set.
        Game.setCurrentSound(0, TileTables.levelTracks[Game.levelIndex], false);
        Actor.fastForward = false;
    }

    /**
     * Scene callback keyed by phase n. Phase 0 enters the scene and either resumes a save or
     * writes settings. Phase 1 runs one frame of timing, scripts, input, actor update and exit
     * checks. Phase 2 paints, and phases 4 and 5 clear or set animReverse.
     */
    private void onPhaseChange(int n) {
        if (n == 0) {
            Game.currentMenu = null;
            // Play runs no caption scene: the flag that has the pause menu resume into a caption
            // is cleared.
            Game.cheatsEnabled = false;
            // Coming from scene 4 resets the timers, counters, boss flag and demo state to zero.
            if (Game.lastScene == 4) {
                Game.elapsedMillis = 0L;
                Game.difficulty = 0;
                Game.cameraTarget = 0;
                Game.animFrames = 0;
                Game.textScrollActive = false;
                Game.eventId = 0;
                Game.demoMode = false;
                if (Game.lastScene != 15) {
                    Game.setCurrentSound(0, TileTables.levelTracks[Game.levelIndex], false);
                }
                Actor.fastForward = false;
            }
            // While a scene runs, bgmReady chooses slot 5 instead of -1; with blackout on, the
            // title is laid out for the current segment.
            if (isSceneRunning()) {
                if (Game.bgmReady) {
                    Game.setDrawSlots(-2, 5, false);
                }
                else {
                    Game.setDrawSlots(-2, -1, false);
                }
                if (Game.blackout) {
                    Game.titleText = lookupLabel(1, Game.shownTextId);
                    Game.labelWidths = Game.fonts[77].wrapText(Game.titleText, ScreenLayout.scrollWidth, false);
                }
            }
            else {
                Game.setDrawSlots(-2, -1, false);
            }
            // hasBonus fires once. A saved record whose first short is nonzero is loaded with its
            // message and actor stores and the world resumes. Otherwise a blank 64-byte keyBuffer
            // is used, and the flag is cleared either way.
            if (Game.hasBonus) {
                if ((Actor.keyBuffer = Config.loadRecord("MIB3_RECORD")) != null && Config.readShort(Actor.keyBuffer, 0) != 0) {
                    Game.messageData = Config.loadRecord("MIB3_MESSAGE");
                    Game.actorData = Config.loadRecord("MIB3_ACTOR");
                    loadWorld(true);
                }
                else {
                    Actor.keyBuffer = new byte[64];
                }
                Game.hasBonus = false;
            }
            else if (Game.lastScene == 4) {
				Actor.keyBuffer = new byte[64];
                saveRecords();
                byte[] array;
                if ((array = Config.loadRecord("MIB3_COMMON")) == null || array.length < 16 || array[0] != 1) {
                    saveSettings();
                    array = Config.loadRecord("MIB3_COMMON");
                }
                // Bytes 8 and 10 are capped at 6. Byte 10 stores animStep only when the bonus is
                // enabled and 0 otherwise, and byte 13 records that flag.
                array[8] = (byte)Game.inputIndex;
                if (array[8] > 6) {
                    array[8] = 6;
                }
				if (!Game.bonusEnabled)
				{
					array[10] = 0;
				}
                else
				{
					array[10] = (byte) Game.animStep;
				}

                if (array[10] > 6) {
                    array[10] = 6;
                }

                array[14] = (byte) Actor.frameCounter2;
				array[12] = (byte) Game.animSpeed;
                array[13] = (Game.bonusEnabled ? (byte)1 : 0);
                Config.saveBytes("MIB3_COMMON", array);
            }
        }
        if (n == 1) {
            // A box closed in play leaves its answer pending: it is used up here, and the HUD that
            // the box covered is drawn again.
            if (Game.commandPending) {
                Game.commandPending = false;
                Game.panelDirty = true;
            }

            // Play time accumulates frameTime except while a scene runs with bgmReady set.
            if (!isSceneRunning() || !Game.bgmReady) {
                Game.elapsedMillis += (long) Config.frameTime;
            }
            // Blackout text scroll. The back buffer is taken from the first frame buffer on first
            // use. A change of scrollTextId re-lays the title, resets the counters and clears
            // baseFrame rows of the buffer.
            if (Game.blackout) {
                if (Game.backBuffer == null) {
                    Game.backBuffer = Route.frameBuffers[0][0];
                }
                if (Game.shownTextId != Game.scrollTextId) {
                    Game.titleText = lookupLabel(1 + Game.levelIndex, Game.scrollTextId);
                    Game.labelWidths = Game.fonts[77].wrapText(Game.titleText, ScreenLayout.scrollWidth, false);
                    Game.shownTextId = Game.scrollTextId;
                    Game.menuCursor = 0;
                    Game.menuOffset = 0;
                    Game.charsShown = 0;
                    Game.menuLimit = 0;
                    Game.backBuffer.setColor(0);
                    Game.backBuffer.fillRect(0, 0, ScreenLayout.screenWidth, Game.baseFrame);
                }
                // The cursor advances 2 per frame and wraps at baseFrame; menuOffset is its row of
                // 16 units, and charsShown wraps at baseFrame/16. With baseFrame 64 the row runs 0
                // to 3, and a line is drawn whenever the row equals charsShown.
                Game.menuCursor += 2;
                if (Game.menuCursor >= Game.baseFrame) {
                    Game.menuCursor = 0;
                }
                Game.menuOffset = Game.menuCursor / 16;
                if (Game.charsShown == Game.baseFrame / 16) {
                    Game.charsShown = 0;
                }
                if (Game.menuOffset == Game.charsShown) {
                    drawTextLine(77);
                }
            }
				++Game.frameCounter;
				if(isSceneRunning())
					runScripts();

            // Key 17 flips debugToggle only when debugging is enabled; while toggled, the frame
            // counts as paused.
            if (Game.debugEnabled && Config.isTapped(17)) {
                Game.debugToggle = !Game.debugToggle;
                Game.panelDirty = true;
            }
            if (Game.debugEnabled && Game.debugToggle) {
                Game.paused = true;
                EntityUtils.rebuildBounds();
            }
            if (!Game.paused) {


				// A dirty flag resets entity flags and skips input sampling for this frame.
				// Otherwise the Actor constants are set each frame and used as key codes, mapping
				// pressed, held and tapped keys onto Actor's input flags. Some flags are also set
				// by a chord of two held keys, such as 3 with 1.
				if(Actor.dirty)
				{
					Actor.dirty = false;
					EntityUtils.resetFlags();
				}
				else
				{
					Actor.keyUpLeft = 7;
					Actor.keyDownLeft = 13;
					Actor.keyDownRight = 15;
					Actor.keyUpRight = 9;
					Actor.keyUp = 1;
					Actor.keyDown = 2;
					Actor.upPressed = Config.isPressed(Actor.keyUp) || Config.isPressed(8);
					Actor.downPressed = (Config.isPressed(Actor.keyDown) || Config.isPressed(14));
					Actor.upHeld = (Config.isHeld(Actor.keyHoldUp));
					Actor.upLeftPressed = (Config.isPressed(Actor.keyUpLeft));
					Actor.upRightPressed = (Config.isPressed(Actor.keyUpRight));
					Actor.upLeftHeld = (Config.isHeld(Actor.keyUpLeft) || (Config.isHeld(3) && Config.isHeld(1)));
					Actor.upRightHeld = (Config.isHeld(Actor.keyUpRight) || (Config.isHeld(4) && Config.isHeld(1)));
					Actor.leftHeld = (Config.isHeld(3) || Config.isHeld(10));
					Actor.rightHeld = (Config.isHeld(4) || Config.isHeld(12));
					Actor.leftPressed = (Config.isPressed(3) || Config.isPressed(10));
					Actor.rightPressed = (Config.isPressed(4) || Config.isPressed(12));
					Actor.firePressed = (Config.isPressed(5) || Config.isPressed(11));
					Actor.fireHeld = (Config.isHeld(5) || Config.isHeld(11));
					Actor.downLeftHeld = (Config.isHeld(Actor.keyDownLeft) || (Config.isHeld(3) && Config.isHeld(2)));
					Actor.downRightHeld = (Config.isHeld(Actor.keyDownRight) || (Config.isHeld(4) && Config.isHeld(2)));
					Actor.downLeftPressed = (Config.isPressed(Actor.keyDownLeft));
					Actor.downRightPressed = (Config.isPressed(Actor.keyDownRight));
					Actor.starPressed = (Config.isTapped(16));
					Actor.poundPressed = (Config.isTapped(17));
					if (Config.peekKey() != -1) Game.pressedKey = Config.peekKey();
				}
					// boundsScratch holds the visible rectangle in world coordinates. counters
					// hold a wider area reaching a quarter screen left and up, five quarters right
					// and six quarters down; with width 240 and cameraX 100, the x range is 40 to
					// 400.
					Actor.viewBounds[0] = Game.cameraX;
					Actor.viewBounds[1] = Game.cameraY;
					Actor.viewBounds[2] = Game.cameraX + ScreenLayout.screenWidth;
					Actor.viewBounds[3] = Game.cameraY + ScreenLayout.screenHeight;
					Actor.activeBounds[0] = Game.cameraX - ScreenLayout.screenWidth / 4;
					Actor.activeBounds[1] = Game.cameraY - ScreenLayout.screenHeight / 4;
					Actor.activeBounds[2] = Game.cameraX + 5 * ScreenLayout.screenWidth / 4;
					Actor.activeBounds[3] = Game.cameraY + 6 * ScreenLayout.screenHeight / 4;
					Actor.drawQueue.removeAllElements();
					Actor.spatialGrid.setOrigin(Route.layerStates[0][13] + (ScreenLayout.screenWidth >> 1), Route.layerOffsetY(0) + (ScreenLayout.screenHeight >> 1));
					Actor.spatialGrid.reset();
					Actor.collectVisible();
					Actor.spatialGrid.reset();
					// entities gets each visible record not flagged 32, 4096 or 8192 whose type is
					// below 210 and not 8, ending with null, so the array needs one slot more than
					// the count.
					int count = 0;
					for (int i = 0; i < Actor.visibleQueue.length && Actor.visibleQueue[i] != null; ++i) {
						final Object[] array;
						if (!Actor.testFlag((array = Actor.visibleQueue[i]), 32) && !Actor.testFlag(array, 4096) && !Actor.testFlag(array, 8192)) {
							if (((int[])array[0])[5] >= 210) {
								continue;
							}
							if (((int[])array[0])[5] == 8) {
								continue;
							}
							Actor.entities[count++] = array;
						}
					}
					Actor.entities[count] = null;
					Actor.nearbyEntities[1] = null;
					// lastCommand is reset here so that afterwards the player's field 23 can show
					// whether any update this frame set it.
					Actor.lastCommand = -1;
					for (int index = 0; index < Actor.visibleQueue.length && Actor.visibleQueue[index] != null; ++index) {
						final Object[] record;
						if (!Actor.testFlag((record = Actor.visibleQueue[index]), 32) && !Actor.testFlag(record, 4096)) {
							// Take A as flag 256 and B as flag 32768. The term (B and a target)
							// can't hold once not-B is required, so update is false only for
							// records with neither flag whose type is 501 or 500, the two sprites
							// made in loadWorld.
							final boolean update = !(!Actor.testFlag(record, 256) && !Actor.testFlag(record, 32768)
									&& (Actor.testFlag(record, 32768) && Game.levelData != null
									|| ((int[]) record[0])[5] == 501 || ((int[]) record[0])[5] == 500));
							// Updated records are either taken out of ducking with event 11, or
							// finished and moved in the grid. Skipped ones are marked 1024 unless
							// flagged 512, and all go into sorted list 1.
							if (update)
								{
									if (Actor.isAsleep(record))
									{
										Actor.setAsleep(record, false);
										EntityUtils.handleEvent(record, 11, -1, -1);
									}
									else
									{
										Actor.finishRecord(record);
										Actor.moveInGrid(record);
									}
								}
							else
							{
								if (!Actor.testFlag(record, 512))
								{
									Actor.setFlag(record, 1024);
								}
							}
							Actor.insertIntoList(record, 1);
						}
						else {
							// Records flagged 32 or 4096 are marked 1024; those also flagged
							// 2097152 skip the expiry check below.
							Actor.setFlag(record, 1024);
							if (Actor.testFlag(record, 2097152)) {
								continue;
							}
						}
						// A record flagged 8192 lives one more frame when 16384 is set, and that
						// bit is cleared; otherwise it is marked 4096 and unlinked from list 1.
						if (Actor.testFlag(record, 8192)) {
							if (Actor.testFlag(record, 16384)) {
								Actor.clearFlag(record, 16384);
							}
							else {
								Actor.setFlag(record, 4096);
								Actor.unlinkRecord(record, 1);
							}
						}
					}
					// Player field 23 becomes 3 when some record set lastCommand this frame.
					// Otherwise it becomes 0, unless the boss is defeated, in which case it keeps
					// its value.
					if (Actor.lastCommand != -1) {
						((int[])Actor.player[0])[23] = 3;
					}
					else if (!Actor.bossDefeated) {
						((int[])Actor.player[0])[23] = 0;
					}
					Actor.refreshState();
					Actor.processRemovals();
			}
            else {
				// Paused frames only rebuild bounds and handle keys, leaving actors in place.
				EntityUtils.rebuildBounds();
				Actor.processKeys();
            }
            // Scripts run repeatedly until the step request is consumed or the scene stops; the
            // flag is cleared afterwards even if the scene stopped first.
            if (skipping) {
                while (isSceneRunning() && skipping) {
                    runScripts();
                }
                skipping = false;
            }
            // Demo captions advance every eventId frames, and the eventId check keeps the modulo
            // from dividing by zero. layoutText returns the line count at index 0 and 3 values per
            // line from index 1.
            if (Game.demoMode && Game.eventId != 0 && Game.frameCount != 0 && Game.frameCount % Game.eventId == 0) {
                short[] layout;
                final short lineCount = (short)((layout = Game.fonts[77].wrapText(Game.labelTexts[Game.currentFrame], ScreenLayout.captionWidth, false))[0]);
                int lineEnd;
                // lineEnd comes from the second line of the two-line window starting at
                // labelWidth[0], or from the last line when fewer remain. With 5 lines and window
                // 0 it is layout[4]; after two steps of 2, the window starts at 4 and uses
                // layout[13].
                if (lineCount > Game.labelWidth[0] + 2) {
                    lineEnd = layout[(Game.labelWidth[0] + 2 - 1) * 3 + 1];
                }
                else {
                    lineEnd = layout[(lineCount - 1) * 3 + 1];
                }
                // While more lines follow the window, one tick sets labelHeight to lineEnd and the
                // next moves the window down by 2. After the last window, the next labelTexts
                // entry starts from the top.
                if (Game.labelWidth[0] < lineCount - 2) {
                    if (Game.labelHeight[0] >= lineEnd) {
                        Game.labelWidth[0] = Game.labelWidth[0] + 2;
                        Game.labelHeight[0] = 0;
                    }
                    else {
                        Game.labelHeight[0] = lineEnd;
                    }
                }
                else if (Game.labelHeight[0] >= lineEnd) {
                    ++Game.currentFrame;
                    Game.labelWidth[0] = 0;
                    Game.labelHeight[0] = 0;
                }
                else {
                    Game.labelHeight[0] = lineEnd;
                }
            }
            int triggered;
            // Key 18 leaves toward index 15 with animReverse set when player field 18 isn't
            // 458752. A forced redraw leaves only once: to 25 when that field is 458752, to 15
            // otherwise.
            if ((triggered = Config.readKey()) == 18 && ((int[])Actor.player[0])[18] != 458752) {
                if (((int[])Actor.player[0])[18] == 458752) {
                    Game.setActiveIndex(25);
                }
                else {
                    Game.animReverse = true;
                    Game.setActiveIndex(15);
                }
            }
            else if (Config.forceRepaint && !Game.animReverse) {
                if (((int[])Actor.player[0])[18] == 458752) {
                    Game.setActiveIndex(25);
                }
                else {
                    Game.animReverse = true;
                    Game.setActiveIndex(15);
                }
            }
        }
        if (n == 2) {

            // In the first three frames after scenes 26 or 27, the frame is painted and then
            // covered with black, and a redraw is requested.
            if ((Game.lastScene == 26 || Game.lastScene == 27) && Game.frameCount <= 3) {
                paintFrame();
                Game.panelDirty = true;
                Config.graphics.setColor(0);
                Config.graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                return;
            }

            // While frameCounter is 2 or less, the screen is only cleared to black, without
            // painting.
            if (Game.frameCounter <= 2) {
                Config.graphics.setColor(0);
                Config.fillArea(Config.graphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                return;
            }

            paintFrame();

            // Nothing is drawn over the painted frame while animFrames is positive.
            if (Game.animFrames > 0) {
                return;
            }
            if (Game.activeIndex == 26) {
                Config.graphics.setColor(0);
                Config.fillArea(Config.graphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            }
            else if (Game.frameCount < 2 && Game.lastScene != 28) {
                Config.graphics.setColor(0);
                Config.fillArea(Config.graphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                Game.panelDirty = true;
            }
        }
        // Phase 4 clears animReverse and asks for a redraw unless blackout text is showing.
        if (n == 4) {
            Game.animReverse = false;
            if (!Game.blackout) {
                Game.panelDirty = true;
            }
        }
        if (n == 5) {
            Game.animReverse = true;
        }
    }

    /*
     * Runs two screens and a layer table from shared static state. updateScene and handleResults each
     * take a phase code: 0 sets up, 1 reads keys and advances, 2 draws, and for updateScene 3 resets.
     * The first is a paged caption scene that reveals text on key presses and scrolls slot objects and
     * the camera. The second is a results screen that shows times, counts and a letter grade row by
     * row. setLabelPage must fill the caption arrays before the scene runs, and loadLayers must parse
     * the layer data before activateLayer, deactivateLayer or findLayerIndex are used.
     */

	/**
	 * Phase 0 sets draw slots and flags, phase 3 restores them, phase 1 handles input and
	 * scrolling, and phase 2 draws the current caption page.
	 */
	private void updateScene(int dt) {
		Sprite s;
		int cmd;
		switch (dt) {
			case 0:
				setDrawSlots(-2, 5, false);
				needsRedraw = true;
				cheatsEnabled = true;
				break;
			case 3:
				panelDirty = true;
				cutsceneActive = false;
				if(activeIndex != 15) cheatsEnabled = false;
				break;
			case 1:
				if ((cmd = Config.peekKey()) == 11 || cmd == 5)
				{
						int line = 0;
						s = fonts[77];
						// d[0] holds a count, and later entries are read in triples at index
						// k*3+1. The value read this way is the target for labelHeight[0] at the
						// current reveal position, or at the end of the text.
						short[] d = s.wrapText(labelTexts[currentFrame], ScreenLayout.captionWidth, false);
						if ( d[0]  > labelWidth[0] + 2 ) line = d[ (labelWidth[0] + 1) * 3 +1 ];
						else line = d[ (d[0] -1) * 3 +1 ];

						// Each accepted key first brings labelHeight[0] up to the target; the next
						// key advances labelWidth[0] by 2, or moves to the next page once the
						// reveal is within 2 of d[0]. For example, with d[0]=10 the page turns
						// after labelWidth[0] reaches 8.
						if ( labelWidth[0] < d[0] -2 )
						{
							if ( labelHeight[0] >= line )
							{
								labelWidth[0] += 2;
								labelHeight[0] = 0;
							}
							else labelHeight[0] = line;
						}
						else
						{
							if ( labelHeight[0] >= line )
							{
								currentFrame++;
								labelWidth[0] = 0;
								labelHeight[0] = 0;
							}
							else labelHeight[0] = line;
						}
				}
				// Key 19 skips to the end: it marks every page as consumed and plays a sound, then
				// returns before any scrolling.
				if ( cmd == 19 ) {
					currentFrame = pageIndex;
					exitPending = true;
					setActiveIndex(18);
					Config.clearKeys();

					setCurrentSound(1, 9, false);
					return;
				}
				// There is no return here, so the checks below still run in the same frame.
				if (cmd == 18 || Config.forceRepaint) {
					animReverse = true;
					setActiveIndex(15);
				}
				// Once every page has been consumed, the scene moves to index 18.
				if (currentFrame == pageIndex)
				{
					setActiveIndex(18);
				}
				// n starts at 25 but stays -25 for the rest of the loop once any grounded slot
				// object has field 5 equal to 73 or 0. The final n is added to scrollShift and
				// cameraX.
				if ( currentFrame != pageIndex && cutsceneActive)
				{
					int n = 25;
					Object[] r;
					// The loop stops at the first null slot, so slots are expected to be packed
					// from index 0.
					for(int i = 0; i < boundActors.length && (r = boundActors[i]) != null; i++)
					{
						if ( r != null && Actor.isGrounded(r) && (((int[])r[0])[5] == 73 || ((int[])r[0])[5] == 0)) n = -25;
						if ( r != null ) Actor.setX(r, ((int[])r[0])[7] + n);
						if ( r != null ) Actor.updateBounds(r);
					}
					scrollShift += n;
					cameraX += n;
					// Wraps the scroll: once the accumulated shift reaches tileShift, it is taken
					// back from the camera and every object. For example, with tileShift 100, four
					// frames of +25 pull everything back by 100.
					if ( Math.abs(scrollShift) >= tileShift )
					{
						cameraX -= scrollShift;
						Object[] o;
						for(int i = 0; i < boundActors.length && (o = boundActors[i]) != null; i++)
						{
							if ( o != null ) Actor.setX(o, ((int[])o[0])[7] - scrollShift);
						}
						scrollShift = 0;
					}
					updateCamera();
				}
				else scrollShift = 0;
				break;
			case 2:
				needsRedraw = true;
				// The condition always holds, so drawing stops only after the last page has been
				// consumed.
				if (true != false || Config.forceRepaint) {
					if ( currentFrame == pageIndex ) return;
					EntityUtils.rebuildBounds();
					paintFrame();
					drawLabels();

					s = fonts[66];
					// The indicator animation cycles through sequence 2 by frameCount modulo its
					// frame count.
					s.drawFrame(Config.graphics, 2, frameCount % s.getFrameCount(2), 220, 40, 0, 0, 0);
				}
				break;
		}
	}
	/**
	 * Draws the current page inside a 55-pixel framed panel centred on the screen, revealed up to
	 * labelWidth[0] and labelHeight[0].
	 */
	private static void drawLabels()
	{
		short[] d;
		Graphics graphics = Config.graphics;
		Sprite spr = fonts[77];
		String s = labelTexts[currentFrame];
		int maxWidth = ScreenLayout.captionWidth;
		int line;
		if ( (d = spr.wrapText(s, maxWidth, false))[0] > labelWidth[0] + 2 ) line = d[ (labelWidth[0] + 1) * 3 +1 ];
		else line = d[ (d[0] -1) * 3 +1 ];
		// This uses the same computation as the update phase, so after a draw the next key press
		// finds labelHeight[0] caught up and advances the reveal.
		labelHeight[0] = line;
		drawFramedPanel(Config.graphics, (ScreenLayout.screenWidth - ScreenLayout.fullWidth) / 2, 0, ScreenLayout.fullWidth, 55, 5345165, 257, 5100522, 1, 2);
		spr.drawWrapped(graphics, s, d, 5, 6, labelWidth[0], 2, 20, labelHeight[0]);
		spr.endBatch();
		spr.resetBatch();
	}
	/**
	 * Loads pages first through last of a string group and resets the reveal state. It returns
	 * false only when first is -1. labelX, labelY and labelTexts must already hold at least as
	 * many slots as there are pages.
	 */
	public static boolean setLabelPage(int mode, int group, int first, int last)
	{
		if ( first == -1 ) return false;
		// The five page names come from strings 92 to 96 and are loaded once, on first use.
		if ( pageNames == null ) {
			pageNames = new String[5];
			for(int i = 0; i < pageNames.length; i++) pageNames[i] = Config.getText(i + 92);
		}
		// A reversed range collapses to a single page. For example, first=3 and last=5 give
		// pageIndex 3.
		if ( last < first ) last = first;
		pageIndex = last - first + 1;
		for(int i = 0; i < pageIndex; i++)
		{
			String s = lookupLabel(group, first + i);
			// the first two characters are digits, the first one selecting the page name
			labelX[i] = (int)s.charAt(0) - 48;
			labelY[i] = (int)s.charAt(1) - 48;
			// When the first digit selects a name, the text becomes that name, then " : ", then
			// the rest of the string trimmed; otherwise the raw string is kept, digits included.
			if ( labelX[i] >= 0 && labelX[i] < pageNames.length) labelTexts[i] = new StringBuffer().append(pageNames[labelX[i]]).append(" : ").append(s.substring(2, s.length()).trim()).toString();
			else labelTexts[i] = s;
		}
		currentFrame = 0;
		for(int i = 0; i < 2; i++)
		{
			labelHeight[i] = 0;
			labelWidth[i] = 0;
		}
		deltaX = 0;
		deltaY = 0;

		return true;
	}
	/**
	 * The key packs the group above the low 10 bits. For example, group 2 and index 5 give 2053,
	 * so index must stay below 1024 to keep groups apart.
	 */
	static String lookupLabel(int group, int index) {
		return Config.getText(group << 10 | index);
	}
	/**
	 * Fills each half of the panel with a horizontal gradient, the right half mirroring the left.
	 * A border is drawn unless borderColor is -1.
	 */
	private static void drawFramedPanel(Graphics graphics, int x, int y, int width, int height, int leftColor, int rightColor, int borderColor, int direction, int step)
	{
		int leftWidth;
		int rightWidth = leftWidth = width / 2;
		if ( leftWidth % 2 != 0 )
		{
			rightWidth = leftWidth + 2;
			leftWidth -= leftWidth % 2;
		}
		drawGradient(graphics, x, y, leftWidth, height, leftColor, rightColor, 4, 2);
		drawGradient(graphics, x + width - leftWidth, y, rightWidth - 2, height, rightColor, leftColor, 4, 2);
		if ( borderColor != -1 )
		{
			graphics.setColor(borderColor);
			graphics.drawRect(x, y, width - 1, height);
		}
	}
	/**
	 * Interpolates each colour channel in fixed point across bands of step pixels. Direction 4
	 * runs right to left, 8 left to right, 16 bottom to top and 32 top to bottom, and any other
	 * value draws nothing. The extent must be at least step, or steps is zero and the division
	 * throws ArithmeticException.
	 */
	private static void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int direction, int step)
	{
		int r1 = fromColor >> 16 & 255;
		int g1 = fromColor >> 8 & 255;
		int b1 = fromColor & 255;
		int r2 = toColor >> 16 & 255;
		int g2 = toColor >> 8 & 255;
		int b2 = toColor & 255;
		int dr = r2 - r1;
		int dg = g2 - g1;
		int db = b2 - b1;
		int right = x + width;
		int bottom = y + height;
		// colour channels in 16.16 fixed point
		int r = r1 << 16;
		int g = g1 << 16;
		int b = b1 << 16;
		if ( direction == 4 )
		{
			// For example, a width of 96 with step 2 gives 48 steps, so a red rise from 0 to 255
			// adds (255<<16)/48 per band.
			int steps = (right - x) / step;
			int stepR = (dr << 16) / steps;
			int stepG = (dg << 16) / steps;
			int stepB = (db << 16) / steps;
			for(int pos = right; pos >= x; pos -= step)
			{
				Config.setRgb(r >> 16, g >> 16, b >> 16);
				graphics.fillRect(pos, y, step, height);
				r += stepR;
				g += stepG;
				b += stepB;
			}
		} else if ( direction == 8 )
		{
			int steps = (right - x) / step;
			int stepR = (dr << 16) / steps;
			int stepG = (dg << 16) / steps;
			int stepB = (db << 16) / steps;
			for(int pos = x; pos <= right; pos += step)
			{
				Config.setRgb(r >> 16, g >> 16, b >> 16);
				graphics.fillRect(pos, y, step, height);
				r += stepR;
				g += stepG;
				b += stepB;
			}
		} else if ( direction == 16 )
		{
			int steps = (bottom - y) / step;
			int stepR = (dr << 16) / steps;
			int stepG = (dg << 16) / steps;
			int stepB = (db << 16) / steps;
			for(int pos = bottom; pos >= y; pos -= step)
			{
				Config.setRgb(r >> 16, g >> 16, b >> 16);
				graphics.fillRect(x, pos, width, step);
				r += stepR;
				g += stepG;
				b += stepB;
			}
		} else if ( direction == 32 )
		{
			int steps = (bottom - y) / step;
			int stepR = (dr << 16) / steps;
			int stepG = (dg << 16) / steps;
			int stepB = (db << 16) / steps;
			for(int pos = y; pos <= bottom; pos += step)
			{
				Config.setRgb(r >> 16, g >> 16, b >> 16);
				graphics.fillRect(x, pos, width, step);
				r += stepR;
				g += stepG;
				b += stepB;
			}
		}
	}
	/**
	 * Phase 0 records progress and saves it, phase 1 handles confirm keys, and phase 2 draws rows
	 * that appear in turn as Config.frameTimer passes 15, 30 and 45.
	 */
	private static void handleResults(int dt) {
		int cmd;

		boolean stop = false;

		if (dt == 0) {
			bonusEnabled = true;
			if (levelIndex == 6 && animSpeed < 2) {
				animSpeed = 2;
				gameCompleted = true;
			}
			// Unless busy is set, animStep advances to the level after the one just finished,
			// capped at 6.
			if (!busy && animStep <= levelIndex)
				animStep = levelIndex + 1 > 6 ? 6 : levelIndex + 1;
			for(int i = 0; i < Actor.levelCounters.length; i++)
				Actor.levelCounters[i] = 0;

			setDrawSlots(
					-1, -1,
					false);
			needsRedraw = true;

			messageData = null;
			actorData = null;

			Config.frameTimer = 0;
			resultsShown = false;

			setCurrentSound(0, 6, false);
			saveRecords();
			if (!busy)
				saveSettings();

			Config.clearKeys();
		}
		if (dt == 1
				&& ((cmd = Config.readKey()) == 5 || cmd == 11)) {
			// Before every row is shown, a key sets frameTimer to 200, past every reveal
			// threshold, so the next draw completes the screen.
			if (!resultsShown) {
				Config.frameTimer = 200;
			} else {
				// After the last level (6), the screen goes to index 25; otherwise it moves to the
				// next level through menuExtra. When busy is set, the level is stored in
				// heroStats[2] (the level select cursor) and menuPause is used instead.
				stop = levelIndex == 6;
				if (!busy) {
					if (!stop) {
						defaultScreen = 18;
						Actor.resetDrop();
						currentMenu = menuExtra;
						levelIndex++;
						setActiveIndex(4);
						return;
					}
					setActiveIndex(25);
				} else {
					heroStats[2] = levelIndex;
					currentMenu = menuPause;
					defaultScreen = 6;
					needsRedraw = false;
					setActiveIndex(4);
					errorShown = false;
					busy = false;
				}
			}
		}
		if (dt == 2 && !switchPending) {
			int x1 = ScreenLayout.rightEdgeX;

			introProgress = 300;

			Config.graphics.setColor(0);
			Config.graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);

			int colorTop1 =  881025;
			int colorTop2 =  0;

			int colorBottom1 =  0;
			int colorBottom2 =  881025;

			drawGradient(Config.graphics, 0, 0, Config.canvasWidth, 96, colorTop1, colorTop2, 32, 2);
			drawGradient(Config.graphics, 0, 96, Config.canvasWidth, 96, colorBottom1, colorBottom2, 32, 2);

			Config.graphics.setColor(13030616);
			Config.graphics.drawLine(0, 192, ScreenLayout.screenWidth, 192);


			fonts[77].updateSlot(0);
			fonts[77].drawString(Config.graphics, Config.getText(73), ScreenLayout.centerX, 15, 3);
			fonts[77].drawString(Config.graphics, Config.getText(74), 10, 392 / 8, 6);

			// Both times are formatted as zero-padded minutes and seconds. For example, 125000 ms
			// shows as "02 : 05".
			int minutes2 = (int)(elapsedMillis / 60 / 1000);
			int seconds2 = (int)(elapsedMillis / 1000 % 60);

			long elapsedMillis2 = ScreenLayout.levelDurations[levelIndex];
			int minutes3 = (int)(elapsedMillis2 / 60 / 1000);
			int seconds3 = (int)(elapsedMillis2 / 1000 % 60);
			fonts[77].drawString(Config.graphics, ((minutes2 < 10 ? "0" : "") + minutes2 + " : " + (seconds2 < 10 ? "0" : "") + seconds2 + "/" + (minutes3 < 10 ? "0" : "") + minutes3 + ":" + (seconds3 < 10 ? "0" : "") + seconds3), x1, 61, 9);


			if(Config.frameTimer <= 15) return;
			fonts[77].drawString(Config.graphics, Config.getText(75), 10, 83, 6);
			fonts[77].drawString(Config.graphics, ((int[]) Actor.player[6])[10] + "/" + gridY, x1, 95, 9);

			if(Config.frameTimer <= 30) return;
			fonts[77].drawString(Config.graphics, Config.getText(76), 10, 117, 6);
			fonts[77].drawString(Config.graphics, difficulty + "/" + callSiteCount, x1, 129, 9);

			if(Config.frameTimer <= 45) return;
			String evaluation = "";
			int stars = 0;
			// One star is given for beating the level's target time, and one each for count ratios
			// of at least 1. With integer division, 7/8 gives 0 and 8/8 gives 1, so gridY and
			// callSiteCount must be non-zero. Three stars earn A and none earns D.
			if (elapsedMillis < ScreenLayout.levelDurations[levelIndex])
				stars++;
			if(((int[]) Actor.player[6])[10] / gridY > 0)
				stars++;
			if(difficulty / callSiteCount > 0)
				stars++;
			if (stars == 3)
				evaluation = "A";
			else if (stars == 2)
				evaluation ="B";
			else if (stars == 1)
				evaluation ="C";
			else if (stars == 0)
				evaluation ="D";

			fonts[77].drawString(Config.graphics, Config.getText(78), 10, 155, 6);
			int style = fonts[77].getSlot();
			fonts[77].updateSlot(3);
			fonts[77].drawString(Config.graphics, evaluation, x1, 151, 9);
			fonts[77].updateSlot(style);

			// The prompt is drawn in 3 of every 5 frames, which makes it blink.
			if(frameCount %5 < 3)
				fonts[77].drawString(Config.graphics, Config.getText(79), ScreenLayout.centerX, ScreenLayout.bottomEdgeY - 8, 3);

			resultsShown = true;
		}
	}
	public static void pause() {
		paused = true;
	}
	/**
	 * Each layer is read as a little-endian id, an entry count and two skipped bytes. Each entry
	 * is read as a type byte, a skipped byte, two extra bytes for types 2 and 3, a little-endian
	 * region count, and then the regions. Each region is two bytes, a command count and the
	 * commands.
	 */
	private static void loadLayers(byte data[]) {
		if (data == null)
			return;
		int base = 0;
		byte count = data[base++];
		int t;
		layerData = new byte[count][][];
		layerPriority = new short[count];
		regionBounds = new int[count][];
		for (int i = 0; i < count; ++i) {
			layerPriority[i] = (short) ((data[base] & 0xff) + ((data[base + 1] & 0xff) << 8));
			base += 2;
			byte subCount = data[base++];
			base += 2;
			layerData[i] = new byte[subCount][];
			regionBounds[i] = new int[subCount];
			for (int j = 0; j < subCount; ++j) {
				t = base;
				byte subType = data[base++];
				++base;
				switch (subType) {
					case 2:
					case 3:
						base += 2;
				}
				short rcount = (short) ((data[base] & 0xff) + ((data[base + 1] & 0xff) << 8));
				base += 2;
				int regionStart = base;
				for (int region = 0; region < rcount; ++region) {
					base += 2;
					byte cc = data[base++];
					// skip each command together with its operand bytes
					for (int tt = 0; tt < cc; ++tt) {
						byte cmd = data[base++];
						// Operand sizes for commands of 100 or more come from commandSize.
						// Commands not listed below have no operands.
						if (cmd >= 100) {
							base += commandArgLength(cmd);
							continue;
						}
						switch (cmd) {
							// These cases fall through into the next group, so they skip 4 bytes
							// in all.
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								base += 2;
							case 22:
							case 25:
								base += 2;
								break;
							case 23:
							case 24:
							case 43:
							case 44:
								base += 4;
								break;
							case 32:
							case 42:
								++base;
								break;
							case 34:
							case 35:
							case 36:
								// Commands 34, 35 and 36 skip 4, 6 and 8 bytes. Commands 37, 38
								// and 39 below skip 2, 4 and 6 bytes.
								base += 2 + ((((cmd - 34) % 3) + 1) << 1);
								break;
							case 37:
							case 38:
							case 39:
								base += ((((cmd - 34) % 3) + 1) << 1);
						}
					}
				}
				int size = base - t;
				layerData[i][j] = new byte[size + 2];
				regionBounds[i][j] = regionStart - t;
				System.arraycopy(data, t, layerData[i][j], 0, size);
				// the region offset is appended as two little-endian bytes
				layerData[i][j][size] = (byte) regionBounds[i][j];
				layerData[i][j][size + 1] = (byte) (regionBounds[i][j] >> 8);
			}
		}
		layerFlags = new short[count];
		resetLayers();
	}
	/**
	 * Marks every layer idle, clears pendingTarget, and restores each region offset from the
	 * trailing bytes that loadLayers appended.
	 */
	private static void resetLayers() {
		skipping = false;
		nextScript = -1;
		if (layerFlags != null) {
			for (int i = 0; i < layerFlags.length; ++i) {
				layerFlags[i] = -1;
			}
		}
		if (layerPriority != null) {
			for (int i = 0; i < layerPriority.length; ++i) {
				byte[][] entries = layerData[i];
				for (int j = 0; j < entries.length; ++j) {
					byte[] entry = entries[j];
					regionBounds[i][j] = (entry[entry.length - 2] & 0xff)
							+ (entry[entry.length - 1] << 8 & 0xff);
				}
			}
		}
	}
	public static void activateLayerDefault(int index) {
		startScript(index, true, true, true);
	}
	/**
	 * A negative index, such as findLayerIndex's -1 for an unknown id, is ignored.
	 */
	public static void startScript(int index, boolean bgReady, boolean pendingFlag, boolean startFlag) {
		if (index < 0) {
			return;
		}
		bgmReady = bgReady;
		reverseDir = startFlag;
		// When paused is set, fields 10 to 13 of the first display item are zeroed before
		// activation.
		if (Game.paused) {
			((int[]) Actor.player[0])[10] = 0;
			((int[]) Actor.player[0])[12] = 0;
			((int[]) Actor.player[0])[11] = 0;
			((int[]) Actor.player[0])[13] = 0;
		}
		if (bgReady || pendingFlag) {
			animFrames = 30;
		}
		layerFlags[index] = 0;
		// Activating a layer other than the one set in pendingTarget marks pendingTarget -2.
		if (nextScript >= 0 && index != nextScript) {
			nextScript = -2;
		}
		if (bgmReady) {
			setDrawSlots(
					-2, 5,
					false);
		} else {
			setDrawSlots(
					-2, -1,
					false);
		}
		textScrollActive = false;
		if (Actor.player != null) {
			Actor.setModeState(Actor.player, 65536, 0);
			Actor.updateTiles(Actor.player);
		}
		EntityUtils.resetFlags();
	}
	/**
	 * Marks the layer deactivated and zeroes animFrames once no layer is active. When the last
	 * activation had startFlag false, it also returns the layer to idle with its region offsets
	 * rewound, so it can run again from the start.
	 */
	private static void finishScript(int index) {
		boolean allInactive = true;
		layerFlags[index] = -2;
		for (int i = 0; i < layerFlags.length; ++i) {
			if (layerFlags[i] < 0)
				continue;
			allInactive = false;
		}
		if (allInactive) {
			animFrames = 0;
		}
		releaseAllActors();
		if (!reverseDir) {
			int n;
			n = index;
			layerFlags[n] = -1;
			byte[][] entries = layerData[n];
			for (int i = 0; i < entries.length; ++i) {
				byte[] entry = entries[i];
				regionBounds[n][i] = (entry[entry.length - 2] & 0xff)
						+ (entry[entry.length - 1] << 8 & 0xff);
			}
		}
		setDrawSlots(
				-2, -1,
				false);
		panelDirty = true;
		blackout = false;
		backBuffer = null;
	}
	/**
	 * Returns the first layer whose id matches, or -1 if none does.
	 */
	public static int findScript(int id) {
		for (int i = 0; i < layerPriority.length; ++i) {
			if (layerPriority[i] != id)
				continue;
			return i;
		}
		return -1;
	}
	/**
	 * Also clears paused as a side effect when no layer is active.
	 */
	private static boolean isSceneRunning() {
		if (layerFlags != null) {
			for (int i = 0; i < layerFlags.length; ++i) {
				if (layerFlags[i] < 0)
					continue;
				return true;
			}
		}
		paused = false;
		return false;
	}

    /**
     * Plays scripted scenes one frame at a time and runs a paged list screen. updateScripts walks
     * every running script's byte tracks. It reads little-endian step records and fires commands on
     * their key frames. It moves the camera or actors toward targets over the frames left, and keeps
     * the actors that tracks control in a shared, compacted boundActors list. When all of a script's
     * tracks are done it finishes the script and may chain to nextScript. releaseTrackActor and
     * releaseAllActors undo those bindings, and listScreen is driven by a phase number for open,
     * input, draw and store.
     */

	// Advances every running script by one frame.
	private static void runScripts() {
		// The steps are cleared each call, so afterwards they hold only the camera movement made
		// during this frame.
		deltaX = 0;
		deltaY = 0;
		Object[] pendingActor = null;
		// Once skipping is set it stays set for the rest of this pass and mutes most sounds,
		// effects and messages.
		if (bgmReady && Config.isPressed(19)) {
			skipping = true;
			setCurrentSound(1, 9, false);
			Config.clearKeys();
		}
		for (int script = 0; script < layerPriority.length; script++) {
			if (layerFlags[script] >= 0) {
				int finished = 1;
				byte[][] tracks = layerData[script];
				// frame is the value before the increment, so a script's first update sees frame
				// 0.
				short frame = layerFlags[script]++;
				for (int track = 0; track < tracks.length; track++) {
					Object[] actor = null;
					byte[] data = tracks[track];
					// Matches bound actors by track index alone, so the first slot with this index
					// is released, whatever script bound it.
					if (regionBounds[script][track] >= data.length - 2) {
						releaseTrackActor(track);
					} else {
						byte trackType = data[0];
						switch (trackType) {
						case 0:
							// keyMatched latches here until opcode 110 clears it.
							if (awaitedKey > 0 && Config.peekKey() == keyCodes[awaitedKey] && !keyMatched) {
								keyMatched = true;
							}
							break;
						case 2:
							// Actor id is little-endian, so bytes 0x34 and 0x12 give 0x1234. If no
							// actor matches, continue skips the track without clearing finished,
							// so it does not keep the script running.
							if ((actor = Actor.getEntity((data[2] & 0xff) + ((data[3] & 0xff) << 8))) == null) {
								continue;
							}
							break;
						case 3: {
							short actorId = (short) ((data[2] & 0xff) + ((data[3] & 0xff) << 8));
							// Packs the actor id into the high 16 bits, the script into bits 8-15
							// and the track into the low 8. For example actor 5, script 1, track 2
							// gives 0x50102, which is compared with field 6 of each bound actor's
							// int data.
							int bindKey = (actorId << 16) + (script << 8) + track;
							Object[] found = null;
							for (int slot = 0; slot < boundCount; slot++) {
								if (boundActors[slot] != null && ((int[]) boundActors[slot][0])[6] == bindKey) {
									found = boundActors[slot];
									break;
								}
							}
							actor = found;
							if (found != null) {
								break;
							}
							continue;
						}
						default:
							break;
						}
						// An actor is flagged and made visible every frame, but it is added only
						// once, and it is left out silently when the list is full.
						bind: {
							if (actor != null) {
								Actor.setVisible(actor, true);
								Actor.setFlag(actor, 65536);
								for (int slot = 0; slot < boundCount; slot++) {
									if (boundActors[slot] == actor) {
										break bind;
									}
								}
								if (boundCount < maxSlots) {
									boundTracks[boundCount] = track;
									boundActors[boundCount++] = actor;
								}
							}
						}
						int pos = regionBounds[script][track];
						int targetX = 0;
						int targetY = 0;
						short targetHeight = 0;
						short moveEnd = -1;
						short heightEnd = -1;
						// Each step record is a 2-byte key frame, a 1-byte command count, then the
						// commands.
						short keyFrame = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
						pos += 2;
						byte commandCount = data[pos++];
						for (int index = 0; index < commandCount; index++) {
							byte opcode = data[pos++];
							if (opcode >= 100) {
								// these commands only run on their key frame
								int argPos = pos;
								// The length comes from a table, so pos skips the arguments even
								// on frames where the command does not run.
								int argLength = commandArgLength(opcode);
								if (frame == keyFrame) {
									switch (opcode) {
									case 101: {
										short target = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										if (nextScript != -2) {
											nextScript = findScript(target);
											break;
										}
										nextScript = -1;
										break;
									}
									case 102: {
										short sound = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										if (sound < 0) {
											if (sound == -1) {
												Route.stop(0);
												break;
											}
											if (sound == -2) {
												Route.stop(1);
											}
											break;
										}
										// Negative ids choose an audio mode. Ids 0-7 play on
										// channel 0 unless skipping, 8 plays on channel 0 even
										// when skipping, and 9 and above play on channel 1 unless
										// skipping.
										if (sound < 9) {
											if (sound != 8) {
												if (!skipping) {
													setCurrentSound(0, sound, false);
												}
												break;
											}
											setCurrentSound(0, sound, false);
											break;
										}
										if (!skipping) {
											setCurrentSound(1, sound, false);
										}
										break;
									}
									case 103:
										pause();
										break;
									case 104: {
										short duration = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										short strength = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										if (!skipping) {
											// A zero final byte sets shakeSteady. The duration's
											// absolute value is used and also reloads the timer.
											shakeSteady = (data[argPos] & 0xff) == 0;
											shakeTimer = Math.abs(duration);
											shakeStrength = strength;
											shakeDuration = shakeTimer;
										}
										break;
									}
									case 105: {
										short flag = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										if (flag == 1) {
											cutsceneActive = true;
										} else {
											cutsceneActive = false;
										}
										argPos += 2;
										short first = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										short second = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										// The first argument only sets conditionFlag; the other
										// two are checked against the current chapter's table, and
										// a match moves the game to state 28.
										if (!skipping && setLabelPage(0, 1 + levelIndex, first, second)) {
											setActiveIndex(28);
										}
										break;
									}
									case 106: {
										short first = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										short second = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										short third = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										Actor.sendEvent(actor, first, second, third,
												(short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)), actor);
										break;
									}
									case 108: {
										short textId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										if (!skipping) {
											showText(lookupLabel(1 + levelIndex, textId));
											dialogVisible = true;
											// the box opens from nothing, as notice 10 does
											menuPhase = 1;
											introProgress = 0;
										}
										break;
									}
									case 109: {
										int action = (data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8);
										argPos += 2;
										Actor.setAnimation(actor, action, (data[argPos] & 0xff) == 0);
										break;
									}
									case 110: {
										// With branch 1 the key wait is cancelled. If a key had
										// already matched, script 0 is finished and branchTarget
										// starts with the current skip, bar and resume settings.
										// Either way keyMatched is cleared.
										awaitedKey = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										short branch = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										if (branch == 1) {
											awaitedKey = -1;
										}
										argPos += 2;
										branchTarget = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										if (branch == 1) {
											if (keyMatched) {
												finishScript(0);
												startScript(findScript(branchTarget), bgmReady, animFrames == 30, reverseDir);
											}
											keyMatched = false;
											break;
										}
										keyMatched = false;
										break;
									}
									default:
										break;
									}
								}
								pos += argLength;
							} else {
								switch (opcode) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41: {
									short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
									pos += 2;
									short y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
									pos += 2;
									// Targets are taken only until the key frame passes. moveEnd
									// marks them for the interpolation after the command loop.
									if (frame <= keyFrame) {
										targetX = x;
										targetY = y;
										if (opcode == 21) {
											// For opcode 21 a negative coordinate keeps the
											// actor's current x (field 7) or y (field 8).
											if (x < 0) {
												targetX = ((int[]) actor[0])[7];
											}
											if (y < 0) {
												targetY = ((int[]) actor[0])[8];
											}
										}
										if (opcode == 12) {
											// Opcode 12 gives a point to centre on, so the view's
											// centre offset is subtracted to get the camera
											// corner.
											targetX -= ScreenLayout.halfMaxX;
											targetY -= ScreenLayout.halfMaxY;
										}
										if (opcode == 11 || opcode == 12) {
											// keep the camera inside the map
											if (targetX < 0) {
												targetX = 0;
											} else if (targetX > areaWidth - ScreenLayout.VIEW_WIDTH) {
												// For example, with mapWidth 480 and viewWidth 240 a
												// target of 300 becomes 240.
												targetX = areaWidth - ScreenLayout.VIEW_WIDTH;
											}
											if (targetY < 0) {
												targetY = 0;
											} else if (targetY > areaHeight - ScreenLayout.VIEW_HEIGHT) {
												targetY = areaHeight - ScreenLayout.VIEW_HEIGHT;
											}
										}
										moveEnd = keyFrame;
									}
									// A type 3 track whose first key frame is 0 places its actor
									// at once on frame 0, in addition to the interpolation.
									if (trackType == 3 && frame == 0 && keyFrame == 0) {
										Actor.setPosition(actor, x, y);
										Actor.updateBounds(actor);
										Actor.refreshSprite(actor);
									}
									continue;
								}
								case 22:
								case 32:
								case 42:
									if (keyFrame <= frame) {
										// One-byte animation ids are read signed and wrapped to
										// 0-255, so byte -56 becomes 200; opcode 22 reads two
										// bytes instead.
										int animation = data[pos];
										if (opcode == 22) {
											animation = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
										}
										if (animation < 0) {
											animation += 256;
										}
										Actor.setAnimation(actor, animation);
									}
									if (opcode == 22) {
										pos += 2;
										continue;
									}
									pos++;
									continue;
								case 23:
								case 43:
									if (keyFrame <= frame) {
										// Four little-endian bytes form the flag mask.
										Actor.setFlag(actor, (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
												+ ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24));
									}
									pos += 4;
									continue;
								case 24:
								case 44:
									if (keyFrame <= frame) {
										Actor.clearFlag(actor, (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
												+ ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24));
									}
									pos += 4;
									continue;
								case 25: {
									short height = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
									pos += 2;
									if (frame <= keyFrame) {
										targetHeight = height;
										heightEnd = keyFrame;
									}
									continue;
								}
								case 34:
								case 35:
								case 36: {
									int id = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
									pos += 2;
									// These opcodes look up an actor and then fall into the shared
									// argument parsing below. Because pendingActor is then set,
									// their arguments are consumed and no action runs.
									pendingActor = Actor.getEntity(id);
									break;
								}
								case 37:
								case 38:
								case 39:
									break;
								default:
									continue;
								}
								// Gives 1, 2 or 3 arguments in turn, so 37 takes one, 38 takes two
								// (4 % 3 + 1) and 39 takes three.
								int argCount = (opcode - 34) % 3 + 1;
								int second = -1;
								int first = -1;
								if (argCount >= 1) {
									first = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
									pos += 2;
								}
								if (argCount >= 2) {
									second = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
									pos += 2;
								}
								if (argCount >= 3) {
									pos += 2;
								}
								if (pendingActor != null) {
									pendingActor = null;
								} else if (keyFrame == frame) {
									// Only the two-argument form acts, on its key frame: first
									// selects the action and second is its parameter.
									if (argCount == 2) {
										switch (first) {
										case 0:
											animFrames = ScreenLayout.screenHeight >> 1;
											break;
										case 1:
											animFrames = 30;
											break;
										case 2:
											animFrames = 0;
											break;
										case 3:
											Actor.stopAll();
											break;
										case 4:
											clearScreen = true;
											break;
										case 5:
											clearScreen = false;
											break;
										case 6:
											Actor.controlEnabled = false;
											break;
										case 7:
											textScrollActive = true;
											scrollTextId = second;
											blackout = true;
											break;
										case 8:
											textScrollActive = true;
											scrollTextId = second;
											blackout = true;
											break;
										case 9:
											Actor.setTimer(Actor.player, 800);
											break;
										default:
											break;
										}
									}
								}
							}
						}
						// The offset moves to the next step only once the key frame is reached.
						// Before that the same step is re-read every frame, which keeps its
						// targets held until then.
						if (keyFrame == frame) {
							regionBounds[script][track] = pos;
						} else if (keyFrame < frame) {
							regionBounds[script][track] = pos;
						}
						if (regionBounds[script][track] < data.length - 2) {
							finished = 0;
						}
						if (moveEnd >= 0) {
							if (trackType == 1) {
								// Each frame covers 1/(frames left) of the remaining distance. For
								// example camera 0, target 90, moveEnd 10 and frame 7 move it by
								// 90/4 = 22. On the key frame the divisor is 1, so the target is
								// reached exactly despite integer division.
								deltaX = (targetX - cameraX) / (moveEnd - frame + 1);
								cameraX += deltaX;
								deltaY = (targetY - cameraY) / (moveEnd - frame + 1);
								cameraY += deltaY;
								saveCameraState(cameraX, cameraY, 0, 3, 2);
							} else if (actor != null) {
								Actor.setPosition(actor, ((int[]) actor[0])[7] + (targetX - ((int[]) actor[0])[7]) / (moveEnd - frame + 1),
										((int[]) actor[0])[8] + (targetY - ((int[]) actor[0])[8]) / (moveEnd - frame + 1));
								Actor.refreshSprite(actor);
							}
						}
						if (heightEnd >= 0 && actor != null) {
							Actor.setHeight(actor, Actor.getHeight(actor) + (targetHeight - Actor.getHeight(actor)) / (heightEnd - frame + 1));
						}
					}
				}
				// Set only when no track kept finished at 0. After chaining, the finished script's
				// tracks are rewound to the offsets stored in their last two bytes.
				if (finished != 0) {
					finishScript(script);
					if (nextScript >= 0 && !skipping) {
						startScript(nextScript, true, true, true);
						byte[][] finishedTracks = layerData[script];
						for (int track = 0; track < finishedTracks.length; track++) {
							byte[] trackData = finishedTracks[track];
							regionBounds[script][track] = (trackData[trackData.length - 2] & 0xff) + ((trackData[trackData.length - 1] & 0xff) << 8);
						}
					}
				}
			}
		}
	}

	private static int commandArgLength(int opcode) {
		// Indexed by opcode minus 100, so it only holds for opcodes of 100 and above.
		return StepConstants.commandArgLengths[opcode - 100];
	}

	/**
	 * Releases at most one slot per call. It clears flag 65536 and restores the state packed in
	 * field 4 (high and low 16 bits) unless field 4 equals the constant compared here. A player in
	 * move state 65536 or 131072 is instead regrounded and reset. The later slots then shift down
	 * and the count drops by one.
	 */
	private static void releaseTrackActor(int track) {
		for (int slot = 0; slot < boundCount; slot++) {
			if (boundTracks[slot] == track) {
				Actor.clearFlag(boundActors[slot], 65536);
				if (((int[]) boundActors[slot][0])[4] != -86065491) {
					Actor.scheduleModeState(boundActors[slot], Actor.getRouteId(boundActors[slot]), ((int[]) boundActors[slot][0])[4] & ~0xffff,
							((int[]) boundActors[slot][0])[4] & 0xffff);
				} else if (boundActors[slot] == Actor.player && (((int[]) Actor.player[0])[18] == 65536 || ((int[]) Actor.player[0])[18] == 131072)) {
					Actor.setTarget(boundActors[slot], -1);
					int offset = Actor.groundOffset(boundActors[slot]);
					Actor.setY(boundActors[slot], ((int[]) boundActors[slot][0])[8] - offset);
					Actor.updateBounds(boundActors[slot]);
					Actor.setModeState(boundActors[slot], 65536, 0);
				}
				if (Actor.hasEffect(boundActors[slot], 14)) {
					Actor.setHeight(boundActors[slot], 0);
				}
				// close the gap left in the bound list
				for (int next = slot; next < boundCount; next++) {
					if (next == maxSlots - 1) {
						boundActors[next] = null;
						boundTracks[next] = 0;
						break;
					}
					boundActors[next] = boundActors[next + 1];
					boundTracks[next] = boundTracks[next + 1];
				}
				boundCount--;
				boundActors[boundCount] = null;
				return;
			}
		}
	}

	public static void releaseAllActors() {
		// Each call removes exactly one slot, even if a match is found earlier in the list, so the
		// loop always ends.
		while (boundCount > 0) {
			releaseTrackActor(boundTracks[boundCount - 1]);
		}
		boundCount = 0;
	}

	// phase 0 opens the list, 1 handles input, 2 draws, 3 stores the selection
	private static void listScreen(int phase) {
		if (phase == 0) {
			// The alternate list and its ids are used when showAltList is set; phase 0 also resets
			// the caption to the selected entry.
			setItems(5, showAltList ? altListIds : listIds, 6);
			setDrawSlots(-1, 2, false);
			menuPhase = 1;
			introProgress = 0;
			needsRedraw = true;
			titleText = Config.getText(showAltList ? altListIds[playerIndex] : listIds[playerIndex]);
			labelWidths = fonts[77].wrapText(titleText, ScreenLayout.textWidth, false);
		}
		if (phase == 3) {
			heroStats[2] = playerIndex;
		}
		if (phase == 1) {
			int key;
			// Keys 3 or 10 move up and 4 or 12 move down. Entries whose flags have the top bit set
			// are stepped over, and listTop scrolls to keep the selection inside listVisibleRows
			// rows.
			if ((key = Config.readKey()) == 3 || key == 10) {
				do {
					if (--playerIndex < 0) {
						playerIndex = 0;
					}
					if (playerIndex < firstVisible) {
						firstVisible--;
					}
				} while ((auxArray[playerIndex] & 0x80000000) == Integer.MIN_VALUE);
				needsRedraw = true;
			}
			if (key == 4 || key == 12) {
				do {
					if (++playerIndex >= itemCount) {
						playerIndex = itemCount - 1;
					}
					if (playerIndex > firstVisible + visibleRows - 1) {
						firstVisible++;
					}
				} while ((auxArray[playerIndex] & 0x80000000) == Integer.MIN_VALUE);
				needsRedraw = true;
			}
			// The caption is fetched and re-wrapped on every input phase, even when no key moved
			// the selection.
			titleText = Config.getText(showAltList ? altListIds[playerIndex] : listIds[playerIndex]);
			labelWidths = fonts[77].wrapText(titleText, ScreenLayout.textWidth, false);
			// The first press sets menuMode 4 and requests screen 31. A repeat press while already
			// in mode 4 returns before any repaint is asked for.
			if (key == 19) {
				if (cameraLimit == 4) {
					return;
				}
				cameraLimit = 4;
				defaultScreen = 31;
			}
			updateTransition(true);
		}
		// Draws only when the list changed or a full redraw is requested.
		if (phase == 2 && (needsRedraw || Config.forceRepaint)) {
			Config.graphics.setColor(0);
			Config.fillArea(Config.graphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
			drawTitle(showAltList ? 97 : 52);
			fonts[77].drawWrapped(Config.graphics, titleText, labelWidths, ScreenLayout.screenWidth / 2, (ScreenLayout.pagerY + 11) / 2, 0, -1, 3, -1);
			// Shows a one-based counter, so index 2 of 7 entries reads "3/7".
			fonts[77].drawString(Config.graphics, new StringBuffer().append("").append(playerIndex + 1).append("/").append(itemCount).toString(), ScreenLayout.screenWidth / 2,
					ScreenLayout.pagerY, 3);
			Config.graphics.setColor(-4791576);
			// An arrow is drawn only on a side where another entry exists.
			if (playerIndex > 0) {
				drawWipe(ScreenLayout.leftArrowX, ScreenLayout.pagerY, 2, 5);
			}
			if (playerIndex + 1 < itemCount) {
				drawWipe(ScreenLayout.rightArrowX, ScreenLayout.pagerY, 3, 5);
			}
			Config.flushRect(Config.graphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
		}
	}

	Game(Object mainClass, Object stats) {
		super(mainClass, stats);
		// Maps five keys through the base class before the state is reset; state starts at 1 and
		// the scene and index trackers at -1.
		mapKey(false, 50, 8);
		mapKey(false, 52, 10);
		mapKey(false, 54, 12);
		mapKey(false, 56, 14);
		mapKey(false, 53, 11);
		state = 1;
		lastScene = -1;
		activeIndex = -1;
		switchPending = false;
		active = true;
		frameCount = 0;
		elapsedTime = 0;
		Sprite.setTileMode(1);
	}

    /*
     * Runs one frame of a portrait-only game screen. Each renderFrame first checks for a long gap
     * between frames and replays hide/show, then blanks the screen with a rotate notice while the
     * width exceeds the height. Next it applies any pending state switch, sends keys either to the
     * on-screen dialog or to the normal tick, and then draws. A state change is requested by setting
     * activeIndex and switchPending; the next frame sends event 3 to the old state, swaps state, and sends
     * event 0 to the new one. The dialog's flags (dialogVisible, dialogStage, actionArg, fadeLevel)
     * are shared static state read by both the key handling and updateDialog.
     */
	
	static final int ACT_WAIT2 = 70;

	@Override
	final void renderFrame()
	{
		// Detect a pause via the time gap since the previous frame
		long curTime = System.currentTimeMillis() - lastTime;
		lastTime = System.currentTimeMillis();
		if (curTime > 3000L)
		{
			// Simulate hideNotify/showNotify
			hideNotify();
			showNotify();
		}

		// Landscape orientation is not supported: show a notice instead
		if (getHeight() < getWidth())
		{
			// The flag remembers that the notice was shown, so the first portrait frame afterwards
			// replays hide/show before normal play resumes.
			landscapeWarning = true;
			clearChannels();
			Graphics g = graphics;
			g.setColor(0x000000);
			int width = getWidth();
			int height = getHeight();
			g.setClip(0, 0, width, height);
			g.fillRect(0, 0, width, height);
			g.setColor(0xFFFFFF);

			int cx = width >> 1;
			int cy = height >> 1;
			String s1 = "The game is";
			String s2 = "not supported in";
			String s3 = "landscape mode.";
			String s4 = "Please turn";
			String s5 = "your handset to";
			String s6 = "portrait mode.";

			// The six lines sit 30 px apart, centred on the screen from cy - 75 to cy + 75.
			g.drawString(s1, cx, cy - 75, 0x11); // TOP|HCENTER
			g.drawString(s2, cx, cy - 45, 0x11);
			g.drawString(s3, cx, cy - 15, 0x11);
			g.drawString(s4, cx, cy + 15, 0x11);
			g.drawString(s5, cx, cy + 45, 0x11);
			g.drawString(s6, cx, cy + 75, 0x11);

			return;
		}
		if (landscapeWarning)
		{
			landscapeWarning = false;
			// Back in portrait: restart via hideNotify + showNotify
			hideNotify();
			showNotify();
		}

		// The step is fixed at 71 ms whatever gap was measured, and elapsedTime and pauseTimer
		// both advance by it.
		frameTime = 71;

		if (switchPending)
		{
			handleEvent(3); // exit current state
			switchPending = false;
			active = true;
			// State transition
			lastScene = state;
			state = activeIndex;
			activeIndex = -1;
		}
		if (active)
		{
			active = false;
			frameCount = elapsedTime = 0;
			handleEvent(0); // init new state
		}

		// Dialog input handling
		if (dialogVisible)
		{
			int key = readKey();
			if (fadeLevel == 1 && cameraLimit != 3 && (key == 2 || key == 14 || key == 1 || key == 8))
			{
				// On the two-button box, any navigation key flips the selection, 0 to 1 to 0,
				// unless the dialog is already closing.
				actionArg = (actionArg + 1) % 2;
				needsRedraw = true;
			}
			// A confirm key always starts closing the dialog, and it queues action 9 only when the
			// first button is selected and actionCode is not 10.
			if (key == 18 || key == 5 || key == 11)
			{
				if (actionCode != 10 && actionArg == 1)
				{
					setCurrentSound(1, 9, false);
				}
				cameraLimit = 3;
				commandPending = true;
			}
			if (fadeLevel == 1 && messageFlag && key == 19)
			{
				commandPending = true;
				cameraLimit = 3;
				// A value of 2 selects neither button, so the button panels at the render step are
				// skipped.
				actionArg = 2;
			}
			updateTransition(true);
			// If updateDialog has just hidden the dialog, keys are cleared first so the state's
			// tick does not see the key that closed it.
			if (!dialogVisible)
			{
				clearKeys();
				handleEvent(1);
			}
		}
		else
		{
			handleEvent(1); // game logic tick
		}

		frameCount++;
		elapsedTime += frameTime;

		Route.update();

		if (forceRepaint && state == 18)
		{
			panelDirty = true;
		}

		// Dialog rendering
		if (dialogVisible)
		{
			if (needsRedraw || forceRepaint)
			{
				handleEvent(2);
				needsRedraw = true;

				// Content box widens from the centre as introProgress grows
				int boxWidth = canvasWidth * introProgress / 300;
				if (introProgress >= 10)
				{
					// Subtraction binds tighter than the shift, so this is (viewWidth - boxWidth)
					// / 2, which centres the box.
					int startX = canvasWidth - boxWidth >> 1;
					fillArea(graphics, startX, 0, boxWidth, canvasHeight);
					int titleY = halfHeightOffset;
					int boxH = messageHeight + 32;

					if (fadeLevel == 0)
					{
						fillArea(graphics, 0, 0, screenWidth, screenHeight);
						if (!isBlank())
						{
							graphics.setColor(0x000000);
							drawRect(graphics, 0, 0, screenWidth, screenHeight);
						}

						if (state == 25)
						{
							fonts[77].drawText(graphics, titleText, canvasWidth >> 1, titleY, 3);
						}
						else
						{
							fonts[77].drawText(graphics, titleText, canvasWidth >> 1, titleY, 3);
						}
					}
					else if (fadeLevel == 1)
					{
						// Message box with two buttons
						boxH += 112;

						graphics.setColor(0x000000);
						drawRect(graphics, 0, 0, screenWidth, screenHeight);

						int panelX = sideGap - 1;
						int panelY = centerTop - 1;
						int panelH = centerLower + 2;

						graphics.setColor(0xDFEAEE);
						drawRect(graphics, panelX, panelY, 202, panelH);
						graphics.setColor(0x212121);
						drawRect(graphics, sideGap, centerTop, 200, centerLower);

						// Continuing that example, dialogY = titleY - 92 + 16 + 20 = titleY - 56.
						int dialogY = titleY - (boxH >> 1) + 16 + (messageHeight >> 1);
						fonts[77].drawText(graphics, titleText, canvasWidth >> 1, dialogY + 25, 3);

						// The first button sits messageHeight / 2 + 62 below dialogY, and the
						// second sits 36 below the first.
						int buttonY = dialogY + ((messageHeight >> 1) + 20 + 36 + 6);

						// Top separator
						graphics.setColor(0xFFB6E2E8);
						drawWipe(canvasWidth >> 1, buttonY - 20, 0, 5);

						Sprite font = fonts[77];
						String okText = getText(6);
						font.measure(okText, null);
						// measure leaves its result in the static BitmapFont.anchorState, so it
						// must be read right after the call.
						int textHeight = Sprite.textHeight;

						if (actionArg != 2)
						{
							drawPanel(graphics, canvasWidth >> 1, buttonY + (textHeight >> 1), actionArg == 1);
							drawPanel(graphics, canvasWidth >> 1, buttonY + (textHeight >> 1) + 36, actionArg == 0);
						}

						// Frame 0 marks the selected button: actionArg 1 highlights getString(6),
						// and 0 highlights getString(7).
						fonts[77].updateSlot(actionArg == 1 ? 0 : 1);
						fonts[77].drawString(graphics, getText(6), canvasWidth >> 1, buttonY, 3);

						buttonY += 36;
						fonts[77].updateSlot(actionArg == 0 ? 0 : 1);
						fonts[77].drawString(graphics, getText(7), canvasWidth >> 1, buttonY, 3);

						// Bottom separator
						graphics.setColor(0xFFB6E2E8);
						drawWipe(canvasWidth >> 1, buttonY + 20 - 2, 1, 5);
					}

				}
				needsRedraw = true;

				// Save the current slots while the HUD is drawn
				int savedLeft = leftLabel;
				int savedRight = rightLabel;
				boolean savedDialog = dialogLabels;

				if (fadeLevel == 1)
				{
					if (messageFlag)
						setDrawSlots(0, 2, true);
					else
						setDrawSlots(0, -1, true);
				}
				else
				{
					setDrawSlots(1, -1, true);
				}

				drawHud();

				// Restore the saved slots
				if (profilingDisabled)
				{
					setDrawSlots(savedRight, savedLeft, savedDialog);
				}
				else
				{
					setDrawSlots(savedLeft, savedRight, savedDialog);
				}

				needsRedraw = false;
			}
		}
		else
		{
			handleEvent(2);
			drawHud();
		}

		// Keep redrawing while the pause timer runs
		if (pauseTimer > 0)
		{
			// For 8000 ms of frame time after a hide, which is about 113 frames at 71 ms, every
			// frame forces a dialog redraw.
			needsRedraw = true;
			pauseTimer -= frameTime;
		}
		else
		{
			pauseTimer = -1;
		}
	}

	@Override
	public final void hideNotify()
	{
		pauseTimer = 8000;
		super.hideNotify();
		handleEvent(5); // suspend
	}

	@Override
	public final void showNotify()
	{
		needsRedraw = true;
		// On resume, ACT_WAIT2 preselects button 1; otherwise the selection resets to 0 unless the
		// dialog is closing.
		if (actionCode == Game.ACT_WAIT2)
			actionArg = 1;
		else if (cameraLimit != 3)
			actionArg = 0;
		super.showNotify();
		handleEvent(4); // resume
	}

	// Stores the launch arguments.
	public static void setLaunchArgs(Object[] args)
	{
		launchArgs = args;
	}

	/**
	 * Result of each level (5 or 6), set by the level record's options 2 and 4 (EntityUtils, type
	 * 500) and read by completeStage.
	 */
	public static int[] stageResults = new int[7];
	/**
	 * Key code that pressKey leaves for the elevator (UnitController) until the player presses a
	 * key: an elevator at a stop waits while it is unchanged.
	 */
	public static int pressedKey = -1;

	public static void pressKey(int key) {
		pressedKey = key;
	}

	/** Blacks the screen out while the script that a trigger starts runs; script command 5 ends it. */
	public static void startFade() {
		clearScreen = true;
	}

	/**
	 * Called on every tick of the level record (type 500). Once a result is set (the hero's event
	 * 1030 puts option 2 or 4 on the record), the level ends: result 5 opens the results screen,
	 * whose saveRecords then stores a checkpoint record cleared here, so Continue starts the next
	 * level afresh; result 6 opens the retry notice.
	 */
	public static void completeStage() {
		if (stageResults[levelIndex] == 0) {
			return;
		}
		Actor.clearOption(currentObjects, 6);
		if (stageResults[levelIndex] == 5) {
			Config.writeShort(Actor.keyBuffer, 0, (short) 0);
		}
		setActiveIndex(stageResults[levelIndex] == 5 ? 29 : 25);
		stageResults[levelIndex] = 0;
	}
}
