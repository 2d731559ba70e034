/*
 * Checks, under Robolectric, that the banner dialog fragment sizes its card, its image area and
 * its purchase button from the screen's display metrics once it is shown on a bare activity.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeagueBannerFragmentTest {

    @Test
    public void bannerDialogIsSizedFromTheScreen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LeagueBannerFragment fragment = new LeagueBannerFragment();
        fragment.show(activity.getSupportFragmentManager(), "banner");
        // show() only commits a fragment transaction, so idling the main looper runs it and the
        // view exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        View view = fragment.getView();
        assertNotNull(view);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The card height is the screen height less 150 dp in pixels, truncated: for example, 800
        // px at density 1.0 gives 650.
        int cardHeight = metrics.heightPixels - (int) (150 * metrics.density);
        ViewGroup.LayoutParams card = view.findViewById(R.id.background_b).getLayoutParams();
        assertEquals((int) (metrics.widthPixels / 1.2), card.width);
        assertEquals(cardHeight, card.height);
        assertEquals(metrics.heightPixels / 6, view.findViewById(R.id.image_layout).getLayoutParams().height);
        ViewGroup.MarginLayoutParams pack = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.purchaseMasterPack).getLayoutParams();
        // The top margin centres the button in the card: a 650 px card and a 50 px button give
        // (650 - 50) / 2 = 300.
        assertEquals((cardHeight - pack.height) / 2, pack.topMargin);
    }
}
