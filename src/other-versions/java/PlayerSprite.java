/**
 * Runs a player-controlled actor frame by frame. updateAI reads held and just-pressed keys through
 * GameCanvas, chooses a numeric state and sets velocity, acceleration, facing and flags.
 * computeMove turns velocity and push into moveDx and moveDy, and applyMove adds them to the
 * position while honouring side hits and platform edges. loadBounds fits the collision box to the
 * posture and probes the space above before making it taller. handleEvent and onHit react to
 * animation events and hits; they share savedX/savedY as a return position and cooldown2 as a
 * post-hit timer that updateAI counts down by 50 per update.
 */
public final class PlayerSprite extends Actor implements Combatant {
    /**
     * Last actor returned by findNearestTarget while aiming; event 18/106 clears it.
     */
    private Actor target;
    /**
     * Delay before horizontal air control resumes. Events 10/2 and 10/118 reset it to 0, and
     * updateBounds then spends one call taking it to -50 before it reads keys again.
     */
    private int idleTimer2;
    /**
     * Post-hit timer. It starts at -1, damage sets it to 1000, and updateAI lowers it by 50 per
     * update outside states 5 and 8. Most hits only hurt while it is negative.
     */
    public int cooldown2;
    /**
     * Return position written by onHit (ranges 30 and 41) and restored by events 18/110 and
     * 18/111; savedY also caps how high posY may go in state 112.
     */
    private int savedX;
    private int savedY;
    /**
     * Health recorded at the start of each updateAI, before any damage taken during that update.
     */
    public int startHealth;
    /**
     * Set when a jump starts from key 7, key 9, or key 1 with 3 or 4 held; it selects 12800
     * instead of 8960 as air speed and adds accelX 102400 at take-off.
     */
    private boolean boosting;
    /**
     * Static and read twice in updateAI, where it lets keys 3 and 4 count for the 112 and 116
     * branches; updateAI clears it after those reads.
     */
    public static boolean paused;
    /**
     * Platform limits that computeMove resets to the sentinels 9999999 and -9999999; applyMove
     * acts on them only when both differ from these sentinels.
     */
    public int minBound;
    public int maxBound;
    public static int MAX_SPEED = 4;

    /**
     * cooldown2 starts at -1, so the first hit is not held back by the cooldown.
     */
    public PlayerSprite() {
        this.target = null;
        this.cooldown2 = -1;
    }

    @Override
    final void updatePhase() {
        if (this.hasFlag(65536)) {
            this.savedY = Integer.MAX_VALUE;
        }
        this.clearFlag(65536);
    }

    /**
     * Converts velocity into this frame's displacement. An axis with nonzero acceleration is
     * integrated through accelerateX/Y and stepDisplacement, otherwise velocity is only scaled.
     * Push is added horizontally only.
     */
    public final void computeMove() {
        this.minBound = 9999999;
        this.maxBound = -9999999;
        // The push displacement is taken before accelerateX changes any state, and it is added to
        // moveDx alone; there is no vertical push term.
        final int dampedPush = Actor.stepDisplacement(this.pushX, this.pushY);
        if (super.accelX != 0) {
            this.accelerateX(super.accelX);
            this.moveDx = Actor.stepDisplacement(this.velX, super.accelX);
        }
        else {
            this.moveDx = Actor.scaleValue(this.velX);
        }
        this.moveDx += dampedPush;
        if (super.accelY != 0) {
            this.accelerateY(super.accelY);
            this.moveDy = Actor.stepDisplacement(super.velY, super.accelY);
        }
        else {
            this.moveDy = Actor.scaleValue(super.velY);
        }
    }

    /**
     * Fits the box to the current state: 1536 either side of posX, bottom at posY, top 6912 above
     * when crouching and 8960 above otherwise. When the top would rise, the taller box is first tried
     * out with a collision probe.
     */
    final void loadBounds() {
        // The old top is kept so that a taller box can be compared with it and probed before it is
        // accepted.
        final int oldTop = super.bounds[1];
        super.bounds[0] = -1536;
        super.bounds[2] = 1536;
        if (this.isCrouching()) {
            super.bounds[1] = -6912;
        }
        else {
            if (this.state != 2) {
                final int state = this.state;
            }
            super.bounds[1] = -8960;
        }
        super.bounds[3] = 0;
        final int newTop = super.bounds[1];
        final int moveDx = this.moveDx;
        final int moveDy = this.moveDy;
        // A taller box is only taken over if the space above is free; otherwise the old top stays.
        if (newTop < oldTop) {
            // The probe starts from the old box, so collision resolution can measure how far that
            // box is really able to rise.
            super.bounds[1] = oldTop;
            // The probe moves the old box up by the height difference. Going from crouching to
            // standing gives -8960 - -6912 = -2048.
            this.moveDy = newTop - oldTop;
            int blocked = 0;
            // The world box is placed at the probe displacement, and a copy goes into
            // Actor.savedBox before resolution changes anything.
            this.updateWorldBox(this.moveDx, this.moveDy, false);
            System.arraycopy(this.worldBox, 0, Actor.savedBox, 0, this.worldBox.length);
            // resolveCollisions rewrites these shared blocker values and the actor's own flags and
            // blocker ids, so they are saved here and put back below; the probe then leaves no
            // trace on the real frame.
            final int savedLastBlockerId = Actor.lastBlockerId;
            final int savedLastBlockDir = Actor.lastBlockDir;
            final int savedLastFlags = Actor.lastFlags;
            final int savedLastBlockingObj = Actor.lastBlockingObj;
            final int savedFlags = super.flags;
            final int savedBlockerId = super.blockerId;
            final int savedBlockingObjId = super.blockingObjId;
            Actor.saveBlockState();
            // Resolution runs at least once and repeats for as long as resolvePending reports more
            // work.
            do {
                this.resolveCollisions();
            } while (this.resolvePending());
            // A ceiling shortens moveDy. For example, if the -2048 probe can only rise by -1024,
            // moveDy no longer equals -2048 and the space counts as blocked.
            if (this.moveDy != newTop - oldTop) {
                blocked = 1;
            }
            // A top that is still 0 here does not count as blocked, so the new top is accepted.
            if (blocked != 0 && super.bounds[1] != 0) {
                super.bounds[1] = oldTop;
            } else {
                // The probe succeeded. The taller top is kept.
                super.bounds[1] = newTop;
            }
            // Either way, the real movement for this frame and the saved collision state are put
            // back.
            this.moveDx = moveDx;
            this.moveDy = moveDy;
            Actor.lastBlockerId = savedLastBlockerId;
            Actor.lastBlockDir = savedLastBlockDir;
            Actor.lastFlags = savedLastFlags;
            Actor.lastBlockingObj = savedLastBlockingObj;
            super.flags = savedFlags;
            super.blockerId = savedBlockerId;
            super.blockingObjId = savedBlockingObjId;
        }
    }

