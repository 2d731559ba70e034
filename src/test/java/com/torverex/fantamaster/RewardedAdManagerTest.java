/*
 * Tests RewardedAdManager's singleton in two ways: through a real ad request, which fills with
 * nothing on the test host, and through its reward callback called directly. A reward marks the
 * requested feature unlocked in FeatureAccess only for some feature names, and a failed load
 * reports the ad library's error code without unlocking. Each test runs the main looper so posted
 * callbacks finish before the asserts.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdManagerTest {

    @Test
    public void anAdThatNeverFillsReportsTheErrorAndUnlocksNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> errors = new ArrayList<>();
        RewardedAdManager.getInstance().showRewardedVideo(activity, "Guida", new RewardedAdManager.RewardCallback() {
            @Override
            public void onComplete() {
                // A completion would add -1, so the list shows which callback ran as well as how
                // many times.
                errors.add(-1);
            }

            @Override
            public void onError(int errorCode) {
                errors.add(errorCode);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Only the error callback ran, once, with the no-fill code from AdRequest.
        assertEquals(List.of(AdRequest.ERROR_CODE_NO_FILL), errors);
        assertFalse(FeatureAccess.getInstance().isUnlocked("Guida"));
    }

    @Test
    public void aRewardUnlocksListedFeaturesOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RewardedAdManager manager = RewardedAdManager.getInstance();
        // Null callbacks are passed; the reward below is delivered straight through onUserRewarded
        // instead of a shown ad.
        manager.loadAndShow(activity, "Lineup", null, null);
        manager.onUserRewarded(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FeatureAccess.getInstance().isUnlocked("Lineup"));

        manager.loadAndShow(activity, "Other", null, null);
        manager.onUserRewarded(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The same reward for a name outside the unlockable set leaves it locked.
        assertFalse(FeatureAccess.getInstance().isUnlocked("Other"));
    }
}
