/*
 * Checkbox preference that restyles its row each time the preference list binds it. After the base
 * class binds the row, it sets colours and typefaces on the title and summary, hides the icon and
 * its frame, and draws the row as a separate card with its own background and margins. Each
 * styling step sits in its own try block, so a view the layout lacks skips only that step.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

public class MyCheckBoxPreference extends CheckBoxPreference {
    public MyCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCheckBoxPreference(Context context) {
        super(context);
    }

    /**
     * Runs on every bind, including when a recycled row is reused, so all styling is reapplied
     * each time rather than set once.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Must run first: the base bind sets the text and check state, and the styling below
        // overrides the colours and fonts it leaves.
        super.onBindViewHolder(holder);
        try {
            TextView title = (TextView) holder.findViewById(android.R.id.title);
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.darkfmblue));
            title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        } catch (Exception ignored) {
        }

        try {
            TextView summary = (TextView) holder.findViewById(android.R.id.summary);
            summary.setTextColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
            summary.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        } catch (Exception e) {
        }

        // Hiding both the icon and its frame removes the space kept for an icon, so the text
        // starts at the row's left edge.
        try{
            ImageView icon = (ImageView) holder.findViewById(android.R.id.icon);
            View iconFrame = holder.findViewById(R.id.icon_frame);
            icon.setVisibility(View.GONE);
            iconFrame.setVisibility(View.GONE);

        } catch (Exception ignored) {
        }

        try {
            Drawable drawable = ContextCompat.getDrawable(MyApplication.appContext, R.drawable.background_account_item);
            ViewCompat.setBackground(holder.itemView, drawable);
            // The cast expects the row's parent to give it margin-capable layout params. If it
            // does not, the exception is swallowed and the row keeps the background already set,
            // but gets no margins.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            // The margins are 12 dp on the left and right, 0 on top and 8 dp at the bottom, which
            // leaves an 8 dp gap between rows.
            params.setMargins(DimensionUtils.dpToPx(12), 0, DimensionUtils.dpToPx(12), DimensionUtils.dpToPx(8));
            holder.itemView.setLayoutParams(params);
            // No divider is drawn under the row, so the bottom gap alone separates it from the
            // next card.
            holder.setDividerAllowedBelow(false);
        } catch (Exception ignored) {
        }
    }
}
