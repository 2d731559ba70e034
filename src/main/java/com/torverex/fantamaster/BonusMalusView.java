/*
 * Shows a titled bonus/malus figure for one team and competition, adjusted with plus and minus
 * buttons in half-point steps. The constructor inflates the layout, wires the buttons and clears
 * the state. Callers then set the title, ids, listener and starting value. Each button press
 * changes the value, redraws the figure and reports the team id, competition id and new value to
 * the listener. Setting the value in code only redraws the figure and does not notify the
 * listener.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * The layout is inflated into this RelativeLayout itself, so its title, value and button views
 * become this view's children.
 */
public class BonusMalusView extends RelativeLayout {

    public interface ValueChangeListener {
        void onValueChanged(Long teamId, Long competitionId, float value);
    }

    private Context context = null;
    private TextView titleView = null;
    private TextView valueView = null;
    private ImageButton plusButton = null;
    private ImageButton minusButton = null;
    private Long teamId = null;
    private Long competitionId = null;
    private ValueChangeListener listener = null;
    /**
     * Starts at 0. The buttons only move it in half-point steps, so it only leaves the half-point
     * grid when setCurrentValue passes another value.
     */
    private float value = 0;

    public BonusMalusView(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Whole values drop their decimals, so 2.0 becomes "+2". Other values keep one decimal, so 1.5
     * becomes "+1.5" and -0.5 becomes "-0.5". Positive values get a plus sign and green text,
     * negative values red text, and zero the neutral dark colour.
     */
    private void updateValueText() {

        try {

            String plus = (value > 0) ? "+" : "";

            if (value == Math.round(value)) {
                valueView.setText(String.format("%s%.0f", plus, value));
            }
            else {
                // Some locales use a comma as the decimal separator, so replacing it keeps a dot,
                // as in "+1.5".
                valueView.setText(String.format("%s%.01f", plus, value).replace(",", "."));
            }

            if (value > 0) {
                valueView.setTextColor(ContextCompat.getColor(context, R.color.emeraldgreen));
            }
            else if (value < 0) {
                valueView.setTextColor(ContextCompat.getColor(context, R.color.red));
            }
            else {
                valueView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            }

        }
        catch (Exception e) { }

    }

    /**
     * The limit is checked before the step, so from 9.5 a press gives 10.0 and the next press
     * returns with no redraw and no callback. The same holds at -10 going down.
     */
    private void adjustValue(boolean increase) {

        try {

            if (increase) {

                if (value >= 10) return;

                value += 0.5;
            }
            else {

                if (value <= -10) return;

                value -= 0.5;
            }

            // The value is redrawn before the listener is told, so a listener that reads the
            // screen sees the new figure.
            updateValueText();
            notifyListener();
        }
        catch (Exception e) { }

    }

    private void notifyListener() {
        try {
            if (listener != null) {
                listener.onValueChanged(teamId, competitionId, value);
            }
        }
        catch (Exception e) { }
    }

    /**
     * Clears the ids and the listener as well. updateValueText then overwrites the empty text with
     * "0" in the neutral colour.
     */
    private void resetState() {
        try {

            teamId = null;
            competitionId = null;
            listener = null;
            value = 0;

            titleView.setText("");
            valueView.setText("");
            valueView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));

            updateValueText();
        }
        catch (Exception e) { }
    }

    /**
     * Static, so callers can size a row before creating a view. 48dp is converted to pixels with
     * the application context.
     */
    public static int getViewHeight() {
        return (int) AppUtils.dpToPx(48.0F, MyApplication.appContext);
    }

    public void setCompetitionId(Long competitionId) {
        try {
            this.competitionId = competitionId;
        }
        catch (Exception e) { }
    }

    /**
     * Redraws the figure but does not call the listener, so loading a stored value does not look
     * like a user change.
     */
    public void setCurrentValue(float value) {
        try {
            this.value = value;
            updateValueText();
        }
        catch (Exception e) { }
    }

    public void setListener(ValueChangeListener listener) {
        try {
            this.listener = listener;
        }
        catch (Exception e) { }
    }

    public void setTeamId(Long teamId) {
        try {
            this.teamId = teamId;
        }
        catch (Exception e) { }
    }

    public void setTitle(String title) {
        try {
            if (title == null) {
                titleView.setText("");
                return;
            }

            titleView.setText(title);
        }
        catch (Exception e) { }
    }

    protected void setup(Context context) {

        try {

            this.context = context;

            // attachToRoot is true, so the returned view is this view and the lookups below search
            // its new children.
            View view = LayoutInflater.from(context).inflate(R.layout.view_bonus_malus_team_competition, this, true);

            titleView = (TextView) view.findViewById(R.id.textTitle);

            valueView = (TextView) view.findViewById(R.id.textValue);

            plusButton = (ImageButton) view.findViewById(R.id.buttonPlus);

            minusButton = (ImageButton) view.findViewById(R.id.buttonMinus);

            plusButton.setClickable(true);
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustValue(true);
                }
            });

            minusButton.setClickable(true);
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustValue(false);
                }
            });

            // Runs last, after the views are found, because it writes to titleView and valueView.
            resetState();
        }
        catch (Exception e) { }

    }

}
