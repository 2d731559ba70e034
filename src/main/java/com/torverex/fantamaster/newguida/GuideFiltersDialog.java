/*
 * Builds a full-screen, non-cancelable dialog for editing a FilterDefaults object: one sort field,
 * eight whole-number ranges, three SI/NO/INDIFFERENTE choices, and sets of skills and team names.
 * The constructor loads the team rows and a sorted, deduplicated skill list from TeamRepository,
 * and onCreate then inflates the layout and wires the buttons, tabs and four RecyclerView
 * adapters. Every control writes its value straight into the shared filters object the moment it
 * changes. The done button hands that same object to the listener, reset hands over a fresh
 * FilterDefaults, and close dismisses without a callback. The top ORDINAMENTO/FILTRI tabs switch
 * between the sort list and the scroll view holding the other controls.
 */
package com.torverex.fantamaster.newguida;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.guide.FilterDefaults;
import app.widget.RangeSeekBarListener;

import com.google.android.material.tabs.TabLayout;
import com.jaygoo.widget.RangeSeekBar;
import com.torverex.fantamaster.TeamRepository;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyTabLayout;
import com.torverex.fantamaster.R;

import tasks.TaskRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the caller's FilterDefaults by reference rather than copying it, so edits are visible to
 * the caller even before any button is pressed; the listener only says which object to use
 * afterwards.
 */
public class GuideFiltersDialog extends AppCompatDialog {

    /**
     * Display order of the sort rows. FiltersAdapter maps row n (n ≥ 1) to entry n - 1, and the
     * chosen entry's exact text is what ends up in filters.sortOrder.
     */
    private final ArrayList<String> statNames = new ArrayList<>(Arrays.asList("Rating", "Fantamedia", "Media", "Nome", "Presenze", "Gol", "Assist"));
    /**
     * Only supplies the slider titles. Which range array a slider edits is fixed by its index in
     * SliderAdapter's if-chains, so reordering this list relabels sliders without changing the
     * arrays they edit.
     */
    private final ArrayList<String> sliderNames = new ArrayList<>(Arrays.asList("Rating", "Minutaggio", "Malus", "Rendimento", "Infortuni", "Gol", "Assist", "Media"));
    private RecyclerView mainRecycler = null;
    /**
     * Kept as a field, unlike the other three adapters, so setSelectedName can refresh the sort
     * rows after a choice.
     */
    private FiltersAdapter filtersAdapter = null;
    private RecyclerView teamsRecycler = null;
    private RecyclerView skillsRecycler = null;
    private RecyclerView filtersRecycler = null;
    private ScrollView scrollView = null;
    private MyTabLayout penaltiesTabs = null;
    private MyTabLayout freeKicksTabs = null;
    private MyTabLayout cornersTabs = null;
    private OnFiltersChangedListener listener = null;

    private MyTabLayout sectionTabs = null;
    /**
     * The object every control mutates in place; it is also the object passed to the listener on
     * done.
     */
    FilterDefaults filters = null;

    /**
     * Rows read through their "name" key, loaded once in the constructor and never changed
     * afterwards, so team positions stay stable for the click handlers.
     */
    private List<ContentValues> teams;
    /**
     * Filled and sorted once by loadSkills; SkillsAdapter rows and their captured positions index
     * into it.
     */
    private ArrayList<String> skills = new ArrayList<>();

    /**
     * Loads teams and skills on the calling thread before the dialog is built, so both lists are
     * complete by the time onCreate creates the adapters.
     */
    public GuideFiltersDialog(Context context, FilterDefaults filtersDefaults, OnFiltersChangedListener listener) {
        super(context);
        this.filters = filtersDefaults;
        this.listener = listener;

        teams = TeamRepository.getTeamsSortedByName();

        loadSkills();
    }

