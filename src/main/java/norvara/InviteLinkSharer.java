/*
 * Shows a bottom sheet for a league's invite link: it displays the first entry of the links array
 * and has buttons to create a replacement, delete it, copy it, show it as a QR code or share it.
 * Create and delete each ask for confirmation in an AlertDialog first. They then call ApiClient
 * with the league "id" (plus the link "id" for delete), and on success replace the links field
 * with the response's "links" array. After a create the sheet stays open and its text is
 * refreshed; after a delete the sheet closes and the listener is called. showSheet must run before
 * anything else, because it sets the sheet and the two TextViews that updateLinkViews writes to.
 */
package norvara;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.LeagueQrDialogFragment;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;

import qrcode.QrCodeBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

public class InviteLinkSharer {

    /**
     * Called only after a successful delete, through finishAndNotify; creating a link does not
     * trigger it.
     */
    public interface Callback {
        void onFinished();
    }

    public Callback listener = null;
    private AppCompatActivity activity;
    private JSONObject league;
    /**
     * Only the element at index 0 is ever read: the text views and every button act on that first
     * link. It is replaced by each successful create or delete response.
     */
    private JSONArray links;

    private BottomSheetLayout sheet = null;
    private Dialog progressDialog;
    /**
     * Replaced each time a QR code is requested.
     */
    private LeagueQrDialogFragment qrFragment;

    /**
     * Bound in showSheet; until then updateLinkViews returns without doing anything.
     */
    private TextView linkView = null;
    private TextView creationView = null;

    public InviteLinkSharer(AppCompatActivity activity, JSONObject league, JSONArray links) {
        this.activity = activity;

        try {
            this.league = league;
            this.links = links;
        } catch (Exception e) {
             /* Ignore */
        }
    }

    /**
     * Closes the sheet before notifying, so the listener sees it already dismissed.
     */
    private void finishAndNotify() {
        try {
            dismissSheet();
            if(listener != null) {
                listener.onFinished();
            }
        } catch (Exception e) {
            /* Ignore */
        }
    }

    /**
     * Fills the two labels from the first link. For example, [{"shorturl":"s","created":"c"}]
     * gives "s" and "Creato il c". An empty or null array gives "-" in both; a missing shorturl
     * gives "-"; a missing or empty created gives "-".
     */
    private void updateLinkViews() {
        try {
            if(linkView == null || creationView == null) return;
            if(links == null || links.length() == 0) {
                linkView.setText("-");
                creationView.setText("-");
                return;
            }

            JSONObject link = links.getJSONObject(0);
            linkView.setText(link.optString("shorturl", "-"));

            String created = link.optString("created", "");
            if(!created.isEmpty()) {
                creationView.setText("Creato il " + created);
            } else {
                creationView.setText("-");
            }
        } catch (Exception e) {
            /* Ignore */
        }
    }

    /**
     * Puts the given text on the system clipboard as plain text and confirms with a toast; any
     * failure, including empty input, ends in the error toast.
     */
    private void copyLink(String linkToCopy) {
        try {
            if(activity == null || activity.isDestroyed()) return;

            // Throwing here sends null or empty input into the catch, so it gets the same error
            // toast as a clipboard failure.
            if(linkToCopy == null || linkToCopy.length() == 0) throw new Exception();

            ClipData clip = ClipData.newPlainText("FantaMaster", linkToCopy);
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(clip);

            ToastUtils.success(activity, "Link copiato negli appunti").show();
        } catch (Exception e) {
            ToastUtils.error(activity, "Errore durante la copia del link").show();
        }
    }

