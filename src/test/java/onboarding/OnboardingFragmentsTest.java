/*
 * Adds onboarding fragments to a Robolectric activity and checks the texts they show. It also
 * checks that tapping a social entry starts a view intent for its link.
 */
package onboarding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torverex.fantamaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingFragmentsTest {

    private static FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow creates the fragment's view at once, so getView can be used right after host
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void slideShowsTheTitleAndMessageItWasGiven() {
        SlideFragment slide = SlideFragment.newInstance("Crea la tua Lega", "Gioca con gli amici", R.drawable.onboarding_2);
        host(slide);
        assertEquals("Crea la tua Lega", ((TextView) slide.getView().findViewById(R.id.textTitle)).getText().toString());
        assertEquals("Gioca con gli amici", ((TextView) slide.getView().findViewById(R.id.textMessage)).getText().toString());
    }

    @Test
    public void socialStepShowsItsPlaceAndOpensTheChosenLink() {
        SocialFragment social = SocialFragment.newInstance(1, 5);
        FragmentActivity activity = host(social);
        // The step index 1 is shown as step 2, so the index counts from zero and the total of 5 is
        // shown as given.
        assertEquals("Step 2 di 5", ((TextView) social.getView().findViewById(R.id.textStep)).getText().toString());

        social.getView().findViewById(R.id.layoutTikTok).performClick();
        // Takes the intent that the click started, as recorded by Robolectric.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.tiktok.com/@legaplay", opened.getDataString());
    }
}
