/**
 * Exposes one constant that is the negation of FlagHolder.enabled, fixed when the interface
 * initialises.
 */
interface RuntimeFlags {
    static boolean profilingDisabled = !FlagHolder.enabled;
}
