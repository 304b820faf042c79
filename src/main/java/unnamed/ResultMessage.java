package unnamed;

/**
 * the result of a command, as the app gets it
 */
public class ResultMessage extends PacketBody {
    public String command;
    public String packageName;
    public int code;
    public String message;
    public String result;
    public String tags;
}
