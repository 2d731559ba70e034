/*
 * Runs a full-screen pack-opening sequence that reveals the cards of a drop one at a time.
 * onCreate parses the "drop" intent extra into a card array, a background URL per card and a
 * description text, then binds the first card while it is still transparent. Tapping the open
 * label fades the intro, zooms the closed pack, captures the screen, splits that capture into two
 * overlay windows and slides them apart; the card then fades in and revealCurrentCard updates the
 * step, redeem and next-card labels. currentIndex and shownCount hold the shared progress, and the
 * next-card label advances the index until the last card, where it closes the screen. Sharing
 * writes the card image to a PNG file and offers it through a send chooser, asking for storage
 * permissions first when they are missing.
 */
package com.torverex.fantamaster.fantacard;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;

import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.CaptureTarget;

import com.nostra13.universalimageloader.core.assist.FailReason;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import toast.ToastUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnlockFantacardsActivity extends AppCompatActivity {

  private RelativeLayout contentLayout;
  private RelativeLayout hiddenCardLayout;
  private FrameLayout hiddenCard;
  private TextView openLabel;
  private ImageView backgroundImage;
  private AutofitTextView descriptionLabel;
  private TextView stepLabel;
  private TextView skipLabel;
  private TextView redeemLabel;
  private TextView redeemOthersLabel;
  private TextView shareLabel;
  private RarityFantaCardView card;

  private ImageView topHalf;
  private ImageView bottomHalf;
  private AnimatorSet splitAnimator;
  /**
   * Drawing-cache capture of the whole content view; both split overlays draw from this one
   * bitmap, and removeSplitViews clears the reference.
   */
  private Bitmap screenshot = null;
  private JSONObject dropData = null;
  private Long teamId = null;
  private JSONObject coachTeam = null;
  /**
   * Starts as an empty array so every length check works when no drop arrives; loadDropData
   * replaces it only with a non-empty array.
   */
  private JSONArray cards = new JSONArray();
  /**
   * Holds one entry per card in card order, so currentIndex selects the matching background for
   * both preloadBackground and showBackgroundImage.
   */
  private List<String> backgroundUrls = new ArrayList<>();
  /**
   * Counts completed reveals, not positions: it feeds the "shown/total" step label and the
   * remaining-card count in updateRedeemOthersLabel.
   */
  private int shownCount = 0;
  private int currentIndex = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The portrait lock is requested on every API level except Android 8.0 (O), where the activity
    // keeps whatever orientation the system gives it.
    if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    // Window features must be requested before setContentView, so this runs ahead of inflating the
    // layout.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
    setContentView(R.layout.activity_unlock_fantacards);

    contentLayout = findViewById(R.id.layout_content);
    hiddenCardLayout = findViewById(R.id.layout_hidden_card);

    contentLayout.setVisibility(View.VISIBLE);
    hiddenCardLayout.setVisibility(View.VISIBLE);
    hiddenCardLayout.setAlpha(1f);

    ImageButton closeButton = findViewById(R.id.button_close);
    closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        closeScreen();
      }
    });
    ImageButton closeHiddenButton = findViewById(R.id.button_close_hidden);
    closeHiddenButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        closeScreen();
      }
    });

    TextView cardNameLabel = findViewById(R.id.cardNameLabel);
    int currentYear = 2025;
    // Builds a two-line label from the year and the last two digits of the following year,
    // followed by PACK.
    String title = String.format(Locale.getDefault(), "%d/%s\nPACK", currentYear, String.valueOf(currentYear + 1).substring(2));
    cardNameLabel.setText(title);
    hiddenCard = findViewById(R.id.hidden_card);
    // The pack starts at 75% size so that zoomHiddenCard can grow it back to 1 as the opening
    // animation.
    hiddenCard.setScaleX(0.75f);
    hiddenCard.setScaleY(0.75f);

    openLabel = findViewById(R.id.labelOpen);
    openLabel.setAlpha(1f);
    openLabel.setClickable(true);
    openLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onOpenClicked();
      }
    });
    descriptionLabel = findViewById(R.id.labelDescription);
    descriptionLabel.setText("");
    descriptionLabel.setAlpha(1f);
    stepLabel = findViewById(R.id.labelStep);
    backgroundImage = findViewById(R.id.backgroundImageView);
    skipLabel = findViewById(R.id.labelSkip);
    skipLabel.setVisibility(View.INVISIBLE);
    skipLabel.setClickable(true);
    skipLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onSkipClicked();
      }
    });
    redeemLabel = findViewById(R.id.labelRedeem);
    redeemLabel.setVisibility(View.INVISIBLE);
    redeemOthersLabel = findViewById(R.id.labelRedeemOthers);
    redeemOthersLabel.setVisibility(View.INVISIBLE);
    redeemOthersLabel.setClickable(true);
    redeemOthersLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showNextCard();
      }
    });
    shareLabel = findViewById(R.id.labelShare);
    shareLabel.setVisibility(View.INVISIBLE);
    shareLabel.setClickable(true);
    shareLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        shareScreenshot();
      }
    });
    card = findViewById(R.id.card);

    // Process extras
    readDropExtra(getIntent());
    // With no cards there is nothing to open, so only the close buttons remain usable.
    openLabel.setVisibility(cards != null && cards.length() > 0 ? View.VISIBLE : View.GONE);
    updateStepLabel();
    if (cards != null && cards.length() > 0) {
      try {
        // The first card is bound here with alpha 0 by prepareFantacard, so its content is ready
        // before the split animation ends and only needs fading in.
        hideFantacard();
        prepareFantacard(cards.getJSONObject(currentIndex));
        preloadBackground(currentIndex);
      } catch (Exception ex) {
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // 999 is the request code used by shareScreenshot, so this branch repeats the file writing and
    // sharing once the first requested permission is granted.
    if (requestCode == 999 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      try {
        Bitmap bitmap = card.getScreenshot();
        if (bitmap == null) return;
        final CaptureTarget sharedFile = AppUtils.createPngCaptureTarget(this, "FANTAMASTER");
        OutputStream out = new FileOutputStream(sharedFile.getFile());
        boolean res;
        try {
          // PNG is lossless, so Android ignores the quality value of 80 for this format.
          res = bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
          out.flush();
        } finally {
          out.close();
        }
        if (res) {
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra(Intent.EXTRA_STREAM, sharedFile.getUri());
          intent.setType("image/png");
          startActivity(Intent.createChooser(intent, "Condividi"));
        } else {
          ToastUtils.error(this, "Errore durante il salvataggio dell'immagine").show();
        }
      } catch (Exception ex) {
        Log.e("UnlockFantacards", "Error: " + ex.getMessage());
      }
    }
  }

  @Override
  protected void onStop() {
    // Cancelling the split animation fires its cancel callback, which detaches the overlay windows
    // before the activity stops.
    cancelSplitAnimation();
    super.onStop();
  }

  private void cancelSplitAnimation() {
    if (splitAnimator != null) {
      splitAnimator.cancel();
    }
  }

  private void zoomHiddenCard() {
    // Grows the pack from 0.75 to full size over 1200 ms; only a normal end starts the screen
    // capture, so a cancelled zoom stops the sequence here.
    hiddenCard.animate().setDuration(1200).scaleX(1f).scaleY(1f)
                    .setListener(new Animator.AnimatorListener() {
                      @Override
                      public void onAnimationStart(Animator animation) {
                      }

                      @Override
                      public void onAnimationEnd(Animator animation) {
                        captureSplitScreen();
                      }

                      @Override
                      public void onAnimationCancel(Animator animation) {
                      }

                      @Override
                      public void onAnimationRepeat(Animator animation) {
                      }
                    });
  }

  /**
   * Shows the background and binds card index transparent, hides the action labels while the card
   * fades in, and lets the fade's end finish the reveal.
   */
  private void revealCardAt(int index) {
    try {
      showBackgroundImage(index);
      prepareFantacard(cards.getJSONObject(index));
      setRedeemVisible(false);
      skipLabel.setClickable(false);
      skipLabel.setVisibility(View.INVISIBLE);
      skipLabel.setAlpha(0f);
      shareLabel.setVisibility(View.INVISIBLE);
      redeemOthersLabel.setVisibility(View.INVISIBLE);
      // Both a finished and a cancelled fade run showFantacard and revealCurrentCard, so the card
      // becomes fully visible even if the fade is interrupted.
      card.setAlpha(0f);
      card.animate().setDuration(1000).alpha(1f)
              .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                  try {
                    showFantacard(cards.getJSONObject(currentIndex), true);
                    revealCurrentCard();
                  } catch (Exception ex) {
                  }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                  try {
                    showFantacard(cards.getJSONObject(currentIndex), true);
                    revealCurrentCard();
                  } catch (Exception ex) {
                  }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
              });
    } catch (Exception ex) {
    }
  }

  /**
   * Parse failures leave dropData null, and the finally block still runs loadDropData so the
   * league data is read in either case.
   */
  private void readDropExtra(Intent intent) {
    try {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        if (extras.containsKey("drop")) {
          this.dropData = new JSONObject(extras.getString("drop"));
        }
      }
    } catch (Exception ex) {
      this.dropData = null;
    } finally {
      loadDropData();
    }
  }

  /**
   * Everything runs inside one try, so the first missing field ends parsing at that point and the
   * fields not yet set keep their defaults.
   */
  private void loadDropData() {
    try {
      if (MyApplication.currentLeague != null) {
        if (!MyApplication.currentLeague.isNull("id")) {
          teamId = MyApplication.currentLeague.getLong("id");
        }
        JSONArray teams = MyApplication.currentLeague.getJSONArray("teams");
        if (teams != null && teams.length() > 0) {
          // Search my coach_team
          long myId = SessionManager.getInstance().getId();
          for (int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.getJSONObject(i);
            if (!team.isNull("coach_id") && team.getLong("coach_id") == myId) {
              coachTeam = team;
              break;
            }
          }
        }
      }
      if (this.dropData != null) {
        JSONArray cards = this.dropData.getJSONArray("cards");
        // An empty cards array in the drop does not replace the default, so length checks
        // elsewhere stay valid.
        if (cards != null && cards.length() > 0) {
          this.cards = cards;
        }
        if (this.cards != null && this.cards.length() > 0) {
          for (int i = 0; i < this.cards.length(); i++) {
            JSONObject model = this.cards.getJSONObject(i).getJSONObject("model");
            if (model != null) {
              // Background URLs are added in card order, so index i here matches card i. A model
              // without unlock_background adds a null entry, which keeps the indexes aligned.
              this.backgroundUrls.add(model.optString("unlock_background", null));
            }
          }
        }
        // getString throws when "text" is absent, but this comes after cards and URLs are stored,
        // so only the description stays at its empty default.
        String text = this.dropData.getString("text");
        if (text != null && !text.isEmpty()) {
          descriptionLabel.setText(text);
        }
      }
    } catch (Exception ex) {
    }
  }

  // Handle close button
  private void closeScreen() {
    finish();
  }

  /**
   * Binds the card with alpha 0 so a later fade can reveal it; a null or empty object hides the
   * card instead.
   */
  private void prepareFantacard(JSONObject fantacard) {
    try {
      if (fantacard == null || fantacard.length() == 0) {
        card.setVisibility(View.INVISIBLE);
      } else {
        card.setAlpha(0f);
        card.setFantacard(fantacard);
        card.setVisibility(View.VISIBLE);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Same binding as prepareFantacard but at full opacity; used once a reveal is complete.
   */
  private void showFantacard(JSONObject fantacard, boolean animated) {
    try {
      if (fantacard == null || fantacard.length() == 0) {
        card.setVisibility(View.INVISIBLE);
      } else {
        card.setAlpha(1f);
        card.setFantacard(fantacard);
        card.setVisibility(View.VISIBLE);
      }
    } catch (Exception ex) {
    }
  }

  private void hideFantacard() {
    try {
      card.setVisibility(View.INVISIBLE);
    } catch (Exception ex) {
    }
  }

  /**
   * Runs at the end of each card fade and on skip; it updates the remaining-card text before
   * incrementing shownCount, which the label arithmetic relies on.
   */
  private void revealCurrentCard() {
    try {
      skipLabel.setVisibility(View.INVISIBLE);
      updateRedeemOthersLabel();
      shareLabel.setVisibility(View.VISIBLE);
      redeemOthersLabel.setVisibility(View.VISIBLE);
      JSONObject cardData = cards.getJSONObject(currentIndex);
      showFantacard(cardData, false);
      shownCount++;
      updateStepLabel();
      updateRedeemLabel(currentIndex);
      // On the last card nothing is preloaded; otherwise the next card's background starts loading
      // while the user looks at this one.
      if (isLastCard()) {
        onRevealStart();
      } else {
        preloadBackground(currentIndex + 1);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Wired to the next-card label: on the last card it closes the screen, which matches the
   * "CHIUDI" text set for that case.
   */
  private void showNextCard() {
    try {
      if (isLastCard()) {
        finish();
      } else {
        currentIndex++;
        revealCardAt(currentIndex);
      }
    } catch (Exception ex) {
    }
  }

  private void onSkipClicked() {
    revealCurrentCard();
  }

  /**
   * Fades the description and the open label over 800 ms, then zooms the pack; the click is
   * disabled first so repeated taps cannot restart the sequence.
   */
  private void onOpenClicked() {
    if (this.cards != null && this.cards.length() > 0) {
      openLabel.setClickable(false);
      showBackgroundImage(currentIndex);
      descriptionLabel.animate().setDuration(800).alpha(0f);
      openLabel.animate().setDuration(800).alpha(0f)
              .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                  zoomHiddenCard();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                  zoomHiddenCard();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
              });
    } else {
      // No cards to reveal, so the screen simply closes.
      finish();
    }
  }

  private boolean isLastCard() {
    // Example: with 3 cards, indexes 2 and higher count as last; with 0 cards the bound is -1, so
    // index 0 already counts as last.
    return currentIndex >= cards.length() - 1;
  }

  private void updateStepLabel() {
    try {
      // Example: before any reveal with 5 cards this reads "0/5", and after the first reveal
      // "1/5".
      stepLabel.setText(String.format(Locale.getDefault(), "%d/%d", shownCount, cards.length()));
    } catch (Exception ex) {
    }
  }

  /**
   * Warms the loader's memory and disk caches so a later showBackgroundImage for the same URL can
   * display without waiting; a missing index or a null or empty URL is a no-op.
   */
  private void preloadBackground(int index) {
    try {
      if (backgroundUrls.isEmpty()) return;
      if (index >= backgroundUrls.size()) return;
      String url = backgroundUrls.get(index);
      if (url == null || url.isEmpty()) return;

      DisplayImageOptions options = new DisplayImageOptions.Builder()
              .cacheInMemory(true)
              .cacheOnDisk(true)
              .build();
      ImageLoader.getInstance().loadImage(url, options, null);
    } catch (Exception ex) {
    }
  }

  private void showBackgroundImage(int index) {
    try {
      backgroundImage.setVisibility(View.VISIBLE);
      // Three cases: an empty list leaves the current image, an index past the list sets the
      // default intro drawable, and a null or empty URL keeps the previous image.
      if (backgroundUrls.isEmpty()) return;
      if (index >= backgroundUrls.size()) {
        backgroundImage.setImageResource(R.drawable.bg_card_intro);
        return;
      }
      String url = backgroundUrls.get(index);
      if (url == null || url.isEmpty()) return;
      ImageLoader.getInstance().displayImage(url, backgroundImage, new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
          // A cancelled or failed load falls back to the default intro drawable so the view does
          // not stay blank.
          backgroundImage.setImageResource(R.drawable.bg_card_intro);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
          backgroundImage.setImageResource(R.drawable.bg_card_intro);
        }
      });
    } catch (Exception ex) {
    }
  }

  // Shows the redeem label when the card at the given index is unlocked
  private void updateRedeemLabel(int atIndex) {
    // Reads "unlocked" with false as the default, so a card without that flag or an index that
    // throws keeps the redeem label as it was.
    try {
      JSONObject cardData = cards.getJSONObject(atIndex);
      setRedeemVisible(cardData.optBoolean("unlocked", false));
    } catch (Exception ex) {
    }
  }

  private void setRedeemVisible(boolean visible) {
    try {
      redeemLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    } catch (Exception ex) {
    }
  }

  private void updateRedeemOthersLabel() {
    try {
      if (isLastCard()) {
        redeemOthersLabel.setText("CHIUDI");
      } else {
        int count = cards.length();
        // shownCount has not been incremented yet for the card being revealed. Example: 5 cards,
        // first reveal, shownCount 0, left = 5 - 1 = 4, giving "SCOPRI ALTRE 4 CARD"; at the
        // fourth card shownCount is 3 and left is 1.
        int left = count - (shownCount + 1);
        if (left == 1) {
          redeemOthersLabel.setText("SCOPRI ALTRA CARD");
        } else {
          redeemOthersLabel.setText(String.format(Locale.getDefault(), "SCOPRI ALTRE %d CARD", left));
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * A null image from the card view ends sharing silently; missing permissions start a request and
   * hand the rest to onRequestPermissionsResult.
   */
  private void shareScreenshot() {
    try {
      Bitmap bitmap = card.getScreenshot();
      if (bitmap == null) return;

      // Ask storage permissions
      String[] missingPermissions = DimensionUtils.getMissingPermissions(this, new String[] {
              Manifest.permission.READ_MEDIA_IMAGES,
              Manifest.permission.WRITE_EXTERNAL_STORAGE
      });
      if (missingPermissions.length > 0) {
        ActivityCompat.requestPermissions(
                this,
                missingPermissions,
                999
        );
        return;
      }
      // Write file
      final CaptureTarget sharedFile = AppUtils.createPngCaptureTarget(this, "FANTAMASTER");
      // The stream is closed in finally so the file handle is released even when compress throws.
      OutputStream out = new FileOutputStream(sharedFile.getFile());
      boolean res;
      try {
        res = bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
        out.flush();
      } finally {
        out.close();
      }
      if (res) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the app picked in the chooser read the content URI of the written PNG.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, sharedFile.getUri());
        intent.setType("image/png");
        startActivity(Intent.createChooser(intent, "Condividi"));
      } else {
        ToastUtils.error(this, "Errore durante il salvataggio dell'immagine").show();
      }
    } catch (Exception ex) {
      Log.e("UnlockFantacards", "Error: " + ex.getMessage());
    }
  }

  /**
   * Captures the content view, builds a top and a bottom overlay from the capture, then fades the
   * real pack layout out underneath them before the halves slide apart.
   */
  private void captureSplitScreen() {
    try {
      View content = getWindow().getDecorView().findViewById(android.R.id.content);
      // The drawing cache renders the view into a bitmap, so the overlays show exactly what was on
      // screen at the end of the zoom.
      content.setDrawingCacheEnabled(true);
      screenshot = content.getDrawingCache();
      // Example: a 1920 px tall capture gives rows 0 to 960 for the top half and 960 to 1920 for
      // the bottom.
      int splitY = screenshot.getHeight() / 2; // Half
      if (splitY > screenshot.getHeight()) {
        throw new IllegalArgumentException(
                String.format("Split Y coordinate [%s] exceeds the activity's height [%s]",
                        splitY,
                        screenshot.getHeight()));
      }

      // Bounds are:
      //  startY, endY, windowOffset
      int[] topBounds = {0, splitY, content.getTop()};
      int[] bottomBounds = {splitY, screenshot.getHeight(), content.getTop()};
      topHalf = addSplitView(this, screenshot, topBounds);
      bottomHalf = addSplitView(this, screenshot, bottomBounds);
      // The 200 ms fade happens beneath the opaque overlays, so the user still sees the captured
      // pack while the layout behind it disappears.
      hiddenCardLayout.animate().setDuration(200).alpha(0f)
              .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                  hiddenCardLayout.setVisibility(View.GONE);
                  animateSplitOpen();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
              });
    } catch (Exception ex) {
    }
  }

  /**
   * Adds an overlay window that draws rows bounds[0] to bounds[1] of the screenshot, placed at the
   * same on-screen height those rows came from.
   */
  private ImageView addSplitView(Activity activity,
                                 Bitmap screenshot, int[] bounds) {
    // Adds an overlay window that draws the given slice of the screenshot
    SplitImageView view = new SplitImageView(activity);
    view.setImageBitmap(screenshot);
    view.setClipRange(screenshot.getWidth(), bounds[0], bounds[1]);

    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.gravity = Gravity.TOP;
    layoutParams.x = 0;
    // Example: content top 0 and bounds {960, 1920} give y = 960 and height = 960, lining the
    // bottom slice up with where it was captured.
    layoutParams.y = bounds[2] + bounds[0];
    layoutParams.height = bounds[1] - bounds[0];
    layoutParams.width = screenshot.getWidth();
    // A translucent pixel format lets the overlay show any transparent pixels of the capture over
    // the activity below.
    layoutParams.format = PixelFormat.TRANSLUCENT;
    layoutParams.windowAnimations = 0;
    activity.getWindowManager().addView(view, layoutParams);
    return view;
  }

  /**
   * Slides the top overlay up and the bottom overlay down by their own heights over 1000 ms, then
   * removes them and reveals the current card.
   */
  private void animateSplitOpen() {
    try {
      TimeInterpolator openInterpolator = new DecelerateInterpolator();
      View viewAnimated1 = topHalf;
      View viewAnimated2 = bottomHalf;

      // Posting runs the animation setup on a later pass of the main looper, after the overlay
      // windows were added, and getHeight is read at that point.
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          splitAnimator = new AnimatorSet();
          // Hardware layers are enabled for the slide and turned off again in removeSplitViews.
          viewAnimated1.setLayerType(View.LAYER_TYPE_HARDWARE, null);
          viewAnimated2.setLayerType(View.LAYER_TYPE_HARDWARE, null);
          splitAnimator.addListener(new Animator.AnimatorListener() {
            // AnimatorSet also fires onAnimationEnd after a cancel, so this flag stops the
            // overlays from being removed and the card from being revealed a second time.
            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
              if (cancelled) return;
              removeSplitViews(UnlockFantacardsActivity.this);
              revealCardAt(currentIndex);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
              cancelled = true;
              removeSplitViews(UnlockFantacardsActivity.this);
              revealCardAt(currentIndex);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
          });
          // Negative translation moves the top half up and off its position; the bottom half moves
          // down by its own height.
          ObjectAnimator animation1 = ObjectAnimator.ofFloat(viewAnimated1, "translationY", -1 * viewAnimated1.getHeight());
          ObjectAnimator animation2 = ObjectAnimator.ofFloat(viewAnimated2, "translationY", viewAnimated2.getHeight());
          if (openInterpolator != null) {
            animation1.setInterpolator(openInterpolator);
            animation2.setInterpolator(openInterpolator);
          }
          hiddenCardLayout.setVisibility(View.GONE);
          splitAnimator.setDuration(1000);
          splitAnimator.playTogether(animation1, animation2);
          splitAnimator.start();
        }
      });
    } catch (Exception ex) {
    }
  }

  private void onRevealStart() {
  }

  /**
   * Drops the hardware layers, detaches the overlay windows and releases the screenshot; each
   * removal is wrapped so a failure on one view does not stop the rest.
   */
  private void removeSplitViews(Activity activity) {
    if (topHalf != null) {
      topHalf.setLayerType(View.LAYER_TYPE_NONE, null);
      try {
        activity.getWindowManager().removeViewImmediate(bottomHalf);
      } catch (Exception ignored) {
      }
    }
    if (bottomHalf != null) {
      bottomHalf.setLayerType(View.LAYER_TYPE_NONE, null);
      try {
        activity.getWindowManager().removeViewImmediate(topHalf);
      } catch (Exception ignored) {
      }
    }
    screenshot = null;
  }

  /**
   * Image view that draws only a horizontal band of its bitmap, set by setClipRange, at its own
   * top edge.
   */
  private static class SplitImageView extends AppCompatImageView {
    private Paint paint;
    private Rect dstRect;
    private Rect srcRect;

    public SplitImageView(Context context) {
      super(context);
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Example: width 1080, fromY 960, toY 1920 gives source rows 960 to 1920 drawn into
     * destination rows 0 to 960.
     */
    public void setClipRange(int width, int fromY, int toY) {
      srcRect = new Rect(0, fromY, width, toY);
      dstRect = new Rect(0, 0, width, toY - fromY);
    }

    /**
     * Without a bitmap drawable it falls back to normal ImageView drawing; otherwise it draws the
     * selected band with the anti-aliased paint.
     */
    @Override
    protected void onDraw(Canvas canvas) {
      Drawable drawable = getDrawable();
      Bitmap bitmap = drawable != null && drawable instanceof BitmapDrawable
              ? ((BitmapDrawable) drawable).getBitmap() : null;
      if (bitmap == null) {
        super.onDraw(canvas);
      } else {
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
      }
    }
  }
}
