/**
 * One constant table of ten step values, shared by implementing classes.
 */
interface FrameTable {
    public static final int[] FRAME_STEPS = new int[]{6, 2, 4, 0, 5, 6, 8, 10, 2, 4};
}
