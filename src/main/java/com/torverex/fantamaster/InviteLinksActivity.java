/*
 * Shows the invite links of the league held in MyApplication.currentLeague as a list, and lets the
 * user create, delete, copy, share or show as a QR code each link. onCreate reads the league,
 * builds LinksAdapter over the shared links list, then calls loadLinks to fetch it from ApiClient.
 * The create and delete calls also answer with the full "links" array, and each success handler
 * clears links, refills it and calls notifyDataSetChanged. One progressDialog field serves all
 * three requests: it is shown before each request and dismissed in its callbacks. Each callback
 * first returns if the activity is already destroyed.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.JsonHttpResponseHandler;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

import qrcode.QrCodeBuilder;
import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

public class InviteLinksActivity extends MyBaseActivity {

    /**
     * Holds the most recent QR dialog fragment; each call to showQrCode replaces it with a new
     * one.
     */
    private LeagueQrDialogFragment qrDialog;
    /**
     * Static, so it is shared by every instance of this activity and overwritten by each onCreate;
     * its "id" is sent with every API request in this class.
     */
    private static JSONObject league;
    /**
     * One field for the load, create and delete requests: each request stores its own dialog here,
     * and the callbacks dismiss whatever dialog is stored at that moment.
     */
    private Dialog progressDialog;
    /**
     * Backing list for the adapter; callbacks clear and refill this same list instead of assigning
     * a new one, so the adapter keeps reading the current data.
     */
    private List<JSONObject> links;
    private LinksAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_invite_links);

        // With no current league the activity finishes and returns before links and the adapter
        // exist, so nothing else in onCreate runs.
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }

        // Must exist before the adapter is attached, because getItemCount and getItemViewType read
        // links.size() as soon as the RecyclerView lays out.
        links = new ArrayList<>();


        TextView tv = (TextView) findViewById(R.id.inviteLinksLabel);
        tv.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        Button btn = (Button) findViewById(R.id.newLinkButton);
        btn.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmCreateLink();
            }
        });

        adapter = new LinksAdapter();
        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.linksList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Runs after the adapter is set, so the success callback's notifyDataSetChanged reaches a
        // list that is already on screen.
        loadLinks();

        try { ((MyApplication)getApplication()).maybeShowInterstitial(this); } catch (Exception e) {;}
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("NorvaRaLinks");
    }

    /**
     * Uses two view types: 0 for a link row (a swipeable cell with copy, QR, delete and share
     * buttons) and 1 for a single empty-state placeholder shown when links is empty.
     */
    private class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.LinkViewHolder> {

        /**
         * Stores the root view cast to ViewGroup for both view types, so the empty-state layout's
         * root must also be a ViewGroup or the cast in the constructor fails.
         */
        public class LinkViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup cell;

            public LinkViewHolder(View itemView) {
                super(itemView);
                cell = (ViewGroup)itemView;
            }
        }

        @Override
        public int getItemCount() {
            // Never returns less than one so the empty-state row can appear: with 0 links the
            // count is 1, and with 3 links it is 3.
            return Math.max(1, links.size());
        }

        @Override
        public void onBindViewHolder(LinkViewHolder holder, int position) {
            // Empty-state rows (type 1) need no binding, because their label was styled when the
            // view was inflated.
            if (this.getItemViewType(position) == 0) {
                SwipeLayout sl = (SwipeLayout)holder.cell;
                // Rows are recycled, so a cell that was left swiped open is closed again, without
                // animation, before it shows another link.
                sl.close(false, false);
                // Final so the click listeners below capture the link object of this row at bind
                // time.
                final JSONObject link = links.get(position);
                AutofitTextView urlText = (AutofitTextView)holder.cell.findViewById(R.id.linkUrl);
                TextView creationText = (TextView)holder.cell.findViewById(R.id.linkCreation);

                try {
                    // Resets the text size before setting new text, so an autofit cell that shrank
                    // for a long URL in a recycled row starts again from 18dip.
                    urlText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    urlText.setText(link.getString("shorturl"));
                    creationText.setText(link.getString("created"));
                } catch (JSONException e) {
                    ;
                }
                View btn = holder.cell.findViewById(R.id.copyLinkButton);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Puts the "shorturl" value on the clipboard as plain text; a missing
                            // key or any other failure shows the error toast instead.
                            ClipData clip = ClipData.newPlainText("FantaMaster", link.getString("shorturl"));
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(clip);
                            ToastUtils.success(InviteLinksActivity.this, "Link copiato negli appunti").show();
                        } catch (Exception e) {
                            ToastUtils.error(InviteLinksActivity.this, "Errore durante la copia del link").show();
                        }
                    }
                });

                btn = holder.cell.findViewById(R.id.qrCodeButton);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // showQrCode handles its own errors; this catch only covers a failure
                            // to read "shorturl" from the link.
                            showQrCode(link.getString("shorturl"));
                        } catch (Exception e) {
                            ToastUtils.error(InviteLinksActivity.this, "Errore durante la generazione del QR Code").show();
                        }
                    }
                });

                btn = holder.cell.findViewById(R.id.deleteButton);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the row's JSON object so the delete request can send its "id"
                        // together with the league id.
                        confirmDeleteLink(link);
                    }
                });

                btn = holder.cell.findViewById(R.id.shareButton);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Sends the short URL as plain text through ACTION_SEND, wrapped in a
                            // chooser so the user picks the target app each time.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, link.getString("shorturl"));
                            startActivity(Intent.createChooser(sendIntent, "Condividi"));
                            AnalyticsHelper.logEvent("SharedNorvaRaLink");
                        } catch (Exception e) {
                            ToastUtils.error(InviteLinksActivity.this, "Errore durante la condivisione del link").show();
                        }
                    }
                });
            }
        }

        @Override
        public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType comes from getItemViewType, so it is 0 only while links is not empty.
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_invite_links_cell, parent, false);
                SwipeLayout sl = (SwipeLayout)v;
                // In LayDown mode the action views stay in place beneath the cell while the cell's
                // surface slides away to reveal them.
                sl.setShowMode(SwipeLayout.ShowMode.LayDown);
                TextView urlText = (TextView)v.findViewById(R.id.linkUrl);
                TextView label = (TextView)v.findViewById(R.id.linkCreationLabel);
                TextView creationText = (TextView)v.findViewById(R.id.linkCreation);
                urlText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                label.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                creationText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                label = (TextView)v.findViewById(R.id.deleteLabel);
                label.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                label = (TextView)v.findViewById(R.id.shareLabel);
                label.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                return new LinkViewHolder(v);
            }
            else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_invite_links_empty_state, parent, false);
                TextView tv = (TextView)v.findViewById(R.id.emptyStateLabel);
                tv.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                return new LinkViewHolder(v);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether the list is empty, not on position: with an empty
            // list the single row counted by getItemCount becomes the placeholder, and with links
            // present every row is a link.
            if (links.size() == 0) return 1;
            else return 0;
        }

    }

    /**
     * Fetches the league's links and replaces the list contents; it is called once from onCreate.
     */
    private void loadLinks() {
        // Shows a progress dialog whose reference is kept in progressDialog, so the callbacks
        // below can dismiss it when the request ends.
        progressDialog = ProgressDialogs.show(this, "Link di Invito", "Caricamento in corso...", true, false);
        try {
            ApiClient.getInviteLinks(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The response may arrive after the activity is destroyed; returning early
                    // avoids touching its dialogs, toasts and adapter.
                    if (isDestroyed()) return;
                    if (progressDialog != null) progressDialog.dismiss();
                    try {
                        // Each element of "links" is a JSON object from which the adapter reads
                        // "shorturl" and "created", and the delete request reads "id".
                        JSONArray arr = response.getJSONArray("links");
                        // Clears the list first so the server's list fully replaces the old
                        // contents instead of adding to them; an empty array leaves links empty,
                        // and the placeholder row is shown.
                        links.clear();
                        for (int i = 0; i < arr.length(); i++) {
                            links.add(arr.getJSONObject(i));
                        }
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } catch (JSONException e) {}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure with a non-JSON body is passed to the JSON overload with a null
                    // errorResponse; there getString throws, and the catch shows the generic error
                    // message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;
                    if (progressDialog != null) progressDialog.dismiss();
                    try {
                        // Shows the server's "error_message" when the error body holds one, and
                        // otherwise falls through to the generic toast below.
                        ToastUtils.error(InviteLinksActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception ex) {
                        ToastUtils.error(InviteLinksActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

            });
        }
        catch (JSONException e) {
        }
    }

    /**
     * Builds a square QR bitmap of the URL and shows it in a dialog fragment; every failure path
     * ends in the same error toast.
     */
    private void showQrCode(String inviteUrl){

        try {
            // A null or empty URL throws at once, so it reaches the shared catch without trying to
            // build a code.
            if (inviteUrl == null || inviteUrl.length() == 0) throw new Exception();

            // Side length passed to the builder for both width and height, so the bitmap is 240 by
            // 240.
            int qrSize = 240;

            // The code and background colors come from app resources, so they follow whatever
            // R.color.black and R.color.white define.
            int qrCodeColor = ContextCompat.getColor(this, R.color.black);
            int backgroundColor = ContextCompat.getColor(this, R.color.white);

            Bitmap bitmap = QrCodeBuilder.create(inviteUrl)
                    .size(qrSize, qrSize)
                    .colors(qrCodeColor, backgroundColor)
                    .build();

            if (bitmap != null) {
                // The fragment is added through a transaction with the tag "Alert"; a null bitmap
                // is treated like any other failure.
                qrDialog = new LeagueQrDialogFragment(bitmap);
                getSupportFragmentManager().beginTransaction().add(qrDialog, "Alert").commit();
            } else {
                throw new Exception();
            }
        }

        catch (Exception e){
            ToastUtils.error(InviteLinksActivity.this, "Errore durante la generazione del QR Code").show();
        }

    }

    /**
     * Asks for confirmation, then requests a new link; the dialog text warns that the server then
     * drops the previous link, and the list is rebuilt from the server's response.
     */
    private void confirmCreateLink() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Link di Invito")
                .setMessage("Sei sicuro di voler creare un nuovo link? Il link precedente verra' eliminato e non sara' piu' valido")
                .setPositiveButton("SI!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Overwrites progressDialog, so the callbacks of this request dismiss this
                        // dialog.
                        progressDialog = ProgressDialogs.show(InviteLinksActivity.this, "Link di Invito", "Creazione in corso...", true, false);
                        try {
                            ApiClient.createInviteLink(league.getLong("id"), new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    if (isDestroyed()) return;
                                    if (progressDialog != null) progressDialog.dismiss();
                                    try {
                                        // The create response holds the whole updated list, not
                                        // only the new link, so the same clear-and-refill step is
                                        // used as in loadLinks.
                                        JSONArray arr = response.getJSONArray("links");
                                        links.clear();
                                        for (int i = 0; i < arr.length(); i++) {
                                            links.add(arr.getJSONObject(i));
                                        }
                                        if (adapter != null) adapter.notifyDataSetChanged();
                                        ToastUtils.success(InviteLinksActivity.this, "Link creato con successo").show();
                                        AnalyticsHelper.logEvent("CreatedNorvaRaLink");
                                    } catch (JSONException e) {}
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    // Same delegation as in loadLinks: a non-JSON error body leads
                                    // to the generic message.
                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    if (isDestroyed()) return;
                                    if (progressDialog != null) progressDialog.dismiss();
                                    try {
                                        ToastUtils.error(InviteLinksActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                    }
                                    catch (Exception ex) {
                                        ToastUtils.error(InviteLinksActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                    }
                                }

                            });
                        }
                        catch (JSONException e) {
                        }

                    }})
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }}).create();
        // The dialog's buttons exist only once it is shown, so they are colored in the show
        // listener; the null checks cover the neutral button, which this dialog never defines.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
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
                }
                catch (Exception ex) {;}
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation, then deletes the given link and rebuilds the list from the server's
     * answer.
     */
    private void confirmDeleteLink(final JSONObject link) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Link di Invito")
                .setMessage("Sei sicuro di voler eliminare questo link? Il link verra' eliminato e non sara' piu' valido")
                .setPositiveButton("SI!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Overwrites progressDialog, so the callbacks of this request dismiss this
                        // dialog.
                        progressDialog = ProgressDialogs.show(InviteLinksActivity.this, "Link di Invito", "Cancellazione in corso...", true, false);
                        try {
                            // Sends both ids; if either "id" cannot be read as a long, the request
                            // is never sent.
                            ApiClient.deleteInviteLink(league.getLong("id"), link.getLong("id"), new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    if (isDestroyed()) return;
                                    if (progressDialog != null) progressDialog.dismiss();
                                    try {
                                        // The delete response carries the remaining links, so the
                                        // row disappears through a full refill and
                                        // notifyDataSetChanged rather than a single removal.
                                        JSONArray arr = response.getJSONArray("links");
                                        links.clear();
                                        for (int i = 0; i < arr.length(); i++) {
                                            links.add(arr.getJSONObject(i));
                                        }
                                        if (adapter != null) adapter.notifyDataSetChanged();
                                        ToastUtils.success(InviteLinksActivity.this, "Link eliminato con successo").show();
                                    } catch (JSONException e) {}
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    // Same delegation as the other requests: a null errorResponse
                                    // makes the handler show the generic error toast.
                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    if (isDestroyed()) return;
                                    if (progressDialog != null) progressDialog.dismiss();
                                    try {
                                        ToastUtils.error(InviteLinksActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                    }
                                    catch (Exception ex) {
                                        ToastUtils.error(InviteLinksActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                    }
                                }

                            });
                        }
                        catch (JSONException e) {
                        }

                    }})
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }}).create();
        // Button colors are set the same way as in confirmCreateLink, after the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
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
                }
                catch (Exception ex) {;}
            }
        });
        dialog.show();
    }

}
