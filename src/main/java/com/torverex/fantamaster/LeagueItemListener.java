/*
 * Handles a pick in the league picker. An id inside the cached leagues array selects that league:
 * the user's team id is copied to the activity, the typed names are cleared, and both labels show
 * the league and team names from the JSON. The id one past the array opens a dialog with a league
 * field and a team field. That dialog is wired to LeagueConfirmListener, LeagueCancelListener and
 * LeagueDialogShowListener, and all three reach the activity through clickListener.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LeagueItemListener implements AdapterView.OnItemClickListener {

	/**
	 * leagues is the same array LeagueClickListener built the options from, so item ids line up
	 * with its indexes.
	 */
	final LeagueClickListener clickListener; final JSONArray leagues;
	
	LeagueItemListener(LeagueClickListener leagueClickListener, JSONArray leagueList)
	{
		super();
		clickListener = leagueClickListener; leagues = leagueList;
	}

	// argument position gives the index of item which is clicked
	public void onItemClick(AdapterView<?> parent, View view, int position, final long id)
	{
		// Ids below leagues.length() are known leagues, and the only other id is the appended
		// 'Altra Lega' entry. For example, with 3 leagues, ids 0 to 2 select and id 3 opens the
		// dialog.
		if (id < leagues.length()) {
			try {
				JSONObject league = leagues.getJSONObject((int)id);
				// If 'myteam' or its 'id' is missing, the JSONException skips this line and
				// everything below, so teamId, the names and both labels keep their earlier
				// values.
				clickListener.activity.teamId = league.getJSONObject("myteam").getLong("id");
				// Clearing the typed names leaves teamId as the only league data, which is what
				// the activity's save call then sends.
				clickListener.activity.leagueName = null;
				clickListener.activity.teamName = null;
				clickListener.leagueView.setText(league.getString("name"));
				clickListener.teamView.setText(league.getJSONObject("myteam").getString("team_name"));
			} catch (JSONException e) { }
			
		} else {
			  Builder alt = new Builder(clickListener.activity);	    
				alt.setTitle("LEGA & SQUADRA");
				alt.setMessage("Inserisci il nome della Lega e della Squadra");
				
				LinearLayout alert_layout = new LinearLayout(clickListener.activity);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				alert_layout.setLayoutParams(params);
				alert_layout.setOrientation(LinearLayout.VERTICAL);
				
			  final EditText leagueEdit = new EditText(clickListener.activity);
			  leagueEdit.setHint("Il nome della Lega");
			  leagueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			  leagueEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			  leagueEdit.setTextColor(androidx.core.content.ContextCompat.getColor(clickListener.activity, R.color.darkfmblue));
			  leagueEdit.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			  leagueEdit.setHintTextColor(androidx.core.content.ContextCompat.getColor(clickListener.activity, R.color.bluegrey));
			  LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			  leagueEdit.setLayoutParams(lineParams);
			  alert_layout.addView(leagueEdit);
			  
			  // The team field copies the league field's styling. Both sit in the same vertical
			  // layout, with league above team.
			  final EditText teamEdit = new EditText(clickListener.activity);
			  teamEdit.setHint("Il nome della Squadra");
			  teamEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			  teamEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			  teamEdit.setTextColor(androidx.core.content.ContextCompat.getColor(clickListener.activity, R.color.darkfmblue));
			  teamEdit.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			  teamEdit.setHintTextColor(androidx.core.content.ContextCompat.getColor(clickListener.activity, R.color.bluegrey));
			  // The team field gets its own LayoutParams instance rather than sharing the one
			  // given to the league field.
			  lineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			  teamEdit.setLayoutParams(lineParams);
			  alert_layout.addView(teamEdit);
				
			  
					alt.setView(alert_layout);
				  // The confirm listener keeps both EditTexts and reads their text only when
				  // CONFERMA is pressed.
				  alt.setPositiveButton("CONFERMA", new LeagueConfirmListener(this, leagueEdit, teamEdit));
				  alt.setNegativeButton("ANNULLA", new LeagueCancelListener(this));
								      
				  final AlertDialog dialog = alt.create();
					// The show listener is attached before show() so that the buttons are coloured
					// on the first display.
					dialog.setOnShowListener(new LeagueDialogShowListener(this, dialog));
					dialog.show();
		}
	}
}
