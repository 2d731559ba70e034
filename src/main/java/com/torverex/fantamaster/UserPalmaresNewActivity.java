/*
 * Shows one user's palmares: a header with the coach's picture, name and per-competition counters,
 * then one row per league entry listing its trophies. The data is fetched by
 * ApiClient.getUserPalmares into the palmares field and drawn by the inner PalmaresAdapter. When
 * the viewed user is the logged-in one, the edit action turns on editMode. This shows the bottom
 * buttons and rebinds trophy views, which report deletes back through onDelete. The add sheet
 * fills the package-visible selection fields through the picker listener classes, and its save
 * button checks them and posts them. Both create and delete end by reloading the palmares.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.ui.picker.PickerDialog;
import toast.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TrophyDeleteListener, so each PalmaresTrophyView built in bindLeague can hand its
 * trophy id back to onDelete.
 */
public class UserPalmaresNewActivity extends MyBaseActivity implements PalmaresTrophyView.TrophyDeleteListener {

    private RecyclerView palmaresList;
    private LinearLayout bottomButtons;
    private BottomSheetLayout bottomSheet;

    /**
     * Holds the last "palmares" object from the server. It is null until the first load succeeds,
     * and both view holders and getTrophyCount read it on every bind.
     */
    private JSONObject palmares;
    /**
     * The flag is passed to each trophy view when it is bound, so a change takes effect only after
     * refreshAdapter rebinds the rows.
     */
    private boolean editMode = false;

    /**
     * The user whose palmares is shown. It is set from the "user" extra in onCreate, and compared
     * with the session id to decide whether editing is offered.
     */
    private long userId;

    private PalmaresAdapter adapter = null;

