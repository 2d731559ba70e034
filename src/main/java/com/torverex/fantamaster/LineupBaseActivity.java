/*
 * Shared base for the lineup-editing screens. It keeps the eleven pitch slots in startingPlayers
 * and the bench cards in benchPlayers as player names, and looks each name up in playersByName for
 * its role and lineup_info data. After every change it redraws the pitch fragment, the four-column
 * bench grid and the save button. Edits come from drag-and-drop (the bench listeners here and the
 * field fragment's callbacks), from bottom-sheet pickers that fill the selected slot, from
 * formation changes that re-cut the slot list by role block, and from a greedy suggested-lineup
 * builder. Subclasses supply saving, day navigation and the change hooks, and populate formation,
 * formations, teamPlayers and the slot lists, which this class never fills except playersByName
 * through indexPlayers. Around this sit a paywall for suggestions, the comparator and advanced
 * stats, exit interstitials whose close callbacks finish the screen, and screenshot sharing to
 * social apps.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.admob_adapter.APSAdMobCustomInterstitialEvent;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareStoryContent;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.ballottaggi.BallottaggiActivity;
import com.torverex.fantamaster.ballottaggi.BallottaggioType;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;
import com.torverex.fantamaster.playersCompare.PlayerView;
import com.torverex.fantamaster.playersCompare.PlayersCompareChooseMainActivity;

import advancedstats.AdvancedStatsDialog;
import spans.FontSpan;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import promo.PremiumPromptBuilder;
import promo.PromoDialog;
import toast.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LineupBaseActivity extends MyBaseActivity implements LineupFieldFragment.FieldListener {

    /**
     * Roster as a JSON array. It is static, so every instance and subclass of this screen reads
     * the same roster. indexPlayers, openPlayerSelector and openComparator read it, and each entry
     * is expected to carry "player" and "role" strings.
     */
    protected static JSONArray teamPlayers;
    protected static int currentDay;
    // Explanations loaded from assets, cached across instances
    private static JSONArray explanationsJson = null;

    protected Button saveButton;
    protected LinearLayout formationLayout;
    protected TextView formationLabel;
    /**
     * Pitch view found in onCreate. It reports drags back through this activity's listener methods
     * at the bottom of the class, and it is redrawn either slot by slot with refreshSlot or whole
     * with refreshLineup.
     */
    protected LineupFieldFragment fieldFragment;
    /**
     * Created in setupBench and null until then, which is why notifyBenchChanged checks it before
     * notifying.
     */
    protected BenchAdapter benchAdapter;
    /**
     * Looked up again each time a sheet opens. ModuleAdapter and replacePlayer dismiss whichever
     * sheet is currently showing through this field.
     */
    protected BottomSheetLayout bottomSheet;
    /**
     * Each call to loadInterstitialAd assigns at most one of these two, depending on which
     * mediation path is enabled. confirmExit shows whichever one is ready, and the ad callbacks
     * clear the field and finish the screen.
     */
    protected com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    protected com.applovin.mediation.ads.MaxInterstitialAd maxInterstitialAd;
    private android.widget.RelativeLayout showIndexLayout;
    private ImageView showIndexIcon, showIndexCheckmark;
    private TextView showIndexLabel;
    protected android.widget.RelativeLayout notificationsLayout;
    protected ImageView notificationsIcon, notificationsCheckmark;
    protected TextView notificationsLabel;

    /**
     * Pitch slots in formation order: index 0 is the goalkeeper, then the defenders, the
     * midfielders, the optional middle group and the forwards, with block sizes taken from the
     * formation string. A null entry marks an empty slot and keeps the save button disabled.
     */
    protected List<String> startingPlayers = new ArrayList<>();
    /**
     * Bench cards in display order. A null entry is an empty card (view type 1 in BenchAdapter),
     * and the list size fixes how many bench rows setupBench reserves.
     */
    protected List<String> benchPlayers = new ArrayList<>();
    /**
     * Formation strings split on "-". Three parts give defenders, midfielders and forwards; four
     * parts add a middle group between midfield and attack. The first entry is the default that
     * resetToDefaultFormation falls back to.
     */
    protected List<String> formations = new ArrayList<>();
    /**
     * Roster keyed by player name and filled by indexPlayers. Every card, hit test and role check
     * looks players up here, and a name that is missing from the map gets a blank card and cannot
     * be moved by role.
     */
    protected Map<String, JSONObject> playersByName = new HashMap<>();
    /**
     * Names listed by SelectPlayerAdapter. openPlayerSelector rebuilds it with the candidates for
     * one slot, and showAllPlayersSheet rebuilds it with the whole roster.
     */
    protected List<String> selectablePlayers = new ArrayList<>();
    /**
     * Current formation string. applyFormation, openPlayerSelector and ModuleAdapter parse or
     * compare it, and its block sizes must match the layout of startingPlayers.
     */
    protected String formation;
    /**
     * Chooses whether replacePlayer writes selectedSlot into benchPlayers or into startingPlayers,
     * and which label the add button shows.
     */
    protected boolean benchMode;
    /**
     * True while the player sheet is picking a player for a slot. Cells then show the add button,
     * and a click on the button or the card calls replacePlayer.
     */
    protected boolean selectingMode;
    /**
     * Slot that replacePlayer writes to. It indexes benchPlayers when benchMode is true and
     * startingPlayers otherwise.
     */
    protected int selectedSlot;
    /**
     * When true, confirmExit skips the confirmation dialog and goes straight to the interstitial
     * or to finish.
     */
    protected boolean adsEnabled = false;
    /**
     * Set once any paywall callback lets a feature through. After that, suggestions, the
     * comparator and advanced stats all open without another paywall for the life of this
     * activity.
     */
    protected boolean paywallPassed = false;
    /**
     * Advanced stats by player name, filled by loadPlayerStats and read by showStatsDialog.
     * Entries are kept for the life of the activity.
     */
    protected Map<String, JSONObject> statsCache = new HashMap<>();
    /**
     * Whether cards show the lineup index. onCreate loads it from the lineup_show_index
     * preference, and each toggle tap saves it back there.
     */
    private boolean showIndex = false;
    protected boolean notificationsOn = false;
    /**
     * Built lazily by getInjuredBitmap and released in onDestroy.
     */
    private Bitmap injuredBitmap = null;
    /**
     * Updated by the scroll listener set in onCreate. moveDrag compares scrollY with the drag
     * position.
     */
    private int scrollY = 0;
    private int contentHeight = 0;
    /**
     * Gate for scrollToTopIfNeeded: while it is false, bench drags never trigger the jump to the
     * top.
     */
    protected boolean canScrollToTop = false;
    /**
     * Read by showPostSaveDialog. It may carry click_url, enabled, campaign and tracking_pixel.
     */
    protected JSONObject postSaveJson = null;
    /**
     * Screenshot shown by showPostSaveDialog, scaled to its aspect ratio; when it is null the
     * image view is hidden.
     */
    protected Bitmap lineupBitmap = null;
    /**
     * Volley queue created on the first tracking pixel, reused after that, and stopped in
     * onDestroy.
     */
    private RequestQueue trackingQueue = null;
    /**
     * Listener on the bench container. It only follows plain-text drags to drive auto-scrolling. A
     * drop here is reported as consumed but changes no list.
     */
    protected View.OnDragListener benchContainerDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning false on ACTION_DRAG_STARTED makes Android send this view no
                    // further events for that drag, so only plain-text clips reach the other
                    // cases.
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        return true;
                    else return false;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DROP:
                    if (!event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        return false;
                    else {
                        return true;
                    }
                case DragEvent.ACTION_DRAG_ENDED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    if (!event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        return false;
                    else {
                        float y = event.getY();

                        // True when the clip description's text contains "player". Bench clips
                        // built in enableBenchDrag carry "bench" among their MIME types instead.
                        boolean startingDrag = event.getClipDescription().toString().contains("player");

                        // fromBench is false here, so autoScrollOnDrag skips its scroll-to-top
                        // check for container events.
                        autoScrollOnDrag(y, startingDrag, false);
                        return true;
                    }
            }
            return true;
        }
    };
    /**
     * Listener on the bench RecyclerView itself, installed by setupBench. Drops here either
     * reorder the bench or move a pitch player onto a bench card, and drag locations drive
     * auto-scrolling.
     */
    private View.OnDragListener benchDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        return true;
                    else return false;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DROP:
                    if (!event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        return false;
                    else {
                        // Card size in pixels: the same 76 x 112 dp that BenchAdapter gives every
                        // bench card.
                        float shadowWidthCorrection = DimensionUtils.dpToPx(76);
                        float shadowHeightCorrection = DimensionUtils.dpToPx(112);

                        // Top-left corner of a card centred on the drop point. Adding half the
                        // size back below gives the drop point again. For example, x 300 with a
                        // 190 px card width gives left 205 and centre 300.
                        float left = event.getX() - (shadowWidthCorrection / 2);
                        float top = event.getY() - (shadowHeightCorrection / 2);

                        String playerOrBench = event.getClipDescription().toString();
                        if (playerOrBench.contains("bench")) {
                            // Source bench index, read from the clip text that enableBenchDrag set
                            // from the adapter position. -1 means the text was missing or was not
                            // a number, and the drop is then refused.
                            int tag = getBenchIndexFromDrag(event);
                            if (tag < 0) return false;

                            float dropCenterX = left + (DimensionUtils.dpToPx(76) / 2);
                            float dropCenterY = top + (DimensionUtils.dpToPx(112) / 2);

                            moveBenchPlayer(dropCenterX, dropCenterY, tag);
                        } else if (playerOrBench.contains("player")) {
                            float dropCenterX = left + (DimensionUtils.dpToPx(76) / 2);
                            float dropCenterY = top + (DimensionUtils.dpToPx(112) / 2);

                            // Moves the pitch slot recorded in fieldFragment.dragIndex onto the
                            // bench card under the drop centre. A clip containing neither "bench"
                            // nor "player" is refused.
                            movePlayerToPitch(dropCenterX, dropCenterY);
                        } else
                            return false;

                        return true;
                    }
                case DragEvent.ACTION_DRAG_ENDED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    if (!event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        return false;
                    else {
                        float y = event.getY();
                        boolean startingDrag = event.getClipDescription().toString().contains("player");
                        // fromBench is true, so a drag near the top of the bench may scroll the
                        // whole screen to the top.
                        autoScrollOnDrag(y, startingDrag, true);
                        return true;

                    }
            }
            return true;
        }
    };

    /**
     * Called after edits that change which players are in the lineup, so subclasses can refresh
     * anything derived from it.
     */
    protected abstract void onLineupChanged();

    /**
     * Upper limit for a role. The default never limits. movePlayerToPitch refuses to put a pitch
     * player onto an empty bench card when a subclass returns 0 or less for that player's role.
     */
    protected int getMaxRoleCount(String role) {
        return Integer.MAX_VALUE;
    }

    protected abstract void onPrevDayClicked();

    /**
     * Hook that receives the name of a pitch player that has just been moved to the bench.
     */
    protected void onPlayerDeselected(String playerName) {
    }

    /**
     * Hook that receives a bench index after that card changed. BenchAdapter calls it when a
     * tapped card is cleared, and replacePlayer calls it after filling the card in bench mode.
     */
    protected void onBenchPlayerRemoved(int slot) {
    }

    /**
     * Called after a pitch slot got a new player from the picker, with the player it held (null
     * for an empty slot).
     */
    protected void onPlayerReplaced(String playerName) {
    }

    /**
     * Wired to the save button by setupButtons. The button is enabled only while updateSaveButton
     * finds no empty pitch slot.
     */
    protected abstract void onSaveClicked();

    /**
     * Called with the adapter position when an empty bench card is tapped, so the subclass can
     * choose how to fill it.
     */
    protected abstract void onEmptyBenchSlotClicked(int slot);

    /**
     * Makes a bench card start a drag on long press. The clip's item text is the adapter position
     * as a string, which getBenchIndexFromDrag reads back. Its MIME types include "bench", which
     * the drop handler checks for. The card serves as both the drag shadow and the local state.
     * Any exception is swallowed, so binding continues.
     */
    private void enableBenchDrag(PlayerView playerView, int position) {
        try {
            playerView.setLongClickable(true);
            playerView.setTag("" + position);
            playerView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());
                    ClipData data = new ClipData(String.valueOf(playerView.getPosition()), new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN, "bench"}, item);
                    View.DragShadowBuilder dragshadow = new View.DragShadowBuilder(playerView);
                    v.startDragAndDrop(data, dragshadow, v, 0);
                    return true;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Handles a pitch player dropped on the bench. The source slot comes from
     * fieldFragment.dragIndex, and the target card from a hit test of the drop centre against each
     * card's bounds. An empty card takes the player and leaves the pitch slot null. An occupied
     * card swaps only when both roles match. The finally block rechecks the save button on every
     * exit, including the early returns.
     */
    private void movePlayerToPitch(float dropCenterX, float dropCenterY) {
        try {
            int playerIndex = fieldFragment.dragIndex;
            if (playerIndex < 0)
                return;

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.benchRecyclerView);
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();

            String benchedPlayerName = startingPlayers.get(playerIndex);
            if (benchedPlayerName == null || !playersByName.containsKey(benchedPlayerName))
                return;
            String benchedPlayerRole = playersByName.get(benchedPlayerName).optString("role", "");

            // Child i of the layout manager is taken as bench position i. This holds because
            // setupBench sizes the RecyclerView to show every row, so all cards are attached in
            // order.
            for (int i = 0; i < benchPlayers.size(); i++) {
                View subView = glm.getChildAt(i);
                float subViewLeft = subView.getX();
                float subViewTop = subView.getY();
                float subViewRight = subViewLeft + DimensionUtils.dpToPx(76);
                float subViewBottom = subViewTop + DimensionUtils.dpToPx(112);
                // The bounds are half-open, so a point on the shared edge of two cards belongs to
                // the card on the right or below.
                if ((dropCenterX >= subViewLeft && dropCenterX < subViewRight) && (dropCenterY >= subViewTop && dropCenterY < subViewBottom)) {
                    String replacePlayerName = benchPlayers.get(i);
                    if (replacePlayerName == null || replacePlayerName.isEmpty()) {
                        // Empty target: the subclass's role limit decides whether the bench may
                        // take this player.
                        if (getMaxRoleCount(benchedPlayerRole) <= 0) {
                            return;
                        }
                        startingPlayers.set(playerIndex, null);
                        benchPlayers.set(i, benchedPlayerName);
                        onPlayerDeselected(benchedPlayerName);

                        fieldFragment.refreshSlot(playerIndex);
                        notifyBenchChanged();

                        onLineupChanged();
                        return;
                    }
                    if (!playersByName.containsKey(replacePlayerName))
                        return;
                    String replacePlayerRole = playersByName.get(replacePlayerName).optString("role", "");
                    // Roles are compared ignoring case, so a pitch defender can only trade places
                    // with a benched defender.
                    if (!benchedPlayerRole.equalsIgnoreCase(replacePlayerRole))
                        return;

                    startingPlayers.set(playerIndex, replacePlayerName);
                    benchPlayers.set(i, benchedPlayerName);
                    onPlayerDeselected(benchedPlayerName);

                    fieldFragment.refreshSlot(playerIndex);
                    notifyBenchChanged();
                    return;
                }
            }
        } catch (Exception ex) {
        } finally {
            updateSaveButton();
        }
    }

    /**
     * Paints the index toggle from showIndex. Background, label colour, icon and checkmark switch
     * together. It runs once in onCreate and again after each tap.
     */
    private void updateShowIndexToggle() {
        if (showIndex) {
            showIndexLayout.setBackgroundResource(R.drawable.lineup_toggle_on_background);
            showIndexLabel.setTextColor(ContextCompat.getColor(this, R.color.emeraldgreen));
            showIndexIcon.setImageResource(R.drawable.indexon);
            showIndexCheckmark.setVisibility(View.VISIBLE);
        } else {
            showIndexLayout.setBackgroundResource(R.drawable.lineup_toggle_off_background);
            showIndexLabel.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
            showIndexIcon.setImageResource(R.drawable.indexoff);
            showIndexCheckmark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Scrolls the screen smoothly to the top when canScrollToTop is set and the drag is at or
     * above y 275 in the receiving view's coordinates. It then returns true so autoScrollOnDrag
     * skips its scroll-down test. Any exception yields false.
     */
    private boolean scrollToTopIfNeeded(final float position, float playerCenterY, float ballottaggioCenterY) {
        try {
            if (!canScrollToTop) return false;
            if (position <= 275) {
                try {
                    ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewContainer);
                    scrollView.smoothScrollTo(0, 0);
                } catch (Exception ignored) {
                }
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Rasterises the injured drawable once, at its intrinsic size, into an ARGB_8888 bitmap and
     * keeps it. Every injury cell reuses that same bitmap until onDestroy clears it.
     */
    private Bitmap getInjuredBitmap() {
        if (injuredBitmap == null) {
            Drawable injured = ContextCompat.getDrawable(this, R.drawable.injured);
            Canvas imageCanvas = new Canvas();
            Bitmap injuredBitmapLocal = Bitmap.createBitmap(injured.getIntrinsicWidth(), injured.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            imageCanvas.setBitmap(injuredBitmapLocal);
            injured.setBounds(0, 0, injured.getIntrinsicWidth(), injured.getIntrinsicHeight());
            injured.draw(imageCanvas);

            injuredBitmap = injuredBitmapLocal;
        }

        return injuredBitmap;
    }


    /**
     * Returns the bench index carried as text in the clip's first item. It returns -1 when the
     * event, its clip data or the text is missing, and also when the text does not parse as an
     * integer, because the parse failure is caught.
     */
    private int getBenchIndexFromDrag(DragEvent dragEvent) {
        int tag = -1;
        try {
            if (dragEvent == null || dragEvent.getClipData() == null)
                return tag;

            if (dragEvent.getClipData().getItemAt(0).getText() == null)
                return -1;

            String tagString = dragEvent.getClipData().getItemAt(0).getText().toString().trim();
            tag = Integer.valueOf(tagString);
        } catch (Exception ex) {

        }

        return tag;
    }

    /**
     * Renders a view into a new bitmap of the given size. The view's background is drawn first, or
     * white if it has none, and then the view itself. captureAndShare passes the size of the
     * scroll view's child, so the bitmap is as large as the whole scrollable content.
     */
    private Bitmap captureView(View view, int height, int width) {
        Bitmap screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);

        Drawable background = view.getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);

        return screenshot;
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into the external cache, under a random UUID name.
     * It returns a FileProvider content URI whose authority is the package name, so other apps can
     * be granted read access. The stream is closed even if the write throws, and an IOException
     * reaches the caller.
     */
    private Uri saveBitmapToCache(Bitmap bitmap) throws IOException {
        File imageFile = new File(getExternalCacheDir(), UUID.randomUUID() + ".jpg");
        imageFile.createNewFile();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        byte[] byteArray = bytes.toByteArray();

        FileOutputStream fos = new FileOutputStream(imageFile);
        try {
            fos.write(byteArray);
            fos.flush();
        } finally {
            fos.close();
        }

        return FileProvider.getUriForFile(this, getApplicationContext().getPackageName(), imageFile);
    }

    /**
     * Dispatches on the picker id. 1 sends the file URI to the Instagram story intent. 2 and 3
     * hand the bitmap to the Facebook share dialog, as a story background or as a photo post with
     * a hashtag. 4 opens the system chooser. Ids 1 and 4 need media permissions; missing ones are
     * requested with the id as the request code, and onRequestPermissionsResult replays
     * captureAndShare with that code once granted.
     */
    private void shareLineup(Uri uri, Bitmap bitmap, long socialId) {
        if (socialId == 1) {
            AnalyticsHelper.logEventWithParam("SharedLineupSocial", "Instagram Story");
            // Only the permissions that are still missing come back. An empty array means
            // everything needed is already granted.
            String[] permissions = DimensionUtils.getMissingPermissions(this, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.WRITE_EXTERNAL_STORAGE});

            if (permissions.length > 0) {
                ActivityCompat.requestPermissions(this, permissions, 1);
            } else if (uri != null) {
                Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
                intent.setDataAndType(uri, "image/jpeg");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setPackage("com.instagram.android");

                // Grants read access on the content URI to the target package explicitly, on top
                // of the flag set on the intent.
                grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Checks that some activity resolves the intent before starting it, so a device
                // without a suitable Instagram app gets a warning instead of a crash.
                if (getPackageManager().resolveActivity(intent, 0) != null)
                    startActivity(intent);
                else
                    ToastUtils.warning(this, "La tua app Instagram non e' abilitata alla condivisione di storie", Toast.LENGTH_LONG).show();
            } else
                ToastUtils.error(this, "Errore durante il salvataggio della foto", Toast.LENGTH_LONG).show();
        } else if (socialId == 2) {
            AnalyticsHelper.logEventWithParam("SharedLineupSocial", "Facebook Story");
            // canShow checks that this content type can be shared from the current install;
            // otherwise a warning is shown.
            if (com.facebook.share.widget.ShareDialog.canShow(ShareStoryContent.class)) {
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .build();

                com.facebook.share.widget.ShareDialog.show(this, new ShareStoryContent.Builder().setBackgroundAsset(photo).build());
            } else
                ToastUtils.warning(this, "La tua app Facebook non e' abilitata alla condivisione di storie", Toast.LENGTH_LONG).show();
        } else if (socialId == 3) {
            AnalyticsHelper.logEventWithParam("SharedLineupSocial", "Facebook Post");
            // Same check as for stories, here for photo content. The post carries the photo plus a
            // fixed hashtag.
            if (com.facebook.share.widget.ShareDialog.canShow(SharePhotoContent.class)) {
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .build();

                com.facebook.share.widget.ShareDialog.show(this, new SharePhotoContent.Builder()
                        .setShareHashtag(new ShareHashtag.Builder()
                                .setHashtag("#FantaMaster")
                                .build())
                        .addPhoto(photo)
                        .build());
            } else
                ToastUtils.warning(this, "La tua app Facebook non e' abilitata alla condivisione di foto", Toast.LENGTH_LONG).show();
        } else if (socialId == 4) {
            AnalyticsHelper.logEventWithParam("SharedLineupSocial", "Other");
            String[] permissions = DimensionUtils.getMissingPermissions(this, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
            if (permissions.length > 0) {
                ActivityCompat.requestPermissions(this, permissions, 4);
            } else if (uri != null) {
                // Plain send intent for any app. The read-URI flag lets the chosen target open the
                // cached file.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, "Condividi Formazione"));
            } else
                ToastUtils.error(this, "Errore durante il salvataggio della foto", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reorders the bench. The card at playerIndex is removed and reinserted where the drop centre
     * falls, shifting the cards in between. For example, [A, B, C, D] with A dropped on the third
     * card becomes [B, C, A, D]. A drop on the card's own position or outside every card changes
     * nothing, and exceptions are swallowed.
     */
    private void moveBenchPlayer(float dropCenterX, float dropCenterY, int playerIndex) {
        if (playerIndex < 0)
            return;

        try {
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.benchRecyclerView);
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();

            for (int i = 0; i < benchPlayers.size(); i++) {
                View subView = glm.getChildAt(i);
                float subViewLeft = subView.getX();
                float subViewTop = subView.getY();
                float subViewRight = subViewLeft + DimensionUtils.dpToPx(76);
                float subViewBottom = subViewTop + DimensionUtils.dpToPx(112);
                if ((dropCenterX >= subViewLeft && dropCenterX < subViewRight) && (dropCenterY >= subViewTop && dropCenterY < subViewBottom)) {
                    if (i == playerIndex)
                        return;

                    String playerName = benchPlayers.remove(playerIndex);
                    benchPlayers.add(i, playerName);

                    notifyBenchChanged();

                    return;
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Captures the scroll content, writes it to the cache and passes both the URI and the bitmap
     * to shareLineup. Any exception on the way, such as a failed write, ends in one error toast.
     * onRequestPermissionsResult calls it again after a grant.
     */
    private void captureAndShare(long socialId) {
        try {
            View scrollView = findViewById(R.id.scrollViewContainer);
            ScrollView scrollViewPort = (ScrollView) scrollView;
            Bitmap bitmap = captureView(scrollView, scrollViewPort.getChildAt(0).getHeight(), scrollViewPort.getChildAt(0).getWidth());
            Uri uri = saveBitmapToCache(bitmap);

            shareLineup(uri, bitmap, socialId);
        } catch (Exception ex) {
            ToastUtils.error(this, "Errore durante la condivisione", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Redraws the whole pitch. It does nothing while fieldFragment is null.
     */
    protected void refreshField() {
        if (fieldFragment != null) {
            fieldFragment.refreshLineup();
        }
    }

    /**
     * Runs the three updates that follow a whole-lineup change: the formation label, the subclass
     * hook and the save-button state. Callers add refreshField and notifyBenchChanged for the
     * views.
     */
    protected void refreshAll() {
        updateFormationLabel();
        onLineupChanged();
        updateSaveButton();
    }

    /**
     * Spaces the four-column bench so that the five horizontal gaps across the screen are equal,
     * with 16 dp outer and 12 dp inner vertical margins. At 1080 px width and density 2.75, a card
     * is 209 px, the free space is 244 and the spacing is 48. Columns 0-3 then get left/right
     * insets of 48/12, 36/24, 24/36 and 12/48, so each gap between cards is 48 px.
     */
    private class BenchSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = 0;
            outRect.bottom = 0;
            outRect.left = 0;
            outRect.right = 0;

            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION)
                return;

            // The row count is the ceiling of bench size over 4; for example, 7 cards make 2 rows.
            int roles = benchPlayers.size();
            int rows = roles / 4;
            if ((roles % 4) > 0) rows++;

            int row = position / 4;
            int column = position % 4;

            // System display metrics, so the widths are computed for the full screen width, not
            // for the RecyclerView.
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

            int top = Math.round(16 * displayMetrics.density);
            int middleY = Math.round(12 * displayMetrics.density);
            int bottom = Math.round(16 * displayMetrics.density);

            int width = Math.round(76 * displayMetrics.density);
            int free = displayMetrics.widthPixels - (width * 4);
            int spacing = free / 5;

            // With a single row the first branch wins, so that row's bottom gets the 12 dp gap,
            // not 16 dp.
            if (row == 0) {
                outRect.top = top;
                outRect.bottom = middleY;
            } else if (row == rows - 1) {
                outRect.top = 0;
                outRect.bottom = bottom;
            } else {
                outRect.top = 0;
                outRect.bottom = middleY;
            }

            outRect.left = spacing - column * spacing / 4;
            outRect.right = (column + 1) * spacing / 4;
        }
    }

    /**
     * Bench grid adapter over benchPlayers. Non-null names bind to draggable PlayerView cards, and
     * nulls bind to an empty card inflated from a layout. Tapping a filled card empties that slot;
     * tapping an empty one hands the position to the subclass.
     */
    private class BenchAdapter extends RecyclerView.Adapter<BenchAdapter.BenchViewHolder> {
        @Override
        public void onBindViewHolder(BenchViewHolder viewHolder, final int position) {
            int type = getItemViewType(position);
            if (type == 0) {
                final String playerName = benchPlayers.get(position);
                if (playerName == null)
                    return;

                final PlayerView playerView = (PlayerView) viewHolder.itemView;
                bindPlayerCard(playerView, playerName);

                // The tag and clip carry this bind-time position, which the drop handler uses as
                // the source index.
                enableBenchDrag(playerView, position);

                playerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The card is cleared in place, so the bench keeps its size and the slot
                        // shows as an empty card once it is rebound.
                        benchPlayers.set(position, null);
                        notifyItemChanged(position);

                        onLineupChanged();
                        onBenchPlayerRemoved(position);
                    }
                });
            } else {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEmptyBenchSlotClicked(position);
                    }
                });
            }
        }

        @Override
        public BenchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                PlayerView playerView = new PlayerView(parent.getContext());
                playerView.setCardElevation(0);
                playerView.setMaxCardElevation(0);
                playerView.setUseCompatPadding(false);
                playerView.setContentPadding(0, 0, 0, 0);
                playerView.setCardBackgroundColor(0);

                playerView.setClickable(true);
                playerView.setFocusable(true);

                // Fixed at 76 x 112 dp, the size that the drag hit tests and
                // BenchSpacingDecoration assume.
                GridLayoutManager.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(DimensionUtils.dpToPx(76), DimensionUtils.dpToPx(112));
                playerView.setLayoutParams(layoutParams);

                return new BenchViewHolder(playerView);
            }

            // Any non-zero view type gets the empty card. Both kinds are clickable and focusable
            // so the tap listeners set in onBindViewHolder fire.
            View emptyCard = LayoutInflater.from(parent.getContext()).inflate(R.layout.lineup_bench_empty_card, parent, false);
            emptyCard.setClickable(true);
            emptyCard.setFocusable(true);

            return new BenchViewHolder(emptyCard);
        }

        @Override
        public int getItemCount() {
            return benchPlayers.size();
        }

        /**
         * A null name maps to type 1, the empty card, and any name to type 0, a player card.
         */
        @Override
        public int getItemViewType(int position) {
            final String playerName = benchPlayers.get(position);
            if (playerName == null)
                return 1;

            return 0;
        }

        public class BenchViewHolder extends RecyclerView.ViewHolder {
            public BenchViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * General form of the bench spacing for spanCount columns. The left and right insets share
     * spacing so that every horizontal gap, edges included, equals spacing, and every item also
     * gets spacing below. With spanCount 4 and spacing 52, the columns get 52/13, 39/26, 26/39 and
     * 13/52.
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;

        public GridSpacingDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position

            int column = position % spanCount; // item column

            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            outRect.bottom = spacing; // item bottom
        }
    }

    /**
     * Legend sheet. Row 0 is a header card; rows 1 to n come from explanationsJson, each with a
     * title, a description and the same fixed sample card placed according to imagePosition.
     * explanationsJson must be loaded before this adapter is created, because getItemCount reads
     * its length.
     */
    private class ExplanationAdapter extends RecyclerView.Adapter<ExplanationAdapter.ExplanationViewHolder> {
        private void setMarginsDp(FrameLayout.LayoutParams params, int left, int top, int right, int bottom) {
            params.setMargins(DimensionUtils.dpToPx(left), DimensionUtils.dpToPx(top), DimensionUtils.dpToPx(right), DimensionUtils.dpToPx(bottom));
        }

        @Override
        public void onBindViewHolder(ExplanationViewHolder holder, int position) {
            if (position == 0) {
                holder.playerView.setPlayerName("Immobile");
                holder.playerView.setPlayerPictureForPlayer("Immobile");
                holder.playerView.setTeam("Lazio");
                holder.playerView.setPlayerRole("A");
                holder.playerView.setPlayerProgressBarValue(95);
                holder.playerView.setBottomLeftLabel("M");
                holder.playerView.setBottomRightLabel("FM");
                holder.playerView.setBottomLeftValue("7");
                holder.playerView.setBottomRightValue("10");

                holder.playerView.setPlayerIndex(5);
            } else {
                try {
                    // Row positions are shifted by one because row 0 is the header.
                    int itemIndex = position - 1;
                    JSONObject explanation = explanationsJson.getJSONObject(itemIndex);

                    holder.titleText.setText(explanation.getString("title"));
                    holder.descriptionText.setText(explanation.getString("description"));

                    holder.playerView.setPlayerName("Immobile");
                    holder.playerView.setPlayerPictureForPlayer("Immobile");
                    holder.playerView.setTeam("Lazio");
                    holder.playerView.setPlayerRole("A");
                    holder.playerView.setPlayerProgressBarValue(95);
                    holder.playerView.setBottomLeftLabel("M");
                    holder.playerView.setBottomRightLabel("FM");
                    holder.playerView.setBottomLeftValue("7");
                    holder.playerView.setBottomRightValue("10");
                    holder.playerView.setPlayerIndex(5);

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DimensionUtils.dpToPx(76), DimensionUtils.dpToPx(112));
                    // imagePosition 0 to 3 picks negative dp margins that shift the sample card
                    // within its container. Any other value keeps the zero margins of the new
                    // params.
                    int imagePosition = explanation.getInt("imagePosition");
                    switch (imagePosition) {
                        case 0:
                            setMarginsDp(layoutParams, -10, -4, 0, 0);
                            break;
                        case 1:
                            setMarginsDp(layoutParams, -10, -55, 0, 0);
                            break;
                        case 2:
                            setMarginsDp(layoutParams, -10, -35, 0, 0);
                            break;
                        case 3:
                            setMarginsDp(layoutParams, -40, -45, 0, 0);
                            break;
                    }

                    holder.playerView.setLayoutParams(layoutParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public ExplanationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = null;

            switch (viewType) {
                case 0:
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.header_explanation_row, parent, false);
                    break;
                case 1:
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.explanation_row, parent, false);
                    break;
            }

            return new ExplanationViewHolder(itemView, viewType);
        }

        @Override
        public int getItemCount() {
            // One extra item for the header row.
            return explanationsJson.length() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return 0;
            else return 1;
        }

        public class ExplanationViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout rowLayout;
            public FrameLayout playerContainer;
            public PlayerView playerView;
            public TextView titleText;
            public TextView descriptionText;

            public LinearLayout headerLayout;

            public ExplanationViewHolder(View v, int viewType) {
                super(v);

                if (viewType == 0) {
                    headerLayout = (LinearLayout) v;
                    playerView = (PlayerView) v.findViewById(R.id.playerView);
                } else {
                    rowLayout = (LinearLayout) v;
                    titleText = (TextView) v.findViewById(R.id.title);
                    descriptionText = (TextView) v.findViewById(R.id.description);
                    playerContainer = (FrameLayout) v.findViewById(R.id.playerContainer);
                    playerView = (PlayerView) v.findViewById(R.id.playerView);
                }
            }
        }
    }

    /**
     * Adds 1 dp below every row of the player list, and nothing on the other sides.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = 0;
            outRect.bottom = DimensionUtils.dpToPx(1);
            outRect.left = 0;
            outRect.right = 0;
        }
    }

    /**
     * Rows of the player sheet, one per name in selectablePlayers. bindSelectPlayerCell fills the
     * card and the info block, then click handlers are wired for replacing a player, official
     * stats and paywalled advanced stats.
     */
    private class SelectPlayerAdapter extends RecyclerView.Adapter<SelectPlayerAdapter.SelectPlayerViewHolder> {
        @Override
        public void onBindViewHolder(SelectPlayerViewHolder holder, int position) {
            final String playerName = selectablePlayers.get(position);

            bindSelectPlayerCell(holder.itemView, playerName);

            PlayerView playerContainer = (PlayerView) holder.itemView.findViewById(R.id.playerCard);
            Button addToPitchButton = (Button) holder.itemView.findViewById(R.id.addToPitchButton);
            View officialStatsLayout = holder.itemView.findViewById(R.id.standardStatsLayout);
            View advancedStatsLayout = holder.itemView.findViewById(R.id.advancedStatsLayout);

            // Listeners are set or cleared on every bind, because holders are recycled between
            // names.
            if (selectingMode) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        replacePlayer(playerName);
                    }
                };

                addToPitchButton.setOnClickListener(onClickListener);
                playerContainer.setOnClickListener(onClickListener);
            } else {
                addToPitchButton.setOnClickListener(null);
                playerContainer.setOnClickListener(null);
            }

            officialStatsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LineupBaseActivity.this, NewStatsDetailActivity.class);
                    intent.putExtra("player", playerName);
                    intent.putExtra("activity", "stats");
                    startActivity(intent);
                }
            });

            advancedStatsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Advanced stats need paywallPassed or the advanced_stats_2025 purchase.
                    // Otherwise the paywall runs, and when it lets the user through it loads the
                    // stats itself.
                    if (!paywallPassed && !MyApplication.isProductPurchased("advanced_stats_2025")) {
                        requestStatsUnlock(playerName);
                    } else {
                        // A cached entry opens the dialog at once; otherwise loadPlayerStats
                        // fetches, caches and then opens it.
                        if (statsCache.containsKey(playerName))
                            showStatsDialog(playerName);
                        else
                            loadPlayerStats(playerName);
                    }
                }
            });
        }

        @Override
        public SelectPlayerViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View cellView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lineup_select_player_cell, parent, false);

            Button addToPitchButton = (Button) cellView.findViewById(R.id.addToPitchButton);
            // Visibility and label are set once, at creation, from selectingMode and benchMode.
            // Each sheet builds a new adapter on a newly inflated list, so holders are never
            // reused across modes.
            if (selectingMode) {
                addToPitchButton.setVisibility(View.VISIBLE);
                addToPitchButton.setText(getAddButtonLabel());
            } else {
                addToPitchButton.setVisibility(View.GONE);
            }

            return new SelectPlayerViewHolder(cellView);
        }

        @Override
        public int getItemCount() {
            return selectablePlayers.size();
        }

        public class SelectPlayerViewHolder extends RecyclerView.ViewHolder {
            public SelectPlayerViewHolder(View cellView) {
                super(cellView);
            }
        }
    }

    /**
     * Formation picker cells. The current formation, matched ignoring case, is drawn filled with
     * white text. A tap re-cuts the lineup with applyFormation and closes the sheet.
     */
    private class ModuleAdapter extends RecyclerView.Adapter<ModuleAdapter.ModuleViewHolder> {
        @Override
        public void onBindViewHolder(ModuleViewHolder holder, int position) {
            final String module = formations.get(position);
            holder.name.setText(module);

            boolean isCurrent = module.equalsIgnoreCase(formation);
            if (isCurrent) {
                holder.container.setBackgroundResource(R.drawable.module_selected_background);
                holder.name.setTextColor(Color.WHITE);
            } else {
                holder.container.setBackgroundResource(R.drawable.module_background);
                holder.name.setTextColor(ContextCompat.getColor(LineupBaseActivity.this, R.color.colorPrimary));
            }

            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFormation(module);
                    bottomSheet.dismissSheet();
                }
            });
        }

        @Override
        public ModuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.module, parent, false);
            return new ModuleViewHolder(view, viewType);
        }

        @Override
        public int getItemCount() {
            return formations.size();
        }

        public class ModuleViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            FrameLayout container;

            public ModuleViewHolder(View itemView, int type) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.module);
                container = (FrameLayout) itemView.findViewById(R.id.moduleContainer);
            }
        }
    }

    /**
     * Fetches one player's stats behind a progress dialog, caches the object found under
     * stats.<name> in statsCache, and opens the dialog. A response without that name, or malformed
     * JSON, shows a generic error. The string failure callback forwards to the JSON one with a
     * null response. There, error_message is shown when present, and a null or keyless response
     * falls through the catch to the generic message.
     */
    protected void loadPlayerStats(String name) {
        final Dialog dialog = ProgressDialogs.show(this, "STATISTICHE", "Caricamento in corso...", true, false);
        ApiClient.getStats(java.util.Collections.singletonList(name), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Callbacks can arrive after the activity is destroyed. Nothing is touched then.
                if (isDestroyed())
                    return;

                dialog.dismiss();

                try {
                    if (response.getJSONObject("stats").has(name)) {
                        JSONObject stats = response.getJSONObject("stats").getJSONObject(name);
                        statsCache.put(name, stats);
                        showStatsDialog(name);
                    } else
                        ToastUtils.error(LineupBaseActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    ToastUtils.error(LineupBaseActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                if (isDestroyed())
                    return;

                dialog.dismiss();

                try {
                    ToastUtils.error(LineupBaseActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ToastUtils.error(LineupBaseActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Preloads the exit interstitial unless remove_ads_2025 is owned. On the AppLovin path, an
     * Amazon video bid is requested first; whether it succeeds or fails, its response or error is
     * attached as a local extra before the MAX ad loads. On the AdMob path, the Amazon slot bundle
     * rides along as extras. On both paths, closing the ad or failing to show it records the time,
     * resets the ad counter, stores lastShownAd and finishes the activity.
     */
    protected void loadInterstitialAd() {
        if (MyApplication.isProductPurchased("remove_ads_2025")) {
            interstitialAd = null;
            return;
        }

        if (MyApplication.isApplovinEnabled()) {
            // A new MAX ad object is made on each call. Its listener and the Amazon callback below
            // act on the field, so clearing the field stops a later load.
            maxInterstitialAd = new com.applovin.mediation.ads.MaxInterstitialAd("APPLOVIN_INTERSTITIAL_AD_UNIT_ID", this);
            maxInterstitialAd.setListener(new com.applovin.mediation.MaxAdListener() {
                @Override
                public void onAdLoaded(com.applovin.mediation.MaxAd ad) {
                    // An ad that finishes loading after the activity is destroyed is dropped.
                    if (isDestroyed())
                        maxInterstitialAd = null;
                }

                @Override
                public void onAdLoadFailed(String adUnitIdentifier, com.applovin.mediation.MaxError error) {
                    maxInterstitialAd = null;
                }

                @Override
                public void onAdDisplayFailed(com.applovin.mediation.MaxAd ad, com.applovin.mediation.MaxError error) {
                    maxInterstitialAd = null;

                    // lastInterstitialShownAt is stored in seconds, while the lastShownAd
                    // preference is stored in milliseconds.
                    MyApplication.lastInterstitialShownAt = (System.currentTimeMillis() / 1000);
                    MyApplication.adCounter = 0;
                    MyApplication.setAdCounter(0);

                    PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit()
                            .putLong("lastShownAd", System.currentTimeMillis())
                            .apply();

                    finish();
                }

                @Override
                public void onAdDisplayed(com.applovin.mediation.MaxAd ad) {
                    // Cleared once displayed, so confirmExit cannot show it again. The hidden
                    // callback still finishes the screen.
                    maxInterstitialAd = null;
                }

                @Override
                public void onAdHidden(com.applovin.mediation.MaxAd ad) {
                    maxInterstitialAd = null;

                    MyApplication.lastInterstitialShownAt = (System.currentTimeMillis() / 1000);
                    MyApplication.adCounter = 0;
                    MyApplication.setAdCounter(0);

                    PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit()
                            .putLong("lastShownAd", System.currentTimeMillis())
                            .apply();

                    finish();
                }

                @Override
                public void onAdClicked(com.applovin.mediation.MaxAd ad) {
                }
            });

            // Amazon bid for a 320 x 480 video slot. Its outcome is passed into the MAX request
            // rather than shown on its own.
            DTBAdRequest adRequest = new DTBAdRequest(MyApplication.getAmazonNetworkInfo());
            adRequest.setSizes(new DTBAdSize.DTBVideo(320, 480, "APS_VIDEO_SLOT_UUID"));

            adRequest.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    // An Amazon failure still loads the MAX ad and passes the error along. Only
                    // destruction of the activity cancels the load.
                    if (isDestroyed())
                        maxInterstitialAd = null;
                    else {
                        if (maxInterstitialAd != null) {
                            maxInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                            maxInterstitialAd.setRevenueListener(AnalyticsHelper.revenueListener);
                            maxInterstitialAd.loadAd();
                        }
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    if (isDestroyed())
                        maxInterstitialAd = null;
                    else {
                        if (maxInterstitialAd != null) {
                            maxInterstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                            maxInterstitialAd.setRevenueListener(AnalyticsHelper.revenueListener);
                            maxInterstitialAd.loadAd();
                        }
                    }
                }
            });
        } else {
            // AdMob path. The same Amazon slot bundle is attached twice: once as network extras
            // for the APS adapter and once for its custom interstitial event.
            Bundle apsAdBundle = DTBAdUtil.createAdMobInterstitialRequestBundle("APS_INTERSTITIAL_SLOT_UUID");

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(APSAdMobCustomEvent.class, apsAdBundle)
                    .addCustomEventExtrasBundle(APSAdMobCustomInterstitialEvent.class, apsAdBundle)
                    .build();

            InterstitialAd.load(this, getInterstitialAdUnit(), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            // The loaded ad is kept only while the activity is alive.
                            if (isDestroyed()) {
                                interstitialAd = null;
                                return;
                            }

                            interstitialAd = ad;

                            // These callbacks close the screen after the ad, because confirmExit
                            // shows the ad instead of calling finish itself.
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    interstitialAd = null;

                                    MyApplication.lastInterstitialShownAt = (System.currentTimeMillis() / 1000);
                                    MyApplication.adCounter = 0;
                                    MyApplication.setAdCounter(0);

                                    PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit()
                                            .putLong("lastShownAd", System.currentTimeMillis())
                                            .apply();
                                    finish();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                    interstitialAd = null;

                                    MyApplication.lastInterstitialShownAt = (System.currentTimeMillis() / 1000);
                                    MyApplication.adCounter = 0;
                                    MyApplication.setAdCounter(0);

                                    PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit()
                                            .putLong("lastShownAd", System.currentTimeMillis())
                                            .apply();
                                    finish();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    interstitialAd = null;
                                }

                                @Override
                                public void onAdImpression() {
                                    interstitialAd = null;
                                }
                            });
                        }
                    });
        }
    }

    protected String getInterstitialAdUnit() {
        if (MyApplication.useAlternateAdUnit(this))
            return "ADMOB_INTERSTITIAL_AD_UNIT_ID_1";
        else
            return "ADMOB_INTERSTITIAL_AD_UNIT_ID_2";
    }

    @Override
    public void setTitle(CharSequence title) {
        // Intentionally ignored
    }

    /**
     * Maps each roster entry by its "player" string, so a later duplicate name overwrites an
     * earlier one. The whole loop sits in one try, so the first entry without "player" stops
     * indexing of the rest. Nothing happens while teamPlayers is null.
     */
    protected void indexPlayers() {
        if (teamPlayers == null)
            return;

        try {
            for (int i = 0; i < teamPlayers.length(); i++) {
                JSONObject player = teamPlayers.getJSONObject(i);
                playersByName.put(player.getString("player"), player);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Appends eleven null slots. Called on an empty startingPlayers, it gives an empty pitch that
     * updateSaveButton treats as not savable. Called on a filled list, it appends beyond eleven.
     */
    protected void fillEmptySlots() {
        for (int i = 0; i < 11; i++)
            startingPlayers.add(null);
    }

    /**
     * Exit path for both back and the toolbar's up button. With ads enabled, it shows a ready
     * interstitial, whose close callback finishes the screen, or else finishes directly. Otherwise
     * a dialog warns that unsaved changes are lost, and only its positive button leaves, through
     * the same ad-or-finish step.
     */
    protected void confirmExit() {
        if (adsEnabled) {
            if (interstitialAd != null) {
                interstitialAd.show(LineupBaseActivity.this);
                // Cleared at once, so a second back press finishes instead of showing the same ad
                // again.
                interstitialAd = null;
            } else if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
                maxInterstitialAd.showAd();
                maxInterstitialAd = null;
            } else
                finish();

            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("FORMAZIONE")
                .setCancelable(true)
                .setMessage("Sei sicuro di voler uscire? Le modifiche non salvate verranno perse!")
                .setPositiveButton("SI, VOGLIO USCIRE!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can report a click after the activity is destroyed. Nothing
                        // is done then.
                        if(isDestroyed())
                            return;

                        dialog.dismiss();

                        if (interstitialAd != null) {
                            interstitialAd.show(LineupBaseActivity.this);
                            interstitialAd = null;
                        } else if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
                            maxInterstitialAd.showAd();
                            maxInterstitialAd = null;
                        } else
                            finish();
                    }
                })
                .setNegativeButton("NO, ASPETTA!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(isDestroyed())
                            return;

                        dialog.dismiss();
                    }
                });

        final AlertDialog alert = builder.create();
        // Button colours are set in onShow because the dialog's buttons only exist once it is
        // shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    TextView buttonYes = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView buttonNo = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

                    if (buttonYes != null)
                        buttonYes.setTextColor(ContextCompat.getColor(LineupBaseActivity.this, R.color.colorPrimary));

                    if (buttonNo != null)
                        buttonNo.setTextColor(ContextCompat.getColor(LineupBaseActivity.this, R.color.red));
                } catch (Exception ex) {
                }
            }
        });
        alert.show();
    }

    /**
     * Fills one PlayerView from playersByName. Status badges are exclusive, in the order injured,
     * doubtful, banned. Only a player with none of these shows the index, and only while showIndex
     * is on (1 if the field is missing); otherwise the index is 0. An unknown name, or any JSON
     * error, falls back to no role, dashes and an empty bar.
     */
    protected void bindPlayerCard(PlayerView itemView, String name) {
        JSONObject player = playersByName.get(name);
        itemView.setPlayerPictureForPlayer(name);
        itemView.setPlayerName(name);

        if (player != null) {
            try {
                itemView.setPlayerRole(player.getString("role"));
                itemView.setTeam(player.getString("team"));

                // Without lineup_info, the role stays set, but team, bar, index and values are
                // cleared to dashes.
                if (!player.isNull("lineup_info")) {
                    JSONObject info = player.getJSONObject("lineup_info");

                    if (info.optBoolean("injured"))
                        itemView.setIsPlayerInjured(true);
                    else if (info.optBoolean("injured_doubt"))
                        itemView.setIsPlayerInDoubt(true);
                    else if (info.optBoolean("banned"))
                        itemView.setIsPlayerBanned(true);
                    else if (showIndex) {
                        itemView.setPlayerIndex(info.optInt("index", 1));
                    } else
                        itemView.setPlayerIndex(0);

                    // The bar never drops below 5; for example, a starting value of 0 shows as 5.
                    int progress = Math.max(info.optInt("starting", 0), 5);
                    itemView.setPlayerProgressBarValue(progress);

                    double avg = info.optDouble("avg", 0);
                    double vote = info.optDouble("favg", 0);

                    itemView.setBottomLeftLabel("M");
                    // Both values show SV when avg is 0. Otherwise they are formatted with two
                    // decimals in the default locale, and any comma is replaced by a dot, so 6.5
                    // in an Italian locale becomes "6,50" and then "6.50".
                    itemView.setBottomLeftValue(avg == 0 ? "SV" : String.format("%.02f", avg).replace(",", "."));
                    itemView.setBottomRightLabel("FM");
                    itemView.setBottomRightValue(avg == 0 ? "SV" : String.format("%.02f", vote).replace(",", "."));
                } else {
                    itemView.setTeam(null);
                    itemView.setPlayerProgressBarValue(0);
                    itemView.setPlayerIndex(0);
                    itemView.setBottomLeftLabel("M");
                    itemView.setBottomRightLabel("FM");
                    itemView.setBottomLeftValue("-");
                    itemView.setBottomRightValue("-");
                }
            } catch (Exception ex) {
                itemView.setPlayerRole(null);
                itemView.setTeam(null);
                itemView.setPlayerProgressBarValue(0);
                itemView.setPlayerIndex(0);
                itemView.setBottomLeftLabel("M");
                itemView.setBottomRightLabel("FM");
                itemView.setBottomLeftValue("-");
                itemView.setBottomRightValue("-");
            }
        } else {
            itemView.setPlayerRole(null);
            itemView.setTeam(null);
            itemView.setPlayerProgressBarValue(0);
            itemView.setPlayerIndex(0);
            itemView.setBottomLeftLabel("M");
            itemView.setBottomRightLabel("FM");
            itemView.setBottomLeftValue("-");
            itemView.setBottomRightValue("-");
        }
    }

    /**
     * Binds one row of the player sheet: the card through bindPlayerCard, then the starting
     * probability, the status badge and text, the first duel opponent, the next match, two
     * standard and two advanced stats, and up to five recent marks from lineup_info. Each section
     * sets its views on every branch because rows are recycled. Missing lineup_info resets
     * everything with probability 5, and any exception resets everything with probability -1,
     * which shows "-".
     */
    protected void bindSelectPlayerCell(View itemView, String name) {
        final PlayerView playerCard = (PlayerView) itemView.findViewById(R.id.playerCard);
        bindPlayerCard(playerCard, name);

        final ImageView nextMatchHomeImage = (ImageView) itemView.findViewById(R.id.nextMatchHomeImage);
        final ImageView nextMatchAwayImage = (ImageView) itemView.findViewById(R.id.nextMatchAwayImage);
        final TextView nextMatchLabel = (TextView) itemView.findViewById(R.id.nextMatchLabel);
        final RoundedImageView desc1Image = (RoundedImageView) itemView.findViewById(R.id.desc1Image);
        final RoundedImageView desc2Image = (RoundedImageView) itemView.findViewById(R.id.desc2Image);
        final TextView desc1Label = (TextView) itemView.findViewById(R.id.desc1Label);
        final TextView desc2Label = (TextView) itemView.findViewById(R.id.desc2Label);
        final View desc2ProbLayout = itemView.findViewById(R.id.desc2ProbLayout);
        final TextView desc2ProbLabel = (TextView) itemView.findViewById(R.id.desc2ProbLabel);
        final RoundedImageView startingProbBar = (RoundedImageView) itemView.findViewById(R.id.startingProbBar);
        final TextView startingProbLabel = (TextView) itemView.findViewById(R.id.startingProbLabel);
        final TextView milanoSource = (TextView) itemView.findViewById(R.id.milanoSource);
        final TextView skySource = (TextView) itemView.findViewById(R.id.skySource);
        final TextView romaSource = (TextView) itemView.findViewById(R.id.romaSource);
        final TextView standardStat1 = (TextView) itemView.findViewById(R.id.standardStat1);
        final TextView standardStat2 = (TextView) itemView.findViewById(R.id.standardStat2);
        final TextView standardStatLabel1 = (TextView) itemView.findViewById(R.id.standardStatLabel1);
        final TextView standardStatLabel2 = (TextView) itemView.findViewById(R.id.standardStatLabel2);
        final TextView advancedStat1 = (TextView) itemView.findViewById(R.id.advancedStat1);
        final TextView advancedStat2 = (TextView) itemView.findViewById(R.id.advancedStat2);
        final TextView advancedStatLabel1 = (TextView) itemView.findViewById(R.id.advancedStatLabel1);
        final TextView advancedStatLabel2 = (TextView) itemView.findViewById(R.id.advancedStatLabel2);
        final TextView noMarksLabel = (TextView) itemView.findViewById(R.id.noMarksLabel);
        final View latestMarkLayout1 = itemView.findViewById(R.id.latestMarkLayout1);
        final View latestMarkLayout2 = itemView.findViewById(R.id.latestMarkLayout2);
        final View latestMarkLayout3 = itemView.findViewById(R.id.latestMarkLayout3);
        final View latestMarkLayout4 = itemView.findViewById(R.id.latestMarkLayout4);
        final View latestMarkLayout5 = itemView.findViewById(R.id.latestMarkLayout5);
        final TextView latestMark1 = (TextView) itemView.findViewById(R.id.latestMark1);
        final TextView latestMark2 = (TextView) itemView.findViewById(R.id.latestMark2);
        final TextView latestMark3 = (TextView) itemView.findViewById(R.id.latestMark3);
        final TextView latestMark4 = (TextView) itemView.findViewById(R.id.latestMark4);
        final TextView latestMark5 = (TextView) itemView.findViewById(R.id.latestMark5);
        final TextView latestOpponent1 = (TextView) itemView.findViewById(R.id.latestOpponent1);
        final TextView latestOpponent2 = (TextView) itemView.findViewById(R.id.latestOpponent2);
        final TextView latestOpponent3 = (TextView) itemView.findViewById(R.id.latestOpponent3);
        final TextView latestOpponent4 = (TextView) itemView.findViewById(R.id.latestOpponent4);
        final TextView latestOpponent5 = (TextView) itemView.findViewById(R.id.latestOpponent5);

        try {
            // An unknown name or null lineup_info resets all views and returns before lineup_info
            // is read.
            if (!playersByName.containsKey(name) || playersByName.get(name).isNull("lineup_info")) {
                nextMatchHomeImage.setImageDrawable(null);
                nextMatchAwayImage.setImageDrawable(null);
                nextMatchLabel.setText("");
                bindStartingProbability(5, startingProbLabel, startingProbBar);

                standardStat1.setText("-");
                standardStat2.setText("-");
                standardStatLabel1.setText("-");
                standardStatLabel2.setText("-");

                advancedStat1.setText("-");
                advancedStat2.setText("-");
                advancedStatLabel1.setText("-");
                advancedStatLabel2.setText("-");

                noMarksLabel.setVisibility(View.GONE);
                latestMarkLayout1.setVisibility(View.GONE);
                latestMarkLayout2.setVisibility(View.GONE);
                latestMarkLayout3.setVisibility(View.GONE);
                latestMarkLayout4.setVisibility(View.GONE);
                latestMarkLayout5.setVisibility(View.GONE);

                desc1Label.setText("");
                desc1Image.setVisibility(View.GONE);
                desc1Image.setCornerRadius(0);
                desc1Image.setBackgroundColor(Color.TRANSPARENT);
                desc1Image.setPadding(0, 0, 0, 0);
                desc1Image.setImageDrawable(null);

                desc2ProbLayout.setVisibility(View.GONE);
                desc2Image.setBackgroundColor(Color.TRANSPARENT);
                desc2ProbLabel.setText("");
                desc2Label.setText("");

                return;
            }

            JSONObject info = playersByName.get(name).getJSONObject("lineup_info");

            // A missing starting value counts as 0, which bindStartingProbability shows as 5%.
            bindStartingProbability(info.optInt("starting", 0), startingProbLabel, startingProbBar);

            if (!info.isNull("info")) {
                if (!info.getJSONObject("info").isNull("type")) {
                    // The info type picks the badge. starting, bench, risk and uncertain get plain
                    // icons; injury and ban get padded, rounded icons on the background colour;
                    // any other type hides the badge.
                    String type = info.getJSONObject("info").getString("type");

                    int imagePadding = DimensionUtils.dpToPx(4);
                    int radius = DimensionUtils.dpToPx(4);
                    switch (type) {
                        case "starting":
                            desc1Image.setVisibility(View.VISIBLE);
                            desc1Image.setCornerRadius(0);
                            desc1Image.setBackgroundColor(Color.TRANSPARENT);
                            desc1Image.setPadding(0, 0, 0, 0);
                            desc1Image.setImageResource(R.drawable.lineup_starting);
                            break;
                        case "bench":
                            desc1Image.setVisibility(View.VISIBLE);
                            desc1Image.setCornerRadius(0);
                            desc1Image.setBackgroundColor(Color.TRANSPARENT);
                            desc1Image.setPadding(0, 0, 0, 0);
                            desc1Image.setImageResource(R.drawable.lineup_bench);
                            break;
                        case "risk":
                            desc1Image.setVisibility(View.VISIBLE);
                            desc1Image.setCornerRadius(0);
                            desc1Image.setBackgroundColor(Color.TRANSPARENT);
                            desc1Image.setPadding(0, 0, 0, 0);
                            desc1Image.setImageResource(R.drawable.lineup_risk);
                            break;
                        case "uncertain":
                            desc1Image.setVisibility(View.VISIBLE);
                            desc1Image.setCornerRadius(0);
                            desc1Image.setBackgroundColor(Color.TRANSPARENT);
                            desc1Image.setPadding(0, 0, 0, 0);
                            desc1Image.setImageResource(R.drawable.lineup_uncertain);
                            break;
                        case "injury":
                            desc1Image.setVisibility(View.VISIBLE);
                            desc1Image.setCornerRadius(radius);
                            desc1Image.setBackgroundColor(ContextCompat.getColor(this, R.color.background));
                            desc1Image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                            desc1Image.setImageBitmap(getInjuredBitmap());
                            break;
                        case "ban":
                            desc1Image.setVisibility(View.VISIBLE);
                            desc1Image.setCornerRadius(radius);
                            desc1Image.setBackgroundColor(ContextCompat.getColor(this, R.color.background));
                            desc1Image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                            desc1Image.setImageResource(R.drawable.redcard);
                            break;
                        default:
                            desc1Image.setVisibility(View.GONE);
                            desc1Image.setCornerRadius(0);
                            desc1Image.setBackgroundColor(Color.TRANSPARENT);
                            desc1Image.setPadding(0, 0, 0, 0);
                            desc1Image.setImageDrawable(null);
                            break;
                    }

                    // The description is shown upper-cased, and an empty string when desc is
                    // missing.
                    desc1Label.setTextColor(ContextCompat.getColor(this, R.color.darkfmblue));
                    String description = info.getJSONObject("info").optString("desc", "");
                    desc1Label.setText(description.toUpperCase());

                    // Only the first entry of "vs" is shown. A prob of 50 or more is green and
                    // below 50 is red. The label reads "VS" over the other player's upper-cased
                    // name, with "VS" at 12 dp.
                    if (info.getJSONObject("info").isNull("vs") || info.getJSONObject("info").getJSONArray("vs").length() <= 0) {
                        desc2ProbLayout.setVisibility(View.GONE);
                        desc2Image.setBackgroundColor(Color.TRANSPARENT);
                        desc2ProbLabel.setText("");
                        desc2Label.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
                        desc2Label.setText("NESSUN BALLOTTAGGIO");
                    } else {
                        JSONObject advantage = info.getJSONObject("info").getJSONArray("vs").getJSONObject(0);
                        int vsPercentage = advantage.getInt("prob");
                        String vsPlayer = advantage.getString("player");

                        int imageColor = 0;
                        if (vsPercentage >= 50)
                            imageColor = R.color.emeraldgreen;
                        else
                            imageColor = R.color.red;

                        desc2ProbLayout.setVisibility(View.VISIBLE);
                        desc2Image.setBackgroundColor(ContextCompat.getColor(this, imageColor));

                        desc2ProbLabel.setText(String.format("%d%%", vsPercentage));
                        desc2ProbLabel.setTextColor(ContextCompat.getColor(this, imageColor));

                        String match = String.format("%s\n%s", "VS", vsPlayer.toUpperCase());
                        SpannableString matchSpannable = new SpannableString(match);
                        // The span covers only the first two characters, the "VS" line.
                        matchSpannable.setSpan(new AbsoluteSizeSpan(12, true), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        desc2Label.setTextColor(ContextCompat.getColor(this, R.color.darkfmblue));
                        desc2Label.setText(matchSpannable);
                    }
                } else {
                    desc1Image.setVisibility(View.GONE);
                    desc1Image.setCornerRadius(0);
                    desc1Image.setBackgroundColor(Color.TRANSPARENT);
                    desc1Image.setPadding(0, 0, 0, 0);
                    desc1Image.setImageDrawable(null);

                    desc1Label.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
                    desc1Label.setText("NESSUNA INFORMAZIONE");

                    desc2ProbLayout.setVisibility(View.GONE);
                    desc2Image.setBackgroundColor(Color.TRANSPARENT);
                    desc2ProbLabel.setText("");
                    desc2Label.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
                    desc2Label.setText("NESSUN BALLOTTAGGIO");
                }
            } else {
                desc1Image.setVisibility(View.GONE);
                desc1Image.setCornerRadius(0);
                desc1Image.setBackgroundColor(Color.TRANSPARENT);
                desc1Image.setPadding(0, 0, 0, 0);
                desc1Image.setImageDrawable(null);

                desc1Label.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
                desc1Label.setText("NESSUNA INFORMAZIONE");
                desc2ProbLayout.setVisibility(View.GONE);
                desc2Image.setBackgroundColor(Color.TRANSPARENT);
                desc2ProbLabel.setText("");
                desc2Label.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
                desc2Label.setText("NESSUN BALLOTTAGGIO");
            }

            // Next match. A blank home or away name clears the header and both logos; otherwise
            // both logos load and the header is styled.
            if (!info.isNull("match")) {
                JSONObject match = info.getJSONObject("match");

                String home = match.getString("home");
                String away = match.getString("away");

                if (home.isEmpty() || away.isEmpty()) {
                    nextMatchHomeImage.setImageDrawable(null);
                    nextMatchAwayImage.setImageDrawable(null);
                    nextMatchLabel.setText("");
                } else {
                    // The player's own team is set in ExtraBold. playerHome decides which side of
                    // "HOME - AWAY" that is; the other side and the separator get Regular.
                    boolean playerHome = playersByName.get(name).getString("team").equalsIgnoreCase(home);

                    MyApplication.loadTeamLogo(nextMatchHomeImage, home);
                    MyApplication.loadTeamLogo(nextMatchAwayImage, away);

                    home = home.toUpperCase();
                    away = away.toUpperCase();

                    String header = String.format("%s%s%s", home, " - ", away);
                    final SpannableString headerSpannable = new SpannableString(header);

                    // Offsets within "HOME - AWAY", where the separator is 3 characters. With the
                    // home name "HOME", the home side is 0-4, the separator 4-7 and the away side
                    // runs from 7 to the end.
                    int startFirst = (playerHome ? 0 : home.length() + 3);
                    int endFirst = (playerHome ? home.length() : headerSpannable.length());

                    int startSecond = (playerHome ? home.length() + 3 : 0);
                    int endSecond = (playerHome ? headerSpannable.length() : home.length());

                    headerSpannable.setSpan(new FontSpan(MyApplication.getTypeface("AkrobatRegular")), home.length(), home.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    headerSpannable.setSpan(new FontSpan(MyApplication.getTypeface("AkrobatExtraBold")), startFirst, endFirst, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    headerSpannable.setSpan(new FontSpan(MyApplication.getTypeface("AkrobatRegular")), startSecond, endSecond, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    nextMatchLabel.setText(headerSpannable);
                }
            } else {
                nextMatchHomeImage.setImageDrawable(null);
                nextMatchAwayImage.setImageDrawable(null);
                nextMatchLabel.setText("");
            }

            // Up to two entries are shown, and a missing entry shows "-" for both its value and
            // its name. Values and names are shown as the server sends them.
            if (!info.isNull("stats")) {
                JSONArray stats = info.getJSONArray("stats");

                if (stats.length() >= 1) {
                    JSONObject firstStat = stats.getJSONObject(0);
                    String valoreOfficialStat = firstStat.getString("value");
                    standardStat1.setText(valoreOfficialStat);
                    String labelOfficialStat = firstStat.getString("name");
                    standardStatLabel1.setText(labelOfficialStat);
                } else {
                    standardStat1.setText("-");
                    standardStatLabel1.setText("-");
                }

                if (stats.length() >= 2) {
                    JSONObject secondStat = stats.getJSONObject(1);
                    String valoreOfficialStat = secondStat.getString("value");
                    standardStat2.setText(valoreOfficialStat);
                    String labelOfficialStat = secondStat.getString("name");
                    standardStatLabel2.setText(labelOfficialStat);
                } else {
                    standardStat2.setText("-");
                    standardStatLabel2.setText("-");
                }
            } else {
                standardStat1.setText("-");
                standardStat2.setText("-");

                standardStatLabel1.setText("-");
                standardStatLabel2.setText("-");
            }

            // Same two-entry rule as the standard stats, applied to advanced_stats.
            if (!info.isNull("advanced_stats")) {
                JSONArray advancedStats = info.getJSONArray("advanced_stats");

                if (advancedStats.length() >= 1) {
                    JSONObject firstAdvancedStats = advancedStats.getJSONObject(0);
                    String valoreAdvancedStat = firstAdvancedStats.getString("value");
                    advancedStat1.setText(valoreAdvancedStat);
                    String labelAdvancedStats = firstAdvancedStats.getString("name");
                    advancedStatLabel1.setText(labelAdvancedStats);
                } else {
                    advancedStat1.setText("-");
                    advancedStatLabel1.setText("-");
                }

                if (advancedStats.length() >= 2) {
                    JSONObject secondAdvancedStat = advancedStats.getJSONObject(1);
                    String valoreAdvancedStat = secondAdvancedStat.getString("value");
                    advancedStat2.setText(valoreAdvancedStat);
                    String labelAdvancedStats = secondAdvancedStat.getString("name");
                    advancedStatLabel2.setText(labelAdvancedStats);
                } else {
                    advancedStat2.setText("-");
                    advancedStatLabel2.setText("-");
                }
            } else {
                advancedStat1.setText("-");
                advancedStat2.setText("-");

                advancedStatLabel1.setText("-");
                advancedStatLabel2.setText("-");
            }

            if (!info.isNull("latest_marks")) {
                // An empty latest_marks array shows the no-marks label, hides all five mark
                // layouts and returns.
                if (info.getJSONArray("latest_marks").length() <= 0) {
                    noMarksLabel.setVisibility(View.VISIBLE);
                    latestMarkLayout1.setVisibility(View.GONE);
                    latestMarkLayout2.setVisibility(View.GONE);
                    latestMarkLayout3.setVisibility(View.GONE);
                    latestMarkLayout4.setVisibility(View.GONE);
                    latestMarkLayout5.setVisibility(View.GONE);

                    return;
                }

                noMarksLabel.setVisibility(View.GONE);
                JSONArray latestMarks = info.getJSONArray("latest_marks");

                // Each mark shows SV when "mark" is 0, and otherwise "fmark" with one decimal. The
                // opponent is the away side when the player's team is the home side (suffix "C"),
                // and the home side otherwise (suffix "T"), cut to three letters. A name shorter
                // than three letters throws, and the outer catch resets the whole row.
                if (latestMarks.length() >= 1) {
                    JSONObject latestMark = latestMarks.getJSONObject(0);

                    String home = latestMark.getString("home");
                    String away = latestMark.getString("away");
                    boolean captain = latestMark.getString("team").equalsIgnoreCase(home);

                    double vote = latestMark.optDouble("mark", 0);
                    double fantaVote = latestMark.optDouble("fmark", 0);

                    String value = (vote == 0 ? "SV" : String.format("%.1f", fantaVote));
                    latestMark1.setText(value);

                    String opponent = (captain ? away : home).toUpperCase();
                    latestOpponent1.setText(String.format("%s (%s)", opponent.substring(0, 3), (captain ? "C" : "T")));

                    latestMarkLayout1.setVisibility(View.VISIBLE);
                } else
                    latestMarkLayout1.setVisibility(View.GONE);

                if (latestMarks.length() >= 2) {
                    JSONObject latestMark = latestMarks.getJSONObject(1);

                    String home = latestMark.getString("home");
                    String away = latestMark.getString("away");
                    boolean captain = latestMark.getString("team").equalsIgnoreCase(home);

                    double vote = latestMark.optDouble("mark", 0);
                    double fantaVote = latestMark.optDouble("fmark", 0);

                    String value = (vote == 0 ? "SV" : String.format("%.1f", fantaVote));
                    latestMark2.setText(value);

                    String opponent = (captain ? away : home).toUpperCase();
                    latestOpponent2.setText(String.format("%s (%s)", opponent.substring(0, 3), (captain ? "C" : "T")));

                    latestMarkLayout2.setVisibility(View.VISIBLE);
                } else
                    latestMarkLayout2.setVisibility(View.GONE);

                if (latestMarks.length() >= 3) {
                    JSONObject latestMark = latestMarks.getJSONObject(2);

                    String home = latestMark.getString("home");
                    String away = latestMark.getString("away");
                    boolean captain = latestMark.getString("team").equalsIgnoreCase(home);

                    double vote = latestMark.optDouble("mark", 0);
                    double fantaVote = latestMark.optDouble("fmark", 0);

                    String value = (vote == 0 ? "SV" : String.format("%.1f", fantaVote));
                    latestMark3.setText(value);

                    String opponent = (captain ? away : home).toUpperCase();
                    latestOpponent3.setText(String.format("%s (%s)", opponent.substring(0, 3), (captain ? "C" : "T")));

                    latestMarkLayout3.setVisibility(View.VISIBLE);
                } else
                    latestMarkLayout3.setVisibility(View.GONE);

                if (latestMarks.length() >= 4) {
                    JSONObject latestMark = latestMarks.getJSONObject(3);

                    String home = latestMark.getString("home");
                    String away = latestMark.getString("away");
                    boolean captain = latestMark.getString("team").equalsIgnoreCase(home);

                    double vote = latestMark.optDouble("mark", 0);
                    double fantaVote = latestMark.optDouble("fmark", 0);

                    String value = (vote == 0 ? "SV" : String.format("%.1f", fantaVote));
                    latestMark4.setText(value);

                    String opponent = (captain ? away : home).toUpperCase();
                    latestOpponent4.setText(String.format("%s (%s)", opponent.substring(0, 3), (captain ? "C" : "T")));

                    latestMarkLayout4.setVisibility(View.VISIBLE);
                } else
                    latestMarkLayout4.setVisibility(View.GONE);

                if (latestMarks.length() >= 5) {
                    JSONObject latestMark = latestMarks.getJSONObject(4);

                    String home = latestMark.getString("home");
                    String away = latestMark.getString("away");
                    boolean captain = latestMark.getString("team").equalsIgnoreCase(home);

                    double vote = latestMark.optDouble("mark", 0);
                    double fantaVote = latestMark.optDouble("fmark", 0);

                    String value = (vote == 0 ? "SV" : String.format("%.1f", fantaVote));
                    latestMark5.setText(value);

                    String opponent = (captain ? away : home).toUpperCase();
                    latestOpponent5.setText(String.format("%s (%s)", opponent.substring(0, 3), (captain ? "C" : "T")));

                    latestMarkLayout5.setVisibility(View.VISIBLE);
                } else
                    latestMarkLayout5.setVisibility(View.GONE);
            } else {
                noMarksLabel.setVisibility(View.VISIBLE);
                latestMarkLayout1.setVisibility(View.GONE);
                latestMarkLayout2.setVisibility(View.GONE);
                latestMarkLayout3.setVisibility(View.GONE);
                latestMarkLayout4.setVisibility(View.GONE);
                latestMarkLayout5.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            nextMatchHomeImage.setImageDrawable(null);
            nextMatchAwayImage.setImageDrawable(null);
            nextMatchLabel.setText("");

            bindStartingProbability(-1, startingProbLabel, startingProbBar);

            standardStat1.setText("-");
            standardStat2.setText("-");
            standardStatLabel1.setText("-");
            standardStatLabel2.setText("-");

            advancedStat1.setText("-");
            advancedStat2.setText("-");
            advancedStatLabel1.setText("-");
            advancedStatLabel2.setText("-");

            noMarksLabel.setVisibility(View.GONE);
            latestMarkLayout1.setVisibility(View.GONE);
            latestMarkLayout2.setVisibility(View.GONE);
            latestMarkLayout3.setVisibility(View.GONE);
            latestMarkLayout4.setVisibility(View.GONE);
            latestMarkLayout5.setVisibility(View.GONE);

            desc1Label.setText("");
            desc1Image.setVisibility(View.GONE);
            desc1Image.setCornerRadius(0);
            desc1Image.setBackgroundColor(Color.TRANSPARENT);
            desc1Image.setPadding(0, 0, 0, 0);
            desc1Image.setImageDrawable(null);

            desc2ProbLayout.setVisibility(View.GONE);
            desc2Image.setBackgroundColor(Color.TRANSPARENT);
            desc2ProbLabel.setText("");
            desc2Label.setText("");
        }
    }

    /**
     * The label shows the percentage floored at 5, or "-" for -1. The bar fills its parent and is
     * green from 90 up; it is 33 dp and red at 5 or below; otherwise it is 50 dp and orange, which
     * includes -1. For example, 0 shows "5%" on a short red bar, and 60 shows "60%" on a 50 dp
     * orange bar. The bar's params are cast to FrameLayout.LayoutParams, so its parent must be a
     * FrameLayout.
     */
    protected void bindStartingProbability(int startProb, TextView label, RoundedImageView bar) {
        int value = startProb;

        label.setText(value == -1 ? "-" : String.format("%d%%", Math.max(5, value)));

        int width;

        if (value >= 90)
            width = -1;
        else if (value <= 5 && value != -1)
            width = DimensionUtils.dpToPx(33);
        else
            width = DimensionUtils.dpToPx(50);

        if (value >= 90)
            bar.setBackgroundResource(R.color.emeraldgreen);
        else if (value <= 5 && value != -1)
            bar.setBackgroundResource(R.color.red);
        else
            bar.setBackgroundResource(R.color.orange);

        ViewGroup.LayoutParams params = bar.getLayoutParams();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
        layoutParams.height = -1;
        layoutParams.width = width;
        bar.setLayoutParams(layoutParams);
    }

    /**
     * Empties every slot but keeps the sizes of both lists, so the formation and the bench shape
     * stay. refreshAll then disables save, because the pitch now holds nulls.
     */
    protected void resetLineup() {
        for (int i = 0; i < startingPlayers.size(); i++) {
            startingPlayers.set(i, null);
        }

        for (int i = 0; i < benchPlayers.size(); i++) {
            benchPlayers.set(i, null);
        }

        refreshAll();
        refreshField();
        notifyBenchChanged();
    }

    /**
     * Re-cuts startingPlayers for a new formation, keeping players within their role blocks. Each
     * block keeps its first min(old, new) players, then either grows with nulls or loses its tail.
     * For example, going from 4-4-2 to 3-5-2 keeps the goalkeeper, defenders 1-3, midfielders 1-4
     * and both forwards, and adds one empty midfield slot. The fourth defender leaves the lineup
     * entirely rather than going to the bench. The list must be laid out for the current
     * formation.
     */
    protected void applyFormation(String f) {
        String[] currentParts = formation.split("-");
        String[] newParts = f.split("-");

        int currentDef = Integer.parseInt(currentParts[0]);
        int newDef = Integer.parseInt(newParts[0]);
        int currentMid = Integer.parseInt(currentParts[1]);
        int newMid = Integer.parseInt(newParts[1]);
        // Four parts mean a middle group between midfield and attack. With three parts that group
        // is 0, and the third number is the forward count.
        int currentWin = currentParts.length > 3 ? Integer.parseInt(currentParts[2]) : 0;
        int newWin = newParts.length > 3 ? Integer.parseInt(newParts[2]) : 0;
        int currentStr = currentParts.length > 3 ? Integer.parseInt(currentParts[3]) : Integer.parseInt(currentParts[2]);
        int newStr = newParts.length > 3 ? Integer.parseInt(newParts[3]) : Integer.parseInt(newParts[2]);

        List<String> players = new ArrayList<>();

        int cursor = 0;
        players.add(startingPlayers.get(cursor));

        // DEF
        cursor++;
        // cursor always advances by the old block size, so reads follow the old layout while
        // players is built in the new one.
        for (int i = cursor; i < Math.min(newDef, currentDef) + cursor; i++)
            players.add(startingPlayers.get(i));
        if (newDef > currentDef) {
            for (int i = cursor + currentDef; i < cursor + newDef; i++)
                players.add(null);
        }

        // MID
        cursor += currentDef;
        for (int i = cursor; i < Math.min(newMid, currentMid) + cursor; i++) {
            players.add(startingPlayers.get(i));
        }
        if (newMid > currentMid) {
            for (int i = cursor + currentMid; i < cursor + newMid; i++)
                players.add(null);
        }

        // WINGERS
        cursor += currentMid;
        // The middle group is only handled when either formation has one. cursor still advances by
        // currentWin, which is 0 when there is no middle group.
        if (currentWin > 0 || newWin > 0) {
            for (int i = cursor; i < Math.min(newWin, currentWin) + cursor; i++) {
                players.add(startingPlayers.get(i));
            }
            if (newWin > currentWin) {
                for (int i = cursor + currentWin; i < cursor + newWin; i++)
                    players.add(null);
            }
        }

        // STR
        cursor += currentWin;
        for (int i = cursor; i < Math.min(newStr, currentStr) + cursor; i++)
            players.add(startingPlayers.get(i));
        if (newStr > currentStr) {
            for (int i = cursor + currentStr; i < cursor + newStr; i++)
                players.add(null);
        }

        startingPlayers.clear();
        startingPlayers.addAll(players);

        // The new formation is stored only after the list is rebuilt, so the parsing above reads
        // the old one.
        formation = f;

        updateFormationLabel();
        updateSaveButton();
        refreshField();
    }

    protected void updateFormationLabel() {
        formationLabel.setText(formation);
    }

    /**
     * Keeps a drag visible. The drag y becomes content y by adding the bench list's top, and once
     * that comes within 13 px of the lineup buttons' top, the scroll view is sent to the bottom.
     * Bench drags first try scrollToTopIfNeeded and stop if it scrolled. The scroll is posted, so
     * it runs after the current drag event has been handled.
     */
    public void autoScrollOnDrag(float position, boolean isADrag, boolean fromBench) {
        try {
            RelativeLayout lineupButtonsLayout = (RelativeLayout) findViewById(R.id.lineupButtonsLayout);

            RecyclerView benchRecyclerView = (RecyclerView) findViewById(R.id.benchRecyclerView);
            float feetCenter = benchRecyclerView.getY() + position;

            if (fromBench && scrollToTopIfNeeded(position, feetCenter, benchRecyclerView.getY()))
                return;

            if (feetCenter + 13 >= lineupButtonsLayout.getY()) { // Scroll down
                final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewContainer);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sizes the bench RecyclerView to fit every row, so it never scrolls: 16 dp above, 16 dp
     * below, 112 dp per row and 12 dp between rows, matching BenchSpacingDecoration. At density 3
     * with 7 players there are 2 rows, so the height is 48 + 48 + 672 + 36 = 804 px. It then
     * attaches a four-column grid, the decoration, a new BenchAdapter and both drag listeners, so
     * benchPlayers must already have its final size.
     */
    protected void setupBench() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int cardHeight = Math.round(112 * displayMetrics.density);
        int top = Math.round(16 * displayMetrics.density);
        int bottom = Math.round(16 * displayMetrics.density);
        int spacing = Math.round(12 * displayMetrics.density);

        int benchCount = benchPlayers.size();
        int rows = benchCount / 4;
        if ((benchCount % 4) > 0)
            rows++;

        int adapterHeight = top + bottom + (cardHeight * rows) + (spacing * (rows - 1));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.benchRecyclerView);
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.height = adapterHeight;
        recyclerView.setLayoutParams(layoutParams);

        GridLayoutManager glm = new GridLayoutManager(this, 4);
        glm.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(glm);
        recyclerView.addItemDecoration(new BenchSpacingDecoration());
        benchAdapter = new BenchAdapter();
        recyclerView.setAdapter(benchAdapter);

        // The RecyclerView takes the drops that change the lineup. The container listener only
        // keeps auto-scrolling going around it.
        recyclerView.setOnDragListener(benchDragListener);
        ((RelativeLayout) findViewById(R.id.benchContainer)).setOnDragListener(benchContainerDragListener);
    }

    /**
     * Wires the screen's buttons to their handlers. saveButton and formationLayout must already
     * have been found in onCreate.
     */
    protected void setupButtons() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        Button allButton = (Button) findViewById(R.id.viceAllButton);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showViceAllSheet();
            }
        });

        formationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showModulePicker();
            }
        });

        ImageButton prevDayLineupButton = (ImageButton) findViewById(R.id.prevDayLineupButton);
        prevDayLineupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrevDayClicked();
            }
        });

        ImageButton resetLineupButton = (ImageButton) findViewById(R.id.resetLineupButton);
        resetLineupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetLineup();
            }
        });
    }

    /**
     * Label for the add button in each player cell, chosen by benchMode.
     */
    protected String getAddButtonLabel() {
        return benchMode ? "AGGIUNGI IN PANCHINA" : "AGGIUNGI IN CAMPO";
    }

    /**
     * Passes the whole roster to the comparator screen as a JSON string extra, so teamPlayers must
     * be set.
     */
    protected void openComparator() {
        Intent intent = new Intent(this, PlayersCompareChooseMainActivity.class);
        intent.putExtra("teamPlayers", teamPlayers.toString());
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back always goes through confirmExit, which shows an ad, finishes, or asks first.
        confirmExit();
    }

    /**
     * Two-option sheet for the suggested lineup and the comparator. Without paywallPassed or
     * premium, each option goes through showPaywall first. The feature runs when the rewarded ad
     * completes, or when it fails for any reason other than the network, and either way
     * paywallPassed is set for the rest of the activity.
     */
    protected void showViceAllSheet() {
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(400));

        View sheetView = LayoutInflater.from(this).inflate(R.layout.bottomsheet_vice_all, bottomSheet, false);
        bottomSheet.showWithSheetView(sheetView);

        sheetView.findViewById(R.id.recommendedLineup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.dismissSheet();

                if (!paywallPassed && !MyApplication.isPremiumUser()) {
                    showPaywall("FORMAZIONE CONSIGLIATA", "ViceAllenatore", new RewardedAdManager.RewardCallback() {
                        @Override
                        public void onComplete() {
                            paywallPassed = true;
                            suggestBestLineup();
                        }

                        @Override
                        public void onError(int errorCode) {
                            if (!RewardedAdManager.isNetworkError(errorCode)) {
                                paywallPassed = true;
                                suggestBestLineup();
                            }
                        }
                    });
                } else
                    suggestBestLineup();
            }
        });

        sheetView.findViewById(R.id.comparator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.dismissSheet();

                if (!paywallPassed && !MyApplication.isPremiumUser()) {
                    showPaywall("COMPARATORE GIOCATORI", "ViceAllenatore", new RewardedAdManager.RewardCallback() {
                        @Override
                        public void onComplete() {
                            paywallPassed = true;
                            openComparator();
                        }

                        @Override
                        public void onError(int errorCode) {
                            if (!RewardedAdManager.isNetworkError(errorCode)) {
                                paywallPassed = true;
                                openComparator();
                            }
                        }
                    });
                } else
                    openComparator();
            }
        });
    }

    /**
     * Builds a lineup greedily. Players are sorted by lineup_info.score, highest first; then for
     * each formation the best players fill one goalkeeper slot and the role counts until eleven
     * are placed. Formations that cannot be filled are skipped, and among complete ones the
     * highest total wins. The winner is written in slot order (P, D, C, T, A blocks) and the bench
     * is emptied. If no complete lineup has a positive total, an error is shown and the lineup is
     * left as it was.
     */
    protected void suggestBestLineup() {
        List<JSONObject> players = new ArrayList<>(playersByName.values());

        Collections.sort(players, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject j1, JSONObject j2) {
                int result = 0;

                try {
                    result = Double.valueOf(j1.getJSONObject("lineup_info").getDouble("score"))
                            .compareTo(Double.valueOf(j2.getJSONObject("lineup_info").getDouble("score")));
                } catch (Exception ex) {
                    // Players without lineup_info or a score compare as equal, and the fill loop
                    // skips them through its own catch.
                    return 0;
                }

                // The comparison is negated, so the sort runs in descending score order.
                return result * -1;
            }
        });

        List<JSONObject> bestLineup = new ArrayList<>();
        String bestFormation = null;
        double bestScore = 0;

        List<JSONObject> gkPlayers = new ArrayList<>();
        List<JSONObject> defPlayers = new ArrayList<>();
        List<JSONObject> midPlayers = new ArrayList<>();
        List<JSONObject> winPlayers = new ArrayList<>();
        List<JSONObject> strPlayers = new ArrayList<>();

        // The role lists are cleared per formation and reused; bestLineup keeps its own copy of
        // the winner.
        for (String f : formations) {
            gkPlayers.clear();
            defPlayers.clear();
            midPlayers.clear();
            winPlayers.clear();
            strPlayers.clear();

            String[] parts = f.split("-");

            int defPlayerCount = Integer.parseInt(parts[0]);
            int midPlayerCount = Integer.parseInt(parts[1]);
            int winPlayerCount = parts.length > 3 ? Integer.parseInt(parts[2]) : 0;
            int strPlayerCount = parts.length > 3 ? Integer.parseInt(parts[3]) : Integer.parseInt(parts[2]);

            int gkPlayerFormation = 1;
            int defPlayerFormation = 0;
            int winPlayerFormation = 0;
            int midPlayerFormation = 0;
            int strPlayerFormation = 0;
            double totalScore = 0;

            // Counts down as players are placed, and the scan stops once eleven are placed.
            int remainingPlayers = 11;
            for (JSONObject p : players) {
                try {
                    String playerRole = p.getString("role");

                    JSONObject lineupInfo = p.getJSONObject("lineup_info");
                    double playerScore = lineupInfo.getDouble("score");

                    // Exactly one goalkeeper; the other roles fill up to the counts parsed from
                    // the formation, with T only for four-part formations.
                    if (playerRole.equalsIgnoreCase("P")) {
                        if (gkPlayerFormation > 0) {
                            gkPlayers.add(p);
                            gkPlayerFormation--;
                            remainingPlayers--;
                            totalScore += playerScore;
                        }
                    } else if (playerRole.equalsIgnoreCase("D")) {
                        if (defPlayerFormation < defPlayerCount) {
                            defPlayers.add(p);
                            defPlayerFormation++;
                            remainingPlayers--;
                            totalScore += playerScore;
                        }
                    } else if (playerRole.equalsIgnoreCase("C")) {
                        if (midPlayerFormation < midPlayerCount) {
                            midPlayers.add(p);
                            midPlayerFormation++;
                            remainingPlayers--;
                            totalScore += playerScore;
                        }
                    } else if (playerRole.equalsIgnoreCase("T")) {
                        if (winPlayerFormation < winPlayerCount) {
                            winPlayers.add(p);
                            winPlayerFormation++;
                            remainingPlayers--;
                            totalScore += playerScore;
                        }
                    } else if (playerRole.equalsIgnoreCase("A")) {
                        if (strPlayerFormation < strPlayerCount) {
                            strPlayers.add(p);
                            strPlayerFormation++;
                            remainingPlayers--;
                            totalScore += playerScore;
                        }
                    }
                } catch (Exception ex) {
                }

                if (remainingPlayers == 0)
                    break;
            }

            // Strictly greater, so a later formation with an equal total does not replace an
            // earlier one.
            if (remainingPlayers == 0 && totalScore > bestScore) {
                bestLineup.clear();
                bestLineup.addAll(gkPlayers);
                bestLineup.addAll(defPlayers);
                bestLineup.addAll(midPlayers);
                bestLineup.addAll(winPlayers);
                bestLineup.addAll(strPlayers);
                bestScore = totalScore;
                bestFormation = f;
            }
        }

        if (bestFormation != null && bestScore > 0 && bestLineup.size() == 11) {
            try {
                formation = bestFormation;

                // Copied by index into the existing list, so startingPlayers must hold eleven
                // slots; a different size ends in the catch below.
                for (int i = 0; i < startingPlayers.size(); i++) {
                    JSONObject p = bestLineup.get(i);
                    startingPlayers.set(i, p.getString("player"));
                }

                for (int i = 0; i < benchPlayers.size(); i++) {
                    benchPlayers.set(i, null);
                }

                refreshAll();
                refreshField();
                notifyBenchChanged();

                ToastUtils.success(this, "Formazione consigliata elaborata con successo!", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                // Any failure while copying falls back to the first formation with every slot
                // empty.
                resetToDefaultFormation();
                refreshAll();
                refreshField();
                notifyBenchChanged();

                ToastUtils.error(this, "Errore durante l'elaborazione della formazione consigliata", Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastUtils.error(this, "Siamo spiacenti ma non ci sono abbastanza calciatori disponibili per poter elaborare la formazione", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the first formation and nulls every slot without touching the views; callers refresh
     * afterwards. formations must not be empty.
     */
    protected void resetToDefaultFormation() {
        formation = formations.get(0);

        for (int i = 0; i < startingPlayers.size(); i++)
            startingPlayers.set(i, null);

        for (int i = 0; i < benchPlayers.size(); i++)
            benchPlayers.set(i, null);
    }

    /**
     * Forwards server branding to the pitch. border_color and logo are required: if either is
     * missing, the catch skips branding entirely. left_image, right_image and link become null
     * when they are absent or JSON null. A null or empty object changes nothing.
     */
    protected void applyFieldBranding(JSONObject branding) {
        try {
            if (branding != null && branding.length() != 0) {
                String borderColor = branding.getString("border_color");
                String logo = branding.getString("logo");
                String leftImage = branding.isNull("left_image") ? null : branding.optString("left_image");
                String rightImage = branding.isNull("right_image") ? null : branding.optString("right_image");
                String link = branding.isNull("link") ? null : branding.optString("link");

                if (fieldFragment != null) {
                    fieldFragment.setFieldTint(borderColor, logo, leftImage, rightImage, link);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Binds the shared views, restores the saved index toggle and starts tracking the scroll
     * position. No lineup data or bench is set up here; setupBench and setupButtons are separate
     * calls. Everything runs in one try, so a missing view silently stops the rest.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_lineup);

            saveButton = (Button) findViewById(R.id.saveLineupButton);
            formationLayout = (LinearLayout) findViewById(R.id.selectFormationLayout);
            formationLabel = (TextView) findViewById(R.id.selectFormationLabel);
            fieldFragment = (LineupFieldFragment) getSupportFragmentManager().findFragmentById(R.id.fieldFragment);
            // Registers this activity as the fragment's listener.
            fieldFragment.setListener(this);

            showIndex = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getBoolean("lineup_show_index", false);

            showIndexLayout = (android.widget.RelativeLayout) findViewById(R.id.showLineupIndexLayout);
            showIndexIcon = (ImageView) findViewById(R.id.showLineupIndexIcon);
            showIndexCheckmark = (ImageView) findViewById(R.id.showLineupIndexCheckmark);
            showIndexLabel = (TextView) findViewById(R.id.showLineupIndexLabel);
            // A tap flips the flag, redraws the pitch and the bench (because bindPlayerCard reads
            // showIndex), confirms with a toast and saves the choice under lineup_show_index.
            showIndexLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIndex = !showIndex;
                    updateShowIndexToggle();
                    refreshField();
                    notifyBenchChanged();

                    if (showIndex)
                        ToastUtils.success(LineupBaseActivity.this, "Indice Schierabilita' Attivo").show();
                    else
                        ToastUtils.info(LineupBaseActivity.this, "Indice Schierabilita' Disattivato").show();

                    PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putBoolean("lineup_show_index", showIndex).apply();
                }
            });
            updateShowIndexToggle();

            notificationsLayout = (android.widget.RelativeLayout) findViewById(R.id.toggleNotificationsLayout);
            notificationsIcon = (ImageView) findViewById(R.id.toggleNotificationsIcon);
            notificationsCheckmark = (ImageView) findViewById(R.id.toggleNotificationsCheckmark);
            notificationsLabel = (TextView) findViewById(R.id.toggleNotificationsLabel);

            final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewContainer);
            // Records the scroll offset and content height on every scroll; moveDrag relies on
            // scrollY being current.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    scrollY = scrollView.getScrollY();
                    contentHeight = scrollView.getChildAt(0).getHeight();
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Expects statsCache to hold the name already; callers load it first.
     */
    protected void showStatsDialog(String name) {
        new AdvancedStatsDialog(this, statsCache.get(name)).show();
    }

    /**
     * Paywall for advanced stats. Getting through sets paywallPassed, which also unlocks the
     * suggestion and the comparator for this activity, and then fetches the stats. A network error
     * from the video leaves everything locked.
     */
    protected void requestStatsUnlock(final String name) {
        showPaywall("STATISTICHE", "Statistiche", new RewardedAdManager.RewardCallback() {
            @Override
            public void onComplete() {
                paywallPassed = true;
                loadPlayerStats(name);
            }

            @Override
            public void onError(int errorCode) {
                if (!RewardedAdManager.isNetworkError(errorCode)) {
                    paywallPassed = true;
                    loadPlayerStats(name);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lineup, menu);
        return true;
    }

    /**
     * Drops the cached bitmap and stops the tracking queue, so no further pixel requests are
     * dispatched.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        injuredBitmap = null;
        if (trackingQueue != null) {
            trackingQueue.stop();
            trackingQueue = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button exits the same way as back, through confirmExit.
        if (id == android.R.id.home) {
            confirmExit();
            return true;
        }

        if (id == R.id.action_share) {
            showShareSheet();
            return true;
        } else if (id == R.id.action_team) {
            showAllPlayersSheet();
            return true;
        } else if (id == R.id.action_info) {
            showExplanations();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Request codes are the share ids (1 for the Instagram story, 4 for other), so a grant re-runs
     * captureAndShare for the same target. Only the first result is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            captureAndShare(requestCode);
        else
            ToastUtils.warning(LineupBaseActivity.this, "Permessi non abilitati.").show();
    }

    /**
     * Loads explanations.json from assets once per process into the static explanationsJson, then
     * shows it in a bottom sheet through ExplanationAdapter. A load or parse failure shows a
     * warning and leaves the cache null, so the next call tries again.
     */
    protected void showExplanations() {
        if (explanationsJson == null) {
            try {
                InputStream is = getAssets().open("explanations.json");

                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                String json = new String(buffer, "UTF-8");

                explanationsJson = new JSONArray(json);
            } catch (Exception ex) {
                ToastUtils.warning(this, "Errore durante il caricamento delle informazioni").show();

                return;
            }
        }

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(600));

        View sheetView = LayoutInflater.from(this).inflate(R.layout.activity_player_explanation, bottomSheet, false);
        bottomSheet.showWithSheetView(sheetView);

        RecyclerView explanationsRecycler = (RecyclerView) sheetView.findViewById(R.id.explanationsRecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        explanationsRecycler.setLayoutManager(layoutManager);

        explanationsRecycler.setAdapter(new ExplanationAdapter());
    }

    /**
     * Shows selectablePlayers in a new bottom sheet with a new SelectPlayerAdapter; an empty list
     * only shows a toast. Callers fill selectablePlayers and set selectingMode first.
     */
    protected void showPlayerSelectSheet() {
        if (selectablePlayers.size() == 0) {
            ToastUtils.info(this, "Non ci sono giocatori da selezionare").show();
            return;
        }

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(600));

        View sheetView = LayoutInflater.from(this).inflate(R.layout.lineup_select_player_layout, bottomSheet, false);
        bottomSheet.showWithSheetView(sheetView);

        sheetView.findViewById(R.id.ballottaggioHeaderView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LineupBaseActivity.this, BallottaggiActivity.class);
                intent.putExtra("createType", BallottaggioType.formazione);
                startActivity(intent);
            }
        });

        RecyclerView playersRecycler = (RecyclerView) sheetView.findViewById(R.id.playersRecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        playersRecycler.setLayoutManager(layoutManager);
        playersRecycler.addItemDecoration(new DividerDecoration());

        playersRecycler.setAdapter(new SelectPlayerAdapter());
    }

    protected void notifyBenchChanged() {
        if (benchAdapter != null)
            benchAdapter.notifyDataSetChanged();
    }

    /**
     * Writes the chosen name into selectedSlot, on the bench or on the pitch according to
     * benchMode. The bench branch redraws one card and runs onLineupChanged and
     * onBenchPlayerRemoved. The pitch branch redraws the slot, rechecks save and passes the
     * displaced name, null for an empty slot, to onPlayerReplaced. The sheet is closed either way.
     */
    protected void replacePlayer(String name) {
        if (benchMode) {
            benchPlayers.set(selectedSlot, name);
            benchAdapter.notifyItemChanged(selectedSlot);
            onLineupChanged();
            onBenchPlayerRemoved(selectedSlot);
        } else {
            String replacedName = startingPlayers.get(selectedSlot);
            startingPlayers.set(selectedSlot, name);
            fieldFragment.refreshSlot(selectedSlot);
            updateSaveButton();
            onPlayerReplaced(replacedName);
        }

        bottomSheet.dismissSheet();
    }

    /**
     * Lists the candidates for one pitch slot. The slot's role follows from its index and the
     * formation, and only roster players of that role who are not already on the pitch or bench
     * are offered. For 3-4-1-2, slot 0 is P, 1-3 are D, 4-7 are C, 8 is T and 9-10 are A. For
     * 3-4-3 the T case is skipped, so 8-10 are A.
     */
    protected void openPlayerSelector(int slot) {
        selectingMode = true;
        benchMode = false;
        selectedSlot = slot;
        selectablePlayers.clear();
        Set<String> usedNames = new HashSet<>();
        // Null slots also enter the set, but they match no roster name.
        usedNames.addAll(startingPlayers);
        usedNames.addAll(benchPlayers);

        String[] parts = formation.split("-");
        String role = "";
        if (slot < 1) {
            role = "P";
        } else if (slot < Integer.parseInt(parts[0]) + 1) {
            role = "D";
        } else if (slot < Integer.parseInt(parts[0]) + 1 + Integer.parseInt(parts[1])) {
            role = "C";
        } else if (parts.length > 3 && slot < Integer.parseInt(parts[0]) + 1 + Integer.parseInt(parts[1]) + Integer.parseInt(parts[2])) {
            role = "T";
        } else {
            role = "A";
        }

        try {
            for (int i = 0; i < teamPlayers.length(); i++) {
                JSONObject p = teamPlayers.getJSONObject(i);
                String player = p.getString("player");

                // The role is compared ignoring case, like the other role checks in this class.
                if (p.getString("role").equalsIgnoreCase(role) && !usedNames.contains(player))
                    selectablePlayers.add(player);
            }

            showPlayerSelectSheet();
        } catch (Exception ex) {
        }
    }

    /**
     * Browse mode. selectingMode is off, so rows have no add button and taps on the card do
     * nothing. The roster is ordered P, D, C, T, A. Collections.sort is stable, so players of the
     * same role keep the map's key order; a role outside that list gets index -1 and sorts first.
     */
    protected void showAllPlayersSheet() {
        try {
            selectingMode = false;
            selectablePlayers.clear();
            selectablePlayers.addAll(playersByName.keySet());

            final List<String> roleSorting = Arrays.asList("P", "D", "C", "T", "A");
            Collections.sort(selectablePlayers, new Comparator<String>() {
                @Override
                public int compare(String p1, String p2) {
                    try {
                        String role1 = playersByName.get(p1).getString("role");
                        String role2 = playersByName.get(p2).getString("role");
                        int roleIndex1 = roleSorting.indexOf(role1);
                        int roleIndex2 = roleSorting.indexOf(role2);

                        if (roleIndex1 > roleIndex2)
                            return 1;
                        else if (roleIndex1 < roleIndex2)
                            return -1;
                    } catch (Exception ex) {
                    }

                    return 0;
                }
            });

            showPlayerSelectSheet();
        } catch (Exception ex) {

        }
    }

    /**
     * Formation picker sized to its rows. The gap is the width left by four 68 dp cells, split
     * five ways, and the sheet peeks at rows x (gap + 32 dp) + 60 dp. At 1080 px and density 3,
     * the gap is (1080 - 816) / 5 = 52, and 9 formations make 3 rows, so the height is 156 + 288 +
     * 180 = 624 px. Unlike the bench, this uses the real display metrics.
     */
    protected void showModulePicker() {
        int rows = formations.size() / 4;
        if ((formations.size() % 4) > 0)
            rows++;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        int width = ((displayMetrics.widthPixels - (DimensionUtils.dpToPx(68) * 4)) / 5);
        int height = (width * rows) + (DimensionUtils.dpToPx(32) * rows) + DimensionUtils.dpToPx(60);

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomSheet.setPeekSheetTranslation(height);

        View sheetView = LayoutInflater.from(this).inflate(R.layout.layout_module, bottomSheet, false);
        bottomSheet.showWithSheetView(sheetView);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        RecyclerView recyclerView = (RecyclerView) sheetView.findViewById(R.id.moduleRecycler);

        // The decoration gets the same gap, so the four columns and both edges are spaced evenly.
        recyclerView.addItemDecoration(new GridSpacingDecoration(4, width));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new ModuleAdapter());
    }

    /**
     * A disabled button is also dimmed to half opacity.
     */
    protected void setSaveEnabled(boolean enabled) {
        if (enabled) {
            saveButton.setEnabled(true);
            saveButton.setAlpha(1);
        } else {
            saveButton.setEnabled(false);
            saveButton.setAlpha(0.5f);
        }
    }

    /**
     * Save is allowed only when every pitch slot holds a name; empty bench cards do not matter.
     */
    protected void updateSaveButton() {
        if (startingPlayers.contains(null))
            setSaveEnabled(false);
        else
            setSaveEnabled(true);
    }

    /**
     * When the screen is scrolled and the drag position is at or above the current scroll offset,
     * scrolls smoothly back to the top.
     */
    @Override
    public void moveDrag(float f) {
        try {
            if (scrollY > 0 && f <= scrollY)
                ((ScrollView) findViewById(R.id.scrollViewContainer)).smoothScrollTo(0, 0);
        } catch (Exception ex) {
        }
    }


    /**
     * Swaps two pitch slots without any role check and redraws both. A bad index is swallowed
     * before any slot changes.
     */
    @Override
    public void swapPlayers(int fromIndex, int toIndex) {
        try {
            String from = startingPlayers.get(fromIndex);
            String to = startingPlayers.get(toIndex);

            startingPlayers.set(fromIndex, to);
            startingPlayers.set(toIndex, from);

            fieldFragment.refreshSlot(fromIndex);
            fieldFragment.refreshSlot(toIndex);

            updateSaveButton();
        } catch (Exception ex) {
        }
    }

    /**
     * Swaps a dragged pitch player with the bench card at toIndex, but only when that card holds a
     * known player whose role equals draggedRole, ignoring case. Drops on empty cards are ignored
     * here. The save state is rechecked on every exit.
     */
    @Override
    public void onBenchDrop(int fromIndex, int toIndex, String draggedRole) {
        try {
            if (fromIndex < 0 || toIndex < 0 || draggedRole == null) return;

            String benchedPlayerName = benchPlayers.get(toIndex);
            if (benchedPlayerName == null || benchedPlayerName.isEmpty()) return;
            if (!playersByName.containsKey(benchedPlayerName)) return;
            String benchedPlayerRole = playersByName.get(benchedPlayerName).optString("role", "");
            if (benchedPlayerRole == null || benchedPlayerRole.isEmpty()) return;
            if (!benchedPlayerRole.equalsIgnoreCase(draggedRole)) return;

            // The pitch slot's occupant goes to the bench card, and onPlayerDeselected is told its
            // name.
            String replacePlayerName = startingPlayers.get(fromIndex);
            startingPlayers.set(fromIndex, benchedPlayerName);
            benchPlayers.set(toIndex, replacePlayerName);
            onPlayerDeselected(replacePlayerName);

            fieldFragment.refreshSlot(fromIndex);
            notifyBenchChanged();

            onLineupChanged();
        } catch (Exception ex) {}
        finally { updateSaveButton(); }
    }

    /**
     * Offers four share targets. The picker items carry ids 1 to 4, the same values shareLineup
     * dispatches on, and each click passes its id to captureAndShare.
     */
    protected void showShareSheet() {
        PickerDialog dialog = new PickerDialog(this, "Condividi Formazione");
        dialog.addItems(new PickerItem[]{new PickerItem(1, "Storia Instagram", ContextCompat.getDrawable(this, R.drawable.instagram)),
                new PickerItem(2, "Storia Facebook", ContextCompat.getDrawable(this, R.drawable.facebook)),
                new PickerItem(3, "Post Facebook", ContextCompat.getDrawable(this, R.drawable.facebook)),
                new PickerItem(4, "Altro", ContextCompat.getDrawable(this, R.drawable.picture))});
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                captureAndShare(id);
            }
        });
        dialog.show();
    }

    /**
     * Shows the post-save dialog on a transparent window. It shows lineupBitmap scaled to a 300 dp
     * width, opens click_url when the image is tapped if one is given, and logs a show event only
     * when postSaveJson has enabled set to true.
     */
    protected void showPostSaveDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_post_save_lineup);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception ex) {
        }

        dialog.findViewById(R.id.postSendLineupClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ImageView postSendLineupImage = (ImageView) dialog.findViewById(R.id.postSendLineupImage);

        if (lineupBitmap != null) {
            float aspectRatio = (float) lineupBitmap.getWidth() / lineupBitmap.getHeight();

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) postSendLineupImage.getLayoutParams();
            // The height comes from the aspect ratio; for example, a 1200 x 800 bitmap at density
            // 3 gives 900 / 1.5 = 600 px.
            layoutParams.height = Math.round(DimensionUtils.dpToPx(300) / aspectRatio);
            postSendLineupImage.setLayoutParams(layoutParams);

            postSendLineupImage.setImageBitmap(lineupBitmap);
            postSendLineupImage.setVisibility(View.VISIBLE);
        } else {
            postSendLineupImage.setImageDrawable(null);
            postSendLineupImage.setVisibility(View.GONE);
        }

        // Only a non-null click_url makes the image tappable. The link opens in whichever app
        // handles ACTION_VIEW, and the campaign is logged.
        if (postSaveJson != null && !postSaveJson.isNull("click_url")) {
            postSendLineupImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(postSaveJson.getString("click_url")));
                        startActivity(i);

                        AnalyticsHelper.logEventWithParam("clicked_post_send_lineup", postSaveJson.optString("campaign", ""));
                    } catch (Exception e) {
                    }
                }
            });
        }

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        if (postSaveJson != null && postSaveJson.optBoolean("enabled", false))
            AnalyticsHelper.logEventWithParam("show_post_send_lineup", postSaveJson.optString("campaign", ""));

        // Fires the tracking pixel every time the dialog shows. Caching is off for the request and
        // the queue cache is cleared, so no stored response stands in for the hit. One queue is
        // reused across calls.
        if (postSaveJson != null && !postSaveJson.isNull("tracking_pixel")) {
            if (trackingQueue == null)
                trackingQueue = Volley.newRequestQueue(this);
            RequestQueue queue = trackingQueue;
            Request<String> spaceRequest = new StringRequest(Request.Method.GET, postSaveJson.optString("tracking_pixel"), null, null);
            spaceRequest.setShouldCache(false);

            queue.getCache().clear();
            queue.add(spaceRequest);
        }
    }

    /**
     * Builds the promo dialog for one of three feature texts; any other feature gets an empty
     * title and null texts. The primary button opens the in-app purchase, and the secondary button
     * shows a rewarded video for the placement. Only that video reports back through callback. A
     * null or empty feature shows nothing, so callback is never called.
     */
    protected void showPaywall(String feature, String placement, RewardedAdManager.RewardCallback callback) {
        if (feature == null || feature.isEmpty())
            return;

        String title = "";
        String message = null;
        String rewardedCta = null;
        String subscriptionCta = null;
        String dontClose = "OPPURE";
        String work = null;

        if (feature.equalsIgnoreCase("STATISTICHE")) {
            rewardedCta = "PROVA GRATIS IL MASTER PACK";
            subscriptionCta = "GUARDA UN VIDEO PUBBLICITARIO";
            work = "HAI QUALCHE DUBBIO DI FORMAZIONE?";
            message = "Grazie al Master Pack potrai accedere a tutte le Statistiche Avanzate e non commettere errori nello schieramento della formazione";
            title = "DIVENTA UN\nFANTALLENATORE PRO";

            work = "SBLOCCA LE STATISTICHE AVANZATE";
        } else if (feature.equalsIgnoreCase("FORMAZIONE CONSIGLIATA")) {
            rewardedCta = "PROVA GRATIS IL MASTER PACK";
            subscriptionCta = "GUARDA UN VIDEO PUBBLICITARIO";
            work = "HAI QUALCHE DUBBIO DI FORMAZIONE?";
            message = "Fatti aiutare dal nostro algoritmo che prende in considerazione una serie di statistiche e parametri oggettivi";
            title = "DIVENTA UN\nFANTALLENATORE PRO";
        } else if (feature.equalsIgnoreCase("COMPARATORE GIOCATORI")) {
            rewardedCta = "PROVA GRATIS IL MASTER PACK";
            subscriptionCta = "GUARDA UN VIDEO PUBBLICITARIO";
            work = "HAI QUALCHE DUBBIO DI FORMAZIONE?";
            message = "Fatti aiutare dal nostro comparatore che confronta per te tutte le statistiche pi\u00f9 importanti";
            title = "DIVENTA UN\nFANTALLENATORE PRO";
        }

        PremiumPromptBuilder builder = new PremiumPromptBuilder(title);
        builder.setSubtitle(work);
        builder.setMessage(message);
        builder.setPrimaryButtonText(rewardedCta);
        builder.setSeparatorText(dontClose);
        builder.setSecondaryButtonText(subscriptionCta);

        PromoDialog dialog = new PromoDialog(this, builder, new PromoDialog.PremiumPromptListener() {
            @Override
            public void onPrimaryClick() {
                try {
                    MyApplication.openInAppPurchaseDirect(LineupBaseActivity.this, true);
                } catch (Exception e) {
                }
            }

            @Override
            public void onSecondaryClick() {
                try {
                    // The rewarded video gets the placement and the caller's callback, and the
                    // callback decides whether the feature unlocks.
                    RewardedAdManager.getInstance().showRewardedVideo(LineupBaseActivity.this, placement, callback);
                } catch (Exception ex) {
                }
            }
        });
        dialog.show();
    }
}
