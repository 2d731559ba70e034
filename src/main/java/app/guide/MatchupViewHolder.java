/*
 * Holds the views of either a match row or a section header for MatchupAdapter. It looks them up
 * once when the holder is created and sets their typefaces. Row holders get the team titles,
 * logos, count text, an explanation text, two layouts and three name slots per team, while header
 * holders get only the title.
 */
package app.guide;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

public class MatchupViewHolder extends RecyclerView.ViewHolder {

    /**
     * For a row holder, container is the root view itself cast to ViewGroup, so a row layout whose
     * root is not a ViewGroup fails at the cast.
     */
    public ViewGroup container;
    public TextView explanationText;
    public TextView team1Goalkeeper1;
    public TextView team1Goalkeeper2;
    public TextView team1Goalkeeper3;
    public TextView team2Goalkeeper1;
    public TextView team2Goalkeeper2;
    public TextView team2Goalkeeper3;
    public TextView team2Title;
    public TextView team1Title;
    public ImageView team1Image;
    public ImageView team2Image;
    public TextView countText;
    public LinearLayout team1Layout;
    public LinearLayout team2Layout;
    public TextView headerTitle;

    /**
     * viewType 0 means a match row; any other value means a header. Binding a header holder as a row,
     * or the reverse, hits null fields.
     */
    public MatchupViewHolder(View view, int viewType) {
        super(view);
        // Only a view type of exactly 0 takes this branch; MatchupAdapter passes 0 for rows and 1
        // for headers.
        if (viewType == 0) {
            container = (ViewGroup) view;
            // A missing id makes findViewById return null. For the text views this turns into an
            // exception at the setTypeface calls below, so the row layout must contain all of
            // those ids.
            explanationText = view.findViewById(R.id.explanation);
            team1Goalkeeper1 = view.findViewById(R.id.team1GK);
            team1Goalkeeper2 = view.findViewById(R.id.team1gk2);
            team1Goalkeeper3 = view.findViewById(R.id.team1gk3);
            team2Goalkeeper1 = view.findViewById(R.id.team2gk1);
            team2Goalkeeper2 = view.findViewById(R.id.team2gk2);
            team2Goalkeeper3 = view.findViewById(R.id.team2gk3);
            team2Title = view.findViewById(R.id.team2Title);
            team1Title = view.findViewById(R.id.team1Title);
            team1Image = view.findViewById(R.id.team1Image);
            team2Image = view.findViewById(R.id.team2Image);
            countText = view.findViewById(R.id.value);
            team1Layout = view.findViewById(R.id.team1gksLinear);
            team2Layout = view.findViewById(R.id.team2gksLinear);
            // The explanation, titles and count use the bold face and the six name slots the
            // regular one, with one getTypeface call per view.
            explanationText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            team1Goalkeeper1.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
            team1Goalkeeper2.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
            team1Goalkeeper3.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
            team2Goalkeeper2.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
            team2Goalkeeper3.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
            team2Goalkeeper1.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
            team2Title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            team1Title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            countText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        } else {
            // Header path: only this one id is looked up, so the header layout needs none of the
            // row ids.
            headerTitle = view.findViewById(R.id.title);
            headerTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        }

    }

}
