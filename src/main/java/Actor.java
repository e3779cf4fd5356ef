import java.util.Vector;

/**
 * The static API over the world entities, which are Object[] records (layout in EntityUtils):
 * the shared lists, grid, buffers and tuning values, and the accessors, state machine, animation
 * and movement helpers that EntityUtils, EntityUpdater, UnitController, AgentSteering,
 * StateHandler and Game call.
 */
public final class Actor {
    /** s[4] value when no mode|state is pending (0xFADEBEAD). */
    static final int PENDING_NONE = -86065491;
    // State slots after the 24 of the record layout: per-entity scalars of this class.
    static final int TIMER = 24, COOLDOWN = 25, WAIT = 26, PHYSICS = 27, COUNT = 28, HEIGHT = 29,
            ANIM_DONE = 30, FIRE = 31, FLASH = 32, MOVE_TIMER = 33, RECOIL = 34, LIMIT = 35;
    /** Length of the state array s = (int[]) e[0]. */
    static final int STATE_SIZE = 36;
    /** Gravity in 8.8 px per frame squared (the value a thrown shot uses). */
    static final int GRAVITY = 384;
    /** The hero's full health: the HUD bar is a tenth of it in 2-px steps, 160 px up to x 177. */
    static final int HERO_HEALTH = 800;

    // ---- entity references and lists
    static Object[] player;
    static Object[] controlledActor;
    static Object[][] listHeads = new Object[3][];
    static Object[][] nearbyEntities = new Object[2][];
    static Vector drawQueue = new Vector();
    static Object[][] visibleQueue = new Object[256][];
    static Object[][] entities = new Object[257][];
    static Object[][] candidates = new Object[257][];
    static int[] viewBounds = new int[4];
    static int[] activeBounds = new int[4];
    static Object[] pendingSpawns = new Object[8];
    static Object activeBodies;
    static Object[] animationTable = new Object[16];
    static int[] levelCounters = new int[8];
    // per-type link and int slot tables, built by Game opcode 37
    static byte[] frameData;
    static byte[] packedBytesB;

    // ---- spatial grid walked by GridCellIterator (cell index = pos / gridSize + 1)
    static GridCellIterator spatialGrid = new GridCellIterator();
    static Vector[][] gridCells;
    static int gridCols;
    static int gridRows;
    static int gridSize = 256;
    static Vector overflowList = new Vector();

    // ---- scratch buffers
    static int[] rectBuffer = new int[4];
    static int[] tmpBox = new int[4];
    static int[] offsetBuffer = new int[2];
    static int[] pathBuffer = new int[256];

    // ---- save data
    static byte[] keyBuffer = new byte[64];
    static int saveCounter;
    static int frameCounter2 = 1;
    static int retryCount;
    static boolean autoPlay;

    // ---- tuning and enemy globals
    static int hitDamage = 100;
    static int knockbackX = 1280;
    static int knockbackY = -1024;
    static int[] attackDelays = {20, 14, 8};
    static int difficulty;
    static int attackDelay = attackDelays[0];
    static boolean delayedAttack;
    static int aggression;
    static int angleStep = 15 * Config.fullTurn / 360;
    static int sightRange = 200;
    static boolean chargeArmed;
    static int chargeStartFrame;
    static boolean slowMotion;
    static boolean groundSnap;
    static int lastGroundTile;
    static int lastLeftTile;
    static int lastRightTile;
    static boolean blockedLeft;
    static boolean blockedRight;
    static int cellHere;
    static int cellEnd;
    static int cellWest;
    static int cellEast;
    static int invulnerableTimer;
    static int eventResult = -1;
    static boolean triggerActivated;
    static int triggerSource;
    static Object[] target;
    static Object[] nextTarget;
    static boolean forcedTarget;
    static int filterMask = -1;
    static boolean moving;
    static boolean cameraLocked;
    static boolean dirty;
    static boolean upRequested;
    static boolean downRequested;
    static boolean disabled;
    static int count;
    static boolean ready;
    static int[] widths = {1};
    static int frameIndex;
    static int hitFlash;
    static boolean hudChanged;
    static boolean bossDefeated;
    static int lastCommand = -1;
    static boolean debugMode;
    static boolean fastForward;
    static boolean controlEnabled = true;

    // ---- input flags, set by Game every frame and cleared by EntityUtils.resetFlags
    static boolean upPressed, downPressed, leftPressed, rightPressed, firePressed;
    static boolean leftHeld, rightHeld, fireHeld, starPressed, poundPressed;
    static boolean upHeld, upLeftPressed, upRightPressed, upLeftHeld, upRightHeld, downLeftHeld, downRightHeld;
    static boolean downLeftPressed, downRightPressed, actionHeld;
    // key codes (Config actions) Game assigns before sampling the keys; the diagonals are the
    // digit keys 1, 3, 7 and 9
    static int keyUpLeft, keyDownLeft, keyDownRight, keyUpRight, keyUp, keyDown;
    static int keyHoldUp = 1;

    // ---- position and geometry

    static void setX(Object[] e, int x) {
        ((int[]) e[0])[7] = x;
        ((int[]) e[0])[14] = x << 8;
    }

    static void setY(Object[] e, int y) {
        ((int[]) e[0])[8] = y;
        ((int[]) e[0])[15] = y << 8;
    }

    static void setPosition(Object[] e, int x, int y) {
        setX(e, x);
        setY(e, y);
    }

    static int getX(Object[] e) {
        return ((int[]) e[0])[7];
    }

    static int getY(Object[] e) {
        return ((int[]) e[0])[8];
    }

    static int centerX(Object[] e) {
        return ((int[]) e[9])[0] + ((int[]) e[9])[2] >> 1;
    }

    static int centerY(Object[] e) {
        return ((int[]) e[9])[1] + ((int[]) e[9])[3] >> 1;
    }

    static int rectCenterX(int[] r) {
        return r[0] + r[2] >> 1;
    }

    static int rectCenterY(int[] r) {
        return r[1] + r[3] >> 1;
    }

    /** Shifts x so that the coordinate current moves to target. */
    static void clampX(Object[] e, int target, int current) {
        setX(e, ((int[]) e[0])[7] + target - current);
    }

    static void setYFromBottom(Object[] e, int target, int current) {
        setY(e, ((int[]) e[0])[8] + target - current);
    }

    /**
     * The box is centred on x with its bottom at y (its top when flag 2 turns the entity upside
     * down), as large as the sprite frame shown. Zones (types 2, 3, 4, 17) span placement[6] x
     * placement[7] from their position; the level records 500 and 501 cover the whole map.
     */
    static void updateBounds(Object[] e) {
        int[] s = (int[]) e[0];
        int[] b = (int[]) e[9];
        int[] p = (int[]) e[7];
        switch (s[5]) {
        case 2:
        case 3:
        case 4:
        case 17:
            b[0] = s[7];
            b[1] = s[8];
            b[2] = s[7] + (p != null && p.length > 7 ? p[6] : 20);
            b[3] = s[8] + (p != null && p.length > 7 ? p[7] : 20);
            return;
        case 500:
        case 501:
            b[0] = 0;
            b[1] = 0;
            b[2] = Route.layerStates[0][5];
            b[3] = Route.layerStates[0][6];
            return;
        }
        int w = 20;
        int h = 20;
        Route r = (Route) e[10];
        if (r != null && r.graph != null && r.graph.getFrameWidth(r.getId()) > 0) {
            w = r.graph.getFrameWidth(r.getId());
            h = r.graph.getFrameHeight(r.getId());
        }
        b[0] = s[7] - (w >> 1);
        b[2] = b[0] + w;
        if (testFlag(e, 2)) {
            b[1] = s[8];
            b[3] = s[8] + h;
        } else {
            b[1] = s[8] - h;
            b[3] = s[8];
        }
    }

    static int[] getBounds(Object[] e) {
        return (int[]) e[9];
    }

