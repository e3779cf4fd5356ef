/**
 * Runs the actors of a level in 8.8 fixed-point world coordinates. Each Actor is built from a
 * short[] placement record by init and then initStats, and it joins the linked lists in
 * layerLists. Every step, counted as 50 ms, updateActorPhysics moves it, renderActors draws it,
 * and updateAI runs its per-type behaviour. A move sweeps the actor's box and queues contacts with
 * other actors and with the polyline shapes of type-12 actors in pendingCollisions.
 * collideSegment, resolvePending and handleMove settle those contacts before applyMove commits the
 * position. States come from GameCanvas.actionTable rows through setState and updateTimers, and
 * damage and notices go through onHit.
 */
class Actor implements Combatant {

    /**
     * Placement id taken from data[1]. findById, findActor and the collision tags look an actor up
     * by it, and a tag keeps it in the bits from 17 upwards.
     */
    int id;
    int state;
    /**
     * Placement record. [1] is the id, [2] and [3] the pixel position, [4] the start flags and [6]
     * the first animation. The later slots are read per type, for example data[7] as a type-12
     * shape index or data[8] to [10] as a type-13 zone's subtype and arguments.
     */
    short[] data;
    /**
     * World position in 8.8 fixed point, at the feet: computeBox puts the box above it. For
     * example, placement x 100 gives posX 25600, and renderActors rounds it back with +128 >> 8.
     */
    int posX;
    int posY;
    /**
     * Signed look-ahead used by the patrol checks: 3328, which is 13 px in 8.8, to the side the
     * actor faces.
     */
    private int sightOffset;
    int prevX;
    int prevY;
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    /**
     * Displacement planned for this step, in 8.8. updateActorPhysics fills it from velocity, the
     * collision passes rewrite it, and applyMove adds it to the position.
     */
    public int moveDx;
    public int moveDy;
    /**
     * Velocity in 8.8. accelerateX adds accel * 50 / 1000 per step, and GameCanvas.mulFixed(velX,
     * 12) turns it into the step's displacement.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int pushX;
    public int pushY;
    public int knockX;
    public int knockY;
    /**
     * State queued to follow the current one, or -1. updateTimers prefers it to the table's
     * follow-up column, and setState clears it.
     */
    private int nextTargetId = -1;
    int prevState = -1;
    /**
     * Slope angle of the ground edge last stood on, folded by collideSegment into the range of a
     * floor direction. applyState passes it to setVelocityByAngle.
     */
    int lane = -1;
    /**
     * posY saved when the hero enters state 3, 101 or a blocking state. handleMove measures fall
     * damage from it.
     */
    private int startY = 0;
    int health;
    int maxHealth;
    private int attackDamage;
    /**
     * Sort key of draw list 4, smallest first: 50 by default and 60 for the hero, so the hero is
     * drawn after the others.
     */
    private int radius;
    /**
     * Sort key of active list 3, which also gates the step. Below 200 the actor collides, below
     * 10000 it moves and up to 10000 it thinks. initStats gives 50, 10000 for placement flag 0x80
     * and 10001 for type-12 shapes.
     */
    private int sortKey;
    /**
     * Aim band that playAnim reads in hero states 106 and 108 to pick the firing animation.
     */
    public int aimBand;
    /**
     * Facing angle in degrees for the hero's firing cone in findNearestTarget; -1 turns the cone
     * test off.
     */
    public int facing;
    private int relAngle;
    public Actor owner;
    /**
     * Heads of five doubly linked lists threaded through nextInList and prevInList. create puts
     * every actor into 1. activate puts live ones into 3, ordered by sortKey and walked by
     * physics, AI and collisions. renderActors draws list 4 in radius order.
     */
    static Actor[] layerLists = new Actor[5];
    /**
     * Milliseconds in the current state, reset by applyState and raised by 50 per updateTimers
     * call.
     */
    int stateTimer;
    int idleTimer;
    /**
     * Row group of GameCanvas.actionTable for this type, set on event 3, or -1 for no table.
     */
    int animSet = -1;
    /**
     * Index of the action-table row of the current state, or -1 when the state has no row.
     */
    private int animIndex = -1;
    private int phase = -1;
    /**
     * Bitmask over actor types (bit 1L << type) that findTarget and findNearestTarget accept.
     * findTarget resets it to 0, so a caller must set it before every call.
     */
    public static long targetMask = 0L;
    /**
     * Scratch reference in findTarget. It is pointed at the candidate's own screenBox rather than
     * copied into.
     */
    private static int[] tmpBox = new int[4];
    private static int[] viewBox = new int[4];
    /**
     * Per-type stats used when GameCanvas.saveSlot is 1, with configB otherwise: rows of {type,
     * health, damage, 0}. For example, type 2 gets 600 health and 20 damage here, or 650 and 30
     * from configB.
     */
    private static short[][] configA = {{0, 200, 0, 0}, {1, 50, 10, 0}, {3, 20, 10, 0}, {4, 20, 20, 0}, {2, 600, 20, 0}};
    private static short[][] configB = {{0, 150, 10, 0}, {1, 60, 20, 0}, {3, 25, 15, 0}, {4, 30, 25, 0}, {2, 650, 30, 0}};
    /**
     * Time the hero was last inside a subtype-17 zone. Once it is non-zero, leaving the zone
     * removes it.
     */
    private long lastHitTime;
    /**
     * Lets a subtype-0 zone end the level. Every subtype-21 zone clears it on its own tick.
     */
    public static boolean triggerArmed = false;
    private int stepCount;
    private int segmentCount;
    /**
     * Per-piece drift of a type-51 debris actor, added to offsets for four steps and then dropped.
     */
    private int[][] drift;
    private int[][] offsets;
    private int subState;
    /**
     * While false, subtype-21 zones do not fire. A type-2 boss clears it in state 0 and sets it
     * again when it reaches state -2.
     */
    public static boolean canAct = true;
    /**
     * System.currentTimeMillis() of the last decision. Behaviours compare it with 1000 to 3000 ms
     * delays, and writing a future time delays the next decision.
     */
    private long actionTimer;
    /**
     * x that ends a dash: a type-2 boss stops in state 5 once it passes it, and a type-3 dive in
     * state 2.
     */
    private int limitX;
    /**
     * Patrol limits in 8.8. 999999 and -999999 mean not yet measured, which makes updateBounds
     * run. Type 3 takes them from a type-24 zone, and flag 0x80 sets an unlimited range.
     */
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    /**
     * Set every step to whether GameCanvas.isInBounds accepts the actor's world box, before the
     * animation advances.
     */
    boolean seesPlayer;
    /**
     * Half-pixel (128) nudges per box corner. Corners 0 and 2 are left and move right, 1 and 3 are
     * right and move left, and bottom corners 0 and 1 go up by dyOffsets.
     */
    private static int[] dxOffsets = {128, -128, 128, -128};
    private static int[] dyOffsets = {-128, -128, 128, 128};
    /**
     * Set by collideSegment when the hero, not standing on anything, meets a near-vertical edge on
     * that side.
     */
    boolean hitLeft;
    boolean hitRight;
    /**
     * Sign per box edge index, used by resolvePending to stop one unit short of the other box: +1
     * for the left and top edges, -1 for the right and bottom.
     */
    private static final short[] signs = {1, 1, -1, -1};
    /**
     * Result of findLinkedSegment: the shape whose endpoint matched, and the edge index to
     * continue on.
     */
    private static Actor foundTarget;
    private static int foundIndex;
    /**
     * Static scratch shared by followLinkedSegment and findLinkedSegment: the shape actor, its
     * point array and the edge being followed.
     */
    private static Actor linkedActor;
    private static int shapeId;
    private static int[] shapeBounds;
    private static int shapeIndex;
    private static int shapeX1;
    public static int shapeY1;
    private static int shapeX2;
    private static int shapeY2;
    /**
     * Body box relative to posX/posY, in 8.8: {left, top, right, bottom}. Zone types 13 and 24 use
     * it differently in init.
     */
    int[] bounds;
    /**
     * Body box in world coordinates, stretched by this step's move on the side it moves to. All
     * zeros when the body has no size.
     */
    int[] worldBox;
    /**
     * Copy of the swept box taken before collision resolution. isOutsideView also reuses it as
     * scratch.
     */
    static int[] savedBox = new int[4];
    private static int[] probeBox = new int[4];
    /**
     * Output buffer of toWorldBox, overwritten on each call for this actor.
     */
    int[] screenBox;
    /**
     * Priority that collisionPriority stores on an actor the hero collides with.
     */
    private int pickPriority;
    /**
     * Contacts of this step: low bits from setBlocking (1 back, 4 front, 2 and 8 the vertical
     * sides), and the edge index from bit 17 upwards.
     */
    int flags;
    /**
     * Actor whose contact was recorded last this step, or -1. checkSegmentHit does not queue that
     * shape again.
     */
    int blockerId;
    /**
     * Actor stood on this step (a contact with bit 8), or -1. isLinked tests it.
     */
    int blockingObjId;
    /**
     * Copies of this step's contact fields, taken by saveBlockState before the fields are reset.
     * They describe what the actor touched last step.
     */
    int lastBlockingObj;
    int lastFlags;
    int lastBlockerId;
    int lastBlockDir;
    /**
     * Queue of contact tags for this step. Bit 0x10000 with edge index in the low 5 bits marks a
     * shape, 0x2000 with the priority marks an actor, and the id sits from bit 17. It holds at
     * most 19 entries.
     */
    private static int[] pendingCollisions = new int[20];
    private static int pendingCount = 0;
    /**
     * Actor the hero stood on, looked up by handleMove for edge contacts.
     */
    public static Actor lastBlocker = null;
    /**
     * Id of the last subtype-21 zone that changed section.
     */
    public static int lastTargetId;
    /**
     * Forward links, one per list in layerLists. inList records membership.
     */
    Actor[] nextInList;
    private Actor[] prevInList;
    boolean[] inList;
    int type;
    int renderX;
    int renderY;
    /**
     * Flag bits read here: 4096 gravity, 2048 frozen, 256 root motion, 1024 and 16384 collision
     * roles, 8192 landed. 0x2000000 means active, 0x4000000 removed and 0x8000000 locked against
     * activation.
     */
    int stateFlags;
    /**
     * Ledge data of a subtype-2 zone: [0] and [1] the floor shape and edge, [2] to [5] the wall
     * shape, edge and point, and [6] the lower neighbour y.
     */
    int[] attackInfo;
    Animator animator;
    /**
     * Milliseconds after a hit. onHit applies damage only while it is negative, and updateAI
     * lowers it by 50 per step.
     */
    private int cooldown;

    /**
     * Starts an actor unplaced; init and initStats fill it from a placement.
     */
    Actor() {
        int[] zeros = {0, 0, 0, 0};
        lastHitTime = 0L;
        stepCount = 0;
        segmentCount = 0;
        subState = 0;
        // Sentinel pair: a patrol range that no position can satisfy until updateBounds or
        // initStats widens it.
        minX = 999999;
        maxX = -999999;
        minY = 999999;
        maxY = -999999;
        seesPlayer = false;
        hitLeft = false;
        hitRight = false;
        bounds = new int[4];
        worldBox = new int[4];
        screenBox = new int[4];
        blockerId = -1;
        blockingObjId = -1;
        lastBlockingObj = -1;
        lastBlockerId = -1;
        nextInList = new Actor[5];
        prevInList = new Actor[5];
        inList = new boolean[5];
        cooldown = -1;
    }

    /**
     * One step of all active actors in list 3. It integrates the motion, sweeps and resolves
     * collisions, and commits the move. It then runs the AI, refreshes seesPlayer and advances the
     * animation. The argument is not read.
     */
    static void updateActorPhysics(int i) {
        // The hero ticks its own logic first, so the list walk sees its state for this step.
        GameCanvas.hero.tick();
        Actor next;
        for (Actor actor = layerLists[3]; actor != null; actor = next) {
            // next is read before the step, because setDead can unlink the actor from list 3
            // during it.
            next = actor.nextInList[3];
            // Skips actors flagged 0x40000000 and actors that are not active (0x2000000).
            if ((actor.stateFlags & 0x40000000) == 0 && (actor.stateFlags & 0x2000000) != 0) {
                // sortKey 10000 and 10001 actors never move; they only collide, think or animate
                // by the checks below.
                if (actor.sortKey < 10000) {
                    if (!actor.hasFlag(2048)) {
                        // gravity
                        int gravity = 128000;
                        // Gravity is 128000, which is 500 << 8, and 320000 for the hero. The hero
                        // loses 8192 here, so the landed flag stays only when this step's
                        // collisions set it again.
                        if (actor.hasFlag(4096)) {
                            if (actor.type == 0) {
                                gravity = 320000;
                                actor.clearFlag(8192);
                            }
                            actor.accelY = gravity;
                        }
                        if (actor.type == 0) {
                            GameCanvas.hero.integrateMotion();
                        } else {
                            // 50 ms step: velocity gains accel * 50 / 1000, and the move gains
                            // half accel * t². With accelY 128000, velY grows by 6400 and the
                            // extra term is 128000 * 2500 / 2 / 1000000 = 160, just over half a
                            // pixel.
                            if (actor.accelX != 0) {
                                actor.accelerateX(actor.accelX);
                                actor.moveDx = GameCanvas.mulFixed(actor.velX, 12) + (actor.accelX * 50 * 50 >> 1) / 1000 / 1000;
                            } else {
                                actor.moveDx = GameCanvas.mulFixed(actor.velX, 12);
                            }
                            if (actor.accelY != 0) {
                                actor.accelerateY(actor.accelY);
                                actor.moveDy = GameCanvas.mulFixed(actor.velY, 12) + (actor.accelY * 50 * 50 >> 1) / 1000 / 1000;
                            } else {
                                actor.moveDy = GameCanvas.mulFixed(actor.velY, 12);
                            }
                        }
                        // Root motion. offsetX/offsetY hold the frame offset of the last sync, so
                        // only the change since then is added to the move.
                        if (actor.hasFlag(256)) {
                            actor.moveDx += (actor.getAnimOffsetX() << 8) - actor.offsetX;
                            actor.moveDy += (actor.getAnimOffsetY() << 8) - actor.offsetY;
                        }
                        // Sweeps the world box by the planned move before the collision tests use
                        // it.
                        actor.updateWorldBox(actor.moveDx, actor.moveDy, false);
                    }
                }
                // Collisions run for actors with flag 1024 or 16384 that are not frozen and have
                // sortKey below 200.
                if (actor.hasFlag(17408) && !actor.hasFlag(2048) && actor.sortKey < 200) {
                    System.arraycopy(actor.worldBox, 0, savedBox, 0, actor.worldBox.length);
                    // Copies this step's contact fields into the last* fields and clears them and
                    // the queue.
                    actor.saveBlockState();
                    boolean again;
                    do {
                        actor.resolveCollisions();
                    } while (again = actor.resolvePending());
                }
                if (actor.sortKey < 10000) {
                    // Commits moveDx/moveDy after the collision passes have trimmed them.
                    actor.applyMove();
                }
                if (actor.sortKey < 10001) {
                    actor.updateAI();
                }
                if (actor.animator != null) {
                    // The flag is computed on the moved position, before the frame advances.
                    actor.seesPlayer = GameCanvas.isInBounds(actor.toWorldBox(actor.bounds));
                    actor.syncAnim();
                }
            }
        }
    }

