/*
 * Callbacks that FullscreenChromeClient fires after it shows or hides a custom view.
 */
package com.torverex.fantamaster;

interface FullscreenListener {
    void onHide();

    void onShow();

}
