/*
 * Thin wrapper over WebViewCompat that registers a named web message listener with a set of origin
 * rules, or removes it by name.
 */
package com.iab.omid.library.vungle.utils;

import android.webkit.WebView;

import java.util.Set;

import androidx.webkit.WebViewCompat;

public class i_2 {
    public void a(WebView webView, String name, Set<String> set, WebViewCompat.WebMessageListener listener) {
        WebViewCompat.addWebMessageListener(webView, name, set, listener);
    }

    public void a(WebView webView, String name) {
        WebViewCompat.removeWebMessageListener(webView, name);
    }
}
