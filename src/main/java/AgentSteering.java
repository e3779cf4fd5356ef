/**
 * Per-pass behaviours for actors stored as Object[] records, whose int[] slots hold position,
 * bounds ([9] as x0, y0, x1, y1), settings and state; all of them read shared static state in
 * Actor and Game. runBehavior keeps the hero and some entities inside the actor's box and limits
 * the camera target to it. steerByState and handleMode run small state machines, and tryAdvance
 * moves an actor along a chain of linked target entities. chooseStep samples tiles to compute a
 * surface offset. buildLinePath fills the shared Actor.pathBuffer, which isPathClear reads at
 * once; any later build overwrites it, so each path must be consumed before the next.
 */
public final class AgentSteering {
    /**
     * Does nothing on any pass but 0, and always returns true. The mode in [7][10] selects the
     * behaviour: mode 0 can wall the hero and chosen entities inside the box and then bounds the
     * camera target; mode 1 pins the camera target to the hero plus an offset.
     */
    static boolean runBehavior(Object[] actor, int pass) {
        if (pass != 0) {
            return true;
        }
        Object[] hero = Actor.player;
        switch (((int[]) actor[7])[10]) {
        case 0:
            if (Actor.hasOption(actor, 256)) {
                int clamp = 20;
                // This is a fixed-point difference with 8 fraction bits; the >> 8 below turns it
                // into whole units before the bounds test.
                int deltaX = ((int[]) hero[0])[14] - ((int[]) hero[0])[2];
                int deltaY = ((int[]) hero[0])[15] - ((int[]) hero[0])[3];
                if (Actor.isInsideBounds(deltaX >> 8, deltaY >> 8, (int[]) actor[9])) {
                    // Acts only when the point 20 units ahead of the hero, in its facing
                    // direction, lies outside the box, so the hero is held back just before it
                    // crosses an edge.
                    if (!Actor.isInsideBounds(((int[]) hero[0])[7] + (Actor.facesLeft(hero) ? -20 : 20), ((int[]) hero[0])[8], (int[]) actor[9])) {
                        // Hero states 9 and 10 are forced into state 11 and stopped, and the
                        // margin kept from the edge drops from 20 to 2.
                        if (((int[]) hero[0])[19] == 9 || ((int[]) hero[0])[19] == 10) {
                            clamp = 2;
                            Actor.setState(hero, 11);
                            Actor.stopMotion(hero);
                        }
                        deltaX = ((int[]) hero[0])[14] - ((int[]) hero[0])[2];
                        Actor.setX(hero, deltaX >> 8);
                        // The hero's left edge is compared with the box's left edge plus the
                        // hero's own width. Example: box left 100 and hero width 16 clamp the hero
                        // once its left edge is at or below 116; otherwise the right side is
                        // tested the same way.
                        if (((int[]) hero[9])[0] <= ((int[]) actor[9])[0] + (((int[]) hero[9])[2] - ((int[]) hero[9])[0])) {
                            Actor.clampX(hero, ((int[]) actor[9])[0] + clamp, ((int[]) hero[9])[0]);
                        } else if (((int[]) hero[9])[2] >= ((int[]) actor[9])[2] - (((int[]) hero[9])[2] - ((int[]) hero[9])[0])) {
                            Actor.clampX(hero, ((int[]) actor[9])[2] - clamp, ((int[]) hero[9])[2]);
                        }
                        // Runs after any clamp, so collision is resolved at the corrected
                        // position.
                        EntityUtils.resolveCollision(hero);
                    }
                    int j = 0;
                    // Scans the entity list until its end or the first null slot, which ends the
                    // list.
                    while (j < Actor.entities.length && Actor.entities[j] != null) {
                        Object[] other = Actor.entities[j];
                        // Only entities with effect 14 or with type 71 in [0][5] are kept in, and
                        // only while they are on screen. They are clamped to the exact box edge,
                        // with no margin.
                        if (Actor.hasEffect(other, 14) || ((int[]) other[0])[5] == 71) {
                            deltaX = ((int[]) other[0])[14] - ((int[]) other[0])[2];
                            deltaY = ((int[]) other[0])[15] - ((int[]) other[0])[3];
                            if (Actor.isInsideBounds(deltaX >> 8, deltaY >> 8, (int[]) actor[9]) && !Actor.isOffScreen((int[]) other[9])) {
                                if (((int[]) other[9])[0] <= ((int[]) actor[9])[0]) {
                                    Actor.clampX(other, ((int[]) actor[9])[0], ((int[]) other[9])[0]);
                                } else if (((int[]) other[9])[2] >= ((int[]) actor[9])[2]) {
                                    Actor.clampX(other, ((int[]) actor[9])[2], ((int[]) other[9])[2]);
                                }
                                EntityUtils.resolveCollision(other);
                            }
                        }
                        j++;
                    }
                }
            }
            // The camera is bounded whenever the hero's [0][7]/[0][8] point is inside the box,
            // whether or not option 256 is set.
            if (Actor.isInsideBounds(((int[]) hero[0])[7], ((int[]) hero[0])[8], (int[]) actor[9])) {
                int targetX = Game.cameraState[0];
                int targetY = Game.cameraState[Game.slotY];
                int moveMode = Game.cameraState[Game.slotMode];
                int modeX = moveMode;
                int modeY = moveMode;
                // Bits of [7][11] choose which box edges limit the target: 1 left, 4 right, 2 y0,
                // 8 y1. The right and y1 limits are pulled in by half the screen size. If the
                // camera already lies past an edge, that axis's mode is reset, to 0 for x and to 2
                // for y.
                if ((((int[]) actor[7])[11] & 1) != 0) {
                    targetX = Math.max(Game.cameraState[0], ((int[]) actor[9])[0]);
                    if (Game.cameraX < ((int[]) actor[9])[0]) {
                        modeX = 0;
                    }
                }
                if ((((int[]) actor[7])[11] & 4) != 0) {
                    targetX = Math.min(targetX, ((int[]) actor[9])[2] - ScreenLayout.halfMaxX);
                    if (Game.cameraX > ((int[]) actor[9])[2] - ScreenLayout.halfMaxX) {
                        modeX = 0;
                    }
                }
                if ((((int[]) actor[7])[11] & 2) != 0) {
                    targetY = Math.max(Game.cameraState[Game.slotY], ((int[]) actor[9])[1]);
                    if (Game.cameraY < ((int[]) actor[9])[1]) {
                        modeY = 2;
                    }
                }
                if ((((int[]) actor[7])[11] & 8) != 0) {
                    targetY = Math.min(targetY, ((int[]) actor[9])[3] - ScreenLayout.halfMaxY);
                    if (Game.cameraY > ((int[]) actor[9])[3] - ScreenLayout.halfMaxY) {
                        modeY = 2;
                    }
                }
                // Merges the two axis modes into one. The result is 3 if x gives 3, or if one axis
                // gives 1 and the other 2, counting the original mode as either axis. Otherwise it
                // is 1 or 2 when only that axis asks for it, else the original mode is kept.
                // Example: original 1 with modeY 2 from a y0 edge gives 3.
                if (modeX == 3) {
                    moveMode = 3;
                } else if (modeX == 1 && modeY == 2) {
                    moveMode = 3;
                } else if (moveMode == 1 && modeY == 2) {
                    moveMode = 3;
                } else if (moveMode == 2 && modeX == 1) {
                    moveMode = 3;
                } else if (modeX == 1) {
                    moveMode = 1;
                } else if (modeY == 2) {
                    moveMode = 2;
                }
                // Saves the bounded target with the existing speed slot, the merged mode and a
                // final argument of 1.
                Game.saveCameraState(targetX, targetY, Game.cameraState[Game.slotSpeed], moveMode, 1);
                // With option 1, and unless the camera is locked or this actor already holds
                // control, any previous holder is released before this actor takes control and
                // claims it.
                if (Actor.hasOption(actor, 1) && !Actor.cameraLocked && Actor.controlled != actor) {
                    if (Actor.controlled != null) {
                        Actor.releaseCurrent();
                    }
                    Actor.controlled = actor;
                    Actor.claimCurrent();
                }
            }
            break;
        case 1:
            // Writes the camera target directly on each pass, with no save call: the hero position
            // plus the offsets in [7][12] and [7][13].
            if (Actor.isInsideBounds(((int[]) hero[0])[7], ((int[]) hero[0])[8], (int[]) actor[9])) {
                Game.cameraState[0] = ((int[]) hero[0])[7] + ((int[]) actor[7])[12];
                Game.cameraState[Game.slotY] = ((int[]) hero[0])[8] + ((int[]) actor[7])[13];
            }
            break;
        }
        return true;
    }

