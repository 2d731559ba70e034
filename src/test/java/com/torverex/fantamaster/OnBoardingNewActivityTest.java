/*
 * Tests the newer onboarding reached from MainActivity on a first run. The first test clears the
 * preference key so the home starts OnBoardingNewActivity, then walks its three steps: a five-page
 * carousel, a four-page carousel and the social links. Continue on the last step finishes the
 * screen, and a resumed home must not start it again. The second test checks that recreating the
 * activity keeps the step it showed.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.torverex.fantamaster.newOnboarding.OnBoardingNewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The first run's onboarding: the home opens it, two carousel steps and the social step, then the home stays. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingNewActivityTest {
    /**
     * JUnit applies this rule around every test in the class.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    @Test
    public void theFirstRunShowsTheCarouselsAndTheSocialLinksOnce() throws Exception {
        // commit() writes synchronously, unlike apply(), so the key is already gone when
        // MainActivity is set up on the next line.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().remove("onboarding_new_2025").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        OnBoardingNewActivity onboarding = StartHelper.started(controller.get(), OnBoardingNewActivity.class);

        assertTrue(StartHelper.shows(onboarding, "Step 1 di 3", "BENVENUTO SU LEGAPLAY", "OLTRE 2 MILIONI DI UTENTI CI HANNO GIÀ SCELTO"));
        ViewPager slides = onboarding.findViewById(R.id.viewPager);
        // The first carousel has five pages, so index 4 below is its last one.
        assertEquals(5, slides.getAdapter().getCount());
        slides.setCurrentItem(4, false);
        StartHelper.idle(onboarding);
        assertTrue(StartHelper.texts(onboarding).contains("PERSONALIZZA RUOLI E SQUADRA"));

        // Continue switches steps inside the same activity, so the pager found afterwards is the
        // second carousel with four pages.
        onboarding.findViewById(R.id.button_continue).performClick();
        StartHelper.idle(onboarding);
        assertTrue(StartHelper.shows(onboarding, "Step 2 di 3", "DA OGGI L’ESPERTO SEI TU!", "IL SEGRETO È NEI DATI"));
        assertEquals(4, ((ViewPager) onboarding.findViewById(R.id.viewPager)).getAdapter().getCount());

        onboarding.findViewById(R.id.button_continue).performClick();
        StartHelper.idle(onboarding);
        assertTrue(StartHelper.texts(onboarding).contains("Step 3 di 3"));
        // A social link starts a view intent but leaves the screen open; only continue on step 3
        // finishes it.
        StartHelper.tap(onboarding.getWindow().getDecorView(), "Instagram");
        Intent link = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.instagram.com/legaplay/", link.getDataString());
        assertFalse(onboarding.isFinishing());

        onboarding.findViewById(R.id.button_continue).performClick();
        assertTrue(onboarding.isFinishing());
        // Pausing and resuming runs the home's onResume again; the loop then drains every intent
        // the home started and fails if any targets the onboarding class, while implicit intents
        // with no component are allowed.
        controller.pause().resume();
        StartHelper.idle(controller.get());
        for (Intent next; (next = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            assertTrue(next.getComponent() == null || !next.getComponent().getClassName().equals(OnBoardingNewActivity.class.getName()));
        }
    }

    @Test
    public void aRecreatedScreenStaysOnTheStepItShowed() throws Exception {
        ActivityController<OnBoardingNewActivity> controller = Robolectric.buildActivity(OnBoardingNewActivity.class).setup();
        controller.get().findViewById(R.id.button_continue).performClick();
        StartHelper.idle(controller.get());
        assertTrue(StartHelper.shows(controller.get(), "Step 2 di 3"));

        // recreate() destroys and rebuilds the activity through its saved instance state, which is
        // what must keep the step.
        controller.recreate();
        StartHelper.idle(controller.get());
        // The first argument is the failure message, listing every text shown, so a failure shows
        // which step the screen fell back to.
        assertTrue(StartHelper.texts(controller.get()).toString(), StartHelper.shows(controller.get(), "Step 2 di 3"));
    }
}
