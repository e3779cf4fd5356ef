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
import javax.microedition.lcdui.Graphics;

public final class Game extends Config implements RuntimeFlags, ScreenLayout, StepConstants, PanelMetrics, LayoutMetrics, MapData
{
    private static int lastScene;
    private static int activeIndex;
    private static int frameCount;
    private static boolean needsRedraw2 = true;
    private static int[] menuMain = {46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9,
            53, 0, 42};
    /**
     * Menu array installed as currentMenu when notice 68 is answered with 1, together with
     * defaultScreen 6 and active index 4.
     */
    private static int[] menuPause = {24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55};
    private static int[] menuExtended = {24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2,
            41, 40, 0, 55, 9, 53, 0, 42};
    private static String[] stringTable;
    /**
     * Saved actor stream that loadWorld reads front to back from dataOffset; each record's share
     * depends on its type's objectFlags bits, so the byte layout must follow the exact order in
     * which loadWorld tests those bits.
     */
    public static byte[] actorData;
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
    private static int[] currentMenu;
    private static int defaultScreen;
    private static byte[] bootData;
    public static int levelIndex;
    private static int animStep;
    private static int animSpeed;
    private static int[] keyCodesH;
    private static int[] itemData;
    private static int[] heroStats;
    private static int[] itemExtra;
    private static int[] auxArray;
    private static int playerIndex;
    private static int cameraLimit;
    private static boolean dialogVisible;
    private static boolean commandPending;
    private static int actionCode;
    private static int actionArg;
    private static int baseFrame;
    private static int menuCursor;
    private static int menuOffset;
    private static int charsShown;
    private static int menuLimit;
    private static Graphics backBuffer;
    private static int currentSegment;
    private static boolean blackout;
    static int frameCounter;
    private static boolean bossAlive;
    private static int hashSeedB;
    public static int cameraX;
    public static int cameraY;
    public static int stateValue;
    private static boolean sceneFlag;
    static int dialogTimer;
    static boolean dialogOpen;
    public static boolean debugEnabled;
    public static boolean debugToggle;
    private static boolean scriptFlag;
    /**
     * Record created for sprite type 500 in a fresh world; its position seeds the second camera
     * save when resuming, and the per-record restore passes it over.
     */
    public static Object[] levelData;
    /**
     * Slot 0 holds the player's int fields; indices 7, 8 and 9 are restored from keyBuffer, and 7
     * and 8 serve as the player's position for the camera.
     */
    static Object[] displayItems;
    static Object[] targetObject;
    private static boolean bonusEnabled;
    private static boolean hasBonus;
    private static int inputIndex;
    private static boolean errorShown;
    private static String scoreText;
    public static boolean cheatsEnabled;
    public static boolean demoMode;
    public static int eventId;
    private static String[] labelTexts;
    /**
     * labelWidth[0] holds the first of the two caption lines shown in demo mode, and
     * labelHeight[0] holds the reveal extent reached for that pair.
     */
    private static int[] labelWidth;
    private static int[] labelHeight;
    private static int currentFrame;
    public static long elapsedMillis;
    public static int difficulty;
    private static int cameraTarget;
    /**
     * When set, the frame update runs scripts repeatedly until the flag drops or the scene stops,
     * then clears it.
     */
    private static boolean stepRequested;
    public static boolean paused;
    private static boolean bgmReady;
    private static int animFrames;
    /**
     * Set when the scene starts leaving toward index 15, so the forceRedraw exit is taken only
     * once; phase 4 clears it and phase 5 sets it.
     */
    private static boolean animReverse;
    public static GameFont[] fonts;
    private static String titleText;
    private static int labelPhase;
    private static int introProgress;
    private static short[] labelWidths;
    private static boolean needsRedraw;

