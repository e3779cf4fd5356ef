/*
 * Groups rectangular hit areas laid out on a line or at given positions, and tests and paints them
 * as one widget. Each entry is a frameless ShapeButton with action 2, shape 0 and mode 53, so its
 * own hit runs first and may fire a command by itself. When a button is struck by event 1 or 2,
 * the group then sends command(3, index). A miss anywhere clears GameCanvas.selected.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ButtonGroup
extends Widget {
    private Vector buttons = new Vector(10);

    /**
     * The int[] argument is the mask; button i sits at (n3 + n7*i, n4 + n8*i), is n5 by n6, and
     * carries code n9.
     */
    ButtonGroup(int n2, int[] nArray, int n3, int n4, int n5, int n6, int n7, int n8, int n9) {
        this.addButtons(n2, nArray, n3, n4, n5, n6, n7, n8, n9, null);
    }

    /**
     * The first array is unused; the next four give each button's x, y, width and height, and n3
     * is the code.
     */
    ButtonGroup(int n2, int[] nArray, int[] nArray2, int[] nArray3, int[] nArray4, int[] nArray5, int n3) {
        this.addButtons(n2, nArray2, nArray3, nArray4, nArray5, n3);
    }

    private void addButtons(int n2, int[] nArray, int[] nArray2, int[] nArray3, int[] nArray4, int n3) {
        this.code = n3;
        for (int i2 = 0; i2 < n2; ++i2) {
            this.buttons.addElement(new ShapeButton(2, nArray[i2], nArray2[i2], nArray3[i2], nArray4[i2], 0, 53, n3));
        }
    }

    // Lays the buttons out on a line; entries of -1 in the mask are skipped
    private void addButtons(int n2, int[] nArray, int n3, int n4, int n5, int n6, int n7, int n8, int n9, int[] nArray2) {
        this.code = n9;
        for (int i2 = 0; i2 < n2; ++i2) {
            if (nArray == null) {
                this.buttons.addElement(new ShapeButton(2, n3 + n7 * i2, n4 + n8 * i2, n5, n6, 0, 53, n9));
                continue;
            }
            // A skipped slot shifts later buttons down in the Vector, so hit reports an index
            // among kept buttons only: mask {0, -1, 0} yields indices 0 and 1.
            if (nArray[i2] == -1) continue;
            this.buttons.addElement(new ShapeButton(2, n3 + n7 * i2, n4 + n8 * i2, n5, n6, 0, 53, n9));
        }
    }

    public final boolean hit(int n2, int n3, int n4) {
        // Tests from last added to first and stops at the first button that claims the point.
        for (int i2 = this.buttons.size() - 1; i2 >= 0; --i2) {
            ShapeButton shapeButton = (ShapeButton)this.buttons.elementAt(i2);
            boolean bl = shapeButton.hit(n2, n3, n4);
            if (!bl) continue;
            if (n4 == 1 || n4 == 2) {
                GameCanvas.command(3, i2);
            }
            return true;
        }
        GameCanvas.selected = -1;
        return false;
    }

    public final void draw(Graphics graphics) {
        if (GameCanvas.pendingAction == 0) {
            GameCanvas.dirty = true;
        }
        for (int i2 = this.buttons.size() - 1; i2 >= 0; --i2) {
            // Buttons made here have no sprite frame, so paintFrame returns without drawing them.
            ShapeButton shapeButton = (ShapeButton)this.buttons.elementAt(i2);
            shapeButton.paintFrame();
        }
    }
}
