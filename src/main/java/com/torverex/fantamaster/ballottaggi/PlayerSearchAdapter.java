/*
 * Supplies player rows to a searchable list. It keeps a full copy of the players and a separate
 * visible list, and getCount, getItem and getView read only the visible list. The Filter matches
 * names by case-insensitive prefix against the full copy and publishes at most maxResults of the
 * matches into the visible list. Each row shows a role badge, the name, a three-letter team code
 * and images loaded through MyApplication helpers.
 */
package com.torverex.fantamaster.ballottaggi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlayerSearchAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private final int layoutResId;
    private final int maxResults;

    /**
     * Current rows after the last filtering; starts out holding every player.
     */
    private final List<JSONObject> visibleItems;
    /**
     * Never changed after construction; every filtering pass searches this list.
     */
    private final List<JSONObject> allItems;

    public PlayerSearchAdapter(Context context, int resource, List<JSONObject> players, int maxResults) {
        super(context, resource, players);
        this.context = context;
        this.layoutResId = resource;
        this.maxResults = maxResults;

        this.visibleItems = new ArrayList<>();
        this.allItems = new ArrayList<>();
        // Both lists are new ArrayLists, so clearing and refilling the visible list does not touch
        // the list passed in.
        if (players != null) {
            this.visibleItems.addAll(players);
            this.allItems.addAll(players);
        }
    }

    @Override
    public int getCount() {
        return this.visibleItems.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return this.visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                String name = "";
                try {
                    JSONObject player = (JSONObject) resultValue;
                    name = player.optString("name", "");
                } catch (final Exception e) {}
                return name;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint leaves values null and count 0, which publishResults treats as
                // a request to show every player.
                FilterResults filterResults = new FilterResults();
                try {
                    List<JSONObject> matched = new ArrayList<JSONObject>();
                    if (constraint != null) {
                        for (JSONObject player : PlayerSearchAdapter.this.allItems) {
                            String playerName = player.optString("name", "");
                            // Prefix match in lower case, e.g. "ros" matches "Rossi" but not "De
                            // Rossi"; an empty constraint matches every player.
                            if (playerName.toLowerCase().startsWith(constraint.toString().toLowerCase()))
                                matched.add(player);
                        }
                        filterResults.values = matched;
                        filterResults.count = matched.size();
                    }
                } catch (final Exception e) {}
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With matches, only the first maxResults are copied, e.g. 12 matches with a limit
                // of 5 show 5; a limit of 0 shows none, because the check runs before each add.
                visibleItems.clear();
                if (results != null && results.count > 0) {
                    List<JSONObject> filteredList = (List<JSONObject>) results.values;
                    for (Object item : filteredList) {
                        if (item instanceof JSONObject) {
                            if (PlayerSearchAdapter.this.visibleItems.size() == maxResults)
                                break;
                            PlayerSearchAdapter.this.visibleItems.add((JSONObject) item);
                        }
                    }
                    PlayerSearchAdapter.this.notifyDataSetChanged();
                } else if (constraint == null) {
                    PlayerSearchAdapter.this.visibleItems.addAll(PlayerSearchAdapter.this.allItems);
                    PlayerSearchAdapter.this.notifyDataSetInvalidated();
                } else {
                    // A non-null constraint with no match leaves the list empty.
                    PlayerSearchAdapter.this.notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows the previous player, so the picture, border and role badge
        // are reset to defaults first and every label is rewritten below.
        View rowView = convertView;
        try {
            if (rowView == null)
                rowView = LayoutInflater.from(parent.getContext()).inflate(this.layoutResId, parent, false);
            JSONObject player = getItem(position);

            String role = player.optString("role", "");
            String name = player.optString("name", "");
            String team = player.optString("team", "");

            TextView labelRole = rowView.findViewById(R.id.labelRole);
            TextView labelName = rowView.findViewById(R.id.labelName);
            TextView labelTeam = rowView.findViewById(R.id.labelTeam);
            CircleImageView playerImage = rowView.findViewById(R.id.playerImage);
            ImageView teamImage = rowView.findViewById(R.id.teamImage);

            playerImage.setImageResource(R.drawable.player);
            playerImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.palegray2));
            labelRole.setText(role);
            if (!role.isEmpty()) {
                int roleColor = MyApplication.getRoleColor(role);
                playerImage.setBorderColor(ContextCompat.getColor(getContext(), roleColor));
                labelRole.setBackgroundResource(MyApplication.getRoleBadgeBackground(role));
            } else {
                labelRole.setBackgroundResource(0);
            }
            if (!name.isEmpty()) {
                labelName.setText(name);
                MyApplication.loadPlayerImage(playerImage, name, null, false);
            } else {
                labelName.setText("");
            }
            if (!team.isEmpty()) {
                MyApplication.loadTeamLogo(teamImage, team);
                // The team label is the first three characters in upper case, e.g. "juventus"
                // gives "JUV".
                labelTeam.setText(team.substring(0, 3).toUpperCase());
            } else {
                teamImage.setImageDrawable(null);
                labelTeam.setText("");
            }
            return rowView;
        } catch (final Exception e) {
            // On failure, the row is returned filled only as far as it got.
            e.printStackTrace();
        }
        return rowView;
    }
}
