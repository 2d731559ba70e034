/*
 * Drives one BottomSheetLayout to show several dialogs: read-only guide text, a note editor,
 * one-line text or number input, a caller-supplied layout, and option lists. Each show method
 * inflates a layout without attaching it, hands it to the sheet and sets the peek height. It then
 * finds views by id and wires taps to the caller's callbacks; closing the sheet is left to those
 * callbacks. Option lists are drawn by OptionAdapter, which flips each Option's selected flag in
 * place, so the caller's list records the choices. The note and input dialogs register a dismiss
 * listener that hides the soft keyboard and then unregisters itself.
 */
package ui.sheet;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import java.util.ArrayList;

/**
 * Holds the sheet that every show method fills; the helper keeps no other state between calls.
 */
public class BottomSheetHelper {
    private BottomSheetLayout sheet;

    public BottomSheetHelper(BottomSheetLayout sheet) {
        this.sheet = sheet;
    }

    /**
     * Shows fixed text with a title. Confirm hands back the same text that was passed in, since
     * the text view is never read again, and cancel calls the cancel callback. The peek height is
     * 300 dp.
     */
    public void showGuideText(final Context context, String title, final String text, final ClickCallback cancel, final TextCallback callback) {

        // The layout is inflated without attaching it, so the findViewById calls on the sheet
        // below find its views only after showWithSheetView has added it.
        sheet.showWithSheetView(LayoutInflater.from(context).inflate(R.layout.bottom_guide_text, sheet, false));
        sheet.setPeekSheetTranslation(DimensionUtils.dpToPx(300));
        final TextView cancelTv = (TextView) sheet.findViewById(R.id.cancelNote);
        final TextView confirm = (TextView) sheet.findViewById(R.id.confirmNote);
        final TextView titleView = (TextView) sheet.findViewById(R.id.titleNote);
        final TextView noteEdit = (TextView) sheet.findViewById(R.id.noteText);

        noteEdit.setText(text);
        titleView.setText(title);

        // Typefaces are looked up by name from the application; the same names recur in the other
        // dialogs.
        cancelTv.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        confirm.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        titleView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        noteEdit.setTypeface(MyApplication.getTypeface("AkrobatRegular"));

        cancelTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                cancel.onClick();

            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                callback.onClick(text);
            }
        });


    }


    /**
     * Binds each Option to a row. A tap flips that Option's selected flag, tells the optional
     * listener, and repaints only that row's backgrounds; the adapter is never notified of the
     * change.
     */
    private class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

        private Context context;
        private ArrayList<Option> items;
        private ItemCheckListener listener;

        private OptionAdapter(ArrayList<Option> items, Context context, ItemCheckListener listener) {
            this.items = items;
            this.context = context;
            this.listener = listener;
        }


        /**
         * Every row uses the single multiselection row layout.
         */
        public int getItemViewType(int position) {
            return 0;
        }

        public BottomSheetHelper.OptionAdapter.OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_multiselection_row, parent, false);
            return new BottomSheetHelper.OptionAdapter.OptionViewHolder(view);
        }

        public void onBindViewHolder(final BottomSheetHelper.OptionAdapter.OptionViewHolder holder, final int listPosition) {

            final Option option = this.items.get(listPosition);
            TextView title = holder.titleView;
            title.setText(option.getLabel());
            title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            // Selected rows get the filled row and check backgrounds; unselected rows use the
            // unselected drawable for both.
            holder.rowLayout.setBackground(this.context.getResources().getDrawable(option.isSelected() ? R.drawable.bottom_sheet_multiselection : R.drawable.bottom_sheet_multiselection_unselected));
            holder.borderView.setBackground(this.context.getResources().getDrawable(option.isSelected() ? R.drawable.bottom_sheet_multiselection_check : R.drawable.bottom_sheet_multiselection_unselected));

            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // The flag is flipped before the listener runs, so the listener sees the new
                    // state.
                    option.setSelected(!option.isSelected());

                    if (OptionAdapter.this.listener != null) {
                        OptionAdapter.this.listener.onItemChecked(option);
                    }

                    // Repeats the bind-time background choice so the tapped row updates at once
                    // without a rebind.
                    holder.rowLayout.setBackground(OptionAdapter.this.context.getResources().getDrawable(option.isSelected() ? R.drawable.bottom_sheet_multiselection : R.drawable.bottom_sheet_multiselection_unselected));
                    holder.borderView.setBackground(OptionAdapter.this.context.getResources().getDrawable(option.isSelected() ? R.drawable.bottom_sheet_multiselection_check : R.drawable.bottom_sheet_multiselection_unselected));

                }
            });

        }

        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Caches the row views by id once per inflated row.
         */
        public class OptionViewHolder extends RecyclerView.ViewHolder {
            public ImageView checkView;
            public ViewGroup container;
            public LinearLayout rowLayout;
            public RelativeLayout borderView;
            public TextView titleView;

            public OptionViewHolder(View itemView) {
                super(itemView);
                this.container = (ViewGroup) itemView;
                this.titleView = (TextView) itemView.findViewById(R.id.titleRow);
                this.rowLayout = (LinearLayout) itemView.findViewById(R.id.linearRow);
                this.checkView = (ImageView) itemView.findViewById(R.id.check);
                this.borderView = (RelativeLayout) itemView.findViewById(R.id.borderCheck);

            }
        }
    }

    /**
     * Internal hook from the adapter to a show method; it may be null, which the adapter checks.
     */
    private interface ItemCheckListener {
        void onItemChecked(Option option);
    }

    /**
     * Receives each Option right after its selected flag is toggled in the read-only list.
     */
    public interface ItemCallback {
        void onItemSelected(Option selected);
    }

    /**
     * Shows a titled option list with the cancel, confirm and extra buttons hidden. Every tap
     * toggles the Option and is reported at once through the callback, with no confirm step.
     */
    public void showMultiSelectionReadOnly(final Context context, String title, ArrayList<Option> options, final ItemCallback callback) {

        View sheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_multi_selection, this.sheet, false);
        // Height is 60 dp per option plus 120 dp, capped at 600 dp: 3 options give 300 dp, and 10
        // options give 720, capped to 600.
        sheetView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(Math.min((options.size() * 60) + 120, 600))));
        this.sheet.showWithSheetView(sheetView);
        // The peek uses the same sum without the cap, so 10 options peek at 720 dp.
        this.sheet.setPeekSheetTranslation(DimensionUtils.dpToPx((options.size() * 60) + 120));

        TextView titleView = (TextView) this.sheet.findViewById(R.id.titleNote);
        RecyclerView optionsView = (RecyclerView) this.sheet.findViewById(R.id.options);

        this.sheet.findViewById(R.id.cancelNote).setVisibility(View.GONE);
        this.sheet.findViewById(R.id.confirmNote).setVisibility(View.GONE);
        this.sheet.findViewById(R.id.extraButton).setVisibility(View.GONE);

        // The list itself gets 60 dp per option, capped at 480 dp; 10 options give 600, capped to
        // 480.
        optionsView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(Math.min(options.size() * 60, 480))));

        titleView.setText(title);
        titleView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        optionsView.setAdapter(new OptionAdapter(options, context, new ItemCheckListener() {
            @Override
            public void onItemChecked(Option option) {

                callback.onItemSelected(option);
            }
        }));

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        optionsView.setLayoutManager(layoutManager);


    }

    public interface ClickCallback {
        void onClick();
    }

    public interface ExtraClickCallback {
        void onClick();
    }

    /**
     * Receives the whole options list, with its flags as the user toggled them; callers filter by
     * isSelected themselves.
     */
    public interface SelectionCallback {
        void onSelectionConfirmed(ArrayList<Option> selected);

    }

    /**
     * Shows a toggle list whose choices are reported only when confirm is tapped. Cancel and the
     * extra button call their own callbacks, and the extra button shows extraLabel. Sizes follow
     * the same 60 dp per option rules as the read-only list.
     */
    public void showMultiSelection(Context context, String title, String extraLabel, final ArrayList<Option> options, final ClickCallback cancelCallback, final SelectionCallback selectionCallback, final ExtraClickCallback extraClickCallback) {

        View sheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_multi_selection, this.sheet, false);
        sheetView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(Math.min((options.size() * 60) + 120, 600))));
        this.sheet.showWithSheetView(sheetView);
        this.sheet.setPeekSheetTranslation(DimensionUtils.dpToPx((options.size() * 60) + 120));

        TextView titleView = (TextView) this.sheet.findViewById(R.id.titleNote);
        RecyclerView optionsView = (RecyclerView) this.sheet.findViewById(R.id.options);
        TextView cancelView = (TextView) this.sheet.findViewById(R.id.cancelNote);
        TextView confirmView = (TextView) this.sheet.findViewById(R.id.confirmNote);
        TextView extraButton = (TextView) this.sheet.findViewById(R.id.extraButton);

        optionsView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(Math.min(options.size() * 60, 480))));

        cancelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                cancelCallback.onClick();
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Passes the caller's own list, since the adapter changed its Options in place.
                selectionCallback.onSelectionConfirmed(options);
            }
        });

        extraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                extraClickCallback.onClick();
            }
        });
        extraButton.setText(extraLabel);
        titleView.setText(title);


        titleView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        cancelView.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        confirmView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        extraButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        // No listener is given, so toggling reports nothing until confirm.
        optionsView.setAdapter(new OptionAdapter(options, context, null));

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        optionsView.setLayoutManager(layoutManager);
    }

    /**
     * Shows any layout with a peek of height dp and wires nothing, so the caller must find and set
     * up its views.
     */
    public void showLayout(Context context, int resLayout, int height) {

        sheet.showWithSheetView(LayoutInflater.from(context).inflate(resLayout, sheet, false));
        sheet.setPeekSheetTranslation(DimensionUtils.dpToPx(height));
    }

    /**
     * Shows an editable note: confirm returns the edited text and cancel drops it, both after
     * hiding the keyboard. The context must be an Activity, since it is cast to one to read the
     * display size and the current focus.
     */
    public void showNote(final Context context, String title, String note, final ClickCallback cancel, final TextCallback callback) {

        sheet.showWithSheetView(LayoutInflater.from(context).inflate(R.layout.bottom_sheet_note, sheet, false));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        // Two thirds of the real display height in pixels, dividing first: 1000 px gives 333, then
        // 666. The value goes to setPeekSheetTranslation without dp conversion, unlike the other
        // dialogs.
        int height  = (displayMetrics.heightPixels / 3) * 2;
        sheet.setPeekSheetTranslation(height);
        final TextView cancelNote = (TextView) sheet.findViewById(R.id.cancelNote);
        final TextView confirm = (TextView) sheet.findViewById(R.id.confirmNote);
        final TextView titleView = (TextView) sheet.findViewById(R.id.titleNote);
        final TextView noteEdit = (TextView) sheet.findViewById(R.id.noteEdit);

        noteEdit.requestFocus();
        noteEdit.setText(note);
        titleView.setText(title);

        cancelNote.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        confirm.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        titleView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        noteEdit.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        cancelNote.setOnClickListener(new View.OnClickListener() {
            // Hides the soft keyboard using the note field's window token before handing control
            // to the caller; "input_method" is the input method service name.
            public void onClick(View view) {

                ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
                cancel.onClick();

            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
                callback.onClick(noteEdit.getText().toString());
            }
        });

        // On dismissal, hides the keyboard from whichever view now has focus, then removes itself
        // so repeated dialogs do not stack listeners. Any exception silently skips the rest,
        // including the removal.
        com.flipboard.bottomsheet.OnSheetDismissedListener listener = new com.flipboard.bottomsheet.OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout b) {

                try {
                    if (((Activity) context).getCurrentFocus() != null) {
                        ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
                    }
                    sheet.removeOnSheetDismissedListener(this);
                } catch (Exception e) {

                }
            }
        };
        sheet.addOnSheetDismissedListener(listener);

    }

    /**
     * Same as showTextInputWithValue with no initial value, so the field keeps whatever text the
     * layout gives it.
     */
    public void showTextInputWithoutValue(final Context context, String title, String ok, String cancelString, final ClickCallback cancel, final TextCallback callback) {
        showTextInputWithValue(context, title, ok, cancelString, null, cancel, callback);
    }

    /**
     * Shows a one-line text input: confirm returns its text and cancel calls the cancel callback,
     * both after hiding the keyboard. Here the peek is set before the view is shown, and views are
     * found on sheetView itself, not through the sheet.
     */
    public void showTextInputWithValue(final Context context, String title, String ok, String cancelString, String value, final ClickCallback cancel, final TextCallback callback) {

        View sheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_one_line_input, sheet, false);
        sheet.setPeekSheetTranslation(DimensionUtils.dpToPx(250));
        sheet.showWithSheetView(sheetView);

        TextView titleView = (TextView) sheetView.findViewById(R.id.title);
        final TextView cancelButton = (TextView) sheetView.findViewById(R.id.cancelButton);
        TextView confirmButton = (TextView) sheetView.findViewById(R.id.confirmButton);
        final EditText input = (EditText) sheetView.findViewById(R.id.oneLineEdit);

        titleView.setText(title);
        confirmButton.setText(ok);
        cancelButton.setText(cancelString);

        // A null value leaves the field's text untouched.
        if (value != null) {
            input.setText(value);

        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(input.getWindowToken(), 0);
                cancel.onClick();

            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(input.getWindowToken(), 0);
                callback.onClick(input.getText().toString());
            }
        });

        // Same self-removing dismiss listener as in showNote.
        com.flipboard.bottomsheet.OnSheetDismissedListener listener = new com.flipboard.bottomsheet.OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout b) {

                try {
                    if (((Activity) context).getCurrentFocus() != null) {
                        ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
                    }
                    sheet.removeOnSheetDismissedListener(this);
                } catch (Exception e) {

                }
            }
        };
        sheet.addOnSheetDismissedListener(listener);

        // Focuses the field and asks for the soft keyboard implicitly; any exception here is
        // ignored.
        try {
            input.requestFocus();
            ((InputMethodManager) context.getSystemService("input_method")).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

        } catch (Exception e) {

        }

    }

    /**
     * Like showTextInputWithValue but for numbers. In this signature value comes before ok and
     * cancelString, null becomes an empty field, and the keyboard is not requested when the sheet
     * opens.
     */
    public void showTextInput(final Context context, String title, String value, String ok, String cancelString, final ClickCallback cancel, final TextCallback callback) {

        View sheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_one_line_input, sheet, false);
        sheet.setPeekSheetTranslation(DimensionUtils.dpToPx(250));
        sheet.showWithSheetView(sheetView);

        TextView titleView = (TextView) sheetView.findViewById(R.id.title);
        final TextView cancelButton = (TextView) sheetView.findViewById(R.id.cancelButton);
        TextView confirmButton = (TextView) sheetView.findViewById(R.id.confirmButton);
        final EditText input = (EditText) sheetView.findViewById(R.id.oneLineEdit);

        titleView.setText(title);
        confirmButton.setText(ok);
        cancelButton.setText(cancelString);

        input.setText(value == null ? "" : value);

        // Switches the field to number input; confirm still returns the raw text, which may be
        // empty.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(input.getWindowToken(), 0);
                cancel.onClick();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(input.getWindowToken(), 0);
                callback.onClick(input.getText().toString());
            }
        });

        // Same self-removing dismiss listener as the other input dialogs.
        com.flipboard.bottomsheet.OnSheetDismissedListener listener = new com.flipboard.bottomsheet.OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout b) {

                try {
                    if (((Activity) context).getCurrentFocus() != null) {
                        ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
                    }

                    sheet.removeOnSheetDismissedListener(this);
                } catch (Exception e) {

                }
            }
        };
        sheet.addOnSheetDismissedListener(listener);

    }

    /**
     * Receives the entered text, or, for showGuideText, the text originally passed in.
     */
    public interface TextCallback {
        void onClick(String text);
    }

}
