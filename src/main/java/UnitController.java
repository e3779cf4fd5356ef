/**
 * Two static handlers drive entity records held as Object[]. Slot 0 is an int array with position
 * at 7 and 8, speeds at 12 and 13 and the state at 19; slot 6 holds targets, slot 7 settings, slot
 * 8 child entities and slot 9 a box. updateUnit runs a unit that carries the player up or down
 * between a base height and optional upper and lower stops. applyAction runs an enemy that wakes
 * near the player, chases it in one of several styles and takes damage. In both, action -1
 * initializes, 2 runs per-state entry work and 0 is the per-frame tick, and both always return
 * true.
 */
public final class UnitController {
    public static boolean updateUnit(Object[] unit, int action) {
        Object[] player = Actor.player;
        // Stops are stored as offsets from the base height unit[7][2], so each absolute stop is
        // offset plus base, and an offset of 0 means there is no stop in that direction. They are
        // read before any branch, but the init path returns before it uses them.
        int upperBound = ((int[]) unit[7])[7] + ((int[]) unit[7])[2];
        int lowerBound = ((int[]) unit[7])[9] + ((int[]) unit[7])[2];
        // Kind 6 starts in state 0 and every other kind in state 1. A setting unit[7][3] of 2 or
        // less adds a child entity in slot 0 of unit[8]; the tick keeps it on the unit and flags
        // it in states 0 and 1.
        if (action == -1) {
            if (Actor.getKind(unit) == 6) {
                Actor.setState(unit, 0);
            } else {
                Actor.setState(unit, 1);
            }
            if (((int[]) unit[7])[3] <= 2) {
                Object[] child;
                (child = Actor.createEntity(-5, new int[6], Game.fonts[18]))[7] = null;
                ((int[]) child[0])[6] = -10;
                ((int[]) child[0])[9] = 400;
                ((Object[][]) unit[8])[0] = child;
            }
            ((int[]) unit[7])[2] = ((int[]) unit[0])[8];
            // The base was just set to the current Y, so the +Y and -base terms cancel and the
            // offset becomes tileAlign(offset + Y) - 1 - unit[9][1]. A zero offset is left at
            // zero, so that direction stays off.
            if (((int[]) unit[7])[7] != 0) {
                ((int[]) unit[7])[7] = Actor.tileAlign(((int[]) unit[7])[7] + ((int[]) unit[7])[2]) - 1 + ((int[]) unit[0])[8] - ((int[]) unit[9])[1] - ((int[]) unit[7])[2];
            }
            if (((int[]) unit[7])[9] != 0) {
                ((int[]) unit[7])[9] = Actor.tileAlign(((int[]) unit[7])[9] + ((int[]) unit[7])[2]) - 1 + ((int[]) unit[0])[8] - ((int[]) unit[9])[1] - ((int[]) unit[7])[2];
            }
        }
        // Actions 1022 and 1029 force state 0 or 1 and skip both the entry work and the tick.
        if (action == 1022) {
            Actor.setState(unit, 0);
            return true;
        }
        if (action == 1029) {
            Actor.setState(unit, 1);
            return true;
        }
        if (action == 2) {
            boolean hasChild = ((int[]) unit[7])[3] <= 2;
            switch (((int[]) unit[0])[19]) {
                case 1:
                    Actor.setAnimation(unit, hasChild ? 0 : 3);
                    Actor.setSpeedY(unit, 0);
                    break;
                case 2:
                    Actor.setChild(unit, 0, null);
                    Actor.setChild(unit, 1, null);
                    // Larger Y is lower on screen here. The up marker (type 11) appears when there
                    // is an upper stop and the unit sits at base, or when the unit is below base.
                    // It goes 140 above the unit but no higher than 10 below the camera top: with
                    // Y 500 and cameraY 400, max(360, 410) gives 410.
                    if ((((int[]) unit[7])[7] != 0 && ((int[]) unit[0])[8] == ((int[]) unit[7])[2]) || ((int[]) unit[0])[8] > ((int[]) unit[7])[2]) {
                        Actor.spawnMarker(unit, ((int[]) unit[0])[7], Math.max(((int[]) unit[0])[8] - 140, Game.cameraY + 10), 11, 0);
                    }
                    // The down marker (type 12) mirrors this. It appears for a lower stop at base
                    // or a unit above base, and goes 40 below but stays 15 above the screen
                    // bottom. The last argument matches the child slot that tick state 2 reads
                    // back with getChild.
                    if ((((int[]) unit[7])[9] != 0 && ((int[]) unit[0])[8] == ((int[]) unit[7])[2]) || ((int[]) unit[0])[8] < ((int[]) unit[7])[2]) {
                        Actor.spawnMarker(unit, ((int[]) unit[0])[7], Math.min(((int[]) unit[0])[8] + 40, Game.cameraY + ScreenLayout.screenHeight - 15), 12, 1);
                    }
                    Actor.clearTargets();
                    break;
                case 4:
                    // When both targets are set, the lower target unit[6][1] wins. The speed is
                    // set before the checks below, so unit[0][13] already holds the new direction.
                    if (((int[]) unit[6])[1] != -86065491) {
                        Actor.setSpeedY(unit, ((int[]) unit[6])[1] < ((int[]) unit[0])[8] ? -3328 : 3328);
                    } else if (((int[]) unit[6])[0] != -86065491) {
                        Actor.setSpeedY(unit, ((int[]) unit[6])[0] < ((int[]) unit[0])[8] ? -3328 : 3328);
                    }
                    Actor.setModeState(player, 65536, 0);
                    // A positive (downward) speed picks animations 2 and 137, otherwise 1 and 136.
                    // The player then copies the unit's speed and Y, so both move together.
                    if (((int[]) unit[0])[13] > 0) {
                        Actor.setAnimation(unit, 2);
                        Actor.setAnimation(player, 137);
                    } else {
                        Actor.setAnimation(unit, 1);
                        Actor.setAnimation(player, 136);
                    }
                    Actor.setSpeedY(player, ((int[]) unit[0])[13]);
                    Actor.setY(player, ((int[]) unit[0])[8]);
                    break;
                case 5:
                    Actor.dropWalkKeys();
                    Actor.stopMotion(unit);
                    Actor.scheduleModeState(player, 138, 65536, 0);
                    int startY;
                    // The Y before snapping is kept so the rider can be moved the same distance. A
                    // negative speed snaps to unit[6][0] and any other speed to unit[6][1], which
                    // removes overshoot left by the >= and <= tests in tick state 4.
                    startY = ((int[]) unit[0])[8];
                    if (((int[]) unit[0])[13] < 0) {
                        Actor.setPosition(unit, ((int[]) unit[0])[7], ((int[]) unit[6])[0]);
                    } else {
                        Actor.setPosition(unit, ((int[]) unit[0])[7], ((int[]) unit[6])[1]);
                    }
                    Actor.setSpeedY(unit, 0);
                    // EntityUtils.getGridValueA of unit[0][5] picks the rider slot in unit[8]. The
                    // player is moved with the snap and stopped only when that slot holds the
                    // player.
                    if (((Object[][]) unit[8])[0 + EntityUtils.getGridValueA(((int[]) unit[0])[5], 4)] == player) {
                        Actor.setY(player, ((int[]) player[0])[8] + ((int[]) unit[0])[8] - startY);
                        Actor.setSpeedY(player, 0);
                    }
                    break;
            }
        }
        // Every non-zero action has returned by this point, so the rest is the per-frame tick for
        // action 0.
        if (action != 0) {
            return true;
        }
        // Keeps the child created at initialization on the unit's position each frame.
        if (((int[]) unit[7])[3] <= 2) {
            Actor.setPosition(((Object[][]) unit[8])[0], ((int[]) unit[0])[7], ((int[]) unit[0])[8]);
        }
        Actor.animate(unit);
        Object[] rider = ((Object[][]) unit[8])[0 + EntityUtils.getGridValueA(((int[]) unit[0])[5], 4)];
        switch (((int[]) unit[0])[19]) {
            case 0:
                if (((int[]) unit[7])[3] <= 2) {
                    Actor.setFlag(((Object[][]) unit[8])[0], 128);
                    break;
                }
                break;
            case 1:
                if (((int[]) unit[7])[3] <= 2) {
                    Actor.clearFlag(((Object[][]) unit[8])[0], 128);
                }
                // The unit becomes ready (state 2) once it has a rider and the player's X is
                // closer to the unit's X than the player's box width.
                if (rider != null && Math.abs(((int[]) Actor.player[0])[7] - ((int[]) unit[0])[7]) < Math.abs(((int[]) Actor.player[9])[2] - ((int[]) Actor.player[9])[0])) {
                    Actor.setState(unit, 2);
                }
                break;
            case 2:
                Actor.clearTargets();
                Object[] upMarker;
                Object[] downMarker;
                // Old markers are retired and both targets cleared before requests are read, so a
                // stale target cannot start a move.
                if ((upMarker = Actor.getChild(unit, 0)) != null) {
                    Actor.deactivate(upMarker);
                }
                if ((downMarker = Actor.getChild(unit, 1)) != null) {
                    Actor.deactivate(downMarker);
                }
                // -86065491 marks a target that is not set
                ((int[]) unit[6])[0] = -86065491;
                ((int[]) unit[6])[1] = -86065491;
                // An up request is ignored at the upper stop or while the player is in state 3.
                // Below base, the target is the base; otherwise it is the upper stop, if one
                // exists and the unit is still under it. With base 500 and upper stop 300, a unit
                // at 700 targets 500, one at 500 targets 300, and one at 300 gets no target.
                if (((int[]) unit[0])[8] != upperBound && Actor.upRequested && ((int[]) player[0])[19] != 3) {
                    if (((int[]) unit[0])[8] > ((int[]) unit[7])[2]) {
                        ((int[]) unit[6])[0] = ((int[]) unit[7])[2];
                    } else if (((int[]) unit[7])[7] != 0 && ((int[]) unit[0])[8] > upperBound) {
                        ((int[]) unit[6])[0] = upperBound;
                    }
                }
                // Down requests mirror this, using the lower stop and the reverse comparisons.
                if (((int[]) unit[0])[8] != lowerBound && Actor.downRequested && ((int[]) player[0])[19] != 3) {
                    if (((int[]) unit[0])[8] < ((int[]) unit[7])[2]) {
                        ((int[]) unit[6])[1] = ((int[]) unit[7])[2];
                    } else if (((int[]) unit[7])[9] != 0 && ((int[]) unit[0])[8] < lowerBound) {
                        ((int[]) unit[6])[1] = lowerBound;
                    }
                }
                // With no target, the unit stays ready while it is ridden and drops back to state
                // 1 once the rider is gone. With a target, it enters state 3, stops the player and
                // lines the player up on the unit through clampX and setYFromBottom.
                if (((int[]) unit[6])[1] == -86065491 && ((int[]) unit[6])[0] == -86065491) {
                    if (rider == null) {
                        Actor.setState(unit, 1);
                    }
                } else {
                    Actor.dropWalkKeys();
                    Actor.setState(unit, 3);
                    Actor.stopMotion(player);
                    Actor.scheduleModeState(player, 135, 300, 0);
                    Actor.clampX(player, Actor.getX(unit), Actor.getX(player));
                    Actor.setYFromBottom(player, Actor.getY(unit), Actor.getY(player));
                }
                break;
            case 3:
                Actor.dropWalkKeys();
                Actor.cameraLocked = true;
                // State 3 waits until the player has no pending state before it starts moving. The
                // camera stays locked through states 3 and 4 until state 6 releases it.
                if (Actor.hasNoPendingState(player)) {
                    Actor.setState(unit, 4);
                }
                Actor.dirty = true;
                break;
            case 4:
                Actor.cameraLocked = true;
                Actor.dropWalkKeys();
                // Moving up ends when Y reaches or passes unit[6][0], and moving down when it
                // reaches or passes unit[6][1]. Entry to state 5 then snaps to the exact target.
                if (((int[]) unit[0])[13] < 0 && ((int[]) unit[0])[8] <= ((int[]) unit[6])[0]) {
                    Actor.setState(unit, 5);
                }
                if (((int[]) unit[0])[13] > 0 && ((int[]) unit[0])[8] >= ((int[]) unit[6])[1]) {
                    Actor.setState(unit, 5);
                }
                Actor.dirty = true;
                break;
            // States 5 and 6 last one tick each: 5 hands over to 6, and 6 releases the camera and
            // returns to state 1.
            case 5:
                Actor.dropWalkKeys();
                Actor.setState(unit, 6);
                break;
            case 6:
                Actor.cameraLocked = false;
                Actor.setState(unit, 1);
                break;
            case 9:
                Actor.dropWalkKeys();
                // Key code 27 keeps the unit in state 9 and saves the camera; any other key moves
                // it on to state 10.
                if (Game.pressedKey != 27) {
                    Actor.setState(unit, 10);
                } else {
                    Game.saveCameraState(Game.cameraX, Game.cameraY, 0, 4, 3);
                }
                Actor.dirty = true;
                break;
            case 10:
                Actor.dropWalkKeys();
                // In state 10 the unit hands over to state 5 once it reaches the target in the
                // direction of its vertical speed, leaving the switch early.
                if (((int[]) unit[0])[13] < 0) {
                    if (((int[]) unit[0])[19] == 10) {
                        if (((int[]) unit[0])[8] <= ((int[]) unit[6])[0]) {
                            Actor.setState(unit, 5);
                            break;
                        }
                    } else if (Actor.isNear(Actor.getX(player), ((int[]) player[9])[1])) {
                        Game.pressKey(27);
                        Actor.setState(unit, 9);
                    }
                }
                if (((int[]) unit[0])[13] > 0) {
                    if (((int[]) unit[0])[19] == 10) {
                        if (((int[]) unit[0])[8] >= ((int[]) unit[6])[1]) {
                            Actor.setState(unit, 5);
                            break;
                        }
                    } else if (Actor.isNear(Actor.getX(player), ((int[]) player[9])[3] + (((int[]) player[0])[13] >> 8))) {
                        Game.pressKey(27);
                        Actor.setState(unit, 9);
                    }
                }
                break;
        }
        // Collision is resolved after every tick, whichever state ran.
        EntityUpdater.resolveCollision(unit, true, false, false, 0);
        return true;
    }

