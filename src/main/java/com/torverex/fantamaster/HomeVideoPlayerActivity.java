/*
 * Plays a JSON list of short videos from the launching intent one after another in a full-screen,
 * story-style player with a progress bar, a creator header, and like and share buttons. playVideo
 * builds a fresh MediaPlayer fed through the caching proxy and, once rendering starts, starts
 * storyTimer, whose ticks move the progress bar. Completion, flings and slide animations all route
 * into nextVideo or previousVideo, which move currentIndex and call playVideo again. Liked flags
 * from the server sit in likesArray and counts from votes in videosLikes, and finishWithResult
 * hands videosLikes and the viewed ids back to the caller.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.ShareStoryContent;
import com.facebook.share.model.ShareVideo;
import com.makeramen.roundedimageview.RoundedImageView;

import com.torverex.fantamaster.stories.BlurShape;
import com.torverex.fantamaster.stories.FrameTicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;
import dialogs.ListDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.facebook.share.widget.ShareDialog;
import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import toast.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own surface callback, gesture listener and tick listener, so surfaceCreated, onFling
 * and onTick below are called by the SurfaceHolder, gestureDetector and storyTimer wired up in
 * onCreate and playVideo.
 */
public class HomeVideoPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback, GestureDetector.OnGestureListener, FrameTicker.TickListener {

