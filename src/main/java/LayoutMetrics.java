interface LayoutMetrics {
    /**
     * Measured in from the right and bottom edges of the Config size.
     */
    public static final int buttonLeft = (Config.configWidth - 20);
    public static final int bottomInset = (Config.configHeight - 60);
    public static final int bottomRow = (Config.configHeight - 20);
    public static final int halfWidth = (Config.configWidth >> 1);
    /**
     * Always 40, the gap between bottomInset and bottomRow, whatever the height.
     */
    public static final int span = LayoutMetrics.bottomRow - LayoutMetrics.bottomInset;
    public static final int innerWidth = (Config.configWidth - 30);
    public static final int halfHeightOffset = (Config.configHeight >> 1) - 10;
    /**
     * Centres a 198-wide block: half the leftover width, moved 2 units left.
     */
    public static final int sideGap = (((ScreenLayout.screenWidth - 198) / 2) - 5 + 3);
    public static final int centerTop = (ScreenLayout.screenHeight / 2 - 80);
    public static final int centerLower = ((ScreenLayout.screenHeight >> 1) + 44);
    public static final int unitSize = ScreenLayout.screenHalfWidth;
    public static final int halfUnit = (ScreenLayout.screenHalfWidth / 2);
    public static final int unitAndHalf = (ScreenLayout.screenHalfWidth + (ScreenLayout.screenHalfWidth / 2));
    public static final int cellSize = ScreenLayout.screenHalfWidth;
    public static final int bottomBar = (ScreenLayout.screenHeight - 14);
    /**
     * Adding zero keeps the value equal to screenHalfWidth.
     */
    public static final int unitSpacing = (ScreenLayout.screenHalfWidth + 0);
    public static final int lowerBar = (ScreenLayout.screenHeight - 27);
    public static final int topBar = (ScreenLayout.screenWidth - 18);
    /**
     * footerTop and footerRow hold the same value.
     */
    public static final int footerTop = (ScreenLayout.screenHeight - 18);
    public static final int footerRow = (ScreenLayout.screenHeight - 18);
}
