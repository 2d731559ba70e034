/*
 * Drives the header of a league bid screen, showing either the player currently up for bidding or
 * an empty-state panel, in an admin variant and a user variant. Calls to setLeagueAdmin and
 * setPlayer run refreshLayout, which picks updateAdminLayout or updateUserLayout from the stored
 * flag and player. Server JSON supplied through setServerData decides the admin prompt (call mode
 * or role extraction, or a message when no extraction is possible) and whether the T role button
 * appears. The role buttons keep one selection in selectedRole, which the extract button passes to
 * the AdminActionListener along with call, cancel and discard events. Nearly every method catches
 * and ignores exceptions, so a failing step leaves the views as they were at that point.
 */
package com.torverex.fantamaster.newBid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import de.hdodenhof.circleimageview.CircleImageView;

import me.grantland.widget.AutofitHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compound view whose visible panels depend on three pieces of shared state: leagueAdmin, player
 * and serverData; view references are filled once in setup and reused by every refresh.
 */
public class LeagueBidNewHeaderView extends LinearLayout {

    private Context context = null;
    /**
     * Selects the admin or user branch in refreshLayout and the height table in getViewHeight;
     * false until setLeagueAdmin is called.
     */
    private boolean leagueAdmin  = false;
    /**
     * Receives admin button events; may stay null, and every click handler checks for that before
     * calling it.
     */
    private AdminActionListener listener = null;
    /**
     * Player currently shown; null or an empty object both count as "no player" through hasPlayer.
     */
    private JSONObject player = null;
    /**
     * Server state read by the empty-state and role-visibility checks; null makes every one of
     * those checks return false.
     */
    private JSONObject serverData = null;

    private RelativeLayout emptyAdminLayout = null;
    private RelativeLayout emptyUserLayout = null;
    private LinearLayout playerContainerView = null;
    private RelativeLayout playerLayout = null;
    private LinearLayout adminCancelView = null;
    private TextView adminTitleText = null;
    private TextView adminCallText = null;
    private TextView adminCancelText = null;
    private TextView adminDiscardText = null;

    private CircleImageView playerImage = null;
    private TextView playerName = null;
    private TextView playerRole = null;
    private TextView teamLabel = null;
    private ImageView teamImage = null;
    private TextView playerValue = null;
    private TextView playerCaps = null;
    private TextView playerAvg = null;
    private TextView playerFantaAvg = null;

    private LinearLayout adminNotCallButtonsLayout = null;

    private TextView extractText = null;
    private TextView adminExtractText = null;
    private TextView extractAllText = null;
    private TextView extractPText = null;
    private TextView extractDText = null;
    private TextView extractCText = null;
    private TextView extractTText = null;
    private TextView extractAText = null;


    /**
     * Role code passed to onExtractRole; starts as "ALL" to match the button that resetRoleButtons
     * highlights at setup.
     */
    private String selectedRole = "ALL";

    /**
     * Two-argument constructor, the form Android uses when the view is inflated from XML; all
     * wiring happens in setup.
     */
    public LeagueBidNewHeaderView(Context context, AttributeSet attrs) {
        super(context,attrs);
        setup(context);
    }

    /**
     * Returns a pixel height from three cases: admin with a player 140dp, user with a player 96dp,
     * and 88dp for either role without one; the admin case is taller because the cancel row is
     * shown under the player.
     */
    public int getViewHeight(){
        if(leagueAdmin){
            if(hasPlayer()) return DimensionUtils.dpToPx(140);
            else return DimensionUtils.dpToPx(88);
        }
        else {
            if(hasPlayer()) return DimensionUtils.dpToPx(96);
            else return DimensionUtils.dpToPx(88);
        }
    }

    /**
     * Stores the flag and immediately rebuilds the layout, so the panels switch without a separate
     * refresh call.
     */
    public void setLeagueAdmin(boolean admin){
        leagueAdmin = admin;
        refreshLayout();
    }

    public void setListener(AdminActionListener l){
        listener = l;
    }

