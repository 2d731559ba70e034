/*
 * Hosts the league administrator's tool grid and runs each tool it offers. onCreate takes the
 * current league from MyApplication, builds the menu entries and a three-column grid, and
 * registers a receiver for download completions. A tapped card goes through onMenuItemClicked to a
 * dialog. The lineup tool fetches two server responses and waits for both in onLineupDataReady.
 * The score and reset tools call ApiClient directly. The three export tools queue a
 * DownloadManager request whose id the receiver later matches to report success or failure.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance fields hold state shared across callbacks. Some are used only by the lineup fetch,
 * some by the day export, and downloadId is used by every export.
 */
public class LeagueAdminToolsActivity extends MyBaseActivity
{
	/**
	 * Leagues with more teams than this get no export entries in the menu.
	 */
	private static final int MAX_TEAMS_PRINT = 20;

	/**
	 * Static, so every instance of this activity shares one reference; each onCreate overwrites it
	 * with MyApplication.currentLeague.
	 */
	private static JSONObject leagueData = null;
	
	/**
	 * Filled by the two lineup requests in downloadLineup and read once both have answered; null
	 * means that request failed or lacked the expected key.
	 */
	private JSONObject lineupObject = null;
	private JSONArray playersArray = null;
	/**
	 * Counts answered lineup requests; onLineupDataReady acts when it reaches 2 and then sets it
	 * back to 0.
	 */
	private int pendingResponses = 0;

	/**
	 * Used only by the lineup fetch; the score and reset tools create their own local progress
	 * dialogs.
	 */
	private Dialog progressDialog = null;

	/**
	 * Each entry carries an integer "id", which onMenuItemClicked dispatches on, and a "title"
	 * shown on the card.
	 */
	private List<ContentValues> menuItems = new ArrayList<ContentValues>();
	private AdminMenuAdapter menuAdapter = null;

	/**
	 * Day chosen in the export-day spinner, read when an export button is tapped; set to dayCount
	 * each time that dialog opens.
	 */
	private int selectedDay = 0;
	/**
	 * Number of days reported by TeamRepository; 0 is treated as a season that has not started.
	 */
	private int dayCount = 0;

