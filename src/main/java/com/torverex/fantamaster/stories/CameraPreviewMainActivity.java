/*
 * Lets the user decorate a photo, or a plain coloured background when no photo path is given, with
 * text, team mention, sticker and score overlays that can be moved, and then returns a description
 * of the result to the caller. Each overlay is a child view of the frameContainer layout and is
 * paired with a string map in overlays. The view's tag and the map's overlay_tag hold the same
 * number, so each can be found from the other. Creation code adds the view and posts a runnable
 * that records its size and position as percentages of the screen. Drag callbacks reorder the list
 * and flag entries dropped on the trash, and uploadMedia refreshes every remaining entry from its
 * view before it packs the list and the chosen background into the result Intent.
 */
package com.torverex.fantamaster.stories;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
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
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;

import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives drag, tap and release callbacks from the three overlay view types (Analytics text,
 * ScoreView, StickerView) and routes them to moveOverlay, releaseOverlay or the text editor.
 */
public class CameraPreviewMainActivity extends MyBaseActivity implements Analytics.TransformListener, ScoreView.ScoreViewListener, StickerView.StickerListener {

    /**
     * Read from the leagueID extra; 0 when the extra is absent.
     */
    private long leagueId;
    /**
     * Absolute file path from the photoURI extra; null means a text-only story on a coloured
     * background, and uploadMedia reports the type from this.
     */
    private String photoPath;
    /**
     * One string map per overlay, in stacking order, because moveOverlay moves a dragged entry to
     * the end. The keys are overlay_type ("t", "i" or "s"), size, position, rotation, colours,
     * content, tag and, for text, mentions. An overlay_remove key marks an entry that uploadMedia
     * drops.
     */
    private List<Map<String, String>> overlays = new ArrayList<>();
    /**
     * Gets a zeroed entry for each text or mention overlay that is created.
     */
    private ArrayList<OverlayPosition> overlayPositions = new ArrayList<>();
    /**
     * Looked up again each time a sheet is shown; the mention row and sticker click handlers call
     * dismissSheet on it.
     */
    private BottomSheetLayout bottomSheet;
    /**
     * Flat adapter positions mapped to entries. Each section header is its JSON object with a
     * "section" key. Each sticker is an item object without that key, and a null value is an empty
     * placeholder cell.
     */
    private Map<Integer, JSONObject> stickerItems = new HashMap<>();
    /**
     * Replaced on every edit; newText and onTap attach their save listener to the fresh instance.
     */
    private StoryTextDialog textDialog;
    /**
     * All teams of the league except the user's own, built once in onCreate.
     */
    private List<UserMention> mentions;
    /**
     * The list the mention adapter shows; filterMentions replaces it, and showMentionSheet resets
     * it to the full list.
     */
    private List<UserMention> filteredMentions;
    private StickerAdapter stickerAdapter;
    private MentionAdapter mentionAdapter;
    /**
     * Copied from MyApplication.currentLeague in onCreate; its "teams" array is the source of the
     * mentions.
     */
    private static JSONObject currentLeague;
    /**
     * Set by the system UI visibility listener to the platform navigation_bar_height dimension
     * while the bar is shown, and to 0 while it is hidden.
     */
    private double navigationBarHeight = 0;
    /**
     * Counts taps on the background selector; the palette used is this value modulo the palette
     * count.
     */
    private int paletteIndex = 0;

