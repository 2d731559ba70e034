package com.torverex.fantamaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueNotificationsActivity extends MyBaseActivity {

    private static JSONObject league;
    private JSONObject team;

    private NotificationsAdapter adapter;
    private List<JSONObject> notifications;
    private RecyclerView recyclerView;

    private Dialog progressDialog;

    private void showConfirmDialog(final boolean mark) {
        final AlertDialog confirmDialog = new AlertDialog.Builder(LeagueNotificationsActivity.this)
                .setTitle("Notifiche")
                .setMessage(mark ?
                        "Sei sicuro di voler segnare tutte le notifiche come lette?" :
                        "Sei sicuro di voler eliminare tutte le notifiche?")
                .setPositiveButton("SI, SONO SICURO!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mark)
                            markAllAsRead();
                        else
                            deleteAllNotifications();
                    }
                })
                .setNegativeButton("NO, CI HO RIPENSATO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    Button positiveButton = confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negativeButton = confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    Button neutralButton = confirmDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    if (positiveButton != null) positiveButton.setTextColor(Color.parseColor("#090c65"));
                    if (negativeButton != null) negativeButton.setTextColor(Color.parseColor("#FF0040"));
                    if (neutralButton != null) neutralButton.setTextColor(Color.parseColor("#090c65"));
                }
                catch (Exception e) {}
            }
        });
        confirmDialog.show();
    }

    private void deleteAllNotifications() {
        if (team == null) {
            ToastUtils.info(LeagueNotificationsActivity.this, "Squadra non trovata").show();
            return;
        }

        progressDialog = ProgressDialogs.show(LeagueNotificationsActivity.this, "Notifiche", "Operazione in corso...", true, false);

        try {
            ApiClient.deleteAllNotifications(team.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;

                    if (progressDialog != null) progressDialog.dismiss();
                    
                    notifications.clear();
                    
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;

                    if (progressDialog != null) progressDialog.dismiss();

                    try {
                        ToastUtils.normal(LeagueNotificationsActivity.this,errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        ToastUtils.normal(LeagueNotificationsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (JSONException e) {}
    }

    private void deleteNotification(final JSONObject notification) {
        if (team == null) {
            ToastUtils.info(LeagueNotificationsActivity.this, "Squadra non trovata").show();
            return;
        }

        progressDialog = ProgressDialogs.show(LeagueNotificationsActivity.this, "Notifiche", "Operazione in corso...", true, false);

        try {
            ApiClient.deleteNotification(team.getLong("id"), notification.getString("id"), notification.getString("timestamp"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;

                    if (progressDialog != null) progressDialog.dismiss();
                    
                    int idx = notifications.indexOf(notification);
                    
                    if (idx >= 0) {
                        notifications.remove(idx);

                        if (adapter != null && notifications.isEmpty())
                            adapter.notifyDataSetChanged();
                        else if (adapter != null)
                            adapter.notifyItemRemoved(idx);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;

                    if (progressDialog != null) progressDialog.dismiss();

                    try {
                        ToastUtils.normal(LeagueNotificationsActivity.this,errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        ToastUtils.normal(LeagueNotificationsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (JSONException e) {}
    }

    private void loadNotifications() {
        if (team == null) {
            ToastUtils.info(LeagueNotificationsActivity.this, "Squadra non trovata").show();
            return;
        }

        progressDialog = ProgressDialogs.show(LeagueNotificationsActivity.this, "Notifiche", "Caricamento in corso...", true, false);

        try {
            ApiClient.getAllNotifications(team.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;

                    if (progressDialog != null) progressDialog.dismiss();

                    try {
                        JSONArray notifs = response.getJSONArray("notifications");

                        notifications.clear();

                        for (int i = 0; i < notifs.length(); i++) {
                            notifications.add(notifs.getJSONObject(i));
                        }

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    catch (JSONException e) {}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;

                    if (progressDialog != null) progressDialog.dismiss();

                    try {
                        ToastUtils.normal(LeagueNotificationsActivity.this,errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        ToastUtils.normal(LeagueNotificationsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (JSONException e) {}
    }

    private void markAllAsRead() {
        if (team == null) {
            ToastUtils.info(LeagueNotificationsActivity.this, "Squadra non trovata").show();
            return;
        }

        progressDialog = ProgressDialogs.show(LeagueNotificationsActivity.this, "Notifiche", "Operazione in corso...", true, false);

        try {
            ApiClient.markAllNotificationsRead(team.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;

                    if (progressDialog != null) progressDialog.dismiss();
                    
                    for (JSONObject notification : notifications) {
                        try {
                            notification.put("read", true);
                        }
                        catch (JSONException e) {}
                    }
                    
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;

                    if (progressDialog != null) progressDialog.dismiss();

                    try {
                        ToastUtils.normal(LeagueNotificationsActivity.this,errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        ToastUtils.normal(LeagueNotificationsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (JSONException e) {}
    }

    private void markAsRead(final JSONObject notification, final boolean showProgress) {
        if (team == null) {
            ToastUtils.info(LeagueNotificationsActivity.this, "Squadra non trovata").show();
            return;
        }

        if (showProgress)
            progressDialog = ProgressDialogs.show(LeagueNotificationsActivity.this, "Notifiche", "Operazione in corso...", true, false);

        try {
            ApiClient.markNotificationRead(team.getLong("id"), notification.getString("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;

                    if (showProgress && progressDialog != null) progressDialog.dismiss();

                    try {
                        notification.put("read", true);
                    }
                    catch (JSONException e) {}

                    int idx = notifications.indexOf(notification);

                    if (idx >= 0 && adapter != null)
                        adapter.notifyItemChanged(idx);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;

                    if (showProgress && progressDialog != null) progressDialog.dismiss();

                    try {
                        ToastUtils.normal(LeagueNotificationsActivity.this,errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        ToastUtils.normal(LeagueNotificationsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (JSONException e) {}
    }

    private void markAsUnread(final JSONObject notification) {
        if (team == null) {
            ToastUtils.info(LeagueNotificationsActivity.this, "Squadra non trovata").show();
            return;
        }

        progressDialog = ProgressDialogs.show(LeagueNotificationsActivity.this, "Notifiche", "Operazione in corso...", true, false);

        try {
            ApiClient.markNotificationUnread(team.getLong("id"), notification.getString("id"), notification.getString("timestamp"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;

                    if (progressDialog != null) progressDialog.dismiss();

                    try {
                        notification.put("read", false);
                    }
                    catch (JSONException e) {}

                    int idx = notifications.indexOf(notification);

                    if (idx >= 0 && adapter != null)
                        adapter.notifyItemChanged(idx);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;

                    if (progressDialog != null) progressDialog.dismiss();

                    try {
                        ToastUtils.normal(LeagueNotificationsActivity.this,errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        ToastUtils.normal(LeagueNotificationsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (JSONException e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_notifications);
        
        league = MyApplication.currentLeague;
        
        if (league == null) {
            finish();
            return;
        }
        
        try {
            String user_email = SessionManager.getInstance().getEmail().trim();
            JSONArray teams = league.getJSONArray("teams");

            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);

                if (team.optString("team_user_email", "").trim().equalsIgnoreCase(user_email)) {
                    this.team = team;
                    break;
                }
            }
        }
        catch (JSONException e) {
            finish();
            return;
        }
        
        notifications = new ArrayList<>();
        adapter = new NotificationsAdapter();
        recyclerView = (RecyclerView)findViewById(R.id.notificationsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(LeagueNotificationsActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadNotifications();

        try {
            ((MyApplication)getApplication()).maybeShowInterstitial(this);
        }
        catch (Exception e) {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueNotifications");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.league_notifications, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_mark_read_all:
                showConfirmDialog(true);
                return true;
            case R.id.action_delete_all:
                showConfirmDialog(false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // VERIFICO SE DEVO Aprire la pagina in cui mi trovo in base alla notifica
            if (!(v.getParent() instanceof View))
                return;
            int position = recyclerView.getChildAdapterPosition((View)v.getParent());
            if (position == RecyclerView.NO_POSITION || position >= notifications.size())
                return;

            final JSONObject notification = notifications.get(position);

            try {
                if (!notification.isNull("click")) {
                    String action = notification.getString("click");

                    switch (action) {
                        case "open_chat":
                            Intent intent = new Intent(LeagueNotificationsActivity.this, ChatActivity.class);
                            intent.putExtra("type", "league");
                            intent.putExtra("roomId", "league_" + league.getString("id"));
                            intent.putExtra("roomName", league.getString("name"));
                            intent.putExtra("leagueId", league.getString("id"));
                            startActivity(intent);
                            break;
                        case "open_transfers_bids":
                            Intent auctionIntent = new Intent(LeagueNotificationsActivity.this, LeagueTransfersActivity.class);
                            auctionIntent.putExtra("type", "ASTA");
                            startActivity(auctionIntent);
                            break;
                        case "open_transfers_bidsessions":
                            Intent bidSessionIntent = new Intent(LeagueNotificationsActivity.this, LeagueTransfersActivity.class);
                            bidSessionIntent.putExtra("type", "BUSTA CHIUSA");
                            startActivity(bidSessionIntent);
                            break;
                        case "open_exchanges":
                            Intent exchangesIntent = new Intent(LeagueNotificationsActivity.this, LeagueExchangesActivity.class);
                            startActivity(exchangesIntent);
                            break;
                    }

                    if (!notification.getBoolean("read"))
                        markAsRead(notification, false);
                }
            }
            catch (JSONException e) {}
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                SwipeLayout swipeLayout = (SwipeLayout)holder.container;
                swipeLayout.close(false, false);

                final JSONObject notification = notifications.get(position);

                TextView text = (TextView)holder.container.findViewById(R.id.notificationText);
                TextView date = (TextView)holder.container.findViewById(R.id.notificationDate);
                View unread = (View)holder.container.findViewById(R.id.notificationReadIcon);
                ImageView type = (ImageView)holder.container.findViewById(R.id.notificationIcon);
                View arrow = (View)holder.container.findViewById(R.id.arrowRight);
                RoundedImageView markReadButton = (RoundedImageView)holder.container.findViewById(R.id.markReadButton);
                TextView markReadLabel = (TextView)holder.container.findViewById(R.id.markReadLabel);
                ImageButton deleteButton = (ImageButton)holder.container.findViewById(R.id.deleteButton);

                try {
                    text.setText(notification.getString("text"));
                    date.setText(notification.getString("date"));

                    if (notification.getBoolean("read") == true) {
                        unread.setVisibility(View.GONE);
                        text.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                        date.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                        markReadButton.setImageResource(R.drawable.ic_email_mark_as_unread_white_48dp);
                        markReadLabel.setText("Segna come non letta");
                    }
                    else {
                        unread.setVisibility(View.VISIBLE);
                        text.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                        date.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                        markReadButton.setImageResource(R.drawable.ic_mail_outline_white_48dp);
                        markReadLabel.setText("Segna come letta");
                    }

                    String notificationType = notification.getString("type");

                    if (notificationType.equalsIgnoreCase("chat"))
                        type.setImageResource(R.drawable.lega_chat); // chat
                    else if (notificationType.startsWith("transfers_"))
                        type.setImageResource(R.drawable.lega_mercato); // mercato
                    else if (notificationType.startsWith("exchanges_"))
                        type.setImageResource(R.drawable.lega_scambi);
                    else
                        type.setImageResource(R.drawable.lega_log);

                    if (!notification.isNull("click"))
                        arrow.setVisibility(View.VISIBLE);
                    else
                        arrow.setVisibility(View.GONE);
                }
                catch (JSONException e) {}

                markReadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (notification.getBoolean("read") == true) {
                                markAsUnread(notification);
                            } else {
                                markAsRead(notification, true);
                            }
                        }
                        catch (JSONException e) {}
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteNotification(notification);
                    }
                });
            }
        }

        @Override
        public NotificationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View container = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_notifications_cell, parent, false);

                SwipeLayout swipeLayout = (SwipeLayout)container;
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

                TextView markReadLabel = (TextView)container.findViewById(R.id.markReadLabel);
                markReadLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                TextView deleteLabel = (TextView)container.findViewById(R.id.deleteLabel);
                deleteLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                TextView text = (TextView)container.findViewById(R.id.notificationText);
                text.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                TextView date = (TextView)container.findViewById(R.id.notificationDate);
                date.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

                View cell_wrapper = container.findViewById(R.id.cell_wrapper);
                cell_wrapper.setOnClickListener(this);

                return new ViewHolder(container);
            }
            else { // SE NON CI SONO NOTIFICHE
                View container = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_items_cell, parent, false);

                TextView textView = (TextView)container.findViewById(R.id.noInfoText);
                textView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                textView.setText("Al momento non ci sono notifiche");

                return new ViewHolder(container);
            }
        }

        @Override
        public int getItemCount() {
            return Math.max(notifications.size(), 1);
        }

        @Override
        public int getItemViewType(int position) {
            if (notifications.size() == 0)
                return 1;
            else
                return 0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup container;

            public ViewHolder(View v) {
                super(v);
                container = (ViewGroup)v;
            }
        }
    }
}
