package unnamed;

public class PushMessageBody extends PushAckBody {
    public long id;
    /** the notification as JSON (NotificationPayload) */
    public String payload;
}
