/*
 * A compact row that shows one player, read from a JSON object, as a role badge, an upper-cased
 * name, a team cut to three letters and a value. setup inflates the row layout into this view and
 * blanks the four labels. setPlayer stores the object, and refresh redraws the labels from it. A
 * null or empty object hides all four labels but keeps their space. Missing keys fall back to
 * empty text, a blank badge or a dash for the value.
 */
package bid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.R;

import me.grantland.widget.AutofitHelper;

import org.json.JSONObject;

public class PlayerView2 extends RelativeLayout {

    private Context context = null;
    private JSONObject player = null;

    private TextView roleView = null;
    private TextView nameView = null;
    private TextView teamView = null;
    private TextView valueView = null;

    /**
     * Created lazily in refresh on first use and then reused, so one helper handles the name label
     * for every player set on this row.
     */
    private AutofitHelper nameAutofit = null;

    public PlayerView2(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        try {
            this.context = context;

            LayoutInflater inflater = LayoutInflater.from(context);
            View view;
            view = inflater.inflate(R.layout.league_bid_new_team_player_view, this, true);

            roleView = (TextView) view.findViewById(R.id.text_role);
            nameView = (TextView) view.findViewById(R.id.text_name);
            teamView = (TextView) view.findViewById(R.id.text_team);
            valueView = (TextView) view.findViewById(R.id.text_value);

            roleView.setText("");
            nameView.setText("");
            teamView.setText("");
            valueView.setText("");

        } catch (Exception e) {
            // Failed to setup the view
        }
    }

    /**
     * True only for a non-null object with at least one key; an empty {} counts as no player.
     */
    private boolean hasPlayer() {
        try {
            return ((player != null) && (player.length() != 0));
        } catch (Exception exception) {
            return false;
        }
    }

    private void refresh() {
        try {
            if (!hasPlayer()) {
                // INVISIBLE rather than GONE keeps the labels' space in the layout while showing
                // nothing.
                roleView.setVisibility(View.INVISIBLE);
                nameView.setVisibility(View.INVISIBLE);
                teamView.setVisibility(View.INVISIBLE);
                valueView.setVisibility(View.INVISIBLE);

                return;
            }

            roleView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.VISIBLE);
            teamView.setVisibility(View.VISIBLE);
            valueView.setVisibility(View.VISIBLE);

            String name = player.optString("name", "").toUpperCase();
            String role = player.optString("role", "");
            String team = player.optString("team", "");
            // -99 marks a missing value; optInt also returns it when the key holds something that
            // can't be read as a number.
            int value = player.optInt("value", -99);

            // The size is reset to 12 dp before each new name, so fitting starts from the same
            // size instead of from whatever the previous name was shrunk to.
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            nameView.setText(name);

            // Created once, with 12 dp as the starting text size; later text changes refit through it.
            if (nameAutofit == null) {
                nameAutofit = AutofitHelper.create(nameView);
            }

            roleView.setText(role.toUpperCase());

            // Matching ignores case, so "d" gets the same badge as "D". P, D, C, A and T each
            // select their own small background drawable. Any other role, including an empty one,
            // clears the label and makes its background transparent.
            switch (role.toUpperCase()) {
                case "P":
                    roleView.setBackgroundResource(R.drawable.guida_gk_small_background);
                    break;

                case "D":
                    roleView.setBackgroundResource(R.drawable.guida_df_small_background);
                    break;

                case "C":
                    roleView.setBackgroundResource(R.drawable.guida_md_small_background);
                    break;

                case "A":
                    roleView.setBackgroundResource(R.drawable.guida_at_small_background);
                    break;

                case "T":
                    roleView.setBackgroundResource(R.drawable.guida_playmaker_small_background);
                    break;

                default:
                    roleView.setText("");
                    roleView.setBackgroundColor(Color.TRANSPARENT);
                    break;
            }

            // Example: with no value key the label shows "-", while a stored 0 shows "0".
            if (value == -99) {
                valueView.setText("-");
            } else {
                valueView.setText(String.format("%d", value));
            }

            // A team shorter than three characters is shown whole.
            teamView.setText(team.substring(0, Math.min(3, team.length())).toUpperCase());

        } catch (Exception e) {
            // Failed to refresh the UI
        }
    }

    public void setPlayer(JSONObject player) {
        this.player = player;
        refresh();
    }

    /**
     * Static, so callers can get the row height, 46 dp converted to pixels, without an instance.
     */
    public static int getViewHeight() {
        return DimensionUtils.dpToPx(46);
    }
}
