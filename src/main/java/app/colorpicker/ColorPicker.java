/*
 * Shows a bottom sheet with a seven-column grid of color swatches read from a JSON array of rows,
 * plus a trailing add cell that opens a free color-picker dialog. ColorPicker loads the rows once
 * at construction. Each showColorSheet call builds a fresh ColorAdapter that flattens the rows
 * into one list and highlights the swatch matching the preselected color. Tapping a swatch or
 * confirming the dialog goes through selectColor, which normalizes the value to a leading '#',
 * notifies the public listener and dismisses the sheet. Nearly every step swallows exceptions, so
 * bad data or a missing view leaves cells blank or the sheet unshown instead of crashing.
 */
package app.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;

public class ColorPicker {
    /**
     * Receives the chosen color with a leading '#', otherwise as written in the data or returned
     * by the dialog; its case and length are not normalized.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(String hexColor);
    }

    /**
     * Positions 0 to colors.size()-1 are swatches, and when showAddItem is set one further
     * position is the add cell.
     */
    private class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
        private Context context;
        private boolean showAddItem;
        private List<String> colors = null;
        private String selectedColor;
        /**
         * Cell edge in dp, used both for the cell's layout size and for the swatch corner radius.
         */
        private int itemSize;

        public class ColorViewHolder extends RecyclerView.ViewHolder {
            private RoundedImageView colorView;
            private RelativeLayout container;
            private ImageView plusIcon;

