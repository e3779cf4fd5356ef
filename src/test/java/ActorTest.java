/*
 * Drives level 1 of the running game frame by frame and checks the hero against the level's other
 * entities: falling and walking, attacking, pickups, hits and death, the exit box, checkpoints and
 * platforms. Each test starts from playLevel, which goes from the main menu into play, and ends in
 * quit, which goes back to the main menu so the next test starts the same way. The helpers treat
 * an entity as an array whose first element holds its int slots, with slots 7 and 8 passed to
 * setPosition as x and y and slot 5 compared as a type.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The hero and the level flow in the running MIDlet: level 1 started from the menu, then keys and events. */
public class ActorTest {
    /**
     * The player entity, taken from Actor.player once the level plays and shared by the helpers
     * and tests.
     */
    static Object[] hero;

    @Before
    public void playLevel() {
        GameDriver.start();
        MenuTest.newPlayer();
        Game.debugEnabled = false;
        GameDriver.toMainMenu();
        // Row 88 is the first main menu row for a player without progress, as MenuTest's boot test
        // checks, and it starts the level.
        GameDriver.choose(88);
        // the loading screen waits for fire once the level is loaded
        for (int i = 0; i < 20 && !GameDriver.until(18, 100); i++) {
            GameDriver.key(MenuTest.FIRE);
        }
        // Each pass presses fire and then waits up to 100 frames for state 18, so at most 20
        // presses are tried before this assertion fails.
        assertTrue(GameDriver.until(18, 100));
        GameDriver.frames(10);
        // Read only after ten frames of play, so it refers to the player entity of this run.
        hero = Actor.player;
    }

    /** Back to the main menu the way quitting from the pause menu goes. */
    @After
    public void quit() {
        // the retry notice is answered first (fire: retry)
        for (int i = 0; i < 5 && Game.state != 18; i++) {
            // At most five presses, each followed by up to 20 frames, so a test that ended in a
            // death still gets back to play first.
            GameDriver.key(MenuTest.FIRE);
            GameDriver.until(18, 20);
        }
        GameDriver.set("currentMenu", GameDriver.get("menuPause"));
        GameDriver.set("defaultScreen", new Integer(6));
        // State 4 is entered with the pause menu as the current menu and 6 as the default screen,
        // and the main menu is expected within 500 frames.
        Game.setActiveIndex(4);
        assertTrue(GameDriver.until(6, 500));
    }

    static int[] s(Object[] e) {
        return (int[])e[0];
    }

    static Object[] first(int type) {
        // Walks the list at Actor.listHeads[1] through the link in element 2 and returns the first
        // entity whose slot 5 equals type, or null when none does.
        for (Object[] e = Actor.listHeads[1]; e != null; e = (Object[])e[2]) {
            if (s(e)[5] == type) {
                return e;
            }
        }
        return null;
    }

    /** Puts the hero at (x, y) with the camera on it, as a door does. */
    static void teleport(int x, int y) {
        Actor.setPosition(hero, x, y);
        Actor.updateBounds(hero);
        Actor.moveInGrid(hero);
        // The camera is saved 120 pixels above the hero and ScreenLayout.cameraOffsetX to its
        // left; the five frames let the game react to whatever the hero now touches.
        Game.saveCameraState(x - ScreenLayout.cameraOffsetX, y - 120, 0, 3, 0);
        GameDriver.frames(5);
    }

    static void hold(int key, int n) {
        GameDriver.game.keyPressed(key);
        GameDriver.frames(n);
        GameDriver.game.keyReleased(key);
        // The extra frame latches the release, so the next key starts with nothing held.
        GameDriver.frames(1);
    }

    /** The hero's feet are in a free tile just above a solid one. */
    static boolean onTheGround() {
        int column = s(hero)[7] / 20, y = s(hero)[8];
        // Tiles are 20 pixels square and types of 12 or more are solid; for y = 139 the feet are
        // in row 6 and the pixel below is in row 7, which has to be solid.
        return Game.tileTypeAt(column, y / 20) < 12 && Game.tileTypeAt(column, (y + 1) / 20) >= 12;
    }

