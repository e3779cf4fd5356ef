/*
 * Checks Config on its own: the per-frame key latch and key mapping, items read from packs written
 * at test time, text lookup and formatting, and the record store. One Config subclass is created
 * for the whole class and only receives key events; what they do is read through Config's statics
 * after each latchKeys call.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** Tests of Config's key model, packs, text tables and record stores. */
public class ConfigTest {
    static Config canvas;

    @BeforeClass
    public static void setUp() {
        // renderFrame is overridden empty so this canvas draws nothing.
        canvas = new Config(TestHost.start(), TestHost.display()) {
            void renderFrame() {
            }
        };
    }

    /** Writes a pack with the given items into the classpath folder that holds Config.class. */
    static void writePack(String name, byte[][] items) throws Exception {
        // The file is a two-byte item count, one four-byte end offset per item, then the items
        // back to back; items of 3, 0 and 9 bytes give 2 + 12 + 12 = 26 bytes with ends 3, 3 and
        // 12.
        int size = 2 + 4 * items.length;
        for (int i = 0; i < items.length; i++) {
            size += items[i].length;
        }
        byte[] file = new byte[size];
        Config.writeShort(file, 0, (short)items.length);
        int end = 0;
        for (int i = 0; i < items.length; i++) {
            System.arraycopy(items[i], 0, file, 2 + 4 * items.length + end, items[i].length);
            end += items[i].length;
            Config.writeInt(file, 2 + 4 * i, end);
        }
        // Written next to Config.class so loading by the name with a leading slash finds it on the
        // classpath.
        File dir = new File(Config.class.getResource("Config.class").toURI()).getParentFile();
        File f = new File(dir, name);
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(file);
        out.close();
    }

    @Test
    public void keysArePressedThenHeldThenReleasedForOneFrame() {
        // A first latch drops key state left by earlier tests.
        Config.latchKeys();
        canvas.keyPressed(-5);
        Config.latchKeys();
        assertTrue(Config.isPressed(5));
        // Canvas code -5 reads as key 5: pressed on the first latched frame, held on the next,
        // tapped on the frame after the release.
        assertEquals(5, Config.peekKey());
        Config.latchKeys();
        assertFalse(Config.isPressed(5));
        assertTrue(Config.isHeld(5));
        assertEquals(-1, Config.peekKey());
        canvas.keyReleased(-5);
        Config.latchKeys();
        assertTrue(Config.isTapped(5));
        assertEquals(5, Config.readKey());
        // clearKeys empties the pending key, so readKey gives -1 and the next latch reports
        // nothing held or tapped.
        Config.clearKeys();
        assertEquals(-1, Config.readKey());
        Config.latchKeys();
        assertFalse(Config.isHeld(5) || Config.isTapped(5));
    }

    @Test
    public void softKeysReadAsReleasedOnTheirSecondFrame() {
        canvas.keyPressed(Config.RIGHT_SOFT_KEY);
        Config.latchKeys();
        // The right soft key reads as 19; still held on the second frame, readKey returns it, and
        // after the release nothing is left.
        assertEquals(19, Config.peekKey());
        Config.latchKeys();
        assertEquals(19, Config.readKey());
        canvas.keyReleased(Config.RIGHT_SOFT_KEY);
        Config.latchKeys();
        assertEquals(-1, Config.readKey());
    }

    @Test
    public void digitsMapToSixPlusDigitAndMapKeyRemaps() {
        canvas.keyPressed('7');
        canvas.keyPressed('#');
        Config.latchKeys();
        // '7' becomes 6 + 7 = 13 and '#' becomes 17.
        assertTrue(Config.isPressed(13) && Config.isPressed(17));
        canvas.keyReleased('7');
        canvas.keyReleased('#');
        Config.mapKey(false, 50, 1);
        canvas.keyPressed(50);
        Config.latchKeys();
        assertTrue(Config.isPressed(1));
        canvas.keyReleased(50);
        // Code 50 is '2', so mapping it back to 6 + 2 = 8 restores the digit rule for later tests.
        Config.mapKey(false, 50, 8);
        Config.latchKeys();
    }

    @Test
    public void packItemsReadAsBytesAndTypedArrays() throws Exception {
        // After a leading byte 1 and the count 2 in four bytes, FE FF and 34 12 are two
        // little-endian shorts, -2 and 0x1234.
        byte[] shorts = {1, 2, 0, 0, 0, (byte)0xFE, (byte)0xFF, 0x34, 0x12};
        writePack("cfgpack", new byte[][] {{7, 8, 9}, {}, shorts});
        Config.loadResource("/cfgpack");
        assertArrayEquals(new byte[] {7, 8, 9}, Config.readBlock(0));
        assertEquals(0, Config.readBlock(1).length);
        assertArrayEquals(new short[] {-2, 0x1234}, (short[])Config.readArray(2));
        // An index past the item count gives null, as does any read after closePack or after
        // loading a pack that does not exist.
        assertNull(Config.readBlock(3));
        Config.closePack();
        assertNull(Config.readBlock(0));
        Config.loadAsset("/cfgmissing");
        Config.loadResource("/cfgmissing");
        assertNull(Config.readBlock(0));
    }

    @Test
    public void textIsFoundByGroupAndIndex() throws Exception {
        // The four-byte count 2 and the end offsets 2 and 5 split the text HiYou into Hi and You.
        byte[] group1 = {2, 0, 0, 0, 2, 0, 0, 0, 5, 0, 0, 0, 'H', 'i', 'Y', 'o', 'u'};
        writePack("cfgtext", new byte[][] {{0, 0, 0, 0}, group1});
        Config.loadResource("/cfgtext", 1);
        // A text id is its group shifted left by 10 bits with the index in the low bits; a missing
        // index or group yields the empty string.
        assertEquals("Hi", Config.getText(1 << 10));
        assertEquals("You", Config.getText(1 << 10 | 1));
        assertEquals("", Config.getText(1 << 10 | 2));
        assertEquals("", Config.getText(5 << 10));
        // %s0 is replaced by the argument, and by nothing when the argument is null.
        assertEquals("v 1.0!", Config.formatText("v %s0!", "1.0"));
        assertEquals("v !", Config.formatText("v %s0!", null));
    }

    @Test
    public void recordStoreKeepsTheLastBytesSaved() {
        // Records are held in memory, so this name has none before the test runs.
        assertNull(Config.loadRecord("CFG_TEST"));
        Config.saveBytes("CFG_TEST", new byte[] {1, 2});
        Config.saveBytes("CFG_TEST", new byte[] {3, 4, 5});
        assertArrayEquals(new byte[] {3, 4, 5}, Config.loadRecord("CFG_TEST"));
    }
}
