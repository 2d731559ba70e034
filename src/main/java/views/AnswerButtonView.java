package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

/**
 * One answer of a special league's question: its index in the question's answers, its text, and a
 * look for each state (normal, selected, correct, wrong, inactive). The screen handles taps on
 * getLayoutButton() and decides which answer is selected or marked.
 */
public class AnswerButtonView extends RelativeLayout {

    private int index = -1;
    private boolean selected = false;

    private RelativeLayout layoutButton = null;
    private TextView labelAnswer = null;

    public AnswerButtonView(Context context) {
        super(context);
        setup(context);
    }

    public AnswerButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * The height of a button in dp; callers convert it to pixels.
     */
    public static int getSpecialLeagueButtonHeight() {
        return 56;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setText(String text) {
        try {
            labelAnswer.setText(text);
        } catch (Exception e) {
        }
    }

    public View getLayoutButton() {
        return layoutButton;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Keeps only this view's own flag and look; the view's selected state is left alone.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        try {
            layoutButton.setBackgroundResource(selected ? R.drawable.background_answer_button_selected : R.drawable.background_answer_button);
            labelAnswer.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.white : R.color.darkfmblue));
            labelAnswer.setTypeface(MyApplication.getTypeface(selected ? "AkrobatBold" : "AkrobatRegular"));
        } catch (Exception e) {
        }
    }

    /**
     * Back to an unselected, clickable answer; the text stays.
     */
    public void resetState() {
        try {
            setSelected(false);
            setAlpha(1.0f);
            layoutButton.setClickable(true);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the chosen answer as right or wrong.
     */
    public void setCorrectAnswerStatus(boolean correct) {
        try {
            layoutButton.setBackgroundResource(correct ? R.drawable.background_answer_button_correct : R.drawable.background_answer_button_wrong);
            labelAnswer.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            labelAnswer.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        } catch (Exception e) {
        }
    }

    /**
     * Greys the answer out and stops its taps while the result is shown.
     */
    public void markInactive() {
        try {
            setAlpha(0.4f);
            layoutButton.setClickable(false);
        } catch (Exception e) {
        }
    }

    protected void setup(Context context) {
        try {
            View view = LayoutInflater.from(context).inflate(R.layout.view_answer_button, this, true);
            layoutButton = (RelativeLayout) view.findViewById(R.id.layoutButton);
            layoutButton.setClickable(true);
            labelAnswer = (TextView) view.findViewById(R.id.labelAnswer);
            resetState();
        } catch (Exception e) {
        }
    }
}