    @Test
    public void heroFallsOntoTheGroundWalksAndStopsAtTheWall() {
        assertEquals(65536, s(hero)[18]);
        // Lifted 70 pixels, the hero has to fall back within 20 frames and hold 65536 in slot 18
        // again.
        Actor.setPosition(hero, s(hero)[7], s(hero)[8] - 70);
        GameDriver.frames(20);
        assertEquals(65536, s(hero)[18]);
        assertTrue(onTheGround());
        int groundY = s(hero)[8];
        int x = s(hero)[7];
        hold(MenuTest.RIGHT, 2);
        assertTrue(s(hero)[7] > x);
        // the map's left column is a wall
        hold(MenuTest.LEFT, 40);
        // After 40 frames of walking left the first value of hero[9] stops at 20, one tile width,
        // so the hero rests against column 0.
        assertEquals(20, ((int[])hero[9])[0]);
        assertTrue(Actor.facesLeft(hero));
        hold(MenuTest.UP, 2);
        // Two frames of up change slot 18 to 131072 and raise the hero; 30 more frames bring it
        // back to the ground height.
        assertEquals(131072, s(hero)[18]);
        assertTrue(s(hero)[8] < groundY);
        GameDriver.frames(30);
        assertEquals(groundY, s(hero)[8]);
    }

    @Test
    public void theAttackDefeatsAnEnemyForFivePointsAndAKill() {
        Object[] enemy = first(11);
        int score = ((int[])hero[6])[10];
        // Placed 25 pixels left of the enemy at its own height, the hero is turned right by one
        // frame of the key before fire attacks.
        teleport(s(enemy)[7] - 25, s(hero)[8]);
        hold(MenuTest.RIGHT, 1);
        GameDriver.key(MenuTest.FIRE);
        GameDriver.frames(10);
        assertTrue(Actor.isDead(enemy));
        // Slot 10 of hero[6] is read as the score; Game.difficulty reads 1 after this single kill.
        assertEquals(score + 5, ((int[])hero[6])[10]);
        assertEquals(1, Game.difficulty);
    }

    @Test
    public void touchingAPickupScoresAPointAndAnItemHeals() {
        Object[] pickup = first(70), item = first(8);
        int score = ((int[])hero[6])[10];
        teleport(s(pickup)[7], s(hero)[8]);
        assertTrue(Actor.isDead(pickup));
        assertEquals(score + 1, ((int[])hero[6])[10]);
        // Health is set to 100 first so the gain of a quarter of HERO_HEALTH from the item shows
        // as an exact sum.
        Actor.setHealth(hero, 100);
        teleport(s(item)[7], s(hero)[8]);
        assertTrue(Actor.isDead(item));
        assertEquals(100 + Actor.HERO_HEALTH / 4, Actor.getHealth(hero));
    }

    @Test
    public void hitsTakeHealthWhileNotBlinkingAndDeathOpensTheRetryNotice() {
        int health = Actor.getHealth(hero);
        Actor.sendEvent(hero, 1003, 125, 0, 0, null);
        Actor.sendEvent(hero, 1003, 125, 0, 0, null);
        // Event 1003 carries the damage as its first number; the second event arrives while the
        // hero blinks from the first, so only 125 is lost.
        assertEquals(health - 125, Actor.getHealth(hero));
        GameDriver.frames(Actor.BLINK_TICKS + 1);
        // One frame past the blink, event 1006 with the whole remaining health kills, and slot 18
        // reads 458752.
        Actor.sendEvent(hero, 1006, health, 2048, -4352, null);
        assertEquals(458752, s(hero)[18]);
        GameDriver.frames(Actor.DYING_TICKS - 5);
        // Play stays in state 18 while the hero dies, and within ten more frames the retry notice,
        // state 25, is reached.
        assertEquals(18, Game.state);
        assertTrue(GameDriver.until(25, 10));
    }

