/*
 * Robolectric tests of the news screens against the StandIn rule's server. setUp turns the
 * server's port into the base address that the app's article URLs begin with. Each test opens a
 * screen, either by taking the intent the home started and building it with open, or straight from
 * a hand-made intent. It then waits with shows and checks the intents the screen starts for
 * sharing, links and other articles. Before tapping a news row, the tests drain the home's queue
 * of started intents, so only the intent the tap starts is taken. One test serves an article from
 * its own HttpServer to see which Authorization header that request carries.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;

import com.torverex.fantamaster.news.NewsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/** The news: the list the home opens, the native and web readers, and the older readers the host opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();
    /**
     * Set in setUp for each test, because it depends on the port the server got.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        base = "http://127.0.0.1:" + standIn.server.port() + "/";
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // buildActivity would build the given class from any intent, so this assert is what proves
        // the app aimed the intent at that screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Polls through runUntil, so the result is false if the texts never show.
     */
    private static boolean shows(Activity activity, String... texts) throws InterruptedException {
        return StartHelper.runUntil(activity, () -> StartHelper.shows(activity, texts));
    }

    private static void tapRow(Activity activity, int row, int label, String text) {
        StartHelper.findRow(activity.getWindow().getDecorView(), row, label, text).performClick();
    }

    /** Taps the words in a TextView as a finger would, where its layout draws them. */
    private static void tapText(TextView view, String words) {
        // Adding 1 puts the tap one character inside the words rather than on their first edge. If
        // the words are missing, indexOf gives -1 and the tap lands on the first character.
        int offset = view.getText().toString().indexOf(words) + 1;
        Layout layout = view.getLayout();
        // The layout's x and y are relative to the text. Adding the total padding turns them into
        // the view's own coordinates, which onTouchEvent expects.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        // Going one pixel below the line's top keeps y inside that line.
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + view.getTotalPaddingTop() + 1;
        // A down and then an up at the same point, with no time between them, make a tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void theNativeReaderShowsTheArticleSharesItKeepsDarkModeMovesBetweenPostsAndFollowsLinks() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home loads its news asynchronously, so the test waits until the row exists before
        // tapping it.
        assertTrue(StartHelper.runUntil(home, () -> StartHelper.findRow(home.getWindow().getDecorView(), R.id.newsCard, R.id.newsTitle, "Colombo torna titolare") != null));
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts below.
        }
        tapRow(home, R.id.newsCard, R.id.newsTitle, "Colombo torna titolare");
        // The tap starts the native reader, and open builds it from exactly that intent.
        FantaNewsNativeActivity reader = open(FantaNewsNativeActivity.class, shadowOf(home).getNextStartedActivity());
        assertTrue(shows(reader, "Colombo torna titolare", "Mercato", "Redazione", "14/12/2026 10:30"));

        shadowOf(reader).clickMenuItem(R.id.action_share);
        // The share goes through a chooser, and the chooser's EXTRA_INTENT carries the article's
        // own address.
        Intent shared = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.sportnews.example/colombo", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The embed gets its HTML asynchronously, so the test waits until loadDataWithBaseURL has
        // been called at least once.
        assertTrue(StartHelper.runUntil(reader, () -> shadowOf((WebView) reader.findViewById(R.id.newsEmbedWebView)).getLastLoadDataWithBaseURL() != null));
        WebView embed = reader.findViewById(R.id.newsEmbedWebView);
        assertTrue(shadowOf(embed).getLastLoadDataWithBaseURL().data.contains("Colombo in campo"));
        // Calling the client's shouldOverrideUrlLoading directly acts as a tap on a link inside
        // the embed. The reader hands that URL to another activity as its data.
        shadowOf(embed).getWebViewClient().shouldOverrideUrlLoading(embed, "https://social.example/fantamaster/1");
        assertEquals("https://social.example/fantamaster/1", shadowOf(reader).getNextStartedActivity().getDataString());

        TextView paragraph = reader.findViewById(R.id.paragraphTextView);
        // A link that points outside the site opens elsewhere, with the target as the intent's
        // data.
        tapText(paragraph, "immagini della partita");
        assertEquals("https://www.dazn.example/serie-a", shadowOf(reader).getNextStartedActivity().getDataString());
        // A link to the site's own article opens it here, found by its slug.
        tapText(paragraph, "punto sugli infortuni");
        // The reader must look up the slug before it starts the intent, so the test waits for the
        // intent to appear.
        assertTrue(StartHelper.runUntil(reader, () -> shadowOf(reader).peekNextStartedActivity() != null));
        Intent inSite = shadowOf(reader).getNextStartedActivity();
        assertEquals(FantaNewsNativeActivity.class.getName(), inSite.getComponent().getClassName());
        assertEquals(base + "news/posts/2", inSite.getStringExtra("url"));

        // Next and previous move through the feed's posts inside the same reader.
        shadowOf(reader).clickMenuItem(R.id.action_next);
        assertTrue(shows(reader, "Galli, stop di due settimane", "Infortuni"));
        shadowOf(reader).clickMenuItem(R.id.action_prev);
        assertTrue(shows(reader, "Colombo torna titolare"));

        shadowOf(reader).clickMenuItem(R.id.action_dark_mode);
        // The dark-mode choice outlives the activity: a new reader built from another intent
        // starts with the dark background.
        FantaNewsNativeActivity reopened = open(FantaNewsNativeActivity.class, inSite);
        int dark = reopened.getColor(R.color.darkModeBackground);
        assertEquals(dark, ((ColorDrawable) reopened.findViewById(R.id.newsLayout).getBackground()).getColor());
    }

    @Test
    public void anArticleOnAnotherHostLoadsInTheNativeReaderWithoutTheUsersSessionToken() throws Exception {
        // Signing in first gives the app a session token, which must then stay off the other host.
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        // The body is taken from what the main server stores for the first post and encoded in
        // UTF-8. Its byte count is then the right Content-Length.
        byte[] article = StartHelper.stored(standIn.server, "news/posts/1").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The handler runs on the server's own threads while the test reads the list, hence a
        // thread-safe list.
        java.util.List<String> authorizations = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which getAddress() reports later.
        com.sun.net.httpserver.HttpServer other = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            // A request with no Authorization header is recorded as the string "null". An expected
            // list of exactly ["null"] therefore means one request, sent without the token.
            authorizations.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, article.length);
            ex.getResponseBody().write(article);
            ex.close();
        });
        other.start();
        try {
            // The article URL points at the second server, and contentUrl supplies the address to
            // share.
            Intent intent = new Intent(MyApplication.appContext, FantaNewsNativeActivity.class)
                    .putExtra("url", "http://127.0.0.1:" + other.getAddress().getPort() + "/posts/colombo").putExtra("contentUrl", "https://www.sportnews.example/colombo");
            FantaNewsNativeActivity reader = open(FantaNewsNativeActivity.class, intent);
            assertTrue(shows(reader, "Colombo torna titolare", "Redazione"));
            assertEquals(java.util.List.of("null"), authorizations);
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            other.stop(0);
        }
    }

    @Test
    public void theWebReaderShowsThePageAndSharesIt() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String title = "Le probabili formazioni della 4a giornata";
        assertTrue(StartHelper.runUntil(home, () -> StartHelper.findRow(home.getWindow().getDecorView(), R.id.newsCard, R.id.newsTitle, title) != null));
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts below.
        }
        tapRow(home, R.id.newsCard, R.id.newsTitle, title);
        // A row with no native article opens the web reader, which takes the row's title as its
        // title and loads the page's URL.
        FantanewsSingleActivity web = open(FantanewsSingleActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals(title, web.getTitle().toString());
        assertEquals("https://www.sportnews.example/probabili", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        shadowOf(web).clickMenuItem(R.id.action_share);
        Intent shared = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.sportnews.example/probabili", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOlderNewsListAndArticleScreensRunFromTheHost() throws Exception {
        // The older list screen is built straight from the host.
        FantaNewsActivity list = open(FantaNewsActivity.class, new Intent(MyApplication.appContext, FantaNewsActivity.class));
        assertTrue(shows(list, "Colombo torna titolare", "Gazzetta"));
        // The test calls onCreateOptionsMenu itself, so it needs a menu of its own to fill. The
        // first item's submenu holds the teams.
        Menu menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        Menu teams = menu.getItem(0).getSubMenu();
        // Selecting the team in the submenu filters the list, as shown below, and stores the team
        // as the favourite.
        for (int i = 0; i < teams.size(); i++) if (teams.getItem(i).getTitle().toString().equals("Milan")) list.onOptionsItemSelected(teams.getItem(i));
        assertTrue(shows(list, "Milan, Marino si allena in gruppo"));
        assertEquals("Milan", PreferenceManager.getDefaultSharedPreferences(list).getString("team_favorite", ""));

        // The older article screen takes the post's address in the "url" extra and shows its
        // category in upper case.
        ApiNewsActivity article = open(ApiNewsActivity.class, new Intent(MyApplication.appContext, ApiNewsActivity.class).putExtra("url", base + "news/posts/2"));
        assertTrue(shows(article, "Galli, stop di due settimane", "INFORTUNI", "13/12/2026 09:00"));
        assertTrue(shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Distorsione alla caviglia"));
        shadowOf(article).clickMenuItem(R.id.action_share);
        Intent shared = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.sportnews.example/galli", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theHomesNewsShowTheFeedACategoryASearchAndTheFavouriteTeamAndOpenTheReaders() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button only exists once the home has bound its news section, so the test waits for
        // it.
        assertTrue(StartHelper.runUntil(home, () -> home.findViewById(R.id.showNewsButton) != null));
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts below.
        }
        home.findViewById(R.id.showNewsButton).performClick();
        NewsActivity news = open(NewsActivity.class, shadowOf(home).getNextStartedActivity());
        assertTrue(shows(news, "Colombo torna titolare", "MERCATO", "Le probabili formazioni della 4a giornata", "GAZZETTA"));
        tapRow(news, R.id.newsCard, R.id.newsTitle, "Colombo torna titolare");
        Intent reader = shadowOf(news).getNextStartedActivity();
        assertEquals(FantaNewsNativeActivity.class.getName(), reader.getComponent().getClassName());
        // The native reader gets two addresses: the post on the server ("url") and the page to
        // share ("contentUrl").
        assertEquals(base + "news/posts/1", reader.getStringExtra("url"));
        assertEquals("https://www.sportnews.example/colombo", reader.getStringExtra("contentUrl"));

        tapRow(news, R.id.layoutContainer, R.id.labelTitle, "Infortuni");
        // The test first waits for the old feed to go, so the next wait can't pass on rows left
        // from before.
        assertTrue(StartHelper.runUntil(news, () -> !StartHelper.texts(news).contains("Colombo torna titolare")));
        assertTrue(shows(news, "Galli, stop di due settimane"));

        // With a category chosen, the first cell opens the search: the news whose title or text holds its words.
        String[][] searches = {{"centravanti pronto", "Colombo torna titolare", "Galli, stop di due settimane"},
                {"galli esami", "Galli, gli esami escludono la frattura", "Colombo torna titolare"}};
        for (String[] search : searches) {
            tapRow(news, R.id.layoutContainer, R.id.labelTitle, "Cerca");
            ((EditText) news.findViewById(R.id.oneLineEdit)).setText(search[0]);
            news.findViewById(R.id.confirmButton).performClick();
            // Each search gives the query, one title that must show and one that must not. For
            // example, "galli esami" must show the exams article and must hide the first article.
            assertTrue(search[0], StartHelper.runUntil(news, () -> StartHelper.shows(news, search[1]) && !StartHelper.shows(news, search[2])));
        }
        tapRow(news, R.id.newsCard, R.id.newsTitle, "Galli, gli esami escludono la frattura");
        Intent web = shadowOf(news).getNextStartedActivity();
        assertEquals(FantanewsSingleActivity.class.getName(), web.getComponent().getClassName());
        // This article has no native form, so it opens in the web reader with its page's URL.
        assertEquals("https://www.sportnews.example/galli-esami", web.getStringExtra("url"));

        shadowOf(news).clickMenuItem(R.id.action_favorite);
        // With no favourite stored yet, the star asks for a team, and the pick answers that
        // question.
        StartHelper.pick("Milan");
        assertTrue(shows(news, "Milan, Marino si allena in gruppo", "MILANNEWS"));

        // The favourite team is kept: the star opens its news at once next time.
        NewsActivity again = open(NewsActivity.class, new Intent(MyApplication.appContext, NewsActivity.class));
        assertTrue(shows(again, "Colombo torna titolare"));
        shadowOf(again).clickMenuItem(R.id.action_favorite);
        // With the team already stored, the star goes straight to that team's news without asking.
        assertTrue(shows(again, "Milan, Marino si allena in gruppo", "Milan"));
    }
}
