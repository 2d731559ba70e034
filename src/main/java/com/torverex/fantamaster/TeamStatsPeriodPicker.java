/*
 * Lets the user choose one period filter from a two-column grid in a bottom sheet. The period list
 * is copied once at construction. show marks the given period as selected and builds the sheet.
 * Tapping a cell only moves the highlight by changing the shared selectedPeriod and redrawing the
 * grid. OK passes that period to the public listener and closes the sheet. Cancel just closes it.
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

public class TeamStatsPeriodPicker {

    public interface PeriodSelectedListener {
        void onPeriodSelected(PeriodFilter period);
    }
    public PeriodSelectedListener listener = null;

    private BottomSheetLayout bottomSheet = null;
    private AppCompatActivity activity = null;
    private List<PeriodFilter> periods = null;
    /**
     * Replaced by the argument of each show call. Later it is changed by cell taps and read by OK.
     */
    private PeriodFilter selectedPeriod = PeriodFilter.season;

    public TeamStatsPeriodPicker(AppCompatActivity activity, List<PeriodFilter> periods) {

        this.activity = activity;

        try {

            // A copy, so later changes to the caller's list do not change the grid. A null list
            // gives an empty grid.
            this.periods = new ArrayList<>();

            if (periods != null) {
                this.periods.addAll(periods);
            }

        }
        catch (Exception e) { }
    }

    /**
     * dismiss runs in finally, so the sheet closes even if the listener throws.
     */
    private void onOkClicked() {

        try {

            if (listener != null) {
                listener.onPeriodSelected(selectedPeriod);
            }

        }
        catch (Exception e) { }
        finally {
            dismiss();
        }

    }

    public void dismiss() {
        try {
            if (bottomSheet != null) {
                bottomSheet.dismissSheet();
            }
        }
        catch (Exception e) { }
    }

    public void show(PeriodFilter period) {

        try {

            selectedPeriod = period;

            bottomSheet = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
            // The sheet peeks at 320dp.
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(320));
            View sheetContentView = LayoutInflater.from(activity).inflate(R.layout.team_stats_new_filters_picker_layout, bottomSheet, false);
            bottomSheet.showWithSheetView(sheetContentView);

            TextView labelTitle = (TextView) sheetContentView.findViewById(R.id.labelTitle);
            labelTitle.setText("Periodo");

            // The cell width is in dp: screen width minus 48dp of margins, minus one 8dp gap
            // between the two columns, then halved. On a 360dp screen that gives (312 - 8) / 2 =
            // 152dp, converted to pixels in onCreateViewHolder.
            int maxWidth = DimensionUtils.getScreenWidthDp() - 48;
            int columns = 2;
            int cellWidth = (maxWidth - (columns - 1) * 8) / columns;

            RecyclerView rv = (RecyclerView) sheetContentView.findViewById(R.id.list);
            rv.setHasFixedSize(true);

            GridLayoutManager layoutManager = new GridLayoutManager(activity, columns);

            rv.setLayoutManager(layoutManager);

            // Rows are counted so the grid's height fits all cells at 48dp each. Five periods give
            // 5 / 2 = 2 rows plus one for the remainder, so 3 rows and 144dp. An empty list still
            // gets one 48dp row.
            int rows = periods.size() / columns;

            if (rows == 0) rows = 1;

            if ((periods.size() % columns) > 0) rows += 1;

            int heightPixels = DimensionUtils.dpToPx(rows * 48);

            ViewGroup.LayoutParams rvParams = rv.getLayoutParams();
            rvParams.height = heightPixels;
            // The height is fixed here, matching setHasFixedSize, so the grid does not resize as
            // cells bind.
            rv.setLayoutParams(rvParams);

            RecyclerView.Adapter adapter = new PeriodAdapter(activity, cellWidth);

            rv.setAdapter(adapter);

            Button buttonCancel = (Button) sheetContentView.findViewById(R.id.cancelButton);

            buttonCancel.setClickable(true);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            Button buttonOk = (Button) sheetContentView.findViewById(R.id.okButton);

            buttonOk.setClickable(true);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOkClicked();
                }
            });

        }
        catch (Exception e) { }
    }

    private class PeriodAdapter extends RecyclerView.Adapter<PeriodAdapter.PeriodViewHolder> {

        private Context context = null;
        private int cellWidth = 0;

        public PeriodAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            }
            catch (Exception e) { }
        }

        /**
         * Returns null for an empty list or an index out of range, since the exception is
         * swallowed.
         */
        public PeriodFilter getPeriod(int position) {
            try {

                if (periods == null || periods.size() == 0) return null;

                return periods.get(position);

            }
            catch (Exception e) { }

            return null;
        }

        @Override
        public void onBindViewHolder(PeriodViewHolder holder, int position) {

            try {
                // Passes the current selectedPeriod, so each rebind after a tap shows the new
                // highlight.
                holder.bind(context, getPeriod(position), selectedPeriod);
            }
            catch (Exception e) { }

        }

        @Override
        public PeriodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_stats_selector_cell_view, parent, false);

            // A RecyclerView using a GridLayoutManager gives inflated children the manager's
            // LayoutParams, so the cast holds. Every cell gets the same fixed width.
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
            layoutParams.width = DimensionUtils.dpToPx(cellWidth);
            itemView.setLayoutParams(layoutParams);

            return new PeriodViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            if (periods == null) return 0;
            return periods.size();
        }

        public class PeriodViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout container = null;
            private TextView titleView = null;

            public PeriodViewHolder(View itemView) {

                super(itemView);
                container = (RelativeLayout) itemView.findViewById(R.id.layoutContainer);
                titleView = (TextView) itemView.findViewById(R.id.labelTitle);

            }

            /**
             * Holders are recycled, so the old click handler, text and highlight are cleared
             * before each bind.
             */
            private void reset(Context context) {
                try {

                    container.setClickable(false);
                    container.setOnClickListener(null);
                    titleView.setText("");

                    setSelectedStyle(context, false);

                }
                catch (Exception e) { }
            }

            private void setSelectedStyle(Context context, boolean status) {
                try {

                    if (status) {

                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        titleView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    }
                    else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        titleView.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                    }

                }
                catch (Exception e) { }
            }

            public void bind(Context context, PeriodFilter period, PeriodFilter selected) {

                try {

                    reset(context);
                    // A null period throws here. The cell then stays blank, unhighlighted and
                    // unclickable from reset.
                    titleView.setText(period.toString());

                    // Periods are compared by reference, not with equals.
                    if (selected != null && period == selected) {
                        setSelectedStyle(context, true);
                    }

                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Changes only the local selection. The listener hears of it only when
                            // OK is pressed. Redrawing every cell moves the highlight off the old
                            // cell.
                            selectedPeriod = period;
                            notifyDataSetChanged();
                        }
                    });

                }
                catch (Exception e) { }
            }

        }

    }

}
