/*
 * Entry screen for league setup, with one card to create a league and one to join a public league.
 * Creating a league needs a logged-in session. With one, the creator screen is launched for a
 * result, and this screen closes itself only when that result is RESULT_OK. Without one, the login
 * screen opens with a notice. Exceptions in both launch paths and in onCreate are caught and
 * ignored.
 */
package com.torverex.fantamaster.leaguecreation;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torverex.fantamaster.LoginNewActivity;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;
import com.torverex.fantamaster.publicLeagues.PublicLeaguesNewActivity;

import toast.ToastUtils;

public class LeagueSelectorActivity extends MyBaseActivity {

    /**
     * Registered during field initialization, before the activity starts, as the Activity Result
     * API requires. Any result other than RESULT_OK, such as backing out, leaves this screen open.
     */
    private ActivityResultLauncher<Intent> leagueCreatorLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (result.getResultCode() == RESULT_OK) {
                                finish();
                            }
                        }
                    });

    private void startCreateLeague() {
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            if (sessionManager.isLoggedIn()) {
                Intent intent = new Intent(this, LeagueCreatorActivity.class);
                leagueCreatorLauncher.launch(intent);
            } else {
                // The login screen is started directly rather than through leagueCreatorLauncher,
                // so its result never finishes this screen.
                Intent intent = new Intent(this, LoginNewActivity.class);
                startActivity(intent);
                ToastUtils.normal(this, "Per creare una nuova Lega e' necessario eseguire il login", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    private void startJoinLeague() {
        try {
            Intent intent = new Intent(this, PublicLeaguesNewActivity.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate is inside the try too. A failure from it, from the layout or from a
        // missing card view is dropped, and any listener set before the failure stays attached.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_league_selector);

            final LinearLayout createLeagueCard = findViewById(R.id.card_new_league);
            createLeagueCard.setClickable(true);
            createLeagueCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCreateLeague();
                }
            });

            final LinearLayout joinLeagueCard = findViewById(R.id.card_join_league);
            joinLeagueCard.setClickable(true);
            joinLeagueCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startJoinLeague();
                }
            });

        } catch (Exception e) {

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen; every other item goes to the base class.
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
