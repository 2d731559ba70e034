package promo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog that offers the premium features: the texts of its PremiumPromptBuilder, a primary
 * button (usually the purchase) and a secondary one (a rewarded video, or no thanks). Each button
 * closes the dialog and tells the listener.
 */
public class PromoDialog extends Dialog {

    public interface PremiumPromptListener {
        void onPrimaryClick();

        void onSecondaryClick();
    }

    public PromoDialog(Context context, PremiumPromptBuilder builder, final PremiumPromptListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(Color.WHITE);
        addText(layout, builder.title, 22, Typeface.BOLD, Color.parseColor("#0D2240"));
        addText(layout, builder.subtitle, 17, Typeface.BOLD, Color.parseColor("#3F51B5"));
        addText(layout, builder.message, 15, Typeface.NORMAL, Color.DKGRAY);
        addButton(layout, builder.primaryButtonText, Color.parseColor("#388E3C"), v -> {
            dismiss();
            if (listener != null) listener.onPrimaryClick();
        });
        addText(layout, builder.separatorText, 13, Typeface.NORMAL, Color.GRAY);
        addButton(layout, builder.secondaryButtonText, Color.parseColor("#607D8B"), v -> {
            dismiss();
            if (listener != null) listener.onSecondaryClick();
        });
        setContentView(layout);
    }

    private void addText(LinearLayout layout, String text, int sp, int style, int color) {
        if (text == null) return;
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTypeface(Typeface.DEFAULT, style);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(6), 0, dp(6));
        layout.addView(view);
    }

    private void addButton(LinearLayout layout, String text, int color, View.OnClickListener onClick) {
        if (text == null) return;
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(8));
        button.setBackground(background);
        button.setOnClickListener(onClick);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        layout.addView(button, params);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics()));
    }
}