	private DownloadManager downloadManager;
	/**
	 * Id of the most recently queued export; each export click overwrites it, so the receiver
	 * reports only on the latest one.
	 */
	private long downloadId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_league_admin_tools);

		// Without a league nothing here can work, so the activity closes before registering the
		// receiver or building the grid.
		leagueData = MyApplication.currentLeague;
		
		if(leagueData == null)
		{
			finish();
			return;
		}

		buildMenuItems();

		// The manager queues the export requests and is queried for their status; the receiver
		// registered next hears every completed download and filters on downloadId.
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		// register download receiver
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);

		// The day pickers below are sized from this value.
		dayCount = TeamRepository.getLastDay(2025);

		RecyclerView listView = findViewById(R.id.menuList);
		listView.setHasFixedSize(true);

		// Three columns; the item width computed below is passed to the adapter in dp and
		// converted to pixels per view.
		GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
		listView.setLayoutManager(layoutManager);

		// larghezza degli elementi della griglia a 3 colonne
		int screenPadding = 16;
		int spacePadding = 10;
		// Subtracts the outer padding on both sides and two inner gaps, then splits the rest in
		// three with integer division; for a 360dp screen: (360 - 32 - 20) / 3 = 308 / 3 = 102dp.
		int rawItemWidth = (DimensionUtils.getScreenWidthDp() - (screenPadding * 2) - (spacePadding * 2)) / 3;
		menuAdapter = new AdminMenuAdapter(rawItemWidth);
		listView.setAdapter(menuAdapter);
		
		AnalyticsHelper.noop();
		AnalyticsHelper.logEvent("LeagueAdminTools");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// unregisterReceiver throws if the receiver was never registered, as when onCreate
		// finished early for a missing league, so the error is swallowed.
		try
		{
			// unregister download receiver
			unregisterReceiver(this.downloadReceiver);
		}
		catch(Exception ex)
		{
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// 456 is the request code used by all three export dialogs when asking for storage
		// permission.
		if(requestCode == 456 && grantResults.length > 0)
		{
			int grantResult = grantResults[0];
		}
	}

	//receiver cattura il download del File
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts can still arrive after the activity is destroyed, when its toasts and
			// views should no longer be used.
			if(isDestroyed() == true)
			{
				return;
			}
			
			// Completion broadcasts cover every download in the system, so only the id this
			// activity last queued is handled.
			long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			if(downloadId == referenceId)
			{
				DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
				Cursor cursor = downloadManager.query(query);
				
				// The query filters on a single id, so at most the first row is read; an empty
				// cursor shows nothing.
				if(cursor.moveToFirst() && cursor.getCount() > 0)
				{
					showDownloadStatus(cursor);
				}
				
				cursor.close();
			}
		}
	};

	/**
	 * The first three tools are always added. The three export tools are added only when the
	 * league has at most MAX_TEAMS_PRINT teams. The ids set here must match the branches in
	 * onMenuItemClicked.
	 */
	private void buildMenuItems()
	{
		try
		{
			ContentValues lineupItem = new ContentValues();
			lineupItem.put("id", 0);
			lineupItem.put("title", "INSERISCI/MODIFICA FORMAZIONE");
			menuItems.add(lineupItem);

			ContentValues scoreItem = new ContentValues();
			scoreItem.put("id", 1);
			scoreItem.put("title", "INSERISCI/MODIFICA PUNTEGGIO");
			menuItems.add(scoreItem);

			ContentValues resetDayItem = new ContentValues();
			resetDayItem.put("id", 2);
			resetDayItem.put("title", "ANNULLA CALCOLO GIORNATA");
			menuItems.add(resetDayItem);

			// A league whose "teams" is missing or JSON null counts as zero teams and so still
			// gets the export entries.
			int teamCount = 0;
			
			if(leagueData.isNull("teams") == false)
			{
				JSONArray array = leagueData.optJSONArray("teams");
				teamCount = array.length();
			}

			// esportazioni solo per leghe con al massimo MAX_TEAMS_PRINT squadre
			if(teamCount <= MAX_TEAMS_PRINT)
			{
                ContentValues exportDayItem = new ContentValues();
                exportDayItem.put("id", 3);
                exportDayItem.put("title", "ESPORTA\nGIORNATA");
                menuItems.add(exportDayItem);

                ContentValues exportTeamsItem = new ContentValues();
                exportTeamsItem.put("id", 4);
                exportTeamsItem.put("title", "ESPORTA\nROSE");
                menuItems.add(exportTeamsItem);

				ContentValues exportSeasonItem = new ContentValues();
				exportSeasonItem.put("id", 5);
				exportSeasonItem.put("title", "ESPORTA\nSTAGIONE");
				menuItems.add(exportSeasonItem);
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	/**
	 * Maps a card's "id" to its dialog; ids outside 0 to 5 do nothing. An item without an "id"
	 * fails on unboxing, and the catch makes the tap a no-op.
	 */
	private void onMenuItemClicked(ContentValues data)
	{
		try
		{
			if(data == null || data.size() == 0)
			{
				return;
			}

			Integer menuId = data.getAsInteger("id");

			if(menuId == 0)
			{
				showLineupDialog();
			}
			else if(menuId == 1)
			{
				showScoreDialog();
			}
			else if(menuId == 2)
			{
				showResetDayDialog();
			}
			else if(menuId == 3)
			{
				showDownloadDayDialog();
			}
			else if(menuId == 4)
			{
				showDownloadTeamsDialog();
			}
			else if(menuId == 5)
			{
				showDownloadSeasonDialog();
			}
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Builds a picker over days and teams and, on OK, fetches the chosen team's data for that day
	 * through downloadLineup. The analytics event is logged after the try, so it is sent even if
	 * the dialog could not be built.
	 */
	private void showLineupDialog()
	{
		try
		{
			final Dialog dialog = new Dialog(this);
			dialog.setTitle("Formazione");
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(R.layout.league_admin_lineup);
			Button okButton = (Button) dialog.findViewById(R.id.okButton);
			final NumberPicker dayPicker = (NumberPicker) dialog.findViewById(R.id.dayPicker);

			// Read before the dialog opens; getInt throws if the league has no "start_day", and
			// the catch then skips the dialog.
			final int startDay = leagueData.getInt("start_day");

			// One day past the last reported day is offered so the next lineup can be set, capped
			// at 38 entries; with dayCount 10 the labels run from "1a" to "11a".
			final String[] dayArray = new String[Math.min(38, dayCount + 1)];
			for(int i = 1; i <= Math.min(38, dayCount + 1); i++)
			{
				dayArray[i - 1] = String.format("%da", i);
			}

			// Picker values are 0-based indices into dayArray, so index 10 shows "11a".
			dayPicker.setMaxValue(Math.min(38, dayCount + 1) - 1);
			dayPicker.setMinValue(0);
			dayPicker.setDisplayedValues(dayArray);
			dayPicker.setWrapSelectorWheel(false);

			// teamIds and teamsValues share the index order of "teams", so the picker index maps
			// straight to a team id.
			JSONArray teamsArray = leagueData.getJSONArray("teams");
			final String[] teamsValues = new String[teamsArray.length()];
			final Long[] teamIds = new Long[teamsArray.length()];

			for(int i = 0; i < teamsArray.length(); i++)
			{
				teamIds[i] = teamsArray.getJSONObject(i).getLong("id");
				teamsValues[i] = teamsArray.getJSONObject(i).getString("team_name");
			}

			final NumberPicker team1Picker = (NumberPicker) dialog.findViewById(R.id.team1Picker);

			team1Picker.setMinValue(0);
			team1Picker.setMaxValue(teamsArray.length() - 1);
			team1Picker.setDisplayedValues(teamsValues);

			okButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			okButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String day = dayArray[dayPicker.getValue()];
					// Labels are the day number followed by one letter, so dropping the last
					// character gives the number: "11a" becomes 11.
					int dayValue = Integer.parseInt(day.substring(0, day.length() - 1));
					long teamId = teamIds[team1Picker.getValue()];

					// Days before the league's start day only produce a warning; the dialog closes
					// in both cases.
					if(dayValue < startDay)
					{
						ToastUtils.warning(LeagueAdminToolsActivity.this, "La giornata selezionata e' antecedente all'inizio della Lega", Toast.LENGTH_LONG).show();
					}
					else
					{
						downloadLineup(dayValue, teamId);
					}

					dialog.dismiss();
				}
			});

			dialog.show();
		}
		catch(Exception ex)
		{
		}

		AnalyticsHelper.logEvent("AdminSendLineup");
	}

	/**
	 * Lets the admin pick an already reported day and asks the server to undo that day's
	 * calculation. The early return for an unstarted season leaves the method, so the analytics
	 * event at the end is not logged then.
	 */
	private void showResetDayDialog()
	{
		try
		{
			if(dayCount == 0)
			{
				ToastUtils.warning(this, "Il campionato non e' ancora iniziato.", Toast.LENGTH_SHORT).show();
				
				return;
			}

			final Dialog dialog = new Dialog(this);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle("Annulla Giornata");
			dialog.setContentView(R.layout.league_reset_day);
			Button okButton = (Button) dialog.findViewById(R.id.okButton);
			final NumberPicker dayPicker = (NumberPicker) dialog.findViewById(R.id.dayPicker);

			// Only reported days are offered here, unlike the lineup dialog, which offers one
			// more.
			final String[] dayArray = new String[dayCount];
			for(int i = 1; i <= dayCount; i++)
			{
				dayArray[i - 1] = String.format("%da", i);
			}

			dayPicker.setMaxValue(dayCount - 1);
			dayPicker.setMinValue(0);
			dayPicker.setDisplayedValues(dayArray);
			dayPicker.setWrapSelectorWheel(false);

			okButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			okButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String day = dayArray[dayPicker.getValue()];
					int dayValue = Integer.parseInt(day.substring(0, day.length() - 1));

					// Non-cancelable progress dialog, closed by whichever response callback runs.
					final Dialog progressDialog = ProgressDialogs.show(LeagueAdminToolsActivity.this, "ADMIN", "Operazione in corso...", true, false);

					try
					{
						// getLong throws JSONException when the league has no "id"; no request is
						// sent then and the picker dialog still closes.
						ApiClient.resetDay(leagueData.getLong("id"), dayValue, new JsonHttpResponseHandler()
						{
							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
							{
								// Routes text-body failures into the JSON variant with a null
								// body, whose lookup then throws and falls back to the generic
								// error toast.
								onFailure(statusCode, headers, throwable, (JSONObject) null);
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
							{
								progressDialog.dismiss();

								try
								{
									// Shows the server's "error_message" when the JSON body has
									// one; a missing key or a null body goes to the catch.
									ToastUtils.error(LeagueAdminToolsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
								}
								catch(Exception ex)
								{
									ToastUtils.error(LeagueAdminToolsActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response)
							{
								progressDialog.dismiss();

								ToastUtils.success(LeagueAdminToolsActivity.this, "Operazione eseguita con successo", Toast.LENGTH_SHORT).show();
							}
						});
					}
					catch(JSONException e)
					{
						//Do Nothing
					}

					// Closes the picker right after the request is issued; the result arrives
					// later as a toast.
					dialog.dismiss();
				}
			});

			dialog.show();
		}
		catch(Exception ex)
		{
		}
		
		AnalyticsHelper.logEvent("AdminResetDay");
	}

	/**
	 * Collects day, team, competition and score and sends them with changeLineupScore. The
	 * response handling matches the reset tool: the progress dialog closes on either outcome, then
	 * a success or error toast.
	 */
	private void showScoreDialog()
	{
		try
		{
			if(dayCount == 0)
			{
				ToastUtils.warning(this, "Il campionato non e' ancora iniziato.", Toast.LENGTH_SHORT).show();

				return;
			}

			final Dialog dialog = new Dialog(this);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle("Punteggi");
			dialog.setContentView(R.layout.league_lineup_score);
			Button okButton = (Button) dialog.findViewById(R.id.okButton);
			final NumberPicker dayPicker = (NumberPicker) dialog.findViewById(R.id.dayPicker);

			final String[] dayArray = new String[dayCount];
			for(int i = 1; i <= dayCount; i++)
			{
				dayArray[i - 1] = String.format("%da", i);
			}

			dayPicker.setMaxValue(dayCount - 1);
			dayPicker.setMinValue(0);
			dayPicker.setDisplayedValues(dayArray);
			dayPicker.setWrapSelectorWheel(false);

			JSONArray teamsArray = leagueData.getJSONArray("teams");
			final String[] teamsValues = new String[teamsArray.length()];
			final Long[] teamIds = new Long[teamsArray.length()];

			for(int i = 0; i < teamsArray.length(); i++)
			{
				teamIds[i] = teamsArray.getJSONObject(i).getLong("id");
				teamsValues[i] = teamsArray.getJSONObject(i).getString("team_name");
			}

			final NumberPicker team1Picker = (NumberPicker) dialog.findViewById(R.id.team1Picker);

			team1Picker.setMinValue(0);
			team1Picker.setMaxValue(teamsArray.length() - 1);
			team1Picker.setDisplayedValues(teamsValues);

			// Competitions come from the league's "competitions" array; names and ids share one
			// index order, as with the teams.
			JSONArray gradesArray = leagueData.getJSONArray("competitions");
			final String[] gradesValues = new String[gradesArray.length()];
			final Long[] gradeIds = new Long[gradesArray.length()];

			for(int i = 0; i < gradesArray.length(); i++)
			{
				gradesValues[i] = gradesArray.getJSONObject(i).getString("name");
				gradeIds[i] = gradesArray.getJSONObject(i).getLong("id");
			}

			final NumberPicker grade1Picker = (NumberPicker) dialog.findViewById(R.id.competition1Picker);

			grade1Picker.setMinValue(0);
			grade1Picker.setMaxValue(gradesValues.length - 1);
			grade1Picker.setDisplayedValues(gradesValues);

			// 241 half-point steps: index i shows i / 2, so the range is 0.0 to 120.0 and index 13
			// reads "6.5".
			final String[] scoreValues = new String[241];
			for(int i = 0; i < scoreValues.length; i++)
			{
				// String.format uses the default locale, which may print a decimal comma; it is
				// turned into a dot so every locale shows the same labels.
				String score = String.format("%.1f", (float) i / 2);
				scoreValues[i] = score.replace(',', '.');
			}

			final NumberPicker score1Picker = (NumberPicker) dialog.findViewById(R.id.score1Picker);

			score1Picker.setMinValue(0);
			score1Picker.setMaxValue(scoreValues.length - 1);
			score1Picker.setDisplayedValues(scoreValues);

			okButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
			okButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String day = dayArray[dayPicker.getValue()];
					int dayValue = Integer.parseInt(day.substring(0, day.length() - 1));
					long teamId = teamIds[team1Picker.getValue()];
					long gradeId = gradeIds[grade1Picker.getValue()];
					// Recomputed from the index instead of parsing the label, giving the same
					// half-point value shown in the picker.
					float score = (float) score1Picker.getValue() / 2;

					final Dialog progressDialog = ProgressDialogs.show(LeagueAdminToolsActivity.this, "ADMIN", "Operazione in corso...", true, false);

					try
					{
						ApiClient.changeLineupScore(leagueData.getLong("id"), teamId, dayValue, gradeId, score, new JsonHttpResponseHandler()
						{
							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
							{
								onFailure(statusCode, headers, throwable, (JSONObject) null);
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
							{
								progressDialog.dismiss();

								try
								{
									ToastUtils.error(LeagueAdminToolsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
								}
								catch(Exception ex)
								{
									ToastUtils.error(LeagueAdminToolsActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response)
							{
								progressDialog.dismiss();

								ToastUtils.success(LeagueAdminToolsActivity.this, "Operazione eseguita con successo", Toast.LENGTH_SHORT).show();
							}
						});
					}
					catch(JSONException e)
					{
						//Do Nothing
					}

					dialog.dismiss();
				}
			});

			dialog.show();
		}
		catch(Exception ex)
		{
		}
		
		AnalyticsHelper.logEvent("AdminModifyScore");
	}

	/**
	 * Asks for storage permission first and returns if any is missing, so the dialog opens only on
	 * a tap made once nothing is missing. It then offers a day spinner and two buttons that queue
	 * the export in Excel or PDF format.
	 */
	private void showDownloadDayDialog()
	{
		try
		{
			if(dayCount == 0)
			{
				ToastUtils.warning(this, "Il campionato non e' ancora iniziato.", Toast.LENGTH_SHORT).show();
				
				return;
			}

			// Gets the permissions in the list that are not yet granted; an empty result means the
			// dialog can be shown.
			String[] permissionsToAsk = DimensionUtils.getMissingPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });

			if(permissionsToAsk.length > 0)
			{
				ActivityCompat.requestPermissions(this, permissionsToAsk, 456);

				return;
			}

			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_download_day);

			final Spinner daySpinner = (Spinner) dialog.findViewById(R.id.spinner);
			Button excelButton = (Button) dialog.findViewById(R.id.excelName);
			Button pdfButton = (Button) dialog.findViewById(R.id.pdfName);
			Long leagueId = leagueData.optLong("id", 0);

			List<String> daysList = new ArrayList<String>();

			int selectedPosition = 0;

			// Defaults to the last reported day; the loop below sets selectedPosition to its
			// index, dayCount - 1.
			selectedDay = dayCount;

			for(int i = 1; i <= dayCount; i++)
			{
				daysList.add(String.format("%da", i));
				
				if(i == dayCount)
				{
					selectedPosition = i - 1;
				}
			}

			final DropDownAdapter<String> adapter = new DropDownAdapter<String>(this, android.R.layout.simple_spinner_item, daysList);

			daySpinner.setAdapter(adapter);

			// The closed spinner's selected view is restyled here, since the adapter styles only
			// the dropdown rows.
			daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// The callback can pass a null view, in which case neither the style nor
					// selectedDay changes.
					if(view != null)
					{
						TextView textView = (TextView) view;

						textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
						textView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
						textView.setTextColor(ContextCompat.getColor(LeagueAdminToolsActivity.this, R.color.darkfmblue));

						try
						{
							// Removing every "a" leaves the day number, so "7a" sets selectedDay
							// to 7; on a parse failure the previous value stays.
							String label = ((TextView) view).getText().toString().replace("a", "");
							selectedDay = Integer.parseInt(label);
						}
						catch(Exception ex)
						{
							//Do Nothing
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

			// Selecting the last day makes the listener run, which styles the label and confirms
			// selectedDay.
			daySpinner.setSelection(selectedPosition);

			// Both buttons share one listener factory and differ only in the format string passed
			// to ApiClient.
			excelButton.setOnClickListener(createDayDownloadListener("excel", leagueId, dialog));
			pdfButton.setOnClickListener(createDayDownloadListener("pdf", leagueId, dialog));

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Same permission gate as the day export; it then offers Excel and PDF exports of every team's
	 * players, with no day to choose.
	 */
	private void showDownloadTeamsDialog()
	{
		try
		{			
			String[] permissionsToAsk = DimensionUtils.getMissingPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
			
			if(permissionsToAsk.length > 0)
			{
				ActivityCompat.requestPermissions(this, permissionsToAsk, 456);

				return;
			}

			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_download_teams);

			Button excelButton = (Button) dialog.findViewById(R.id.excelName);
			Button pdfButton = (Button) dialog.findViewById(R.id.pdfName);
			Long leagueId = leagueData.optLong("id", 0);

			excelButton.setOnClickListener(createTeamsDownloadListener("excel", leagueId, dialog));
			pdfButton.setOnClickListener(createTeamsDownloadListener("pdf", leagueId, dialog));

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Same permission gate, then season-wide exports in the same two formats.
	 */
	private void showDownloadSeasonDialog()
	{
		try
		{
			String[] permissionsToAsk = DimensionUtils.getMissingPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });

			if(permissionsToAsk.length > 0)
			{
				ActivityCompat.requestPermissions(this, permissionsToAsk, 456);

				return;
			}

			final Dialog dialog = new Dialog(this);
			// Reuses the teams export layout and replaces only its title.
			dialog.setContentView(R.layout.dialog_download_teams);

			TextView dialogTitle = (TextView) dialog.findViewById(R.id.titleDialog);
			Button excelButton = (Button) dialog.findViewById(R.id.excelName);
			Button pdfButton = (Button) dialog.findViewById(R.id.pdfName);
			Long leagueId = leagueData.optLong("id", 0);

			dialogTitle.setText("Scarica Stagione");
			excelButton.setOnClickListener(createSeasonDownloadListener("excel", leagueId, dialog));
			pdfButton.setOnClickListener(createSeasonDownloadListener("pdf", leagueId, dialog));

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Builds a listener that captures format, league and dialog. The day is read only at click
	 * time, so the latest spinner choice is used.
	 */
	private View.OnClickListener createDayDownloadListener(final String formattype, final Long leagueId, final Dialog dialog)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int day = selectedDay;

				//usa id lega per scaricare il file
				DownloadManager.Request request = ApiClient.buildDayExportRequest(leagueId, day, formattype);

				// Storing the id is what lets downloadReceiver match this download's completion
				// broadcast.
				downloadId = downloadManager.enqueue(request);

				ToastUtils.info(LeagueAdminToolsActivity.this, "Download in corso...", Toast.LENGTH_LONG).show();

				dialog.dismiss();
			}
		};
	}

	/**
	 * Same pattern as the day listener, without a day; it also overwrites downloadId.
	 */
	private View.OnClickListener createTeamsDownloadListener(final String formattype, final Long leagueId, final Dialog dialog)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//usa id lega per scaricare il file
				DownloadManager.Request request = ApiClient.buildTeamsPlayersExportRequest(leagueId, formattype);

				downloadId = downloadManager.enqueue(request);

				ToastUtils.info(LeagueAdminToolsActivity.this, "Download in corso...", Toast.LENGTH_LONG).show();

				dialog.dismiss();
			}
		};
	}

	/**
	 * Same pattern, for the season export.
	 */
	private View.OnClickListener createSeasonDownloadListener(final String formattype, final Long leagueId, final Dialog dialog)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//usa id lega per scaricare il file
				DownloadManager.Request request = ApiClient.buildSeasonExportRequest(leagueId, formattype);

				downloadId = downloadManager.enqueue(request);

				ToastUtils.info(LeagueAdminToolsActivity.this, "Download in corso...", Toast.LENGTH_LONG).show();

				dialog.dismiss();
			}
		};
	}

	/**
	 * Starts two requests at once: the team's detailed players and its lineup for the given day.
	 * Each callback stores its result in a field and calls onLineupDataReady, which acts only
	 * after both have answered, whatever order they finish in.
	 */
	private void downloadLineup(final int day, final long teamId)
	{
		progressDialog = ProgressDialogs.show(this, "Formazione", "Download formazione in corso...", true, false);

		// The day right after the last reported one is treated as the open lineup; with dayCount
		// 10, day 11 gives true.
		final boolean publicLineup = (day == dayCount + 1);
		
		// Cleared before sending so counts from an earlier fetch cannot combine with this one.
		pendingResponses=0;

		ApiClient.getTeamInfoDetailed(teamId, publicLineup, false, new JsonHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				// A failure still counts as an answer, so the progress dialog closes even when a
				// request fails.
				playersArray = null;

				onLineupDataReady(day, teamId);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject)
			{
				try
				{
					playersArray = jsonObject.getJSONArray("players");
				}
				catch(JSONException ex)
				{
					playersArray = null;
				}

				onLineupDataReady(day, teamId);
			}
		});

		ApiClient.getTeamLineups(teamId, day, 0L, new JsonHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				lineupObject = null;

				onLineupDataReady(day, teamId);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject)
			{
				try
				{
					// A response without a "lineup" object counts like a failure and leaves
					// lineupObject null.
					lineupObject = jsonObject.getJSONObject("lineup");
				}
				catch(JSONException ex)
				{
					lineupObject = null;
				}

				onLineupDataReady(day, teamId);
			}
		});
	}

	/**
	 * Called once per answered request; the second call dismisses the progress dialog and picks an
	 * outcome from the two stored fields.
	 */
	private void onLineupDataReady(int day, long teamId)
	{
		pendingResponses++;

		if(pendingResponses == 2)
		{
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}

			// The editor opens only with a lineup and a non-empty player list; both are passed on
			// as JSON strings.
			if(this.lineupObject != null && this.playersArray != null && this.playersArray.length() > 0)
			{
				Intent intent = new Intent(LeagueAdminToolsActivity.this, LineupLeagueActivity.class);
				intent.putExtra("teamId", teamId);
				intent.putExtra("day", day);
				intent.putExtra("admin", true);
				intent.putExtra("prevLineup", this.lineupObject.toString());
				intent.putExtra("teamPlayers", this.playersArray.toString());

				startActivity(intent);
			}
			else if(this.lineupObject != null && this.playersArray != null && this.playersArray.length() == 0)
			{
				// Both requests succeeded but the team has no players, so a warning is shown
				// instead of opening the editor.
				ToastUtils.warning(this, "La tua rosa e' vuota. Prima di schierare la formazione e' necessario inserire la rosa.", Toast.LENGTH_LONG).show();
			}
			else
			{
				ToastUtils.error(this, "Errore durante il download della formazione", Toast.LENGTH_SHORT).show();
			}

			// Reset so a later fetch starts again from zero.
			pendingResponses = 0;
		}
	}
	
	/**
	 * Binds menuItems to grid cards sized to the width computed in onCreate; reads the outer list
	 * directly, so it follows buildMenuItems without a copy.
	 */
	private class AdminMenuAdapter extends RecyclerView.Adapter<AdminMenuAdapter.AdminMenuViewHolder>
	{
		private int itemWidth = 0;
		
		public AdminMenuAdapter(int itemWidth)
		{
			try
			{
				this.itemWidth = itemWidth;
			}
			catch(Exception ex)
			{
			}
		}
		
		/**
		 * Returns null for an empty list or an index out of range, where the thrown exception is
		 * caught.
		 */
		public ContentValues getMenuItem(int position)
		{
			try
			{
				if(menuItems == null || menuItems.size() == 0)
				{
					return null;
				}
				
				return menuItems.get(position);
			}
			catch(Exception ex)
			{
				return null;
			}
		}

		@Override
		public void onBindViewHolder(@NonNull AdminMenuViewHolder holder, int position)
		{
			try
			{
				// A null item still goes to bind, which leaves the card blank and not clickable.
				ContentValues item = getMenuItem(position);
				
				holder.bind(item);
			}
			catch(Exception ex)
			{
			}
		}

		@NonNull
		@Override
		public AdminMenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			
			View itemView = inflater.inflate(R.layout.admin_tools_menu_item_view, parent, false);
			
			// Inflating with the parent gives layout params from the grid's layout manager, which
			// is why this cast holds.
			GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();	        
			layoutParams.width = DimensionUtils.dpToPx(itemWidth);	        
			itemView.setLayoutParams(layoutParams);
			
			return new AdminMenuViewHolder(itemView);
		}

		@Override
		public int getItemCount()
		{
			// Counts the shared list, so the grid shows exactly the entries buildMenuItems added.
			if(menuItems == null)
			{
				return 0;
			}
			else
			{
				return menuItems.size();
			}
		}
	
		public class AdminMenuViewHolder extends RecyclerView.ViewHolder
		{
			private CardView cardView = null;
			private TextView titleView = null;
		
			public AdminMenuViewHolder(@NonNull View itemView)
			{
				super(itemView);
				
				cardView = (CardView) itemView.findViewById(R.id.cardContainer);
				titleView = (TextView) itemView.findViewById(R.id.labelTitle);
			}
			
			/**
			 * Holders are reused across positions, so the previous click listener and title are
			 * removed before each bind.
			 */
			private void clearViews()
			{
				try
				{
					cardView.setClickable(false);
					cardView.setOnClickListener(null);

					titleView.setText("");
				}
				catch(Exception ex)
				{
				}
			}
			
			public void bind(final ContentValues item)
			{
				try
				{
					clearViews();
					
					// An empty or null item leaves the card blank after clearViews.
					if(item == null || item.size() == 0)
					{
						return;
					}
					
					titleView.setText(item.getAsString("title"));

					cardView.setClickable(true);
					cardView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onMenuItemClicked(item);
						}
					});
				}
				catch(Exception ex)
				{
				}
			}
		}
	}
	
	/**
	 * Turns the matched download's status into a toast: one for success, one for failure, and
	 * nothing for any other status.
	 */
	private void showDownloadStatus(Cursor cursor)
	{
		try
		{
			if(cursor.getColumnCount() > 0)
			{
				// getColumnIndex returns -1 when the column is absent, so getInt fails and the
				// catch skips any toast.
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				
				if (status == DownloadManager.STATUS_SUCCESSFUL)
				{
					ToastUtils.success(LeagueAdminToolsActivity.this, "File scaricato correttamente! Vai nella cartella Downloads per trovare le quotazioni!", Toast.LENGTH_LONG).show();
				}
				
				if (status == DownloadManager.STATUS_FAILED)
				{
					ToastUtils.error(LeagueAdminToolsActivity.this, "Errore durante il download del file", Toast.LENGTH_LONG).show();
				}
			}
		}
		catch(Exception ex)
		{
		}
	}
    
	/**
	 * ArrayAdapter that gives dropdown rows the same font and size as the selected label, with a
	 * different color.
	 */
	private class DropDownAdapter<T> extends ArrayAdapter<T> 
	{
		public DropDownAdapter(Context context, int textViewResourceId, List<T> objects) 
		{
	    	super(context, textViewResourceId, objects);
	    }
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			// Builds the row from getView, so dropdown rows use the same simple_spinner_item
			// layout as the closed spinner before being restyled.
			View view = super.getView(position, convertView, parent);
		
			try
			{
				TextView textView1 = (TextView) view.findViewById(android.R.id.text1);
		    
				textView1.setTextColor(ContextCompat.getColor(LeagueAdminToolsActivity.this, R.color.bluegrey));
				textView1.setTypeface(MyApplication.getTypeface("AkrobatBold"));
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			}
			catch(Exception ex)
			{
			}
			
		    return view;
	    }
	}
}
