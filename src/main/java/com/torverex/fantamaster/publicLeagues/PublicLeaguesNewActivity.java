/*
 * Shows a paged, searchable list of public leagues that the user can narrow by province, a filter
 * sheet, a text query and device location, and from which they can join a league or message its
 * admin. Each change of province, filters, submitted query or location resets pageIndex to 0,
 * empties leagues and calls loadLeagues, which bumps requestGeneration so that replies to older
 * requests are dropped. Later pages come from the adapter's load-more listener calling
 * loadNextPage. The inner PublicLeaguesAdapter reads the shared leagues list directly, and its row
 * buttons call back into showLeagueInfo and joinLeague. Joining and contacting use AlertDialogs
 * that first send logged-out users to the login screen, then call ApiClient and report the outcome
 * with toasts.
 */
package com.torverex.fantamaster.publicLeagues;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.consent.LocationPermissionHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.LoginNewActivity;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;
import de.hdodenhof.circleimageview.CircleImageView;
import recycler.LoadMoreAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import geo.Province;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all list, filter and location state for the screen. Most methods wrap their body in a try
 * with an empty catch, so an exception inside one leaves the screen in whatever state it had
 * reached, without crashing.
 */
public class PublicLeaguesNewActivity extends MyBaseActivity {

    /**
     * Zero-based page number sent to the server. A value of 0 means a fresh search, and only at 0
     * does loadLeagues start a new generation, freeze the query and show the loading dialog.
     */
    private int pageIndex = 0;
    /**
     * Rows requested per page. A reply with fewer rows than this is taken as the last page.
     */
    private final int pageSize = 10;
    /**
     * Text currently in the search box, or null when it is empty. It reaches the server only after
     * loadLeagues copies it into activeQuery at page 0.
     */
    private String searchQuery = null;
    /**
     * Query frozen at the start of the current search, so every later page asks the server with
     * the same text even if the user keeps typing. Example: submitting 'rom' loads page 0; typing
     * 'roma' without submitting still loads page 1 with 'rom'.
     */
    private String activeQuery = null;
    /**
     * Incremented once per fresh search. Each request captures the value, and its callbacks return
     * early when it no longer matches. A slow reply from an abandoned search therefore cannot
     * append rows or dismiss the newer search's dialog.
     */
    private int requestGeneration = 0;
    /**
     * Rows the adapter shows, in server order across all pages loaded so far. The list is cleared
     * before each fresh search and is only changed together with an adapter notify call.
     */
    private List<JSONObject> leagues = new ArrayList<>();
    private PublicLeaguesAdapter adapter = null;

    /**
     * Null means no province is chosen, which is sent as an empty province code.
     */
    private Province selectedProvince = null;
    /**
     * Values returned by the filter sheet, under the keys users, day, subs, age, market and
     * source. A missing or empty value means that filter is off.
     */
    private JSONObject filters = null;

    private ImageButton gpsButton = null;
    private TextView provinceText = null;
    private TextView filtersText = null;
    private RecyclerView recyclerView = null;

    /**
     * Progress dialog shared by list loading, joining and admin messaging. Each new operation
     * overwrites it, and callbacks dismiss whichever dialog it refers to when they run.
     */
    private Dialog loadingDialog = null;
    private boolean isLocating = false;

    // Location handler
    private LocationPermissionHelper locationHelper = null;

    /**
     * Last received location. Both values stay null until a location arrives and go back to null
     * when the GPS button is turned off.
     */
    private Double latitude = null;
    private Double longitude = null;

    /**
     * Passed to the adapter in onCreate. Each load-more request from the adapter fetches the
     * following page.
     */
    private LoadMoreAdapter.LoadMoreListener loadMoreListener = new LoadMoreAdapter.LoadMoreListener() {

        @Override
        public void onLoadMore() {
            loadNextPage();
        }
    };


    // Metodo helper per hide tastiera
    private void hideKeyboard() {

        try {

            // Closing the soft keyboard needs the focused view's window token. With nothing
            // focused, nothing is hidden.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            return;

        } catch (Exception e) {
        }
    }

