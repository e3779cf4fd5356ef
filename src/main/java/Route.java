import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An instance is the animation player of an entity (record slot 10): an animation of a sprite, its
 * current step, and where and how it is drawn. The statics are the tile-layer engine (layer maps
 * drawn with a tileset sprite, one tile per sprite frame) and the sound channels (MMAPI players).
 */
public class Route {

    /** Per layer: [0] columns, [1] rows, [5] width and [6] height in pixels, [13] origin x, [14] origin y. */
    public static int[][] layerStates = new int[2][15];

    /** Back buffer of the view for layer 0, and its Graphics; made by setRect. */
    public static Image[][] backgrounds = new Image[2][1];
    public static Graphics[][] frameBuffers = new Graphics[2][1];

    private static byte[][] maps = new byte[2][];
    private static Sprite[] tilesets = new Sprite[2];
    private static int viewWidth, viewHeight, tileWidth, tileHeight;

    /** Master volume, 0-100. */
    public static int volume;

    private static Player[] sounds;
    private static boolean[] loaded;
    private static Player[] channels = new Player[2];

    public Sprite graph;
    public int x, y, direction, variant, animation, frame;
    /** Ticks to wait before the animation starts to move. */
    public int delay;
    private int ticks;
    private boolean loop, running;

    public Route(Sprite graph) {
        this.graph = graph;
    }

    /** Starts animation at step 0; loop repeats it, otherwise it stops on its last step. */
    public void setAnimation(int animation, boolean loop) {
        this.animation = animation;
        this.loop = loop;
        reset();
    }

    public void reset() {
        frame = 0;
        ticks = 0;
        running = true;
    }

    public void setStep(int step) {
        frame = step;
        ticks = 0;
    }

    public boolean isRunning() {
        return running;
    }

    /** Sprite frame shown now. */
    public int getId() {
        return graph.frameAt(animation, frame);
    }

    /** Advances by n game ticks; each step lasts the ticks of the sprite data (at least 1). */
    public void update(int n) {
        if (delay > 0) {
            delay -= n;
            return;
        }
        ticks += n;
        while (running && ticks >= stepTicks()) {
            ticks -= stepTicks();
            if (frame + 1 < graph.getFrameCount(animation)) {
                frame++;
            } else if (loop) {
                frame = 0;
            } else {
                running = false;
            }
        }
    }

    private int stepTicks() {
        int[] a = animation >= 0 && animation < graph.animations.length ? graph.animations[animation] : null;
        return a != null && 5 * frame + 1 < a.length && a[5 * frame + 1] > 0 ? a[5 * frame + 1] : 1;
    }

    /** Draws the current step at (x, y) with flags direction in palette variant. */
    public void render() {
        graph.updateSlot(variant);
        graph.drawFrame(Config.graphics, animation, frame, x, y, direction, 0, 0);
    }

    // --- tile layers ---

    /** View size in pixels (drawn at the bottom of the screen) and tile size; makes the view's back buffer. */
    public static void setRect(int viewW, int viewH, int tileW, int tileH) {
        viewWidth = viewW;
        viewHeight = viewH;
        tileWidth = tileW;
        tileHeight = tileH;
        backgrounds[0][0] = Image.createImage(viewW, viewH);
        frameBuffers[0][0] = backgrounds[0][0].getGraphics();
    }

    /**
     * Sets layer up from a header (s16 columns, s16 rows), a map (one byte per tile, row by row) and a
     * tileset whose frame t is tile t. The other arguments are not needed by this engine.
     */
    public static void setupLayer(int layer, byte[] header, byte[] map, byte[] extra, Sprite tileset, boolean b, int n, int p, int q) {
        int[] s = layerStates[layer];
        s[0] = Config.readShort(header, 0);
        s[1] = Config.readShort(header, 2);
        s[5] = s[0] * tileWidth;
        s[6] = s[1] * tileHeight;
        maps[layer] = map;
        tilesets[layer] = tileset;
    }

