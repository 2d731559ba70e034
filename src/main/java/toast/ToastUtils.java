/*
 * Builds styled toasts without showing them. Each kind method fills in LENGTH_SHORT and withIcon
 * true where the caller leaves them out. It then hands custom that kind's fixed colour, white text
 * and shouldTint true. custom makes a TextView with density-scaled padding, a rounded
 * GradientDrawable background and an optional tinted left icon, and puts it in the toast with
 * setView. The icons are platform drawables loaded through ContextCompat, and every size goes
 * through dp() using the display density.
 */
package toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/**
 * The app's toasts: one method per kind (normal, info, success, warning, error), each a toast
 * whose text sits on a rounded background in the kind's colour, with the kind's icon unless
 * withIcon is false; custom takes the caller's icon and colours. The caller shows the toast.
 */
public class ToastUtils {

    /**
     * Parsed once, when the class loads. custom also falls back to this background whenever
     * shouldTint is false.
     */
    private static final int NORMAL_COLOR = Color.parseColor("#353A3E");
    private static final int INFO_COLOR = Color.parseColor("#3F51B5");
    private static final int SUCCESS_COLOR = Color.parseColor("#388E3C");
    private static final int WARNING_COLOR = Color.parseColor("#FFA900");
    private static final int ERROR_COLOR = Color.parseColor("#D50000");

    public static Toast normal(Context context, CharSequence message) {
        return normal(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        // Passes a null icon and withIcon false, so a normal toast never gets an icon.
        return custom(context, message, null, NORMAL_COLOR, Color.WHITE, duration, false, true);
    }

    public static Toast info(Context context, CharSequence message) {
        return info(context, message, Toast.LENGTH_SHORT, true);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return info(context, message, duration, true);
    }

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, icon(context, android.R.drawable.ic_dialog_info), INFO_COLOR, Color.WHITE, duration, withIcon, true);
    }

    public static Toast success(Context context, CharSequence message) {
        return success(context, message, Toast.LENGTH_SHORT, true);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return success(context, message, duration, true);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, icon(context, android.R.drawable.checkbox_on_background), SUCCESS_COLOR, Color.WHITE, duration, withIcon, true);
    }

    public static Toast warning(Context context, CharSequence message) {
        return warning(context, message, Toast.LENGTH_SHORT, true);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return warning(context, message, duration, true);
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, icon(context, android.R.drawable.ic_dialog_alert), WARNING_COLOR, Color.WHITE, duration, withIcon, true);
    }

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT, true);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return error(context, message, duration, true);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, icon(context, android.R.drawable.ic_delete), ERROR_COLOR, Color.WHITE, duration, withIcon, true);
    }

    /**
     * A toast of the message on a background of tintColor (when shouldTint, else the default
     * toast frame), in textColor, with the icon on its left when withIcon and icon isn't null.
     */
    public static Toast custom(Context context, CharSequence message, Drawable icon, int tintColor, int textColor,
                               int duration, boolean withIcon, boolean shouldTint) {
        // makeText sets the duration and message, but its own view is replaced by setView below,
        // so the message is set again on the new TextView.
        Toast toast = Toast.makeText(context, message, duration);
        TextView text = new TextView(context);
        // Example: at density 2.0, pad is 24 px, giving 48 px padding at the sides and 24 px at
        // the top and bottom.
        int pad = dp(context, 12);
        text.setPadding(2 * pad, pad, 2 * pad, pad);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setText(message);
        text.setTextColor(textColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(dp(context, 24));
        // When shouldTint is false, tintColor is ignored and the background is NORMAL_COLOR.
        frame.setColor(shouldTint ? tintColor : NORMAL_COLOR);
        text.setBackground(frame);
        if (withIcon && icon != null) {
            // mutate() gives this drawable its own state, so the bounds and colour filter set
            // below don't carry over to other drawables loaded from the same resource.
            icon = icon.mutate();
            int size = dp(context, 24);
            // setCompoundDrawables draws with the bounds as they are, so they must be set first.
            // Here the icon is a 24 dp square.
            icon.setBounds(0, 0, size, size);
            // SRC_IN keeps the icon's shape but paints its opaque pixels in the text colour.
            if (shouldTint) icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            text.setCompoundDrawables(icon, null, null, null);
            text.setCompoundDrawablePadding(pad);
        }
        toast.setView(text);
        return toast;
    }

    private static Drawable icon(Context context, int resId) {
        // Only android.R ids are passed here, so the icons need no resources from the app.
        return ContextCompat.getDrawable(context, resId);
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel. For example, at density 1.5, 24 dp becomes 36 px and 12 dp
        // becomes 18 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
