/*
 * Walks the main menu and its screens through key presses in the running game and checks the
 * states reached, the row under the cursor and the settings record. Each test starts on the main
 * menu with a new player's fields and leaves a new player's settings saved, so no test depends on
 * progress made by another. Rows are read from Game's auxArray at the cursor playerIndex, and
 * GameDriver.choose moves to a row by its text id and confirms it with fire. Screens that the
 * MIDlet's display shows instead of the game are waited for with shown.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menu jobs as a player reaches them in the running MIDlet: keys in, screens and records out. */
public class MenuTest {
    /**
     * Canvas key codes for the arrows, fire and the two soft keys, as GameDriver.key passes them
     * on.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, BACK = -7;

    /** A new player: no progress, the default difficulty, both sound channels on. */
    static void newPlayer() {
        // The fields are set in memory only; save is what writes them to the settings record.
        GameDriver.set("bonusEnabled", Boolean.FALSE);
        GameDriver.set("cheatActivated", Boolean.FALSE);
        GameDriver.set("levelLoaded", Boolean.FALSE);
        GameDriver.set("loadPending", Boolean.FALSE);
        GameDriver.set("animStep", new Integer(0));
        GameDriver.set("animSpeed", new Integer(1));
        GameDriver.set("inputIndex", new Integer(0));
        // introShown and introPending are the two sound channels and frameCounter2 the difficulty,
        // as the settings tests read them back.
        GameDriver.set("introShown", Boolean.TRUE);
        GameDriver.set("introPending", Boolean.TRUE);
        Actor.frameCounter2 = 1;
    }

    @Before
    public void mainMenu() {
        GameDriver.start();
        newPlayer();
        GameDriver.toMainMenu();
    }

    /** The MIDlet ended by the exit test is taken up again; the record gets a new player's values. */
    @After
    public void leaveANewPlayer() throws Exception {
        // Setting runState back to 0 lets GameDriver.frames run again after the exit test left it
        // at -1.
        Config.runState = 0;
        newPlayer();
        save();
    }

    static void save() throws Exception {
        // saveSettings is private in Game, so it is reached through reflection.
        java.lang.reflect.Method m = Game.class.getDeclaredMethod("saveSettings", new Class[0]);
        m.setAccessible(true);
        m.invoke(null, new Object[0]);
    }

    static byte[] settings() {
        // MIB3_COMMON is the record saveSettings writes, 16 bytes long.
        return Config.loadRecord("MIB3_COMMON");
    }

    static int row() {
        // The mask keeps the low 28 bits, the text id, and drops the flag bits above it.
        return ((int[])GameDriver.get("auxArray"))[GameDriver.getInt("playerIndex")] & 0xFFFFFFF;
    }

    static boolean disabled(int index) {
        // A row with its top bit set is negative and counts as disabled.
        return ((int[])GameDriver.get("auxArray"))[index] < 0;
    }

    /** Runs the boot from state 1 (as the constructor sets it) and returns the states it passed. */
    static String boot() {
        Game.setActiveIndex(1);
        StringBuffer seen = new StringBuffer();
        // At most 3000 frames; a state is appended only when it differs from the last one written,
        // so a state lasting many frames shows once.
        for (int i = 0; i < 3000 && !(Game.state == 5 && !Game.switchPending); i++) {
            GameDriver.frames(1);
            if (seen.length() == 0 || !seen.toString().endsWith(" " + Game.state)) {
                seen.append(" " + Game.state);
            }
        }
        return seen.toString().trim();
    }

    @Test
    public void bootShowsSplashThenLoadingThenTitleAndFireOpensTheMainMenu() {
        assertEquals("1 2 4 5", boot());
        GameDriver.frames(20);
        assertEquals(5, Game.state);
        GameDriver.key(FIRE);
        assertTrue(GameDriver.until(6, 5));
        // Without progress the first main menu row is text 88.
        assertEquals(88, ((int[])GameDriver.get("auxArray"))[0]);
    }

