/**
 * Provides static helpers for game entities, each stored as an Object[] record: slot 0 holds an
 * int[] of state, slots 2 to 5 link the record into two doubly linked lists, slot 7 holds int
 * parameters, slot 8 references to other records, slot 9 a bounds rectangle and slot 10 a Route.
 * handleEvent ticks per-entity counters and then dispatches on the type code in state[5], either
 * to logic written here or to Actor, AgentSteering, EntityUpdater and other handlers; renderEntity
 * dispatches on the same code to draw. updatePosition integrates velocity in 8-bit fixed point,
 * and alignToGrid then pushes the entity out of tiles of type 12 or more on a 20-pixel grid.
 * rebuildBounds recomputes the view and active rectangles from the camera and feeds list 1 from
 * the spatial grid, and insertSorted links records in getPriority order. Many results pass through
 * shared static buffers on Actor, such as rectBuffer, offsetBuffer and activeBounds, which the
 * next call overwrites.
 */
public final class EntityUtils {
	/**
	 * Removes the record from both lists and zeroes its motion and counters so the same arrays can
	 * be reused; slots 2 and 3 are next and prev of the primary list, slots 4 and 5 the secondary
	 * list's links.
	 */
	static void releaseNode(Object[] entity) {
		// unlink from the primary list
		Object[] next = (Object[])entity[2];
		Object[] prev = (Object[])entity[3];
		// Next and prev are already saved in locals, so the record's own links can be nulled
		// before its neighbours are joined to each other.
		entity[2] = null;
		entity[3] = null;
		// A null prev or next means the record sat at that end of the list, and only the neighbour
		// that exists is rewired.
		if (prev != null) prev[2] = next;
		if (next != null) next[3] = prev;

		// unlink from the secondary list
		Object[] upper = (Object[])entity[4];
		Object[] lower = (Object[])entity[5];
		entity[4] = null;
		entity[5] = null;
		// The secondary list mirrors the primary one, with slot 4 pointing upper and slot 5
		// pointing lower.
		if (lower != null) lower[4] = upper;
		if (upper != null) upper[5] = lower;

		((int[])entity[0])[9] = 0;

		// After stopping motion, the per-step displacement in state[2] and [3] is zeroed, along
		// with state[18] to [22], which include the tick counter [21] and the time accumulator
		// [22] that handleEvent advances.
		Actor.stopMotion(entity);
		((int[])entity[0])[2] = ((int[])entity[0])[3] = 0;
		((int[])entity[0])[18] = 0;
		((int[])entity[0])[19] = 0;
		((int[])entity[0])[20] = 0;
		((int[])entity[0])[21] = 0;
		((int[])entity[0])[22] = 0;
		((int[])entity[0])[4] = Actor.PENDING_NONE;
		// Slots 6 and 8 are cleared element by element, so the arrays stay attached for reuse, and
		// the Route in slot 10 is reset; null slots are skipped.
		if (entity[6] != null) for (int k = 0; k < ((int[])entity[6]).length; k++) ((int[])entity[6])[k] = 0;
		if (entity[8] != null) for (int k = 0; k < ((Object[][])entity[8]).length; k++) ((Object[][])entity[8])[k] = null;
		if (entity[10] != null) ((Route)entity[10]).reset();
	}

	/**
	 * Clears the listed press and held input flags in one chained assignment and then clears
	 * Config's key state.
	 */
	public static void resetFlags() {
		Actor.upPressed = Actor.downPressed = Actor.leftPressed = Actor.rightPressed = Actor.firePressed = Actor.upLeftPressed = Actor.downLeftPressed = Actor.upHeld = Actor.downLeftHeld = Actor.leftHeld = Actor.rightHeld = Actor.fireHeld = Actor.actionHeld = Actor.upLeftHeld = Actor.downRightPressed = Actor.starPressed = Actor.poundPressed = false;
		Config.clearKeys();
	}

	/**
	 * Scans list 2 from its head along the next links in slot 2 and returns the first record whose
	 * state[6] equals id, or null; a negative id returns null without scanning.
	 */
	public static Object[] findEntityById(int id) {
		if (id < 0) return null;
		for (Object[] entity = Actor.listHeads[2]; entity != null; entity = (Object[])entity[2])
			if (((int[])entity[0])[6] == id) return entity;
		return null;
	}

	/**
	 * Delegates to getGridValueA; handleEvent calls it with the type code as x to pick slot
	 * indices in the link array.
	 */
	public static int getGridValueAt(int x, int y) {
		return getGridValueA(x, y);
	}

	/**
	 * A negative x is folded past the end as -x + rowCount - 1, so with rowCount 10, x = -1 maps
	 * to 10 and x = -3 to 12. The table is read row-major with stride (widths.length + 1) / 2 + 1
	 * and a 1-based y: widths.length 7 gives stride 5, so (2, 3) reads index 12. Rows at or past
	 * rowCount + 14 return 0.
	 */
	public static int getGridValueA(int x, int y) {
		x = x >= 0 ? x : -x + MapData.rowCount - 1;
		int stride = (MapData.widths.length + 1) / 2 + 1;
		if (x < MapData.rowCount + 14) return Actor.frameData[x * stride + y - 1];
		return 0;
	}

	/**
	 * Uses the same folding and indexing as getGridValueA, but reads packedBytesB.
	 */
	public static int getGridValueB(int x, int y) {
		x = x >= 0 ? x : -x + MapData.rowCount - 1;
		int stride = (MapData.widths.length + 1) / 2 + 1;
		if (x < MapData.rowCount + 14) return Actor.packedBytesB[x * stride + y - 1];
		return 0;
	}

	/**
	 * Converts a speed and angle to x and y parts: dx uses sin(angle), dy uses sin(quarterTurn -
	 * angle), the complementary angle. Each product drops 8 fractional bits. The result is the
	 * shared Actor.offsetBuffer, so a caller must read both values before calling again.
	 */
	public static int[] computeOffset(int speed, int angle) {
		int[] offset = Actor.offsetBuffer;
		int dx = speed * Config.sin(angle) >> 8,
				dy = speed * Config.sin(Config.quarterTurn - angle) >> 8;
		offset[0] = dx;
		offset[1] = dy;
		return offset;
	}

	/**
	 * Returns true for 12 and above, the same cutoff that alignToGrid and tryPlaceAdjacent apply
	 * to tile types.
	 */
	public static boolean isAboveThreshold(int value) {
		if (value >= 12)
			return true;
		return false;
	}

	/**
	 * Thin wrapper over Game.tileTypeAt that takes a column and a row.
	 */
	public static int getLevelTile(int x, int y) {
		return Game.tileTypeAt(x, y);
	}

	/**
	 * For type 1, returns an x 10 pixels inside the bounds edge the entity faces: bounds 100..140
	 * facing right give 130, facing left 110. Every other type returns the centre x.
	 */
	public static int getEdgeOffset(Object[] entity) {
		switch (((int[])entity[0])[5]) {
		case 1:
			if (Actor.facesRight(entity)) return ((int[])entity[9])[2] - 10;
			return ((int[])entity[9])[0] + 10;
		default:
			return Actor.centerX(entity);
		}
	}

	/**
	 * Zero counts as both signs, so sameSign(0, -5) and sameSign(0, 5) are both true; alignToGrid
	 * uses this so that a zero vertical speed matches either gravity direction.
	 */
	public static final boolean sameSign(int a, int b) {
		return (a >= 0 && b >= 0) || (a <= 0 && b <= 0);
	}

	/**
	 * Clears flag 1024 once the entity is back inside the active area; rebuildBounds sets that
	 * flag on entities it keeps out of play.
	 */
	static void resolveCollision(Object[] entity) {
		if (Actor.testFlag(entity, 1024) && Actor.isInActiveArea(entity)) Actor.clearFlag(entity, 1024);
	}

	/**
	 * viewBounds is the screen at the camera, and activeBounds adds a quarter screen on every
	 * side: a 240-wide screen at cameraX 1000 gives view x 1000..1240 and active x 940..1300.
	 */
	static void rebuildBounds() {
		Actor.viewBounds[0] = Game.cameraX;
		Actor.viewBounds[1] = Game.cameraY;
		Actor.viewBounds[2] = Game.cameraX + ScreenLayout.screenWidth;
		Actor.viewBounds[3] = Game.cameraY + ScreenLayout.screenHeight;
		Actor.activeBounds[0] = Game.cameraX - ScreenLayout.screenWidth / 4;
		Actor.activeBounds[1] = Game.cameraY - ScreenLayout.screenHeight / 4;
		Actor.activeBounds[2] = Game.cameraX + 5 * ScreenLayout.screenWidth / 4;
		Actor.activeBounds[3] = Game.cameraY + 5 * ScreenLayout.screenHeight / 4;

		// The draw queue is emptied and the spatial grid is re-centred on the layer-0 scroll plus
		// half a screen; reset must come before the next() loop so iteration starts over.
		Actor.drawQueue.removeAllElements();
		Actor.spatialGrid.setOrigin(Route.layerStates[0][13] + (ScreenLayout.screenWidth >> 1),
				Route.layerOffsetY(0) + (ScreenLayout.screenHeight >> 1));
		Actor.spatialGrid.reset();
		Actor.nearbyEntities[1] = null;
		// Entities with flag 32 or 4096 (the isHidden flag) get flag 1024 and are left out of list
		// 1. Every other entity is inserted, and those outside the active area without flag 512
		// also get flag 1024, with the level effect applied in game states 18 and 26.
		for (Object[] entity = (Object[])Actor.spatialGrid.next(); entity != null; entity = (Object[])Actor.spatialGrid.next())
			if (Actor.testFlag(entity, 32) || Actor.testFlag(entity, 4096)) Actor.setFlag(entity, 1024);
			else {
				if (!Actor.testFlag(entity, 512) && !Actor.isInActiveArea(entity)) {
					Actor.setFlag(entity, 1024);
					if (Game.state == 18 || Game.state == 26) Actor.applyLevelEffect(entity);
				}
				Actor.insertIntoList(entity, 1);
			}
	}

	/**
	 * Walks from the head while the new record's priority is strictly greater, so the list stays
	 * ascending and a new record goes before existing equals: with priorities 15, 100, 200, a new
	 * 100 lands between 15 and the old 100. An empty list or a lowest priority makes the record
	 * the new head.
	 */
	static void insertSorted(Object[] entity, int list) {
		Object[] prev = null;
		Object[] cur = Actor.listHeads[list];
		int priority = getPriority(entity);
		for (; cur != null && priority > getPriority(cur); cur = (Object[])cur[2])
			prev = cur;
		entity[3] = prev;
		entity[2] = cur;
		if (prev == null)
			Actor.listHeads[list] = entity;
		else prev[2] = entity;
		if (cur != null) cur[3] = entity;
	}

