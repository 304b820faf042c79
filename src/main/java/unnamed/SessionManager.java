package unnamed;

/**
 * what the worker keeps of the session: ids, token, requests waiting to be sent
 */
public interface SessionManager {
    boolean isRegistered();

    void clear();

    void onRegisterResponse(RegisterResponseBody body);

    void onLoginResponse(String token);

    void onPushMessage(PushMessageBody body);

    boolean handlePacket(Packet packet);

    Packet pollPending();
}