    @Test
    public void settingsRecordKeepsItsLayoutAndTheBootReadsItBack() throws Exception {
        GameDriver.set("bonusEnabled", Boolean.TRUE);
        GameDriver.set("animStep", new Integer(3));
        GameDriver.set("animSpeed", new Integer(2));
        GameDriver.set("inputIndex", new Integer(4));
        GameDriver.set("introPending", Boolean.FALSE);
        Actor.frameCounter2 = 2;
        save();
        byte[] b = settings();
        assertEquals(16, b.length);
        // Byte 3 and 4 hold the sound channels, 8 inputIndex, 9 animStep, 12 animSpeed, 13
        // bonusEnabled and 14 the difficulty, as the values set above show.
        assertArrayEquals(new byte[] {1, 0, 0, 1, 0, 100, 0, 0, 4, 3, 0, 0, 2, 1, 2, 0}, b);
        // The fields are reset before the boot, so the values checked next can only come from the
        // record.
        newPlayer();
        boot();
        assertTrue(GameDriver.is("bonusEnabled"));
        assertEquals(3, GameDriver.getInt("animStep"));
        assertEquals(2, GameDriver.getInt("animSpeed"));
        assertEquals(4, GameDriver.getInt("inputIndex"));
        assertEquals(2, Actor.frameCounter2);
        // The boot turns both sound channels on, whatever was saved.
        assertTrue(GameDriver.is("introShown") && GameDriver.is("introPending"));
        GameDriver.key('5');
        assertTrue(GameDriver.until(6, 5));
        // With progress saved, the first row becomes 65, the continue row.
        assertEquals(65, ((int[])GameDriver.get("auxArray"))[0]);
    }

    @Test
    public void continueLoadsTheLevelReadFromTheSettingsRecord() throws Exception {
        GameDriver.set("bonusEnabled", Boolean.TRUE);
        GameDriver.set("inputIndex", new Integer(3));
        save();
        // Level 3 is kept only in the record; the field is set back to 0 so the level loaded must
        // come from the saved settings.
        GameDriver.set("inputIndex", new Integer(0));
        GameDriver.toMainMenu();
        GameDriver.choose(65);
        assertTrue(GameDriver.until(4, 5));
        assertEquals(3, Game.levelIndex);
        assertTrue(GameDriver.is("hasBonus"));
    }

    @Test
    public void mainMenuCursorStopsAtBothEndsAndRowsOpenTheirScreens() {
        for (int i = 0; i < 6; i++) {
            GameDriver.key(DOWN);
        }
        // Six presses down stop at index 4 of the five rows, and six presses of '2' move up and
        // stop at 0.
        assertEquals(4, GameDriver.getInt("playerIndex"));
        for (int i = 0; i < 6; i++) {
            GameDriver.key('2');
        }
        assertEquals(0, GameDriver.getInt("playerIndex"));
        GameDriver.choose(131);
        assertEquals(32, Game.state);
        GameDriver.key(BACK);
        GameDriver.settle();
        assertEquals(6, Game.state);
        // Row 131 opens state 32 and row 50 state 11; back goes from state 32 to the main menu.
        GameDriver.choose(50);
        assertEquals(11, Game.state);
    }

    @Test
    public void playSubmenuOffersNewGameWhichAsksTheDifficulty() {
        GameDriver.choose(131);
        assertEquals(32, Game.state);
        assertEquals(45, row());
        // Level select stays disabled without progress, so the cursor skips it.
        assertTrue(disabled(1));
        GameDriver.key(DOWN);
        // Down from the first row passes the disabled second row and comes round to the first
        // again.
        assertEquals(45, row());
        GameDriver.choose(45);
        assertEquals(7, Game.state);
        GameDriver.key(BACK);
        GameDriver.settle();
        assertEquals(32, Game.state);
        GameDriver.key(BACK);
        GameDriver.settle();
        assertEquals(6, Game.state);
    }

    @Test
    public void difficultyChosenFromOptionsIsKeptAndSaved() {
        GameDriver.choose(50);
        GameDriver.choose(29);
        assertEquals(7, Game.state);
        assertEquals(31, row());
        // Hard stays locked until the game is finished: down from Normal wraps to Easy.
        assertTrue(disabled(2));
        GameDriver.key(DOWN);
        // Fire on Easy returns to the options, sets frameCounter2 to 0 and saves it in byte 14.
        assertEquals(30, row());
        GameDriver.key(FIRE);
        GameDriver.settle();
        assertEquals(11, Game.state);
        assertEquals(0, Actor.frameCounter2);
        assertEquals(0, settings()[14]);
    }

    @Test
    public void optionsShowResetOnlyWithProgressAndBackReturnsToTheMainMenu() {
        GameDriver.choose(50);
        assertEquals(11, Game.state);
        // Five rows, with the reset row at index 2 disabled while there is no progress.
        assertEquals(5, GameDriver.getInt("itemCount"));
        assertTrue(disabled(2));
        GameDriver.key(BACK);
        GameDriver.settle();
        assertEquals(6, Game.state);
        GameDriver.set("bonusEnabled", Boolean.TRUE);
        GameDriver.choose(50);
        assertFalse(disabled(2));
        // back from the credits, a cursor kept past the last row starts on the first one
        GameDriver.choose(53);
        ((int[])GameDriver.get("heroStats"))[6] = 5;
        GameDriver.key(BACK);
        assertTrue(GameDriver.until(11, 50));
        assertEquals(0, GameDriver.getInt("playerIndex"));
    }

