/*
 * Receives the Mp4Composer outcome for a video share and, unless the activity is destroyed,
 * dismisses the progress dialog. Completion posts the video share chooser for the FileProvider URI
 * to the UI thread, failure posts the error task, and progress updates are ignored.
 */
package com.torverex.fantamaster;

import android.net.Uri;

class ShareListener implements com.daasuu.mp4compose.composer.Mp4Composer.Listener {

    final PreviewMediaActivity activity;
    final Uri uri;

    ShareListener(PreviewMediaActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void onCanceled() {
        if (activity.destroyed) return;
        activity.progressDialog.dismiss();
    }

    @Override
    public void onFailed(final Exception e) {
        if (activity.destroyed) return;
        e.printStackTrace();
        activity.progressDialog.dismiss();
        activity.runOnUiThread(new ShareErrorTask(this));
    }

    @Override
    public void onProgress(double progress) {
    }

    @Override
    public void onCompleted() {
        if (activity.destroyed) return;
        activity.runOnUiThread(new ShowShareChooserTask(this));
        activity.progressDialog.dismiss();
    }
}