    /**
     * Attaches a PreviewTextSpan over each mention's start..end range, so onTap can recover the
     * mentions later from the spans. A null list makes size() throw inside the try, and the stack
     * trace is printed with no spans added; the single-mention path passes null for this reason. A
     * range outside the text also throws and stops the remaining spans.
     */
    private void addMentionSpans(Spannable s, ArrayList<UserMention> mentions){
        try {
            for (int i = 0; i < mentions.size(); i++) {
                UserMention mention = mentions.get(i);
                int start = mention.start;
                int end = mention.end;
                PreviewTextSpan span = new PreviewTextSpan(mention);
                s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Converts a pixel amount into a percentage of the current display width (horizontal) or
     * height. For example, 540 on a 1080-pixel-wide display gives 50.0. The display metrics are
     * read on every call, so a rotation is taken into account.
     */
    private double toPercentOfScreen(double n, boolean horizontal) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        return (n * 100.0 / (horizontal ? width : height));
    }

    /**
     * Styles the given Analytics view as a text overlay and returns that same view. Callers pass
     * either a new instance or, when editing, the existing one. With a background, one
     * RoundedBackgroundSpan covers the whole string (8 dp padding, 5 dp corners) under the mention
     * spans. Without one, only the mention spans are set. In both cases the text is centred in the
     * frame at its wrap-content size.
     */
    private Analytics createTextOverlay(String content, int textColor, int backgroundColor,
                                              float size, boolean hasBackground, Analytics text,
                                              ArrayList<UserMention> mentions){
        // Any failure to switch to a software layer is ignored, and the view keeps its default
        // layer.
        try {
            text.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
        }
        // The size is in raw pixels, so callers pass pixel values; the mention path passes 60.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        int spanCoordinates = DimensionUtils.dpToPx(8);
        int spanBorderRadius = DimensionUtils.dpToPx(5);
        if (hasBackground) {
            RoundedBackgroundSpan span = new RoundedBackgroundSpan(backgroundColor, spanCoordinates, spanBorderRadius);
            Spannable s = new SpannableString(content);
            s.setSpan(span, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            addMentionSpans(s, mentions);
            text.setText(s);
            text.setTextColor(textColor);
        } else {
            text.setTextColor(textColor);
            SpannableString ss = new SpannableString(content);
            addMentionSpans(ss, mentions);
            text.setText(ss);
        }
        text.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        // The shadow colour is fully transparent, so this draws no visible shadow.
        text.setShadowLayer(spanCoordinates, 0, 0, Color.TRANSPARENT);
        // Horizontal padding equals the span padding of 8 dp on both sides, with none above or
        // below.
        text.setPadding(spanCoordinates, 0, spanCoordinates, 0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        text.setLayoutParams(params);

        return text;
    }

    /**
     * Widens the region in bigView that forwards touches to smallView by extraPaddingInDp on every
     * side. For example, 30 turns a 100×40 hit rect into 160×100. The work is posted so that
     * getHitRect reads the laid-out position. A view holds a single TouchDelegate, so each call
     * replaces the one set before it.
     */
    public static void expandTouchArea(final View bigView, final View smallView, final int extraPaddingInDp) {
        bigView.post(new Runnable() {
            @Override
            public void run() {
                final Rect rect = new Rect();
                smallView.getHitRect(rect);

                //Add padding to every side of the rect
                rect.top -= extraPaddingInDp;
                rect.left -= extraPaddingInDp;
                rect.right += extraPaddingInDp;
                rect.bottom += extraPaddingInDp;

                bigView.setTouchDelegate(new TouchDelegate(rect, smallView));
            }
        });
    }

    /**
     * Rebuilds filteredMentions from the full list, using UserMention.matches for each entry, and
     * refreshes the list. mentionAdapter must already exist, which is only true after
     * showMentionSheet has run.
     */
    private void filterMentions(String query) {
        ArrayList<UserMention> filtered = new ArrayList<>();
        for (int i = 0; i < mentions.size(); i ++) {
            UserMention value = mentions.get(i);
            if (mentions.get(i).matches(query)) {
                filtered.add(value);
            }
        }
        filteredMentions = filtered;
        mentionAdapter.notifyDataSetChanged();
    }

    /**
     * Requests the sticker catalogue and flattens its sections into stickerItems. Failures leave
     * the map unchanged, and a response that arrives after the activity is destroyed is dropped
     * before the map is touched.
     */
    private void loadStickers() {
        ApiClient.getStickersCatalog(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                super.onFailure(statusCode, headers, response, e);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (isDestroyed()) return;

                try {
                    // Any JSON error, or any exception from the notify call, is swallowed, so a
                    // partly filled map can remain.
                    JSONArray sections = response.getJSONArray("stickers");
                    int pos = 0;
                    for (int i = 0; i < sections.length(); i++) {
                        // Add section
                        stickerItems.put(pos, sections.getJSONObject(i));
                        // Add items
                        int items = sections.getJSONObject(i).getJSONArray("items").length();
                        // Pad the section with empty placeholder cells
                        int itemsAndMissingResiduals = items + (items % 3);
                        for (int j = 0; j < itemsAndMissingResiduals; j++) {
                            ++pos;
                            // Indexes at or past the real item count become null placeholders, and
                            // getItemViewType returns type 2 for them.
                            if (j >= sections.getJSONObject(i).getJSONArray("items").length()){
                                stickerItems.put(pos, null);
                            } else {
                                stickerItems.put(pos, sections.getJSONObject(i).getJSONArray("items").getJSONObject(j));
                            }
                        }
                        // Moves past the last cell, so the next section header takes a fresh
                        // position.
                        ++pos;
                    }
                    final int count = sections.length();
                    stickerAdapter.notifyDataSetChanged();
                } catch (Exception ignored) {
                }

            }
        });
    }

    /**
     * Team colours are stored as hex digits without the leading "#". Text that parseColor rejects,
     * including the empty string used for a missing colour, falls back to the bluegrey resource.
     */
    private int parseTeamColor(String hex) {
        try {
            return Color.parseColor("#" + hex);
        } catch (IllegalArgumentException e) {
            return ContextCompat.getColor(this, R.color.bluegrey);
        }
    }

    private class MentionAdapter extends RecyclerView.Adapter<MentionAdapter.MentionViewHolder> {

        public class MentionViewHolder extends RecyclerView.ViewHolder {
            public RoundedImageView teamImage;
            public RoundedImageView userImage;
            public TextView nameUser;
            public TextView nameTeam;
            public ViewGroup container;
            public MentionViewHolder(View v) {
                super(v);
                container = (ViewGroup) v;
                teamImage = (RoundedImageView) v.findViewById(R.id.teamImage);
                userImage = (RoundedImageView) v.findViewById(R.id.userImage);
                nameUser = (TextView) v.findViewById(R.id.nameUser);
                nameTeam = (TextView) v.findViewById(R.id.nameTeam);
            }
        }

        /**
         * The mention list uses a single row layout; getItemViewType always returns 0.
         */
        @Override
        public MentionViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {

            // retrieve the layout and return the appropriate view holder
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mention, parent, false);
            return new MentionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MentionViewHolder holder, int position) {
            // The position indexes filteredMentions, which must be the same list the adapter last
            // reported through getItemCount.
            final UserMention mention = filteredMentions.get(position);
            if ("".equals(mention.teamLogo)) {
                // Without a logo, a placeholder is drawn from the team colors, stored as hex digits
                // without the leading "#"; a missing one is drawn bluegrey.
                MyApplication.setDefaultTeamLogo(holder.teamImage, parseTeamColor(mention.primaryColor),
                        parseTeamColor(mention.secondaryColor));
            } else {
                ImageLoader.getInstance().displayImage(mention.teamLogo, holder.teamImage);
            }

            // An empty coach picture URL shows the bundled player placeholder instead of an image
            // load.
            if ("".equals(mention.coachPic)) {
                holder.userImage.setImageResource(R.drawable.playerplaceholder);
            } else {
                ImageLoader.getInstance().displayImage(mention.coachPic, holder.userImage);
            }

            holder.nameUser.setText(mention.coachName);
            holder.nameTeam.setText(mention.teamName);

            // The click handler builds a fixed-style overlay (60 px, black on white) and passes
            // null mentions. The mention is then recorded as one JSON object flagged
            // isSingleMention, with its id and no start or end.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheet.dismissSheet();
                    final Analytics textView = createTextOverlay("@" + mention.teamName, Color.BLACK,
                            Color.WHITE, 60, true, new Analytics(CameraPreviewMainActivity.this), null);
                    textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                    final ViewGroup frame = (FrameLayout) findViewById(R.id.frameContainer);
                    frame.addView(textView);
                    // The gradient runs horizontally across the measured width of the "@" text and
                    // vertically over one text size, with three colour stops. CLAMP repeats the
                    // edge colours beyond that box. The text colour set in createTextOverlay is
                    // drawn through this shader.
                    Shader textShader = new LinearGradient(0, 0, textView.getPaint().measureText("@" + mention.teamName),
                            textView.getTextSize(),
                            new int[]{
                                    Color.parseColor("#090c65"),
                                    Color.parseColor("#00ed96"),
                                    Color.parseColor("#090c65")
                            }, null, Shader.TileMode.CLAMP);
                    textView.getPaint().setShader(textShader);
                    expandTouchArea(frame, textView, 30);
                    // The tag is the list size before the entry is added. The posted runnable
                    // writes the same number into overlay_tag as long as no other entry is added
                    // in between, and findOverlayView and the drag callbacks depend on that match.
                    overlayPositions.add(new OverlayPosition(0, 0));
                    textView.setTag(overlays.size());
                    final JSONArray array = new JSONArray();
                    JSONObject mentionObject = new JSONObject();
                    try {
                        mentionObject.put("name", "@" + mention.teamName);
                        mentionObject.put("isSingleMention", true);
                        mentionObject.put("id", mention.id);
                        array.put(mentionObject);
                        // The entry is built in a posted runnable, so width, height, x and y are
                        // read from the attached view rather than the zeros a fresh view reports.
                        // The values are stored as screen percentages, and uploadMedia overwrites
                        // them later.
                        textView.post(new Runnable() {
                            @Override
                            public void run() {
                                textDialog = new StoryTextDialog();
                                textView.getText();
                                Map<String, String> textOverlay = new HashMap<String, String>() {
                                    {
                                        put("overlay_rotation", "0");
                                        put("overlay_type", "t");
                                        put("overlay_width", "" + toPercentOfScreen(textView.getWidth(), true));
                                        put("overlay_height", "" + toPercentOfScreen(textView.getHeight(), false));
                                        put("overlay_x", "" + toPercentOfScreen(textView.getX(), true));
                                        put("overlay_y", "" + toPercentOfScreen(textView.getY(), false));
                                        // Colours are stored as uppercase ARGB hex without "#".
                                        // For example, Color.BLACK becomes "FF000000" and
                                        // Color.WHITE becomes "FFFFFFFF".
                                        put("overlay_color", Integer.toHexString(Color.BLACK).toUpperCase());
                                        put("overlay_background", Integer.toHexString(Color.WHITE).toUpperCase());
                                        put("overlay_content", textView.getText().toString());
                                        put("overlay_tag", "" + overlays.size());
                                        put("overlay_mentions", array.toString());
                                    }

                                };
                                overlays.add(textOverlay);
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

    }

    /**
     * Shows stickerItems in a three-column grid with three kinds of cells, chosen by
     * getItemViewType. Tapping a sticker closes the sheet and adds a 100 dp StickerView overlay to
     * the centre of the frame.
     */
    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup container;
            public StickerViewHolder(View v) {
                super(v);
                container = (ViewGroup) v;
            }
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {

            // View type 0 is a sticker cell, 1 is a section header, and 2 is an empty LinearLayout
            // placeholder.
            if (itemType == 0) {
                // Regular item
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_bottom_sheet_sticker, parent, false);
                return new StickerViewHolder(v);
            } else if (itemType == 1) {
                // Header
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.bottom_sheet_recycler_header, parent, false);
                return new StickerViewHolder(v);
            } else {
                // Placeholder
                return new StickerViewHolder(new LinearLayout(CameraPreviewMainActivity.this));
            }
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {
            final JSONObject item = stickerItems.get(position);
            // Placeholder cells have nothing to bind.
            if(item == null) {
                return;
            }

            // isNull is true when the "section" key is absent, which is how sticker items are told
            // apart from section headers.
            if (item.isNull("section")) {
                try {
                    final String full = item.getString("full");
                    final String preview = item.getString("preview");

                    final ImageButton stickerImage = holder.container.findViewById(R.id.stickerImage);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    // The button is a square sized to a third of the screen width after removing
                    // 60 px. For example, (1080 − 60) / 3 = 340 px per side.
                    stickerImage.setLayoutParams(new LinearLayout.LayoutParams((displayMetrics.widthPixels - 60) / 3,
                            (displayMetrics.widthPixels - 60) / 3));

                    stickerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bottomSheet.dismissSheet();
                            final StickerView stickerView = new StickerView(CameraPreviewMainActivity.this, full, preview, true);
                            // The tag uses the same overlays.size() numbering as the other overlay
                            // types, and it is matched by overlay_tag in the posted entry.
                            stickerView.setTag(overlays.size());
                            stickerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Layout params and sticker size are set inside the posted
                                    // runnable, and the entry records the view's geometry at that
                                    // moment. uploadMedia measures the view again before anything
                                    // is sent.
                                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DimensionUtils.dpToPx(100),
                                            DimensionUtils.dpToPx(100));
                                    layoutParams.gravity = Gravity.CENTER;
                                    stickerView.setLayoutParams(layoutParams);
                                    stickerView.setStickerSize(DimensionUtils.dpToPx(100));

                                    Map<String, String> iconOverlay = new HashMap<String, String>() {
                                        {
                                            put("overlay_rotation", "0");
                                            put("overlay_type", "i");
                                            put("overlay_width", "" + toPercentOfScreen(stickerView.getWidth(), true));
                                            put("overlay_height", "" + toPercentOfScreen(stickerView.getHeight(), false));
                                            put("overlay_x", "" + toPercentOfScreen(stickerView.getX(), true));
                                            put("overlay_y", "" + toPercentOfScreen(stickerView.getY(), false));
                                            put("overlay_color", "");
                                            put("overlay_background", "");
                                            // The content of a sticker overlay is the full-size
                                            // image URL, while the grid shows the preview URL.
                                            put("overlay_content", full);
                                            put("overlay_tag", "" + overlays.size());
                                        }

                                    };
                                    overlays.add(iconOverlay);
                                }
                            });

                            FrameLayout frame = (FrameLayout) findViewById(R.id.frameContainer);
                            frame.addView(stickerView);
                        }
                    });

                    // Any JSON or view lookup error in this cell is swallowed, which leaves the
                    // cell without an image or click handler.
                    ImageLoader.getInstance().displayImage(item.getString("preview"), stickerImage);
                } catch (Exception e) {
                }
            } else {
                Log.d("sticker_header", "123");
                TextView headerTitleView = holder.container.findViewById(R.id.headerTitle);
                try {
                    headerTitleView.setText(item.getString("section"));
                    headerTitleView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                } catch (Exception e){
                }
            }
        }

        @Override
        public int getItemCount() {
            return stickerItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type is derived from the same map entry that onBindViewHolder reads, so the two
            // always agree on the kind of cell.
            JSONObject stickerObject = stickerItems.get(position);
            if (stickerObject == null) {
                return 2;
            } else if (stickerObject.isNull("section")) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Returns the first overlay child (Analytics, ScoreView or StickerView) whose integer tag
     * equals tag, or null if there is none. The instanceof test runs first, so children of other
     * types, with other tags or none, are never cast.
     */
    private static View findOverlayView(FrameLayout frame, int tag) {
        ArrayList<View> allOverlays = new ArrayList<>();
        int count = frame.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = frame.getChildAt(i);
            if ((child instanceof Analytics || child instanceof ScoreView
                    || child instanceof StickerView)
                    && tag == (int) child.getTag()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Sets up the window and preview image, the optional score overlay and the mention list, then
     * starts the sticker request and the background toggle. requestWindowFeature must run before
     * the content view is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        currentLeague = MyApplication.currentLeague;
        // The portrait lock is skipped on API level 26 only; every other version is fixed to
        // portrait.
        if(Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera_preview_main);

        Intent intent = getIntent();
        // Both extras come from the launching Intent, and a missing photo path switches the screen
        // to text mode.
        photoPath = intent.getStringExtra("photoURI");
        leagueId = intent.getLongExtra("leagueID", 0);

        if(photoPath != null) {
            ImageView previewMedia = findViewById(R.id.image_preview_view);
            try {
                // The photo is rotated according to its EXIF data and scaled down so that no side
                // exceeds 1280 px. For example, 4000×3000 becomes at most 1280 on its long side.
                // Any decode or scaling error is ignored, and the preview is left empty.
                Bitmap bitmap = AppUtils.rotateByExif(BitmapFactory.decodeFile(photoPath), photoPath);
                if (bitmap.getWidth() > 1280 || bitmap.getHeight() > 1280) {
                    // Scale down if image is too large
                    bitmap = AppUtils.scaleToMaxSize(bitmap, 1280);
                }

                previewMedia.setImageBitmap(bitmap);
            } catch (Exception ignored) {
            }
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Detect when the navigation bar is hidden or shown
                        if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            Resources resources = MyApplication.appContext.getResources();
                            int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                            if (resId > 0) {
                                navigationBarHeight = resources.getDimension(resId);
                            }
                        } else {
                            navigationBarHeight = 0;
                        }
                    }
                });

        final TextView sendButtonTitle = findViewById(R.id.send_button_title);
        sendButtonTitle.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadMedia(v);
            }
        });

        // When requested, the scoreLabelData extra is parsed as JSON, and a ScoreView overlay
        // built from it is added to the centre of the frame. If the JSON is missing or invalid, no
        // score overlay is added.
        Boolean shouldAddScore = intent.getBooleanExtra("shouldAddScore", false);
        if (shouldAddScore) {
            final String scoreLabelData = intent.getStringExtra("scoreLabelData");
            final FrameLayout frame = (FrameLayout) findViewById(R.id.frameContainer);
            try {
                JSONObject scoreLabelJson = new JSONObject(scoreLabelData);

                // Missing team names and scores become empty strings.
                final String team_home = scoreLabelJson.isNull("team_home") ? "" :
                        scoreLabelJson.getString("team_home");
                final String team_away = scoreLabelJson.isNull("team_away") ? "" :
                        scoreLabelJson.getString("team_away");
                final String score_home = scoreLabelJson.isNull("score_home") ? "" :
                        scoreLabelJson.getString("score_home");
                final String score_away = scoreLabelJson.isNull("score_away") ? "" :
                        scoreLabelJson.getString("score_away");
                // An absent logo object reads as one with no fields: no picture, default colours.
                JSONObject logo_home = scoreLabelJson.isNull("logo_home") ? new JSONObject() : scoreLabelJson.getJSONObject("logo_home");
                JSONObject logo_away = scoreLabelJson.isNull("logo_away") ? new JSONObject() : scoreLabelJson.getJSONObject("logo_away");
                final String logo_url_home = logo_home.isNull("logo_url") ? ""
                        : logo_home.getString("logo_url");
                final String logo_url_away = logo_away.isNull("logo_url") ? ""
                        : logo_away.getString("logo_url");
                // Missing colours default to "000000" (primary) and "FFFFFF" (secondary), given as
                // hex digits without "#".
                final String primary_color_home = logo_home.isNull("primary_color") ? "000000"
                        : logo_home.getString("primary_color");
                final String primary_color_away = logo_away.isNull("primary_color") ? "000000"
                        : logo_away.getString("primary_color");
                final String secondary_color_home = logo_home.isNull("secondary_color") ? "FFFFFF"
                        : logo_home.getString("secondary_color");
                final String secondary_color_away = logo_away.isNull("secondary_color") ? "FFFFFF"
                        : logo_away.getString("secondary_color");

                // Start to prepare view
                final ScoreView scoreView = new ScoreView(CameraPreviewMainActivity.this, team_home, team_away,
                        logo_url_home, logo_url_away, primary_color_home, secondary_color_home,
                        primary_color_away, secondary_color_away, score_home, score_away,
                        true);
                // The overlay_tag number is shared with the posted entry in the same way as for
                // text and sticker overlays.
                scoreView.setTag(overlays.size());
                scoreView.post(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DimensionUtils.dpToPx(300), DimensionUtils.dpToPx(60));
                        params.gravity = Gravity.CENTER;
                        scoreView.setLayoutParams(params);
                        Map<String, String> scoreOverlay = new HashMap<String, String>() {
                            {
                                put("overlay_rotation", "0");
                                put("overlay_type", "s");
                                put("overlay_width", "" + toPercentOfScreen(scoreView.getWidth(), true));
                                put("overlay_height", "" + toPercentOfScreen(scoreView.getHeight(), false));
                                put("overlay_x", "" + toPercentOfScreen(scoreView.getX(), true));
                                put("overlay_y", "" + toPercentOfScreen(scoreView.getY(), false));
                                put("overlay_color", "");
                                put("overlay_background", "");
                                // The content of a score overlay is the raw scoreLabelData JSON
                                // string.
                                put("overlay_content", scoreLabelData);
                                put("overlay_tag", "" + overlays.size());
                            }
                        };
                        overlays.add(scoreOverlay);
                    }
                });
                frame.addView(scoreView);
            } catch (Exception ignored) {
            }
        }

        // Teams missing coach_id or id are skipped, as is the team whose coach is the signed-in
        // user. Other missing fields become empty strings, which the mention rows and
        // parseTeamColor handle. A parsing error stops the loop and keeps the mentions gathered so
        // far.
        mentions = new ArrayList<>();
        try {
            JSONArray teams = currentLeague.getJSONArray("teams");
            for (int i = 0; i < teams.length(); i ++){
                JSONObject team = teams.getJSONObject(i);

                if (team.isNull("coach_id") || team.isNull("id")) {
                    continue;
                }

                Long id = team.getLong("coach_id");
                Long teamId = team.getLong("id");

                if (id == SessionManager.getInstance().getId()) {
                    continue;
                }

                String teamName = team.isNull("team_name") ?
                        "" : team.getString("team_name");
                String teamIcon = team.isNull("team_logo") ?
                        "" : team.getString("team_logo");
                String userImage = team.isNull("coach_pic") ?
                        "" : team.getString("coach_pic");
                String colorSecondary = team.isNull("secondary_color") ?
                        "" : team.getString("secondary_color");
                String colorPrimary = team.isNull("primary_color") ?
                        "" : team.getString("primary_color");
                String coachName = team.isNull("coach") ?
                        "" : team.getString("coach");

                UserMention mention = new UserMention(teamName, coachName, userImage,
                        teamIcon, teamId, colorPrimary, colorSecondary);
                mentions.add(mention);

            }

        } catch (Exception ignored) {}  // Ignore parsing errors

        // The filtered list starts as a separate copy, so filtering never changes mentions.
        filteredMentions = new ArrayList<>(mentions);

        loadStickers();

        setupBackgroundToggle();
    }

    /**
     * Each tap on the selector moves to the next entry in StoryConstants.colorPalettes, wrapping
     * at the end, and paints both the frame and the selector with it. Before any tap, the selector
     * shows bluegrey.
     */
    private void setupBackgroundToggle() {
        final FrameLayout frame = (FrameLayout) findViewById(R.id.frameContainer);
        final RoundedImageView backgroundSelector = (RoundedImageView) findViewById(R.id.backgroundSelector);
        // Set the default background color
        backgroundSelector.setBackgroundColor(ContextCompat.getColor(this, R.color.bluegrey));
        backgroundSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress palette
                ++paletteIndex;
                // The index is incremented before use, so the first tap shows palette 1.
                // uploadMedia reads the same expression; for example, after 5 taps over 4
                // palettes, both use palette 1.
                int[] palette = StoryConstants.colorPalettes[paletteIndex % StoryConstants.colorPalettes.length];
                // A palette with one colour is a solid fill; a palette with more colours becomes a
                // top-right to bottom-left gradient.
                if (palette.length == 1) {
                    // Solid color
                    frame.setBackgroundColor(palette[0]);
                    view.setBackgroundColor(palette[0]);
                } else {
                    // Gradient
                    frame.setBackground(new GradientDrawable(GradientDrawable.Orientation.TR_BL, palette));
                    view.setBackground(new GradientDrawable(GradientDrawable.Orientation.TR_BL, palette));
                }

            }
        });
    }

    /**
     * Inflates the sticker sheet and attaches a new StickerAdapter over stickerItems. Headers span
     * all 3 grid columns, and stickers and placeholders take 1 column each.
     */
    private void showStickerSheet() {
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        bottomSheet.showWithSheetView(LayoutInflater.from(this).inflate(R.layout.bottom_sheet_stickers,
                bottomSheet, false));

        TextView titleBottomSheet = bottomSheet.getSheetView().findViewById(R.id.titleBottomSheet);
        titleBottomSheet.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        RecyclerView stickerRecyclerView = bottomSheet.getSheetView().findViewById(R.id.stickerRecyclerView);
        stickerAdapter = new StickerAdapter();
        stickerRecyclerView.setAdapter(stickerAdapter);
        GridLayoutManager lm = new GridLayoutManager(this, 3);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(stickerAdapter.getItemViewType(position)){
                    case 1:
                        return 3;
                    default:
                        return 1;
                }
            }
        });
        stickerRecyclerView.setLayoutManager(lm);
    }

    /**
     * Opens the mention sheet over the full mention list, peeking at two thirds of the real screen
     * height. For example, a 2400 px tall screen gives a translation of 1600. Search text filters
     * the list on every change and on submit.
     */
    private void showMentionSheet() {
        // Resets any earlier filter by pointing at the full list. filterMentions later replaces
        // this reference with a new list, so mentions itself is never changed.
        filteredMentions = mentions;
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        float peekHeight = (float) displayMetrics.heightPixels / 3 * 2;

        bottomSheet.showWithSheetView(LayoutInflater.from(this).inflate(R.layout.bottom_sheet_mentions,
                bottomSheet, false));
        bottomSheet.setPeekSheetTranslation(peekHeight);
        // The listener removes itself on dismissal, so showing the sheet again does not stack
        // listeners; it also hides the keyboard.
        bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                bottomSheetLayout.removeOnSheetDismissedListener(this);
                AppUtils.hideKeyboard(CameraPreviewMainActivity.this);
            }
        });
        final SearchView searchView = findViewById(R.id.searchView);
        searchView.setQueryHint("Cerca una squadra...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                AppUtils.hideKeyboard(CameraPreviewMainActivity.this);
                filterMentions(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterMentions(newText);
                return true;
            }
        });
        // Opening the search field expands the sheet to full height.
        searchView.setOnSearchClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                bottomSheet.expandSheet();
            }
        });
        RecyclerView mentionsRecycler = bottomSheet.getSheetView().findViewById(R.id.mentionsRecyclerView);
        mentionAdapter = new MentionAdapter();
        mentionsRecycler.setAdapter(mentionAdapter);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(RecyclerView.VERTICAL);
        mentionsRecycler.setLayoutManager(lm);
    }

    /**
     * Tests a point against the target's bounds in screen coordinates, inclusive on all four
     * edges.
     */
    private boolean isInsideView(View target, int x, int y) {
        int[] l = new int[2];
        target.getLocationOnScreen(l);
        int xView = l[0];
        int yView = l[1];

        int wView = target.getWidth();
        int hView = target.getHeight();

        return x >= xView && x <= xView + wView && y >= yView && y <= yView + hView;
    }

    /**
     * Handles every drag step from any overlay type. The overlay hides while the point is over the
     * trash, and the header and send buttons give way to the trash target.
     */
    private void moveOverlay(float x, float y, View view) {
        if (isInsideView(findViewById(R.id.trash), (int) x, (int) y)) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.back_button).setVisibility(View.GONE);
        findViewById(R.id.header_buttons).setVisibility(View.GONE);
        findViewById(R.id.send_button).setVisibility(View.GONE);
        findViewById(R.id.trash).setVisibility(View.VISIBLE);
        // Bringing the view to the front and moving its entry to the end of overlays keeps the
        // list order equal to the drawing order, and uploadMedia sends entries in that order. The
        // entry is matched by comparing overlay_tag with the view's integer tag as a string.
        view.bringToFront();
        for (int i = 0; i < overlays.size(); i++) {
            Map<String, String> o = overlays.get(i);
            if (overlays.get(i).get("overlay_tag").equals("" + ((int) view.getTag()))) {
                overlays.remove(i);
                overlays.add(o);
                break;
            }
        }
    }
    
    /**
     * Ends a drag by restoring the header and send buttons and hiding the trash. The back and
     * header buttons are brought in front again, because a dragged overlay was brought to the
     * front.
     */
    private void releaseOverlay(View view) {
        findViewById(R.id.back_button).setVisibility(View.VISIBLE);
        findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.send_button).setVisibility(View.VISIBLE);
        findViewById(R.id.trash).setVisibility(View.GONE);
        findViewById(R.id.back_button).bringToFront();
        findViewById(R.id.header_buttons).bringToFront();
        // INVISIBLE at release means the overlay was dropped over the trash. The view becomes
        // GONE, and its entry is flagged with overlay_remove instead of being removed, so that
        // tags and positions stay stable until uploadMedia drops flagged entries.
        if (view.getVisibility() == View.INVISIBLE) {
            view.setVisibility(View.GONE);
            for (int i = 0; i < overlays.size(); i++) {
                if (overlays.get(i).get("overlay_tag").equals("" + ((int) view.getTag()))) {
                    overlays.get(i).put("overlay_remove", "");
                    return;
                }
            }
        }
    }

    public void goBack(View view) {
        finish();
    }
    
    /**
     * Opens the text editor with the mention list, hiding the header buttons until the editor
     * saves or closes.
     */
    public void newText(View view) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        textDialog = new StoryTextDialog();
        findViewById(R.id.back_button).setVisibility(View.GONE);
        findViewById(R.id.header_buttons).setVisibility(View.GONE);
        textDialog.mentions = mentions;
        textDialog.setListener(new StoryTextDialog.OnTextSaveListener() {
            @Override
            public void onSave(final String text, final int textColor, final float fontSize, final int backgroundColor, final ArrayList<UserMention> mentions) {
                findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);
                final Analytics textView = createTextOverlay(text, textColor, backgroundColor, fontSize, 
                        hasBackground(backgroundColor), new Analytics(CameraPreviewMainActivity.this), mentions);
                textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                final ViewGroup frame = (FrameLayout) findViewById(R.id.frameContainer);
                frame.addView(textView);
                expandTouchArea(frame, textView, 30);
                overlayPositions.add(new OverlayPosition(0, 0));
                textView.setTag(overlays.size());
                final JSONArray array = toMentionJson(mentions);
                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        textDialog = new StoryTextDialog();
                        textView.getText();
                        Map<String, String> textOverlay = new HashMap<String, String>() {
                            {
                                put("overlay_rotation", "0");
                                put("overlay_type", "t");
                                put("overlay_width", "" + toPercentOfScreen(textView.getWidth(), true));
                                put("overlay_height", "" + toPercentOfScreen(textView.getHeight(), false));
                                put("overlay_x", "" + toPercentOfScreen(textView.getX(), true));
                                put("overlay_y", "" + toPercentOfScreen(textView.getY(), false));
                                put("overlay_color", Integer.toHexString(textColor).toUpperCase());
                                // A background colour of 0 means no background and is written as
                                // "00000000"; any other colour is stored as uppercase ARGB hex.
                                put("overlay_background", backgroundColor != 0 ? Integer.toHexString(backgroundColor).toUpperCase() : "00000000");
                                put("overlay_content", textView.getText().toString());
                                put("overlay_tag", "" + overlays.size());
                                put("overlay_mentions", array.toString());
                            }

                        };
                        overlays.add(textOverlay);
                    }
                });
            }

            @Override
            public void onFinish() {
                findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);
            }
        });
        textDialog.show(ft, "dialog");
    }
    
    public void newMention(View view) {
        showMentionSheet();
    }

    public void newSticker(View view){
        showStickerSheet();
    }
    
    @Override
    public void onRelease(Analytics view) {
        releaseOverlay(view);
    }

    /**
     * Reopens the editor on a text overlay that already exists. The overlay is hidden while
     * editing and, on save, is restyled in place, so its tag and list entry are reused.
     */
    @Override
    public void onTap(final Analytics view) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        textDialog = new StoryTextDialog();
        textDialog.mentions = mentions;
        CharSequence text = view.getText();
        int textColor = view.getTextColors().getDefaultColor();
        SpannedString spannedText = (SpannedString) text;
        // Only the span at the first character is checked, which is where createTextOverlay places
        // the single background span covering the whole text. When it is present, its colour is
        // the one handed to restoreState.
        RoundedBackgroundSpan[] spans = spannedText.getSpans(0, 1, RoundedBackgroundSpan.class);

        if (spans.length > 0){
            textColor = spans[0].getBackgroundColor();
        }

        Spanned s = spannedText;
        // The mentions are recovered from the PreviewTextSpans that addMentionSpans attached.
        PreviewTextSpan[] mentionSpan = s.getSpans(0, s.length(), PreviewTextSpan.class);
        ArrayList<UserMention> mentions = new ArrayList<>();
        for (PreviewTextSpan span:
                mentionSpan) {
            mentions.add((UserMention) span.mention);
        }
        view.setVisibility(View.GONE);
        findViewById(R.id.back_button).setVisibility(View.GONE);
        findViewById(R.id.header_buttons).setVisibility(View.GONE);
        findViewById(R.id.trash).setVisibility(View.GONE);
        findViewById(R.id.send_button).setVisibility(View.GONE);
        textDialog.restoreState(view.getText().toString(), textColor, (spans.length > 0), mentions);
        textDialog.setListener(new StoryTextDialog.OnTextSaveListener() {
            @Override
            public void onSave(String text, int textColor, float fontSize, int backgroundColor, ArrayList<UserMention> mentions) {
                // Spans are cleared from the editable text when there is one, before the same view
                // is styled again.
                if (view.getEditableText() != null) {
                    view.getEditableText().clearSpans();
                }
                // Passing view itself makes createTextOverlay restyle this overlay instead of
                // creating a new one, so its tag, position and touch handling stay the same.
                final Analytics newText = createTextOverlay(text, textColor, backgroundColor, fontSize,
                        hasBackground(backgroundColor), view, mentions);
                newText.setVisibility(View.VISIBLE);
                findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);
                findViewById(R.id.trash).setVisibility(View.GONE);
                findViewById(R.id.send_button).setVisibility(View.VISIBLE);
                Map<String, String> overlayStored = null;
                // The stored entry is found by tag. Only colour, background, content and mentions
                // are updated; geometry is refreshed later by uploadMedia.
                for (int j = 0; j < overlays.size(); j++) {
                    Map<String, String> oS = overlays.get(j);
                    if (overlays.get(j).get("overlay_tag").equals("" + ((int) view.getTag()))) {
                        overlayStored = overlays.get(j);
                        break;
                    }
                }
                final JSONArray array = toMentionJson(mentions);
                if (overlayStored != null) {
                    overlayStored.put("overlay_color", Integer.toHexString(textColor).toUpperCase());
                    overlayStored.put("overlay_background", hasBackground(backgroundColor) ? Integer.toHexString(backgroundColor).toUpperCase() : "00000000");
                    overlayStored.put("overlay_content", text);
                    overlayStored.put("overlay_mentions", array.toString());
                }
            }

            @Override
            public void onFinish() {
                view.setVisibility(View.VISIBLE);
                findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);
                findViewById(R.id.trash).setVisibility(View.GONE);
                findViewById(R.id.send_button).setVisibility(View.VISIBLE);
            }
        });
        textDialog.show(ft, "dialog");
    }

    /**
     * Serialises mentions inside the text, one object each with name, start, end, id and
     * isSingleMention false. Any exception is printed, and the objects built so far are returned.
     */
    public JSONArray toMentionJson(ArrayList<UserMention> mentions) {
        JSONArray array = new JSONArray();
        try {
            for (UserMention mention:
                 mentions) {
                JSONObject mentionObject = new JSONObject();
                mentionObject.put("name", mention.teamName);
                mentionObject.put("start", mention.start);
                mentionObject.put("end", mention.end);
                mentionObject.put("id", mention.id);
                mentionObject.put("isSingleMention", false);
                array.put(mentionObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    @Override
    public void onPositionChanged(float x, float y, Analytics view) {
        moveOverlay(x, y, view);
    }

    @Override
    public void onViewTapped(ScoreView view) {

    }

    @Override
    public void onViewMoved(float x, float y, ScoreView view) {
        moveOverlay(x, y, view);
    }

    @Override
    public void onViewReleased(ScoreView view) {
        releaseOverlay(view);
    }

    @Override
    public void onStickerClicked(StickerView view) {
    }

    @Override
    public void onStickerMoved(float x, float y, StickerView view) {
        moveOverlay(x, y, view);
    }

    @Override
    public void onStickerReleased(StickerView view) {
        releaseOverlay(view);
    }

    /**
     * Brings every overlay entry up to date from its live view, drops flagged and empty entries,
     * and returns the overlays together with the background description to the caller. The
     * activity then finishes.
     */
    public void uploadMedia(View v) {
        for (int i = 0; i < overlays.size(); i++) {
            Map<String, String> overlay = overlays.get(i);
            FrameLayout frame = (FrameLayout) findViewById(R.id.frameContainer);
            // Each entry's view is looked up by its tag, and scale and rotation are read through
            // the class matching overlay_type. Any type other than "s" or "t" is treated as a
            // sticker.
            View textView = findOverlayView(frame, Integer.parseInt(overlay.get("overlay_tag")));
            int[] viewPos = {0, 0};
            float rotationDegree = 0;
            float scaleFactor = 1;
            if ("s".equals(overlays.get(i).get("overlay_type"))) {
                ScoreView scoreView = (ScoreView) findOverlayView(frame, Integer.parseInt(overlay.get("overlay_tag")));
                scaleFactor = scoreView.getScaleFactor();
                rotationDegree = scoreView.getRotationDegree();
            } else if ("t".equals(overlays.get(i).get("overlay_type"))) {
                Analytics textOverlay = (Analytics) findOverlayView(frame, Integer.parseInt(overlay.get("overlay_tag")));
                scaleFactor = textOverlay.getScaleFactor();
                rotationDegree = textOverlay.getRotationDegree();
            } else {
                StickerView stickerView = (StickerView) findOverlayView(frame, Integer.parseInt(overlay.get("overlay_tag")));
                scaleFactor = stickerView.getScaleFactor();
                rotationDegree = stickerView.getRotationDegree();
            }

            // The width and height include the view's scale factor. For example, a 200 px wide
            // text at scale 1.5 on a 1080 px screen gives 300 × 100 / 1080 ≈ 27.78.
            double width = toPercentOfScreen(textView.getWidth() * scaleFactor, true);
            double height = toPercentOfScreen(textView.getHeight() * scaleFactor, false);
            String content = overlay.get("overlay_content");
            if (!overlays.get(i).containsKey("overlay_remove")) {
                // An entry that is not already flagged is flagged here when its scaled size is
                // zero or its content is empty.
                if (width == 0 || height == 0 || ("").equals(content)) {
                    overlays.get(i).put("overlay_remove", "");
                } else {
                    viewPos = new int[] {0, 0};
                    // The position is the view's on-screen top-left corner as a percentage of the
                    // screen, and the rotation is the view's own rotation in degrees.
                    textView.getLocationOnScreen(viewPos);
                    overlay.put("overlay_width", "" + width);
                    overlay.put("overlay_height", "" + height);
                    overlay.put("overlay_x", "" + toPercentOfScreen(viewPos[0], true));
                    overlay.put("overlay_y", "" + toPercentOfScreen(viewPos[1], false));
                    overlay.put("overlay_rotation", "" + rotationDegree);
                }
            }
        }
        // Flagged entries are removed from the end towards the start, so each removal leaves the
        // indexes still to be checked unchanged.
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).containsKey("overlay_remove")) {
                overlays.remove(i);
            }
        }

        JSONObject background = new JSONObject();
        try {
            // The background uses the same palette index as the selector. A gradient is sent as
            // its colour list in uppercase ARGB hex with the orientation name TR_BL; a solid
            // colour is sent as one hex value.
            int[] palette = StoryConstants.colorPalettes[paletteIndex % StoryConstants.colorPalettes.length];
            if(palette.length > 1){
                // Gradient
                background.put("type", "gradient");
                JSONArray paletteJSONArray = new JSONArray();

                for(int i=0; i<palette.length; ++i){
                    paletteJSONArray.put(Integer.toHexString(palette[i]).toUpperCase());
                }
                background.put("colors", paletteJSONArray);
                background.put("direction", GradientDrawable.Orientation.TR_BL.toString());
            }
            else{
                // Solid
                background.put("type", "solid");
                background.put("color", "" + Integer.toHexString(palette[0]).toUpperCase());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent res = new Intent();
        // With no photo, the result type is "text"; otherwise it is "image" with the path
        // attached.
        if (photoPath == null) {
            res.putExtra("type", "text");
        } else {
            res.putExtra("mediaPath", photoPath);
            res.putExtra("type", "image");
        }
        // Entry order follows the stacking order kept by moveOverlay.
        // The entries are anonymous HashMap subclasses holding this activity, so plain copies are
        // sent.
        ArrayList<HashMap<String, String>> overlaysCopy = new ArrayList<>();
        for (Map<String, String> overlay : overlays) {
            overlaysCopy.add(new HashMap<>(overlay));
        }
        // The overlays are sent as a Serializable list of maps, and the background is sent as a
        // JSON string.
        res.putExtra("overlays", (Serializable) overlaysCopy);
        res.putExtra("background", background.toString());
        setResult(RESULT_OK, res);
        finish();
    }

    /**
     * Zero is fully transparent, so it means the text has no background; any other value, even one
     * with zero alpha, counts as a background.
     */
    private boolean hasBackground(int backgroundColor) {
        return backgroundColor != 0;
    }
}
