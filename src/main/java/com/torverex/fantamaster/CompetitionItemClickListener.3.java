package com.torverex.fantamaster;

import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * Turns the competition pick into competitionName.
 */
class CompetitionItemClickListener implements AdapterView.OnItemClickListener {

    final CompetitionPickListener pickListener;
    final CharSequence[] competitions;

    CompetitionItemClickListener(CompetitionPickListener pickListener, CharSequence[] competitions) {
        this.pickListener = pickListener;
        this.competitions = competitions;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int id, long selected) {
        // Index 0 is stored as "Campionato" rather than its label "Campionato/Scudetto".
        if (selected == 0) {
            pickListener.activity.competitionName = "Campionato";
            pickListener.competitionText.setText(pickListener.activity.competitionName);
        }
        else if (selected < 5) {
            // Indices 1..4 store the label exactly as shown.
            pickListener.activity.competitionName = competitions[(int)selected].toString();
            pickListener.competitionText.setText(pickListener.activity.competitionName);
        }
        else {
            // Index 5 ("Altro") opens a dialog for a free-text competition name.
            AlertDialog.Builder builder = new AlertDialog.Builder(pickListener.activity);
            builder.setTitle("COMPETIZIONE");
            builder.setMessage("Inserisci il nome della Competizione");

            final LinearLayout linearLayout = new LinearLayout(pickListener.activity);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            final EditText editText = new EditText(pickListener.activity);
            editText.setHint("Il nome della Competizione");
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            editText.setTextColor(ContextCompat.getColor(pickListener.activity, R.color.darkfmblue));
            editText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            editText.setHintTextColor(ContextCompat.getColor(pickListener.activity, R.color.bluegrey));
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(editText);

            builder.setView(linearLayout);
            builder.setPositiveButton("CONFERMA", new CompetitionConfirmListener(this, editText));
            builder.setNegativeButton("ANNULLA", new CompetitionCancelListener(this));
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new CompetitionDialogShowListener(this, alertDialog));
            alertDialog.show();
        }
    }
}
