/*
 * Shows one live match across four pager tabs: an event timeline with a score header, lineups with
 * marks and bench players, a text commentary feed with banner slots mixed in, and broadcast info.
 * The current match, the list of matches to step through, the marks and the commentary sit in
 * static fields that the static fragment classes read directly, so onCreate must fill them before
 * the pager builds any fragment. The prev and next menu actions swap the static match, clear the
 * commentary and call notifyDataSetChanged. Because the pager adapter reports every item as
 * POSITION_NONE, that call rebuilds every tab from the new data. Commentary arrives asynchronously
 * through loadComments, which refills the shared list and triggers the same rebuild.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

import com.amazon.admob_adapter.APSAdMobCustomBannerEvent;
import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the pager and the menu actions, and owns the static data that the nested fragments render.
 */
public class LiveGameActivity extends MyBaseActivity {

    private ViewPager viewPager;
    private GamePagerAdapter pagerAdapter;

    /**
     * Static so the static fragment classes can reach them without a reference to the activity.
     * They outlive any single activity instance, so a new instance sees earlier values until it
     * overwrites them. marks maps a player name to a numeric mark string, as LineupsAdapter reads
     * it.
     */
    private static JSONObject game, marks;
    /**
     * Matches that prev and next cycle through, in the order the "games" extra gave them.
     */
    private static List<JSONObject> games;
    /**
     * Commentary rows shown by CommentsFragment; a null entry marks a banner slot rather than a
     * comment.
     */
    private static List<JSONObject> comments;

