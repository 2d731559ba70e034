/*
 * Shows one player as a fixed row with a role badge, name, team abbreviation, player photo and
 * team logo, built from a JSON object with optional role, name and team keys. The constructor
 * inflates the layout and caches the child views. setPlayer always clears them first, so a reused
 * view never shows leftover data, and then fills in only the fields that are present and
 * non-empty. Any exception during setup or binding is swallowed, leaving the view as far as it
 * got.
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

public class LeftPlayerView extends RelativeLayout {
    private TextView roleLabel = null;
    private TextView nameLabel = null;
    private TextView teamLabel = null;
    private CircleImageView playerImage = null;
    private ImageView teamImage = null;

    public LeftPlayerView(Context context) {
        super(context);
        setup(context);
    }

    private void clearViews() {
        try {
            roleLabel.setText("");
            roleLabel.setBackground(null);
            nameLabel.setText("");
            teamLabel.setText("");
            playerImage.setImageResource(R.drawable.player);
            playerImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.palegray2));
            this.teamImage.setImageDrawable(null);
        } catch (Exception e) {}
    }

    /** public interface */

    public static int getViewHeight() {
        // Row height in pixels for 52dp, truncated by the cast; for instance, a dpToPx result of
        // 155.9 becomes 155.
        return (int) AppUtils.dpToPx(52.0f, MyApplication.appContext);
    }

    public void setPlayer(JSONObject player) {
        try {
            /** reset views */
            clearViews();

            /** abort if player is not valid */
            if (player == null || player.length() == 0) return;

            /** get player values */
            String rawRole = player.optString("role", "");
            String name = player.optString("name", "");
            String team = player.optString("team", "");

            /** apply values */
            roleLabel.setText(rawRole);

            // The role colours the photo border and picks the badge background.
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

                // The abbreviation is the first three characters upper-cased, so "Inter" gives
                // "INT". A team name shorter than three characters throws here; the exception is
                // caught below and the label stays blank, although the logo load has already
                // started.
                String teamAbbreviation = team.substring(0, 3).toUpperCase();
                teamLabel.setText(teamAbbreviation);
            }
        } catch (Exception e) {}
    }

    protected void setup(Context context) {
        try {
            View layout = LayoutInflater.from(context).inflate(R.layout.view_ballottaggio_scambio_left_player_view, this, true);

            roleLabel = (TextView) layout.findViewById(R.id.labelRole);
            nameLabel = (TextView) layout.findViewById(R.id.labelName);
            teamLabel = (TextView) layout.findViewById(R.id.labelTeam);
            playerImage = (CircleImageView) layout.findViewById(R.id.playerImage);
            teamImage = (ImageView) layout.findViewById(R.id.teamImage);

            clearViews();
        } catch (Exception e) {}
    }

}
