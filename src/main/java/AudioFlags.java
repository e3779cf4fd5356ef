/**
 * muted is the inverse of Config.enabled, read once when this interface initializes.
 */
interface AudioFlags {
    public static final boolean muted = !Config.enabled;
}
