/*
 * Shows one match day's statistics in the activity's bottom sheet: a title, team abbreviations and
 * logos, two marks and a list of event counts. show() fills the header straight from the stored
 * ContentValues and builds event entries from eleven fixed stat keys. It then sets the
 * RecyclerView's height to 44dp per entry so every row fits. When no key has a positive count, the
 * events section is made invisible and no adapter is set. EventsAdapter keeps its own list of
 * those entries, and dismiss() acts only after show() has stored the sheet.
 */
package app.stats;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class MatchDaySheet {

    private AppCompatActivity activity;
    private BottomSheetLayout sheet = null;
    /**
     * Holds the caller's ContentValues itself, not a copy; it stays null when the activity was
     * null.
     */
    private ContentValues day = null;

    public MatchDaySheet(AppCompatActivity context, ContentValues values) {
        activity = context;
        if (activity == null) return;

        try {
            day = values;
        } catch (Exception ex) {}
    }

    public void dismiss() {
        try {
            if (sheet != null) sheet.dismissSheet();
        } catch (Exception ex) {}
    }

    /**
     * Finds the sheet, sets a 560dp peek height, inflates the layout and returns early when day is
     * empty. Otherwise it shows the view, clears the header and fills it, then builds and sizes
     * the events list.
     */
    public void show() {
        try {
            sheet = activity.findViewById(R.id.bottomsheet);
            sheet.setPeekSheetTranslation(DimensionUtils.dpToPx(560));

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.new_stats_match_day_layout, sheet, false);

            // A null or empty day opens nothing.
            if (day == null || day.size() == 0) {
                dismiss();
                return;
            }

            sheet.showWithSheetView(v);

            TextView dayName = v.findViewById(R.id.textTitle);
            // Each header view is cleared first, so a missing key leaves that field blank.
            dayName.setText("");
            TextView homeName = v.findViewById(R.id.textTeamHome);
            homeName.setText("");
            TextView awayName = v.findViewById(R.id.textTeamAway);
            awayName.setText("");
            TextView fmText = v.findViewById(R.id.textFM);
            fmText.setText("");
            TextView avgText = v.findViewById(R.id.textAVG);
            avgText.setText("");
            ImageView homeLogo = v.findViewById(R.id.imageTeamHome);
            ImageView awayLogo = v.findViewById(R.id.imageTeamAway);
            homeLogo.setImageDrawable(null);
            awayLogo.setImageDrawable(null);

            RelativeLayout bonuses = v.findViewById(R.id.layoutBonusMalus);
            // Visible by default; hidden further down when there are no events.
            bonuses.setVisibility(View.VISIBLE);

            RecyclerView rv = v.findViewById(R.id.eventsList);
            rv.setHasFixedSize(true);
            rv.setVerticalScrollBarEnabled(false);
            rv.setLayoutManager(new LinearLayoutManager(activity));
            rv.setScrollbarFadingEnabled(true);
            rv.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = rv.getLayoutParams();
            // Provisional one-row height, replaced once the events are counted.
            params.height = DimensionUtils.dpToPx(44);
            rv.setLayoutParams(params);

            Integer dayNumber = day.getAsInteger("day");
            // The whole title is upper-cased, e.g. 12 becomes "12A GIORNATA".
            if (dayNumber != null) dayName.setText(String.valueOf(dayNumber).concat("a giornata").toUpperCase());
            String home = day.getAsString("home");
            if (home != null && !home.isEmpty()) {
                // First three characters in upper case; the full name is passed to the logo
                // loader.
                homeName.setText(home.substring(0, 3).toUpperCase());
                MyApplication.loadTeamLogo(homeLogo, home);
            }
            String away = day.getAsString("away");
            if (away != null && !away.isEmpty()) {
                awayName.setText(away.substring(0, 3).toUpperCase());
                MyApplication.loadTeamLogo(awayLogo, away);
            }
            Double fmark = day.getAsDouble("fmark");
            // Missing or non-positive shows "SV"; 7.0 shows "7" and 6.5 shows "6.5".
            if (fmark == null || fmark <= 0) fmText.setText("SV");
            else {
                if (Math.round(fmark) == fmark) fmText.setText(String.format("%d", fmark.intValue()));
                else fmText.setText(String.format("%.01f", fmark));
            }
            Double avg = day.getAsDouble("mark");
            // Same display rule as above, applied to the "mark" key.
            if (avg == null || avg <= 0) avgText.setText("SV");
            else {
                if (Math.round(avg) == avg) avgText.setText(String.format("%d", avg.intValue()));
                else avgText.setText(String.format("%.01f", avg));
            }

            // Parallel arrays: stat key, icon code and label for each event type
            String[] fields = {"goal", "wingoal", "drawgoal", "gotgoal", "assist", "penalty", "mpenalty", "spenalty", "owngoal", "ycard", "rcard"};
            // Index i links a stat key to its icon code and label; all three arrays must keep the
            // same order and length for the loop bound of 11.
            String[] images = {"G", "WIN", "DRAW", "GG", "ASS", "PEN", "MP", "SP", "OG", "YC", "RC"};
            String[] texts = {"Gol", "Gol Vittoria", "Gol Pareggio", "Gol Subiti", "Assist", "Rigori", "Rigori Sbagliati", "Rigori Parati", "Autogol", "Ammonizione", "Espulsione"};

            // Only keys with a positive count become entries; assist=1 and rcard=2 give two
            // entries, assist first.
            List<ContentValues> events = new ArrayList<>();
            for (int i = 0; i < 11; i++) {
                String field = fields[i];
                Integer value = day.getAsInteger(field);
                if (value == null || value <= 0) continue;
                ContentValues event = new ContentValues();
                event.put("event", texts[i]);
                event.put("value", value);
                event.put("image", images[i]);
                events.add(event);
            }

            if (events.isEmpty()) {
                // INVISIBLE keeps the section's space in the layout while hiding it.
                bonuses.setVisibility(View.INVISIBLE);
                return;
            }

            // Size the list to fit all rows, 44dp each
            ViewGroup.LayoutParams params2 = rv.getLayoutParams();
            // Three events give dpToPx(132).
            params2.height = DimensionUtils.dpToPx(events.size() * 44);
            rv.setLayoutParams(params2);

            rv.setAdapter(new EventsAdapter(activity, events));
        } catch (Exception ex) {}
    }

    /**
     * Shows one row per event entry: icon, label and count.
     */
    private class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventViewHolder> {

        public class EventViewHolder extends RecyclerView.ViewHolder {
            private ImageView eventIcon = null;
            private TextView eventName = null;
            private TextView valueText = null;

            public EventViewHolder(View v) {
                super(v);
                eventIcon = v.findViewById(R.id.imageEvent);
                eventName = v.findViewById(R.id.textEvent);
                valueText = v.findViewById(R.id.textValue);
            }

            /**
             * Clears the recycled row so values from a previous bind do not remain.
             */
            private void reset() {
                try {
                    eventIcon.setImageDrawable(null);
                    eventName.setText("");
                    valueText.setText("");
                } catch (Exception ex) {}
            }

            /**
             * A null label shows a single space and a null count shows "x0". A count of 2 shows
             * "x2", and the icon is loaded only when a code is present.
             */
            public void bind(Context context, ContentValues values) {
                try {
                    reset();
                    if (values == null || values.size() == 0) return;
                    String name = values.getAsString("event");
                    eventName.setText((name == null) ? " " : name);
                    Integer value = values.getAsInteger("value");
                    if (value == null) valueText.setText("x" + 0);
                    else valueText.setText(String.format("x%d", value));
                    String image = values.getAsString("image");
                    if (image != null) MyApplication.loadEventIcon(eventIcon, image);
                } catch (Exception ex) {}
            }
        }

        private Context context = null;
        private List<ContentValues> events = null;

        /**
         * Copies the given entries into its own list; null gives an empty list.
         */
        public EventsAdapter(Context context, List<ContentValues> dbEvents) {
            try {
                this.context = context;
                events = new ArrayList<>();
                if (dbEvents != null) events.addAll(dbEvents);
            } catch (Exception ex) {}
        }

        /**
         * Returns null on an empty list or an out-of-range index, leaving that row blank.
         */
        public ContentValues getItem(int position) {
            try {
                if (events == null || events.size() == 0) return null;
                return events.get(position);
            } catch (Exception ex) {}
            return null;
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            try {
                holder.bind(this.context, getItem(position));
            } catch (Exception ex) {}
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView adds the row itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_stats_day_event_view, parent, false);
            return new EventViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // Row count equals the number of entries passed to the constructor.
            return events == null ? 0 : events.size();
        }
    }
}
