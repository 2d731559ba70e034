/*
 * Lists the special leagues and leads the user from a tapped league toward its signup. loadLeagues
 * fetches a JSON object whose "leagues" array and "text" are stored in leaguesData and leagues,
 * and populateLeagues rebuilds one SpecialLeagueView per entry. A tap runs through several checks
 * in order: signups closed shows an info dialog, a premium league without a paid pack shows a
 * purchase prompt, and a logged-out user is sent to login. Otherwise the league's details are
 * fetched and the intro screen is opened with both JSON objects. The rules link loads the "rules"
 * entry in a WebView inside a bottom sheet. A local broadcast of CLOSE_ACTION, registered in
 * onCreate and removed in onDestroy, finishes this screen.
 */
package com.torverex.fantamaster.specialLeagues;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.LoginNewActivity;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import widgets.SpecialLeagueView;

import org.json.JSONArray;
import org.json.JSONObject;

import promo.PremiumPromptBuilder;
import promo.PromoDialog;

import toast.ToastUtils;

public class SpecialLeaguesActivity extends AppCompatActivity {

    /**
     * This is the action that SpecialLeagueTeamNameActivity broadcasts after a successful signup.
     * closeReceiver listens for it.
     */
    public static final String CLOSE_ACTION = "CLOSE_SPECIAL_LEAGUES";

    /**
     * One field is shared by the list request and the detail request. Each callback dismisses
     * whichever dialog was stored here last.
     */
    private Dialog loadingDialog;

    /**
     * This holds the whole list response. The "text" and "rules" keys are read from it later by
     * showDescription and showRules.
     */
    private JSONObject leaguesData = null;
    /**
     * This is the "leagues" array of the response, or null when the response has none. Click
     * listeners index into it by position.
     */
    private JSONArray leagues = null;

    private TextView descriptionLabel;

    private void showDescription() {
        try
        {
            if (descriptionLabel == null) { return; }
            if (leaguesData == null) { return; }
            // A missing or null "text" key leaves the label with the text it already has.
            if (!leaguesData.has("text") || leaguesData.isNull("text")) { return; }
            descriptionLabel.setText(leaguesData.getString("text"));
        }
        catch (Exception ex) { }
    }