	/**
	 * Hands the record to Actor.unlinkRecord for list 1; type -1 entities call this on every
	 * update event.
	 */
	static void scheduleUpdate(Object[] entity) {
		Actor.unlinkRecord(entity, 1);
	}

	/**
	 * Integrates one step. state[7] and [8] are the pixel position, [14] and [15] the same
	 * position with 8 fractional bits, [12] and [13] velocity, [10] and [11] acceleration, and [2]
	 * and [3] receive the displacement applied this step. The old pixel position is saved to [0]
	 * and [1] first.
	 */
	public static void updatePosition(Object[] entity) {
		((int[])entity[0])[0] = ((int[])entity[0])[7];
		((int[])entity[0])[1] = ((int[])entity[0])[8];

		((int[])entity[0])[14] += ((int[])entity[0])[7] - (((int[])entity[0])[14] >> 8) << 8;
		((int[])entity[0])[15] += ((int[])entity[0])[8] - (((int[])entity[0])[15] >> 8) << 8;
		// The fixed-point position is first resynced to the pixel position while keeping its
		// fraction, so a direct write to state[7] (e.g. by setX) is honoured: fixed 0x1280 with
		// pixel 20 becomes 0x1480. A carrier's velocity under flag 1048576 is added for this step,
		// then removed at the end and the flag cleared, so it must be set again each frame.
		if (Actor.testFlag(entity, 1048576)) {
			int[] carrier = Actor.carrierVelocity(entity);
			((int[])entity[0])[12] += carrier[0];
			((int[])entity[0])[13] += carrier[1];
		}
		// With zero velocity and zero acceleration the step is zero and the position stays put.
		if (((int[])entity[0])[12] == 0 && ((int[])entity[0])[13] == 0
				&& ((int[])entity[0])[10] == 0 && ((int[])entity[0])[11] == 0)
			((int[])entity[0])[2] = ((int[])entity[0])[3] = 0;
		else {
			// Slope following needs horizontal velocity and either type 0 in mode 65536
			// (state[18]) or type 11, 59 or 45.
			boolean followSlope = ((int[])entity[0])[12] != 0
					&& (((int[])entity[0])[5] == 0 && ((int[])entity[0])[18] == 65536
					|| ((int[])entity[0])[5] == 11 || ((int[])entity[0])[5] == 59 || ((int[])entity[0])[5] == 45);

			((int[])entity[0])[2] = (((int[])entity[0])[12] << 1) + ((int[])entity[0])[10] >> 1;
			((int[])entity[0])[3] = (((int[])entity[0])[13] << 1) + ((int[])entity[0])[11] >> 1;
			// The step is the average of the old and new velocity, ((v << 1) + a) >> 1: v 512 with
			// a 100 gives 562. Slow motion halves the step.
			if (Actor.slowMotion) {
				((int[])entity[0])[2] = ((int[])entity[0])[2] >> 1;
				((int[])entity[0])[3] = ((int[])entity[0])[3] >> 1;
			}
			// The vertical step is replaced by one derived from the horizontal step, so the entity
			// tracks the slope tile it stands on.
			if (followSlope) {
				Object[] self = entity;
				// slope tile right below the feet, or one tile further down
				int slope;
				// Probes at the entity's x one pixel below the bounds bottom, then 20 pixels lower
				// if that first probe finds tile 0.
				if ((slope = Actor.tileAtPoint(((int[])entity[0])[7], ((int[])self[9])[3] + 1)) == 0)
					slope = Actor.tileAtPoint(((int[])self[0])[7], ((int[])self[9])[3] + 20 + 1);
				switch (slope) {
				case 14:
				case 15:
					// shallow slopes: 148/256 of the horizontal speed
					((int[])self[0])[3] = ((((int[])self[0])[2] << 7) + (((int[])self[0])[2] << 4) + (((int[])self[0])[2] << 2)) >> 8;
					break;
				// Tiles 16 and 17 give the same 148/256 magnitude with the opposite sign, so a
				// step of 256 gives -148.
				case 16:
				case 17:
					((int[])self[0])[3] = -(((((int[])self[0])[2] << 7) + (((int[])self[0])[2] << 4) + (((int[])self[0])[2] << 2)) >> 8);
					break;
				// Tiles 12 and 13 give a one-to-one vertical step, with + and - signs; any other
				// tile keeps the averaged vertical step.
				case 12:
					((int[])self[0])[3] = ((int[])self[0])[2];
					break;
				case 13:
					((int[])self[0])[3] = -((int[])self[0])[2];
				}
			}
			((int[])entity[0])[14] += ((int[])entity[0])[2];
			((int[])entity[0])[15] += ((int[])entity[0])[3];
			((int[])entity[0])[12] += ((int[])entity[0])[10];
			((int[])entity[0])[13] += ((int[])entity[0])[11];
			((int[])entity[0])[7] = ((int[])entity[0])[14] >> 8;
			((int[])entity[0])[8] = ((int[])entity[0])[15] >> 8;
			// By this point the fixed-point position has moved by the step, the velocity by the
			// acceleration, and the pixel position is re-derived by dropping 8 bits. Here the
			// carrier part is taken back out of the velocity.
			if (Actor.testFlag(entity, 1048576)) {
				int[] carrier = Actor.carrierVelocity(entity);
				((int[])entity[0])[12] -= carrier[0];
				((int[])entity[0])[13] -= carrier[1];
				Actor.clearFlag(entity, 1048576);
			}
		}
	}

