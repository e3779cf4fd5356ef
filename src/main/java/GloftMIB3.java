/*
 * Java ME MIDlet entry point. startApp builds and initialises the game canvas only on first start
 * and resumes it on every start. pauseApp saves state and marks the game paused. destroyApp sets
 * run state −1 once a canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMIB3
extends MIDlet {
    public static GloftMIB3 instance;
    public static Game gameCanvas;

    public GloftMIB3() {
        instance = this;
    }

    public final void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new Game(this, Display.getDisplay(this));
            gameCanvas.init();
        }
        gameCanvas.resume();
    }

    public final void pauseApp() {
        Config.saveState();
        Config.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            Config.runState = -1;
        }
    }
}