    /**
     * Draws list 4 in radius order. Positions are rounded to the nearest pixel and made relative
     * to the camera. The argument is not read.
     */
    static void renderActors(int i) {
        for (Actor actor = layerLists[4]; actor != null; actor = actor.nextInList[4]) {
            if (actor.type == 51) {
                // Debris draws frame 0 once per piece, shifted by its 8.8 offset. For example,
                // posX 25728 rounds to (25856 >> 8) = 101 px.
                int x = (actor.posX + 128 >> 8) - GameCanvas.cameraX;
                int y = (actor.posY + 128 >> 8) - GameCanvas.cameraY;
                for (int k = 0; k < actor.segmentCount; k++) {
                    actor.animator.sheet.drawFrame(GameCanvas.graphics, 0, x + (actor.offsets[k][0] >> 8), y + (actor.offsets[k][1] >> 8), 0, 0, 0);
                }
            } else if (actor.animator != null) {
                int x = (actor.posX + 128 >> 8) - GameCanvas.cameraX;
                int y = (actor.posY + 128 >> 8) - GameCanvas.cameraY;
                // Root-motion actors have moved by the frame offset, so it is taken off again to
                // keep the sprite where it was drawn.
                if (actor.hasFlag(256)) {
                    x -= actor.offsetX + 128 >> 8;
                    y -= actor.offsetY + 128 >> 8;
                }
                if (actor.type != 13) {
                    actor.animator.x = x;
                    actor.animator.y = y;
                } else {
                    // Type-13 zones are drawn data[10] px to the right.
                    actor.animator.x = x + actor.data[10];
                    actor.animator.y = y;
                }
                // Remembered for shiftOnScreen, which works from the screen position.
                actor.renderX = x;
                actor.renderY = y;
                actor.animator.draw();
            }
        }
    }

    /**
     * Empties all five lists through removeFromList, so every actor's links and inList entries are
     * cleared.
     */
    static void tickAll() {
        for (int i = 0; i < 5; i++) {
            clearList(i);
        }
    }

    /**
     * Removes the head until the list is empty.
     */
    static void clearList(int i) {
        while (layerLists[i] != null) {
            layerLists[i].removeFromList(i);
        }
    }

    /**
     * Inserts before the first entry whose key is not smaller: radius in list 4, sortKey in list
     * 3, and at the tail elsewhere. Equal keys go in front, so a radius-50 actor lands ahead of
     * existing radius-50 ones and before the hero (60).
     */
    static void insertIntoList(Actor actor, int i) {
        actor.inList[i] = true;
        Actor prev = null;
        Actor cur;
        for (cur = layerLists[i]; cur != null; cur = cur.nextInList[i]) {
            boolean flag;
            if (i == 4) {
                flag = actor.radius > cur.radius;
            } else {
                flag = i == 3 ? actor.sortKey > cur.sortKey : true;
            }
            if (!flag) {
                break;
            }
            prev = cur;
        }
        actor.prevInList[i] = prev;
        actor.nextInList[i] = cur;
        if (prev == null) {
            layerLists[i] = actor;
        } else {
            prev.nextInList[i] = actor;
        }
        if (cur != null) {
            cur.prevInList[i] = actor;
        }
    }

    /**
     * Only for an actor that is in list i. With no previous link it takes over the list head.
     */
    final void removeFromList(int i) {
        if (prevInList[i] != null) {
            prevInList[i].nextInList[i] = nextInList[i];
        } else {
            layerLists[i] = nextInList[i];
        }
        if (nextInList[i] != null) {
            nextInList[i].prevInList[i] = prevInList[i];
        }
        inList[i] = false;
        nextInList[i] = null;
        prevInList[i] = null;
    }

