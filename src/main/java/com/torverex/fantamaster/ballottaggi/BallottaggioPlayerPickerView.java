/*
 * Lets the user pick one player for a poll slot by typing into an auto-complete field, then shows
 * the chosen player as a card with role badge, photo, name and team. setPlayers resets the view,
 * stores the slot's titular flag and position, attaches the search adapter, and shows either the
 * card or the text field. setListener must come after setPlayers because reset clears the
 * listener. Picking a suggestion runs the listener's duplicate check, then shows the card and
 * reports onPlayerSelected. Tapping the card reopens the text field through startEditing, and the
 * delete icon reports onDelete.
 */
package com.torverex.fantamaster.ballottaggi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONObject;

public class BallottaggioPlayerPickerView extends RelativeLayout {

    private Context context = null;

    /**
     * Set true when the text field replaces the card in updatePlayerView and startEditing. It is
     * false once the card is shown and after reset. The card's click handler reads it through
     * isEditing.
     */
    private boolean editing = false;
    private boolean titular = false;
    /**
     * Slot index handed back to the listener; -1 when setPlayers received a null player.
     */
    private int position = -1;

    private JSONObject selectedPlayer = null;

    private PlayerPickerListener listener = null ;

    private TextView roleLabel = null ;
    private TextView nameLabel = null ;
    private TextView teamLabel = null ;

    private CircleImageView playerImage = null ;
    private ImageView teamImage = null ;

    private RelativeLayout textLayout = null ;
    private RelativeLayout playerLayout = null ;

    private AutoCompleteTextView playerInput = null ;
    private CircleImageView deleteImage = null ;

    /**
     * Callbacks pass back the titular flag and position given to setPlayers, so one listener can
     * tell several pickers apart.
     */
    public interface PlayerPickerListener {

        void onPlayerSelected(JSONObject player, boolean titular, int position) ;
        void onDelete(boolean titular, int position) ;
        boolean isDuplicate(JSONObject player) ;

    }

    public BallottaggioPlayerPickerView(Context context) {

        super(context) ;
        setup(context);

    }

    /**
     * Passes 60 and the application context to AppUtils.dpToPx and truncates the result to int, so
     * no instance is needed to call it.
     */
    public static int getViewHeight() {

        return (int)AppUtils.dpToPx(60, MyApplication.appContext);

    }

