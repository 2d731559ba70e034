/*
 * Shows one row per match day of statistics in the activity's bottom sheet. The constructor copies
 * the given day list into days. show() finds the sheet, inflates the list layout and attaches a
 * RecyclerView whose DaysAdapter reads that outer days list directly. Each row holder clears its
 * views, then fills the day number, team abbreviations and logos and two marks. It then turns the
 * row's stat keys into event entries and adds one small icon per counted occurrence. Exceptions
 * are caught and dropped throughout, so a failure leaves the sheet unopened or a row partly
 * filled.
 */
package app.stats;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class AllDaysSheet {

    /**
     * Host activity: the sheet is looked up in it and it serves as the context for inflating views
     * and the adapter.
     */
    private AppCompatActivity activity;
    private BottomSheetLayout sheet = null;
    /**
     * Separate list holding the caller's entries, so adding to or removing from the caller's list
     * after construction does not change the rows. It stays null when the constructor got a null
     * activity.
     */
    private List<ContentValues> days = null;

    /**
     * Returns before building days when the activity is null; a null dayStats gives an empty list.
     * In both cases show() finds no days and does not open the sheet.
     */
    public AllDaysSheet(AppCompatActivity context, List<ContentValues> dayStats) {
        activity = context;
        if (activity == null) return;

        try {
            days = new ArrayList<>();
            if (dayStats != null) days.addAll(dayStats);
        } catch (Exception ex) {}
    }

    /**
     * Does nothing until show() has stored the sheet, so calling it first is harmless.
     */
    public void dismiss() {
        try {
            if (sheet != null) sheet.dismissSheet();
        } catch (Exception ex) {}
    }

    /**
     * Steps run in order: find the sheet, set its peek height from 560dp, and inflate the layout
     * with the sheet as parent but not attached. Only after the empty check is the view shown and
     * the list wired to it.
     */
    public void show() {
        try {
            sheet = activity.findViewById(R.id.bottomsheet);
            sheet.setPeekSheetTranslation(DimensionUtils.dpToPx(560));

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.new_stats_match_all_days_layout, sheet, false);

            // With no days to list, the sheet is dismissed instead of opened and no adapter is
            // created.
            if (days == null || days.size() == 0) {
                dismiss();
                return;
            }

            sheet.showWithSheetView(v);

            RecyclerView rv = v.findViewById(R.id.daysList);
            // The row count never changes after show(), because days is not modified later, so the
            // list size does not depend on its contents.
            rv.setHasFixedSize(true);
            rv.setVerticalScrollBarEnabled(false);
            rv.setLayoutManager(new LinearLayoutManager(activity));
            rv.setScrollbarFadingEnabled(true);
            rv.setVisibility(View.VISIBLE);
            // The adapter reads days from this outer instance, so both share the same list.
            rv.setAdapter(new DaysAdapter(activity));
        } catch (Exception ex) {}
    }

    /**
     * Maps each position straight to the same index in days, one row per day.
     */
    private class DaysAdapter extends RecyclerView.Adapter<DaysAdapter.DayViewHolder> {

        /**
         * Looks up its row views once in the constructor so bind() can reuse them on every
         * recycle.
         */
        public class DayViewHolder extends RecyclerView.ViewHolder {
            private ImageView homeLogo = null;
            private ImageView awayLogo = null;
            private TextView dayText = null;
            private TextView homeName = null;
            private TextView awayName = null;
            private TextView fmText = null;
            private TextView avgText = null;
            private LinearLayout eventsLayout = null;

            public DayViewHolder(View v) {
                super(v);
                this.homeLogo = v.findViewById(R.id.imageTeamHome);
                this.awayLogo = v.findViewById(R.id.imageTeamAway);
                this.homeName = v.findViewById(R.id.textTeamHome);
                this.awayName = v.findViewById(R.id.textTeamAway);
                this.dayText = v.findViewById(R.id.textDay);
                this.fmText = v.findViewById(R.id.textFM);
                this.avgText = v.findViewById(R.id.textAVG);
                this.eventsLayout = v.findViewById(R.id.layoutEvents);
            }

            // One icon per occurrence of each event (e.g. two goals -> two goal icons)
            private void addEventIcons(Context context, List<ContentValues> events) {
                try {
                    // Holders are recycled, so icons from the previously bound row are removed
                    // before new ones are added.
                    this.eventsLayout.removeAllViews();
                    if (events == null || events.size() == 0) return;

                    // Converts the 26dp icon size and 4dp right margin to pixels; at density 2.0
                    // that is a 52px square with an 8px gap.
                    float scale = context.getResources().getDisplayMetrics().density;
                    int width = (int)(26.0f * scale);
                    int margin = (int)(4.0f * scale);

                    for (ContentValues ev : events) {
                        if (ev == null || events.size() == 0) continue;
                        String img = ev.getAsString("image");
                        if (img == null || img.isEmpty()) continue;
                        Integer value = ev.getAsInteger("value");
                        // Entries with a missing or non-positive count add nothing; a count of 3
                        // adds three identical icons in a row.
                        if (value == null || value <= 0) continue;
                        for (int i = 0; i < value; i++) {
                            ImageView logo = new ImageView(context);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
                            lp.setMargins(0, 0, margin, 0);
                            logo.setLayoutParams(lp);
                            MyApplication.loadEventIcon(logo, img);
                            this.eventsLayout.addView(logo);
                        }
                    }
                } catch (Exception ex) {}
            }

            /**
             * Turns a row's stat keys into a list of events in fixed array order, each with label,
             * count and icon code. Keys that are absent or not positive are left out. For example
             * goal=2 and ycard=1 give two entries, goal first. Null or empty input returns an
             * empty list.
             */
            private List<ContentValues> buildEvents(ContentValues values) {
                List<ContentValues> events = new ArrayList<>();
                try {
                    if (values != null && values.size() != 0) {
                        // Parallel arrays: stat key, icon code and label for each event type
                        String[] fields = {"goal", "wingoal", "drawgoal", "gotgoal", "assist", "penalty", "mpenalty", "spenalty", "owngoal", "ycard", "rcard"};
                        // images and texts must stay in the same order as fields, since index i
                        // links all three.
                        String[] images = {"G", "WIN", "DRAW", "GG", "ASS", "PEN", "MP", "SP", "OG", "YC", "RC"};
                        String[] texts = {"Gol", "Gol Vittoria", "Gol Pareggio", "Gol Subiti", "Assist", "Rigori", "Rigori Sbagliati", "Rigori Parati", "Autogol", "Ammonizione", "Espulsione"};
                        // The bound 11 matches the length of each of the three arrays.
                        for (int i = 0; i < 11; i++) {
                            String key = fields[i];
                            Integer value = values.getAsInteger(key);
                            if (value == null || value <= 0) continue;
                            ContentValues ev = new ContentValues();
                            ev.put("event", texts[i]);
                            ev.put("value", value);
                            ev.put("image", images[i]);
                            events.add(ev);
                        }
                    }
                } catch (Exception ex) {}
                return events;
            }

            /**
             * Restores the blank state with regular typefaces. This is needed because bind() only
             * sets fields that are present and bolds at most one name, so values from a recycled
             * row would otherwise remain.
             */
            private void reset() {
                try {
                    this.homeLogo.setImageDrawable(null);
                    this.awayLogo.setImageDrawable(null);
                    this.homeName.setText("");
                    this.awayName.setText("");
                    this.dayText.setText("");
                    this.fmText.setText("");
                    this.avgText.setText("");
                    this.homeName.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    this.awayName.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    this.eventsLayout.removeAllViews();
                } catch (Exception ex) {}
            }

            /**
             * Always resets first; null or empty values leave the row blank.
             */
            public void bind(Context context, ContentValues values) {
                try {
                    reset();
                    if (values == null || values.size() == 0) return;
                    Integer day = values.getAsInteger("day");
                    // The day number gets an "a" suffix, e.g. 5 becomes "5a".
                    if (day != null) this.dayText.setText(String.valueOf(day).concat("a"));
                    String home = values.getAsString("home");
                    String away = values.getAsString("away");
                    String team = values.getAsString("team");
                    if (home == null) home = "";
                    if (away == null) away = "";
                    if (team == null) team = "";
                    if (!home.isEmpty()) {
                        // Shows the first three characters in upper case, e.g. "abcdef" becomes
                        // "ABC"; the full name is passed to the logo loader.
                        this.homeName.setText(home.substring(0, 3).toUpperCase());
                        MyApplication.loadTeamLogo(this.homeLogo, home);
                    }
                    if (!away.isEmpty()) {
                        this.awayName.setText(away.substring(0, 3).toUpperCase());
                        MyApplication.loadTeamLogo(this.awayLogo, away);
                    }
                    // Highlight the player's own team
                    if (team.equalsIgnoreCase(home)) this.homeName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    else if (team.equalsIgnoreCase(away)) this.awayName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    // A missing or non-positive mark shows "SV". A whole value such as 6.0 shows
                    // "6", since Math.round equals it, and 6.5 shows "6.5" with one decimal.
                    Double fmark = values.getAsDouble("fmark");
                    if (fmark == null || fmark <= 0) this.fmText.setText("SV");
                    else {
                        if (Math.round(fmark) == fmark) this.fmText.setText(String.format("%d", fmark.intValue()));
                        else this.fmText.setText(String.format("%.01f", fmark));
                    }
                    // Same display rule as above, applied to the "mark" key.
                    Double avg = values.getAsDouble("mark");
                    if (avg == null || avg <= 0) this.avgText.setText("SV");
                    else {
                        if (Math.round(avg) == avg) this.avgText.setText(String.format("%d", avg.intValue()));
                        else this.avgText.setText(String.format("%.01f", avg));
                    }

                    // Events come from the same values, so the icons match the row's marks and
                    // teams.
                    List<ContentValues> events = this.buildEvents(values);
                    this.addEventIcons(context, events);
                } catch (Exception ex) {}
            }
        }

        /**
         * Passed to every bind() so icon sizes use the display density.
         */
        private Context context = null;

        public DaysAdapter(Context context) {
            try {
                this.context = context;
            } catch (Exception ex) {}
        }

        /**
         * Returns null for an empty list; an out-of-range index throws inside the try and also
         * yields null, which bind() shows as a blank row.
         */
        public ContentValues getItem(int position) {
            try {
                if (days == null || days.size() == 0) return null;
                return days.get(position);
            } catch (Exception ex) {}
            return null;
        }

        @Override
        public void onBindViewHolder(DayViewHolder holder, int position) {
            try {
                holder.bind(this.context, getItem(position));
            } catch (Exception ex) {}
        }

        @Override
        public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView adds the row itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_stats_match_day_view, parent, false);
            return new DayViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // Follows days, so a null list gives zero rows.
            return days == null ? 0 : days.size();
        }
    }
}
