/*
 * Login body: the register fields plus token, network type, app key, user id and alias.
 */
package unnamed;

public class LoginRequestBody extends RegisterRequestBody {
    public String token;
    public int networkType;
    public String appKey;
    public String userId;
    public String alias;
}
