/*
 * Lists string labels with one checkbox each, so any number of them can be picked. The picked
 * labels are stored outside the adapter, in the shared FilterDefaults instance. Binding sets each
 * box from that set. A tap on the row or on the box is passed through a listener to a task that
 * flips membership and requests a rebind of the row.
 */
package app.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import java.util.ArrayList;

/**
 * Multi-choice list whose checked state lives in filters.selectedSkills. Both click tasks edit that
 * set directly. It reuses the orders row layout.
 */
public class MultiSelectAdapter extends RecyclerView.Adapter<MultiSelectAdapter.MultiSelectViewHolder> {

    ArrayList<String> items;
    FilterDefaults filters;

    public MultiSelectAdapter(ArrayList<String> items, FilterDefaults filterDefaults){
        this.items = items;
        filters = filterDefaults;
    }

    @Override
    public MultiSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guida_orders_row, parent, false);
        return new MultiSelectViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MultiSelectViewHolder holder, int position) {
        // Membership is looked up by label string, so two equal labels in items share one checked
        // state.
        holder.label.setText(items.get(position));
        // Both branches set the box explicitly because a recycled holder still carries the
        // previous row's checked state.
        if(filters.selectedSkills.contains(items.get(position))){
            holder.checkBox.setChecked(true);
        }
        else{
            holder.checkBox.setChecked(false);
        }

        // New listeners are created on each bind and carry this bind's position and holder. The
        // rebind that follows a toggle replaces them.
        holder.rowLayout.setOnClickListener(new MultiSelectRowClickListener(this, position, holder));
        holder.checkBox.setOnClickListener(new MultiSelectCheckClickListener(this, position, holder));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    // ViewHolder class
    public class MultiSelectViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup container;
        public TextView label;
        public LinearLayout rowLayout;
        public CheckBox checkBox;

        public MultiSelectViewHolder(View view) {
            super(view);
            container = (ViewGroup) view;
            label = view.findViewById(R.id.listName);
            rowLayout = view.findViewById(R.id.listLinear);
            checkBox = view.findViewById(R.id.checkBoxRow);
            label.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        }


    }

}
