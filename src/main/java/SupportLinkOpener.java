/**
 * Asks the MIDlet platform to open the address in the app property URL-SUPPORT, or a fixed address
 * when it is missing or "0", then sleeps one second and ignores any error.
 */
final class SupportLinkOpener implements Runnable {
    SupportLinkOpener(final Game game) {

    }

    @Override
    public final void run() {
        try {
            String url;
            if ((url = Config.midlet.getAppProperty("URL-SUPPORT")) == null || url.equals("0")) {
                url = "http://ads.publisher.example/redir/?from=MIB3&op=BFLL&ctg=SUPPORT";
            }
            Config.midlet.platformRequest(url);
            Thread.sleep(1000L);
        } catch (Exception ex) {
            // Ignored
        }
    }
}
