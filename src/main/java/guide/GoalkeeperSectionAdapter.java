/*
 * Fills one section of a sectioned match list: a header and one row per entry of a JSON array of
 * matches. The header's background depends on whether the section is the best or the worst group.
 * Each row shows both teams' logos, a tag of up to three uppercase letters, up to three goalkeeper
 * names per team looked up by team name, and the match "count" coloured by two thresholds. Header
 * and rows both use SectionItemHolder, built with type 1 for the header and 0 for rows, and the
 * type decides which fields it fills.
 */
package guide;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalkeeperSectionAdapter extends io.github.luizgrp.sectionedrecyclerviewadapter.Section
{
    /**
     * Each entry is read for a "team1" string, a "team2" string and a "count" integer. There is
     * one content row per entry.
     */
    private JSONArray matches;
    private String headerTitle;
    /**
     * Picks the best or worst header background.
     */
    private boolean isBest = true;
    private int highThreshold = 0;
    private int lowThreshold = 0;
    /**
     * Keyed by team names as they appear in matches. The first three entries of each list are
     * shown through their "name" values.
     */
    private Map<String, List<ContentValues>> teamsByName = null;
    private Context context = null;

    public GoalkeeperSectionAdapter(JSONArray data, String title, boolean best, int highSoglia, int lowSoglia, Map<String, List<ContentValues>> teams, Context ctx)
    {
        // The item and header layouts must contain the ids SectionItemHolder looks up for type 0
        // and type 1 respectively.
        super(io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters.builder().itemResourceId(R.layout.guida_new_goalkeepers_section_item).headerResourceId(R.layout.guida_new_goalkeepers_section_header).build());

        try
        {
            matches = data;
            headerTitle = title;
            isBest = best;
            highThreshold = highSoglia;
            lowThreshold = lowSoglia;
            teamsByName = teams;
            context = ctx;
        }
        catch (Exception ex)
        {
        }

    }

    /**
     * Reads header fields, which only a holder built with a non-zero type fills, as getHeaderViewHolder builds it.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder header)
    {
        SectionItemHolder h = (SectionItemHolder) header;
        h.headerTitle.setText(headerTitle);
        h.headerLayout.setBackgroundResource(isBest ? R.drawable.guida_new_best_value_rounded_background : R.drawable.guida_new_worst_header_rounded_background);
    }

    /**
     * position indexes matches. Any exception stops the binding silently and shows the value
     * blank and neutral; other views not yet set keep what a recycled holder showed before.
     */
    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder item, int position)
    {
        SectionItemHolder h = (SectionItemHolder) item;

        try
        {
            JSONObject match = matches.getJSONObject(position);

            // A team missing from the map gives null, which leads to the branch that blanks all
            // three name slots.
            List<ContentValues> team1GKs = teamsByName.get(match.getString("team1"));
            List<ContentValues> team2GKs = teamsByName.get(match.getString("team2"));

            MyApplication.loadTeamLogo(h.team1Image, match.getString("team1"));
            MyApplication.loadTeamLogo(h.team2Image, match.getString("team2"));

            // A team name shorter than three characters is shown whole.
            h.team1Title.setText(match.getString("team1").substring(0, Math.min(3, match.getString("team1").length())).toUpperCase());
            h.team2Title.setText(match.getString("team2").substring(0, Math.min(3, match.getString("team2").length())).toUpperCase());

            // Shows as many names as the list holds, up to three, and blanks the remaining slots
            // so a recycled row keeps no stale names. With two keepers, slots 1 and 2 are named
            // and slot 3 is empty. Entries beyond the third are ignored.
            if (team1GKs != null && !team1GKs.isEmpty())
            {
                if (team1GKs.size() >= 3)
                {
                    h.team1Gk1.setText(team1GKs.get(0).getAsString("name"));
                    h.team1Gk2.setText(team1GKs.get(1).getAsString("name"));
                    h.team1Gk3.setText(team1GKs.get(2).getAsString("name"));
                }
                else if (team1GKs.size() >= 2)
                {
                    h.team1Gk1.setText(team1GKs.get(0).getAsString("name"));
                    h.team1Gk2.setText(team1GKs.get(1).getAsString("name"));
                    h.team1Gk3.setText("");
                }
                else if (team1GKs.size() >= 1)
                {
                    h.team1Gk1.setText(team1GKs.get(0).getAsString("name"));
                    h.team1Gk2.setText("");
                    h.team1Gk3.setText("");
                }
            }
            else
            {
                h.team1Gk1.setText("");
                h.team1Gk2.setText("");
                h.team1Gk3.setText("");
            }

            if (team2GKs != null && !team2GKs.isEmpty())
            {
                if (team2GKs.size() >= 3)
                {
                    h.team2Gk1.setText(team2GKs.get(0).getAsString("name"));
                    h.team2Gk2.setText(team2GKs.get(1).getAsString("name"));
                    h.team2Gk3.setText(team2GKs.get(2).getAsString("name"));
                }
                else if (team2GKs.size() >= 2)
                {
                    h.team2Gk1.setText(team2GKs.get(0).getAsString("name"));
                    h.team2Gk2.setText(team2GKs.get(1).getAsString("name"));
                    h.team2Gk3.setText("");
                }
                else if (team2GKs.size() >= 1)
                {
                    h.team2Gk1.setText(team2GKs.get(0).getAsString("name"));
                    h.team2Gk2.setText("");
                    h.team2Gk3.setText("");
                }
            }
            else
            {
                h.team2Gk1.setText("");
                h.team2Gk2.setText("");
                h.team2Gk3.setText("");
            }

            // A missing or non-integer "count" throws and ends up in the catch below.
            int valore = match.getInt("count");
            h.valueView.setText(String.format("%d", valore));

            // With high 5 and low 2, a count of 5 gets primary-colour text on the best background,
            // 1 gets white text on the worst background, and 3 gets primary-colour text on the
            // neutral background.
            if(valore >= highThreshold)
            {
                h.valueView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                h.resultView.setBackgroundResource(R.drawable.guida_new_best_value_rounded_background);
            }
            else if (valore < lowThreshold)
            {
                h.valueView.setTextColor(ContextCompat.getColor(context, R.color.white));
                h.resultView.setBackgroundResource(R.drawable.guida_new_worst_value_rounded_background);
            }
            else
            {
                h.valueView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                h.resultView.setBackgroundResource(R.drawable.guida_new_neutral_value_rounded_background);
            }
        }
        catch (Exception ex)
        {
            h.valueView.setText("");
            h.valueView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            h.resultView.setBackgroundResource(R.drawable.guida_new_neutral_value_rounded_background);
        }
    }

    @Override
    public int getContentItemsTotal()
    {
        // One content row per match entry.
        return matches.length();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View v)
    {
        // A non-zero type makes the holder look up only the header views.
        return new SectionItemHolder(v, 1);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View v)
    {
        // Type 0 makes the holder look up the row views.
        return new SectionItemHolder(v, 0);
    }
}
