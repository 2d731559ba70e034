/*
 * Shows a non-cancelable dialog with one player's card and three actions. Each action hands the
 * player JSON given at construction to the listener and then closes the dialog. The card is filled
 * from the player's name, role and team, and its other decorations are cleared. The dialog stays
 * open until the close icon or an action is tapped.
 */
package com.torverex.fantamaster.newBid;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torverex.fantamaster.R;
import com.torverex.fantamaster.playersCompare.PlayerView;

import org.json.JSONObject;

public class BidPlayerDialog extends AlertDialog {

    /**
     * Callbacks for the three actions. Each receives the player object the dialog was built with,
     * which may be null.
     */
    public interface BidActionListener {
        void onDiscard(JSONObject player);
        void onAssign(JSONObject player);
        void onCall(JSONObject player);
    }

    private BidActionListener listener = null;
    private JSONObject player = null;

    public BidPlayerDialog(Context context, JSONObject player, BidActionListener listener) {
        super(context);
        this.player = player;
        this.listener = listener;
    }

    private void bindPlayer(PlayerView playerView) {
        try {
            // A null or empty player leaves the card exactly as the layout inflated it.
            if (player == null || player.length() == 0) return;
            playerView.setPlayerName(player.optString("name", ""));
            playerView.setPlayerRole(player.optString("role", ""));
            playerView.setPlayerPictureForPlayer(player.optString("name",""));
            // Index 0, no captain mark, no progress bar, no bottom labels and no click handling:
            // the card only displays the player here.
            playerView.setPlayerIndex(0);
            playerView.setTeam(player.optString("team",""));
            playerView.setCaptain(false);
            playerView.hideProgressBar();
            playerView.setBottomLeftLabel(null);
            playerView.setBottomRightLabel(null);
            playerView.setBottomLeftValue(null);
            playerView.setBottomRightValue(null);
            playerView.setClickable(false);
        } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setTitle(null);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_new_bid_player_dialog, null);

            ImageView close = (ImageView) view.findViewById(R.id.image_close);
            TextView call = (TextView) view.findViewById(R.id.text_call);
            TextView scarta = (TextView) view.findViewById(R.id.text_scarta);
            TextView assign = (TextView) view.findViewById(R.id.text_assign);

            PlayerView playerView = (PlayerView) view.findViewById(R.id.player_card);

            // The close icon dismisses without calling the listener.
            close.setClickable(true);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception e) {}
                }
            });

            scarta.setClickable(true);
            scarta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs inside try, so any exception it throws is swallowed, and
                    // finally dismisses the dialog in every case. The assign and call buttons
                    // follow the same pattern.
                    try {
                        if (listener != null) listener.onDiscard(player);
                    } catch (Exception e) {} finally {
                        dismiss();
                    }
                }
            });

            assign.setClickable(true);
            assign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (listener != null) listener.onAssign(player);
                    } catch (Exception e) {} finally {
                        dismiss();
                    }
                }
            });

            call.setClickable(true);
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (listener != null) listener.onCall(player);
                    } catch (Exception e) {} finally {
                        dismiss();
                    }
                }
            });

            // Binding works on the views of the freshly inflated layout, before it is handed to
            // setView.
            bindPlayer(playerView);

            // setView must come before super.onCreate, because AlertDialog installs its content
            // from the set view in onCreate. Since the dialog is not cancelable, back presses and
            // outside taps do nothing, so it can only be closed by the close icon or one of the
            // actions.
            setView(view);
            setCancelable(false);
        } catch (Exception e) {}
        // super.onCreate runs even if the setup above threw, so the dialog still shows, possibly
        // without its view.
        super.onCreate(savedInstanceState);
    }
}
