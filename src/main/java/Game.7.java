/*
 * Runs two screens and a layer table from shared static state. updateScene and handleResults each
 * take a phase code: 0 sets up, 1 reads keys and advances, 2 draws, and for updateScene 3 resets.
 * The first is a paged caption scene that reveals text on key presses and scrolls slot objects and
 * the camera. The second is a results screen that shows times, counts and a letter grade row by
 * row. setLabelPage must fill the caption arrays before the scene runs, and loadLayers must parse
 * the layer data before activateLayer, deactivateLayer or findLayerIndex are used.
 */
import javax.microedition.lcdui.Graphics;

public final class Game extends Config implements RuntimeFlags, ScreenLayout, StepConstants, PanelMetrics, LayoutMetrics, MapData {

	public static int state;

	private static int activeIndex;

	public static boolean busy2;

	private static int frameCount;

	private static boolean needsRedraw2 = true;
	private static int[] codeTable = {
			46,8,45,0,55,56,2,54,0,55,44,6,140,0,55,7,43,0,55,2,
			41,40,0,55,9,53,0,42
	};

	/**
	 * handleResults assigns menuPause to currentMenu when busy is set and menuExtra when moving on
	 * to the next level.
	 */
	private static int[] menuPause = {
			24,22,21,20,23,25,33,
			52,6,140,0,55
	};
	private static int[] menuExtra = {
			24,22,21,20,23,25,55,
			46,55,56,2,54,0,55,44,6,140,0,55,7,43,0,55,2,41,40,0,
			55,9,53,0,42
	};

	private static String[] labels;

	public static byte[] actorData;
	private static byte[] messageData;
	private static int[] currentMenu;
	private static int defaultScreen;
	public static int levelIndex;

	private static int animStep, animSpeed;

	private static int[] configInts;
	private static int[] heroStats;
	private static int[] itemIds;

	private static Graphics backBuffer;
	private static boolean blackout;
	private static boolean bossAlive;

	public static int cameraX;
	private static int deltaX;
	private static int deltaY;
	public static int frameCounter2;

	private static boolean confirmPending2;

	static Object[] displayItems;
	private static boolean bonusEnabled;

	private static int callSiteCount;

	private static int gridY;

	private static boolean busy, errorShown, confirmExit;

	public static boolean cheatsEnabled;
	public static boolean cutsceneActive;
	/**
	 * Running total of the scroll shift applied in the scene update, folded back once its size
	 * reaches tileShift.
	 */
	private static int weatherType;

	private static int tileShift;

	/**
	 * Per-page caption text and the two digits parsed from each page string; labelWidth and
	 * labelHeight hold the reveal progress, and only index 0 is read during the scene.
	 */
	private static String[] labelTexts;
	private static int[] labelX;
	private static int[] labelY;
	private static int[] labelWidth;
	private static int[] labelHeight;

	private static int currentFrame;
	private static int pageIndex;

	private static String[] pageNames;

	public static long elapsedMillis;
	public static int difficulty;

	/**
	 * Becomes true only after the results draw phase has shown every row, so a key press then
	 * leaves the screen instead of skipping ahead.
	 */
	private static boolean gamePaused;

	/**
	 * One copied byte entry per sub-entry of each layer, each followed by two bytes that hold its
	 * region offset.
	 */
	private static byte[][][] layerData;
	private static short[] layerPriority;
	/**
	 * -1 means idle, 0 active and -2 deactivated; resetLayers and activateLayer write these
	 * values, and anyLayerActive treats any value of 0 or more as active.
	 */
	private static short[] layerFlags;
	/**
	 * Offset of each entry's region list from the start of that entry, restored from the entry's
	 * trailing two bytes.
	 */
	private static int[][] regionBounds;

	private static boolean regionActive;
	private static boolean exitPending;
	private static int pendingTarget;
	public static boolean paused;
	private static boolean bgmReady;
	private static boolean reverseDir;

	private static Object[][] slotObjects;

	private static int animFrames;
	private static boolean animReverse;

	public static Sprite[] fonts;

