/*
 * Shows a bottom sheet in which the user picks one rating source from a three-column grid and
 * confirms it. show records the current source as selected, inflates the sheet, sizes the grid and
 * wires the buttons; tapping a cell writes that source to the picker's selected field and rebinds
 * every cell, so only the tapped cell is highlighted. OK passes selected to listener and closes
 * the sheet, while Cancel only closes it. The adapter reads sources and selected directly from the
 * enclosing picker.
 */
package com.torverex.fantamaster;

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

import java.util.ArrayList;
import java.util.List;

public class SourcePicker {
    private AppCompatActivity activity = null;
    private BottomSheetLayout bottomSheet = null;

    private List<RatingSource> sources = null;
    private RatingSource selected = RatingSource.fm;

    /**
     * Must be set before OK is tapped; with no listener, confirm just closes the sheet.
     */
    public SourceListener listener = null;

    /**
     * The sources are copied into a new list, so later changes to the caller's list do not reach
     * the grid; a null list gives an empty grid.
     */
    public SourcePicker(final AppCompatActivity activity, final List<RatingSource> sources) {
        this.activity = activity;

        try {
            this.sources = new ArrayList<>();
            if (sources != null) this.sources.addAll(sources);

        } catch (Exception e) {
        }
    }

    /**
     * dismiss runs in finally, so the sheet closes even when the listener throws.
     */
    private void confirm() {
        try {
            if (listener != null) listener.onSourceSelected(this.selected);

        } catch (Exception e) {
        } finally {
            dismiss();
        }
    }

    /**
     * Does nothing before show has found the sheet.
     */
    public void dismiss() {
        try {
            if (bottomSheet != null) bottomSheet.dismissSheet();
        } catch (Exception e) {
        }
    }

    /**
     * Any failure, such as the activity lacking the bottomsheet view, is swallowed and stops setup
     * at that step. A null currentSource highlights no cell, and OK then sends null unless a cell
     * was tapped.
     */
    public void show(RatingSource currentSource) {
        try {
            this.selected = currentSource;

            bottomSheet = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(320));

            final LayoutInflater inflater = LayoutInflater.from(activity);
            final View view = inflater.inflate(R.layout.team_stats_new_filters_picker_layout, bottomSheet, false);
            bottomSheet.showWithSheetView(view);

            TextView labelTitle = (TextView) view.findViewById(R.id.labelTitle);
            labelTitle.setText("Fonte voti");

            /* --- Create grid --- */

            int screenWidth = DimensionUtils.getScreenWidthDp() - 48;

            RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
            list.setHasFixedSize(true);
            list.setLayoutManager(new GridLayoutManager(activity, 3));

            // Cell width in dp is the screen width less 48 and 16, split three ways: a 360 dp
            // screen gives (312 − 16) / 3 = 98. Rows: 3 sources give 1 row (48 dp), 4 give 2, and
            // 2 also give 2 because the zero quotient is first raised to 1 and the remainder then
            // adds another.
            int cellWidth = (screenWidth - 16)/3;
            int rowsCount = sources.size() / 3;
            if (rowsCount == 0) rowsCount = 1;

            int remainder = sources.size() % 3;
            if (remainder > 0) rowsCount++;

            ViewGroup.LayoutParams listLayout = list.getLayoutParams();
            listLayout.height = DimensionUtils.dpToPx(rowsCount * 48);
            list.setLayoutParams(listLayout);

            SourceAdapter adapter = new SourceAdapter(activity, cellWidth);
            list.setAdapter(adapter);

            /* --- Set buttons actions --- */

            Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

            Button okButton = (Button) view.findViewById(R.id.okButton);
            okButton.setClickable(true);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirm();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Binds each source to a grid cell whose width is given in dp and converted to pixels when the
     * cell is created.
     */
    private class SourceAdapter extends RecyclerView.Adapter<SourceAdapter.SourceViewHolder> {
        private Context context = null;
        private int cellWidth;

        public SourceAdapter(final Context context, final int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            } catch (Exception e) {
            }
        }

        public class SourceViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout container = null;
            private TextView label = null;

            public SourceViewHolder(View v) {
                super(v);
                container = (RelativeLayout) v.findViewById(R.id.layoutContainer);
                label = (TextView) v.findViewById(R.id.labelTitle);
            }

            /**
             * Holders are recycled, so each bind first clears the previous click handler, text and
             * highlight.
             */
            private void reset(final Context context) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);

                    label.setText("");
                    setSelectedStyle(context, false);
                } catch (Exception e) {
                }
            }

            private void setSelectedStyle(final Context context, boolean selected) {
                try {
                    if (selected) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(ContextCompat.getColor(context, R.color.white));
                    }
                    else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                    }
                } catch (Exception e) {
                }
            }

            /**
             * Highlights the cell when source is the same constant as selected; a null selected
             * highlights nothing. A null source throws at getDisplayName and the catch leaves the
             * cell blank and unclickable.
             */
            public void bind(final Context context, final RatingSource source, final RatingSource selected) {
                try {
                    reset(context);
                    label.setText(source.getDisplayName());

                    if (selected != null) {
                        if (source == selected) {
                            setSelectedStyle(context, true);
                        }
                    }

                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Writing the enclosing picker's field and rebinding all cells moves
                            // the highlight from the old cell to the tapped one.
                            SourcePicker.this.selected = source;
                            notifyDataSetChanged();
                        }
                    });

                } catch (Exception e) {
                }
            }
        }

        /**
         * Returns null for an empty list or an index out of range.
         */
        public RatingSource getItem(final int index) {
            try {
                if (sources != null && !sources.isEmpty()) { return sources.get(index); }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        public void onBindViewHolder(SourceViewHolder holder, int position) {
            try {
                holder.bind(context, getItem(position), selected);
            } catch (Exception e) {
            }
        }

        @Override
        public SourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) v.getLayoutParams();
            params.width = DimensionUtils.dpToPx(cellWidth);
            v.setLayoutParams(params);
            return new SourceViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return sources == null ? 0 : sources.size();
        }

    }

    public interface SourceListener {
        void onSourceSelected(RatingSource source);
    }
}
