/*
 * Shows one article in a WebView, taking its title and URL from the starting intent, and offers a
 * share action for that URL. Title and url are static, so an instance started without extras
 * reuses the values last set by any instance. The screen closes at once only if either value is
 * still null. Links to the two listed hosts stay in the WebView, links to other hosts go to an
 * external app, and a progress bar tracks loading.
 */
package com.torverex.fantamaster;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class FantanewsSingleActivity extends MyBaseActivity {

    private static String title;
    private static String url;

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // On API 25 and below the override configuration is not passed to the superclass, so it
        // has no effect there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return;
        } else {
            super.applyOverrideConfiguration(overrideConfiguration);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fantanews_single_activity);

        String newsTitle = getIntent().getStringExtra("title");
        // A missing extra keeps the previous static value instead of clearing it.
        if (newsTitle != null) {
            title = newsTitle;
        }
        String newsUrl = getIntent().getStringExtra("url");
        if (newsUrl != null) {
            url = newsUrl;
        }

        if (title == null || url == null) {
            finish();
            return;
        }

        setTitle(title);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        // SRC_ATOP paints the colour over the drawable's existing pixels only, tinting the bar
        // without changing its shape.
        progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#00ed96"), android.graphics.PorterDuff.Mode.SRC_ATOP);

        WebView webView = findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                ProgressBar mProgressBar = findViewById(R.id.progressBar);
                // The bar hides when a page reaches 100 and shows again for later loads in this WebView.
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                }
            }

        });
        // JavaScript, DOM storage and media playback without a user tap are enabled for article
        // pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the main document shows the toast. Failing subresources such
                // as images are ignored.
                if (request.isForMainFrame()) {
                    toast.ToastUtils.error(FantanewsSingleActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based callback forwards to the string overload, so both platform
                // paths use the same host check.
                String url = request.getUrl().toString();
                return shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // A URL with no host, such as mailto:, stays in the WebView. If starting the
                // external app throws, returning false lets the WebView load the link itself.
                String host = Uri.parse(url).getHost();
                // Links leaving the site open in an external app
                if (host != null &&
                        !host.equalsIgnoreCase("www.sportshub.example") &&
                        !host.equalsIgnoreCase("sportshub.example")) {
                    try {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(viewIntent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                return false;
            }
        });

        try {
            String userAgent = webView.getSettings().getUserAgentString();
            // The app tag is appended to the default agent, or used alone when the default is
            // null.
            if (userAgent != null) userAgent = userAgent.concat("-SportsHub App (Android)");
            else userAgent = "SportsHub App (Android)";
            webView.getSettings().setUserAgentString(userAgent);
        } catch (Exception e) {
        }

        webView.loadUrl(url);

        try {
            MyApplication app = (MyApplication) getApplication();
            app.maybeShowInterstitial(this);
        } catch (Exception e) {

        }

        AnalyticsHelper.noop();

        AnalyticsHelper.logEvent("News");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Sharing reads the static url, the address this screen loaded, also when it was
            // started without a "url" extra.
            String url = FantanewsSingleActivity.url;
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Condividi"));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
