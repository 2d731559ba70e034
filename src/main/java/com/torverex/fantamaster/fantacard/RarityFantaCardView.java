/*
 * Renders one card as a CardView. The constructor inflates the card layout, and setFantacard then
 * fills it from a JSON object holding "release" and "model" objects: player text, colours taken
 * from the model, a role badge, and images loaded asynchronously. getScreenshot renders the view
 * at its current measured size into a bitmap, so it is only useful after the view has been
 * measured. appendVersionToUrl rewrites only the background image URL before it is loaded.
 */
package com.torverex.fantamaster.fantacard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class RarityFantaCardView extends CardView {

    public RarityFantaCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    // Inserts "_v<version>" before the extension of the URL's last path segment.
    private String appendVersionToUrl(String url, int version) {
        try {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                Uri.Builder builder = new Uri.Builder()
                        .scheme(uri.getScheme())
                        .authority(uri.getAuthority());
                for (String path : uri.getPathSegments()) {
                    // Path segments equal to the last one, ignoring case, are left out here so
                    // that the versioned file name is appended only once, after the loop.
                    if (!uri.getLastPathSegment().equalsIgnoreCase(path)) {
                        builder.appendPath(path);
                    }
                }
                // A name with no dot makes the substring index out of range. The exception is caught and the
                // URL is returned unchanged. With version 2, "card.png" becomes "card_v2.png".
                String image = uri.getLastPathSegment();
                int dot = image.lastIndexOf('.');
                builder.appendPath(String.format("%s_v%d.%s", image.substring(0, dot), version, image.substring(dot + 1)));
                // The query string is carried over unchanged onto the rebuilt URL.
                if (uri.getQuery() != null) {
                    builder.query(uri.getQuery());
                }
                return builder.build().toString();
            }
        } catch (Exception ignored) {}
        // Reached when parsing or rebuilding fails, so the caller always gets a usable string
        // back.
        return url;
    }

    private void initView() {
        setBackgroundColor(Color.TRANSPARENT);
        View.inflate(getContext(), R.layout.rarity_fanta_card_view, this);
    }

    public Bitmap getScreenshot() {
        try {
            // Re-measuring with EXACTLY at the current measured size keeps the view's size while
            // forcing a fresh layout. Before the first measure, width and height are 0,
            // createBitmap throws, and null is returned.
            int measuredWidth = View.MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            int measuredHeigth = View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(),View.MeasureSpec.EXACTLY);
            this.measure(measuredWidth, measuredHeigth);
            this.layout(getLeft(), getTop(), getMeasuredWidth() + getLeft(), getMeasuredHeight() + getTop());

            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT);
            // Drawing is shifted by the scroll offset so the visible content starts at the
            // bitmap's origin.
            canvas.translate(-getScrollX(), -getScrollY());
            this.draw(canvas);

            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public void setFantacard(JSONObject fantacard) throws JSONException {
        // getJSONObject and getString throw JSONException when a key is missing, so "release" and
        // "model" are required. The colour keys use optString and can be absent.
        final JSONObject release = fantacard.getJSONObject("release");
        final JSONObject model = fantacard.getJSONObject("model");
        TextView playerName = findViewById(R.id.playerName);
        TextView subtitleLabel = findViewById(R.id.subtitleLabel);
        TextView roleLabel = findViewById(R.id.roleLabel);
        RoundedImageView roleBackground = findViewById(R.id.roleBackground);
        ImageView teamImage = findViewById(R.id.teamImage);
        ImageView backgroundImage = findViewById(R.id.backgroundImage);
        ImageView brandImage = findViewById(R.id.brandImage);
        ImageView playerImage = findViewById(R.id.playerImage);

        // getColor returns an ARGB int. For opaque dark blue, toHexString gives eight digits such
        // as "ff1a2b3c", and dropping two leaves the RGB part "1a2b3c".
        String defaultColor = Integer.toHexString(ContextCompat.getColor(getContext(), R.color.darkfmblue)).substring(2);
        // Color.parseColor throws IllegalArgumentException on a malformed value, and this method
        // does not catch it.
        playerName.setTextColor(Color.parseColor("#".concat(model.optString("big_title_color_v2", defaultColor))));
        subtitleLabel.setTextColor(Color.parseColor("#".concat(model.optString("big_subtitle_color_v2", defaultColor))));

        playerName.setText(release.getString("player").toUpperCase());
        subtitleLabel.setText(release.getString("subtitle"));

        // Only the first letter is kept and uppercased, so "Centrocampista" becomes "C". An empty
        // role makes substring throw.
        String role = release.getString("role").substring(0, 1).toUpperCase();
        roleLabel.setText(role);

        switch(role) {
            case "A":
                roleBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.attacker));
                break;
            case "C":
                roleBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.midfielder));
                break;
            case "D":
                roleBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.defender));
                break;
            case "P":
                roleBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.goalkeeper));
                break;
            case "T":
                roleBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.playmaker));
                break;
            // Any other letter leaves the badge background as it was.
            default:
                break;
        }

        MyApplication.loadTeamLogo(teamImage, release.getString("team"));
        MyApplication.loadPlayerImage(playerImage, release.getString("player"), null,true);

        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        // The previous image is cleared before each asynchronous load starts.
        backgroundImage.setImageDrawable(null);
        // Only the background URL gets the "_v2" suffix. The brand logo below is loaded from its
        // URL as given.
        ImageLoader.getInstance().displayImage(appendVersionToUrl(model.getString("big_background"), 2), backgroundImage, options);
        brandImage.setImageDrawable(null);
        ImageLoader.getInstance().displayImage(model.getString("brand_logo"), brandImage, options);
    }
}