    /**
     * Dismisses without calling the listener. Tab, slider, skill and team edits already written
     * into filters stay there, because nothing here restores earlier values.
     */
    private void closeDialog() {
        try {
            dismiss();
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    /**
     * Notifies before dismissing. If the listener throws, dismiss is skipped, the error is logged
     * and the dialog stays open.
     */
    private void applyFilters() {
        try {
            if (listener != null) { listener.onFiltersChanged(filters); }
            dismiss();
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    /**
     * Needs the four RecyclerView fields found in onCreate. An exception in any step is logged and
     * the remaining adapters are not set up.
     */
    private void setupRecyclers() {
        try {

            mainRecycler.setHasFixedSize(true);
            mainRecycler.setVerticalScrollBarEnabled(false);
            mainRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            filtersAdapter = new FiltersAdapter();
            // Stable ids here are just the position, which holds because statNames, sliderNames
            // and skills never change size while the dialog is shown.
            filtersAdapter.setHasStableIds(true);
            mainRecycler.setAdapter(filtersAdapter);
            mainRecycler.setVisibility(View.VISIBLE);

            filtersRecycler.setVerticalScrollBarEnabled(false);
            LinearLayoutManager slidersLayoutManager = new LinearLayoutManager(getContext());
            slidersLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            filtersRecycler.setLayoutManager(slidersLayoutManager);
            SliderAdapter slidersAdapter = new SliderAdapter();
            slidersAdapter.setHasStableIds(true);
            filtersRecycler.setAdapter(slidersAdapter);

            skillsRecycler.setVerticalScrollBarEnabled(false);
            LinearLayoutManager skillLayoutManager = new LinearLayoutManager(getContext());
            skillLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            skillsRecycler.setLayoutManager(skillLayoutManager);
            SkillsAdapter skillsAdapter = new SkillsAdapter();
            skillsAdapter.setHasStableIds(true);
            skillsRecycler.setAdapter(skillsAdapter);

            teamsRecycler.setVerticalScrollBarEnabled(false);
            // Five team logos per row, so for example 20 teams fill 4 rows.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 5);
            teamsRecycler.setLayoutManager(gridLayoutManager);
            // No stable ids are enabled for this adapter, so RecyclerView does not use its
            // getItemId values.
            TeamsAdapter teamsAdapter = new TeamsAdapter();
            teamsRecycler.setAdapter(teamsAdapter);

        }catch (
                Exception e) {
            Log.e("error", e.getLocalizedMessage());
        }
    }

    /**
     * Needs the four MyTabLayout fields looked up in onCreate. Any exception stops the remaining
     * tab groups from being built.
     */
    private void setupTabs() {
        try {
            // Tab ordinamento / filtri
            sectionTabs.addTab(sectionTabs.newTab().setText("ORDINAMENTO"));
            sectionTabs.addTab(sectionTabs.newTab().setText("FILTRI"));
            // Tab 0 is selected before the listener exists, so no callback runs for it. The
            // matching start state comes from onCreate hiding scrollView and setupRecyclers
            // showing mainRecycler.
            sectionTabs.getTabAt(0).select();
            sectionTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Exactly one of the two panes is visible: position 0 shows the sort list, any
                    // other position shows the filter scroll view.
                    if (tab.getPosition() == 0) {
                        mainRecycler.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.GONE);
                    } else {
                        mainRecycler.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            // Tab rigori
            penaltiesTabs.addTab(penaltiesTabs.newTab().setText("SI"));
            penaltiesTabs.addTab(penaltiesTabs.newTab().setText("NO"));
            penaltiesTabs.addTab(penaltiesTabs.newTab().setText("INDIFFERENTE"));
            // Stored values above 2 are clamped to 2, the last of the three entries added above;
            // values below 0 pass through. The listener below writes tab.getPosition() back into the same
            // field of the shared FilterDefaults.
            penaltiesTabs.getTabAt(filters.penaltiesFilter > 2 ? 2 : filters.penaltiesFilter).select();
            // Attached after the stored value has been restored, so restoring the selection does
            // not write back into filters.
            penaltiesTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Written at once, not on done, so a later close or reset still leaves this
                    // value in the shared object.
                    filters.penaltiesFilter = tab.getPosition();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // Tab punizioni
            freeKicksTabs.addTab(freeKicksTabs.newTab().setText("SI"));
            freeKicksTabs.addTab(freeKicksTabs.newTab().setText("NO"));
            freeKicksTabs.addTab(freeKicksTabs.newTab().setText("INDIFFERENTE"));
            // Same clamping as the penalties group, on filters.kicksFilter.
            freeKicksTabs.getTabAt(filters.kicksFilter > 2 ? 2 : filters.kicksFilter).select();
            // Like the penalties group, this listener is added after the initial select, so only
            // user changes reach filters.kicksFilter.
            freeKicksTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    filters.kicksFilter = tab.getPosition();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // Tab corner
            cornersTabs.addTab(cornersTabs.newTab().setText("SI"));
            cornersTabs.addTab(cornersTabs.newTab().setText("NO"));
            cornersTabs.addTab(cornersTabs.newTab().setText("INDIFFERENTE"));
            // Same clamping as the penalties group, on filters.cornersFilter.
            cornersTabs.getTabAt(filters.cornersFilter > 2 ? 2 : filters.cornersFilter).select();
            // Same pattern as the other two groups, with positions 0, 1 and 2 written into
            // filters.cornersFilter.
            cornersTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    filters.cornersFilter = tab.getPosition();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    /**
     * Derives the skill list from every player row's comma-separated "skills" column. The result
     * is trimmed, free of duplicates and alphabetically ordered.
     */
    private void loadSkills() {
        try {
            List<ContentValues> playersFull = TeamRepository.getAllPlayersFull();
            Map<String, ContentValues> playersMap = new HashMap<>();

            // Indicizza i giocatori per nome
            for (ContentValues player : playersFull) {
                // A later player with the same name replaces an earlier one, so for a repeated
                // name only the last row's skills are collected.
                playersMap.put(player.getAsString("name"), player);
            }

            // Set per evitare duplicati
            Set<String> allSkills = new HashSet<>();
            for (ContentValues player : playersMap.values()) {
                // Accedere alla colonna "skills" del giocatore
                if (player.get("skills") != null && !player.getAsString("skills").isEmpty()) {
                    // Se "skills" non è vuoto, dividi la stringa in base alla virgola
                    String[] skills = player.getAsString("skills").split(",");
                    allSkills.addAll(Arrays.asList(skills)); // Aggiungi ogni skill al set di tutte le skill
                }
            }

            // Converti il set di skill in una lista
            for (String skill : allSkills) {
                // Aggiungi solo skill non vuoti e rimuovi eventuali spazi bianchi
                if (skill != null && !skill.isEmpty() && !skill.trim().isEmpty() && !skills.contains(skill.trim())) {
                    skills.add(skill.trim()); // Aggiungi la skill alla lista
                }
            }

            // Ordina le skill alfabeticamente
            Collections.sort(skills);
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    /**
     * Hands the listener a new FilterDefaults instead of undoing the edits; the caller's original
     * object keeps whatever this dialog wrote into it, so the caller must adopt the object it
     * receives.
     */
    private void resetFilters() {
        try {
            if (listener != null) { listener.onFiltersChanged(new FilterDefaults()); }
            dismiss();
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            setTitle(null);

            // Inflated without a parent; the window size is set separately in show().
            View rootView = LayoutInflater.from(this.getContext()).inflate(R.layout.guida_new_filters_dialog, null);

            Button closeButton = rootView.findViewById(R.id.button_close);
            Button resetButton = rootView.findViewById(R.id.button_reset);
            LinearLayout doneButton = rootView.findViewById(R.id.button_done);
            sectionTabs = rootView.findViewById(R.id.sectionTabLayout);
            mainRecycler = rootView.findViewById(R.id.list);
            scrollView = rootView.findViewById(R.id.scrollView);
            // Starts hidden so the sort pane shows first, matching tab 0, which setupTabs selects
            // without firing its listener.
            scrollView.setVisibility(View.GONE);
            filtersRecycler = rootView.findViewById(R.id.filtersRecycler);
            skillsRecycler = rootView.findViewById(R.id.skillsRecycler);
            teamsRecycler = rootView.findViewById(R.id.teamsRecycler);
            penaltiesTabs = rootView.findViewById(R.id.penaltiesTabLayout);
            freeKicksTabs = rootView.findViewById(R.id.freeKicksTabLayout);
            cornersTabs = rootView.findViewById(R.id.cornersTabLayout);

            // Wrapping the label in <u> makes the button text render underlined.
            closeButton.setText(Html.fromHtml("<u>" + "CHIUDI" + "</u>", Html.FROM_HTML_MODE_COMPACT));
            resetButton.setText(Html.fromHtml("<u>" + "RESET" + "</u>", Html.FROM_HTML_MODE_COMPACT));

            closeButton.setClickable(true);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDialog();
                }
            });
            resetButton.setClickable(true);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilters();
                }
            });
            doneButton.setClickable(true);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFilters();
                }
            });

            // Both helpers dereference the view fields assigned just above, so they must run after
            // the lookups. A missing view makes them log and stop early.
            setupTabs();
            setupRecyclers();

            // Requested before setContentView, which is when window features are normally expected
            // to be set.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(rootView);
            // Back presses and outside taps do not dismiss; the dialog closes through the close,
            // reset and done buttons.
            setCancelable(false);
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }
        // Called after the setup block and outside the try, so it runs even when the setup above
        // threw and was only logged.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        try {
            super.show();
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    /**
     * Receives the object to use: the edited shared instance from done, or a fresh FilterDefaults
     * from reset. Close never calls it.
     */
    public interface OnFiltersChangedListener {
        void onFiltersChanged(FilterDefaults filters);
    }

