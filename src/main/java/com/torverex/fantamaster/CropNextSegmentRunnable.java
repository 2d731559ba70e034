/*
 * Starts the transcode of the segment after callback.segmentIndex: it reserves the segment's cache
 * file, records the path in videoSegments and trims the next ten-second window.
 */
package com.torverex.fantamaster;

class CropNextSegmentRunnable implements Runnable{
    final CropProgressCallback callback;

    CropNextSegmentRunnable(CropProgressCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String outPath = callback.activity.createTempFile(callback.activity.videoPath, "_cropped_" + (callback.segmentIndex + 1) + ".mp4");
            callback.activity.videoSegments[callback.segmentIndex + 1] = outPath;
            String inPath = callback.activity.videoPath;
            // For segmentIndex 1 with 3 segments, the new index 2 is the last one, so it runs from
            // 20000 to videoDuration; any earlier segment ends 10000 ms after its start.
            callback.activity.convertVideo(
                    inPath,
                    outPath,
                    (callback.segmentIndex + 1) * 10000,
                    (callback.segmentIndex + 1 == callback.activity.segmentCount - 1 ?
                            callback.activity.videoDuration : (callback.segmentIndex + 2) * 10000),
                    callback.segmentIndex + 1
            );
        } catch (Exception e){
            // A failure here, such as the cache file not being created, counts as an error and
            // ends processing at once.
            callback.activity.errorCount.incrementAndGet();
            callback.activity.onProcessingDone();
        }


        //+1 because the segment that we just completed is i
    }
}
