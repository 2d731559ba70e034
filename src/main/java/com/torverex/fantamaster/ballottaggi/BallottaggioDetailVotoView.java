/*
 * Shows the detail of a vote poll. bindData clears the labels and player rows, then fills in an
 * expiry title, the question and the total vote count, and adds one row per player in the first
 * group with that player's vote count, its share of the total and winner highlighting. setup
 * inflates the layout and caches the subviews once from the constructor, so the same instance can
 * be rebound. The boost button forwards clicks to the listener current at click time, and
 * getScreenshot renders the view to a bitmap. Exceptions in setup, bindData and getScreenshot are
 * caught and ignored.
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

public class BallottaggioDetailVotoView extends RelativeLayout
{
    private Context context = null;
    private DetailVotoListener listener;

    private TextView boostButton = null;

    private TextView titleLabel = null;
    private TextView questionLabel = null;
    private TextView votesLabel = null;
    private LinearLayout playersLayout = null;

    public BallottaggioDetailVotoView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        setup(context);
    }

    // Utils
    private int parseCount(JSONObject sourceObject, int index)
    {
        // Builds the key from "count" plus the 1-based index, so player 0 reads "count1" and
        // player 2 reads "count3"; Locale.ROOT keeps the digits ASCII whatever the device locale.
        // Numeric strings and Integer values are accepted. Negatives, other value types,
        // unparsable strings and missing keys all give 0.
        int ret = 0;
        try
        {
            if (sourceObject != null && sourceObject.length() != 0)
            {
                Object object = sourceObject.get(String.format(Locale.ROOT, "count%d", index + 1));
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
        // Uses the same 1-based numbering as parseCount: row i is a winner when winners holds i +
        // 1. A null or empty array gives false.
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
    public void setListener(DetailVotoListener listener)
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
            // attachToRoot is true, so the returned view is this layout and the lookups search its
            // inflated children.
            View view = inflater.inflate(R.layout.view_ballottaggio_detail_voto, this, true);
            // Retrieve subviews
            boostButton = (TextView) view.findViewById(R.id.buttonBoost);
            titleLabel = (TextView) view.findViewById(R.id.labelTitle);
            questionLabel = (TextView) view.findViewById(R.id.labelQuestion);
            votesLabel = (TextView) view.findViewById(R.id.labelVotes);
            playersLayout = (LinearLayout) view.findViewById(R.id.layoutPlayers);
            // Set the "Boost" button clickable
            boostButton.setClickable(true);
            // The field is checked on every click, so a listener set after construction is still
            // reached.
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
                        listener.onBoostClicked();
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
            // The boost button defaults to visible, and bindData hides it unless can_boost is
            // true.
            boostButton.setVisibility(View.VISIBLE);
            titleLabel.setText(" ");
            questionLabel.setText(" ");
            votesLabel.setText(" ");
            // Clearing the rows keeps repeated bindData calls from stacking old rows under new
            // ones.
            playersLayout.removeAllViews();
        }
        catch (Exception ignored) {}
    }

    public void bindData(JSONObject detail)
    {
        try
        {
            // Clear any exiting view
            resetViews();
            // A null or empty detail leaves the view in its reset state.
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
            // Add players
            JSONArray players = null;
            // Only groups[0] is read here; any later groups are not shown.
            JSONArray groups = detail.optJSONArray("groups");
            if (groups != null && groups.length() > 0)
            {
                players = groups.getJSONArray(0);
            }
            // winners may be null, which isWinner treats as no winner.
            JSONArray winners = detail.optJSONArray("winners");
            if (players != null)
            {
                for (int i = 0; i < players.length(); i++)
                {
                    BallottaggioDetailPlayerView playerView = new BallottaggioDetailPlayerView(getContext());
                    // Each row wraps its width and takes the player view's own fixed height.
                    playerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                             BallottaggioDetailPlayerView.getViewHeight()));
                    playerView.setPlayer(players.getJSONObject(i));
                    // Row i takes its count from the key count(i+1) and its winner flag from the
                    // entry i+1, so the order of groups[0] must match that numbering.
                    int count = parseCount(detail, i);
                    playerView.setDetail(count);
                    // The share is taken against the total "count" and truncated: 1 of 3 gives 33.
                    playerView.setPercentage(calculatePercentage(count, votesCount));
                    boolean selected = isWinner(winners, i);
                    playerView.setSelected(selected);
                    playersLayout.addView(playerView);
                }
            }
        }
        catch (Exception ignored) {}
    }

    private int calculatePercentage(int number, int totalNumber)
    {
        // Zero or negative inputs give 0, so a poll with no votes shows 0 without dividing by
        // zero; the cast truncates the fraction.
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
            // Re-measures at the last laid-out size with EXACTLY specs and lays out in place. A
            // view with zero width or height makes createBitmap throw IllegalArgumentException,
            // and null is returned.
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
    public interface DetailVotoListener
    {
        /**
         * Called from the boost button's click handler, which runs on the main thread.
         */
        void onBoostClicked();
    }
}
