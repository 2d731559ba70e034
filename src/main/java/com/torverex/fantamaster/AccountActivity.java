/*
 * Shows the signed-in user's session fields as read-only text and offers a logout button. onCreate
 * sets the layout before checking the session, then finishes and returns at once for a logged-out
 * session, so no field or image is read in that case. Logout calls session.logout(true), logs an
 * analytics event and closes; the up arrow just closes.
 */
package com.torverex.fantamaster;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The signed-in user's account, as SessionManager keeps it: name, email, profile picture, province,
 * birth date, gender, newsletter and whether the email is confirmed. "Esci" logs out (telling the
 * server) and closes the screen. Closes at once when nobody is signed in.
 */
public class AccountActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the login check, so the activity has a content view even on the path that
        // finishes at once.
        setContentView(R.layout.activity_account);

        final SessionManager session = SessionManager.getInstance();
        // The return stops the rest of onCreate; finish alone would still let the fields below be
        // filled.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.text_name)).setText(session.getName());
        ((TextView) findViewById(R.id.text_email)).setText(session.getEmail());
        ((TextView) findViewById(R.id.text_province)).setText(session.getProvince());
        ((TextView) findViewById(R.id.text_birthdate)).setText(session.getBirthdate());
        ((TextView) findViewById(R.id.text_gender)).setText(session.getGender());
        ((TextView) findViewById(R.id.text_newsletter)).setText(session.isNewsletter() ? "Sì" : "No");
        ((TextView) findViewById(R.id.text_confirmation)).setText(session.isConfirmed() ? "Email confermata" : "Email da confermare");

        ImageView avatar = (ImageView) findViewById(R.id.image_avatar);
        // The avatar is loaded only for a non-empty address; with none, the layout's own image
        // stays.
        if (!session.getProfilePicUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(session.getProfilePicUrl(), avatar, AppUtils.DISPLAY_OPTIONS);
        }

        Button logoutButton = (Button) findViewById(R.id.button_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout and the analytics event run before finish, so both happen before the
                // screen goes away.
                session.logout(true);
                AnalyticsHelper.logEvent("AccountLogout");
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up arrow; returning true marks the item handled,
        // and any other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
