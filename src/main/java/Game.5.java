/*
 * Draws each play frame, moves the camera, loads level scripts and runs the title menu. paintFrame
 * draws actors under a clip chosen from state. It redraws the 46-pixel status panel only when a
 * tracked value has changed, then layers overlays on top. updateCamera reads a target request from
 * cameraState, eases toward it, clamps the view to the map, adds shake and publishes the view
 * rectangle into colorTable. It then resets the request, so callers must call saveCameraState
 * again before every update. parseScript and markReachableOpcodes walk the same record layout of
 * opcode, id, arguments and counted shorts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Config implements RuntimeFlags, ScreenLayout, StepConstants, PanelMetrics, LayoutMetrics, MapData {
    public static int state;
    private static int frameCount;
    /**
     * Forces a status panel redraw on the next frame; it starts true so the first frame always
     * draws the panel.
     */
    private static boolean needsRedraw2 = true;
    private static int[] codeTable = {46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
    private static int[] menuPause = {24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55};
    private static int[] menuExtra = {24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
    public static byte[] actorData;
    private static byte[] messageData;
    private static int[] currentMenu;
    private static int defaultScreen;
    private static byte[] bootData;
    public static int levelIndex;
    private static int animStep;
    private static int[] keyCodesE;
    private static int[] keyCodesG;
    private static int[] heroStats;
    private static int[] itemIds;
    private static int[] auxArray;
    private static int playerIndex;
    private static int cameraLimit;
    private static boolean fullRedraw;
    private static boolean dialogVisible;
    private static boolean commandPending;
    private static boolean confirmPending;
    private static int baseFrame;
    private static int menuCursor;
    private static int menuOffset;
    private static int charsShown;
    private static int menuLimit;
    private static Graphics backBuffer;
    private static int currentSegment;
    private static boolean blackout;
    private static boolean bossAlive;
    public static boolean clearScreen;
    public static int cameraX;
    public static int cameraY;
    private static int playerDir;
    private static int playerFrame;
    private static int deltaX;
    private static int deltaY;
    public static int cameraSpeed;
    /**
     * Holds the visible view rectangle as left, top, right, bottom, rewritten by every
     * updateCamera that does not return early.
     */
    public static int[] colorTable;
    public static int slotY;
    public static int slotSpeed;
    public static int slotMode;
    private static int slotFlag;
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
    private static boolean confirmPending2;
    /**
     * dialogTimer, dialogOpen, extraParam and lastTargetX together drive the vertical shake
     * applied at the end of updateCamera.
     */
    static int dialogTimer;
    static boolean dialogOpen;
    static int extraParam;
    static int lastTargetX;
    private static int[] cheatCodeAlpha;
    private static int[] damageTableB;
    private static int[] damageTableC;
    /**
     * Position reached so far in each of the three key sequences checked by checkCheatCodes.
     */
    private static int cheatIndexAlpha;
    private static int cheatIndexInvincible;
    private static int cheatIndexLevelSkip;
    public static boolean debugEnabled;
    public static boolean debugToggle;
    private static boolean cheatActivated;
    static Object[] displayItems;
    static Object[] levelData;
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
    private static boolean busy;
    public static boolean demoMode;
    private static int[] labelHeight;
    private static int currentFrame;
    private static int pageIndex;
    public static Sprite[] fonts;
    private static String titleText;
    private static int labelPhase;
    private static int introProgress;
    private static short[] labelWidths;
    private static boolean needsRedraw;
    private static boolean overlayDirty;
    private static byte[] paletteData;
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

    /**
     * needsRedraw is set on every frame, so updateMenu's draw action always runs at least once
     * after any paint.
     */
    private void paintFrame() {
        needsRedraw = true;
        // In blackout the whole screen is filled black and the actors and panel are skipped, but
        // the overlays below still draw.
        if (blackout) {
            int screenW = ScreenLayout.SCREEN_WIDTH;
            int screenH = ScreenLayout.SCREEN_HEIGHT;
            Config.setClip(Config.graphics, 0, 0, screenW, screenH);
            Config.graphics.setColor(0);
            Config.graphics.fillRect(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
        } else {
            // Full-screen states clip the whole screen only when a full repaint is pending. State
            // 28 clips a band 180 high starting at y 55. All other states clip below the 46-pixel
            // panel, so actors never paint over it.
            if (isFullScreenState() && Config.fullRepaint) {
                int screenW = ScreenLayout.SCREEN_WIDTH;
                int screenH = ScreenLayout.SCREEN_HEIGHT;
                Config.setClip(Config.graphics, 0, 0, screenW, screenH);
            } else if (state == 28) {
                int screenW = ScreenLayout.SCREEN_WIDTH;
                Config.setClip(Config.graphics, 0, 55, screenW, 180);
            } else {
                int screenW = ScreenLayout.SCREEN_WIDTH;
                int areaH = ScreenLayout.SCREEN_HEIGHT - 46;
                Config.setClip(Config.graphics, 0, 46, screenW, areaH);
            }
            Actor.renderAll();
            int screenW = ScreenLayout.SCREEN_WIDTH;
            int screenH = ScreenLayout.SCREEN_HEIGHT;
            // The clip is widened back to full screen before the panel code, which draws from y 0.
            Config.setClip(Config.graphics, 0, 0, screenW, screenH);
            if (Config.fullRepaint) {
                needsRedraw2 = true;
            }
            Graphics gfx = Config.graphics;
            Object[] items;
            int hp;
            // hp is health in tenths, floored at 0. It is raised to 1 while any health remains:
            // health 7 gives 7 / 10 = 0, then 1, so one segment stays until health is truly zero.
            if ((hp = Actor.getHealth(items = displayItems) / 10) < 0) {
                hp = 0;
            }
            if (Actor.getHealth(items) > 0 && hp == 0) {
                hp = 1;
            }
            // The status panel is only redrawn when something shown on it changed
            if (needsRedraw2 || Actor.hitFlash > 0 || lastCoins != Actor.getHealth(items) || ((int[]) displayItems[6])[10] != lastHealth
                    || ((int[]) displayItems[6])[36] != lastAmmo
                    || Actor.hudChanged) {
                Actor.hudChanged = false;
                lastCoins = Actor.getHealth(items);
                Config.graphics.setColor(0);
                int panelW = ScreenLayout.SCREEN_WIDTH;
                Config.fillRect(Config.graphics, 0, 0, panelW, 46);
                Config.graphics.setColor(585976);
                gfx.drawLine(0, 45, ScreenLayout.SCREEN_WIDTH, 45);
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
                Config.fillRect(Config.graphics, 16, 5, speedPx + 2, 5);
                Config.graphics.setColor(4235512);
                Config.drawRect(Config.graphics, 16, 5, speedPx + 1, 4);
                // The current clip is saved because the fill and blink segments narrow it; it is
                // restored after the blink loop.
                int clipX = Config.getClipX(Config.graphics);
                int clipY = Config.getClipY(Config.graphics);
                int clipW = Config.getClipWidth(Config.graphics);
                int clipH = Config.getClipHeight(Config.graphics);
                Config.graphics.setColor(4249840);
                Config.setClip(Config.graphics, 17, 6, barPx, 3);
                Config.fillRect(Config.graphics, 17, 6, speedPx, 3);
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
                            Config.setClip(Config.graphics, 17 + (hp + blinkIdx << 1), 6, 2, 3);
                            Config.fillRect(Config.graphics, 17 + (hp + blinkIdx << 1), 6, 2, 3);
                            int fillW = ScreenLayout.SCREEN_WIDTH;
                            int fillH = ScreenLayout.SCREEN_HEIGHT;
                            Config.setClip(Config.graphics, 0, 0, fillW, fillH);
                            Config.graphics.setColor(65280);
                            Config.drawRect(Config.graphics, 16, 5, speedPx + 1, 4);
                        }
                    }
                }
                Config.setClip(Config.graphics, clipX, clipY, clipW, clipH);
                // previousCount only advances when the panel redraws, so the next drop is measured
                // from the last drawn length.
                previousCount = hp;
                Sprite sprite2 = fonts[77];
                int healthVal = ((int[]) displayItems[6])[10];
                Graphics gfxB = gfx;
                Sprite sprite2Alias = sprite2;
                sprite2.drawNumber(gfxB, healthVal, 10, 0, 200, 4, 0, true);
                lastHealth = ((int[]) displayItems[6])[10];
                Sprite.cacheKeyA = -1;
                Sprite.cacheKeyB = -1;
                int frameIdx;
                // The icon frame comes from displayItems[6][35]: 0 picks frame 3, 1 picks frame 1
                // and anything else picks frame 0. The frame is right-aligned to x 65 and centred
                // on y 26.
                if (((int[]) displayItems[6])[35] == 0) {
                    frameIdx = 3;
                } else if (((int[]) displayItems[6])[35] == 1) {
                    frameIdx = 1;
                } else {
                    frameIdx = 0;
                }
                // The frame index of fonts[66] is saved and restored, so drawing the icon leaves
                // that sprite's own frame state unchanged.
                int savedFrame = fonts[66].getFrame();
                fonts[66].setFrameIndex(0);
                Sprite sprite3 = fonts[66];
                int xPos = 65 - fonts[66].getFrameWidth(frameIdx);
                int yPos = 26 - (fonts[66].getFrameHeight(frameIdx) >> 1);
                int frameNo = frameIdx;
                Graphics gfxC = gfx;
                Sprite sprite3Alias = sprite3;
                sprite3.drawFrame(gfxC, frameNo, xPos, yPos, 0, 0, 0);
                fonts[66].setFrameIndex(savedFrame);
                // The number at [36] is drawn only when [35] is nonzero. lastAmmo is updated
                // either way, so change detection stays in step.
                if (((int[]) displayItems[6])[35] != 0) {
                    Sprite sprite4 = fonts[77];
                    int coinsVal = ((int[]) displayItems[6])[36];
                    Graphics gfxD = gfx;
                    Sprite sprite4Alias = sprite4;
                    sprite4.drawNumber(gfxD, coinsVal, 10, 0, 75, 22, 0, true);
                }
                lastAmmo = ((int[]) displayItems[6])[36];
                needsRedraw2 = false;
            }
            Object[] launch;
            // launchArgs is cleared when the entry carries flag 32 or 4096, but the local copy is
            // still processed this frame. Entries whose type at [0][5] is 56 get updateSpecial.
            if ((launch = launchArgs) != null) {
                if (Actor.hasFlag(launch, 32) || Actor.hasFlag(launch, 4096)) {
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
        // With bossAlive, the scrolling image is drawn only in full-screen states. Otherwise the
        // scroll counters, blackout and currentSegment are reset on every frame.
        if (bossAlive) {
            if (isFullScreenState()) {
                drawScrollingImage(Route.backgrounds[0][0], 0, 30, ScreenLayout.SCREEN_WIDTH, baseFrame);
            }
        } else {
            bossAlive = false;
            menuCursor = 0;
            menuOffset = 0;
            charsShown = 0;
            menuLimit = 0;
            blackout = false;
            currentSegment = -86065491;
        }
        // Demo stepping runs once per frame until currentFrame equals pageIndex; it then stops and
        // forces a panel redraw. In states 15 to 17, frameCount and labelHeight[0] also count down
        // while labelHeight[0] is positive.
        if (demoMode) {
            if (currentFrame == pageIndex) {
                demoMode = false;
                needsRedraw2 = true;
            } else {
                if ((state == 15 || state == 16 || state == 17) && labelHeight[0] > 0) {
                    frameCount--;
                    labelHeight[0]--;
                }
                stepDemo();
            }
        }
        // Clearing happens after the scene and panel, so only the flash text and debug labels
        // drawn below remain visible.
        if (clearScreen) {
            Config.graphics.setColor(0);
            int screenW = ScreenLayout.SCREEN_WIDTH;
            int screenH = ScreenLayout.SCREEN_HEIGHT;
            Config.fillRect(Config.graphics, 0, 0, screenW, screenH);
        }
        // Text 89 shows on four of every five frames, skipped when frameCount is a multiple of 5.
        // Because the timer falls by frameDelta, its length is in elapsed time and it may end
        // below zero.
        if (flashTimer > 0) {
            if (frameCount % 5 != 0) {
                fonts[77].drawText(Config.graphics, Config.getText(89), ScreenLayout.MESSAGE_X, ScreenLayout.MESSAGE_Y, 17);
            }
            flashTimer -= Config.frameDelta;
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
            backBuffer.fillRect(0, menuCursor, ScreenLayout.SCREEN_WIDTH, 18);
            fonts[77].setFrameIndex(0);
            Sprite sprite = fonts[77];
            Graphics gfxA = backBuffer;
            String text = titleText;
            short[] widths = labelWidths;
            int centerX = ScreenLayout.SCREEN_WIDTH / 2;
            int lineY = (menuOffset << 4) + 3;
            int limit = menuLimit;
            int y = lineY;
            int x = centerX;
            short[] widthsAlias = widths;
            String textAlias = text;
            Graphics gfx2 = gfxA;
            Sprite spriteAlias = sprite;
            sprite.drawTextRange(gfx2, textAlias, widthsAlias, x, y, limit, 1, 17, -1);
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
            Config.graphics.setClip(0, 0, ScreenLayout.SCREEN_WIDTH, ScreenLayout.SCREEN_HEIGHT);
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
        confirmPending2 = true;
    }

    // Moves the camera toward its target, keeps it inside the map and applies screen shake
    public static void updateCamera() {
        if (confirmPending2) {
            confirmPending2 = false;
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
                    } else if (cameraX + ScreenLayout.SCREEN_WIDTH > ((int[]) levelData[7])[1] + ((int[]) levelData[7])[8]) {
                        cameraX = ((int[]) levelData[7])[1] + ((int[]) levelData[7])[8] - ScreenLayout.SCREEN_WIDTH;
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
        int mapW = Route.layerInfo[0][5];
        int mapH = Route.layerInfo[0][6];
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
        // Shake is added after the map clamp, so it can push the view up to extraParam pixels past
        // an edge. With dialogOpen it alternates plus and minus by frameCount parity and never
        // counts down.
        if (dialogTimer > 0) {
            if (dialogOpen) {
                int shakeOffset;
                if (frameCount % 2 == 1) {
                    shakeOffset = extraParam;
                } else {
                    shakeOffset = -extraParam;
                }
                cameraY += shakeOffset;
            } else {
                // The amplitude decays linearly and its sign flips with the timer's parity. With
                // extraParam 6, lastTargetX 10 and dialogTimer 5, shake is 6 * 5 / 10 = 3, negated
                // to -3 because 5 is odd.
                int shake = lastTargetX == 0 ? extraParam : extraParam * dialogTimer / lastTargetX;
                if ((dialogTimer & 1) != 0) {
                    shake = -shake;
                }
                cameraY += shake;
                dialogTimer--;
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
                Route.setOrigin(layer, cameraX, cameraY);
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
        if ((key = Config.getKey()) == cheatCodeAlpha[cheatIndexAlpha]) {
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
        if (key == damageTableB[cheatIndexInvincible]) {
            if (++cheatIndexInvincible == damageTableB.length) {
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
        if (key == damageTableC[cheatIndexLevelSkip] && state != 6) {
            if (++cheatIndexLevelSkip == damageTableC.length) {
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
                    short flags = MapData.OPCODE_FLAGS[opcode];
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
                    if ((flags & 8) != 0 && EntityUtils.getProperty(opcode, 16) > 0) {
                        extra += EntityUtils.getProperty(opcode, 16) << 2;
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
        for (Object[] node = Actor.lists[1]; node != null; node = next) {
            next = (Object[]) node[2];
            if (!Actor.hasFlag(node, 4096)) {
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
            labelPhase = 1;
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
                labelPhase = 1;
            } else {
                moveSelection();
                int key;
                // Keys 18, 5 and 11 confirm. They play a sound, copy playerIndex into levelIndex,
                // switch currentMenu to codeTable and move to state 4. Key 19 sets cameraLimit 4
                // and defaultScreen 32.
                if ((key = Config.getKey()) != 18 && key != 5 && key != 11) {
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
        if (action == 2 && (needsRedraw || Config.fullRepaint)) {
            drawBackground(Config.graphics, 37);
            if (!dialogVisible) {
                drawList(20);
                int bufferWidth = Config.canvasWidth;
                int bufferHeight = Config.canvasHeight;
                Config.setClip(Config.graphics, 0, 0, bufferWidth, bufferHeight);
            }
        }
        if (action == 4) {
            needsRedraw = true;
        }
    }
}
