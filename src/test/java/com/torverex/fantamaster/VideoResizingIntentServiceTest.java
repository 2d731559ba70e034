package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.ResultReceiver;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoResizingIntentServiceTest {

    @Test
    public void anUnreadableVideoEndsInTheErrorBroadcastAndDestroyIsAnnounced() {
        Intent intent = new Intent().putExtra("com.example.fantastories.extra.FILENAME", "/nowhere/clip.mp4")
                .putExtra("receiver", new ResultReceiver(null));
        VideoResizingIntentService service = Robolectric.buildService(VideoResizingIntentService.class, intent)
                .create().get();
        service.onHandleIntent(intent);
        service.onDestroy();
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) actions.add(sent.getAction());
        assertEquals(List.of("videoResizedError", "videoResizedDestroy"), actions);
    }
}
