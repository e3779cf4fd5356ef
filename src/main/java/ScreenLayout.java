/**
 * Screen geometry of the main version (a 240x320 portrait screen): the sizes and positions that
 * Game and the entity classes read. Values the code does not fix are placeholders that fit the
 * layout (marked "placeholder").
 */
interface ScreenLayout {
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    public static final int screenHalfWidth = screenWidth / 2;
    public static final int screenHalfHeight = screenHeight / 2;
    /**
     * Centre of the screen, where titles and wrapped text are centred.
     */
    public static final int centerX = screenHalfWidth;
    public static final int centerY = screenHalfHeight;
    /**
     * Soft-key corner labels: the right label's x (right-aligned, mirroring the left one at 4)
     * and the line the labels stand on.
     */
    public static final int cornerX = screenWidth - 4;
    public static final int cornerY = screenHeight;
    /**
     * Height of the scrolling text area that starts at y 30 (credits and captions).
     */
    public static final int creditsHeight = screenHeight - 60;
    /**
     * Wrap widths: scrolled text (scrollWidth), captions inside the panel (captionWidth, text at x 5), and
     * the help pages (textWidth).
     */
    public static final int scrollWidth = screenWidth - 20;
    public static final int captionWidth = screenWidth - 10;
    public static final int textWidth = screenWidth - 20;
    /**
     * Width of the caption panel at the top of the screen.
     */
    public static final int fullWidth = screenWidth;
    /**
     * Right edge for right-aligned values and bottom line of the results screen.
     */
    public static final int rightEdgeX = screenWidth - 10;
    public static final int bottomEdgeY = screenHeight;
    /**
     * Size of the camera view in the world: the screen below the 46-pixel status panel (the
     * tile view Route.setRect makes, where actors are drawn too).
     */
    public static final int VIEW_WIDTH = screenWidth;
    public static final int VIEW_HEIGHT = screenHeight - 46;
    /**
     * Half the view: subtracted from a point the camera centres on to get its corner.
     */
    public static final int halfMaxX = VIEW_WIDTH / 2;
    public static final int halfMaxY = VIEW_HEIGHT / 2;
    /**
     * How far left of and above the player the camera corner is put (y uses one and a half
     * times cameraOffsetY).
     */
    public static final int cameraOffsetX = screenHalfWidth;
    public static final int cameraOffsetY = 80;
    /**
     * Save notice (text 89), centred just below the 46-pixel status panel.
     */
    public static final int MESSAGE_X = screenHalfWidth;
    public static final int MESSAGE_Y = 56;
    /**
     * Help pager: row of the page counter and x of its left and right arrows.
     */
    public static final int pagerY = screenHeight - 20;
    public static final int leftArrowX = screenHalfWidth - 40;
    public static final int rightArrowX = screenHalfWidth + 40;
    /**
     * Target time in ms per level (7 levels) for the results screen (placeholder: 5 minutes).
     */
    public static final long[] levelDurations = {300000, 300000, 300000, 300000, 300000, 300000, 300000};
    /**
     * Tile and sprite size in pixels (maps are 20 pixels per tile).
     */
    public static final int tileSize = 20;
    public static final int spriteSize = 20;
    /**
     * Distance below the level top past which a falling object changes state (placeholder: one
     * screen).
     */
    public static final int bottomMargin = screenHeight;
    /**
     * (x, y) points a flying unit visits in turn, relative to the view (placeholder path).
     */
    public static final int[] chasePoints = {40, 100, 200, 100, 120, 60};
}
