/*
 * Shows a bottom sheet with a single button that creates an invite link for a league. Tapping the
 * button sends a create request through ApiClient with the league's "id" while a progress dialog
 * is showing. On success it shows a toast, logs an analytics event, closes the sheet and then
 * calls the listener. showSheet must run first, because it stores the BottomSheetLayout that
 * dismissSheet later closes. On failure the server's "error_message" (or a generic message) is
 * shown as a toast and the sheet stays open.
 */
package norvara;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;

import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

public class InviteLinkCreator {

    /**
     * Told once a link has been created, after the sheet has been closed.
     */
    public interface Callback {
        void onFinished();
    }


    /**
     * Set by the caller after construction; while it is null, a successful creation only closes
     * the sheet.
     */
    public Callback listener = null;
    private AppCompatActivity activity;
    private JSONObject league;

    /**
     * Assigned by showSheet; while it is null, dismissSheet does nothing.
     */
    private BottomSheetLayout sheet = null;
    /**
     * Kept in a field so that both response callbacks and the outer catch can close the same
     * dialog.
     */
    private Dialog progressDialog;

    public InviteLinkCreator(AppCompatActivity activity, JSONObject league) {
        this.activity = activity;

        try {
            this.league = league;
        } catch (Exception e) {
            /* Ignore */
        }
    }

    /**
     * Closes the sheet before notifying, so the listener runs with the sheet already gone.
     */
    private void onLinkCreated() {
        try {
            dismissSheet();
            if(listener != null) {
                listener.onFinished();
            }
        } catch (Exception e) {
            /* Ignore */
        }
    }

    private void createLink() {
        try {
            if(activity == null || activity.isDestroyed()) return;

            progressDialog = ProgressDialogs.show(activity, "Link di Invito", "Creazione in corso...", true, false);
            // league.getLong("id") throws if the league has no numeric "id"; the catch below then
            // closes the progress dialog that was just shown, and no request is made.
            ApiClient.createInviteLink(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // loopj calls this overload when the body is not JSON; forwarding with a null
                    // errorResponse sends it down the JSON path, where getString on null throws
                    // and the generic message is shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The response arrives asynchronously, so the activity may have finished
                    // meanwhile; in that case nothing is shown.
                    if(activity.isDestroyed()) return;

                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    try {
                        // Uses the server's "error_message" when the error body has one; a null
                        // body or a missing key falls through to the generic toast.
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

                    ToastUtils.success(activity, "Link creato con successo").show();
                    AnalyticsHelper.logEvent("CreatedNorvaRaLink");

                    onLinkCreated();
                }
            });
        } catch (Exception e) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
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

    public void showSheet() {
        try {
            if(activity == null || activity.isDestroyed()) return;

            // The activity layout must contain a BottomSheetLayout with this id; if it is missing,
            // sheet is null, the call to showWithSheetView throws, and the catch hides the
            // failure, so nothing is shown.
            sheet = activity.findViewById(R.id.bottomsheet);

            LayoutInflater inflater = LayoutInflater.from(activity);
            // Passing the sheet as parent with attachToRoot false gives the view layout params
            // from the sheet without adding it; showWithSheetView then displays it.
            View view = inflater.inflate(R.layout.league_members_invitation_creator_layout, sheet, false /* attachToRoot */ );

            sheet.showWithSheetView(view);

            Button createButton = view.findViewById(R.id.buttonCreateLink);

            // If the layout has no such button, the sheet opens but offers no way to create a
            // link.
            if (createButton != null) {
                createButton.setClickable(true);
                createButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createLink();
                    }
                });
            }
        } catch (Exception e) {
            /* Ignore */
        }
    }

}
