/*
 * Shows a multi-select grid of team logos in the activity's bottom sheet and reports the chosen
 * team names to a listener. The constructor copies the team list once. Each show call rebuilds the
 * selection from the preselected names, sizes the grid and wires the buttons. Tapping a cell
 * toggles its name in the shared selection list and redraws the whole grid, and OK hands that list
 * to the listener before the sheet closes. Most methods swallow exceptions, so a failure leaves
 * the sheet unshown or unchanged rather than crashing.
 */
package com.torverex.fantamaster.newmarks;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import java.util.ArrayList;
import java.util.List;

public class TeamPickerSheet {

    public interface TeamSelectionListener {
        void onTeamsSelected(List<String> teams);
    }

    /**
     * Public so the caller can set it after construction and before OK is tapped; if it is left
     * null, confirming only dismisses the sheet.
     */
    public TeamSelectionListener listener = null;

    private AppCompatActivity activity = null;
    private BottomSheetLayout bottomSheet = null;

    /**
     * Private copy of the constructor's list, which fixes the order of the grid cells; it stays
     * null when no activity was given.
     */
    private List<String> teams = null;
    /**
     * Shared by the cell click handlers, isTeamSelected and confirm; each show call replaces it
     * with a new list.
     */
    private List<String> selectedTeams = null;

    public TeamPickerSheet(AppCompatActivity a, List<String> t) {
        activity = a;

        // Without an activity, teams is left null and a later show stops at its first lookup, so
        // nothing is displayed.
        if (activity == null) return;

        try {
            teams = new ArrayList<>();
            if (t != null) teams.addAll(t);
        } catch (Exception ignored) { }
    }

