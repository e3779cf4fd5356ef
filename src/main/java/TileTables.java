/**
 * Constant int lookup tables read by index; as interface fields they are implicitly public, static
 * and final.
 */
interface TileTables {
    /**
     * Priority of each sound track, indexed by track id: a lower value takes the channel over.
     */
    int[] trackPriorities = {
        1, 1, 1, 1, 1,
        1, 1, 1, 1,
        2, 3, 4,
        2,
        22,
        4, 2,
        2, 4, 3,
        3, 3, 5, 4
    };

    /**
     * One flag value per tile type from 0 to 47, grouped by the range notes; an index outside that
     * range throws.
     */
    int[] tileFlags = {
        0, 15, 0, 15, 15, 0, 0, 0, 15,          /* 0-8   */
        15, 15, 4, 15,                          /* 9-12  */
        15, 15, 15, 2, 15,                      /* 13-17 */
        2, 15, 15,                              /* 18-20 */
        15, 15, 2, 15, 15, 15, 2, 15,           /* 21-28 */
        15, 15, 15, 15, 15, 3, 15, 15,          /* 29-36 */
        2, 2, 15, 2,                            /* 37-40 */
        15, 15, 15, 3, 15, 15, 15               /* 41-47 */
    };

    /**
     * Seven entries, valid indexes 0 to 6.
     */
    int[] levelTracks = {1, 2, 3, 4, 5, 1, 2};

    /**
     * Six entries, valid indexes 0 to 5.
     */
    int[] gateIds = {12, 20, 13, 15, 18, 14};
}
