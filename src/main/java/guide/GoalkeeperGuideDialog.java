/*
 * Shows a full-screen dialog that cannot be cancelled. The user picks a team from a horizontal
 * strip of logos, and a grid then shows, for every team, a number read from the match JSON for
 * that cell's team against the picked one, coloured by two thresholds. Both adapters read the
 * shared teams list and selectedIndex. A tap in the strip goes through onTeamSelected, which
 * updates the index and title and rebinds both lists. Each grid cell reads
 * matchData["byteam"][cellTeam][pickedTeamName] through getTeamValue, and any failed lookup shows
 * "ND". The views exist only after onCreate, so an earlier title update fails and is only logged.
 */
package guide;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.TeamRepository;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GoalkeeperGuideDialog extends AppCompatDialog
{
    /**
     * Position in teams of the picked team. showTeamTitle writes it, and both adapters and
     * getTeamValue read it, so it decides which cell is highlighted and which JSON key every grid
     * value comes from.
     */
    private int selectedIndex = 0;
    private TeamSelectorAdapter teamAdapter = null;
    private TeamGkAdapter gkAdapter = null;
    private RecyclerView teamRecycler = null;
    private RecyclerView gkRecycler = null;
    private TextView titleView = null;
    /**
     * Read as an object holding "byteam". Each key under it is a team name, which maps other team
     * names to integers.
     */
    private JSONObject matchData = null;
    /**
     * A value at or above highThreshold is styled green, a value below lowThreshold red, and
     * anything else neutral.
     */
    private int highThreshold = 0;
    private int lowThreshold = 0;
    /**
     * Teams as the repository returns them. The index of a team here is its position in both the
     * strip and the grid. The constructor replaces a null result with an empty list, so this is
     * not null afterwards.
     */
    private List<ContentValues> teams = null;

    public GoalkeeperGuideDialog(Context context, JSONObject data, int high, int low)
    {
        super(context);

        matchData = data;
        highThreshold = high;
        lowThreshold = low;

        teams = TeamRepository.getTeamsSortedByName();
        if (teams == null)
            teams = new ArrayList<ContentValues>();
    }

    /**
     * Called from a strip cell's click listener. notifyDataSetChanged rebinds every cell, so the
     * old selection gets back its normal background and listener, and every grid value is read
     * again against the new team.
     */
    private void onTeamSelected(int index)
    {
        try
        {
            showTeamTitle(index);

            if (teamAdapter != null)
                teamAdapter.notifyDataSetChanged();
            if (gkAdapter != null)
                gkAdapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        {
            Log.e("TMGK", ex.getLocalizedMessage());
        }
    }

    /**
     * The only way the dialog closes, because onCreate makes it non-cancelable. It is reached from
     * the close icon.
     */
    private void closeSheet()
    {
        try
        {
            dismiss();
        }
        catch (Exception ex)
        {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
    }

    /**
     * Returns the integer stored under the picked team's name inside byteam[team], or null in
     * several cases: the lists are empty, the picked team has no name, the key is absent or JSON
     * null, or any lookup throws. A missing "byteam" or team key throws and is logged. For
     * example, with Roma picked, the cell for Lazio reads byteam.Lazio.Roma. A null result makes
     * the cell show "ND".
     */
    private Integer getTeamValue(String team)
    {
        Integer value = null;

        try
        {
            if (teams == null || teams.isEmpty())
                return null;

            if (matchData == null || matchData.length() == 0)
                return null;

            // An index outside the list throws here and ends up as a null result.
            ContentValues pickedTeam = teams.get(selectedIndex);
            if (pickedTeam == null || pickedTeam.size() == 0)
                return null;

            String pickedTeamName = pickedTeam.getAsString("name");
            if (pickedTeamName == null || pickedTeamName.isEmpty())
                return null;

            JSONObject teamResult = matchData.getJSONObject("byteam").getJSONObject(team);
            if (teamResult == null || teamResult.length() == 0)
                return null;

            if (teamResult.has(pickedTeamName) && !teamResult.isNull(pickedTeamName))
                value = teamResult.getInt(pickedTeamName);
        }
        catch(Exception ex)
        {
            Log.e("TMGK", ex.getLocalizedMessage());
        }

        return value;
    }

    /**
     * The index is stored before any check, so selectedIndex changes even when the title cannot be
     * set. An empty list or an empty entry clears the title instead. Before onCreate assigns
     * titleView, setText throws and the error is only logged.
     */
    private void showTeamTitle(int index)
    {
        try
        {
            selectedIndex = index;

            if (teams == null || teams.isEmpty())
            {
                titleView.setText("");
                return;
            }

            ContentValues team = teams.get(index);
            if (team == null || team.size() == 0)
            {
                titleView.setText("");
                return;
            }

            titleView.setText(team.getAsString("name"));
        }
        catch (Exception ex)
        {
            Log.e("TMGK", ex.getLocalizedMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            setTitle(null);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.bottom_sheet_guida_new_goalkeepers, null);

            ImageView close = view.findViewById(R.id.buttonClose);
            close.setClickable(true);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    closeSheet();
                }
            });
            
            titleView = view.findViewById(R.id.textSelectedTeam);
            // Runs after titleView is found, so the first team's name appears and selection starts
            // at index 0.
            showTeamTitle(0);

            teamAdapter = new TeamSelectorAdapter();

            teamRecycler = view.findViewById(R.id.selector);

            // The team strip scrolls sideways, one logo per team.
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            teamRecycler.setLayoutManager(llm);
            teamRecycler.setHorizontalScrollBarEnabled(false);
            teamRecycler.setAdapter(teamAdapter);

            gkRecycler = view.findViewById(R.id.sourcesList);
            gkRecycler.setHasFixedSize(true);
            gkRecycler.setHorizontalScrollBarEnabled(false);
            gkRecycler.setVerticalScrollBarEnabled(false);

            // All sizes here are in dp: a 64dp margin is taken off the screen width and a 36dp
            // gutter is split across four cells. At 320dp the available width is 256, giving
            // (256-36)/4 = 55, so four columns of 55dp. At 360dp the result is 65, so cells stay
            // 64dp with 296/70 = 4 columns. At 600dp, 536/70 gives 7 columns.
            int screenWidth = DimensionUtils.getScreenWidthDp();
            int cellSize = 64;
            int availableWidth = screenWidth - 64;
            int numTeams = 4;
            int fittedCellSize = (availableWidth - 36) / 4;

            // Narrow screens shrink four cells per row, wider ones keep the base size and add columns
            if (fittedCellSize < 64)
                cellSize = fittedCellSize;
            else
                numTeams = availableWidth / 70;

            int numRows = teams.size() / numTeams;
            int remainder = teams.size() % numTeams;

            GridLayoutManager gkLayoutManager = new GridLayoutManager(getContext(), numTeams);
            gkRecycler.setLayoutManager(gkLayoutManager);

            // The adapter applies cellSize to every cell's width and height when it binds.
            gkAdapter = new TeamGkAdapter(cellSize);
            gkRecycler.setAdapter(gkAdapter);

            // Window features have to be requested before setContentView, which is why this comes
            // first.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(view);
            // Stops the back key and outside touches from dismissing the dialog, which leaves only
            // the close icon.
            setCancelable(false);
        }
        catch(Exception ex)
        {
            // A failure while building the views is only logged, and super.onCreate still runs
            // below.
            Log.e("GNFD", ex.getLocalizedMessage());
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void show()
    {
        try
        {
            super.show();

            // Runs after super.show(), once the window is showing, and stretches it to fill the
            // screen in both directions.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        catch (Exception ex)
        {
            Log.e("GNFD", ex.getLocalizedMessage());
        }
    }

    /**
     * Strip of team logos with one item per entry in teams. The item at selectedIndex is
     * highlighted.
     */
    private class TeamSelectorAdapter extends RecyclerView.Adapter<TeamSelectorAdapter.TeamSelectorHolder>
    {
        public TeamSelectorAdapter()
        {
            super();
        }

        @Override
        public TeamSelectorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.guida_new_team_selector_item, parent, false);
            return new TeamSelectorHolder(view);
        }

        @Override
        public int getItemViewType(int position)
        {
            return super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(@NonNull TeamSelectorHolder holder, final int position)
        {
            try
            {
                ContentValues team = teams.get(position);
                String teamName = team.getAsString("name");
                MyApplication.loadTeamLogo(holder.image, teamName);

                // The selected cell gets the selected background and loses its listener, so
                // tapping it again does nothing. Every other cell gets a listener for its own
                // position.
                if (selectedIndex == position)
                {
                    holder.cell.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.new_marks_team_cell_selected_background));
                    holder.cell.setClickable(false);
                    holder.cell.setOnClickListener(null);
                }
                else
                {
                    holder.cell.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.new_marks_team_cell_background));
                    holder.cell.setClickable(true);
                    holder.cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // The position is captured when the cell is bound. Because every
                                // selection rebinds all cells, the captured positions stay
                                // current.
                                onTeamSelected(position);
                            }
                            catch (Exception ex)
                            {

                            }
                        }
                    });
                }
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        public int getItemCount()
        {
            if (teams == null || teams.isEmpty())
                return 0;

            return teams.size();
        }

        public class TeamSelectorHolder extends RecyclerView.ViewHolder
        {
            LinearLayout cell;
            ImageView image;

            public TeamSelectorHolder(@NonNull View itemView)
            {
                super(itemView);
                cell = itemView.findViewById(R.id.linearLayout);
                image = itemView.findViewById(R.id.teamImage);
            }
        }
    }

    /**
     * Grid with one cell per team, the picked team included. The picked team's cell is dimmed
     * instead of showing a value.
     */
    private class TeamGkAdapter extends RecyclerView.Adapter<TeamGkAdapter.GkHolder>
    {
        private int cellSize;

        public TeamGkAdapter(int size)
        {
            super();

            try
            {
                cellSize = size;
            }
            catch (Exception ex)
            {

            }
        }

        /**
         * Returns null for an empty list or an out-of-range position, because the exception is
         * swallowed. Binding then fails on the null after the cell has been reset.
         */
        public ContentValues getItem(int position)
        {
            try
            {
                if (teams == null || teams.size() == 0)
                    return null;

                return teams.get(position);
            }
            catch (Exception ex)
            {
            }

            return null;
        }

        @Override
        public GkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.guida_new_team_gk_item, parent, false);
            return new GkHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GkHolder holder, int position)
        {
            try
            {
                ContentValues item = getItem(position);
                boolean isSelected = (position == selectedIndex);
                holder.bind(item, isSelected);
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        public int getItemCount()
        {
            return teams == null ? 0 : teams.size();
        }

        public class GkHolder extends RecyclerView.ViewHolder
        {
            private RelativeLayout cellLayout = null;
            private ImageView cellImage = null;
            private TextView cellValue = null;

            public GkHolder(@NonNull View itemView)
            {
                super(itemView);

                cellLayout = itemView.findViewById(R.id.layoutContainer);
                cellImage = itemView.findViewById(R.id.image);
                cellValue = itemView.findViewById(R.id.value);
            }

            /**
             * Clears what a recycled holder kept from its previous team: listener, logo, opacity,
             * text and background. Without this, styleValue and the logo load would start from
             * stale state.
             */
            private void resetCell()
            {
                try
                {
                    cellLayout.setClickable(false);
                    cellLayout.setOnClickListener(null);

                    cellImage.setImageDrawable(null);
                    cellImage.setVisibility(View.VISIBLE);
                    cellImage.setAlpha(1.0f);

                    cellValue.setText("");
                    cellLayout.setBackgroundResource(R.drawable.new_marks_team_cell_background);
                }
                catch(Exception ex)
                {
                }
            }

            private void styleValue(boolean isSelected, String team)
            {
                try
                {
                    // The picked team's own cell shows its logo at 23% opacity on gray. The value
                    // is set INVISIBLE, so it keeps its space in the layout.
                    if (isSelected)
                    {
                        // Team destinazione
                        cellImage.setAlpha(0.23f);

                        cellValue.setVisibility(View.INVISIBLE);

                        cellLayout.setBackgroundResource(R.drawable.guida_new_team_cell_gray_background);

                        return;
                    }

                    cellImage.setAlpha(1.0f);
                    cellValue.setVisibility(View.VISIBLE);

                    // Looks up the value for this cell's team against the picked team.
                    Integer value = getTeamValue(team);
                    if (value != null)
                    {
                        cellValue.setText(String.format("%d", value));

                        // Thresholds are checked in order. With high 5 and low 2, a value of 6 is
                        // green, 1 is red and 3 is neutral. If high is not above low, a value
                        // meeting both tests is green, because that test comes first.
                        if(value >= highThreshold)
                        {
                            cellValue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

                            cellLayout.setBackgroundResource(R.drawable.guida_new_team_cell_green_background);
                            cellValue.setBackgroundResource(R.drawable.guida_new_team_value_green_background);
                        }
                        else if (value < lowThreshold)
                        {
                            cellValue.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                            cellLayout.setBackgroundResource(R.drawable.guida_new_team_cell_red_background);
                            cellValue.setBackgroundResource(R.drawable.guida_new_team_value_red_background);
                        }
                        else
                        {
                            cellValue.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                            cellLayout.setBackgroundResource(R.drawable.guida_new_team_cell_neutral_background);
                            cellValue.setBackgroundResource(R.drawable.guida_new_team_value_neutral_background);
                        }
                    }
                    else
                    {
                        // No value is available, so the cell gets "ND" on gray.
                        cellValue.setText("ND");
                        cellValue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

                        cellLayout.setBackgroundResource(R.drawable.guida_new_team_cell_gray_background);
                        cellValue.setBackgroundResource(R.drawable.guida_new_team_value_gray_background);
                    }
                }
                catch (Exception ex)
                {
                }
            }

            /**
             * Resets the cell, sizes it to cellSize, loads the logo and styles the value, in that
             * order. The layout params are cast to RelativeLayout.LayoutParams, so cellLayout has
             * to sit in a RelativeLayout. A failed cast or a null team is logged and leaves the
             * cell reset.
             */
            public void bind(ContentValues team, boolean isSelected)
            {
                try
                {
                    resetCell();

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cellLayout.getLayoutParams();
                    layoutParams.width = DimensionUtils.dpToPx(cellSize);
                    layoutParams.height = DimensionUtils.dpToPx(cellSize);

                    cellLayout.setLayoutParams(layoutParams);

                    String name = team.getAsString("name");

                    MyApplication.loadTeamLogo(cellImage, name);
                    styleValue(isSelected, name);
                }
                catch(Exception ex)
                {
                    Log.e("TAG", ex.getLocalizedMessage());
                }
            }
        }
    }
}
