/*
 * Frames push-protocol packets over a Connection: a 36-byte little-endian header followed by a
 * JSON body that is compressed and then encrypted. createPacket and the subclasses' fillPacket
 * build outgoing packets and writePacket sends them. parsePacket reads a header, chooses the
 * response class from the request type the caller is waiting for, then decrypts, decompresses and
 * parses the body. All packets draw their sequence numbers from one static counter.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Packet {
    /**
     * Shared by every subclass. Each initHeader call takes the current value and increments it, so
     * the first packet built gets seq 1.
     */
    protected static int nextSeq = 1;

    protected PacketHeader header;
    protected PacketBody body;
    /**
     * Read only by the two category helpers at the end of this class, which pick REQUEST or PUSH
     * from it.
     */
    protected boolean directionFlag = true;

    public Packet() {
    }

    public final PacketHeader getHeader() {
        return this.header;
    }

    public final PacketBody getBody() {
        return this.body;
    }

    public static Packet parsePacket(Connection connection, PacketType type, Cipher cipher) {
        if(connection == null) {
            return null;
        } else {
            PacketHeader header = null;
            if((header = readHeader(connection)) == null) {
                return null;
            } else {
                Packet packet = null;
                // Set to 1 whenever a branch picks a packet class, so a value of 0 below means the
                // header did not match the awaited type.
                int category = 0;
                // An ACK (header type 3) is accepted while waiting for anything except register or
                // login, and also when nothing is awaited. For example, type == null with
                // header.type 3 gives an AckPacket, while type == null with any other header type
                // returns null below.
                if((type == null || (type != PacketType.RegisterRequest && type != PacketType.LoginRequest)) && header.type == 3) {
                    category = 1;
                    packet = new AckPacket();
                } else {
                    if(type == null) {
                        return null;
                    }

                    switch(type) {
                    case RegisterRequest:
                        if(header.type == 1) {
                            category = 1;
                            packet = new RegisterResponsePacket();
                        }
                        break;
                    case LoginRequest:
                        if(header.type == 2) {
                            category = 1;
                            packet = new LoginResponsePacket();
                        }
                        break;
                    case AddAppRequest:
                        if(header.type == 5) {
                            category = 1;
                            packet = new AddAppResponsePacket();
                        }
                        break;
                    case AddTagRequest:
                        if(header.type == 8) {
                            category = 1;
                            packet = new AddTagResponsePacket();
                        }
                        break;
                    case ClickMessageRequest:
                        if(header.type == 7) {
                            category = 1;
                            packet = new ClickMessageResponsePacket();
                        }
                        break;
                    case DeleteAppRequest:
                        if(header.type == 6) {
                            category = 1;
                            packet = new DeleteAppResponsePacket();
                        }
                        break;
                    case DeleteTagRequest:
                        if(header.type == 9) {
                            category = 1;
                            packet = new DeleteTagResponsePacket();
                        }
                        break;
                    case HeartBeat:
                        if(header.type == 4) {
                            category = 1;
                            packet = new HeartBeatResponsePacket();
                        }
                        break;
                    case LogStatisticsRequest:
                        if(header.type == 10) {
                            category = 1;
                            packet = new LogStatisticsResponsePacket();
                        }
                        break;
                    default:
                        return null;
                    }
                }

                String responseBody = null;
                if(category == 0) {
                    return null;
                } else {
                    // An oversized body is not read, so responseBody stays null and the method
                    // returns null with the body bytes still left unread on the connection.
                    if(header.bodyLength > 65536) {
                        Logger.log("obretor", "packet length is too large, length is " + header.bodyLength);
                    } else {
                        byte[] dataBody = connection.readBytes(header.bodyLength);
                        if(dataBody == null) {
                            return null;
                        }

                        // Flag bit 0x8000 marks an encrypted body and bit 4 a compressed one.
                        // Decryption has to come before decompression because writePacket
                        // compresses first and then encrypts.
                        boolean encrypted = 0 != (32768 & header.flags);
                        boolean compressed = 0 != (4 & header.flags);
                        if(encrypted) {
                            dataBody = cipher.decrypt(dataBody);
                        }

                        if(compressed) {
                            dataBody = CompressUtils.decompress(dataBody);
                        }

                        responseBody = new String(dataBody);
                    }

                    if(responseBody == null) {
                        return null;
                    } else {
                        // The subclass supplies an empty body of the right class, and fromJson
                        // fills it from the decoded text.
                        packet.body = packet.createBody();
                        if(packet.body != null) {
                            packet.body.fromJson(responseBody);
                        }

                        packet.header = header;
                        return packet;
                    }
                }
            }
        }
    }

    /**
     * The fixed fields take 20 of the 36 bytes, so sessionKey fills the remaining 16. Field order
     * and byte order have to match getHeaderBytes exactly.
     */
    private static PacketHeader readHeader(Connection connection) {
        byte[] headerBytes = connection.readBytes(36);
        if(headerBytes == null) {
            return null;
        } else {
            PacketHeader header = new PacketHeader();
            ByteBuffer buf = ByteBuffer.wrap(headerBytes);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            header.type = buf.getShort();
            header.version = buf.getShort();
            header.seq = buf.getInt();
            buf.get(header.sessionKey);
            header.reserved = buf.getInt();
            header.flags = buf.getInt();
            header.bodyLength = buf.getInt();
            return header;
        }
    }

    /**
     * Returns null for a type with no request class, such as a response type, or when fillPacket
     * throws. PushWorker.sendPacket turns a null packet into a LogicalError reconnect.
     */
    public static Packet createPacket(PacketType type, Object param) {
        Packet packet = null;
        switch(type) {
        case AddAppRequest:
            packet = new AddAppRequestPacket();
            break;
        case AddTagRequest:
            packet = new AddTagRequestPacket();
            break;
        case ClickMessageRequest:
            packet = new ClickMessageRequestPacket();
            break;
        case DeleteAppRequest:
            packet = new DeleteAppRequestPacket();
            break;
        case DeleteTagRequest:
            packet = new DeleteTagRequestPacket();
            break;
        case HeartBeat:
            packet = new HeartBeatRequestPacket();
            break;
        case LoginRequest:
            packet = new LoginRequestPacket();
            break;
        case LogStatisticsRequest:
            packet = new LogStatisticsRequestPacket();
            break;
        case PushMessageAck:
            packet = new PushMessageAckPacket();
            break;
        case RegisterRequest:
            packet = new RegisterRequestPacket();
        }

        Packet result = null;
        if(packet != null) {
            try {
                packet.fillPacket(param);
                result = packet;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns false when there is no header or connection, or when the write fails. The body goes
     * through JSON, compression and encryption in that order, and bodyLength is set to the
     * encrypted size before the header is serialized, so the peer reads exactly that many bytes
     * after the header.
     */
    public final boolean writePacket(Connection connection, Cipher cipher) {
        boolean ret = false;
        if(this.header != null && connection != null) {
            byte[] dataBody = null;
            if(this.body != null) {
                String jsonStr = this.body.toJson();
                dataBody = CompressUtils.compress(jsonStr.getBytes());
                dataBody = cipher.encrypt(dataBody);
                this.header.bodyLength = dataBody.length;
            } else {
                this.header.bodyLength = 0;
            }

            byte[] headerBytes = getHeaderBytes(this.header);
            // Header and body go into one buffer so they are handed to the connection in a single
            // writeBytes call.
            ByteBuffer packet = ByteBuffer.allocate(dataBody != null?headerBytes.length + dataBody.length:headerBytes.length);
            packet.put(headerBytes);
            if(dataBody != null) {
                packet.put(dataBody);
            }

            ret = connection.writeBytes(packet.array());
        }

        return ret;
    }

    private static byte[] getHeaderBytes(PacketHeader header) {
        ByteBuffer buf = ByteBuffer.allocate(36);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort(header.type);
        buf.putShort(header.version);
        buf.putInt(header.seq);
        buf.put(header.sessionKey);
        buf.putInt(header.reserved);
        buf.putInt(header.flags);
        buf.putInt(header.bodyLength);
        return buf.array();
    }

    protected abstract PacketBody createBody();

    protected abstract void fillPacket(Object param);

    public abstract PacketType getType();

    abstract int getCategory();

    /**
     * Subclasses call this first in fillPacket. version is fixed at 1, and flags, reserved and
     * sessionKey keep the defaults of a new PacketHeader.
     */
    protected final void initHeader(short type) {
        this.header = new PacketHeader();
        this.header.type = type;
        this.header.seq = nextSeq++;
        this.header.version = 1;
    }

    /**
     * A non-PacketBody argument fails at the cast with ClassCastException, which createPacket
     * catches and reports as a null packet.
     */
    protected final void setBody(Object body) {
        assert body != null;

        this.body = (PacketBody)body;
    }

    protected final int getDefaultCategory() {
        return this.directionFlag?PacketCategory.REQUEST:PacketCategory.PUSH;
    }

    protected final int getOppositeCategory() {
        return this.directionFlag?PacketCategory.PUSH:PacketCategory.REQUEST;
    }
}