    @Test
    public void anExitBoxClosedInPlayLeavesNoAnswerForTheRetryNotice() {
        // the exit zone is the trigger area furthest right; its box is closed with 5
        Object[] exit = null;
        for (Object[] e = Actor.listHeads[1]; e != null; e = (Object[])e[2]) {
            // The trigger areas are the entities of type 2; the one with the largest x is kept.
            if (s(e)[5] == 2 && (exit == null || s(e)[7] > s(exit)[7])) {
                exit = e;
            }
        }
        teleport(s(exit)[7] - 40, s(hero)[8]);
        GameDriver.game.keyPressed(MenuTest.RIGHT);
        for (int i = 0; i < 40 && !GameDriver.is("dialogVisible"); i++) {
            GameDriver.frames(1);
        }
        GameDriver.game.keyReleased(MenuTest.RIGHT);
        assertTrue(GameDriver.is("dialogVisible"));
        GameDriver.key('5');
        GameDriver.settle();
        assertFalse(GameDriver.is("dialogVisible"));
        int retries = Actor.retryCount;
        // Waiting out the blink time makes sure the lethal hit is not ignored.
        GameDriver.frames(Actor.BLINK_TICKS);
        Actor.sendEvent(hero, 1003, 10000, 0, 0, null);
        assertTrue(GameDriver.until(25, Actor.DYING_TICKS + 10));
        // the notice waits for its own answer: up and down flip it, fire answers retry
        GameDriver.frames(10);
        assertEquals(25, Game.state);
        assertTrue(GameDriver.is("dialogVisible"));
        assertEquals(70, GameDriver.getInt("actionCode"));
        GameDriver.key(MenuTest.DOWN);
        assertEquals(0, GameDriver.getInt("actionArg"));
        GameDriver.key(MenuTest.UP);
        GameDriver.key(MenuTest.FIRE);
        assertTrue(GameDriver.until(18, 20));
        assertEquals(retries + 1, Actor.retryCount);
    }

    @Test
    public void aCheckpointSavesWhatTheRetryRestores() throws Exception {
        Object[] checkpoint = first(4);
        int x = s(checkpoint)[7];
        int y = s(hero)[8];
        int health = Actor.getHealth(hero) - 125;
        // The hit comes before the checkpoint, so the health saved there already lacks 125.
        Actor.sendEvent(hero, 1003, 125, 0, 0, null);
        teleport(x, y);
        // Touching the checkpoint writes MIB3_RECORD, whose first short is the checkpoint's slot
        // 6, and an MIB3_ACTOR record.
        assertEquals(s(checkpoint)[6], Config.readShort(Config.loadRecord("MIB3_RECORD"), 0));
        assertNotNull(Config.loadRecord("MIB3_ACTOR"));
        teleport(100, y);
        // Moved to x = 100 and past the blink, the hero is then killed so the retry has something
        // to restore.
        GameDriver.frames(Actor.BLINK_TICKS);
        int retries = Actor.retryCount;
        Actor.sendEvent(hero, 1003, 10000, 0, 0, null);
        assertTrue(GameDriver.until(25, Actor.DYING_TICKS + 10));
        assertEquals(70, GameDriver.getInt("actionCode"));
        // the notice's first answer is retry
        GameDriver.key(MenuTest.FIRE);
        assertTrue(GameDriver.until(18, 20));
        assertEquals(retries + 1, Actor.retryCount);
        // Retry puts the hero back at the checkpoint's x with the health it had when it got there.
        assertEquals(x, s(hero)[7]);
        assertEquals(health, Actor.getHealth(hero));
        assertEquals(65536, s(hero)[18]);
        // and it goes on from there
        hold(MenuTest.LEFT, 3);
        assertTrue(s(hero)[7] < x);
        // The checkpoint that was used stays dead after the retry.
        assertTrue(Actor.isDead(checkpoint));
    }

    @Test
    public void aPlatformTakesBackTheHeroStandingOnItWhenTheHeroLostItsLink() {
        Object[] platform = Actor.spawn(6, new int[] {-1, s(hero)[7], s(hero)[8], 0, 0, 0, 0});
        Object[][] links = (Object[][])platform[8];
        int carry = EntityUtils.getGridValueA(6, 4);
        // The platform's carry link, at the index getGridValueA(6, 4) gives, points at the hero
        // while the hero's own link at getGridValueA(0, 3) is cleared.
        links[carry] = hero;
        ((Object[][])hero[8])[EntityUtils.getGridValueA(0, 3)] = null;
        EntityUpdater.resolveCollision(platform, true, true, false, 0);
        // resolveCollision restores the hero's link, so getOwner returns the platform and the
        // platform keeps the hero.
        assertSame(platform, Actor.getOwner(hero));
        assertSame(hero, links[carry]);
    }
}
