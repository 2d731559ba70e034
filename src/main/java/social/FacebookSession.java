package social;

import com.facebook.AccessToken;

/**
 * The user's Facebook sign-in, as the Facebook SDK keeps it.
 */
public class FacebookSession {
    /** Whether a Facebook access token is current and not expired. */
    public static boolean isLogged() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired();
    }
}
