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
 * Stores the picked competition in the activity's competitionName and shows it in the sheet.
 */
class CompetitionItemClickListener implements AdapterView.OnItemClickListener {
    final CompetitionClickListener owner;
    final CharSequence[] competitions;

    CompetitionItemClickListener(CompetitionClickListener owner, CharSequence[] competitions) {
        this.owner = owner;
        this.competitions = competitions;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int posicion, long id) {
        // Index 0 is stored as "Campionato", not the longer label shown in the picker.
        if (id == 0) {
            // Campionato
            owner.activity.competitionName = "Campionato";
            owner.competitionView.setText(owner.activity.competitionName);
        } else if (id < 4) {
            // Other known competitions
            owner.activity.competitionName = competitions[(int) id].toString();
            owner.competitionView.setText(owner.activity.competitionName);
        } else {
            // Custom
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
            builder.setTitle("COMPETIZIONE");
            builder.setMessage("Inserisci il nome della Competizione");

            // Linear layout for dialog
            final LinearLayout mainLayout = new LinearLayout(owner.activity);
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mainLayout.setOrientation(LinearLayout.VERTICAL);

            // Edit box
            final EditText input = new EditText(owner.activity);
            input.setHint("Il nome della Competizione");
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            input.setTextColor(ContextCompat.getColor(owner.activity, R.color.darkfmblue));
            input.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            input.setHintTextColor(ContextCompat.getColor(owner.activity, R.color.bluegrey));
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            mainLayout.addView(input);

            builder.setView(mainLayout);

            // Confirm checks the name; cancel leaves competitionName and the label untouched.
            builder.setPositiveButton("CONFERMA", new CustomNameConfirmListener(this, input));
            builder.setNegativeButton("ANNULLA", new CustomNameCancelListener(this));

            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogButtonColorListener(this, dialog));
            dialog.show();
        }
    }
}
