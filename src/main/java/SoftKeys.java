/**
 * Takes Config's soft key codes when this interface initializes; later changes aren't seen.
 */
interface SoftKeys {
    public static final int LEFT_KEY = Config.LEFT_SOFT_KEY;
    public static final int RIGHT_KEY = Config.RIGHT_SOFT_KEY;
}
