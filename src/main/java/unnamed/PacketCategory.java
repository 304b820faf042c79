/*
 * Category codes a packet reports through getCategory, from request through expired session.
 */
package unnamed;

public final class PacketCategory {
    public static final int REQUEST = 1;
    public static final int RESPONSE = 2;
    public static final int PUSH = 3;
    public static final int ERROR = 4;
    public static final int SESSION_EXPIRED = 5;
}
