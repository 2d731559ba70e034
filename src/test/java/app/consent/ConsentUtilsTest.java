/*
 * Robolectric tests of ConsentUtils that write TCF keys into the app's default SharedPreferences
 * and check what it derives from them. bits builds the one-character-per-position strings that TCF
 * uses, and store writes the four purpose and vendor strings together. The first assertions expect
 * nothing stored yet, and the form-timing test rewrites the shown timestamp relative to the
 * current clock.
 */
package app.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.torverex.fantamaster.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentUtilsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // These are the same default preferences ConsentUtils reads from through
        // MyApplication.appContext.
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
    }

    /** A string of n zeros with a '1' at each given one-based position. */
    private static String bits(int n, int... ones) {
        // Example: bits(10, 1, 3, 4) gives "1011000000".
        char[] c = new char[n];
        java.util.Arrays.fill(c, '0');
        // Positions are one-based as in TCF strings. A position of 0 or above n throws
        // ArrayIndexOutOfBoundsException.
        for (int i : ones) c[i - 1] = '1';
        return new String(c);
    }

    private void store(String purposes, String purposeInterests, String vendors, String vendorInterests) {
        // commit() writes synchronously, so the next ConsentUtils call sees the new values.
        prefs.edit().putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_PurposeLegitimateInterests", purposeInterests)
                .putString("IABTCF_VendorConsents", vendors)
                .putString("IABTCF_VendorLegitimateInterests", vendorInterests).commit();
    }

    @Test
    public void consentNeedsPurposes134AndVendor755AndTheOthersOnEitherBasis() {
        assertFalse("nothing stored", ConsentUtils.hasConsent());

        // All ten purposes consented and the vendor consented.
        store(bits(10, 1, 2, 3, 4, 7, 9, 10), "", bits(800, 755), "");
        assertTrue(ConsentUtils.hasConsent());

        // Purposes 2, 7, 9, 10 on legitimate interest count only with the vendor's legitimate interest.
        store(bits(10, 1, 3, 4), bits(10, 2, 7, 9, 10), bits(800, 755), "");
        // Differs from the next store only in the empty vendor legitimate-interest string, which
        // is what makes it fail.
        assertFalse(ConsentUtils.hasConsent());
        store(bits(10, 1, 3, 4), bits(10, 2, 7, 9, 10), bits(800, 755), bits(800, 755));
        assertTrue(ConsentUtils.hasConsent());

        // Purpose 4 only on legitimate interest is not enough, nor is a vendor string too short to reach 755.
        store(bits(10, 1, 2, 3, 7, 9, 10), bits(10, 4), bits(800, 755), bits(800, 755));
        assertFalse(ConsentUtils.hasConsent());
        // bits(754) has only 754 characters, so it has no position 755.
        store(bits(10, 1, 2, 3, 4, 7, 9, 10), "", bits(754), "");
        assertFalse(ConsentUtils.hasConsent());
    }

    @Test
    public void consentFormIsDueWhenNeverShownAndAgainAfterAtLeastADay() {
        assertTrue(ConsentUtils.isConsentFormDue());
        ConsentUtils.markConsentFormShown();
        assertFalse(ConsentUtils.isConsentFormDue());

        // In milliseconds, the same unit as System.currentTimeMillis and the stored timestamp.
        long hour = 60 * 60 * 1000L;
        prefs.edit().putLong("Consent_Form_Shown_FM", System.currentTimeMillis() - 23 * hour).commit();
        // 23 hours ago is less than a day, so the form is not yet due.
        assertFalse(ConsentUtils.isConsentFormDue());
        prefs.edit().putLong("Consent_Form_Shown_FM", System.currentTimeMillis() - 25 * hour).commit();
        // 25 hours ago is past one day, so the form is due again.
        assertTrue(ConsentUtils.isConsentFormDue());
        // A clock set back by more than the interval counts as elapsed time.
        prefs.edit().putLong("Consent_Form_Shown_FM", System.currentTimeMillis() + 25 * hour).commit();
        assertTrue(ConsentUtils.isConsentFormDue());
    }

    @Test
    public void tcfValuesAreReadWithDefaults() {
        // With nothing stored, the defaults are 0 for the CMP id and an empty TC string.
        assertEquals(0, ConsentUtils.getCmpSdkId());
        assertEquals("", ConsentUtils.getConsentString());
        prefs.edit().putInt("IABTCF_CmpSdkID", 300).putString("IABTCF_TCString", "CPabc").commit();
        assertEquals(300, ConsentUtils.getCmpSdkId());
        assertEquals("CPabc", ConsentUtils.getConsentString());
    }
}