    /**
     * This fetches commentary for the current game by team names. On success, if that game is
     * still current, it replaces the shared list's contents and inserts ad placeholders. On
     * failure the list is left as it was,
     * and if the names cannot be read, no request is sent.
     */
    private void loadComments() {
        // load comments
        final JSONObject requestGame = game;
        // This try only covers reading the two names to build the request; errors inside the
        // callbacks are handled there.
        try {
            ApiClient.getCommentaries(game.getString("home_name"), game.getString("away_name"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.d("Live", "Commenti Live " + statusCode);
                    // The check compares references, so a reply is kept only while the field holds
                    // the exact object captured at request time. Any prev or next switch in
                    // between discards it, even if it later lands back on the same match.
                    if (requestGame != game)
                        return;
                    JSONArray array = null;
                    try {
                        array = response.getJSONArray("comments");
                        // Cleared only after the "comments" array was read, so a reply without
                        // that key leaves the old rows in place.
                        comments.clear();
                        for (int i = 0; i < array.length(); i++) {
                            // insert a null card for the banner at index 3 and then every 11 comments
                            if (!MyApplication.hasFeature("remove_ads_2025") && (i == 3 || (i - 3) % 11 == 0))
                                comments.add(null);
                            comments.add(array.getJSONObject(i));
                        }

                        // Notifies the pager, not the list adapter. Since getItemPosition returns
                        // POSITION_NONE, every tab is recreated and the new CommentsFragment reads
                        // the refilled list.
                        pagerAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        // A parse error partway through leaves the list holding the entries added
                        // before the failing index, and the pager is not notified.
                        Log.e("Live", "Error parsing response");
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                }
            });
        } catch (JSONException e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static fields must be set before the pager below creates fragments that read them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_game);

        // The match arrives as a JSON string extra, not as a parcelable.
        String gameJson = getIntent().getStringExtra("game");
        try {
            // When the extra is absent, whatever the static fields already hold from an earlier
            // instance is used, and finish() runs only if they are still null.
            if (gameJson != null) {
                game = new JSONObject(gameJson);
                String marksJson = getIntent().getStringExtra("marks");
                if (marksJson != null) {
                    // marks is replaced only when its extra is present; otherwise it keeps its
                    // previous value, which may be null.
                    marks = new JSONObject(marksJson);
                }

                // Each entry is parsed separately, so these objects are distinct from game even
                // for the same match. That is why prev and next find the current match by name,
                // not by identity.
                games = new ArrayList<>();
                ArrayList<String> gamesStr = getIntent().getStringArrayListExtra("games");
                // The loop variable named game hides the static field only inside this loop; the
                // field was already set above.
                for (String game : gamesStr) {
                    games.add(new JSONObject(game));
                }
            }

            // Stops before any view setup, since everything below dereferences game and the menu
            // actions dereference games.
            if (game == null || games == null) {
                finish();
                return;
            }

            // The title uses the first three characters of each name, upper-cased: "Alpha" and
            // "Bravo" give "ALP - BRA". A name shorter than three characters makes substring throw
            // StringIndexOutOfBoundsException, which the JSONException catch does not take.
            String hname = game.getString("home_name").substring(0, 3).toUpperCase();
            String aname = game.getString("away_name").substring(0, 3).toUpperCase();
            setTitle(hname + " - " + aname);
        } catch (JSONException e) {
            // A parse error is only logged; the pager is still built with whatever game holds.
            Log.e("LiveGame", "Error parsing the json object");
        }


        // A fresh empty list for each creation; it must exist before the pager creates
        // CommentsFragment, which reads it.
        comments = new ArrayList<>();

        // Create an adapter that knows which fragment should be shown on each page
        pagerAdapter = new GamePagerAdapter(getSupportFragmentManager());

        // Set the adapter onto the view pager
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The tabs take their labels from GamePagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Called after pagerAdapter is assigned, because the success callback calls
        // pagerAdapter.notifyDataSetChanged.
        loadComments();

        // Any exception from the interstitial is swallowed so it cannot stop the screen from
        // opening.
        try {
            MyApplication myApplication = (MyApplication) getApplication();
            myApplication.maybeShowInterstitial(this);
        } catch (Exception e) {
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LiveGame");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the share, prev and next ids handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.share_next_prev, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // tap on share button
        if (id == R.id.action_share) {
            try {
                // The header line holds the names and score, e.g. "Live Alpha Bravo 2:1", followed
                // by a blank line.
                String text = "Live " + game.getString("home_name") + " " + game.getString("away_name") + " " + game.getString("home_score") + ":" + game.getString("away_score") + "\n\n";
                JSONArray events = game.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    // Only the event types G, PEN and OG are listed, matched without regard to
                    // case.
                    if (event.getString("type").equalsIgnoreCase("G") || event.getString("type").equalsIgnoreCase("PEN") || event.getString("type").equalsIgnoreCase("OG")) {

                        String team = "";
                        // Side "H" credits the home team; any other side value credits the away
                        // team.
                        if (event.getString("side").equalsIgnoreCase("H"))
                            team = game.getString("home_name");
                        else
                            team = game.getString("away_name");

                        // Each line reads minute, apostrophe, player and team: minute "23", player
                        // "X" on the home side "Alpha" gives "23'X (Alpha)".
                        text += event.getString("minute") + "'" + event.getString("player") + " (" + team + ")\n";
                    }
                }

                // A fixed attribution line closes the text.
                text += "\nvia ScoreApp Android http://www.scoreapp.example";

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, text);
                share.setType("text/plain");
                // The chooser lets the user pick the target app for plain text.
                startActivity(Intent.createChooser(
                        share, "Condividi"));

                // The same text also goes to copyShareText after the chooser is launched.
                MyApplication.copyShareText(text, this);
            } catch (JSONException e) {
                // Any missing key aborts the whole share, so neither the chooser nor copyShareText
                // runs.
                Log.e("LiveGame", "Error sharing");
            }

            return true;
        } else if (id == R.id.action_prev || id == R.id.action_next) {
            // prev or next game

            try {
                // The current match is found by comparing home and away names without regard to
                // case, since game and the entries of games are separate objects.
                String home = game.getString("home_name");
                String away = game.getString("away_name");
                int pos = 0;
                for (JSONObject g : games) {
                    if (g.getString("home_name").equalsIgnoreCase(home) &&
                        g.getString("away_name").equalsIgnoreCase(away))
                        break;

                    pos++;
                }

                // pos equals games.size() when no entry matched; then nothing changes, though
                // loadComments below still runs for the current match.
                if (pos < games.size()) {
                    // try going to prev/next
                    if (id == R.id.action_prev && pos > 0) {
                        // Plain step back when not at the first entry.
                        pos--;
                    }
                    else if (id == R.id.action_prev) {
                        // Prev from the first entry wraps to the last: with 10 matches, index 0
                        // goes to 9.
                        pos = games.size() - 1;
                    }
                    else if (id == R.id.action_next && pos < games.size() - 1) {
                        // Plain step forward when not at the last entry.
                        pos++;
                    }
                    else if (id == R.id.action_next) {
                        // Next from the last entry wraps to the first: with 10 matches, index 9
                        // goes to 0. With a single match both actions stay at index 0.
                        pos = 0;
                    }

                    // set values and reload content
                    game = games.get(pos);
                    // Same three-letter title rule as onCreate, recomputed for the new match.
                    String hname = game.getString("home_name").substring(0, 3).toUpperCase();
                    String aname = game.getString("away_name").substring(0, 3).toUpperCase();
                    setTitle(hname + " - " + aname);

                    // Clearing first makes the rebuilt commentary tab show its placeholder until
                    // the new reply arrives, instead of the previous match's comments.
                    comments.clear();
                    pagerAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                Log.e("LiveGame", "Error parsing JSON " + e.getMessage());
            }

            // Runs even after a JSON error above, requesting commentary for whatever game
            // currently holds.
            loadComments();
            return true;
        }

        // Any other item, such as the up button, goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class GamePagerAdapter extends FragmentPagerAdapter {

        public GamePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The position order here must match getPageTitle. Tabs 0 and 1 are both EventsFragment,
         * told apart by the "type" argument: 0 for the timeline and 1 for the lineups.
         */
        @Override
        public Fragment getItem(int position) {
            // Create a new Fragment to be displayed by the ViewPager view

            switch (position) {
                case 0:
                    // cronaca

                    EventsFragment cronacaFragment = new EventsFragment();
                    Bundle cronacaArgs = new Bundle();
                    cronacaArgs.putInt("type", 0);
                    cronacaFragment.setArguments(cronacaArgs);
                    return cronacaFragment;
                case 1:
                    // formations

                    EventsFragment formationsFragment = new EventsFragment();
                    Bundle formationsArgs = new Bundle();
                    formationsArgs.putInt("type", 1);
                    formationsFragment.setArguments(formationsArgs);
                    return formationsFragment;
                case 2:
                    return new CommentsFragment();
                case 3:
                    // info
                    return new InfoFragment();
                default:
                    // Not reached in practice, since getCount limits positions to 0 through 3.
                    return null;
            }
        }

        /**
         * Returning POSITION_NONE makes the pager destroy and recreate every fragment on
         * notifyDataSetChanged. This is how a new match or new commentary reaches the tabs, which
         * read the static fields only when their views are built.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        /**
         * Titles use the same position order as getItem.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return "Eventi";
                case 1:
                    return "Voti";
                case 2:
                    return "Cronaca";
                case 3:
                    return "Info e TV";
                default:
                    return null;
            }
        }
    }

    /**
     * Lists the static commentary, with one shared banner placed into the null slots.
     */
    public static class CommentsFragment extends Fragment {
        /**
         * One AdView per fragment instance, moved into whichever banner row is being bound; it is
         * loaded only once.
         */
        private AdView adView;
        private ArrayAdapter<JSONObject> adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // configura adapter della lista eventi cronaca

            adapter = new CommentsAdapter(getActivity(), R.layout.fragment_comments, comments);

            // inizio layout fragment
            View rootView = inflater.inflate(
                    R.layout.fragment_comments, container, false);

            // The adapter reads the static comments list directly, so the activity's clear and
            // refill decide what the rows show after a rebuild.
            ListView list = (ListView) rootView.findViewById(R.id.commentsList);
            list.setAdapter(adapter);

            return rootView;
        }

        /**
         * Reads rows from the static comments by index rather than through getItem; null entries
         * are banner slots.
         */
        private class CommentsAdapter extends ArrayAdapter<JSONObject> {
            public CommentsAdapter(Context context, int resource, List<JSONObject> items) {
                super(context, resource, items);
            }

            @Override
            public int getViewTypeCount() {
                // Three row kinds: 0 comment, 1 placeholder, 2 banner. The count must cover every
                // value getItemViewType returns, so that ListView only hands back recycled views
                // of the same kind.
                return 3;
            }

            @Override
            public int getCount() {
                // An empty list still yields one row, which getItemViewType turns into the
                // placeholder.
                return Math.max(comments.size(), 1);
            }

            @Override
            public int getItemViewType(int position) {
                // With no comments the only row, position 0, is the placeholder.
                if (comments.size() == 0)
                    return 1;
                else if (comments.get(position) == null)
                    return 2;

                return 0;
            }

            @Override
            public View getView(int position, View v, ViewGroup parent) {

                // v is either null or a recycled view of this same type, so each branch can reuse
                // it as is.
                int type = getItemViewType(position);

                if (type == 0) {
                    // comment
                    if (v == null)
                        v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.commentary_cell, parent, false);

                    // Never null here, because null entries are typed as banner rows.
                    JSONObject comment = comments.get(position);

                    TextView minuteLabel = (TextView)v.findViewById(R.id.minuteLabel);
                    TextView commentLabel = (TextView)v.findViewById(R.id.commentLabel);
                    ImageView eventIcon = (ImageView)v.findViewById(R.id.eventIcon);

                    minuteLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    commentLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                    try {
                        // An empty time shows "-" so the minute column is not left blank.
                        String time = comment.getString("time");

                        if (time.length() == 0)
                            minuteLabel.setText("-");
                        else
                            minuteLabel.setText(time);

                        // The type text maps first to an index and then to an icon code. Types not
                        // listed keep -1 and fall to the default branch below.
                        String icon = comment.getString("type");
                        int icon_type = -1;
                        // A switch on String uses equals, so these matches are exact and
                        // case-sensitive.
                        switch (icon) {
                            case "goal":
                                icon_type = 2;
                                break;
                            case "substitution":
                                icon_type = 3;
                                break;
                            case "miss":
                                icon_type = 4;
                                break;
                            case "attempt saved":
                                icon_type = 5;
                                break;
                            case "attempt blocked":
                                icon_type = 6;
                                break;
                            case "free kick won":
                                icon_type = 7;
                                break;
                            case "corner":
                                icon_type = 8;
                                break;
                            case "yellow card":
                                icon_type = 0;
                                break;
                            case "red card":
                                icon_type = 1;
                                break;
                        }
                        // Indexes 5 and 6 share the "SP" code, and 8 uses a bundled drawable
                        // instead of loadEventIcon.
                        switch (icon_type) {
                            case 0:
                                MyApplication.loadEventIcon(eventIcon, "YC");
                                break;
                            case 1:
                                MyApplication.loadEventIcon(eventIcon, "RC");
                                break;
                            case 2:
                                MyApplication.loadEventIcon(eventIcon, "G");
                                break;
                            case 3:
                                MyApplication.loadEventIcon(eventIcon, "OUT");
                                break;
                            case 4:
                                MyApplication.loadEventIcon(eventIcon, "MP");
                                break;
                            case 5:
                            case 6:
                                MyApplication.loadEventIcon(eventIcon, "SP");
                                break;
                            case 7:
                                MyApplication.loadEventIcon(eventIcon, "ASS");
                                break;
                            case 8:
                                eventIcon.setImageResource(R.drawable.corner);
                                break;
                            default:
                                // Types starting with "start" or "end", or equal to "offside" in
                                // any case, get the "PEN" code; anything else gets the chronometer
                                // drawable.
                                if (icon.startsWith("start") || icon.startsWith("end") || icon.equalsIgnoreCase("offside"))
                                    MyApplication.loadEventIcon(eventIcon, "PEN");
                                else
                                    eventIcon.setImageResource(R.drawable.chronometer);
                                break;
                        }

                        // Set last, so a missing key above jumps to the empty catch and skips this
                        // label.
                        commentLabel.setText(comment.getString("comment"));
                    } catch (JSONException e) {
                    }
                }
                else if (type == 1) {
                    // no info

                    if (v == null) {
                        // Font set only when inflating; a recycled placeholder already has it.
                        v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.no_info, parent, false);
                        TextView label = v.findViewById(R.id.noInfoText);
                        label.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                    }
                }
                else {
                    // ad card

                    if (v == null)
                        v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.livegame_infeed, parent, false);

                    // false on first creation, when an ad request is needed; true when an existing
                    // view is only being moved.
                    boolean reload = false;
                    if (adView == null) {
                        adView = new AdView(getContext());
                        // Unit id and size are set once, when the view is created.
                        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                        // MEDIUM_RECTANGLE is 300 by 250 dp, the same size as the APS request
                        // below.
                        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                        adView.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));