    /**
     * Nothing is sent until the user presses the positive button; the negative button only closes
     * the dialog.
     */
    private void confirmCreate() {
        if(activity == null || activity.isDestroyed()) return;

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Link di Invito")
                .setMessage("Sei sicuro di voler creare un nuovo link? Il link precedente verra' eliminato e non sara' piu' valido")
                .setPositiveButton("SI!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The progress dialog is shown before the league id is read, so it is
                        // visible while the request is running.
                        progressDialog = ProgressDialogs.show(activity, "Link di Invito", "Creazione in corso...", true, false);
                        try {
                            ApiClient.createInviteLink(league.getLong("id"), new JsonHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    // Non-JSON failure bodies are turned into the JSONObject
                                    // overload with a null body, so they get the generic message.
                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                    // A JSON array error body is dropped the same way, so every
                                    // failure kind ends in one handler.
                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    // The callback is asynchronous; if the activity has finished
                                    // meanwhile, nothing is touched.
                                    if(activity.isDestroyed()) return;

                                    if(progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    try {
                                        // A null body or a body without "error_message" throws,
                                        // which switches to the generic message.
                                        ToastUtils.normal(activity, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        ToastUtils.normal(activity, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    if(activity.isDestroyed()) return;

                                    if(progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    try {
                                        // If the response has no "links" array, getJSONArray
                                        // throws, and the catch leaves links, the labels and the
                                        // sheet as they were, with no toast.
                                        JSONArray linksArray = response.getJSONArray("links");
                                        links = linksArray;

                                        // Refreshes the still-open sheet so it shows the new first
                                        // link; the listener is not called after a create.
                                        updateLinkViews();

                                        ToastUtils.success(activity, "Link creato con successo").show();
                                        AnalyticsHelper.logEvent("CreatedNorvaRaLink");
                                    } catch (JSONException e) {
                                        // do nothing
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // do nothing
                        }
                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        // The button colours are set in the show listener, because AlertDialog.getButton returns
        // the buttons only once the dialog has been created; a button that does not exist (here
        // the neutral one) comes back null and is skipped.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    TextView p = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView n = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    TextView u = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

                    if(p != null) p.setTextColor(Color.parseColor("#090c65"));
                    if(n != null) n.setTextColor(Color.parseColor("#FF0040"));
                    if(u != null) u.setTextColor(Color.parseColor("#090c65"));
                } catch (Exception e) {
                    // do nothing
                }
            }
        });

        dialog.show();
    }

    /**
     * link is the first entry of links, passed in by the delete button; its "id" and the league
     * "id" identify what to delete.
     */
    private void confirmDelete(final JSONObject link) {
        if(activity == null || activity.isDestroyed()) return;

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Link di Invito")
                .setMessage("Sei sicuro di voler eliminare questo link? Il link verra' eliminato e non sara' piu' valido")
                .setPositiveButton("SI!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Same flow as create: the progress dialog first, then the request, and
                        // both callbacks close the dialog.
                        progressDialog = ProgressDialogs.show(activity, "Link di Invito", "Cancellazione in corso...", true, false);
                        try {
                            ApiClient.deleteInviteLink(league.getLong("id"), link.getLong("id"), new JsonHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    // If the activity has finished, the callback returns at once,
                                    // so no toast is shown.
                                    if(activity.isDestroyed()) return;

                                    if(progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    try {
                                        ToastUtils.normal(activity, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        ToastUtils.normal(activity, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    if(activity.isDestroyed()) return;

                                    if(progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    try {
                                        // Stores the remaining links but does not refresh the
                                        // labels, since the sheet is closed right after. A missing
                                        // "links" key throws before the toast, so the sheet stays
                                        // open and the listener is not called.
                                        links = response.getJSONArray("links");

                                        ToastUtils.success(activity, "Link eliminato con successo").show();
                                        finishAndNotify();
                                    } catch (JSONException e) {
                                         // do nothing
                                    }
                                }
                            });
                        } catch (JSONException e) {
                             // do nothing
                        }
                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    TextView p = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView n = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    TextView u = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

                    if(p != null) p.setTextColor(Color.parseColor("#090c65"));
                    if(n != null) n.setTextColor(Color.parseColor("#FF0040"));
                    if(u != null) u.setTextColor(Color.parseColor("#090c65"));
                } catch (Exception e) {
                    // do nothing
                }
            }
        });

        dialog.show();
    }

    /**
     * Encodes the given text as a 240 by 240 QR bitmap in the black and white colour resources,
     * then shows it in a LeagueQrDialogFragment. Empty text, a null bitmap or any exception ends
     * in the error toast.
     */
    private void showQrCode(String linkToShare) {
        try {
            if(activity == null || activity.isDestroyed()) return;

            if(linkToShare == null || linkToShare.length() == 0) throw new Exception();

            int blackColor = ContextCompat.getColor(activity, R.color.black);
            int whiteColor = ContextCompat.getColor(activity, R.color.white);

            Bitmap bitmap = QrCodeBuilder.create(linkToShare)
                    .size(240,240)
                    .colors(blackColor,whiteColor)
                    .build();

            // Turns a failed build into the common error path instead of passing a null bitmap to
            // the fragment.
            if(bitmap == null) throw new Exception();

            FragmentTransaction ft;
            ft = activity.getSupportFragmentManager().beginTransaction();

            qrFragment = new LeagueQrDialogFragment(bitmap);
            // The fragment is added with no container view, under the tag "Alert".
            ft.add(qrFragment, "Alert");
            ft.commit();
        } catch (Exception e) {
            ToastUtils.error(activity, "Errore durante la generazione del QR Code").show();
        }
    }

    /**
     * Opens the system chooser with a plain-text ACTION_SEND carrying the link. The analytics
     * event is logged only if startActivity returns without throwing.
     */
    private void shareLink(String linkToShare) {
        try {
            if(activity == null || activity.isDestroyed()) return;

            if(linkToShare == null || linkToShare.length() == 0) throw new Exception();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, linkToShare);

            Intent shareIntent = Intent.createChooser(sendIntent, "Condividi");
            activity.startActivity(shareIntent);
            AnalyticsHelper.logEvent("SharedNorvaRaLink");
        } catch (Exception e) {
            ToastUtils.error(activity, "Errore durante la condivisione del link").show();
        }
    }

    public void dismissSheet() {
        try {
            if(sheet != null) {
                sheet.dismissSheet();
            }
        } catch (Exception e) {
            /* Ignore */
        }
    }

    /**
     * Binds the two labels, fills them from the current links, and wires up five buttons; any
     * button missing from the layout is skipped. Any exception stops the setup silently.
     */
    public void showSheet() {
        try {
            if(activity == null || activity.isDestroyed()) return;

            // Requires a BottomSheetLayout with this id in the activity layout, as
            // InviteLinkCreator does.
            sheet = activity.findViewById(R.id.bottomsheet);

            LayoutInflater inflater = LayoutInflater.from(activity);
            // attachToRoot is false because showWithSheetView adds the view to the sheet itself.
            View view = inflater.inflate(R.layout.league_members_invitation_sharer_layout, sheet, false /* attachToRoot */ );

            sheet.showWithSheetView(view);

            linkView = view.findViewById(R.id.textLink);
            creationView = view.findViewById(R.id.textCreation);
            // Called after both TextViews have been looked up; otherwise it would return early
            // because of its null check.
            updateLinkViews();

            Button createButton = view.findViewById(R.id.buttonCreate);
            if (createButton != null) {
                createButton.setClickable(true);
                createButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmCreate();
                    }
                });
            }

            Button deleteButton = view.findViewById(R.id.buttonDelete);
            if (deleteButton != null) {
                deleteButton.setClickable(true);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // links is read when the button is clicked, not when it is bound, so
                            // after a create each button acts on the newly created first link.
                            if(links == null || links.length() == 0) return;

                            confirmDelete(links.getJSONObject(0));
                        } catch (Exception e) {
                            /* Ignore */
                        }
                    }
                });
            }

            Button copyButton = view.findViewById(R.id.buttonCopy);
            if (copyButton != null) {
                copyButton.setClickable(true);
                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(links == null || links.length() == 0) return;

                            JSONObject link = links.getJSONObject(0);
                            // The empty default makes copyLink show its error toast when the link
                            // has no "shorturl".
                            copyLink(link.optString("shorturl", ""));
                        } catch (Exception e) {
                            /* Ignore */
                        }
                    }
                });
            }

            Button qrButton = view.findViewById(R.id.buttonQR);
            if (qrButton != null) {
                qrButton.setClickable(true);
                qrButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(links == null || links.length() == 0) return;

                            JSONObject link = links.getJSONObject(0);
                            // As with copy, a missing "shorturl" becomes an empty string, which
                            // showQrCode reports as an error.
                            showQrCode(link.optString("shorturl", ""));
                        } catch (Exception e) {
                            /* Ignore */
                        }
                    }
                });
            }

            Button shareButton = view.findViewById(R.id.buttonShare);
            if (shareButton != null) {
                shareButton.setClickable(true);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(links == null || links.length() == 0) return;

                            JSONObject link = links.getJSONObject(0);
                            // A missing "shorturl" reaches shareLink as an empty string and ends
                            // in its error toast instead of sharing empty text.
                            shareLink(link.optString("shorturl", ""));
                        } catch (Exception e) {
                            /* Ignore */
                        }
                    }
                });
            }
        } catch (Exception e) {
            /* Ignore */
        }
    }

}
