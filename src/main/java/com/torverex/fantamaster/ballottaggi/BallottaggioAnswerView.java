/*
 * A display-only row for one answer, showing the answer text, a detail string and a percentage
 * string. When selected it switches to green extra-bold text and shows the filler and circle
 * views. Callers fill it through the setters and mark the chosen row with setSelected, while
 * clearContent resets it for reuse. It has no click handling or listener.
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

public class BallottaggioAnswerView extends RelativeLayout {

    private Context context = null;
    /**
     * Read by updateStyle. setSelected overrides the View method without calling super, so only
     * this flag changes.
     */
    private boolean selected = false;

    private RelativeLayout contentLayout = null;
    private TextView labelAnswer = null;
    private TextView labelDetail = null;
    private TextView labelPercentage = null;

    private View fillerView = null;
    private View circleView = null;

    public BallottaggioAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Same 48 dp as the answer button, converted to pixels and truncated to int.
     */
    public static int getViewHeight() {
        return (int) AppUtils.dpToPx(48.0F, MyApplication.appContext);
    }

    /**
     * Reads only the flag, so setSelected is how the style changes. The selected style uses
     * emeraldgreen and AkrobatExtraBold on all three labels; the unselected style uses bluegrey
     * and AkrobatBold.
     */
    public void updateStyle() {
        try {
            if (selected) {
                contentLayout.setBackgroundResource(R.drawable.background_ballottaggio_answer_selected);

                labelAnswer.setTextColor(ContextCompat.getColor(getContext(), R.color.emeraldgreen));
                labelAnswer.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

                labelDetail.setTextColor(ContextCompat.getColor(getContext(), R.color.emeraldgreen));
                labelDetail.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

                labelPercentage.setTextColor(ContextCompat.getColor(getContext(), R.color.emeraldgreen));
                labelPercentage.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

                fillerView.setVisibility(VISIBLE);
                circleView.setVisibility(VISIBLE);
            } else {
                contentLayout.setBackgroundResource(R.drawable.background_ballottaggio_answer);

                labelAnswer.setTextColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
                labelAnswer.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                labelDetail.setTextColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
                labelDetail.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                labelPercentage.setTextColor(ContextCompat.getColor(getContext(), R.color.bluegrey));
                labelPercentage.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                fillerView.setVisibility(GONE);
                circleView.setVisibility(GONE);
            }
        } catch (Exception e) {
        }
    }

    // REGION Public Methods

    public void clearContent() {
        // Empties all three labels and returns to the unselected style. setup calls it, so a newly
        // inflated row starts blank.
        try {
            setSelected(false);
            labelAnswer.setText("");
            labelDetail.setText("");
            labelPercentage.setText("");
            fillerView.setVisibility(GONE);
            circleView.setVisibility(GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Detail and percentage text is shown exactly as passed; no formatting happens here.
     */
    public void setDetail(String label) {
        try {
            labelDetail.setText(label);
        } catch (Exception e) {
        }
    }

    public void setPercentage(String label) {
        try {
            labelPercentage.setText(label);
        } catch (Exception e) {
        }
    }

    @Override
    public void setSelected(boolean selected) {
        try {
            this.selected = selected;
            updateStyle();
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
        // Inflates into this view and looks up six children. clearContent must run last because it
        // and updateStyle use all of them.
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.view_ballottaggio_answer, this, true);

            contentLayout = (RelativeLayout) view.findViewById(R.id.viewContent);
            labelAnswer = (TextView) view.findViewById(R.id.labelAnswer);
            labelDetail = (TextView) view.findViewById(R.id.labelDetail);
            labelPercentage = (TextView) view.findViewById(R.id.labelPercentage);

            fillerView = (View) view.findViewById(R.id.viewFiller);
            circleView = (View) view.findViewById(R.id.imageCircle);

            clearContent();
        } catch (Exception e) {
        }
    }

}
