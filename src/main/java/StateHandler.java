/**
 * Drives one two-phase enemy through an event-code switch: -1 and -2 initialise it, 0 runs a
 * per-tick update, 1 and 2 update its accumulator and choose animations and positions for the
 * current substate, 6 to 8 answer a yes/no query and 1001/1002 apply damage. The phase lives in
 * slot 18 of actorObj[0] (65536 or 131072) and the substate in slot 19. actorObj[6] holds an
 * accumulator in [0] and a cycle or volley counter in [2]. Once that counter reaches 2, code 2
 * relocates the actor, clears it and schedules the other phase. The static Actor.ready and
 * Actor.count gate the horizontal shots of phase 65536.
 */
public final class StateHandler {

    /**
     * Returns false only for codes 6 to 8 under the conditions given there; every other code,
     * known or not, returns true after its side effects.
     */
    public static boolean handleState(Object[] actorObj, int state) {
        switch (state) {
            case -2:
            case -1:
                // Starting at 40000 health makes the 20000 check in the damage case the halfway
                // point; the actor begins in phase 65536 substate 0 with the accumulator cleared
                // before Actor.reset.
                Actor.setFlag(actorObj, 32768);
                Actor.setHealth(actorObj, 40000);
                Actor.setModeState(actorObj, 65536, 0);
                ((int[]) actorObj[6])[0] = 0;
                Actor.reset(actorObj);
                break;
            case 0:
                Actor.advance(actorObj, false, true);
                // Event 1003 with argument 75 goes to the player on each tick that the slot-9
                // rectangles overlap while accumulator plus slot 22 is at least 3500.
                if (Actor.intersects((int[]) actorObj[9], (int[]) Actor.player[9]) && ((int[]) actorObj[6])[0] + ((int[]) actorObj[0])[22] >= 3500) {
                    Actor.sendEvent(Actor.player, 1003, 75, 0, 0, actorObj);
                }
                // From here state holds the phase, so the original event code is no longer
                // available.
                state = ((int[]) actorObj[0])[18];
                switch (state) {
                    case 65536:
                        switch (((int[]) actorObj[0])[19]) {
                            case 0:
                                Actor.updateTargetInfo(actorObj, Actor.player);
                                // After two cycles substate 0 goes to 1; otherwise it waits until
                                // accumulator plus slot 22 reaches 3500, e.g. 3000 stored plus 600
                                // current moves it to substate 3.
                                if (((int[]) actorObj[6])[2] >= 2) {
                                    Actor.setState(actorObj, 1);
                                    break;
                                }
                                if (((int[]) actorObj[6])[0] + ((int[]) actorObj[0])[22] >= 3500) {
                                    Actor.setState(actorObj, 3);
                                }
                                break;
                            case 1:
                                // Reduces to: animate when the counter is below 2 or slot 22 is at
                                // least 3000; with counter 2 and slot 22 at 2000 the animation
                                // holds still.
                                if (((int[]) actorObj[6])[2] >= 2 && ((int[]) actorObj[0])[22] >= 3000
                                        || ((int[]) actorObj[6])[2] < 2
                                        ) {
                                    Actor.animate(actorObj);
                                }
                                break;
                            case 2:
                                Actor.animate(actorObj);
                                break;
                            case 3:
                                Route route;
                                // state now holds the rectangle count of the current frame; a shot
                                // spawns only on frames with more than one rectangle, and while
                                // Actor.ready is set only the first such frame fires because
                                // Actor.count must still be 0.
                                if ((state = ((Route) actorObj[10]).graph.rectCount(((Route) actorObj[10]).graph.frameAt(Actor.animationFrame(actorObj), (route = (Route) actorObj[10]).frame))) > 1
                                        && (!Actor.ready || Actor.count < 1)) {
                                    Actor.count++;
                                    // Addition binds tighter than the shift, so centerX is
                                    // (rect[0] + rect[2]) / 2, e.g. 10 and 30 give 20; the spawned
                                    // object is kept in slot 3 of actorObj[8] and flies
                                    // horizontally by facing.
                                    int rect[] = Actor.getHitRect(actorObj, Actor.rectBuffer, 1), centerX = rect[0] + rect[2] >> 1, centerY = rect[1] + rect[3] >> 1;
                                    ((Object[][]) actorObj[8])[3] = Actor.spawnAt(actorObj, 4, 1536, centerX, centerY, Actor.facesRight(actorObj) ? 0 : Config.halfTurn);
                                    Game.selectTrack(12);
                                }
                                Actor.animate(actorObj);
                        }
                        break;
                    case 131072:
                        switch (((int[]) actorObj[0])[19]) {
                            case 0:
                                Actor.updateTargetInfo(actorObj, Actor.player);
                                // Exactly two hits keeps the actor in substate 0 until slot 22
                                // reaches 2500, then goes to 3; any other count moves straight to
                                // 1.
                                if (Actor.countHits(actorObj) == 2) {
                                    if (((int[]) actorObj[0])[22] >= 2500) {
                                        Actor.setState(actorObj, 3);
                                    }
                                    break;
                                }
                                Actor.setState(actorObj, 1);
                                break;
                            case 1:
                                // Both branches animate only when slot 22 is at least 3000, so the
                                // counter does not change the outcome here.
                                if (((int[]) actorObj[6])[2] >= 2 && ((int[]) actorObj[0])[22] >= 3000) {
                                    Actor.animate(actorObj);
                                    break;
                                }
                                if (((int[]) actorObj[6])[2] < 2 && ((int[]) actorObj[0])[22] >= 3000) {
                                    Actor.animate(actorObj);
                                }
                                break;
                            case 2:
                                Actor.animate(actorObj);
                                break;
                            case 3:
                                // Each fire frame emits a three-shot volley at speed 3840 from
                                // rectangles 1, 0 and 2, the first aimed at the player's centre.
                                if (Actor.isFireFrame(actorObj)) {
                                    int rect[] = Actor.getHitRect(actorObj, Actor.rectBuffer, 1), centerX = rect[0] + rect[2] >> 1, centerY = rect[1] + rect[3] >> 1, angle = Actor.angleBetween(centerX, centerY, Actor.centerX(Actor.player), Actor.centerY(Actor.player));

                                    Actor.spawnAt(actorObj, 4, 3840, centerX, centerY, angle);
                                    // The second shot is turned 35 degrees from the aimed one,
                                    // expressed in Config.fullTurn per full turn; the sign
                                    // follows the facing direction.
                                    int rect2[] = Actor.getHitRect(actorObj, Actor.rectBuffer, 0), centerX2 = rect2[0] + rect2[2] >> 1, centerY2 = rect2[1] + rect2[3] >> 1,
                                            angle2 = angle - (Actor.facesRight(actorObj) ? 35 * Config.fullTurn / 360 : -(35 * Config.fullTurn / 360));
                                    Actor.spawnAt(actorObj, 4, 3840, centerX2, centerY2, angle2);

                                    // The third angle builds on angle2, so adding 80 degrees there
                                    // lands 45 degrees past the aimed shot on the side opposite
                                    // the second; each degree term is truncated by integer
                                    // division.
                                    int rect3[] = Actor.getHitRect(actorObj, Actor.rectBuffer, 2), centerX3 = rect3[0] + rect3[2] >> 1, centerY3 = rect3[1] + rect3[3] >> 1, angle3 = angle2 + (Actor.facesRight(actorObj) ? 80 * Config.fullTurn / 360 : -(80 * Config.fullTurn / 360));
                                    Actor.spawnAt(actorObj, 4, 3840, centerX3, centerY3, angle3);

                                    ((int[]) actorObj[6])[2]++;
                                    Game.selectTrack(12);
                                }
                                Actor.animate(actorObj);
                                break;
                            default:
                                // Any substate outside 0 to 3 in this phase falls back to 0; phase
                                // 65536 has no such fallback.
                                Actor.setState(actorObj, 0);
                        }
                }
                break;
            case 1:
                switch (((int[]) actorObj[0])[18]) {
                    case 65536:
                        switch (((int[]) actorObj[0])[19]) {
                            case 1:
                                ((int[]) actorObj[6])[0] += ((int[]) actorObj[0])[22];
                                break;
                            case 2:
                                ((int[]) actorObj[6])[0] += ((int[]) actorObj[0])[22];
                                break;
                            case 3:
                                ((int[]) actorObj[6])[0] = 0;
                        }
                }
                break;
            case 2:
                switch (((int[]) actorObj[0])[18]) {
                    case 65536:
                        switch (((int[]) actorObj[0])[19]) {
                            case 0:
                                Actor.setAnimation(actorObj, 0);
                                break;
                            case 1:
                                Actor.playThenState(actorObj, 3, 2);
                                break;
                            case 2:
                                // Once two cycles are done the actor's y becomes slot 8 minus 106,
                                // it jumps 120 past the player to the opposite side, clears both
                                // counters and schedules phase 131072 at substate 0.
                                if (((int[]) actorObj[6])[2] >= 2) {
                                    ((int[]) actorObj[6])[0] = 0;
                                    Actor.setY(actorObj, ((int[]) actorObj[0])[8] - 106);
                                    if (((int[]) actorObj[0])[7] > ((int[]) Actor.player[0])[7]) {
                                        Actor.setX(actorObj, ((int[]) Actor.player[0])[7] - 120);
                                        // The clamp runs after the move, so an offset that would
                                        // leave the level bounds held in Game.currentObjects[9] is pulled
                                        // back to 60 units inside them.
                                        if (((int[]) actorObj[0])[7] < ((int[]) Game.currentObjects[9])[0] + 60) {
                                            Actor.setX(actorObj, ((int[]) Game.currentObjects[9])[0] + 60);
                                        }
                                    } else {
                                        Actor.setX(actorObj, ((int[]) Actor.player[0])[7] + 120);
                                        if (((int[]) actorObj[0])[7] > ((int[]) Game.currentObjects[9])[2] - 60) {
                                            Actor.setX(actorObj, ((int[]) Game.currentObjects[9])[2] - 60);
                                        }
                                    }
                                    ((int[]) actorObj[6])[1] = 0;
                                    ((int[]) actorObj[6])[2] = 0;
                                    Actor.scheduleModeState(actorObj, 4, 131072, 0);
                                    break;
                                }
                                // Otherwise it still jumps to the player's other side, e.g. player
                                // at 500 with the actor to the right gives 380, clamped 60 inside
                                // the bounds, then plays animation 4 into substate 0.
                                if (((int[]) actorObj[0])[7] > ((int[]) Actor.player[0])[7]) {
                                    Actor.setX(actorObj, ((int[]) Actor.player[0])[7] - 120);
                                    if (((int[]) actorObj[0])[7] < ((int[]) Game.currentObjects[9])[0] + 60) {
                                        Actor.setX(actorObj, ((int[]) Game.currentObjects[9])[0] + 60);
                                    }
                                } else {
                                    Actor.setX(actorObj, ((int[]) Actor.player[0])[7] + 120);
                                    if (((int[]) actorObj[0])[7] > ((int[]) Game.currentObjects[9])[2] - 60) {
                                        Actor.setX(actorObj, ((int[]) Game.currentObjects[9])[2] - 60);
                                    }
                                }
                                Actor.playThenState(actorObj, 4, 0);
                                break;
                            case 3:
                                Actor.ready = true;
                                Actor.count = 0;
                                // The animation alternates by the counter's parity (0 gives 1, 1
                                // gives 2) before the counter is incremented; with Actor.ready set
                                // and count cleared, code 0 fires one shot per pass of substate 3.
                                Actor.playThenState(actorObj, 1 + (((int[]) actorObj[6])[2] & 1), 1);
                                ((int[]) actorObj[6])[2] = ++((int[]) actorObj[6])[2];
                                ((int[]) actorObj[6])[1] = 0;
                        }
                        break;
                    case 131072:
                        switch (((int[]) actorObj[0])[19]) {
                            case 0:
                                Actor.setAnimation(actorObj, 5);
                                break;
                            case 1:
                                Actor.playThenState(actorObj, 3, 2);
                                break;
                            case 2:
                                // After two volleys the actor resets to the middle of the bounds,
                                // (left + right) >> 1, e.g. 0 and 960 give 480, schedules phase
                                // 65536 at substate 0 and clears the volley counter.
                                if (((int[]) actorObj[6])[2] >= 2) {
                                    Actor.reset(actorObj);
                                    Actor.setX(actorObj, ((int[]) Game.currentObjects[9])[0] + ((int[]) Game.currentObjects[9])[2] >> 1);
                                    Actor.scheduleModeState(actorObj, 4, 65536, 0);
                                    ((int[]) actorObj[6])[2] = 0;
                                    Object[] target;
                                    // If slot 7 of actorObj[7] names an existing entity whose slot
                                    // 5 in its array 0 is 2, event 1004 is sent to it with itself
                                    // as source.
                                    if (((int[]) actorObj[7])[7] > 0 && (target = Actor.getEntity(((int[]) actorObj[7])[7])) != null) {
                                        if (((int[]) target[0])[5] == 2) {
                                            Actor.sendEvent(target, 1004, 0, 0, 0, target);
                                        }
                                    }
                                    break;
                                }
                                if (((int[]) actorObj[0])[7] > ((int[]) Actor.player[0])[7]) {
                                    Actor.setX(actorObj, ((int[]) Actor.player[0])[7] - 120);
                                    if (((int[]) actorObj[0])[7] < ((int[]) Game.currentObjects[9])[0] + 60) {
                                        Actor.setX(actorObj, ((int[]) Game.currentObjects[9])[0] + 60);
                                    }
                                } else {
                                    Actor.setX(actorObj, ((int[]) Actor.player[0])[7] + 120);
                                    if (((int[]) actorObj[0])[7] > ((int[]) Game.currentObjects[9])[2] - 60) {
                                        Actor.setX(actorObj, ((int[]) Game.currentObjects[9])[2] - 60);
                                    }
                                }
                                Actor.playThenState(actorObj, 4, 0);
                                break;
                            case 3:
                                Actor.count = 0;
                                Actor.ready = false;
                                Actor.playThenState(actorObj, 6, 0);
                        }
                }
                break;
            case 6:
            case 7:
            case 8:
                // Returns false in phase 196608, or in substate 1 on a fire frame; e.g. phase
                // 65536, substate 1 on a non-fire frame returns true.
                return ((((int[]) actorObj[0])[18] != 196608) && (((int[]) actorObj[0])[19] != 1 || !Actor.isFireFrame(actorObj)));
            case 1001:
            case 1002:
                // In substate 1 damage applies only on fire frames; in every other substate each
                // hit lands.
                if (((int[]) actorObj[0])[19] != 1 || Actor.isFireFrame(actorObj)) {
                    Actor.addHealth(actorObj, -Actor.hitDamage);
                    Actor.setCooldown(actorObj, 4);
                    // The actor is ticked and halted only below 20 hit points; the value 20000
                    // separately triggers the frame change.
                    if (Actor.getHealth(actorObj) < 20) {
                        Actor.defeatBoss(actorObj);
                        Actor.freezePhysics(actorObj);
                    }
                    // Starting from 40000, this fires only on the hit that leaves exactly 20000,
                    // e.g. after 200 hits of 100 damage, switching to variant 1 with the current
                    // frame's width.
                    if (Actor.getHealth(actorObj) == 20000) {
                        Actor.setBossVariant(actorObj, 1, Actor.widths[Actor.frameIndex]);
                    }
                }
        }
        return true;
    }

}
