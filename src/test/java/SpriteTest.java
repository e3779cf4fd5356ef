/*
 * Checks that Sprite.setData reads the hand-built DATA table into palettes, frames and animations,
 * and that cut or null data leaves an empty sprite whose queries still answer.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Tests of reading sprite data: palettes, frames and animations. */
public class SpriteTest {

    /** Sprite data: 2 palettes, frame 0 (10x6, two rectangles), frame 1 (4x4, none), animation 0 = frames 1, 0. */
    static final byte[] DATA = {
        1, 2,
        2, 0, 0, 0, 0, (byte)0x88, 0x77, 0x66, (byte)0xFF,
        3, 0, 0, 0, 0, 1, 0, 0, (byte)0xFF, 2, 0, 0, (byte)0xFF,
        2, 0,
        -5, -1, -3, -1, 10, 0, 6, 0, 2,
        0, 0, 0, 0, 10, 0, 3, 0, 1,
        0, 0, 3, 0, 10, 0, 3, 0, 1,
        0, 0, 0, 0, 4, 0, 4, 0, 0,
        1, 0,
        2, 1, 0, 3, 2, -1, 1, 0, 0, 5, 0, 0, 0
    };

    @Test
    public void readsPalettesFramesAndAnimations() {
        Sprite s = new Sprite();
        s.setData(DATA, 0);
        // Each colour is four bytes read little-endian, so 0x88,0x77,0x66,0xFF gives 0xFF667788
        // and 2,0,0,0xFF gives 0xFF000002.
        assertEquals(0xFF667788, s.palettes[0][1]);
        assertEquals(0xFF000002, s.palettes[1][2]);
        assertEquals(10, s.getFrameWidth(0));
        assertEquals(6, s.getFrameHeight(0));
        // Offsets are signed little-endian shorts, so the bytes -5,-1 read back as -5.
        assertEquals(-5, s.frames[0][0]);
        assertEquals(2, s.rectCount(0));
        assertEquals(0, s.rectCount(1));
        // Animation 0 has two steps: step 0 shows frame 1 and step 1 shows frame 0.
        assertEquals(2, s.getFrameCount(0));
        assertEquals(1, s.frameAt(0, 0));
        assertEquals(0, s.frameAt(0, 1));
        assertArrayEquals(new int[] {1, 3, 2, -1, 1, 0, 5, 0, 0, 0}, s.animations[0]);
    }

    @Test
    public void badDataLeavesAnEmptySprite() {
        Sprite s = new Sprite();
        // 20 bytes end partway through palette 1, so the read fails.
        byte[] cut = new byte[20];
        System.arraycopy(DATA, 0, cut, 0, cut.length);
        s.setData(cut, 0);
        s.setData(null, 0);
        assertEquals(0, s.frames.length);
        // An empty sprite still reports one step for animation 0 and width 0, and frameAt returns
        // -1 for an animation it lacks.
        assertEquals(1, s.getFrameCount(0));
        assertEquals(0, s.getFrameWidth(0));
        assertEquals(-1, s.frameAt(3, 0));
    }
}