	/**
	 * Resets eventResult to -1, ticks the counters on event 0 and dispatches on the type in
	 * state[5]. The codes used here are 0 for the per-frame update, -1 and -2 for setup that
	 * resolves links from parameters, 1004 to fire a trigger, 1 for a yes or no answer about
	 * param2, and 2 with a mode in param1 and a state in param2, which in type 11 match the pairs
	 * given to setModeState.
	 */
	public static boolean handleEvent(Object[] entity, int evtType, int param1, int param2) {
		Actor.eventResult = -1;
		// Tick counter [21] and time [22] advance on every update, or only on even frames in slow
		// motion, so checks such as state[21] >= 5 take twice as many frames.
		if (evtType == 0) {
			if (!Actor.slowMotion) {
				((int[])entity[0])[21]++;
				((int[])entity[0])[22] += Config.frameTime;
			}
			else if (Game.frameCounter % 2 == 0) {
				((int[])entity[0])[21]++;
				((int[])entity[0])[22] += Config.frameTime;
			}
		}
		switch (((int[])entity[0])[5]) {
		case -13:
			return Actor.handleCutsceneEvent(entity, evtType);
		// Types -8, -5, -4, -2 and -1 return true for any event other than 0, and act only on
		// event 0.
		case -8:
			if (evtType != 0) return true;
			Actor.updateSpawner(entity);
			break;
		case -7:
			return Actor.handleMarkerEvent(entity);
		case -6:
			return true;
		case -5:
			if (evtType != 0) return true;
			break;
		case -4:
			if (evtType != 0) return true;
			// Type -4 notifies Actor once its Route stops running; the check repeats on every
			// update after that.
			if (!((Route)entity[10]).isRunning()) Actor.onRouteFinished(entity);
			break;
		case -2:
			if (evtType != 0) return true;
			AgentSteering.refreshPath(entity);
			break;
		case -1:
			if (evtType != 0) return true;
			scheduleUpdate(entity);
			break;
		case 0:
			return Actor.handleHeroEvent(entity, evtType, param1, param2);
		// Type 1 takes the animation from its Route. Setup event -1 resolves link 0 from parameter
		// [6] unless it is already set, then enters mode 0 with state 6 for animations 10 and 4,
		// and state 2 for any other.
		case 1: {
			int animation = ((Route)entity[10]).animation;
			switch (evtType) {
			case -2:
				// Event -2 returns states 3, 4 and 5 to state 2 and leaves the other states
				// unchanged.
				switch (((int[])entity[0])[19]) {
				case 3:
				case 4:
				case 5:
					Actor.setState(entity, 2);
				}
				break;
			case -1:
				if (((Object[][])entity[8])[0] == null && ((int[])entity[7])[6] != -1)
					((Object[][])entity[8])[0] = Actor.getEntity(((int[])entity[7])[6]);
				if (animation == 10 || animation == 4)
					Actor.setModeState(entity, 0, 6);
				else Actor.setModeState(entity, 0, 2);
				break;
			case 1029:
				Actor.setState(entity, 2);
				break;
			case 1022:
				Actor.setState(entity, 6);
				break;
			case 6:
				if (animation == 5 || animation == 10)
					Actor.setModeState(entity, 0, 6);
				else if (animation == 8) Actor.setState(entity, 4);
				else Actor.setState(entity, 2);
				break;
			case 2: {
				// earlyFrame holds for animation frames up to 3 and for frame 10, and picks the
				// first of each animation pair 0/5, 1/6, 2/7 and 3/8.
				boolean earlyFrame = Actor.animationFrame(entity) <= 3 || Actor.animationFrame(entity) == 10;
				switch (((int[])entity[0])[19]) {
				case 2:
					Actor.setAnimation(entity, earlyFrame ? 0 : 5);
					// In state 2, if options 2 and MIN_VALUE are both set, the entity moves
					// straight on to state 7; entering state 4 is one place that sets MIN_VALUE.
					if (Actor.hasOption(entity, 2)
							&& Actor.hasOption(entity, Integer.MIN_VALUE))
						Actor.setState(entity, 7);
					break;
				case 7:
					Actor.setAnimation(entity, 4);
					break;
				case 5:
					Actor.playThenState(entity, earlyFrame ? 1 : 6, 2);
					break;
				case 3:
					Actor.playThenState(entity, earlyFrame ? 2 : 7, 4);
					break;
				case 4:
					Actor.setOption(entity, Integer.MIN_VALUE);
					Actor.setAnimation(entity, earlyFrame ? 3 : 8);
					break;
				}
				break;
			}

			// Event 8 is true only in state 2 with param1 at most 35344 and the bounds on screen.
			case 8:
				if (((int[])entity[0])[19] == 2
						&& param1 <= 35344
						&& Actor.isRectOnScreen((int[])entity[9]))
					return true;
				return false;
			// Event 1 answers by param2: 3 and 4 are refused while in state 6, and any other value
			// is accepted.
			case 1:
				switch (param2) {
				case 4:
					return ((int[])entity[0])[19] != 6;
				case 3:
					return ((int[])entity[0])[19] != 6;
				default:
					return true;
				}
			case 7:
				return false;
			}
			// Setup and other non-zero events leave here with true; only event 0 goes on to
			// per-state movement and the closing animate.
			if (evtType != 0) return true;
			switch (((int[])entity[0])[19]) {
			case 1:
				AgentSteering.moveAgent(entity, false);
				break;
			case 2:
				// In state 2, if the player is in state 14 and their hit rectangle overlaps, this
				// entity switches to state 3 instead of moving.
				if (((int[])Actor.player[0])[19] == 14
						&& Actor.intersects((int[])entity[9],
						Actor.getHitRect(Actor.player, Actor.rectBuffer, 0)))
					Actor.setState(entity, 3);
				else AgentSteering.moveAgent(entity, false);
				break;
			case 5:
			case 6:
			case 7:
				AgentSteering.moveAgent(entity, false);
				break;
			}
			Actor.animate(entity);
			return true;
		}
		// Event 1004 fires the trigger. Options 1, 2, 4 and 8 select fade, keepMusic,
		// restorePosition and the inverse of showLoading for the script found from parameter [9].
		// Option 16 re-arms the trigger into state 2; without it the entity is deactivated.
		case 2: {
			if (evtType == 1004) {
				boolean keepMusic = Actor.hasOption(entity, 2);
				boolean fade;
				if (fade = Actor.hasOption(entity, 1))
					Game.startFade();
				boolean restorePosition = Actor.hasOption(entity, 4);
				boolean showLoading
				= Actor.hasOption(entity, 8) ? false : true;
				Game.startScript(Game.findScript(((int[])entity[7])[9]),
						keepMusic, restorePosition, showLoading);
				boolean reusable;
				if ((reusable = Actor.hasOption(entity, 16)))
					Actor.setState(entity, 2);
				else Actor.deactivate(entity);
				return true;
			}
			// Setup resolves link 0 to the entity named by parameter [8], or to the player when
			// [8] is not positive, and sets flag 32768 when mode parameter [3] is 1.
			if (evtType == -1) {
				if (((Object[][])entity[8])[0] == null) {
					if (((int[])entity[7])[8] > 0)
						((Object[][])entity[8])[0]
							= Actor.getEntity(((int[])entity[7])[8]);
					else ((Object[][])entity[8])[0]
						     = Actor.player;
				}
				if (((int[])entity[7])[3] == 1)
					Actor.setFlag(entity, 32768);
				return true;
			}
			if (evtType == 0) {
				// Option 64 deactivates the trigger when slot-6 value [34] of the controlled actor
				// equals the previous frame number.
				if (Actor.hasOption(entity, 64)
						&& (((int[])Actor.controlledActor[6])[34]
						== Game.frameCounter - 1)) {
					Actor.deactivate(entity);
					return true;
				}
				Object[] target = ((Object[][])entity[8])[0];
				switch (((int[])entity[0])[19]) {
				case 0: {
					boolean triggered = false;
					// Parameter [3] selects the test: 0 means overlap with the target, 5 overlap
					// with Game.colorTable, 1 a check every 5 ticks for a missing or dead target,
					// 2 overlap plus checkCondition on [10]. Other values never fire. Cases 0 and
					// 2 read the target's bounds directly, so setup must have resolved link 0
					// first.
					switch (((int[])entity[7])[3]) {
					case 0:
						if (Actor.intersects((int[])target[9],
								(int[])entity[9]))
							triggered = true;
						break;
					case 5:
						if (Actor.intersects(Game.colorTable,
								(int[])entity[9]))
							triggered = true;
						break;
					case 1:
						// Resetting the counter after each check makes the test run once per 5
						// ticks.
						if (((int[])entity[0])[21] >= 5) {
							if (target == null)
								triggered = true;
							else triggered = Actor.isDead(target);
							((int[])entity[0])[21] = 0;
						}
						break;
					case 2:
						if (Actor.intersects((int[])target[9],
								(int[])entity[9])) {
							if ((Actor.checkCondition((((int[])entity[7])
								  [10]), true)))
							triggered = true;
						}
						break;
					}
					if (triggered) {
						// With option 32, firing waits in state 1 until the controlled actor is
						// grounded; state 1 then fires on the first grounded update.
						boolean waitForLanding
							= (Actor.hasOption(entity, 32)
								&& (!(Actor.isGrounded(Actor.controlledActor))));
						if (!waitForLanding)
							Actor.sendEvent(entity, 1004, 0, 0, 0, entity);
						else Actor.setState(entity, 1);
					}
					break;
				}
				case 1:
					if (Actor.isGrounded(Actor.controlledActor))
						Actor.sendEvent(entity, 1004, 0, 0, 0, entity);
					break;
				// In state 2, the re-armed state, the trigger returns to state 0 only after the
				// target leaves the bounds, so it fires again only after the target exits and
				// re-enters.
				case 2:
					if (!Actor.intersects((int[])target[9],
							(int[])entity[9]))
						Actor.setState(entity, 0);
					break;
				}
			}
			return true;
		}
		// Type 3 relays an event. Setup resolves link 0 the same way as type 2, and event 1004
		// sends event code [10] with arguments [11] to [13] to a receiver.
		case 3: {
			switch (evtType) {
			case -2:
			case -1: {
				if (((Object[][])entity[8])[0] == null) {
					if (((int[])entity[7])[8] > 0)
						((Object[][])entity[8])[0] = Actor.getEntity(((int[])entity[7])[8]);
					else ((Object[][])entity[8])[0] = Actor.player;
				}
				if (((int[])entity[7])[3] == 1)
					Actor.setFlag(entity, 32768);
				int action = ((int[])entity[7])[10];
				// These action codes set option 1, which sends the relay back to state 0 after
				// firing instead of deactivating it, and flag 32768; action 41 also forces mode
				// [3] to 4, the point-in-bounds test.
				if (action == 15 || action == 41 || action == 42 || action == 46 || action == 57
						|| action == 70 || action == 73) {
					Actor.setOption(entity, 1);
					Actor.setFlag(entity, 32768);
				}
				if (action == 41)
					((int[])entity[7])[3] = 4;
				break;
			}
			case 1004: {
				Object[] receiver;
				// For action 99 the receiver comes from a list 2 scan for id [9]. Otherwise it is
				// the controlled actor when [9] <= 0, or Actor.getEntity([9]). A null receiver
				// falls back to link 0.
				if (((int[])entity[7])[10] == 99)
					receiver = findEntityById(((int[])entity[7])[9]);
				else if (((int[])entity[7])[9] <= 0)
					receiver = Actor.controlledActor;
				else receiver = Actor.getEntity(((int[])entity[7])[9]);
				if (receiver == null)
					receiver = ((Object[][])entity[8])[0];
				Actor.sendEvent(receiver, ((int[])entity[7])[10],
						((int[])entity[7])[11],
						((int[])entity[7])[12],
						((int[])entity[7])[13], entity);
				if (Actor.hasOption(entity, 1))
					Actor.setState(entity, 0);
				else Actor.deactivate(entity);
				break;
			}
			case 4:
			case 3:
				if (param1 == 32 && ((int[])entity[7])[10] == 41) {
					// walks to the first empty pending slot; the index is not used
					for (int slot = 0; slot < Actor.pendingSpawns.length && Actor.pendingSpawns[slot] != null; slot++) {
					}
				}
				break;
			case 0:
				if (Actor.hasOption(entity, 64)
						&& ((int[])Actor.controlledActor[6])[34] == Game.frameCounter - 1) {
					Actor.deactivate(entity);
					break;
				}
				switch (((int[])entity[0])[19]) {
				case 0: {
					Object[] target = ((Object[][])entity[8])[0];
					boolean triggered = false;
					// The tests match type 2's, except that case 0 accepts a null target, case 4
					// checks whether the target's pixel position lies inside the bounds, and case
					// 1 goes straight to isDead.
					switch (((int[])entity[7])[3]) {
					case 0:
						if (target != null
								&& Actor.intersects((int[])target[9],
								(int[])entity[9]))
							triggered = true;
						break;
					case 4:
						triggered = Actor.isInsideBounds(((int[])target[0])[7],
								((int[])target[0])[8],
								(int[])entity[9]);
						break;
					case 5:
						if (Actor.intersects(Game.colorTable,
								(int[])entity[9]))
							triggered = true;
						break;
					case 1:
						if (((int[])entity[0])[21] >= 5) {
							triggered = Actor.isDead(target);
							((int[])entity[0])[21] = 0;
						}
						break;
					}
					if (triggered) {
						boolean waitForLanding = (Actor.hasOption(entity, 32)
								&& !Actor.isGrounded(Actor.controlledActor));
						if (!waitForLanding)
							Actor.sendEvent(entity, 1004, 0, 0, 0, entity);
						else Actor.setState(entity, 1);
						// Firing with action 41 also sets triggerActivated and stores this
						// entity's type code in triggerSource.
						if (((int[])entity[7])[10] == 41) {
							Actor.triggerActivated = true;
							Actor.triggerSource
								= ((int[])entity[0])[5];
						}
					}
					return true;
				}
				case 1:
					if (Actor.isGrounded(Actor.controlledActor))
						Actor.sendEvent(entity, 1004, 0, 0, 0, entity);
					return true;
				}
				return true;
			}
			return true;
		}
		// Type 4 ignores setup, hidden state and any event other than 0. On an update while it
		// overlaps the player, it writes a record to keyBuffer, deactivates itself and serializes
		// lists 1 and 2 before saving.
		case 4: {
			switch (evtType) {
			case -1:
				return true;
			case -2:
				return true;
			}
			if (isHidden(entity)) return true;
			if (evtType != 0) return true;
			if (!Actor.intersects((int[])entity[9],
					(int[])Actor.player[9]))
				return true;
			// checkpoint record
			Config.writeShort(Actor.keyBuffer, 0,
					((short)((int[])entity[0])[6]));
			// Each field is written as a 16-bit short at a byte offset: 0 own id (state[6]), 2 and
			// 4 player x and y, 6 player state[9], 8 parameter [7], 10 player flag 1 as 0 or 1,
			// and 45 saveCounter. Values wider than 16 bits are truncated.
			Config.writeShort(Actor.keyBuffer, 2,
					((short)(((int[])Actor.player[0])
						   [7])));
			Config.writeShort(Actor.keyBuffer, 4,
					((short)(((int[])Actor.player[0])
						   [8])));
			Config.writeShort(Actor.keyBuffer, 6,
					((short)(((int[])Actor.player[0])
						   [9])));
			Config.writeShort(Actor.keyBuffer, 8,
					((short)(((int[])entity[7])[7])));
			Config.writeShort(Actor.keyBuffer, 10,
					((short)((((Actor.testFlag
						   (Actor.player, 1)))
						  ? 1 : 0))));
			Config.writeShort(Actor.keyBuffer, 45,
					(short) Actor.saveCounter);
			Actor.deactivate(entity);
			Object[] node = Actor.listHeads[1];
			Game.clearSpriteBuffer();
			Actor.prepareSave();
			// Both passes store records with a positive id other than the player, plus
			// Game.currentObjects whatever its id. List 1 goes through serializeObject and list 2
			// through serializeSound, each after its own buffer is cleared.
			for (/**/; node != null;
					node = (Object[])node[2])
							if ((((int[])node[0])[6] > 0
									&& node != Actor.player) || node == Game.currentObjects)
									Game.serializeObject(node);
			node = Actor.listHeads[2];
			Game.clearSoundBuffer();
			if (node != null) {
				for (/**/; node != null;
						node = (Object[])node[2])
								if ((((int[])node[0])[6] > 0
										&& node != Actor.player) || node == Game.currentObjects)
										Game.serializeSound(node);
			}
			Game.saveRecords();
			Game.flashTimer = 1800;
			return true;
		}
		// Type 6 carries a rider toward a target. The link-array slots come from
		// getGridValueAt(type, 5) for the target and getGridValueAt(type, 4) for the rider.
		case 6:
			switch (evtType) {
			case -2:
			// Setup sets state[9] to 50, points the target slot at the entity named by parameter
			// [6], sets the animation from [3] and empties the rider slot.
			case -1:
				((int[])entity[0])[9] = 50;
				((Object[][])entity[8])[getGridValueAt(((int[])entity[0])[5], 5)] = Actor.getEntity(((int[])entity[7])[6]);
				Actor.setAnimation(entity, ((int[])entity[7])[3]);
				Actor.setFlag(entity, 32768);
				((Object[][])entity[8])[getGridValueAt(((int[])entity[0])[5], 4)] = null;
				break;
			case 0:
				switch (((int[])entity[0])[19]) {
				case 0: {
					Object[][] links = (Object[][])entity[8];
					int targetSlot = getGridValueAt(((int[])entity[0])[5], 5);
					int riderSlot = getGridValueAt(((int[])entity[0])[5], 4);
					// With option 2 and a target, the path depends on who rides. While the
					// controlled actor rides, reaching target [6] with MIN_VALUE set sends that
					// target to state 0 and moves on to the target's own [6], which chains
					// targets. Without that rider, a target other than [6] is reset to [6] with
					// MIN_VALUE set. Otherwise the entity advances only while both fixed-point x
					// and y differ from the target's.
					if (links[targetSlot] != null && Actor.hasOption(entity, 2)) {
						if (links[riderSlot] == Actor.controlledActor) {
							if (Actor.hasOption(entity, Integer.MIN_VALUE)
									&& ((int[])links[targetSlot][0])[6] == ((int[])entity[7])[6]) {
								Actor.clearFlag(entity, 524288);
								Actor.setState(links[targetSlot], 0);
								links[targetSlot] = Actor.getEntity(((int[])links[targetSlot][7])[6]);
								Actor.clearOption(entity, Integer.MIN_VALUE);
								Actor.stopMotion(entity);
							}
							AgentSteering.tryAdvance(entity, true, true);
						} else if (((int[])links[targetSlot][0])[6] != ((int[])entity[7])[6]) {
							Actor.clearFlag(entity, 524288);
							links[targetSlot] = Actor.getEntity(((int[])entity[7])[6]);
							Actor.setOption(entity, Integer.MIN_VALUE);
							Actor.stopMotion(entity);
							AgentSteering.tryAdvance(entity, true, true);
						} else if (((int[])entity[0])[14] != ((int[])links[targetSlot][0])[14]
								&& ((int[])entity[0])[15] != ((int[])links[targetSlot][0])[15]) {
							AgentSteering.tryAdvance(entity, true, true);
						}
					} else {
						AgentSteering.tryAdvance(entity, true, true);
					}
					// Actor.activeBounds is reused here as scratch and overwritten with the plain
					// view rectangle plus 20 pixels at the bottom; rebuildBounds is where it gets
					// its wider value.
					int[] view = Actor.activeBounds;
					view[0] = Game.cameraX;
					view[1] = Game.cameraY;
					view[2] = Game.cameraX + ScreenLayout.screenWidth;
					view[3] = Game.cameraY + ScreenLayout.screenHeight + 20;
					int[] box = Actor.getBounds(entity);
					// Tile alignment and collision run only when the bounds meet that rectangle.
					if (Actor.intersects(view, box))
						alignToGrid(entity, true);
					if (!Actor.hasOption(entity, 1)) {
						// bobbing motion
						switch (((int[])entity[0])[21] % 4) {
						case 0:
							Actor.setSpeedY(entity, -256);
							break;
						case 1:
							Actor.setSpeedY(entity, 0);
							break;
						case 2:
							Actor.setSpeedY(entity, 256);
							break;
						case 3:
							Actor.setSpeedY(entity, 0);
							break;
						}
					}
					if (Actor.intersects(view, box))
						EntityUpdater.resolveCollision(entity, true, true, false, 0);
					Object[] rider = links[riderSlot];
					// When the controlled actor rides, overlaps, is not airborne and is not in
					// state 5, y shifts by (platform top + 3 - actor bottom), which puts its
					// bottom 3 pixels below the platform top.
					if (rider == Actor.controlledActor) {
						Actor.updateRiders();
						if (Actor.intersects((int[])rider[9], (int[])entity[9])
								&& !Actor.isAirborne(((int[])rider[0])[19])
								&& ((int[])rider[0])[19] != 5)
							Actor.setY(rider, ((int[])rider[0])[8] - ((int[])rider[9])[3] + ((int[])entity[9])[1] + 3);
					}
					// Mode [3] 11 with a target not in state 2 keeps the controlled actor on the
					// platform. The test rectangle is the platform widened by half the actor's
					// width and reaching a screen height up. If the actor's centre is inside it
					// and an edge hangs over, x is set to the platform edge plus or minus half the
					// width: platform 100..200 with an actor 30 wide whose left edge is at 95
					// gives x 115.
					if (((int[])entity[7])[3] == 11
							&& links[targetSlot] != null
							&& ((int[])links[targetSlot][0])[19] != 2) {
						Actor.rectBuffer[0] = ((int[])entity[9])[0]
								- (((int[])Actor.controlledActor[9])[2] - ((int[])Actor.controlledActor[9])[0] >> 1);
						Actor.rectBuffer[1] = ((int[])entity[9])[1] - ScreenLayout.screenHeight;
						Actor.rectBuffer[2] = ((int[])entity[9])[2]
								+ (((int[])Actor.controlledActor[9])[2] - ((int[])Actor.controlledActor[9])[0] >> 1);
						Actor.rectBuffer[3] = ((int[])entity[9])[3];
						if (Actor.isInsideBounds(Actor.centerX(Actor.controlledActor), Actor.centerY(Actor.controlledActor),
								Actor.rectBuffer)) {
							if (((int[])Actor.controlledActor[9])[0] < ((int[])entity[9])[0])
								Actor.setX(Actor.controlledActor, ((int[])entity[9])[0]
										+ (((int[])Actor.controlledActor[9])[2] - ((int[])Actor.controlledActor[9])[0] >> 1));
							else if (((int[])Actor.controlledActor[9])[2] > ((int[])entity[9])[2])
								Actor.setX(Actor.controlledActor, ((int[])entity[9])[2]
										- (((int[])Actor.controlledActor[9])[2] - ((int[])Actor.controlledActor[9])[0] >> 1));
						}
					}
					break;
				}
				// State 2 only animates.
				case 2:
					Actor.animate(entity);
					break;
				}
				break;
			// Entering state 2 detaches the entity and empties its rider slot. If the controlled
			// actor's owner is this entity, the actor's slot at getGridValueAt(its type, 3) is
			// cleared, and mode [3] 11 also puts the actor in mode 458752 with state 701.
			case 2:
				switch (((int[])entity[0])[19]) {
				case 2:
					Actor.detach(entity);
					((Object[][])entity[8])[getGridValueAt(((int[])entity[0])[5], 4)] = null;
					if (Actor.getOwner(Actor.controlledActor) == entity) {
						((Object[][])Actor.controlledActor[8])[getGridValueAt(((int[])Actor.controlledActor[0])[5], 3)] = null;
						if (((int[])entity[7])[3] == 11)
							Actor.setModeState(Actor.controlledActor, 458752, 701);
					}
					break;
				}
				break;
			}
			return true;
		case 8:
			return Actor.handleItemEvent(entity, evtType, param1);
		// Type 10 links an entrance in slot 0, resolved from parameter [8], and a partner in slot
		// 1, resolved from [9]; setup fills each empty slot whose parameter is positive.
		case 10: {
			if (evtType != -1 && evtType != -2) {
				if (evtType == 0) {
					Object[] player = Actor.player;
					Object[] entrance = ((Object[][])entity[8])[0];
					Object[] partner = ((Object[][])entity[8])[1];
					switch (((int[])entity[0])[19]) {
					case 0:
						// On overlap with the player, the update returns false if no entrance is
						// resolved. Otherwise the screen is filled black and the exit is set
						// tile-aligned: one tile past the entrance's right edge if it faces right,
						// else at its left edge, and one pixel above its bottom.
						if (Actor.intersects((int[])Actor.player[9], (int[])entity[9])) {
							if (entrance == null)
								return false;
							Config.graphics.setColor(0);
							Config.fillArea(Config.graphics, 0, 0,
									ScreenLayout.screenWidth, ScreenLayout.screenHeight);
							boolean exitRight;
							int exitX = (exitRight = Actor.facesRight(entrance))
									? Actor.tileAlign(((int[])entrance[9])[2]) + 20
									: Actor.tileAlign(((int[])entrance[9])[0]);
							int exitY = Actor.tileAlign(((int[])entrance[9])[3]) - 1;
							// Option 64 only moves the player and attaches it. Without it, the
							// player enters mode 65536 with state 7, faces the exit side, gets
							// speed ±2816, the camera state is saved near the exit and track 26 is
							// selected.
							if (Actor.hasOption(entity, 64)) {
								Actor.setPosition(player, exitX, exitY);
								Actor.attachTo(entity, player);
							} else {
								Actor.setModeState(player, 65536, 7);
								Actor.stopMotion(player);
								if (exitRight)
									Actor.faceRight(player);
								else Actor.faceLeft(player);
								Actor.setPosition(player, exitX, exitY);
								Actor.restartAnimation(player);
								Actor.setSpeedX(player, exitRight ? 2816 : -2816);
								Game.saveCameraState(exitX - ScreenLayout.cameraOffsetX,
										exitY - ScreenLayout.cameraOffsetY - (ScreenLayout.cameraOffsetY >> 1), -1, 3, 2);
								Game.selectTrack(26);
							}
							// The entrance goes to state 1, the partner to 5, and the entrance's
							// own slot-1 link to 4.
							Actor.setState(entrance, 1);
							if (partner != null)
								Actor.setState(partner, 5);
							if (((Object[][])entrance[8])[1] != null)
								Actor.setState(((Object[][])entrance[8])[1], 4);
						}
						break;
					case 1:
						// State 1 waits for the player to leave state 7, then returns to 0 and
						// sends the partner to state 5 unless it is in state 6.
						if (((int[])player[0])[19] != 7) {
							Actor.setState(entity, 0);
							if (((Object[][])entity[8])[1] != null
									&& ((int[])((Object[][])entity[8])[1][0])[19] != 6)
								Actor.setState(((Object[][])entity[8])[1], 5);
						}
						break;
					}
				}
				return true;
			}
			if (((Object[][])entity[8])[0] == null && ((int[])entity[7])[8] > 0)
				((Object[][])entity[8])[0] = Actor.getEntity(((int[])entity[7])[8]);
			if (((Object[][])entity[8])[1] == null && ((int[])entity[7])[9] > 0)
				((Object[][])entity[8])[1] = Actor.getEntity(((int[])entity[7])[9]);
			return true;
		}

		// Type 11 runs on a mode in state[18] and a state in state[19]. Event 1 accepts or refuses
		// param2, event 2 runs the entry action for the param1 and param2 pair, and event 0 runs
		// per-frame logic.
		case 11: {
			Object[] self = entity;
			switch (evtType) {
			case 1017:
				// Damage event 1017 subtracts hitDamage and enters state 113; events 1001 and 1002
				// call onHit and enter state 112, both in mode 65536.
				Actor.addHealth(self, -Actor.hitDamage);
				Actor.setModeState(self, 65536, 113);
				break;
			case 1001:
			case 1002:
				Actor.onHit(self);
				Actor.setModeState(self, 65536, 112);
				break;
			case 1:
				// State 112 is accepted only when awake, not already in 112 and with no cooldown;
				// from state 109 it also needs the hit to be fatal. While in 113 only state 115 is
				// accepted.
				if (param2 == 112) {
					if (!Actor.isAwake(self)
							|| ((int[])self[0])[19] == 112
							|| Actor.cooldown(self) > 0)
						return false;
					if (((int[])self[0])[19] == 109
							&& Actor.getHealth(self) - Actor.hitDamage > 0)
						return false;
				} else if (((int[])self[0])[19] == 113) {
					if (param2 == 115)
						return true;
					return false;
				}
				return true;
			// Setup starts the entity in state 1 with its variant from [10] and a Route variant
			// from [9]. It turns delayedAttack on for any difficulty but 0, and reads attackDelay
			// from attackDelays indexed by difficulty.
			case -1:
				Actor.restartAnimation(self);
				Actor.setState(self, 1);
				Actor.setFlag(self, 32768);
				Actor.setVariant(self, ((int[])self[7])[10]);
				if (Actor.hasOption(self, 4)
						&& ((int[])self[7])[9] == 0)
					((Route)self[10]).variant = 0;
				else ((Route)self[10]).variant = ((int[])self[7])[9];
				Actor.delayedAttack = Actor.difficulty != 0;
				Actor.attackDelay = Actor.attackDelays[Actor.difficulty];
				return true;
			}
			if (evtType == 0 || evtType == 2) {
				Object[] player = Actor.player;
				// canAttack needs option 2 off, a non-negative sensed result, a clear path for
				// that result and canReach to the player.
				int sensed = Actor.senseTarget(self, Actor.sightRange);
				boolean canAttack = (!Actor.hasOption(self, 2)
						&& sensed >= 0
						&& AgentSteering.isPathClear(self, sensed));
				if (!Actor.canReach(self, player))
					canAttack = false;
				dispatch:
				switch (evtType) {
				case 2:
					// Case 65536 has no break, so after its mode-specific step it falls into the
					// param2 switch shared by all modes, and event 2 always ends with return true.
					switch (param1) {
					case 65536:
						switch (param2) {
						case 113:
							// Entering 113 applies knockback with a negated knockbackX; entering
							// 112 with delayedAttack sets the timer to attackDelay; other states
							// in this mode refresh the target info.
							Actor.setVelocity(self, -Actor.knockbackX, Actor.knockbackY);
							break;
						case 112:
							if (Actor.delayedAttack)
								Actor.setTimer(self, Actor.attackDelay);
							break;
						default:
							Actor.updateTargetInfo(self, player);
						}
					default:
						switch (param2) {
						case 5:
							Actor.stopMotion(self);
							Actor.scheduleModeState(self, 0, 65536, 106);
							break;
						case 4:
							Actor.land(self);
							Actor.setAnimation(self, 0);
							break;
						case 3:
							Actor.stopMotion(self);
							Actor.setState(self, 4);
							break;
						case 2:
							Actor.setAnimation(self, 1);
							Actor.setVelocity(self, 1280, 0);
							break;
						case 1:
							Actor.stopMotion(self);
							if (((int[])self[7])[6] != 1)
								Actor.scheduleModeState(self, 0,
										((int[])self[0])[18], 1);
							else Actor.setState(self, 2);
							break;
						case 105:
							Actor.waitThenState(self, 12, 106);
							break;
						// The animation is 0 unless sensed is 1 or the previous state was 109. In
						// that case directionIndex maps the offset to the player, with 39 and
						// angleStep, to an animation.
						case 106: {
							int direction = 0;
							if (sensed == 1
									|| Actor.previousState(self) == 109) {
								direction = Actor.centerX(player)
										  - Actor.centerX(self);
								direction
									= Actor.directionIndex(direction,
											Actor.centerY(player)
											    - (Actor.centerY(self)),
											39, Actor.angleStep);
							}
							Actor.setAnimation(self, direction);
							break;
						}

						// State 109 plays the animation chosen by directionIndex with 26 and
						// angleStep, then returns to 106.
						case 109:
							Actor.playThenState(self, (Actor.directionIndex
									(Actor.centerX(player) - Actor.centerX(self),
											Actor.centerY(player) - Actor.centerY(self), 26,
											Actor.angleStep)), 106);
							break;
						case 110:
							Actor.setPhysics(self, 1);
							Actor.setVelocity(self, 1280, 0);
							break;
						case 111:
							Actor.setAnimation(self, 0);
							Actor.stopMotion(self);
							break;
						// State 112 applies hitDamage. At zero health or below it goes to 114;
						// otherwise it waits 3 before 106, refreshes the target and sets cooldown
						// 5.
						case 112:
							Actor.addHealth(self, -Actor.hitDamage);
							Actor.stopMotion(self);
							if (Actor.getHealth(self) <= 0) {
								Actor.setState(self, 114);
								break;
							}
							Actor.waitThenState(self, 3, 106);
							Actor.updateTargetInfo(self, player);
							Actor.setCooldown(self, 5);
							break;
						case 115:
							Actor.playThenState(self, 5, 116);
							break;
						case 116:
							Actor.deactivate(self);
							Actor.freezePhysics(self);
							break;
						case 114:
							Actor.deactivate(self);
							Actor.freezePhysics(self);
							Actor.detach(self);
							break;
						// Health above 200 is cut to 200, and any other health loses 200: 350
						// becomes 200, while 150 becomes -50 and goes to state 114. Survivors are
						// pushed at 2560 away from the player's side.
						case 118:
							if (Actor.getHealth(self) > 200)
								Actor.setHealth(self, 200);
							else Actor.addHealth(self, -200);
							Actor.setCooldown(self, 8);
							if (Actor.getHealth(self) <= 0)
								Actor.setState(self, 114);
							else {
								Actor.setAnimation(self, 3);
								if (((int[])player[0])[7]
										< ((int[])self[0])[7])
									Actor.setSpeedX(self, 2560);
								else Actor.setSpeedX(self, -2560);
							}
							break;
						// State 119 moves y to the bounds top and sets flag 2; state 120 moves y
						// to the bounds bottom and clears it; both set physics to 0.
						case 119:
							Actor.setY(self,
									((int[])self[9])[1]);
							Actor.setFlag(self, 2);
							Actor.setPhysics(self, 0);
							break;
						case 120:
							Actor.setY(self,
									((int[])self[9])[3]);
							Actor.clearFlag(self, 2);
							Actor.setPhysics(self, 0);
							break;
						case 121:
							Actor.setAnimation(self, 1);
							Actor.setVelocity(self, 1280, 0);
							break;
						}
						return true;
					}
				default:
					// Per frame, the cooldown counts down except in state 112, awake entities
					// steer, and the timers tick.
					if (evtType == 0) {
						if (((int[])self[0])[19] != 112
								&& Actor.cooldown(self) > 0)
							Actor.setCooldown(self,
									Actor.cooldown(self) - 1);
						if (Actor.isAwake(self))
							AgentSteering.moveAgent(self, false);
						Actor.tickTimers(self);
						// If the player is in state 14 with a hit rectangle that overlaps, there
						// is no cooldown, and setModeState accepts mode 65536 with state 118, the
						// entity is hit; otherwise the logic for its mode runs.
						if (((int[])player[0])[19] == 14
								&& Actor.intersects((int[])self[9],
								Actor.getHitRect(player,
										Actor.rectBuffer, 0))
								&& Actor.cooldown(self) <= 0
								&& Actor.setModeState(self, 65536, 118))
							Actor.updateTargetInfo(self, player);
						else
							switch (((int[])self[0])[18]) {
							case 0:
								switch (((int[])self[0])[19]) {
								case 2:
									if (Actor.animationFinished(self)) {
										Actor.acknowledgeAnimationEnd(self);
										Actor.setState(self, 3);
									}
									break;
								case 4:
									Actor.setState(self, 2);
									break;
								case 119: {
									if (Actor.isGrounded(self))
										Actor.setState(self,
												((int[])self[0])[18] == 0
													? 1 : 106);
									// State 119 traces from the previous position, shifted to the
									// bounds top, to the current top, and enters 115 at the first
									// tile 28. break dispatch skips the canAttack step below.
									int[] path
										= AgentSteering.buildLinePath(((int[])self[0])[0],
										    (((int[])self[0])[1]
												+ (((int[])self[9])[1])
												- (((int[])self[0])[8])),
										    ((int[])self[0])[7],
										    ((int[])self[9])[1]);
									// tile 28 along the path ends the climb
									for (int step = 1; step <= path[0]; step++)
										if (getLevelTile(path[step] >> 16, path[step] & 0xffff) == 28) {
											Actor.setState(self, 115);
											break dispatch;
										}
									break;
								}
								case 120:
									if (Actor.isGrounded(self))
										Actor.setState(self,
												((int[])self[0])[18] == 0
													? 1 : 106);
									break;
								default:
									Actor.animate(self);
								}
								// In mode 0, canAttack moves to state 5 unless already there.
								// Otherwise state 2 is set when parameter [6] is 1, and state 1 is
								// set after that.
								if (canAttack) {
									if (((((int[])self[0])[18])
											== 0)
											&& (((int[])self[0])[19])
											   != 5)
										Actor.setState(self, 5);
								} else {
									if (((int[])self[7])[6]
											== 1)
										Actor.setState(self, 2);
									Actor.setState(self, 1);
								}
								break;
							case 65536:
								// A charge arms when sensed is 3, canAttack holds, the state is
								// not 118, parameter [6] is not 2 and aggression is non-negative.
								// Armed at frame 100, it tries state 105 on frame 111. If that is
								// accepted, the break leaves the mode switch and skips the state
								// logic and timer. Any failed condition disarms it.
								if (sensed == 3 && canAttack
										&& ((int[])self[0])[19] != 118
										&& ((int[])self[7])[6] != 2
										&& Actor.aggression >= 0) {
									if (Actor.isAwake(self)
											&& ((int[])self[0])[19] != 105) {
										if (!Actor.chargeArmed) {
											Actor.chargeStartFrame
												= Game.frameCounter;
											Actor.chargeArmed = true;
										} else if (Game.frameCounter - Actor.chargeStartFrame
												> 10) {
											Actor.chargeArmed = false;
											if (Actor.setState(self, 105))
												break;
										}
									} else Actor.chargeArmed = false;
								} else Actor.chargeArmed = false;
								switch (((int[])self[0])[19]) {
								case 105: {
									int[] hitRect = Actor.getHitRect(self, Actor.rectBuffer, 0);
									// While the hit rectangle has non-zero width and meets the
									// player, event 1006 is sent with 125, a push of 2048 away
									// from this entity and -4352 vertically.
									if (hitRect[0] != hitRect[2] && Actor.intersects(hitRect, (int[])player[9]))
										Actor.sendEvent(player, 1006, 125, (Actor.centerX(self) > Actor.centerX(player))
												? -2048 : 2048, -4352, self);
									Actor.animate(self);
									break dispatch;
								}
								// The condition reduces to a timer below attackDelay with a
								// previous state other than 5. That case waits, and the timer
								// still counts up below. Otherwise chooseAttack runs and the timer
								// restarts, reaching 1 after the increment.
								case 106:
									if (Actor.timer(self) < Actor.attackDelay
											&& (Actor.previousState(self) != 5
											|| Actor.timer(self) >= Actor.attackDelay))
										break;
									Actor.chooseAttack(self, sensed, canAttack);
									Actor.setTimer(self, 0);
									break;
								// State 107 re-chooses when its animation ends or when the player
								// is 150 or more away; state 110 does so when its animation ends
								// or when sensed is positive.
								case 107: {
									int distance
										= Actor.distanceTo(self, player);
									if (Actor.animationFinished(self)) {
										Actor.acknowledgeAnimationEnd(self);
										Actor.chooseAttack
											(self,
											    sensed,
											    canAttack);
									} else if (distance >= 150)
										Actor.chooseAttack
											(self,
											    sensed,
											    canAttack);
									break dispatch;
								}

								case 110:
									if (Actor.animationFinished(self)) {
										Actor.acknowledgeAnimationEnd(self);
										Actor.chooseAttack
											(self,
											    sensed,
											    canAttack);
									} else if (sensed > 0)
										Actor.chooseAttack
											(self,
											    sensed,
											    canAttack);
									break dispatch;
								case 109:
									// On a fire frame, or on tick 1 with option 16, a shot leaves
									// the hit rectangle's centre at speed 3328 and angle angleStep
									// * (26 - frame). Facing left mirrors the angle: a >= 0
									// becomes halfTurn - a, and a negative a becomes -halfTurn -
									// a.
									if (Actor.isFireFrame(self)
											|| ((((int[])self[0])[21]
													== 1)
											    && (Actor.hasOption
													(self,
													16)))) {
										int[] hitRect
										    = ((Actor.getHitRect
												(self, Actor.rectBuffer, 0)));
										int shotX = (((hitRect[0]
											    + hitRect[2])) >>
												1);
										int shotY = (((hitRect[1]
											    + hitRect[3])) >>
												1);
										int framesLeft = (26
											- Actor.animationFrame(self));
										int angle
										= (Actor.angleStep
											* framesLeft);
										if (Actor.facesLeft(self)) {
											if (angle >= 0)
											angle = (Config.halfTurn
												- angle);
											else angle
												 = (-Config.halfTurn
												    - angle);
										}
										Actor.spawnAt
										    (self, 0,
										     3328, shotX,
										     shotY, angle);
										Game.selectTrack(13);
									}
									Actor.animate(self);
									break dispatch;
								case 111:
									Actor.chooseAttack
										(self, sensed,
										    canAttack);
									break dispatch;
								case 112:
									break;
								case 113:
									// Three ticks after a hit, zero health goes to 115. Otherwise
									// cooldown 4 is set, and in mode 0 the entity enters mode
									// 65536 with state 106.
									if (((int[])self[0])[21] >= 3) {
										if (Actor.getHealth(self) <= 0)
											Actor.setState(self, 115);
										else {
											if (((int[])self[0])[18]
													== 0)
											Actor.setModeState
											    (self,
											     65536,
											     106);
											Actor.setCooldown(self, 4);
										}
									}
									break dispatch;
								case 118:
									// State 118 returns to 106 and stops on tick 5, and is aligned
									// to the grid on every frame.
									if (((int[])self[0])[21] == 5) {
										Actor.setState(self, 106);
										Actor.stopMotion(self);
									}
									alignToGrid(self, true);
									break dispatch;
								case 119: {
									if (Actor.isGrounded(self))
										Actor.setState(self,
												((int[])self[0])[18] == 0
													? 1 : 106);
									int[] path
										= AgentSteering.buildLinePath(((int[])self[0])[0],
										    (((int[])self[0])[1]
												+ (((int[])self[9])[1])
												- (((int[])self[0])[8])),
										    ((int[])self[0])[7],
										    ((int[])self[9])[1]);
									for (int step = 1; step <= path[0]; step++)
										if (getLevelTile(path[step] >> 16, path[step] & 0xffff) == 28) {
											Actor.setState(self, 115);
											break;
										}
									break dispatch;
								}
								// State 120 traces from the previous pixel position to the current
								// one, not from the bounds top.
								case 120: {
									if (Actor.isGrounded(self))
										Actor.setState(self,
												((int[])self[0])[18] == 0
													? 1 : 106);
									int[] path = AgentSteering.buildLinePath(((int[])self[0])[0], ((int[])self[0])[1],
											((int[])self[0])[7], ((int[])self[0])[8]);
									for (int step = 1; step <= path[0]; step++)
										if (getLevelTile(path[step] >> 16, path[step] & 0xffff) == 28) {
											Actor.setState(self, 115);
											break;
										}
									break dispatch;
								}
								// State 121 on contact sends the same damage event as state 105,
								// then detaches, stops and deactivates itself.
								case 121:
									if (Actor.intersects((int[])self[9], (int[])player[9])) {
										Actor.sendEvent(player, 1006, 125, (Actor.centerX(self) > Actor.centerX(player))
												? -2048 : 2048, -4352, self);
										Actor.detach(self);
										Actor.stopMotion(self);
										Actor.deactivate(self);
									}
									break dispatch;
								default:
									Actor.animate(self);
									break dispatch;
								}
								// states 106 and 112 advance the attack timer
								if (!Actor.delayedAttack && ((int[])self[0])[19] == 112)
									Actor.setTimer(self, Actor.attackDelay >> 1);
								else Actor.setTimer(self, Actor.timer(self) + 1);
								// Without delayedAttack, state 112 pins the timer at attackDelay
								// >> 1 on every frame, so state 106 afterwards waits only the
								// other half.
								Actor.animate(self);
								break;
							}
					}
					break;
				}
			}
			return true;
		}
		case 12:
			return Actor.handleEffectEvent(entity, evtType);
		case 13:
			return UnitController.updateUnit(entity, evtType);
		case 15:
			return true;
		case 17:
			return AgentSteering.runBehavior(entity, evtType);
		case 32:
			return AgentSteering.steerByState(entity, evtType);
		case 33:
			return true;
		// Type 36 uses stepState only when parameter [8] is 0; otherwise it falls through to the
		// type 42 handler.
		case 36:
			if (((int[])entity[7])[8] == 0)
				return EntityUpdater.stepState(entity, evtType, param2);
			// otherwise handled like type 42
		case 42:
			return EntityUpdater.handleAction(entity, evtType);
		case 45:
			return UnitController.applyAction(entity, evtType, param1);
		case 56:
			return StateHandler.handleState(entity, evtType);
		case 62:
			return AgentSteering.handleMode(entity, evtType);
		case 67:
			return Actor.handleSwitchEvent(entity, evtType);
		case 70:
			return Actor.handleHazardEvent(entity, evtType);
		case 87:
			return Actor.handleBossEvent(entity, evtType, param1, param2);
		case 88:
			return Actor.handleProjectileEvent(entity, evtType, param1);
		default:
			// Among the remaining types, 500 records stage result 5 for option 2 or 6 for option 4
			// (option 2 wins) and completes the stage on an update. Any other type copies its
			// screen position, world minus the layer-0 offsets, into its Route.
			switch (((int[])entity[0])[5]) {
			case 500:
				if (evtType != 0) return true;
				if (Actor.hasOption(entity, 2))
					Game.stageResults[Game.levelIndex] = 5;
				else if (Actor.hasOption(entity, 4))
					Game.stageResults[Game.levelIndex] = 6;
				Game.completeStage();
				return true;
			default:
				if (evtType == 0) {
					int screenX = ((int[])entity[0])[7] - Route.layerStates[0][13];
					int screenY = ((int[])entity[0])[8] - Route.layerOffsetY(0);
					if (entity[10] != null) {
						((Route)entity[10]).x = screenX;
						((Route)entity[10]).y = screenY;
					}
				}
				return true;
			}
		}
		// Reached only by types -8, -5, -4, -2 and -1 after their update work, so they return
		// false for event 0.
		return false;
	}

