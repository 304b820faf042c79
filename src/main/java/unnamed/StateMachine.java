package unnamed;

/**
 * routes the worker's messages: a finished register request reconnects to log in, any other schedules the next step
 */
public final class StateMachine {
    private final WorkerCallback callback;
    private final RegisterState state;

    public StateMachine(WorkerCallback callback, RegisterState state) {
        this.callback = callback;
        this.state = state;
    }

    public void handle(WorkerMessage what, Object obj) {
        switch (what) {
            case SEND:
                callback.sendPacket(obj);
                break;
            case RECEIVE:
                callback.receivePacket(obj);
                break;
            case REQUEST_DONE:
                if (state == RegisterState.UNREGISTERED) {
                    callback.onRegistered();
                } else {
                    callback.scheduleNext(obj);
                }
                break;
        }
    }
}
