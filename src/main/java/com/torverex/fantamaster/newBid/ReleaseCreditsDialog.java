/*
 * Asks how many credits a team gets back when a player is released, and reports the team, the
 * player and the chosen amount to a ReleaseListener. The amount starts at the number passed to the
 * constructor. It can be changed with minus and plus buttons, which stop at 1 and 1000, or typed
 * into a text field. A text watcher, attached only while the field has focus, copies typed text
 * into the amount. Confirming calls the listener and then closes; cancelling just closes.
 */
package com.torverex.fantamaster.newBid;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torverex.fantamaster.R;

import org.json.JSONObject;

public class ReleaseCreditsDialog extends AlertDialog {

    public interface ReleaseListener {
        void onRelease(JSONObject team, JSONObject player, int credits);
    }

    private ReleaseListener listener = null;
    private JSONObject team = null;
    private JSONObject player = null;
    /**
     * Current amount; this is the number sent on confirm.
     */
    private int value = 1;
    /**
     * Bounds used only by the buttons: minus stops at 1 and plus at 1000.
     */
    private int minValue = 1;
    private int maxValue = 1000;
    private EditText valueField = null;
    private RelativeLayout minusButton = null;
    private RelativeLayout plusButton = null;

    /**
     * The focus listener attaches and detaches this watcher, so only edits made while the field
     * has focus reach onValueEdited.
     */
    private final TextWatcher valueWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void afterTextChanged(Editable editable) {
            try { onValueEdited(); } catch (Exception e) {}
        }
    };

    public ReleaseCreditsDialog(Context context, JSONObject team, JSONObject player, int minValue) {
        super(context);
        this.team = team;
        this.player = player;
        this.value = minValue;
    }

    /**
     * Hiding the keyboard first clears focus and detaches the watcher, so the setText in
     * updateValueText doesn't feed back into onValueEdited. For example, minus at 1 does nothing,
     * and plus at 5 gives 6.
     */
    private void changeValue(RelativeLayout button) {
        try {
            hideKeyboard();
            if (button == minusButton) {
                if (value <= minValue) return;
                value--;
            } else if (button == plusButton) {
                if (value >= maxValue) return;
                value++;
            }
            updateValueText();
        } catch (Exception e) {}
    }

    /**
     * Empty text resets the amount to 1 and writes "1" back. A positive number becomes the amount
     * without rewriting the field, and 0 or a negative number leaves the amount as it was. Text
     * that doesn't parse, such as a number too large for int, resets the amount to 1. Typed
     * amounts are not held to the button bounds.
     */
    private void onValueEdited() {
        try {
            // Detached while this method may rewrite the field, so that setText doesn't re-enter
            // it; the finally block re-attaches it.
            valueField.removeTextChangedListener(valueWatcher);
            if (valueField.getText().toString().isEmpty()) {
                value = 1;
                updateValueText();
                return;
            }
            try {
                int newVal = Integer.parseInt(valueField.getText().toString());
                if (newVal > 0) value = newVal;
            } catch (Exception e) {
                value = 1;
                updateValueText();
            }
        } catch (Exception e) {} finally {
            valueField.addTextChangedListener(valueWatcher);
        }
    }

    private void updateValueText() {
        try {
            // Writes the amount as plain decimal digits.
            valueField.setText(String.format("%d", value));
        } catch (Exception e) {} finally {
            clearPending();
        }
    }

    private void closeDialog() {
        try {
            hideKeyboard();
        } catch (Exception e) {} finally {
            // dismiss runs in finally, so the dialog closes even if hiding the keyboard fails.
            dismiss();
        }
    }

    // Intentionally empty.
    private void clearPending() {}

    private void hideKeyboard() {
        try {
            valueField.clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueField.getWindowToken(), 0);
        } catch (Exception e) {}
    }

    public void setListener(ReleaseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setTitle(null);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_new_bid_svincola_player_dialog, null);

            TextView credits = (TextView) view.findViewById(R.id.text_credits);
            String teamName = "";
            // A null team leaves the name empty instead of aborting setup.
            try { teamName = team.optString("team_name", ""); } catch (Exception e) {}
            credits.setText(String.format("Crediti aggiunti a %s", teamName));

            valueField = (EditText) view.findViewById(R.id.text_value);
            // Shows the starting amount before the watcher could ever be attached.
            updateValueText();
            valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Send or Done drops focus, which detaches the watcher, and hides the
                    // keyboard; any other action falls through to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                        valueField.clearFocus();
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });
            valueField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) valueField.addTextChangedListener(valueWatcher);
                    else valueField.removeTextChangedListener(valueWatcher);
                }
            });

            minusButton = (RelativeLayout) view.findViewById(R.id.buttonMinus);
            plusButton = (RelativeLayout) view.findViewById(R.id.buttonPlus);

            minusButton.setClickable(true);
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try { changeValue(minusButton); } catch (Exception e) {}
                }
            });

            plusButton.setClickable(true);
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try { changeValue(plusButton); } catch (Exception e) {}
                }
            });

            TextView svincola = (TextView) view.findViewById(R.id.text_svincola);
            svincola.setClickable(true);
            svincola.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Passes the team and player given at construction with the current
                        // amount, then always closes.
                        if (listener != null) listener.onRelease(team, player, value);
                    } catch (Exception e) {} finally {
                        closeDialog();
                    }
                }
            });

            TextView annulla = (TextView) view.findViewById(R.id.text_cancel);
            annulla.setText(Html.fromHtml("<u>ANNULLA</u>", Html.FROM_HTML_MODE_COMPACT));
            annulla.setClickable(true);
            annulla.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel closes without calling the listener.
                    try { closeDialog(); } catch (Exception e) {}
                }
            });

            // setView must come before super.onCreate, where AlertDialog installs its content.
            // Since the dialog is not cancelable, only the confirm and cancel labels close it.
            setView(view);
            setCancelable(false);
        } catch (Exception e) {}
        super.onCreate(savedInstanceState);
    }
}
