/*
 * Runs a complete menu-driven game on a 128×128 canvas. A thread in run() asks for a repaint about
 * every 100 ms. Each paint() latches key state, sends init, update and paint events to the current
 * numbered screen through handleScreenEvent, and at the end of the frame applies any screen change
 * that changeScreen requested. All state is static and shared by every screen: a chunked resource
 * reader that supplies images, sprite sheets, text and level data; a loader that runs one step per
 * frame; actor list, camera and fixed-point trigonometry helpers; a save block stored in a record
 * store; and menu, dialog and sound helpers. Screens pass control through shared fields such as
 * afterLoadScreen, gamePhase and pendingAction instead of parameters. The startup screen must fill
 * sinTable and random, and load phase 0 must load the text table and font sheet, before trig or
 * text drawing is used.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The same object is the Canvas and the loop thread's Runnable. Every game field is static, so any
 * second instance would share the same state.
 */
public final class GameCanvas extends Canvas implements Combatant, Runnable {

    // =========================================================
    //  Save data system
    // =========================================================

    private static byte[]      saveData       = null;
    /**
     * Opened and closed around each read or write, never kept open between calls. The in-memory
     * copy of the save block lives in saveData, 54 bytes once created.
     */
    private static RecordStore saveStore;

    // =========================================================
    //  Resource (.bin) file reader
    // =========================================================

    private static String      resourcePath;
    /**
     * Stream of the file or chunk file that is open now; null after closeResource, and seekChunk
     * reopens it on demand.
     */
    private static InputStream resourceStream;
    /**
     * Bytes consumed from the start of the open file. seekChunk compares it with an item's offset
     * to decide whether to skip forward or reopen and skip from zero, so every read path must keep
     * it up to date.
     */
    private static int         resourceReadPos;
    /**
     * First UINT16 of the resource file, the total item count across all chunks; loadChunkOffsets
     * uses it to size the last chunk's offset table.
     */
    private static short       headerSize;
    /**
     * Offset table of the current chunk, one entry more than its item count, so item i ends where
     * entry i+1 begins.
     */
    private static int[]       chunkOffsets;
    private static short       chunkCount;
    /**
     * First global item index of each chunk in ascending order; seekChunk scans it from the end to
     * find the chunk that holds an index.
     */
    private static short[]     chunkStarts;
    /**
     * Chunk whose offsets are in chunkOffsets; changing it forces seekChunk to open another file
     * and reload the table.
     */
    private static int         currentChunk;
    /**
     * 256-byte scratch buffer, allocated on first use, that skipResourceBytes reads into and
     * throws away.
     */
    private static byte[]      skipBuffer;
    /**
     * Counts bytes read through the readStream helpers, which bypass resourceReadPos; readObjectAt
     * adds it back afterwards so later seeks stay correct.
     */
    private static int         streamBytesRead = 0;

    // Text table: flat byte buffer for all game text strings.
    private static int         textEntryCount;
    /**
     * All game strings concatenated as UTF-8; entry i spans textOffsets[i] up to textOffsets[i+1].
     */
    private static byte[]      textBytes;
    /**
     * Has textEntryCount+1 entries; entry 0 stays 0 because loadTextTable fills from index 1.
     */
    private static int[]       textOffsets;

    // =========================================================
    //  Keyboard input
    // =========================================================

    private static Hashtable   keyCodeToAction;
    /**
     * Per-frame snapshot copied from keyPrevState at the start of paint: 1 means pressed this
     * frame, larger values count held frames, a negative value means released this frame, 0 means
     * idle.
     */
    private static byte[]      keyState;
    /**
     * Written by the keyPressed and keyReleased callbacks between frames; paint ages these
     * counters and copies them into keyState.
     */
    private static byte[]      keyPrevState;
    /**
     * Size of both key arrays; action indices must stay below 24.
     */
    private static int         keyStateSize = 24;

    // =========================================================
    //  Random number / sine table
    // =========================================================

    /** Pseudo-random number generator used by the entire engine. */
    static Random             random;
    /** Sine lookup table at 8.8 fixed-point scale. */
    private static int[]       sinTable;
    /** Angle lookup table used by atan2Fixed. */
    private static int[]       cosTable;
    /**
     * Output point of rectSegmentsIntersect; only valid after a call that returned 1.
     */
    static int                   intersectX;
    static int                   intersectY;

    /**
     * Angles use 256 units per full circle, so one unit is 1.40625 degrees and masking with
     * FULL_TURN - 1 wraps any angle into 0..255.
     */
    static final int    QUARTER_TURN         = 64;   // 90°
    static final int    HALF_TURN            = 128;  // 180°
    static final int    THREE_QUARTER_TURN   = 192;  // 270°
    static final int    FULL_TURN            = 256;  // 360°

    // =========================================================
    //  Screen / game loop state
    // =========================================================

    private static boolean     repaintRequested;
    /**
     * Screen that was current before the last change; changeScreen sets it when the change is
     * requested and paint sets it again when the change is applied.
     */
    public static int              previousScreen;
    /**
     * Screen that receives events now; the values match the case labels in handleScreenEvent.
     */
    private static int         screenId;
    /**
     * Target of the pending change; only the latest changeScreen call in a frame takes effect.
     */
    private static int         requestedScreen;
    /**
     * Set by changeScreen and consumed at the end of paint, after the current screen has drawn its
     * last frame.
     */
    private static boolean     screenChangePending;
    /**
     * Makes the next paint send event 0 to the new screen before its first update.
     */
    private static boolean     needsInit;
    /**
     * Grows by 50 on every paint, not by real time; the splash waits for 3000, which is 60 frames.
     */
    private static int         screenTicks;
    /**
     * Level number used to index levelTimeTable, levelIdTable and the level resource files; it
     * reaches 6 after the last level is finished.
     */
    public static int              levelIndex;
    /**
     * Chooses the loader phase: 0 loads shared assets, 1 loads a level, 2 frees the level; the
     * loading screen sets 3 on exit, and no branch handles 3.
     */
    private static int         gamePhase;

    /**
     * Screen the loading screen or flushScreenChange switches to next; reset to -1 once the
     * loading screen leaves.
     */
    private static int         afterLoadScreen;
    /**
     * Loader step counter; the story text screen and the credits screen reuse it as their scroll
     * position.
     */
    private static int         loadStep;
    /**
     * Number of loader steps in the current phase, set by the loading screen's init.
     */
    private static int         loadStepTotal;
    /**
     * Set at loading-screen init and cleared after the switch, so the screen change fires once
     * even though loadReady stays set.
     */
    private static boolean     loadFinished;
    /**
     * Becomes true once loadStep reaches loadStepTotal; the loader keeps counting steps only until
     * then.
     */
    private static boolean     loadReady;

    // =========================================================
    //  Assets & Resources (UI & Sprites)
    // =========================================================

    private static SpriteSheet[] sheets = new SpriteSheet[1];

    /**
     * Title image shown by the splash screen; cleared when the splash exits and again at level
     * load.
     */
    private static Image       titleImage = null;
    /**
     * Sprite sheet that draws menu backgrounds through drawScene; loaded in phase 0 step 8 and
     * needed by every menu screen.
     */
    private static SpriteSheet backdrop = null;
    /**
     * Second splash image, loaded in the splash screen's second update.
     */
    private static Image       loadingImage = null;
    /**
     * Clip played when gameplay starts: 1 + levelIndex, capped at 5.
     */
    private static int         musicTrack = 1;

    // =========================================================
    //  Gameplay & Level Data
    // =========================================================

    /** Point lists of the level geometry strips, relative to their first point. */
    static int[][]   tileRows;
    /**
     * One value per geometry strip; when a strip record has several columns, the last column read
     * is the one kept.
     */
    static int[]     tileIds;
    /** Segment angles of each geometry strip. */
    static int[][]   tileCosts;

    /**
     * Rows of five shorts per group; a null entry is a group with no rows.
     */
    public static final short[][][] actionTable = {
        {
          {   0,   5,   0,  -1,  -1 },
          {   1,   6,   0,  -1,  -1 },
          {   2,  16,   0,  -1,   3 },
          {   3,  17,   0,  -1,  -1 },
          { 101,  19,   0,   0,   0 },
          { 102,  10,   0,  -1,  -1 },
          { 104,  11,   0,  -1,  102 },
          { 103,  14,   0,  -1,   0 },
          { 105,  13,   0,  -1,  -1 },
          { 106,   2,   0,  -1,   0 },
          { 107,  -1,   0,  -1,   0 },
          { 108,  31,   0,  -1, 102 },
          { 110,  24,   0,  -1,   0 },
          { 111,  25,   0,  -1, 115 },
          {   5,   8,   0,  -1,   0 },
          { 112,   9,   0,  -1,  -1 },
          { 114,  21,   0,  -1, 115 },
          { 115,  22,   0,  -1,  -1 },
          { 116,   9,   0,  -1,  -1 },
          { 117,  23,   0,  -1,  -1 },
          { 118,  26,   0,  -1,   3 },
          { 113,  17,   0,  -1,  -1 }
        },
        {
          {   0,   0,   0,  -1,  -1 },
          {   1,   1,   0,  -1,  -1 },
          {   2,   6,   0,  -1,  -1 },
          {   3,   4,   0,  -1,   0 },
          {   4,   5,   0,  -1,   2 },
          {   5,   3,   0,  -1,   0 },
          {   6,   7,   0,  -1,   2 },
          {  20,   2,   0,  -1,  -2 }
        },
        null,
        {
          {   0,   1,   0,  -1,  -1 },
          {   1,   1,   0,  -1,  -1 },
          {   2,   2,   0,  -1,  -1 },
          {  20,   3,   0,  -1,  -1 }
        },
        null,
        null,
        {
          {   0,   0,   0,  -1,  -1 },
          {   1,   1,   0,  -1,  -1 },
          {   2,   2,   0,  -1,   0 },
          {  20,   3,   0,  -1,  -2 }
        },
        {
          {   5,   1,   0,  -1,  -1 },
          {   0,   0,   0,  -1,  -1 },
          {   6,   2,  -1,  -1,  -1 },
          {   7,   2,  -1,  -1,  -1 },
          {  10,   3,  -1,  -1,  -1 },
          {   8,   4,  -1,  -1,  -1 },
          {   9,   5,  -1,  -1,  -1 },
          {  11,   4,  -1,  -1,   0 },
          {  20,   6,   0,  -1,  -2 }
        }
    };

    // =========================================================
    //  UI & Menu system
    // =========================================================

    /** Text index of the left soft key label (-1 = none, -2 = arrow). */
    private static int         softLeftLabel = -1;
    /** Text index of the right soft key label (-1 = none, -2 = arrow). */
    private static int         softRightLabel = -1;
    /** Saved cursor index per menu slot. */
    private static int[]       savedCursors = new int[8];
    /** Saved scroll offset per menu slot. */
    private static int[]       savedScrolls = new int[8];

    /** Current menu item list. Each entry: bits[27:0]=text index, bit[31]=disabled. */
    private static int[]       menuItems = new int[20];
    /**
     * Index into menuItems of the highlighted entry.
     */
    private static int         menuCursor;
    /**
     * Index of the first visible row; moveMenuCursor keeps menuCursor inside menuScroll ..
     * menuScroll + menuVisibleRows - 1.
     */
    private static int         menuScroll;
    /**
     * Number of valid entries in menuItems; entries beyond it are stale.
     */
    private static int         menuCount;
    /** How many menu items are visible without scrolling. */
    private static int         menuVisibleRows;
    /** Action applied by flushScreenChange. */
    private static int         pendingAction;

    /**
     * Text indices of the options menu; 10 and 11 are swapped by replaceMenuItem to show the
     * current sound state.
     */
    private static int[]       optionsMenuIds = new int[] {10, 27, 39, 41, 43};
    /**
     * Text indices of the two save slot entries; the first selects slot 1, the second slot 2.
     */
    private static int[]       slotMenuIds = new int[] {29, 30};

    // =========================================================
    //  Dialog / prompt system
    // =========================================================

    private static boolean     inDialog;
    /**
     * Set by paint when a dialog is confirmed; the screen's update then reads dialogId and
     * dialogSelection and clears it.
     */
    private static boolean     dialogResultReady;
    /**
     * 0 shows only the text, 1 adds the two choice rows.
     */
    private static int         dialogMode;
    /**
     * Text index of the prompt, which also serves as its identity when the result is handled; -1
     * for a message that needs no result.
     */
    private static int         dialogId;
    /**
     * Prompt text already looked up from the text table.
     */
    private static String      dialogText;
    /**
     * 1 highlights the first row (text 6), 0 the second (text 7); up and down keys toggle it with
     * (sel + 1) % 2.
     */
    private static int         dialogSelection;
    /**
     * Reset by startDialog and not read anywhere here.
     */
    private static boolean     dialogFlag;
    /**
     * Height in pixels of the dialog text block; paint uses it to size and place the dialog box.
     */
    private static int         dialogTextWidth;
    /**
     * Selection the dialog opened with; resume events restore it so a selection is not carried
     * over a pause.
     */
    private static int         dialogDefaultSelection;

    // =========================================================
    //  Sound system
    // =========================================================

    private static boolean     soundEnabled;
    /**
     * Only this flag gates playSound; soundEnabled is toggled alongside it.
     */
    private static boolean     musicEnabled;
    /** Duration in ms to wait after each sound clip before the next one may play. */
    private static short[]     soundPauseTimes = new short[] {12000, 2600, 3400, 1900, 2400, 3000, 2700};
    /**
     * Single device sound player; stopSound releases it and creates a new one.
     */
    private static Sound       player = new Sound(0, 1L);
    /**
     * Raw clip data indexed by clip number, filled by loadSoundClips.
     */
    private static byte[][]    soundClips;
    /**
     * Last clip started, -1 after stopSound; pauseGame checks for clip 0 to know whether to
     * restart it on resume.
     */
    private static int         currentClip = -1;
    /**
     * Time in ms before which playSound ignores requests; -1 or 0 lets the next request play at
     * once.
     */
    private static long        clipEndTime = -1L;

    // =========================================================
    //  HUD & Misc
    // =========================================================

    private static int         messageTimer = -1;
    /**
     * Text of the bottom message line, shown while messageTimer is not negative.
     */
    private static String      messageText = null;
    /**
     * Toggles between 0 and 1 each frame while the health frame blinks.
     */
    private static int         hudBlink = 0;
    /**
     * Actor id of the first slot when ids are contiguous; sortActors recomputes it, and spawnActor
     * and loadSprites hand out actorIdBase + actorCount as new ids.
     */
    private static int         actorIdBase;

    // =========================================================
    //  Level / camera / progression
    // =========================================================

    public static int              currentMapIndex;
    /**
     * Only cleared by resetLevelState.
     */
    private static int         scratchA;
    private static int         scratchB;

    /**
     * Bounds of the current map area in world pixels, set by centerCamera; updateCamera clamps the
     * camera position between them.
     */
    public static int              cameraMinX;
    public static int              cameraMaxX;
    public static int              cameraMinY;
    public static int              cameraMaxY;
    /**
     * Number of frames drawWorld still fills with black instead of the level; it stops counting
     * down while gameOverPending is set.
     */
    public static int              creditsTimer = 0;

    /** Starting map actor per level. */
    private static int[]       levelIdTable = new int[] {63, 28, 6, 43, 55, 10};

    /**
     * Makes the next updateCamera jump straight to its target instead of easing toward it.
     */
    private static boolean     cameraSnap;
    /**
     * Top-left of the visible area in world pixels.
     */
    public static int              cameraX;
    public static int              cameraY;
    /**
     * Position updateCamera aims for this frame, before easing.
     */
    private static int         cameraDrawX;
    private static int         cameraDrawY;
    /**
     * Per-frame camera step in pixels, kept within the current limits.
     */
    private static int         cameraVelX;
    private static int         cameraVelY;
    /**
     * Reset to zero when a level is reset or restored.
     */
    private static int         cameraLimitA;
    /**
     * Largest camera step allowed this frame; updateCamera recomputes it each call.
     */
    private static int         cameraLimitX;
    private static int         cameraLimitY;

    /**
     * Cleared by resetLevelState.
     */
    public static Actor       spareActor;
    /** Actor currently being tracked by camera. */
    public static Actor       cameraTarget;
    /** Visible world rectangle in 8.8 fixed point: left, top, right, bottom. */
    public static int[]        viewBounds = new int[4];
    /**
     * Cleared by resetLevelState.
     */
    private static int         scrollTickA;
    private static int         scrollTickB;
    /**
     * Reset to 0 by resetLevelState.
     */
    public static int              selectedLevel;
    /**
     * Set when the game is paused while clip 0 is playing, so resumeGame restarts it; saveProgress
     * does not record a newly reached level while it is set.
     */
    private static boolean     resumeFlag = false;
    /**
     * Makes the next main-menu init restart the menu music.
     */
    private static boolean     menuRetry = false;
    /**
     * Makes gameplay init restart the level music once.
     */
    private static boolean     needsSpawn = false;
    /**
     * Set by main-menu item 159; level select then starts level 0 at once and skips its own
     * drawing.
     */
    public static boolean         hasSaveProgress = false;
    /**
     * When set, gameplay init sends control to the story screen first; set by unlockNextLevel for
     * levels with story pages.
     */
    private static boolean     cutsceneMode = false;
    /**
     * Set when the pause menu leaves to restart or quit, so its saved cursor and scroll are reset
     * on exit.
     */
    private static boolean     lossFlag;
    /**
     * Mirrors the URL-SUPPORT application property; when false the pause menu removes item 162.
     */
    private static boolean     urlSupported = false;

    /** Level results: [0]=elapsed time, [1]=kills, [2]=health left, [3]=deaths, [4]=rank. */
    static int[]         stats = new int[6];
    /**
     * Set once the results screen has started a transition, which stops further drawing of the
     * results.
     */
    private static boolean     resultsDone;
    /**
     * Makes load phase 1 free the previous level in its first step before loading the next one.
     */
    private static boolean     newGameFlag = false;
    /**
     * Set when the last level is completed for the first time; the results screen then leads to
     * the credits.
     */
    private static boolean     finalLevelUnlocked = false;
    /**
     * Set together with finalLevelUnlocked when slot 2 had no progress; adds text 161 to the
     * credits.
     */
    private static boolean     secretUnlocked = false;

    // =========================================================
    //  Credits scroll
    // =========================================================

    private static int         scrollTopY;
    /**
     * Height of the credits scroll window, a whole number of text lines.
     */
    private static int         scrollRangeH;
    /**
     * Bottom of the scroll window; the scroll position starts there and restarts there after the
     * last line.
     */
    private static int         scrollBottomY;
    /**
     * Off-screen image used as a ring of text lines for the credits.
     */
    private static Image       scrollBuffer;
    /**
     * Graphics of scrollBuffer, kept to avoid fetching it every frame.
     */
    private static Graphics    scrollBufferGraphics;
    /**
     * Credits scroll position times 1000, so a step of 100 per speed unit moves by fractions of a
     * pixel.
     */
    private static int         scrollOffsetMs;
    /**
     * Total pixel height of the credits text; the scroll counter in loadStep wraps once it goes
     * past its negative value.
     */
    private static int         scrollSpeedLimit;

    // =========================================================
    //  Level select screen
    // =========================================================
    private static boolean      menuHasContinue = false;
    /**
     * Highest level reached in slot 1, clamped at 0; level select offers levels 0..optionCount, at
     * most 6.
     */
    private static int          optionCount;
    /**
     * Counter that swings between 0 and 4 on the level select screen.
     */
    private static int          optionBlink;
    /**
     * Direction of optionBlink: true counts up, false counts down.
     */
    private static boolean      optionBlinkUp;
    /**
     * Cleared when level select is opened from the main menu; while it is set, finishing a level
     * moves on to the next one.
     */
    private static boolean      introPending = true;

    /**
     * End of the range of story text indices to show.
     */
    public static int         creditsCount;
    /**
     * Story text index shown now; it advances until creditsCount.
     */
    public static int         creditsIndex;
    /**
     * Cleared when a level starts and when a save holds a negative entrance id.
     */
    public static boolean         tutorialEnabled = true;

    /** Text indices per level; the first two bound the intro story text. */
    public static final short[][] levelTimeTable = {
        {  82,  85,  88,  89,  92 },
        {  93,  95,  97,  98, 100 },
        { 101, 103, 108, 110, 112 },
        { 113, 115, 117, 118, 122 },
        { 123, 126, 131, 132, 134 },
        { 135, 137, 144, 145, 154 }
    };

    // =========================================================
    //  Level state flags
    // =========================================================

    private static boolean     pendingReload = false;
    /**
     * Suppresses one frame of actor activation and draw-list rebuilding, for example after a menu
     * or story screen.
     */
    private static boolean     skipCamera = false;
    /**
     * Active save slot, 1 or 2; stored in save byte 11.
     */
    public static int              saveSlot;
    /**
     * Freezes actor updates and the message line while the pause menu is being entered.
     */
    public static boolean         gameOverPending;

