/*
 * Opens a full-screen, zoomable image whose address comes in the "picture" intent extra, and
 * closes itself when the extra is absent. ImageLoader loads the image into the PhotoView, and the
 * close menu item finishes the activity.
 */
package com.torverex.fantamaster;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.github.chrisbanes.photoview.PhotoView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ChatImageActivity extends MyBaseActivity {
    private PhotoView photoView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_chat_image);

        setTitle("Immagine");
        String picture = getIntent().getStringExtra("picture");
        // Without an address there is nothing to show, so the activity finishes and returns before
        // any view is touched.
        if (picture == null) {
            finish();
            return;
        }
        photoView = (PhotoView)findViewById(R.id.image);
        // Zoom is limited to between half size and four times size.
        photoView.setMaximumScale(4);
        photoView.setMinimumScale((float) 0.5);
        ImageLoader.getInstance().displayImage(picture, photoView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.close, menu);
        // Tapping close finishes the activity. Returning false leaves the event unconsumed, but
        // the activity is already finishing.
        menu.findItem(R.id.action_close).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                finish();
                return false;
            }
        });

        return true;
    }
}
