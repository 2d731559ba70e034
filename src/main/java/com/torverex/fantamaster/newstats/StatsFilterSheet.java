/*
 * Shows a bottom sheet where the user picks six statistics filters (year, period, source, sort
 * order, stat column and played-percentage cap) and reports the picks through FilterListener. The
 * constructor copies the option lists. show() seeds the working selection, puts a fresh sheet view
 * into the activity's BottomSheetLayout and builds one grid RecyclerView per option list, each
 * sized from the screen width and the item count. Six inner adapters read the outer option lists
 * and write the outer selected fields when a cell is tapped, then rebind so the tapped cell is
 * highlighted. OK passes all six values to the listener and dismisses the sheet, while Cancel only
 * dismisses it; most methods swallow exceptions instead of propagating them.
 */
package com.torverex.fantamaster.newstats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the option lists and the working selection that show() and the six inner adapters share.
 * The same instance can be shown again, and each show() call builds a new sheet view and new
 * adapters over the same fields.
 */
public class StatsFilterSheet {

    /**
     * Receives the six chosen values when OK is tapped; while it is null, OK only dismisses the
     * sheet. applySelection reads it at tap time, so the caller may assign it at any point before
     * that.
     */
    public StatsFilterSheet.FilterListener listener = null;

    private AppCompatActivity activity = null;

    /**
     * Assigned on each show() from the activity layout; until then dismissSheet does nothing.
     */
    private BottomSheetLayout bottomSheet = null;

    /**
     * The option lists behind the grids. The constructor fills fresh ArrayLists from the caller's
     * lists, so adding to or removing from the caller's lists later does not change what the sheet
     * offers.
     */
    private List<String> years = null;

    private List<PeriodFilter> periods = null;

    private List<NewsSource> sources = null;

    private List<SortOrder> sorts = null;

    private List<StatColumn> criteria = null;

    private List<PlayedPercentage> caps = null;

    /**
     * The working selection. show() overwrites year, period and source on every call, but sort,
     * criteria and cap only when the argument is non-null. Those three therefore keep the defaults
     * below or the last value tapped, even in a sheet that was cancelled.
     */
    private String  selectedYear = "";

    private PeriodFilter selectedPeriod = PeriodFilter.season;

    private StatColumn selectedCriteria = StatColumn.fm;

    private SortOrder selectedSort = SortOrder.desc;

    private PlayedPercentage selectedCap = PlayedPercentage.all;

    /**
     * Holds a NewsSource's toString() value rather than its display name; SourceAdapter compares
     * against it ignoring case.
     */
    private String selectedSource = "";

