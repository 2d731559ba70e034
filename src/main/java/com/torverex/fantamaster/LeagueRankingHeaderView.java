/*
 * Header row for a ranking list with twelve text labels, all blanked by setup. setDataLiveRanking
 * writes the live-ranking titles, shifting them onto labels whose field names differ from the
 * titles they show. getViewHeight gives the row height in pixels. Every method swallows
 * exceptions.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LeagueRankingHeaderView extends RelativeLayout {

    private Context context = null;

    private TextView totalPtLabel = null;
    private TextView ptLabel = null;
    private TextView ptMinusLabel = null;
    private TextView ptPlusLabel = null;

    private TextView gsLabel = null;
    private TextView gfLabel = null;
    private TextView sLabel = null;
    private TextView pLabel = null;
    private TextView vLabel = null;
    private TextView pgLabel = null;

    private TextView ptLiveLabel = null;
    private TextView ptResultLiveLabel = null;

    public LeagueRankingHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Blanks all twelve labels, so a later fill starts from empty text.
     */
    private void clearLabels() {
        try {
            totalPtLabel.setText("");
            ptLabel.setText("");
            ptMinusLabel.setText("");
            ptPlusLabel.setText("");
            gsLabel.setText("");
            gfLabel.setText("");
            sLabel.setText("");
            pLabel.setText("");
            vLabel.setText("");
            pgLabel.setText("");
            ptLiveLabel.setText("");
            ptResultLiveLabel.setText("");
        } catch (Exception e) {
        }
    }

    /**
     * Static, so it is usable before inflation. It converts 32dp to pixels.
     */
    public static int getViewHeight() {
        return (int) AppUtils.dpToPx(32f, MyApplication.appContext);
    }

    /**
     * Hides ptLabel and sets totalPtLabel to 28dp wide when lineups are entered, otherwise 42dp.
     * Without lineups, only "PT" is shown.
     */
    public void setDataLiveRanking(boolean lineupsEntered) {
        try {
            clearLabels();

            ptLabel.setVisibility(GONE);
            ViewGroup.LayoutParams params = totalPtLabel.getLayoutParams();
            params.width = (lineupsEntered) ? DimensionUtils.dpToPx(28) : DimensionUtils.dpToPx(42);
            totalPtLabel.setLayoutParams(params);

            totalPtLabel.setText("PT");

            // Each title sits on the next field: ptMinusLabel shows "DR", and so on through
            // vLabel, which shows "PG". pgLabel, ptLiveLabel and ptResultLiveLabel stay blank.
            if (lineupsEntered) {
                ptMinusLabel.setText("DR");
                ptPlusLabel.setText("GS");
                gsLabel.setText("GF");
                gfLabel.setText("S");
                sLabel.setText("P");
                pLabel.setText("V");
                vLabel.setText("PG");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inflates the layout into this view, then looks up all twelve labels and blanks them. The
     * other methods depend on these lookups.
     */
    protected void setup(Context context) {
        try {
            this.context = context;

            View view = LayoutInflater.from(context).inflate(R.layout.view_league_ranking_header, this, true);

            totalPtLabel = view.findViewById(R.id.labelTotalPt);
            ptLabel = view.findViewById(R.id.labelPt);
            ptMinusLabel = view.findViewById(R.id.labelPtMinus);
            ptPlusLabel = view.findViewById(R.id.labelPtPlus);

            gsLabel = view.findViewById(R.id.labelGS);
            gfLabel = view.findViewById(R.id.labelGF);
            sLabel = view.findViewById(R.id.labelS);
            pLabel = view.findViewById(R.id.labelP);
            vLabel = view.findViewById(R.id.labelV);
            pgLabel = view.findViewById(R.id.labelPg);

            ptLiveLabel = view.findViewById(R.id.labelPtLive);
            ptResultLiveLabel = view.findViewById(R.id.labelPtResultLive);

            clearLabels();
        } catch (Exception e) {
        }
    }
}