    private void populateLeagues() {
        try {
            // The description is updated even when the league list turns out to be empty.
            showDescription();

            LinearLayout layout = (LinearLayout)findViewById(R.id.layoutLeagues);
            // Old rows are removed first, so a repeated populate replaces the list rather than
            // appending to it.
            if (layout.getChildCount() > 0) { layout.removeAllViews(); }

            if (leagues == null || leagues.length() == 0) {
                return;
            }

            // Each row's listener captures only its index and reads the JSON object from leagues
            // when tapped.
            for(int i = 0; i < leagues.length() ; i++) {
                SpecialLeagueView leagueView = new SpecialLeagueView(this);
                leagueView.setClickable(true);
                final int position = i;
                leagueView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject selectedLeague = leagues.getJSONObject(position);

                            // "can_signup" defaults to true, so a league without the key is
                            // treated as open.
                            boolean canSignup = selectedLeague.optBoolean("can_signup", true);
                            if (!canSignup) {
                                showSignupClosedDialog(selectedLeague);
                                return;
                            }

                            boolean premium = selectedLeague.optBoolean("premium", false);
                            // "premium" defaults to false. For example,
                            // {"can_signup":true,"premium":true} with no paid pack opens the promo
                            // dialog, while the same league with a pack continues to signup.
                            if (premium && !MyApplication.hasAnyPaidPack()) {
                                showPromoDialog(selectedLeague);
                                return;
                            }

                            startSignupForLeague(position);
                        }
                        catch (Exception e) { }
                    }
                });
                leagueView.setLeague(leagues.getJSONObject(i));
                int heightDP = SpecialLeagueView.getSpecialLeagueViewHeight();
                // The view's fixed height is given in dp and converted to pixels for the current
                // screen density, with the width matching the parent.
                int heightPX = DimensionUtils.dpToPx(heightDP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPX);
                leagueView.setLayoutParams(params);
                layout.addView(leagueView);
            }
        }
        catch (Exception ex) { }
    }

    private void closeScreen() {
        finish();
    }

    private void loadLeagues() {
        try {

            // The dialog is stored in loadingDialog, which openLeagueDetail also reuses later.
            loadingDialog = ProgressDialogs.show(this, "Special Leagues", "Caricamento in corso...", true, false);

            ApiClient.getSpecialLeagues(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    try {
                        // This return still runs the finally block, so populateLeagues executes
                        // even after the activity is destroyed.
                        if (isDestroyed()) { return; }
                        if (loadingDialog != null) { loadingDialog.dismiss(); }
                        leaguesData = json;
                        // leagues is reset before parsing, so a response without "leagues" clears
                        // the rows instead of keeping the old ones.
                        leagues = null;
                        if (leaguesData != null && leaguesData.length() > 0 && leaguesData.has("leagues")) {
                            leagues = leaguesData.getJSONArray("leagues");
                        }
                    }
                    catch (Exception ex) { }
                    finally {
                        // The list is rendered in finally, so a response that fails to parse still
                        // refreshes the description and shows an empty list.
                        populateLeagues();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Non-JSON error bodies end up in the JSON overload with json set to null,
                    // which falls through to the generic toast.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                    if (isDestroyed()) { return; }
                    if (loadingDialog != null) { loadingDialog.dismiss(); }
                    try {
                        // The server's "error_message" is shown when present. Otherwise the
                        // exception from getString leads to the short generic message.
                        String message = json.getString("error_message");
                        ToastUtils.error(SpecialLeaguesActivity.this, message, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(SpecialLeaguesActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        catch (Exception ex) { }
    }

    private void openLeagueDetail(final JSONObject league) {
        try {
            // A league without an id returns before the dialog is shown, so the tap has no visible
            // effect.
            if (league == null) { return; }
            if (!league.has("id") || league.isNull("id")) { return; }
            long leagueId = league.getLong("id");

            // This replaces loadingDialog, so this request's callbacks dismiss this new dialog.
            loadingDialog = ProgressDialogs.show(this, "Special Leagues", "Caricamento in corso...", true, false);

            ApiClient.getSpecialLeagueDetails(leagueId, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    try {
                        if (isDestroyed()) { return; }
                        if (loadingDialog != null) { loadingDialog.dismiss(); }
                        // An empty detail object is treated as an error, and the intro screen is
                        // not opened.
                        if (json == null || json.length() == 0) {
                            ToastUtils.error(SpecialLeaguesActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The league from the list and the fetched detail are passed on together,
                        // with both serialized to strings in openLeagueIntro.
                        openLeagueIntro(league, json);
                    }
                    catch (Exception e) { }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                    if (isDestroyed()) { return; }
                    if (loadingDialog != null) { loadingDialog.dismiss(); }
                    try {
                        String message = json.getString("error_message");
                        ToastUtils.error(SpecialLeaguesActivity.this, message, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(SpecialLeaguesActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception ex) {}
    }

    private void startSignupForLeague(int position) {
        try
        {
            // Check if logged in first
            if (!SessionManager.getInstance().isLoggedIn()) {
                Intent intent = new Intent(this, LoginNewActivity.class);
                startActivity(intent);
                return;
            }

            // This guards against a tap arriving after a reload has cleared leagues.
            if (leagues == null || leagues.length() == 0) {
                return;
            }

            JSONObject league = leagues.getJSONObject(position);
            openLeagueDetail(league);
        }
        catch (Exception ex) { }
    }

    private void openLeagueIntro(JSONObject league, JSONObject leagueDetail) {
        try
        {
            Intent intent = new Intent(this, SpecialLeagueIntroActivity.class);
            // The extras are JSON strings that SpecialLeagueTeamNameActivity parses back with new
            // JSONObject under the same keys.
            intent.putExtra("league", league.toString());
            intent.putExtra("leagueDetail", leagueDetail.toString());
            startActivity(intent);
        }
        catch (Exception ex) { }
    }

    private void showRules() {
        try
        {
            if (leaguesData == null) { return; }
            // Every step in the path rules.html is checked. If anything is missing or empty, the
            // tap does nothing.
            if (!leaguesData.has("rules") || leaguesData.isNull("rules")) { return; }
            JSONObject rules = leaguesData.getJSONObject("rules");
            if (!rules.has("html") || rules.isNull("html")) { return; }
            String html = rules.getString("html");
            if (html == null || html.isEmpty()) { return; }

            // The inner try turns view or WebView setup failures into a toast. JSON errors above
            // are swallowed silently by the outer catch.
            try {
                final BottomSheetLayout bottomSheetLayout = (BottomSheetLayout) findViewById(R.id.bottomsheet);
                LayoutInflater inflater = LayoutInflater.from(this);

                bottomSheetLayout.showWithSheetView(inflater.inflate(R.layout.bottom_sheet_webview, bottomSheetLayout, false));

                final WebView webView = (WebView)bottomSheetLayout.getSheetView().findViewById(R.id.webView);
                bottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                    @Override
                    public void onDismissed(BottomSheetLayout layout) {
                        // The listener removes itself, so repeated opens of the rules do not pile
                        // up listeners on the shared sheet layout.
                        layout.removeOnSheetDismissedListener(this);
                        try {
                            webView.stopLoading();
                            webView.setWebChromeClient(null);
                            webView.setWebViewClient(null);
                            // Destroying the WebView on dismiss releases it whether the sheet was
                            // closed by the button or by a swipe.
                            webView.destroy();
                        } catch (Exception e) {}
                    }
                });
                webView.setWebChromeClient(new WebChromeClient() {
                });
                webView.getSettings().setJavaScriptEnabled(true);
                // JavaScript, DOM storage and autoplay without a gesture are enabled before
                // loading, so the rules page runs with them from the start.
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

                webView.getSettings().setDomStorageEnabled(true);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        if (isDestroyed()) { return; }
                        ToastUtils.error(SpecialLeaguesActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                    }
                });
                // The "html" value is passed to loadUrl, so it is loaded as a URL rather than
                // rendered as markup.
                webView.loadUrl(html);

                TextView guideTitle = (TextView) bottomSheetLayout.getSheetView().findViewById(R.id.guideTitle);
                guideTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                guideTitle.setText("Regolamento");

                ImageButton closeButton = (ImageButton)bottomSheetLayout.getSheetView().findViewById(R.id.closeGuide);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            webView.stopLoading();
                            webView.setWebChromeClient(null);
                            webView.setWebViewClient(null);
                            // The WebView is destroyed before dismissSheet. The dismissed listener
                            // then tries the same cleanup again, and its try absorbs the repeat.
                            webView.destroy();
                        } catch (Exception ex) { }
                        bottomSheetLayout.dismissSheet();
                    }
                });

            } catch (Exception ex) {
                ToastUtils.error(this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex) { }
    }

    private void showSignupClosedDialog(final JSONObject league) {
        // Opened only from a row tap when "can_signup" is false.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        builder.setTitle("SPECIAL LEAGUES");
        builder.setMessage("Le iscrizioni a questa Special League sono momentaneamente chiuse. Seguici per sapere quando riapriranno!");

        builder.setPositiveButton("Seguici su Instagram", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.instagram.com/example/"));
                    // The link opens in an external viewer. If no app can handle it, the exception
                    // is swallowed and nothing happens.
                    startActivity(intent);
                }
                catch (Exception ex) { }
            }
        });

        builder.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();

        // The buttons are colored in onShow because AlertDialog.getButton returns null until the
        // dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    TextView positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    TextView neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    if (positiveButton != null) { positiveButton.setTextColor(ContextCompat.getColor(SpecialLeaguesActivity.this, R.color.colorPrimary)); }
                    if (negativeButton != null) { negativeButton.setTextColor(ContextCompat.getColor(SpecialLeaguesActivity.this, R.color.red)); }
                    if (neutralButton != null) { neutralButton.setTextColor(ContextCompat.getColor(SpecialLeaguesActivity.this, R.color.bluegrey)); }
                }
                catch (Exception e) { }
            }
        });

        dialog.show();
    }

    /**
     * Reached only for a premium league when the user has no paid pack. Signup does not continue
     * after this dialog.
     */
    private void showPromoDialog(final JSONObject league) {
        final SpecialLeaguesActivity self = this;
        final PremiumPromptBuilder builder = new PremiumPromptBuilder("PORTA L'ESPERIENZA\nAL LIVELLO SUCCESSIVO");

        builder.setSubtitle("VUOI VINCERE BUONI PER PS5, XBOX O AMAZON OGNI SETTIMANA?");
        builder.setMessage("Con la Special League puoi scegliere ogni settimana tra numerosi buoni per la PlayStation, Xbox o Amazon");
        builder.setPrimaryButtonText("ENTRA NELLA SPECIAL LEAGUE");
        builder.setSeparatorText("OPPURE");
        builder.setSecondaryButtonText("NON VOGLIO VINCERE I PREMI");

        new PromoDialog(this, builder, new PromoDialog.PremiumPromptListener() {

            @Override
            public void onPrimaryClick() {
                try
                {
                    // Opens the purchase flow for the user. The league tap is not resumed
                    // afterwards, so the user has to tap the league again.
                    MyApplication.openInAppPurchaseDirect(self, true);
                }
                catch (Exception ex) { }
            }
            @Override
            public void onSecondaryClick() {
                // Offer declined: nothing to do
            }
        }).show();
    }

    /**
     * Finishes this screen when any local sender broadcasts CLOSE_ACTION, such as the team name
     * screen after a signup.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // A switch on a null action throws. The catch treats that as a broadcast to
                // ignore.
                switch (action) {
                    case CLOSE_ACTION:
                        closeScreen();
                        break;
                }
            }
            catch (Exception e) { }
        }
    };


    protected void registerCloseReceiver() {
        try
        {
            // Unregistering first keeps the receiver registered only once, even if this method is
            // called again.
            unregisterCloseReceiver();
            LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(this);
            IntentFilter filter = new IntentFilter(CLOSE_ACTION);
            localBroadcast.registerReceiver(closeReceiver, filter);
        }
        catch (Exception e) { }
    }

    protected void unregisterCloseReceiver() {
        try {
            LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(this);
            localBroadcast.unregisterReceiver(closeReceiver);
        }
        catch (Exception e) { }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The title feature and the fullscreen flags are set before setContentView, which Android
        // requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_special_leagues);

        ImageButton buttonClose = (ImageButton)findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });

        descriptionLabel = (TextView)findViewById(R.id.labelDescription);
        TextView rulesLabel = (TextView)findViewById(R.id.labelRules);
        rulesLabel.setPaintFlags(rulesLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        rulesLabel.setClickable(true);
        rulesLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRules();
            }
        });

        // The receiver is registered before the first load, so a close broadcast is caught as soon
        // as the screen exists.
        registerCloseReceiver();
        loadLeagues();
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering here keeps the LocalBroadcastManager singleton from holding this
            // destroyed activity through closeReceiver.
            unregisterCloseReceiver();
        }
        catch (Exception e) { }
        super.onDestroy();
    }
}
