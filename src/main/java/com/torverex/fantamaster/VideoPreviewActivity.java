/*
 * Previews a picked video, splits it into up to six cropped segments in the background, and lets
 * the user lay text, mention, sticker and score overlays on top before returning everything to the
 * caller. onCreate measures the video, decides the segment count and starts segment 0.
 * CropProgressCallback then chains each next segment, feeding segmentProgress, pendingCount and
 * errorCount until onProcessingDone either enables the send button or closes the screen. Each
 * overlay view carries an integer tag that is mirrored as the overlay_tag string in one map of
 * overlays. Drag, release, edit and upload all find their entry through that match.
 */
package com.torverex.fantamaster;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.stories.Analytics;
import com.torverex.fantamaster.stories.OverlayPosition;
import com.torverex.fantamaster.stories.PreviewTextSpan;
import com.torverex.fantamaster.stories.RoundedBackgroundSpan;
import com.torverex.fantamaster.stories.ScoreView;
import com.torverex.fantamaster.stories.StickerView;
import com.torverex.fantamaster.stories.StoryConstants;
import com.torverex.fantamaster.stories.StoryTextDialog;
import com.torverex.fantamaster.stories.UserMention;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

public class VideoPreviewActivity extends AppCompatActivity
        implements StickerView.StickerListener, Analytics.TransformListener, ScoreView.ScoreViewListener {

    private TextureView videoView;
    private ProgressBar progressBar;
    /**
     * Path from the videoURI extra; it is both the playback source and the input of every segment
     * transcode.
     */
    String videoPath;
    private LinearLayout sendButton;
    private TextView sendButtonTitle;
    private ImageView sendButtonIcon;
    private List<UserMention> allMentions;
    private List<UserMention> filteredMentions;
    /**
     * One cache path per segment, filled in as each segment is started; entries not yet started
     * stay null, and deleteTempVideos skips those.
     */
    String[] videoSegments;
    private MentionAdapter mentionAdapter;
    private BottomSheetLayout bottomSheet;
    private StoryTextDialog storyTextDialog;
    /**
     * Counts selector taps; the palette in use is backgroundIndex modulo the palette count, both
     * on screen and in uploadVideo.
     */
    private int backgroundIndex = 0;
    /**
     * Flat sticker grid keyed by adapter position: a section object, then its items, then null
     * filler slots, as built by loadStickers.
     */
    private Map<Integer, JSONObject> stickerMap = new HashMap<>();

    private StickerAdapter stickerAdapter;

    private long startTime;
    private long endTime;

    /**
     * Between 1 and 6, set in onCreate from the duration; segment i starts at i*10000 ms and the
     * last one runs to videoDuration.
     */
    int segmentCount;
    /**
     * Segments not yet completed; CropProgressCallback decrements it, and the callback that
     * reaches zero calls onProcessingDone.
     */
    AtomicInteger pendingCount;
    /**
     * Stays null until onCreate reaches the segment setup, and onProcessingDone treats null as a
     * failure.
     */
    AtomicInteger errorCount;
    /**
     * Percent from 0 to 100 per segment, written by the composer callbacks and averaged by
     * updateProgress.
     */
    int[] segmentProgress;

    private MediaPlayer mediaPlayer = null;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    /**
     * Size of the first frame. convertVideo downsizes only when it exceeds 480 wide or 720 high,
     * and -1 marks a frame that could not be read.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Duration in milliseconds from the video metadata; onCreate accepts 2000 to 61000.
     */
    long videoDuration;

    /**
     * One string map per overlay, kept in stacking order as views are dragged. overlay_tag ties
     * each map to its view, and the overlay_remove key marks it to be dropped at upload.
     */
    private List<Map<String,String>> overlays = new ArrayList<>();
    private ArrayList<OverlayPosition> overlayPositions = new ArrayList<>();

    /**
     * Subtracted from the screen height by toPercent and kept current by the system UI visibility
     * listener set in onCreate.
     */
    private int navigationBarHeight = 0;

    /**
     * Puts a PreviewTextSpan over each mention's start..end range. A range outside the text, or a
     * null list as passed for single-mention overlays, throws inside the try; the remaining
     * mentions are then left without spans.
     */
    private void applyMentionSpans(Spannable spannable,ArrayList<UserMention> mentions) {
        try {
            for (int i = 0; i < mentions.size(); i++) {
                UserMention m = mentions.get(i);
                int mentionStartPos = m.start;
                int mentionEndPos = m.end;
                spannable.setSpan(new PreviewTextSpan(m), mentionStartPos, mentionEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * This is reached from CropProgressCallback, so the view work is posted with runOnUiThread and
     * runs on the UI thread whichever thread calls.
     */
    final void updateProgress(){
        if (isDestroyed()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float totalProgress = 0;
                for (int i = 0; i < segmentProgress.length; i++) {
                    totalProgress += segmentProgress[i];
                }
                // This is a plain average over the segments, not weighted by length: with three
                // segments at 100, 40 and 0 the bar shows 46 with the middle label. The floor of 5
                // matches the starting value set in onCreate.
                float avgProgress = totalProgress / segmentProgress.length;
                avgProgress = Math.max(5, avgProgress);
                progressBar.setProgress((int)avgProgress);
                TextView progressVideoLabel = findViewById(R.id.progressVideoLabel);
                if(avgProgress < 40){
                    progressVideoLabel.setText(String.format("Stiamo preparando il tuo video... (%d%%)", (int)avgProgress));
                } else if(avgProgress < 80){
                    progressVideoLabel.setText(String.format("Un attimo di pazienza... (%d%%)", (int)avgProgress));
                } else {
                    progressVideoLabel.setText(String.format("Il tuo video e\' quasi pronto... (%d%%)", (int)avgProgress));
                }
            }
        });
    }

    /**
     * Turns a pixel length or coordinate into a percent of the screen width, or of the screen
     * height minus navigationBarHeight. On a 1080 px wide screen, 540 on the width axis gives
     * 50.0. On a 2340 px screen with a 126 px bar, 1107 on the height axis also gives 50.0.
     */
    private double toPercent(double dp,boolean isWidth) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        return (dp * 100) / (isWidth ? width : height - navigationBarHeight);
    }

    /**
     * Starts an asynchronous transcode of start..end, in the same milliseconds as videoDuration,
     * from filePath into outputPath. The FileInputStream opened here passes to
     * CropProgressCallback, which closes it when the composer reports an end. An exception before
     * start is only logged.
     */
    final void convertVideo(String filePath, String outputPath, long start, long end, int segmentIndex){
        try {
            Log.i("NewVideoProcessing", "Converting video from " + filePath + " to " + outputPath);
            long startTime = System.currentTimeMillis();
            FileInputStream in = new FileInputStream(new File(filePath));
            FileDescriptor fd = in.getFD();
            Log.i("NewVideoProcessing", "Get file descriptor: " + fd.valid() + " " + fd.toString());
            com.daasuu.mp4compose.composer.Mp4Composer composer = new com.daasuu.mp4compose.composer.Mp4Composer(fd,outputPath);
            // A video over 480 wide or 720 high is fitted into 480x720 with its aspect ratio kept,
            // so 1920x1080 is resized and 480x640 keeps its own size.
            if(videoWidth > 480 || videoHeight > 720) {
                Log.i("NewVideoProcessing", "Need to resize video: " + videoWidth + " " + videoHeight);
                composer
                        .size(480,720)
                        .fillMode(com.daasuu.mp4compose.FillMode.PRESERVE_ASPECT_FIT);
            } else {
                Log.i("NewVideoProcessing", "No need to resize video");
            }
            composer.trim(start, end);
            // segmentIndex selects the slot in segmentProgress that this transcode reports to.
            composer.listener(new CropProgressCallback(VideoPreviewActivity.this,segmentIndex,in,startTime));
            composer.start();
        } catch (Exception e){
            Log.e("NewVideoProcessing", "Error: " + e.getMessage());
        }
    }

    /**
     * Deletes every non-null segment path on a pool thread, which keeps the file work off the UI
     * thread. Missing files are skipped and failed deletions are only logged.
     */
    private void deleteTempVideos() {
        Log.i("NewVideoProcessing", "Deleting temp videos");
        // Returns before any work when onCreate failed before allocating the segment array.
        if(videoSegments == null || videoSegments.length == 0) return;
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (int i = 0; i < videoSegments.length; i++) {
                    String segment = videoSegments[i];
                    if (segment == null) continue;
                    Log.i("NewVideoProcessing", "Deleting video: " + segment);
                    try {
                        File file = new File(segment);
                        if (file.exists()) {
                            if (file.delete()) {
                                Log.i("NewVideoProcessing", "Deleted video: " + segment);
                            } else {
                                Log.e("NewVideoProcessing", "NOT Deleted video: " + segment);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("NewVideoProcessing", "Error while deleting videos: " + e.getMessage());
                    }
                }
                return null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Any non-zero color counts as a background, so only the fully transparent value 0 means none.
     */
    private boolean isColored(int color){
        return color != 0;
    }

    /**
     * hex comes without the leading #, and a value that Color.parseColor rejects falls back to the
     * bluegrey resource.
     */
    private int parseTeamColor(String hex) {
        try {
            return Color.parseColor("#" + hex);
        } catch (IllegalArgumentException e) {
            return ContextCompat.getColor(this, R.color.bluegrey);
        }
    }

    /**
     * Styles the given Analytics view in place and returns it: text size in pixels, the bold
     * typeface, centred wrap-content layout params, and mention spans. When isColored is set, a
     * RoundedBackgroundSpan over the whole text draws the background; otherwise backgroundColor is
     * ignored. onTap relies on that span covering character 0 to detect a colored overlay.
     */
    private Analytics createTextOverlay(String text, int textColor, int backgroundColor, float textSize, boolean isColored, Analytics textView,ArrayList<UserMention> mentions) {
        // If setting the software layer throws, the view keeps its current layer type and styling
        // goes on.
        try {
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e){
            // Do nothing
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        int paddingHorizontal = DimensionUtils.dpToPx(8);  // Imposta il padding orizzontale
        int paddingVertical = DimensionUtils.dpToPx(5);

        if(isColored) {
            RoundedBackgroundSpan roundedBackgroundSpan = new RoundedBackgroundSpan(backgroundColor, paddingHorizontal, paddingVertical);
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(roundedBackgroundSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            applyMentionSpans(spannableString, mentions);
            textView.setText(spannableString);
            textView.setTextColor(textColor);
        }else{
            textView.setTextColor(textColor);
            SpannableString spannableString = new SpannableString(text);
            applyMentionSpans(spannableString, mentions);
            textView.setText(spannableString);
        }

        textView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        textView.setShadowLayer(paddingHorizontal, 0, 0, Color.TRANSPARENT);

        // Only horizontal padding goes on the view; the vertical padding value is used only inside
        // the background span.
        textView.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        textView.setLayoutParams(params);

        return textView;
    }

    /**
     * Enlarges the touch target of child by expandPix on each side through a TouchDelegate on
     * parent. The work is posted so the hit rectangle is read after the pending layout. A view
     * holds one TouchDelegate, so each call replaces whatever delegate parent had for an earlier
     * child.
     */
    public static void expandTouchArea(View parent, final View child, final int expandPix){

        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                child.getHitRect(rect);

                rect.top -= expandPix;
                rect.left -= expandPix;
                rect.right += expandPix;
                rect.bottom += expandPix;

                parent.setTouchDelegate(new TouchDelegate(rect, child));
            }
        });
    }

    /**
     * Rebuilds filteredMentions from allMentions using UserMention.matches, keeps the original
     * order, then refreshes the list.
     */
    private void filterMentions(String query) {
        ArrayList<UserMention> mentions = new ArrayList<>();
        for(int i = 0;i < allMentions.size();i++){
            UserMention m = allMentions.get(i);
            if (allMentions.get(i).matches(query)) {
                mentions.add(m);
            }
        }
        filteredMentions = mentions;
        mentionAdapter.notifyDataSetChanged();
    }

    // Crea (se non esiste) un file nella cache con il nome del video e il suffisso indicato al posto dell'estensione
    final String createTempFile(String videoPath, String suffix) throws Exception{
        // Example: /storage/clip.mp4 with suffix _cropped_0.mp4 gives clip_cropped_0.mp4 in the
        // cache directory. A name with no dot just gets the suffix appended, and an existing file
        // is reused.
        String[] parts = videoPath.split("\\.");
        String fileExtension = parts != null && parts.length > 1 ? parts[parts.length - 1] : null;
        String fileName = videoPath.substring(videoPath.lastIndexOf(File.separator) + 1);
        String outputName = fileExtension != null && !fileExtension.isEmpty() ? fileName.replace("." + fileExtension, suffix) : fileName.concat(suffix);
        File file = new File(getCacheDir(), outputName);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file.getAbsolutePath();
    }

    /**
     * Drops the segment files, then closes the screen without setting a result.
     */
    public void goBack(View view) {
        deleteTempVideos();
        finish();
    }

    /**
     * With zero errors, this turns the send button black, wires it to uploadVideo and hides the
     * progress row. Otherwise it shows an error, finishes the screen and deletes the segment
     * files. Both branches post their view work to the UI thread because the callers are composer
     * callbacks.
     */
    final void onProcessingDone(){
        if (isDestroyed()) {
            return;
        }
        endTime = System.currentTimeMillis();
        Log.i("NewVideoProcessing", "Processing done: " + (endTime - startTime) / 1000);
        // errorCount is null when onCreate failed before creating it, and that case also takes the
        // error branch.
        if(errorCount != null && errorCount.get() == 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast.ToastUtils.success(VideoPreviewActivity.this,"Video correttamente processato!",Toast.LENGTH_LONG).show();
                    sendButtonTitle.setTextColor(Color.BLACK);
                    sendButtonIcon.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            uploadVideo(view);
                        }
                    });
                    findViewById(R.id.progressVideoLL).setVisibility(View.GONE);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast.ToastUtils.error(VideoPreviewActivity.this, "Errore durante l'elaborazione del video. Contattare il supporto.",Toast.LENGTH_LONG).show();
                    findViewById(R.id.progressVideoLL).setVisibility(View.GONE);
                    finish();
                }
            });
            deleteTempVideos();
        }
    }

    @Override
    public void onStickerClicked(StickerView stickerView) {

    }

    @Override
    public void onViewTapped(ScoreView scoreView) {

    }

    /**
     * The sticker, score and text listeners share moveOverlay and stop, so all three overlay kinds
     * drag and trash the same way.
     */
    @Override
    public void onStickerReleased(StickerView stickerView) {
        stop(stickerView);
    }

    @Override
    public void onStickerMoved(float x, float y, StickerView stickerView) {
        moveOverlay(x, y, stickerView);
    }

    @Override
    public void onViewReleased(ScoreView stickerView) {
        stop(stickerView);
    }

    @Override
    public void onViewMoved(float x, float y, ScoreView stickerView) {
        moveOverlay(x, y, stickerView);
    }

    @Override
    public void onRelease(Analytics textView) {
        stop(textView);
    }

    /**
     * Opens the text dialog to edit an existing text overlay. The current color, whether it has a
     * background, and its mentions are read back from the spans. The view and the screen chrome
     * stay hidden until the dialog saves or finishes.
     */
    @Override
    public void onTap(Analytics textView) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();


        storyTextDialog = new StoryTextDialog();
        storyTextDialog.mentions = allMentions;
        CharSequence text = textView.getText();
        int color = textView.getTextColors().getDefaultColor();
        boolean colored = false;
        // Only spans covering the first character are checked, which works because
        // createTextOverlay puts the background span over the whole text. The cast assumes the
        // view holds a SpannedString.
        RoundedBackgroundSpan[] spans = ((SpannedString) text).getSpans(0, 1, RoundedBackgroundSpan.class);
        if(spans.length > 0){
            // With a background, the color passed to the dialog is the background color rather
            // than the text color.
            color = spans[0].getBackgroundColor();
            colored = true;
        }

        PreviewTextSpan[] previewSpans = ((SpannedString) text).getSpans(0, text.length(), PreviewTextSpan.class);

        ArrayList<UserMention> mentions = new ArrayList<>();
        for(PreviewTextSpan span : previewSpans){
            mentions.add((UserMention) span.mention);
        }

        textView.setVisibility(View.GONE);
        findViewById(R.id.back_button).setVisibility(View.GONE);
        findViewById(R.id.header_buttons).setVisibility(View.GONE);
        findViewById(R.id.trash).setVisibility(View.GONE);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);

        storyTextDialog.restoreState(
                textView.getText().toString(),
                color,
                colored,
                mentions
        );

        storyTextDialog.setListener(new StoryTextDialog.OnTextSaveListener() {
            @Override
            public void onSave(String text, int textColor, float textSize, int backgroundColor, ArrayList<UserMention> mentions) {
                if (textView.getEditableText() != null) textView.getEditableText().clearSpans();

                // The same view is restyled, so its tag and its overlay entry stay in place; only
                // color, background and content in the map are updated.
                Analytics restyledTextView = createTextOverlay(text, textColor, backgroundColor, textSize, isColored(backgroundColor), textView, mentions);
                restyledTextView.setVisibility(View.VISIBLE);
                findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);
                findViewById(R.id.trash).setVisibility(View.GONE);
                findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

                Map<String, String> overlayToUp = null;
                for(int i = 0;i<overlays.size();i++){
                    // Entries are found by comparing overlay_tag with the view's tag turned into a
                    // string.
                    if(overlays.get(i).get("overlay_tag").equals("" + textView.getTag())){
                        overlayToUp = overlays.get(i);
                        break;
                    }
                }
                if(overlayToUp != null){
                    overlayToUp.put("overlay_color", Integer.toHexString(textColor).toUpperCase());
                    // Colors are stored as upper-case ARGB hex: Color.WHITE becomes FFFFFFFF, and
                    // no background is stored as 00000000.
                    overlayToUp.put("overlay_background", isColored(backgroundColor) ? Integer.toHexString(backgroundColor).toUpperCase() : "00000000");
                    overlayToUp.put("overlay_content", text);
                }
            }

            @Override
            public void onFinish() {
                textView.setVisibility(View.VISIBLE);
                findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);
                findViewById(R.id.trash).setVisibility(View.GONE);
                findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            }
        });

        storyTextDialog.show(fragmentTransaction, "dialog");
    }

    @Override
    public void onPositionChanged(float x, float y, Analytics textView) {
        moveOverlay(x, y, textView);
    }

    /**
     * Fetches the sticker catalog and flattens it into stickerMap. Each section object takes one
     * index and is followed by len + len % 3 slots, holding its items and then nulls. With a first
     * section of 4 items, index 0 is the header, 1 to 4 are the items, 5 is a null filler and 6 is
     * the next header. Any parse error is swallowed, and whatever was already added stays.
     */
    private void loadStickers(){
        ApiClient.getStickersCatalog(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The response can arrive after the screen has closed; nothing is touched then.
                if (isDestroyed()) {
                    return;
                }
                try {
                    JSONArray stickers = response.getJSONArray("stickers");
                    int index = 0;
                    for(int i = 0; i < stickers.length(); i++){
                        stickerMap.put(index, stickers.getJSONObject(i));
                        int len = stickers.getJSONObject(i).getJSONArray("items").length();
                        int times = len + (len % 3);
                        for(int j = 0; j < times; j++){
                            index++;
                            if(j >= stickers.getJSONObject(i).getJSONArray("items").length()){
                                stickerMap.put(index, null);
                            } else {
                                stickerMap.put(index, stickers.getJSONObject(i).getJSONArray("items").getJSONObject(j));
                            }
                        }
                        index++;
                    }
                    int len = stickers.length();
                    stickerAdapter.notifyDataSetChanged();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Returns the first direct child of frameLayout that is an Analytics, ScoreView or StickerView
     * and whose integer tag equals targetTag, or null. Other child types are filtered out before
     * the tag is cast, so they may carry any tag.
     */
    private static View findOverlayByTag(FrameLayout frameLayout, int targetTag) {
        List<View> result = new ArrayList<>();

        int childCount = frameLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = frameLayout.getChildAt(i);

            // Controlla se la vista è un'istanza di Analytics, ScoreView o StickerView e ha il tag corretto
            if ((child instanceof Analytics || child instanceof ScoreView || child instanceof StickerView) && targetTag == ((int) child.getTag())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Each tap advances to the next palette and wraps round. A one-color palette paints a solid
     * color and a longer one a top-right to bottom-left gradient, on both the container and the
     * selector itself. The first tap shows palette 1, since the index starts at 0 and is
     * incremented before use.
     */
    private void setupBackgroundSelector(){
        FrameLayout container = findViewById(R.id.frameContainer);
        RoundedImageView backgroundSelector = findViewById(R.id.backgroundSelector);
        backgroundSelector.setBackgroundColor(ContextCompat.getColor(this, R.color.bluegrey));
        backgroundSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundIndex++;
                int[] colors = StoryConstants.colorPalettes[backgroundIndex % StoryConstants.colorPalettes.length];
                if(colors.length == 1) {
                    container.setBackgroundColor(colors[0]);
                    view.setBackgroundColor(colors[0]);
                } else {
                    container.setBackground(new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors));
                    view.setBackground(new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors));
                }
            }
        });
    }

    /**
     * Grid adapter over stickerMap with three view types: 0 is a sticker cell, 1 a section header
     * that spans the row, and 2 an empty filler for null slots.
     */
    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 0){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_bottom_sheet_sticker, parent, false);
                return new StickerViewHolder(view);
            } else if(viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_recycler_header, parent, false);
                return new StickerViewHolder(view);
            } else {
                // The filler is an empty LinearLayout because StickerViewHolder needs every item
                // view to be a ViewGroup.
                return new StickerViewHolder(new LinearLayout(VideoPreviewActivity.this));
            }
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {
            JSONObject sticker = stickerMap.get(position);
            if(sticker == null) return;
            // Item objects have no section field, while section objects are bound as headers in
            // the else branch.
            if(sticker.isNull("section")){

                try{

                    String full = sticker.getString("full");
                    String preview = sticker.getString("preview");
                    ImageButton imageIV = holder.root.findViewById(R.id.stickerImage);
                    DisplayMetrics displayMetrics = new DisplayMetrics();

                    //get the width of devices screen in pixels
                    VideoPreviewActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;
                    // Three cells per row with 60 px left for gaps, so a 1080 px wide screen gives
                    // 340 px squares.
                    int imageWidth = (width - 60) / 3;
                    imageIV.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageWidth));
                    imageIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            bottomSheet.dismissSheet();
                            StickerView stickerView = new StickerView(VideoPreviewActivity.this, full, preview,true);
                            // The tag is the overlay count at tap time. The posted runnable below
                            // reads overlays.size() again for overlay_tag, so the two agree when
                            // no overlay is added in between.
                            stickerView.setTag(overlays.size());
                            // Posted, so the entry is built after the view has been added below
                            // and this handler has returned; size and position are read from the
                            // view at that point.
                            stickerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                            DimensionUtils.dpToPx(100),
                                            DimensionUtils.dpToPx(100));
                                    params.gravity = Gravity.CENTER;
                                    stickerView.setLayoutParams(params);
                                    stickerView.setStickerSize(DimensionUtils.dpToPx(100));
                                    Map<String,String> overlay = new HashMap<String, String>(){{
                                        put("overlay_rotation","0");
                                        put("overlay_type","i");
                                        put("overlay_width", "" + toPercent(stickerView.getWidth(),true));
                                        put("overlay_height", "" + toPercent(stickerView.getHeight(),false));
                                        put("overlay_x", "" + toPercent(stickerView.getX(),true));
                                        put("overlay_y", "" + toPercent(stickerView.getY(),false));
                                        put("overlay_color", "");
                                        put("overlay_background", "");
                                        put("overlay_content", full);
                                        put("overlay_tag", "" + overlays.size());
                                    }};
                                    overlays.add(overlay);
                                }
                            });
                            // Aggiungi il Sticker al contenitore (frameContainer)
                            FrameLayout frameContainer = findViewById(R.id.frameContainer);
                            frameContainer.addView(stickerView);
                        }
                    });
                    // The grid shows only the preview image; the full image URL goes to the
                    // StickerView and into overlay_content.
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(sticker.getString("preview"), imageIV);
                } catch (Exception e){

                }

            }else {
                Log.d("sticker_header","123");

                TextView titleTV = holder.root.findViewById(R.id.headerTitle);

                try{
                    titleTV.setText(sticker.getString("section"));
                    titleTV.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                } catch (Exception e){

                }

            }
        }

        /**
         * Counts every slot, including headers and null fillers.
         */
        @Override
        public int getItemCount() {
            return stickerMap.size();
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject sticker = stickerMap.get(position);
            if(sticker == null) return 2;
            if(sticker.isNull("section")) return 0;
            else return 1;
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup root;

            public StickerViewHolder(View itemView) {
                super(itemView);
                root = (ViewGroup) itemView;
            }
        }
    }

    /**
     * Inflates the sheet and creates a new adapter each time it opens. Headers span all three
     * columns and every other cell spans one.
     */
    private void showStickerSheet() {
        bottomSheet = findViewById(R.id.bottomsheet);
        View sheetView = LayoutInflater.from(VideoPreviewActivity.this).inflate(R.layout.bottom_sheet_stickers, bottomSheet, false);
        bottomSheet.showWithSheetView(sheetView);
        TextView title = bottomSheet.getSheetView().findViewById(R.id.titleBottomSheet);
        title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        RecyclerView stickerRV = bottomSheet.getSheetView().findViewById(R.id.stickerRecyclerView);
        stickerAdapter = new StickerAdapter();
        stickerRV.setAdapter(stickerAdapter);
        GridLayoutManager manager = new GridLayoutManager(VideoPreviewActivity.this, 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(stickerAdapter.getItemViewType(position)){
                    //For each viewType we specify how
                    //many columns should be occupied by each view item : 
                    case 1: return 3;
                    default: return 1;
                }
            }
        });
        stickerRV.setLayoutManager(manager);
    }

    private class MentionAdapter extends RecyclerView.Adapter<MentionAdapter.MentionViewHolder> {

        @Override
        public MentionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mention, parent, false);
            return new MentionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MentionViewHolder holder, int position) {
            UserMention mention = filteredMentions.get(position);
            // A team with no logo URL gets the default logo drawn from its two parsed colors.
            if("".equals(mention.teamLogo)){
                MyApplication.setDefaultTeamLogo(holder.teamImage, parseTeamColor(mention.primaryColor), parseTeamColor(mention.secondaryColor));
            } else {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mention.teamLogo, holder.teamImage);
            }
            if("".equals(mention.coachPic)){
                holder.userImage.setImageResource(R.drawable.playerplaceholder);
            } else {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mention.coachPic, holder.userImage);
            }
            holder.nameUser.setText(mention.coachName);
            holder.nameTeam.setText(mention.teamName);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheet.dismissSheet();
                    // Mention overlays are fixed black text on a white rounded background at 60
                    // px. They get a null mention list, so no PreviewTextSpan is added.
                    Analytics textView = createTextOverlay("@" + mention.teamName, Color.BLACK, Color.WHITE, 60, true, new Analytics(VideoPreviewActivity.this), null);
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    FrameLayout frameContainer = findViewById(R.id.frameContainer);
                    frameContainer.addView(textView);
                    // Imposta il Shader per il gradiente del testo
                    Shader gradient = new LinearGradient(
                            0f, 0f,
                            textView.getPaint().measureText("@" + mention.teamName),
                            textView.getTextSize(),
                            new int[]{Color.parseColor("#090c65"),Color.parseColor("#00ed96"),Color.parseColor("#090c65")},
                            null,
                            Shader.TileMode.CLAMP
                    );
                    // The shader paints a three-stop gradient across the measured text width and
                    // replaces the black paint color on screen; the overlay entry still records
                    // FF000000.
                    textView.getPaint().setShader(gradient);
                    expandTouchArea(frameContainer, textView, 30);
                    overlayPositions.add(new OverlayPosition(0, 0));
                    // The posted runnable reads overlays.size() again for overlay_tag, so it
                    // matches this tag when no other overlay is added in between.
                    textView.setTag(overlays.size());
                    JSONArray mentions = new JSONArray();
                    JSONObject mentionObject = new JSONObject();
                    try {
                        mentionObject.put("name", "@" + mention.teamName);
                        // A single mention covers the whole text, so no start or end is stored,
                        // unlike mentions typed in the text dialog.
                        mentionObject.put("isSingleMention", true);
                        mentionObject.put("id", mention.id);
                        mentions.put(mentionObject);
                        textView.post(new Runnable() {
                            @Override
                            public void run() {
                                CharSequence text = textView.getText();
                                storyTextDialog = new StoryTextDialog();


                                Map<String,String> overlay = new HashMap<String, String>(){{
                                    put("overlay_rotation","0");
                                    put("overlay_type","t");
                                    put("overlay_width", "" + toPercent(textView.getWidth(),true));
                                    put("overlay_height", "" + toPercent(textView.getHeight(),false));
                                    put("overlay_x", "" + toPercent(textView.getX(),true));
                                    put("overlay_y", "" + toPercent(textView.getY(),false));
                                    put("overlay_color", "FF000000");
                                    put("overlay_background", "FFFFFFFF");
                                    put("overlay_content", textView.getText().toString());
                                    put("overlay_tag", "" + overlays.size());
                                    put("overlay_mentions", mentions.toString());
                                }};
                                overlays.add(overlay);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return filteredMentions.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public class MentionViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup root;
            public RoundedImageView teamImage;
            public RoundedImageView userImage;
            public TextView nameUser;
            public TextView nameTeam;

            public MentionViewHolder(View itemView) {
                super(itemView);
                root = (ViewGroup) itemView;
                teamImage = (RoundedImageView) itemView.findViewById(R.id.teamImage);
                userImage = (RoundedImageView) itemView.findViewById(R.id.userImage);
                nameUser = (TextView) itemView.findViewById(R.id.nameUser);
                nameTeam = (TextView) itemView.findViewById(R.id.nameTeam);
            }
        }
    }

    /**
     * Resets the filter to the full list and opens the mention sheet at a peek of two thirds of
     * the real screen height, for example 1560 px on a 2340 px screen.
     */
    private void showMentionSheet() {
        filteredMentions = allMentions;
        bottomSheet = findViewById(R.id.bottomsheet);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        float peekTranslation = metrics.heightPixels / 3f * 2f;

        View sheetView = LayoutInflater.from(VideoPreviewActivity.this).inflate(R.layout.bottom_sheet_mentions, bottomSheet, false);
        bottomSheet.showWithSheetView(sheetView);
        bottomSheet.setPeekSheetTranslation(peekTranslation);
        bottomSheet.addOnSheetDismissedListener(new com.flipboard.bottomsheet.OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                // The listener removes itself, so listeners do not pile up across openings of the
                // sheet.
                bottomSheetLayout.removeOnSheetDismissedListener(this);
                AppUtils.hideKeyboard(VideoPreviewActivity.this);
            }
        });
        SearchView searchView = findViewById(R.id.searchView);
        searchView.setQueryHint("Cerca una squadra...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                AppUtils.hideKeyboard(VideoPreviewActivity.this);
                filterMentions(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterMentions(s);
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the search expands the sheet beyond its peek height.
                bottomSheet.expandSheet();
            }
        });
        RecyclerView mentionRV = bottomSheet.getSheetView().findViewById(R.id.mentionsRecyclerView);
        mentionAdapter = new MentionAdapter();
        mentionRV.setAdapter(mentionAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(VideoPreviewActivity.this);
        manager.setOrientation(RecyclerView.VERTICAL);
        mentionRV.setLayoutManager(manager);
    }


    /**
     * Uses inclusive bounds in screen coordinates, so x and y must be screen coordinates too. For
     * a 200x150 view at (100, 2000), the point (300, 2150) still counts as inside.
     */
    private boolean isPointInView(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int viewX = location[0];
        int viewY = location[1];
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        return x >= viewX && x <= viewX + viewWidth && y >= viewY && y <= viewY + viewHeight;
    }

    /**
     * Runs on each drag step. Hovering over the trash makes the view INVISIBLE, and stop later
     * reads that as a delete. The header, back button and progress row are hidden while the trash
     * shows.
     */
    public void moveOverlay(float x, float y, View view) {

        if(isPointInView(findViewById(R.id.trash),(int)x,(int)y)){
            view.setVisibility(View.INVISIBLE);
        }else{
            view.setVisibility(View.VISIBLE);

        }
        findViewById(R.id.back_button).setVisibility(View.GONE);
        findViewById(R.id.header_buttons).setVisibility(View.GONE);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        findViewById(R.id.trash).setVisibility(View.VISIBLE);
        view.bringToFront();



        // Moves the first entry with the matching tag to the end, mirroring bringToFront, so list
        // order follows stacking order.
        for(int i = 0;i < overlays.size();i++){
            Map<String,String> overlay = overlays.get(i);
            if(overlays.get(i).get("overlay_tag").equals("" + view.getTag())){
                overlays.remove(i);
                overlays.add(overlay);
                break;
            }
        }
    }

    private void pausePlayer() {
        if(mediaPlayer!=null)
            mediaPlayer.pause();
    }

    /**
     * Fits the video view to the real screen size. Landscape videos first take the full width and
     * others the full height; any side that then overflows is scaled back. A 1920x1080 video on a
     * 1080x2340 screen gets 1080x608. A 1080x1920 video first gets 1316x2340, whose width
     * overflows, so it ends at 1080x1920.
     */
    private void resizeVideoView(int mVideoWidth, int mVideoHeight) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        int initialHeight;
        int initialWidth;
        if(mVideoHeight < mVideoWidth) {
            initialWidth = screenWidth;
            float prop = ((float)screenWidth/mVideoWidth);
            initialHeight = Math.round(mVideoHeight * prop);
        } else {
            initialHeight = screenHeight;
            float prop = ((float)screenHeight/mVideoHeight);
            initialWidth = Math.round(mVideoWidth * prop);
        }
        if(initialWidth > screenWidth){
            int scaledWidth = screenWidth;
            int scaledHeight = (int) (initialHeight*((float)screenWidth/initialWidth));
            lp.width = scaledWidth;
            lp.height = scaledHeight;
        } else if(initialHeight > screenHeight){
            int scaledHeight = screenHeight;
            int scaledWidth = (int) (initialWidth*((float)screenHeight/initialHeight));
            lp.width = scaledWidth;
            lp.height = scaledHeight;
        } else {
            lp.width = initialWidth;
            lp.height = initialHeight;
        }
        videoView.setLayoutParams(lp);
    }

    private void startPlayer() {
        if(mediaPlayer!=null)
            mediaPlayer.start();
    }


    /**
     * Sets up playback, the optional score overlay and navigation bar tracking. It then validates
     * the duration and starts segment 0, and last builds the mention list and loads stickers.
     * progressBar and the send button views are looked up before the processing block, which uses
     * them directly or through onProcessingDone.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_preview);
        Intent intent = getIntent();
        videoPath = intent.getStringExtra("videoURI");
        Log.i("NewVideoProcessing", "VideoURI: " + videoPath);
        ((TextView)findViewById(R.id.progressVideoLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        videoView = (TextureView) findViewById(R.id.surfaceView1);
        getWindow().setFormat(PixelFormat.UNKNOWN);

        // The player is created only once the texture surface exists; startVideoPlayback then
        // prepares it synchronously and starts it.
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Inizializza il MediaPlayer con il Surface fornito dalla TextureView
                mediaPlayer = new MediaPlayer();
                // The Surface wraps the TextureView's texture, so frames render into the view.
                mediaPlayer.setSurface(new Surface(surface));
                mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
                startVideoPlayback();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}

            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });

        progressBar = (ProgressBar)findViewById(R.id.progressVideo);
        sendButton = (LinearLayout)findViewById(R.id.send_button);
        sendButtonTitle = (TextView)findViewById(R.id.send_button_title);
        sendButtonIcon = (ImageView)findViewById(R.id.send_button_image);
        sendButtonTitle.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        // The send button starts grey; onProcessingDone turns it black on success.
        sendButtonTitle.setTextColor(Color.GRAY);
        sendButtonIcon.setImageTintList(ColorStateList.valueOf(Color.GRAY));

        // Score data arrives as JSON. Null fields become empty strings (colours black and white),
        // and logo fields are read only when the logo object is present. Any parse error skips the overlay.
        if(Boolean.valueOf(intent.getBooleanExtra("shouldAddScore", false))){
            String scoreLabelData = intent.getStringExtra("scoreLabelData");
            FrameLayout frameContainer = findViewById(R.id.frameContainer);
            try {
                JSONObject data = new JSONObject(scoreLabelData);
                String team_home = data.isNull("team_home") ? "" : data.getString("team_home");
                String team_away = data.isNull("team_away") ? "" : data.getString("team_away");
                String score_home = data.isNull("score_home") ? "" : data.getString("score_home");
                String score_away = data.isNull("score_away") ? "" : data.getString("score_away");
                JSONObject logo_home = data.isNull("logo_home") ? null : data.getJSONObject("logo_home");
                JSONObject logo_away = data.isNull("logo_away") ? null : data.getJSONObject("logo_away");
                String info_home = data.isNull("logo_home") ? "" : logo_home.isNull("logo_url") ? "" : logo_home.getString("logo_url");
                String color1_home = data.isNull("logo_home") ? "000000" : logo_home.isNull("primary_color") ? "000000" : logo_home.getString("primary_color");
                String color2_home = data.isNull("logo_home") ? "FFFFFF" : logo_home.isNull("secondary_color") ? "FFFFFF" : logo_home.getString("secondary_color");
                String info_away = data.isNull("logo_away") ? "" : logo_away.isNull("logo_url") ? "" : logo_away.getString("logo_url");
                String color1_away = data.isNull("logo_away") ? "000000" : logo_away.isNull("primary_color") ? "000000" : logo_away.getString("primary_color");
                String color2_away = data.isNull("logo_away") ? "FFFFFF" : logo_away.isNull("secondary_color") ? "FFFFFF" : logo_away.getString("secondary_color");
                ScoreView scoreLabel = new ScoreView(this, team_home, team_away, info_home, info_away, color1_home, color2_home, color1_away, color2_away, score_home, score_away, true);
                // overlays is still empty at this point, so the score overlay's tag is 0.
                scoreLabel.setTag(overlays.size());
                scoreLabel.post(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                DimensionUtils.dpToPx(300),
                                DimensionUtils.dpToPx(60));
                        params.gravity = Gravity.CENTER;
                        scoreLabel.setLayoutParams(params);
                        Map<String,String> overlay = new HashMap<String, String>(){{
                            put("overlay_rotation","0");
                            put("overlay_type","s");
                            put("overlay_width", "" + toPercent(scoreLabel.getWidth(),true));
                            put("overlay_height", "" + toPercent(scoreLabel.getHeight(),false));
                            put("overlay_x", "" + toPercent(scoreLabel.getX(),true));
                            put("overlay_y", "" + toPercent(scoreLabel.getY(),false));
                            put("overlay_color", "");
                            put("overlay_background", "");
                            // The whole score JSON string is kept as the overlay content.
                            put("overlay_content", scoreLabelData);
                            put("overlay_tag", "" + overlays.size());
                        }};
                        overlays.add(overlay);
                    }
                });
                // Aggiungi lo ScoreView al contenitore (frameContainer)
                frameContainer.addView(scoreLabel);
            } catch (Exception e){}
        }


        MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int mVideoWidth, int mVideoHeight) {
                Log.i("NewVideoProcessing", "Video size changed: " + mVideoWidth + " " + mVideoHeight);
                resizeVideoView(mVideoWidth, mVideoHeight);
            }
        };
        try {
            // The field is read by onSurfaceTextureAvailable, which fires after onCreate, so it is
            // set in time.
            videoSizeChangedListener = onVideoSizeChangedListener;
        } catch (Exception e){

        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // While the navigation bar shows, its system dimension is used; when it is hidden,
                // toPercent uses the full screen height.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    Resources resources = MyApplication.appContext.getResources();
                    int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                    // A resourceId of 0 means no such dimension exists, and the previous height is
                    // kept.
                    if (resourceId > 0) {
                        navigationBarHeight = (int) resources.getDimension(resourceId);
                    }
                } else {
                    navigationBarHeight = 0;
                }
            }
        });

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String durationValue;
            try {
            // The first frame gives the size for the resize decisions. If it cannot be read, both
            // sides become -1, which keeps convertVideo from resizing.
            retriever.setDataSource(VideoPreviewActivity.this, Uri.fromFile(new File(videoPath)));
            try {
                Bitmap bitmap = retriever.getFrameAtTime();
                videoWidth = bitmap.getWidth();
                videoHeight = bitmap.getHeight();
                bitmap.recycle();
            } catch (Exception e) {
                videoWidth = -1;
                videoHeight = -1;
            }
            resizeVideoView(videoWidth, videoHeight);
            Log.i("NewVideoProcessing", "Retrieved video size: " + videoWidth + " " + videoHeight);
            durationValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                retriever.release();
            }
            // A missing duration makes parseLong throw; the catch then ends processing as a
            // failure.
            videoDuration = Long.parseLong(durationValue);
            // The accepted range is 2000 to 61000 ms inclusive; outside it the screen closes
            // before any segment is made.
            if(videoDuration < 2000 || videoDuration > 61000){
                toast.ToastUtils.error(VideoPreviewActivity.this,"Non e\' possibile caricare un video inferiore ai 2 secondi o superiore ai 60 secondi",Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Segments are ten seconds long, capped at six. 35000 ms gives 4, the last running
            // 30000 to 35000. 32000 rounds up to 4, but its 2000 ms tail is under 3000, so 3
            // remain and the last runs 20000 to 32000. 61000 gives 6, the last running 50000 to
            // 61000.
            segmentCount = Math.min((int)Math.ceil(videoDuration / 10000f),6);
            if(segmentCount > 1 && videoDuration - ((segmentCount - 1) * 10000) < 3000) {
                segmentCount -= 1;
            }
            videoSegments = new String[segmentCount];
            segmentProgress = new int[segmentCount];
            progressBar.setProgress(5);
            // Segments run one after another, and CropProgressCallback launches each next one when
            // the previous one completes.
            pendingCount = new AtomicInteger(segmentCount);

            errorCount = new AtomicInteger(0);
            startTime = System.currentTimeMillis();

            String firstSegment = createTempFile(videoPath, "_cropped_0.mp4");
            videoSegments[0] = firstSegment;
            // Only segment 0 starts here; when there is a single segment it spans the whole
            // duration.
            convertVideo(videoPath, firstSegment, 0, segmentCount == 1 ? videoDuration : 10000, 0);
        } catch (Exception e){
            Log.e("NewVideoProcessing", "Error: " + e.toString());
            // If the failure came before errorCount existed, onProcessingDone still takes the
            // error branch because errorCount is null.
            if(errorCount != null) errorCount.incrementAndGet();
            onProcessingDone();
        }

        allMentions = new ArrayList<>();

        try {
            JSONArray teams = MyApplication.currentLeague.getJSONArray("teams");
            int len = teams.length();
            for(int i=0; i<len; i++){
                JSONObject team = teams.getJSONObject(i);
                // Teams without a coach id or team id, and the current user's own team, are left
                // out of the mention list.
                if(team.isNull("coach_id") || team.isNull("id") || team.getLong("coach_id") == SessionManager.getInstance().getId()) continue;
                Long team_id = team.getLong("id");
                String teamName = team.isNull("team_name")? "":team.getString("team_name");
                String teamLogo = team.isNull("team_logo")? "":team.getString("team_logo");
                String pic = team.isNull("coach_pic")? "":team.getString("coach_pic");
                String color2 = team.isNull("secondary_color")? "":team.getString("secondary_color");
                String color1 = team.isNull("primary_color")? "":team.getString("primary_color");
                String coach = team.isNull("coach")? "":team.getString("coach");
                UserMention mention = new UserMention(teamName, coach, pic, teamLogo, team_id, color1, color2);
                allMentions.add(mention);
            }
        } catch (Exception e) {}

        // Starts as a copy. showMentionSheet later sets it to allMentions itself, and
        // filterMentions always replaces it with a new list.
        filteredMentions = new ArrayList<>(allMentions);

        // The catalog loads at start, so stickerMap can be filled before the sticker sheet first
        // opens.
        loadStickers();

        setupBackgroundSelector();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Rilascia le risorse
        releasePlayer();
    }

    /**
     * Playback pauses and resumes with the activity; both calls do nothing until the surface has
     * created the player.
     */
    @Override
    protected void onPause() {
        super.onPause();

        pausePlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        startPlayer();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called from onSurfaceTextureAvailable with a fresh player. Setup errors are only printed,
     * and start is still called.
     */
    void startVideoPlayback() {

        try {
            if (videoPath != null) {
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.prepare();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.start();
    }

    /**
     * Hides the video view, stops and releases the player, and clears the field so later pause,
     * start and release calls do nothing.
     */
    private void releasePlayer() {
        if(mediaPlayer != null) {
            videoView.setVisibility(View.GONE);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Opens the text dialog for a new overlay. On save it builds a styled Analytics view and adds
     * it with a 30 px larger touch area. It then records the overlay entry with colors in ARGB hex
     * and typed mentions with their start and end. onFinish only brings back the header and back
     * button.
     */
    public void newText(View view){
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        storyTextDialog = new StoryTextDialog();
        findViewById(R.id.back_button).setVisibility(View.GONE);
        findViewById(R.id.header_buttons).setVisibility(View.GONE);
        storyTextDialog.mentions = allMentions;
        storyTextDialog.setListener(new StoryTextDialog.OnTextSaveListener() {
            @Override
            public void onSave(String text, int textColor, float textSize, int backgroundColor, ArrayList<UserMention> mentions) {
                findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);
                Analytics textView = createTextOverlay(text, textColor, backgroundColor, textSize, isColored(backgroundColor), new Analytics(VideoPreviewActivity.this), mentions);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                FrameLayout frameContainer = findViewById(R.id.frameContainer);
                frameContainer.addView(textView);
                expandTouchArea(frameContainer, textView,30);
                overlayPositions.add(new OverlayPosition(0,0));
                JSONArray mentionsJson = new JSONArray();
                try {
                    for (UserMention mention : mentions) {
                        JSONObject mentionObject = new JSONObject();
                        mentionObject.put("name", mention.teamName);
                        mentionObject.put("start", mention.start);
                        mentionObject.put("end", mention.end);
                        mentionObject.put("id", mention.id);
                        mentionObject.put("isSingleMention", false);
                        mentionsJson.put(mentionObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The entry is built after this handler returns, once the view has been added;
                // width, height and position are read from the view then.
                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        storyTextDialog = new StoryTextDialog();
                        Map<String,String> overlay = new HashMap<String, String>(){{
                            put("overlay_rotation","0");
                            put("overlay_type","t");
                            put("overlay_width", "" + toPercent(textView.getWidth(),true));
                            put("overlay_height", "" + toPercent(textView.getHeight(),false));
                            put("overlay_x", "" + toPercent(textView.getX(),true));
                            put("overlay_y", "" + toPercent(textView.getY(),false));
                            put("overlay_color", Integer.toHexString(textColor).toUpperCase());
                            put("overlay_background", isColored(backgroundColor) ? Integer.toHexString(backgroundColor).toUpperCase() : "00000000");
                            put("overlay_content", textView.getText().toString());
                            put("overlay_tag", "" + overlays.size());
                            put("overlay_mentions", mentionsJson.toString());
                        }};
                        overlays.add(overlay);
                    }
                });
                // The tag is set after the post call but before the runnable runs, so it matches
                // the overlay_tag stored there when no other overlay is added in between.
                textView.setTag(overlays.size());

            }

            @Override
            public void onFinish() {
                findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);
            }
        });
        storyTextDialog.show(fragmentTransaction, "dialog");
    }

    public void newMention(View view) {
        showMentionSheet();
    }

    public void newSticker(View view) {
        showStickerSheet();
    }

    /**
     * Called when a drag ends: it restores the header and progress row, hides the trash and keeps
     * the header above the overlays. A view left INVISIBLE by moveOverlay was dropped on the
     * trash. It becomes GONE and its entry is marked with overlay_remove, and uploadVideo later
     * deletes marked entries.
     */
    public void stop(View v){
        findViewById(R.id.back_button).setVisibility(View.VISIBLE);
        findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.trash).setVisibility(View.GONE);
        findViewById(R.id.back_button).bringToFront();
        findViewById(R.id.header_buttons).bringToFront();
        if(v.getVisibility() == View.INVISIBLE) {
            v.setVisibility(View.GONE);
            for(int i = 0;i < overlays.size();i++){
                if(overlays.get(i).get("overlay_tag").equals("" + v.getTag())){
                    overlays.get(i).put("overlay_remove","");
                    break;
                }
            }
        }
    }


    /**
     * Refreshes each overlay entry from its live view and drops the trashed, empty or zero-sized
     * ones. It then returns the source path, segment paths, overlays and background to the caller
     * and closes. Segment files are not deleted here, because their paths are part of the result.
     */
    public void uploadVideo(View v){



        for(int j = 0;j < overlays.size();j++){
            Map<String,String> overlay = overlays.get(j);
            FrameLayout frameContainer = findViewById(R.id.frameContainer);
            // Each entry is expected to still have its view in frameContainer; overlay_type
            // decides which class supplies the scale and rotation.
            View viewByTag = findOverlayByTag(frameContainer, Integer.parseInt(overlay.get("overlay_tag")));
            float scaleFactor;
            float rotation;
            // Type "s" is a ScoreView, "t" a Analytics, and anything else ("i") a
            // StickerView.
            if("s".equals(overlay.get("overlay_type"))){
                ScoreView stickerView = (ScoreView) findOverlayByTag(frameContainer, Integer.parseInt(overlay.get("overlay_tag")));
                scaleFactor = stickerView.getScaleFactor();
                rotation = stickerView.getRotationDegree();
            }else if("t".equals(overlay.get("overlay_type"))){
                Analytics textView = (Analytics) findOverlayByTag(frameContainer, Integer.parseInt(overlay.get("overlay_tag")));
                scaleFactor = textView.getScaleFactor();
                rotation = textView.getRotationDegree();
            }else{
                StickerView stickerView = (StickerView) findOverlayByTag(frameContainer,Integer.parseInt(overlay.get("overlay_tag")));
                scaleFactor = stickerView.getScaleFactor();
                rotation = stickerView.getRotationDegree();
            }
            // Size is the laid-out size times the view's own scale factor, as a screen percent; a
            // 200 px wide view at scale 1.5 on a 1080 px screen gives about 27.8.
            double width = toPercent(viewByTag.getWidth() * scaleFactor,true);
            double height = toPercent(viewByTag.getHeight() * scaleFactor,false);
            String content = overlay.get("overlay_content");
            // An entry is dropped when it was trashed, has zero width or height, or has empty
            // content.
            if(overlays.get(j).containsKey("overlay_remove")
                    || width == 0
                    || height == 0
                    || "".equals(content)){
                overlays.get(j).put("overlay_remove","");
            }else{
                // The position comes from getLocationOnScreen and is converted with toPercent, the
                // same way as the size.
                int[] location = new int[]{0, 0};
                viewByTag.getLocationOnScreen(location);
                overlay.put("overlay_width", "" + width);
                overlay.put("overlay_height", "" + height);
                overlay.put("overlay_x", "" + toPercent(location[0],true));
                overlay.put("overlay_y", "" + toPercent(location[1],false));
                overlay.put("overlay_rotation", "" + rotation);
            }
        }
        // Removing from the end backwards keeps valid the indices of entries not yet visited.
        for(int j = overlays.size() - 1;j >= 0;j--){
            if(overlays.get(j).containsKey("overlay_remove")){
                overlays.remove(j);
            }
        }

        JSONObject backgroundJson = new JSONObject();
        try {
            // Uses the palette the selector last showed. A single color is sent as solid; more
            // colors are sent as a gradient with ARGB hex colors and the TR_BL direction name.
            int[] colors = StoryConstants.colorPalettes[backgroundIndex % StoryConstants.colorPalettes.length];
            if (colors.length > 1) {
                backgroundJson.put("type", "gradient");
                JSONArray colorsArray = new JSONArray();
                for (int color : colors) {
                    colorsArray.put(Integer.toHexString(color).toUpperCase());
                }
                backgroundJson.put("colors", colorsArray);
                backgroundJson.put("direction", GradientDrawable.Orientation.TR_BL.toString());
            } else {
                backgroundJson.put("type", "solid");
                backgroundJson.put("color", "" + Integer.toHexString(colors[0]).toUpperCase());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("mediaPath", videoPath);
        resultIntent.putExtra("type", "video");
        // videos holds the cache paths of all segments in order, in an array that onCreate sized
        // to segmentCount.
        resultIntent.putExtra("videos", videoSegments);
        // Each map is copied into a HashMap so the list can travel as a Serializable extra.
        ArrayList<HashMap<String, String>> overlaysCopy = new ArrayList<>();
        for (Map<String, String> overlay : overlays) {
            overlaysCopy.add(new HashMap<>(overlay));
        }
        resultIntent.putExtra("overlays", (Serializable) overlaysCopy);
        resultIntent.putExtra("background", backgroundJson.toString());
        setResult(RESULT_OK, resultIntent);
        releasePlayer();
        finish();
    }

    /**
     * System back also deletes the segment files before closing.
     */
    @Override
    public void onBackPressed() {
        deleteTempVideos();
        super.onBackPressed();
    }

}
