/**
 * Base cursor whose next always returns null and whose reset does nothing.
 */
class Cursor {
    public Object next() {
        return null;
    }

    public void reset() {
    }
}
