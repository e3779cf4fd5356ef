/**
 * Panel width is 212/240 of screen width; top sits 10 above bottom.
 */
interface PanelMetrics {
    public static final int panelWidth = (212 * ScreenLayout.screenWidth) / 240;
    public static final int panelTop = (ScreenLayout.screenHeight - 10);
}
