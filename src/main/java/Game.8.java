/**
 * Plays scripted scenes one frame at a time and runs a paged list screen. updateScripts walks
 * every running script's byte tracks. It reads little-endian step records and fires commands on
 * their key frames. It moves the camera or actors toward targets over the frames left, and keeps
 * the actors that tracks control in a shared, compacted boundActors list. When all of a script's
 * tracks are done it finishes the script and may chain to nextScript. releaseTrackActor and
 * releaseAllActors undo those bindings, and listScreen is driven by a phase number for open,
 * input, draw and store.
 */
public final class Game extends Config implements RuntimeFlags, ScreenLayout, StepConstants, PanelMetrics, LayoutMetrics, MapData {

	private static int lastScene;

	public static int state;

	private static int activeIndex;

	public static boolean busy2;

	private static boolean _active;

	private static int _frameCount;

	private static int _elapsedTime;

	private static int[] presetTable = { 24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42 };

	private static String[] stringTable;

	private static int pendingScreen;

	private static int mapWidth;

	public static int mapHeight;

	public static int currentChapter;

	private static int[] altListIds;

	private static int[] listIds;

	private static int[] menuSelections;

	private static int[] listEntryFlags;

	private static int listIndex;

	private static int listTop;

	private static int listCount;

	private static int listVisibleRows;

	private static int menuMode;

	private static boolean messageShown;

	private static boolean eventPending;

	private static boolean eventTriggered;

	private static int eventParam;

	public static boolean scriptFlag;

	public static int cameraX;

	public static int cameraY;

	private static int cameraStepX;

	private static int cameraStepY;

	public static int auxValue;

	static int effectDuration;

	static boolean effectFlag;

	static int effectStrength;

	static int effectTimer;

	private static boolean stateFlag;

	static Object[] leadActor;

	public static boolean conditionFlag;

	/**
	 * One entry per script, each a set of track byte arrays: byte 0 is the track type, bytes 2-3
	 * an actor id for types 2 and 3, and the last two bytes a little-endian offset used to rewind
	 * the tracks when the script chains.
	 */
	private static byte[][][] scriptTracks;

	private static short[] scriptIds;

	/**
	 * Per-script frame counter; only scripts whose value is zero or more are advanced, and it is
	 * post-incremented once per update.
	 */
	private static short[] scriptFrames;

	/**
	 * Read offset per script and track; a track counts as ended once its offset reaches the array
	 * length minus 2.
	 */
	private static int[][] trackPositions;

	private static boolean skipping;

	/**
	 * Set by opcode 101; the value -2 makes that opcode store -1 instead, and chaining only
	 * happens when it is zero or more.
	 */
	private static int nextScript;

	private static boolean skipAllowed;

	private static boolean resumeFlag;

	private static int awaitedKey;

	private static boolean keyMatched;

	private static int branchTarget;

	private static int[] keyCodes;

	private static int maxBoundActors;

	/**
	 * Actors currently controlled by tracks, packed at the front and capped by maxBoundActors;
	 * boundTracks holds the matching track index for each slot.
	 */
	private static Object[][] boundActors;

	private static int[] boundTracks;

	private static int boundCount;

	private static int barHeight;

	private static boolean showAltList;

	public static Sprite[] sprites;

	private static String captionText;

	private static int captionPage;

	private static int captionOffset;

	private static short[] captionLayout;

	private static boolean listDirty;

