/*
 * Builds a list dialog in code alone. The Builder collects items, texts, typefaces, sizes and
 * colours, and build assembles a vertical layout: an optional title, a ListView fed by an adapter
 * over the item list, and a cancel button. Picking a row dismisses the dialog and then calls the
 * item listener, while the cancel button cancels it, which runs the cancel listener. Only the
 * Builder can create the dialog, because the constructor is private and drops the window's own
 * title.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that lists items (an id, a text and an optional icon), with a title and a cancel
 * button. Tapping an item closes the dialog and hands its id to the OnItemClickListener.
 */
public class ListDialog extends Dialog {

    private ListDialog(Context context) {
        super(context);
        // This has to run before setContentView in build; any title is shown as a row of the
        // layout instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private static class Item {
        final long id;
        final String text;
        final Drawable icon;

        /**
         * The id is a long because the adapter's getItemId returns one; addItem widens its int.
         */
        Item(long id, String text, Drawable icon) {
            this.id = id;
            this.text = text;
            this.icon = icon;
        }
    }

    public static class Builder {
        private final Context context;
        private final List<Item> items = new ArrayList<>();
        private String title;
        private Typeface titleTypeface, itemTypeface, buttonTypeface;
        /**
         * Sizes are in sp and colours are ARGB ints; a null typeface keeps the TextView's default.
         */
        private float titleTextSize = 18, itemTextSize = 16, buttonTextSize = 16;
        private int backgroundColor = Color.WHITE, titleColor = Color.BLACK, itemTextColor = Color.DKGRAY,
                buttonTextColor = Color.GRAY;
        /**
         * Passed to setCancelable, where it governs only the back key and outside touches, since
         * the cancel button calls cancel() directly.
         */
        private boolean cancelable = true;
        private AdapterView.OnItemClickListener onItemClickListener;
        private DialogInterface.OnCancelListener onCancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder addItem(int id, String text) {
            return addItem(id, text, null);
        }

        public Builder addItem(int id, String text, Drawable icon) {
            items.add(new Item(id, text, icon));
            return this;
        }

        public Builder setTitleTypeface(Typeface typeface) {
            titleTypeface = typeface;
            return this;
        }

        public Builder setItemTypeface(Typeface typeface) {
            itemTypeface = typeface;
            return this;
        }

        public Builder setButtonTypeface(Typeface typeface) {
            buttonTypeface = typeface;
            return this;
        }

        public Builder setTitleTextSize(float sp) {
            titleTextSize = sp;
            return this;
        }

        public Builder setItemTextSize(float sp) {
            itemTextSize = sp;
            return this;
        }

        public Builder setButtonTextSize(float sp) {
            buttonTextSize = sp;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setTitleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder setItemTextColor(int color) {
            itemTextColor = color;
            return this;
        }

        public Builder setButtonTextColor(int color) {
            buttonTextColor = color;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            onItemClickListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            onCancelListener = listener;
            return this;
        }

        public ListDialog build() {
            // Each build makes a new dialog whose adapter reads this builder's items list itself.
            final ListDialog dialog = new ListDialog(context);
            // 16 dp in pixels, used as the padding of every text and as the icon gap; at density
            // 2.0 it is 32 px.
            int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(backgroundColor);
            // With no title, the list starts at the top of the layout.
            if (title != null) {
                TextView titleView = text(title, titleTypeface, titleTextSize, titleColor, pad);
                layout.addView(titleView);
            }
            ListView list = new ListView(context);
            list.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int position) {
                    return items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return items.get(position).id;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A new row is built on every call and convertView is not reused.
                    Item item = items.get(position);
                    TextView row = text(item.text, itemTypeface, itemTextSize, itemTextColor, pad);
                    if (item.icon != null) {
                        // setCompoundDrawables draws with the drawable's own bounds, so they are
                        // set here to a square two paddings wide, 64 px at density 2.0.
                        item.icon.setBounds(0, 0, 2 * pad, 2 * pad);
                        row.setCompoundDrawables(item.icon, null, null, null);
                        row.setCompoundDrawablePadding(pad);
                    }
                    return row;
                }
            });
            // id is the Item's id from getItemId and position is its index. The dialog is
            // dismissed first, and dismiss does not fire the cancel listener.
            list.setOnItemClickListener((parent, view, position, id) -> {
                dialog.dismiss();
                if (onItemClickListener != null) onItemClickListener.onItemClick(parent, view, position, id);
            });
            layout.addView(list);
            Button cancel = new Button(context);
            // A framework string, so the button text follows the device language.
            cancel.setText(android.R.string.cancel);
            cancel.setTextColor(buttonTextColor);
            cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
            if (buttonTypeface != null) cancel.setTypeface(buttonTypeface);
            cancel.setBackgroundColor(Color.TRANSPARENT);
            // cancel() runs onCancelListener and then dismisses the dialog.
            cancel.setOnClickListener(v -> dialog.cancel());
            layout.addView(cancel);
            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            // A null listener is allowed, in which case cancelling just closes the dialog.
            dialog.setOnCancelListener(onCancelListener);
            return dialog;
        }

        /**
         * Shared by the title and every row: the same padding on all four sides, the size in sp,
         * and the typeface only when one is given.
         */
        private TextView text(String value, Typeface typeface, float sp, int color, int pad) {
            TextView view = new TextView(context);
            view.setText(value);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            view.setTextColor(color);
            if (typeface != null) view.setTypeface(typeface);
            view.setPadding(pad, pad, pad, pad);
            return view;
        }
    }
}
