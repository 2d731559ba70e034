/*
 * Lets the user build a team logo from a shape, a background design, and either a built-in icon or
 * a downloaded mascot, tinted with three colors, then save it to the server or share it as a PNG.
 * onCreate finds the user's team in the current league, fills the name lists and mascot catalogue,
 * restores earlier choices through loadLogoMaker, and wires a five-tab grid whose LogoAdapter
 * reads selectedTab to decide what it shows. Each pick updates the selected fields or colors,
 * which refreshPreview layers into the logoView image views, and renderLogoBitmap snapshots that
 * view. Saving chains saveLogo, uploadTeamLogo and saveLogoSettings, sharing one progress dialog
 * that the last step or any failure dismisses.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import app.colorpicker.ColorPicker;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import toast.ToastUtils;

public class LeagueCustomizeLogoActivity extends MyBaseActivity {

    /**
     * Static, so it outlives this instance; onCreate overwrites it from
     * MyApplication.currentLeague every time and finishes at once when that is null.
     */
    private static JSONObject leagueData;

    /**
     * Shared by the preview mascot and the mascot grid cells, so each URL is cached in memory and
     * on disk after its first load.
     */
    private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    private LogoAdapter adapter;
    /**
     * Last rendered logo; kept in a field because the upload callback compresses it later and
     * onRequestPermissionsResult shares this same bitmap after a permission prompt.
     */
    private Bitmap logoBitmap;
    /**
     * One dialog serves both loading and saving; each new show replaces the reference, and
     * whichever callback ends the chain dismisses it.
     */
    private Dialog progressDialog;
    /**
     * Tint of the shape foreground; secondaryColor tints the shape background and the design,
     * detailsColor the icon. These defaults stand until loadTeamColors or loadLogoMaker replace
     * them.
     */
    int primaryColor = Color.BLACK;
    int secondaryColor = Color.WHITE;
    int detailsColor = Color.RED;
    /**
     * Index of the active tab, 0 Forma, 1 Motivo, 2 Simbolo, 3 Mascotte, 4 Colori; the adapter
     * reads it for view type, item count and last-row math.
     */
    private int selectedTab = 0;
    /**
     * Drawable resource names, not ids; getDrawableResId resolves each one when it is drawn.
     */
    private List<String> shapeNames = new ArrayList<>();
    private List<String> designNames = new ArrayList<>();
    private List<String> iconNames = new ArrayList<>();
    /**
     * Mascot objects read through the keys original, resized, id and free; stays an empty array
     * when loading fails, which the lookups treat as no match.
     */
    private JSONArray mascots = new JSONArray();
    private String selectedShape = "";
    private String selectedDesign = "";
    /**
     * Every place that sets selectedIcon or selectedMascot non-empty clears the other, so at most
     * one of the two layers is shown. selectedMascot holds the original image URL, not the mascot
     * id.
     */
    private String selectedIcon = "";
    private String selectedMascot = "";
    private RelativeLayout logoView = null;
    private ImageView shapeBackgroundImage = null;
    private ImageView shapeForegroundImage = null;
    private ImageView motifImage = null;
    private ImageView symbolImage = null;
    private ImageView mascotImage = null;
    /**
     * The current user's team object taken from leagueData; its id drives every API call, and
     * finish hands it back to the caller.
     */
    private JSONObject team = null;

    /**
     * Colors are stored as six hex digits without a leading '#', so the prefix is added before
     * parsing, e.g. "1E90FF" becomes "#1E90FF". A JSON null keeps the default; a JSONException
     * stops the remaining assignments but leaves earlier ones in place. detailsColor is read only
     * when a non-null shirt object exists.
     */
    private void loadTeamColors() {
        try {
            primaryColor = !team.isNull("primary_color") ? Color.parseColor("#" + team.getString("primary_color")) : Color.BLACK;
            secondaryColor = !team.isNull("secondary_color") ? Color.parseColor("#" + team.getString("secondary_color")) : Color.WHITE;
            if (team.has("shirt") && !team.isNull("shirt")) {
                JSONObject shirt = team.getJSONObject("shirt");
                detailsColor = !shirt.isNull("details_color") ? Color.parseColor("#" + shirt.getString("details_color")) : Color.RED;
            }
        } catch (JSONException ignored) {
        }
    }

    private void loadShapeNames() {
        try {
            // Builds logoshape1 to logoshape17; the number inside each name is what parseNumericId
            // later sends as the shape id.
            for (int i = 1; i <= 17; i++) {
                shapeNames.add(String.format(Locale.getDefault(), "logoshape%d", i));
            }
            // Default pick until loadLogoMaker restores a saved one.
            selectedShape = shapeNames.get(0);
        } catch (Exception ignored) {
        }
    }

    private void loadMascots() {
        try {
            // Expects a JSON object whose mascots key holds the array; an unparsable string throws
            // and the catch keeps the empty array.
            String source = AnalyticsHelper.getString("logo_mascots");
            JSONObject sourceObject = new JSONObject(source);
            if (!sourceObject.isNull("mascots")) {
                mascots = sourceObject.getJSONArray("mascots");
            }
            if (mascots == null) {
                mascots = new JSONArray();
            }
        } catch (JSONException ignored) {
        }
    }

    private void loadDesignNames() {
        try {
            // Builds logodesign1 to logodesign20, with the first as the default pick.
            for (int i = 1; i <= 20; i++) {
                designNames.add(String.format(Locale.getDefault(), "logodesign%d", i));
            }
            selectedDesign = designNames.get(0);
        } catch (Exception ignored) {
        }
    }

    private void loadIconNames() {
        try {
            // Builds logoicon1 to logoicon76 before one entry is dropped below.
            for (int i = 1; i <= 76; i++) {
                iconNames.add(String.format(Locale.getDefault(), "logoicon%d", i));
            }
            // Removes index 4, the name logoicon5, leaving 75 names; later entries shift down by
            // one, so position 4 now shows logoicon6.
            iconNames.remove(4);
            selectedIcon = iconNames.get(0);
        } catch (Exception ignored) {
        }
    }

    // Keeps only the pixels of bitmap that lie inside the opaque area of mask
    private Bitmap maskBitmap(Bitmap bitmap, Bitmap mask) {
        // The result has the size of bitmap, and the mask is drawn unscaled from the top-left, so
        // only the area they share can stay visible. DST_IN keeps each already drawn pixel scaled
        // by the mask's alpha at that point. Returns null when either input is null, e.g. when a
        // resource failed to decode.
        if ((bitmap != null) && (mask != null)) {
            Canvas canvas = new Canvas();
            Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(resultBitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(false);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(mask, 0, 0, paint);
            // Clears the transfer mode on this local paint after the mask pass.
            paint.setXfermode(null);
            return resultBitmap;
        }
        return null;
    }

    /**
     * Pulls the number out of a resource name for the server settings.
     */
    private Integer parseNumericId(String name) {
        try {
            if ((name != null) && (name.length() != 0)) {
                // Strips every non-digit, so "logoshape12" gives 12, while "logoicon" gives an
                // empty string whose valueOf throws and turns into null; null or empty input also
                // gives null.
                String numericOnly = name.trim().replaceAll("[^0-9]", "");
                return Integer.valueOf(numericOnly);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private int getDrawableResId(String resourceName) {
        // Returns 0 when no drawable of that name exists, which the adapter checks with > 0 before
        // setting an image.
        return getResources().getIdentifier(resourceName, "drawable", getPackageName());
    }

    /**
     * Used when saving to turn the selected mascot's image URL back into the id the server stores.
     * Matching ignores case and stops at the first hit; no match, empty input, an empty catalogue
     * or an id stored as the text "null" all give an empty string.
     */
    private String findIdByOriginal(String original) {
        try {
            if ((original != null) && (!original.isEmpty())) {
                if (mascots.length() == 0) {
                    return "";
                }
                String id = "";
                for (int i = 0; i < mascots.length(); i++) {
                    JSONObject current = mascots.getJSONObject(i);
                    if ((current != null) && current.has("original") && !current.isNull("original")) {
                        String candidate = current.optString("original", "");
                        if (original.equalsIgnoreCase(candidate)) {
                            id = current.optString("id", "");
                            break;
                        }
                    }
                }
                if (!id.equalsIgnoreCase("null")) {
                    return id;
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Inverse of findIdByOriginal, used by loadLogoMaker to turn a saved mascot id into the image
     * URL kept in selectedMascot; an empty string means not found or any failure.
     */
    private String findOriginalById(String id) {
        try {
            if ((id == null) || (id.isEmpty())) {
                return "";
            }
            if (mascots.length() == 0) {
                return "";
            }
            for (int i = 0; i < mascots.length(); i++) {
                JSONObject current = mascots.getJSONObject(i);
                if ((current != null) && current.has("id") && !current.isNull("id")) {
                    String candidate = current.optString("id", "");
                    if (id.equalsIgnoreCase(candidate)) {
                        return current.optString("original", "");
                    }
                }
            }
            return "";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Resets every layer before refreshPreview redraws, so a layer the new selection lacks, such
     * as the design when selectedDesign is empty, does not keep its old image. Symbol and mascot
     * are hidden until refreshPreview shows the one in use.
     */
    private void clearPreviews() {
        try {
            shapeBackgroundImage.setImageDrawable(null);
            shapeForegroundImage.setImageDrawable(null);
            motifImage.setImageDrawable(null);
            symbolImage.setImageDrawable(null);
            symbolImage.setVisibility(View.INVISIBLE);
            mascotImage.setImageDrawable(null);
            mascotImage.setVisibility(View.INVISIBLE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the full-size image URL of the mascot at index. An index past the end makes
     * getJSONObject throw, giving an empty string, as do a null value or the literal text "null".
     */
    private String getOriginalAt(int index) {
        try {
            if (index < 0) {
                return "";
            }
            if (mascots.length() == 0) {
                return "";
            }
            JSONObject current = mascots.getJSONObject(index);
            if ((current != null) && current.has("original") && !current.isNull("original")) {
                String value = current.optString("original", "");
                if (!value.equalsIgnoreCase("null")) {
                    return value;
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Same lookup for the resized URL, which grid cells show as thumbnails while the preview loads
     * the original.
     */
    private String getResizedAt(int index) {
        try {
            if (index < 0) {
                return "";
            }
            if (mascots.length() == 0) {
                return "";
            }
            JSONObject current = mascots.getJSONObject(index);
            if ((current != null) && current.has("resized") && !current.isNull("resized")) {
                String value = current.optString("resized", "");
                if (!value.equalsIgnoreCase("null")) {
                    return value;
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Grid columns are the screen width from DimensionUtils divided by 80 with integer division,
     * e.g. 400 gives 5. isInLastRow calls this too, so its row math matches the grid.
     */
    private int getColumnCount() {
        try {
            int width = DimensionUtils.getScreenWidth();
            return width / 80;
        } catch (Exception ignored) {
            return 4;
        }
    }

    private boolean hasPremium() {
        // Checked on every bind and every click, so a purchase completed while this screen is open
        // unlocks cells at the next rebind.
        return MyApplication.isProductPurchased("custom_logo_2025");
    }

    /**
     * Fetches the saved logo settings for the team and lays them over the defaults already shown.
     * Zero or missing numbers keep the current pick. The mascot is applied after the icon, so when
     * both were saved and the mascot id resolves, the mascot wins and the icon is cleared.
     */
    private void loadLogoMaker() {
        try {
            progressDialog = ProgressDialogs.show(this, "SCUDETTO", "Caricamento in corso...", true, false);
            ApiClient.getLogoMaker(team.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Callbacks can arrive after the activity is gone; its views and dialog are
                    // then left alone.
                    if (isDestroyed()) {
                        return;
                    }
                    try {
                        if ((response != null) && (response.length() != 0) && response.has("logo_maker") && !response.isNull("logo_maker")) {
                            JSONObject logoMaker = response.getJSONObject("logo_maker");
                            int shape = logoMaker.optInt("shape", 0);
                            if (shape > 0) {
                                selectedShape = String.format(Locale.getDefault(), "logoshape%d", shape);
                            }
                            int design = logoMaker.optInt("design", 0);
                            if (design > 0) {
                                selectedDesign = String.format(Locale.getDefault(), "logodesign%d", design);
                            }
                            int icon = logoMaker.optInt("icon", 0);
                            if (icon > 0) {
                                selectedIcon = String.format(Locale.getDefault(), "logoicon%d", icon);
                                selectedMascot = "";
                            }
                            // The mascot is stored by id; mascots must already be loaded to
                            // resolve it, which onCreate ensures by calling loadMascots first.
                            String mid = logoMaker.optString("mascot", "");
                            if (!mid.isEmpty() && !mid.equalsIgnoreCase("null")) {
                                String original = findOriginalById(mid);
                                if (!original.isEmpty()) {
                                    selectedMascot = original;
                                    selectedIcon = "";
                                }
                            }
                            // Saved colors use the same hex-without-# form that saveLogoSettings
                            // writes, so "FF0000" parses back to red.
                            String color = logoMaker.optString("color1", "");
                            if (!color.isEmpty() && !color.equalsIgnoreCase("null")) {
                                primaryColor = Color.parseColor("#" + color);
                            }
                            color = logoMaker.optString("color2", "");
                            if (!color.isEmpty() && !color.equalsIgnoreCase("null")) {
                                secondaryColor = Color.parseColor("#" + color);
                            }
                            color = logoMaker.optString("color3", "");
                            if (!color.isEmpty() && !color.equalsIgnoreCase("null")) {
                                detailsColor = Color.parseColor("#" + color);
                            }
                            // Redraws the preview and rebinds the cells so the restored picks show
                            // as selected.
                            refreshPreview();
                            refreshList();
                        }
                    } catch (JSONException ex) {
                    }
                    // Dismissed whether or not the response held settings.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Text failures are routed into the JSON variant with a null body, where
                    // getString then throws and the generic message is shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        // Shows the server's error_message when present; a null body or missing
                        // key falls through to the generic message in the catch.
                        ToastUtils.error(LeagueCustomizeLogoActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ToastUtils.error(LeagueCustomizeLogoActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Middle step of saving: sends the uploaded logo's URL for the team. On success the URL is
     * written into team, so finish returns the new logo to the caller, and saveLogoSettings then
     * runs and ends the progress dialog.
     */
    private void uploadTeamLogo(final String logo) {
        try {
            ApiClient.updateTeamLogo(team.getLong("id"), logo, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) {
                        return;
                    }
                    try {
                        team.put("team_logo", logo);
                        saveLogoSettings();
                    } catch (Exception ignored) {
                        // Reached only if put or saveLogoSettings throws; without this the dialog
                        // would stay on screen.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        ToastUtils.error(LeagueCustomizeLogoActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ToastUtils.error(LeagueCustomizeLogoActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ignored) {
            // A missing team id lands here, ending the dialog that saveLogo opened.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Rebuilds the preview from the selected fields and colors. The shape bitmap goes into two
     * views tinted secondary and primary, and SRC_ATOP recolors only pixels that are drawn. The
     * design is cut to the shape and tinted secondary. Then either the mascot, loaded from its
     * URL, or the icon tinted detailsColor is shown, the mascot being checked first.
     */
    final void refreshPreview() {
        try {
            clearPreviews();
            Bitmap mask;
            int shapeResId = getDrawableResId(selectedShape);
            Bitmap shapeBitmap = BitmapFactory.decodeResource(getResources(), shapeResId);
            shapeBackgroundImage.setImageBitmap(shapeBitmap);
            shapeBackgroundImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_ATOP);
            // The shape bitmap itself serves as the alpha mask, so the design never shows outside
            // the shape outline.
            mask = shapeBitmap;
            shapeForegroundImage.setImageBitmap(shapeBitmap);
            shapeForegroundImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
            if (!selectedDesign.isEmpty()) {
                int designResId = getDrawableResId(selectedDesign);
                Bitmap designBitmap = BitmapFactory.decodeResource(getResources(), designResId);
                Bitmap maskedDesign = maskBitmap(designBitmap, mask);
                motifImage.setImageBitmap(maskedDesign);
                motifImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_ATOP);
            }
            // The early return leaves the icon view as clearPreviews left it: empty and hidden.
            if (!selectedMascot.isEmpty()) {
                symbolImage.setVisibility(View.INVISIBLE);
                ImageLoader.getInstance().displayImage(selectedMascot, mascotImage, imageOptions);
                mascotImage.setVisibility(View.VISIBLE);
                return;
            }
            if (!selectedIcon.isEmpty()) {
                mascotImage.setVisibility(View.INVISIBLE);
                int iconResId = getDrawableResId(selectedIcon);
                symbolImage.setImageResource(iconResId);
                symbolImage.setColorFilter(detailsColor, PorterDuff.Mode.SRC_ATOP);
                symbolImage.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebinds every cell; each bind reads the current selectedTab and selections afresh.
     */
    private void refreshList() {
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * First step of saving: snapshots the preview, then asks the server for an upload URL, the
     * final logo URL and request headers. The PNG bytes are PUT to the upload URL, and success
     * hands logoUrl to uploadTeamLogo. Returns without a dialog when rendering fails, e.g. before
     * logoView has a size.
     */
    private void saveLogo() {
        try {
            logoBitmap = renderLogoBitmap();
            if (logoBitmap == null) {
                return;
            }
            progressDialog = ProgressDialogs.show(this, "SCUDETTO", "Salvataggio in corso...", true, false);
            ApiClient.getTeamUploadUrl(team.getLong("id"), "team_logo", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) {
                        return;
                    }
                    try {
                        final String uploadUrl = response.getString("upload_url");
                        final String logoUrl = response.getString("logo_url");
                        JSONObject headersObject = response.getJSONObject("headers");
                        AsyncHttpClient httpClient = new AsyncHttpClient();
                        // Every header key listed in the response is copied onto this upload
                        // client.
                        for (Iterator<String> it = headersObject.keys(); it.hasNext(); ) {
                            String key = it.next();
                            httpClient.addHeader(key, headersObject.getString(key));
                        }
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Quality 100 is passed, but PNG is lossless and ignores the quality
                        // value.
                        logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.flush();
                        stream.close();
                        byte[] bytes = stream.toByteArray();
                        ByteArrayEntity entity = new ByteArrayEntity(bytes);
                        // The Content-Type is read from the same headers object; if that key is
                        // absent, getString throws and the catch dismisses the dialog.
                        httpClient.put(null, uploadUrl, entity, headersObject.getString("Content-Type"), new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode2, Header[] headers2, byte[] binaryData) {
                                // The chain goes on, so the dialog stays up until uploadTeamLogo
                                // or saveLogoSettings ends it.
                                uploadTeamLogo(logoUrl);
                            }

                            @Override
                            public void onFailure(int statusCode2, Header[] headers2, byte[] binaryData, Throwable throwable) {
                                // A failed upload only dismisses the dialog, with no message.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    } catch (Exception e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        ToastUtils.error(LeagueCustomizeLogoActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ToastUtils.error(LeagueCustomizeLogoActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ignored) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Last step of saving: sends the shape and design numbers, either the icon number or the
     * mascot id, and three colors. When both selectedIcon and selectedMascot are non-empty the
     * icon is sent; with neither, both stay null, and a mascot URL with no catalogue match sends
     * an empty id.
     */
    private void saveLogoSettings() {
        try {
            final Integer shape = parseNumericId(selectedShape);
            final Integer design = parseNumericId(selectedDesign);
            // Guards the unboxing that follows; reached when a selected name holds no digits.
            if ((shape == null) || (design == null)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtils.error(this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                return;
            }
            Integer icon = null;
            String mascot = null;
            if (!selectedIcon.isEmpty()) {
                icon = parseNumericId(selectedIcon);
            } else if (!selectedMascot.isEmpty()) {
                mascot = findIdByOriginal(selectedMascot);
            }
            // Masks off the alpha byte and writes six uppercase hex digits, e.g. Color.RED
            // (0xFFFF0000) gives "FF0000" and Color.BLACK gives "000000"; loadLogoMaker and
            // loadTeamColors add '#' back when parsing.
            String color1 = String.format("%06X", 0xFFFFFF & primaryColor).toUpperCase();
            String color2 = String.format("%06X", 0xFFFFFF & secondaryColor).toUpperCase();
            String color3 = String.format("%06X", 0xFFFFFF & detailsColor).toUpperCase();
            final Integer finalIcon = icon;
            final String finalMascot = mascot;
            ApiClient.saveLogoMaker(team.getLong("id"), shape, design, finalIcon, finalMascot, color1, color2, color3, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Success toast after the whole save chain has finished.
                    ToastUtils.success(LeagueCustomizeLogoActivity.this, "Congratulazioni! Hai aggiornato il tuo scudetto con successo", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        ToastUtils.error(LeagueCustomizeLogoActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ToastUtils.error(LeagueCustomizeLogoActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ignored) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Renders the logo, writes it as PNG to a file from AppUtils.createPngCaptureTarget, and opens
     * a share chooser with that file's Uri. When a permission is missing, logoBitmap is left in
     * its field for the later handler, and a render failure returns before any prompt.
     */
    private void shareLogo() {
        try {
            logoBitmap = renderLogoBitmap();
            if (logoBitmap == null) {
                return;
            }
            // getMissingPermissions returns those of the two not yet granted; an empty array lets
            // the write go ahead at once.
            String[] permissions = DimensionUtils.getMissingPermissions(this, new String[]{
                    "android.permission.READ_MEDIA_IMAGES",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            });
            if (permissions.length > 0) {
                // Sharing continues in onRequestPermissionsResult once the permissions are granted
                ActivityCompat.requestPermissions(this, permissions, 999);
                return;
            }
            CaptureTarget file = AppUtils.createPngCaptureTarget(this, "FANTAMASTER");
            OutputStream outputStream = new FileOutputStream(file.getFile());
            boolean success;
            try {
                // The quality value has no effect on PNG output; a false result leads to the error
                // toast below.
                success = logoBitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            if (success) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The flag sits on the inner send intent wrapped by createChooser.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, file.getUri());
                intent.setType("image/png");
                startActivity(Intent.createChooser(intent, "Condividi"));
                AnalyticsHelper.logEvent("SharedLeagueShirt");
                return;
            }
            ToastUtils.error(this, "Errore durante il salvataggio dell'immagine").show();
        } catch (Exception e) {
            Log.e("LeagueCustomizeLogo", "Error: " + e.getMessage());
        }
    }

    /**
     * Order matters here: the team must be found before colors and API calls, image views must be
     * bound before refreshPreview, and loadMascots must run before loadLogoMaker so a saved mascot
     * id can be resolved. Without a league or a matching team the screen closes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_customize_logo);

        leagueData = MyApplication.currentLeague;
        if (leagueData == null) {
            finish();
            return;
        }
        team = null;
        try {
            JSONArray teams = leagueData.getJSONArray("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject current = teams.getJSONObject(i);
                // The user's team is the first whose team_user_email equals the session email,
                // ignoring case.
                if (current.optString("team_user_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    team = current;
                    break;
                }
            }
        } catch (JSONException e) {
            // A missing teams array is only logged; the null team check below then closes the
            // screen.
            Log.e("LeagueCustomizeTeam", "Error: " + e.getMessage());
        }
        if (team == null) {
            ToastUtils.error(this, "Squadra non trovata", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        loadTeamColors();

        loadShapeNames();
        loadDesignNames();
        loadIconNames();

        logoView = findViewById(R.id.logoView);
        shapeBackgroundImage = findViewById(R.id.imageViewFormaBackground);
        shapeForegroundImage = findViewById(R.id.imageViewFormaForeground);
        motifImage = findViewById(R.id.imageViewMotivo);
        symbolImage = findViewById(R.id.imageViewSimbolo);
        mascotImage = findViewById(R.id.imageViewMascotte);

        FloatingActionButton saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLogo();
            }
        });

        FloatingActionButton shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareLogo();
            }
        });

        // Tabs are added in the order the adapter's switch cases expect, so each tab position
        // equals its view type.
        selectedTab = 0;
        MyTabLayout tabs = findViewById(R.id.tabLayout);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.addTab(tabs.newTab().setText("Forma"));
        tabs.addTab(tabs.newTab().setText("Motivo"));
        tabs.addTab(tabs.newTab().setText("Simbolo"));
        tabs.addTab(tabs.newTab().setText("Mascotte"));
        tabs.addTab(tabs.newTab().setText("Colori"));
        // The listener is added afterwards, so this initial selection does not call onTabSelected.
        tabs.getTabAt(selectedTab).select();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs changes both count and view type, so every cell is rebound and
                // the grid scrolls back to the first item.
                selectedTab = tab.getPosition();
                refreshList();
                try {
                    RecyclerView listView = findViewById(R.id.itemsList);
                    GridLayoutManager layoutManager = (GridLayoutManager) listView.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(0, 0);
                } catch (Exception ignored) {
                }
            }
        });

        adapter = new LogoAdapter();
        RecyclerView list = findViewById(R.id.itemsList);
        // The column count is fixed once here and does not change with later tab switches.
        GridLayoutManager manager = new GridLayoutManager(this, getColumnCount());
        list.setLayoutManager(manager);
        list.setAdapter(adapter);

        // The preview first shows team colors with the default picks; loadLogoMaker replaces them
        // when its response arrives.
        loadMascots();
        refreshPreview();
        loadLogoMaker();

        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) {
        }
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("CustomizeLogo");
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Returns the team JSON, including any team_logo written by uploadTeamLogo, as the "team"
     * extra with RESULT_OK. When team is null, toString throws, the catch skips setResult, and the
     * activity still closes.
     */
    @Override
    public void finish() {
        try {
            Intent i = new Intent();
            i.putExtra("team", team.toString());
            setResult(RESULT_OK, i);
        } catch (Exception ignored) {
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is handled here, closing through finish; every other item
        // goes to the superclass.
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    /**
     * Continues shareLogo after the prompt for request code 999, repeating its write-and-share
     * steps with the bitmap kept in logoBitmap. Only the first grant result is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Nothing to share when no logo has been rendered yet.
        if (logoBitmap == null) {
            return;
        }
        if ((requestCode == 999) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            try {
                CaptureTarget file = AppUtils.createPngCaptureTarget(this, "FANTAMASTER");
                OutputStream outputStream = new FileOutputStream(file.getFile());
                boolean success;
                try {
                    success = logoBitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
                if (success) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_STREAM, file.getUri());
                    intent.setType("image/png");
                    startActivity(Intent.createChooser(intent, "Condividi"));
                    AnalyticsHelper.logEvent("SharedLeagueShirt");
                    return;
                }
                ToastUtils.error(this, "Errore durante il salvataggio dell'immagine").show();
            } catch (Exception e) {
                Log.e("LeagueCustomizeLogo", "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Draws logoView onto a white ARGB_8888 bitmap of its current size. measure and layout are
     * repeated with the same size and position so the view tree is laid out before drawing, and
     * the translate offsets any scroll so visible content lands at 0,0. Returns null on failure,
     * e.g. a zero size before the first layout makes createBitmap throw.
     */
    public Bitmap renderLogoBitmap() {
        try {
            int width = View.MeasureSpec.makeMeasureSpec(logoView.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            int height = View.MeasureSpec.makeMeasureSpec(logoView.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
            logoView.measure(width, height);
            logoView.layout(logoView.getLeft(), logoView.getTop(), logoView.getMeasuredWidth() + logoView.getLeft(), logoView.getMeasuredHeight() + logoView.getTop());
            Bitmap bitmap = Bitmap.createBitmap(logoView.getWidth(), logoView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.translate(-logoView.getScrollX(), -logoView.getScrollY());
            logoView.draw(canvas);
            return bitmap;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * One grid adapter for every tab: selectedTab decides item count, view type and which list
     * each position indexes. Tabs 0 to 3 bind a picker cell with selection highlight and premium
     * lock; tab 4 binds three color swatches.
     */
    class LogoAdapter extends RecyclerView.Adapter<LogoAdapter.CellViewHolder> {

        private LogoAdapter() {
        }

        @Override
        public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // View type equals the tab index; only the color tab uses color_cell, while every
            // other type inflates logo_maker_model_cell.
            switch (viewType) {
                case 0: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.logo_maker_model_cell, parent, false);
                    break;
                }
                case 1: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.logo_maker_model_cell, parent, false);
                    break;
                }
                case 2: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.logo_maker_model_cell, parent, false);
                    break;
                }
                case 3: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.logo_maker_model_cell, parent, false);
                    break;
                }
                case 4: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_cell, parent, false);
                    break;
                }
                default: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.logo_maker_model_cell, parent, false);
                    break;
                }
            }
            return new CellViewHolder(view);
        }

        /**
         * Tells whether position falls in the grid's last row. Rows are item count over columns
         * rounded up: 17 shapes in 5 columns give 4 rows, so positions 15 and 16, in row 3, are
         * last. Returns false for the color tab, an empty list, position -1, or when columns is 0
         * and the division throws.
         */
        private boolean isInLastRow(int position) {
            try {
                if (position == -1) {
                    return false;
                }
                int columns = getColumnCount();
                int itemsCount = 0;
                switch (selectedTab) {
                    case 0: {
                        itemsCount = shapeNames.size();
                        break;
                    }
                    case 1: {
                        itemsCount = designNames.size();
                        break;
                    }
                    case 2: {
                        itemsCount = iconNames.size();
                        break;
                    }
                    case 3: {
                        itemsCount = mascots.length();
                        break;
                    }
                    default: {
                        itemsCount = 0;
                        break;
                    }
                }
                if (itemsCount <= 0) {
                    return false;
                }
                int rowCount = itemsCount / columns;
                if ((itemsCount % columns) > 0) {
                    rowCount++;
                }
                int row = position / columns;
                return row == (rowCount - 1);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onBindViewHolder(final CellViewHolder holder, final int position) {
            // Every branch sets both the selected and unselected state, because a recycled holder
            // keeps the filter, background and listener of its previous bind.
            final int viewType = getItemViewType(position);
            if (viewType == 0) {
                final String shapeName = shapeNames.get(position);
                ImageView shapeImageView = holder.container.findViewById(R.id.shirtModelImage);
                RelativeLayout containerLayout = holder.container.findViewById(R.id.containerLayout);
                int shapeResId = getDrawableResId(shapeName);
                // A zero id means no drawable of that name, so no image is set.
                if (shapeResId > 0) {
                    shapeImageView.setImageResource(shapeResId);
                }
                if (selectedShape.equalsIgnoreCase(shapeName)) {
                    shapeImageView.setColorFilter(ContextCompat.getColor(LeagueCustomizeLogoActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                    containerLayout.setBackgroundResource(R.drawable.selected_cell_background);
                } else {
                    shapeImageView.setColorFilter(ContextCompat.getColor(LeagueCustomizeLogoActivity.this, R.color.bluegrey), PorterDuff.Mode.SRC_ATOP);
                    containerLayout.setBackgroundResource(R.drawable.cell_background);
                }
                // Without the purchase only positions 0 to 4, the first five shapes, are free;
                // later ones show the lock overlay and open the purchase flow on click.
                RelativeLayout premiumLayout = holder.container.findViewById(R.id.premiumShirtLayout);
                if (hasPremium()) {
                    premiumLayout.setVisibility(View.GONE);
                } else {
                    if (position > 4) {
                        premiumLayout.setVisibility(View.VISIBLE);
                    } else {
                        premiumLayout.setVisibility(View.GONE);
                    }
                }
                holder.container.setClickable(true);
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is captured at bind time; each change calls
                        // notifyDataSetChanged, which rebinds cells and refreshes these captured
                        // values.
                        if ((position > 4) && !hasPremium()) {
                            MyApplication.openInAppPurchase(LeagueCustomizeLogoActivity.this);
                        } else {
                            selectedShape = shapeName;
                            refreshPreview();
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                RelativeLayout parentLayout = holder.container.findViewById(R.id.parentLayout);
                ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) parentLayout.getLayoutParams());
                // Margins are set on every bind because holders are reused: last-row cells get a
                // 58dp bottom margin and all others are reset to zero.
                if (!isInLastRow(position)) {
                    layoutParams.setMargins(0, 0, 0, 0);
                } else {
                    layoutParams.setMargins(0, 0, 0, DimensionUtils.dpToPx(58));
                }
                parentLayout.setLayoutParams(layoutParams);
                return;
            }
            if (viewType == 1) {
                final String designName = designNames.get(position);
                ImageView designImageView = holder.container.findViewById(R.id.shirtModelImage);
                RelativeLayout containerLayout = holder.container.findViewById(R.id.containerLayout);
                int designResId = getDrawableResId(designName);
                if (designResId > 0) {
                    designImageView.setImageResource(designResId);
                }
                if (selectedDesign.equalsIgnoreCase(designName)) {
                    designImageView.setColorFilter(ContextCompat.getColor(LeagueCustomizeLogoActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                    containerLayout.setBackgroundResource(R.drawable.selected_cell_background);
                } else {
                    designImageView.setColorFilter(ContextCompat.getColor(LeagueCustomizeLogoActivity.this, R.color.bluegrey), PorterDuff.Mode.SRC_ATOP);
                    containerLayout.setBackgroundResource(R.drawable.cell_background);
                }
                RelativeLayout premiumLayout = holder.container.findViewById(R.id.premiumShirtLayout);
                if (hasPremium()) {
                    premiumLayout.setVisibility(View.GONE);
                } else {
                    // Designs: positions 0 to 6, the first seven, are free.
                    if (position > 6) {
                        premiumLayout.setVisibility(View.VISIBLE);
                    } else {
                        premiumLayout.setVisibility(View.GONE);
                    }
                }
                holder.container.setClickable(true);
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ((position > 6) && !hasPremium()) {
                            MyApplication.openInAppPurchase(LeagueCustomizeLogoActivity.this);
                        } else {
                            selectedDesign = designName;
                            refreshPreview();
                            notifyDataSetChanged();
                        }
                    }
                });
                RelativeLayout parentLayout = holder.container.findViewById(R.id.parentLayout);
                ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) parentLayout.getLayoutParams());
                if (!isInLastRow(position)) {
                    layoutParams.setMargins(0, 0, 0, 0);
                } else {
                    layoutParams.setMargins(0, 0, 0, DimensionUtils.dpToPx(58));
                }
                parentLayout.setLayoutParams(layoutParams);
                return;
            }
            if (viewType == 2) {
                final String iconName = iconNames.get(position);
                ImageView iconImageView = holder.container.findViewById(R.id.shirtModelImage);
                RelativeLayout containerLayout = holder.container.findViewById(R.id.containerLayout);
                int iconResId = getDrawableResId(iconName);
                if (iconResId > 0) {
                    iconImageView.setImageResource(iconResId);
                }
                if (selectedIcon.equalsIgnoreCase(iconName)) {
                    iconImageView.setColorFilter(ContextCompat.getColor(LeagueCustomizeLogoActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                    containerLayout.setBackgroundResource(R.drawable.selected_cell_background);
                } else {
                    iconImageView.setColorFilter(ContextCompat.getColor(LeagueCustomizeLogoActivity.this, R.color.bluegrey), PorterDuff.Mode.SRC_ATOP);
                    containerLayout.setBackgroundResource(R.drawable.cell_background);
                }
                RelativeLayout premiumLayout = holder.container.findViewById(R.id.premiumShirtLayout);
                if (hasPremium()) {
                    premiumLayout.setVisibility(View.GONE);
                } else {
                    // Icons: positions 0 to 19 are free; with logoicon5 removed, position 19 is
                    // logoicon21.
                    if (position > 19) {
                        premiumLayout.setVisibility(View.VISIBLE);
                    } else {
                        premiumLayout.setVisibility(View.GONE);
                    }
                }
                holder.container.setClickable(true);
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ((position > 19) && !hasPremium()) {
                            MyApplication.openInAppPurchase(LeagueCustomizeLogoActivity.this);
                        } else {
                            selectedIcon = iconName;
                            // Picking an icon clears the mascot so refreshPreview shows the icon
                            // layer.
                            selectedMascot = "";
                            refreshPreview();
                            notifyDataSetChanged();
                        }
                    }
                });
                RelativeLayout parentLayout = holder.container.findViewById(R.id.parentLayout);
                ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) parentLayout.getLayoutParams());
                if (!isInLastRow(position)) {
                    layoutParams.setMargins(0, 0, 0, 0);
                } else {
                    layoutParams.setMargins(0, 0, 0, DimensionUtils.dpToPx(58));
                }
                parentLayout.setLayoutParams(layoutParams);
                return;
            }
            if (viewType == 3) {
                // Cells show the resized URL, while selection compares against the original URL,
                // the value held in selectedMascot.
                String resizedUrl = getResizedAt(position);
                ImageView mascotImageView = holder.container.findViewById(R.id.shirtModelImage);
                RelativeLayout containerLayout = holder.container.findViewById(R.id.containerLayout);
                if (resizedUrl.isEmpty()) {
                    mascotImageView.setImageDrawable(null);
                    containerLayout.setBackgroundResource(R.drawable.cell_background);
                } else {
                    ImageLoader.getInstance().displayImage(resizedUrl, mascotImageView, imageOptions);
                    if (selectedMascot.equalsIgnoreCase(getOriginalAt(position))) {
                        containerLayout.setBackgroundResource(R.drawable.selected_cell_background);
                    } else {
                        containerLayout.setBackgroundResource(R.drawable.cell_background);
                    }
                }
                RelativeLayout premiumLayout = holder.container.findViewById(R.id.premiumShirtLayout);
                // These defaults leave a cell free and clickable when its entry cannot be read as
                // an object and getJSONObject throws.
                boolean mascotFree = true;
                boolean mascotOffered = true;
                try {
                    JSONObject mascot = mascots.getJSONObject(position);
                    if ((mascot == null) || !mascot.has("free")) {
                        // Not offered: the cell keeps no listener of the mascot it showed before.
                        mascotOffered = false;
                    } else {
                        // An entry whose free value is false stays locked unless the premium
                        // product was bought.
                        mascotFree = mascot.optBoolean("free", true);
                    }
                } catch (JSONException ignored) {
                }
                if (!mascotFree && !hasPremium()) {
                    premiumLayout.setVisibility(View.VISIBLE);
                } else {
                    premiumLayout.setVisibility(View.GONE);
                }
                holder.container.setClickable(mascotOffered);
                final boolean finalMascotFree = mascotFree;
                holder.container.setOnClickListener(!mascotOffered ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!finalMascotFree && !hasPremium()) {
                            MyApplication.openInAppPurchase(LeagueCustomizeLogoActivity.this);
                        } else {
                            // Choosing a mascot clears the icon; selectedMascot becomes the
                            // original URL that refreshPreview loads.
                            selectedIcon = "";
                            selectedMascot = getOriginalAt(position);
                            refreshPreview();
                            notifyDataSetChanged();
                        }
                    }
                });
                RelativeLayout parentLayout = holder.container.findViewById(R.id.parentLayout);
                ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) parentLayout.getLayoutParams());
                if (!isInLastRow(position)) {
                    layoutParams.setMargins(0, 0, 0, 0);
                } else {
                    layoutParams.setMargins(0, 0, 0, DimensionUtils.dpToPx(58));
                }
                parentLayout.setLayoutParams(layoutParams);
                return;
            }
            // Any type other than the color tab's has no binding left to do.
            if (viewType != 4) {
                return;
            }
            RoundedImageView colorImageView = holder.container.findViewById(R.id.colorImage);
            TextView titleTextView = holder.container.findViewById(R.id.colorName);
            titleTextView.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            // Positions 0, 1 and 2 map to primaryColor, secondaryColor and detailsColor, labelled
            // like the shape, design and icon tabs.
            switch (position) {
                case 0: {
                    colorImageView.setBackgroundColor(primaryColor);
                    titleTextView.setText("Forma");
                    break;
                }
                case 1: {
                    colorImageView.setBackgroundColor(secondaryColor);
                    titleTextView.setText("Motivo");
                    break;
                }
                case 2: {
                    colorImageView.setBackgroundColor(detailsColor);
                    titleTextView.setText("Simbolo");
                    break;
                }
                default:
                    break;
            }
            holder.container.setBackground(null);
            holder.container.setClickable(true);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a picker preset to this slot's current color; the chosen hex string is
                    // parsed into the same slot, then the preview and swatches refresh.
                    ColorPicker picker = new ColorPicker(LeagueCustomizeLogoActivity.this);
                    picker.listener = new ColorPicker.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(String color) {
                            int selectedColor = Color.parseColor(color);
                            switch (position) {
                                case 0: {
                                    primaryColor = selectedColor;
                                    break;
                                }
                                case 1: {
                                    secondaryColor = selectedColor;
                                    break;
                                }
                                case 2: {
                                    detailsColor = selectedColor;
                                    break;
                                }
                                default:
                                    break;
                            }
                            refreshPreview();
                            notifyDataSetChanged();
                        }
                    };
                    // -1 would remain only for a position outside 0 to 2, which a count of three
                    // never produces.
                    int initialColor = -1;
                    switch (position) {
                        case 0: {
                            initialColor = primaryColor;
                            break;
                        }
                        case 1: {
                            initialColor = secondaryColor;
                            break;
                        }
                        case 2: {
                            initialColor = detailsColor;
                            break;
                        }
                        default:
                            break;
                    }
                    picker.showColorSheetForColor(initialColor);
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // Every position in a tab shares one type, the tab index; an unknown tab falls back to
            // 0, the shape type.
            switch (selectedTab) {
                case 3: {
                    return 3;
                }
                case 2: {
                    return 2;
                }
                case 4: {
                    return 4;
                }
                case 1: {
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts match the list onBindViewHolder indexes for the same tab; the color tab
            // always has exactly three.
            switch (selectedTab) {
                case 3: {
                    return mascots.length();
                }
                case 2: {
                    return iconNames.size();
                }
                case 1: {
                    return designNames.size();
                }
                case 4: {
                    return 3;
                }
                case 0: {
                    return shapeNames.size();
                }
                default: {
                    return 0;
                }
            }
        }

        /**
         * Holds the cell's root as a ViewGroup; every bind looks up its children on it with
         * findViewById.
         */
        public class CellViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup container;

            public CellViewHolder(View shirtCell) {
                super(shirtCell);
                this.container = (ViewGroup) shirtCell;
            }
        }
    }
}
