// Stand-in for awesome-app-rating's RateDialogClickListener (not served here).
package com.suddenh4x.ratingdialog.buttons;

public interface RateDialogClickListener {
    void onClick();
}
