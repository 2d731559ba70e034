/*
 * Opens the video share chooser for the watermarked file's URI on the UI thread.
 */
package com.torverex.fantamaster;

class ShowShareChooserTask implements Runnable {

    final ShareListener listener;

    ShowShareChooserTask(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.showVideoShareChooser(listener.uri);
    }
}
