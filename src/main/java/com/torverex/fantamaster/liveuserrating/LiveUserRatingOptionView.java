/*
 * Shows one selectable mark for the live user rating: a bordered button with the mark as text, a
 * badge holding a check image, and an optional percentage label with a progress bar. The
 * constructor runs setup, which inflates the layout into this view, caches its children and resets
 * them. Callers then use bind, which clears the previous state before applying new values, and
 * setSelected, which redraws the badge from both the selected and active flags.
 */
package com.torverex.fantamaster.liveuserrating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

public class LiveUserRatingOptionView extends RelativeLayout {

    private Context context = null;

    private boolean selected = false;
    private double mark = 0;
    private boolean active = false;
    private int percentage = 0;
    private boolean showPercentage = false;

    private View borderView = null;
    private View badgeView = null;
    private CircleImageView checkImage = null;
    private TextView valueText = null;
    private TextView percentageText = null;
    private ProgressBar progressBar = null;

    public LiveUserRatingOptionView(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
        setup(mContext);
    }

    /**
     * Reached only when showPercentage is set; a percentage of 75 shows as "75%" and moves the bar
     * to 75.
     */
    private void updatePercentage() {
        try {
            percentageText.setText(String.format(Locale.getDefault(), "%d%%", percentage));
            percentageText.setVisibility(VISIBLE);
            progressBar.setProgress(percentage);
            progressBar.setVisibility(VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * There are three looks: selected shows the filled badge with a white check, while unselected
     * clears the check and uses the empty checkbox when active or the plain one otherwise.
     */
    private void updateBadge() {
        try {
            if (selected) {
                badgeView.setBackgroundResource(R.drawable.background_ballottaggio_answer_badge);
                checkImage.setImageResource(R.drawable.ic_check_white_48dp);
            } else {
                checkImage.setImageDrawable(null);
                if (active) badgeView.setBackgroundResource(R.drawable.background_live_user_rating_checkbox_empty);
                else badgeView.setBackgroundResource(R.drawable.background_live_user_rating_checkbox);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restores the blank state so a reused view keeps no earlier text, percentage or check; the
     * percentage widgets start invisible and appear only through updatePercentage.
     */
    private void reset() {
        try {
            borderView.setVisibility(VISIBLE);
            valueText.setText("");
            percentageText.setText("");
            percentageText.setVisibility(INVISIBLE);
            progressBar.setProgress(0);
            progressBar.setVisibility(INVISIBLE);
            setSelected(false);
        } catch (Exception e) {
        }
    }

    /**
     * Converts a fixed 59dp row height to pixels with the application context, so it needs no
     * instance.
     */
    public static int getViewHeight() {
        return (int) AppUtils.dpToPx(59, MyApplication.appContext);
    }

    public void bind(double mark, boolean active, int percentage, boolean isSelected, boolean showPercentage) {
        try {
            reset();
            this.mark = mark;
            this.active = active;
            this.percentage = percentage;
            // active is stored before setSelected because updateBadge reads it to choose between
            // the two unselected backgrounds.
            this.setSelected(isSelected);
            this.showPercentage = showPercentage;
            borderView.setVisibility(active ? VISIBLE : INVISIBLE);
            // Formats with one decimal in the default locale, so 6.5 shows as "6.5", or as "6,5"
            // where the locale uses a decimal comma.
            valueText.setText(String.format(Locale.getDefault(), "%.1f", mark));
            if (active) valueText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            else valueText.setTextColor(ContextCompat.getColor(getContext(), R.color.grayScoreColor));
            // Without showPercentage the label and bar stay hidden as reset left them.
            if (!this.showPercentage) return;
            updatePercentage();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the flag in this class and redraws the badge; super.setSelected is not called, so the
     * View's own selected state does not change.
     */
    @Override
    public void setSelected(boolean isSelected) {
        try {
            this.selected = isSelected;
            updateBadge();
        } catch (Exception e) {
        }
    }

    protected void setup(Context mContext) {
        try {
            context = mContext;
            View view = LayoutInflater.from(mContext).inflate(R.layout.view_live_user_rating_button, this, true);

            borderView = view.findViewById(R.id.borderView);
            badgeView = view.findViewById(R.id.viewBadge);
            checkImage = view.findViewById(R.id.checkImage);
            valueText = view.findViewById(R.id.textValue);
            percentageText = view.findViewById(R.id.textPercentage);
            progressBar = view.findViewById(R.id.progressbar);

            reset();
        } catch (Exception e) {
        }
    }

}
