import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite read from one item of a resource pack: palettes, frames made of filled rectangles and
 * animations. The font (sprite slot 77) is a Sprite too: it draws text with the MIDP system font,
 * its palette choosing the colour.
 *
 * Data (little-endian): u8 version; u8 P; P x {u8 C; C x u32 ARGB} (colour 0 transparent);
 * u16 F; F x {s16 ox, s16 oy, u16 w, u16 h, u8 R; R x {s16 x, s16 y, u16 w, u16 h, u8 colour}};
 * u16 A; A x {u8 N; N x {u16 frame, u8 ticks, s8 dx, s8 dy, u8 flags}}.
 * Draw flags: bit 0 flips horizontally, bit 1 vertically.
 */
public class Sprite {

    /** Height of the text given to the last measure call. */
    public static int textHeight;

    /** The HUD sets both to -1 after drawNumber; numbers drawn with the system font keep no cache. */
    public static int cacheKeyA, cacheKeyB;

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // palettes[p][c] = ARGB colour c of palette p
    int[][] palettes = new int[0][];
    // frames[f] = {ox, oy, w, h, then x, y, w, h, colour for each rectangle}
    int[][] frames = new int[0][];
    // animations[a] = {frame, ticks, dx, dy, flags for each step}
    int[][] animations = new int[0][];

    private int palette;
    private int tint;
    // Bit p is set while palette p is built
    private int builtParts;

    private byte[] data;
    private int pos;

    /** Reads the sprite data at offset; bad or short data leaves an empty sprite. */
    public void setData(byte[] data, int offset) {
        this.data = data;
        pos = offset + 1;
        try {
            int[][] p = new int[next(1)][];
            for (int i = 0; i < p.length; i++) {
                p[i] = new int[next(1)];
                for (int c = 0; c < p[i].length; c++) {
                    p[i][c] = next(4);
                }
            }
            int[][] f = new int[next(2)][];
            for (int i = 0; i < f.length; i++) {
                int ox = (short)next(2), oy = (short)next(2), w = next(2), h = next(2);
                f[i] = new int[4 + 5 * next(1)];
                f[i][0] = ox;
                f[i][1] = oy;
                f[i][2] = w;
                f[i][3] = h;
                for (int k = 4; k < f[i].length; k += 5) {
                    f[i][k] = (short)next(2);
                    f[i][k + 1] = (short)next(2);
                    f[i][k + 2] = next(2);
                    f[i][k + 3] = next(2);
                    f[i][k + 4] = next(1);
                }
            }
            int[][] a = new int[next(2)][];
            for (int i = 0; i < a.length; i++) {
                a[i] = new int[5 * next(1)];
                for (int k = 0; k < a[i].length; k += 5) {
                    a[i][k] = next(2);
                    a[i][k + 1] = next(1);
                    a[i][k + 2] = (byte)next(1);
                    a[i][k + 3] = (byte)next(1);
                    a[i][k + 4] = next(1);
                }
            }
            palettes = p;
            frames = f;
            animations = a;
        } catch (RuntimeException e) {
        }
        this.data = null;
    }

    private int next(int bytes) {
        int v = 0;
        for (int i = 0; i < bytes; i++) {
            v |= (data[pos++] & 0xFF) << 8 * i;
        }
        return v;
    }

    /** Data part index (the four parts of sprite 1): rectangle frames draw without it. */
    public void setData(int index, byte[] data) {
    }

    /** The glyph map: text is drawn with the system font, which needs none. */
    public void loadData(short[] map) {
    }

    /** Builds palette pal for frames first..last (-1 = all); rectangles need no cache, so this marks it built. */
    public void addLayer(int pal, int first, int last, int unused) {
        builtParts |= 1 << pal;
    }

    /** Finishing after the build: rectangles keep no raw data to drop. */
    public void finishBuild(boolean finish) {
    }

    public void release() {
        palettes = new int[0][];
        frames = new int[0][];
        animations = new int[0][];
        builtParts = 0;
    }

    public void releasePart(int pal, int unused) {
        builtParts &= ~(1 << pal);
    }

    public boolean isPartLoaded(int pal) {
        return (builtParts & 1 << pal) != 0;
    }

    /** Global sprite mode, set once at start; rectangle sprites have one mode only. */
    public static void setTileMode(int mode) {
    }

    /** Global text timing, set once the font is built; the system font needs none. */
    public static void initTiming(int first, int ticks) {
    }

    /** Selects the font's glyph animation; system-font text has none. */
    public void selectAnimation(int anim) {
    }

    /** Selects the palette of the following draw calls. */
    public void updateSlot(int p) {
        palette = p;
    }

    public int getSlot() {
        return palette;
    }

    /** Tints the sprite with palette t (0 = no tint), whatever palette is selected. */
    public void applyTint(int t) {
        tint = t;
    }

    private int[] colours() {
        int p = tint > 0 ? tint : palette;
        return p < palettes.length ? palettes[p] : palettes.length > 0 ? palettes[0] : new int[0];
    }

