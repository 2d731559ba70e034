/*
 * One picker entry: id, label and optional icon, read by PickerDialog.addItems.
 */
package app.ui.picker;

import android.graphics.drawable.Drawable;

public class PickerItem {

    int id;
    String text;
    Drawable icon;

    public PickerItem(int id, String text, Drawable icon) {
        this.id = id;
        this.text = text;
        this.icon = icon;
    }
}
