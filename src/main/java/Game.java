/*
 * Keeps game-wide state in static fields, so every part of the game reads and writes the same
 * single copy without holding an instance. Fields with inline initializers run first, then the
 * static block fills in tables, sizes arrays and sets starting flags, all once when the class is
 * first initialized. Other code can then read the public fields, such as state, busy2, actorData,
 * levelIndex and the camera values, and change them directly. setActiveIndex stores an index
 * together with the busy2 flag, so anything polling busy2 can tell that a new index has been set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implementing the constant interfaces lets this code use their constants without a prefix; the
 * static block still names ScreenConstants.HEIGHT and ScreenConstants.WIDTH in full.
 */
public final class Game extends Config implements GameConstants, ScreenConstants, KeyConstants, MenuConstants, SoundConstants, TextConstants {
    private static int lastScene;
    public static int state;
    private static int activeIndex;
    public static boolean busy2;
    private static boolean active;
    private static int frameCount;
    private static int elapsedTime;
    /**
     * Starts true, unlike needsRedraw further down, which keeps the default false.
     */
    private static boolean needsRedraw2 = true;
    /**
     * Both start at -1 rather than the default 0.
     */
    private static int lastKey = -1;
    private static int lastTouch = -1;
    private static boolean debugMode = false;
    private static int[] cachedBuffer = null;
    private static int[] menuKeys = {30, 1, 31, 32, 0};
    private static int[] itemKeys = {52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
    /**
     * From its fifth element on, this table matches menuExtra from its ninth element, 24 values in
     * each, so a change to one run is not carried over to the other.
     */
    private static int[] codeTable = {46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9,
            53, 0, 42};
    /**
     * Shares its first six values with menuExtra, and its last run 52, 6, 140, 0 also opens
     * itemKeys.
     */
    private static int[] menuPause = {24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55};
    private static int[] menuExtra = {24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2,
            41, 40, 0, 55, 9, 53, 0, 42};
    /**
     * Seven entries, the same count as labels.
     */
    private static String[] levelPaths = {"/15", "/16", "/17", "/18", "/19", "/20", "/21"};
    private static String[] labels;
    private static byte[] emptyBytes;
    /**
     * Public and never given a value here, so it stays null until some other code assigns an
     * array.
     */
    public static byte[] actorData;
    private static int dataOffset;
    private static byte[] messageData;
    private static int scrollX;
    private static int[] currentMenu;
    private static int defaultScreen;
    private static int opIndex;
    private static int opCount;
    private static boolean loaded;
    private static boolean finished;
    private static boolean canScroll;
    private static int offsetX;
    private static int offsetY;
    private static byte[] bootData;
    /**
     * Holds four slots, all null until sprites are stored.
     */
    private static Sprite[] spriteList;
    private static int areaWidth;
    public static int areaHeight;
    public static int levelIndex;
    private static int animStep;
    private static int animSpeed;
    private static byte[] entryFlags;
    private static short[] entryWidths;
    private static byte[] collisionData;
    private static int[] keyCodesA;
    private static int[] itemIdsLarge;
    private static int[] itemIdsSmall;
    private static int[] keyCodesD;
    private static int[] keyCodesE;
    private static int[] keyCodesF;
    private static int[] keyCodesG;
    private static int[] keyCodesH;
    private static int[] keyCodesI;
    private static int[] keyCodesJ;
    private static int[] dirCodes;
    private static int[] configInts;
    private static int[] heroStats;
    private static int[] itemIds;
    private static int[] auxArray;
    private static int playerIndex;
    private static int firstVisible;
    private static int itemCount;
    private static int visibleRows;
    private static int cameraLimit;
    private static boolean fullRedraw;
    private static boolean dialogVisible;
    private static boolean commandPending;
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
    private static int menuCursor;
    private static int menuOffset;
    private static int charsShown;
    private static int menuLimit;
    private static Graphics backBuffer;
    /**
     * Starts at the same constant as hashSeedB.
     */
    private static int currentSegment;
    private static boolean blackout;
    static int frameCounter;
    private static boolean bossAlive;
    private static int hashSeedB;
    public static boolean clearScreen;
    public static int cameraX;
    public static int cameraY;
    private static int playerDir;
    private static int playerFrame;
    private static int deltaX;
    private static int deltaY;
    public static int cameraSpeed;
    public static int cursorY;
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
    public static int[] cameraState;
    private static int slowdownTicks;
    private static boolean confirmPending2;
    static int dialogTimer;
    static boolean dialogOpen;
    static int extraParam;
    static int lastTargetX;
    /**
     * The three five-entry tables differ in single places: cheatCodeAlpha and damageTableB differ
     * only in the last entry (6 versus 8), and damageTableB and damageTableC differ only in the
     * first (12 versus 6).
     */
    private static int[] cheatCodeAlpha;
    private static int[] damageTableB;
    private static int[] damageTableC;
    private static int cheatIndexAlpha;
    private static int cheatIndexInvincible;
    private static int cheatIndexLevelSkip;
    public static boolean debugEnabled;
    public static boolean debugToggle;
    private static boolean animating;
    public static boolean shaking;
    private static boolean cheatActivated;
    public static Object[] currentObjects;
    static Object[] displayItems;
    static Object[] levelData;
    public static boolean levelLoaded;
    private static boolean bonusEnabled;
    public static boolean loadPending;
    private static boolean exitPending;
    private static boolean hasBonus;
    private static int[] reachableOpcodes;
    private static int callSiteCount;
    private static int gridY;
    private static int[] skillIds;
    private static int mapCols;
    private static int mapHeight;
    private static boolean needsCursorReset;
    private static boolean cursorMoved;
    private static String nameInput;
    private static int inputIndex;
    private static boolean busy;
    private static boolean errorShown;
    private static String scoreText;
    private static Image backgroundImage;
    private static int chatIndex;
    private static int blinkTimer;
    private static boolean confirmExit;
    public static boolean cheatsEnabled;
    public static boolean demoMode;
    public static int eventId;
    public static boolean cutsceneActive;
    private static int weatherType;
    /**
     * Twice the screen width because of the one-bit shift; a WIDTH of 240 gives 480.
     */
    private static int tileShift;
    private static String[] labelTexts;
    private static int[] labelX;
    private static int[] labelY;
    private static int[] labelWidth;
    private static int[] labelHeight;
    private static int currentFrame;
    private static int pageIndex;
    private static String[] pageNames;
    public static long elapsedMillis;
    public static int difficulty;
    private static int cameraTarget;
    private static boolean gamePaused;
    private static byte[][][] layerData;
    private static short[] layerPriority;
    private static short[] layerFlags;
    private static int[][] regionBounds;
    private static boolean regionActive;
    private static boolean screenChanged;
    private static int pendingTarget;
    public static boolean paused;
    private static boolean choicePending;
    private static boolean bgmReady;
    private static int choiceDepth;
    private static boolean choiceActiveFlag;
    private static int choiceIndex;
    private static int[] choiceValues;
    /**
     * The static block sets this to 10 and sizes slotIds from it. slotObjects is sized by the
     * literal 10, so a change here resizes only slotIds.
     */
    private static int maxSlots;
    private static Object[][] slotObjects;
    private static int[] slotIds;
    private static int animTicks;
    private static int animFrames;
    private static boolean animLoop;
    private static int animIndex;
    private static boolean animReverse;
    public static Sprite[] fonts;
    private static Sprite activeSprite;
    private static String titleText;
    private static int labelPhase;
    private static int introProgress;
    private static short[] labelWidths;
    private static boolean needsRedraw;
    private static int pauseTimer;
    private static boolean landscapeWarning;
    private static byte[] paletteData;
    private static long lastTime;
    public static int previousCount;
    public static int blinkCount;
    private static int lastHealth;
    private static int lastAmmo;
    private static int lastCoins;
    private static Object[] launchArgs;
    public static int flashTimer;

    static {
        int[] levelModes = {0, 3, 0, 3, 4, 4, 1};
        labels = new String[]{"/10", "/11", "/14", "/11", "/12", "/13", "/13"};
        // Every element is zero, so it matches a freshly allocated byte array of the same length.
        emptyBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        dataOffset = 191;
        messageData = null;
        // The static block runs after the inline field initializers above, so it may read them,
        // and it assigns fields in order from top to bottom.
        spriteList = new Sprite[4];
        animSpeed = 1;
        keyCodesA = new int[]{30, 31, 32};
        itemIdsLarge = new int[]{107, 108, 110};
        itemIdsSmall = new int[]{98, 99, 100, 101, 102, 104, 105};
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
        baseFrame = ScreenConstants.HEIGHT - 60;
        backBuffer = null;
        currentSegment = -86065491;
        blackout = false;
        bossAlive = false;
        hashSeedB = -86065491;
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
        confirmPending2 = false;
        cheatCodeAlpha = new int[]{12, 8, 10, 10, 6};
        damageTableB = new int[]{12, 8, 10, 10, 8};
        damageTableC = new int[]{6, 8, 10, 10, 8};
        debugToggle = false;
        animating = false;
        shaking = false;
        cheatActivated = false;
        currentObjects = null;
        levelLoaded = false;
        bonusEnabled = false;
        loadPending = false;
        exitPending = false;
        hasBonus = false;
        // Seventy-five entries, all zero until written.
        reachableOpcodes = new int[75];
        // Forty entries in no sorted order, so a lookup must scan the array rather than use a
        // binary search.
        skillIds = new int[]{16, 26, 71, 46, 55, 48, 22, 50, 38, 44, 37, 39, 40, 41, 43, 47, 51, 53, 52, 60, 61, 63, 66, 73,
                76, 78, 14, 20, 69, 68, 80, 65, 72, 64, 74, 79, 82, 83, 84, 75};
        needsCursorReset = false;
        cursorMoved = false;
        nameInput = "";
        busy = false;
        errorShown = false;
        scoreText = "";
        backgroundImage = null;
        confirmExit = false;
        cheatsEnabled = false;
        demoMode = false;
        cutsceneActive = false;
        tileShift = ScreenConstants.WIDTH << 1;
        // labelTexts, labelX and labelY hold 15 entries each, while labelWidth and labelHeight
        // hold only 2, so one index cannot be used across all five.
        labelTexts = new String[15];
        labelX = new int[15];
        labelY = new int[15];
        labelWidth = new int[2];
        labelHeight = new int[2];
        pageNames = null;
        gamePaused = false;
        // choicePending and bgmReady start true, while choiceDepth and choiceIndex start at -1
        // rather than the default 0.
        choicePending = true;
        bgmReady = true;
        choiceDepth = -1;
        choiceActiveFlag = false;
        choiceIndex = -1;
        // Ten values, 7 through 15 followed by 6, the same count as maxSlots.
        choiceValues = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 6};
        maxSlots = 10;
        slotObjects = new Object[10][];
        // This line must stay after maxSlots is set to 10; if it came first, maxSlots would still
        // be 0 and slotIds would have no elements.
        slotIds = new int[maxSlots];
        animLoop = false;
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
     * Accepts any int without a range check and sets busy2 on every call. Nothing in this method
     * clears busy2, so it stays true until other code resets it, and a second call before that
     * simply replaces the stored index.
     */
    public static void setActiveIndex(int index) {
        activeIndex = index;
        busy2 = true;
    }
}
