/*
 * Renders a selectable player row that toggles its checked look each time its content area is
 * tapped and reports the change to a listener, together with the index it was given. The caller
 * must call setIndex, setListener and setPlayer after construction, because setup ends in
 * resetState, which drops any index, listener and player and forces the unselected look. Selection
 * is held in the local selected field and drawn by updateAppearance. setPlayer does not touch
 * selection, so a reused button keeps its previous checked state until setSelected is called.
 */
package com.torverex.fantamaster.ballottaggi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class PlayerButtonView extends RelativeLayout {
    public interface OnSelectionListener {
        void onSelectionChanged(int index, boolean selected);
    }

    private Context context = null;
    private boolean selected = false;
    /**
     * -1 means no index has been assigned; if setIndex was never called, the listener receives -1
     * unchanged.
     */
    private int index = -1;
    private JSONObject player = null;
    private OnSelectionListener listener = null;
    private TextView roleLabel = null;
    private TextView nameLabel = null;
    private TextView teamLabel = null;
    private CircleImageView playerImage = null;
    private ImageView teamImage = null;
    private RelativeLayout contentLayout = null;
    private View badgeView = null;
    private CircleImageView checkImage = null;

    public PlayerButtonView(Context context) {
        super(context);
        setup(context);
    }

    private void resetState() {
        try {
            this.index = -1;
            this.listener = null;
            this.player = null;
            this.setSelected(false);
            clearViews();
        } catch (Exception e) {}
    }

    private void clearViews() {
        try {
            roleLabel.setText("");
            roleLabel.setBackground(null);
            nameLabel.setText("");
            teamLabel.setText("");
            playerImage.setImageResource(R.drawable.player);
            playerImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.palegray2));
            teamImage.setImageDrawable(null);
        } catch (Exception e) {}
    }

    /**
     * Flips the state before notifying, so the listener gets the new value; for example, a tap on
     * an unselected button at index 2 reports (2, true).
     */
    private void toggleSelection() {
        try {
            setSelected(!selected);

            if (this.listener != null) {
                listener.onSelectionChanged(this.index, this.selected);
            }
        } catch (Exception e) {}
    }

    /** public interface */

    public static int getViewHeight() {
        // Height in pixels for 59dp, which is 7dp taller than the two scambio player rows; the
        // cast drops any fraction.
        return (int) AppUtils.dpToPx(59.0f, MyApplication.appContext);
    }

    /**
     * When selected, shows the highlighted background, the visible badge and a primary-coloured
     * check border. When unselected, it uses a blue-grey border and sets the badge INVISIBLE
     * rather than gone, so the badge still takes up layout space.
     */
    public void updateAppearance() {
        try {
            if (this.selected) {
                contentLayout.setBackgroundResource(R.drawable.background_ballottaggio_answer_button_selected);
                badgeView.setVisibility(VISIBLE);
                checkImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            } else {
                contentLayout.setBackgroundResource(R.drawable.background_ballottaggio_answer_button);
                badgeView.setVisibility(INVISIBLE);
                checkImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
            }
        } catch (Exception e) {}
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    public void setPlayer(JSONObject player) {
        try {
            /** reset views */
            clearViews();

            /** store player */
            this.player = player;

            /** abort if player is not valid */
            if (this.player == null) return;

            /** get player values */
            String rawRole = this.player.optString("role", "");
            String name = this.player.optString("name", "");
            String team = this.player.optString("team", "");

            /** apply values */
            roleLabel.setText(rawRole);

            if (!rawRole.isEmpty()) {
                int color = MyApplication.getRoleColor(rawRole);
                playerImage.setBorderColor(ContextCompat.getColor(getContext(), color));

                int backgroundResId = MyApplication.getRoleBadgeBackground(rawRole);
                roleLabel.setBackgroundResource(backgroundResId);
            }

            if (!name.isEmpty()) {
                nameLabel.setText(name);
                MyApplication.loadPlayerImage(playerImage, name, null, false);
            }

            if (!team.isEmpty()) {
                MyApplication.loadTeamLogo(teamImage, team);

                // A team name shorter than three characters makes substring throw; the catch
                // leaves the label blank after the logo request has already gone out.
                String teamAbbreviation = team.substring(0, 3).toUpperCase();
                teamLabel.setText(teamAbbreviation);
            }
        } catch (Exception e) {}
    }

    /**
     * Does not call the superclass, so the framework's own selected and drawable state stay
     * unchanged; only the local flag and the drawn appearance follow this value.
     */
    @Override
    public void setSelected(boolean selected) {
        try {
            /** save selected state */
            this.selected = selected;

            /** update appearance */
            updateAppearance();
        } catch (Exception e) {}
    }

    protected void setup(Context context) {
        try {
            this.context = context;

            View layout = LayoutInflater.from(context).inflate(R.layout.view_ballottaggio_player_button, this, true);

            contentLayout = (RelativeLayout) layout.findViewById(R.id.layoutContent);
            // The click handler sits on the inner content layout, not on this view, so only taps
            // on that area toggle selection.
            contentLayout.setClickable(true);
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSelection();
                }
            });

            roleLabel = (TextView) layout.findViewById(R.id.labelRole);
            nameLabel = (TextView) layout.findViewById(R.id.labelName);
            teamLabel = (TextView) layout.findViewById(R.id.labelTeam);
            playerImage = (CircleImageView) layout.findViewById(R.id.playerImage);
            teamImage = (ImageView) layout.findViewById(R.id.teamImage);
            badgeView = layout.findViewById(R.id.viewBadge);
            checkImage = (CircleImageView) layout.findViewById(R.id.checkImage);

            // Runs last, after every view reference has been found, because it calls clearViews
            // and updateAppearance on them.
            resetState();
        } catch (Exception e) {}
    }
}