    /** Frees layer's map and tileset, and with release its back buffer. */
    public static void clearLayer(int layer, boolean release) {
        maps[layer] = null;
        tilesets[layer] = null;
        if (release) {
            backgrounds[layer][0] = null;
            frameBuffers[layer][0] = null;
        }
    }

    public static int tileAt(int layer, int col, int row) {
        return maps[layer][row * layerStates[layer][0] + col] & 0xFF;
    }

    /** Map pixel (x, y) is drawn at the top left corner of the view. */
    public static void setLayerOrigin(int layer, int x, int y) {
        layerStates[layer][13] = x;
        layerStates[layer][14] = y;
    }

    /** World y minus this is the screen y: the origin less the view's top on the screen. */
    public static int layerOffsetY(int layer) {
        return layerStates[layer][14] - (Config.canvasHeight - viewHeight);
    }

    /** Draws the tiles of layer inside the view, the view's top left at (x0, top). */
    public static void drawLayer(Graphics g, int layer, int top, int x0) {
        int[] s = layerStates[layer];
        if (maps[layer] == null || tilesets[layer] == null) {
            return;
        }
        for (int r = Math.max(0, s[14] / tileHeight); r < s[1] && r * tileHeight - s[14] < viewHeight; r++) {
            for (int c = Math.max(0, s[13] / tileWidth); c < s[0] && c * tileWidth - s[13] < viewWidth; c++) {
                tilesets[layer].drawFrame(g, tileAt(layer, c, r), x0 + c * tileWidth - s[13], top + r * tileHeight - s[14], 0, 0, 0);
            }
        }
    }

    // --- sound channels ---

    public static void reserve(int n) {
        sounds = new Player[n];
        loaded = new boolean[n];
    }

    public static void setVolume(int vol) {
        volume = vol;
    }

    public static boolean isLoaded(int id) {
        return loaded[id];
    }

    /**
     * Loads item id of pack as a sound (sample when sample is set, else MIDI). It never throws: bad
     * data, an empty item or a missing pack leave the sound silent, but loaded.
     */
    public static void load(String pack, int id, boolean sample) {
        loaded[id] = true;
        try {
            Config.loadResource(pack);
            byte[] data = Config.readBlock(id);
            Config.closePack();
            if (data.length > 0) {
                Player p = Manager.createPlayer(new ByteArrayInputStream(data), sample ? "audio/x-wav" : "audio/midi");
                p.realize();
                p.prefetch();
                sounds[id] = p;
            }
        } catch (Exception e) {
        }
    }

    public static void unload(int id) {
        if (sounds[id] != null) {
            sounds[id].close();
            sounds[id] = null;
        }
        loaded[id] = false;
    }

    /** Plays sound id loops times on channel at vol percent of the master volume; the game weighs priority before. */
    public static void play(int channel, int id, int loops, int vol, int priority) {
        stop(channel);
        channels[channel] = sounds[id];
        if (sounds[id] == null) {
            return;
        }
        try {
            sounds[id].setLoopCount(loops);
            VolumeControl v = (VolumeControl)sounds[id].getControl("VolumeControl");
            if (v != null) {
                v.setLevel(vol * volume / 100);
            }
            sounds[id].setMediaTime(0);
            sounds[id].start();
        } catch (Exception e) {
        }
    }

    public static void stop(int channel) {
        if (channels[channel] != null) {
            try {
                channels[channel].stop();
            } catch (MediaException e) {
            }
        }
    }

    /** Stops channel and forgets its player. */
    public static void releaseSlot(int channel) {
        stop(channel);
        channels[channel] = null;
    }

    public static Object getPlayer(int channel) {
        return channels[channel];
    }

    /** State of the channel's player (Player.STARTED = 400), 0 without one. */
    public static int getState(int channel) {
        return channels[channel] != null ? channels[channel].getState() : 0;
    }

    public static boolean isPlaying(int channel) {
        return getState(channel) == Player.STARTED;
    }

    /** Per-frame sound work: the players keep their own state, so there is none. */
    public static void update() {
    }
}
