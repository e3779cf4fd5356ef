/**
 * Holds one public static boolean switch that stays true unless reassigned.
 */
final class FlagHolder {

    public static boolean enabled = true;
}
