/*
 * Shows one live match and lets the user give each player a mark chosen from up to three options,
 * then reveals how the crowd voted. onCreate reads the match JSON from the launching intent, sets
 * up the list and asks ApiClient for ratings by home and away team name. The reply becomes a
 * LiveUserRatingVotes held in ratings, which both the vote button logic and the nested
 * RatingsAdapter read. Marks are recorded locally through castVote and sent together by
 * submitVotes, whose merged reply refreshes the screen. Users without a paid pack are offered a
 * bottom sheet whose rewarded video sets rewardUnlocked, so rows can be bound with results while
 * voting is still open.
 */
package com.torverex.fantamaster.liveuserrating;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.RewardedAdManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveUserRatingActivity extends MyBaseActivity {

	private final String category = "Live";
	/**
	 * Progress dialog of whichever request is running; loadRatings and submitVotes each overwrite
	 * it, and their handlers dismiss it.
	 */
	private Dialog loadingDialog;
	/**
	 * Parsed from the "match" intent extra; it stays null if the extra is absent or is not valid
	 * JSON, and then no request is made and the title stays empty.
	 */
	private JSONObject match = null;
	/**
	 * Null until the first successful load, then replaced by each load and changed in place by
	 * castVote and by the merge after submitting.
	 */
	private LiveUserRatingVotes ratings = null;
	private BottomSheetLayout bottomSheet = null;
	/**
	 * Set by the rewarded-video callbacks; together with a paid pack it decides, through
	 * isRewardUnlocked, whether rows show results while voting is still open.
	 */
	private boolean rewardUnlocked = false;
	/**
	 * Makes showBoostIfNeeded act at most once per activity instance.
	 */
	private boolean boostShown = false;
	private RecyclerView ratingsList = null;
	private RatingsAdapter adapter = null;

	/**
	 * Does nothing until showBoostSheet has assigned bottomSheet.
	 */
	private void dismissBottomSheet() {
		try {
			if (bottomSheet != null)
				bottomSheet.dismissSheet();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Fetches ratings for the match, identified by its home and away names. Without a match it
	 * returns before any progress dialog appears. On success it stores the parsed votes, redraws
	 * the button and list, then may offer the boost sheet; a reply without a ratings object only
	 * shows a generic error.
	 */
	private void loadRatings() {
		try {
			if (match == null || match.length() == 0)
				return;
			loadingDialog = ProgressDialogs.show(this, "Live", "Caricamento in corso...", true, false);
			ApiClient.getUserRatingSimple(
					match.optString("home_name", ""),
					match.optString("away_name", ""),
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							try {
								// Callbacks can arrive after the activity is gone, and touching
								// its views or dialogs then would fail, so the reply is dropped.
								if (isDestroyed())
									return;
								if (response != null && !response.isNull("ratings")) {
									ratings = new LiveUserRatingVotes(response.getJSONObject("ratings"));
									if (loadingDialog != null)
										loadingDialog.dismiss();
									refreshUi();
									showBoostIfNeeded();
								} else {
									if (loadingDialog != null)
										loadingDialog.dismiss();
									ToastUtils.normal(LiveUserRatingActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception ignored) {
								if (loadingDialog != null)
									loadingDialog.dismiss();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							// A text-body failure carries no JSON, so it is routed to the JSON
							// overload with a null body, giving one error path.
							onFailure(statusCode, headers, throwable, (JSONObject) null);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							if (isDestroyed())
								return;
							if (loadingDialog != null)
								loadingDialog.dismiss();
							try {
								// With a null body or no error_message key this throws, and the
								// catch falls back to the generic message.
								String errorMessage = errorResponse.getString("error_message");
								ToastUtils.normal(LiveUserRatingActivity.this, errorMessage, Toast.LENGTH_LONG).show();
							} catch (Exception ignored) {
								ToastUtils.normal(LiveUserRatingActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
							}
						}
					}
			);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Offers the boost sheet only to users without a paid pack who have voted while voting is
	 * open. The finally block marks it shown even when a check returns early, so only the first
	 * call after the activity is created is evaluated.
	 */
	private void showBoostIfNeeded() {
		try {
			if (boostShown)
				return;
			if (MyApplication.hasAnyPaidPack())
				return;
			if (ratings == null)
				return;
			if (!ratings.isVoting || !ratings.hasVoted)
				return;
			showBoostSheet();
		} catch (Exception ignored) {
		} finally {
			boostShown = true;
		}
	}

	/**
	 * A missing extra leaves match null; malformed JSON throws inside the try, which also leaves
	 * it null.
	 */
	private void readMatchExtra(Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			if (extras == null)
				return;
			if (extras.containsKey("match")) {
				String jsonString = getIntent().getStringExtra("match");
				if (jsonString != null)
					match = new JSONObject(jsonString);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Results may be shown early if the rewarded video unlocked them or any paid pack is owned.
	 */
	private boolean isRewardUnlocked() {
		return rewardUnlocked || MyApplication.hasAnyPaidPack();
	}

	/**
	 * The first call creates the adapter, whose constructor builds the row lists from ratings;
	 * later calls rebuild the lists and notify a full change. If ratingsList was never found, the
	 * exception is swallowed and no list appears.
	 */
	private void refreshAdapter() {
		try {
			if (adapter == null) {
				adapter = new RatingsAdapter();
				ratingsList.setAdapter(adapter);
			} else {
				adapter.reload();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Sends every locally cast mark for the match in one request. The reply's ratings object is
	 * merged into the current ratings instead of replacing them. On success the screen is
	 * refreshed and the boost sheet is offered directly, without the one-time gate used after
	 * loading.
	 */
	private void submitVotes() {
		try {
			if (match == null || match.length() == 0)
				return;
			loadingDialog = ProgressDialogs.show(this, "Live", "Salvataggio in corso...", true, false);
			ApiClient.submitUserRatings(
					match.optString("home_name", ""),
					match.optString("away_name", ""),
					ratings.getVotesByPlayer(),
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							try {
								if (isDestroyed())
									return;
								if (loadingDialog != null)
									loadingDialog.dismiss();
								// Stays false when the reply lacks ratings, which leads to the
								// generic error toast instead of a refresh.
								boolean ok = false;
								if (response != null && !response.isNull("ratings")) {
									ratings.mergeVotes(response.getJSONObject("ratings"));
									ok = true;
								}
								if (ok) {
									refreshUi();
									showBoostSheet();
								} else {
									ToastUtils.normal(LiveUserRatingActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception ignored) {
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							onFailure(statusCode, headers, throwable, (JSONObject) null);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							if (isDestroyed())
								return;
							if (loadingDialog != null)
								loadingDialog.dismiss();
							try {
								String errorMessage = errorResponse.getString("error_message");
								ToastUtils.normal(LiveUserRatingActivity.this, errorMessage, Toast.LENGTH_LONG).show();
							} catch (Exception ignored) {
								ToastUtils.normal(LiveUserRatingActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
							}
						}
					}
			);
		} catch (Exception ignored) {
		}
	}

	/**
	 * The title is the first three letters of each team name, uppercased: "Juventus" and "Milan"
	 * give "JUV - MIL". It is cleared first, so any early return leaves it empty. A name shorter
	 * than three characters makes substring throw, which also leaves it empty.
	 */
	private void updateTitle() {
		try {
			setTitle("");
			if (match == null || match.length() == 0)
				return;
			String homeName = match.optString("home_name", "");
			String awayName = match.optString("away_name", "");
			if (homeName.isEmpty() || awayName.isEmpty())
				return;
			String title = String.format(Locale.getDefault(), "%s - %s",
					homeName.substring(0, 3).toUpperCase(),
					awayName.substring(0, 3).toUpperCase());
			setTitle(title);
		} catch (Exception ignored) {
		}
	}

	/**
	 * The button starts hidden and not clickable, so nothing can be submitted before ratings
	 * exist; updateVoteButton later sets its real state.
	 */
	private void setupViews() {
		try {
			updateTitle();
			RelativeLayout buttonContainer = (RelativeLayout) findViewById(R.id.buttonContainerLayout);
			Button voteButton = (Button) findViewById(R.id.voteButton);
			buttonContainer.setVisibility(View.GONE);
			voteButton.setVisibility(View.GONE);
			voteButton.setClickable(false);
			voteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					submitVotes();
				}
			});
			ratingsList = (RecyclerView) findViewById(R.id.listView);
			ratingsList.setHasFixedSize(true);
			ratingsList.setVerticalScrollBarEnabled(false);
			ratingsList.setLayoutManager(new LinearLayoutManager(this));
			ratingsList.setScrollbarFadingEnabled(true);
			ratingsList.setVisibility(View.VISIBLE);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Completing the video sets rewardUnlocked, and refreshUi then rebinds every row so the
	 * results become visible.
	 */
	private void showRewardedAd() {
		try {
			RewardedAdManager.getInstance().showRewardedVideo(this, "Live", new RewardedAdManager.RewardCallback() {
				@Override
				public void onComplete() {
					if (isDestroyed())
						return;
					rewardUnlocked = true;
					refreshUi();
				}

				@Override
				public void onError(int errorCode) {
					if (isDestroyed())
						return;
					// every error except code 2 still unlocks the results
					if (errorCode != 2) {
						rewardUnlocked = true;
						refreshUi();
					}
				}
			});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Builds and shows the bottom sheet offering early results in exchange for a video. The
	 * buttonLogin button closes the sheet and starts the video; the back button only closes it.
	 */
	private void showBoostSheet() {
		try {
			if (MyApplication.hasAnyPaidPack())
				return;
			bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
			View boostView = LayoutInflater.from(this).inflate(R.layout.ballotaggio_boost_view, bottomSheet, false);
			TextView labelTitle = (TextView) boostView.findViewById(R.id.labelTitle);
			labelTitle.setText("Grazie per aver votato!");
			TextView labelMessage = (TextView) boostView.findViewById(R.id.labelMessage);
			labelMessage.setText("I voti finali saranno disponibili a breve. Se vuoi scoprire i voti in anteprima, ti basta guardare un breve video pubblicitario.");
			Button buttonLogin = (Button) boostView.findViewById(R.id.buttonLogin);
			buttonLogin.setClickable(true);
			buttonLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismissBottomSheet();
					showRewardedAd();
				}
			});
			Button buttonBack = (Button) boostView.findViewById(R.id.buttonBack);
			buttonBack.setText("Aspetta la fine della votazioni");
			buttonBack.setClickable(true);
			buttonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismissBottomSheet();
				}
			});
			bottomSheet.showWithSheetView(boostView);
		} catch (Exception ignored) {
		}
	}

	/**
	 * The button appears only while the user may vote and has not voted yet. It is enabled only
	 * when allVoted holds, and its label counts the players still unvoted: 4 unvoted gives a
	 * dimmed, unclickable "Vota 4 giocatori". Without ratings it is hidden.
	 */
	private void updateVoteButton() {
		try {
			if (ratings == null) {
				setVoteButtonState(false, false, 0);
				return;
			}
			boolean showButton = ratings.canVote && !ratings.hasVoted;
			boolean enabled = showButton && ratings.allVoted();
			int count = showButton ? ratings.countUnvoted() : 0;
			setVoteButtonState(showButton, enabled, count);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Hiding returns early without touching clickability or the label, because a GONE button
	 * cannot be tapped. A shown but disabled button is dimmed to 60% alpha, and a count of 0 gives
	 * the plain "Vota" label.
	 */
	private void setVoteButtonState(boolean visible, boolean enabled, int count) {
		try {
			RelativeLayout buttonContainer = (RelativeLayout) findViewById(R.id.buttonContainerLayout);
			Button voteButton = (Button) findViewById(R.id.voteButton);
			if (!visible) {
				buttonContainer.setVisibility(View.GONE);
				voteButton.setVisibility(View.GONE);
				return;
			}
			if (enabled) {
				voteButton.setClickable(true);
				voteButton.setAlpha(1.0f);
			} else {
				voteButton.setClickable(false);
				voteButton.setAlpha(0.6f);
			}
			if (count > 0) {
				String label = String.format(Locale.getDefault(), "Vota %d giocatori", count);
				voteButton.setText(label);
			} else {
				voteButton.setText("Vota");
			}
			buttonContainer.setVisibility(View.VISIBLE);
			voteButton.setVisibility(View.VISIBLE);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Redraws both parts that depend on ratings: the vote button state, then the whole list, which
	 * is created on first use and rebuilt afterwards.
	 */
	private void refreshUi() {
		try {
			updateVoteButton();
			refreshAdapter();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Records one mark locally and refreshes only the button's count and enabled state. The list
	 * is not rebuilt because the tapped option has already updated its own selection. Nothing is
	 * sent until submitVotes.
	 */
	private void castVote(String playerName, Double mark) {
		try {
			ratings.setVote(playerName, mark);
			updateVoteButton();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The content view must be set before setupViews looks up views, and match must be read before
	 * setupViews builds the title and before loadRatings builds the request. The interstitial call
	 * is wrapped so that a failure there cannot stop the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_user_rating);
		readMatchExtra(getIntent());
		setupViews();
		loadRatings();
		try {
			((MyApplication) getApplication()).maybeShowInterstitial(this);
		} catch (Exception ignored) {
		}
		AnalyticsHelper.noop();
		AnalyticsHelper.logEvent("LiveUserRating");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both the system back action and the toolbar home item end the screen with RESULT_CANCELED
	 * and no data.
	 */
	@Override
	public void onBackPressed() {
		LiveUserRatingActivity.this.setResult(RESULT_CANCELED);
		LiveUserRatingActivity.this.finish();
	}

	/**
	 * Flattens the ratings into rows: position 0 is the match card, 1 is the starters header, then
	 * one row per home and away starter pair, then, if there is a bench, a bench header and one
	 * row per bench pair. Example: 22 starters and 6 bench players give starter rows at positions
	 * 2 to 12, the bench header at 13, bench rows at 14 to 16, and 17 items in total.
	 */
	public class RatingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final int viewTypeMatch = 0;
		private final int viewTypeRating = 1;
		private final int viewTypeSubRating = 2;
		private final int viewTypeStarterHeader = 3;
		private final int viewTypeSubHeader = 4;
		/**
		 * Starts at 1 for the match card, even while ratings is still null.
		 */
		private int itemCount = 0;
		private final int viewTypeSpacer = 0;
		private final int viewTypeFooter = 1;

		/**
		 * Position of the bench header, or -1 while no bench section has been built;
		 * getItemViewType tests it with > 0.
		 */
		private int subsStartIndex = -1;

		List<JSONObject> homeStarters;
		List<JSONObject> awayStarters;
		List<JSONObject> homeSubs;
		List<JSONObject> awaySubs;

		public RatingsAdapter() {
			super();
			homeStarters = new ArrayList<>();
			awayStarters = new ArrayList<>();
			homeSubs = new ArrayList<>();
			awaySubs = new ArrayList<>();
			try {
				buildLists();
			} catch (Exception ignored) {
			}
		}

		/**
		 * The first bench row sits right after the header, so with the header at 13, position 14
		 * maps to index 0.
		 */
		private int subIndex(int position) {
			return position - (subsStartIndex + 1);
		}

		/**
		 * Skips the match card and the starters header, so position 2 maps to index 0.
		 */
		private int playerIndex(int position) {
			return position - 2;
		}

		/**
		 * Rebuilds the four lists from ratings. Each row shows one home and one away player, so
		 * rows are counted from the home list, which gets the extra player when the size is odd.
		 * The starters header is counted only when there are starters.
		 */
		private void buildLists() {
			try {
				itemCount = 1;
				homeStarters = new ArrayList<>();
				awayStarters = new ArrayList<>();
				homeSubs = new ArrayList<>();
				awaySubs = new ArrayList<>();
				if (ratings == null)
					return;
				// players alternate home and away in the source lists
				int starters = ratings.getStartingSize();
				if (starters > 0) {
					for (int i = 0; i < starters; i++) {
						if (i % 2 == 0)
							homeStarters.add(ratings.startingPlayers.get(i));
						else
							awayStarters.add(ratings.startingPlayers.get(i));
					}
					itemCount += 1 + homeStarters.size();
				}
				int subs = ratings.getBenchSize();
				if (subs > 0) {
					for (int i = 0; i < subs; i++) {
						if (i % 2 == 0)
							homeSubs.add(ratings.benchPlayers.get(i));
						else
							awaySubs.add(ratings.benchPlayers.get(i));
					}
					subsStartIndex = itemCount;
					itemCount += 1 + homeSubs.size();
				}
			} catch (Exception ignored) {
			}
		}

		public class MatchViewHolder extends RecyclerView.ViewHolder {
			private TextView dateText = null;
			private ImageView tvIcon = null;
			private ImageView homeImage = null;
			private ImageView awayImage = null;
			private TextView homeText = null;
			private TextView awayText = null;
			private TextView scoreText = null;
			private TextView timeText = null;

			public MatchViewHolder(View itemView) {
				super(itemView);
				dateText = (TextView) itemView.findViewById(R.id.textDateTime);
				tvIcon = (ImageView) itemView.findViewById(R.id.tvIcon);
				homeImage = (ImageView) itemView.findViewById(R.id.imgHome);
				awayImage = (ImageView) itemView.findViewById(R.id.imgAway);
				homeText = (TextView) itemView.findViewById(R.id.textHome);
				awayText = (TextView) itemView.findViewById(R.id.textAway);
				scoreText = (TextView) itemView.findViewById(R.id.textScore);
				timeText = (TextView) itemView.findViewById(R.id.textTime);
			}

			/**
			 * Two recognized network names, matched case-insensitively, get their own logos; any
			 * other value, or missing tv info, gets a generic television icon. A non-empty link
			 * makes the icon open it with an ACTION_VIEW intent.
			 */
			private void bindTvIcon(JSONObject tv) {
				try {
					if (tv == null || tv.length() == 0) {
						tvIcon.setImageResource(R.drawable.television);
						return;
					}
					String network = tv.getString("network");
					if (network.equalsIgnoreCase("sky"))
						tvIcon.setImageResource(R.drawable.sky_logo);
					else if (network.equalsIgnoreCase("dazn"))
						tvIcon.setImageResource(R.drawable.dazn_logo);
					else
						tvIcon.setImageResource(R.drawable.television);
					String link = tv.optString("link", "");
					if (link.isEmpty())
						return;
					tvIcon.setClickable(true);
					tvIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
							startActivity(launchIntent);
						}
					});
				} catch (Exception ignored) {
				}
			}

			/**
			 * Maps the "FT" and "HT" codes to Italian labels and shows any other value unchanged;
			 * an empty value keeps the cleared text.
			 */
			private void bindTime(String time) {
				try {
					if (time == null || time.isEmpty())
						return;
					if (time.equalsIgnoreCase("FT"))
						timeText.setText("FINITA");
					else if (time.equalsIgnoreCase("HT"))
						timeText.setText("INTERVALLO");
					else
						timeText.setText(time);
				} catch (Exception ignored) {
				}
			}

			/**
			 * Holders are recycled, so every field, including the icon's click listener, is reset
			 * before binding.
			 */
			private void clearContent() {
				try {
					dateText.setText("");
					homeText.setText("");
					awayText.setText("");
					scoreText.setText("");
					timeText.setText("");
					tvIcon.setImageDrawable(null);
					tvIcon.setClickable(false);
					tvIcon.setOnClickListener(null);
					homeImage.setImageDrawable(null);
					awayImage.setImageDrawable(null);
				} catch (Exception ignored) {
				}
			}

			/**
			 * tv and time are read with getJSONObject and getString, so a match missing either key
			 * throws, and the rest of the card stays cleared. Team labels use the first three
			 * letters of each name, and scores default to "0", giving "0 - 0".
			 */
			public void bind(JSONObject matchObj) {
				try {
					clearContent();
					if (matchObj == null || matchObj.length() == 0)
						return;
					dateText.setText(matchObj.optString("date", ""));
					JSONObject tv = matchObj.getJSONObject("tv");
					bindTvIcon(tv);
					bindTime(matchObj.getString("time"));
					String homeName = matchObj.optString("home_name", "");
					if (!homeName.isEmpty()) {
						homeText.setText(homeName.substring(0, 3).toUpperCase());
						MyApplication.loadTeamLogo(homeImage, homeName);
					}
					String awayName = matchObj.optString("away_name", "");
					if (!awayName.isEmpty()) {
						awayText.setText(awayName.substring(0, 3).toUpperCase());
						MyApplication.loadTeamLogo(awayImage, awayName);
					}
					String homeScore = matchObj.optString("home_score", "0");
					String awayScore = matchObj.optString("away_score", "0");
					String score = String.format(Locale.getDefault(), "%s - %s", homeScore, awayScore);
					scoreText.setText(score);
				} catch (Exception ignored) {
				}
			}
		}

		public class HeaderViewHolder extends RecyclerView.ViewHolder {
			private TextView titleText = null;

			public HeaderViewHolder(View itemView) {
				super(itemView);
				titleText = (TextView) itemView.findViewById(R.id.textTitle);
			}

			private void clearTitle() {
				try {
					titleText.setText("");
				} catch (Exception ignored) {
				}
			}

			public void bind(String title) {
				try {
					clearTitle();
					titleText.setText(title);
				} catch (Exception ignored) {
				}
			}
		}

		/**
		 * One row pairing a home and an away player, each side with name, photo, role badge, entry
		 * or exit text, event icons and up to three mark options.
		 */
		public class PlayerViewHolder extends RecyclerView.ViewHolder {
			private RelativeLayout layoutHome = null;
			private RelativeLayout layoutAway = null;
			private TextView textPlayerHome = null;
			private TextView textPlayerAway = null;
			private CircleImageView imageHome = null;
			private CircleImageView imageAway = null;
			private TextView roleHome = null;
			private TextView roleAway = null;
			private TextView starterHome = null;
			private TextView starterAway = null;
			private LinearLayout eventsHome = null;
			private LinearLayout eventsAway = null;
			private LiveUserRatingOptionView optionHome1 = null;
			private LiveUserRatingOptionView optionHome2 = null;
			private LiveUserRatingOptionView optionHome3 = null;
			private LiveUserRatingOptionView optionAway1 = null;
			private LiveUserRatingOptionView optionAway2 = null;
			private LiveUserRatingOptionView optionAway3 = null;

			public PlayerViewHolder(View itemView) {
				super(itemView);
				layoutHome = (RelativeLayout) itemView.findViewById(R.id.layoutHome);
				layoutAway = (RelativeLayout) itemView.findViewById(R.id.layoutAway);
				textPlayerHome = (TextView) itemView.findViewById(R.id.textPlayerHome);
				textPlayerAway = (TextView) itemView.findViewById(R.id.textPlayerAway);
				imageHome = (CircleImageView) itemView.findViewById(R.id.playerImageHome);
				imageAway = (CircleImageView) itemView.findViewById(R.id.playerImageAway);
				roleHome = (TextView) itemView.findViewById(R.id.labelRoleHome);
				roleAway = (TextView) itemView.findViewById(R.id.labelRoleAway);
				starterHome = (TextView) itemView.findViewById(R.id.textTitolareHome);
				starterAway = (TextView) itemView.findViewById(R.id.textTitolareAway);
				eventsHome = (LinearLayout) itemView.findViewById(R.id.layoutEventsHome);
				eventsAway = (LinearLayout) itemView.findViewById(R.id.layoutEventsAway);
				optionHome1 = (LiveUserRatingOptionView) itemView.findViewById(R.id.userRatingOptionViewHome1);
				optionHome2 = (LiveUserRatingOptionView) itemView.findViewById(R.id.userRatingOptionViewHome2);
				optionHome3 = (LiveUserRatingOptionView) itemView.findViewById(R.id.userRatingOptionViewHome3);
				optionAway1 = (LiveUserRatingOptionView) itemView.findViewById(R.id.userRatingOptionViewAway1);
				optionAway2 = (LiveUserRatingOptionView) itemView.findViewById(R.id.userRatingOptionViewAway2);
				optionAway3 = (LiveUserRatingOptionView) itemView.findViewById(R.id.userRatingOptionViewAway3);
			}

			/**
			 * Share of a player's votes that went to one option, truncated: 7 of 30 is 23.33,
			 * returned as 23. A zero or negative count or total returns 0, which also avoids
			 * dividing by zero.
			 */
			private int calculatePercent(int votes, int total) {
				if (votes <= 0 || total <= 0)
					return 0;
				double votePercent = (double) votes / (double) total * 100.0d;
				return (int) votePercent;
			}

			/**
			 * Draws one 16dp square icon per event, with a 4dp gap on the right for home and on
			 * the left for away; at density 3.0 that is 48px icons with 12px gaps. Events without
			 * a type are skipped, and "SIN" and "SOUT" lose their first letter so they load the
			 * "IN" and "OUT" icons.
			 */
			private void addEventIcons(LinearLayout eventsLayout, JSONArray events, boolean isHome) {
				try {
					eventsLayout.removeAllViews();
					if (events == null || events.length() == 0)
						return;
					float density = getResources().getDisplayMetrics().density;
					int size = (int) (16 * density);
					int margin = (int) (4 * density);
					for (int i = 0; i < events.length(); i++) {
						JSONObject event = events.getJSONObject(i);
						if (event == null || event.length() == 0 || event.isNull("type") || event.optString("type", "").isEmpty())
							continue;
						String type = event.getString("type");
						if (type.equalsIgnoreCase("SIN") || type.equalsIgnoreCase("SOUT"))
							type = type.substring(1);
						ImageView icon = new ImageView(LiveUserRatingActivity.this);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
						if (isHome)
							params.setMargins(0, 0, margin, 0);
						else
							params.setMargins(margin, 0, 0, 0);
						icon.setLayoutParams(params);
						MyApplication.loadEventIcon(icon, type);
						eventsLayout.addView(icon);
					}
				} catch (Exception ignored) {
				}
			}

			/**
			 * Hiding the options and removing their listeners matters because a later
			 * non-selectable bind only adds listeners and never removes them, so a stale one could
			 * cast a mark for a different player.
			 */
			private void clearViews() {
				try {
					textPlayerHome.setText("");
					textPlayerAway.setText("");
					roleHome.setText("");
					roleAway.setText("");
					roleHome.setVisibility(View.INVISIBLE);
					roleAway.setVisibility(View.INVISIBLE);
					imageHome.setImageResource(R.drawable.player);
					imageHome.setBorderColor(ContextCompat.getColor(LiveUserRatingActivity.this, R.color.palegray2));
					imageAway.setImageResource(R.drawable.player);
					imageAway.setBorderColor(ContextCompat.getColor(LiveUserRatingActivity.this, R.color.palegray2));
					starterHome.setText("");
					starterAway.setText("");
					eventsHome.removeAllViews();
					eventsAway.removeAllViews();

					optionHome1.setVisibility(View.INVISIBLE);
					optionHome2.setVisibility(View.INVISIBLE);
					optionHome3.setVisibility(View.INVISIBLE);
					optionAway1.setVisibility(View.INVISIBLE);
					optionAway2.setVisibility(View.INVISIBLE);
					optionAway3.setVisibility(View.INVISIBLE);

					optionHome1.setClickable(false);
					optionHome1.setOnClickListener(null);
					optionHome2.setClickable(false);
					optionHome2.setOnClickListener(null);
					optionHome3.setClickable(false);
					optionHome3.setOnClickListener(null);
					optionAway1.setClickable(false);
					optionAway1.setOnClickListener(null);
					optionAway2.setClickable(false);
					optionAway2.setOnClickListener(null);
					optionAway3.setClickable(false);
					optionAway3.setOnClickListener(null);
				} catch (Exception ignored) {
				}
			}

			private void bindHome(JSONObject player) {
				if (player == null || player.length() == 0) {
					layoutHome.setVisibility(View.INVISIBLE);
					return;
				}
				try {
					String playerName = player.optString("player", "");
					String role = player.optString("role", "");
					if (!playerName.isEmpty()) {
						textPlayerHome.setText(playerName);
						MyApplication.loadPlayerImage(imageHome, playerName, null, false);
					}
					if (!role.isEmpty()) {
						roleHome.setText(role);
						int roleColor = MyApplication.getRoleColor(role);
						imageHome.setBorderColor(ContextCompat.getColor(LiveUserRatingActivity.this, roleColor));
						roleHome.setBackgroundResource(MyApplication.getRoleBadgeBackground(role));
						roleHome.setVisibility(View.VISIBLE);
					}
					// An exit minute beats an entry minute, which beats starting: in 60 and out 80
					// gives "USCITO AL 80'". With none of them set, the text stays cleared.
					int outMinutes = player.optInt("out", 0);
					int inMinutes = player.optInt("in", 0);
					boolean started = player.optBoolean("started", false);
					if (outMinutes > 0)
						starterHome.setText(String.format(Locale.getDefault(), "USCITO AL %d'", outMinutes));
					else if (inMinutes > 0)
						starterHome.setText(String.format(Locale.getDefault(), "IN CAMPO DAL %d'", inMinutes));
					else if (started)
						starterHome.setText("IN CAMPO DAL 1'");

					// getJSONArray throws when events is missing, which skips the mark options;
					// the finally block still shows this side.
					addEventIcons(eventsHome, player.getJSONArray("events"), true);

					int votes = player.optInt("votes", 0);
					Double myVote = null;
					if (!player.isNull("myvote"))
						myVote = player.getDouble("myvote");

					// While voting is open, a user who has voted sees results only if they are
					// unlocked, and a user who has not voted can select. Otherwise neither is
					// allowed. A closed vote then overrides everything: results are always shown
					// and selection is off.
					boolean selectable;
					boolean showResults;
					if (ratings.isVoting && ratings.hasVoted) {
						showResults = isRewardUnlocked();
						selectable = false;
					} else if (ratings.isVoting && !ratings.hasVoted) {
						selectable = true;
						showResults = false;
					} else {
						showResults = false;
						selectable = false;
					}

					if (ratings.votingClosed) {
						showResults = true;
						selectable = false;
					}

					// Only the first three options are bound and any more are ignored; with no
					// options the side shows without them.
					JSONArray options = player.optJSONArray("options");
					if (options == null || options.length() == 0)
						return;
					for (int i = 0; i < options.length(); i++) {
						double mark = options.getJSONObject(i).optDouble("mark", 0);
						int percent = calculatePercent(options.getJSONObject(i).optInt("votes", 0), votes);
						// An option is marked when its mark equals the user's saved vote exactly,
						// compared as doubles.
						boolean selected = (myVote != null && myVote.doubleValue() == mark);
						if (i == 0) {
							optionHome1.bind(mark, selectable, percent, selected, showResults);
							if (selectable) {
								optionHome1.setClickable(true);
								optionHome1.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											// Selection is set here directly because castVote does
											// not rebind the list.
											optionHome1.setSelected(true);
											optionHome2.setSelected(false);
											optionHome3.setSelected(false);
											castVote(playerName, mark);
										} catch (Exception ignored) {
										}
									}
								});
							}
							optionHome1.setVisibility(View.VISIBLE);
						} else if (i == 1) {
							optionHome2.bind(mark, selectable, percent, selected, showResults);
							if (selectable) {
								optionHome2.setClickable(true);
								optionHome2.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											optionHome1.setSelected(false);
											optionHome2.setSelected(true);
											optionHome3.setSelected(false);
											castVote(playerName, mark);
										} catch (Exception ignored) {
										}
									}
								});
							}
							optionHome2.setVisibility(View.VISIBLE);
						} else if (i == 2) {
							optionHome3.bind(mark, selectable, percent, selected, showResults);
							if (selectable) {
								optionHome3.setClickable(true);
								optionHome3.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											optionHome1.setSelected(false);
											optionHome2.setSelected(false);
											optionHome3.setSelected(true);
											castVote(playerName, mark);
										} catch (Exception ignored) {
										}
									}
								});
							}
							optionHome3.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception ignored) {
				} finally {
					// The side is shown even if binding failed midway, so a partly filled side
					// stays visible.
					layoutHome.setVisibility(View.VISIBLE);
				}
			}

			/**
			 * Mirrors bindHome for the away side, with the away views and the same voting and
			 * results rules.
			 */
			private void bindAway(JSONObject player) {
				if (player == null || player.length() == 0) {
					layoutAway.setVisibility(View.INVISIBLE);
					return;
				}
				try {
					String playerName = player.optString("player", "");
					String role = player.optString("role", "");
					if (!playerName.isEmpty()) {
						textPlayerAway.setText(playerName);
						MyApplication.loadPlayerImage(imageAway, playerName, null, false);
					}
					if (!role.isEmpty()) {
						roleAway.setText(role);
						int roleColor = MyApplication.getRoleColor(role);
						imageAway.setBorderColor(ContextCompat.getColor(LiveUserRatingActivity.this, roleColor));
						roleAway.setBackgroundResource(MyApplication.getRoleBadgeBackground(role));
						roleAway.setVisibility(View.VISIBLE);
					}
					int outMinutes = player.optInt("out", 0);
					int inMinutes = player.optInt("in", 0);
					boolean started = player.optBoolean("started", false);
					if (outMinutes > 0)
						starterAway.setText(String.format(Locale.getDefault(), "USCITO AL %d'", outMinutes));
					else if (inMinutes > 0)
						starterAway.setText(String.format(Locale.getDefault(), "IN CAMPO DAL %d'", inMinutes));
					else if (started)
						starterAway.setText("IN CAMPO DAL 1'");

					addEventIcons(eventsAway, player.getJSONArray("events"), false);

					int votes = player.optInt("votes", 0);
					Double myVote = null;
					if (!player.isNull("myvote"))
						myVote = player.getDouble("myvote");

					boolean selectable;
					boolean showResults;
					if (ratings.isVoting && ratings.hasVoted) {
						showResults = isRewardUnlocked();
						selectable = false;
					} else if (ratings.isVoting && !ratings.hasVoted) {
						selectable = true;
						showResults = false;
					} else {
						showResults = false;
						selectable = false;
					}

					if (ratings.votingClosed) {
						showResults = true;
						selectable = false;
					}

					JSONArray options = player.optJSONArray("options");
					if (options == null || options.length() == 0)
						return;
					for (int i = 0; i < options.length(); i++) {
						double mark = options.getJSONObject(i).optDouble("mark", 0);
						int percent = calculatePercent(options.getJSONObject(i).optInt("votes", 0), votes);
						boolean selected = (myVote != null && myVote.doubleValue() == mark);
						if (i == 0) {
							optionAway1.bind(mark, selectable, percent, selected, showResults);
							if (selectable) {
								optionAway1.setClickable(true);
								optionAway1.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											optionAway1.setSelected(true);
											optionAway2.setSelected(false);
											optionAway3.setSelected(false);
											castVote(playerName, mark);
										} catch (Exception ignored) {
										}
									}
								});
							}
							optionAway1.setVisibility(View.VISIBLE);
						} else if (i == 1) {
							optionAway2.bind(mark, selectable, percent, selected, showResults);
							if (selectable) {
								optionAway2.setClickable(true);
								optionAway2.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											optionAway1.setSelected(false);
											optionAway2.setSelected(true);
											optionAway3.setSelected(false);
											castVote(playerName, mark);
										} catch (Exception ignored) {
										}
									}
								});
							}
							optionAway2.setVisibility(View.VISIBLE);
						} else if (i == 2) {
							optionAway3.bind(mark, selectable, percent, selected, showResults);
							if (selectable) {
								optionAway3.setClickable(true);
								optionAway3.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											optionAway1.setSelected(false);
											optionAway2.setSelected(false);
											optionAway3.setSelected(true);
											castVote(playerName, mark);
										} catch (Exception ignored) {
										}
									}
								});
							}
							optionAway3.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception ignored) {
				} finally {
					layoutAway.setVisibility(View.VISIBLE);
				}
			}

			/**
			 * Clears the recycled row before binding each side; a null or empty player hides only
			 * that side.
			 */
			public void bind(JSONObject playerHome, JSONObject playerAway) {
				try {
					clearViews();
					bindHome(playerHome);
					bindAway(playerAway);
				} catch (Exception ignored) {
				}
			}
		}

		@Override
		public int getItemCount() {
			return itemCount;
		}

		/**
		 * Position 1 is the starters header before any bench test runs; with no bench built,
		 * subsStartIndex is -1 and every later position is a starter row.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == 0)
				return viewTypeMatch;
			if (position == 1)
				return viewTypeStarterHeader;
			if (subsStartIndex > 0 && position == subsStartIndex)
				return viewTypeSubHeader;
			if (subsStartIndex > 0 && position > subsStartIndex)
				return viewTypeSubRating;
			return viewTypeRating;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			try {
				int type = getItemViewType(position);
				if (type == viewTypeMatch) {
					MatchViewHolder matchHolder = (MatchViewHolder) holder;
					matchHolder.bind(match);
				} else if (type == viewTypeStarterHeader) {
					HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
					headerHolder.bind("TITOLARI");
				} else if (type == viewTypeSubHeader) {
					HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
					headerHolder.bind("SUBENTRATI");
				} else if (type == viewTypeRating) {
					int index = playerIndex(position);
					JSONObject playerHome = homeStarters.get(index);
					JSONObject playerAway = awayStarters.get(index);
					PlayerViewHolder playerHolder = (PlayerViewHolder) holder;
					playerHolder.bind(playerHome, playerAway);
				} else if (type == viewTypeSubRating) {
					int index = subIndex(position);
					JSONObject playerHome = homeSubs.get(index);
					JSONObject playerAway = awaySubs.get(index);
					PlayerViewHolder playerHolder = (PlayerViewHolder) holder;
					playerHolder.bind(playerHome, playerAway);
				}
			} catch (Exception ignored) {
			}
		}

		/**
		 * Starter and bench rows share the players layout, and both headers share one header
		 * layout; only the bound data differs.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			try {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				RecyclerView.ViewHolder holder = null;
				if (viewType == viewTypeMatch) {
					View view = inflater.inflate(R.layout.live_user_rating_match_view, parent, false);
					holder = new MatchViewHolder(view);
				} else if (viewType == viewTypeStarterHeader) {
					View view = inflater.inflate(R.layout.live_user_rating_header_view, parent, false);
					holder = new HeaderViewHolder(view);
				} else if (viewType == viewTypeSubHeader) {
					View view = inflater.inflate(R.layout.live_user_rating_header_view, parent, false);
					holder = new HeaderViewHolder(view);
				} else if (viewType == viewTypeRating) {
					View view = inflater.inflate(R.layout.live_user_rating_players_view, parent, false);
					holder = new PlayerViewHolder(view);
				} else if (viewType == viewTypeSubRating) {
					View view = inflater.inflate(R.layout.live_user_rating_players_view, parent, false);
					holder = new PlayerViewHolder(view);
				}
				return holder;
			} catch (Exception ignored) {
				return null;
			}
		}

		/**
		 * Rebuilds the lists, then notifies a full change, since the row count and the bench
		 * header position can differ between loads.
		 */
		public void reload() {
			buildLists();
			notifyDataSetChanged();
		}
	}
}
