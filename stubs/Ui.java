import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's promotion ("more games") portal, an outside service that is not part of
 * this project. It reports itself available and with extras, paints a plain screen and is done when
 * back or select is pressed. Opened from a menu, it shows that screen on the display of its own
 * until then.
 */
public class Ui {

    private static int width, height;
    private static Display display;

    /** Keeps the display and the screen size; the MIDlet is not needed by the stand-in. */
    public static void drawScreen(MIDlet midlet, Object display, int w, int h) {
        Ui.display = (Display)display;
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

    /** Shows the plain screen as a screen of its own; select or back gives the display back. */
    public static void open() {
        final Displayable game = display.getCurrent();
        Canvas screen = new Canvas() {
            protected void paint(Graphics g) {
                Ui.paint(g);
            }

            protected void keyPressed(int keyCode) {
                int code = keyCode == -7 ? 26 : keyCode == -6 || keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE ? 25 : 0;
                if (handleKey(code)) {
                    display.setCurrent(game);
                }
            }
        };
        screen.setFullScreenMode(true);
        display.setCurrent(screen);
    }
}
