/*
 * Runs one frame of a portrait-only game screen. Each renderFrame first checks for a long gap
 * between frames and replays hide/show, then blanks the screen with a rotate notice while the
 * width exceeds the height. Next it applies any pending state switch, sends keys either to the
 * on-screen dialog or to the normal tick, and then draws. A state change is requested by setting
 * activeIndex and busy2; the next frame sends event 3 to the old state, swaps state, and sends
 * event 0 to the new one. The dialog's flags (dialogVisible, dialogStage, actionArg, fadeLevel)
 * are shared static state read by both the key handling and updateDialog.
 */
import javax.microedition.lcdui.Graphics;

public final class Game extends Config implements Settings, ScreenSize, Parameters, Definitions, DialogLayout, Tables
{
	static final int ACT_WAIT2 = 70;

	private static int lastScene;
	public static int state;
	private static int activeIndex;
	public static boolean busy2;
	private static boolean active;
	private static int frameCount;
	private static int elapsedTime;
	private static boolean needsRedraw2 = true;
	private static int lastKey = -1;
	private static int lastTouch = -1;
	private static boolean debugMode = false;
	private static String[] stringTable;
	private static int[] primaryTable;
	private static int[] secondaryTable;
	private static int dialogStage;
	private static boolean dialogVisible;
	private static boolean dialogClosing;
	private static int fadeLevel;
	private static int actionCode;
	private static int actionArg;
	private static boolean commandPending;
	private static int messageHeight;
	public static int sharedValue;
	public static BitmapFont[] fonts;
	private static String titleText;
	private static int introProgress;
	private static boolean needsRedraw;
	private static int pauseTimer;
	private static boolean landscapeWarning;
	private static long lastTime;
	private static Object[] launchArgs;

