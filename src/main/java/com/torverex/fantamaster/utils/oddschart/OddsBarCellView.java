/*
 * One labelled segment of an odds bar. It inflates a layout holding a text label, a separator and
 * a bar background, then exposes setters that the chart calls after construction to style it. Each
 * setter catches and ignores any exception, so if inflation failed and a view field is still null,
 * the call does nothing.
 */
package com.torverex.fantamaster.utils.oddschart;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torverex.fantamaster.R;

public class OddsBarCellView extends RelativeLayout {

    protected Context context = null;
    private TextView textView = null;
    private View separatorView = null;
    private View barView = null;

    public OddsBarCellView(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Default state: separator hidden, unselected bar background and empty text. Setup runs this
     * last, so every new cell starts from this state.
     */
    private void resetView() {
        try {
            separatorView.setVisibility(View.GONE);
            barView.setBackgroundResource(R.drawable.background_odds_chart_element);
            textView.setText("");
        } catch (Exception e) { }
    }

    public void hideSeparator() {
        try {
            separatorView.setVisibility(View.GONE);
        } catch (Exception e) { }
    }

    public void centerText() {
        try {
            textView.setGravity(Gravity.CENTER);
        } catch (Exception e) { }
    }

    public void alignStart() {
        try {
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } catch (Exception e) { }
    }

    public void alignEnd() {
        try {
            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } catch (Exception e) { }
    }

    public void showSeparator() {
        try {
            separatorView.setVisibility(View.VISIBLE);
        } catch (Exception e) { }
    }

    /**
     * The selected background marks the segment with the most votes; false restores the default
     * background.
     */
    public void setIsMostVoted(boolean isMostVoted) {
        try {
            if (isMostVoted) {
                barView.setBackgroundResource(R.drawable.background_odds_chart_element_selected);
            } else {
                barView.setBackgroundResource(R.drawable.background_odds_chart_element);
            }
        } catch (Exception e) { }
    }

    public void setText(String text) {
        try {
            textView.setText(text);
        } catch (Exception e) { }
    }

    public void setTextColor(int color) {
        try {
            textView.setTextColor(color);
        } catch (Exception e) { }
    }

    /**
     * Passing true as inflate's third argument places the layout's views inside this cell. The
     * finally block resets the views even when inflation throws partway.
     */
    protected void setup(Context context) {
        try {
            setBackgroundColor(Color.TRANSPARENT);
            this.context = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.odds_bar_chart_view, this, true);
            textView = view.findViewById(R.id.textValue);
            separatorView = view.findViewById(R.id.separatorView);
            barView = view.findViewById(R.id.barView);
        } catch (Exception e) { } finally {
            resetView();
        }
    }
}
