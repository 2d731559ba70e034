/*
 * Shows the first screen of the special-league flow. It parses the "league" and "leagueDetail"
 * JSON strings from the launching intent into the two fields. Tapping the start label passes both
 * on as strings to SpecialLeagueQuestionsActivity and finishes this activity, so the intro does
 * not stay on the back stack.
 */
package com.torverex.fantamaster.specialLeagues;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torverex.fantamaster.R;

import org.json.JSONObject;

public class SpecialLeagueIntroActivity extends AppCompatActivity {

    private JSONObject leagueJson = null;
    private JSONObject leagueDetailJson = null;

    private void closeActivity() {
        this.finish();
    }

    /**
     * Parses both extras in order. If the first one fails to parse, the catch skips the second,
     * leaving both fields null.
     */
    private void readLeagueExtras(Intent intent) {

        try {
            Bundle b = intent.getExtras();
            if( b == null ) return;

            if( b.containsKey( "league" ) ) {
                leagueJson = new JSONObject( b.getString( "league" ) );
            }

            if( b.containsKey( "leagueDetail" ) ) {
                leagueDetailJson = new JSONObject( b.getString( "leagueDetail" ) );
            }

        } catch( Exception ex ) {}

    }

    /**
     * Both fields must be non-null here. Calling toString on a null field throws, the catch
     * swallows it, and the tap does nothing, so the intro stays open.
     */
    private void openQuestions() {
        try {

            Intent startIntent = new Intent( this, SpecialLeagueQuestionsActivity.class );
            startIntent.putExtra( "league", leagueJson.toString() );
            startIntent.putExtra( "leagueDetail", leagueDetailJson.toString() );

            startActivity( startIntent );
            // Passing 0, 0 turns off the transition animation, so the next step replaces this
            // screen with no visible slide.
            overridePendingTransition( 0, 0 );
            this.finish();
        } catch( Exception ex ) {
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Portrait is locked on every API level except Android O.
        if (Build. VERSION. SDK_INT != Build. VERSION_CODES. O) setRequestedOrientation(ActivityInfo. SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature has to run before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView( R.layout.activity_special_league_intro );

        ImageButton buttonClose = (ImageButton) findViewById( R.id.button_close );
        buttonClose.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) { closeActivity(); }
        } );

        TextView startLabel = (TextView) findViewById( R.id.labelStart );
        startLabel.setClickable( true );
        startLabel.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View view ) {
                openQuestions();
            }
        } );

        readLeagueExtras( getIntent() );
    }
}
