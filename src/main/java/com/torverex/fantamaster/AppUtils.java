/*
 * Static helpers for images, files, text and charts. The image helpers chain together:
 * rotateByExif hands off to rotateBitmap or flipBitmap, scaleDownTo calls scaleToMaxSize again and
 * again, and createVideoThumbnailStream passes its thumbnail to compressToJpegStream. The capture
 * targets get their folder from getPicturesDir and a content Uri from FileProvider, while the copy
 * and save helpers write into the app cache directory. isValidEmail tries three email patterns in
 * turn, and the nested PieValueFormatter turns chart values into podium and percentage labels. The
 * only shared state is the constant image options and the email pattern.
 */
package com.torverex.fantamaster;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.PieEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Converts density-independent pixels to physical pixels with the ratio densityDpi/160. For
     * example, on a 480 dpi screen the factor is 3, so 10dp gives 30px.
     */
    public static float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / 160);
    }

    /**
     * Shared Universal Image Loader options that keep loaded images in both the memory cache and
     * the disk cache.
     */
    static final com.nostra13.universalimageloader.core.DisplayImageOptions DISPLAY_OPTIONS = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * Reads the whole file into memory and returns null after printing the stack trace if the file
     * is missing or a read fails.
     */
    public static byte[] readUriBytes (Uri photoUri) {

        // The Uri's string form is passed straight to File as a filesystem path, so no
        // ContentResolver is involved here.
        try (FileInputStream input=new FileInputStream(new File(String.valueOf(photoUri)))) {
            ByteArrayOutputStream output=new ByteArrayOutputStream();

            int DEFAULT_BUFFER_SIZE=1024;
            byte[] buffer=new byte[DEFAULT_BUFFER_SIZE];

            int n=0;
            // Copies 1024-byte chunks until read returns -1 at end of file.
            while (-1!=(n=input.read(buffer))) {
                output.write(buffer,0,n); }
            return output.toByteArray();} catch (FileNotFoundException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); } return

                null; }

    /**
     * Returns the folder that capture files are placed in, creating it if needed.
     */
    static File getPicturesDir(Activity activity) {
        // On Android 10 and later this is the app-specific external Pictures folder, created with
        // mkdirs so missing parent folders are made too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File result = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (!result.exists()) {
                result.mkdirs();
            }
            return result;
        } else {
            // Below Android 10 this is a folder named after the package at the external storage
            // root; mkdir creates only this one level.
            File dir = new File(Environment.getExternalStorageDirectory(),
                    activity.getApplicationContext().getPackageName());
            if (!dir.exists()) {
                dir.mkdir();
            }
            return dir;
        }
    }

    /**
     * Builds a CaptureTarget for a new, empty JPEG in the pictures folder; on IOException the
     * target is returned with neither file nor Uri set.
     */
    static CaptureTarget createJpegCaptureTarget(Activity activity, String filePrefix) {
        CaptureTarget target = new CaptureTarget();
        File image = null;
        try {
            // createTempFile puts generated characters between the prefix and suffix, so the name
            // is the prefix, the current millis, a unique part and ".jpg".
            image = File.createTempFile(
                    filePrefix + String.valueOf(System.currentTimeMillis()),  /* prefix */
                    ".jpg",         /* suffix */
                    AppUtils.getPicturesDir(activity)      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (image != null) {
            target.setFile(image);
            // The FileProvider authority is the package name, so a provider with that authority
            // must be declared or getUriForFile throws IllegalArgumentException.
            target.setUri(FileProvider.getUriForFile( activity,
                    activity.getApplicationContext().getPackageName(),
                    image));
        }
        return target;
    }

    /**
     * Same steps as createJpegCaptureTarget, but the file ends in ".png"; a failed file creation
     * also leaves the target empty.
     */
    public static CaptureTarget createPngCaptureTarget(Activity activity, String filePrefix) {
        CaptureTarget target = new CaptureTarget();
        File image = null;
        try {
            image = File.createTempFile(
                    filePrefix + String.valueOf(System.currentTimeMillis()),  /* prefix */
                    ".png",         /* suffix */
                    AppUtils.getPicturesDir(activity)      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (image != null) {
            target.setFile(image);
            target.setUri(FileProvider.getUriForFile( activity,
                    activity.getApplicationContext().getPackageName(),
                    image));
        }
        return target;
    }

    public static Bitmap flipBitmap(Bitmap source, boolean horizontal, boolean vertical)
    {
        Matrix matrix = new Matrix();
        // A scale of -1 on an axis mirrors the image across it, and 1 leaves that axis unchanged;
        // passing false for both returns an unmirrored copy.
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Encodes the bitmap as JPEG at quality 70. Closing a ByteArrayOutputStream has no effect, so
     * the caller can still read the bytes with toByteArray.
     */
    public static ByteArrayOutputStream compressToJpegStream(Bitmap bitmap) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        stream.flush();
        stream.close();
        return stream;
    }

    /**
     * Copies a content Uri into a cache file with the given name and overwrites any existing file;
     * open or read errors are thrown to the caller.
     */
    public static File copyUriToCacheFile(Context context, Uri srcUri, String fileName) throws IOException {
        File destFile = new File(context.getCacheDir(), fileName);
        // The descriptor is opened read-only through the ContentResolver, and try-with-resources
        // closes all three streams even if the copy fails.
        try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(srcUri, "r");
             FileInputStream srcInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
             FileOutputStream destOutputStream = new FileOutputStream(destFile)) {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = srcInputStream.read(buffer)) > 0) {
            destOutputStream.write(buffer, 0, bytesRead);
        }
        }

        return destFile;
    }

	/*
     * Gets the text lines in the textfield
     */
    public static List<CharSequence> getTextLines(EditText textView) {
        List<CharSequence> textLines = new ArrayList<>();
        Layout layout = textView.getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            CharSequence text = layout.getText();
            int i = 0;
            int startOffset = 0;
            while (i < lineCount) {
                // getLineEnd includes a trailing newline, so each entry keeps its line break and
                // joining the entries gives back the full text.
                int endOffset = layout.getLineEnd(i);
                CharSequence lineText = text.subSequence(startOffset, endOffset);
                textLines.add(lineText);
                startOffset = endOffset;
                i++;
            }
        }
        return textLines;
    }

    /**
     * Only builds a File path in the cache directory and does not create the file; any type other
     * than 1, 2 or 3 returns null.
     */
    public static File createMediaFile(Context context, int type) {
        // The timestamp only goes down to seconds, so two calls of the same type within one second
        // return the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName;

        if (type == 1) { // MEDIA_IMAGE
            fileName = "IMG_" + timeStamp + ".jpg";
        } else if (type == 2) { // MEDIA_VIDEO
            fileName = "VID_" + timeStamp + ".mp4";
        } else if (type == 3) { // MEDIA_AUDIO
            fileName = "AUD_" + timeStamp + ".m4a";
        } else {
            return null;
        }

        return new File(context.getCacheDir(), fileName);
    }

    /**
     * Shrinks the image so that its longer side equals maxImageSize and keeps the aspect ratio,
     * returning the same instance if both sides already fit.
     */
    public static Bitmap scaleToMaxSize(Bitmap realImage, int maxImageSize) {
        int originalWidth = realImage.getWidth();
        int originalHeight = realImage.getHeight();

        if (originalWidth <= maxImageSize && originalHeight <= maxImageSize) {
            return realImage; // No need to scale
        }

        int newWidth;
        int newHeight;
        // Example: 4000x3000 with a maximum of 1000 gives 1000x750. A square image takes the else
        // branch, so both sides become the maximum.
        if (originalWidth > originalHeight) {
            newWidth = maxImageSize;
            newHeight = (int) (originalHeight * ((float) maxImageSize / originalWidth));
        } else {
            newHeight = maxImageSize;
            newWidth = (int) (originalWidth * ((float) maxImageSize / originalHeight));
        }

        return Bitmap.createScaledBitmap(realImage, newWidth, newHeight, true);
    }

    /**
     * Renders every adapter item, including items that are not on screen, into one tall bitmap by
     * creating and binding a new view holder for each position. It returns null if there is no
     * adapter; if an exception is thrown after the big bitmap exists, that partly drawn bitmap is
     * returned.
     */
    public static Bitmap captureRecyclerView(RecyclerView rv){
        Bitmap bigBitmap = null;
        try {
            RecyclerView.Adapter adapter = rv.getAdapter();
            if (adapter != null) {
                int size = adapter.getItemCount();
                int height = 0;
                Paint paint = new Paint();
                int iHeight = 0;
                final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

                // Use 1/8th of the available memory for this memory cache.
                final int cacheSize = maxMemory / 8;

                // LruCache does not override sizeOf here, so each entry counts as one and
                // cacheSize limits the number of item bitmaps kept.
                LruCache<String, Bitmap> bitmapCache = new LruCache<>(cacheSize);
                for (int i = 0; i < size; i++) {
                    RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
                    adapter.onBindViewHolder(holder, i);
                    // Each item is measured at exactly the RecyclerView's width with no height
                    // limit, so it takes its natural height, and is then laid out at that size
                    // before drawing.
                    holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
                    holder.itemView.setDrawingCacheEnabled(true);
                    holder.itemView.buildDrawingCache();
                    Bitmap drawingCache = holder.itemView.getDrawingCache();
                    if (drawingCache != null) {

                        bitmapCache.put(String.valueOf(i), drawingCache);
                    }
                    // The heights are summed to give the height of the combined bitmap, and the
                    // items are stacked from top to bottom in adapter order.
                    iHeight += holder.itemView.getMeasuredHeight();
                }

                bigBitmap = Bitmap.createBitmap(rv.getMeasuredWidth(), iHeight, Bitmap.Config.ARGB_8888);
                Canvas bigCanvas = new Canvas(bigBitmap);
                int color = ContextCompat.getColor(MyApplication.appContext, R.color.white);
                // The white fill shows through any transparent parts of the item views.
                bigCanvas.drawColor(color);

                for (int i = 0; i < size; i++) {
                    Bitmap bitmap = bitmapCache.get(String.valueOf(i));
                    // Each item is drawn at the running y offset, and the offset then grows by
                    // that item's height. If a position is missing from the cache, bitmap is null
                    // and the exception ends the loop.
                    bigCanvas.drawBitmap(bitmap, 0f, height, paint);
                    height += bitmap.getHeight();
                    // Once an item bitmap has been drawn onto the combined canvas it is not needed
                    // again, so it is recycled.
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
            Log.e("AppUtils", "Error: " + e.getMessage());
        }
        return bigBitmap;
    }

    /**
     * Creates a small thumbnail of the video file and encodes it as quality-70 JPEG through
     * compressToJpegStream.
     */
    public static ByteArrayOutputStream createVideoThumbnailStream(String videoPath) throws Exception {
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        return compressToJpegStream(thumb);
    }

    public static File getVideoCacheDir(Context context) {
        // Only builds the "video-cache" path under the external cache directory; it does not
        // create the folder.
        return new File(context.getExternalCacheDir(), "video-cache");
    }

    /**
     * Returns true as soon as one of three patterns matches: the platform pattern, the AndroidX
     * compat pattern, then EMAIL_PATTERN. Any exception from a matcher is ignored and the next
     * pattern is tried; null or empty input is false.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null || TextUtils.isEmpty(target)) {
            return false;
        } else {
            boolean valid = false;
            try {
              valid = Patterns.EMAIL_ADDRESS.matcher(target).matches();
              if ( valid ) { return valid; }
            } catch ( Exception ex ) {}
            try {
              valid = androidx.core.util.PatternsCompat.EMAIL_ADDRESS.matcher(target).matches();
              if ( valid ) { return valid; }
            } catch ( Exception ex ) {}
            try {
              valid = EMAIL_PATTERN.matcher(target).matches();
              if ( valid ) { return valid; }
            } catch ( Exception ex ) {}
            return false;
        }
    }

    public static final Pattern EMAIL_PATTERN =
            Pattern
            .compile("^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$");

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flag 0 asks for the keyboard to be hidden without extra conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Chart formatter that labels axis positions as podium places and pie slices as percentages.
     */
    static class PieValueFormatter extends com.github.mikephil.charting.formatter.ValueFormatter {

        @Override
        public String getAxisLabel(float value, com.github.mikephil.charting.components.AxisBase axis) {
            // "value" represents the position of the label on the axis (x or y)
            int podium_pos = (int)value+1;
            return String.format("%da", podium_pos);
        }

        @Override
        public String getPieLabel(float value, PieEntry pieEntry) {
            // Zero slices get an empty label so that no text is drawn for them.
            if (value==0){
                return "";
            }else{
                // Whole numbers drop the decimals, for example 25.0 becomes "25%", while 12.34
                // becomes "12.3%"; String.format uses the default locale.
                if (Math.round(value)==value){
                    return String.format("%d%%", (int)value);
                }else{
                    return String.format("%.1f%%", value);
                }
            }
        }
    }

    /**
     * Reads an asset as UTF-8 text in a single read sized by available(), and returns null if
     * opening or reading fails.
     */
    public static String readAssetText(Context context, String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Applies the EXIF orientation of the file to the already decoded bitmap. A missing tag counts
     * as normal, and orientations not listed here return the bitmap unchanged.
     */
    public static Bitmap rotateByExif(Bitmap bitmap, String filePath) throws IOException {
        ExifInterface exif = new ExifInterface(filePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return flipBitmap(bitmap, true, false);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return flipBitmap(bitmap, false, true);
            default:
                return bitmap;
        }
    }

    /**
     * Calls itself until both sides fit. scaleToMaxSize makes the longer side exactly
     * (int)maxImageSize, so for 999.5 the side becomes 999 and the second call stops the
     * recursion.
     */
    public static Bitmap scaleDownTo(Bitmap realImage, float maxImageSize)
    {
        int width = realImage.getWidth();
        int height = realImage.getHeight();
        if (width > maxImageSize || height > maxImageSize)
            return scaleDownTo(scaleToMaxSize(realImage, (int)maxImageSize), maxImageSize);
        else
            return realImage;
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        // createBitmap fits the output to the rotated bounds, so turning by 90 or 270 degrees
        // swaps width and height.
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Always writes JPEG at full quality, whatever extension fileName has, and returns null if the
     * file cannot be opened or written.
     */
    public static File saveBitmapToCache(Context context, Bitmap bitmap, String fileName) {
        File file = new File(context.getCacheDir(), fileName);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); // Save as JPEG with 100% quality
            out.close();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The finally block closes the stream again if an exception happened before the close
            // in the try block; a second close on a closed stream has no effect.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }

        return file;
    }

    /**
     * Formats as minutes:seconds, each taken modulo 60. For example, 125000 ms gives "02:05", and
     * hours are dropped, so 1 h 2 min 5 s also gives "02:05".
     */
    public static String formatDuration(int durationMs) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(durationMs) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(durationMs) % TimeUnit.MINUTES.toSeconds(1));
    }
}