    public static boolean applyAction(Object[] unit, int action, int data) {
        Object[] player = Actor.player;
        switch (action) {
            case -1:
            case 4:
                // Action 4 initializes only when data is 32; other data values do nothing.
                // Initialization puts the unit to sleep in state 0, sets flag 32768 and applies
                // the recoil value in unit[7][6].
                if (action == -1 || (action == 4 && data == 32)) {
                    Actor.setState(unit, 0);
                    Actor.setFlag(unit, 32768);
                    Actor.setRecoil(unit, ((int[]) unit[7])[6]);
                }
                break;
            case 0:
                Actor.setDirection(unit, 0, 2);
                switch (((int[]) unit[0])[19]) {
                    case 0:
                        // A sleeping unit wakes into state 1 when its approximate distance to the
                        // player is at most unit[7][7].
                        if (Actor.approxDistance(((int[]) player[0])[7] - ((int[]) unit[0])[7], ((int[]) player[0])[8] - ((int[]) unit[0])[8]) <= ((int[]) unit[7])[7]) {
                            Actor.setState(unit, 1);
                        }
                        break;
                    case 1:
                        // Touching the player's box sends event 1003 with value 125 to the player
                        // and ends the chase in state 2.
                        if (Actor.intersects((int[]) unit[9], (int[]) player[9])) {
                            Actor.sendEvent(player, 1003, 125, 0, 0, unit);
                            Actor.stopMotion(unit);
                            Actor.setState(unit, 2);
                        } else {
                            // unit[7][8] chooses the chase style: 0 and 3 move on both axes at
                            // once, 1 moves on Y before X, 2 waits until unit[0][22] reaches 1000,
                            // 4 circles at radius unit[6][2], and 5 follows the screen points in
                            // chasePoints.
                            switch (((int[]) unit[7])[8]) {
                                case 0:
                                case 3:
                                    Actor.updateTargetInfo(unit, player);
                                    // The player's box bounds X at indices 0 and 2 and Y at 1 and
                                    // 3. Each axis gets speed 2560 toward the box and 0 inside it:
                                    // a unit at X 100 with the box spanning 150 to 180 gets +2560
                                    // on X.
                                    if (((int[]) unit[0])[7] < ((int[]) player[9])[0]) {
                                        Actor.setSpeedX(unit, 2560);
                                    } else if (((int[]) unit[0])[7] > ((int[]) player[9])[2]) {
                                        Actor.setSpeedX(unit, -2560);
                                    } else {
                                        Actor.setSpeedX(unit, 0);
                                    }
                                    if (Actor.getY(unit) < ((int[]) player[9])[1]) {
                                        Actor.setSpeedY(unit, 2560);
                                    } else if (Actor.getY(unit) > ((int[]) player[9])[3]) {
                                        Actor.setSpeedY(unit, -2560);
                                    } else {
                                        Actor.setSpeedY(unit, 0);
                                    }
                                    // Style 3 adds a push in unit[6][1] that steps one toward zero
                                    // each frame and is applied shifted left by 8. A push of 12
                                    // becomes 11 and is applied as 2816; it stops once it reaches
                                    // 0.
                                    if (((int[]) unit[7])[8] == 3 && ((int[]) unit[6])[1] != 0) {
                                        if (((int[]) unit[6])[1] > 0) {
                                            ((int[]) unit[6])[1]--;
                                        } else if (((int[]) unit[6])[1] < 0) {
                                            ((int[]) unit[6])[1]++;
                                        }
                                        Actor.setSpeedComponent(unit, 0, ((int[]) unit[6])[1] << 8);
                                    }
                                    break;
                                case 1:
                                    Actor.updateTargetInfo(unit, player);
                                    // Style 1 moves only on Y until the unit is level with the
                                    // box, then only on X; each branch leaves the style switch at
                                    // once.
                                    if (Actor.getY(unit) < ((int[]) player[9])[1]) {
                                        Actor.setSpeedY(unit, 768);
                                        break;
                                    } else if (Actor.getY(unit) > ((int[]) player[9])[3]) {
                                        Actor.setSpeedY(unit, -768);
                                        break;
                                    } else {
                                        Actor.setSpeedY(unit, 0);
                                        if (((int[]) unit[0])[7] < ((int[]) player[9])[0]) {
                                            Actor.setSpeedX(unit, 768);
                                            break;
                                        } else if (((int[]) unit[0])[7] > ((int[]) player[9])[2]) {
                                            Actor.setSpeedX(unit, -768);
                                            break;
                                        } else {
                                            Actor.setSpeedX(unit, 0);
                                            break;
                                        }
                                    }
                                case 2:
                                    // Style 2 sets no speed until unit[0][22] reaches 1000, then
                                    // chases on both axes at 768.
                                    if (((int[]) unit[0])[22] >= 1000) {
                                        Actor.updateTargetInfo(unit, player);
                                        if (((int[]) unit[0])[7] < ((int[]) player[9])[0]) {
                                            Actor.setSpeedX(unit, 768);
                                        } else if (((int[]) unit[0])[7] > ((int[]) player[9])[2]) {
                                            Actor.setSpeedX(unit, -768);
                                        } else {
                                            Actor.setSpeedX(unit, 0);
                                        }
                                        if (Actor.getY(unit) < ((int[]) player[9])[1]) {
                                            Actor.setSpeedY(unit, 768);
                                            break;
                                        } else if (Actor.getY(unit) > ((int[]) player[9])[3]) {
                                            Actor.setSpeedY(unit, -768);
                                            break;
                                        } else {
                                            Actor.setSpeedY(unit, 0);
                                            break;
                                        }
                                    }
                                    break;
                                case 4:
                                    Actor.updateTargetInfo(unit, player);
                                    // Style 4 orbits the player at radius unit[6][2] and steers
                                    // back toward the player only when it is farther out than that
                                    // radius.
                                    Actor.orbit(unit, Actor.getX(player), Actor.getY(player), ((int[]) unit[0])[7], ((int[]) unit[0])[8], ((int[]) unit[6])[2], 1280, true);
                                    if (Actor.approxDistance(Actor.getX(player) - ((int[]) unit[0])[7], Actor.getY(player) - ((int[]) unit[0])[8]) > ((int[]) unit[6])[2]) {
                                        if (((int[]) unit[0])[7] < Actor.getX(player)) {
                                            Actor.setSpeedX(unit, 768);
                                        } else if (((int[]) unit[0])[7] > Actor.getX(player)) {
                                            Actor.setSpeedX(unit, -768);
                                        } else {
                                            Actor.setSpeedX(unit, 0);
                                        }
                                        if (Actor.getY(unit) < Actor.getY(player)) {
                                            Actor.setSpeedY(unit, 768);
                                        } else if (Actor.getY(unit) > Actor.getY(player)) {
                                            Actor.setSpeedY(unit, -768);
                                        } else {
                                            Actor.setSpeedY(unit, 0);
                                        }
                                    }
                                    // The player's speed is added to the unit's on both axes, so
                                    // the orbit follows the player. The radius then shrinks by 5
                                    // for each whole 1000 in unit[0][22]: at 3500 it becomes 120 -
                                    // 15 = 105.
                                    Actor.setSpeedX(unit, ((int[]) unit[0])[12] + ((int[]) player[0])[12]);
                                    Actor.setSpeedY(unit, ((int[]) unit[0])[13] + ((int[]) player[0])[13]);
                                    ((int[]) unit[6])[2] = 120 - (((int[]) unit[0])[22] / 1000) * 5;
                                    break;
                                case 5:
                                    int goalY;
                                    Actor.updateTargetInfo(unit, player);
                                    // chasePoints holds (x, y) pairs indexed by unit[6][3]. Y is
                                    // mirrored when the player faces negative.
                                    int goalX = ScreenLayout.chasePoints[((int[]) unit[6])[3]] + Game.cameraX;
                                    goalY = ScreenLayout.chasePoints[((int[]) unit[6])[3] + 1];
                                    if (Actor.gravityDirection(player) < 0) {
                                        goalY = ScreenLayout.screenHeight - goalY;
                                    }
                                    goalY += Game.cameraY;
                                    if (((int[]) unit[0])[7] < goalX) {
                                        Actor.setSpeedX(unit, 768);
                                    } else if (((int[]) unit[0])[7] > goalX) {
                                        Actor.setSpeedX(unit, -768);
                                    } else {
                                        Actor.setSpeedX(unit, 0);
                                    }
                                    if (Actor.getY(unit) < goalY) {
                                        Actor.setSpeedY(unit, 768);
                                    } else if (Actor.getY(unit) > goalY) {
                                        Actor.setSpeedY(unit, -768);
                                    } else {
                                        Actor.setSpeedY(unit, 0);
                                    }
                                    // Within 60 of the goal, the index moves to the next pair, and
                                    // at the last pair the style switches to 0. With six entries
                                    // the indices run 0, 2, 4, and reaching the point at 4 (4 >= 6
                                    // - 2) ends the route.
                                    if (Actor.approxDistance(goalX - ((int[]) unit[0])[7], goalY - ((int[]) unit[0])[8]) <= 60) {
                                        if (((int[]) unit[6])[3] >= ScreenLayout.chasePoints.length - 2) {
                                            ((int[]) unit[7])[8] = 0;
                                        } else {
                                            ((int[]) unit[6])[3] += 2;
                                        }
                                    }
                                    break;
                            }
                            // When timer 4 has run out, both speeds are cut to a quarter by an
                            // arithmetic shift (2560 becomes 640, -768 becomes -192) and the timer
                            // restarts. The hit handler below also sets this timer.
                            if (Actor.isTimerDone(unit, 4)) {
                                Actor.setSpeedX(unit, ((int[]) unit[0])[12] >> 2);
                                Actor.setSpeedY(unit, ((int[]) unit[0])[13] >> 2);
                                Actor.setMoveTimer(unit, 4);
                            }
                        }
                }
                break;
            case 2:
                switch (((int[]) unit[0])[19]) {
                    case 0:
                        Actor.stopMotion(unit);
                        Actor.setAnimation(unit, 0);
                        break;
                    case 1:
                        // Entering state 1 seeds each style's own data: a push from
                        // Config.randomRange(10, 20) for style 3, radius 120 for style 4 and route
                        // index 0 for style 5.
                        Actor.setAnimation(unit, 1);
                        Actor.updateTargetInfo(unit, player);
                        if (((int[]) unit[7])[8] == 3) {
                            ((int[]) unit[6])[1] = Config.randomRange(10, 20);
                        } else if (((int[]) unit[7])[8] == 4) {
                            ((int[]) unit[6])[2] = 120;
                        } else if (((int[]) unit[7])[8] == 5) {
                            ((int[]) unit[6])[3] = 0;
                        }
                        break;
                    case 2:
                        // State 2 stops the unit and lets it expire.
                        Actor.stopAndExpire(unit);
                        Actor.animate(unit);
                        break;
                }
                break;
            case 1002:
            case 1005:
            case 1017:
            case 1027:
                // All four hit events subtract the shared Actor.hitDamage. At zero or below the
                // unit enters state 2; otherwise a sleeping unit is woken, timer 4 starts and the
                // unit is knocked back.
                Actor.addHealth(unit, -Actor.hitDamage);
                if (Actor.getHealth(unit) <= 0) {
                    Actor.setState(unit, 2);
                } else {
                    if (((int[]) unit[0])[19] == 0) {
                        Actor.setState(unit, 1);
                    }
                    Actor.setTimer(unit, 4);
                    Actor.knockBack(unit, 4);
                }
                break;
        }
        return true;
    }
}
