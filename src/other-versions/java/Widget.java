/*
 * Base of the touch widgets: by default hit claims every point and draw paints nothing.
 */
import javax.microedition.lcdui.Graphics;

class Widget
implements SoftKeys {
    public int code;
    public int state = 0;
    public boolean visible = true;

    public boolean hit(int n2, int n3, int n4) {
        return true;
    }

    public void draw(Graphics graphics) {
    }
}
