import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine base class of the game canvas: frame loop, keys, drawing helpers, text tables, resource
 * packs, record stores and math. Soft key codes are mutable so they can be set before the
 * interfaces that copy them load.
 *
 * Pack format (all little-endian): a resource file in the jar root named by its path ("/7",
 * "/EN") holds u16 n, u32 end[n], then the item bytes; item i spans [end[i-1] or 0, end[i]) of
 * the data that follows the table. A typed array item is u8 type (0 byte[], 1 short[], 2 int[]),
 * u32 count, count elements. A text group item is u32 count, u32 end[count], UTF-8 bytes; entry k
 * spans [end[k-1] or 0, end[k]). Other items are opaque bytes.
 */
abstract class Config extends Canvas implements Runnable {
    public static int LEFT_SOFT_KEY = -6;
    public static int RIGHT_SOFT_KEY = -7;
    public static boolean enabled = true;

    static MIDlet midlet;
    static Display display;
    static boolean paused;
    /** -1 ends the frame loop and the MIDlet. */
    static int runState;
    static int loadingMode = -1;
    /** Milliseconds a frame lasts. */
    static int frameTime = 71;
    static int frameTimer;
    static int canvasWidth = 240;
    static int canvasHeight = 320;
    /** The back buffer every frame is drawn into. */
    static Graphics graphics;
    /** Set when everything must be drawn again this frame. */
    static boolean forceRepaint;
    static String charset = "UTF-8";
    static int fullTurn = 256;
    static int halfTurn = 128;
    static int quarterTurn = 64;
    /** The launch angle of a thrown shot, whose motion is set right after it is made. */
    static int launchAngle;

    private static Image buffer;
    // Per action: 1 pressed this frame, > 1 held, < 0 released this frame. keyCount collects the
    // key events and is copied into keyState once per frame.
    private static byte[] keyState = new byte[24];
    private static byte[] keyCount = new byte[24];
    private static Hashtable keyMap = new Hashtable();
    // The action whose press peekKey read this frame: when that frame asks for another screen,
    // the key is forgotten, so the next screen sees no release of it.
    private static int peeked = -1;
    private static byte[] pack;
    private static String[][] texts = new String[8][];
    private static int[] sinTable;
    private static Random random = new Random();

    Config(Object midlet, Object display) {
        Config.midlet = (MIDlet)midlet;
        Config.display = (Display)display;
        setFullScreenMode(true);
        // Pad 1-4, fire 5, digits '0'-'9' 6-15, '*' 16, '#' 17, soft keys 18 and 19.
        int[] codes = {-1, -2, -3, -4, -5, KEY_STAR, KEY_POUND, LEFT_SOFT_KEY, RIGHT_SOFT_KEY};
        for (int i = 0; i < codes.length; i++) {
            mapKey(false, codes[i], i < 5 ? i + 1 : i + 11);
        }
        for (int i = 0; i < 10; i++) {
            mapKey(false, KEY_NUM0 + i, 6 + i);
        }
        buffer = Image.createImage(canvasWidth, canvasHeight);
        graphics = buffer.getGraphics();
    }

    /** Game's work for one frame: update and draw into graphics. */
    abstract void renderFrame();

    public void init() {
        display.setCurrent(this);
        new Thread(this).start();
    }

    public void resume() {
        paused = false;
        forceRepaint = true;
        display.setCurrent(this);
    }