    @Override
    public final void updateAI() {
        // While creditsTimer is positive nothing runs, not even the startHealth snapshot.
        if (GameCanvas.creditsTimer > 0) {
            return;
        }
        // Flag 4096 is set at the start of every update; several later branches clear it again, so
        // it survives only when none of them ran.
        this.setFlag(4096);
        this.startHealth = super.health;
        this.updateTimers();
        // Per-state work runs first. Input handling then moves between states, and the per-state
        // effects of any new state take hold on the next update.
        switch (this.state) {
            case 0:
            case 101: {
                super.velX = 0;
                if (this.type == 0 && this.handleGround()) {
                    break;
                }
                break;
            }
            case 1: {
                // Walking gives velX and accelX the same directional value of 25600; clampSpeed
                // then caps the speed at 25600 for type 0 and at 115200 for other types.
                super.accelX = (super.velX = this.directionalValue(25600));
                this.handleGround();
                this.clampSpeed((this.type == 0) ? 25600 : 115200);
                break;
            }
            case 3: {
                if (this.type == 0) {
                    this.tryTurn(true, false);
                    this.updateBounds();
                    break;
                }
                break;
            }
            case 5: {
                if (this.type == 0) {
                    if (!this.isLinked()) {
                        this.tryTurn(true, false);
                        this.updateBounds();
                    }
                    else {
                        final Animator animator = super.animator;
                        // While linked, the hit state stops the actor once its animation passes
                        // frame 4.
                        if (animator.frame > 4) {
                            this.stop();
                        }
                    }
                    // When the hit animation ends, the actor goes back to state 3 if the previous
                    // state was special, and to state 0 otherwise.
                    if (super.animator != null && super.animator.isDone()) {
                        if (Actor.isSpecialType(this.prevState)) {
                            this.setState(3);
                            break;
                        }
                        this.setState(0);
                        break;
                    }
                }
                break;
            }
            case 20: {
                // These calls repeat on every update spent in state 20, not just on entering it.
                GameCanvas.stopSound();
                GameCanvas.playSound(9);
                GameCanvas.changeScreen(16);
                break;
            }
            case 21: {
                // After 2000 of stateTimer, applyState(-health) brings health to exactly 0 before
                // state 20 is set.
                if (this.stateTimer >= 2000) {
                    this.applyState(-this.health);
                    this.setState(20);
                    break;
                }
                break;
            }
            case 2: {
                if (this.type == 0) {
                    final Animator animator2 = super.animator;
                    // Frame 0 of state 2 keeps velY at -89600 (upward). On later frames the actor
                    // switches to state 3 once velY is no longer negative.
                    if (animator2.frame == 0) {
                        super.velY = -89600;
                        break;
                    }
                    if (super.velY >= 0) {
                        this.setState(3);
                    }
                    this.tryTurn(true, false);
                    this.updateBounds();
                    break;
                }
                break;
            }
            case 102: {
                if (this.type == 0) {
                    this.tryTurn(false, true);
                    // In state 102, any up key reported by readDirection moves the actor on to
                    // state 103.
                    if (this.readDirection() != -1) {
                        this.setState(103);
                        break;
                    }
                    break;
                }
                break;
            }
            case 106: {
                if (this.type == 0) {
                    // targetMask is set to 158 right before each findTarget(5) call, because
                    // findTarget reads that static value.
                    Actor.targetMask = 158L;
                    this.findTarget(5);
                    break;
                }
                break;
            }
            case 108: {
                if (this.type == 0) {
                    Actor.targetMask = 158L;
                    this.findTarget(5);
                    break;
                }
                break;
            }
            case 110: {
                // State 110 holds a small downward velocity and acceleration of 256 on each
                // update.
                super.accelY = 256;
                super.velY = 256;
                break;
            }
            case 113: {
                if (this.tryTurn(true, false)) {
                    this.setVelX(this.directionalValue(25600));
                }
                if (this.velX != 0) {
                    // Facing follows the sign of velX; a zero velX leaves the facing as it was.
                    this.setFacingLeft(this.velX <= 0);
                    break;
                }
                break;
            }
            case 114: {
                // States 114 and 115 stop all motion and clear flag 4096 on every update they
                // last, so nothing carries over between frames.
                this.clearFlag(4096);
                super.moveDy = 0;
                super.accelY = 0;
                super.velY = 0;
                super.moveDx = 0;
                super.accelX = 0;
                super.velX = 0;
                break;
            }
            case 115: {
                this.clearFlag(4096);
                super.moveDy = 0;
                super.accelY = 0;
                super.velY = 0;
                super.moveDx = 0;
                super.accelX = 0;
                super.velX = 0;
                break;
            }
            case 118: {
                // The sideways acceleration set on entering state 118 is dropped once stateTimer
                // passes 1000.
                if (super.accelX != 0 && this.stateTimer > 1000) {
                    super.accelX = 0;
                    break;
                }
                break;
            }
        }
        // States 20 to 22 skip all input handling and later movement logic.
        if (this.state >= 20 && this.state <= 22) {
            return;
        }
        final PlayerSprite p = this;
        final boolean dpads = hasFlag(65536);
        // Without flag 65536, states 112 and 113 cannot persist and fall back to 0.
        if (!dpads) {
            if (p.state == 112 || p.state == 113) {
                p.setState(0);
            }
        }
        else {
            // Up keys 1, 7 and 9 (or 3 and 4 while paused is set) enter state 112 and give a
            // horizontal speed of 12800 when a turn key is held.
            final boolean arrowHeld = GameCanvas.isHeld(1) || GameCanvas.isHeld(7) || GameCanvas.isHeld(9);
            if (arrowHeld || (PlayerSprite.paused && (GameCanvas.isHeld(3) || GameCanvas.isHeld(4)))) {
                // Re-entering 112 is skipped only when the actor is already in 112, cooldown2 is
                // positive and velY and accelY differ in sign. The same guard is used for 116 and
                // 117.
                if (p.state != 112 || p.cooldown2 <= 0 || (p.cooldown2 >= 0 && GameCanvas.sameSign(p.velY, p.accelY))) {
                    p.setState(112);
                }
                p.clearFlag(4096);
                if (p.tryTurn(true, false)) {
                    p.setVelX(p.directionalValue(12800));
                }
                else {
                    p.setVelX(0);
                }
                // posY may not go above savedY - 8960. With savedY 20480 and posY 10000, 10000 +
                // 8960 <= 20480, so posY becomes 11520 and all vertical motion stops.
                if (p.posY + 8960 <= p.savedY) {
                    p.moveDy = 0;
                    p.accelY = 0;
                    p.velY = 0;
                    p.posY = p.savedY - 8960;
                }
            }
            else if (p.state == 0 || p.state == 3 || p.state == 112 || p.state == 113) {
                if (p.velY >= 0) {
                    p.setState(113);
                    if (p.tryTurn(true, false)) {
                        p.setVelX(p.directionalValue(8960));
                    }
                    else {
                        p.setVelX(0);
                    }
                    // When linked, facing is taken from the lane angle folded through the
                    // GameCanvas turn constants; a held turn key then switches to state 1.
                    if (p.isLinked()) {
                        p.setFacingLeft((p.lane + GameCanvas.FULL_TURN) % GameCanvas.HALF_TURN > GameCanvas.QUARTER_TURN);
                        if (p.tryTurn(true, false)) {
                            p.setState(1);
                        }
                    }
                }
            }
        }
        // Flag 2097152 controls the second mode below: 114 through 118 for type 0 actors. State
        // 111 is left alone.
        if (this.type == 0) {
            final PlayerSprite p2 = this;
            final boolean dpads2 = hasFlag(2097152);
            // Without the flag, a leftover blocking state is reset to 0.
            if (!dpads2) {
                if (Actor.isBlockingType(p2.state)) {
                    p2.setState(0);
                }
            }
            else if (p2.state != 111) {
                // With the flag set, vertical motion is zeroed each update and the box is
                // refreshed before screenBox is read in the key checks below.
                if (!Actor.isBlockingType(p2.state)) {
                    p2.setState(114);
                }
                p2.clearFlag(4096);
                p2.moveDy = 0;
                p2.accelY = 0;
                p2.velY = 0;
                p2.toWorldBox(p2.bounds);
                // While key 11 or key 5 is held, this mode changes nothing further.
                if (!GameCanvas.isHeld(11) && !GameCanvas.isHeld(5)) {
                    // Moving up uses key 1 or 8, the key on the facing side (3 or 7 when facing
                    // left, 4 or 9 when facing right), or 3 or 4 while paused. It sets state 116
                    // at velY -12800.
                    if (GameCanvas.isHeld(1) || GameCanvas.isHeld(8) || (p2.isFacingLeft() && (GameCanvas.isHeld(3) || GameCanvas.isHeld(7))) || (!p2.isFacingLeft() && (GameCanvas.isHeld(4) || GameCanvas.isHeld(9))) || (PlayerSprite.paused && (GameCanvas.isHeld(3) || GameCanvas.isHeld(4)))) {
                        if (p2.state != 116 || p2.cooldown2 <= 0 || (p2.cooldown2 >= 0 && GameCanvas.sameSign(p2.velY, p2.accelY))) {
                            p2.setState(116);
                        }
                        p2.velY = -12800;
                        p2.setVelX(0);
                        if (p2.screenBox[1] <= 0) {}
                    }
                    else if (GameCanvas.isJustPressed(2) || GameCanvas.isJustPressed(14)) {
                        if (p2.screenBox[3] >= 0) {
                            p2.moveDy = 0;
                            p2.accelY = 0;
                            p2.velY = 0;
                            p2.setState(3);
                            p2.clearFlag(2097152);
                        }
                    }
                    else if (GameCanvas.isHeld(2) || GameCanvas.isHeld(14)) {
                        if (p2.screenBox[3] >= 0 && p2.state != 117) {
                            p2.moveDy = 0;
                            p2.accelY = 0;
                            p2.velY = 0;
                            p2.setState(3);
                            p2.clearFlag(2097152);
                        }
                        else {
                            if (p2.state != 117 || p2.cooldown2 <= 0 || (p2.cooldown2 >= 0 && GameCanvas.sameSign(p2.velY, p2.accelY))) {
                                p2.setState(117);
                            }
                            p2.velY = 12800;
                            p2.setVelX(0);
                            if (p2.screenBox[3] >= 0) {}
                        }
                    }
                    else if ((p2.isFacingLeft() && (GameCanvas.isJustPressed(4) || GameCanvas.isJustPressed(12) || GameCanvas.isJustPressed(9))) || (!p2.isFacingLeft() && (GameCanvas.isJustPressed(3) || GameCanvas.isJustPressed(10) || GameCanvas.isJustPressed(7)))) {
                        p2.setState(118);
                        if (p2.isFacingLeft()) {
                            p2.setFacingLeft(false);
                        }
                        else {
                            p2.setFacingLeft(true);
                        }
                        p2.velX = p2.directionalValue(8960);
                        p2.accelX = p2.directionalValue(51200);
                        p2.velY = -64000;
                        p2.clearFlag(2097152);
                    }
                    else if (p2.state != 115) {
                        p2.setState(115);
                    }
                }
            }
        }
        // paused is cleared here after its two reads above, so a true value affects at most the
        // rest of one update.
        PlayerSprite.paused = false;
        if (this.type == 0) {
            final Actor a = this;
            // An unlinked actor outside the listed states first tries tryLinkMove; if that fails,
            // it falls into state 3 unless it is already in 3, 104 or a blocking state.
            if (!a.isLinked()) {
                if (a.state != 110 && a.state != 109 && !a.isLinked() && a.state != 113 && a.state != 112 && !Actor.isBlockingType(a.state) && a.state != 2 && a.state != 118 && (a.state != 5 || a.velY >= 0)) {
                    final Actor a2 = a;
                    final boolean tl = a.state != 2 && a2.state != 112 && !Actor.isBlockingType(a2.state) && a2.tryLinkMove();
                    if (!tl && a.state != 3 && !Actor.isBlockingType(a.state) && a.state != 104) {
                        a.setState(3);
                    }
                }
                // Downward speed is capped at 38400 except in the hit state 5.
                if (a.velY > 38400 && a.state != 5) {
                    a.velY = 38400;
                }
            }
        }
        final PlayerSprite player = this;
        final boolean dpads3 = hasFlag(65536);
        // Auto-aim runs only without flag 65536 and outside states 109 and 110.
        if (!dpads3 && player.state != 109 && player.state != 110) {
            if (player.type == 0) {
                final PlayerSprite player2 = player;
                boolean finding;
                // Working through the branches, aiming is enabled only for states 114 to 117 and
                // special states; it is disabled for 106 and 108, which aim through events
                // instead.
                if (player2.state != 106 && player2.state != 108) {
                    if (!player2.isFiring() && player2.state != 114 && player2.state != 115 && player2.state != 116 && player2.state != 117 && !Actor.isSpecialType(player2.state)) {
                        finding = false;
                    }
                    else {
                        finding = true;
                    }
                }
                else {
                    finding = false;
                }
                // Facing becomes the angle to the nearest target under mask 158, or 0 when none is
                // found; angleBand then turns it into aimBand.
                if (finding) {
                    player.facing = -1;
                    if (player.facing == -1) {
                        Actor.targetMask = 158L;
                        player.target = player.findNearestTarget();
                        if (player.target != null) {
                            player.facing = player.angleTo(player.target);
                        }
                        else {
                            player.facing = 0;
                        }
                    }
                    player.aimBand = angleBand(player.facing);
                }
            }
            if (player.isLinked() && player.type == 0) {
                final PlayerSprite player3 = player;
                // Holding key 5 while linked starts firing: state 108 when crouching, 106
                // otherwise. The animation clock is pushed forward by one frame time minus one.
                if (GameCanvas.isHeld(5)) {
                    if (player3.isCrouching() && player3.state != 108) {
                        player3.setState(108);
                        player3.animator.time += player3.animator.getFrameTime() - 1;
                    }
                    else if (!player3.isCrouching() && player3.state != 106) {
                        player3.setState(106);
                        player3.animator.time += player3.animator.getFrameTime() - 1;
                    }
                }
            }
        }
        if (this.type == 0) {
            final PlayerSprite player4 = this;
            // While firing, a shot leaves each time idleTimer exceeds 50, and the timer restarts
            // from 0.
            if ((player4.state == 106 || player4.state == 108) && player4.idleTimer > 50) {
                player4.idleTimer = 0;
                int type;
                int speed;
                // The shot type, angle, muzzle distance and muzzle height come from the posture
                // and aimBand. For example, aimBand 3 gives type 2 at 45 degrees, 3584 ahead and
                // 8960 up.
                if (player4.isCrouching()) {
                    type = 0;
                    player4.facing = 90;
                    speed = 3584;
                    Actor.shapeY1 = -3328;
                }
                else if (player4.aimBand < 2) {
                    type = 4;
                    player4.facing = 0;
                    speed = 256;
                    Actor.shapeY1 = -10752;
                }
                else if (player4.aimBand < 5) {
                    type = 2;
                    player4.facing = 45;
                    speed = 3584;
                    Actor.shapeY1 = -8960;
                }
                else if (player4.aimBand < 10) {
                    type = 0;
                    player4.facing = 90;
                    speed = 4352;
                    Actor.shapeY1 = -5120;
                }
                else {
                    type = 5;
                    player4.facing = 135;
                    speed = 3328;
                    Actor.shapeY1 = -1536;
                }
                // A small random offset from randomRange(-1, 2) is added to the angle, so
                // successive shots vary a little.
                final int spawnAngle = player4.facing + GameCanvas.randomRange(-1, 2);
                final int posX = player4.posX;
                // The muzzle distance is mirrored when the actor faces left, so shots always leave
                // in front of it.
                final int offset = player4.isFacingLeft() ? (-speed) : speed;
                player4.spawnProjectile(type, spawnAngle, posX + offset, player4.posY + Actor.shapeY1, false, false);
            }
            final PlayerSprite player5 = this;
            // On the last frame the animation continues with the clip given by the animation parameters.
            if ((player5.state == 0 || player5.state == 1 || player5.state == 102 || Actor.isSpecialType(player5.state) || player5.state == 115) && player5.animator.frame == player5.animator.getFrameCount() - 1) {
                final int anim = player5.getAnimParam(1);
                // The play step is 1 when parameter 2 is 0 and parameter 4 is not -1, or when
                // parameter 2 is negative; otherwise it is -1.
                final int inc = ((player5.getAnimParam(2) == 0 && player5.getAnimParam(4) != -1) || player5.getAnimParam(2) < 0) ? 1 : -1;
                player5.animator.play(anim, inc);
            }
            final PlayerSprite player6 = this;
            final Actor a3 = this;
            // Only states 0, 1 and 101 can start a jump from an up key.
            final boolean isJumpState = a3.state == 0 || a3.state == 1 || a3.state == 101;
            if (isJumpState) {
                final int direction = player6.readDirection();
                if (direction != -1) {
                    final PlayerSprite p3 = player6;
                    // Keys 7 and 9 also set the facing and a horizontal speed of 12800; key 1
                    // boosts only when 3 or 4 is held as well.
                    if (direction == 1 || direction == 7 || direction == 9) {
                        if (p3.state != 2) {
                            p3.setState(2);
                        }
                        p3.boosting = false;
                        if (direction == 7) {
                            p3.setFacingLeft(true);
                            p3.velX = p3.directionalValue(12800);
                            p3.boosting = true;
                        }
                        else if (direction == 9) {
                            p3.setFacingLeft(false);
                            p3.velX = p3.directionalValue(12800);
                            p3.boosting = true;
                        }
                        else if (direction == 1 && (GameCanvas.isHeld(3) || GameCanvas.isHeld(4))) {
                            p3.boosting = true;
                        }
                    }
                    // The take-off speed depends on data[7]: 0 gives no upward speed, and any
                    // other value gives -115200.
                    if (player6.data[7] == 0) {
                        player6.velY = 0;
                    }
                    else {
                        player6.velY = -115200;
                    }
                    if (player6.boosting) {
                        player6.accelX = player6.directionalValue(102400);
                    }
                }
            }
        }
        final Actor a4 = this;
        // On a sloped lane, velX and pushX times tanFixed(lane) >> 8 are added to velY only when
        // positive. For example, velX 25600 with tan 64 adds 6400.
        if (a4.isLinked() && a4.state != 2 && a4.state != 112 && !Actor.isBlockingType(a4.state)) {
            if (a4.velX * GameCanvas.tanFixed(a4.lane) >> 8 > 0) {
                a4.velY += a4.velX * GameCanvas.tanFixed(a4.lane) >> 8;
            }
            if (a4.pushX * GameCanvas.tanFixed(a4.lane) >> 8 > 0) {
                a4.velY += a4.pushX * GameCanvas.tanFixed(a4.lane) >> 8;
            }
        }
        final PlayerSprite p4 = this;
        // The else branch runs when cooldown2 is negative, or in state 5 or 8. Unless the actor is
        // dying, it clears bit 8 of stateFlags.
        if (p4.cooldown2 >= 0 && p4.state != 5 && p4.state != 8) {
            p4.cooldown2 -= 50;
        }
        else if (!p4.isDying()) {
            final PlayerSprite playerSprite = p4;
            playerSprite.stateFlags &= 0xFFFFFFF7;
        }
        // Health is checked last, so any damage taken during this update ends in state 20.
        if (super.health <= 0) {
            this.setState(20);
        }
    }

