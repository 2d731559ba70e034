/*
 * Draws the dialog's QR container to a bitmap and sends it through the system share sheet. The
 * share button runs shareQrCode, which renders the container with renderQrBitmap, requests any
 * missing media permissions and returns. onRequestPermissionsResult calls shareQrCode again for
 * request code 999 once the first permission is granted. The image is written as PNG to the file
 * from AppUtils.createPngCaptureTarget, and its URI is sent with ACTION_SEND through a chooser.
 * onResume fixes the dialog window at 306 by 386 dp.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;
import java.io.OutputStream;

import toast.ToastUtils;

/**
 * Dialog that shows a prepared QR bitmap and shares the whole container as a PNG. The bitmap is
 * kept in the arguments too, from which a fragment recreated by the framework reads it back; with
 * no bitmap the image is hidden.
 */
public class LeagueQrDialogFragment extends androidx.fragment.app.DialogFragment {

    private Bitmap qrBitmap = null;
    private RelativeLayout qrContainer = null;

    /**
     * Empty constructor used when the framework recreates the fragment. onCreate then reads the
     * bitmap from the arguments.
     */
    public LeagueQrDialogFragment() {
    }

    public LeagueQrDialogFragment(Bitmap qrBitmap) {
        this.qrBitmap = qrBitmap;
        Bundle args = new Bundle();
        args.putParcelable("qrBitmap", qrBitmap);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the bitmap constructor sets this field. After recreation it is null, so the copy in
        // the arguments is used.
        if (qrBitmap == null && getArguments() != null) {
            qrBitmap = getArguments().getParcelable("qrBitmap");
        }
    }

    private void shareQrCode() {
        try {
            // The container is rendered before the permission check. When permissions are missing,
            // the rendering is done again after the grant.
            Bitmap bm = renderQrBitmap();
            if (bm == null) {
                return;
            }
            String[] missingPerms = DimensionUtils.getMissingPermissions(getContext(), new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            });
            // Any missing permission stops the share here, and the result of the request decides
            // whether it is tried again.
            if (missingPerms.length > 0) {
                requestPermissions(missingPerms, 999);
                return;
            }
            CaptureTarget sharedFile = AppUtils.createPngCaptureTarget(getActivity(), "FANTAMASTER");
            OutputStream stream = new FileOutputStream(sharedFile.getFile());
            boolean success;
            try {
                // PNG is lossless, so the quality value 80 has no effect. The finally block closes
                // the stream even if compression throws.
                success = bm.compress(Bitmap.CompressFormat.PNG, 80, stream);
                stream.flush();
            } finally {
                stream.close();
            }
            if (success) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Lets the receiving app read the file URI it is given.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.putExtra(Intent.EXTRA_STREAM, sharedFile.getUri());
                i.setType("image/png");
                startActivity(Intent.createChooser(i, "Condividi"));
            } else {
                ToastUtils.normal(getContext(), "Errore durante il salvataggio dell'immagine").show();
            }
        } catch (Exception e) {
            // Failures are logged and the user is shown a message.
            Log.e("League QR Error", "Error: " + e.getMessage());
            ToastUtils.normal(getContext(), "Errore durante il salvataggio dell'immagine").show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_league_q_r_code_invite, container, false);
        qrContainer = view.findViewById(R.id.layoutQRCode);
        ImageView imageView = view.findViewById(R.id.imageQRCode);
        imageView.setImageBitmap(this.qrBitmap);
        // INVISIBLE still keeps the image's space in the layout when there is no bitmap.
        if (qrBitmap == null) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        Button shareButton = view.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                shareQrCode();
            }
        });
        if ((getDialog() != null) && (getDialog().getWindow() != null)) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 999) {
            try {
                // Only the first result is checked. shareQrCode then checks every permission
                // again, so a permission that is still missing leads to a new request.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    shareQrCode();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onResume() {
        // Sets the window to a fixed 306 by 386 dp, converted to pixels, each time the dialog
        // resumes.
        getDialog().getWindow().setLayout(DimensionUtils.dpToPx(306), DimensionUtils.dpToPx(386));
        super.onResume();
    }

    public Bitmap renderQrBitmap() {
        try {
            // The container is measured again at its current measured size with EXACTLY specs and
            // laid out at its current position. This makes getWidth and getHeight match the
            // measured size before they set the bitmap's size.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(this.qrContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(this.qrContainer.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
            this.qrContainer.measure(widthSpec, heightSpec);
            this.qrContainer.layout(this.qrContainer.getLeft(), this.qrContainer.getTop(),
                    this.qrContainer.getLeft() + this.qrContainer.getMeasuredWidth(), this.qrContainer.getTop() + this.qrContainer.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(this.qrContainer.getWidth(), this.qrContainer.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT);
            // Shifting by the scroll offset draws the visible part at the bitmap's origin. A
            // container with zero size makes createBitmap throw, so null is returned and sharing
            // stops without a message.
            canvas.translate(-this.qrContainer.getScrollX(), -this.qrContainer.getScrollY());
            this.qrContainer.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
