package com.torverex.fantamaster;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toast.ToastUtils;

/**
 * One exchange proposal of the current league, given as JSON in the "proposal" extra: the two
 * teams, the date and status, the players in and out, the cash and the message. While it is
 * pending ("p"), the recipient team can accept or refuse it and the sender can withdraw it; the
 * screen then finishes with RESULT_OK so the list reloads.
 */
public class LeagueExchangeDetailActivity extends MyBaseActivity {

    private JSONObject proposal;
    private JSONObject myTeam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_exchange_detail);

        JSONObject league = MyApplication.currentLeague;
        String data = getIntent().getStringExtra("proposal");
        if (league == null || data == null) {
            finish();
            return;
        }
        try {
            proposal = new JSONObject(data);
        } catch (JSONException e) {
            finish();
            return;
        }

        JSONObject sender = null;
        JSONObject recipient = null;
        JSONArray teams = league.optJSONArray("teams");
        for (int i = 0; teams != null && i < teams.length(); i++) {
            JSONObject team = teams.optJSONObject(i);
            if (team == null)
                continue;
            if (team.optLong("id") == proposal.optLong("sender"))
                sender = team;
            if (team.optLong("id") == proposal.optLong("recipient"))
                recipient = team;
            if (myTeam == null && team.optString("team_user_email").equalsIgnoreCase(SessionManager.getInstance().getEmail()))
                myTeam = team;
        }

        bindTeam(sender, (TextView) findViewById(R.id.senderTeamName), (ImageView) findViewById(R.id.senderTeamImage));
        bindTeam(recipient, (TextView) findViewById(R.id.recipientTeamName), (ImageView) findViewById(R.id.recipientTeamImage));

        ((TextView) findViewById(R.id.proposalDate)).setText(proposal.optString("proposal_datetime"));
        TextView statusLabel = (TextView) findViewById(R.id.proposalStatusLabel);
        String status = proposal.optString("status");
        switch (status) {
            case "a":
                statusLabel.setText("Accettata");
                statusLabel.setTextColor(ContextCompat.getColor(this, R.color.emeraldgreen));
                break;
            case "r":
                statusLabel.setText("Rifiutata");
                statusLabel.setTextColor(ContextCompat.getColor(this, R.color.red));
                break;
            default:
                statusLabel.setText("In attesa");
                statusLabel.setTextColor(ContextCompat.getColor(this, R.color.orange));
        }

        addPlayers((LinearLayout) findViewById(R.id.playersInLayout), proposal.optJSONArray("in"), R.layout.league_exchanges_player_in);
        addPlayers((LinearLayout) findViewById(R.id.playersOutLayout), proposal.optJSONArray("out"), R.layout.league_exchanges_player_out);

        int cash = proposal.optInt("cash", 0);
        ((TextView) findViewById(R.id.cashLabel)).setText(cash == 0 ? "-" : String.format("%s%d", cash > 0 ? "+" : "-", Math.abs(cash)));
        TextView messageLabel = (TextView) findViewById(R.id.messageLabel);
        messageLabel.setText(proposal.isNull("message") ? "" : proposal.optString("message"));

        long myTeamId = myTeam != null ? myTeam.optLong("id") : -1;
        boolean pending = status.equals("p");
        Button acceptButton = (Button) findViewById(R.id.acceptButton);
        Button refuseButton = (Button) findViewById(R.id.refuseButton);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        boolean isRecipient = pending && proposal.optLong("recipient") == myTeamId;
        boolean isSender = pending && proposal.optLong("sender") == myTeamId;
        acceptButton.setVisibility(isRecipient ? View.VISIBLE : View.GONE);
        refuseButton.setVisibility(isRecipient ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(isSender ? View.VISIBLE : View.GONE);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer("a");
            }
        });
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer("r");
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog progress = ProgressDialogs.show(LeagueExchangeDetailActivity.this, "SCAMBI", "Operazione in corso...", true, false);
                ApiClient.deleteExchange(myTeam.optLong("id"), proposal.optLong("id"), new DoneHandler(progress));
            }
        });

        setTitle("Scambio");
    }

    private void answer(String answer) {
        Dialog progress = ProgressDialogs.show(this, "SCAMBI", "Operazione in corso...", true, false);
        ApiClient.answerExchange(myTeam.optLong("id"), proposal.optLong("id"), answer, new DoneHandler(progress));
    }

    private class DoneHandler extends JsonHttpResponseHandler {
        private final Dialog progress;

        DoneHandler(Dialog progress) {
            this.progress = progress;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (isDestroyed())
                return;
            progress.dismiss();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            if (isDestroyed())
                return;
            progress.dismiss();
            String message = errorResponse != null ? errorResponse.optString("error_message", "") : "";
            ToastUtils.error(LeagueExchangeDetailActivity.this, message.isEmpty() ? "Si e' verificato un errore" : message, Toast.LENGTH_LONG).show();
        }
    }

    private void bindTeam(JSONObject team, TextView nameView, ImageView imageView) {
        nameView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        if (team == null) {
            nameView.setText("-");
            imageView.setImageDrawable(null);
            return;
        }
        nameView.setText(team.optString("team_name"));
        String primaryColor = team.isNull("primary_color") ? "000000" : team.optString("primary_color");
        String secondaryColor = team.isNull("secondary_color") ? "FFFFFF" : team.optString("secondary_color");
        MyApplication.setDefaultTeamLogo(imageView, Color.parseColor("#" + primaryColor), Color.parseColor("#" + secondaryColor));
    }

    private void addPlayers(LinearLayout layout, JSONArray players, int layoutId) {
        layout.removeAllViews();
        for (int i = 0; players != null && i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null)
                continue;
            View row = LayoutInflater.from(this).inflate(layoutId, layout, false);
            String name = player.optString("player");
            String team = player.optString("team");
            ((TextView) row.findViewById(R.id.playerRole)).setText(player.optString("role"));
            ((TextView) row.findViewById(R.id.playerName)).setText(name);
            ((TextView) row.findViewById(R.id.teamLabel)).setText(team.length() >= 3 ? team.substring(0, 3).toUpperCase() : team.toUpperCase());
            MyApplication.loadTeamLogo((ImageView) row.findViewById(R.id.teamImage), team);
            MyApplication.loadPlayerImage((de.hdodenhof.circleimageview.CircleImageView) row.findViewById(R.id.playerImage), name, team, true);
            layout.addView(row);
        }
    }
}
