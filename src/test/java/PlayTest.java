/*
 * Drives the game end to end through GameDriver. Each test feeds keys and menu choices, advances
 * frames, and then checks Game.state, driver fields and the saved records. The static helpers
 * enterLevel, walkTo, walkToCaption and typeKeys chain these steps. resultRows puts a
 * RecordingFont in font slot 77 for one frame, so the results text collects in the shared drawn
 * vector. Setup and teardown both store a new player, so no test sees another's progress.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The play jobs as a player reaches them in the running MIDlet: keys in, states and records out. */
public class PlayTest {
    /**
     * Negative key codes as keyPressed and GameDriver.key receive them; digit and '#' presses are
     * passed as chars instead.
     */
    static final int UP = -1, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, BACK = -7;

    /** The texts the font draws while recording. */
    static Vector drawn = new Vector();

    /** The font of slot 77 with the same data, noting each line it draws. */
    static class RecordingFont extends Sprite {
        /**
         * Takes the given font's arrays by assignment, so it draws from the same palettes, frames
         * and animations.
         */
        RecordingFont(Sprite font) {
            palettes = font.palettes;
            frames = font.frames;
            animations = font.animations;
        }

        /**
         * Adds each string to drawn in draw order, then draws it as the wrapped font would.
         */
        public void drawString(javax.microedition.lcdui.Graphics g, String s, int x, int y, int anchor) {
            drawn.addElement(s);
            super.drawString(g, s, x, y, anchor);
        }
    }

    @Before
    public void newPlayerAtTheMainMenu() {
        // The driver is started before the player is reset. busy and debugEnabled are cleared
        // because the practice test and the cheat test switch them on.
        GameDriver.start();
        MenuTest.newPlayer();
        GameDriver.set("busy", Boolean.FALSE);
        GameDriver.set("debugEnabled", Boolean.FALSE);
        GameDriver.toMainMenu();
    }

    @After
    public void leaveANewPlayer() throws Exception {
        // The exit test leaves runState at -1, so it is reset here first.
        Config.runState = 0;
        // a level is left as the quit answer leaves it: the teardown load to the main menu
        GameDriver.set("dialogVisible", Boolean.FALSE);
        // With the pause menu current and screen 6 as the target, activating index 4 starts the
        // load that until then waits for.
        GameDriver.set("currentMenu", GameDriver.get("menuPause"));
        GameDriver.set("defaultScreen", new Integer(6));
        Game.setActiveIndex(4);
        // until returns false if state 6 is not reached within its limit, and the teardown fails.
        assertTrue(GameDriver.until(6, 500));
        MenuTest.newPlayer();
        MenuTest.save();
        // Zeroing the 64-byte record means the next test starts with no checkpoint, since a
        // nonzero first short marks one.
        Config.saveBytes("MIB3_RECORD", new byte[64]);
    }

    /** From a level load (state 4): waits for its script, presses 5 and runs into the level. */
    static void enterLevel() {
        assertTrue(GameDriver.until(4, 50));
        // Steps at most 300 frames until the load script reports finished; pressing 5 earlier
        // could reach the level before the script is done.
        for (int i = 0; i < 300 && !GameDriver.is("finished"); i++) {
            GameDriver.frames(1);
        }
        GameDriver.key('5');
        // The level must be in play (state 18) within 20, and five more frames let it settle
        // before assertions.
        assertTrue(GameDriver.until(18, 20));
        GameDriver.frames(5);
    }

    static int heroX() {
        // The hero's x is element 7 of the int array in slot 0 of Actor.player; level 1 starts it
        // at 70.
        return ((int[])Actor.player[0])[7];
    }

