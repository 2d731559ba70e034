/*
 * Shows the probable lineups for a round, one row per match with team abbreviations, logos,
 * kickoff date and time, and a broadcaster icon. onCreate fills a shared lineups list from two
 * sources that race each other: an asynchronous read of the cached copy of the last response, and
 * a fresh API request. Both parse the same JSON shape, a "lineups" array plus a "day" value, and
 * then refresh the adapter. The networkLoaded flag makes a cache read that finishes after the
 * network result skip its update. A successful network response is written back to the cache, and
 * tapping a row opens the detail screen with every match serialized into the intent.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cache.CacheManager;
import cache.CacheReadCallback;
import cache.CacheWriteCallback;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ProbabiliActivity extends MyBaseActivity {

    /**
     * Backing list shared by the adapter, the click handler and both load callbacks. After
     * onCreate creates it, it is only cleared and refilled in place, so the adapter built in
     * onCreate keeps pointing at the same instance.
     */
    private List<JSONObject> lineups;
    private ProbabiliActivity.LineupAdapter adapter;
    /**
     * Round number taken from the response's "day" field and shown as, for example, "7a giornata".
     */
    private String day;
    /**
     * Shown from onCreate until a cached or network result has been handled.
     */
    private Dialog loadingDialog;
    /**
     * Set only after a network response has been parsed and shown. It is checked by the cache read
     * callback so a cache read that completes later does not overwrite fresher data.
     */
    private boolean networkLoaded;

    /**
     * Builds each row from the JSONObject at the same position in lineups, and inflates
     * probabili_single only when no recycled view is supplied.
     */
    private class LineupAdapter extends ArrayAdapter<JSONObject> {

        public LineupAdapter(Context context, int textViewResourceId, List<JSONObject> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.probabili_single, parent, false);
            }

            // Reads the outer lineups list directly; this is the same list that was passed to the
            // super constructor.
            JSONObject lineup = lineups.get(position);

            TextView dateTv = (TextView) v.findViewById(R.id.probabiliDateTime);
            TextView timeTv = (TextView) v.findViewById(R.id.probabiliTime);
            TextView homeTeamName = (TextView) v.findViewById(R.id.homeTeamName);
            TextView awayTeamName = (TextView) v.findViewById(R.id.awayTeamName);
            ImageView homeTeamImage = (ImageView) v.findViewById(R.id.homeTeamImage);
            ImageView awayTeamImage = (ImageView) v.findViewById(R.id.awayTeamImage);
            ImageView probabiliTvIcon = (ImageView) v.findViewById(R.id.probabiliTvIcon);

            dateTv.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
            homeTeamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            awayTeamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            timeTv.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // Any parse error here is swallowed by the catch below, for example a missing key, a
            // team name shorter than three characters, or a date without "ore". The row is then
            // returned with only the fields set before the failure updated.
            try {
                String homeTeam = lineup.getString("home");
                String awayTeam = lineup.getString("away");

                // Shows the first three letters in upper case, so "Juventus" becomes "JUV".
                // Shorter names throw and fall into the catch.
                homeTeamName.setText(homeTeam.substring(0, 3).toUpperCase());
                awayTeamName.setText(awayTeam.substring(0, 3).toUpperCase());

                String date = lineup.getString("date");
                // The date is split around the word "ore". For "Sab 12/10 ore 20:45",
                // indexOf("ore") is 10, so substring(0, 9) gives "Sab 12/10" for the date view,
                // and the last space-separated piece, "20:45", goes to the time view.
                String dateParts[] = date.split(" ");
                dateTv.setText(date.substring(0, date.indexOf("ore") - 1));
                timeTv.setText(dateParts[dateParts.length - 1]);


                MyApplication.loadTeamLogo(homeTeamImage, homeTeam);
                MyApplication.loadTeamLogo(awayTeamImage, awayTeam);

                // The icon is chosen from the "network" name of the "tv" object, ignoring case. A
                // missing or null "tv", or any other network name, falls back to the generic
                // television icon.
                if (lineup.has("tv") && !lineup.isNull("tv")) {
                    JSONObject tv = lineup.getJSONObject("tv");
                    String tvName = tv.getString("network");
                    if (tvName.equalsIgnoreCase("sky")) {
                        probabiliTvIcon.setImageResource(R.drawable.sky_logo);
                    } else if (tvName.equalsIgnoreCase("dazn")) {
                        probabiliTvIcon.setImageResource(R.drawable.dazn_logo);
                    } else {
                        probabiliTvIcon.setImageResource(R.drawable.television);
                    }
                } else {
                    probabiliTvIcon.setImageResource(R.drawable.television);
                }

            } catch (Exception e) {
                // ignore
            }
            return v;
        }
    }

    /**
     * Sets up the list and click handling before any data arrives, shows the loading dialog, then
     * starts the cache read and the network request. A successful cache read and either network
     * outcome each dismiss the dialog.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_probabili);

        lineups = new ArrayList<>();
        // The adapter wraps the same lineups instance, so clearing and refilling it and then
        // calling notifyDataSetChanged is enough to update the list.
        adapter = new ProbabiliActivity.LineupAdapter(ProbabiliActivity.this, R.layout.probabili_single, lineups);
        ListView listView = (ListView) findViewById(R.id.probabiliList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Probabili", "Clicked on " + position);

                // The detail screen receives the tapped match as "game" and all matches, in list
                // order, as "games". Each is passed as its JSONObject toString form.
                JSONObject probabile = lineups.get(position);
                Intent intent = new Intent(ProbabiliActivity.this, ProbabileActivity.class);
                ArrayList<String> games = new ArrayList<>();
                for (JSONObject g : lineups) {
                    games.add(g.toString());
                }
                intent.putStringArrayListExtra("games", games);
                intent.putExtra("game", probabile.toString());
                startActivity(intent);
            }
        });
        listView.setAdapter(adapter);

        TextView giornataTv = (TextView) findViewById(R.id.probabiliDay);
        TextView dateTv = (TextView) findViewById(R.id.probabiliLastUpdateDate);

        giornataTv.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        dateTv.setTypeface(MyApplication.getTypeface("AkrobatRegular"));

        loadingDialog = ProgressDialogs.show(this, "Probabili Formazioni", "Caricamento in corso...", true, false);

        try {
            // The cache check and read are wrapped in try, so a failure there only logs and the
            // network request below still runs.
            if (CacheManager.contains("probabili")) {
                Log.d("Probabili", "Found cached probabili");
                CacheManager.getAsync("probabili", String.class, new CacheReadCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        // Skips the cached data when the network response has already been
                        // applied.
                        if (networkLoaded) {
                            return;
                        }
                        try {
                            JSONObject response = new JSONObject(data);

                            JSONArray lineupArray = response.getJSONArray("lineups");
                            day = response.getString("day");

                            lineups.clear();
                            for (int i = 0; i < lineupArray.length(); i++) {
                                lineups.add(lineupArray.getJSONObject(i));
                            }

                            TextView giornataTv = (TextView) findViewById(R.id.probabiliDay);
                            TextView dateTv = (TextView) findViewById(R.id.probabiliLastUpdateDate);
                            // A "day" of "7" shows "7a giornata". Without "last_update_date", the
                            // update line is cleared.
                            giornataTv.setText(day + "a giornata");
                            if (response.has("last_update_date")) {
                                dateTv.setText("Ultimo aggiornamento: " + response.getString("last_update_date"));
                            }
                            else {
                                dateTv.setText(null);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            Log.e("Probabili", "Error parsing cache");
                        }
                        // Dismissed even when the cached JSON failed to parse, which leaves the
                        // list empty until the network reply arrives.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        Log.e("Probabili", "Error access cache");
                    }
                });
            }
        } catch (Exception e) {
            Log.e("Probabili", "Error access cache");
        }

        ApiClient.getProbableForm(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // The error toast appears even when cached data is already on screen.
                ToastUtils.normal(ProbabiliActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Probabili", "Probabili formazioni " + statusCode);
                try {
                    JSONArray lineupArray = response.getJSONArray("lineups");
                    day = response.getString("day");

                    lineups.clear();
                    for (int i = 0; i < lineupArray.length(); i++) {
                        lineups.add(lineupArray.getJSONObject(i));
                    }

                    TextView giornataTv = (TextView) findViewById(R.id.probabiliDay);
                    TextView dateTv = (TextView) findViewById(R.id.probabiliLastUpdateDate);
                    giornataTv.setText(day + "a giornata");
                    if (response.has("last_update_date")) {
                        dateTv.setText("Ultimo aggiornamento: " + response.getString("last_update_date"));
                    }
                    else {
                        dateTv.setText(null);
                    }
                    adapter.notifyDataSetChanged();
                    // Set only after the list has been refilled. A parse failure leaves it false,
                    // so a pending cache read can still fill the list.
                    networkLoaded = true;

                    // Stores the whole response as a string, in the same shape the cache callback
                    // above parses.
                    CacheManager.putAsync("probabili", response.toString(), new CacheWriteCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d("Probabili", "Cached probabili");
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            Log.d("Probabili", "Failed caching probabili: " + exception.getMessage());
                        }
                    });

                } catch (JSONException e) {
                    Log.e("Probabili", "Error parsing response");
                }

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });

        // Exceptions from this call are ignored so they cannot stop onCreate from finishing.
        try {
            ((MyApplication)getApplication()).maybeShowInterstitial(this);
        }
        catch (Exception e) {
            // ignore
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Probabili");
    }

    /**
     * Dismisses and forgets the loading dialog when leaving the screen. Callbacks that arrive
     * later see null and skip their dismiss.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
