/*
 * Builds one settings row with a title and a switch for a competition, and reports user toggles
 * with the competition id through a listener. setup inflates the layout and calls reset, which
 * clears the id, listener and title, unchecks the switch and attaches the change callback.
 * setStatus detaches that callback around setChecked, so onToggled hears only user taps and not
 * state set from code.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class BonusMalusSwitchRow extends RelativeLayout {

    public interface CompetitionToggleListener {
        void onToggled(Long competitionId, boolean isChecked);
    }

    private Context context = null;
    private TextView titleView = null;
    private SwitchCompat toggle = null;
    private CompetitionToggleListener listener = null;
    private Long competitionId = null;

    public BonusMalusSwitchRow(Context context) {
        super(context);
        setup(context);
    }

    private void attachListener() {
        try {
            detachListener();
            // The callback reads competitionId and listener when it fires, so it reports the
            // values set after it was attached.
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (listener != null) {
                        listener.onToggled(competitionId, isChecked);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    private void detachListener() {
        try {
            toggle.setOnCheckedChangeListener(null);
        } catch (Exception e) {
        }
    }

    /**
     * The listener is cleared before setChecked(false), so the reset itself reports nothing.
     */
    private void reset() {
        try {
            competitionId = null;
            listener = null;
            titleView.setText("");
            toggle.setChecked(false);
            attachListener();
        } catch (Exception e) {
        }
    }

    /**
     * Row height of 48 dp in pixels, computed from the application context so it can be used
     * before any row exists.
     */
    public static int getViewHeight() {
        return (int) AppUtils.dpToPx(48, MyApplication.appContext);
    }

    public void setCompetitionId(Long competitionId) {
        try {
            this.competitionId = competitionId;
        } catch (Exception e) {
        }
    }

    public void setListener(CompetitionToggleListener listener) {
        try {
            this.listener = listener;
        } catch (Exception e) {
        }
    }

    /**
     * For example, setStatus(true) on a row with a listener checks the switch without calling
     * onToggled. A later tap that unchecks it calls onToggled(id, false).
     */
    public void setStatus(boolean isChecked) {
        try {
            detachListener();
            toggle.setChecked(isChecked);
            attachListener();
        } catch (Exception e) {
        }
    }

    public void setTitle(String title) {
        try {
            if (title == null) {
                titleView.setText("");
                return;
            }
            titleView.setText(title);
        } catch (Exception e) {
        }
    }

    protected void setup(Context context) {
        try {
            this.context = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.view_bonus_malus_competition, this, true);
            titleView = view.findViewById(R.id.textTitle);
            toggle = view.findViewById(R.id.competitionSwitch);
            reset();
        } catch (Exception e) {
        }
    }
}