    /**
     * Skipped while actors are globally disabled or this one is dead. Animates unless flag 1024 is
     * set. On overlap with the controlled actor it sends event 1003 carrying [6][5], turns physics
     * off when [6][4] is 2, stops the actor and sets flag 4096.
     */
    public static void refreshPath(Object[] actor) {
        if (Actor.disabled || Actor.isDead(actor)) {
            return;
        }
        if (!Actor.testFlag(actor, 1024)) {
            Actor.animate(actor);
        }
        boolean hit = false;
        if (Actor.intersects((int[]) actor[9], (int[]) Actor.controlledActor[9])) {
            hit = true;
        }
        if (!hit) {
            return;
        }
        Actor.sendEvent(Actor.controlledActor, 1003, ((int[]) actor[6])[5], 0, 0, actor);
        if (((int[]) actor[6])[4] == 2) {
            Actor.setPhysics(actor, 0);
        }
        Actor.stopMotion(actor);
        Actor.setFlag(actor, 4096);
    }

    /**
     * A state machine driven by [0][19]. It runs only on pass 0 and always returns true, and
     * states below 3 also animate on each pass.
     */
    static boolean steerByState(Object[] actor, int pass) {
        if (pass != 0) {
            return true;
        }
        Object[] hero = Actor.player;
        // The subtraction binds before the shift, so base is the hero's box height in fixed point
        // (height 32 gives 8192). The distance below is therefore measured to a point one box
        // height before the hero's [0][15].
        int base = ((int[]) hero[9])[3] - ((int[]) hero[9])[1] << 8;
        int heightDistance = Actor.approxDistance(((int[]) hero[0])[14] - ((int[]) actor[0])[14], ((int[]) hero[0])[15] - ((int[]) actor[0])[15] - base);
        if (((int[]) actor[0])[19] < 3) {
            Actor.animate(actor);
        }
        switch (((int[]) actor[0])[19]) {
        case 0:
            // Counter [0][22] drives state 0. Below 50 the actor drifts by counter × [6][3]/500
            // and counter × [6][4]/500 with its speed zeroed; for example, counter 10 with [6][3]
            // at 100 moves it 2 units. From 50 to 149 its count is raised by 3 once while under 3.
            // From 150 on it launches or waits.
            if (((int[]) actor[0])[22] < 50) {
                Actor.setX(actor, ((int[]) actor[0])[7] + ((int[]) actor[0])[22] * ((int[]) actor[6])[3] / 500);
                Actor.setY(actor, ((int[]) actor[0])[8] + ((int[]) actor[0])[22] * ((int[]) actor[6])[4] / 500);
                Actor.setSpeedX(actor, 0);
                Actor.setSpeedY(actor, 0);
            } else if (((int[]) actor[0])[22] < 150) {
                if (Actor.getCount(actor) < 3) {
                    Actor.setCount(actor, Actor.getCount(actor) + 3);
                }
            } else if (Actor.hasOption(actor, 2)) {
                Actor.setSpeedY(actor, -5120);
                Actor.setState(actor, 1);
            } else if (heightDistance <= 15360) {
                if (heightDistance < 17920) {
                    Actor.setSpeedY(actor, -5120);
                    Actor.setState(actor, 1);
                } else {
                    Actor.setState(actor, 2);
                }
            }
            break;
        case 1:
            // State 1 continues until the hero's [0][15] exceeds the actor's by more than 90, then
            // switches to state 2.
            if (((int[]) hero[0])[15] - ((int[]) actor[0])[15] > 90) {
                Actor.setState(actor, 2);
            }
            break;
        case 2:
            // The shift applies to the whole sum, so this is the horizontal centre of the hero's
            // x0–x1 span in fixed point.
            int stompX = ((int[]) hero[9])[0] + (((int[]) hero[9])[2] - ((int[]) hero[9])[0]) / 2 << 8;
            int stompY = ((int[]) hero[9])[3] << 8;
            // Each axis gets its offset × 5120 / distance, so the speed is about 5120 along the
            // line. A zero distance gives zero speed and avoids dividing by zero. Example: offset
            // 2560 at distance 5120 gives 2560.
            Actor.setSpeedX(actor, heightDistance == 0 ? 0 : (stompX - ((int[]) actor[0])[14]) * 5120 / heightDistance);
            Actor.setSpeedY(actor, heightDistance == 0 ? 0 : (stompY - base - ((int[]) actor[0])[15]) * 5120 / heightDistance);
            // On each axis, the hero's nonzero velocity is added when EntityUtils.sameSign matches
            // it with the hero's offset from the actor.
            if (((int[]) Actor.player[0])[12] != 0 && EntityUtils.sameSign(((int[]) Actor.player[0])[12], ((int[]) Actor.player[0])[14] - ((int[]) actor[0])[14])) {
                ((int[]) actor[0])[12] += ((int[]) Actor.player[0])[12];
            }
            if (((int[]) Actor.player[0])[13] != 0 && EntityUtils.sameSign(((int[]) Actor.player[0])[13], ((int[]) Actor.player[0])[15] - ((int[]) actor[0])[15])) {
                ((int[]) actor[0])[13] += ((int[]) Actor.player[0])[13];
            }
            // Slot [6][2] gets the distance in whole units scaled so that 65 maps to 100, capped
            // at 100. Example: 12800 >> 8 = 50 gives 76.
            int red = (heightDistance >> 8) * 100 / 65;
            ((int[]) actor[6])[2] = red > 100 ? 100 : red;
            Actor.refreshVariant(actor);
            break;
        case 3:
            Actor.deactivate(actor);
            break;
        case 4:
            // State 4 waits until the counter reaches 3, then stops and returns to state 2.
            if (((int[]) actor[0])[22] >= 3) {
                Actor.setSpeedX(actor, 0);
                Actor.setSpeedY(actor, 0);
                Actor.setState(actor, 2);
            }
            break;
        }
        return true;
    }

