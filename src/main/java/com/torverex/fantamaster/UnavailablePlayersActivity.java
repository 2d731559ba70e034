/*
 * Lists unavailable players grouped by team, with team header rows and a fast-scroll section index
 * over the team names. onCreate binds InjuriesAdapter to items, then shows cached JSON stored
 * under "injuries" if present and always requests fresh data; both paths go through loadInjuries,
 * which rebuilds items in place. networkLoaded is set after a successful network load so a later
 * cache result is ignored, and the fresh response is written back to the cache. items mixes String
 * team names and JSONObject players, and the adapter picks the row layout and the section math by
 * that type.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cache.CacheManager;
import cache.CacheReadCallback;
import cache.CacheWriteCallback;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

public class UnavailablePlayersActivity extends MyBaseActivity {

    /**
     * Team name Strings and player JSONObjects in display order; each team header precedes that
     * team's players.
     */
    private List<Object> items;
    private InjuriesAdapter adapter;
    private Dialog loadingDialog;
    /**
     * Set only after a network response parses; the cache callback checks it so older cached data
     * never replaces fresher data already listed.
     */
    private boolean networkLoaded;

    private class InjuriesAdapter extends ArrayAdapter<Object> implements SectionIndexer {

        public InjuriesAdapter(Context context, int resource, List<Object> objects) {
            super(context, resource, objects);
        }

        /**
         * Two types let ListView recycle header rows only for headers and player rows only for
         * players; getItemViewType returns 1 for a String and 0 otherwise, staying within this
         * count.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof String) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Returns the index of the section-th header: for items [A, p, p, B, p], section 1 gives
         * index 3; a section beyond the last header gives 0.
         */
        @Override
        public int getPositionForSection(int section) {
            int count = 0;
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i) instanceof String) {
                    if (count == section) {
                        return i;
                    }
                    ++count;
                }
            }
            return 0;
        }

        /**
         * Starts at -1 so the first header becomes section 0 and each player inherits its
         * preceding header's section: in [A, p, p, B, p], position 4 gives 1; a position beyond
         * the list gives 0.
         */
        @Override
        public int getSectionForPosition(int position) {
            int count = -1;
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i) instanceof String) {
                    ++count;
                }
                if (position == i) {
                    return count;
                }
            }
            return 0;
        }

        /**
         * Rebuilt on each call, in the same order getPositionForSection counts headers, so section
         * indexes match.
         */
        @Override
        public Object[] getSections() {
            ArrayList<Object> sections = new ArrayList<>();
            for (int i = 0; i < items.size(); ++i) {
                Object item = items.get(i);
                if (item instanceof String) {
                    sections.add(item);
                }
            }

            return sections.toArray();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                View v = convertView;

                if (v == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.injuries_cell, parent, false);
                }

                // View type 0 means the item is not a String, and loadInjuries adds only Strings
                // and JSONObjects.
                JSONObject injury = (JSONObject) items.get(position);
                TextView name = (TextView) v.findViewById(R.id.playerName);
                TextView back = (TextView) v.findViewById(R.id.playerBack);
                TextView desc = (TextView) v.findViewById(R.id.playerDesc);
                ImageView teamImage = (ImageView) v.findViewById(R.id.teamImage);
                ProgressBar progress = (ProgressBar) v.findViewById(R.id.playerProgress);

                name.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                back.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                desc.setTypeface(MyApplication.getTypeface("AkrobatRegular"));

                // A missing key stops the filling at that point and the remaining views keep
                // whatever they held before.
                try {
                    String playerName = injury.getString("name");
                    name.setText(playerName);
                    desc.setText(injury.getString("reason"));
                    back.setText(injury.getString("back"));
                    // The size is reset to 16dip on every bind so a recycled view starts from the
                    // same size before the autofit helper shrinks the text to fit.
                    back.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    me.grantland.widget.AutofitHelper.create(back);

                    MyApplication.loadPlayerImage(teamImage, playerName, injury.getString("team"), true);

                    // Severity is scaled by 10 for the bar, e.g. 3 gives 30; up to 2 is green, 3
                    // to 4 orange, 5 and above red.
                    int score = injury.getInt("severity");
                    progress.setProgress(score * 10);
                    if (score <= 2) {
                        progress.getProgressDrawable().setColorFilter(ContextCompat.getColor(UnavailablePlayersActivity.this, R.color.emeraldgreen), PorterDuff.Mode.SRC_ATOP);
                    } else if (score <= 4) {
                        progress.getProgressDrawable().setColorFilter(ContextCompat.getColor(UnavailablePlayersActivity.this, R.color.orange), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        progress.getProgressDrawable().setColorFilter(ContextCompat.getColor(UnavailablePlayersActivity.this, R.color.red), PorterDuff.Mode.SRC_ATOP);
                    }

                } catch (JSONException e) {
                }

                return v;
            } else {
                // Header
                View v = convertView;

                if (v == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.header_team, parent, false);
                }

                String team = (String) items.get(position);

                TextView teamName = (TextView) v.findViewById(R.id.teamName);
                teamName.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

                // Shows the first three letters upper-cased, so "Roma" becomes "ROM"; shorter
                // names are shown whole.
                if (team.length() >= 3) {
                    teamName.setText(team.substring(0, 3).toUpperCase());
                } else {
                    teamName.setText(team.toUpperCase());
                }

                ImageView image = (ImageView) v.findViewById(R.id.teamImage);
                MyApplication.loadTeamLogo(image, team);

                return v;
            }
        }
    }


    /**
     * Adds a team header whenever a player's team differs, ignoring case, from the previous
     * player's, so with teams [Inter, inter, Milan] the headers are Inter and Milan. Grouping
     * depends on the response listing each team's players together; a team that reappears later
     * gets a second header. Clearing first lets the cache and network paths each replace the list.
     */
    private void loadInjuries(JSONObject response) throws JSONException {

        items.clear();

        JSONArray injuries = response.getJSONArray("players");
        String prevTeam = null;
        for (int i = 0; i < injuries.length(); i++) {
            JSONObject player = injuries.getJSONObject(i);

            String team = player.getString("team");
            if (prevTeam == null || !prevTeam.equalsIgnoreCase(team)) {
                items.add(team);
                prevTeam = team;
            }

            items.add(player);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_injuries);

        // Dismissed by whichever finishes first: the cache read, the network success or the
        // network failure.
        loadingDialog = ProgressDialogs.show(this, "Infortunati", "Caricamento in corso...", true, false);

        items = new ArrayList<>();

        adapter = new InjuriesAdapter(this, R.layout.injuries_cell, items);
        ListView injuriesList = (ListView) findViewById(R.id.injuriesList);
        injuriesList.setAdapter(adapter);
        injuriesList.setFastScrollEnabled(true);

        // The cache only gives a first view. The network request below always runs; cached data
        // is skipped once the network data has been shown.
        try {
            if (CacheManager.contains("injuries")) {
                Log.d("Injuries", "Found cached injuries");

                CacheManager.getAsync("injuries", String.class, new CacheReadCallback<String>() {
                    @Override
                    public void onSuccess(String value) {
                        // The network result has already been shown, so the cached copy would only
                        // put back older data.
                        if (networkLoaded) {
                            return;
                        }
                        try {
                            JSONObject response = new JSONObject(value);
                            loadInjuries(response);

                        } catch (JSONException e) {
                            Log.e("Injuries", "Error parsing cache");
                        }
                        // Dismissed even when the cached JSON fails to parse, while the network
                        // request is still pending.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.e("Injuries", "Error access cache");
                    }
                });
            }

        } catch (Exception e) {
            Log.e("Injuries", "Error access cache");
        }

        ApiClient.getInjuries(new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // Routes the non-JSON failure to the JSON variant with a null body so both share
                // the same dismiss and toast; the cast selects that overload.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable e, JSONObject response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Any cached rows already listed stay on screen after this error.
                ToastUtils.normal(UnavailablePlayersActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                JSONObject response) {
                Log.d("Injuries", "Injuries "+statusCode);

                try {
                    loadInjuries(response);
                    // Set only after parsing succeeds, so a failed network parse still lets a
                    // pending cache result show.
                    networkLoaded = true;

                    // Only a response that loadInjuries parsed without throwing is written back,
                    // replacing the previous cached copy.
                    CacheManager.putAsync("injuries", response.toString(), new CacheWriteCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d("Injuries", "Cached injuries");
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Log.d("Injuries", "Failed caching injuries: "+e.getMessage());
                        }
                    });
                } catch (JSONException e) {
                    Log.e("Injuries", "Error parsing response");
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

        });

        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {
            // Ignore
        }
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Injuries");
    }


    @Override
    public void onPause() {
        super.onPause();
        if (loadingDialog!=null) {
        	loadingDialog.dismiss();
        	loadingDialog = null;
        }
    }

}
