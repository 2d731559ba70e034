/*
 * Shows a league's trophy page: a header with up to three overall winners and a list of 38
 * per-matchday best scores. onCreate reads the league from MyApplication.currentLeague, attaches a
 * header view and a BestScoreAdapter bound to dayScores, shows a loading dialog and requests the
 * badges by league id. The success callback fills the header views and refills dayScores in place,
 * then notifies the adapter. The share menu item draws the content view into a bitmap, stores it
 * through MediaStore and offers it in a send chooser. onPause dismisses and drops the dialog,
 * which is why every callback checks it for null first.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import toast.ToastUtils;

public class LeagueBadgesActivity extends MyBaseActivity {

    /**
     * Static, so every instance shares it and the latest onCreate overwrites it; the share action
     * reads the league name from here.
     */
    private static JSONObject league;

    private BestScoreAdapter scoresAdapter;
    /**
     * The same list object is handed to the adapter, so the success callback must clear and add to
     * it rather than assign a new list, or the adapter would keep showing the old one.
     */
    private List<JSONObject> dayScores;
    private Dialog loadingDialog;
    /**
     * Kept as a field so the asynchronous success callback can still find the winner views inside
     * the list header.
     */
    private View headerView;

    /**
     * One row per matchday; ListView offsets positions for the header view, so position 0 here is
     * the first matchday row.
     */
    private class BestScoreAdapter extends ArrayAdapter<JSONObject> {

        public BestScoreAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.best_score_cell, parent, false);
            }

            TextView header = (TextView) v.findViewById(R.id.header);
            header.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            // Position is zero-based, so position 0 reads "Migliore 1a giornata" and position 37
            // reads "Migliore 38a giornata".
            header.setText(String.format("Migliore %da giornata", position + 1));

            JSONObject dayScore = dayScores.get(position);

            ImageView winnerImage = (ImageView) v.findViewById(R.id.winnerImage);
            TextView winnerName = (TextView) v.findViewById(R.id.winnerName);
            TextView winnerScore = (TextView) v.findViewById(R.id.winnerScore);
            winnerName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            winnerScore.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            try {
                // Three outcomes: no max_score shows "Non assegnato" and a dash; a score without a
                // user shows the score with a blank name and the placeholder; a user with a
                // picture URL loads it asynchronously.
                if (dayScore.isNull("max_score")) {
                    winnerImage.setImageResource(R.drawable.player);
                    winnerName.setText("Non assegnato");
                    winnerScore.setText("-");
                } else {
                    // Formats with the default locale to one decimal, so 72.5 shows as "72.5", or
                    // as "72,5" under an Italian locale.
                    winnerScore.setText(String.format("%.1f", dayScore.getDouble("max_score")));

                    if (dayScore.isNull("user")) {
                        winnerName.setText("");
                        winnerImage.setImageResource(R.drawable.player);
                    } else {
                        winnerName.setText(dayScore.getJSONObject("user").getString("name"));

                        if (dayScore.getJSONObject("user").isNull("profile_pic_url")) {
                            winnerImage.setImageResource(R.drawable.player);
                        } else {
                            // The placeholder drawable covers loading, empty URI and failure, and
                            // results are cached in memory and on disk so scrolling back does not
                            // refetch.
                            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.player).showImageForEmptyUri(R.drawable.player)
                                    .showImageOnFail(R.drawable.player).cacheInMemory(true).cacheOnDisk(true).build();
                            ImageLoader.getInstance().displayImage(dayScore.getJSONObject("user").getString("profile_pic_url"), winnerImage, options);
                        }
                    }
                }

            } catch (JSONException e) {
                // All three views are cleared because a recycled row would otherwise keep the
                // previous matchday's values.
                Log.e("LeagueBadges", "Error " + e.getMessage());
                winnerScore.setText("");
                winnerName.setText("");
                winnerImage.setImageDrawable(null);
            }

            return v;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_league_badges);

        // Without a current league there is nothing to request, and the return stops the rest of
        // onCreate from using a null league.
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }

        dayScores = new ArrayList<>();

        ListView lv = (ListView) findViewById(R.id.bestScoresList);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the list as parent only for layout params; it is added before setAdapter,
        // an order that older platform versions require for header views.
        headerView = inflater.inflate(R.layout.league_winners, lv, false);
        lv.addHeaderView(headerView);

        scoresAdapter = new BestScoreAdapter(this, R.layout.best_score_cell, dayScores);
        lv.setAdapter(scoresAdapter);

        loadingDialog = ProgressDialogs.show(this, "Trofei", "Caricamento in corso...", true, false);

        try {
            // A missing or non-numeric "id" throws here and the outer catch closes the activity
            // before any request is made.
            ApiClient.getLeagueBadges(league.getLong("id"), new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable e, JSONObject response) {
                    // onPause may already have dismissed and nulled the dialog by the time the
                    // response arrives.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    // Prefers the server's error_message; a null response or a missing key throws
                    // and falls back to the generic message.
                    try {
                        ToastUtils.normal(LeagueBadgesActivity.this, response.getString("error_message"),
                                Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ToastUtils.normal(LeagueBadgesActivity.this, "Si e' verificato un errore",
                                Toast.LENGTH_LONG).show();
                    }
                }

                // Called when the failure body is not JSON, so only the generic message can be
                // shown.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable e) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    ToastUtils.normal(LeagueBadgesActivity.this, "Si e' verificato un errore",
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                    JSONObject response) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    try {
                        ImageView firstImage = (ImageView) headerView.findViewById(R.id.firstWinner);
                        ImageView secondImage = (ImageView) headerView.findViewById(R.id.secondWinner);
                        ImageView thirdImage = (ImageView) headerView.findViewById(R.id.thirdWinner);
                        ImageView firstTrophy = (ImageView) headerView.findViewById(R.id.firstTrophy);
                        ImageView secondTrophy = (ImageView) headerView.findViewById(R.id.secondTrophy);
                        ImageView thirdTrophy = (ImageView) headerView.findViewById(R.id.thirdTrophy);

                        TextView firstName = (TextView) headerView.findViewById(R.id.firstName);
                        TextView secondName = (TextView) headerView.findViewById(R.id.secondName);
                        TextView thirdName = (TextView) headerView.findViewById(R.id.thirdName);

                        firstName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                        secondName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                        thirdName.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.player).showImageForEmptyUri(R.drawable.player)
                                .showImageOnFail(R.drawable.player).cacheInMemory(true).cacheOnDisk(true).build();

                        // Each podium slot is filled only if the array is long enough: with two
                        // winners, first and second are set and third shows "Non assegnato".
                        JSONArray winners = response.getJSONObject("badges").getJSONArray("winners");

                        if (winners.length() >= 1) {
                            firstName.setText(winners.getJSONObject(0).getJSONObject("user").getString("name"));

                            // A null picture URL becomes an empty string, which the image loader
                            // treats as an empty URI and shows the placeholder for.
                            String profilePicUrl = winners.getJSONObject(0).getJSONObject("user").isNull("profile_pic_url") ? "" :
                                    winners.getJSONObject(0).getJSONObject("user").getString("profile_pic_url");

                            ImageLoader.getInstance().displayImage(profilePicUrl, firstImage, options);
                        } else {
                            firstName.setText("Non assegnato");
                            firstImage.setImageResource(R.drawable.player);
                        }

                        if (winners.length() >= 2) {
                            secondName.setText(winners.getJSONObject(1).getJSONObject("user").getString("name"));

                            String profilePicUrl = winners.getJSONObject(1).getJSONObject("user").isNull("profile_pic_url") ? "" :
                                    winners.getJSONObject(1).getJSONObject("user").getString("profile_pic_url");

                            ImageLoader.getInstance().displayImage(profilePicUrl, secondImage, options);
                        } else {
                            secondName.setText("Non assegnato");
                            secondImage.setImageResource(R.drawable.player);
                        }

                        if (winners.length() >= 3) {
                            thirdName.setText(winners.getJSONObject(2).getJSONObject("user").getString("name"));

                            String profilePicUrl = winners.getJSONObject(2).getJSONObject("user").isNull("profile_pic_url") ? "" :
                                    winners.getJSONObject(2).getJSONObject("user").getString("profile_pic_url");

                            ImageLoader.getInstance().displayImage(profilePicUrl, thirdImage, options);
                        } else {
                            thirdName.setText("Non assegnato");
                            thirdImage.setImageResource(R.drawable.player);
                        }

                        // Cleared first so a repeated success does not append a second set of 38
                        // days.
                        dayScores.clear();
                        JSONObject days = response.getJSONObject("badges").getJSONObject("days");
                        // Days are keyed "1" to "38" and all must be present. A missing day
                        // throws, which leaves the list partly filled and the catch refreshes it.
                        for (int i = 1; i <= 38; i++) {
                            dayScores.add(days.getJSONObject(String.valueOf(i)));
                        }
                        scoresAdapter.notifyDataSetChanged();


                    } catch (JSONException e) {
                        Log.e("LeagueBadges", "Error " + e.getMessage());
                        scoresAdapter.notifyDataSetChanged();
                    }
                }

            });

        } catch (JSONException e) {
            finish();
            return;
        }

        // Interstitial errors are swallowed so they cannot stop the screen from opening.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {
            // Ignore
        }
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueBadges");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {

            try {
                View rootView = findViewById(android.R.id.content);
                // The bitmap takes the content view's current size; a zero width or height before
                // layout makes createBitmap throw, which the catch below logs.
                Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                rootView.draw(canvas);

                MyApplication.createCameraFolder();

                // insertImage returns a content URI string, or null if storing failed, in which
                // case nothing is shared.
                String path = MediaStore.Images.Media.insertImage(getContentResolver(),
                        bitmap, "Lega " + league.getString("name") + ": Trofei", null);

                if (path != null) {
                    Uri bitmapUri = Uri.parse(path);

                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                    shareIntent.setType("image/png");

                    startActivity(Intent.createChooser(shareIntent, "Condividi"));
                }

            } catch (Exception e) {
                Log.e("LeagueBadges", "Error sharing badges");
            }
            // Logged whenever the share item is tapped, even if storing or sharing failed.
            AnalyticsHelper.logEvent("SharedLeagueBadges");
            // Returning true marks the share item handled; any other item goes to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadingDialog!=null) {
        	loadingDialog.dismiss();
        	loadingDialog = null;
        }
    }

}
