/*
 * Shows one team's saved lineup for a chosen match day, lets the user create, edit, delete or
 * share it, and computes its fantasy total from stored player marks. onCreate reads the team
 * settings and roster from the intent, builds the day tabs and a three-button header, and loads
 * playing probabilities from cache and network. onResume and each tab change call refreshLineup,
 * which reloads the lineup, its players and the first source's marks, then redraws LineupAdapter.
 * The calculate button runs MarksCalculationTask, which averages marks, picks who counts, applies
 * bonuses and modifiers and stores the total. Team settings, roster and probabilities are static
 * and shared across instances.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cache.CacheManager;
import cache.CacheReadCallback;
import cache.CacheWriteCallback;

import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import me.grantland.widget.AutofitHelper;

import toast.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamLineupsActivity extends MyBaseActivity {
	
    /**
     * Static, so it outlives the screen: when the activity is relaunched without a "teamInfo"
     * extra, the previous team's settings are reused. Holds the scoring settings as strings: bonus
     * values with one leading character before the number and comma decimals, YES flags, and the
     * comma-separated "sources" list.
     */
    private static ContentValues teamInfo;
    /**
     * Static roster sent to the server when editing; like teamInfo, it is replaced only when the
     * intent carries a "players" list.
     */
    private static List<ContentValues> players;
    private View headerView;
    
    /**
     * Day shown by the adapter and used by refresh, calculation and sharing. It is clamped to at
     * most dayTabCount, and the tabs set it to a value from 1 to dayTabCount.
     */
    private int selectedDay;
	/**
	 * Number of day tabs: one more than the last played day, capped at 38. Only on this newest day
	 * can the temporary marks be shown.
	 */
	private int dayTabCount;
	
	/**
	 * Share action from the menu. It stays null until onCreateOptionsMenu runs, which can happen
	 * after the first refreshLineup, so both places set its enabled state.
	 */
	private MenuItem sendMenuItem;
	private ContentValues lineup;
	private List<ContentValues> lineupPlayers;
	private LineupAdapter lineupAdapter;
	/**
	 * Marks of the first configured source for selectedDay, keyed by player name. refreshLineup
	 * reloads them; the adapter and the calculation read event counts from them.
	 */
	private Map<String, ContentValues> sourceMarks;
	/**
	 * Temporary-day marks of the first source, keyed by player name. They are filled once in
	 * onCreate, only when such marks exist, and stay null otherwise.
	 */
	private Map<String, ContentValues> alternateSourceMarks;
	/**
	 * Last day with stored marks. Days above it cannot be calculated, and their rows show "-"
	 * unless temporary marks apply.
	 */
	private int maxPlayedDay;
	
	/**
	 * Static map from player name to playing probability in percent. It is shared across instances
	 * and refilled whole by parseProbabilities.
	 */
	private static Map<String, Integer> playerProbabilities;
	/**
	 * Day the probabilities refer to; status bars appear only when selectedDay equals it.
	 */
	private static int probabilityDay;
	/**
	 * Set once network probabilities are parsed, so a cache read that completes later does not
	 * overwrite the fresher data.
	 */
	private boolean probabilitiesLoaded;

	/**
	 * Lists the lineup as row 0 "Titolari" header, rows 1-11 the first eleven players, row 12
	 * "Panchina" header and rows 13 onward the bench. Rows bind straight to lineupPlayers, so
	 * getItem is not used and returns null.
	 */
	private class LineupAdapter extends BaseAdapter {
		 
		/**
		 * Two extra rows hold the headers, and no lineup gives an empty list. Example: 11 starters
		 * and 7 bench players give 18 + 2 = 20 rows.
		 */
		@Override
		public int getCount() {
            // Total number of rows equals to content size plus two header rows
            if (lineup == null) {
            	return 0;
            } else {
            	return lineupPlayers.size() + 2;
            }
        }
 
        @Override
        public Object getItem(int position) {
            return null;
        }
 
        @Override
        public long getItemId(int position) {
            return position;
        }
 
        @Override
        public int getViewTypeCount() {
            return 2;
        }
 
        /**
         * Rows 0 and 12 use the header layout (type 1). Keeping the types apart stops a recycled
         * header from being bound as a player cell. The fixed index assumes exactly eleven
         * starters come before the bench.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0 || position == 12) {
                return 1;
            }
            return 0;
        }
 
        /**
         * Binds a player cell: name, picture, role badge, vote and fantasy vote, event icons and
         * probability status. Rows of players with used = 0 are drawn at half opacity; rows with
         * used = 1 or no used value are drawn at full opacity.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (getItemViewType(position) == 0) {
                if (v == null) {
                    LayoutInflater vi = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                    v = vi.inflate(R.layout.team_lineups_cell, parent, false);
                }
                ContentValues player;
                // Positions 1-11 map to indices 0-10 by skipping the first header. Later positions
                // also skip the second header, so row 13 maps to index 11.
                if (position <= 11) {
                	// Titolare
                	player = lineupPlayers.get(position - 1);
                } else {
                	// Panchina
                	player = lineupPlayers.get(position - 2);
                }
                
                TextView role = (TextView) v.findViewById(R.id.playerRole);
                TextView name = (TextView) v.findViewById(R.id.playerName);
                CircleImageView image = (CircleImageView) v.findViewById(R.id.playerImage);
                final LinearLayout eventsLayout = (LinearLayout) v.findViewById(R.id.eventsLayout);
                TextView voto = (TextView) v.findViewById(R.id.playerVoto);
                TextView fantavoto = (TextView) v.findViewById(R.id.playerFantavoto);
                TextView votoLabel = (TextView) v.findViewById(R.id.playerVotoLabel);
                final LinearLayout statusLayout = (LinearLayout) v.findViewById(R.id.statusLayout);
                TextView statusLabel = (TextView) v.findViewById(R.id.statusLabel);
                ProgressBar statusProgress = (ProgressBar) v.findViewById(R.id.statusProgress);

                role.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                name.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                voto.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                fantavoto.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                votoLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                statusLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                
                // Imposta il nome del giocatore
                String nameString = player.getAsString("player");
                name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                name.setText(nameString);
				// The size is reset to 22dp before each bind, so text shrunk for a long name does
				// not carry over to the next row that reuses this view. The AutofitHelper is
				// created only once per view and kept in its tag.
				if (name.getTag() == null) name.setTag(AutofitHelper.create(name));
				
				// Imposta l'immagine del giocatore
				MyApplication.loadPlayerImage(image, nameString, TeamRepository.getPlayerRowByName(nameString).getAsString("team"), false);

				String roleString = player.getAsString("role");


				// Two-letter roles lose their first letter for display, so "SD" shows "D" while
				// "D" stays as it is. The full string still drives the switch below and the suffix
				// checks elsewhere.
				role.setText(roleString.length() > 1 ? roleString.substring(1) : roleString);
				
                // Modifica l'icona e i colori in base al ruolo del giocatore
				switch (roleString) {
					case "P":
                    case "SP":
                        role.setBackgroundResource(R.drawable.gk_small_background);
						image.setBorderColor(ContextCompat.getColor(TeamLineupsActivity.this, R.color.goalkeeper));
                    	break;
                    case "D":
                    case "SD":
                        role.setBackgroundResource(R.drawable.df_small_background);
						image.setBorderColor(ContextCompat.getColor(TeamLineupsActivity.this, R.color.defender));
                    	break;
                    case "C":
                    case "SC":
                        role.setBackgroundResource(R.drawable.md_small_background);
						image.setBorderColor(ContextCompat.getColor(TeamLineupsActivity.this, R.color.midfielder));
                    	break;
                    case "A":
                    case "SA":
                        role.setBackgroundResource(R.drawable.at_small_background);
						image.setBorderColor(ContextCompat.getColor(TeamLineupsActivity.this, R.color.attacker));
                    	break;
                    case "T":
                    case "ST":
                        role.setBackgroundResource(R.drawable.tr_small_background);
						image.setBorderColor(ContextCompat.getColor(TeamLineupsActivity.this, R.color.playmaker));
                    	break;
				}

				// used is 1 for players counted in the total, 0 for players who were not, and null
				// before any calculation.
				Integer used = player.getAsInteger("used");
				boolean showingAlternate = false;
                Float mark = player.getAsFloat("mark");
                // mark is null until the calculation has run for this lineup, or when the player
                // got no average. In that case the cell falls back to raw source marks. A stored 0
                // and a source mark of 0 are both shown as "SV".
                if (mark == null) {
                	// Temporary marks are used only on the newest tab, and source marks only on
                	// days up to maxPlayedDay. A player who has both uses the temporary one, and
                	// showingAlternate makes the event icons come from the same map.
                	if (alternateSourceMarks != null && selectedDay == dayTabCount && alternateSourceMarks.containsKey(nameString) && alternateSourceMarks.get(nameString).getAsFloat("mark") != null) {
                		// Voti della giornata temporanea
                		ContentValues playerMark = alternateSourceMarks.get(nameString);
						// The fantasy column also shows "SV" whenever the base mark is 0, whatever
						// fmark holds.
						voto.setText(playerMark.getAsFloat("mark") == 0 ? "SV" : String.format("%.1f", playerMark.getAsFloat("mark")));
						fantavoto.setText(playerMark.getAsFloat("mark") == 0 ? "SV" : String.format("%.1f", playerMark.getAsFloat("fmark")));
						showingAlternate = true;
                	} else if (sourceMarks != null && (selectedDay <= maxPlayedDay && sourceMarks.containsKey(nameString) && sourceMarks.get(nameString).getAsFloat("mark") != null)) {
                		// Voti della fonte principale
						ContentValues playerMark = sourceMarks.get(nameString);
						voto.setText(playerMark.getAsFloat("mark") == 0 ? "SV" : String.format("%.1f", playerMark.getAsFloat("mark")));
						fantavoto.setText(playerMark.getAsFloat("mark") == 0 ? "SV" : String.format("%.1f", playerMark.getAsFloat("fmark")));
	                } else {
                		// Nessun voto disponibile
						voto.setText("-");
						fantavoto.setText("-");
	                }
                } else {
                	// Voto gia' calcolato per la formazione
                	if (mark == 0) {
                		voto.setText("SV");
                		fantavoto.setText("SV");
                	} else {
						voto.setText(String.format("%.1f", mark));
						// Only a used goalkeeper (role ending in "P") gets the clean-sheet bonus
						// added for display, judged by gotgoal in the first source's marks. The
						// stored fmark does not contain it, because the calculation adds that
						// bonus to the lineup total instead.
						if (roleString.endsWith("P") && sourceMarks != null && sourceMarks.containsKey(nameString) && used != null && used == 1) {
							// Portiere schierato: si tiene conto del bonus nogoal
							ContentValues entry = sourceMarks.get(nameString);
							if (entry.getAsInteger("gotgoal") == 0 && teamInfo.containsKey("nogoal")) {
								// Il portiere non ha subito gol e c'e' il bonus, lo aggiungo al fantavoto
								try {
									String nogoal = teamInfo.getAsString("nogoal");
									// The first character is dropped and a comma decimal becomes a
									// dot, so "+1,5" becomes 1.5. Any failure here, including a
									// missing fmark, falls into the catch, which shows the plain
									// fmark.
									Float nogoalFloat = Float.parseFloat(nogoal.substring(1).replace(',', '.'));
									fantavoto.setText(String.format("%.1f", player.getAsFloat("fmark") + nogoalFloat));
								} catch (Exception e) {
									// Qualcosa e' andato storto, mostro il fantavoto senza bonus
									fantavoto.setText(String.format("%.1f", player.getAsFloat("fmark")));
								}
							} else {
								// Nessun bonus nogoal, mostro il fantavoto senza bonus
								fantavoto.setText(String.format("%.1f", player.getAsFloat("fmark")));
							}
						} else {
							// Non e' il portiere schierato, mostro il fantavoto senza bonus
							fantavoto.setText(String.format("%.1f", player.getAsFloat("fmark")));
						}
                	}
                }

				// The captain icon is always hidden in this list.
				v.findViewById(R.id.captainIcon).setVisibility(View.GONE);


				// Elimino tutte le vecchie icone degli eventi
				eventsLayout.removeAllViews();
				// Aggiungo le nuove icone degli eventi
				int eventsCount = 0;
				// Icons need either the temporary marks chosen above or an entry in the first
				// source's marks.
				if (showingAlternate || sourceMarks != null && sourceMarks.containsKey(nameString)) {
					// Calculate icon size
					final float scaleFactor = getResources().getDisplayMetrics().density;
					// 20dp converted to pixels with the screen density; for example, a density of
					// 2.5 gives 50 px.
					final int iconSize = (int) (20 * scaleFactor);
					// Get the mark info for this player
					ContentValues playMark = showingAlternate ? alternateSourceMarks.get(nameString) : sourceMarks.get(nameString);
					// List of columns in markers database, used to add icons
					String[] eventNames = {"enter", "exit", "goal", "wingoal", "drawgoal", "gotgoal", "assist", "penalty", "mpenalty", "spenalty", "owngoal", "ycard", "rcard"};
					// Parallel to eventNames: index i of one matches index i of the other, so both
					// arrays must keep the same order and length.
					String[] eventIcons = {"IN", "OUT", "G", "WIN", "DRAW", "GG", "ASS", "PEN", "MP", "SP", "OG", "YC", "RC"};
					for (int i = 0; i < eventNames.length; i++) {
						// Get the number of times this event has occurred
						int eventCount = 0;
						// Missing columns count as zero.
						if (playMark.containsKey(eventNames[i])) {
							eventCount = playMark.getAsInteger(eventNames[i]);
						}
						// If greater than zero, it's a real event: add an icon and increment event counter
						if (eventCount > 0) {
							// eventsCount counts kinds of event, not icons: two goals add two
							// icons but raise it by one. It is only compared with zero below.
							eventsCount++;
							// Add a view for every instance
							for(int j = 0; j < eventCount; j++) {
								ImageView iv = new ImageView(TeamLineupsActivity.this);
								ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
								layoutParams.setMargins(0, 0, (int) (4 * scaleFactor), 0);
								iv.setLayoutParams(layoutParams);
								MyApplication.loadEventIcon(iv, eventIcons[i]);							
								eventsLayout.addView(iv);
							}
						}
					}
				}

				// The probability status shows only on the day the probabilities refer to, and
				// only for a player with no events and no mark ("-").
				if (selectedDay == probabilityDay && eventsCount == 0 && voto.getText().toString().equalsIgnoreCase("-")) {
					// Probabilita formazioni
                	if (playerProbabilities.containsKey(nameString)) {
                		// A listed player at 0% is shown as starting on the bench. 100% gets a
                		// green bar, and anything from 1 to 99 gets an orange one.
                		Integer prob = playerProbabilities.get(nameString);
	                	if (prob > 0) {
	                		statusLabel.setText(String.format("Gioca al %d%%", prob));
		                	if (prob == 100) {
								statusProgress.setProgressDrawable(ContextCompat.getDrawable(TeamLineupsActivity.this, R.drawable.green_full_progress_bar));
		                	} else {
		                		statusProgress.setProgressDrawable(ContextCompat.getDrawable(TeamLineupsActivity.this, R.drawable.orange_full_progress_bar));
		                	}
	                	} else {
							statusProgress.setProgressDrawable(ContextCompat.getDrawable(TeamLineupsActivity.this, R.drawable.red_full_progress_bar));
	                		statusLabel.setText("Parte dalla panchina");
	                	}
                	} else {
	                	// Probabilmente non giocherà
						statusProgress.setProgressDrawable(ContextCompat.getDrawable(TeamLineupsActivity.this, R.drawable.red_full_progress_bar));
	                	statusLabel.setText("Non gioca");
                	}
					statusLayout.setVisibility(View.VISIBLE);
                } else {
					// Hidden explicitly, because a recycled cell may have shown it for another
					// row.
					statusLayout.setVisibility(View.GONE);
				}

				// Se il giocatore non è stato chiamato in causa, lo metto in semi-trasparenza
                v.setAlpha(used != null && used == 0 ? 0.5f : 1);
            } else {
            	// Header rows reuse a convertView of the same type; only the title differs between
            	// row 0 and row 12.
            	if (v == null) {
                    LayoutInflater vi = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                    v = vi.inflate(R.layout.dark_table_header, parent, false);
                }
            	TextView headerText = (TextView) v.findViewById(R.id.header_title);
            	headerText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                if (position == 0) 
                	headerText.setText("Titolari");
                else
                	headerText.setText("Panchina");
            }
            return v;
        }
		
	}
	
	
	/**
	 * The back key closes the screen, and the toolbar home button is routed here too.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Order matters here: teamInfo and players must be set before anything reads them, and the tab
	 * listener is attached only after the initial selection. onResume then performs the first
	 * refreshLineup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_lineups);

        // Extras overwrite the static fields only when present, so recreating the screen without
        // extras keeps the last team shown.
        ContentValues team = getIntent().getParcelableExtra("teamInfo");
        if (team != null) {
            teamInfo = team;
        }
        List<ContentValues> playerList = getIntent().getParcelableArrayListExtra("players");
        if (playerList != null) {
            players = playerList;
        }

		// Neither the intent nor an earlier instance supplied a team and roster, so there is
		// nothing to show.
		if (teamInfo == null || players == null) {
			finish();
			return;
		}

		maxPlayedDay = TeamRepository.getLastDay(2025);
		// Example: a last played day of 20 gives 21 tabs; once day 38 has been played, there are
		// still only 38 tabs.
		dayTabCount = Math.min(38, maxPlayedDay + 1);
        // Defaults to the newest tab. A larger requested day is clamped to it, and a smaller one
        // is kept as given.
        selectedDay = getIntent().getIntExtra("day", dayTabCount);
		if (selectedDay > dayTabCount) {
			selectedDay = dayTabCount;
		}


		// Se esiste la giornata temporanea, si leggono i suoi voti dalla prima fonte
		boolean useTempDay = TeamRepository.hasTempMarks(2025);
		// Only the first entry of the comma-separated sources supplies temporary marks. The list
		// is re-keyed by player name so the adapter can look players up as it does in sourceMarks.
		if (useTempDay) {
			alternateSourceMarks = new HashMap<>();
			List<ContentValues> sourceMarksList = TeamRepository.getTempMarksWithPlayers(teamInfo.getAsString("sources").split(",")[0]);
			// Adatto i markers al layout di sourceMarks
			for(ContentValues mark : sourceMarksList) {
				alternateSourceMarks.put(mark.getAsString("name"), mark);
			}
		}

		// Created once per process and then reused, so probabilities loaded by an earlier instance
		// show at once.
		if (playerProbabilities == null) {
			playerProbabilities = new HashMap<>();
		}

		final ListView listView = (ListView) findViewById(R.id.lineupList);

		// Crea l'header manipolandolo come una View qualsiasi
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the list as parent for its layout params but not attached. addHeaderView
        // attaches it, which shifts every item click position by one.
        headerView = inflater.inflate(R.layout.team_lineups_header, listView, false);
        final TextView totalText = (TextView) headerView.findViewById(R.id.message);
        final Button editButton = (Button) headerView.findViewById(R.id.button1);
        final Button calculateButton = (Button) headerView.findViewById(R.id.button2);
        final Button deleteButton = (Button) headerView.findViewById(R.id.button3);
        totalText.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        editButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        calculateButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        deleteButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));


        // Edit (labelled "Crea" when there is no lineup) asks the server for the team's players,
        // using the roster and lower-cased sources, and then opens the lineup editor.
        editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Send the players list to server and open the lineup editor with the
				// players returned by the server.
                Dialog progressDialog = ProgressDialogs.show(TeamLineupsActivity.this, "INVIA FORMAZIONE", "Caricamento in corso...", true, false);

				// Sources are lower-cased only for this request; refreshLineup and the calculation
				// use them as stored.
				List<String> sources = new ArrayList<>();
				String[] sourcesArray = teamInfo.getAsString("sources").split(",");
				for(int i = 0; i < sourcesArray.length; i++) {
					sources.add(sourcesArray[i].toLowerCase());
				}

				// The callbacks arrive after the request completes, when the activity may already
				// be gone. That is why each one checks isDestroyed before touching the dialog or
				// starting an activity.
				ApiClient.requestTeamPlayers(players, sources, new JsonHttpResponseHandler() {

				    // A non-JSON error body is forwarded with a null JSON object, which makes the
				    // lookup below throw and show the generic message.
				    @Override
				    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				    	onFailure(statusCode, headers, throwable, (JSONObject) null);
				    }

				    @Override
				    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				    	if (isDestroyed()) {
				    		return;
				    	}
						if (progressDialog != null)
				    		progressDialog.dismiss();
				    	// Shows the server's "error_message" when present; a missing field or a
				    	// null response falls through to the generic toast.
				    	try {
				    		// Get error message from server
				    		String errorMsg = errorResponse.getString("error_message");
				    	   	ToastUtils.normal(TeamLineupsActivity.this, errorMsg, Toast.LENGTH_LONG).show();
				    	} catch (Exception e1) {
				    		ToastUtils.normal(TeamLineupsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
				    	}
				    }
				    @Override
				    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				    	if (isDestroyed()) {
				    		return;
				    	}
						if (progressDialog != null)
				    		progressDialog.dismiss();
					    // Any exception while building the intent, such as a missing "players"
					    // array, is caught with no message after the dialog has closed, so nothing
					    // opens.
					    try {
					    	Intent i;
			                i = new Intent(TeamLineupsActivity.this, LineupLocalTeamActivity.class);
				        	i.putExtra("teamInfo", teamInfo);
				        	i.putExtra("day", selectedDay);
							// The player list is passed on as a JSON string, not as parsed
							// objects.
							i.putExtra("teamPlayers", response.getJSONArray("players").toString());
							// If there is a valid lineup to be passed, we pass it to the activity
							if (lineup != null && lineupPlayers != null && lineupPlayers.size() > 0) {
								i.putExtra("prevLineup", lineup);
								i.putExtra("prevLineupPlayers", (ArrayList) lineupPlayers);
							}
							startActivity(i);
				        } catch (Exception e) {
				        	
				        }
					}
				});

			}
        });

        // Calculate works only for a lineup on a played day. An existing total is first cleared
        // with resetLineup, which must return 1 before the task runs again.
        calculateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calcola il voto
				if (lineup != null && selectedDay <= maxPlayedDay) {
	    			if (lineup.getAsFloat("total") == null) {
		                startMarksCalculation();
						AnalyticsHelper.logEvent("CalculateMarks");
		            } else {
						int ris = TeamRepository.resetLineup(lineup.getAsInteger("id"));
						if (ris == 1) {
							startMarksCalculation();
							AnalyticsHelper.logEvent("ReCalculateMarks");
						} else {
							ToastUtils.normal(TeamLineupsActivity.this, "Errore durante il ricalcolo dei voti", Toast.LENGTH_SHORT).show();
						}
		            }
				}
			}
		});

		// Delete removes this day's lineup and reloads, which puts the header in its "Crea" state.
		// Any result other than 1 shows an error.
		deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lineup != null) {
					int ris = TeamRepository.deleteLineup(lineup.getAsInteger("id"));
					if (ris == 1) {
						// Refresh the screen of the list, since the lineup was deleted
						refreshLineup();
						AnalyticsHelper.logEvent("DeletedFormation");
					} else {
						ToastUtils.normal(TeamLineupsActivity.this, "Errore durante la cancellazione della formazione", Toast.LENGTH_SHORT).show();
					}
                }
            }
        });
		

        // Added before setAdapter so the list wraps the adapter with this header. Because of it,
        // click positions count the header as position 0.
        listView.addHeaderView(headerView);
		// Allocated once and refilled in place by refreshLineup, so the adapter and the task
		// always work on the same list object.
		lineupPlayers = new ArrayList<>();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions include the button header: 0 is that header, 1 is "Titolari", 2-12 are
				// starters, 13 is "Panchina" and 14 onward is the bench. Example: position 2 gives
				// index 0, and position 14 gives 14 - 2 - 1 = 11.
				if (position > 1 && position != 13) {
					int playerPos = position - 2;
					if (position > 13) {
						playerPos--;
					}

					Intent i;
					// Single player statistics activity
					i = new Intent(TeamLineupsActivity.this, NewStatsDetailActivity.class);
					i.putExtra("player", lineupPlayers.get(playerPos).getAsString("player"));
					i.putExtra("activity", "stats");
					startActivity(i);


				}
			}

		});
		lineupAdapter = new LineupAdapter();
		listView.setAdapter(lineupAdapter);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.dayTabLayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Tabs are labelled newest first. With 21 tabs, position 0 shows "21" and position 20
        // shows "1", so day = dayTabCount - position.
        for (int i = 0; i < dayTabCount; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(String.valueOf(dayTabCount-i)));
        }
        // Selected before the listener is added, so no refresh runs here; onResume performs the
        // first one.
        tabLayout.getTabAt(dayTabCount - selectedDay).select();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedDay = dayTabCount - tab.getPosition();
                refreshLineup();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

		// The cached copy is read asynchronously, and only if one exists. An exception from
		// contains or getAsync is only logged.
		try {
			if (CacheManager.contains("probabili")) {
				CacheManager.getAsync("probabili", String.class, new CacheReadCallback<String>() {

					@Override
					public void onSuccess(String data) {
						// Skips cache data that arrives after the network response has already
						// been applied.
						if (probabilitiesLoaded) {
							return;
						}
						try {
							JSONObject probabiliJSON = new JSONObject(data);

							parseProbabilities(probabiliJSON);
						} catch (JSONException e) {
							Log.e("Probabili", "Error parsing cache");
						}
					}

					@Override
					public void onFailure(Exception exception) {
						Log.e("Probabili", "Error access cache");
					}
				});
			}
		} catch (Exception ex) {
			Log.e("Probabili", "Error access cache");
		}

		// Get probabili from server
		ApiClient.getProbableLineups(new JsonHttpResponseHandler() {
	    	// A network success refills the map and updates the cache for the next start. A
	    	// failure leaves whatever the cache supplied.
	    	@Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					parseProbabilities(response);
					// Set only after parsing succeeds, so a bad response still lets a later cache
					// result apply.
					probabilitiesLoaded = true;
					// Save to cache.
					CacheManager.putAsync("probabili", response.toString(), new CacheWriteCallback() {
						@Override
						public void onSuccess() {

						}

						@Override
						public void onFailure(Exception exception) {

						}
					});
				} catch (JSONException e) {
					Log.e("Probabili", "Error parsing response");
				}

			}

	    	@Override
	        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response){}

	    });
		
		
		
		// Showing the interstitial is best effort: any exception, including a failed cast of the
		// Application, is ignored.
		try {
			MyApplication application = (MyApplication) getApplication();
			application.maybeShowInterstitial(this);
		} catch (Exception e) {
			// Errore ignorato
		}

		AnalyticsHelper.noop();
		AnalyticsHelper.logEvent("TeamLineups");
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.team_lineup, menu);
        // The first menu item is taken as the share action. It starts disabled unless a lineup is
        // already loaded.
        sendMenuItem = menu.getItem(0);
        sendMenuItem.setEnabled(lineup != null);
        return true;
    }

    /**
     * Home goes through onBackPressed; the share action builds a plain-text summary of the lineup
     * and offers it to other apps.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        
        
		if (id == R.id.action_send) {
        	// Controlla se i voti della formazione sono stati calcolati
        	final boolean showMarks = (lineup != null && lineup.getAsFloat("total") != null);
        	// The text is built from teamInfo, the day and the lineup's formation. Per-player and
        	// total marks are appended only when a total has been calculated.
        	String msg = "Squadra: "+teamInfo.getAsString("name")+"\n";
        	msg += "Formazione "+selectedDay+"a giornata\n";
        	msg += "Modulo: "+lineup.getAsString("formation")+"\n";
        	msg +="\n";
        	msg += "TITOLARI:\n";
        	for (int i = 0; i < lineupPlayers.size(); i++) {
        		// Index 11 is the first bench player, matching the adapter's split after eleven
        		// starters.
        		if (i == 11) {
        			msg += "\nPANCHINA:\n";
        		}
        		ContentValues p = lineupPlayers.get(i);
        		String role = p.getAsString("role");
        		msg += "("+(role.length() > 1 ? role.substring(1) : role)+") "+p.getAsString("player");
        		if (showMarks) {
        			Float fantaMark = p.getAsFloat("fmark");
        			// Two decimals here against one in the list. A player with no fmark is written
        			// as 0.00.
        			msg += String.format(" %.2f", fantaMark != null ? fantaMark : 0);
        		}
        		msg += "\n";
        	}
			if (showMarks) {
				msg += String.format("\nTotale: %.2f\n", lineup.getAsFloat("total"));
			}

			msg +="\nvia LineupApp http://www.lineupapp.example";
        	
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Condividi"));
		    MyApplication.copyShareText(msg, this);

		    // Traccia l'evento
			AnalyticsHelper.logEvent("SharedTeamLineup");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Reloads every time the screen comes back to the front, such as after returning from the
	 * lineup editor.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshLineup();
	}

	// Starts the marks calculation task
	private void startMarksCalculation() {
		// Each call creates a new task instance, because an AsyncTask can execute only once.
		new MarksCalculationTask().execute();
	}

	// Refresh the list with starters and bench players
	private void refreshLineup() {
		// Cleared in place rather than replaced, because the adapter and the task read this same
		// list object.
		lineupPlayers.clear();
		// Get the lineup of the team for the selected day
		lineup = TeamRepository.getLineupByTeamDay(teamInfo.getAsInteger("id"), selectedDay);
		// Convert the sources string into an array, and get only the first source of the string
		sourceMarks = TeamRepository.getMarksByDay(teamInfo.getAsString("sources").split(",")[0], selectedDay);

		// The order returned here defines starters (the first eleven) and bench. The adapter,
		// sharing and calculation all depend on that split.
		if (lineup != null) {
			// A lineup was found
			lineupPlayers.addAll(TeamRepository.getLineupPlayers(lineup.getAsInteger("id")));
			if (sendMenuItem != null) 
				sendMenuItem.setEnabled(true);
		} else {
			// No lineup found
			if (sendMenuItem != null)
				sendMenuItem.setEnabled(false);
		}
		final TextView totalText = (TextView) headerView.findViewById(R.id.message);
		final Button editButton = (Button) headerView.findViewById(R.id.button1);
		final Button calculateButton = (Button) headerView.findViewById(R.id.button2);
		final Button deleteButton = (Button) headerView.findViewById(R.id.button3);

		// Header states: with no lineup, "-", "Crea", and calculate and delete disabled. With a
		// lineup but no total, "Modifica", delete enabled, and calculate enabled only for played
		// days. With a calculated lineup, the total is shown and every button is enabled.
		if (lineup == null) {
			totalText.setText("-");
			totalText.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
			editButton.setText("Crea");
			calculateButton.setEnabled(false);
			calculateButton.setAlpha(0.5f);
			deleteButton.setEnabled(false);
			deleteButton.setAlpha(0.5f);
		} else {
			if (lineup.getAsFloat("total") == null) {
				// Lineup is present, but there are no calculated marks yet
				totalText.setText("-");
				totalText.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
				editButton.setText("Modifica");
				deleteButton.setEnabled(true);
				deleteButton.setAlpha(1f);
				if (selectedDay <= maxPlayedDay) {
					calculateButton.setEnabled(true);
					calculateButton.setAlpha(1f);
				} else {
					calculateButton.setEnabled(false);
					calculateButton.setAlpha(0.5f);
				}
			} else {
				// Complete lineup with marks
				Float total = lineup.getAsFloat("total");
				totalText.setText(String.format("%.1f", total));
				// Totals of 66 or more are green and lower ones red; for example, 65.5 is shown in
				// red.
				totalText.setTextColor(ContextCompat.getColor(this, total >= 66 ? R.color.emeraldgreen : R.color.red));
				editButton.setText("Modifica");
				calculateButton.setEnabled(true);
				calculateButton.setAlpha(1f);
				deleteButton.setEnabled(true);
				deleteButton.setAlpha(1f);
			}
		}

		// The list is redrawn and scrolled back to the top after each refresh.
		lineupAdapter.notifyDataSetChanged();
		final ListView listView = (ListView) findViewById(R.id.lineupList);
		listView.setSelection(0);
	}
	
	
	/**
	 * Runs the scoring off the main thread. It reads the activity's lineup, lineupPlayers,
	 * sourceMarks, selectedDay and teamInfo directly and returns the repository's save result,
	 * where -1 makes onPostExecute show an error.
	 */
	private class MarksCalculationTask extends AsyncTask<Void, Void, Integer> {
		Dialog progressDialog;
		
		@Override
	    protected void onPreExecute() {
            progressDialog = ProgressDialogs.show(TeamLineupsActivity.this, "Voti", "Calcolo in corso...", true, false);
	    }

	    /**
	     * Steps: read the scoring settings; average each player's positive marks across all
	     * sources; decide which players count (by role slots when keep_formation is YES, otherwise
	     * starters first, then substitutes); compute each fantasy mark; sum the used ones; add
	     * backup marks, the clean-sheet bonus and modifiers; store everything.
	     */
	    @Override
	    protected Integer doInBackground(Void... arg0) {
	    	// Legge i parametri relativi ai bonus e ai malus della squadra
	    	Float golBonus, golGkBonus, golDefBonus, golMidBonus, golPmkBonus, golAttBonus, assistBonus, assistGkBonus, assistDefBonus, assistMidBonus, assistPmkBonus, assistAttBonus, penaltyBonus, penaltyGkBonus, penaltyDefBonus, penaltyMidBonus, penaltyPmkBonus, penaltyAttBonus, ycardMalus, rcardMalus, mpenaltyMalus, spenaltyMalus, gotgoalMalus, owngoalMalus, nogoalBonus, wingoalBonus, drawgoalBonus, backupMark;
	    	Boolean defenseModifier, attackModifier, gazzettaModifier, useModifiers;
	    	int numReplacements;
	    	String[] sources;
		    // Each value has one leading character before the number and may use a comma as
		    // decimal separator. Role-specific keys fall back to the general value when absent.
		    try {
		    	String marks = teamInfo.getAsString("gol");
			    // Example: "+3" gives 3.0 and "-0,5" gives 0.5, so malus values end up as
			    // magnitudes and are subtracted later.
			    golBonus = Float.parseFloat(marks.substring(1).replace(',', '.'));
			    golGkBonus = teamInfo.containsKey("golgk")?Float.parseFloat(teamInfo.getAsString("golgk").substring(1).replace(',', '.')):golBonus;
			    golDefBonus = teamInfo.containsKey("goldef")?Float.parseFloat(teamInfo.getAsString("goldef").substring(1).replace(',', '.')):golBonus;
			    golMidBonus = teamInfo.containsKey("golmid")?Float.parseFloat(teamInfo.getAsString("golmid").substring(1).replace(',', '.')):golBonus;
			    golPmkBonus = teamInfo.containsKey("golpmk")?Float.parseFloat(teamInfo.getAsString("golpmk").substring(1).replace(',', '.')):golBonus;
			    golAttBonus = teamInfo.containsKey("golatt")?Float.parseFloat(teamInfo.getAsString("golatt").substring(1).replace(',', '.')):golBonus;
			
			    assistBonus = Float.parseFloat(teamInfo.getAsString("assist").substring(1).replace(',', '.'));
			    assistGkBonus = teamInfo.containsKey("assistgk")?Float.parseFloat(teamInfo.getAsString("assistgk").substring(1).replace(',', '.')):assistBonus;
			    assistDefBonus = teamInfo.containsKey("assistdef")?Float.parseFloat(teamInfo.getAsString("assistdef").substring(1).replace(',', '.')):assistBonus;
			    assistMidBonus = teamInfo.containsKey("assistmid")?Float.parseFloat(teamInfo.getAsString("assistmid").substring(1).replace(',', '.')):assistBonus;
			    assistPmkBonus = teamInfo.containsKey("assistpmk")?Float.parseFloat(teamInfo.getAsString("assistpmk").substring(1).replace(',', '.')):assistBonus;
			    assistAttBonus = teamInfo.containsKey("assistatt")?Float.parseFloat(teamInfo.getAsString("assistatt").substring(1).replace(',', '.')):assistBonus;
		
			    // Se il parametro manca si usa il valore di default
			    penaltyBonus = teamInfo.containsKey("penalty")?Float.parseFloat(teamInfo.getAsString("penalty").substring(1).replace(',', '.')):3;
			    // Each role-specific penalty value falls back to penaltyBonus, which itself
			    // defaults to 3 when "penalty" is absent.
			    penaltyGkBonus = teamInfo.containsKey("penaltygk")?Float.parseFloat(teamInfo.getAsString("penaltygk").substring(1).replace(',', '.')):penaltyBonus;
			    penaltyDefBonus = teamInfo.containsKey("penaltydef")?Float.parseFloat(teamInfo.getAsString("penaltydef").substring(1).replace(',', '.')):penaltyBonus;
			    penaltyMidBonus = teamInfo.containsKey("penaltymid")?Float.parseFloat(teamInfo.getAsString("penaltymid").substring(1).replace(',', '.')):penaltyBonus;
			    penaltyPmkBonus = teamInfo.containsKey("penaltypmk")?Float.parseFloat(teamInfo.getAsString("penaltypmk").substring(1).replace(',', '.')):penaltyBonus;
			    penaltyAttBonus = teamInfo.containsKey("penaltyatt")?Float.parseFloat(teamInfo.getAsString("penaltyatt").substring(1).replace(',', '.')):penaltyBonus;
		
			    ycardMalus = Float.parseFloat(teamInfo.getAsString("ycard").substring(1).replace(',', '.'));
			    rcardMalus = Float.parseFloat(teamInfo.getAsString("rcard").substring(1).replace(',', '.'));
			    mpenaltyMalus = Float.parseFloat(teamInfo.getAsString("mpenalty").substring(1).replace(',', '.'));
			    spenaltyMalus = Float.parseFloat(teamInfo.getAsString("spenalty").substring(1).replace(',', '.'));
			    gotgoalMalus = Float.parseFloat(teamInfo.getAsString("gotgoal").substring(1).replace(',', '.'));
			    owngoalMalus = Float.parseFloat(teamInfo.getAsString("owngoal").substring(1).replace(',', '.'));
			
			    // Optional bonuses default to 0, which disables them; the clean-sheet bonus below
			    // is applied only when it is greater than 0.
			    nogoalBonus = teamInfo.containsKey("nogoal")?Float.parseFloat(teamInfo.getAsString("nogoal").substring(1).replace(',', '.')):0f;
			
			    wingoalBonus = teamInfo.containsKey("wingoal")?Float.parseFloat(teamInfo.getAsString("wingoal").substring(1).replace(',', '.')):0f;
			    drawgoalBonus = teamInfo.containsKey("drawgoal")?Float.parseFloat(teamInfo.getAsString("drawgoal").substring(1).replace(',', '.')):0f;
			    // mod_difesa, mod_attacco, keep_formation and number_replacements must be present;
			    // a missing one throws and sends every setting to the defaults below.
			    defenseModifier = teamInfo.getAsString("mod_difesa").equalsIgnoreCase("YES");
			    gazzettaModifier = teamInfo.containsKey("mod_gazzetta") && teamInfo.getAsString("mod_gazzetta").equalsIgnoreCase("YES");
			    attackModifier = teamInfo.getAsString("mod_attacco").equalsIgnoreCase("YES");
			    useModifiers = teamInfo.getAsString("keep_formation").equalsIgnoreCase("YES");
			    // Maximum number of bench players who may come in.
			    numReplacements = Integer.parseInt(teamInfo.getAsString("number_replacements"));
			    // Unlike the other values, backup_mark has no leading character to strip.
			    // "NESSUNA" or a missing key turns it off with 0.
			    if (teamInfo.containsKey("backup_mark") && !teamInfo.getAsString("backup_mark").equalsIgnoreCase("NESSUNA")) {
			    	// Il valore usa la virgola come separatore decimale
			    	backupMark = Float.valueOf(teamInfo.getAsString("backup_mark").replace(',', '.'));
			    } else {
			    	backupMark = 0f;
			    }
			    // The full source list is used for averaging, while event counts come only from
			    // sourceMarks, the first source.
			    sources = teamInfo.getAsString("sources").split(",");
		    } catch (Exception e) {
		    	// Qualcosa e' andato storto durante la lettura dei parametri, imposto quelli di default 
		    	sources = new String[]{"gazzetta"};
		    	gotgoalMalus = 1f;
			    gazzettaModifier = false;
			    golBonus = golGkBonus = golDefBonus = golMidBonus = golPmkBonus = golAttBonus = 3f;
			    assistBonus = assistGkBonus = assistDefBonus = assistMidBonus = assistPmkBonus = assistAttBonus = 1f;
			    penaltyBonus = penaltyGkBonus = penaltyDefBonus = penaltyMidBonus = penaltyPmkBonus = penaltyAttBonus = 3f;
			    ycardMalus = 0.5f;
			    rcardMalus = 1f;
			    mpenaltyMalus = 3f;
			    spenaltyMalus = 3f;
			    owngoalMalus = 2f;
			    nogoalBonus = drawgoalBonus = wingoalBonus = 0f;
			    numReplacements = 11;
			    defenseModifier = attackModifier = useModifiers = false;
			    backupMark = 0f;
		    }
		    
		    // Only marks above zero are collected, so a 0 (shown as "SV") does not count as having
		    // played.
		    final Map<String, List<Float>> marksMap = new HashMap<>();
		    List<ContentValues> marks;
		    for(int i = 0; i < sources.length; i++) {
		    	marks = TeamRepository.getMarksByDayWithPlayers(sources[i], 2025, selectedDay);
		    	for(ContentValues mark : marks) {
		    		// Leggi voti dei giocatori e memorizzali in una struttura temporanea (voti del singolo giocatore in tutte le fonti)
			    	String nameString = mark.getAsString("name");
			    	Float value = mark.getAsFloat("mark");
			    	if (value > 0) {
				    	List<Float> playerMarks = marksMap.get(nameString);
				    	if (playerMarks == null) 
				    		playerMarks = new ArrayList<>();
					    playerMarks.add(value);
					    marksMap.put(nameString, playerMarks);
			    	}
			    }
		    }
		    
		    // Calcolo della media di ogni giocatore
		    Map<String, Float> averageMarks = new HashMap<>();
		    // Example: 6.5 from one source and 7 from another average to 6.75; a player marked in
		    // only one source keeps that mark.
		    for (String key : marksMap.keySet()) {
		    	List<Float> playerMarks = marksMap.get(key);
		    	float total = 0;
		    	for (int i = 0; i < playerMarks.size(); i++) {
		    		total += playerMarks.get(i);
		    	}
		    	if (playerMarks.size() > 0)
		    		averageMarks.put(key, total / playerMarks.size());
		    }
		    
		    // Valori calcolati (used, mark, fmark) dei giocatori che hanno giocato, nell'ordine di inLineup
		    List<ContentValues> temp = new ArrayList<>();
		    // Formation strings have three or four dash-separated numbers. "3-4-3" gives 3
		    // defenders, 4 midfielders, 0 playmakers and 3 attackers, while "4-2-3-1" gives 4, 2,
		    // 3 playmakers and 1 attacker. There is always one goalkeeper.
		    String formation = lineup.getAsString("formation");
		    String[] tokens = formation.split("-");
		    int goalkeepers = 1;
	    	int numDefenders = Integer.parseInt(tokens[0]);
	    	int numMidfielders = Integer.parseInt(tokens[1]);
	    	int numPlaymakers = tokens.length>3?Integer.parseInt(tokens[2]):0;
	    	int numAttackers = Integer.parseInt(tokens.length>3?tokens[3]:tokens[2]);
	    	// inLineup holds every lineup player with an average mark. Each branch below fills
	    	// temp in the same order as inLineup, so the final loop can fetch a player's result
	    	// with temp.get(inLineup.indexOf(player)).
	    	List<ContentValues> inLineup = new ArrayList<>();
	    	List<ContentValues> goalkeepersList = new ArrayList<>();
	    	List<ContentValues> defendersList = new ArrayList<>();
	    	List<ContentValues> midfieldersList = new ArrayList<>();
	    	List<ContentValues> playmakersList = new ArrayList<>();
	    	List<ContentValues> attackersList = new ArrayList<>();
		    // In modifier mode, a player whose role is not P, D, C, T or A (with or without the S
		    // prefix) joins no role list and so never reaches inLineup.
		    for (ContentValues requestedPlayer : TeamLineupsActivity.this.lineupPlayers) {
		    	if (averageMarks.containsKey(requestedPlayer.getAsString("player"))) {
		    		// Il giocatore ha giocato. Se useModifiers e' attivo, i giocatori vengono
		    		// aggiunti dopo, ordinati per ruolo; altrimenti nell'ordine della formazione.
		    		if (!useModifiers) {
		    			inLineup.add(requestedPlayer);
		    		}
		    		// Tieni una lista di quelli che hanno giocato, suddivisi per ruolo
		    		String requestedPlayerRoleString = requestedPlayer.getAsString("role");
		    		switch (requestedPlayerRoleString) {
		    			case "P":
		                case "SP":
		    				goalkeepersList.add(requestedPlayer);
		
		    				break;
		
		    			case "D":
		                case "SD":
		    				defendersList.add(requestedPlayer);
		
		    				break;
		
		    			case "C":
		                case "SC":
		    				midfieldersList.add(requestedPlayer);
		    				break;
		    			case "T":
			            case "ST":
				            playmakersList.add(requestedPlayer);
				            break;
		    			case "A":
		                case "SA":
		    				attackersList.add(requestedPlayer);
		    				break;
		    		}
			    }
		    }
		    // In modifier mode the order becomes goalkeepers, defenders, midfielders, playmakers,
		    // attackers, each group keeping lineup order. This order decides who gets a slot
		    // first.
		    if (useModifiers) {
		    	inLineup.addAll(goalkeepersList);
		    	inLineup.addAll(defendersList);
		    	inLineup.addAll(midfieldersList);
		    	inLineup.addAll(playmakersList);
		    	inLineup.addAll(attackersList);
		    }
	
	    	// These are views of lineupPlayers, not copies. With fewer than eleven players,
	    	// everyone is a starter and the bench is empty.
	    	List<ContentValues> starters = TeamLineupsActivity.this.lineupPlayers.subList(0, Math.min(11, TeamLineupsActivity.this.lineupPlayers.size()));
	    	List<ContentValues> bench;
	    	if (TeamLineupsActivity.this.lineupPlayers.size() > 11) {
		    	// Ci sono anche sostituti
		    	bench = TeamLineupsActivity.this.lineupPlayers.subList(11, TeamLineupsActivity.this.lineupPlayers.size());
	    	} else {
	    		// Non ci sono sostituti
	    		bench = new ArrayList<>();
	    	}

	    	// Numero massimo di giocatori per ruolo secondo il modulo
	    	int[] maxData = {goalkeepers, numDefenders, numMidfielders, numPlaymakers, numAttackers};
	    	// Index i of maxData and index i of roleLists refer to the same role.
	    	List<ContentValues>[] roleLists = new List[] {
	    			goalkeepersList,
	    			defendersList,
	    			midfieldersList,
	    			playmakersList,
	    			attackersList
	    	};
	    	
	    	// Indica se i sostituti hanno completato una formazione ammessa
		    boolean formationComplete = false;
		    
		    
		    if (useModifiers) {
		    	// Per ogni ruolo entrano i giocatori che hanno giocato fino al numero previsto
		    	// dal modulo; chi non era titolare usa una delle sostituzioni disponibili.
		    	int replacementsSoFar = 0;
				// Example with 4-4-2: if 5 defenders played, the first four in role order may
				// count and the fifth gets used = 0. A bench defender among the first four counts
				// only while replacementsSoFar is below numReplacements.
				for (int i = 0; i < maxData.length; i++) {
					int max = maxData[i];
					List<ContentValues> playersInRole = roleLists[i];
					for (int j = 0; j < playersInRole.size(); j++) {
						ContentValues cv = new ContentValues();
						if (j < max) {
							// C'era uno spazio in formazione per questo giocatore. Se non era titolare,
							if (!starters.contains(playersInRole.get(j))) {
								// entra come sostituto se ci sono ancora sostituzioni.
								if (replacementsSoFar < numReplacements) {
									cv.put("used", 1);
									replacementsSoFar++;
								} else {
									cv.put("used", 0);
								}
							} else {
								cv.put("used", 1);
							}
						} else {
							// Non c'e' posto per questo giocatore nel modulo

							cv.put("used", 0);
						}

						// Event counts come from sourceMarks (the first source) even though the
						// mark is the multi-source average. The code requires an entry there for
						// every player who has an average.
						String playerName = roleLists[i].get(j).getAsString("player");
						String playerRole = roleLists[i].get(j).getAsString("role");
						ContentValues entry = sourceMarks.get(playerName);
						Float mark = averageMarks.get(playerName);
						Float fantaMark;
						// Roles are matched by their last letter, so "SD" and "D" both use the
						// defender values.
						if (playerRole.endsWith("P")) {
							fantaMark = mark + entry.getAsFloat("goal")*golGkBonus + entry.getAsFloat("assist")*assistGkBonus + entry.getAsFloat("penalty")*penaltyGkBonus;
		                } else if (playerRole.endsWith("D")) {
			                fantaMark = mark + entry.getAsFloat("goal")*golDefBonus + entry.getAsFloat("assist")*assistDefBonus + entry.getAsFloat("penalty")*penaltyDefBonus;
		                } else if (playerRole.endsWith("C")) {
		                	fantaMark = mark + entry.getAsFloat("goal")*golMidBonus + entry.getAsFloat("assist")*assistMidBonus + entry.getAsFloat("penalty")*penaltyMidBonus;
		                } else if (playerRole.endsWith("T")) {
						    fantaMark = mark + entry.getAsFloat("goal")*golPmkBonus + entry.getAsFloat("assist")*assistPmkBonus + entry.getAsFloat("penalty")*penaltyPmkBonus;
			            } else if (playerRole.endsWith("A")) {
			                fantaMark = mark + entry.getAsFloat("goal")*golAttBonus + entry.getAsFloat("assist")*assistAttBonus + entry.getAsFloat("penalty")*penaltyAttBonus;
		                } else {
		                	fantaMark = mark + entry.getAsFloat("goal")*golBonus + entry.getAsFloat("assist")*assistBonus + entry.getAsFloat("penalty")*penaltyBonus;
		                }
		                // Bonus gol vittoria/pareggio
		                fantaMark += entry.getAsFloat("wingoal") * wingoalBonus;
		                fantaMark += entry.getAsFloat("drawgoal") * drawgoalBonus;
		                // Malus
		                fantaMark -= entry.getAsFloat("gotgoal") * gotgoalMalus;
		                fantaMark -= entry.getAsFloat("ycard")*ycardMalus;
		                fantaMark -= entry.getAsFloat("rcard")*rcardMalus;
		                fantaMark -= entry.getAsFloat("owngoal")*owngoalMalus;

		                // spenalty counts are added and mpenalty counts subtracted, each times its
		                // setting. Example: mark 6.5 with one goal and one yellow card, gol bonus
		                // 3 and ycard 0.5, gives 6.5 + 3 - 0.5 = 9.0.
		                fantaMark += entry.getAsFloat("spenalty")*spenaltyMalus;
		                fantaMark -= entry.getAsFloat("mpenalty")*mpenaltyMalus;
		                
		                cv.put("mark", mark);
		                cv.put("fmark", fantaMark);
		                
						temp.add(cv);
					}
				}
		    } else {
		    	// Entrano i titolari che hanno giocato; i posti mancanti vengono coperti
		    	// dai sostituti in modo da ottenere un modulo ammesso.
		    	int numGoalkeeper = 0, numDefender = 0, numMidfielder = 0, numPlaymaker = 0, numAttacker = 0, totalUsed = 0;
		    	// In the mode without modifiers, every starter with a mark is used whatever the
		    	// formation, and is counted per role for the substitute check below.
		    	for (ContentValues player : starters) {
			    	// Controlla se il giocatore ha giocato
			    	if (inLineup.contains(player)) {
				    	// Il giocatore in questione ha giocato, calcolo il proprio voto
				    	String playerName = player.getAsString("player");
				    	String playerRole = player.getAsString("role");
					    ContentValues entry = sourceMarks.get(playerName);
					    Float mark = averageMarks.get(playerName);
					    Float fantaMark;
					    if (playerRole.endsWith("P")) {
							fantaMark = mark + entry.getAsFloat("goal")*golGkBonus + entry.getAsFloat("assist")*assistGkBonus + entry.getAsFloat("penalty")*penaltyGkBonus;
		                } else if (playerRole.endsWith("D")) {
			                fantaMark = mark + entry.getAsFloat("goal")*golDefBonus + entry.getAsFloat("assist")*assistDefBonus + entry.getAsFloat("penalty")*penaltyDefBonus;
		                } else if (playerRole.endsWith("C")) {
		                	fantaMark = mark + entry.getAsFloat("goal")*golMidBonus + entry.getAsFloat("assist")*assistMidBonus + entry.getAsFloat("penalty")*penaltyMidBonus;
		                } else if (playerRole.endsWith("T")) {
						    fantaMark = mark + entry.getAsFloat("goal")*golPmkBonus + entry.getAsFloat("assist")*assistPmkBonus + entry.getAsFloat("penalty")*penaltyPmkBonus;
			            } else if (playerRole.endsWith("A")) {
			                fantaMark = mark + entry.getAsFloat("goal")*golAttBonus + entry.getAsFloat("assist")*assistAttBonus + entry.getAsFloat("penalty")*penaltyAttBonus;
		                } else {
		                	fantaMark = mark + entry.getAsFloat("goal")*golBonus + entry.getAsFloat("assist")*assistBonus + entry.getAsFloat("penalty")*penaltyBonus;
		                }		                		                
		                // Bonus gol vittoria/pareggio
				        fantaMark += entry.getAsFloat("wingoal") * wingoalBonus;
				        fantaMark += entry.getAsFloat("drawgoal") * drawgoalBonus;
				        // Malus
				        fantaMark -= entry.getAsFloat("gotgoal") * gotgoalMalus;
				        fantaMark -= entry.getAsFloat("ycard")*ycardMalus;
				        fantaMark -= entry.getAsFloat("rcard")*rcardMalus;
				        fantaMark -= entry.getAsFloat("owngoal")*owngoalMalus;
		
				        fantaMark += entry.getAsFloat("spenalty")*spenaltyMalus;
				        fantaMark -= entry.getAsFloat("mpenalty")*mpenaltyMalus;
				        ContentValues cv = new ContentValues();
				        cv.put("used", 1);
				        totalUsed++;
				        // These role counts are the starting point for deciding which substitutes
				        // can complete an allowed formation.
				        switch (player.getAsString("role")) {
		                    case "P":
		                    case "SP":
		                        numGoalkeeper++;
						        break;
		                    case "D":
		                    case "SD":
		                        numDefender++;
				                break;
		                    case "C":
		                    case "SC":
		                        numMidfielder++;
		                        break;
				            case "T":
				            case "ST":
		                        numPlaymaker++;
					            break;
						    case "A":
						    case "SA":
				                numAttacker++;
				                break;
		                }
				        cv.put("mark", mark);
				        cv.put("fmark", fantaMark);
					    temp.add(cv);
				    }
			    }
		    	// Fine del loop per i titolari.
		    	// Se tutti gli 11 titolari hanno giocato, i sostituti non entrano.
		    	if (totalUsed == 11) {
		    		// Ai sostituti che hanno giocato si calcola il voto, ma non vengono usati.
		    		for (ContentValues player : bench) {
				    	// With all eleven starters used, bench marks are still computed and
				    	// stored, but with used = 0, so they show in the list and add nothing to
				    	// the total.
				    	if (inLineup.contains(player)) {
				    		// Il giocatore ha giocato: calcola il suo voto
				    		ContentValues cv = new ContentValues();
					    	String playerName = player.getAsString("player");
					    	String playerRole = player.getAsString("role");
						    ContentValues entry = sourceMarks.get(playerName);
						    Float mark = averageMarks.get(playerName);
						    Float fantaMark;
						    if (playerRole.endsWith("P")) {
						    	fantaMark = mark + entry.getAsFloat("goal")*golGkBonus + entry.getAsFloat("assist")*assistGkBonus;
									fantaMark += entry.getAsFloat("penalty")*penaltyGkBonus;
				            } else if (playerRole.endsWith("D")) {
					        	fantaMark = mark + entry.getAsFloat("goal")*golDefBonus + entry.getAsFloat("assist")*assistDefBonus;
					        	fantaMark += entry.getAsFloat("penalty")*penaltyDefBonus;
				            } else if (playerRole.endsWith("C")) {
				            	fantaMark = mark + entry.getAsFloat("goal")*golMidBonus + entry.getAsFloat("assist")*assistMidBonus;
				            	fantaMark += entry.getAsFloat("penalty")*penaltyMidBonus;
				            } else if (playerRole.endsWith("T")) {
						        fantaMark = mark + entry.getAsFloat("goal")*golPmkBonus + entry.getAsFloat("assist")*assistPmkBonus;
						        fantaMark += entry.getAsFloat("penalty")*penaltyPmkBonus;
					        } else if (playerRole.endsWith("A")) {
						    	fantaMark = mark + entry.getAsFloat("goal")*golAttBonus + entry.getAsFloat("assist")*assistAttBonus;
								fantaMark += entry.getAsFloat("penalty")*penaltyAttBonus;
					        } else {
					        	fantaMark = mark + entry.getAsFloat("goal")*golBonus + entry.getAsFloat("assist")*assistBonus;
					        	fantaMark += entry.getAsFloat("penalty")*penaltyBonus;
				            }		                		                
				            // Bonus gol vittoria/pareggio
					        fantaMark += entry.getAsFloat("wingoal") * wingoalBonus;
					        fantaMark += entry.getAsFloat("drawgoal") * drawgoalBonus;
					        // Malus
					        fantaMark -= entry.getAsFloat("gotgoal") * gotgoalMalus;
					        fantaMark -= entry.getAsFloat("ycard")*ycardMalus;
					        fantaMark -= entry.getAsFloat("rcard")*rcardMalus;
					        fantaMark -= entry.getAsFloat("owngoal")*owngoalMalus;
			
					        fantaMark += entry.getAsFloat("spenalty")*spenaltyMalus;
					        fantaMark -= entry.getAsFloat("mpenalty")*mpenaltyMalus;
					        cv.put("used", 0);
					        cv.put("mark", mark);
					        cv.put("fmark", fantaMark);
							temp.add(cv);
				    	}
			    	}
		    	} else {
		    		// Non tutti i titolari hanno giocato: vanno controllati i sostituti.
		    		// Per prima cosa, raccolgo i sostituti che hanno giocato.
		    		List<ContentValues> partialList = new ArrayList<>();
		    		// Bench players who played, kept in bench order. That order decides both the
		    		// combination order and the fallback priority.
		    		for (ContentValues player : bench) {
		    			if (inLineup.contains(player)) {
		    				partialList.add(player);
		    			}
		    		}
		    		// Numero di posti da coprire
		    		int missing = 11 - totalUsed;
		    		// Il numero totale di sostituti nella lista deve essere maggiore o uguale al
		    		// numero di quelli che servono, altrimenti inutile andare di combinatoria.
		    		if (partialList.size() >= missing && missing <= numReplacements) {
		    			// I sostituti adatti sono sufficienti. Chiama il metodo combinatorio.
		    			List<List<ContentValues>> combinations = new ArrayList<>();
		    			// Example of the guard above: 8 starters used, 4 bench players who played
		    			// and numReplacements 3 give missing 3. Since 4 >= 3 and 3 <= 3,
		    			// combinations are tried.
		    			List<ContentValues> listForGen = new ArrayList<>();
		    			// Crea una lista fittizia (necessaria per generateCombinations) con la
		    			// quantita' di sostituti necessari
		    			for (int i = totalUsed; i < 11; i++) {
		    				// generateCombinations writes with set(), so the buffer needs exactly
		    				// missing slots in advance. The nulls are overwritten before any copy
		    				// is taken.
		    				listForGen.add(null);
		    			}
		    			// Produces every subset of size missing of partialList, in index order.
		    			// For example, [D1, C1, A1] with missing 2 yields [D1, C1], [D1, A1], [C1,
		    			// A1]. The first subset that passes isAllowedFormation wins, so earlier
		    			// bench players are preferred.
		    			generateCombinations(partialList, missing, 0, listForGen, combinations);
		    			// A questo punto, combinations contiene tutte le possibili combinazioni
		    			// di sostituti: si usa la prima che forma un modulo ammesso.
		    			for (List<ContentValues> list : combinations) {
		    				// Controlla che la combinazione sia ammissibile.
		    				int numgk, numdf, nummd, numan, numat;
		    				// Counts restart from the starters' totals for every combination
		    				// tried.
		    				numgk = numGoalkeeper;
		    				numdf = numDefender;
		    				nummd = numMidfielder;
		    				numan = numPlaymaker;
		    				numat = numAttacker;
		    				for (ContentValues player : list) {
		    					switch (player.getAsString("role")) {
				                    case "P":
				                    case "SP":
					                    numgk++;
									    break;
				                    case "D":
				                    case "SD":
				                        numdf++;
						                break;
				                    case "C":
				                    case "SC":
				                        nummd++;
				                        break;
						            case "T":
						            case "ST":
				                        numan++;
							            break;
								    case "A":
								    case "SA":
						                numat++;
						                break;
				                }
		    				}
		    				if (isAllowedFormation(numgk, numdf, nummd, numan, numat)) {
		    					// La combinazione e' ammissibile: calcolo i voti dei sostituti.
		    					for (ContentValues player : bench) {
		    						// Every substitute who played gets marks stored, but only
		    						// those in the winning combination get used = 1.
		    						if (partialList.contains(player)) {
								    	ContentValues cv = new ContentValues();
								    	String playerName = player.getAsString("player");
								    	String playerRole = player.getAsString("role");
									    ContentValues entry = sourceMarks.get(playerName);
									    Float mark = averageMarks.get(playerName);
									    Float fantaMark;
									    if (playerRole.endsWith("P")) {
											fantaMark = mark + entry.getAsFloat("goal")*golGkBonus + entry.getAsFloat("assist")*assistGkBonus;
												fantaMark += entry.getAsFloat("penalty")*penaltyGkBonus;
								        } else if (playerRole.endsWith("D")) {
									        fantaMark = mark + entry.getAsFloat("goal")*golDefBonus + entry.getAsFloat("assist")*assistDefBonus;
									        fantaMark += entry.getAsFloat("penalty")*penaltyDefBonus;
								        } else if (playerRole.endsWith("C")) {
								        	fantaMark = mark + entry.getAsFloat("goal")*golMidBonus + entry.getAsFloat("assist")*assistMidBonus;
								        	fantaMark += entry.getAsFloat("penalty")*penaltyMidBonus;
								        } else if (playerRole.endsWith("T")) {
						                    fantaMark = mark + entry.getAsFloat("goal")*golPmkBonus + entry.getAsFloat("assist")*assistPmkBonus;
					                        fantaMark += entry.getAsFloat("penalty")*penaltyPmkBonus;
									    } else if (playerRole.endsWith("A")) {
									        fantaMark = mark + entry.getAsFloat("goal")*golAttBonus + entry.getAsFloat("assist")*assistAttBonus;
											fantaMark += entry.getAsFloat("penalty")*penaltyAttBonus;
								        } else {
								        	fantaMark = mark + entry.getAsFloat("goal")*golBonus + entry.getAsFloat("assist")*assistBonus;
								        	fantaMark += entry.getAsFloat("penalty")*penaltyBonus;
								        }		                		                
								        // Bonus gol vittoria/pareggio
								        fantaMark += entry.getAsFloat("wingoal") * wingoalBonus;
						                fantaMark += entry.getAsFloat("drawgoal") * drawgoalBonus;
								        // Malus
								        fantaMark -= entry.getAsFloat("gotgoal") * gotgoalMalus;
								        fantaMark -= entry.getAsFloat("ycard")*ycardMalus;
								        fantaMark -= entry.getAsFloat("rcard")*rcardMalus;
								        fantaMark -= entry.getAsFloat("owngoal")*owngoalMalus;
						
								        fantaMark += entry.getAsFloat("spenalty")*spenaltyMalus;
								        fantaMark -= entry.getAsFloat("mpenalty")*mpenaltyMalus;
								        cv.put("mark", mark);
								        cv.put("fmark", fantaMark);
								        if (list.contains(player)) {
								        	cv.put("used", 1);
								        } else {
								        	cv.put("used", 0);
								        }
								        temp.add(cv);
		    						}
		    					}
		    					// Stops at the first valid combination. If none is valid, or the
		    					// guard above failed, the fallback below runs.
		    					formationComplete = true;
		    					break;
		    				}
		    			}
		    		}

		    		if (!formationComplete) {
		    			// Nessuna combinazione forma un modulo ammesso: si fanno entrare i
		    			// sostituti in ordine, nel rispetto dei limiti per ruolo.
		    			int GK = numGoalkeeper, D = numDefender, C = numMidfielder, T = numPlaymaker, A = numAttacker, usedRepl = 0;
		    			int allowC = 5;
		    			if (teamInfo.containsKey("mod361") && teamInfo.getAsString("mod361").equalsIgnoreCase("YES")) {
		    				allowC = 6;
		    			}
		    			int allowT = 0;
		    			if (teamInfo.containsKey("playmaker") && teamInfo.getAsString("playmaker").equalsIgnoreCase("YES")) {
		    				allowT = 4;
		    			}
		    			int allowA = 3;
		    			if (teamInfo.containsKey("mod424") && teamInfo.getAsString("mod424").equalsIgnoreCase("YES")) {
		    				allowA = 4;
		    			}

		    			for (int i = 0; i < partialList.size(); i++) {
		    				ContentValues player = partialList.get(i); 
		    				String role = player.getAsString("role");
		    				ContentValues cv = new ContentValues();
		    				String playerName = player.getAsString("player");
					    	String playerRole = player.getAsString("role");
						    ContentValues entry = sourceMarks.get(playerName);
						    Float mark = averageMarks.get(playerName);
						    Float fantaMark;
						    if (playerRole.endsWith("P")) {
						    	fantaMark = mark + entry.getAsFloat("goal")*golGkBonus + entry.getAsFloat("assist")*assistGkBonus;
									fantaMark += entry.getAsFloat("penalty")*penaltyGkBonus;
				            } else if (playerRole.endsWith("D")) {
					        	fantaMark = mark + entry.getAsFloat("goal")*golDefBonus + entry.getAsFloat("assist")*assistDefBonus;
					        	fantaMark += entry.getAsFloat("penalty")*penaltyDefBonus;
				            } else if (playerRole.endsWith("C")) {
				            	fantaMark = mark + entry.getAsFloat("goal")*golMidBonus + entry.getAsFloat("assist")*assistMidBonus;
				            	fantaMark += entry.getAsFloat("penalty")*penaltyMidBonus;
				            } else if (playerRole.endsWith("T")) {
							    fantaMark = mark + entry.getAsFloat("goal")*golPmkBonus + entry.getAsFloat("assist")*assistPmkBonus;
							    fantaMark += entry.getAsFloat("penalty")*penaltyPmkBonus;
						    } else if (playerRole.endsWith("A")) {
							    fantaMark = mark + entry.getAsFloat("goal")*golAttBonus + entry.getAsFloat("assist")*assistAttBonus;
									fantaMark += entry.getAsFloat("penalty")*penaltyAttBonus;
						    } else {
						    	fantaMark = mark + entry.getAsFloat("goal")*golBonus + entry.getAsFloat("assist")*assistBonus;
						    	fantaMark += entry.getAsFloat("penalty")*penaltyBonus;
				            }		                		                
				            // Bonus gol vittoria/pareggio
						    fantaMark += entry.getAsFloat("wingoal") * wingoalBonus;
						    fantaMark += entry.getAsFloat("drawgoal") * drawgoalBonus;
						    // Malus
						    fantaMark -= entry.getAsFloat("gotgoal") * gotgoalMalus;
						    fantaMark -= entry.getAsFloat("ycard")*ycardMalus;
						    fantaMark -= entry.getAsFloat("rcard")*rcardMalus;
						    fantaMark -= entry.getAsFloat("owngoal")*owngoalMalus;
		
						    fantaMark += entry.getAsFloat("spenalty")*spenaltyMalus;
						    fantaMark -= entry.getAsFloat("mpenalty")*mpenaltyMalus;

						    // Example: 9 starters used, including the goalkeeper, so a bench
						    // goalkeeper gets used = 0 because GK is already 1. A following bench
						    // defender with D at 4 enters, making totalUsed 10.
						    if (totalUsed != 11 && usedRepl < numReplacements) {
			    				if (role.endsWith("P") && GK < 1) {
			    					cv.put("used", 1);
			    					GK++;
			    					totalUsed++;
			    					usedRepl++;
			    				} else if (role.endsWith("D") && D < 5) {
			    					cv.put("used", 1);
			    					D++;
			    					totalUsed++;
			    					usedRepl++;
			    				} else if (role.endsWith("C") && C < allowC) {
			    					cv.put("used", 1);
			    					C++;
			    					totalUsed++;
			    					usedRepl++;
			    				} else if (role.endsWith("T") && T < allowT) {
			    					cv.put("used", 1);
			    					T++;
			    					totalUsed++;
			    					usedRepl++;
			    				} else if (role.endsWith("A") && A < allowA) {
			    					cv.put("used", 1);
			    					A++;
			    					totalUsed++;
			    					usedRepl++;
				    			} else {
							        cv.put("used", 0);
			    				}
			    			} else {
				    			cv.put("used", 0);
				    		}
						    cv.put("mark", mark);
						    cv.put("fmark", fantaMark);
						    temp.add(cv);
		    			}
		    		}
		    	}
		    }
		    
		    // Sommo i fantavoti dei giocatori usati
		    float total = 0;
		    // usedCount counts players with used = 1 and decides the backup-mark top-up.
		    int usedCount = 0;
		    List<ContentValues> ownValues = new ArrayList<>();
		    for (ContentValues player : TeamLineupsActivity.this.lineupPlayers) {
		    	// Relies on temp being aligned with inLineup. Players who never entered inLineup
		    	// get used 0 and null marks, so ownValues ends up index-aligned with
		    	// lineupPlayers.
		    	int index = inLineup.indexOf(player);
		    	ContentValues result;
	    		if (index >= 0) {
	    			// Il giocatore ha ottenuto un voto
	    			result = temp.get(index);
		    		if (result.getAsInteger("used") == 1) {
		    			float playerTotal = result.getAsFloat("fmark");
			        	// Cumulo il fantavoto in total
			        	total += playerTotal;
			        	usedCount++;
		    		}
	    		} else {
	    			// Il giocatore non ha ottenuto un voto: used a 0 e voti nulli
	    			result = new ContentValues();
	    			result.put("used", 0);
	    			result.putNull("mark");
	    			result.putNull("fmark");
	    		}
	    		ownValues.add(result);
		    }

		    // Each of the eleven places left without a used player adds backupMark. For example, 9
		    // used with a backup of 5 adds 2 × 5 = 10.
		    if (backupMark > 0 && usedCount < 11) {
		    	// Per ogni giocatore mancante si aggiunge il voto d'ufficio
		    	int missingCount = 11 - usedCount;
		    	total += missingCount * backupMark;
		    }

		    // Se c'è il bonus nogoal, si controlla se il primo portiere usato non ha subito gol (gotgoal == 0)
		    if (nogoalBonus > 0) {
		    	// The first used goalkeeper in lineup order decides the clean-sheet bonus, read
		    	// from the first source's gotgoal.
		    	int goalkeeperPos = -1;
				for (int i = 0; i < lineupPlayers.size(); i++) {
					ContentValues player = lineupPlayers.get(i);
					int used = ownValues.get(i).getAsInteger("used");
					if (player.getAsString("role").endsWith("P") && used == 1) {
						goalkeeperPos = i;
						break;
					}
				}
				if (goalkeeperPos >= 0) {
					// Il portiere è stato schierato, controllare che non abbia subito gol
					String playerNameString = lineupPlayers.get(goalkeeperPos).getAsString("player");
					if (playerNameString != null) {
						if (sourceMarks.containsKey(playerNameString) && sourceMarks.get(playerNameString).getAsInteger("gotgoal") == 0) {
							// Il portiere schierato non ha subito gol
							total += nogoalBonus;
						}
					}
				}
			}

			// Modificatore difesa: media del portiere e dei 3 migliori difensori usati
			if (defenseModifier || gazzettaModifier) {
				// The values read below are base marks from the "mark" key, not fantasy marks.
				float defenseTotal = 0, defenseAverage;
				Float goalkeeperMark = null;
				List<Float> defenseAveragePlayers = new ArrayList<>();

				for (int i = 0; i < lineupPlayers.size(); i++) {
					ContentValues player = lineupPlayers.get(i);
					int used = ownValues.get(i).getAsInteger("used");
					Float fantaMark = ownValues.get(i).getAsFloat("mark");
					if (fantaMark == null) {
						// Il giocatore non è stato votato, per cui va scartato
						continue;
					}
					if (player.getAsString("role").endsWith("D") && used == 1) {
						// Un difensore ha giocato
						defenseAveragePlayers.add(fantaMark);
					}
					// If more than one goalkeeper was used, the last one in lineup order is kept.
					if (player.getAsString("role").endsWith("P") && used == 1) {
						goalkeeperMark = fantaMark;
					}
				}
				// Needs a used goalkeeper and at least four used defenders; otherwise no defence
				// bonus is added.
				if (!(goalkeeperMark == null || defenseAveragePlayers.size() < 4)) {
					// Il portiere ha giocato e ci sono almeno 4 difensori usati.
					// Ordina la lista in modo decrescente
					Collections.sort(defenseAveragePlayers, Collections.reverseOrder(new Comparator<Float>() {
						// The natural order is reversed, so the list is sorted highest first and
						// indices 0-2 are the three best defenders.
						@Override
						public int compare(Float f, Float s1) {
							return f.compareTo(s1);
						}
					}));
					defenseTotal += goalkeeperMark + defenseAveragePlayers.get(0) + defenseAveragePlayers.get(1) + defenseAveragePlayers.get(2);
					// Example: goalkeeper 6.5 and defenders 7, 6.5, 6, 5.5 give (6.5 + 7 + 6.5 +
					// 6) / 4 = 6.5, which earns 3 under either table.
					defenseAverage = defenseTotal / 4;
					float bonus = 0.0f;
					// Calcola il bonus difesa
					if (gazzettaModifier) {
						// This stepped table applies when gazzettaModifier is set: above 7 gives
						// 6, above 6.75 gives 5, above 6.5 gives 4, above 6.25 gives 3, above 6
						// gives 2, exactly 6 gives 1, and anything lower gives 0. It takes
						// precedence when both flags are on.
						if (defenseAverage > 7.0f) // 7< voto
							bonus = 6;
						else if (defenseAverage > 6.75) //6.75 < voto < 7
							bonus = 5;
						else if (defenseAverage > 6.5) //6.5 < voto < 6.75
							bonus = 4;
						else if (defenseAverage > 6.25) //6.25 < voto < 6.5
							bonus = 3;
						else if (defenseAverage > 6.0f) // 6< voto < 6.25
							bonus = 2;
						else if (defenseAverage == 6.0f) // voto == 6
							bonus = 1;
					} else {
						// Bonus a fasce: 1 da 6 a 6.5, 3 da 6.5 a 7, 6 da 7 in su
						if (defenseAverage >= 6 && defenseAverage < 6.5)
							bonus = 1;
						else if (defenseAverage >= 6.5 && defenseAverage < 7)
							bonus = 3;
						else if (defenseAverage >= 7)
							bonus = 6;
					}
					// Neither table has a malus: averages below 6 add nothing.
					total += bonus;
				}
			}

			// Modificatore attacco: bonus per ogni attaccante usato con voto sufficiente e senza gol o rigori
            if (attackModifier) {
			    // Example: a used attacker with mark 7.2 and no goal or penalty activity adds 1,
			    // and one with 8.5 adds 2. An attacker who scored adds nothing, whatever the mark.
			    float floatBonus=0;
			    for(int i = 0; i < lineupPlayers.size(); i++) {
			    	ContentValues player = lineupPlayers.get(i);
			    	int used = ownValues.get(i).getAsInteger("used");
					Float fantaMark = ownValues.get(i).getAsFloat("mark");
					if (fantaMark == null) {
						// Il giocatore non è stato votato, per cui va scartato
						continue;
					}
				    // Again the base mark, while goal, penalty and mpenalty come from the first
				    // source's entry.
				    if (player.getAsString("role").endsWith("A")&& used == 1 && fantaMark >= 6) {
					    // Si deve contare un giocatore in squadra, ruolo A, usato e con voto sufficiente
					    ContentValues playerValues = sourceMarks.get(player.getAsString("player"));
					    // Non bisogna contare giocatori con gol o rigore segnato e/o sbagliato all'attivo
					    if (playerValues.getAsInteger("goal") == 0 && playerValues.getAsInteger("penalty") == 0 && playerValues.getAsInteger("mpenalty") == 0) {
						    if (fantaMark >= 8)
							    floatBonus += 2;
						    else if (fantaMark >= 7.5)
							    floatBonus += 1.5;
						    else if (fantaMark >= 7)
							    floatBonus += 1;
						    else if (fantaMark >= 6.5)
							    floatBonus += 0.5;
						    else if (fantaMark >= 6)
							    floatBonus += 0;
					    }
				    }
				}
				total += floatBonus;
			}
		    
		    // Il total e' la somma dei fantavoti dei giocatori usati e dei bonus
		    return TeamRepository.updateLineupTotals(lineup.getAsInteger("id"), total, TeamLineupsActivity.this.lineupPlayers, ownValues);
	    }

        @Override
	    protected void onPostExecute(Integer result) {
	    	// Dismisses and refreshes even when saving failed, so the header reflects what the
	    	// repository now holds.
	    	progressDialog.dismiss();
			refreshLineup();
			if (result == -1) {
				ToastUtils.normal(TeamLineupsActivity.this, "Errore durante il salvataggio dei voti", Toast.LENGTH_SHORT).show();
			}
	    }
		
	    /**
	     * On cancellation only the dialog is dismissed; no refresh runs.
	     */
	    @Override
	    protected void onCancelled(Integer result) {
	    	progressDialog.dismiss();
	    }
	    
	    // Metodo ricorsivo per la generazione delle combinazioni di numberElements elementi
	    // di inputList; si utilizza nel seguente modo:
	    // generateCombinations(inputList, numElements, offset, temp, combinations);
	    private void generateCombinations(List<ContentValues> inputList, int numberElements, int offset, List <ContentValues> temp, List<List<ContentValues>> combinations) {
	        // The base case copies the buffer, because later branches overwrite the same buffer.
	        if (numberElements == 0) {
	            List<ContentValues> list = new ArrayList<>();
	            for(int i = 0; i < temp.size(); i++)    
	                list.add(temp.get(i));
	            combinations.add(list);
	            return;
	        }
	        // The upper bound leaves enough later elements for the remaining picks. For example,
	        // choosing 2 from 4 lets the first pick range over indices 0-2.
	        for (int i = offset; i <= inputList.size() - numberElements; i++) {
	            // Fills the buffer left to right: with k picks left in a buffer of size m, the
	            // slot written is m - k.
	            temp.set(temp.size()-numberElements, inputList.get(i));
	            generateCombinations(inputList, numberElements - 1, i + 1, temp, combinations);
	        }
	    }
		
	    /**
	     * Checks the counted players against the allowed shapes, a list rebuilt from teamInfo
	     * flags on every call.
	     */
	    private boolean isAllowedFormation(int numGoalkeepers, int numDefenders, int numMidfielders, int numPlaymakers, int numAttackers) {
	    	// Exactly one goalkeeper is required before any shape is checked.
	    	if (numGoalkeepers != 1)
	    		return false;
	    	// These base shapes are always allowed. The team's YES flags add extra three-line
	    	// shapes, and playmaker adds the four-line ones.
	    	List<String> allowedFormations = new ArrayList<>(Arrays.asList("4-4-2", "3-4-3", "4-3-3", "3-5-2", "5-3-2", "4-5-1", "5-4-1"));
	    	if (teamInfo.containsKey("mod334") && teamInfo.getAsString("mod334").equalsIgnoreCase("YES")) {
		    	allowedFormations.add("3-3-4");
		    }
	    	if (teamInfo.containsKey("mod424") && teamInfo.getAsString("mod424").equalsIgnoreCase("YES")) {
		    	allowedFormations.add("4-2-4");
		    }
	    	if (teamInfo.containsKey("mod361") && teamInfo.getAsString("mod361").equalsIgnoreCase("YES")) {
		    	allowedFormations.add("3-6-1");
		    }
	    	if (teamInfo.containsKey("playmaker") && teamInfo.getAsString("playmaker").equalsIgnoreCase("YES")) {
	    		allowedFormations.add("4-1-4-1");
	    		allowedFormations.add("4-2-3-1");
	    		allowedFormations.add("4-3-2-1");
	    		allowedFormations.add("4-3-1-2");
	    		allowedFormations.add("4-4-1-1");
	    		allowedFormations.add("3-4-2-1");
	    		allowedFormations.add("3-4-1-2");
	    		allowedFormations.add("5-3-1-1");
	    	}
	    	// The key includes the playmaker count only when it is above zero. For example, 4
	    	// defenders, 2 midfielders, 3 playmakers and 1 attacker give "4-2-3-1", while 4, 4, 0,
	    	// 2 give "4-4-2".
	    	return allowedFormations.contains(numPlaymakers > 0 ? String.format("%d-%d-%d-%d", numDefenders, numMidfielders, numPlaymakers, numAttackers) : String.format("%d-%d-%d", numDefenders, numMidfielders, numAttackers));
	    }
	}
	
	/**
	 * Expects "day" as a numeric string and a "lineups" array of matches. Each match has "home",
	 * "away" and a "likely" object holding, per team name, "mostlikely" and "lesslikely" player
	 * arrays.
	 */
	private void parseProbabilities(JSONObject response) throws JSONException {
		probabilityDay = Integer.parseInt(response.getString("day"));
		// The map is emptied first, so after a full parse it holds only this response's players.
		playerProbabilities.clear();
		JSONArray values = response.getJSONArray("lineups");
		for (int i = 0; i < values.length(); i++) {
			JSONObject lineup = values.getJSONObject(i);
			String homeName = lineup.getString("home");
			String awayName = lineup.getString("away");
			JSONObject likely = lineup.getJSONObject("likely");
			// Both teams of each match are read, most likely players first and then less likely
			// ones.
			for (int j = 0; j < 2; j++) {
				String name = (j == 0) ? homeName : awayName;
				for (int k = 0; k < 2; k++) {
					String probabilityString = k == 0 ? "mostlikely" : "lesslikely";
					JSONObject team = likely.getJSONObject(name);
					JSONArray players = team.getJSONArray(probabilityString);
					for (int t = 0; t < players.length(); t++) {
						JSONObject p = players.getJSONObject(t);
						// A name that appears more than once keeps the value read last, so a
						// "lesslikely" entry overrides a "mostlikely" one for the same team.
						playerProbabilities.put(p.getString("player"), p.getInt("prob"));
					}
				}
			}
		}
		// Redraws only when the visible day is the probability day, since other days never show
		// status bars.
		if (selectedDay == probabilityDay && lineupAdapter != null) {
			lineupAdapter.notifyDataSetChanged();
		}
	}
}