    /**
     * Adds the name if it is absent and removes one occurrence if it is present; a null or empty
     * name is ignored, so it never enters the selection.
     */
    private void toggleTeam(String team) {
        try {
            if (team == null || team.isEmpty()) return;

            if (isTeamSelected(team)) {
                selectedTeams.remove(team);
            } else {
                selectedTeams.add(team);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Passes the live selection list, not a copy. The finally block dismisses the sheet even if
     * the listener throws. Because show replaces the field with a new list, a list already handed
     * over is not altered by a later show.
     */
    private void confirm() {
        try {
            if (listener != null) listener.onTeamsSelected(selectedTeams);
        } catch (Exception ignored) { }
        finally { dismiss(); }
    }

    /**
     * Returns false for a blank name or for a missing or empty selection; otherwise it is a
     * contains check on the list.
     */
    private boolean isTeamSelected(String team) {
        try {
            if (team == null || team.isEmpty()) return false;

            if (selectedTeams != null && !selectedTeams.isEmpty()) {
                return selectedTeams.contains(team);
            }
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Does nothing until show has looked up the bottom sheet.
     */
    public void dismiss() {
        try {
            if (bottomSheet != null) bottomSheet.dismissSheet();
        } catch (Exception ignored) { }
    }

    public void show(List<String> preselectedTeams) {
        try {
            // The selection starts as a copy of the preselected names, so toggling never edits the
            // caller's list.
            selectedTeams = new ArrayList<>();
            if (preselectedTeams != null) selectedTeams.addAll(preselectedTeams);

            bottomSheet = activity.findViewById(R.id.bottomsheet);

            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated against the sheet so it gets layout params, but it is not attached;
            // showWithSheetView adds it.
            View view = inflater.inflate(R.layout.new_marks_source_picker_layout, bottomSheet, false);

            bottomSheet.showWithSheetView(view);

            TextView titleLabel = (TextView)view.findViewById(R.id.labelTitle);
            titleLabel.setText("Squadre");

            RecyclerView teamList = (RecyclerView)view.findViewById(R.id.sourcesList);
            teamList.setHasFixedSize(true);
            // Cells are sized in dp from the screen width minus padding. At 360dp the width is 312
            // and cells are (312-32)/5 = 56dp in 5 columns. From a width of 432 the cell would
            // reach 80, so it is capped at 80 and the column count becomes width/84; a 600dp
            // screen gives 552/84 = 6 columns. That branch needs a width of at least 432, so the
            // count never falls below 5.
            int width = DimensionUtils.getScreenWidthDp()-48;
            int cellSize = ((width-32)/5);
            int colsCount = 5;
            if (cellSize >= 80) {
                colsCount = width/84;
                cellSize = 80;
            }

            // The list gets an explicit height of rows*(cell+8) dp. For example, 20 teams in 5
            // columns of 56dp give 4 rows and 256dp. In 6 columns the same 20 teams give 3 full
            // rows, and the remainder of 2 adds a fourth.
            int rowsCount = teams.size()/colsCount;
            if (rowsCount == 0) rowsCount = 1;
            if ((teams.size() % colsCount) > 0) rowsCount = rowsCount+1;

            GridLayoutManager gridLayout = new GridLayoutManager(activity, colsCount);
            teamList.setLayoutManager(gridLayout);
            ViewGroup.LayoutParams newParams = teamList.getLayoutParams();
            newParams.height = DimensionUtils.dpToPx(rowsCount*(cellSize+8));
            teamList.setLayoutParams(newParams);

            // The adapter reads teams and the selection through the outer instance, so it sees
            // each toggle directly.
            TeamAdapter teamAdapter = new TeamAdapter(activity, cellSize);
            teamList.setAdapter(teamAdapter);

            Button cancelButton = (Button)view.findViewById(R.id.cancelButton);
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            Button okButton = (Button)view.findViewById(R.id.okButton);
            okButton.setClickable(true);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirm();
                }
            });
        } catch (Exception ignored) { }
    }

    private class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.TeamViewHolder> {

        private Context context = null;
        private int cellSize = -1;

        public TeamAdapter(Context c, int size) {
            try {
                context = c;
                cellSize = size;
            } catch (Exception ignored) { }
        }

        /**
         * Returns null for an empty list, and also for an out-of-range position, whose exception
         * is swallowed.
         */
        public String getTeam(int position) {
            try {
                return (teams == null || teams.size() == 0) ? null : teams.get(position);
            } catch (Exception e) { }
            return null;
        }

        @Override
        public void onBindViewHolder(TeamViewHolder holder, int position) {
            try {
                String team = getTeam(position);
                holder.bind(context, team, isTeamSelected(team));
            } catch (Exception ignored) { }
        }

        @Override
        public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_image_cell_view, parent, false);
            return new TeamViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return teams == null ? 0 : teams.size();
        }

        public class TeamViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;
            private ImageView image = null;

            public TeamViewHolder(View view) {
                super(view);
                container = (RelativeLayout)view.findViewById(R.id.layoutContainer);
                image = (ImageView)view.findViewById(R.id.image);
            }

            private void resetCell(Context c) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    image.setImageDrawable(null);
                    image.setVisibility(View.VISIBLE);
                    setSelectedStyle(c, false);
                } catch (Exception ignored) { }
            }

            private void setSelectedStyle(Context c, boolean selected) {
                try {
                    if (selected) {
                        container.setBackgroundResource(R.drawable.new_marks_team_cell_selected_background);
                    } else {
                        container.setBackgroundResource(R.drawable.new_marks_team_cell_background);
                    }
                } catch (Exception ignored) { }
            }

            /**
             * Holders are recycled, so resetCell first clears the previous team's listener, image
             * and highlight. Only then is the cell sized to cellSize dp square, given its logo and
             * styled.
             */
            public void bind(Context c, String team, boolean selected) {
                try {
                    resetCell(c);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)container.getLayoutParams();
                    params.width = DimensionUtils.dpToPx(cellSize);
                    params.height = DimensionUtils.dpToPx(cellSize);
                    container.setLayoutParams(params);

                    MyApplication.loadTeamLogo(image, team);

                    setSelectedStyle(c, selected);

                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The highlight is only set in bind, so every cell must be rebound
                            // after the toggle for the new state to show.
                            toggleTeam(team);
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    Log.e("TAG", e.getLocalizedMessage());
                }
            }
        }
    }
}
