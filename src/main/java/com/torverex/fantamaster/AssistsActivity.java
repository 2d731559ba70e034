/*
 * Shows a list of match results, each with its goals and assist rulings, plus one ad row. onCreate
 * fills the shared assists list from a cached JSON copy when one exists and then from the network;
 * networkLoaded stops a late cache read from overwriting newer network data, and each parsed
 * network response is written back under the same cache key. Both load paths insert one null entry
 * that the adapter draws as an ad row. The adapter inflates either a match cell with one sub-row
 * per goal or an ad box holding an activity-wide MAX MREC view or an AdMob banner, and onDestroy
 * releases the MREC.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.amazon.admob_adapter.APSAdMobCustomBannerEvent;
import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.makeramen.roundedimageview.RoundedImageView;

import cache.CacheManager;
import cache.CacheReadCallback;
import cache.CacheWriteCallback;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistsActivity extends MyBaseActivity {
    /**
     * Shown once in onCreate and dismissed by whichever cache or network callback finishes.
     * Dismissing an already dismissed dialog is harmless, so both paths may call it.
     */
    private Dialog loadingDialog;
    /**
     * The same list instance is handed to the adapter. It holds match objects plus one null ad
     * marker added after each load.
     */
    private List<JSONObject> assists;
    private AssistAdapter assistAdapter;
    /**
     * Read from the response's "day" field and shown with the suffix, for example 12 becomes "12a
     * giornata".
     */
    private String day;
    /**
     * Created lazily by the adapter the first time a MAX ad row is bound, and destroyed in
     * onDestroy.
     */
    private MaxAdView mrecAdView;
    /**
     * Becomes true only after a network response has been parsed and shown; the cache callback
     * checks it and drops its older data.
     */
    private boolean networkLoaded;

    @Override
    public void onBackPressed() {
        // The home menu item routes here as well, so both simply close the screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assists);

        TextView mTitle = findViewById(R.id.assistDay);
        // Set the font
        Typeface font = MyApplication.getTypeface("AkrobatBold");
        mTitle.setTypeface(font);

        assists = new ArrayList<>();
        // Because the adapter wraps the assists list itself, the load callbacks can clear and
        // refill it and then call notifyDataSetChanged.
        assistAdapter = new AssistAdapter(this, R.layout.assist_cell, assists);

        ListView listView = findViewById(R.id.assistList);
        listView.setAdapter(assistAdapter);

        loadingDialog = ProgressDialogs.show(this, "Assist", "Caricamento in corso...", true, false);

        try {
            // try caching solution
            if(CacheManager.contains("assists")) {
                Log.d("Assist", "Found cached assists");
                CacheManager.getAsync("assists", String.class, new CacheReadCallback<String>() {
                    @Override
                    public void onSuccess(String cached) {
                        // If the network data has already arrived, the cached copy is older and is
                        // ignored. The dialog was already dismissed by the network path.
                        if (networkLoaded) {
                            return;
                        }
                        try {
                            // The cached string is a whole earlier network response, so it is
                            // parsed with the same "assists" and "day" fields.
                            JSONObject dataToCache = new JSONObject(cached);
                            JSONArray jsonArray = dataToCache.getJSONArray("assists");
                            day = dataToCache.getString("day");

                            // Clearing first keeps repeated loads from stacking duplicate matches
                            // or extra ad markers.
                            assists.clear();
                            for(int i = 0; i < jsonArray.length(); i++) {
                                assists.add(jsonArray.getJSONObject(i));
                            }
                            // The ad marker goes second when there are at least two matches, else
                            // at the end. For example, 3 matches become [m0, null, m1, m2], 1
                            // becomes [m0, null] and 0 becomes [null].
                            if (assists.size() > 1) {
                                assists.add(1, null);
                            } else {
                                assists.add(null);
                            }

                            TextView mTitle = findViewById(R.id.assistDay);
                            mTitle.setText(day+"a giornata");

                            // Notifiy adapter
                            assistAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            Log.e("Assist", "Error parsing cache");
                        }
                        // Dismissed even when parsing failed, so a bad cache entry does not leave
                        // the dialog up.
                        if(loadingDialog!= null) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // On a cache read failure the dialog stays until the network callback
                        // dismisses it.
                        Log.e("Assist", "Error access cache");
                    }
                });
            }
        } catch (Exception e) {
            Log.e("Assist", "Error access cache");
        }

        // Make API call
        ApiClient.getAssists(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, JSONObject response) {
                // The response can arrive after the activity is gone; returning early avoids
                // touching its views and list.
                if(isDestroyed()) return;
                try {
                    JSONArray jsonArray = response.getJSONArray("assists");
                    day = response.getString("day");

                    assists.clear();
                    for(int i = 0; i < jsonArray.length(); i++) {
                        assists.add(jsonArray.getJSONObject(i));
                    }
                    if (assists.size() > 1) {
                        assists.add(1, null);
                    } else {
                        assists.add(null);
                    }

                    TextView mTitle = findViewById(R.id.assistDay);
                    mTitle.setText(day+"a giornata");

                    // Notifiy adapter
                    assistAdapter.notifyDataSetChanged();
                    // Set only after a successful parse. After a parse error it stays false, so a
                    // cache read that finishes later can still fill the list.
                    networkLoaded = true;

                    /* CACHE LOGIC */
                    CacheManager.putAsync("assists",response.toString(), new CacheWriteCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d("Assist", "Cached assist");
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            Log.d("Assist", "Failed caching assist: "+exception.getMessage());
                        }
                    });
                } catch (JSONException e) {
                    Log.e("Assist", "Error parsing response");
                }
                // Dismissed whether or not parsing succeeded.
                if(loadingDialog!= null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if(isDestroyed()) return;
                if(loadingDialog!= null) {
                    loadingDialog.dismiss();
                }
                ToastUtils.error(AssistsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int code, Header[] headers, String responseString, Throwable throwable) {
                if(isDestroyed()) return;
                if(loadingDialog!= null) {
                    loadingDialog.dismiss();
                }
                ToastUtils.error(AssistsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }
        });
        // Any exception from the interstitial call is ignored so it cannot abort onCreate.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Assists");
    }

    @Override
    protected void onDestroy() {
        // Destroys the activity-wide MREC and clears the field so no ad row refers to it
        // afterwards.
        if (mrecAdView != null) {
            mrecAdView.destroy();
            mrecAdView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.assists, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_info) {
            // The legend sheet opens peeking at 234dp, converted to pixels for the layout.
            BottomSheetLayout legendSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            legendSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(234));
            // Inflated with attachToRoot false because showWithSheetView adds it to the sheet.
            View v = LayoutInflater.from(this).inflate(R.layout.assist_legend, legendSheet, false);
            v.findViewById(R.id.assistInfoLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // startActivity throws when no app can handle the view intent; the error toast
                    // covers that case.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.sportsapp.example/guide-leghe-fantacalcio/fonte-assist/")));
                    } catch (Exception e) {
                        ToastUtils.error(AssistsActivity.this, "Errore nell'apertura dell'url").show();
                    }
                }
            });
            legendSheet.showWithSheetView(v);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws two row types: 0 for a match and 1 for the null ad marker.
     */
    private class AssistAdapter extends ArrayAdapter<JSONObject> {

        public AssistAdapter(Context context, int viewResourceId, List<JSONObject> items) {
            super(context, viewResourceId, items);
        }

        @Override
        public int getItemViewType(int position) {
            // Reads the outer assists list, which is the same list the adapter wraps, so positions
            // match.
            JSONObject assist = assists.get(position);
            if(assist == null) {
                return 1;
            }
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // With getViewTypeCount returning 2, a recycled view passed in belongs to the same
            // type, so a match row reuses a match cell and an ad row reuses an ad box.
            int type = getItemViewType(position);
            if(type == 0) {
                if (view == null) {
                    LayoutInflater viewInflater = (LayoutInflater) getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    view = viewInflater.inflate(R.layout.assist_cell, parent, false);
                }
                JSONObject currentAssist = assists.get(position);

                ImageView homeTeamImageView = view.findViewById(R.id.homeTeamImage);
                ImageView awayTeamImageView = view.findViewById(R.id.awayTeamImage);
                TextView homeName = view.findViewById(R.id.homeTeamName);
                TextView awayName = view.findViewById(R.id.awayTeamName);
                TextView score = view.findViewById(R.id.scoreLabel);
                // optString returns an empty string for missing fields, so scores 2 and 1 show
                // "2-1" and missing scores show "-".
                score.setText(String.format("%s-%s", currentAssist.optString("home_score"), currentAssist.optString("away_score")));
                String homeTeamName = currentAssist.optString("home");
                String awayTeamName = currentAssist.optString("away");
                // Names are cut to three upper-case letters, for example "Juventus" becomes "JUV";
                // shorter names are only upper-cased, so "Ac" becomes "AC".
                homeName.setText(homeTeamName.length() > 3 ? homeTeamName.substring(0,3).toUpperCase() : homeTeamName.toUpperCase());
                awayName.setText(awayTeamName.length() > 3 ? awayTeamName.substring(0,3).toUpperCase() : awayTeamName.toUpperCase());
                MyApplication.loadTeamLogo(homeTeamImageView, homeTeamName);
                MyApplication.loadTeamLogo(awayTeamImageView, awayTeamName);

                LinearLayout container = view.findViewById(R.id.playersContainer);

                // A recycled cell still holds the previous match's goal rows, which must go before
                // new ones are added.
                if(container.getChildCount() > 0) {
                    container.removeAllViews();
                }

                JSONArray goals = currentAssist.optJSONArray("goals");
                // If at least one goal
                if(goals != null && goals.length() > 0) {
                    // Loop over all goals
                    for(int i = 0; i < goals.length(); i++) {
                        JSONObject goal = goals.optJSONObject(i);
                        // Skip missing or empty goals
                        if(goal == null || goal.length() == 0) {
                            continue;
                        }

                        // Create new view
                        View cell = LayoutInflater.from(AssistsActivity.this).inflate(R.layout.assist_cell_item, container, false);
                        RoundedImageView playerImageView = cell.findViewById(R.id.playerImage);
                        ImageView playerTeamImageView = cell.findViewById(R.id.playerTeamImage);
                        TextView playerNameLabel = cell.findViewById(R.id.playerName);
                        ImageView playerEventImageView = cell.findViewById(R.id.playerEventImage);
                        TextView assistmanLabel = cell.findViewById(R.id.playerAssistLabel);
                        RoundedImageView fmBackground = cell.findViewById(R.id.fmAssistBackground);
                        RoundedImageView clBackground = cell.findViewById(R.id.clAssistBackground);
                        TextView fmAssistLabel = cell.findViewById(R.id.fmAssistLabel);
                        TextView clAssistLabel = cell.findViewById(R.id.clAssistLabel);

                        playerNameLabel.setText(goal.optString("scorer"));
                        MyApplication.loadPlayerImage(playerImageView, goal.optString("scorer"), null, false);
                        MyApplication.loadTeamLogo(playerTeamImageView, goal.optString("team"));

                        // isNull is true both for a missing key and for a JSON null, and both show
                        // the "Nessun assistman" text.
                        if(goal.isNull("assistman")) {
                            assistmanLabel.setText("Nessun assistman");
                        } else {
                            assistmanLabel.setText(goal.optString("assistman"));
                        }

                        // "PEN" and "OG" get their own icons. Any other value, including a missing
                        // type read as "", gets the plain goal icon.
                        switch(goal.optString("type")) {
                            case "PEN":
                                playerEventImageView.setImageResource(R.drawable.penalty);
                                break;
                            case "OG":
                                playerEventImageView.setImageResource(R.drawable.owngoal);
                                break;
                            default:
                                playerEventImageView.setImageResource(R.drawable.goal);
                                break;
                        }

                        // Three states for the first source: no sources or no entry gives bluegrey
                        // on white, valid true gives green, anything else gives red. getJSONObject
                        // and getBoolean throw on a wrong type or a missing "valid"; the catch
                        // leaves the freshly inflated badge with its layout defaults.
                        try {
                            if(goal.isNull("sources") || goal.getJSONObject("sources").isNull("fantamaster")) {
                                int color = ContextCompat.getColor(AssistsActivity.this, R.color.bluegrey);
                                fmBackground.setBorderColor(color);
                                fmBackground.setBackgroundColor(Color.WHITE);
                                fmAssistLabel.setTextColor(color);
                            } else if(goal.getJSONObject("sources").getJSONObject("fantamaster").getBoolean("valid")) {
                                int color = ContextCompat.getColor(AssistsActivity.this, R.color.emeraldgreen);
                                fmBackground.setBorderColor(color);
                                fmBackground.setBackgroundColor(ContextCompat.getColor(AssistsActivity.this, R.color.transparentemeraldgreen));
                                fmAssistLabel.setTextColor(color);
                            } else {
                                int color = ContextCompat.getColor(AssistsActivity.this, R.color.red);
                                fmBackground.setBorderColor(color);
                                fmBackground.setBackgroundColor(ContextCompat.getColor(AssistsActivity.this, R.color.transparentred));
                                fmAssistLabel.setTextColor(color);
                            }
                        } catch (Exception ignored) {}

                        // Same three-state rule for the second source, in its own try block so a
                        // failure on one badge does not skip the other.
                        try {
                            if(goal.isNull("sources") || goal.getJSONObject("sources").isNull("fantagazzetta")) {
                                int color = ContextCompat.getColor(AssistsActivity.this, R.color.bluegrey);
                                clBackground.setBorderColor(color);
                                clBackground.setBackgroundColor(Color.WHITE);
                                clAssistLabel.setTextColor(color);
                            } else if(goal.getJSONObject("sources").getJSONObject("fantagazzetta").getBoolean("valid")) {
                                int color = ContextCompat.getColor(AssistsActivity.this, R.color.emeraldgreen);
                                clBackground.setBorderColor(color);
                                clBackground.setBackgroundColor(ContextCompat.getColor(AssistsActivity.this, R.color.transparentemeraldgreen));
                                clAssistLabel.setTextColor(color);
                            } else {
                                int color = ContextCompat.getColor(AssistsActivity.this, R.color.red);
                                clBackground.setBorderColor(color);
                                clBackground.setBackgroundColor(ContextCompat.getColor(AssistsActivity.this, R.color.transparentred));
                                clAssistLabel.setTextColor(color);
                            }
                        } catch (Exception ignored) {}

                        container.addView(cell);
                    }
                } else {
                    View cell = LayoutInflater.from(AssistsActivity.this).inflate(R.layout.no_assist, container, false);
                    container.addView(cell);
                }

                LinearLayout article = view.findViewById(R.id.articleLayout);
                TextView articleLabel = view.findViewById(R.id.articleLabel);
                ImageView articleIcon = view.findViewById(R.id.articleIcon);

                // A missing or null article greys out the link and makes a tap show a "not
                // available" toast.
                if(currentAssist.isNull("article")) {
                    articleLabel.setTextColor(ContextCompat.getColor(AssistsActivity.this, R.color.bluegrey));
                    articleIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(AssistsActivity.this, R.color.bluegrey)));
                    article.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.info(AssistsActivity.this, "Analisi assist non disponibile").show();
                        }
                    });
                } else {
                    articleLabel.setTextColor(ContextCompat.getColor(AssistsActivity.this, R.color.darkfmblue));
                    articleIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(AssistsActivity.this, R.color.darkfmblue)));
                    // Captured for the click listener. If "api_url" or "url" is missing, getString
                    // throws on tap and the error toast is shown instead of opening the news
                    // screen.
                    JSONObject articleJson = currentAssist.optJSONObject("article");
                    article.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intentNews = new Intent(AssistsActivity.this, FantaNewsNativeActivity.class);
                                intentNews.putExtra("url", articleJson.getString("api_url"));
                                intentNews.putExtra("contentUrl", articleJson.getString("url"));
                                startActivity(intentNews);
                            } catch (Exception e) {
                                ToastUtils.error(AssistsActivity.this,"Errore nell'apertura dell'articolo").show();
                            }
                        }
                    });
                }
            } else {
                // Ads are hidden when the app reports the remove-ads feature.
                boolean showAds = !MyApplication.hasFeature("remove_ads_2025");
                // Ads are requested only when the box is freshly inflated; a recycled box keeps
                // its already loaded ad without a new request.
                boolean isNewView;
                // Check if already present
                if (view == null) {
                    // Box ad not already present
                    LayoutInflater viewInflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = viewInflater.inflate(R.layout.assists_box_ad, parent, false);
                    isNewView = true;
                } else {
                    isNewView = false;
                }

                LinearLayout parentView = view.findViewById(R.id.boxParentView);
                AdView adView = view.findViewById(R.id.boxAdView);
                // The network is chosen from the app setting on each bind, so the box shows either
                // the MREC or the AdMob banner.
                if (MyApplication.isApplovinBoxEnabled()) {
                    adView.setVisibility(View.GONE);
                    // mrecAdView is one activity-wide view, created once and added to the ad row in
                    // which it is first created.
                    if (mrecAdView == null) {
                        mrecAdView = new MaxAdView("YOUR_MAX_AD_UNIT_ID", MaxAdFormat.MREC, AssistsActivity.this);
                        mrecAdView.setLocalExtraParameter("google_content_url", "https://www.sportsapp.example/assist-fantacalcio-live/");
                        mrecAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        mrecAdView.setBackgroundColor(ContextCompat.getColor(AssistsActivity.this, R.color.white));
                        parentView.addView(mrecAdView);
                    }
                    // Visibility is reset on every bind so it follows the current showAds value,
                    // even when the view was created earlier.
                    if (!showAds) {
                        mrecAdView.setVisibility(View.GONE);
                    } else {
                        mrecAdView.setVisibility(View.VISIBLE);
                    }
                    // An Amazon bid for a 300x250 slot is requested first. Both its success and
                    // its failure callbacks then start the MAX load, passing the bid response or
                    // the error as an extra, so the MREC loads either way.
                    if (isNewView && showAds) {
                        String slotId = "YOUR_APS_MREC_SLOT_ID";
                        DTBAdRequest retriever = new DTBAdRequest(MyApplication.getAmazonNetworkInfo());
                        retriever.setSizes(new DTBAdSize(300, 250, slotId));
                        retriever.loadAd(new DTBAdCallback() {
                            @Override
                            public void onFailure(AdError adError) {
                                try {
                                    Log.e("AdError", "Oops banner ad load has failed: " + adError.getMessage());
                                    mrecAdView.setLocalExtraParameter("amazon_ad_error", adError);
                                    mrecAdView.setRevenueListener(AnalyticsHelper.revenueListener);
                                    mrecAdView.loadAd();
                                } catch (Exception ignored) {
                                }
                            }

                            @Override
                            public void onSuccess(DTBAdResponse dtbAdResponse) {
                                try {
                                    mrecAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                                    mrecAdView.setRevenueListener(AnalyticsHelper.revenueListener);
                                    mrecAdView.loadAd();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }
                } else {
                    // Hides an MREC left from an earlier bind on the MAX path so only one ad
                    // shows.
                    if (mrecAdView != null) {
                        mrecAdView.setVisibility(View.GONE);
                    }
                    if (!showAds) {
                        adView.setVisibility(View.GONE);
                    } else {
                        adView.setVisibility(View.VISIBLE);
                    }
                    if (isNewView && showAds) {
                        String slotId = "YOUR_APS_ADMOB_SLOT_ID";
                        // The same 300x250 Amazon bundle is attached both as network extras and as
                        // custom event extras on the AdMob request.
                        Bundle bundle = DTBAdUtil.createAdMobBannerRequestBundle(
                                slotId, 300, 250);
                        adView.loadAd(new AdRequest.Builder()
                                .addNetworkExtrasBundle(APSAdMobCustomEvent.class, bundle)
                                .addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, bundle)
                                .setContentUrl("https://www.sportsapp.example/assist-fantacalcio-live/")
                                .build());
                    }
                }
            }
            return view;
        }


        @Override
        public int getViewTypeCount() {
            // Must match the two values getItemViewType returns, 0 and 1, or view recycling would
            // mix up match cells and ad boxes.
            return 2;
        }
    }

}