    // Collects the 20-unit grid cells crossed by the line, packed as (cellX << 16) + cellY;
    // element 0 holds the number of cells.
    static int[] buildLinePath(int x0, int y0, int x1, int y1) {
        // A negative coordinate yields count 0. The result is always Actor.pathBuffer itself, so
        // every call overwrites the previous path.
        if (x0 < 0 || y0 < 0 || x1 < 0 || y1 < 0) {
            Actor.pathBuffer[0] = 0;
            return Actor.pathBuffer;
        }
        int[] path = Actor.pathBuffer;
        path[0] = 0;
        int n = 1;
        int t;
        // Steep lines swap their axes, so the loop always steps along the longer one, and the
        // packing swaps back when cells are stored. Leftward lines are flipped too, and their
        // cells are reversed at the end so the list still starts at (x0, y0).
        boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
        if (steep) {
            t = x0;
            x0 = y0;
            y0 = t;
            t = x1;
            x1 = y1;
            y1 = t;
        }
        boolean reversed = x0 > x1;
        if (reversed) {
            t = x0;
            x0 = x1;
            x1 = t;
            t = y0;
            y0 = y1;
            y1 = t;
        }
        int dx = x1 - x0;
        int dy = Math.abs(y1 - y0);
        int dt = x0;
        int pt = y0;
        int firstCell;
        if (steep) {
            firstCell = (pt / 20 << 16) + (dt / 20);
        } else {
            firstCell = (dt / 20 << 16) + (pt / 20);
        }
        // The start cell is always recorded; a zero-length major axis returns with this one cell.
        path[n++] = firstCell;
        path[0] = 1;
        if (dx == 0) {
            return path;
        }
        // Moves dt to the next multiple of 20 and pt by the rounded minor offset for that step.
        // Example: from (5,0) to (45,10), remaining is 15, err is −130 and pt becomes 4.
        int remaining = 20 - dt % 20;
        dt += remaining;
        int err = dx / 2 - remaining * dy;
        int pa = Math.abs(err / dx);
        if (err % dx != 0 && dy != 0) {
            pa++;
        }
        pt += y0 < y1 ? pa : -pa;
        int pd = err % dx;
        int oldPt = pt / 20;
        int basePt = pt;
        // Each column boundary adds its cell. When pt enters a new minor cell inside the segment's
        // range, an extra cell in the same column is added, unless pt sits exactly on the cell
        // border in the direction of travel.
        for (; dt <= x1; dt += 20) {
            int newCell;
            if (steep) {
                newCell = (pt / 20 << 16) + (dt / 20);
            } else {
                newCell = (dt / 20 << 16) + (pt / 20);
            }
            path[n++] = newCell;
            path[0] = n - 1;
            pd -= dy * 20;
            int pb = Math.abs((pd - (dx - 1)) / dx);
            pt = basePt + (y0 < y1 ? pb : -pb);
            if (pt / 20 != oldPt && pt >= Math.min(y0, y1) && pt <= Math.max(y0, y1)) {
                boolean xOk = (y0 < y1) ? (pt % 20 != 0) : (Math.abs(pt % 20) != 19);
                if (xOk) {
                    newCell = steep ? ((pt / 20 << 16) + (dt / 20)) : ((dt / 20 << 16) + (pt / 20));
                    path[n++] = newCell;
                    path[0] = n - 1;
                }
                oldPt = pt / 20;
            }
        }
        // Swaps entries 1..count end for end, so a flipped line lists its cells from the original
        // start.
        if (reversed) {
            int len = path[0];
            for (int z = 1; z < 1 + len / 2; ++z) {
                t = path[z];
                path[z] = path[len + 1 - z];
                path[len + 1 - z] = t;
            }
        }
        return path;
    }

