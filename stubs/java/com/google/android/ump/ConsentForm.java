// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform, not served): the
// consent service. It answers that no consent form is required here. Called members only.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