    @Test
    public void soundSwitchesTurnEachChannelOffAndOnAndTheSaveKeepsThem() throws Exception {
        GameDriver.choose(50);
        GameDriver.choose(11);
        assertEquals(12, Game.state);
        assertEquals(13, row());
        // Each fire flips the channel under the cursor: the first row, 13, flips introShown and
        // the next row flips introPending.
        GameDriver.key(FIRE);
        assertFalse(GameDriver.is("introShown"));
        GameDriver.key(DOWN);
        GameDriver.key(FIRE);
        assertFalse(GameDriver.is("introPending"));
        GameDriver.key(FIRE);
        assertTrue(GameDriver.is("introPending"));
        GameDriver.key(BACK);
        GameDriver.settle();
        assertEquals(11, Game.state);
        // Confirming difficulty 29 is what saves the settings here, so bytes 3 and 4 show the
        // channels as left.
        GameDriver.choose(29);
        GameDriver.key(FIRE);
        GameDriver.settle();
        assertEquals(0, settings()[3]);
        assertEquals(1, settings()[4]);
    }

    @Test
    public void helpTopicsOpenPagesTurnedWithLeftAndRight() {
        GameDriver.choose(50);
        GameDriver.choose(51);
        assertEquals(31, Game.state);
        GameDriver.choose(97);
        assertEquals(30, Game.state);
        assertEquals(3, GameDriver.getInt("itemCount"));
        // The page titles are texts 107 and 108; right turns from the first to the second.
        assertEquals(Config.getText(107), GameDriver.get("titleText"));
        GameDriver.key(RIGHT);
        assertEquals(Config.getText(108), GameDriver.get("titleText"));
        GameDriver.key('6');
        GameDriver.key(RIGHT);
        // After '6' and right the cursor is on the last of three pages, index 2, and left takes it
        // back to 1.
        assertEquals(2, GameDriver.getInt("playerIndex"));
        GameDriver.key(LEFT);
        assertEquals(1, GameDriver.getInt("playerIndex"));
        GameDriver.key(BACK);
        GameDriver.settle();
        assertEquals(31, Game.state);
        GameDriver.choose(52);
        // The second topic, row 52, has seven pages and starts on text 98.
        assertEquals(7, GameDriver.getInt("itemCount"));
        assertEquals(Config.getText(98), GameDriver.get("titleText"));
        GameDriver.key(BACK);
        GameDriver.settle();
        GameDriver.key(BACK);
        GameDriver.settle();
        assertEquals(11, Game.state);
    }

    @Test
    public void creditsShowTheJadVersionScrollAndBackReturnsToOptions() {
        GameDriver.choose(50);
        GameDriver.choose(53);
        assertEquals(19, Game.state);
        String version = GloftMIB3.instance.getAppProperty("MIDlet-Version");
        assertNotNull(version);
        // The title holds the version read from the JAD's MIDlet-Version property.
        assertTrue((String)GameDriver.get("titleText"), ((String)GameDriver.get("titleText")).indexOf("Version " + version) >= 0);
        int top = GameDriver.getInt("opIndex");
        GameDriver.frames(10);
        // Ten frames move opIndex by 20, two per frame, which is the scroll.
        assertEquals(top - 20, GameDriver.getInt("opIndex"));
        GameDriver.key(BACK);
        assertTrue(GameDriver.until(11, 5));
    }

    @Test
    public void resetProgressAsksFirstThenClearsAndSavesTheProgress() {
        GameDriver.set("bonusEnabled", Boolean.TRUE);
        GameDriver.set("animStep", new Integer(3));
        GameDriver.set("animSpeed", new Integer(2));
        GameDriver.set("inputIndex", new Integer(4));
        GameDriver.toMainMenu();
        GameDriver.choose(50);
        GameDriver.choose(56);
        assertTrue(GameDriver.is("dialogVisible"));
        // Action code 59 is the reset question.
        assertEquals(59, GameDriver.getInt("actionCode"));
        // "No" is preselected: confirming it keeps the progress.
        GameDriver.key(FIRE);
        GameDriver.settle();
        assertFalse(GameDriver.is("dialogVisible"));
        assertTrue(GameDriver.is("bonusEnabled"));
        GameDriver.choose(56);
        GameDriver.key(DOWN);
        // Down selects yes, and fire clears the progress fields and saves them.
        GameDriver.key(FIRE);
        GameDriver.settle();
        assertFalse(GameDriver.is("bonusEnabled"));
        assertEquals(0, GameDriver.getInt("animStep"));
        assertEquals(1, GameDriver.getInt("animSpeed"));
        byte[] b = settings();
        assertEquals(0, b[13]);
        assertEquals(0, b[9]);
        assertEquals(1, b[12]);
        assertEquals(0, b[8]);
        // Then an info box tells it is done, and the row is disabled.
        assertTrue(GameDriver.is("dialogVisible"));
        // fadeLevel reads 0 for this info box, where the exit question in the confirmation test
        // reads 1.
        assertEquals(0, GameDriver.getInt("fadeLevel"));
        GameDriver.key(FIRE);
        GameDriver.settle();
        assertFalse(GameDriver.is("dialogVisible"));
        assertTrue(disabled(2));
    }

