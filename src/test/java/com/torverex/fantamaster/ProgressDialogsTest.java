/*
 * Checks that ProgressDialogs.show returns a dialog already showing, with the given title and
 * message placed in its own title and subtitle views.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressDialogsTest {

    @Test
    public void showsTheTitleAndMessage() {
        // A plain Activity is enough to host the dialog, and this test uses no StandIn rule.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The two boolean arguments are passed as true and false; only visibility and text are
        // checked.
        Dialog dialog = ProgressDialogs.show(activity, "Attendere", "Caricamento della lega", true, false);
        assertTrue(dialog.isShowing());
        assertEquals("Attendere", ((TextView) dialog.findViewById(R.id.myProgressDialogTitle)).getText().toString());
        assertEquals("Caricamento della lega", ((TextView) dialog.findViewById(R.id.myProgressDialogSubtitle)).getText().toString());
    }
}