    /**
     * Box 0 is the attack box, half the body wide in front of it; boxes 1 and up are points on
     * the front edge (shot origins), box k at k quarters of the height. Written into out.
     */
    static int[] getHitRect(Object[] e, int[] out, int box) {
        int[] b = (int[]) e[9];
        int w = b[2] - b[0];
        if (box == 0) {
            out[0] = facesLeft(e) ? b[0] - (w >> 1) : b[2];
            out[2] = out[0] + (w >> 1);
            out[1] = b[1];
            out[3] = b[3];
        } else {
            out[0] = out[2] = facesLeft(e) ? b[0] : b[2];
            out[1] = out[3] = b[1] + (b[3] - b[1]) * box / 4;
        }
        return out;
    }

    /** World rect of a sprite frame: the placeholder frames fill the body box. */
    static int[] getFrameRect(Object[] e, int[] out, int anim, int frame, int mode) {
        System.arraycopy((int[]) e[9], 0, out, 0, 4);
        return out;
    }

    /** Rect overlap, edges included. */
    static boolean intersects(int[] a, int[] b) {
        return !(b[2] < a[0] || b[0] > a[2] || b[3] < a[1] || b[1] > a[3]);
    }

    static boolean isInsideBounds(int x, int y, int[] r) {
        return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    static boolean isRectOnScreen(int[] r) {
        return intersects(r, viewBounds);
    }

    static boolean isInView(int[] r) {
        return intersects(r, activeBounds);
    }

    /** True for a rect off the screen: such actors are not pushed. */
    static boolean isOffScreen(int[] r) {
        return !intersects(r, viewBounds);
    }

    static boolean isInActiveArea(Object[] e) {
        return intersects((int[]) e[9], activeBounds);
    }

    static int tileAlign(int v) {
        return v / ScreenLayout.tileSize * ScreenLayout.tileSize;
    }

    static int tileAtPoint(int x, int y) {
        return Game.tileTypeAt(x / ScreenLayout.tileSize, y / ScreenLayout.tileSize);
    }

    static boolean isSlope(int tile) {
        return tile >= 12 && tile <= 17;
    }

    /** Special tiles that block movement but not sight: 20 (hero barrier) and 23 (one-way floor). */
    static boolean isWalkable(int tile) {
        return tile == 20 || tile == 23;
    }

    /** Octagonal length of (dx, dy): the longer side plus 3/8 of the shorter. */
    static int approxDistance(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        return dx > dy ? dx + (dy * 3 >> 3) : dy + (dx * 3 >> 3);
    }

    static int distanceTo(Object[] a, Object[] b) {
        return approxDistance(centerX(b) - centerX(a), centerY(b) - centerY(a));
    }

    /**
     * Direction of (x2 - x1, y2 - y1) in Config angle units: 0 right, a quarter turn down (y grows
     * downwards), three quarters up.
     */
    static int angleBetween(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int a = 0;
        // first angle whose tangent reaches dy / dx
        while (a < Config.quarterTurn && dx * Config.sin(a) < dy * Config.sin(Config.quarterTurn - a))
            a++;
        if (x2 < x1) a = Config.halfTurn - a;
        if (y2 < y1) a = Config.fullTurn - a;
        return a % Config.fullTurn;
    }

    /** base plus the sector (of step angle units) of the direction seen as facing right. */
    static int directionIndex(int dx, int dy, int base, int step) {
        int a = angleBetween(0, 0, Math.abs(dx), dy);
        if (a > Config.halfTurn) a -= Config.fullTurn;
        return base + a / step;
    }

    static int gravityDirection(Object[] e) {
        return testFlag(e, 2) ? -1 : 1;
    }

    static int shakeOffset() {
        return hitFlash > 0 ? ((hitFlash & 2) != 0 ? 2 : -2) : 0;
    }

    // ---- motion and physics

    static void setSpeedX(Object[] e, int vx) {
        ((int[]) e[0])[12] = vx;
    }

    static void setSpeedY(Object[] e, int vy) {
        ((int[]) e[0])[13] = vy;
    }

    static void setVelocity(Object[] e, int vx, int vy) {
        ((int[]) e[0])[12] = vx;
        ((int[]) e[0])[13] = vy;
    }

    static void setAcceleration(Object[] e, int ax, int ay) {
        ((int[]) e[0])[10] = ax;
        ((int[]) e[0])[11] = ay;
    }

    /** Adds v to the velocity on axis (0 x, 1 y). */
    static void setSpeedComponent(Object[] e, int axis, int v) {
        ((int[]) e[0])[12 + axis] += v;
    }

    static void stopMotion(Object[] e) {
        int[] s = (int[]) e[0];
        s[10] = s[11] = s[12] = s[13] = 0;
    }

    /** Gravity pulling e: none in physics mode 1 (flying), otherwise GRAVITY along its gravity. */
    static int gravityPull(Object[] e) {
        return ((int[]) e[0])[PHYSICS] == 1 ? 0 : GRAVITY * gravityDirection(e);
    }

    static void setLimit(Object[] e, int v) {
        ((int[]) e[0])[LIMIT] = v;
    }

    /**
     * One physics step: move by velocity (EntityUtils.updatePosition, noted in moved), then the
     * tile collision.
     */
    static void advance(Object[] e, boolean force, boolean collide) {
        EntityUtils.updatePosition(e);
        moved = true;
        updateBounds(e);
        if (collide) EntityUtils.alignToGrid(e, force);
    }

    /** Velocity {vx, vy} of the entity carrying e (none: zero), in offsetBuffer. */
    static int[] carrierVelocity(Object[] e) {
        Object[] carrier = getOwner(e);
        offsetBuffer[0] = carrier != null ? ((int[]) carrier[0])[12] : 0;
        offsetBuffer[1] = carrier != null ? ((int[]) carrier[0])[13] : 0;
        return offsetBuffer;
    }

    /** Marks the controlled actor as carried this frame when it stands on a carrier. */
    static void updateRiders() {
        if (controlledActor != null && getOwner(controlledActor) != null) setFlag(controlledActor, 1048576);
    }

    /** Circles (tx, ty) at speed: velocity along the tangent, clockwise when cw. */
    static void orbit(Object[] e, int tx, int ty, int cx, int cy, int radius, int speed, boolean cw) {
        int dx = cx - tx;
        int dy = cy - ty;
        int d = approxDistance(dx, dy);
        if (d == 0) return;
        setVelocity(e, (cw ? -dy : dy) * speed / d, (cw ? dx : -dx) * speed / d);
    }

    /**
     * Moves e by speed (8.8, at least one pixel) toward the 8.8 point (fx, fy). Returns true once
     * it stands there, false while still travelling.
     */
    static boolean stepToward(Object[] e, int fx, int fy, int speed, boolean a, boolean b) {
        int[] s = (int[]) e[0];
        int dx = fx - s[14];
        int dy = fy - s[15];
        int d = approxDistance(dx, dy);
        if (speed < 256) speed = 256;
        s[0] = s[7];
        s[1] = s[8];
        if (d <= speed) {
            s[14] = fx;
            s[15] = fy;
        } else {
            s[14] += (int) ((long) dx * speed / d);
            s[15] += (int) ((long) dy * speed / d);
        }
        s[7] = s[14] >> 8;
        s[8] = s[15] >> 8;
        updateBounds(e);
        return d <= speed;
    }

    /** A platform pushes its rider along only while it carries one. */
    static boolean hasRider(Object[] e) {
        return getLink(e, 4) != null;
    }

    /** Physics mode 1 flies (no gravity); any other mode falls along the entity's gravity. */
    static void setPhysics(Object[] e, int mode) {
        ((int[]) e[0])[PHYSICS] = mode;
        ((int[]) e[0])[11] = gravityPull(e);
    }

    static void freezePhysics(Object[] e) {
        stopMotion(e);
        ((int[]) e[0])[PHYSICS] = 1;
    }

    /** Stops the fall and puts the feet on the ground when it is less than a tile away. */
    static void land(Object[] e) {
        int d = groundOffset(e);
        if (d > -ScreenLayout.tileSize && d < ScreenLayout.tileSize) setY(e, ((int[]) e[0])[8] - d);
        ((int[]) e[0])[13] = 0;
        ((int[]) e[0])[11] = 0;
    }

    /**
     * Pixels the feet lie below the last free row above the ground under x (negative when they
     * are above it); setY(e, y - groundOffset(e)) stands e on the ground.
     */
    static int groundOffset(Object[] e) {
        int column = ((int[]) e[0])[7] / ScreenLayout.tileSize;
        int bottom = ((int[]) e[9])[3];
        int row = bottom / ScreenLayout.tileSize;
        while (row > 0 && Game.tileTypeAt(column, row) >= 12)
            row--;
        for (int k = 0; k < 16 && Game.tileTypeAt(column, row + 1) < 12; k++)
            row++;
        return bottom - (row * ScreenLayout.tileSize + ScreenLayout.tileSize - 1);
    }

    /** Carried, or a solid tile (12 and up) right under the feet, and not moving away from it. */
    static boolean isGrounded(Object[] e) {
        if (getOwner(e) != null) return true;
        int[] s = (int[]) e[0];
        int[] b = (int[]) e[9];
        if (s[13] * gravityDirection(e) < 0) return false;
        int y = gravityDirection(e) >= 0 ? b[3] + 1 : b[1] - 1;
        return Game.tileTypeAt(s[7] / ScreenLayout.tileSize, y / ScreenLayout.tileSize) >= 12;
    }

    /** Hero states that rise: 200 to 202 (203 is the fall). */
    static boolean isAirborne(int state) {
        return state >= 200 && state <= 202;
    }

    /** Centres the hero on its tile column. */
    static void snapToGrid(Object[] e) {
        setX(e, tileAlign(((int[]) e[0])[7]) + 10);
    }

    // ---- flags (s[16]) and options (s[17])

    static boolean testFlag(Object[] e, int bit) {
        return (((int[]) e[0])[16] & bit) != 0;
    }

    static void setFlag(Object[] e, int bits) {
        ((int[]) e[0])[16] |= bits;
    }

    static void clearFlag(Object[] e, int bits) {
        ((int[]) e[0])[16] &= ~bits;
    }

    static boolean hasOption(Object[] e, int bit) {
        return (((int[]) e[0])[17] & bit) != 0;
    }

    static void setOption(Object[] e, int bits) {
        ((int[]) e[0])[17] |= bits;
    }

    static void clearOption(Object[] e, int bits) {
        ((int[]) e[0])[17] &= ~bits;
    }

    static boolean facesRight(Object[] e) {
        return !testFlag(e, 1);
    }

    static boolean facesLeft(Object[] e) {
        return testFlag(e, 1);
    }

    static void faceRight(Object[] e) {
        clearFlag(e, 1);
    }

    static void faceLeft(Object[] e) {
        setFlag(e, 1);
    }

    static void setFacingLeft(Object[] e, boolean left) {
        if (left) setFlag(e, 1);
        else clearFlag(e, 1);
    }

    /** Visible clears the dormant flag 32, invisible sets it. */
    static void setVisible(Object[] e, boolean v) {
        if (v) clearFlag(e, 32);
        else setFlag(e, 32);
    }

    /** Asleep outside the active area (flag 1024) since the last frame. */
    static boolean isAsleep(Object[] e) {
        return testFlag(e, 1024);
    }

    static void setAsleep(Object[] e, boolean v) {
        if (v) setFlag(e, 1024);
        else clearFlag(e, 1024);
    }

    /** Option bit number k. */
    static boolean hasEffect(Object[] e, int k) {
        return hasOption(e, 1 << k);
    }

    // ---- mode and state machine (s[18] mode, s[19] state, s[20] previous, s[21] ticks, s[22] ms)

    static boolean setState(Object[] e, int state) {
        return setModeState(e, ((int[]) e[0])[18], state);
    }

    /**
     * Asks the entity with event 1 (it still sees the old state and its time), then enters mode
     * and state, clears the pending state and sends event 2. False when the entity refused.
     */
    static boolean setModeState(Object[] e, int mode, int state) {
        if (!EntityUtils.handleEvent(e, 1, mode, state)) return false;
        int[] s = (int[]) e[0];
        s[20] = s[19];
        s[18] = mode;
        s[19] = state;
        s[21] = s[22] = 0;
        s[4] = PENDING_NONE;
        s[WAIT] = 0;
        EntityUtils.handleEvent(e, 2, mode, state);
        return true;
    }

    /** Plays anim once, then animate switches to mode and state (packed as mode | state in s[4]). */
    static void scheduleModeState(Object[] e, int anim, int mode, int state) {
        setAnimation(e, anim, false);
        ((int[]) e[0])[4] = mode | state;
        ((int[]) e[0])[WAIT] = 0;
        clearFlag(e, 4194304);
    }

    static void playThenState(Object[] e, int anim, int state) {
        scheduleModeState(e, anim, ((int[]) e[0])[18], state);
    }

    /** Keeps the animation and switches to state (same mode) after ticks ticks. */
    static void waitThenState(Object[] e, int ticks, int state) {
        int[] s = (int[]) e[0];
        s[4] = s[18] | state;
        s[WAIT] = s[21] + ticks;
    }

    static int previousState(Object[] e) {
        return ((int[]) e[0])[20];
    }

    /** Elevator kind from placement[3]: kind 6 starts idle. */
    static int getKind(Object[] e) {
        return ((int[]) e[7])[3];
    }

    // ---- animation (Route player in e[10]) and drawing

    static void setAnimation(Object[] e, int anim) {
        setAnimation(e, anim, true);
    }

    static void setAnimation(Object[] e, int anim, boolean loop) {
        if (e[10] != null) ((Route) e[10]).setAnimation(anim, loop);
        ((int[]) e[0])[ANIM_DONE] = 0;
    }

    /**
     * Advances the Route one tick and latches the end of a cycle and the fire frame (the middle
     * frame, on the tick it is reached or a one-frame animation ends). A pending mode|state is
     * entered when its wait is over, or without a wait when the one-shot animation has ended.
     */
    static void animate(Object[] e) {
        int[] s = (int[]) e[0];
        Route r = (Route) e[10];
        s[FIRE] = 0;
        animated = true;
        if (r != null && r.graph != null) {
            int frame = r.frame;
            boolean running = r.isRunning();
            r.update(1);
            if (r.frame < frame || !r.isRunning()) s[ANIM_DONE] = 1;
            if ((r.frame != frame || running && !r.isRunning())
                    && r.frame == r.graph.getFrameCount(r.animation) >> 1)
                s[FIRE] = 1;
        }
        if (s[4] != PENDING_NONE && (s[WAIT] > 0 ? s[21] >= s[WAIT] : r == null || !r.isRunning())) {
            int pending = s[4];
            s[4] = PENDING_NONE;
            s[WAIT] = 0;
            setModeState(e, pending & 0xFFFF0000, pending & 0xFFFF);
        }
    }

    static void restartAnimation(Object[] e) {
        ((Route) e[10]).reset();
        ((int[]) e[0])[ANIM_DONE] = 0;
    }

    static boolean animationFinished(Object[] e) {
        return ((int[]) e[0])[ANIM_DONE] != 0;
    }

    static void acknowledgeAnimationEnd(Object[] e) {
        ((int[]) e[0])[ANIM_DONE] = 0;
    }

    static int animationFrame(Object[] e) {
        return ((Route) e[10]).frame;
    }

    /** Current animation number (saved as the "action"). */
    static int getRouteId(Object[] e) {
        return ((Route) e[10]).animation;
    }

    static int getVariant(Object[] e) {
        return ((Route) e[10]).variant;
    }

    /** Hit flash of v ticks. */
    static void setFlash(Object[] e, int v) {
        ((int[]) e[0])[FLASH] = v;
    }

    static boolean isFireFrame(Object[] e) {
        return ((int[]) e[0])[FIRE] != 0;
    }

    static void setVariant(Object[] e, int v) {
        ((Route) e[10]).variant = v;
    }

    /** Hero look before drawing: it blinks (the lighter palette 1) while a hit leaves it unhurt. */
    static void updateAppearance(Object[] e) {
        if (invulnerableTimer > 0 && (invulnerableTimer & 2) != 0 && ((int[]) e[0])[23] == 0) ((int[]) e[0])[23] = 1;
    }

    static Sprite getSprite(Object[] e) {
        return ((Route) e[10]).graph;
    }

    static void draw(Object[] e) {
        if (e[10] == null || ((Route) e[10]).graph == null) return;
        refreshSprite(e);
        ((Route) e[10]).render();
    }

    /** Places the Route at the entity's screen position. */
    static void refreshSprite(Object[] e) {
        if (e[10] == null) return;
        ((Route) e[10]).x = ((int[]) e[0])[7] - Route.layerStates[0][13];
        ((Route) e[10]).y = ((int[]) e[0])[8] - Route.layerOffsetY(0);
    }

    /** Special effect of states 18 and 26 on each entity: none in this version. */
    static void applyLevelEffect(Object[] e) {
    }

    /** Nothing is drawn in front of the others (priority 300) in this version. */
    static boolean isForeground(Object[] e) {
        return false;
    }

    /** A sentry has seen something (its latch option MIN_VALUE, set in state 4). */
    static boolean isAlerted(Object[] e) {
        return hasOption(e, Integer.MIN_VALUE);
    }

    /** Per-frame HUD part of the registered boss: none in this version. */
    static void updateSpecial(Object[] e) {
    }

    static int getHeight(Object[] e) {
        return ((int[]) e[0])[HEIGHT];
    }

    static void setHeight(Object[] e, int h) {
        ((int[]) e[0])[HEIGHT] = h;
    }

    // ---- health, timers, combat and AI helpers

    static int getHealth(Object[] e) {
        return ((int[]) e[0])[9];
    }

    static void setHealth(Object[] e, int hp) {
        ((int[]) e[0])[9] = hp;
    }

    static void addHealth(Object[] e, int d) {
        ((int[]) e[0])[9] += d;
    }

    static int getMaxHealth(Object[] e) {
        return HERO_HEALTH;
    }

    /** Attack timer. */
    static int timer(Object[] e) {
        return ((int[]) e[0])[TIMER];
    }

    static void setTimer(Object[] e, int t) {
        ((int[]) e[0])[TIMER] = t;
    }

    static int cooldown(Object[] e) {
        return ((int[]) e[0])[COOLDOWN];
    }

    static void setCooldown(Object[] e, int c) {
        ((int[]) e[0])[COOLDOWN] = c;
    }

    /** Counts the hit flash down. */
    static void tickTimers(Object[] e) {
        if (((int[]) e[0])[FLASH] > 0) ((int[]) e[0])[FLASH]--;
    }

    static boolean isAwake(Object[] e) {
        return !testFlag(e, 1024 | 4096);
    }

    /** Missing or removed (flag 4096). */
    static boolean isDead(Object[] e) {
        return e == null || testFlag(e, 4096);
    }

    static void onHit(Object[] e) {
        ((int[]) e[0])[FLASH] = 4;
    }

    /** Turns e toward target. */
    static void updateTargetInfo(Object[] e, Object[] target) {
        setFacingLeft(e, centerX(target) < centerX(e));
    }

    /**
     * Senses the player within range: -1 none, 3 on the same level and within half the range (a
     * charge), 1 above or below (aim at it), 0 otherwise.
     */
    static int senseTarget(Object[] e, int range) {
        if (player == null || testFlag(player, 4096)) return -1;
        int dx = centerX(player) - centerX(e);
        int dy = centerY(player) - centerY(e);
        if (approxDistance(dx, dy) > range) return -1;
        if (Math.abs(dy) >= 20) return 1;
        return Math.abs(dx) <= range >> 1 ? 3 : 0;
    }

    /** The target stands within three tiles of e's height. */
    static boolean canReach(Object[] e, Object[] target) {
        return target != null && !testFlag(target, 4096) && Math.abs(centerY(target) - centerY(e)) <= 60;
    }

    /** Enemy (type 11) next attack: shoot when it may, otherwise aim, or patrol once out of sight. */
    static void chooseAttack(Object[] e, int sensed, boolean canAttack) {
        if (canAttack) setState(e, 109);
        else if (sensed < 0) setModeState(e, 0, 1);
        else setState(e, 106);
    }

    /** Rounds the boss has fought in its phase (s6[2]). */
    static int countHits(Object[] e) {
        return ((int[]) e[6])[2];
    }

    /** Boss restart: motion stopped and a new volley. */
    static void reset(Object[] e) {
        stopMotion(e);
        count = 0;
    }

    /** Boss at half health: shows the given Route variant. */
    static void setBossVariant(Object[] e, int variant, int unused) {
        setVariant(e, variant);
    }

    /** Boss beaten. */
    static void defeatBoss(Object[] e) {
        bossDefeated = true;
        deactivate(e);
    }

    static int getCount(Object[] e) {
        return ((int[]) e[0])[COUNT];
    }

    static void setCount(Object[] e, int n) {
        ((int[]) e[0])[COUNT] = n;
    }

    /** Looks of a type-32 agent from its distance percentage s6[2]: variants 0 to 2. */
    static void refreshVariant(Object[] e) {
        setVariant(e, ((int[]) e[6])[2] / 34);
    }

    /** Current waypoint of a path follower (link slot 5). */
    static Object[] findTarget(Object[] e) {
        return getLink(e, 5);
    }

    /** A loaded launcher fires when the player presses fire. */
    static boolean canFire(Object[] e) {
        return firePressed;
    }

    /** The player leaves whatever carries it. */
    static void prepareLaunch() {
        if (player != null) detach(player);
    }

    static void resetLock() {
        cameraLocked = false;
    }

    /** Drops the platform links of the leader before a platform takes it. */
    static void resetCarry() {
        if (controlledActor != null) detach(controlledActor);
    }

    /** Plays anim on e and sets its pending mode|state to pending. */
    static void playWithPending(Object[] e, int anim, int pending) {
        setAnimation(e, anim);
        ((int[]) e[0])[4] = pending;
    }

    static boolean isActiveEntity(Object[] e) {
        return e != player && e != controlledActor && testFlag(e, 32768);
    }

    /** Enemy types that auto-aim may pick, while not removed. */
    static boolean isTargetable(Object[] e) {
        switch (((int[]) e[0])[5]) {
        case 1:
        case 11:
        case 36:
        case 45:
        case 56:
        case 87:
            return !testFlag(e, 4096);
        }
        return false;
    }

    /** Knock-back speed of a type-45 chaser. */
    static void setRecoil(Object[] e, int v) {
        ((int[]) e[0])[RECOIL] = v;
    }

    /** Faces along the velocity on axis 0 (x) when it moves. */
    static void setDirection(Object[] e, int axis, int unused) {
        int v = ((int[]) e[0])[12 + axis];
        if (v != 0) setFacingLeft(e, v < 0);
    }

    /** Knock-back: thrown away from the player at the recoil speed, and move timer k started. */
    static void knockBack(Object[] e, int k) {
        int recoil = ((int[]) e[0])[RECOIL] << 8;
        setVelocity(e, centerX(e) < centerX(player) ? -recoil : recoil, 0);
        setMoveTimer(e, k);
    }

    /** Move timer of k ticks, counted on s[21]. */
    static boolean isTimerDone(Object[] e, int k) {
        int[] s = (int[]) e[0];
        return s[21] >= s[MOVE_TIMER] || s[MOVE_TIMER] - s[21] > k;
    }

    static void setMoveTimer(Object[] e, int k) {
        ((int[]) e[0])[MOVE_TIMER] = ((int[]) e[0])[21] + k;
    }

    /** A type-45 chaser is done: it stops and expires next frame (transient flag 8192). */
    static void stopAndExpire(Object[] e) {
        stopMotion(e);
        setFlag(e, 8192);
    }

    /** The player has finished the step-in animation (no pending state left). */
    static boolean hasNoPendingState(Object[] p) {
        return ((int[]) p[0])[4] == PENDING_NONE;
    }

    static boolean isNear(int x, int y) {
        return isInsideBounds(x, y, viewBounds);
    }

    /** Drops the walk keys for this frame, so a rider stays put. */
    static void dropWalkKeys() {
        upPressed = downPressed = leftPressed = rightPressed = false;
        leftHeld = rightHeld = upHeld = downLeftHeld = upLeftPressed = upLeftHeld = false;
    }

    /** Drops the auto-aim target. */
    static void clearTargets() {
        target = nextTarget = null;
    }

    /** p rides on e (option 64 doors). */
    static void attachTo(Object[] e, Object[] p) {
        setLink(e, 4, p);
        setLink(p, 3, e);
    }

    /** Unlinks e from its carrier and its rider. */
    static void detach(Object[] e) {
        Object[] carrier = getOwner(e);
        if (carrier != null && getLink(carrier, 4) == e) setLink(carrier, 4, null);
        setLink(e, 3, null);
        Object[] rider = getLink(e, 4);
        if (rider != null && getOwner(rider) == e) setLink(rider, 3, null);
        setLink(e, 4, null);
    }

    /** Carrier of e (link slot 3). */
    static Object[] getOwner(Object[] e) {
        return getLink(e, 3);
    }

    static Object[] getChild(Object[] e, int i) {
        return ((Object[][]) e[8])[i];
    }

    static void setChild(Object[] e, int i, Object[] v) {
        ((Object[][]) e[8])[i] = v;
    }

    /** Condition code of a trigger: met while the held item has that id; compared with expected. */
    static boolean checkCondition(int code, boolean expected) {
        boolean met = Game.currentObjects != null && ((int[]) Game.currentObjects[0])[6] == code;
        return met == expected;
    }

    private static Object[] getLink(Object[] e, int k) {
        int i = EntityUtils.getGridValueA(((int[]) e[0])[5], k);
        Object[][] links = (Object[][]) e[8];
        return links == null || i < 0 || i >= links.length ? null : links[i];
    }

    private static void setLink(Object[] e, int k, Object[] v) {
        int i = EntityUtils.getGridValueA(((int[]) e[0])[5], k);
        Object[][] links = (Object[][]) e[8];
        if (links != null && i >= 0 && i < links.length) links[i] = v;
    }

    // ---- creation, lists and the grid, the frame, events (groups G and H) ----

    /** The camera zone (type 17) that holds the camera; releaseCurrent and claimCurrent hand it over. */
    static Object[] controlled;
    /** Third parameter of the event that sendEvent is delivering (handleEvent takes two). */
    static int eventParam3;
    /**
     * Set by advance and animate during a record's tick, so that finishRecord knows what the
     * handler did itself.
     */
    static boolean moved, animated;

    /**
     * Creates a record from a level placement {id, x, y, animation, flags, options, ...} with the
     * sprite of its type's slot and puts it into list 1. No event -1 is sent: the level parser
     * sends it after linkActors.
     */
    static Object[] spawn(int type, int[] placement) {
        int slot = type >= 0 && type < MapData.OPCODE_SLOTS.length ? MapData.OPCODE_SLOTS[type] : -1;
        return createEntity(type, placement, slot >= 0 ? Game.fonts[slot] : null);
    }

    /**
     * spawn with an explicit sprite (which may be null: the Route then has no graph). A record made
     * while a grid exists goes into it at once.
     */
    static Object[] createEntity(int type, int[] placement, Sprite graph) {
        Object[] e = new Object[11];
        int[] s = new int[STATE_SIZE];
        e[0] = s;
        s[4] = PENDING_NONE;
        s[5] = type;
        s[6] = placement[0];
        // Type 62 dies at 0 hit points, so every record starts with some.
        s[9] = type == 0 ? HERO_HEALTH : 100;
        s[16] = placement[4];
        s[17] = placement[5];
        int size;
        if ((size = EntityUtils.getGridValueB(type, 16)) > 0) e[6] = new int[size];
        e[7] = placement;
        if ((size = EntityUtils.getGridValueA(type, 16)) > 0) e[8] = new Object[size][];
        e[9] = new int[4];
        e[10] = new Route(graph);
        setPosition(e, placement[1], placement[2]);
        if (placement[3] >= 0) setAnimation(e, placement[3]);
        updateBounds(e);
        EntityUtils.insertSorted(e, 1);
        if (type == 0) player = controlledActor = e;
        if (gridCells != null) moveInGrid(e);
        return e;
    }

    /**
     * A projectile (type 88) of the given kind at (x, y), moving at speed (8.8) along angle: 0 is
     * right, a quarter turn is down. It is made at run time (flag 2097152: not saved), faces the
     * way it flies and keeps its owner in link 0.
     */
    static Object[] spawnAt(Object[] owner, int kind, int speed, int x, int y, int angle) {
        Object[] e = spawn(88, new int[] {-1, x, y, kind, 2097152, 0});
        // computeOffset measures angles from straight down, so the angle is turned by a quarter.
        int[] v = EntityUtils.computeOffset(speed, Config.quarterTurn - angle);
        setVelocity(e, v[0], v[1]);
        if (v[0] < 0) setFlag(e, 1);
        if (e[8] != null) ((Object[][]) e[8])[0] = owner;
        EntityUtils.handleEvent(e, -1, 0, 0);
        return e;
    }

    /** A marker (type -5) playing anim of the owner's sprite at (x, y), kept in the owner's child slot. */
    static Object[] spawnMarker(Object[] owner, int x, int y, int anim, int slot) {
        Object[] m = createEntity(-5, new int[] {-1, x, y, anim, 2097152, 0}, ((Route) owner[10]).graph);
        setChild(owner, slot, m);
        return m;
    }

    /**
     * A script object of op 18 or 20 ({id, args...}) at the head of list 2: no sprite, no grid
     * cell. Only its flags are saved (messageData), matched by id, so the order does not matter.
     */
    static void addTrigger(int op, int[] record) {
        Object[] e = new Object[11];
        int[] s = new int[STATE_SIZE];
        e[0] = s;
        s[4] = PENDING_NONE;
        s[5] = op;
        s[6] = record[0];
        e[7] = record;
        e[9] = new int[4];
        if ((e[2] = listHeads[2]) != null) ((Object[]) e[2])[3] = e;
        listHeads[2] = e;
    }

    /**
     * Marks e removed (flag 4096): it is neither updated nor drawn. Level records stay in list 1
     * and the grid, since the checkpoint saves them as removed and a restore may bring them back.
     * Records made at run time are queued in drawQueue, and processRemovals releases them.
     */
    static void deactivate(Object[] e) {
        // An enemy of the level (the types parseScript counts) ends once: 5 points on the hero's
        // [6][10] and one kill (Game.difficulty) for the results screen.
        int type = ((int[]) e[0])[5];
        if (!testFlag(e, 4096 | 2097152) && (type == 11 || type == 36 || type == 45 || type == 87 || type == 88)) {
            ((int[]) player[6])[10] += 5;
            Game.difficulty++;
        }
        setFlag(e, 4096);
        if (testFlag(e, 2097152) && !drawQueue.contains(e)) drawQueue.addElement(e);
    }

    /** The record with this id in list 1, else in list 2; ids of 0 and below match nothing. */
    static Object[] getEntity(int id) {
        if (id <= 0) return null;
        for (Object[] e = listHeads[1]; e != null; e = (Object[]) e[2])
            if (((int[]) e[0])[6] == id) return e;
        return EntityUtils.findEntityById(id);
    }

    /**
     * Sorted insert into secondary list `list` (links e[4] next, e[5] prev), as
     * EntityUtils.insertSorted does on the primary links: equal priorities keep their order.
     */
    static void insertIntoList(Object[] e, int list) {
        Object[] prev = null;
        Object[] cur = nearbyEntities[list];
        int priority = EntityUtils.getPriority(e);
        for (; cur != null && priority > EntityUtils.getPriority(cur); cur = (Object[]) cur[4])
            prev = cur;
        e[5] = prev;
        e[4] = cur;
        if (prev == null) nearbyEntities[list] = e;
        else prev[4] = e;
        if (cur != null) cur[5] = e;
    }

    /** Unlinks e from primary list `list`, moving the head on when e is the head. */
    static void unlinkRecord(Object[] e, int list) {
        Object[] next = (Object[]) e[2];
        Object[] prev = (Object[]) e[3];
        if (listHeads[list] == e) listHeads[list] = next;
        if (next != null) next[3] = prev;
        if (prev != null) prev[2] = next;
        e[2] = e[3] = null;
    }

    /**
     * Builds the spatial grid for the level just parsed, large enough for every record of list 1
     * (cells of gridSize pixels and a border cell all round), and puts each record into it.
     */
    static void linkActors() {
        int right = 0, bottom = 0;
        for (Object[] e = listHeads[1]; e != null; e = (Object[]) e[2]) {
            right = Math.max(right, Math.max(((int[]) e[0])[7], ((int[]) e[9])[2]));
            bottom = Math.max(bottom, Math.max(((int[]) e[0])[8], ((int[]) e[9])[3]));
        }
        gridCols = right / gridSize + 3;
        gridRows = bottom / gridSize + 3;
        gridCells = new Vector[gridCols][gridRows];
        for (int c = 0; c < gridCols; c++)
            for (int r = 0; r < gridRows; r++)
                gridCells[c][r] = new Vector();
        overflowList.removeAllElements();
        for (Object[] e = listHeads[1]; e != null; e = (Object[]) e[2]) {
            e[1] = null;
            moveInGrid(e);
        }
    }

    /** Finishes a placement after its setup event -1: box and grid cell from where it is now. */
    static void initActor(Object[] e) {
        updateBounds(e);
        moveInGrid(e);
    }

    /**
     * Moves e into the grid cell of its position; e[1] keeps the Vector it is in. Records outside
     * the grid, the level records (500 and up) and records larger than a cell go to overflowList,
     * which the iterator always returns.
     */
    static void moveInGrid(Object[] e) {
        int[] s = (int[]) e[0];
        int[] box = (int[]) e[9];
        Vector cell = overflowList;
        int col = s[7] / gridSize + 1, row = s[8] / gridSize + 1;
        if (gridCells != null && s[5] < 500 && s[7] >= 0 && s[8] >= 0 && col < gridCols && row < gridRows
                && box[2] - box[0] <= gridSize && box[3] - box[1] <= gridSize)
            cell = gridCells[col][row];
        if (e[1] != cell) {
            if (e[1] != null) ((Vector) e[1]).removeElement(e);
            cell.addElement(e);
            e[1] = cell;
        }
    }

    /** Copies what spatialGrid returns into visibleQueue, ending with null. */
    static void collectVisible() {
        int filled = 0;
        for (Object[] e = (Object[]) spatialGrid.next(); e != null && filled < visibleQueue.length - 1; e = (Object[]) spatialGrid.next())
            visibleQueue[filled++] = e;
        visibleQueue[filled] = null;
    }

    /**
     * One frame of one record: the tick event, then what its handler left undone: the animation
     * step, and one step of motion for records that do not move themselves (types 13, 32 and 45
     * only set a velocity).
     */
    static void finishRecord(Object[] e) {
        moved = animated = false;
        EntityUtils.handleEvent(e, 0, 0, 0);
        if (!animated) animate(e);
        if (!moved) advance(e, false, false);
    }

    /**
     * After the update loop: the camera moves, and records made at run time that ended this
     * frame (flag 4096, also the transients that Game expires) are queued for processRemovals.
     */
    static void refreshState() {
        // the camera goes where this frame's records asked it to
        Game.updateCamera();
        for (int i = 0; i < visibleQueue.length && visibleQueue[i] != null; i++)
            if (testFlag(visibleQueue[i], 4096)) deactivate(visibleQueue[i]);
    }

    /**
     * Releases the records queued by deactivate: out of their grid cell, list 1 and this frame's
     * drawn list, moving the heads on (EntityUtils.releaseNode leaves them alone), then cleared.
     */
    static void processRemovals() {
        for (int i = 0; i < drawQueue.size(); i++) {
            Object[] e = (Object[]) drawQueue.elementAt(i);
            if (e[1] != null) ((Vector) e[1]).removeElement(e);
            e[1] = null;
            unlinkRecord(e, 1);
            // Links left from an earlier frame must not be followed: only a record in this
            // frame's drawn list is unlinked from it.
            Object[] node = nearbyEntities[1];
            while (node != null && node != e) node = (Object[]) node[4];
            if (node == null) e[4] = e[5] = null;
            else if (nearbyEntities[1] == e) nearbyEntities[1] = (Object[]) e[4];
            if (target == e) target = null;
            EntityUtils.releaseNode(e);
        }
        drawQueue.removeAllElements();
    }

    /** Paused frames: keys pressed meanwhile must not act, so the next frame skips the input. */
    static void processKeys() {
        dirty = true;
    }

    /** Draws this frame's records (secondary list 1) in priority order. */
    static void renderAll() {
        for (Object[] e = nearbyEntities[1]; e != null; e = (Object[]) e[4])
            EntityUtils.renderEntity(e);
    }

    /** First step of Game.loadWorld: the player (null after a teardown) at rest at (x, y). */
    static void placeRecord(Object[] p, int x, int y) {
        if (p == null) return;
        stopMotion(p);
        setPosition(p, x, y);
    }

    /**
     * What a (re)loaded world starts without: aim targets, the camera holder and lock, and the
     * records made at run time, which are released from the grid.
     */
    static void resetState() {
        target = nextTarget = controlled = null;
        cameraLocked = moving = false;
        lastCommand = -1;
        for (int c = 0; gridCells != null && c < gridCols; c++)
            for (int r = 0; r < gridRows; r++)
                deactivateRuntime(gridCells[c][r]);
        deactivateRuntime(overflowList);
        processRemovals();
    }

    private static void deactivateRuntime(Vector cell) {
        for (int i = 0; i < cell.size(); i++)
            if (testFlag((Object[]) cell.elementAt(i), 2097152)) deactivate((Object[]) cell.elementAt(i));
    }

    /** Every global of a running world back to its start, before a new world is built. */
    static void resetAll() {
        resetState();
        hitFlash = invulnerableTimer = 0;
        slowMotion = chargeArmed = false;
        dirty = true;
    }

    /** Empties the runtime spawn slots. */
    static void resetDrop() {
        for (int i = 0; i < pendingSpawns.length; i++) pendingSpawns[i] = null;
    }

    /** Level teardown: every list empty. */
    static void flushLists() {
        for (int i = 0; i < listHeads.length; i++) listHeads[i] = null;
        for (int i = 0; i < nearbyEntities.length; i++) nearbyEntities[i] = null;
        drawQueue.removeAllElements();
    }

    /** Level teardown: drops the references that keep the old level's records and sprites alive. */
    static void releaseSprites() {
        for (int i = 0; i < entities.length; i++) entities[i] = null;
        for (int i = 0; i < candidates.length; i++) candidates[i] = null;
        target = nextTarget = controlled = controlledActor = null;
    }

    /** Drops the grid; linkActors builds the next one. */
    static void resetGrid() {
        gridCells = null;
        gridCols = gridRows = 0;
        overflowList.removeAllElements();
    }

    /**
     * Load opcode 37 after building frameData and packedBytesB. Nothing to derive: the link and
     * int slots are read straight from the tables (EntityUtils.getGridValueA/B).
     */
    static void buildLayerMasks() {
    }

    /**
     * Checkpoint, before the lists are saved. Nothing to prepare: Game.serializeObject reads each
     * record as it is.
     */
    static void prepareSave() {
    }

    /** Script command 3: every record of list 1 stops. */
    static void stopAll() {
        for (Object[] e = listHeads[1]; e != null; e = (Object[]) e[2])
            stopMotion(e);
    }

    /** Sets e's target link (slot 5) to the record with this id; -1 clears it. */
    static void setTarget(Object[] e, int id) {
        if (e[8] != null) ((Object[][]) e[8])[EntityUtils.getGridValueA(((int[]) e[0])[5], 5)] = getEntity(id);
    }

    /** After a script put e somewhere: its box and tile contacts from the tiles there. */
    static void updateTiles(Object[] e) {
        EntityUtils.alignToGrid(e, true);
    }

    /** The old camera holder lets go: it may fall asleep outside the active area again. */
    static void releaseCurrent() {
        clearFlag(controlled, 512);
    }

    /** The new camera holder stays awake outside the active area while it holds the camera. */
    static void claimCurrent() {
        setFlag(controlled, 512);
    }

    /**
     * Sends an event with a third parameter, which waits in eventParam3 for the handler
     * (EntityUtils.handleEvent takes the first two); no handler needs the sender.
     */
    static void sendEvent(Object[] to, int evt, int p1, int p2, int p3, Object[] from) {
        eventParam3 = p3;
        EntityUtils.handleEvent(to, evt, p1, p2);
    }

    // ---- the per-type behaviours and draw routines

    /** Hero speeds (8.8 px per frame): walking, and the start of a jump. */
    static final int WALK = 1536, JUMP = 3584;
    /** Ticks the hero blinks unhurt after a hit, and lies dead before the retry notice. */
    static final int BLINK_TICKS = 20, DYING_TICKS = 20;
    /** Hit points of the type-87 boss: 20 of the hero's hits. */
    static final int BOSS_HEALTH = 2000;

    /**
     * The hero (type 0). Mode 65536 stands, walks, attacks (state 14, which the enemies test) and
     * jumps; 4 (landing), 5 (ledge), 7 (out of a door) and 14 end after a few ticks. Mode 131072
     * is the air: 200 and 201 rise, 202 is a knock-back, 203 falls, and landing goes back to
     * 65536. Mode 0 holds it while an elevator carries it (state 300). Mode 458752 is death: no
     * other change is accepted (Game hides the pause key in it), and DYING_TICKS later the retry
     * notice opens. Hits (1003, 1006 with a knock-back) blink it and show on the HUD; 1030 ends
     * the level, setting result option p1 (2 or 4) on the level record.
     */
    static boolean handleHeroEvent(Object[] e, int evt, int p1, int p2) {
        int[] s = (int[]) e[0];
        int[] d = (int[]) e[6];
        switch (evt) {
        case -2:
            // a restore brings the hero back from wherever it was, the dead mode and the grid
            // cell (the frame only updates records near the camera) too
            s[18] = 0;
            invulnerableTimer = hitFlash = 0;
            stopMotion(e);
            updateBounds(e);
            moveInGrid(e);
        case -1:
            setFlag(e, 32768);
            setModeState(e, 65536, 0);
            // a new level starts with the camera on the hero (mode 3 jumps)
            aimCamera(e, 3);
            return true;
        case 1:
            return s[18] != 458752;
        case 2:
            if (p1 == 458752) {
                d[34] = Game.frameCounter;
                setVelocity(e, 0, 0);
            }
            // gravity in the air and in death; on the ground and on an elevator none
            s[11] = p1 == 131072 || p1 == 458752 ? GRAVITY : 0;
            if (p1 == 65536) s[13] = 0;
            if (p1 == 65536 && (p2 == 4 || p2 == 5 || p2 == 7 || p2 == 14)) waitThenState(e, p2 == 7 ? 8 : 4, 0);
            setAnimation(e, p1 == 458752 ? 7 : p1 == 131072 ? 2 : p2 == 14 ? 6 : 0);
            return true;
        case 1003:
        case 1006:
            if (invulnerableTimer > 0 || s[18] == 458752 || Game.debugEnabled) return true;
            addHealth(e, -p1);
            hitFlash = 8;
            invulnerableTimer = BLINK_TICKS;
            if (getHealth(e) <= 0) setModeState(e, 458752, 700);
            else if (evt == 1006 && setModeState(e, 131072, 202)) setVelocity(e, p2, eventParam3);
            return true;
        case 1030:
            setOption(Game.currentObjects, p1);
            return true;
        case 0:
            break;
        default:
            return true;
        }
        if (invulnerableTimer > 0) invulnerableTimer--;
        if (hitFlash > 0) hitFlash--;
        boolean control = controlEnabled && s[18] != 458752;
        // the digit diagonals steer as their side does
        boolean left = control && (leftHeld || upLeftHeld || downLeftHeld);
        boolean right = control && (rightHeld || upRightHeld || downRightHeld);
        upRequested = control && upHeld;
        downRequested = control && downPressed;
        switch (s[18]) {
        case 65536:
            if (s[19] == 14) setSpeedX(e, 0);
            else if (s[19] != 5 && s[19] != 7) {
                setSpeedX(e, right ? WALK : left ? -WALK : 0);
                if (left || right) setFacingLeft(e, left);
                if (control && firePressed) {
                    setState(e, 14);
                    // with a weapon ([35]) and its shots ([36]) the attack also fires
                    if (d[35] != 0 && d[36] > 0) {
                        d[36]--;
                        int[] r = getHitRect(e, rectBuffer, 2);
                        spawnAt(e, d[35], 3328, r[0], r[1], facesLeft(e) ? Config.halfTurn : 0);
                    }
                } else if (control && (upPressed || upLeftPressed || upRightPressed) && setModeState(e, 131072, 200)) {
                    setSpeedY(e, -JUMP);
                }
            }
            advance(e, false, true);
            if (s[18] == 65536 && !isGrounded(e)) setModeState(e, 131072, 203);
            break;
        case 131072:
            if (s[19] != 202) {
                setSpeedX(e, right ? WALK : left ? -WALK : 0);
                if (left || right) setFacingLeft(e, left);
            }
            advance(e, false, true);
            if (s[13] >= 0 && isGrounded(e)) {
                land(e);
                setModeState(e, 65536, s[19] == 203 ? 4 : 0);
            } else if (s[13] >= 0 && s[19] != 203) setState(e, 203);
            else if (s[13] > 0 && (left || right)) EntityUtils.tryPlaceAdjacent(e);
            break;
        case 458752:
            advance(e, false, true);
            if (isGrounded(e)) land(e);
            if (s[21] == DYING_TICKS) Game.setActiveIndex(25);
            break;
        }
        // the camera follows at the lowest priority: camera zones and doors win
        aimCamera(e, 0);
        animate(e);
        return true;
    }

    /** Asks for the camera on e, placed as a door and a restore place it. */
    private static void aimCamera(Object[] e, int mode) {
        Game.saveCameraState(((int[]) e[0])[7] - ScreenLayout.cameraOffsetX,
                ((int[]) e[0])[8] - ScreenLayout.cameraOffsetY - (ScreenLayout.cameraOffsetY >> 1), 16, mode, 0);
    }

    /**
     * The boss of type 87: BOSS_HEALTH hit points. It faces the hero and walks at it while more
     * than 60 px away, fires at it every 30 ticks (kind 4, as the other boss) and knocks it back
     * on contact. The hero's attack and shots take hitDamage, 8 ticks apart; beaten, it ends
     * (defeatBoss).
     */
    static boolean handleBossEvent(Object[] e, int evt, int p1, int p2) {
        switch (evt) {
        case -2:
        case -1:
            setFlag(e, 32768);
            setHealth(e, BOSS_HEALTH);
            setModeState(e, 65536, 0);
            return true;
        case 1001:
        case 1002:
        case 1017:
            hurt(e);
            return true;
        case 0:
            break;
        default:
            return true;
        }
        if (cooldown(e) > 0) setCooldown(e, cooldown(e) - 1);
        tickTimers(e);
        if (((int[]) player[0])[19] == 14 && intersects((int[]) e[9], getHitRect(player, rectBuffer, 0))) hurt(e);
        if (isDead(e)) return true;
        int dx = centerX(player) - centerX(e);
        updateTargetInfo(e, player);
        setSpeedX(e, dx > 60 ? 768 : dx < -60 ? -768 : 0);
        advance(e, false, true);
        if (((int[]) e[0])[21] % 30 == 0)
            spawnAt(e, 4, 1536, centerX(e), centerY(e), angleBetween(centerX(e), centerY(e), centerX(player), centerY(player)));
        if (intersects((int[]) e[9], (int[]) player[9]))
            sendEvent(player, 1006, 125, dx < 0 ? -2048 : 2048, -4352, e);
        animate(e);
        return true;
    }

    /** One hit on the boss unless it is cooling down. */
    private static void hurt(Object[] e) {
        if (cooldown(e) > 0) return;
        addHealth(e, -hitDamage);
        onHit(e);
        setCooldown(e, 8);
        if (getHealth(e) <= 0) defeatBoss(e);
    }

    /**
     * Items (type 8), taken when the hero touches one: kind placement[6] 0 (or none) heals a
     * quarter of the hero's health, another kind is the weapon the HUD shows ([6][35]) with
     * placement[7] (10 without) more shots ([6][36]).
     */
    static boolean handleItemEvent(Object[] e, int evt, int p1) {
        if (evt == -1) setFlag(e, 32768);
        if (evt != 0 || !touchesHero(e)) return true;
        int[] p = (int[]) e[7];
        int[] d = (int[]) player[6];
        if (p.length < 7 || p[6] == 0) {
            setHealth(player, Math.min(HERO_HEALTH, getHealth(player) + HERO_HEALTH / 4));
        } else {
            d[35] = p[6];
            d[36] += p.length > 7 ? p[7] : 10;
        }
        hudChanged = true;
        deactivate(e);
        return true;
    }

    /** e overlaps the living hero. */
    private static boolean touchesHero(Object[] e) {
        return ((int[]) player[0])[18] != 458752 && intersects((int[]) e[9], (int[]) player[9]);
    }

    /**
     * Projectiles (type 88, made by spawnAt) fly until a solid tile, the edge of the active area
     * or 40 ticks. A shot of the hero (link 0) hurts the first enemy it meets (1001), any other
     * shot the hero (1003).
     */
    static boolean handleProjectileEvent(Object[] e, int evt, int p1) {
        if (evt == -1) setFlag(e, 32768);
        if (evt != 0) return true;
        advance(e, false, false);
        int[] b = (int[]) e[9];
        if (((Object[][]) e[8])[0] == player) {
            for (int i = 0; entities[i] != null && !isDead(e); i++)
                if (isTargetable(entities[i]) && intersects(b, (int[]) entities[i][9])) {
                    sendEvent(entities[i], 1001, 0, 0, 0, e);
                    deactivate(e);
                }
        } else if (touchesHero(e)) {
            sendEvent(player, 1003, 100, 0, 0, e);
            deactivate(e);
        }
        if (((int[]) e[0])[21] > 40 || tileAtPoint(centerX(e), centerY(e)) >= 12 || !isInActiveArea(e)) deactivate(e);
        return true;
    }

    /** Cutscene records (type -13) play their animation and are removed at its end. */
    static boolean handleCutsceneEvent(Object[] e, int evt) {
        if (evt == 0 && animationFinished(e)) deactivate(e);
        return true;
    }

    /**
     * Effects (type 12). With option 2 renderEntity draws one over its link 0, the record
     * placement[6] names (itself without one); the effect ends with that record.
     */
    static boolean handleEffectEvent(Object[] e, int evt) {
        Object[][] links = (Object[][]) e[8];
        int[] p = (int[]) e[7];
        if (evt == -1) {
            setFlag(e, 32768);
            links[0] = p.length > 6 ? getEntity(p[6]) : null;
            if (links[0] == null) links[0] = e;
        }
        if (evt == 0 && isDead(links[0])) deactivate(e);
        return true;
    }

    /**
     * Switches (type 67): the hero's attack turns one on (state 1, drawn as variant 1) once, and
     * it fires the record placement[6] names, as a relay trigger fires its receiver (1004).
     */
    static boolean handleSwitchEvent(Object[] e, int evt) {
        if (evt == -1) setFlag(e, 32768);
        if (evt == 0 && ((int[]) e[0])[19] == 0 && ((int[]) player[0])[19] == 14
                && intersects((int[]) e[9], getHitRect(player, rectBuffer, 0))) {
            setState(e, 1);
            int[] p = (int[]) e[7];
            Object[] target = p.length > 6 ? getEntity(p[6]) : null;
            if (target != null) sendEvent(target, 1004, 0, 0, 0, e);
        }
        return true;
    }

    /**
     * Type 70, the pickups the results screen counts (Game.parseScript adds one to the total
     * for each): taken on touch for one point on the hero's [6][10].
     */
    static boolean handleHazardEvent(Object[] e, int evt) {
        if (evt == -1) setFlag(e, 32768);
        if (evt == 0 && touchesHero(e)) {
            ((int[]) player[6])[10]++;
            deactivate(e);
        }
        return true;
    }

    /** Markers (type -7), for every event: kept over the top of their link 0, gone with it. */
    static boolean handleMarkerEvent(Object[] e) {
        Object[] owner = ((Object[][]) e[8])[0];
        if (isDead(owner)) deactivate(e);
        else setPosition(e, centerX(owner), ((int[]) owner[9])[1]);
        return true;
    }

    /** Spawners (type -8), each tick: every 30 ticks a projectile of kind s6[7] the way it faces. */
    static void updateSpawner(Object[] e) {
        if (((int[]) e[0])[21] % 30 == 0)
            spawnAt(e, ((int[]) e[6])[7], 1536, ((int[]) e[0])[7], centerY(e), facesLeft(e) ? Config.halfTurn : 0);
    }

    /** Type -4 once its Route has stopped: the effect is over. */
    static void onRouteFinished(Object[] e) {
        deactivate(e);
    }

    /** Draws e, but not on the odd ticks of its hit flash. */
    private static void drawFlashing(Object[] e) {
        if ((((int[]) e[0])[FLASH] & 1) == 0) draw(e);
    }

    /** Draws a cutscene record (type -13). */
    static void drawCutscene(Object[] e) {
        draw(e);
    }

    /** Draws an enemy (type 11), blinking while hit. */
    static void drawEnemy(Object[] e) {
        drawFlashing(e);
    }

    /** Draws a type 36 record, blinking while hit. */
    static void drawConditional(Object[] e) {
        drawFlashing(e);
    }

    /** Draws an elevator (type 13). */
    static void drawUnit(Object[] e) {
        draw(e);
    }

    /** Draws the boss of type 87, blinking while hit. */
    static void drawBoss(Object[] e) {
        drawFlashing(e);
    }

    /** Draws a steering agent (type 32), in the variant refreshVariant chose. */
    static void drawSteeringAgent(Object[] e) {
        draw(e);
    }

    /** Draws a switch (type 67): variant 0 off, 1 on. */
    static void drawSwitch(Object[] e) {
        setVariant(e, ((int[]) e[0])[19]);
        draw(e);
    }

    /** Draws a type 62 record. */
    static void drawModeEntity(Object[] e) {
        draw(e);
    }

    /** Draws a relay trigger (type 3) with action 73: the marker sprite blinking over its zone. */
    static void drawEffect(Object[] e) {
        if (Game.frameCounter % 4 < 2)
            Game.fonts[10].drawFrame(Config.graphics, 8, centerX(e) - Route.layerStates[0][13],
                    ((int[]) e[9])[1] - Route.layerOffsetY(0), 0, 0, 0);
    }
}