    /**
     * Returns true when ground input was handled. Holding 3 or 4 against the current facing turns
     * the actor, undoes the last step and stops horizontal motion. It returns false only when the
     * actor is unlinked and neither key is held.
     */
    private boolean handleGround() {
        if (GameCanvas.isHeld(3)) {
            if (!this.isFacingLeft()) {
                this.setFacingLeft(true);
                // prevX and prevY were stored by applyMove, so a reversal puts the actor back
                // where it stood before its last move.
                super.posX = super.prevX;
                super.posY = super.prevY;
                super.moveDx = 0;
                super.accelX = 0;
                super.velX = 0;
            }
            return this.handleAir();
        }
        if (GameCanvas.isHeld(4)) {
            if (this.isFacingLeft()) {
                this.setFacingLeft(false);
                super.posX = super.prevX;
                super.posY = super.prevY;
                super.moveDx = 0;
                super.accelX = 0;
                super.velX = 0;
            }
            return this.handleAir();
        }
        final PlayerSprite p = this;
        // Keys 2, 13 and 15 (the last two only without 5) stop horizontal motion and enter state
        // 104. Otherwise a linked actor settles to state 0 unless it is already in 0 or 101.
        if (p.isLinked()) {
            int dir;
            if (GameCanvas.isJustPressed(2) || GameCanvas.isHeld(2)) {
                dir = 1;
            }
            else if ((GameCanvas.isJustPressed(13) || GameCanvas.isHeld(13)) && !GameCanvas.isHeld(5)) {
                dir = 13;
            }
            else if ((GameCanvas.isJustPressed(15) || GameCanvas.isHeld(15)) && !GameCanvas.isHeld(5)) {
                dir = 15;
            }
            else {
                dir = -1;
            }
            if (dir != -1) {
                p.tryTurn(false, true);
                p.moveDx = 0;
                p.accelX = 0;
                p.velX = 0;
                p.setState(104);
            }
            else if (p.state != 0 && p.state != 101) {
                p.setState(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Switches a linked actor that is not already in state 1 into walking, with velX and accelX at
     * directional 25600. It always returns true.
     */
    private boolean handleAir() {
        if (this.isLinked() && this.state != 1) {
            this.setState(1);
            super.accelX = (this.velX = this.directionalValue(25600));
        }
        return true;
    }

    @Override
    public final void applyState(final int delta) {
        super.health += delta;
        if (super.health < 0) {
            super.health = 0;
            return;
        }
        if (super.health > super.maxHealth) {
            super.health = super.maxHealth;
        }
    }

    @Override
    final void applyMove() {
        // The previous position is stored before any movement, so handleGround can undo this step.
        super.prevX = super.posX;
        super.prevY = super.posY;
        super.bounds[0] = -1536;
        super.bounds[2] = 1536;
        // Flag 2048 freezes the position, but only after prevX/prevY and the box width have been
        // reset.
        if (this.hasFlag(2048)) {
            return;
        }
        // Horizontal movement is applied unless it pushes into the side that was hit; moving away
        // from a hit side is still allowed.
        if ((!this.hitLeft && !this.hitRight) || (this.hitLeft && this.moveDx > 0) || (this.hitRight && this.moveDx < 0)) {
            final Actor actor = this;
            actor.posX += this.moveDx;
        }
        final Actor actor2 = this;
        actor2.posY += this.moveDy;
        // Hit sides count for one move only and are cleared every call.
        this.hitRight = false;
        this.hitLeft = false;
        // Walking past a platform edge puts the player just outside it and lets it fall.
        if ((this.state == 0 || this.state == 101 || this.state == 102) && this.minBound != 9999999 && this.maxBound != -9999999) {
            // Walking past a limit moves the actor half a box plus 256 beyond it. With minBound
            // 10000 and posX 9000, posX becomes 10000 - 1536 - 256 = 8208.
            if (this.minBound > super.posX) {
                super.posX = this.minBound - 1536 - 256;
                this.setState(3);
                return;
            }
            if (this.maxBound < super.posX) {
                super.posX = this.maxBound + 1536 + 256;
                this.setState(3);
            }
        }
    }

    /**
     * Checks up-type keys in a fixed order, 1 then 7 then 9, each pressed or held, and returns the
     * first match or -1.
     */
    private int readDirection() {
        if (GameCanvas.isJustPressed(1) || GameCanvas.isHeld(1)) {
            return 1;
        }
        if (GameCanvas.isJustPressed(7) || GameCanvas.isHeld(7)) {
            return 7;
        }
        if (GameCanvas.isJustPressed(9) || GameCanvas.isHeld(9)) {
            return 9;
        }
        return -1;
    }

    private void updateBounds() {
        // While idleTimer2 is 0 or more, the call only counts it down and leaves speed unchanged.
        if (this.idleTimer2 >= 0) {
            this.idleTimer2 -= 50;
            return;
        }
        // Horizontal speed follows held keys, 12800 when boosting and 8960 otherwise, and is zero
        // when no key is held.
        if (GameCanvas.isHeld(3) || GameCanvas.isHeld(4) || GameCanvas.isHeld(7) || GameCanvas.isHeld(9)) {
            this.setVelX(this.directionalValue(this.boosting ? 12800 : 8960));
        }
        else {
            this.setVelX(0);
        }
        // Clip 18 is started again on every call while falling with boosting set.
        if (this.state == 3 && this.boosting) {
            super.animator.play(18, -1);
        }
    }

    /**
     * No turn happens while flag 2097152 is set. Keys 3 and 4 always turn, 7 and 9 only with the
     * first argument, 13 and 15 only with the second. Left is checked first, so it wins when both
     * sides are held.
     */
    private boolean tryTurn(final boolean includeWASD, final boolean includeIJKL) {
        if (this.hasFlag(2097152)) {
            return false;
        }
        if (GameCanvas.isHeld(3) || (includeWASD && GameCanvas.isHeld(7)) || (includeIJKL && GameCanvas.isHeld(13))) {
            this.setFacingLeft(true);
            return true;
        }
        if (GameCanvas.isHeld(4) || (includeWASD && GameCanvas.isHeld(9)) || (includeIJKL && GameCanvas.isHeld(15))) {
            this.setFacingLeft(false);
            return true;
        }
        return false;
    }

    @Override
    public final boolean collidesWith(final int[] target, final boolean dir, final boolean checkX) {
        // Only the direction that matches the current facing is tested; the other one returns
        // false at once.
        if ((dir && !this.isFacingLeft()) || (!dir && this.isFacingLeft())) {
            return false;
        }
        if (!Actor.overlaps(super.worldBox, target)) {
            return false;
        }
        final int l = super.posX + super.bounds[0];
        final int r = super.posX + super.bounds[2];
        final int y = super.posY + super.bounds[1];
        final int nl = l + super.moveDx;
        final int nr = r + super.moveDx;
        // The hit test uses a strip one unit tall at the top of the box, shifted by this frame's
        // moveDx.
        final boolean result = Actor.boxOverlaps(target, nl, y, nr, y + 1);
        // Even when the strip misses, an unlinked actor whose box crosses the target's edge on the
        // tested side loses its horizontal speed.
        if (dir && super.worldBox[0] < target[2] && !this.isLinked()) {
            this.velX = 0;
        }
        else if (!dir && super.worldBox[2] > target[0] && !this.isLinked()) {
            this.velX = 0;
        }
        return result;
    }

    /**
     * Builds the actor, initialises it with x and data, and inserts it into actor list 1.
     */
    public static Actor create(final int x, final int y, final short[] data) {
        final PlayerSprite p = new PlayerSprite();
        p.init(x, data);
        Actor.insertIntoList(p, 1);
        return p;
    }

    public final boolean isFiring() {
        return this.state == 106 || this.state == 108;
    }

    /**
     * loadBounds uses these crouching states to choose the shorter box top of -6912.
     */
    public final boolean isCrouching() {
        return this.state == 102 || this.state == 103 || this.state == 104 || this.state == 105 || this.state == 108;
    }

    /**
     * Maps an angle onto bands of 30 degrees measured by distance from the vertical axis. 90 gives
     * 0, 0 and 180 give 3, and 270 gives 6; inputs from 0 to 359 give 0..6.
     */
    public static int angleBand(final int angle) {
        int normalized = (angle + 90) % 360;
        normalized = 180 - normalized;
        final int distFromVertical = Math.abs(normalized);
        final int score = distFromVertical + 15;
        return score / 30;
    }

    private int angleTo(final Actor target) {
        if (target == null) {
            return 0;
        }
        final int x = target.posX - this.posX;
        // The vertical difference uses box tops, own minus target's, so a target higher up gives a
        // positive y.
        final int y = this.worldBox[1] - target.worldBox[1];
        final int angle = GameCanvas.atan2Fixed(x, y);
        // The atan2Fixed result is scaled by 360/256; for example, 64 becomes 90.
        return angle * 360 >> 8;
    }

    @Override
    public final void handleEvent(final int eventType, final int eventId) {
        if (eventType == 10) {
            switch (eventId) {
                case 1: {
                    this.setVelocityByAngle(this.directionalValue((this.type == 0) ? 25600 : 115200), this.lane);
                    break;
                }
                case 2: {
                    super.velY = -89600;
                    this.idleTimer2 = 0;
                    break;
                }
                case 21: {
                    this.setFlag(8);
                    break;
                }
                case 106:
                case 108: {
                    this.facing = -1;
                    Actor.targetMask = 158L;
                    this.target = this.findNearestTarget();
                    if (this.target != null) {
                        this.facing = this.angleTo(this.target);
                    }
                    else {
                        this.facing = 0;
                    }
                    // The angle is folded into 0..180. Angles above 90 and up to 270 drop by 90;
                    // others become (450 - facing) % 180, so 30 gives 60 and 300 gives 150.
                    this.facing = (this.facing > 90 && this.facing <= 270) ? (this.facing - 90) : ((450 - this.facing) % 180);
                    // aimBand here has a finer scale than angleBand; a folded 60 gives 6000 / 1125
                    // = 5.
                    this.aimBand = this.facing * 100 / 1125;
                    break;
                }
                case 109: {
                    this.velX = this.directionalValue(40960);
                    break;
                }
                case 110: {
                    this.clearFlag(4096);
                    break;
                }
                case 112: {
                    this.clearFlag(4096);
                    this.stop();
                    super.velY = -12800;
                    break;
                }
                case 114: {
                    this.clearFlag(4096);
                    this.stop();
                    break;
                }
                case 115: {
                    this.clearFlag(4096);
                    this.stop();
                    break;
                }
                case 118: {
                    super.velY = -89600;
                    this.idleTimer2 = 0;
                    break;
                }
            }
            // Type-10 events stop the actor unless it is in 2, 3, 109, 112, 113 or a blocking
            // state; the box is then fitted again for the new posture.
            final Actor actor = this;
            boolean lock = true;
            if (actor.state != 2 && actor.state != 3 && actor.state != 112 && !Actor.isBlockingType(actor.state)) {
                if (actor.state != 113) {
                    if (actor.state != 109) {
                        lock = false;
                    }
                }
            }
            if (!lock) {
                this.stop();
            }
            this.loadBounds();
        }
        else if (eventType == 3) {
            switch (eventId) {
                case 0: {
                    // Health is taken from startHealth, which updateAI records at the start of each
                    // update.
                    super.health = GameCanvas.hero.startHealth;
                    super.animSet = Actor.identity(0);
                    break;
                }
            }
        }
        else if (eventType == 18) {
            switch (eventId) {
                case 5: {
                    this.stop();
                    break;
                }
                case 106: {
                    this.target = null;
                    break;
                }
                case 109: {
                    this.setFlag(1024);
                    final Actor actor2 = this;
                    actor2.posY -= 2560;
                    this.tryMove();
                    break;
                }
                case 110: {
                    super.posX = this.savedX;
                    super.posY = this.savedY;
                    this.owner = null;
                    break;
                }
                case 111: {
                    // The position is compared in screen units by rounding: posX 2560 gives (2560
                    // + 128) >> 8 = 10, which is then checked against cameraX.
                    if (this.posX + 128 >> 8 < GameCanvas.cameraX) {
                        break;
                    }
                    super.posX = this.savedX;
                    super.posY = this.savedY;
                    if (this.owner != null) {
                        // The actor attaches at the owner's attackInfo[2..3]; owner data[9] of 0
                        // means facing left, as the branch below repeats.
                        this.attachTo(this.owner.attackInfo[2], this.owner.attackInfo[3], this.owner.data[9] == 0);
                        if (this.owner.data[9] == 0) {
                            this.setFacingLeft(true);
                        }
                        else {
                            this.setFacingLeft(false);
                        }
                    }
                    this.owner = null;
                    break;
                }
            }
        }
    }

    @Override
    public final void onHit(final Actor hitter, final int hitRange, final int attackX, final int attackY, final int value) {
        if (hitRange == 0) {
            if (hitter != null && hitter.type == 12) {
                // Type 12 hitters only damage while cooldown2 is negative. saveSlot multiplies the
                // damage unless it is 1, so value 10 in slot 2 removes 20.
                if (this.cooldown2 < 0) {
                    this.setState(5);
                    if (GameCanvas.saveSlot == 1) {
                        this.applyState(-value);
                    }
                    else {
                        this.applyState(-value * GameCanvas.saveSlot);
                    }
                    this.cooldown2 = 1000;
                }
            }
            else if ((this.state < 20 || this.state > 22) && (this.cooldown2 < 0 || ((this.state == 112 || Actor.isBlockingType(this.state) || this.state == 113) && this.cooldown2 < 500))) {
                this.applyState(-value);
                if (super.health > 0) {
                    GameCanvas.playSound(12);
                }
                this.cooldown2 = 1000;
                // Knockback goes in the hitter's facing direction at 12800, and an opposite accelX
                // slows it down.
                if (this.state == 109) {
                    this.setState(5);
                }
                else if (this.isLinked() && !this.isCrouching()) {
                    this.setState(5);
                    if (this.isLinked() && hitter != null) {
                        final Actor a = hitter;
                        final Actor actor = this;
                        if (a.isFacingLeft()) {
                            actor.velX = -12800;
                        }
                        else {
                            actor.velX = 12800;
                        }
                        actor.accelX = ((actor.velX > 0) ? -12800 : 12800);
                    }
                }
                // A type 50 hitter is sent to state 20 and stopped once it has dealt its hit.
                if (hitter != null && hitter.type == 50 && hitter.state != 20) {
                    hitter.setState(20);
                    hitter.stop();
                    return;
                }
            }
        }
        else if (hitRange == 30) {
            // Range 30 grabs only while moving down or in state 116, and not when already in 110.
            if (this.state != 110 && (this.state == 116 || this.velY > 0)) {
                Actor.lastBlocker = GameCanvas.findActor(super.blockingObjId);
                this.setState(110);
                if (value == 0) {
                    // With value 0 the actor is placed against the far end of the hitter's data
                    // span. With data[2] 40 and data[6] 10 this gives (50 << 8) - 1536 = 11264.
                    super.posX = (hitter.data[2] + hitter.data[6] << 8) + super.bounds[0];
                }
                else {
                    super.posX = (hitter.data[2] << 8) + super.bounds[2];
                }
                super.posY = hitter.posY;
                this.savedX = super.posX;
                this.savedY = super.posY;
                this.owner = hitter;
            }
        }
        else if (hitRange == 41) {
            // Range 41 is ignored while already in state 111; otherwise the actor is centred on
            // the hitter's box and its facing is set from owner data[9].
            if (this.state == 111) {
                return;
            }
            Actor.lastBlocker = GameCanvas.findActor(super.blockingObjId);
            this.owner = hitter;
            if (this.owner.data[9] == 0) {
                this.setFacingLeft(false);
            }
            else {
                this.setFacingLeft(true);
            }
            this.setState(111);
            super.posX = hitter.posX + (hitter.bounds[0] + hitter.bounds[2] >> 1);
            super.posY = hitter.posY + super.bounds[3];
            // attackX and attackY are kept as the return position restored by event 18/111.
            this.savedX = attackX;
            this.savedY = attackY;
            this.setFlag(2097152);
            super.moveDy = 0;
            super.accelY = 0;
            super.velY = 0;
            super.moveDx = 0;
            super.accelX = 0;
            super.velX = 0;
        }
        else if (hitRange == 37) {
            // Knockback points away from the hitter, toward the left when the actor stands at or
            // left of it, with push and an upward speed of -76800.
            this.setState(5);
            this.setVelX((this.posX <= hitter.posX) ? (-38400) : 38400);
            super.pushY = ((this.posX <= hitter.posX) ? 12800 : (-12800));
            super.pushX = ((this.posX <= hitter.posX) ? (-38400) : 38400);
            this.setVelY(-76800);
        }
        else if (hitRange == 40) {
            // The flag set here is the one that updateAI's second mode reads, so the next update
            // starts in that mode from state 114.
            this.setFlag(2097152);
            this.setState(114);
            // savedY is capped at attackY + 8960 and never raised here.
            if (this.savedY > attackY + 8960) {
                this.savedY = attackY + 8960;
            }
            super.moveDy = 0;
            super.accelY = 0;
            super.velY = 0;
            super.moveDx = 0;
            super.accelX = 0;
            super.velX = 0;
        }
    }

    @Override
    final boolean bounceOff(final Actor hit, final Actor hazard, final int angle) {
        final boolean result = super.bounceOff(hit, hazard, angle);
        this.collideWithSegment(hit, hazard, angle);
        return result;
    }

}
