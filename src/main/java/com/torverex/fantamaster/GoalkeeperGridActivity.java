/*
 * Shows an HTML page bundled in the app's assets inside a WebView and records a "GoalkeeperGrid"
 * analytics event each time the screen is created.
 */
package com.torverex.fantamaster;

import android.os.Bundle;
import android.webkit.WebView;

public class GoalkeeperGridActivity extends MyBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goalkeeper_grid);
        
        WebView grid = (WebView) findViewById(R.id.webView);
        // The page is read from the app's own assets folder, so it needs no network connection.
        grid.loadUrl("file:///android_asset/griglia_portieri.html");

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("GoalkeeperGrid");
    }
}
