/*
 * Statistics record, serialized through PacketBody's public-field JSON mapping.
 */
package unnamed;

/**
 * one statistics record
 */
public class LogEntry extends PacketBody {
    public long time;
    public int networkType;
    public boolean connected;
    public String location;
}
