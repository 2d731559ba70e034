/*
 * Builds an image of a team's roster: a top section with team shirt, logo, name and coaches, then
 * for each role a colored header row followed by rows of up to eight player cards. The constructor
 * inflates the layout, sizes the view from the roster, fills the team info and starts loading
 * every player's picture, counting finished loads until ready is set. captureWhenReady then polls
 * that flag once a second for a bounded number of tries, builds the card rows, waits 1.5 s and
 * draws the whole view into a bitmap handed to the callback. All its delayed steps are posted to
 * the main looper.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torverex.fantamaster.playersCompare.PlayerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RosterImageRenderer extends RelativeLayout {
    
    /**
     * Receives the rendered bitmap, or null when drawing it failed.
     */
    public interface ScreenshotCallback {
        void onCaptured(Bitmap bitmap);
    }

    /**
     * Role keys in display order; each one is trimmed and then looked up in playersByRole, so map
     * keys must match exactly after trimming.
     */
    private List<String> roleOrder = null;
    private Map<String, List<JSONObject>> playersByRole = null;

    /**
     * Width starts as 800 dp and is converted to pixels in setup; height starts at 300 and is
     * replaced by computeHeight only when the roster is non-empty, and onMeasure reports both.
     */
    private float width = 800;
    private float height = 300;

    /**
     * ready is raised once loadedCount reaches totalCount, or at once when there is nothing to
     * load or loading throws.
     */
    private boolean ready = false;
    private int loadedCount = 0;
    private int totalCount = 0;

    /**
     * retryCount counts calls to captureWhenReady and is reset only in setup.
     */
    private final int maxRetries = 5;
    private int retryCount = 0;


    /**
     * The following sizes are in dp and converted to pixels where used; computeHeight and
     * populateLayout read the same values, so the measured height matches the rows that get built.
     */
    private final float headerPadding = 100;
    private final float footerPadding = 40;

    private final float headerRowHeight = 34;
    private final int cardWidth = 76;
    private final int rowHeight = 124;
    private final int cardsPerRow = 8;
    private final int spacerWidth = 12;

    public RosterImageRenderer(Context context, final JSONObject teamObj, List<String> sequence, Map<String, List<JSONObject>> teamRoster) {
        super (context);
        setup(context, teamObj, sequence, teamRoster);
    }


    /**
     * With images never ready, calls run at 0, 1, 2, 3 and 4 s with retryCount 1 to 5; the fifth
     * fails the retryCount < 5 test, so rows are built at about 4 s and the bitmap is taken at
     * about 5.5 s. Because retryCount is not reset here, a later call on the same instance skips
     * the waiting.
     */
    public void captureWhenReady(final ScreenshotCallback callback) {
        try {
            if (callback == null) return;
            retryCount++;

            if (retryCount < maxRetries && !ready) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        captureWhenReady(callback);
                    }
                }, 1000);
            } else {
                // Card rows are added only here, so the captured image contains them; drawing is
                // then posted 1500 ms later instead of being done right away.
                populateLayout();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCaptured(getScreenshot());
                    }
                }, 1500);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Ignores the parent's constraints and reports the computed width and height, which
     * getScreenshot then reuses as exact measure specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int) width, (int) height);
    }

    /**
     * Clears layoutPlayers and, for each role in roleOrder, adds a header and then one horizontal
     * row per chunk of up to eight players. In a row each card is preceded by a 12 dp spacer and
     * the last card is followed by one, so a full row is 8 × (12 + 76) + 12 = 716 dp wide; a role
     * with 11 players gives rows of 8 and 3. An exception from any card, such as a missing key,
     * ends the loop and leaves the later roles out.
     */
    private void populateLayout() {
        try {
            if (roleOrder == null || roleOrder.isEmpty() ||
                    playersByRole == null || playersByRole.isEmpty()) return;

            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPlayers);
            layout.removeAllViews();

            for (int i = 0; i < roleOrder.size(); i++) {
                String roleBlock = roleOrder.get(i).trim();
                HeaderView header = new HeaderView(getContext());
                int headerHeight = DimensionUtils.dpToPx((int) headerRowHeight);
                header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
                header.setRole(roleBlock);
                layout.addView(header);

                // A role in roleOrder with no entry in the map still gets its header but no rows.
                if (playersByRole.containsKey(roleBlock)) {
                    List<JSONObject> roleItems = playersByRole.get(roleBlock);
                    List<List<JSONObject>> chunkRows = partition(roleItems, cardsPerRow);

                    for (int row = 0; row < chunkRows.size(); row++) {
                        List<JSONObject> rowItems = chunkRows.get(row);
                        int rowSize = rowItems.size();

                        LinearLayout container = new LinearLayout(getContext());
                        container.setOrientation(LinearLayout.HORIZONTAL);
                        container.setBackgroundColor(Color.TRANSPARENT);

                        int rowPx = DimensionUtils.dpToPx(rowHeight);
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowPx);
                        rowParams.gravity = Gravity.CENTER;
                        container.setGravity(Gravity.CENTER);
                        container.setLayoutParams(rowParams);

                        for (int idx = 0; idx < rowSize; idx++) {
                            View spacerLeft = new View(getContext());
                            spacerLeft.setBackgroundColor(Color.TRANSPARENT);
                            spacerLeft.setLayoutParams(new ViewGroup.LayoutParams(DimensionUtils.dpToPx(spacerWidth), rowPx));
                            container.addView(spacerLeft);

                            JSONObject player = rowItems.get(idx);
                            
                            // A null entry still leaves its left spacer, and if it is last in the
                            // row the trailing spacer is not added.
                            if (player != null) {
                                PlayerCell cell = new PlayerCell(getContext());
                                int cellPx = DimensionUtils.dpToPx(cardWidth);
                                cell.setLayoutParams(new LayoutParams(cellPx, rowPx));
                                cell.bind(player);
                                container.addView(cell);

                                if (idx == rowSize-1) {
                                    View spacerRight = new View(getContext());
                                    spacerRight.setBackgroundColor(Color.TRANSPARENT);
                                    spacerRight.setLayoutParams(new ViewGroup.LayoutParams(DimensionUtils.dpToPx(spacerWidth), rowPx));
                                    container.addView(spacerRight);
                                }
                            }
                        }
                        layout.addView(container);
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Order matters: the roster fields are set before computeHeight reads them, and the layout is
     * inflated before fillTeamInfo and the footer lookup search it for their views.
     */
    private void setup(Context context, final JSONObject teamObj, List<String> sequence, Map<String, List<JSONObject>> teamRoster) {
        View.inflate(getContext(), R.layout.league_team_players_share_view, this);

        this.roleOrder = sequence;
        this.playersByRole = teamRoster;
        this.retryCount = 0;

        width = AppUtils.dpToPx(width, context);
        computeHeight();

        setMeasuredDimension((int) width, (int) height);

        loadImages(teamRoster);
        fillTeamInfo(teamObj);

        TextView label = (TextView) findViewById(R.id.footer);
        label.setText("SCARICA GRATIS L'APP ➡ DOWNLOAD.EXAMPLE");
    }

    /**
     * Coach text: with a non-empty second_coach name, first_coach == 1 gives "COACH & SECOND" and
     * any other value gives "SECOND & COACH"; otherwise just the coach, or "-" when it is null.
     */
    private void fillTeamInfo(final JSONObject team) {
        if (team == null) return;

        try {
            ImageView teamShirt = (ImageView) findViewById(R.id.teamShirtImage);
            ImageView teamLogo = (ImageView) findViewById(R.id.teamLogoImage);
            TextView teamNameLabel = (TextView) findViewById(R.id.teamNameLabel);
            TextView coachNameLabel = (TextView) findViewById(R.id.coachNameLabel);

            teamNameLabel.setText(team.optString("team_name", "").toUpperCase());
            coachNameLabel.setText("");

            String coach = team.isNull("coach") ? "-" : team.getString("coach");
            if (!team.isNull("second_coach") && !team.getJSONObject("second_coach").optString("name", "").isEmpty()) {
                String secondCoach = team.getJSONObject("second_coach").getString("name");
                if (team.optInt("first_coach", 0) == 1) coachNameLabel.setText(String.format(Locale.getDefault(), "%s & %s", coach, secondCoach).toUpperCase());
                else coachNameLabel.setText(String.format(Locale.getDefault(), "%s & %s", secondCoach, coach).toUpperCase());
            } else {
                coachNameLabel.setText(coach.toUpperCase());
            }

            // Missing emblem and colors fall back to 1, black and white; colors are stored without
            // the leading '#', which is added here, and a string Color.parseColor rejects throws,
            // ending this method before shirt and logo are set.
            int emblem = team.isNull("emblem_type") ? 1 : team.getInt("emblem_type");
            String primary = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
            String secondary = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");

            int primaryColor = Color.parseColor("#" + primary);
            int secondaryColor = Color.parseColor("#" + secondary);

            // A missing shirt object, a null URL or an empty URL all draw the generated default
            // shirt; otherwise the old drawable is cleared and the image loads asynchronously.
            if (team.isNull("shirt") || team.getJSONObject("shirt").isNull("shirt_url") || team.getJSONObject("shirt").getString("shirt_url").isEmpty()) {
                MyApplication.setDefaultTeamShirt(teamShirt, emblem, primaryColor, secondaryColor);
            } else {
                teamShirt.setImageDrawable(null);
                ImageLoader.getInstance().displayImage(team.getJSONObject("shirt").getString("shirt_url"), teamShirt, AppUtils.DISPLAY_OPTIONS);
            }

            if (team.isNull("team_logo") || team.getString("team_logo").isEmpty()) {
                MyApplication.setDefaultTeamLogo(teamLogo, primaryColor, secondaryColor);
            } else {
                teamLogo.setImageDrawable(null);
                ImageLoader.getInstance().displayImage(team.getString("team_logo"), teamLogo, AppUtils.DISPLAY_OPTIONS);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Height in px = top padding + one header per role + one row height per started group of eight
     * players + footer padding. For four roles with 3, 8, 9 and 6 players the rows are 1, 1, 2 and
     * 1, giving 100 + 4 × 34 + 5 × 124 + 40 = 896 dp before conversion. Headers count roleOrder,
     * or the map size when it is null, while rows count every map entry, including roles absent
     * from roleOrder.
     */
    private void computeHeight() {
        try {
            if (playersByRole == null || playersByRole.isEmpty()) return;

            float headersHeight = AppUtils.dpToPx((int) headerRowHeight, getContext()) * (roleOrder != null ? roleOrder.size() : playersByRole.size());
            float rowsHeight = 0;

            for (Map.Entry<String, List<JSONObject>> set : playersByRole.entrySet()) {
                if (set.getValue() != null && !set.getValue().isEmpty()) {
                    int remainder = set.getValue().size() % cardsPerRow;
                    int rowsCount = set.getValue().size() / cardsPerRow;
                    if (remainder > 0) rowsCount++;
                    rowsHeight += AppUtils.dpToPx((int) rowHeight, getContext()) * rowsCount;
                }
            }

            height = AppUtils.dpToPx((int)headerPadding, getContext()) + headersHeight + rowsHeight + AppUtils.dpToPx((int)footerPadding, getContext());
        } catch (Exception e) {

        }
    }

    private void updateReady() {
        ready = loadedCount >= totalCount;
    }

    /**
     * Requests every player's picture with memory and disk caching, using the normalized name as
     * the image URI. totalCount grows by each role's list size, and each player adds one to
     * loadedCount: immediately when its name is empty, otherwise in the failed, complete or
     * cancelled callback. A null role list or player throws into the catch, which marks ready so
     * capture does not wait out the retries.
     */
    private void loadImages(Map<String, List<JSONObject>> teamRoster) {
        try {
            if (teamRoster == null || teamRoster.isEmpty()) {
                ready = true;
                return;
            }

            final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            loadedCount = 0;
            totalCount = 0;

            for (Map.Entry<String, List<JSONObject>> set : teamRoster.entrySet()) {
                totalCount += set.getValue().size();

                for (JSONObject player : set.getValue()) {
                    String playerName = player.optString("name", "");

                    if (!playerName.isEmpty()) {
                        playerName = MyApplication.normalizeName(playerName, true);

                        ImageLoader.getInstance().loadImage(playerName, imageOptions, new ImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String url, View view, FailReason failReason) {
                                loadedCount++;
                                updateReady();
                            }

                            @Override
                            public void onLoadingStarted(String url, View view) {

                            }

                            @Override
                            public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                                loadedCount++;
                                updateReady();
                            }

                            @Override
                            public void onLoadingCancelled(String url, View view) {
                                loadedCount++;
                                updateReady();
                            }
                        });
                    } else {
                        loadedCount++;
                        updateReady();
                    }
                }
            }

        } catch (Exception e) {
            ready = true;
        }
    }

    /**
     * Re-measures at the current measured size, lays out at the current position and draws the
     * view into a new ARGB_8888 bitmap; the canvas is shifted by the scroll offset so the content
     * lines up with the bitmap origin.
     */
    private Bitmap getScreenshot() {
        try {
            measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getMeasuredWidth() + getLeft(), getMeasuredHeight() + getTop());

            Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.translate(-getScrollX(), -getScrollY());
            draw(canvas);
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Role header row: setRole maps the codes P, D, C, T and A to a color resource and a label,
     * and any other code gets a transparent background and an empty label; a null code leaves the
     * header unchanged.
     */
    private class HeaderView extends LinearLayout {
        public HeaderView(Context context) {
            super(context);
            inflateHeader();
        }

        private void inflateHeader() {
            inflate(getContext(), R.layout.league_team_players_share_header, this);
        }

        public void setRole(final String roleCode) {
            if (roleCode == null) return;

            String label = "";
            switch (roleCode) {
                case "P":
                    setBackgroundResource(R.color.goalkeeper);
                    label = "Portieri";
                    break;
                case "D":
                    setBackgroundResource(R.color.defender);
                    label = "Difensori";
                    break;
                case "C":
                    setBackgroundResource(R.color.midfielder);
                    label = "Centrocampisti";
                    break;
                case "T":
                    setBackgroundResource(R.color.playmaker);
                    label = "Trequartisti";
                    break;
                case "A":
                    setBackgroundResource(R.color.attacker);
                    label = "Attaccanti";
                    break;
                default:
                    setBackgroundColor(Color.TRANSPARENT);
                    break;
            }

            TextView roleLabel = (TextView) findViewById(R.id.roleLabel);
            roleLabel.setText(label);
        }

    }

    private class PlayerCell extends RelativeLayout {
        public PlayerCell(Context context) {
            super(context);
            init();
        }

        private void init() {
            setBackgroundColor(Color.TRANSPARENT);
            View.inflate(getContext(), R.layout.league_team_players_share_item, this);
        }

        /**
         * role, player and team are required, and getString throws when one is absent, which
         * aborts populateLayout. Both rating values read "SV" when avg is 0, else each is
         * formatted with one decimal in Italian style, e.g. 6.5 becomes "6,5"; a missing info, avg
         * or favg shows "-". Only one banner is set, by priority transferred, injured, banned,
         * doubt; with none of them the banner is hidden.
         */
        private void bind(final JSONObject playerObj) throws JSONException {
            if (playerObj == null || playerObj.length() == 0) return;
            PlayerView playerCard = (com.torverex.fantamaster.playersCompare.PlayerView) findViewById(R.id.playerCard);
            playerCard.hideProgressBar();

            playerCard.setBottomLeftLabel("M");
            playerCard.setBottomRightLabel("FM");

            playerCard.setPlayerRole(playerObj.getString("role"));
            playerCard.setPlayerName(playerObj.getString("player"));
            playerCard.setPlayerPictureForPlayer(playerObj.getString("player"));
            playerCard.setTeam(playerObj.getString("team"));

            boolean transferred = playerObj.optBoolean("transferred");
            boolean injured = false;
            boolean doubted = false;
            boolean banned = false;

            if (!playerObj.isNull("info")) {
                final JSONObject infoObj = playerObj.getJSONObject("info");

                injured = infoObj.optBoolean("injured", false);
                banned = infoObj.optBoolean("banned", false);
                doubted = infoObj.optBoolean("injured_doubt", false);

                if (!infoObj.isNull("avg") && !infoObj.isNull("favg")) {
                    double avgRating = infoObj.getDouble("avg");
                    double favgRating = infoObj.getDouble("favg");
                    playerCard.setBottomLeftValue(avgRating == 0 ? "SV": String.format(Locale.ITALY, "%.1f", avgRating));
                    playerCard.setBottomRightValue(avgRating == 0 ? "SV" : String.format(Locale.ITALY, "%.1f", favgRating));
                } else {
                    playerCard.setBottomLeftValue("-");
                    playerCard.setBottomRightValue("-");
                }
            } else {
                playerCard.setBottomLeftValue("-");
                playerCard.setBottomRightValue("-");
            }

            if (transferred) playerCard.setIsPlayerTransferred(true);
            else if (injured) playerCard.setIsPlayerInjured(true);
            else if (banned) playerCard.setIsPlayerBanned(true);
            else if (doubted) playerCard.setIsPlayerInDoubt(true);
            else playerCard.hideBanner();

            playerCard.setSpecialFantacard(playerObj.isNull("card") ? null : playerObj.getJSONObject("card"));
        }

    }

    /**
     * Splits a list into consecutive copied chunks of at most size elements, e.g. 11 items with
     * size 8 give chunks of 8 and 3; an empty list gives no chunks, and size must be positive.
     */
    private <T> List<List<T>> partition(List<T> list, int size) {
        final List<List<T>> parts = new ArrayList<>();
        final int listSize = list.size();
        for (int i = 0; i < listSize; i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(listSize, i + size))));
        }
        return parts;
    }
}
