/*
 * Renders a two-sided exchange poll as a card: the question, its author with profile picture, and
 * two columns of players built from the first and second entries of the poll's groups array. If
 * the poll carries a non-empty poll_result, the card shows read-only result views with per-side
 * answer counts, percentages and winner highlighting; otherwise it shows two mutually exclusive
 * answer buttons. setup inflates the layout once and reset returns every widget to a blank state.
 * setPoll calls reset first, which also drops the listener, so setListener has to be called after
 * setPoll to receive answers. A chosen answer is written into the poll object itself and then
 * reported through ScambioAnswerListener.
 */
package com.torverex.fantamaster.ballottaggi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torverex.fantamaster.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BallottaggioScambioView extends RelativeLayout {
    private Context context = null;

    /**
     * The poll shown now; sendAnswer writes the chosen answer into this same object, so the
     * caller's JSON is modified.
     */
    private JSONObject poll = null;

    private TextView labelQuestion = null;
    private CircleImageView userImage = null;
    private TextView labelUser = null;
    private LinearLayout layoutPlayersIn = null;
    private LinearLayout layoutPlayersOut = null;
    private LinearLayout layoutButtons = null;
    private BallottaggioAnswerButton yesButton = null;
    private BallottaggioAnswerButton noButton = null;
    private LinearLayout layoutResult = null;
    private BallottaggioAnswerView yesView = null;
    private BallottaggioAnswerView noView = null;
    private TextView labelDue = null;
    private TextView labelVotes = null;

    /**
     * Receives answers; cleared by every reset, including the one at the start of setPoll.
     */
    private ScambioAnswerListener answerListener = null;

    public BallottaggioScambioView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Stores the answer under the key answer (true for the left button, false for the right)
     * before notifying, so the listener gets a poll that already holds the choice; any JSON
     * failure is swallowed and no notification is sent.
     */
    private void sendAnswer(boolean ans) {
        try {
            poll.put("answer", ans);
            if (answerListener != null)
                answerListener.onAnswer(poll, ans);
        } catch (final Exception e) {}
    }

    /**
     * Reads a count that the result may hold as a number or a numeric string, e.g. "12" gives 12;
     * a missing key, an unparsable string or any other value type gives 0, and negative values are
     * clamped to 0.
     */
    private int readCount(JSONObject pollResult, String key) {
        try {
            if (pollResult == null || pollResult.length() == 0)
                return 0;
            Object rawCount = pollResult.get(key);
            int count = 0;
            if (rawCount instanceof String)
                count = Integer.valueOf((String) rawCount);
            else if (rawCount instanceof Integer)
                count = (int) rawCount;
            if (count < 0)
                count = 0;
            return count;
        } catch (final Exception e) {
            return 0;
        }
    }

    // winners holds 1-based option numbers
    private boolean isWinner(JSONArray winners, int index) {
        try {
            if (winners == null || winners.length() == 0)
                return false;
            // Option index 0 (left) is looked up as 1 and index 1 (right) as 2; non-numeric
            // entries read as -1 and so never match.
            int idx = index + 1;
            for (int i = 0; i < winners.length(); i++)
                if (idx == winners.optInt(i, -1))
                    return true;
            return false;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Only a selection acts: it deselects the left button so the two answers stay exclusive, then
     * reports false; a deselection reports nothing, so the last answer stays in the poll.
     */
    private void onNoToggled(boolean selected) {
        try {
            if (selected) {
                yesButton.setSelected(false);
                sendAnswer(false);
            }
        } catch (final Exception e) {}
    }

    /**
     * Puts the card back into its empty state: no poll, no listener, blank labels, default
     * picture, no player rows, both the button row and the result row hidden, and the buttons made
     * inert with their listeners removed.
     */
    private void reset() {
        try {
            poll = null;
            answerListener = null;
            labelQuestion.setText(" ");
            labelUser.setText(" ");
            userImage.setImageResource(R.drawable.player);
            layoutPlayersIn.removeAllViews();
            layoutPlayersOut.removeAllViews();
            layoutButtons.setVisibility(GONE);
            yesButton.setTitle("Sinistra");
            yesButton.setSelected(false);
            yesButton.setClickable(false);
            yesButton.setListener(null);
            noButton.setTitle("Destra");
            noButton.setSelected(false);
            noButton.setClickable(false);
            noButton.setListener(null);
            layoutResult.setVisibility(GONE);
            yesView.clearContent();
            noView.clearContent();
            labelDue.setText(" ");
            labelVotes.setText(" ");
        } catch (final Exception e) {}
    }

    /**
     * Mirror of onNoToggled: a selection clears the right button and reports true.
     */
    private void onYesToggled(boolean selected) {
        try {
            if (selected) {
                noButton.setSelected(false);
                sendAnswer(true);
            }
        } catch (final Exception e) {}
    }

    public void setPoll(JSONObject poll) {
        try {
            reset();

            if (poll == null || poll.length() == 0)
                return;
            this.poll = poll;

            // A non-empty poll_result switches the card into result mode; its count replaces the
            // poll's own count as the vote total.
            JSONObject pollResult = this.poll.optJSONObject("poll_result");
            boolean resultExists = pollResult != null && pollResult.length() > 0;
            int votes = 0;
            if (resultExists)
                votes = pollResult.optInt("count", 0);
            else
                votes = this.poll.optInt("count", 0);

            this.labelQuestion.setText(this.poll.optString("question", " "));
            // Without an expiration the due label keeps the blank text set by reset.
            if (!this.poll.isNull("expiration"))
                this.labelDue.setText(String.format(Locale.getDefault(), "%s \u2022", this.poll.optString("expiration", " ")));
            // Singular only for exactly 1, e.g. 0 gives "0 voti".
            this.labelVotes.setText(String.format(Locale.getDefault(), "%d %s", votes, votes == 1 ? "voto" : "voti"));

            JSONObject user = this.poll.optJSONObject("user");
            if (user != null && user.length() > 0) {
                labelUser.setText(user.optString("name", " "));
                // A null or absent picture URL becomes empty, and the default player image set by
                // reset stays.
                String userImageUrl = user.isNull("profile_pic_url") ? "" : user.getString("profile_pic_url");
                if (!userImageUrl.isEmpty()) {
                    final com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(R.drawable.player).showImageForEmptyUri(R.drawable.player)
                            .showImageOnFail(R.drawable.player).cacheInMemory(true).cacheOnDisk(true).build();
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(userImageUrl, userImage, options);
                }
            }

            // The first group fills the left column and the second the right; a single group
            // leaves the right column empty, and groups beyond the second are not shown.
            JSONArray groups = poll.optJSONArray("groups");
            JSONArray groupIn = null;
            JSONArray groupOut = null;
            if (groups != null && groups.length() > 0) {
                groupIn = groups.getJSONArray(0);
                if (groups.length() > 1)
                    groupOut = groups.getJSONArray(1);
            }

            if (groupIn != null) {
                for (int i = 0; i < groupIn.length(); i++) {
                    LeftPlayerView playerView = new LeftPlayerView(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LeftPlayerView.getViewHeight());
                    playerView.setLayoutParams(params);
                    playerView.setPlayer(groupIn.getJSONObject(i));
                    layoutPlayersIn.addView(playerView);
                }
            }

            if (groupOut != null) {
                for (int i = 0; i < groupOut.length(); i++) {
                    RightPlayerView playerView = new RightPlayerView(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, RightPlayerView.getViewHeight());
                    playerView.setLayoutParams(params);
                    playerView.setPlayer(groupOut.getJSONObject(i));
                    layoutPlayersOut.addView(playerView);
                }
            }

            // Each side's percentage is its count over the total votes, e.g. count1 of 3 with a
            // total of 8 gives 37.5, truncated to 37%.
            if (resultExists) {
                int participation1 = readCount(pollResult, "count1");
                int participation2 = readCount(pollResult, "count2");
                JSONArray winners = pollResult.optJSONArray("winners");
                yesView.setTitle("Sinistra");
                yesView.setSelected(isWinner(winners, 0));
                yesView.setDetail(String.format(Locale.getDefault(), "%d %s", participation1, participation1 == 1 ? "Risposta" : "Risposte"));
                yesView.setPercentage(String.format(Locale.getDefault(), "%d%%", computePercentage(participation1, votes)));
                noView.setTitle("Destra");
                noView.setSelected(isWinner(winners, 1));
                noView.setDetail(String.format(Locale.getDefault(), "%d %s", participation2, participation2 == 1 ? "Risposta" : "Risposte"));
                noView.setPercentage(String.format(Locale.getDefault(), "%d%%", computePercentage(participation2, votes)));
                layoutResult.setVisibility(VISIBLE);
            } else {
                // Without results the buttons become clickable, and each one's selection is routed
                // through onYesToggled or onNoToggled.
                yesButton.setClickable(true);
                yesButton.setListener(new BallottaggioAnswerButton.SelectionListener() {
                    @Override
                    public void onSelectionChanged(boolean isSelected) {
                        onYesToggled(isSelected);
                    }
                });
                noButton.setClickable(true);
                noButton.setListener(new BallottaggioAnswerButton.SelectionListener() {
                    @Override
                    public void onSelectionChanged(boolean isSelected) {
                        onNoToggled(isSelected);
                    }
                });
                layoutButtons.setVisibility(VISIBLE);
            }
        } catch (final Exception e) {}
    }

    public void setListener(ScambioAnswerListener answerListener) {
        this.answerListener = answerListener;
    }

    protected void setup(Context context) {
        try {
            this.context = context;

            // Inflating with attachToRoot true adds the layout's content to this view and returns
            // this view, so the lookups below search inside it.
            View cView = LayoutInflater.from(context).inflate(R.layout.view_ballottaggio_scambio, this, true);

            labelQuestion = cView.findViewById(R.id.labelQuestion);
            userImage = cView.findViewById(R.id.userImage);
            labelUser = cView.findViewById(R.id.labelUser);
            layoutPlayersIn = cView.findViewById(R.id.layoutPlayersIn);
            layoutPlayersOut = cView.findViewById(R.id.layoutPlayersOut);
            layoutButtons = cView.findViewById(R.id.layoutButtons);
            yesButton = cView.findViewById(R.id.yesButton);
            noButton = cView.findViewById(R.id.noButton);
            layoutResult = cView.findViewById(R.id.layoutResult);
            yesView = cView.findViewById(R.id.yesView);
            noView = cView.findViewById(R.id.noView);
            labelDue = cView.findViewById(R.id.labelDue);
            labelVotes = cView.findViewById(R.id.labelVotes);

            reset();
        } catch (final Exception e) {}
    }

    /**
     * Truncates toward zero, e.g. 2 of 3 gives 66; a zero or negative value on either side returns
     * 0, which also avoids dividing by zero.
     */
    private int computePercentage(int numerator, int denomiator) {
        if (numerator > 0 && denomiator > 0) {
            double value = (double) numerator / (double) denomiator * 100.0;
            return (int) value;
        }
        return 0;
    }

    /**
     * Implemented by the host to receive the answer; the poll passed in already holds it under the
     * key answer.
     */
    public interface ScambioAnswerListener {
        void onAnswer(JSONObject poll, boolean answer);
    }
}
