/*
 * Shows a full-screen dialog with three tabs of a player's advanced statistics, all read from one
 * JSON object passed to the constructor. The constructor parses that object once into a team
 * history array, a player history array and a sorted list of stat categories. Every inner adapter
 * reads those fields directly as shared state. onCreate wires the tab bar, the bottom category
 * navigation strip and a single RecyclerView, and each tab switch installs a freshly built adapter
 * through updateAdapter. In the stats tab the strip and the list stay in step both ways: tapping
 * an icon scrolls the list, and scrolling the list recolours the icons.
 */
package advancedstats;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyTabLayout;
import com.torverex.fantamaster.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the close button dismisses this dialog, because onCreate turns cancelling off. The data is
 * parsed in the constructor and never reloaded, so showing different data means building a new
 * dialog.
 */
public class AdvancedStatsDialog extends androidx.appcompat.app.AppCompatDialog {

    /**
     * Tracks which of the three tabs is on screen. Tab positions 0, 1 and 2 map to stats, results
     * and performance in setupTabs, and both updateAdapter and the scroll listener branch on this
     * value.
     */
    private enum Section {
        stats(0), results(1), performance(2);

        private final int code;

        Section(int setCode) {
            this.code = setCode;
        }

    }

    /**
     * These view references stay null until onCreate finds them in the inflated layout, so every
     * method that touches them only works once onCreate has run.
     */
    private MyTabLayout tabLayout = null;
    private RelativeLayout bottomLayout = null;
    private LinearLayout navigationLayout = null;
    private RecyclerView recyclerView = null;

    /**
     * Raw payload kept from the constructor; loadData reads its team_history, player_history and
     * stats keys.
     */
    private JSONObject data = null;
    /**
     * Left null when the key is missing or null; ResultsAdapter and PerformanceAdapter then show
     * only their header row.
     */
    private JSONArray teamHistory = null;
    private JSONArray playerHistory = null;
    /**
     * Filled once by loadData, already in display order. The navigation icons, the StatsAdapter
     * rows and the index tags that highlightCategory compares all refer to positions in this one
     * list, so its order must not change after onCreate.
     */
    List<Category> categories = new ArrayList<>();

    /**
     * Starts on stats to match tab 0, which setupTabs selects.
     */
    private Section currentSection = Section.stats;

    /**
     * Parsing happens here, before onCreate, so categories is complete by the time the navigation
     * strip and the first adapter are built.
     */
    public AdvancedStatsDialog(Context context, JSONObject setData) {
        super(context);
        this.data = setData;
        loadData();
    }

