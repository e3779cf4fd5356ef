/**
 * Constant integer tables: 48 tile flags, seven types and seven weights of equal length, and three
 * ids.
 */
interface TileData {
    int[] tileFlags = {0, 15, 0, 15, 15, 0, 0, 0, 15, 15, 15, 4, 15, 15, 15, 15, 2, 15, 2, 15, 15, 15, 15, 2, 15, 15, 15, 2, 15, 15, 15, 15, 15, 15, 3, 15, 15, 2, 2, 15, 2, 15, 15, 15, 3, 15, 15, 15};
    int[] tileTypes = {1, 2, 3, 4, 5, 1, 2};
    int[] tileWeights = {12, 20, 13, 15, 20, 10, 21};
    int[] tileIds = {14, 17, 18};
}
