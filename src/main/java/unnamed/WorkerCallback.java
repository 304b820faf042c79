package unnamed;

public interface WorkerCallback {
    void sendPacket(Object packet);

    void receivePacket(Object packet);

    void onRegistered();

    void scheduleNext(Object packet);
}
