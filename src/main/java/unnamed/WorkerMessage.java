/*
 * Codes are ordinals plus one: SEND 1, RECEIVE 2, REQUEST_DONE 3; fromWhat reverses this mapping.
 */
package unnamed;

public enum WorkerMessage {
    SEND, RECEIVE, REQUEST_DONE;

    public int getWhat() {
        return ordinal() + 1;
    }

    public static WorkerMessage fromWhat(int what) {
        return values()[what - 1];
    }
}
