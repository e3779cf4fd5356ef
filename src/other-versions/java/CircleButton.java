/*
 * Maps touches on a round sprite pad to numeric key codes and draws the pad with the pressed
 * direction highlighted. The hit circle is wider than the sprite by a third of its width on each
 * side. On event 1 or 2, the offset from the centre becomes a key code, either eight-way (mode 0)
 * or four-way (mode 1), and is passed to GameCanvas.command(1, key). Drawing reads GameCanvas.key
 * to choose the overlay frame.
 */
import javax.microedition.lcdui.Graphics;

final class CircleButton
extends Widget {
    private int originX;
    private int originY;
    private int size;
    private Sprites painter;
    private int frame = -333;
    private int frameBase = -333;
    private int mode = 0;

    CircleButton(Sprites sprites, int n2, int n3, int n4, int n5, int n6) {
        this.painter = sprites;
        this.frame = n2;
        this.frameBase = n3;
        // For a 60-pixel-wide frame the margin is 20, so the hit box starts 20 pixels up and left
        // and is 100 pixels across.
        int n7 = this.painter.getWidth(this.frame) / 3;
        this.originX = n4 + this.painter.getOffsetX(this.frame) - n7;
        this.originY = n5 + this.painter.getOffsetY(this.frame) - n7;
        this.size = this.painter.getWidth(this.frame) + (n7 << 1);
        this.mode = n6;
    }

    public final boolean hit(int n2, int n3, int n4) {
        // The point counts as inside when its squared distance from the box centre is at most
        // (size/2)², kept in integers.
        if (this.visible && (this.originX + this.size / 2 - n2) * (this.originX + this.size / 2 - n2) + (this.originY + this.size / 2 - n3) * (this.originY + this.size / 2 - n3) <= this.size * this.size / 4) {
            if (n4 == 1 || n4 == 2) {
                this.state = 1;
                int n5 = n2 - (this.originX + this.size / 2);
                int n6 = n3 - (this.originY + this.size / 2);
                // Map the direction from the pad's centre to a numeric key code (49-57)
                int n7 = -333;
                if (n5 == 0) {
                    n7 = n6 > 0 ? 56 : 50;
                } else if (n6 == 0) {
                    n7 = n5 > 0 ? 54 : 52;
                } else if (this.mode == 0) {
                    // |dy/dx| in 8.8 fixed point. At most 147 (about tan 30°) is horizontal, and
                    // 443 or more (about tan 60°) is vertical. Between those limits it is a
                    // diagonal; dx 10, dy -10 gives 256, so up-right, key 51.
                    int n8 = (n6 << 8) / n5;
                    if (n8 < 0) {
                        n8 = -n8;
                    }
                    n7 = n8 <= 147 ? (n5 > 0 ? 54 : 52) : (n8 >= 443 ? (n6 > 0 ? 56 : 50) : (n5 > 0 ? (n6 > 0 ? 57 : 51) : (n6 > 0 ? 55 : 49)));
                } else if (this.mode == 1) {
                    // Ratio in thousandths: below 1000 is horizontal, otherwise vertical, so only
                    // the four keys 50, 52, 54 and 56 occur.
                    int n9 = n6 * 1000 / n5;
                    if (n9 < 0) {
                        n9 = -n9;
                    }
                    n7 = n9 < 1000 ? (n5 > 0 ? 54 : 52) : (n6 > 0 ? 56 : 50);
                }
                GameCanvas.command(1, n7);
            }
            return true;
        }
        return false;
    }

    public final void draw(Graphics graphics) {
        if (!this.visible) {
            return;
        }
        if (this.frame != -333) {
            int n2 = this.painter.getWidth(this.frame) / 3;
            // Undoes the margin and offset added in the constructor, so the sprite lands at the
            // position first given.
            int n3 = this.originX - this.painter.getOffsetX(this.frame) + n2;
            int n4 = this.originY - this.painter.getOffsetY(this.frame) + n2;
            this.painter.drawFrame(GameBase.buffer, this.frame, n3, n4, 0, 0, 0);
            if ((this.state == 1 || this.state == 4) && this.mode == 0) {
                if (GameCanvas.key >= 49 && GameCanvas.key <= 57) {
                    // Frames follow the keypad order from frameBase: key 49 uses frameBase and key
                    // 57 uses frameBase + 8.
                    int n5 = this.frameBase + (GameCanvas.key - 49);
                    this.painter.drawFrame(GameBase.buffer, n5, n3, n4, 0, 0, 0);
                } else if (GameCanvas.key >= 50 && GameCanvas.key <= 56) {
                    int n6 = this.frameBase + (GameCanvas.key - 50) / 2;
                    this.painter.drawFrame(GameBase.buffer, n6, n3, n4, 0, 0, 0);
                }
            }
        }
    }
}
