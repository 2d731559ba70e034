/*
 * A toggle row for one answer choice. It inflates its layout into itself, flips its own selected
 * flag on each tap, restyles background, badge, check border and label font, and then tells a
 * SelectionListener the new state. Calling setSelected from code restyles the row without
 * notifying the listener.
 */
package com.torverex.fantamaster.ballottaggi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class BallottaggioAnswerButton extends RelativeLayout {

    /**
     * Called only after a tap, with the state as it is after the toggle.
     */
    public interface SelectionListener {
        void onSelectionChanged(boolean selected);
    }

    private SelectionListener listener;

    private Context context = null;
    /**
     * Tracked separately from View's own selected state. The setSelected override does not call
     * super, so View.isSelected and state-based drawables do not follow it.
     */
    private boolean selected = false;

    private RelativeLayout contentLayout = null;
    private View badgeView = null;
    private CircleImageView checkImage = null;
    private TextView labelAnswer = null;

    public BallottaggioAnswerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * All four views come from setup. If a lookup failed they are null, and the catch absorbs the
     * resulting exception.
     */
    private void updateAppearance() {
        try {

            if (selected) {
                contentLayout.setBackgroundResource(R.drawable.background_ballottaggio_answer_button_selected);
                badgeView.setVisibility(VISIBLE);
                checkImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                labelAnswer.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            } else {
                contentLayout.setBackgroundResource(R.drawable.background_ballottaggio_answer_button);
                badgeView.setVisibility(INVISIBLE);
                checkImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
                labelAnswer.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
            }

        } catch (Exception e) {
        }
    }

    /**
     * Used at the end of setup, so every new button starts unselected with an empty label.
     */
    private void resetState() {
        try {
            setSelected(false);
            labelAnswer.setText("");
        } catch (Exception e) {
        }
    }

    /**
     * Toggles first and then notifies, so the listener receives the new value.
     */
    private void onContentClicked() {
        try {
            setSelected(!selected);

            if (listener != null) {
                listener.onSelectionChanged(selected);
            }

        } catch (Exception e) {
        }
    }


    // REGION Public Methods

    public static int getViewHeight() {
        // Static and based on the application context, so it can be called before any instance
        // exists. The 48 dp value is converted to pixels and truncated to int.
        return (int) AppUtils.dpToPx(48.0F, MyApplication.appContext);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelected(boolean selected) {
        try {
            this.selected = selected;
            updateAppearance();
        } catch (Exception e) {
        }
    }

    public void setTitle(String title) {
        try {
            labelAnswer.setText(title);
        } catch (Exception e) {
        }
    }

    // ENDREGION

    protected void setup(Context context) {
        // Runs from the constructor. Because the inflate attaches to this view, the returned view
        // is the button itself and the lookups search its inflated children.
        try {
            this.context = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.view_ballottaggio_answer_button, this, true);

            contentLayout = (RelativeLayout) view.findViewById(R.id.layoutContent);
            contentLayout.setClickable(true);
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onContentClicked();
                }
            });

            badgeView = (View) view.findViewById(R.id.viewBadge);
            checkImage = (CircleImageView) view.findViewById(R.id.checkImage);
            labelAnswer = (TextView) view.findViewById(R.id.labelAnswer);

            // Must follow the lookups, because updateAppearance uses all four views.
            resetState();

        } catch (Exception e) {
        }
    }

}