    /**
     * Samples tile types in the actor's column at the edges on either side along gravity, and in
     * the columns beside it, and records them for the player. It returns an offset from the tile
     * ahead, negated when gravity is negative, or 0, and sets Actor.groundSnap as a side effect.
     */
    public static int chooseStep(Object[] actor) {
        Actor.updateBounds(actor);
        int ahead = 0;
        int farEdge = Actor.gravityDirection(actor) >= 0 ? ((int[]) actor[9])[1] : ((int[]) actor[9])[3];
        int aheadEdge = Actor.gravityDirection(actor) >= 0 ? ((int[]) actor[9])[3] + 1 : (((int[]) actor[9])[1] - 1);
        // Starts true when [0][3] is nonzero; the branches below can override it.
        Actor.groundSnap = ((int[]) actor[0])[3] != 0;
        int col = ((int[]) actor[0])[7] / 20;
        int curr = Game.tileTypeAt(col, farEdge / 20);
        int low = Game.tileTypeAt(col, farEdge / 20 + 1);
        int up = Game.tileTypeAt(col, aheadEdge / 20);
        int upper = Game.tileTypeAt(col, aheadEdge / 20 + (Actor.gravityDirection(actor) >= 0 ? -1 : 1));
        int left = Game.tileTypeAt(col - 1, aheadEdge / 20);
        int right = Game.tileTypeAt(col + 1, aheadEdge / 20);
        if (actor == Actor.player) {
            Actor.cellHere = curr;
            Actor.cellEnd = up;
            Actor.cellWest = left;
            Actor.cellEast = right;
        }
        // The controlled actor with [0][18] equal to 131072 returns 0 while its [0][13] does not
        // share gravity's sign.
        if (actor == Actor.controlledActor && ((int[]) actor[0])[18] == 131072 && !EntityUtils.sameSign(((int[]) actor[0])[13], Actor.gravityDirection(actor))) {
            return 0;
        }
        // Tile types from 12 up count here, except 8 and 9. The offset starts at the depth of
        // aheadEdge inside its tile, mirrored as 19 minus the remainder when gravity is negative.
        if (up >= 12 && up != 8 && up != 9) {
            ahead = Actor.gravityDirection(actor) >= 0 ? aheadEdge % 20 : ((20 - 1) - (aheadEdge % 20));
            // When the current tile and the one after it both qualify, snapping is turned off;
            // otherwise, a qualifying tile one step further is used instead and adds 20.
            if (curr >= 12 && low >= 12 && curr != 8) {
                Actor.groundSnap = false;
            } else if (upper >= 12 && curr != 8) {
                ahead += 20;
                up = upper;
            }
            int fix = ((int[]) actor[0])[7] % 20;
            // Types 14–17 derive a corner value from the x offset inside the tile: 15 adds 20, and
            // 16 and 17 mirror it. The shifts multiply by 148 and divide by 256; for example,
            // corner 10 gives 1480 >> 8 = 5.
            if (up >= 14 && up <= 17) {
                int corner = ((int[]) actor[0])[7] % 20;
                if (up == 15) {
                    corner += 20;
                } else if (up == 16) {
                    corner = 40 - corner;
                } else if (up == 17) {
                    corner = 20 - corner;
                }
                ahead -= (corner << 7) + (corner << 4) + (corner << 2) >> 8;
                Actor.groundSnap = true;
            } else if (up == 12 && ((int[]) actor[0])[13] >= 0) {
                // Type 12 subtracts fix and type 13 subtracts 20 − fix, both only while [0][13] is
                // not negative.
                ahead -= 20 - (20 - fix);
                Actor.groundSnap = true;
            } else if (up == 13 && ((int[]) actor[0])[13] >= 0) {
                ahead -= 20 - fix;
                Actor.groundSnap = true;
            }
            if (Actor.gravityDirection(actor) < 0) {
                ahead = -ahead;
            }
        }
        return ahead;
    }