                        ((LinearLayout)v).addView(adView);
                    }
                    else {
                        try {
                            // A view can have only one parent and addView throws
                            // IllegalStateException otherwise, so the banner is detached from its
                            // earlier row first.
                            if (adView.getParent() != null && adView.getParent() instanceof ViewGroup)
                                ((ViewGroup) adView.getParent()).removeView(adView);

                            ((LinearLayout) v).addView(adView);
                        }
                        catch (Exception e) {

                        }
                        // The reused banner keeps the ad it already loaded; no new request is
                        // made.
                        reload = true;
                    }

                    // With the remove_ads_2025 feature the banner stays attached but takes no
                    // space.
                    if (MyApplication.hasFeature("remove_ads_2025")) {
                        adView.setVisibility(View.GONE);
                    }
                    else {
                        adView.setVisibility(View.VISIBLE);
                        if (!reload) {
                            // use amazon APS
                            Bundle apsAdBundle = DTBAdUtil.createAdMobBannerRequestBundle("00000000-0000-0000-0000-000000000000", 300, 250);
                            // The same APS bundle is attached both as network extras and as custom
                            // event extras for the two adapter classes.
                            AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(APSAdMobCustomEvent.class, apsAdBundle)
                            .addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, apsAdBundle)
                            .build();
                            // Runs only when the banner was just created, so scrolling does not
                            // trigger new requests.
                            adView.loadAd(adRequest);
                        }
                    }
                }

                // Each branch either reused or inflated v, so it is never null here.
                return v;

            }
        }
    }

    /**
     * Shows broadcast information for the static match, plus a tappable credits row.
     */
    public static class InfoFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(
                    R.layout.fragment_live_info, container, false);

            TextView header = (TextView) rootView.findViewById(R.id.tvHeaderLabel);
            TextView tvText = (TextView) rootView.findViewById(R.id.tvLabel);
            TextView tvCreditsText = (TextView) rootView.findViewById(R.id.tvCreditsLabel);

            header.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            tvText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            tvCreditsText.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

            try {
                // A missing or JSON null "tv" value gives the not-available message; otherwise the
                // network name is upper-cased into the sentence.
                if (!game.has("tv") || game.isNull("tv")) {
                    tvText.setText("Informazione al momento non disponibile");
                } else {
                    // If "tv" lacks a network, the exception is swallowed and the label keeps its
                    // layout text.
                    String network = game.getJSONObject("tv").getString("network");
                    tvText.setText(String.format("La partita sara' trasmessa in diretta su %s", network.toUpperCase()));
                }
            } catch (Exception e) {

            }

            LinearLayout creditsLayout = (LinearLayout) rootView.findViewById(R.id.tvCreditsLayout);
            creditsLayout.setClickable(true);
            // Opens an external page with ACTION_VIEW; failures such as ActivityNotFoundException
            // when no app can handle it are ignored.
            creditsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.jappit.calcio&hl=it")));
                    } catch (Exception e) {

                    }
                }
            });

            return rootView;
        }
    }

    /**
     * Builds either the timeline (type 0) or the lineups (type 1) for the static match.
     */
    public static class EventsFragment extends Fragment {
        private ArrayList<JSONObject> events, homeSubstitutions, awaySubstitutions;
        private ArrayAdapter<JSONObject> adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // A missing "type" argument defaults to the timeline.
            int type = getArguments().getInt("type", 0);

            if (type == 0) {
                // story

                // configura adapter della lista eventi cronaca

                events = new ArrayList<>();
                try {
                    // Events are copied once, when the view is built; later changes reach the tab
                    // only through the pager rebuild.
                    JSONArray eventsArray = game.getJSONArray("events");
                    for (int i = 0; i < eventsArray.length(); i++) {
                        events.add(eventsArray.getJSONObject(i));
                    }
                } catch (JSONException e) {

                }

                // EventsAdapter reads the events field rather than its own item list, but this
                // list gives super.getCount() the right size.
                adapter = new EventsAdapter(getActivity(), R.layout.cronaca_cell, events);
            }
            else {
                // lineups

                homeSubstitutions = new ArrayList<>();
                // Bench rows come from substitution events alone, split by side.
                awaySubstitutions = new ArrayList<>();

                try {
                    JSONArray eventsArray = game.getJSONArray("events");
                    for (int i = 0; i < eventsArray.length(); i++) {
                        JSONObject event = eventsArray.getJSONObject(i);
                        // Only type "S" counts; a side other than "H" goes to the away list.
                        if (event.getString("type").equalsIgnoreCase("S")) {
                            if (event.getString("side").equalsIgnoreCase("H"))
                                homeSubstitutions.add(event);
                            else
                                awaySubstitutions.add(event);
                        }
                    }
                } catch (JSONException e) {

                }

                // Backed by an empty list because LineupsAdapter overrides getCount and reads game
                // and the substitution lists directly.
                adapter = new LineupsAdapter(getActivity(), R.layout.formazioni_cell, new ArrayList<JSONObject>());
            }

            // inizio layout fragment
            View rootView = inflater.inflate(
                    R.layout.fragment_cronaca, container, false);

            ListView list = (ListView) rootView.findViewById(R.id.eventsList);

            if (type == 1) {
                // Lineups get 5 dp of top padding, for example 10 px at density 2; the timeline
                // gets none.
                int bottomPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                list.setPadding(0, bottomPadding, 0, 0);
            }
            else
                list.setPadding(0, 0, 0, 0);

            // Only the timeline has the score header.
            if (type == 0) {
                // header
                LinearLayout header = (LinearLayout) inflater.inflate(R.layout.cronaca_header, list, false);
                TextView homeName = (TextView) header.findViewById(R.id.homeTeamName);
                TextView awayName = (TextView) header.findViewById(R.id.awayTeamName);
                TextView matchscore = (TextView) header.findViewById(R.id.gameScore);
                TextView matchtime = (TextView) header.findViewById(R.id.gameTime);
                ImageView homeImage = (ImageView) header.findViewById(R.id.homeTeamImage);
                ImageView awayImage = (ImageView) header.findViewById(R.id.awayTeamImage);
                final LinearLayout tvLayout = (LinearLayout) header.findViewById(R.id.tvLayout);
                ImageView tvIcon = (ImageView) header.findViewById(R.id.tvIcon);
                TextView tvLabel = (TextView) header.findViewById(R.id.tvLabel);

                homeName.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                awayName.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                matchscore.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                matchtime.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                tvLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

                try {
                    // Any missing key stops filling here, leaving the remaining header fields as
                    // inflated.
                    String homeNameStr = game.getString("home_name");
                    String awayNameStr = game.getString("away_name");

                    homeName.setText(homeNameStr);
                    awayName.setText(awayNameStr);
                    matchscore.setText(game.getString("home_score") + " - " + game.getString("away_score"));

                    // "FT" shows "FINITA" and "HT" shows "INTERVALLO", both without regard to
                    // case; any other value is shown as it is.
                    String time = game.getString("time");
                    if (time.equalsIgnoreCase("FT"))
                        matchtime.setText("FINITA");
                    else if (time.equalsIgnoreCase("HT"))
                        matchtime.setText("INTERVALLO");
                    else
                        matchtime.setText(time);

                    MyApplication.loadTeamLogo(homeImage, homeNameStr);
                    MyApplication.loadTeamLogo(awayImage, awayNameStr);
                } catch (Exception e) {

                }

                try {
                    // A logo is shown only for the two networks with a bundled drawable; any other
                    // or missing network hides the row.
                    boolean tvOk = true;
                    if (!game.has("tv") || game.isNull("tv")) {
                        tvOk = false;
                    } else {
                        String network = game.getJSONObject("tv").getString("network");
                        if (network.equalsIgnoreCase("sky")) {
                            tvIcon.setImageResource(R.drawable.sky_logo);
                        } else if (network.equalsIgnoreCase("dazn")) {
                            tvIcon.setImageResource(R.drawable.dazn_logo);
                        } else {
                            tvOk = false;
                        }
                    }

                    if (!tvOk) {
                        // INVISIBLE keeps the row's space in the header layout.
                        tvLayout.setVisibility(View.INVISIBLE);
                    } else {
                        tvLayout.setVisibility(View.VISIBLE);
                        tvLayout.setClickable(true);
                        tvLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Read from the static match at tap time; when the link is
                                    // missing or JSON null, the tap does nothing.
                                    if (game.has("tv") && !game.isNull("tv") && !game.getJSONObject("tv").isNull("link")) {
                                        String url = game.getJSONObject("tv").getString("link");
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(url)));
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any error while reading "tv" hides the row as well.
                    tvLayout.setVisibility(View.INVISIBLE);
                }

                // Added before setAdapter, which older platform versions require for header views.
                list.addHeaderView(header);
            }

            // Rows from the adapter follow the header, if one was added.
            list.setAdapter(adapter);

            return rootView;
        }

        /**
         * Draws the timeline rows, newest first, using the static match for team names and
         * lineups.
         */
        private class EventsAdapter extends ArrayAdapter<JSONObject> {
            public EventsAdapter(Context context, int resource, List<JSONObject> items) {
                super(context, resource, items);
            }

            @Override
            public int getCount() {
                // At least one row, so an empty event list still shows the placeholder.
                return Math.max(1, super.getCount());
            }

            @Override
            public View getView(int position, View v, ViewGroup parent) {

                try {
                    // If either lineup or the event list is empty, every row shows the
                    // placeholder, not only the first.
                    if (game.getJSONArray("home_lineups").length() == 0 || game.getJSONArray("away_lineups").length() == 0 || events.size() == 0) {
                        // no info view
                        v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.no_info, parent, false);
                        TextView label = v.findViewById(R.id.noInfoText);
                        label.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                        // Inflated fresh each time, so the placeholder never depends on a recycled
                        // view.
                        return v;
                    }
                }
                catch (JSONException e) {
                    // Missing lineup keys are treated the same as empty lineups.
                    v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.no_info, parent, false);
                    ((TextView) v.findViewById(R.id.noInfoText)).setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    return v;
                }

                // Rows read events from the end: with 5 events, position 0 shows index 4 and
                // position 4 shows index 0, so the last entry of the array is drawn first.
                if (v == null)
                    v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cronaca_cell, parent, false);

                // recupera evento
                JSONObject event = events.get(events.size() - position - 1);

                ImageView homeImage = (ImageView)v.findViewById(R.id.homeImage);
                ImageView awayImage = (ImageView)v.findViewById(R.id.awayImage);
                TextView homePlayer1 = (TextView)v.findViewById(R.id.homePlayer1);
                TextView homePlayer2 = (TextView)v.findViewById(R.id.homePlayer2);
                TextView awayPlayer1 = (TextView)v.findViewById(R.id.awayPlayer1);
                TextView awayPlayer2 = (TextView)v.findViewById(R.id.awayPlayer2);
                TextView homeMinute = (TextView)v.findViewById(R.id.homeEventMinute);
                TextView awayMinute = (TextView)v.findViewById(R.id.awayEventMinute);
                ImageView eventIcon = (ImageView)v.findViewById(R.id.eventIcon);
                View topLine = v.findViewById(R.id.topLine);
                View bottomLine = v.findViewById(R.id.bottomLine);
                View homeLayout = v.findViewById(R.id.homeLayout);
                View awayLayout = v.findViewById(R.id.awayLayout);

                // Fonts are set on every bind because recycled views reach this point too.
                homePlayer1.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                homePlayer2.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                awayPlayer1.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                awayPlayer2.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                homeMinute.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                awayMinute.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                try {
                    String type = event.getString("type");
                    String side = event.getString("side");

                    // "H" shows only the home column and "A" only the away one; any other side
                    // hides both and leaves just the icon and lines.
                    int visibility = View.VISIBLE, invisibility = View.INVISIBLE;
                    if (side.equalsIgnoreCase("H")) {
                        visibility = View.VISIBLE;
                        invisibility = View.INVISIBLE;
                    }
                    else if (side.equalsIgnoreCase("A")) {
                        visibility = View.INVISIBLE;
                        invisibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                        invisibility = View.INVISIBLE;
                    }

                    homeImage.setVisibility(visibility);
                    homePlayer1.setVisibility(visibility);
                    homePlayer2.setVisibility(visibility);
                    awayImage.setVisibility(invisibility);
                    awayPlayer1.setVisibility(invisibility);
                    awayPlayer2.setVisibility(invisibility);
                    homeMinute.setVisibility(visibility);
                    awayMinute.setVisibility(invisibility);
                    homeLayout.setVisibility(visibility);
                    awayLayout.setVisibility(invisibility);

                    // "ST" keeps only the top line and "F" only the bottom line; every other event
                    // shows both lines.
                    if (type.equalsIgnoreCase("ST")) {
                        // partita iniziata
                        eventIcon.setImageResource(R.drawable.goal);
                        topLine.setVisibility(View.VISIBLE);
                        bottomLine.setVisibility(View.INVISIBLE);
                    }
                    else if (type.equalsIgnoreCase("F")){
                        // partita finita
                        eventIcon.setImageResource(R.drawable.goal);
                        topLine.setVisibility(View.INVISIBLE);
                        bottomLine.setVisibility(View.VISIBLE);
                    }
                    else {
                        // evento gioco

                        topLine.setVisibility(View.VISIBLE);
                        bottomLine.setVisibility(View.VISIBLE);

                        // imposta minuto evento
                        if (side.equalsIgnoreCase("H")) {
                            // The minute takes a trailing apostrophe and goes to the label of its
                            // side; any side other than "H" writes to the away label.
                            homeMinute.setText(event.getString("minute") + "'");
                            homeMinute.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        }
                        else {
                            awayMinute.setText(event.getString("minute") + "'");
                            awayMinute.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        }

                        String player;
                        ImageView playerImage;
                        TextView playerName, playerEvent;

                        // The same widgets serve both event kinds below, picked by side.
                        if (side.equalsIgnoreCase("H")) {
                            playerImage = homeImage;
                            playerName = homePlayer1;
                            playerEvent = homePlayer2;
                        }
                        else {
                            playerImage = awayImage;
                            playerName = awayPlayer1;
                            playerEvent = awayPlayer2;
                        }

                        // A substitution shows the incoming name in green at 16 dp, with the
                        // outgoing name in red at 12 dp beneath it.
                        if (type.equalsIgnoreCase("S")) {
                            // substitution
                            player = event.getString("in");

                            playerEvent.setVisibility(View.VISIBLE);
                            playerEvent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                            playerName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            playerName.setText(player);
                            playerEvent.setText(event.getString("out"));
                            playerName.setTextColor(Color.parseColor("#04A464"));
                            playerEvent.setTextColor(Color.parseColor("#FF0040"));
                            // The tag holds the AutofitHelper, so each TextView gets one helper
                            // even when recycled views are bound again.
                            if (playerName.getTag() == null) playerName.setTag(AutofitHelper.create(playerName));
                            if (playerEvent.getTag() == null) playerEvent.setTag(AutofitHelper.create(playerEvent));

                        }
                        else {
                            // normal event

                            player = event.getString("player");

                            // Non-empty details fill the second line; empty details hide it.
                            String details = event.getString("details");
                            if (details != null && !details.isEmpty()) {
                                playerEvent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                                if (type.equalsIgnoreCase("G")) {
                                    // Two fixed tags are appended to the details. With details
                                    // "X", the text "X FM CL" has length 7: "X" spans 0 to 1, "FM"
                                    // spans 2 to 4 and "CL" spans 5 to 7.
                                    Spannable spannable = new SpannableString(details + " FM CL");

                                    // A missing assist_opta counts as "yes" and shows green; a
                                    // missing assist_classic counts as "unknown" and shows grey.
                                    String assistOpta = event.has("assist_opta") ? event.getString("assist_opta") : "yes";
                                    String assistClassic = event.has("assist_classic") ? event.getString("assist_classic") : "unknown";

                                    // Details are grey; the two tags are then colored on their
                                    // own.
                                    spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#99a3b5")), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    switch (assistOpta) {
                                        case "no":
                                            // FM, the characters from length minus 5 to length
                                            // minus 3, is colored red for "no", green for "yes"
                                            // and grey otherwise.
                                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0040")), spannable.length()-5, spannable.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            break;
                                        case "yes":
                                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#04A464")), spannable.length()-5, spannable.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            break;
                                        default:
                                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#99a3b5")), spannable.length()-5, spannable.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            break;
                                    }
                                    switch (assistClassic) {
                                        case "no":
                                            // CL, the last two characters, follows the same color
                                            // rule from assist_classic.
                                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0040")), spannable.length()-2, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            break;
                                        case "yes":
                                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#04A464")), spannable.length()-2, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            break;
                                        default:
                                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#99a3b5")), spannable.length()-2, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            break;
                                    }
                                    playerEvent.setText(spannable);
                                }
                                else {
                                    // Non-goal details are plain grey text without tags.
                                    playerEvent.setText(details);
                                    playerEvent.setTextColor(Color.parseColor("#99a3b5"));
                                }

                                if (playerEvent.getTag() == null) playerEvent.setTag(AutofitHelper.create(playerEvent));
                                playerEvent.setVisibility(View.VISIBLE);
                            }
                            else {
                                // Reset to defaults when hidden, so a later bind of this recycled
                                // row starts from a known state.
                                playerEvent.setText("");
                                playerEvent.setTextColor(Color.parseColor("#99a3b5"));
                                playerEvent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                                playerEvent.setVisibility(View.GONE);
                            }

                            // Main-event names are dark at 16 dp, unlike the green used for
                            // substitutions.
                            playerName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            playerName.setText(player);
                            playerName.setTextColor(Color.parseColor("#002b6b"));
                            if (playerName.getTag() == null) playerName.setTag(AutofitHelper.create(playerName));
                        }

                        // carica icona evento
                        MyApplication.loadEventIcon(eventIcon, type);

                        // carica immagine calciatore
                        MyApplication.loadPlayerImage(playerImage, player, side.equalsIgnoreCase("H") ? game.getString("home_name") : game.getString("away_name"), true);
                    }
                } catch (JSONException e) {
                    // On a JSON error the row is returned as far as it was filled.
                    Log.e("Live", "Error: " + e.getMessage());
                }

                return v;
            }

        }

        /**
         * Draws eleven starter rows and then bench rows, pairing home and away players by row
         * index.
         */
        private class LineupsAdapter extends ArrayAdapter<JSONObject> {
            public LineupsAdapter(Context context, int resource, List<JSONObject> items) {
                super(context, resource, items);
            }

            @Override
            public int getViewTypeCount() {
                // Two row kinds: 0 player pair and 1 placeholder.
                return 2;
            }

            @Override
            public int getCount() {
                try {
                    if (game.getJSONArray("home_lineups").length() == 0 || game.getJSONArray("away_lineups").length() == 0)
                        return 1;

                    // With 3 home and 5 away substitutions there are 16 rows: rows 11 to 13 show
                    // both sides and rows 14 and 15 only the away side.
                    return 11 + Math.max(homeSubstitutions.size(), awaySubstitutions.size());
                }
                catch (JSONException e) {
                    // A missing lineup key yields no rows at all, not the placeholder.
                    return 0;
                }
            }

            @Override
            public int getItemViewType(int position) {
                boolean noInfo = false;

                try {
                    // The placeholder applies to every position once either lineup is empty or
                    // missing.
                    if (game.getJSONArray("home_lineups").length() == 0 || game.getJSONArray("away_lineups").length() == 0)
                        noInfo = true;
                }
                catch (JSONException e) {
                    noInfo = true;
                }

                return noInfo ? 1 : 0;
            }

            @Override
            public View getView(int position, View v, ViewGroup parent) {
                int type = getItemViewType(position);

                if (type == 1) {
                    // no info view
                    v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.no_info, parent, false);
                    TextView label = v.findViewById(R.id.noInfoText);
                    label.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                    // Inflated fresh, like the timeline placeholder.
                    return v;
                }

                if (v == null)
                    v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.formazioni_cell, parent, false);

                ImageView homeImage = (ImageView) v.findViewById(R.id.homeImage);
                ImageView awayImage = (ImageView) v.findViewById(R.id.awayImage);
                TextView homeName = (TextView) v.findViewById(R.id.homeName);
                TextView awayName = (TextView) v.findViewById(R.id.awayName);
                LinearLayout homeEvents = (LinearLayout) v.findViewById(R.id.homeEvents);
                LinearLayout awayEvents = (LinearLayout) v.findViewById(R.id.awayEvents);
                TextView homeMark = (TextView) v.findViewById(R.id.homeMark);
                TextView awayMark = (TextView) v.findViewById(R.id.awayMark);

                homeName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                awayName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                homeMark.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                awayMark.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                // Recycled rows still hold the previous player's icons, so both containers are
                // emptied before addEventIcons runs.
                homeEvents.removeAllViews();
                awayEvents.removeAllViews();

                try {
                    String home = null, away = null;
                    // Starter rows index the lineup arrays directly; a lineup with fewer than 11
                    // entries makes getString throw, and the catch hides the whole row.
                    if (position < 11) {
                        JSONArray homeLineups = game.getJSONArray("home_lineups");
                        home = homeLineups.getString(position);

                        JSONArray awayLineups = game.getJSONArray("away_lineups");
                        away = awayLineups.getString(position);
                    }
                    else {
                        // Bench row n shows the incoming player of substitution n minus 11 on each
                        // side; a side with fewer substitutions leaves that column null and
                        // hidden.
                        if (homeSubstitutions.size() > position - 11) {
                            JSONObject substitution_home = homeSubstitutions.get(position - 11);
                            home = substitution_home.getString("in");
                        }

                        if (awaySubstitutions.size() > position - 11) {
                            JSONObject substitution_away = awaySubstitutions.get(position - 11);
                            away = substitution_away.getString("in");
                        }
                    }

                    if (home != null) {
                        homeImage.setVisibility(View.VISIBLE);
                        homeName.setVisibility(View.VISIBLE);

                        // carica nome
                        homeName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        homeName.setText(home);
                        // The tag keeps a single AutofitHelper per recycled label.
                        if (homeName.getTag() == null) homeName.setTag(AutofitHelper.create(homeName));

                        // carica immagine calciatore
                        MyApplication.loadPlayerImage(homeImage, home, game.getString("home_name"), true);

                        // Adds an icon for each event in the match that involves this player.
                        addEventIcons(home, homeEvents, homeName);

                        // load lineup vote
                        if (marks != null) {
                            // Marks are looked up by the exact name as shown in the lineup; a name
                            // not in marks leaves the mark blank.
                            String vote = null;
                            if (marks.has(home))
                                vote = marks.getString(home);

                            if (vote != null) {
                                Float voteF = null;
                                try {
                                    // 0 shows "SV" in grey, exactly 6 shows "6", values above 6
                                    // are green and below 6 red. Whole numbers drop the decimals,
                                    // so 7.0 gives "7" and 6.5 gives "6.5"; %.1f uses the default
                                    // locale, so the separator follows the device.
                                    voteF = Float.parseFloat(vote);
                                    if (voteF == 0.0f) {
                                        // SV
                                        homeMark.setText("SV");
                                        homeMark.setTextColor(Color.parseColor("#99a3b5"));
                                    }
                                    else if (voteF == 6.0f) {
                                        // 6
                                        homeMark.setText("6");
                                        homeMark.setTextColor(Color.parseColor("#000240"));
                                    }
                                    else if (voteF >= 6.0f) {
                                        // green vote
                                        homeMark.setText(voteF == Math.round(voteF) ? String.format("%d", Math.round(voteF)) : String.format("%.1f", voteF));
                                        homeMark.setTextColor(Color.parseColor("#04a464"));
                                    }
                                    else {
                                        // red vote
                                        homeMark.setText(voteF == Math.round(voteF) ? String.format("%d", Math.round(voteF)) : String.format("%.1f", voteF));
                                        homeMark.setTextColor(Color.parseColor("#FF0040"));
                                    }
                                }
                                catch (NumberFormatException e) {
                                    // A mark that is not a number leaves the label blank.
                                    homeMark.setText("");
                                }
                            }
                            else {
                                homeMark.setText("");
                            }
                        }
                        else {
                            homeMark.setText("");
                        }
                    } else {
                        // INVISIBLE keeps the column's width, so the other side stays in place.
                        homeName.setVisibility(View.INVISIBLE);
                        homeImage.setVisibility(View.INVISIBLE);
                        homeMark.setText("");
                    }

                    // Same display and mark rules as the home side, using the away team name for
                    // the player image.
                    if (away != null) {
                        awayImage.setVisibility(View.VISIBLE);
                        awayName.setVisibility(View.VISIBLE);

                        // carica nome
                        awayName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        awayName.setText(away);
                        if (awayName.getTag() == null) awayName.setTag(AutofitHelper.create(awayName));

                        // carica immagine calciatore
                        MyApplication.loadPlayerImage(awayImage, away, game.getString("away_name"), true);

                        addEventIcons(away, awayEvents, awayName);

                        // load lineup vote
                        if (marks != null) {
                            String vote = null;
                            if (marks.has(away))
                                vote = marks.getString(away);

                            if (vote != null) {
                                Float voteF = null;
                                try {
                                    // Same thresholds and formatting as the home mark.
                                    voteF = Float.parseFloat(vote);
                                    if (voteF == 0.0f) {
                                        // SV
                                        awayMark.setText("SV");
                                        awayMark.setTextColor(Color.parseColor("#99a3b5"));
                                    }
                                    else if (voteF == 6.0f) {
                                        // 6
                                        awayMark.setText("6");
                                        awayMark.setTextColor(Color.parseColor("#000240"));
                                    }
                                    else if (voteF > 6.0f) {
                                        // green vote
                                        awayMark.setText(voteF == Math.round(voteF) ? String.format("%d", Math.round(voteF)) : String.format("%.1f", voteF));
                                        awayMark.setTextColor(Color.parseColor("#04a464"));
                                    }
                                    else {
                                        // red vote
                                        awayMark.setText(voteF == Math.round(voteF) ? String.format("%d", Math.round(voteF)) : String.format("%.1f", voteF));
                                        awayMark.setTextColor(Color.parseColor("#FF0040"));
                                    }
                                }
                                catch (NumberFormatException e) {
                                    awayMark.setText("");
                                }
                            }
                            else {
                                awayMark.setText("");
                            }
                        }
                        else {
                            awayMark.setText("");
                        }
                    } else {
                        awayName.setVisibility(View.INVISIBLE);
                        awayImage.setVisibility(View.INVISIBLE);
                        awayMark.setText("");
                    }

                } catch (JSONException e) {
                    // Any JSON error hides both sides of the row and clears the marks.
                    homeName.setVisibility(View.INVISIBLE);
                    homeImage.setVisibility(View.INVISIBLE);
                    awayName.setVisibility(View.INVISIBLE);
                    awayImage.setVisibility(View.INVISIBLE);
                    homeMark.setText("");
                    awayMark.setText("");
                }

                return v;
            }

            /**
             * Icons are chosen from every event of the static match each time a row is bound.
             */
            private void addEventIcons(String player, LinearLayout layout, TextView nameLabel) throws JSONException {
                // Used to turn dp sizes into pixels below.
                float scale = getResources().getDisplayMetrics().density;

                // The whole event array is scanned for every row.
                JSONArray events = game.getJSONArray("events");

                for (int i = 0; i < events.length(); ++i) {
                    JSONObject event = events.getJSONObject(i);

                    // check for event to maybe add
                    String type = event.getString("type");
                    // A missing "player" or "details" key becomes null, so events without them are
                    // skipped safely.
                    String eventPlayer = event.has("player") ? event.getString("player") : null;
                    String eventDetails = event.has("details") ? event.getString("details") : null;

                    String icon = null;

                    // Created before the match test; it is added to the layout only when an icon
                    // is chosen.
                    ImageView eventIcon = new ImageView(getActivity());
                    // In a substitution the player gets "IN" when named as incoming and "OUT" when
                    // named as outgoing.
                    if (type.equalsIgnoreCase("S")) {
                        // substitution
                        if (player.equalsIgnoreCase(event.getString("in")))
                            icon = MyApplication.loadEventIcon(eventIcon, "IN");
                        else if (player.equalsIgnoreCase(event.getString("out")))
                            icon = MyApplication.loadEventIcon(eventIcon, "OUT");
                    }
                    else {
                        // other events
                        if (eventPlayer != null && eventPlayer.equalsIgnoreCase(player))
                            icon = MyApplication.loadEventIcon(eventIcon, type);
                        else if (eventDetails != null && type.equalsIgnoreCase("G") && eventDetails.equalsIgnoreCase(player))
                            icon = MyApplication.loadEventIcon(eventIcon, "ASS");
                    }
                    // Added only when loadEventIcon returned a value. Each icon is 15 dp square
                    // with a 5 dp right margin: at density 2 that is 30 px with a 10 px margin.
                    if (icon != null) {
                        int size = (int) (15 * scale);
                        LinearLayout.LayoutParams eventLayoutParams = new LinearLayout.LayoutParams(size,
                                size);
                        // set margins
                        eventLayoutParams.setMargins(0, 0, (int) (5 * scale), 0);
                        eventIcon.setLayoutParams(eventLayoutParams);
                        layout.addView(eventIcon);
                    }


                }
            }
        }
    }
}
