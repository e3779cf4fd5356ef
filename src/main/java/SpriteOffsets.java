/**
 * A constant table of ten integer offsets, read by index.
 */
interface SpriteOffsets {
    int[] offsets = {6, 2, 4, 0, 5, 6, 8, 10, 2, 4};
}
