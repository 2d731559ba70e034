// Stand-in for the Teads ad SDK (tv.teads.sdk, served by no registry): an ad network. No ad ever fills.
// Called members only.
package tv.teads.sdk;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import tv.teads.sdk.utils.userConsent.TCFVersion;

/**
 * What the app hands the Teads adapters with an ad request: the user's consent, the page the ad
 * is shown beside and the key of the listener that follows the ad's ratio.
 */
public class TeadsMediationSettings {
    private final JSONObject values;

    private TeadsMediationSettings(JSONObject values) {
        this.values = values;
    }

    /** The settings as one JSON string, as MAX local extra parameters carry them. */
    public String toJsonEncoded() {
        return values.toString();
    }

    /** The settings as AdMob network extras, one string entry each. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        java.util.Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bundle.putString(key, values.optString(key));
        }
        return bundle;
    }

    public static class Builder {
        private final JSONObject values = new JSONObject();

        private Builder put(String key, Object value) {
            try {
                values.put(key, value);
            } catch (JSONException ignored) {
            }
            return this;
        }

        public Builder userConsent(String gdprApplies, String consentString, TCFVersion tcfVersion, int cmpSdkId) {
            put("gdprApplies", gdprApplies);
            put("consentString", consentString);
            put("tcfVersion", tcfVersion.name());
            return put("cmpSdkId", cmpSdkId);
        }

        public Builder pageSlotUrl(String url) {
            return put("pageSlotUrl", url);
        }

        public Builder setMediationListenerKey(int key) {
            return put("listenerKey", key);
        }

        public TeadsMediationSettings build() {
            return new TeadsMediationSettings(values);
        }
    }
}
