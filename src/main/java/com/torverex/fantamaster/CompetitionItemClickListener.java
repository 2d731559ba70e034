/*
 * Turns a row chosen in a competition picker into state on the screen that opened it. Each of the
 * three constructors sets one source field and nulls the others. onItemClick tests parent, then
 * pickListener, and otherwise falls back to owner, so one instance serves one screen. The
 * fixed-list paths store a name in the activity's competitionName and echo it to a label, or open
 * a text dialog for a custom name. The JSON path stores a whole competition object and reformats
 * the points label to suit that competition's type.
 */
package com.torverex.fantamaster;

import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores the picked competition in the activity's competitionName and shows it in the sheet
 * (owner: LeaguePalmaresNewActivity; pickListener: UserPalmaresNewActivity). For
 * LeaguePenaltiesActivity (parent) it applies the chosen league competition instead.
 */
class CompetitionItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Set only by the first constructor. Its activity and competitionView are the targets of the
     * default path.
     */
    final CompetitionClickListener owner;
    final CharSequence[] competitions;
    /**
     * Set only together with competitionArray. When non-null it takes precedence over the other
     * two paths in onItemClick.
     */
    final CompetitionPickerClickListener parent;
    final JSONArray competitionArray;
    final CompetitionPickListener pickListener;

    CompetitionItemClickListener(CompetitionClickListener owner, CharSequence[] competitions) {
        this.owner = owner;
        this.competitions = competitions;
        this.parent = null;
        this.competitionArray = null;
        this.pickListener = null;
    }

    CompetitionItemClickListener(CompetitionPickerClickListener parent, JSONArray competitions) {
        this.parent = parent;
        this.competitionArray = competitions;
        this.owner = null;
        this.competitions = null;
        this.pickListener = null;
    }

    CompetitionItemClickListener(CompetitionPickListener pickListener, CharSequence[] competitions) {
        this.pickListener = pickListener;
        this.competitions = competitions;
        this.owner = null;
        this.parent = null;
        this.competitionArray = null;
    }

    /**
     * The picker's id, not posicion, is used as the row index into the same array the picker was
     * filled from.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int posicion, long id) {
        if (this.parent != null) {
            onCompetitionItemClick(id);
            return;
        }
        if (pickListener != null) {
            onCompetitionPick(id);
            return;
        }
        // Row 0 stores the short name Campionato rather than its picker label, so the saved name
        // differs from the text shown in the list.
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
            // Single-line plain text without suggestions. The confirm listener stores its trimmed
            // content.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            input.setTextColor(ContextCompat.getColor(owner.activity, R.color.darkfmblue));
            input.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            input.setHintTextColor(ContextCompat.getColor(owner.activity, R.color.bluegrey));
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            mainLayout.addView(input);

            builder.setView(mainLayout);

            builder.setPositiveButton("CONFERMA", new CustomNameConfirmListener(this, input));
            builder.setNegativeButton("ANNULLA", new CustomNameCancelListener(this));

            AlertDialog dialog = builder.create();
            // Button colours are applied in an OnShowListener, once the dialog's buttons exist.
            dialog.setOnShowListener(new DialogButtonColorListener(this, dialog));
            dialog.show();
        }
    }

    /**
     * Stores the JSON competition at index id on the parent's activity, shows its name, and
     * rewrites the points label in the new competition's format. For example, points text 2.5 with
     * type p gives +2.5, while another type rounds it to 3 and shows +3. A value of -1 shows as
     * -1.0 or -1, since only positive values get a plus sign. The comma replace undoes locales
     * that format decimals with a comma. A JSON error stops at the failing step and is ignored.
     */
    private void onCompetitionItemClick(long id) {
        try {
            parent.activity.selectedCompetition = competitionArray.getJSONObject((int) id);
            parent.competitionView.setText(parent.activity.selectedCompetition.getString("name"));
            // Reads back the value currently shown, so the label must already hold a number.
            Float points = Float.valueOf(parent.pointsView.getText().toString());
            String plus = "";
            if (points > 0) {
                plus = plus + "+";
            }
            // Type p, compared ignoring case, keeps one decimal; every other type shows a whole
            // number.
            if (parent.activity.selectedCompetition.getString("type").equalsIgnoreCase("p")) {
                parent.pointsView.setText(String.format(plus + "%.1f", points).replace(",", "."));
            } else {
                parent.pointsView.setText(String.format(plus + "%d", Math.round(points)));
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Same flow as the owner path, but it writes to pickListener's activity and competitionText.
     * Here ids 1 to 4 all keep their label, and only ids of 5 or more open the custom-name dialog.
     */
    private void onCompetitionPick(long selected) {
        if (selected == 0) {
            pickListener.activity.competitionName = "Campionato";
            pickListener.competitionText.setText(pickListener.activity.competitionName);
        }
        else if (selected < 5) {
            pickListener.activity.competitionName = competitions[(int)selected].toString();
            pickListener.competitionText.setText(pickListener.activity.competitionName);
        }
        else {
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
            // The confirm and cancel handlers receive this instance, and confirm also receives the
            // edit box, to reach the target activity and read the typed name.
            builder.setPositiveButton("CONFERMA", new CompetitionConfirmListener(this, editText));
            builder.setNegativeButton("ANNULLA", new CompetitionCancelListener(this));
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new CompetitionDialogShowListener(this, alertDialog));
            alertDialog.show();
        }
    }
}
