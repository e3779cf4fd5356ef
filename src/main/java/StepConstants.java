interface StepConstants {

    /**
     * A fixed table of ten step values, indexed from zero.
     */
    public static final int cycleSteps[] = {6, 2, 4, 0, 5, 6, 8, 10, 2, 4};
}
