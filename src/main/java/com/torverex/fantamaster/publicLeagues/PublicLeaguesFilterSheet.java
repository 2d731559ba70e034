/*
 * Shows a bottom-sheet picker that collects a choice for users, source, day, market and
 * substitutions plus an age bucket, and returns them as a JSONObject. The current choices live in
 * the selected* fields and ageProgress of one instance. showSheet inflates the sheet and calls
 * restoreFilters to copy an incoming JSON object into those fields and the age SeekBar. It then
 * sizes five RecyclerView grids, whose adapters read and write the same fields. The OK button runs
 * applyFilters, which sends the fields to the listener and closes the sheet; Cancel only closes
 * it. Every exception is caught and dropped, so a failing step silently ends the method it is in.
 */
package com.torverex.fantamaster.publicLeagues;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance keeps its selections between showSheet calls, because restoreFilters only
 * overwrites a field when the incoming JSON holds a matching value.
 */
public class PublicLeaguesFilterSheet {

    /**
     * Receives the filter object built by applyFilters. Keys users, source, market, subs and age
     * are always present; day is added only when a day other than the first label is chosen.
     */
    public interface FiltersListener {
        void onFiltersReady(JSONObject filters);
    }
    /**
     * Set by the caller before the OK button is pressed; when it is null, applyFilters builds the
     * JSON, drops it and still closes the sheet.
     */
    public FiltersListener listener = null;

    /**
     * Supplies the BottomSheetLayout looked up in showSheet and the context for inflating views
     * and resolving colours.
     */
    private AppCompatActivity activity = null;
    /**
     * Assigned on each showSheet call; dismissSheet does nothing while it is null.
     */
    private BottomSheetLayout bottomSheet = null;

    /**
     * Filled by the constructor with 39 entries: "Qualsiasi" at index 0, then "1a" to "38a". Stays
     * null when the constructor gets a null activity.
     */
    private List<String> dayLabels = null;
    /**
     * Options come from listValues(). Their toString() value is the JSON wire value and getLabel()
     * is the cell text, so restoreFilters and applyFilters rely on toString() being stable.
     */
    private List<AgeRange> usersOptions = AgeRange.listValues();
    private List<SourceType> sourceOptions = SourceType.listValues();
    private List<MarketMode> marketOptions = MarketMode.listValues();
    private List<YesNoFilter> subsOptions = YesNoFilter.listValues();

    /**
     * Must equal dayLabels' first entry exactly: applyFilters compares against this same string to
     * decide whether to omit the day key, and DaysAdapter marks the matching cell as selected.
     */
    private String selectedDay = "Qualsiasi";
    private AgeRange selectedUsers = AgeRange.all;
    private SourceType selectedSource = SourceType.all;
    private MarketMode selectedMarket = MarketMode.all;
    private YesNoFilter selectedSubs = YesNoFilter.all;

    /**
     * Both views are looked up in showSheet before restoreFilters runs; setupAgeSeekBar and
     * updateAgeLabel use them, so calling either earlier fails inside their catch blocks.
     */
    private TextView ageValueLabel = null;
    private SeekBar ageSeekBar = null;

    private int ageMin = 0;
    /**
     * Used as the SeekBar maximum, so thumb positions run from 0 to 100.
     */
    private int ageMax = 100;
    private int ageStep = 20;
    /**
     * Kept at one of 0, 25, 50, 75 or 100 by restoreFilters and by the SeekBar listener. Each
     * value falls in a different 20-wide bucket used by applyFilters and updateAgeLabel.
     */
    private int ageProgress = 100;

