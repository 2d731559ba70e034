/*
 * Shows a modal dialog for assigning one player to a fantasy team at a chosen value, and reports
 * the choice through AssignListener. The constructor stores the player, a list of teams and a copy
 * of the rosters, and onCreate builds the views and wires them to the helpers. Picking a team
 * through showTeamPicker offers only teams that canAssign accepts. selectTeam then sets
 * selectedTeam, sets maxValue from the team's max_bid and enables the assign button. The value can
 * be changed with the plus and minus steppers or typed in, and refreshValue writes it back to the
 * field. The assign button hands team, player and value to the listener and closes the dialog,
 * while cancel only closes it.
 */
package com.torverex.fantamaster.newBid;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import toast.ToastUtils;

public class AssignPlayerDialog extends AlertDialog {
    private AssignListener listener = null;
    private JSONObject player = null;
    private List<JSONObject> teams = null;
    private JSONObject rosters = null;
    private JSONObject selectedTeam = null;
    /**
     * Starts as the value passed to the constructor. step, onValueEdited and selectTeam change it,
     * and the assign button passes it to the listener.
     */
    private int value = 1;
    private int minValue = 1;
    /**
     * Stays 1 until selectTeam replaces it with the team's max_bid, which is 0 when that key is
     * missing.
     */
    private int maxValue = 1;
    private TextView teamNameView = null;
    private EditText valueField = null;
    private RelativeLayout minusButton = null;
    private RelativeLayout plusButton = null;
    private TextView assignButton = null;



    /**
     * rosters is rebuilt from its JSON text, so later changes to the caller's object do not reach
     * canAssign. teams is copied element by element into a list, but the team objects themselves
     * are shared. Any failure is swallowed, so an element that is not an object leaves the list
     * holding only the teams before it.
     */
    public AssignPlayerDialog(Context context, JSONObject player, JSONArray teams, JSONObject rosters, int value) {
        super(context);
        try {
            this.value = value;
            this.player = player;
            if (rosters != null) {
                this.rosters = new JSONObject(rosters.toString());
            }
            this.teams = new ArrayList<>();


            if (teams != null) {
                for (int i=0; i<teams.length(); i++) {
                    this.teams.add(teams.getJSONObject(i));
                }
            }
        }
        catch (Exception e) {
        }

    }

