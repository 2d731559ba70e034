/*
 * Tests RoleSummaryView.setSummary given a count, a limit, a value, a flag and a sum. With the
 * flag set, the count reads against the limit and the value shows its share of the sum: 30 of 120
 * gives 25.0%. With the flag clear and a zero sum, the limit shows as a dash and no percentage
 * appears.
 */
package bid;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.torverex.fantamaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoleSummaryViewTest {

    private static String text(RoleSummaryView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCountAgainstLimitAndTheValuesShareOfTheSum() {
        RoleSummaryView view = new RoleSummaryView(RuntimeEnvironment.getApplication());
        view.setSummary(3, 5, 30, true, 120);
        assertEquals("3/5", text(view, R.id.text_count));
        assertEquals("30 (25.0%)", text(view, R.id.text_value));

        view.setSummary(4, 5, 30, false, 0);
        assertEquals("4/-", text(view, R.id.text_count));
        assertEquals("30", text(view, R.id.text_value));
    }
}
