/*
 * Notification fields, read from and written as JSON through PacketBody. parse ignores null and
 * logs malformed input instead of throwing. If a value fails partway through, the fields read
 * before it have already been overwritten.
 */
package unnamed;

/**
 * the notification a push message carries
 */
public class NotificationPayload extends PacketBody {
    public String ticker;
    public String title;
    public boolean sound;
    public boolean vibrate;
    public boolean ongoing;
    public String group;
    public boolean launcherFlag;
    public String url;
    public String intentUri;

    public void parse(String json) {
        if (json != null) {
            try {
                fromJson(json);
            } catch (IllegalArgumentException e) {
                Logger.log("obretor", "invalid notification: " + json);
            }
        }
    }

    public String serialize() {
        return toJson();
    }
}
