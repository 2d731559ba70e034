/*
 * Shows a league's stories full screen, one at a time, starting from the JSON list and position
 * passed in the intent, and returns the possibly changed list to the caller when closed. showStory
 * reads stories[storyIndex], draws its overlays, background and swipe link, and starts image,
 * video or text playback. The FrameTicker then drives the per-story progress bars through onTick,
 * gated by progressState, until the story advances. Taps and flings move storyIndex through
 * nextStory and previousStory, which also fetch the next page near the end. Liking, reporting,
 * deleting and sharing pause playback, and their dialogs or callbacks resume it.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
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
import android.widget.ImageView;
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
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareStoryContent;
import com.facebook.share.model.ShareVideo;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.stories.BlurShape;
import com.torverex.fantamaster.stories.FrameTicker;
import com.torverex.fantamaster.stories.OverlayTextView;
import com.torverex.fantamaster.stories.RoundedBackgroundSpan;
import com.torverex.fantamaster.stories.ScoreView;
import com.torverex.fantamaster.stories.StickerView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

/**
 * The activity is its own surface callback, gesture listener and ticker listener, so the video
 * surface, touch handling and progress updates all call back into the state shared here.
 */
public class PreviewMediaActivity extends AppCompatActivity implements SurfaceHolder.Callback, GestureDetector.OnGestureListener, FrameTicker.TickListener {

	private SurfaceView surfaceView;
	/**
	 * Recreated for every video story in showStory. It is null before the first video and after
	 * releasePlayer or onDestroy.
	 */
	private MediaPlayer mediaPlayer = null;
	private Drawable likeBackground;
	private GestureDetectorCompat gestureDetector;
	/**
	 * Set by onLongPress so that the next ACTION_UP seen in onTouchEvent resumes playback.
	 */
	private Boolean longPressed = false;
	/**
	 * Package-visible so DeleteCallback can replace it. It grows as loadMoreStories pages arrive
	 * and is what finishWithResult hands back.
	 */
	JSONArray stories;
	/**
	 * Index into stories of the story on screen; the progress bars are tagged with the same
	 * indexes.
	 */
	private int storyIndex;
	private FrameTicker storyProgress;
	private LinearLayout progressLayout;
	private ProgressBar currentProgressBar, videoProgress;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Records each rendered overlay; its size sets how many "tagN" views renderOverlays removes
	 * before drawing the next story's overlays.
	 */
	private List<Map<String, String>> overlayViews = new ArrayList<>();
	private String logTag = "PREVIEW_MEDIA_ACTIVITY";
	private ImageButton likeButton;
	private Drawable heartDrawable, heartDrawableBack;
	private JSONObject currentStory;
	String storyType;
	private String contentUrl;
	/**
	 * Whether the session user is among the current story's reactions; onLike sends its negation.
	 */
	private Boolean liked;
	private long ownerId;
	Long leagueId;
	/**
	 * Link opened by the swipe button or an upward fling; null when the current story has none.
	 */
	private String swipeUrl = "";
	Dialog progressDialog;
	Integer currentStoryId;
	/**
	 * Sent back as the "shouldReload" extra; set after a successful like or deletion.
	 */
	boolean shouldReload = false;
	/**
	 * Checked by navigation and share callbacks so that none of them act after onDestroy.
	 */
	boolean destroyed = false;
	/**
	 * Pending prefetch of the next video. It is cancelled when a video story starts so it does not
	 * compete with the new playback.
	 */
	RequestHandle prefetchTask = null;
	/**
	 * Cache listener of the video being played, kept so resetPlayer can unregister it.
	 */
	private com.danikula.videocache.CacheListener cacheListener = null;
	/**
	 * 1 while a story is loading and 0 once its media is ready. onTick does nothing unless it is
	 * 0, so stray ticks cannot move bars or advance during a switch.
	 */
	final AtomicInteger progressState = new AtomicInteger(1);
	/**
	 * The loading drawable stands in while loading, for empty URIs and on failure, and results are
	 * cached in memory and on disk. videoOptions does the same for profile pictures using the
	 * player drawable.
	 */
	private static final com.nostra13.universalimageloader.core.DisplayImageOptions loadingOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(R.drawable.stories_preview_loading).showImageForEmptyUri(R.drawable.stories_preview_loading).showImageOnFail(R.drawable.stories_preview_loading).cacheInMemory(true).cacheOnDisk(true).build();
	private static final com.nostra13.universalimageloader.core.DisplayImageOptions videoOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(R.drawable.player).showImageForEmptyUri(R.drawable.player).showImageOnFail(R.drawable.player).cacheInMemory(true).cacheOnDisk(true).build();
	/**
	 * loadingStories prevents overlapping page requests; reachedEnd stops paging once a page comes
	 * back empty.
	 */
	private boolean loadingStories = false;
	private boolean reachedEnd = false;

