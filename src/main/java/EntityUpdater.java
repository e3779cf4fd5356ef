/**
 * Runs per-frame and per-event logic for game actors stored as Object[] records. In a record, slot
 * 0 is an int field table (fields 7/8 position, 18 mode, 19 state), slot 9 is the hit rectangle
 * (left, top, right, bottom), slot 8 holds link slots and slot 6 is scratch storage. stepState and
 * handleAction each take an event code: -2/-1 set up, 0 ticks a frame, 2 runs entry logic for the
 * current state, and other codes are hits or queries. chooseTarget scans the null-terminated
 * entity list for the nearest visible target. resolveCollision attaches the controlled actor to a
 * platform record or releases it.
 */
public final class EntityUpdater {
    public static boolean stepState(Object[] objectArray, int event, int n2) {
        switch (event) {
            // Events -2 and -1 share one setup: the variant comes from config field 6 and the
            // route delay from config field 7, except that option 4 with a zero config delay
            // forces the delay to 0.
            case -2: 
            case -1: {
                Actor.restartAnimation(objectArray);
                Actor.setFlag(objectArray, 32768);
                Actor.setVariant(objectArray, ((int[])objectArray[7])[6]);
                Actor.setState(objectArray, 1);
                if (Actor.hasOption(objectArray, 4) && ((int[])objectArray[7])[7] == 0) {
                    ((Route)objectArray[10]).delay = 0;
                    break;
                }
                ((Route)objectArray[10]).delay = ((int[])objectArray[7])[7];
                break;
            }
            case 0: {
                // n3 keeps the timer value from before this tick's increment, and the state-106
                // check below compares against it.
                int n3 = Actor.timer(objectArray);
                Actor.setTimer(objectArray, n3 + 1);
                // The cooldown does not count down while in state 112.
                if (((int[])objectArray[0])[19] != 112 && Actor.cooldown(objectArray) > 0) {
                    Actor.setCooldown(objectArray, Actor.cooldown(objectArray) - 1);
                }
                Actor.tickTimers(objectArray);
                // Off the ground with gravity pulling it down, the actor is forced into state 120 once;
                // the state check keeps it from re-requesting each frame.
                if (!Actor.isGrounded(objectArray) && Actor.gravityPull(objectArray) > 0 && ((int[])objectArray[0])[19] != 120) {
                    Actor.setState(objectArray, 120);
                }
                // A player in state 14 whose hit rectangle overlaps this actor, with the cooldown
                // spent, moves the actor to 118 only if setState accepts it. The early return then
                // skips the state switch and the advance() call for this frame.
                if (((int[])Actor.player[0])[19] == 14 && Actor.intersects((int[])objectArray[9], Actor.getHitRect(Actor.player, Actor.rectBuffer, 0)) && Actor.cooldown(objectArray) <= 0 && Actor.setState(objectArray, 118)) {
                    Actor.updateTargetInfo(objectArray, Actor.player);
                    return true;
                }
                switch (((int[])objectArray[0])[19]) {
                    case 1: {
                        // State 1 becomes 109 only when the player is within 180 on both axes,
                        // reachable and this actor is grounded; any failed test leaves the state
                        // as it is.
                        if (Math.abs(((int[])Actor.player[0])[7] - ((int[])objectArray[0])[7]) > 180 || !Actor.canReach(objectArray, Actor.player) || !Actor.isGrounded(objectArray) || Math.abs(((int[])Actor.player[0])[8] - ((int[])objectArray[0])[8]) > 180) break;
                        Actor.setState(objectArray, 109);
                        break;
                    }
                    case 106: {
                        // State 106 waits until the pre-increment timer reaches 22 and the player
                        // is within 180 on both axes. It then either attacks (109) or, if the
                        // player can't be reached, only refreshes its target info.
                        if (n3 < 22 || Math.abs(((int[])Actor.player[0])[7] - ((int[])objectArray[0])[7]) > 180 || Math.abs(((int[])Actor.player[0])[8] - ((int[])objectArray[0])[8]) > 180) break;
                        if (Actor.canReach(objectArray, Actor.player)) {
                            Actor.setState(objectArray, 109);
                            break;
                        }
                        Actor.updateTargetInfo(objectArray, Actor.player);
                        break;
                    }
                    case 109: {
                        Object[] objectArray2;
                        int[] nArray;
                        // && binds tighter than ||, so a projectile spawns either on route 182 or
                        // when field 21 is 1 with option 16 set.
                        if (((Route)objectArray[10]).getId() == 182 || ((int[])objectArray[0])[21] == 1 && Actor.hasOption(objectArray, 16)) {
                            nArray = Actor.getHitRect(objectArray, Actor.rectBuffer, 1);
                            // n2 is reused here as the horizontal distance from the spawn point to
                            // the player's x. n4 is the vertical distance to 20 below the top of
                            // the player's rectangle.
                            n2 = ((int[])Actor.player[0])[7] - Actor.rectCenterX(nArray);
                            int n4 = ((int[])Actor.player[9])[1] + 20 - Actor.rectCenterY(nArray);
                            objectArray2 = Actor.spawnAt(objectArray, 2, 0, ((int[])objectArray[0])[7], ((int[])objectArray[9])[1], Config.launchAngle);
                            Actor.setPosition(objectArray2, Actor.rectCenterX(nArray), Actor.rectCenterY(nArray));
                            // ballistic launch: horizontal speed and vertical speed compensating gravity 384
                            Actor.setVelocity(objectArray2, (n2 << 8) / (ScreenLayout.tileSize + 3), ((n4 << 8) - ((ScreenLayout.tileSize + 3) * Actor.GRAVITY * (ScreenLayout.tileSize + 3) >> 1)) / (ScreenLayout.tileSize + 3));
                            // The constant downward acceleration has to match the G used in vy, or
                            // the projectile misses the aim point.
                            Actor.setAcceleration(objectArray2, 0, Actor.GRAVITY);
                        }
                        Actor.animate(objectArray);
                        break;
                    }
                    case 113: {
                        // State 113 moves on to 114 once field 21 reaches 3.
                        if (((int[])objectArray[0])[21] < 3) break;
                        Actor.setState(objectArray, 114);
                        break;
                    }
                    case 118: {
                        // Once field 21 reaches 5, state 118 returns to 106 and halts. The grid
                        // alignment runs on every tick of the state.
                        if (((int[])objectArray[0])[21] == 5) {
                            Actor.setState(objectArray, 106);
                            Actor.stopMotion(objectArray);
                        }
                        EntityUtils.alignToGrid(objectArray, true);
                        break;
                    }
                    case 119: {
                        // On landing, route 18 plays and then leads to state 1 if mode field 18 is
                        // 0, otherwise to 106. The route-id check stops the route from restarting
                        // on each grounded frame.
                        if (Actor.isGrounded(objectArray) && Actor.getRouteId(objectArray) != 18) {
                            Actor.playThenState(objectArray, 18, ((int[])objectArray[0])[18] == 0 ? 1 : 106);
                        }
                        Actor.animate(objectArray);
                        break;
                    }
                    case 120: {
                        // This is the same landing handling as state 119, for the state that the
                        // airborne check above forces.
                        if (Actor.isGrounded(objectArray) && Actor.getRouteId(objectArray) != 18) {
                            Actor.playThenState(objectArray, 18, ((int[])objectArray[0])[18] == 0 ? 1 : 106);
                        }
                        Actor.animate(objectArray);
                        break;
                    }
                    default: {
                        Actor.animate(objectArray);
                    }
                }
                Object[] objectArray3 = objectArray;
                // Every tick that doesn't return early advances the actor after its state logic
                // has run.
                Actor.advance(objectArray3, false, true);
                break;
            }
            default: {
                switch (event) {
                    case 1: {
                        // As a query, event 1 while in state 113 answers true only for n2 == 115
                        // and false for any other n2. In every other state it reaches the final
                        // return true.
                        if (((int[])objectArray[0])[19] == 113) {
                            if (n2 == 115) {
                                return true;
                            }
                            return false;
                        }
                        break;
                    }
                    case 2: {
                        // Event 2 resets the timer, then runs entry logic for whichever state is
                        // now current.
                        Actor.setTimer(objectArray, 0);
                        switch (((int[])objectArray[0])[19]) {
                            case 113: {
                                // The knockback's x component is negated and its y component is
                                // kept.
                                Actor.setVelocity(objectArray, -Actor.knockbackX, Actor.knockbackY);
                                break;
                            }
                            case 114: {
                                Actor.deactivate(objectArray);
                                Actor.freezePhysics(objectArray);
                                Actor.detach(objectArray);
                                break;
                            }
                            case 119: {
                                // Entering 119 pins y to the rectangle's top and sets flag 2.
                                // Entering 120 pins y to the bottom and clears flag 2. Both switch
                                // to physics mode 17.
                                Actor.setY(objectArray, ((int[])objectArray[9])[1]);
                                Actor.setFlag(objectArray, 2);
                                Actor.setPhysics(objectArray, 17);
                                break;
                            }
                            case 120: {
                                Actor.setY(objectArray, ((int[])objectArray[9])[3]);
                                Actor.clearFlag(objectArray, 2);
                                Actor.setPhysics(objectArray, 17);
                                break;
                            }
                            case 118: {
                                Object[] objectArray4 = objectArray;
                                // Health above 200 is clamped to 200, otherwise 200 is subtracted.
                                // So 350 becomes 200 and stays alive, while 200 becomes 0 and
                                // moves to state 114.
                                if (Actor.getHealth(objectArray4) > 200) {
                                    Actor.setHealth(objectArray, 200);
                                } else {
                                    Actor.addHealth(objectArray, -200);
                                }
                                Actor.setCooldown(objectArray, 8);
                                if (Actor.getHealth(objectArray) <= 0) {
                                    Actor.setState(objectArray, 114);
                                    break;
                                }
                                Actor.setAnimation(objectArray, 146);
                                // The horizontal push points away from the player: +2560 when the
                                // player is to the left, −2560 otherwise.
                                if (((int[])Actor.player[0])[7] < ((int[])objectArray[0])[7]) {
                                    Actor.setSpeedX(objectArray, 2560);
                                    break;
                                }
                                Actor.setSpeedX(objectArray, -2560);
                                break;
                            }
                            case 109: {
                                Actor.playThenState(objectArray, 143, 106);
                                ((int[])objectArray[6])[0] = ((int[])Actor.player[0])[7];
                                ((int[])objectArray[6])[1] = ((int[])Actor.player[9])[1] + 20;
                                break;
                            }
                            case 1: 
                            case 106: {
                                // States 1 and 106 share an idle entry: animation 144 with motion
                                // stopped.
                                Actor.setAnimation(objectArray, 144);
                                Actor.stopMotion(objectArray);
                            }
                        }
                        break;
                    }
                    default: {
                        switch (event) {
                            case 1002: 
                            case 1005: 
                            case 1027: {
                                // Hit events 1002, 1005 and 1027 deal hitDamage, start an 8-tick
                                // cooldown and move to state 114 when health reaches 0 or below.
                                Actor.onHit(objectArray);
                                // Variant 0 also sets a flash of 5.
                                if (Actor.getVariant(objectArray) == 0) {
                                    Actor.setFlash(objectArray, 5);
                                }
                                Actor.addHealth(objectArray, -Actor.hitDamage);
                                Actor.setCooldown(objectArray, 8);
                                if (Actor.getHealth(objectArray) > 0) break;
                                Actor.setState(objectArray, 114);
                                break;
                            }
                            default: {
                                switch (event) {
                                    case 1017: {
                                        // Event 1017 deals the same damage but forces state 113 in
                                        // mode 65536 with no death check.
                                        Actor.addHealth(objectArray, -Actor.hitDamage);
                                        Actor.setModeState(objectArray, 65536, 113);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every path returns true except the state-118 early return and event 1 while in state
        // 113.
        return true;
    }

    static void chooseTarget(Object[] objectArray, boolean bl) {
        // The scan is skipped only when the player is not in mode 524288, no target is forced, and
        // a current target exists that has flag 4096 or is not targetable.
        if (((int[])Actor.player[0])[18] != 524288 && !Actor.forcedTarget && Actor.target != null && (Actor.testFlag(Actor.target, 4096) || !Actor.isTargetable(Actor.target))) {
            return;
        }
        int n = 0;
        // The first accepted candidate is taken whatever its distance; after that, only a strictly
        // smaller squared distance replaces it, so ties keep the earlier entity.
        Object[] nearest = null;
        int nearestDistance = 35344;
        int n3 = 0;
        // The entity list ends at its first null entry or at the array's end.
        while (n3 < Actor.entities.length && Actor.entities[n3] != null) {
            boolean bl2;
            if (bl2 = Actor.isActiveEntity(Actor.entities[n3])) {
                int n4 = 1;
                // With bl false the facing is inverted, so the angle test looks at the other side.
                boolean bl3 = Actor.facesRight(objectArray);
                if (!bl) {
                    bl3 = !bl3;
                }
                // An entity on the tested side passes only if its angle lies in an 8° band next to
                // 270°: 262–270 on one side, 270–278 on the other. Entities elsewhere keep n4 = 1.
                // With fullTurn 1024 the lower bound is 262·1024/360 = 745 in integer math.
                if (bl3 && Actor.getX(objectArray) > Actor.getX(Actor.entities[n3])) {
                    int n5 = Actor.angleBetween(Actor.centerX(objectArray), Actor.centerY(objectArray), EntityUtils.getEdgeOffset(Actor.entities[n3]), Actor.centerY(Actor.entities[n3]));
                    if (n5 < 262 * Config.fullTurn / 360 || n5 > 270 * Config.fullTurn / 360) {
                        n4 = 0;
                    }
                } else if (!bl3 && Actor.getX(objectArray) < Actor.getX(Actor.entities[n3])) {
                    int n6 = Actor.angleBetween(Actor.centerX(objectArray), Actor.centerY(objectArray), EntityUtils.getEdgeOffset(Actor.entities[n3]), Actor.centerY(Actor.entities[n3]));
                    if (n6 > 278 * Config.fullTurn / 360 || n6 < 270 * Config.fullTurn / 360) {
                        n4 = 0;
                    }
                }
                if (n4 == 0) {
                    // A rejected entity has its link slot (index from field 5) cleared.
                    int n7 = EntityUtils.getGridValueA(((int[])Actor.entities[n3][0])[5], 2);
                    if (((Object[][])Actor.entities[n3][8])[n7] != null) {
                        ((Object[][])Actor.entities[n3][8])[n7] = null;
                    }
                } else {
                    boolean bl4 = EntityUtils.handleEvent(Actor.entities[n3], 7, -1, -1);
                    int n8 = Actor.getX(Actor.entities[n3]) - Actor.getX(objectArray);
                    int n9 = Actor.getY(Actor.entities[n3]) - Actor.getY(objectArray);
                    int distanceSq = n8 * n8 + n9 * n9;
                    int n11 = 1;
                    // Entities that answer event 7 are checked on screen, with a different test in
                    // player mode 524288. Others decide for themselves through event 8, which
                    // receives the real squared distance.
                    boolean bl5 = bl4 ? (((int[])Actor.player[0])[18] != 524288 ? Actor.isRectOnScreen((int[])Actor.entities[n3][9]) : Actor.isInView((int[])Actor.entities[n3][9])) : !bl4 && EntityUtils.handleEvent(Actor.entities[n3], 8, distanceSq, -1);
                    if (Actor.filterMask != -1) {
                        if ((Actor.filterMask & 2) != 0) {
                            // Filter bit 2 sets the distance to −100 after the event-8 query; bit
                            // 4 lets blocking tiles inside the entity's own rectangle be ignored.
                            distanceSq = -100;
                        }
                        if ((Actor.filterMask & 4) != 0) {
                            n11 = 0;
                        }
                    }
                    if (!bl5) {
                        int n12 = EntityUtils.getGridValueA(((int[])Actor.entities[n3][0])[5], 2);
                        if (((Object[][])Actor.entities[n3][8])[n12] != null) {
                            ((Object[][])Actor.entities[n3][8])[n12] = null;
                        }
                    } else if (Actor.isTargetable(Actor.entities[n3])) {
                        int n13;
                        int n14 = 0;
                        // walk the tiles on the line between both entities
                        int[] nArray = AgentSteering.buildLinePath(Actor.centerX(objectArray), Actor.centerY(objectArray), EntityUtils.getEdgeOffset(Actor.entities[n3]), Actor.centerY(Actor.entities[n3]));
                        int n15 = 1;
                        while (n15 <= nArray[0]) {
                            n13 = nArray[n15] >> 16;
                            int n16 = nArray[n15] & 0xFFFF;
                            // A tile blocks sight if its type is 20 or more, or 1 in player mode
                            // 524288, and it is not walkable. When n11 is 0, a tile whose 20-pixel
                            // centre lies inside the entity's rectangle does not block.
                            if (Game.tileTypeAt(n13, n16) >= 20 || ((int[])Actor.player[0])[18] == 524288 && Game.tileTypeAt(n13, n16) == 1) {
                                if ((n11 != 0 || !Actor.isInsideBounds(n13 * 20 + 10, n16 * 20 + 10, (int[])Actor.entities[n3][9])) && !Actor.isWalkable(Game.tileTypeAt(n13, n16))) {
                                    n14 = 1;
                                    break;
                                }
                            }
                            ++n15;
                        }
                        if (n14 == 0) {
                            if (nearest == null) {
                                nearest = Actor.entities[n3];
                                nearestDistance = distanceSq;
                            } else if (distanceSq < nearestDistance) {
                                nearest = Actor.entities[n3];
                                nearestDistance = distanceSq;
                            }
                            // Candidates are written from index 0 in scan order. Entries past this
                            // scan's count may be left over from earlier scans.
                            Actor.candidates[n++] = Actor.entities[n3];
                        }
                    }
                }
            }
            ++n3;
        }
        // nextTarget ends up null when no entity passed every test.
        Actor.nextTarget = nearest;
    }

    static void resolveCollision(Object[] objectArray, boolean bl, boolean bl2, boolean bl3, int n) {
        Object[] objectArray2 = Actor.controlledActor;
        // carrying is true when this platform already carries the leader.
        boolean carrying = ((Object[][])objectArray[8])[0 + EntityUtils.getGridValueA(((int[])objectArray[0])[5], 4)] == objectArray2;
        int n2 = ((int[])objectArray2[0])[19];
        if (carrying) {
            // The carried actor's x moves by the platform's field 7 minus field 0.
            Actor.setX(objectArray2, ((int[])objectArray[0])[7] - ((int[])objectArray[0])[0] + ((int[])objectArray2[0])[7]);
            // The vertical carry applies only for platform field 5 == 6 with option 1 and actor
            // field 13 at 0, and only while platform field 8 exceeds field 1.
            if (((int[])objectArray[0])[5] == 6 && Actor.hasOption(objectArray, 1) && ((int[])objectArray2[0])[13] == 0 && ((int[])objectArray[0])[8] > ((int[])objectArray[0])[1]) {
                Actor.setY(objectArray2, ((int[])objectArray[0])[8] - ((int[])objectArray[0])[1] + ((int[])objectArray2[0])[8]);
            }
        }
        if (!carrying) {
            int grabbed;
            int landed = 0;
            grabbed = 0;
            boolean bl5 = false;
            // tmpBox is a shared scratch rectangle, refilled here so the actor's own rectangle
            // isn't altered.
            Actor.tmpBox[0] = ((int[])objectArray2[9])[0];
            Actor.tmpBox[1] = ((int[])objectArray2[9])[1];
            Actor.tmpBox[2] = ((int[])objectArray2[9])[2];
            Actor.tmpBox[3] = ((int[])objectArray2[9])[3];
            // A landing needs a non-airborne state, overlapping rectangles, and the platform's top
            // between the actor's top and bottom.
            if (!Actor.isAirborne(n2) && Actor.intersects(Actor.tmpBox, (int[])objectArray[9]) && ((int[])objectArray[9])[1] >= Actor.tmpBox[1] && ((int[])objectArray[9])[1] <= Actor.tmpBox[3]) {
                landed = 1;
            }
            if (landed == 0) {
                // The grab box is the actor's rectangle widened by 10 on each side and shifted up
                // 20.
                Actor.tmpBox[0] = ((int[])objectArray2[9])[0] - 10;
                Actor.tmpBox[1] = ((int[])objectArray2[9])[1] - 20;
                Actor.tmpBox[2] = ((int[])objectArray2[9])[2] + 10;
                Actor.tmpBox[3] = ((int[])objectArray2[9])[3] - 20;
                // A grab also needs bl2, actor field 12 nonzero or an airborne state, and the
                // actor facing the platform from beyond its near edge.
                if (bl2 && (((int[])objectArray2[0])[12] != 0 || Actor.isAirborne(n2)) && Actor.intersects(Actor.tmpBox, (int[])objectArray[9]) && ((int[])objectArray[9])[1] >= Actor.tmpBox[1] && ((int[])objectArray[9])[1] <= Actor.tmpBox[3] && (Actor.facesRight(objectArray2) && ((int[])objectArray2[0])[7] < ((int[])objectArray[9])[0] || Actor.facesLeft(objectArray2) && ((int[])objectArray2[0])[7] > ((int[])objectArray[9])[2])) {
                    grabbed = 1;
                }
            }
            if (landed != 0 || grabbed != 0) {
                bl5 = true;
            } else if (bl3) {
                bl5 = true;
            }
            if (landed != 0) {
                // The carry state is reset before the new two-way link is written.
                Actor.resetCarry();
                ((Object[][])objectArray[8])[0 + EntityUtils.getGridValueA(((int[])objectArray[0])[5], 4)] = objectArray2;
                ((Object[][])objectArray2[8])[0 + EntityUtils.getGridValueA(((int[])objectArray2[0])[5], 3)] = objectArray;
                // Actor mode 196608 gets a grid snap instead of a state change; otherwise state
                // 203 maps to 4 and any other state to 0.
                if (((int[])objectArray2[0])[18] != 196608) {
                    if (((int[])objectArray2[0])[19] == 203) {
                        Actor.setModeState(objectArray2, 65536, 4);
                    } else {
                        Actor.setModeState(objectArray2, 65536, 0);
                    }
                } else {
                    Actor.snapToGrid(objectArray2);
                }
                // This puts the actor's rectangle bottom 3 below the platform's top. For example,
                // y 100, bottom 110 and top 120 give y 113, which moves the bottom to 123.
                Actor.setY(objectArray2, ((int[])objectArray2[0])[8] - ((int[])objectArray2[9])[3] + ((int[])objectArray[9])[1] + 3);
            } else if (grabbed != 0) {
                ((Object[][])objectArray[8])[0 + EntityUtils.getGridValueA(((int[])objectArray[0])[5], 4)] = objectArray2;
                ((Object[][])objectArray2[8])[0 + EntityUtils.getGridValueA(((int[])objectArray2[0])[5], 3)] = objectArray;
                // The actor's x is set one pixel inside the platform's near edge, and its bottom
                // one below the platform's top; it then hangs in state 5.
                Actor.setX(objectArray2, Actor.facesRight(objectArray2) ? ((int[])objectArray[9])[0] + 1 : ((int[])objectArray[9])[2] - 1);
                Actor.setYFromBottom(objectArray2, ((int[])objectArray[9])[1] + 1, ((int[])objectArray2[9])[3]);
                Actor.stopMotion(objectArray2);
                Actor.setModeState(objectArray2, 65536, 5);
            } else if (bl5) {
                Actor.advance(objectArray, false, true);
            }
        } else if (carrying) {
            // Once the rectangles stop overlapping, the platform drops its link. The actor's owner
            // link is cleared only if it still points at this platform.
            if (!Actor.intersects((int[])objectArray2[9], (int[])objectArray[9])) {
                ((Object[][])objectArray[8])[0 + EntityUtils.getGridValueA(((int[])objectArray[0])[5], 4)] = null;
                if (Actor.getOwner(objectArray2) == objectArray) {
                    ((Object[][])objectArray2[8])[0 + EntityUtils.getGridValueA(((int[])objectArray2[0])[5], 3)] = null;
                    Actor.moving = false;
                }
            } else {
                // A missing owner link is restored while the rectangles still overlap.
                if (Actor.getOwner(objectArray2) == null) {
                    ((Object[][])objectArray2[8])[0 + EntityUtils.getGridValueA(((int[])objectArray2[0])[5], 3)] = objectArray;
                    ((Object[][])objectArray[8])[0 + EntityUtils.getGridValueA(((int[])objectArray[0])[5], 4)] = objectArray2;
                    if (((int[])objectArray2[0])[13] > 0) {
                        Actor.setModeState(objectArray2, 65536, 0);
                    }
                }
                // An airborne actor, or one hanging in state 5, does not ride. Otherwise it rides
                // and is snapped 3 below the platform's top as on landing.
                if (Actor.isAirborne(n2) || ((int[])objectArray2[0])[19] == 5) {
                    Actor.moving = false;
                } else {
                    Actor.moving = true;
                    Actor.setY(objectArray2, ((int[])objectArray2[0])[8] - ((int[])objectArray2[9])[3] + ((int[])objectArray[9])[1] + 3);
                }
            }
        }
        // A player within half the platform's width of its x, and between 0 and 160 above its y,
        // gets the platform's top stored in scratch field 11. A rectangle 60 wide gives a range of
        // ±30.
        if (((int[])Actor.player[0])[7] >= ((int[])objectArray[0])[7] - (((int[])objectArray[9])[2] - ((int[])objectArray[9])[0] >> 1) && ((int[])Actor.player[0])[7] <= ((int[])objectArray[0])[7] + (((int[])objectArray[9])[2] - ((int[])objectArray[9])[0] >> 1) && ((int[])Actor.player[0])[8] <= ((int[])objectArray[0])[8] && ((int[])Actor.player[0])[8] >= ((int[])objectArray[0])[8] - 160) {
            ((int[])Actor.player[6])[11] = ((int[])objectArray[9])[1];
        }
    }

    public static boolean handleAction(Object[] objectArray, int event) {
        switch (event) {
            case -2: {
                Actor.setAnimation(objectArray, 15);
                break;
            }
            case -1: {
                ((int[])objectArray[0])[9] = 50;
                ((int[])objectArray[6])[0] = Game.tileTypeAt(((int[])objectArray[0])[7] / 20 - 1, ((int[])objectArray[0])[8] / 20);
                ((int[])objectArray[6])[1] = Game.tileTypeAt(((int[])objectArray[0])[7] / 20, ((int[])objectArray[0])[8] / 20);
                ((int[])objectArray[6])[2] = Game.tileTypeAt(((int[])objectArray[0])[7] / 20 + 1, ((int[])objectArray[0])[8] / 20);
                ((int[])objectArray[6])[3] = Game.tileTypeAt(((int[])objectArray[0])[7] / 20 + 2, ((int[])objectArray[0])[8] / 20);
                Actor.setAnimation(objectArray, 15);
                Actor.setFlag(objectArray, 32768);
                break;
            }
            case 0: {
                switch (((int[])objectArray[0])[19]) {
                    case 2: {
                        Actor.animate(objectArray);
                        break;
                    }
                    case 3: {
                        Actor.detach(objectArray);
                        break;
                    }
                    case 4: {
                        // State 4 acts only while the player is in mode 131072.
                        if (((int[])Actor.player[0])[18] != 131072) break;
                        if (((int[])Actor.player[0])[13] >= 0) {
                            Actor.setAcceleration(Actor.player, 0, Actor.gravityPull(objectArray));
                            // When player field 13 is 0 or more, plain gravity is applied and the
                            // object moves to state 5.
                            Actor.setState(objectArray, 5);
                            break;
                        }
                        Actor.prepareLaunch();
                        // Otherwise it uses 169% gravity, unless that would bring field 13 to zero
                        // or more. For example, with gravity 100 and field 13 at −150, −150 + 169
                        // = 19 ≥ 0, so plain gravity 100 is used.
                        if (((int[])Actor.player[0])[13] + Actor.gravityPull(objectArray) * 169 / 100 >= 0) {
                            Actor.setAcceleration(Actor.player, 0, Actor.gravityPull(objectArray));
                        } else {
                            Actor.setAcceleration(Actor.player, 0, Actor.gravityPull(objectArray) * 169 / 100);
                        }
                        break;
                    }
                    case 5: {
                        // State 5 holds the player's horizontal speed at 0 while field 13 is
                        // positive in mode 131072, then returns to state 0.
                        if (((int[])Actor.player[0])[13] > 0 && ((int[])Actor.player[0])[18] == 131072) {
                            Actor.setSpeedX(Actor.player, 0);
                            break;
                        }
                        Actor.setState(objectArray, 0);
                        break;
                    }
                    case 0: {
                        // The trigger needs overlap, player field 13 at 0, the player not in state
                        // 5, and the player's bottom above this object's bottom.
                        if (Actor.intersects((int[])objectArray[9], (int[])Actor.player[9]) && ((int[])Actor.player[0])[13] == 0 && ((int[])Actor.player[0])[19] != 5 && ((int[])Actor.player[9])[3] < ((int[])objectArray[9])[3]) {
                            Actor.setState(objectArray, 1);
                        }
                        // This check runs even after the trigger above. With option 4 on the
                        // current objects, an object lower than cameraY + bottomMargin moves to
                        // state 2.
                        if (!Actor.hasOption(Game.currentObjects, 4) || ((int[])objectArray[0])[8] <= Game.cameraY + ScreenLayout.bottomMargin) break;
                        Actor.setState(objectArray, 2);
                        break;
                    }
                    case 1: {
                        // Outside player mode 458752, the player's speed and limit are zeroed each
                        // tick, and the object arms itself (state 4) when canFire allows.
                        if (((int[])Actor.player[0])[18] != 458752) {
                            Actor.resetLock();
                            Actor.setSpeedX(Actor.player, 0);
                            Actor.setLimit(Actor.player, 0);
                            if (Actor.canFire(objectArray)) {
                                Actor.setState(objectArray, 4);
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                switch (((int[])objectArray[0])[19]) {
                    case 3: {
                        Actor.detach(objectArray);
                        break;
                    }
                    case 4: {
                        Actor.prepareLaunch();
                        Actor.setModeState(Actor.player, 131072, 200);
                        // The player's limit is config field 6 scaled by 138%, in 8-bit fixed
                        // point: a value of 10 gives (1380 << 8)/100 = 3532.
                        Actor.setLimit(Actor.player, (((int[])objectArray[7])[6] * 138 << 8) / 100);
                        Actor.setAcceleration(Actor.player, 0, Actor.gravityPull(objectArray) * 169 / 100);
                        Actor.setAnimation(objectArray, 15);
                        break;
                    }
                    case 0: {
                        Actor.setAnimation(objectArray, 15);
                        break;
                    }
                    case 1: {
                        // Animation 16 plays and then leads back to state 0.
                        Actor.playThenState(objectArray, 16, 0);
                        Actor.resetLock();
                        if (((int[])Actor.player[0])[18] != 458752) {
                            // Outside mode 458752 the player plays animation 11 with no state pending.
                            Actor.playWithPending(Actor.player, 11, Actor.PENDING_NONE);
                        }
                        break;
                    }
                    case 2: {
                        Actor.deactivate(objectArray);
                        break;
                    }
                }
                break;
            }
        }
        // handleAction returns true for every event.
        return true;
    }
}
