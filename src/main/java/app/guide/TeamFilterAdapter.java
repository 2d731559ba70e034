/*
 * Shows a list of team logos in which every team can be tapped except the one whose name equals
 * selectedTeam. That team is drawn dimmed on a different background and has no click listener. A
 * tap goes through TeamClickListener and TeamClickTask to the ClickCallback with the team's name,
 * and the adapter keeps no record of the tap itself.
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

public class TeamFilterAdapter extends RecyclerView.Adapter<TeamFilterAdapter.TeamViewHolder> {

    private List<ContentValues> items;
    private Context context;
    /**
     * Package-visible so that TeamClickTask can reach the callback.
     */
    ClickCallback listener;
    /**
     * Set only in the constructor and never changed here, so the disabled cell stays the same for
     * the adapter's lifetime.
     */
    private String selectedTeam;

    public TeamFilterAdapter(List<ContentValues> items, String selectedTeam, Context context, ClickCallback listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.selectedTeam = selectedTeam;

    }

    @Override
    public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guida_filters_team_item, parent, false);
        return new TeamViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TeamFilterAdapter.TeamViewHolder holder, int position) {
        ContentValues item = items.get(position);
        MyApplication.loadTeamLogo(holder.teamImage, item.getAsString("name"));
        if(item.getAsString("name").equals(selectedTeam)){
            // The listener is cleared because a recycled holder may still carry one from an
            // enabled team.
            holder.teamLayout.setOnClickListener(null);
            holder.teamLayout.setBackground(context.getDrawable(R.drawable.guida_filters_teams_unselectable));
            // Alpha 127 out of 255 draws the logo at about half opacity. The other branch resets
            // it to 255 for the same recycling reason.
            holder.teamImage.setImageAlpha(127);
        }
        else {
            holder.teamLayout.setBackground(context.getDrawable(R.drawable.guida_filters_teams_unselected));
            holder.teamImage.setImageAlpha(255);
            holder.teamLayout.setOnClickListener(new TeamClickListener(this, position, item));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    // ViewHolder class
    public class TeamViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup container;
        public ImageView teamImage;
        public LinearLayout teamLayout;

        public TeamViewHolder(View view) {
            super(view);
            container = (ViewGroup) view;
            teamImage = view.findViewById(R.id.teamImage);
            teamLayout = view.findViewById(R.id.linearLayout);
        }
    }

}
