/*
 * Shows a bottom sheet that lists the users the current user has blocked in chat, loads them from
 * the server and lets each one be unblocked with a tap. show() inflates the sheet, sets up the
 * RecyclerView and starts the load. The response fills blockedUsers, which the inner adapter reads
 * directly, and refreshList() then shows either the list or the empty label. A row's button calls
 * unblockUser() with that row's position, and on success the entry is removed and listChanged is
 * set. When the sheet is dismissed, the listener hears onChanged() only if an unblock has
 * succeeded, and the dismiss callback is then unregistered.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.JsonHttpResponseHandler;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import cz.msebera.android.httpclient.Header;

import com.flipboard.bottomsheet.OnSheetDismissedListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import toast.ToastUtils;

public class BlockedUsersSheet2 {

    /**
     * Callback for the owner of the sheet. It is told on dismissal when at least one unblock has
     * succeeded since this object was created.
     */
    public interface BlockedUsersListener {
        void onChanged();
    }

    /**
     * Set by the caller and may stay null; every use checks it first.
     */
    public BlockedUsersListener listener = null;

    private AppCompatActivity activity = null;
    private BottomSheetLayout bottomSheet = null;
    /**
     * Server rows, one JSONObject per blocked user. The adapter keeps no copy and reads this field
     * on every call, so when loadBlockedUsers swaps in a new list, notifyDataSetChanged is the
     * only update the adapter needs.
     */
    private List<JSONObject> blockedUsers = null;
    /**
     * Becomes true after a successful unblock. It is reset to false only in the constructor and is
     * read only when the sheet is dismissed.
     */
    private boolean listChanged = false;
    private TextView emptyLabel = null;
    private RecyclerView userList = null;
    private BlockedUsersAdapter adapter = null;
    /**
     * Holds the progress dialog shown last, whether by the load or by an unblock. The response
     * callbacks dismiss it through this field.
     */
    private Dialog progressDialog = null;

    /**
     * Registered in show() on the shared BottomSheetLayout. It reports changes and then removes
     * itself through closeSheet(), so a later dismissal of the same layout doesn't reach this
     * object.
     */
    private OnSheetDismissedListener sheetCallback = new OnSheetDismissedListener() {
        @Override
        public void onDismissed(BottomSheetLayout sheet) {
            try {
                if (listChanged && (listener != null)) {
                    listener.onChanged();
                }
                closeSheet();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Only stores the activity and starts with an empty list. Nothing is inflated until show()
     * runs.
     */
    public BlockedUsersSheet2(AppCompatActivity activity) {
        this.activity = activity;
        blockedUsers = new ArrayList<>();
        listChanged = false;
    }

    private void loadBlockedUsers() {
        try {
            progressDialog = ProgressDialogs.show(activity, "Chat", "Caricamento in corso...", true, false);
            ApiClient.getChatBlocked(new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Bodies that aren't JSON arrive here. Forwarding null to the JSON overload
                    // makes getString throw there, so the user sees the generic error message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int httpCode, Header[] httpHeaders, Throwable throwable, JSONObject jsonObject) {
                    // A response can arrive after the activity is gone. Returning early keeps the
                    // callback away from its views and dialogs.
                    if (activity.isDestroyed()) {
                        return;
                    }
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        // Shows the server's error_message when the body has one. A missing key or
                        // a null body falls to the catch, which shows the generic text.
                        String message = jsonObject.getString("error_message");
                        ToastUtils.normal(activity, message, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        String errorMsg = "Siamo spiacenti ma si e' verificato un errore";
                        ToastUtils.normal(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(int httpCode, Header[] httpHeaders, JSONObject jsonObject) {
                    if (activity.isDestroyed()) {
                        return;
                    }
                    try {
                        blockedUsers.clear();
                        // A fresh list replaces the field. A missing or null "blocked" key leaves
                        // it empty, so {"blocked": []} and {} both end with zero rows and the
                        // empty label.
                        blockedUsers = new ArrayList<>();
                        if (jsonObject.has("blocked") && !jsonObject.isNull("blocked")) {
                            JSONArray users = jsonObject.getJSONArray("blocked");
                            if (users.length() > 0) {
                                for (int index = 0; index < users.length(); index += 1) {
                                    JSONObject user = users.getJSONObject(index);
                                    blockedUsers.add(user);
                                }
                            }
                        }
                        refreshList();
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Tells the adapter to rebind, then shows exactly one of the list and the empty label
     * depending on whether blockedUsers has rows. It needs emptyLabel and userList, which show()
     * sets.
     */
    private void refreshList() {
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ((blockedUsers == null) || (blockedUsers.isEmpty())) {
                emptyLabel.setVisibility(View.VISIBLE);
                userList.setVisibility(View.GONE);
            } else {
                emptyLabel.setVisibility(View.GONE);
                userList.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * index is the adapter position captured when the row was bound. The id read from that row (0
     * when id is missing) is sent to the server, and the row at that index is removed only after
     * the server confirms.
     */
    private void unblockUser(int index) {
        try {
            if ((blockedUsers == null) || blockedUsers.isEmpty()) {
                return;
            }
            JSONObject user = blockedUsers.get(index);
            int userId = user.optInt("id", 0);
            progressDialog = ProgressDialogs.show(activity, "Chat", "Operazione in corso...", true, false);
            ApiClient.removeBlockedUser(String.valueOf(userId), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int httpCode, Header[] httpHeaders, Throwable throwable, JSONObject jsonObject) {
                    if (activity.isDestroyed()) {
                        return;
                    }
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        String message = jsonObject.getString("error_message");
                        ToastUtils.normal(activity, message, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        String errorMsg = "Siamo spiacenti ma si e' verificato un errore";
                        ToastUtils.normal(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(int httpCode, Header[] httpHeaders, JSONObject jsonObject) {
                    if(activity.isDestroyed()) {
                        return;
                    }
                    try {
                        listChanged = true;
                        // Removing at the same index keeps the list and the rows in step.
                        // refreshList then rebinds every row, so each button gets its new
                        // position: unblocking index 1 of three users leaves two, and the former
                        // index 2 is rebound as 1.
                        blockedUsers.remove(index);
                        refreshList();
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Unregisters the dismiss callback from the shared bottom sheet. If show() never ran,
     * bottomSheet is null and the exception is caught.
     */
    private void closeSheet() {
        try {
            bottomSheet.removeOnSheetDismissedListener(sheetCallback);
        } catch (Exception e) {
        }
    }

    /**
     * The activity's layout must hold R.id.bottomsheet. Each call inflates a new sheet view,
     * replaces the adapter and reloads the list from the server.
     */
    public void show() {
        try {
            if (activity == null) {
                return;
            }
            bottomSheet = activity.findViewById(R.id.bottomsheet);
            // Makes the sheet peek 500 dp, converted to pixels for the current screen.
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(500));
            View sheetView = LayoutInflater.from(activity).inflate(R.layout.blocked_users_layout, bottomSheet, false);
            bottomSheet.showWithSheetView(sheetView);
            // Added after the sheet is shown and removed in closeSheet once the sheet is
            // dismissed.
            bottomSheet.addOnSheetDismissedListener(sheetCallback);
            emptyLabel = sheetView.findViewById(R.id.labelEmpty);
            // Both the empty label and the list stay hidden until the load finishes, so neither
            // appears before the data is known.
            emptyLabel.setVisibility(View.GONE);
            userList = sheetView.findViewById(R.id.list);
            userList.setVisibility(View.GONE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            userList.setLayoutManager(layoutManager);
            userList.setHasFixedSize(true);
            userList.setVerticalScrollBarEnabled(false);
            adapter = new BlockedUsersAdapter(activity);
            userList.setAdapter(adapter);
            loadBlockedUsers();
        } catch (Exception e) {
        }
    }

    /**
     * Declared as an inner class so it can read blockedUsers and call unblockUser of the enclosing
     * sheet.
     */
    private class BlockedUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context = null;

        public BlockedUsersAdapter(Context context) {
            try {
                this.context = context;
            } catch (Exception e) {
            }
        }

        /**
         * Returns null for an empty list or for a position outside it, where the
         * IndexOutOfBoundsException is caught. bind treats null as a blank row.
         */
        public JSONObject getItem(int position) {
            try {
                if ((blockedUsers == null) || (blockedUsers.size() == 0)) {
                    return null;
                }
                return blockedUsers.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            return (blockedUsers == null) ? 0 : blockedUsers.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                // The cast holds because onCreateViewHolder creates only BlockedUserViewHolder.
                BlockedUserViewHolder viewHolder = (BlockedUserViewHolder) holder;
                viewHolder.bind(context, getItem(position), position);
            } catch (Exception e) {
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blocked_user_cell_view, parent, false);
            return new BlockedUserViewHolder(view);
        }

        public class BlockedUserViewHolder extends RecyclerView.ViewHolder {

            private RoundedImageView avatar = null;
            private TextView nameLabel = null;
            private Button actionButton = null;

            public BlockedUserViewHolder(View view) {
                super(view);
                avatar = view.findViewById(R.id.userImage);
                actionButton = view.findViewById(R.id.actionButton);
                nameLabel = view.findViewById(R.id.userLabel);
            }

            /**
             * Clears the avatar, the text and the click listener, so a recycled holder keeps
             * neither the previous user's data nor that user's unblock action.
             */
            private void reset(Context context) {
                try {
                    avatar.setImageResource(R.drawable.player);
                    nameLabel.setText("");
                    actionButton.setOnClickListener(null);
                } catch (Exception e) {
                }
            }

            public void bind(Context context, JSONObject user, int position) {
                try {
                    reset(context);
                    if ((user == null) || (user.length() == 0)) {
                        return;
                    }
                    // A missing name shows as empty text. Without profile_pic_url the placeholder
                    // avatar stays.
                    nameLabel.setText(user.optString("name", ""));
                    if (user.has("profile_pic_url") && !user.isNull("profile_pic_url")) {
                        String avatarUrl = user.getString("profile_pic_url");
                        ImageLoader.getInstance().displayImage(avatarUrl, avatar);
                    } else {
                        avatar.setImageResource(R.drawable.player);
                    }
                    // The click listener captures the position from this bind. Every list change
                    // goes through notifyDataSetChanged, so rows are rebound and the captured
                    // positions follow the list.
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            unblockUser(position);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    }
}