    /** Waits for the display (which shows screens in its own thread) to show the game or another screen. */
    static javax.microedition.lcdui.Displayable shown(boolean game) throws Exception {
        // Polls up to 100 times, 20 ms apart, since the display switches screens on its own
        // thread.
        for (int i = 0; i < 100 && (Config.display.getCurrent() == GameDriver.game) != game; i++) {
            Thread.sleep(20);
        }
        assertEquals(game, Config.display.getCurrent() == GameDriver.game);
        return Config.display.getCurrent();
    }

    @Test
    public void portalRunsThroughUiAndBackReturnsToItsRow() throws Exception {
        GameDriver.choose(46);
        assertEquals(9, Game.state);
        GameDriver.key(BACK);
        assertTrue(GameDriver.until(6, 5));
        GameDriver.settle();
        assertEquals(46, row() & ~0x60000000);
        // EXTRAS shows the portal's screen in place of the game's until select or back.
        GameDriver.choose(47);
        assertEquals(6, Game.state);
        javax.microedition.lcdui.Displayable portal = shown(false);
        // The portal screen's keyPressed is not public, so it is called by reflection; left then
        // fire leave the portal.
        java.lang.reflect.Method press = portal.getClass().getDeclaredMethod("keyPressed", new Class[] {int.class});
        press.setAccessible(true);
        press.invoke(portal, new Object[] {new Integer(LEFT)});
        press.invoke(portal, new Object[] {new Integer(FIRE)});
        shown(true);
        // Once the game is shown again, three frames must leave the main menu in state 6 with the
        // cursor back on row 47.
        GameDriver.frames(3);
        assertEquals(6, Game.state);
        assertEquals(47, row());
    }

    @Test
    public void confirmationBoxFlipsWithUpAndDownAndAnswersThroughTheState() {
        GameDriver.key(BACK);
        GameDriver.settle();
        assertTrue(GameDriver.is("dialogVisible"));
        assertEquals(1, GameDriver.getInt("fadeLevel"));
        // Back on the main menu opens the exit question, action code 22, with answer 0 selected.
        assertEquals(22, GameDriver.getInt("actionCode"));
        assertEquals(0, GameDriver.getInt("actionArg"));
        GameDriver.key(DOWN);
        assertEquals(1, GameDriver.getInt("actionArg"));
        GameDriver.key(UP);
        assertEquals(0, GameDriver.getInt("actionArg"));
        GameDriver.key('8');
        GameDriver.key('2');
        // '8' and then '2' leave the answer at 0 again.
        assertEquals(0, GameDriver.getInt("actionArg"));
        // The left soft key closes the box without ending the MIDlet: runState stays 0 and the
        // main menu stays.
        GameDriver.key(LEFT_SOFT);
        GameDriver.settle();
        assertFalse(GameDriver.is("dialogVisible"));
        assertFalse(GameDriver.is("commandPending"));
        assertEquals(6, Game.state);
        assertEquals(0, Config.runState);
    }

    @Test
    public void exitAfterYesEndsTheMidlet() throws Exception {
        GameDriver.key(BACK);
        GameDriver.settle();
        // Down selects the second answer and fire confirms it, which sets runState to -1 and so
        // stops GameDriver.frames.
        GameDriver.key(DOWN);
        GameDriver.key(FIRE);
        GameDriver.settle();
        assertEquals(-1, Config.runState);
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        // MIDlet's private destroyed flag is polled for up to 10 seconds, 500 times 20 ms.
        for (int i = 0; i < 500 && !((Boolean)destroyed.get(GloftMIB3.instance)).booleanValue(); i++) {
            Thread.sleep(20);
        }
        assertTrue(((Boolean)destroyed.get(GloftMIB3.instance)).booleanValue());
    }
}
