/*
 * Shows the league's rules step, which comes after the quiz and before team naming. onCreate reads
 * leagueDetail.league.rules and questions from the intent's JSON and closes at once when there are
 * no rules. Otherwise it advances the progress bar and loads the rules "summary" URL into the
 * inline WebView. The underlined rules label opens a bottom sheet with its own WebView on the
 * "html" URL, which is torn down when the sheet closes. The accept label forwards both JSON
 * strings to SpecialLeagueTeamNameActivity and finishes.
 */
package com.torverex.fantamaster.specialLeagues;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import org.json.JSONArray;
import org.json.JSONObject;

import toast.ToastUtils;

public class SpecialLeagueRulesActivity extends AppCompatActivity {

    private JSONObject leagueJson = null;
    private JSONObject leagueDetailJson = null;
    private JSONObject rulesJson = null;
    /**
     * Used only to size the progress bar; the questions were answered on the previous screen.
     */
    private JSONArray questions = null;

    private WebView webView;

    /**
     * Continues the quiz screen's scale: max is the question count plus 2, and this step is the
     * count plus 1. With 3 questions the bar shows 4 of 5.
     */
    private void updateProgress() {
        try {

            ProgressBar progressBar = (ProgressBar) findViewById( R.id.progress );
            if( progressBar == null ) return;
            progressBar.setMax( questions.length() + 2 );
            progressBar.setProgress( questions.length() + 1 );

        } catch( Exception ex ) {}
    }