    /**
     * Clearing focus also fires the focus listener set in onCreate, which detaches valueWatcher,
     * so later setText calls from steps are not treated as typed edits.
     */
    private void hideKeyboard() {
        try {
            valueField.clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueField.getWindowToken(), 0);
        }
        catch (Exception e) {
        }
    }

    /**
     * Clickability is what actually blocks assigning; the background and text color only mirror
     * it.
     */
    private void updateAssignButton() {
        try {
            if (selectedTeam == null) {
                assignButton.setClickable(false);
                assignButton.setBackgroundResource(R.drawable.bid_new_assegna_button_disabled_background);
                assignButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            }
            else {
                assignButton.setClickable(true);
                assignButton.setBackgroundResource(R.drawable.bid_new_assegna_button_background);
                assignButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            }
        }
        catch (Exception e) {
        }
    }

    // A team is excluded when its id already appears in the roster list for the player's role
    private boolean canAssign(JSONObject team) {
        try {
            // With no roster data at all, every team is offered.
            if ((rosters == null) || (rosters.length() == 0)) {
                return true;
            }
            if ((team == null) || (team.length() == 0)) {
                return false;
            }
            // Example: player role "d" and rosters {"D": [3, 7]} look up the uppercased key "D",
            // so a team with id 7 is rejected and one with id 5 passes. A team without an id gets
            // -1.
            long teamId = team.optLong("id", -1);
            String role = player.optString("role", "");
            // A player without a role matches no roster, so no team is offered at all.
            if ((role == null) || (role.isEmpty())) {
                return false;
            }
            JSONArray rosterTeamIds = rosters.optJSONArray(role.toUpperCase());
            // No list for that role means nothing blocks any team.
            if ((rosterTeamIds == null) || (rosterTeamIds.length() == 0)) {
                return true;
            }
            for (int i=0; i<rosterTeamIds.length(); i++) {
                long rosterTeamId = rosterTeamIds.optLong(i, 0);
                if (rosterTeamId == teamId) {
                    return false;
                }
            }
            return true;
        }
        catch (Exception e) {
            // Any parse error excludes the team rather than offering it.
            return false;
        }
    }

    /**
     * button is compared by reference against the two stored stepper views; any other view only
     * rewrites the current value.
     */
    private void step(RelativeLayout button) {
        try {
            hideKeyboard();

            // Before selectTeam runs, maxValue is still its initial 1, so stepping is blocked
            // entirely.
            if (selectedTeam == null) {
                return;
            }


            // Example: minValue 1, maxValue 5, value 5: plus returns with no change and minus
            // gives 4. With maxValue 0 from a team lacking max_bid, plus never moves the value.
            if (button == minusButton) {
                if (value <= minValue) {
                    return;
                }
                value -= 1;
            }
            else if (button == plusButton) {
                if (value >= maxValue) {
                    return;
                }
                value += 1;
            }

            refreshValue();
        }
        catch (Exception e) {
        }
    }

    /**
     * Attached only while the field has focus and briefly detached inside onValueEdited, so it
     * reacts to keyboard edits while most programmatic updates bypass it.
     */
    private final TextWatcher valueWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override public void afterTextChanged(Editable s) {
            try {
                onValueEdited();
            }
            catch (Exception e) {
            }
        }
    };

    private void onValueEdited() {
        try {
            // The watcher is detached because this method may call refreshValue, whose setText
            // would otherwise re-enter afterTextChanged. finally reattaches it on every path.
            valueField.removeTextChangedListener(valueWatcher);
            // A cleared field resets value to 1 and writes "1" back, so deleting all digits shows
            // 1 again.
            if (valueField.getText().toString().isEmpty()) {
                value = 1;
                refreshValue();
                return;
            }

            try {
                int newVal = Integer.parseInt(valueField.getText().toString());
                // Zero or negative input keeps the previous value, and the field text is left as
                // typed. Valid input within the budget is not rewritten either, so "007" stays on
                // screen while value is 7. Once a team is chosen, input above its budget is lowered
                // to the budget.
                if (newVal > 0) {
                    value = newVal;
                    if ((selectedTeam != null) && (maxValue > 0) && (value > maxValue)) {
                        value = maxValue;
                        refreshValue();
                    }
                }
            }
            catch (Exception e2) {
                // Text that does not parse as an int, such as digits beyond the int range, resets
                // the value to 1.
                value = 1;
                refreshValue();
            }
        }
        catch (Exception e) {
        }
        finally {
            valueField.addTextChangedListener(valueWatcher);
        }
    }

    private void refreshValue() {
        try {
            valueField.setText(String.format("%d", value));
        }
        catch (Exception e) {
        }
        finally {
            // Runs even when setText throws.
            onValueRefreshed();
        }
    }

    private void onValueRefreshed() {
    }

    private void showTeamPicker() {
        try {

            // The same toast is shown when no teams were passed and, below, when filtering removes
            // all of them.
            if ((teams == null) || (teams.size() == 0)) {
                ToastUtils.normal(getContext(), "Nessuna squadra trovata", Toast.LENGTH_LONG).show();
                return;
            }

            // Only teams that canAssign accepts and that have a non-empty team_name are offered.
            List<JSONObject> filtered = new ArrayList<>();
            for (int i=0; i<teams.size(); i++) {
                if (canAssign(teams.get(i))) {
                    String name = teams.get(i).optString("team_name", "");
                    if ((name != null) && (!name.isEmpty())) {
                        filtered.add(teams.get(i));
                    }
                }
            }
            if (filtered.isEmpty()) {
                ToastUtils.normal(getContext(), "Nessuna squadra trovata", Toast.LENGTH_LONG).show();
                return;
            }

            List<PickerItem> items = new ArrayList<>();

            for (int i=0; i<filtered.size(); i++) {
                String name = filtered.get(i).optString("team_name", "");

                android.graphics.drawable.Drawable icon = null;

                // Each item's id is its index in filtered, and the click handler converts the
                // reported id back into an index into filtered, so item order and filtered order
                // must stay the same.
                items.add(new PickerItem(i, name, icon));
            }

            PickerItem[] itemsArray = items.toArray(new PickerItem[items.size()]);

            PickerDialog dialog = new PickerDialog(getContext(), "Squadre");
            dialog.addItems(itemsArray);

            dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    try {
                        selectTeam(filtered.get((int)id));
                    }
                    catch (Exception e) {
                    }
                }
            });

            dialog.show();
        }
        catch (Exception e) {
            Log.e("LBD", e.getLocalizedMessage());
        }
    }

    /**
     * A team with max_bid missing or not above 0 is shown as chosen but leaves the assign button
     * disabled and the value untouched. Otherwise a value above the budget is lowered to it, e.g.
     * value 30 with max_bid 20 becomes 20.
     */
    private void selectTeam(JSONObject team) {
        try {
            selectedTeam = team;
            teamNameView.setText(selectedTeam.optString("team_name", ""));

            maxValue = selectedTeam.optInt("max_bid", 0);

            if (maxValue <= 0) {
                assignButton.setClickable(false);
                assignButton.setBackgroundResource(R.drawable.bid_new_assegna_button_disabled_background);
                assignButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                return;
            }

            if (value > maxValue) {
                value = maxValue;
                refreshValue();
            }

            updateAssignButton();
        }
        catch (Exception e) {
        }
    }

    private void assignAndClose() {
        try {
            hideKeyboard();
        }
        catch (Exception e) {
        }
        finally {
            // Runs from finally, so the dialog closes even if hiding the keyboard fails.
            dismiss();
        }
    }

    public void setListener(AssignListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            setTitle(null);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View contentView = inflater.inflate(R.layout.view_new_bid_assegna_player_dialog, null);

            TextView titleText = contentView.findViewById(R.id.text_title);

            String playerName = "";
            try {
                playerName = player.optString("name", "");
            }
            catch (Exception e) {
            }

            // The player name is uppercased in the title; a missing name leaves just the prefix.
            titleText.setText(String.format("Assegna %s", playerName.toUpperCase()));

            valueField = contentView.findViewById(R.id.text_value);
            // Writes the constructor's value into the field before the text watcher is ever
            // attached, so this does not count as an edit.
            refreshValue();

            valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        valueField.clearFocus();
                        hideKeyboard();
                        handled = true;
                    }
                    return handled;
                }
            });

            // The watcher is tied to focus. hideKeyboard and the editor action both clear focus,
            // which detaches it before steps rewrite the text.
            valueField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        valueField.addTextChangedListener(valueWatcher);
                    }
                    else {
                        valueField.removeTextChangedListener(valueWatcher);
                    }
                }
            });

            minusButton = contentView.findViewById(R.id.buttonMinus);
            plusButton = contentView.findViewById(R.id.buttonPlus);

            minusButton.setClickable(true);
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        step(minusButton);
                    }
                    catch (Exception e) {
                    }
                }
            });

            plusButton.setClickable(true);
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        step(plusButton);
                    }
                    catch (Exception e) {
                    }
                }
            });


            RelativeLayout teamLayout = contentView.findViewById(R.id.layout_team);

            teamLayout.setClickable(true);

            teamLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTeamPicker();
                }
            });

            teamNameView = contentView.findViewById(R.id.text_team);
            teamNameView.setText("");

            assignButton = contentView.findViewById(R.id.text_svincola);
            // updateAssignButton at the end of onCreate disables it again, since no team is
            // selected yet. That call must come after setOnClickListener, which makes a view
            // clickable.
            assignButton.setClickable(true);

            assignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (listener != null) {
                            // The button is made clickable only after a team with a positive
                            // max_bid is chosen, so this normally passes that team and the current
                            // value. The dialog closes whether the listener is missing, returns or
                            // throws.
                            listener.onAssign(selectedTeam, player, value);
                        }
                    }
                    catch (Exception e) {
                    }
                    finally {
                        assignAndClose();
                    }
                }
            });

            TextView cancelButton = contentView.findViewById(R.id.text_cancel);
            // Underlined through HTML markup; cancel closes without calling the listener.
            cancelButton.setText(Html.fromHtml("<u>ANNULLA</u>", Html.FROM_HTML_MODE_COMPACT));
            cancelButton.setClickable(true);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        assignAndClose();
                    }
                    catch (Exception e) {
                    }
                }
            });

            updateAssignButton();

            setView(contentView);
            // Back presses and outside touches do not close the dialog, so only the assign and
            // cancel buttons dismiss it.
            setCancelable(false);
        }
        catch (Exception e) {
        }

        // Runs after setView, because AlertDialog's onCreate installs the content view it was
        // given.
        super.onCreate(savedInstanceState);
    }

    public interface AssignListener {
        /**
         * team is the selected team, and value is the amount chosen in the field or with the
         * steppers.
         */
        void onAssign(JSONObject team, JSONObject player, int value);
    }
}
