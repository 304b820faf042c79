/*
 * Actions StateMachine invokes on the worker, one for each message kind.
 */
package unnamed;

public interface WorkerCallback {
    void sendPacket(Object packet);

    void receivePacket(Object waitType);

    void onRegistered();

    void scheduleNext(Object heartBeat);
}