    public void run() {
        while (runState != -1) {
            long start = System.currentTimeMillis();
            if (!paused) {
                latchKeys();
                try {
                    renderFrame();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                forceRepaint = false;
                frameTimer++;
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(Math.max(1L, frameTime - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        clearKeys();
    }

    protected void showNotify() {
        forceRepaint = true;
    }

    /** Records are written when they are stored, so nothing is left to save. */
    static void saveState() {
    }

    // --- keys ---

    protected void keyPressed(int keyCode) {
        int a = action(keyCode);
        // A repeated press while held is ignored; an unread release is replaced by the new press.
        if (keyCount[a] > 0) {
            return;
        }
        keyCount[a] = 1;
    }

    protected void keyReleased(int keyCode) {
        int a = action(keyCode);
        if (keyCount[a] > 0) {
            keyCount[a] = (byte)-keyCount[a];
        }
    }

    private static int action(int keyCode) {
        Integer a = (Integer)keyMap.get(new Integer(keyCode));
        return a == null ? 0 : a.intValue();
    }

    /** Maps a device key code to an action; the first argument is false at every call. */
    static void mapKey(boolean unused, int keyCode, int action) {
        keyMap.put(new Integer(keyCode), new Integer(action));
    }

    /**
     * Takes this frame's key states: a release is seen for one frame, a held count grows up to
     * 126, and the soft keys (18 and up) read as released on their second frame.
     */
    static void latchKeys() {
        if (Game.switchPending && peeked >= 0) {
            keyCount[peeked] = 0;
        }
        peeked = -1;
        for (int i = 0; i < keyCount.length; i++) {
            keyState[i] = keyCount[i];
            if (keyCount[i] < 0) {
                keyCount[i] = 0;
            } else if (keyCount[i] > 0 && keyCount[i] < 126) {
                keyCount[i]++;
                if (i >= 18) {
                    keyCount[i] = (byte)-keyCount[i];
                }
            }
        }
    }

    /** The action released this frame, or -1. */
    static int readKey() {
        for (int i = keyState.length - 1; i >= 0; i--) {
            if (keyState[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    /** The action pressed this frame, or -1. */
    static int peekKey() {
        for (int i = keyState.length - 1; i >= 0; i--) {
            if (keyState[i] == 1) {
                return peeked = i;
            }
        }
        return -1;
    }

    static boolean isHeld(int action) {
        return keyState[action] > 0;
    }

    static boolean isPressed(int action) {
        return keyState[action] == 1;
    }

    static boolean isTapped(int action) {
        return keyState[action] < 0;
    }

    /** Forgets this frame's key states. */
    static void clearKeys() {
        for (int i = 0; i < keyState.length; i++) {
            keyState[i] = 0;
        }
    }

    // --- drawing ---

    static void clipArea(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static void fillArea(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** A height of 0 draws a single row. */
    static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void fillPolygon(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void setRgb(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    /** The whole back buffer is shown at the end of every frame, so a region needs nothing more. */
    static void flushRect(Graphics g, int x, int y, int w, int h) {
    }

    /** The one-button message box always gets its border. */
    static boolean isBlank() {
        return false;
    }

    // --- text ---

    /** Text id is group << 10 | index; a missing entry reads as "". */
    static String getText(int id) {
        int group = id >> 10, index = id & 1023;
        if (group >= texts.length || texts[group] == null || index >= texts[group].length) {
            return "";
        }
        return texts[group][index];
    }

    /** Replaces each "%s0" (or "%S0") in text with value; null reads as "". */
    static String formatText(String text, String value) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        int start = 0, pos;
        while ((pos = text.indexOf('%', start)) >= 0 && pos + 2 < text.length()) {
            char c = text.charAt(pos + 1);
            sb.append(text.substring(start, pos));
            if ((c == 's' || c == 'S') && text.charAt(pos + 2) == '0') {
                sb.append(value == null ? "" : value);
                start = pos + 3;
            } else {
                sb.append('%');
                start = pos + 1;
            }
        }
        return sb.append(text.substring(start)).toString();
    }

    /** Loads item group of a language pack as text group group. */
    static void loadResource(String path, int group) {
        byte[] data = item(readFile(path), group);
        if (data == null) {
            return;
        }
        int count = readInt(data, 0), base = 4 + 4 * count, start = 0;
        String[] table = new String[count];
        for (int k = 0; k < count; k++) {
            int end = readInt(data, 4 + 4 * k);
            try {
                table[k] = new String(data, base + start, end - start, charset);
            } catch (Exception e) {
                table[k] = "";
            }
            start = end;
        }
        texts[group] = table;
    }

    // --- packs ---

    /** Opens a pack as the current one; a missing pack leaves none open. */
    static void loadResource(String path) {
        pack = readFile(path);
    }

    /** Opens an optional pack: when it is missing the current pack stays. */
    static void loadAsset(String path) {
        byte[] data = readFile(path);
        if (data != null) {
            pack = data;
        }
    }

    /** Closes the current pack. */
    static void closePack() {
        pack = null;
    }

    /** Item i of the current pack, or null when there is none. */
    static byte[] readBlock(int i) {
        return item(pack, i);
    }

    /** Item i of the current pack as a byte[], short[] or int[]. */
    static Object readArray(int i) {
        byte[] data = readBlock(i);
        int type = data[0], count = readInt(data, 1);
        if (type == 0) {
            byte[] a = new byte[count];
            System.arraycopy(data, 5, a, 0, count);
            return a;
        }
        if (type == 1) {
            short[] a = new short[count];
            for (int k = 0; k < count; k++) {
                a[k] = readShort(data, 5 + 2 * k);
            }
            return a;
        }
        int[] a = new int[count];
        for (int k = 0; k < count; k++) {
            a[k] = readInt(data, 5 + 4 * k);
        }
        return a;
    }

    /** Loads the math tables: item sinItem is the quarter-wave sine (int[65], 8.8); other is unused. */
    static void loadResource(String path, int sinItem, int other) {
        byte[] saved = pack;
        pack = readFile(path);
        sinTable = (int[])readArray(sinItem);
        pack = saved;
    }

    private static byte[] readFile(String path) {
        try {
            InputStream in = Config.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] item(byte[] file, int i) {
        if (file == null || i >= (readShort(file, 0) & 0xFFFF)) {
            return null;
        }
        int base = 2 + 4 * (readShort(file, 0) & 0xFFFF);
        int start = i == 0 ? 0 : readInt(file, 2 + 4 * (i - 1));
        byte[] data = new byte[readInt(file, 2 + 4 * i) - start];
        System.arraycopy(file, base + start, data, 0, data.length);
        return data;
    }

    // --- little-endian bytes ---

    static byte readByte(byte[] b, int pos) {
        return b[pos];
    }

    static short readShort(byte[] b, int pos) {
        return (short)((b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8);
    }

    static int readInt(byte[] b, int pos) {
        return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF) << 16 | (b[pos + 3] & 0xFF) << 24;
    }

    static void writeShort(byte[] b, int pos, short v) {
        b[pos] = (byte)v;
        b[pos + 1] = (byte)(v >> 8);
    }

    static void writeInt(byte[] b, int pos, int v) {
        writeShort(b, pos, (short)v);
        writeShort(b, pos + 2, (short)(v >> 16));
    }

    // --- records: one record per store ---

    /** The record of a store, or null when it is missing or unreadable. */
    static byte[] loadRecord(String name) {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    static void saveBytes(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // --- math ---

    /** Sine in 8.8 of an angle in fullTurn units. */
    static int sin(int angle) {
        int a = angle & fullTurn - 1;
        if (a <= quarterTurn) {
            return sinTable[a];
        }
        if (a < halfTurn) {
            return sinTable[halfTurn - a];
        }
        if (a <= halfTurn + quarterTurn) {
            return -sinTable[a - halfTurn];
        }
        return -sinTable[fullTurn - a];
    }

    /** A random int in [a, b); b when they are equal. */
    static int randomRange(int a, int b) {
        if (a == b) {
            return b;
        }
        return a + Math.abs(random.nextInt() % (b - a));
    }
}
