/*
 * Shows an information screen with a version label and three tappable rows. Two rows open web
 * pages with an ACTION_VIEW intent, and the third opens the User Messaging Platform privacy
 * options form so the user can revisit their consent choices. The form's dismissal callback only
 * logs a warning when it reports an error.
 */
package com.torverex.fantamaster;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class InfoActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        final TextView version = (TextView) findViewById(R.id.version);
        final RelativeLayout privacyLayout = (RelativeLayout) findViewById(R.id.layout_privacy);
        final RelativeLayout termsLayout = (RelativeLayout) findViewById(R.id.layout_terms);
        final RelativeLayout consentLayout = (RelativeLayout) findViewById(R.id.layout_consent);

        version.setClickable(false);
        // The format has a string slot for the version name and an integer slot for the build
        // number.
        version.setText(String.format("Versione: %s (%d)", "10.0.7GMS", 392));
        privacyLayout.setClickable(true);
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Wrapped in try so a device with no app able to open the link does not crash
                    // the screen.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/privacy")));
                } catch (Exception ignored) { }
            }
        });
        termsLayout.setClickable(true);
        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/legal/tos.pdf")));
                } catch (Exception ignored) { }
            }
        });
        consentLayout.setClickable(true);
        consentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the consent privacy options for this activity. The dismissal listener
                // receives a null FormError when the form closes normally, and a non-null one when
                // it could not be shown or failed.
                UserMessagingPlatform.showPrivacyOptionsForm(
                        InfoActivity.this,
                        new ConsentForm.OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(FormError formError) {
                                if (formError != null) {
                                    try {
                                        // Logs the error code and message under the "Permissions"
                                        // tag; nothing is shown to the user.
                                        Log.w("Permissions", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                    } catch (Exception ignored) {}
                                }
                            }
                        });
            }
        });
    }
}
