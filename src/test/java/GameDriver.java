import java.io.File;
import java.lang.reflect.Field;

/**
 * Test harness: starts the MIDlet GloftMIB3 in MicroEmulator without a window (large device,
 * records in memory, the JAD's properties), as the start command does, then holds its frame loop
 * and runs the frames on the test thread, so keys and frames follow each other in a fixed order.
 */
public class GameDriver {
    static Game game;

    /** Starts the game once per JVM (TestHost's emulator first, since a later start would end it). */
    static synchronized Game start() {
        if (game == null) {
            TestHost.start();
            String jad = new File("target/GloftMIB3.jad").exists() ? "target/GloftMIB3.jad" : "src/main/jad/GloftMIB3.jad";
            org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                    "--propertiesjad", jad, "--appclassloader", "system", "GloftMIB3"});
            game = GloftMIB3.gameCanvas;
            Config.paused = true;
            int seen;
            do {
                seen = Config.frameTimer;
                sleep(300);
            } while (seen != Config.frameTimer);
        }
        // Other tests replace these statics: Config's constructor the MIDlet, Route.reserve the 23
        // (silent) sound slots the boot made.
        Config.midlet = GloftMIB3.instance;
        try {
            Field f = Route.class.getDeclaredField("sounds");
            f.setAccessible(true);
            if (f.get(null) == null || ((Object[])f.get(null)).length != 23) {
                Route.reserve(23);
            }
            // An exit test ends the MIDlet, and with it the thread on which its display shows
            // screens: the thread is started again for the tests that follow.
            f = org.microemu.device.ui.EventDispatcher.class.getDeclaredField("cancelled");
            f.setAccessible(true);
            Field d = javax.microedition.lcdui.Display.class.getDeclaredField("eventDispatcher");
            d.setAccessible(true);
            Object events = d.get(Config.display);
            if (f.getBoolean(events)) {
                f.setBoolean(events, false);
                new Thread((Runnable)events).start();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return game;
    }

    /** Runs n frames as the loop does, without its waits. */
    static void frames(int n) {
        start();
        // The loop runs without gaps, so the pauses between test steps are not shown to the game.
        set("lastTime", new Long(System.currentTimeMillis()));
        for (int i = 0; i < n && Config.runState != -1; i++) {
            Config.latchKeys();
            game.renderFrame();
            Config.forceRepaint = false;
            Config.frameTimer++;
        }
    }

    /** Presses and releases a device key (Canvas key code, e.g. '5' or -5 fire, -6/-7 soft keys). */
    static void key(int keyCode) {
        start();
        game.keyPressed(keyCode);
        frames(1);
        game.keyReleased(keyCode);
        frames(1);
    }

    /** Runs frames until Game.state is s and no switch is pending; false after max frames. */
    static boolean until(int s, int max) {
        for (int i = 0; i < max; i++) {
            if (Game.state == s && !Game.switchPending) {
                return true;
            }
            frames(1);
        }
        return Game.state == s && !Game.switchPending;
    }

    /** Runs frames until no state switch or menu fade is pending (at most 20). */
    static void settle() {
        for (int i = 0; i < 20 && (Game.switchPending || getInt("cameraLimit") != 0 || getInt("menuPhase") != 0); i++) {
            frames(1);
        }
    }

    /**
     * Enters the main menu afresh (its rows rebuilt from the current fields). From a menu screen it
     * goes there directly; from anywhere else (boot, a level) it runs the boot again from state 1,
     * which reloads the menu art, and presses 5 on the title.
     */
    static void toMainMenu() {
        start();
        if (Game.state != 6 && !(Game.state >= 7 && Game.state <= 12 || Game.state == 19 || Game.state >= 30)) {
            Game.setActiveIndex(1);
            until(5, 3000);
            key('5');
        }
        // A box or a switch left open by an earlier test is dropped.
        set("dialogVisible", Boolean.FALSE);
        set("commandPending", Boolean.FALSE);
        set("cameraLimit", new Integer(0));
        Game.setActiveIndex(6);
        if (!until(6, 40)) {
            throw new IllegalStateException("main menu not reached from state " + Game.state);
        }
        settle();
    }

    /** Moves the cursor of the current list to the row holding text id, then confirms with fire. */
    static void choose(int id) {
        int[] rows = (int[])get("auxArray");
        int target = 0;
        while (target < getInt("itemCount") && (rows[target] & 0xFFFFFFF) != id) {
            target++;
        }
        // The main menu clamps its cursor; the other lists wrap.
        for (int i = 0; i < 12 && getInt("playerIndex") != target; i++) {
            key(Game.state == 6 && target < getInt("playerIndex") ? -1 : -2);
        }
        if (getInt("playerIndex") != target || (rows[target] & 0xFFFFFFF) != id) {
            throw new IllegalStateException("no row " + id + " in state " + Game.state);
        }
        key(-5);
        settle();
    }

    /** A static field of Game (any access), by name. */
    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(String name) {
        return ((Number)get(name)).intValue();
    }

    static boolean is(String name) {
        return ((Boolean)get(name)).booleanValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