    private void showAddPalmaresDialog()  {
        try {
            // A tap while the sheet is already open returns here, so a second sheet is never
            // stacked over the first.
            if (bottomSheet != null && bottomSheet.isSheetShowing())
                return;

            // Every selection field is reset to its unset value (0 or null), so choices from an
            // earlier, abandoned attempt cannot pass the save check.
            season = 0;
            position = 0;
            competitionName = null;

            teamId = 0;
            teamName = null;
            leagueName = null;

            // Inflating with bottomSheet as parent but attach set to false gives the view matching
            // layout params. showWithSheetView then does the attaching.
            final View view = LayoutInflater.from(this).inflate(R.layout.user_palmares_add_dialog, bottomSheet, false);
            bottomSheet.showWithSheetView(view);
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(440));

            TextView seasonText = (TextView)view.findViewById(R.id.season);
            TextView leagueText = (TextView)view.findViewById(R.id.league);
            TextView teamText = (TextView)view.findViewById(R.id.team);
            TextView competitionText = (TextView)view.findViewById(R.id.trophy);
            TextView resultText = (TextView)view.findViewById(R.id.result);

            Button seasonButton=(Button)view.findViewById(R.id.seasonButton);
            Button leagueButton=(Button)view.findViewById(R.id.leagueButton);
            Button trophyButton=(Button)view.findViewById(R.id.trophyButton);
            Button resultButton=(Button)view.findViewById(R.id.resultButton);
            Button saveButton=(Button)view.findViewById(R.id.saveButton);

            // Each picker listener gets the activity, whose fields it writes, and the label it
            // updates. The league listener takes both the league and team labels, because one pick
            // sets both.
            seasonButton.setOnClickListener(new SeasonPickListener(this, seasonText));
            leagueButton.setOnClickListener(new LeaguePickListener(this, leagueText, teamText));
            trophyButton.setOnClickListener(new CompetitionPickListener(this, competitionText));

            resultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PickerDialog picker= new PickerDialog(UserPalmaresNewActivity.this, "Seleziona Risultato");
                    picker.addItems(PickerDialog.createMedalItems(UserPalmaresNewActivity.this, new CharSequence[] { "1° posto", "2° posto", "3° posto" }, 0));
                    picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                            // Picker id 0 becomes position 1 and the label "1° posto". Position 0
                            // is therefore never a real result and stays the "not chosen" value.
                            position = (int)id+1;
                            resultText.setText(String.format("%d° posto", id+1));
                        }
                    });
                    picker.show();
                }
            });

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving needs a season, a competition and a result, plus either a listed team
                    // (teamId not 0) or a typed name. Picking a league from the list gives teamId
                    // ≠ 0 with null names, which passes. Opening the sheet and pressing save at
                    // once leaves everything unset and shows the toast.
                    if (season==0 || competitionName==null || position==0 || (teamId==0 && teamName==null && leagueName==null))  {
                        ToastUtils.normal(UserPalmaresNewActivity.this, "Dati non corretti").show();
                        return;
                    }

                    final Dialog progress = ProgressDialogs.show(UserPalmaresNewActivity.this, "PALMARES", "Salvataggio in corso...", true, false);
                    // The entry is created for the session user's id, not for userId. teamId and
                    // the two names go as they are, so one pair is 0 or null depending on how the
                    // team was chosen.
                    ApiClient.createUserPalmares(
                            SessionManager.getInstance().getId(),
                            teamId,
                            leagueName,
                            teamName,
                            competitionName,
                            season,
                            position,
                            new JsonHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    // Failures with a text body are sent to the JSON overload with
                                    // a null object. getString on null then throws, so the generic
                                    // message is shown.
                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error_response) {
                                    // The response can arrive after the activity is destroyed.
                                    // Returning here skips touching its dialogs and views.
                                    if (isDestroyed()) { return; }
                                    if (progress != null) progress.dismiss();
                                    try {
                                        ToastUtils.normal(UserPalmaresNewActivity.this, error_response.getString("error_message") , Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        ToastUtils.normal(UserPalmaresNewActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    if (isDestroyed()) { return; }
                                    if (progress != null) progress.dismiss();
                                    // The sheet closes before the reload, so the new entry shows
                                    // up in the freshly loaded list and counters.
                                    bottomSheet.dismissSheet();
                                    loadPalmares();
                                }
                            }
                    );
                }
            });
        } catch (Exception ignored) { }
    }

    private void setEditMode(boolean nuovoValore) {
        try {
            editMode = nuovoValore;
            // invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which hides
            // the edit label while edit mode is on.
            invalidateOptionsMenu();
            bottomButtons.setVisibility(editMode ? View.VISIBLE : View.GONE );
            // Rows are rebound so every trophy view receives the new editMode value.
            refreshAdapter();
        } catch (Exception ignored) { }
    }

    /**
     * Deletes trophyID from userId's palmares (deleteUserTitle) and reloads the palmares on success. Called from
     * onDelete.
     */
    private void saveTrophy(int trophyID)
    {
        // The progress dialog is set not cancellable, and both callbacks dismiss it.
        final Dialog progress = ProgressDialogs.show(this, "PALMARES", "Salvataggio in corso...", true, false);
        ApiClient.deleteUserTitle(userId, trophyID, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error_response) {
                if (isDestroyed()) { return; }
                if (progress != null) progress.dismiss();
                try {
                    ToastUtils.normal(UserPalmaresNewActivity.this, error_response.getString("error_message") , Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    ToastUtils.normal(UserPalmaresNewActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (isDestroyed()) { return; }
                if (progress != null) progress.dismiss();
                // The palmares is reloaded instead of being edited locally, so rows and header
                // counters both come from the new response.
                loadPalmares();
            }
        });
    }

    /**
     * Returns how many entries "titles" has. It returns 0 when palmares is null, when "titles" is
     * missing or null (isNull is true for a missing key), or when reading fails. For example, a
     * palmares holding 3 titles gives 3, which getItemCount turns into 4 items.
     */
    private int getTrophyCount() {
        try {
            if (palmares==null)
                return 0;
            else if (palmares.length() != 0 && !palmares.has("titles") || palmares.isNull("titles"))
                return 0;
            return palmares.getJSONArray("titles").length();
        } catch (Exception e) {
            return 0;
        }
    }

    private void loadPalmares() {
        // The progress dialog stays up until one of the callbacks dismisses it.
        final Dialog progress = ProgressDialogs.show(this, "PALMARES", "Caricamento in corso...", true, false);
        ApiClient.getUserPalmares(userId, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error_response) {
                if (isDestroyed()) { return; }
                if (progress != null) progress.dismiss();
                try {
                    ToastUtils.normal(UserPalmaresNewActivity.this, error_response.getString("error_message") , Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    ToastUtils.normal(UserPalmaresNewActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (isDestroyed()) { return; }
                if (progress != null) progress.dismiss();
                try {
                    // palmares is replaced only when the response has a "palmares" object. If it
                    // is missing, the JSONException keeps the previous data and shows a toast.
                    palmares = response.getJSONObject("palmares");
                    refreshAdapter();
                } catch (JSONException e) {
                    ToastUtils.normal(UserPalmaresNewActivity.this, "Si e' verificato un errore",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void refreshAdapter() {
        try {
            // The whole data set is rebound rather than single rows, because any part of the
            // replaced JSON may have changed.
            if (adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception ignored) { }
    }

    // Listener

    @Override
    public void onDelete(int trophyID) {
        // Negative trophy ids are ignored, so no delete request is sent for them.
        if (trophyID < 0)
            return;
        try {
            saveTrophy(trophyID);
        }
        catch (Exception ignored) { }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_palmares_new);

        // A missing "user" extra reads as -1. Only positive ids are used.
        long user = getIntent().getLongExtra("user", -1);
        if (user > 0)
            userId = user;

        // The activity finishes when the id is absent or not positive. Returning here skips all
        // setup and the network load.
        if (user <= 0) {
            finish();
            return;
        }

        bottomSheet = (BottomSheetLayout)findViewById(R.id.bottomsheet);

        // The adapter is attached before loadPalmares runs, so the response's refreshAdapter call
        // has a list to update.
        adapter = new PalmaresAdapter();

        palmaresList = (RecyclerView)findViewById(R.id.palmaresList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        palmaresList.setLayoutManager(layoutManager);
        palmaresList.setVerticalScrollBarEnabled(false);
        palmaresList.setVisibility(View.VISIBLE);
        palmaresList.setAdapter(adapter);

        bottomButtons = (LinearLayout) findViewById(R.id.layoutBottomButtons);
        // The bottom buttons stay hidden until setEditMode(true) shows them.
        bottomButtons.setVisibility(View.GONE);

        Button closeButton = (Button)findViewById(R.id.closeButton);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This leaves edit mode, which hides the bottom buttons and rebinds trophy views
                // with editing off.
                setEditMode(false);
            }
        });

        Button addButton = (Button)findViewById(R.id.addButton);
        addButton.setClickable(true);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPalmaresDialog();
            }
        });

        // The first load happens here; later loads follow a successful create or delete.
        loadPalmares();

        // Any failure while showing the interstitial is ignored, so the screen still opens.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) { }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("UserPalmares");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_palmares_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the activity instead of going to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem editButton = menu.findItem(R.id.edit);
        // The edit control is a TextView inside the menu item's custom action view. Its click
        // listener is set again on each prepare, because the menu is rebuilt after each
        // invalidateOptionsMenu.
        TextView buttonText = (TextView)((FrameLayout) editButton.getActionView()).findViewById(R.id.textActionEdit);
        buttonText.setClickable(true);
        buttonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(true);
            }
        });
        // Only a logged-in user viewing their own palmares sees the edit label, and only while not
        // already editing. For example, a logged-in user looking at another user's id never sees
        // it.
        if (SessionManager.getInstance().isLoggedIn() && SessionManager.getInstance().getId() == userId)
            buttonText.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        else
            buttonText.setVisibility(View.INVISIBLE);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * These add-sheet selection fields are package-private, so the picker listener classes in this
     * package can write them. Zero or null means "not chosen". A non-zero teamId is a listed team,
     * and non-null teamName and leagueName are a typed entry; each league path clears the other.
     */
    int season;
    /**
     * Set only by the result picker in the add sheet, to 1, 2 or 3.
     */
    private int position;
    String competitionName;

    long teamId;
    String teamName;
    String leagueName;


    /**
     * Position 0 is the header, and positions 1 to n show titles[0] to titles[n-1]. With 3 titles
     * the list has 4 items, and position 2 shows titles[1].
     */
    private class PalmaresAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int headerViewType = 1;
        private final int rowViewType = 2;

        private PalmaresAdapter() {
            super();
        }

        /**
         * The parameter hides the activity's position field. It returns null when palmares lacks
         * titles, or when the index is out of range, because getJSONObject throws.
         */
        private JSONObject getTrophyAt(int position) {
            try {
                if (palmares==null)
                    return null;
                else if (palmares.length() == 0 || !palmares.has("titles") || palmares.isNull("titles"))
                    return null;
                return palmares.getJSONArray("titles").getJSONObject(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            return getTrophyCount()+1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Bind failures are swallowed, so a bad entry leaves its row as cleared or reset, not
            // crashing the list.
            try {
                int viewType = getItemViewType(position);
                if (viewType == headerViewType) {
                    HeaderViewHolder header = (HeaderViewHolder)holder;
                    header.bindData();
                }
                else if (viewType == rowViewType) {
                    TrophyRowViewHolder row = (TrophyRowViewHolder) holder;
                    row.bindLeague(getTrophyAt(position-1));
                }
            } catch (Exception ignored) { }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An unknown view type or a failed inflation returns null.
            RecyclerView.ViewHolder holder = null;
            try {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType == headerViewType) {
                    View view = inflater.inflate(R.layout.user_palmares_new_header, parent, false);
                    holder = new HeaderViewHolder(view);
                } else if (viewType == rowViewType) {
                    View view = inflater.inflate(R.layout.user_palmares_new_row, parent, false);
                    holder = new TrophyRowViewHolder(view);
                }
            } catch (Exception ee) { holder = null; }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return headerViewType;
            return rowViewType;
        }

        public class TrophyRowViewHolder extends RecyclerView.ViewHolder {

            private TextView titleText = null;
            private LinearLayout trophiesContainer = null;

            public TrophyRowViewHolder(View view) {
                super(view);
                titleText = (TextView)view.findViewById(R.id.textTitle);
                trophiesContainer = (LinearLayout)view.findViewById(R.id.listTrophies);
            }

            /**
             * Recycled holders still carry the previous entry's trophy views. Clearing first stops
             * them from piling up or showing the wrong league.
             */
            private void clearViews() {
                try {
                    titleText.setText(" ");
                    trophiesContainer.removeAllViews();
                    trophiesContainer.setVisibility(View.GONE);
                } catch (Exception ignored) { }
            }

            public void bindLeague(JSONObject league) {
                try {
                    clearViews();

                    // A null or empty entry leaves the row blank, with the container hidden.
                    if (league==null || league.length() == 0)
                        return;

                    String leagueName = league.optString("league", "");
                    int seasonValue = league.optInt("season", 0);
                    // The second year keeps only its last two digits. For example, a season of 123
                    // gives next "124", which is cut to "24", making "League (123/24)". A season
                    // of 0 or one that is missing shows the league name alone.
                    if (seasonValue > 0) {
                        String nextYear = String.format("%s", seasonValue+1);
                        String year = nextYear.substring(nextYear.length() - 2);
                        titleText.setText(String.format("%s (%d/%s)", leagueName, seasonValue, year));
                    }
                    else
                        titleText.setText(leagueName);

                    // The container stays hidden when "trophies" is missing, null or empty.
                    if (league.has("trophies") && !league.isNull("trophies")) {
                        JSONArray trophies = league.getJSONArray("trophies");
                        if (trophies.length() == 0)
                            return;
                        for (int i=0; i<trophies.length(); i++) {
                            // Each trophy gets a new view with a fixed height taken from
                            // PalmaresTrophyView. The view is bound with the current editMode and
                            // reports to this activity's onDelete.
                            PalmaresTrophyView trophyView = new PalmaresTrophyView(UserPalmaresNewActivity.this);
                            trophyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PalmaresTrophyView.getViewHeight()));
                            trophyView.bind(trophies.getJSONObject(i), editMode);
                            trophyView.setListener(UserPalmaresNewActivity.this);
                            trophiesContainer.addView(trophyView);
                        }
                        trophiesContainer.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception ignored) { }
            }

        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            private CircleImageView userPicture = null;
            private TextView userName = null;

            private RelativeLayout backgroundView = null;
            private LinearLayout firstRow = null;
            private LinearLayout secondRow = null;

            private TextView leaguesValue = null;
            private TextView italyCupValue = null;
            private TextView championValue = null;
            private TextView europaValue = null;
            private TextView conferenceValue = null;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                backgroundView = (RelativeLayout)itemView.findViewById(R.id.view_background);
                userPicture = (CircleImageView)itemView.findViewById(R.id.userPicture);
                userName = (TextView)itemView.findViewById(R.id.userName);

                firstRow = (LinearLayout)itemView.findViewById(R.id.layout_first_row);
                secondRow = (LinearLayout)itemView.findViewById(R.id.layout_second_row);

                leaguesValue = (TextView)itemView.findViewById(R.id.text_leagues_value);
                italyCupValue = (TextView)itemView.findViewById(R.id.text_italy_cup_value);
                championValue = (TextView)itemView.findViewById(R.id.text_champion_value);
                europaValue = (TextView)itemView.findViewById(R.id.text_europa_value);
                conferenceValue = (TextView)itemView.findViewById(R.id.text_conf_value);

                // Row sizes depend only on screen width, so they are computed once when the holder
                // is created.
                resizeLayouts();
            }

            private void resetViews() {
                try {
                    // Placeholders go in first, so a recycled header or missing data never shows
                    // an earlier user's values.
                    userPicture.setImageResource(R.drawable.player);
                    userName.setText("-");

                    leaguesValue.setText("0");
                    italyCupValue.setText("0");
                    championValue.setText("0");
                    europaValue.setText("0");
                    conferenceValue.setText("0");
                } catch (Exception ignored) { }
            }

            /**
             * Row heights come from the screen width in dp, less 64. The first row splits this
             * width, minus one 16 dp gap, in two. The second row splits it, minus two gaps, in
             * three. For example, a 360 dp screen gives 296: the first row is (296-16)/2 = 140 and
             * the second is (296-32)/3 = 88.
             */
            private void resizeLayouts() {
                try {
                    int width = DimensionUtils.getScreenWidthDp()-64;

                    int margins = 16;
                    int firstRowHeight = (width-margins)/2;

                    margins = 16*2;
                    int secondRowHeight = (width-margins)/3;

                    RelativeLayout.LayoutParams firstRowParams = (RelativeLayout.LayoutParams) firstRow.getLayoutParams();
                    firstRowParams.height = DimensionUtils.dpToPx(firstRowHeight);
                    firstRow.setLayoutParams(firstRowParams);

                    RelativeLayout.LayoutParams secondRowParams = (RelativeLayout.LayoutParams) secondRow.getLayoutParams();
                    secondRowParams.height = DimensionUtils.dpToPx(secondRowHeight);
                    secondRow.setLayoutParams(secondRowParams);

                    RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) backgroundView.getLayoutParams();
                    // The background is half the first row's height plus 96 and 56 dp. With a 140
                    // dp first row that is 70+96+56 = 222 dp.
                    backgroundParams.height = DimensionUtils.dpToPx(firstRowHeight/2+96+56);
                    backgroundView.setLayoutParams(backgroundParams);
                }
                catch (Exception ee) {}
            }

            public void bindData() {
                try {
                    resetViews();

                    // With null or empty palmares the header keeps the placeholders set by
                    // resetViews.
                    if (palmares==null || palmares.length() == 0)
                        return;

                    // isNull is also true when "coach" is missing, so both cases use the default
                    // picture and the "-" name.
                    if (!palmares.isNull("coach")) {
                        JSONObject coach = palmares.getJSONObject("coach");
                        userName.setText(coach.getString("name"));
                        // ImageLoader loads the picture into the view asynchronously. A null URL
                        // falls back to the bundled placeholder instead.
                        if (!coach.isNull("profile_pic_url"))
                            ImageLoader.getInstance().displayImage(coach.getString("profile_pic_url"), userPicture);
                        else
                            userPicture.setImageResource(R.drawable.player);
                    }
                    else {
                        userPicture.setImageResource(R.drawable.player);
                        userName.setText("-");
                    }

                    // optInt gives 0 for a missing key or a non-numeric value, so absent counters
                    // show as 0.
                    int leaguesCount = palmares.optInt("league", 0);
                    int italyCupCount = palmares.optInt("italy_cup", 0);
                    int champion = palmares.optInt("champions_league", 0);
                    int europa = palmares.optInt("europa_league", 0);
                    int conference = palmares.optInt("conference_league", 0);

                    leaguesValue.setText(String.format("%d", leaguesCount));
                    championValue.setText(String.format("%d", champion));
                    italyCupValue.setText(String.format("%d", italyCupCount));
                    europaValue.setText(String.format("%d", europa));
                    conferenceValue.setText(String.format("%d", conference));
                }
                catch (Exception ee) {}
            }

        }
    }
}
