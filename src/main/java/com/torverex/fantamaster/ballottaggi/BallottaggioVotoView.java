/*
 * Renders a multiple-choice poll whose options are the players in the first entry of the poll's
 * groups array. Without a non-empty poll_result, each player becomes a selectable PlayerButtonView
 * that reports back to this view; each toggle writes a voted flag into that player's JSON, and
 * once the number of voted players reaches the poll's choices value, the poll is handed to
 * VotoListener. With a poll_result, the players are shown read-only with vote counts, percentages
 * and winner highlighting. setPoll starts with reset, which clears the listener, so setListener
 * must be called after setPoll.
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

public class BallottaggioVotoView extends RelativeLayout implements PlayerButtonView.OnSelectionListener {
    private Context context = null;
    private JSONObject poll = null;
    /**
     * Number of options to pick, read from the poll's choices; 0 means onAllVoted is never sent.
     */
    private int choices = 0;
    /**
     * The same JSONArray instance as the poll's first group, so voted flags written into it also
     * appear in the poll.
     */
    private JSONArray players = null;

    private TextView labelQuestion = null;
    private CircleImageView userImage = null;
    private TextView labelUser = null;
    private TextView labelChoices = null;
    private LinearLayout layoutPlayers = null;
    private TextView labelDue = null;
    private TextView labelVotes = null;

    private VotoListener listener = null;

    public BallottaggioVotoView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    // vote counts are stored as count1, count2, ... (1-based)
    private int readVoteCount(JSONObject pollResult, int index) {
        try {
            if (pollResult == null || pollResult.length() == 0)
                return 0;
            // Option index 0 reads count1, index 1 reads count2, and so on; a value that is
            // neither an Integer nor a string gives 0.
            String key = String.format(Locale.ROOT, "count%d", index + 1);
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
            // Index 0 matches the winner number 1; entries that are not numbers read as -1 and
            // never match.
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
     * Returns to the empty state, also dropping poll, listener, choices and players, so selection
     * callbacks arriving after a reset find no players and return early.
     */
    private void reset() {
        try {
            poll = null;
            listener = null;
            choices = 0;
            players = null;
            labelQuestion.setText(" ");
            labelUser.setText(" ");
            userImage.setImageResource(R.drawable.player);
            labelChoices.setText(" ");
            layoutPlayers.removeAllViews();
            labelDue.setText(" ");
            labelVotes.setText(" ");
        } catch (final Exception e) {}
    }

    /**
     * Counts players whose voted flag is true; missing or null flags count as not voted, and on a
     * JSON failure the count reached so far is returned.
     */
    private int getPlayersSelected() {
        int selected = 0;
        try {
            if (players == null || players.length() == 0)
                return 0;
            for (int i = 0; i < this.players.length(); i++) {
                JSONObject player = this.players.getJSONObject(i);
                if (player == null || player.isNull("voted"))
                    continue;
                if (player.optBoolean("voted", false))
                    selected += 1;
            }
            return selected;
        } catch (final Exception e) {
            return selected;
        }
    }

    @Override
    public void onSelectionChanged(int index, boolean isSelected) {
        // Negative indices are ignored; an index past the end makes getJSONObject throw, and the
        // change is dropped by the catch.
        if (index < 0)
            return;
        try {
            if (players == null || players.length() == 0)
                return;
            JSONObject player = this.players.getJSONObject(index);
            player.put("voted", isSelected);
            // once enough options are voted, hand back the poll with the updated group
            if (choices != 0) {
                int count = getPlayersSelected();
                // Fires on every change that leaves the count at or above choices: with choices 2,
                // the second selection fires and so does a later third one, while a deselection
                // that drops below 2 sends nothing.
                if (count >= choices) {
                    // The poll's groups is replaced by a new array holding only these players, so
                    // any groups past the first are absent from what the listener receives.
                    JSONArray groups = new JSONArray();
                    groups.put(this.players);
                    this.poll.put("groups", groups);
                    if (listener != null)
                        listener.onAllVoted(this.poll);
                }
            }
        } catch (final Exception e) {}
    }

    public void setPoll(JSONObject poll) {
        try {
            reset();

            if (poll == null || poll.length() == 0)
                return;
            this.poll = poll;

            // Read before the labels so the prompt can say how many options to select, e.g. 1
            // gives "Seleziona 1 opzione".
            this.choices = this.poll.optInt("choices", 0);

            JSONObject pollResult = this.poll.optJSONObject("poll_result");
            boolean resultExists = pollResult != null && pollResult.length() > 0;
            int votes = 0;
            if (resultExists) {
                votes = pollResult.optInt("count", 0);
                this.labelChoices.setText("Grazie per aver votato");
            } else {
                votes = this.poll.optInt("count", 0);
                this.labelChoices.setText(String.format(Locale.getDefault(), "Seleziona %d %s", this.choices, this.choices == 1 ? "opzione" : "opzioni"));
            }

            this.labelQuestion.setText(this.poll.optString("question", " "));
            if (!this.poll.isNull("expiration"))
                this.labelDue.setText(String.format(Locale.getDefault(), "%s \u2022", this.poll.optString("expiration", " ")));
            this.labelVotes.setText(String.format(Locale.getDefault(), "%d %s", votes, votes == 1 ? "voto" : "voti"));

            JSONObject user = this.poll.optJSONObject("user");
            if (user != null && user.length() > 0) {
                labelUser.setText(user.optString("name", " "));
                String userImageUrl = user.isNull("profile_pic_url") ? "" : user.getString("profile_pic_url");
                if (!userImageUrl.isEmpty()) {
                    final com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(R.drawable.player).showImageForEmptyUri(R.drawable.player)
                            .showImageOnFail(R.drawable.player).cacheInMemory(true).cacheOnDisk(true).build();
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(userImageUrl, userImage, options);
                }
            }

            JSONArray groups = poll.optJSONArray("groups");
            if (groups != null && groups.length() > 0)
                this.players = groups.getJSONArray(0);

            // Without a first group only the header is filled and no player rows are added.
            if (this.players == null)
                return;

            if (resultExists) {
                JSONArray winners = pollResult.optJSONArray("winners");
                for (int i = 0; i < players.length(); i++) {
                    BallottaggioDetailPlayerView playerView = new BallottaggioDetailPlayerView(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, PlayerButtonView.getViewHeight());
                    playerView.setLayoutParams(params);
                    playerView.setPlayer(players.getJSONObject(i));
                    // Each row's percentage is its count over the total votes, e.g. 5 of 20 gives
                    // 25.
                    int vote = readVoteCount(pollResult, i);
                    playerView.setDetail(vote);
                    playerView.setPercentage(computePercentage(vote, votes));
                    playerView.setSelected(isWinner(winners, i));
                    layoutPlayers.addView(playerView);
                }
            } else {
                for (int i = 0; i < players.length(); i++) {
                    PlayerButtonView playerView = new PlayerButtonView(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, PlayerButtonView.getViewHeight());
                    playerView.setLayoutParams(params);
                    // The index is what onSelectionChanged later receives, tying each button to
                    // its entry in players.
                    playerView.setIndex(i);
                    playerView.setPlayer(players.getJSONObject(i));
                    if (!resultExists) playerView.setListener(this);
                    layoutPlayers.addView(playerView);
                }
            }
        } catch (final Exception e) {}
    }

    public void setListener(VotoListener listener) {
        this.listener = listener;
    }

    protected void setup(Context context) {
        try {
            this.context = context;

            View cView = LayoutInflater.from(context).inflate(R.layout.view_ballottaggio_voto, this, true);

            labelQuestion = cView.findViewById(R.id.labelQuestion);
            userImage = cView.findViewById(R.id.userImage);
            labelUser = cView.findViewById(R.id.labelUser);
            labelChoices = cView.findViewById(R.id.labelChoices);
            layoutPlayers = cView.findViewById(R.id.layoutPlayers);
            labelDue = cView.findViewById(R.id.labelDue);
            labelVotes = cView.findViewById(R.id.labelVotes);

            reset();
        } catch (final Exception e) {}
    }

    /**
     * Integer percentage truncated toward zero; returns 0 unless both values are positive.
     */
    private int computePercentage(int numerator, int denomiator) {
        if (numerator > 0 && denomiator > 0) {
            double value = (double) numerator / (double) denomiator * 100.0;
            return (int) value;
        }
        return 0;
    }

    public interface VotoListener {
        void onAllVoted(JSONObject poll);
    }
}
