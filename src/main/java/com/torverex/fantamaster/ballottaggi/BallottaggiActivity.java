/*
 * Shows the server's polls in a swipe-to-refresh list and keeps it in step with the poll and
 * creator screens. onCreate wires up the list, the refresh gesture and the create button, then
 * starts the first load. loadPolls asks ApiClient for the polls and passes the reply to showPolls,
 * which rebuilds the adapter and shows or hides the empty view. The refreshing indicator is turned
 * on before each load and turned off by either the success path or the failure path.
 */
package com.torverex.fantamaster.ballottaggi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import toast.ToastUtils;

/**
 * The list of ballottaggi (polls). A row opens the poll; the create button opens the creator, of
 * the BallottaggioType given in the optional "createType" extra. The list reloads when the poll
 * screen or the creator comes back with RESULT_OK.
 */
public class BallottaggiActivity extends MyBaseActivity implements BallottaggioAdapter.OnBallottaggioClickListener {

    /**
     * Both the poll screen and the creator are started with this code, so onActivityResult cannot
     * tell them apart and reloads after either one.
     */
    private static final int REQUEST_POLL = 1;

    private BallottaggioType createType = null;
    private RecyclerView pollsList = null;
    private SwipeRefreshLayout refreshLayout = null;
    private View emptyView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ballottaggi);

        // A missing extra, or one of another type, leaves createType null, and the creator is then
        // started without a BALLOTTAGGIO_TYPE extra.
        Object type = getIntent().getSerializableExtra("createType");
        if (type instanceof BallottaggioType)
            createType = (BallottaggioType) type;

        pollsList = (RecyclerView) findViewById(R.id.pollsList);
        pollsList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with null items until the first reply replaces it in showPolls.
        pollsList.setAdapter(new BallottaggioAdapter(this, null, this));

        emptyView = findViewById(R.id.emptyView);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPolls();
            }
        });

        findViewById(R.id.createButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BallottaggiActivity.this, BallottaggioCreatorActivity.class);
                if (createType != null)
                    intent.putExtra("BALLOTTAGGIO_TYPE", createType);
                startActivityForResult(intent, REQUEST_POLL);
            }
        });

        setTitle("Ballottaggi");
        AnalyticsHelper.logEvent("Ballottaggi");

        // setRefreshing(true) does not fire the refresh listener, so the first load is called
        // directly after the indicator is turned on.
        refreshLayout.setRefreshing(true);
        loadPolls();
    }

    private void loadPolls() {
        // The reply may be a bare array or an object holding the array under "polls"; both success
        // overloads end in showPolls.
        ApiClient.getPolls(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                showPolls(response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // An object without "polls" gives null, which showPolls turns into an empty list
                // with the empty view shown.
                showPolls(response.optJSONArray("polls"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The reply can arrive after the activity is gone, so its views are not touched
                // then.
                if (isDestroyed())
                    return;
                refreshLayout.setRefreshing(false);
                ToastUtils.error(BallottaggiActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Array failures and text failures are sent to the JSONObject overload, so one
                // path stops the indicator and shows the toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private void showPolls(JSONArray polls) {
        if (isDestroyed())
            return;
        refreshLayout.setRefreshing(false);
        // Entries that are not objects are dropped; for example, [ {…}, 3, {…} ] gives two rows.
        List<JSONObject> items = new ArrayList<>();
        if (polls != null) {
            for (int i = 0; i < polls.length(); i++) {
                if (polls.optJSONObject(i) != null)
                    items.add(polls.optJSONObject(i));
            }
        }
        // Each load swaps in a new adapter instead of updating the old one.
        pollsList.setAdapter(new BallottaggioAdapter(this, items, this));
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(JSONObject poll, int position) {
        Intent intent = new Intent(this, BallottaggioActivity.class);
        // A poll without "id" is opened with -1.
        intent.putExtra("BALLOTTAGGIO_ID", poll.optLong("id", -1));
        startActivityForResult(intent, REQUEST_POLL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled return keeps the current list as it is.
        if (requestCode == REQUEST_POLL && resultCode == RESULT_OK) {
            refreshLayout.setRefreshing(true);
            loadPolls();
        }
    }
}
