/**
 * Derives fixed layout positions from Config's canvas size and ScreenLayout's screen size. Every
 * field is an implicitly static final interface constant, evaluated once when the interface is
 * first initialised, so later changes to those sizes are not reflected here.
 */
interface LayoutMetrics {
    public static final int buttonLeft = (Config.canvasWidth - 20);
    public static final int bottomInset = (Config.canvasHeight - 60);
    public static final int bottomRow = (Config.canvasHeight - 20);
    public static final int halfWidth = (Config.canvasWidth >> 1);
    /**
     * Always 40 whatever the canvas height, since (h - 20) - (h - 60) cancels h.
     */
    public static final int span = LayoutMetrics.bottomRow - LayoutMetrics.bottomInset;
    public static final int innerWidth = (Config.canvasWidth - 30);
    public static final int halfHeightOffset = (Config.canvasHeight >> 1) - 10;
    /**
     * With a 240-wide screen this gives (42 / 2) - 5 + 3 = 19; integer division drops the half
     * when the difference is odd.
     */
    public static final int sideGap = (((ScreenLayout.screenWidth - 198) / 2) - 5 + 3);
    public static final int centerTop = (ScreenLayout.screenHeight / 2 - 80);
    public static final int centerLower = ((ScreenLayout.screenHeight >> 1) + 44);
    public static final int unitSize = ScreenLayout.screenHalfWidth;
    public static final int halfUnit = (ScreenLayout.screenHalfWidth / 2);
    public static final int unitAndHalf = (ScreenLayout.screenHalfWidth + (ScreenLayout.screenHalfWidth / 2));
    public static final int cellSize = ScreenLayout.screenHalfWidth;
    public static final int bottomBar = (ScreenLayout.screenHeight - 14);
    public static final int unitSpacing = (ScreenLayout.screenHalfWidth + 0);
    public static final int lowerBar = (ScreenLayout.screenHeight - 27);
    public static final int topBar = (ScreenLayout.screenWidth - 18);
    public static final int footerTop = (ScreenLayout.screenHeight - 18);
    /**
     * Same value as footerTop; both sit 18 above the screen's bottom edge.
     */
    public static final int footerRow = (ScreenLayout.screenHeight - 18);
    /**
     * Main menu (state 6): the extras entry and the logo frame's y (placeholders that fit the
     * 240x320 layout).
     */
    public static final int EXTRAS_X = ScreenLayout.screenHalfWidth;
    /**
     * For a 320-high screen the extras entry sits at y 280.
     */
    public static final int EXTRAS_Y = (ScreenLayout.screenHeight - 40);
    public static final int LOGO_Y = 50;
    /**
     * Offset of the first list row and the row pitch of drawList.
     */
    public static final int LIST_TOP = 0;
    public static final int LIST_ROW_HEIGHT = 36;
}
