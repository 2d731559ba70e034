/*
 * Bottom-sheet grid for choosing a mark source. The picker works as a string label rather than as
 * the enum value. show stores the current label, inflates the sheet into the activity's
 * bottomsheet layout and sizes a three-column grid of the given sources. Tapping a cell stores
 * that source's label and redraws the grid. OK passes the stored label to SourceSelectionListener
 * through confirm, and Cancel only closes the sheet. The adapter and view holders read sources and
 * selectedSource from the outer picker, so the highlight always follows that shared field.
 */
package com.torverex.fantamaster.newmarks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class SourcePicker {

    private AppCompatActivity activity = null;
    /**
     * Assigned by the caller. If it is left null, OK just closes the sheet.
     */
    public SourceSelectionListener listener = null;

    private BottomSheetLayout sheet = null;
    private List<MarkSource> sources = null;
    private String selectedSource = "";

    /**
     * A null activity leaves sources null, so a later show does nothing visible. Non-null input is
     * copied, so the caller's list can change without affecting the grid.
     */
    public SourcePicker(AppCompatActivity activity, List<MarkSource> sources) {
        this.activity = activity;
        if (activity == null)
            return;

        try {
            this.sources = new ArrayList<>();
            if (sources != null)
                this.sources.addAll(sources);
        }
        catch (Exception ignored) {}
    }

    /**
     * Passes the label of the last tapped source, or whatever was given to show, which may be
     * null. The sheet closes even if the listener throws.
     */
    private void confirm() {
        try {
            if (listener != null) {
                this.listener.onSourceSelected(this.selectedSource);
            }
        }
        catch (Exception ignored) {}
        finally {
            this.dismissSheet();
        }
    }

    public void dismissSheet() {
        try {
            if (this.sheet != null) {
                sheet.dismissSheet();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Each call rebuilds the sheet view and adapter from scratch.
     */
    public void show(String selectedSource) {
        try {
            this.selectedSource = selectedSource;

            // Relies on a BottomSheetLayout with id bottomsheet in the activity. If it is absent,
            // show ends silently inside its try.
            this.sheet = activity.findViewById(R.id.bottomsheet);
            View view = LayoutInflater.from(activity).inflate(R.layout.new_marks_source_picker_layout, this.sheet, false);
            sheet.showWithSheetView(view);

            TextView title = view.findViewById(R.id.labelTitle);
            title.setText("Fonte voti");

            RecyclerView list = view.findViewById(R.id.sourcesList);
            list.setHasFixedSize(true);
            final int columns = 3;
            GridLayoutManager layoutManager = new GridLayoutManager(activity, columns);
            list.setLayoutManager(layoutManager);


            // calculate cell width
            int padding = 24;
            int margin = 8;
            int screenWidth = DimensionUtils.getScreenWidthDp();
            // Cell width in dp. A 360dp screen gives (360 - 48 - 16) / 3 = 98dp after integer
            // division.
            int cellWidth = (screenWidth - (2 * padding) - ((columns - 1) * margin)) / columns;

            // Rows at 48dp each: three sources fill exactly one row, and seven give 7 / 3 = 2 plus
            // 1 for the remainder, so 3. An empty list still gets one row.
            int items = sources.size() / columns;
            if (items == 0) items = 1;
            if (sources.size() % columns > 0) items++;

            ViewGroup.LayoutParams listLayoutParams = list.getLayoutParams();
            listLayoutParams.height = DimensionUtils.dpToPx(items * 48);
            list.setLayoutParams(listLayoutParams);

            SourceAdapter adapter = new SourceAdapter(activity, cellWidth);
            list.setAdapter(adapter);

            Button cancelButton = view.findViewById(R.id.cancelButton);
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissSheet();
                }
            });

            Button okButton = view.findViewById(R.id.okButton);
            okButton.setClickable(true);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirm();
                }
            });
        }
        catch (Exception ignored) {}
    }

    /**
     * Draws one cell per entry in the picker's sources and highlights the one whose label matches
     * selectedSource when it is bound.
     */
    private class SourceAdapter extends RecyclerView.Adapter<SourceAdapter.SourceViewHolder> {

        @Override
        public SourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_stats_selector_cell_view, parent, false);

            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // The stored width is in dp, so it is converted to pixels here. The cast relies on the
            // parent being the grid RecyclerView.
            layoutParams.width = DimensionUtils.dpToPx(cellWidth);
            view.setLayoutParams(layoutParams);

            return new SourceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SourceViewHolder holder, int position) {
            try {
                holder.bind(this.context, getItem(position), selectedSource);
            }
            catch (Exception ignored) {}
        }

        @Override
        public int getItemCount() {
            return sources == null ? 0 : sources.size();
        }

        private Context context = null;
        private int cellWidth;

        public SourceAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            } catch (Exception ignored) {}
        }

        /**
         * Returns null for an empty list or an out-of-range position. bind then fails inside its
         * try, and the cell stays blank and can't be clicked.
         */
        public MarkSource getItem(int position) {
            try {
                if (sources != null && sources.size() != 0)
                    return sources.get(position);
            } catch (Exception ignored) {}

            return null;
        }

        public class SourceViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container = null;
            private TextView title = null;

            public SourceViewHolder(@NonNull View itemView) {
                super(itemView);
                this.container = itemView.findViewById(R.id.layoutContainer);
                this.title = itemView.findViewById(R.id.labelTitle);
            }

            /**
             * Clears text, click handling and highlight before each bind, because RecyclerView
             * reuses cells for other positions.
             */
            private void reset(Context context) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    title.setText("");

                    applyStyle(context, false);
                }
                catch (Exception ignored) {}
            }

            private void applyStyle(Context context, boolean selected) {
                try {
                    if (selected) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        title.setTextColor(ContextCompat.getColor(context, R.color.white));
                    }
                    else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        title.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                    }
                }
                catch (Exception ignored) {}
            }

            public void bind(@NonNull Context context, MarkSource source, String selectedSource) {
                try {
                    reset(context);

                    // The cell shows the display text, which differs from the label used for
                    // matching.
                    title.setText(source.getDisplayName());

                    // Matches on the label from toString, ignoring case, so a selection given in
                    // any letter case still highlights. A null selection highlights nothing.
                    if (selectedSource != null && source.toString().equalsIgnoreCase(selectedSource))
                        applyStyle(context, true);

                    this.container.setClickable(true);
                    this.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stores the label, not the display text, because the label is what
                            // confirm passes on. notifyDataSetChanged rebinds every cell to move
                            // the highlight.
                            SourcePicker.this.selectedSource = source.toString();
                            notifyDataSetChanged();
                        }
                    });
                }
                catch (Exception ignored) {}
            }
        }
    }

    /**
     * Receives the label of the confirmed source, or the value first given to show if nothing was
     * tapped.
     */
    public interface SourceSelectionListener {

        void onSourceSelected(String source);
    }
}
