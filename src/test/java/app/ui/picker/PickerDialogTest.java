/*
 * Drives PickerDialog inside a bare Robolectric activity. Role items are built from a list of
 * codes and an id base, and an unrecognised code is left out. A tap on a row hands that row's id
 * to the listener and dismisses the dialog. The dialog's ListView is found by walking its decor
 * view, since the test holds no direct reference to it.
 */
package app.ui.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerDialogTest {

    @Test
    public void unknownRolesAreSkippedAndATapHandsBackTheEntrysIdAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PickerDialog picker = new PickerDialog(activity, "Ruolo");
        // Of the three codes only two become rows; the second row's id of 12 rather than 11 shows
        // the id is not simply the base plus the row position.
        picker.addItems(PickerDialog.createRoleItems(activity, new CharSequence[]{"P", "x", "a"}, 10));
        // A one-element array lets the lambda store the result, since captured locals must be
        // effectively final.
        final long[] picked = {-1};
        picker.setOnItemClickListener((parent, view, position, id) -> picked[0] = id);
        picker.show();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        assertEquals(2, list.getAdapter().getCount());
        // Passing the adapter's own id for position 1 makes the listener receive that id.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));

        assertEquals(12, picked[0]);
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first search returning the first ListView met, or null when the subtree holds none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
