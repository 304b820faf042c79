package unnamed;

/**
 * the client's acknowledgement of a pushed message, under the push's seq
 */
final class PushMessageAckPacket extends RequestPacket {
    /** the response still awaited when the push came in */
    PacketType ackType;

    PushMessageAckPacket() {
        super(3, PacketType.PushMessageAck);
    }

    void setSeq(int seq) {
        header.seq = seq;
    }
}
