/*
 * Hosts the screen where a user builds a ballottaggio draft (type, question text, chosen players
 * and, for formazione, a count) and submits it to the server. onCreate reads the type from the
 * intent, binds the views, then fills the shared players list first from the local cache and then
 * from the network, each time redrawing through refreshAll. The creator views report picks and
 * removals through listeners that edit the shared draft, and every edit redraws the view, the
 * quantity row and the options menu, whose create item is enabled only while draft.isValid()
 * holds. Create opens a bottom sheet that either runs a rewarded video and saves as premium or
 * saves as plain, and a successful save ends the activity with the new poll id.
 */
package com.torverex.fantamaster.ballottaggi;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.RewardedAdManager;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Owns a single mutable draft for its whole life; views and callbacks read and write it directly,
 * and most UI steps catch and drop every exception so a failing step leaves the screen as it was.
 */
public class BallottaggioCreatorActivity extends MyBaseActivity {

    /**
     * Shared by the cache load, the network load and the save; each flow dismisses whichever
     * dialog is stored here at that moment.
     */
    private Dialog progressDialog;
    /**
     * Stays null until showBoostDialog looks it up, so dismissBottomSheet checks for null first.
     */
    private BottomSheetLayout bottomSheet = null;

    private TextView titleView;
    /**
     * Defaults to formazione when the intent carries no usable type; declared before draft so the
     * draft's initializer sees this value.
     */
    private BallottaggioType ballottaggioType = BallottaggioType.formazione;
    /**
     * Replaced wholesale on each type change, so nothing picked under one type carries over to
     * another.
     */
    private BallottaggioSelection draft = new BallottaggioSelection(ballottaggioType);
    /**
     * Null until onCreate assigns an empty list, which must happen before either loader calls
     * clear() on it.
     */
    private List<JSONObject> players = null;
    private TextView infoText = null;
    private EditText questionInput = null;
    private RelativeLayout quantityLayout = null;
    private TextView quantityText = null;
    private ImageButton minusButton = null;
    private ImageButton plusButton = null;
    private BallottaggioVotoCreatorView votoCreatorView = null;
    private BallottaggioScambioCreatorView scambioCreatorView = null;

    /**
     * The ternary is typed long, so a null id is sent as -1L instead of being unboxed; for example
     * a null pollId gives BALLOTTAGGIO_ID = -1.
     */
    private void finishWithResult(Long pollId) {
        try {
            Intent intent = new Intent();
            intent.putExtra("BALLOTTAGGIO_ID", pollId != null ? pollId : -1);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
        }
    }

