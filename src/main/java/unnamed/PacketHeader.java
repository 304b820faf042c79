package unnamed;

/**
 * the 36-byte header of each packet
 */
public final class PacketHeader {
    public short type;
    public short version;
    public int seq;
    public byte[] sessionKey = new byte[16];
    public int reserved;
    /** 0x8000: body encrypted, 0x4: body compressed */
    public int flags = 0x8004;
    public int bodyLength;
}
