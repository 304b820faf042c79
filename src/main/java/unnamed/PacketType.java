/*
 * Logical packet kinds: request and response pairs, plus heartbeat, push acknowledgement and the
 * server's generic ack.
 */
package unnamed;

public enum PacketType {
    RegisterRequest, RegisterResponse,
    LoginRequest, LoginResponse,
    AddAppRequest, AddAppResponse,
    DeleteAppRequest, DeleteAppResponse,
    AddTagRequest, AddTagResponse,
    DeleteTagRequest, DeleteTagResponse,
    ClickMessageRequest, ClickMessageResponse,
    LogStatisticsRequest, LogStatisticsResponse,
    HeartBeat, HeartBeatResponse,
    PushMessageAck, Ack
}
