// Walks the objects in the grid cells around the camera, then the active list.
final class ViewportCursor extends Cursor {
    /**
     * Inclusive cell bounds of the current window, clamped into the grid by setViewport.
     */
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    /**
     * Cell being scanned; columns advance first, then rows.
     */
    private int curX;
    private int curY;
    /**
     * Position inside the current cell's vector in phase 0, and inside activeList in phase 1.
     */
    private int index;
    /**
     * 0 scans cells, 1 scans the active list, and 2 means exhausted.
     */
    private int phase;

    public ViewportCursor() {
    }

    /**
     * The window is the camera's cell plus 1, widened by one cell each way; with cellSize2 16 and
     * cameraX 40, that gives columns 2 to 4, before clamping.
     */
    public final void setViewport(int cameraX, int cameraY) {
        int centerCellX = cameraX / Sprite.cellSize2 + 1;
        int centerCellY = cameraY / Sprite.cellSize2 + 1;
        minX = centerCellX - 1;
        minY = centerCellY - 1;
        maxX = centerCellX + 1;
        maxY = centerCellY + 1;
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxX >= Sprite.gridCols) {
            maxX = Sprite.gridCols - 1;
        }
        if (maxY >= Sprite.gridRows) {
            maxY = Sprite.gridRows - 1;
        }
        // Restarts iteration at the new window's first cell.
        reset();
    }

    public final Object next() {
        Object result;
        if (phase == 0) {
            while (true) {
                if (curY > maxY) {
                    result = null;
                    break;
                }
                // Clamping on a small grid can leave an empty range, so this stops before
                // gridCells is indexed.
                if (minX > maxX || minY > maxY) {
                    result = null;
                    break;
                }
                if (index >= Sprite.gridCells[curX][curY].size()) {
                    index = 0;
                    ++curX;
                    if (curX > maxX) {
                        curX = minX;
                        ++curY;
                        if (curY > maxY) {
                            result = null;
                            break;
                        }
                    }
                } else {
                    result = (Sprite) Sprite.gridCells[curX][curY].elementAt(index++);
                    break;
                }
            }
            if (result != null) {
                return result;
            }
            phase = 1;
            index = 0;
        }
        if (phase == 1) {
            if (index < Sprite.activeList.size()) {
                result = Sprite.activeList.elementAt(index++);
            } else {
                result = null;
            }
            // Once the list runs out, phase 2 makes every later call return null until reset.
            if (result != null) {
                return result;
            }
            phase = 2;
        }
        return null;
    }

    /**
     * Keeps the window bounds and only rewinds to the window's first cell.
     */
    public final void reset() {
        index = 0;
        curX = minX;
        curY = minY;
        phase = 0;
    }
}
