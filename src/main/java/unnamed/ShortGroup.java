package unnamed;

import java.util.List;

/**
 * an app's tags
 */
public class ShortGroup extends PacketBody {
    public int appId;
    public List<Short> tags;
}
