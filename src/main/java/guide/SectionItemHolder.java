/*
 * Holds the view references for both rows and headers of the goalkeeper sections. Type 0 looks up
 * the row views: root, team images and titles, three goalkeeper name slots per side, and the value
 * and result views. Any other type looks up only the header layout and title. The fields for the
 * other kind stay null, so a holder must be bound only as the kind it was built with.
 */
package guide;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.R;

public class SectionItemHolder extends RecyclerView.ViewHolder
{
    public ViewGroup root;
    public TextView explanation;

    public TextView team1Gk1;
    public TextView team1Gk2;
    public TextView team1Gk3;
    public TextView team2Gk1;
    public TextView team2Gk2;
    public TextView team2Gk3;
    public TextView team2Title;
    public TextView team1Title;
    public ImageView team1Image;
    public ImageView team2Image;

    public LinearLayout team1GksLayout;
    public LinearLayout team2GksLayout;

    public RelativeLayout resultView;
    public TextView valueView;

    public RelativeLayout headerLayout;
    public TextView headerTitle;

    public SectionItemHolder(@NonNull View itemView, int type)
    {
        super(itemView);

        if (type == 0)
        {
            // The row layout's root must be a ViewGroup, or this cast throws.
            root = (ViewGroup)itemView;

            explanation = itemView.findViewById(R.id.explanation);
            team1Gk1 = itemView.findViewById(R.id.team1GK);
            team1Gk2 = itemView.findViewById(R.id.team1gk2);
            team1Gk3 = itemView.findViewById(R.id.team1gk3);
            team2Gk1 = itemView.findViewById(R.id.team2gk1);
            team2Gk2 = itemView.findViewById(R.id.team2gk2);
            team2Gk3 = itemView.findViewById(R.id.team2gk3);
            team2Title = itemView.findViewById(R.id.team2Title);
            team1Title = itemView.findViewById(R.id.team1Title);
            team1Image = itemView.findViewById(R.id.team1Image);
            team2Image = itemView.findViewById(R.id.team2Image);

            resultView = itemView.findViewById(R.id.resultView);
            valueView = itemView.findViewById(R.id.value);

            team1GksLayout = itemView.findViewById(R.id.team1gksLinear);
            team2GksLayout = itemView.findViewById(R.id.team2gksLinear);
        }
        else
        {
            // The header layout must contain the layoutHeader and title ids.
            headerLayout = itemView.findViewById(R.id.layoutHeader);
            headerTitle = itemView.findViewById(R.id.title);
        }
    }
}
