/*
 * Edits the two sides of a player swap. populate rebuilds one picker row per player in the
 * selection's own list and exchange list and, unless read-only, shows the two add buttons. The
 * view is the listener for every picker row and forwards its selections, deletions and duplicate
 * checks to a single CreatorListener, tagging each with whether it concerns the other team and the
 * row's index within that side's list. Because clearViews drops the listener, setListener has to
 * be called after populate for any callback to arrive.
 */
package com.torverex.fantamaster.ballottaggi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torverex.fantamaster.R;

import java.util.List;

import org.json.JSONObject;

public class BallottaggioScambioCreatorView extends RelativeLayout implements BallottaggioPlayerPickerView.PlayerPickerListener
{
    private Context context = null;
    private CreatorListener listener = null;

    private int slotCount = 0;

    private LinearLayout ownTeamLayout = null;
    private LinearLayout otherTeamLayout = null;
    private RelativeLayout addOwnTeamContainer = null;
    private TextView addOwnTeamText = null;
    private RelativeLayout addOtherTeamContainer = null;
    private TextView addOtherTeamText = null;

    // Initialize
    public BallottaggioScambioCreatorView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        setup(context);
    }

    // Common
    protected void setup(Context context)
    {
        try
        {
            this.context = context;
            // Inflate the layout
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.view_ballottaggi_scambio_creator, this, true);
            // Retrieve subviews
            ownTeamLayout = (LinearLayout) view.findViewById(R.id.layoutPlayers);
            otherTeamLayout = (LinearLayout) view.findViewById(R.id.layoutPlayersOtherTeam);
            addOwnTeamContainer = (RelativeLayout) view.findViewById(R.id.layoutAddPlayerTeam);
            addOwnTeamText = (TextView) view.findViewById(R.id.textAddPlayerTeam);
            addOtherTeamContainer = (RelativeLayout) view.findViewById(R.id.layoutAddPlayerOtherTeam);
            addOtherTeamText = (TextView) view.findViewById(R.id.textAddPlayerOtherTeam);
            // Set event listeners
            addOwnTeamText.setClickable(true);
            addOwnTeamText.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    addOwnTeamPlayer();
                }
            });
            addOtherTeamText.setClickable(true);
            addOtherTeamText.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    addOtherTeamPlayer();
                }
            });
            clearViews();
        }
        catch (Exception ignored) {}
    }

    private void addOwnTeamPlayer()
    {
        // Each add button reports an empty player with index -1, and rows are numbered from 0, so
        // the listener can tell a request for a new slot from a row change. other is false here
        // and true in addOtherTeamPlayer.
        try
        {
            if (listener != null)
            {
                listener.onPlayerAdded(new JSONObject(), false, -1);
            }
        }
        catch (Exception ignored) {}
    }

    private void addOtherTeamPlayer()
    {
        try
        {
            if (listener != null)
            {
                listener.onPlayerAdded(new JSONObject(), true, -1);
            }
        }
        catch (Exception ignored) {}
    }

    private void clearViews()
    {
        try
        {
            // Dropping the listener here means populate also detaches it, so setListener must
            // follow populate.
            listener = null;
            slotCount = 0;
            ownTeamLayout.removeAllViews();
            otherTeamLayout.removeAllViews();
            // The add buttons start hidden, and only populate with readOnly false shows them.
            addOwnTeamContainer.setVisibility(GONE);
            addOtherTeamContainer.setVisibility(GONE);
        }
        catch (Exception ignored) {}
    }

    public void setListener(CreatorListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onPlayerSelected(JSONObject player, boolean other, int absIndex)
    {
        // Called by a picker row when its player changes, and forwarded as onPlayerAdded with the
        // row's side flag and index.
        try
        {
            if (listener != null)
            {
                listener.onPlayerAdded(player, other, absIndex);
            }
        }
        catch (Exception ignored) {}
    }

    public void populate(BallottaggioSelection selection, List<JSONObject> allowedPlayers, int slotCount, boolean readOnly)
    {
        try
        {
            clearViews();

            this.slotCount = slotCount;

            // Populate current team
            for (int i = 0; i < selection.players.size(); i++)
            {
                // Own-team rows get other=false and index i within players. Every row offers the
                // same allowedPlayers and reports back to this view.
                BallottaggioPlayerPickerView pickerView;
                pickerView = new BallottaggioPlayerPickerView(getContext());
                pickerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, BallottaggioPlayerPickerView.getViewHeight()));
                pickerView.setPlayers(allowedPlayers, selection.players.get(i), false, i);
                pickerView.setListener(this);
                ownTeamLayout.addView(pickerView);
            }

            // Populate the other team
            for (int i = 0; i < selection.exchangePlayers.size(); i++)
            {
                // Exchange rows are numbered from 0 again with other=true, so the side flag plus
                // the index together identify a row.
                BallottaggioPlayerPickerView pickerView;
                pickerView = new BallottaggioPlayerPickerView(getContext());
                pickerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, BallottaggioPlayerPickerView.getViewHeight()));
                pickerView.setPlayers(allowedPlayers, selection.exchangePlayers.get(i), true, i);
                pickerView.setListener(this);
                otherTeamLayout.addView(pickerView);
            }

            // readOnly only keeps the add buttons hidden; the picker rows above are built the same
            // way either way.
            if (!readOnly)
            {
                addOwnTeamContainer.setVisibility(VISIBLE);
                addOtherTeamContainer.setVisibility(VISIBLE);
            }
        }
        catch (Exception ignored) {}
    }

    @Override
    public boolean isDuplicate(JSONObject player)
    {
        try
        {
            if (listener != null)
            {
                // This delegates to isDuplicate. It returns false when no listener is set or
                // the call throws.
                return listener.isDuplicate(player);
            }
        }
        catch (Exception ignored) {}
        return false;
    }

    @Override
    public void onDelete(boolean other, int absIndex)
    {
        // Forwards a picker row's delete with its side flag and index.
        if (listener != null)
        {
            listener.onPlayerRemoved(other, absIndex);
        }
    }

    // Listener
    public interface CreatorListener
    {
        /**
         * Implemented by the owner of the swap being edited. isDuplicate answers the picker rows'
         * duplicate checks, and onPlayerAdded receives both add-button requests (empty player,
         * index -1) and picker selections.
         */
        boolean isDuplicate(JSONObject player);
        void onPlayerRemoved(boolean other, int absIndex);
        void onPlayerAdded(JSONObject player, boolean other, int absIndex);
    }
}
