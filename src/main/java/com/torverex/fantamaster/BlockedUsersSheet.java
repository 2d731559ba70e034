/*
 * Bottom sheet that lists the accounts blocked by the signed-in user, blocks a new one by email
 * and unblocks one from its row. show() must run first, because it inflates the sheet and binds
 * the empty view and the RecyclerView that refreshList() later toggles; it then starts
 * loadBlockedUsers(). Every server call goes through ApiClient with the session auth token and
 * shares the single loadingDialog field, which each call replaces and its handlers dismiss. A
 * successful block or unblock does not edit the list locally; it reloads it from the server, and
 * each reload replaces blockedUsers and rebuilds the adapter.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedUsersSheet {

    /**
     * Most recently shown progress dialog; each request assigns it before starting, and its
     * handlers dismiss whatever this field holds when they run.
     */
    private Dialog loadingDialog = null;

    private AppCompatActivity activity = null;
    private BottomSheetLayout bottomSheet = null;

    /**
     * Rows read by the adapter, one JSON object per blocked account with the "blocked" and "email"
     * keys used by the row binding; a successful load replaces it with a new list.
     */
    private List<JSONObject> blockedUsers = new ArrayList<>();

    /**
     * This field and emptyView stay null until show() binds them, so refreshList() only has an
     * effect after show().
     */
    private RecyclerView blockedList = null;
    private TextView emptyView = null;

    private BlockedUsersAdapter adapter = null;

    /**
     * Stores the host activity only; no view is looked up or inflated until show().
     */
    public BlockedUsersSheet(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds the block dialog in code, with two email fields stacked vertically in a LinearLayout
     * and no XML layout; any exception while building or showing it is ignored, so nothing
     * appears.
     */
    private void showAddBlockedUserDialog() {
        try {
            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(activity);
            dialog_builder.setTitle("Blocca Utente");
            dialog_builder.setMessage(null);

            LinearLayout dialog_layout = new LinearLayout(activity);
            dialog_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            dialog_layout.setOrientation(LinearLayout.VERTICAL);

            EditText editText_email = new EditText(activity);
            editText_email.setHint("Inserisci l'email da bloccare");
            editText_email.setText("");
            editText_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText_email.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            editText_email.setTextColor(ContextCompat.getColor(activity, R.color.darkfmblue));
            editText_email.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            editText_email.setHintTextColor(ContextCompat.getColor(activity, R.color.bluegrey));
            LinearLayout.LayoutParams editText_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            editText_email.setLayoutParams(editText_params);
            dialog_layout.addView(editText_email);

            EditText editText_email_confirm = new EditText(activity);
            editText_email_confirm.setHint("Ripeti l'email da bloccare");
            editText_email_confirm.setText("");
            editText_email_confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText_email_confirm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            editText_email_confirm.setTextColor(ContextCompat.getColor(activity, R.color.darkfmblue));
            editText_email_confirm.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            editText_email_confirm.setHintTextColor(ContextCompat.getColor(activity, R.color.bluegrey));
            LinearLayout.LayoutParams editText_confirm_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            editText_email_confirm.setLayoutParams(editText_confirm_params);
            dialog_layout.addView(editText_email_confirm);

            dialog_builder.setView(dialog_layout);

            dialog_builder.setPositiveButton("CONFERMA", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (editText_email.getText().toString().trim().length() == 0) {
                        ToastUtils.error(activity, "L'email non puo' essere vuota", Toast.LENGTH_SHORT).show();
                    }
                    else if (!AppUtils.isValidEmail(editText_email.getText().toString())) {
                        ToastUtils.error(activity, "L'email inserita non e' valida", Toast.LENGTH_SHORT).show();
                    }
                    else if (!editText_email.getText().toString().equalsIgnoreCase(editText_email_confirm.getText().toString())) {
                        ToastUtils.error(activity, "Le email non combaciano", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The untrimmed text of the first field is what gets sent.
                        String email = editText_email.getText().toString();
                        blockUser(email);
                    }
                }
            });
            dialog_builder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            // create() is used instead of the builder's show() so the dialog reference exists for
            // the listener, and the buttons are recolored in onShow because they only exist once
            // the dialog is shown.
            final AlertDialog dialog = dialog_builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (positive != null)
                            positive.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                        if (negative != null)
                            negative.setTextColor(ContextCompat.getColor(activity, R.color.red));
                    }
                    catch (Exception ignore) {}
                }
            });

            dialog.show();
        }
        catch (Exception ignore) {}
    }

    /**
     * A null or empty entry is ignored; an entry without "email" yields "", which unblockUser()
     * then rejects without any request.
     */
    private void unblockEntry(JSONObject entry) {
        try {
            if (entry == null || entry.length() == 0)
                return;
            String email = entry.optString("email", "");
            unblockUser(email);
        }
        catch (Exception ignore) {}
    }

    /**
     * Fetches the blocked list and, on success, rebuilds the rows; the progress dialog is
     * dismissed in both outcomes unless the activity was destroyed first.
     */
    private void loadBlockedUsers() {
        try {
            loadingDialog = ProgressDialogs.show(activity, "Utenti Bloccati", "Caricamento in corso...", true, false);

            ApiClient.getBlockedUsers(SessionManager.getInstance().getAuthToken(), new JsonHttpResponseHandler() {
                // A failure with a plain-text body is forwarded to the JSON overload with a null
                // response, so response.getString throws there and the generic error toast is
                // shown.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // If the activity is destroyed, the handler returns before touching any UI,
                    // leaving the dialog as it is.
                    if (activity.isDestroyed())
                        return;
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    try {
                        // The server's "error_message" is shown when the body carries one; a
                        // missing key or a null body falls through to the generic message.
                        String error_message = response.getString("error_message");
                        ToastUtils.error(activity, error_message, Toast.LENGTH_LONG).show();
                    }
                    catch (Exception ex) {
                        ToastUtils.error(activity, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (activity.isDestroyed())
                        return;

                    try {
                        // A new list replaces the old one; if "blocked" is absent the list stays
                        // empty and the empty view shows, and if an element fails to parse, the
                        // rows read before it are kept.
                        blockedUsers = new ArrayList<>();
                        JSONArray blocked = response.optJSONArray("blocked");
                        if (blocked != null) {
                            for (int i = 0; i < blocked.length(); i++)
                                blockedUsers.add(blocked.getJSONObject(i));
                        }
                    }
                    catch (JSONException ignore) {}

                    if (loadingDialog != null)
                        loadingDialog.dismiss();

                    // Runs after the dialog is dismissed, even when parsing failed partway, so the
                    // view always matches whatever ended up in blockedUsers.
                    refreshList();
                }
            });
        }
        catch (Exception ignore) {}
    }

    /**
     * Sends a block request for the given email; null or empty input returns before any dialog or
     * request.
     */
    private void blockUser(String email) {
        try {
            if (email == null || email.isEmpty())
                return;

            loadingDialog = ProgressDialogs.show(activity, "Utenti Bloccati", "Operazione in corso...", true, false);

            ApiClient.blockUser(SessionManager.getInstance().getAuthToken(), email, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    if (activity.isDestroyed())
                        return;
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    try {
                        String error_message = response.getString("error_message");
                        ToastUtils.error(activity, error_message, Toast.LENGTH_LONG).show();
                    }
                    catch (Exception ex) {
                        ToastUtils.error(activity, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (activity.isDestroyed())
                        return;
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    ToastUtils.success(activity, "Utente Bloccato", Toast.LENGTH_LONG).show();
                    // Reloads from the server instead of inserting locally, so the new row shows
                    // the server's own fields; the reload opens its own progress dialog.
                    loadBlockedUsers();
                }
            });
        }
        catch (Exception ignore) {}
    }

    /**
     * Mirror of blockUser() for removal, with the same error handling and the same reload on
     * success.
     */
    private void unblockUser(String email) {
        try {
            if (email == null || email.isEmpty())
                return;

            loadingDialog = ProgressDialogs.show(activity, "Utenti Bloccati", "Operazione in corso...", true, false);

            ApiClient.unblockUser(SessionManager.getInstance().getAuthToken(), email, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    if (activity.isDestroyed())
                        return;
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    try {
                        String error_message = response.getString("error_message");
                        ToastUtils.error(activity, error_message, Toast.LENGTH_LONG).show();
                    }
                    catch (Exception ex) {
                        ToastUtils.error(activity, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (activity.isDestroyed())
                        return;
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    ToastUtils.success(activity, "Utente Sbloccato", Toast.LENGTH_LONG).show();
                    // The unblocked row disappears only when this reload returns.
                    loadBlockedUsers();
                }
            });
        }
        catch (Exception ignore) {}
    }

    /**
     * Either shows the empty text and hides the list, or hides the text and attaches a brand-new
     * adapter instead of notifying the old one. INVISIBLE keeps both views' space in the layout.
     */
    private void refreshList() {
        try {
            // Exceptions here are ignored, which covers a call made before show() has bound the
            // views.
            if (blockedUsers.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                blockedList.setVisibility(View.INVISIBLE);
            }
            else {
                emptyView.setVisibility(View.INVISIBLE);

                adapter = new BlockedUsersAdapter();
                blockedList.setAdapter(adapter);
                blockedList.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ignore) {}
    }

    /**
     * Opens the sheet and starts the first load. Views must be bound before loadBlockedUsers()
     * runs, since its callback calls refreshList(), which uses emptyView and blockedList.
     */
    public void show() {

        try {
            bottomSheet = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
            // Sets how far the sheet opens in its peek state, 640 dp converted to pixels.
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(640));

            // Inflated against the sheet for layout params but not attached (false);
            // showWithSheetView attaches it.
            View bottomSheetView = LayoutInflater.from(activity).inflate(R.layout.account_blocked_users_view, bottomSheet, false);
            bottomSheet.showWithSheetView(bottomSheetView);

            TextView textAdd = (TextView) bottomSheetView.findViewById(R.id.text_add_blocked_user);
            textAdd.setClickable(true);
            textAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddBlockedUserDialog();
                }
            });

            emptyView = (TextView) bottomSheetView.findViewById(R.id.textEmpty);
            // Both the empty text and the list start hidden, so neither shows until the first load
            // decides which one to reveal.
            emptyView.setVisibility(View.INVISIBLE);

            blockedList = (RecyclerView) bottomSheetView.findViewById(R.id.blockedList);
            blockedList.setHasFixedSize(true);
            blockedList.setVerticalScrollBarEnabled(false);
            blockedList.setLayoutManager(new LinearLayoutManager(activity));
            blockedList.setScrollbarFadingEnabled(true);
            blockedList.setVisibility(View.INVISIBLE);

            // This first adapter reads whatever blockedUsers already holds, yet the list stays
            // invisible until refreshList() runs.
            adapter = new BlockedUsersAdapter();
            blockedList.setAdapter(adapter);

            loadBlockedUsers();
        }
        catch (Exception ignore) {}
    }

    /**
     * Reads the outer blockedUsers field on every call, so a list replaced by a load is picked up
     * by the next adapter.
     */
    private class BlockedUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * One row: the "blocked" value as title, the email, and a tappable area that unblocks that
         * row's entry.
         */
        public class BlockedUserViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView = null;
            private TextView emailView = null;

            private LinearLayout deleteLayout = null;

            public BlockedUserViewHolder(View view) {
                super(view);

                titleView = view.findViewById(R.id.textTitle);
                emailView = view.findViewById(R.id.textEmail);

                deleteLayout = view.findViewById(R.id.layoutDelete);
            }

            /**
             * A recycled holder still has the previous row's text and click listener; clearing
             * first means a null or empty entry leaves a blank row that does nothing on tap.
             */
            private void clearViews() {
                try {
                    titleView.setText("");
                    emailView.setText("");

                    deleteLayout.setClickable(false);
                    deleteLayout.setOnClickListener(null);
                }
                catch (Exception ignore) {}
            }

            /**
             * Missing keys show as a single space rather than an empty string.
             */
            public void bind(JSONObject entry) {
                try {
                    clearViews();

                    if (entry == null || entry.length() == 0)
                        return;

                    titleView.setText(entry.optString("blocked", " "));
                    emailView.setText(entry.optString("email", " "));

                    deleteLayout.setClickable(true);
                    deleteLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener captures this entry, so a tap sends that row's email
                            // even if the list is reloaded later.
                            unblockEntry(entry);
                        }
                    });
                }
                catch (Exception ignore) {}
            }
        }

        /**
         * Returns null for an empty list; an out-of-range position throws inside the try and also
         * returns null.
         */
        public JSONObject getItem(int position) {
            try {
                if (blockedUsers == null || blockedUsers.size() == 0)
                    return null;

                return blockedUsers.get(position);
            }
            catch (Exception ignore) {}

            return null;
        }

        @Override
        public int getItemCount() {
            // Size of the current list; bind calls use the same list, so positions stay in range.
            return blockedUsers.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates BlockedUserViewHolder; errors
            // while binding are ignored.
            try {
                ((BlockedUserViewHolder) holder).bind(getItem(position));
            }
            catch (Exception ignore) {}
        }

        /**
         * There is a single view type, and every row inflates account_blocked_user_list_item
         * without attaching it to the parent.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            BlockedUserViewHolder holder = null;

            try {
                View item_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_blocked_user_list_item, parent, false);
                holder = new BlockedUserViewHolder(item_view);
            }
            catch (Exception ignore) {}

            return holder;
        }
    }
}
