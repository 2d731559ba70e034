/*
 * Shows one trophy row: its name, a position label such as "2° posto", an icon background colored
 * by place, and a delete icon visible only to admins. setup inflates the layout and wires the
 * delete click. bind resets the row and fills it from a trophy JSON object, and a tap on delete
 * reports the current trophyId to the listener. Every method swallows exceptions, so bad data
 * leaves the row cleared or partly filled rather than failing.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class PalmaresTrophyView extends RelativeLayout {
    private Context context = null;
    private TrophyDeleteListener listener = null;
    private ImageView resultIcon = null;
    private ImageView deleteIcon = null;
    private TextView nameView = null;
    private TextView positionView = null;
    /**
     * -1 means no trophy is bound; it is also the value for a trophy whose JSON has no id.
     */
    private int trophyId = -1;
    private JSONObject trophy = null;

    public PalmaresTrophyView(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Also drops the listener, so setListener must be called after bind, or taps on delete reach
     * no one.
     */
    private void clearView() {
        try {
            trophyId = -1;
            trophy = null;
            listener = null;
            nameView.setText("");
            positionView.setText("");
            resultIcon.setBackgroundResource(R.color.bluegrey);
            deleteIcon.setVisibility(GONE);
        } catch (Exception ignored) {}
    }

    /**
     * 62 dp converted to pixels with the application context's density.
     */
    public static int getViewHeight() {
        return (int) (AppUtils.dpToPx(62.0F, MyApplication.appContext));
    }

    private void setResult(int position) {
        try {
            // For example, position 2 gives "2° posto" and a silver background; 0, negative values
            // and 4 or above all fall to blue-grey.
            positionView.setText(String.format("%d°%s", position, " posto"));
            switch (position) {
                case 1:
                    resultIcon.setBackgroundResource(R.color.gold);
                    break;
                case 2:
                    resultIcon.setBackgroundResource(R.color.silver);
                    break;
                case 3:
                    resultIcon.setBackgroundResource(R.color.bronze);
                    break;
                default:
                    resultIcon.setBackgroundResource(R.color.bluegrey);
                    break;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Resets first, so a reused row keeps nothing from an earlier trophy, and a null or empty
     * object leaves it cleared. The result field is required: without it, getInt throws after the
     * name is set, leaving an empty position and the blue-grey icon.
     */
    public void bind(JSONObject trophy, boolean admin) {
        try {
            clearView();
            if (trophy == null) return;
            if (trophy.length() == 0) return;
            this.trophy = trophy;
            trophyId = trophy.optInt("id", -1);
            if (admin) {
                deleteIcon.setVisibility(VISIBLE);
            } else {
                deleteIcon.setVisibility(GONE);
            }
            nameView.setText(trophy.optString("trophy_name", ""));
            setResult(trophy.getInt("result"));
        } catch (Exception ignored) {}
    }

    public void setListener(TrophyDeleteListener listener) {
        try {
            this.listener = listener;
        } catch (Exception ignored) {}
    }

    /**
     * Overrides the id that a delete tap reports; the next bind sets it again from the trophy's
     * id.
     */
    public void setTrophyId(int trophyId) {
        try {
            this.trophyId = trophyId;
        } catch (Exception ignored) {
        }
    }

    protected void setup(Context context) {
        try {
            this.context = context;
            View v = LayoutInflater.from(context).inflate(R.layout.user_palmares_trophy_view, this, true);
            resultIcon = v.findViewById(R.id.resultIcon);
            nameView = v.findViewById(R.id.textName);
            positionView = v.findViewById(R.id.textPosition);
            deleteIcon = v.findViewById(R.id.deleteIcon);
            deleteIcon.setClickable(true);
            // Reads listener and trophyId at tap time, so the tap reflects the latest bind,
            // setListener or setTrophyId.
            deleteIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDelete(trophyId);
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    public interface TrophyDeleteListener {
        void onDelete(int trophyId);
    }
}
