/*
 * Login reply: the ResponseBody status code and message plus the session token.
 */
package unnamed;

public class LoginResponseBody extends ResponseBody {
    public String token;
}
