/*
 * Preference category header that restyles its row on each bind. It gives the title a larger size,
 * the primary colour and its own typeface, hides the icon and icon frame, and lets the summary
 * wrap over several lines. The three styling steps are separate try blocks, so a missing view
 * skips only its own step.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class MyPreferenceCategory extends PreferenceCategory {
    public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreferenceCategory(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Called first so the base bind has set the title and summary text before the styling
        // below adjusts them.
        super.onBindViewHolder(holder);

        try{
            TextView title = (TextView) holder.findViewById(android.R.id.title);
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            title.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            // The size is given in dip, so the title is 18 density-independent units on any screen
            // density.
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            // This sits inside the title block, so if the title view is missing, the divider
            // setting is skipped as well.
            holder.setDividerAllowedBelow(false);
        }catch (Exception ignored){}

        try{
            ImageView icon = (ImageView) holder.findViewById(android.R.id.icon);
            View iconFrame = holder.findViewById(R.id.icon_frame);
            icon.setVisibility(View.GONE);
            iconFrame.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }

        try{
            TextView summary = (TextView) holder.findViewById(android.R.id.summary);
            // The multi-line flag together with setSingleLine(false) lets a long category summary
            // wrap instead of being cut to one line.
            summary.setElegantTextHeight(true);
            summary.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            summary.setSingleLine(false);
            summary.setTextColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
            summary.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        }catch (Exception ignored){}

    }
}