    /**
     * Replacing the player, or passing null or an empty object to clear it, rebuilds the layout
     * right away from the current admin flag.
     */
    public void setPlayer(JSONObject json){
        player = json;
        refreshLayout();
    }

    /**
     * Only the empty-state text is refreshed here, and only when no player is held; the T role
     * button and the panel visibility are not re-evaluated until the next refreshLayout.
     */
    public void setServerData(JSONObject json){
        serverData = json;
        // Checks the field for null rather than calling hasPlayer, so an empty JSONObject player
        // also blocks this refresh.
        if(player == null) updateEmptyState();
    }

    /**
     * Admin branch of refreshLayout: with a player it binds and shows the player plus the cancel
     * row, otherwise it shows the admin empty panel with its extraction controls.
     */
    private void updateAdminLayout(){
        try{
            emptyUserLayout.setVisibility(View.GONE);
            // The user empty panel is hidden first so that the admin and user empty panels are
            // never both visible after this call.
            if(hasPlayer()) {
                bindPlayer();
                playerContainerView.setVisibility(View.VISIBLE);
                adminCancelView.setVisibility(View.VISIBLE);
                emptyAdminLayout.setVisibility(View.GONE);
            }
            else {
                // Both the T button visibility and the prompt text are updated before the empty
                // panel is made visible, so it appears already in its final state.
                updateTRoleVisibility();
                playerContainerView.setVisibility(View.GONE);
                adminCancelView.setVisibility(View.GONE);
                updateEmptyState();
                emptyAdminLayout.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex){}
    }

    /**
     * User branch of refreshLayout: all admin views are hidden and either the bound player or the
     * user empty panel is shown.
     */
    private void updateUserLayout(){
        try{
            emptyAdminLayout.setVisibility(View.GONE);
            // The cancel row is admin-only, so it is hidden even when a player is present.
            adminCancelView.setVisibility(View.GONE);
            if(hasPlayer()) {
                bindPlayer();
                playerContainerView.setVisibility(View.VISIBLE);
                emptyUserLayout.setVisibility(View.GONE);
            }
            else {
                playerContainerView.setVisibility(View.GONE);
                emptyUserLayout.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex){}
    }

    /**
     * Single entry point for rebuilding the header; callers change state first and then call this,
     * since the branches read leagueAdmin and player directly.
     */
    private void refreshLayout(){
        if(leagueAdmin) updateAdminLayout();
        else updateUserLayout();
    }

    /**
     * True only for a non-null player object with at least one key; for example {} returns false
     * and leads to the empty panel.
     */
    private boolean hasPlayer(){
        boolean result = false;
        try{
            // JSONObject.length counts keys, so any field at all is enough for the player to count
            // as present.
            if(player!= null && player.length()!=0) result = true;
        }
        catch (Exception ex){}
        return result;
    }

    /**
     * Copies the player JSON into the card views; missing numbers default to -1 so the later
     * checks can show "-" in their place.
     */
    private void bindPlayer(){
        try{
            if(player!=null && player.length()!=0) {
                String name = player.optString("name", "");
                String team = player.optString("team", "");
                String role = player.optString("role", "");
                int value = player.optInt("value", -1);

                // Statistics are optional: without a "stats" object, caps and both averages stay
                // at -1 and all three cells show "-".
                JSONObject stats = player.optJSONObject("stats");
                int caps = -1;
                double avg = -1;
                double fmedia = -1;
                if(stats != null){
                    caps = stats.optInt("caps", -1);
                    avg = stats.optDouble("markavg", -1);
                    fmedia = stats.optDouble("fmarkavg", -1);
                }

                // The name is shown in upper case and the autofit helper is attached so long names
                // shrink to fit the single line.
                playerName.setText(name.toUpperCase());
                AutofitHelper.create(playerName);
                playerRole.setText(role);

                // Role codes P, D, C, A and T each choose a coloured badge background; the text is
                // set before this switch regardless of the code.
                switch (role) {
                    case "P":
                        playerRole.setBackgroundResource(R.drawable.guida_gk_small_background);
                        playerRole.setVisibility(View.VISIBLE);
                        break;
                    case "D":
                        playerRole.setBackgroundResource(R.drawable.guida_df_small_background);
                        playerRole.setVisibility(View.VISIBLE);
                        break;
                    case "C":
                        playerRole.setBackgroundResource(R.drawable.guida_md_small_background);
                        playerRole.setVisibility(View.VISIBLE);
                        break;
                    case "A":
                        playerRole.setBackgroundResource(R.drawable.guida_at_small_background);
                        playerRole.setVisibility(View.VISIBLE);
                        break;
                    case "T":
                        playerRole.setBackgroundResource(R.drawable.guida_playmaker_small_background);
                        playerRole.setVisibility(View.VISIBLE);
                        break;
                    // An unknown or empty role uses INVISIBLE rather than GONE, so the badge still
                    // takes up its space and the rest of the row keeps its position.
                    default:
                        playerRole.setVisibility(View.INVISIBLE);
                        break;
                }

                MyApplication.loadPlayerImage(playerImage, name, team, true);
                MyApplication.loadTeamLogo(teamImage, team);

                // Uses up to the first three letters of the team in upper case, for example "Roma"
                // gives "ROM" and "Al" gives "AL"; an empty team gives an empty label.
                teamLabel.setText(team.substring(0, Math.min(3, team.length())).toUpperCase());
                // Zero is a valid value and caps count here (checked with >= 0), while only -1 and
                // below fall back to "-".
                if(value >= 0) playerValue.setText(String.format("%d", value));
                else playerValue.setText("-");
                if(caps >= 0) playerCaps.setText(String.format("%d", caps));
                else playerCaps.setText("-");
                // Averages must be strictly positive, so 0.0 also shows "-"; 6.5 prints as "6.50",
                // with the decimal separator taken from the default locale by String.format.
                if(avg > 0) playerAvg.setText(String.format("%.02f", avg));
                else playerAvg.setText("-");
                if(fmedia > 0) playerFantaAvg.setText(String.format("%.02f", fmedia));
                else playerFantaAvg.setText("-");
                playerLayout.setVisibility(View.VISIBLE);
            }
            else {
                playerLayout.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception ex){}
    }

    /**
     * Puts the role buttons in the "ALL selected" look used at setup; selectedRole is not changed
     * here and stays as it is.
     */
    private void resetRoleButtons(){
        try{
            extractAllText.setBackgroundResource(R.drawable.extract_green_button_background);
            extractAllText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
            // The selected button is made non-clickable so tapping it again does nothing; the
            // other buttons stay clickable.
            extractAllText.setClickable(false);

            extractPText.setBackgroundResource(R.drawable.extract_gray_button_background);
            extractPText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
            extractPText.setClickable(true);

            extractDText.setBackgroundResource(R.drawable.extract_gray_button_background);
            extractDText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
            extractDText.setClickable(true);

            extractCText.setBackgroundResource(R.drawable.extract_gray_button_background);
            extractCText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
            extractCText.setClickable(true);

            extractTText.setBackgroundResource(R.drawable.extract_gray_button_background);
            extractTText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
            extractTText.setClickable(true);

            extractAText.setBackgroundResource(R.drawable.extract_gray_button_background);
            extractAText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
            extractAText.setClickable(true);
        }
        catch (Exception ex){}
    }

    /**
     * Returns the current role code: "ALL", "P", "D", "C", "T" or "A".
     */
    public String getSelectedRoleForExtraction(){
        return selectedRole;
    }

    /**
     * Highlights the tapped role button green and turns every other role button gray, then records
     * the matching code in selectedRole; a view that matches none of the six buttons changes
     * nothing.
     */
    private void selectExtractRole(TextView active){
        try{
            // Buttons are compared by reference to the stored fields, so only the six views found
            // in setup can match.
            if(active == extractAllText){
                extractAllText.setBackgroundResource(R.drawable.extract_green_button_background);
                extractAllText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
                extractAllText.setClickable(false);

                extractPText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractPText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractPText.setClickable(true);

                extractDText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractDText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractDText.setClickable(true);

                extractCText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractCText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractCText.setClickable(true);

                extractTText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractTText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractTText.setClickable(true);

                extractAText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractAText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractAText.setClickable(true);

                // Each branch writes its code only after the styling calls, so if a styling call
                // throws, the previous selection is kept.
                selectedRole = "ALL";
            }
            else if(active == extractPText){
                extractAllText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractAllText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractAllText.setClickable(true);

                extractPText.setBackgroundResource(R.drawable.extract_green_button_background);
                extractPText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
                extractPText.setClickable(false);

                extractDText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractDText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractDText.setClickable(true);

                extractCText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractCText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractCText.setClickable(true);

                extractTText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractTText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractTText.setClickable(true);

                extractAText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractAText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractAText.setClickable(true);

                selectedRole = "P";
            }
            else if(active == extractDText){
                extractAllText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractAllText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractAllText.setClickable(true);

                extractPText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractPText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractPText.setClickable(true);

                extractDText.setBackgroundResource(R.drawable.extract_green_button_background);
                extractDText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
                extractDText.setClickable(false);

                extractCText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractCText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractCText.setClickable(true);

                extractTText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractTText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractTText.setClickable(true);

                extractAText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractAText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractAText.setClickable(true);

                selectedRole = "D";
            }
            else if(active == extractCText){
                extractAllText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractAllText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractAllText.setClickable(true);

                extractPText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractPText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractPText.setClickable(true);

                extractDText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractDText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractDText.setClickable(true);

                extractCText.setBackgroundResource(R.drawable.extract_green_button_background);
                extractCText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
                extractCText.setClickable(false);

                extractTText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractTText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractTText.setClickable(true);

                extractAText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractAText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractAText.setClickable(true);

                selectedRole = "C";
            }
            else if(active == extractTText){
                extractAllText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractAllText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractAllText.setClickable(true);

                extractPText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractPText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractPText.setClickable(true);

                extractDText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractDText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractDText.setClickable(true);

                extractCText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractCText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractCText.setClickable(true);

                extractTText.setBackgroundResource(R.drawable.extract_green_button_background);
                extractTText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
                extractTText.setClickable(false);

                extractAText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractAText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractAText.setClickable(true);

                selectedRole = "T";
            }
            else if(active == extractAText){
                extractAllText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractAllText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractAllText.setClickable(true);

                extractPText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractPText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractPText.setClickable(true);

                extractDText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractDText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractDText.setClickable(true);

                extractCText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractCText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractCText.setClickable(true);

                extractTText.setBackgroundResource(R.drawable.extract_gray_button_background);
                extractTText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                extractTText.setClickable(true);

                extractAText.setBackgroundResource(R.drawable.extract_green_button_background);
                extractAText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
                extractAText.setClickable(false);

                selectedRole = "A";
            }
        }
        catch (Exception ex){}
    }

    /**
     * Decides what the admin empty panel says: with free players and incomplete teams both present
     * it defers to updateExtractionText, otherwise it shows a reason why no extraction is possible
     * and hides the action controls.
     */
    private void updateEmptyState(){
        try{
            boolean free = hasFreePlayers();
            boolean teams = hasIncompleteTeams();

            // Both lists must be non-empty; for example free=[x] with incomplete_teams=[] goes to
            // the else branch and shows the all-teams-complete message.
            if(free && teams) updateExtractionText();
            else{
                // An empty free list takes priority: when both lists are empty, the empty-list
                // message is the one shown.
                if(!free) adminTitleText.setText("La lista svincolati è vuota");
                else adminTitleText.setText("Tutte le squadre sono al completo");
                // INVISIBLE keeps the controls' space, so the panel height does not change while
                // the message is shown.
                adminNotCallButtonsLayout.setVisibility(View.INVISIBLE);
                adminCallText.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception ex){}
    }

    /**
     * Chooses between call mode and extraction mode from the server "type"; called only when
     * extraction is possible.
     */
    private void updateExtractionText(){
        try{
            // In call mode the role buttons are GONE and only the call text shows; in any other
            // mode the role buttons show and the call text is GONE.
            if(isCallType()){
                adminTitleText.setText("Come admin, puoi sempre chiamare un giocatore");
                adminNotCallButtonsLayout.setVisibility(View.GONE);
                adminCallText.setVisibility(View.VISIBLE);
            }
            else{
                adminTitleText.setText("estrai un giocatore");
                adminNotCallButtonsLayout.setVisibility(View.VISIBLE);
                adminCallText.setVisibility(View.GONE);
            }
        }
        catch (Exception ex){}
    }

    /**
     * True only when serverData has a non-empty "type" equal to "call" ignoring case, for example
     * "CALL"; a missing or different type means extraction mode.
     */
    private boolean isCallType(){
        boolean result = false;
        try{
            if(serverData != null && serverData.length() != 0){
                String type = serverData.optString("type", "");
                // optString with an empty default never yields null here, so the isEmpty check is
                // what filters a missing type.
                if(type != null && type.isEmpty() == false) result = type.equalsIgnoreCase("call");
            }
        }
        catch (Exception ex){}
        return result;
    }

    /**
     * True only when "free" is a JSON array with at least one item; a missing key or a value that
     * is not an array gives false.
     */
    private boolean hasFreePlayers(){
        boolean result = false;
        try{
            if(serverData != null && serverData.length() != 0){
                JSONArray players = serverData.optJSONArray("free");
                if(players != null && players.length()!=0 && players.length() > 0) result = true;
            }
        }
        catch (Exception ex){}
        return result;
    }

    /**
     * Same rule as hasFreePlayers, applied to the "incomplete_teams" array.
     */
    private boolean hasIncompleteTeams(){
        boolean result = false;
        try{
            if(serverData != null && serverData.length() != 0){
                JSONArray teams = serverData.optJSONArray("incomplete_teams");
                if(teams != null && teams.length() != 0 && teams.length() > 0) result = true;
            }
        }
        catch (Exception ex){}
        return result;
    }

    /**
     * Shows the T extraction button only when the server role list contains T; with no server data
     * it stays GONE.
     */
    private void updateTRoleVisibility(){
        try{
            if(hasTRole() == false) extractTText.setVisibility(View.GONE);
            else extractTText.setVisibility(View.VISIBLE);
        }
        catch (Exception ex){}
    }

    /**
     * Scans the "roles" array and returns true at the first entry equal to "T" ignoring case;
     * non-string entries are compared through optString's text form.
     */
    private boolean hasTRole(){
        boolean result = false;
        try{
            if(serverData != null && serverData.length() != 0){
                JSONArray roles = serverData.optJSONArray("roles");
                if(roles != null && roles.length() != 0){
                    for(int i=0; i<roles.length(); i++){
                        String role = roles.optString(i, "");
                        if(role.equalsIgnoreCase("T")) return true;
                    }
                }
            }
        }
        catch (Exception ex){}
        return result;
    }

    /**
     * Inflates the layout into this view, caches every child reference, attaches the click
     * handlers and sets the starting visibilities; refreshLayout then runs at the end.
     */
    private void setup(Context context){

        try{
            this.context = context;
            // Inflating with attachToRoot true adds the layout's contents under this LinearLayout
            // and returns this view, so the lookups below search its children.
            View view = LayoutInflater.from(context).inflate(R.layout.league_bid_header_view, this, true);
            emptyAdminLayout = view.findViewById(R.id.layout_empty_admin);
            emptyUserLayout = view.findViewById(R.id.layout_empty_user);
            playerContainerView = view.findViewById(R.id.layout_player_container_view);
            playerLayout = view.findViewById(R.id.layout_player);
            adminCancelView = view.findViewById(R.id.layout_admin_cancel_view);

            playerImage = view.findViewById(R.id.playerImage);
            playerName = view.findViewById(R.id.playerName);
            playerRole = view.findViewById(R.id.playerRole);
            teamLabel = view.findViewById(R.id.teamLabel);
            teamImage = view.findViewById(R.id.teamImage);
            playerValue = view.findViewById(R.id.playerValue);
            playerCaps = view.findViewById(R.id.playerCaps);
            playerAvg = view.findViewById(R.id.playerAvg);
            playerFantaAvg = view.findViewById(R.id.playerFM);

            adminTitleText = view.findViewById(R.id.text_title_admin);
            adminNotCallButtonsLayout = view.findViewById(R.id.adminNotCallButtonsLayout);
            extractText = view.findViewById(R.id.text_extract);

            // Hidden until refreshLayout decides which panel applies; during construction
            // leagueAdmin is false and player is null, so the user empty panel is what ends up
            // visible.
            emptyAdminLayout.setVisibility(View.GONE);
            playerContainerView.setVisibility(View.GONE);

            // Extraction controls start INVISIBLE until server data arrives and updateEmptyState
            // or updateExtractionText sets them.
            adminNotCallButtonsLayout.setVisibility(View.INVISIBLE);
            adminCallText = view.findViewById(R.id.text_admin_call);
            adminCallText.setClickable(true);
            // The listener is read when the click happens, not when the handler is attached, so
            // setListener can be called after construction.
            adminCallText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!= null) listener.onCallPlayer();
                }
            });

            adminCancelText = view.findViewById(R.id.text_admin_cancel);
            adminCancelText.setClickable(true);
            adminCancelText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null) listener.onCancelCall();
                }
            });

            adminDiscardText = view.findViewById(R.id.text_admin_scarta);
            adminDiscardText.setClickable(true);
            adminDiscardText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the player field as it is when tapped, which may be null if the
                    // player was cleared.
                    if(listener!=null) listener.onDiscardPlayer(player);
                }
            });

            adminExtractText = view.findViewById(R.id.text_admin_extract);
            adminExtractText.setClickable(true);
            adminExtractText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the role chosen through selectExtractRole, or "ALL" if none was
                    // tapped.
                    if(listener!=null) listener.onExtractRole(selectedRole);
                }
            });

            extractAllText = view.findViewById(R.id.text_admin_extract_all);
            extractAllText.setClickable(true);
            // Each role button forwards its own view to selectExtractRole, which matches it by
            // reference to set the styles and the code.
            extractAllText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectExtractRole(extractAllText);
                }
            });

            extractPText = view.findViewById(R.id.text_admin_extract_p);
            extractPText.setClickable(true);
            extractPText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectExtractRole(extractPText);
                }
            });

            extractDText = view.findViewById(R.id.text_admin_extract_d);
            extractDText.setClickable(true);
            extractDText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectExtractRole(extractDText);
                }
            });

            extractCText = view.findViewById(R.id.text_admin_extract_c);
            extractCText.setClickable(true);
            extractCText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectExtractRole(extractCText);
                }
            });

            extractTText = view.findViewById(R.id.text_admin_extract_t);
            extractTText.setClickable(true);
            extractTText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectExtractRole(extractTText);
                }
            });
            // Hidden by default; updateTRoleVisibility below keeps it hidden because serverData is
            // still null at this point.
            extractTText.setVisibility(View.GONE);

            extractAText = view.findViewById(R.id.text_admin_extract_a);
            extractAText.setClickable(true);
            extractAText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectExtractRole(extractAText);
                }
            });

            // The role buttons are reset before the first refresh so "ALL" is shown selected,
            // matching the starting selectedRole.
            updateTRoleVisibility();
            resetRoleButtons();
            AutofitHelper.create(extractText);
        }
        catch (Exception ex){}
        finally {
            // In finally so the layout is refreshed even if one of the lookups or listener setups
            // above failed.
            refreshLayout();
        }
    }

    /**
     * Callbacks for the admin controls in this header; each is called on the click that triggers
     * it and only when a listener is set.
     */
    public interface AdminActionListener{
        void onCallPlayer();
        void onCancelCall();
        /**
         * Receives "ALL" or one of the single-letter role codes P, D, C, T, A.
         */
        void onExtractRole(String role);
        /**
         * Receives the player object held when discard was tapped, possibly null.
         */
        void onDiscardPlayer(JSONObject player);
    }
}
