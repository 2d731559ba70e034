/*
 * Posted to the UI thread when watermarking a video for sharing fails; resumes the paused story
 * and shows an error toast.
 */
package com.torverex.fantamaster;

import android.widget.Toast;

class ShareErrorTask implements Runnable {

    final ShareListener listener;

    ShareErrorTask(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.resumeStory();
        toast.ToastUtils.error(listener.activity, "Errore analizzando video per condividerlo", Toast.LENGTH_SHORT).show();
    }
}