    /**
     * Builds one tappable icon per category in the bottom strip and tags each with its list index
     * as text, so highlightCategory can find it later. With zero or one category there is nothing
     * to move between, so the whole bottom layout is hidden instead.
     */
    private void populateCategoryViews() {
        try {
            // Clears icons left by an earlier call, so indices and tags start again from 0.
            if (navigationLayout.getChildCount() > 0) {
                navigationLayout.removeAllViews();
            }
            if (categories != null && categories.size() > 1) {
                int layoutHorizontalPadding = 40;
                int screenWidth = DimensionUtils.getScreenWidthDp();
                // Splits the usable width evenly: screen width minus 40 dp padding and a further
                // 24 dp, capped at 68 dp per icon. For example, a 360 dp screen with 4 categories
                // gives (360 - 64) / 4 = 74, which is capped to 68; with 6 categories each icon
                // gets 49 dp.
                int iconWidth = (screenWidth - layoutHorizontalPadding - 24) / categories.size();
                if (iconWidth > 68) {
                    iconWidth = 68;
                }
                for (int i = 0; i < categories.size(); i++) {
                    Category category = categories.get(i);
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.advanced_stats_new_category_view, navigationLayout, false);
                    ImageView iconView = view.findViewById(R.id.iconView);
                    TextView textTitle = view.findViewById(R.id.textTitle);
                    // highlightCategory formats positions with the same call, so the two strings
                    // compare equal for the same index whatever the device locale.
                    view.setTag(String.format("%d", i));
                    textTitle.setText(category.getName());
                    iconView.setImageResource(category.getIconResource());
                    // The first icon starts green because the list opens at the top, on the first
                    // category; updateAdapter applies the same state again through
                    // highlightCategory(0).
                    if (i == 0) {
                        iconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fmgreen)));
                        textTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.fmgreen));
                    }
                    // The width is the computed dp value and the height a fixed 64 dp, both
                    // converted to pixels.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DimensionUtils.dpToPx(iconWidth), DimensionUtils.dpToPx(64));
                    view.setLayoutParams(lp);
                    view.setClickable(true);
                    // Copied into an effectively final local, so each listener captures its own
                    // icon's index and not the loop variable.
                    int position = i;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            scrollToCategory(position);
                        }
                    });
                    navigationLayout.addView(view);
                }
            } else {
                // Hidden here for fewer than two categories; updateAdapter applies the same
                // threshold each time the stats tab is shown.
                bottomLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("ADVSD", e.getLocalizedMessage());
        }
    }

    private void scrollToCategory(int categoryIndex) {
        try {
            // The cast relies on the LinearLayoutManager that onCreate installs.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Position 0 of the stats list is the header, so category categoryIndex is at adapter
            // position categoryIndex + 1. StatsAdapter.getCategory undoes this shift.
            layoutManager.scrollToPositionWithOffset(categoryIndex + 1, 0);
        } catch (Exception e) {
            Log.e("ADVSD", e.getLocalizedMessage());
        }
    }

    /**
     * With setCancelable(false) set in onCreate, this close-button path is how the dialog goes
     * away.
     */
    private void closeDialog() {
        try {
            this.dismiss();
        } catch (Exception e) {
            Log.e("ADVSD", e.getLocalizedMessage());
        }
    }

    /**
     * Returns the entries of stats whose category text equals the given name ignoring case, in
     * their original order. A null or empty name or array gives an empty list. Entries without a
     * category are skipped. If reading an entry throws, the entries matched before it are still
     * returned.
     */
    private List<JSONObject> filterByCategory(String category, JSONArray stats) {
        List<JSONObject> filtered = new ArrayList<>();
        try {
            if (category != null && !category.isEmpty()) {
                if (stats != null && stats.length() != 0) {
                    for (int i = 0; i < stats.length(); i++) {
                        JSONObject object = stats.getJSONObject(i);
                        if (object.has("category") && !object.isNull("category")) {
                            if (object.getString("category").equalsIgnoreCase(category)) {
                                filtered.add(object);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return filtered;
    }

    private void setupTabs() {
        try {
            // The order of these tabs fixes the position numbers that onTabSelected maps to
            // sections.
            tabLayout.addTab(tabLayout.newTab().setText("STATISTICHE"));
            tabLayout.addTab(tabLayout.newTab().setText("ULT. RISULTATI"));
            tabLayout.addTab(tabLayout.newTab().setText("PERFORMANCE"));
            // Tab 0 is selected before the listener is attached, so this triggers no adapter load;
            // onCreate calls updateAdapter itself afterwards.
            tabLayout.getTabAt(0).select();
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Any position other than 0 or 1 falls through to performance.
                    if (tab.getPosition() == 0) {
                        currentSection = Section.stats;
                    } else if (tab.getPosition() == 1) {
                        currentSection = Section.results;
                    } else {
                        currentSection = Section.performance;
                    }
                    // Every selection builds a new adapter over the shared fields instead of
                    // reusing the previous tab's adapter.
                    updateAdapter();
                }

                // Unselect and reselect need no work: the new selection does all the switching,
                // and reselecting keeps the current list as it is.
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } catch (Exception e) {
            Log.e("ADVSD", e.getLocalizedMessage());
        }
    }

    /**
     * Reads the three optional arrays from data. Any exception stops parsing where it happens but
     * keeps whatever fields and categories were already set, and the dialog still opens with that
     * partial state.
     */
    private void loadData() {
        try {
            if (data != null && data.length() != 0) {
                if (data.has("team_history") && !data.isNull("team_history")) {
                    teamHistory = data.getJSONArray("team_history");
                }
                if (data.has("player_history") && !data.isNull("player_history")) {
                    playerHistory = data.getJSONArray("player_history");
                }
                if (data.has("stats") && !data.isNull("stats")) {
                    JSONArray stats = data.getJSONArray("stats");
                    // The set drops repeated names, so each category appears once. Names are
                    // compared ignoring case here, so "Offensive" and "offensive" become one
                    // category, spelled as first seen. filterByCategory also matches ignoring
                    // case, so it collects the entries of both spellings.
                    Set<String> categoryNames = new HashSet<>();
                    // Keys are lower-cased with Locale.ROOT, so the duplicate check does not
                    // depend on the device language.
                    Set<String> seenKeys = new HashSet<>();
                    for (int i = 0; i < stats.length(); i++) {
                        JSONObject object = stats.getJSONObject(i);
                        if (object.has("category") && !object.isNull("category")) {
                            String name = object.getString("category");
                            if (seenKeys.add(name.toLowerCase(Locale.ROOT))) {
                                categoryNames.add(name);
                            }
                        }
                    }
                    // Sorts by the fixed rank from CategoryOrder: Generali, Offensive, Difensive,
                    // Possesso and Portiere first, then every other name at rank 99.
                    // Collections.sort keeps equal ranks in input order, and that order comes from
                    // a HashSet, so several unknown names have no defined order among themselves.
                    List<String> sortedNames = new ArrayList<>(categoryNames);
                    Collections.sort(sortedNames, new Comparator<String>() {
                        @Override
                        public int compare(String a, String b) {
                            // If building or ranking either name throws, the pair compares as
                            // equal and keeps its relative order.
                            try {
                                CategoryOrder category1 = new CategoryOrder(a);
                                CategoryOrder category2 = new CategoryOrder(b);
                                return Integer.compare(category1.getSortOrder(), category2.getSortOrder());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    });
                    // filterByCategory rescans the whole stats array once per category, so the
                    // work grows with categories times entries.
                    for (String name : sortedNames) {
                        Category category = new Category(name, filterByCategory(name, stats));
                        categories.add(category);
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Colours green the navigation icon for the category at a list position and greys all the
     * others. It does nothing outside the stats tab or when the strip has no icons.
     */
    private void highlightCategory(int position) {
        try {
            if (currentSection == Section.stats) {
                if (navigationLayout.getChildCount() == 0) {
                    return;
                }
                // List positions run one ahead of category indices because of the header row, so
                // position 3 selects category 2. Position 0, the header, and negative values such
                // as the no-position result of findFirstVisibleItemPosition both map to the first
                // category.
                if (position > 0) {
                    position--;
                } else {
                    position = 0;
                }
                for (int i = 0; i < navigationLayout.getChildCount(); i++) {
                    View view = navigationLayout.getChildAt(i);
                    // Only tagged children take part; populateCategoryViews tags every icon it
                    // builds.
                    if (view.getTag() != null) {
                        ImageView iconView = view.findViewById(R.id.iconView);
                        TextView textTitle = view.findViewById(R.id.textTitle);
                        if (((String) view.getTag()).equalsIgnoreCase(String.format("%d", position))) {
                            iconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fmgreen)));
                            textTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.fmgreen));
                        } else {
                            iconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.advancedStatsNewBorderColor)));
                            textTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.advancedStatsNewBorderColor));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ADVSD", e.getLocalizedMessage());
        }
    }

    /**
     * Installs a new adapter for currentSection and sets the bottom navigation's visibility to
     * match. The strip shows only in the stats tab and only with two or more categories, the same
     * threshold populateCategoryViews uses.
     */
    private void updateAdapter() {
        try {
            if (currentSection == Section.stats) {
                if (categories == null || categories.size() <= 1) {
                    bottomLayout.setVisibility(View.GONE);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                RecyclerView.Adapter adapter = new StatsAdapter();
                // Stable ids must be enabled before setAdapter, since RecyclerView rejects the
                // change once an adapter has observers; the ids are simply the positions.
                adapter.setHasStableIds(true);
                recyclerView.setAdapter(adapter);
                // Resets the highlight to the first category, matching a list that starts at its
                // header.
                highlightCategory(0);
            } else if (currentSection == Section.results) {
                bottomLayout.setVisibility(View.GONE);
                RecyclerView.Adapter adapter = new ResultsAdapter();
                adapter.setHasStableIds(true);
                recyclerView.setAdapter(adapter);
            } else {
                bottomLayout.setVisibility(View.GONE);
                RecyclerView.Adapter adapter = new PerformanceAdapter();
                adapter.setHasStableIds(true);
                recyclerView.setAdapter(adapter);
            }
        } catch (Exception e) {
            Log.e("ADVSD", e.getLocalizedMessage());
        }
    }

    /**
     * Builds the content view before calling super.onCreate, in this order: views are found, the
     * list gets its layout manager and scroll listener, then the tabs, the navigation icons and
     * the first adapter are set up, and only then is the view installed. If any step throws, the
     * rest are skipped silently and super.onCreate still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setTitle(null);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.advanced_stats_new_dialog, null);
            ImageButton buttonClose = view.findViewById(R.id.button_close);
            tabLayout = view.findViewById(R.id.sectionTabLayout);
            recyclerView = view.findViewById(R.id.list);
            bottomLayout = view.findViewById(R.id.bottom_layout);
            navigationLayout = view.findViewById(R.id.layoutNavigation);
            // Centres the icons, whose widths are capped at 68 dp and so may not fill the strip.
            navigationLayout.setGravity(Gravity.CENTER);
            navigationLayout.setBackgroundColor(Color.TRANSPARENT);

            buttonClose.setClickable(true);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDialog();
                }
            });

            // Tells RecyclerView that changes to adapter content do not change its own size, so it
            // can skip relaying out itself on those changes.
            recyclerView.setHasFixedSize(true);
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(null);
            recyclerView.setVisibility(View.VISIBLE);

            // Keeps the navigation highlight on the category whose row is topmost on screen while
            // the user scrolls.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    try {
                        super.onScrolled(recyclerView, dx, dy);
                        // Positions map to categories only in the stats tab; the other adapters
                        // list matches.
                        if (currentSection != Section.stats) {
                            return;
                        }
                        // A first row that is only partly on screen still counts as the current
                        // category.
                        int firstItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        highlightCategory(firstItemPosition);
                    } catch (Exception ignored) {

                    }
                }
            });
            setupTabs();
            populateCategoryViews();
            updateAdapter();
            // Feature 1 is Window.FEATURE_NO_TITLE. Window features have to be requested before
            // setContentView, which is why this call comes first.
            supportRequestWindowFeature(1);
            setContentView(view);
            // Back presses and touches outside no longer dismiss the dialog; closeDialog, reached
            // from the close button, does.
            setCancelable(false);

        } catch (Exception ignored) {

        }
        // Runs after the content is set, and also when the try block above failed part way.
        super.onCreate(savedInstanceState);
    }

    /**
     * Sizes the window to fill the screen in both directions after super.show, so the full-screen
     * layout applies to the window as it is shown.
     */
    @Override
    public void show() {
        try {
            super.show();
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            Log.e("ADVSD", e.getLocalizedMessage());
        }
    }

    /**
     * One stat group, shown both as a navigation icon and as one StatsAdapter row: its display
     * name and the stat objects that filterByCategory matched for it.
     */
    private class Category {
        private String name;
        private List<JSONObject> stats;

        public Category(String name, List<JSONObject> stats) {
            this.name = name;
            this.stats = stats;
        }

        /**
         * Chooses the icon by name, ignoring case, and any name outside the five known ones gets
         * the generic other icon. The names mirror CategoryOrder.getSortOrder, so a new category
         * needs an entry in both places.
         */
        public int getIconResource() {
            if (this.name.equalsIgnoreCase("Generali")) {
                return R.drawable.adv_stats_new_generic_icon;
            } else if (this.name.equalsIgnoreCase("Offensive")) {
                return R.drawable.adv_stats_new_offensive_icon;
            } else if (this.name.equalsIgnoreCase("Difensive")) {
                return R.drawable.adv_stats_new_defensive_icon;
            } else if (this.name.equalsIgnoreCase("Possesso")) {
                return R.drawable.adv_stats_new_possession_icon;
            } else if (this.name.equalsIgnoreCase("Portiere")) {
                return R.drawable.adv_stats_new_goalkeeper_icon;
            }
            return R.drawable.adv_stats_new_other_icon;
        }

        public String getName() {
            return name;
        }


        public List<JSONObject> getStats() {
            return stats;
        }

    }

    /**
     * Wraps a category name to give it its fixed rank for the sort in loadData.
     */
    private class CategoryOrder {
        private String name;

        public CategoryOrder(String name) {
            this.name = name;
        }

        public int getSortOrder() {
            // 99 places unknown names after the five known ranks 0 to 4; for example Possesso
            // ranks 3, so it sorts before Portiere at 4 and before any unlisted name. A null name
            // throws inside the try and also yields 99.
            int result = 99;
            try {
                if (this.name.equalsIgnoreCase("Generali")) {
                    result = 0;
                } else if (this.name.equalsIgnoreCase("Offensive")) {
                    result = 1;
                } else if (this.name.equalsIgnoreCase("Difensive")) {
                    result = 2;
                } else if (this.name.equalsIgnoreCase("Possesso")) {
                    result = 3;
                } else if (this.name.equalsIgnoreCase("Portiere")) {
                    result = 4;
                }
            } catch (Exception ignored) {

            }
            return result;
        }
    }

    /**
     * Lays out the stats tab as a header at position 0, one row per category at positions 1 to n,
     * and a footer at n + 1. With 3 categories that makes 5 items: the header, three category rows
     * at positions 1 to 3, and the footer at 4.
     */
    private class StatsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type numbers only need to be distinct within this adapter; onCreateViewHolder and
         * onBindViewHolder compare against them.
         */
        private final int viewTypeHeader = 1;
        private final int viewTypeStats = 2;
        private final int viewTypeFooter = 3;

        private StatsAdapter() {

        }


        /**
         * Each row's id is its position, which stays consistent because the adapter is replaced as
         * a whole and never changed in place.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Maps a list position back to a category index by subtracting the header row; a position
         * outside the categories gives null instead of throwing.
         */
        private Category getCategory(int position) {
            try {
                int index = position - 1;
                Category category = categories.get(index);
                return category;
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        public int getItemCount() {
            try {
                // Even with no categories the list has a header and a footer, so it is never
                // empty.
                if (categories == null || categories.isEmpty()) {
                    return 1 + 1; //1 element for header, 1 element for footer
                }
                return 1 + categories.size() + 1; //1 element for header, 1 element for footer
            } catch (Exception e) {

            }
            // Reached only if the size check throws.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return viewTypeHeader;
            } else {
                // Any position past the last category is the footer, and so is every non-zero
                // position when there are no categories.
                if (categories != null && !categories.isEmpty()) {
                    if (position <= categories.size()) {
                        return viewTypeStats;
                    } else {
                        return viewTypeFooter;
                    }
                } else {
                    return viewTypeFooter;
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                int viewType = getItemViewType(position);
                if (viewType == viewTypeHeader) {
                    HeaderHolder view = (HeaderHolder) holder;
                    view.bind();
                } else if (viewType == viewTypeStats) {
                    StatsCategoryHolder view = (StatsCategoryHolder) holder;
                    view.bind(getCategory(position));
                }
            } catch (Exception e) {
                Log.e("ADVSD", e.getLocalizedMessage());
            }
        }

        /**
         * Any view type other than header or stats inflates a footer.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder result = null;
            try {
                View itemView;
                LayoutInflater inflater;
                inflater = LayoutInflater.from(parent.getContext());
                if (viewType == viewTypeHeader) {
                    itemView = inflater.inflate(R.layout.advanced_stats_new_header, parent, false);
                    result = new HeaderHolder(itemView);
                } else if (viewType == viewTypeStats) {
                    itemView = inflater.inflate(R.layout.advanced_stats_new_stats_item, parent, false);
                    result = new StatsCategoryHolder(itemView);
                } else {
                    itemView = inflater.inflate(R.layout.advanced_stats_new_footer, parent, false);
                    result = new FooterHolder(itemView);
                }
            } catch (Exception e) {
                Log.e("ADVSD", e.getLocalizedMessage());
            }
            return result;
        }

        public class HeaderHolder extends RecyclerView.ViewHolder {
            private TextView title = null;
            private TextView message = null;

            public HeaderHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.textTitle);
                message = itemView.findViewById(R.id.textMessage);
            }

            /**
             * Sets the fixed title and message; upper-casing uses the device's default locale.
             */
            public void bind() {
                try {
                    String localTitle = "STATISTICHE AVANZATE";
                    String localMessage = "Stai visualizzando tutte le statistiche del giocatore";
                    title.setText(localTitle.toUpperCase());
                    message.setText(localMessage);
                } catch (Exception ignored) {
                }
            }
        }

        public class FooterHolder extends RecyclerView.ViewHolder {

            public FooterHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Shows one category as its upper-cased name followed by one inflated line per stat, with
         * a divider between lines.
         */
        public class StatsCategoryHolder extends RecyclerView.ViewHolder {
            private TextView title = null;
            private LinearLayout statsLayout = null;

            public StatsCategoryHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.textTitle);
                statsLayout = itemView.findViewById(R.id.layout_Stats);
            }


            /**
             * Holders are recycled between categories, so bind first empties the title and removes
             * the old stat lines; without this, lines from an earlier category would stay.
             */
            private void clear() {
                try {
                    title.setText("");
                    statsLayout.removeAllViews();
                } catch (Exception ignored) {

                }
            }

            public void bind(Category category) {
                try {
                    clear();
                    // A null category, from a position outside the list, leaves the row blank.
                    if (category == null) {
                        return;
                    }
                    title.setText(category.getName().toUpperCase());
                    if (category.getStats() == null || category.getStats().isEmpty()) {
                        return;
                    }
                    for (int i = 0; i < category.getStats().size(); i++) {
                        JSONObject stat = category.getStats().get(i);
                        // The last line hides its divider so the block ends without a trailing
                        // rule.
                        boolean lastItem = i == category.getStats().size() - 1;
                        View view = LayoutInflater.from(getContext()).inflate(R.layout.advanced_stats_new_stats_stat_item, statsLayout, false);
                        TextView textTitle = view.findViewById(R.id.textTitle);
                        TextView textPerMatch = view.findViewById(R.id.textPerMatch);
                        TextView textTotal = view.findViewById(R.id.textTotal);
                        View divider = view.findViewById(R.id.divider);

                        // Both values default to a dash and are overwritten only when they parse.
                        textTotal.setText("-");
                        textPerMatch.setText("-");

                        if (stat.has("name") && !stat.isNull("name")) {
                            textTitle.setText(stat.optString("name", " "));
                        } else {
                            textTitle.setText(" ");
                        }
                        // The total must parse as a whole number: text such as "12" shows as 12,
                        // while "12.5" or non-numeric text fails to parse and keeps the dash.
                        // getString coerces a JSON number to its text before the parse.
                        if (stat.has("value") && !stat.isNull("value")) {
                            String val = stat.getString("value");
                            try {
                                textTotal.setText(String.format("%d", Integer.parseInt(val)));
                            } catch (Exception ignored) {
                            }
                        }
                        if (stat.has("value_per_match") && !stat.isNull("value_per_match")) {
                            String val = stat.getString("value_per_match");
                            try {
                                // Whole values drop the decimals and others keep one digit, so 2.0
                                // shows as 2 and 0.47 as 0.5. String.format uses the default
                                // locale, so the decimal separator follows the device language.
                                double value = Double.parseDouble(val);
                                if (value == Math.round(value)) {
                                    textPerMatch.setText(String.format("%.0f", value));
                                } else {
                                    textPerMatch.setText(String.format("%.1f", value));
                                }
                            } catch (Exception ignored) {

                            }
                        }
                        if (lastItem) {
                            divider.setVisibility(View.GONE);
                        } else {
                            divider.setVisibility(View.VISIBLE);
                        }
                        statsLayout.addView(view);
                    }

                } catch (Exception ignored) {

                }
            }

        }
    }

    /**
     * Lists the team's past matches: a header at position 0, then teamHistory entry p - 1 at each
     * position p. With no history it shows only the header.
     */
    private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int viewTypeHeader = 1;
        private final int viewTypeItem = 2;

        private ResultsAdapter() {

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns null for an index outside teamHistory or a non-object entry; bind then leaves
         * the row cleared.
         */
        private JSONObject getMatch(int position) {
            try {
                int index = position - 1;
                JSONObject match = teamHistory.getJSONObject(index);
                return match;
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        public int getItemCount() {
            try {
                if (teamHistory == null || teamHistory.length() == 0) {
                    return 1;
                } else {
                    return 1 + teamHistory.length();
                }
            } catch (Exception e) {

            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position after the header is a match row.
            if (position == 0) {
                return viewTypeHeader;
            } else {
                return viewTypeItem;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                int viewType = getItemViewType(position);
                if (viewType == viewTypeHeader) {
                    HeaderHolder view = (HeaderHolder) holder;
                    view.bind();
                } else {
                    MatchResultHolder view = (MatchResultHolder) holder;
                    view.bind(getMatch(position));
                }
            } catch (Exception e) {
                Log.e("ADVSD", e.getLocalizedMessage());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder result = null;
            try {
                View itemView;
                LayoutInflater inflater;
                inflater = LayoutInflater.from(parent.getContext());
                if (viewType == viewTypeHeader) {
                    itemView = inflater.inflate(R.layout.advanced_stats_new_header, parent, false);
                    result = new HeaderHolder(itemView);
                } else {
                    itemView = inflater.inflate(R.layout.advanced_stats_new_team_item, parent, false);
                    result = new MatchResultHolder(itemView);
                }
            } catch (Exception e) {
                Log.e("ADVSD", e.getLocalizedMessage());
            }
            return result;
        }

        public class HeaderHolder extends RecyclerView.ViewHolder {
            private TextView title = null;
            private TextView message = null;

            public HeaderHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.textTitle);
                message = itemView.findViewById(R.id.textMessage);
            }

            public void bind() {
                try {
                    String localTitle = "Ultimi risultati";
                    String localMessage = "Stai visualizzando tutti gli incontri tra la squadra di appartenenza del calciatore e il prossimo avversario";
                    title.setText(localTitle.toUpperCase());
                    message.setText(localMessage);
                } catch (Exception e) {

                }
            }
        }

        /**
         * Shows one match: a title with season and gameweek, both team logos and three-letter
         * names, the score, and a coloured result tag.
         */
        public class MatchResultHolder extends RecyclerView.ViewHolder {
            private TextView title = null;
            private ImageView team1Image = null;
            private ImageView team2Image = null;
            private TextView team1Name = null;
            private TextView team2Name = null;
            private TextView scoreView = null;
            private TextView resultView = null;

            public MatchResultHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.textTitle);
                team1Image = itemView.findViewById(R.id.team1Image);
                team2Image = itemView.findViewById(R.id.team2Image);
                team1Name = itemView.findViewById(R.id.team1Name);
                team2Name = itemView.findViewById(R.id.team2Name);
                scoreView = itemView.findViewById(R.id.textScore);
                resultView = itemView.findViewById(R.id.textResult);
            }

            /**
             * Runs before each bind because rows are recycled. The result tag is hidden here and
             * is shown again only when the match has a result.
             */
            private void clear() {
                try {
                    title.setText("");
                    team1Image.setImageDrawable(null);
                    team2Image.setImageDrawable(null);
                    team1Name.setText("");
                    team2Name.setText("");
                    scoreView.setText(" - ");
                    resultView.setText("");
                    resultView.setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }

            public void bind(JSONObject match) {
                try {
                    clear();
                    // A null or empty match keeps the cleared placeholders, with the score showing
                    // a dash.
                    if (match == null || match.length() == 0) {
                        return;
                    }
                    String team1 = "";
                    String team2 = "";
                    if (match.has("season_name") && !match.isNull("season_name")) {
                        if (match.has("gameweek") && !match.isNull("gameweek")) {
                            // With season_name S and gameweek 5 the title reads "S (5a)". Without
                            // a gameweek only the season name is shown, and without a season name
                            // the title stays empty.
                            title.setText(String.format("%s (%da)", match.getString("season_name"), match.getInt("gameweek")));
                        } else {
                            title.setText(match.getString("season_name"));
                        }
                    }
                    // Missing team names become empty strings before the logos are loaded.
                    team1 = match.optString("home_team", "");
                    team2 = match.optString("away_team", "");
                    MyApplication.loadTeamLogo(team1Image, team1);
                    MyApplication.loadTeamLogo(team2Image, team2);
                    // Names are shortened to their first three characters and upper-cased.
                    team1Name.setText(team1.substring(0, 3).toUpperCase());
                    team2Name.setText(team2.substring(0, 3).toUpperCase());

                    // The score is shown only when both sides are present; otherwise the cleared
                    // dash stays.
                    if (match.has("home_score") && !match.isNull("home_score") && match.has("away_score") && !match.isNull("away_score")) {
                        scoreView.setText(String.format("%d - %d", match.getInt("home_score"), match.getInt("away_score")));
                    }
                    if (match.has("result") && !match.isNull("result")) {
                        String result = match.optString("result", "");
                        // An empty result ends bind here, so the tag stays hidden.
                        if (result.isEmpty()) {
                            return;
                        } else if (result.equalsIgnoreCase("WIN")) {
                            resultView.setText("VITTORIA");
                            resultView.setTextColor(ContextCompat.getColor(getContext(), R.color.emeraldgreen));
                            resultView.setBackgroundResource(R.drawable.advanced_stats_new_team_win);
                        } else if (result.equalsIgnoreCase("LOSE")) {
                            resultView.setText("SCONFITTA");
                            resultView.setTextColor(ContextCompat.getColor(getContext(), R.color.newGuidaDarkRedColor));
                            resultView.setBackgroundResource(R.drawable.advanced_stats_new_team_lose);
                        } else if (result.equalsIgnoreCase("DRAW")) {
                            resultView.setText("PAREGGIO");
                            resultView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                            resultView.setBackgroundResource(R.drawable.advanced_stats_new_team_draw);
                        }
                        // The tag becomes visible for any non-empty result; a value other than the
                        // three above shows it with the empty text left by clear.
                        resultView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                }
            }

        }
    }

    /**
     * Works like ResultsAdapter but over playerHistory: a header at position 0, then one row per
     * entry showing the player's mark and events in that match.
     */
    private class PerformanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int viewTypeHeader = 1;
        private final int viewTypeItem = 2;

        private PerformanceAdapter() {

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns null for an index outside playerHistory or a non-object entry, and bind treats
         * that as an empty row.
         */
        private JSONObject getMatch(int position) {
            try {
                int index = position - 1;
                JSONObject match = playerHistory.getJSONObject(index);
                return match;
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        public int getItemCount() {
            try {
                if (playerHistory == null || playerHistory.length() == 0) {
                    return 1;
                } else {
                    return 1 + playerHistory.length();
                }
            } catch (Exception e) {

            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return viewTypeHeader;
            } else {
                return viewTypeItem;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                int viewType = getItemViewType(position);
                if (viewType == viewTypeHeader) {
                    HeaderHolder view = (HeaderHolder) holder;
                    view.bind();
                } else {
                    PlayerMatchHolder view = (PlayerMatchHolder) holder;
                    view.bind(getMatch(position));
                }
            } catch (Exception e) {
                Log.e("ADVSD", e.getLocalizedMessage());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder result = null;
            try {
                View itemView;
                LayoutInflater inflater;
                inflater = LayoutInflater.from(parent.getContext());
                if (viewType == viewTypeHeader) {
                    itemView = inflater.inflate(R.layout.advanced_stats_new_header, parent, false);
                    result = new HeaderHolder(itemView);
                } else {
                    itemView = inflater.inflate(R.layout.advanced_stats_new_player_item, parent, false);
                    result = new PlayerMatchHolder(itemView);
                }
            } catch (Exception e) {
                Log.e("ADVSD", e.getLocalizedMessage());
            }
            return result;
        }

        public class HeaderHolder extends RecyclerView.ViewHolder {
            private TextView title = null;
            private TextView message = null;

            public HeaderHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.textTitle);
                message = itemView.findViewById(R.id.textMessage);
            }

            public void bind() {
                try {
                    String localTitle = "Performance incontri";
                    String localMessage = "Stai visualizzando le performance del calciatore in tutti gli incontri che hai disputato contro il suo prossimo avversario";
                    title.setText(localTitle.toUpperCase());
                    message.setText(localMessage);
                } catch (Exception e) {

                }
            }
        }

        /**
         * Shows one past match for the player: title, teams, the mark and fmark values, and rows
         * of event badges below them.
         */
        public class PlayerMatchHolder extends RecyclerView.ViewHolder {
            private TextView title = null;
            private ImageView team1Image = null;
            private ImageView team2Image = null;
            private TextView team1Name = null;
            private TextView team2Name = null;
            private TextView markView = null;
            private TextView fmarkView = null;
            private LinearLayout badgesLayout = null;


            public PlayerMatchHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.textTitle);
                team1Image = itemView.findViewById(R.id.team1Image);
                team2Image = itemView.findViewById(R.id.team2Image);
                team1Name = itemView.findViewById(R.id.team1Name);
                team2Name = itemView.findViewById(R.id.team2Name);
                markView = itemView.findViewById(R.id.textMark);
                fmarkView = itemView.findViewById(R.id.textFmark);
                badgesLayout = itemView.findViewById(R.id.layoutBM);
            }

            /**
             * Lays badges out in centred horizontal rows. Each row holds as many 38 dp slots as
             * fit in the width left after fixed margins, while the badges themselves are drawn at
             * 32 dp.
             */
            private void renderBadges(List<JSONObject> showbadges) {
                try {
                    if (showbadges == null || showbadges.isEmpty()) {
                        return;
                    }
                    int SMALL_BADGE_SIZE = 32;
                    int MEDIUM_BADGE_SIZE = 38;
                    int HORIZONTAL_PADDING = 16;
                    int HORIZONTAL_PADDING_TO_REMOVE = 70 + 8;

                    // The usable width is the screen width less 2 × 16, 16 and 78 dp, which is 126
                    // dp in all. On a 360 dp screen that leaves 234 dp, and 234 / 38 gives 6
                    // badges per row, so 8 badges make a row of 6 and a row of 2.
                    int screenWidth = DimensionUtils.getScreenWidthDp() - (HORIZONTAL_PADDING * 2) - 16 - HORIZONTAL_PADDING_TO_REMOVE;
                    int badgesPerList = screenWidth / MEDIUM_BADGE_SIZE;

                    List<List<JSONObject>> chunks = partition(showbadges, badgesPerList); //convert the list to a list of lists (chunks), each subList will have [badgesPerList] elements
                    for (int i = 0; i < chunks.size(); i++) {
                        LinearLayout layout = new LinearLayout(getContext());
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        layout.setGravity(Gravity.CENTER);
                        layout.setBackgroundColor(Color.TRANSPARENT);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(SMALL_BADGE_SIZE));
                        // Every row except the last gets a 4 dp bottom gap.
                        if (i < chunks.size() - 1) {
                            lp.setMargins(0, 0, 0, DimensionUtils.dpToPx(4));
                        }
                        layout.setLayoutParams(lp);

                        for (int elem = 0; elem < chunks.get(i).size(); elem++) {

                            View badgeView = LayoutInflater.from(getContext()).inflate(R.layout.advanced_stats_new_bm_view, badgesLayout, false);
                            ImageView iconView = badgeView.findViewById(R.id.iconView);
                            TextView textBadge = badgeView.findViewById(R.id.textBadge);

                            // The image code chosen in buildBadges selects the icon.
                            MyApplication.loadEventIcon(iconView, chunks.get(i).get(elem).optString("image", ""));

                            int value = chunks.get(i).get(elem).optInt("value", 0);
                            // A count of 1 shows just the icon; higher counts add a label such as
                            // x2.
                            if (value > 1) {
                                textBadge.setText(String.format("x%d", value));
                                textBadge.setVisibility(View.VISIBLE);
                            } else {
                                textBadge.setVisibility(View.GONE);
                            }

                            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(DimensionUtils.dpToPx(SMALL_BADGE_SIZE), DimensionUtils.dpToPx(SMALL_BADGE_SIZE));
                            // A 6 dp gap follows every badge except the last one in its row.
                            if (elem < chunks.get(i).size() - 1) {
                                badgeParams.setMargins(0, 0, DimensionUtils.dpToPx(6), 0);
                            }
                            badgeView.setLayoutParams(badgeParams);

                            layout.addView(badgeView);
                        }

                        badgesLayout.addView(layout);
                    }
                } catch (Exception ignored) {

                }
            }

            /**
             * Splits a list into consecutive chunks of size items, with the last chunk holding the
             * remainder: 8 items with size 3 give chunks of 3, 3 and 2. Each chunk is copied into
             * its own ArrayList, so it does not depend on the source list. An empty source gives
             * no chunks.
             */
            private <T> List<List<T>> partition(List<T> originalList, int size) {
                List<List<T>> partitions = new ArrayList<>();
                List<T> column = null;
                for (int i = 0; i < originalList.size(); i += size) {
                    int nextSize = Math.min(originalList.size(), i + size);
                    column = new ArrayList<>(originalList.subList(i, nextSize));
                    partitions.add(column);
                }
                return partitions;
            }

            /**
             * Reads a field as a whole number from its text form. A missing or null field, or text
             * such as "1.5" or an empty string, gives 0.
             */
            private int getIntOrZero(String field, JSONObject mark) {
                int value = 0;
                try {
                    if (mark.has(field) && !mark.isNull(field)) {
                        value = Integer.parseInt(mark.optString(field, ""));
                    }
                } catch (Exception ignored) {

                }
                return value;
            }

            /**
             * Turns the mark's event counts into badge descriptors, each holding an image code and
             * a count. The order is fixed: goal, gotgoal, owngoal, enter, exit, penalty, ycard,
             * rcard, mpenalty, spenalty. Only counts above zero produce a badge.
             */
            private void buildBadges(JSONObject mark) {
                List<JSONObject> showBadges = new ArrayList<>();

                try {
                    if (mark == null || mark.length() == 0) {
                        return;
                    }
                    //Goal
                    int goal = getIntOrZero("goal", mark);
                    if (goal > 0) {
                        JSONObject object = new JSONObject();
                        object.put("image", "G");
                        object.put("value", goal);
                        showBadges.add(object);
                    }
                    //Gotgoal
                    int gotGoal = getIntOrZero("gotgoal", mark);
                    if (gotGoal > 0) {
                        JSONObject object = new JSONObject();
                        object.put("image", "GG");
                        object.put("value", gotGoal);
                        showBadges.add(object);
                    }
                    //Owngoal
                    int ownGoal = getIntOrZero("owngoal", mark);
                    if (ownGoal > 0) {
                        JSONObject object = new JSONObject();
                        object.put("image", "OG");
                        object.put("value", ownGoal);
                        showBadges.add(object);
                    }
                    //Enter
                    int subbedIn = getIntOrZero("enter", mark);
                    if (subbedIn > 0) {
                        JSONObject object = new JSONObject();
                        object.put("image", "IN");
                        object.put("value", subbedIn);
                        showBadges.add(object);
                    }
                    //Exit
                    int subbedOut = getIntOrZero("exit", mark);
                    if (subbedOut > 0) {
                        JSONObject object = new JSONObject();
                        object.put("image", "OUT");
                        object.put("value", subbedOut);
                        showBadges.add(object);
                    }
                    //Penalty
                    int penalty = getIntOrZero("penalty", mark);
                    if (penalty > 0) {
                        JSONObject object = new JSONObject();
                        object.put("image", "PEN");
                        object.put("value", penalty);
                        showBadges.add(object);
                    }
                    //Ycard
                    int yellowCards = getIntOrZero("ycard", mark);
                    if (yellowCards > 0) {
                        JSONObject object = new JSONObject();
                        object.put("image", "YC");
                        object.put("value", yellowCards);
                        showBadges.add(object);
                    }
                    //Rcard
                    int redCards = getIntOrZero("rcard", mark);
                    if (redCards > 0) {
                        JSONObject object = new JSONObject();
                        object.put("image", "RC");
                        object.put("value", redCards);
                        showBadges.add(object);
                    }
                    //Mpenalty
                    int missedPenalty = getIntOrZero("mpenalty", mark);
                    if (missedPenalty > 0) {
                        JSONObject object = new JSONObject();
                        object.put("image", "MP");
                        object.put("value", missedPenalty);
                        showBadges.add(object);
                    }
                    //Spenalty
                    int savedPenalty = getIntOrZero("spenalty", mark);
                    if (savedPenalty > 0) {
                        JSONObject object = new JSONObject();
                        object.put("image", "SP");
                        object.put("value", savedPenalty);
                        showBadges.add(object);
                    }
                } catch (Exception ignored) {

                } finally {
                    // finally renders whatever was collected, even after the early return or an
                    // exception part way through; an empty list renders nothing.
                    renderBadges(showBadges);
                }
            }


            /**
             * Restores the placeholders and the low fmark style, because a recycled holder may
             * still carry a previous match's colours and badges.
             */
            private void resetViews() {
                try {
                    title.setText("");
                    team1Image.setImageDrawable(null);
                    team2Image.setImageDrawable(null);
                    team1Name.setText("");
                    team2Name.setText("");
                    markView.setText("-");
                    fmarkView.setText("-");
                    fmarkView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    fmarkView.setBackgroundResource(R.drawable.advanced_stats_new_fmark_low_background);
                    badgesLayout.removeAllViews();
                } catch (Exception ignored) {

                }
            }


            /**
             * Resets first, then fills the row from the match's mark object; a null or empty match
             * leaves the placeholders.
             */
            public void bind(JSONObject match) {
                try {
                    resetViews();
                    if (match == null || match.length() == 0) {
                        return;
                    }
                    // A missing mark becomes an empty object, so the lookups below find nothing
                    // and the placeholders stay; buildBadges then returns early for it.
                    JSONObject mark;
                    if (match.has("mark") && !match.isNull("mark")) {
                        mark = match.getJSONObject("mark");
                    } else {
                        mark = new JSONObject();
                    }
                    if (match.has("season_name") && !match.isNull("season_name")) {
                        // Here the gameweek comes from the mark's day field, not from the match:
                        // season S with day 12 gives "S (12a)".
                        if (mark.has("day") && !mark.isNull("day")) {
                            title.setText(String.format("%s (%da)", match.getString("season_name"), mark.getInt("day")));
                        } else {
                            title.setText(match.getString("season_name"));
                        }
                    }
                    String team1 = "";
                    String team2 = "";
                    // Team names and logos come from the nested match object inside mark, with its
                    // home and away keys.
                    if (mark.has("match") && !mark.isNull("match")) {
                        JSONObject matchTeams = mark.getJSONObject("match");
                        team1 = matchTeams.optString("home", "");
                        team2 = matchTeams.optString("away", "");
                        MyApplication.loadTeamLogo(team1Image, team1);
                        MyApplication.loadTeamLogo(team2Image, team2);
                        team1Name.setText(team1.substring(0, 3).toUpperCase());
                        team2Name.setText(team2.substring(0, 3).toUpperCase());
                    }
                    // The mark is formatted like value_per_match, so 6.0 shows as 6 and 6.5 as
                    // 6.5.
                    if (mark.has("mark") && !mark.isNull("mark")) {
                        String val = mark.optString("mark", "");
                        try {
                            double value = Double.parseDouble(val);
                            if (value == Math.round(value)) {
                                markView.setText(String.format("%.0f", value));
                            } else {
                                markView.setText(String.format("%.1f", value));
                            }
                        } catch (Exception ignored) {

                        }
                    }
                    if (mark.has("fmark") && !mark.isNull("fmark")) {
                        String val = mark.optString("fmark", "");
                        try {
                            double value = Double.parseDouble(val);
                            if (value == Math.round(value)) {
                                fmarkView.setText(String.format("%.0f", value));
                            } else {
                                fmarkView.setText(String.format("%.1f", value));
                            }
                            // Bands the fmark into low (below 6), mid (from 6 up to but not
                            // including 8) and high (8 and above, with white text). So 5.5 is low,
                            // 7 is mid and 8.5 is high.
                            if (value < 6) { //low
                                fmarkView.setBackgroundResource(R.drawable.advanced_stats_new_fmark_low_background);
                                fmarkView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                            } else if (value >= 6 && value < 8) { //mid
                                fmarkView.setBackgroundResource(R.drawable.advanced_stats_new_fmark_mid_background);
                                fmarkView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                            } else if (value >= 8) { //high
                                fmarkView.setBackgroundResource(R.drawable.advanced_stats_new_fmark_high_background);
                                fmarkView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                            }
                        } catch (Exception ignored) {

                        }
                    }

                    // Badges come last, after resetViews has emptied badgesLayout, so rows are not
                    // doubled when a holder is bound again.
                    buildBadges(mark);
                } catch (Exception ignored) {

                }
            }

        }
    }

}
