/**
 * Per-object-type tables of the main version: which fields a saved actor keeps, which sprite slot
 * an opcode needs, and the link-slot layout that load opcode 37 builds. The level data that
 * filled these tables is not known: the values are the plainest ones that make the code work.
 */
interface MapData {
    /**
     * Save flags per object type (types 0 to 88): which field groups serializeObject writes
     * and loadWorld reads back. Every type keeps 0x12, the example value of the code: its
     * position (0x2) and its fields 16 and 17 (0x10).
     */
    public static final short[] objectFlags = {
        0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12,
        0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12,
        0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12,
        0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12,
        0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12,
        0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12,
        0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12,
        0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12,
        0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12, 0x12
    };
    /**
     * Sprite slot (0 to 74) each level opcode needs, -1 for none. Empty: no opcode asks for a
     * slot of its own, only the slots markReachableOpcodes always sets are loaded.
     */
    public static final int[] OPCODE_SLOTS = {};
    /**
     * Number of object types; the link tables have rows for types -14 to rowCount - 1.
     */
    public static final int rowCount = 89;
    /**
     * Two widths per link group (slots in table A, slots in table B): five groups of one slot
     * (the entity code reads groups 1 to 4).
     */
    public static final int[] widths = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * (type, base in table A, base in table B) triples; none, so every type starts at 0.
     */
    public static final int[] entries = {};
    /**
     * Types that have link group g, in rowTiles[g + 1]: every type has all five groups.
     */
    public static final int[] allTypes = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
        26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49,
        50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73,
        74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88
    };
    public static final int[][] rowTiles = {{}, allTypes, allTypes, allTypes, allTypes, allTypes};
}
