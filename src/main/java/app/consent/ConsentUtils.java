/*
 * Reads IAB TCF consent values that a consent platform stores in the default shared preferences,
 * turns them into one yes/no for whether ads may run, and tracks when the consent form was last
 * shown. hasConsent reads four bit strings and checks the fixed vendor index 755 in the two vendor
 * strings. It then requires consent for purposes 1, 3 and 4, and consent or legitimate interest
 * for 2, 7, 9 and 10. isConsentFormDue and markConsentFormShown share the Consent_Form_Shown_FM
 * timestamp, so call the latter after showing the form to make the former wait for the interval.
 */
package app.consent;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class ConsentUtils {
    /**
     * Returns 0 when the key is missing or when reading preferences throws any exception.
     */
    public static int getCmpSdkId() {
        try {
            return PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getInt("IABTCF_CmpSdkID", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Falls back to the empty string on a missing key or on any exception.
     */
    public static String getConsentString() {
        try {
            return PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getString("IABTCF_TCString", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unlike the getters it has no try block, so a failure reading preferences reaches the caller.
     * Missing keys read as empty strings, which fail every bit check, so with nothing stored the
     * result is false.
     */
    public static boolean hasConsent() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);

        String purposeConsents = sharedPref.getString("IABTCF_PurposeConsents", "");
        String vendorConsents = sharedPref.getString("IABTCF_VendorConsents", "");
        String vendorLegitimateInterests = sharedPref.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLegitimateInterests = sharedPref.getString("IABTCF_PurposeLegitimateInterests", "");

        // Vendor bit strings are indexed by vendor number, so 755 reads the 755th character.
        boolean vendorConsent = hasPurposeConsent(vendorConsents, 755);
        boolean vendorLegitimateInterest = hasPurposeConsent(vendorLegitimateInterests, 755);

        List<Integer> purposeIds = new ArrayList<>();
        purposeIds.add(1);
        purposeIds.add(3);
        purposeIds.add(4);

        List<Integer> optionalPurposeIds = new ArrayList<>();
        optionalPurposeIds.add(2);
        optionalPurposeIds.add(7);
        optionalPurposeIds.add(9);
        optionalPurposeIds.add(10);

        // Both groups must pass, and the first failing purpose is logged and ends the check.
        return hasConsentForAll(purposeIds, purposeConsents, vendorConsent)
                && hasConsentOrInterestForAll(optionalPurposeIds, purposeConsents,
                purposeLegitimateInterests, vendorConsent, vendorLegitimateInterest);
    }

    /**
     * Returns isVendorApproved only after every listed purpose bit is '1', so a vendor refusal
     * gives false without a log line.
     */
    private static boolean hasConsentForAll(List<Integer> purposeIds, String consentBitString, boolean isVendorApproved) {
        for (int i : purposeIds) {
            if (!hasPurposeConsent(consentBitString, i)) {
                Log.e("ConsentUtils", "hasConsentFor: denied for purpose #" + i);
                return false;
            }
        }
        return isVendorApproved;
    }

    private static boolean hasConsentOrInterestForAll(List<Integer> purposeIds, String consentString,
                                                      String legitimateInterestString, boolean isVendorApproved,
                                                      boolean isInterestVendorApproved) {
        for (int i : purposeIds) {
            // A purpose passes by either route, each paired with its own vendor flag. For example,
            // purpose 7 with legitimate-interest bit '1' and vendor legitimate interest true
            // passes even when its consent bit is '0'.
            boolean isAllowedWithFallback = (hasPurposeConsent(legitimateInterestString, i) && isInterestVendorApproved)
                    || (hasPurposeConsent(consentString, i) && isVendorApproved);

            if (!isAllowedWithFallback) {
                Log.e("ConsentUtils", "hasConsentOrLegitimateInterestFor: denied for #" + i);
                return false;
            }
        }
        return true;
    }

    /**
     * The index is 1-based, so index 3 reads charAt(2). A null string, or one shorter than the
     * index such as "11" for index 3, counts as no consent.
     */
    private static boolean hasPurposeConsent(String bitString, int index) {
        if (bitString == null) {
            return false;
        }
        return bitString.length() >= index && bitString.charAt(index - 1) == '1';
    }

    public static boolean isConsentFormDue() {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            long lastStoredDate = sharedPref.getLong("Consent_Form_Shown_FM", 0);

            // A missing or zero timestamp means the form was never recorded as shown.
            if (lastStoredDate <= 0) {
                return true;
            }

            long now = System.currentTimeMillis();
            // The interval is in hours and is clamped to at least 24, so the form is due at most
            // once a day; with 24 the threshold is 86,400,000 ms.
            long intervalInHours = AnalyticsHelper.getLong("ads_consent_form_frequency");
            if (intervalInHours < 24) {
                intervalInHours = 24;
            }

            // Because of abs, a clock set backwards also counts as elapsed time.
            return Math.abs(now - lastStoredDate) >= (intervalInHours * 60 * 60 * 1000);
        } catch (Exception ex) {
            // Any failure leans toward showing the form.
            return true;
        }
    }

    public static void markConsentFormShown() {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            // apply() writes asynchronously, and any failure here is swallowed.
            sharedPref.edit().putLong("Consent_Form_Shown_FM", System.currentTimeMillis()).apply();
        } catch (Exception ex) {
            // ignored
        }
    }
}