    /** Draws frame at (x, y) + (ox, oy); a frame out of range draws nothing. */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        if (frame < 0 || frame >= frames.length) {
            return;
        }
        int[] f = frames[frame], c = colours();
        // Art is drawn as images, which leave the caller's colour as it was.
        int colour = g.getColor();
        for (int k = 4; k < f.length; k += 5) {
            if (f[k + 4] == 0 || f[k + 4] >= c.length) {
                continue;
            }
            int rx = f[0] + f[k], ry = f[1] + f[k + 1];
            if ((flags & 1) != 0) {
                rx = -rx - f[k + 2];
            }
            if ((flags & 2) != 0) {
                ry = -ry - f[k + 3];
            }
            g.setColor(c[f[k + 4]]);
            g.fillRect(x + ox + rx, y + oy + ry, f[k + 2], f[k + 3]);
        }
        g.setColor(colour);
    }

    /** Draws step aframe of animation anim, with the step's offset and flips. */
    public void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int ox, int oy) {
        if (anim < 0 || anim >= animations.length || aframe < 0 || 5 * aframe >= animations[anim].length) {
            return;
        }
        int[] a = animations[anim];
        int k = 5 * aframe;
        drawFrame(g, a[k], x + ((flags & 1) != 0 ? -a[k + 2] : a[k + 2]), y + ((flags & 2) != 0 ? -a[k + 3] : a[k + 3]), flags ^ a[k + 4], ox, oy);
    }

    /** Steps in animation anim, at least 1. */
    public int getFrameCount(int anim) {
        return anim >= 0 && anim < animations.length && animations[anim].length > 0 ? animations[anim].length / 5 : 1;
    }

    /** Frame shown at step aframe of animation anim, or -1. */
    public int frameAt(int anim, int aframe) {
        return anim >= 0 && anim < animations.length && aframe >= 0 && 5 * aframe < animations[anim].length ? animations[anim][5 * aframe] : -1;
    }

    /** Rectangles of frame, 0 if there is no such frame. */
    public int rectCount(int frame) {
        return frame >= 0 && frame < frames.length ? (frames[frame].length - 4) / 5 : 0;
    }

    public int getFrameWidth(int frame) {
        return frame >= 0 && frame < frames.length ? frames[frame][2] : 0;
    }

    public int getFrameHeight(int frame) {
        return frame >= 0 && frame < frames.length ? frames[frame][3] : 0;
    }

    // --- text ---

    /** Line height of the text (the system font has one for every index). */
    public int getLineHeight(int i) {
        return font.getHeight();
    }

    /**
     * Draws one line in colour 1 of the palette with a black outline, so it reads on light and dark
     * panels, and leaves the caller's colour; RIGHT wins over HCENTER, VCENTER centres the line.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        int[] c = colours();
        int colour = g.getColor();
        g.setFont(font);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(s);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(s) >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
        }
        g.setColor(0);
        for (int k = 0; k < 4; k++) {
            g.drawString(s, x + (k == 0 ? -1 : k == 1 ? 1 : 0), y + (k == 2 ? -1 : k == 3 ? 1 : 0), Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(c.length > 1 ? c[1] : 0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(colour);
    }

    /** Draws text with '\n' line breaks; the anchor places the whole block. */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawWrapped(g, s, wrapText(s, Integer.MAX_VALUE, false), x, y, 0, -1, anchor, -1);
    }

    /**
     * Draws lineCount lines (-1 = all) of a wrapText layout from firstLine, stacked from y, showing
     * only the characters before charLimit (-1 = all).
     */
    public void drawWrapped(Graphics g, String s, short[] layout, int x, int y, int firstLine, int lineCount, int anchor, int charLimit) {
        int lines = layout[0] - firstLine, h = font.getHeight();
        if (lineCount >= 0 && lineCount < lines) {
            lines = lineCount;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * h >> 1;
        }
        for (int k = firstLine; k < firstLine + lines; k++, y += h) {
            int end = layout[1 + 3 * k];
            if (charLimit >= 0 && end > charLimit) {
                end = charLimit;
            }
            if (end > layout[3 + 3 * k]) {
                drawString(g, s.substring(layout[3 + 3 * k], end), x, y, anchor & ~(Graphics.BOTTOM | Graphics.VCENTER));
            }
        }
    }

    /**
     * Lays s out in lines of at most width pixels, breaking at spaces and at '\n': [0] = line count,
     * then per line k: [1+3k] end index (exclusive), [2+3k] width, [3+3k] start index.
     */
    public short[] wrapText(String s, int width, boolean unused) {
        int len = s.length(), lines = 0, start = 0;
        short[] layout = new short[4 + 3 * len];
        while (true) {
            int end = start, space = -1, w = 0;
            while (end < len && s.charAt(end) != '\n' && (space < 0 || w + font.charWidth(s.charAt(end)) <= width)) {
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                w += font.charWidth(s.charAt(end++));
            }
            if (end < len && s.charAt(end) != '\n' && s.charAt(end) != ' ') {
                end = space;
            }
            layout[1 + 3 * lines] = (short)end;
            layout[2 + 3 * lines] = (short)font.substringWidth(s, start, end - start);
            layout[3 + 3 * lines] = (short)start;
            lines++;
            if (end >= len) {
                break;
            }
            start = end + 1;
        }
        layout[0] = (short)lines;
        return layout;
    }

    /** Returns s with '\n' at the places where it wraps at width. */
    public String wrapText(String s, int width) {
        short[] layout = wrapText(s, width, false);
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < layout[0]; k++) {
            sb.append(k > 0 ? "\n" : "").append(s.substring(layout[3 + 3 * k], layout[1 + 3 * k]));
        }
        return sb.toString();
    }

    /** Leaves the height of s (its given layout, or its '\n' lines) in textHeight. */
    public void measure(String s, short[] layout) {
        textHeight = (layout != null ? layout[0] : wrapText(s, Integer.MAX_VALUE, false)[0]) * font.getHeight();
    }

    /** Draws value in decimal (anchor 0 = TOP|LEFT). */
    public void drawNumber(Graphics g, int value, int radix, int pad, int x, int y, int anchor, boolean unused) {
        drawString(g, Integer.toString(value, radix), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Ends a batch of text; system-font text is not batched. */
    public void endBatch() {
    }

    public void resetBatch() {
    }
}
