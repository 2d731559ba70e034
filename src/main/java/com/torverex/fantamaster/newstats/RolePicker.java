/*
 * Shows a bottom sheet holding a four-column grid of role filters and reports the chosen role to a
 * listener. show must run before any selection: it finds the activity's bottom sheet, inflates the
 * picker layout, and wires up the grid and the cancel and OK buttons. Tapping a cell stores that
 * role in the shared selectedRole field and redraws the grid so the matching cell is highlighted.
 * OK passes selectedRole to the listener and then closes the sheet, while cancel only closes it.
 * Most methods swallow their own exceptions, so a failure leaves the sheet unshown or partly set
 * up instead of throwing.
 */
package com.torverex.fantamaster.newstats;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

public class RolePicker {

    private AppCompatActivity activity = null;
    private BottomSheetLayout bottomSheet = null;
    /**
     * Own copy of the constructor's list, so later changes to the caller's list do not alter the
     * grid; it stays null when the activity is null.
     */
    private List<RoleFilter> roles = null;
    /**
     * Starts as show's argument, changes on each cell tap, and is the value OK reports, which may
     * be null.
     */
    private RoleFilter selectedRole = null;
    /**
     * Public and assigned by callers; when it is null, OK just closes the sheet.
     */
    public RoleSelectionListener listener = null;

    public RolePicker(AppCompatActivity activity, List<RoleFilter> roles) {
        try {
            this.activity = activity;
            // With no activity the roles list is never created, so getItemCount reports 0, and
            // show fails inside its catch when it calls findViewById on null.
            if (activity == null) {
                return;
            }
            this.roles = new ArrayList<>();
            if (roles != null) {
                this.roles.addAll(roles);
            }
        } catch (Exception e) {
        }
    }

    private void confirmSelection() {
        try {
            if (listener != null) {
                listener.onRoleSelected(selectedRole);
            }
        } catch (Exception e) {
        } finally {
            // In finally so the sheet closes even when the listener throws.
            dismiss();
        }
    }

    public void dismiss() {
        try {
            if (this.bottomSheet != null) {
                this.bottomSheet.dismissSheet();
            }
        } catch (Exception e) {
        }
    }

    public void show(RoleFilter initialSelection) {
        try {
            selectedRole = initialSelection;
            // Needs a BottomSheetLayout with id bottomsheet in the activity's current layout; if
            // it is missing, the next line throws and the catch leaves nothing shown.
            bottomSheet = activity.findViewById(R.id.bottomsheet);
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(320));
            View view = LayoutInflater.from(activity).inflate(R.layout.new_stats_role_picker_layout, bottomSheet, false);
            bottomSheet.showWithSheetView(view);
            // Setup recycler view
            RecyclerView recyclerView = view.findViewById(R.id.rolesList);
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, 4);
            recyclerView.setLayoutManager(layoutManager);
            // Width of each of the 4 columns after subtracting the fixed spacing
            int spacing = 48 + 24;
            // cellWidth is in dp, for example (360 - 72) / 4 = 72 on a 360dp screen; integer
            // division drops the remainder, so 411dp gives 339 / 4 = 84.
            int cellWidth = (DimensionUtils.getScreenWidthDp() - spacing) / 4;
            RecyclerView.Adapter adapter = new RoleAdapter(activity, cellWidth);
            recyclerView.setAdapter(adapter);
            // Setup buttons
            Button cancelButton = view.findViewById(R.id.cancelButton);
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes without calling the listener, so roles picked by tapping are not
                    // reported.
                    dismiss();
                }
            });
            Button okButton = view.findViewById(R.id.okButton);
            okButton.setClickable(true);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSelection();
                }
            });
        } catch (Exception e) {
        }
    }

    public interface RoleSelectionListener {
        void onRoleSelected(RoleFilter role);
    }

    /**
     * Reads the outer picker's roles and selectedRole directly, so a tap in any cell changes state
     * that every cell reads on its next bind.
     */
    private class RoleAdapter extends RecyclerView.Adapter<RoleAdapter.RoleViewHolder> {
        private Context context = null;
        private int cellWidth = 0;

        public RoleAdapter(Context context, int cellWidth) {
            try {
                this.context = context;
                this.cellWidth = cellWidth;
            } catch (Exception e) {
            }
        }

        public class RoleViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout container = null;
            private TextView label = null;

            public RoleViewHolder(View v) {
                super(v);
                container = v.findViewById(R.id.layoutContainer);
                label = v.findViewById(R.id.labelTitle);
            }

            /**
             * Clears the click handler, text and highlight that a recycled holder kept from the
             * role it showed before.
             */
            private void reset(Context context) {
                try {
                    container.setClickable(false);
                    container.setOnClickListener(null);
                    label.setText("");
                    updateStyle(context, false);
                } catch (Exception e) {
                }
            }

            private void updateStyle(Context context, boolean selected) {
                try {
                    if (selected) {
                        container.setBackgroundResource(R.drawable.new_stats_cell_selected_background);
                        label.setTextColor(ContextCompat.getColor(context, R.color.white));
                    } else {
                        container.setBackgroundResource(R.drawable.new_stats_cell_background);
                        label.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                    }
                } catch (Exception e) {
                }
            }

            public void bind(Context context, RoleFilter role, RoleFilter selectedRole) {
                try {
                    reset(context);
                    label.setText(role.getShortLabel());
                    // Compared by reference, so a cell is highlighted only when it holds the same
                    // RoleFilter object that was passed to show or tapped.
                    if (selectedRole != null && role == selectedRole) {
                        updateStyle(context, true);
                    }
                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RolePicker.this.selectedRole = role;
                            // Rebinding every cell removes the highlight from the previously
                            // selected role and applies it to the one just tapped.
                            RoleAdapter.this.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                }
            }
        }

        @Override
        public RolePicker.RoleAdapter.RoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_stats_selector_cell_view, parent, false);
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // Converts the dp width from show into pixels; the cast depends on the view being
            // inflated with the grid RecyclerView as its parent.
            layoutParams.width = DimensionUtils.dpToPx(cellWidth);
            view.setLayoutParams(layoutParams);
            return new RoleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RolePicker.RoleAdapter.RoleViewHolder holder, final int position) {
            try {
                holder.bind(context, getItem(position), selectedRole);
            } catch (Exception e) {
            }
        }

        public RoleFilter getItem(int position) {
            try {
                // An empty or null list gives null, and an out-of-range position also gives null
                // through the catch; bind then fails inside its own catch, leaving a blank cell
                // that cannot be clicked.
                if (roles != null && roles.size() != 0) {
                    return roles.get(position);
                }
                return null;
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return roles == null ? 0 : roles.size();
        }
    }
}
