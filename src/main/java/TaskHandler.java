/**
 * Base type whose operations do nothing by default.
 */
class TaskHandler {
    public Object next() {
        return null;
    }

    public void reset() {}
}
