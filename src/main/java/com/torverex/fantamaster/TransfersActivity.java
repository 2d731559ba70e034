/*
 * Shows a list of player transfers, filling it from a cached copy when one exists and from a
 * network request that always runs. A cache read or a network response goes through
 * parseTransfers, which fills transfers. refreshList then rebuilds items from transfers according
 * to the selected tabs and notifies the adapter. The first tab bar switches between a full history
 * and a per-team view, where the second tab bar picks the team and rows are grouped under purchase
 * and sale headers. The adapter reads the same tab state and items when it chooses row layouts, so
 * both must match whenever the list redraws.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cache.CacheManager;
import cache.CacheReadCallback;
import cache.CacheWriteCallback;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

public class TransfersActivity extends MyBaseActivity {
    /**
     * Raw transfer objects in response order. This list is replaced on every parse and is the
     * single source for refreshList.
     */
    private List<JSONObject> transfers;
    /**
     * Backs the adapter and mixes JSONObject rows with String headers. It is cleared and refilled
     * in place because the adapter keeps this exact list reference.
     */
    private List<Object> items;
    /**
     * The index matches the team tab position, which is how refreshList turns the selected tab
     * into a team name.
     */
    private List<String> teamNames;
    /**
     * Set to null in onPause, so every callback checks for null before dismissing it.
     */
    private Dialog loadingDialog;
    /**
     * Set only after a network response parses, so a slower cache read cannot replace newer
     * network data.
     */
    private boolean networkLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfers);

        loadingDialog = ProgressDialogs.show(this, "Trasferimenti", "Caricamento in corso...", true, false);

        teamNames = TeamRepository.getTeamNames();
        transfers = new ArrayList<>();
        items = new ArrayList<>();
        // Created over the empty items list and filled later by refreshList.
        adapter = new TransferAdapter(this, R.layout.transfer_cell, items);

        final TabLayout teamLayout = (TabLayout) findViewById(R.id.teamLayout);
        teamLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Hidden at start because the history tab is the one selected first.
        teamLayout.setVisibility(View.GONE);
        for (String teamName : teamNames) {
            // The tab label is the first three letters in upper case, so "Juventus" becomes "JUV".
            // The same rule is used for the team header row in getView.
            teamLayout.addTab(teamLayout.newTab().setText(teamName.substring(0, 3).toUpperCase()));
        }
        // The tab is selected before the listener is attached, so this selection does not trigger
        // refreshList.
        teamLayout.getTabAt(0).select();

        teamLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // This also runs in history view, where it just rebuilds the same full list.
                refreshList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("CRONOLOGIA"));
        tabLayout.addTab(tabLayout.newTab().setText("SQUADRE"));
        // As with the team bar, this selection happens before the listener exists and does not
        // call refreshList.
        tabLayout.getTabAt(0).select();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is the history tab. Any other position shows the team bar, and
                // refreshList then regroups by team.
                if (tab.getPosition() == 0) {
                    teamLayout.setVisibility(View.GONE);
                }
                else {
                    teamLayout.setVisibility(View.VISIBLE);
                }
                refreshList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        ListView lv = (ListView) findViewById(R.id.transfersList);
        lv.setAdapter(adapter);

        // The cache read and the network request both run. Each calls parseTransfers, which
        // replaces the whole list; cached data is skipped once the network data has been shown.
        try {
            if (CacheManager.contains("transfers")) {
                Log.d("Transfers", "Found cached transfers");
                CacheManager.getAsync("transfers", String.class, new CacheReadCallback<String>() {
                    @Override
                    public void onSuccess(String cacheString) {
                        // The network result has already been shown and the dialog dismissed, so
                        // the cached copy is dropped.
                        if (networkLoaded) {
                            return;
                        }
                        try {
                            JSONObject response = new JSONObject(cacheString);
                            parseTransfers(response);
                        }
                        catch (JSONException e) {
                            Log.e("Transfers", "Error parsing cache");
                        }
                        // The dialog is dismissed even if the cached JSON failed to parse, and the
                        // list then stays empty until the network answers.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        Log.e("Transfers", "Error access cache");
                    }
                });
            }
        }
        catch (Exception e) {
            Log.e("Transfers", "Error access cache");
        }

        ApiClient.getTransfers(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Transfers", "Transfers " + statusCode);

                try {
                    // Parsing comes before setting the flag. If parsing throws, networkLoaded
                    // stays false, so a later cache result can still fill the list, and the
                    // unparseable response is never cached.
                    parseTransfers(response);
                    networkLoaded = true;
                    CacheManager.putAsync("transfers", response.toString(), new CacheWriteCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d("Transfers", "Cached transfers");
                        }

                        @Override
                        public void onFailure(Exception caught) {
                            Log.d("Transfers", "Failed caching transfers: " + caught.getMessage());
                        }
                    });
                } catch (JSONException e) {
                    Log.e("Transfers", "Error parsing response");
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The string-body failure is routed to the JSON overload with a null body, so both
                // failure kinds dismiss the dialog and show the same toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // The toast is shown even when cached transfers are already on screen.
                ToastUtils.normal(TransfersActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }
        });

        // Any exception from the interstitial is swallowed so it cannot stop the screen from
        // opening.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Transfers");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadingDialog != null) {
            // Nulling the dialog makes the callbacks that arrive later skip it, and it is not
            // shown again on resume.
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void refreshList() {
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        final TabLayout teamLayout = (TabLayout) findViewById(R.id.teamLayout);

        // The same list is cleared rather than a new one assigned, because the adapter would not
        // see a replacement list.
        items.clear();

        if (tabLayout.getSelectedTabPosition() == 0) {
            items.addAll(transfers);
        }
        else {
            // The maps are keyed by team name. A transfer with old_team "A" and new_team "B" goes
            // into the In map under B and into the Out map under A.
            Map<String, List<JSONObject>> exchangeMapIn = new HashMap<String, List<JSONObject>>();
            Map<String, List<JSONObject>> exchangeMapOut = new HashMap<String, List<JSONObject>>();

            for (JSONObject transfer : transfers) {
                try {
                    // A transfer missing either team key throws here and is skipped in the team
                    // view, though it still appears in history.
                    String fromTeam = transfer.getString("old_team");
                    String toTeam = transfer.getString("new_team");
                    if(!exchangeMapIn.containsKey(toTeam)) {
                        exchangeMapIn.put(toTeam, new ArrayList<JSONObject>());
                    }
                    exchangeMapIn.get(toTeam).add(transfer);
                    if(!exchangeMapOut.containsKey(fromTeam)) {
                        exchangeMapOut.put(fromTeam, new ArrayList<JSONObject>());
                    }
                    exchangeMapOut.get(fromTeam).add(transfer);
                }
                catch (JSONException e) {}
            }

            // The selected team tab index is used directly as an index into teamNames.
            String currentTeam = teamNames.get(teamLayout.getSelectedTabPosition());
            // A team with no transfers leaves items empty, so the list shows nothing. When it has
            // transfers, items looks like "Acquisti", in1, in2, "Cessioni", out1.
            if (exchangeMapIn.containsKey(currentTeam) || exchangeMapOut.containsKey(currentTeam)) {
                if (exchangeMapIn.containsKey(currentTeam)) {
                    items.add("Acquisti");
                    items.addAll(exchangeMapIn.get(currentTeam));
                }
                if (exchangeMapOut.containsKey(currentTeam)) {
                    items.add("Cessioni");
                    items.addAll(exchangeMapOut.get(currentTeam));
                }
            }
        }

        // The adapter field is declared after this class's methods but is assigned in onCreate
        // before any tab or network callback can run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void parseTransfers(JSONObject response) throws JSONException {
        // Each call replaces the previous transfers rather than appending. Every array element
        // must be an object, or getJSONObject throws and the rebuild below is skipped.
        transfers.clear();

        // A response without a "transfers" array throws here, after transfers has already been
        // cleared.
        JSONArray transfersArray = response.getJSONArray("transfers");
        for (int i = 0; i < transfersArray.length(); i++) {
            transfers.add(transfersArray.getJSONObject(i));
        }

        refreshList();
    }

    private class TransferAdapter extends ArrayAdapter<Object> {

        public TransferAdapter(Context context, int resource, List<Object> objects) {
            super(context, resource, objects);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type depends on the current tab as well as the item, which is why
            // refreshList must rebuild items whenever a tab changes.
            final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
            if (tabLayout.getSelectedTabPosition() == 0) {
                return 0;
            }
            else {
                // In team view, "Acquisti" and "Cessioni" (in any case) map to type 2, any other
                // String maps to type 1 (a team header), and JSONObject rows fall through to type
                // 0.
                Object item = items.get(position);
                if (item instanceof String) {
                    String header = (String)item;
                    if (header.equalsIgnoreCase("Acquisti") || header.equalsIgnoreCase("Cessioni")) {
                        return 2;
                    }
                    else {
                        return 1;
                    }
                }
            }

            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // There are three types, 0, 1 and 2, so ListView only passes a recycled convertView of
            // the same type into getView.
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reusing convertView below depends on getViewTypeCount, which ensures a recycled view
            // already has this type's layout.
            int type = getItemViewType(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (type == 0) {
                if (convertView == null) {
                    convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.transfer_cell, parent, false);
                }

                TextView transferDate = (TextView) convertView.findViewById(R.id.transferDate);
                TextView transferName = (TextView) convertView.findViewById(R.id.transferName);
                TextView fromTeam = (TextView) convertView.findViewById(R.id.fromTeam);
                TextView toTeam = (TextView) convertView.findViewById(R.id.toTeam);
                TextView transferType = (TextView) convertView.findViewById(R.id.transferType);

                transferName.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                transferDate.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                transferType.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                fromTeam.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                toTeam.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                TextView fromLabel = (TextView) convertView.findViewById(R.id.fromLabel);
                TextView toLabel = (TextView) convertView.findViewById(R.id.toLabel);
                TextView typeLabel = (TextView) convertView.findViewById(R.id.typeLabel);
                TextView dateLabel = (TextView) convertView.findViewById(R.id.dateLabel);

                fromLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                toLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                typeLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                dateLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

                try {
                    // Fields are filled in order, and a missing key stops the remaining fields
                    // from being set.
                    JSONObject transfer = (JSONObject) items.get(position);

                    transferName.setText(transfer.getString("name"));
                    transferDate.setText(transfer.getString("transfer_date"));
                    transferType.setText(transfer.getString("transfer_type"));
                    fromTeam.setText(transfer.getString("old_team"));
                    toTeam.setText(transfer.getString("new_team"));
                } catch (JSONException ignored) {
                }
            }
            else if (type == 2) {
                if (convertView == null) {
                    convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header, parent, false);
                }

                // The header layout's root is itself the TextView, so it is cast directly with no
                // lookup.
                TextView sectionLabel = (TextView) convertView;
                sectionLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                String label = (String) items.get(position);

                sectionLabel.setText(label);
                // The purchases header gets a green background with primary-colour text. Any other
                // label gets red with white text.
                sectionLabel.setBackgroundResource(label.equalsIgnoreCase("Acquisti") ? R.color.fmgreen : R.color.red);
                sectionLabel.setTextColor(ContextCompat.getColor(TransfersActivity.this, label.equalsIgnoreCase("Acquisti") ? R.color.colorPrimary : R.color.white));
            }
            else {
                if (convertView == null) {
                    convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header_team, parent, false);
                }

                String teamName = (String) items.get(position);

                TextView teamNameTextView = (TextView) convertView.findViewById(R.id.teamName);
                ImageView teamIcon = (ImageView) convertView.findViewById(R.id.teamImage);

                teamNameTextView.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                teamNameTextView.setText(teamName.substring(0, 3).toUpperCase());
                // The logo is looked up by the full team name, while the label shows only its
                // first three letters.
                MyApplication.loadTeamLogo(teamIcon, teamName);
            }

            return convertView;
        }
    }

    /**
     * Checked for null in refreshList, and assigned in onCreate before the list view is bound to
     * it.
     */
    private TransferAdapter adapter;
}