    /**
     * Copies each option list into a new ArrayList and treats a null list as empty. When activity
     * is null it returns before creating any list, so all six list fields stay null; every
     * adapter's getItem and getItemCount checks for that.
     */
    public StatsFilterSheet(AppCompatActivity activity, List<String> years, List<PeriodFilter> periods, List<NewsSource> sources, List<SortOrder> sorts, List<StatColumn> criteria, List<PlayedPercentage> caps) {
        this.activity = activity;
        try {
            if (this.activity == null) {
                return;
            }

            this.years = new ArrayList<>();
            if (years != null) {
                this.years.addAll(years);
            }

            this.periods = new ArrayList<>();
            if (periods != null) {
                this.periods.addAll(periods);
            }

            this.sources = new ArrayList<>();
            if (sources != null) {
                this.sources.addAll(sources);
            }

            this.sorts = new ArrayList<>();
            if (sorts != null) {
                this.sorts.addAll(sorts);
            }

            this.criteria = new ArrayList<>();
            if (criteria != null) {
                this.criteria.addAll(criteria);
            }

            this.caps = new ArrayList<>();
            if (caps != null) {
                this.caps.addAll(caps);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Sends the whole working selection in one callback. The finally block dismisses the sheet
     * even when there is no listener or the listener throws, so OK always closes the sheet.
     */
    private void applySelection() {
        try {
            if (this.listener != null) {
                this.listener.onSelectionChanged(selectedPeriod, selectedCriteria, selectedSort, selectedSource, selectedYear, selectedCap);
            }
        } catch (Exception ignored) { } finally {
            dismissSheet();
        }
    }

    /**
     * Does nothing until show() has found the bottom sheet. Cancel, applySelection and the owner
     * of this object all call it.
     */
    public void dismissSheet() {
        try {
            if (this.bottomSheet != null) {
                this.bottomSheet.dismissSheet();
            }
        } catch (Exception ignored) { }
    }

    /**
     * Stores year, period and source exactly as given, including null. A null period or source
     * then highlights no cell and reaches the listener as null. After that it builds the sheet;
     * any exception along the way is caught and ends the method, leaving the sheet unshown or with
     * only some grids filled.
     */
    public void show(String year, PeriodFilter period, String source, SortOrder sort, StatColumn criteria, PlayedPercentage cap) {
        try {
            selectedYear = year;
            selectedPeriod = period;
            selectedSource = source;

            if (sort != null) {
                selectedSort = sort;
            }
            if (criteria != null) {
                selectedCriteria = criteria;
            }
            if (cap != null) {
                selectedCap = cap;
            }

            // The activity layout needs a BottomSheetLayout with id bottomsheet. Without it this
            // returns null, the next call throws, and show() ends with nothing displayed.
            this.bottomSheet = activity.findViewById(R.id.bottomsheet);
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(600));

            LayoutInflater inflater = LayoutInflater.from(this.activity);
            // Inflated with the bottom sheet as parent only to get layout parameters (attach is
            // false); showWithSheetView attaches it. The grids below are found inside this new
            // view, so each show() call discards the previous view and its adapters.
            View sheetView = inflater.inflate(R.layout.new_stats_filters_picker_layout, this.bottomSheet, false);
            bottomSheet.showWithSheetView(sheetView);

            // Widths are in dp: the screen width minus 48. Each grid then subtracts 8 for every
            // gap between its columns (8 for two columns, 16 for three, 24 for four) before
            // dividing by the column count. For a 360-dp screen, sheetWidth is 312 and the
            // two-column itemWidth is 304.
            int sheetWidth = DimensionUtils.getScreenWidthDp() - 48;

            int itemWidth = sheetWidth - 8;

            RecyclerView periodsList = sheetView.findViewById(R.id.periodsList);
            // Fixed size suits these grids because their height is set explicitly below and does
            // not follow the adapter's contents.
            periodsList.setHasFixedSize(true);
            periodsList.setLayoutManager(new GridLayoutManager(activity, 2));

            // Two-column example for the 360-dp screen: 304 / 2 gives 152-dp cells.
            int cellWidth = itemWidth / 2;

            // Rows are the item count divided by the columns, rounded up for a remainder. For five
            // periods, 5 / 2 is 2, the remainder 1 adds a row, and 3 rows times 48 gives 144 dp.
            // An empty list still reserves one 48-dp row.
            int rows = periods.size() / 2;
            if (rows == 0) { rows = 1; }

            if (periods.size() % 2 > 0) {
                rows += 1;
            }

            ViewGroup.LayoutParams params = periodsList.getLayoutParams();
            // The height is set explicitly as rows of 48 dp each, passed through
            // DimensionUtils.dpToPx like every size in this method.
            params.height = DimensionUtils.dpToPx(rows * 48);
            periodsList.setLayoutParams(params);

            // The cell width goes to the adapter, which applies it to each cell view it creates.
            periodsList.setAdapter(new PeriodAdapter(activity, cellWidth));

            // Four-column grid: 312 minus 24 gives 288, and 288 / 4 gives 72-dp cells.
            itemWidth = sheetWidth - 24;

            RecyclerView capsList = sheetView.findViewById(R.id.capsList);
            capsList.setHasFixedSize(true);
            capsList.setLayoutManager(new GridLayoutManager(activity, 4));

            cellWidth = itemWidth / 4;

            // For six caps, 6 / 4 is 1 and the remainder 2 adds a row, giving 2 rows and 96 dp.
            rows = this.caps.size() / 4;
            if (rows == 0) { rows = 1; }

            if (this.caps.size() % 4 > 0) {
                rows += 1;
            }

            params = capsList.getLayoutParams();
            params.height = DimensionUtils.dpToPx(rows * 48);
            capsList.setLayoutParams(params);

            capsList.setAdapter(new CapAdapter(activity, cellWidth));

            // Three-column grid: 312 minus 16 gives 296, and integer division makes 296 / 3 equal
            // 98, so 2 dp are left unused.
            itemWidth = sheetWidth - 16;

            RecyclerView criteriaList = sheetView.findViewById(R.id.criteriaList);
            criteriaList.setHasFixedSize(true);
            criteriaList.setLayoutManager(new GridLayoutManager(activity, 3));

            cellWidth = itemWidth / 3;

            rows = this.criteria.size() / 3;
            if (rows == 0) { rows = 1; }

            if (this.criteria.size() % 3 > 0) {
                rows += 1;
            }

            params = criteriaList.getLayoutParams();
            params.height = DimensionUtils.dpToPx(rows * 48);
            criteriaList.setLayoutParams(params);

            criteriaList.setAdapter(new CriteriaAdapter(activity, cellWidth));

            // This block does not reassign itemWidth. It depends on the value sheetWidth - 16 set
            // by the criteria block, so moving this block or changing that arithmetic also changes
            // the source cell widths.
            RecyclerView marketList = sheetView.findViewById(R.id.sourcesList);
            marketList.setHasFixedSize(true);
            marketList.setLayoutManager(new GridLayoutManager(activity, 3));

            cellWidth = itemWidth / 3;

            rows = this.sources.size() / 3;
            if (rows == 0) { rows = 1; }

            if (this.sources.size() % 3 > 0) {
                rows += 1;
            }

            params = marketList.getLayoutParams();
            params.height = DimensionUtils.dpToPx(rows * 48);
            marketList.setLayoutParams(params);

            marketList.setAdapter(new SourceAdapter(activity, cellWidth));

            // Two columns again, with the same arithmetic as the period grid.
            itemWidth = sheetWidth - 8;

            RecyclerView sortsList = sheetView.findViewById(R.id.ascDescList);
            sortsList.setHasFixedSize(true);
            sortsList.setLayoutManager(new GridLayoutManager(activity, 2));

            cellWidth = itemWidth / 2;

            rows = this.sorts.size() / 2;
            if (rows == 0) { rows = 1; }

            if (this.sorts.size() % 2 > 0) {
                rows += 1;
            }

            params = sortsList.getLayoutParams();
            params.height = DimensionUtils.dpToPx(rows * 48);
            sortsList.setLayoutParams(params);

            sortsList.setAdapter(new SortAdapter(activity, cellWidth));

            // Four columns again, with the same arithmetic as the cap grid.
            itemWidth = sheetWidth - 24;

            RecyclerView yearsList = sheetView.findViewById(R.id.yearsList);
            yearsList.setHasFixedSize(true);
            yearsList.setLayoutManager(new GridLayoutManager(activity, 4));

            cellWidth = itemWidth / 4;

            rows = this.years.size() / 4;
            if (rows == 0) { rows = 1; }

            if (this.years.size() % 4 > 0) {
                rows += 1;
            }

            params = yearsList.getLayoutParams();
            params.height = DimensionUtils.dpToPx(rows * 48);
            yearsList.setLayoutParams(params);

            yearsList.setAdapter(new YearAdapter(activity, cellWidth));

            // Cancel closes the sheet without calling the listener. Values tapped before it stay
            // in the selected fields.
            Button cancel = sheetView.findViewById(R.id.cancelButton);
            cancel.setClickable(true);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissSheet();
                }
            });

            // OK is the only path that sends the selection to the listener.
            Button ok = sheetView.findViewById(R.id.okButton);
            ok.setClickable(true);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applySelection();
                }
            });

        } catch (Exception ignored) { }
    }


    /*************/
    /** PERIOD **/
    /***********/

    private class PeriodAdapter extends RecyclerView.Adapter<PeriodAdapter.PeriodHolder> {

        /**
         * context is used only for colour lookups in bind; cellWidth, in dp, becomes the width of
         * every cell this adapter creates.
         */
        private Context context = null;
        private int cellWidth = 0;

        public PeriodAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            } catch (Exception ignored) {}
        }

        /**
         * Caches the container and label of a new_stats_selector_cell_view cell. The container
         * carries both the highlight background and the click handler.
         */
        public class PeriodHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;

            private TextView label = null;

            public PeriodHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layoutContainer);
                label = itemView.findViewById(R.id.labelTitle);
            }

            /**
             * RecyclerView reuses holders, so the text, the click listener and the highlight are
             * cleared before each bind. Without this, a reused cell could keep an earlier period's
             * highlight or click action.
             */
            private void reset(Context context) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    label.setText("");
                    setHighlighted(context, false);
                } catch (Exception ignored) { }
            }

            /**
             * Each branch sets both the background and the text colour, so either state fully
             * replaces the other on a reused cell.
             */
            private void setHighlighted(Context context, boolean highlighted) {
                try {
                    if (highlighted) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.darktext));
                    }
                } catch (Exception ignored) { }
            }

            /**
             * Resets, then labels the cell with the enum's toString and highlights it by identity,
             * since both values are enum constants. A null p from getItem throws at toString; the
             * exception is caught, leaving the cell blank and not clickable.
             */
            public void bind(Context context, final PeriodFilter p, PeriodFilter selected) {
                try {
                    reset(context);

                    label.setText(p.toString());

                    if (selected != null) {
                        if (p == selected) {
                            setHighlighted(context, true);
                        }
                    }

                    this.container.setClickable(true);
                    this.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Writes the outer field, not holder state. notifyDataSetChanged
                            // rebinds every cell, which clears the old highlight and shows the new
                            // one. The listener hears nothing until OK.
                            selectedPeriod = p;
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception ignored) { }
            }
        }

        /**
         * Returns null for an empty or null list, and also for an out-of-range position through
         * the catch.
         */
        public PeriodFilter getItem(int position) {
            try {
                if (periods == null || periods.size() == 0) { return null; }
                return periods.get(position);
            } catch (Exception ignored) { return null; }
        }

        @Override
        public void onBindViewHolder(@NonNull PeriodHolder holder, int position) {
            try {
                // Reads selectedPeriod at bind time, so every rebind after a tap reflects the
                // latest choice.
                holder.bind(this.context, getItem(position), selectedPeriod);
            } catch (Exception ignored) { }
        }

        @NonNull
        @Override
        public PeriodHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with the RecyclerView as parent, so the layout params come from its
            // GridLayoutManager, which the cast relies on. Only the width is overridden; the
            // height comes from the cell layout.
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            final ViewGroup.MarginLayoutParams itemLayoutParams = (GridLayoutManager.LayoutParams) cellView.getLayoutParams();
            itemLayoutParams.width = DimensionUtils.dpToPx(this.cellWidth);
            cellView.setLayoutParams(itemLayoutParams);
            return new PeriodHolder(cellView);
        }

        @Override
        public int getItemCount() {
            // Reports zero items when the constructor left the list null.
            return periods == null ? 0 : periods.size();
        }
    }


    /*************/
    /** SOURCE **/
    /***********/

    private class SourceAdapter extends RecyclerView.Adapter<SourceAdapter.SourceHolder> {

        /**
         * Same role as in the other adapters: colour lookups and the dp width applied to each new
         * cell.
         */
        private Context context = null;
        private int cellWidth = 0;

        public SourceAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            } catch (Exception ignored) {}
        }

        public class SourceHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;

            private TextView label = null;

            public SourceHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layoutContainer);
                label = itemView.findViewById(R.id.labelTitle);
            }

            private void reset(Context context) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    label.setText("");
                    setHighlighted(context, false);
                } catch (Exception ignored) { }
            }

            private void setHighlighted(Context context, boolean highlighted) {
                try {
                    if (highlighted) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.darktext));
                    }
                } catch (Exception ignored) { }
            }

            /**
             * Shows getDisplayName() but matches and stores toString(), ignoring case, so
             * selectedSource must hold a toString() value for a cell to light up. A null selected
             * highlights nothing.
             */
            public void bind(Context context, final NewsSource source, String selected) {
                try {
                    reset(context);

                    label.setText(source.getDisplayName());

                    if (selected != null) {
                        if (source.toString().equalsIgnoreCase(selected)) {
                            setHighlighted(context, true);
                        }
                    }

                    this.container.setClickable(true);
                    this.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stores the toString() form, the same form bind compares against, so
                            // the tapped cell is highlighted after the rebind.
                            selectedSource = source.toString();
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception ignored) { }
            }
        }

        public NewsSource getItem(int position) {
            try {
                // Returns null for an empty list or an out-of-range position; bind then fails on
                // the null and leaves the cell blank.
                if (sources == null || sources.size() == 0) { return null; }
                return sources.get(position);
            } catch (Exception ignored) { return null; }
        }

        @Override
        public void onBindViewHolder(@NonNull SourceHolder holder, int position) {
            try {
                // Passes the outer selectedSource string as it is at bind time.
                holder.bind(this.context, getItem(position), selectedSource);
            } catch (Exception ignored) { }
        }

        @NonNull
        @Override
        public SourceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The same cell layout and width rule as the other grids.
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            final ViewGroup.MarginLayoutParams itemLayoutParams = (GridLayoutManager.LayoutParams) cellView.getLayoutParams();
            itemLayoutParams.width = DimensionUtils.dpToPx(this.cellWidth);
            cellView.setLayoutParams(itemLayoutParams);
            return new SourceHolder(cellView);
        }

        @Override
        public int getItemCount() {
            // Reports zero items when the sources list was never created.
            return sources == null ? 0 : sources.size();
        }
    }


    /**********/
    /** SORT **/
    /********/

    private class SortAdapter extends RecyclerView.Adapter<SortAdapter.SortHolder> {

        private Context context = null;
        private int cellWidth = 0;

        public SortAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            } catch (Exception ignored) {}
        }

        public class SortHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;

            private TextView label = null;

            public SortHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layoutContainer);
                label = itemView.findViewById(R.id.labelTitle);
            }

            private void reset(Context context) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    label.setText("");
                    setHighlighted(context, false);
                } catch (Exception ignored) { }
            }

            private void setHighlighted(Context context, boolean highlighted) {
                try {
                    if (highlighted) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.darktext));
                    }
                } catch (Exception ignored) { }
            }

            /**
             * Resets, then labels the cell with the enum's toString and highlights it by identity
             * against selectedSort, which show() never sets to null.
             */
            public void bind(Context context, final SortOrder s, SortOrder selected) {
                try {
                    reset(context);

                    label.setText(s.toString());

                    if (selected != null) {
                        if (s == selected) {
                            setHighlighted(context, true);
                        }
                    }

                    this.container.setClickable(true);
                    this.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Updates the shared sort choice and rebinds the grid so exactly the
                            // tapped order is highlighted.
                            selectedSort = s;
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception ignored) { }
            }
        }

        /**
         * Returns null for an empty list or a bad position, which leaves that cell blank.
         */
        public SortOrder getItem(int position) {
            try {
                if (sorts == null || sorts.size() == 0) { return null; }
                return sorts.get(position);
            } catch (Exception ignored) { return null; }
        }

        @Override
        public void onBindViewHolder(@NonNull SortHolder holder, int position) {
            try {
                // Reads selectedSort at bind time.
                holder.bind(this.context, getItem(position), selectedSort);
            } catch (Exception ignored) { }
        }

        @NonNull
        @Override
        public SortHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            final ViewGroup.MarginLayoutParams itemLayoutParams = (GridLayoutManager.LayoutParams) cellView.getLayoutParams();
            itemLayoutParams.width = DimensionUtils.dpToPx(this.cellWidth);
            cellView.setLayoutParams(itemLayoutParams);
            return new SortHolder(cellView);
        }

        @Override
        public int getItemCount() {
            // Zero when the list is null.
            return sorts == null ? 0 : sorts.size();
        }
    }


    /**************/
    /** CRITERIA **/
    /************/

    private class CriteriaAdapter extends RecyclerView.Adapter<CriteriaAdapter.CriteriaHolder> {

        private Context context = null;
        private int cellWidth = 0;

        public CriteriaAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            } catch (Exception ignored) {}
        }

        public class CriteriaHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;

            private TextView label = null;

            public CriteriaHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layoutContainer);
                label = itemView.findViewById(R.id.labelTitle);
            }

            private void reset(Context context) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    label.setText("");
                    setHighlighted(context, false);
                } catch (Exception ignored) { }
            }

            private void setHighlighted(Context context, boolean highlighted) {
                try {
                    if (highlighted) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.darktext));
                    }
                } catch (Exception ignored) { }
            }

            /**
             * Resets, then labels the cell with the enum's toString and highlights it by identity
             * against selectedCriteria, which starts as StatColumn.fm and is never set to null.
             */
            public void bind(Context context, final StatColumn c, StatColumn selected) {
                try {
                    reset(context);

                    label.setText(c.toString());

                    if (selected != null) {
                        if (c == selected) {
                            setHighlighted(context, true);
                        }
                    }

                    this.container.setClickable(true);
                    this.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stores the tapped column in the outer field and redraws every cell
                            // of this grid.
                            selectedCriteria = c;
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception ignored) { }
            }
        }

        /**
         * Returns null for an empty list or an out-of-range position.
         */
        public StatColumn getItem(int position) {
            try {
                if (criteria == null || criteria.size() == 0) { return null; }
                return criteria.get(position);
            } catch (Exception ignored) { return null; }
        }

        @Override
        public void onBindViewHolder(@NonNull CriteriaHolder holder, int position) {
            try {
                // Reads selectedCriteria at bind time.
                holder.bind(this.context, getItem(position), selectedCriteria);
            } catch (Exception ignored) { }
        }

        @NonNull
        @Override
        public CriteriaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            final ViewGroup.MarginLayoutParams itemLayoutParams = (GridLayoutManager.LayoutParams) cellView.getLayoutParams();
            itemLayoutParams.width = DimensionUtils.dpToPx(this.cellWidth);
            cellView.setLayoutParams(itemLayoutParams);
            return new CriteriaHolder(cellView);
        }

        @Override
        public int getItemCount() {
            // Zero when the list is null.
            return criteria == null ? 0 : criteria.size();
        }
    }


    /***********/
    /** YEARS **/
    /*********/

    private class YearAdapter extends RecyclerView.Adapter<YearAdapter.YearHolder> {

        private Context context = null;
        private int cellWidth = 0;

        public YearAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            } catch (Exception ignored) {}
        }

        public class YearHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;

            private TextView label = null;

            public YearHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layoutContainer);
                label = itemView.findViewById(R.id.labelTitle);
            }

            private void reset(Context context) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    label.setText("");
                    setHighlighted(context, false);
                } catch (Exception ignored) { }
            }

            private void setHighlighted(Context context, boolean highlighted) {
                try {
                    if (highlighted) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.darktext));
                    }
                } catch (Exception ignored) { }
            }

            /**
             * Highlights when the year text contains the selected string, a substring test rather
             * than equality. More than one cell can light up when one label contains another. A
             * tap stores the full label of that cell.
             */
            public void bind(Context context, final String year, String selected) {
                try {
                    reset(context);

                    label.setText(year);

                    if (selected != null) {
                        if (year.contains(selected)) {
                            setHighlighted(context, true);
                        }
                    }

                    this.container.setClickable(true);
                    this.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stores the exact label, which the contains test in bind then
                            // matches.
                            selectedYear = year;
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception ignored) { }
            }
        }

        /**
         * Returns null for an empty list or an out-of-range position; setText(null) then shows an
         * empty label.
         */
        public String getItem(int position) {
            try {
                if (years == null || years.size() == 0) { return null; }
                return years.get(position);
            } catch (Exception ignored) { return null; }
        }

        @Override
        public void onBindViewHolder(@NonNull YearHolder holder, int position) {
            try {
                // Reads selectedYear at bind time; a null year passed to show() skips the
                // highlight test entirely.
                holder.bind(this.context, getItem(position), selectedYear);
            } catch (Exception ignored) { }
        }

        @NonNull
        @Override
        public YearHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            final ViewGroup.MarginLayoutParams itemLayoutParams = (GridLayoutManager.LayoutParams) cellView.getLayoutParams();
            itemLayoutParams.width = DimensionUtils.dpToPx(this.cellWidth);
            cellView.setLayoutParams(itemLayoutParams);
            return new YearHolder(cellView);
        }

        @Override
        public int getItemCount() {
            // Zero when the list is null.
            return years == null ? 0 : years.size();
        }
    }


    /*************/
    /** CAPS **/
    /***********/

    private class CapAdapter extends RecyclerView.Adapter<CapAdapter.CapHolder> {

        private Context context = null;
        private int cellWidth = 0;

        public CapAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            } catch (Exception ignored) {}
        }

        public class CapHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;

            private TextView label = null;

            public CapHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layoutContainer);
                label = itemView.findViewById(R.id.labelTitle);
            }

            private void reset(Context context) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    label.setText("");
                    setHighlighted(context, false);
                } catch (Exception ignored) { }
            }

            private void setHighlighted(Context context, boolean highlighted) {
                try {
                    if (highlighted) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.darktext));
                    }
                } catch (Exception ignored) { }
            }

            /**
             * Labels the cell with getLabel() rather than toString() and highlights it by identity
             * against selectedCap, which starts as PlayedPercentage.all and only a non-null value
             * replaces.
             */
            public void bind(Context context, final PlayedPercentage cap, PlayedPercentage selected) {
                try {
                    reset(context);

                    label.setText(cap.getLabel());

                    if (selected != null) {
                        if (cap == selected) {
                            setHighlighted(context, true);
                        }
                    }

                    this.container.setClickable(true);
                    this.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stores the tapped cap in the outer field and rebinds this grid so
                            // the highlight moves.
                            selectedCap = cap;
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception ignored) { }
            }
        }

        /**
         * Returns null for an empty list or an out-of-range position; bind then fails at getLabel
         * and leaves the cell blank.
         */
        public PlayedPercentage getItem(int position) {
            try {
                if (caps == null || caps.size() == 0) { return null; }
                return caps.get(position);
            } catch (Exception ignored) { return null; }
        }

        @Override
        public void onBindViewHolder(@NonNull CapHolder holder, int position) {
            try {
                // Reads selectedCap at bind time.
                holder.bind(this.context, getItem(position), selectedCap);
            } catch (Exception ignored) { }
        }

        @NonNull
        @Override
        public CapHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            final ViewGroup.MarginLayoutParams itemLayoutParams = (GridLayoutManager.LayoutParams) cellView.getLayoutParams();
            itemLayoutParams.width = DimensionUtils.dpToPx(this.cellWidth);
            cellView.setLayoutParams(itemLayoutParams);
            return new CapHolder(cellView);
        }

        @Override
        public int getItemCount() {
            // Zero when the list is null.
            return caps == null ? 0 : caps.size();
        }
    }


    /******************/
    /** INTERFACES **/
    /****************/

    public interface FilterListener {
        /**
         * Called once per OK tap, from applySelection, with every current value at once. Period,
         * source and year may be null when show() received null for them; sort, criteria and cap
         * never are.
         */
        void onSelectionChanged(PeriodFilter period, StatColumn criteria, SortOrder sort, String source, String year, PlayedPercentage cap);
    }

}