	/**
	 * The low 3 bits of state[16] become the Route direction, and drawing then depends on the
	 * type; in game states 18 and 26 the level effect is applied after any type.
	 */
	public static void renderEntity(Object[] entity) {
		if (entity[10] != null)
			((Route)entity[10]).direction = ((int[])entity[0])[16] & 0x7;
		switch (((int[])entity[0])[5]) {
		case -13:
			Actor.drawCutscene(entity);
			break;
		case 11:
			Actor.drawEnemy(entity);
			break;
		case 36:
			Actor.drawConditional(entity);
			break;
		// Type 12 is drawn at its own position by default. With option 2, bit 4 of parameter [13]
		// anchors it at its bounds top-left; otherwise it goes at link 0's x and 30 pixels above
		// that link's bounds top.
		case 12: {
			int screenX = ((int[])entity[0])[7] - (Route.layerStates[0])[13];
			int screenY = ((int[])entity[0])[8] - (Route.layerOffsetY(0));
			if (Actor.hasOption(entity, 2)) {
				if ((((int[])entity[7])[13] & 0x4) != 0) {
					screenX = (((int[])entity[9])[0]
						   - ((Route.layerStates[0])[13]));
					screenY = (((int[])entity[9])[1]
						   - ((Route.layerOffsetY(0))));
				} else {
					screenX = (((int[])((Object[][])entity[8])[0][0])[7]
						   - ((Route.layerStates[0])[13]));
					screenY = (((int[])((Object[][])entity[8])[0][9])[1] - 30
						   - ((Route.layerOffsetY(0))));
				}
			}
			((Route)entity[10]).x = screenX;
			((Route)entity[10]).y = screenY;
			((Route)entity[10]).render();
			break;
		}

		// Type 0 updates its appearance, resets the variant, tints by state[23] and draws with the
		// shake offset added to y.
		case 0: {
			Actor.updateAppearance(entity);
			((Route)entity[10]).variant = 0;
			Actor.getSprite(entity).applyTint(((int[])entity[0])[23]);
			int screenX = ((int[])entity[0])[7] - (Route.layerStates[0])[13];
			int screenY = ((int[])entity[0])[8] - (Route.layerOffsetY(0))
					   + Actor.shakeOffset();
			((Route)entity[10]).x = screenX;
			((Route)entity[10]).y = screenY;
			((Route)entity[10]).render();
			// indicator drawn over the controlled actor on blinking frames
			if (!Game.paused && Actor.controlledActor != null
					&& ((int[])Actor.controlledActor[0])[21] % 2 == 1
					&& (((int[])Actor.controlledActor[6])[35] != 3) && Actor.invulnerableTimer <= 0
					&& ((int[])entity[0])[19] != 6) {
				// The marker shows in state 305 (frame mode 1, flip inverted, marker 9 above
				// animation 79, 8 for 70 to 79, else 7), in state 3, and in states 200 to 203 only
				// while actionHeld.
				boolean showMarker = false;
				int frameMode = 0;
				int markerAnim = 8;
				int flip = Actor.facesRight(Actor.controlledActor) ? 0 : 1;
				int animation = ((Route)Actor.controlledActor[10]).animation;
				switch (((int[])Actor.controlledActor[0])[19]) {
				case 305:
					frameMode = 1;
					showMarker = true;
					flip = Actor.facesRight(Actor.controlledActor) ? 1 : 0;
					if (animation > 69) {
						if (animation <= 79)
							markerAnim = 8;
						else markerAnim = 9;
					} else markerAnim = 7;
					break;
				case 202:
				case 201:
				case 200:
				case 203:
					if (!Actor.actionHeld) break;
				case 3:
					showMarker = true;
					// In those states animations 47 and 48 give marker 9, 32 to 46 give 7, and
					// every other animation gives 8.
					if (animation < 47 || animation > 48)
						if (animation <= 31 || animation > 48)
							markerAnim = 8;
						else markerAnim = 7;
					else markerAnim = 9;
					break;
				}
				if (showMarker) {
					// Bit 2 joins the flip flags under negative gravity. Font 10's slot is
					// switched to 2 while slot-6 value [35] is 1, and set back to 0 after drawing.
					int flags = ((Actor.gravityDirection(entity)) >= 0
							  ? flip : flip | 2);
					if (((int[])Actor.controlledActor[6])[35] == 1)
						Game.fonts[10].updateSlot(2);
					int[] frameRect
						= (Actor.getFrameRect
						   (Actor.controlledActor, Actor.rectBuffer,
						    animation,
						    ((Route)Actor.controlledActor[10]).frame,
						    frameMode));
					int markerX = (frameRect[0] + frameRect[2]) >> 1;
					int markerY = ((frameRect[1] + frameRect[3]) >> 1)
							 + Actor.shakeOffset();
					Game.fonts[10].drawFrame(Config.graphics,
							markerAnim, (markerX
							       - ((Route.layerStates[0])[13])),
							(markerY
							 - ((Route.layerOffsetY(0)))),
							flags, 0, 0);
					Game.fonts[10].updateSlot(0);
				}
			}
			break;
		}
		case 85:
			if (((int[])entity[0])[23] != 0)
				((Route)entity[10]).graph
					.applyTint(((int[])entity[0])[23]);
			Actor.draw(entity);
			break;
		case 56:
			Actor.draw(entity);
			break;
		// In state 2 without bit 2 of state[17], an icon is drawn 60 pixels up and shifted 40
		// pixels toward the player's side. It uses animation 13 when alerted, else 2, with a frame
		// that cycles through set 2 on the frame counter.
		case 1:
			if (((int[])entity[0])[19] == 2
					&& (((int[])entity[0])[17] & 2) == 0) {
				int screenX = ((int[])entity[0])[7] - (Route.layerStates[0])[13];
				if (((int[])entity[0])[7]
						< ((int[])Actor.player[0])[7])
					screenX += 40;
				else screenX -= 40;
				Game.fonts[13].drawFrame(Config.graphics,
						Actor.isAlerted(entity) ? 13 : 2,
						(Game.frameCounter
						 % Game.fonts[13].getFrameCount(2)),
						screenX,
						(((int[])entity[0])[8]
						 - ((Route.layerOffsetY(0)))
						 - 60),
						(((int[])entity[0])[16]),
						0, 0);
			}
			((Route)entity[10]).variant = ((int[])entity[7])[7];
			Actor.draw(entity);
			break;
		case 6:
		case 33:
		case 42:
			((Route)entity[10]).variant = ((int[])entity[7])[9];
			Actor.draw(entity);
			break;
		// Type 3 draws only for action 73.
		case 3: {
			int action;
			if ((action = ((int[])entity[7])[10]) == 73)
				Actor.drawEffect(entity);
			break;
		}

		// Type 501 draws layer 0 at the camera, clipped below a 46-pixel band at the top of the
		// screen.
		case 501:
			Route.setLayerOrigin(0, Game.cameraX, Game.cameraY);
			Config.graphics.setClip(0, 46, ScreenLayout.screenWidth,
					ScreenLayout.screenHeight - 46);
			Route.drawLayer(Config.graphics, 0, 46, 0);
			break;
		case 503:
			break;
		case 506:
			Config.graphics.setColor(0);
			Config.fillArea(Config.graphics, 0, 0,
					ScreenLayout.screenWidth, ScreenLayout.screenHeight);
			break;
		case 500:
			break;
		case 13:
			Actor.drawUnit(entity);
			break;
		// Type -8 draws with variant 2 when slot-6 value [7] is 4 and variant 1 for any other
		// non-zero value, then restores variant 0.
		case -8:
			if (((int[])entity[6])[7] != 0) {
				((Route)entity[10]).variant
					= ((((int[])entity[6])[7])
					     == 4 ? 2 : 1);
				Actor.draw(entity);
				((Route)entity[10]).variant = 0;
			} else Actor.draw(entity);
			break;
		case -4:
			Actor.draw(entity);
			break;
		case -6:
			break;
		case 87:
			Actor.drawBoss(entity);
			break;
		case 32:
			Actor.drawSteeringAgent(entity);
			break;
		case 67:
			Actor.drawSwitch(entity);
			break;
		case 62:
			Actor.drawModeEntity(entity);
			break;
		default:
			Actor.draw(entity);
		}
		if (Game.state == 18 || Game.state == 26) Actor.applyLevelEffect(entity);
	}

