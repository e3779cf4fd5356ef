import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Test helper: starts MicroEmulator without a window (large 240x320 device, records in memory) with this MIDlet. */
public class TestHost extends MIDlet {
    static TestHost midlet;

    /** Sets the emulator up once and returns the running MIDlet. */
    static synchronized TestHost start() {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                    "--appclassloader", "system", "TestHost"});
        }
        return midlet;
    }

    /** The display of the running MIDlet: GameDriver's start of GloftMIB3 ends this one. */
    static Display display() {
        start();
        return Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    protected void startApp() {
        midlet = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
