package social;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

/**
 * The user's Facebook sign-in, as the Facebook SDK keeps it.
 */
public class FacebookSession {
    /**
     * Whether a Facebook access token is current and not expired. The SDK starts only where the
     * app is given a Facebook application id (none here): until then nobody is signed in through it.
     */
    public static boolean isLogged() {
        if (!FacebookSdk.isInitialized()) return false;
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired();
    }
}
