/*
 * Shows one player's market item for the current league in one of two modes. In "ASTA" mode the
 * intent carries a transfer object with a "transfers" array; in any other mode it carries a bid
 * object with a "bids" array. onCreate reads the league, the mode and the JSON, maps the league's
 * teams by id and finds the signed-in user's team by email. It then fills the player header,
 * enables the three action buttons from the item's status and the user's own entry, and attaches
 * the list adapter. The buttons lead, through a role picker, a bottom sheet or a confirmation
 * dialog, to ApiClient calls whose callbacks close the progress dialog, show a toast and, on
 * success, set RESULT_OK and finish. The four static fields persist across launches in the
 * process, so a launch lacking an extra falls back to what an earlier launch stored.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.ui.picker.PickerDialog;
import ui.sheet.BottomSheetHelper;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueTransferDetailActivity extends MyBaseActivity {

    /**
     * These four are static, so they outlive the activity instance. league is reassigned from
     * MyApplication.currentLeague on every onCreate. type, astaTransfer and bid keep an earlier
     * launch's value whenever the matching intent extra is missing.
     */
    private static JSONObject league;
    private static String type = null;
    /**
     * Auction item in ASTA mode: read for its "status" and for a "transfers" array whose first
     * element supplies the player fields.
     */
    private static JSONObject astaTransfer = null;
    /**
     * Item for the non-ASTA mode: read for "id", "status" and "player", and for a "bids" array of
     * per-team entries.
     */
    private static JSONObject bid = null;

    /**
     * First league team whose team_user_email matches the session email ignoring case. It stays
     * null when no team matches; deleteOffer checks for that, and the adapters and button rules
     * compare against it only when it is non-null.
     */
    private JSONObject myTeam;
    /**
     * The user's own entry. In ASTA mode it is the first transfer of myTeam whose status is not
     * "r"; otherwise it is the first bid of myTeam of any status. Its id is what deleteOffer and
     * deleteOwnBid send.
     */
    private JSONObject myTransfer;
    /**
     * Status of myTransfer, set together with it; it stays null while the user has no entry, which
     * is why the bid-mode checks test it for null before comparing.
     */
    private String myStatus;
    /**
     * League teams keyed by their "id", filled in onCreate. The adapters look up each row's "team"
     * here and draw placeholders when the key is absent.
     */
    private Map<Long, JSONObject> teamsById;
    /**
     * Rows shown by AstaTransferAdapter, copied from astaTransfer's "transfers" at the end of
     * onCreate; assignPlayer and submitBid also read from it.
     */
    private List<JSONObject> astaTransfers;
    /**
     * Rows shown by BidAdapter, copied from bid's "bids" at the end of onCreate.
     */
    private List<JSONObject> bids;

    /**
     * Asks for confirmation before removing every bid on the item. Only a "SI" tap reaches
     * deleteAllBids; "NO" or cancelling just closes the dialog.
     */
    private void confirmDeleteAllBids() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle("BUSTE")
                .setMessage("Sei sicuro di voler ELIMINARE TUTTE LE BUSTE?")
                .setPositiveButton("SI",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    deleteAllBids();
                                } catch (JSONException e) {
                                    // A JSONException from reading the league or bid id ends here
                                    // with no message to the user.
                                    return;
                                }
                            }
                        })
                .setNegativeButton("NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create();
        // The dialog's button views are fetched once it is shown, so the colours are applied in
        // onShow. Any failure while colouring is swallowed so it cannot stop the dialog.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                try {
                    TextView positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    TextView negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    TextView neutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    if (positive != null)
                        positive.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.colorPrimary));
                    if (negative != null)
                        negative.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.red));
                    if (neutral != null)
                        neutral.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.bluegrey));
                } catch (Exception ignored) { }
            }
        });
        alertDialog.show();
    }

    /**
     * Same confirmation flow as confirmDeleteAllBids, but for the user's own auction offer; a "SI"
     * tap runs deleteOffer.
     */
    private void confirmDeleteOffer() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle("ASTA")
                .setMessage("Sei sicuro di voler eliminare la tua offerta?")
                .setPositiveButton("SI",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    deleteOffer();
                                } catch (JSONException e) {
                                    return;
                                }
                            }
                        })
                                .setNegativeButton("NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
        // Colours the buttons once the dialog is shown, as in confirmDeleteAllBids.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                try {
                    TextView positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    TextView negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    TextView neutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    if (positive != null)
                        positive.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.colorPrimary));
                    if (negative != null)
                        negative.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.red));
                    if (neutral != null)
                        neutral.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.bluegrey));
                } catch (Exception ignored) { }
            }
        });
        alertDialog.show();
    }

    /**
     * Reached only when an admin also has a pending bid of their own (see the delete button
     * listener), letting them pick between the own-bid path and the delete-all path.
     */
    private void showDeleteBidsChoice() {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle("Vuoi eliminare tutte le buste o solo la tua?");

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the tapped item's index in the array given to setItems below. 0 is
                // "SOLO LA MIA" and 1 is "TUTTE LE BUSTE", so reordering that array requires
                // reordering these cases.
                switch (which) {
                    case 0:
                        confirmDeleteOwnBid();
                        break;
                    case 1:
                        confirmDeleteAllBids();
                        break;
                }
            }
        };

        b.setItems(new CharSequence[] {"SOLO LA MIA", "TUTTE LE BUSTE"}, onClick);
        AlertDialog alertDialog = b.create();
        alertDialog.show();
    }

    /**
     * Confirmation step in front of deleteOwnBid, built like the other confirmation dialogs; JSON
     * read errors from the request are dropped.
     */
    private void confirmDeleteOwnBid() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle("BUSTE")
                .setMessage("Sei sicuro di voler eliminare la tua busta?")
                .setPositiveButton("SI",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    deleteOwnBid();
                                } catch (JSONException e) {
                                    return;
                                }
                            }
                        })
                .setNegativeButton("NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                try {
                    TextView positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    TextView negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    TextView neutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    if (positive != null)
                        positive.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.colorPrimary));
                    if (negative != null)
                        negative.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.red));
                    if (neutral != null)
                        neutral.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.bluegrey));
                } catch (Exception ignored) { }
            }
        });
        alertDialog.show();
    }

    /**
     * Withdraws the user's auction offer, identified by myTeam's id and myTransfer's id, both set
     * in onCreate. Without either, the user is warned and no request is sent.
     */
    private void deleteOffer() throws JSONException {
        if (myTeam == null || myTransfer == null) {
            ToastUtils.warning(LeagueTransferDetailActivity.this, "Offerta non trovata").show();
            return;
        }

        // The progress dialog stays up until one of the callbacks below closes it.
        final Dialog progressDialog = ProgressDialogs.show(this, "MERCATO", "Operazione in corso...", true, false);

        ApiClient.deleteTransferBid(myTeam.getLong("id"), myTransfer.getLong("id"), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure without a JSON body is routed into the JSON overload with a null
                // response, so both failure kinds share one path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The response can arrive after the activity is gone; returning early keeps the
                // callback from touching its dialog or showing toasts.
                if (isDestroyed())
                    return;
                progressDialog.dismiss();
                try {
                    // A null errorResponse, as passed by the string overload above, or one lacking
                    // "error_message" makes this throw. The catch then shows the generic message
                    // instead.
                    ToastUtils.error(LeagueTransferDetailActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    ToastUtils.error(LeagueTransferDetailActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (isDestroyed())
                    return;
                progressDialog.dismiss();
                ToastUtils.success(LeagueTransferDetailActivity.this, "Offerta eliminata con successo", Toast.LENGTH_LONG).show();
                // RESULT_OK is set before finish so that a caller that started this screen for a
                // result learns the request succeeded.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Removes all bids on the item through ApiClient.withdrawBid, using the league id and the bid
     * id. It reads the static bid, which onCreate guarantees only in the non-ASTA mode, the only
     * mode whose delete path calls this.
     */
    private void deleteAllBids() throws JSONException {
        final Dialog progressDialog = ProgressDialogs.show(this, "MERCATO", "Operazione in corso...", true, false);

        // A missing id throws JSONException here, and that propagates to the confirmation dialog's
        // handler.
        ApiClient.withdrawBid(league.getLong("id"), bid.getLong("id"), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (isDestroyed())
                    return;
                progressDialog.dismiss();
                try {
                    ToastUtils.error(LeagueTransferDetailActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    ToastUtils.error(LeagueTransferDetailActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (isDestroyed())
                    return;
                progressDialog.dismiss();
                ToastUtils.success(LeagueTransferDetailActivity.this, "Buste eliminate con successo", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void deleteOwnBid() throws JSONException {
        final Dialog progressDialog = ProgressDialogs.show(this, "MERCATO", "Operazione in corso...", true, false);

        // Removes only the user's bid: the request names the league, the bid item and myTransfer,
        // which in this mode is the user's entry in "bids". The delete path reaches this only when
        // myStatus is "p", and myStatus is set only together with myTransfer.
        ApiClient.deleteBid(league.getLong("id"), bid.getLong("id"), myTransfer.getLong("id"), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (isDestroyed())
                    return;
                progressDialog.dismiss();
                try {
                    ToastUtils.error(LeagueTransferDetailActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    ToastUtils.error(LeagueTransferDetailActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (isDestroyed())
                    return;
                progressDialog.dismiss();
                ToastUtils.success(LeagueTransferDetailActivity.this, "Busta eliminata con successo!", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Opens a bottom-sheet text field, prefilled with "1", titled with the player's name from the
     * first transfer (ASTA) or from bid. A valid amount closes the sheet and goes to submitBid;
     * anything else keeps the sheet open and shows a warning.
     */
    private void showBidDialog() throws JSONException {
        final String playerName;

        if (type.equalsIgnoreCase("ASTA")) {
            JSONObject transfer = astaTransfer.getJSONArray("transfers").getJSONObject(0);
            playerName = transfer.getString("player");
        } else {
            playerName = bid.getString("player");
        }

        final BottomSheetLayout sheet = findViewById(R.id.bottomSheet);
        new BottomSheetHelper(sheet).showTextInput(this, "Fai un'offerta per " + playerName.toUpperCase(), "1", "Offri", "Annulla",
                new BottomSheetHelper.ClickCallback() {
                    @Override
                    public void onClick() {
                        // Cancel only closes the sheet; no request is made.
                        sheet.dismissSheet();
                    }
                },
                new BottomSheetHelper.TextCallback() {
                    @Override
                    public void onClick(String result) {
                        try {
                            // Blank input is rejected before parsing; whitespace-only text such as
                            // "  " fails the trimmed test.
                            if (result.isEmpty() || result.trim().isEmpty()) {
                                throw new Exception();
                            }

                            // parseInt throws NumberFormatException on "abc", "12.5" or values
                            // beyond int range such as "3000000000", and the catch below turns
                            // each into the same warning. " 12 " is trimmed and passes as 12,
                            // while "0" or "-4" fail the positive check.
                            int amount = Integer.parseInt(result.trim());
                            if (amount <= 0) {
                                throw new Exception();
                            }

                            // The sheet is dismissed only after validation succeeds, so a bad
                            // value can be corrected in place.
                            sheet.dismissSheet();
                            submitBid(amount);
                        } catch (Exception e) {
                            ToastUtils.warning(LeagueTransferDetailActivity.this, "L'importo inserito non e' valido").show();
                        }
                    }
                });
    }

    /**
     * True when the league's admin_email equals the session email after trimming both and ignoring
     * case. Any failure, such as a missing key or a null session email, counts as not admin.
     */
    private boolean isAdmin() {
        try {
            return league.getString("admin_email").trim().equalsIgnoreCase(SessionManager.getInstance().getEmail().trim());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads options.bid_allow_delete. An absent or JSON-null value allows deletion; otherwise only
     * "YES" in any case does, so "no" gives false. A missing options object throws, and that also
     * yields true.
     */
    private boolean canDeleteBid() {
        try {
            if (!league.getJSONObject("options").has("bid_allow_delete") || league.getJSONObject("options").isNull("bid_allow_delete")) {
                return true;
            }

            return league.getJSONObject("options").optString("bid_allow_delete", "YES").equalsIgnoreCase("YES");
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Assigns the player in the chosen role. In ASTA mode it assigns the first transfer whose
     * status is "a" in any case, sending that transfer's team and id. In the other mode the league
     * id and bid id identify the item.
     */
    private void assignPlayer(String role) {
        final Dialog progressDialog = ProgressDialogs.show(this, "MERCATO", "Salvataggio in corso...", true, false);

        try {
            if (type.equalsIgnoreCase("ASTA")) {
                JSONObject transfer = null;
                for (JSONObject t : astaTransfers) {
                    if (t.getString("status").equalsIgnoreCase("a")) {
                        transfer = t;
                        break;
                    }
                }
                // With no accepted transfer there is nothing to assign, so the dialog opened above
                // is closed and the method returns without a message.
                if (transfer == null) {
                    progressDialog.dismiss();
                    return;
                }

                ApiClient.assignPlayerBid(transfer.getLong("team"), transfer.getLong("id"), role, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (isDestroyed())
                            return;
                        progressDialog.dismiss();
                        try {
                            ToastUtils.error(LeagueTransferDetailActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            ToastUtils.error(LeagueTransferDetailActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (isDestroyed())
                            return;
                        progressDialog.dismiss();
                        ToastUtils.success(LeagueTransferDetailActivity.this, "Giocatore assegnato con successo", Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            } else {
                // Bid mode needs no winner lookup here; the request identifies the item by league
                // and bid id only.
                ApiClient.assignBidSession(league.getLong("id"), bid.getLong("id"), role, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (isDestroyed())
                            return;
                        progressDialog.dismiss();
                        try {
                            ToastUtils.error(LeagueTransferDetailActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            ToastUtils.error(LeagueTransferDetailActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (isDestroyed())
                            return;
                        progressDialog.dismiss();
                        ToastUtils.success(LeagueTransferDetailActivity.this, "Giocatore assegnato con successo", Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        } catch (JSONException e) {
            // A JSON read failure before the request is only logged.
            Log.e("LeagueTransfers", "Error: " + e.getMessage());
        }
    }

    /**
     * Sends a new offer or bid of the already validated amount. ASTA mode sends the user's team
     * and the player named by the first listed transfer; the other mode sends the league, team and
     * bid ids. Both read myTeam's id, so myTeam must be set.
     */
    private void submitBid(int amount) {
        final Dialog progressDialog = ProgressDialogs.show(this, "MERCATO", "Salvataggio in corso...", true, false);

        try {
            if (type.equalsIgnoreCase("ASTA")) {
                // astaTransfers is filled at the end of onCreate, before any click is dispatched,
                // so here it mirrors astaTransfer's "transfers" array.
                JSONObject transfer = astaTransfers.get(0);
                String playerName = transfer.getString("player");
                ApiClient.placeTransferBid(myTeam.getLong("id"), playerName, amount, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (isDestroyed())
                            return;
                        progressDialog.dismiss();
                        try {
                            ToastUtils.error(LeagueTransferDetailActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            ToastUtils.error(LeagueTransferDetailActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (isDestroyed())
                            return;
                        progressDialog.dismiss();
                        ToastUtils.success(LeagueTransferDetailActivity.this, "Offerta salvata con successo", Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            } else {
                ApiClient.saveBid(league.getLong("id"), myTeam.getLong("id"), bid.getLong("id"), amount, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (isDestroyed())
                            return;
                        progressDialog.dismiss();
                        try {
                            ToastUtils.error(LeagueTransferDetailActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            ToastUtils.error(LeagueTransferDetailActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (isDestroyed())
                            return;
                        progressDialog.dismiss();
                        ToastUtils.success(LeagueTransferDetailActivity.this, "Busta inviata con successo", Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

        } catch (JSONException e) {
            Log.e("LeagueTransfers", "Error: " + e.getMessage());
        }
    }

    /**
     * Binds one auction transfer per row into league_transfer_detail_cell: the bidding team and
     * its coach, the bid time and amount, and a label that depends on the transfer's status.
     */
    private class AstaTransferAdapter extends ArrayAdapter<JSONObject> {

        public AstaTransferAdapter(Context context, int resource, List<JSONObject> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            // A new cell is inflated only when no recycled view is offered; a recycled one is
            // refilled below.
            if (view == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.league_transfer_detail_cell, parent, false);
            }

            // The row comes from the outer astaTransfers list rather than getItem. It is the same
            // list passed to the constructor in onCreate, so positions agree.
            JSONObject transfer = astaTransfers.get(position);

            TextView nameView = view.findViewById(R.id.teamName);
            TextView coachView = view.findViewById(R.id.coachName);
            ImageView imageView = view.findViewById(R.id.teamImage);
            ImageView coachImageView = view.findViewById(R.id.coachImage);
            TextView dateView = view.findViewById(R.id.teamDate);
            TextView valueView = view.findViewById(R.id.teamValue);
            TextView labelView = view.findViewById(R.id.teamValueLabel);

            try {
                // A team missing from teamsById gets dashes, no coach image and a black-and-white
                // default logo.
                if (teamsById.containsKey(transfer.getLong("team"))) {
                    JSONObject team = teamsById.get(transfer.getLong("team"));
                    nameView.setText(team.getString("team_name").toUpperCase());
                    coachView.setText(team.getString("coach"));

                    // A null or empty coach picture shows the bundled player drawable.
                    if (team.isNull("coach_pic") || team.getString("coach_pic").isEmpty()) {
                        coachImageView.setImageResource(R.drawable.player);
                    } else {
                        // Clearing first keeps a recycled row from showing the previous team's
                        // picture until the new one loads.
                        coachImageView.setImageDrawable(null);
                        ImageLoader.getInstance().displayImage(team.getString("coach_pic"), coachImageView, AppUtils.DISPLAY_OPTIONS);
                    }

                    if (team.has("team_logo") && !team.isNull("team_logo")) {
                        imageView.setImageDrawable(null);
                        ImageLoader.getInstance().displayImage(team.getString("team_logo"), imageView, AppUtils.DISPLAY_OPTIONS);
                    } else {
                        // Colours are held as hex digits without "#", so for example "1E90FF"
                        // becomes "#1E90FF" for Color.parseColor. A null value falls back to black
                        // for the primary colour and white for the secondary.
                        String primaryColor = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
                        String secondaryColor = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");
                        MyApplication.setDefaultTeamLogo(imageView, Color.parseColor("#" + primaryColor), Color.parseColor("#" + secondaryColor));
                    }

                } else {
                    nameView.setText("-");
                    coachView.setText("-");
                    coachImageView.setImageDrawable(null);
                    MyApplication.setDefaultTeamLogo(imageView, Color.BLACK, Color.WHITE);
                }

                dateView.setText(transfer.getString("bid_datetime"));
                // The amount is always shown, as a plain integer.
                valueView.setText(String.format("%d", transfer.getInt("bid")));

                // Matching here is exact and case-sensitive. "p" shows the expiry time in grey,
                // "a" and "c" both read ACCETTATA, and "r" reads RIFIUTATA. Any other value leaves
                // the label as it was.
                switch (transfer.getString("status")) {
                    case "p":
                        labelView.setText(transfer.getString("bid_expiration"));
                        labelView.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.bluegrey));
                        break;
                    case "a":
                        labelView.setText("ACCETTATA");
                        labelView.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.emeraldgreen));
                        break;
                    case "c":
                        labelView.setText("ACCETTATA");
                        labelView.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.emeraldgreen));
                        break;
                    case "r":
                        labelView.setText("RIFIUTATA");
                        labelView.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.red));
                        break;
                    default:
                        break;
                }

            } catch (JSONException e) {
                // On a JSON error the row is returned with whatever was filled so far.
                return view;
            }

            return view;
        }
    }

    /**
     * Row binder for bid mode. It shares the cell layout and team rendering of
     * AstaTransferAdapter, but shows the "sent" time and hides the amounts of other teams' pending
     * bids.
     */
    private class BidAdapter extends ArrayAdapter<JSONObject> {

        public BidAdapter(Context context, int resource, List<JSONObject> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.league_transfer_detail_cell, parent, false);
            }

            // Same outer-list lookup as AstaTransferAdapter; bids is the list passed in at
            // construction.
            JSONObject b = bids.get(position);

            TextView nameView = view.findViewById(R.id.teamName);
            TextView coachView = view.findViewById(R.id.coachName);
            ImageView imageView = view.findViewById(R.id.teamImage);
            ImageView coachImageView = view.findViewById(R.id.coachImage);
            TextView dateView = view.findViewById(R.id.teamDate);
            TextView valueView = view.findViewById(R.id.teamValue);
            TextView labelView = view.findViewById(R.id.teamValueLabel);

            try {
                if (teamsById.containsKey(b.getLong("team"))) {

                    JSONObject team = teamsById.get(b.getLong("team"));

                    nameView.setText(team.getString("team_name").toUpperCase());
                    coachView.setText(team.getString("coach"));

                    if (team.isNull("coach_pic") || team.getString("coach_pic").isEmpty()) {
                        coachImageView.setImageResource(R.drawable.player);
                    } else {
                        coachImageView.setImageDrawable(null);
                        ImageLoader.getInstance().displayImage(team.getString("coach_pic"), coachImageView, AppUtils.DISPLAY_OPTIONS);
                    }

                    if (team.has("team_logo") && !team.isNull("team_logo")) {
                        imageView.setImageDrawable(null);
                        ImageLoader.getInstance().displayImage(team.getString("team_logo"), imageView, AppUtils.DISPLAY_OPTIONS);
                    } else {
                        String primaryColor = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
                        String secondaryColor = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");
                        MyApplication.setDefaultTeamLogo(imageView, Color.parseColor("#" + primaryColor), Color.parseColor("#" + secondaryColor));
                    }

                } else {
                    nameView.setText("-");
                    coachView.setText("-");
                    coachImageView.setImageDrawable(null);
                    MyApplication.setDefaultTeamLogo(imageView, Color.BLACK, Color.WHITE);
                }

                dateView.setText(b.getString("sent"));
                String bidStatus = b.getString("status");
                // While a bid is pending, its amount is visible only to its own team: another
                // team's pending 25 shows "?", while the user's own shows 25. Once the status is
                // anything else, every amount is shown.
                if (bidStatus.equalsIgnoreCase("p")) {
                    if (myTeam != null && b.getLong("team") == myTeam.getLong("id")) {
                        valueView.setText(String.format("%d", b.getInt("bid")));
                    } else {
                        valueView.setText("?");
                    }
                } else {
                    valueView.setText(String.format("%d", b.getInt("bid")));
                }

                // Unlike the test above, this switch is case-sensitive: "p" reads IN ATTESA, "a"
                // VINCITRICE and "r" SCARTATA, and other values leave the label unchanged.
                switch (bidStatus) {
                    case "p":
                        labelView.setText("IN ATTESA");
                        labelView.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.orange));
                        break;
                    case "a":
                        labelView.setText("VINCITRICE");
                        labelView.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.emeraldgreen));
                        break;
                    case "r":
                        labelView.setText("SCARTATA");
                        labelView.setTextColor(ContextCompat.getColor(LeagueTransferDetailActivity.this,R.color.red));
                        break;
                    default:
                        break;
                }

            } catch (JSONException e) {
                return view;
            }

            return view;
        }
    }

    /**
     * Validates its inputs, then builds the screen in this order: teams map and own team, player
     * header, button labels and enabled states, click listeners, list data and adapter. A missing
     * league, mode or item finishes the activity before anything is filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_transfer_detail);

        // Without a current league nothing can be shown, so the activity finishes at once.
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }

        // A launch without "type" keeps the static value from an earlier launch; the activity
        // finishes only when no value exists at all.
        String t = getIntent().getStringExtra("type");
        if (t != null) {
            type = t;
        }
        if (type == null) {
            finish();
            return;
        }

        // Only the item matching the mode is parsed. Unparsable JSON sets it to null and ends the
        // activity, while a missing extra falls back to the earlier static value.
        if (type.equalsIgnoreCase("ASTA")) {
            String transferJson = getIntent().getStringExtra("transfer");
            if (transferJson != null) {
                try {
                    astaTransfer = new JSONObject(transferJson);
                } catch (JSONException e) {
                    astaTransfer = null;
                }
            }
            if (astaTransfer == null) {
                finish();
                return;
            }
        } else {
            String bidJson = getIntent().getStringExtra("bid");
            if (bidJson != null) {
                try {
                    bid = new JSONObject(bidJson);
                } catch (JSONException e) {
                    bid = null;
                }
            }
            if (bid == null) {
                finish();
                return;
            }
        }

        if (type.equalsIgnoreCase("ASTA")) {
            setTitle("Offerte");
        } else {
            setTitle("Buste");
        }

        // Each team is indexed by id. myTeam is the first team whose team_user_email matches the
        // session email ignoring case; optString turns a missing key into "", which never matches
        // a non-empty email.
        teamsById = new HashMap<>();
        myTeam = null;
        try {
            JSONArray teams = league.getJSONArray("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);
                teamsById.put(team.getLong("id"), team);
                if (myTeam == null && team.optString("team_user_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    myTeam = team;
                }
            }
        } catch (JSONException e) {
            // A bad team entry stops the loop, leaving the map and myTeam with whatever was read
            // before it.
            Log.e("LeagueTransfers", "Error: " + e.getMessage());
        }

        /* PLAYER */

        try {
            TextView roleView = findViewById(R.id.playerRole);
            TextView playerName = findViewById(R.id.playerName);
            RoundedImageView teamImage = findViewById(R.id.teamImage);
            RoundedImageView playerImage = findViewById(R.id.playerImage);

            TextView transfersHeader = findViewById(R.id.transfersHeader);
            transfersHeader.setText(type.equalsIgnoreCase("ASTA") ? "Offerte" : "Buste");

            JSONObject item;
            // The header comes from the first transfer in ASTA mode, or from the bid item itself
            // otherwise.
            if (type.equalsIgnoreCase("ASTA")) {
                item = astaTransfer.getJSONArray("transfers").getJSONObject(0);
            } else {
                item = bid;
            }

            // Each getString here throws if its key is missing. The catch then abandons the rest
            // of the header setup but leaves the activity running.
            String name = item.getString("player");
            playerName.setText(name.toUpperCase());

            MyApplication.loadTeamLogo(teamImage, item.getString("player_team"));
            MyApplication.loadPlayerImage(playerImage, name, item.getString("player_team"), true);

            String role = item.getString("player_role");
            roleView.setText(role);

            // The role letter picks the badge background and the portrait border colour; an
            // unknown letter keeps the layout defaults.
            switch (role) {
                case "A":
                    roleView.setBackgroundResource(R.drawable.at_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(LeagueTransferDetailActivity.this, R.color.attacker));
                    break;
                case "C":
                    roleView.setBackgroundResource(R.drawable.md_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(LeagueTransferDetailActivity.this, R.color.midfielder));
                    break;
                case "D":
                    roleView.setBackgroundResource(R.drawable.df_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(LeagueTransferDetailActivity.this, R.color.defender));
                    break;
                case "P":
                    roleView.setBackgroundResource(R.drawable.gk_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(LeagueTransferDetailActivity.this, R.color.goalkeeper));
                    break;
                case "T":
                    roleView.setBackgroundResource(R.drawable.tr_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(LeagueTransferDetailActivity.this, R.color.playmaker));
                    break;
                default:
                    break;
            }

        } catch (JSONException ignored) { }

        /* BUTTONS */

        final Button assignButton = findViewById(R.id.assegnaButton);
        final Button rebidButton = findViewById(R.id.rilanciaButton);
        final Button deleteButton = findViewById(R.id.eliminaButton);

        // In bid mode an admin sees the plural delete label because the delete button can remove
        // all bids for them.
        if (type.equalsIgnoreCase("ASTA")) {
            assignButton.setText("Assegna Giocatore");
            rebidButton.setText("Invia Offerta");
            deleteButton.setText("Elimina Offerte");
        } else {
            assignButton.setText("Assegna Giocatore");
            rebidButton.setText("Invia Busta");
            deleteButton.setText(isAdmin() ? "Elimina Buste" : "Elimina Busta");
        }

        // The rules below only ever enable buttons, never disable them. Each button therefore
        // keeps its layout state unless a rule applies.
        try {
            if (type.equalsIgnoreCase("ASTA")) {
                String status = astaTransfer.getString("status");

                JSONArray transfers = astaTransfer.getJSONArray("transfers");
                // The user's entry is the first of their transfers that is not rejected. Skipping
                // rejected ones lets a user whose offer was refused still count as free to offer.
                for (int i = 0; i < transfers.length(); i++) {
                    JSONObject transfer = transfers.getJSONObject(i);
                    if (myTeam != null && myTeam.getLong("id") == transfer.getLong("team")) {
                        if (!transfer.getString("status").equalsIgnoreCase("r")) {
                            myTransfer = transfer;
                            myStatus = transfer.getString("status");
                            break;
                        }
                    }
                }

                // On an accepted auction ("a"), the admin or the user whose transfer was accepted
                // may assign the player, and only the admin may delete.
                if (status.equalsIgnoreCase("a")) {
                    if (isAdmin() || (myTransfer != null && myStatus.equalsIgnoreCase("a"))) {
                        assignButton.setEnabled(true);
                        assignButton.setAlpha(1f);
                    }
                    if (isAdmin()) {
                        deleteButton.setEnabled(true);
                        deleteButton.setAlpha(1f);
                    }
                }

                // Offering is closed once the auction is "a" or "c"; otherwise a user without a
                // live transfer may offer. For example, status "p" with the user's only transfer
                // "r" leaves myTransfer null, which enables the offer button.
                if (status.equalsIgnoreCase("a") || status.equalsIgnoreCase("c")) {
                    // Do nothing
                } else if (myTransfer == null || myStatus.equalsIgnoreCase("r")) {
                    rebidButton.setEnabled(true);
                    rebidButton.setAlpha(1f);
                }

                // A user may withdraw a pending offer on a pending auction when canDeleteBid
                // allows it, for example when bid_allow_delete is absent.
                if (status.equalsIgnoreCase("p") && myTransfer != null && myStatus.equalsIgnoreCase("p")) {
                    if (canDeleteBid()) {
                        deleteButton.setEnabled(true);
                        deleteButton.setAlpha(1f);
                    }
                }

            } else {
                String status = bid.getString("status");

                // In bid mode the user's entry is their first bid, of any status.
                JSONArray bids = bid.getJSONArray("bids");
                for (int i = 0; i < bids.length(); i++) {
                    JSONObject b = bids.getJSONObject(i);
                    if (myTeam != null && myTeam.getLong("id") == b.getLong("team")) {
                        myTransfer = b;
                        myStatus = b.getString("status");
                        break;
                    }
                }

                // A new bid is possible only while the item is in status "s" and the user has not
                // bid yet.
                if (status.equalsIgnoreCase("s") && myStatus == null) {
                    rebidButton.setAlpha(1f);
                    rebidButton.setEnabled(true);
                }
                // In status "w", the admin or the user whose bid is "a" can assign the player.
                if (status.equalsIgnoreCase("w")) {
                    if (isAdmin() || (myStatus != null && myStatus.equalsIgnoreCase("a"))) {
                        assignButton.setAlpha(1f);
                        assignButton.setEnabled(true);
                    }
                }
                // Admins can always delete. A non-admin can delete only their own pending bid,
                // while the item is in status "s".
                if (isAdmin()) {
                    deleteButton.setAlpha(1f);
                    deleteButton.setEnabled(true);
                }
                if (status.equalsIgnoreCase("s") && myStatus != null && myStatus.equalsIgnoreCase("p")) {
                    deleteButton.setAlpha(1f);
                    deleteButton.setEnabled(true);
                }
            }

        } catch (JSONException ignored) { }

        // Builds the role picker for assignment. The allowed roles follow the player's role as
        // stored by TeamRepository, and "T" is added where the league's playmaker option is YES.
        assignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final PickerDialog pd = new PickerDialog(LeagueTransferDetailActivity.this, "");
                    String name;
                    if (type.equalsIgnoreCase("ASTA")) {
                        JSONObject itemInternal = astaTransfer.getJSONArray("transfers").getJSONObject(0);
                        name = itemInternal.getString("player");
                    } else {
                        name = bid.getString("player");
                    }

                    ContentValues playerData = TeamRepository.getPlayerRowByName(name);
                    String[] roles = new String[] {"P", "D", "C", "A"};
                    // Candidates by stored role: "A" gives C, T, A; "C" gives D, C, T, A; "D"
                    // gives D, C; "P" gives P, with T present only under the playmaker option. An
                    // unknown role keeps P, D, C, A, and no row or no role gives every role.
                    if (playerData != null && playerData.containsKey("role")) {
                        switch (playerData.getAsString("role")) {
                            case "A":
                                // A missing options object or playmaker key throws JSONException.
                                // The outer catch swallows it, so the picker is not shown.
                                if (league.getJSONObject("options").getString("playmaker").equalsIgnoreCase("YES")) {
                                    roles = new String[] {"C", "T", "A"};
                                } else {
                                    roles = new String[] {"C", "A"};
                                }
                                break;
                            case "C":
                                if (league.getJSONObject("options").getString("playmaker").equalsIgnoreCase("YES")) {
                                    roles = new String[]{"D", "C", "T", "A"};
                                } else {
                                    roles = new String[]{"D", "C", "A"};
                                }
                                break;
                            case "D":
                                roles = new String[] {"D", "C"};
                                break;
                            case "P":
                                roles = new String[] {"P"};
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (league.getJSONObject("options").getString("playmaker").equalsIgnoreCase("YES")) {
                            roles = new String[] {"P", "D", "C", "T", "A"};
                        } else {
                            roles = new String[] {"P", "D", "C", "A"};
                        }
                    }
                    final String[] rolesFinal = roles;
                    pd.addItems(PickerDialog.createRoleItems(LeagueTransferDetailActivity.this, rolesFinal, 0));
                    pd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The clicked item's id indexes rolesFinal directly; for example, with
                            // {"D","C"} an id of 1 assigns "C".
                            assignPlayer(rolesFinal[(int)id]);
                        }
                    });
                    pd.show();

                } catch (JSONException ignored) { }
            }
        });

        // Before the amount sheet opens, the market must be open and in a mode other than LIBERO.
        // A missing key counts as closed or as LIBERO respectively.
        rebidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject options = league.getJSONObject("options");
                    if (!options.has("is_market_open") || options.getString("is_market_open").equalsIgnoreCase("NO")) {
                        ToastUtils.warning(LeagueTransferDetailActivity.this, "Il mercato e' attualmente chiuso", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!options.has("market_mode") || options.getString("market_mode").equalsIgnoreCase("LIBERO")) {
                        // The warning names the current mode value, such as ASTA.
                        ToastUtils.warning(LeagueTransferDetailActivity.this, "Il mercato non e' configurato in modalita' " + type, Toast.LENGTH_LONG).show();
                        return;
                    }

                    showBidDialog();
                } catch (JSONException ignored) { }
            }
        });

        // ASTA mode always asks to delete the user's offer, and deleteOffer itself checks that one
        // exists. In bid mode, an admin with a pending bid chooses between own and all, an admin
        // without one deletes all, and a non-admin deletes their pending bid; anyone else gets no
        // response.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equalsIgnoreCase("ASTA")) {
                    confirmDeleteOffer();
                } else {
                    if (isAdmin() && myStatus != null && myStatus.equalsIgnoreCase("p")) {
                        showDeleteBidsChoice();

                    } else if (isAdmin()) {
                        confirmDeleteAllBids();

                    } else if (myStatus != null && myStatus.equalsIgnoreCase("p")) {
                        confirmDeleteOwnBid();

                    }
                }
            }
        });

        /* BIDS */

        astaTransfers = new ArrayList<>();
        // The adapters' backing lists are built from the item's JSON; a JSON error leaves them
        // with the entries read so far.
        bids = new ArrayList<>();
        try {
            if (type.equalsIgnoreCase("ASTA")) {
                JSONArray transfers = astaTransfer.getJSONArray("transfers");
                for (int i = 0; i < transfers.length(); i++) {
                    astaTransfers.add(transfers.getJSONObject(i));
                }
            } else {
                JSONArray items = bid.getJSONArray("bids");
                for (int i = 0; i < items.length(); i++) {
                    bids.add(items.getJSONObject(i));
                }
            }
        } catch (JSONException ignored) { }

        // Only the adapter for the current mode is attached; both use the same cell layout.
        final ListView listView = findViewById(R.id.transfersList);
        if (type.equalsIgnoreCase("ASTA")) {
            listView.setAdapter(new AstaTransferAdapter(this, R.layout.league_transfer_detail_cell, astaTransfers));
        } else {
            listView.setAdapter(new BidAdapter(this, R.layout.league_transfer_detail_cell, bids));
        }

        try {
            // The cast fails if the application is not a MyApplication. That, and any error from
            // maybeShowInterstitial, is ignored so the screen still opens.
            MyApplication app = (MyApplication) getApplication();
            app.maybeShowInterstitial(this);
        } catch (Exception ignored) { }

        AnalyticsHelper.noop();
        // Logs this screen's event name through AnalyticsHelper.
        AnalyticsHelper.logEvent("LeagueTransferDetail");
    }
}