	/**
	 * Sort keys for insertSorted, lowest first: 15 for types 500, 501 and 503, 20 for 2 to 4, 30
	 * for 8, 100 for 0, 200 for -8, -2 and non-foreground others, 300 for foreground others, 301
	 * for 88 and 45, and 899 for 17, or 900 when parameter [10] is 0 with option 1.
	 */
	static int getPriority(Object[] entity) {
		switch (((int[])entity[0])[5]) {
		case -8:
		case -2:
			return 200;
		case 0:
			return 100;
		case 2:
		case 3:
		case 4:
			return 20;
		case 8:
			return 30;
		case 17:
			if (((int[])entity[7])[10] == 0
					&& Actor.hasOption(entity, 1))
				return 900;
			return 899;
		case 88:
		case 45:
			return 301;
		case 500:
		case 501:
		case 503:
			return 15;
		default:
			if (Actor.isForeground(entity)) return 300;
			return 200;
		}
	}

	/**
	 * Flag 4096 keeps an entity out of list 1 in rebuildBounds and makes type 4 ignore events.
	 */
	public static boolean isHidden(Object[] entity) {
		return Actor.testFlag(entity, 4096);
	}

	/**
	 * Tests the cell just beyond the leading edge, one row past the head in the gravity direction.
	 * If it is tile 21, 23 or 25 with its neighbours clear, the entity snaps to that cell, enters
	 * mode 65536 with state 5 and stops. Otherwise it returns false with nothing changed. A top of
	 * 95 gives row 5, and a right edge of 133 facing right gives column 7.
	 */
	static boolean tryPlaceAdjacent(Object[] self) {
		int rowStep = (Actor.gravityDirection(self) >= 0 ? 1 : -1);
		int rowStep2 = (Actor.gravityDirection(self) >= 0 ? 2 : -2);
		int row = (Actor.gravityDirection(self) >= 0
				 ? (((((int[])self[9])[1]) - 10)
				    / 20 + 1)
				 : (((((int[])self[9])[3]) - 10) / 20 - 1));
		int column;
		int innerColumn;
		int outerColumn;
		if (Actor.facesLeft(self)) {
			column = (((((int[])self[9])[0]) - 10) / 20);
			innerColumn = column + 1;
			outerColumn = column - 1;
		} else {
			column = (((((int[])self[9])[2]) + 10) / 20);
			innerColumn = column - 1;
			outerColumn = column + 1;
		}
		int tile;
		// If that cell's type is below 18, the row moves one further step in the gravity
		// direction.
		if (Game.tileTypeAt
				(column, row) < 18)
			row
		      += (Actor.gravityDirection(self) >= 0
			      ? 1 : -1);
		// Clear means below 12 for the cell one row back in the same column and for the inner
		// column at row - step, row, row + step and row + 2 * step, and below 18 for the outer
		// column one row back.
		if (((tile = (Game.tileTypeAt(column, row))) != 21 && tile != 25
				&& tile != 23)
				|| (Game.tileTypeAt(column, row - rowStep) >= 12
				|| Game.tileTypeAt(innerColumn, row) >= 12 || (Game.tileTypeAt
						(innerColumn, row - rowStep)) >= 12
				|| Game.tileTypeAt(outerColumn, row - rowStep) >= 18 || (Game.tileTypeAt
						(innerColumn, row
						 + rowStep)) >= 12
				|| Game.tileTypeAt(innerColumn, row + rowStep2) >= 12))
			return false;
		// x lands 6 pixels inside the cell's near side, measured from its right side when facing
		// left. y is one pixel above the row, or one below its bottom under inverted gravity:
		// column 7 facing right gives x 146, and row 5 gives y 99.
		Actor.setX(self, (Actor.facesLeft(self)
				  ? column * 20 + 20 - 6
				  : column * 20 + 6));
		Actor.setY(self, (Actor.gravityDirection(self) >= 0
				  ? row * 20 - 1
				  : row * 20 + 20 + 1));
		Actor.setModeState(self, 65536, 5);
		Actor.stopMotion(self);
		return true;
	}

