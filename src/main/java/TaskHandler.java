/**
 * Base type whose operations do nothing by default.
 */
class TaskHandler {
    public Object getStatus() {
        return null;
    }

    public void submitTask() {}
}
