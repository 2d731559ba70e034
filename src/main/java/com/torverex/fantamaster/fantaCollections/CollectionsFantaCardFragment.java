/*
 * Shows one card in a small dialog and shares a PNG snapshot of it through the system chooser. The
 * card comes from the constructor, or is parsed back from the "fantaCard" argument in onCreate
 * when the fragment is recreated, and onCreateView binds it to the card view. A share tap takes
 * the view's screenshot, checks media permissions, writes the bitmap to a capture file and sends
 * its URI. When permissions are missing, the request's result calls the same share path again once
 * they are granted.
 */
package com.torverex.fantamaster.fantaCollections;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.CaptureTarget;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.fantacard.FantaCardView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import toast.ToastUtils;

/**
 * Dialog that shows one card with a share button. The package-private constructor keeps the card
 * in the arguments too, from which a fragment recreated by the framework reads it back.
 */
public class CollectionsFantaCardFragment extends DialogFragment {
    FantaCardView cardView;
    JSONObject fantaCard;

    public CollectionsFantaCardFragment() {

    }

    /**
     * Returns quietly when there is no bitmap. Every exception is only logged, so a failure here
     * shows the user nothing beyond the save-failure toast. Request code 999 must match the one
     * checked in onRequestPermissionsResult.
     */
    private void shareScreenshot() {
        try {
            Bitmap bitmap = cardView.getScreenshot();
            if (bitmap == null)
                return;

            String[] missingPermissions = DimensionUtils.getMissingPermissions(getContext(),
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            // Any missing permission stops this attempt; sharing resumes only through the
            // permission callback.
            if (missingPermissions.length > 0) {
                requestPermissions(missingPermissions, 999);
                return;
            }

            CaptureTarget captureTarget = AppUtils.createPngCaptureTarget(getActivity(), "FANTAMASTER");

            // The finally block closes the stream even when compress or flush throws.
            OutputStream fOut = new FileOutputStream(captureTarget.getFile());
            boolean saved;
            try {
                // PNG is lossless, so Android ignores the quality value of 80.
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 80, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }

            if (saved) {
                Intent share = new Intent(Intent.ACTION_SEND);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the capture URI.
                // Without it, the file would not be readable outside this app.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra(Intent.EXTRA_STREAM, captureTarget.getUri());
                share.setType("image/png");
                startActivity(Intent.createChooser(share, "Condividi"));
            } else {
                ToastUtils.normal(getContext(), "Errore durante il salvataggio dell'immagine").show();
            }
        } catch(Exception e) {
            Log.e("Fanta Card Error", "Error: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fantaCard is null only after the no-argument constructor, which the framework uses on
        // recreation. A parse failure is swallowed and leaves fantaCard null, which is still
        // passed to setFantaCard below.
        if (fantaCard == null && getArguments() != null) {
            try {
                fantaCard = new JSONObject(getArguments().getString("fantaCard"));
            } catch (JSONException e) {
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.collections_fantacard_fragment, container, false);

        cardView = view.findViewById(R.id.cardView);

        Button btnShare = view.findViewById(R.id.shareButton);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareScreenshot();
            }

        });


        cardView.setFantaCard(fantaCard);

        if(getDialog() != null && getDialog().getWindow() != null){
            // A transparent window background leaves only the card layout visible, with no dialog
            // frame or title.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, although two permissions may have been
        // requested. Exceptions from the retried share are swallowed.
        if (requestCode == 999) {
            try {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareScreenshot();
                }
            } catch (Exception e) {
            }
        }
    }


    @Override
    public void onResume() {
        // This assumes a dialog exists. The size is applied on every resume, so returning from the
        // chooser keeps 212 by 326 dp.
        Window window = getDialog().getWindow();

        // Fixed dialog size in dp
        window.setLayout(DimensionUtils.dpToPx(212), DimensionUtils.dpToPx(326));
        super.onResume();
    }

    CollectionsFantaCardFragment(JSONObject fantaCard) {
        this.fantaCard = fantaCard;
        Bundle args = new Bundle();
        // The card is stored as its JSON text, which onCreate parses back with new JSONObject.
        args.putString("fantaCard", fantaCard.toString());
        setArguments(args);
    }
}
