/*
 * Checks, in a Robolectric activity, that the success dialog passes its match id to the share
 * callback and dismisses itself when its share button is clicked.
 */
package com.torverex.fantamaster.ballottaggi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.appcompat.app.AppCompatActivity;

import com.torverex.fantamaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuccessDialogTest {

    @Test
    public void shareHandsOnTheMatchAndCloses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Long> shared = new ArrayList<>();
        // shared::add records every id the dialog passes on, so the assertion below checks both
        // the value 42 and that it arrived exactly once.
        SuccessDialog dialog = new SuccessDialog(activity, 42L, shared::add);
        dialog.show();
        dialog.findViewById(R.id.buttonShare).performClick();
        assertEquals(List.of(42L), shared);
        // The click must also close the dialog, so isShowing turns false after the callback.
        assertFalse(dialog.isShowing());
    }
}