    /**
     * The single horizontal bar created by playVideo(true) inside progressLayout; later videos
     * reuse it by resetting its progress to 0.
     */
    private ProgressBar storyProgressBar;
    /**
     * Shared by every avatar load in the header: the same placeholder shows while loading, on
     * failure and for an empty icon URL, and results are cached both in memory and on disk.
     */
    private static final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.player)
            .showImageOnFail(R.drawable.player)
            .showImageForEmptyUri(R.drawable.player)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .build();

    /**
     * Entries parsed from the intent's "videos" extra; each needs "id", "video_url" and a
     * "creator" object with "name", "icon" and "border_color", or playVideo stops at the missing
     * key. Its "likes" count is rewritten in place by updateLikes.
     */
    private List<JSONObject> videos = null;
    /**
     * Index into videos of the clip being played; seeded from the "start" extra, and nextVideo may
     * push it to videos.size() just before finishing.
     */
    private int currentIndex = 0;
    private GestureDetectorCompat gestureDetector;
    private int screenHeight;
    private int screenWidth;
    private MediaPlayer mediaPlayer = null;
    /**
     * Created in onCreate before the first playVideo, since the rendering-start callback calls
     * start on it; stopped before each move to another video.
     */
    FrameTicker storyTimer = null;


    private ProgressBar videoProgress;
    /**
     * Set in onDestroy so a late completion callback does not advance to another video; cleared
     * again in onStart and onResume.
     */
    private boolean finished = false;
    private LinearLayout progressLayout;
    SurfaceView surfaceView;
    private String currentVideoId = null;
    private JSONObject currentVideo;
    private String currentVideoUrl;
    /**
     * Liked state shown on the button for the current video; onLike flips it optimistically and
     * updateLikeButton re-reads it from likesArray.
     */
    private Boolean liked = false;
    private boolean unusedFlag = false;
    /**
     * heartDrawable carries the red or gray tint; both heart drawables are passed together to each
     * BlurShape built for the like button.
     */
    private Drawable heartDrawable;
    private Drawable heartDrawableAlt;
    private Drawable likeBackground;
    private ImageButton likeButton;

    private String logTag = "HOME_VIDEO_ACTIVITY";
    /**
     * Tag set on storyProgressBar when playVideo creates it.
     */
    private int progressTag = 667;

    /**
     * Entries of the form {"id", "liked"} from the likes fetch, updated by updateLikes after each
     * vote; null until a fetch or a vote fills it.
     */
    private JSONArray likesArray = null;

    /**
     * Ids of the videos shown in this session, in first-shown order with no duplicates, returned
     * to the caller in finishWithResult.
     */
    private ArrayList<String> videoIds = null;
    /**
     * Entries of the form {"id", "likes"}, one per video voted on here, holding the count from the
     * last successful vote; serialised into the result intent.
     */
    private JSONArray videosLikes = new JSONArray();
    /**
     * loadingLikes stays true after a fetch that returned a "likes" array, so later fetchLikes
     * calls from onResume return early; likesRequested blocks a second request while one is
     * pending.
     */
    private boolean loadingLikes = false;
    private boolean likesRequested = false;
    /**
     * Handle of the running next-video prefetch, cancelled by playVideo before it starts a new
     * clip.
     */
    RequestHandle prefetchTask = null;
    /**
     * Listener registered on the proxy for the current video; kept so the next playVideo and
     * onDestroy can unregister it.
     */
    private CacheListener cacheListener = null;

    // on new video board
    //  1 = true
    // on continue story
    //  0 = true
    final AtomicInteger progressState = new AtomicInteger(1);


    /**
     * Copies source to destination with a 1 KB buffer and returns true only if every read, every
     * write and the first pair of closes succeed; any IOException yields false, and the streams
     * are closed in finally. An empty source gives an empty destination and true, because the
     * first read returns -1.
     */
    private boolean copyFile(File source, File destination) {
        boolean success = false;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(destination);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            // Closing inside the try lets an error on close count as failure; the second close in
            // finally then has no further effect.
            in.close();
            out.close();

            success = true;
        } catch (IOException e) {
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) { }
            try { if (out != null) out.close(); } catch (IOException e) { }
        }
        return success;
    }

    /**
     * Stops and frees the player and drops the reference, so later null checks in pausePlayback,
     * resumePlayback and surfaceCreated skip it; the surface is hidden as well.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            surfaceView.setVisibility(View.GONE);

            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /**
     * Asks the server which of the listed videos the logged-in user has liked. It returns early
     * when a load already succeeded, a request is pending, or the user is logged out. Entries
     * without an id are skipped, and the trimmed ids are joined with commas, so ids "a1" and "b2"
     * are sent as "a1,b2".
     */
    private void fetchLikes() {
        try {
            if(loadingLikes)
                return;
            if(likesRequested)
                return;
            if (!SessionManager.getInstance().isLoggedIn())
                return;
            likesRequested = true;
            if (videos == null)
                return;
            if (videos.isEmpty())
                return;
            List<String> ids = new ArrayList<>();
            for (int ii = 0; ii < videos.size(); ii++) {
                JSONObject video = videos.get(ii);
                if (video == null)
                    continue;
                if (video.length() == 0 || video.isNull("id"))
                    continue;
                ids.add(video.optString("id", "").trim());
            }
            ApiClient.likeVideo(TextUtils.join(",", ids), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Each callback checks isDestroyed first because the response can arrive after
                    // the activity has gone; failure clears both flags so the next onResume tries
                    // again.
                    if (isDestroyed()) return;
                    likesRequested = false;
                    loadingLikes = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (isDestroyed()) return;
                        likesRequested = false;
                        // A response without "likes" clears the flags so a later onResume asks
                        // again; a good one sets loadingLikes so no further fetch happens, then
                        // repaints the button from the new data.
                        if (response == null || response.length() == 0 || response.isNull("likes")) {
                            loadingLikes = false;
                            return;
                        }
                        loadingLikes = true;
                        likesArray = response.getJSONArray("likes");
                        updateLikeButton();
                    } catch (JSONException e) {
                        Log.e("Live", "Error parsing videos likes response");
                        likesRequested = false;
                        loadingLikes = false;
                    }
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * Ends the screen with RESULT_OK, returning videosLikes as a JSON string under "videosLikes"
     * and the list of viewed ids under "videoIds"; the player is released before the transition
     * starts.
     */
    private void finishWithResult() {
        releasePlayer();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("videosLikes", videosLikes.toString());
        returnIntent.putExtra("videoIds", videoIds);
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.stories_anim, R.anim.stories_anim);
    }


    /**
     * Looks up the current id in likesArray, ignoring case; the first matching entry decides, and
     * a missing "liked" field, no match, no array or any JSON error all give false.
     */
    private boolean isCurrentLiked() {
        try {
            if(currentVideoId == null)
                return false;
            if(currentVideoId.isEmpty())
                return false;
            if(likesArray == null)
                return false;
            if(likesArray.length() == 0)
                return false;
            for(int i = 0; i < likesArray.length(); i++) {
                if(likesArray.getJSONObject(i).optString("id", "").equalsIgnoreCase(currentVideoId)) {
                    return likesArray.getJSONObject(i).optBoolean("liked", false);
                }
            }
        } catch (Exception e) {
        }
        return false;
    }



    /**
     * Always replaces videos with a new list, so it is non-null afterwards even when the extra is
     * missing or unparsable; a parse error part-way keeps the entries read so far. currentIndex
     * comes from the "start" extra, default 0, and onCreate finishes the activity when the list
     * ends up empty.
     */
    private void loadVideosFromIntent(Intent intent) {
        try {
            videos = new ArrayList<>();
            currentIndex = intent.getIntExtra("start", 0);
            String videosJson = intent.getStringExtra("videos");
            if (videosJson == null)
                return;
            JSONArray arrayJson = new JSONArray(videosJson);
            if (arrayJson.length() == 0)
                return;
            for (int i = 0; i < arrayJson.length(); i++)
                videos.add(arrayJson.getJSONObject(i));
        } catch (Exception e) {
        }
    }

    /**
     * Short shake used for flings too weak to change video: the surface jumps 1500 px left when
     * forward or 150 px right otherwise over 30 ms, then the end listener animates it back to 0
     * over 20 ms.
     */
    private void bounceSurface(boolean forward) {
        float translation = forward ? -1500 : 150;
        try {
            surfaceView
                    .animate()
                    .setDuration(30)
                    .translationX(translation)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            int duration = 30 - 10;
                            surfaceView
                                    .animate()
                                    .setDuration(duration)
                                    .translationX(0);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First half of a swipe transition: when the slide off-screen ends, it hides the surface and
     * animates it back to translation 0 over the same duration, handing over to SlideInListener.
     * Being static, it reaches surfaceView and storyTimer through the activity reference it holds.
     */
    static class SlideOutListener implements Animator.AnimatorListener {
        final HomeVideoPlayerActivity activity;
        final long duration;
        final boolean forward;
        SlideOutListener(HomeVideoPlayerActivity activity, long duration, boolean forward) {
            this.activity = activity;
            this.duration = duration; this.forward = forward;
        }
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            activity.surfaceView.setVisibility(View.INVISIBLE);
            activity.surfaceView
                    .animate()
                    .setDuration(duration)
                    .translationX(0)
                    .setListener(new SlideInListener(this));
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Second half of a swipe transition: once the surface is back at 0, it stops the timer and
     * moves to the next video when the swipe was forward, otherwise to the previous one.
     */
    static class SlideInListener implements Animator.AnimatorListener{
        final SlideOutListener outer;
        SlideInListener(SlideOutListener outer) {
            this.outer = outer;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (outer.forward) {
                outer.activity.storyTimer.stop();
                outer.activity.nextVideo();
            } else {
                outer.activity.storyTimer.stop();
                outer.activity.previousVideo();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }


    /**
     * Starts a swipe transition by sliding the surface one full screen width left (forward) or
     * right over 100 ms; the SlideOutListener then SlideInListener chain performs the actual video
     * change. On a 1080 px wide display, a forward swipe animates translationX to -1080.
     */
    private void slideSurfaceOff(boolean forward) {
        try {
            float slideOutOffset = Resources.getSystem()
                    .getDisplayMetrics().widthPixels;

            float slideOutPos = forward? (0-slideOutOffset): slideOutOffset;
            long duration = 100;
            surfaceView
                    .animate()
                    .setDuration(100)
                    .translationX(slideOutPos)
                    .setListener(new SlideOutListener(this, duration, forward));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets progressState to 1 so ticks no longer move the bar until the new clip renders its
     * first frame. Past the last video, when currentIndex reaches videos.size(), the screen
     * finishes with its result instead of playing.
     */
    final void nextVideo() {
        progressState.set(1);
        currentIndex++; resetPlayer(); if(currentIndex < videos.size())
        playVideo(false);
        else finishWithResult();
    }

    /**
     * Going back from the first video restores the index to 0 and restarts the first video instead
     * of leaving the screen.
     */
    final void previousVideo() {
        currentIndex--; resetPlayer(); if(currentIndex >= 0)
        playVideo(false);
        else { currentIndex++; playVideo(false); }
    }

    /**
     * Pauses both the timer and the player; used by onPause, sharing and the login redirect, and
     * undone by resumePlayback.
     */
    private void pausePlayback() {
        if(storyTimer != null)
            storyTimer.pause();
        if(mediaPlayer != null) mediaPlayer.pause();
    }

        /**
         * Requests the next video through its proxy URL so the caching proxy stores it while the
         * current one plays; the response body is ignored. On the last video nothing is requested,
         * and any exception, such as a missing "video_url", is only logged.
         */
        private void prefetchNextVideo() {
        try {
            if(videos.size() > currentIndex + 1) {
                String nextVideo = videos.get(currentIndex + 1).getString("video_url");
                HttpProxyCacheServer proxyServer = MyApplication.getProxy(this);
                String nextVideoUrl = proxyServer.getProxyUrl(nextVideo);
                AsyncHttpClient client = new AsyncHttpClient();
                prefetchTask = client.get(nextVideoUrl, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Log.i(logTag,"fail prefetch video");
                    }
                });
            }
        } catch (Exception e) {
            Log.i("Proxy:: ", e.toString());
        }
    }

    private void hideSystemUi() {
        // Sticky immersive mode: status and navigation bars hidden, with the layout drawn beneath
        // where they would be.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Hide the system bars again once they become visible
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility((View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
                        }
                    }
                });
    }


    /**
     * Sizes the surface to fit the video inside the real display size while keeping its aspect
     * ratio. A video no wider than tall counts as portrait and is first scaled to the display
     * height, a wider one to the display width; if that overflows the other side it is scaled down
     * again. On a 1080x2340 display a 720x1280 clip scales to 1316x2340, which is too wide, so the
     * height becomes 2340*1080/1316 = 1920 and the surface is 1080x1920.
     */
    private void resizeVideo(MediaPlayer mp, int width, int height) {
        if (mp == null) {
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        int dw = dm.widthPixels;
        int dh = dm.heightPixels;

        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();



        int srcw, srch;
        srcw = width;
        srch = height;
        boolean portrait = false;
        if(srcw > srch) {
            portrait = false;
        } else {
            portrait = true;
        }
        srcw = dw;
        srch = dh;
        // Scale the video to fill one screen dimension, keeping its aspect ratio
        if(portrait) {
            srcw = Math.round(width * ((float)dh / height));
        } else {
            srch = Math.round(height * ((float)dw / width));
        }

        params.width = dw;
        params.height = dh;
        // Landscape example on 1080x2340: a 1920x1080 clip gives srch = round(1080*1080/1920) =
        // 608 and srcw = 1080; neither overflows, so the last branch sets 1080x608.
        if(srcw > dw) {
            params.height = (int)((float)srch * ((float)dw / (float)srcw));
        }
        else if(srch > dh) {
            params.width = (int)((float)srcw * ((float)dh / (float)srch));
        }
        else {
            params.width = srcw;
            params.height = srch;
        }

        surfaceView.setLayoutParams(params);
    }


    /**
     * Shows the share options; each choice is matched by the id given to addItem, not by its list
     * position. Only cancelling and the failed story intent resume playback here; the other
     * choices leave it paused, to be resumed by onResume when the screen returns to the
     * foreground.
     */
    private void showShareDialog(final Uri uri) {
        final ListDialog.Builder builder = new ListDialog.Builder(this);
        builder.setTitle("Condividi");
        builder.addItem(1, "Storia Instagram", ContextCompat.getDrawable(this, R.drawable.instagram));
        builder.addItem(2, "Storia Facebook", ContextCompat.getDrawable(this, R.drawable.facebook));
        builder.addItem(3, "Post Facebook", ContextCompat.getDrawable(this, R.drawable.facebook));
        builder.addItem(4, "Altro", ContextCompat.getDrawable(this, R.drawable.picture));
        builder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch ((int) id) {

                    case 1:
                        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
                        intent.setDataAndType(uri, "video/*");
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setPackage("com.instagram.android");
                        // The read grant goes to the target package directly as well as through
                        // the intent flag, and resolveActivity checks that an installed app
                        // handles the story action before starting it.
                        grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (getPackageManager().resolveActivity(intent, 0) != null) startActivity(intent);
                        else {
                            ToastUtils.normal(HomeVideoPlayerActivity.this, "La tua app Instagram non e' abilitata alla condivisione di storie", Toast.LENGTH_LONG)
                                    .show();
                            resumePlayback();
                        }
                        break;
                    case 2:
                        // Both Facebook options share the content URI of the copied file: item 2
                        // as a story background, item 3 as a media post tagged with a hashtag.
                        ShareVideo shareVideo = new ShareVideo.Builder()
                                .setLocalUrl(uri)
                                .build();

                        ShareStoryContent shareContent = new ShareStoryContent.Builder()
                                .setBackgroundAsset(shareVideo)
                                .build();

                        ShareDialog.show(HomeVideoPlayerActivity.this, shareContent);
                        break;

                    case 3:

                        ShareVideo video = new ShareVideo.Builder()
                                .setLocalUrl(uri)
                                .build();
                        ShareMediaContent content = new ShareMediaContent.Builder()
                                .setShareHashtag(
                                        new ShareHashtag.Builder()
                                                .setHashtag("#FantaMaster").build()
                                )
                                .addMedium(video)
                                .build();

                        ShareDialog.show(HomeVideoPlayerActivity.this, content);
                        break;
                    case 4:
                        // Generic fallback: a chooser for any app that accepts a video stream,
                        // opened as a new document.
                        Intent shareTwitch = new Intent(Intent.ACTION_SEND);
                        shareTwitch.setType("video/*");
                        shareTwitch.putExtra(Intent.EXTRA_SUBJECT,
                                "Condividi Fantamaster Short");
                        shareTwitch.putExtra(Intent.EXTRA_TITLE,
                                "Condividi Fantamaster Short");
                        shareTwitch.putExtra(Intent.EXTRA_STREAM, uri);
                        shareTwitch.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        startActivity(Intent.createChooser(shareTwitch, ""));
                        break;
                }
            }
        });
        builder.setBackgroundColor(Color.WHITE);
        builder.setTitleColor(ContextCompat.getColor(this, R.color.bluegrey));
        builder.setItemTextColor(ContextCompat.getColor(this, R.color.darkfmblue));
        builder.setButtonTextColor(ContextCompat.getColor(this, R.color.bluegrey));
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resumePlayback();
            }
        });
        final ListDialog actionSheet = builder.build();
        actionSheet.show();
    }

    /**
     * Pauses playback before opening the login screen; onResume resumes it when the user comes
     * back and calls fetchLikes again, which can now find a session.
     */
    private void goToLogin(boolean showMessage) {
        try {
            pausePlayback();
            startActivity(new Intent(this, LoginNewActivity.class));
            if (showMessage)
                ToastUtils.normal(this, "Per votare un video \u00e8 necessario eseguire il login", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    private void resumePlayback() {
        if(storyTimer != null)
            storyTimer.resume();
        if(mediaPlayer != null) mediaPlayer.start();
    }


    /**
     * Copies the current video out of the cache into a new media file exposed through
     * FileProvider, then opens the share dialog with its content URI. Playback is paused first and
     * stays paused while permissions are requested; onRequestPermissionsResult calls this again
     * with request code 10 once the first permission is granted.
     */
    public void shareVideo() throws URISyntaxException {
        pausePlayback();
        String[] requestPermissions = DimensionUtils.getMissingPermissions(this, new String[]{
                Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
        });

        // ask for permissions
        if (requestPermissions.length > 0) {
            ActivityCompat.requestPermissions(
                    this, requestPermissions, 10);
            return;
        }

        HttpProxyCacheServer proxyServer = MyApplication.getProxy(this);
        String proxyUrl = proxyServer.getProxyUrl(currentVideoUrl);
        URI proxyUri = new URI(proxyUrl);
        // The proxy URL's path is used as the file path of the cached copy; when nothing readable
        // is there, copyFile returns false and the error toast shows.
        File currentFile = new File(proxyUri.getPath());
        File outVideo = AppUtils.createMediaFile(this, 2);
        // The authority must match a FileProvider declared for the app, or getUriForFile throws,
        // and the exception is swallowed by the caller's catch.
        Uri uri = FileProvider.getUriForFile(this, "com.torverex.fantamaster", outVideo);


        if (!copyFile(currentFile, outVideo)) {
            ToastUtils.normal(this, "Errore analizzando video per condividerlo", Toast.LENGTH_SHORT).show();
            resumePlayback();
            return;
        }
        showShareDialog(uri);
    }

    public void goBack(View view) {
        finishWithResult();
    }


    /**
     * Unlike releasePlayer, this keeps the MediaPlayer object and returns it to the idle state;
     * playVideo releases it anyway before creating the next one.
     */
    private void resetPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            surfaceView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a vote result. It updates or appends the liked flag in likesArray, creating the
     * array if needed, and writes the new count into the matching videos entry. It refreshes the
     * button and count only when id is still the video on screen, since the user may have moved on
     * before the response arrived.
     */
    private void updateLikes(String id, int likes, boolean liked) {
        try {
            boolean stored = false;
            if (likesArray != null) {
                for (int i = 0; i < likesArray.length(); i++) {
                    if (likesArray.getJSONObject(i).optString("id", "").equalsIgnoreCase(id)) {
                        likesArray.getJSONObject(i).put("liked", liked);
                        stored = true;
                        break;
                    }
                }
            }
            if (!stored) {
                if (likesArray == null)
                    likesArray = new JSONArray();
                JSONObject entry = new JSONObject();
                entry.put("id", id);
                entry.put("liked", liked);
                likesArray.put(entry);
            }
            if (videos != null) {
                for (int i = 0; i < videos.size(); i++) {
                    if (videos.get(i).optString("id", "").equalsIgnoreCase(id)) {
                        videos.get(i).put("likes", likes);
                        break;
                    }
                }
            }
            if (currentVideoId.equalsIgnoreCase(id)) {
                updateLikeButton();
                TextView likeCount = (TextView) findViewById(R.id.likes_count);
                likeCount.setText(String.format("%d", likes));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the "likes" count of the current video entry, or 0 when there is no entry or the field
     * is missing.
     */
    private void showLikesCount() {
        try {
            TextView likeCount = (TextView) findViewById(R.id.likes_count);
            if (currentVideo == null) {
                likeCount.setText("0");
                return;
            }

            likeCount.setText(String.format("%d", currentVideo.optInt("likes", 0)));
        } catch (Exception e) {
        }
    }

    /**
     * Updates or appends {"id", "likes"} in videosLikes, matching ids without regard to case, so
     * each voted video appears once with its last returned count.
     */
    private void updateLocalLikes(String id, int likes) {
        try {
            boolean updated = false;
            for (int i = 0; i < videosLikes.length(); i++) {
                JSONObject entry = videosLikes.getJSONObject(i);
                if (entry.optString("id", "").equalsIgnoreCase(id)) {
                    videosLikes.getJSONObject(i).put("likes", likes);
                    updated = true;
                    break;
                }
            }
            if (updated)
                return;
            JSONObject newLike = new JSONObject();
            newLike.put("id", id);
            newLike.put("likes", likes);
            videosLikes.put(newLike);
        } catch (Exception e) {
        }
    }


    /**
     * Repaints the like button from likesArray: the heart tint and the gradient end colour are red
     * when liked and pale gray otherwise, so an unliked button is a flat pale-gray gradient.
     * Because it rebuilds from stored state, onLike's failure path uses it to undo an optimistic
     * toggle.
     */
    private void updateLikeButton() {
        try {
            liked = isCurrentLiked();
            heartDrawable.setColorFilter(ContextCompat.getColor(this, liked ? R.color.red : R.color.palegray), PorterDuff.Mode.SRC_ATOP);
            int likeColor = !liked ? R.color.palegray : R.color.red;
            int[] gradientColors = new int[]{
                    ContextCompat.getColor(this, R.color.palegray),
                    ContextCompat.getColor(this, likeColor)
            };

            likeBackground = new GradientDrawable(GradientDrawable.Orientation.BR_TL, gradientColors);
            BlurShape heartShape = new BlurShape(this, heartDrawable, heartDrawableAlt, likeBackground, 7);
            ShapeDrawable drawable = new ShapeDrawable(heartShape);
            likeButton.setBackground(drawable);
            likeButton.setClickable(true);
        } catch (Exception e) {
        }
    }

    /**
     * Starts the video at currentIndex: it fills the header, prepares a new MediaPlayer through
     * the caching proxy and wires the listeners that start the timer, advance on completion and
     * chain the next prefetch. newpb rebuilds the progress bar, and otherwise the existing bar is
     * zeroed. A missing JSON field throws before playback starts and is swallowed by the outer
     * catch, which leaves the spinner visible.
     */
    private void playVideo(boolean newpb) {
        try {
            videoProgress.setVisibility(View.VISIBLE);
            currentVideo = videos.get(currentIndex);
            currentVideoUrl = currentVideo.getString("video_url");
            JSONObject creator = currentVideo.getJSONObject("creator");
            final String videoId  = currentVideo.getString("id");
            final String userName = creator.getString("name");
            final String userIcon = creator.getString("icon");
            final String borderColor = creator.getString("border_color");

            surfaceView = findViewById(R.id.surfaceView1);
            final RoundedImageView userImage = (RoundedImageView)findViewById(R.id.userImage);
            final TextView userNameTextView = (TextView) findViewById(R.id.userName);
            // These views are raised above the surface so the header, buttons and spinner stay
            // visible over the video.
            findViewById(R.id.buttons).bringToFront();
            findViewById(R.id.header).bringToFront();
            findViewById(R.id.progressVideo).bringToFront();
            userNameTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            userNameTextView.setTextColor(Color.WHITE);

            if(newpb) {
                progressLayout.removeAllViews();
                int progressHeight = DimensionUtils.dpToPx(1);
                int numbProgress = videos.size();
                storyProgressBar = new ProgressBar(this, null, R.style.Widget_AppCompat_ProgressBar_Horizontal);
                LinearLayout.LayoutParams progressLLang = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                progressLLang.weight = 1f;
                progressLLang.rightMargin = 0;
                progressLLang.leftMargin = 0;
                storyProgressBar.setLayoutParams(progressLLang);
                storyProgressBar.setMax(100);
                storyProgressBar.setProgress(0);
                storyProgressBar.setBackgroundColor(Color.TRANSPARENT);
                storyProgressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_home_video));
                storyProgressBar.setTag(progressTag);
                progressLayout.addView(storyProgressBar);
            }
            else if(storyProgressBar != null) {
                storyProgressBar.setProgress(0);
            }

            // A prefetch still running for the old clip is cancelled and the old player released
            // before a new one is built, so only one player is held at a time.
            if(prefetchTask != null)
                prefetchTask.cancel(true);
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            surfaceView.setVisibility(View.VISIBLE);
            getWindow().setFormat(PixelFormat.UNKNOWN);
            // The callback is removed before being added so repeated calls leave a single
            // registration; surfaceCreated then binds the new player to the surface once it
            // exists.
            SurfaceHolder holder = surfaceView.getHolder();
            holder.removeCallback(this);
            holder.setFixedSize(176,144);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            holder.addCallback(this);

            mediaPlayer.setOnVideoSizeChangedListener(
                    new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    resizeVideo(mp, width, height);
                    }
                    });

            final HttpProxyCacheServer proxyServer = MyApplication.getProxy(this);
            if (cacheListener != null)
                proxyServer.unregisterCacheListener(cacheListener);
            // The one-element array lets the anonymous listener below reach its own reference and
            // unregister itself after the first full-cache event, so the prefetch fires once per
            // video.
            final CacheListener[] listener = new CacheListener[1];
            // Once the current video is fully cached, start caching the next one
            listener[0] = new CacheListener() {
                @Override
                public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
                    if (percentsAvailable == 100) {
                        prefetchNextVideo();
                        proxyServer.unregisterCacheListener(listener[0]);
                    }
                }
            };

            cacheListener = listener[0];
            try {
                // The player reads from the proxy URL rather than the original, so the bytes land
                // in the proxy's cache, which the cache listener and shareVideo both rely on.
                mediaPlayer.setDataSource(proxyServer.getProxyUrl(currentVideoUrl));
                proxyServer.registerCacheListener(listener[0], currentVideoUrl);
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                Log.i(logTag, "Error on Start of Video IllegalArgumentException"+e.toString());
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Log.i(logTag, "Error on Start of Video IllegalStateException"+e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                Log.i(logTag, "Error on Start of Video IOException"+e.toString());
                e.printStackTrace();
            }




            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // MediaPlayer delivers these callbacks on the looper of the thread that created it,
            // here the main thread, so setting them after prepareAsync still catches the events.
            // On the first rendered frame the spinner hides, the timer starts with the clip
            // duration in milliseconds, and progressState drops to 0 so onTick begins moving the
            // bar.
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        videoProgress.setVisibility(View.GONE);
                        int duration = mp.getDuration();
                        storyTimer.start(duration);
                        progressState.set(0);
                    }
                    return false;
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    // Completion stops the timer and advances unless onDestroy has already set
                    // finished; moving past the last clip finishes the screen.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            String msg = "pass to next story on complete listener";
                            Log.i(logTag, msg);
                            storyTimer.stop();
                            if(!finished) nextVideo();
                        }
                    });
                    // Returning false marks the error as unhandled, and MediaPlayer then calls the
                    // completion listener, so a broken clip is skipped like a finished one.
                    mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.i(logTag, "On error listener"+what + " " + extra);
                            return false;
                        }
                    });
                }
            });




            // Records the id once, in first-view order, for the result intent; liked starts false
            // until updateLikeButton below reads the stored state.
            if(!videoIds.contains(videoId)) {
                videoIds.add(videoId);
            }
            currentVideoId = videoId;
            liked = false;

            ImageLoader.getInstance().displayImage(userIcon, userImage, imageOptions);
            userNameTextView.setText(userName);
            // A border colour without a leading '#' gets one, so "ff0000" is parsed as "#ff0000";
            // an empty string removes the border.
            if(!borderColor.isEmpty()) {
                userImage.setBorderColor(Color.parseColor(borderColor.startsWith("#") ? borderColor : "#"+borderColor));
                userImage.setBorderWidth((float) DimensionUtils.dpToPx(1));
            }
            else {
                userImage.setBorderWidth(0f);
            }

            showLikesCount();
            updateLikeButton();
        } catch (Exception e) {
        }
    }


    /**
     * Sets up the fullscreen window, reads the video list, styles the buttons and starts the first
     * video. An empty or unreadable list finishes the activity at once, and an exception in the
     * progress-layout block finishes it too.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);

            // On Android 9 and later the window drops its title, goes fullscreen and draws into
            // the display cutout on short edges; requestWindowFeature has to run before
            // setContentView below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            setContentView(R.layout.activity_home_video_player);
            loadVideosFromIntent(getIntent());
            if (videos == null || videos.size() == 0) {
                finish();
                return;
            }

            // Created here, before playVideo, which adds each shown id to it.
            videoIds = new ArrayList<>();

            FrameLayout container = (FrameLayout)findViewById(R.id.frameContainer) ;
            container.setBackgroundColor(Color.BLACK);
            videoProgress = (ProgressBar)findViewById(R.id.progressVideo);
            gestureDetector = new GestureDetectorCompat(this, this);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
            hideSystemUi();

            // Exceptions from sharing, such as a malformed proxy URI, are swallowed here so a
            // failed share does not reach the activity.
            View shareButton = (ImageButton)findViewById(R.id.share_button);
            shareButton.setClickable(true);
            shareButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        try {
                            shareVideo();
                        } catch (Exception e) {
                        }
                    }
                });
            // The like button starts as a flat pale-gray gradient; updateLikeButton replaces it
            // with the stored state once playVideo runs.
            likeButton = (ImageButton)findViewById(R.id.like_button);
            heartDrawable = ContextCompat.getDrawable(this, R.drawable.heart_view);
            heartDrawableAlt = ContextCompat.getDrawable(this, R.drawable.heart_view);
            int[] gradientColors = new int[]{
                    ContextCompat.getColor(this, R.color.palegray),
                    ContextCompat.getColor(this, R.color.palegray)
            };
            likeBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);
            BlurShape heartShape = new BlurShape(this, heartDrawable, heartDrawableAlt, likeBackground, 7);
            ShapeDrawable drawable = new ShapeDrawable(heartShape);
            likeButton.setBackground(drawable);
            likeButton.setClickable(true);


            View shareEdit = (ImageButton)findViewById(R.id.share_button);
            Drawable shareDrawable = ContextCompat.getDrawable(this, R.drawable.share_drawable);
            Drawable shareDrawableAlt = ContextCompat.getDrawable(this, R.drawable.share_drawable);
            int[] shareGradientColors = new int[]{
                    ContextCompat.getColor(this, R.color.palegray),
                    ContextCompat.getColor(this, R.color.palegray)
            };
            Drawable shareBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shareGradientColors);
            BlurShape shareBlur = new BlurShape(this, shareDrawable, shareDrawableAlt, shareBackground, 4);
            ShapeDrawable shareShape = new ShapeDrawable(shareBlur);
            shareEdit.setBackground(shareShape);

            View shareEditBack = (ImageButton)findViewById(R.id.back_button);
            Drawable shareDrawableBack = ContextCompat.getDrawable(this, R.drawable.close_drawable);
            Drawable shareDrawableBackAlt = ContextCompat.getDrawable(this, R.drawable.close_drawable);

            // the back button shares the share button's gradient background
            BlurShape shareBlurBack = new BlurShape(this, shareDrawableBack, shareDrawableBackAlt, shareBackground, 4);
            ShapeDrawable backShape = new ShapeDrawable(shareBlurBack);
            shareEditBack.setBackground(backShape);

            TextView likesCount = (TextView)findViewById(R.id.likes_count);
            likesCount.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            try {
                progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
                int statusBarHeight = 0;
                // The status bar height comes from the platform dimension resource and stays 0 if
                // it is missing; the 5 dp bar row sits 10 dp below it, with 10 dp of space
                // underneath.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
                LinearLayout.LayoutParams progressLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(5));
                progressLL.setMargins(0, statusBarHeight + DimensionUtils.dpToPx(10), 0, DimensionUtils.dpToPx(10));
                progressLayout.setLayoutParams(progressLL);

                // The timer has to exist before playVideo, whose rendering-start callback calls
                // start on it.
                storyTimer = new FrameTicker();
                storyTimer.setTickListener(this);
                playVideo(true);
            } catch (Exception e) {
                finish();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Releases the player, removes the cache listener from the shared proxy and frees the timer;
     * finished is set so a completion callback still queued does not call nextVideo.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        resetPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (cacheListener != null)
            MyApplication.getProxy(this).unregisterCacheListener(cacheListener);
        if (storyTimer != null)
            storyTimer.release();
        finished = true;
    }

    /**
     * Horizontal flings longer than 200 px and faster than 100 px/s change video, rightward to the
     * previous one and leftward to the next; shorter or slower horizontal flings only bounce the
     * surface. A vertical fling downward past the same thresholds closes the screen, while upward
     * or weak vertical flings return false so the event counts as unhandled.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();

            if(Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 200 && Math.abs(velocityX) > 100) {
                    if (diffX > 0) {
                        // There is no previous video from index 0, so a rightward fling there does
                        // nothing.
                        if(currentIndex > 0)
                            slideSurfaceOff(false);
                    }
                    else {
                        if(currentIndex < videos.size())
                            slideSurfaceOff(true);
                    }
                } else {
                    if (diffX > 0) {
                        if(currentIndex > 0)
                            bounceSurface(false);
                    }
                    else {
                        if(currentIndex < videos.size())
                            bounceSurface(true);
                    }
                }

            } else {
                if (Math.abs(diffY) > 200 && Math.abs(velocityY) > 100) {
                    if (diffY > 0) {
                        finishWithResult();
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Ignored when the reported time is past the length, and while progressState is not 0, that is
     * between a video change and the next first frame. The update runs on the UI thread because it
     * touches the progress bar. When the player reports a duration, its own position is used
     * instead of the tick values, as an integer percent: 4500 ms of 15000 ms sets the bar to 30.
     */
    @Override
    public void onTick(final int currentTime, final int length) {
        if(length < currentTime)
            return;
        if (progressState.get() != 0)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(storyProgressBar == null)
                    return;
                // Without a player duration the tick values are used, and a zero length fills the
                // bar instead of dividing by zero.
                if(mediaPlayer == null || mediaPlayer.getDuration() == 0)
                    storyProgressBar.setProgress(length == 0? 100: currentTime * 100 / length);
                else {
                    int duration = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
                    int currentPosition = mediaPlayer != null? mediaPlayer.getCurrentPosition(): 0;
                    if(duration == 0)
                        storyProgressBar.setProgress(100);
                    else
                        storyProgressBar.setProgress(duration == 0? 100: currentPosition * 100 / duration);
                }
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * Only request code 10 from shareVideo is handled, and only the first result is checked: if it
     * was granted, sharing restarts from the top; otherwise a toast explains that storage access
     * is needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10: {
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) shareVideo();
                    else {
                        ToastUtils.normal(this, "Per condividere questo contenuto e' necessario concedere l'autorizzazione per l'accesso alla memoria", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Also runs after the login screen or a share target closes, so it resumes playback, clears
     * finished and calls fetchLikes, which may now find a logged-in session.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        resumePlayback();
        finished = false;
        fetchLikes();
    }

    @Override
    protected void onStart() {
        super.onStart();
        finished = false;
    }

    /**
     * Every touch goes through gestureDetector first; only events it does not consume reach the
     * default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event))
            return true;
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * The player may be created before its surface exists, so the display is attached here once
     * the surface is created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(mediaPlayer != null) mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Toggles the like on the current video optimistically: the button and count change at once,
     * and the server call then settles them. Logged-out users are sent to login with a message
     * instead. With "12" shown, liking shows 13 and unliking shows 11, and the count never goes
     * below 0.
     */
    public void onLike(View view) {
        try {
            if (currentVideoId == null)
                return;
            if (currentVideoId.isEmpty())
                return;

            if (!SessionManager.getInstance().isLoggedIn()) {
                goToLogin(true);
                return;
            }

            final String id = currentVideoId;
            liked = !liked;
            heartDrawable.setColorFilter(ContextCompat.getColor(this, liked ? R.color.red : R.color.palegray), PorterDuff.Mode.SRC_ATOP);
            int likeColor = !liked ? R.color.palegray : R.color.red;
            int[] gradientColors = new int[]{
                    ContextCompat.getColor(this, R.color.palegray),
                    ContextCompat.getColor(this, likeColor)
            };

            likeBackground = new GradientDrawable(GradientDrawable.Orientation.BR_TL, gradientColors);
            BlurShape heartShape = new BlurShape(this, heartDrawable, heartDrawableAlt, likeBackground, 7);
            ShapeDrawable drawable = new ShapeDrawable(heartShape);
            likeButton.setBackground(drawable);
            likeButton.setClickable(true);

            TextView likeCountText = (TextView) findViewById(R.id.likes_count);
            Integer likes = Integer.valueOf(likeCountText.getText().toString());
            if(likes == null)
                likes = 0;
            if (liked) {
                likes = likes + 1;
            } else {
                likes = likes - 1;
                if(likes < 0)
                    likes = 0;
            }
            likeCountText.setText(String.format("%d", likes));

            // id is captured before the call so the response updates the video that was voted on,
            // even if the user has since swiped to another.
            ApiClient.likeVideoById(id, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // On failure the button and count are rebuilt from likesArray and the videos
                    // entry, which the optimistic toggle left untouched, so the toggle is undone;
                    // the toast shows the server's "error_message", or a generic text when that is
                    // missing.
                    if (isDestroyed()) return;
                    updateLikeButton();
                    showLikesCount();
                    try {
                        ToastUtils.normal(HomeVideoPlayerActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.normal(HomeVideoPlayerActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int i, Header[] headers, JSONObject response) {
                    try {
                        if (isDestroyed()) return;
                        if (response == null || response.length() == 0) {
                            ToastUtils.normal(HomeVideoPlayerActivity.this, "Si e' verificato un errore durante il voto", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The server's count and liked flag replace the optimistic values, in both
                        // the result list and the local state.
                        int likes = response.optInt("likes", 0);
                        boolean liked = response.optBoolean("liked", false);

                        updateLocalLikes(id, likes);
                        updateLikes(id, likes, liked);
                    } catch (Exception ignored) {
                    }
                }
            });


        } catch (Exception e) {
        }
    }


}
