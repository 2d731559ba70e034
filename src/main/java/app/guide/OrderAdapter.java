/*
 * Lists sort options as single-choice checkbox rows and tracks the checked one by index in
 * selectedPosition. The index starts at the position of filters.sortOrder. Binding the checked row
 * writes its label back to filters.sortOrder, so a new choice reaches the filters only once that
 * row rebinds. Row and checkbox taps go through listeners to tasks that move selectedPosition and
 * request rebinds.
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

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    ArrayList<String> items;
    int selectedPosition = 2;
    FilterDefaults filters;

    public OrderAdapter(ArrayList<String> items, FilterDefaults filterDefaults){
        this.items = items;
        filters = filterDefaults;
        // indexOf returns -1 when sortOrder is not among the items, and then no row shows as
        // checked. For items ["Rating", "Name"] and the default "Rating" it returns 0.
        selectedPosition = items.indexOf(filters.sortOrder);
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guida_orders_row, parent, false);
        return new OrderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        holder.label.setText(items.get(position));
        if(position == selectedPosition){
            holder.checkBox.setChecked(true);
            filters.sortOrder = items.get(position);
        }
        else{
            holder.checkBox.setChecked(false);
        }
        holder.rowLayout.setOnClickListener(new OrderRowClickListener(this, position, holder));
        // The checkbox listener takes no holder, because its task only moves selectedPosition and
        // requests rebinds.
        holder.checkBox.setOnClickListener(new OrderCheckClickListener(this, position));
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
    public class OrderViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup container;
        public TextView label;
        public LinearLayout rowLayout;
        public CheckBox checkBox;

        public OrderViewHolder(View view) {
            super(view);
            container = (ViewGroup) view;
            label = view.findViewById(R.id.listName);
            rowLayout = view.findViewById(R.id.listLinear);
            checkBox = view.findViewById(R.id.checkBoxRow);
            label.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        }


    }

}
