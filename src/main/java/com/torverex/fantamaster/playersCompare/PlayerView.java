/*
 * A CardView that inflates the player_view layout and fills it with one player's card: name,
 * picture, role badge, team logos, two bottom label/value pairs, a captain mark, a progress bar, a
 * numbered index or a status banner, and an optional card style read from JSON. Most setters look
 * up their child views by id on each call, so the layout must already be inflated, which both
 * constructors do. The index and the status banners share playerIndexLayout and the banner views,
 * so whichever setter runs last decides what shows. setHomeTeam and setPlayerRole share the
 * first-team image and the role layout, each hiding what the other shows. getScreenshot renders
 * the current state to a bitmap, and position and role are kept in fields for callers to read
 * back.
 */
package com.torverex.fantamaster.playersCompare;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerView extends CardView {

    /**
     * Stays -1 until setPosition is called; setPlayerIndex does not write it.
     */
    private int position = -1;
    /**
     * Only a non-empty role passed to setPlayerRole updates this, so a later null or empty role
     * leaves the previous value in place.
     */
    private String role = "";
    /**
     * Shared by every instance and caches in memory and on disk; only the fantacard background and
     * badge loads use it, while setPlayerPicture(String) uses the loader's defaults.
     */
    private static final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

    /**
     * Both constructors inflate right away, because the setters call findViewById and would get
     * null before inflation.
     */
    public PlayerView(Context context) {
        super(context);

        inflateLayout();
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout();
    }

    // Turns ".../name.ext?query" into ".../name_v<version>.ext?query"; returns the input unchanged on failure.
    private String buildVersionedUrl(String url, int version) {
        try {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                return url;
            }
            // The URI is rebuilt from scheme and authority, so the port stays with the authority,
            // but any fragment is not carried over.
            Uri.Builder builder = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority());
            // Segments equal to the last segment, ignoring case, are not appended here, and the
            // rewritten last segment is appended after the loop.
            for (String seg : uri.getPathSegments()) {
                if (!uri.getLastPathSegment().equalsIgnoreCase(seg)) {
                    builder.appendPath(seg);
                }
            }
            String lastSegment = uri.getLastPathSegment();
            String[] parts = lastSegment.split("\\.");
            builder.appendPath(String.format("%s_v%d.%s", parts[0], version, parts[1]));
            if (uri.getQuery() != null) {
                builder.query(uri.getQuery());
            }
            return builder.build().toString();
        } catch (Exception ignored) { }

        return url;
    }

    private void inflateLayout() {
        View.inflate(getContext(), R.layout.player_view, this);
    }

    /**
     * INVISIBLE keeps the bar's space in the layout, so the card does not change height.
     */
    public void hideProgressBar() {
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears both the index badge and every part of the status banner, which is the only way to
     * undo a status setter, since those do nothing when passed false.
     */
    public void hideBanner() {
        FrameLayout playerIndexLayout = findViewById(R.id.playerIndexLayout);
        FrameLayout banner_container = findViewById(R.id.banner_container);
        ImageView banner_image = findViewById(R.id.banner_image);
        RoundedImageView banner_image_background = findViewById(R.id.banner_image_background);

        playerIndexLayout.setVisibility(View.GONE);
        banner_container.setVisibility(View.GONE);
        banner_image.setVisibility(View.GONE);
        banner_image_background.setVisibility(View.GONE);
    }

    public int getPosition() {
        return position;
    }

    public String getRole() {
        return role;
    }

    /**
     * Returns null if anything throws, for example when the view has never been measured: width
     * and height are then 0 and Bitmap.createBitmap rejects them.
     */
    public Bitmap getScreenshot() {
        Bitmap bitmap;

        try {
            // Re-measures at the size it already has, with EXACTLY specs, and lays out at its
            // current position, so getWidth and getHeight match the measured size before the
            // bitmap is created.
            measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
                            MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getMeasuredWidth() + getLeft(), getMeasuredHeight() + getTop());
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawColor(Color.TRANSPARENT);
            // Shifts the canvas by the scroll offset so that scrolled content is drawn from the
            // bitmap's origin.
            c.translate(-getScrollX(), -getScrollY());
            draw(c);
        } catch (Exception e) {
            return null;
        }
        return bitmap;
    }

    /**
     * A null or empty URL removes the logo from the layout with GONE, whereas setTeam clears the
     * image and leaves the view's visibility unchanged.
     */
    public void setAwayTeam(String teamUrl) {
        ImageView awayTeamImage = findViewById(R.id.second_team_image);
        if(teamUrl != null && !teamUrl.isEmpty() ){
            awayTeamImage.setVisibility(View.VISIBLE);
            MyApplication.loadTeamLogo(awayTeamImage, teamUrl);
        } else {
            awayTeamImage.setVisibility(View.GONE);
        }
    }

    public void setBottomLeftLabel(String label) {
        TextView bottomLeftLabel = findViewById(R.id.left_subtitle);
        bottomLeftLabel.setText(label);
    }

    public void setBottomLeftValue(String value) {
        TextView bottomLeftValue = findViewById(com.torverex.fantamaster.R.id.left_title);
        bottomLeftValue.setText(value);
    }

    public void setBottomRightLabel(String label) {
        TextView bottomRightLabel = findViewById(com.torverex.fantamaster.R.id.right_subtitle);
        bottomRightLabel.setText(label);
    }

    public void setBottomRightValue(String value) {
        TextView bottomRightValue = findViewById(com.torverex.fantamaster.R.id.right_title);
        bottomRightValue.setText(value);

    }

    /**
     * GONE rather than INVISIBLE, so a hidden captain mark takes no space.
     */
    public void setCaptain(boolean iscaptain) {
        if (iscaptain) {
            findViewById(com.torverex.fantamaster.R.id.captain).setVisibility(View.VISIBLE);
        } else {
            findViewById(com.torverex.fantamaster.R.id.captain).setVisibility(View.GONE);
        }
    }

    /**
     * Tints the role background image; setPlayerRole's known-role branches set a new image but no
     * tint, so a colour set here stays until replaced.
     */
    public void setCustomColor(int color) {
        ImageView cardRoleBackgroundImage = findViewById(com.torverex.fantamaster.R.id.cardRoleBackgroundImage);
        cardRoleBackgroundImage.setImageTintList(ColorStateList.valueOf(color));
    }

    /**
     * Hides the role layout that setPlayerRole shows, so the later of the two calls decides
     * whether the logo or the role badge appears.
     */
    public void setHomeTeam(String teamUrl) {
        ImageView firstTeamImage = findViewById(R.id.first_team_image);

        View playerRoleLayout = findViewById(R.id.playerRoleLayout);
        playerRoleLayout.setVisibility(View.GONE);

        firstTeamImage.setVisibility(View.VISIBLE);
        if(teamUrl != null && !teamUrl.isEmpty() ){
            firstTeamImage.setVisibility(View.VISIBLE);
            MyApplication.loadTeamLogo(firstTeamImage, teamUrl);
        } else {
            firstTeamImage.setVisibility(View.GONE);
        }
    }

    /**
     * Passing false changes nothing, so an earlier banner stays visible; the four status setters
     * write the same banner views, and the last call made with true wins.
     */
    public void setIsPlayerBanned(boolean missed) {

        if (missed) {

            FrameLayout playerIndexLayout = findViewById(R.id.playerIndexLayout);
            FrameLayout banner_container = findViewById(R.id.banner_container);
            ImageView banner_image = findViewById(R.id.banner_image);
            RoundedImageView banner_image_background = findViewById(R.id.banner_image_background);

            playerIndexLayout.setVisibility(View.GONE);
            banner_container.setVisibility(View.VISIBLE);
            banner_image.setVisibility(View.VISIBLE);
            banner_image_background.setVisibility(VISIBLE);

            // Grey background with a red-tinted red-card icon.
            banner_image_background.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.graybordercolor));
            banner_image.setImageResource(R.drawable.redcard);

            banner_image.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.red)));

        }
    }

    public void setIsPlayerInDoubt(boolean inDoubt) {

        if (inDoubt) {
            FrameLayout playerIndexLayout = findViewById(R.id.playerIndexLayout);
            FrameLayout banner_container = findViewById(R.id.banner_container);
            ImageView banner_image = findViewById(R.id.banner_image);
            RoundedImageView banner_image_background = findViewById(R.id.banner_image_background);

            playerIndexLayout.setVisibility(View.GONE);
            banner_container.setVisibility(View.VISIBLE);
            banner_image.setVisibility(View.VISIBLE);
            banner_image_background.setVisibility(VISIBLE);

            // Orange background with a white exclamation icon.
            banner_image_background.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.orangeMatch));
            banner_image.setImageResource(R.drawable.ic_exclamation_mark);

            banner_image.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
        }
    }

    public void setIsPlayerInjured(boolean missed) {

        if (missed) {
            FrameLayout playerIndexLayout = findViewById(R.id.playerIndexLayout);
            FrameLayout banner_container = findViewById(R.id.banner_container);
            ImageView banner_image = findViewById(R.id.banner_image);
            RoundedImageView banner_image_background = findViewById(R.id.banner_image_background);

            playerIndexLayout.setVisibility(View.GONE);
            banner_container.setVisibility(View.VISIBLE);
            banner_image.setVisibility(View.VISIBLE);
            banner_image_background.setVisibility(VISIBLE);

            // Red background with a white injury icon.
            banner_image_background.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red));
            banner_image.setImageResource(R.drawable.injured_small);

            banner_image.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
        }
    }

    public void setIsPlayerTransferred(boolean isPlayerTransferred) {

        if (isPlayerTransferred) {
            FrameLayout playerIndexLayout = findViewById(R.id.playerIndexLayout);
            FrameLayout banner_container = findViewById(R.id.banner_container);
            ImageView banner_image = findViewById(R.id.banner_image);
            RoundedImageView banner_image_background = findViewById(R.id.banner_image_background);

            playerIndexLayout.setVisibility(View.GONE);
            banner_container.setVisibility(View.VISIBLE);
            banner_image.setVisibility(View.VISIBLE);
            banner_image_background.setVisibility(VISIBLE);

            // No tint is set here, so the airplane keeps whatever tint an earlier status call left
            // on banner_image.
            banner_image_background.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grayScoreColor));
            banner_image.setImageResource(R.drawable.airplane);
        }
    }


    /**
     * The number is only displayed, not stored in position. Colours go by value: 1 is red, 2 or 3
     * orange, 4 or more green; for example 3 takes the orange branch.
     */
    public void setPlayerIndex(int position) {
        TextView playerIndexLabel = findViewById(R.id.playerIndexLabel);
        ImageView banner_image = findViewById(R.id.banner_image);
        FrameLayout banner_container = findViewById(R.id.banner_container);
        FrameLayout playerIndexLayout = findViewById(R.id.playerIndexLayout);
        RoundedImageView playerIndexBackground = findViewById(R.id.playerIndexBackground);

        // Zero or negative hides the index and returns early, leaving any status banner as it was.
        if (position <= 0) {
            playerIndexLayout.setVisibility(View.GONE);
            return;
        }

        playerIndexLayout.setVisibility(View.VISIBLE);

        if (position >= 4) {
            playerIndexBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.emeraldgreen));
        } else if (position >= 2) {
            playerIndexBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.orangeMatch));
        } else {
            playerIndexBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red));
        }

        playerIndexLabel.setText(String.valueOf(position));
        // A positive index hides the banner image and container, which undoes an earlier status
        // setter.
        banner_image.setVisibility(View.GONE);
        banner_container.setVisibility(View.GONE);
        playerIndexLabel.setVisibility(View.VISIBLE);
    }

    public void setPlayerName(String name) {
        TextView playerSurname = findViewById(R.id.player_name);
        playerSurname.setText(name);
    }

    public void setPlayerPicture(Drawable drawable) {
        ImageView imageView = findViewById(R.id.playerImage);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Uses the image loader's default options, not the shared imageOptions.
     */
    public void setPlayerPicture(String url) {
        ImageView imageView = findViewById(R.id.playerImage);
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    /**
     * Loads through the application's player-image helper instead of calling the image loader
     * directly.
     */
    public void setPlayerPictureForPlayer(String url) {
        ImageView imageView = findViewById(R.id.playerImage);
        MyApplication.loadPlayerImage(imageView, url, null, true);
    }

    /**
     * Colour thresholds: 5 or less is red, 90 or more is green, anything between is orange; for
     * example 50 gets the orange drawable. Calling it makes the bar visible again after
     * hideProgressBar.
     */
    public void setPlayerProgressBarValue(int play) {
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(play);

        if (play <= 5) {
            progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.red_progress_player));
        } else if (play >= 90) {
            progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.green_progress_player));
        } else {
            progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.orange_progress_player));
        }
    }

    /**
     * Hides the first-team logo that setHomeTeam shows and shows the role layout in its place.
     */
    public void setPlayerRole(String role) {
        TextView playerRole = findViewById(R.id.playerRoleLabel);
        RoundedImageView playerRoleBackground = findViewById(R.id.playerRoleBackground);
        ImageView cardRoleBackgroundImage = findViewById(R.id.cardRoleBackgroundImage);

        ImageView firstTeamImage = findViewById(R.id.first_team_image);
        firstTeamImage.setVisibility(View.GONE);

        View playerRoleLayout = findViewById(R.id.playerRoleLayout);
        playerRoleLayout.setVisibility(View.VISIBLE);

        // A null or empty role shows "-", uses bluegrey and clears the background image, without
        // touching the stored role.
        if(role != null && !role.isEmpty() ){
            playerRole.setText(role);
            this.role = role;

            int idx;
            // Maps the one-letter codes to indices that the second switch uses to pick a colour
            // and a card image; any other code is still shown as text.
            switch (role) {
                case "A": idx = 0; break;
                case "C": idx = 1; break;
                case "D": idx = 2; break;
                case "P": idx = 3; break;
                case "T": idx = 4; break;
                default: idx = -1;
            }

            switch (idx) {

                case 0:

                    playerRoleBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.attacker));
                    cardRoleBackgroundImage.setImageResource(com.torverex.fantamaster.R.drawable.ruolo_att);

                    break;

                case 1:

                    playerRoleBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.midfielder));
                    cardRoleBackgroundImage.setImageResource(com.torverex.fantamaster.R.drawable.ruolo_cen);

                    break;

                case 2:

                    playerRoleBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.defender));
                    cardRoleBackgroundImage.setImageResource(com.torverex.fantamaster.R.drawable.ruolo_dif);

                    break;

                case 3:

                    playerRoleBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.goalkeeper));
                    cardRoleBackgroundImage.setImageResource(com.torverex.fantamaster.R.drawable.ruolo_por);

                    break;

                case 4:
                    playerRoleBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.playmaker));
                    cardRoleBackgroundImage.setImageResource(com.torverex.fantamaster.R.drawable.ruolo_tre);

                    break;

                // Unknown codes get the plain border drawable tinted bluegrey, and that tint stays
                // if a known role is set later.
                default:

                    playerRoleBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bluegrey));

                    cardRoleBackgroundImage.setImageResource(com.torverex.fantamaster.R.drawable.fantacard_border);
                    cardRoleBackgroundImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.bluegrey)));

                    break;
            }
        } else {
            playerRole.setText("-");
            playerRoleBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
            cardRoleBackgroundImage.setImageDrawable(null);
        }


    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Any JSONException or IllegalArgumentException stops the method wherever it happens, so the
     * colours and images applied before that point stay and the rest are skipped.
     */
    public void setSpecialFantacard(JSONObject fantacard) {

        try {
            RoundedImageView team_logo = findViewById(R.id.second_team_image);
            TextView playerNameText = findViewById(R.id.player_name);
            TextView left_subtitle = findViewById(com.torverex.fantamaster.R.id.left_subtitle);
            TextView right_subtitle = findViewById(com.torverex.fantamaster.R.id.right_subtitle);
            TextView left_title = findViewById(com.torverex.fantamaster.R.id.left_title);
            TextView right_title = findViewById(com.torverex.fantamaster.R.id.right_title);

            ImageView cardBackgroundImage = findViewById(com.torverex.fantamaster.R.id.cardBackgroundImage);
            // A null card or a missing or null "model" restores the default background and text
            // colours.
            if(fantacard == null || fantacard.isNull("model")){
                cardBackgroundImage.setImageResource(R.drawable.bg_fantacard_new);
                left_subtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
                right_subtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
                left_title.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                right_title.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                playerNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            }else{
                // Throws JSONException if "model" exists but is not an object, and nothing on the
                // card is changed.
                JSONObject fantacardModel = fantacard.getJSONObject("model");
                if (!fantacardModel.isNull("small_background") && !fantacardModel.getString("small_background").isEmpty()){
                    // The background URL is rewritten to its version-2 file name before loading;
                    // an empty or null value leaves the current background as it is.
                    ImageLoader.getInstance().displayImage(buildVersionedUrl(fantacardModel.getString("small_background"),2), cardBackgroundImage, imageOptions);
                }

                // Masks off the alpha byte so that the colour formats as six hex digits; for
                // example 0xFF1A2B3C gives "1A2B3C", which is used whenever a colour key is
                // absent.
                int defaultNameColor = ContextCompat.getColor(getContext(), R.color.darkfmblue) & 0x00ffffff;
                String defaultColor = String.format("%06X", defaultNameColor).toUpperCase();

                // Color.parseColor throws IllegalArgumentException on a malformed hex value, which
                // the catch below swallows, leaving the remaining colours and the badge unset.
                left_subtitle.setTextColor(Color.parseColor("#" + fantacardModel.optString("small_subtitle_color_v2", defaultColor)));
                right_subtitle.setTextColor(Color.parseColor("#" + fantacardModel.optString("small_subtitle_color_v2", defaultColor)));
                left_title.setTextColor(Color.parseColor("#" + fantacardModel.optString("small_title_color_v2", defaultColor)));
                right_title.setTextColor(Color.parseColor("#" + fantacardModel.optString("small_title_color_v2", defaultColor)));
                playerNameText.setTextColor(Color.parseColor("#" + fantacardModel.optString("small_title_color_v2", defaultColor)));

                // The badge is loaded into second_team_image, the same view that setTeam and
                // setAwayTeam write, so whichever call runs last shows.
                if (!fantacardModel.isNull("small_badge") && !fantacardModel.getString("small_badge").isEmpty()){
                    ImageLoader.getInstance().displayImage(fantacardModel.getString("small_badge"), team_logo, imageOptions);
                }
            }

        } catch (JSONException | IllegalArgumentException ignored) { }
    }

    /**
     * Unlike setAwayTeam, this never changes visibility; an empty or null URL only clears the
     * image.
     */
    public void setTeam(String teamUrl) {
        ImageView teamImage = findViewById(com.torverex.fantamaster.R.id.second_team_image);
        if(teamUrl != null && !teamUrl.isEmpty() ){
            MyApplication.loadTeamLogo(teamImage, teamUrl);
        } else {
            teamImage.setImageDrawable(null);
        }
    }
}
