/*
 * Shows one ballottaggio fetched from ApiClient by the id passed in the launching intent, and lets
 * the user refresh it, delete it, share a screenshot of it, or boost it after a rewarded video.
 * onCreate reads the id, wires the two detail views and the swipe refresh, then calls
 * loadBallottaggio. The fetched JSON is kept in poll, and both refreshDetailView and isScambio
 * read it to choose between the exchange view and the vote view. Every network callback checks
 * isDestroyed before touching the UI, and a deletion reports back to the caller with RESULT_OK and
 * the id.
 */
package com.torverex.fantamaster.ballottaggi;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.CaptureTarget;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.RewardedAdManager;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Implements both detail-view listener interfaces so that the boost button in either view leads to
 * showBoostSheet.
 */
public class BallottaggioActivity extends MyBaseActivity implements BallottaggioDetailScambioView.DetailScambioListener, BallottaggioDetailVotoView.DetailVotoListener {

    /**
     * Looked up only in showBoostSheet, so it stays null until the first boost tap;
     * dismissBoostSheet checks for that.
     */
    private BottomSheetLayout bottomSheet = null;
    /**
     * Shared by load, delete and boost; each request overwrites it, so a response dismisses the
     * most recently shown dialog, not necessarily the one its own request opened.
     */
    private Dialog progressDialog;

    /**
     * Stays at the field default of 0 unless readIntentExtras finds the extra; loadBallottaggio
     * finishes the activity for any value of zero or less.
     */
    private long ballottaggioId;
    /**
     * Last poll object from getPollDetails; null until the first successful load, and it keeps its
     * previous value when a response has no poll entry.
     */
    private JSONObject poll = null;
    private BallottaggioDetailScambioView scambioView = null;
    private BallottaggioDetailVotoView votoView = null;
    private SwipeRefreshLayout refreshLayout = null;

