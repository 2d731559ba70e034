package useragent;

/**
 * Gives the user agent string built from the registered libraries.
 */
public interface UserAgentSource {
    String getUserAgent();
}