    /**
     * Ignores pass and advances with the same flag arguments that handleMode uses.
     */
    static void moveAgent(Object[] actor, boolean pass) {
        Actor.advance(actor, false, true);
    }

    /**
     * Traces cells from a point 5 units inside the actor's y0 or y1 edge, chosen by gravity, to
     * the hero's centre. It fails at the first tile of type 20 or more that is not walkable. Mode
     * 3 also fails when the actor's [9][3] is below the hero's centre y.
     */
    static boolean isPathClear(Object[] actor, int mode) {
        Object[] hero = Actor.player;
        int cx = Actor.centerX(actor);
        int cy = Actor.gravityDirection(actor) > 0 ? ((int[]) actor[9])[1] + 5 : ((int[]) actor[9])[3] - 5;
        int heroX = Actor.centerX(hero);
        int heroY = Actor.centerY(hero);
        if (mode == 3 && ((int[]) actor[9])[3] < heroY) {
            return false;
        }
        int[] path = buildLinePath(cx, cy, heroX, heroY);
        for (int i = 1; i <= path[0]; ++i) {
            // Unpacks a cell as buildLinePath packs it: the high 16 bits hold the column and the
            // low 16 bits the row.
            int px = path[i] >> 16;
            int py = path[i] & 0xffff;
            if (Game.tileTypeAt(px, py) >= 20 && !Actor.isWalkable(Game.tileTypeAt(px, py))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when there is nothing left to follow (no target, or a target with flag 32), and
     * false while the actor moves toward the target or has just arrived.
     */
    public static boolean tryAdvance(Object[] actor, boolean pass, boolean rise) {
        Object[] focus = Actor.findTarget(actor);
        if (focus == null) {
            return true;
        }
        if (Actor.testFlag(focus, 32)) {
            return true;
        }
        // A target in state 4 hands over to the entity named in its [7][6], which is written into
        // the [8] slot picked by getGridValueA.
        if (((int[]) focus[0])[19] == 4) {
            focus = Actor.getEntity(((int[]) focus[7])[6]);
            ((Object[][]) actor[8])[EntityUtils.getGridValueA(((int[]) actor[0])[5], 5)] = focus;
        }
        if (focus == null || Actor.testFlag(focus, 32)) {
            return true;
        }
        // Targets in state 1 or 2 hold the actor in place, returning false.
        if (((int[]) focus[0])[19] == 1 || ((int[]) focus[0])[19] == 2) {
            return false;
        }
        // The step sizes come from the target's [7][8] and [7][9] in fixed point, divided by the
        // sprite size. The combined step passed on is x plus y × [0][21].
        int stepX = (((int[]) focus[7])[8] << 8) / ScreenLayout.spriteSize;
        int stepY = (((int[]) focus[7])[9] << 8) / ScreenLayout.spriteSize;
        if (!Actor.stepToward(actor, ((int[]) focus[0])[14], ((int[]) focus[0])[15], stepX + stepY * ((int[]) actor[0])[21], true, true)) {
            return false;
        }
        // On arrival, if the target's [7][7] is nonzero or the actor is type 46, the actor snaps
        // to the target, puts it in state 2, stops and returns false.
        if (((int[]) focus[7])[7] != 0 || ((int[]) actor[0])[5] == 46) {
            if (Actor.hasRider(actor)) {
                // [0][0] is restored after setPosition. A grounded controlled actor outside state
                // 5 whose [8] slot points at this actor is then placed one unit past the actor's
                // y0 edge.
                int prevX = ((int[]) actor[0])[0];
                Actor.setPosition(actor, ((int[]) focus[0])[7], ((int[]) focus[0])[8]);
                ((int[]) actor[0])[0] = prevX;
                if (((Object[][]) Actor.controlledActor[8])[EntityUtils.getGridValueA(((int[]) Actor.controlledActor[0])[5], 3)] == actor
                        && !Actor.isAirborne(((int[]) Actor.controlledActor[0])[19]) && ((int[]) Actor.controlledActor[0])[19] != 5) {
                    Actor.setY(Actor.controlledActor, ((int[]) Actor.controlledActor[0])[8] - ((int[]) Actor.controlledActor[9])[3] + ((int[]) actor[9])[1] + 1);
                }
            } else {
                Actor.setPosition(actor, ((int[]) focus[0])[7], ((int[]) focus[0])[8]);
            }
            Actor.setState(focus, 2);
            Actor.stopMotion(actor);
            return false;
        }
        // Otherwise the actor moves on to the next linked entity, and returns true only when that
        // link is missing or flagged 32.
        focus = Actor.getEntity(((int[]) focus[7])[6]);
        ((Object[][]) actor[8])[EntityUtils.getGridValueA(((int[]) actor[0])[5], 5)] = focus;
        return !(focus != null && !Actor.testFlag(focus, 32));
    }

    /**
     * Grid-aligns when [6][5] is 1 and advances, then reacts to the mode: -1 and -2 reload
     * settings from [7], 0 checks for collisions, and 1002 takes 30 health when [6][0] is 0.
     * Afterwards, an overlap with the controlled actor sends event 1003 with 133 and zeroes this
     * actor's health. Always returns true.
     */
    public static boolean handleMode(Object[] actor, int mode) {
        if (((int[]) actor[6])[5] == 1) {
            EntityUtils.alignToGrid(actor, true);
        }
        Actor.advance(actor, false, true);
        switch (mode) {
        // Speeds are copied from [7][7] and [7][8] shifted left by 8, then applied as the
        // velocity.
        case -2:
        case -1:
            ((int[]) actor[6])[0] = ((int[]) actor[7])[6];
            ((int[]) actor[6])[1] = ((int[]) actor[7])[7] << 8;
            ((int[]) actor[6])[2] = ((int[]) actor[7])[8] << 8;
            ((int[]) actor[6])[5] = ((int[]) actor[7])[11];
            Actor.setVariant(actor, ((int[]) actor[7])[9]);
            ((int[]) actor[6])[4] = ((int[]) actor[7])[10];
            Actor.setVelocity(actor, ((int[]) actor[6])[1], ((int[]) actor[6])[2]);
            break;
        case 0:
            Actor.updateBounds(actor);
            Actor.setVelocity(actor, ((int[]) actor[6])[1], ((int[]) actor[6])[2]);
            // Overlap with any type-62 entity zeroes both healths; the scan stops at the first
            // null slot.
            for (int i = 0; i < Actor.entities.length; i++) {
                if (Actor.entities[i] == null) {
                    break;
                }
                Object[] other = Actor.entities[i];
                Actor.updateBounds(other);
                if (other != actor && ((int[]) other[0])[5] == 62 && Actor.intersects((int[]) actor[9], (int[]) other[9])) {
                    Actor.setHealth(actor, 0);
                    Actor.setHealth(other, 0);
                }
            }
            // Only in mode 0, an actor at zero health or less, including from the check above, is
            // stopped, given count 1 and deactivated.
            if (Actor.getHealth(actor) <= 0) {
                Actor.stopMotion(actor);
                Actor.setCount(actor, 1);
                Actor.deactivate(actor);
            }
            break;
        case 1002:
            if (((int[]) actor[6])[0] == 0) {
                Actor.setHealth(actor, Actor.getHealth(actor) - 30);
            }
            break;
        }
        if (Actor.controlledActor != null) {
            if (Actor.intersects((int[]) actor[9], (int[]) Actor.controlledActor[9])) {
                Actor.sendEvent(Actor.controlledActor, 1003, 133, 0, 0, actor);
                Actor.setHealth(actor, 0);
            }
        }
        return true;
    }
}
