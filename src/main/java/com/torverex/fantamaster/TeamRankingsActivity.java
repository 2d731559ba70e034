/*
 * Lists fantasy teams in the order returned by TeamRepository.getTeamsWithPoints, numbering them
 * from 1 and highlighting the first and last places. The user can also share the ranking as plain
 * text. The teams list is loaded once in onCreate and shared by the adapter and the share action,
 * so both show the same order.
 */
package com.torverex.fantamaster;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class TeamRankingsActivity extends MyBaseActivity
{
	private List<ContentValues> teams;
	private TeamRankingAdapter adapter;
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Back, including the toolbar home button routed here, always ends this activity.
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_rankings);
		ListView teamsList = (ListView) findViewById(R.id.teamsList);
		// Loaded synchronously during onCreate, and the list order is taken as the ranking order.
		teams = TeamRepository.getTeamsWithPoints();
		adapter = new TeamRankingAdapter(this, R.layout.team_ranking_cell, teams);
		teamsList.setAdapter(adapter);
		try {
			((MyApplication) getApplication()).maybeShowInterstitial(this);
		} catch (Exception ignored) {}
		AnalyticsHelper.noop();
		AnalyticsHelper.logEvent("TeamRankings");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.share, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		else if (item.getItemId() == R.id.action_share)
		{
			String rankings = "Classifica:\n\n";
			int pos = 0;
			for (ContentValues team : teams)
			{
				// Each line holds the rank, name and points with one decimal, for example "1 abc
				// 72.5".
				rankings += String.format("%d %s %.1f\n", ++pos, team.getAsString("name"), team.getAsFloat("points"));
			}
			rankings += "\nvia FantaMaster Android http://www.statsapp.example";
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, rankings);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "Condividi"));
			// The same text is sent to the share chooser and passed to
			// MyApplication.copyShareText.
			MyApplication.copyShareText(rankings, this);
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}
	
	private class TeamRankingAdapter extends ArrayAdapter<ContentValues>
	{
		public TeamRankingAdapter(Context context, int textViewResourceId, List<ContentValues> objects)
		{
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			View v = view;
			if (v == null)
			{
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.team_ranking_cell, parent, false);
			}
			TextView teamPos = (TextView) v.findViewById(R.id.teamPos);
			TextView teamName = (TextView) v.findViewById(R.id.teamName);
			CircleImageView teamLogo = (CircleImageView) v.findViewById(R.id.teamLogo);
			TextView teamPoints = (TextView) v.findViewById(R.id.teamPoints);
			TextView teamDetails = (TextView) v.findViewById(R.id.teamDetails);
			teamPos.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
			teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			teamPoints.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
			teamDetails.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
			
			ContentValues team = teams.get(position);
			String name = team.getAsString("name");
			// position + 1 is the shown rank, matching the numbering in the share text.
			teamPos.setText(String.valueOf(position + 1));
			teamName.setText(name);
			// Emblem colours are stored as hex digits without a leading #, which is added here
			// before parsing.
			MyApplication.setDefaultTeamLogo(teamLogo, Color.parseColor("#" + team.getAsString("emblemprimarycolor")), Color.parseColor("#" + team.getAsString("emblemsecondarycolor")));
			teamPoints.setText(String.format("%.1f", team.getAsFloat("points")));
			// Index 0 gets the first-place style and indices 17 and up get the last-places style,
			// so with 20 teams ranks 18 to 20 are marked. The else branch resets background and
			// colour so a recycled row drops an earlier style.
			if (position == 0)
			{
				teamPos.setBackgroundResource(R.drawable.first_pos_background);
				teamPos.setTextColor(androidx.core.content.ContextCompat.getColor(TeamRankingsActivity.this, R.color.white));
			}
			else if (position >= 17)
			{
				teamPos.setBackgroundResource(R.drawable.last_pos_background);
				teamPos.setTextColor(androidx.core.content.ContextCompat.getColor(TeamRankingsActivity.this, R.color.white));
			}
			else
			{
				teamPos.setBackground(null);
				teamPos.setTextColor(androidx.core.content.ContextCompat.getColor(TeamRankingsActivity.this, R.color.colorPrimary));
			}
			teamDetails.setText("Consulta la sezione Andamento");
			return v;
		}
	}
}