    /**
     * Both listener callbacks open the same boost sheet.
     */
    @Override
    public void onScambioBoostClicked() {
        try {
            showBoostSheet();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBoostClicked() {
        try {
            showBoostSheet();
        } catch (Exception e) {
        }
    }

    /**
     * Inflates a fresh boost layout into the sheet on every call. Its login button closes the
     * sheet and starts ensureLoggedIn, whose rewarded video ends in submitVote; its back button
     * only closes the sheet.
     */
    private void showBoostSheet() {
        try {
            bottomSheet  = (BottomSheetLayout) findViewById(R.id.bottomsheet);

            LayoutInflater inflater = LayoutInflater.from(this);
            View loginView = inflater.inflate(R.layout.ballotaggio_boost_view, bottomSheet, false);

            Button loginButton = (Button) loginView.findViewById(R.id.buttonLogin);
            loginButton.setClickable(true);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissBoostSheet();
                    ensureLoggedIn();
                }
            });

            Button backButton = (Button) loginView.findViewById(R.id.buttonBack);
            backButton.setClickable(true);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissBoostSheet();
                }
            });

            bottomSheet.showWithSheetView(loginView);    // Shows the sheet
        } catch (Exception e) {
        }
    }

    /**
     * Always returns RESULT_CANCELED, so the caller can tell a plain exit from a deletion, which
     * returns RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Order matters: the id must be read before loadBallottaggio checks it, and setupViews runs
     * after the three lookups because it calls methods on those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ballottaggio);

        readIntentExtras(getIntent());

        scambioView = (BallottaggioDetailScambioView) findViewById(R.id.viewScambio);
        votoView = (BallottaggioDetailVotoView) findViewById(R.id.viewVoto);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        setupViews();

        loadBallottaggio();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ballottaggio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, delete and share are handled here and return true; any other item goes to the base
        // class.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_ballottaggio_delete) {
            confirmDelete();
            return true;
        } else if (id == R.id.action_ballottaggio_share) {
            shareScreenshot();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 999 is the one shareScreenshot uses. When the permission is granted, the share
     * restarts from the beginning with a fresh screenshot.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 999) {
            try {
                // Only the first result is checked. When two permissions were requested, the share
                // is retried as soon as the first one is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareScreenshot();
                } else {
                    toast.ToastUtils.error(this, "Per condividere questo contenuto e' necessario concedere l'autorizzazione per l'accesso alla memoria", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    }

    // REGION Private Methods

    private void refreshDetailView() {
        // Hides both views first, so nothing is shown while poll is null. It then binds and shows
        // exactly one view, chosen by isScambio.
        try {
            scambioView.setVisibility(View.GONE);
            votoView.setVisibility(View.GONE);

            if (poll == null) {
                return;
            }

            if (isScambio()) {
                scambioView.bindData(poll);
                scambioView.setVisibility(View.VISIBLE);
            } else {
                votoView.bindData(poll);
                votoView.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Sends the boost request. With false it returns before any dialog or server call, which is
     * how the error-code-2 path in ensureLoggedIn ends.
     */
    private void submitVote(boolean forced) {
        try {
            if (!forced) {
                return;
            }

            progressDialog = ProgressDialogs.show(this, "Ballottaggi", "Operazione in corso...", true, false);

            ApiClient.boostPoll(ballottaggioId, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int code, Header[] headers, JSONObject response) {
                    try {
                        if (isDestroyed()) {
                            return;
                        }

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        boolean success = false;

                        // success stays false when the field is missing or null. Together with the
                        // status check below, a boost is reported as done only for HTTP 200 with
                        // success true.
                        if (response != null && !response.isNull("success")) {
                            success = response.optBoolean("success", false);
                        }

                        if (code == HttpURLConnection.HTTP_OK && success) {
                            toast.ToastUtils.success(BallottaggioActivity.this, "Operazione avvenuta con successo!", Toast.LENGTH_SHORT).show();
                        } else {
                            toast.ToastUtils.error(BallottaggioActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject response) {

                    if (isDestroyed()) {
                        return;
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // The array and plain-text failure overloads pass a null response here, so
                    // getString throws and the catch shows the generic message instead of a server
                    // error_message.
                    try {
                        toast.ToastUtils.error(BallottaggioActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        toast.ToastUtils.error(BallottaggioActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }

                // Array and string failure bodies carry no error_message, so they reuse the
                // JSONObject path with null.
                @Override
                public void onFailure(int code, Header[] headers, Throwable throwable, JSONArray response) {
                    onFailure(code, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int code, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(code, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Non-cancelable yes/no dialog: only SI calls deleteBallottaggio, and NO just closes it.
     */
    private void confirmDelete() {
        try {

            final AlertDialog dialog = new AlertDialog.Builder(this).
                    setTitle("ELIMINA BALLOTTAGGIO").
                    setMessage("Sei sicuro di voler eliminare questo ballottaggio?").
                    setCancelable(false).
                    setNegativeButton("NO", null).
                    setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                deleteBallottaggio();
                            } catch (Exception e) {
                            } finally {
                                dialog.dismiss();
                            }
                        }
                    }).create();

            // The dialog's buttons exist only once it is shown, so their colors are set in the
            // show listener. No neutral button is added here, so its null check skips it.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    try {
                        TextView btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                        if (btnPositive != null) {
                            btnPositive.setTextColor(Color.parseColor("#090c65"));
                        }

                        if (btnNegative != null) {
                            btnNegative.setTextColor(Color.parseColor("#FF0040"));
                        }

                        if (btnNeutral != null) {
                            btnNeutral.setTextColor(Color.parseColor("#090c65"));
                        }
                    } catch (Exception e) {
                    }
                }
            });

            dialog.show();

        } catch (Exception e) {
        }
    }

    /**
     * On success the activity closes with a result; on any failure it stays open and shows an
     * error.
     */
    private void deleteBallottaggio() {
        try {
            progressDialog = ProgressDialogs.show(this, "Ballottaggi", "Cancellazione in corso...", true, false);

            ApiClient.deletePoll(ballottaggioId, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int code, Header[] headers, JSONObject response) {
                    try {
                        if (isDestroyed()) {
                            return;
                        }

                        boolean success = false;

                        if (response != null && !response.isNull("success")) {
                            success = response.optBoolean("success", false);
                        }

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }

                        // The result carries the deleted id under BALLOTTAGGIO_ID, the same key
                        // that readIntentExtras reads.
                        if (success) {
                            Intent intent = new Intent();
                            intent.putExtra("BALLOTTAGGIO_ID", ballottaggioId);

                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            toast.ToastUtils.error(BallottaggioActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject response) {

                    if (isDestroyed()) {
                        return;
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }

                    try {
                        toast.ToastUtils.error(BallottaggioActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        toast.ToastUtils.error(BallottaggioActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int code, Header[] headers, Throwable throwable, JSONArray response) {
                    onFailure(code, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int code, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(code, headers, throwable, (JSONObject) null);
                }
            });
        } catch (Exception e) {
        }
    }

    private void dismissBoostSheet() {

        try {
            if (bottomSheet != null) {
                bottomSheet.dismissSheet();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Also runs as the swipe-refresh handler, so a pull shows the progress dialog as well as the
     * spinner. Every callback that passes the isDestroyed check clears both.
     */
    private void loadBallottaggio() {
        try {
            if (ballottaggioId <= 0) {
                finish();
                return;
            }

            progressDialog = ProgressDialogs.show(this, "Ballottaggi", "Caricamento in corso...", true, false);

            ApiClient.getPollDetails(ballottaggioId, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int code, Header[] headers, JSONObject response) {
                    try {
                        if (isDestroyed()) {
                            return;
                        }

                        // With no poll entry the old poll is kept, so refreshDetailView below
                        // rebinds the previous data.
                        if (response != null && !response.isNull("poll")) {
                            poll = response.getJSONObject("poll");
                        }

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }

                        refreshDetailView();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject response) {

                    if (isDestroyed()) {
                        return;
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }

                    try {
                        toast.ToastUtils.error(BallottaggioActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        toast.ToastUtils.error(BallottaggioActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int code, Header[] headers, Throwable throwable, JSONArray response) {
                    onFailure(code, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int code, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(code, headers, throwable, (JSONObject) null);
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Asks the detail view that is currently relevant for its bitmap. With no poll, isScambio is
     * false and the vote view is used. Returns null if that view throws.
     */
    private Bitmap takeScreenshot() {
        Bitmap result = null;

        try {
            if (isScambio()) {
                result = scambioView.getScreenshot();
            } else {
                result = votoView.getScreenshot();
            }

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * With no extras or no key, the id stays 0. A key stored with another type makes getLong
     * return -1. In both cases loadBallottaggio then finishes.
     */
    private void readIntentExtras(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            if (bundle.containsKey("BALLOTTAGGIO_ID")) {
                ballottaggioId = bundle.getLong("BALLOTTAGGIO_ID", -1);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Any exception, including a null poll or a missing type, yields false, so the vote view is
     * the fallback everywhere this is used.
     */
    private boolean isScambio() {
        try {
            String type = poll.getString("type");
            return BallottaggioType.isExchange(type);
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Both views start hidden until a poll is bound, and both report boost taps to this activity.
     */
    private void setupViews() {
        try {
            scambioView.setVisibility(View.GONE);
            scambioView.setListener(this);

            votoView.setVisibility(View.GONE);
            votoView.setListener(this);

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadBallottaggio();
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Runs in this order: screenshot, permission check, PNG written to a capture file, share
     * chooser. The screenshot comes before the permission check, so with nothing to capture it
     * returns without asking for permissions.
     */
    private void shareScreenshot() {

        try {
            Bitmap bitmap = takeScreenshot();
            if (bitmap == null) {
                return;
            }

            String[] missingPermissions = DimensionUtils.getMissingPermissions(this, new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            });

            // The reply arrives in onRequestPermissionsResult under code 999, which calls this
            // method again.
            if (missingPermissions.length > 0) {
                ActivityCompat.requestPermissions(BallottaggioActivity.this, missingPermissions, 999);
                return;
            }

            CaptureTarget captureTarget = AppUtils.createPngCaptureTarget(this, "BALLOTTAGGIO");
            OutputStream out = new FileOutputStream(captureTarget.getFile());

            boolean res;
            try {
                // PNG is lossless, so compress ignores the quality value of 80. The stream is
                // closed in finally even if compress or flush throws, and res is read only after
                // that.
                res = bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.flush();
            } finally {
                out.close();
            }

            if (res) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The read-URI grant lets the chosen app open the file behind captureTarget's URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, captureTarget.getUri());
                intent.setType("image/png");
                startActivity(Intent.createChooser(intent, "Condividi"));
            } else {
                toast.ToastUtils.error(BallottaggioActivity.this, "Errore durante il salvataggio dell'immagine").show();
            }
        } catch (Exception e) {
            toast.ToastUtils.error(BallottaggioActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
        }
    }

    // ENDREGION

    private void ensureLoggedIn() {
        // Shows a rewarded video through RewardedAdManager. Completion, or any error code other
        // than 2, sends the boost through submitVote(true).
        try {
            RewardedAdManager.getInstance().showRewardedVideo(BallottaggioActivity.this, "Ballottaggi", new RewardedAdManager.RewardCallback() {
                @Override
                public void onComplete() {
                    // The ad can end after the activity is destroyed; in that case no request is
                    // sent.
                    if (isDestroyed()) {
                        return;
                    }
                    submitVote(true);
                }
                @Override
                public void onError(int errorCode) {
                    if (isDestroyed()) {
                        return;
                    }
                    // error code 2 submits nothing
                    if (errorCode != 2) {
                        submitVote(true);
                    } else {
                        submitVote(false);
                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