    /**
     * Menu callback keyed by phase n. Phase 0 prepares the list and cursor, 3 sets heroStats[8]
     * and requests a full redraw, 1 handles input and the answer to a pending notice, and 2 paints
     * when a redraw is due. The phases are separate if blocks, so each call runs only the block
     * for its own n.
     */
    private void onPhaseChange(int n) {
        if (n == 0) {
            Actor.debugMode = false;
            Game.setItems(8, Game.keyCodesH, 6);
            Game.setDrawSlots(0, -1, false);
            Game.labelPhase = 1;
            Game.introProgress = 0;
            Game.needsRedraw = true;
            Game.clearChannels();
            if (Game.cheatsEnabled) {
                Config.initSettings();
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
            Game.needsRedraw2 = true;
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
                Game.labelPhase = 1;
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
                    Config.nextScreen = -1;
                    Game.needsRedraw = false;
                    Game.errorShown = false;
                    return;
                }
            }
            else {
                // With no pending answer, input is processed, and a confirm on key 18, 5 or 11
                // acts on the selected entry.
                processInput();
                selectMenuItem();
                final int triggered = Config.getTriggered();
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
                        Config.initSettings();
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
        if (n == 2 && (Game.needsRedraw || Config.forceRedraw)) {
            Config.screen.setColor(0);
            Config.screen.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            Config.screen.setColor(2171169);
            Config.screen.fillRect(0, 24, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 24 - 20);
            Config.screen.setColor(13030616);
            Config.screen.drawRect(0, 24, ScreenLayout.screenWidth, 0);
            Config.screen.drawRect(0, -20 + ScreenLayout.screenHeight, ScreenLayout.screenWidth, 0);
            // While a dialog is shown only the background is painted, and nothing is blitted this
            // call.
            if (Game.dialogVisible) {
                return;
            }
            drawTitle(63);
            drawList(10);
            // The composed screen is copied to the display only after the title and list are
            // drawn.
            Config.blit(Config.screen, 0, 0, Config.clipWidth, Config.clipHeight);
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
            Actor.placeRecord(Game.displayItems, 0, 0);
            Actor.resetState();
            Game.resetSceneState();
            if (!resume) {
                break;
            }
            ++Game.cameraTarget;
            Game.dialogTimer = 0;
            Game.dialogOpen = false;
            if (Config.readShort(Actor.keyBuffer, 0) == 0) {
                resume = false;
            }
            else {
                // keyBuffer offsets 45, 2, 4, 6 and 10 hold the scene index, the player's fields 7
                // to 9, and a running flag that counts when equal to 1.
                Actor.sceneIndex = Config.readShort(Actor.keyBuffer, 45);
                ((int[])Game.displayItems[0])[7] = Config.readShort(Actor.keyBuffer, 2);
                ((int[])Game.displayItems[0])[8] = Config.readShort(Actor.keyBuffer, 4);
                ((int[])Game.displayItems[0])[9] = Config.readShort(Actor.keyBuffer, 6);
                Actor.setRunning(Game.displayItems, Config.readShort(Actor.keyBuffer, 10) == 1);
                // Walks list 1 through slot 2. A record flagged 2097152 is dropped by stepping to
                // the next record and unlinking the record that one's slot 3 references.
                Object[] o = Actor.activeLists[1];
                Game.dataOffset = 191;
                while (o != null) {
                    if (Actor.testFlag(o, 2097152)) {
                        o = (Object[])o[2];
                        Actor.unlinkRecord((Object[])o[3], 1);
                        continue;
                    }
                    // Only records with a positive id in field 6 other than the player, or the
                    // levelData record, qualify. The inner test then drops levelData and records
                    // flagged 8192, so neither consumes any bytes of actorData.
                    if ((((int[])o[0])[6] > 0 && o != Game.displayItems) || o == Game.levelData) {
                        final Object[] record = o;
                        if (!Actor.testFlag(o, 8192) && record != Game.levelData) {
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
                                Actor.clearMotion(record);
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
                                    Actor.removeState(record, 4194304);
                                    Actor.applyAction(record, action, high, low);
                                    ((Route)record[10]).setStep(step);
                                }
                                else {
                                    ((int[])record[0])[4] = state;
                                    Actor.addState(record, 4194304);
                                    Actor.setAction(record, action);
                                    ((Route)record[10]).setStep(step);
                                }
                            }
                            else {
                                // Without bit 0x40, a record with a route gets its default action
                                // from record[7]: index 4 for type 85, index 3 otherwise. Its
                                // state is set to the sentinel.
                                if (record[10] != null) {
                                    if (((int[])record[0])[5] == 85) {
                                        Actor.setAction(record, ((int[])record[7])[4]);
                                    }
                                    else {
                                        Actor.setAction(record, ((int[])record[7])[3]);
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
                                    Actor.setLocation(record, locationX, locationY);
                                    ((int[])record[0])[21] = value21;
                                    ((int[])record[0])[22] = value22;
                                }
                            }
                            // Bit 0x80 reads one byte; the short-circuit means the cursor moves
                            // only when the bit is set. A nonzero byte marks the record 4096.
                            if ((flags & 0x80) != 0x0 && Game.actorData[Game.dataOffset++] != 0) {
                                Actor.addState(record, 4096);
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
                for (o = Actor.activeLists[2]; o != null; o = (Object[])o[2]) {
                    if ((((int[])o[0])[6] > 0 && o != Game.displayItems) || o == Game.levelData) {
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
                final int playerX = ((int[])Game.displayItems[0])[7];
                final int playerY = ((int[])Game.displayItems[0])[8];
                saveCameraState(playerX - ScreenLayout.cameraOffsetX, playerY - ScreenLayout.cameraOffsetY - (ScreenLayout.cameraOffsetY >> 1), -1, 3, 2);
                saveCameraState(((int[])Game.levelData[0])[7], ((int[])Game.levelData[0])[8], 28, 3, 0);
                updateCamera();
                EntityUtils.handleEvent(Game.displayItems, -2, -1, -1);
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
        Actor.createSpriteSimple(501, spriteParams);
        Game.levelData = Actor.createSpriteSimple(500, spriteParams);
        Game.parseScript(Game.bootData);
        Game.difficulty = 0;
        Game.setActiveIndex(18);
        // The sound comes from stepModes for the current level, so levelIndex must already be set.
        Game.setCurrentSound(0, LevelTable.stepModes[Game.levelIndex], false);
        Actor.fastForward = false;
    }

    /**
     * Scene callback keyed by phase n. Phase 0 enters the scene and either resumes a save or
     * writes settings. Phase 1 runs one frame of timing, scripts, input, actor update and exit
     * checks. Phase 2 paints, and phases 4 and 5 clear or set animReverse.
     */
    private void onFrameEvent(int n) {
        if (n == 0) {
            Game.currentMenu = null;
            // Coming from scene 4 resets the timers, counters, boss flag and demo state to zero.
            if (Game.lastScene == 4) {
                Game.elapsedMillis = 0L;
                Game.difficulty = 0;
                Game.cameraTarget = 0;
                Game.animFrames = 0;
                Game.bossAlive = false;
                Game.eventId = 0;
                Game.demoMode = false;
                if (Game.lastScene != 15) {
                    Game.setCurrentSound(0, LevelTable.stepModes[Game.levelIndex], false);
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
                    Game.titleText = formatLabel(1, Game.currentSegment);
                    Game.labelWidths = Game.fonts[77].layoutText(Game.titleText, ScreenLayout.menuX, false);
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
                Config.storeRecord("MIB3_COMMON", array);
            }
        }
        if (n == 1) {

            // Play time accumulates frameTime except while a scene runs with bgmReady set.
            if (!isSceneRunning() || !Game.bgmReady) {
                Game.elapsedMillis += (long) Config.frameTime;
            }
            // Blackout text scroll. The back buffer is taken from the first frame buffer on first
            // use. A change of hashSeedB re-lays the title, resets the counters and clears
            // baseFrame rows of the buffer.
            if (Game.blackout) {
                if (Game.backBuffer == null) {
                    Game.backBuffer = Route.frameBuffers[0][0];
                }
                if (Game.currentSegment != Game.hashSeedB) {
                    Game.titleText = formatLabel(1 + Game.levelIndex, Game.hashSeedB);
                    Game.labelWidths = Game.fonts[77].layoutText(Game.titleText, ScreenLayout.menuX, false);
                    Game.currentSegment = Game.hashSeedB;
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
					Actor.layerBack = 7;
					Actor.STATE_ATTACK = 13;
					Actor.STATE_MOVE = 15;
					Actor.STATE_WAIT = 9;
					Actor.kindPlayer = 1;
					Actor.STATE_SELECT = 2;
					Actor.alignRight = Config.isPressed(Actor.kindPlayer) || Config.isPressed(8);
					Actor.ceilingHit = (Config.isPressed(Actor.STATE_SELECT) || Config.isPressed(14));
					Actor.flagSolid = (Config.isHeld(Actor.STATE_MENU));
					Actor.crouching = (Config.isPressed(Actor.layerBack));
					Actor.dashing = (Config.isPressed(Actor.STATE_WAIT));
					Actor.flagBoss = (Config.isHeld(Actor.layerBack) || (Config.isHeld(3) && Config.isHeld(1)));
					Actor.flagAirborne = (Config.isHeld(Actor.STATE_WAIT) || (Config.isHeld(4) && Config.isHeld(1)));
					Actor.flagBlinking = (Config.isHeld(3) || Config.isHeld(10));
					Actor.blocked = (Config.isHeld(4) || Config.isHeld(12));
					Actor.accelerate = (Config.isPressed(3) || Config.isPressed(10));
					Actor.brake = (Config.isPressed(4) || Config.isPressed(12));
					Actor.battleActive = (Config.isPressed(5) || Config.isPressed(11));
					Actor.dragging = (Config.isHeld(5) || Config.isHeld(11));
					Actor.flagGrounded = (Config.isHeld(Actor.STATE_ATTACK) || (Config.isHeld(3) && Config.isHeld(2)));
					Actor.downPressed = (Config.isHeld(Actor.STATE_MOVE) || (Config.isHeld(4) && Config.isHeld(2)));
					Actor.attacking = (Config.isPressed(Actor.STATE_ATTACK));
					Actor.flagRepeating = (Config.isPressed(Actor.STATE_MOVE));
					Actor.bouncing = (Config.isTapped(16));
					Actor.flagSilent = (Config.isTapped(17));
				}
					// boundsScratch holds the visible rectangle in world coordinates. counters
					// hold a wider area reaching a quarter screen left and up, five quarters right
					// and six quarters down; with width 240 and cameraX 100, the x range is 40 to
					// 400.
					Actor.boundsScratch[0] = Game.cameraX;
					Actor.boundsScratch[1] = Game.cameraY;
					Actor.boundsScratch[2] = Game.cameraX + ScreenLayout.screenWidth;
					Actor.boundsScratch[3] = Game.cameraY + ScreenLayout.screenHeight;
					Actor.counters[0] = Game.cameraX - ScreenLayout.screenWidth / 4;
					Actor.counters[1] = Game.cameraY - ScreenLayout.screenHeight / 4;
					Actor.counters[2] = Game.cameraX + 5 * ScreenLayout.screenWidth / 4;
					Actor.counters[3] = Game.cameraY + 6 * ScreenLayout.screenHeight / 4;
					Actor.eventVector.removeAllElements();
					Actor.activeTask.set(Route.routePoints[0][13] + (ScreenLayout.screenWidth >> 1), Route.getRouteY(0) + (ScreenLayout.screenHeight >> 1));
					Actor.activeTask.reset();
					Actor.collectVisible();
					Actor.activeTask.reset();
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
					Actor.pendingLists[1] = null;		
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
									&& (Actor.testFlag(record, 32768) && Game.targetObject != null
									|| ((int[]) record[0])[5] == 501 || ((int[]) record[0])[5] == 500));
							// Updated records are either taken out of ducking with event 11, or
							// finished and moved in the grid. Skipped ones are marked 1024 unless
							// flagged 512, and all go into sorted list 1.
							if (update)
								{
									if (Actor.isDucking(record)) 
									{
										Actor.setDucking(record, false);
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
									Actor.addState(record, 1024);
								}
							}
							Actor.insertSorted(record, 1);							
						}
						else {
							// Records flagged 32 or 4096 are marked 1024; those also flagged
							// 2097152 skip the expiry check below.
							Actor.addState(record, 1024);
							if (Actor.testFlag(record, 2097152)) {
								continue;
							}
						}						
						// A record flagged 8192 lives one more frame when 16384 is set, and that
						// bit is cleared; otherwise it is marked 4096 and unlinked from list 1.
						if (Actor.testFlag(record, 8192)) {
							if (Actor.testFlag(record, 16384)) {
								Actor.removeState(record, 16384);
							}
							else {
								Actor.addState(record, 4096);
								Actor.unlinkRecord(record, 1);
							}
						}
					}
					// Player field 23 becomes 3 when some record set lastCommand this frame.
					// Otherwise it becomes 0, unless the boss is defeated, in which case it keeps
					// its value.
					if (Actor.lastCommand != -1) {
						((int[])Game.displayItems[0])[23] = 3;
					}
					else if (!Actor.bossDefeated) {
						((int[])Game.displayItems[0])[23] = 0;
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
            if (stepRequested) {
                while (isSceneRunning() && stepRequested) {
                    runScripts();
                }
                stepRequested = false;
            }
            // Demo captions advance every eventId frames, and the eventId check keeps the modulo
            // from dividing by zero. layoutText returns the line count at index 0 and 3 values per
            // line from index 1.
            if (Game.demoMode && Game.eventId != 0 && Game.frameCount != 0 && Game.frameCount % Game.eventId == 0) {
                short[] layout;
                final short lineCount = (short)((layout = Game.fonts[77].layoutText(Game.labelTexts[Game.currentFrame], ScreenLayout.iconX, false))[0]);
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
            if ((triggered = Config.getTriggered()) == 18 && ((int[])Game.displayItems[0])[18] != 458752) {
                if (((int[])Game.displayItems[0])[18] == 458752) {
                    Game.setActiveIndex(25);
                }
                else {
                    Game.animReverse = true;
                    Game.setActiveIndex(15);
                }
            }
            else if (Config.forceRedraw && !Game.animReverse) {
                if (((int[])Game.displayItems[0])[18] == 458752) {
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
                Game.needsRedraw2 = true;
                Config.screen.setColor(0);
                Config.screen.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                return;
            }

            // While frameCounter is 2 or less, the screen is only cleared to black, without
            // painting.
            if (Game.frameCounter <= 2) {
                Config.screen.setColor(0);
                Config.fillArea(Config.screen, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                return;
            }

            paintFrame();

            // Nothing is drawn over the painted frame while animFrames is positive.
            if (Game.animFrames > 0) {
                return;
            }
            if (Game.activeIndex == 26) {
                Config.screen.setColor(0);
                Config.fillArea(Config.screen, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            }
            else if (Game.frameCount < 2 && Game.lastScene != 28) {
                Config.screen.setColor(0);
                Config.fillArea(Config.screen, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                Game.needsRedraw2 = true;
            }
        }
        // Phase 4 clears animReverse and asks for a redraw unless blackout text is showing.
        if (n == 4) {
            Game.animReverse = false;
            if (!Game.blackout) {
                Game.needsRedraw2 = true;
            }
        }
        if (n == 5) {
            Game.animReverse = true;
        }
    }

}
