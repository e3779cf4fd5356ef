/**
 * Walks the items in a three-by-three block of Actor.gridCells, then the items of
 * Actor.overflowList, one per call to next, and returns null once both are used up. setOrigin
 * picks the block from a point, clamps it to the grid and calls reset, so it must run before next.
 * Between calls, next keeps its place in currentCol, currentRow, itemIndex and phase: phase 0
 * scans the block row by row, phase 1 reads the overflow list, and phase 2 returns null until
 * reset.
 */
final class GridCellIterator extends TaskHandler {

    private int startCol;
    private int startRow;
    private int endCol;
    private int endRow;
    private int currentCol;
    private int currentRow;
    private int itemIndex;
    private int phase;

    public GridCellIterator() {
    }

    public final void setOrigin(int x, int y) {
        // The +1 and -1 cancel. With gridSize 32 and x 50, col is 2, so columns 1 to 3 are
        // scanned, starting at the point's own cell.
        int col = (x / Actor.gridSize) + 1;
        int row = (y / Actor.gridSize) + 1;
        startCol = col - 1;
        startRow = row - 1;
        endCol = col + 1;
        endRow = row + 1;
        if (startCol < 0)
            startCol = 0;
        if (startRow < 0)
            startRow = 0;
        if (endCol >= Actor.gridCols)
            endCol = Actor.gridCols - 1;
        if (endRow >= Actor.gridRows)
            endRow = Actor.gridRows - 1;
        reset();
    }

    public final Object next() {
        if (phase == 0) {
            Object item = null;
            scan:
            if (currentRow <= endRow
                    && startCol <= endCol
                    && startRow <= endRow) {
                // Empty or finished cells are skipped by moving right along the row and then down;
                // passing the last row ends the scan with null.
                while (itemIndex >= Actor.gridCells[currentCol][currentRow].size()) {
                    itemIndex = 0;
                    currentCol++;
                    if (currentCol > endCol) {
                        currentCol = startCol;
                        currentRow++;
                        if (currentRow > endRow) {
                            item = null;
                            break scan;
                        }
                    }
                }
                item = Actor.gridCells[currentCol][currentRow].elementAt(itemIndex);
                itemIndex++;
            }
            if (item != null)
            {
                return item;
            } else
            {
               // itemIndex now counts through the overflow list, so it restarts at 0.
               phase = 1;
               itemIndex = 0;
            }
        }
        if (phase == 1) {
            Object item = null;
            if(itemIndex < Actor.overflowList.size())
            {
                item = Actor.overflowList.elementAt(itemIndex);
                itemIndex++;
            }
            if(item != null)
            {
                return item;
            }else{
                phase = 2;
            }
        }
        return null;
    }

    public final void reset() {
        itemIndex = 0;
        currentCol = startCol;
        currentRow = startRow;
        phase = 0;
    }

}
