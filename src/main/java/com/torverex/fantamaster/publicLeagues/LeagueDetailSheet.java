/*
 * Shows one league, given as a JSONObject, in a bottom sheet: show() stores it, buildRows turns
 * its fields into an ordered list of DetailRow entries, and the inner adapter renders a header at
 * position 0 followed by those rows. The province list is read once from the province.csv asset in
 * the constructor and is used only to turn the league's province code into a display name. The
 * contact and subscribe buttons hand the stored league to the optional listener and then dismiss
 * the sheet. Most methods catch and discard exceptions, so a failure leaves the sheet partly
 * filled instead of propagating.
 */
package com.torverex.fantamaster.publicLeagues;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.DimensionUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import geo.Province;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeagueDetailSheet {

    /**
     * Needed for assets, the bottomsheet lookup, inflation and drawable lookup by name; a null
     * activity leaves provinces as the initial empty list.
     */
    private AppCompatActivity activity = null;
    /**
     * Assigned by show() and null before it, which dismissSheet checks for.
     */
    private BottomSheetLayout bottomSheet = null;
    /**
     * Current league; show() replaces it and never leaves it null, and both buildRows and the
     * header holder read it.
     */
    private JSONObject league = null;
    private List<Province> provinces = new ArrayList<Province>();

    /**
     * Shared with the adapter, which reads it directly with positions shifted by one for the
     * header; rebuilt on every show().
     */
    private List<DetailRow> rows = null;

    /**
     * Optional and assigned directly by callers; with no listener the buttons only dismiss the
     * sheet.
     */
    public LeagueDetailListener listener = null;

    public LeagueDetailSheet(AppCompatActivity act)
    {
        this.activity = act;
        rows = new ArrayList<>();

        // Provinces are loaded once per instance, so every later show() reuses the same list.
        loadProvinces();
    }

    private void onContactClicked()
    {
        try {
            if (this.listener != null)
                this.listener.onContact(league);
        }catch (Exception e){}
        finally {
            // Runs even when the listener throws, since the exception is swallowed before the
            // finally block.
            dismissSheet();
        }
    }

    private void loadProvinces()
    {
        try{

            if (this.activity == null)
                return;

            // Order is fixed: the any-province entry first, then one entry per usable CSV line,
            // then the other-province entry last.
            provinces = new ArrayList<Province>();
            provinces.add(Province.anyProvince());

            // A missing or unreadable asset is caught by this inner handler, so the other-province
            // entry is still appended after whatever lines were read.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.activity.getAssets().open("province.csv")))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The first two comma-separated fields go, in order, to the Province
                    // constructor; extra fields are ignored and lines with fewer than two fields
                    // are skipped.
                    String[] splits = line.split( "," );

                    if (splits.length < 2)
                        continue;

                    Province zone = new Province( splits[0], splits[1]);
                    provinces.add(zone);
                }
            }catch (Exception ignored) { }

            provinces.add(Province.otherProvince());

        }catch (Exception e){}
    }

    private void buildRows()
    {
        try{

            // Cleared first so repeated show() calls don't accumulate rows; an exception midway
            // leaves only the rows added before it.
            rows.clear();

            boolean passwordProtected = this.league.optBoolean("password_protected", false);
            boolean requiresApproval = this.league.optBoolean("require_approval", false);

            // Password takes precedence: a league with both flags set shows only the protected
            // row.
            if (passwordProtected) {
                rows.add(new DetailRow("Protetta", "Per iscriversi a questa lega è necessaria la password", "lock_close"));
            } else if (requiresApproval) {
                rows.add(new DetailRow("Richiede Approvazione", "Per iscriversi a questa Lega è necessaria l'approvazione dell'admin", "lock_close"));
            } else {
                rows.add(new DetailRow("Aperta", "Le iscrizioni a questa lega sono aperte a tutti", "lock_open"));
            }

            // The date string is used as the row title exactly as received; an empty value is
            // later shown as "-".
            String creationDate = this.league.optString("created", "");
            rows.add(new DetailRow(creationDate, "Data di creazione", "calendar_blank"));

            // Starts as an empty object so every options lookup below falls back to its default
            // when options is absent or JSON null.
            JSONObject options = new JSONObject();
            if (this.league.has("options") && !this.league.isNull("options"))
                options = this.league.getJSONObject("options");

            int teamsCount = this.league.optInt("teams_count", 0);
            // An absent, null, empty or non-numeric target, such as "abc", counts as 0.
            Integer goal = options.optInt("openleague_target", 0);

            if (goal == null)
                goal = 0;
            // The target is raised to at least the current count: 7 teams with a target of 10 give
            // "7/10", 12 teams with the same target give "12/12", and no target gives "7/7".
            String valore = String.format("%d/%d", teamsCount, Math.max(teamsCount, goal));
            rows.add(new DetailRow(valore, "Numero attuale di iscritti alla lega e obiettivo", "counter"));

            // Shown as stored, with no label mapping.
            String age = options.optString("age", "");
            rows.add(new DetailRow(age, "Range di età desiderato per i partecipanti", "account_check"));

            // Case-insensitive comparison; the first matching province wins, and without a match
            // the any-province entry's name is used.
            String code = options.optString("province", "");
            Province zone = null;
            for(Province province : this.provinces) {
                if(province.code.equalsIgnoreCase(code)){
                    zone = province;
                    break;
                }
            }

            if (zone != null)
                rows.add(new DetailRow(zone.getName(), "Provincia in cui è organizzata la lega", "map_marker"));
            else
                rows.add(new DetailRow(Province.anyProvince().name, "Provincia in cui è organizzata la lega", "map_marker"));

            // The section flag makes the adapter use the separator view, which shows only this
            // title.
            rows.add(new DetailRow("DETTAGLI LEGA", null, null, true));

            // Replacement order matters: "fantagazzetta,gazzetta" becomes "FANTAGAZZETTA,
            // GAZZETTA" and then "Redazionali, Gazzetta"; replacing GAZZETTA first would leave
            // "FANTAGazzetta".
            String src = options.optString("sources", "");
            if (!src.isEmpty()) {
                src = src.toUpperCase();
                src = src.replace(",",", ");
                src = src.replace("FANTAGAZZETTA", "Redazionali");
                src = src.replace("GAZZETTA", "Gazzetta");
                src = src.replace("CORRIERE", "Voto Statistico");
                src = src.replace("COMMUNITY", "Community");
            }
            rows.add(new DetailRow(src, "Fonti", "list_box"));

            // Same upper-case-then-replace scheme; a token not listed stays upper-cased.
            String assist_src = options.optString("assistsource", "");
            if (!assist_src.isEmpty()) {

                assist_src = assist_src.toUpperCase();
                assist_src = assist_src.replace("FANTAMASTER", "FantaMaster");
                assist_src = assist_src.replace("CLASSIC", "Classico");
            }
            rows.add(new DetailRow(assist_src, "Fonte di riferimento per l'assegnazione degli assist", "shoe_cleat"));

            String mode = options.optString("market_mode", "");
            rows.add(new DetailRow(mode, "Tipo di mercato", "gavel"));

            // Row added only for a positive start_day; 3 is shown as "3a".
            int startDay = this.league.optInt("start_day", 0);
            if (startDay > 0) {
                valore = String.format("%d", startDay);
                valore += "a";
                rows.add(new DetailRow(valore, "Giornata di inizio", "numeric_1_box_outline"));
            }

            // Only the string YES, in any letter case, selects the live row; a missing option
            // gives an empty string and the classic row.
            boolean live_subs = "YES".equalsIgnoreCase(options.optString("live_subs_enabled"));
            if(live_subs)
                rows.add(new DetailRow("Sostituzioni Live", "Puoi effettuare delle sostituzioni durante la giornata", "swap_horizontal"));
            else
                rows.add(new DetailRow("Sostituzioni Classiche", "Le sostituzioni vengono effettuate automaticamente a fine giornata", "swap_horizontal"));

        }catch(Exception e){}
    }

    private void onSubscribeClicked() {
        try{

            if (this.listener != null)
                this.listener.onSubscribe(this.league);

        }catch (Exception e){}
        finally {
            dismissSheet();
        }
    }

    /**
     * Does nothing before show() has assigned bottomSheet.
     */
    public void dismissSheet()
    {
        try{

            if (bottomSheet != null)
                bottomSheet.dismissSheet();

        }catch(Exception e){}
    }

    /**
     * Rows are rebuilt before the adapter is created, and a null league becomes an empty object so
     * every lookup falls back to its default.
     */
    public void show(JSONObject league)
    {
        try {

            this.league = league;

            if (this.league == null)
                this.league = new JSONObject();

            this.buildRows();

            boolean partecipo = this.league.optBoolean("participating", false);

            // Expects a BottomSheetLayout with id bottomsheet in the activity layout; otherwise
            // the next call throws and the swallowed exception leaves nothing shown.
            bottomSheet = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
            bottomSheet.setPeekSheetTranslation( DimensionUtils.dpToPx(640) );

            // The sheet is passed as parent with attachToRoot false, so the view gets layout
            // params without being added; showWithSheetView then presents it.
            View v = LayoutInflater.from(this.activity).inflate(R.layout.public_league_detail_view, this.bottomSheet, false);
            this.bottomSheet.showWithSheetView(v);

            TextView tv = (TextView) v.findViewById(R.id.labelTitle);
            tv.setText(this.league.optString("name", ""));

            RecyclerView list = (RecyclerView) v.findViewById(R.id.detailsList);
            list.setHasFixedSize(true);
            list.setVerticalScrollBarEnabled(false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
            list.setLayoutManager(layoutManager);
            list.setScrollbarFadingEnabled(true);
            list.setVisibility(View.VISIBLE);
            // A new adapter on each show() reads the rows built above.
            list.setAdapter( new LeagueDetailAdapter() );

            Button contact = (Button) v.findViewById(R.id.contactButton);
            contact.setClickable(true);
            contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onContactClicked();
                }
            });
            // isNull is also true for a missing key, so a league without admin, or whose admin has
            // no id, hides the contact button.
            if(this.league.isNull("admin") || this.league.getJSONObject("admin").isNull("id"))
                contact.setVisibility(View.GONE);
            else
                contact.setVisibility(View.VISIBLE);

            Button subscribe = (Button) v.findViewById(R.id.subscribeButton);
            subscribe.setClickable(true);
            subscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSubscribeClicked();
                }
            });
            // Subscribe is offered only when the league is not already joined.
            subscribe.setVisibility(partecipo ? View.GONE : View.VISIBLE);

        }catch (Exception e){}
    }

    private class LeagueDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The header appears only at position 0; separators come from rows flagged as section.
         */
        private final int TYPE_HEADER = 0;
        private final int TYPE_ITEM = 1;
        private final int TYPE_SEPARATOR = 2;

        /**
         * Takes an adapter position, not a row index; position 0 or any out-of-range position
         * yields null because the exception from get is swallowed.
         */
        public DetailRow getRow(int index)
        {
            try{

                if (rows == null || rows.size() == 0)
                    return null;

                // position 0 is the header, rows start at position 1
                return rows.get(index - 1);

            }catch (Exception e){}

            return null;
        }

        @Override
        public int getItemCount() {

            // At least one item, so the header shows even with no rows; 9 rows give 10 items.
            if (rows.size() <= 0)
                return 1;

            return rows.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {

            if (position == 0)
                return TYPE_HEADER;

            // A null row falls back to the item type, whose holder then shows dashes only.
            DetailRow row = getRow(position);
            if (row == null)
                return TYPE_ITEM;

            if (row.section)
                return TYPE_SEPARATOR;

            return TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            try {

                int type = this.getItemViewType(position);

                // The casts rely on onCreateViewHolder having built the matching holder for this
                // same view type.
                if (type == TYPE_ITEM)
                    ((DetailItemHolder) holder).bind( this.getRow(position) );
                else if (type == TYPE_HEADER)
                    ((HeaderHolder) holder).bind();
                else
                    ((SeparatorHolder)holder).bind( this.getRow(position) );

            }catch (Exception e){}
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder view_holder = null;

            try {

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                if (viewType == TYPE_ITEM){
                    View rowView = inflater.inflate(R.layout.public_league_detail_list_item, parent, false);
                    view_holder = new DetailItemHolder(rowView);
                }
                else if (viewType == TYPE_HEADER){
                    View rowView = inflater.inflate(R.layout.public_league_detail_header_item, parent, false);
                    view_holder = new HeaderHolder(rowView);
                }
                else {
                    // Any type other than item or header, which in practice is TYPE_SEPARATOR,
                    // gets the separator layout.
                    View rowView = inflater.inflate(R.layout.public_league_detail_seprator_item, parent, false);
                    view_holder = new SeparatorHolder(rowView);
                }

            }catch (Exception e){}

            return view_holder;

        }

        public class DetailItemHolder extends RecyclerView.ViewHolder {

            private ImageView icon = null;
            private TextView title = null;
            private TextView description = null;

            public DetailItemHolder(View v) {
                super(v);

                this.icon = (ImageView) v.findViewById(R.id.imageIcon);
                this.title = (TextView) v.findViewById(R.id.textTitle);
                this.description = (TextView) v.findViewById(R.id.textDescription);
            }

            /**
             * Resets a recycled holder so text and icon from an earlier row don't remain.
             */
            private void clear() {

                try{

                    this.icon.setImageDrawable(null);
                    this.title.setText("-");
                    this.description.setText("-");

                }catch(Exception e){}
            }

            public void bind(DetailRow row) {
                try{

                    this.clear();

                    if (row == null)
                        return;

                    // A null or empty title or description shows as "-", so a row with an empty
                    // creation date still shows a placeholder.
                    if (row.title == null || row.title.isEmpty())
                        this.title.setText("-");
                    else
                        this.title.setText(row.title);

                    if (row.description == null || row.description.isEmpty())
                        this.description.setText("-");
                    else
                        this.description.setText(row.description);

                    if (row.icon != null) {
                        // The icon string is a drawable resource name resolved at runtime;
                        // getIdentifier returns 0 for an unknown name, which leaves the icon
                        // cleared.
                        int resId = activity.getResources().getIdentifier(row.icon, "drawable", activity.getPackageName());
                        if (resId > 0)
                            icon.setImageResource(resId);
                    }


                }catch(Exception e){}
            }
        }

        public class HeaderHolder extends RecyclerView.ViewHolder {

            private TextView description = null;
            private CircleImageView adminImage = null;
            private TextView adminName = null;

            public HeaderHolder(View itemView) {
                super(itemView);

                this.description = (TextView) itemView.findViewById(R.id.labelDescription);
                this.adminImage = (CircleImageView) itemView.findViewById(R.id.adminImage);
                this.adminName = (TextView) itemView.findViewById(R.id.textAdmin);
            }

            /**
             * Resets to the default picture and hides the description before each bind.
             */
            private void clear() {
                try{

                    this.adminName.setText("");
                    this.adminImage.setImageResource(R.drawable.player);
                    this.description.setText("");
                    this.description.setVisibility(View.GONE);

                }catch(Exception e){}
            }

            public void bind() {
                try{

                    this.clear();

                    if (league == null)
                        return;

                    // The description view is made visible only for a non-empty description.
                    String desc = league.optString("description", "");
                    if (!desc.isEmpty()){
                        description.setText(desc);
                        description.setVisibility(View.VISIBLE);
                    }

                    // A missing or null admin shows "-" with the default picture and skips the
                    // rest.
                    if (!league.has("admin") || league.isNull("admin")){
                        this.adminName.setText("-");
                        this.adminImage.setImageResource(R.drawable.player);
                        return;
                    }

                    JSONObject admin = league.getJSONObject("admin");
                    // getString throws when admin has no name, ending the bind early, but clear()
                    // has already set the default picture.
                    this.adminName.setText(admin.getString("name"));

                    if (admin.has("profile_pic_url") && !admin.isNull("profile_pic_url"))
                    {
                        // The picture is loaded by the shared ImageLoader singleton into the
                        // circle view.
                        ImageLoader imageloader = ImageLoader.getInstance();
                        imageloader.displayImage( admin.getString("profile_pic_url"), this.adminImage );
                    }
                    else
                        this.adminImage.setImageResource(R.drawable.player);

                }catch(Exception e){}
            }
        }

        public class SeparatorHolder extends RecyclerView.ViewHolder {

            private TextView title = null;

            public SeparatorHolder(View itemView) {
                super(itemView);

                this.title = (TextView) itemView.findViewById(R.id.textTitle);
            }

            private void clear() {

                try{

                    this.title.setText("");

                }catch(Exception e){}
            }

            public void bind(DetailRow row) {
                try{

                    this.clear();

                    if (row == null)
                        return;

                    // Only the title is shown; a section row's description and icon are not used.
                    this.title.setText( row.title );

                }catch(Exception e){}
            }
        }
    }

    /**
     * Both callbacks receive the league stored by show(), which is an empty object when show() was
     * given null.
     */
    public interface LeagueDetailListener{
        public void onContact(JSONObject league);
        public void onSubscribe(JSONObject league);
    }

    /**
     * Non-static inner class, so rows can only be created through a LeagueDetailSheet instance.
     */
    public class DetailRow {

        public String title;
        public String description;
        public String icon;
        public boolean section;

        /**
         * The three-argument form always creates an ordinary item row.
         */
        public DetailRow(String title, String description, String icon){
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.section = false;
        }

        public DetailRow(String title, String description, String icon, boolean section) {
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.section = section;
        }
    }
}
