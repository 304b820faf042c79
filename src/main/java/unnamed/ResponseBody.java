package unnamed;

public class ResponseBody extends PacketBody {
    /** 0 success, 5 session expired, else an error */
    public int code;
    public String message;
}