	@Override
	final void renderFrame()
	{
		// Detect a pause via the time gap since the previous frame
		long curTime = System.currentTimeMillis() - lastTime;
		lastTime = System.currentTimeMillis();
		if (curTime > 3000L)
		{
			// Simulate hideNotify/showNotify
			hideNotify();
			showNotify();
		}

		// Landscape orientation is not supported: show a notice instead
		if (getHeight() < getWidth())
		{
			// The flag remembers that the notice was shown, so the first portrait frame afterwards
			// replays hide/show before normal play resumes.
			landscapeWarning = true;
			clearChannels();
			Graphics g = screenGraphics;
			g.setColor(0x000000);
			int width = getWidth();
			int height = getHeight();
			g.setClip(0, 0, width, height);
			g.fillRect(0, 0, width, height);
			g.setColor(0xFFFFFF);

			int cx = width >> 1;
			int cy = height >> 1;
			String s1 = "The game is";
			String s2 = "not supported in";
			String s3 = "landscape mode.";
			String s4 = "Please turn";
			String s5 = "your handset to";
			String s6 = "portrait mode.";

			// The six lines sit 30 px apart, centred on the screen from cy - 75 to cy + 75.
			g.drawString(s1, cx, cy - 75, 0x11); // TOP|HCENTER
			g.drawString(s2, cx, cy - 45, 0x11);
			g.drawString(s3, cx, cy - 15, 0x11);
			g.drawString(s4, cx, cy + 15, 0x11);
			g.drawString(s5, cx, cy + 45, 0x11);
			g.drawString(s6, cx, cy + 75, 0x11);

			return;
		}
		if (landscapeWarning)
		{
			landscapeWarning = false;
			// Back in portrait: restart via hideNotify + showNotify
			hideNotify();
			showNotify();
		}

		// The step is fixed at 71 ms whatever gap was measured, and elapsedTime and pauseTimer
		// both advance by it.
		frameDelta = 71;

		if (busy2)
		{
			handleEvent(3); // exit current state
			busy2 = false;
			active = true;
			// State transition
			lastScene = state;
			state = activeIndex;
			activeIndex = -1;
		}
		if (active)
		{
			active = false;
			frameCount = elapsedTime = 0;
			handleEvent(0); // init new state
		}

		// Dialog input handling
		if (dialogVisible)
		{
			int key = pollKey();
			if (fadeLevel == 1 && dialogStage != 3 && (key == 2 || key == 14 || key == 1 || key == 8))
			{
				// On the two-button box, any navigation key flips the selection, 0 to 1 to 0,
				// unless the dialog is already closing.
				actionArg = (actionArg + 1) % 2;
				needsRedraw = true;
			}
			// A confirm key always starts closing the dialog, and it queues action 9 only when the
			// first button is selected and actionCode is not 10.
			if (key == 18 || key == 5 || key == 11)
			{
				if (actionCode != 10 && actionArg == 1)
				{
					queueAction(1, 9, false);
				}
				dialogStage = 3;
				dialogClosing = true;
			}
			if (fadeLevel == 1 && commandPending && key == 19)
			{
				dialogClosing = true;
				dialogStage = 3;
				// A value of 2 selects neither button, so the button panels at the render step are
				// skipped.
				actionArg = 2;
			}
			updateDialog(true);
			// If updateDialog has just hidden the dialog, keys are cleared first so the state's
			// tick does not see the key that closed it.
			if (!dialogVisible)
			{
				clearKeys();
				handleEvent(1);
			}
		}
		else
		{
			handleEvent(1); // game logic tick
		}

		frameCount++;
		elapsedTime += frameDelta;

		Route.update();

		if (keyHeld && state == 18)
		{
			needsRedraw2 = true;
		}

		// Dialog rendering
		if (dialogVisible)
		{
			if (needsRedraw || keyHeld)
			{
				handleEvent(2);
				needsRedraw = true;

				// Content box widens from the centre as introProgress grows
				int boxWidth = viewWidth * introProgress / 300;
				if (introProgress >= 10)
				{
					// Subtraction binds tighter than the shift, so this is (viewWidth - boxWidth)
					// / 2, which centres the box.
					int startX = viewWidth - boxWidth >> 1;
					fillRect(screenGraphics, startX, 0, boxWidth, viewHeight);
					int titleY = titleTop;
					int boxH = messageHeight + 32;

					if (fadeLevel == 0)
					{
						fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						if (!isBlank())
						{
							screenGraphics.setColor(0x000000);
							drawRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						}

						if (state == 25)
						{
							fonts[77].drawText(screenGraphics, titleText, viewWidth >> 1, titleY, 3);
						}
						else
						{
							fonts[77].drawText(screenGraphics, titleText, viewWidth >> 1, titleY, 3);
						}
					}
					else if (fadeLevel == 1)
					{
						// Message box with two buttons
						boxH += 112;

						screenGraphics.setColor(0x000000);
						drawRect(screenGraphics, 0, 0, screenWidth, screenHeight);

						int panelX = sideGap - 1;
						int panelY = centerTop - 1;
						int panelH = centerLower + 2;

						screenGraphics.setColor(0xDFEAEE);
						drawRect(screenGraphics, panelX, panelY, 202, panelH);
						screenGraphics.setColor(0x212121);
						drawRect(screenGraphics, sideGap, centerTop, 200, centerLower);

						// Continuing that example, dialogY = titleY - 92 + 16 + 20 = titleY - 56.
						int dialogY = titleY - (boxH >> 1) + 16 + (messageHeight >> 1);
						fonts[77].drawText(screenGraphics, titleText, viewWidth >> 1, dialogY + 25, 3);

						// The first button sits messageHeight / 2 + 62 below dialogY, and the
						// second sits 36 below the first.
						int buttonY = dialogY + ((messageHeight >> 1) + 20 + 36 + 6);

						// Top separator
						screenGraphics.setColor(0xFFB6E2E8);
						drawWipe(viewWidth >> 1, buttonY - 20, 0, 5);

						BitmapFont font = fonts[77];
						String okText = getString(6);
						font.measure(okText, null);
						// measure leaves its result in the static BitmapFont.anchorState, so it
						// must be read right after the call.
						int textHeight = BitmapFont.anchorState;

						if (actionArg != 2)
						{
							drawPanel(screenGraphics, viewWidth >> 1, buttonY + (textHeight >> 1), actionArg == 1);
							drawPanel(screenGraphics, viewWidth >> 1, buttonY + (textHeight >> 1) + 36, actionArg == 0);
						}

						// Frame 0 marks the selected button: actionArg 1 highlights getString(6),
						// and 0 highlights getString(7).
						fonts[77].setFrame(actionArg == 1 ? 0 : 1);
						fonts[77].drawString(screenGraphics, getString(6), viewWidth >> 1, buttonY, 3);

						buttonY += 36;
						fonts[77].setFrame(actionArg == 0 ? 0 : 1);
						fonts[77].drawString(screenGraphics, getString(7), viewWidth >> 1, buttonY, 3);

						// Bottom separator
						screenGraphics.setColor(0xFFB6E2E8);
						drawWipe(viewWidth >> 1, buttonY + 20 - 2, 1, 5);
					}

				}
				needsRedraw = true;

				// Save the current slots while the HUD is drawn
				int tmpCh = lastKey;
				int tmpKey = lastTouch;
				boolean tmpLT = debugMode;

				if (fadeLevel == 1)
				{
					if (commandPending)
						setDrawSlots(0, 2, true);
					else
						setDrawSlots(0, -1, true);
				}
				else
				{
					setDrawSlots(1, -1, true);
				}

				drawHud();

				// Restore the saved slots
				if (swapSlots)
				{
					setDrawSlots(tmpKey, tmpCh, tmpLT);
				}
				else
				{
					setDrawSlots(tmpCh, tmpKey, tmpLT);
				}

				needsRedraw = false;
			}
		}
		else
		{
			handleEvent(2);
			drawHud();
		}

		// Keep redrawing while the pause timer runs
		if (pauseTimer > 0)
		{
			// For 8000 ms of frame time after a hide, which is about 113 frames at 71 ms, every
			// frame forces a dialog redraw.
			needsRedraw = true;
			pauseTimer -= frameDelta;
		}
		else
		{
			pauseTimer = -1;
		}
	}

	@Override
	public final void hideNotify()
	{
		pauseTimer = 8000;
		super.hideNotify();
		handleEvent(5); // suspend
	}

	@Override
	public final void showNotify()
	{
		needsRedraw = true;
		// On resume, ACT_WAIT2 preselects button 1; otherwise the selection resets to 0 unless the
		// dialog is closing.
		if (actionCode == Game.ACT_WAIT2)
			actionArg = 1;
		else if (dialogStage != 3)
			actionArg = 0;
		super.showNotify();
		handleEvent(4); // resume
	}

	// Stores the launch arguments.
	public static void setLaunchArgs(Object[] args)
	{
		launchArgs = args;
	}
}
