// Stand-in for awesome-app-rating's AppRating.Builder (io.github.suddenh4x.ratingdialog:awesome-app-rating, which
// no registry here serves): the setters the app calls and showIfMeetsConditions, written from its callers. Each
// call counts a launch; once the launches and the days since the first one reach their minimums (the "again"
// minimums after "later"), it asks for stars; at or above the threshold the store dialog offers rate now (the
// app's listener), later or never; below it the feedback dialog offers a mail or no feedback.
package com.suddenh4x.ratingdialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.suddenh4x.ratingdialog.buttons.RateDialogClickListener;
import com.suddenh4x.ratingdialog.preferences.MailSettings;
import com.suddenh4x.ratingdialog.preferences.RatingThreshold;

public class AppRating {
    public static class Builder {
        private static final long DAY_MS = 24L * 60 * 60 * 1000;
        private final Activity activity;
        private Drawable icon;
        private int title, message, confirm, storeTitle, storeMessage, rateNow, rateLater, rateNever;
        private int feedbackTitle, noFeedback, mailMessage, mailButton, theme;
        private RatingThreshold threshold = RatingThreshold.THREE;
        private MailSettings mail;
        /**
         * Left unset, all four stay 0 here, so the first call already shows the dialog, whereas
         * the library starts from non-zero defaults.
         */
        private int minDays, minDaysAgain, minLaunches, minLaunchesAgain;
        private boolean cancelable = true;
        private RateDialogClickListener rateNowListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setIconDrawable(Drawable icon) { this.icon = icon; return this; }
        public Builder setTitleTextId(int id) { title = id; return this; }
        public Builder setMessageTextId(int id) { message = id; return this; }
        public Builder setConfirmButtonTextId(int id) { confirm = id; return this; }
        public Builder setStoreRatingTitleTextId(int id) { storeTitle = id; return this; }
        public Builder setStoreRatingMessageTextId(int id) { storeMessage = id; return this; }
        public Builder setRateNowButtonTextId(int id) { rateNow = id; return this; }
        public Builder setRateLaterButtonTextId(int id) { rateLater = id; return this; }
        public Builder setRateNeverButtonTextId(int id) { rateNever = id; return this; }
        public Builder setFeedbackTitleTextId(int id) { feedbackTitle = id; return this; }
        public Builder setNoFeedbackButtonTextId(int id) { noFeedback = id; return this; }
        public Builder setMailFeedbackMessageTextId(int id) { mailMessage = id; return this; }
        public Builder setMailFeedbackButtonTextId(int id) { mailButton = id; return this; }
        public Builder setMailSettingsForFeedbackDialog(MailSettings mail) { this.mail = mail; return this; }
        public Builder setRatingThreshold(RatingThreshold threshold) { this.threshold = threshold; return this; }
        public Builder setMinimumDays(int days) { minDays = days; return this; }
        public Builder setMinimumDaysToShowAgain(int days) { minDaysAgain = days; return this; }
        public Builder setMinimumLaunchTimes(int times) { minLaunches = times; return this; }
        public Builder setMinimumLaunchTimesToShowAgain(int times) { minLaunchesAgain = times; return this; }
        public Builder setCustomTheme(int theme) { this.theme = theme; return this; }
        /**
         * Ignored here; in the library, this turns on its own log lines.
         */
        public Builder setLoggingEnabled(boolean enabled) { return this; }
        /**
         * Ignored here; in the library, debug mode shows the dialog on every call, whatever the
         * counts of launches and days.
         */
        public Builder setDebug(boolean debug) { return this; }
        public Builder setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }
        public Builder setRateNowButtonClickListener(RateDialogClickListener listener) { rateNowListener = listener; return this; }

        private SharedPreferences prefs() {
            return activity.getSharedPreferences("awesome_app_rate", Activity.MODE_PRIVATE);
        }

        /** Counts this launch and shows the rating dialog when the conditions are met; returns whether it did. */
        public boolean showIfMeetsConditions() {
            SharedPreferences p = prefs();
            long now = System.currentTimeMillis();
            long since = p.getLong("since", 0);
            if (since == 0) since = now;
            int launches = p.getInt("launches", 0) + 1;
            p.edit().putLong("since", since).putInt("launches", launches).apply();
            if (p.getBoolean("never", false)) return false;
            boolean later = p.getBoolean("later", false);
            if (launches < (later ? minLaunchesAgain : minLaunches)) return false;
            if (now - since < (later ? minDaysAgain : minDays) * DAY_MS) return false;
            showRating();
            return true;
        }

        private AlertDialog.Builder dialog() {
            AlertDialog.Builder b = theme != 0 ? new AlertDialog.Builder(activity, theme) : new AlertDialog.Builder(activity);
            return b.setCancelable(cancelable);
        }

        private void remindLater() {
            prefs().edit().putBoolean("later", true).putLong("since", System.currentTimeMillis()).putInt("launches", 0).apply();
        }

        private void showRating() {
            final RatingBar bar = new RatingBar(activity);
            bar.setNumStars(5);
            bar.setStepSize(1f);
            AlertDialog.Builder b = dialog().setIcon(icon).setTitle(title).setMessage(message).setView(bar)
                    .setPositiveButton(confirm, (d, w) -> {
                        if (bar.getRating() >= threshold.stars()) showStore(); else showFeedback();
                    });
            if (rateLater != 0) b.setNeutralButton(rateLater, (d, w) -> remindLater());
            b.show();
        }

        private void showStore() {
            AlertDialog.Builder b = dialog().setIcon(icon).setTitle(storeTitle).setMessage(storeMessage)
                    .setPositiveButton(rateNow, (d, w) -> {
                        prefs().edit().putBoolean("never", true).apply();
                        if (rateNowListener != null) {
                            rateNowListener.onClick();
                        } else {
                            openStore();
                        }
                    });
            if (rateLater != 0) b.setNeutralButton(rateLater, (d, w) -> remindLater());
            if (rateNever != 0) b.setNegativeButton(rateNever, (d, w) -> prefs().edit().putBoolean("never", true).apply());
            b.show();
        }

        private void openStore() {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException ignored) {
            }
        }

        private void showFeedback() {
            prefs().edit().putBoolean("never", true).apply();
            AlertDialog.Builder b = dialog().setTitle(feedbackTitle).setMessage(mailMessage);
            if (mail != null) b.setPositiveButton(mailButton, (d, w) -> sendMail());
            if (noFeedback != 0) b.setNegativeButton(noFeedback, null);
            b.show();
        }

        private void sendMail() {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail.mailAddress));
            intent.putExtra(Intent.EXTRA_SUBJECT, mail.subject);
            intent.putExtra(Intent.EXTRA_TEXT, mail.text);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, mail.errorToastMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
