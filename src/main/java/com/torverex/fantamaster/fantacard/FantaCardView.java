/*
 * A card widget that inflates its own layout and fills it from a JSON card holding a "model"
 * object (colors, background, brand logo) and a "release" object (player, subtitle, role, fm,
 * team, flag, atts, id). bindCard either fills everything at once, or sets the revealed flag and
 * runs a chain of fades: nation, team, player image, player info, attributes. Each step starts
 * from the previous step's end callback and ends the animationEndListener at the close. The
 * animated path loads no images itself, so those views show whatever an earlier call left there.
 * setFantaCardEmpty shows styling, picture, team, flag, role and fm while leaving name, subtitle
 * and attributes blank at zero alpha. The fields playerId, revealed and backgroundUrl are shared
 * by all of these paths.
 */
package com.torverex.fantamaster.fantacard;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.FailReason;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FantaCardView extends CardView {

    /**
     * Invoked once, when the last fade of the reveal chain finishes, and only if the card is still
     * in revealed mode at that moment.
     */
    public interface AnimationEndListener {
        void onAnimationsEnd();
    }

    /**
     * Milliseconds per fade. The five chained steps run one after another, so a full reveal takes
     * about 5 × 900 = 4500 ms.
     */
    private final int animationDuration = 900;

    /**
     * Stays null until a release carrying "id" is bound. resetViews sets it back to null in both
     * of its modes.
     */
    private Integer playerId = null;
    public AnimationEndListener animationEndListener = null;
    /**
     * Set by bindCard to its animated argument. Every step and every end callback checks it, so a
     * later non-animated bindCard stops the chain at the next check.
     */
    private boolean revealed = false;
    /**
     * URL of the last background that finished loading, or empty when none. setBackgroundPicture
     * compares against it to skip a reload.
     */
    private String backgroundUrl = "";

    // Reveal sequence: nation, team, player image, player info, attributes.
    private void animateNation(@SuppressWarnings("NullableProblems") final JSONObject release) {
        // Bails out if a non-animated bind has already replaced the reveal.
        if(!revealed) return;
        RoundedImageView nationImage = (RoundedImageView) findViewById(R.id.nationImage);
        // Starts from fully transparent so the fade always runs the full 0 to 1 range, whatever
        // alpha an earlier bind left behind.
        nationImage.setAlpha(0f);
        nationImage.animate().setDuration(animationDuration).alpha(1f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Checked again because a non-animated bindCard may arrive during the 900 ms fade.
                // Without this check, the old chain would keep running over the new content.
                if(!revealed) return;
                animateTeam(release);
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
     * Fades the team background and logo together. Only the logo carries the listener; both use
     * the same duration, so they finish together and the chain moves on once.
     */
    private void animateTeam(@SuppressWarnings("NullableProblems") final JSONObject release) {
        if(!revealed) return;
        RoundedImageView teamImageBg = (RoundedImageView) findViewById(R.id.teamImageBackground);
        ImageView teamImage = (ImageView) findViewById(R.id.teamImage);

        teamImageBg.setAlpha(0f);
        teamImage.setAlpha(0f);

        // No listener here; the logo's animation drives the next step.
        teamImageBg.animate().setDuration(animationDuration).alpha(1);
        teamImage.animate().setDuration(animationDuration).alpha(1).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(!revealed) return;
                // Hands the same release object down the chain, so later steps read from what
                // bindCard received.
                animatePlayerImage(release);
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
     * Third step: fades in the player picture that is already in the view. No picture is loaded
     * here.
     */
    private void animatePlayerImage(@SuppressWarnings("NullableProblems") final JSONObject release) {
        if(!revealed) return;
        ImageView playerImage = (ImageView) findViewById(R.id.playerImage);

        playerImage.setAlpha(0f);
        playerImage.animate().setDuration(animationDuration).alpha(1).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(!revealed) return;
                animatePlayerInfo(release);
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
     * Makes the name and subtitle visible but at zero alpha, fills them from the release, then
     * fades both in.
     */
    private void animatePlayerInfo(@SuppressWarnings("NullableProblems") final JSONObject release) {
        if(!revealed) return;
        TextView playerNameView = (TextView) findViewById(R.id.playerName);
        playerNameView.setAlpha(0f);
        playerNameView.setVisibility(VISIBLE);
        TextView subtitleView = (TextView) findViewById(R.id.subTitle);
        subtitleView.setAlpha(0f);
        subtitleView.setVisibility(VISIBLE);

        // getString throws when a key is missing, and the catch swallows it. For example, a
        // release with "player" but no "subtitle" sets the name and leaves the subtitle as
        // resetViews cleared it. The fade still runs either way.
        try {
            if(release != null) {
                this.setPlayerName(release.getString("player"));
                this.setSubtitle(release.getString("subtitle"));
            }
        }
        catch (JSONException e) {}

        // The subtitle fades alongside the name; only the name's animation continues the chain.
        subtitleView.animate().setDuration(animationDuration).alpha(1);
        playerNameView.animate().setDuration(animationDuration).alpha(1).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(!revealed) return;
                animateAttributes(release);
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
     * Last step. It hides the eight attribute texts, the divider line and the badge container,
     * fills the attributes from "atts", and fades everything in together.
     */
    private void animateAttributes(@SuppressWarnings("NullableProblems") final JSONObject release) {
        if(!revealed) return;
        TextView attr0Value = (TextView) findViewById(R.id.attr0Value);
        attr0Value.setAlpha(0f);
        TextView attr0Name = (TextView) findViewById(R.id.attr0Name);
        attr0Name.setAlpha(0f);
        TextView attr1Value = (TextView) findViewById(R.id.attr1Value);
        attr1Value.setAlpha(0f);
        TextView attr1Name = (TextView) findViewById(R.id.attr1Name);
        attr1Name.setAlpha(0f);
        TextView attr2Value = (TextView) findViewById(R.id.attr2Value);
        attr2Value.setAlpha(0f);
        TextView attr2Name = (TextView) findViewById(R.id.attr2Name);
        attr2Name.setAlpha(0f);
        TextView attr3Value = (TextView) findViewById(R.id.attr3Value);
        attr3Value.setAlpha(0f);
        TextView attr3Name = (TextView) findViewById(R.id.attr3Name);
        attr3Name.setAlpha(0f);
        View line = findViewById(R.id.attributesLine);
        line.setAlpha(0f);
        RelativeLayout badgeContainer = (RelativeLayout) findViewById(R.id.badgeContainer);
        badgeContainer.setAlpha(0f);

        try {
            // Without "atts" the attribute texts stay as resetViews(true) cleared them, and the
            // fade still shows the line and badge.
            if(release != null && release.has("atts")) this.setAttributes(release.getJSONArray("atts"));
        }
        catch (JSONException e) {}

        attr0Value.animate().setDuration(animationDuration).alpha(1);
        attr0Name.animate().setDuration(animationDuration).alpha(1);
        attr1Value.animate().setDuration(animationDuration).alpha(1);
        attr1Name.animate().setDuration(animationDuration).alpha(1);
        attr2Value.animate().setDuration(animationDuration).alpha(1);
        attr2Name.animate().setDuration(animationDuration).alpha(1);
        attr3Value.animate().setDuration(animationDuration).alpha(1);
        attr3Name.animate().setDuration(animationDuration).alpha(1);
        badgeContainer.animate().setDuration(animationDuration).alpha(1);
        // The line's animation is the one whose end closes the whole reveal.
        line.animate().setDuration(animationDuration).alpha(1).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(!revealed) return;
                // This is the only place the end listener fires, so a non-animated bind never
                // notifies it.
                if(animationEndListener != null) animationEndListener.onAnimationsEnd();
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
     * Returns the object at index, or null when the array is null or empty, the index is past the
     * end, or getJSONObject throws (negative index, or an element that is not an object). Example:
     * length 2 and index 3 gives 2 - 1 = 1 < 3, so null.
     */
    private JSONObject getAttributeAt(@Nullable JSONArray attributes,int index) {
        JSONObject att;
        try {
            if(attributes == null || attributes.length() == 0) return null;
            if(attributes.length()-1 < index ) return null;
            att = attributes.getJSONObject(index);
        }
        catch (Exception e) {
            att = null;
        }
        return att;
    }

    /**
     * Returns null for null or empty input so callers can skip coloring. Otherwise it prefixes "#"
     * when missing, for example "1a2b3c " becomes "#1a2b3c". Color.parseColor in the callers
     * throws IllegalArgumentException on strings it can't parse; bindCard and setFantaCardEmpty
     * catch that exception.
     */
    private String normalizeColor(@Nullable String color) {
        if(color == null || color.isEmpty()) return null;
        if(color.startsWith("#")) return color.trim();
        return "#" + color.trim();
    }

    /**
     * Must run before any findViewById here, since every child view comes from this inflated
     * layout attached to the card itself.
     */
    private void init() {
        this.setBackgroundColor(Color.TRANSPARENT);
        inflate(getContext(), R.layout.fanta_card_view, this);
        this.resetViews(false);
    }

    /**
     * keepImages=true leaves brand, background, player, team and flag images in place for the
     * reveal, along with the rating and role texts. Other texts are always cleared, and any
     * exception ends the reset silently.
     */
    private void resetViews(boolean keepImages) {
        try {
            // Cleared in both modes, so any id must be assigned after the reset.
            playerId = null;
            if(!keepImages) {
                ((ImageView) findViewById(R.id.brandImage)).setVisibility(INVISIBLE);
                ImageView backgroundImageView = (ImageView) findViewById(R.id.backgroundImage);
                // Forgetting the URL makes the next setBackgroundPicture load again, even for the
                // same address. The image already in the view stays until then.
                backgroundUrl = "";
                ((ImageView) findViewById(R.id.playerImage)).setImageDrawable(null);
                ((ImageView) findViewById(R.id.teamImage)).setVisibility(INVISIBLE);
                ((RoundedImageView) findViewById(R.id.nationImage)).setVisibility(INVISIBLE);
            }
            ((TextView) findViewById(R.id.playerName)).setText("");
            ((TextView) findViewById(R.id.subTitle)).setText("");
            // Rating and role are kept on the reveal path because the animation steps never refill
            // them.
            if(!keepImages) {
                ((TextView) findViewById(R.id.playerFM)).setText("");
                ((TextView) findViewById(R.id.playerRole)).setText("");
            }

            ((TextView) findViewById(R.id.attr0Value)).setText("");
            ((TextView) findViewById(R.id.attr0Name)).setText("");
            ((TextView) findViewById(R.id.attr1Value)).setText("");
            ((TextView) findViewById(R.id.attr1Name)).setText("");
            ((TextView) findViewById(R.id.attr2Value)).setText("");
            ((TextView) findViewById(R.id.attr2Name)).setText("");
            ((TextView) findViewById(R.id.attr3Value)).setText("");
            ((TextView) findViewById(R.id.attr3Name)).setText("");

        }
        catch (Exception e) {

        }
    }

    /**
     * The two-argument constructor is the one LayoutInflater calls for the card when it is
     * declared in XML.
     */
    public FantaCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public Integer getPlayerId() {
        return playerId;
    }

    /**
     * Re-measures and re-lays the card at its current measured size, then draws it into a new
     * ARGB_8888 bitmap. Any exception returns null; for example, createBitmap rejects a zero width
     * or height before the card has been measured.
     */
    public Bitmap getScreenshot() {
        Bitmap bitmap;
        try {
            this.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            this.layout(this.getLeft(), this.getTop(), this.getMeasuredWidth() + this.getLeft(), this.getMeasuredHeight() + this.getTop());
            bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawColor(Color.TRANSPARENT);
            // Shifts by the negative scroll offset so the bitmap shows the same content that is on
            // screen.
            c.translate(-getScrollX(), -getScrollY());
            this.draw(c);
        }
        catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    public void bindCard(JSONObject card,boolean animated) {
        JSONObject release,model;
        try {
            if(card == null) {
                // Reset Card
                this.resetViews(false);
                return;
            } else {
                // Each part is null when its key is missing or holds JSON null, so the steps below
                // can treat both cases alike.
                release = card.has("release") && !card.isNull("release") ? card.getJSONObject("release") : null;
                model = card.has("model") && !card.isNull("model") ? card.getJSONObject("model") : null;

                // Setting this before the branch makes a running reveal stop at its next check
                // when animated is false.
                this.revealed = animated;
                if(release != null && release.has("id")) playerId = release.getInt("id");

                if(this.revealed) {
                    // Keeps images, rating and role, then starts the chain. Name, subtitle and
                    // attributes come from the release during the steps.
                    this.resetViews(true);
                    animateNation(release);
                } else {

                    // A full reset, so fields the card lacks do not keep values from the previous
                    // card.
                    this.resetViews(false);

                    // Each getString throws on a missing key. The catch at the end then skips
                    // every later setter, the release block and the visibility block.
                    if(model != null) {
                        this.setBackgroundPicture(model.getString("big_background"));
                        this.setBadgeColor(model.getString("big_badge_color"));
                        this.setBadgeTextColor(model.getString("big_badge_text_color"));
                        this.setPlayerNameColor(model.getString("big_title_color"));
                        this.setSubtitleColor(model.getString("big_subtitle_color"));
                        this.setBrand(model.getString("brand_logo"));
                        this.setAttributesColor(model.getString("big_atts_color"));
                    }

                    // Order matters on failure. For example, a release without "role" sets name
                    // and picture, then stops, leaving fm, subtitle, team, flag, atts, id and the
                    // visibility block untouched.
                    if(release != null) {
                        this.setPlayerName(release.getString("player"));
                        this.setPlayerPictureForPlayer(release.getString("player"));
                        this.setPlayerRole(release.getString("role"));
                        this.setPlayerFM(release.getString("fm"));
                        this.setSubtitle(release.getString("subtitle"));
                        this.setTeam(release.getString("team"));
                        this.setNationFlag(release.getString("flag"));
                        if(release.has("atts")) this.setAttributes(release.getJSONArray("atts"));
                        if(release.has("id")) playerId = release.getInt("id");
                    }

                    // Set visibilities
                    RelativeLayout badgeContainer = (RelativeLayout) findViewById(R.id.badgeContainer);
                    badgeContainer.setAlpha(1f);
                    badgeContainer.setVisibility(VISIBLE);
                    View line = findViewById(R.id.attributesLine);
                    line.setAlpha(1f);
                    line.setVisibility(VISIBLE);
                    RoundedImageView teamImageBg = (RoundedImageView) findViewById(R.id.teamImageBackground);
                    teamImageBg.setAlpha(1f);
                    teamImageBg.setVisibility(VISIBLE);
                    ImageView teamImage = (ImageView) findViewById(R.id.teamImage);
                    teamImage.setAlpha(1f);
                    ImageView playerImage = (ImageView) findViewById(R.id.playerImage);
                    playerImage.setAlpha(1f);
                    RoundedImageView nationImage = (RoundedImageView) findViewById(R.id.nationImage);
                    nationImage.setAlpha(1f);
                    nationImage.setVisibility(VISIBLE);
                }
            }
        }
        catch (JSONException | IllegalArgumentException ignored) {}

    }

    /**
     * Fills four fixed slots from the first four entries; extra entries are ignored. Null or empty
     * clears every slot. Otherwise a slot without an object keeps its old text. For example, a
     * two-item array updates slots 0 and 1 only, which is why bindCard clears the slots first.
     */
    public void setAttributes(@Nullable JSONArray attributes) {
        TextView attr0Value = (TextView) findViewById(R.id.attr0Value);
        TextView attr0Name = (TextView) findViewById(R.id.attr0Name);
        TextView attr1Value = (TextView) findViewById(R.id.attr1Value);
        TextView attr1Name = (TextView) findViewById(R.id.attr1Name);
        TextView attr2Value = (TextView) findViewById(R.id.attr2Value);
        TextView attr2Name = (TextView) findViewById(R.id.attr2Name);
        TextView attr3Value = (TextView) findViewById(R.id.attr3Value);
        TextView attr3Name = (TextView) findViewById(R.id.attr3Name);

        if(attributes == null || attributes.length() == 0) {
            attr0Value.setText("");
            attr0Name.setText("");
            attr1Value.setText("");
            attr1Name.setText("");
            attr2Value.setText("");
            attr2Name.setText("");
            attr3Value.setText("");
            attr3Name.setText("");
            return;
        }

        // A missing "value" or "short" key throws and leaves that slot and all later slots as they
        // were.
        try {
            JSONObject attr0 = getAttributeAt(attributes,0);
            if(attr0 != null) {
                attr0Value.setText(attr0.getString("value"));
                attr0Name.setText(attr0.getString("short"));
            }

            JSONObject attr1 = getAttributeAt(attributes,1);
            if(attr1 != null) {
                attr1Value.setText(attr1.getString("value"));
                attr1Name.setText(attr1.getString("short"));
            }

            JSONObject attr2 = getAttributeAt(attributes,2);
            if(attr2 != null) {
                attr2Value.setText(attr2.getString("value"));
                attr2Name.setText(attr2.getString("short"));
            }

            JSONObject attr3 = getAttributeAt(attributes,3);
            if(attr3 != null) {
                attr3Value.setText(attr3.getString("value"));
                attr3Name.setText(attr3.getString("short"));
            }
        } catch (JSONException ignored) {}

    }

    /**
     * One color for the divider line and all eight attribute texts. Null or empty input changes
     * nothing.
     */
    public void setAttributesColor(@Nullable String color) {
        color = this.normalizeColor(color);
        if (color == null || color.isEmpty()) return;

        findViewById(R.id.attributesLine).setBackgroundColor(Color.parseColor(color));

        ((TextView)findViewById(R.id.attr0Value)).setTextColor(Color.parseColor(color));
        ((TextView)findViewById(R.id.attr0Name)).setTextColor(Color.parseColor(color));
        ((TextView)findViewById(R.id.attr1Value)).setTextColor(Color.parseColor(color));
        ((TextView)findViewById(R.id.attr1Name)).setTextColor(Color.parseColor(color));
        ((TextView)findViewById(R.id.attr2Value)).setTextColor(Color.parseColor(color));
        ((TextView)findViewById(R.id.attr2Name)).setTextColor(Color.parseColor(color));
        ((TextView)findViewById(R.id.attr3Value)).setTextColor(Color.parseColor(color));
        ((TextView)findViewById(R.id.attr3Name)).setTextColor(Color.parseColor(color));

    }

    /**
     * Null or empty clears the background. Otherwise the image is loaded through ImageLoader with
     * memory and disk caching.
     */
    public void setBackgroundPicture(@Nullable final String url) {
        final ImageView backgroundImageView = (ImageView) findViewById(R.id.backgroundImage);
        if(url == null || url.length() == 0) {
            backgroundUrl = "";
            backgroundImageView.setImageDrawable(null);
            return;
        }

        // The match is exact. A URL already shown is not reloaded.
        if(backgroundUrl.equals(url)) return;

        // Caching in memory and on disk lets repeated cards with the same background avoid another
        // download.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Loading is asynchronous. backgroundUrl changes only on success, so a failed or cancelled
        // URL is tried again on the next call.
        ImageLoader.getInstance().displayImage(url, backgroundImageView,options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                backgroundUrl = url;
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Colors only the badge background. The text and line colors come from setBadgeTextColor.
     */
    public void setBadgeColor(@Nullable String color) {
        color = this.normalizeColor(color);
        if (color == null || color.isEmpty()) return;
        RoundedImageView badge = (RoundedImageView) findViewById(R.id.badgeView);
        badge.setBackgroundColor(Color.parseColor(color));
    }

    public void setBadgeTextColor(@Nullable String color) {
        color = this.normalizeColor(color);
        if (color == null || color.isEmpty()) return;
        // The badge's divider line shares the badge text color.
        findViewById(R.id.badgeLine).setBackgroundColor(Color.parseColor(color));
        ((TextView)findViewById(R.id.playerFM)).setTextColor(Color.parseColor(color));
        ((TextView)findViewById(R.id.playerRole)).setTextColor(Color.parseColor(color));
    }

    /**
     * The view's visibility follows the load outcome, so a failed or cancelled load hides the
     * logo. There is no URL check here, so each call requests the image again.
     */
    public void setBrand(@Nullable String url) {
        final ImageView brandImageView = (ImageView) findViewById(R.id.brandImage);
        if(url == null || url.isEmpty()) {
            brandImageView.setVisibility(INVISIBLE);
            return;
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(url, brandImageView,options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                brandImageView.setVisibility(VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                brandImageView.setVisibility(INVISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                brandImageView.setVisibility(INVISIBLE);
            }

        });
    }

    /**
     * Non-animated binding: everything is shown at once and the end listener is not called.
     */
    public void setFantaCard(JSONObject card) {
        this.bindCard(card,false);
    }

    /**
     * Sets up the card's styling and player images while keeping name, subtitle and attributes
     * blank. A null card does a full reset instead.
     */
    public void setFantaCardEmpty(JSONObject card) {
        JSONObject release,model;
        try {
            if(card == null) {
                // Reset Card
                this.resetViews(false);
                return;
            } else {
                // The net result is visible but at zero alpha, so the badge keeps its place in the
                // layout while it cannot be seen.
                RelativeLayout badgeContainer = (RelativeLayout) findViewById(R.id.badgeContainer);
                badgeContainer.setVisibility(GONE);
                badgeContainer.setAlpha(0f);
                badgeContainer.setVisibility(VISIBLE);
                View attributesLine = findViewById(R.id.attributesLine);
                attributesLine.setVisibility(GONE);
                attributesLine.setAlpha(0f);
                attributesLine.setVisibility(VISIBLE);
                RoundedImageView teamImageBg = (RoundedImageView) findViewById(R.id.teamImageBackground);
                teamImageBg.setVisibility(INVISIBLE);
                teamImageBg.setAlpha(0f);
                teamImageBg.setVisibility(VISIBLE);
                // The team logo and flag end at zero alpha. setTeam and setNationFlag may make
                // them visible, but they stay transparent until something restores alpha.
                ImageView teamImage = (ImageView) findViewById(R.id.teamImage);
                teamImage.setVisibility(INVISIBLE);
                teamImage.setAlpha(0f);
                RoundedImageView nationImage = (RoundedImageView) findViewById(R.id.nationImage);
                nationImage.setVisibility(INVISIBLE);
                nationImage.setAlpha(0f);

                ((TextView) findViewById(R.id.playerName)).setText("");
                ((TextView) findViewById(R.id.subTitle)).setText("");
                ((TextView) findViewById(R.id.playerFM)).setText("");
                ((TextView) findViewById(R.id.playerRole)).setText("");
                ((TextView) findViewById(R.id.attr0Value)).setText("");
                ((TextView) findViewById(R.id.attr0Name)).setText("");
                ((TextView) findViewById(R.id.attr1Value)).setText("");
                ((TextView) findViewById(R.id.attr1Name)).setText("");
                ((TextView) findViewById(R.id.attr2Value)).setText("");
                ((TextView) findViewById(R.id.attr2Name)).setText("");
                ((TextView) findViewById(R.id.attr3Value)).setText("");
                ((TextView) findViewById(R.id.attr3Name)).setText("");


                // Same model fields as bindCard. A missing key throws and skips the release block,
                // since the catch covers both blocks.
                if(card.has("model") && !card.isNull("model")) {
                    model = card.getJSONObject("model");
                    this.setBackgroundPicture(model.getString("big_background"));
                    this.setBadgeColor(model.getString("big_badge_color"));
                    this.setBadgeTextColor(model.getString("big_badge_text_color"));
                    this.setBrand(model.getString("brand_logo"));
                    this.setPlayerNameColor(model.getString("big_title_color"));
                    this.setSubtitleColor(model.getString("big_subtitle_color"));
                    this.setAttributesColor(model.getString("big_atts_color"));
                }

                if(card.has("release") && !card.isNull("release")) {
                    release = card.getJSONObject("release");
                    // The picture is requested, then made visible while alpha stays 0, so it only
                    // appears when animatePlayerImage fades it in or a non-animated bind sets
                    // alpha 1.
                    ImageView playerImage = (ImageView) findViewById(R.id.playerImage);
                    playerImage.setVisibility(INVISIBLE);
                    playerImage.setAlpha(0f);
                    this.setPlayerPictureForPlayer(release.getString("player"));
                    playerImage.setVisibility(VISIBLE);
                    this.setTeam(release.getString("team"));
                    this.setNationFlag(release.getString("flag"));
                    this.setPlayerRole(release.getString("role"));
                    this.setPlayerFM(release.getString("fm"));
                    if(release.has("id")) playerId = release.getInt("id");
                }
            }
        } catch (JSONException | IllegalArgumentException ignored) {}
    }

    /**
     * Uses the loader's default display options. The flag becomes visible only when the load
     * completes, and is hidden on failure or cancel.
     */
    public void setNationFlag(String url) {
        final RoundedImageView nationImage = (RoundedImageView) findViewById(R.id.nationImage);
        if(url == null || url.isEmpty()) {
            nationImage.setVisibility(INVISIBLE);
            return;
        }

        ImageLoader.getInstance().displayImage(url, nationImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                nationImage.setVisibility(VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                nationImage.setVisibility(INVISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                nationImage.setVisibility(INVISIBLE);
            }

        });

    }

    /**
     * Smaller base size for longer ratings. Examples: "7" gives 9 dp, "12.5" (4 chars) gives 8 dp,
     * "100.50" (6 chars) gives 7 dp. The number part is then scaled 1.6×, so 8 dp becomes 12.8 dp
     * while " FM" stays at 8 dp. Null is treated as empty.
     */
    public void setPlayerFM(String fmText) {
        if (fmText == null || fmText.isEmpty()) fmText = "";
        fmText = fmText.trim();

        float textSize;
        if(fmText.length() >= 5) textSize = 7f;
        else if(fmText.length() > 3) textSize = 8f;
        else textSize = 9f;

        TextView fmView = (TextView) findViewById(R.id.playerFM);
        fmView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize);
        SpannableString fmString = new SpannableString(fmText + " FM");
        // The span covers only the number, from 0 to its length, leaving the " FM" suffix at the
        // base size.
        fmString.setSpan(new RelativeSizeSpan(1.6f), 0, fmText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        fmView.setText(fmString);
    }

    public void setPlayerName(String playerName) {
        ((TextView) findViewById(R.id.playerName)).setText(playerName);
    }

    public void setPlayerNameColor(@Nullable String color) {
        color = this.normalizeColor(color);
        if (color == null || color.isEmpty()) return;
        ((TextView)findViewById(R.id.playerName)).setTextColor(Color.parseColor(color));
    }

    /**
     * Loading goes through the shared MyApplication helper, keyed by the player's name string.
     */
    public void setPlayerPictureForPlayer(final String player) {
        ImageView playerImageView = (ImageView) findViewById(R.id.playerImage);
        MyApplication.loadPlayerImage(playerImageView,player,null,true);
    }

    public void setPlayerRole(String playerRole) {
        ((TextView) findViewById(R.id.playerRole)).setText(playerRole);
    }

    public void setSubtitle(String subtitle) {
        ((TextView) findViewById(R.id.subTitle)).setText(subtitle);
    }

    public void setSubtitleColor(@Nullable String color) {
        color = this.normalizeColor(color);
        if (color == null || color.isEmpty()) return;
        ((TextView)findViewById(R.id.subTitle)).setTextColor(Color.parseColor(color));
    }

    /**
     * Unlike the flag and brand, the logo is made visible right after its load is requested,
     * without waiting for the result. Null or empty hides it.
     */
    public void setTeam(String url) {
        ImageView teamImage = (ImageView) findViewById(R.id.teamImage);
        if(url == null || url.isEmpty()) {
            teamImage.setVisibility(INVISIBLE);
            return;
        }
        MyApplication.loadTeamLogo(teamImage,url);
        teamImage.setVisibility(VISIBLE);
    }

}
