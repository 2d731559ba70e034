/*
 * Lists public leagues fetched page by page from ApiClient and lets a logged-in user join one
 * through a dialog. Each successful load appends the returned objects to the shared leagues list,
 * which LeagueAdapter reads directly, so pages accumulate until a search clears the list. The page
 * counter is advanced before a load-more request and rolled back in onFailure. A search submit
 * resets it to the first page and reloads with the current query. A menu toggle flips
 * detailsVisible and redraws every row to show or hide its details section.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import toast.ToastUtils;

public class PublicLeaguesActivity extends MyBaseActivity {

    /**
     * Backing list for LeagueAdapter. The adapter is built over this same list object, so rows
     * change by adding to or clearing this list and then calling refreshList. Entries are the raw
     * league JSON objects, in the order the server returned them.
     */
    private ArrayList<JSONObject> leagues;
    /**
     * Zero-based index of the last page requested. The load button increments it before calling
     * loadLeagues, and onFailure decrements it, so a failed load-more retries the same page on the
     * next press. Example: after page 2 has loaded, a press makes it 3, a failure returns it to 2,
     * and the next press asks for 3 again.
     */
    private int page = 0;
    private final int pageSize = 20;
    /**
     * Search text sent with every load; null means no filter. Both search callbacks store empty
     * input as null rather than as an empty string.
     */
    private String query = null;
    private LeagueAdapter adapter;
    /**
     * Whether rows show their leagueDetailsLayout. getView reads it and the zoom menu item flips
     * it.
     */
    private boolean detailsVisible = false;

    /**
     * Redraws the list after leagues has changed. The null check covers any call made before
     * onCreate has built the adapter.
     */
    private void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the current page with pageSize and the current query, then appends the results. It
     * never clears the list itself, so a caller that wants a fresh list clears leagues first. A
     * blocking progress dialog stays up until one of the callbacks dismisses it.
     */
    private void loadLeagues() {
        final Dialog dialog = ProgressDialogs.show(this, "LEGHE PUBBLICHE", "Caricamento in corso...", true, false);
        ApiClient.getPublicLeagues(page, pageSize, query, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The callback can arrive after the activity is gone. Returning first avoids
                // dismissing a dialog or touching views of a destroyed activity.
                if (isDestroyed()) return;
                dialog.dismiss();
                // Only status 200 is accepted. Any other status delivered here shows the generic
                // error and adds nothing to the list.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    try {
                        // Objects parsed before a malformed entry stay in leagues, but the list is
                        // not refreshed when the exception is thrown.
                        JSONArray leaguesArray = response.getJSONArray("publicleagues");
                        for (int i = 0; i < leaguesArray.length(); i++) {
                            leagues.add(leaguesArray.getJSONObject(i));
                        }
                        refreshList();
                    } catch (JSONException e) {
                        ToastUtils.error(PublicLeaguesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                } else {
                    ToastUtils.error(PublicLeaguesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The rollback runs before the destroyed check, so page is restored even when the
                // activity is gone. Every other overload below routes here, so all of them undo
                // the increment.
                page--;
                if (isDestroyed()) return;
                dialog.dismiss();
                try {
                    // errorResponse is null in every forwarded case, and a missing error_message
                    // also throws. The broad catch turns both cases into the generic message.
                    ToastUtils.error(PublicLeaguesActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    ToastUtils.error(PublicLeaguesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            // A top-level array body is not the expected shape, so it is handled like a failure:
            // page is rolled back and the generic error is shown.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                onFailure(statusCode, headers, null, (JSONObject) null);
            }

            // A plain-text success body is handled the same way as an array body.
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                onFailure(statusCode, headers, null, (JSONObject) null);
            }

            // Failure overloads with an array or text body are funnelled into the object overload
            // with a null body. This keeps the rollback, the dismissal and the message in one
            // place.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_leagues);

        // Must exist before the adapter is built below, because the adapter keeps this list
        // object.
        leagues = new ArrayList<>();

        ((Button) findViewById(R.id.loadButton)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((Button) findViewById(R.id.loadButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The increment comes before the load so that loadLeagues asks for the next page.
                // onFailure undoes it if the request fails.
                page++;
                loadLeagues();
            }
        });

        // The adapter wraps leagues itself, so later changes to that list appear after
        // notifyDataSetChanged. getView below inflates the cell on its own, so the base class's
        // text view id plays no part in drawing rows.
        adapter = new PublicLeaguesActivity.LeagueAdapter(this, R.layout.public_leagues_cell, R.layout.public_leagues_cell, leagues);

        ListView listView = (ListView) findViewById(R.id.leaguesList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Joining needs a session. Without one, the branch at the end opens the login
                // screen instead.
                if (SessionManager.getInstance().isLoggedIn()) {
                    // Position i indexes leagues directly, because the list view shows exactly
                    // that list.
                    final JSONObject league = leagues.get(i);
                    // participating comes from the last load. A successful join here does not
                    // update it, so it reflects server state at load time.
                    if (league.optBoolean("participating", false)) {
                        ToastUtils.warning(PublicLeaguesActivity.this, "Sei gia' iscritto a questa Lega", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Decides both the dialog message and whether the password field is added to
                    // the layout below.
                    final boolean passwordProtected = league.optBoolean("password_protected");

                    AlertDialog.Builder builder = new AlertDialog.Builder(PublicLeaguesActivity.this);
                    builder.setTitle("LEGA");
                    builder.setMessage(passwordProtected ? "Inserisci il nome della tua squadra e la password per accedere alla lega" : "Inserisci il nome della tua squadra");

                    LinearLayout layout = new LinearLayout(PublicLeaguesActivity.this);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    final EditText nameInput = new EditText(PublicLeaguesActivity.this);
                    nameInput.setHint("Il nome della tua squadra");
                    nameInput.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    nameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    nameInput.setTextColor(ContextCompat.getColor(PublicLeaguesActivity.this, R.color.darkfmblue));
                    nameInput.setHintTextColor(ContextCompat.getColor(PublicLeaguesActivity.this, R.color.bluegrey));

                    // setMargins takes raw pixels, so these margins are 10 px rather than 10 dp.
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 10, 10, 10);
                    nameInput.setLayoutParams(params);
                    layout.addView(nameInput);

                    final EditText passwordInput = new EditText(PublicLeaguesActivity.this);
                    passwordInput.setHint("La password della lega");
                    // The text class combined with the password variation masks the typed
                    // characters.
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordInput.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    passwordInput.setTextColor(ContextCompat.getColor(PublicLeaguesActivity.this, R.color.darkfmblue));
                    passwordInput.setHintTextColor(ContextCompat.getColor(PublicLeaguesActivity.this, R.color.bluegrey));

                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 0, 10, 10);
                    passwordInput.setLayoutParams(params);
                    // The password field is always created, so the click handler can reference it,
                    // but it is only added for protected leagues.
                    if (passwordProtected) layout.addView(passwordInput);

                    builder.setView(layout);

                    builder.setPositiveButton("ISCRIVITI", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int whichButton) {
                            // The team name is trimmed, so a name made only of spaces counts as
                            // empty. The password is sent exactly as typed.
                            String teamName = nameInput.getText().toString().trim();
                            String password = null;
                            // Reads the same flag as passwordProtected above. For an open league,
                            // password stays null and is passed to joinPublicLeague as null.
                            if (league.optBoolean("password_protected")) {
                                password = passwordInput.getText().toString();
                                // The builder's buttons dismiss the dialog after this listener
                                // returns. After either warning, the user has to tap the row again
                                // to retry.
                                if (password.length() == 0) {
                                    ToastUtils.warning(PublicLeaguesActivity.this, "Questa lega e' protetta da password", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            if (teamName.length() > 0) {
                                dlg.dismiss();
                                final Dialog dialog = ProgressDialogs.show(PublicLeaguesActivity.this, "LEGHE PUBBLICHE", "Iscrizione in corso...", true, false);
                                try {
                                    // getLong throws if the league has no numeric id. The catch
                                    // below then only closes the progress dialog and shows no
                                    // message.
                                    ApiClient.joinPublicLeague(league.getLong("id"), teamName, password, null, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            if (isDestroyed()) return;
                                            dialog.dismiss();
                                            // On 200, only a toast and an analytics event follow.
                                            // The list and the row's participating flag are left
                                            // as they were.
                                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                                ToastUtils.success(PublicLeaguesActivity.this, "Congratulazioni! Ora sei iscritto alla Lega.", Toast.LENGTH_LONG).show();
                                                AnalyticsHelper.trackEvent("User_Joined_Public_League", PublicLeaguesActivity.this);
                                            } else {
                                                ToastUtils.error(PublicLeaguesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                            if (isDestroyed()) return;
                                            dialog.dismiss();
                                            try {
                                                // A null errorResponse or a missing error_message
                                                // throws, and the broad catch falls back to the
                                                // generic text.
                                                ToastUtils.error(PublicLeaguesActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                ToastUtils.error(PublicLeaguesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    dialog.dismiss();
                                }
                            } else {
                                ToastUtils.warning(PublicLeaguesActivity.this, "Il nome della squadra non e' valido", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    builder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int whichButton) {
                            dlg.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();

                    // getButton returns views only once the dialog is shown, so the colours are
                    // set in the show listener rather than right after create.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg) {
                            try {
                                TextView okBtn = dialog.getButton(dialog.BUTTON_POSITIVE);
                                TextView cancelBtn = dialog.getButton(dialog.BUTTON_NEGATIVE);
                                TextView neutralBtn = dialog.getButton(dialog.BUTTON_NEUTRAL);
                                if (okBtn != null) {
                                    okBtn.setTextColor(Color.parseColor("#090c65"));
                                }
                                if (cancelBtn != null) {
                                    cancelBtn.setTextColor(Color.parseColor("#FF0040"));
                                }
                                if (neutralBtn != null) {
                                    neutralBtn.setTextColor(Color.parseColor("#090c65"));
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });

                    dialog.show();
                } else {
                    // When not logged in, this opens the login screen and shows a warning. The
                    // tapped league is not remembered.
                    startActivity(new Intent(PublicLeaguesActivity.this, LoginNewActivity.class));
                    ToastUtils.warning(PublicLeaguesActivity.this, "Per iscriversi ad una lega e' necessario aver eseguito il login", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final SearchView searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // An empty submit clears the filter. Either way, the search starts again from page
                // 0 with an empty list, so the new results replace the old ones.
                if (s == null || s.isEmpty()) {
                    query = null;
                } else {
                    query = s;
                }
                page = 0;
                leagues.clear();
                refreshList();
                loadLeagues();
                // Drops focus from the search field once the request is under way.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing records the query and empties the list, without fetching. A load-more
                // press before submitting sends this text from its first page.
                String previous = query;
                if (s == null || s.isEmpty()) {
                    query = null;
                } else {
                    query = s;
                }
                // A null-safe comparison, so only a real change of query clears the list; events
                // that keep the same text do nothing. Example: typing "a" when query was null sets
                // page to -1, and the load button then increments it to 0.
                if (previous == null ? query != null : !previous.equals(query)) {
                    page = -1;
                    leagues.clear();
                    refreshList();
                }
                return true;
            }
        });

        // First load: page 0, no query.
        loadLeagues();
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("PublicLeagues");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.public_leagues, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each tap flips detailsVisible. The icon shows zoom-out while details are visible and
        // zoom-in while they are hidden.
        if (item.getItemId() == R.id.action_zoom) {

            this.detailsVisible = !this.detailsVisible;
            if (this.detailsVisible) {
                item.setIcon(R.drawable.ic_zoom_out_white_48dp);
            } else {
                item.setIcon(R.drawable.ic_zoom_in_white_48dp);
            }

            // Rebinding every row lets getView apply the new detailsVisible value to each visible
            // row.
            if (adapter != null) adapter.notifyDataSetChanged();

            return true;
        }

        // The action bar's home button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders each league JSON object into public_leagues_cell, reusing convertView when the list
     * view offers one. Because views are recycled, every field is set on each call, so no value
     * from an earlier row remains when the JSON has the keys read below.
     */
    private class LeagueAdapter extends ArrayAdapter<JSONObject> {

        public LeagueAdapter(Context context, int resource, int textViewResourceId, List<JSONObject> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View rootView;

            if (convertView != null) {
                rootView = convertView;
            }
            else {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rootView = li.inflate(R.layout.public_leagues_cell, parent, false);
            }

            // Reads from the outer leagues list, which is the same list the adapter was built
            // with.
            JSONObject league = leagues.get(position);

            ImageView sponsored = (ImageView) rootView.findViewById(R.id.sponsored);
            TextView name = (TextView) rootView.findViewById(R.id.leagueName);
            TextView presidentName = (TextView) rootView.findViewById(R.id.presidentName);
            CircleImageView presidentImage = (CircleImageView) rootView.findViewById(R.id.presidentImage);
            TextView details = (TextView) rootView.findViewById(R.id.leagueTarget);
            TextView start = (TextView) rootView.findViewById(R.id.leagueStart);
            TextView sources = (TextView) rootView.findViewById(R.id.leagueSources);
            TextView market = (TextView) rootView.findViewById(R.id.leagueMarket);
            PieChart chart = (PieChart) rootView.findViewById(R.id.leagueTargetChart);
            LinearLayout passwordProtected = (LinearLayout) rootView.findViewById(R.id.passwordProtectedLayout);

            name.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            presidentName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            start.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            sources.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            market.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            TextView label = (TextView) rootView.findViewById(R.id.leagueStartLabel);
            label.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            label = (TextView) rootView.findViewById(R.id.leagueSourcesLabel);
            label.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            label = (TextView) rootView.findViewById(R.id.leagueMarketLabel);
            label.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            details.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // A league without options, or without an integer sponsored value, throws here. The
            // row is then returned with none of the setters below applied, so a recycled view
            // keeps its previous content.
            try {
                JSONObject options = league.getJSONObject("options");
                int isSponsored = league.getInt("sponsored");

                try {
                    // Only the value 1 marks a league as sponsored.
                    if (isSponsored == 1) {
                        sponsored.setVisibility(View.VISIBLE);
                    } else {
                        sponsored.setVisibility(View.GONE);
                    }
                    if (league.optBoolean("password_protected")) {
                        passwordProtected.setVisibility(View.VISIBLE);
                    } else {
                        passwordProtected.setVisibility(View.GONE);
                    }
                    name.setText(league.getString("name"));
                    // A missing or null admin shows "-" and the default picture. An admin without
                    // a picture URL also gets the default image, which stops a recycled view from
                    // showing another row's photo.
                    if (league.has("admin") && !league.isNull("admin")) {
                        JSONObject president = league.getJSONObject("admin");
                        presidentName.setText(president.getString("name"));
                        if (president.has("profile_pic_url") && !president.isNull("profile_pic_url")) {
                            ImageLoader.getInstance().displayImage(president.getString("profile_pic_url"), presidentImage);
                        } else {
                            presidentImage.setImageResource(R.drawable.player);
                        }
                    } else {
                        presidentName.setText("-");
                        presidentImage.setImageResource(R.drawable.player);
                    }
                    // start_day 3 is shown as "3a".
                    start.setText(String.format("%da", league.getInt("start_day")));
                    // The comma-separated source list is upper-cased, given a space after each
                    // comma, then relabelled. FANTAGAZZETTA must be replaced before GAZZETTA,
                    // which it contains, or it would become FANTAGazzetta. Example:
                    // "fantagazzetta,corriere" becomes "Redazionali, Voto Statistico".
                    String sourcesStr = options.getString("sources").toUpperCase().replace(",", ", ").replace("FANTAGAZZETTA", "Redazionali").replace("GAZZETTA", "Gazzetta").replace("CORRIERE", "Voto Statistico");
                    sources.setText(sourcesStr);
                    market.setText(options.getString("market_mode"));
                    int teamsCount = league.optInt("teams_count", 0);
                    // The target comes as a string. An absent, null, empty or non-numeric target
                    // counts as 20.
                    int openleagueTarget = options.optInt("openleague_target", 20);
                    // The denominator never drops below the number of joined teams. Example: 7
                    // teams with a target of 20 gives "7/20", and 25 teams gives "25/25".
                    details.setText(String.format("%d/%d", teamsCount, Math.max(openleagueTarget, teamsCount)));

                    chart.setDescription(null);
                    chart.setContentDescription("");
                    chart.setNoDataText("");
                    chart.setTransparentCircleRadius(0);
                    chart.setHoleRadius(80);
                    chart.getLegend().setEnabled(false);
                    chart.setUsePercentValues(true);
                    chart.setDrawEntryLabels(false);
                    // Two slices: joined teams in orange and remaining places in blue-grey, with
                    // the remainder clamped at zero. Example: 7 of 20 gives slices of 7 and 13,
                    // and 25 of 20 gives 25 and 0, a fully orange ring.
                    List<PieEntry> entries = new ArrayList<>();
                    entries.add(new PieEntry(teamsCount, "Value"));
                    entries.add(new PieEntry(Math.max(0, openleagueTarget - teamsCount), "Value"));
                    PieDataSet dataSet = new PieDataSet(entries, "Dataset");
                    dataSet.setDrawValues(false);
                    dataSet.setColors(ContextCompat.getColor(PublicLeaguesActivity.this, R.color.orange), ContextCompat.getColor(PublicLeaguesActivity.this, R.color.bluegrey));
                    PieData chartData = new PieData(dataSet);
                    chart.setData(chartData);
                    chart.setTouchEnabled(false);
                    chart.invalidate();

                    // Visibility is set on every bind, so toggling detailsVisible and notifying
                    // the adapter also updates recycled rows.
                    if (detailsVisible) {
                        rootView.findViewById(R.id.leagueDetailsLayout).setVisibility(View.VISIBLE);
                    } else {
                        rootView.findViewById(R.id.leagueDetailsLayout).setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                }
            } catch (JSONException ex) {
            }

            return rootView;
        }

    }

}
