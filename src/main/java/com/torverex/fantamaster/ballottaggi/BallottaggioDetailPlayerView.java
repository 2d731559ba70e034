/*
 * Draws one player choice of a poll detail: role badge, name, photo, percentage with a progress
 * bar, answer count and a selected highlight. setup inflates view_ballottaggio_detail_player into
 * this layout, caches its child views and resets them. Callers then fill the view with setPlayer,
 * setPercentage, setDetail and setSelected. setPlayer resets everything first, including the
 * selection, so percentage, detail and selection must be set after it. Most methods swallow their
 * own exceptions.
 */
package com.torverex.fantamaster.ballottaggi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

import org.json.JSONObject;

public class BallottaggioDetailPlayerView extends RelativeLayout {

    private Context context = null ;

    private RelativeLayout selectionLayout = null ;

    /**
     * Local highlight flag read by updateSelection; setSelected is its only writer.
     */
    private boolean selected = false ;

    private TextView roleLabel = null ;
    private TextView nameLabel = null ;
    private TextView percentageLabel = null ;
    private TextView detailLabel = null ;

    private CircleImageView playerImage = null ;
    private ProgressBar progressBar = null;

    private View circleView = null ;

    public BallottaggioDetailPlayerView(Context context) {

        super(context);
        setup(context);

    }

    /**
     * Passes 55 and the application context to AppUtils.dpToPx and truncates the result to int. It
     * is static and uses MyApplication.appContext, so no instance is needed to call it.
     */
    public static int getViewHeight() {

        return (int)AppUtils.dpToPx(55, MyApplication.appContext);

    }

    /**
     * When selected, shows the selection layout and circle and sets the detail label to bold
     * emerald green. Otherwise it hides both and uses the primary colour with the regular
     * typeface.
     */
    private void updateSelection() {

        try {

            if(selected) {

                selectionLayout.setVisibility(View.VISIBLE);
                circleView.setVisibility(View.VISIBLE);

                detailLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.emeraldgreen));
                detailLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            }
            else {

                selectionLayout.setVisibility(View.GONE);
                circleView.setVisibility(View.GONE);

                detailLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                detailLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));

            }

        }
        catch (Exception ignored) {}

    }

    /**
     * Returns the view to the unselected, empty state with the default player image and a neutral
     * border. It is called from setup and at the start of each setPlayer.
     */
    private void reset() {

        try {

            setSelected(false);

            roleLabel.setText("");
            roleLabel.setBackground(null);

            nameLabel.setText("");
            percentageLabel.setText("");
            detailLabel.setText("");

            playerImage.setImageResource(R.drawable.player);
            playerImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.palegray2));

            progressBar.setProgress(0);

        }
        catch (Exception ignored) {}

    }

    public void setDetail(int votes) {

        try {

            // Uses the singular word only for exactly one answer: 1 gives "1" and "Risposta" on
            // two lines, while 4 gives "4" and "Risposte".
            detailLabel.setText(String.format(
                    Locale.getDefault(),
                    "%d\n%s",
                    votes,
                    votes == 1 ? "Risposta" : "Risposte"
            ));

        }
        catch (Exception ignored) {}

    }

    public void setPercentage(int percentage) {

        try {

            // The doubled percent sign prints a literal %, so 42 shows "42%" and sets the bar
            // progress to 42. The value is not clamped here.
            percentageLabel.setText(String.format(
                    Locale.getDefault(),
                    "%d%%",
                    percentage
            ));

            progressBar.setProgress(percentage);

        }
        catch (Exception ignored) {}

    }

    public void setPlayer(JSONObject player) {

        try {

            reset();

            if(player == null || player.length() == 0) {

                return;

            }

            String role = player.optString("role", "") ;
            String name = player.optString("name", "") ;

            roleLabel.setText(role);

            // The border colour and badge background come from MyApplication by role. An empty
            // role keeps the neutral border, and the badge keeps the cleared background that reset
            // set.
            if(!role.isEmpty()) {

                int roleColor = MyApplication.getRoleColor(role) ;
                playerImage.setBorderColor(ContextCompat.getColor(getContext(), roleColor));
                roleLabel.setBackgroundResource(MyApplication.getRoleBadgeBackground(role));

            }

            if(!name.isEmpty()) {

                nameLabel.setText(name);
                // The photo is loaded by name only when a name is present; otherwise the default
                // image from reset stays.
                MyApplication.loadPlayerImage(playerImage, name, null, false);

            }

        }
        catch (Exception ignored) {}

    }

    /**
     * Overrides View.setSelected but only stores the flag locally and redraws through
     * updateSelection, without calling the superclass.
     */
    @Override
    public void setSelected(boolean selected) {

        try {

            this.selected = selected;

            updateSelection() ;

        }
        catch (Exception ignored) {}

    }

    protected void setup(Context context) {

        try {

            this.context = context;

            // With attachToRoot true, the inflated children are added to this layout, and the
            // child lookups below search this view.
            View view = LayoutInflater.from(context).inflate(R.layout.view_ballottaggio_detail_player, this, true);

            selectionLayout = (RelativeLayout)view.findViewById(R.id.layoutSelection);

            roleLabel = (TextView)view.findViewById(R.id.labelRole);
            nameLabel = (TextView)view.findViewById(R.id.labelName);
            percentageLabel = (TextView)view.findViewById(R.id.labelPercentage);
            detailLabel = (TextView)view.findViewById(R.id.labelDetail);

            playerImage = (CircleImageView)view.findViewById(R.id.playerImage);
            progressBar = (ProgressBar)view.findViewById(R.id.progressbar);

            circleView = (View)view.findViewById(R.id.imageCircle);

            reset() ;

        }
        catch (Exception ignored) {}

    }

}
