/*
 * Shows one news article loaded from a URL. onCreate takes the URL from the intent, styles the
 * header views, prepares the WebView and starts an asynchronous GET whose handler receives this
 * activity and a progress dialog. showArticle renders the JSON held in the article field, so that
 * field must be set before it runs. The share menu sends the article's "link" value once an
 * article is present.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;

import toast.ToastUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiNewsActivity extends MyBaseActivity {
    JSONObject article;

    /**
     * Static, so it outlives this instance. An intent without a "url" extra reuses the last URL
     * seen by any instance.
     */
    private static String articleUrl;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_api_news);

        String eUrl = getIntent().getStringExtra("url");
        if(eUrl != null) articleUrl = eUrl;

        // With no URL from either source, the activity closes before any request is made.
        if(articleUrl == null) {
            finish();
            return;
        }

        TextView title = (TextView) findViewById(R.id.articleTitle);
        TextView date = (TextView) findViewById(R.id.articleDate);
        TextView source = (TextView) findViewById(R.id.articleSource);
        TextView category = (TextView) findViewById(R.id.articleCategory);
        title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        source.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        category.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        date.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        WebView webView = (WebView) findViewById(R.id.webView);

        // JavaScript is enabled for the article HTML, and page navigation is handed to
        // NewsWebViewClient with this activity.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new NewsWebViewClient(this));

        final Dialog pd = ProgressDialogs.show(this, "NEWS", "Caricamento in corso...", true, false);
        AsyncHttpClient c = new AsyncHttpClient();

        // The request is asynchronous, so onCreate returns before any article data exists.
        c.get(articleUrl, new NewsLoadListener(this, pd));

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("PremiumNews");
    }

    /**
     * Needs a non-null article. A missing or malformed title shows a toast and stops, so nothing
     * else is rendered.
     */
    final void showArticle() {
        WebView webView = (WebView) findViewById(R.id.webView);
        TextView title = (TextView) findViewById(R.id.articleTitle);
        TextView date = (TextView) findViewById(R.id.articleDate);
        TextView category = (TextView) findViewById(R.id.articleCategory);

        try {
            // The two-argument Html.fromHtml exists from API 24 on; older devices use the
            // single-argument form. Both the window title and the header come from title.rendered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setTitle(Html.fromHtml(article.getJSONObject("title").getString("rendered"), Html.FROM_HTML_MODE_COMPACT));
                title.setText(Html.fromHtml(article.getJSONObject("title").getString("rendered"), Html.FROM_HTML_MODE_COMPACT));
            } else {
                setTitle(Html.fromHtml(article.getJSONObject("title").getString("rendered")));
                title.setText(Html.fromHtml(article.getJSONObject("title").getString("rendered")));
            }
        } catch (JSONException e) {
            ToastUtils.error(this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String articleDate = article.getString("date");
            // Parses a zone-less timestamp and reformats it as day/month/year hours:minutes. Both
            // formatters use the default time zone, so the clock time is unchanged. If parsing
            // fails, the raw string is shown. Only a missing "date" key aborts the rest.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date parsedDate = df.parse(articleDate);
            df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            articleDate = df.format(parsedDate);
            date.setText(articleDate);
        } catch (Exception ex) {
            try {
                date.setText(article.getString("date"));
            } catch (JSONException e) {
                ToastUtils.error(this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        try {
            // Category is the first term of the first group in _embedded."wp:term", uppercased.
            // Each level is checked for presence and non-emptiness before index 0 is read;
            // otherwise the view is hidden. A term without "name" jumps to the catch, which also
            // skips the image and content.
            if (article.has("_embedded") &&
                    article.getJSONObject("_embedded").has("wp:term") &&
                    article.getJSONObject("_embedded").getJSONArray("wp:term").length() > 0 &&
                    article.getJSONObject("_embedded").getJSONArray("wp:term").getJSONArray(0).length() > 0)
                category.setText(article.getJSONObject("_embedded").getJSONArray("wp:term").getJSONArray(0).getJSONObject(0).getString("name").toUpperCase());
            else
                category.setVisibility(View.GONE);

            // Shows the first featured media's source_url through the shared image loader. Without
            // media, the image view keeps its layout state.
            if (article.has("_embedded") &&
                    article.getJSONObject("_embedded").has("wp:featuredmedia") &&
                    article.getJSONObject("_embedded").getJSONArray("wp:featuredmedia").length() > 0) {

                ImageView imageView = (ImageView) findViewById(R.id.articleImage);

                String articleImage = article.getJSONObject("_embedded").getJSONArray("wp:featuredmedia").getJSONObject(0).getString("source_url");
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(articleImage, imageView);
            }

            // Newlines are stripped from content.rendered before loading. With a null base URL,
            // relative links in the HTML have no site to resolve against.
            webView.loadDataWithBaseURL(null, article.getJSONObject("content").getString("rendered").replaceAll("\n", ""), "text/html; charset=utf-8", "UTF-8", null);
        } catch (JSONException e) {
            ToastUtils.error(this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sharing is possible only after an article is set. A missing "link" is ignored silently,
        // but the event is still reported as handled.
        if (item.getItemId() == R.id.action_share && article != null) {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, article.getString("link"));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Condividi"));
            } catch (JSONException e) {
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
