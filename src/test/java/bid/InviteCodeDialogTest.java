/*
 * Checks InviteCodeDialog given a link and an empty code. The link appears in its text view.
 * Tapping copy on the link puts it on the clipboard and confirms with a toast. Tapping copy on the
 * empty code shows an error toast and leaves the clipboard unchanged.
 */
package bid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.torverex.fantamaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteCodeDialogTest {

    @Test
    public void copiesTheLinkAndRefusesAnEmptyCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The empty third argument is the code, which makes the second copy fail.
        InviteCodeDialog dialog = new InviteCodeDialog(activity, "http://127.0.0.1/invite/42", "");
        dialog.show();
        assertEquals("http://127.0.0.1/invite/42", ((TextView) dialog.findViewById(R.id.text_url)).getText().toString());

        dialog.findViewById(R.id.text_copy_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1/invite/42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copiato negli appunti", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.text_copy_code).performClick();
        assertEquals("Errore durante la copia del codice", ShadowToast.getTextOfLatestToast());
        // The clipboard still holds the link, so the failed code copy wrote nothing.
        assertEquals("http://127.0.0.1/invite/42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
