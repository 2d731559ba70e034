/*
 * Runs a multiple-choice quiz over the array at leagueDetail.league.questions, one question at a
 * time. onCreate pulls out the array and shows question 0. showQuestion fills the counter, the
 * progress bar, the question text and a new set of AnswerButtonView rows. Tapping a row selects it
 * and enables the confirm label, whose tap runs checkAnswer against the question's "correct"
 * index. A right answer shows a green banner and moves on after two seconds; a wrong one shows a
 * red banner and lets the user retry after two seconds. After the last question, both JSON extras
 * are forwarded to SpecialLeagueRulesActivity.
 */
package com.torverex.fantamaster.specialLeagues;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.R;

import java.util.Locale;

import views.AnswerButtonView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialLeagueQuestionsActivity extends AppCompatActivity {

    private TextView titleLabel = null;
    private TextView questionLabel = null;
    /**
     * This is the confirm label. Its clickable flag decides whether a tap reaches checkAnswer.
     */
    private TextView answerButton = null;
    private LinearLayout buttonsLayout = null;
    private RelativeLayout resultLayout = null;
    private TextView resultText = null;

    private JSONObject leagueJson = null;
    private JSONObject leagueDetailJson = null;
    private JSONArray questions = null;
    /**
     * Index into questions of the question on screen. Only nextQuestion raises it, and it never
     * goes back.
     */
    private int currentQuestionIndex = 0;

    private void close() {
        this.finish();
    }

    /**
     * Runs only from the delayed step after a correct answer. On the last question it hands off to
     * the rules screen instead of incrementing, so the index never goes past the end of questions.
     */
    private void nextQuestion() {
        try {

            clearResult();
            answerButton.setClickable( true );

            if( isLastQuestion() ) {
                openRules();
            } else {
                currentQuestionIndex++;
                showQuestion( currentQuestionIndex );
            }

        } catch( Exception ex ) {}
    }

    /**
     * Returns the 0-based position in "answers" that counts as correct. It returns -1 when the
     * question has no usable "correct" value: the key is missing or null, the value can't be
     * converted to an int, or the question index is out of range (the catch absorbs these).
     */
    private int getCorrectAnswer( int questionIndex ) {
        int answer = -1;

        try {
            JSONObject question = questions.getJSONObject( questionIndex );
            if( question == null || !question.has( "correct" ) || question.isNull( "correct" ) ) return answer;

            answer = question.getInt( "correct" );
        } catch( Exception ex ) {}

        return answer;
    }

    /**
     * Walks the answer rows in layout order and returns the stored index of the first row
     * reporting isSelected. It returns -1 if no row is selected or the layout is empty.
     */
    private int getSelectedAnswerIndex() {
        int index = -1;

        try {
            if( buttonsLayout.getChildCount() <= 0 ) return index;

            for( int i = 0; i < buttonsLayout.getChildCount(); i++ ) {

                if( buttonsLayout.getChildAt( i ) instanceof AnswerButtonView ) {
                    AnswerButtonView answerButtonView = (AnswerButtonView) buttonsLayout.getChildAt( i );
                    if( answerButtonView.isSelected() ) {
                        index = answerButtonView.getIndex();
                        break;
                    }
                }

            }
        } catch( Exception ex ) {}

        return index;
    }

    private void readLeagueExtras( Intent intent ) {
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
     * Empties and hides the result banner. It runs before every new banner and when leaving a
     * question, so old text never shows.
     */
    private void clearResult() {
        try {
            resultText.setText( "" );
            resultLayout.setVisibility( View.GONE );
        } catch( Exception ex ) {}
    }

    /**
     * True once the current index reaches the final element. For example, with 3 questions, index
     * 2 gives 2 >= 2. An empty array would make this true at once, but onCreate closes before any
     * question is shown in that case.
     */
    private boolean isLastQuestion() {
        if( currentQuestionIndex >= ( questions.length() - 1 ) ) return true;
        return false;
    }

    private void onAnswerSelected( int index ) {
        if( index < 0 ) return;

        try {
            selectAnswer( index );
        } catch( Exception ex ) {}

    }

    private void resetAnswerButtons() {
        try {
            if( buttonsLayout.getChildCount() <= 0 ) return;

            for( int i = 0; i < buttonsLayout.getChildCount(); i++ ) {

                if( buttonsLayout.getChildAt( i ) instanceof AnswerButtonView ) {
                    AnswerButtonView answerButtonView = (AnswerButtonView) buttonsLayout.getChildAt( i );
                    answerButtonView.resetState();
                }

            }
        } catch( Exception ex ) {}
    }

    /**
     * Marks the chosen row as correct, shows the green banner, and schedules the advance. The
     * no-argument Handler is bound to the UI thread's Looper because it is created from a click.
     */
    private void showCorrectAnswer( int index ) {
        try {

            markAnswer( index, true );
            showResult( true );

            // checkAnswer left the label unclickable while the banner is up. After the delay,
            // nextQuestion moves on, and its showQuestion disables the label again until a new
            // answer is picked.
            new Handler().postDelayed( new Runnable() {
                public void run() {

                    clearResult();
                    resetAnswerButtons();
                    answerButton.setClickable( true );
                    nextQuestion();

                }
            }, 2000 );

        } catch( Exception ex ) {}
    }

    /**
     * Makes index the only selected row. Every row is reset first; the row whose stored index
     * matches is selected and the confirm label is enabled. If no row matches, nothing is selected
     * and the label keeps its current state.
     */
    private void selectAnswer( int index ) {
        try {

            if( buttonsLayout.getChildCount() <= 0 ) return;

            for( int i = 0; i < buttonsLayout.getChildCount(); i++ ) {

                if( buttonsLayout.getChildAt( i ) instanceof AnswerButtonView ) {
                    AnswerButtonView answerButtonView = (AnswerButtonView) buttonsLayout.getChildAt( i );
                    answerButtonView.resetState();

                    if( answerButtonView.getIndex() == index ) {
                        answerButtonView.setSelected( true );
                        setAnswerEnabled( true );
                    } else {
                        answerButtonView.setSelected( false );
                    }
                }

            }

        } catch( Exception ex ) {}
    }

    /**
     * The row at index gets the right or wrong status. Every other row is reset and drawn
     * inactive, so only the checked answer stands out.
     */
    private void markAnswer( int index, boolean correct ) {
        try {

            if( buttonsLayout.getChildCount() <= 0 ) return;

            for( int i = 0; i < buttonsLayout.getChildCount(); i++ ) {

                if( buttonsLayout.getChildAt( i ) instanceof AnswerButtonView ) {
                    AnswerButtonView answerButtonView = (AnswerButtonView) buttonsLayout.getChildAt( i );

                    if( answerButtonView.getIndex() == index ) {
                        answerButtonView.setCorrectAnswerStatus( correct );
                    } else {
                        answerButtonView.resetState();
                        answerButtonView.markInactive();
                    }
                }

            }

        } catch( Exception ex ) {}
    }

    /**
     * Both branches set the background, colour and text before the shared setVisibility call, so
     * the banner never appears half styled.
     */
    private void showResult( boolean correct ) {
        try {
            clearResult();

            if( correct ) {
                resultLayout.setBackgroundResource( R.drawable.background_special_leagues_right_answer_view );
                resultText.setTextColor( ContextCompat.getColor( this, R.color.greenSpecialLeagues ) );
                resultText.setText( "Risposta corretta" );
            } else {
                resultLayout.setBackgroundResource( R.drawable.background_special_leagues_wrong_answer_view );
                resultText.setTextColor( ContextCompat.getColor( this, R.color.redSpecialLeagues ) );
                resultText.setText( "Risposta sbagliata. Riprova" );
            }

            resultLayout.setVisibility( View.VISIBLE );
        } catch( Exception ex ) {}
    }

    /**
     * Uses the same hand-off keys as the intro screen. A null field makes toString throw, the
     * catch swallows it, and the activity stays open.
     */
    private void openRules() {
        try {

            Intent startIntent = new Intent( this, SpecialLeagueRulesActivity.class );
            startIntent.putExtra( "league", leagueJson.toString() );
            startIntent.putExtra( "leagueDetail", leagueDetailJson.toString() );

            startActivity( startIntent );
            overridePendingTransition( 0, 0 );
            this.finish();
        } catch( Exception ex ) {
        }
    }

    /**
     * The clickable flag and the background change together, so the label looks disabled exactly
     * when taps are ignored.
     */
    private void setAnswerEnabled( boolean enabled ) {
        try {
            answerButton.setClickable( enabled );

            if( enabled ) {
                answerButton.setBackgroundResource( R.drawable.background_special_leagues_button );
            } else {
                answerButton.setBackgroundResource( R.drawable.background_special_leagues_button_disabled );
            }

        } catch( Exception ex ) {}
    }

    /**
     * Unlike the correct path, this runnable does not advance. After two seconds the rows reset
     * and the label is clickable again, and currentQuestionIndex stays on the same question for
     * another try.
     */
    private void showWrongAnswer( int index ) {
        try {
            markAnswer( index, false );
            showResult( false );

            new Handler().postDelayed( new Runnable() {
                public void run() {

                    clearResult();
                    resetAnswerButtons();
                    answerButton.setClickable( true );

                }
            }, 2000 );

        } catch( Exception ex ) {}
    }

    /**
     * Disables the label first so a second tap cannot start the same check again, and each early
     * return re-enables it. Example: with answers ["A","B","C"] and "correct": 1, picking "B"
     * gives 1, which equals correctIndex, so the correct path runs; picking "C" gives 2 and the
     * wrong path runs.
     */
    private void checkAnswer() {
        try {
            answerButton.setClickable( false );
            int correctIndex = getCorrectAnswer( currentQuestionIndex );
            if( correctIndex < 0 ) {
                answerButton.setClickable( true );
                return;
            }

            int selectedAnswerIndex = getSelectedAnswerIndex();
            if( selectedAnswerIndex < 0 ) {
                answerButton.setClickable( true );
                return;
            }

            if( correctIndex == selectedAnswerIndex ) {
                showCorrectAnswer( selectedAnswerIndex );
            } else {
                showWrongAnswer( selectedAnswerIndex );
            }

        } catch( Exception ex ) {}
    }

    /**
     * Rebuilds the answer rows from scratch. Each row's index is its position in "answers", which
     * is the number "correct" is compared with. If "answers" is missing, the layout stays empty,
     * nothing can be selected, and checkAnswer returns early.
     */
    private void loadAnswers( int questionIndex ) {
        try {
            if( buttonsLayout.getChildCount() > 0 ) {
                buttonsLayout.removeAllViews();
            }

            JSONObject question = questions.getJSONObject( questionIndex );
            if( question == null || !question.has( "answers" ) || question.isNull( "answers" ) ) return;

            JSONArray answers = question.getJSONArray( "answers" );

            for( int i = 0; i < answers.length(); i++ ) {

                String text = answers.getString( i );

                AnswerButtonView button = new AnswerButtonView( this );
                button.setIndex( i );
                button.setText( text );

                // A final copy of i, so each listener reports its own row rather than the loop's
                // last value.
                final int answerIndex = i;
                button.getLayoutButton().setOnClickListener( new View.OnClickListener() {
                    @Override public void onClick( View view ) { onAnswerSelected( answerIndex ); }
                } );

                button.setLayoutParams( new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DimensionUtils.dpToPx( AnswerButtonView.getSpecialLeagueButtonHeight() )
                ) );

                buttonsLayout.addView( button );
            }

        } catch( Exception ex ) {}
    }

    /**
     * The bar has two more steps than there are questions, and question k shows k+1. With 3
     * questions, max is 5 and the third question shows 3; the rules screen later sets 4 on the
     * same scale.
     */
    private void updateProgress( int questionIndex ) {
        try {

            ProgressBar progressBar = (ProgressBar) findViewById( R.id.progress );
            if( progressBar == null ) return;
            progressBar.setMax( questions.length() + 2 );
            progressBar.setProgress( questionIndex + 1 );

        } catch( Exception ex ) {}
    }

    private void showQuestion( int questionIndex ) {
        try {

            updateQuestionCounter( questionIndex );
            updateProgress( questionIndex );
            setAnswerEnabled( false );

            JSONObject question = questions.getJSONObject( questionIndex );
            if( question != null && question.has( "text" ) && !question.isNull( "text" ) ) {
                questionLabel.setText( question.getString( "text" ) );
            } else {
                questionLabel.setText( "" );
            }

            loadAnswers( questionIndex );

        } catch( Exception ex ) {}
    }

    private void updateQuestionCounter( int questionIndex ) {
        try {

            // Shown 1-based: index 0 of 3 reads "Domanda 1 di 3".
            titleLabel.setText( String.format( Locale.getDefault(), "Domanda %d di %d", questionIndex + 1, questions.length() ) );

        } catch( Exception ex ) {}
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        if (Build. VERSION. SDK_INT != Build. VERSION_CODES. O) setRequestedOrientation(ActivityInfo. SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView( R.layout.activity_special_league_questions );

        ImageButton buttonClose = (ImageButton) findViewById( R.id.button_close );
        buttonClose.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) { close(); }
        } );

        titleLabel = (TextView) findViewById( R.id.label_title );
        questionLabel = (TextView) findViewById( R.id.label_question );
        answerButton = (TextView) findViewById( R.id.labelAnswer );
        buttonsLayout = (LinearLayout) findViewById( R.id.layout_buttons );

        resultLayout = (RelativeLayout) findViewById( R.id.layout_result_answer );
        resultText = (TextView) findViewById( R.id.text_result_answer );

        clearResult();
        readLeagueExtras( getIntent() );

        try {
            // Starts as an empty array, so a missing "league" or "questions" key leads to the
            // close branch below instead of a null.
            questions = new JSONArray();
            if( leagueDetailJson != null && leagueDetailJson.has( "league" ) && !leagueDetailJson.isNull( "league" ) ) {
                JSONObject league = leagueDetailJson.getJSONObject( "league" );

                if( league.has( "questions" ) && !league.isNull( "questions" ))
                    questions = league.getJSONArray( "questions" );
            }

            // Calling finish() inside onCreate ends the activity before any question is shown.
            if( questions == null || questions.length() <= 0 ) {
                close();
            } else {
                titleLabel.setText( "" );
                questionLabel.setText( "" );
                answerButton.setClickable( true );
                answerButton.setOnClickListener( new View.OnClickListener() {
                    @Override public void onClick( View view ) { checkAnswer(); }
                } );

                showQuestion( currentQuestionIndex );
                updateProgress( currentQuestionIndex );
            }

        } catch( Exception ex ) {}

    }
}
