import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's promotion ("more games") portal, an outside service that is not part of
 * this project. It reports itself available and with extras, paints a plain screen and is done when
 * back or select is pressed.
 */
public class Ui {

    private static int width, height;

    /** Keeps the screen size; the MIDlet and the display are not needed by the stand-in. */
    public static void drawScreen(MIDlet midlet, Object display, int w, int h) {
        width = w;
        height = h;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean hasExtras() {
        return true;
    }

    public static void begin(String text, int n) {
    }

    /** True (done) for select (25) and back (26). */
    public static boolean handleKey(int code) {
        return code == 25 || code == 26;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString("More games", width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    public static void setActive(boolean paused) {
    }

    public static void open() {
    }
}
