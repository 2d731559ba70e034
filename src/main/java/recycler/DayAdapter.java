package recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Horizontal list of day cells. Selection is set by the owner (selectItem / deselectItem); a tap
 * only reports the cell's index to the listener.
 */
public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {

    public interface DayListener {
        void onDayClick(int dayIndex);
    }

    private final List<Integer> days = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    private DayListener dayListener;

    public void setDayListener(DayListener dayListener) {
        this.dayListener = dayListener;
    }

    /**
     * Copies the days and clears the selection.
     */
    public void setDays(List<Integer> days) {
        this.days.clear();
        if (days != null)
            this.days.addAll(days);
        selected.clear();
        notifyDataSetChanged();
    }

    /**
     * An index outside the list is ignored.
     */
    public void selectItem(int index) {
        if (index < 0 || index >= days.size())
            return;
        selected.add(index);
        notifyItemChanged(index);
    }

    public void deselectItem(int index) {
        if (selected.remove(index))
            notifyItemChanged(index);
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
        return new DayViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        boolean highlight = selected.contains(position);
        holder.label.setText(String.valueOf(days.get(position)));
        holder.container.setBackgroundResource(highlight ? R.drawable.new_stats_cell_selected_background : R.drawable.new_stats_cell_background);
        holder.label.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), highlight ? R.color.white : R.color.darktext));
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (dayListener != null && index != RecyclerView.NO_POSITION)
                    dayListener.onDayClick(index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public static class DayViewHolder extends RecyclerView.ViewHolder {
        final View container;
        final TextView label;

        DayViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.layoutContainer);
            label = (TextView) itemView.findViewById(R.id.labelTitle);
        }
    }
}
