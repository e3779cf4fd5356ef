/**
 * Menu positions derived once, when the interface is initialized, from Game's width and height and
 * ScreenLayout's dimensions. menuSpan is always 40, because menuBottom minus menuGap cancels the
 * height. With gap 120, halfGap is 60 and doubleGap is 180, so doubleGap is 1.5 times gap, with
 * halfGap rounding down for odd values. hintRow and hintBaseY use the same expression.
 */
interface MenuLayout {
    int menuTop = Game.gameWidth() - 20;
    int menuGap = Game.gameHeight() - 60;
    int menuBottom = Game.gameHeight() - 20;
    int menuMidX = Game.gameWidth() >> 1;
    int menuSpan = menuBottom - menuGap;
    int menuLeft = Game.gameWidth() - 30;
    int menuCenterY = (Game.gameHeight() >> 1) - 10;
    int menuBoxX = (ScreenLayout.screenWidth - 150) / 2;
    int menuBoxY = ScreenLayout.screenHeight / 2 - 70;
    int menuTextY = (ScreenLayout.screenHeight >> 1) + 44;
    int gap = ScreenLayout.halfWidth;
    int halfGap = gap / 2;
    int doubleGap = gap + halfGap;
    int unitGap = gap;
    int bottomRow = ScreenLayout.screenHeight - 7;
    int pad = ScreenLayout.halfWidth;
    int footerRow = ScreenLayout.screenHeight - 20;
    int hintRow = ScreenLayout.screenHeight - 11;
    int hintX = ScreenLayout.screenWidth - 12;
    int hintBaseY = ScreenLayout.screenHeight - 11;
}
