/*
 * Opens the league picker. It reads the user's cached league list, offers each league name plus a
 * final 'Altra Lega' entry, and hands the same array to LeagueItemListener so that picked ids map
 * back to the JSON objects.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;

import cache.CacheManager;
import app.ui.picker.PickerDialog;

class LeagueClickListener implements View.OnClickListener {

	final UserPalmaresActivity activity; final TextView leagueView, teamView;
	
	LeagueClickListener(UserPalmaresActivity activity, TextView leagueLabel, TextView teamLabel) {
			super();
			this.activity = activity; 
			leagueView = leagueLabel; teamView = teamLabel;
	}

	public void onClick(View v)
	{
		try {
		// The cache key includes the session user id. Any exception while reading or parsing the
		// entry ends the tap in the catch below, with no picker shown.
		JSONArray leagues = new JSONArray(CacheManager.get("user_leagues_"+SessionManager.getInstance().getId(), String.class));
		CharSequence options[] = new CharSequence[leagues.length()+1];
		for (int i=0; i<leagues.length(); i++) {
			options[i] = leagues.getJSONObject(i).getString("name");
		}
		// The extra entry sits at index leagues.length(). For example, 3 leagues give 4 options
		// with 'Altra Lega' at index 3, which is the id LeagueItemListener treats as the custom
		// case.
		options[leagues.length()] = "Altra Lega";
		PickerDialog pick = new PickerDialog(activity, "Seleziona Lega e Squadra");
		pick.addItems(PickerDialog.createTextItems(options, 0));
		pick.setOnItemClickListener(new LeagueItemListener(this, leagues));
		pick.show();
		} catch (Exception e) {}
	}
}
