/*
 * Identifies a pushed message by task, app and message ids.
 */
package unnamed;

public class PushAckBody extends PacketBody {
    public long taskId;
    public int appId;
    public long messageId;
}