    /** Holds right until the hero passes x (skipping captions, closing messages) or the state leaves play. */
    static void walkTo(int x) {
        GameDriver.game.keyPressed(RIGHT);
        // The 600-frame cap ends the walk if the hero is blocked, and leaving states 18 and 28
        // ends it too. A caption scene (28) is skipped with BACK and an open message box is closed
        // with FIRE, so the walk goes on past both.
        for (int i = 0; i < 600 && heroX() < x && (Game.state == 18 || Game.state == 28); i++) {
            if (Game.state == 28) {
                GameDriver.key(BACK);
            } else if (GameDriver.is("dialogVisible")) {
                GameDriver.key(FIRE);
            }
            // Right is pressed again each frame, so the hero keeps walking after a BACK or FIRE
            // press in the same frame.
            GameDriver.game.keyPressed(RIGHT);
            GameDriver.frames(1);
        }
        // Releasing and running two frames lets the hero stop before the caller reads its
        // position.
        GameDriver.game.keyReleased(RIGHT);
        GameDriver.frames(2);
    }

    static void typeKeys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            GameDriver.key(digits.charAt(i));
        }
    }

    @Test
    public void playStartsLevelOneWithItsTitleHudCameraAndMusic() {
        // Row 88 starts level index 0, whose load shows text 81 as its title.
        GameDriver.choose(88);
        assertTrue(GameDriver.until(4, 50));
        assertEquals(0, Game.levelIndex);
        assertEquals(Config.getText(81), GameDriver.get("titleText"));
        enterLevel();
        // the first start counts as a started game in the settings
        assertEquals(1, Config.loadRecord("MIB3_COMMON")[13]);
        assertEquals(TileTables.levelTracks[0], GameDriver.getInt("currentTrack"));
        // 70 is level 1's start x, checked again after a restart.
        assertEquals(70, heroX());
        walkTo(400);
        // the camera keeps the hero on the screen
        int screenX = heroX() - Game.cameraX;
        assertTrue(screenX > 0 && screenX < 240);
        // A camera x above zero shows the view has scrolled by the time the hero is near x 400.
        assertTrue(Game.cameraX > 0);
    }

    @Test
    public void triggerRunsTheCaptionSceneWhosePagesTurnWithFiveAndRightSoftSkips() {
        GameDriver.choose(88);
        enterLevel();
        walkToCaption();
        // A caption text starts with two digits. Both are cut off, and the first picks the speaker
        // name put before " : ".
        assertEquals("Hero : " + Config.getText(1 << 10 | 0).substring(2), ((String[])GameDriver.get("labelTexts"))[0]);
        assertEquals(2, GameDriver.getInt("pageIndex"));
        // Up to six FIRE presses turn pages until the scene's frame moves to 1, still in state 28.
        for (int i = 0; i < 6 && GameDriver.getInt("currentFrame") == 0; i++) {
            GameDriver.key(FIRE);
        }
        assertEquals(1, GameDriver.getInt("currentFrame"));
        assertEquals(28, Game.state);
        // the left soft key pauses the scene, and resume goes back to it
        GameDriver.key(LEFT_SOFT);
        GameDriver.settle();
        assertEquals(15, Game.state);
        GameDriver.choose(66);
        assertTrue(GameDriver.until(28, 20));
        // BACK skips the rest of the scene and returns to play.
        GameDriver.key(BACK);
        assertTrue(GameDriver.until(18, 5));
    }

    @Test
    public void aCaptionPageWhoseFirstDigitNamesNoSpeakerKeepsItsText() throws Exception {
        GameDriver.choose(88);
        enterLevel();
        // texts is private, so it is read by reflection; group 1 holds level 1's texts.
        java.lang.reflect.Field texts = Config.class.getDeclaredField("texts");
        texts.setAccessible(true);
        String[] level = ((String[][])texts.get(null))[1];
        // digits 0-4 name the speaker (texts 92-96); the level's text is read again at its next load
        level[0] = "50" + level[0].substring(2);
        walkToCaption();
        // With no speaker the label keeps the whole text, digits included.
        assertEquals(level[0], ((String[])GameDriver.get("labelTexts"))[0]);
        // BACK leaves the scene open by the caption.
        GameDriver.key(BACK);
    }

    /** Walks from the start into the caption trigger. */
    static void walkToCaption() {
        GameDriver.game.keyPressed(RIGHT);
        // Right is held for at most 100 frames until the state leaves play; the trigger must then
        // open the scene within five more.
        for (int i = 0; i < 100 && Game.state == 18; i++) {
            GameDriver.frames(1);
        }
        GameDriver.game.keyReleased(RIGHT);
        assertTrue(GameDriver.until(28, 5));
    }

    @Test
    public void checkpointIsSavedAndContinueRestoresTheHeroThere() {
        GameDriver.choose(88);
        enterLevel();
        // Walking to 560 passes the checkpoint, and its save is written at once.
        walkTo(560);
        assertEquals(18, Game.state);
        byte[] record = Config.loadRecord("MIB3_RECORD");
        // A nonzero first short marks the saved checkpoint; the short at offset 2 is the hero's x,
        // expected between 520 and 570.
        assertTrue(Config.readShort(record, 0) != 0);
        int savedX = Config.readShort(record, 2);
        assertTrue(savedX > 520 && savedX <= 570);
        // quit behind its notice, then Continue
        GameDriver.key(LEFT_SOFT);
        GameDriver.settle();
        // Row 36 asks for quit behind notice 68.
        GameDriver.choose(36);
        assertEquals(68, GameDriver.getInt("actionCode"));
        // UP moves the notice to Yes before FIRE; in the restart test FIRE alone answers No.
        GameDriver.key(UP);
        GameDriver.key(FIRE);
        assertTrue(GameDriver.until(6, 500));
        // After the quit the main menu's first row is 65, Continue, which is then chosen.
        assertEquals(65, ((int[])GameDriver.get("auxArray"))[0]);
        GameDriver.choose(65);
        enterLevel();
        assertEquals(0, Game.levelIndex);
        // Continue places the hero at the saved x instead of at 70.
        assertEquals(savedX, heroX());
    }

    @Test
    public void newGameStoresTheChosenDifficultyAndStartsLevelOne() {
        GameDriver.choose(131);
        // Row 45 opens the difficulty choice (state 7), and row 30 picks difficulty 0.
        GameDriver.choose(45);
        assertEquals(7, Game.state);
        GameDriver.choose(30);
        enterLevel();
        assertEquals(0, Game.levelIndex);
        // Difficulty 0 shows both in Actor.frameCounter2 and at byte 14 of the settings record.
        assertEquals(0, Actor.frameCounter2);
        assertEquals(0, Config.loadRecord("MIB3_COMMON")[14]);
    }

    @Test
    public void levelSelectOffersTheUnlockedLevelsAndPlaysThemAsPractice() {
        GameDriver.set("bonusEnabled", Boolean.TRUE);
        // animStep 2 leaves levels up to index 2 open, so rows[2] is positive and rows[3] is
        // negative.
        GameDriver.set("animStep", new Integer(2));
        GameDriver.toMainMenu();
        GameDriver.choose(131);
        GameDriver.choose(37);
        assertEquals(8, Game.state);
        int[] rows = (int[])GameDriver.get("auxArray");
        assertTrue(rows[2] > 0 && rows[3] < 0);
        // Row 40 plays level index 2, and busy marks the run as practice.
        GameDriver.choose(40);
        enterLevel();
        assertEquals(2, Game.levelIndex);
        assertTrue(GameDriver.is("busy"));
        // practice: the results unlock nothing and lead back to the main menu
        GameDriver.key(LEFT_SOFT);
        GameDriver.settle();
        // In the pause menu, 02442 is the level skip code, which jumps to the results (state 29).
        typeKeys("02442");
        assertTrue(GameDriver.until(29, 5));
        GameDriver.frames(50);
        GameDriver.key(FIRE);
        GameDriver.frames(20);
        assertTrue(GameDriver.until(6, 500));
        // animStep is still 2, so practice unlocked nothing.
        assertEquals(2, GameDriver.getInt("animStep"));
        assertFalse(GameDriver.is("busy"));
        // the level select cursor stays on the level played
        assertEquals(2, ((int[])GameDriver.get("heroStats"))[2]);
    }

    @Test
    public void pauseMenuResumesAndHidingTheGamePausesIt() {
        GameDriver.choose(88);
        enterLevel();
        GameDriver.key(LEFT_SOFT);
        GameDriver.settle();
        assertEquals(15, Game.state);
        // the support row is there: the JAD sets URL-SUPPORT
        int[] rows = (int[])GameDriver.get("auxArray");
        // The low 28 bits hold the row id, so the mask drops flag bits above them; 130 is the
        // support row.
        assertEquals(130, rows[0] & 0xFFFFFFF);
        GameDriver.choose(66);
        assertTrue(GameDriver.until(18, 20));
        // Hiding and showing the game while playing leaves it in the pause menu.
        GameDriver.game.hideNotify();
        GameDriver.game.showNotify();
        GameDriver.frames(3);
        assertEquals(15, Game.state);
        // Row 50 opens state 11, and BACK returns to the pause menu.
        GameDriver.choose(50);
        assertEquals(11, Game.state);
        GameDriver.key(BACK);
        GameDriver.settle();
        assertEquals(15, Game.state);
    }

    @Test
    public void restartBehindItsNoticeBuildsTheLevelAfresh() {
        GameDriver.choose(88);
        enterLevel();
        walkToCaption();
        GameDriver.key(LEFT_SOFT);
        GameDriver.settle();
        // Row 67 asks for restart behind notice 67.
        GameDriver.choose(67);
        assertEquals(67, GameDriver.getInt("actionCode"));
        // No keeps the pause menu
        GameDriver.key(FIRE);
        GameDriver.settle();
        assertEquals(15, Game.state);
        // The hero is still past its start, so No kept the level as it was.
        assertTrue(heroX() > 70);
        GameDriver.choose(67);
        GameDriver.key(UP);
        GameDriver.key(FIRE);
        assertTrue(GameDriver.until(18, 50));
        GameDriver.frames(2);
        // Yes rebuilds the level with the hero back at x 70.
        assertEquals(70, heroX());
        // the caption left by the restart is not resumed later
        GameDriver.key(LEFT_SOFT);
        GameDriver.settle();
        GameDriver.choose(66);
        assertTrue(GameDriver.until(18, 20));
    }

    @Test
    public void exitBehindItsNoticeEndsTheMidlet() {
        GameDriver.choose(88);
        enterLevel();
        GameDriver.key(LEFT_SOFT);
        GameDriver.settle();
        // Row 55 asks for exit behind notice 22, and Yes sets runState to -1.
        GameDriver.choose(55);
        assertEquals(22, GameDriver.getInt("actionCode"));
        GameDriver.key(UP);
        GameDriver.key(FIRE);
        GameDriver.settle();
        assertEquals(-1, Config.runState);
    }

    @Test
    public void levelEndShowsResultsUnlocksTheNextLevelAndGoesOnToIt() {
        GameDriver.choose(88);
        enterLevel();
        // x 705 reaches the exit trigger, and its message box must open within six frames.
        walkTo(705);
        // the exit trigger's script opens its message box
        GameDriver.frames(6);
        assertTrue(GameDriver.is("dialogVisible"));
        assertEquals(Config.getText(1 << 10 | 2), GameDriver.get("messageText"));
        assertTrue(GameDriver.getInt("introProgress") >= 300);
        // Walking on ends the level: the results open (state 29), animStep 1 unlocks level 2, and
        // bytes 8 and 9 of the settings are both saved as 1.
        walkTo(800);
        assertEquals(29, Game.state);
        assertEquals(1, GameDriver.getInt("animStep"));
        byte[] settings = Config.loadRecord("MIB3_COMMON");
        assertEquals(1, settings[8]);
        assertEquals(1, settings[9]);
        // 5 first completes the rows, then goes on
        GameDriver.key(FIRE);
        GameDriver.frames(1);
        GameDriver.key(FIRE);
        enterLevel();
        assertEquals(1, Game.levelIndex);
        // Level 2 loads with its own title, text 82, and its own track.
        assertEquals(Config.getText(82), GameDriver.get("titleText"));
        assertEquals(TileTables.levelTracks[1], GameDriver.getInt("currentTrack"));
    }

    /** The texts the results screen draws in one frame. */
    static Vector resultRows() {
        // Font 77 is swapped only for one frame and then put back. drawn is shared and cleared on
        // each call, so every call overwrites the vector it returned before.
        Sprite[] fonts = (Sprite[])GameDriver.get("fonts");
        Sprite font = fonts[77];
        fonts[77] = new RecordingFont(font);
        drawn.removeAllElements();
        GameDriver.frames(1);
        fonts[77] = font;
        return drawn;
    }

    @Test
    public void resultsGradeGivesAStarForTheTimeAndForEachFullCount() {
        GameDriver.choose(88);
        enterLevel();
        GameDriver.key(LEFT_SOFT);
        GameDriver.settle();
        typeKeys("02442");
        assertTrue(GameDriver.until(29, 5));
        GameDriver.frames(50);
        // level 1 holds one pickup and two enemies (5 points each): 11 points, 2 enemies, par 5:00
        int[] hero = (int[])Actor.player[6];
        // Points, difficulty and time are set directly after the skip; each step below removes one
        // condition and lowers the grade by one letter.
        hero[10] = 11;
        Game.difficulty = 2;
        GameDriver.set("elapsedMillis", new Long(125000));
        Vector rows = resultRows();
        // 125000 ms is 2 minutes 5 seconds, drawn as "02 : 05" against the par 05:00.
        assertTrue(rows.contains("02 : 05/05:00"));
        assertTrue(rows.contains("11/11") && rows.contains("2/2"));
        // The grade is the string drawn right after label text 78.
        assertEquals("A", rows.elementAt(rows.indexOf(Config.getText(78)) + 1));
        hero[10] = 10;
        rows = resultRows();
        assertEquals("B", rows.elementAt(rows.indexOf(Config.getText(78)) + 1));
        Game.difficulty = 1;
        rows = resultRows();
        assertEquals("C", rows.elementAt(rows.indexOf(Config.getText(78)) + 1));
        GameDriver.set("elapsedMillis", new Long(300000));
        rows = resultRows();
        // 300000 ms is exactly the 5:00 par, which no longer earns the time star, so the grade
        // drops from C to D.
        assertEquals("D", rows.elementAt(rows.indexOf(Config.getText(78)) + 1));
    }

    @Test
    public void lastLevelResultsCompleteTheGameWithDialogsCreditsAndThePortal() throws Exception {
        GameDriver.set("bonusEnabled", Boolean.TRUE);
        // inputIndex and animStep 6 are saved, so Continue (row 65) starts the last level, index
        // 6.
        GameDriver.set("inputIndex", new Integer(6));
        GameDriver.set("animStep", new Integer(6));
        MenuTest.save();
        GameDriver.toMainMenu();
        GameDriver.choose(65);
        enterLevel();
        assertEquals(6, Game.levelIndex);
        GameDriver.key(LEFT_SOFT);
        GameDriver.settle();
        typeKeys("02442");
        assertTrue(GameDriver.until(29, 5));
        GameDriver.key(FIRE);
        GameDriver.frames(1);
        GameDriver.key(FIRE);
        // Finishing the last level's results opens state 25, showing message texts 90 and 91.
        assertTrue(GameDriver.until(25, 5));
        GameDriver.settle();
        assertEquals(Config.getText(90), GameDriver.get("messageText"));
        assertEquals(Config.getText(91), GameDriver.get("messageSubtext"));
        // the hard difficulty is now unlocked and saved
        assertEquals(2, Config.loadRecord("MIB3_COMMON")[12]);
        GameDriver.key(FIRE);
        // FIRE leads to state 19, and the left soft key then leads to state 24.
        assertTrue(GameDriver.until(19, 500));
        GameDriver.key(LEFT_SOFT);
        assertTrue(GameDriver.until(24, 5));
        // the press that opens the portal does not also close it on release
        GameDriver.game.keyPressed(FIRE);
        assertTrue(GameDriver.until(9, 5));
        GameDriver.game.keyReleased(FIRE);
        GameDriver.frames(5);
        assertEquals(9, Game.state);
        // the portal stand-in is done at the next select, and the cursor is on its row
        GameDriver.key(FIRE);
        assertTrue(GameDriver.until(6, 5));
        GameDriver.settle();
        // With the two flag bits 0x60000000 cleared, the row is 46, the portal row.
        assertEquals(46, MenuTest.row() & ~0x60000000);
    }

    @Test
    public void mainMenuCheatsUnlockEveryLevelAndSwitchInvincibility() {
        // 62440 unlocks every level: message text 61 appears, and cheatActivated is set after FIRE
        // closes it.
        typeKeys("62440");
        GameDriver.settle();
        assertEquals(Config.getText(61), GameDriver.get("messageText"));
        GameDriver.key(FIRE);
        GameDriver.settle();
        assertTrue(GameDriver.is("cheatActivated"));
        // a key off the codes starts every code afresh
        typeKeys("162442");
        GameDriver.settle();
        GameDriver.key(FIRE);
        GameDriver.settle();
        assertTrue(GameDriver.is("debugEnabled"));
        // the level skip works only in the pause menu
        typeKeys("02442");
        GameDriver.settle();
        assertEquals(6, Game.state);
        GameDriver.set("bonusEnabled", Boolean.TRUE);
        GameDriver.toMainMenu();
        GameDriver.choose(131);
        GameDriver.choose(37);
        int[] rows = (int[])GameDriver.get("auxArray");
        // All seven levels are offered, and row 44 plays the last one, index 6.
        assertEquals(7, GameDriver.getInt("itemCount"));
        assertTrue(rows[6] > 0);
        GameDriver.choose(44);
        enterLevel();
        assertEquals(6, Game.levelIndex);
        // invincible: hits take no health
        int health = Actor.getHealth(Actor.player);
        // A hit event of 10 leaves health unchanged while invincible.
        Actor.sendEvent(Actor.player, 1003, 10, 0, 0, null);
        assertEquals(health, Actor.getHealth(Actor.player));
        // and '#' then switches the free move mode
        GameDriver.key('#');
        assertTrue(GameDriver.is("debugToggle"));
        GameDriver.key('#');
        // and the pause menu reads the codes too
        GameDriver.key(LEFT_SOFT);
        GameDriver.settle();
        // In the pause menu the same code switches debugEnabled off again.
        typeKeys("62442");
        GameDriver.settle();
        GameDriver.key(FIRE);
        GameDriver.settle();
        assertFalse(GameDriver.is("debugEnabled"));
    }

    @Test
    public void supportRowOpensTheJadLinkThroughThePlatform() throws Exception {
        final String[] shown = new String[1];
        // The listener keeps the text of the message the emulator shows when the link is opened.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown[0] = text;
            }
        });
        GameDriver.choose(88);
        enterLevel();
        GameDriver.key(LEFT_SOFT);
        GameDriver.settle();
        GameDriver.choose(130);
        // Polls up to 200 times at 50 ms, about ten seconds, because the message can arrive after
        // choose returns.
        for (int i = 0; i < 200 && shown[0] == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(shown[0].endsWith(Config.midlet.getAppProperty("URL-SUPPORT")));
        // Opening the link leaves the game in the pause menu.
        assertEquals(15, Game.state);
    }
}
