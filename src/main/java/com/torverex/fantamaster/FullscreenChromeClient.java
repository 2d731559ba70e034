/*
 * Shows a WebView custom view, such as fullscreen video, over the activity's decor view in
 * immersive landscape mode, and removes it again. onShowCustomView saves the current system UI
 * flags, the requested orientation and the WebView callback in fields, and onHideCustomView reads
 * them back, so the two calls must alternate. While the view is up, any system UI visibility
 * change re-applies fullscreen through enterFullscreen. The optional listener is told after each
 * show and each hide.
 */
package com.torverex.fantamaster;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

class FullscreenChromeClient extends WebChromeClient {

    private Activity activity;
    private View customView;
    private FullscreenListener listener;
    /**
     * Requested orientation and decor view UI flags captured in onShowCustomView before they
     * change, put back in onHideCustomView.
     */
    private int originalOrientation;
    private int originalUiVisibility;
    private CustomViewCallback customViewCallback;

    public FullscreenChromeClient(Activity activity, FullscreenListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Any visibility change re-applies fullscreen, whatever flags it carries.
     */
    private void onUiVisibilityChanged(int visibility) {
        enterFullscreen();
    }

    /**
     * Needs customView to be set. The cast holds because onShowCustomView adds the view to the
     * decor view with FrameLayout params, which this method then resets to full size with zero
     * margins.
     */
    void enterFullscreen() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) customView.getLayoutParams();
        layoutParams.bottomMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        customView.setLayoutParams(layoutParams);

        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // A blank 10x10 ARGB_8888 bitmap is returned as the default video poster.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onHideCustomView() {
        ((FrameLayout) activity.getWindow().getDecorView()).removeView(customView);
        customView = null;
        activity.getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);
        activity.setRequestedOrientation(originalOrientation);
        // Tells WebView the view is gone. The callback is then cleared so the next show stores a
        // new one.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        // Portrait is requested after the saved orientation, so portrait is the setting that
        // stays. recreate then rebuilds the activity before the listener is told.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.recreate();
        if (listener != null) {
            listener.onHide();
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second show while a view is already up hides the current view and does not show the
        // new one.
        if (customView != null) {
            onHideCustomView();
            return;
        }

        customView = view;
        // Captured before the flags and orientation below are changed, so onHideCustomView
        // restores the state from before the show.
        originalUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        originalOrientation = activity.getRequestedOrientation();
        customViewCallback = callback;

        ((FrameLayout) activity.getWindow().getDecorView()).addView(
                customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
        // USER_LANDSCAPE allows either landscape side, following the user's rotation settings.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        // Keeps the view immersive by re-entering fullscreen whenever the bars' visibility changes
        // while it is shown.
        customView.setOnSystemUiVisibilityChangeListener((i) ->  onUiVisibilityChanged(i));

        if (listener != null) {
            listener.onShow();
        }
    }

}
