/*
 * Checks Route's three jobs on their own: tile lookup after setupLayer, the step timing of an
 * animation built on SpriteTest.DATA, and sound slots whose data is empty, unusable or missing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Tests of the tile lookup, the animation player and sound loading. */
public class RouteTest {

    @Test
    public void tileAtReadsTheMapRowByRow() {
        // Width 3 and height 2 are read as little-endian shorts into layerStates, and tiles are
        // read row by row: (2,0) is index 2, (0,1) is index 3, and (2,1) is the byte 200, which is
        // returned unsigned.
        Route.setupLayer(1, new byte[] {3, 0, 2, 0}, new byte[] {0, 1, 2, 3, 4, (byte)200}, null, null, true, 16, 0, 0);
        assertEquals(3, Route.layerStates[1][0]);
        assertEquals(2, Route.layerStates[1][1]);
        assertEquals(2, Route.tileAt(1, 2, 0));
        assertEquals(3, Route.tileAt(1, 0, 1));
        assertEquals(200, Route.tileAt(1, 2, 1));
    }

    @Test
    public void animationStepsLastTheirTicksAndAOneShotStops() {
        Sprite s = new Sprite();
        s.setData(SpriteTest.DATA, 0);
        Route r = new Route(s);
        // frame counts steps: the first lasts 3 ticks and the second 5. A one-shot stops on its
        // last step after 8 ticks, and a loop is back at step 0.
        r.setAnimation(0, false);
        r.update(2);
        assertEquals(0, r.frame);
        r.update(1);
        assertEquals(1, r.frame);
        assertEquals(0, r.getId());
        r.update(5);
        assertFalse(r.isRunning());
        assertEquals(1, r.frame);
        r.setAnimation(0, true);
        r.update(8);
        assertEquals(0, r.frame);
        assertTrue(r.isRunning());
    }

    @Test
    public void aSoundThatFailsToLoadIsSilentAndDoesNotThrow() throws Exception {
        // Entry 0 is empty and entry 1 is five bytes; neither yields a player.
        ConfigTest.writePack("routetest3", new byte[][] {{}, {1, 2, 3, 4, 5}});
        Route.reserve(3);
        Route.load("/routetest3", 0, false);
        Route.load("/routetest3", 1, true);
        Route.load("/no-such-pack", 2, false);
        // Every slot counts as loaded, even the one from a pack that does not exist.
        assertTrue(Route.isLoaded(0) && Route.isLoaded(1) && Route.isLoaded(2));
        Route.play(0, 0, 1, 100, 0);
        assertNull(Route.getPlayer(0));
        assertFalse(Route.isPlaying(0));
    }
}
