/*
 * Register reply: status plus client id, user id and alias.
 */
package unnamed;

public class RegisterResponseBody extends ResponseBody {
    public String clientId;
    public String userId;
    public String alias;
}
