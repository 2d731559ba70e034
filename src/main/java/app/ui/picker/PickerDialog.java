/*
 * Builds and shows a styled list dialog for choosing one of several entries. Static factories turn
 * raw label arrays into PickerItem arrays whose ids are startId plus the array index, leaving null
 * slots for entries they cannot map. Callers then pass that array to addItems, which drops the
 * nulls, set a click listener, and call show. The constructor sets the title and the shared look
 * before any item is added.
 */
package app.ui.picker;

import android.content.Context;
import android.graphics.Color;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import dialogs.ListDialog;

public class PickerDialog {

    /**
     * Created in the constructor and filled by addItems and setOnItemClickListener; show builds
     * the dialog from it, so those calls have to come first.
     */
    private ListDialog.Builder dialogBuilder;

    public PickerDialog(Context context, String title) {
        dialogBuilder = new ListDialog.Builder(context);
        dialogBuilder.setTitle(title);
        applyStyle(context);
    }

    /**
     * Every entry yields an item with no icon; an empty array gives an empty result.
     */
    public static PickerItem[] createTextItems(CharSequence[] items, int startId) {
        PickerItem[] pickerItems = new PickerItem[items.length];
        for (int i = 0; i < items.length; i++) {
            pickerItems[i] = new PickerItem(startId + i, items[i].toString(), null);
        }
        return pickerItems;
    }

    /**
     * Labels are lowercased before matching; any label other than the three places leaves a null
     * slot but keeps the id numbering, e.g. {"2° posto", "x"} with startId 10 gives a
     * silver-badged item with id 10 and a null at index 1.
     */
    public static PickerItem[] createMedalItems(Context context, CharSequence[] items, int startId) {
        PickerItem[] pickerItems = new PickerItem[items.length];
        for (int i = 0; i < items.length; i++) {
            switch (items[i].toString().toLowerCase()) {
                case "1° posto":
                    pickerItems[i] = new PickerItem(startId + i, "1° posto", MyApplication.getPositionBadge(ContextCompat.getColor(context, R.color.gold)));
                    break;
                case "2° posto":
                    pickerItems[i] = new PickerItem(startId + i, "2° posto", MyApplication.getPositionBadge(ContextCompat.getColor(context, R.color.silver)));
                    break;
                case "3° posto":
                    pickerItems[i] = new PickerItem(startId + i, "3° posto", MyApplication.getPositionBadge(ContextCompat.getColor(context, R.color.bronze)));
                    break;
            }
        }
        return pickerItems;
    }

    /**
     * Role codes match case-insensitively, so "p" and "P" both give "Portiere" with a "P" badge;
     * any other code leaves a null slot.
     */
    public static PickerItem[] createRoleItems(Context context, CharSequence[] items, int startId) {
        PickerItem[] pickerItems = new PickerItem[items.length];
        for (int i = 0; i < items.length; i++) {
            switch (items[i].toString().toLowerCase()) {
                case "p":
                    pickerItems[i] = new PickerItem(startId + i, "Portiere", MyApplication.getRoleBadge(ContextCompat.getColor(context, R.color.goalkeeper), "P"));
                    break;
                case "d":
                    pickerItems[i] = new PickerItem(startId + i, "Difensore", MyApplication.getRoleBadge(ContextCompat.getColor(context, R.color.defender), "D"));
                    break;
                case "c":
                    pickerItems[i] = new PickerItem(startId + i, "Centrocampista", MyApplication.getRoleBadge(ContextCompat.getColor(context, R.color.midfielder), "C"));
                    break;
                case "t":
                    pickerItems[i] = new PickerItem(startId + i, "Trequartista", MyApplication.getRoleBadge(ContextCompat.getColor(context, R.color.playmaker), "T"));
                    break;
                case "a":
                    pickerItems[i] = new PickerItem(startId + i, "Attaccante", MyApplication.getRoleBadge(ContextCompat.getColor(context, R.color.attacker), "A"));
                    break;
            }
        }
        return pickerItems;
    }

    /**
     * Each row is read as a label followed by two hex colours without the leading '#', e.g.
     * {"Roma", "8E1F2F", "F0BC42"} parses "#8E1F2F" and "#F0BC42" for the logo.
     */
    public static PickerItem[] createColoredItems(CharSequence[][] items, int startId) {
        PickerItem[] pickerItems = new PickerItem[items.length];
        for (int i = 0; i < items.length; i++) {
            // A row whose label is null is skipped, leaving a null slot that addItems ignores.
            if (items[i][0] != null) {
                try {
                    pickerItems[i] = new PickerItem(
                            startId + i,
                            items[i][0].toString(),
                            MyApplication.getTeamLogo(Color.parseColor("#" + items[i][1].toString()), Color.parseColor("#" + items[i][2].toString()))
                    );
                } catch (Exception ignored) {
                    // Any failure while building the logo, such as a malformed hex string that
                    // Color.parseColor rejects or a null colour, keeps the entry but without an
                    // icon.
                    pickerItems[i] = new PickerItem(startId + i, items[i][0].toString(), null);
                }
            }
        }
        return pickerItems;
    }

    /**
     * Runs from the constructor after the title is set, so every dialog gets the same typeface,
     * sizes and colours; setCancelable(true) lets the user dismiss it without choosing.
     */
    private void applyStyle(Context context) {
        //Default style
        dialogBuilder.setTitleTypeface(MyApplication.getTypeface("AkrobatBold"));
        dialogBuilder.setButtonTypeface(MyApplication.getTypeface("AkrobatBold"));
        dialogBuilder.setItemTypeface(MyApplication.getTypeface("AkrobatBold"));
        dialogBuilder.setTitleTextSize(18);
        dialogBuilder.setItemTextSize(18);
        dialogBuilder.setButtonTextSize(16);
        dialogBuilder.setBackgroundColor(Color.WHITE);
        dialogBuilder.setTitleColor(ContextCompat.getColor(context, R.color.bluegrey));
        dialogBuilder.setItemTextColor(ContextCompat.getColor(context, R.color.darkfmblue));
        dialogBuilder.setButtonTextColor(ContextCompat.getColor(context, R.color.bluegrey));
        dialogBuilder.setCancelable(true);
    }

    public void addItems(PickerItem[] pickerItems) {
        for (PickerItem pickerItem : pickerItems) {
            // Null slots from the factories stand for unmapped entries and are skipped, so the
            // shown list can be shorter than the array while ids still follow the original
            // positions.
            if (pickerItem != null) {
                dialogBuilder.addItem(pickerItem.id, pickerItem.text, pickerItem.icon);
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        dialogBuilder.setOnItemClickListener(listener);
    }

    /**
     * Builds a new dialog from the builder's current items and style on each call and displays it.
     */
    public void show() {
        dialogBuilder.build().show();
    }

}
