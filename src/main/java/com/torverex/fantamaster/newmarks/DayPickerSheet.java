/*
 * Shows a bottom sheet with a six-column grid of day numbers and reports the confirmed day to a
 * listener. The caller builds it with the list of days, sets daySelectedListener, then calls
 * show() with the day to highlight first. Tapping a cell only changes selectedDay and redraws the
 * grid, so the highlight moves. The OK button hands selectedDay to the listener and closes the
 * sheet. Cancel just closes it, so the listener is never called.
 */
package com.torverex.fantamaster.newmarks;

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

public class DayPickerSheet {
    /**
     * Starts as the day passed to show(), changes on every cell tap, and reaches the listener only
     * when OK is pressed.
     */
    private int selectedDay;
    /**
     * Public so the caller can assign it before show(); if it is still null, OK just closes the
     * sheet.
     */
    public OnDaySelectedListener daySelectedListener = null;
    private AppCompatActivity activity;
    private BottomSheetLayout sheet = null;
    /**
     * Private copy that the adapter reads for both the cell count and the cell labels.
     */
    private List<Integer> days = null;

    /**
     * Copies the given days into a new list, so later changes to the caller's list do not change
     * the grid. A null list gives an empty grid; a null activity returns early and leaves days
     * null.
     */
    public DayPickerSheet(AppCompatActivity activity, List<Integer> days) {
        this.activity = activity;

        if (activity == null) {
            return;
        }

        try {
            this.days = new ArrayList<>();

            if (days != null) {
                this.days.addAll(days);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Calls the listener first and closes the sheet in finally, so the sheet also closes when the
     * listener throws.
     */
    private void confirmSelection() {
        try {
            if (daySelectedListener != null) {
                daySelectedListener.onDaySelected(selectedDay);
            }
        } catch (Exception ex) {
        } finally {
            dismiss();
        }
    }

    public void dismiss() {
        try {
            if (sheet != null) {
                sheet.dismissSheet();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Any failure here, such as a missing view id, is swallowed, so the sheet may not appear or
     * may appear without a working grid or buttons.
     */
    public void show(int selectedDay) {
        try {
            this.selectedDay = selectedDay;
            // The host activity's layout must contain a BottomSheetLayout with this id; the
            // dismiss() calls later reuse it.
            sheet = activity.findViewById(R.id.bottomsheet);

            View layout = LayoutInflater.from(activity)
                    .inflate(R.layout.new_marks_source_picker_layout, sheet, false);

            sheet.showWithSheetView(layout);

            TextView sheetLabel = (TextView) layout.findViewById(R.id.labelTitle);
            sheetLabel.setText("Giornata");

            RecyclerView daysList = (RecyclerView) layout.findViewById(R.id.sourcesList);
            daysList.setHasFixedSize(true);
            daysList.setLayoutManager(new GridLayoutManager(activity, 6));

            // Width of each cell in dp: the screen width minus 88 dp of margins, split over 6
            // columns. For example, a 400 dp screen gives (400 - 88) / 6 = 52 dp.
            int screenWidth = DimensionUtils.getScreenWidthDp();
            int cellWidth = (screenWidth - 48 - 40) / 6;

            // Rows are the days divided by 6, rounded up, with a minimum of one row. For example,
            // 38 days give 6 full rows plus 1 for the remainder of 2, which is 7 rows. No days at
            // all give 0 rows, which the check below raises to 1.
            int gridRows = (days.size() / 6);
            if (gridRows == 0 && days.size() % 6 == 0) {
                gridRows = 1;
            }
            if (days.size() % 6 > 0) {
                gridRows++;
            }

            ViewGroup.LayoutParams gridParams = daysList.getLayoutParams();
            // Each row is given 48 dp, so 7 rows make the grid 336 dp tall.
            gridParams.height = DimensionUtils.dpToPx(gridRows * 48);
            daysList.setLayoutParams(gridParams);

            daysList.setAdapter(new DayAdapter(activity, cellWidth));

            Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DayPickerSheet.this.dismiss();
                }
            });

            Button okButton = (Button) layout.findViewById(R.id.okButton);
            okButton.setClickable(true);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DayPickerSheet.this.confirmSelection();
                }
            });
        } catch (Exception ex) {
        }
    }

    public interface OnDaySelectedListener {
        void onDaySelected(int day);
    }

    /**
     * Inner class, so it reads the sheet's days and selectedDay directly and writes selectedDay
     * back when a cell is tapped.
     */
    private class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
        private Context context;
        private int cellWidth;

        public DayAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            } catch (Exception ex) {
            }
        }

        /**
         * Returns null when the list is empty or the position is out of range, because the
         * exception is swallowed.
         */
        public Integer getDay(int position) {
            try {
                if (days != null && days.size() != 0) {
                    return days.get(position);
                }
            } catch (Exception ex) {
            }

            return null;
        }

        @Override
        public void onBindViewHolder(DayAdapter.DayViewHolder holder, int position) {
            try {
                holder.bind(this.context, this.getDay(position), DayPickerSheet.this.selectedDay);
            } catch (Exception ex) {
            }
        }

        @Override
        public DayAdapter.DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_stats_selector_cell_view, parent, false);
            GridLayoutManager.LayoutParams layoutParams =
                    (GridLayoutManager.LayoutParams) root.getLayoutParams();
            // Forces each cell to the computed width, so six cells fill one grid row.
            layoutParams.width = DimensionUtils.dpToPx(this.cellWidth);
            root.setLayoutParams(layoutParams);
            return new DayAdapter.DayViewHolder(root);
        }

        @Override
        public int getItemCount() {
            return DayPickerSheet.this.days == null ? 0 : DayPickerSheet.this.days.size();
        }

        public class DayViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout container = null;
            private TextView label = null;

            public DayViewHolder(View itemView) {
                super(itemView);
                this.container = (RelativeLayout) itemView.findViewById(R.id.layoutContainer);
                this.label = (TextView) itemView.findViewById(R.id.labelTitle);
            }

            /**
             * Holders are recycled, so any highlight and click handler left from an earlier day
             * must be cleared before binding.
             */
            private void reset(Context context) {
                try {
                    this.container.setClickable(false);
                    this.container.setOnClickListener(null);
                    this.label.setText("");
                    this.setHighlight(context, false);
                } catch (Exception ex) {
                }
            }

            private void setHighlight(Context context, boolean highlight) {
                try {
                    if (highlight) {
                        this.container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        this.label.setTextColor(ContextCompat.getColor(context, R.color.white));
                    } else {
                        this.container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        this.label.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                    }
                } catch (Exception ex) {
                }
            }

            /**
             * Shows the label as the day followed by "a", e.g. 12 becomes "12a", and highlights
             * the cell if it is the current selection.
             */
            public void bind(Context context, final Integer day, int selectedDay) {
                try {
                    this.reset(context);
                    this.label.setText(String.format("%da", day));

                    // Unboxes day for the comparison; a null day throws here, and the catch then
                    // leaves the cell in its reset state.
                    if (day == selectedDay) {
                        this.setHighlight(context, true);
                    }

                    this.container.setClickable(true);
                    this.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Redrawing every cell clears the old highlight and sets the new one
                            // in a single pass.
                            DayPickerSheet.this.selectedDay = day;
                            DayAdapter.this.notifyDataSetChanged();
                        }
                    });
                } catch (Exception ex) {
                }
            }
        }
    }
}
