/*
 * Builds the player-entry section of a poll creator: one BallottaggioPlayerPickerView for each
 * player already in the selection, each fed the full candidate list, plus an add-player row. The
 * view registers itself as every picker's listener and forwards their duplicate checks, deletions
 * and selections unchanged to a CreatorPlayerListener, so the host owns the actual list of chosen
 * players. populate calls reset, which clears the listener, so setListener must be called after
 * populate.
 */
package com.torverex.fantamaster.ballottaggi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torverex.fantamaster.R;

import java.util.List;

import org.json.JSONObject;

public class BallottaggioVotoCreatorView extends RelativeLayout implements BallottaggioPlayerPickerView.PlayerPickerListener {
    private Context context = null;
    private CreatorPlayerListener listener = null;

    private TextView textTitle = null;
    private LinearLayout layoutPlayers = null;
    private RelativeLayout layoutAddPlayer = null;
    private TextView textAddPlayer = null;

    private int maxPlayers = 0;

    public BallottaggioVotoCreatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Asks the host for a new slot by reporting an empty player with isExchange false and position
     * -1, which lies outside the 0-based positions that populate gives the pickers.
     */
    private void requestAddPlayer() {
        try {
            if (this.listener != null)
                this.listener.onPlayerSelected(new JSONObject(), false, -1);
        } catch (final Exception e) {}
    }

    /**
     * Clears the listener, limit, title and picker rows and hides the add-player row; populate
     * shows that row again unless told not to.
     */
    private void reset() {
        try {
            this.listener = null;

            this.maxPlayers = 0;

            this.textTitle.setText("");
            this.layoutPlayers.removeAllViews();
            this.layoutAddPlayer.setVisibility(GONE);
        } catch (final Exception e) {}
    }

    /**
     * Both asta and formazione get the same prompt; any other type leaves the title empty.
     */
    private void setTitle(BallottaggioType type) {
        try {
            this.textTitle.setText("");
            if (type == BallottaggioType.asta)
                this.textTitle.setText("Inserisci il nome dei calciatori e selezionalo.");
            else if (type == BallottaggioType.formazione)
                this.textTitle.setText("Inserisci il nome dei calciatori e selezionalo.");
        } catch (final Exception e) {}
    }

    /**
     * Returns exactly what the listener's isDuplicate answers. With no listener it returns false.
     */
    @Override
    public boolean isDuplicate(JSONObject player) {
        try {
            if (listener != null)
                return listener.isDuplicate(player);
            return false;
        } catch (final Exception e) {
            return false;
        }
    }

    @Override
    public void onDelete(boolean isExchange, int position) {
        try {
            if (listener != null)
                listener.onPlayerRemoved(isExchange, position);
        } catch (final Exception e) {}
    }

    @Override
    public void onPlayerSelected(JSONObject player, boolean isExchange, int position) {
        try {
            if (listener != null)
                listener.onPlayerSelected(player, isExchange, position);
        } catch (final Exception e) {}
    }

    /**
     * Drops input focus from every picker row; children of any other type are skipped.
     */
    public void clearSelections() {
        try {
            if (this.layoutPlayers.getChildCount() == 0)
                return;
            for (int i = 0; i < this.layoutPlayers.getChildCount(); i++)
                if (this.layoutPlayers.getChildAt(i) instanceof BallottaggioPlayerPickerView)
                    ((BallottaggioPlayerPickerView) this.layoutPlayers.getChildAt(i)).clearInputFocus();
        } catch (final Exception e) {}
    }

    /**
     * Each picker gets the whole candidate list, the selected player at its index, isExchange
     * false and its index i as position, so that callbacks from it name that slot.
     */
    public void populate(BallottaggioSelection selection, List<JSONObject> players, int maxPlayers, boolean hideAddPlayer) {
        try {
            reset();

            this.maxPlayers = maxPlayers;

            setTitle(selection.type);

            for (int i = 0; i < selection.players.size(); i++) {
                BallottaggioPlayerPickerView playerView = new BallottaggioPlayerPickerView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, BallottaggioPlayerPickerView.getViewHeight());
                playerView.setLayoutParams(params);
                playerView.setPlayers(players, selection.players.get(i), false, i);
                playerView.setListener(this);
                layoutPlayers.addView(playerView);
            }

            if (!hideAddPlayer)
                this.layoutAddPlayer.setVisibility(VISIBLE);
        } catch (final Exception e) {}
    }

    public void setListener(CreatorPlayerListener listener) {
        this.listener = listener;
    }

    protected void setup(Context context) {
        try {
            this.context = context;

            View cView = LayoutInflater.from(context).inflate(R.layout.view_ballottaggi_voto_creator, this, true);

            this.textTitle = cView.findViewById(R.id.textTitle);
            this.layoutPlayers = cView.findViewById(R.id.layoutPlayers);
            this.layoutAddPlayer = cView.findViewById(R.id.layoutAddPlayer);
            this.textAddPlayer = cView.findViewById(R.id.textAddPlayer);

            // The add-player text acts as a button and routes taps to requestAddPlayer.
            this.textAddPlayer.setClickable(true);
            this.textAddPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestAddPlayer();
                }
            });

            reset();
        } catch (final Exception e) {}
    }

    /**
     * Implemented by the host, which keeps the selected players; positions are the indices
     * assigned in populate, and -1 in onPlayerSelected marks an add request.
     */
    public interface CreatorPlayerListener {
        boolean isDuplicate(JSONObject player);
        void onPlayerRemoved(boolean isExchange, int position);
        void onPlayerSelected(JSONObject player, boolean isExchange, int position);
    }
}