    /**
     * Returns without loading when rules has no non-empty "summary", leaving the inline WebView
     * blank.
     */
    private void loadSummary() {
        try {
            if( rulesJson == null ) return;

            if( !rulesJson.has( "summary" ) || rulesJson.isNull( "summary" ) ) return;
            String url = rulesJson.getString( "summary" );
            if( url == null || url.isEmpty() ) return;

            // Enables JavaScript, DOM storage and media playback without a user gesture for the
            // page. The sheet's WebView gets the same three settings.
            webView.getSettings().setJavaScriptEnabled( true );
            webView.getSettings().setDomStorageEnabled( true );
            webView.getSettings().setMediaPlaybackRequiresUserGesture( false );

            webView.setWebViewClient( new WebViewClient() {

                // This overload reports failures for any resource the page requests, not only the
                // main document. The isDestroyed check stops toasts once the activity has been
                // destroyed.
                @Override
                public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error ) {
                    if( !isDestroyed() ) {
                        ToastUtils.normal(
                            SpecialLeagueRulesActivity.this,
                            "Errore durante il caricamento",
                            Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            } );

            webView.loadUrl( url );

        } catch( Exception ex ) {
        }
    }

    private void close() {
        this.finish();
    }

    private void readLeagueExtras( Intent intent ) {

        try {
            Bundle b = intent.getExtras();
            if( b == null ) return;

            if( b.containsKey( "league" ) ) {
                leagueJson = new JSONObject( b.getString( "league" ) );
            }

            if( b.containsKey( "leagueDetail" ) ) {
                leagueDetailJson = new JSONObject( b.getString( "leagueDetail" ) );
            }

        } catch( Exception ex ) {}

    }

    /**
     * Builds and shows a new sheet on each tap, using the "html" URL, and does nothing when rules
     * lacks it. Exceptions while building or filling the sheet show the loading-error toast
     * instead.
     */
    private void showRulesSheet() {
        try {
            if( rulesJson == null ) return;

            if( !rulesJson.has( "html" ) || rulesJson.isNull( "html" ) ) return;
            String url = rulesJson.getString( "html" );
            if( url == null || url.isEmpty() ) return;

            try {
                final BottomSheetLayout bottomSheet = findViewById( R.id.bottomsheet );
                final View sheetView = LayoutInflater.from( this ).inflate( R.layout.bottom_sheet_webview, bottomSheet, false );
                final WebView sheetWebView = sheetView.findViewById( R.id.webView );
                // On its first dismissal the listener removes itself, so listeners from earlier
                // openings don't pile up on the shared BottomSheetLayout. It then frees the
                // sheet's WebView by stopping it, detaching both clients and destroying it.
                bottomSheet.addOnSheetDismissedListener( new OnSheetDismissedListener() {
                    @Override public void onDismissed( BottomSheetLayout bottomSheetLayout ) {
                        bottomSheetLayout.removeOnSheetDismissedListener( this );
                        try {

                            sheetWebView.stopLoading();
                            sheetWebView.setWebChromeClient( null );
                            sheetWebView.setWebViewClient( null );
                            sheetWebView.destroy();

                        } catch( Exception e ) {}
                    }
                } );
                bottomSheet.showWithSheetView( sheetView );
                // The WebView is configured after the sheet is shown but before loadUrl, so the
                // settings and clients apply to the first load.
                sheetWebView.setWebChromeClient( new WebChromeClient() { } );

                sheetWebView.getSettings().setJavaScriptEnabled( true );
                sheetWebView.getSettings().setDomStorageEnabled( true );
                sheetWebView.getSettings().setMediaPlaybackRequiresUserGesture( false );

                sheetWebView.setWebViewClient( new WebViewClient() {
                    @Override
                    public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error ) {
                        if( !isDestroyed() ) {
                            ToastUtils.normal(
                                SpecialLeagueRulesActivity.this,
                                "Errore durante il caricamento",
                                Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                } );

                sheetWebView.loadUrl( url );

                TextView title = (TextView) bottomSheet.getSheetView().findViewById( R.id.guideTitle );
                Typeface tfBold = MyApplication.getTypeface( "AkrobatBold" );
                title.setTypeface( tfBold );
                title.setText( "Regolamento" );

                ImageButton closeButton = (ImageButton) bottomSheet.getSheetView().findViewById( R.id.closeGuide );
                // The close button destroys the WebView before dismissing the sheet. Any teardown
                // the dismiss listener repeats is wrapped in its own try block.
                closeButton.setOnClickListener( new View.OnClickListener() {
                    @Override public void onClick( View v ) {
                        try {

                            sheetWebView.stopLoading();
                            sheetWebView.setWebChromeClient( null );
                            sheetWebView.setWebViewClient( null );
                            sheetWebView.destroy();

                        } catch( Exception e ) {}

                        bottomSheet.dismissSheet();
                    }
                } );

            } catch( Exception ex ) {
                ToastUtils.normal(
                    SpecialLeagueRulesActivity.this,
                    "Errore durante il caricamento",
                    Toast.LENGTH_SHORT
                ).show();
            }

        } catch( Exception ex ) {
        }
    }

    /**
     * Uses the same hand-off keys as the earlier screens, and finishing means back navigation
     * skips this step. A null field throws in toString and the tap does nothing.
     */
    private void openTeamName() {
        try {

            Intent startIntent = new Intent( this, SpecialLeagueTeamNameActivity.class );
            startIntent.putExtra( "league", leagueJson.toString() );
            startIntent.putExtra( "leagueDetail", leagueDetailJson.toString() );

            startActivity( startIntent );
            overridePendingTransition( 0, 0 );
            this.finish();
        } catch( Exception ex ) {
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        if (Build. VERSION. SDK_INT != Build. VERSION_CODES. O) setRequestedOrientation(ActivityInfo. SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView( R.layout.activity_special_league_rules );

        ImageButton buttonClose = (ImageButton) findViewById( R.id.button_close );
        buttonClose.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) { close(); }
        } );

        readLeagueExtras( getIntent() );

        TextView title = (TextView) findViewById( R.id.label_title );
        title.setText( "Regolamento" );

        TextView startLabel = (TextView) findViewById( R.id.labelAccept );
        startLabel.setClickable( true );
        startLabel.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View view ) {
                openTeamName();
            }
        } );

        TextView rulesLabel = (TextView) findViewById( R.id.labelRules );
        // ORs in the underline flag so the label's existing paint flags are kept.
        rulesLabel.setPaintFlags( rulesLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
        rulesLabel.setClickable( true );
        rulesLabel.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View view ) {
                showRulesSheet();
            }
        } );

        webView = (WebView) findViewById( R.id.webView );

        try {
            // The empty default keeps updateProgress working when "questions" is absent.
            questions = new JSONArray();
            if( leagueDetailJson != null && leagueDetailJson.has( "league" ) && !leagueDetailJson.isNull( "league" ) ) {
                JSONObject league = leagueDetailJson.getJSONObject( "league" );

                if( league.has( "questions" ) && !league.isNull( "questions" ))
                    questions = league.getJSONArray( "questions" );

                if( league.has( "rules" ) && !league.isNull( "rules" ) )
                    rulesJson = league.getJSONObject( "rules" );
            }

            // Without a rules object there is nothing to show, so the screen closes during
            // onCreate.
            if( rulesJson == null ) {
                close();
            } else {
                updateProgress();
                loadSummary();
            }

        } catch( Exception ex ) {}

    }
}