	/**
	 * Underlines each mention's [start, end) range, skipping any whose end lies past the text,
	 * e.g. end 12 on an 11-character text. A mention flagged isSingleMention instead paints the
	 * whole text with a three-stop gradient shader as wide as the measured text, and the remaining
	 * mentions are not processed.
	 */
	private void applyMentionSpans(JSONObject json, Spannable spannable, OverlayTextView txtOverlay) throws JSONException
	{
		JSONArray mentions = json.getJSONArray("overlay_mentions");
		for (int i = 0; i < mentions.length(); i++) {
			JSONObject mention = mentions.getJSONObject(i);
			if (!mention.isNull("isSingleMention") && mention.getBoolean("isSingleMention")) {
				Shader textShader = new LinearGradient(0, 0, txtOverlay.getPaint().measureText(txtOverlay.getText().toString()), txtOverlay.getTextSize(),
						new int[]{Color.parseColor("#090c65"), Color.parseColor("#00ed96"), Color.parseColor("#090c65")},
						null, Shader.TileMode.CLAMP);
				txtOverlay.getPaint().setShader(textShader);
				return;
			}
			int start = mention.getInt("start");
			int end = mention.getInt("end");
			if (spannable.length() >= end) {
				spannable.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Adds a page of stories from a loadMoreStories response. Each new story gets a progress bar
	 * tagged with the index it will have in stories and is then appended, so tags keep matching
	 * indexes for onTick and showStory. Example: with 10 stories loaded, the new bars get tags 10,
	 * 11 and so on. An empty page sets reachedEnd so no further pages are requested.
	 */
	private void appendStoryBars(JSONObject response) {
		try {
			JSONArray newStories = response.getJSONArray("stories");
			int newStoriesLength = newStories.length();
			if (newStoriesLength == 0) {
				reachedEnd = true;
				return;
			}
			int padding = DimensionUtils.dpToPx(1);
			for (int i = 0; i < newStoriesLength; i++) {
				ProgressBar progressBar = new ProgressBar(this, null, R.style.Widget_AppCompat_ProgressBar_Horizontal);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.weight = 1;
				lp.rightMargin = i == newStoriesLength - 1 ? 0 : padding;
				lp.leftMargin = padding;
				progressBar.setLayoutParams(lp);
				progressBar.setMax(100);
				progressBar.setProgress(i < storyIndex ? 100 : 0);
				progressBar.setBackgroundColor(Color.TRANSPARENT);
				progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_stories));
				// Read before the put below, so the tag equals the new story's index.
				progressBar.setTag(stories.length());
				progressLayout.addView(progressBar);
				stories.put(response.getJSONArray("stories").getJSONObject(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the current list under a key for this league, wrapped as {"stories": [...]}. The write
	 * is asynchronous and its outcome is only logged. It is called after deletions and likes so
	 * the cache follows local changes.
	 */
	public void cacheStories() {
		try {
			JSONObject leagueStories = new JSONObject();
			leagueStories.put("stories", stories);
			cache.CacheManager.putAsync("league_stories_id" + leagueId,
					leagueStories.toString(),
					new cache.CacheWriteCallback() {
						@Override
						public void onSuccess() {
							Log.d("Stories", "Cached stories");
						}

						@Override
						public void onFailure(Exception ex) {
							Log.d("Stories", "Failed caching stories: " + ex.getMessage());
						}
					});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Binds the swipe button and sets swipeUrl from the story's "swipe" field, labelling the
	 * button with "swipe_text" or with "Altro..." when that is absent. Without a link, swipeUrl
	 * becomes null so openSwipeUrl and the upward fling do nothing. A malformed field hides the
	 * button.
	 */
	private void setupSwipeLink (JSONObject story) {
		View swipe = findViewById(R.id.swipeWeb);
		swipe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSwipeUrl();
			}
		});

		try {
			if (!story.isNull("swipe")) {
				swipeUrl = story.getString("swipe");

				TextView label = swipe.findViewById(R.id.label);

				if (!story.isNull("swipe_text")) {
					label.setText(story.getString("swipe_text"));
				} else {
					label.setText("Altro...");
				}

				swipe.setVisibility(View.VISIBLE);
			} else {
				swipeUrl = null;
				swipe.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			swipe.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks only at the first mention: true when it carries isSingleMention set to true. An empty
	 * array gives false; a missing "overlay_mentions" key throws.
	 */
	private boolean hasSingleMention(JSONObject json) throws JSONException
	{
		JSONArray mentions = json.getJSONArray("overlay_mentions");
		if (mentions.length() > 0) {
			JSONObject mention = mentions.getJSONObject(0);
			if (!mention.isNull("isSingleMention") && mention.getBoolean("isSingleMention")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a copy of original with the app logo drawn flush in its bottom-right corner. For a
	 * 1080x1920 image and a 200x100 logo, the logo starts at (880, 1820).
	 */
	private Bitmap addLogoWatermark(Bitmap original) {
		int width = original.getWidth();
		int height = original.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height, original.getConfig());
		Canvas canvas = new Canvas(result);

		canvas.drawBitmap(original, 0, 0, null);

		Bitmap watermark = BitmapFactory.decodeResource(this.getResources(), R.drawable.video_logo);
		canvas.drawBitmap(watermark, width - watermark.getWidth(), height - watermark.getHeight(), null);

		return result;
	}

	/**
	 * Builds a new array without the element at indexToRemove, keeping the others in order: [a, b,
	 * c] with index 1 gives [a, c]. Any index outside 0..length-1, including every index on an
	 * empty array, throws IndexOutOfBoundsException.
	 */
	public static JSONArray removeStory(JSONArray jArray, int indexToRemove) throws JSONException {
		if (indexToRemove >= 0 && indexToRemove <= jArray.length()-1) {
			JSONArray newJsonArray = new JSONArray();
			for (int i  = 0, count = jArray.length(); i < count; i++) {
				if (i != indexToRemove) {
					newJsonArray.put(jArray.get(i));
				 }
			}
			return newJsonArray;
		}
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Stops and frees the player and hides its surface. A repeated call does nothing because the
	 * field is nulled.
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
	 * Goes through finishWithResult so the caller still receives the reload flag and the updated
	 * list.
	 */
	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 28 and later the window is made titleless and fullscreen, and may draw into the
		// short-edge display cutout. requestWindowFeature has to run before setContentView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		setContentView(R.layout.activity_preview_media);
		videoProgress = findViewById(R.id.progressVideo);
		gestureDetector = new GestureDetectorCompat(this, this);
		// This screen size feeds onSingleTapUp; overlay and video sizing read the real display
		// metrics separately.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
		hideSystemUi();

		Intent intent = getIntent();
		// Expected extras are "stories" as a JSON array string, "position" as the starting index
		// (default 0) and "leagueID" (default 0). Without the stories string there is nothing to
		// show, so the activity closes.
		String storiesInformation = intent.getStringExtra("stories");
		storyIndex = intent.getIntExtra("position", 0);
		leagueId = intent.getLongExtra("leagueID", 0);


		if (storiesInformation == null) {
			finish();
			return;
		}

		this.likeButton = findViewById(R.id.like_button);
		heartDrawable =  ContextCompat.getDrawable(this, R.drawable.heart_view);
		heartDrawableBack =  ContextCompat.getDrawable(this, R.drawable.heart_view);
		// The like button's gradient runs from pale gray to red; showStory and onLike rebuild it
		// to show the liked state.
		int[] colors = {ContextCompat.getColor(this, R.color.palegray), ContextCompat.getColor(this, R.color.red)};
		this.likeBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		BlurShape heartShape = new BlurShape(this, heartDrawable, heartDrawableBack, likeBackground, 7);
		ShapeDrawable heartButtonBackground = new ShapeDrawable(heartShape);
		this.likeButton.setBackground(heartButtonBackground);

		ImageButton shareButton = findViewById(R.id.share_button);

		Drawable shareButtonDrawable = ContextCompat.getDrawable(this, R.drawable.share_drawable);
		Drawable shareButtonDrawableBack = ContextCompat.getDrawable(this, R.drawable.share_drawable);
		// Both colors are pale gray, giving a flat background that the share, more and close
		// buttons all reuse.
		int[] shareButtonColor = {ContextCompat.getColor(this, R.color.palegray), ContextCompat.getColor(this, R.color.palegray)};
		GradientDrawable shareBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shareButtonColor);
		BlurShape shareShape = new BlurShape(this, shareButtonDrawable, shareButtonDrawableBack, shareBackground, 4);
		ShapeDrawable shareButtonBackground = new ShapeDrawable(shareShape);
		shareButton.setBackground(shareButtonBackground);

		ImageButton moreButton = findViewById(R.id.threeDots);

		Drawable morePointsButtonDrawable = ContextCompat.getDrawable(this, R.drawable.more_drawable);
		Drawable morePointsButtonDrawableBack = ContextCompat.getDrawable(this, R.drawable.more_drawable);
		BlurShape morePointsShape = new BlurShape(this, morePointsButtonDrawable, morePointsButtonDrawableBack, shareBackground, 4);
		ShapeDrawable morePointsButtonBackground = new ShapeDrawable(morePointsShape);
		moreButton.setBackground(morePointsButtonBackground);

		ImageButton backButton = findViewById(R.id.back_button);

		Drawable closeDrawable = ContextCompat.getDrawable(this, R.drawable.close_drawable);
		Drawable closeDrawableBack = ContextCompat.getDrawable(this, R.drawable.close_drawable);
		BlurShape closeShape = new BlurShape(this, closeDrawable, closeDrawableBack, shareBackground, 4);
		ShapeDrawable backButtonBackground = new ShapeDrawable(closeShape);
		backButton.setBackground(backButtonBackground);

		TextView likeCountView = findViewById(R.id.likes_count);
		likeCountView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

		try {
			// Starting on one of the last two stories of a list longer than two fetches the next
			// page at once, because nextStory only triggers at exactly length-2. With 10 stories,
			// position 8 or 9 loads more.
			stories = new JSONArray(storiesInformation);
			if (stories.length() > 2 && stories.length() - 2 <= storyIndex) {
				loadMoreStories();
			}
			progressLayout = findViewById(R.id.progress_layout);
			int statusBarHeight = 0;
			// The status bar height comes from the platform dimen resource when present, so the
			// bars sit below it with a 10 dp gap.
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}
			LinearLayout.LayoutParams stories_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(5));
			stories_lp.setMargins(0, statusBarHeight + DimensionUtils.dpToPx(10), 0, DimensionUtils.dpToPx(10));
			progressLayout.setLayoutParams(stories_lp);
			// The ticker must exist before showStory, which starts it. A parse failure or any
			// other exception in this block closes the activity.
			storyProgress = new FrameTicker();
			storyProgress.setTickListener(this);
			showStory(true);
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * Converts a percentage into pixels of the real display, system bars included: 25 percent of a
	 * 1080-pixel width gives 270.0. renderOverlays reads every overlay size and position as such a
	 * percentage.
	 */
	private double percentOfScreen(double percent, boolean width) {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

		int screenHeight = metrics.heightPixels;
		int screenWidth = metrics.widthPixels;

		return ((width ? screenWidth : screenHeight) * percent) / 100;
	}

	/**
	 * Rebuilds the overlay layer for one story. Views of the previous story are removed by their
	 * "tagN" tags. Each overlay's percentage geometry is then turned into pixels, and an image
	 * sticker ("i"), score board ("s") or text ("t") view is added hidden and sized in a posted
	 * runnable once attached. An exception stops the remaining overlays and is only logged.
	 */
	private void renderOverlays(JSONObject currentStory) {
		try {

			FrameLayout frameLayout = findViewById(R.id.frameContainer);
			//clean all previous views
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// Tags restart at "tag0" for every story and overlayViews only grows, so this loop
			// reaches every tag that can still be on screen.
			for (int j = 0; j < overlayViews.size(); j++) {
				frameLayout.removeView(frameLayout.findViewWithTag("tag" + j));
			}

			if (!currentStory.isNull("overlays")) {
				JSONArray overlays = currentStory.getJSONArray("overlays");
				for (int i = 0; i < overlays.length(); i++) {
					// Copied into a final variable so the anonymous map initialisers and runnables
					// can capture it.
					final int overlayIndex = i;
					JSONObject overlay = overlays.getJSONObject(i);
					String type = overlay.getString("type");
					int overlay_rotation = overlay.getInt("overlay_rotation");

					final double overlay_width = percentOfScreen(overlay.getDouble("overlay_width"), true);
					final double overlay_height = percentOfScreen(overlay.getDouble("overlay_height"), false);

					final double overlay_x = percentOfScreen(overlay.getDouble("overlay_x"), true);
					final double overlay_y = percentOfScreen(overlay.getDouble("overlay_y"), false);


					if ("i".equals(type)) {
						String content = overlay.getString("overlay_content");

						StickerView stickerView = new StickerView(this, content, null, false);
						final HashMap<String, String> stickerHash = new HashMap<String, String>() {
							{
								put("overlay_rotation", "" + overlay_rotation);
								put("overlay_type", "t");
								put("overlay_width", "" + overlay_width);
								put("overlay_height", "" + overlay_height);
								put("overlay_x", "" + overlay_x);
								put("overlay_y", "" + overlay_y);
								put("overlay_content", content);
								put("overlay_tag", "tag" + overlayIndex);
							}
						};
						overlayViews.add(stickerHash);
						stickerView.setVisibility(View.GONE);
						stickerView.setTag("tag" + i);

						frameLayout.addView(stickerView);

						// Each overlay type pivots at its top-left corner, so the rotation turns
						// the view around its positioned corner rather than its centre.
						stickerView.setPivotX(0);
						stickerView.setPivotY(0);
						stickerView.setRotationDegree(overlay_rotation);

						stickerView.post(new Runnable() {

							@Override
							public void run() {
								// Stickers stay square, using the smaller side: a 300x200 pixel
								// box gives a 200x200 sticker at the box's top-left.
								int size = (int) Math.min(overlay_width, overlay_height);

								FrameLayout.LayoutParams item = new FrameLayout.LayoutParams(size, size);
								item.leftMargin = (int) overlay_x;
								item.topMargin = (int) overlay_y;
								stickerView.setLayoutParams(item);
								stickerView.setStickerSize(size);
								stickerView.setVisibility(View.VISIBLE);
							}
						});
					}

					if ("s".equals(type)) {
						String scoreData = overlay.getString("overlay_content");
						final JSONObject scoreJSON = new JSONObject(scoreData);
						// Missing score fields default to empty strings, and missing logo colors
						// to a black primary and a white secondary, so an incomplete score still
						// renders.
						String homeTeam = scoreJSON.isNull("team_home") ? "" : scoreJSON.getString("team_home");
						String awayTeam = scoreJSON.isNull("team_away") ? "" : scoreJSON.getString("team_away");
						String homeScore = scoreJSON.isNull("score_home") ? "" : scoreJSON.getString("score_home");
						String awayScore = scoreJSON.isNull("score_away") ? "" : scoreJSON.getString("score_away");

						JSONObject homeLogo = scoreJSON.isNull("logo_home") ? new JSONObject() : scoreJSON.getJSONObject("logo_home");
						JSONObject awayLogo = scoreJSON.isNull("logo_away") ? new JSONObject() : scoreJSON.getJSONObject("logo_away");
						final String home_logo_url = homeLogo.isNull("logo_url") ? "" : homeLogo.getString("logo_url");
						String homePrimaryColor = homeLogo.isNull("primary_color") ? "000000" : homeLogo.getString("primary_color");
						String homeSecondaryColor = homeLogo.isNull("secondary_color") ? "FFFFFF" : homeLogo.getString("secondary_color");

						String away_logo_url = awayLogo.isNull("logo_url") ? "" : awayLogo.getString("logo_url");
						String awayPrimaryColor = awayLogo.isNull("primary_color") ? "000000" : awayLogo.getString("primary_color");
						String awaySecondaryColor = awayLogo.isNull("secondary_color") ? "FFFFFF" : awayLogo.getString("secondary_color");

						ScoreView scoreView = new ScoreView(this, homeTeam, awayTeam, home_logo_url, away_logo_url, homePrimaryColor, homeSecondaryColor, awayPrimaryColor, awaySecondaryColor, homeScore, awayScore, false);
						final HashMap<String, String> stringHashMap = new HashMap<String, String>() {
							{
								put("overlay_rotation", "" + overlay_rotation);
								put("overlay_type", "t");
								put("overlay_width", "" + overlay_width);
								put("overlay_height", "" + overlay_height);
								put("overlay_x", "" + overlay_x);
								put("overlay_y", "" + overlay_y);
								put("overlay_content", scoreData);
								put("overlay_tag", "tag" + overlayIndex);
							}
						};
						overlayViews.add(stringHashMap);
						scoreView.setVisibility(View.GONE);
						scoreView.setTag("tag" + i);

						frameLayout.addView(scoreView);

						//Set pivot points, i.e. anchor points for the rotation
						scoreView.setPivotX(0);
						scoreView.setPivotY(0);
						scoreView.setRotationDegree(overlay_rotation);

						scoreView.post(new Runnable() {
							@Override
							public void run() {
								// The score board fills the whole box, and its logos use the box
								// height as their size.
								FrameLayout.LayoutParams item = new FrameLayout.LayoutParams((int) overlay_width, (int) overlay_height);
								item.leftMargin = (int) overlay_x;
								item.topMargin = (int) overlay_y;
								scoreView.setLayoutParams(item);

								scoreView.setImageSize((int) overlay_height);
								scoreView.setVisibility(View.VISIBLE);
							}
						});

					}

					if ("t".equals(type)) {
						final String input = overlay.getString("overlay_content");
						String backgroundString = overlay.getString("overlay_background");
						// Colors arrive as hex without '#', so it is prefixed before parsing. A
						// background written as "00000000" in any letter case is fully
						// transparent, and no background box is drawn for it.
						final int backgroundColor = Color.parseColor("#" + backgroundString);
						final int textColor = Color.parseColor("#" + overlay.getString("overlay_color"));

						final boolean showBackground = !"00000000".contentEquals(backgroundString.toUpperCase());

						// First styling pass. Text, colors and 8 dp padding are applied so fitText
						// can find a font size for the box less 16 dp of width; that size is kept
						// and passed to the second fit after layout.
						OverlayTextView txtOverlay = styleTextOverlay(input, textColor, backgroundColor, 800f, showBackground, new OverlayTextView(this));

						final float optimalFontSize = txtOverlay.fitText((float) (overlay_width - DimensionUtils.dpToPx(16)), (float) overlay_height, true, 0f);

						final HashMap<String, String> overlayHashString = new HashMap<String, String>() {
							{
								put("overlay_rotation", "" + overlay_rotation);
								put("overlay_type", "t");
								put("overlay_width", "" + overlay_width);
								put("overlay_height", "" + overlay_height);
								put("overlay_x", "" + overlay_x);
								put("overlay_y", "" + overlay_y);
								put("overlay_color", "" + textColor);
								put("overlay_background", "" + backgroundColor);
								put("overlay_content", input);
								put("overlay_tag", "tag" + overlayIndex);
							}
						};

						overlayViews.add(overlayHashString);
						txtOverlay.setVisibility(View.GONE);
						txtOverlay.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
						txtOverlay.setTag("tag" + i);
						Typeface typeface = MyApplication.getTypeface("AkrobatBold");
						txtOverlay.setTypeface(typeface);

						frameLayout.addView(txtOverlay);

						// Runs after the view is attached, so measure can report the natural text
						// width used for padding and refitting.
						txtOverlay.post(new Runnable() {
							@Override
							public void run() {
								try {
									txtOverlay.measure(0, 0);
									final boolean showHighlight = hasSingleMention(overlay);

									int textViewWidth = txtOverlay.getMeasuredWidth();
									// Padding centres the text in the box but is at least 8 dp,
									// and the shadow radius grows with it from a floor of 5 dp.
									// Example, assuming dpToPx gives 48, 24 and 15 pixels for 16,
									// 8 and 5 dp: a box of 600 and text of 400 give padding
									// (600-400-48)/2 = 76 and radius max(15, 15*76/24) = 47.5.
									double maxPadding = Math.max((overlay_width - textViewWidth - DimensionUtils.dpToPx(16)) / 2, DimensionUtils.dpToPx(8));
									double maxShadowRadius = DimensionUtils.dpToPx(5);
									double textPadding = maxPadding;
									double shadowRadius = Math.max(DimensionUtils.dpToPx(5), (maxShadowRadius * maxPadding) / DimensionUtils.dpToPx(8));

									// Plain text gets only the mention styling. A background color
									// or a single-mention highlight wraps the whole text in a
									// rounded span, which is white for the highlight.
									if (!showBackground && !showHighlight) {
										SpannableString out = new SpannableString(input);
										applyMentionSpans(overlay, out, txtOverlay);
										txtOverlay.setTextColor(textColor);
										txtOverlay.setText(out);
									} else {
										RoundedBackgroundSpan highlightSpan = new RoundedBackgroundSpan(showHighlight ? Color.WHITE : backgroundColor, (float) textPadding, (float) shadowRadius);
										Spannable spannable = new SpannableString(input);
										spannable.setSpan(highlightSpan, 0, input.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										applyMentionSpans(overlay, spannable, txtOverlay);
										txtOverlay.setText(spannable);
									}
									txtOverlay.setShadowLayer((int) shadowRadius, 0f, 0f, 0);
									txtOverlay.setPadding((int) textPadding, 0, (int) textPadding, 0);
									FrameLayout.LayoutParams item = new FrameLayout.LayoutParams((int) overlay_width, (int) overlay_height);
									item.leftMargin = (int) overlay_x;
									item.topMargin = (int) overlay_y;
									txtOverlay.setLayoutParams(item);
									txtOverlay.setPivotX(0);
									txtOverlay.setPivotY(0);

									txtOverlay.setRotation(overlay_rotation);

									// Positive when the text plus a 10 dp margin is wider than the
									// box. With box 600, text 620 and 10 dp as 30 pixels it is 50,
									// so the text is refitted into 600 - 30 - 50 = 520 pixels.
									double textWillBeWider = textViewWidth + DimensionUtils.dpToPx(10) - overlay_width;
									if (textWillBeWider > 0) {
										txtOverlay.fitText((int) (overlay_width - DimensionUtils.dpToPx(10) - textWillBeWider), (float) overlay_height, false, optimalFontSize);
									}
									txtOverlay.setVisibility(View.VISIBLE);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Applies the first-pass styling to a text overlay: hardware layer, no resizing, colors, the
	 * optional rounded background span, the bold typeface, a transparent shadow layer and 8 dp
	 * side padding. The view is returned invisible, and renderOverlays reveals it only after the
	 * final layout.
	 */
	private OverlayTextView styleTextOverlay(String input, int textColor, int backgroundColor, float scale, boolean showBackground, OverlayTextView txtOverlay)
	{
		try {
			txtOverlay.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		txtOverlay.setCanResize(false);

		int padding = DimensionUtils.dpToPx(8);
		int shadowRadius = DimensionUtils.dpToPx(5);
		if (showBackground) {
			RoundedBackgroundSpan highlightSpan = new RoundedBackgroundSpan(backgroundColor, padding, shadowRadius);
			Spannable highlightedText = new SpannableString(input);
			highlightedText.setSpan(highlightSpan, 0, input.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtOverlay.setText(highlightedText);
			txtOverlay.setTextColor(textColor);
		} else {
			txtOverlay.setTextColor(textColor);
			txtOverlay.setText(input);
		}

		Typeface typeface = MyApplication.getTypeface("AkrobatBold");
		txtOverlay.setTypeface(typeface);

		txtOverlay.setShadowLayer(shadowRadius, 0f, 0f, 0);
		txtOverlay.setPadding(padding, 0, padding, 0);
		txtOverlay.setVisibility(View.INVISIBLE);
		return txtOverlay;
	}

	/**
	 * Does nothing when the current story has no link; otherwise it hands the URL to whatever app
	 * handles ACTION_VIEW.
	 */
	private void openSwipeUrl () {
		if (swipeUrl != null) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(swipeUrl));
			startActivity(browserIntent);
		}
	}

	/**
	 * Advances one story. progressState goes back to 1 first so ticks from the old story cannot
	 * move the new bars. Reaching the second-to-last story requests the next page unless one is
	 * loading or the end was reached: with 10 stories, moving to index 8 loads. Past the last
	 * story the viewer closes with its result.
	 */
	private void nextStory() {
		progressState.set(1);
		storyIndex += 1;

		if (stories.length()-2 == storyIndex && !reachedEnd && !loadingStories) {
			loadMoreStories();
		}

		// storyType still holds the story being left, so the player is reset only when leaving a
		// story that is not an image.
		if (!"i".equals(storyType)) {
			resetPlayer();
		}

		if (storyIndex < stories.length()) {
			showStory(false);
		} else {
			finishWithResult();
		}
	}

	/**
	 * Steps back one story. At the first story the index is restored and that story is shown again
	 * from the start.
	 */
	private void previousStory() {
		storyIndex -= 1;
		if (!"i".equals(storyType)) {
			resetPlayer();
		}
		if (storyIndex >= 0) {
			showStory(false);
		} else {
			storyIndex += 1;

			showStory(false);
		}
	}

	/**
	 * Requests the page after the last loaded story, identified by its "id" (0 when the list is
	 * empty or the id is missing). Success with HTTP 200 appends the page through appendStoryBars.
	 * Failure only clears the loading flag, so a later nextStory can try again.
	 */
	private void loadMoreStories() {
		loadingStories = true;
		int lastId = 0;
		try {
			lastId = stories.getJSONObject(stories.length()-1).getInt("id");
		} catch (Exception ignored) {
		}
		ApiClient.getLeagueStoriesPage(leagueId, lastId, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				loadingStories = false;

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (isDestroyed()) return;
				loadingStories = false;
				if (statusCode == HttpURLConnection.HTTP_OK) {
					appendStoryBars(response);
				}
			}
		});
	}


	/**
	 * Freezes the ticker and, for video stories, the player; resumeStory undoes both. Used by long
	 * press, onPause, the options dialog and sharing.
	 */
	private void pauseStory() {
		// Pause progress
		if (storyProgress != null) {
			storyProgress.pause();
		}

		// Pause video player
		if ("v".equalsIgnoreCase(storyType) && mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Releases the player, then returns RESULT_OK with "shouldReload" and the current stories
	 * JSON. That JSON includes loaded pages, deletions and updated reactions.
	 */
	final void finishWithResult() {
		this.releasePlayer();
		Intent returnIntent = new Intent();
		returnIntent.putExtra("shouldReload", shouldReload);
		returnIntent.putExtra("stories", stories.toString());
		setResult(RESULT_OK, returnIntent);
		this.finish();
		overridePendingTransition(R.anim.stories_anim, R.anim.stories_anim);
	}

	/**
	 * Warms caches for the story after the current one. A video is fetched once through the
	 * caching proxy URL so the proxy stores it; the body is discarded, and the handle is kept so a
	 * starting video can cancel it. An image other than the shared default content is loaded into
	 * the image loader's caches. Failures are only logged.
	 */
	private void prefetchNextStory() {
		try {
			boolean hasNextStory = stories.length() > storyIndex + 1;
			if (hasNextStory) {
				JSONObject nextStory = stories.getJSONObject(storyIndex + 1);
				String nextStoryType = nextStory.getString("type");
				String nextContentUrl = nextStory.getString("content_url");
				if ("v".equals(nextStoryType)) {
					com.danikula.videocache.HttpProxyCacheServer proxy = MyApplication.getProxy(this);
					String newPath = proxy.getProxyUrl(nextContentUrl);
					AsyncHttpClient client = new AsyncHttpClient();
					prefetchTask = client.get(newPath, new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {

						}

						@Override
						public void onRetry(int retryNo) {

						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
							Log.i(logTag, "fail prefetch video");
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
						}
					});
				} else if (!nextContentUrl.equalsIgnoreCase(ApiClient.getFileUrl("stories/default_content.png"))){
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(nextContentUrl, loadingOptions, null);
				}
			}
		} catch (Exception e){
			Log.i("Proxy:: ", e.toString());
		}

	}

	/**
	 * Enters sticky immersive mode. The listener reapplies the flags whenever the system clears
	 * the fullscreen bit, for example after the user reveals the bars.
	 */
	private void hideSystemUi() {
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		// Hide the system bars again whenever they become visible.
		final View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							decorView.setSystemUiVisibility(uiOptions);
						}
					}
				});
	}

	/**
	 * Paints the story frame from its "background". "solid" uses one hex color; "gradient" builds
	 * a GradientDrawable from a hex color list and a direction that must name an Orientation
	 * constant such as "TOP_BOTTOM". No background, or any parse error, gives bluegrey, and an
	 * unknown type leaves the previous background.
	 */
	private void setStoryBackground(JSONObject currentStory) {
		FrameLayout frameLayout = findViewById(R.id.frameContainer);
		try {
			if (!currentStory.isNull("background")) {
				JSONObject backgroundObject = currentStory.getJSONObject("background");
				String backgroundType = backgroundObject.getString("type");

				if ("solid".equals(backgroundType)) {
					frameLayout.setBackgroundColor(Color.parseColor("#" + backgroundObject.getString("color")));
				} else if ("gradient".equals(backgroundType)) {
					JSONArray colors = backgroundObject.getJSONArray("colors");
					String direction = backgroundObject.getString("direction");
					int[] gradientColors = new int[colors.length()];
					for (int i = 0; i<colors.length(); i++) {
						gradientColors[i] = Color.parseColor("#" + colors.getString(i));
					}
					GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.valueOf(direction), gradientColors);
					frameLayout.setBackground(grad);
				}
			} else {
				frameLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.bluegrey));
			}

		} catch (Exception e) {
			frameLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.bluegrey));
		}
	}

	/**
	 * Detaches the playing video from the cache so its completion no longer triggers a prefetch.
	 * It also returns the player to its idle state with the surface hidden; showStory then
	 * releases it and builds a new player for the next video.
	 */
	final void resetPlayer() {
		if (cacheListener != null) {
			MyApplication.getProxy(this).unregisterCacheListener(cacheListener);
			cacheListener = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			surfaceView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onTick(final int timeMillis, final int totalMillis) {
		if (totalMillis < timeMillis) return;
		if (progressState.get() == 0) {
			runOnUiThread(new Runnable() {
			@Override
			public void run() {
					// Every bar is reconciled. The current one shows the video position or the
					// timer percentage, earlier ones are forced full and later ones empty.
					// Example: a timer at 2500 of 10000 gives 25, and a video at 6000 of 15000 ms
					// gives 40.
					for (int i = 0; i < stories.length(); i++) {
						ProgressBar pb = progressLayout.findViewWithTag(i);
						if (pb == null) continue;
						if (i == storyIndex) {
							if ("v".equals(storyType) && mediaPlayer != null && mediaPlayer.getDuration() != 0) {
								int currentDuration = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
								int mediaPlayerCurrentPosition = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
								pb.setProgress(currentDuration == 0 ? 100 : (mediaPlayerCurrentPosition * 100) / currentDuration);
							} else {
								pb.setProgress(totalMillis == 0 ? 100 : (timeMillis * 100) / totalMillis);
							}
						} else if ((pb.getProgress() < 100 && i < storyIndex) || (pb.getProgress() > 0 && i > storyIndex)) {
							pb.setProgress(i < storyIndex ? 100 : 0);
						}
					}
					// Image and text stories advance from the timer; videos advance from the
					// completion listener.
					if (timeMillis == totalMillis && !"v".equalsIgnoreCase(storyType)) {
						storyProgress.stop();
						if (!destroyed) {
							nextStory();
						}
					}
				}
			});
		}
	}

	/**
	 * Displays stories[storyIndex]. Overlays, background and swipe link are set first, then the
	 * header data are read; a missing required key throws JSONException, which is logged and
	 * leaves the story unstarted. With showProgressBars the bar row is rebuilt from scratch, as on
	 * start and after a deletion. Image and text stories run 10 s on the ticker, and videos run
	 * for their duration once rendering starts. The like state is derived last from the reactions
	 * list.
	 */
	final void showStory(boolean showProgressBars) {
		AnalyticsHelper.logEvent("LeagueStoriesView");
		videoProgress.setVisibility(View.VISIBLE);
		try {
			currentStory = stories.getJSONObject(storyIndex);
			renderOverlays(currentStory);
			setStoryBackground(currentStory);
			setupSwipeLink(currentStory);
			storyType = currentStory.getString("type");
			contentUrl = currentStory.getString("content_url");
			JSONObject userJson = currentStory.getJSONObject("user");
			String profile_pic_url = userJson.getString("profile_pic_url");
			String userName = userJson.getString("name");
			ownerId = userJson.getLong("id");
			final int storyId = currentStory.getInt("id");
			JSONObject reactionsJson = currentStory.getJSONObject("reactions");
			int likesCount = reactionsJson.getInt("likes_count");
			JSONArray reactionsArray = reactionsJson.getJSONArray("all_reactions");
			surfaceView = findViewById(R.id.surfaceView1);
			RoundedImageView userImage = findViewById(R.id.userImage);
			TextView userNameTextView = findViewById(R.id.userName);
			TextView likesTextView = findViewById(R.id.likes_count);
			ImageButton likeButton = findViewById(R.id.like_button);
			ImageView imagePreviewView = findViewById(R.id.image_preview_view);
			// Re-raised on every story, after that story's overlays have been added.
			findViewById(R.id.buttons).bringToFront();
			findViewById(R.id.header).bringToFront();
			findViewById(R.id.progressVideo).bringToFront();
			userNameTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			userNameTextView.setTextColor(Color.WHITE);

			if (showProgressBars) {
				progressLayout.removeAllViews();
				int padding = DimensionUtils.dpToPx(1);
				for (int i = 0, count = stories.length(); i < count; i++) {
					ProgressBar progressBar = new ProgressBar(this, null, R.style.Widget_AppCompat_ProgressBar_Horizontal);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.weight = 1;
					// Bars share the width equally by weight with 1 dp gaps. Each is tagged with
					// its story index, which onTick and the start callbacks use to find it.
					lp.rightMargin = i == count - 1 ? 0 : padding;
					lp.leftMargin =  i == 0 ? 0 : padding;
					progressBar.setLayoutParams(lp);
					progressBar.setMax(100);
					progressBar.setProgress(i < storyIndex ? 100 : 0);
					progressBar.setBackgroundColor(Color.TRANSPARENT);
					progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_stories));
					progressBar.setTag(i);
					if (i==storyIndex) {
						currentProgressBar = progressBar;
					}
					progressLayout.addView(progressBar);
				}
			}

			currentStoryId = storyId;
			if ("i".equals(storyType)) {
				surfaceView.setVisibility(View.GONE);
				// The shared default content image is not loaded: the preview is hidden and the 10
				// s timer starts at once. Otherwise the timer starts only when the image finishes
				// loading, which also prefetches the next story.
				if (!contentUrl.equalsIgnoreCase(ApiClient.getFileUrl("stories/default_content.png"))) {
					imagePreviewView.setVisibility(View.VISIBLE);
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(contentUrl, imagePreviewView, loadingOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							videoProgress.setVisibility(View.GONE);
							currentProgressBar = progressLayout.findViewWithTag(storyIndex);
							storyProgress.start(10000);
							progressState.set(0);
							prefetchNextStory();
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
				} else {
					imagePreviewView.setVisibility(View.GONE);
					videoProgress.setVisibility(View.GONE);
					currentProgressBar = progressLayout.findViewWithTag(storyIndex);
					storyProgress.start(10000);
					progressState.set(0);
					prefetchNextStory();
				}
			} else if ("v".equalsIgnoreCase(storyType)) {
				// A pending prefetch is cancelled and the old player released before a fresh
				// player is created for this video.
				if (prefetchTask != null) prefetchTask.cancel(true);
				if (mediaPlayer != null) mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				imagePreviewView.setVisibility(View.GONE);
				surfaceView.setVisibility(View.VISIBLE);
				getWindow().setFormat(PixelFormat.UNKNOWN);
				SurfaceHolder videoHolder = surfaceView.getHolder();
				// Removed before being added so the callback is registered once; surfaceCreated
				// then attaches this new player to the surface.
				videoHolder.removeCallback(this);
				videoHolder.setFixedSize(176, 144);
				videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				videoHolder.addCallback(this);

				mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int videoWidth, int videoHeight) {
						resizeVideo(mp, videoWidth, videoHeight);
					}
				});

				final com.danikula.videocache.HttpProxyCacheServer proxy = MyApplication.getProxy(this);
				// Prefetches the next story only once this video is fully cached, then unregisters
				// itself.
				com.danikula.videocache.CacheListener listener = new com.danikula.videocache.CacheListener() {
					@Override
					public void onCacheAvailable(File file, String url, final int percentsAvailable) {
						if (percentsAvailable == 100) {
							prefetchNextStory();
							proxy.unregisterCacheListener(this);
						}
					}
				};


				try {
					// The player reads through the local caching proxy, so the file is cached
					// while it plays.
					String newPath = proxy.getProxyUrl(contentUrl);
					// Play through the caching proxy URL
					mediaPlayer.setDataSource(newPath);
					proxy.registerCacheListener(listener, contentUrl);
					cacheListener = listener;
					mediaPlayer.prepareAsync();
				} catch (IllegalArgumentException e) {
					Log.i(logTag, "Error on Start of Video" + " IllegalArgumentException" + e.toString());
					e.printStackTrace();
				} catch (IllegalStateException e) {
					Log.i(logTag, "Error on Start of Video" + " IllegalStateException" + e.toString());
					e.printStackTrace();
				} catch (IOException e) {
					Log.i(logTag, "Error on Start of Video" +" IOException" + e.toString());
					e.printStackTrace();
				}





				DisplayMetrics dispMet = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dispMet);

				// The ticker starts at the first rendered frame with the video's duration, so the
				// bar does not run while the video buffers.
				mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
							videoProgress.setVisibility(View.GONE);

							int duration = mp.getDuration();
							currentProgressBar = progressLayout.findViewWithTag(storyIndex);
							storyProgress.start(duration);
							progressState.set(0);
						}
						return false;
					}
				});
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();

						// Completion stops the ticker and advances; a video never advances from
						// onTick.
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								Log.i(logTag, "pass to next story on complete listener");
								storyProgress.stop();
								if (!destroyed) {
									nextStory();
								}
							}
						});
						mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								Log.i(logTag, "On error listener"+what+" "+extra );
								return false;
							}
						});
					}
				});
			} else if ("t".equals(storyType)) {
				surfaceView.setVisibility(View.GONE);
				imagePreviewView.setVisibility(View.GONE);
				videoProgress.setVisibility(View.GONE);
				currentProgressBar = progressLayout.findViewWithTag(storyIndex);
				storyProgress.start(10000);
				progressState.set(0);
				prefetchNextStory();
			}

			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(profile_pic_url, userImage, videoOptions);
			userNameTextView.setText(userName);
			liked = false;
			// liked becomes true when any reaction belongs to the session user.
			for (int j = 0; j < reactionsArray.length(); j++) {
				long likesUserId = reactionsArray.getJSONObject(j).getJSONObject("user").getLong("id");
				if (likesUserId == SessionManager.getInstance().getId()) {
					liked = true;
				}
			}
			likesTextView.setText("" + likesCount);
			heartDrawable.setColorFilter(ContextCompat.getColor(this, liked ? R.color.red : R.color.palegray), PorterDuff.Mode.SRC_ATOP);
			int[] colors = {ContextCompat.getColor(this, R.color.palegray), ContextCompat.getColor(this, liked ? R.color.red : R.color.palegray)};
			likeBackground = new GradientDrawable(GradientDrawable.Orientation.BR_TL, colors);
			BlurShape heartShape = new BlurShape(this, heartDrawable, heartDrawableBack, likeBackground, 7);
			ShapeDrawable heartButtonBackground = new ShapeDrawable(heartShape);
			this.likeButton.setBackground(heartButtonBackground);
		} catch (JSONException e) {
			Log.i(logTag, "some error happened " + e.toString());
			e.printStackTrace();
		}
	}



	/**
	 * Sizes the surface to keep the video's aspect ratio inside the real display. Landscape
	 * 1920x1080 on a 1080x2340 screen gives height round(1080*1080/1920) = 608 and width 1080.
	 * Portrait 720x1280 gives width round(720*2340/1280) = 1316, which exceeds 1080, so the height
	 * becomes 2340*1080/1316 = 1920 and the width stays 1080.
	 */
	private void resizeVideo(MediaPlayer mp, int videoWidth, int videoHeight)
	{

		if(mp != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

			int screenHeight = metrics.heightPixels;
			int screenWidth = metrics.widthPixels;

			ViewGroup.LayoutParams videoLayoutParams = surfaceView.getLayoutParams();
			int videoRatio;
			int scaledWidth;
			// Wider videos are first fitted to the screen width and others to the screen height;
			// the checks below shrink the other side when that overflows.
			boolean conditionToResize = videoWidth > videoHeight;

			if (conditionToResize) {
				videoRatio = Math.round((float) videoHeight * ((float) screenWidth / videoWidth));
				scaledWidth = screenWidth;
			} else {
				scaledWidth = Math.round((float) videoWidth * ((float) screenHeight / videoHeight));
				videoRatio = screenHeight;
			}


			if (scaledWidth > screenWidth) {
				screenHeight = (int) ((float) videoRatio * ((float) screenWidth / scaledWidth));
			} else if (videoRatio > screenHeight) {
				screenWidth = (int) ((float) scaledWidth * ((float) screenHeight / videoRatio));
			} else {
				screenHeight = videoRatio;
				screenWidth = scaledWidth;
			}

			videoLayoutParams.width = screenWidth;
			videoLayoutParams.height = screenHeight;
			surfaceView.setLayoutParams(videoLayoutParams);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * A tap right of the first quarter of the width advances, and a tap in the first quarter goes
	 * back: on a 1080-pixel screen, x above 270 means next. The ticker is stopped before
	 * switching.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (e.getX() > screenWidth / 4) {
			storyProgress.stop();
			nextStory();
		} else {
			storyProgress.stop();
			previousStory();
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	/**
	 * Horizontal flings longer than 100 px and faster than 100 px/s navigate: right for previous,
	 * left for next. Vertical flings close the viewer when downward, and open the swipe link when
	 * upward and starting in the lower half of the screen. Any exception, such as a missing start
	 * event, gives false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		boolean result = false;
		try {
			float diffY = e2.getY() - e1.getY();
			float diffX = e2.getX() - e1.getX();
			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffX > 0) {
						storyProgress.stop();
						previousStory();
					} else {
						storyProgress.stop();
						nextStory();
					}
					result = true;
				}
			} else {
				if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffY > 0) {
						finishWithResult();
					} else {
						DisplayMetrics displayMetrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
						int height = displayMetrics.heightPixels;
						if (e1.getY() > height / 2) {
							openSwipeUrl();
						}
					}
					result = true;
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Pauses on a long press; onTouchEvent resumes at the following ACTION_UP.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			pauseStory();
			longPressed = true;
		}
	}

	/**
	 * Toggles the like on the current story. The index is captured first so the server's reactions
	 * are written to the story that was liked, even if the user has moved on. On success the
	 * count, the heart and the cached list are updated, and the caller is asked to reload. A
	 * failure changes nothing.
	 */
	public void onLike(View view) {
		final int storyPosition = storyIndex;
		ApiClient.reactToStory(leagueId, !liked, currentStoryId, "l", new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (isDestroyed()) return;
					shouldReload = true;
					liked = ! liked;
					JSONObject reactionsJson = response.getJSONObject("reactions");
					Integer likesCount = reactionsJson.getInt("likes_count");
					TextView likesCountTextView = findViewById(R.id.likes_count);
					likesCountTextView.setText(""+ likesCount);

					ImageButton likeButton = findViewById(R.id.like_button);

					Drawable heartDrawable = ContextCompat.getDrawable(PreviewMediaActivity.this, R.drawable.heart_view);
					heartDrawable.setColorFilter(ContextCompat.getColor(PreviewMediaActivity.this, liked ? R.color.red : R.color.palegray), PorterDuff.Mode.SRC_ATOP);
					Drawable heartDrawableBack = ContextCompat.getDrawable(PreviewMediaActivity.this, R.drawable.heart_view);
					int[] colors = {ContextCompat.getColor(PreviewMediaActivity.this, R.color.palegray), ContextCompat.getColor(PreviewMediaActivity.this, liked ? R.color.red : R.color.palegray)};

					GradientDrawable likeBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
					BlurShape heartShape = new BlurShape(PreviewMediaActivity.this, heartDrawable, heartDrawableBack, likeBackground, 7);
					ShapeDrawable heartButtonBackground = new ShapeDrawable(heartShape);
					likeButton.setBackground(heartButtonBackground);
					// Stores the fresh reactions in the list, so revisiting this story, the cache
					// and the result all show the new count.
					stories.getJSONObject(storyPosition).put("reactions", response.getJSONObject("reactions"));
					cacheStories();
				} catch (Exception ignored) {}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseStory();
	}

	/**
	 * Counterpart of pauseStory. It is also called from the report, delete and share callbacks and
	 * when dialogs are cancelled.
	 */
	final void resumeStory() {
		// Resume progress
		if (storyProgress != null) {
			storyProgress.resume();
		}

		// Resume video player
		if ("v".equalsIgnoreCase(storyType) && mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	/**
	 * The long-press release is handled before the gesture detector sees ACTION_UP.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
			resumeStory();
			longPressed = false;
		}
		if (gestureDetector.onTouchEvent(event))
			return true;
		return super.onTouchEvent(event);
	}

	public void goBack(View v) {
		finishWithResult();
	}

	/**
	 * Opens the options dialog for the shown story with playback paused. "Elimina" is offered only
	 * when the session user owns the story; item ids 0 and 1 are what MoreOptionsListener tests.
	 * Cancelling resumes playback, and a deletion removes the index captured here.
	 */
	public void more(View view) {
		final int storyIndex = this.storyIndex;
		dialogs.ListDialog.Builder builder = new dialogs.ListDialog.Builder(this);
		builder.setTitle("Seleziona un'azione");
		builder.addItem(0, "Segnala");
		pauseStory();
		if (ownerId == SessionManager.getInstance().getId()) {
			builder.addItem(1, "Elimina");
		}
		builder.setOnItemClickListener(new MoreOptionsListener(this, storyIndex));
		builder.setTitleColor(ContextCompat.getColor(this, R.color.bluegrey));
		builder.setItemTextColor(ContextCompat.getColor(this, R.color.darkfmblue));
		builder.setButtonTextColor(ContextCompat.getColor(this, R.color.bluegrey));
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				resumeStory();
			}
		});
		builder.build().show();
	}

	/**
	 * Request codes matched in onRequestPermissionsResult to rerun a video share or an image
	 * share.
	 */
	private final int REQUEST_WRITE_EXTERNAL_PERMISSION = 10;
	private final int REQUEST_WRITE_EXTERNAL_PERMISSION_IMAGE = 11;

	/**
	 * Video stories are watermarked with the logo at the top-left by Mp4Composer into a new media
	 * file, with a progress dialog shown until ShareListener reacts. Image stories are shared as a
	 * screenshot. Missing permissions are requested first, and the share reruns from
	 * onRequestPermissionsResult.
	 */
	public void share(View view) throws URISyntaxException {
		pauseStory();
		if ("v".equals(storyType)) {

			String[] permissionsRequest;

			permissionsRequest = DimensionUtils.getMissingPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,Manifest.permission.WRITE_EXTERNAL_STORAGE});

			if (permissionsRequest.length > 0) {
				ActivityCompat.requestPermissions(this, permissionsRequest, REQUEST_WRITE_EXTERNAL_PERMISSION);
				return;
			}

			com.danikula.videocache.HttpProxyCacheServer proxy = MyApplication.getProxy(this);
			// The composer reads the path part of the proxy URL; the output is exposed to other
			// apps through the FileProvider authority.
			URI uri = new URI(proxy.getProxyUrl(contentUrl));
			File fileToBeShared = new File(uri.getPath());
			File savePath = AppUtils.createMediaFile(this, 2);
			Uri photoURI = FileProvider.getUriForFile(this, "com.torverex.fantamaster", savePath);
			String outputPath = savePath.getPath();

			progressDialog = ProgressDialogs.show(this, "Condividi", "Analisi video in corso...", true, false);

			new com.daasuu.mp4compose.composer.Mp4Composer(uri.getPath(), outputPath)
					.filter(new com.daasuu.mp4compose.filter.GlWatermarkFilter(BitmapFactory.decodeResource(getResources(), R.drawable.video_logo), com.daasuu.mp4compose.filter.GlWatermarkFilter.Position.LEFT_TOP)).listener(new ShareListener(this, photoURI)).start();

		} else if ("i".equals(storyType)) {

			String[] permissionsRequest;
			permissionsRequest = DimensionUtils.getMissingPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.WRITE_EXTERNAL_STORAGE});
			if (permissionsRequest.length > 0) {
				ActivityCompat.requestPermissions(this, permissionsRequest, REQUEST_WRITE_EXTERNAL_PERMISSION_IMAGE);
				return;
			}

			Bitmap bitmap = captureScreenshot();

			shareImage(bitmap);
		}
	}

	/**
	 * Watermarks the screenshot, inserts it into the MediaStore images and offers share targets
	 * for the resulting URI. A null image or a failed insert resumes playback.
	 */
	private void shareImage(Bitmap image) {
		if (image == null) {
			resumeStory();
			return;
		}
		Bitmap imageToShare = addLogoWatermark(image);

		// Save the image to the Media Store
		String imagePath = MediaStore.Images.Media.insertImage(
				getContentResolver(),
				imageToShare,
				"Formazione FantaMaster", // Title
				"Formazione FantaMaster"  // Description
		);

		if (imagePath != null) {
			Uri imageUri = Uri.parse(imagePath);
			showShareChooser(imageToShare, imageUri);
		} else {
			toast.ToastUtils.error(this, "Errore durante la condivisione della foto", Toast.LENGTH_LONG).show();
			resumeStory();
		}
	}

	/**
	 * Hides the header and buttons while capturing the whole window so they are not in the
	 * picture, then shows them again. Returns null with an error toast when the capture fails.
	 */
	private Bitmap captureScreenshot() {
		findViewById(R.id.header).setVisibility(View.GONE);
		findViewById(R.id.buttons).setVisibility(View.GONE);
		View rootView = findViewById(android.R.id.content).getRootView();
		Bitmap bitmap = ScreenshotUtils.captureView(rootView);

		findViewById(R.id.header).setVisibility(View.VISIBLE);
		findViewById(R.id.buttons).setVisibility(View.VISIBLE);

		if (bitmap == null) {
			toast.ToastUtils.error(this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
			return null;
		}

		return bitmap;
	}

	/**
	 * Offers four targets by item id. Instagram story and Other send the MediaStore URI, while the
	 * two Facebook options share the bitmap itself. Instagram and Other request missing
	 * permissions with codes 1 and 4, which fall to the default case in
	 * onRequestPermissionsResult.
	 */
	private void showShareChooser(Bitmap bitmap, Uri uri) {
		dialogs.ListDialog.Builder builder = new dialogs.ListDialog.Builder(this);
		builder.setTitle("Condividi Storia");
		builder.addItem(1, "Storia Instagram", ContextCompat.getDrawable(this, R.drawable.instagram));
		builder.addItem(2, "Storia Facebook", ContextCompat.getDrawable(this, R.drawable.facebook));
		builder.addItem(3, "Post Facebook", ContextCompat.getDrawable(this, R.drawable.facebook));
		builder.addItem(4, "Altro", ContextCompat.getDrawable(this, R.drawable.picture));
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				resumeStory();
			}
		});
		builder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (id == 1) {
					AnalyticsHelper.logEventWithParam("SharedLineupSocial", "Instagram Story");

					String[] permissionsRequest;
					permissionsRequest = DimensionUtils.getMissingPermissions(PreviewMediaActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE});
					if (permissionsRequest.length > 0) {
						ActivityCompat.requestPermissions(PreviewMediaActivity.this, permissionsRequest, 1);
						return;
					}

					Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
					intent.setDataAndType(uri, "image/jpeg");
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					intent.setPackage("com.instagram.android");
					grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

					// Instagram is launched only if an activity accepts the intent; otherwise a
					// warning is shown.
					if (getPackageManager().resolveActivity(intent, 0) != null) {
						startActivity(intent);
					} else {
						toast.ToastUtils.warning(PreviewMediaActivity.this, "La tua app Instagram non e' abilitata alla condivisione di storie", Toast.LENGTH_LONG).show();
					}
				} else if (id == 2) {
					AnalyticsHelper.logEventWithParam("SharedLineupSocial", "Facebook Story");

					if (com.facebook.share.widget.ShareDialog.canShow(ShareStoryContent.class)) {
						SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
						ShareStoryContent content = new ShareStoryContent.Builder().setBackgroundAsset(photo).build();
						com.facebook.share.widget.ShareDialog.show(PreviewMediaActivity.this, content);
					} else {
						toast.ToastUtils.warning(PreviewMediaActivity.this, "La tua app Facebook non e' abilitata alla condivisione di storie", Toast.LENGTH_LONG).show();
						resumeStory();
					}
				} else if (id == 3) {
					AnalyticsHelper.logEventWithParam("SharedLineupSocial", "Facebook Post");

					if (com.facebook.share.widget.ShareDialog.canShow(SharePhotoContent.class)) {
						SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
						ShareHashtag iHashtag = new ShareHashtag.Builder().setHashtag("#FantaMaster").build();
						SharePhotoContent content = new SharePhotoContent.Builder().setShareHashtag(iHashtag).addPhoto(photo).build();
						com.facebook.share.widget.ShareDialog.show(PreviewMediaActivity.this, content);
					} else {
						toast.ToastUtils.warning(PreviewMediaActivity.this, "La tua app Facebook non e' abilitata alla condivisione di foto", Toast.LENGTH_LONG).show();
						resumeStory();
					}
				} else if (id == 4) {
					AnalyticsHelper.logEventWithParam("SharedLineupSocial", "Other");

					String[] permissionsRequest;
					permissionsRequest = DimensionUtils.getMissingPermissions(PreviewMediaActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE});
					if (permissionsRequest.length > 0) {
						ActivityCompat.requestPermissions(PreviewMediaActivity.this, permissionsRequest, 4);
						return;
					}

					Intent intent = new Intent(android.content.Intent.ACTION_SEND);

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.setType("image/jpeg");

					startActivity(Intent.createChooser(intent, "Condividi Storia"));
				}
			}
		});
		builder.setBackgroundColor(Color.WHITE);
		builder.setTitleColor(ContextCompat.getColor(this, R.color.bluegrey));
		builder.setItemTextColor(ContextCompat.getColor(this, R.color.darkfmblue));
		builder.setButtonTextColor(ContextCompat.getColor(this, R.color.bluegrey));
		builder.setCancelable(true);
		builder.build().show();
	}

	/**
	 * Video counterpart of showShareChooser, called through ShowShareChooserTask once the
	 * watermarked file is ready. Each option hands the FileProvider URI to Instagram, Facebook or
	 * the system chooser, and cancelling resumes playback.
	 */
	final void showVideoShareChooser(Uri uri) {
		dialogs.ListDialog.Builder builder = new dialogs.ListDialog.Builder(this);
		builder.setTitle("Condividi Formazione");
		builder.addItem(1, "Storia Instagram", ContextCompat.getDrawable(this, R.drawable.instagram));
		builder.addItem(2, "Storia Facebook", ContextCompat.getDrawable(this, R.drawable.facebook));
		builder.addItem(3, "Post Facebook", ContextCompat.getDrawable(this, R.drawable.facebook));
		builder.addItem(4, "Altro", ContextCompat.getDrawable(this, R.drawable.picture));
		builder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (id == 1) {
					//share on instagram story
					Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
					intent.setDataAndType(uri, "video/*");
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					intent.setPackage("com.instagram.android");
					grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

					if (getPackageManager().resolveActivity(intent, 0) != null) {
						startActivity(intent);
					} else {
						toast.ToastUtils.warning(PreviewMediaActivity.this, "La tua app Instagram non e' abilitata alla condivisione di storie", Toast.LENGTH_LONG).show();
						resumeStory();
					}

				} else if (id == 2) {
					// share on facebook story
					ShareVideo video = new ShareVideo.Builder().setLocalUrl(uri).build();
					ShareStoryContent content = new ShareStoryContent.Builder().setBackgroundAsset(video).build();
					com.facebook.share.widget.ShareDialog.show(PreviewMediaActivity.this, content);

				} else if (id == 3) {
					// share on facebook post
					ShareVideo video = new ShareVideo.Builder().setLocalUrl(uri).build();
					ShareHashtag iHashtag = new ShareHashtag.Builder().setHashtag("#FantaMaster").build();
					ShareMediaContent content = ((ShareMediaContent.Builder)new ShareMediaContent.Builder().setShareHashtag(iHashtag)).addMedium(video).build();
					com.facebook.share.widget.ShareDialog.show(PreviewMediaActivity.this, content);

				} else if (id == 4) {
					//share on other
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("video/*");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Condividi Storia");
					shareIntent.putExtra(Intent.EXTRA_TITLE, "Condividi Storia");
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					startActivity(Intent.createChooser(shareIntent, ""));

					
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
				resumeStory();

			}
		});

		builder.build().show();
	}

	/**
	 * Only the first result is checked. When it is granted, the video share is rerun, or the image
	 * is captured and shared again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						// A throwaway View satisfies the share(View) signature; share never reads
						// its argument.
						share(new View(this));
					} catch (Exception e) {}
				}
				break;

			case REQUEST_WRITE_EXTERNAL_PERMISSION_IMAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						Bitmap bitmap = captureScreenshot();
						shareImage(bitmap);
					} catch (Exception e) {}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Reapplies immersive mode, which can be lost while away, and resumes what onPause froze.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		hideSystemUi();
		resumeStory();
		destroyed = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * Attaches the surface to the current player. The callback is registered in showStory only for
	 * video stories, after the player exists.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Clears the destroyed flag, as onResume also does.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		destroyed = false;
	}

	/**
	 * Resets and releases the player and releases the timer, then marks the activity destroyed so
	 * pending callbacks stop navigating.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.resetPlayer();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (storyProgress != null) {
			storyProgress.release();
		}
		destroyed = true;
	}

}
