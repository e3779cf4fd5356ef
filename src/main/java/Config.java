/**
 * Soft key codes are mutable so they can be set before the interfaces that copy them load.
 */
final class Config {
    public static int LEFT_SOFT_KEY = -6;
    public static int RIGHT_SOFT_KEY = -7;
    public static boolean enabled = true;
}