    /** Pre-loaded sprite sheet cache indexed by asset ID. */
    public static SpriteSheet[] spriteCache = new SpriteSheet[11];
    /**
     * Tile sheet of the current level, handed to Animator.loadLayer.
     */
    private static SpriteSheet stageSheet;

    /**
     * Text shared by several screens for their current page or label.
     */
    private static String      displayText;
    /**
     * Layout from SpriteSheet.drawLayout; element 0 is used as the number of lines.
     */
    private static short[]     displayTextWidths;
    /**
     * Asks the current screen for a full redraw on its next paint.
     */
    private static boolean     redrawNeeded;
    /**
     * Asks menu screens to redraw only the menu rows.
     */
    private static boolean     hudRedraw;

    // =========================================================
    //  Media
    // =========================================================

    static MIDlet              midlet;
    /**
     * Set at the start of each paint; the static drawing helpers use it, so they only draw
     * correctly during paint.
     */
    public static Graphics         graphics = null;
    private static boolean     lowMemoryFlag = false;
    /**
     * Clearing it ends the loop in run and then destroys the application.
     */
    private static boolean     gameRunning = true;
    /**
     * Start of the current frame, used to pace the loop.
     */
    private static long        frameStartMillis;
    /** Incremented every run() frame. */
    static int                  frameCounter;

    // =========================================================
    //  Level data
    // =========================================================

    static Actor[]    actorList;
    /**
     * Raw actor spawn records of the level, parsed by loadWorld and again by reloadLevel.
     */
    private static byte[]      levelData;
    /**
     * Number of used slots in actorList; slots 0..actorCount-1 are non-null and sorted by typeId.
     */
    static int                  actorCount;
    /**
     * Bit n (n from 0 to 10) asks load steps 8 to 18 to load sprite sheet n; loadWorld starts it
     * at 514, bits 1 and 9.
     */
    static long        levelFlags;

    /**
     * Player actor, taken from the spawn records whose type is 0 and whose data[7] is 0.
     */
    public static PlayerSprite    hero;
    /**
     * Actor whose health bar drawWorld shows at the bottom during gameplay; cleared by setLevel
     * and resetLevelState.
     */
    public static Actor       dialogActor;
    /**
     * Sprite sheet index for each value; -1 marks a value with no sheet.
     */
    public static final short[]       sheetIndexByType = new short[] {1, 3, 4, 5, 6, -1, 10, 2, 7};

    /**
     * Health bar width drawn last time, so drawHud can skip redrawing an unchanged bar.
     */
    private static int           lastHealthPx = -1;
    /**
     * Cleared whenever the HUD area may have been overwritten, forcing drawHud to redraw.
     */
    public static boolean          healthBarDrawn = false;
    /**
     * Hero health scaled to the 50-pixel bar.
     */
    private static int          healthPx;

    static {
        String[] levelPaths = new String[] {"/11", "/12", "/13", "/14", "/15", "/16"};
        int[] levelIds = new int[] {0, 1, 2, 3, 4, 5};
        int[] fullMenuIds = new int[] {36, 51, 37, 38, 39, 41, 42};
        int[] gameMenuIds = new int[] {53, 54, 38, 39, 35, 42};
        int[] levelNameIds = new int[] {58, 59, 60, 61, 62, 63};
        int[] textIdPair = new int[] {16, 17};
        int[] yesNoIds = new int[] {6, 7};
        (new int[1])[0] = 0;
        long[] timestamps = new long[] {0L, 0L};
    }

    // =========================================================
    //  Save data management
    // =========================================================

    /**
     * Create a fresh save block in memory and store it.
     * Byte layout (54 bytes):
     *   [0]      magic = 1
     *   [7]      highest level reached, slot 1
     *   [8]      highest level reached, slot 2
     *   [9]      flags
     *   [10]     last played level
     *   [11]     selected slot (1 or 2)
     *   [12..30] gameplay snapshot
     * Only the first 12 bytes are written to the record store.
     */
    private static void resetSaveData() {
        // Bit 1 (value 2) of the previous flags byte is the only part kept across the reset;
        // screen 31 sets that bit and screen 30 writes 1.
        byte flags = 0;
        saveSlot = 1;
        if (saveData != null) {
            flags = saveData[9];
        }
        // A fresh block starts all zero, so the gameplay snapshot level at byte 12 reads 0,
        // meaning no snapshot.
        saveData = new byte[54];
        saveData[0] = 1;
        // -1 in bytes 7 and 8 means the slot has reached no level yet; the menus check for values
        // below 0 or below 1.
        saveData[7] = (byte) -1;
        saveData[8] = (byte) -1;
        saveData[9] = (byte)(flags & 2);
        // Only the first 12 bytes are persisted, so the snapshot part is lost when the application
        // closes.
        writeSaveRecord();
    }

    /** Write saveData[0..11] to RMS record "NOVA". */
    private static void writeSaveRecord() {
        // Bytes 12 and later never reach the record store; they only let reloadLevel restore a
        // snapshot within one run.
        byte[] tmp = new byte[12];
        System.arraycopy(saveData, 0, tmp, 0, tmp.length);
        String storeName = "NOVA";
        try {
            // Created on first use; later saves overwrite record 1, the id RMS gives the first
            // record added.
            saveStore = RecordStore.openRecordStore(storeName, true);
            if (saveStore.getNumRecords() > 0) {
                saveStore.setRecord(1, tmp, 0, tmp.length);
            } else {
                saveStore.addRecord(tmp, 0, tmp.length);
            }
        } catch (RecordStoreException e) {
        }
        // The store is closed after every write, and any close failure is ignored.
        try { saveStore.closeRecordStore(); } catch (RecordStoreException e) {}
    }

    /** Copy save flags from in-memory saveData into local state. */
    private static void loadSaveFlags() {
        // Only the slot byte is copied; the other save bytes are read directly from saveData where
        // needed.
        saveSlot = saveData[11];
    }

    /**
     * Write a gameplay snapshot into saveData, or, with no map, record the
     * reached level for the active slot.
     */
    public static void saveProgress(int level, int score) {
        // Bytes 12-13 receive the first argument on every call; reloadLevel treats a positive
        // value there as a stored snapshot. The callers here pass a map actor id from levelIdTable
        // and -1 as the second argument, which reloadLevel reads back as an entrance id.
        writeShort(saveData, 12, (short)level);
        writeByte(saveData, 11, (byte)saveSlot);
        // A positive first argument stores the full snapshot: kills, stats[2], health, map id,
        // entrance id and hero position; zero or less only updates the level reached.
        if (level > 0) {
            writeShort(saveData, 14, (short)stats[1]);
            writeShort(saveData, 16, (short)stats[2]);
            // Health is stored in one signed byte, so values over 127 would read back negative.
            writeByte(saveData, 18, (byte)hero.health);
            writeShort(saveData, 19, (short)level);
            writeShort(saveData, 21, (short)score);
            // Hero positions are 8.8 fixed point and take four bytes each, bytes 23-26 and 27-30.
            writeInt(saveData, 23, hero.posX);
            writeInt(saveData, 27, hero.posY);
            return;
        }
        // Slot 1 keeps its highest level in byte 7 and slot 2 in byte 8. The value only ever
        // rises, and not while resumeFlag is set.
        int levelOffset = (saveSlot == 1) ? 7 : 8;
        if (levelIndex > saveData[levelOffset] && !resumeFlag) {
            writeByte(saveData, (saveSlot == 1) ? 7 : 8, (byte)levelIndex);
        }
    }

