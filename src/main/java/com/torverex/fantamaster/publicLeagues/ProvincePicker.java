/*
 * Shows a bottom-sheet grid of provinces and reports the user's choice through
 * ProvinceSelectedListener. The provinces are loaded once from the province.csv asset, between an
 * "any" entry and an "other" entry. showSheet records the current selection and builds the sheet.
 * Tapping a cell only changes selectedProvince and redraws the grid, while the OK button hands the
 * choice to the listener and the cancel button closes without reporting. Most steps catch and drop
 * their exceptions, so a failure leaves the sheet partly built or unchanged.
 */
package com.torverex.fantamaster.publicLeagues;

import android.content.Context;
import android.content.res.AssetManager;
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
import geo.Province;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProvincePicker {

    /**
     * Set by the caller; with none set, OK only closes the sheet.
     */
    public ProvinceSelectedListener listener = null;

    private AppCompatActivity activity;
    private BottomSheetLayout bottomSheet = null;

    /**
     * Null when constructed with a null activity; otherwise starts with the "any" entry and ends
     * with the "other" entry.
     */
    private List<Province> provinces = null;
    /**
     * Entry to highlight; showSheet sets it from the caller and cell taps replace it.
     */
    private Province selectedProvince = null;

    public ProvincePicker(AppCompatActivity activity) {
        this.activity = activity;
        if (this.activity == null) {
            return;
        }

        try {
            provinces = new ArrayList<>();
            provinces.add(Province.anyProvince());

            // Read csv
            try {
                AssetManager assetManager = this.activity.getAssets();
                try (InputStream in = assetManager.open("province.csv");
                     InputStreamReader csvReader = new InputStreamReader(in);
                     BufferedReader reader = new BufferedReader(csvReader)) {

                    String line = "";

                    // Each line is split on commas and its first two columns become a Province;
                    // lines with fewer columns are skipped. A read failure keeps the entries read
                    // so far and still appends the "other" entry.
                    while((line = reader.readLine()) != null) {
                        String[] colonne = line.split(",");
                        if (colonne.length >= 2) {
                            provinces.add(new Province(colonne[0], colonne[1]));
                        }
                    }
                }

            } catch (Exception csvEx) {}

            provinces.add(Province.otherProvince());

        } catch (Exception e) {}
    }


    private void notifyListenerAndDismiss() {
        try {
            if (listener != null) {
                // A null selection or a default entry is reported to the listener as null.
                if (selectedProvince != null && !selectedProvince.isDefault()) {
                    listener.onProvinceSelected(selectedProvince);
                } else {
                    listener.onProvinceSelected(null);
                }
            }
        } catch (Exception e) {} finally {
            // The sheet closes even when the listener throws.
            dismissSheet();
        }
    }

    public void dismissSheet() {
        try {
            if (bottomSheet != null) {
                bottomSheet.dismissSheet();
            }
        } catch (Exception e) {}
    }

    /**
     * Needs an activity whose layout holds R.id.bottomsheet. Each call inflates a fresh sheet view
     * and adapter, and a null selectedProvince makes the default entry the highlighted one.
     */
    public void showSheet(Province selectedProvince) {
        try {

            this.selectedProvince = selectedProvince;

            bottomSheet = this.activity.findViewById(R.id.bottomsheet);
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(600));

            View view = LayoutInflater.from(activity).inflate(R.layout.provinces_picker_layout, bottomSheet, false);
            bottomSheet.showWithSheetView(view);

            // Widths are in dp: on a 360 dp wide screen availableWidth is 312 and each of the two
            // cells gets (312 - 8) / 2 = 152 dp, converted to pixels in onCreateViewHolder.
            int availableWidth = DimensionUtils.getScreenWidthDp() - 48;

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.provincesList);
            recyclerView.setHasFixedSize(true);
            GridLayoutManager layoutManager = new GridLayoutManager(this.activity, 2);
            recyclerView.setLayoutManager(layoutManager);
            int cellWidth = (availableWidth - 8) / 2;

            // Rounds up to whole rows and sizes the list to hold them all at 48 dp each, so 5
            // entries give 3 rows and 144 dp; an empty list still gets one row.
            int nRows = (provinces.size() + 1) / 2;
            if (nRows == 0) {
                nRows = 1;
            }
            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            params.height = DimensionUtils.dpToPx(nRows * 48);
            recyclerView.setLayoutParams(params);
            recyclerView.setAdapter(new ProvinceAdapter(this.activity, cellWidth));

            Button cancelButton = view.findViewById(R.id.cancelButton);
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel closes without calling the listener.
                    dismissSheet();
                }
            });

            Button okButton = view.findViewById(R.id.okButton);
            okButton.setClickable(true);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyListenerAndDismiss();
                }
            });

        } catch (Exception e) {}
    }

    private class ProvinceAdapter extends RecyclerView.Adapter<ProvinceAdapter.ProvinceViewHolder> {

        private Context context;
        private int cellWidth;

        public ProvinceAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            } catch (Exception e) {}
        }

        /**
         * Returns null for a missing or empty list and, through the caught exception, for an
         * out-of-range position.
         */
        public Province getProvince(int position) {
            try {
                if (ProvincePicker.this.provinces != null &&
                        ProvincePicker.this.provinces.size() != 0) {
                    return ProvincePicker.this.provinces.get(position);
                }
            } catch (Exception e) {}
            return null;
        }

        @Override
        public void onBindViewHolder(ProvinceViewHolder holder, final int position) {
            try {
                holder.bindProvince(context, getProvince(position),
                    ProvincePicker.this.selectedProvince);
            } catch (Exception e) {}
        }

        @Override
        public ProvinceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.new_stats_selector_cell_view, parent, false);

            // Inflating with the RecyclerView as parent gives the view grid layout params, which
            // the cast relies on; only the width is overridden.
            ViewGroup.MarginLayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            params.width = DimensionUtils.dpToPx(cellWidth);
            view.setLayoutParams(params);
            return new ProvinceViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return provinces == null ? 0 : provinces.size();
        }

        public class ProvinceViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;

            private TextView nameLabel = null;

            public ProvinceViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layoutContainer);
                nameLabel = itemView.findViewById(R.id.labelTitle);
            }

            private void resetCell(Context context) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    nameLabel.setText("");
                    applyHighlight(context, false);
                } catch (Exception e) {}
            }

            private void applyHighlight(Context context, boolean highlighted) {
                try {
                    if (highlighted) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        nameLabel.setTextColor(
                                ContextCompat.getColor(
                                        context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        nameLabel.setTextColor(
                                ContextCompat.getColor(
                                        context, R.color.darktext));
                    }
                } catch (Exception e) {}
            }

            public void bindProvince(Context context, final Province province,
                                     Province selectedProvince) {
                try {
                    // Reset first because holders are recycled; otherwise the label, click
                    // listener and highlight from a previous province would carry over.
                    resetCell(context);

                    nameLabel.setText(province.getName());

                    // With a selection, the entry whose name matches it ignoring case is
                    // highlighted; with none, the default entry is.
                    if (selectedProvince != null) {
                        if (province.name.equalsIgnoreCase(selectedProvince.name)) {
                            applyHighlight(context, true);
                        }
                    } else {
                        if (province.isDefault()) {
                            applyHighlight(context, true);
                        }
                    }

                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap only changes the pending choice and rebinds every cell so that
                            // just the new one is highlighted; the listener hears of it only on
                            // OK.
                            ProvincePicker.this.selectedProvince = province;
                            notifyDataSetChanged();
                        }
                    });

                } catch (Exception e) {}
            }
        }
    }

    /**
     * Called with the chosen province, or with null when nothing or a default entry was chosen.
     */
    public interface ProvinceSelectedListener {
        void onProvinceSelected(Province selectedProvince);
    }

}
