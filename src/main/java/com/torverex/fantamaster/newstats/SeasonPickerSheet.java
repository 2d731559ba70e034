/*
 * Shows a single-choice grid of season labels in the activity's bottom sheet and reports the
 * chosen season as an int. show stores the preselected season as its decimal text, and cells match
 * that text by substring. A tap replaces the stored text with the tapped cell's full label and
 * redraws the grid. On OK, confirm parses the first four characters of that text into the number
 * handed to the listener, and then the sheet closes.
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

public class SeasonPickerSheet {

    public interface SeasonSelectionListener {
        void onSeasonSelected(int season);
    }

    /**
     * Set by the caller before OK is tapped; if it is null, confirming only dismisses the sheet.
     */
    public SeasonSelectionListener listener = null;

    private AppCompatActivity activity = null;
    private BottomSheetLayout bottomSheet = null;

    private List<String> seasons = null;
    /**
     * Holds either the digits of the int passed to show or, after a tap, the whole label of the
     * tapped cell; confirm reads whichever is current.
     */
    private String selectedSeason = "";

    public SeasonPickerSheet(AppCompatActivity a, List<String> s) {
        activity = a;

        // Without an activity, seasons is left null and a later show stops at its first lookup, so
        // nothing is displayed.
        if (activity == null) return;

        try {
            seasons = new ArrayList<>();
            if (s != null) seasons.addAll(s);
        } catch (Exception ignored) { }
    }

    /**
     * Only the first four characters are parsed, so a label such as 2023-24 yields 2023. A blank
     * selection, a label shorter than four characters or a non-numeric prefix skips the listener.
     * The finally block still dismisses the sheet in those cases, including after the early
     * return.
     */
    private void confirm() {
        try {
            if (selectedSeason == null || selectedSeason.isEmpty()) return;
            if (listener != null) {
                Integer seasonToReturn = Integer.valueOf(selectedSeason.substring(0, 4));
                if(seasonToReturn != null) {
                    listener.onSeasonSelected(seasonToReturn);
                }
            }
        } catch (Exception ignored) { }
        finally { dismiss(); }
    }

    public void dismiss() {
        try {
            if (bottomSheet != null) bottomSheet.dismissSheet();
        } catch (Exception ignored) { }
    }

    /**
     * The int becomes its decimal text here, so 2023 is stored as the string 2023 and compared
     * against labels in bind.
     */
    public void show(int season) {
        try {
            selectedSeason = String.valueOf(season);

            bottomSheet = activity.findViewById(R.id.bottomsheet);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.new_stats_detail_season_picker_layout, bottomSheet, false);

            bottomSheet.showWithSheetView(view);

            RecyclerView seasonList = (RecyclerView)view.findViewById(R.id.rolesList);
            seasonList.setHasFixedSize(true);
            // Four fixed columns. Each cell gets (width-24)/4 dp, which is 72dp on a 360dp screen
            // (width 312).
            GridLayoutManager gridLayout = new GridLayoutManager(activity, 4);
            seasonList.setLayoutManager(gridLayout);

            int width = DimensionUtils.getScreenWidthDp()-48; // padding
            int cellSize = (width-24)/4;

            // The height is 48dp per row. For example, 10 seasons give 2 full rows plus one for
            // the remainder of 2, which is 144dp.
            int rowsCount = seasons.size()/4;
            if (rowsCount == 0) rowsCount = 1;
            if ((seasons.size() % 4) > 0) rowsCount = rowsCount+1;

            ViewGroup.LayoutParams newParams = seasonList.getLayoutParams();
            newParams.height = DimensionUtils.dpToPx(rowsCount*48);
            seasonList.setLayoutParams(newParams);

            // The layout manager is set before the adapter is attached, so cells inflated against
            // the list receive the grid params that onCreateViewHolder casts.
            SeasonAdapter seasonAdapter = new SeasonAdapter(activity, cellSize);
            seasonList.setAdapter(seasonAdapter);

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

    private class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder> {

        private Context context = null;
        private int cellSize = -1;

        public SeasonAdapter(Context c, int size) {
            try {
                context = c;
                cellSize = size;
            } catch (Exception ignored) { }
        }

        /**
         * Returns null for an empty list, and also for an out-of-range position, whose exception
         * is swallowed.
         */
        public String getSeason(int position) {
            try {
                return (seasons == null || seasons.size() == 0) ? null : seasons.get(position);
            } catch (Exception e) { }
            return null;
        }

        @Override
        public void onBindViewHolder(SeasonViewHolder holder, int position) {
            try {
                holder.bind(context, getSeason(position), selectedSeason);
            } catch (Exception ignored) { }
        }

        @Override
        public SeasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            // Inflating with the RecyclerView as parent lets its GridLayoutManager supply
            // GridLayoutManager.LayoutParams, so this cast holds. Only the width is forced to
            // cellSize; the height comes from the layout file.
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams)view.getLayoutParams();
            layoutParams.width = DimensionUtils.dpToPx(cellSize);
            view.setLayoutParams(layoutParams);
            return new SeasonViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return seasons == null ? 0 : seasons.size();
        }

        public class SeasonViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;
            private TextView titleLabel = null;

            public SeasonViewHolder(View view) {
                super(view);
                container = (RelativeLayout)view.findViewById(R.id.layoutContainer);
                titleLabel = (TextView)view.findViewById(R.id.labelTitle);
            }

            private void resetCell(Context c) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    titleLabel.setText("");
                    setSelectedStyle(c, false);
                } catch (Exception ignored) { }
            }

            private void setSelectedStyle(Context c, boolean selected) {
                try {
                    if (selected) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        titleLabel.setTextColor(ContextCompat.getColor(c, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        titleLabel.setTextColor(ContextCompat.getColor(c, R.color.darktext));
                    }
                } catch (Exception ignored) { }
            }

            /**
             * resetCell first clears the recycled holder's text, listener and highlight. The
             * highlight uses contains, so every label holding the stored text lights up until a
             * tap stores one exact label. If the label is null, contains throws, and that cell
             * stays blank and not clickable.
             */
            public void bind(Context c, String season, String preselected) {
                try {
                    resetCell(c);

                    titleLabel.setText(season);

                    if (preselected != null && season.contains(preselected)) {
                        setSelectedStyle(c, true);
                    }

                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stores the full label, which confirm later trims to its first four
                            // characters.
                            selectedSeason = season;
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception ignored) { }
            }
        }
    }
}
