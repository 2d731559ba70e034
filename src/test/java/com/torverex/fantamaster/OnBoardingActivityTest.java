/*
 * Robolectric tests of OnBoardingActivity's tutorial, each building a fresh activity so pager
 * position and finishing state never carry over. Launching the activity stores a preference flag.
 * The skip button stays invisible until the pager reaches index 9, the social page, where it reads
 * "Gioca". Leaving that page by the skip button, by paging to index 10 or by the telegram link
 * finishes the activity. The main looper is idled after each page change so that page listeners
 * have run before anything is asserted.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.cleveroad.slidingtutorial.TutorialSupportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnBoardingActivityTest {

    private static TextView visibleText(View root, int id) {
        return root.findViewById(id);
    }

    @Test
    public void opensOnTheWelcomePageAndPagesToTheSocialOne() {
        // setup() drives the activity through create, start, resume and visible in one call.
        ActivityController<OnBoardingActivity> controller = Robolectric.buildActivity(OnBoardingActivity.class).setup();
        OnBoardingActivity activity = controller.get();
        // Idling runs posted main-thread work, such as the pending fragment transaction, before
        // the tutorial fragment is looked up.
        ShadowLooper.idleMainLooper();

        // The read defaults to false, so this passes only if launching the activity stored true
        // under that key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("onboarding_2023", false));
        // The fragment is found by its container id; the cast throws if another fragment type sits
        // in that container.
        TutorialSupportFragment tutorial = (TutorialSupportFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.onBoardingLayout);
        ViewPager pager = tutorial.getViewPager();
        TextView skip = (TextView) tutorial.getSkipButton();
        assertEquals(View.INVISIBLE, skip.getVisibility());
        assertEquals("Benvenuto Fantallenatore!", ((TextView) pager.findViewById(R.id.onBoardingTitle)).getText().toString());

        // With smoothScroll false the pager jumps straight to the page; index 8 is the last page
        // before the social one, so skip must still be hidden there.
        pager.setCurrentItem(8, false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, skip.getVisibility());
        pager.setCurrentItem(9, false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals("Gioca", skip.getText().toString());
        assertEquals(View.GONE, pager.findViewById(R.id.facebookLayout).getVisibility());

        // isFinishing turns true as soon as finish() is called, so no lifecycle step has to run
        // before the check.
        skip.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipingPastTheLastPageCloses() {
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TutorialSupportFragment tutorial = (TutorialSupportFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.onBoardingLayout);
        tutorial.getViewPager().setCurrentItem(9, false);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        // Index 9 alone leaves the activity open; only the move one page past it, to index 10,
        // must close it.
        tutorial.getViewPager().setCurrentItem(10, false);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSocialPageOpensTelegramAndCloses() {
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = ((TutorialSupportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.onBoardingLayout)).getViewPager();
        pager.setCurrentItem(9, false);
        ShadowLooper.idleMainLooper();

        pager.findViewById(R.id.telegramLayout).performClick();
        // getNextStartedActivity removes and returns the oldest intent this activity started, or
        // null if it started none.
        android.content.Intent link = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("https://telegram.me/examplechannel", link.getDataString());
        assertTrue(activity.isFinishing());
    }
}
