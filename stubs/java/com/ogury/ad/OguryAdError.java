// Stand-in for the Ogury ads SDK (co.ogury, not served): an ad network. No ad ever fills: every load ends in an ad
// error. Called members only.
package com.ogury.ad;

public class OguryAdError {
    private final int code;
    private final String message;

    public OguryAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
