/*
 * Lets the user pick one province from a list read from a bundled CSV asset plus a fixed "Estero"
 * entry, and returns the choice to the caller. onCreate loads the full list into provinces and a
 * working copy into filteredProvinces, marks the province whose code was passed as "selected", and
 * binds a RecyclerView adapter that reads filteredProvinces. Each change in the SearchView
 * restarts a background filter task, which rebuilds filteredProvinces by name prefix and refreshes
 * the adapter. Tapping a row returns its code and name with RESULT_OK and finishes; back or the
 * home button finishes with RESULT_CANCELED.
 */
package com.torverex.fantamaster;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class ProvinceSelectorActivity extends MyBaseActivity {

    /**
     * A code and a display name. The code is matched against the selection and returned; the name
     * is shown, filtered on and also returned.
     */
    private class Province {
        private String code;
        private String name;

        public Province(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Renders whatever filteredProvinces holds at the time it is notified.
     */
    private class ProvinceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holds one row's container, label and flag image; the container is the click target.
         */
        public class ProvinceViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout layout = null;
            private TextView nameView = null;
            private ImageView flagView = null;

            public ProvinceViewHolder(View itemView) {
                super(itemView);

                layout = (RelativeLayout) itemView.findViewById(R.id.layoutProvince);
                nameView = (TextView) itemView.findViewById(R.id.textProvince);
                flagView = (ImageView) itemView.findViewById(R.id.imageProvince);
            }

            /**
             * Clears the text, hides the flag and drops the click listener, because a recycled
             * holder still carries the previous row's state.
             */
            private void reset() {
                try {
                    nameView.setText("");
                    flagView.setVisibility(View.GONE);

                    layout.setClickable(false);
                    layout.setOnClickListener(null);
                }
                catch (Exception e) {
                    // ignore
                }
            }

            /**
             * A null province, which comes from an out-of-range position, leaves the row reset and
             * not clickable. The flag is shown only when the code matches the current selection
             * ignoring case, so "rm" matches "RM".
             */
            public void bind(final Province province) {
                try {
                    reset();

                    if (province == null) {
                        return;
                    }

                    nameView.setText(province.getName());

                    layout.setClickable(true);
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectProvince(province);
                        }
                    });

                    if (selectedProvince != null && province.getCode().equalsIgnoreCase(selectedProvince.getCode())) {
                        flagView.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }

        /**
         * Returns null instead of throwing when the position is outside filteredProvinces.
         */
        public Province getProvince(int position) {
            try {
                return filteredProvinces.get(position);
            }
            catch (Exception e) {
                return null;
            }
        }

        /**
         * Reports 0 while filteredProvinces is null or empty.
         */
        @Override
        public int getItemCount() {
            int count = 0;
            try {
                if (filteredProvinces != null && !filteredProvinces.isEmpty()) {
                    count = filteredProvinces.size();
                }
            }
            catch (Exception e) {
                // ignore
            }

            return count;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                ((ProvinceViewHolder)holder).bind(getProvince(position));
            }
            catch (Exception e) {
                // ignore
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ProvinceViewHolder holder = null;
            try {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.province_selector_item_view, parent, false);
                holder = new ProvinceViewHolder(v);
            }
            catch (Exception e) {
                // ignore
            }
            return holder;
        }
    }

    /**
     * Builds a new filtered list on the background thread and copies it into filteredProvinces in
     * onPostExecute on the main thread. This keeps the list the adapter reads from being changed
     * off the main thread.
     */
    private class FilterProvincesTask extends AsyncTask<Boolean, Void, List<Province>> {

        /**
         * Keeps names that start with the trimmed, lower-cased query, so " Ro" becomes "ro" and
         * keeps "Roma". An empty query copies the full list. If an exception occurs, the entries
         * gathered so far are returned.
         */
        @Override
        protected List<Province> doInBackground(Boolean ...params) {

            List<Province> filteredList = new ArrayList<Province>();
            try {

                String searchString = "";
                if (searchView.getQuery() != null) {
                    searchString = searchView.getQuery().toString().trim().toLowerCase();
                }

                if (searchString.isEmpty()) {
                    filteredList.addAll(provinces);
                    return filteredList;
                }

                for (Province p : provinces) {
                    if (p.getName().toLowerCase().startsWith(searchString)) {
                        filteredList.add(p);
                    }
                }
            }
            catch (Exception e) {
                // ignore
            }

            return filteredList;
        }

        /**
         * The list is cleared and refilled in place rather than replaced. The adapter is notified
         * in finally, even if the copy fails.
         */
        @Override
        protected void onPostExecute(List<Province> filtered) {
            try {
                filteredProvinces.clear();
                if (filtered != null) {
                    filteredProvinces.addAll(filtered);
                }
            }
            catch (Exception e) {
                // ignore
            }
            finally {
                notifyAdapter();
            }
        }

        /**
         * A cancelled task gets this call instead of onPostExecute, so its result is dropped and
         * never reaches filteredProvinces.
         */
        @Override
        protected void onCancelled(List<Province> filtered) {

        }
    }

    /**
     * Views and state shared by the adapter, the filter task and the selection logic.
     */
    private RecyclerView recyclerView = null;
    private SearchView searchView = null;

    private List<Province> provinces = null;
    private List<Province> filteredProvinces = null;

    /**
     * The province passed in as "selected" or tapped by the user; its row shows the flag.
     */
    private Province selectedProvince = null;

    /**
     * The most recently started filter task, kept so that the next query change can cancel it.
     */
    private AsyncTask filterTask = null;
    private ProvinceAdapter adapter = null;

    /**
     * Cancels any running filter before starting a new one. With cancel(true), the older task's
     * result is discarded, so an outdated query cannot overwrite a newer one.
     */
    private void startFilter() {
        try {
            if (filterTask != null) {
                filterTask.cancel(true);
            }

            filterTask = new FilterProvincesTask().execute();
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Needs provinces to be loaded already. Picks the first province whose code equals the
     * "selected" extra, ignoring case. The selection stays null when the extra is absent, empty or
     * unmatched.
     */
    private void restoreSelection(Intent startingIntent) {
        try {
            Bundle b = startingIntent.getExtras();
            if (b == null) {
                return;
            }

            String selected = b.getString("selected", "");
            if (selected == null || selected.isEmpty()) {
                return;
            }

            if (provinces == null || provinces.isEmpty()) {
                return;
            }

            for (Province p : provinces) {
                if (p.getCode().equalsIgnoreCase(selected)) {
                    selectedProvince = p;
                    break;
                }
            }
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reads each CSV line as name then code, so "Roma,RM" becomes code "RM" and name "Roma". Lines
     * with fewer than two comma-separated fields are skipped, and extra fields are ignored.
     * "Estero" with code "XX" is appended after the file, and filteredProvinces starts as a copy
     * of the full list. If opening or reading the asset throws, the lists keep what was added so
     * far and "Estero" is not added.
     */
    private void loadProvinces() {
        try {
            provinces = new ArrayList<Province>();
            filteredProvinces = new ArrayList<Province>();

            try (InputStreamReader ipsr = new InputStreamReader(getAssets().open("province.csv"));
                 BufferedReader br = new BufferedReader(ipsr)) {
                String line;
                while ((line = br.readLine()) != null) {
                    String[] pieces = line.split(",");
                    if (pieces.length >= 2) {
                        provinces.add(new Province(pieces[1], pieces[0]));
                    }
                }
            }

            provinces.add(new Province("XX", "Estero"));

            filteredProvinces.addAll(provinces);
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Does nothing until onCreate has created the adapter.
     */
    private void notifyAdapter() {
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Hides the keyboard, records the choice and refreshes the flags. It then returns the
     * province's code as "selectedCode" and its name as "selectedName" with RESULT_OK, and
     * finishes.
     */
    private void selectProvince(Province selected) {
        try {
            hideKeyboard(this);

            // set the current province
            selectedProvince = selected;

            notifyAdapter();

            // set the selected province as result
            Intent returnIntent = new Intent();
            returnIntent.putExtra("selectedCode", selected.getCode());
            returnIntent.putExtra("selectedName", selected.getName());
            setResult(RESULT_OK, returnIntent);

            finish();
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Clears the SearchView focus, then asks the input method manager to hide the soft keyboard
     * for the window that holds the content view.
     */
    private void hideKeyboard(Activity activity) {
        try {
            searchView.clearFocus();

            View content = activity.findViewById(android.R.id.content);
            if (content != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
            }
        }
        catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_province_selector);

            searchView = (SearchView) findViewById(R.id.searchView);
            try {
                // Looks up the SearchView's inner text field by its platform id name to set its
                // font, size and color. If the lookup fails, the catch keeps the default styling
                // and setup continues.
                int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                TextView textView = (TextView) searchView.findViewById(id);
                textView.setTypeface(MyApplication.getTypeface("InterRegular"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                textView.setTextColor(androidx.core.content.ContextCompat.getColor(ProvinceSelectorActivity.this, R.color.darktext));
            }
            catch (Exception e) {
                // ignore;
            }
            // Both typing and submitting restart the filter, so the list follows every change to
            // the query.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    startFilter();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    startFilter();
                    return true;
                }
            });

            recyclerView = (RecyclerView) findViewById(R.id.list);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setHasFixedSize(true);
            recyclerView.setVerticalScrollBarEnabled(true);
            recyclerView.setLayoutManager(llm);
            recyclerView.setScrollbarFadingEnabled(true);

            // Order matters here. restoreSelection searches the list that loadProvinces builds,
            // and the adapter is attached only after both, so the first bind already sees the
            // selection.
            loadProvinces();
            restoreSelection(getIntent());

            adapter = new ProvinceAdapter();
            recyclerView.setAdapter(adapter);
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Cancels any filter still running so it cannot deliver results after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        hideKeyboard(this);
        if (filterTask != null) {
            filterTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Back sets RESULT_CANCELED and finishes here, without passing the key on to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The action bar home button likewise finishes with RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
