/*
 * Shows a bottom sheet listing teams, each expandable to reveal its players, and turns a tap on a
 * player's action into a proposed bid amount. show() builds the sheet, wires the price and
 * quotation radio buttons and the percentage slider, collapses all teams and attaches a
 * TeamsAdapter that reads the shared teams list. Expanding a team writes an "expanded" flag into
 * its JSON object and rebinds that row. A player tap goes through showBidDialog, which scales a
 * player value by the slider percentage and opens a ReleaseCreditsDialog. That dialog's onRelease
 * callback forwards player, team and credits to the BidSelectionListener and closes the sheet.
 */
package com.torverex.fantamaster.newBid;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.slider.Slider;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.R;

import bid.PlayerView2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamsTransferPicker implements ReleaseCreditsDialog.ReleaseListener{
    /**
     * Price mode scales the player's "value" field and quotation mode its "current_value" field;
     * see showBidDialog.
     */
    private enum  BidMode{price,quotation}
    private AppCompatActivity activity = null;
    private JSONObject settings;
    private BottomSheetLayout bottomSheet = null;
    private BidMode bidMode = BidMode.price;
    private List<JSONObject> teams = null;
    /**
     * Bid percentage from the slider, starting at 50. It survives repeated show() calls on the
     * same instance, because show() restores the slider from it.
     */
    private float sliderValue = 50;
    private ImageButton priceButton = null;
    private ImageButton quotationButton = null;
    private RecyclerView teamsList = null;
    private TeamsAdapter adapter = null;
    private BidSelectionListener listener = null;
    /**
     * Puts each team object from the array into teams. With a null activity it returns before
     * teams is created. A failing element stops the loop, keeping the teams read so far.
     */
    public TeamsTransferPicker(AppCompatActivity activity, JSONArray teamsArray, JSONObject settings) {
        this.activity = activity;

        if (this.activity == null){
            return;
        }

        try {
            this.settings = settings;
            teams = new ArrayList<>();

            if (teamsArray != null){
                for (int i=0; i<teamsArray.length();i++){
                    teams.add(teamsArray.getJSONObject(i));
                }
            }


        }catch (Exception e){

        }
    }

    private void showBidDialog(JSONObject team, JSONObject player){
        try{
            // The slider value is a percentage; zero or less becomes 1, and the float is
            // truncated, so 37.9 becomes 37.
            int bidValue = sliderValue <= 0.0 ? 1 : (int)sliderValue;

            // Example in price mode: value 40 with the slider at 50 gives 40 * 50 / 100 = 20, with
            // integer division truncating.
            if (bidMode == BidMode.price){
                bidValue = (player.optInt("value",1) * bidValue) / 100;
            }else{
                bidValue = (player.optInt("current_value",1) * bidValue) / 100;
            }

            // Small values can truncate to 0, e.g. value 1 at 50% gives 0, so the bid is raised to
            // 1.
            if (bidValue <= 0){
                bidValue = 1;
            }

            // The dialog reports back through onRelease on this picker.
            ReleaseCreditsDialog dialog = new ReleaseCreditsDialog(activity,team,player, bidValue);
            dialog.setListener(this);
            dialog.show();
        }catch (Exception ex){

        }
    }

    /**
     * Sets expanded to false in every team object the adapter binds, so the next bind shows every
     * team collapsed.
     */
    private void resetExpanded(){
        try {
            if (teams != null && !teams.isEmpty()) {
                for (int i = 0; i < teams.size(); i++) {
                    JSONObject team = teams.get(i);
                    team.put("expanded", false);
                }
            }
        }catch (Exception ex){}
    }

    /**
     * The selected radio is made unclickable, so tapping it again does nothing, while the other
     * stays clickable to switch modes. It needs the buttons that show() looks up.
     */
    private void selectPriceMode(){
        try {
            bidMode = BidMode.price;
            priceButton.setImageResource(R.drawable.radio_fill);
            priceButton.setClickable(false);
            quotationButton.setImageResource(R.drawable.radio_empty);
            quotationButton.setClickable(true);
        }catch (Exception ex){

        }
    }

    private void selectQuotationMode(){
        try {
            bidMode = BidMode.quotation;
            priceButton.setImageResource(R.drawable.radio_empty);
            priceButton.setClickable(true);
            quotationButton.setImageResource(R.drawable.radio_fill);
            quotationButton.setClickable(false);
        }catch (Exception e){

        }
    }

    @Override
    public void onRelease(JSONObject team, JSONObject player, int credits) {
        try {
            if (listener != null){
                listener.onBidSelected(player,team,credits);
            }

            dismissBottomSheet();
        }catch (Exception ex){}
    }

    private class TeamsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        /**
         * Returns null for an out-of-range position or a null list; bind then leaves the row in
         * its reset state.
         */
        private JSONObject getTeam(int position){
            try {
                return teams.get(position);
            }catch (Exception ex){
                return null;
            }
        }

        @Override
        public int getItemCount() {
            // A null teams list throws here and counts as zero rows.
            try {
                return teams.size();
            }catch (Exception e){
                return 0;
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                TeamViewHolder viewHolder = (TeamViewHolder)holder;
                JSONObject team = getTeam(position);
                viewHolder.bind(team, position);
            }catch (Exception ex){}
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TeamViewHolder holder = null;
            try {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_bid_teams_transfers_picker_item,parent,false);
                holder = new TeamViewHolder(view);
            }catch (Exception ex){}

            // Null when inflation failed.
            return holder;
        }

        public class TeamViewHolder extends RecyclerView.ViewHolder{
            private RelativeLayout teamLayout = null;
            private TextView teamNameText = null;
            private ImageView arrowImage = null;
            private LinearLayout creditsLayout = null;
            private TextView creditsText = null;
            private RelativeLayout headerLayout = null;
            private LinearLayout playersLayout = null;

            public TeamViewHolder(View view){
                super(view);
                teamLayout = view.findViewById(R.id.layoutTeam);
                teamNameText = view.findViewById(R.id.teamName);
                arrowImage = view.findViewById(R.id.arrowImageView);
                creditsLayout = view.findViewById(R.id.layoutCredits);
                creditsText = view.findViewById(R.id.textCredits);
                headerLayout = view.findViewById(R.id.layoutListHeader);
                playersLayout = view.findViewById(R.id.layout_players);
            }

            /**
             * Rebuilds the player rows from scratch, removing existing children first so a rebound
             * holder keeps no rows from a previous team. With no players array or an empty one,
             * the container stays hidden as resetViews left it.
             */
            private void renderPlayers(JSONObject team){
                try {
                    playersLayout.removeAllViews();
                    JSONArray players = team.optJSONArray("players");

                    if (players == null || players.length() == 0){
                        return;
                    }

                    for (int i=0; i<players.length();i++){
                        final JSONObject player = players.getJSONObject(i);


                        // Each row's handler captures this team, so the bid dialog gets the team
                        // the player was listed under together with the player the row reports.
                        PlayerRowView playerRowView = new PlayerRowView(activity);
                        playerRowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PlayerView2.getViewHeight()));
                        playerRowView.setPlayer(player);
                        playerRowView.setListener(new PlayerRowView.PlayerClickListener() {
                            @Override
                            public void onPlayerClicked(JSONObject selectedPlayer) {
                                try {
                                    showBidDialog(team,selectedPlayer);
                                }catch (Exception e){}
                            }
                        });
                        playersLayout.addView(playerRowView);

                    }

                    playersLayout.setVisibility(View.VISIBLE);

                }catch (Exception ex){}
            }

            /**
             * RecyclerView reuses holders, so every bind first clears what a previous team left.
             * It hides the credits, header and players, removes the click handler, turns the arrow
             * to 180 degrees (collapsed) and shows credits as "-".
             */
            private void resetViews(){
                try {
                    creditsLayout.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                    teamLayout.setClickable(false);
                    teamLayout.setOnClickListener(null);
                    teamNameText.setText("");
                    arrowImage.setRotation(180.0f);
                    creditsText.setText("-");
                    playersLayout.setVisibility(View.GONE);
                    playersLayout.removeAllViews();
                }catch (Exception e){}
            }

            public void bind(JSONObject team, int position){
                try {
                    resetViews();
                    // A null or empty team keeps the reset row, with no click handler.
                    if (team == null || team.length() == 0){
                        return;
                    }

                    String teamName = team.optString("team_name","");
                    boolean expanded = team.optBoolean("expanded",false);
                    // A missing or JSON-null players key counts as 0 players; e.g. a team named
                    // Lions with three players shows "Lions (3)".
                    int playerCount = team.isNull("players") ? 0 : team.optJSONArray("players").length();

                    this.teamNameText.setText(String.format("%s (%d)",teamName,playerCount));

                    if (expanded){
                        arrowImage.setRotation(0.0f);
                        // Credits show only when budget is present and not null; a negative or
                        // non-numeric budget gives -1 from optInt and shows "-".
                        if (team.isNull("budget") == false){
                            int budget = team.optInt("budget",-1);
                            if (budget < 0){
                                creditsText.setText("-");
                            }else{
                                creditsText.setText(String.format("%d",budget));
                            }
                        }

                        creditsLayout.setVisibility(View.VISIBLE);
                        headerLayout.setVisibility(View.VISIBLE);

                        //Add players
                        renderPlayers(team);
                    }
                        // The handler captures expanded and position from this bind. Flipping the
                        // stored flag and notifying the item makes the adapter call bind again,
                        // which reads the new flag; e.g. a collapsed team at position 2 becomes
                        // expanded and its players are rendered on that rebind.
                        this.teamLayout.setClickable(true);
                        this.teamLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    teams.get(position).put("expanded",!expanded);
                                    TeamsAdapter.this.notifyItemChanged(position);
                                }catch (Exception ex){

                                }
                            }
                        });

                }catch (Exception ex){}
            }
        }
    }

    public void setListener(BidSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing until show() has found the sheet.
     */
    public void dismissBottomSheet(){
        try {
            if (bottomSheet != null){
                bottomSheet.dismissSheet();
            }
        }catch (Exception ex){}
    }

    public void show(){
        try {
            // The peek translation is the screen height minus 100 dp, converted to pixels; e.g. an
            // 800 dp screen peeks at 700 dp.
            int deviceHeight = DimensionUtils.getScreenHeightDp();
            int customHeight = deviceHeight - 100;
            bottomSheet = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(customHeight));


            // Inflated with attachToRoot false because showWithSheetView adds the view to the
            // sheet itself.
            View view = LayoutInflater.from(activity).inflate(R.layout.new_bid_teams_transfers_picker_layout,bottomSheet,false);
            bottomSheet.showWithSheetView(view);

            ImageView closeButton = view.findViewById(R.id.image_close);
            closeButton.setClickable(true);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissBottomSheet();
                }
            });

            priceButton = (ImageButton)view.findViewById(R.id.buttonRadioPrice);
            quotationButton = (ImageButton) view.findViewById(R.id.buttonRadioQuotation);

            priceButton.setClickable(true);
            priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectPriceMode();
                }
            });

            quotationButton.setClickable(true);
            quotationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectQuotationMode();
                }
            });

            // Each show resets the mode to price and collapses all teams before the adapter is
            // attached, so the first bind sees every team collapsed.
            selectPriceMode();
            resetExpanded();


            Slider discreteSlider = (Slider) view.findViewById(R.id.discreteSlider);
            // The slider starts at the last stored percentage. Each change is stored in
            // sliderValue, which showBidDialog reads at tap time.
            discreteSlider.setValue(sliderValue);
            discreteSlider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser) {
                    sliderValue = value;
                    Log.d("NEW Value",""+sliderValue);
                }
            });

            teamsList = (RecyclerView)view.findViewById(R.id.list);
            teamsList.setVerticalScrollBarEnabled(false);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            teamsList.setLayoutManager(linearLayoutManager);
            // A new adapter is made on each show, and it reads the shared teams list directly.
            adapter = new TeamsAdapter();
            teamsList.setAdapter(adapter);

        }catch (Exception ex){
            Log.e("Error",ex.getLocalizedMessage());
        }
    }

    /**
     * Receives the chosen player, its team and the bid value passed through onRelease.
     */
    public interface BidSelectionListener{
        void onBidSelected(JSONObject player, JSONObject team, int value);
    }
}
