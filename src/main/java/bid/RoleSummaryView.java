/*
 * A small summary row that shows a count, against a total when there is a limit, and a value,
 * adding the value's percentage of an overall sum when both are positive. setup inflates the
 * layout and blanks both labels. setSummary fills both labels in one call.
 */
package bid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.R;

public class RoleSummaryView extends RelativeLayout {

    private Context context = null;

    private TextView countView = null;
    private TextView valueView = null;

    public RoleSummaryView(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        try {
            this.context = context;

            LayoutInflater inflater = LayoutInflater.from(context);
            View view;
            view = inflater.inflate(R.layout.league_bid_new_role_summary_view, this, true);

            countView = (TextView) view.findViewById(R.id.text_count);
            valueView = (TextView) view.findViewById(R.id.text_value);

            countView.setText("");
            valueView.setText("");

        } catch (Exception e) {
            // Failed to setup the view
        }
    }

    /**
     * Example: count 3 with total 5 shows "3/5" when limited and "3/-" otherwise. Value 40 with
     * sum 160 shows "40 (25.0%)". A value or sum of 0 or below leaves just the number, which also
     * avoids dividing by zero.
     */
    public void setSummary(int count, int total, int value, boolean limited, int sum) {
        try {
            if (limited) {
                countView.setText(String.format("%d/%d", count, total));
            } else {
                countView.setText(String.format("%d/-", count));
            }

            valueView.setText(String.format("%d", value));

            if (value <= 0) {
                return;
            }

            if (sum <= 0) {
                return;
            }

            double percentage = (value / (double) sum) * 100.0;
            valueView.setText(String.format("%d (%.1f%%)", value, percentage));
        } catch (Exception e) {
            // Ignore
        }
    }

    public static int getViewHeight() {
        return DimensionUtils.dpToPx(36);
    }
}
