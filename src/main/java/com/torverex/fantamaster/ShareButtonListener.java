/*
 * Stores a fresh capture of the field view in activity.lineupBitmap before the dialog opens, so
 * either option shares the field as it looked at tap time. The dialog choice only sets the request
 * code of a storage permission request.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

/**
 * Draws the field into lineupBitmap and asks where to share it: request code 1 for an Instagram
 * story, 4 for the system chooser. onRequestPermissionsResult does the sharing.
 */
class ShareButtonListener implements View.OnClickListener {
    final CreateTeamLineupActivity activity;

    ShareButtonListener(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        View field = activity.findViewById(R.id.fieldFragment);
        // A field that is not laid out yet has zero size, which createBitmap rejects, so the tap
        // does nothing then.
        if (field == null || field.getWidth() == 0 || field.getHeight() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(field.getWidth(), field.getHeight(), Bitmap.Config.ARGB_8888);
        field.draw(new Canvas(bitmap));
        activity.lineupBitmap = bitmap;

        new AlertDialog.Builder(activity)
                .setTitle("CONDIVIDI FORMAZIONE")
                .setItems(new CharSequence[]{"Storia Instagram", "Altre app"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which == 0 ? 1 : 4);
                    }
                })
                .show();
    }
}