	private static int introProgress;
	private static boolean needsRedraw;

	/**
	 * Phase 0 sets draw slots and flags, phase 3 restores them, phase 1 handles input and
	 * scrolling, and phase 2 draws the current caption page.
	 */
	private void updateScene(int dt) {
		Sprite s;
		int cmd;
		switch (dt) {
			case 0:
				setDrawSlots(-2, 5, false);
				needsRedraw = true;
				cheatsEnabled = true;
				break;
			case 3:
				needsRedraw2 = true;
				cutsceneActive = false;
				if(activeIndex != 15) cheatsEnabled = false;
				break;
			case 1:
				if ((cmd = Config.pollKey()) == 11 || cmd == 5)
				{
						int line = 0;
						s = fonts[77];
						// d[0] holds a count, and later entries are read in triples at index
						// k*3+1. The value read this way is the target for labelHeight[0] at the
						// current reveal position, or at the end of the text.
						short[] d = s.measureText(labelTexts[currentFrame], ScreenLayout.iconX, false);
						if ( d[0]  > labelWidth[0] + 2 ) line = d[ (labelWidth[0] + 1) * 3 +1 ];
						else line = d[ (d[0] -1) * 3 +1 ];

						// Each accepted key first brings labelHeight[0] up to the target; the next
						// key advances labelWidth[0] by 2, or moves to the next page once the
						// reveal is within 2 of d[0]. For example, with d[0]=10 the page turns
						// after labelWidth[0] reaches 8.
						if ( labelWidth[0] < d[0] -2 )
						{
							if ( labelHeight[0] >= line )
							{
								labelWidth[0] += 2;
								labelHeight[0] = 0;
							}
							else labelHeight[0] = line;
						}
						else
						{
							if ( labelHeight[0] >= line )
							{
								currentFrame++;
								labelWidth[0] = 0;
								labelHeight[0] = 0;
							}
							else labelHeight[0] = line;
						}
				}
				// Key 19 skips to the end: it marks every page as consumed and plays a sound, then
				// returns before any scrolling.
				if ( cmd == 19 ) {
					currentFrame = pageIndex;
					exitPending = true;
					setActiveIndex(18);
					Config.resetInput();

					setCurrentSound(1, 9, false);
					return;
				}
				// There is no return here, so the checks below still run in the same frame.
				if (cmd == 18 || Config.exitRequested) {
					animReverse = true;
					setActiveIndex(15);
				}
				// Once every page has been consumed, the scene moves to index 18.
				if (currentFrame == pageIndex)
				{
					setActiveIndex(18);
				}
				// n starts at 25 but stays -25 for the rest of the loop once any grounded slot
				// object has field 5 equal to 73 or 0. The final n is added to weatherType and
				// cameraX.
				if ( currentFrame != pageIndex && cutsceneActive)
				{
					int n = 25;
					Object[] r;
					// The loop stops at the first null slot, so slots are expected to be packed
					// from index 0.
					for(int i = 0; i < slotObjects.length && (r = slotObjects[i]) != null; i++)
					{
						if ( r != null && Actor.isGrounded(r) && (((int[])r[0])[5] == 73 || ((int[])r[0])[5] == 0)) n = -25;
						if ( r != null ) Actor.setX(r, ((int[])r[0])[7] + n);
						if ( r != null ) Actor.restoreVolume(r);
					}
					weatherType += n;
					cameraX += n;
					// Wraps the scroll: once the accumulated shift reaches tileShift, it is taken
					// back from the camera and every object. For example, with tileShift 100, four
					// frames of +25 pull everything back by 100.
					if ( Math.abs(weatherType) >= tileShift )
					{
						cameraX -= weatherType;
						Object[] o;
						for(int i = 0; i < slotObjects.length && (o = slotObjects[i]) != null; i++)
						{
							if ( o != null ) Actor.setX(o, ((int[])o[0])[7] - weatherType);
						}
						weatherType = 0;
					}
					updateCamera();
				}
				else weatherType = 0;
				break;
			case 2:
				needsRedraw = true;
				// The condition always holds, so drawing stops only after the last page has been
				// consumed.
				if (true != false || Config.exitRequested) {
					if ( currentFrame == pageIndex ) return;
					EntityUtils.rebuildBounds();
					paintFrame();
					drawLabels();

					s = fonts[66];
					// The indicator animation cycles through sequence 2 by frameCount modulo its
					// frame count.
					s.drawFrame(Config.gfx, 2, frameCount % s.getFrameCount(2), 220, 40, 0, 0, 0);
				}
				break;
		}
	}
	/**
	 * Draws the current page inside a 55-pixel framed panel centred on the screen, revealed up to
	 * labelWidth[0] and labelHeight[0].
	 */
	private static void drawLabels()
	{
		short[] d;
		Graphics graphics = Config.gfx;
		Sprite spr = fonts[77];
		String s = labelTexts[currentFrame];
		int maxWidth = ScreenLayout.iconX;
		int line;
		if ( (d = spr.measureText(s, maxWidth, false))[0] > labelWidth[0] + 2 ) line = d[ (labelWidth[0] + 1) * 3 +1 ];
		else line = d[ (d[0] -1) * 3 +1 ];
		// This uses the same computation as the update phase, so after a draw the next key press
		// finds labelHeight[0] caught up and advances the reveal.
		labelHeight[0] = line;
		drawFramedPanel(Config.gfx, (ScreenLayout.screenWidth - ScreenLayout.fullWidth) / 2, 0, ScreenLayout.fullWidth, 55, 5345165, 257, 5100522, 1, 2);
		spr.drawText(graphics, s, d, 5, 6, labelWidth[0], 2, 20, labelHeight[0]);
		spr.endBatch();
		spr.resetBatch();
	}
	/**
	 * Loads pages first through last of a string group and resets the reveal state. It returns
	 * false only when first is -1. labelX, labelY and labelTexts must already hold at least as
	 * many slots as there are pages.
	 */
	public static boolean setLabelPage(int mode, int group, int first, int last)
	{
		if ( first == -1 ) return false;
		// The five page names come from strings 92 to 96 and are loaded once, on first use.
		if ( pageNames == null ) {
			pageNames = new String[5];
			for(int i = 0; i < pageNames.length; i++) pageNames[i] = Config.getString(i + 92);
		}
		// A reversed range collapses to a single page. For example, first=3 and last=5 give
		// pageIndex 3.
		if ( last < first ) last = first;
		pageIndex = last - first + 1;
		for(int i = 0; i < pageIndex; i++)
		{
			String s = lookupLabel(group, first + i);
			// the first two characters are digits, the first one selecting the page name
			labelX[i] = (int)s.charAt(0) - 48;
			labelY[i] = (int)s.charAt(1) - 48;
			// When the first digit selects a name, the text becomes that name, then " : ", then
			// the rest of the string trimmed; otherwise the raw string is kept, digits included.
			if ( labelX[i] >= 0 && labelX[i] < 9) labelTexts[i] = new StringBuffer().append(pageNames[labelX[i]]).append(" : ").append(s.substring(2, s.length()).trim()).toString();
			else labelTexts[i] = s;
		}
		currentFrame = 0;
		for(int i = 0; i < 2; i++)
		{
			labelHeight[i] = 0;
			labelWidth[i] = 0;
		}
		deltaX = 0;
		deltaY = 0;

		return true;
	}
	/**
	 * The key packs the group above the low 10 bits. For example, group 2 and index 5 give 2053,
	 * so index must stay below 1024 to keep groups apart.
	 */
	static String lookupLabel(int group, int index) {
		return Config.getString(group << 10 | index);
	}
	/**
	 * Fills each half of the panel with a horizontal gradient, the right half mirroring the left.
	 * A border is drawn unless borderColor is -1.
	 */
	private static void drawFramedPanel(Graphics graphics, int x, int y, int width, int height, int leftColor, int rightColor, int borderColor, int direction, int step)
	{
		int leftWidth;
		int rightWidth = leftWidth = width / 2;
		if ( leftWidth % 2 != 0 )
		{
			rightWidth = leftWidth + 2;
			leftWidth = -leftWidth % 2;
		}
		drawGradient(graphics, x, y, leftWidth, height, leftColor, rightColor, 4, 2);
		drawGradient(graphics, x + width - leftWidth, y, rightWidth - 2, height, rightColor, leftColor, 4, 2);
		if ( borderColor != -1 )
		{
			graphics.setColor(borderColor);
			graphics.drawRect(x, y, width - 1, height);
		}
	}
	/**
	 * Interpolates each colour channel in fixed point across bands of step pixels. Direction 4
	 * runs right to left, 8 left to right, 16 bottom to top and 32 top to bottom, and any other
	 * value draws nothing. The extent must be at least step, or steps is zero and the division
	 * throws ArithmeticException.
	 */
	private static void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int direction, int step)
	{
		int r1 = fromColor >> 16 & 255;
		int g1 = fromColor >> 8 & 255;
		int b1 = fromColor & 255;
		int r2 = toColor >> 16 & 255;
		int g2 = toColor >> 8 & 255;
		int b2 = toColor & 255;
		int dr = r2 - r1;
		int dg = g2 - g1;
		int db = b2 - b1;
		int right = x + width;
		int bottom = y + height;
		// colour channels in 16.16 fixed point
		int r = r1 << 16;
		int g = g1 << 16;
		int b = b1 << 16;
		if ( direction == 4 )
		{
			// For example, a width of 96 with step 2 gives 48 steps, so a red rise from 0 to 255
			// adds (255<<16)/48 per band.
			int steps = (right - x) / step;
			int stepR = (dr << 16) / steps;
			int stepG = (dg << 16) / steps;
			int stepB = (db << 16) / steps;
			for(int pos = right; pos >= x; pos -= step)
			{
				Config.setRgb(r >> 16, g >> 16, b >> 16);
				graphics.fillRect(pos, y, step, height);
				r += stepR;
				g += stepG;
				b += stepB;
			}
		} else if ( direction == 8 )
		{
			int steps = (right - x) / step;
			int stepR = (dr << 16) / steps;
			int stepG = (dg << 16) / steps;
			int stepB = (db << 16) / steps;
			for(int pos = x; pos <= right; pos += step)
			{
				Config.setRgb(r >> 16, g >> 16, b >> 16);
				graphics.fillRect(pos, y, step, height);
				r += stepR;
				g += stepG;
				b += stepB;
			}
		} else if ( direction == 16 )
		{
			int steps = (bottom - y) / step;
			int stepR = (dr << 16) / steps;
			int stepG = (dg << 16) / steps;
			int stepB = (db << 16) / steps;
			for(int pos = bottom; pos >= y; pos -= step)
			{
				Config.setRgb(r >> 16, g >> 16, b >> 16);
				graphics.fillRect(x, pos, width, step);
				r += stepR;
				g += stepG;
				b += stepB;
			}
		} else if ( direction == 32 )
		{
			int steps = (bottom - y) / step;
			int stepR = (dr << 16) / steps;
			int stepG = (dg << 16) / steps;
			int stepB = (db << 16) / steps;
			for(int pos = y; pos <= bottom; pos += step)
			{
				Config.setRgb(r >> 16, g >> 16, b >> 16);
				graphics.fillRect(x, pos, width, step);
				r += stepR;
				g += stepG;
				b += stepB;
			}
		}
	}
	/**
	 * Phase 0 records progress and saves it, phase 1 handles confirm keys, and phase 2 draws rows
	 * that appear in turn as Config.frameTimer passes 15, 30 and 45.
	 */
	private static void handleResults(int dt) {
		int cmd;

		boolean stop = false;

		if (dt == 0) {
			bonusEnabled = true;
			if (levelIndex == 6 && animSpeed < 2) {
				animSpeed = 2;
				confirmExit = true;
			}
			// Unless busy is set, animStep advances to the level after the one just finished,
			// capped at 6.
			if (!busy && animStep <= levelIndex)
				animStep = levelIndex + 1 > 6 ? 6 : levelIndex + 1;
			for(int i = 0; i < Actor.levelCounters.length; i++)
				Actor.levelCounters[i] = 0;

			setDrawSlots(
					-1, -1,
					false);
			needsRedraw = true;

			messageData = null;
			actorData = null;

			Config.frameTimer = 0;
			gamePaused = false;

			setCurrentSound(0, 6, false);
			saveRecords();
			if (!busy)
				saveSettings();

			Config.resetInput();
		}
		if (dt == 1
				&& ((cmd = Config.readKey()) == 5 || cmd == 11)) {
			// Before every row is shown, a key sets frameTimer to 200, past every reveal
			// threshold, so the next draw completes the screen.
			if (!gamePaused) {
				Config.frameTimer = 200;
			} else {
				// After the last level (6), the screen goes to index 25; otherwise it moves to the
				// next level through menuExtra. When busy is set, the level is stored in
				// configInts[2] and menuPause is used instead.
				stop = levelIndex == 6;
				if (!busy) {
					if (!stop) {
						defaultScreen = 18;
						Actor.resetDrop();
						currentMenu = menuExtra;
						levelIndex++;
						setActiveIndex(4);
						return;
					}
					setActiveIndex(25);
				} else {
					configInts[2] = levelIndex;
					currentMenu = menuPause;
					defaultScreen = 6;
					needsRedraw = false;
					setActiveIndex(4);
					errorShown = false;
					busy = false;
				}
			}
		}
		if (dt == 2 && !busy2) {
			int x1 = ScreenLayout.rightEdgeX;

			introProgress = 300;

			Config.gfx.setColor(0);
			Config.gfx.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);

			int colorTop1 =  881025;
			int colorTop2 =  0;

			int colorBottom1 =  0;
			int colorBottom2 =  881025;

			drawGradient(Config.gfx, 0, 0, Config.viewWidth, 96, colorTop1, colorTop2, 32, 2);
			drawGradient(Config.gfx, 0, 96, Config.viewWidth, 96, colorBottom1, colorBottom2, 32, 2);

			Config.gfx.setColor(13030616);
			Config.gfx.drawLine(0, 192, ScreenLayout.screenWidth, 192);


			fonts[77].setStyle(0);
			fonts[77].drawString(Config.gfx, Config.getString(73), ScreenLayout.centerX, 15, 3);
			fonts[77].drawString(Config.gfx, Config.getString(74), 10, 392 / 8, 6);

			// Both times are formatted as zero-padded minutes and seconds. For example, 125000 ms
			// shows as "02 : 05".
			int minutes2 = (int)(elapsedMillis / 60 / 1000);
			int seconds2 = (int)(elapsedMillis / 1000 % 60);

			long elapsedMillis2 = ScreenLayout.levelDurations[levelIndex];
			int minutes3 = (int)(elapsedMillis2 / 60 / 1000);
			int seconds3 = (int)(elapsedMillis2 / 1000 % 60);
			fonts[77].drawString(Config.gfx, ((minutes2 < 10 ? "0" : "") + minutes2 + " : " + (seconds2 < 10 ? "0" : "") + seconds2 + "/" + (minutes3 < 10 ? "0" : "") + minutes3 + ":" + (seconds3 < 10 ? "0" : "") + seconds3), x1, 61, 9);


			if(Config.frameTimer <= 15) return;
			fonts[77].drawString(Config.gfx, Config.getString(75), 10, 83, 6);
			fonts[77].drawString(Config.gfx, ((int[]) displayItems[6])[10] + "/" + gridY, x1, 95, 9);

			if(Config.frameTimer <= 30) return;
			fonts[77].drawString(Config.gfx, Config.getString(76), 10, 117, 6);
			fonts[77].drawString(Config.gfx, difficulty + "/" + callSiteCount, x1, 129, 9);

			if(Config.frameTimer <= 45) return;
			String evaluation = "";
			int stars = 0;
			// One star is given for beating the level's target time, and one each for count ratios
			// of at least 1. With integer division, 7/8 gives 0 and 8/8 gives 1, so gridY and
			// callSiteCount must be non-zero. Three stars earn A and none earns D.
			if (elapsedMillis < ScreenLayout.levelDurations[levelIndex])
				stars++;
			if(((int[]) displayItems[6])[10] / gridY > 0)
				stars++;
			if(difficulty / callSiteCount > 0)
				stars++;
			if (stars == 3)
				evaluation = "A";
			else if (stars == 2)
				evaluation ="B";
			else if (stars == 1)
				evaluation ="C";
			else if (stars == 0)
				evaluation ="D";

			fonts[77].drawString(Config.gfx, Config.getString(78), 10, 155, 6);
			int style = fonts[77].getStyle();
			fonts[77].setStyle(3);
			fonts[77].drawString(Config.gfx, evaluation, x1, 151, 9);
			fonts[77].setStyle(style);

			// The prompt is drawn in 3 of every 5 frames, which makes it blink.
			if(frameCount %5 < 3)
				fonts[77].drawString(Config.gfx, Config.getString(79), ScreenLayout.centerX, ScreenLayout.bottomEdgeY - 8, 3);

			gamePaused = true;
		}
	}
	public static void pause() {
		paused = true;
	}
	/**
	 * Each layer is read as a little-endian id, an entry count and two skipped bytes. Each entry
	 * is read as a type byte, a skipped byte, two extra bytes for types 2 and 3, a little-endian
	 * region count, and then the regions. Each region is two bytes, a command count and the
	 * commands.
	 */
	private static void loadLayers(byte data[]) {
		if (data == null)
			return;
		int base = 0;
		byte count = data[base++];
		int t;
		layerData = new byte[count][][];
		layerPriority = new short[count];
		regionBounds = new int[count][];
		for (int i = 0; i < count; ++i) {
			layerPriority[i] = (short) ((data[base] & 0xff) + ((data[base + 1] & 0xff) << 8));
			base += 2;
			byte subCount = data[base++];
			base += 2;
			layerData[i] = new byte[subCount][];
			regionBounds[i] = new int[subCount];
			for (int j = 0; j < subCount; ++j) {
				t = base;
				byte subType = data[base++];
				++base;
				switch (subType) {
					case 2:
					case 3:
						base += 2;
				}
				short rcount = (short) ((data[base] & 0xff) + ((data[base + 1] & 0xff) << 8));
				base += 2;
				int regionStart = base;
				for (int region = 0; region < rcount; ++region) {
					base += 2;
					byte cc = data[base++];
					// skip each command together with its operand bytes
					for (int tt = 0; tt < cc; ++tt) {
						byte cmd = data[base++];
						// Operand sizes for commands of 100 or more come from commandSize.
						// Commands not listed below have no operands.
						if (cmd >= 100) {
							base += commandSize(cmd);
							continue;
						}
						switch (cmd) {
							// These cases fall through into the next group, so they skip 4 bytes
							// in all.
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								base += 2;
							case 22:
							case 25:
								base += 2;
								break;
							case 23:
							case 24:
							case 43:
							case 44:
								base += 4;
								break;
							case 32:
							case 42:
								++base;
								break;
							case 34:
							case 35:
							case 36:
								// Commands 34, 35 and 36 skip 4, 6 and 8 bytes. Commands 37, 38
								// and 39 below skip 2, 4 and 6 bytes.
								base += 2 + ((((cmd - 34) % 3) + 1) << 1);
								break;
							case 37:
							case 38:
							case 39:
								base += ((((cmd - 34) % 3) + 1) << 1);
						}
					}
				}
				int size = base - t;
				layerData[i][j] = new byte[size + 2];
				regionBounds[i][j] = regionStart - t;
				System.arraycopy(data, t, layerData[i][j], 0, size);
				// the region offset is appended as two little-endian bytes
				layerData[i][j][size] = (byte) regionBounds[i][j];
				layerData[i][j][size + 1] = (byte) (regionBounds[i][j] >> 8);
			}
		}
		layerFlags = new short[count];
		resetLayers();
	}
	/**
	 * Marks every layer idle, clears pendingTarget, and restores each region offset from the
	 * trailing bytes that loadLayers appended.
	 */
	private static void resetLayers() {
		regionActive = false;
		pendingTarget = -1;
		if (layerFlags != null) {
			for (int i = 0; i < layerFlags.length; ++i) {
				layerFlags[i] = -1;
			}
		}
		if (layerPriority != null) {
			for (int i = 0; i < layerPriority.length; ++i) {
				byte[][] entries = layerData[i];
				for (int j = 0; j < entries.length; ++j) {
					byte[] entry = entries[j];
					regionBounds[i][j] = (entry[entry.length - 2] & 0xff)
							+ (entry[entry.length - 1] << 8 & 0xff);
				}
			}
		}
	}
	public static void activateLayerDefault(int index) {
		activateLayer(index, true, true, true);
	}
	/**
	 * A negative index, such as findLayerIndex's -1 for an unknown id, is ignored.
	 */
	public static void activateLayer(int index, boolean bgReady, boolean pendingFlag, boolean startFlag) {
		if (index < 0) {
			return;
		}
		bgmReady = bgReady;
		reverseDir = startFlag;
		// When paused is set, fields 10 to 13 of the first display item are zeroed before
		// activation.
		if (Game.paused) {
			((int[]) displayItems[0])[10] = 0;
			((int[]) displayItems[0])[12] = 0;
			((int[]) displayItems[0])[11] = 0;
			((int[]) displayItems[0])[13] = 0;
		}
		if (bgReady || pendingFlag) {
			animFrames = 30;
		}
		layerFlags[index] = 0;
		// Activating a layer other than the one set in pendingTarget marks pendingTarget -2.
		if (pendingTarget >= 0 && index != pendingTarget) {
			pendingTarget = -2;
		}
		if (bgmReady) {
			setDrawSlots(
					-2, 5,
					false);
		} else {
			setDrawSlots(
					-2, -1,
					false);
		}
		bossAlive = false;
		if (displayItems != null) {
			Actor.setLocation(displayItems, 65536, 0);
			Actor.updateTiles(displayItems);
		}
		EntityUtils.resetFlags();
	}
	/**
	 * Marks the layer deactivated and zeroes animFrames once no layer is active. When the last
	 * activation had startFlag false, it also returns the layer to idle with its region offsets
	 * rewound, so it can run again from the start.
	 */
	private static void deactivateLayer(int index) {
		boolean allInactive = true;
		layerFlags[index] = -2;
		for (int i = 0; i < layerFlags.length; ++i) {
			if (layerFlags[i] < 0)
				continue;
			allInactive = false;
		}
		if (allInactive) {
			animFrames = 0;
		}
		clearSlots();
		if (!reverseDir) {
			int n;
			n = index;
			layerFlags[n] = -1;
			byte[][] entries = layerData[n];
			for (int i = 0; i < entries.length; ++i) {
				byte[] entry = entries[i];
				regionBounds[n][i] = (entry[entry.length - 2] & 0xff)
						+ (entry[entry.length - 1] << 8 & 0xff);
			}
		}
		setDrawSlots(
				-2, -1,
				false);
		needsRedraw2 = true;
		blackout = false;
		backBuffer = null;
	}
	/**
	 * Returns the first layer whose id matches, or -1 if none does.
	 */
	public static int findLayerIndex(int id) {
		for (int i = 0; i < layerPriority.length; ++i) {
			if (layerPriority[i] != id)
				continue;
			return i;
		}
		return -1;
	}
	/**
	 * Also clears paused as a side effect when no layer is active.
	 */
	private static boolean anyLayerActive() {
		if (layerFlags != null) {
			for (int i = 0; i < layerFlags.length; ++i) {
				if (layerFlags[i] < 0)
					continue;
				return true;
			}
		}
		paused = false;
		return false;
	}
}
