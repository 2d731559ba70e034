/*
 * Header row for a ranking list, with up to three point columns, an FS button and a help button.
 * setup inflates the layout, passes button clicks to listener and hides the optional parts.
 * configure then relabels the columns for the ranking mode and shows the parts its flags allow.
 * Every method swallows exceptions, so an uninflated view simply does nothing.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LeagueRankingFSHeaderView extends RelativeLayout {

    public interface FSHeaderListener {
        void onHelpClick();
        void onFsClick();
    }

    private Context context = null;

    private RelativeLayout headerFsButton = null;
    private ImageButton helpButton = null;

    /**
     * Set by the owner. While it is null, both buttons ignore clicks.
     */
    public FSHeaderListener listener = null;

    private RelativeLayout ptFsLayout = null;
    private RelativeLayout ptTotLayout = null;
    private RelativeLayout ptLayout = null;

    private TextView ptFsText = null;
    private TextView ptTotText = null;
    private TextView ptText = null;

    public LeagueRankingFSHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Returns the FS button and the two optional columns to hidden. configure calls it first, so
     * turning a flag off works on an already configured header.
     */
    private void hideColumns() {
        try {
            headerFsButton.setVisibility(GONE);

            ptFsLayout.setVisibility(GONE);
            ptTotLayout.setVisibility(GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Static, so callers can size the row before any instance exists. It converts 56dp to pixels
     * with the application context.
     */
    public static int getViewHeight() {
        return (int) AppUtils.dpToPx(56f, MyApplication.appContext);
    }

    /**
     * In standard mode the columns read PT, PT TOT, PT FS; in any other mode they read PT FS, PT
     * TOT, PS R. For example, standard with showFs true and fsLocked false shows the third column
     * and the FS button.
     */
    public void configure(LeagueRankingActivity.RankingMode rankingMode, boolean showFs, boolean fsLocked, boolean showBonusTot) {
        try {
            hideColumns();

            if (rankingMode == LeagueRankingActivity.RankingMode.standard) {
                ptText.setText("PT");
                ptTotText.setText("PT TOT");
                ptFsText.setText("PT FS");
            } else {
                ptText.setText("PT FS");
                ptTotText.setText("PT TOT");
                ptFsText.setText("PS R");
            }

            if (showBonusTot) {
                ptTotLayout.setVisibility(VISIBLE);
            }

            // The third column always appears in fantasfiga mode, but in standard mode only when
            // showFs is set.
            if ((rankingMode == LeagueRankingActivity.RankingMode.standard && showFs) ||
                    rankingMode == LeagueRankingActivity.RankingMode.fantasfiga) {
                ptFsLayout.setVisibility(VISIBLE);
            }

            // The FS button needs standard mode, showFs and no lock. With fsLocked true, the
            // column shows without the button.
            if (rankingMode == LeagueRankingActivity.RankingMode.standard && showFs && !fsLocked) {
                headerFsButton.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every field stays null until this runs. A failure here leaves them null, and the later
     * swallowed exceptions turn calls into no-ops.
     */
    protected void setup(Context context) {
        try {
            this.context = context;

            View view = LayoutInflater.from(context).inflate(R.layout.view_league_ranking_fs_header, this, true);

            headerFsButton = view.findViewById(R.id.button_header_fs);
            headerFsButton.setClickable(true);
            headerFsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (listener != null) {
                            listener.onFsClick();
                        }
                    } catch (Exception e) {
                    }
                }
            });

            helpButton = view.findViewById(R.id.button_help_fs);
            helpButton.setClickable(true);
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (listener != null) {
                            listener.onHelpClick();
                        }
                    } catch (Exception e) {
                    }
                }
            });

            ptFsLayout = view.findViewById(R.id.layout_pt_fs);
            ptTotLayout =  view.findViewById(R.id.layout_pt_tot);
            ptLayout = view.findViewById(R.id.layout_pt);

            ptFsText = view.findViewById(R.id.text_pt_fs);
            ptTotText =  view.findViewById(R.id.text_pt_tot);
            ptText = view.findViewById(R.id.text_pt);

            // Sets the hidden starting state before any configure call.
            hideColumns();
        } catch (Exception e) {
        }
    }
}
