package com.torverex.fantamaster;

import android.os.Bundle;

/**
 * Reports one piece's progress to the service's ResultReceiver as overall progress: the piece owns
 * share percent starting at previousProgress, so half of the second of three pieces is 33 + 16.
 */
class ResizeProgressCallback implements VideoResizingIntentService.ProgressListener {
    private final VideoResizingIntentService service;
    private final Bundle bundle;
    private final int previousProgress;
    private final int share;

    ResizeProgressCallback(VideoResizingIntentService service, Bundle bundle, int previousProgress, int share) {
        this.service = service;
        this.bundle = bundle;
        this.previousProgress = previousProgress;
        this.share = share;
    }

    @Override
    public void onProgress(int progress) {
        bundle.putInt("progress", previousProgress + progress * share / 100);
        service.resultReceiver.send(10, bundle);
    }
}
