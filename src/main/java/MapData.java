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
     * Sprite slot (0 to 74) each level opcode (entity type 0 to 88) needs, -1 for none: the hero
     * draws with slot 1, the elevator (13) with slot 7 (whose marking also loads its child marker
     * slot 18), and the rest of the drawn types with the slot of their own number. Zones (2, 3,
     * 17) are not drawn. Records made at run time use slots markReachableOpcodes always loads:
     * projectiles (88) slot 9.
     */
    public static final int[] OPCODE_SLOTS = {
         1,  2, -1, -1,  4, -1,  6, -1,  8, -1, 16, 11, 12,  7, -1, 15, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 32, 33, -1, -1, 36, -1, -1, -1,
        -1, -1, 42, -1, -1, 45, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 56, -1, -1, -1,
        -1, -1, 62, -1, -1, -1, -1, 67, -1, -1, 70, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, 64,  9
    };
    /**
     * Number of object types; the link tables have rows for types -14 to rowCount - 1.
     */
    public static final int rowCount = 89;
    /**
     * Two widths per link group (slots in table A, ints in table B). Fifteen groups make the
     * table rows 16 bytes wide, so getGridValueA/B(type, k) read group k - 1's base for k 1 to
     * 15 and the row total (the length of e[8] and e[6]) for k 16. Each group is one link; the
     * first group also holds 8 ints (the per-type values the entity code keeps in e[6]).
     */
    public static final int[] widths = {1, 8, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0,
        1, 0, 1, 0, 1, 0, 1, 0, 1, 0};
    /**
     * (type, base in table A, base in table B) triples: the hero's ints start after 32 more
     * (e[6] of 40: the HUD and triggers read up to index 36).
     */
    public static final int[] entries = {0, 0, 32};
    /**
     * Types that have link group g, in rowTiles[g + 1]: every type, also the negative ones made
     * at run time, has all fifteen groups.
     */
    public static final int[] allTypes = {
        -14, -13, -12, -11, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1,
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
        26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49,
        50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73,
        74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88
    };
    public static final int[][] rowTiles = {{}, allTypes, allTypes, allTypes, allTypes, allTypes, allTypes,
        allTypes, allTypes, allTypes, allTypes, allTypes, allTypes, allTypes, allTypes, allTypes};
}