    /**
     * Linear search of list 1 for the first actor with id i, or null.
     */
    private static Actor findById(int i, int j) {
        for (Actor actor = layerLists[1]; actor != null; actor = actor.nextInList[1]) {
            if (actor.id == i) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Copies the id, the 8.8 position and the start flags from the placement and resets
     * root-motion offsets. Type 0 with data[7] == 0 becomes the camera target. Zones 13 and 24
     * return before loadSprite and so start without an animator.
     */
    public final void init(int i, short[] data) {
        type = i;
        this.data = data;
        id = data[1];
        posX = this.data[2] << 8;
        posY = this.data[3] << 8;
        stateFlags = this.data[4];
        offsetX = 0;
        offsetY = 0;
        switch (type) {
            case 0:
                if (this.data[7] == 0) {
                    GameCanvas.setCameraTarget(this, true);
                }
                break;
            // Type 8 box relative to the feet, its size data[9] x data[10] px.
            case 8:
                bounds[0] = 0;
                bounds[1] = 0;
                bounds[2] = this.data[9] << 8;
                bounds[3] = this.data[10] << 8;
                break;
            case 13:
                // Type-13 bounds start as {x, y, width, height} in world 8.8, and loadBounds later
                // makes them relative {0, 0, w, h}.
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = this.data[6] << 8;
                bounds[3] = this.data[7] << 8;
                return;
            case 24:
                // Type-24 zones keep an absolute world rectangle, which type-3 actors test in
                // initStats.
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (this.data[5] << 8);
                bounds[3] = posY + (this.data[6] << 8);
                return;
            default:
                break;
        }
        loadSprite();
    }

    /**
     * sheetIndexByType maps a type to a spriteCache index. -1, or a type beyond the table, means no
     * sprite.
     */
    final SpriteSheet loadSprite() {
        SpriteSheet spritesheet = null;
        // Marks the sheet as used in GameCanvas.levelFlags.
        short word0 = type < GameCanvas.sheetIndexByType.length ? GameCanvas.sheetIndexByType[type] : (short) -1;
        if (word0 >= 0) {
            spritesheet = GameCanvas.spriteCache[word0];
            GameCanvas.levelFlags |= (long) (1 << word0);
        }
        if (spritesheet != null) {
            // The animator starts at the rounded pixel position. Its transform takes the low three
            // placement flag bits, and bit 1 of those means facing left.
            animator = new Animator(spritesheet, posX + 128 >> 8, posY + 128 >> 8);
            animator.transform = data[4] & 7;
            if (data.length > 6 && animator != null) {
                // The placement's start animation plays looping (-1).
                animator.play(data[6], -1);
            }
        }
        return spritesheet;
    }

    /**
     * Leaves list 3 if active and always clears the active bit. With remove it is also marked
     * 0x4000000, loses 0x80, and is released to GameCanvas when flagged 0x80000000. onHit in this
     * class does nothing with notices 7 and 8.
     */
    final void setDead(boolean remove) {
        if ((stateFlags & 0x2000000) != 0) {
            onHit(this, 7, 0, 0, 0);
            removeFromList(3);
        }
        if (remove) {
            stateFlags |= 0x4000000;
            stateFlags &= ~0x80;
            onHit(this, 8, 0, 0, 0);
            if ((stateFlags & 0x80000000) != 0) {
                GameCanvas.releaseActor(this);
            }
        }
        stateFlags &= 0xfdffffff;
    }

    /**
     * Moves the drawn position up and left by delta, stopping at screen (64, 56), and sets the
     * world position from it. For example, renderX 66 with delta 4 gives 62 and is held at 64.
     * Flag 256 adds back the frame offset.
     */
    public final void shiftOnScreen(int x, int y, int delta) {
        renderX -= delta;
        if (renderX <= 64) {
            renderX = 64;
        }
        renderY -= delta;
        if (renderY <= 56) {
            renderY = 56;
        }
        int screenX = renderX;
        int screenY = renderY;
        if (hasFlag(256)) {
            screenX += offsetX + 128 >> 8;
            screenY += offsetY + 128 >> 8;
        }
        posX = (screenX + GameCanvas.cameraX) << 8;
        posY = (screenY + GameCanvas.cameraY) << 8;
    }

    /**
     * Does nothing while already active or locked (0x8000000). Otherwise it joins list 3 in
     * sortKey order, clears the removed mark, and with flag 0x400 also clears 0x20.
     */
    final void activate() {
        if ((stateFlags & 0xa000000) == 0) {
            stateFlags |= 0x2000000;
            stateFlags &= 0xfbffffff;
            insertIntoList(this, 3);
            if ((stateFlags & 0x400) != 0 && this instanceof Actor) {
                stateFlags &= ~0x20;
            }
            onHit(this, 6, 0, 0, 0);
        }
    }

    /**
     * Angles are in degrees, 0 along +x and growing towards -y, since velY is negated. They are
     * rescaled to 256 steps per turn: 135 degrees becomes 96, and a negative angle wraps by 360.
     * flip mirrors the x speed.
     */
    private void setVelocityFromAngle(boolean flip, int minAngle, int maxAngle, int speed) {
        int angle;
        if (maxAngle == minAngle) {
            angle = maxAngle;
        } else {
            angle = GameCanvas.randomRange(minAngle, maxAngle);
        }
        if (angle < 0) {
            angle += 360;
        }
        int scaled = (angle << 8) / 360;
        velX = GameCanvas.sinFixed(GameCanvas.QUARTER_TURN - scaled) * speed / 256;
        velY = -GameCanvas.sinFixed((angle << 8) / 360) * speed / 256;
        if (flip) {
            velX = -velX;
        }
    }

    /**
     * Per-type behaviour, skipped during a screen transition and for inactive actors. Timers run
     * first, so a state may change before the type's code reads it.
     */
    void updateAI() {
        if (GameCanvas.transitionTimer > 0) {
            return;
        }
        if ((stateFlags & 0x2000000) == 0) {
            return;
        }
        updateTimers();
        switch (type) {
            // Type 1 stands, patrols and shoots. State 20 is its dying state and -2 its removal,
            // and both skip the behaviour.
            case 1: {
                // velX is zero unless state 1 sets it later in this step.
                velX = 0;
                if (state != 20 && state != -2) {
                    if (seesPlayer && overlaps(toWorldBox(bounds), GameCanvas.hero.toWorldBox(GameCanvas.hero.bounds))) {
                        GameCanvas.hero.onHit(this, 0, 0, 0, attackDamage);
                    }
                    faceTarget();
                    // Vertical gap above 5120, which is 20 px.
                    boolean farVertically = Math.abs(posY - GameCanvas.hero.posY) > 5120;
                    // setState adds 8 to a type-1 animation while it is armed, so animations 8 and
                    // up mark the armed looks.
                    boolean armed = animator.animation >= 8;
                    switch (state) {
                        case 0:
                            // Decides at most every 2 s, or 3 s when armed. The timer restarts
                            // after each decision.
                            if (System.currentTimeMillis() - actionTimer > (armed ? 3000 : 2000)) {
                                if (!armed && (!seesPlayer || farVertically && GameCanvas.hero.isLinked())) {
                                    // Patrols only on the same ground shape as the hero. The break
                                    // skips the timer reset, so the check repeats next step.
                                    if (lastBlockingObj != GameCanvas.hero.lastBlockingObj) {
                                        break;
                                    }
                                    sightOffset = isFacingLeft() ? -3328 : 3328;
                                    // Patrol limits are measured once, on the first need.
                                    if (minX == 999999 && maxX == -999999) {
                                        updateBounds();
                                    }
                                    // Starts walking only if the point 13 px ahead is inside the
                                    // limits and the hero is more than 6 px (1536) away.
                                    if (sightOffset + posX > minX && sightOffset + posX < maxX
                                            && Math.abs(posX - GameCanvas.hero.posX) > 1536) {
                                        setState(1);
                                    }
                                } else if (seesPlayer) {
                                    boolean blocked = false;
                                    // Unarmed, it does not shoot across more than 20 px of height.
                                    if (farVertically && !armed) {
                                        break;
                                    }
                                    // line of sight from this actor to the hero against the terrain
                                    Actor segment = layerLists[3];
                                    // Sight runs from 36 px above its feet (eyeY) to 35 px above
                                    // the hero's, both in pixels.
                                    int heroX = GameCanvas.hero.posX >> 8;
                                    int heroY = GameCanvas.hero.posY - 8960 >> 8;
                                    int eyeY = posY - 9216 >> 8;
                                    while (segment != null && !blocked) {
                                        if (segment.type == 12) {
                                            short shape = segment.data[7];
                                            int[] points = GameCanvas.tileRows[shape];
                                            if (points.length < 4) {
                                                segment = segment.nextInList[3];
                                                continue;
                                            }
                                            // A polyline of n points stored as x,y pairs has n - 1
                                            // edges: (2n - 2) / 2.
                                            int count = points.length - 2 >> 1;
                                            for (int k = 0; k < count && !blocked; k++) {
                                                int offset = k << 1;
                                                int eyeX = posX >> 8;
                                                int x1 = segment.posX + points[offset] >> 8;
                                                int y1 = segment.posY + points[offset + 1] >> 8;
                                                int x2 = segment.posX + points[offset + 2] >> 8;
                                                int y2 = segment.posY + points[offset + 3] >> 8;
                                                boolean crosses = false;
                                                // Intersection of the two infinite lines by
                                                // determinants. Parallel lines (det 0) never block,
                                                // and the point must lie inside both segments'
                                                // bounding ranges.
                                                int det = (heroX - eyeX) * (y1 - y2) - (heroY - eyeY) * (x1 - x2);
                                                if (det != 0) {
                                                    int ix = ((x1 - x2) * (heroX * eyeY - heroY * eyeX)
                                                            - (heroX - eyeX) * (x1 * y2 - y1 * x2)) / det;
                                                    int iy = ((y1 - y2) * (heroX * eyeY - heroY * eyeX)
                                                            - (heroY - eyeY) * (x1 * y2 - y1 * x2)) / det;
                                                    if ((ix >= heroX && ix <= eyeX || ix >= eyeX && ix <= heroX)
                                                            && (ix >= x1 && ix <= x2 || ix >= x2 && ix <= x1)
                                                            && (iy >= heroY && iy <= eyeY || iy >= eyeY && iy <= heroY)
                                                            && (iy >= y1 && iy <= y2 || iy >= y2 && iy <= y1)) {
                                                        crosses = true;
                                                    }
                                                }
                                                blocked = crosses;
                                            }
                                        }
                                        segment = segment.nextInList[3];
                                    }
                                    if (!blocked) {
                                        // A clear line lets it shoot (state 5). When the hero is
                                        // in state 102 at or below its height, it instead takes
                                        // state 4 with a 26 px tall box.
                                        if (armed) {
                                            setState(5);
                                        } else if (GameCanvas.hero.state == 102 && GameCanvas.hero.posY >= posY) {
                                            setState(4);
                                            height = 26;
                                            computeBox(bounds);
                                        } else if (!farVertically) {
                                            setState(5);
                                        }
                                    }
                                }
                                actionTimer = System.currentTimeMillis();
                            }
                            break;
                        case 1:
                            // Walking stops, with velocity zeroed and the timer restarted, on any
                            // of the listed checks. Otherwise it moves at 12800 (50 << 8) the way
                            // it faces.
                            sightOffset = isFacingLeft() ? -3328 : 3328;
                            if (seesPlayer && !farVertically || sightOffset + posX < minX || sightOffset + posX > maxX
                                    || Math.abs(posX - GameCanvas.hero.posX) > 1536
                                    || lastBlockingObj != GameCanvas.hero.lastBlockingObj) {
                                velX = 0;
                                setState(0);
                                actionTimer = System.currentTimeMillis();
                                break;
                            }
                            velX = isFacingLeft() ? -12800 : 12800;
                            break;
                        case 2:
                            // After 2 s it either takes state 6 or goes to state 3 with a 36 px
                            // box.
                            if (System.currentTimeMillis() - actionTimer > 2000L) {
                                if (seesPlayer && GameCanvas.hero.isLinked() && !farVertically && GameCanvas.hero.posY >= posY) {
                                    setState(6);
                                } else {
                                    setState(3);
                                    height = 36;
                                    computeBox(bounds);
                                }
                                actionTimer = System.currentTimeMillis();
                            }
                            break;
                        case 5:
                            // Shoots on the last frame, 14 px ahead and 22 px up: kind 8 at 30
                            // degrees when armed, otherwise kind 0 at 90.
                            if (animator.frame == animator.frameCount() - 1) {
                                if (armed) {
                                    spawnProjectile(8, 30, posX + (isFacingLeft() ? -3584 : 3584), posY - 5632, false, false);
                                } else {
                                    spawnProjectile(0, 90, posX + (isFacingLeft() ? -3584 : 3584), posY - 5632, false, false);
                                }
                            }
                            break;
                        case 6:
                            if (animator.frame == animator.frameCount() - 1) {
                                // Same shot from 13 px up.
                                spawnProjectile(0, 90, posX + (isFacingLeft() ? -3584 : 3584), posY - 3328, false, false);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (state == -2) {
                    // bounds[1] is negative, so this is halfway up the box: with a 36 px body, 18
                    // px above the feet.
                    spawnDebris(posX, posY + bounds[1] / 2, 6);
                }
                break;
            }
            // Type 2 is a boss. Contact hurts the hero except while dying, removed, or in states 8
            // and 9.
            case 2: {
                if (state != 20 && state != -2 && state != 8 && state != 9
                        && overlaps(toWorldBox(bounds), GameCanvas.hero.toWorldBox(GameCanvas.hero.bounds))) {
                    GameCanvas.hero.onHit(this, 0, 0, 0, attackDamage);
                }
                switch (state) {
                    case 0:
                        // Blocks subtype-21 exits while it waits.
                        canAct = false;
                        // actionTimer 0 means the fight has not started. The first time it is on
                        // screen with no boss registered, it registers, plays sound 6 and takes
                        // the arena rectangle from the type-35 actor's data (x, y, width, height
                        // in px).
                        if (actionTimer == 0L) {
                            setFlag(4096);
                            if (GameCanvas.bossActor == null && !isOutsideView(0)) {
                                GameCanvas.prepareBossFight();
                                GameCanvas.playSound(6);
                                GameCanvas.bossActor = this;
                                Actor arena = GameCanvas.findActor(35);
                                setState(11);
                                clearFlag(8);
                                GameCanvas.arenaRight = (GameCanvas.arenaLeft = arena.data[2]) + arena.data[5];
                                GameCanvas.arenaBottom = (GameCanvas.arenaTop = arena.data[3]) + arena.data[6];
                            }
                            // The wait starts only once some boss is registered, so an off-screen
                            // boss keeps retrying.
                            if (GameCanvas.bossActor != null) {
                                actionTimer = System.currentTimeMillis();
                            }
                            break;
                        }
                        // After 3 s in state 0 it goes to state 8.
                        if (System.currentTimeMillis() - actionTimer >= 3000L) {
                            setState(8);
                            actionTimer = System.currentTimeMillis();
                        }
                        break;
                    case 5:
                        // The dash ends once it passes limitX in its direction of travel, then it
                        // swipes (state 6).
                        if (velX < 0) {
                            if (posX < limitX) {
                                velX = 0;
                                setState(6);
                            }
                            break;
                        }
                        if (posX > limitX) {
                            velX = 0;
                            setState(6);
                        }
                        break;
                    case 6:
                        // On the middle frame the swipe hits boxes within a body box widened by 16
                        // px (4096).
                        if (animator.frame == animator.frameCount() / 2) {
                            int[] box = toWorldBox(bounds);
                            if (isFacingLeft()) {
                                box[0] -= 4096;
                            }
                            box[2] += 4096;
                            GameCanvas.playSound(13);
                            if (overlaps(box, GameCanvas.hero.toWorldBox(GameCanvas.hero.bounds))) {
                                GameCanvas.hero.onHit(this, 0, 0, 0, attackDamage);
                            }
                            break;
                        }
                        if (animator.isFinished()) {
                            setState(0);
                        }
                        break;
                    case 7:
                        if (animator.isFinished()) {
                            // Three shots 20 px ahead at heights of 30, 20 and 10 px.
                            spawnProjectile(7, 90, posX + (isFacingLeft() ? -5120 : 5120), posY - 7680, false, false);
                            spawnProjectile(7, 90, posX + (isFacingLeft() ? -5120 : 5120), posY - 5120, false, false);
                            spawnProjectile(7, 90, posX + (isFacingLeft() ? -5120 : 5120), posY - 2560, false, false);
                            setState(0);
                        }
                        break;
                    case 8:
                        if (animator.isFinished()) {
                            // Gravity comes back once the animation has ended.
                            setFlag(4096);
                        }
                        if (System.currentTimeMillis() - actionTimer >= 3000L) {
                            setState(9);
                            actionTimer = System.currentTimeMillis();
                            // nextInt() can be negative, so % 4 lies in -3..3 and >= 2 holds about
                            // one time in four.
                            if (GameCanvas.random.nextInt() % 4 >= 2) {
                                // In that case it jumps to a random pixel x up to 128 px right of
                                // the camera, mirrored when it falls within 30 px of the arena's
                                // left side or 16 px of its right. It is raised 43 px (11008) with
                                // gravity off, which leads state 9 to state 10.
                                posX = GameCanvas.randomRange(GameCanvas.cameraX, GameCanvas.cameraX + 128);
                                if (posX < GameCanvas.arenaLeft + 30 || posX > GameCanvas.arenaRight - 16) {
                                    posX = GameCanvas.cameraX + 128 - (posX - GameCanvas.cameraX);
                                }
                                posX = posX << 8;
                                posY -= 11008;
                                clearFlag(4096);
                                accelY = 0;
                            } else if (GameCanvas.random.nextInt() % 2 == 0) {
                                // Otherwise it stands 8 px inside the left or right screen edge
                                // with gravity kept, which leads state 9 to a dash.
                                posX = (GameCanvas.cameraX + 8) << 8;
                            } else {
                                posX = (GameCanvas.cameraX + 128 - 8) << 8;
                            }
                        }
                        break;
                    case 9:
                        if (animator.isFinished()) {
                            faceTarget();
                            if (!hasFlag(4096)) {
                                setState(10);
                            } else {
                                setState(5);
                                // The dash stops 18 px (4608) short of the hero's x, moving at
                                // 25600 (100 << 8).
                                limitX = GameCanvas.hero.posX;
                                velX = isFacingLeft() ? -25600 : 25600;
                                if (velX > 0) {
                                    limitX -= 4608;
                                } else {
                                    limitX += 4608;
                                }
                            }
                            actionTimer = System.currentTimeMillis();
                        }
                        break;
                    case 10:
                        if (animator.isFinished()) {
                            // Six shots 20 px to either side and 20 px up, at 115, 135 and 165
                            // degrees. The left group is mirrored through flag1.
                            spawnProjectile(7, 115, posX - 5120, posY - 5120, true, true);
                            spawnProjectile(7, 135, posX - 5120, posY - 5120, true, true);
                            spawnProjectile(7, 165, posX - 5120, posY - 5120, true, true);
                            spawnProjectile(7, 115, posX + 5120, posY - 5120, true, false);
                            spawnProjectile(7, 135, posX + 5120, posY - 5120, true, false);
                            spawnProjectile(7, 165, posX + 5120, posY - 5120, true, false);
                            setState(0);
                        }
                        break;
                    case 20:
                        velX = 0;
                        accelX = 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3: {
                // Type 3 hovers and drops shots. Out of view (seesPlayer false) it stops and
                // resets to state 0.
                if (!seesPlayer) {
                    velY = 0;
                    velX = 0;
                    setState(0);
                    break;
                }
                if (state != 20 && state != -2 && overlaps(toWorldBox(bounds), GameCanvas.hero.toWorldBox(GameCanvas.hero.bounds))) {
                    GameCanvas.hero.onHit(this, 0, 0, 0, attackDamage);
                    setState(1);
                    actionTimer = System.currentTimeMillis();
                }
                switch (state) {
                    // Starts chasing (state 1) when the hero is lower than a point 15 px (3840)
                    // above it.
                    case 0:
                        velY = 0;
                        velX = 0;
                        if (seesPlayer) {
                            if (posY - 3840 < GameCanvas.hero.posY) {
                                setState(1);
                            }
                            actionTimer = System.currentTimeMillis();
                        }
                        break;
                    case 1: {
                        // Drops a shot every 2 s while the hero is within 3 px horizontally and
                        // below it.
                        if (System.currentTimeMillis() - actionTimer > 2000L
                                && Math.abs(GameCanvas.hero.posX - posX) < 768 && posY < GameCanvas.hero.posY) {
                            spawnProjectile(7, 180, posX, posY, false, false);
                            actionTimer = System.currentTimeMillis();
                        }
                        // Bounces horizontally inside the patrol limits and between screen columns
                        // 10 and 118.
                        int screenX = (posX + 128 >> 8) - GameCanvas.cameraX;
                        if (posX < minX) {
                            velX = 12800;
                        } else if (posX <= maxX) {
                            if (screenX < 10 || posX < minX) {
                                velX = 12800;
                            } else if (screenX > 118 || posX > maxX) {
                                velX = -12800;
                            }
                        } else {
                            velX = -12800;
                        }
                        // Vertically it keeps inside minY..maxY, then between screen rows 30 and
                        // 45.
                        if (posY < minY) {
                            velY = 12800;
                        } else if (posY > maxY) {
                            velY = -12800;
                        } else if ((posY + 128 >> 8) - GameCanvas.cameraY < 30) {
                            velY = 12800;
                        } else if ((posY + 128 >> 8) - GameCanvas.cameraY > 45) {
                            velY = -12800;
                        }
                        // A zero speed on either axis is replaced by 12800, so it never hangs
                        // still in state 1.
                        if (velX == 0) {
                            velX = 12800;
                        }
                        if (velY == 0) {
                            velY = 12800;
                        }
                        break;
                    }
                    case 2:
                        if (!seesPlayer) {
                            setState(1);
                            actionTimer = System.currentTimeMillis();
                            break;
                        }
                        // The dive ends at limitX or at a height taken from the hero's box. The
                        // timer set 1.5 s ahead postpones the next shot.
                        if (velX > 0 && posX > limitX || velX < 0 && posX < limitX
                                || velY < 0 && posY < 0 + (GameCanvas.hero.bounds[1] >> 1)
                                || velY > 0 && posY > 0 + (GameCanvas.hero.bounds[1] >> 1)) {
                            setState(1);
                            actionTimer = System.currentTimeMillis() + 1500L;
                        }
                        break;
                    case 20:
                        // Dying: switches once to sheet 9, animation 6 played once. On frame 0
                        // with health left it hurts the hero, and at the end it leaves debris (if
                        // health is gone) and is removed.
                        if (animator.sheet != GameCanvas.spriteCache[9]) {
                            animator.setSheet(GameCanvas.spriteCache[9]);
                            animator.play(6, 1);
                            break;
                        }
                        if (animator.frame == 0 && health > 0) {
                            GameCanvas.hero.onHit(this, 0, 0, 0, attackDamage);
                            break;
                        }
                        if (animator.isFinished()) {
                            if (health <= 0) {
                                spawnDebris(posX, posY + bounds[1] / 2, 2);
                            }
                            setState(-2);
                        }
                        break;
                    default:
                        break;
                }
                // Faces right while moving right, otherwise left.
                if (velX > 0) {
                    setFacingLeft(false);
                    break;
                }
                setFacingLeft(true);
                break;
            }
            case 4: {
                // Type 4 charges. It faces the hero each step, and velX is set only in state 1.
                faceTarget();
                velX = 0;
                if (!seesPlayer) {
                    actionTimer = System.currentTimeMillis();
                    if (state == 1) {
                        setState(0);
                    }
                } else if (state != 20 && state != -2 && overlaps(toWorldBox(bounds), GameCanvas.hero.toWorldBox(GameCanvas.hero.bounds))) {
                    GameCanvas.hero.onHit(this, 0, 0, 0, attackDamage);
                    setState(20);
                }
                switch (state) {
                    case 0:
                        if (seesPlayer) {
                            // Charges on the hero's ground shape when the hero is inside the
                            // limits, within 128 px vertically, and 1 s has passed.
                            if (lastBlockingObj == GameCanvas.hero.lastBlockingObj && GameCanvas.hero.posX > minX
                                    && GameCanvas.hero.posX < maxX && Math.abs(GameCanvas.hero.posY - posY) < 128 << 8
                                    && System.currentTimeMillis() - actionTimer > 1000L) {
                                setState(1);
                            }
                            break;
                        }
                        if (minX == 999999 && maxX == -999999) {
                            updateBounds();
                        }
                        break;
                    case 1:
                        // Charges at 25600 (100 << 8) until the point 13 px ahead leaves the
                        // limits.
                        sightOffset = isFacingLeft() ? -3328 : 3328;
                        if (sightOffset + posX >= minX && sightOffset + posX <= maxX) {
                            velX = isFacingLeft() ? -25600 : 25600;
                            break;
                        }
                        setState(0);
                        actionTimer = System.currentTimeMillis();
                        break;
                    case 20:
                        // Four debris pieces on the last dying frame, once health is gone.
                        if (animator.frame == animator.frameCount() - 1 && health <= 0) {
                            spawnDebris(posX, posY + bounds[1] / 2, 4);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 6:
                if (state == 0) {
                    // Type 6: touching it heals the hero by 50 and plays sound 16. State 2 is set
                    // directly, without a table row, and removes it next step.
                    if (overlaps(toWorldBox(bounds), GameCanvas.hero.toWorldBox(GameCanvas.hero.bounds))) {
                        GameCanvas.hero.addHealth(50);
                        state = 2;
                        GameCanvas.playSound(16);
                    }
                    break;
                }
                if (state == 2) {
                    setDead(true);
                }
                break;
            case 8:
                // Type 8: while animation 0 shows, the focus actor's point inside the box collects
                // it if the hero lacks 0x8000000. It records the id and shows text 34 for 15, then
                // animation 1 plays once and 2 loops.
                if (animator.animation == 0) {
                    if (pointInBox(GameCanvas.focusActor.posX, GameCanvas.focusActor.posY, toWorldBox(bounds))
                            && (GameCanvas.hero.stateFlags & 0x8000000) == 0) {
                        animator.play(1, 1);
                        GameCanvas.markCollected(GameCanvas.collectedItems, id);
                        GameCanvas.showMessage(GameCanvas.getText(34), 15);
                    }
                    break;
                }
                if (animator.animation == 1 && animator.isFinished()) {
                    animator.play(2, -1);
                }
                break;
            case 13:
                // Type-13 zones act by subtype data[8]. Most test the hero's feet point against
                // the zone.
                switch (data[8]) {
                    case 0:
                        // Ends the level only while triggerArmed is set.
                        if (pointInBox(GameCanvas.hero.posX, GameCanvas.hero.posY, toWorldBox(bounds)) && triggerArmed) {
                            GameCanvas.exitReached = true;
                            GameCanvas.changeState(19);
                        }
                        break;
                    case 2:
                        // Ledge grab: the hero must be in state 116, or in 3 not entered from 115,
                        // and canGrab must accept the zone on side data[9]. The hero then gets
                        // event 30 with the zone's left or right edge and top.
                        if (GameCanvas.hero.state != 116 && (GameCanvas.hero.state != 3 || GameCanvas.hero.prevState == 115)
                                || !GameCanvas.hero.canGrab(toWorldBox(bounds), data[9] == 0, true)) {
                            break;
                        }
                        GameCanvas.hero.onHit(this, 30, screenBox[data[9] == 0 ? 0 : 2], screenBox[1], data[9]);
                        break;
                    case 4:
                        // Sends the hero event 33 with the zone's top.
                        if (pointInBox(GameCanvas.hero.posX, GameCanvas.hero.posY, toWorldBox(bounds))) {
                            GameCanvas.hero.onHit(this, 33, 0, screenBox[1], 0);
                        }
                        break;
                    case 17:
                        // The animator is made from sheet 8 on the first entry and loops data[9]
                        // while the hero is inside. Leaving stops it, and after an entry has
                        // happened leaving removes the zone.
                        if (!pointInBox(GameCanvas.hero.posX, GameCanvas.hero.posY, toWorldBox(bounds))) {
                            if (animator != null) {
                                animator.play(-1, -1);
                            }
                            if (lastHitTime > 0L) {
                                setDead(true);
                            }
                            break;
                        }
                        if (animator == null) {
                            animator = new Animator(GameCanvas.spriteCache[8], 0, 0);
                        }
                        lastHitTime = System.currentTimeMillis();
                        animator.play(data[9], -1);
                        break;
                    case 18:
                        if (pointInBox(GameCanvas.hero.posX, GameCanvas.hero.posY, toWorldBox(bounds))) {
                            // Entering removes the zone at once.
                            setState(-2);
                        }
                        break;
                    case 19:
                        // Sets flag 128 on every step.
                        setFlag(128);
                        if (pointInBox(GameCanvas.hero.posX, GameCanvas.hero.posY, toWorldBox(bounds))) {
                        }
                        break;
                    case 20:
                        // Loads level data[9] at entry data[10], both non-negative, and holds
                        // transitions for 11.
                        if (pointInBox(GameCanvas.hero.posX, GameCanvas.hero.posY, toWorldBox(bounds)) && (data[9] >= 0 && data[10] >= 0)) {
                            GameCanvas.setTargetLevel(data[9]);
                            GameCanvas.setTargetEntry(data[10]);
                            GameCanvas.loadLevel(data[9], data[10]);
                            GameCanvas.transitionTimer = 11;
                            GameCanvas.showMessage(GameCanvas.getText(34), 11);
                        }
                        break;
                    case 21:
                        // Section change when canAct allows, the hero stands on something and is
                        // inside. data[9] 0 takes levelTable columns 1 and 2 and turns the
                        // tutorial on, or removes the zone when skipped. Negative takes 3 and 4
                        // and resets progress. Positive takes 2 and 3 and unlocks actor data[10].
                        triggerArmed = false;
                        if (canAct && GameCanvas.hero.isLinked() && pointInBox(GameCanvas.hero.posX, GameCanvas.hero.posY, toWorldBox(bounds))) {
                            if (data[9] == 0) {
                                GameCanvas.nextSection = GameCanvas.levelTable[GameCanvas.levelIndex][1];
                                GameCanvas.nextEntry = GameCanvas.levelTable[GameCanvas.levelIndex][2];
                                GameCanvas.tutorialEnabled = true;
                                if (GameCanvas.skipTutorial) {
                                    setDead(true);
                                    break;
                                }
                            } else if (data[9] < 0) {
                                GameCanvas.nextSection = GameCanvas.levelTable[GameCanvas.levelIndex][3];
                                GameCanvas.nextEntry = GameCanvas.levelTable[GameCanvas.levelIndex][4];
                            } else {
                                GameCanvas.nextSection = GameCanvas.levelTable[GameCanvas.levelIndex][2];
                                GameCanvas.nextEntry = GameCanvas.levelTable[GameCanvas.levelIndex][3];
                                if (data[10] > 0) {
                                    GameCanvas.findActor(data[10]).stateFlags &= 0xf7ffffff;
                                }
                            }
                            if (data[9] < 0) {
                                GameCanvas.resetProgress();
                            }
                            // The section number is stored one lower in levelTable.
                            GameCanvas.nextSection++;
                            GameCanvas.changeState(12);
                            lastTargetId = id;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 50:
                updatePhase();
                break;
            case 51:
                switch (subState) {
                    case 0:
                        // Debris spreads for four steps, then drops drift and rises 9 px (2304)
                        // per step. Within 15 px of the screen top it is removed, adds its piece
                        // count to stats[1], and clears pickupActive.
                        if (stepCount >= 4) {
                            subState = 1;
                            drift = null;
                            break;
                        }
                        stepCount++;
                        for (int k = 0; k < segmentCount; k++) {
                            offsets[k][0] += drift[k][0];
                            offsets[k][1] += drift[k][1];
                        }
                        break;
                    case 1:
                        if ((posY + 128 >> 8) - GameCanvas.cameraY < 15) {
                            setDead(true);
                            GameCanvas.stats[1] += segmentCount;
                            GameCanvas.pickupActive = false;
                            GameCanvas.playSound(15);
                        }
                        posY -= 2304;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Counts the hit cooldown down by the 50 ms step.
        cooldown -= 50;
    }

    /**
     * A state with a non-zero duration (column 2, ms) ends after it, otherwise when the animation
     * finishes. Example: 500 ms ends on the 10th call. The next state is nextTargetId when queued,
     * else column 4 unless it is -1.
     */
    public final void updateTimers() {
        boolean flag = false;
        stateTimer += 50;
        idleTimer += 50;
        if (animIndex != -1 && getAnimParam(2) != 0) {
            if (stateTimer >= getAnimParam(2)) {
                flag = true;
            }
        } else if (animator != null && animator.isFinished()) {
            flag = true;
        }
        if (flag && nextTargetId != -1) {
            setState(nextTargetId);
            return;
        }
        if (flag && animIndex != -1 && getAnimParam(4) != -1) {
            setState(getAnimParam(4));
        }
    }

    /**
     * Column i of the current action row: 0 state, 1 animation, 2 duration in ms, 3 speed sign, 4
     * follow-up state. It needs animIndex != -1.
     */
    final int getAnimParam(int i) {
        return GameCanvas.actionTable[animSet][animIndex][i];
    }

    final void setState(int i) {
        // The hero holds 0x200000 in blocking states. Leaving them clears it and the knock-back,
        // except for state 3 entered from 2.
        if (type == 0) {
            if (isBlockingType(i)) {
                setFlag(0x200000);
            }
            if (!isBlockingType(i) && (i != 3 || state != 2)) {
                clearFlag(0x200000);
                knockX = 0;
                knockY = 0;
            }
            // Fall height is measured from where these states start.
            if (i == 3 || i == 101 || isBlockingType(i)) {
                startY = posY;
            }
        }
        nextTargetId = -1;
        applyState(i);
        if (animIndex != -1) {
            int j = getAnimParam(1);
            // An armed type 1 uses the animation 8 higher. Without the tutorial, the hero always
            // plays animation 5.
            if (type == 1 && animator.animation >= 8) {
                j += 8;
            } else if (!GameCanvas.tutorialEnabled && type == 0) {
                j = 5;
            }
            int k;
            // Plays once (1) when the duration is 0 with a follow-up, or negative; otherwise it
            // loops (-1).
            if (getAnimParam(2) == 0 && getAnimParam(4) != -1 || getAnimParam(2) < 0) {
                k = 1;
            } else {
                k = -1;
            }
            // Animation codes: -2 sets flag 8, -3 clears it, and -4 keeps the current animation.
            // Any other code plays, except that -1 does nothing while flag 8 is clear.
            if (j == -2) {
                stateFlags |= 8;
            } else if ((stateFlags & 8) == 0 || j == -1) {
                if (j == -3) {
                    stateFlags &= ~8;
                } else if (j != -4) {
                    playAnim(j, k);
                }
            } else {
                playAnim(j, k);
            }
        }
        // State -2 removes the actor, setting flag 8 first when it has no table row. A type-2 boss
        // re-enables canAct.
        if (state == -2) {
            if (animIndex == -1) {
                stateFlags |= 8;
            }
            if (type == 2) {
                canAct = true;
            }
            setDead(true);
        }
    }

    /**
     * Hero states 111 and 114 to 117, which take the blocking flag and change target rules.
     */
    public static boolean isBlockingType(int i) {
        if (i == 114 || i == 115 || i == 116 || i == 117 || i == 111) {
            return true;
        }
        return false;
    }

    /**
     * True for states 2, 3 and 118.
     */
    public static boolean isSpecialType(int i) {
        if (i == 2 || i == 3 || i == 118) {
            return true;
        }
        return false;
    }

    /**
     * For root-motion actors, a new animation starts from a zero offset and a replayed one from
     * its current frame offset, so the next delta in updateActorPhysics starts here.
     */
    private void playAnim(int j, int k) {
        if (hasFlag(256)) {
            if (j != animator.animation) {
                offsetX = 0;
                offsetY = 0;
            } else {
                offsetX = getAnimOffsetX() << 8;
                offsetY = getAnimOffsetY() << 8;
            }
        }
        // Hero states 106 and 108 pick the animation from aimBand: below 2 gives 2, below 5
        // gives 1, below 10 gives 29, and otherwise 3. Animation 12 wins while crouching.
        if (type == 0 && (state == 106 || state == 108)) {
            if (GameCanvas.hero.isCrouching()) {
                animator.play(12, k);
                return;
            }
            if (aimBand < 2) {
                animator.play(2, k);
                return;
            }
            if (aimBand < 5) {
                animator.play(1, k);
                return;
            }
            if (aimBand < 10) {
                animator.play(29, k);
                return;
            }
            animator.play(3, k);
            return;
        }
        animator.play(j, k);
    }

    /**
     * Resets the state clock, finds the row whose column 0 is the state (or -1), and zeroes the
     * velocity when there is no row or column 3 is not negative. It then records the previous
     * state and fires event 10.
     */
    private void applyState(int j) {
        stateTimer = 0;
        if (nextTargetId != -1) {
            j = nextTargetId;
        }
        int index = -1;
        if (animSet != -1) {
            for (int k = 0; k < GameCanvas.actionTable[animSet].length; k++) {
                if (GameCanvas.actionTable[animSet][k][0] == j) {
                    index = k;
                    break;
                }
            }
        }
        animIndex = index;
        if (animIndex == -1 || getAnimParam(3) << 8 >= 0) {
            setVelocityByAngle(0, lane);
        }
        prevState = state;
        state = j;
        handleEvent(10, j);
    }

    /**
     * Sees actors on the side it faces. Behind it, an actor is only seen when it overlaps
     * horizontally and PlayerSprite.angleBand of the angle to it gives 0 or 6.
     */
    private boolean canSee(Actor actor1) {
        if (actor1.posX < posX && isFacingLeft()) {
            return true;
        }
        if (actor1.posX > posX && !isFacingLeft()) {
            return true;
        }
        int sector;
        if ((actor1.worldBox[0] > worldBox[0] && actor1.worldBox[0] < worldBox[2]
                || actor1.worldBox[2] > worldBox[0] && actor1.worldBox[2] < worldBox[2])
                && ((sector = PlayerSprite.angleBand(GameCanvas.atan2Fixed(actor1.posX - posX,
                        worldBox[1] - (actor1.worldBox[1] + actor1.worldBox[3] >> 1)) * 360 >> 8)) == 0
                || sector == 6)) {
            return true;
        }
        return false;
    }

    /**
     * Hits every list-3 actor of a targetMask type, other than itself, whose box holds its
     * position or overlaps its view box. Each is sent onHit with damage j, and the last one hit is
     * returned. The hero never uses it.
     */
    public final Actor findTarget(int j) {
        if (this == GameCanvas.hero) {
            return null;
        }
        Actor actor1 = null;
        if (viewBox == null) {
            viewBox = new int[4];
        }
        switch (type) {
            case 0:
                if (GameCanvas.hero.isFiring()) {
                    offsetBox(computeBox(viewBox));
                    break;
                }
                viewBox[1] = GameCanvas.viewBounds[1];
                viewBox[3] = GameCanvas.viewBounds[3];
                break;
            case 50:
                offsetBox(computeBox(viewBox));
                break;
            default:
                // An actor without an animator keeps the view box of the last caller.
                if (animator != null) {
                    offsetBox(computeBox(viewBox));
                }
                break;
        }
        Actor actor2 = layerLists[3];
        while (actor2 != null) {
            Actor actor3 = actor2.nextInList[3];
            // Projectiles (type 50) are never hit by other projectiles.
            if (actor2.type == 50) {
                actor2 = actor3;
                continue;
            }
            tmpBox = actor2.toWorldBox(actor2.bounds);
            // Types 64 and up never match the 64-bit mask.
            if (actor2.type < 64 && (1L << actor2.type & targetMask) != 0L && actor2 != this
                    && (pointInBox(posX, posY, tmpBox) || overlaps(tmpBox, viewBox))) {
                // Skips actors in state 8, dying (20 to 22), removed (-2), or flagged 8.
                if (actor2.state == 8 || actor2.isDying() || actor2.state == -2 || actor2.hasFlag(8)) {
                    actor2 = actor3;
                    continue;
                }
                actor2.onHit(this, 0, posX, posY, j);
                actor1 = actor2;
            }
            actor2 = actor3;
        }
        targetMask = 0L;
        return actor1;
    }

    /**
     * Edge-inclusive overlap of two {left, top, right, bottom} boxes.
     */
    static boolean overlaps(int[] box, int[] u) {
        return GameCanvas.boxOverlaps(box[0], box[1], box[2], box[3], u[0], u[1], u[2], u[3]);
    }

    /**
     * States 20 to 22.
     */
    public final boolean isDying() {
        if (state == 20 || state == 21 || state == 22) {
            return true;
        }
        return false;
    }

    /**
     * Nearest actor of a targetMask type in list 4, measured from GameCanvas.focusActor rather
     * than from this actor. targetMask is left as it is.
     */
    public final Actor findNearestTarget() {
        int best = 0;
        Actor obj = null;
        Actor actor = layerLists[4];
        while (actor != null) {
            if (actor.type < 64 && (1L << actor.type & targetMask) != 0L) {
                // While the hero is firing with a facing other than -1, targets must fall within
                // relAngle's limits around that facing.
                if (type == 0 && GameCanvas.hero.isFiring() && facing != -1) {
                    // Firing angle in degrees. Facing 0 accepts 338 to 22 degrees, and another
                    // facing accepts -16 to facing + 22.
                    relAngle = GameCanvas.atan2Fixed(actor.posX - posX, posY - actor.posY) * 360 >> 8;
                    if (facing == 0) {
                        if (relAngle > 22 && relAngle < 338) {
                            actor = actor.nextInList[4];
                            continue;
                        }
                    } else if (relAngle > facing + 22 || relAngle < -16) {
                        actor = actor.nextInList[4];
                        continue;
                    }
                }
                // Distance is about 246/256 of the larger axis plus 102/256 of the smaller: large
                // 1000 and small 0 gives 960.
                int k = GameCanvas.focusActor.posX - actor.posX;
                int i1 = GameCanvas.focusActor.posY - actor.posY;
                if (k < 0) {
                    k = -k;
                }
                if (i1 < 0) {
                    i1 = -i1;
                }
                int small;
                int large;
                if (k < i1) {
                    small = k;
                    large = i1;
                } else {
                    small = i1;
                    large = k;
                }
                // approximate distance without a square root
                int distance = (large << 8) + (large << 3) - (large << 4) - (large << 1) + (small << 7) - (small << 5)
                        + (small << 3) - (small << 1) >> 8;
                if (type == 0) {
                    // The hero ignores type-3 actors in state 0.
                    if (actor.type == 3 && actor.state == 0) {
                        actor = actor.nextInList[4];
                        continue;
                    }
                    // In normal states the hero only targets what canSee accepts; in blocking
                    // states only what it does not.
                    if (!canSee(actor) && !isBlockingType(state)) {
                        actor = actor.nextInList[4];
                        continue;
                    }
                    if (isBlockingType(state) && canSee(actor)) {
                        actor = actor.nextInList[4];
                        continue;
                    }
                }
                if (obj == null) {
                    obj = actor;
                    best = distance;
                } else if (distance < best) {
                    best = distance;
                    obj = actor;
                }
            }
            actor = actor.nextInList[4];
        }
        return obj;
    }

    /**
     * Each query j has its own type bitmask. A type under 64 tests bit type, a larger one bit type
     * - 64.
     */
    private boolean hasTypeFlag(int j) {
        long l = 0L;
        switch (j) {
            case 0:
                l = 146L;
                break;
            case 1:
                l = 128L;
                break;
            case 2:
                l = 1125899906842775L;
                break;
            case 3:
                l = 26L;
                break;
            case 4:
                l = 1125899906842625L;
                break;
            default:
                break;
        }
        if (type < 64) {
            if ((1L << type & l) != 0L) {
                return true;
            }
        } else if ((1L << type - 64 & l) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Sets type-dependent flags, box sizes and ranges, loads stats and the first state through
     * event 3, and chooses the list-3 sort key. It runs after init and after the actor is in the
     * lists it scans.
     */
    public final void initStats() {
        if (hasTypeFlag(0)) {
            setFlag(4096);
        }
        if (hasTypeFlag(2)) {
            setFlag(1024);
        }
        if (hasTypeFlag(1)) {
            setFlag(16384);
        }
        radius = 50;
        switch (type) {
            case 0:
                // The hero's speed cap is reset to 4 unless the previous screen was 16.
                if (GameCanvas.previousScreen != 16) {
                    PlayerSprite.MAX_SPEED = 4;
                }
                GameCanvas.hero.startHealth = 100;
                if (type == 0) {
                    GameCanvas.hero.maxHealth = 100;
                    GameCanvas.hero.startHealth = GameCanvas.hero.health = GameCanvas.hero.maxHealth;
                }
                if (type == 0) {
                    // Radius 60 sorts the hero after the radius-50 actors in draw list 4.
                    radius = 60;
                    break;
                }
                radius = 59;
                break;
            case 1:
                width = 16;
                height = 36;
                // Placement flag 0x80 takes away gravity and collisions and gives an unlimited
                // patrol.
                if ((data[4] & 0x80) == 128) {
                    clearFlag(4096);
                    clearFlag(17408);
                    minX = 0;
                    maxX = 9999999;
                }
                break;
            case 2:
                width = 16;
                height = 34;
                break;
            case 3:
                width = 18;
                height = 22;
                // The patrol box is the type-24 zone containing the start point, its top 22 px
                // (5632) lower.
                for (Actor actor2 = layerLists[1]; actor2 != null; actor2 = actor2.nextInList[1]) {
                    if (actor2.type == 24 && pointInBox(posX, posY, actor2.bounds)) {
                        minX = actor2.bounds[0];
                        maxX = actor2.bounds[2];
                        minY = actor2.bounds[1] + 5632;
                        maxY = actor2.bounds[3];
                        break;
                    }
                }
                break;
            case 4:
                width = 16;
                height = 31;
                break;
            case 6:
                width = 12;
                height = 11;
                // Type 6 gets its box here, since loadBounds leaves type 6 alone.
                computeBox(bounds);
                break;
            case 13:
                // For a ledge zone, scans every shape point inside the zone. The edges on both
                // sides of such a point sort into a floor (within 21 steps of horizontal) and a
                // wall, and the scan stops once both are known.
                if (data[8] == 2) {
                    attackInfo = new int[7];
                    loadBounds();
                    int lower = 0;
                    int upper = 0;
                    for (Actor segment = layerLists[1]; segment != null; segment = segment.nextInList[1]) {
                        if (segment.type == 12) {
                            short shape = segment.data[7];
                            int[] points = GameCanvas.tileRows[shape];
                            if (points.length < 4) {
                                break;
                            }
                            int shapeFlags = GameCanvas.tileIds[shape];
                            for (int k = 0; k < points.length; k += 2) {
                                int px = points[k] + segment.posX;
                                int py = points[k + 1] + segment.posY;
                                if (pointInBox(px, py, toWorldBox(bounds))) {
                                    if (k != points.length - 2) {
                                        // tileCosts holds one angle per edge. For point offset k,
                                        // (2k + 2) >> 2 is the edge after the point and (2k - 2)
                                        // >> 2 the edge before: k = 4 gives edges 2 and 1.
                                        if (isFlatAngle(GameCanvas.tileCosts[segment.data[7]][k + k + 2 >> 2] & 0xff, 30)) {
                                            attackInfo[0] = segment.id;
                                            attackInfo[1] = k >> 1;
                                        } else {
                                            attackInfo[2] = segment.id;
                                            attackInfo[3] = k >> 1;
                                            attackInfo[4] = px;
                                            attackInfo[5] = py;
                                            if ((shapeFlags & 0x8000) != 0) {
                                                if (k + 3 < points.length) {
                                                    lower = points[k + 3] + segment.posY;
                                                }
                                                if (k - 1 >= 0) {
                                                    upper = points[k - 1] + segment.posY;
                                                }
                                                // For shapes with bit 0x8000, the lower of the
                                                // neighbouring points' y.
                                                attackInfo[6] = Math.max(lower, upper);
                                            }
                                        }
                                    }
                                    if (k != 0) {
                                        if (isFlatAngle(GameCanvas.tileCosts[segment.data[7]][k + k - 2 >> 2] & 0xff, 30)) {
                                            attackInfo[0] = segment.id;
                                            attackInfo[1] = k - 2 >> 1;
                                        } else {
                                            attackInfo[2] = segment.id;
                                            attackInfo[3] = k - 2 >> 1;
                                            attackInfo[4] = px;
                                            attackInfo[5] = py;
                                            if ((shapeFlags & 0x8000) != 0) {
                                                if (k + 3 < points.length) {
                                                    lower = points[k + 3] + segment.posY;
                                                }
                                                if (k - 1 >= 0) {
                                                    upper = points[k - 1] + segment.posY;
                                                }
                                                attackInfo[6] = Math.max(lower, upper);
                                            }
                                        }
                                    }
                                    if (attackInfo[0] != 0 && attackInfo[2] != 0) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // A positive subtype-21 zone locks actor data[10] (0x8000000) until the zone
                // fires.
                if (data[8] == 21 && data[9] > 0 && data[10] >= 0) {
                    GameCanvas.findActor(data[10]).stateFlags |= 0x8000000;
                }
                break;
            default:
                break;
        }
        // With an animator the frame is reset, event 3 loads stats and animSet, and the row of
        // state 0 is applied.
        if (animator != null) {
            animator.setFrame(0);
            animator.frameTimer = 0;
            animator.elapsed = 0;
            handleEvent(3, type);
            applyState(state);
        }
        sortKey = 50;
        if (type == 0) {
            sortKey = 50;
        } else if (type == 12) {
            sortKey = 10001;
        }
        // Loads the box after sizes are known. Placement flag 0x80 overrides the sort key with
        // 10000, which stops movement but keeps the AI.
        loadBounds();
        if (data != null && (data[4] & 0x80) == 128) {
            sortKey = 10000;
        }
    }

    /**
     * Event 10 (state entered) plays a type's death sound on state 20, and a type-50 projectile's
     * forced animation 6. Event 3 sets state 0, health, maxHealth and attackDamage from the config
     * table, and the action-row group.
     */
    public void handleEvent(int j, int k) {
        if (j == 10) {
            switch (k) {
                case 20:
                    if (type == 50) {
                        animator.playForced(6, 1, true);
                        return;
                    }
                    if (type == 3) {
                        GameCanvas.playSound(10);
                        return;
                    }
                    if (type == 2) {
                        GameCanvas.playSound(9);
                        return;
                    }
                    if (type != 1 && type != 4) {
                        break;
                    }
                    GameCanvas.playSound(14);
                    break;
                default:
                    break;
            }
            return;
        }
        if (j == 3) {
            state = 0;
            if (GameCanvas.saveSlot == 1) {
                for (int i = 0; i < configA.length; i++) {
                    if (configA[i][0] == type) {
                        health = maxHealth = configA[i][1];
                        attackDamage = configA[i][2];
                    }
                }
            } else {
                for (int i = 0; i < configB.length; i++) {
                    if (configB[i][0] == type) {
                        health = maxHealth = configB[i][1];
                        attackDamage = configB[i][2];
                    }
                }
            }
            switch (type) {
                case 1:
                    animSet = 1;
                    return;
                case 2:
                    animSet = 7;
                    break;
                case 3:
                    animSet = 3;
                    return;
                case 4:
                    animSet = 6;
                    return;
                default:
                    break;
            }
        }
    }

    public void onHit(Actor actor, int j, int attackX, int attackY, int hitDir) {
        // Notices 6 and 7 are ignored. Type 0 is damage of hitDir points, and 43 (a wall met in
        // collideSegment) turns a charging type 4 around at 100 px speed.
        if (j != 7 && j != 6) {
            if (j == 0) {
                // A projectile that hits anything is stopped and put into its dying state.
                if (actor.type == 50 && actor.state != 20) {
                    actor.stop();
                    actor.setState(20);
                }
                // Flag 0x10000000 takes no damage.
                if (hasFlag(0x10000000)) {
                    return;
                }
                // Damage lands outside states 20 to 22 and while the cooldown is negative.
                // Reaching 0 sets state 20 and counts stats[2].
                if ((state < 20 || state > 22) && cooldown < 0) {
                    health -= hitDir;
                    if (health <= 0) {
                        health = 0;
                        setState(20);
                        GameCanvas.stats[2]++;
                    }
                    if (actor.type == 50 && actor.state != 20) {
                        actor.setState(20);
                        actor.stop();
                        return;
                    }
                }
            } else if (j != 8 && j == 43 && type == 4 && state == 1) {
                if (velX < 0) {
                    setFacingLeft(false);
                    velX = 25600;
                    return;
                }
                setFacingLeft(true);
                velX = -25600;
            }
        }
    }

    static int identity(int i) {
        return i;
    }

    /**
     * Projectile step. Phase 0 hits types 1 to 4 (mask 30) for 5 and dies off-screen. Phase 1 does
     * the same for 10 when the owner is the hero, otherwise hits the hero (mask 1) for the owner's
     * damage. Phase 2 falls, gaining 5120 velY per step.
     */
    private void updatePhase() {
        if (state != 20) {
            switch (phase) {
                case 0:
                    targetMask = 30L;
                    findTarget(5);
                    if (isOutsideView(0)) {
                        setState(-2);
                        return;
                    }
                    break;
                case 1:
                    if (owner.type == 0) {
                        targetMask = 30L;
                        findTarget(10);
                        if (isOutsideView(0)) {
                            setState(-2);
                            return;
                        }
                        break;
                    }
                    targetMask = 1L;
                    findTarget(attackDamage);
                    break;
                case 2:
                    velY += 5120;
                    targetMask = 1L;
                    findTarget(attackDamage);
                    break;
                default:
                    break;
            }
        } else if (animator.isFinished()) {
            setState(-2);
        }
        // Removed once it is more than 200 px outside the view.
        if (isOutsideView(200)) {
            setState(-2);
        }
    }

    /**
     * Spawns a type-51 actor with k pieces at (i, j), each drifting up to ((4 + k) << 8) / 4 per
     * step on each axis. k = 6 gives ±640, 2.5 px.
     */
    private void spawnDebris(int i, int j, int k) {
        Actor actor = GameCanvas.spawnActor(51, 10, i, j);
        actor.drift = new int[k][2];
        actor.offsets = new int[k][2];
        int l = 4 + k << 8;
        for (int i1 = 0; i1 < k; i1++) {
            actor.drift[i1][0] = GameCanvas.randomRange(-l, l) / 4;
            actor.drift[i1][1] = GameCanvas.randomRange(-l, l) / 4;
            actor.offsets[i1][0] = 0;
            actor.offsets[i1][1] = 0;
        }
        actor.segmentCount = k;
        actor.owner = this;
    }

    /**
     * Faces right when level with the hero or left of it.
     */
    private void faceTarget() {
        if (posX <= GameCanvas.hero.posX) {
            setFacingLeft(false);
            return;
        }
        setFacingLeft(true);
    }

    /**
     * Spawns a type-50 shot of kind j at (l, i1) with speed 51200, sized from
     * Combatant.PROJECTILE_SIZES. Kind 8 uses phase 2 and other kinds phase 1. flag sets the
     * mirroring from flag1 instead of the facing.
     */
    public final void spawnProjectile(int j, int k, int l, int i1, boolean flag, boolean flag1) {
        GameCanvas.playSound(11);
        Actor actor = GameCanvas.spawnActor(50, 9, 0, 0);
        actor.animator.play(j, 1);
        actor.width = Combatant.PROJECTILE_SIZES[j][0];
        actor.height = Combatant.PROJECTILE_SIZES[j][1];
        if (j == 8) {
            actor.phase = 2;
        } else {
            actor.phase = 1;
        }
        actor.attackDamage = attackDamage;
        actor.posX = l;
        actor.posY = i1;
        if (isFacingLeft()) {
            actor.setFacingLeft(true);
        } else {
            actor.setFacingLeft(false);
        }
        if (flag) {
            actor.setVelocityFromAngle(flag1, k, k, 51200);
        } else {
            actor.setVelocityFromAngle(isFacingLeft(), k, k, 51200);
        }
        if (j == 8) {
            // A kind-8 lob's x speed is the distance to the hero plus 6 px on the facing side.
            actor.velX = GameCanvas.hero.posX - l + (isFacingLeft() ? -1536 : 1536);
        }
        actor.state = 0;
        actor.owner = this;
        actor.loadBounds();
        // sweep from the owner to the spawn point so the shot cannot start inside a wall
        Actor segment = layerLists[3];
        int spawnX = actor.posX;
        actor.posX = actor.owner.posX;
        actor.moveDx = spawnX - actor.posX;
        while (segment != null) {
            if (segment.type == 12) {
                short shape = segment.data[7];
                int[] points = GameCanvas.tileRows[shape];
                if (points.length < 4) {
                    segment = segment.nextInList[3];
                    continue;
                }
                int count = points.length - 2 >> 1;
                for (int j2 = 0; j2 < count; j2++) {
                    int i2 = j2 << 1;
                    int k2 = GameCanvas.tileCosts[segment.data[7]][i2 + i2 + 2 >> 2] & 0xff;
                    // Only near-vertical edges (within 14 steps of a quarter or three-quarter
                    // turn) are swept.
                    if (k2 > GameCanvas.QUARTER_TURN - 14 && k2 < GameCanvas.QUARTER_TURN + 14
                            || k2 > GameCanvas.THREE_QUARTER_TURN - 14 && k2 < GameCanvas.THREE_QUARTER_TURN + 14) {
                        actor.collideSegment(actor, segment, j2);
                    }
                }
            }
            segment = segment.nextInList[3];
        }
        // Back at the spawn point, it checks for hits at once.
        actor.posX = spawnX;
        actor.moveDx = 0;
        actor.updatePhase();
    }

    /**
     * Widens minX/maxX across the ground under the feet. A box reaching 10 px (2560) below the
     * feet finds the first shape edge touched. From there, points are added backwards and forwards
     * until one equals a limit or, after a height change, comes within 8 px (2048) of one.
     */
    private void updateBounds() {
        int[] ai = {posX + bounds[0], posY + bounds[1], posX + bounds[2], posY + bounds[3] + 2560};
        boolean found = false;
        int j = 0;
        for (Actor actor = layerLists[3]; actor != null && !found; actor = actor.nextInList[3]) {
            if (actor.type == 12) {
                short shape = actor.data[7];
                int[] points = GameCanvas.tileRows[shape];
                int count = points.length - 2 >> 1;
                if (points.length >= 4) {
                    for (j = 0; j < count && !found; j++) {
                        if ((j << 1) + 4 <= points.length && segmentOverlaps(ai, actor, j)) {
                            found = true;
                        }
                    }
                }
                if (found) {
                    int lastY = -999;
                    for (int k = j; k >= 0; k--) {
                        int offset = k << 1;
                        int px = actor.posX + points[offset];
                        int py = actor.posY + points[offset + 1];
                        if (px == minX || px == maxX
                                || lastY != py && (Math.abs(px - minX) < 2048 || Math.abs(px - maxX) < 2048)) {
                            break;
                        }
                        if (px < minX) {
                            minX = px;
                        }
                        if (px > maxX) {
                            maxX = px;
                        }
                        lastY = py;
                    }
                    int edgeX;
                    for (int k = j; k < count + 1 && (edgeX = actor.posX + points[k << 1]) != minX && edgeX != maxX; k++) {
                        if (edgeX < minX) {
                            minX = edgeX;
                        }
                        if (edgeX > maxX) {
                            maxX = edgeX;
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-tests the last blocker first, on the same edge, so ground contact keeps its order. It
     * then tests every list-3 actor with a non-zero priority, queuing contacts for resolvePending.
     */
    final void resolveCollisions() {
        Actor actor;
        int j;
        if (lastBlockerId > 0 && (actor = GameCanvas.findActor(lastBlockerId)) != null
                && (j = collisionPriority(actor)) != 0 && actor != this) {
            checkCollision(actor, j, lastBlockDir);
        }
        for (Actor obj = layerLists[3]; obj != null; obj = obj.nextInList[3]) {
            int i1;
            if ((i1 = collisionPriority(obj)) != 0 && obj != this) {
                checkCollision(obj, i1, -1);
            }
        }
    }

    /**
     * True when the angle (256 steps per turn) lies within 21 steps of 0 or a half turn, that is
     * near horizontal.
     */
    private static boolean isFlatAngle(int i, int j) {
        int angle = i & 0xff;
        if (angle > 21 && angle < GameCanvas.HALF_TURN - 21 || angle > GameCanvas.HALF_TURN + 21 && angle < GameCanvas.FULL_TURN - 21) {
            return false;
        }
        return true;
    }

    /**
     * Sets this actor on edge j of shape i as if standing there, right of the shape origin by the
     * box's left half when flag is true, else left of it by its right half. Only shapes with bit
     * 0x8000 accept it.
     */
    public final void attachTo(int i, int j, boolean flag) {
        Actor actor = findById(i, 1);
        if (actor == null) {
            return;
        }
        short shape = actor.data[7];
        int l = GameCanvas.tileIds[shape];
        // Tag bits: 0x10000 marks a shape contact, the shape's bits above the low four are kept,
        // and 8 marks ground.
        int action = (0x10000 | l & ~0xf) | 8;
        if ((l & 0x8000) == 0) {
            return;
        }
        setBlocking(actor.id, action, j);
        moveDy = 0;
        updateWorldBox(moveDx, moveDy, false);
        if (flag) {
            posX = actor.posX + Math.abs(bounds[0]);
        } else {
            posX = actor.posX - Math.abs(bounds[2]);
        }
        applyMove();
    }

    /**
     * The hero collides with actors flagged 16384 (priority 15). Actors flagged 1024 collide with
     * type-12 shapes (13). All other pairs are skipped (0).
     */
    private int collisionPriority(Actor actor1) {
        if (type == 0 && actor1.hasFlag(16384)) {
            actor1.pickPriority = 15;
            return actor1.pickPriority;
        }
        if (hasFlag(1024) && actor1.type == 12) {
            return 13;
        }
        return 0;
    }

    /**
     * Catches a falling mover whose bottom edge crosses a non-vertical edge of the shape within
     * its box. It lifts moveDy so the bottom rests on that endpoint and records ground contact
     * unless handleMove answers 5.
     */
    public final boolean checkLedge(Actor mover, Actor segment, int index) {
        boolean landed = false;
        short shape = segment.data[7];
        int[] points = GameCanvas.tileRows[shape];
        if (points.length < 4) {
            return false;
        }
        int blockFlags = 0x10000 | GameCanvas.tileIds[shape] & ~0xf;
        int offset = index << 1;
        int x1 = points[offset];
        int y1 = points[offset + 1];
        int x2 = points[offset + 2];
        int y2 = points[offset + 3];
        int topY = mover.posY;
        boolean check = false;
        int ledgeY = 0;
        boolean hit = false;
        int bottomY = 0;
        int left = worldBox[0];
        int right = worldBox[2];
        // Only a fall (moveDy > 0) tests the bottom edge.
        if (moveDy > 0) {
            topY = bottomY = worldBox[3];
            check = true;
        }
        int slope = GameCanvas.tileCosts[segment.data[7]][offset + offset + 2 >> 2] & 0xff;
        if (slope > GameCanvas.QUARTER_TURN - 14 && slope < GameCanvas.QUARTER_TURN + 14) {
            check = false;
        } else if (slope > GameCanvas.THREE_QUARTER_TURN - 14 && slope < GameCanvas.THREE_QUARTER_TURN + 14) {
            check = false;
        }
        if (check && GameCanvas.segmentsIntersect(x1 + segment.posX, y1 + segment.posY, x2 + segment.posX, y2 + segment.posY,
                left, topY, right, bottomY) == 1) {
            if (pointInBox(x1 + segment.posX, y1 + segment.posY, worldBox)) {
                ledgeY = y1 + segment.posY;
                hit = true;
            } else if (pointInBox(x2 + segment.posX, y2 + segment.posY, worldBox)) {
                ledgeY = y2 + segment.posY;
                hit = true;
            }
            if (hit) {
                int ledgeFlags = blockFlags | 8;
                int result = mover.handleMove(segment, 5, ledgeFlags, x2 - x1, true);
                moveDy += ledgeY - topY;
                updateWorldBox(moveDx, moveDy, false);
                if (result != 5) {
                    mover.setBlocking(segment.id, ledgeFlags, index);
                }
                landed = true;
            }
        }
        return landed;
    }

    /**
     * Settles the queued contacts in a forward pass and then a backward pass, so each entry is
     * handled twice in total. It always returns false.
     */
    final boolean resolvePending() {
        int step = 1;
        int k = 0;
        // walk the queue forwards, then backwards
        for (int pass = 0; pass < 2; pass++) {
            while (k >= 0 && k < pendingCount) {
                // Tag layout: the other id from bit 17, the kind bits in the low 20 bits, and the
                // edge index in the low 5 for shapes.
                int otherId = pendingCollisions[k] >> 17;
                int info = pendingCollisions[k] & 0xfffff;
                Actor other;
                if ((other = GameCanvas.findActor(otherId)) == null) {
                    k += step;
                    continue;
                }
                if ((info & 0x10000) != 0) {
                    collideSegment(this, other, pendingCollisions[k] & 0x1f);
                } else if ((info & 0x2000) != 0) {
                    // Actor contact: the motion relative to the other actor decides which side is
                    // hit. gapY or gapX is the move that brings the edges one unit apart.
                    int allowed = info;
                    int dx = moveDx - other.moveDx;
                    int dy = moveDy - other.moveDy;
                    int gapX = 0;
                    int gapY = 0;
                    int sides = 0;
                    int xSide = dx >= 0 ? 2 : 0;
                    int ySide = dy >= 0 ? 3 : 1;
                    if (dy != 0 && (allowed & 0xa | 0x600) != 0) {
                        // Moving down (ySide 3) aims at one unit above the other's top, moving up
                        // at one below its bottom. A relative move at least as large as the gap
                        // counts as a hit, 514 going down and 1032 going up.
                        gapY = other.worldBox[4 - ySide] - (posY + bounds[ySide]) + signs[ySide];
                        if (Math.abs(dy) >= Math.abs(gapY) || Math.abs(other.moveDy) >= Math.abs(gapY)) {
                            if (dy >= 0) {
                                sides = 514;
                            } else {
                                sides = 1032;
                            }
                        }
                    }
                    if (dx != 0 && (allowed & 5 | 0x1800) != 0) {
                        gapX = other.worldBox[2 - xSide] - (posX + bounds[xSide]) + signs[xSide];
                        boolean horizontal = false;
                        // A horizontal hit needs either a move reaching the gap or, without a
                        // vertical hit, being on the gap's side of the other.
                        if (Math.abs(dx) < Math.abs(gapX) && Math.abs(other.moveDx) < Math.abs(gapX)) {
                            if ((sides & 0xa) == 0 && GameCanvas.sameSign((long) (posX - other.posX), (long) gapX)) {
                                horizontal = true;
                            }
                        } else {
                            horizontal = true;
                        }
                        if (horizontal) {
                            if (other.hasFlag(1) ? xSide == 0 : xSide == 2) {
                                sides |= 0x1001;
                            } else {
                                sides |= 0x804;
                            }
                        }
                    }
                    int hitFlags = allowed & sides;
                    int newDx = moveDx;
                    int newDy = moveDy;
                    if ((hitFlags & 0xa) != 0) {
                        newDy = gapY;
                    } else if ((hitFlags & 5) != 0) {
                        newDx = gapX;
                    }
                    updateWorldBox(newDx, newDy, false);
                    if ((hitFlags & 5) != 0) {
                        // Side bits become 1 when the contact is behind the facing and 4 when in
                        // front.
                        int rest = hitFlags & ~5;
                        if (isFacingLeft() ? xSide == 2 : xSide == 0) {
                            hitFlags = rest | 1;
                        } else {
                            hitFlags = rest | 4;
                        }
                    }
                    int result;
                    // handleMove answer 4 discards the contact. Otherwise the move is kept, bit 8
                    // stops the velocity unless the answer is 3, bit 2 sets the landed flag 8192,
                    // and the contact is recorded.
                    if ((result = handleMove(other, 1, 0x2000 | hitFlags, 0, true)) != 4) {
                        moveDx = newDx;
                        moveDy = newDy;
                        if (result != 3 && (hitFlags & 8) != 0) {
                            setVelY(0);
                        }
                        if ((hitFlags & 2) != 0) {
                            setFlag(8192);
                            updateWorldBox(moveDx, moveDy, false);
                        }
                        setBlocking(other.id, 0x2000 | hitFlags, 0);
                    }
                    updateWorldBox(moveDx, moveDy, false);
                }
                k += step;
            }
            k--;
            step = -step;
        }
        return false;
    }

    /**
     * Clips the mover's four box corners against edge index of the shape. A steep edge pushes back
     * sideways; another edge snaps the corner onto it and slides the remainder along it, recording
     * ground for bottom corners. handleMove decides for each contact. It returns false.
     */
    boolean collideSegment(Actor mover, Actor segment, int index) {
        short shape = segment.data[7];
        int[] points = GameCanvas.tileRows[shape];
        if (points.length < 4) {
            return false;
        }
        int shapeFlags = GameCanvas.tileIds[shape];
        int blockFlags = 0x10000 | shapeFlags & ~0xf;
        int offset = index << 1;
        int x1 = points[offset];
        int y1 = points[offset + 1];
        int x2 = points[offset + 2];
        int y2 = points[offset + 3];
        // When the hero stood on nothing last step, horizontal edges outside its x range are
        // skipped, and edges narrower than 8 px mark hitLeft/hitRight by direction.
        if (type == 0 && lastBlockingObj < 0) {
            if (y1 == y2) {
                int left = mover.posX + mover.bounds[0];
                int right = mover.posX + mover.bounds[2];
                int segLeft = x1 < x2 ? x1 + segment.posX : x2 + segment.posX;
                int segRight = x1 < x2 ? x2 + segment.posX : x1 + segment.posX;
                if (segLeft > right || segRight < left) {
                    return false;
                }
            } else if (Math.abs(x1 - x2) < 2048) {
                if (x1 == x2) {
                    if (velX <= 0) {
                        if (velX < 0) {
                            hitLeft = true;
                        }
                    } else {
                        hitRight = true;
                    }
                } else if (y1 > y2) {
                    if (x1 >= x2) {
                        hitLeft = true;
                    } else {
                        hitRight = true;
                    }
                } else if (x1 < x2) {
                    hitLeft = true;
                } else {
                    hitRight = true;
                }
            }
        }
        int relDy = moveDy - segment.moveDy;
        // test the movement path of each corner of the mover's box
        for (int corner = 0; corner < 4; corner++) {
            boolean topCorner = corner >= 2;
            boolean bottomCorner = !topCorner;
            boolean steep = false;
            // Corners 0 and 1 are the bottom (yIndex 3), 2 and 3 the top (yIndex 1), and even
            // corners the left side.
            int xIndex = (corner & 1) << 1;
            int yIndex = 3 - (corner & 2);
            boolean leftCorner = xIndex == 0;
            boolean rightCorner = !leftCorner;
            // Shapes with bit 0x10 are never met by top corners, so they can be passed from below.
            if (!topCorner || (shapeFlags & 0x10) == 0) {
                int cornerX = mover.posX + mover.bounds[xIndex];
                int cornerY = mover.posY + mover.bounds[yIndex];
                int endX = cornerX + mover.moveDx;
                int endY = cornerY + mover.moveDy;
                if (GameCanvas.segmentsIntersect(x1 + segment.posX, y1 + segment.posY, x2 + segment.posX, y2 + segment.posY,
                        cornerX, cornerY, endX, endY) == 1) {
                    // segmentsIntersect leaves the crossing point in GameCanvas.intX/intY.
                    int slope = GameCanvas.tileCosts[segment.data[7]][offset + offset + 2 >> 2] & 0xff;
                    int tolerance = 14;
                    if (topCorner) {
                        tolerance = 28;
                    }
                    // Steep means within 14 steps of vertical, 28 for top corners.
                    if (slope > GameCanvas.QUARTER_TURN - tolerance && slope < GameCanvas.QUARTER_TURN + tolerance) {
                        steep = true;
                    } else if (slope > GameCanvas.THREE_QUARTER_TURN - tolerance && slope < GameCanvas.THREE_QUARTER_TURN + tolerance) {
                        steep = true;
                    }
                    if (steep) {
                        int dist = cornerY + mover.moveDy - GameCanvas.intY;
                        int angle = adjustTile(slope, 0, dist);
                        // A contact at the back corner gets bit 1, at the front corner bit 4.
                        if (mover.isFacingLeft() ? rightCorner : leftCorner) {
                            blockFlags |= 1;
                        } else {
                            blockFlags |= 4;
                        }
                        mover.updateWorldBox(moveDx, moveDy, false);
                        int result;
                        // Answer 6 moves the corner one pixel along the edge from the crossing.
                        // Any answer but 4 slides the leftover distance along it, and each nudges
                        // half a pixel inward.
                        if ((result = mover.handleMove(segment, 5, blockFlags, x2 - x1, true)) == 6) {
                            mover.moveDx = GameCanvas.intX - cornerX + GameCanvas.mulFixed(256, GameCanvas.sinFixed(angle));
                            if ((blockFlags & 2) != 0) {
                                mover.moveDy = GameCanvas.intY - cornerY + GameCanvas.mulFixed(256, GameCanvas.sinFixed(GameCanvas.QUARTER_TURN - angle));
                            }
                            mover.moveDx += dxOffsets[corner];
                        } else if (result != 4) {
                            mover.moveDx = GameCanvas.intX - cornerX + GameCanvas.mulFixed(dist, GameCanvas.sinFixed(angle));
                            mover.moveDy = GameCanvas.intY - cornerY + GameCanvas.mulFixed(dist, GameCanvas.sinFixed(GameCanvas.QUARTER_TURN - angle));
                            mover.moveDx += dxOffsets[corner];
                        }
                        onHit(this, 43, 0, 0, 0);
                    } else {
                        // On a 0x10 shape a rising corner passes, unless the mover already stood
                        // on something.
                        if ((shapeFlags & 0x10) != 0 && relDy < 0 && lastBlockingObj < 0) {
                            continue;
                        }
                        int dist = cornerX + mover.moveDx - GameCanvas.intX;
                        int angle = adjustTile(slope, dist, 0);
                        if (!bottomCorner) {
                            dist = 0;
                        }
                        // The corner goes to the crossing point plus the leftover x distance
                        // projected on the edge; top corners keep no leftover.
                        int newDx = GameCanvas.intX - cornerX + GameCanvas.mulFixed(dist, GameCanvas.sinFixed(angle));
                        int newDy = GameCanvas.intY - cornerY + GameCanvas.mulFixed(dist, GameCanvas.sinFixed(GameCanvas.QUARTER_TURN - angle));
                        if (bottomCorner) {
                            blockFlags |= 8;
                        } else {
                            blockFlags |= 2;
                        }
                        int adjustedDy = newDy + dyOffsets[corner];
                        mover.updateWorldBox(newDx, adjustedDy, false);
                        int result;
                        if ((result = mover.handleMove(segment, 5, blockFlags, x2 - x1, true)) == 6) {
                            newDx = GameCanvas.intX - cornerX + GameCanvas.mulFixed(256, GameCanvas.sinFixed(angle));
                            adjustedDy = GameCanvas.intY - cornerY + GameCanvas.mulFixed(256, GameCanvas.sinFixed(GameCanvas.QUARTER_TURN - angle)) + dyOffsets[corner];
                            mover.updateWorldBox(newDx, adjustedDy, false);
                        } else if (result != 3 && result != 4) {
                            // Landing stops a fall. The hero's ground span is widened over the
                            // points around this edge.
                            if (bottomCorner) {
                                if (velY > 0) {
                                    mover.setVelY(0);
                                }
                                if (mover.type == 0) {
                                    for (int p = offset - 2; p <= offset + 4; p += 2) {
                                        if (p >= 0 && p < points.length) {
                                            x1 = segment.posX + points[p];
                                            if (GameCanvas.hero.groundMinX > x1) {
                                                GameCanvas.hero.groundMinX = x1;
                                            }
                                            if (GameCanvas.hero.groundMaxX < x1) {
                                                GameCanvas.hero.groundMaxX = x1;
                                            }
                                        }
                                    }
                                }
                            } else if (velY < 0) {
                                mover.setVelY(0);
                            }
                        }
                        if (result != 4) {
                            // The hero in state 117 returns to state 0 on touching ground.
                            if (mover.type == 0 && mover.state == 117) {
                                clearFlag(2097152);
                                mover.setState(0);
                            }
                            mover.moveDx = newDx;
                            mover.moveDy = adjustedDy;
                            mover.updateWorldBox(moveDx, moveDy, false);
                            if (result != 5) {
                                mover.setBlocking(segment.id, blockFlags, index);
                            }
                            // The edge angle is folded by a half turn when it points leftward, so
                            // lane holds one direction per slope.
                            if (slope >= GameCanvas.QUARTER_TURN && slope <= GameCanvas.THREE_QUARTER_TURN) {
                                mover.lane = slope - GameCanvas.HALF_TURN;
                            } else {
                                mover.lane = slope;
                            }
                        }
                    }
                    mover.updateWorldBox(moveDx, moveDy, false);
                }
            }
        }
        return false;
    }

    /**
     * The hero stood on a shape last step but not now. It looks for the next edge in its
     * direction, on the same polyline or on a shape sharing the end point. It probes from 20 px
     * higher down 40 px and keeps the probe only if it ends standing.
     */
    public final boolean followLinkedSegment() {
        if (!isLinked() && lastBlockingObj >= 0) {
            int nextIndex = -1;
            Actor target = linkedActor = findById(lastBlockingObj, 1);
            if (linkedActor == null || linkedActor.type != 12) {
                return false;
            }
            shapeId = linkedActor.data[7];
            if ((shapeBounds = GameCanvas.tileRows[shapeId]).length < 4) {
                return false;
            }
            shapeIndex = lastBlockDir << 1;
            shapeX1 = shapeBounds[shapeIndex];
            shapeY1 = shapeBounds[shapeIndex + 1];
            shapeX2 = shapeBounds[shapeIndex + 2];
            shapeY2 = shapeBounds[shapeIndex + 3];
            int prevPointX = 0;
            int nextPointX = 0;
            boolean hasPrev = lastBlockDir >= 1;
            boolean hasNext = shapeIndex + 4 < shapeBounds.length;
            if (hasPrev) {
                prevPointX = shapeBounds[shapeIndex - 2];
            }
            if (hasNext) {
                nextPointX = shapeBounds[shapeIndex + 4];
            }
            // Moving right it continues past the right end of the current edge: the next point
            // when the polyline goes on, otherwise a joining shape.
            if (moveDx > 0) {
                if (shapeX1 < shapeX2) {
                    if (!hasNext) {
                        if (findLinkedSegment(linkedActor.id, linkedActor.posX + shapeX2, linkedActor.posY + shapeY2, true)) {
                            target = foundTarget;
                            nextIndex = foundIndex;
                        }
                    } else if (shapeX2 < nextPointX) {
                        nextIndex = lastBlockDir + 1;
                    }
                } else if (shapeX1 > shapeX2) {
                    if (!hasPrev) {
                        if (findLinkedSegment(linkedActor.id, linkedActor.posX + shapeX1, linkedActor.posY + shapeY1, false)) {
                            target = foundTarget;
                            nextIndex = foundIndex;
                        }
                    } else if (prevPointX > shapeX1) {
                        nextIndex = lastBlockDir - 1;
                    }
                }
            } else if (moveDx < 0) {
                if (shapeX1 > shapeX2 && shapeX2 > nextPointX) {
                    if (!hasNext) {
                        if (findLinkedSegment(linkedActor.id, linkedActor.posX + shapeX2, linkedActor.posY + shapeY2, true)) {
                            target = foundTarget;
                            nextIndex = foundIndex;
                        }
                    } else if (shapeX2 > nextPointX) {
                        nextIndex = lastBlockDir + 1;
                    }
                } else if (shapeX1 < shapeX2) {
                    if (!hasPrev) {
                        if (findLinkedSegment(linkedActor.id, linkedActor.posX + shapeX1, linkedActor.posY + shapeY1, false)) {
                            target = foundTarget;
                            nextIndex = foundIndex;
                        }
                    } else if (prevPointX < shapeX1) {
                        nextIndex = lastBlockDir - 1;
                    }
                }
            }
            if (nextIndex != -1) {
                int savedDx = moveDx;
                int savedDy = moveDy;
                int savedY = posY;
                // The probe starts 20 px (5120) up with no sideways move and reaches 40 px (10240)
                // down.
                posY -= 5120;
                moveDx = 0;
                moveDy += 10240;
                updateWorldBox(moveDx, moveDy, false);
                collideSegment(this, target, nextIndex);
                if (isLinked()) {
                    applyMove();
                    return true;
                }
                // No foothold: position and move are restored.
                posY = savedY;
                moveDx = savedDx;
                moveDy = savedDy;
            }
        }
        return false;
    }

    /**
     * Finds a type-12 shape, other than excludeId, whose first point (when blobends) or last point
     * equals (j, action). It sets foundTarget and foundIndex: edge 0, or the last edge, points/2 -
     * 2.
     */
    private boolean findLinkedSegment(int excludeId, int j, int action, boolean blobends) {
        for (int i = 0; i < GameCanvas.actorCount - 1; i++) {
            if (GameCanvas.actors[i].type == 12 && excludeId != GameCanvas.actors[i].id) {
                if ((linkedActor = findById(GameCanvas.actors[i].id, 1)) == null) {
                    return false;
                }
                shapeId = linkedActor.data[7];
                if ((shapeBounds = GameCanvas.tileRows[shapeId]).length < 4) {
                    return false;
                }
                int pointIndex;
                if (blobends) {
                    pointIndex = 0;
                    shapeIndex = 0;
                    shapeX1 = shapeBounds[shapeIndex];
                    shapeY1 = shapeBounds[shapeIndex + 1];
                } else {
                    shapeIndex = (pointIndex = (shapeBounds.length >> 1) - 2) << 1;
                    shapeX1 = shapeBounds[shapeIndex + 2];
                    shapeY1 = shapeBounds[shapeIndex + 3];
                }
                if (linkedActor.posX + shapeX1 == j && linkedActor.posY + shapeY1 == action) {
                    foundTarget = linkedActor;
                    foundIndex = pointIndex;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Chooses the edge direction that follows the leftover move. With dx set (angle1) it flips by
     * a half turn when needed, and with dy set (angle2) it folds into range. Adding FULL_TURN
     * keeps the result positive.
     */
    private static int adjustTile(int i, int angle1, int angle2) {
        int out = i;
        if (angle2 == 0) {
            if (angle1 > 0) {
                if (i > GameCanvas.QUARTER_TURN && i < GameCanvas.THREE_QUARTER_TURN) {
                    out = i + GameCanvas.HALF_TURN;
                }
            } else if (angle1 < 0) {
                out = i >= GameCanvas.QUARTER_TURN && i <= GameCanvas.THREE_QUARTER_TURN ? i : i + GameCanvas.HALF_TURN;
                out -= GameCanvas.HALF_TURN;
            }
        }
        if (angle1 == 0) {
            if (angle2 > 0) {
                if (out >= GameCanvas.HALF_TURN) {
                    out += GameCanvas.HALF_TURN;
                }
            } else if (angle2 < 0) {
                out = out >= GameCanvas.HALF_TURN ? out : out + GameCanvas.HALF_TURN;
                out -= GameCanvas.HALF_TURN;
            }
        }
        return out + GameCanvas.FULL_TURN;
    }

    /**
     * Angle 0 points along +y and a quarter turn along +x. setVelocityByAngle(0, lane) is a stop.
     */
    public final void setVelocityByAngle(int speed, int angle) {
        velX = speed * GameCanvas.sinFixed(angle) >> 8;
        velY = speed * GameCanvas.sinFixed(GameCanvas.QUARTER_TURN - angle) >> 8;
    }

    /**
     * Tests the own box against the view grown by dir px on every side: probeBox gets -dir for
     * indexes 0 and 1 and +dir for 2 and 3. dir 200 adds 51200 each way.
     */
    private boolean isOutsideView(int dir) {
        if (animator != null && animator.animation >= 0) {
            offsetBox(computeBox(savedBox));
        }
        for (int i = 0; i < 4; i++) {
            probeBox[i] = GameCanvas.viewBounds[i] + ((i / 2 << 1) - 1) * (dir << 8);
        }
        if (!overlaps(probeBox, savedBox)) {
            return true;
        }
        return false;
    }

    /**
     * Overlap of the swept world boxes; a zero-width box never hits. A shape is tested per edge
     * (flags -1 means all edges), and any other actor is queued with its priority.
     */
    private boolean checkCollision(Actor other, int mode, int flags) {
        int[] box = worldBox;
        int[] otherBox = other.worldBox;
        boolean hit;
        if (box[2] - box[0] == 0) {
            hit = false;
        } else if (otherBox[2] - otherBox[0] == 0) {
            hit = false;
        } else {
            hit = box[2] >= otherBox[0] && box[0] <= otherBox[2] && box[3] >= otherBox[1] && box[1] <= otherBox[3];
        }
        if (hit) {
            if (other.type == 12) {
                Actor obstacle;
                Actor moving;
                if (type == 12) {
                    obstacle = this;
                    moving = other;
                } else {
                    moving = this;
                    obstacle = other;
                }
                if (flags == -1) {
                    boolean any = false;
                    short shape = obstacle.data[7];
                    int segCount = GameCanvas.tileRows[shape].length - 2 >> 1;
                    for (int k = 0; k < segCount; k++) {
                        any |= checkSegmentHit(moving.worldBox, obstacle, k);
                    }
                    return any;
                }
                return checkSegmentHit(moving.worldBox, obstacle, flags);
            }
            addPending(0x2000 | other.id << 17 | mode);
            return true;
        }
        return false;
    }

    /**
     * Queues the edge if its swept box overlaps, unless that shape is already this step's blocker.
     * The result says whether it overlapped.
     */
    private boolean checkSegmentHit(int[] box, Actor obj, int i) {
        boolean hit = false;
        if (segmentOverlaps(box, obj, i)) {
            int tag = 0x10000 | obj.id << 17 | i;
            hit = true;
            if (blockerId != obj.id) {
                addPending(tag);
                return true;
            }
        }
        return hit;
    }

    /**
     * Bounding box of the edge widened by the shape's own move this step, so moving platforms are
     * caught.
     */
    private boolean segmentOverlaps(int[] box, Actor seg, int i) {
        short shapeId = seg.data[7];
        int[] shapePolygons = GameCanvas.tileRows[shapeId];
        int idx = i << 1;
        if (idx + 4 > shapePolygons.length) {
            return false;
        }
        int lx = seg.posX + shapePolygons[idx];
        int ly = seg.posY + shapePolygons[idx + 1];
        int lw = seg.posX + shapePolygons[idx + 2];
        int lh = seg.posY + shapePolygons[idx + 3];
        if (seg.moveDx >= 0) {
            lw += seg.moveDx;
        } else {
            lx += seg.moveDx;
        }
        if (seg.moveDy >= 0) {
            lh += seg.moveDy;
        } else {
            ly += seg.moveDy;
        }
        // Corner order is normalised before the box test.
        if (lx > lw) {
            int t = lw;
            lw = lx;
            lx = t;
        }
        if (ly > lh) {
            int t = lh;
            lh = ly;
            ly = t;
        }
        return boxOverlaps(box, lx, ly, lw, lh);
    }

    /**
     * Edge-inclusive overlap of a box with the given sides.
     */
    static boolean boxOverlaps(int[] box, int left, int top, int right, int bottom) {
        if (box[2] < left) {
            return false;
        }
        if (box[0] > right) {
            return false;
        }
        if (box[3] < top) {
            return false;
        }
        if (box[1] > bottom) {
            return false;
        }
        return true;
    }

    /**
     * Edges count as inside.
     */
    private static boolean pointInBox(int x, int y, int[] box) {
        if (x < box[0]) {
            return false;
        }
        if (x > box[2]) {
            return false;
        }
        if (y < box[1]) {
            return false;
        }
        if (y > box[3]) {
            return false;
        }
        return true;
    }

    /**
     * Example: bounds {-2048, -9216, 2048, 0} at (25600, 51200) with move (512, -256) gives
     * {23552, 41728, 27136, 51200}. The right edge moves with +x and the top with -y.
     */
    final void updateWorldBox(int moveX, int moveY, boolean moving) {
        if (bounds[2] - bounds[0] != 0 && bounds[3] - bounds[1] != 0) {
            worldBox[0] = bounds[0] + posX;
            worldBox[1] = bounds[1] + posY;
            worldBox[2] = bounds[2] + posX;
            worldBox[3] = bounds[3] + posY;
            int x0 = 0;
            int y0 = 1;
            if (moveX >= 0) {
                x0 = 2;
            }
            if (moveY >= 0) {
                y0 = 3;
            }
            worldBox[x0] += moveX;
            worldBox[y0] += moveY;
            return;
        }
        worldBox[0] = 0;
        worldBox[1] = 0;
        worldBox[2] = 0;
        worldBox[3] = 0;
    }

    /**
     * Keeps the low 16 bits and stores dir from bit 17.
     */
    private void setBlockDir(int dir) {
        flags &= 0xffff;
        flags |= dir << 17;
    }

    private void addFlags(int flg) {
        flags |= flg;
    }

    /**
     * For actor contacts bits 2 and 8 swap, so the other's view of the contact matches. The first
     * ground contact sets the stood-on actor and the direction. After that only the low four side
     * bits are added.
     */
    private void setBlocking(int id, int flg, int moveX) {
        int f = flg;
        int lrInv = 0;
        if ((f & 0x2000) != 0) {
            int newFlags = f & ~0x1e00;
            // swap the up and down bits
            if ((newFlags & 2) != 0) {
                newFlags &= ~2;
                lrInv = 8;
            }
            if ((newFlags & 8) != 0) {
                newFlags &= ~8;
                lrInv |= 2;
            }
            f = newFlags & ~0x1e00 | lrInv;
        }
        int newFlags = f;
        if ((f & 0x16000) != 0 && (newFlags & 8) != 0) {
            blockingObjId = id;
            addFlags(newFlags);
            setBlockDir(moveX);
        }
        if (blockingObjId <= 0) {
            addFlags(newFlags);
            setBlockDir(moveX);
        } else {
            addFlags(newFlags & 0xf);
        }
        blockerId = id;
    }

    /**
     * Stood on something this step, for actors with flag 1024.
     */
    public final boolean isLinked() {
        if (hasFlag(1024) && blockingObjId >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Snaps to the ground beneath: drops 40 px straight down against the shapes in list 1 and
     * keeps the result only if it stands. The previous contact state is saved, so the last* fields
     * move on.
     */
    public final void tryMove() {
        int saveX = moveDx;
        int saveY = moveDy;
        moveDx = 0;
        moveDy += 10240;
        updateWorldBox(moveDx, moveDy, false);
        saveBlockState();
        Actor other = layerLists[1];
        while (other != null) {
            if (other.type != 12) {
                other = other.nextInList[1];
                continue;
            }
            int priority;
            if ((priority = collisionPriority(other)) != 0 && other != this) {
                checkCollision(other, priority, -1);
            }
            other = other.nextInList[1];
        }
        resolvePending();
        if (isLinked()) {
            applyMove();
            return;
        }
        moveDx = saveX;
        moveDy = saveY;
    }

    /**
     * Starts a collision pass: empties the queue and moves the contact fields into the last*
     * copies. A stood-on actor that is removed or locked (0xc000000) is not kept as the last
     * blocker.
     */
    public final void saveBlockState() {
        pendingCount = 0;
        Actor blockingObj;
        if ((blockingObj = GameCanvas.findActor(blockingObjId)) != null && (blockingObj.stateFlags & 0xc000000) != 0) {
            blockerId = -1;
        }
        lastBlockerId = blockerId;
        lastBlockDir = flags >> 17;
        lastFlags = flags;
        lastBlockingObj = blockingObjId;
        flags = 0;
        blockerId = -1;
        blockingObjId = -1;
    }

    /**
     * Duplicates are dropped, and once 19 entries are queued new ones are lost.
     */
    private static void addPending(int i) {
        for (int j = pendingCount - 1; j >= 0; j--) {
            if (pendingCollisions[j] == i) {
                return;
            }
        }
        if (pendingCount < pendingCollisions.length - 1) {
            pendingCollisions[pendingCount++] = i;
        }
    }

    /**
     * Answers a contact: 1 accept, 4 ignore, 5 accept without recording, 6 and 7 step along the
     * edge. Dying heroes accept everything. Type-50 shots pass the hero's own 0x10 shapes and
     * otherwise die.
     */
    private int handleMove(Actor other, int mode, int moveFlags, int v, boolean unused) {
        boolean bDir = (moveFlags & 8) != 0;
        boolean bFlag = (moveFlags & 2) != 0;
        boolean bHorizontal = (moveFlags & 5) != 0;
        if ((moveFlags & 0x80) != 0 || (moveFlags & 0x1000) != 0) {
            bDir = true;
        }
        switch (type) {
            case 0:
                if (state >= 20 && state <= 22) {
                    return 1;
                }
                switch (mode) {
                    case 1: {
                        boolean playerActor = type == 0;
                        boolean landing = (moveFlags & 2) != 0;
                        boolean halt = (moveFlags & 8) != 0;
                        boolean side = (moveFlags & 5) != 0;
                        // Landing on an actor with 0x40000 turns a hero in state 3 into state 101.
                        if (playerActor && landing && other.hasFlag(0x40000)) {
                            if (state == 3) {
                                setState(101);
                            }
                            return 1;
                        }
                        if (playerActor && (halt || side) && (state == 0 && prevState == 103 || prevState == 104)) {
                            setState(104);
                            return 4;
                        }
                        return 1;
                    }
                    case 5:
                        // Shapes with 0x20000 do not block.
                        if (other.hasFlag(0x20000)) {
                            return 4;
                        }
                        lastBlocker = GameCanvas.findActor(blockingObjId);
                        // Shapes with 0x8000 answer 7 when moving the way it faces, else 6.
                        if ((moveFlags & 0x8000) != 0) {
                            if (isFacingLeft() && velX < 0 || !isFacingLeft() && velX > 0) {
                                return 7;
                            }
                            return 6;
                        }
                        // 0x800 edges let moves to the left through and 0x400 edges moves to the
                        // right, returning 4.
                        if ((moveFlags & 0x400) == 0 && (moveFlags & 0x800) == 0 || !bHorizontal
                                || (moveDx >= 0 || (moveFlags & 0x800) == 0) && (moveDx <= 0 || (moveFlags & 0x400) == 0)) {
                            // 0x80 edges hurt the hero by 10; a side hit also bounces it up (state
                            // 5, velY -57600).
                            if ((moveFlags & 0x80) != 0 && type == 0) {
                                if (bDir) {
                                    onHit(other, 0, 0, 0, 10);
                                } else if (bHorizontal) {
                                    onHit(other, 0, 0, 0, 10);
                                    if (state != 5) {
                                        setState(5);
                                        setVelY(-57600);
                                    }
                                }
                                if ((moveFlags & 0x80) == 0 || type != 0) {
                                    return 5;
                                }
                            } else if ((moveFlags & 0x1000) != 0 && type == 0) {
                                // A ground contact with 0x1000 puts the hero into state 20.
                                if (bDir && state != 20) {
                                    setState(20);
                                }
                                if ((moveFlags & 0x1000) == 0 || type != 0) {
                                    return 5;
                                }
                            }
                            if (bDir) {
                                if (state == 3) {
                                    if (type == 0) {
                                        // fall damage
                                        if (posY - startY > 20480) {
                                            // Falls beyond 80 px (20480) cost one point per extra
                                            // pixel: a 100 px drop costs 20.
                                            GameCanvas.hero.onHit(this, 0, 0, 0, posY - startY - 20480 >> 8);
                                        }
                                        setState(101);
                                    }
                                    return 1;
                                }
                                return 1;
                            }
                            if (bHorizontal) {
                                if ((state == 1 || state == 112) && type == 0) {
                                    PlayerSprite.paused = true;
                                }
                                // A side contact while rising over a shape it stands on answers 6.
                                if (isLinked() && lastBlocker.type == 12 && moveDy < 0) {
                                    return 6;
                                }
                                return 1;
                            }
                            if (bFlag && (state == 0 && prevState == 103 || prevState == 104)) {
                                setState(104);
                                return 4;
                            }
                            return 1;
                        }
                        return 4;
                    default:
                        return 1;
                }
            case 50:
                if (owner != null && owner.type == 0 && (moveFlags & 0x10) != 0) {
                    return 4;
                }
                if (state != 20) {
                    setState(20);
                }
                return 6;
            default:
                break;
        }
        return 1;
    }

    /**
     * Builds an actor from a placement and appends it to list 1. initStats and activate are
     * separate calls. j is not read.
     */
    public static Actor create(int type, int j, short[] descriptor) {
        Actor actor = new Actor();
        actor.init(type, descriptor);
        insertIntoList(actor, 1);
        return actor;
    }

    /**
     * Root-motion offsets are read before the frame advances by 50 ms, so the next step's delta
     * covers the change.
     */
    final void syncAnim() {
        if (hasFlag(256)) {
            offsetX = getAnimOffsetX() << 8;
            offsetY = getAnimOffsetY() << 8;
        }
        animator.update(50);
    }

    /**
     * Box of width x height px centred on x with its bottom at the feet, in 8.8. Width 16, height
     * 36 gives {-2048, -9216, 2048, 0}.
     */
    private int[] computeBox(int[] out) {
        out[0] = 0 - width >> 1;
        out[1] = 0 - height;
        out[2] = width >> 1;
        out[3] = 0;
        for (int i = 0; i < 4; i++) {
            out[i] = out[i] << 8;
        }
        return out;
    }

    public final void stop() {
        pushY = 0;
        pushX = 0;
        accelY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
    }

    /**
     * The previous position is kept even for frozen actors (2048), which do not move.
     */
    void applyMove() {
        prevX = posX;
        prevY = posY;
        if (!hasFlag(2048)) {
            posX += moveDx;
            posY += moveDy;
        }
    }

    final boolean hasFlag(int checkFlag) {
        if ((stateFlags & checkFlag) != 0) {
            return true;
        }
        return false;
    }

    final void setFlag(int newFlag) {
        stateFlags |= newFlag;
    }

    final void clearFlag(int flagToClear) {
        stateFlags &= ~flagToClear;
    }

    /**
     * Bit 1 of the animator transform marks facing left, and setFacingLeft writes it, so both need
     * an animator.
     */
    public final boolean isFacingLeft() {
        if ((animator.transform & 1) != 0) {
            return true;
        }
        return false;
    }

    public final void setFacingLeft(boolean flipXNeg1) {
        if (flipXNeg1) {
            animator.transform |= 1;
            return;
        }
        animator.transform &= ~1;
    }

    final void setVelX(int vel) {
        if (velX != vel) {
            velX = vel;
        }
    }

    final void setVelY(int vel) {
        if (velY != vel) {
            velY = vel;
        }
    }

    /**
     * One 50 ms step of acceleration per second: accel 128000 adds 6400.
     */
    final void accelerateX(int accel) {
        velX += accel * 50 / 1000;
    }

    final void accelerateY(int accel) {
        velY += accel * 50 / 1000;
    }

    /**
     * The displacement formula of updateActorPhysics for a base speed and acceleration.
     */
    static int stepDisplacement(int base, int accel) {
        return GameCanvas.mulFixed(base, 12) + (accel * 50 * 50 >> 1) / 1000 / 1000;
    }

    static int scaleValue(int value) {
        return GameCanvas.mulFixed(value, 12);
    }

    /**
     * Mirrors value for a left-facing actor.
     */
    public final int directionalValue(int value) {
        if ((animator.transform & 1) != 0) {
            return -value;
        }
        return value;
    }

    /**
     * Caps speed only in the facing direction; moving backwards is not limited.
     */
    public final void clampSpeed(int limit) {
        if ((animator.transform & 1) == 0 && velX > limit) {
            velX = limit;
            return;
        }
        if ((animator.transform & 1) != 0 && velX < -limit) {
            velX = -limit;
        }
    }

    /**
     * Frame offset in pixels, mirrored when facing left; 0 without a sheet or animation.
     */
    private int getAnimOffsetX() {
        if (animator.sheet != null && animator.animation != -1) {
            return (isFacingLeft() ? -1 : 1) * animator.sheet.offsetX(animator.animation, animator.frame);
        }
        return 0;
    }

    private int getAnimOffsetY() {
        if (animator.sheet != null && animator.animation != -1) {
            return animator.sheet.offsetY(animator.animation, animator.frame);
        }
        return 0;
    }

    /**
     * Writes into this actor's screenBox, which the next call overwrites. A null box gives the
     * point itself.
     */
    final int[] toWorldBox(int[] src) {
        if (src != null) {
            screenBox[0] = posX + src[0];
            screenBox[1] = posY + src[1];
            screenBox[2] = posX + src[2];
            screenBox[3] = posY + src[3];
        } else {
            screenBox[0] = posX;
            screenBox[1] = posY;
            screenBox[2] = posX;
            screenBox[3] = posY;
        }
        return screenBox;
    }

    /**
     * Moves a relative box to world coordinates in place.
     */
    private int[] offsetBox(int[] u) {
        u[0] = posX + u[0];
        u[1] = posY + u[1];
        u[2] = posX + u[2];
        u[3] = posY + u[3];
        return u;
    }

    /**
     * Type-12 boxes come from data[8] to [11] (offset and size in px) and type 13 from its size.
     * Types 8 and 6 keep theirs, types 1, 3 and 4 use their size, and others need a running
     * animation. The world box is then refreshed.
     */
    void loadBounds() {
        if (type == 12) {
            bounds[0] = data[8] << 8;
            bounds[1] = data[9] << 8;
            bounds[2] = (data[8] + data[10]) << 8;
            bounds[3] = (data[9] + data[11]) << 8;
        } else if (type == 13) {
            bounds[0] = 0;
            bounds[1] = 0;
            bounds[2] = data[6] << 8;
            bounds[3] = data[7] << 8;
        } else if (type != 8 && type != 6) {
            if (type != 3 && type != 4 && type != 1) {
                if (animator != null && animator.animation >= 0) {
                    computeBox(bounds);
                }
            } else {
                computeBox(bounds);
            }
        }
        updateWorldBox(moveDx, moveDy, false);
    }
}
