package unnamed;

/**
 * the link PushWorker talks through
 */
public interface Connection {
    boolean open();

    void close();

    /** @return exactly count bytes, or null on timeout or error */
    byte[] readBytes(int count);

    boolean writeBytes(byte[] data);

    boolean hasIncoming();

    boolean hasError();

    void setTimeout(int millis);

    /** ends an idle wait for incoming data early */
    void updateKeepAlive();

    boolean isConnected();
}
