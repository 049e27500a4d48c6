package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the tokens of the corporate sign-on: the LTPA token and the
 * SPNEGO (Negotiate) token. Real LTPA tokens are encrypted by WebSphere; this
 * stand-in token is the Base64 of the user ID, the one rule shared by the
 * WSLogin module, WSSecurityHelper, TokenFactory and the STS stand-in, so
 * that a token issued by one is accepted by the others.
 */
public final class Tokens {

    /** Name of the cookie that carries the LTPA token. */
    public static final String LTPA_COOKIE_NAME = "LtpaToken2";

    private Tokens() { }

    /**
     * Issues the Base64 LTPA token of a user.
     *
     * @param userId the user ID.
     * @return the Base64 encoded token.
     */
    public static String ltpa(String userId) {
        return Base64.getEncoder().encodeToString(userId.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the user ID out of a decoded LTPA token.
     *
     * @param token the token bytes.
     * @return the user ID the token was issued to.
     */
    public static String userOf(byte[] token) {
        return new String(token, StandardCharsets.UTF_8);
    }

    /**
     * Reads the user ID out of a Base64 LTPA token.
     *
     * @param ltpa64 the Base64 encoded token.
     * @return the user ID the token was issued to.
     */
    public static String userOf(String ltpa64) {
        return userOf(Base64.getDecoder().decode(ltpa64));
    }

    /**
     * Issues the value of an Authorization header that delegates a user to a
     * service principal.
     *
     * @param userId the delegated user ID.
     * @param spn the service principal name of the target.
     * @return "Negotiate " followed by the Base64 of user ID and SPN.
     */
    public static String negotiate(String userId, String spn) {
        String token = userId + ":" + spn;
        // A real SPNEGO token is a GSS-API token; here it is only the Base64 of "userId:spn", with
        // nothing signed.
        return "Negotiate " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }
}
