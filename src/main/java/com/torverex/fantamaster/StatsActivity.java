/*
 * Shows per-player season statistics in a list that can be filtered by role tab, favorites and a
 * name search, and sorted by a chosen field and direction. LoadStatsTask fetches the full player
 * list for the current season, source and interval into allPlayers, then calls filterPlayers.
 * filterPlayers starts a FilterSortTask over that cached list, and its result replaces the
 * contents of displayedPlayers, the same list the StatsAdapter draws from. Menu choices that
 * change the season, source or interval reload from the repository, while sort choices, tab
 * changes and typing only rerun the filter. Only the latest filter task is kept in currentTask,
 * and starting a new one cancels the previous one if it is still pending or running.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import toast.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class StatsActivity extends MyBaseActivity
{
	private StatsAdapter adapter;
	/**
	 * Full result of the last load. It is null until LoadStatsTask finishes, or after a failed
	 * load, and while it is null FilterSortTask returns null and leaves the shown list unchanged.
	 */
	private List<ContentValues> allPlayers;
	/**
	 * Backing list shared with the adapter. It is only cleared and refilled in place, so the
	 * adapter keeps pointing at the same object.
	 */
	private List<ContentValues> displayedPlayers;
	/**
	 * Set from sort menu titles and matched against the comparator case labels in FilterSortTask.
	 */
	private String sortField = "Fantamedia";
	/**
	 * Any value other than Decrescente, compared ignoring case, sorts ascending.
	 */
	private String sortOrder = "Decrescente";
	/**
	 * Both tasks parse the first four characters as the season's start year, so any value set from
	 * a menu title must begin with four digits.
	 */
	private String season = String.format("%d/%d", 2025, 2026);
	private String selectedSource;
	private boolean zoomed = false;
	private boolean lastFiveOnly = false;
	/**
	 * Dialog created by filterPlayers and picked up by the next FilterSortTask in its
	 * onPreExecute. It is null when the filter runs without progress.
	 */
	private Dialog loadingDialog;
	/**
	 * Latest FilterSortTask, kept so a new filter can cancel it.
	 */
	private AsyncTask currentTask;
	
	/**
	 * Cancels any unfinished filter, optionally shows a progress dialog, and starts a
	 * FilterSortTask. The task receives the search text, tab position, tab letter and progress
	 * flag, all as strings.
	 */
	private void filterPlayers(boolean showProgress)
	{
		if (currentTask != null) {
			if (currentTask.getStatus() == AsyncTask.Status.RUNNING || currentTask.getStatus() == AsyncTask.Status.PENDING)
			{
				// cancel(true) may interrupt the background thread. The task also checks
				// isCancelled after filtering and after sorting, and returns null.
				currentTask.cancel(true);
			}
			currentTask = null;
		}
		// This must be assigned before execute, because AsyncTask runs onPreExecute synchronously
		// inside execute, and that is where the task copies this field.
		loadingDialog = showProgress ? ProgressDialogs.show(this, "STATISTICHE", "Caricamento in corso...", true, false) : null;
		com.google.android.material.tabs.TabLayout roleTabs = (com.google.android.material.tabs.TabLayout)findViewById(R.id.roleTabLayout);
		SearchView searchView = (SearchView)findViewById(R.id.searchView);
		String query = "";
		if (searchView.getQuery() != null)
		{
			query = searchView.getQuery().toString();
		}
		String selectedRole;
		// The favorites tab has only an icon, so its text is null and the letter falls back to A.
		// FilterSortTask ignores the letter for position 0 anyway.
		if ((roleTabs.getTabAt(roleTabs.getSelectedTabPosition()) != null) && (roleTabs.getTabAt(roleTabs.getSelectedTabPosition()).getText() != null))
		{
			selectedRole = roleTabs.getTabAt(roleTabs.getSelectedTabPosition()).getText().toString();
		}
		else
		{
			selectedRole = "A";
		}
		// Example: typing ab on the D tab passes ("ab", "3", "D", "NO").
		currentTask = new FilterSortTask().execute(query, String.valueOf(roleTabs.getSelectedTabPosition()), selectedRole, showProgress ? "YES" : "NO");
	}
	
	private void reloadPlayers()
	{
		// On success this task calls filterPlayers(true), so the fresh data is refiltered with the
		// current tab, search text and sort.
		new LoadStatsTask().execute();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats);
		// The source choice persists across launches. When no value is stored yet, the default is
		// written back so later reads find it.
		selectedSource = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getString("stats_selected_source", null);
		if (selectedSource == null)
		{
			selectedSource = "FantaMaster";
			androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putString("stats_selected_source", selectedSource).apply();
		}
		// Tab positions are fixed: 0 is favorites, 1 is all, and P, D, C, T, A sit at 2 to 6.
		// FilterSortTask relies on positions 0 and 1.
		com.google.android.material.tabs.TabLayout roleTabs = (com.google.android.material.tabs.TabLayout) findViewById(R.id.roleTabLayout);
		Drawable fav = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_favorite_white_48dp);
		// mutate() gives this drawable its own state, so the red tint does not carry over to other
		// uses of the same resource.
		fav.mutate().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
		roleTabs.addTab(roleTabs.newTab().setIcon(fav));
		roleTabs.addTab(roleTabs.newTab().setText("Tutti"));
		roleTabs.addTab(roleTabs.newTab().setText("P"));
		roleTabs.addTab(roleTabs.newTab().setText("D"));
		roleTabs.addTab(roleTabs.newTab().setText("C"));
		roleTabs.addTab(roleTabs.newTab().setText("T"));
		roleTabs.addTab(roleTabs.newTab().setText("A"));
		// This tab is selected before the listener is attached, so it does not trigger a filter.
		// The first filter runs after the initial load completes.
		roleTabs.getTabAt(1).select();
		roleTabs.addOnTabSelectedListener(new com.google.android.material.tabs.TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab)
			{
				filterPlayers(true);
			}

			@Override
			public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab)
			{
			}

			@Override
			public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab)
			{
			}
		});


		SearchView searchView = (SearchView) findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String newString)
			{
				// Runs on every keystroke without a dialog, and each call cancels the previous
				// unfinished filter.
				filterPlayers(false);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				filterPlayers(false);
				return true;
			}
		});

		
		displayedPlayers = new ArrayList<>();
		adapter = new StatsAdapter(this, R.layout.stats_cell, displayedPlayers);
		ListView playersList = (ListView) findViewById(R.id.playersList);
		playersList.setAdapter(adapter);
		playersList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(StatsActivity.this, NewStatsDetailActivity.class);
				// Only the player's name and a caller tag are passed to the detail screen.
				intent.putExtra("player", displayedPlayers.get(position).getAsString("name"));
				intent.putExtra("activity", "stats");
				startActivity(intent);
			}
		});
		reloadPlayers();
		// Any exception while showing the interstitial is swallowed, so the screen still opens.
		try {
			((MyApplication) getApplication()).maybeShowInterstitial(this);
		} catch (Exception ignored) {}
		AnalyticsHelper.noop();
		AnalyticsHelper.logEvent("Stats");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.stats_menu, menu);
		// The source submenu is the third top-level item. The default source and unknown values
		// check sub-item 0, while the other two sources check sub-items 2 and 1, so the checked
		// index does not follow the order of the case labels.
		if (selectedSource != null) {
			switch (selectedSource)
			{
				case "FantaMaster":
					menu.getItem(2).getSubMenu().getItem(0).setChecked(true);
					break;
				case "Fantacampionato Gazzetta":
					menu.getItem(2).getSubMenu().getItem(2).setChecked(true);
					break;
				case "Voti Redazionali":
					menu.getItem(2).getSubMenu().getItem(1).setChecked(true);
					break;
				default:
					menu.getItem(2).getSubMenu().getItem(0).setChecked(true);
					break;
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_zoom)
		{
			// Zoom only changes how rows are drawn, so the adapter redraws without reloading or
			// refiltering.
			zoomed = !zoomed;
			item.setIcon(zoomed ? R.drawable.ic_zoom_out_white_48dp : R.drawable.ic_zoom_in_white_48dp);
			adapter.notifyDataSetChanged();
			return true;
		}
		int groupId = item.getGroupId();
		String value = item.getTitle() != null ? item.getTitle().toString() : null;
		if (groupId == R.id.interval)
		{
			item.setChecked(true);
			// Any interval title other than Ultime 5 selects the full season.
			lastFiveOnly = item.getTitle().toString().equalsIgnoreCase("Ultime 5");
			reloadPlayers();
			return true;
		}
		else if (groupId == R.id.redazione)
		{
			item.setChecked(true);
			// selectedSource is set before reloadPlayers, because the load task reads it on its
			// background thread.
			selectedSource = value;
			reloadPlayers();
			androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putString("stats_selected_source", selectedSource).apply();
			return true;
		}
		else if (groupId == R.id.ordinaPer)
		{
			item.setChecked(true);
			// Sort field and order apply to the cached allPlayers, so only the filter reruns, not
			// the repository load.
			sortField = value;
			filterPlayers(true);
			return true;
		}
		else if (groupId == R.id.ordine)
		{
			item.setChecked(true);
			sortOrder = value;
			filterPlayers(true);
			return true;
		}
		else if (groupId == R.id.stagione)
		{
			item.setChecked(true);
			// A new season changes the repository query, so it needs a full reload.
			season = value;
			reloadPlayers();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Draws one row per entry of displayedPlayers, reusing convertView when given. Rows show role,
	 * name, team and mark averages, and when zoomed also the nine counters.
	 */
	private class StatsAdapter extends ArrayAdapter<ContentValues>
	{
		public StatsAdapter(Context context, int textViewResourceId, List<ContentValues> objects)
		{
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.stats_cell, parent, false);
			}
			// Reads displayedPlayers directly. It is the same list passed to the super
			// constructor, so positions match getItem.
			ContentValues p = displayedPlayers.get(position);
			TextView role = (TextView) v.findViewById(R.id.playerRole);
			ImageView teamImage = (ImageView) v.findViewById(R.id.teamImage);
			CircleImageView playerImage = (CircleImageView) v.findViewById(R.id.playerImage);
			TextView name = (TextView) v.findViewById(R.id.playerName);
			TextView team = (TextView) v.findViewById(R.id.playerTeamLabel);
			TextView fantamedia = (TextView) v.findViewById(R.id.playerFantamedia);
			TextView media = (TextView) v.findViewById(R.id.playerMedia);
			TextView marksLabel = (TextView) v.findViewById(R.id.marksLabel);
			role.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
			name.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			team.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			media.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			fantamedia.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			marksLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			
			String playerRole = p.getAsString("role");
			role.setText(playerRole);
			// Roles P, A, D and C get their own border colour and badge. Any other role, such as
			// T, leaves the view's current styling.
			switch (playerRole) {
				case "P":
					playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(StatsActivity.this, R.color.goalkeeper));
					role.setBackgroundResource(R.drawable.gk_small_background);
					break;
				case "A":
					playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(StatsActivity.this, R.color.attacker));
					role.setBackgroundResource(R.drawable.at_small_background);
					break;
				case "D":
					playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(StatsActivity.this, R.color.defender));
					role.setBackgroundResource(R.drawable.df_small_background);
					break;
				case "C":
					playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(StatsActivity.this, R.color.midfielder));
					role.setBackgroundResource(R.drawable.md_small_background);
					break;
				default:
					break;
			}
			String playerName = p.getAsString("name");
			// The size is reset to 22 dip on every bind before autofit shrinks it, so a recycled
			// row does not keep a smaller size left over from a longer name.
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			name.setText(playerName);
			me.grantland.widget.AutofitHelper.create(name);
			// Averages are shown with two decimals in the default locale, so 6.375 shows as 6.38.
			media.setText(String.format("%.2f", p.getAsFloat("markavg")));
			fantamedia.setText(String.format("%.2f", p.getAsFloat("fmarkavg")));
			// Only the first three letters of the team are shown, in upper case, so a team abcdef
			// shows as ABC.
			team.setText(p.getAsString("team").substring(0, 3).toUpperCase());
			MyApplication.loadTeamLogo(teamImage, p.getAsString("team"));
			MyApplication.loadPlayerImage(playerImage, playerName, p.getAsString("team"), true);
			
			View background1 = v.findViewById(R.id.background1);
			View background2 = v.findViewById(R.id.background2);
			LinearLayout statsLayout = (LinearLayout) v.findViewById(R.id.statsLayout);
			if (zoomed)
			{
				background1.setVisibility(View.VISIBLE);
				background2.setVisibility(View.VISIBLE);
				statsLayout.setVisibility(View.VISIBLE);
				// viewIds and keys are parallel arrays: the view at index i shows the value stored
				// under keys[i], and an absent value shows 0.
				int[] viewIds = new int[]
						{
								R.id.caps, R.id.goals, R.id.assists, R.id.ycards, R.id.rcards, R.id.in, R.id.out, R.id.penalties, R.id.mpenalties
						};
				String[] keys = new String[]
						{
								"caps", "goals", "assists", "ycards", "rcards", "enters", "exits", "penalties", "mpenalties"
						};
				for (int i = 0; i < viewIds.length; i++)
				{
					TextView statView = (TextView) statsLayout.findViewById(viewIds[i]);
					statView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
					Integer value = p.getAsInteger(keys[i]);
					statView.setText((value != null) ? value.toString() : "0");
				}
			}
			else
			{
				background1.setVisibility(View.GONE);
				background2.setVisibility(View.GONE);
				statsLayout.setVisibility(View.GONE);
			}
			return v;
		}
	}
	
	/**
	 * Loads stats for the current season start year, source and interval under the repository
	 * lock, then refilters. It shows its own progress dialog, separate from the filter's.
	 */
	private class LoadStatsTask extends AsyncTask<Void, Void, List<ContentValues>>
	{
		private Dialog dialog;
		@Override
		protected List<ContentValues> doInBackground(Void... voids)
		{
			// The lock is released in finally, so an exception in the query does not leave it
			// held.
			TeamRepository.acquireLock();
			try
			{
				// The source's display name is mapped through MyApplication.getNewsSource before
				// the query.
				return TeamRepository.getPlayerSeasonStats(Integer.parseInt(season.substring(0, 4)), MyApplication.getNewsSource(selectedSource), lastFiveOnly);
			}
			finally
			{
				TeamRepository.releaseLock();
			}
		}
		
		@Override
		protected void onCancelled(List<ContentValues> lists)
		{
			// Skips UI work once the activity has been destroyed.
			if(isDestroyed())
				return;
			if (dialog != null)
			{
				dialog.dismiss();
			}
		}
		
		@Override
		protected void onPostExecute(List<ContentValues> players)
		{
			if(isCancelled())
				return;
			if(isDestroyed())
				return;
			if (dialog != null)
			{
				dialog.dismiss();
			}
			// This is stored even when null, so a failed load also empties the cache, and later
			// filters return null without touching the shown list.
			allPlayers = players;
			if (allPlayers == null) {
				ToastUtils.normal(StatsActivity.this, "Errore durante la connessione con il database", Toast.LENGTH_SHORT).show();
				return;
			}
			filterPlayers(true);
		}
		
		@Override
		protected void onPreExecute()
		{
			dialog = ProgressDialogs.show(StatsActivity.this, "Statistiche", "Caricamento in corso...", true, false);
		}
	}
	
	private class FilterSortTask extends AsyncTask<String, Void, List<ContentValues>>
	{
		private boolean showProgress;
		private Dialog dialog;

		@Override
		protected void onPreExecute()
		{
			// Keeps the dialog created for this run, so a later filterPlayers call that replaces
			// loadingDialog does not change which dialog this task dismisses.
			dialog = loadingDialog;
		}

		@Override
		protected List<ContentValues> doInBackground(String... params)
		{
			// Nothing has been loaded yet, or the last load failed.
			if (allPlayers == null) {
				return null;
			}
			List<ContentValues> list = new ArrayList<>();
			// Search is a trimmed, lower-cased substring match, so " Ab " matches any name
			// containing ab in any case.
			String name = params[0] != null ? params[0].trim().toLowerCase() : "";
			int rolePos = Integer.parseInt(params[1]);
			String letter = params[2];
			showProgress = params[3].equalsIgnoreCase("YES");
			// Position 0 is the favorites tab. Only names found in the stored favorites set are
			// kept, and an absent set yields an empty list.
			if (rolePos == 0) {
				Set<String> favoredPlayers = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getStringSet(getPackageName() + ".favorites", null);
				for (ContentValues p : allPlayers) {
					String playerName = p.getAsString("name");
					if (favoredPlayers != null && favoredPlayers.contains(playerName)) {
						if (name.length() > 0 && !playerName.toLowerCase().contains(name)) {
							continue;
						}
						list.add(p);
					}
				}
			} else {
				// Position 1 keeps every role. Otherwise the tab letter filters by role, except T,
				// which filters on the playmaker flag and the season start year.
				boolean all = rolePos == 1;
				int seasonStart = Integer.parseInt(season.substring(0, 4));
				for (ContentValues p : allPlayers) {
					// the "T" tab lists only players flagged as playmaker, and none before 2016
					if ((!all && letter.equalsIgnoreCase("T") && (seasonStart < 2016 || p.getAsInteger("playmaker") == 0)) ||
						(!all && !letter.equalsIgnoreCase("T") && !p.getAsString("role").equalsIgnoreCase(letter)))
						continue;
					if (name.length() > 0 && !p.getAsString("name").toLowerCase().contains(name))
						continue;
					list.add(p);
				}
			}
			// A superseded run stops here and returns null, before spending time on the sort.
			if (isCancelled())
				return null;
			Comparator<ContentValues> comparator = null;
			// Each comparator orders by one key, comparing the stored Integer or Float values.
			switch (sortField) {
				case "Nome":
					comparator = new Comparator<ContentValues>()
					{
						@Override
						public int compare(ContentValues c1, ContentValues c2)
						{
							return c1.getAsString("name").compareTo(c2.getAsString("name"));
						}
					};
					break;
				case "Media":
					comparator = new Comparator<ContentValues>()
					{
						@Override
						public int compare(ContentValues c1, ContentValues c2)
						{
							return c1.getAsFloat("markavg").compareTo(c2.getAsFloat("markavg"));
						}
					};
					break;
				case "Fantamedia":
					comparator = new Comparator<ContentValues>()
					{
						@Override
						public int compare(ContentValues c1, ContentValues c2)
						{
							return c1.getAsFloat("fmarkavg").compareTo(c2.getAsFloat("fmarkavg"));
						}
					};
					break;
				case "Presenze":
					comparator = new Comparator<ContentValues>()
					{
						@Override
						public int compare(ContentValues c1, ContentValues c2)
						{
							return c1.getAsInteger("caps").compareTo(c2.getAsInteger("caps"));
						}
					};
					break;
				case "Gol Fatti":
					comparator = new Comparator<ContentValues>()
					{
						@Override
						public int compare(ContentValues c1, ContentValues c2)
						{
							return c1.getAsInteger("goals").compareTo(c2.getAsInteger("goals"));
						}
					};
					break;
				case "Assist":
					comparator = new Comparator<ContentValues>()
					{
						@Override
						public int compare(ContentValues c1, ContentValues c2)
						{
							return c1.getAsInteger("assists").compareTo(c2.getAsInteger("assists"));
						}
					};
					break;
				case "Ammonizioni":
					comparator = new Comparator<ContentValues>()
					{
						@Override
						public int compare(ContentValues c1, ContentValues c2)
						{
							return c1.getAsInteger("ycards").compareTo(c2.getAsInteger("ycards"));
						}
					};
					break;
				case "Espulsioni":
					comparator = new Comparator<ContentValues>()
					{
						@Override
						public int compare(ContentValues c1, ContentValues c2)
						{
							return c1.getAsInteger("rcards").compareTo(c2.getAsInteger("rcards"));
						}
					};
					break;
				case "Rigori Segnati":
					comparator = new Comparator<ContentValues>()
					{
						@Override
						public int compare(ContentValues c1, ContentValues c2)
						{
							return c1.getAsInteger("penalties").compareTo(c2.getAsInteger("penalties"));
						}
					};
					break;
				case "Rigori Sbagliati":
					comparator = new Comparator<ContentValues>()
					{
						@Override
						public int compare(ContentValues c1, ContentValues c2)
						{
							return c1.getAsInteger("mpenalties").compareTo(c2.getAsInteger("mpenalties"));
						}
					};
					break;
				case "Rigori Parati":
					comparator = new Comparator<ContentValues>()
					{
						@Override
						public int compare(ContentValues c1, ContentValues c2)
						{
							return c1.getAsInteger("spenalties").compareTo(c2.getAsInteger("spenalties"));
						}
					};
					break;
				case "Gol Subiti":
					comparator = new Comparator<ContentValues>()
					{
						@Override
						public int compare(ContentValues c1, ContentValues c2)
						{
							return c1.getAsInteger("gotgoals").compareTo(c2.getAsInteger("gotgoals"));
						}
					};
					break;
			}
			// Descending uses the reversed comparator, so a fantamedia of 7.0 sorts before 6.5.
			// Collections.sort is stable, so ties keep their order from allPlayers.
			Collections.sort(list, sortOrder.equalsIgnoreCase("Decrescente") ? Collections.reverseOrder(comparator) : comparator);
			if (isCancelled())
				return null;
			return list;
		}
		
		@Override
		protected void onCancelled(List<ContentValues> lists)
		{
			if(isDestroyed())
				return;
			// Only a task started with a progress dialog dismisses its own dialog. The isShowing
			// check avoids dismissing a dialog twice.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		
		@Override
		protected void onPostExecute(List<ContentValues> list)
		{
			if(isCancelled())
				return;
			if(isDestroyed())
				return;
			// The dialog is dismissed before the null check, so it closes even when there is
			// nothing to show.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (list == null) {
				return;
			}
			// Cleared and refilled in place because the adapter holds this same list object.
			displayedPlayers.clear();
			displayedPlayers.addAll(list);
			if (adapter != null) {
				// Redraws the list, then scrolls back to the first row of the new result.
				adapter.notifyDataSetChanged();
				((ListView) findViewById(R.id.playersList)).setSelection(0);
			}
		}
	}
}