    /**
     * Only builds the day labels; no view work happens until showSheet.
     */
    public PublicLeaguesFilterSheet(AppCompatActivity activity) {
        this.activity = activity;
        try {
            // With no activity the method returns early, leaving dayLabels null. The days grid
            // then reports zero items, and showSheet fails at the first activity call anyway.
            if (activity == null) return;
            dayLabels = new ArrayList<String>();
            dayLabels.add("Qualsiasi");
            // Example: i = 0 gives "1a" and i = 37 gives "38a". applyFilters and restoreFilters
            // add and strip this "a" suffix when they convert to and from the JSON day value.
            for (int i = 0; i < 38; i++) {
                dayLabels.add(String.format("%d", i + 1).concat("a"));
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Copies each key of the incoming JSON into the matching selected field by comparing it,
     * case-insensitively, with every option's toString(). A missing key reads as "", and a value
     * no option matches leaves the previous selection in place.
     */
    private void restoreFilters(JSONObject filters) {
        try {
            String usersFilter = "";
            String marketFilter = "";
            String substitutions = "";
            String source = "";
            String day = "";
            String age = "";

            // This early return still runs the finally block, so the SeekBar is set up from the
            // current ageProgress even when there is nothing to restore.
            if (filters == null || filters.length() == 0) return;

            usersFilter = filters.optString("users", "");
            for (AgeRange userOption : usersOptions) {
                if (userOption.toString().equalsIgnoreCase(usersFilter)) {
                    selectedUsers = userOption;
                    break;
                }
            }

            source = filters.optString("source", "");
            for (SourceType sourceOption : sourceOptions) {
                if (sourceOption.toString().equalsIgnoreCase(source)) {
                    selectedSource = sourceOption;
                    break;
                }
            }

            marketFilter = filters.optString("market", "");
            for (MarketMode marketOption : marketOptions) {
                if (marketOption.toString().equalsIgnoreCase(marketFilter)) {
                    selectedMarket = marketOption;
                    break;
                }
            }

            substitutions = filters.optString("subs", "");
            for (YesNoFilter subsOption : subsOptions) {
                if (subsOption.toString().equalsIgnoreCase(substitutions)) {
                    selectedSubs = subsOption;
                    break;
                }
            }

            // The JSON day holds only the number. For example, "5" is matched against "5a". An
            // empty or absent day resets the choice to the first label, while an unmatched number
            // keeps the previous day.
            day = filters.optString("day", "");
            if (day != null && !day.isEmpty()) {
                for (String dayLabel : dayLabels) {
                    if (dayLabel.equalsIgnoreCase(day.concat("a"))) {
                        selectedDay = dayLabel;
                        break;
                    }
                }
            } else selectedDay = "Qualsiasi";


            // Converts the stored age back to a snapped thumb position: "18" gives 0, "25" gives
            // 25, "35" gives 50 and "50" gives 75. Empty or any other value gives 100, which
            // applyFilters turns back into an empty age.
            age = filters.optString("age", "");
            if (age.isEmpty()) ageProgress = 100;
            else if (age.equalsIgnoreCase("18")) ageProgress = 0;
            else if (age.equalsIgnoreCase("25")) ageProgress = 25;
            else if (age.equalsIgnoreCase("35")) ageProgress = 50;
            else if (age.equalsIgnoreCase("50")) ageProgress = 75;
            else ageProgress = 100;

        }
        catch (Exception ex) {
        }
        finally {
            // Runs in finally so the SeekBar gets its max, position, label and change listener
            // even if parsing stopped early or threw.
            setupAgeSeekBar();
        }
    }

    /**
     * Builds the outgoing JSON from the current selections, notifies the listener and always
     * closes the sheet. Selections are not reset, so reopening the sheet starts from them unless
     * the restored JSON overrides them.
     */
    private void applyFilters() {
        try {
            JSONObject filtersJson = new JSONObject();

            filtersJson.put("users", selectedUsers.toString());
            filtersJson.put("source", selectedSource.toString());

            // The first label means no day filter, so the key is left out entirely.
            if (!selectedDay.equalsIgnoreCase("Qualsiasi")) {
                // Strips the suffix: "12a" becomes "12". replace removes every "a", which is
                // enough for labels built only from digits and one trailing "a".
                if (selectedDay.endsWith("a"))
                    filtersJson.put("day", selectedDay.replace("a", ""));
                else filtersJson.put("day", selectedDay);
            }

            filtersJson.put("market", selectedMarket.toString());
            filtersJson.put("subs", selectedSubs.toString());

            // Maps ageProgress buckets to age strings, the reverse of restoreFilters. For example,
            // 50 lies in 40–59 and becomes "35", while 100 becomes "". The 80–99 branch also gives
            // "".
            if (ageProgress < 20) filtersJson.put("age", "18");
            else if (ageProgress >= 100) filtersJson.put("age", "");
            else if (ageProgress >= 20 && ageProgress < 40) filtersJson.put("age", "25");
            else if (ageProgress >= 40 && ageProgress < 60) filtersJson.put("age", "35");
            else if (ageProgress >= 60 && ageProgress < 80) filtersJson.put("age", "50");
            else if (ageProgress >= 80 && ageProgress < 100) filtersJson.put("age", "");

            // If the listener throws, the exception is swallowed, but the finally block still
            // closes the sheet.
            if (listener != null) listener.onFiltersReady(filtersJson);

        }
        catch (Exception ex) {
        }
        finally {
            // Runs whether or not building the JSON succeeded, so OK always closes the sheet.
            dismissSheet();
        }
    }

    /**
     * Uses the same 20-wide buckets as applyFilters. For example, 25 shows "18-25" and 75 shows ">
     * 35". Values of 80 and above show "Qualsiasi".
     */
    private void updateAgeLabel() {
        try {
            if (ageProgress < 20) ageValueLabel.setText("< 18");
            else if (ageProgress >= 100) ageValueLabel.setText("Qualsiasi");
            else if (ageProgress >= 20 && ageProgress < 40) ageValueLabel.setText("18-25");
            else if (ageProgress >= 40 && ageProgress < 60) ageValueLabel.setText("25-35");
            else if (ageProgress >= 60 && ageProgress < 80) ageValueLabel.setText("> 35");
            else if (ageProgress >= 80 && ageProgress < 100) ageValueLabel.setText("Qualsiasi");
        }
        catch (Exception ex) {
        }
    }

    /**
     * Sets the position before attaching the listener, which is why updateAgeLabel is called here
     * directly. Each showSheet inflates a fresh SeekBar, so the listener is attached once per
     * sheet.
     */
    private void setupAgeSeekBar() {
        try {
            ageSeekBar.setMax(ageMax);
            ageSeekBar.setProgress(ageProgress);
            updateAgeLabel();

            // Dragging snaps ageProgress to a bucket value while the raw thumb keeps moving. The
            // thumb itself jumps to the snapped value only on release.
            ageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Worked example: a raw progress of 63 falls in 60–79 and stores 75, so the
                    // label reads "> 35". Raw 85 stores 100.
                    if (progress < 20) ageProgress = 0;
                    else if (progress >= 100) ageProgress = 100;
                    else if (progress >= 20 && progress < 40) ageProgress = 25;
                    else if (progress >= 40 && progress < 60) ageProgress = 50;
                    else if (progress >= 60 && progress < 80) ageProgress = 75;
                    else if (progress >= 80 && progress < 100) ageProgress = 100;

                    updateAgeLabel();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        // Moves the thumb to the snapped position. This fires onProgressChanged
                        // again, but each snapped value maps to itself (25 stays 25), so the state
                        // is unchanged.
                        seekBar.setProgress(ageProgress);
                        updateAgeLabel();
                    }
                    catch (Exception ex) {
                    }
                }
            });
        }
        catch (Exception ex) {
        }
    }

    /**
     * Also used by the Cancel button and by applyFilters; errors while closing are swallowed.
     */
    public void dismissSheet() {
        try {
            if (bottomSheet != null) bottomSheet.dismissSheet();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Order matters here. The sheet view must be shown and the age views found before
     * restoreFilters, which configures the SeekBar. Restoring must also finish before the adapters
     * are created, so their first bind sees the restored selections.
     */
    public void showSheet(JSONObject filters) {
        try {
            // Expects the activity layout to contain this BottomSheetLayout. If it is missing, the
            // next call throws and the rest of the setup is skipped.
            bottomSheet = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(600));

            // Inflated with the sheet as parent but not attached, so layout params are generated;
            // showWithSheetView then adds it.
            View v = LayoutInflater.from(activity).inflate(R.layout.new_public_leagues_filters_picker_layout, bottomSheet, false);
            bottomSheet.showWithSheetView(v);

            ageValueLabel = (TextView) v.findViewById(R.id.labelAgeValue);
            ageSeekBar = (SeekBar) v.findViewById(R.id.seekBar);

            ageValueLabel.setText("Qualsiasi");

            // A null or empty object keeps the instance's current selections and only resets the
            // SeekBar from ageProgress.
            restoreFilters(filters);

            // Width in dp available to each grid. For example, a 360 dp screen gives 312 dp.
            int sheetWidth = DimensionUtils.getScreenWidthDp() - 48;
            int sheetHeight = 0;
            int cellWidth = 0;
            int gridCells = 0;

            // users options
            RecyclerView usersRecycler = (RecyclerView) v.findViewById(R.id.usersList);
            usersRecycler.setHasFixedSize(true);
            usersRecycler.setLayoutManager(new GridLayoutManager(activity, 3));
            // Three columns share the width minus 16 dp. With 312 dp, each cell is (312 - 16) / 3
            // = 98 dp.
            cellWidth = (sheetWidth - 16) / 3;
            // Computes the row count so the grid can be given a fixed height. Each row is 48 dp
            // high.
            gridCells = usersOptions.size() / 3;
            if (gridCells == 0) gridCells = 1;
            if (usersOptions.size() % 3 > 0) gridCells += 1;
            sheetHeight = gridCells * 48;
            ViewGroup.LayoutParams layoutParams = usersRecycler.getLayoutParams();
            // The height is set explicitly in pixels, so the grid shows all its rows without
            // scrolling inside the sheet.
            layoutParams.height = DimensionUtils.dpToPx(sheetHeight);
            usersRecycler.setLayoutParams(layoutParams);
            // Each adapter reads the option list and selected field of this outer instance, so
            // clicks update state that applyFilters later reads.
            UsersAdapter usersAdapter = new UsersAdapter(activity, cellWidth);
            usersRecycler.setAdapter(usersAdapter);


            // source options
            RecyclerView sourcesRecycler = (RecyclerView) v.findViewById(R.id.sourcesList);
            sourcesRecycler.setHasFixedSize(true);
            sourcesRecycler.setLayoutManager(new GridLayoutManager(activity, 3));
            cellWidth = (sheetWidth - 16) / 3;
            gridCells = sourceOptions.size() / 3;
            if (gridCells == 0) gridCells = 1;
            if (sourceOptions.size() % 3 > 0) gridCells += 1;
            sheetHeight = gridCells * 48;
            layoutParams = sourcesRecycler.getLayoutParams();
            layoutParams.height = DimensionUtils.dpToPx(sheetHeight);
            sourcesRecycler.setLayoutParams(layoutParams);
            SourcesAdapter sourcesAdapter = new SourcesAdapter(activity, cellWidth);
            sourcesRecycler.setAdapter(sourcesAdapter);


            // days options
            RecyclerView daysRecycler = (RecyclerView) v.findViewById(R.id.daysList);
            daysRecycler.setHasFixedSize(true);
            daysRecycler.setLayoutManager(new GridLayoutManager(activity, 4));
            // Four columns share the width minus 24 dp. With 312 dp, each cell is (312 - 24) / 4 =
            // 72 dp.
            cellWidth = (sheetWidth - 24) / 4;
            // The 39 day labels give 39 / 4 = 9 rows plus 1 for the remainder of 3. That is 10
            // rows, or 480 dp.
            gridCells = dayLabels.size() / 4;
            if (gridCells == 0) gridCells = 1;
            if (dayLabels.size() % 4 > 0) gridCells += 1;
            sheetHeight = gridCells * 48;
            layoutParams = daysRecycler.getLayoutParams();
            layoutParams.height = DimensionUtils.dpToPx(sheetHeight);
            daysRecycler.setLayoutParams(layoutParams);
            DaysAdapter daysAdapter = new DaysAdapter(activity, cellWidth);
            daysRecycler.setAdapter(daysAdapter);


            // markets options
            RecyclerView marketsRecycler = (RecyclerView) v.findViewById(R.id.marketsList);
            marketsRecycler.setHasFixedSize(true);
            marketsRecycler.setLayoutManager(new GridLayoutManager(activity, 2));
            // Two columns share the width minus 8 dp. With 312 dp, each cell is (312 - 8) / 2 =
            // 152 dp.
            cellWidth = (sheetWidth - 8) / 2;
            gridCells = marketOptions.size() / 2;
            if (gridCells == 0) gridCells = 1;
            if (marketOptions.size() % 2 > 0) gridCells += 1;
            sheetHeight = gridCells * 48;
            layoutParams = marketsRecycler.getLayoutParams();
            layoutParams.height = DimensionUtils.dpToPx(sheetHeight);
            marketsRecycler.setLayoutParams(layoutParams);
            MarketsAdapter marketsAdapter = new MarketsAdapter(activity, cellWidth);
            marketsRecycler.setAdapter(marketsAdapter);


            // subs options
            RecyclerView subsRecycler = (RecyclerView) v.findViewById(R.id.subsList);
            subsRecycler.setHasFixedSize(true);
            subsRecycler.setLayoutManager(new GridLayoutManager(activity, 2));
            cellWidth = (sheetWidth - 8) / 2;
            gridCells = subsOptions.size() / 2;
            if (gridCells == 0) gridCells = 1;
            if (subsOptions.size() % 2 > 0) gridCells += 1;
            sheetHeight = gridCells * 48;
            layoutParams = subsRecycler.getLayoutParams();
            layoutParams.height = DimensionUtils.dpToPx(sheetHeight);
            subsRecycler.setLayoutParams(layoutParams);
            SubsAdapter subsAdapter = new SubsAdapter(activity, cellWidth);
            subsRecycler.setAdapter(subsAdapter);

            // cancel button
            Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes without calling applyFilters, so the listener is not notified.
                    // Selections made in the grids stay in the fields for the next showSheet.
                    dismissSheet();
                }
            });

            // Ok button
            Button okButton = (Button) v.findViewById(R.id.okButton);
            okButton.setClickable(true);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The only path that delivers filters to the listener.
                    applyFilters();
                }
            });
        }
        catch (Exception ex) {
        }
    }

    /**
     * Shows the usersOptions values as selectable cells and writes a tap into selectedUsers. Its
     * structure is repeated by the other four adapters.
     */
    private class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserCellHolder> {

        private Context context = null;
        private int cellWidth = 0;

        public UsersAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            }
            catch (Exception ex) {
            }
        }

        /**
         * Returns null for an empty list or an index that makes get throw. bind then fails on the
         * null, and the cell stays in its reset state: blank and not clickable.
         */
        public AgeRange getUser(int idx) {
            try {
                if (usersOptions == null || usersOptions.size() == 0) return null;
                AgeRange currentUser = usersOptions.get(idx);
                if (currentUser != null) return currentUser;
            }
            catch (Exception ex) {
            }
            return null;
        }

        /**
         * Holds the cell's container and label. The cell layout must provide both ids, or every
         * later call on them fails inside a catch.
         */
        public class UserCellHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;
            private TextView label = null;

            public UserCellHolder(View itemView) {
                super(itemView);
                container = (RelativeLayout) itemView.findViewById(R.id.layoutContainer);
                label = (TextView) itemView.findViewById(R.id.labelTitle);
            }

            /**
             * Needed because RecyclerView reuses holders: without it, a recycled cell could keep
             * the selected style or click listener of the option it showed before.
             */
            private void resetCell(Context context) {
                try {

                    container.setClickable(false);
                    container.setOnClickListener(null);

                    label.setText("");

                    // The unselected style is applied first; bind then switches to the selected
                    // style only for the current choice.
                    setSelectedStyle(context, false);
                }
                catch (Exception ex) {
                }
            }

            private void setSelectedStyle(Context context, boolean selected) {
                try {
                    if (selected) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.darktext));
                    }
                }
                catch (Exception ex) {
                }
            }

            /**
             * currentSelection is read when onBindViewHolder runs, so the highlight reflects
             * selectedUsers as of the last rebind.
             */
            public void bind(Context context, final AgeRange user, AgeRange currentSelection) {
                try {

                    resetCell(context);

                    label.setText(user.getLabel());

                    // Compared by identity, which matches because both values come from the same
                    // usersOptions list or from restoreFilters picking an element of it.
                    if (currentSelection != null && user == currentSelection) {
                        setSelectedStyle(context, true);
                    }

                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedUsers = user;
                            // Rebinds every cell so the old choice loses its highlight and the new
                            // one gains it.
                            notifyDataSetChanged();
                        }
                    });
                }
                catch (Exception ex) {
                }
            }
        }

        @Override
        public void onBindViewHolder(UserCellHolder holder, int position) {
            try {
                // The current selectedUsers is passed on every bind, so a notifyDataSetChanged
                // after a tap redraws the whole grid against the new choice.
                holder.bind(context, getUser(position), selectedUsers);
            }
            catch (Exception ex) {
            }
        }

        @Override
        public UserCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            // The cast holds because inflate was given the RecyclerView as parent, which asks its
            // GridLayoutManager for the params.
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) v.getLayoutParams();
            // cellWidth is in dp, as computed in showSheet, and is converted to pixels here.
            layoutParams.width = DimensionUtils.dpToPx(cellWidth);
            v.setLayoutParams(layoutParams);
            return new UserCellHolder(v);
        }

        @Override
        public int getItemCount() {
            // Falls back to zero items if the option list is null.
            return usersOptions == null ? 0 : usersOptions.size();
        }
    }

    /**
     * Same structure as UsersAdapter, but over sourceOptions and selectedSource.
     */
    private class SourcesAdapter extends RecyclerView.Adapter<SourcesAdapter.SourceCellHolder> {

        private Context context = null;
        private int cellWidth = 0;

        public SourcesAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            }
            catch (Exception ex) {
            }
        }

        public SourceType getSource(int idx) {
            try {
                if (sourceOptions == null || sourceOptions.size() == 0) return null;
                SourceType currentSource = sourceOptions.get(idx);
                if (currentSource != null) return currentSource;
            }
            catch (Exception ex) {
            }
            return null;
        }

        public class SourceCellHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;
            private TextView label = null;

            public SourceCellHolder(View itemView) {
                super(itemView);
                container = (RelativeLayout) itemView.findViewById(R.id.layoutContainer);
                label = (TextView) itemView.findViewById(R.id.labelTitle);
            }

            private void resetCell(Context context) {
                try {

                    container.setClickable(false);
                    container.setOnClickListener(null);

                    label.setText("");

                    setSelectedStyle(context, false);
                }
                catch (Exception ex) {
                }
            }


            private void setSelectedStyle(Context context, boolean selected) {
                try {
                    if (selected) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.darktext));
                    }
                }
                catch (Exception ex) {
                }
            }

            public void bind(Context context, final SourceType source, SourceType currentSelection) {
                try {

                    resetCell(context);

                    label.setText(source.getLabel());

                    if (currentSelection != null && source == currentSelection) {
                        setSelectedStyle(context, true);
                    }

                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedSource = source;
                            notifyDataSetChanged();
                        }
                    });
                }
                catch (Exception ex) {
                }
            }
        }

        @Override
        public void onBindViewHolder(SourceCellHolder holder, int position) {
            try {
                holder.bind(context, getSource(position), selectedSource);
            }
            catch (Exception ex) {
            }
        }

        @Override
        public SourceCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) v.getLayoutParams();
            layoutParams.width = DimensionUtils.dpToPx(cellWidth);
            v.setLayoutParams(layoutParams);
            return new SourceCellHolder(v);
        }

        @Override
        public int getItemCount() {
            return sourceOptions == null ? 0 : sourceOptions.size();
        }
    }

    /**
     * Same structure as UsersAdapter, over the String entries of dayLabels, writing selectedDay.
     * Its rows are four columns wide.
     */
    private class DaysAdapter extends RecyclerView.Adapter<DaysAdapter.DayCellHolder> {

        private Context context = null;
        private int cellWidth = 0;

        public DaysAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            }
            catch (Exception ex) {
            }
        }

        /**
         * dayLabels is null when the constructor received a null activity; getItemCount then
         * reports zero, so this is never reached.
         */
        public String getDay(int idx) {
            try {
                if (dayLabels == null || dayLabels.size() == 0) return null;
                String currentDay = dayLabels.get(idx);
                if (currentDay != null) return currentDay;
            }
            catch (Exception ex) {
            }
            return null;
        }

        public class DayCellHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;
            private TextView label = null;

            public DayCellHolder(View itemView) {
                super(itemView);
                container = (RelativeLayout) itemView.findViewById(R.id.layoutContainer);
                label = (TextView) itemView.findViewById(R.id.labelTitle);
            }

            private void resetCell(Context context) {
                try {

                    container.setClickable(false);
                    container.setOnClickListener(null);

                    label.setText("");

                    setSelectedStyle(context, false);
                }
                catch (Exception ex) {
                }
            }


            private void setSelectedStyle(Context context, boolean selected) {
                try {
                    if (selected) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.darktext));
                    }
                }
                catch (Exception ex) {
                }
            }

            public void bind(Context context, final String day, String currentSelection) {
                try {

                    resetCell(context);

                    label.setText(day);

                    // Days are Strings, so they are compared by value, ignoring case, rather than
                    // by identity.
                    if (currentSelection != null && day.equalsIgnoreCase(currentSelection)) {
                        setSelectedStyle(context, true);
                    }

                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stores the label with its suffix, such as "7a"; applyFilters strips
                            // it when building the JSON.
                            selectedDay = day;
                            notifyDataSetChanged();
                        }
                    });
                }
                catch (Exception ex) {
                }
            }
        }

        @Override
        public void onBindViewHolder(DayCellHolder holder, int position) {
            try {
                holder.bind(context, getDay(position), selectedDay);
            }
            catch (Exception ex) {
            }
        }

        @Override
        public DayCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) v.getLayoutParams();
            layoutParams.width = DimensionUtils.dpToPx(cellWidth);
            v.setLayoutParams(layoutParams);
            return new DayCellHolder(v);
        }

        @Override
        public int getItemCount() {
            return dayLabels == null ? 0 : dayLabels.size();
        }
    }

    /**
     * Same structure as UsersAdapter, over marketOptions and selectedMarket, in a two-column grid.
     */
    private class MarketsAdapter extends RecyclerView.Adapter<MarketsAdapter.MarketCellHolder> {

        private Context context = null;
        private int cellWidth = 0;

        public MarketsAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            }
            catch (Exception ex) {
            }
        }

        public MarketMode getMarket(int idx) {
            try {
                if (marketOptions == null || marketOptions.size() == 0) return null;
                MarketMode currentMarket = marketOptions.get(idx);
                if (currentMarket != null) return currentMarket;
            }
            catch (Exception ex) {
            }
            return null;
        }

        public class MarketCellHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;
            private TextView label = null;

            public MarketCellHolder(View itemView) {
                super(itemView);
                container = (RelativeLayout) itemView.findViewById(R.id.layoutContainer);
                label = (TextView) itemView.findViewById(R.id.labelTitle);
            }

            private void resetCell(Context context) {
                try {

                    container.setClickable(false);
                    container.setOnClickListener(null);

                    label.setText("");

                    setSelectedStyle(context, false);
                }
                catch (Exception ex) {
                }
            }


            private void setSelectedStyle(Context context, boolean selected) {
                try {
                    if (selected) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.darktext));
                    }
                }
                catch (Exception ex) {
                }
            }

            public void bind(Context context, final MarketMode market, MarketMode currentSelection) {
                try {

                    resetCell(context);

                    label.setText(market.getLabel());

                    if (currentSelection != null && market == currentSelection) {
                        setSelectedStyle(context, true);
                    }

                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedMarket = market;
                            notifyDataSetChanged();
                        }
                    });
                }
                catch (Exception ex) {
                }
            }
        }

        @Override
        public void onBindViewHolder(MarketCellHolder holder, int position) {
            try {
                holder.bind(context, getMarket(position), selectedMarket);
            }
            catch (Exception ex) {
            }
        }

        @Override
        public MarketCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) v.getLayoutParams();
            layoutParams.width = DimensionUtils.dpToPx(cellWidth);
            v.setLayoutParams(layoutParams);
            return new MarketCellHolder(v);
        }

        @Override
        public int getItemCount() {
            return marketOptions == null ? 0 : marketOptions.size();
        }
    }

    /**
     * Same structure as UsersAdapter, over subsOptions and selectedSubs, in a two-column grid.
     */
    private class SubsAdapter extends RecyclerView.Adapter<SubsAdapter.SubCellHolder> {

        private Context context = null;
        private int cellWidth = 0;

        public SubsAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            }
            catch (Exception ex) {
            }
        }

        public YesNoFilter getSub(int idx) {
            try {
                if (subsOptions == null || subsOptions.size() == 0) return null;
                YesNoFilter currentSub = subsOptions.get(idx);
                if (currentSub != null) return currentSub;
            }
            catch (Exception ex) {
            }
            return null;
        }

        public class SubCellHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;
            private TextView label = null;

            public SubCellHolder(View itemView) {
                super(itemView);
                container = (RelativeLayout) itemView.findViewById(R.id.layoutContainer);
                label = (TextView) itemView.findViewById(R.id.labelTitle);
            }

            private void resetCell(Context context) {
                try {

                    container.setClickable(false);
                    container.setOnClickListener(null);

                    label.setText("");

                    setSelectedStyle(context, false);
                }
                catch (Exception ex) {
                }
            }


            private void setSelectedStyle(Context context, boolean selected) {
                try {
                    if (selected) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.darktext));
                    }
                }
                catch (Exception ex) {
                }
            }

            /**
             * Tapping a cell stores its value in selectedSubs, which applyFilters writes under the
             * "subs" key.
             */
            public void bind(Context context, final YesNoFilter sub, YesNoFilter currentSelection) {
                try {

                    resetCell(context);

                    label.setText(sub.getLabel());

                    if (currentSelection != null && sub == currentSelection) {
                        setSelectedStyle(context, true);
                    }

                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedSubs = sub;
                            notifyDataSetChanged();
                        }
                    });
                }
                catch (Exception ex) {
                }
            }
        }

        @Override
        public void onBindViewHolder(SubCellHolder holder, int position) {
            try {
                // selectedSubs starts as YesNoFilter.all, so that cell is highlighted until
                // restoreFilters or a tap changes it.
                holder.bind(context, getSub(position), selectedSubs);
            }
            catch (Exception ex) {
            }
        }

        @Override
        public SubCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) v.getLayoutParams();
            layoutParams.width = DimensionUtils.dpToPx(cellWidth);
            v.setLayoutParams(layoutParams);
            return new SubCellHolder(v);
        }

        @Override
        public int getItemCount() {
            // The option list is fixed when the instance is created, so the row count computed in
            // showSheet stays valid.
            return subsOptions == null ? 0 : subsOptions.size();
        }
    }

}
