/*
 * Runs a short onboarding sequence: the continue button steps a page counter through three pages
 * and then closes the activity. Pages 0 and 1 show a carousel fragment and page 2 shows a social
 * fragment, each swapped into the same layout container. The counter survives recreation through
 * the saved-state bundle. A default-preferences flag is set as soon as the activity is created,
 * and again whenever it finishes.
 */
package com.torverex.fantamaster.newOnboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import onboarding.OnBoardingCarouselFragment;
import onboarding.SocialFragment;

public class OnBoardingNewActivity extends AppCompatActivity {

    private Button continueButton = null;

    private int pageCount = 3;
    private int currentPage = 0;

    private FragmentStatePagerAdapter pageFragment = null;

    /**
     * Writes true under a preference key made by formatting the constant into the pattern; apply()
     * saves it asynchronously, and any failure is swallowed.
     */
    private void markOnboardingSeen() {
        try {
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext)
                    .edit()
                    .putBoolean(String.format("onboarding_new_%d", 2025), true)
                    .apply();
        } catch (Exception ignored) {}
    }

    /**
     * Sets the flag on every exit path, including when the system back action closes the activity
     * without reaching the last page.
     */
    @Override
    public void finish() {
        markOnboardingSeen();
        super.finish();
    }

    /**
     * With three pages the last index is 2: page 1 gives 1 >= 2, which is false, and page 2 gives
     * true. A count of zero or less counts as the last page, so a click would close the activity
     * at once.
     */
    private boolean isLastPage() {
        try {
            if (pageCount <= 0) return true;
            return currentPage >= (pageCount - 1);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Each click either moves to the next page or, on the last page, closes the activity.
     */
    private void advanceOrFinish() {
        try {
            if (isLastPage()) {
                markOnboardingSeen();
                finish();
                return;
            }
            currentPage++;
            showCurrentPage();
        } catch (Exception ignored) {}
    }

    /**
     * Indexes 0 and 1 go to the carousel, and every higher index goes to the social fragment.
     */
    private void showCurrentPage() {
        try {
            if (currentPage == 0 || currentPage == 1) {
                showIntroPage(currentPage);
                return;
            }
            showLaterPage(currentPage);
        } catch (Exception ignored) {}
    }

    /**
     * Passes the total count so the fragment knows the page's position among all pages; replace()
     * removes the previous page's fragment from the container.
     */
    private void showIntroPage(int page) {
        try {
            OnBoardingCarouselFragment fragment =
                    OnBoardingCarouselFragment.newInstance(page, pageCount);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.onBoardingLayout, fragment)
                    .commit();
        } catch (Exception ignored) {}
    }

    private void showLaterPage(int page) {
        try {
            SocialFragment fragment = SocialFragment.newInstance(page, pageCount);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.onBoardingLayout, fragment)
                    .commit();
        } catch (Exception ignored) {}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the index so that onCreate can show the same page after rotation or process
        // recreation.
        outState.putInt("currentPage", currentPage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_new);
        if (savedInstanceState != null) {
            // Falls back to the first page if the key is absent.
            currentPage = savedInstanceState.getInt("currentPage", 0);
        }

        markOnboardingSeen();

        continueButton = findViewById(R.id.button_continue);
        continueButton.setClickable(true);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceOrFinish();
            }
        });

        // Must run after the restore so that the restored index is the one shown.
        showCurrentPage();
    }
}
