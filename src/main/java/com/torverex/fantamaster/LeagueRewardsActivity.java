/*
 * Shows the signed-in user's rewards for the current league in a list. onCreate takes the league
 * from MyApplication.currentLeague and finds the team whose team_user_email matches the session
 * email. It then requests that team's rewards through ApiClient.getTeamRewards while a loading
 * dialog is shown. The callback appends each reward to rewardList, the list the RewardAdapter was
 * built on, and notifies the adapter. Each cell shows a reward as locked or claimable, and tapping
 * a claimable one opens a dialog whose positive button launches the reward's claim_url.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LeagueRewardsActivity extends MyBaseActivity {

    private JSONObject leagueData;

    private RewardAdapter rewardAdapter;
    /**
     * Backing list shared by the adapter and the network callback; it starts empty and grows only
     * when the rewards response arrives.
     */
    private List<JSONObject> rewardList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_rewards);

        // With no current league there is nothing to show, so the activity closes before any setup
        // that depends on it.
        leagueData = MyApplication.currentLeague;
        if (leagueData == null) {
            finish();
            return;
        }

        rewardList = new ArrayList<>();
        rewardAdapter = new RewardAdapter(this, R.layout.league_reward_cell, rewardList);

        ListView rewardsList = findViewById(R.id.rewardsList);
        rewardsList.setAdapter(rewardAdapter);

        JSONObject myTeam = null;

        // Scans teams in order and keeps the first whose email matches the session email ignoring
        // case; a missing email field reads as an empty string. A JSONException, such as a missing
        // teams array, is swallowed and leaves myTeam null.
        try {

            JSONArray teams = leagueData.getJSONArray("teams");

            for (int z = 0; z < teams.length(); z++) {
                JSONObject team = teams.getJSONObject(z);
                if (team.optString("team_user_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    myTeam = team;
                    break;
                }
            }

        } catch (JSONException jsone) {
        }

        // Without a matching team no reward request can be made, so the screen closes.
        if (myTeam == null) {
            finish();
            return;
        }

        // Shown before the request so both the success and failure callbacks can dismiss it; the
        // catch at the end of the next block dismisses it if the request is never sent.
        final Dialog loadingDialog = ProgressDialogs.show(this, "PREMI", "Caricamento in corso...", true, false);

        try {

            // getLong throws JSONException when the team has no usable id, which skips the request
            // entirely.
            ApiClient.getTeamRewards(myTeam.getLong("id"), new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    try {
                        // Rewards are appended in response order; if an element fails to parse,
                        // those already added stay in the list and are shown alongside the error
                        // toast.
                        JSONArray rewards = responseObject.getJSONArray("rewards");
                        for (int k = 0; k < rewards.length(); k++) {
                            JSONObject reward = rewards.getJSONObject(k);
                            rewardList.add(reward);
                        }
                        rewardAdapter.notifyDataSetChanged();
                    } catch (JSONException jsone) {
                        rewardAdapter.notifyDataSetChanged();
                        ToastUtils.normal(LeagueRewardsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Forwards text failures to the JSON overload with a null body; there
                    // getString on null throws, the broad catch takes it and the generic error
                    // toast appears.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseObject) {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    try {
                        // Shows the server's error_message when the body has one; a missing body
                        // or field falls back to the generic message.
                        String message = responseObject.getString("error_message");
                        ToastUtils.normal(LeagueRewardsActivity.this, message, Toast.LENGTH_LONG).show();
                    } catch (Exception jsone) {
                        ToastUtils.normal(LeagueRewardsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

            });

        } catch (JSONException jsone) {
            loadingDialog.dismiss();
        }

        // The interstitial attempt is best effort: any exception, including a failed cast of the
        // application, is ignored so the screen still loads.
        try {
            MyApplication application = (MyApplication) getApplication();
            application.maybeShowInterstitial(this);
        } catch (Exception e) {
            // no-op
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueRewards");

    }

    /**
     * Renders entries of rewardList, the same list instance handed to the superclass, into
     * league_reward_cell views.
     */
    private class RewardAdapter extends ArrayAdapter<JSONObject> {

        public RewardAdapter(Context context, int resource, List<JSONObject> rewards) {
            super(context, resource, rewards);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.league_reward_cell, parent, false);
            }

            final JSONObject reward = rewardList.get(position);

            TextView rewardName = convertView.findViewById(R.id.rewardName);
            TextView rewardDescription = convertView.findViewById(R.id.rewardDescription);
            ImageView rewardImage = convertView.findViewById(R.id.rewardImage);
            Button rewardButton = convertView.findViewById(R.id.rewardButton);

            rewardName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            rewardDescription.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            rewardButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // Resets every widget to the locked defaults and drops the old click listener first,
            // so a recycled cell never keeps a prior reward's text, image or claim action when a
            // field below is missing.
            rewardName.setText("");
            rewardDescription.setText("");
            rewardImage.setImageResource(R.drawable.fantanews);
            rewardButton.setText("Bloccato");
            rewardButton.setBackgroundResource(R.drawable.gray_button_background);
            rewardButton.setTextColor(ContextCompat.getColor(LeagueRewardsActivity.this, R.color.bluegrey));
            rewardButton.setOnClickListener(null);

            try {

                // Fields are read one at a time, so a JSONException partway leaves earlier fields
                // set and later ones at the defaults; for example a missing description keeps the
                // name but shows the locked button.
                rewardName.setText(reward.getString("name"));
                rewardDescription.setText(reward.getString("description"));
                rewardImage.setImageResource(R.drawable.fantanews); // placeholder immediato

                // A null or absent image_url keeps the placeholder; otherwise ImageLoader replaces
                // it asynchronously.
                if (!reward.isNull("image_url")) {
                    String imageUrl = reward.getString("image_url");
                    ImageLoader.getInstance().displayImage(imageUrl, rewardImage);
                }

                boolean achieved = reward.getBoolean("achieved");

                if (achieved) {
                    rewardButton.setText("Ottieni il Premio");
                    rewardButton.setBackgroundResource(R.drawable.green_button_background);
                    rewardButton.setTextColor(ContextCompat.getColor(LeagueRewardsActivity.this, R.color.colorPrimary));
                } else {
                    rewardButton.setText("Bloccato");
                    rewardButton.setBackgroundResource(R.drawable.gray_button_background);
                    rewardButton.setTextColor(ContextCompat.getColor(LeagueRewardsActivity.this, R.color.bluegrey));
                }

                // Attached whether or not the reward is achieved; the handler rereads achieved at
                // tap time and does nothing for locked rewards, and any missing field silently
                // ends the tap.
                rewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            boolean achieved = reward.getBoolean("achieved");
                            if (achieved) {

                                // Missing claim_instructions throws before the dialog is built, so
                                // no dialog appears.
                                String instructions = reward.getString("claim_instructions");

                                final AlertDialog dialog = new AlertDialog.Builder(LeagueRewardsActivity.this)
                                        .setCancelable(true)
                                        .setTitle("PREMI")
                                        .setMessage(instructions)
                                        .setPositiveButton("OTTIENI IL PREMIO", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                try {
                                                    // The claim URL is read only when the positive
                                                    // button is pressed; if it is missing, nothing is
                                                    // launched.
                                                    String url = reward.getString("claim_url");
                                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                    startActivity(webIntent);
                                                } catch (JSONException jsone) {

                                                }

                                            }
                                        })
                                        .setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create();

                                // getButton returns the buttons only once the dialog is shown, so
                                // colouring happens in the show listener; there is no neutral
                                // button here and the null check skips it.
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface shownDialog) {
                                        try {
                                            TextView buttonPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            TextView buttonNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                            TextView buttonNeu = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                                            if (buttonPos != null) buttonPos.setTextColor(Color.parseColor("#090c65"));
                                            if (buttonNeg != null) buttonNeg.setTextColor(Color.parseColor("#FF0040"));
                                            if (buttonNeu != null) buttonNeu.setTextColor(Color.parseColor("#090c65"));

                                        } catch (Exception e) {
                                            // nada
                                        }
                                    }
                                });

                                dialog.show();

                            }
                        } catch (JSONException jsone) {

                        }
                    }
                });

            } catch (JSONException jsone) {
            }

            return convertView;

        }

    }

}
