/*
 * Shows the probable lineups for one match, read from a JSON game object passed as an Intent extra
 * together with the list of the other games. A ViewPager with four tabs hosts one
 * ProbabileFragment per tab. The pager adapter builds each fragment from a sub-object of the
 * current game, and the fourth tab also gets a "likely" object that carries per-player
 * probabilities. The static fields currentGame, games, tabLayout and showDetails are shared
 * between the activity and its static nested fragment. The prev and next menu items replace
 * currentGame, and the adapter returns POSITION_NONE, so every page is rebuilt for the new game.
 * Each fragment fills a ListView whose header shows date, TV and article, followed by rows chosen
 * by view type.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import me.grantland.widget.AutofitHelper;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProbabileActivity extends MyBaseActivity {

    private ProbabilePagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Static so the static nested fragment can read the selected tab in setUserVisibleHint.
     * onDestroy sets it to null, and the fragment checks for null before using it.
     */
    private static TabLayout tabLayout;

    /**
     * Static so ProbabileFragment can read the match without a reference to the activity. It also
     * keeps its value across activity instances, so onCreate can reuse it when no "game" extra
     * arrives.
     */
    private static JSONObject currentGame;
    /**
     * The match list in Intent order. Prev and next step through it and wrap around at both ends.
     */
    private static List<JSONObject> games;

    /**
     * Detail toggle shared by every fragment instance. A tap on the likely tab flips it, and each
     * list shows the new value when it next redraws its rows.
     */
    private static boolean showDetails = false;
    /**
     * Indexed by tab position, and lowercased to get the sub-object key inside currentGame.
     * Entries 2 and 3 are equal, so sharing from the last tab uses the same lineup key as tab 2.
     */
    private static final String[] sources = new String[]{"Gazzetta", "Corriere", "Sky", "Sky"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_probabile);

        // The game extra is a JSON string. When it is present, each string in the "games" list
        // extra is parsed in order, and that order sets prev/next navigation.
        String game = getIntent().getStringExtra("game");
        try {
            if (game != null) {
                currentGame = new JSONObject(game);
                games = new ArrayList<>();
                for (String otherGame : getIntent().getStringArrayListExtra("games")) {
                   games.add(new JSONObject(otherGame));
                }
            }
            // Without extras the static values left by an earlier instance are used. If there are
            // none, the activity finishes and returns before the pager is set up.
            if (currentGame == null || games == null) {
                finish();
                return;
            }
            // The title is the first three letters of each team name, uppercased. For example,
            // "Alpha" and "Bravo" give "ALP - BRA".
            setTitle(currentGame.getString("home").substring(0, 3).toUpperCase() + " - " + currentGame.getString("away").substring(0, 3).toUpperCase());
        } catch (JSONException e) {
            Log.e("Probabile", "Error parsing the json object");
        }

        // The adapter reads currentGame each time it creates a page, so it needs no data of its
        // own.
        pagerAdapter = new ProbabilePagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Tab labels come from ProbabilePagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Errors from the interstitial call are swallowed so they cannot stop onCreate.
        try {
            ((MyApplication) this.getApplication()).maybeShowInterstitial(this);
        } catch (Exception ex) {
            // ignored
        }
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Probabile");
    }

    /**
     * Inflates the menu holding the share, previous and next items handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_next_prev, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so it does not outlive this activity. Fragments then see
        // null in setUserVisibleHint and skip the hint.
        tabLayout = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Holds the source index for share and the target game index for prev/next.
        int position;
        if (item.getItemId() == R.id.action_share) {
            try {
                // The selected tab is capped at 3 so it stays inside sources. For example, tab 3
                // maps to sources[3], whose lowercased key is the same one tab 2 uses.
                position = Math.min(3, ((TabLayout) findViewById(R.id.tabLayout)).getSelectedTabPosition());
                String home = currentGame.getString("home"), away = currentGame.getString("away");
                // The message is a title line, the home name and home lineup one per line, a blank
                // line, the away name and away lineup, then a fixed footer.
                String message = "Probabili formazioni "+home+" - "+away+" secondo "+sources[position]+"\n\n";
                message += currentGame.getString("home")+"\n";
                // Both lineups come from the sub-object chosen by the source key. If the key or
                // array is missing, a JSONException skips the rest, so no chooser opens and the
                // error is logged.
                JSONArray homeLineup = currentGame.getJSONObject(sources[position].toLowerCase()).getJSONArray("home_lineup");
                for (int i=0; i<homeLineup.length(); i++) {
                    message += homeLineup.getString(i)+"\n";
                }
                message += "\n"+currentGame.getString("away")+"\n";
                JSONArray awayLineup = currentGame.getJSONObject(sources[position].toLowerCase()).getJSONArray("away_lineup");
                for (int i=0; i<awayLineup.length(); i++) {
                    message += awayLineup.getString(i)+"\n";
                }
                message += "\nvia PitchPal Android http://www.pitchpal.example";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                // The chooser lets the user pick a target app. The same text is then handed to
                // MyApplication.copyShareText.
                startActivity(Intent.createChooser(sendIntent, "Condividi"));
                MyApplication.copyShareText(message, ProbabileActivity.this);
            } catch (JSONException e) {
                Log.e("Probabile", "Error sharing");
            }
            // This event is logged even when building the message failed, and the item counts as
            // handled either way.
            AnalyticsHelper.logEvent("SharedProbabile");
            return true;
        }
        else if (item.getItemId() == R.id.action_prev || item.getItemId() == R.id.action_next) {
            try {
                String home = currentGame.getString("home"), away = currentGame.getString("away");
                // Finds the current game's index in games by matching home and away names
                // case-insensitively. If nothing matches, i ends equal to games.size().
                int i = 0;
                for (JSONObject game: games) {
                    if (game.getString("home").equalsIgnoreCase(home) && game.getString("away").equalsIgnoreCase(away)) {
                        break;
                    }
                    i++;
                }
                // With no match nothing changes, but the item is still reported as handled.
                if (i < games.size()) {
                    if (item.getItemId() == R.id.action_prev) {
                        // Wraps at both ends. With 5 games, prev from index 0 gives 4, and next
                        // from index 4 gives 0.
                        position = i > 0 ? i-1 : games.size()-1;
                    } else {
                        position = i < games.size() - 1 ? i + 1 : 0;
                    }
                    currentGame = games.get(position);
                    setTitle(currentGame.getString("home").substring(0, 3).toUpperCase()+" - "+currentGame.getString("away").substring(0, 3).toUpperCase());
                    // Because getItemPosition returns POSITION_NONE, this discards every page and
                    // recreates each one from the new currentGame.
                    pagerAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                // Any missing name key stops the navigation, and the exception is only logged.
                Log.e("LiveGame", "Error parsing JSON " + e.getMessage());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a fresh fragment for each tab from the current state of the static currentGame. A
     * fragment only sees a new game after the adapter is notified.
     */
    public class ProbabilePagerAdapter extends FragmentStatePagerAdapter {

        public ProbabilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Stays null when the key for this tab is missing. The catch blocks only log.
            JSONObject probInfo = null;
            // Positions 0, 1 and 2 each read their own source sub-object. Position 3 reads the
            // same sub-object as 2 and also gets the "likely" object below.
            switch (i) {
                case 0:
                    try {
                        probInfo = currentGame.getJSONObject("gazzetta");
                    } catch (JSONException e) {
                        Log.e("Probabile", "Error parsing fragment parameter");
                    }
                    break;
                case 1:
                    try {
                        probInfo = currentGame.getJSONObject("corriere");
                    } catch (JSONException e) {
                        Log.e("Probabile", "Error parsing fragment parameter");
                    }
                    break;
                case 2:
                    try {
                        probInfo = currentGame.getJSONObject("sky");
                    } catch (JSONException e) {
                        Log.e("Probabile", "Error parsing fragment parameter");
                    }
                    break;
                case 3:
                    try {
                        probInfo = currentGame.getJSONObject("sky");
                    } catch (JSONException e) {
                        Log.e("Probabile", "Error parsing fragment parameter");
                    }
                    break;
            }

            Fragment fragment = new ProbabileActivity.ProbabileFragment();
            Bundle args = new Bundle();
            // The sub-object travels as a JSON string in the arguments, and the fragment parses it
            // again in onCreateView. This lets the framework recreate the fragment from its
            // Bundle.
            args.putString("probInfo", probInfo.toString());
            // Only the last tab is marked as likely. That flag decides the row layout, the counts
            // and the colors in PlayerAdapter.
            args.putBoolean("isLikely", i == 3);
            if (i == 3) {
                try {
                    // Only the likely tab gets this object. If it is missing, the failure is
                    // logged and the argument is left out.
                    args.putString("likely", currentGame.getJSONObject("likely").toString());
                } catch (JSONException e) {
                    Log.e("Probabile", "Error parsing fragment parameter likely");
                }
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Milano";
                case 1:
                    return "Roma";
                case 2:
                    return "Sky";
                case 3:
                    return "FM";
            }
            return null;
        }

        @Override
        public int getCount() {
            // Always four pages, one per entry in sources.
            return 4;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes notifyDataSetChanged drop and recreate all pages instead of keeping cached
            // fragments. Prev/next relies on this to show the new game.
            return POSITION_NONE;
        }
    }

    /**
     * Static nested fragment so the framework can recreate it through the empty constructor. Its
     * per-tab data comes from arguments, and the match-wide data from the static currentGame.
     */
    public static class ProbabileFragment extends Fragment {

        /**
         * The list adapter, kept so the item click handler can ask for a redraw.
         */
        private PlayerAdapter playerAdapter;

        /**
         * The tab's source sub-object, parsed from the "probInfo" argument.
         */
        private JSONObject probInfo;
        /**
         * Set only on the likely tab. It holds one object per team name, each with "mostlikely"
         * and "lesslikely" arrays.
         */
        private JSONObject likelyInfo;
        private boolean isLikely;
        /**
         * The first inline ad view found in a bench section header. Keeping it means the ad is
         * requested only once per fragment.
         */
        private AdView adView;

        /**
         * Keep this no-argument constructor. The framework uses it to recreate the fragment, and
         * arguments supply all state.
         */
        public ProbabileFragment() {
            // Required empty public constructor
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_probabile, container, false);

            try {
                // If parsing fails, probInfo keeps its previous value, and the header and rows
                // then skip data inside their own catch blocks.
                probInfo = new JSONObject(getArguments().getString("probInfo"));
            } catch (JSONException e) {
                Log.e("Probabile", "Error parsing fragment parameter");
            }
            // The assignment inside the condition both stores the flag and branches on it.
            // Non-likely tabs reset likelyInfo to null.
            if ((isLikely = getArguments().getBoolean("isLikely"))) {
                try {
                    likelyInfo = new JSONObject(getArguments().getString("likely"));
                } catch (JSONException e) {
                    Log.e("Probabile", "Error parsing fragment parameter likely");
                }
            } else likelyInfo = null;
            ListView list = (ListView) layout.findViewById(R.id.probabile_list);

            // Inflated with the list as parent only for layout params and not attached.
            // addHeaderView adds it later as the list's first row, apart from the adapter's
            // positions.
            LinearLayout header = (LinearLayout) inflater.inflate(R.layout.probabile_header, list, false);
            TextView probabiliDateTime = (TextView) header.findViewById(R.id.probabiliDateTime);
            TextView gameTime = (TextView) header.findViewById(R.id.gameTime);
            TextView homeMod = (TextView) header.findViewById(R.id.homeMod);
            TextView awayMod = (TextView) header.findViewById(R.id.awayMod);
            ImageView homeTeamImage = (ImageView) header.findViewById(R.id.homeTeamImage);
            ImageView awayTeamImage = (ImageView) header.findViewById(R.id.awayTeamImage);

            LinearLayout tvLayout       = (LinearLayout) header.findViewById(R.id.tvLayout);
            ImageView tvIcon            = (ImageView) header.findViewById(R.id.tvIcon);
            TextView tvLabel            = (TextView) header.findViewById(R.id.tvLabel);
            
            RelativeLayout articleLayout = (RelativeLayout) header.findViewById(R.id.articleLayout);
            ImageView articleImage      = (ImageView) header.findViewById(R.id.articleImage);
            TextView articleTitle       = (TextView) header.findViewById(R.id.articleTitle);
            TextView articleDate        = (TextView) header.findViewById(R.id.articleDate);
            
            // Each header text gets a typeface from MyApplication.getTypeface. Recycled rows below
            // set theirs again in the same way.
            probabiliDateTime.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
            gameTime.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            homeMod.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            awayMod.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            tvLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            articleTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            articleDate.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            
            // The date string is expected to contain "ore" before the time. The text before the
            // space ahead of "ore" becomes the date, and the last space-separated token becomes
            // the time. For example, "Sab 12 ore 20:45" has "ore" at index 7, giving "Sab 12" and
            // "20:45".
            try {
                String dateTime = probInfo.getString("date");
                int index = dateTime.indexOf("ore");
                String[] auxDateTime = dateTime.split(" ");
                String home = probInfo.getString("home"), away = probInfo.getString("away");
                probabiliDateTime.setText(dateTime.substring(0, index - 1));
                gameTime.setText(auxDateTime[auxDateTime.length - 1]);
                // The likely tab hides both module labels. The other tabs show "home_mod" and
                // "away_mod".
                if (isLikely) {
                    homeMod.setText("");
                    awayMod.setText("");
                    homeMod.setVisibility(View.GONE);
                    awayMod.setVisibility(View.GONE);
                } else {
                    homeMod.setText(probInfo.getString("home_mod"));
                    awayMod.setText(probInfo.getString("away_mod"));
                    homeMod.setVisibility(View.VISIBLE);
                    awayMod.setVisibility(View.VISIBLE);
                }
                MyApplication.loadTeamLogo(homeTeamImage, home);
                MyApplication.loadTeamLogo(awayTeamImage, away);
            } catch (Exception ignored) {}

            try {
                // The TV row appears only when currentGame has a non-null "tv" object whose
                // network matches one of the two handled names. Every other case hides it.
                if (currentGame.has("tv") && !currentGame.isNull("tv")) {
                    JSONObject tvChannelObj = currentGame.getJSONObject("tv");
                    String ch = tvChannelObj.getString("network");

                    boolean icon = false;
                    if (ch.equalsIgnoreCase("sky")) {
                        icon = true;
                        tvIcon.setImageResource(R.drawable.sky_logo);
                    } else if (ch.equalsIgnoreCase("dazn")) {
                        icon = true;
                        tvIcon.setImageResource(R.drawable.dazn_logo);
                    }

                    if (icon) {
                        tvLayout.setVisibility(View.VISIBLE);
                        tvLayout.setClickable(true);
                        // The click handler reads "tv" from currentGame again when tapped. It
                        // opens the link with ACTION_VIEW only if "link" is not null, and it
                        // swallows any exception, such as no app handling the link.
                        tvLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (currentGame.has("tv") && !currentGame.isNull("tv")) {
                                        JSONObject tvChannelObj = currentGame.getJSONObject("tv");
                                        if (!tvChannelObj.isNull("link")) {
                                            String link = tvChannelObj.getString("link");
                                            // open link
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                                        }
                                    }
                                } catch (Exception ignored) {}
                            }
                        });
                    } else {
                        tvLayout.setVisibility(View.GONE);
                    }
                } else {
                    tvLayout.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
                tvLayout.setVisibility(View.GONE);
            }

            try {
                JSONObject articleObj = null;
                // Only the first element of a non-empty "articles" array is shown. A missing, null
                // or empty array hides the article row.
                if (currentGame.has("articles") && !currentGame.isNull("articles")) {
                    JSONArray array = currentGame.getJSONArray("articles");
                    if (array.length() > 0)
                        articleObj = array.getJSONObject(0);
                }

                if (articleObj != null) {
                    articleTitle.setText(articleObj.getString("title"));
                    articleDate.setText(articleObj.getString("date"));
                    // Clears any previous image before the asynchronous load. An article whose
                    // "image" is null is then left without a picture.
                    articleImage.setImageDrawable(null);
                    if (!articleObj.isNull("image"))
                        ImageLoader.getInstance().displayImage(articleObj.getString("image"), articleImage);
                    articleLayout.setClickable(true);
                    // A final copy is needed so the anonymous click listener can capture it.
                    final JSONObject finalArticleObj = articleObj;
                    articleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // With a non-null "api_url", the tap opens FantaNewsNativeActivity
                                // with both URLs. Otherwise "url" is loaded into a WebView shown
                                // in the bottom sheet that lives in the activity layout.
                                if (finalArticleObj.has("api_url") && !finalArticleObj.isNull("api_url")) {
                                    String url = finalArticleObj.getString("api_url"),
                                           contentUrl = finalArticleObj.getString("url");
                                    Intent intent = new Intent(ProbabileFragment.this.getActivity(), FantaNewsNativeActivity.class);
                                    intent.putExtra("url", url);
                                    intent.putExtra("contentUrl", contentUrl);
                                    ProbabileFragment.this.startActivity(intent);
                                } else {
                                    String url = finalArticleObj.getString("url");

                                    // The sheet view is inflated against the sheet for its layout
                                    // params, then handed to showWithSheetView.
                                    final BottomSheetLayout sheet = (BottomSheetLayout) getActivity().findViewById(R.id.bottomsheet);
                                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.bottom_sheet_webview, sheet, false);
                                    sheet.showWithSheetView(view);

                                    final WebView webView = (WebView) sheet.getSheetView().findViewById(R.id.webView);
                                    // The listener removes itself on the first dismissal so
                                    // repeated taps do not stack listeners. It then stops and
                                    // destroys the WebView.
                                    sheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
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
                                    // Turns on JavaScript and DOM storage, and lets media play
                                    // without a user gesture, for the loaded page.
                                    webView.getSettings().setJavaScriptEnabled(true);
                                    webView.getSettings().setDomStorageEnabled(true);
                                    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                                    webView.setWebViewClient(new WebViewClient() {
                                        @Override
                                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                            // Shows the error toast only while the hosting
                                            // activity exists and is not destroyed.
                                            if (ProbabileFragment.this.getActivity() != null && !ProbabileFragment.this.getActivity().isDestroyed())
                                                ToastUtils.error(ProbabileFragment.this.getActivity(), "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    // Adds a fixed app suffix to the WebView's default user agent,
                                    // or uses the suffix alone if the default is null. Failures
                                    // leave the default in place.
                                    try {
                                        String userAgent = webView.getSettings().getUserAgentString();
                                        if (userAgent != null) {
                                            userAgent = userAgent.concat("-PitchPal App (Android)");
                                        } else {
                                            userAgent = "PitchPal App (Android)";
                                        }
                                        webView.getSettings().setUserAgentString(userAgent);
                                    } catch (Exception ignored) {
                                    }
                                    webView.loadUrl(url);

                                    TextView title = (TextView) sheet.getSheetView().findViewById(R.id.guideTitle);
                                    title.setText("Ultime");
                                    title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                                    // The close button tears the WebView down and then dismisses
                                    // the sheet. Dismissal runs the listener above again, and its
                                    // second teardown is wrapped in a try.
                                    final ImageButton close = (ImageButton) sheet.getSheetView().findViewById(R.id.closeGuide);
                                    close.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                webView.stopLoading();
                                                webView.setWebChromeClient(null);
                                                webView.setWebViewClient(null);
                                                webView.destroy();
                                            } catch (Exception ignored) {
                                            }
                                            sheet.dismissSheet();
                                        }
                                    });
                                }
                            } catch (Exception ignored) {
                            }

                            // Logged for every tap on the article, including taps where opening
                            // the content failed.
                            AnalyticsHelper.logEvent("LikelyLineupsReadArticle");
                        }
                    });
                    articleLayout.setVisibility(View.VISIBLE);
                } else {
                    articleLayout.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
                articleLayout.setVisibility(View.GONE);
            }
            
            playerAdapter = new PlayerAdapter();
            // The header is added before setAdapter, which older platform ListViews require for
            // header views.
            list.addHeaderView(header);
            list.setAdapter(playerAdapter);
            // Item clicks matter only on the likely tab. There they flip the shared showDetails
            // flag and redraw this list so the per-source badges appear or disappear.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick (AdapterView<?> adapterView, View view, int position, long l){
                    if (isLikely) {
                        showDetails = !showDetails;
                        playerAdapter.notifyDataSetChanged();
                    }
                }
            });

            return layout;
        }

        /**
         * Shows a one-time hint while the selected tab is the last one. The preference flag stops
         * it from appearing again after the first time.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // It checks the selected tab rather than isVisibleToUser or this fragment's isLikely,
            // so whichever fragment gets a visibility change while tab 3 is selected can show it.
            // It also needs the static tabLayout to be non-null.
            if (tabLayout != null && getActivity() != null
                    && tabLayout.getSelectedTabPosition() == 3
                    && !PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getBoolean("explained_player_sources", false)) {
                ToastUtils.info(getActivity(), "Premi uno qualsiasi dei calciatori per visualizzare il dettaglio", Toast.LENGTH_LONG).show();
                PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putBoolean("explained_player_sources", true).apply();
            }
        }

        /**
         * Row layout: 0 is the starters header, 1 to 11 are pairs of starters, 12 is the bench
         * header, and 13 onward are bench pairs up to the longer bench. Non-likely tabs add four
         * detail rows at the end.
         */
        private class PlayerAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                try {
                    if (ProbabileFragment.this.isLikely) {
                        // Example: lesslikely arrays of 7 and 9 give 13 + 9 = 22 rows, with bench
                        // pairs at 13 to 21.
                        int most = Math.max(likelyInfo.getJSONObject(probInfo.getString("home")).getJSONArray("lesslikely").length(), likelyInfo.getJSONObject(probInfo.getString("away")).getJSONArray("lesslikely").length());
                        return 13 + most;
                    } else {
                        // Example: benches of 12 and 10 give 17 + 12 = 29 rows, with bench pairs
                        // at 13 to 24 and detail rows at 25 to 28. On a JSONException the list
                        // shows only the header view.
                        int most = Math.max(probInfo.getJSONArray("home_bench").length(), probInfo.getJSONArray("away_bench").length());
                        return 17 + most;
                    }
                } catch (JSONException e) {
                    return 0;
                }
            }

            @Override
            public Object getItem(int i) {
                // No item objects are exposed. getView reads the JSON directly by position.
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public int getViewTypeCount() {
                // Type 0 is a home/away player pair, 1 a section header and 2 a detail row.
                // getItemViewType only returns these values.
                return 3;
            }

            @Override
            public int getItemViewType(int position) {
                if (ProbabileFragment.this.isLikely) {
                    // The likely tab has no detail rows, so only the two header positions differ
                    // from player rows.
                    return position==0 || position==12 ? 1 : 0;
                } else {
                    int most;
                    try {
                        most = Math.max(probInfo.getJSONArray("home_bench").length(), probInfo.getJSONArray("away_bench").length());
                    } catch (JSONException e) {
                        return 0;
                    }
                    // Detail rows start after the longer bench. With most = 12, positions 25 to 28
                    // are type 2, which matches the 4 extra rows counted by getCount.
                    return position==0 || position==12 ? 1 : (position>most+12 ? 2 : 0);
                }
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // ListView recycles views by type, so a non-null view here already has the layout
                // for this type.
                int type = getItemViewType(position);
                if (type == 0) {
                    if (view == null)
                        view = ((LayoutInflater)ProbabileFragment.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.probabile_player, parent, false);

                    ImageView homeImage = (ImageView)view.findViewById(R.id.homePlayerImage), awayImage = (ImageView)view.findViewById(R.id.awayPlayerImage);
                    TextView homeName = (TextView)view.findViewById(R.id.homePlayerName), awayName = (TextView)view.findViewById(R.id.awayPlayerName);
                    ProgressBar homeProb = (ProgressBar)view.findViewById(R.id.homePlayerProb), awayProb = (ProgressBar)view.findViewById(R.id.awayPlayerProb);
                    TextView homeProbLabel = (TextView)view.findViewById(R.id.homePlayerProbLabel), awayProbLabel = (TextView)view.findViewById(R.id.awayPlayerProbLabel);

                    homeName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    awayName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    homeProbLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                    awayProbLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

                    // The size is set back to 16dp on every bind, because the autofit helper
                    // attached below may have shrunk a recycled view.
                    homeName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                    awayName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);

                    // The objects are set only on the likely tab. Null objects later select the
                    // fixed status labels instead of a percentage.
                    JSONObject homeObj = null, awayObj = null;
                    String homeStr = null, awayStr = null;
                    // Resource ids stand for status: green is starting, orange is uncertain, red
                    // is bench. Transparent means no status.
                    int homeColor = android.R.color.transparent, awayColor = android.R.color.transparent;
                    try {
                        if (ProbabileFragment.this.isLikely) {
                            JSONArray homeInfo = likelyInfo.getJSONObject(probInfo.getString("home")).getJSONArray("mostlikely");
                            JSONArray awayInfo = likelyInfo.getJSONObject(probInfo.getString("away")).getJSONArray("mostlikely");
                            JSONArray homeBench = likelyInfo.getJSONObject(probInfo.getString("home")).getJSONArray("lesslikely");
                            JSONArray awayBench = likelyInfo.getJSONObject(probInfo.getString("away")).getJSONArray("lesslikely");
                            // Starter positions 1 to 11 use index position - 1. Bench positions 13
                            // onward use position - 13, and a side whose bench is already used up
                            // keeps a null string.
                            if (position < 12) {
                                homeObj = homeInfo.getJSONObject(position - 1);
                                awayObj = awayInfo.getJSONObject(position - 1);
                                homeStr = homeObj.getString("player");
                                awayStr = awayObj.getString("player");
                                // A starter with prob 100 is green and any other value is orange.
                                // A bench player with prob 0 is red and any other value is orange.
                                homeColor = homeObj.getInt("prob") == 100 ? R.color.emeraldgreen : R.color.orange;
                                awayColor = awayObj.getInt("prob") == 100 ? R.color.emeraldgreen : R.color.orange;
                            } else {
                                if (homeBench.length() > position - 13) {
                                    homeObj = homeBench.getJSONObject(position - 13);
                                    homeStr = homeObj.getString("player");
                                    homeColor = homeObj.getInt("prob") == 0 ? R.color.red : R.color.orange;
                                }
                                if (awayBench.length() > position - 13) {
                                    awayObj = awayBench.getJSONObject(position - 13);
                                    awayStr = awayObj.getString("player");
                                    awayColor = awayObj.getInt("prob") == 0 ? R.color.red : R.color.orange;
                                }
                            }
                        } else {
                            JSONArray homeInfo = probInfo.getJSONArray("home_lineup");
                            JSONArray awayInfo = probInfo.getJSONArray("away_lineup");
                            JSONArray homeBench = probInfo.getJSONArray("home_bench");
                            JSONArray awayBench = probInfo.getJSONArray("away_bench");
                            if (position < 12) {
                                homeStr = homeInfo.getString(position - 1);
                                awayStr = awayInfo.getString(position - 1);
                                // On source tabs all starters start green and bench players red.
                                // The uncertain-list check below can turn a color orange.
                                homeColor = R.color.emeraldgreen;
                                awayColor = R.color.emeraldgreen;
                            } else {
                                if (homeBench.length() > position - 13) {
                                    homeStr = homeBench.getString(position - 13);
                                    homeColor = R.color.red;
                                }
                                if (awayBench.length() > position - 13) {
                                    awayStr = awayBench.getString(position - 13);
                                    awayColor = R.color.red;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // a failed read shows both names empty; objects and home color read so far are kept
                        homeStr = "";
                        awayStr = "";
                        awayColor = android.R.color.transparent;
                    }

                    // A null string hides that side with INVISIBLE, not GONE, so the other column
                    // keeps its place in the row.
                    if (homeStr == null) {
                        homeName.setVisibility(View.INVISIBLE);
                        homeName.setText(null);
                        homeImage.setVisibility(View.INVISIBLE);
                        homeProb.setVisibility(View.INVISIBLE);
                        homeProbLabel.setVisibility(View.INVISIBLE);
                    } else {
                        homeName.setVisibility(View.VISIBLE);
                        homeName.setText(homeStr);
                        // One autofit helper is created per TextView and kept in its tag, so a
                        // recycled view does not get a second one.
                        if (homeName.getTag() == null) homeName.setTag(AutofitHelper.create(homeName));
                        homeImage.setVisibility(View.VISIBLE);
                        homeProb.setVisibility(View.VISIBLE);
                        homeProbLabel.setVisibility(View.VISIBLE);
                        try {
                            String home = currentGame.getString("home");
                            MyApplication.loadPlayerImage(homeImage, homeStr, home, true);

                            // Only source tabs scan uncertain_list. Each group's players are
                            // compared case-insensitively, and the first match ends both loops and
                            // turns the color orange.
                            if (!ProbabileFragment.this.isLikely) {
                                JSONArray uncertains = probInfo.getJSONObject("home_details").getJSONArray("uncertain_list");
                                boolean found = false;

                                for (int i = 0; i < uncertains.length() && !found; i++) {
                                    JSONArray uncertainsPlayers = uncertains.getJSONObject(i).getJSONArray("players");
                                    for (int j = 0; j < uncertainsPlayers.length() && !found; j++)
                                        if (uncertainsPlayers.getString(j).equalsIgnoreCase(homeStr))
                                            found = true;
                                }

                                if (found) homeColor = R.color.orange;
                            }
                        } catch (JSONException e) {
                            Log.e("Probabile", "Error parsing uncertain");
                        }
                    }
                    if (awayStr == null) {
                        awayName.setVisibility(View.INVISIBLE);
                        awayName.setText(null);
                        awayImage.setVisibility(View.INVISIBLE);
                        awayProb.setVisibility(View.INVISIBLE);
                        awayProbLabel.setVisibility(View.INVISIBLE);
                    } else {
                        awayName.setVisibility(View.VISIBLE);
                        awayName.setText(awayStr);
                        if (awayName.getTag() == null) awayName.setTag(AutofitHelper.create(awayName));
                        awayImage.setVisibility(View.VISIBLE);
                        awayProb.setVisibility(View.VISIBLE);
                        awayProbLabel.setVisibility(View.VISIBLE);
                        try {
                            String away = currentGame.getString("away");
                            MyApplication.loadPlayerImage(awayImage, awayStr, away, true);

                            if (!ProbabileFragment.this.isLikely) {
                                JSONArray uncertains = probInfo.getJSONObject("away_details").getJSONArray("uncertain_list");
                                boolean found = false;

                                for (int i = 0; i < uncertains.length() && !found; i++) {
                                    JSONArray uncertainsPlayers = uncertains.getJSONObject(i).getJSONArray("players");
                                    for (int j = 0; j < uncertainsPlayers.length() && !found; j++)
                                        if (uncertainsPlayers.getString(j).equalsIgnoreCase(awayStr))
                                            found = true;
                                }

                                if (found) awayColor = R.color.orange;
                            }
                        } catch (JSONException e) {
                            Log.e("Probabile", "Error parsing uncertain");
                        }
                    }

                    // With a probability object, the bar and label use prob raised to at least 5
                    // so a sliver stays visible. For example, prob 0 shows a 5 bar and "5%". The
                    // drawable comes from the color id, and transparent matches no case, which
                    // leaves the drawable unchanged.
                    if (homeObj != null) {
                        try {
                            homeProb.setProgress(Math.max(homeObj.getInt("prob"), 5));
                            homeProbLabel.setText(String.format("%d%%", Math.max(homeObj.getInt("prob"), 5)));
                            switch (homeColor) {
                                case R.color.emeraldgreen:
                                    homeProb.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.green_full_progress_bar));
                                    break;
                                case R.color.orange:
                                    homeProb.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.orange_full_progress_bar));
                                    break;
                                case R.color.red:
                                    homeProb.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.red_full_progress_bar));
                                    break;
                            }
                        } catch (JSONException e) {

                        }
                    } else {
                        // Without an object the label comes from the color alone: green shows a
                        // full bar, orange half, and anything else, including transparent, a red
                        // bar at 5.
                        if (homeColor == R.color.emeraldgreen) {
                            homeProb.setProgress(100);
                            homeProb.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.green_full_progress_bar));
                            homeProbLabel.setText("In campo");
                        } else
                        if (homeColor == R.color.orange) {
                            homeProb.setProgress(50);
                            homeProb.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.orange_full_progress_bar));
                            homeProbLabel.setText("In dubbio");
                        } else {
                            homeProb.setProgress(5);
                            homeProb.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.red_full_progress_bar));
                            homeProbLabel.setText("In panchina");
                        }
                    }
                    if (awayObj != null) {
                        try {
                            awayProb.setProgress(Math.max(awayObj.getInt("prob"), 5));
                            awayProbLabel.setText(String.format("%d%%", Math.max(awayObj.getInt("prob"), 5)));
                            switch (awayColor) {
                                case R.color.emeraldgreen:
                                    awayProb.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.green_full_progress_bar));
                                    break;
                                case R.color.orange:
                                    awayProb.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.orange_full_progress_bar));
                                    break;
                                case R.color.red:
                                    awayProb.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.red_full_progress_bar));
                                    break;
                            }
                        } catch (JSONException e) {

                        }
                    } else {
                        if (awayColor == R.color.emeraldgreen) {
                            awayProb.setProgress(100);
                            awayProb.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.green_full_progress_bar));
                            awayProbLabel.setText("In campo");
                        } else
                        if (awayColor == R.color.orange) {
                            awayProb.setProgress(50);
                            awayProb.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.orange_full_progress_bar));
                            awayProbLabel.setText("In dubbio");
                        } else {
                            awayProb.setProgress(5);
                            awayProb.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.red_full_progress_bar));
                            awayProbLabel.setText("In panchina");
                        }
                    }

                    // Per-source badges appear only on the likely tab when showDetails is on. Each
                    // badge uses its source background if the player's "sources" array contains
                    // that key, and otherwise the neutral background.
                    RelativeLayout detailsLayout = (RelativeLayout)view.findViewById(R.id.pressLayout);
                    try {
                        if (ProbabileFragment.this.isLikely && showDetails) {
                            TextView milano1 = (TextView)view.findViewById(R.id.milano1), roma1 = (TextView)view.findViewById(R.id.roma1), sky1 = (TextView)view.findViewById(R.id.sky1);
                            TextView milano2 = (TextView)view.findViewById(R.id.milano2), roma2 = (TextView)view.findViewById(R.id.roma2), sky2 = (TextView)view.findViewById(R.id.sky2);

                            milano1.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                            milano2.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                            roma1.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                            roma2.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                            sky1.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                            sky2.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                            if (homeObj != null) {
                                JSONArray homeSources = homeObj.getJSONArray("sources");
                                List<String> sourcesList = new ArrayList<>();
                                for (int i = 0; i < homeSources.length(); i++)
                                    sourcesList.add(homeSources.getString(i));

                                milano1.setBackgroundResource(sourcesList.contains("gazzetta") ? R.drawable.milano_background : R.drawable.none_background);
                                roma1.setBackgroundResource(sourcesList.contains("corriere") ? R.drawable.roma_background : R.drawable.none_background);
                                sky1.setBackgroundResource(sourcesList.contains("sky") ? R.drawable.sky_background : R.drawable.none_background);

                                milano1.setVisibility(View.VISIBLE);
                                roma1.setVisibility(View.VISIBLE);
                                sky1.setVisibility(View.VISIBLE);
                            } else {
                                // A side without a player object hides its three badges.
                                milano1.setVisibility(View.GONE);
                                roma1.setVisibility(View.GONE);
                                sky1.setVisibility(View.GONE);
                            }
                            if (awayObj != null) {
                                JSONArray awaySources = awayObj.getJSONArray("sources");
                                List<String> sourcesList = new ArrayList<>();
                                for (int i = 0; i < awaySources.length(); i++)
                                    sourcesList.add(awaySources.getString(i));

                                milano2.setBackgroundResource(sourcesList.contains("gazzetta") ? R.drawable.milano_background : R.drawable.none_background);
                                roma2.setBackgroundResource(sourcesList.contains("corriere") ? R.drawable.roma_background : R.drawable.none_background);
                                sky2.setBackgroundResource(sourcesList.contains("sky") ? R.drawable.sky_background : R.drawable.none_background);

                                milano2.setVisibility(View.VISIBLE);
                                roma2.setVisibility(View.VISIBLE);
                                sky2.setVisibility(View.VISIBLE);
                            } else {
                                milano2.setVisibility(View.GONE);
                                roma2.setVisibility(View.GONE);
                                sky2.setVisibility(View.GONE);
                            }

                            detailsLayout.setVisibility(View.VISIBLE);
                        } else {
                            detailsLayout.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        // A missing "sources" array hides the whole detail layout for this row.
                        detailsLayout.setVisibility(View.GONE);
                    }

                    return view;
                } else if (type == 1) {
                    if (view == null)
                        view = ((LayoutInflater)ProbabileFragment.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.probabile_section_header, parent, false);

                    TextView title = (TextView)view.findViewById(R.id.header_title);
                    title.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                    // Converts 5dp to pixels for the padding around the section header.
                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics());
                    String auxFantaString;
                    boolean bench;
                    // The starters header gets bottom padding only, and the bench header gets
                    // both. The bench flag then controls the inline ad.
                    switch (position) {
                        case 0:
                            auxFantaString = ProbabileFragment.this.isLikely ? "Probabili Titolari" : "Titolari";
                            bench = false;
                            view.setPadding(0, 0, 0, padding);
                            break;
                        case 12:
                            auxFantaString = ProbabileFragment.this.isLikely ? "Probabili Panchinari" : "Panchinari";
                            bench = true;
                            view.setPadding(0, padding, 0, padding);
                            break;
                        default:
                            auxFantaString = "Altro";
                            bench = false;
                            view.setPadding(0, padding, 0, 0);
                            break;
                    }

                    title.setText(auxFantaString);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

                    // The first bench header bound stores its AdView and requests an ad once.
                    // Later bench binds only make the stored view visible again.
                    boolean has = true;
                    if (ProbabileFragment.this.adView == null) {
                        if (bench) {
                            ProbabileFragment.this.adView = (AdView) view.findViewById(R.id.inlineRectangleAdView);
                            has = false;
                        }
                    }
                    // When the ad-removal feature is present, or the row is not the bench header,
                    // this row's inline ad view is hidden.
                    if (bench && !MyApplication.hasFeature("remove_ads_2025")) {
                        ProbabileFragment.this.adView.setVisibility(View.VISIBLE);
                        if (!has) {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            ProbabileFragment.this.adView.loadAd(adRequest);
                        }
                    } else {
                        view.findViewById(R.id.inlineRectangleAdView).setVisibility(View.GONE);
                    }

                    return view;
                } else {
                    if (view == null)
                        view = ((LayoutInflater)ProbabileFragment.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.probabile_details, parent, false);

                    TextView detailType = (TextView)view.findViewById(R.id.detail_type);
                    TextView homeDetail = (TextView)view.findViewById(R.id.detail_home);
                    TextView awayDetail = (TextView)view.findViewById(R.id.detail_away);

                    detailType.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                    homeDetail.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    awayDetail.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    final float scale = displayMetrics.density;
                    int widthPixels = displayMetrics.widthPixels;

                    // The row is forced to screen width. Each column gets (widthPixels - density)
                    // / 2: at 1080px and density 3, (int) 1077.0 / 2 = 538.
                    view.getLayoutParams().width = widthPixels;
                    // home and away columns share the row width
                    int detailWidth = (int) (widthPixels - scale) / 2;
                    homeDetail.getLayoutParams().width = detailWidth;
                    awayDetail.getLayoutParams().width = detailWidth;

                    String detailKey;
                    String detailTitle;
                    String homeText;
                    String awayText;
                    // The last four rows map in order to the uncertain, unavailable, disqualified
                    // and almost-disqualified keys of each team's details. With 29 rows, those are
                    // positions 25, 26, 27 and 28.
                    if (position == this.getCount() - 4) {
                        detailKey = "uncertain";
                        detailTitle = "Ballottaggi";
                    } else if (position == this.getCount() - 3) {
                        detailKey = "unavailable";
                        detailTitle = "Non disponibili";
                    } else if (position == this.getCount() - 2) {
                        detailKey = "disqualified";
                        detailTitle = "Squalificati";
                    } else {
                        detailKey = "almostdisqualified";
                        detailTitle = "Diffidati";
                    }

                    detailType.setText(detailTitle);

                    try {
                        JSONObject homeDetails = probInfo.getJSONObject("home_details");
                        homeText = homeDetails.getString(detailKey);
                        // Empty or whitespace-only text shows "Nessuno". A missing details object
                        // or key puts it on both sides.
                        if (homeText == null || homeText.trim().equalsIgnoreCase("")) {
                            homeText = "Nessuno";
                        }
                        JSONObject awayDetails = probInfo.getJSONObject("away_details");
                        awayText = awayDetails.getString(detailKey);
                        if (awayText == null || awayText.trim().equalsIgnoreCase("")) {
                            awayText = "Nessuno";
                        }
                        homeDetail.setText(homeText);
                        awayDetail.setText(awayText);
                    } catch (JSONException e) {
                        homeDetail.setText("Nessuno");
                        awayDetail.setText("Nessuno");
                    }

                    // As with the player names, one autofit helper is attached per TextView and
                    // kept in its tag across recycling.
                    if (homeDetail.getTag() == null) homeDetail.setTag(AutofitHelper.create(homeDetail));
                    if (awayDetail.getTag() == null) awayDetail.setTag(AutofitHelper.create(awayDetail));

                    return view;
                }
            }
        }
    }
}
