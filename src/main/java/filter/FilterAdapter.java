/*
 * Shows filter keys as toggle cells and keeps the chosen set. A click on a cell adds or removes
 * its key and redraws all the cells. The OK button passes a copy of the set to the listener, and
 * the reset button empties the set, redraws and calls listener.reset. With singleChoice, a new
 * pick first clears the set.
 */
package filter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The keys of a filter sheet as square cells of itemSize dp that the user toggles (only one at a
 * time when singleChoice). The sheet's OK button hands the chosen keys to the listener; its reset
 * button clears them and tells the listener.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.KeyHolder> {

    /**
     * SELECTED is the fill of a chosen cell and also the text colour of an unchosen one;
     * UNSELECTED is the fill of an unchosen one.
     */
    private static final int SELECTED = Color.parseColor("#0D2240");
    private static final int UNSELECTED = Color.parseColor("#E0E4EA");

    private final List<String> keys;
    private final Set<String> selection;
    private final int itemSize;
    private final boolean singleChoice;

    public FilterAdapter(Context context, Collection<String> keys, Set<String> preselected, int itemSize,
                         final FilterListener listener, Button okButton, Button resetButton, boolean singleChoice) {
        this.keys = new ArrayList<>(keys);
        // A copy, so toggles never change the caller's set; preselected keys that are not in keys
        // stay in it and reach onApply.
        this.selection = preselected == null ? new HashSet<>() : new HashSet<>(preselected);
        // Converts dp to pixels: 80 dp at density 2.0 gives 160 px.
        this.itemSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemSize,
                context.getResources().getDisplayMetrics()));
        this.singleChoice = singleChoice;
        // Another copy, so later toggles don't change a set the listener holds.
        okButton.setOnClickListener(v -> listener.onApply(new HashSet<>(selection)));
        resetButton.setOnClickListener(v -> {
            selection.clear();
            notifyDataSetChanged();
            listener.reset();
        });
    }

    @NonNull
    @Override
    public KeyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView cell = new TextView(parent.getContext());
        // Half as tall as wide: 160 x 80 px in the example above.
        cell.setLayoutParams(new RecyclerView.LayoutParams(itemSize, itemSize / 2));
        cell.setGravity(Gravity.CENTER);
        return new KeyHolder(cell);
    }

    @Override
    public void onBindViewHolder(@NonNull KeyHolder holder, int position) {
        final String key = keys.get(position);
        boolean selected = selection.contains(key);
        holder.cell.setText(key);
        holder.cell.setTextColor(selected ? Color.WHITE : SELECTED);
        GradientDrawable background = new GradientDrawable();
        background.setColor(selected ? SELECTED : UNSELECTED);
        // With 160 px cells this gives 20 px corners.
        background.setCornerRadius(itemSize / 8f);
        holder.cell.setBackground(background);
        holder.cell.setOnClickListener(v -> {
            if (selection.contains(key)) {
                selection.remove(key);
            } else {
                // Tapping the chosen key removes it even with singleChoice, so an empty selection
                // is allowed there too.
                if (singleChoice) selection.clear();
                selection.add(key);
            }
            // The whole list is redrawn, since with singleChoice a cell other than this one may
            // have lost its selection.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    static class KeyHolder extends RecyclerView.ViewHolder {
        final TextView cell;

        KeyHolder(TextView cell) {
            super(cell);
            this.cell = cell;
        }
    }
}
