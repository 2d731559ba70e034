/*
 * Receives Mp4Composer events for one segment and drives the chain of segments. Each completion
 * marks its segment at 100. If pendingCount then reaches zero, processing ends; otherwise a
 * CropNextSegmentRunnable for the next index is posted to the UI thread. Cancel and failure count
 * an error and end processing at once. Every end event first closes the input stream that
 * convertVideo opened, and a destroyed activity stops any further work.
 */
package com.torverex.fantamaster;

import android.util.Log;

import java.io.FileInputStream;

class CropProgressCallback implements com.daasuu.mp4compose.composer.Mp4Composer.Listener{
    final VideoPreviewActivity activity;
    final int segmentIndex;
    final FileInputStream stream;
    /**
     * Used only to log how many seconds the segment took.
     */
    final long startedAt;

    CropProgressCallback(VideoPreviewActivity activity, int segmentIndex, FileInputStream stream, long startedAt){
        this.activity = activity;
        this.segmentIndex = segmentIndex;
        this.stream = stream;
        this.startedAt = startedAt;
    }

    @Override
    public void onCompleted() {
        Log.i("NewVideoProcessing","onCompleted()");
        try {
            stream.close();
        } catch (Exception e){
            Log.i("NewVideoProcessing","Error: " + e.getMessage());
        }
        Log.i("NewVideoProcessing","Cropping Done! " + (System.currentTimeMillis() - startedAt) / 1000);
        if(activity.isDestroyed()){
            return;
        }
        activity.segmentProgress[segmentIndex] = 100;
        activity.updateProgress();

        if(activity.pendingCount.decrementAndGet() == 0){
            activity.onProcessingDone();
            return;
        }
        activity.runOnUiThread(new CropNextSegmentRunnable(this));
    }

    @Override
    public void onCanceled() {
        Log.w("NewVideoProcessing","onCanceled");
        try {
            stream.close();
        } catch (Exception e){
            Log.i("NewVideoProcessing","Error: " + e.getMessage());
        }
        if(activity.isDestroyed()){
            return;
        }
        activity.errorCount.incrementAndGet();
        activity.onProcessingDone();
    }

    @Override
    public void onFailed(Exception exception) {
        Log.e("NewVideoProcessing","onFailed()",exception);
        try {
            stream.close();
        } catch (Exception e){
            Log.i("NewVideoProcessing","Error: " + e.getMessage());
        }
        if(activity.isDestroyed()){
            return;
        }
        activity.errorCount.incrementAndGet();
        activity.onProcessingDone();
    }

    @Override
    public void onProgress(double progress) {
        // progress is a fraction, so 0.37 stores 37; updateProgress averages it with the other
        // segments.
        activity.segmentProgress[segmentIndex] = (int) (progress * 100);
        activity.updateProgress();
    }
}