    /** FILTERS ADAPTER */
    private class FiltersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int headerViewType = 1;
        private final int itemViewType = 2;

        private FiltersAdapter() { }

        /**
         * Shifts past the header row. Position 0 would ask for index -1, which throws and yields
         * null.
         */
        private String getFilterName(int position) {
            try {
                return statNames.get(position - 1);
            } catch (Exception e) { return null; }
        }

        @Override
        public int getItemCount() {
            try {
                // One extra row for the header, so 7 names give 8 rows.
                return statNames.size() + 1;
            }catch (Exception e) { return 0; }
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                int viewType = getItemViewType(position);

                if (viewType == headerViewType) {
                    HeaderHolder header = (HeaderHolder)holder;
                    header.bind();
                } else {
                    // Only position statNames.size() (7, "Assist") counts as last and gets the
                    // bottom-cell background; the other item rows get the middle-cell one.
                    boolean isLast = (position == statNames.size()) ? true : false;
                    FilterItemHolder item = (FilterItemHolder)holder;
                    item.bind(getFilterName(position), isLast);
                }
            } catch (Exception e) { Log.e("dsds", e.getLocalizedMessage()); }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            try {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                if (viewType == headerViewType) { // Inflate header layout
                    View headerView = inflater.inflate(R.layout.guida_new_filter_header, parent, false);
                    vh = new HeaderHolder(headerView);
                } else { // Inflate item layout
                    View itemView = inflater.inflate(R.layout.guida_new_filter_item, parent, false);
                    vh = new FilterItemHolder(itemView);
                }
            } catch (Exception e) { Log.e("GNFD", e.getLocalizedMessage()); }
            return vh;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the first row is a header; every other position is a filter item.
            return position == 0 ? headerViewType : itemViewType;
        }

        public class HeaderHolder extends RecyclerView.ViewHolder {
            public HeaderHolder(View headerView) {
                super(headerView);
            }

            public void bind() {
            }
        }

        public class FilterItemHolder extends RecyclerView.ViewHolder {
            private RelativeLayout layout = null;
            private TextView titleView = null;
            private ImageView checkView = null;

            public FilterItemHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layoutMain);
                titleView = itemView.findViewById(R.id.text_title);
                checkView = itemView.findViewById(R.id.imageCheck);
            }

            /**
             * A recycled holder is cleared first so that text, radio state and click handler from
             * the row it showed before cannot carry over.
             */
            private void reset() {
                try {
                    titleView.setText("");
                    checkView.setImageResource(R.drawable.guida_new_radio_empty);
                    layout.setClickable(false);
                    layout.setOnClickListener(null);
                } catch (Exception e) { }
            }

            /**
             * The radio is filled when the name matches sortOrder ignoring case, so a stored
             * "rating" still checks "Rating". A click then stores the statNames spelling exactly.
             */
            public void bind(String name, boolean last) {
                try {
                    reset();

                    if (last ) {
                        layout.setBackgroundResource(R.drawable.background_cell_bottom_new_guida);
                    } else {
                        layout.setBackgroundResource(R.drawable.background_cell_middle_new_guida);
                    }

                    titleView.setText(name);
                    boolean isSelected = name.equalsIgnoreCase(filters.sortOrder);
                    checkView.setImageResource(isSelected ? R.drawable.guida_new_radio_fill : R.drawable.guida_new_radio_empty);
                    layout.setClickable(true);
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setSelectedName(name);
                        }
                    });
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Ignores null or empty names. Otherwise it stores the name and rebinds the sort rows, which
     * clears the previously filled radio so only the new choice shows as selected.
     */
    private void setSelectedName(String name) {
        try {
            if (name == null || name.isEmpty()) return;

            filters.sortOrder = name;
            if (filtersAdapter != null) { filtersAdapter.notifyDataSetChanged(); }
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }
    }

    /** SLIDERS ADAPTER */
    private class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.SliderHolder> {
        private String getSliderName(int position) {
            try {
                return sliderNames.get(position);
            } catch (Exception e) { return null; }
        }
        @Override
        public void onBindViewHolder(SliderHolder holder, int position) {
            try {
                holder.bind(getSliderName(position), position);
            } catch (Exception e) { Log.e("dsds", e.getLocalizedMessage()); }
        }
        @Override
        public SliderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SliderHolder vh = null;
            try {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View v = layoutInflater.inflate(R.layout.guida_new_slider_item, parent, false);
                vh = new SliderHolder(v);
            } catch (Exception e) {
                Log.e("GNFD", e.getLocalizedMessage());
            }
            return vh;
        }
        @Override
        public int getItemCount() {
            try {
                return sliderNames.size();
            }catch (Exception e) { return 0; }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class SliderHolder extends RecyclerView.ViewHolder {
            private TextView titleView = null;
            private TextView minView = null;
            private TextView maxView = null;
            private RangeSeekBar rangeSlider = null;

            public SliderHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.text_title);
                minView = itemView.findViewById(R.id.text_min);
                maxView = itemView.findViewById(R.id.text_max);
                rangeSlider = itemView.findViewById(R.id.rangeSlider);
            }

            /**
             * Detaching the listener before bind pushes new values means setRange and setProgress
             * cannot write through the handler left by the row this holder showed before.
             */
            private void reset() {
                try {
                    titleView.setText("");
                    minView.setText("");
                    maxView.setText("");
                    rangeSlider.setOnRangeChangedListener(null);
                } catch (Exception e) {
                }
            }

            /**
             * Sets the slider's bounds, then places its thumbs at the stored pair. Position 0
             * (Rating) spans 1 to 10, positions 2 to 4 span 1 to 3, and the rest span 1 to 5.
             */
            public void bind(String name, int position) {
                try {
                    reset();
                    titleView.setText(name);

                    // Each position binds its own range array; position 7 ("Media") and any higher
                    // position fall through to marksRange.
                    if (position == 0) {
                        rangeSlider.setRange(1.0f, 10.0f);
                        rangeSlider.setProgress(filters.valueRange[0], filters.valueRange[1]);
                        // The %d format needs whole numbers, so the labels show the stored range
                        // values directly.
                        minView.setText(String.format("%d", filters.valueRange[0]));
                        maxView.setText(String.format("%d", filters.valueRange[1]));
                    } else if (position == 1) {
                        rangeSlider.setRange(1.0f, 5.0f);
                        rangeSlider.setProgress(filters.regularRange[0], filters.regularRange[1]);
                        minView.setText(String.format("%d", filters.regularRange[0]));
                        maxView.setText(String.format("%d", filters.regularRange[1]));
                    } else if (position == 2) {
                        rangeSlider.setRange(1.0f, 3.0f);
                        rangeSlider.setProgress(filters.disciplineRange[0], filters.disciplineRange[1]);
                        minView.setText(String.format("%d", filters.disciplineRange[0]));
                        maxView.setText(String.format("%d", filters.disciplineRange[1]));
                    } else if (position == 3) {
                        rangeSlider.setRange(1.0f, 3.0f);
                        rangeSlider.setProgress(filters.reliabilityRange[0], filters.reliabilityRange[1]);
                        minView.setText(String.format("%d", filters.reliabilityRange[0]));
                        maxView.setText(String.format("%d", filters.reliabilityRange[1]));
                    } else if (position == 4) {
                        rangeSlider.setRange(1.0f, 3.0f);
                        rangeSlider.setProgress(filters.injuriesRange[0], filters.injuriesRange[1]);
                        minView.setText(String.format("%d", filters.injuriesRange[0]));
                        maxView.setText(String.format("%d", filters.injuriesRange[1]));
                    } else if (position == 5) {
                        rangeSlider.setRange(1.0f, 5.0f);
                        rangeSlider.setProgress(filters.goalsRange[0], filters.goalsRange[1]);
                        minView.setText(String.format("%d", filters.goalsRange[0]));
                        maxView.setText(String.format("%d", filters.goalsRange[1]));
                    } else if (position == 6) {
                        rangeSlider.setRange(1.0f, 5.0f);
                        rangeSlider.setProgress(filters.assistsRange[0], filters.assistsRange[1]);
                        minView.setText(String.format("%d", filters.assistsRange[0]));
                        maxView.setText(String.format("%d", filters.assistsRange[1]));
                    } else {
                        rangeSlider.setRange(1.0f, 5.0f);
                        rangeSlider.setProgress(filters.marksRange[0], filters.marksRange[1]);
                        minView.setText(String.format("%d", filters.marksRange[0]));
                        maxView.setText(String.format("%d", filters.marksRange[1]));
                    }

                    // Attached only after the thumbs are placed. It captures this bind's position,
                    // which decides the array that receives later changes.
                    rangeSlider.setOnRangeChangedListener(new RangeSeekBarListener() {
                        @Override
                        public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                            try {
                                if (position == 0) {
                                    // Thumbs stop at floats and are stored rounded: dragging to
                                    // 3.4 and 8.6 stores {3, 9}.
                                    filters.valueRange[0] = Math.round(leftValue);
                                    filters.valueRange[1] = Math.round(rightValue);
                                } else if (position == 1) {
                                    filters.regularRange[0] = Math.round(leftValue);
                                    filters.regularRange[1] = Math.round(rightValue);
                                } else if (position == 2) {
                                    filters.disciplineRange[0] = Math.round(leftValue);
                                    filters.disciplineRange[1] = Math.round(rightValue);
                                } else if (position == 3) {
                                    filters.reliabilityRange[0] = Math.round(leftValue);
                                    filters.reliabilityRange[1] = Math.round(rightValue);
                                } else if (position == 4) {
                                    filters.injuriesRange[0] = Math.round(leftValue);
                                    filters.injuriesRange[1] = Math.round(rightValue);
                                } else if (position == 5) {
                                    filters.goalsRange[0] = Math.round(leftValue);
                                    filters.goalsRange[1] = Math.round(rightValue);
                                } else if (position == 6) {
                                    filters.assistsRange[0] = Math.round(leftValue);
                                    filters.assistsRange[1] = Math.round(rightValue);
                                } else {
                                    filters.marksRange[0] = Math.round(leftValue);
                                    filters.marksRange[1] = Math.round(rightValue);
                                }

                                // The labels show the same rounded numbers that were just stored,
                                // so what is displayed matches filters.
                                minView.setText(String.format("%d", Math.round(leftValue)));
                                maxView.setText(String.format("%d", Math.round(rightValue)));
                            } catch (Exception e) { }
                        }

                        @Override
                        public void onStartTouch(RangeSeekBar view, boolean isLeft) { }

                        @Override
                        public void onStopTouch(RangeSeekBar view, boolean isLeft) { }
                    });
                } catch (Exception e) {
                }
            }
        }
    }

    /** SKILLS ADAPTER */
    class SkillsAdapter extends RecyclerView.Adapter<SkillsAdapter.SkillHolder> {
        private SkillsAdapter() { }

        private String getSkillName(int position) {
            try {
                // An out-of-range position yields null instead of throwing.
                return skills.get(position);
            } catch (Exception e) { return null; }
        }
        @Override
        public void onBindViewHolder(SkillHolder holder, int position) {
            try {
                holder.bind(getSkillName(position), position);
            } catch (Exception e) { Log.e("dsds", e.getLocalizedMessage()); }
        }
        @Override
        public SkillHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SkillHolder vh = null;
            try {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View v = layoutInflater.inflate(R.layout.guida_new_skill_item, parent, false);
                vh = new SkillHolder(v);
            } catch (Exception e) {
                Log.e("GNFD", e.getLocalizedMessage());
            }
            return vh;
        }
        @Override
        public int getItemCount() {
            try {
                return skills.size();
            }catch (Exception e) { return 0; }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class SkillHolder extends RecyclerView.ViewHolder {
            private RelativeLayout layout = null;
            private TextView titleView = null;
            ImageView checkView = null;

            public SkillHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layoutMain);
                titleView = itemView.findViewById(R.id.text_title);
                checkView = itemView.findViewById(R.id.imageCheck);
            }

            private void reset() {
                try {
                    titleView.setText("");
                    checkView.setImageResource(R.drawable.guida_new_radio_empty);
                    layout.setClickable(false);
                    layout.setOnClickListener(null);
                } catch (Exception e) { }
            }

            /**
             * The position passed in is captured by the click handler below; it stays valid
             * because skills is never resized after construction.
             */
            public void bind(String name, int position) {
                try {
                    reset();
                    titleView.setText(name);

                    // A skill is checked when its name is present in filters.selectedSkills.
                    boolean isSelected = filters.selectedSkills.contains(name);
                    checkView.setImageResource(isSelected ? R.drawable.guida_new_check_box_filled : R.drawable.guida_new_check_box_empty);
                    layout.setClickable(true);
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Toggles membership through TaskRunner: a missing name is added and a
                            // present one removed. The checkbox image is updated at once, and
                            // notifyItemChanged rebinds the row from selectedSkills.
                            TaskRunner.execute(() -> {
                                if (filters.selectedSkills.contains(name) == false) {
                                    filters.selectedSkills.add(name);
                                    checkView.setImageResource(R.drawable.guida_new_check_box_filled);
                                    notifyItemChanged(position);
                                } else {
                                    filters.selectedSkills.remove(name);
                                    checkView.setImageResource(R.drawable.guida_new_check_box_empty);
                                    notifyItemChanged(position);
                                }
                            });
                        }
                    });
                } catch (Exception e) { }
            }
        }
    }

    /** TEAMS ADAPTER */
    class TeamsAdapter extends RecyclerView.Adapter<TeamsAdapter.TeamHolder> {
        private TeamsAdapter() { }

        /**
         * Returns null when the position is out of range; bind then fails on team.getAsString and
         * only logs.
         */
        private ContentValues getTeam(int position) {
            try {
                return teams.get(position);
            } catch (Exception e) { return null; }
        }

        @Override
        public void onBindViewHolder(TeamHolder holder, int position) {
            try {
                holder.bind(getTeam(position), position);
            } catch (Exception e) { Log.e("dsds", e.getLocalizedMessage()); }
        }
        @Override
        public TeamHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TeamHolder vh = null;
            try {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View v = layoutInflater.inflate(R.layout.guida_filters_team_item, parent, false);
                vh = new TeamHolder(v);
            } catch (Exception e) {
                Log.e("GNFD", e.getLocalizedMessage());
            }
            return vh;
        }
        @Override
        public int getItemCount() {
            try {
                return teams.size();
            }catch (Exception e) { return 0; }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class TeamHolder extends RecyclerView.ViewHolder {
            private ViewGroup container = null;
            private ImageView teamImageView = null;
            LinearLayout teamLayout = null;

            public TeamHolder(View itemView) {
                super(itemView);
                container = (ViewGroup) itemView;
                teamImageView = itemView.findViewById(R.id.teamImage);
                teamLayout = itemView.findViewById(R.id.linearLayout);
            }

            /**
             * Loads the logo by team name and picks the selected or unselected background from
             * selectedTeamNames before the click handler is attached.
             */
            public void bind(ContentValues team, int position) {
                try {
                    String teamName = team.getAsString("name");

                    MyApplication.loadTeamLogo(teamImageView, teamName);
                    // Team selection is kept by name in filters.selectedTeamNames, so rows with the
                    // same name select and deselect together.
                    if (filters.selectedTeamNames.contains(teamName)) {
                        teamLayout.setBackground(getContext().getDrawable(R.drawable.guida_new_background_filter_team));
                    } else {
                        teamLayout.setBackground(getContext().getDrawable(R.drawable.guida_new_background_filter_team_unselected));
                    }

                    teamLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Removes the name if present and adds it otherwise, switching the
                            // background to match, then rebinds the cell at the captured position
                            // so its look is re-derived from selectedTeamNames.
                            TaskRunner.execute(() -> {
                                if (filters.selectedTeamNames.contains(teamName)) {
                                    filters.selectedTeamNames.remove(teamName);
                                    teamLayout.setBackground(getContext().getDrawable(R.drawable.guida_new_background_filter_team_unselected));
                                } else {
                                    filters.selectedTeamNames.add(teamName);
                                    teamLayout.setBackground(getContext().getDrawable(R.drawable.guida_new_background_filter_team));
                                }

                                notifyItemChanged(position);
                            });
                        }
                    });
                } catch (Exception e) {
                    Log.e("dsds", e.getLocalizedMessage());
                }
            }
        }
    }
}
