package com.torverex.fantamaster;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The article body is shown in place; a link tapped in it opens outside the app.
 */
class NewsWebViewClient extends WebViewClient {

    final ApiNewsActivity activity;

    NewsWebViewClient(ApiNewsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
        }
        return true;
    }
}
