/*
 * Supplies one section of a sectioned RecyclerView in which each row shows a match between two
 * teams: both names and logos, a coloured count badge, and up to three player names per team. Rows
 * come from a JSONArray of match objects, and player names come from a map keyed by team name.
 * Header and row holders are both MatchupViewHolder, told apart by the view type passed to its
 * constructor. Any exception while binding a row is caught and binding of that row ends.
 */
package app.guide;

import android.content.ContentValues;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.stories.RoundedBackgroundSpan;

import java.util.List;
import java.util.Map;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchupAdapter extends Section {

    /**
     * Match objects, read by position. Each needs string keys team1 and team2 and an int key
     * count, or binding that row stops in the catch.
     */
    JSONArray matches;
    String title;
    /**
     * Maps a team name to its player list; only each entry's name value is read, in list order.
     */
    Map<String, List<ContentValues>> teamPlayers;
    Context context;


    /**
     * The two layouts given to SectionParameters are the views the library inflates and passes to
     * getItemViewHolder and getHeaderViewHolder below.
     */
    public MatchupAdapter(JSONArray matches, String title, Map<String, List<ContentValues>> teamPlayers, Context context){
        super(SectionParameters.builder()
                .itemResourceId(R.layout.guida_goalkeepers_recycler)
                .headerResourceId(R.layout.guide_goalkeepers_section_header)
                .build());
        this.matches = matches;
        this.title = title;
        this.teamPlayers = teamPlayers;
        this.context = context;
    }


    @Override
    public int getContentItemsTotal() {
        return matches.length();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        // View type 1 gives a holder with only headerTitle looked up; getItemViewHolder passes 0
        // for the full row.
        return new MatchupViewHolder(view, 1);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new MatchupViewHolder(view, 0);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        MatchupViewHolder matchupViewHolder = (MatchupViewHolder) holder;
        matchupViewHolder.headerTitle.setText(title);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        MatchupViewHolder matchupViewHolder = (MatchupViewHolder) holder;
        try {
            // position counts rows within this section, so it indexes the array directly.
            JSONObject match = matches.getJSONObject(position);
            // A team missing from the map gives null here. The exception then comes at the size
            // check below, after titles, logos and count are already set, so only the name slots
            // keep what the reused holder showed before.
            List<ContentValues> players1 = teamPlayers.get(match.getString("team1"));
            List<ContentValues> players2 = teamPlayers.get(match.getString("team2"));


            matchupViewHolder.team1Title.setText(match.getString("team1"));
            matchupViewHolder.team2Title.setText(match.getString("team2"));

            int sidesmargin = DimensionUtils.dpToPx(8);
            int verticalmargin = DimensionUtils.dpToPx(5);

            MyApplication.loadTeamLogo(matchupViewHolder.team1Image, match.getString("team1"));
            MyApplication.loadTeamLogo(matchupViewHolder.team2Image, match.getString("team2"));

            // Example: a count of 29 or more gives red and 6 or less gives emeraldgreen. Anything
            // in between, such as 10, gives yelloworange.
            int bgColor = match.getInt("count") >= 29 ? ContextCompat.getColor(context, R.color.red)
                    : match.getInt("count") <= 6 ? ContextCompat.getColor(context, R.color.emeraldgreen)
                    : ContextCompat.getColor(context, R.color.yelloworange);

            // The chosen colour and the two dpToPx results, for 8 and 5, go to the span as its
            // colour, side margin and vertical margin.
            RoundedBackgroundSpan backgroundSpan = new RoundedBackgroundSpan(bgColor, sidesmargin, verticalmargin);

            // For a count of 12 the text becomes "12 volte".
            String countString = match.getInt("count") + " volte";

            SpannableString spannableString = new SpannableString(countString);

            // The span covers the text from 0 to its full length. EXCLUSIVE_EXCLUSIVE keeps any
            // text inserted at either edge outside it.
            spannableString.setSpan(
                    backgroundSpan,
                    0,
                    countString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            matchupViewHolder.countText.setText(spannableString);

            // Only the first three names are shown. With three or more, index 0 goes in the first
            // slot and index 2 in the third. With two or one, index 0 goes first and unused slots
            // are blanked. With an empty list all slots are blanked.
            if(players1.size() >= 3){
                matchupViewHolder.team1Goalkeeper1.setText(players1.get(0).getAsString("name"));
                matchupViewHolder.team1Goalkeeper2.setText(players1.get(1).getAsString("name"));
                matchupViewHolder.team1Goalkeeper3.setText(players1.get(2).getAsString("name"));
            }
            else if(players1.size() >= 2){
                matchupViewHolder.team1Goalkeeper3.setText("");
                matchupViewHolder.team1Goalkeeper2.setText(players1.get(1).getAsString("name"));
                matchupViewHolder.team1Goalkeeper1.setText(players1.get(0).getAsString("name"));
            }
            else if(players1.size() >= 1){
                matchupViewHolder.team1Goalkeeper3.setText("");
                matchupViewHolder.team1Goalkeeper2.setText("");
                matchupViewHolder.team1Goalkeeper1.setText(players1.get(0).getAsString("name"));
            }
            else {
                matchupViewHolder.team1Goalkeeper3.setText("");
                matchupViewHolder.team1Goalkeeper2.setText("");
                matchupViewHolder.team1Goalkeeper1.setText("");
            }

            // The second team is filled the same way. Each branch writes all three slots because
            // holders are reused, and a slot left alone would keep a name from an earlier row.
            if(players2.size() >= 3){
                matchupViewHolder.team2Goalkeeper1.setText(players2.get(0).getAsString("name"));
                matchupViewHolder.team2Goalkeeper2.setText(players2.get(1).getAsString("name"));
                matchupViewHolder.team2Goalkeeper3.setText(players2.get(2).getAsString("name"));
            }
            else if(players2.size() >= 2){
                matchupViewHolder.team2Goalkeeper3.setText("");
                matchupViewHolder.team2Goalkeeper2.setText(players2.get(1).getAsString("name"));
                matchupViewHolder.team2Goalkeeper1.setText(players2.get(0).getAsString("name"));
            }
            else if(players2.size() >= 1){
                matchupViewHolder.team2Goalkeeper3.setText("");
                matchupViewHolder.team2Goalkeeper2.setText("");
                matchupViewHolder.team2Goalkeeper1.setText(players2.get(0).getAsString("name"));
            }
            else {
                matchupViewHolder.team2Goalkeeper3.setText("");
                matchupViewHolder.team2Goalkeeper2.setText("");
                matchupViewHolder.team2Goalkeeper1.setText("");
            }
        }
        catch (Exception e){
            // incomplete match data leaves the row as it is
        }

    }
}
