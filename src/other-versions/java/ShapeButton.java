/*
 * Hit-tests one button as a rectangle, circle or ellipse and fires its command on the matching
 * touch event. The action fires either at once or as a pending action stored in GameCanvas. A
 * button built from a sprite frame takes its box from the frame's offset and size. It draws its
 * alternate frame while pressed (state 1 or 4) or while it is the pending action. A button built
 * from plain numbers has no frame, so it only takes hits and draws nothing.
 */
import javax.microedition.lcdui.Graphics;

final class ShapeButton
extends Widget {
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int shape;
    private int mode;
    private int action;
    private int frame = -333;
    private int altFrame = -333;
    private Sprites painter;

    /**
     * Arguments after the sprite set are frame, alternate frame, action, x, y, shape, mode and
     * code; the box is moved by the frame's offset.
     */
    ShapeButton(Sprites sprites, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9) {
        this.painter = sprites;
        this.frame = n2;
        this.altFrame = n3;
        this.originX = n5 + this.painter.getOffsetX(this.frame);
        this.originY = n6 + this.painter.getOffsetY(this.frame);
        this.width = this.painter.getWidth(this.frame);
        this.height = this.painter.getHeight(this.frame);
        this.shape = n7;
        this.code = n9;
        this.mode = n8;
        this.action = n4;
    }

    /**
     * Arguments are action, x, y, width, height, shape, mode and code; frame stays -333, which
     * marks no frame.
     */
    ShapeButton(int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9) {
        this.originX = n3;
        this.originY = n4;
        this.width = n5;
        this.height = n6;
        this.shape = n7;
        this.code = n9;
        this.mode = n8;
        this.action = n2;
    }

    public final boolean hit(int n2, int n3, int n4) {
        if (this.visible) {
            // shape 0: rectangle, 1: circle, 2: ellipse
            boolean bl = false;
            if (this.shape == 0) {
                bl = n2 >= this.originX && n2 <= this.originX + this.width && n3 >= this.originY && n3 <= this.originY + this.height;
            } else if (this.shape == 1) {
                // The circle uses width as its diameter on both axes, so height plays no part.
                bl = (this.originX + this.width / 2 - n2) * (this.originX + this.width / 2 - n2) + (this.originY + this.width / 2 - n3) * (this.originY + this.width / 2 - n3) <= this.width * this.width / 4;
            } else if (this.shape == 2) {
                // Ellipse test multiplied through to stay in integers. For width 40 and height 20,
                // a point 20 to the right of centre gives 40000 - 40000 = 0, so the edge counts as
                // inside.
                bl = (this.originX + this.width / 2 - n2) * (this.originX + this.width / 2 - n2) * this.height / 2 * this.height / 2 + (this.originY + this.height / 2 - n3) * (this.originY + this.height / 2 - n3) * this.width / 2 * this.width / 2 - this.width / 2 * this.width / 2 * this.height / 2 * this.height / 2 <= 0;
            }
            if (bl) {
                if (n4 == 1 || n4 == 2) {
                    this.state = 1;
                }
                // Each case fires on one kind of event only. In gameMode 1, action 1 on the left
                // soft key fires on event 3. Other buttons in gameMode 1 fire on 1 or 2, as does
                // mode 56 in gameMode 6 or 13. Every other case fires on 3.
                boolean bl2 = (GameCanvas.gameMode == 1 && this.action == 1 && this.mode == SoftKeys.LEFT_KEY ? n4 == 3 : (n4 == 1 || n4 == 2) && (GameCanvas.gameMode == 1 || this.mode == 56 && (GameCanvas.gameMode == 13 || GameCanvas.gameMode == 6))) || n4 == 3 && GameCanvas.gameMode != 1 && (this.mode != 56 || GameCanvas.gameMode != 13 && GameCanvas.gameMode != 6);
                if (bl2) {
                    // A code other than -333 defers the action: GameCanvas keeps the code, action,
                    // mode and the time it was stored.
                    if (this.code != -333) {
                        GameCanvas.actionTime = System.currentTimeMillis();
                        GameCanvas.pendingAction = this.code;
                        GameCanvas.pendingParam = this.action;
                        GameCanvas.pendingMode = this.mode;
                    } else {
                        GameCanvas.command(this.action, this.mode);
                    }
                }
                // Any hit inside the shape returns true, even when no event fired, so callers stop
                // testing further widgets.
                return true;
            }
        }
        return false;
    }

    public final void draw(Graphics graphics) {
        this.paintFrame();
    }

    public final void paintFrame() {
        if (!this.visible) {
            return;
        }
        if (this.frame != -333) {
            int n2 = this.originX - this.painter.getOffsetX(this.frame);
            int n3 = this.originY - this.painter.getOffsetY(this.frame);
            int n4 = this.frame;
            if (this.state == 1 || this.state == 4) {
                n4 = this.altFrame;
            }
            if (this.code != -333 && GameCanvas.pendingAction == this.code) {
                // While this button's code is pending, bit 256 of GameCanvas.keyState() picks
                // between the alternate and normal frame.
                n4 = (GameCanvas.keyState() & 256L) != 0L ? this.altFrame : this.frame;
            }
            this.painter.drawFrame(GameBase.buffer, n4, n2, n3, 0, 0, 0);
        }
    }
}