    // Metodo helper per setGpsSelected dal main thread
    private void setGpsSelectedAsync(final boolean selected) {

        try {

            // Views may only be changed on the main thread, so the update is posted there. Callers
            // include the location callback, which may run on another thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setGpsSelected(selected);
                }

            });

            return;

        } catch (Exception e) {
        }
    }


    // Update UI method for GPS
    private void setGpsSelected(boolean selected) {

        try {

            // The selected state is also the GPS on/off flag that toggleGps reads, so it must
            // change together with the tint.
            gpsButton.setSelected(selected);

            if (selected)
                gpsButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.darktext)));
            else
                gpsButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.darkgrey)));

            return;

        } catch (Exception e) {
        }
    }


    // Helper method to set the province
    private void setProvince(Province province) {

        try {

            selectedProvince = province;

            // With no province, the label shows the catch-all province's name in upper case.
            if (province == null) {

                // Default province
                provinceText.setText(Province.anyProvince().name.toUpperCase());

            } else {

                provinceText.setText(province.getName());
            }

            return;

        } catch (Exception e) {
        }
    }


    // Conta filtri attivi in base ai campi valorizzati
    private int countActiveFilters() {

        try {

            // No filter object means no active filters, so the label reads plain FILTRA.
            if (filters == null)
                return 0;

            String users = filters.optString("users", "");
            String day = filters.optString("day", "");
            String subs = filters.optString("subs", "");
            String age = filters.optString("age", "");
            String market = filters.optString("market", "");
            String source = filters.optString("source", "");

            // Each of the six keys counts once when its value is non-empty. Example:
            // {"users":"10","day":"3"} gives 2, and updateFilterLabel shows FILTRA (2).
            int count = 0;

            if (!users.isEmpty()) count++;
            if (!day.isEmpty()) count++;
            if (!subs.isEmpty()) count++;
            if (!age.isEmpty()) count++;
            if (!market.isEmpty()) count++;
            if (!source.isEmpty()) count++;

            return count;

        } catch (Exception e) {
            // Any error while reading is treated as no active filters.
            return 0;
        }
    }


    // Update UI method for filters label e conteggio
    private void updateFilterLabel() {

        try {

            // The view is looked up again here rather than relying on the field that onCreate set.
            filtersText = (TextView) findViewById(R.id.textFilters);

            int active = countActiveFilters();

            if (active <= 0) {

                filtersText.setText("FILTRA");

            } else {

                filtersText.setText(String.format("FILTRA (%d)", active));
            }

            return;

        } catch (Exception e) {
        }
    }


    // Load the leagues
    private void loadLeagues() {

        try {

            // Only a fresh search (page 0) starts a new generation, freezes the query and shows
            // the dialog. Later pages reuse all three, so they extend the same result set without
            // a new dialog.
            if (pageIndex == 0) {
                requestGeneration++;
                activeQuery = searchQuery;
                loadingDialog = ProgressDialogs.show(this, "LEGHE PUBBLICHE", "Caricamento in corso...", true, false);
            }
            // Captured for the callbacks below, which compare it with requestGeneration when the
            // reply arrives.
            final int generation = requestGeneration;

            // An empty code means no province restriction is sent.
            String provinceCode = (selectedProvince == null) ? "" : selectedProvince.code;
            // Makes sure the object is not null so the optString reads below cannot fail. Absent
            // keys read as empty strings.
            if (filters == null)
                filters = new JSONObject();
            String users = filters.optString("users", "");
            String day = filters.optString("day", "");
            String subs = filters.optString("subs", "");
            String age = filters.optString("age", "");
            String market = filters.optString("market", "");
            String source = filters.optString("source", "");

            // Only the market value is lowercased before sending; the other filters go as they
            // are. The coordinates are passed as boxed values that may be null. The reply arrives
            // later, through the handler below.
            ApiClient.getPublicLeaguesFiltered(pageIndex, pageSize, provinceCode, latitude, longitude, users, day, subs, market.toLowerCase(), age, source, activeQuery, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    // The activity may have been closed while the request was in flight. In that
                    // case its views and dialogs are left alone.
                    if (isDestroyed()) {
                        return;
                    }

                    // A newer fresh search has started since this request was sent, so these rows
                    // would end up in the wrong list.
                    if (generation != requestGeneration) {
                        return;
                    }

                    // For page 0 this closes the dialog opened above. Later pages open no dialog,
                    // so this dismisses whatever loadingDialog last referred to.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    if(statusCode == HttpURLConnection.HTTP_OK){

                        try {

                            // A reply without the publicleagues array throws here and falls
                            // through to the error toast below.
                            JSONArray arr = response.getJSONArray("publicleagues");

                            List<JSONObject> list = new ArrayList<>();

                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject row = arr.getJSONObject(i);
                                list.add(row);
                            }

                            // New rows are appended after the existing ones, and the adapter is
                            // told only about the added range. Example: with 10 rows shown and 7
                            // arriving, the list holds 17, notifyItemsAdded(10, 7) is called, and
                            // setHasMore(false) follows because 7 < 10.
                            leagues.addAll(list);

                            adapter.notifyItemsAdded(leagues.size() - list.size(), list.size());

                            // A full page means more may exist. A short or empty page stops
                            // further load-more requests.
                            adapter.setHasMore(list.size() >= pageSize);

                            return;

                        } catch (JSONException e) {
                        }

                        // Reached only when a 200 reply could not be parsed.
                        ToastUtils.error(PublicLeaguesNewActivity.this, "Si e\' verificato un errore", Toast.LENGTH_LONG).show();

                    } else{

                        ToastUtils.error(PublicLeaguesNewActivity.this, "Si e\' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A plain-text failure body is passed to the JSON overload with a null body,
                    // so both failure kinds share one path.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    if (isDestroyed()) {
                        return;
                    }

                    if (generation != requestGeneration) {
                        return;
                    }

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    // Stops the adapter from asking for more pages after a failure, so a failing
                    // page is not requested again automatically.
                    adapter.setHasMore(false);

                    try {

                        // When the body is null or lacks error_message, getString throws and the
                        // generic message below is shown instead.
                        ToastUtils.error(PublicLeaguesNewActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();

                        return;

                    } catch (Exception e) {
                    }

                    ToastUtils.error(PublicLeaguesNewActivity.this,"Si e\' verificato un errore", Toast.LENGTH_LONG).show();
                }

            });

            return;

        } catch (Exception e) {
        }
    }


    // Load next page (callback from adapter)
    private void loadNextPage() {

        try {

            // The index moves forward before the call, so loadLeagues neither bumps the generation
            // nor shows the dialog, and it reuses the query frozen at page 0.
            pageIndex++;
            loadLeagues();

            return;

        } catch (Exception e) {
        }
    }


    // Show province picker
    private void showProvinceDialog() {

        try {

            ProvincePicker provincePicker = new ProvincePicker(this);

            provincePicker.listener = new ProvincePicker.ProvinceSelectedListener(){

                @Override
                public void onProvinceSelected(Province province) {

                    try {

                        // Picking a province restarts the search: pageIndex goes back to 0 and the
                        // list is emptied before reloading, so pages from the old province are not
                        // mixed in.
                        setProvince(province);

                        pageIndex = 0;
                        leagues.clear();
                        notifyAdapterChanged();
                        loadLeagues();

                    } catch (Exception e) {
                    }
                }

            };

            // The picker is opened with the current province, which may be null.
            provincePicker.showSheet(selectedProvince);

            return;

        } catch (Exception e) {
        }
    }


    // Modal for filters
    private void showFiltersDialog() {

        try {

            PublicLeaguesFilterSheet filterSheet = new PublicLeaguesFilterSheet(this);
            filterSheet.listener = new PublicLeaguesFilterSheet.FiltersListener() {

                @Override
                public void onFiltersReady(JSONObject payload) {

                    try {

                        // The sheet's payload replaces the previous filters entirely. The label is
                        // recounted before the reload, which then sends the new values.
                        filters = payload;
                        updateFilterLabel();
                        pageIndex = 0;
                        leagues.clear();
                        notifyAdapterChanged();
                        loadLeagues();

                    } catch (Exception e) {
                    }
                }

            };

            // The sheet receives the current filters and reports its result through onFiltersReady
            // above.
            filterSheet.showSheet(filters);

            return;

        } catch (Exception e) {
        }
    }


    // Show league info
    private void showLeagueInfo(JSONObject league) {

        try {

            // The detail sheet's actions lead into the same join and contact flows that the list
            // rows and contact dialog use.
            LeagueDetailSheet detailSheet = new LeagueDetailSheet(this);
            detailSheet.listener = new LeagueDetailSheet.LeagueDetailListener() {

                @Override
                public void onSubscribe(JSONObject leagueData) {
                    try {

                        joinLeague(leagueData);

                    } catch (Exception e) {
                    }
                }


                @Override
                public void onContact(JSONObject leagueData) {

                    try {

                        showContactAdminDialog(leagueData);

                    } catch (Exception e) {
                    }
                }

            };

            detailSheet.show(league);

            return;

        } catch (Exception e) {
        }
    }


    // Join league modal
    private void joinLeague(JSONObject league) {

        try {

            // Check if user is logged in
            SessionManager sm = SessionManager.getInstance();

            // A logged-out user is sent to the login screen and nothing else happens; they must
            // tap subscribe again after logging in.
            if (!sm.isLoggedIn()) {

                Intent i = new Intent(PublicLeaguesNewActivity.this, LoginNewActivity.class);
                startActivity(i);

                ToastUtils.warning(PublicLeaguesNewActivity.this,"Per iscriversi alla Lega \u00E8 necessario eseguire il login", Toast.LENGTH_SHORT).show();

                return;
            }

            // Verifica se e\' gia\' iscritto alla lega
            if (league.optBoolean("participating", false)) {

                ToastUtils.warning(PublicLeaguesNewActivity.this, "Sei gia' iscritto a questa Lega", Toast.LENGTH_SHORT).show();

                return;
            }

            // These flags decide the dialog's second field. A protected league gets a password
            // field; otherwise a league needing approval gets a message field; otherwise there is
            // no second field. When both flags are true, only the password field is shown.
            boolean isPasswordProtected = league.optBoolean("password_protected", false);
            boolean isRequireApproval = league.optBoolean("require_approval", false);

            // Show name - password (EditText fields)
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("LEGA");

            if (isPasswordProtected) {
                builder.setMessage("Inserisci il nome della tua squadra e la password per accedere alla lega");
            } else {
                builder.setMessage("Inserisci il nome della tua squadra");
            }

            // Creo nuovo layout verticale
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            // Creo 2 campi di testo. Uno per il nome della squadra; un altro per la password della lega o il messaggio per l'admin
            final EditText teamName = new EditText(this);
            teamName.setHint("Il nome della tua squadra");
            teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            teamName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            teamName.setTextColor(ContextCompat.getColor(PublicLeaguesNewActivity.this, R.color.darkfmblue));
            teamName.setHintTextColor(ContextCompat.getColor(PublicLeaguesNewActivity.this, R.color.bluegrey));

            // Set margins to parameters
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes raw pixels, so these margins are not scaled by screen density.
            nameParams.setMargins(10, 10, 10, 10);
            teamName.setLayoutParams(nameParams);

            layout.addView(teamName);

            // Add the password field if exists
            final EditText teamPassword = new EditText(this);

            // One EditText serves as either the password or the admin message. It is created even
            // when it is not added to the layout, so the click handler can always read it; in that
            // case its text is empty.
            if (isPasswordProtected) {

                teamPassword.setHint("La password della lega");
                teamPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                teamPassword.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                teamPassword.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                teamPassword.setTextColor(ContextCompat.getColor(PublicLeaguesNewActivity.this, R.color.darkfmblue));
                teamPassword.setHintTextColor(ContextCompat.getColor(PublicLeaguesNewActivity.this, R.color.bluegrey));

                LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                passwordParams.setMargins(10, 0, 10, 10);
                teamPassword.setLayoutParams(passwordParams);

                layout.addView(teamPassword);

            } else if (isRequireApproval) {

                teamPassword.setHint("Messaggio per l'Admin");
                teamPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                teamPassword.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                teamPassword.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                teamPassword.setTextColor(ContextCompat.getColor(PublicLeaguesNewActivity.this, R.color.darkfmblue));
                teamPassword.setHintTextColor(ContextCompat.getColor(PublicLeaguesNewActivity.this, R.color.bluegrey));
                // setMaxEms limits the field's width in ems, not the length of the text typed into
                // it.
                teamPassword.setMaxEms(100);

                LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                passwordParams.setMargins(10, 0, 10, 10);
                teamPassword.setLayoutParams(passwordParams);

                layout.addView(teamPassword);
            }

            // Aggiungo il layout creato al dialog
            builder.setView(layout);

            // Set up the buttons
            builder.setPositiveButton("ISCRIVITI", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The name is trimmed, so a name made only of spaces counts as empty in the
                    // check further down.
                    String name = teamName.getText().toString().trim();

                    // Se la lega e' protetta da password ma la password e\' vuota
                    if (league.optBoolean("password_protected", false) && teamPassword.getText().toString().trim().length() == 0) {

                        ToastUtils.warning(PublicLeaguesNewActivity.this,"Questa lega e\' protetta da password", Toast.LENGTH_SHORT).show();

                        return;
                    }

                    // Se la lega e\' protetta da password allora utilizzo il valore della password
                    String param_password = null;

                    // The flags are read again from the league object here rather than from the
                    // local booleans; the values come from the same keys and defaults.
                    if (league.optBoolean("password_protected", false)) {

                        param_password = teamPassword.getText().toString().trim();
                    }

                    // Se la lega richiede Approvazione dall'admin allora utilizzo il valore del messaggio (se presente)
                    String param_message = null;

                    // A message is sent only for leagues needing approval, and only when it is not
                    // blank; otherwise null is passed. If a league is both protected and
                    // approval-based, the same text is sent as both the password and the message.
                    if (league.optBoolean("require_approval", false) && !teamPassword.getText().toString().trim().isEmpty()) {

                        param_message = teamPassword.getText().toString().trim();
                    }

                    // Only a non-empty name starts the join request. Otherwise the user gets a
                    // warning toast and no request is sent.
                    if (name.length() > 0) {

                        dialog.dismiss();
                        loadingDialog = ProgressDialogs.show(PublicLeaguesNewActivity.this, "LEGHE PUBBLICHE", "Iscrizione in corso...", true, false);

                        try {

                            // A league without a numeric id makes getLong throw before any request
                            // is sent. The catch below then closes the progress dialog that was
                            // just opened.
                            ApiClient.joinPublicLeague(league.getLong("id"), name, param_password, param_message, new JsonHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                    if (isDestroyed()) {
                                        return;
                                    }

                                    loadingDialog.dismiss();

                                    // 200 means the user joined directly, and 202 means a join
                                    // request now awaits the admin's approval; both are tracked as
                                    // a join. Any other success code gets the error toast.
                                    switch (statusCode) {

                                        case HttpURLConnection.HTTP_OK:
                                            ToastUtils.success(PublicLeaguesNewActivity.this, "Congratulazioni! Ora sei iscritto alla Lega.", Toast.LENGTH_LONG).show();
                                            AnalyticsHelper.trackEvent("User_Joined_Public_League", PublicLeaguesNewActivity.this);
                                            break;

                                        // Caso in cui l'admin richiede l'approvazione per l'iscrizione alla lega
                                        case HttpURLConnection.HTTP_ACCEPTED:
                                            ToastUtils.success(PublicLeaguesNewActivity.this, "Richiesta di iscrizione inviata con successo! Attendi l'approvazione da parte dell\'admin.", Toast.LENGTH_LONG).show();
                                            AnalyticsHelper.trackEvent("User_Joined_Public_League", PublicLeaguesNewActivity.this);
                                            break;

                                        default:
                                            ToastUtils.error(PublicLeaguesNewActivity.this, "Si e\' verificato un errore", Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                }


                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                                    if (isDestroyed()) {
                                        return;
                                    }

                                    loadingDialog.dismiss();

                                    try {

                                        // The server's error_message is shown when present. A null
                                        // body or a missing key throws, and the generic text below
                                        // is shown instead.
                                        ToastUtils.error(PublicLeaguesNewActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                                        return;

                                    } catch (Exception e) {
                                    }

                                    ToastUtils.error(PublicLeaguesNewActivity.this, "Si e\' verificato un errore", Toast.LENGTH_LONG).show();
                                }

                            });

                            return;

                        } catch (JSONException e) {
                        }

                        // Reached only when the league id could not be read.
                        loadingDialog.dismiss();

                    } else {

                        ToastUtils.warning(PublicLeaguesNewActivity.this,"Il nome della squadra non e\' valido", Toast.LENGTH_SHORT).show();
                    }
                }

            });


            builder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            final AlertDialog dialog = builder.create();

            // AlertDialog creates its buttons when the dialog is shown, so their colors are set in
            // the show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface d) {

                    try {

                        TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                        // The null checks skip buttons that were never configured, such as the
                        // neutral one here.
                        if (positiveButton != null)
                            positiveButton.setTextColor(Color.parseColor("#090c65"));
                        if (negativeButton != null)
                            negativeButton.setTextColor(Color.parseColor("#FF0040"));
                        if (neutralButton != null)
                            neutralButton.setTextColor(Color.parseColor("#090c65"));

                        return;

                    } catch (Exception e) {
                    }
                }

            });

            dialog.show();

            return;

        } catch (Exception e) {
        }
    }


    // Toggle GPS + fetch location
    private void toggleGps() {

        try {

            // Without permission, the permission request is started and this call ends.
            // onPermissionsGranted, set in onCreate, calls toggleGps again to carry on.
            if (!locationHelper.hasLocationPermission()) {
                locationHelper.requestLocationPermission();
                return;
            }

            // The button's selected state is the on/off flag. When it is on, this call turns
            // location off, clears the coordinates and reloads without them.
            if (gpsButton.isSelected()) {

                // Deseleziono il GPS
                setGpsSelectedAsync(false);

                latitude = null;
                longitude = null;

                // Force load
                pageIndex = 0;
                leagues.clear();
                notifyAdapterChanged();
                loadLeagues();

                return;
            }

            // Turning location on only asks for the last location. The button is selected and the
            // list reloaded later, in onLocationReceived; until that callback runs, the button
            // stays unselected.
            locationHelper.fetchLastLocation();

            return;

        } catch (Exception e) {
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_leagues_new);

        // Create default filters object
        filters = new JSONObject();

        // Setup SearchView
        final SearchView searchView = (SearchView) findViewById(R.id.searchView);

        // Set an OnQueryTextListener for the SearchView; whenever
        // text is changed or submitted, then update the query
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Method that will be invoked on the change of the text of the SearchView 
            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing only stores the query and does not reload. The stored text is sent with
                // the next reload; load-more pages keep the query of their first page.
                if (newText != null && !newText.isEmpty()) {
                    searchQuery = newText;
                } else {
                    searchQuery = null;
                }

                return true;
            }


            // Method that will be invoked when the whole query is submitted 
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Salvo la query
                if (query != null && !query.isEmpty()) {
                    searchQuery = query;
                } else {
                    searchQuery = null;
                }

                // Ricarico i risultati
                pageIndex = 0;
                // Submitting is the only search-box event that reloads the list. loadLeagues at
                // page 0 copies the stored query into activeQuery.
                leagues.clear();
                notifyAdapterChanged();
                loadLeagues();

                searchView.clearFocus();

                return true;
            }

        });


        // Customizza il tasto 'X' (Reset)
        try {

            // The close button is found through the framework's resource id, looked up by name. If
            // the name does not resolve, no view is found, the next call throws inside this try,
            // and the button keeps its default behaviour.
            int closeButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);

            View closeBtn = searchView.findViewById(closeButtonId);

            // Set the button as clickable
            closeBtn.setClickable(true);

            // With this listener, tapping the close button also clears searchQuery and reloads
            // from page 0, so the list no longer reflects the old query.
            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {

                        // Chiudo la tastiera
                        hideKeyboard();

                        // Resetto il filtro
                        searchView.setQuery("", false);

                        // Setto filtro a null
                        searchQuery = null;

                        // Ricarico i risultati
                        pageIndex = 0;
                        leagues.clear();
                        notifyAdapterChanged();
                        loadLeagues();

                        searchView.clearFocus();

                        return;

                    } catch (Exception e) {
                    }
                }

            });

        } catch (Exception e) {
        }

        // Setup GPS button
        gpsButton = (ImageButton) findViewById(R.id.buttonGPS);
        // Starts unselected, which toggleGps reads as location being off.
        setGpsSelected(false);
        gpsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                toggleGps();
            }

        });


        // Setup LocationPermissionHelper
        locationHelper = new LocationPermissionHelper(this);
        // This callback handles two events from the helper: a received location and granted
        // permission.
        locationHelper.setCallback(new LocationPermissionHelper.LocationCallback() {

            @Override
            public void onLocationReceived(final double latitude, final double longitude) {

                // Both the button update and the storing of the coordinates run on the main
                // thread, the same thread where loadLeagues reads latitude and longitude.
                setGpsSelectedAsync(true);

                // Ensure UI code executes on the main (UI) thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {

                        // The activity may be gone by the time the posted task runs.
                        if (isDestroyed()) {
                            return;
                        }

                        try {

                            // Store the received position
                            PublicLeaguesNewActivity.this.latitude = latitude;
                            PublicLeaguesNewActivity.this.longitude = longitude;

                            // Force load
                            pageIndex = 0;
                            // The coordinates are stored before this reset, so the fresh page-0
                            // request sends them.
                            leagues.clear();
                            notifyAdapterChanged();
                            loadLeagues();

                            return;

                        } catch (Exception e) {
                        }
                    }
                });
            }


            @Override
            public void onPermissionsGranted() {

                try {

                    // Runs the toggle again now that permission exists. The button is still
                    // unselected, so this call goes on to fetch the location.
                    toggleGps();

                    return;

                } catch (Exception e) {
                }
            }

        });

        // When this device check returns true, the GPS button is hidden, so location filtering is
        // never offered on that device.
        if (MyApplication.isHuaweiDevice(PublicLeaguesNewActivity.this)) {

            gpsButton.setVisibility(View.GONE);
        }

        // Setup UI
        provinceText = (TextView) findViewById(R.id.textProvince);
        filtersText = (TextView) findViewById(R.id.textFilters);

        // Null shows the catch-all province label and leaves selectedProvince null.
        setProvince(null);
        filtersText.setText("FILTRA");

        RelativeLayout provinceLayout = (RelativeLayout) findViewById(R.id.filterProvinceLayout);
        provinceLayout.setClickable(true);
        provinceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showProvinceDialog();
            }

        });

        RelativeLayout filtersLayout = (RelativeLayout) findViewById(R.id.filterFiltersLayout);
        filtersLayout.setClickable(true);
        filtersLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showFiltersDialog();
            }

        });

        // Lista
        recyclerView = (RecyclerView) findViewById(R.id.listView);
        // The adapter reads leagues directly, so every change to that list must be followed by a
        // notify call.
        adapter = new PublicLeaguesAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.setLoadMoreListener(loadMoreListener);
        recyclerView.setAdapter(adapter);

        // Initial load
        loadLeagues();

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("PublicLeagues");
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Release the location client
        if (locationHelper != null) {
            // Releases the helper's location client when the screen closes. Nulling the field
            // means later calls through it throw inside their try blocks instead of reaching a
            // released client.
            locationHelper.releaseLocationClient();
        }
        locationHelper = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow closes the screen.
        if (id == android.R.id.home) {

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {

            // The helper receives every permission result. If the helper has already been nulled
            // by onDestroy, the resulting exception is absorbed by the catch.
            locationHelper.onPermissionResult(requestCode, permissions, grantResults);

            return;

        } catch (Exception e) {
        }
    }


    // Helper per notifyDataSetChanged sicuro
    private void notifyAdapterChanged() {

        // The null check covers calls made before onCreate has created the adapter.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    /**
     * Adapter over the activity's leagues list. The base LoadMoreAdapter supplies the loading row
     * and paging hooks, and row taps call back into the activity.
     */
    private class PublicLeaguesAdapter extends LoadMoreAdapter<RecyclerView.ViewHolder> {

        /**
         * View-type codes for league rows, the empty-state view and the footer.
         * onCreateItemViewHolder gives the footer layout to any other code.
         */
        private final int TYPE_LEAGUE = 11;
        private final int TYPE_LOADING = 22;
        private final int TYPE_EMPTY = 33;

        @Override
        public int getDataItemCount() {

            return leagues.size();
        }

        @Override
        public int getDataItemViewType(int position) {

            // Reports the empty-state type while the list holds no leagues.
            if(leagues.isEmpty()){
                return TYPE_EMPTY;
            }

            return TYPE_LEAGUE;
        }

        @Override
        public LoadingViewHolder onCreateLoadingViewHolder(ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View v = inflater.inflate(R.layout.ranking_loading_cell, parent, false);

            return new LoadingViewHolder(v);
        }


        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {

            try {

                RecyclerView.ViewHolder vh = null;
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                if(viewType == TYPE_LEAGUE){

                    View v = inflater.inflate(R.layout.public_league_new_list_item, parent, false);
                    vh = new LeagueViewHolder(v);

                } else if(viewType == TYPE_EMPTY){

                    View v = inflater.inflate(R.layout.new_live_match_detail_empty_view, parent, false);
                    vh = new EmptyViewHolder(v);

                } else {
                    // Every type other than the league and empty types gets the footer layout.
                    View v = inflater.inflate(R.layout.public_league_new_list_footer, parent, false);
                    vh = new FooterViewHolder(v);
                }

                return vh;

            } catch (Exception e) {
            }

            return null;
        }



        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            try {

                // Loading holders have nothing to bind, so they return here and skip the base
                // class's bind below.
                if(holder instanceof LoadingViewHolder) {
                    return;
                }

                // For a league row, the position indexes leagues directly.
                int viewType = getItemViewType(position);

                if(viewType == TYPE_LEAGUE) {

                    ((LeagueViewHolder)holder).bind(leagues.get(position));

                } else if(viewType == TYPE_EMPTY) {

                    ((EmptyViewHolder)holder).bind("Nessuna lega trovata", "Non abbiamo trovato nessuna lega pubblica che corrisponde alla tua ricerca");

                }

            } catch (Exception e) {
            }

            // The base class's bind runs after the row is filled, for every holder except the
            // loading one.
            super.onBindViewHolder(holder, position);
        }


        @Override
        public int getFooterCount() {

            // Tells the base adapter there are two footer rows.
            return 2;
        }


        // Classe ViewHolder
        public class LeagueViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText = null;
            private TextView subtitleText = null;
            private TextView protectedText = null;
            private TextView countText = null;
            private TextView descriptionText = null;
            private TextView infoText = null;
            private Button subscribeButton = null;
            private CircleImageView adminImage = null;
            private TextView adminText = null;


            public LeagueViewHolder(View v) {

                super(v);

                nameText = (TextView) v.findViewById(R.id.textName);
                subtitleText = (TextView) v.findViewById(R.id.textSubtitle);
                protectedText = (TextView) v.findViewById(R.id.textProtected);
                countText = (TextView) v.findViewById(R.id.textCount);
                descriptionText = (TextView) v.findViewById(R.id.textDescription);
                infoText = (TextView) v.findViewById(R.id.textInfo);
                subscribeButton = (Button) v.findViewById(R.id.buttonSubscribe);
                adminImage = (CircleImageView) v.findViewById(R.id.adminImage);
                adminText = (TextView) v.findViewById(R.id.textAdmin);

                return;
            }


            /**
             * Holders are reused for different leagues, so every field is blanked and both click
             * listeners removed before binding. Otherwise a row could keep the previous league's
             * text, badge or join target.
             */
            private void clearViews() {

                try {

                    nameText.setText("");
                    subtitleText.setText("");
                    countText.setText("");
                    protectedText.setVisibility(View.INVISIBLE);
                    descriptionText.setText("");
                    adminText.setText("");

                    infoText.setText("");
                    infoText.setClickable(false);
                    infoText.setOnClickListener(null);

                    subscribeButton.setClickable(false);
                    subscribeButton.setOnClickListener(null);
                    subscribeButton.setVisibility(View.INVISIBLE);

                    adminImage.setImageResource(R.drawable.player);

                    return;

                } catch (Exception e) {
                }
            }


            public void bind(final JSONObject league) {

                try {

                    // Clear
                    clearViews();

                    // Name
                    nameText.setText(league.optString("name", ""));

                    // StartDay - City
                    String start_day_text = "";
                    // Example: start_day 3 with city Roma gives '3a GIORNATA - Roma'; start_day 0
                    // gives just the city; with neither, the subtitle is empty.
                    int startDay = league.optInt("start_day", 0);
                    if (startDay > 0) {
                        start_day_text = String.format("%da GIORNATA", startDay);
                    }

                    String startCity = league.optString("city", "");
                    if(!startCity.isEmpty()){

                        if(!start_day_text.isEmpty()){
                            start_day_text += " - ";
                        }

                        start_day_text += startCity;
                    }

                    subtitleText.setText(start_day_text);


                    boolean password_protected = league.optBoolean("password_protected", false);
                    boolean require_approval = league.optBoolean("require_approval", false);
                    // Password protection takes priority over approval for the badge. With neither
                    // flag set, the badge stays hidden as clearViews left it.
                    if (password_protected) {

                        protectedText.setText("PROTETTA");
                        protectedText.setVisibility(View.VISIBLE);

                    } else if (require_approval) {

                        protectedText.setText("APPROVAZIONE");
                        protectedText.setVisibility(View.VISIBLE);
                    }

                    // Options
                    JSONObject options = new JSONObject();
                    // A missing or null options object leaves an empty one, so the reads below
                    // fall back to their defaults.
                    if (league.has("options") && !league.isNull("options")) {
                        options = league.getJSONObject("options");
                    }

                    int teams_count = league.optInt("teams_count", 0);

                    int openleague_target = 0;
                    if (options.has("openleague_target") && !options.isNull("openleague_target")) {
                        // The target is read as a string and parsed; empty or non-numeric text
                        // counts as 0. Example: teams_count 6 and target "8" give "6/8"; a
                        // missing target gives "6/0".
                        Integer openTarget = options.optInt("openleague_target", 0);
                        if (openTarget != null) {
                            openleague_target = openTarget;
                        }
                    }

                    countText.setText(String.format("%d/%d", teams_count, openleague_target));

                    // Description
                    String description = "";

                    // The description joins market mode and sources with a bullet, skipping
                    // whichever part is empty. Example: mode 'x' and sources 'community' give 'x •
                    // Community'.
                    String market_mode_txt = options.optString("market_mode", "");
                    if(!market_mode_txt.isEmpty()){
                        description += market_mode_txt;
                    }

                    String sources_txt = options.optString("sources", "");
                    if(!sources_txt.isEmpty()){

                        // Sources are upper-cased and each comma gets a following space before the
                        // tokens are renamed. The longer token that contains a shorter one is
                        // replaced first, so the shorter token's replacement cannot cut into it.
                        sources_txt = sources_txt.toUpperCase().replace(",", ", ").replace("FANTAGAZZETTA", "Redazionali").replace("GAZZETTA", "Gazzetta").replace("CORRIERE", "Voto Statistico").replace("COMMUNITY", "Community");

                        if(!description.isEmpty()){
                            description += " \u2022 ";
                        }

                        description += sources_txt;
                    }

                    descriptionText.setText(description);


                    // Admin
                    if (league.has("admin") && !league.isNull("admin")) {

                        // getString throws when the admin has no name. bind then ends in its
                        // catch, so the info link and subscribe button stay in their cleared,
                        // inactive state.
                        JSONObject admin = league.getJSONObject("admin");
                        adminText.setText(admin.getString("name"));
                        if (admin.has("profile_pic_url") && !admin.isNull("profile_pic_url")) {
                            // A null picture URL keeps the default avatar, as does a league with
                            // no admin.
                            ImageLoader.getInstance().displayImage(admin.getString("profile_pic_url"), adminImage);
                        } else {
                            adminImage.setImageResource(R.drawable.player);
                        }

                    } else {

                        adminText.setText("-");
                        adminImage.setImageResource(R.drawable.player);
                    }


                    // The text is underlined through HTML so that it reads as a link.
                    infoText.setText(Html.fromHtml("<u>VEDI INFO</u>", Html.FROM_HTML_MODE_COMPACT));
                    infoText.setClickable(true);
                    infoText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The listener captures this league object, which is why clearViews
                            // must remove the previous listener first.
                            showLeagueInfo(league);
                        }

                    });

                    subscribeButton.setClickable(true);
                    subscribeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            joinLeague(league);
                        }

                    });


                    // Members see no subscribe button, and joinLeague also turns them away with a
                    // warning.
                    boolean participating = league.optBoolean("participating", false);
                    subscribeButton.setVisibility(participating ? View.INVISIBLE : View.VISIBLE);

                    return;

                } catch (Exception e) {
                }
            }


        }


        public class LoadingViewHolder extends RecyclerView.ViewHolder {

            public LoadingViewHolder(View v) {

                super(v);
            }

        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {

            private Button loadMoreButton = null;

            public FooterViewHolder(View v) {

                super(v);

                loadMoreButton = (Button)v.findViewById(R.id.loadMoreButton);

                return;
            }

        }

        public class EmptyViewHolder extends RecyclerView.ViewHolder {

            private TextView titleText = null;
            private TextView messageText = null;

            public EmptyViewHolder(View v) {

                super(v);

                titleText = (TextView)v.findViewById(R.id.textTitle);
                messageText = (TextView)v.findViewById(R.id.textMessage);

                return;
            }

            private void clearViews() {

                try {

                    titleText.setText("");
                    messageText.setText("");

                    return;

                } catch (Exception e) {
                }
            }

            /**
             * The empty-state text is cleared and then set, following the same pattern as the
             * league rows.
             */
            public void bind(final String title, final String message) {

                try {

                    // Clear
                    clearViews();

                    // Title
                    titleText.setText(title);

                    // Message
                    messageText.setText(message);

                    return;

                } catch (Exception e) {
                }
            }

        }


    }


    /**
     * Asks for a free-text message and passes non-blank text to sendMessageToAdmin. As in
     * joinLeague, a logged-out user is sent to login and must start again afterwards.
     */
    private void showContactAdminDialog(JSONObject league) {

        try {

            // Check if user is logged in
            SessionManager sm = SessionManager.getInstance();
            if (!sm.isLoggedIn()) {

                Intent i = new Intent(this, LoginNewActivity.class);
                startActivity(i);

                ToastUtils.warning(PublicLeaguesNewActivity.this, "Per contattare l\'admin della Lega \u00E8 necessario eseguire il login", Toast.LENGTH_SHORT).show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("LEGA");
            builder.setMessage("Inserisci il messaggio per l\'admin della lega");

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            final EditText message = new EditText(this);
            message.setHint("Il tuo messaggio");
            message.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            message.setMaxEms(100);
            message.setTextColor(ContextCompat.getColor(PublicLeaguesNewActivity.this, R.color.darkfmblue));
            message.setHintTextColor(ContextCompat.getColor(PublicLeaguesNewActivity.this, R.color.bluegrey));

            // Set margins to parameters
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 10);
            message.setLayoutParams(params);

            // Add input fields
            layout.addView(message);

            // Add the layout to the dialog
            builder.setView(layout);

            // Set up the buttons
            builder.setPositiveButton("INVIA", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String text = message.getText().toString().trim();

                    // Blank text closes the dialog with a warning instead of sending, so the user
                    // has to reopen the dialog to try again.
                    if (text.length() > 0) {

                        dialog.dismiss();

                        sendMessageToAdmin(league, text);

                    } else {

                        dialog.dismiss();
                        ToastUtils.warning(PublicLeaguesNewActivity.this, "Il messaggio non pu\u00F2 essere vuoto", Toast.LENGTH_SHORT).show();
                    }
                }

            });


            builder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }

            });

            final AlertDialog dialog = builder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface d) {

                    try {

                        TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                        if (positiveButton != null)
                            positiveButton.setTextColor(Color.parseColor("#090c65"));
                        if (negativeButton != null)
                            negativeButton.setTextColor(Color.parseColor("#FF0040"));
                        if (neutralButton != null)
                            neutralButton.setTextColor(Color.parseColor("#090c65"));

                    } catch (Exception e) {
                    }
                }

            });

            // Show the dialog
            dialog.show();

            return;

        } catch (Exception e) {
        }
    }




    /**
     * Sends the message to the admin, identified by the admin id inside the league object rather
     * than by the league's own id.
     */
    private void sendMessageToAdmin(JSONObject league, String message){

        try {

            // Esco subito qualora l\'admin non sia valorizzato
            if(league.isNull("admin") || league.getJSONObject("admin").isNull("id")){
                // A league with no admin, or an admin without an id, returns silently, with no
                // dialog and no toast. isNull is also true when the key is absent.
                return;
            }

            // Opened only once the admin id is known to exist. Either callback below closes it.
            loadingDialog = ProgressDialogs.show(PublicLeaguesNewActivity.this, "LEGHE PUBBLICHE", "Invio in corso...", true, false);

            ApiClient.contactAdmin(league.getJSONObject("admin").getLong("id"), message, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    if (isDestroyed()) {
                        return;
                    }

                    loadingDialog.dismiss();

                    // Only 200 counts as sent; any other success code gets the error toast.
                    switch (statusCode) {

                        case HttpURLConnection.HTTP_OK:
                            ToastUtils.success(PublicLeaguesNewActivity.this, "Messaggio inviato con successo. Puoi continuare la conversazione nella sezione Chat dell\'app", Toast.LENGTH_LONG).show();
                            break;

                        default:
                            ToastUtils.error(PublicLeaguesNewActivity.this, "Siamo spiacenti ma si \u00E8 verificato un errore.", Toast.LENGTH_LONG).show();
                            break;
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    if (isDestroyed()) {
                        return;
                    }

                    loadingDialog.dismiss();

                    try {

                        // The server's error_message is shown when present. A null body throws,
                        // and the generic text below follows.
                        ToastUtils.error(PublicLeaguesNewActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                        return;

                    } catch (Exception e) {
                    }

                    ToastUtils.error(PublicLeaguesNewActivity.this, "Siamo spiacenti ma si \u00E8 verificato un errore.", Toast.LENGTH_LONG).show();
                }

            });

            return;

        } catch (Exception e) {
        }
    }


}
