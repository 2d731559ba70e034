/*
 * Shows the prize standings of the current league as a list with a header, a podium and the
 * remaining rows, driven by one JSON response per chosen day or by the season-wide ranking.
 * onCreate takes the league from MyApplication.currentLeague, indexes its teams and finds the
 * logged-in user's team, then loadPrizes fetches prizes for selectedDay. The response fills
 * pageContent and prizes, which PrizeAdapter and updateCurrentTeam read. Tabs and the day filter
 * sheet change selectedDay and reload. The rules sheet is built from the same response. The user's
 * own prize row may offer a reward picker that posts the claim.
 */
package com.torverex.fantamaster.fantaAwards;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.ProgressDialogs;

import java.util.LinkedHashSet;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import toast.ToastUtils;
import filter.GridSpacingDecoration;
import filter.FilterAdapter;
import filter.FilterListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FantaAwardMainActivity extends AppCompatActivity {
	/**
	 * Created in setupRecycler; loadPrizes notifies it, so it must exist before the first response
	 * arrives.
	 */
	private PrizeAdapter adapter;
	/**
	 * League JSON taken from MyApplication.currentLeague; its "id" and "teams" drive every request
	 * and lookup here.
	 */
	private JSONObject league;
	/**
	 * While true, getItemCount returns 0, so the list stays empty until a response or failure
	 * clears it.
	 */
	private boolean loading;
	BottomSheetLayout bottomSheet;
	/**
	 * First team whose coach_id equals the logged-in user's id; it stays null when no team
	 * matches.
	 */
	private JSONObject userTeam;
	/**
	 * Maps team id to team JSON so a prize's "team" id can be resolved; prizes whose team is
	 * missing from this map are hidden.
	 */
	private Map<Long, JSONObject> teamsById;
	/**
	 * Last prizes response; the header cell and showRules read "text", "link", "logo" and "rules"
	 * from it.
	 */
	private JSONObject pageContent = new JSONObject();
	/**
	 * Day sent to the server: a day number as a string, "season" for the season tab, or null for
	 * the server default.
	 */
	private String selectedDay;
	/**
	 * Day chosen in the day tab, set from the first response's last_day, and changed by the filter
	 * sheet.
	 */
	private String defaultDay;
	/**
	 * Prizes in server order; indexes 0 to 2 fill the podium and index 3 onwards fill the rows.
	 */
	private ArrayList<JSONObject> prizes = new ArrayList<>();
	/**
	 * Starts nonzero so the first loadPrizes call is not skipped; each response overwrites it with
	 * "last_day", and 0 means the league has not started.
	 */
	private int lastDay = 38;

	/**
	 * Fills one standing cell. With showPrizePosition, "index" 2 renders as "2° premio"; without
	 * it, just "2". The picture comes from coach_pic, else team_logo, else a default logo painted
	 * in the team colours.
	 */
	private void bindPrizeCell(View cell, JSONObject team, JSONObject prize, boolean showPrizePosition) throws JSONException {
		TextView name = cell.findViewById(R.id.name);
		TextView team_name = cell.findViewById(R.id.team);
		TextView position = cell.findViewById(R.id.position);
		TextView prizeText = cell.findViewById(R.id.award);
		ImageView logo = cell.findViewById(R.id.imageView);

		if (showPrizePosition) {
			position.setText(String.format("%d° premio", prize.getInt("index")));
		} else {
			position.setText(String.format("%d", prize.getInt("index")));
		}
		name.setText(team.getString("coach"));
		team_name.setText(team.getString("team_name"));
		prizeText.setText(prize.getString("prize"));

		if (!team.isNull("coach_pic")) {
			// Clears the image a recycled cell may still hold, so it does not show while the new
			// image loads.
			logo.setImageDrawable(null);
			ImageLoader.getInstance().displayImage(team.getString("coach_pic"), logo);
		} else if (!team.isNull("team_logo")) {
			logo.setImageDrawable(null);
			ImageLoader.getInstance().displayImage(team.getString("team_logo"), logo);
		} else {
			// Colours are stored without '#', so "FF0000" becomes "#FF0000" before parsing; a
			// missing colour falls back to black or white.
			MyApplication.setDefaultTeamLogo(logo, team.isNull("primary_color") ? Color.BLACK : Color.parseColor("#" + team.getString("primary_color")),
					team.isNull("secondary_color") ? Color.WHITE : Color.parseColor("#" + team.getString("secondary_color")));
		}
	}

	/**
	 * Tab 0 is selected before the listener is added, so setup triggers no load; onCreate calls
	 * loadPrizes itself.
	 */
	private void setupTabs() {
		final TabLayout tabs = findViewById(R.id.tabLayout);
		tabs.addTab(tabs.newTab().setText("Giornate").setId(0));
		tabs.addTab(tabs.newTab().setText("Stagione").setId(1));
		tabs.getTabAt(0).select();

		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if (tab.getId() == 0) {
					// Returning to the day tab restores the last chosen day instead of the season
					// selection.
					selectedDay = defaultDay;
				} else {
					selectedDay = "season";
				}
				// The calendar button only makes sense for single days, and only once the league
				// has started.
				findViewById(R.id.calendar).setVisibility(tab.getId() == 0 && lastDay != 0 ? View.VISIBLE : View.GONE);
				loadPrizes();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	/**
	 * Resets and rebuilds teamsById from the league's "teams" array. A JSON error stops indexing
	 * at the failing team, leaving the earlier teams mapped.
	 */
	private void loadTeams() {
		teamsById = new HashMap<>();
		try {
			// -1 when logged out. Teams without coach_id default to -2, so they never match either
			// -1 or a real id.
			long coach_id = -1;
			if (SessionManager.getInstance().isLoggedIn()) {
				coach_id = SessionManager.getInstance().getId();
			}

			JSONArray teams = league.getJSONArray("teams");
			for (int i = 0; i < teams.length(); i++) {
				JSONObject team = teams.getJSONObject(i);
				teamsById.put(team.getLong("id"), team);
				// Only the first matching team is taken; a userTeam already set is kept.
				if (userTeam == null && team.optLong("coach_id", -2) == coach_id) {
					userTeam = team;
				}
			}
		} catch (JSONException ignored) {

		}
	}

	/**
	 * Requests prizes for selectedDay and, on success, replaces prizes, lastDay and pageContent,
	 * then refreshes the user cell and the list. Each call shows its own blocking progress dialog,
	 * which the response dismisses.
	 */
	private void loadPrizes() {
		try {
			if (lastDay == 0) {
				return; //Avoid loading prizes if the league has not started yet
			}

			final Dialog progressDialog = ProgressDialogs.show(this, "Premi", "Caricamento in corso...", true, false);
			loading = true;
			long league = this.league.getInt("id");
			// A null or "0" day is sent as null, so the server picks the day; "season" and day
			// numbers pass through unchanged.
			ApiClient.getSpecialLeaguePrizes(league, (selectedDay == null || selectedDay.equals("0")) ? null : selectedDay, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// The response can arrive after the activity is gone; touching its views or
					// dialog then is skipped.
					if (isDestroyed()) {
						return;
					}
					progressDialog.dismiss();
					pageContent = response;
					try {
						prizes.clear();
						// The local array shadows the field, which is why the field is reached
						// through FantaAwardMainActivity.this.
						JSONArray prizes = response.getJSONArray("prizes");
						for (int i = 0; i < prizes.length(); i++) {
							FantaAwardMainActivity.this.prizes.add(prizes.getJSONObject(i));
						}
						lastDay = response.getInt("last_day");
						// Only the first response fixes defaultDay, so later reloads keep the
						// user's chosen day.
						if (defaultDay == null) {
							defaultDay = String.valueOf(lastDay);
						}

						if (lastDay == 0) {
							findViewById(R.id.calendar).setVisibility(View.GONE);
						}

						// Runs before loading is cleared and the adapter is notified, so the user
						// cell matches the same prize list the rows show.
						updateCurrentTeam();
						loading = false;

						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// A non-JSON failure is routed into the JSON failure handler with a null body,
					// so both cases share one cleanup.
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					if (isDestroyed()) {
						return;
					}
					progressDialog.dismiss();
					loading = false;
					ToastUtils.error(FantaAwardMainActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initBottomSheet() {
		bottomSheet = findViewById(R.id.bottomSheet);
	}

	private void setupRecycler() {
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		adapter = new PrizeAdapter();
		LinearLayoutManager manager = new LinearLayoutManager(this);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Shows a grid bottom sheet for picking filter items. Example: 38 days, 4 per row gives 9 full
	 * rows plus 2 items, so 10 rows; the peek height is 10 × (32dp row + 24dp gap) + 132dp. With
	 * itemSize above 90 the row height grows to 40dp.
	 */
	private void buildFilterSheet(LinkedHashSet<String> list_items, Set<String> preselectedKeys, String title, int itemsPerRow, int itemSize, final FilterListener listener) {
		int rowHeight = DimensionUtils.dpToPx(32);
		if (itemSize > 90) {
			rowHeight = DimensionUtils.dpToPx(40);
		}

		int rows = list_items.size() / itemsPerRow;
		if (list_items.size() % itemsPerRow > 0) {
			rows++;
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Splits the spare screen width into itemsPerRow + 1 equal gaps around the items, which
		// GridSpacingDecoration applies.
		int padding = (displaymetrics.widthPixels - DimensionUtils.dpToPx(itemSize) * itemsPerRow) / (itemsPerRow + 1);
		int peek = rows * rowHeight + rows * DimensionUtils.dpToPx(24) + DimensionUtils.dpToPx(132);

		bottomSheet.setPeekSheetTranslation(peek);

		View moduleView = LayoutInflater.from(this).inflate(R.layout.collections_filter, bottomSheet, false);

		bottomSheet.showWithSheetView(moduleView);

		GridLayoutManager llm = new GridLayoutManager(this, itemsPerRow);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		FilterAdapter adapter;

		TextView titleView = moduleView.findViewById(R.id.title);
		titleView.setText(title);

		RecyclerView recyclerView = moduleView.findViewById(R.id.moduleRecycler);
		recyclerView.addItemDecoration(new GridSpacingDecoration(itemsPerRow, padding));
		recyclerView.setLayoutManager(llm);

		adapter = new FilterAdapter(this, list_items, preselectedKeys, itemSize, listener, moduleView.findViewById(R.id.okButton), moduleView.findViewById(R.id.reset), true);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Labels days with an "a" suffix, e.g. (1, 3) gives "1a", "2a", "3a" in order; showFilter
	 * strips the suffix when reading the choice back. An end below start gives an empty set.
	 */
	public static LinkedHashSet<String> createDayList(int start, int end) {
		LinkedHashSet<String> list = new LinkedHashSet<>();
		for (int i = start; i <= end; i++) {
			list.add(i + "a");
		}
		return list;
	}

	/**
	 * Opens rules.html from the last response in a WebView sheet. It does nothing if the response
	 * has no rules or an empty URL. Any error in building the sheet shows a toast instead.
	 */
	private void showRules() {
		try {
			if (pageContent != null && pageContent.has("rules") && !pageContent.isNull("rules")) {
				JSONObject ruleObject = pageContent.getJSONObject("rules");
				if (ruleObject.has("html") && !ruleObject.isNull("html")) {
					final String link = ruleObject.getString("html");
					if (link != null && !link.isEmpty()) {
						try {
							BottomSheetLayout bottomSheet = findViewById(R.id.bottomSheet);
							View guideView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_webview, bottomSheet, false);

							bottomSheet.showWithSheetView(guideView);

							final WebView webView = bottomSheet.getSheetView().findViewById(R.id.webView);
							// The listener removes itself on first dismissal so it is not added
							// again on each opening, and it frees the WebView however the sheet
							// closes.
							bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
								@Override
								public void onDismissed(BottomSheetLayout layout) {
									layout.removeOnSheetDismissedListener(this);
									try {
										webView.stopLoading();
										webView.setWebChromeClient(null);
										webView.setWebViewClient(null);
										webView.destroy();
									} catch (Exception e) {}
								}
							});
							webView.setWebChromeClient(new WebChromeClient() {
							});
							webView.getSettings().setJavaScriptEnabled(true);
							webView.getSettings().setDomStorageEnabled(true);
							webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

							webView.setWebViewClient(new WebViewClient() {
								@Override
								public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
									if (!isDestroyed()) {
										ToastUtils.error(FantaAwardMainActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
									}
								}
							});

							webView.loadUrl(link);

							TextView title = bottomSheet.getSheetView().findViewById(R.id.guideTitle);
							title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
							title.setText("Regolamento");
							ImageButton closeGuide = bottomSheet.getSheetView().findViewById(R.id.closeGuide);

							closeGuide.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										webView.stopLoading();
										webView.setWebChromeClient(null);
										webView.setWebViewClient(null);
										webView.destroy();
									} catch (Exception ignored) {

									}

									bottomSheet.dismissSheet();
								}
							});
						} catch (Exception ignored) {
							ToastUtils.error(FantaAwardMainActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		} catch (Exception ignored) {

		}
	}

	/**
	 * Builds one picker entry per reward. Each item's id equals its index, so the clicked position
	 * maps straight back to rewards. Known "type" strings map to bundled icons; any other type
	 * gets no icon.
	 */
	private void showRewardChooser(final JSONObject prize) {
		final JSONArray rewards = prize.optJSONArray("rewards");
		PickerDialog picker = new PickerDialog(this, "Seleziona il tuo Premio");

		PickerItem[] items = new PickerItem[rewards.length()];
		for (int i = 0; i < rewards.length(); i++) {
			String iconName = rewards.optJSONObject(i).optString("type");
			int iconRes = 0;
			switch (iconName) {
				case "amazon":
					iconRes = R.drawable.reward_amazon;
					break;
				case "playstore":
					iconRes = R.drawable.reward_googleplay;
					break;
				case "itunes":
					iconRes = R.drawable.reward_apple;
					break;
				case "netflix":
					iconRes = R.drawable.reward_netflix;
					break;
				case "spotify":
					iconRes = R.drawable.reward_spotify;
					break;
				case "ps5":
					iconRes = R.drawable.reward_playstation;
					break;
				case "xbox":
					iconRes = R.drawable.reward_xbox;
					break;
			}
			items[i] = new PickerItem(i, rewards.optJSONObject(i).optString("name"), iconRes != 0 ? ContextCompat.getDrawable(this, iconRes) : null);
		}

		picker.addItems(items);
		picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				claimReward(rewards.optJSONObject(i));
			}
		});

		picker.show();
	}

	/**
	 * Finds the first prize won by userTeam and shows it in the pinned cell. The claim button
	 * appears only when can_claim_reward is true and claimed_reward is not. With no user team or
	 * no matching prize, the container is hidden and its click handler is cleared.
	 */
	private void updateCurrentTeam() {
		FrameLayout teamContainer = findViewById(R.id.currentTeam);
		boolean shouldShowContainer = false;
		final Button claimRewardButton = teamContainer.findViewById(R.id.claimRewardButtom);

		try {
			if (userTeam != null) {
				long team_id = userTeam.getLong("id");
				for (final JSONObject prize : prizes) {
					if (prize.getLong("team") == team_id) {
						View userCell = teamContainer.findViewById(R.id.user_cell);
						bindPrizeCell(userCell, userTeam, prize, false);
						shouldShowContainer = true;

						if (prize.optBoolean("can_claim_reward", false) && !prize.optBoolean("claimed_reward", false)) {
							claimRewardButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showRewardChooser(prize);
								}
							});
							claimRewardButton.setVisibility(View.VISIBLE);
						} else {
							claimRewardButton.setOnClickListener(null);
							claimRewardButton.setVisibility(View.GONE);
						}

						break;
					}
				}
			}

			if (shouldShowContainer) {
				teamContainer.setVisibility(View.VISIBLE);
			} else {
				claimRewardButton.setOnClickListener(null);
				teamContainer.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the chosen reward's "type" as the reward id for this league, day and team. The day
	 * falls back to lastDay when none was selected. On success it only hides the claim button and
	 * does not reload.
	 */
	private void claimReward(JSONObject reward) {
		final Dialog progressDialog = ProgressDialogs.show(FantaAwardMainActivity.this, "SPECIAL LEAGUES", "Operazione in corso...", true, false);
		long league_id = league.optLong("id");
		String day = this.selectedDay == null ? String.valueOf(lastDay) : this.selectedDay;
		long team_id = userTeam.optLong("id");
		String reward_id = reward.optString("type");

		ApiClient.updateSpecialPrizes(league_id, day, team_id, reward_id, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (isDestroyed()) {
					return;
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Button claimRewardButton = findViewById(R.id.currentTeam).findViewById(R.id.claimRewardButtom);
				claimRewardButton.setVisibility(View.GONE);
				ToastUtils.success(FantaAwardMainActivity.this, "Congratulazioni! A breve ti invieremo il tuo premio.", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (isDestroyed()) {
					return;
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				// Shows the server's error_message when the failure carried a JSON body, else a
				// generic message.
				ToastUtils.error(FantaAwardMainActivity.this, errorResponse != null ? errorResponse.optString("error_message", "Si e' verificato un errore") : "Si e' verificato un errore", Toast.LENGTH_LONG).show();
			}
		});
	}

	private void setTitleFromLeague() {
		TextView title = findViewById(R.id.title);
		title.setText(league.optString("name"));
	}

	public void goBack(View v) {
		finish();
	}

	/**
	 * Closes at once when no league is current. requestWindowFeature must run before
	 * setContentView, and the adapter must exist before loadPrizes can answer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		league = MyApplication.currentLeague;
		if (league == null) {
			finish();
			return;
		}
		// The portrait lock is not applied when running on API level 26.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_fanta_award_main);
		loading = true;
		initBottomSheet();
		setupRecycler();
		setupTabs();
		loadTeams();
		loadPrizes();
		setTitleFromLeague();
	}

	/**
	 * Opens the day filter with days 1 to lastDay and the current defaultDay preselected. Applying
	 * takes the first selected label, e.g. "12a" becomes "12", and reloads. Reset goes back to
	 * lastDay.
	 */
	public void showFilter(View v) {
		LinkedHashSet<String> days = createDayList(1, lastDay);
		Set<String> selection = new HashSet<String>() {{
			add(defaultDay + "a");
		}};
		buildFilterSheet(days, selection, "Filtra per giornata", 4, 68, new FilterListener() {
			@Override
			public void onApply(Set<String> selection) {
				bottomSheet.dismissSheet();

				if (selection == null || selection.isEmpty()) {
					return;
				}

				String stringDay = selection.iterator().next();
				defaultDay = stringDay.substring(0, stringDay.indexOf('a'));
				selectedDay = defaultDay;

				loadPrizes();
			}

			@Override
			public void reset() {
				bottomSheet.dismissSheet();

				selectedDay = "" + lastDay;
				defaultDay = "" + lastDay;
				loadPrizes();
			}
		});
	}

	/**
	 * Maps the list to cells. Position 0 is the header, position 1 is the podium with prizes 0 to
	 * 2, and each later position p shows prize p + 1. With no prizes, position 1 is an empty-state
	 * cell instead.
	 */
	private class PrizeAdapter extends RecyclerView.Adapter<PrizeAdapter.PrizeViewHolder> {

		@NonNull
		@Override
		public PrizeAdapter.PrizeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// View types 0 to 3 match getItemViewType; other values would leave the cell null.
			View cell = null;
			if (viewType == 0) {
				cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.fanta_award_partner, parent, false);
			} else if (viewType == 1) {
				cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.fanta_award_podium_row, parent, false);
			} else if (viewType == 2) {
				cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.fanta_award_cell, parent, false);
			} else if (viewType == 3) {
				cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.fanta_award_empty, parent, false);
			}
			return new PrizeAdapter.PrizeViewHolder(cell);
		}

		@Override
		public void onBindViewHolder(@NonNull final PrizeAdapter.PrizeViewHolder holder, int position) {
			if (position == 0) {
				Button rulesButton = holder.container.findViewById(R.id.link);
				// The header link opens its "url", or a built-in default URL, in an external
				// viewer; failures to start it are ignored.
				if (!pageContent.isNull("link")) {
					final JSONObject link = pageContent.optJSONObject("link");
					rulesButton.setText(link.optString("anchor", ""));
					rulesButton.setPaintFlags(rulesButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					rulesButton.setVisibility(View.VISIBLE);
					rulesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								String str_uri = link.optString("url", "https://www.sportsapp.example/");
								Uri url = Uri.parse(str_uri);
								Intent intent = new Intent(Intent.ACTION_VIEW, url);
								startActivity(intent);
							} catch (Exception ignored) {

							}
						}
					});
				} else {
					rulesButton.setVisibility(View.GONE);
				}

				ImageView logo = holder.itemView.findViewById(R.id.logo);
				// The logo opens the same link as the button, and only when a link exists.
				if (!pageContent.isNull("logo")) {
					String str_logo = pageContent.optString("logo");
					logo.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(str_logo, logo);
					logo.setClickable(true);
					logo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								if (!pageContent.isNull("link")) {
									String str_uri = pageContent.getJSONObject("link").optString("url", "https://www.sportsapp.example/");
									Uri url = Uri.parse(str_uri);
									Intent intent = new Intent(Intent.ACTION_VIEW, url);
									startActivity(intent);
								}
							} catch (Exception ignored) {

							}
						}
					});
				} else {
					logo.setVisibility(View.GONE);
					logo.setClickable(false);
					logo.setOnClickListener(null);
				}

				final TextView title = holder.itemView.findViewById(R.id.title);
				Button cta = holder.itemView.findViewById(R.id.cta);
				try {
					title.setText(pageContent.getString("text"));

					cta.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showRules();
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (position == 1 && prizes.size() > 0) {
				View secondPrizeCell = holder.itemView.findViewById(R.id.playerView2);
				View firstPrizeCell = holder.itemView.findViewById(R.id.playerView1);
				View thirdPrizeCell = holder.itemView.findViewById(R.id.playerView3);
				try {
					// Prize 0 goes to playerView1, prize 1 to playerView2 and prize 2 to
					// playerView3.
					bindPlayerCell(firstPrizeCell, 0);
					bindPlayerCell(secondPrizeCell, 1);
					bindPlayerCell(thirdPrizeCell, 2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				if (prizes.size() > 0) {
					try {
						if (prizes.size() > position) {
							// Offset by one because the podium row holds three prizes. Example:
							// with 5 prizes, positions 2 and 3 show prizes 3 and 4.
							JSONObject prize = prizes.get(position + 1);
							long team_id = prize.getLong("team");
							if (teamsById.containsKey(team_id)) {
								JSONObject team = teamsById.get(team_id);
								bindPrizeCell(holder.itemView, team, prize, false);
								holder.itemView.setVisibility(View.VISIBLE);
							} else {
								// INVISIBLE keeps the row's height, whereas the podium uses GONE
								// for missing cells.
								holder.itemView.setVisibility(View.INVISIBLE);
							}
						} else {
							holder.itemView.setVisibility(View.INVISIBLE);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					TextView title = holder.itemView.findViewById(R.id.title);
					// Empty state text tells apart a league that has not started (lastDay 0) from
					// one without assigned prizes.
					title.setText(lastDay == 0 ? "La Lega non è ancora iniziata" : "Premi non ancora assegnati");
				}
			}
		}

		/**
		 * Binds podium slot `position` with its ordinal label. Screens up to 320dp wide get 90dp
		 * cells, which assumes the cell sits in a FrameLayout. A missing prize or unknown team
		 * hides the slot.
		 */
		private void bindPlayerCell(View cell, int position) throws JSONException {
			if (DimensionUtils.getScreenWidthDp() <= 320) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cell.getLayoutParams();
				params.width = DimensionUtils.dpToPx(90);
				cell.setLayoutParams(params);
			}

			if (prizes.size() > position) {
				JSONObject prize = prizes.get(position);
				long team_id = prize.getLong("team");
				if (teamsById.containsKey(team_id)) {
					JSONObject team = teamsById.get(team_id);
					bindPrizeCell(cell, team, prize, true);
					cell.setVisibility(View.VISIBLE);
				} else {
					cell.setVisibility(View.GONE);
				}
			} else {
				cell.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			if (loading) {
				return 0;
			}
			int count = 0;
			//Header cell
			count++;

			//Podium
			if (prizes.size() > 0) {
				count++;
			}

			//Rows
			if (prizes.size() > 3) {
				count += prizes.size() - 3;
			}

			//Empty row
			if (prizes.size() == 0) {
				count++;
			}

			return count;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
			} else if (prizes.size() == 0) {
				return 3;
			} else if (position == 1) {
				return 1;
			} else {
				return 2;
			}
		}

		public class PrizeViewHolder extends RecyclerView.ViewHolder {

			public ViewGroup container;

			public PrizeViewHolder(View itemView) {
				super(itemView);
				// The cast assumes every inflated cell root is a ViewGroup.
				this.container = ((ViewGroup) itemView);
			}

		}
	}
}
