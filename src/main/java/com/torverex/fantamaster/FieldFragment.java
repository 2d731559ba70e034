/*
 * Lays out a football formation as rows of player cells, reading the formation, player names,
 * status data and match events from the fragment's argument bundle. populateGrid does all the
 * drawing, and refresh calls it only once the view exists. The integer under "parent" selects a
 * mode. The mode decides how much height is reserved below the grid, how progress bars are
 * coloured, whether event icons appear and whether cells react to taps. In mode 3, taps go through
 * PlayerClickListener to the PlayerActionListener given to setListener. In the same mode,
 * onActivityCreated may fetch remote skin JSON to fill the background and banner images; it reads
 * the mode field that populateGrid sets, so it depends on populateGrid having run first.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

public class FieldFragment extends Fragment {

    public FieldFragment() {
        // Starts with an empty bundle so getArguments() is non-null in populateGrid even before
        // any values are put; missing keys then fall back to the defaults read there, and with no
        // "players" list the grid is just cleared.
        this.setArguments(new Bundle());
    }

    /**
     * Copied from the "parent" argument by populateGrid; until that runs it stays 0, which is also
     * the value onActivityCreated sees when deciding on the skin request.
     */
    private int mode;
    private String formation;
    private List<String> players;
    /**
     * Kept from onCreateView so the asynchronous skin callback can look up the background and
     * banner views.
     */
    private View rootView;
    /**
     * Receives taps on cells in mode 3; may be null, in which case PlayerClickListener ignores the
     * tap.
     */
    private PlayerActionListener listener;

    public void setListener(PlayerActionListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws the grid from the current arguments, once the view exists.
     */
    public void refresh() {
        // populateGrid calls getView() without a check, so this guard keeps calls made before
        // onCreateView, or after the view is gone, from reaching it.
        if (getView() != null)
            populateGrid();
    }

    /**
     * Both methods receive the index of the cell in reading order, goalkeeper first and then row
     * by row, which is also the index into the "players" list.
     */
    public interface PlayerActionListener {
        void onPlayerClick(int position);
        void onPlayerLongClick(int position);
    }

    public void populateGrid() {
        final Bundle bundle = getArguments();
        // Defaults are formation "4-4-2" and mode 0; "players" has no default and may be null.
        formation = bundle.getString("formation", "4-4-2");
        players = bundle.getStringArrayList("players");
        mode = bundle.getInt("parent", 0);
        final String team = bundle.getString("team");
        String uncertains = null;
        HashMap<String, ArrayList<String>> events = null;
        List<Integer> statuses = null;
        List<Integer> probs = null;

        // "uncertains" is a string of names, each followed by ";", matched against each player
        // name in the cell loop.
        if (mode == 0) {
            uncertains = bundle.getString("uncertains","");
        }
        // Events keyed by player name are read only in modes 1, 3 and 5, the same modes that draw
        // event icons further down.
        if (mode == 1 || mode == 5 || mode == 3) {
            events = (HashMap<String, ArrayList<String>>) bundle.getSerializable("events");
        }
        PlayerClickListener clickListener = null;
        // Mode 3 is the only mode with tappable cells: one shared listener serves every cell and
        // tells them apart by the tag set on each cell.
        if (mode == 3) {
            clickListener = new PlayerClickListener();
            statuses = bundle.getIntegerArrayList("statuses");
            probs = bundle.getIntegerArrayList("probs");
        }
        if (mode == 5) {
            statuses = bundle.getIntegerArrayList("statuses");
            probs = bundle.getIntegerArrayList("probs");
        }

        LinearLayout gridView = getView().findViewById(R.id.gridView);
        // Views from a previous call are removed first, so repeated calls rebuild the grid instead
        // of stacking extra rows.
        gridView.removeAllViews();

        // Fewer than 11 names leaves the grid empty, since a full line-up fills eleven cells.
        if (players == null || players.size() < 11) return;

        ArrayList<String> gridTemplate = new ArrayList<>();
        // The first row always holds the single goalkeeper cell, so the formation string only
        // describes the outfield lines.
        gridTemplate.add("1");
        int maxCols = 1;
        try {
            // Example: "4-3-3" gives rows 1, 4, 3, 3 and maxCols 4; the widest line decides the
            // image size used in every row.
            String[] linesArray = formation.split("-");
            for ( int i = 0; i < linesArray.length ; i++ ) {
                int currCols = Integer.parseInt(linesArray[i]);
                if (currCols > maxCols) maxCols = currCols;
                gridTemplate.add(linesArray[i]);
            }
        } catch (Exception e) {
            // On a non-numeric part, rows for 4-4-2 are appended after any lines parsed before the
            // failure, and maxCols is forced to 4.
            gridTemplate.add("4");
            gridTemplate.add("4");
            gridTemplate.add("2");
            maxCols = 4;
        }

        int actionBarHeight = MyApplication.getActionBarSize();
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float scale = metrics.density;
        int heightNoBottomSpace;
        // Vertical space for the grid is the screen height minus the app's action bar size and a
        // mode-specific bottom margin in dp, scaled by density. Example: 1920 px high, action bar
        // 168 px, density 3 in mode 0 gives 1920 - 168 - 180 = 1572 px.
        if (mode == 0 || mode == 4) {
            heightNoBottomSpace = ( metrics.heightPixels - actionBarHeight) - (int) (60 * scale);
        } else if (mode == 1) {
            // Reserve more space when ads are shown
            if (MyApplication.hasFeature("remove_ads_2025")) heightNoBottomSpace = ( metrics.heightPixels - actionBarHeight) - (int) (80 * scale);
            else heightNoBottomSpace = ( metrics.heightPixels - actionBarHeight) - (int) (130 * scale);
        } else if (mode == 5) {
            heightNoBottomSpace = ( metrics.heightPixels - actionBarHeight) - (int) (80 * scale);
        } else if (mode == 2) {
            heightNoBottomSpace = ( metrics.heightPixels - actionBarHeight) - (int) (30 * scale);
        } else if (mode == 6) {
            heightNoBottomSpace = ( metrics.heightPixels - actionBarHeight) - (int) (100 * scale);
        } else if (mode == 3) {
            // A 48 dp fallback is used if the theme lookup fails; the theme's action bar height is
            // added back before 230 dp is subtracted below.
            int actionBarHeightPx = (int) (48 * scale);
            try {
                TypedValue tv = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                {
                    actionBarHeightPx = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
                    Log.i("Field", "Action bar height: " + actionBarHeightPx);
                }
            } catch (Exception e) {
                Log.i("Field", "Action bar height error: " + e.getMessage());
            }
            heightNoBottomSpace = ( metrics.heightPixels - actionBarHeight + actionBarHeightPx ) - (int) (230 * scale);
        } else {
            heightNoBottomSpace = ( metrics.heightPixels - actionBarHeight);
        }
        // Every row gets the same height; continuing the example, 1572 px over the rows 1, 4, 4, 2
        // gives 393 px per row.
        int cellHeight = heightNoBottomSpace / gridTemplate.size();

        int cellWidth;
        int parentWidthPixels = metrics.widthPixels;
        // This is the cell width in the widest row. Images use it in all rows so player pictures
        // match in size, while the cells themselves widen in rows with fewer players.
        int maxCellWidth = parentWidthPixels / maxCols;
        int currentPlayer = 0;
        for (int i = 0; i < gridTemplate.size(); i++) {
            int cols = Integer.parseInt(gridTemplate.get(i));
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLayout.setLayoutParams(layoutParams);
            // Create space between columns
            cellWidth = (parentWidthPixels / cols);
            for (int j = 0; j < cols; j++) {
                // Inflated with gridView as parent but not attached, so the cell gets layout
                // params that can be resized below before it is added to its row.
                View playerCell = mInflater.inflate(R.layout.field_cell, gridView, false);
                ImageView imageView = playerCell.findViewById(R.id.teamImage);
                TextView textView = playerCell.findViewById(R.id.playerName);
                ProgressBar progressBar = playerCell.findViewById(R.id.playerProb);
                textView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                playerCell.getLayoutParams().height = cellHeight;
                playerCell.getLayoutParams().width = cellWidth;

                // Divide by the maximum number of columns, so each cell has the same size
                int maxWidth = (int) (maxCellWidth - 10 * scale);
                // The image is square and fits both the narrowest column and the row height minus
                // 40 dp left for name and bar; in the example min(270 - 30, 393 - 120) = 240 px.
                int maxHeight = (int) (cellHeight - 40 * scale);
                imageView.getLayoutParams().height = Math.min(maxWidth, maxHeight);
                imageView.getLayoutParams().width = Math.min(maxWidth, maxHeight);

                // The bar and the name are capped at 110 dp, or at the narrowest-column width less
                // 10 dp if that is smaller.
                progressBar.getLayoutParams().width = Math.min((int) (110 * scale), (int) (maxCellWidth - 10 * scale));
                textView.getLayoutParams().width = Math.min((int) (110 * scale), (int) (maxCellWidth - 10 * scale));

                // Fill in player data
                String playerName = players.get(currentPlayer);
                if (mode == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    // The leading ";" lets the first name match too, and each name needs a
                    // trailing ";". With "Rossi;Bianchi;", Bianchi gets a half orange bar and
                    // players not in the list get a full green one.
                    if ((";" + uncertains).contains(";" + playerName + ";")) {
                        progressBar.setProgress(50);
                        progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.orange_progress_bar));
                    } else {
                        progressBar.setProgress(100);
                        progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.green_progress_bar));
                    }
                } else if (mode == 3 || mode == 5) {
                    // Statuses and probs are indexed like players, one entry per cell; an empty
                    // slot or a missing list hides the bar.
                    if (playerName != null && statuses != null && probs != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        int status = statuses.get(currentPlayer).intValue();
                        int prob = probs.get(currentPlayer).intValue();
                        // Status 1 shows a nearly empty red bar. Statuses 2 and 3 show the
                        // probability in orange with a floor of 5 so it stays visible; prob 0
                        // shows as 5. Status 4 shows full green, and 0 or any other value full
                        // blue.
                        switch (status) {
                            case 0:
                            default:
                                progressBar.setProgress(100);
                                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.blue_progress_bar));
                                break;
                            case 1:
                                progressBar.setProgress(5);
                                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.red_progress_bar));
                                break;
                            case 2:
                            case 3:
                                progressBar.setProgress(Math.max(5, prob));
                                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.orange_progress_bar));
                                break;
                            case 4:
                                progressBar.setProgress(100);
                                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.green_progress_bar));
                                break;
                        }
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setProgress(100);
                        progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.blue_progress_bar));
                    }
                } else {
                    // In other modes the bar stays invisible rather than gone, so it still takes
                    // its space and cells keep the same layout.
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setProgress(100);
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.blue_progress_bar));
                }
                // A null entry in players marks an empty slot in the line-up.
                if (playerName != null) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(playerName);
                    if (team != null) {
                        MyApplication.loadPlayerImage(imageView, playerName, team, true);
                    } else {
                        MyApplication.loadPlayerImage(imageView, playerName, null, true);
                    }
                } else {
                    // In mode 3, empty slots keep a visible "Aggiungi" label to tap; in other
                    // modes the label is hidden but keeps its space.
                    if (mode == 3) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText("Aggiungi");
                    } else {
                        textView.setVisibility(View.INVISIBLE);
                    }

                    MyApplication.loadPlayerImage(imageView, null, null, true);
                }

                if (mode == 1 || mode == 5 || mode == 3) {
                    LinearLayout eventsLayout = playerCell.findViewById(R.id.eventsView);
                    // One icon is drawn per event string, 20 dp square with a 4 dp gap to its
                    // right; a player absent from the map gets none.
                    eventsLayout.removeAllViews();

                    if (events.containsKey(playerName)) {
                        ArrayList<String> playerEvents = events.get(playerName);
                        for (int k = 0; k < playerEvents.size(); k++) {
                            String event = playerEvents.get(k);
                            ImageView eventIcon = new ImageView(getContext());
                            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams((int) (20 * scale), (int) (20 * scale));
                            lparams.setMargins(0,0,(int)(4*scale),0);
                            eventIcon.setLayoutParams(lparams);
                            MyApplication.loadEventIcon(eventIcon, event);
                            eventsLayout.addView(eventIcon);
                        }
                    }
                }

                if (mode == 3) {
                    playerCell.setClickable(true);
                    playerCell.setLongClickable(true);
                    // The tag is the index into players, read back by PlayerClickListener and
                    // passed on to the PlayerActionListener.
                    playerCell.setTag(currentPlayer);
                    playerCell.setOnClickListener(clickListener);
                    playerCell.setOnLongClickListener(clickListener);
                } else {
                    // Cells in the other modes are set non-clickable so they do not consume
                    // touches.
                    playerCell.setClickable(false);
                    playerCell.setLongClickable(false);
                }

                rowLayout.addView(playerCell);
                // Advances through players in reading order across all rows; it is not reset per
                // row.
                currentPlayer++;
            }
            gridView.addView(rowLayout);
        }
        return;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The skin is requested only in mode 3 and when the remove_ads_2025 feature is absent;
            // mode comes from the last populateGrid call, so without one it is 0 and nothing is
            // fetched.
            if (mode != 3 || MyApplication.hasFeature("remove_ads_2025")) return;
            Log.d("Skin", "Loading skin");
            final AsyncHttpClient client = new AsyncHttpClient();
            // The request runs asynchronously, and its callbacks may arrive after the screen has
            // been closed, hence the activity check in onSuccess.
            client.get("https://assets.fieldapp.example/skin/skin.json", new JsonHttpResponseHandler() {
                
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("Skin", "Skin not loaded");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.d("Skin", "Loaded skin");
                    try {
                        // getActivity() may be null once detached. That, or any JSON error such as
                        // a missing "skin_enabled" key, falls into the catch below and is only
                        // logged.
                        if (getActivity().isDestroyed()) return;
                        if (response.getBoolean("skin_enabled")) {
                            Log.d("Skin", "Setting skin");
                            // Load images
                            if (response.has("skin_background") && !response.isNull("skin_background")) {
                                ImageView backgroundImage = rootView.findViewById(R.id.backgroundImage);
                                backgroundImage.setVisibility(View.VISIBLE);
                                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(response.getString("skin_background"), backgroundImage);
                            }
                            if (response.has("skin_left_banner") && !response.isNull("skin_left_banner")) {
                                ImageView fieldLeftAd = rootView.findViewById(R.id.fieldLeftAd);
                                fieldLeftAd.setVisibility(View.VISIBLE);
                                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(response.getString("skin_left_banner"), fieldLeftAd);
                            }
                            if (response.has("skin_right_banner") && !response.isNull("skin_right_banner")) {
                                ImageView fieldRightAd = rootView.findViewById(R.id.fieldRightAd);
                                fieldRightAd.setVisibility(View.VISIBLE);
                                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(response.getString("skin_right_banner"), fieldRightAd);
                            }
                            // Activate CTAs
                            if (response.has("skin_left_cta") && !response.isNull("skin_left_cta")) {
                                // A CTA replaces the do-nothing listener set in onCreateView and
                                // opens its link with ACTION_VIEW; if no activity can handle the
                                // link, the exception is caught and ignored.
                                ImageView fieldLeftAd = rootView.findViewById(R.id.fieldLeftAd);
                                fieldLeftAd.setClickable(true);
                                final String ctaUrl = response.getString("skin_left_cta");
                                fieldLeftAd.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ctaUrl)));
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                            if (response.has("skin_right_cta") && !response.isNull("skin_right_cta")) {
                                ImageView fieldRightAd = rootView.findViewById(R.id.fieldRightAd);
                                fieldRightAd.setClickable(true);
                                final String ctaUrl = response.getString("skin_right_cta");
                                fieldRightAd.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ctaUrl)));
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                            // Each tracking URL is loaded as an image with memory and disk caching
                            // off, so a request goes out each time the skin is applied; the
                            // results are only logged.
                            if (response.has("skin_tracking") && !response.isNull("skin_tracking")) {
                                JSONArray tracking = response.getJSONArray("skin_tracking");
                                for (int i = 0; i < tracking.length(); i++) {
                                    final String trackingUrl = tracking.getString(i);
                                    com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).build();
                                    Log.i("Ads", "Found tracking pixel: "+trackingUrl);
                                    
                                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(trackingUrl, options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                            Log.e("Ads", "Failed to load tracking pixel: "+trackingUrl);
                                        }

                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                            Log.i("Ads", "Loading tracking pixel: "+trackingUrl);
                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            Log.i("Ads", "Loaded tracking pixel: "+trackingUrl);
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {
                                            
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Skin", "Error parsing skin data");
                    }
                }
            });
        } catch (Exception e) {
            // Failures while building the request are dropped without logging, and the field stays
            // usable without a skin.
            return;
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is stored for the later skin callback in onActivityCreated.
        rootView = inflater.inflate(R.layout.fragment_field, container, false);
        ImageView fieldLeftAd = rootView.findViewById(R.id.fieldLeftAd);
        ImageView fieldRightAd = rootView.findViewById(R.id.fieldRightAd);
        // Both banners start clickable with empty listeners; onActivityCreated swaps in a link
        // listener when the skin provides one.
        fieldLeftAd.setClickable(true);
        fieldLeftAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        fieldRightAd.setClickable(true);
        fieldRightAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return rootView;
    }
    /**
     * Shared by all cells in mode 3; it relies on each cell's tag being the Integer index set in
     * populateGrid.
     */
    private class PlayerClickListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onPlayerClick((Integer) view.getTag());
            }
        }
        @Override
        public boolean onLongClick(View view) {
            if (listener != null) {
                listener.onPlayerLongClick((Integer) view.getTag());
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }
}
