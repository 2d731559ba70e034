/*
 * Shows a cancelable success dialog whose only action, the share button, passes the stored match
 * id to the listener and then closes the dialog. The content view is built and attached in
 * onCreate before the superclass call, because AlertDialog installs its view when super.onCreate
 * runs.
 */
package com.torverex.fantamaster.ballottaggi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torverex.fantamaster.R;

public class SuccessDialog extends androidx.appcompat.app.AlertDialog {
    public interface OnShareListener {
        void onShareClicked(Long matchId);
    }

    private Long matchId;
    private OnShareListener listener;

    public SuccessDialog(Context context, Long matchId, OnShareListener listener) {
        super(context);
        this.matchId = matchId;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setTitle(null);

            final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_ballottaggio_success_dialog, null);

            /** setup share button */
            final TextView shareButton = (TextView) contentView.findViewById(R.id.buttonShare);
            if (shareButton != null) {
                shareButton.setClickable(true);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog dismisses even when there is no listener; matchId may be null
                        // and is passed through as is.
                        if (listener != null) {
                            listener.onShareClicked(matchId);
                        }

                        dismiss();
                    }
                });
            }

            // Must stay ahead of super.onCreate, which installs the content set here.
            setView(contentView);
            setCancelable(true);
        } catch (Exception e) {}

        super.onCreate(savedInstanceState);
    }
}
