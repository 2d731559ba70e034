/*
 * Shows the detail of a swap poll. bindData clears every label and player list, then fills them
 * from a JSON object: an expiry title, the question, the total vote count, incoming players on the
 * left, outgoing players on the right, and two answer panels with per-side answer counts,
 * percentages of the total and winner highlighting. setup inflates the layout and caches the
 * subviews once from the constructor, so bindData can be called again on the same instance. The
 * boost button forwards clicks to whatever listener is set at click time, and getScreenshot
 * renders the current state to a bitmap. Exceptions inside setup, bindData and getScreenshot are
 * caught and ignored, leaving whatever was already shown.
 */
package com.torverex.fantamaster.ballottaggi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torverex.fantamaster.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BallottaggioDetailScambioView extends RelativeLayout
{
    /**
     * Stored by setup, but the methods here build child views with getContext() instead.
     */
    private Context context = null;
    /**
     * Read on each click of the boost button, so a null listener just makes clicks do nothing.
     */
    private DetailScambioListener listener;

    private TextView boostButton = null;

    private TextView titleLabel = null;
    private TextView questionLabel = null;
    private TextView votesLabel = null;

    private LinearLayout playersInLayout = null;
    private LinearLayout playersOutLayout = null;

    private BallottaggioAnswerView yesView = null;
    private BallottaggioAnswerView noView = null;

    // Initialize
    public BallottaggioDetailScambioView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        setup(context);
    }

    // Utils
    private int parseCount(JSONObject sourceObject, String key)
    {
        // Returns the non-negative count stored under key, accepting a numeric string or an
        // Integer. A missing key makes get throw JSONException, which, like an unparsable string,
        // lands in the catch and yields 0. Negative values and any other value type also give 0:
        // "5" gives 5, while -3 gives 0.
        int ret = 0;
        try
        {
            if (sourceObject != null && sourceObject.length() != 0)
            {
                Object object = sourceObject.get(key);
                if (object != null)
                {
                    int value = 0;
                    if (object instanceof String)
                    {
                        value = Integer.valueOf((String)object);
                    }
                    else
                    {
                        if (object instanceof Integer)
                        {
                            value = ((Integer)object).intValue();
                        }
                    }
                    if (value >= 0)
                    {
                        ret = value;
                    }
                }
            }
        }
        catch (Exception ignored) {}
        return ret;
    }

    private boolean isWinner(JSONArray winners, int index)
    {
        // Winner entries are 1-based, so index 0 matches an entry of 1. Entries optInt cannot read
        // come back as -1, which never matches. A null or empty array gives false.
        boolean ret = false;
        try
        {
            if (winners != null && winners.length() != 0)
            {
                int winner = index + 1;
                for (int i = 0; i < winners.length(); i++)
                {
                    int value = winners.optInt(i, -1);
                    if (winner == value)
                    {
                        ret = true;
                        break;
                    }
                }
            }
        }
        catch (Exception ignored) {}
        return ret;
    }

    // Interface
    public void setListener(DetailScambioListener listener)
    {
        // Can be replaced at any time, since the click handler reads the field only when clicked.
        this.listener = listener;
    }

    // Common
    protected void setup(Context context)
    {
        try
        {
            this.context = context;
            // Inflate the layout
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is true, so the returned view is this layout itself and the lookups
            // below search its inflated children.
            View view = inflater.inflate(R.layout.view_ballottaggio_detail_scambio, this, true);
            // Retrieve subviews
            boostButton = (TextView) view.findViewById(R.id.buttonBoost);
            titleLabel = (TextView) view.findViewById(R.id.labelTitle);
            questionLabel = (TextView) view.findViewById(R.id.labelQuestion);
            votesLabel = (TextView) view.findViewById(R.id.labelVotes);
            playersInLayout = (LinearLayout) view.findViewById(R.id.layoutPlayersIn);
            playersOutLayout = (LinearLayout) view.findViewById(R.id.layoutPlayersOut);
            yesView = (BallottaggioAnswerView) view.findViewById(R.id.yesView);
            noView = (BallottaggioAnswerView) view.findViewById(R.id.noView);
            // Set the "Boost" button clickable
            boostButton.setClickable(true);
            // The handler checks the listener field on every click instead of capturing it, so a
            // listener set after construction is still reached.
            boostButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        if (listener == null)
                        {
                            return;
                        }
                        listener.onScambioBoostClicked();
                    }
                    catch (Exception ignored) {}
                }
            });
            // Clear views
            resetViews();
        }
        catch (Exception ignored) {}
    }

    private void resetViews()
    {
        try
        {
            // The boost button defaults to visible. bindData hides it unless can_boost is true, so
            // a null or empty detail leaves it showing.
            boostButton.setVisibility(View.VISIBLE);
            titleLabel.setText(" ");
            questionLabel.setText(" ");
            votesLabel.setText(" ");
            yesView.clearContent();
            noView.clearContent();
            // Removing the player rows here keeps repeated bindData calls from stacking old rows
            // under new ones.
            playersInLayout.removeAllViews();
            playersOutLayout.removeAllViews();
        }
        catch (Exception ignored) {}
    }

    public void bindData(JSONObject detail)
    {
        try
        {
            // Clear any exiting view
            resetViews();
            // After the reset, a null or empty detail leaves every label blank and both lists
            // empty.
            if (detail == null || detail.length() == 0)
            {
                return;
            }
            boolean canBoost = detail.optBoolean("can_boost", false);
            boostButton.setVisibility(canBoost ? View.VISIBLE : View.GONE);
            // Display title, question and number of votes
            String expiration = detail.optString("expiration", "");
            // With expiration "Oggi" the title becomes "Oggi •"; a missing value gives " •".
            titleLabel.setText(String.format(Locale.getDefault(), "%s \u2022", expiration));
            questionLabel.setText(detail.optString("question", " "));
            // Display votes count
            int votesCount = detail.optInt("count", 0);
            // Singular only for exactly one: 1 gives "1 voto", while 0 and 5 give "0 voti" and "5
            // voti".
            votesLabel.setText(String.format(Locale.getDefault(), "%d %s", votesCount, votesCount == 1 ? "voto" : "voti"));
            // Players in and out
            JSONArray incomingPlayers = null;
            JSONArray outgoingPlayers = null;
            // groups[0] holds the incoming players shown on the left and groups[1] the outgoing
            // ones on the right. A missing or empty groups array leaves both lists empty. An entry
            // that is not an array makes getJSONArray throw, which ends the bind early with only
            // the rows added so far.
            JSONArray groups = detail.optJSONArray("groups");
            if (groups != null && groups.length() > 0)
            {
                incomingPlayers = groups.getJSONArray(0);
                if (groups.length() > 1)
                {
                    outgoingPlayers = groups.getJSONArray(1);
                }
            }
            // Add Players In
            if (incomingPlayers != null)
            {
                for (int i = 0; i < incomingPlayers.length(); i++)
                {
                    LeftPlayerView playerView = new LeftPlayerView(getContext());
                    // Each row wraps its width and takes the player view's own fixed height.
                    playerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LeftPlayerView.getViewHeight()));
                    playerView.setPlayer(incomingPlayers.getJSONObject(i));
                    playersInLayout.addView(playerView);
                }
            }
            // Add Players Out
            if (outgoingPlayers != null)
            {
                for (int i = 0; i < outgoingPlayers.length(); i++)
                {
                    RightPlayerView playerView = new RightPlayerView(getContext());
                    playerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RightPlayerView.getViewHeight()));
                    playerView.setPlayer(outgoingPlayers.getJSONObject(i));
                    playersOutLayout.addView(playerView);
                }
            }
            // Winners
            int count1 = parseCount(detail, "count1");
            int count2 = parseCount(detail, "count2");
            JSONArray winners = detail.optJSONArray("winners");
            // Winner entries are 1-based: an entry of 1 selects the left panel and 2 the right,
            // and both can be selected at once.
            boolean left = isWinner(winners, 0);
            yesView.setTitle("Sinistra");
            yesView.setSelected(left);
            yesView.setDetail(String.format(Locale.getDefault(), "%d %s", count1, count1 == 1 ? "Risposta" : "Risposte"));
            // Percentages are taken against the total "count" and truncated: count1 of 3 with
            // count 4 gives 75%, and 2 of 3 gives 66%.
            yesView.setPercentage(String.format(Locale.getDefault(), "%d%%", calculatePercentage(count1, votesCount)));
            boolean right = isWinner(winners, 1);
            noView.setTitle("Destra");
            noView.setSelected(right);
            noView.setDetail(String.format(Locale.getDefault(), "%d %s", count2, count2 == 1 ? "Risposta" : "Risposte"));
            noView.setPercentage(String.format(Locale.getDefault(), "%d%%", calculatePercentage(count2, votesCount)));
        }
        catch (Exception ignored) {}
    }

    private int calculatePercentage(int number, int totalNumber)
    {
        // Zero or negative inputs give 0, so a poll with no votes shows 0% without dividing by
        // zero. The cast truncates, so the two sides can sum to less than 100.
        double mult = 100.0;
        if (number > 0 && totalNumber > 0)
        {
            double share = (double)number / totalNumber;
            return (int)(share * mult);
        }
        return 0;
    }

    public Bitmap getScreenshot()
    {
        Bitmap bitmap = null;
        try
        {
            // Re-measures at the size from the last layout pass with EXACTLY specs and lays out in
            // place, so the bitmap matches the on-screen size. A view never laid out has zero
            // size; createBitmap then throws IllegalArgumentException and null is returned.
            this.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
                                          MeasureSpec.EXACTLY));
            this.layout(this.getLeft(), this.getTop(), this.getMeasuredWidth() + this.getLeft(), this.getMeasuredHeight() + this.getTop());
            bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawColor(Color.TRANSPARENT);
            // Shifting by the negative scroll offset puts the scrolled content at the bitmap
            // origin.
            c.translate(-getScrollX(), -getScrollY());
            this.draw(c);
        }
        catch (Exception ignored)
        {
            bitmap = null;
        }
        return bitmap;
    }

    // Listener
    public interface DetailScambioListener
    {
        /**
         * Called from the boost button's click handler, which runs on the main thread.
         */
        void onScambioBoostClicked();
    }
}
