/*
 * Shows a side-by-side comparison of two players whose names arrive as intent extras. onCreate
 * reads the names and calls loadComparison, which fetches a JSON object holding a two-element
 * "players" array. On success the response is stored in playersData, and populateList turns it
 * into compareRows before attaching the adapter; compareRows is a flat list of ContentValues rows,
 * each tagged with a "type". CompareAdapter shows the two player cards at position 0 and maps
 * every later position to compareRows at position minus one, picking the layout and bind method
 * from the row's type. The build methods create the rows, and the bind methods style each pair of
 * values, usually colouring the better and worse side.
 */
package com.torverex.fantamaster.playersCompare;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.ProgressDialogs;
import toast.ToastUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayersCompareActivity extends AppCompatActivity {

    /**
     * Holds the server response once loadComparison succeeds; until then it is empty, so reading
     * "players" from it would throw. Both populateList and onBindViewHolder read players 0 and 1
     * from it.
     */
    JSONObject playersData = new JSONObject();
    /**
     * Set from the intent extras in onCreate and passed to the comparison request; onCreate closes
     * the activity if either is null.
     */
    String player1Name,player2Name;
    /**
     * Stays null until buildCompareRows runs. The adapter's item count and view types read it, so
     * it must be filled before the adapter is set. Each entry carries a name, a type from 1 to 6
     * and the value keys its binder expects.
     */
    ArrayList<ContentValues> compareRows;

    /**
     * Expects playersData to hold at least two players; the first becomes the left side and the
     * second the right side of every row. A JSONException here, such as a missing "players" key,
     * is only printed, and no adapter is attached, so the list stays empty.
     */
    private void populateList() {
        try {

            JSONArray players = playersData.getJSONArray("players");

            // Rows are built before the adapter is set because getItemCount and getItemViewType
            // read compareRows.
            buildCompareRows(players.getJSONObject(0),players.getJSONObject(1));

            RecyclerView recyclerCompare = findViewById(R.id.recyclerCompare);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerCompare.setLayoutManager(layoutManager);
            recyclerCompare.setAdapter(new CompareAdapter());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts one fixed header item in front of compareRows, so the count is rows plus one and row
     * lookups use position minus one. Type 0 is the players header, 1 the quotation row, 2 a
     * section title, 3 the index row, 4 a match row, 5 a decimal value row and 6 an integer value
     * row; types 5 and 6 share one layout.
     */
    private class CompareAdapter extends RecyclerView.Adapter<CompareAdapter.CompareViewHolder> {

        public class CompareViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout headerContainer;
            public PlayerView leftPlayer,rightPlayer;

            TextView title;

            /**
             * Only type 0 (the two player cards) and type 2 (the section title) cache their views
             * here; the other types look up their views from itemView in the bind code on each
             * bind.
             */
            public CompareViewHolder(View itemView, int viewType) {
                super(itemView);

                if (viewType == 0) {
                    headerContainer = (LinearLayout) itemView;
                    leftPlayer = (PlayerView) itemView.findViewById(R.id.player1);
                    rightPlayer = (PlayerView) itemView.findViewById(R.id.player2);
                }
                else if (viewType == 2) {
                    title = itemView.findViewById(R.id.title);
                }

            }
        }

        @Override
        public CompareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // For a type outside 0 to 6, view stays null. Every type set by buildCompareRows falls
            // inside that range.
            View view=null;
            switch (viewType) {
                case 0:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.compare_header_row, parent, false);
                    break;
                case 1:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_description_players_compare, parent, false);
                    break;
                case 2:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_row, parent, false);
                    break;
                case 3:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_compare, parent, false);
                    break;
                case 4:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.compare_row_match, parent, false);
                    break;
                case 5:
                case 6:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.players_compare_row, parent, false);
                    break;
            }

            return new CompareViewHolder(view,viewType);
        }

        @Override
        public void onBindViewHolder(CompareViewHolder holder, int position) {
            // Players are read again from playersData on every bind, although only position 0 uses
            // them.
            try {
                JSONArray players = playersData.getJSONArray("players");
                JSONObject player1 = players.getJSONObject(0);
                JSONObject player2 = players.getJSONObject(1);

                if (getItemViewType(position) == 0) {
                    bindPlayerView(holder.leftPlayer, player1);
                    bindPlayerView(holder.rightPlayer, player2);
                } else {
                    // Shifted by one because position 0 is the header item, which has no entry in
                    // compareRows.
                    ContentValues row = compareRows.get(position - 1);
                    if (getItemViewType(position) == 1) {
                        View v = holder.itemView;
                        TextView leftValue = (TextView)v.findViewById(R.id.leftValue);
                        TextView centerTitle = (TextView)v.findViewById(R.id.centerTitle);
                        TextView rightValue = (TextView)v.findViewById(R.id.rightValue);

                        // The quotation values are Integers from getInt, turned into text by
                        // string concatenation, so 18 shows as "18" without decimals.
                        leftValue.setText(""+row.get("firstValue"));
                        rightValue.setText(""+row.get("secondValue"));

                        centerTitle.setText(row.getAsString("name"));
                    }
                    else if (getItemViewType(position) == 2) {
                        holder.title.setText(row.getAsString("name"));
                    }
                    else if (getItemViewType(position) == 5)
                        bindValueRow(holder.itemView, row, false);
                    else if (getItemViewType(position) ==6)
                        bindValueRow(holder.itemView,row, true);
                    else if (getItemViewType(position) == 4)
                        bindMatchRow(holder.itemView, row);
                    else if (getItemViewType(position) == 3)
                        bindIndexRow(holder.itemView,row);
                }
            } catch (Exception e) {
                // Any failure while binding, such as a missing key, is only printed, so one bad
                // row does not stop the rest of the list from binding.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // first item is always 0 => player description
            return compareRows.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                // only player description on first row 
                return 0;

            // for all other rows return the view type stored in the row
            ContentValues c = compareRows.get(position -1);
            // The stored type is the Integer put by the build methods; the cast unboxes it.
            return (int)c.get("type");
        }
    }

    /**
     * Keeps only stat names present in both lists, matched ignoring case, in the order of the
     * first list; a name found in only one list gets no row. The inner loop stops at the first
     * match in stats2. Values are read with getInt, so a fractional value such as 2.5 becomes 2.
     * Example: stats1 Goal=3, Assist=1 and stats2 goal=5 give one row named "Goal" with 3 and 5,
     * as type 6 so it shows without decimals.
     */
    private ArrayList<ContentValues> buildBonusRows(JSONArray stats1, JSONArray stats2) throws JSONException {
        ArrayList<ContentValues> result = new ArrayList<>();

        for (int i=0;i<stats1.length();i++) {
            String name = stats1.getJSONObject(i).getString("name");

            double value1=0,value2=0;

            for (int j=0;j<stats2.length();j++) {
                if (name.equalsIgnoreCase(stats2.getJSONObject(j).getString("name"))) {
                    value1 = stats1.getJSONObject(i).getInt("value");
                    value2 = stats2.getJSONObject(j).getInt("value");

                    ContentValues row = new ContentValues();
                    row.put("name",name);
                    row.put("firstValue",value1);
                    row.put("secondValue",value2);
                    row.put("type",6);
                    result.add(row);
                    break;
                }
            }

        }
        return result;
    }

    /**
     * Unlike the bonus rows, this takes the union of names from both lists, and a name missing on
     * one side gets 0 for that side. Names are compared exactly, including case, and the TreeSet
     * sorts them in natural String order. A name repeated within one list keeps its last value.
     * Example: left {Tiri: 1.5} and right {Passaggi: 20} give Passaggi 0 vs 20, then Tiri 1.5 vs
     * 0.
     */
    private ArrayList<ContentValues> buildAdvancedStatRows(JSONArray arraySmallEnv, JSONArray arrayBigEnv) throws JSONException {
        Map<String, Double> smallEnvMap = new HashMap<>();
        Map<String, Double> bigEnvMap = new HashMap<>();

        for (int i=0;i<arraySmallEnv.length();i++) {
            smallEnvMap.put(arraySmallEnv.getJSONObject(i).getString("name"),arraySmallEnv.getJSONObject(i).getDouble("value"));
        }

        for (int i=0;i<arrayBigEnv.length();i++) {
            bigEnvMap.put(arrayBigEnv.getJSONObject(i).getString("name"),arrayBigEnv.getJSONObject(i).getDouble("value"));
        }

        Set<String> allKeys = new TreeSet<>();
        allKeys.addAll(smallEnvMap.keySet());
        allKeys.addAll(bigEnvMap.keySet());

        ArrayList<ContentValues> rows = new ArrayList<>();

        for (String key : allKeys) {
            // A null from the map marks a name absent on that side, which becomes 0.
            double value1 = smallEnvMap.get(key) == null ? 0 : smallEnvMap.get(key);
            double value2 = bigEnvMap.get(key) == null ? 0 : bigEnvMap.get(key);

            ContentValues row = new ContentValues();
            row.put("name",key);
            row.put("firstValue",value1);
            row.put("secondValue",value2);
            row.put("type",5);

            rows.add(row);
        }
        return rows;
    }

    /**
     * Merges two per-day lists into one row per matchday, newest day first. Each side is keyed by
     * "day", so a later entry with the same day replaces an earlier one. A day present on only one
     * side takes defaultRow for the other side, whose mark of -1 makes bindMatchRow show a dash.
     * Example: left days 10 and 12 with right days 11 and 12 give rows for 12, 11 and 10; the
     * right side of day 10 and the left side of day 11 come from defaultRow.
     */
    private ArrayList<ContentValues> buildLatestMatchRows(JSONArray t1_list, JSONArray t2_list,ContentValues defaultRow) throws JSONException {

        Map<Integer,ContentValues> t1Map = new HashMap<>();
        Map<Integer,ContentValues> t2Map = new HashMap<>();

        for (int i=0;i<t1_list.length();i++) {
            int day = t1_list.getJSONObject(i).getInt("day");
            ContentValues row = new ContentValues();
            row.put("match",formatMatch(t1_list.getJSONObject(i)));
            // The mark comes from "fmark" as a double; bindMatchRow later shows 0 as "SV".
            row.put("mark",t1_list.getJSONObject(i).getDouble("fmark"));
            t1Map.put(day,row);
        }

        for (int i=0;i<t2_list.length();i++) {
            int day = t2_list.getJSONObject(i).getInt("day");
            ContentValues row = new ContentValues();
            row.put("match",formatMatch(t2_list.getJSONObject(i)));
            row.put("mark",t2_list.getJSONObject(i).getDouble("fmark"));
            t2Map.put(day,row);
        }

        NavigableSet<Integer> allKeys = new TreeSet<>();
        allKeys.addAll(t1Map.keySet());
        allKeys.addAll(t2Map.keySet());

        ArrayList<ContentValues> rows = new ArrayList<>();

        // descendingSet walks matchdays from highest to lowest, so the latest match sits at the
        // top of the section.
        for (int key : allKeys.descendingSet()) {
            ContentValues row1 = t1Map.get(key) == null ? defaultRow : t1Map.get(key);
            ContentValues row2 = t2Map.get(key) == null ? defaultRow : t2Map.get(key);

            ContentValues row = new ContentValues();
            row.put("name",String.valueOf(key));

            // If reading a value fails, the error is printed and the row is still added with
            // whatever keys were put before the failure.
            try {
                row.put("firstMatch", row1.getAsString("match"));
                row.put("secondMatch", row2.getAsString("match"));
                row.put("firstAvg", row1.getAsDouble("mark"));
                row.put("secondAvg", row2.getAsDouble("mark"));
                row.put("type", 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rows.add(row);
        }

        return  rows;
    }

    /**
     * Uses the same day-keyed merge as buildLatestMatchRows, but each side carries a "result"
     * string instead of a mark, and the rows use the same type 4. Because these rows have no
     * firstAvg or secondAvg, bindMatchRow takes its result branch for them. defaultRow supplies
     * "-" as the result for a day missing on one side.
     */
    private ArrayList<ContentValues> buildTeamHistoryRows(JSONArray t1_list, JSONArray t2_list,ContentValues defaultRow) throws JSONException {

        Map<Integer,ContentValues> t1Map = new HashMap<>();
        Map<Integer,ContentValues> t2Map = new HashMap<>();

        for (int i=0;i<t1_list.length();i++) {
            int day = t1_list.getJSONObject(i).getInt("day");
            ContentValues row = new ContentValues();
            row.put("match",formatMatch(t1_list.getJSONObject(i)));
            row.put("result",t1_list.getJSONObject(i).getString("result"));
            t1Map.put(day,row);
        }

        for (int i=0;i<t2_list.length();i++) {
            int day = t2_list.getJSONObject(i).getInt("day");
            ContentValues row = new ContentValues();
            row.put("match",formatMatch(t2_list.getJSONObject(i)));
            row.put("result",t2_list.getJSONObject(i).getString("result"));
            t2Map.put(day,row);
        }

        NavigableSet<Integer> allKeys = new TreeSet<>();
        allKeys.addAll(t1Map.keySet());
        allKeys.addAll(t2Map.keySet());

        ArrayList<ContentValues> rows = new ArrayList<>();

        for (int key : allKeys.descendingSet()) {
            ContentValues row1 = t1Map.get(key) == null ? defaultRow : t1Map.get(key);ContentValues row2 = t2Map.get(key) == null ? defaultRow : t2Map.get(key);

            ContentValues row = new ContentValues();
            row.put("name",String.valueOf(key));
            row.put("firstMatch",row1.getAsString("match"));
            row.put("secondMatch",row2.getAsString("match"));
            row.put("leftResult",row1.getAsString("result"));
            row.put("rightResult",row2.getAsString("result"));
            row.put("type",4);

            rows.add(row);
        }

        return  rows;
    }

    /**
     * Serves both kinds of type 4 row and tells them apart by whether firstAvg and secondAvg are
     * present. Each side is styled independently of the other.
     */
    private void bindMatchRow(View v,ContentValues row) {
        LinearLayout leftContainer = (LinearLayout)v.findViewById(R.id.containerLeft);
        LinearLayout rightContainer = (LinearLayout) v.findViewById(R.id.containerRight);
        TextView leftMatch    =(TextView)v.findViewById(R.id.matchLeft);
        TextView rightMatch   =(TextView)v.findViewById(R.id.matchRight);
        TextView giornata     =(TextView)v.findViewById(R.id.centerTitle);
        TextView markLeft     =(TextView)v.findViewById(R.id.markLeft);
        TextView markRight    =(TextView)v.findViewById(R.id.markRight);

        if (row.containsKey("firstAvg") && row.containsKey("secondAvg")) {

            double firstAvg = row.getAsDouble("firstAvg");
            double lastAvg = row.getAsDouble("secondAvg");

            // -1 comes from defaultRow, meaning the player has no entry for that day; it gets the
            // light background and a dash in the primary colour.
            if (firstAvg == -1) {
                leftContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.background_radius_gray));
                markLeft.setText("-");
                markLeft.setTextColor(ContextCompat.getColor(this,R.color.colorPrimary));
            }
            else {
                // The thresholds are: 0 shows "SV" on dark grey, above 6 is green, exactly 6 is
                // dark grey and below 6 is red. Example: 6.5 shows "6.5" on green, and 5.5 shows
                // "5.5" on red.
                if (firstAvg  == 0) {
                    leftContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.background_radius_dark_gray));
                    markLeft.setText("SV");
                } else if (firstAvg > 6) {
                    leftContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.yield_green));
                    markLeft.setText(String.valueOf(firstAvg));
                } else if (firstAvg == 6) {
                    leftContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.background_radius_dark_gray));
                    markLeft.setText(String.valueOf(firstAvg));
                } else {
                    leftContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.yield_red));
                    markLeft.setText(String.valueOf(firstAvg));
                }
                // White text is set in every non-dash case because a recycled view may still carry
                // the primary colour from an earlier dash row.
                markLeft.setTextColor(Color.WHITE);
            }

            if (lastAvg == -1) {
                rightContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.background_radius_gray));
                markRight.setText("-");
                markRight.setTextColor(ContextCompat.getColor(this,R.color.colorPrimary));
            } else {

                if (lastAvg  == 0) {
                    rightContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.background_radius_dark_gray));
                    markRight.setText("SV");
                } else if (lastAvg > 6) {
                    rightContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.yield_green));
                    markRight.setText(String.valueOf(lastAvg));
                } else if (lastAvg == 6) {
                    rightContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.background_radius_dark_gray));
                    markRight.setText(String.valueOf(lastAvg));
                } else {
                    rightContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.yield_red));
                    markRight.setText(String.valueOf(lastAvg));
                }
                markRight.setTextColor(Color.WHITE);
            }

        }
        else {

            String firstResult = row.getAsString("leftResult");
            String lastResult = row.getAsString("rightResult");

            // Results are compared ignoring case: "-" gets the light dash style, "W" green, "D"
            // orange, and any other value, such as "L", red. The result text itself is shown as
            // the mark.
            if (firstResult.equalsIgnoreCase("-")) {
                leftContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.background_radius_gray));
                markLeft.setText("-");
                markLeft.setTextColor(ContextCompat.getColor(this,R.color.colorPrimary));
            }
            else {
                if (firstResult.equalsIgnoreCase("W")) {
                    leftContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.yield_green));
                } else if (firstResult.equalsIgnoreCase("D")) {
                    leftContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.yield_orange));
                } else {
                    leftContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.yield_red));
                }
                markLeft.setText(firstResult);
                markLeft.setTextColor(Color.WHITE);
            }

            if (lastResult.equalsIgnoreCase("-")) {
                rightContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.background_radius_gray));
                markRight.setText("-");
                markRight.setTextColor(ContextCompat.getColor(this,R.color.colorPrimary));
            } else {
                if (lastResult.equalsIgnoreCase("W")) {
                    rightContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.yield_green));
                } else if (lastResult.equalsIgnoreCase("D")) {
                    rightContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.yield_orange));
                } else {
                    rightContainer.setBackground(ContextCompat.getDrawable(this,R.drawable.yield_red));
                }
                markRight.setText(lastResult);
                markRight.setTextColor(Color.WHITE);
            }
        }

        leftMatch.setText(row.getAsString("firstMatch"));
        rightMatch.setText(row.getAsString("secondMatch"));
        // name holds the matchday as a String, and getAsInteger parses it back, so day 12 shows as
        // "12a".
        giornata.setText(row.getAsInteger("name") + "a");
    }

    /**
     * Used for types 5 and 6. With isInteger true the values are truncated toward zero, so 3.0
     * shows as "3", while type 5 shows "3.0". A value of -1 shows as "SV" on either side.
     */
    private void bindValueRow(View v, ContentValues row, boolean isInteger) {

        double value_left = row.getAsDouble("firstValue");
        String name = row.getAsString("name");
        double value_right = row.getAsDouble("secondValue");

        TextView textLeft = (TextView)v.findViewById(R.id.leftValue);
        TextView centerTitle = (TextView)v.findViewById(R.id.centerTitle);
        TextView textRight = (TextView)v.findViewById(R.id.rightValue);

        String value_left_text = isInteger ? String.valueOf((int)value_left) : String.valueOf(value_left);

        String value_right_text = isInteger ? String.valueOf((int)value_right) : String.valueOf(value_right);

        textLeft.setText(value_left == -1 ?"SV" : value_left_text);
        centerTitle.setText(name);
        textRight.setText(value_right == -1 ? "SV" : value_right_text);

        FrameLayout leftContainer = v.findViewById(R.id.leftContainer);
        FrameLayout rightContainer = v.findViewById(R.id.rightContainer);
        View leftLine = v.findViewById(R.id.leftLine);
        View rightLine = v.findViewById(R.id.rightLine);

        // The comparison uses the raw numbers, so an "SV" side (-1) ranks below any real value.
        // The larger side gets the blue box, a primary-coloured line and white text; the other
        // side gets grey with primary-coloured text, and equal values highlight both. Every branch
        // sets both sides because row views are recycled.
        if (value_left > value_right) {
            leftContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.background_radius_blue));
            leftLine.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
            textLeft.setTextColor(Color.WHITE);
            rightContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.background_radius_gray));
            rightLine.setBackgroundColor(ContextCompat.getColor(this,R.color.palegray3));
            textRight.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else if (value_right > value_left) {
            rightContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.background_radius_blue));
            rightLine.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
            textRight.setTextColor(Color.WHITE);
            leftContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.background_radius_gray));
            leftLine.setBackgroundColor(ContextCompat.getColor(this,R.color.palegray3));
            textLeft.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            rightContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.background_radius_blue));
            rightLine.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
            textRight.setTextColor(Color.WHITE);
            leftContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.background_radius_blue));
            leftLine.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
            textLeft.setTextColor(Color.WHITE);
        }
    }

    /**
     * Rebuilds compareRows from scratch in a fixed section order: quotation, deployability index,
     * average and fanta-average, recent player matches, team history, bonus and malus, then
     * advanced stats. Each optional section adds its type 2 title row only when its builder
     * returned at least one row. "value", "stats" and "advanced_stats" are read with get methods,
     * so a missing one throws, and populateList then prints the error.
     */
    private void buildCompareRows(JSONObject player1, JSONObject player2) throws JSONException {
        compareRows = new ArrayList<>();

        // player quotazione
        ContentValues quotazioneRow = new ContentValues();
        quotazioneRow.put("name","Quotazione");
        quotazioneRow.put("firstValue",player1.getInt("value"));
        quotazioneRow.put("secondValue",player2.getInt("value"));
        quotazioneRow.put("type", 1);
        compareRows.add(quotazioneRow);

        // differenza stellette
        ContentValues starsTitleRow = new ContentValues();
        starsTitleRow.put("name", "Indice schierabilità");
        starsTitleRow.put("type", 2);
        compareRows.add(starsTitleRow);

        ContentValues starsRow = new ContentValues();
        starsRow.put("name","su 5");
        // A null index falls back to 1, the same default that bindPlayerView uses through optInt.
        starsRow.put("firstValue", player1.isNull("index") ? 1 : player1.getInt("index"));
        starsRow.put("secondValue", player2.isNull("index") ? 1 : player2.getInt("index"));
        starsRow.put("type",3);
        compareRows.add(starsRow);

        // media / fantamedia
        ContentValues titleAvg = new ContentValues();
        titleAvg.put("name", "Media / Fantamedia");
        titleAvg.put("type", 2);
        compareRows.add(titleAvg);

        ContentValues avgRow = new ContentValues();
        avgRow.put("name", "Media");
        // A missing or zero average is stored as -1, which bindValueRow shows as "SV" and ranks
        // below the other player. Example: avg 0 vs 6.25 gives SV vs 6.25, with the right side
        // highlighted.
        avgRow.put("firstValue", player1.isNull("avg") ? -1 : (player1.getDouble("avg") == 0 ? -1: player1.getDouble("avg")));
        avgRow.put("secondValue", player2.isNull("avg") ? -1  : (player2.getDouble("avg") == 0 ? -1 : player2.getDouble("avg")));
        avgRow.put("type",5);
        compareRows.add(avgRow);

        ContentValues favgRow = new ContentValues();
        favgRow.put("name", "Fanta Media");
        favgRow.put("firstValue",player1.isNull("favg") ? -1 : (player1.getDouble("favg") == 0 ? -1: player1.getDouble("favg")));
        favgRow.put("secondValue", player2.isNull("favg") ? -1  : (player2.getDouble("favg") == 0 ? -1 : player2.getDouble("favg")));
        favgRow.put("type",5);
        compareRows.add(favgRow);

        // The section is attempted when either player has data. A player without data
        // contributes an empty array.
        if (!player1.isNull("latest_player") || !player2.isNull("latest_player")) {

            // Used for a matchday on which one player has no entry; bindMatchRow shows mark -1 as
            // a dash.
            ContentValues defaultRow = new ContentValues();
            defaultRow.put("match","NON IN CAMPO");
            defaultRow.put("mark",-1);

            // A player whose latest_player is null contributes an empty JSONArray, so every day
            // comes from the other player and this side always uses defaultRow.
            ArrayList<ContentValues> rows = buildLatestMatchRows(player1.isNull("latest_player") ? new JSONArray() : player1.getJSONArray("latest_player"), player2.isNull("latest_player") ? new JSONArray() : player2.getJSONArray("latest_player"),defaultRow);
            if (rows.size() > 0) {
                ContentValues titleLast5 = new ContentValues();
                titleLast5.put("name", "Ultime 5 partite (forma)");
                titleLast5.put("type", 2);
                compareRows.add(titleLast5);

                compareRows.addAll(rows);
            }
        }

        if (!player1.isNull("latest_team") || !player2.isNull("latest_team")) {
            // The "-" result makes bindMatchRow draw the dash style for a day on which one team
            // has no entry.
            ContentValues defaultRow = new ContentValues();
            defaultRow.put("match","RINVIATA");
            defaultRow.put("result","-");

            ArrayList<ContentValues> rows = buildTeamHistoryRows(player1.getJSONArray("latest_team"), player2.getJSONArray("latest_team"),defaultRow);
            if (rows.size() > 0) {
                ContentValues titleTeamHistory = new ContentValues();
                titleTeamHistory.put("name", "Storico partite squadra");
                titleTeamHistory.put("type", 2);
                compareRows.add(titleTeamHistory);

                compareRows.addAll(rows);
            }
        }

        // Only names both players share produce rows here, so the section and its title are left
        // out when the stat lists have no name in common.
        ArrayList<ContentValues> bonusRows = buildBonusRows(player1.getJSONArray("stats"),player2.getJSONArray("stats"));
        if (bonusRows.size() > 0) {
            ContentValues titleBonus = new ContentValues();
            titleBonus.put("name", "Bonus / Malus");
            titleBonus.put("type", 2);
            compareRows.add(titleBonus);

            compareRows.addAll(bonusRows);
        }

        // Advanced stats take the union of both lists, so this section appears whenever either
        // player has at least one entry.
        ArrayList<ContentValues> advancedStatRows = buildAdvancedStatRows(player1.getJSONArray("advanced_stats"),player2.getJSONArray("advanced_stats"));
        if (advancedStatRows.size() > 0) {
            ContentValues titleStat = new ContentValues();
            titleStat.put("name", "Media statistiche avanzate");
            titleStat.put("type", 2);
            compareRows.add(titleStat);

            compareRows.addAll(advancedStatRows);
        }
    }

    /**
     * Colours each side by its index: 4 or more is green, 2 or 3 is orange and below 2 is red, so
     * a value of 3 is orange. Both texts are always white because every background here is a
     * coloured one.
     */
    private void bindIndexRow(View v, ContentValues row) {
        FrameLayout leftContainer = v.findViewById(R.id.leftContainer);
        FrameLayout rightContainer = v.findViewById(R.id.rightContainer);
        TextView textLeft = v.findViewById(R.id.leftValue);
        TextView textRight = v.findViewById(R.id.rightValue);
        TextView titleCenter = v.findViewById(R.id.titleCenter);

        int value1 = row.getAsInteger("firstValue");
        int value2 = row.getAsInteger("secondValue");

        textLeft.setText(String.valueOf(value1));
        textRight.setText(String.valueOf(value2));

        textLeft.setTextColor(Color.WHITE);
        textRight.setTextColor(Color.WHITE);

        titleCenter.setText(row.getAsString("name"));


        if (value1 >= 4) {
            leftContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.yield_green));
        } else if (value1 >= 2) {
            leftContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.yield_orange));
        } else {
            leftContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.yield_red));
        }

        if (value2 >= 4) {
            rightContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.yield_green));
        } else if (value2 >= 2) {
            rightContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.yield_orange));
        } else {
            rightContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.yield_red));
        }
    }

    /**
     * Fills one player card in the header. Average and fanta-average default to 0 when absent; the
     * fanta-average label also switches to "SV" whenever the average is 0. String.format uses the
     * default locale, so 6.25 may appear as "6,25".
     */
    private void bindPlayerView(PlayerView playerView, JSONObject player) throws JSONException {

        String playerName = player.getString("name");

        playerView.setPlayerPictureForPlayer(playerName);
        playerView.setPlayerName(playerName);
        playerView.setPlayerRole(player.getString("role"));

        // isNull is true for a missing key as well as a JSON null, and both clear the teams, so a
        // card never keeps an earlier fixture.
        if (!player.isNull("match")) {
            JSONObject match = player.getJSONObject("match");
            playerView.setHomeTeam(match.getString("home"));
            playerView.setAwayTeam(match.getString("away"));
        } else {
            playerView.setHomeTeam(null);
            playerView.setAwayTeam(null);
        }

        playerView.setBottomLeftLabel("M");
        playerView.setBottomRightLabel("FM");

        double media = player.optDouble("avg",0.0d);
        double fmedia = player.optDouble("favg", 0.0d);

        playerView.setBottomLeftValue(media == 0 ? "SV" : String.format("%.2f",media));
        playerView.setBottomRightValue(media == 0 ? "SV" : String.format("%.2f",fmedia));

        playerView.setPlayerProgressBarValue(Math.max(player.optInt("starting",0),5));

        boolean isInjured = player.optBoolean("injured",false);
        boolean isBanned = player.optBoolean("banned",false);
        boolean isDoubtful = player.optBoolean("injured_doubt",false);
        int playerIndex = player.optInt("index",1);

        // Only one status is shown, in the priority injured, banned, doubtful; the index is set
        // only when none of these applies, and it defaults to 1.
        if (isInjured) {
            playerView.setIsPlayerInjured(true);
        } else if (isBanned)  {
            playerView.setIsPlayerBanned(true);
        } else if (isDoubtful) {
            playerView.setIsPlayerInDoubt(true);
        } else
            playerView.setPlayerIndex(playerIndex);
    }

    /**
     * Builds a short score line from the first three letters of each team name, upper-cased, and
     * the two integer scores. Example: home "Roma" with 2 and away "Lazio" with 1 gives "ROM 2-1
     * LAZ". Team names need at least three characters for substring to succeed.
     */
    private String formatMatch(JSONObject match) throws JSONException {
        return match.getString("home").substring(0,3).toUpperCase() + " " +
                match.getInt("home_score") + "-" + match.getInt("away_score") + " " +
                match.getString("away").substring(0,3).toUpperCase();
    }

    /**
     * Shows a progress dialog and requests the comparison for the two names. Every callback that
     * runs while the activity is alive dismisses the dialog before doing anything else.
     */
    private void loadComparison() {

        Dialog progressDialog = ProgressDialogs.show(this, "Confronto Giocatori", "Caricamento in corso...",true,false);

        ApiClient.comparePlayers(player1Name, player2Name, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The request can finish after the user has closed the screen; returning early
                // avoids touching the dialog and the views of a destroyed activity.
                if (PlayersCompareActivity.this.isDestroyed())
                    return;

                progressDialog.dismiss();

                // playersData must be set before populateList, which reads it to build the rows.
                playersData = response;
                populateList();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // Both typed failure overloads turn the error body into a string and forward it to
                // the String overload, so all failures share one handling path.
                onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), e);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), e);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                super.onFailure(statusCode, headers, responseBody, e);

                if (PlayersCompareActivity.this.isDestroyed())
                    return;

                progressDialog.dismiss();
                ToastUtils.normal(PlayersCompareActivity.this, "Errore durante il caricamento",Toast.LENGTH_SHORT).show();
                // After the toast the screen closes, since there is nothing to compare.
                PlayersCompareActivity.this.finish();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The custom title bar is set up before the content view. getSupportActionBar must return
        // an action bar here, which depends on the activity's theme.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.players_compare_title);

        // Applies the typeface returned by MyApplication.getTypeface to the title text.
        TextView titleTextView = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        titleTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        getSupportActionBar().getCustomView().findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getSupportActionBar().getCustomView().findViewById(R.id.tvTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        TextView titleView = getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);

        // Both names are required; without either one, the activity closes before it sets its
        // layout or starts any request.
        player1Name = getIntent().getStringExtra("player1");
        player2Name = getIntent().getStringExtra("player2");

        if (player1Name == null || player2Name == null) {
            finish();
            return;
        }

        titleView.setText(player1Name + " vs " + player2Name);

        // The layout must be set before loadComparison, whose success path looks up
        // recyclerCompare.
        setContentView(R.layout.activity_players_compare);

        loadComparison();
    }
}
