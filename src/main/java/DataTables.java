/**
 * Constant int lookup tables shared by every implementing class. The array references are final,
 * but their elements can still be changed, and every reader would then see the change.
 */
interface DataTables {
    public static final int[] KIND_TABLE = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 4, 2, 22, 4, 2, 2, 4, 3, 3, 3, 5, 4};
    public static final int[] GROUP_TABLE = new int[]{0, 15, 0, 15, 15, 0, 0, 0, 15, 15, 15, 4, 15, 15, 15, 15, 2, 15, 2, 15, 15, 15, 15, 2, 15, 15, 15, 2, 15, 15, 15, 15, 15, 15, 3, 15, 15, 2, 2, 15, 2, 15, 15, 15, 3, 15, 15, 15};
    public static final int[] LEVEL_TABLE = new int[]{1, 2, 3, 4, 5, 1, 2};
    public static final int[] ICON_TABLE = new int[]{12, 20, 13, 15, 18, 14};
}
