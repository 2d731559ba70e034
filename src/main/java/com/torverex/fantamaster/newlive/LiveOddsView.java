/*
 * Renders a bookmaker odds widget: a tappable logo and up to three odds boxes, filled from a JSON
 * object with "link", "image" and an "odds" array. The constructor calls setup, which inflates the
 * layout, caches the child views in fields and then clears them through resetViews. bindOdds also
 * starts with resetViews, so a reused view never keeps texts, highlights or listeners from a
 * previous binding. Every tappable element opens the same "link" with ACTION_VIEW and logs an
 * analytics event whose parameter depends on isLive. The static oddsHeight helper gives the widget
 * height for the same title and logo flags that bindOdds takes.
 */
package com.torverex.fantamaster.newlive;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import toast.ToastUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveOddsView extends LinearLayout {
    /**
     * Set in setup and read by styleOption and by the click listeners for colors, toasts and
     * starting the link activity; it stays null until setup runs.
     */
    protected Context context = null;

    private RoundedImageView logoView = null;

    private TextView titleView = null;

    /**
     * Three boxes that match odds array entries 0, 1 and 2 in that order; the middle box holds the
     * X views and the third holds the 2 views.
     */
    private LinearLayout option1Layout = null;
    private LinearLayout option2Layout = null;
    private LinearLayout option3Layout = null;

    private TextView odd1NameView = null;
    private TextView odd1ValueView = null;

    private TextView oddXNameView = null;
    private TextView oddXValueView = null;

    private TextView odd2NameView = null;
    private TextView odd2ValueView = null;

    private RelativeLayout logosLayout = null;

    /**
     * Shared options for the logo load, so repeated binds of the same image URL can be served from
     * the memory or disk cache instead of being fetched again.
     */
    private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

    public LiveOddsView(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Switches one odds box between the plain style (dark text, normal background) and the
     * highlighted style (azure text, best background) used for an entry whose "best" flag is true.
     * Any failure, such as a view still null because inflation failed, is swallowed and leaves the
     * box as it was.
     */
    private void styleOption(boolean best, LinearLayout layout, TextView text1View, TextView text2View) {
        try {
            if (!best) {
                text1View.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                text2View.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                layout.setBackgroundResource(R.drawable.new_live_odds_background);
            } else {
                text1View.setTextColor(ContextCompat.getColor(context, R.color.azureColor));
                text2View.setTextColor(ContextCompat.getColor(context, R.color.azureColor));
                layout.setBackgroundResource(R.drawable.new_live_odds_background_best);
            }
        } catch (Exception e) { }
    }

    /**
     * Puts every child back to the unbound state: title and logo row hidden, logo image and all
     * six texts cleared, and all three boxes unclickable, without listeners and in the plain
     * style. Because everything is inside one try, the first null view silently stops the rest of
     * the reset.
     */
    private void resetViews() {
        try {
            titleView.setVisibility(View.GONE);
            logosLayout.setVisibility(View.GONE);
            logoView.setImageDrawable(null);
            logoView.setClickable(false);
            logoView.setOnClickListener(null);

            odd1NameView.setText("");
            odd1ValueView.setText("");
            oddXNameView.setText("");
            oddXValueView.setText("");
            odd2NameView.setText("");
            odd2ValueView.setText("");

            option1Layout.setOnClickListener(null);
            option1Layout.setClickable(false);
            option2Layout.setOnClickListener(null);
            option2Layout.setClickable(false);
            option3Layout.setOnClickListener(null);
            option3Layout.setClickable(false);
            styleOption(false, option1Layout, odd1NameView, odd1ValueView);
            styleOption(false, option2Layout, oddXNameView, oddXValueView);
            styleOption(false, option3Layout, odd2NameView, odd2ValueView);
        } catch (Exception e) {}
    }

    /**
     * showTitle and showLogos only toggle visibility, and they are applied even when data is null
     * or empty; in that case the widget stays blank and nothing is clickable. Any exception, for
     * example an "odds" entry that is not a JSON object, aborts the rest of the binding and leaves
     * whatever was already set.
     */
    public void bindOdds(JSONObject data, boolean showTitle, boolean showLogos, boolean isLive) {
        try {
            resetViews();
            titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            logosLayout.setVisibility(showLogos ? View.VISIBLE : View.GONE);
            if( data != null && data.length()>0 ) {
                // The link is read once and captured by all four listeners; an empty link turns
                // every tap into a no-op, with no analytics event logged.
                final String link = data.optString("link", "");
                String image = data.optString("image", "");
                // Without an image URL the logo gets no listener, but the odds boxes can still
                // open the link.
                if( !image.isEmpty() ) {
                    ImageLoader.getInstance().displayImage(image, logoView, imageOptions);
                    logoView.setClickable(true);
                    logoView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            try {
                                if( link.isEmpty() ) { return; }
                                // isLive is captured by the anonymous listener, so it must stay
                                // effectively final; it only chooses the analytics parameter,
                                // LiveMatchWidget or ExpectedWidget.
                                if( isLive ) {
                                    AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "LiveMatchWidget");
                                } else {
                                    AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "ExpectedWidget");
                                }
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                context.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                ToastUtils.error(context, "Errore aprendo il link.");
                                e.printStackTrace();
                            }
                        }
                    });
                }
                JSONArray odds = data.optJSONArray("odds");
                // Entries fill the boxes in order: one entry binds only the first box, two bind
                // the first and middle boxes, and three or more bind all three, with any further
                // entries ignored. Boxes without an entry keep the blank, unclickable state from
                // resetViews.
                if( odds != null && odds.length()!=0 ) {
                    String odd1Name = odds.getJSONObject(0).optString("name", "");
                    odd1NameView.setText(odd1Name);
                    String odd1Value = odds.getJSONObject(0).optString("value", "");
                    odd1ValueView.setText(odd1Value);
                    // A missing "best" counts as false, so the box stays plain; several boxes can
                    // be highlighted at once if the data flags more than one entry.
                    boolean best1 = odds.getJSONObject(0).optBoolean("best", false);
                    styleOption(best1, option1Layout, odd1NameView, odd1ValueView);
                    option1Layout.setClickable(true);
                    option1Layout.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            try {
                                if( link.isEmpty() ) { return; }
                                if( isLive ) {
                                    AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "LiveMatchWidget");
                                } else {
                                    AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "ExpectedWidget");
                                }
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                context.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                ToastUtils.error(context, "Errore aprendo il link.");
                                e.printStackTrace();
                            }
                        }
                    });
                    if( odds.length()>=2 ) {
                        String oddXName = odds.getJSONObject(1).optString("name", "");
                        oddXNameView.setText(oddXName);
                        String oddXValue = odds.getJSONObject(1).optString("value", "");
                        oddXValueView.setText(oddXValue);
                        boolean bestX = odds.getJSONObject(1).optBoolean("best", false);
                        styleOption(bestX, option2Layout, oddXNameView, oddXValueView);
                        option2Layout.setClickable(true);
                        option2Layout.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    if( link.isEmpty() ) { return; }
                                    if( isLive ) {
                                        AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "LiveMatchWidget");
                                    } else {
                                        AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "ExpectedWidget");
                                    }
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                    context.startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    ToastUtils.error(context, "Errore aprendo il link.");
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    if( odds.length()>=3 ) {
                        String odd2Name = odds.getJSONObject(2).optString("name", "");
                        odd2NameView.setText(odd2Name);
                        String odd2Value = odds.getJSONObject(2).optString("value", "");
                        odd2ValueView.setText(odd2Value);
                        boolean best2 = odds.getJSONObject(2).optBoolean("best", false);
                        styleOption(best2, option3Layout, odd2NameView, odd2ValueView);
                        option3Layout.setClickable(true);
                        option3Layout.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    if( link.isEmpty() ) { return; }
                                    if( isLive ) {
                                        AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "LiveMatchWidget");
                                    } else {
                                        AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "ExpectedWidget");
                                    }
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                    context.startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    ToastUtils.error(context, "Errore aprendo il link.");
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                }
            }
        } catch (Exception e) { }
    }

    /**
     * Called once from the constructor: it stores the context, inflates the odds layout with this
     * view as the attached parent and looks up each child by id. The finally block runs resetViews
     * even if inflation or a lookup throws, so a partly built view still starts blank.
     */
    protected void setup(Context c) {
        try {
            // With a transparent background this view draws nothing of its own, so only the
            // inflated children show over the parent.
            setBackgroundColor(Color.TRANSPARENT);
            this.context = c;
            LayoutInflater linf = LayoutInflater.from(c);
            View view = linf.inflate(R.layout.new_live_match_detail_odd_view, this, true);

            logoView = (RoundedImageView) view.findViewById(R.id.imageOddsLogo);

            titleView = (TextView) view.findViewById(R.id.textOddsTitle);

            odd1NameView = (TextView) view.findViewById(R.id.textOdds1Title);
            odd1ValueView = (TextView) view.findViewById(R.id.textOdds1Value);

            oddXNameView = (TextView) view.findViewById(R.id.textOddsXTitle);
            oddXValueView = (TextView) view.findViewById(R.id.textOddsXValue);

            odd2NameView = (TextView) view.findViewById(R.id.textOdds2Title);
            odd2ValueView = (TextView) view.findViewById(R.id.textOdds2Value);

            logosLayout = (RelativeLayout) view.findViewById(R.id.layoutOddsLogos);

            option1Layout = (LinearLayout) view.findViewById(R.id.layoutOption1);
            option2Layout = (LinearLayout) view.findViewById(R.id.layoutOption2);
            option3Layout = (LinearLayout) view.findViewById(R.id.layoutOption3);

            option1Layout.setClickable(false);
            option1Layout.setOnClickListener(null);
            option2Layout.setClickable(false);
            option2Layout.setOnClickListener(null);
            option3Layout.setClickable(false);
            option3Layout.setOnClickListener(null);

        } catch (Exception e) {
        } finally {
            resetViews();
        }
    }

    /**
     * Returns 55 without a title or 75 with one, plus 26 when the logo row is shown. For example,
     * showTitle true and showLogos true give 75 + 26 = 101, and both false give 55. No unit
     * conversion is done here.
     */
    public static int oddsHeight(boolean showTitle, boolean showLogos) {
        int h = showTitle ? 75 : 55;
        h += showLogos ? 26 : 0;
        return h;
    }

}
