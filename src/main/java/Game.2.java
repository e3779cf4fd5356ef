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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Takes its constant groups, such as Layout, LoadingBar and MapData coordinates, from the
 * implemented interfaces. All state is static, so every instance shares one current screen and one
 * set of menu fields.
 */
public final class Game extends Config implements GameConstants, Layout, ResourceIds, LoadingBar, MapData, GameValues {
    /**
     * Screen that was active before the current one. States 6, 7 and 25 read it to choose an
     * effect, a back target or which dialog to open.
     */
    private static int lastScene;
    /**
     * Screen number that handleEvent switches on. A value with no case reaches default, and the
     * event is dropped.
     */
    public static int state;
    private static boolean active;
    /**
     * Compared against thresholds. The splash needs elapsedTime over 4000 and frameCount over 2
     * before the script runs, and states 26 and 27 move on once frameCount passes 3.
     */
    private static int frameCount;
    private static int elapsedTime;
    /**
     * Raised when state 25 is entered.
     */
    private static boolean needsRedraw2 = true;
    /**
     * Last key and touch recorded. When a level is retried from state 25, both are set back to -1
     * together with debugMode, so -1 stands for nothing recorded.
     */
    private static int lastKey = -1;
    private static int lastTouch = -1;
    private static boolean debugMode = false;
    /**
     * currentMenu is compared with these tables using ==, so only the array identity matters for
     * those checks; a copy with the same contents would not match any branch.
     */
    private static int[] menuKeys = {30, 1, 31, 32, 0};
    private static int[] itemKeys = {52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
    /**
     * Chosen for a game load. Together with menuExtra, it makes the loading screen show the level
     * title and wait for a key once the script has finished.
     */
    private static int[] codeTable = {46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
    /**
     * Chosen whenever a run ends or is left through state 25 or the credits, always paired with
     * defaultScreen 6 or 19.
     */
    private static int[] menuPause = {24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55};
    private static int[] menuExtra = {24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
    private static String[] labels;
    public static byte[] actorData;
    private static byte[] messageData;
    /**
     * Holds one of the tables above and must be set before the loading screen (state 4) is
     * entered. The splash starts with menuKeys and hands itemKeys on to the loading screen.
     */
    private static int[] currentMenu;
    /**
     * Screen number a menu asks to open next, always set together with cameraLimit.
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
    private static boolean loaded;
    private static boolean finished;
    /**
     * Progress inside a single script step. When canScroll is set and offsetY is above zero, the
     * bar grows by offsetX + 1 slices of the gap to the next step, out of offsetY slices.
     */
    private static boolean canScroll;
    private static int offsetX;
    private static int offsetY;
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
    private static byte[] entryFlags;
    private static short[] entryWidths;
    private static byte[] collisionData;
    private static int[] keyCodesA;
    private static int[] keyCodesD;
    private static int[] keyCodesE;
    private static int[] keyCodesF;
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
    private static int[] auxArray;
    /**
     * Highlighted row of the current list, compared with the painted row number. It is written
     * back to a heroStats slot or to Actor.selectedLevel when a screen is left.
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
    private static int actionCode;
    private static int actionArg;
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
    public static int frameCounter2;
    private static boolean confirmPending2;
    private static boolean animating;
    /**
     * Keeps entry 37 in the main menu even without bonusEnabled. A reset confirmed in state 11
     * clears it.
     */
    private static boolean cheatActivated;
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
    /**
     * Set when a completed game is routed to the credits. The credits then ignore key 19, and key
     * 18 leads on to state 24 or to the main menu.
     */
    private static boolean creditsFromGame;
    private static boolean hasBonus;
    /**
     * Set on entering state 9. On the next main menu entry, the cursor is placed on the row
     * holding entry 46.
     */
    private static boolean needsCursorReset;
    private static boolean cursorMoved;
    /**
     * Upper-cased label of the row being painted, rewritten for every row.
     */
    private static String nameInput;
    /**
     * Level carried into games started from entry 65. It is capped at 6 when copied into
     * heroStats[2].
     */
    private static int inputIndex;
    private static boolean errorShown;
    /**
     * Switches states 11, 12 and 31 to a plain layout with a drawn frame and title. In state 11 it
     * also removes entries 56, 29 and 53, and the back key goes to 15 instead of 6.
     */
    private static boolean busy;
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
    /**
     * Cleared when the loading screen is left.
     */
    public static long elapsedMillis;
    private static boolean pauseRequested;
    /**
     * True when the row chosen in state 31 holds entry 97.
     */
    private static boolean alternateMode;
    private static int animIndex;
    private static boolean visible;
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
    private static int menuPhase;
    private static int menuTimer;
    private static short[] labelWidths;
    /**
     * Most screens skip painting unless this or Config.forceRepaint is set. Hiding a screen raises
     * it, so the next show repaints in full.
     */
    private static boolean needsRedraw;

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
                        entryWidths = new short[80];
                        collisionData = new byte[23];
                        confirmPending = false;
                        visible = false;
                        animIndex = configInts[0];
                    }
                    // The first update moves straight on to the splash.
                    if (code == 1) {
                        setActiveIndex(2);
                    }
                    if (code == 4) {
                        visible = false;
                    }
                    if (code == 5) {
                        visible = true;
                    }
                    break;
                case 2:
                    // Loads the splash sprite from pack /4 into slot 75 and closes the pack
                    // straight after. The collection pass runs before the splash is shown.
                    if (code == 0) {
                        Config.openPack("/4");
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
                        menuTimer = 0;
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
                            labelWidths = fonts[77].wrapText(titleText, Layout.WIDTH - 8, false);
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
                        Config.drawOutline(Config.graphics, 0, 38, viewW3, 0);
                        int viewW4 = Config.canvasWidth;
                        Config.drawOutline(Config.graphics, 0, 252, viewW4, 0);
                        // position of the progress bar, advanced within a step when sub-steps are reported
                        int barWidth;
                        // Without sub-steps the bar width is WIDTH * (opIndex + 1) / opCount. With
                        // sub-steps, slices of the gap to the next step are added. For opIndex 1
                        // of 4, start is 2/4 of WIDTH and the end step is min(3, 4), so ends is
                        // 3/4 of WIDTH. offsetY 4 gives slices of WIDTH/16, and offsetX 1 adds two
                        // of them, giving 10/16 of WIDTH, capped at ends; integer division rounds
                        // each part down.
                        if (canScroll && (offsetY > 0)) {
                            int end = (opIndex + 2) < opCount ? (opIndex + 2) : opCount;
                            int start = LoadingBar.WIDTH * (opIndex + 1) / opCount;
                            int ends = LoadingBar.WIDTH * end / opCount;
                            int endPos = ((ends - start) / offsetY);
                            if ((barWidth = ((LoadingBar.WIDTH * (opIndex + 1) / opCount) + (endPos * (offsetX + 1)))) > ends) {
                                barWidth = ends;
                            }
                        } else {
                            barWidth = LoadingBar.WIDTH * (opIndex + 1) / opCount;
                        }
                        // When opIndex + 1 exceeds opCount, the computed width would run past the
                        // frame, so it is capped at WIDTH.
                        if (barWidth > LoadingBar.WIDTH) {
                            barWidth = LoadingBar.WIDTH;
                        }
                        // The bar is drawn while loading, and on ordinary loads even after the
                        // script has finished. A finished game load shows blinking text 79
                        // instead.
                        if ((!finished) || ((currentMenu != codeTable) && (currentMenu != menuExtra))) {
                            Config.graphics.setClip(0, LoadingBar.Y - 4, Layout.WIDTH, Layout.HEIGHT);
                            Config.graphics.setColor(0);
                            int viewW5 = Config.canvasWidth;
                            int viewH3 = Config.canvasHeight;
                            Config.fillArea(Config.graphics, 0, 0, viewW5, viewH3);
                            int viewW6 = Config.canvasWidth;
                            int viewH4 = Config.canvasHeight;
                            Config.clipArea(Config.graphics, 0, 0, viewW6, viewH4);
                            Config.graphics.setColor(0);
                            Config.graphics.fillRect(((Layout.WIDTH / 2) - (LoadingBar.WIDTH / 2)), LoadingBar.Y, LoadingBar.WIDTH, 5);
                            Config.graphics.setColor(7527916);
                            Config.graphics.drawRect(((Layout.WIDTH / 2) - (LoadingBar.WIDTH / 2)), LoadingBar.Y, LoadingBar.WIDTH, 5);
                            // The clip starts one pixel inside the frame. The fill is shifted a
                            // full WIDTH to the left and moved right by barWidth, so exactly
                            // barWidth pixels of it show inside the frame, growing from the left.
                            Config.graphics.setClip(((Layout.WIDTH / 2) - (LoadingBar.WIDTH / 2)) + 1, 0, LoadingBar.WIDTH, Layout.HEIGHT);
                            Config.graphics.setColor(7527916);
                            Config.graphics.fillRect((((Layout.WIDTH / 2) - ((LoadingBar.WIDTH * 3) / 2)) + barWidth), (LoadingBar.Y + 1), (LoadingBar.WIDTH), 4);
                        }
                        if (finished && ((currentMenu == codeTable) || (currentMenu == menuExtra))) {
                            int screenW = Layout.WIDTH;
                            int screenH = Layout.HEIGHT;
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
                                fonts[77].drawString(Config.graphics, Config.getText(79), Layout.CENTER_X, (251 + LoadingBar.Y >> 1) + 10, 3);
                            }
                        } else {
                            // Otherwise text 19 is centred halfway between y 251 and the bar.
                            String text = Config.getText(19);
                            fonts[77].drawString(Config.graphics, text, Layout.CENTER_X, 251 + LoadingBar.Y >> 1, 3);
                        }
                        // The title layer (wrapped title, text 38 + levelIndex and text 123 +
                        // levelIndex) is drawn only on a full redraw, and the flag is then
                        // cleared. Later paints redraw only the bar and the prompt.
                        if (!needsRedraw) {
                            break;
                        }
                        needsRedraw = false;
                        if ((currentMenu == codeTable) || (currentMenu == menuExtra)) {
                            int screenW = Layout.WIDTH;
                            int screenH = Layout.HEIGHT;
                            Config.clipArea(Config.graphics, 0, 0, screenW, screenH);
                            fonts[77].drawWrapped(Config.graphics, titleText, labelWidths, Layout.CENTER_X, 144, 0, -1, 3, -1);
                            String text = Config.getText(38 + levelIndex);
                            fonts[77].drawString(Config.graphics, text, Layout.CENTER_X, 10, 3);
                            String text2 = Config.getText(123 + levelIndex);
                            fonts[77].drawString(Config.graphics, text2, Layout.CENTER_X, 25, 3);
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
                        menuTimer = 0;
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
                        spriteRef.drawFrame(Config.graphics, 0, (Layout.WIDTH / 2), (Layout.HEIGHT / 2), 0, 0, 0);
                        // Text 21 blinks on the same 512 ms cycle above the softkey line while the
                        // sprite stays up.
                        if ((getTimeMillis() & 0x200L) != 0L) {
                            int viewW = Config.canvasWidth;
                            int viewH = Config.canvasHeight;
                            Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                            String text = Config.getText(21);
                            int textX = (Config.canvasWidth >> 1);
                            int textY = (Layout.SOFTKEY_Y - 25);
                            fonts[77].setColorScheme(0);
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
                        menuTimer = 0;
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
                        errorShown = false;
                        busy = false;
                    }
                    if (code == 3) {
                        // Remembers the highlighted row for the next visit.
                        heroStats[0] = playerIndex;
                        Config.clearKeys();
                    }
                    if (code == 1) {
                        if (commandPending) {
                            commandPending = false;
                            menuTimer = 0;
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
                                    nameInput = (itemIds != null ? Config.getText(auxArray[slot] & 0xfffffff)
                                            : new StringBuffer().append(Config.getText(0)).append(" ").append(slot + 1)
                                            .toString()).toUpperCase();
                                    int itemCode = (auxArray[slot] & 0xfffffff);
                                    int boxX = 0;
                                    int boxY = 0;
                                    int boxFlag = 0;
                                    int boxW = Layout.WIDTH;
                                    // Entries 88 and 65 share the play box at PLAY_X, y 110, with
                                    // frame 2 and a 50-pixel wrap. Entries 131, 46, 47 and 50 have
                                    // their own positions. Any other entry is drawn at 0, 0 with
                                    // frame 0 and the full width.
                                    if ((itemCode != 88) && (itemCode != 65)) {
                                        if (itemCode == 131) {
                                            boxX = MapData.MODES_X;
                                            boxY = 200;
                                            boxFlag = 4;
                                            boxW = 50;
                                        } else if (itemCode == 46) {
                                            boxX = MapData.SERVICE_X;
                                            boxY = MapData.SERVICE_Y;
                                            boxFlag = 6;
                                        } else if (itemCode == 47) {
                                            boxX = MapData.EXTRAS_X;
                                            boxY = MapData.EXTRAS_Y;
                                            boxFlag = 6;
                                        } else if (itemCode == 50) {
                                            boxX = MapData.OPTIONS_X;
                                            boxY = 220;
                                            boxFlag = 4;
                                            boxW = 50;
                                        }
                                    } else {
                                        boxX = MapData.PLAY_X;
                                        boxY = 110;
                                        boxFlag = 2;
                                        boxW = 50;
                                    }
                                    // The highlighted row uses scheme 0, or 4 when the flag bit is
                                    // set, and moves to the next box frame except for entries 46
                                    // and 47. Other rows use scheme 1, or 3 with the flag bit.
                                    if (row == playerIndex) {
                                        fonts[77].setColorScheme(0);
                                        if ((auxArray[slot] & 0x20000000) == 536870912) {
                                            fonts[77].setColorScheme(4);
                                        }
                                        if ((itemCode != 47) && (itemCode != 46)) {
                                            boxFlag += 1;
                                        }
                                    } else {
                                        fonts[77].setColorScheme(1);
                                        if ((auxArray[slot] & 0x20000000) == 536870912) {
                                            fonts[77].setColorScheme(3);
                                        }
                                    }
                                    // Entry 47 gets no box frame, only its label.
                                    if (itemCode != 47) {
                                        Sprite spriteRef = fonts[72];
                                        spriteRef.drawFrame(Config.graphics, boxFlag, boxX, boxY, 0, 0, 0);
                                    }
                                    labelWidths = fonts[77].wrapText(nameInput, boxW, false);
                                    Sprite spriteRef2 = fonts[77];
                                    spriteRef2.drawWrapped(Config.graphics, nameInput, labelWidths, boxX, boxY, 0, 999, 3, -1);
                                }
                            }
                            // The logo and footer frames 8 and 9 are drawn after the rows, so they
                            // sit on top.
                            Sprite spriteRef = fonts[72];
                            spriteRef.drawFrame(Config.graphics, 8, MapData.LOGO_X, MapData.LOGO_Y, 0, 0, 0);
                            Sprite spriteRef2 = fonts[72];
                            spriteRef2.drawFrame(Config.graphics, 9, 18, MapData.FOOTER_Y, 0, 0, 0);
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
                        // heroStats[2] both start at Actor.selectedLevel.
                        setItems(4, keyCodesA, 6);
                        setDrawSlots(0, 2, false);
                        menuPhase = 1;
                        menuTimer = 0;
                        needsRedraw = true;
                        for (int idx = 0; idx < keyCodesA.length; idx += 1) {
                            if (idx > animSpeed) {
                                removeItem(keyCodesA[idx], false);
                            }
                        }
                        heroStats[2] = playerIndex = Actor.selectedLevel;
                    }
                    if (code == 3) {
                        // Leaving stores the highlighted row in heroStats[2].
                        heroStats[2] = playerIndex;
                    }
                    if (code == 1) {
                        if (commandPending) {
                            commandPending = false;
                            menuTimer = 0;
                            menuPhase = 1;
                            // A confirmed 112 or 113 goes straight to the loading screen with
                            // codeTable and level 0, stores the choice in Actor.selectedLevel, and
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
                                Actor.selectedLevel = playerIndex;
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
                                    Actor.selectedLevel = playerIndex;
                                } else {
                                    cameraLimit = 4;
                                    defaultScreen = 11;
                                    Actor.selectedLevel = playerIndex;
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
                        if (busy) {
                            removeItem(56, true);
                            removeItem(29, true);
                            removeItem(53, true);
                        }
                        menuPhase = 1;
                        menuTimer = 0;
                        needsRedraw = true;
                    }
                    if (code == 3) {
                        // The row to return to is always 2 in busy mode, and the highlighted row
                        // otherwise.
                        if (busy) {
                            heroStats[6] = 2;
                        } else {
                            heroStats[6] = playerIndex;
                        }
                        Config.clearKeys();
                    }
                    if (code == 1) {
                        if (commandPending) {
                            commandPending = false;
                            menuTimer = 0;
                            menuPhase = 1;
                            // A confirmed reset (action 59) clears and saves the settings and
                            // shows text 60 through createEffect. It then removes entry 56, clears
                            // the cheat, puts the cursor on row 0, and steps heroStats[0] back by
                            // one.
                            if ((actionCode == 59) && (actionArg == 1)) {
                                resetSettings();
                                saveSettings();
                                createEffect(Config.getText(60));
                                dialogVisible = true;
                                removeItem(56, false);
                                playerIndex = 0;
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
                                    if (busy) {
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
                        if (!busy) {
                            drawBackground(Config.graphics, 50);
                            if (!dialogVisible) {
                                drawList(10);
                                int viewW = Config.canvasWidth;
                                int viewH = Config.canvasHeight;
                                Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                            }
                        } else {
                            Config.graphics.setColor(0);
                            int screenW = Layout.WIDTH;
                            int screenH = Layout.HEIGHT;
                            Config.clipArea(Config.graphics, 0, 0, screenW, screenH);
                            int screenW2 = Layout.WIDTH;
                            int screenH2 = Layout.HEIGHT;
                            Config.fillArea(Config.graphics, 0, 0, screenW2, screenH2);
                            Config.graphics.setColor(2171169);
                            Config.graphics.fillRect(0, 24, Layout.WIDTH, Layout.HEIGHT - 24 - 20);
                            Config.graphics.setColor(13030616);
                            Config.graphics.drawRect(0, 24, Layout.WIDTH, 0);
                            Config.graphics.drawRect(0, Layout.HEIGHT - 20, Layout.WIDTH, 0);
                            drawTitle(50);
                            drawList(10);
                            int screenW3 = Layout.WIDTH;
                            int screenH3 = Layout.HEIGHT;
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
                        menuTimer = 0;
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
                        if (!busy) {
                            drawBackground(Config.graphics, 11);
                            if (!dialogVisible) {
                                drawList(10);
                                int viewW = Config.canvasWidth;
                                int viewH = Config.canvasHeight;
                                Config.clipArea(Config.graphics, 0, 0, viewW, viewH);
                            }
                        } else {
                            Config.graphics.setColor(0);
                            int screenW = Layout.WIDTH;
                            int screenH = Layout.HEIGHT;
                            Config.clipArea(Config.graphics, 0, 0, screenW, screenH);
                            int screenW2 = Layout.WIDTH;
                            int screenH2 = Layout.HEIGHT;
                            Config.fillArea(Config.graphics, 0, 0, screenW2, screenH2);
                            Config.graphics.setColor(2171169);
                            Config.graphics.fillRect(0, 24, Layout.WIDTH, Layout.HEIGHT - 24 - 20);
                            Config.graphics.setColor(13030616);
                            Config.graphics.drawRect(0, 24, Layout.WIDTH, 0);
                            Config.graphics.drawRect(0, Layout.HEIGHT - 20, Layout.WIDTH, 0);
                            drawTitle(11);
                            drawList(10);
                            int screenW3 = Layout.WIDTH;
                            int screenH3 = Layout.HEIGHT;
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
                        menuTimer = 0;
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
                        menuTimer = 0;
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
                        Config.graphics.fillRect(0, 0, Layout.WIDTH, Layout.HEIGHT);
                        drawTitle(50);
                        drawList(MapData.LIST_TOP + (MapData.LIST_ROW_HEIGHT >> 1));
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
                        menuTimer = 0;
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
                        Config.graphics.fillRect(0, 0, Layout.WIDTH, Layout.HEIGHT);
                        drawList(MapData.LIST_TOP + (MapData.LIST_ROW_HEIGHT >> 1));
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
                        creditsImage = Image.createImage(Layout.WIDTH, Layout.CREDITS_HEIGHT);
                        backBuffer = creditsImage.getGraphics();
                        backBuffer.setColor(2171169);
                        backBuffer.fillRect(0, 0, Layout.WIDTH, Layout.CREDITS_HEIGHT);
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
                        labelWidths = fonts[77].wrapText(titleText, Layout.CREDITS_WIDTH, false);
                        textHeight = labelWidths[0];
                        opIndex = 30 + Layout.CREDITS_HEIGHT;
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
                        } else if (!Config.isKeyHeld(2) && !Config.isKeyHeld(14)) {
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
                        if ((menuCursor += step) >= Layout.CREDITS_HEIGHT) {
                            menuCursor = 0;
                        }
                        menuOffset = menuCursor / 16;
                        if (charsShown == Layout.CREDITS_HEIGHT / 16) {
                            charsShown = 0;
                        }
                        if (menuOffset == charsShown) {
                            renderCreditsRow(77);
                        }
                        // When channel 0 has stopped and musicDelay is 0, the music restarts at
                        // once and the delay is set to 10. Otherwise the delay counts down, so
                        // later restarts wait 10 updates.
                        if (!SoundPlayer.isPlaying(0)) {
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
                        int screenH = Layout.HEIGHT;
                        Config.fillArea(Config.graphics, 0, 0, viewW, screenH);
                        drawTitle(53);
                        int screenW = Layout.WIDTH;
                        int creditsH = Layout.CREDITS_HEIGHT;
                        Config.clipArea(Config.graphics, 0, 30, screenW, creditsH);
                        drawImageArea(creditsImage, 0, 30, Layout.WIDTH, Layout.CREDITS_HEIGHT);
                        Config.graphics.setColor(13030616);
                        Config.graphics.drawRect(0, 46, Layout.WIDTH, 0);
                        Config.graphics.drawRect(0, 30 + Layout.CREDITS_HEIGHT, Layout.WIDTH, 0);
                        Config.graphics.setColor(-4791576);
                        drawScrollArrows(Layout.WIDTH / 2, Layout.HEIGHT - 14, 1, 5);
                        // needsRedraw is raised on every paint, so the credits keep repainting
                        // whatever forceRepaint says, and flushScreen pushes the frame at the end.
                        needsRedraw = true;
                        flushScreen();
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
                        visible = false;
                    }
                    if (code == 5) {
                        visible = true;
                    }
                    break;
                case 24:
                    if (code == 0) {
                        // Wraps text 111 to the full width once on entry and paints it centred on
                        // a black screen.
                        setDrawSlots(1, -1, false);
                        titleText = Config.getText(111);
                        labelWidths = fonts[77].wrapText(titleText, Layout.WIDTH, false);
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
                        int screenW = Layout.WIDTH;
                        int screenH = Layout.HEIGHT;
                        Config.fillArea(Config.graphics, 0, 0, screenW, screenH);
                        fonts[77].setColorScheme(0);
                        fonts[77].drawWrapped(Config.graphics, titleText, labelWidths, Layout.CENTER_X, Layout.CENTER_Y, 0, -1, 3, -1);
                    }
                    break;
                case 25:
                    if (code == 0) {
                        // After state 29, opens dialog 73 when a game was started from the menu,
                        // clearing that flag. Otherwise it blacks the screen and opens dialog 90,
                        // adding text 91 when the game was completed. From any other screen, it
                        // opens notice 70 with option 1.
                        needsRedraw2 = true;
                        cameraLimit = 2;
                        if (lastScene == 29) {
                            if (levelLoaded) {
                                showDialog(73, -1);
                                levelLoaded = false;
                            } else {
                                Config.graphics.setColor(0);
                                int screenW = Layout.WIDTH;
                                int screenH = Layout.HEIGHT;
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
                                    restartLevel(true);
                                    Actor.retryCount++;
                                    lastTouch = -1;
                                    lastKey = -1;
                                    debugMode = false;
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
                            startLevel();
                            return;
                        }
                        break;
                    }
                    if (code == 2) {
                        Renderer.beginFrame();
                        drawScene();
                        Config.graphics.setColor(-16777216);
                        // Paint draws the scene, then fills a band frameCount * 24 pixels wide and
                        // the whole screen in the colour -16777216.
                        int coverW = frameCount * 24;
                        int screenH = Layout.HEIGHT;
                        Config.fillArea(Config.graphics, 0, 0, coverW, screenH);
                        Config.graphics.fillRect(0, 0, Layout.WIDTH, Layout.HEIGHT);
                        return;
                    }
                    onPhaseChange(code);
                    break;
                case 27:
                    if (code == 0) {
                        // Entering only advances the demo one step.
                        stepDemo();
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
                        stepDemo();
                        onPhaseChange(code);
                        return;
                    }
                    if (code == 2) {
                        Renderer.beginFrame();
                        drawScene();
                        Config.graphics.fillRect(0, 0, Layout.WIDTH, Layout.HEIGHT);
                        return;
                    }
                    // Leave, hide and show call Actor.release() before handing the code to
                    // onPhaseChange.
                    Actor.release();
                    onPhaseChange(code);
                    break;
                case 28:
                    // All codes are handed to updateResults.
                    updateResults(code);
                    return;
                case 29:
                    updateSummary(code);
                    break;
                case 30:
                    updateModeScreen(code);
                    break;
                case 31:
                    if (code == 0) {
                        // Choosing any row opens state 30 with heroStats[1] cleared, and sets
                        // alternateMode when the row holds entry 97. Key 19 goes back to 11.
                        setItems(3, keyCodesF, 6);
                        setDrawSlots(0, 2, false);
                        menuPhase = 1;
                        menuTimer = 0;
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
                            alternateMode = (auxArray[playerIndex] & 0xfffffff) == 97;
                            heroStats[1] = 0;
                            selectTrack(9);
                        }
                        updateTransition(true);
                    }
                    if ((code == 2) && (needsRedraw || Config.forceRepaint)) {
                        // drawBackground with 51 is used only outside busy mode. In busy mode, the
                        // frame and title 51 are drawn by hand just before the list.
                        if (!busy) {
                            drawBackground(Config.graphics, 51);
                        }
                        if (!dialogVisible) {
                            if (busy) {
                                Config.graphics.setColor(0);
                                int screenW = Layout.WIDTH;
                                int screenH = Layout.HEIGHT;
                                Config.clipArea(Config.graphics, 0, 0, screenW, screenH);
                                int screenW2 = Layout.WIDTH;
                                int screenH2 = Layout.HEIGHT;
                                Config.fillArea(Config.graphics, 0, 0, screenW2, screenH2);
                                Config.graphics.setColor(2171169);
                                Config.graphics.fillRect(0, 24, Layout.WIDTH, Layout.HEIGHT - 24 - 20);
                                Config.graphics.setColor(13030616);
                                Config.graphics.drawRect(0, 24, Layout.WIDTH, 0);
                                Config.graphics.drawRect(0, Layout.HEIGHT - 20, Layout.WIDTH, 0);
                            }
                            if (busy) {
                                drawTitle(51);
                            }
                            drawList(10);
                            int screenW3 = Layout.WIDTH;
                            int screenH3 = Layout.HEIGHT;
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
                        menuTimer = 0;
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
                            menuTimer = 0;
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
}
