/**
 * Sets the bar width to 212/240 of the screen width, and the bar's row 10 above the screen height.
 */
interface HudLayout {
    int barWidth = 212 * ScreenLayout.screenWidth / 240;
    int barY = ScreenLayout.screenHeight - 10;
}
