/*
 * Shows one logo per team from items and paints each row selected or unselected by whether its
 * name is in filters.selectedTeamNames. A tap adds or removes that name and then asks the list to
 * redraw the row. The filters object is held by reference, so every tap changes the same set the
 * caller later reads.
 */
package app.guide;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import java.util.List;

/**
 * Grid of team logos for the guide's filters sheet. Tapping a team toggles its name in
 * filters.selectedTeamNames, the set the guide compares with each player's team.
 */
public class TeamsAdapter extends RecyclerView.Adapter<TeamsAdapter.TeamViewHolder> {

    /**
     * Rows read only the "name" key of each entry; a null list is allowed and shows no rows.
     */
    private List<ContentValues> items;
    private Context context;
    private FilterDefaults filters;

    public TeamsAdapter(List<ContentValues> items, Context context, FilterDefaults filters) {
        this.items = items;
        this.context = context;
        this.filters = filters;
    }

    @Override
    public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guida_filters_team_item, parent, false);
        return new TeamViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TeamViewHolder holder, int position) {
        // Final so the click listener below can capture it; the same name is the logo key and the
        // entry kept in the set.
        final String name = items.get(position).getAsString("name");
        MyApplication.loadTeamLogo(holder.teamImage, name);
        // The background is chosen again on every bind, so a recycled holder never keeps the
        // previous team's selection.
        holder.teamLayout.setBackground(context.getDrawable(filters.selectedTeamNames.contains(name)
                ? R.drawable.guida_filters_teams_selected : R.drawable.guida_filters_teams_unselected));
        holder.teamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns false when the name was absent, so this one call both deselects a
                // chosen team and tells when to add it instead: first tap adds, second tap
                // removes.
                if (!filters.selectedTeamNames.remove(name)) {
                    filters.selectedTeamNames.add(name);
                }
                // Takes the holder's current position, not the bound one, because the listener
                // outlives this bind; the redraw reruns onBindViewHolder, which picks the new
                // background.
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    // ViewHolder class
    public class TeamViewHolder extends RecyclerView.ViewHolder {

        public ImageView teamImage;
        public LinearLayout teamLayout;

        public TeamViewHolder(View view) {
            super(view);
            teamImage = view.findViewById(R.id.teamImage);
            teamLayout = view.findViewById(R.id.linearLayout);
        }
    }
}
