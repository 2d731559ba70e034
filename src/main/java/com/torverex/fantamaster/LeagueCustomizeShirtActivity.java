/*
 * Lets the user design the home or away shirt of their own team in the current league. The tab bar
 * sets selectedTab, which decides what ShirtCellAdapter lists; cell clicks change the selection
 * fields (model, design, arms, three colors, sponsor, logo position, three patch slots) and call
 * updatePreview to lay out the stacked preview views. onCreate must run first: it finds the team,
 * loads jerseys.json into jerseyModels, restores the saved shirt and drops choices the model
 * cannot support. Saving flattens everything with renderShirtBitmap, uploads it via uploadLogo,
 * then sends the settings through saveShirt; sharing writes the same render to a PNG file.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

public class LeagueCustomizeShirtActivity extends MyBaseActivity {

    /**
     * The three shirt colors as ARGB ints. They are package-visible because ColorClickListener
     * reads them and ColorPickListener writes them directly; onCreate overwrites these defaults
     * from the saved shirt.
     */
    int primaryColor = Color.BLACK;
    int secondaryColor = Color.WHITE;
    int detailsColor = Color.WHITE;
    /**
     * selectedTab is also the adapter's view type, so the whole grid uses one cell layout per tab.
     */
    private int selectedTab; // 0 = Model, 1 = Design, 2 = Arms Style, 3 = Colors, 4 = Sponsor, 5 = Logo Position, 6 = Patch Central, 7 = Patch Left, 8 = Patch Right
    /**
     * String id of the chosen design inside selectedModel's designs array; every place that
     * changes it also updates selectedDesign.
     */
    private String designId;
    /**
     * Matches the id field of an entry in jerseyModels, not its index in the array.
     */
    private int modelId;
    /**
     * One of standard, full or stripped; full is kept only when selectedDesign's arms flag is true
     * and stripped only when its armsstripped flag is true.
     */
    private String armsStyle;
    /**
     * Compared with the name field of entries in sponsors; null means no sponsor in preview or
     * render. onCreate replaces a null or unknown name with the first sponsor once a sponsor list
     * loads.
     */
    private String sponsorName = null;
    /**
     * Patch choice per slot: 0 means none and 1 to 8 pick one of eight patch drawables; the same
     * number is the cell position in the patch tabs.
     */
    private int centralPatch = 0;
    private int leftPatch = 0;
    private int rightPatch = 0;
    private JSONArray jerseyModels;
    private JSONObject selectedModel;
    private JSONObject selectedDesign;
    /**
     * Package-visible so ColorPickListener can call notifyDataSetChanged after a color change.
     */
    ShirtCellAdapter adapter;
    /**
     * Design thumbnails keyed by design id, filled by loadDesignBitmaps and read by design-tab
     * cells; a missing key leaves the cell blank.
     */
    private Map<String, Bitmap> designBitmaps = new HashMap<>();
    private JSONArray sponsors;
    /**
     * Chooses the shirt or away_shirt key on team both when loading and when saving;
     * readIntentExtras sets it from the editFirstTeam extra.
     */
    private boolean isHomeShirt = true;
    private Dialog progressDialog;
    /**
     * The league team whose team_user_email matches the session email; saveShirt writes the new
     * shirt back into this same object.
     */
    private JSONObject team;
    /**
     * One of none, left, center or right; any value but none hides the patch in that slot, in both
     * the preview and the render.
     */
    private String logoPosition;
    /**
     * Either the downloaded team_logo image or the banded circle built in onCreate; null until one
     * of them is set.
     */
    private Bitmap logoBitmap;
    private static JSONObject leagueData;
    /**
     * Last rendered shirt, kept in a field so onRequestPermissionsResult can finish a share after
     * the permission prompt.
     */
    private Bitmap shirtBitmap;

    /**
     * Shows the free trial promotion at most once for this screen, and not within 24 hours of the
     * time stored under the generic FreeTrialDialogLastShown key. Users with any paid pack never
     * see it. Every exception is swallowed, so a failure here cannot abort the end of onCreate
     * that calls it.
     */
    private void showFreeTrialDialog() {
        try {
            if (MyApplication.hasAnyPaidPack()) {
                return;
            }
            long now = System.currentTimeMillis();
            long lastShown = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong("FreeTrialDialogLastShown", 0);
            if (lastShown > 0) {
                // Math.abs also treats a stored time in the future, for example after the device
                // clock was moved back, as recent.
                if (Math.abs(now - lastShown) < 86400000L) { // 24 hours in ms
                    return;
                }
            }
            // Any non-zero value here means the prompt was already shown on this screen, however
            // long ago, so it never appears twice.
            lastShown = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong("FreeTrialDialogJerseyLastShown", 0);
            if (lastShown > 0) {
                return;
            }

            promo.PremiumPromptBuilder promptBuilder = new promo.PremiumPromptBuilder("PROVA GRATIS\nIL MASTER PACK\nPER 7 GIORNI");
            promptBuilder.setSubtitle("PERSONALIZZA LA TUA SQUADRA DEL FANTACALCIO");
            promptBuilder.setMessage("Dai un altro motivo ai tuoi compagni di lega per rosicare e crea la maglia e i loghi pi\u00f9 belli");
            promptBuilder.setPrimaryButtonText("PERSONALIZZA LA TUA SQUADRA");
            promptBuilder.setSeparatorText("OPPURE");
            promptBuilder.setSecondaryButtonText("NON VOGLIO AVERE UN TEAM RICONOSCIBILE");

            promo.PromoDialog dialog = new promo.PromoDialog(this, promptBuilder, new promo.PromoDialog.PremiumPromptListener() {
                @Override
                public void onPrimaryClick() {
                    try {
                        AnalyticsHelper.logEventWithParam("FreeTrialCTAClicked", "shirt");
                        MyApplication.openInAppPurchaseDirect(LeagueCustomizeShirtActivity.this, true);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSecondaryClick() {

                }
            });
            dialog.show();
            AnalyticsHelper.logEventWithParam("FreeTrialDialogShow", "shirt");

            // Both keys receive the same instant: the screen-specific once-only flag and the
            // shared 24-hour cooldown.
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putLong("FreeTrialDialogJerseyLastShown", now).putLong("FreeTrialDialogLastShown", now).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the full-size shirt image on the calling thread: finds four layer drawables by model
     * and design id, tints each with a color-matrix paint, stacks them on a canvas sized like the
     * shape layer, then draws sponsor, logo circle and patches at the pixel positions given in
     * selectedModel. Returns null when any of the four layers is missing, which both the save and
     * share buttons report as an error. Requires selectedModel and logoPosition to be set, as
     * onCreate guarantees.
     */
    private Bitmap renderShirtBitmap() {

        // Retrieve the drawables depending on the selected model and design
        int designDrawable = getResources().getIdentifier(String.format("design_%d_%s", modelId, designId), "drawable", getPackageName());
        // getIdentifier returns 0 for an unknown name, so model 3 with design trestrisce needs
        // design_3_trestrisce, shape_3, details_3 and shadow_3 to exist, otherwise nothing is
        // drawn.
        int shapeDrawable = getResources().getIdentifier(String.format("shape_%d", modelId), "drawable", getPackageName());
        int detailsDrawable = getResources().getIdentifier(String.format("details_%d", modelId), "drawable", getPackageName());
        int shadowDrawable = getResources().getIdentifier(String.format("shadow_%d", modelId), "drawable", getPackageName());
        if (designDrawable <= 0 || shapeDrawable <= 0 || shadowDrawable <= 0 || detailsDrawable <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Density 160 in and out turns off density scaling, so each layer keeps its stored pixel
        // size and matches the raw pixel positions read from selectedModel. This first decode
        // returns no bitmap; it only fills options with the bounds.
        options.inJustDecodeBounds = true;
        options.inDensity = 160;
        options.inTargetDensity = 160;
        Bitmap result = BitmapFactory.decodeResource(getResources(), shapeDrawable, options);
        // The same options object is reused for every later decode, so all layers and patches
        // share the unscaled densities.
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        Bitmap background = BitmapFactory.decodeResource(getResources(), shapeDrawable, options);

        // The matrix ignores the source color and outputs the constant primary color while keeping
        // source alpha, turning the shape into a tinted silhouette: a pixel with alpha 128 and
        // primary red 200 comes out red 200 at alpha 128.
        ColorMatrixColorFilter backgroundFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                0, 0, 0, 0, Color.red(primaryColor),
                0, 0, 0, 0, Color.green(primaryColor),
                0, 0, 0, 0, Color.blue(primaryColor),
                0, 0, 0, 1, 0}));
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColorFilter(backgroundFilter);

        ColorMatrixColorFilter designFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                0, 0, 0, 0, Color.red(secondaryColor),
                0, 0, 0, 0, Color.green(secondaryColor),
                0, 0, 0, 0, Color.blue(secondaryColor),
                0, 0, 0, 1, 0}));
        Paint designPaint = new Paint();
        designPaint.setColorFilter(designFilter);

        ColorMatrixColorFilter detailsFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                0, 0, 0, 0, Color.red(detailsColor),
                0, 0, 0, 0, Color.green(detailsColor),
                0, 0, 0, 0, Color.blue(detailsColor),
                0, 0, 0, 1, 0}));
        Paint detailsPaint = new Paint();
        detailsPaint.setColorFilter(detailsFilter);

        // Identity on color with alpha multiplied by 0.5, so the shadow layer is laid on at half
        // its own opacity.
        ColorMatrixColorFilter shadowFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 0.5f, 0}));
        Paint shadowPaint = new Paint();
        shadowPaint.setColorFilter(shadowFilter);

        // The output takes the shape layer's size; every other layer is drawn at 0,0 unscaled, so
        // any part outside that size is clipped.
        result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.setDensity(DisplayMetrics.DENSITY_MEDIUM);
        canvas.drawBitmap(background, 0, 0, backgroundPaint);
        // Compose bitmap
        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), designDrawable, options), 0, 0, designPaint);
        // Only full and stripped add an arm layer, tinted with the secondary color like the
        // design; full looks up arms_<model> and stripped armsstripped_<model>. A missing arm
        // drawable is skipped instead of failing the render.
        if (Arrays.asList("full", "stripped").contains(armsStyle)) {
            String armsStyleId = armsStyle.equalsIgnoreCase("stripped") ? "stripped" : "";
            int armsColoredDrawable = getResources().getIdentifier(String.format("arms%s_%d", armsStyleId, modelId), "drawable", getPackageName());
            if (armsColoredDrawable > 0) {
                canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), armsColoredDrawable, options), 0, 0, designPaint);
            }
        }
        // Details and then shadow go on last, so they sit above design and arms.
        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), detailsDrawable, options), 0, 0, detailsPaint);
        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), shadowDrawable, options), 0, 0, shadowPaint);


        Paint logoPaint = new Paint();
        logoPaint.setAntiAlias(true);

        // Check if sponsor is selected
        if (sponsorName != null) {
            // Retrieve sponsor bitmap
            try {
                // The sponsor is taken from the preview ImageView instead of being downloaded
                // again, so it is rendered only if that view currently holds a BitmapDrawable;
                // otherwise the shirt is rendered without it.
                Drawable sponsorDrawable = ((ImageView)findViewById(R.id.sponsorView)).getDrawable();
                if (sponsorDrawable != null && sponsorDrawable instanceof BitmapDrawable) {
                    final JSONArray sponsorPos = selectedModel.optJSONArray("sponsor_pos");
                    final int sponsorWidth = selectedModel.getInt("sponsor_width");
                    Bitmap sponsorBitmap = ((BitmapDrawable)sponsorDrawable).getBitmap();
                    sponsorBitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
                    // Wider sponsors shrink to sponsor_width keeping aspect: a 440x118 bitmap with
                    // sponsor_width 220 divides by 2 and gets height ceil(59.0) = 59. Narrower
                    // ones are drawn at their own size and never enlarged.
                    if (sponsorBitmap.getWidth() > sponsorWidth) {
                        int newSponsorHeight = (int) Math.ceil(sponsorBitmap.getHeight() / ((float) sponsorBitmap.getWidth() / (float) sponsorWidth));
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sponsorBitmap, sponsorWidth, newSponsorHeight, true);
                        scaledBitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
                        canvas.drawBitmap(scaledBitmap, sponsorPos.getInt(0), sponsorPos.getInt(1), logoPaint);
                    } else {
                        canvas.drawBitmap(sponsorBitmap, sponsorPos.getInt(0), sponsorPos.getInt(1), logoPaint);
                    }
                }
            } catch (Exception e) {
                // Any failure here, such as a missing sponsor_pos or sponsor_width, only logs, and
                // rendering continues without the sponsor.
                Log.e("League", "Error drawing bitmap: " + e.getMessage());
            }
        }

        // If either a patch or a logo are selected on the same area, show logo
        final int patchWidth = selectedModel.optJSONArray("patch_size").optInt(0);
        // patch_size is the box for both the logo circle and all patches; for example [40, 40]
        // scales every patch to 40x40 pixels.
        final int patchHeight = selectedModel.optJSONArray("patch_size").optInt(1);
        // logoBitmap is still null while team_logo is downloading, and then no logo is drawn.
        if (logoBitmap != null && !logoPosition.equals("none")) {
            // The -1 values survive only for an unrecognized logoPosition, and the check below
            // then skips the logo.
            int logoLeft = -1;
            int logoTop = -1;
            switch (logoPosition) {
                case "left": {
                    logoLeft = selectedModel.optJSONArray("left_patch_pos").optInt(0);
                    logoTop = selectedModel.optJSONArray("left_patch_pos").optInt(1);
                    break;
                }
                case "center": {
                    logoLeft = selectedModel.optJSONArray("central_patch_pos").optInt(0);
                    logoTop = selectedModel.optJSONArray("central_patch_pos").optInt(1);
                    break;
                }
                case "right": {
                    logoLeft = selectedModel.optJSONArray("right_patch_pos").optInt(0);
                    logoTop = selectedModel.optJSONArray("right_patch_pos").optInt(1);
                    break;
                }
            }
            if (logoLeft >= 0 && logoTop >= 0) {
                canvas.drawBitmap(createLogoCircle(patchWidth, patchHeight), logoLeft, logoTop, logoPaint);
            }
        }
        // A patch is drawn only when its slot has a choice from 1 to 8, the model enables that
        // slot and the logo does not sit there; updatePreview applies the same three conditions,
        // so preview and render agree.
        if (leftPatch > 0 && selectedModel.optBoolean("left_patch") && !logoPosition.equals("left")) {
            Bitmap image = null;
            // Each patch is scaled to exactly patch_size whatever its drawable's aspect; a number
            // without a case leaves image null and draws nothing.
            switch (leftPatch) {
                case 1:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_scudetto, options), patchWidth, patchHeight, true);
                    break;
                case 2:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_coppa_italia, options), patchWidth, patchHeight, true);
                    break;
                case 3:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_champions_league, options), patchWidth, patchHeight, true);
                    break;
                case 4:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_europa_league, options), patchWidth, patchHeight, true);
                    break;
                case 5:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_one_star, options), patchWidth, patchHeight, true);
                    break;
                case 6:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_two_stars, options), patchWidth, patchHeight, true);
                    break;
                case 7:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_three_stars, options), patchWidth, patchHeight, true);
                    break;
                case 8:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_conference_league, options), patchWidth, patchHeight, true);
                    break;
            }
            if (image != null) {
                canvas.drawBitmap(image, selectedModel.optJSONArray("left_patch_pos").optInt(0), selectedModel.optJSONArray("left_patch_pos").optInt(1), logoPaint);
            }
        }
        // Same rules as the left slot, using central_patch and central_patch_pos.
        if (centralPatch > 0 && selectedModel.optBoolean("central_patch") && !logoPosition.equals("center")) {
            Bitmap image = null;
            switch (centralPatch) {
                case 1:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_scudetto, options), patchWidth, patchHeight, true);
                    break;
                case 2:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_coppa_italia, options), patchWidth, patchHeight, true);
                    break;
                case 3:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_champions_league, options), patchWidth, patchHeight, true);
                    break;
                case 4:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_europa_league, options), patchWidth, patchHeight, true);
                    break;
                case 5:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_one_star, options), patchWidth, patchHeight, true);
                    break;
                case 6:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_two_stars, options), patchWidth, patchHeight, true);
                    break;
                case 7:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_three_stars, options), patchWidth, patchHeight, true);
                    break;
                case 8:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_conference_league, options), patchWidth, patchHeight, true);
                    break;
            }
            if (image != null) {
                canvas.drawBitmap(image, selectedModel.optJSONArray("central_patch_pos").optInt(0), selectedModel.optJSONArray("central_patch_pos").optInt(1), logoPaint);
            }
        }
        // Same rules as the left slot, using right_patch and right_patch_pos.
        if (rightPatch > 0 && selectedModel.optBoolean("right_patch") && !logoPosition.equals("right")) {
            Bitmap image = null;
            switch (rightPatch) {
                case 1:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_scudetto, options), patchWidth, patchHeight, true);
                    break;
                case 2:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_coppa_italia, options), patchWidth, patchHeight, true);
                    break;
                case 3:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_champions_league, options), patchWidth, patchHeight, true);
                    break;
                case 4:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_europa_league, options), patchWidth, patchHeight, true);
                    break;
                case 5:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_one_star, options), patchWidth, patchHeight, true);
                    break;
                case 6:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_two_stars, options), patchWidth, patchHeight, true);
                    break;
                case 7:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_three_stars, options), patchWidth, patchHeight, true);
                    break;
                case 8:
                    image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.patch_conference_league, options), patchWidth, patchHeight, true);
                    break;
            }
            if (image != null) {
                canvas.drawBitmap(image, selectedModel.optJSONArray("right_patch_pos").optInt(0), selectedModel.optJSONArray("right_patch_pos").optInt(1), logoPaint);
            }
        }

        return result;
    }

    /**
     * Linear search by exact, case-sensitive name; returns the first match, or null when the list
     * is absent, nothing matches or an entry without a name throws and ends the search. The
     * sponsor grid highlight instead compares ignoring case.
     */
    private JSONObject findSponsor(String sponsorName) {
        if (sponsors == null) {
            return null;
        }
        try {
            for (int index = 0; index < sponsors.length(); index++) {
                if (sponsors.getJSONObject(index).getString("name").equals(sponsorName)) {
                    return sponsors.getJSONObject(index);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Crops logoBitmap into a white disc of diameter width: the circle is painted first, then the
     * logo with SRC_IN, which keeps logo pixels only where the circle is opaque. Requires
     * logoBitmap to be non-null; renderShirtBitmap checks this before calling.
     */
    private Bitmap createLogoCircle(final int width, final int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.setDensity(DisplayMetrics.DENSITY_MEDIUM);

        canvas.drawColor(Color.TRANSPARENT);

        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        // The radius is width / 2 for both axes, so with a patch_size taller than wide the disc
        // leaves a strip at the bottom, and with one wider than tall it is cut off top and bottom.
        canvas.drawCircle(width / 2, height / 2, width / 2, fillPaint);

        Paint logoPaint = new Paint();
        logoPaint.setAntiAlias(true);
        logoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A mutable ARGB_8888 copy is used, so the shared logoBitmap is not changed by density or
        // drawing.
        Bitmap tempBitmap = logoBitmap.copy(Bitmap.Config.ARGB_8888, true);
        tempBitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
        // Only logos wider than the box are scaled, and to exactly width x height without keeping
        // aspect; narrower logos are drawn at their own size from the top-left corner.
        if (tempBitmap.getWidth() > width) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, width, height, true);
            scaledBitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
            canvas.drawBitmap(scaledBitmap, 0.0f, 0.0f, logoPaint);
        } else {
            canvas.drawBitmap(tempBitmap, 0.0f, 0.0f, logoPaint);
        }
        return result;
    }

    /**
     * Uploads the given bitmap, which is the rendered shirt from the save button: asks the API for
     * an upload target for the team, PUTs the PNG to the returned upload_url with the returned
     * headers, and on success calls saveShirt with the returned logo_url. The caller must show
     * progressDialog first; each failure path dismisses it.
     */
    private void uploadLogo(Bitmap logoBitmap) {
        try {
            ApiClient.getTeamUploadUrl(team.getLong("id"), "team_jersey", new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Text responses are routed to the JSON handler with a null body; getString on
                    // null throws there, so the generic message is shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable exception, JSONObject errorResponse) {
                    // Callbacks arrive after network work, so each returns early if the activity
                    // was destroyed in the meantime.
                    if (isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        toast.ToastUtils.error(LeagueCustomizeShirtActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        toast.ToastUtils.error(LeagueCustomizeShirtActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) {
                        return;
                    }
                    try {
                        String url = response.getString("upload_url");
                        final String logoUrl = response.getString("logo_url");
                        final JSONObject headersValues = response.getJSONObject("headers");
                        AsyncHttpClient client = new AsyncHttpClient();
                        // Every key in the response's headers object is added to the client, so
                        // each is sent with the PUT.
                        Iterator<String> keyIterator = headersValues.keys();
                        while (keyIterator.hasNext()) {
                            String key = keyIterator.next();
                            client.addHeader(key, headersValues.getString(key));
                        }

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless; Android ignores the quality argument 100 for this
                        // format.
                        logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.flush();
                        stream.close();
                        byte[] bytesArray = stream.toByteArray();

                        // Content-Type comes from the returned headers. If it is absent, getString
                        // throws and the catch below dismisses the dialog and shows an error.
                        client.put(null, url, new ByteArrayEntity(bytesArray), headersValues.getString("Content-Type"), new AsyncHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable exception) {
                                if (isDestroyed()) {
                                    return;
                                }
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                toast.ToastUtils.error(LeagueCustomizeShirtActivity.this, "Errore durante l'upload dell'immagine").show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // progressDialog stays open here; saveShirt's callbacks dismiss
                                // it.
                                saveShirt(logoUrl);
                            }
                        });
                    } catch (Exception e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        toast.ToastUtils.error(LeagueCustomizeShirtActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException e) {
            // Reached when team has no numeric id; the dialog closes and no message is shown.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Only editFirstTeam is read; when it or the extras bundle is absent, isHomeShirt keeps its
     * default true and the home shirt is edited.
     */
    private void readIntentExtras(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            if (extras.containsKey("editFirstTeam")) {
                isHomeShirt = extras.getBoolean("editFirstTeam", true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Renders design thumbnails on a background thread with fixed preview colors, then swaps them
     * into designBitmaps on the UI thread. The designs come from the first entry of jerseyModels
     * and are rendered with model id 1. The grid is refreshed only when the design tab is visible
     * at that moment; otherwise the next tab switch rebinds it.
     */
    private void loadDesignBitmaps() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final int primaryColor = ContextCompat.getColor(LeagueCustomizeShirtActivity.this, R.color.colorPrimary);
                final int secondaryColor = ContextCompat.getColor(LeagueCustomizeShirtActivity.this, R.color.fmgreen);
                final int detailsColor = secondaryColor;
                final Map<String, Bitmap> bitmaps = new HashMap<>();
                JSONArray designs = jerseyModels.optJSONObject(0).optJSONArray("designs");
                for (int index = 0; index < designs.length(); index++) {
                    final String designId = designs.optJSONObject(index).optString("id");
                    bitmaps.put(designId, MyApplication.createJerseyBitmap(1, designId, "standard", primaryColor, secondaryColor, detailsColor, false, true));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The map is replaced on the UI thread, where the adapter reads it, so the
                        // worker never touches designBitmaps itself.
                        designBitmaps.clear();
                        designBitmaps.putAll(bitmaps);
                        if (isDestroyed()) {
                            return;
                        }
                        if (selectedTab == 1) {
                            refreshItems();
                        }
                    }
                });
            }
        });
    }

    /**
     * The null check covers calls before onCreate builds the adapter, for example a thumbnail load
     * that finishes early.
     */
    private void refreshItems() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lays out the on-screen preview from the current selection fields: sets the shirt image, then
     * sizes and positions the sponsor, logo and patch views over it. Positions in selectedModel
     * are pixels of an image of size base_size, mapped onto a 200 dp preview: base_size width 400
     * and sponsor_pos x 120 give ratio 0.5 and a left margin of 60 dp, rounded up before dpToPx.
     */
    final void updatePreview() {
        ImageView shirtImage = findViewById(R.id.shirtImage);
        ImageView leftPatchImage = findViewById(R.id.leftPatchImage);
        ImageView centralPatchImage = findViewById(R.id.centralPatchImage);
        ImageView rightPatchImage = findViewById(R.id.rightPatchImage);
        ImageView sponsorImage = findViewById(R.id.sponsorView);
        RoundedImageView logoImageView = (RoundedImageView) findViewById(R.id.logoImage);

        // Update main shirt bitmap
        shirtImage.setImageBitmap(MyApplication.createJerseyBitmap(modelId, designId, armsStyle, primaryColor, secondaryColor, detailsColor, false, false));

        // Display sponsor if any
        if (sponsorName != null && sponsors != null) {
            // The sponsor view is filled only when the name is set and found in the loaded list;
            // otherwise it is cleared.
            JSONObject sponsor = findSponsor(sponsorName);
            if (sponsor != null) {
                // The sponsor's height field (default 59) against a reference width of 220 sets
                // the view's aspect: a 50 dp wide view with height 59 gets 50 / (220 / 59) = 13.4,
                // rounded up to 14 dp.
                int sponsorSize = sponsor.optInt("height", 59);
                final JSONArray baseSize = selectedModel.optJSONArray("base_size");
                int baseWidth = baseSize.optInt(0);
                int baseHeight = baseSize.optInt(1);
                float ratioW = 200.0f / baseWidth;
                float ratioH = 200.0f / baseHeight;
                final float left = ratioW * selectedModel.optJSONArray("sponsor_pos").optInt(0);
                final float top = ratioH * selectedModel.optJSONArray("sponsor_pos").optInt(1);
                final float width = ratioW * selectedModel.optInt("sponsor_width");
                final float height = width / (220.0f / (float) sponsorSize);
                RelativeLayout.LayoutParams sponsorParams = (RelativeLayout.LayoutParams)sponsorImage.getLayoutParams();
                sponsorParams.width = DimensionUtils.dpToPx((int)Math.ceil(width));
                sponsorParams.height = DimensionUtils.dpToPx((int)Math.ceil(height));
                sponsorParams.setMargins(DimensionUtils.dpToPx((int)Math.ceil(left)), DimensionUtils.dpToPx((int)Math.ceil(top)), 0, 0);
                sponsorImage.setLayoutParams(sponsorParams);
                // Loads asynchronously into the view; renderShirtBitmap later reads the bitmap
                // back from this same view.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(sponsor.optString("url"), sponsorImage);
            } else {
                sponsorImage.setImageDrawable(null);
            }
        } else {
            sponsorImage.setImageDrawable(null);
        }

        // Retrieve patch size and patch positions, then calculate shirt shape scale
        final int patchWidth = selectedModel.optJSONArray("patch_size").optInt(0);
        final int patchHeight = selectedModel.optJSONArray("patch_size").optInt(1);
        final JSONArray leftPatchPosition = selectedModel.optJSONArray("left_patch_pos");
        final JSONArray centralPatchPosition = selectedModel.optJSONArray("central_patch_pos");
        final JSONArray rightPatchPosition = selectedModel.optJSONArray("right_patch_pos");
        final JSONArray baseSize = selectedModel.optJSONArray("base_size");
        int baseWidth = baseSize.optInt(0);
        int baseHeight = baseSize.optInt(1);
        final float ratioW = 200.0f / baseWidth;
        final float ratioH = 200.0f / baseHeight;
        RelativeLayout.LayoutParams leftPatchParams = (RelativeLayout.LayoutParams) leftPatchImage.getLayoutParams();
        leftPatchParams.width = DimensionUtils.dpToPx((int)Math.ceil(ratioW * patchWidth));
        leftPatchParams.height = DimensionUtils.dpToPx((int)Math.ceil(ratioH * patchHeight));
        leftPatchParams.setMargins(DimensionUtils.dpToPx((int)Math.ceil(ratioW * leftPatchPosition.optInt(0))), DimensionUtils.dpToPx((int)Math.ceil(ratioH * leftPatchPosition.optInt(1))), 0, 0);
        leftPatchImage.setLayoutParams(leftPatchParams);
        RelativeLayout.LayoutParams rightPatchParams = (RelativeLayout.LayoutParams) rightPatchImage.getLayoutParams();
        rightPatchParams.width = DimensionUtils.dpToPx((int)Math.ceil(ratioW * patchWidth));
        rightPatchParams.height = DimensionUtils.dpToPx((int)Math.ceil(ratioH * patchHeight));
        rightPatchParams.setMargins(DimensionUtils.dpToPx((int)Math.ceil(ratioW * rightPatchPosition.optInt(0))), DimensionUtils.dpToPx((int)Math.ceil(ratioH * rightPatchPosition.optInt(1))), 0, 0);
        rightPatchImage.setLayoutParams(rightPatchParams);
        RelativeLayout.LayoutParams centralPatchParams = (RelativeLayout.LayoutParams) centralPatchImage.getLayoutParams();
        centralPatchParams.width = DimensionUtils.dpToPx((int)Math.ceil(ratioW * patchWidth));
        centralPatchParams.height = DimensionUtils.dpToPx((int)Math.ceil(ratioH * patchHeight));
        centralPatchParams.setMargins(DimensionUtils.dpToPx((int)Math.ceil(ratioW * centralPatchPosition.optInt(0))), DimensionUtils.dpToPx((int)Math.ceil(ratioH * centralPatchPosition.optInt(1))), 0, 0);
        centralPatchImage.setLayoutParams(centralPatchParams);
        // The logo view takes the params object of its slot, so it gets that slot's size and
        // margins; a corner radius of half the width makes it round.
        if (!logoPosition.equals("none")) {
            switch (logoPosition) {
                case "left":
                    logoImageView.setLayoutParams(leftPatchParams);
                    logoImageView.setCornerRadius(leftPatchParams.width / 2);
                    break;
                case "center":
                    logoImageView.setLayoutParams(centralPatchParams);
                    logoImageView.setCornerRadius(centralPatchParams.width / 2);
                    break;
                case "right":
                    logoImageView.setLayoutParams(rightPatchParams);
                    logoImageView.setCornerRadius(rightPatchParams.width / 2);
                    break;
            };
            logoImageView.setVisibility(View.VISIBLE);
        } else {
            logoImageView.setVisibility(View.GONE);
        }
        // The patch view is cleared when the logo occupies its slot, so only the logo shows there.
        if (leftPatch > 0 && selectedModel.optBoolean("left_patch") && !logoPosition.equals("left")) {
            switch (leftPatch) {
                case 1:
                    leftPatchImage.setImageResource(R.drawable.patch_scudetto);
                    break;
                case 2:
                    leftPatchImage.setImageResource(R.drawable.patch_coppa_italia);
                    break;
                case 3:
                    leftPatchImage.setImageResource(R.drawable.patch_champions_league);
                    break;
                case 4:
                    leftPatchImage.setImageResource(R.drawable.patch_europa_league);
                    break;
                case 5:
                    leftPatchImage.setImageResource(R.drawable.patch_one_star);
                    break;
                case 6:
                    leftPatchImage.setImageResource(R.drawable.patch_two_stars);
                    break;
                case 7:
                    leftPatchImage.setImageResource(R.drawable.patch_three_stars);
                    break;
                case 8:
                    leftPatchImage.setImageResource(R.drawable.patch_conference_league);
                    break;
            }
        } else {
            leftPatchImage.setImageDrawable(null);
        }
        if (centralPatch > 0 && selectedModel.optBoolean("central_patch") && !logoPosition.equals("center")) {
            switch (centralPatch) {
                case 1:
                    centralPatchImage.setImageResource(R.drawable.patch_scudetto);
                    break;
                case 2:
                    centralPatchImage.setImageResource(R.drawable.patch_coppa_italia);
                    break;
                case 3:
                    centralPatchImage.setImageResource(R.drawable.patch_champions_league);
                    break;
                case 4:
                    centralPatchImage.setImageResource(R.drawable.patch_europa_league);
                    break;
                case 5:
                    centralPatchImage.setImageResource(R.drawable.patch_one_star);
                    break;
                case 6:
                    centralPatchImage.setImageResource(R.drawable.patch_two_stars);
                    break;
                case 7:
                    centralPatchImage.setImageResource(R.drawable.patch_three_stars);
                    break;
                case 8:
                    centralPatchImage.setImageResource(R.drawable.patch_conference_league);
                    break;
            }
        } else {
            centralPatchImage.setImageDrawable(null);
        }
        if (rightPatch > 0 && selectedModel.optBoolean("right_patch") && !logoPosition.equals("right")) {
            switch (rightPatch) {
                case 1:
                    rightPatchImage.setImageResource(R.drawable.patch_scudetto);
                    break;
                case 2:
                    rightPatchImage.setImageResource(R.drawable.patch_coppa_italia);
                    break;
                case 3:
                    rightPatchImage.setImageResource(R.drawable.patch_champions_league);
                    break;
                case 4:
                    rightPatchImage.setImageResource(R.drawable.patch_europa_league);
                    break;
                case 5:
                    rightPatchImage.setImageResource(R.drawable.patch_one_star);
                    break;
                case 6:
                    rightPatchImage.setImageResource(R.drawable.patch_two_stars);
                    break;
                case 7:
                    rightPatchImage.setImageResource(R.drawable.patch_three_stars);
                    break;
                case 8:
                    rightPatchImage.setImageResource(R.drawable.patch_conference_league);
                    break;
            }
        } else {
            rightPatchImage.setImageDrawable(null);
        }
    }

    /**
     * Sends the shirt settings and the uploaded image URL for the team. On success it copies the
     * returned shirt into team, and for the home shirt also the team's two colors, then sets
     * RESULT_OK and finishes. Its only caller is the successful PUT in uploadLogo.
     */
    private void saveShirt(String shirtUrl) {
        try {
            JSONObject shirtInfo = new JSONObject();
            shirtInfo.put("type", isHomeShirt ? "home" : "away");
            // Colors are sent as six uppercase hex digits without alpha: 0xFF1E90FF masked with
            // 0xFFFFFF becomes 1E90FF. onCreate reverses this by prefixing # before parseColor.
            shirtInfo.put("primary_color", String.format("%06X", (0xFFFFFF & primaryColor)).toUpperCase());
            shirtInfo.put("secondary_color", String.format("%06X", (0xFFFFFF & secondaryColor)).toUpperCase());
            shirtInfo.put("details_color", String.format("%06X", (0xFFFFFF & detailsColor)).toUpperCase());
            shirtInfo.put("shirt_url", shirtUrl);
            shirtInfo.put("model", modelId);
            shirtInfo.put("design", designId);
            shirtInfo.put("arms", armsStyle);
            // JSONObject.NULL keeps the sponsor key with a JSON null, whereas putting Java null
            // would remove the key.
            shirtInfo.put("sponsor", sponsorName != null ? sponsorName : JSONObject.NULL);
            shirtInfo.put("logo_pos", logoPosition);
            shirtInfo.put("left_patch", leftPatch);
            shirtInfo.put("central_patch", centralPatch);
            shirtInfo.put("right_patch", rightPatch);

            ApiClient.uploadJersey(team.getLong("id"), shirtInfo, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable exception, JSONObject errorResponse) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        toast.ToastUtils.error(LeagueCustomizeShirtActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        toast.ToastUtils.error(LeagueCustomizeShirtActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        final String shirtKey = isHomeShirt ? "shirt" : "away_shirt";
                        // team is the object stored in leagueData's teams array, so this updates
                        // the in-memory league data in place.
                        team.put(shirtKey, response.getJSONObject(shirtKey));
                        if (isHomeShirt) {
                            team.put("primary_color", response.getJSONObject(shirtKey).getString("primary_color"));
                            team.put("secondary_color", response.getJSONObject(shirtKey).getString("secondary_color"));
                        }
                        setResult(RESULT_OK);
                        toast.ToastUtils.success(LeagueCustomizeShirtActivity.this, "Congratulazioni! Hai personalizzato la tua maglia!", Toast.LENGTH_LONG).show();
                        finish();
                    } catch (Exception e) {
                        toast.ToastUtils.error(LeagueCustomizeShirtActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            // A failure building the payload or reading the team id is only logged.
            Log.e("LeagueCustomizeShirt", "Error: " + e.getMessage());
        }
    }

    /**
     * Sets up in this order: intent extras, the user's team, tabs, buttons, jerseys.json, the
     * saved shirt, model and design checks, the grid, sponsors, the preview and the logo. Team
     * lookup, jerseys.json, the saved shirt and model selection each finish the activity on
     * failure, so later code can rely on team, jerseyModels, selectedModel and selectedDesign
     * being set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_customize_shirt);

        readIntentExtras(getIntent());

        leagueData = MyApplication.currentLeague;
        // Without a current league the activity finishes at once, with no message.
        if (leagueData == null) {
            finish();
            return;
        }
        team = null;
        try {
            final JSONArray teams = leagueData.getJSONArray("teams");
            for (int index = 0; index < teams.length(); index++) {
                JSONObject currentTeam = teams.getJSONObject(index);
                // The first team whose team_user_email equals the session email, ignoring case,
                // becomes the edited team.
                if (currentTeam.optString("team_user_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    team = currentTeam;
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e("LeagueCustomizeTeam", "Error: " + e.getMessage());
        }
        if (team == null) {
            toast.ToastUtils.error(this, "Squadra non trovata", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setTitle(String.format(Locale.getDefault(), "Maglia (%s)", isHomeShirt ? "casa" : "trasferta"));

        // Tab order must follow the selectedTab numbering the adapter uses: index 0 lists models,
        // 3 colors, 5 logo positions and 6 to 8 the central, left and right patch.
        MyTabLayout tabLayout = (MyTabLayout) findViewById(R.id.tabLayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.addTab(tabLayout.newTab().setText("Colletto"));
        tabLayout.addTab(tabLayout.newTab().setText("Design"));
        tabLayout.addTab(tabLayout.newTab().setText("Maniche"));
        tabLayout.addTab(tabLayout.newTab().setText("Colori"));
        tabLayout.addTab(tabLayout.newTab().setText("Sponsor"));
        tabLayout.addTab(tabLayout.newTab().setText("Logo"));
        tabLayout.addTab(tabLayout.newTab().setText("Patch centrale"));
        tabLayout.addTab(tabLayout.newTab().setText("Patch sinistra"));
        tabLayout.addTab(tabLayout.newTab().setText("Patch destra"));
        // Tab 0 is selected before the listener is attached, so no callback fires; selectedTab is
        // set to 0 explicitly further down.
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.select();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The adapter derives both item count and view type from selectedTab, so a full
                // notifyDataSetChanged rebuilds the grid for the new tab.
                selectedTab = tab.getPosition();
                refreshItems();
                try {
                    ((GridLayoutManager) ((RecyclerView) findViewById(R.id.itemsList)).getLayoutManager()).scrollToPositionWithOffset(0, 0);
                } catch (Exception e) {
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Attach listener to save custom shirt
        FloatingActionButton saveButton = (FloatingActionButton) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rendering runs on the UI thread; null means a layer drawable is missing for the
                // current model and design.
                shirtBitmap = renderShirtBitmap();
                if (shirtBitmap == null) {
                    toast.ToastUtils.error(LeagueCustomizeShirtActivity.this, "Errore durante la creazione della maglia").show();
                    return;
                }
                // The dialog must exist before uploadLogo, whose callbacks dismiss it.
                progressDialog = ProgressDialogs.show(LeagueCustomizeShirtActivity.this, "MAGLIA", "Salvataggio in corso...", true, false);
                uploadLogo(shirtBitmap);
            }
        });

        FloatingActionButton shareButton = (FloatingActionButton) findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    shirtBitmap = renderShirtBitmap();
                    if (shirtBitmap == null) {
                        toast.ToastUtils.error(LeagueCustomizeShirtActivity.this, "Errore durante la creazione della maglia").show();
                        return;
                    }
                    // If any image permission is missing it is requested and the click ends;
                    // onRequestPermissionsResult finishes the share using the shirtBitmap stored
                    // above.
                    String permissionsString[] = DimensionUtils.getMissingPermissions(LeagueCustomizeShirtActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    if (permissionsString.length > 0) {
                        ActivityCompat.requestPermissions(LeagueCustomizeShirtActivity.this, permissionsString, 999); // 999 is our custom request code
                        return;
                    }
                    // The PNG is written to the target's file and shared through its Uri; the
                    // stream is closed even when compress throws.
                    CaptureTarget sharedFile = AppUtils.createPngCaptureTarget(LeagueCustomizeShirtActivity.this, "FANTAMASTER");
                    OutputStream fileOutputStream = new FileOutputStream(sharedFile.getFile());
                    boolean result;
                    try {
                        result = shirtBitmap.compress(Bitmap.CompressFormat.PNG, 80, fileOutputStream);
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }
                    if (result) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_STREAM, sharedFile.getUri());
                        intent.setType("image/png");
                        startActivity(Intent.createChooser(intent, "Condividi"));
                        AnalyticsHelper.logEvent("SharedLeagueShirt");
                    } else {
                        toast.ToastUtils.error(LeagueCustomizeShirtActivity.this, "Errore durante il salvataggio dell'immagine").show();
                    }
                } catch (Exception e) {
                    Log.e("LeagueCustomizeShirt", "Error: " + e.getMessage());
                }
            }
        });

        try {
            AssetManager assetManager = getAssets();
            // The asset is read in one call into a buffer sized by available(); any failure,
            // including invalid JSON, finishes the activity.
            InputStream istr = assetManager.open("jerseys.json");
            int size = istr.available();
            byte[] buffer = new byte[size];
            istr.read(buffer);
            istr.close();
            jerseyModels = new JSONArray(new String(buffer, "UTF-8"));
        } catch (Exception e) {
            Log.e("LeagueCustomizeShirt", "Error: " + e.getMessage());
            finish();
            return;
        }

        // Start loading design bitmaps
        loadDesignBitmaps();

        // Load saved shirt data
        try {
            // Team colors fill in when the saved shirt has no primary or secondary color of its
            // own; details fall back to white.
            String teamPrimaryColor = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
            String teamSecondaryColor = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");
            String shirtKey = isHomeShirt ? "shirt" : "away_shirt";
            // No saved shirt for this side: start from model 1, design trestrisce, standard arms,
            // no logo, black with white, and no patches.
            if (team.isNull(shirtKey)) {
                modelId = 1;
                designId = "trestrisce";
                armsStyle = "standard";
                logoPosition = "none";
                sponsorName = null;
                primaryColor = Color.BLACK;
                secondaryColor = Color.WHITE;
                detailsColor = Color.WHITE;
                leftPatch = 0;
                centralPatch = 0;
                rightPatch = 0;
            } else {
                JSONObject shirtInfo = team.getJSONObject(shirtKey);
                // Each field falls back to its default on its own, so a partly filled shirt still
                // loads; a color that is not valid hex makes parseColor throw and the activity
                // finishes.
                modelId = shirtInfo.optInt("model", 1);
                designId = shirtInfo.isNull("design") ? "trestrisce" : shirtInfo.optString("design");
                armsStyle = shirtInfo.isNull("arms") ? "standard" : shirtInfo.optString("arms");
                logoPosition = shirtInfo.isNull("logo_pos") ? "none" : shirtInfo.optString("logo_pos");
                sponsorName = shirtInfo.isNull("sponsor") ? null : shirtInfo.optString("sponsor");
                primaryColor = Color.parseColor("#" + (shirtInfo.isNull("primary_color") ? teamPrimaryColor : shirtInfo.getString("primary_color")));
                secondaryColor = Color.parseColor("#" + (shirtInfo.isNull("secondary_color") ? teamSecondaryColor : shirtInfo.getString("secondary_color")));
                detailsColor = Color.parseColor("#" + (shirtInfo.isNull("details_color") ? "FFFFFF" : shirtInfo.getString("details_color")));
                leftPatch = shirtInfo.optInt("left_patch", 0);
                centralPatch = shirtInfo.optInt("central_patch", 0);
                rightPatch = shirtInfo.optInt("right_patch", 0);
            }
        } catch (Exception e) {
            Log.e("LeagueCustomizeShirt", "Error: " + e.getMessage());
            finish();
            return;
        }

        // Matches modelId and designId against jerseyModels; when the model is not found, the
        // first model and its first design are used, and when only the design is missing, the
        // model's first design. Arms styles and a center logo the result cannot show are then
        // dropped.
        try {
            // Select model and design
            for (int i = 0; i < jerseyModels.length(); i++) {
                if (jerseyModels.getJSONObject(i).getInt("id") == modelId) {
                    selectedModel = jerseyModels.getJSONObject(i);
                    JSONArray designs = selectedModel.getJSONArray("designs");
                    for (int index = 0; index < designs.length(); index++) {
                        if (designs.getJSONObject(index).getString("id").equals(designId)) {
                            selectedDesign = designs.getJSONObject(index);
                            break;
                        }
                    }
                    break;
                }
            }
            if (selectedModel == null) {
                selectedModel = jerseyModels.getJSONObject(0);
                modelId = selectedModel.getInt("id");
                selectedDesign = selectedModel.getJSONArray("designs").getJSONObject(0);
                designId = selectedDesign.getString("id");
            } else if (selectedDesign == null) {
                selectedDesign = selectedModel.getJSONArray("designs").getJSONObject(0);
                designId = selectedDesign.getString("id");
            }
            // getBoolean throws when a design lacks the flag, finishing the activity; the click
            // handlers use optBoolean, which reads a missing flag as false.
            if (armsStyle.equals("stripped") && !selectedDesign.getBoolean("armsstripped")) {
                armsStyle = "standard";
            } else if (armsStyle.equals("full") && !selectedDesign.getBoolean("arms")) {
                armsStyle = "standard";
            }
            // Only the center slot is checked here; left and right logo positions are kept even
            // when the model lacks that patch.
            if (logoPosition.equals("center") && !selectedModel.getBoolean("central_patch")) {
                logoPosition = "none";
            }
        } catch (Exception e) {
            Log.e("LeagueCustomizeShirt", "Error: " + e.getMessage());
            finish();
            return;
        }

        selectedTab = 0;
        adapter = new ShirtCellAdapter();

        // Cells are 80dp wide; the remaining width is spread as spacing between columns
        final int itemWidth = 80;
        // For example 411 dp gives 411 / 80 = 5 columns; with a real width of 1080 px and
        // dpToPx(80) = 210, spacing is (1080 - 5 * 210) / 6 = 5 px.
        final int columns = DimensionUtils.getScreenWidthDp() / itemWidth;
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // getRealMetrics reports the full display width, including any system-bar area.
        getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);
        int spacing = (realDisplayMetrics.widthPixels - (columns * DimensionUtils.dpToPx(itemWidth))) / (columns + 1);
        RecyclerView list = (RecyclerView) findViewById(R.id.itemsList);
        list.addItemDecoration(new GridSpacingDecoration(columns, spacing));
        list.setLayoutManager(new GridLayoutManager(this, columns));
        list.setAdapter(adapter);

        // Load sponsors if needed
        if (sponsors == null) {
            try {
                // Load sponsors configuration
                final JSONObject config = new JSONObject(AnalyticsHelper.getString("shirt_sponsors"));
                if (!config.isNull("sponsors")) {
                    // Check if there are any sponsors assigned to the current league
                    String leagueKey = String.format("sponsors_league_%d", leagueData.optInt("id"));
                    if (!config.isNull(leagueKey)) {
                        sponsors = config.getJSONArray(leagueKey);
                    } else {
                        sponsors = config.getJSONArray("sponsors");
                    }
                    // An empty list makes getJSONObject(0) throw; the catch only logs, leaving
                    // sponsors set and sponsorName unchanged.
                    if (sponsorName == null || findSponsor(sponsorName) == null) {
                        // Select first sponsor as default if none valid is specified
                        sponsorName = sponsors.getJSONObject(0).getString("name");
                    }
                }
            } catch (Exception e) {
                Log.e("WSManager", e.getMessage());
            }
        }

        refreshItems();
        // The preview is laid out only after model, design and sponsors are resolved, because it
        // reads all of them.
        updatePreview();

        // With a team_logo URL the image loads asynchronously and becomes logoBitmap when done, so
        // a save before that has no logo; without one a placeholder logo is drawn right away.
        if (!team.isNull("team_logo")) {
            com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(team.optString("team_logo"), displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (isDestroyed()) {
                        return;
                    }
                    // Only logoBitmap and the logo view change; the preview layout is not
                    // recomputed.
                    logoBitmap = loadedImage;
                    ((RoundedImageView)findViewById(R.id.logoImage)).setImageBitmap(logoBitmap);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            // Placeholder logo: three vertical bands primary, secondary, primary at four times
            // patch_size, a white ring, then a disc mask. patch_size [40, 40] gives 160x160 with
            // bands starting at 0, 53 and 106, so the last band is 54 px wide.
            final int primaryColor = Color.parseColor("#" + (team.isNull("primary_color") ? "000000" : team.optString("primary_color", "000000")));
            final int secondaryColor = Color.parseColor("#" + (team.isNull("secondary_color") ? "FFFFFF" : team.optString("secondary_color", "FFFFFF")));

            int width = 4 * selectedModel.optJSONArray("patch_size").optInt(0);
            int height = 4 * selectedModel.optJSONArray("patch_size").optInt(1);

            final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Paint primaryPaint = new Paint();
            primaryPaint.setStyle(Paint.Style.FILL);
            primaryPaint.setColor(primaryColor);
            primaryPaint.setAntiAlias(true);
            Paint secondaryPaint = new Paint();
            secondaryPaint.setStyle(Paint.Style.FILL);
            secondaryPaint.setColor(secondaryColor);
            secondaryPaint.setAntiAlias(true);
            Paint outlinePaint = new Paint();
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setColor(Color.WHITE);
            outlinePaint.setStrokeWidth(16f);
            outlinePaint.setAntiAlias(true);
            Rect leftRect = new Rect(0, 0, width / 3, height);
            Rect centerRect = new Rect(width / 3, 0, 2 * (width / 3), height);
            Rect rightRect = new Rect(2 * (width / 3), 0, width, height);
            Canvas canvas = new Canvas(result);
            canvas.setDensity(DisplayMetrics.DENSITY_MEDIUM);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawRect(leftRect, primaryPaint);
            canvas.drawRect(centerRect, secondaryPaint);
            canvas.drawRect(rightRect, primaryPaint);
            // The 16 px stroke straddles the radius, so the DST_IN crop removes its outer half and
            // leaves an 8 px white rim.
            canvas.drawCircle(width / 2, height / 2, width / 2, outlinePaint);
            Paint erasePaint = new Paint();
            erasePaint.setAntiAlias(true);
            // DST_IN keeps existing pixels only where the filled circle is drawn, scaled by its
            // alpha, which removes the band corners.
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            erasePaint.setStyle(Paint.Style.FILL);
            erasePaint.setColor(Color.WHITE);
            canvas.drawCircle(width / 2, height / 2, width / 2, erasePaint);
            logoBitmap = result;
            RoundedImageView logoImage = (RoundedImageView)findViewById(R.id.logoImage);
            logoImage.setImageBitmap(logoBitmap);
        }
        // Called after the editor is fully set up; it may return without showing anything.
        showFreeTrialDialog();
        AnalyticsHelper.noop();

        AnalyticsHelper.logEvent("CustomizeShirt");
    }

    /**
     * Drops the cached thumbnails; a background load finishing later refills the map before it
     * checks isDestroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (designBitmaps != null) {
            designBitmaps.clear();
        }
    }

    /**
     * Finishes a share started by the share button: only for request code 999, only when the first
     * grant result is PERMISSION_GRANTED and a rendered shirt exists. The write and share steps
     * repeat those of the button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (shirtBitmap == null) {
            return;
        }

        if (requestCode == 999) {
            // 999 is our custom request code
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    CaptureTarget sharedFile = AppUtils.createPngCaptureTarget(LeagueCustomizeShirtActivity.this, "FANTAMASTER");
                    OutputStream stream = new FileOutputStream(sharedFile.getFile());
                    boolean result;
                    try {
                        result = shirtBitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                        stream.flush();
                    } finally {
                        stream.close();
                    }
                    if (result) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_STREAM, sharedFile.getUri());
                        intent.setType("image/png");
                        startActivity(Intent.createChooser(intent, "Condividi"));
                        AnalyticsHelper.logEvent("SharedLeagueShirt");
                    } else {
                        toast.ToastUtils.error(LeagueCustomizeShirtActivity.this, "Errore durante il salvataggio dell'immagine").show();
                    }
                } catch (Exception e) {
                    Log.e("LeagueCustomizeShirt", "Error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Spreads spacing so every gap between columns, and both outer edges, equals spacing: with 5
     * columns and spacing 5, column 0 gets left 5 and right 1, column 1 left 4, and column 4 left
     * 1 and right 5.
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
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;

            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            // No top offset is set; rows are separated only by this bottom offset.
            outRect.bottom = spacing; // item bottom
        }
    }

    /**
     * One adapter for every tab: getItemViewType returns selectedTab, so the view type picks both
     * the cell layout and the branch in onBindViewHolder. Every change to a selection field is
     * followed by notifyDataSetChanged so highlights and counts are recomputed.
     */
    class ShirtCellAdapter extends RecyclerView.Adapter<ShirtCellAdapter.CellViewHolder> {

        public class CellViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup container;

            public CellViewHolder(View v) {
                super(v);
                container = (ViewGroup)v;
            }
        }

        @Override
        public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View result = null;
            // Tabs 0 to 2 share the shirt thumbnail cell; 6 to 8, and any other value, use the
            // patch cell.
            if (viewType == 0 || viewType == 1 || viewType == 2) {
                result = LayoutInflater.from(parent.getContext()).inflate(R.layout.shirt_model_cell, parent, false);
            } else if (viewType == 3) {
                result = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_cell, parent, false);
            } else if (viewType == 4) {
                result = LayoutInflater.from(parent.getContext()).inflate(R.layout.sponsor_cell, parent, false);
            } else if (viewType == 5) {
                result = LayoutInflater.from(parent.getContext()).inflate(R.layout.logo_cell, parent, false);
            } else {
                result = LayoutInflater.from(parent.getContext()).inflate(R.layout.patch_cell, parent, false);
            }
            return new CellViewHolder(result);
        }

        @Override
        public void onBindViewHolder(CellViewHolder holder, final int position) {
            int type = getItemViewType(position);
            if (type == 0 || type == 1 || type == 2) {
                Bitmap shapeImage = null;
                ImageView modelImage = holder.container.findViewById(R.id.shirtModelImage);
                if (type == 0) {
                    // Model thumbnails show each model's id with design trestrisce and fixed
                    // preview colors; position indexes jerseyModels directly.
                    modelImage.setImageBitmap(MyApplication.createJerseyBitmap(jerseyModels.optJSONObject(position).optInt("id"), "trestrisce", "standard", ContextCompat.getColor(LeagueCustomizeShirtActivity.this, R.color.colorPrimary), ContextCompat.getColor(LeagueCustomizeShirtActivity.this, R.color.fmgreen), ContextCompat.getColor(LeagueCustomizeShirtActivity.this, R.color.fmgreen), true, true));
                } else if (type == 1) {
                    final String designId = selectedModel.optJSONArray("designs").optJSONObject(position).optString("id");
                    // Until loadDesignBitmaps finishes the cell stays blank; its UI-thread
                    // callback refreshes the design tab.
                    if (designBitmaps.containsKey(designId)) {
                        shapeImage = designBitmaps.get(designId);
                    }
                    if (shapeImage != null) {
                        modelImage.setImageBitmap(shapeImage);
                    } else {
                        modelImage.setImageDrawable(null);
                    }
                } else {
                    // Arms style options: standard, full, stripped
                    final List<String> armsStyles = Arrays.asList("standard", "full", "stripped");
                    // Arm thumbnails always show model 1; position 0 to 2 maps onto the list
                    // above, and with a count of 1 only standard appears.
                    modelImage.setImageBitmap(MyApplication.createJerseyBitmap(1, "trestrisce", armsStyles.get(position), ContextCompat.getColor(LeagueCustomizeShirtActivity.this, R.color.colorPrimary), ContextCompat.getColor(LeagueCustomizeShirtActivity.this, R.color.fmgreen), ContextCompat.getColor(LeagueCustomizeShirtActivity.this, R.color.fmgreen), true, true));
                }


                if (selectedTab == 0) {
                    if (modelId == jerseyModels.optJSONObject(position).optInt("id")) {
                        holder.container.setBackgroundResource(R.drawable.selected_cell_background);
                    } else {
                        holder.container.setBackgroundResource(R.drawable.cell_background);
                    }
                } else if (selectedTab == 1) {
                    if (designId.equals(selectedModel.optJSONArray("designs").optJSONObject(position).optString("id"))) {
                        holder.container.setBackgroundResource(R.drawable.selected_cell_background);
                    } else {
                        holder.container.setBackgroundResource(R.drawable.cell_background);
                    }
                } else {
                    // Highlight the current arms style
                    final List<String> armsStyles = Arrays.asList("standard", "full", "stripped");
                    if (armsStyle.equals(armsStyles.get(position))) {
                        holder.container.setBackgroundResource(R.drawable.selected_cell_background);
                    } else {
                        holder.container.setBackgroundResource(R.drawable.cell_background);
                    }
                }


                RelativeLayout premiumShirtLayout = holder.container.findViewById(R.id.premiumShirtLayout);
                // The premium overlay marks models and designs not flagged free when the feature
                // checked via hasFeature is absent; the arms tab never shows it.
                if (selectedTab == 0 && !jerseyModels.optJSONObject(position).optBoolean("free") && MyApplication.hasFeature("custom_logo_2025") == false) {
                    premiumShirtLayout.setVisibility(View.VISIBLE);
                } else if (selectedTab == 1 && !selectedModel.optJSONArray("designs").optJSONObject(position).optBoolean("free") && MyApplication.hasFeature("custom_logo_2025") == false) {
                    premiumShirtLayout.setVisibility(View.VISIBLE);
                } else {
                    premiumShirtLayout.setVisibility(View.GONE);
                }

                holder.container.setClickable(true);

                if (selectedTab == 0) {
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Locked entries open the purchase screen instead of changing the
                            // selection.
                            if (jerseyModels.optJSONObject(position).optBoolean("free") || MyApplication.hasFeature("custom_logo_2025")) {
                                selectedModel = jerseyModels.optJSONObject(position);
                                modelId = selectedModel.optInt("id");
                                // Keep the design if the new model has it, else take its first design.
                                JSONArray designs = selectedModel.optJSONArray("designs");
                                selectedDesign = null;
                                for (int index = 0; index < designs.length(); index++) {
                                    if (designs.optJSONObject(index).optString("id").equals(designId)) {
                                        selectedDesign = designs.optJSONObject(index);
                                        break;
                                    }
                                }
                                if (selectedDesign == null) {
                                    selectedDesign = designs.optJSONObject(0);
                                    designId = selectedDesign.optString("id");
                                }
                                // The new model's design may lack an arms style or the model the
                                // central patch, so the same fallbacks as in onCreate apply.
                                if (armsStyle.equals("stripped") && !selectedDesign.optBoolean("armsstripped")) {
                                    armsStyle = "standard";
                                } else if (armsStyle.equals("full") && !selectedDesign.optBoolean("arms")) {
                                    armsStyle = "standard";
                                }
                                if (logoPosition.equals("center") && !selectedModel.optBoolean("central_patch")) {
                                    logoPosition = "none";
                                }
                                updatePreview();
                                adapter.notifyDataSetChanged();
                            } else {
                                MyApplication.openInAppPurchase(LeagueCustomizeShirtActivity.this);
                            }
                        }
                    });
                } else if (selectedTab == 1) {
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A design change can invalidate the arms style but not the logo
                            // position, which depends only on the model.
                            if (selectedModel.optJSONArray("designs").optJSONObject(position).optBoolean("free") || MyApplication.hasFeature("custom_logo_2025")) {
                                selectedDesign = selectedModel.optJSONArray("designs").optJSONObject(position);
                                designId = selectedDesign.optString("id");
                                if (armsStyle.equals("stripped") && !selectedDesign.optBoolean("armsstripped")) {
                                    armsStyle = "standard";
                                } else if (armsStyle.equals("full") && !selectedDesign.optBoolean("arms")) {
                                    armsStyle = "standard";
                                }
                                updatePreview();
                                adapter.notifyDataSetChanged();
                            } else {
                                MyApplication.openInAppPurchase(LeagueCustomizeShirtActivity.this);
                            }
                        }
                    });
                } else {
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final List<String> armsStyles = Arrays.asList("standard", "full", "stripped");
                            final String style = armsStyles.get(position);
                            // standard is always accepted; full and stripped need the design's
                            // arms or armsstripped flag, otherwise the click does nothing.
                            if (style.equals("standard") || ((style.equals("full") && selectedDesign.optBoolean("arms")) || (style.equals("stripped") && selectedDesign.optBoolean("armsstripped")))) {
                                armsStyle = style;
                                updatePreview();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            } else if (type == 3) {
                RoundedImageView colorImage = holder.container.findViewById(R.id.colorImage);
                TextView colorName = holder.container.findViewById(R.id.colorName);
                colorName.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                // Positions 0 to 2 follow the numbering ColorClickListener and ColorPickListener
                // use for primary, secondary and details.
                switch (position) {
                    case 0:
                        colorImage.setBackgroundColor(primaryColor);
                        colorName.setText("Colore 1");
                        break;
                    case 1:
                        colorImage.setBackgroundColor(secondaryColor);
                        colorName.setText("Colore 2");
                        break;
                    case 2:
                        colorImage.setBackgroundColor(detailsColor);
                        colorName.setText("Colore 3");
                        break;
                }
                holder.container.setBackground(null);
                holder.container.setClickable(true);
                // A new listener per bind carries this position, and the picker result is written
                // back through it.
                holder.container.setOnClickListener(new ColorClickListener(LeagueCustomizeShirtActivity.this, position));
            } else if (type == 4) {
                ImageView sponsorImage = holder.container.findViewById(R.id.sponsorView);
                if (sponsors != null) {
                    try {
                        final JSONObject sponsor = sponsors.getJSONObject(position);
                        sponsorImage.setImageDrawable(null);
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(sponsor.getString("url"), sponsorImage);
                        // The highlight ignores case, while findSponsor matches names exactly.
                        if (sponsorName != null && sponsorName.equalsIgnoreCase(sponsor.getString("name"))) {
                            holder.container.setBackgroundResource(R.drawable.selected_cell_background);
                        } else {
                            holder.container.setBackgroundResource(R.drawable.cell_background);
                        }
                    } catch (JSONException e) {
                        sponsorImage.setImageDrawable(null);
                    }
                } else {
                    sponsorImage.setImageDrawable(null);
                }

                holder.container.setClickable(true);
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the name is stored; updatePreview looks the sponsor up again
                        // through findSponsor.
                        sponsorName = sponsors.optJSONObject(position).optString("name");
                        updatePreview();
                        adapter.notifyDataSetChanged();
                    }
                });
            } else if (type == 5) {
                TextView posText = holder.container.findViewById(R.id.logoPosLabel);
                // The cell position indexes this list, and the value found is stored as
                // logoPosition.
                final List<String> positionList = Arrays.asList("none", "left", "center", "right");
                switch (position) {
                    case 0: {
                        posText.setText("NO");
                        break;
                    }
                    case 1: {
                        posText.setText("SINISTRA");
                        break;
                    }
                    case 2: {
                        posText.setText("CENTRO");
                        break;
                    }
                    case 3: {
                        posText.setText("DESTRA");
                        break;
                    }
                }
                // Check if current logo position is active and highlight it
                if (positionList.get(position).equals(logoPosition)) {
                    holder.container.setBackgroundResource(R.drawable.selected_cell_background);
                    posText.setTextColor(ContextCompat.getColor(LeagueCustomizeShirtActivity.this, R.color.colorPrimary));
                } else {
                    holder.container.setBackgroundResource(R.drawable.cell_background);
                    posText.setTextColor(ContextCompat.getColor(LeagueCustomizeShirtActivity.this, R.color.bluegrey));
                }
                // Only positions available on the model can be selected
                holder.container.setClickable(true);
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // none is always accepted; other positions the model does not support are
                        // ignored without feedback.
                        String selectedPos = positionList.get(position);
                        if (selectedPos.equals("left") && !selectedModel.optBoolean("left_patch")) {
                            return;
                        } else if (selectedPos.equals("right") && !selectedModel.optBoolean("right_patch")) {
                            return;
                        } else if (selectedPos.equals("center") && !selectedModel.optBoolean("central_patch")) {
                            return;
                        }
                        logoPosition = selectedPos;
                        updatePreview();
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                ImageView patchImage = holder.container.findViewById(R.id.patchImage);
                // Cell 0 is the no-patch choice and shows no image; cells 1 to 8 equal the stored
                // patch numbers, which is why the click stores position directly.
                switch (position) {
                    case 1: {
                        patchImage.setImageResource(R.drawable.patch_scudetto);
                        break;
                    }
                    case 2: {
                        patchImage.setImageResource(R.drawable.patch_coppa_italia);
                        break;
                    }
                    case 3: {
                        patchImage.setImageResource(R.drawable.patch_champions_league);
                        break;
                    }
                    case 4: {
                        patchImage.setImageResource(R.drawable.patch_europa_league);
                        break;
                    }
                    case 5: {
                        patchImage.setImageResource(R.drawable.patch_one_star);
                        break;
                    }
                    case 6: {
                        patchImage.setImageResource(R.drawable.patch_two_stars);
                        break;
                    }
                    case 7: {
                        patchImage.setImageResource(R.drawable.patch_three_stars);
                        break;
                    }
                    case 8: {
                        patchImage.setImageResource(R.drawable.patch_conference_league);
                        break;
                    }
                    default: {
                        patchImage.setImageDrawable(null);
                    }
                }
                // Tab 6 maps to centralPatch, 7 to leftPatch and any other tab to rightPatch, both
                // here and in the click below.
                if (selectedTab == 6) {
                    if (position != centralPatch) {
                        holder.container.setBackgroundResource(R.drawable.cell_background);
                    } else {
                        holder.container.setBackgroundResource(R.drawable.selected_cell_background);
                    }
                } else if (selectedTab == 7) {
                    if (position != leftPatch) {
                        holder.container.setBackgroundResource(R.drawable.cell_background);
                    } else {
                        holder.container.setBackgroundResource(R.drawable.selected_cell_background);
                    }
                } else {
                    if (position != rightPatch) {
                        holder.container.setBackgroundResource(R.drawable.cell_background);
                    } else {
                        holder.container.setBackgroundResource(R.drawable.selected_cell_background);
                    }
                }
                holder.container.setClickable(true);
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedTab == 6) {
                            centralPatch = position;
                        } else if (selectedTab == 7) {
                            leftPatch = position;
                        } else {
                            rightPatch = position;
                        }
                        updatePreview();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The arms tab lists all three styles only when the design supports both full and
            // stripped, otherwise standard alone, even when one of them is supported. The patch
            // tabs show 9 cells: none plus eight patches.
            switch (selectedTab) {
                case 0:
                    return jerseyModels.length();
                case 1:
                    return selectedModel.optJSONArray("designs").length();
                case 2:
                    return selectedDesign.optBoolean("arms") && selectedDesign.optBoolean("armsstripped") ? 3 : 1;
                case 3:
                    return 3;
                case 4:
                    return sponsors != null ? sponsors.length() : 0;
                case 5:
                    return 4;
                default:
                    return 6 + 3;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Because every cell shares the current tab's type, a tab change needs
            // notifyDataSetChanged to rebuild the views.
            return selectedTab;
        }
    }

}
