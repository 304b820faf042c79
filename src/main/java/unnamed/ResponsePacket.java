/*
 * Server reply packets, each holding its PacketType and the body class to parse into. fillPacket
 * stores the given body unchanged. getCategory derives the category from the body's code: 0 is
 * RESPONSE, 5 is SESSION_EXPIRED, and anything else is ERROR. Register and login replies parse
 * into their richer bodies; the rest use a plain ResponseBody.
 */
package unnamed;

/**
 * a response from the server; its body's code tells success, error or an expired session
 */
class ResponsePacket extends Packet {
    private final PacketType type;

    ResponsePacket(PacketType type) {
        this.type = type;
    }

    @Override
    protected PacketBody createBody() {
        return new ResponseBody();
    }

    @Override
    protected void fillPacket(Object param) {
        setBody(param);
    }

    @Override
    public final PacketType getType() {
        return type;
    }

    @Override
    int getCategory() {
        // A body that is missing or is not a ResponseBody counts as code 0, and so as success.
        int code = body instanceof ResponseBody ? ((ResponseBody) body).code : 0;
        if (code == 0) {
            return PacketCategory.RESPONSE;
        }
        // Example: code 5 gives SESSION_EXPIRED, while code 3 gives ERROR.
        return code == 5 ? PacketCategory.SESSION_EXPIRED : PacketCategory.ERROR;
    }
}

final class RegisterResponsePacket extends ResponsePacket {
    RegisterResponsePacket() {
        super(PacketType.RegisterResponse);
    }

    @Override
    protected PacketBody createBody() {
        return new RegisterResponseBody();
    }
}

final class LoginResponsePacket extends ResponsePacket {
    LoginResponsePacket() {
        super(PacketType.LoginResponse);
    }

    @Override
    protected PacketBody createBody() {
        return new LoginResponseBody();
    }
}

final class AddAppResponsePacket extends ResponsePacket {
    AddAppResponsePacket() {
        super(PacketType.AddAppResponse);
    }
}

final class DeleteAppResponsePacket extends ResponsePacket {
    DeleteAppResponsePacket() {
        super(PacketType.DeleteAppResponse);
    }
}

final class ClickMessageResponsePacket extends ResponsePacket {
    ClickMessageResponsePacket() {
        super(PacketType.ClickMessageResponse);
    }
}

final class AddTagResponsePacket extends ResponsePacket {
    AddTagResponsePacket() {
        super(PacketType.AddTagResponse);
    }
}

final class DeleteTagResponsePacket extends ResponsePacket {
    DeleteTagResponsePacket() {
        super(PacketType.DeleteTagResponse);
    }
}

final class HeartBeatResponsePacket extends ResponsePacket {
    HeartBeatResponsePacket() {
        super(PacketType.HeartBeatResponse);
    }
}

final class LogStatisticsResponsePacket extends ResponsePacket {
    LogStatisticsResponsePacket() {
        super(PacketType.LogStatisticsResponse);
    }
}

/**
 * a packet of header type 3 from the server: a pushed message, or the server's ack when it carries none
 */
final class AckPacket extends Packet {
    @Override
    protected PacketBody createBody() {
        // The same body class serves both cases, so whether payload is set decides which one
        // arrived.
        return new PushMessageBody();
    }

    @Override
    protected void fillPacket(Object param) {
        setBody(param);
    }

    @Override
    public PacketType getType() {
        return PacketType.Ack;
    }

    @Override
    int getCategory() {
        // With a payload, the category comes from the base class's getOppositeCategory; without
        // one, the packet is an ordinary RESPONSE. The body must be a PushMessageBody, or the cast
        // throws ClassCastException.
        return ((PushMessageBody) body).payload != null ? getOppositeCategory() : PacketCategory.RESPONSE;
    }
}
