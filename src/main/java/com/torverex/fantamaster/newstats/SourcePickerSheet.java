/*
 * Shows a single-choice grid of StatsSource values in the activity's bottom sheet and reports the
 * chosen one to a listener. show sets the starting choice, and each cell compares its source with
 * it by identity. A tap replaces the choice and redraws the grid. OK passes the current choice,
 * which is null if nothing was preselected or tapped, and then closes the sheet.
 */
package com.torverex.fantamaster.newstats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.R;

import java.util.ArrayList;
import java.util.List;

public class SourcePickerSheet {

    public interface SourceSelectionListener {
        void onSourceSelected(StatsSource source);
    }

    /**
     * Set by the caller before OK is tapped; if it is null, confirming only dismisses the sheet.
     */
    public SourceSelectionListener listener = null;

    private AppCompatActivity activity = null;
    private BottomSheetLayout bottomSheet = null;

    private List<StatsSource> sources = null;
    /**
     * Read by every cell to pick its highlight and by confirm; cell taps overwrite it.
     */
    private StatsSource selectedSource = null;

    public SourcePickerSheet(AppCompatActivity a, List<StatsSource> r) {
        activity = a;

        // Without an activity, sources is left null and a later show stops at its first lookup, so
        // nothing is displayed.
        if (activity == null) return;

        try {
            sources = new ArrayList<>();
            if (r != null) sources.addAll(r);
        } catch (Exception ignored) { }
    }

    /**
     * No emptiness check is made, so a null choice is passed on as it is; dismissal runs in the
     * finally block either way.
     */
    private void confirm() {
        try {
            if (listener != null) listener.onSourceSelected(selectedSource);
        } catch (Exception ignored) { }
        finally { dismiss(); }
    }

    public void dismiss() {
        try {
            if (bottomSheet != null) bottomSheet.dismissSheet();
        } catch (Exception ignored) { }
    }

    /**
     * A null preselection leaves every cell unhighlighted until a tap.
     */
    public void show(StatsSource preselectedSource) {
        try {
            selectedSource = preselectedSource;

            bottomSheet = activity.findViewById(R.id.bottomsheet);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.new_stats_detail_source_picker_layout, bottomSheet, false);

            bottomSheet.showWithSheetView(view);

            RecyclerView sourceList = (RecyclerView)view.findViewById(R.id.rolesList);
            sourceList.setHasFixedSize(true);
            GridLayoutManager gridLayout = new GridLayoutManager(activity, 3);
            sourceList.setLayoutManager(gridLayout);

            // Three columns of (width-16)/3 dp, so a 360dp screen gives a width of 312 and 98dp
            // cells. No explicit list height is set here.
            int width = DimensionUtils.getScreenWidthDp()-48; // padding
            int cellSize = (width-16)/3;

            // The layout manager is already set, so cells inflated against the list receive the
            // grid params that onCreateViewHolder casts.
            SourceAdapter sourceAdapter = new SourceAdapter(activity, cellSize);
            sourceList.setAdapter(sourceAdapter);

            Button cancelButton = (Button)view.findViewById(R.id.cancelButton);
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            Button okButton = (Button)view.findViewById(R.id.okButton);
            okButton.setClickable(true);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirm();
                }
            });
        } catch (Exception ignored) { }
    }

    private class SourceAdapter extends RecyclerView.Adapter<SourceAdapter.SourceViewHolder> {

        private Context context = null;
        private int cellSize = -1;

        public SourceAdapter(Context c, int size) {
            try {
                context = c;
                cellSize = size;
            } catch (Exception ignored) { }
        }

        /**
         * Returns null for an empty list, and also for an out-of-range position, whose exception
         * is swallowed.
         */
        public StatsSource getSource(int position) {
            try {
                return (sources == null || sources.size() == 0) ? null : sources.get(position);
            } catch (Exception e) { }
            return null;
        }

        @Override
        public void onBindViewHolder(SourceViewHolder holder, int position) {
            try {
                holder.bind(context, getSource(position), selectedSource);
            } catch (Exception ignored) { }
        }

        @Override
        public SourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            // Inflating with the RecyclerView as parent lets its GridLayoutManager supply these
            // params. Only the width is forced to cellSize.
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams)view.getLayoutParams();
            layoutParams.width = DimensionUtils.dpToPx(cellSize);
            view.setLayoutParams(layoutParams);
            return new SourceViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return sources == null ? 0 : sources.size();
        }

        public class SourceViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;
            private TextView label = null;

            public SourceViewHolder(View view) {
                super(view);
                container = (RelativeLayout)view.findViewById(R.id.layoutContainer);
                label = (TextView)view.findViewById(R.id.labelTitle);
            }

            private void resetCell(Context c) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    label.setText("");
                    setSelectedStyle(c, false);
                } catch (Exception ignored) { }
            }

            private void setSelectedStyle(Context c, boolean selected) {
                try {
                    if (selected) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(ContextCompat.getColor(c, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(ContextCompat.getColor(c, R.color.darktext));
                    }
                } catch (Exception ignored) { }
            }

            /**
             * Enum constants are single instances, so == is a full equality test here. A null
             * source throws at getDisplayName, and that cell stays blank and not clickable.
             */
            public void bind(Context c, StatsSource source, StatsSource preselected) {
                try {
                    resetCell(c);

                    label.setText(source.getDisplayName());

                    if (preselected != null && source == preselected) {
                        setSelectedStyle(c, true);
                    }

                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The choice is only stored here; nothing is reported until confirm
                            // runs.
                            selectedSource = source;
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception ignored) { }
            }
        }
    }
}
