/**
 * Walks the map objects near a position, then a shared extra list, yielding one object per next()
 * call and null when done. setBounds must come first: it turns x and y into the containing cell
 * and spans two more cells right and down, clamped to the grid. With cellSize 16 and x 40, columns
 * 2 to 4 are used. Phase 0 steps through each cell's Vector, with columns changing fastest and
 * rows advancing after each full sweep of columns. Phase 1 then returns each element of
 * MapObject.extras. After that, phase 2 keeps returning null until rewind restarts at the first
 * cell.
 */
final class CellIterator
extends Cursor {
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int curX;
    private int curY;
    private int index;
    private int phase;

    public CellIterator() {
    }

    public final void setBounds(int n2, int n3) {
        int n4 = n2 / MapObject.cellSize + 1;
        int n5 = n3 / MapObject.cellSize + 1;
        this.startX = n4 - 1;
        this.startY = n5 - 1;
        this.endX = n4 + 1;
        this.endY = n5 + 1;
        if (this.startX < 0) {
            this.startX = 0;
        }
        if (this.startY < 0) {
            this.startY = 0;
        }
        if (this.endX >= MapObject.cols) {
            this.endX = MapObject.cols - 1;
        }
        if (this.endY >= MapObject.rows) {
            this.endY = MapObject.rows - 1;
        }
        this.rewind();
    }

    public final Object next() {
        // Phase 0 walks the objects of the surrounding cells, phase 1 the extra list
        if (this.phase == 0) {
            Object object;
            block: {
                if (this.curY > this.endY) {
                    object = null;
                } else if (this.startX > this.endX || this.startY > this.endY) {
                    object = null;
                } else {
                    while (this.index >= MapObject.cells[this.curX][this.curY].size()) {
                        this.index = 0;
                        ++this.curX;
                        if (this.curX > this.endX) {
                            this.curX = this.startX;
                            ++this.curY;
                            if (this.curY > this.endY) {
                                object = null;
                                break block;
                            }
                        }
                    }
                    object = (MapObject)MapObject.cells[this.curX][this.curY].elementAt(this.index);
                    ++this.index;
                }
            }
            if (object != null) {
                return object;
            }
            this.phase = 1;
            this.index = 0;
        }
        if (this.phase == 1) {
            Object object;
            if (this.index < MapObject.extras.size()) {
                object = MapObject.extras.elementAt(this.index);
                ++this.index;
            } else {
                object = null;
            }
            if (object != null) {
                return object;
            }
            this.phase = 2;
        }
        return null;
    }

    public final void rewind() {
        this.index = 0;
        this.curX = this.startX;
        this.curY = this.startY;
        this.phase = 0;
    }
}
