/*
 * Holds views for a list row built in one of two kinds. Type 0 finds the tool layout and turns its
 * clicks off. Any other type finds only the header layout and title, so the other kind's fields
 * stay null.
 */
package guide;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.R;

public class ToolHeaderHolder extends RecyclerView.ViewHolder
{
    public RelativeLayout headerLayout;
    public LinearLayout toolLayout;
    public TextView headerTitle;

    public ToolHeaderHolder(@NonNull View itemView, int type)
    {
        super(itemView);

        // The tool layout ends up with no listener and not clickable.
        if (type == 0)
        {
            toolLayout = itemView.findViewById(R.id.layoutTool);
            toolLayout.setClickable(false);
            toolLayout.setOnClickListener(null);
        }
        else
        {
            headerLayout = itemView.findViewById(R.id.layoutHeader);
            headerTitle = itemView.findViewById(R.id.title);
        }
    }
}