    private void updatePlayerView() {

        try {

            // With no selected player, or one with no keys, the text field is shown and editing is
            // forced on.
            if(selectedPlayer == null || selectedPlayer.length() == 0) {

                editing = true ;
                playerLayout.setVisibility(View.GONE);
                textLayout.setVisibility(View.VISIBLE);

                return;

            }


            String role = selectedPlayer.optString("role", "") ;
            String name = selectedPlayer.optString("name", "") ;
            String team = selectedPlayer.optString("team", "") ;

            roleLabel.setText(role);

            if(!role.isEmpty()) {

                int roleColor = MyApplication.getRoleColor(role) ;
                playerImage.setBorderColor(ContextCompat.getColor(getContext(), roleColor));
                roleLabel.setBackgroundResource(MyApplication.getRoleBadgeBackground(role));

            }

            if(!name.isEmpty()) {

                nameLabel.setText(name);
                MyApplication.loadPlayerImage(playerImage, name, null, false);

            }

            if(!team.isEmpty()) {

                MyApplication.loadTeamLogo(teamImage, team);
                // Shows the first three characters upper-cased; for example, a team "Roma" shows
                // "ROM".
                teamLabel.setText(team.substring(0, 3).toUpperCase());

            }

            // Reached only after the card has been filled, so the card replaces the text field.
            editing = false ;

            playerLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.GONE);

        }
        catch (Exception ignored) {}

    }

    /**
     * Only reports the slot. The view keeps its own player and text, so any clearing is left to
     * the listener.
     */
    private void notifyDelete() {

        try {

            if(listener != null) {

                listener.onDelete(titular, position);

            }

        }
        catch (Exception ignored) {}

    }

    private void hideKeyboard() {

        try {

            playerInput.clearFocus();

            // Focus is dropped at once, and the keyboard is hidden 200 ms later through the input
            // field's window token.
            playerInput.postDelayed(new Runnable() {
                @Override
                public void run() {

                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(playerInput.getWindowToken(), 0);

                }
            }, 200);

        }
        catch (Exception ignored) {}

    }

    /**
     * Clears the slot data, listener, input text, card and adapter, and shows the text field.
     * editing stays false here even though the text field is visible, until updatePlayerView runs.
     */
    private void reset() {

        try {

            editing = false ;
            titular = false ;
            position = -1 ;

            listener = null ;
            selectedPlayer = null ;

            playerInput.setText("");

            roleLabel.setText("");
            roleLabel.setBackground(null);

            nameLabel.setText("");
            teamLabel.setText("");

            playerImage.setImageResource(R.drawable.player);
            playerImage.setBorderColor(ContextCompat.getColor(getContext(), R.color.palegray2));

            teamImage.setImageDrawable(null);

            textLayout.setVisibility(View.VISIBLE);
            playerLayout.setVisibility(View.GONE);

            playerInput.setAdapter(null);
            playerInput.setOnItemClickListener(null);

        }
        catch (Exception ignored) {}

    }

    private void showKeyboard() {

        try {

            // Posted 200 ms later, so it runs after startEditing has requested focus for the
            // field.
            playerInput.postDelayed(new Runnable() {
                @Override
                public void run() {

                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(playerInput, 0);

                }
            }, 200);

        }
        catch (Exception ignored) {}

    }

    public void clearInputFocus() {

        playerInput.clearFocus();

    }

    public boolean isEditing() {

        return editing;

    }

    /**
     * A non-empty player becomes the selection and shows the card. An empty JSONObject keeps the
     * position but leaves the text field open. A null player sets the position to -1 and also
     * opens the text field.
     */
    public void setPlayers(List<JSONObject> list, JSONObject player, boolean titular, int position) {

        try {

            reset();

            this.titular = titular ;

            if(player != null) {

                if (player.length() > 0) {

                    this.selectedPlayer = player;

                }

                this.position = position;

            }
            else this.position = -1 ;

            PlayerSearchAdapter adapter = new PlayerSearchAdapter(
                    context,
                    R.layout.view_ballottaggi_player_picker,
                    list,
                    3
            );

            playerInput.setAdapter(adapter);
            // Suggestions appear only after at least two characters are typed.
            playerInput.setThreshold(2);

            playerInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {

                        // The local position parameter shadows the field, so the slot values below
                        // are read through BallottaggioPlayerPickerView.this.
                        JSONObject player = (JSONObject)parent.getItemAtPosition(position);

                        if(listener != null) {

                            // A duplicate empties the field and stops, so neither the selection
                            // nor the listener is touched.
                            if(listener.isDuplicate(player)) {

                                playerInput.setText("");
                                return;

                            }

                        }

                        // editing is cleared here, and updatePlayerView then sets it again on its
                        // own from selectedPlayer.
                        playerInput.setText(player.optString("name", ""));

                        editing = false ;
                        selectedPlayer = player ;

                        updatePlayerView();
                        hideKeyboard();

                        if(listener != null) {

                            listener.onPlayerSelected(
                                    selectedPlayer,
                                    BallottaggioPlayerPickerView.this.titular,
                                    BallottaggioPlayerPickerView.this.position
                            );

                        }

                    }
                    catch (Exception ignored) {}

                }

            });

            updatePlayerView();

        }
        catch (Exception ignored) {}

    }

    public void startEditing() {

        try {

            editing = true ;

            // Pre-fills the field with the current name, and the cursor is placed at its end
            // below, so typing continues after that name.
            if(selectedPlayer != null && !selectedPlayer.isNull("name")) {

                playerInput.setText(selectedPlayer.optString("name", ""));

            }

            playerLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.VISIBLE);

            playerInput.requestFocus();
            playerInput.setSelection(playerInput.getText().length());

            showKeyboard();

        }
        catch (Exception ignored) {}

    }

    public void setListener(PlayerPickerListener listener) {

        this.listener = listener;

    }

    protected void setup(Context context) {

        try {

            this.context = context;

            View view = LayoutInflater.from(context).inflate(R.layout.view_ballottaggi_player, this, true);

            roleLabel = (TextView)view.findViewById(R.id.labelRole);
            nameLabel = (TextView)view.findViewById(R.id.labelName);
            teamLabel = (TextView)view.findViewById(R.id.labelTeam);

            playerImage = (CircleImageView)view.findViewById(R.id.playerImage);
            teamImage = (ImageView)view.findViewById(R.id.teamImage);

            textLayout = (RelativeLayout)view.findViewById(R.id.layoutText);
            playerLayout = (RelativeLayout)view.findViewById(R.id.layoutPlayer);

            playerInput = (AutoCompleteTextView) view.findViewById(R.id.textPlayer);

            deleteImage = (CircleImageView)view.findViewById(R.id.deleteImage);

            // The delete icon is always wired. The card click below enters editing only when the
            // view is not already editing.
            deleteImage.setClickable(true);
            deleteImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    try {

                        notifyDelete();

                    }
                    catch (Exception ignored) {}

                }
            });

            playerLayout.setClickable(true);
            playerLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    try {

                        if(!isEditing()) {

                            startEditing();

                        }

                    }
                    catch (Exception ignored) {}

                }

            });

            // Leaves the view empty, with the text field showing and no listener, until setPlayers
            // and setListener are called.
            reset() ;

        }
        catch (Exception ignored) {}

    }

}
