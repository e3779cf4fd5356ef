/**
 * Opens GameCanvas.url through the MIDlet's platformRequest unless it is null or "0", then sleeps
 * 200 ms; any exception ends the run quietly.
 */
final class PlatformRequestTask
implements Runnable {
    PlatformRequestTask(GameCanvas gameCanvas) {
    }

    public final void run() {
        try {
            if (null != GameCanvas.url && !GameCanvas.url.equals("0")) {
                GameBase.midlet.platformRequest(GameCanvas.url);
            }
            Thread.sleep(200L);
        }
        catch (Exception exception) {
            return;
        }
    }
}