            public ColorViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layoutContainer);
                colorView = itemView.findViewById(R.id.view_color);
                plusIcon = itemView.findViewById(R.id.image_plus);
            }

            /**
             * RecyclerView reuses holders across positions, so the swatch color, plus icon and
             * highlight left by a previous binding are cleared first.
             */
            private void resetView() {
                try {
                    colorView.setBackgroundColor(Color.TRANSPARENT);
                    colorView.setClickable(true);
                    plusIcon.setVisibility(View.GONE);
                    setSelectedBackground(false);
                } catch (Exception e) {
                }
            }

            /**
             * The container background is the only on-screen marker of the currently selected
             * color.
             */
            private void setSelectedBackground(boolean highlight) {
                try {
                    if (highlight) {
                        container.setBackgroundResource(R.drawable.fm_color_picker_selected_background);
                    } else {
                        container.setBackgroundResource(R.drawable.fm_color_picker_unselected_background);
                    }
                } catch (Exception e) {
                }
            }

            public void bindAddItem(Context context, int itemSize) {
                try {
                    resetView();
                    plusIcon.setVisibility(View.VISIBLE);
                    // Half the cell's pixel size less 4 px; e.g. if dpToPx gives 100 px the radius
                    // is (100 - 8) / 2 = 46.
                    float radius = (DimensionUtils.dpToPx(itemSize) - 8.0F) / 2.0F;
                    colorView.setCornerRadius(radius);
                    colorView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    colorView.setClickable(true);
                    colorView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The add cell selects nothing itself; the dialog's OK button reports
                            // the choice through selectColor.
                            showCustomColorDialog();
                        }
                    });
                } catch (Exception e) {
                }
            }

            /**
             * A null hexColor is caught at the trim and leaves the cell as resetView left it; an
             * unparsable value is caught at parseColor, after the highlight has already been
             * decided.
             */
            public void bindColor(Context context, String hexColor, String selectedColor, int itemSize) {
                try {
                    resetView();
                    String normalizedHex = hexColor.trim();
                    if (!normalizedHex.startsWith("#")) {
                        normalizedHex = "#" + normalizedHex;
                    }
                    // Both sides get the same '#' normalization, so "ff0000" matches "#FF0000"
                    // under equalsIgnoreCase; a null selection becomes "#", which matches no
                    // color.
                    if (selectedColor != null) {
                        selectedColor = selectedColor.trim();
                    } else {
                        selectedColor = "";
                    }
                    if (!selectedColor.startsWith("#")) {
                        selectedColor = "#" + selectedColor;
                    }
                    setSelectedBackground(normalizedHex.equalsIgnoreCase(selectedColor));
                    float radius = (DimensionUtils.dpToPx(itemSize) - 8.0F) / 2.0F;
                    colorView.setCornerRadius(radius);
                    colorView.setBackgroundColor(Color.parseColor(normalizedHex));
                    colorView.setClickable(true);
                    colorView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The untrimmed hexColor is passed on because selectColor trims and
                            // prefixes it again before notifying the listener.
                            setSelectedBackground(true);
                            selectColor(hexColor);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }

        /**
         * Flattens the rows into one list in row order, trimming each entry and skipping null
         * rows, null entries and empty strings; e.g. [["#FF0000"," 00FF00"],null,[""]] gives
         * ["#FF0000","00FF00"]. A row that is not an array throws, and the catch keeps the colors
         * gathered so far; null or empty input yields an empty list.
         */
        public ColorAdapter(Context context, JSONArray colorsArray, String selectedColor, int itemSize, boolean showAddItem) {
            try {
                this.context = context;
                this.selectedColor = selectedColor;
                this.itemSize = itemSize;
                this.showAddItem = showAddItem;
                colors = new ArrayList<>();
                if (colorsArray != null && colorsArray.length() != 0) {
                    for (int rowIndex = 0; rowIndex < colorsArray.length(); rowIndex++) {
                        if (!colorsArray.isNull(rowIndex)) {
                            JSONArray row = colorsArray.getJSONArray(rowIndex);
                            for (int colorIndex = 0; colorIndex < row.length(); colorIndex++) {
                                if (!row.isNull(colorIndex)) {
                                    String hexColor = row.getString(colorIndex);
                                    if (hexColor != null && hexColor.length() != 0) {
                                        colors.add(hexColor.trim());
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            try {
                // The add cell is the single position past the last color (position ==
                // colors.size()).
                if (showAddItem && position >= colors.size()) {
                    holder.bindAddItem(context, itemSize);
                } else {
                    // getColor yields null for an out-of-range position, and bindColor swallows
                    // the resulting failure.
                    final String color = getColor(position);
                    holder.bindColor(context, color, selectedColor, itemSize);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Returns null for an empty list, and also for an out-of-range index because the
         * IndexOutOfBoundsException is caught.
         */
        public String getColor(int position) {
            try {
                if (colors != null && colors.size() != 0) {
                    return colors.get(position);
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            // Swatch count plus one for the add cell; e.g. 14 colors with showAddItem gives 15
            // positions, the last being the add cell.
            return (colors == null ? 0 : colors.size()) + (showAddItem ? 1 : 0);
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_color_picker_list_item, parent, false);
            // The cast relies on the RecyclerView already having its GridLayoutManager when cells
            // are created; showColorSheet ensures this by setting it before the adapter.
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // Square cells of itemSize dp, matching the width showColorSheet derives from the
            // screen.
            lp.width = DimensionUtils.dpToPx(itemSize);
            lp.height = DimensionUtils.dpToPx(itemSize);
            view.setLayoutParams(lp);
            return new ColorViewHolder(view);
        }
    }

    /**
     * Set by callers before showing the sheet; while null, a selection only dismisses the sheet.
     */
    public OnColorSelectedListener listener = null;
    /**
     * Kept from the last showColorSheet call so hideBottomSheet can dismiss it; null until the
     * sheet has been shown.
     */
    private BottomSheetLayout bottomSheet = null;

    private AppCompatActivity activity;

    /**
     * Rows of color strings. Stays null when activity is null or loading fails; the grid then
     * shows only the add cell and the peek height is 0.
     */
    private JSONArray pickerColors = null;
    /**
     * Only ever true here, so the add cell is always offered.
     */
    private boolean showEmptyItem = true;

    public ColorPicker(AppCompatActivity activity) {
        this.activity = activity;
        // A null activity skips loading; later calls that use it fail inside their own catch
        // blocks.
        if (activity == null)
            return;
        try {
            loadColors();
        } catch (Exception e) {
        }
    }

    /**
     * Common exit for swatch taps and the custom dialog; the finally dismisses the sheet even if
     * hexColor is null or the listener throws.
     */
    private void selectColor(String hexColor) {
        try {
            hexColor = hexColor.trim();
            if (!hexColor.startsWith("#")) {
                hexColor = "#" + hexColor;
            }
            if (listener != null) {
                listener.onColorSelected(hexColor);
            }
        } catch (Exception e) {
        } finally {
            hideBottomSheet();
        }
    }

    private float computePeekHeight(int itemSize) {
        try {
            // Uses the JSON row count plus one for the add cell, not the number of 7-column grid
            // rows the flattened list actually fills.
            int rows = (this.pickerColors.length() + (this.showEmptyItem ? 1 : 0));
            // Each row adds the cell size plus 4 dp, and 28 dp is added once; e.g. 3 JSON rows
            // plus the add cell with itemSize 48 gives 48*4 + 4*4 + 28 = 236 dp before conversion
            // to pixels.
            float height = itemSize * rows + 4.0f * rows + 28.0f;
            return AppUtils.dpToPx(height, activity);
        } catch (Exception e) {
            // Reached when pickerColors is null.
            return 0.0f;
        }
    }

    private void loadColors() {
        try {
            // The stored value must be a JSON array of arrays of color strings, as ColorAdapter
            // reads it; any parse failure leaves pickerColors null.
            pickerColors = new JSONArray(AnalyticsHelper.getString("picker_colors"));
        } catch (Exception e) {
        }
    }

    private void showCustomColorDialog() {
        try {
            ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(activity);
            builder.setTitle("Seleziona Colore");
            // OK reports the dialog's hex code through selectColor, which adds the '#' and also
            // closes the sheet.
            builder.setPositiveButton("OK", new com.skydoves.colorpickerview.listeners.ColorEnvelopeListener() {
                @Override
                public void onColorSelected(ColorEnvelope colorSelection, boolean fromUser) {
                    String hexColor = colorSelection.getHexCode();
                    selectColor(hexColor);
                }
            });
            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            final AlertDialog dialog = builder.create();
            // Dialog buttons exist only once the dialog is shown, so their text colors are set in
            // the show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (okButton != null) {
                            okButton.setTextColor(Color.parseColor("#090c65"));
                        }
                        if (cancelButton != null) {
                            cancelButton.setTextColor(Color.parseColor("#FF0040"));
                        }
                        if (neutralButton != null) {
                            neutralButton.setTextColor(Color.parseColor("#090c65"));
                        }
                    } catch (Exception e) {
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    public void hideBottomSheet() {
        try {
            if (bottomSheet != null) {
                bottomSheet.dismissSheet();
            }
        } catch (Exception e) {
        }
    }

    public void showColorSheetForColor(int color) {
        // A value of -1 opens the sheet with no color highlighted.
        if (color == -1) {
            showColorSheet(null);
            return;
        }
        try {
            // drop the alpha channel of the ARGB value
            String hexColor = "#" + Integer.toHexString(color).substring(2);
            showColorSheet(hexColor);
        } catch (Exception e) {
            // On failure the sheet still opens, just with no highlight.
            showColorSheet(null);
        }
    }

    public void showColorSheet(String selectedColor) {
        try {
            // Requires the activity layout to contain the bottomsheet view; without it the
            // resulting exception is caught and nothing is shown.
            bottomSheet = activity.findViewById(R.id.bottomsheet);
            View sheetContent = LayoutInflater.from(activity).inflate(R.layout.fm_color_picker_layout, bottomSheet, false);
            // The sheet is shown first and the grid is filled afterwards, once the adapter is
            // attached.
            bottomSheet.showWithSheetView(sheetContent);
            RecyclerView recyclerView = sheetContent.findViewById(R.id.colorSheetList);
            recyclerView.setHasFixedSize(true);
            // Must precede setAdapter because onCreateViewHolder casts each cell's layout params
            // to GridLayoutManager.LayoutParams.
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 7));
            int columnCount = 7;
            // Splits the screen width less 24 dp over the 7 columns with integer division; e.g.
            // 360 dp gives 336 / 7 = 48 dp per cell.
            int itemSize = (DimensionUtils.getScreenWidthDp() - 24) / columnCount;
            ColorAdapter adapter = new ColorAdapter(activity, pickerColors, selectedColor, itemSize, showEmptyItem);
            recyclerView.setAdapter(adapter);
            float peekHeight = computePeekHeight(itemSize);
            // computePeekHeight returns pixels, or 0 when no colors were loaded.
            bottomSheet.setPeekSheetTranslation(peekHeight);
        } catch (Exception e) {
        }
    }
}