	/**
	 * Pushes the entity out of tiles of type 12 or more in three stages: a swept check for fast
	 * steps, a vertical snap to floor or ceiling, then a horizontal push from side walls. For the
	 * player, the probed tiles and blocked flags are cached on Actor.
	 */
	public static void alignToGrid(Object[] entity, boolean force) {
		// A step of 19 << 8 (4864 fixed-point units, 19 pixels) can cross a whole tile in one
		// step, so such steps are swept. fastY comes out as |step| >= 4864 on either branch.
		boolean fastX = Math.abs((((int[])entity[0])[2])) >= 19 << 8;
		boolean fastY;
		if ((((int[])entity[0])[3]) < 19 << 8)
			fastY = (Math.abs((((int[])entity[0])[3]))
					>= 19 << 8);
		else fastY = true;
		boolean checkY = fastY;
		if (fastX || checkY) {
			// Rising applies only to type 0 in mode 131072 or 196608 with a fast upward step.
			boolean rising
				= (checkY
				   && ((((int[])entity[0])[5]) == 0)
				   && ((((((int[])entity[0])[18]) == 131072)
					|| (((int[])entity[0])[18]) == 196608))
				   && ((((int[])entity[0])[3]) < 0));
			int[] path;
			// When rising, the centre column is traced from the previous to the current position,
			// using the bounds top when moving up. Otherwise the trace runs from the previous to
			// the current pixel position at the centre x.
			if (rising)
				path = (AgentSteering.buildLinePath((((int[])entity[0])
								[0]) + (Actor.centerX(entity)) - ((int[])entity[0])[7],
							(((int[])entity[0])[3]
							 >= 0 ? (((int[])entity[0])[1])
							 : (((((int[])entity[0])[1])
							     + (((int[])entity[9])
								   [1]))
							    - ((((int[])entity[0])
								       [8])))),
							Actor.centerX(entity),
							(((int[])entity[0])[13] >= 0
							 ? ((int[])entity[0])[8]
							 : ((int[])entity[9])[1])));
			else path
					 = (AgentSteering.buildLinePath((((int[])entity[0])[0]) + (Actor.centerX(entity)) - ((int[])entity[0])[7],
							(((int[])entity[0])[1]), Actor.centerX(entity),
							(((int[])entity[0])[8])));
			// stop at the first solid tile along the swept path
			for (int step = 2; step <= path[0]; step++) {
				// Entries start at index 2, skipping the start cell in path[1], and pack the
				// column in the high 16 bits and the row in the low 16.
				int column = path[step] >> 16;
				int row = path[step] & 0xffff;
				int tile;
				if ((tile = Game.tileTypeAt(column, row)) >= 12) {
					int tileX = column * 20;
					int tileY = row * 20;
					int newX;
					int newY;
					// On a slope (when not rising) the entity centres on the tile. Otherwise the
					// right edge lands one pixel into the tile when moving right, or the left edge
					// 18 pixels in when moving left, and the bottom lands one pixel in, or the top
					// 18 pixels in when rising upward. Only the axes flagged fast are applied.
					if (Actor.isSlope(tile) && !rising) {
						newX = tileX + 10;
						newY = tileY + 10;
					} else {
						newX = (((int[])entity[0])[2] >= 0
							 ? (tileX + 1
							    + (((((int[])entity[0])
								[7])) - ((int[])entity[9])[2]))
							 : (tileX + 20 - 2
							    + ((((((int[])entity[0])[7])))
								-((int[])entity[9])[0])));
						if (rising)
							newY = (((int[])entity[0])[3] >= 0
								 ? (tileY + 1
										    + (((((int[])entity[0])[8])) - ((int[])entity[9])[3]))
								 : (tileY + 20 - 2
										    + ((((((int[])entity[0])[8])))
												-((int[])entity[9])[1])));
						else newY = (tileY + 1
								  + ((((((int[])entity[0])[8]))) - ((int[])entity[9])[3]));
					}
					if (fastX) Actor.setX(entity, newX);
					if (checkY) Actor.setY(entity, newY);
					break;
				}
			}
			Actor.updateBounds(entity);
		}
		int stepUp = AgentSteering.chooseStep(entity);
		int leftTile = 0;
		int rightTile = 0;
		int top = (((int[])entity[9])[1]);
		boolean blockedLeft = false;
		boolean blockedRight = false;
		// The head probe is one pixel above the bounds top and the foot probe one pixel below the
		// bottom, both at x; under inverted gravity the two are swapped.
		int headColumn = ((((int[])entity[0])[7])) / 20;
		int headRow = ((((int[])entity[9])[1]) - 1) / 20;
		int headTile = Game.tileTypeAt(headColumn, headRow);
		int footColumn = ((((int[])entity[0])[7])) / 20;
		int footRow = ((((int[])entity[9])[3]) + 1) / 20;
		int footTile = Game.tileTypeAt(footColumn, footRow);
		if (Actor.gravityDirection(entity) < 0) {
			int swap = headTile;
			headTile = footTile;
			footTile = swap;
		}
		// With groundSnap, a solid foot with zero vertical speed or speed along gravity raises y
		// by stepUp. Otherwise a solid head other than 23 moves y to the next row: a top of 95
		// gains 6 and becomes 101. Under inverted gravity, Java's negative remainder moves a
		// bottom of 105 by -6 to 99.
		if (Actor.groundSnap) {
			if (footTile >= 12
					&& sameSign((((int[])entity[0])[13]),
					Actor.gravityDirection(entity))) {
				((int[])entity[0])[8]
						-= stepUp;
				if (!sameSign((((int[])entity[0])[13]), Actor.gravityDirection(entity)))
					Actor.setSpeedY(entity, (((int[])entity[0])[13]) >> 1);
			} else if (headTile >= 12 && headTile != 23) {
				((int[])entity[0])[8]
						+= (Actor.gravityDirection(entity) >= 0
						    ? (20 - (top - 1) % 20) : ((-((((int[])entity[9])[3]) + 1)) % 20));
				// Speed against gravity into the ceiling is halved after the snap.
				if (!sameSign((((int[])entity[0])[13]), Actor.gravityDirection(entity)))
					Actor.setSpeedY(entity, (((int[])entity[0])[13]) >> 1);
			}
		}
		Actor.updateBounds(entity);
		int leftEdge = ((int[])entity[9])[0] - 1;
		int rightEdge = ((int[])entity[9])[2] + 1;
		int upper = ((int[])entity[9])[1];
		int lower = ((int[])entity[9])[3] - 10;
		// probe the columns just outside both sides of the bounding box
		for (int row = upper / 20; row <= lower / 20; row++) {
			int leftColumn = leftEdge / 20;
			int tile;
			if ((tile = Game.tileTypeAt(leftColumn, row)) > leftTile) {
				leftTile = tile;
				if (tile >= 12 && !Actor.isSlope(leftTile)
						&& leftTile != 23)
					blockedLeft = true;
			}
			if (((int[])entity[0])[5] == 0 && tile == 20)
				blockedLeft = true;
			int rightColumn = rightEdge / 20;
			if ((tile = Game.tileTypeAt(rightColumn, row)) > rightTile) {
				rightTile = tile;
				if (tile >= 12 && !Actor.isSlope(rightTile)
						&& rightTile != 23)
					blockedRight = true;
			}
			if (((int[])entity[0])[5] == 0 && tile == 20)
				blockedRight = true;
			if (blockedLeft || blockedRight)
				break;
		}
		// Blocked on both sides or on neither means no push; otherwise the blocked side decides in
		// both speed branches. A left push of x += 20 - (leftEdge + 20) % 20 - 1 moves a left edge
		// of 93 to 100. A right push of rightEdge % 20 moves a right edge of 107 to 99. After a
		// push, stepUp is recomputed and applied when snapping onto a solid foot.
		if (blockedLeft == blockedRight) {
			blockedRight = false;
			blockedLeft = false;
		} else if ((((int[])entity[0])[12]) <= 0) {
			if (blockedLeft) {
				((int[])entity[0])[7]
						+= (20 - (leftEdge + 20) % 20) - 1;
				stepUp = AgentSteering.chooseStep(entity);
				if (Actor.groundSnap && footTile >= 12)
					((int[])entity[0])[8] -= stepUp;
			} else {
				((int[])entity[0])[7] -= rightEdge % 20;
				stepUp = AgentSteering.chooseStep(entity);
				if (Actor.groundSnap && footTile >= 12)
					((int[])entity[0])[8] -= stepUp;
			}
		} else if (blockedRight) {
			((int[])entity[0])[7] -= rightEdge % 20;
			stepUp = AgentSteering.chooseStep(entity);
			if (Actor.groundSnap && footTile >= 12)
				((int[])entity[0])[8] -= stepUp;
		} else {
			((int[])entity[0])[7] += 20 - (leftEdge + 20) % 20 - 1;
			stepUp = AgentSteering.chooseStep(entity);
			if (Actor.groundSnap && footTile >= 12)
				((int[])entity[0])[8] -= stepUp;
		}
		Actor.updateBounds(entity);
		// Only the player's probe results are published to Actor.
		if (entity == Actor.player) {
			Actor.lastGroundTile = footTile;
			Actor.lastLeftTile = leftTile;
			Actor.lastRightTile = rightTile;
			Actor.blockedLeft = blockedLeft;
			Actor.blockedRight = blockedRight;
		}
	}

}
