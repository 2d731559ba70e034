/*
 * Bottom-sheet grid for choosing a season from a list of start years. show stores the current
 * season, puts a new sheet view into the activity's bottomsheet layout and sizes a four-column
 * grid. Tapping a cell only changes selectedSeason and redraws the grid. The choice reaches
 * SeasonSelectionListener only when OK calls confirm, and Cancel closes the sheet without telling
 * it. The inner adapter and view holders read seasons and selectedSeason straight from the picker,
 * so they all share that state.
 */
package com.torverex.fantamaster.newmarks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class SeasonPicker {

    private AppCompatActivity activity = null;
    /**
     * Set by the caller before OK is pressed. If it is null, confirm only closes the sheet.
     */
    public SeasonSelectionListener listener = null;

    private BottomSheetLayout sheet = null;
    private List<Integer> seasons = null;
    private int selectedSeason;

    /**
     * With a null activity, seasons stays null and show then quietly does nothing. Otherwise the
     * entries are copied into a new list, so later changes to the caller's list do not reach the
     * grid.
     */
    public SeasonPicker(AppCompatActivity activity, List<Integer> seasons) {
        this.activity = activity;
        if (activity == null)
            return;

        try {
            this.seasons = new ArrayList<>();
            if (seasons != null)
                this.seasons.addAll(seasons);
        }
        catch (Exception ignored) {}
    }

    /**
     * Reports the last tapped season, or the one passed to show if no cell was tapped. The finally
     * block closes the sheet even if the listener throws.
     */
    private void confirm() {
        try {
            if (listener != null) {
                this.listener.onSeasonSelected(selectedSeason);
            }
        }
        catch (Exception ignored) {}
        finally {
            this.dismissSheet();
        }
    }

    public void dismissSheet() {
        try {
            if (this.sheet != null) {
                sheet.dismissSheet();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Each call builds a new sheet view and adapter, replacing whatever a previous call showed.
     */
    public void show(int selectedSeason) {
        try {
            this.selectedSeason = selectedSeason;

            // Needs a BottomSheetLayout with id bottomsheet in the activity's layout. Without it,
            // the exception that follows ends show with nothing shown.
            this.sheet = activity.findViewById(R.id.bottomsheet);
            View view = LayoutInflater.from(activity).inflate(R.layout.new_marks_source_picker_layout, this.sheet, false);
            sheet.showWithSheetView(view);

            TextView title = view.findViewById(R.id.labelTitle);
            title.setText("Stagione");

            RecyclerView list = view.findViewById(R.id.sourcesList);
            list.setHasFixedSize(true);
            final int columns = 4;
            GridLayoutManager layoutManager = new GridLayoutManager(activity, columns);
            list.setLayoutManager(layoutManager);


            // calculate cell width
            int padding = 24;
            int margin = 8;
            int screenWidth = DimensionUtils.getScreenWidthDp();
            // Widths are in dp, and the adapter converts them to pixels. For example, a 360dp
            // screen gives (360 - 48 - 24) / 4 = 72dp per cell.
            int cellWidth = (screenWidth - (2 * padding) - ((columns - 1) * margin)) / columns;

            // Row count for the list height, at 48dp per row. Nine seasons give 9 / 4 = 2 rows
            // plus 1 for the remainder, so 3 rows. An empty list still gets one row.
            int items = seasons.size() / columns;
            if (items == 0) items = 1;
            if (seasons.size() % columns > 0) items++;

            ViewGroup.LayoutParams listLayoutParams = list.getLayoutParams();
            listLayoutParams.height = DimensionUtils.dpToPx(items * 48);
            list.setLayoutParams(listLayoutParams);

            SeasonAdapter adapter = new SeasonAdapter(activity, cellWidth);
            list.setAdapter(adapter);

            Button cancelButton = view.findViewById(R.id.cancelButton);
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissSheet();
                }
            });

            Button okButton = view.findViewById(R.id.okButton);
            okButton.setClickable(true);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirm();
                }
            });
        }
        catch (Exception ignored) {}
    }

    /**
     * Draws one cell per entry in the picker's seasons list and highlights the one equal to
     * selectedSeason when it is bound.
     */
    private class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder> {

        @Override
        public SeasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_stats_selector_cell_view, parent, false);

            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // cellWidth is in dp and is converted here. The cast relies on the parent being the
            // grid RecyclerView.
            layoutParams.width = DimensionUtils.dpToPx(cellWidth);
            view.setLayoutParams(layoutParams);

            return new SeasonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SeasonViewHolder holder, int position) {
            try {
                holder.bind(this.context, getItem(position), selectedSeason);
            }
            catch (Exception ignored) {}
        }

        @Override
        public int getItemCount() {
            return seasons == null ? 0 : seasons.size();
        }

        private Context context = null;
        private int cellWidth;

        public SeasonAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            } catch (Exception ignored) {}
        }

        /**
         * Returns null for an empty list or an out-of-range position. bind then stops inside its
         * try, leaving a blank cell that can't be clicked.
         */
        public Integer getItem(int position) {
            try {
                if (seasons != null && seasons.size() != 0)
                    return seasons.get(position);
            } catch (Exception ignored) {}

            return null;
        }

        public class SeasonViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;
            private TextView title = null;

            public SeasonViewHolder(@NonNull View itemView) {
                super(itemView);
                this.container = itemView.findViewById(R.id.layoutContainer);
                this.title = itemView.findViewById(R.id.labelTitle);
            }

            /**
             * Clears text, click handling and highlight, so a recycled cell keeps nothing from the
             * season it showed before.
             */
            private void reset(Context context) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    title.setText("");

                    applyStyle(context, false);
                }
                catch (Exception ignored) {}
            }

            private void applyStyle(Context context, boolean selected) {
                try {
                    if (selected) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        title.setTextColor(ContextCompat.getColor(context, R.color.white));
                    }
                    else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        title.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                    }
                }
                catch (Exception ignored) {}
            }

            public void bind(@NonNull Context context, Integer season, int selectedSeason) {
                try {
                    reset(context);

                    // Shows the start year with the last two digits of the next year, so 2023
                    // gives "2023/24".
                    String label = String.format("%d/%02d", season, season+1-2000);
                    title.setText(label);

                    if (season == selectedSeason)
                        applyStyle(context, true);

                    this.container.setClickable(true);
                    this.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SeasonPicker.this.selectedSeason = season;
                            // Rebinds every cell, which is how the cell that was highlighted
                            // before loses its style.
                            notifyDataSetChanged();
                        }
                    });
                }
                catch (Exception ignored) {}
            }
        }
    }

    /**
     * Receives the start year of the season that was confirmed.
     */
    public interface SeasonSelectionListener {

        void onSeasonSelected(int season);
    }
}