    private static byte[] readSaveRecord(String storeName) {
        // Returns null when the store is empty or cannot be opened; the splash screen then checks
        // the length and the magic byte before using the data.
        byte[] data = null;
        try {
            saveStore = RecordStore.openRecordStore(storeName, true);
            if (saveStore.getNumRecords() > 0) {
                data = saveStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        try { saveStore.closeRecordStore(); } catch (RecordStoreException e) {}
        return data;
    }

    // --- Binary read/write helpers ---

    private static int writeByte(byte[] buf, int pos, byte val) {
        // Each writer returns the position after the written bytes so calls could be chained; the
        // callers here ignore it.
        buf[pos++] = val;
        return pos;
    }

    private static int writeShort(byte[] buf, int pos, short val) {
        // Little-endian: low byte first, matching readShort and readInt.
        buf[pos++] = (byte)val;
        buf[pos++] = (byte)(val >>> 8);
        return pos;
    }

    private static int writeInt(byte[] buf, int pos, int val) {
        buf[pos++] = (byte)val;
        buf[pos++] = (byte)(val >>> 8);
        buf[pos++] = (byte)(val >>> 16);
        buf[pos++] = (byte)(val >>> 24);
        return pos;
    }

    static short readShort(byte[] buf, int pos) {
        // The short cast sign-extends: bytes FF FF read back as -1, which is how an entrance id of
        // -1 round-trips.
        return (short)((buf[pos++] & 0xFF) | ((buf[pos] & 0xFF) << 8));
    }

    private static int readInt(byte[] buf, int pos) {
        // Little-endian four-byte read matching writeInt; no sign masking is needed because all 32
        // bits are filled.
        return  (buf[pos++] & 0xFF) |
               ((buf[pos++] & 0xFF) << 8) |
               ((buf[pos++] & 0xFF) << 16) |
               ((buf[pos]   & 0xFF) << 24);
    }

    // =========================================================
    //  Resource (.bin) file reader
    // =========================================================

    /**
     * Open a resource file and parse its chunk table and the offset table of chunk 0.
     *
     * File format:
     *   [UINT16] Total item count
     *   [UINT16] Chunk count
     *   [UINT16 x chunkCount] Chunk start item indices
     *   Chunk 0 data
     * Further chunks are stored in files named "path.N".
     *
     * Each chunk starts with a UINT32 offset table (itemCount+1 entries),
     * followed by the concatenated item data.
     */
    private static void loadResource(String path) {
        // Asking for the file that is already open is a no-op, so the stream keeps its position
        // and its chunk state.
        if (resourcePath != null && path.compareTo(resourcePath) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeResource();
        }
        resourcePath   = path;
        // path.getClass() is String.class, so the absolute resource path is resolved against the
        // application archive.
        resourceStream = path.getClass().getResourceAsStream(resourcePath);
        // Header: total item count, chunk count, then one start index per chunk, all little-endian
        // UINT16.
        headerSize = (short)readResourceShort();
        chunkStarts = new short[(chunkCount = (short)readResourceShort())];
        for (int i = 0; i < chunkCount; i++) {
            chunkStarts[i] = (short)readResourceShort();
        }
        // The offset table of chunk 0 follows the header directly, so it is read while the stream
        // is positioned right after it.
        currentChunk = 0;
        loadChunkOffsets();
    }

    private static void closeResource() {
        // Also triggers garbage collection so a large stream buffer can be reclaimed before the
        // next file opens.
        try {
            if (resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
            // Position restarts at zero because the next open starts at the first byte of a file.
            resourceReadPos = 0;
            System.gc();
        } catch (Throwable thrown) {
            // Sneaky rethrow, so IOExceptions leave this method without a throws clause.
            throw rethrow(thrown);
        }
    }

    /** Skip n bytes forward in the resource stream. */
    private static void skipResourceBytes(int skip) {
        // Skips by reading into a scratch buffer in 256-byte blocks; for example a skip of 600
        // reads 256, 256 and then 88 bytes.
        if (skip == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (skip > 256) {
            readResourceFully(skipBuffer, 0, 256);
            skip -= 256;
        }
        if (skip > 0) {
            readResourceFully(skipBuffer, 0, skip);
        }
    }

    /**
     * Seek to the item with the given global index and return its length.
     * Reopens the stream if crossing a chunk boundary or seeking backwards.
     */
    private static int seekChunk(int globalIndex) {
        int chunk;
        // Finds the last chunk whose start index is not above the requested one; with starts {0,
        // 40, 80}, index 57 lands in chunk 1 at local item 17.
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > globalIndex; chunk--) {}
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeResource();
            // The chunk 0 file begins with the header, so it is read and thrown away to bring the
            // stream and resourceReadPos to the offset table.
            if (currentChunk == 0) {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                readResourceShort();
                readResourceShort();
                for (int i = 0; i < chunkCount; i++) {
                    readResourceShort();
                }
            } else {
                // Chunks after the first live in their own files named path.N, for example /3.2.
                resourceStream = resourcePath.getClass().getResourceAsStream(
                    new StringBuffer().append(resourcePath).append(".").append(currentChunk).toString());
            }
            // A new chunk needs its own offset table before the local index can be looked up.
            loadChunkOffsets();
        } else if (resourceStream == null) {
            if (currentChunk == 0) {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            } else {
                resourceStream = resourcePath.getClass().getResourceAsStream(
                    new StringBuffer().append(resourcePath).append(".").append(currentChunk).toString());
            }
        }
        // Offsets count from the start of the file, like resourceReadPos. Length leaves out the
        // leading byte: offsets 100 and 110 give 9 data bytes at positions 101..109.
        int local = globalIndex - chunkStarts[currentChunk];
        int offset = chunkOffsets[local];
        int length = chunkOffsets[local + 1] - chunkOffsets[local] - 1;
        int skip = offset;
        // Forward seeks skip only the gap; backward seeks reopen the file and skip the full offset
        // from position zero.
        if (resourceReadPos != skip) {
            if (resourceReadPos > skip) {
                closeResource();
                if (currentChunk == 0) {
                    resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                } else {
                    resourceStream = resourcePath.getClass().getResourceAsStream(
                        new StringBuffer().append(resourcePath).append(".").append(currentChunk).toString());
                }
            } else {
                skip -= resourceReadPos;
            }
            skipResourceBytes(skip);
        }
        // Each item starts with one byte that is not part of its data.
        readResourceByte();
        // The stream now stands on the first data byte of the item.
        return length;
    }

    /** Read entire chunk item into a newly allocated byte array. */
    private static byte[] readChunk(int globalIndex) {
        // The array length is the item length from seekChunk, so the read fills the whole item.
        byte[] data = new byte[seekChunk(globalIndex)];
        readResourceFully(data, 0, data.length);
        return data;
    }

    /** Read one byte; returns -1 on EOF. */
    private static int readResourceByte() {
        try {
            // Only successful reads move the position; -1 at the end of the stream does not.
            int data = resourceStream.read();
            if (data >= 0) {
                resourceReadPos++;
            }
            return data;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Read two bytes as a little-endian short. */
    private static int readResourceShort() {
        // Java evaluates operands left to right, so the first byte read is the low byte.
        return readResourceByte() & 0xFF | (readResourceByte() & 0xFF) << 8;
    }

    /** Block until len bytes are read into buf, starting at index 0. */
    private static int readResourceFully(byte[] buf, int off, int len) {
        try {
            // Loops because read may return fewer bytes than asked; the position is advanced once
            // by the full length afterwards.
            int offset = 0;
            int remaining = len;
            while (remaining > 0) {
                int read = resourceStream.read(buf, offset, remaining);
                remaining -= read;
                offset += read;
            }
            resourceReadPos += len;
            return len;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Load the UINT32 offset table for the current chunk. */
    private static void loadChunkOffsets() {
        int count;
        // The last chunk's size comes from the total item count: with 120 items and a last start
        // of 80 it holds 40 items and 41 offsets.
        if (currentChunk == chunkCount - 1) {
            count = headerSize - chunkStarts[currentChunk];
        } else {
            count = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        }
        chunkOffsets = new int[count + 1];
        // Reads count+1 little-endian UINT32 values through readResourceByte, so resourceReadPos
        // moves past the table.
        for (int i = 0; i < count + 1; i++) {
            chunkOffsets[i] = (readResourceByte() & 0xFF) | ((readResourceByte() & 0xFF) << 8) |
                               ((readResourceByte() & 0xFF) << 16) | ((readResourceByte() & 0xFF) << 24);
        }
    }

    /** Deserialize the object stored at the given item index. */
    private static Object readObjectAt(int globalIndex) {
        // readObject reads straight from the stream and counts bytes in streamBytesRead; adding
        // that count keeps resourceReadPos in step for the next seek.
        seekChunk(globalIndex);
        streamBytesRead = 0;
        Object result = readObject(resourceStream);
        resourceReadPos += streamBytesRead;
        return result;
    }

    /**
     * Recursively deserialize an array from an InputStream.
     * Header byte: bits[2:0] = type (0=byte[], 1=short[], 2=int[], other=nested array),
     * bit 3 = 16-bit length, bits[7:4] = element size class.
     */
    private static Object readObject(InputStream in) {
        Object result = null;
        try {
            // Header example: 0x1A has type 2 (int[]), bit 3 set so a 16-bit length follows, and
            // size class 1 so each element is read as a 16-bit signed value.
            int header = readStreamByte(in);
            int sizeClass = header >> 4;
            int typeMask = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readStreamShort(in);
            } else {
                length = readStreamByte(in);
            }
            switch (typeMask) {
                case 0: { // byte
                    byte[] arr = new byte[length];
                    for (int i = 0; i < length; i++) {
                        arr[i] = (byte)readStreamByte(in);
                    }
                    result = arr;
                    break;
                }
                case 1: { // short
                    short[] arr = new short[length];
                    // Size class 0 packs each element into one signed byte; the byte cast
                    // sign-extends, so 0xFF becomes -1.
                    if (sizeClass == 0) {
                        for (int i = 0; i < length; i++) {
                            arr[i] = (byte)readStreamByte(in);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            arr[i] = (short)readStreamShort(in);
                        }
                    }
                    result = arr;
                    break;
                }
                case 2: { // int
                    int[] arr = new int[length];
                    if (sizeClass == 0) {
                        for (int i = 0; i < length; i++) {
                            arr[i] = (byte)readStreamByte(in);
                        }
                    } else if (sizeClass == 1) {
                        for (int i = 0; i < length; i++) {
                            arr[i] = (short)readStreamShort(in);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            arr[i] = readStreamInt(in);
                        }
                    }
                    result = arr;
                    break;
                }
                default: {
                    // Types 3 to 7 are arrays of arrays; typeMask & 3 picks the element type (0
                    // byte, 1 short, else int), and size class 2 builds a two-level array while
                    // other classes build three levels.
                    int sub = typeMask & 3;
                    Object[] arr;
                    switch (sub) {
                        case 0:
                            arr = (sizeClass == 2) ? (Object []) new byte[length][] : (Object []) new byte[length][][];
                            break;
                        case 1:
                            arr = (sizeClass == 2) ? (Object []) new short [length][] : (Object []) new short [length][][];
                            break;
                        default:
                            arr = (sizeClass == 2) ? (Object []) new int[length][] : (Object []) new int[length][][];
                            break;
                    }
                    // Each element is a complete object with its own header, read recursively.
                    for (int i = 0; i < length; i++) {
                        arr[i] = readObject(in);
                    }
                    result = arr;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static int readStreamByte(InputStream in) throws IOException {
        // Counts consumed bytes so readObjectAt can bring resourceReadPos up to date.
        int data = in.read();
        if (data >= 0) {
            streamBytesRead++;
        }
        return data;
    }

    private static int readStreamShort(InputStream in) throws IOException {
        return readStreamByte(in) & 0xFF | (readStreamByte(in) & 0xFF) << 8;
    }

    private static int readStreamInt(InputStream in) throws IOException {
        return  readStreamByte(in) & 0xFF |
               (readStreamByte(in) & 0xFF) << 8 |
               (readStreamByte(in) & 0xFF) << 16 |
               (readStreamByte(in) & 0xFF) << 24;
    }

    private static int readStreamFully(InputStream in, byte[] buf, int off, int len) {
        // Adds the full length to the count even if reading stopped early.
        int offset = 0;
        int remaining = len;
        try {
            while (remaining > 0) {
                int read = in.read(buf, offset, remaining);
                remaining -= read;
                offset += read;
            }
        } catch (Exception e) {
        }
        streamBytesRead += len;
        return len;
    }

    /**
     * Load the text table (UTF-8 strings addressed by an offset table);
     * lowercase ASCII letters are converted to uppercase.
     */
    private static int loadTextTable(InputStream in) {
        try {
            // Layout: entry count, then one end offset per entry; entry 0 starts at 0 implicitly.
            // With 3 entries and ends 5, 9, 12 the byte array is 12 long.
            textOffsets = new int[(textEntryCount = readStreamInt(in)) + 1];
            for (int i = 1; i < textEntryCount + 1; i++) {
                textOffsets[i] = readStreamInt(in);
            }
            textBytes = new byte[textOffsets[textEntryCount]];
            readStreamFully(in, textBytes, 0, textBytes.length);
        } catch (Exception e) {
        }
        // Uppercases ASCII a..z only; bytes of multi-byte UTF-8 sequences are negative as Java
        // bytes, so they are left alone.
        for (int i = 0; i < textBytes.length; i++) {
            if (textBytes[i] >= 97 && textBytes[i] <= 122) {
                textBytes[i] -= 32;
            }
        }
        // Returns the memory used: the string bytes plus four bytes per offset entry.
        return textBytes.length + (textEntryCount + 1 << 2);
    }

    // =========================================================
    //  Keyboard input
    // =========================================================

    private static byte keyToAction(int keyCode) {
        // Before the constructor fills the map every key falls into action slot 0.
        if (keyCodeToAction == null) {
            return 0;
        }
        // Unmapped key codes also land in slot 0.
        Integer mapped = (Integer)keyCodeToAction.get(new Integer(keyCode));
        if (mapped != null) {
            return mapped.byteValue();
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        byte key = keyToAction(keyCode);
        if (keyPrevState == null) {
            return;
        }
        // A positive count means the key is still held, so auto-repeat presses are ignored.
        if (keyPrevState[key] > 0) {
            return; // already held
        }
        // A negative value is a release that paint has not yet consumed; it is reset so this press
        // counts from 1.
        if (keyPrevState[key] < 0) {
            keyPrevState[key] = 0;
        }
        if (keyPrevState[key] < 126) {
            // The counter stops at 126 so it cannot overflow the byte.
            keyPrevState[key]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        byte key = keyToAction(keyCode);
        if (keyPrevState == null) {
            return;
        }
        // Negating the held count marks a release: a key held for 5 frames becomes -5, which paint
        // reports for one frame and then clears.
        if (keyPrevState[key] > 0) {
            byte[] arr = keyPrevState;
            arr[key] = (byte)(-arr[key]);
        }
    }

    private static int findJustPressedKey() {
        // Scans from the highest index down, so if several keys change in the same frame the
        // highest action index wins.
        int i = keyStateSize;
        while (--i >= 0) {
            if (keyState[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    private static int findJustReleasedKey() {
        // Reports the highest action index whose state is negative this frame; many screens act on
        // release rather than press.
        int i = keyStateSize;
        while (--i >= 0) {
            if (keyState[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isJustPressed(int key) {
        // True only on the first frame of a press.
        if (keyState[key] == 1) {
            return true;
        }
        return false;
    }

    public static boolean isHeld(int key) {
        // True on every frame while the key is down, including the first.
        if (keyState[key] > 0) {
            return true;
        }
        return false;
    }

    private static void clearKeyState() {
        // Clears both arrays so presses still pending from before a screen or dialog change are
        // dropped.
        if (keyState == null || keyPrevState == null) {
            return;
        }
        for (int i = 0; i < keyStateSize; i++) {
            keyState[i] = 0;
            keyPrevState[i] = 0;
        }
    }

    // =========================================================
    //  Random number / math utilities
    // =========================================================

    /** Return random int in [a, b). */
    static int randomRange(int a, int b) {
        // Gives a value in [a, b) when b > a, for example a = 2, b = 5 gives 2..4; equal bounds
        // return b.
        if (b != a) {
            int val = random.nextInt();
            if (val < 0) {
                val = -val;
            }
            return a + val % (b - a);
        }
        return b;
    }

    /** Fixed-point multiply: (a*b + 128) >> 8 */
    static int mulFixed(int a, int b) {
        long fixed;
        // The product is taken in 64 bits before rounding: 1.5 × 2.5 is 384 × 640 = 245760, and
        // (245760 + 128) >> 8 = 960, which is 3.75 in 8.8.
        return (int)((fixed = (long)a * b + 128L) >> 8);
    }

    /** AABB overlap test. */
    static boolean rectsOverlap(int ax, int ay, int ax2, int ay2, int bx, int by, int bx2, int by2) {
        // Edges are inclusive, so boxes that only touch count as overlapping.
        if (ax2 < bx) {
            return false;
        }
        if (ax > bx2) {
            return false;
        }
        if (ay2 < by) {
            return false;
        }
        if (ay > by2) {
            return false;
        }
        return true;
    }

    static final boolean sameSign(long a, long b) {
        // XOR has its sign bit clear when both signs match; zero counts as positive.
        if ((a ^ b) >= 0L) {
            return true;
        }
        return false;
    }

    /** Sine of angle (256 = full circle). Returns 8.8 fixed-point. */
    static int sinFixed(int angle) {
        int a = angle;
        if (a < 0) {
            a = -a;
        }
        // FULL_TURN - 1 is evaluated before &, giving a mask of 255.
        int idx = a & FULL_TURN - 1;
        // The table covers one quadrant, indices 0..64. Other indices are folded into it with the
        // sign changed as coded: 100 returns -sinTable[28], 160 returns -sinTable[32], 200 returns
        // sinTable[56].
        if (idx <= QUARTER_TURN) {
            return sinTable[idx];
        }
        if (idx < HALF_TURN) {
            int mirror = HALF_TURN - idx;
            return -sinTable[mirror];
        }
        if (idx <= THREE_QUARTER_TURN) {
            int mirror = idx - HALF_TURN;
            return -sinTable[mirror];
        }
        int mirror = FULL_TURN - idx;
        return sinTable[mirror];
    }

    /** cos/sin in 8.8 fixed point; Integer.MAX_VALUE when sin is 0. */
    static int tanFixed(int angle) {
        int sin;
        // The result is the cosine/sine ratio scaled by 256; a zero sine returns Integer.MAX_VALUE
        // instead of dividing by zero.
        if ((sin = sinFixed(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        int cos;
        // The cosine comes from the sine of QUARTER_TURN - angle.
        return ((cos = sinFixed(QUARTER_TURN - angle)) << 8) / sin;
    }

    /** Binary search in [lo, hi] for the angle matching the target ratio. */
    private static int searchAngle(int lo, int hi, int target) {
        // Bisects until lo and hi are adjacent, moving lo up while the target is above
        // tanFixed(mid).
        while (lo + 1 < hi) {
            int mid = lo + hi >> 1;
            if (target > tanFixed(mid)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // The final choice takes hi when the target reaches hi's ratio, otherwise lo.
        if (target >= tanFixed(hi)) {
            return hi;
        }
        return lo;
    }

    private static int angleIndex(int cos, int sin) {
        // (sin << 8) / 256 equals sin, so sin itself is the target ratio; the cos argument is not
        // used.
        if (sin > 0) {
            // Positive ratios search the first quadrant, 0..64; negative ones search 192..256;
            // zero maps to angle 0.
            return searchAngle(0, QUARTER_TURN, (sin << 8) / 256);
        }
        if (sin == 0) {
            return 0;
        }
        return searchAngle(THREE_QUARTER_TURN, FULL_TURN, (sin << 8) / 256);
    }

    /**
     * Arc-tangent approximation (fixed-point).
     * Returns an angle where 256 = 360 degrees.
     */
    static int atan2Fixed(int dx, int dy) {
        // The table is built here if the startup screen has not built it yet. Each entry holds the
        // angle for a minor/major component ratio from 0 to 256.
        if (cosTable == null) {
            cosTable = new int[257];
            int i = 0;
            while (i < 257) {
                cosTable[i] = angleIndex(256, i);
                i++;
            }
        }
        int index;
        // Directions on an axis are returned directly, which also avoids dividing by zero; (0, 0)
        // returns 0.
        if (dx == 0) {
            if (dy > 0) {
                return QUARTER_TURN;
            }
            if (dy == 0) {
                return 0;
            }
            return THREE_QUARTER_TURN;
        } else if (dx > 0) {
            if (dy >= 0) {
                if (dx >= dy) {
                    // Flatter than 45° with both components non-negative: the ratio dy/dx × 256
                    // indexes the table, so dx = dy gives index 256.
                    index = (dy << 8) / dx;
                    return cosTable[index];
                } else {
                    // Steeper than 45°: the components are swapped and the result is mirrored from
                    // QUARTER_TURN.
                    index = (dx << 8) / dy;
                    return QUARTER_TURN - cosTable[index];
                }
            } else {
                // dy below zero: angles are mirrored into the range 192..256 measured from
                // FULL_TURN or THREE_QUARTER_TURN.
                int absDy = -dy;
                if (dx >= absDy) {
                    index = (absDy << 8) / dx;
                    return FULL_TURN - cosTable[index];
                } else {
                    index = (dx << 8) / absDy;
                    return THREE_QUARTER_TURN + cosTable[index];
                }
            }
        } else {
            // dx below zero: the same octant logic mirrored around HALF_TURN, covering angles
            // 64..192.
            int absDx = -dx;
            if (dy >= 0) {
                if (absDx >= dy) {
                    index = (dy << 8) / absDx;
                    return HALF_TURN - cosTable[index];
                }
                index = (absDx << 8) / dy;
                return QUARTER_TURN + cosTable[index];
            } else {
                int absDy = -dy;
                if (absDx >= absDy) {
                    index = (absDy << 8) / absDx;
                    return HALF_TURN + cosTable[index];
                }
                index = (absDx << 8) / absDy;
                return THREE_QUARTER_TURN - cosTable[index];
            }
        }
    }

    // =========================================================
    //  Text table
    // =========================================================

    static String getText(int index) {
        // The index must be below textEntryCount; empty entries and decoding failures return null.
        int length = textOffsets[index + 1] - textOffsets[index];
        try {
            if (length != 0) {
                return new String(textBytes, textOffsets[index], length, "UTF-8");
            }
        } catch (Exception e) {
        }
        return null;
    }

    // =========================================================
    //  Application lifecycle
    // =========================================================

    public final void hideNotify() {
        // Called by the platform when the canvas is hidden, for example by an incoming call.
        pauseGame();
    }

    public final void showNotify() {
        // Called when the canvas becomes visible again.
        resumeGame();
    }

    private static void setLevel(int level) {
        // Starting a level also clears the bottom health-bar actor and sets Actor.canAct again.
        levelIndex = level;
        dialogActor = null;
        Actor.canAct = true;
    }

    /**
     * Request a screen transition.
     * On the next paint() the current screen gets event 3 (exit), then the
     * requested screen becomes current and gets event 0 (init).
     */
    public static void changeScreen(int screen) {
        // Nothing changes until the end of the current paint, so the current screen still finishes
        // its update and paint this frame.
        previousScreen = screenId;
        requestedScreen = screen;
        screenChangePending = true;
    }

    // =========================================================
    //  State machine
    // =========================================================

    /**
     * Dispatch an event to the current screen.
     *
     * Event types:
     *   0 = init, 1 = update, 2 = paint, 3 = exit, 4 = resume, 5 = pause
     */
    private void handleScreenEvent(int event) {
        // Screens are plain integers; a value with no case ignores every event.
        switch (screenId) {
            case 1: { // startup
                switch (event) {
                    case 0: { // init
                        // Item 0 of /1 is the sine table; item 1 is read only to move past it
                        // before the file is closed.
                        loadResource("/1");
                        sinTable = (int[])readObjectAt(0);
                        readObjectAt(1);
                        closeResource();
                        // Seeds the shared generator with the current time, reusing the instance
                        // if it already exists.
                        long seed = System.currentTimeMillis();
                        if (random == null) {
                            random = new Random(seed);
                        } else {
                            random.setSeed(seed);
                        }

                        // Builds the atan lookup table now so atan2Fixed does not build it during
                        // play.
                        cosTable = new int[257];
                        for (int i = 0; i < 257; i++) {
                            cosTable[i] = angleIndex(256, i);
                        }

                        // Starts with an empty sprite cache, and with sound off until the player
                        // answers the sound prompt.
                        spriteCache = new SpriteSheet[11];
                        soundEnabled = false;
                        musicEnabled = false;
                        gameOverPending = false;
                        break;
                    }
                    case 1: // update
                        // The startup screen lasts one frame and then moves to the splash screen.
                        changeScreen(2);
                        break;
                }
                return;
            }
            case 2: { // splash images
                switch (event) {
                    case 0: { // init
                        loadResource("/7");
                        // Item 0 of /7 is the title image; the file stays open until item 1 has
                        // been read.
                        byte[] imageData = readChunk(0);
                        titleImage = Image.createImage(imageData, 0, imageData.length);
                        redrawNeeded = true;
                        byte[] saveRecord = readSaveRecord("NOVA");
                        // A record is accepted only if it has at least 12 bytes and byte 0 is 1;
                        // it is copied into a 54-byte block whose snapshot part starts at zero.
                        if (saveRecord != null && saveRecord.length >= 12 && saveRecord[0] == 1) {
                            saveData = new byte[54];
                            System.arraycopy(saveRecord, 0, saveData, 0, saveRecord.length);
                            loadSaveFlags();
                        } else {
                            resetSaveData();
                        }
                        // Records written with slot 0 are treated as slot 1.
                        if (saveSlot == 0) {
                            saveSlot = 1;
                        }
                        loadStep = 0;
                        break;
                    }
                    case 1: // update
                        // Update waits until paint has drawn the current image and cleared
                        // redrawNeeded; the frame that runs init therefore loads nothing.
                        if (!redrawNeeded) {
                            if (loadStep == 0 && loadingImage == null) {
                                byte[] imageData = readChunk(1);
                                loadingImage = Image.createImage(imageData, 0, imageData.length);
                                closeResource();
                                loadStep = 1;
                            } else if (loadStep == 1 && screenTicks >= 3000) {
                                loadStep = 2;
                                screenTicks = 0;
                                redrawNeeded = true;
                            } else if (loadStep == 2 && screenTicks >= 3000) {
                                // Shared assets are loaded next (phase 0), then the sound prompt
                                // screen opens.
                                afterLoadScreen = 3;
                                gamePhase = 0;
                                changeScreen(4);
                            }
                        }
                        break;
                    case 2: // paint
                        // Drawing happens only while screenTicks is below 3000 and only when a
                        // redraw is pending.
                        if (screenTicks < 3000 && (redrawNeeded || repaintRequested)) {
                            redrawNeeded = false;
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 128);
                            if (loadStep == 2) {
                                // Anchor 3 is HCENTER | VCENTER, so the image is centred on (64,
                                // 64).
                                graphics.drawImage(loadingImage, 64, 64, 3);
                            } else {
                                graphics.drawImage(titleImage, 64, 64, 3);
                            }
                        }
                        break;
                    case 3: // exit
                        // Frees both images once the splash ends.
                        titleImage = null;
                        loadingImage = null;
                        break;
                }
                return;
            }
            case 3: { // sound prompt and title
                switch (event) {
                    case 0: // init
                        // setSoftKeys takes the right label first, then the left.
                        setSoftKeys(-1, -1);
                        // Opens a yes/no prompt with text 9, first row selected; inDialog is set
                        // here because startDialog does not set it.
                        startDialog(9, 1);
                        inDialog = true;
                        clearKeyState();
                        redrawNeeded = true;
                        break;
                    case 1: { // update
                        // The result arrives after paint closes the dialog; a choice of 1 turns
                        // sound and music on and starts clip 0.
                        if (dialogResultReady) {
                            dialogResultReady = false;
                            if (dialogId == 9) {
                                if (dialogSelection == 1) {
                                    soundEnabled = true;
                                    musicEnabled = true;
                                    playSound(0);
                                } else {
                                    soundEnabled = false;
                                    musicEnabled = false;
                                }
                            }
                        }
                        int key;
                        // Releasing action 5 or 11 leaves for the main menu.
                        if ((key = findJustReleasedKey()) == 5 || key == 11) {
                            changeScreen(6);
                        }
                        break;
                    }
                    case 2: // paint
                        if (inDialog) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 128);
                        } else {
                            // While no dialog is open, only the band from y 98 to 114 is refreshed
                            // each frame, where the blinking prompt text sits.
                            graphics.setClip(0, 98, 128, 16);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 128);
                            backdrop.drawScene(graphics, 0, 64, 64, 0, 0, 0);
                            graphics.setClip(0, 0, 128, 128);
                        }
                        if (!inDialog && (redrawNeeded || repaintRequested)) {
                            redrawNeeded = false;
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 128);
                            backdrop.drawScene(graphics, 0, 64, 64, 0, 0, 0);
                            int baseline = sheets[0].baseline;
                            sheets[0].baseline = baseline - 1;
                            drawCenteredText(0, 0, getText(155), 64, 4, 17);
                            drawCenteredText(0, 0, "\u00A92012 EXAMPLE STUDIOS", 64, 123, 3);
                            sheets[0].baseline = baseline;
                        }
                        // Bit 9 of the millisecond clock flips every 512 ms, so the prompt text
                        // blinks.
                        if (!inDialog && (System.currentTimeMillis() & 512L) != 0L) {
                            drawCenteredText(0, 0, getText(21), 64, 107, 3);
                        }
                        break;
                }
                return;
            }
            case 4: { // loading screen
                switch (event) {
                    case 0: // init
                        redrawNeeded = true;
                        setSoftKeys(-1, -1);
                        loadReady = false;
                        // loadFinished is set here and loadReady by the loader; both must be true
                        // before the switch.
                        loadFinished = true;
                        loadStep = 0;
                        // Number of loader steps per phase; phases without an entry keep the
                        // previous total.
                        switch (gamePhase) {
                            case 0:
                                loadStepTotal = 10;
                                break;
                            case 1:
                                loadStepTotal = 23;
                                break;
                            case 2:
                                loadStepTotal = 5;
                                break;
                            case 4:
                                loadStepTotal = 11;
                                break;
                            case 5:
                                loadStepTotal = 1;
                                break;
                        }
                        stopSound();
                        break;
                    case 3: // exit
                        // Leaving sets phase 3, which no loader branch handles, so no phase is run
                        // again by mistake.
                        gamePhase = 3;
                        break;
                    case 1: // update
                        // One loader step per frame keeps the screen responsive and lets the
                        // progress bar move.
                        loadLevelData();
                        // Switches screens once, when all steps are done, then frees memory and
                        // clears the target.
                        if (loadFinished && loadReady) {
                            changeScreen(afterLoadScreen);
                            System.gc();
                            loadFinished = false;
                            afterLoadScreen = -1;
                        }
                        break;
                    case 2: { // paint
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 128);
                        if (gamePhase == 1) {
                            // During a level load the level name, text 58 + levelIndex, is shown.
                            sheets[0].drawText(graphics, getText(58 + levelIndex), 64, 64, 3);
                        }
                        graphics.setColor(53464);
                        graphics.drawRect(11, 113, 106, 6);
                        int fill;
                        // The bar fills in proportion to the steps done: step 5 of 10 gives 53
                        // pixels, drawn as 50 inside the frame; the value is capped at 106.
                        if ((fill = 106 * loadStep / loadStepTotal) > 106) {
                            fill = 106;
                        }
                        graphics.setColor(1599696);
                        graphics.fillRect(13, 115, fill - 3, 3);
                        break;
                    }
                }
                return;
            }
            case 6: { // main menu
                updateMainMenu(event);
                return;
            }
            case 8: { // options
                switch (event) {
                    case 0: // init
                        // Restores the cursor saved for menu slot 1; four rows are visible.
                        setMenu(1, optionsMenuIds, 4);
                        setSoftKeys(2, 0);
                        redrawNeeded = true;
                        // With no progress in either slot, item 43 is removed from the list.
                        if (saveData[7] == -1 && saveData[8] == -1) {
                            setMenuItemSelected(43, true);
                        }
                        // The list shows item 10 while sound is on and 11 while it is off; only an
                        // exact match is replaced.
                        replaceMenuItem((soundEnabled) ? 11 : 10, (soundEnabled) ? 10 : 11);
                        break;
                    case 3: // exit
                        savedCursors[1] = menuCursor;
                        break;
                    case 1: { // update
                        if (dialogResultReady) {
                            dialogResultReady = false;
                            // Confirming prompt 45 resets the save, shows text 47 as a
                            // message-only dialog, and rebuilds the menu without item 43.
                            if (dialogId == 45 && dialogSelection == 1) {
                                resetSaveData();
                                String resetText = getText(47);
                                dialogMode = 0;
                                dialogId = -1;
                                dialogText = resetText;
                                displayTextWidths = sheets[0].drawLayout(dialogText, 122);
                                sheets[0].prepare(dialogText);
                                dialogTextWidth = SpriteSheet.lineHeight;
                                redrawNeeded = true;
                                inDialog = true;
                                setMenu(1, optionsMenuIds, 4);
                                setSoftKeys(2, 0);
                                redrawNeeded = true;
                                // Moves the main menu's saved cursor up one, and its saved scroll
                                // when that was 2.
                                savedCursors[0]--;
                                if (savedScrolls[0] == 2) {
                                    savedScrolls[0]--;
                                }
                                setMenuItemSelected(43, true);
                                replaceMenuItem((soundEnabled) ? 11 : 10, (soundEnabled) ? 10 : 11);
                            }
                        } else {
                            moveMenuCursor();
                            int key;
                            // Actions 18, 5 and 11 confirm the highlighted item; 19 returns to the
                            // main menu.
                            if ((key = findJustReleasedKey()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    pendingAction = 4;
                                    afterLoadScreen = 6;
                                }
                            } else {
                                // The mask 268435455 (0x0FFFFFFF) strips the flag bits so the text
                                // index can be compared.
                                if ((menuItems[menuCursor] & 268435455) == 43) {
                                    pendingAction = 2;
                                    startDialog(45, 0);
                                } else if ((menuItems[menuCursor] & 268435455) == 27) {
                                    changeScreen(27);
                                } else if ((menuItems[menuCursor] & 268435455) == 39) {
                                    pendingAction = 4;
                                    afterLoadScreen = 29;
                                } else if ((menuItems[menuCursor] & 268435455) == 41) {
                                    pendingAction = 4;
                                    afterLoadScreen = 18;
                                } else if ((menuItems[menuCursor] & 268435455) == ((soundEnabled) ? 10 : 11)) {
                                    pendingAction = 5;
                                    soundEnabled = !soundEnabled;
                                    musicEnabled = !musicEnabled;
                                    replaceMenuItem((soundEnabled) ? 11 : 10, (soundEnabled) ? 10 : 11);
                                    // Turning sound on plays clip 0 at once; turning it off stops
                                    // any clip.
                                    if (soundEnabled) {
                                        playSound(0);
                                    } else {
                                        soundEnabled = true;
                                        stopSound();
                                        soundEnabled = false;
                                    }
                                }
                                if (menuCursor != 0) {
                                    playSound(-1);
                                }
                                hudRedraw = true;
                            }
                        }
                        // Applies pendingAction at the end of the update; pendingAction 4 performs
                        // the change to afterLoadScreen.
                        flushScreenChange(true);
                        break;
                    }
                    case 2: // paint
                        if (redrawNeeded || repaintRequested) {
                            hudRedraw = true;
                            // A full redraw draws background scene 2, the title bar and text 38;
                            // the menu rows are redrawn only when hudRedraw is set.
                            backdrop.drawScene(graphics, 2, 0, 0, 0, 0, 0);
                            drawTitleBar(2171169, 16777215, -1, 0, 130, 15);
                            sheets[0].setPalette(0);
                            sheets[0].drawText(graphics, getText(38), 64, 15 + sheets[0].ascent - sheets[0].descent >> 1, 3);
                        }
                        if (!inDialog && hudRedraw) {
                            drawMenuList(73);
                            sheets[0].setPalette(0);
                            graphics.setClip(0, 0, 128, 128);
                            hudRedraw = false;
                        }
                        redrawNeeded = false;
                        break;
                    case 4: // resume
                        // A resume puts the dialog back on its default choice.
                        dialogSelection = dialogDefaultSelection;
                        break;
                }
                return;
            }
            case 11: { // pause menu
                switch (event) {
                    case 0: // init
                        messageTimer = -1;
                        // Pause menu; item 162 comes first and the cursor starts where it was left
                        // last time.
                        setMenu(3, new int[] {162, 53, 54, 38, 35, 42}, 4);
                        setSoftKeys(-1, 0);
                        redrawNeeded = true;
                        lossFlag = false;
                        stopSound();
                        skipCamera = true;
                        menuScroll = savedScrolls[3];
                        menuCursor = savedCursors[3];
                        // With URL support the cursor never starts on item 162; without it item
                        // 162 is removed.
                        if (urlSupported) {
                            if (menuCursor == 0) {
                                savedCursors[3] = 1;
                                menuCursor = 1;
                            }
                        } else {
                            setMenuItemSelected(162, true);
                        }
                        break;
                    case 3: // exit
                        savedCursors[3] = menuCursor;
                        savedScrolls[3] = menuScroll;
                        // After leaving to restart or quit, the next pause menu opens at the top.
                        if (lossFlag) {
                            savedCursors[3] = 0;
                            savedScrolls[3] = 0;
                        }
                        break;
                    case 1: { // update
                        if (dialogResultReady) {
                            dialogResultReady = false;
                            redrawNeeded = true;
                            // Confirming prompt 56 frees the level (phase 2) and then opens the
                            // main menu.
                            if (dialogId == 56 && dialogSelection == 1) {
                                gamePhase = 2;
                                afterLoadScreen = 6;
                                changeScreen(4);
                                lossFlag = true;
                                return;
                            }
                            // Confirming prompt 22 stops the run loop, which then destroys the
                            // application.
                            if (dialogId == 22 && dialogSelection == 1) {
                                gameRunning = false;
                                return;
                            }
                            // Confirming prompt 55 rebuilds the level at its starting map,
                            // ignoring errors, and goes back to gameplay with the music restarted.
                            if (dialogId == 55 && dialogSelection == 1) {
                                try {
                                    reloadLevel(false);
                                } catch (Exception e) {
                                }
                                changeScreen(15);
                                needsSpawn = true;
                                clipEndTime = -1L;
                                lossFlag = true;
                                return;
                            }
                        } else {
                            moveMenuCursor();
                            int key;
                            if ((key = findJustReleasedKey()) == 18 || key == 5 || key == 11) {
                                if ((menuItems[menuCursor] & 268435455) == 162) {
                                    // Item 162 starts a WorkerTask on its own thread with this
                                    // canvas; any exception while starting it is ignored.
                                    try {
                                        (new Thread(new WorkerTask(this))).start();
                                    } catch (Exception e) {
                                    }
                                } else if ((menuItems[menuCursor] & 268435455) == 53) {
                                    pendingAction = 4;
                                    afterLoadScreen = 15;
                                } else if ((menuItems[menuCursor] & 268435455) == 54) {
                                    pendingAction = 2;
                                    startDialog(55, 0);
                                } else if ((menuItems[menuCursor] & 268435455) == 38) {
                                    pendingAction = 4;
                                    afterLoadScreen = 13;
                                } else if ((menuItems[menuCursor] & 268435455) == 35) {
                                    pendingAction = 2;
                                    startDialog(56, 0);
                                } else if ((menuItems[menuCursor] & 268435455) == 42) {
                                    pendingAction = 2;
                                    startDialog(22, 0);
                                }
                            }
                            flushScreenChange(true);
                        }
                        break;
                    }
                    case 2: // paint
                        // Nothing is drawn while quitting or while a dialog result is still
                        // waiting to be handled.
                        if (dialogId == 22 && dialogSelection == 1 || dialogResultReady) {
                            return;
                        }
                        if (repaintRequested || redrawNeeded) {
                            hudRedraw = true;
                            healthBarDrawn = false;
                            backdrop.drawScene(graphics, 2, 0, 0, 0, 0, 0);
                            drawTitleBar(2171169, 16777215, -1, 0, 130, 15);
                            sheets[0].setPalette(0);
                            sheets[0].drawText(graphics, getText(49), 64, 15 + sheets[0].ascent - sheets[0].descent >> 1, 3);
                            redrawNeeded = false;
                        }
                        if (!inDialog && hudRedraw) {
                            drawMenuList(71);
                            graphics.setClip(0, 0, 128, 128);
                            hudRedraw = false;
                        }
                        break;
                    case 4: // resume
                        dialogSelection = dialogDefaultSelection;
                        break;
                }
                return;
            }
            case 12: { // story text
                switch (event) {
                    case 0: // init
                        // Story pages show one text entry at a time, starting from creditsIndex.
                        setSoftKeys(5, 4);
                        displayText = getText(creditsIndex);
                        sheets[0].setPalette(0);
                        displayTextWidths = sheets[0].drawLayout(displayText, 122);
                        loadStep = 0;
                        redrawNeeded = true;
                        skipCamera = true;
                        return;
                    case 1: { // update
                        int key;
                        // Releasing action 19 skips the remaining story and goes straight to
                        // gameplay.
                        if ((key = findJustPressedKey()) == 19) {
                            playSound(17);
                            lowMemoryFlag = false;
                            changeScreen(15);
                            return;
                        }
                        if (key == 5 || key == 11 || key == 18) {
                            if (cutsceneMode) {
                                loadStep += 999;
                            } else {
                                loadStep += 3;
                            }
                            if (loadStep >= displayTextWidths[0]) {
                                // After the last entry gameplay starts.
                                if (++creditsIndex >= creditsCount) {
                                    if (cutsceneMode) {
                                        loadStep = 0;
                                    } else {
                                        loadStep -= 3;
                                    }
                                    changeScreen(15);
                                    return;
                                }
                                displayText = getText(creditsIndex);
                                sheets[0].setPalette(0);
                                displayTextWidths = sheets[0].drawLayout(displayText, 122);
                                loadStep = 0;
                                return;
                            }
                        }
                        return;
                    }
                    case 2: // paint
                        // In cutscene mode the text fills a black screen; otherwise it is drawn in
                        // a 40-pixel box over the level.
                        if (cutsceneMode) {
                            if (redrawNeeded || repaintRequested) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 128, 128);
                                sheets[0].setPalette(0);
                                sheets[0].draw(graphics, displayText, displayTextWidths, 64, 64, loadStep, -1, 3);
                            }
                            return;
                        }
                        if (redrawNeeded || repaintRequested) {
                            drawWorld();
                            redrawNeeded = false;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 39);
                        graphics.setColor(16777215);
                        graphics.drawRect(0, 0, 127, 39);
                        sheets[0].setPalette(0);
                        sheets[0].setPalette(0);
                        sheets[0].draw(graphics, displayText, displayTextWidths, 4, 4, loadStep, 3, 20);
                        return;
                    case 3: // exit
                        // Leaving clears the story state and marks Actor.cutsceneDone. It also
                        // kills the last target actor if one is set, and sets pendingReload for
                        // the gameplay screen.
                        skipCamera = false;
                        lowMemoryFlag = false;
                        creditsIndex = 0;
                        creditsCount = 0;
                        Actor.cutsceneDone = true;
                        if (Actor.lastTargetId >= 0) {
                            Actor target = findActor(Actor.lastTargetId);
                            target.setDead(true);
                        }
                        pendingReload = true;
                        cutsceneMode = false;
                        return;
                }
                return;
            }
            case 13: { // in-game options
                switch (event) {
                    case 0: // init
                        // The in-game options reuse the options list without items 43, 27 and 41,
                        // leaving sound and help.
                        setMenu(2, optionsMenuIds, 4);
                        setMenuItemSelected(43, true);
                        setMenuItemSelected(27, true);
                        setMenuItemSelected(41, true);
                        setSoftKeys(2, 0);
                        replaceMenuItem((soundEnabled) ? 11 : 10, (soundEnabled) ? 10 : 11);
                        redrawNeeded = true;
                        break;
                    case 3: // exit
                        savedCursors[2] = menuCursor;
                        break;
                    case 1: { // update
                        moveMenuCursor();
                        int key;
                        if ((key = findJustReleasedKey()) != 18 && key != 5 && key != 11) {
                            // Action 19 returns to the pause menu.
                            if (key == 19) {
                                pendingAction = 4;
                                afterLoadScreen = 11;
                            }
                        } else if ((menuItems[menuCursor] & 268435455) == ((soundEnabled) ? 10 : 11)) {
                            soundEnabled = !soundEnabled;
                            musicEnabled = !musicEnabled;
                            replaceMenuItem((soundEnabled) ? 11 : 10, (soundEnabled) ? 10 : 11);
                            if (soundEnabled) {
                                playSound(17);
                            } else {
                                stopSound();
                            }
                        } else if ((menuItems[menuCursor] & 268435455) == 39) {
                            // Opens the help pages, which come back here through previousScreen.
                            pendingAction = 4;
                            afterLoadScreen = 29;
                        }
                        flushScreenChange(true);
                        break;
                    }
                    case 2: // paint
                        if (redrawNeeded || repaintRequested) {
                            backdrop.drawScene(graphics, 2, 0, 0, 0, 0, 0);
                            drawTitleBar(2171169, 16777215, -1, 0, 130, 15);
                            sheets[0].setPalette(0);
                            sheets[0].drawText(graphics, getText(38), 64, 15 + sheets[0].ascent - sheets[0].descent >> 1, 3);
                            redrawNeeded = false;
                            hudRedraw = true;
                        }
                        if (hudRedraw) {
                            drawMenuList(73);
                            sheets[0].setPalette(0);
                            graphics.setClip(0, 0, 128, 128);
                            hudRedraw = false;
                        }
                        break;
                }
                return;
            }
            case 15: { // gameplay
                switch (event) {
                    case 0: // init
                        Actor.lastTargetId = -1;
                        // In cutscene mode gameplay hands over to the story screen first, with the
                        // level's text range from levelTimeTable and one black frame.
                        if (cutsceneMode) {
                            creditsTimer = 1;
                            creditsIndex = levelTimeTable[levelIndex][0];
                            creditsCount = levelTimeTable[levelIndex][1];
                            changeScreen(12);
                            needsSpawn = false;
                            stopSound();
                            playSound(musicTrack);
                            return;
                        }
                        healthBarDrawn = false;
                        clearKeyState();
                        setSoftKeys(-1, -2);
                        gamePhase = 3;
                        try {
                            // Restarts the level music once after a load or restart; errors are
                            // ignored.
                            if (needsSpawn) {
                                needsSpawn = false;
                                stopSound();
                                playSound(musicTrack);
                            }
                        } catch (Exception e) {
                        }
                        gameOverPending = false;
                        break;
                    case 1: { // update
                        if (!gameOverPending) {
                            // Actors freeze while the pause menu is being entered.
                            updateActors();
                        }
                        int key;
                        // Releasing action 19 is not checked here; action 18 pauses, and so does a
                        // forced repaint while pendingReload is set after a story screen.
                        if ((key = findJustReleasedKey()) == 18 || repaintRequested && pendingReload && !gameOverPending) {
                            gameOverPending = true;
                            changeScreen(11);
                            stopSound();
                        }
                        break;
                    }
                    case 2: // paint
                        drawWorld();
                        break;
                    case 4: // resume
                        stopSound();
                        break;
                    case 5: // pause
                        stopSound();
                        break;
                    case 3: // exit
                        // Music keeps playing when moving to the story screen or the hero exit
                        // animation.
                        if (requestedScreen != 12 && requestedScreen != 16) {
                            stopSound();
                        }
                        break;
                }
                return;
            }
            case 16: { // hero exit animation
                switch (event) {
                    case 0: // init
                        // Plays animation 7 once and hides both soft labels.
                        hero.animator.play(7, 1, true);
                        setSoftKeys(-1, -1);
                        break;
                    case 1: { // update
                        // Moves on to the game-over screen only when the animation has finished
                        // and the hero sits at (64, 56).
                        if (hero.animator.isFinished() && hero.renderX == 64 && hero.renderY == 56) {
                            hero.renderX = 64;
                            hero.renderY = 56;
                            changeScreen(17);
                        }
                        int step = 2;
                        int yDiff;
                        // Moves 10 pixels per frame while more than 20 pixels away vertically,
                        // then 2 pixels.
                        if (Math.abs(yDiff = hero.renderY - 56) > 20) {
                            step = 10;
                        }
                        hero.updateRenderPos(64, 56, step);
                        Animator anim = hero.animator;
                        int x = hero.renderX;
                        int y = hero.renderY;
                        anim.x = x;
                        // Copies the render position into the animator so it draws where the hero
                        // was moved.
                        anim.y = y;
                        break;
                    }
                    case 2: // paint
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 128);
                        hero.syncAnim();
                        hero.animator.draw();
                        break;
                }
                return;
            }
            case 17: { // game over
                switch (event) {
                    case 0: // init
                        // Counts a death each time this screen opens.
                        stats[3]++;
                        // A non-positive PlayerSprite.MAX_SPEED shows text 23 with only the right
                        // label; otherwise text 57 with both labels.
                        if (PlayerSprite.MAX_SPEED <= 0) {
                            displayText = getText(23);
                            setSoftKeys(2, -1);
                        } else {
                            displayText = getText(57);
                            setSoftKeys(7, 6);
                        }
                        displayTextWidths = sheets[0].drawLayout(displayText, 118);
                        break;
                    case 1: { // update
                        int key;
                        // A key only works when its soft label is shown: 19 frees the level and
                        // returns to the main menu, while 18, 5 or 11 restart from the last
                        // snapshot.
                        if ((key = findJustReleasedKey()) == 19 && softRightLabel != -1) {
                            gamePhase = 2;
                            afterLoadScreen = 6;
                            changeScreen(4);
                            clearKeyState();
                        } else if ((key == 18 || key == 5 || key == 11) && softLeftLabel != -1) {
                            setSoftKeys(-1, -1);
                            // reloadLevel replaces stats, so elapsed time and deaths are saved and
                            // put back to carry over the retry.
                            int elapsed = stats[0];
                            int deaths = stats[3];
                            reloadLevel(true);
                            stats[0] = elapsed;
                            stats[3] = deaths;
                            changeScreen(15);
                        }
                        break;
                    }
                    case 2: // paint
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 128);
                        sheets[0].setPalette(1);
                        sheets[0].draw(graphics, displayText, displayTextWidths, 64, 64, 0, -1, 3);
                        break;
                }
                return;
            }
            case 18: { // credits
                switch (event) {
                    case 0: { // init
                        redrawNeeded = true;
                        // Example with ascent 10 and leading 2: line height 14, window top 6,
                        // height (128 - 12) / 14 × 14 = 112, bottom 118, and the scroll starts at
                        // 118000.
                        int lineHeight = sheets[0].ascent + sheets[0].leading + 2;
                        scrollTopY = 20 - lineHeight;
                        scrollRangeH = (128 - (scrollTopY << 1)) / lineHeight * lineHeight;
                        scrollOffsetMs = (scrollBottomY = scrollTopY + scrollRangeH) * 1000;
                        // Which soft label shows depends on menuHasContinue, ui.isVisible() and
                        // finalLevelUnlocked; the update uses the same conditions to pick the exit
                        // key.
                        if (menuHasContinue && ui.isVisible()) {
                            setSoftKeys(-1, 4);
                        } else if (finalLevelUnlocked) {
                            menuHasContinue = false;
                            setSoftKeys(-1, 4);
                        } else {
                            menuHasContinue = false;
                            setSoftKeys(2, -1);
                        }
                        if (finalLevelUnlocked) {
                            // After the last level the credits start with text 156, then
                            // optionally text 161, a gap of blank lines, and the normal credits
                            // text 158.
                            displayText = new StringBuffer().append(getText(156)).append("\n").append((secretUnlocked) ? getText(161) : "")
                                    .append("\n\n\n\n\n\n").append(getText(158)).toString();
                        } else {
                            displayText = getText(158);
                        }
                        // Replace "%sN" placeholders with the application version.
                        String version = midlet.getAppProperty("MIDlet-Version");
                        // Only one value exists, so only %s0 or %S0 has a value to insert; for
                        // example "V%s0" becomes "V" followed by the version.
                        String[] values = new String[] {version};
                        String text = displayText;
                        String result = "";
                        String formatted;
                        if (text.indexOf('%') < 0) {
                            formatted = text;
                        } else {
                            int start = 0;
                            int pos = 0;
                            do {
                                // A '%' at the very end, or one not followed by s or S and a
                                // digit, is copied as it stands.
                                if ((pos = text.indexOf('%', pos)) >= 0 && pos != text.length() - 1) {
                                    if (text.charAt(pos + 1) != 's' && text.charAt(pos + 1) != 'S') {
                                        pos++;
                                    } else {
                                        int argIndex = -1;
                                        if (pos + 2 < text.length()) {
                                            argIndex = text.charAt(pos + 2) - 48;
                                        }
                                        if (argIndex >= 0 && argIndex <= 9) {
                                            result = result + text.substring(start, pos);
                                            result = result + values[argIndex];
                                            pos = start = pos + 3;
                                        } else {
                                            pos++;
                                        }
                                    }
                                } else {
                                    // No placeholder remains, so the rest of the text is appended
                                    // and the loop ends.
                                    result = result + text.substring(start);
                                    pos = -1;
                                }
                            }
                            while (pos >= 0);
                            formatted = result;
                        }
                        displayText = formatted;
                        sheets[0].setPalette(0);
                        displayTextWidths = sheets[0].drawLayout(displayText, 126);
                        // loadStep serves as a scroll counter starting at 96 and restarting there
                        // after the whole text has passed.
                        loadStep = 96;
                        scrollSpeedLimit = displayTextWidths[0] * (sheets[0].ascent + 1);
                        break;
                    }
                    case 1: { // update
                        int key = findJustPressedKey();
                        int speed = 10;
                        // Plays clip 0 every frame; the clipEndTime window keeps it from
                        // restarting while the clip is still playing.
                        playSound(0);
                        // Without continue or final-level credits, action 19 leaves; otherwise
                        // action 18 does.
                        if (key == 19 && !menuHasContinue && !finalLevelUnlocked
                            || key == 18 && (menuHasContinue || finalLevelUnlocked)) {
                            // The exit target depends on ui.isVisible() when continuing, otherwise
                            // on whether the credits were opened from options (screen 8).
                            if (menuHasContinue) {
                                if (ui.isVisible()) {
                                    changeScreen(30);
                                } else {
                                    changeScreen(6);
                                }
                            } else if (previousScreen != 8) {
                                changeScreen(6);
                            } else {
                                changeScreen(8);
                            }
                            clearKeyState();
                        }
                        // Holding action 2 or 14 doubles the scroll speed.
                        if (isHeld(2) || isHeld(14)) {
                            speed = 20;
                        }
                        if (loadStep > -scrollSpeedLimit) {
                            loadStep -= speed;
                        } else {
                            loadStep = 96;
                        }
                        // At normal speed the counter drops by 1000 a frame, one pixel; fast
                        // scrolling moves two.
                        scrollOffsetMs -= (speed * 100);
                        break;
                    }
                    case 2: { // paint
                        if (redrawNeeded || repaintRequested) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 128);
                        }
                        graphics.setClip(0, 20, 128, 88);
                        int scrollPos = scrollOffsetMs / 1000;
                        int lineHeight = sheets[0].ascent + sheets[0].leading + 2;
                        int bufferHeight = scrollRangeH / lineHeight * lineHeight;
                        if (scrollBuffer == null) {
                            // The ring buffer is allocated once on the first paint and freed when
                            // the screen exits.
                            scrollBuffer = Image.createImage(128, bufferHeight);
                            scrollBufferGraphics = scrollBuffer.getGraphics();
                            scrollBufferGraphics.setColor(0);
                            scrollBufferGraphics.fillRect(0, 0, 128, bufferHeight);
                        }
                        short lineCount = displayTextWidths[0];
                        int line;
                        boolean finished;
                        // line is the text line now entering at the bottom; once it passes the
                        // last line plus a window's worth of blank lines, the scroll starts over.
                        if ((line = (scrollBottomY - scrollPos) / lineHeight) >= lineCount + scrollBottomY / lineHeight) {
                            finished = true;
                        } else {
                            // The off-screen buffer is used as a ring of text lines.
                            int bufferY = line * lineHeight % bufferHeight;
                            // Each frame clears one ring slot and draws the entering line into it.
                            scrollBufferGraphics.setColor(0);
                            scrollBufferGraphics.setClip(0, bufferY, 128, lineHeight);
                            scrollBufferGraphics.fillRect(0, bufferY, 128, lineHeight);
                            sheets[0].draw(scrollBufferGraphics, displayText, displayTextWidths, 64, bufferY + 2 + 2, line, 1, 17);
                            // Java's % keeps the sign, so drawY goes negative as the text moves
                            // up; the second copy of the buffer fills the gap below.
                            int drawY = (scrollPos - scrollTopY) % bufferHeight;
                            graphics.drawImage(scrollBuffer, 0, drawY + scrollTopY, 20);
                            if (drawY + bufferHeight < scrollRangeH) {
                                graphics.drawImage(scrollBuffer, 0, drawY + scrollTopY + bufferHeight, 20);
                            }
                            finished = false;
                        }
                        if (finished) {
                            // Restarting at the bottom makes the credits loop.
                            scrollOffsetMs = scrollBottomY * 1000;
                        }
                        graphics.setClip(0, 0, 128, 128);
                        // The bands above and below the scroll window are redrawn only on full
                        // redraws; they hold the title text 41 and a down arrow.
                        if (redrawNeeded || repaintRequested) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 20);
                            graphics.fillRect(0, 108, 128, 20);
                            sheets[0].setPalette(0);
                            sheets[0].drawText(graphics, getText(41), 64, 10, 3);
                            graphics.setColor(10526832);
                            drawArrowIcon(64, 111, 1, 5);
                        }
                        redrawNeeded = false;
                        break;
                    }
                    case 3: // exit
                        // Frees the ring buffer and clears the end-game flags so the credits open
                        // in their normal form next time.
                        scrollBuffer = null;
                        scrollBufferGraphics = null;
                        secretUnlocked = false;
                        finalLevelUnlocked = false;
                        break;
                }
                return;
            }
            case 19: { // level results
                updateSettingsMenu(event);
                return;
            }
            case 21: { // level select
                updateOptionsMenu(event);
                return;
            }
            case 27: { // slot select
                switch (event) {
                    case 0: // init
                        setMenu(7, slotMenuIds, 5);
                        setSoftKeys(2, 0);
                        redrawNeeded = true;
                        // The cursor starts on the active slot.
                        menuCursor = saveSlot - 1;
                        // Slot 2 without progress is marked disabled but stays in the list.
                        if (saveData[8] == -1) {
                            setMenuItemSelected(30, false);
                        }
                        break;
                    case 1: { // update
                        moveMenuCursor();
                        int key;
                        if ((key = findJustReleasedKey()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                if (previousScreen == 8) {
                                    changeScreen(8);
                                } else {
                                    changeScreen(6);
                                }
                            }
                        } else {
                            // The choice is written to byte 11 and persisted at once.
                            if ((menuItems[menuCursor] & 268435455) == 29) {
                                saveSlot = 1;
                            } else {
                                saveSlot = 2;
                            }
                            writeByte(saveData, 11, (byte)saveSlot);
                            writeSaveRecord();
                            // From the main menu, choosing a slot starts level 0 through screen
                            // 28; from options it only returns.
                            if (previousScreen != 8) {
                                clipEndTime = -1L;
                                setLevel(0);
                                changeScreen(28);
                            } else {
                                changeScreen(8);
                            }
                        }
                        flushScreenChange(true);
                        break;
                    }
                    case 2: // paint
                        if (dialogResultReady) {
                            return;
                        }
                        if (redrawNeeded || repaintRequested) {
                            hudRedraw = true;
                            backdrop.drawScene(graphics, 2, 0, 0, 0, 0, 0);
                            drawTitleBar(2171169, 16777215, -1, 0, 130, 15);
                            sheets[0].setPalette(0);
                            sheets[0].drawText(graphics, getText(32), 64, 15 + sheets[0].ascent - sheets[0].descent >> 1, 3);
                        }
                        if (!inDialog && hudRedraw) {
                            drawMenuList(73);
                            sheets[0].setPalette(0);
                            graphics.setClip(0, 0, 128, 128);
                            hudRedraw = false;
                        }
                        redrawNeeded = false;
                        break;
                }
                return;
            }
            case 28: { // start level
                if (event == 0) { // init
                    // Sets the story flag and music restart for levelIndex before anything is
                    // loaded.
                    unlockNextLevel();
                    // Makes sure slot 1 counts at least level 0 as reached once a level starts.
                    if (saveData[7] < 0) {
                        saveData[7] = 0;
                        writeSaveRecord();
                    }
                    resumeFlag = false;
                    // pendingAction 1 opens the loading screen in phase 1, which leads to
                    // gameplay.
                    pendingAction = 1;
                    afterLoadScreen = 15;
                    gamePhase = 1;
                    newGameFlag = false;
                    flushScreenChange(true);
                }
                return;
            }
            case 29: { // help pages
                switch (event) {
                    case 0: // init
                        setSoftKeys(2, -1);
                        redrawNeeded = true;
                        menuCursor = 0;
                        break;
                    case 1: { // update
                        int key;
                        if ((key = findJustReleasedKey()) == 19) {
                            // Action 19 goes back to whichever options screen opened the help.
                            if (previousScreen == 8) {
                                changeScreen(8);
                            }
                            if (previousScreen == 13) {
                                pendingAction = 4;
                                afterLoadScreen = 13;
                            }
                        } else if (key != 10 && key != 3) {
                            if (key == 12 || key == 4) {
                                // Right keys (12, 4) move to the next of five pages; left keys
                                // (10, 3) add 4 modulo 5, which steps back one, so page 0 goes to
                                // 4.
                                menuCursor = ++menuCursor % 5;
                                redrawNeeded = true;
                            }
                        } else {
                            menuCursor = (menuCursor += 4) % 5;
                            redrawNeeded = true;
                        }
                        flushScreenChange(true);
                        break;
                    }
                    case 2: // paint
                        if (!redrawNeeded && !repaintRequested) {
                            return;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 128);
                        sheets[0].drawText(graphics, getText(39), 64, 9, 3);
                        // Pages are text entries 70 to 74, laid out 100 pixels wide.
                        displayText = getText(70 + menuCursor);
                        displayTextWidths = sheets[0].drawLayout(displayText, 100);
                        sheets[0].draw(graphics, displayText, displayTextWidths, 14, 64, 0, -1, 6);
                        displayText = new StringBuffer().append(menuCursor + 1).append("/").append(5).toString();
                        sheets[0].drawText(graphics, displayText, 64, 118, 17);
                        graphics.setColor(10526832);
                        drawArrowIcon(7, 64, 2, 5);
                        drawArrowIcon(120, 64, 3, 5);
                        redrawNeeded = false;
                        break;
                }
                return;
            }
            case 30: { // info text
                switch (event) {
                    case 0: // init
                        setSoftKeys(-1, 4);
                        displayText = getText(80);
                        sheets[0].setPalette(0);
                        displayTextWidths = sheets[0].drawLayout(displayText, 108);
                        stopSound();
                        break;
                    case 1: { // update
                        int key;
                        if ((key = findJustPressedKey()) == 18 || key == 5 || key == 11) {
                            // Confirming stores 1 in flags byte 9 and moves on to screen 31.
                            writeByte(saveData, 9, (byte)1);
                            writeSaveRecord();
                            changeScreen(31);
                        }
                        break;
                    }
                    case 2: // paint
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 128);
                        sheets[0].setPalette(0);
                        sheets[0].draw(graphics, displayText, displayTextWidths, 64, 54, 0, 999, 3);
                        break;
                }
                return;
            }
            case 31: { // prompt
                switch (event) {
                    case 0: // init
                        // Flags value 1 becomes 3, anything else becomes 2; both set bit 1, which
                        // resetSaveData keeps.
                        if (saveData[9] == 1) {
                            writeByte(saveData, 9, (byte)3);
                        } else {
                            writeByte(saveData, 9, (byte)2);
                        }
                        writeSaveRecord();
                        setSoftKeys(-1, -1);
                        ui.showPrompt(getText(18), 0);
                        stopSound();
                        break;
                    case 1: { // update
                        int key = findJustReleasedKey();
                        int command = 0;
                        // Translates the released action into a command number; unmapped actions
                        // give 0.
                        switch (key) {
                            case 1:
                            case 8:
                                command = 21;
                                break;
                            case 2:
                            case 14:
                                command = 32;
                                break;
                            case 3:
                            case 10:
                                command = 23;
                                break;
                            case 4:
                            case 12:
                                command = 24;
                                break;
                            case 5:
                            case 18:
                                command = 25;
                                break;
                            case 19:
                                command = 26;
                                break;
                        }
                        ui.draw(graphics);
                        boolean done;
                        // When ui.wasPressed returns true for the command, the main menu opens
                        // with the music restarted.
                        if (done = ui.wasPressed(command)) {
                            menuRetry = true;
                            changeScreen(6);
                        }
                        break;
                    }
                    case 4: // resume
                        ui.setActive(false);
                        break;
                    case 5: // pause
                        ui.setActive(true);
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    // =========================================================
    //  Asset & resource loader
    // =========================================================

    /**
     * Staged loader: performs one step of the current load phase per call
     * and advances loadStep; loadReady is set once loadStepTotal is reached.
     * Phase 0 loads the shared assets, phase 1 a level, phase 2 frees the level.
     */
    private static void loadLevelData() {
        // Any exception in a step is printed and the step still counts, so loading always reaches
        // its end.
        try {
            if (gamePhase == 0) {
                switch (loadStep) {
                    case 0: {
                        // Clears the old text first, then reads the /EN table straight from the
                        // stream at item 0 and closes the file.
                        textOffsets = null;
                        textBytes = null;
                        textEntryCount = 0;
                        loadResource("/EN");
                        seekChunk(0);
                        loadTextTable(resourceStream);
                        closeResource();
                        break;
                    }
                    case 1:
                        // /2 stays open for steps 2 and 3, which read the font sheet and its glyph
                        // table; step 5 closes it.
                        loadResource("/2");
                        break;
                    case 2:
                        // Passing false for remap means no palette is recoloured, whatever the
                        // mask says.
                        sheets[0] = loadSheet(1, 255, false, false);
                        break;
                    case 3: {
                        short[] glyphs = (short[]) readObjectAt(0);
                        sheets[0].setGlyphs(glyphs);
                        // Font metrics are set directly after loading the glyphs.
                        sheets[0].ascent = 10;
                        sheets[0].setScale(2);
                        sheets[0].baseline = 3;
                        break;
                    }
                    case 5:
                        closeResource();
                        break;
                    case 6: {
                        String urlSupport;
                        // The URL-SUPPORT property counts as false when it is missing, "0" or
                        // empty.
                        if ((urlSupport = midlet.getAppProperty("URL-SUPPORT")) != null && !urlSupport.equals("0") && !urlSupport.equals("")) {
                            urlSupported = true;
                        } else {
                            urlSupported = false;
                        }
                        // Sound loading failures are ignored; the game then runs without clips.
                        try {
                            loadSoundClips();
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    }
                    case 8:
                        // Item 0 of /5 becomes the menu background sheet, with palette 0
                        // recoloured.
                        loadResource("/5");
                        backdrop = new SpriteSheet();
                        backdrop.load(readChunk(0), 0);
                        backdrop.recolor(0, 0, -1);
                        backdrop.finish();
                        closeResource();
                        break;
                    case 9:
                        ui.setViewport(GloftMIB3.instance, GloftMIB3.display, 128, 128);
                        break;
                    default:
                        break;
                }
            } else if (gamePhase == 1) {
                switch (loadStep) {
                    case 0: {
                        titleImage = null;
                        // Starting the next level straight from the results screen frees the old
                        // level here in one step, doing the same work as the four steps of phase
                        // 2.
                        if (newGameFlag) {
                            newGameFlag = false;
                            resetLevelState(true);
                            levelData = null;
                            for (int i = 0; i < actorList.length; i++) {
                                if (actorList[i] != null) {
                                    if (actorList[i].animator != null) {
                                        actorList[i].animator.release();
                                    }
                                    actorList[i] = null;
                                }
                            }
                            Actor.tickAll();
                            actorCount = 0;
                            hero = null;
                            for (int i = 0; i < 11; i++) {
                                spriteCache[i] = null;
                            }
                            stageSheet = null;
                            Animator.clearLayer(0, true);
                        }
                        // Item 0 of /9 holds one value per level, copied into stats[5] except for
                        // level 5.
                        loadResource("/9");
                        int[] arr = (int[])readObjectAt(0);
                        if (levelIndex != 5) {
                            stats[5] = arr[levelIndex];
                        }
                        closeResource();
                        break;
                    }
                    case 1: {
                        loadResource("/10");
                        // Levels 0 and 2 use tile sheet 1 from /10; the other levels use sheet 0.
                        if (levelIndex != 1 && levelIndex != 3 && levelIndex != 4 && levelIndex != 5) {
                            stageSheet = loadSheet(1, 1, true, true);
                        } else {
                            stageSheet = loadSheet(0, 1, true, true);
                        }
                        closeResource();
                        break;
                    }
                    case 3: {
                        // Music clip 1 + levelIndex, capped at 5.
                        if ((musicTrack = 1 + levelIndex) > 5) {
                            musicTrack = 5;
                        }
                        // Levels live in /11 to /16: chunks 2, 3 and 4 build layer 0, and chunk 0
                        // holds the actor spawn records.
                        loadResource("/" + (levelIndex + 11));
                        Animator.initViewport(128, 113, 10, 10);
                        Animator.loadLayer(0, readChunk(3), readChunk(2), readChunk(4), stageSheet, true, 16, 1, 1);
                        Animator.backgroundColor = (levelIndex < 3) ? 1315860 : 1822197;
                        // Camera limits are the layer size minus the 128×113 view.
                        cameraMaxX = Animator.layerInfo[0][5] - 128;
                        cameraMaxY = Animator.layerInfo[0][6] - 113;
                        byte[] bytes = readChunk(0);
                        closeResource();
                        levelData = bytes;
                        break;
                    }
                    case 5:
                        // Spawn records must be parsed (step 5) before the geometry strips are
                        // added (step 6), because the strips take ids after the last spawned
                        // actor.
                        loadWorld();
                        break;
                    case 6:
                        if (levelIndex != -1) {
                            loadSprites();
                        }
                        break;
                    case 7:
                        // /6 stays open for the sheet steps 8 to 18 and is closed at step 20; bit
                        // 10 asks for sheet 10, which drawHud needs.
                        loadResource("/6");
                        levelFlags |= 1024L;
                        break;
                    case 20:
                        closeResource();
                        break;
                    case 21:
                        break;
                    case 22: {
                        Actor next;
                        // Every actor in list 1 gets its sprite and stats first; then actors of
                        // type 24 are killed.
                        for (Actor cur = Actor.listHeads[1]; cur != null; cur = next) {
                            next = cur.nextInList[1];
                            cur.loadSprite();
                            cur.initStats();
                        }
                        for (Actor cur = Actor.listHeads[1]; cur != null; cur = next) {
                            next = cur.nextInList[1];
                            if (cur.type == 24) {
                                cur.setDead(true);
                            }
                        }
                        cameraMinX = 0;
                        cameraMinY = 0;
                        // Starts at the level's first map area, stores the starting snapshot, and
                        // runs one camera and actor update so the first frame is ready.
                        centerCamera(levelIdTable[levelIndex]);
                        saveProgress(levelIdTable[levelIndex], -1);
                        writeSaveRecord();
                        updateCamera();
                        updateActors();
                        cameraSnap = true;
                        pendingReload = false;
                        break;
                    }
                    default:
                        // Steps 8..18 load the sprite sheets flagged in levelFlags.
                        if (loadStep >= 8 && loadStep < 20 && loadStep - 8 < 11 && (levelFlags & (1 << (loadStep - 8))) != 0L) {
                            // Loads sheet loadStep - 8 when its bit is set, and sheet 8 along with
                            // it; the cache makes repeats free. With bits 1, 9 and 10, steps 9, 17
                            // and 18 load sheets 1, 9 and 10, and step 9 also loads sheet 8.
                            loadSpriteSheet(8);
                            loadSpriteSheet(loadStep - 8);
                        }
                        break;
                }
            } else if (gamePhase != 5 && gamePhase == 2) {
                switch (loadStep) {
                    case 0:
                        resetLevelState(true);
                        break;
                    case 1:
                        levelData = null;
                        for (int i = 0; i < actorList.length; i++) {
                            if (actorList[i] != null) {
                                if (actorList[i].animator != null) {
                                    actorList[i].animator.release();
                                }
                                actorList[i] = null;
                            }
                        }
                        Actor.tickAll();
                        actorCount = 0;
                        hero = null;
                        break;
                    case 2:
                        for (int i = 0; i < 11; i++) {
                            spriteCache[i] = null;
                        }
                        break;
                    case 3:
                        stageSheet = null;
                        Animator.clearLayer(0, true);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Counting stops once loadReady is set; phase 0, with 10 steps, is ready after step 9.
        if (!loadReady && ++loadStep >= loadStepTotal) {
            loadReady = true;
        }
    }

    /** Load the level geometry strips (/3 resource) and create an actor for each. */
    private static void loadSprites() {
        // Each level has one chunk in /3 with its geometry strips: strip count, column count, then
        // for each strip its column values, its point count and the points.
        loadResource("/3");
        byte[] data = readChunk(levelIndex);
        int offset = 0;
        short tileCount = readShort(data, 0);
        offset += 2;
        short colCount = readShort(data, 2);
        offset += 2;
        tileRows = new int[tileCount][];
        tileIds = new int[tileCount];
        tileCosts = new int[tileCount][];
        for (int r = 0; r < tileCount; r++) {
            for (int c = 0; c < colCount; c++) {
                tileIds[r] = readShort(data, offset);
                offset += 2;
            }
            short segCount = readShort(data, offset);
            offset += 2;
            // A strip with n points has n - 1 segments, each with one angle.
            tileCosts[r] = new int[segCount - 1];
            int pointCount = segCount << 1;
            tileRows[r] = new int[pointCount];
            short startX = 0;
            short startY = 0;
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int p = 0; p < pointCount; p += 2) {
                short x = readShort(data, offset);
                offset += 2;
                short y = readShort(data, offset);
                offset += 2;
                if (p == 0) {
                    startX = x;
                    startY = y;
                }
                minX = Math.min(x, minX);
                maxX = Math.max(x, maxX);
                // Points are stored relative to the strip's first point in 8.8 fixed point, so the
                // first point becomes (0, 0).
                tileRows[r][p] = x - startX << 8;
                minY = Math.min(y, minY);
                maxY = Math.max(y, maxY);
                tileRows[r][p + 1] = y - startY << 8;
                int halfP;
                // + and - bind tighter than >>, so this is (2p - 2) >> 2: p = 0 gives -1 and is
                // skipped, while p = 2, 4, 6 give segments 0, 1, 2.
                if ((halfP = p - 2 + p >> 2) >= 0) {
                    // The segment angle is measured between the previous point and this one.
                    int angle = atan2Fixed(tileRows[r][p] - tileRows[r][p - 2], tileRows[r][p + 1] - tileRows[r][p - 1]);
                    tileCosts[r][halfP] = angle;
                }
            }
            // Each strip becomes a type 12 actor placed at its first point. Its box covers the
            // strip with one pixel of padding: points with x from 10 to 30 and a start of 10 give
            // an x offset of -1 and a width of 22.
            short[] params = new short[12];
            params[0] = 12;
            params[1] = (short)(actorIdBase + actorCount);
            params[2] = (short)startX;
            params[3] = (short)startY;
            params[4] = 2048;
            params[7] = (short)r;
            params[8] = (short)(minX - startX - 1);
            params[9] = (short)(minY - startY - 1);
            params[10] = (short)(maxX - minX + 2);
            params[11] = (short)(maxY - minY + 2);
            // Box sizes are at least 1, even for a strip with a single point.
            params[10] = (short)Math.max(params[10], 1);
            params[11] = (short)Math.max(params[11], 1);
            Actor th = Actor.create(12, 1, params);
            // actorList has 750 slots, shared with spawned actors.
            actorList[actorCount++] = th;
        }
        closeResource();
    }

    /**
     * Load a sprite sheet resource.
     * Optionally remaps the palettes selected by palMask.
     */
    private static SpriteSheet loadSheet(int index, int palMask, boolean remap, boolean finalize) {
        byte[] data;
        // An empty chunk returns null instead of a sheet.
        if ((data = readChunk(index)).length == 0) {
            return null;
        }
        SpriteSheet lb = new SpriteSheet();
        lb.load(data, 0);
        if (remap) {
            for (int p = 0; p < lb.paletteCount; p++) {
                // Bit p of palMask selects palette p for recolouring.
                if ((palMask >> p & 1) != 0) {
                    lb.recolor(p, 0, -1);
                }
            }
        }
        if (remap && finalize) {
            lb.finish();
        }
        return lb;
    }

    /** Load a sprite sheet into the cache (with palette remapping). */
    private static void loadSpriteSheet(int index) {
        // A sheet is loaded once; later requests for the same index do nothing.
        if (spriteCache[index] != null) {
            return;
        }
        spriteCache[index] = new SpriteSheet();
        spriteCache[index].load(readChunk(index), 0);
        spriteCache[index].recolor(0, 0, -1);
        spriteCache[index].finish();
    }

    private static void setSoftKeys(int rightLabel, int leftLabel) {
        // The arguments are right then left; -1 hides a label and -2 draws an arrow.
        softLeftLabel = leftLabel;
        softRightLabel = rightLabel;
    }

    private static void drawSoftKeys() {
        if (sheets[0] != null) {
            sheets[0].setPalette(0);
            // During gameplay on level 5 the labels use palette 1.
            if (screenId == 15 && levelIndex == 5) {
                sheets[0].setPalette(1);
            }
            if (softLeftLabel != -1) {
                if (softLeftLabel == -2) {
                    graphics.setColor(16777215);
                    // The left arrow is a small triangle in the bottom-left corner.
                    graphics.fillTriangle(2, 120, 10, 120, 6, 126);
                } else {
                    sheets[0].drawText(graphics, getText(softLeftLabel), 1, 127, 36);
                }
            }
            if (softRightLabel != -1) {
                if (softRightLabel == -2) {
                    graphics.setColor(16777215);
                    graphics.fillTriangle(120, 120, 126, 120, 124, 126);
                    return;
                }
                // Anchor 40 puts the right label's bottom-right corner at (127, 127).
                sheets[0].drawText(graphics, getText(softRightLabel), 127, 127, 40);
            }
        }
    }

    private static void setMenu(int slotIndex, int[] items, int visibleRows) {
        // Copies the ids; menuItems holds 20, so longer lists do not fit.
        menuCount = items.length;
        for (int i = 0; i < menuCount; i++) {
            menuItems[i] = items[i];
        }
        menuScroll = 0;
        menuVisibleRows = visibleRows;
        // A negative slot starts at 0; a saved cursor beyond the count is reset to 0.
        if ((menuCursor = slotIndex < 0 ? 0 : savedCursors[slotIndex]) > menuCount) {
            menuCursor = 0;
        }
        // Scrolls so the cursor sits on the last visible row: cursor 5 with 4 visible rows gives
        // scroll 2.
        if (menuCursor > menuVisibleRows - 1) {
            menuScroll = menuCursor - (menuVisibleRows - 1);
        }
    }

    /** Mark a menu item as disabled; with remove set it is also taken out of the list. */
    private static void setMenuItemSelected(int itemId, boolean remove) {
        // Sets bit 31 on every exact match; with remove set, the entries from the first match on
        // shift left by one. Removing 52 from [51, 160, 52, 38] leaves [51, 160, 38] with a count
        // of 3.
        boolean removing = false;
        for (int i = 0; i < menuCount; i++) {
            // Compares the full value, so an item that already has a flag bit set no longer
            // matches.
            if (menuItems[i] == itemId) {
                menuItems[i] |= Integer.MIN_VALUE;
                if (remove) {
                    removing = true;
                }
            }
            if (removing) {
                menuItems[i] = menuItems[i + 1];
            }
        }
        if (removing) {
            menuCount--;
            if (menuCursor > menuCount) {
                menuCursor = 0;
            }
            if (menuCursor > menuVisibleRows - 1) {
                menuScroll = menuCursor - (menuVisibleRows - 1);
            }
        }
    }

    private static void replaceMenuItem(int oldId, int newId) {
        // Replaces only the first exact match and asks for a menu redraw.
        for (int i = 0; i < menuCount; i++) {
            if (menuItems[i] == oldId) {
                menuItems[i] = newId;
                hudRedraw = true;
                return;
            }
        }
    }

    /** Move the menu cursor with up/down keys, skipping disabled items. */
    private static void moveMenuCursor() {
        int key;
        // Up actions 1 or 8 move back and down actions 2 or 14 move forward, wrapping at both
        // ends. The do-while skips disabled entries, so at least one entry must be enabled.
        if ((key = findJustReleasedKey()) == 1 || key == 8) {
            do {
                if (--menuCursor < menuScroll) {
                    menuScroll--;
                }
                if (menuCursor < 0) {
                    menuCursor = menuCount - 1;
                    menuScroll = Math.max(0, menuCount - menuVisibleRows);
                }
            } while ((menuItems[menuCursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            hudRedraw = true;
        }
        if (key == 2 || key == 14) {
            do {
                if (++menuCursor > menuScroll + menuVisibleRows - 1) {
                    menuScroll++;
                }
                if (menuCursor == menuCount) {
                    menuCursor = 0;
                    menuScroll = 0;
                }
            } while ((menuItems[menuCursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            hudRedraw = true;
        }
        // Confirming plays clip 17, except on item 11, the sound-off label.
        if ((key == 18 || key == 5 || key == 11) && (menuItems[menuCursor] & 268435455) != 11) {
            playSound(17);
        }
    }

    /** Apply pendingAction: 1 = loading screen, 2 = open dialog, 3 = close dialog, 4 = go to afterLoadScreen. */
    private static boolean flushScreenChange(boolean arg) {
        // The screen change itself still waits for the end of paint; the action is cleared
        // afterwards so it runs once.
        if (pendingAction == 4) {
            changeScreen(afterLoadScreen);
        } else if (pendingAction == 1) {
            changeScreen(4);
        } else if (pendingAction == 2) {
            inDialog = true;
        } else if (pendingAction == 3) {
            inDialog = false;
            redrawNeeded = true;
        }
        pendingAction = 0;
        return true;
    }

    private static void drawTitleBar(int fillColor, int borderColor, int x, int y, int width, int height) {
        // Draws a fixed band 15 pixels high across the top, starting at x = -1 so the side borders
        // fall off screen.
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(fillColor);
        graphics.fillRect(-1, 0, 130, 15);
        graphics.setColor(borderColor);
        graphics.drawRect(-1, 0, 130, 15);
    }

    /** Draw the visible menu rows centred around centerY. */
    private static void drawMenuList(int centerY) {
        int rowY;
        // Rows are 16 pixels apart and centred on centerY: 4 rows around 73 start at 49 and end at
        // 97.
        int firstRowY = rowY = centerY - (Math.min(menuCount, menuVisibleRows) - 1 << 3);
        int enabledRows = 0;
        for (int row = 0; row < Math.min(menuCount, menuVisibleRows); row++) {
            int index;
            // Rows past the list's end wrap around through the modulo.
            if ((index = (menuScroll + row) % menuCount) >= 0) {
                String label = getText(menuItems[index] & 268435455);
                sheets[0].prepare(label);
                // Disabled rows get the plain background and palette 1.
                if ((menuItems[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    graphics.setColor(1317729);
                    graphics.fillRect(3, rowY - 8, 122, 15);
                    graphics.setColor(16777215);
                    graphics.drawRect(3, rowY - 8, 122, 14);
                    sheets[0].setPalette(1);
                } else if (row + menuScroll == menuCursor) {
                    enabledRows++;
                    sheets[0].setPalette(0);
                    // Bit 30 on an item switches its label to palette 1.
                    if ((menuItems[index] & 1073741824) == 1073741824) {
                        sheets[0].setPalette(1);
                    }
                    sheets[0].prepare(label);
                    graphics.setColor(2788549);
                    graphics.fillRect(3, rowY - 8, 122, 15);
                    graphics.setColor(16777215);
                    graphics.drawRect(3, rowY - 8, 122, 14);
                } else {
                    graphics.setColor(1317729);
                    graphics.fillRect(3, rowY - 8, 122, 15);
                    graphics.setColor(16777215);
                    graphics.drawRect(3, rowY - 8, 122, 14);
                    enabledRows++;
                    sheets[0].setPalette(0);
                    if ((menuItems[index] & 1073741824) == 1073741824) {
                        sheets[0].setPalette(1);
                    }
                }
                sheets[0].drawText(graphics, label, 64, rowY + 1, 3);
            }
            rowY += 16;
        }
        rowY -= 16;
        graphics.setColor(10526832);
        // Up and down arrows are drawn only when more than one enabled row is visible.
        if (enabledRows > 1) {
            drawArrowIcon(64, firstRowY - 10, 0, 5);
            drawArrowIcon(64, rowY + 8, 1, 5);
        }
    }

    // =========================================================
    //  Misc
    // =========================================================

    /**
     * Open a yes/no dialog showing the text dialogIdArg.
     */
    private static void startDialog(int dialogIdArg, int selectionArg) {
        // Opens a yes/no dialog; the caller sets inDialog, directly or through pendingAction 2.
        dialogMode = 1;
        dialogFlag = false;
        dialogId = dialogIdArg;
        dialogText = getText(dialogIdArg);
        dialogSelection = selectionArg;
        dialogDefaultSelection = selectionArg;
        displayTextWidths = sheets[0].drawLayout(dialogText, 120);
        sheets[0].prepare(dialogText);
        // The box height is (ascent + leading) × SpriteSheet.charWidths[0]; paint uses it to place
        // the choice rows.
        dialogTextWidth = (sheets[0].ascent + sheets[0].leading) * SpriteSheet.charWidths[0];
        redrawNeeded = true;
    }

    private static void tallyStats() {
        // Converts the level time from ms to seconds; each goal met adds a rank point. 100 s,
        // health 70, 10 kills and no deaths give 3, shown as "A".
        stats[0] /= 1000;
        if (stats[0] < 120) {
            stats[4]++;
        }
        if (stats[2] > 65) {
            stats[4]++;
        }
        if (stats[1] > 12) {
            stats[4]++;
        }
        if (stats[3] == 0) {
            stats[4]++;
        }
    }

    private static void drawCenteredText(int window, int mode, String text, int maxLines, int centerY, int anchor) {
        // Draws centred on x = 64 with palette 0, using only the text, centerY and anchor.
        sheets[0].setPalette(0);
        sheets[0].drawText(graphics, text, 64, centerY, anchor);
    }

    /**
     * Draw a triangular arrow made of lines.
     * @param direction 0=up, 1=down, 2=left, 3=right
     */
    private static void drawArrowIcon(int x, int y, int direction, int size) {
        // Draws six lines, shrinking from 11 pixels to 1, each one pixel further in the arrow's
        // direction.
        if (direction == 0 || direction == 1) {
            int left = x - 5;
            int right = x + 5;
            int py = y;
            while (left <= right) {
                graphics.drawLine(left, py, right, py);
                left++;
                right--;
                py += ((direction == 0) ? -1 : 1);
            }
        } else {
            int px = x;
            int top = y - 5;
            int bottom = y + 5;
            while (top <= bottom) {
                graphics.drawLine(px, top, px, bottom);
                top++;
                bottom--;
                px += ((direction == 2) ? -1 : 1);
            }
        }
    }

    // =========================================================
    //  Sound
    // =========================================================

    private static void loadSoundClips() {
        loadResource("/4");
        try {
            if (soundClips == null) {
                // Slot 18 of the 19 stays null; clips 0 to 17 come from /4.
                soundClips = new byte[19][];
            }
            for (int i = 0; i < 18; i++) {
                soundClips[i] = readChunk(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeResource();
    }

    /** Play a sound clip. Enforces inter-clip pause time. */
    public static void playSound(int clip) {
        // Negative clips and disabled music return at once; soundEnabled is not checked here.
        if (clip < 0 || !musicEnabled) {
            return;
        }
        if (clip >= 0) {
            try {
                // A request made before the earlier clip's window ends is dropped, not queued.
                if (System.currentTimeMillis() < clipEndTime) {
                    return;
                }
                player.init(soundClips[clip], 1);
                player.play(1);
                // Clips 0 to 6 block new clips for their time from soundPauseTimes, for example 12
                // s after clip 0; other clips block for 500 ms.
                if (clip <= 6) {
                    clipEndTime = System.currentTimeMillis() + soundPauseTimes[clip];
                } else {
                    clipEndTime = System.currentTimeMillis() + 500L;
                }
                currentClip = clip;
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Stop current audio and recreate the Sound object. */
    public static void stopSound() {
        if (player != null) {
            try {
                // The player is released and a new one created; clipEndTime 0 lets the next
                // request play at once.
                player.stop();
                player.release();
                player = null;
                System.gc();
                player = new Sound(0, 1L);
                clipEndTime = 0L;
                currentClip = -1;
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopSoundNow() {
        stopSound();
    }

    // =========================================================
    //  UI / HUD
    // =========================================================

    /**
     * Show a text on the bottom HUD line for the given number of frames.
     */
    static void setMessageText(String text, int timer) {
        // The timer is in frames; a redraw is requested so the line appears on the next paint.
        messageText = text;
        messageTimer = timer;
        redrawNeeded = true;
    }

    private static void drawMessage() {
        if (gameOverPending) {
            return;
        }
        // Post-decrement: a timer of 3 counts down through 3, 2, 1 and 0, four frames, before it
        // reaches -1 and stops.
        if (messageTimer-- < 0) {
            return;
        }
        // The line is drawn only on full redraw frames.
        if (!repaintRequested && !redrawNeeded) {
            return;
        }
        graphics.setClip(0, 113, 128, 15);
        graphics.setColor(0);
        graphics.fillRect(0, 113, 128, 15);
        sheets[0].setPalette(0);
        sheets[0].drawText(graphics, messageText, 64, 127, 33);
    }

    /** Draw the level, its actors, the message line and the HUD. */
    private static void drawWorld() {
        // While a message shows, the level is clipped to end at y 113 so the message line is not
        // overwritten.
        if (messageTimer >= 0 && !gameOverPending) {
            graphics.setClip(0, 15, 128, 98);
        } else {
            graphics.setClip(0, 15, 128, 113);
        }
        // While creditsTimer is positive a black frame replaces the level; the increment keeps the
        // timer from counting down while gameOverPending is set.
        if (creditsTimer-- > 0) {
            if (gameOverPending) {
                creditsTimer++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 15, 128, 113);
            drawMessage();
            healthBarDrawn = false;
            if (!cutsceneMode) {
                drawHud();
            }
            return;
        }
        // The tile layer is drawn at y 15, below the HUD.
        Animator.drawLayer(graphics, 0, 15, 0);
        if (!skipCamera) {
            Actor.clearList(4);
            // 3840 is 15 << 8: the bounds move down by the HUD height. updateCamera rewrites
            // viewBounds each update, so the offset does not build up.
            viewBounds[1] += 3840;
            viewBounds[3] += 3840;
            Actor actor = Actor.listHeads[3];
            while (actor != null) {
                Actor next = actor.nextInList[3];
                // Actors with any of the flag bits in 201326600 set are left out; the rest go into
                // draw list 4 when seesPlayer is set.
                if ((actor.stateFlags & 201326600) != 0) {
                    actor = next;
                    continue;
                }
                if (actor.seesPlayer) {
                    Actor.insertIntoList(actor, 4);
                }
                actor = next;
            }
        }
        Actor.drawList(4);
        drawMessage();
        graphics.setClip(0, 0, 128, 128);
        if (screenId != 26) {
            drawHud();
        }
        // The health frame blinks between two colours while hero.offsetY is positive, and finishes
        // its last toggle once it returns to zero.
        if (hero.offsetY > 0 || hudBlink > 0) {
            if ((hudBlink = (hudBlink + 1) % 2) == 0) {
                graphics.setColor(15131626);
            } else {
                graphics.setColor(-16711936);
            }
            graphics.drawRect(11, 4, 50, 5);
            graphics.drawLine(10, 5, 10, 8);
            graphics.drawLine(62, 5, 62, 8);
        }
        redrawNeeded = false;
        if (dialogActor != null && dialogActor.health > 0 && screenId == 15) {
            graphics.setColor(16300104);
            // The bottom bar is 80 pixels wide at full health: 40 of 80 health draws 40 pixels.
            graphics.fillRect(24, 116, dialogActor.health * 80 / dialogActor.maxHealth, 10);
            graphics.setColor(16777215);
            graphics.drawRect(24, 116, 80, 10);
        }
    }

    /**
     * Parse the level actor spawn data and instantiate all actors.
     * Each record: [UINT8] word count, then that many little-endian shorts
     * (the first one is the actor type).
     */
    private static void loadWorld() {
        // Starts with sheet bits 1 and 9 requested.
        levelFlags = 514L;
        levelFlags = 514L;
        actorList = new Actor[750];
        actorCount = 0;
        Actor.tickAll();
        for (int i = 0; i < levelData.length; ) {
            byte wordCount;
            // Each record is a count byte followed by that many shorts, low byte first; the high
            // byte is signed, so the shorts are signed.
            short[] params = new short[wordCount = levelData[i++]];
            for (int j = 0; j < wordCount; j++) {
                params[j] = (short)((levelData[i++] & 255) + (levelData[i++] << 8));
            }
            short type = params[0];
            Actor actor;
            // Type 0 records are player sprites; the one with data[7] = 0 becomes the hero.
            if (params[0] == 0) {
                actor = (PlayerSprite) PlayerSprite.create(type, 1, params);
                if (actor.data[7] == 0) {
                    hero = (PlayerSprite) actor;
                }
            } else {
                actor = Actor.create(type, 1, params);
            }
            actorList[actorCount++] = actor;
        }
        // Sorting by id sets actorIdBase and makes binary search in findActor possible.
        sortActors(0);
    }

    /**
     * Create an actor at runtime at the given fixed-point position.
     */
    public static Actor spawnActor(int type, int spriteIndex, int posX, int posY) {
        Actor actor = new Actor();
        // New actors take the id after the current range, so the sorted order holds while ids are
        // contiguous.
        actor.typeId = actorIdBase + actorCount;
        actorList[actorCount++] = actor;
        actor.type = type;
        if (spriteIndex != -1) {
            // Fixed-point positions are rounded to pixels with +128 >> 8.
            actor.animator = new Animator(spriteCache[spriteIndex], (posX + 128 >> 8), (posY + 128 >> 8));
        }
        // -2147483616 is 0x80000020, which sets bit 31 and bit 5. reloadLevel removes actors with
        // bit 31 set when restoring a snapshot.
        actor.stateFlags |= -2147483616;
        actor.posX = posX;
        actor.posY = posY;
        actor.initStats();
        actor.loadBounds();
        actor.activate();
        actor.setState(0);
        Actor.insertIntoList(actor, 1);
        actor.setFlag(128);
        return actor;
    }

    /**
     * Per-frame update: advance the level timer, activate or deactivate
     * actors by their distance to the camera, update physics and the camera.
     */
    private static void updateActors() {
        // Adds 100 ms per frame, matching the 100 ms loop; tallyStats divides by 1000 to get
        // seconds.
        stats[0] += 100;
        // skipCamera suppresses activation for one frame only.
        if (skipCamera) {
            skipCamera = false;
        } else {
            Actor current = Actor.listHeads[2];
            while (current != null) {
                Actor next = current.nextInList[2];
                // Actors with flag 128 are activated whatever their distance.
                if ((current.stateFlags & 128) != 0) {
                    current.activate();
                    current = next;
                    continue;
                }
                boolean inRange;
                // Geometry strips are tested with their box grown by 200 pixels on every side;
                // other actors use the sum of x and y distances from the view centre, under 200
                // pixels.
                if (current.type == 12) {
                    int[] bounds = current.toWorldBox(current.bounds);
                    int range = 200 << 8;
                    inRange = rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3],
                                           viewBounds[0] - range, viewBounds[1] - range,
                                           viewBounds[2] + range, viewBounds[3] + range);
                } else {
                    inRange = Math.abs(cameraX + 64 - (current.posX + 128 >> 8))
                            + Math.abs(cameraY + 56 - (current.posY + 128 >> 8)) < 200;
                }
                if (inRange) {
                    // In range, an actor is activated unless flags in 201326624 or 33554432 hold
                    // it back; with bit 134217728 set it gets setDead(false) instead.
                    if ((current.stateFlags & 201326624) == 0 && (current.stateFlags & 33554432) == 0) {
                        current.activate();
                    } else if ((current.stateFlags & 134217728) != 0) {
                        current.setDead(false);
                    }
                } else {
                    current.setDead(false);
                }
                current = next;
            }
        }
        // Physics runs after activation, and the camera follows the moved actors.
        Actor.updateActorPhysics(3);
        updateCamera();
    }

    /**
     * Switch to the map area described by a map actor: set the camera bounds
     * and collect the actors inside it.
     */
    public static void centerCamera(int mapId) {
        currentMapIndex = mapId;
        Actor mapActor = findActor(mapId);
        // The map actor's data[2] and data[3] give the area's origin and data[5] and data[6] its
        // size, in pixels.
        cameraMaxX = (cameraMinX = mapActor.data[2]) + mapActor.data[5];
        cameraMaxY = (cameraMinY = mapActor.data[3]) + mapActor.data[6];
        cameraSnap = true;
        Actor next;
        // Type 50 actors of the old area are removed; the others get setDead(false).
        for (Actor cur = Actor.listHeads[2]; cur != null; cur = next) {
            next = cur.nextInList[2];
            if (cur.type == 50) {
                removeActor(cur);
            } else {
                cur.setDead(false);
            }
        }
        Actor entry = Actor.listHeads[1];
        // List 2 is rebuilt from the actors overlapping the area, plus every type 0 actor, except
        // types 14 and 50; each one is put back at its spawn position.
        Actor.clearList(2);
        int[] areaBounds = new int[] {cameraMinX << 8, cameraMinY << 8, cameraMaxX << 8, cameraMaxY << 8};
        for (; entry != null; entry = entry.nextInList[1]) {
            int[] targetBounds = entry.toWorldBox(entry.bounds);
            if (entry.type != 14 && entry.type != 50
                    && (entry.type == 0 || rectsOverlap(targetBounds[0], targetBounds[1],
                                                        targetBounds[2], targetBounds[3],
                                                        areaBounds[0], areaBounds[1],
                                                        areaBounds[2], areaBounds[3]))) {
                Actor.insertIntoList(entry, 2);
                if (entry.data == null) {
                    System.out.println(new StringBuffer().append("actor.m_params:").append(entry.type).toString());
                }
                short x;
                // Positions reset to the spawn data, converted to 8.8.
                entry.posX = (x = entry.data[2]) << 8;
                short y;
                entry.posY = (y = entry.data[3]) << 8;
            }
        }
    }

    /**
     * Place the hero at an entrance actor's position and facing.
     */
    public static void focusHero(int entranceId) {
        if (entranceId < 0) {
            return;
        }
        // Negative ids return early; otherwise findActor must find the entrance.
        Actor entrance = findActor(entranceId);
        // Type 13 entrances place the hero 6 pixels (1536 = 6 << 8) left of the entrance when bit
        // 0 is set, otherwise 6 pixels right of its right edge.
        if (entrance.type == 13) {
            if ((entrance.data[4] & 1) == 1) {
                hero.posX = (entrance.data[2] << 8) - 1536;
            } else {
                hero.posX = (entrance.data[2] + entrance.data[6] << 8) + 1536;
            }
        }
        // Bit 6 kills every type 13 actor in the area whose data[8] is 17 or 21.
        if ((entrance.data[4] & 64) == 64) {
            for (Actor search = Actor.listHeads[2]; search != null; search = search.nextInList[2]) {
                if (search.type == 13 && (search.data[8] == 17 || search.data[8] == 21)) {
                    search.setDead(true);
                }
            }
        }
        // + binds before >> and <<, so this is (data[3] + data[7] / 2) << 8, the vertical centre
        // of the entrance.
        hero.posY = entrance.data[3] + (entrance.data[7] >> 1) << 8;
        hero.setState(0);
        // Bit 0 of data[4] also decides the facing: set means left.
        if ((entrance.data[4] & 1) == 1) {
            hero.setFacingLeft(true);
            return;
        }
        hero.setFacingLeft(false);
    }

    /**
     * Reset camera, target and statistics state.
     */
    private static void resetLevelState(boolean arg) {
        // Clears camera, target and stats; a true argument also zeroes the camera maximum, and
        // false takes it from layer 0, which must already be loaded.
        spareActor = null;
        dialogActor = null;
        Actor.canAct = true;
        Actor.currentTarget = null;
        selectedLevel = 0;
        scrollTickB = 0;
        scrollTickA = 0;
        scrollTickB = 0;
        viewBounds = new int[4];
        cameraY = 0;
        cameraX = 0;
        cameraDrawY = 0;
        cameraDrawX = 0;
        scratchB = 0;
        scratchA = 0;
        cameraMinX = 0;
        cameraMinY = 0;
        cameraLimitA = 0;
        stats = new int[6];
        if (arg) {
            cameraMaxX = 0;
            cameraMaxY = 0;
            return;
        }
        cameraMaxX = Animator.layerInfo[0][5] - 128;
        cameraMaxY = Animator.layerInfo[0][6] - 113;
    }

    private static void reloadLevel(boolean keepProgress) {
        // Drops every actor and rebuilds them from the spawn records and geometry strips, as the
        // loader does.
        for (int i = 0; i < actorCount; i++) {
            if (actorList[i] != null) {
                actorList[i] = null;
            }
        }
        Actor.tickAll();
        actorCount = 0;
        hero = null;
        loadWorld();
        if (levelIndex != -1) {
            loadSprites();
        }
        for (int i = 0; i < actorCount; i++) {
            if (actorList[i] != null) {
                actorList[i].initStats();
            }
        }
        Actor next;
        for (Actor actor = Actor.listHeads[1]; actor != null; actor = next) {
            next = actor.nextInList[1];
            if (actor.type == 24) {
                actor.setDead(true);
            }
        }
        // With keepProgress and a snapshot at bytes 12-13, the saved map, counters and hero
        // position are restored; otherwise the level starts at its first map.
        if (keepProgress && readShort(saveData, 12) > 0) {
            if (readShort(saveData, 12) > 0) {
                resetLevelState(false);
                Actor.clearList(3);
                for (int i = 0; i < actorCount; i++) {
                    // Actors made by spawnActor have bit 31 set and are removed; i steps back
                    // because removeActor moves the last actor into the freed slot.
                    if ((actorList[i].stateFlags & Integer.MIN_VALUE) != 0) {
                        removeActor(actorList[i]);
                        i--;
                    }
                }
                hero.setState(0);
                stats[1] = readShort(saveData, 14);
                stats[2] = readShort(saveData, 16);
                hero.health = saveData[18];
                short mapId;
                // The saved map id selects the area; a negative saved entrance disables the
                // tutorial.
                centerCamera(mapId = readShort(saveData, 19));
                short entranceId;
                if ((entranceId = readShort(saveData, 21)) < 0) {
                    tutorialEnabled = false;
                }
                focusHero(entranceId);
                // The saved position overrides the entrance placement, while focusHero's facing
                // and state remain.
                hero.posX = readInt(saveData, 23);
                hero.posY = readInt(saveData, 27);
                setCameraTarget(hero, true);
                cameraTarget.setState(0);
                updateCamera();
                // The second update runs with snapping on so the camera jumps to the restored
                // position.
                cameraSnap = true;
                cameraLimitA = 0;
                updateCamera();
            }
            loadSaveFlags();
            // Health is set to 100 after a restore.
            hero.health = 100;
        } else {
            tutorialEnabled = false;
            resetLevelState(false);
            loadSaveFlags();
            // A fresh start also stores a new starting snapshot.
            centerCamera(levelIdTable[levelIndex]);
            saveProgress(levelIdTable[levelIndex], -1);
        }
        // One actor update afterwards, with snapping requested, settles the first frame.
        updateActors();
        cameraSnap = true;
    }

    public static boolean isInBounds(int[] bounds) {
        // Tests an 8.8 box against the visible area.
        return rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]);
    }

    static void setCameraTarget(Actor target, boolean arg) {
        // A null target keeps the current one, or falls back to the hero if none is set, and still
        // asks for a snap.
        if (target == null) {
            cameraSnap = true;
            if (cameraTarget == null) {
                cameraTarget = hero;
            }
            return;
        } else if (target == cameraTarget) {
            return;
        }
        // A new target makes the camera jump instead of ease.
        cameraTarget = target;
        cameraSnap = true;
    }

    public static void removeActor(Actor target) {
        // Swap-removes the actor from actorList by moving the last entry into its slot, then
        // re-sorts from the slot before it.
        int index = actorCount;
        while (--index >= 0) {
            if (actorList[index] == target) {
                actorCount--;
                actorList[index] = actorList[actorCount];
                actorList[actorCount] = null;
                sortActors(index > 0 ? index - 1 : 0);
                break;
            }
        }
        // The actor is also unlinked from every list it belongs to.
        for (int i = 0; i < target.inList.length; i++) {
            if (target.inList[i]) {
                target.removeFromList(i);
            }
        }
    }

    private static void sortActors(int start) {
        // Exchange sort by typeId from start on; it is quadratic, which is acceptable for the
        // lists here, up to 750 actors.
        for (int i = start; i < actorCount - 1; i++) {
            for (int j = i; j < actorCount; j++) {
                if (actorList[i].typeId > actorList[j].typeId) {
                    Actor tmp = actorList[i];
                    actorList[i] = actorList[j];
                    actorList[j] = tmp;
                }
            }
        }
        // actorCount must be at least 1. With ids 101 to 105 and 5 actors the base is 101.
        actorIdBase = actorList[actorCount - 1].typeId - actorCount + 1;
    }

    /** Binary search on sorted actor list by ID. */
    public static Actor findActor(int id) {
        // Ids of 0 or less always return null.
        if (id <= 0) {
            return null;
        }
        // The search window uses contiguous ids: id i is expected near index i - actorIdBase.
        int hi = Math.min(actorCount - 1, id);
        int lo = Math.max(0, id - actorIdBase - 1);
        int mid = hi;
        // The loop halves the window and stops when the midpoint stops changing, returning null if
        // the id was not met.
        while (lo <= hi) {
            int midId;
            if ((midId = actorList[mid].typeId) > id) {
                hi = mid;
            } else if (midId < id) {
                lo = mid;
            } else {
                return actorList[mid];
            }
            int newMid = (lo + hi) / 2;
            if (mid == newMid) {
                break;
            }
            mid = newMid;
        }
        return null;
    }

    /**
     * Smoothly scroll the camera toward the target actor and update the
     * visible world bounds.
     */
    private static void updateCamera() {
        cameraLimitX = 5;
        cameraLimitY = 5;
        if (cameraTarget == hero) {
            // Step limits for the hero come from Actor.scaleValue(76800), rounded to pixels and
            // doubled.
            cameraLimitX = Actor.scaleValue(76800) + 128 >> 8 << 1;
            cameraLimitY = Actor.scaleValue(76800) + 128 >> 8 << 1;
            int heroPosX = hero.posX;
            int heroBottom = hero.toWorldBox(hero.bounds)[3];
            int lookAhead;
            // Looks 10 pixels ahead in the facing direction, or 10 pixels behind while
            // Actor.isBlockingType reports the hero's state.
            if (Actor.isBlockingType(hero.state)) {
                lookAhead = hero.isFacingLeft() ? 10 : -10;
                cameraDrawX = heroPosX + (lookAhead << 8) + 128 >> 8;
            } else {
                lookAhead = hero.isFacingLeft() ? -10 : 10;
                cameraDrawX = heroPosX + (lookAhead << 8) + 128 >> 8;
            }
            // Aims 40 pixels above the hero's feet: 7680 is 30 << 8, and 10 more pixels are
            // subtracted.
            cameraDrawY = (heroBottom - 7680 + 128 >> 8) - 10;
        } else {
            cameraDrawX = cameraTarget.posX + 128 >> 8;
            cameraDrawY = (cameraTarget.posY + 128 >> 8) - 10;
            cameraLimitX = 10;
            cameraLimitY = 10;
        }
        // Turns the aim point into the top-left of a view whose centre is (64, 56).
        cameraDrawX -= 64;
        cameraDrawY -= 56;
        cameraDrawX = clampValue(cameraDrawX, cameraMinX, cameraMaxX - 128);
        cameraDrawY = clampValue(cameraDrawY, cameraMinY, cameraMaxY - 128);
        // Snapping jumps to the target and resets horizontal speed.
        if (cameraSnap) {
            cameraVelX = 0;
            cameraVelY = cameraDrawY - cameraY;
            cameraX = cameraDrawX;
            cameraY = cameraDrawY;
            cameraSnap = false;
        } else {
            int dx;
            // Close to the target the limit shrinks to half the distance: dx = 6 with limit 5
            // satisfies 6 ≤ 10, so the limit becomes 3.
            if (Math.abs(dx = cameraDrawX - cameraX) <= cameraLimitX << 1) {
                if (Math.abs(dx) > 1) {
                    cameraLimitX = Math.abs(dx) / 2;
                } else {
                    cameraLimitX = Math.abs(dx);
                }
            }
            // Accelerates toward the target by a scaled 22 pixels a frame (5632 = 22 << 8),
            // clamped to the limit.
            cameraVelX = clampValue(cameraVelX += Actor.scaleValue(dx > 0 ? 5632 : -5632) + 128 >> 8, -cameraLimitX, cameraLimitX);
            int dy;
            if (Math.abs(dy = cameraDrawY - cameraY) <= cameraLimitY << 1) {
                if (Math.abs(dy) > 1) {
                    cameraLimitY = Math.abs(dy) / 2;
                } else {
                    cameraLimitY = Math.abs(dy);
                }
            }
            cameraVelY += Actor.scaleValue(dy > 0 ? 23040 : -23040) + 128 >> 8;
            // When the hero moves up past the threshold the camera moves up at the full limit.
            if (cameraTarget == hero && dy < 0 && (hero.posY - 8960 + 128 >> 8) - 20 < cameraY) {
                cameraVelY = -cameraLimitY;
            }
            cameraVelY = clampValue(cameraVelY, -cameraLimitY, cameraLimitY);
            cameraX += cameraVelX;
            cameraY += cameraVelY;
        }
        cameraX = (cameraX);
        cameraY = (cameraY);
        // Final clamp to the area bounds.
        cameraX = clampValue(cameraX, cameraMinX, cameraMaxX);
        cameraY = clampValue(cameraY, cameraMinY, cameraMaxY);
        // Visible rectangle in 8.8: x from cameraX to cameraX + 127 and y from cameraY to cameraY
        // + 112, 128×113 pixels.
        viewBounds[0] = cameraX << 8;
        viewBounds[1] = cameraY << 8;
        viewBounds[2] = cameraX + 127 << 8;
        viewBounds[3] = (cameraY + 112 << 8);
        // The layer is drawn 15 pixels lower to leave room for the HUD.
        Animator.setLayerOrigin(0, (cameraX), (cameraY) + 15);
    }

    /** Prepare starting a level: enable its story text if it has one. */
    private static void unlockNextLevel() {
        // A level has story pages when its first two text indices differ; starting from the
        // new-game item skips them.
        if (!hasSaveProgress && levelTimeTable[levelIndex][0] < levelTimeTable[levelIndex][1]) {
            cutsceneMode = true;
        }
        tutorialEnabled = false;
        needsSpawn = true;
    }

    // =========================================================
    //  Screen handlers (split out)
    // =========================================================

    private void updateMainMenu(int event) {
        switch (event) {
            case 0: // init
                // Opening the main menu resets the flags used by new-game and level-select paths.
                introPending = true;
                hasSaveProgress = false;
                cutsceneMode = false;
                // Main menu items; 51 continues, 160 starts a new game, 52 opens level select.
                setMenu(0, new int[] {51, 160, 52, 38, 37, 42}, 5);
                // Without progress in slot 1, item 51 becomes 159.
                if (saveData[7] < 0) {
                    replaceMenuItem(51, 159);
                }
                // Level select is removed until slot 1 has reached at least level 1.
                if (saveData[7] < 1) {
                    setMenuItemSelected(52, true);
                }
                setSoftKeys(-1, 0);
                redrawNeeded = true;
                menuHasContinue = false;
                try {
                    // The menu music restarts after a forced retry or when coming from the loading
                    // screen.
                    if (menuRetry || previousScreen == 4) {
                        clipEndTime = -1L;
                        playSound(0);
                    }
                } catch (Exception e) {
                }
                menuRetry = false;
                if (ui.isVisible()) {
                    // Coming from screen 31, the saved cursor is moved to item 37.
                    if (previousScreen == 31) {
                        for (int i = 0; i < menuCount; i++) {
                            if (menuItems[i] == 37) {
                                savedCursors[0] = i;
                                break;
                            }
                        }
                    }
                    // 1073741861 is 37 with bit 30 (1073741824) set, which drawMenuList shows in
                    // palette 1.
                    replaceMenuItem(37, 1073741861);
                } else {
                    // When ui.isVisible() returns false, item 37 is removed.
                    setMenuItemSelected(37, true);
                }
                menuCursor = savedCursors[0];
                menuScroll = savedScrolls[0];
                break;
            case 3: // exit
                savedCursors[0] = menuCursor;
                savedScrolls[0] = menuScroll;
                break;
            case 1: { // update
                if (dialogResultReady) {
                    dialogResultReady = false;
                    redrawNeeded = true;
                    if (dialogId == 22 && dialogSelection == 1) {
                        gameRunning = false;
                        return;
                    }
                    // Confirming prompt 46 resets the save but keeps slot 2's level and the slot
                    // choice, then opens slot select.
                    if (dialogId == 46 && dialogSelection == 1) {
                        byte slot2Level = saveData[8];
                        int slot = saveSlot;
                        resetSaveData();
                        saveData[8] = slot2Level;
                        saveData[11] = (byte)slot;
                        saveSlot = slot;
                        writeSaveRecord();
                        changeScreen(27);
                    }
                } else {
                    moveMenuCursor();
                    int key;
                    if ((key = findJustReleasedKey()) == 18 || key == 5 || key == 11) {
                        if ((menuItems[menuCursor] & 268435455) == 160) {
                            // A new game over existing slot 1 progress asks for confirmation
                            // first.
                            if (saveData[7] != -1) {
                                pendingAction = 2;
                                startDialog(46, 0);
                            } else {
                                pendingAction = 4;
                                afterLoadScreen = 27;
                            }
                        } else if ((menuItems[menuCursor] & 268435455) == 37) {
                            pendingAction = 4;
                            afterLoadScreen = 31;
                        } else if ((menuItems[menuCursor] & 268435455) == 38) {
                            pendingAction = 4;
                            afterLoadScreen = 8;
                            savedCursors[1] = 0;
                        } else if ((menuItems[menuCursor] & 268435455) == 52) {
                            pendingAction = 4;
                            afterLoadScreen = 21;
                            introPending = false;
                        } else if ((menuItems[menuCursor] & 268435455) == 159) {
                            // Item 159 starts from slot 1; level select then starts level 0 at
                            // once.
                            hasSaveProgress = true;
                            saveSlot = 1;
                            pendingAction = 4;
                            afterLoadScreen = 21;
                        } else if ((menuItems[menuCursor] & 268435455) == 51) {
                            // Item 51 continues at the level stored in save byte 10.
                            setLevel(saveData[10]);
                            pendingAction = 4;
                            afterLoadScreen = 28;
                        } else if ((menuItems[menuCursor] & 268435455) == 42) {
                            pendingAction = 2;
                            startDialog(22, 0);
                        }
                    }
                }
                flushScreenChange(true);
                break;
            }
            case 2: // paint
                if (dialogResultReady) {
                    return;
                }
                // Paint is skipped while quitting or while a dialog result is pending.
                if (dialogId == 22 && dialogSelection == 1) {
                    return;
                }
                if (redrawNeeded || repaintRequested) {
                    hudRedraw = true;
                    if (inDialog) {
                        backdrop.drawScene(graphics, 2, 0, 0, 0, 0, 0);
                    } else {
                        backdrop.drawScene(graphics, 1, 0, 0, 0, 0, 0);
                    }
                }
                if (!inDialog && hudRedraw) {
                    drawMenuList(73);
                    graphics.setClip(0, 0, 128, 128);
                    hudRedraw = false;
                }
                redrawNeeded = false;
                break;
            case 4: // resume
                dialogSelection = dialogDefaultSelection;
                break;
            default:
                break;
        }
    }

    private static void updateSettingsMenu(int event) {
        switch (event) {
            case 0: // init
                hasSaveProgress = false;
                // Results screen: tallies the rank, stops the music and plays clip 7.
                tallyStats();
                redrawNeeded = true;
                resultsDone = false;
                setSoftKeys(-1, -1);
                stopSound();
                playSound(7);
                break;
            case 1: { // update
                int key;
                if ((key = findJustReleasedKey()) == 5 || key == 11) {
                    // levelIndex 6 means the last level is done: the level is freed, then the
                    // credits or the main menu open.
                    if (levelIndex == 6) {
                        gamePhase = 2;
                        if (finalLevelUnlocked) {
                            menuRetry = true;
                            afterLoadScreen = 18;
                        } else {
                            afterLoadScreen = 6;
                        }
                        changeScreen(4);
                    } else {
                        clipEndTime = -1L;
                        tallyStats();
                        if (introPending) {
                            // During progression, the next level loads directly if it is at or
                            // beyond the level reached; otherwise the main menu opens.
                            if (levelIndex >= saveData[7]) {
                                gamePhase = 1;
                                afterLoadScreen = 15;
                                newGameFlag = true;
                                unlockNextLevel();
                            } else {
                                gamePhase = 2;
                                afterLoadScreen = 6;
                            }
                        } else {
                            gamePhase = 2;
                            afterLoadScreen = 6;
                        }
                        changeScreen(4);
                        resultsDone = true;
                    }
                }
                break;
            }
            case 2: { // paint
                if (resultsDone) {
                    return;
                }
                redrawNeeded = false;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                sheets[0].setPalette(1);
                // The prompt text 21 shows for 5 frames out of every 10.
                if (frameCounter % 10 < 5) {
                    sheets[0].drawText(graphics, getText(21), 64, 107, 3);
                }
                int rowY = 25;
                sheets[0].drawText(graphics, getText(69), 64, 25, 3);
                rowY += 13;
                // Rows 0 to 4 show labels 64 to 68 beside time, kills, stats[2], deaths and rank.
                for (int i = 0; i <= 4; i++) {
                    sheets[0].setPalette(1);
                    sheets[0].drawText(graphics, getText(i + 64), 9, rowY, 6);
                    sheets[0].setPalette(0);
                    if (i == 0) {
                        // Time is shown as minutes:seconds: 125 gives "2:05" and 45 gives "0:45".
                        displayText = new StringBuffer().append("").append((stats[i] / 60 == 0) ? "0:" : new StringBuffer().append(stats[i] / 60).append(":").toString()).append((stats[i] % 60 < 10) ? new StringBuffer().append("0").append(stats[i] % 60).toString() : new StringBuffer().append(stats[i] % 60).append("").toString()).toString();
                        sheets[0].drawText(graphics, displayText, 120, rowY, 10);
                    } else if (i == 4) {
                        // Rank points 0 to 4 map to the letters D, C, B, A and S.
                        switch (stats[4]) {
                            case 0:
                                displayText = "D";
                                break;
                            case 1:
                                displayText = "C";
                                break;
                            case 2:
                                displayText = "B";
                                break;
                            case 3:
                                displayText = "A";
                                break;
                            case 4:
                                displayText = "S";
                                break;
                        }
                        sheets[0].drawText(graphics, displayText, 120, rowY, 10);
                    } else {
                        sheets[0].drawText(graphics, new StringBuffer().append("").append(stats[i]).toString(), 120, rowY, 10);
                    }
                    rowY += 13;
                }
                break;
            }
            default:
                break;
        }
    }

    /** Advance to the next level and record the reached level in the save data. */
    static void updateOptionsMenuHelper() {
        // Moves to the next level only during progression from the main menu.
        if (!introPending) {
            return;
        }
        setLevel(levelIndex + 1);
        // A new highest level updates byte 10 (capped at 5) and byte 7; finishing the last level
        // also marks the final credits.
        if (levelIndex > saveData[7]) {
            writeByte(saveData, 10, (byte)((levelIndex >= 6) ? 5 : levelIndex));
            writeByte(saveData, 7, (byte)levelIndex);
            if (levelIndex == 6) {
                finalLevelUnlocked = true;
                // When slot 2 has no progress it is given level 6 and secretUnlocked is set.
                if (saveData[8] == -1) {
                    secretUnlocked = true;
                    writeByte(saveData, 8, (byte)levelIndex);
                }
            }
            writeSaveRecord();
        }
        // menuHasContinue is set while bit 0 of flags byte 9 is clear.
        if ((saveData[9] & 1) == 0) {
            menuHasContinue = true;
            return;
        }
        menuHasContinue = false;
    }

    private void updateOptionsMenu(int event) {
        switch (event) {
            case 0: { // init
                menuCursor = 0;
                // Offers levels up to the highest reached in slot 1, clamping a missing value to 0
                // and saving that.
                if ((optionCount = saveData[7]) < 0) {
                    saveData[7] = 0;
                    optionCount = 0;
                    writeSaveRecord();
                }
                // At most six entries; level names are texts 58 to 63.
                int[] levelItems = new int[optionCount + 1 > 6 ? 6 : optionCount + 1];
                for (int i = 0; i < optionCount + 1 && i < 6; i++) {
                    levelItems[i] = i + 58;
                }
                setMenu(6, levelItems, 3);
                if (!hasSaveProgress) {
                    setSoftKeys(2, 0);
                }
                optionBlink = 0;
                optionBlinkUp = true;
                redrawNeeded = true;
                break;
            }
            case 1: { // update
                if (dialogResultReady) {
                    dialogResultReady = false;
                    redrawNeeded = true;
                    // Confirming prompt 44 stores the highlighted level in byte 10 and starts it;
                    // declining reloads the slot from byte 11.
                    if (dialogId == 44 && dialogSelection == 1) {
                        setSoftKeys(-1, -1);
                        stopSound();
                        writeByte(saveData, 10, (byte)menuCursor);
                        writeSaveRecord();
                        setLevel(menuCursor);
                        changeScreen(28);
                    } else {
                        saveSlot = saveData[11];
                    }
                } else {
                    moveMenuCursor();
                    // optionBlink swings between 0 and 4 frame by frame.
                    if (optionBlinkUp) {
                        if (optionBlink < 4) {
                            optionBlink++;
                        } else {
                            optionBlinkUp = false;
                        }
                    } else if (optionBlink > 0) {
                        optionBlink--;
                    } else {
                        optionBlinkUp = true;
                    }
                    int key;
                    if ((key = findJustReleasedKey()) == 19) {
                        changeScreen(6);
                    } else if (key == 18 || key == 5 || key == 11 || hasSaveProgress) {
                        if (hasSaveProgress) {
                            setLevel(0);
                            stopSound();
                            changeScreen(28);
                        } else {
                            setLevel(menuCursor);
                            changeScreen(28);
                        }
                        resumeFlag = false;
                    }
                }
                flushScreenChange(true);
                break;
            }
            case 2: // paint
                if (dialogResultReady) {
                    return;
                }
                if ((redrawNeeded || repaintRequested || hudRedraw) && !hasSaveProgress) {
                    backdrop.drawScene(graphics, 2, 0, 0, 0, 0, 0);
                    drawTitleBar(2171169, 16777215, -1, 0, 130, 15);
                    sheets[0].setPalette(0);
                    sheets[0].drawText(graphics, getText(52), 64, 15 + sheets[0].ascent - sheets[0].descent >> 1, 3);
                    if (!inDialog) {
                        drawMenuList(70);
                    }
                    graphics.setClip(0, 0, 128, 128);
                    redrawNeeded = false;
                    hudRedraw = false;
                }
                break;
            default:
                break;
        }
    }

    GameCanvas(Object arg) {
        // Full-screen mode gives the 128×128 area all layouts here assume.
        midlet = (MIDlet)arg;
        this.setFullScreenMode(true);
        keyState = new byte[keyStateSize];
        keyPrevState = new byte[keyStateSize];
        keyCodeToAction = new Hashtable();
        // Codes 48 to 57 are the MIDP digit keys, 35 is # and 42 is *. Digits 2, 8, 4, 6 and 5
        // share actions 1 to 5 with key codes -1 to -5.
        keyCodeToAction.put(new Integer(48), new Integer(6));
        keyCodeToAction.put(new Integer(49), new Integer(7));
        keyCodeToAction.put(new Integer(50), new Integer(1));
        keyCodeToAction.put(new Integer(51), new Integer(9));
        keyCodeToAction.put(new Integer(52), new Integer(3));
        keyCodeToAction.put(new Integer(53), new Integer(5));
        keyCodeToAction.put(new Integer(54), new Integer(4));
        keyCodeToAction.put(new Integer(55), new Integer(13));
        keyCodeToAction.put(new Integer(56), new Integer(2));
        keyCodeToAction.put(new Integer(57), new Integer(15));
        keyCodeToAction.put(new Integer(35), new Integer(17));
        keyCodeToAction.put(new Integer(42), new Integer(16));
        keyCodeToAction.put(new Integer(-6), new Integer(18));
        keyCodeToAction.put(new Integer(-7), new Integer(19));
        keyCodeToAction.put(new Integer(-5), new Integer(5));
        keyCodeToAction.put(new Integer(-1), new Integer(1));
        keyCodeToAction.put(new Integer(-2), new Integer(2));
        keyCodeToAction.put(new Integer(-3), new Integer(3));
        keyCodeToAction.put(new Integer(-4), new Integer(4));
        // Starts on screen 1 with init pending, so the first paint loads the startup data.
        screenId = 1;
        previousScreen = -1;
        requestedScreen = -1;
        screenChangePending = false;
        needsInit = true;
        screenTicks = 0;
    }

    public final void run() {
        try {
            while (gameRunning) {
                // Each frame requests a repaint and sleeps for the rest of 100 ms, at least 1 ms.
                frameStartMillis = System.currentTimeMillis();
                this.repaint();
                frameCounter++;
                Thread.sleep(Math.max(1L, 100L - (System.currentTimeMillis() - frameStartMillis)));
            }
        } catch (Exception loopException) {
            // Any exception, including an interrupted sleep, ends the loop.
            gameRunning = false;
        }
        ((MIDlet) GloftMIB3.instance).notifyDestroyed();
    }

    public final void paint(Graphics g) {
        graphics = g;
        int i = 0;
        try {
            // Latches keys for this frame: keyState gets the callback counters, releases are then
            // cleared, and held keys count up to 126.
            for (; i < keyStateSize; i++) {
                keyState[i] = keyPrevState[i];
                if (keyPrevState[i] != 0) {
                    if (keyPrevState[i] < 0) {
                        keyPrevState[i] = 0;
                    } else if (keyPrevState[i] < 126) {
                        keyPrevState[i]++;
                        // Actions 18 and up are released by paint after one frame even while still
                        // held: a press shows as 1, then -2 the next frame.
                        if (i >= 18) {
                            keyPrevState[i] = (byte)(-keyPrevState[i]);
                        }
                    }
                }
            }
            // Init runs before the first update of a new screen in the same frame.
            if (needsInit) {
                needsInit = false;
                screenTicks = 0;
                handleScreenEvent(0);
            }
            // While a dialog is open, up or down toggles the choice and a confirm closes it and
            // flags the result.
            if (inDialog) {
                int key = findJustReleasedKey();
                if (dialogMode == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                    dialogSelection = (dialogSelection + 1) % 2;
                    redrawNeeded = true;
                }
                if (key == 18 || key == 5 || key == 11) {
                    // Every dialog except 9 and 22 confirms with clip 17.
                    if (dialogId != 9 && dialogId != 22) {
                        playSound(17);
                    }
                    pendingAction = 3;
                    dialogResultReady = true;
                }
                flushScreenChange(true);
                if (redrawNeeded || repaintRequested) {
                    // The screen underneath is repainted first, then the dialog is drawn over it.
                    handleScreenEvent(2);
                    redrawNeeded = false;
                    if (inDialog) {
                        graphics.setClip(0, 0, 128, 128);
                        // Box height is the text height plus 30 pixels, and 32 more for the two
                        // choice rows.
                        int boxHeight = dialogTextWidth + 20 + 10;
                        if (dialogMode == 1) {
                            boxHeight += 32;
                        }
                        if (dialogMode == 0) {
                            sheets[0].draw(graphics, dialogText, displayTextWidths, 64, 64, 0, -1, 3);
                        } else if (dialogMode == 1) {
                            // Places the text in the upper part of a box centred on y 64, with the
                            // choice rows below it.
                            int textY = 64 - (boxHeight >> 1) + 10 + (dialogTextWidth >> 1);
                            sheets[0].draw(graphics, dialogText, displayTextWidths, 64, textY, 0, -1, 3);
                            int rowY = textY + ((dialogTextWidth >> 1) + 16 + 5);
                            sheets[0].prepare(getText(dialogSelection == 1 ? 6 : 7));
                            graphics.setColor((dialogSelection == 1) ? 2788549 : 1317729);
                            graphics.fillRect(3, rowY - 8, 122, 15);
                            graphics.setColor(16777215);
                            graphics.drawRect(3, rowY - 8, 122, 14);
                            graphics.setColor((dialogSelection == 1) ? 1317729 : 2788549);
                            graphics.fillRect(3, rowY - 8 + 16, 122, 15);
                            graphics.setColor(16777215);
                            graphics.drawRect(3, rowY - 8 + 16, 122, 14);
                            graphics.setColor(10526832);
                            drawArrowIcon(64, rowY - 10, 0, 5);
                            sheets[0].setPalette(0);
                            sheets[0].drawText(graphics, getText(6), 64, rowY + 1, 3);
                            rowY += 16;
                            sheets[0].drawText(graphics, getText(7), 64, rowY + 1, 3);
                            graphics.setColor(10526832);
                            drawArrowIcon(64, rowY + 8, 1, 5);
                        }
                        // The dialog's own soft labels are drawn, then the screen's labels are put
                        // back.
                        int leftLabel = softLeftLabel;
                        int rightLabel = softRightLabel;
                        if (dialogMode == 1) {
                            setSoftKeys(-1, 0);
                        } else {
                            setSoftKeys(-1, 1);
                        }
                        drawSoftKeys();
                        setSoftKeys(rightLabel, leftLabel);
                    }
                }
                // When the dialog closed this frame, keys are cleared so the confirm press is not
                // reused, and the screen handles the result.
                if (!inDialog) {
                    clearKeyState();
                    handleScreenEvent(1);
                }
            } else {
                // Normally each frame runs update and then paint; paint is skipped if the update
                // opened a dialog.
                handleScreenEvent(1);
                if (!inDialog) {
                    handleScreenEvent(2);
                    // The story screen gets a black strip behind the soft labels.
                    if (screenId == 12) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 112, 128, 16);
                    }
                    drawSoftKeys();
                }
            }
            // The switch happens after this frame has been drawn: the old screen gets its exit
            // event, and the new one gets init next frame.
            if (screenChangePending) {
                handleScreenEvent(3);
                screenChangePending = false;
                needsInit = true;
                previousScreen = screenId;
                screenId = requestedScreen;
                requestedScreen = -1;
            }
            repaintRequested = false;
            // Grows by 50 per frame regardless of how long the frame took.
            screenTicks += 50;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static int clampValue(int d, int min, int max) {
        // When min is above max, the result is max.
        int d1 = Math.max(d, min);
        return Math.min(d1, max);
    }

    private static void drawHud() {
        // Health becomes a bar of up to 50 pixels.
        healthPx = hero.health * 50 / hero.maxHealth;
        // The HUD is redrawn only when the bar width changes or a redraw is requested.
        if (lastHealthPx == healthPx && healthBarDrawn && !repaintRequested && !redrawNeeded) {
            return;
        }
        // Health that rounds to 0 but is not zero still shows 2 pixels.
        if ((lastHealthPx = healthPx) == 0 && hero.health != 0) {
            lastHealthPx = 2;
        }
        healthBarDrawn = true;
        sheets[0].setPalette(0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 15);
        graphics.setColor(16776549);
        graphics.fillRect(11, 6, lastHealthPx, 3);
        graphics.setColor(16631590);
        graphics.drawLine(11, 5, 11 + lastHealthPx - 1, 5);
        graphics.setColor(15131626);
        graphics.drawRect(11, 4, 50, 5);
        graphics.drawLine(10, 5, 10, 8);
        graphics.drawLine(62, 5, 62, 8);
        sheets[0].drawText(graphics, new StringBuffer().append("").append(stats[1]).toString(), 105, 8, 6);
        // The kill icon comes from sheet 10, which level loading requests through bit 10 of
        // levelFlags.
        spriteCache[10].drawIcon(graphics, 4, 0, 100, 7, 10, 0, 0);
    }

    /** Stop sound on pause. */
    public final void pauseGame() {
        // Drops pending keys so nothing carries over the pause.
        clearKeyState();
        if (screenId == 31) {
            ui.setActive(true);
        }
        try {
            handleScreenEvent(5);
            // Pausing during clip 0 marks it to restart on resume.
            if (currentClip == 0) {
                resumeFlag = true;
            }
            stopSound();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /** Redraw everything on resume and restart the menu music if it was playing. */
    public final void resumeGame() {
        // Everything is redrawn after a resume, since the display may have been overwritten.
        repaintRequested = true;
        redrawNeeded = true;
        if (screenId == 31) {
            ui.setActive(false);
        }
        healthBarDrawn = false;
        // Returning to gameplay opens the pause menu instead of resuming play at once.
        if (screenId == 15 || screenId == 26) {
            changeScreen(11);
        }
        try {
            if (resumeFlag) {
                resumeFlag = false;
                // The menu music restarts unless the loading screen is showing.
                if (screenId != 4) {
                    playSound(0);
                }
            }
            handleScreenEvent(4);
            if (inDialog) {
                dialogSelection = dialogDefaultSelection;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Intersect segment (ax1,ay1)-(ax2,ay2) with segment (bx1,by1)-(bx2,by2).
     * Returns 1 and stores the point in intersectX/intersectY, 0 when they do
     * not intersect, -1 when they are parallel.
     */
    static int rectSegmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        // Quick reject first: the segments' x ranges must overlap, then their y ranges.
        long adx = ax2 - ax1;
        long bdx = bx1 - bx2;
        int minX;
        int maxX;
        if (adx < 0L) {
            minX = ax2;
            maxX = ax1;
        } else {
            maxX = ax2;
            minX = ax1;
        }
        if (bdx > 0L) {
            if (maxX < bx2 || bx1 < minX) {
                return 0;
            }
        } else if (maxX < bx1 || bx2 < minX) {
            return 0;
        }
        long ady = ay2 - ay1;
        long bdy = by1 - by2;
        int minY;
        int maxY;
        if (ady < 0L) {
            minY = ay2;
            maxY = ay1;
        } else {
            maxY = ay2;
            minY = ay1;
        }
        if (bdy > 0L) {
            if (maxY < by2 || by1 < minY) {
                return 0;
            }
        } else if (maxY < by1 || by2 < minY) {
            return 0;
        }
        long offsetX = ax1 - bx1;
        long offsetY = ay1 - by1;
        // Cross products give the intersection parameters as numA / denom along segment a and numB
        // / denom along segment b; both must lie in 0..1, with the signs handled for either sign
        // of denom.
        long numA = bdy * offsetX - bdx * offsetY;
        long denom;
        if ((denom = ady * bdx - adx * bdy) > 0L) {
            if (numA < 0L || numA > denom) {
                return 0;
            }
        } else if (numA > 0L || numA < denom) {
            return 0;
        }
        long numB = adx * offsetY - ady * offsetX;
        if (denom > 0L) {
            if (numB < 0L || numB > denom) {
                return 0;
            }
        } else if (numB > 0L || numB < denom) {
            return 0;
        }
        // Parallel segments that pass the range checks return -1 without a point.
        if (denom == 0L) {
            return -1;
        }
        long stepX;
        // Rounds to nearest: for (0,0)-(10,10) against (0,10)-(10,0), numA = -100 and denom =
        // -200, so (-1000 - 100) / -200 = 5 and the point is (5, 5).
        long roundX = sameSign(stepX = numA * adx, denom) ? denom >> 1 : -denom >> 1;
        intersectX = (int)(ax1 + (stepX + roundX) / denom);
        long stepY;
        long roundY = sameSign(stepY = numA * ady, denom) ? denom >> 1 : -denom >> 1;
        intersectY = (int)(ay1 + (stepY + roundY) / denom);
        return 1;
    }

    /** Rethrow a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original Throwable is thrown unchanged; the
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
