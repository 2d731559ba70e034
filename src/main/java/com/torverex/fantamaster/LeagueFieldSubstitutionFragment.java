/*
 * Draws an eleven-player lineup as rows of tappable cells for choosing a live substitution.
 * buildField reads the formation, player list, per-player JSON, team and parent mode from the
 * fragment arguments. It adds a one-cell line and then one line per formation number, and fills
 * the cells from the JSON in order. Cells whose player may be subbed out carry their index as a
 * tag, and a shared click handler passes that index to the registered PlayerSelectionListener.
 * onCreateView keeps the root view, which onActivityCreated paints with the bundled field drawable
 * or with a league image that BackgroundLoadTask downloads.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueFieldSubstitutionFragment extends Fragment {
    /**
     * Receives the index of a tapped substitutable cell; while null, taps do nothing.
     */
    private PlayerSelectionListener listener;

    /**
     * An empty arguments bundle is set here so that callers can put keys into getArguments()
     * before buildField reads them.
     */
    public LeagueFieldSubstitutionFragment() {
        Bundle args = new Bundle();
        setArguments(args);
    }

    private String formation;
    /**
     * Read from the "parent" argument; the value 3 labels empty cells "Aggiungi".
     */
    private int parentMode;
    private List<String> players;
    /**
     * Rebuilt from the "completePlayers" JSON string on each buildField call; if parsing fails it
     * keeps its previous value, which is null on the first call.
     */
    private ArrayList<JSONObject> completePlayers;
    private View rootView;

    public interface PlayerSelectionListener {
        void onPlayerSelected(int playerIndex);
    }

    public void setSubstitutionListener(PlayerSelectionListener l) {
        this.listener = l;
    }

    /**
     * Needs the fragment's view to exist, because it calls getView(). Each call clears the grid
     * and rebuilds it from the current arguments.
     */
    public void buildField() {

        Bundle extras = this.getArguments();

        // Missing keys fall back to the "4-4-2" formation and parent mode 0.
        formation = extras.getString("formation", "4-4-2");
        players = extras.getStringArrayList("players");
        parentMode = extras.getInt("parent", 0);
        try {
            JSONArray playersJson = new JSONArray(extras.getString("completePlayers"));
            completePlayers = new ArrayList<JSONObject>();
            for (int i = 0; i < playersJson.length(); i++) {
                completePlayers.add(playersJson.getJSONObject(i));
            }
        }
        catch (Exception e) {}

        String team = extras.getString("team");

        // A single handler serves every cell and tells them apart by the Integer tag set further
        // down.
        PlayerClickListener listener = new PlayerClickListener();

        ViewGroup grid = getView().findViewById(R.id.gridView);

        // Clearing first makes a repeated call replace the old cells instead of adding to them.
        grid.removeAllViews();

        // If the "players" list is missing or has fewer than 11 names, the grid stays empty. Cell
        // contents come from completePlayers, not from this list.
        if (players != null && players.size() >= 11) {

            List<String> formazione = new ArrayList<>();

            // The leading "1" makes a single-cell first line, the one that takes completePlayers
            // index 0.
            formazione.add("1");
            int maxPlayersPerLine = 1;
            try {
                String[] vettore = formation.split("-");
                for (int i = 0; i < vettore.length; i++) {
                    int gridLineCount = Integer.parseInt(vettore[i]);
                    if (gridLineCount > maxPlayersPerLine)
                        maxPlayersPerLine = gridLineCount;
                    formazione.add(vettore[i]);
                }
            }
            catch (Exception e) {
                formazione.add("4");
                formazione.add("4");
                formazione.add("2");
                maxPlayersPerLine = 4;
            }

            int bottomBarHeight = MyApplication.getBottomBarHeight();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            float dp = metrics.density;

            // Without a paid pack, extra vertical space is reserved, more on screens of 6.5 inches or larger
            int cellHeight;
            if (!MyApplication.hasAnyPaidPack()) {
                // The physical diagonal comes from pixels over dpi on each axis. For example, 2.7
                // by 5.9 inches gives sqrt(7.29 + 34.81) ≈ 6.49, which is below 6.5, so the 60dp
                // branch is used.
                float yInches= metrics.heightPixels/metrics.ydpi;
                float xInches= metrics.widthPixels/metrics.xdpi;
                double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
                if (diagonalInches >= 6.5){
                    cellHeight = (metrics.heightPixels - (bottomBarHeight + (int) (30*dp) + (int) (90*dp))) / formazione.size();
                }
                else {
                    // Worked case: height 2000 px, bottom bar 150, density 3, four lines gives
                    // (2000 - (150 + 90 + 180)) / 4 = 395 px per line.
                    cellHeight = (metrics.heightPixels - (bottomBarHeight + (int) (30*dp) + (int) (60*dp))) / formazione.size();
                }
            }
            else {
                cellHeight = (metrics.heightPixels - (bottomBarHeight + (int) (30*dp))) / formazione.size();
            }
            int screenWidth = metrics.widthPixels;

            int playerIndex=0;
            for (int i=0; i<formazione.size(); i++) {

                int gridItemCount = Integer.parseInt(formazione.get(i));

                LinearLayout line = new LinearLayout(getContext());
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                for (int j=0; j<gridItemCount; j++) {

                    View cell = inflater.inflate(R.layout.field_substitution_cell, grid, false);

                    CircleImageView teamImage = cell.findViewById(R.id.teamImage);
                    TextView playerName = cell.findViewById(R.id.playerName);
                    TextView playerScore = cell.findViewById(R.id.scoreName);

                    // Each line splits the full width evenly among its own cells. fieldWidth uses
                    // the widest line instead, so names get the same width on every line.
                    int layoutWidth = screenWidth / gridItemCount;
                    int fieldWidth = screenWidth / maxPlayersPerLine;

                    cell.getLayoutParams().height = cellHeight;
                    cell.getLayoutParams().width = layoutWidth;

                    cell.setBackgroundColor(Color.TRANSPARENT);

                    teamImage.getLayoutParams().height = cellHeight / 2;
                    teamImage.getLayoutParams().width = cellHeight / 2;

                    playerName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    // With width 1080, max 5 per line and density 3, the name width is min(330,
                    // 216 - 30) = 186 px.
                    playerName.getLayoutParams().width = Math.min((int) (110*dp), (int) (fieldWidth - 10 * dp));
                    playerScore.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                    // Screens at most 480 px wide get fixed smaller text sizes.
                    if (metrics.widthPixels <= 480) {
                        playerScore.setTextSize(10);
                        playerName.setTextSize(8);
                    }

                    String playerNameStr = null;
                    String fmark = null;
                    String role = null;
                    ArrayList<String> events = new ArrayList<String>();

                    // The first missing key, or an index past the end of completePlayers, stops
                    // the reads and leaves the later values null. With a null name the cell is
                    // shown as empty. If only "fmark" is missing, the name still shows and the
                    // score shows "-".
                    try {
                        playerNameStr = completePlayers.get(playerIndex).getString("player");
                        fmark = completePlayers.get(playerIndex).getString("fmark");
                        role = completePlayers.get(playerIndex).getString("role");
                        JSONArray completeEvents = completePlayers.get(playerIndex).getJSONArray("events");
                        for (int evIndex = 0; evIndex < completeEvents.length(); evIndex++) {
                            events.add(completeEvents.getJSONObject(evIndex).getString("type"));
                        }
                    }
                    catch (Exception e) {}

                    if (playerNameStr != null) {

                        playerName.setVisibility(View.VISIBLE);
                        playerScore.setVisibility(View.VISIBLE);
                        playerName.setText(playerNameStr);

                        // The score text is "-" for null or the text "null", and "SV" for "0",
                        // both in blue-grey. Otherwise the number itself is shown, red below 6
                        // (for example "5.5") and green from 6 up.
                        if (fmark == null || fmark.equalsIgnoreCase("null")) {
                            fmark = "-";
                            playerScore.setTextColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
                        }
                        else if (fmark.equalsIgnoreCase("0")) {
                            fmark = "SV";
                            playerScore.setTextColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
                        }
                        else if (Float.parseFloat(fmark) < 6) {
                            playerScore.setTextColor(ContextCompat.getColor(getContext(), R.color.redSubstitution));
                        }
                        else {
                            playerScore.setTextColor(ContextCompat.getColor(getContext(), R.color.greenSubstitution));
                        }

                        // Each role has an "S"-prefixed twin with the same colour. A null or
                        // unlisted role matches no case and keeps the layout's border colour.
                        switch (role == null ? "" : role) {
                            case "P": // goalkeeper
                            case "SP":
                                teamImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.goalkeeper));
                                break;
                            case "D": // defender
                            case "SD":
                                teamImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.defender));
                                break;
                            case "C":
                            case "SC":
                                teamImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.midfielder));
                                break;
                            case "A":
                            case "SA":
                                teamImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.attacker));
                                break;
                            case "T":
                            case "ST":
                                teamImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.playmaker));
                                break;
                        }

                        playerScore.setText(fmark);
                        MyApplication.loadPlayerImage(teamImage, playerNameStr, team, true);
                    }
                    else {
                        // In modes other than 3 the name is INVISIBLE rather than GONE, so the
                        // cell keeps its layout space.
                        if (parentMode == 3) {
                            playerName.setVisibility(View.VISIBLE);
                            playerName.setText("Aggiungi");
                        }
                        else {
                            playerName.setVisibility(View.INVISIBLE);
                        }
                        MyApplication.loadPlayerImage(teamImage, null, null, true);
                    }

                    LinearLayout eventsView = cell.findViewById(R.id.eventsView);
                    ViewGroup.LayoutParams eventsParams = eventsView.getLayoutParams();
                    // The event rows are 5/8 of the cell height wide, and each icon is a fifth of
                    // that. A 400 px cell gives 250 px rows and 50 px icons, which replace the
                    // 15dp starting size, while the 4dp right margin stays.
                    eventsParams.width = (cellHeight / 8) * 5;
                    LinearLayout eventsView2 = cell.findViewById(R.id.eventsView2);
                    eventsView2.getLayoutParams().width = eventsParams.width;
                    eventsView.removeAllViews();
                    eventsView2.removeAllViews();
                    // Maps event types to icon names; types not in the map get no icon.
                    Map<String, String> eventToImageFile = new HashMap<String, String>();
                    eventToImageFile.put("SIN", "IN");
                    eventToImageFile.put("SOUT", "OUT");
                    eventToImageFile.put("G", "G");
                    eventToImageFile.put("GG", "GG");
                    eventToImageFile.put("ASS", "ASS");
                    eventToImageFile.put("PEN", "PEN");
                    eventToImageFile.put("MP", "MP");
                    eventToImageFile.put("SP", "SP");
                    eventToImageFile.put("OG", "OG");
                    eventToImageFile.put("RC", "RC");
                    eventToImageFile.put("RYC", "RYC");

                    for (int evIndex = 0; evIndex < events.size(); evIndex++) {
                        if (eventToImageFile.containsKey(events.get(evIndex))) {
                            ImageView imageView = new ImageView(getContext());
                            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) (15 * dp), (int) (15 * dp));
                            iconParams.setMargins(0, 0, (int) (4 * dp), 0);
                            imageView.setLayoutParams(iconParams);
                            imageView.getLayoutParams().height = eventsParams.width / 5;
                            imageView.getLayoutParams().width = eventsParams.width / 5;
                            MyApplication.loadEventIcon(imageView, eventToImageFile.get(events.get(evIndex)));
                            // evIndex counts positions in the full events list, including skipped
                            // types, so only events at positions 0 to 3 can land in the first row.
                            if (evIndex < 4) {
                                eventsView.addView(imageView);
                            }
                            else {
                                eventsView2.addView(imageView);
                            }
                        }
                    }

                    // A true "can_live_sub_out" makes the cell clickable and tagged with its
                    // index. False, a missing key or an out-of-range index leaves it half
                    // transparent and not clickable.
                    try {
                        if (completePlayers.get(playerIndex).getBoolean("can_live_sub_out")) {
                            cell.setClickable(true);
                            cell.setTag(playerIndex);
                            cell.setOnClickListener(listener);
                        }
                        else {
                            cell.setAlpha(0.5f);
                            cell.setClickable(false);
                        }
                    }
                    catch (Exception e) {
                        cell.setAlpha(0.5f);
                        cell.setClickable(false);
                    }

                    line.addView(cell);

                    // The index runs across all lines, so the order of completePlayers must match
                    // the lines in order, first cell first.
                    playerIndex += 1;

                }

                grid.addView(line);

            }
        }
    }

    /**
     * The league image is used only when the "remove_ads_2025" feature is absent, a league is
     * loaded and its options contain "field_ad". Otherwise the bundled drawable is used. A
     * JSONException, for example from missing "options", also falls back to the bundled drawable.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        try {
            if (!MyApplication.hasFeature("remove_ads_2025") && MyApplication.currentLeague != null && MyApplication.currentLeague.getJSONObject("options").has("field_ad")) {
                if (rootView != null) {
                    String fieldAd = MyApplication.currentLeague.getJSONObject("options").getString("field_ad");
                    // The download runs off the main thread, and the view keeps its layout
                    // background until the task finishes.
                    new LeagueFieldSubstitutionFragment.BackgroundLoadTask(fieldAd, "fieldbackground").execute();
                }
            }
            else {
                if (rootView != null) {
                    rootView.setBackgroundResource(R.drawable.fieldbackground);
                }
            }
        }
        catch (JSONException e) {
            if (rootView != null) {
                rootView.setBackgroundResource(R.drawable.fieldbackground);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * rootView is kept because onActivityCreated and BackgroundLoadTask set its background later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_league_field_substitution, container, false);

        return rootView;
    }

    private class PlayerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Only cells given this listener in buildField carry an Integer tag, so the cast
                // reads the completePlayers index.
                listener.onPlayerSelected((int)view.getTag());
            }
        }
    }

    /**
     * Downloads the URL passed to the constructor and decodes it into a Drawable for rootView.
     * execute() passes no parameters, so doInBackground reads the url field instead of its
     * varargs.
     */
    private class BackgroundLoadTask extends AsyncTask<String, Void, Drawable> {
        private String url;
        private String srcName;
        public BackgroundLoadTask(String url,String srcName){
            super();
            this.url=url;
            this.srcName=srcName;
        }

        private Object fetchContent(String address) throws MalformedURLException,IOException {
            // doInBackground casts the returned object to an InputStream before decoding it.
            return new URL(address).getContent();
        }

        protected Drawable doInBackground(String... urls) {
            Drawable background=null;
            try {
                InputStream content = (InputStream)this.fetchContent(url);
                // srcName is only the source name passed to createFromStream; the image data comes
                // from the stream.
                background= Drawable.createFromStream(content, srcName);
                content.close();
            } catch (IOException e) {

            }
            // After an IOException this returns null, and onPostExecute then sets a null
            // background on rootView.
            return background;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            super.onPostExecute(result);
            if (rootView != null) {
                // onPostExecute runs on the main thread, so the view can be changed here directly.
                rootView.setBackground(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
