/*
 * Handles a pick in the competition list. Ids 0 to 3 set the activity's competitionName and the
 * trophy label directly. Any higher id opens an AlertDialog for typing a custom name. That dialog
 * is wired to CompetitionConfirmListener, which validates and stores the text, to
 * CompetitionCancelListener, and to CompetitionDialogShowListener for button colours. Each
 * receives this listener as owner, so all of them reach the activity and label through
 * clickListener.
 */
package com.torverex.fantamaster;

import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;

class CompetitionItemListener implements AdapterView.OnItemClickListener {

	/**
	 * Ids 1 to 3 index options directly, so options needs entries up to index 3 whenever those ids
	 * can be picked.
	 */
	final CompetitionClickListener clickListener; final CharSequence options[];
	
	CompetitionItemListener(CompetitionClickListener clickListener, CharSequence options[])
	{
		super();
		this.clickListener = clickListener; this.options = options;
	}

	// argument position gives the index of item which is clicked
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Id 0 stores a fixed name and does not read options[0], so the text of the first option
		// is not what gets saved.
		if (id == 0) {
			clickListener.userActivity.competitionName = "Campionato";
			clickListener.trophyView.setText(clickListener.userActivity.competitionName);
			
		} else if (id < 4) {
			// For example, id 2 stores options[2] as plain text. The label is set from the stored
			// field, so both always match.
			clickListener.userActivity.competitionName = options[(int)id].toString();
			clickListener.trophyView.setText(clickListener.userActivity.competitionName);
			
		} else {
			  Builder alt = new Builder(clickListener.userActivity);	    
				alt.setTitle("COMPETIZIONE");
				alt.setMessage("Inserisci il nome della Competizione");
				
				LinearLayout alert_layout = new LinearLayout(clickListener.userActivity);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				alert_layout.setLayoutParams(params);
				alert_layout.setOrientation(LinearLayout.VERTICAL);
				
			  final EditText competitionEdit = new EditText(clickListener.userActivity);
			  competitionEdit.setHint("Il nome della Competizione");
			  competitionEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			  competitionEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			  competitionEdit.setTextColor(androidx.core.content.ContextCompat.getColor(clickListener.userActivity, R.color.darkfmblue));
			  competitionEdit.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			  competitionEdit.setHintTextColor(androidx.core.content.ContextCompat.getColor(clickListener.userActivity, R.color.bluegrey));
			  LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			  competitionEdit.setLayoutParams(lineParams);
			  alert_layout.addView(competitionEdit);
			  
			  
					alt.setView(alert_layout);
				  // The confirm listener receives the EditText itself rather than its text, so it
				  // reads whatever is typed at the moment CONFERMA is pressed.
				  alt.setPositiveButton("CONFERMA", new CompetitionConfirmListener(this, competitionEdit));
				  alt.setNegativeButton("ANNULLA", new CompetitionCancelListener(this));
								      
				  final AlertDialog dialog = alt.create();
					// The show listener is attached before show() so that button colouring runs on
					// the first display.
					dialog.setOnShowListener(new CompetitionDialogShowListener(this, dialog));
					dialog.show();
  			
		}
	}
}
