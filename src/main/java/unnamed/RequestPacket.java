/*
 * Client request packets, each fixing its header type code and PacketType at construction.
 * fillPacket initialises the header with that code and attaches the given body when one is passed,
 * so a request can also go out with no body. Requests never build a body of their own. They report
 * the default category chosen by the base Packet.
 */
package unnamed;

/**
 * a request from the client: header type code and the body handed in
 */
abstract class RequestPacket extends Packet {
    private final short code;
    private final PacketType type;

    RequestPacket(int code, PacketType type) {
        // The code is narrowed to short, the width of the header's type field; the subclasses here
        // use codes 4 to 10.
        this.code = (short) code;
        this.type = type;
    }

    @Override
    protected void fillPacket(Object param) {
        initHeader(code);
        if (param != null) {
            setBody(param);
        }
    }

    @Override
    protected PacketBody createBody() {
        return null;
    }

    @Override
    public final PacketType getType() {
        return type;
    }

    @Override
    int getCategory() {
        return getDefaultCategory();
    }
}

final class AddAppRequestPacket extends RequestPacket {
    AddAppRequestPacket() {
        super(5, PacketType.AddAppRequest);
    }
}

final class DeleteAppRequestPacket extends RequestPacket {
    DeleteAppRequestPacket() {
        super(6, PacketType.DeleteAppRequest);
    }
}

final class ClickMessageRequestPacket extends RequestPacket {
    ClickMessageRequestPacket() {
        super(7, PacketType.ClickMessageRequest);
    }
}

final class AddTagRequestPacket extends RequestPacket {
    AddTagRequestPacket() {
        super(8, PacketType.AddTagRequest);
    }
}

final class DeleteTagRequestPacket extends RequestPacket {
    DeleteTagRequestPacket() {
        super(9, PacketType.DeleteTagRequest);
    }
}

final class HeartBeatRequestPacket extends RequestPacket {
    HeartBeatRequestPacket() {
        super(4, PacketType.HeartBeat);
    }
}

final class LogStatisticsRequestPacket extends RequestPacket {
    LogStatisticsRequestPacket() {
        super(10, PacketType.LogStatisticsRequest);
    }
}