    /**
     * Calls to setTitle have no effect, so the visible title comes only from titleView built in
     * setupActionBar.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * Re-populates the creator view that fits the draft type (scambi uses the exchange view, asta
     * and formazione use the vote view) with players not yet picked, and registers a fresh
     * listener on every call.
     */
    private void refreshCreatorView() {
        try {
            if (draft.type != BallottaggioType.scambi) {
                scambioCreatorView.setVisibility(View.GONE);
                // The list is recomputed on each redraw, so a player picked a moment ago no longer
                // appears among the choices.
                votoCreatorView.populate(draft, getAvailablePlayers(), draft.getChoiceCount(), draft.isComplete());
                votoCreatorView.setListener(new BallottaggioVotoCreatorView.CreatorPlayerListener() {
                    @Override
                    public boolean isDuplicate(JSONObject player) {
                        try {
                            return draft.containsPlayer(player);
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    @Override
                    public void onPlayerSelected(JSONObject player, boolean isExchange, int index) {
                        // A null pick only forces a redraw and leaves the draft unchanged.
                        if (player == null) {
                            refreshCreatorView();
                            updateQuantityVisibility();
                            invalidateMenu();
                            return;
                        }
                        try {
                            // A non-negative index replaces the player in that slot, and a
                            // negative one appends, to the exchange list when isExchange is true
                            // and to the primary list otherwise.
                            if (index >= 0) {
                                if (!isExchange) {
                                    draft.players.set(index, player);
                                } else {
                                    draft.exchangePlayers.set(index, player);
                                }
                            } else {
                                if (!isExchange) {
                                    draft.players.add(player);
                                } else {
                                    draft.exchangePlayers.add(player);
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            // Runs even when set or add throws (such as an index past the list
                            // end), so the UI always matches whatever the draft now holds.
                            refreshCreatorView();
                            updateQuantityVisibility();
                            invalidateMenu();
                        }
                    }

                    @Override
                    public void onPlayerRemoved(boolean isExchange, int index) {
                        try {
                            // Clears the view's selections before the list shrinks so none of them
                            // points at a shifted slot.
                            votoCreatorView.clearSelections();
                            if (!isExchange) {
                                draft.players.remove(index);
                            } else {
                                draft.exchangePlayers.remove(index);
                            }
                            // Reached only if remove did not throw; an out-of-range index skips
                            // straight to the redraw in finally.
                            draft.clampCount();
                        } catch (Exception e) {
                        } finally {
                            refreshCreatorView();
                            updateQuantityVisibility();
                            invalidateMenu();
                        }
                    }
                });
                votoCreatorView.setVisibility(View.VISIBLE);
            } else {
                votoCreatorView.setVisibility(View.GONE);
                // Same draft editing rules as the vote branch, with onPlayerAdded in place of
                // onPlayerSelected.
                scambioCreatorView.populate(draft, getAvailablePlayers(), draft.getChoiceCount(), draft.isComplete());
                scambioCreatorView.setListener(new BallottaggioScambioCreatorView.CreatorListener() {
                    @Override
                    public boolean isDuplicate(JSONObject player) {
                        try {
                            return draft.containsPlayer(player);
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    @Override
                    public void onPlayerAdded(JSONObject player, boolean isExchange, int index) {
                        if (player == null) {
                            refreshCreatorView();
                            updateQuantityVisibility();
                            invalidateMenu();
                            return;
                        }
                        try {
                            if (index >= 0) {
                                if (!isExchange) {
                                    draft.players.set(index, player);
                                } else {
                                    draft.exchangePlayers.set(index, player);
                                }
                            } else {
                                if (!isExchange) {
                                    draft.players.add(player);
                                } else {
                                    draft.exchangePlayers.add(player);
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            refreshCreatorView();
                            updateQuantityVisibility();
                            invalidateMenu();
                        }
                    }

                    @Override
                    public void onPlayerRemoved(boolean isExchange, int index) {
                        try {
                            votoCreatorView.clearSelections();
                            if (!isExchange) {
                                draft.players.remove(index);
                            } else {
                                draft.exchangePlayers.remove(index);
                            }
                            draft.clampCount();
                        } catch (Exception e) {
                        } finally {
                            refreshCreatorView();
                            updateQuantityVisibility();
                            invalidateMenu();
                        }
                    }
                });
                scambioCreatorView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the HTML hint from the draft's required size, e.g. a required size of 5 gives "fino a
     * un massimo di 5 calciatori" with the 24h duration in bold; the default locale chooses the
     * digits.
     */
    private void updateInfoText() {
        try {
            int requiredSize = draft.getRequiredSize();
            String text = String.format(Locale.getDefault(), "Puoi aggiungere fino a un massimo di %d calciatori e il ballottaggio avrà una <b>durata di 24h</b>", requiredSize);
            infoText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        } catch (Exception e) {
        }
    }

    private void updateQuantityVisibility() {
        try {
            // the quantity selector applies only to formazione
            if (draft.type != BallottaggioType.formazione) {
                quantityLayout.setVisibility(View.GONE);
                return;
            }
            // Text and button states are refreshed before the row is shown, so a stale count never
            // flashes.
            updateQuantityText();
            quantityLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    private void updateQuantityText() {
        try {
            // Shows the raw count; the buttons below decide whether it can move further.
            quantityText.setText(String.valueOf(draft.count));
            updateQuantityButtons();
        } catch (Exception e) {
        }
    }

    private void showBoostDialog() {
        try {
            // Clearing the input's focus fires its focus listener, which copies the typed question
            // into draft.title before validity is checked.
            hideKeyboard();
            // An invalid draft only refreshes the menu so the create item greys out, and no sheet
            // opens.
            if (!draft.isValid()) {
                invalidateOptionsMenu();
                return;
            }
            // Stored in the field so later clicks can dismiss the same sheet.
            bottomSheet = findViewById(R.id.bottomsheet);
            View boostView = LayoutInflater.from(this).inflate(R.layout.ballotaggio_boost_view, bottomSheet, false);
            Button buttonPay = boostView.findViewById(R.id.buttonLogin);
            buttonPay.setClickable(true);
            buttonPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is closed before the ad flow starts so it does not stay over the
                    // video.
                    dismissBottomSheet();
                    checkBoostPayment();
                }
            });
            Button buttonNotNow = boostView.findViewById(R.id.buttonBack);
            buttonNotNow.setClickable(true);
            buttonNotNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The plain path skips the ad and saves with isPremium false.
                    dismissBottomSheet();
                    // save
                    saveBallottaggio(false);
                }
            });
            bottomSheet.showWithSheetView(boostView);
        } catch (Exception e) {
        }
    }

    private void dismissBottomSheet() {
        try {
            if (null != bottomSheet) {
                bottomSheet.dismissSheet();
            }
        } catch (Exception e) {
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // If no view has focus, getCurrentFocus() returns null and the catch also skips the
            // clearFocus call below.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            questionInput.clearFocus();
        } catch (Exception e) {
        }
    }

    /**
     * Sends the draft to the server; isPremium tells it whether the boost applies, and the
     * paid-pack flag is read fresh on each call.
     */
    private void saveBallottaggio(final boolean isPremium) {
        try {
            // Overwrites the shared dialog reference, which the callbacks below dismiss.
            progressDialog = ProgressDialogs.show(this, "Ballottaggi", "Salvataggio in corso...", true, false);
            String apiType = draft.type.toApiName();
            String text = draft.title;
            boolean isBoood = MyApplication.hasAnyPaidPack();
            // Sends primary and exchange player names as separate lists; for types other than
            // formazione the count is sent unchanged even though its row is hidden.
            ApiClient.createPoll(apiType, text, isBoood, isPremium, draft.count, draft.getPrimaryNames(), draft.getExchangeNames(), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable responseException, JSONObject response) {
                    // A destroyed activity gets no dialog or toast calls.
                    if (isDestroyed()) return;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        // The server's error_message is shown for longer; a null response or a
                        // missing key throws and falls back to the short generic message.
                        String errorMessage = response.getString("error_message");
                        toast.ToastUtils.error(BallottaggioCreatorActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        toast.ToastUtils.error(BallottaggioCreatorActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable responseException, JSONArray response) {
                    // Array and string failures both funnel into the JSONObject overload with
                    // null, which always ends in the generic message.
                    onFailure(statusCode, headers, responseException, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable responseException) {
                    onFailure(statusCode, headers, responseException, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Checked before any UI work, since the reply can arrive after the
                        // activity has closed.
                        if (isDestroyed()) return;
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        boolean success = false;
                        Long pollId = null;
                        if (response != null) {
                            success = true;
                            // A missing or non-numeric poll field throws here and the catch drops
                            // it silently, leaving the screen open with the dialog already gone.
                            pollId = response.getLong("poll");
                        }

                        if (success) {
                            finishWithResult(pollId);
                        } else {
                            toast.ToastUtils.error(BallottaggioCreatorActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Fetches the full player list from the server and, on success, both caches the raw reply and
     * replaces the in-memory list.
     */
    private void loadPlayers() {
        try {
            // Reuses the dialog already opened by loadPlayersFromCache during onCreate, so one
            // spinner covers both loads.
            if (progressDialog == null) {
                progressDialog = ProgressDialogs.show(this, "Ballottaggi", "Caricamento in corso...", true, false);
            }
            ApiClient.getPlayersList(new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable responseException, JSONObject response) {
                    if (isDestroyed()) return;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        String errorMessage = response.getString("error_message");
                        toast.ToastUtils.error(BallottaggioCreatorActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        toast.ToastUtils.error(BallottaggioCreatorActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable responseException, JSONArray response) {
                    onFailure(statusCode, headers, responseException, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable responseException) {
                    onFailure(statusCode, headers, responseException, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (isDestroyed()) return;
                        if (response != null) {
                            //save to cache
                            cache.CacheManager.putAsync("playerslist", response.toString(), new cache.CacheWriteCallback() {
                                @Override
                                public void onSuccess() {
                                    Log.d("Ballottaggi", "Cached players");
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    Log.d("Ballottaggi", "Failed caching players: " + e.getMessage());
                                }
                            });
                            JSONArray playersArray = response.getJSONArray("players");
                            // Only a non-empty array replaces the list, so an empty reply keeps
                            // the cached players on screen.
                            if (playersArray != null && playersArray.length() > 0) {
                                // Cleared before refilling so the cached entries are not
                                // duplicated.
                                players.clear();
                                for (int i = 0; i < playersArray.length(); i++) {
                                    JSONObject playerObj = playersArray.getJSONObject(i);
                                    players.add(playerObj);
                                }
                                refreshAll();
                            }
                        }
                        // Dismissed on every path that got past the destroyed check, whether or
                        // not any players arrived.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns a new list, never null, of loaded players that appear in neither draft list; e.g.
     * with 3 loaded players and 1 already picked it returns the other 2 in their original order.
     */
    private List<JSONObject> getAvailablePlayers() {
        List<JSONObject> available = new ArrayList<>();
        try {
            if (players == null || players.isEmpty()) {
                return available;
            }
            for (int i = 0; i < players.size(); i++) {
                JSONObject player = players.get(i);
                // not found anywhere, append
                if (!draft.containsPrimary(player) && !draft.containsExchange(player)) {
                    available.add(player);
                }
            }
        } catch (Exception e) {
        }
        return available;
    }

    /**
     * Only a BallottaggioType value under BALLOTTAGGIO_TYPE changes the type; missing extras, a
     * null value or any other class keep the default.
     */
    private void readTypeFromIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            } else if (extras.containsKey("BALLOTTAGGIO_TYPE")) {
                Serializable serializable = extras.getSerializable("BALLOTTAGGIO_TYPE");
                if (serializable == null) return;
                else if (serializable instanceof BallottaggioType) {
                    setBallottaggioType((BallottaggioType) serializable);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Minus is enabled above 1 and plus below the draft's last index; e.g. with a last index of 3,
     * count 1 disables minus and count 3 disables plus.
     */
    private void updateQuantityButtons() {
        try {
            styleQuantityButton(minusButton, draft.count > 1);
            int upperBound = draft.getLastIndex();
            // A bound of zero or less means there is no room to grow, so plus stays disabled
            // whatever the count is.
            if (upperBound <= 0) {
                styleQuantityButton(plusButton, false);
                return;
            }
            boolean canIncrement = draft.count < upperBound;
            styleQuantityButton(plusButton, canIncrement);
        } catch (Exception e) {
        }
    }

    /**
     * Gives the screen players at once from the last saved network reply; the dialog opened here
     * is left for loadPlayers to dismiss.
     */
    private void loadPlayersFromCache() {
        try {
            progressDialog = ProgressDialogs.show(this, "Ballottaggi", "Caricamento in corso...", true, false);
            if (cache.CacheManager.contains("playerslist")) {
                JSONObject cachedResponse = new JSONObject(cache.CacheManager.get("playerslist", String.class));
                JSONArray playersArray = cachedResponse.getJSONArray("players");
                // An empty cached list is deleted so it is not read again, and the in-memory list
                // is left untouched.
                if (playersArray == null || playersArray.length() == 0) {
                    cache.CacheManager.delete("playerslist");
                    return;
                }
                players.clear();
                for (int i = 0; i < playersArray.length(); i++) {
                    JSONObject playerObj = playersArray.getJSONObject(i);
                    players.add(playerObj);
                }
                refreshAll();
            }
        } catch (Exception e) {
            // Missing or malformed cached JSON lands here and only logs, leaving the network load
            // to fill the list.
            Log.e("Ballottaggi", "Error access cache");
        }
    }

    /**
     * No bound check here; the range rests on styleQuantityButton making the buttons unclickable
     * at the limits.
     */
    private void decrementQuantity() {
        try {
            draft.count--;
            updateQuantityText();
            invalidateMenu();
        } catch (Exception e) {
        }
    }

    private void incrementQuantity() {
        try {
            draft.count++;
            updateQuantityText();
            invalidateMenu();
        } catch (Exception e) {
        }
    }

    /**
     * Full redraw after a type change or a new player list; the input is refilled from draft.title
     * so it matches the current draft.
     */
    private void refreshAll() {
        try {
            updateInfoText();
            questionInput.setText(draft.title);
            refreshCreatorView();
            updateQuantityVisibility();
            invalidateMenu();
        } catch (Exception e) {
        }
    }

    private void showTypePicker() {

        try {
            // Item ids 0, 1 and 2 are matched to asta, formazione and scambi in the click listener
            // below, so a new entry needs both an item here and a branch there.
            app.ui.picker.PickerDialog pickerDialog = new app.ui.picker.PickerDialog(this, "Seleziona una tipologia");
            pickerDialog.addItems(new app.ui.picker.PickerItem[]{
                    new app.ui.picker.PickerItem(0, BallottaggioType.asta.toString(), ContextCompat.getDrawable(this, R.drawable.bid_active)),
                    new app.ui.picker.PickerItem(1, BallottaggioType.formazione.toString(), ContextCompat.getDrawable(this, R.drawable.dubbio_active)),
                    new app.ui.picker.PickerItem(2, BallottaggioType.scambi.toString(), ContextCompat.getDrawable(this, R.drawable.scambio_active)),
            });
            pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The choice is resolved from the item id rather than the list position.
                    if (id == 0) {
                        changeBallottaggioType(BallottaggioType.asta);
                    } else if (id == 1) {
                        changeBallottaggioType(BallottaggioType.formazione);
                    } else if (id == 2) {
                        changeBallottaggioType(BallottaggioType.scambi);
                    }
                }
            });
            pickerDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Starting a fresh selection drops every picked player, the title and the count of the
     * previous type.
     */
    private void setBallottaggioType(BallottaggioType type) {
        this.ballottaggioType = type;
        draft = new BallottaggioSelection(type);
    }

    /**
     * Builds the tappable title with a drop-down arrow that opens the type picker in place of a
     * plain title.
     */
    private void setupActionBar() {
        try {
            // Custom action bar with title + arrow
            LinearLayout titleLayout = new LinearLayout(this);
            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
            titleLayout.setGravity(Gravity.CENTER);
            titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Leaves an 8dp gap between the title text and the arrow.
            titleParams.setMargins(0, 0, DimensionUtils.dpToPx(8), 0);

            titleView = new TextView(this);
            titleView.setLayoutParams(titleParams);
            titleView.setText(ballottaggioType.toString());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setTextColor(Color.WHITE);
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            // Long type names are capped at 200dp and cut with an ellipsis on one line.
            titleView.setMaxWidth(DimensionUtils.dpToPx(200));
            titleView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            int iconSize = DimensionUtils.dpToPx(18);
            android.widget.ImageView arrowView = new ImageView(this);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            arrowView.setLayoutParams(arrowParams);
            arrowView.setScaleType(ImageView.ScaleType.FIT_XY);
            arrowView.setImageResource(R.drawable.baseline_arrow_drop_down_white_18);
            arrowView.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);

            titleLayout.addView(titleView);
            titleLayout.addView(arrowView);
            titleLayout.setClickable(true);
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding the keyboard first also commits any typed question to the draft
                    // before the picker opens.
                    hideKeyboard();
                    showTypePicker();
                }
            });

            // A missing support action bar throws here and is only logged, leaving the default
            // bar.
            getSupportActionBar().setCustomView(titleLayout);
        } catch (Exception e) {
            Log.e("error", e.getLocalizedMessage());
        }
    }

    /**
     * Looks up and resets every widget, keeping the creator views and the quantity row hidden
     * until refreshCreatorView and updateQuantityVisibility decide what to show.
     */
    private void bindViews() {
        try {
            infoText = findViewById(R.id.textInfo);
            infoText.setText("");
            questionInput = findViewById(R.id.textQuestion);
            questionInput.setText("");
            questionInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(android.view.View v, boolean hasFocus) {
                    // Losing focus is the main point where the typed question becomes draft.title,
                    // trimmed, and the menu re-checks validity.
                    if (!hasFocus) {
                        try {
                            draft.title = questionInput.getText().toString().trim();
                            invalidateMenu();
                        } catch (Exception e) {
                        }
                    }
                }
            });
            questionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done on the keyboard commits the title in the same way and then hides the
                    // keyboard.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        draft.title = questionInput.getText().toString().trim();
                        invalidateMenu();
                        hideKeyboard();
                    }
                    // Returning false lets the system's default Done handling still run.
                    return false;
                }
            });
            votoCreatorView = findViewById(R.id.viewVotoCreator);
            votoCreatorView.setVisibility(View.GONE);
            scambioCreatorView = findViewById(R.id.viewScambioCreator);
            scambioCreatorView.setVisibility(View.GONE);
            quantityLayout = findViewById(R.id.layoutQuantity);
            quantityLayout.setVisibility(View.GONE);
            quantityText = findViewById(R.id.textQuantity);
            quantityText.setText("");
            minusButton = findViewById(R.id.buttonMinus);
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decrementQuantity();
                }
            });
            plusButton = findViewById(R.id.buttonPlus);
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    incrementQuantity();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Shows a rewarded video and saves the ballottaggio afterwards, with the premium flag set by
     * how the video flow ends.
     */
    private void checkBoostPayment() {
        try {
            RewardedAdManager.getInstance().showRewardedVideo(this, "Ballottaggi", new RewardedAdManager.RewardCallback() {
                @Override
                public void onComplete() {
                    if (isDestroyed()) return;
                    // A completed video saves as premium.
                    saveBallottaggio(true);
                }

                @Override
                public void onError(int errorCode) {
                    if (isDestroyed()) return;
                    // Error code 2 saves without premium; every other error code still saves as
                    // premium.
                    if (errorCode == 2) {
                        saveBallottaggio(false);
                    } else {
                        saveBallottaggio(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Resets the draft to the new type, then redraws the title and the whole screen so no view
     * keeps the old type's state.
     */
    private void changeBallottaggioType(BallottaggioType newType) {
        try {
            setBallottaggioType(newType);
            titleView.setText(ballottaggioType.toString());
            refreshAll();
        } catch (Exception e) {
        }
    }

    /**
     * Sets background, tint and clickability together, so a disabled button both looks grey and
     * ignores taps.
     */
    private void styleQuantityButton(ImageButton button, boolean enabled) {
        try {
            if (enabled) {
                button.setBackgroundResource(R.drawable.background_ballottaggio_quanity_button);
                button.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            } else {
                button.setBackgroundResource(R.drawable.background_ballottaggio_quanity_button_disabled);
                button.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.palegray2)));
            }
            button.setClickable(enabled);
        } catch (Exception e) {
        }
    }

    /**
     * Makes Android call onPrepareOptionsMenu again, which re-evaluates whether create is enabled.
     */
    private void invalidateMenu() {
        try {
            invalidateOptionsMenu();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels without extras, unlike finishWithResult, so the caller can tell an abandoned
        // draft from a saved one.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ballottaggio_creator);
        // Read before setupActionBar so the title shows the requested type and not the default.
        readTypeFromIntent(getIntent());
        bindViews();
        setupActionBar();

        // Created before either loader runs because both call clear() on this list.
        players = new ArrayList<>();
        // Cache first for an immediate list, then the network reply replaces it if it has players.
        loadPlayersFromCache();
        loadPlayers();
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {
        }
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("BallottaggioCreator");
        // Draws the screen even when the cache was empty and the network has not answered yet.
        refreshAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ballottaggio_creator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The keyboard is hidden before leaving so it does not outlive the screen.
            hideKeyboard();
            onBackPressed();
            return true;
        }
        if (id == R.id.action_ballottaggio_create) {
            // Entry point of the save flow; the boost sheet re-checks validity before offering
            // anything.
            showBoostDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Create is enabled only for a valid draft; if the item is missing the exception is
            // dropped and the menu is shown as is.
            menu.findItem(R.id.action_ballottaggio_create).setEnabled(draft.isValid());
        } catch (Exception e) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

}
