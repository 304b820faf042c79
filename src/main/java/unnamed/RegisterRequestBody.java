/*
 * Device description sent when registering; fields left null are omitted from the JSON.
 */
package unnamed;

public class RegisterRequestBody extends PacketBody {
    public String imei;
    public String clientId;
    public String macAddress;
    public String osVersion;
    public String brand;
    public String model;
    public String sdkVersion;
    public String androidId;
}
