/*
 * Runs VideoResizingIntentService's onHandleIntent directly on the test thread, once on a
 * 25-second video that TestVideo makes and registers with the media shadows, and once on a path
 * with no file. Results are read from the broadcasts the application recorded and from the
 * progress values sent to the ResultReceiver.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class VideoResizingIntentServiceTest {

    @Test
    @Config(shadows = TestVideo.EndOfTrack.class)
    public void aVideoIsCutIntoResizedPiecesWithTheProgressSentToTheReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 25 seconds make 25 samples of 4096 bytes, with a duration of 25,000,000 µs.
        File video = TestVideo.make(new File(app.getCacheDir(), "clip.mp4"), 25);
        List<Integer> progress = new ArrayList<>();
        // With a null handler, onReceiveResult runs on the sending thread, so every value is in
        // the list when onHandleIntent returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                progress.add(resultData.getInt("progress"));
            }
        };
        // The extra names must match those the service reads.
        Intent intent = new Intent().putExtra("com.example.fantastories.extra.FILENAME", video.getPath()).putExtra("receiver", receiver);
        // Calling onHandleIntent directly keeps the work synchronous, so the broadcasts exist when
        // the assertions run.
        Robolectric.buildService(VideoResizingIntentService.class, intent).create().get().onHandleIntent(intent);

        Intent resized = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("videoResized", resized.getAction());
        String[] pieces = resized.getStringArrayExtra("multipleVideos");
        // 25 s: 0-10, 10-20 and 20-25.
        assertEquals(3, pieces.length);
        // Each piece must be a file with bytes written to it.
        for (String piece : pieces) assertTrue(new File(piece).length() > 0);
        // containsAll allows other progress values besides the three checked.
        assertTrue(progress.containsAll(List.of(33, 66, 99)));
    }

    @Test
    public void anUnreadableVideoEndsInTheErrorBroadcastAndDestroyIsAnnounced() {
        Intent intent = new Intent().putExtra("com.example.fantastories.extra.FILENAME", "/nowhere/clip.mp4")
                .putExtra("receiver", new ResultReceiver(null));
        VideoResizingIntentService service = Robolectric.buildService(VideoResizingIntentService.class, intent)
                .create().get();
        // onDestroy is called by hand, since the service controller is never moved to destroy.
        service.onHandleIntent(intent);
        service.onDestroy();
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) actions.add(sent.getAction());
        // Exactly two broadcasts, in this order: the error from the unreadable path, then the
        // destroy notice.
        assertEquals(List.of("videoResizedError", "videoResizedDestroy"), actions);
    }
}