	// Advances every running script by one frame.
	private static void updateScripts() {
		// The steps are cleared each call, so afterwards they hold only the camera movement made
		// during this frame.
		cameraStepX = 0;
		cameraStepY = 0;
		Object[] pendingActor = null;
		// Once skipping is set it stays set for the rest of this pass and mutes most sounds,
		// effects and messages.
		if (skipAllowed && Config.isKeyPressed(19)) {
			skipping = true;
			playSound(1, 9, false);
			Config.clearKeys();
		}
		for (int script = 0; script < scriptIds.length; script++) {
			if (scriptFrames[script] >= 0) {
				int finished = 1;
				byte[][] tracks = scriptTracks[script];
				// frame is the value before the increment, so a script's first update sees frame
				// 0.
				short frame = scriptFrames[script]++;
				for (int track = 0; track < tracks.length; track++) {
					Object[] actor = null;
					byte[] data = tracks[track];
					// Matches bound actors by track index alone, so the first slot with this index
					// is released, whatever script bound it.
					if (trackPositions[script][track] >= data.length - 2) {
						releaseTrackActor(track);
					} else {
						byte trackType = data[0];
						switch (trackType) {
						case 0:
							// keyMatched latches here until opcode 110 clears it.
							if (awaitedKey > 0 && Config.getKeyCode() == keyCodes[awaitedKey] && !keyMatched) {
								keyMatched = true;
							}
							break;
						case 2:
							// Actor id is little-endian, so bytes 0x34 and 0x12 give 0x1234. If no
							// actor matches, continue skips the track without clearing finished,
							// so it does not keep the script running.
							if ((actor = Actor.findById((data[2] & 0xff) + ((data[3] & 0xff) << 8))) == null) {
								continue;
							}
							break;
						case 3: {
							short actorId = (short) ((data[2] & 0xff) + ((data[3] & 0xff) << 8));
							// Packs the actor id into the high 16 bits, the script into bits 8-15
							// and the track into the low 8. For example actor 5, script 1, track 2
							// gives 0x50102, which is compared with field 6 of each bound actor's
							// int data.
							int bindKey = (actorId << 16) + (script << 8) + track;
							Object[] found = null;
							for (int slot = 0; slot < boundCount; slot++) {
								if (boundActors[slot] != null && ((int[]) boundActors[slot][0])[6] == bindKey) {
									found = boundActors[slot];
									break;
								}
							}
							actor = found;
							if (found != null) {
								break;
							}
							continue;
						}
						default:
							break;
						}
						// An actor is flagged and made visible every frame, but it is added only
						// once, and it is left out silently when the list is full.
						bind: {
							if (actor != null) {
								Actor.setVisible(actor, true);
								Actor.setFlag(actor, 65536);
								for (int slot = 0; slot < boundCount; slot++) {
									if (boundActors[slot] == actor) {
										break bind;
									}
								}
								if (boundCount < maxBoundActors) {
									boundTracks[boundCount] = track;
									boundActors[boundCount++] = actor;
								}
							}
						}
						int pos = trackPositions[script][track];
						int targetX = 0;
						int targetY = 0;
						short targetHeight = 0;
						short moveEnd = -1;
						short heightEnd = -1;
						// Each step record is a 2-byte key frame, a 1-byte command count, then the
						// commands.
						short keyFrame = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
						pos += 2;
						byte commandCount = data[pos++];
						for (int index = 0; index < commandCount; index++) {
							byte opcode = data[pos++];
							if (opcode >= 100) {
								// these commands only run on their key frame
								int argPos = pos;
								// The length comes from a table, so pos skips the arguments even
								// on frames where the command does not run.
								int argLength = commandArgLength(opcode);
								if (frame == keyFrame) {
									switch (opcode) {
									case 101: {
										short target = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										if (nextScript != -2) {
											nextScript = findScript(target);
											break;
										}
										nextScript = -1;
										break;
									}
									case 102: {
										short sound = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										if (sound < 0) {
											if (sound == -1) {
												Audio.setMode(0);
												break;
											}
											if (sound == -2) {
												Audio.setMode(1);
											}
											break;
										}
										// Negative ids choose an audio mode. Ids 0-7 play on
										// channel 0 unless skipping, 8 plays on channel 0 even
										// when skipping, and 9 and above play on channel 1 unless
										// skipping.
										if (sound < 9) {
											if (sound != 8) {
												if (!skipping) {
													playSound(0, sound, false);
												}
												break;
											}
											playSound(0, sound, false);
											break;
										}
										if (!skipping) {
											playSound(1, sound, false);
										}
										break;
									}
									case 103:
										resetScene();
										break;
									case 104: {
										short duration = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										short strength = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										if (!skipping) {
											// A zero final byte sets effectFlag. The duration's
											// absolute value is used and also reloads the timer.
											effectFlag = (data[argPos] & 0xff) == 0;
											effectDuration = Math.abs(duration);
											effectStrength = strength;
											effectTimer = effectDuration;
										}
										break;
									}
									case 105: {
										short flag = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										if (flag == 1) {
											conditionFlag = true;
										} else {
											conditionFlag = false;
										}
										argPos += 2;
										short first = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										short second = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										// The first argument only sets conditionFlag; the other
										// two are checked against the current chapter's table, and
										// a match moves the game to state 28.
										if (!skipping && checkCondition(0, 1 + currentChapter, first, second)) {
											setGameState(28);
										}
										break;
									}
									case 106: {
										short first = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										short second = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										short third = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										Actor.setMotion(actor, first, second, third,
												(short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)), actor);
										break;
									}
									case 108: {
										short textId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										if (!skipping) {
											showMessage(getText(1 + currentChapter, textId));
											messageShown = true;
										}
										break;
									}
									case 109: {
										int action = (data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8);
										argPos += 2;
										Actor.setAction(actor, action, (data[argPos] & 0xff) == 0);
										break;
									}
									case 110: {
										// With branch 1 the key wait is cancelled. If a key had
										// already matched, script 0 is finished and branchTarget
										// starts with the current skip, bar and resume settings.
										// Either way keyMatched is cleared.
										awaitedKey = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										argPos += 2;
										short branch = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										if (branch == 1) {
											awaitedKey = -1;
										}
										argPos += 2;
										branchTarget = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
										if (branch == 1) {
											if (keyMatched) {
												finishScript(0);
												startScript(findScript(branchTarget), skipAllowed, barHeight == 30, resumeFlag);
											}
											keyMatched = false;
											break;
										}
										keyMatched = false;
										break;
									}
									default:
										break;
									}
								}
								pos += argLength;
							} else {
								switch (opcode) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41: {
									short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
									pos += 2;
									short y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
									pos += 2;
									// Targets are taken only until the key frame passes. moveEnd
									// marks them for the interpolation after the command loop.
									if (frame <= keyFrame) {
										targetX = x;
										targetY = y;
										if (opcode == 21) {
											// For opcode 21 a negative coordinate keeps the
											// actor's current x (field 7) or y (field 8).
											if (x < 0) {
												targetX = ((int[]) actor[0])[7];
											}
											if (y < 0) {
												targetY = ((int[]) actor[0])[8];
											}
										}
										if (opcode == 12) {
											// Opcode 12 gives a point to centre on, so the view's
											// centre offset is subtracted to get the camera
											// corner.
											targetX -= ScreenLayout.viewCenterX;
											targetY -= ScreenLayout.viewCenterY;
										}
										if (opcode == 11 || opcode == 12) {
											// keep the camera inside the map
											if (targetX < 0) {
												targetX = 0;
											} else if (targetX > mapWidth - ScreenLayout.viewWidth) {
												// For example, with mapWidth 480 and viewWidth 240 a
												// target of 300 becomes 240.
												targetX = mapWidth - ScreenLayout.viewWidth;
											}
											if (targetY < 0) {
												targetY = 0;
											} else if (targetY > mapHeight - ScreenLayout.viewHeight) {
												targetY = mapHeight - ScreenLayout.viewHeight;
											}
										}
										moveEnd = keyFrame;
									}
									// A type 3 track whose first key frame is 0 places its actor
									// at once on frame 0, in addition to the interpolation.
									if (trackType == 3 && frame == 0 && keyFrame == 0) {
										Actor.setPosition(actor, x, y);
										Actor.updateBounds(actor);
										Actor.refreshSprite(actor);
									}
									continue;
								}
								case 22:
								case 32:
								case 42:
									if (keyFrame <= frame) {
										// One-byte animation ids are read signed and wrapped to
										// 0-255, so byte -56 becomes 200; opcode 22 reads two
										// bytes instead.
										int animation = data[pos];
										if (opcode == 22) {
											animation = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
										}
										if (animation < 0) {
											animation += 256;
										}
										Actor.setAnimation(actor, animation);
									}
									if (opcode == 22) {
										pos += 2;
										continue;
									}
									pos++;
									continue;
								case 23:
								case 43:
									if (keyFrame <= frame) {
										// Four little-endian bytes form the flag mask.
										Actor.setFlag(actor, (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
												+ ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24));
									}
									pos += 4;
									continue;
								case 24:
								case 44:
									if (keyFrame <= frame) {
										Actor.clearFlag(actor, (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
												+ ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24));
									}
									pos += 4;
									continue;
								case 25: {
									short height = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
									pos += 2;
									if (frame <= keyFrame) {
										targetHeight = height;
										heightEnd = keyFrame;
									}
									continue;
								}
								case 34:
								case 35:
								case 36: {
									int id = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
									pos += 2;
									// These opcodes look up an actor and then fall into the shared
									// argument parsing below. Because pendingActor is then set,
									// their arguments are consumed and no action runs.
									pendingActor = Actor.findById(id);
									break;
								}
								case 37:
								case 38:
								case 39:
									break;
								default:
									continue;
								}
								// Gives 1, 2 or 3 arguments in turn, so 37 takes one, 38 takes two
								// (4 % 3 + 1) and 39 takes three.
								int argCount = (opcode - 34) % 3 + 1;
								int second = -1;
								int first = -1;
								if (argCount >= 1) {
									first = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
									pos += 2;
								}
								if (argCount >= 2) {
									second = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
									pos += 2;
								}
								if (argCount >= 3) {
									pos += 2;
								}
								if (pendingActor != null) {
									pendingActor = null;
								} else if (keyFrame == frame) {
									// Only the two-argument form acts, on its key frame: first
									// selects the action and second is its parameter.
									if (argCount == 2) {
										switch (first) {
										case 0:
											barHeight = ScreenLayout.screenHeight >> 1;
											break;
										case 1:
											barHeight = 30;
											break;
										case 2:
											barHeight = 0;
											break;
										case 3:
											Actor.stopAll();
											break;
										case 4:
											scriptFlag = true;
											break;
										case 5:
											scriptFlag = false;
											break;
										case 6:
											Actor.controlEnabled = false;
											break;
										case 7:
											eventTriggered = true;
											eventParam = second;
											eventPending = true;
											break;
										case 8:
											eventTriggered = true;
											eventParam = second;
											eventPending = true;
											break;
										case 9:
											Actor.setTimer(leadActor, 800);
											break;
										default:
											break;
										}
									}
								}
							}
						}
						// The offset moves to the next step only once the key frame is reached.
						// Before that the same step is re-read every frame, which keeps its
						// targets held until then.
						if (keyFrame == frame) {
							trackPositions[script][track] = pos;
						} else if (keyFrame < frame) {
							trackPositions[script][track] = pos;
						}
						if (trackPositions[script][track] < data.length - 2) {
							finished = 0;
						}
						if (moveEnd >= 0) {
							if (trackType == 1) {
								// Each frame covers 1/(frames left) of the remaining distance. For
								// example camera 0, target 90, moveEnd 10 and frame 7 move it by
								// 90/4 = 22. On the key frame the divisor is 1, so the target is
								// reached exactly despite integer division.
								cameraStepX = (targetX - cameraX) / (moveEnd - frame + 1);
								cameraX += cameraStepX;
								cameraStepY = (targetY - cameraY) / (moveEnd - frame + 1);
								cameraY += cameraStepY;
								moveCamera(cameraX, cameraY, 0, 3, 2);
							} else if (actor != null) {
								Actor.setPosition(actor, ((int[]) actor[0])[7] + (targetX - ((int[]) actor[0])[7]) / (moveEnd - frame + 1),
										((int[]) actor[0])[8] + (targetY - ((int[]) actor[0])[8]) / (moveEnd - frame + 1));
								Actor.refreshSprite(actor);
							}
						}
						if (heightEnd >= 0 && actor != null) {
							Actor.setHeight(actor, Actor.getHeight(actor) + (targetHeight - Actor.getHeight(actor)) / (heightEnd - frame + 1));
						}
					}
				}
				// Set only when no track kept finished at 0. After chaining, the finished script's
				// tracks are rewound to the offsets stored in their last two bytes.
				if (finished != 0) {
					finishScript(script);
					if (nextScript >= 0 && !skipping) {
						startScript(nextScript, true, true, true);
						byte[][] finishedTracks = scriptTracks[script];
						for (int track = 0; track < finishedTracks.length; track++) {
							byte[] trackData = finishedTracks[track];
							trackPositions[script][track] = (trackData[trackData.length - 2] & 0xff) + ((trackData[trackData.length - 1] & 0xff) << 8);
						}
					}
				}
			}
		}
	}

	private static int commandArgLength(int opcode) {
		// Indexed by opcode minus 100, so it only holds for opcodes of 100 and above.
		return StepConstants.argLengths[opcode - 100];
	}

	/**
	 * Releases at most one slot per call. It clears flag 65536 and restores the state packed in
	 * field 4 (high and low 16 bits) unless field 4 equals the constant compared here. A player in
	 * move state 65536 or 131072 is instead regrounded and reset. The later slots then shift down
	 * and the count drops by one.
	 */
	private static void releaseTrackActor(int track) {
		for (int slot = 0; slot < boundCount; slot++) {
			if (boundTracks[slot] == track) {
				Actor.clearFlag(boundActors[slot], 65536);
				if (((int[]) boundActors[slot][0])[4] != -86065491) {
					Actor.restoreState(boundActors[slot], Actor.getDirection(boundActors[slot]), ((int[]) boundActors[slot][0])[4] & ~0xffff,
							((int[]) boundActors[slot][0])[4] & 0xffff);
				} else if (boundActors[slot] == Actor.player && (((int[]) Actor.player[0])[18] == 65536 || ((int[]) Actor.player[0])[18] == 131072)) {
					Actor.setTarget(boundActors[slot], -1);
					int offset = Collision.groundOffset(boundActors[slot]);
					Actor.setY(boundActors[slot], ((int[]) boundActors[slot][0])[8] - offset);
					Actor.updateBounds(boundActors[slot]);
					Actor.setMoveState(boundActors[slot], 65536, 0);
				}
				if (Actor.hasAbility(boundActors[slot], 14)) {
					Actor.setHeight(boundActors[slot], 0);
				}
				// close the gap left in the bound list
				for (int next = slot; next < boundCount; next++) {
					if (next == maxBoundActors - 1) {
						boundActors[next] = null;
						boundTracks[next] = 0;
						break;
					}
					boundActors[next] = boundActors[next + 1];
					boundTracks[next] = boundTracks[next + 1];
				}
				boundCount--;
				boundActors[boundCount] = null;
				return;
			}
		}
	}

	public static void releaseAllActors() {
		// Each call removes exactly one slot, even if a match is found earlier in the list, so the
		// loop always ends.
		while (boundCount > 0) {
			releaseTrackActor(boundTracks[boundCount - 1]);
		}
		boundCount = 0;
	}

	// phase 0 opens the list, 1 handles input, 2 draws, 3 stores the selection
	private static void listScreen(int phase) {
		if (phase == 0) {
			// The alternate list and its ids are used when showAltList is set; phase 0 also resets
			// the caption to the selected entry.
			loadList(5, showAltList ? altListIds : listIds, 6);
			setupPanel(-1, 2, false);
			captionPage = 1;
			captionOffset = 0;
			listDirty = true;
			captionText = Config.getString(showAltList ? altListIds[listIndex] : listIds[listIndex]);
			captionLayout = sprites[77].wrapText(captionText, ScreenLayout.textWidth, false);
		}
		if (phase == 3) {
			menuSelections[2] = listIndex;
		}
		if (phase == 1) {
			int key;
			// Keys 3 or 10 move up and 4 or 12 move down. Entries whose flags have the top bit set
			// are stepped over, and listTop scrolls to keep the selection inside listVisibleRows
			// rows.
			if ((key = Config.readKey()) == 3 || key == 10) {
				do {
					if (--listIndex < 0) {
						listIndex = 0;
					}
					if (listIndex < listTop) {
						listTop--;
					}
				} while ((listEntryFlags[listIndex] & 0x80000000) == Integer.MIN_VALUE);
				listDirty = true;
			}
			if (key == 4 || key == 12) {
				do {
					if (++listIndex >= listCount) {
						listIndex = listCount - 1;
					}
					if (listIndex > listTop + listVisibleRows - 1) {
						listTop++;
					}
				} while ((listEntryFlags[listIndex] & 0x80000000) == Integer.MIN_VALUE);
				listDirty = true;
			}
			// The caption is fetched and re-wrapped on every input phase, even when no key moved
			// the selection.
			captionText = Config.getString(showAltList ? altListIds[listIndex] : listIds[listIndex]);
			captionLayout = sprites[77].wrapText(captionText, ScreenLayout.textWidth, false);
			// The first press sets menuMode 4 and requests screen 31. A repeat press while already
			// in mode 4 returns before any repaint is asked for.
			if (key == 19) {
				if (menuMode == 4) {
					return;
				}
				menuMode = 4;
				pendingScreen = 31;
			}
			requestRepaint(true);
		}
		// Draws only when the list changed or a full redraw is requested.
		if (phase == 2 && (listDirty || Config.fullRedraw)) {
			Config.graphics.setColor(0);
			Config.fillRect(Config.graphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
			drawTitle(showAltList ? 97 : 52);
			sprites[77].drawWrapped(Config.graphics, captionText, captionLayout, ScreenLayout.screenWidth / 2, (ScreenLayout.pagerY + 11) / 2, 0, -1, 3, -1);
			// Shows a one-based counter, so index 2 of 7 entries reads "3/7".
			sprites[77].drawString(Config.graphics, new StringBuffer().append("").append(listIndex + 1).append("/").append(listCount).toString(), ScreenLayout.screenWidth / 2,
					ScreenLayout.pagerY, 3);
			Config.graphics.setColor(-4791576);
			// An arrow is drawn only on a side where another entry exists.
			if (listIndex > 0) {
				drawArrow(ScreenLayout.leftArrowX, ScreenLayout.pagerY, 2, 5);
			}
			if (listIndex + 1 < listCount) {
				drawArrow(ScreenLayout.rightArrowX, ScreenLayout.pagerY, 3, 5);
			}
			Config.flushRect(Config.graphics, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
		}
	}

	Game(Object mainClass, Object stats) {
		super(mainClass, stats);
		// Maps five keys through the base class before the state is reset; state starts at 1 and
		// the scene and index trackers at -1.
		mapKey(false, 50, 8);
		mapKey(false, 52, 10);
		mapKey(false, 54, 12);
		mapKey(false, 56, 14);
		mapKey(false, 53, 11);
		state = 1;
		lastScene = -1;
		activeIndex = -1;
		busy2 = false;
		_active = true;
		_frameCount = 0;
		_elapsedTime = 0;
		Sprite.setTileMode(1);
	}
}
