/*
 * Builds and drives a bottom sheet that edits the settings of an auction session. It covers
 * budget, per-role limits, bid type, auto-bid, bid style, minimum base, timer, and reset or
 * deletion of the session. The constructor only stores the settings JSON and flags; showOptions
 * inflates the layout, wires every control and then restores each control's state from settings.
 * Every user change is turned into an action name plus a small parameter map and handed to the
 * BidOptionsListener set through setListener. The select* helpers share one pattern: they paint
 * the chosen radio filled, make it unclickable, empty the others, and send an action only when
 * called from a click.
 */
package com.torverex.fantamaster.newBid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
    BOTTOM SHEET: Opzioni asta
 */
public class BidNewOptionsSheet {

    /**
     * Host activity, used to find the bottom sheet container, inflate the layout, build dialogs
     * and reach the input method service.
     */
    private AppCompatActivity activity;
    private BottomSheetLayout bottomSheet = null;

    private JSONObject session = null;
    /**
     * Settings JSON read by the getters and restore methods; setBidType is the only method here
     * that writes to it, so other changes are sent to the listener but not reflected locally.
     */
    private JSONObject settings = null;
    private boolean showTacticalRole = false;
    private boolean allowReset = false;
    /**
     * Mirrors the auto-bid switch; it is cleared whenever the bid type becomes "call" and is
     * written back from the switch's listener.
     */
    private boolean autoBidOn = false;


    //LISTENER
    public interface BidOptionsListener {
        /**
         * Receives every settings change as an action name with its parameters; params is null for
         * the session-wide actions sent by sendSessionAction.
         */
        void sendAction(String action, Map<String, Object> params);
        /**
         * Told whenever auto-bid is toggled by the user or forced off by a switch to the "call"
         * type.
         */
        void setAutoBid(boolean enabled);
    }
    private BidOptionsListener listener = null;

    //CONSTRAINTS
    private int minRoleLimit = 2;
    /**
     * Passed, together with minRoleLimit, to every role view in showOptions alongside the limit
     * read from settings.
     */
    private int maxRoleLimit = 13;

    /*
       POSIZIONE
     */
    private AppCompatEditText creditsInput = null;
    /**
     * One view per role letter (P, D, C, T, A); each reports its own changes back through
     * updateRoleLimit.
     */
    private BidNewSettingsRoleView roleP = null;
    private BidNewSettingsRoleView roleD = null;
    private BidNewSettingsRoleView roleC = null;
    private BidNewSettingsRoleView roleT = null;
    private BidNewSettingsRoleView roleA = null;
    /**
     * Checked means role limits are off, so the role views become read-only and the inverse value
     * is sent as "update_role_limits_enabled".
     */
    private SwitchCompat noRoleLimitsSwitch = null;

    /*
       TIPOLOGIA OFFERTA
     */
    private ImageButton callRadio = null;
    private ImageButton nameRadio = null;
    private ImageButton quotationRadio = null;
    private ImageButton randomRadio = null;
    private RelativeLayout autoBidLayout = null;
    /**
     * Its listener is removed and re-added by refreshAutoBidSwitch so that state set by code does
     * not reach the listener.
     */
    private SwitchCompat autoBidSwitch = null;

    /*
        STILE
     */
    private ImageButton standardStyleRadio = null;
    private ImageButton pokerStyleRadio = null;


    /*
        EXTRA
     */
    private ImageButton baseUnoRadio = null;
    private ImageButton baseValueRadio = null;
    private ImageButton timer5Radio = null;
    private ImageButton timer10Radio = null;
    private ImageButton timer20Radio = null;
    private ImageButton timer30Radio = null;
    private ImageButton timer60Radio = null;
    /**
     * Shown, like the delete button, only when allowReset is true.
     */
    private RelativeLayout resetButton = null;

    /*
        OPZIONI AVANZATE
     */
    private RelativeLayout deleteButton = null;



    /**
     * Only stores its arguments; no view exists until showOptions runs, so every view field stays
     * null until then.
     */
    public BidNewOptionsSheet(AppCompatActivity act,JSONObject s, JSONObject se, boolean showTactical, boolean reset, boolean auto) {
        activity = act;
        // With a null activity the other fields keep their defaults and showOptions will fail
        // inside its own try block.
        if (activity == null) return;
        try {
            settings = s;
            session = se;
            showTacticalRole = showTactical;
            allowReset = reset;
            autoBidOn = auto;
        } catch (Exception e) {
        }
    }

    /**
     * Radio pair for the minimum bid base; the sender is compared by identity, so any other button
     * leaves both radios untouched.
     */
    private void selectBase(ImageButton sender, boolean sendAction) {
        try {
            if (sender == baseUnoRadio) {
                baseUnoRadio.setImageResource(R.drawable.radio_fill);
                // Making the chosen radio unclickable keeps a second tap from resending the same
                // value.
                baseUnoRadio.setClickable(false);
                baseValueRadio.setImageResource(R.drawable.radio_empty);
                baseValueRadio.setClickable(true);

                // Restore calls pass false, so painting the saved state sends nothing to the
                // listener.
                if (sendAction) {
                    setBidMin("1");
                }
            } else if (sender == baseValueRadio) {
                baseUnoRadio.setImageResource(R.drawable.radio_empty);
                baseUnoRadio.setClickable(true);
                baseValueRadio.setImageResource(R.drawable.radio_fill);
                baseValueRadio.setClickable(false);

                if (sendAction) {
                    setBidMin("value");
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Clearing focus here fires the credits field's focus listener, so the typed budget is applied
     * before the keyboard closes.
     */
    private void hideKeyboard() {
       try {
           if (creditsInput == null) return;

           // Called on IME done/send and on every dismissal, which is how a pending budget edit is
           // submitted when the sheet closes.
           if (creditsInput.hasFocus()) {
               creditsInput.clearFocus();
           }

           InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
           // The flags value 0 means no special hide behaviour is requested from the input method
           // service.
           imm.hideSoftInputFromWindow(creditsInput.getWindowToken(), 0);
       } catch (Exception e) {
       }
    }


    /**
     * Four-way radio group for the bid type; the quotation radio maps to the stored value "value".
     */
    private void selectType(ImageButton sender, boolean sendAction) {
        try {
            if (sender == callRadio) {
                callRadio.setImageResource(R.drawable.radio_fill);
                callRadio.setClickable(false);
                nameRadio.setImageResource(R.drawable.radio_empty);
                nameRadio.setClickable(true);
                quotationRadio.setImageResource(R.drawable.radio_empty);
                quotationRadio.setClickable(true);
                randomRadio.setImageResource(R.drawable.radio_empty);
                randomRadio.setClickable(true);

                if (sendAction) {
                    setBidType("call");
                }
            } else if (sender == nameRadio) {
                callRadio.setImageResource(R.drawable.radio_empty);
                callRadio.setClickable(true);
                nameRadio.setImageResource(R.drawable.radio_fill);
                nameRadio.setClickable(false);
                quotationRadio.setImageResource(R.drawable.radio_empty);
                quotationRadio.setClickable(true);
                randomRadio.setImageResource(R.drawable.radio_empty);
                randomRadio.setClickable(true);

                if (sendAction) {
                    setBidType("name");
                }
            } else if (sender == quotationRadio) {
                callRadio.setImageResource(R.drawable.radio_empty);
                callRadio.setClickable(true);
                nameRadio.setImageResource(R.drawable.radio_empty);
                nameRadio.setClickable(true);
                quotationRadio.setImageResource(R.drawable.radio_fill);
                quotationRadio.setClickable(false);
                randomRadio.setImageResource(R.drawable.radio_empty);
                randomRadio.setClickable(true);

                if (sendAction) {
                    // The quotation radio is stored and sent as "value", matching what
                    // restoreTypeSelection looks for.
                    setBidType("value");
                }
            } else if (sender == randomRadio) {
                callRadio.setImageResource(R.drawable.radio_empty);
                callRadio.setClickable(true);
                nameRadio.setImageResource(R.drawable.radio_empty);
                nameRadio.setClickable(true);
                quotationRadio.setImageResource(R.drawable.radio_empty);
                quotationRadio.setClickable(true);
                randomRadio.setImageResource(R.drawable.radio_fill);
                randomRadio.setClickable(false);

                if (sendAction) {
                    setBidType("random");
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Reads "budget" from settings; returns 0 when settings is null, empty or has no budget key.
     */
    private int getBudget() {
        int budget = 0;
        try {
            if (settings != null && settings.length() != 0) {
                budget = settings.optInt("budget",0);
            }
        } catch (Exception e) {
        }
        return budget;
    }

    /**
     * Looks the role up in the "role_limits" object by its uppercase letter, e.g. "p" reads key
     * "P"; a missing object or key yields 0.
     */
    private int getRoleLimit(String role) {
        int limit = 0;
        try {
            if (settings != null && settings.length() != 0) {
                JSONObject roleLimits = settings.optJSONObject("role_limits");
                if (roleLimits != null && roleLimits.length() != 0) {
                    // The same role_limits object also carries the "enabled" flag read by
                    // restoreNoRoleLimits.
                    limit = roleLimits.optInt(role.toUpperCase(),0);
                }
            }
        } catch (Exception e) {
        }
        return limit;
    }

    /**
     * False when settings is null or empty; otherwise true unless type equals "call" ignoring
     * case. A missing type becomes "" and so counts as allowed.
     */
    private boolean isAutoBidAllowed() {
        boolean autoAllowed = false;
        try {
            if (settings != null && settings.length() != 0) {
                String type = settings.optString("type","");
                // Example: type "name" gives true, type "CALL" gives false.
                autoAllowed = !type.equalsIgnoreCase("call");
            }
        } catch (Exception e) {
        }
        return autoAllowed;
    }


    /**
     * Sends a parameterless session action and always closes the sheet.
     */
    private void sendSessionAction(String action) {
        try {
            if (listener == null) return;

            listener.sendAction(action,null);

        } catch (Exception e) {
        } finally {
            // The finally block runs even after the early return, so the sheet is dismissed when
            // no listener is set as well.
            dismissSheet();
        }
    }

    /**
     * Unlike the other updaters it writes the new type into settings first, because
     * refreshAutoBidSwitch reads it back through isAutoBidAllowed.
     */
    private void setBidType(String newValue) {
        try {
            if (newValue == null || newValue.isEmpty()) return;

            // A missing settings object is created so the type can still be stored; a new object
            // with only "type" has length 1 and so passes the non-empty checks.
            if (settings == null) settings = new JSONObject();
            settings.put("type",newValue);

            Map<String,Object> params = new HashMap<>();
            params.put("value",newValue);

            //try send
            if (listener != null) {
                listener.sendAction("update_type",params);
            }


            //manual call can't be auto bid
            if (newValue.equalsIgnoreCase("call")) {
                // A "call" type forces auto-bid off both locally and in the listener before the
                // switch is redrawn disabled.
                autoBidOn = false;
                if (listener != null) {
                    listener.setAutoBid(false);
                }
            }

            //refresh auto bid switch
            refreshAutoBidSwitch();

        } catch (Exception e) {
        }
    }

    /**
     * Sends "update_bid_min" with "1" or "value"; settings is not updated here.
     */
    private void setBidMin(String newValue) {
        try {
            if (newValue == null || newValue.isEmpty()) return;

            Map<String,Object> params = new HashMap<>();
            params.put("value",newValue);

            //try send
            if (listener != null) {
                listener.sendAction("update_bid_min",params);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Validates the credits field and either sends "update_all_budgets" or puts the current
     * settings budget back in the field.
     */
    private void applyBudgetInput() {
        try {
            if (creditsInput.getText() == null) {
                resetBudgetText();
                return;
            }

            String value = creditsInput.getText().toString();
            if (value == null || value.isEmpty()) {
                resetBudgetText();
                return;
            }

            // Non-numeric text or a value beyond int range throws and lands in the catch, which
            // resets the field.
            int intValue = Integer.parseInt(value);
            // Accepted range is 1 to 1000000 inclusive: "250" sends 250, while "0" or "2000000"
            // restore the budget from settings.
            if (intValue < 1 || intValue > 1000000) {
                resetBudgetText();

            } else {
                Map<String,Object> params = new HashMap<>();
                params.put("value",intValue);

                //try send
                if (listener != null) {
                    // settings is not updated with the sent budget, so a later reset still shows
                    // the value read from settings.
                    listener.sendAction("update_all_budgets",params);
                }
            }

        } catch (Exception e) {
            // Any failure, including the parse error, falls back to the stored budget text.
            resetBudgetText();
        }
    }

    /**
     * Asks for confirmation before sending "delete_session"; the message text is shown to the user
     * as written.
     */
    private void confirmDeleteSession() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("ELIMINA ASTA")
                    .setCancelable(true)
                    .setMessage("Sei sicuro di voler eminare l'asta? Potrai iniziare una nuova asta ma l'asta precedente verra' persa definitivamente.");

            //conferma
            builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // sendSessionAction also closes the options sheet after sending.
                    sendSessionAction("delete_session");
                }
            });

            //cancel
            builder.setNeutralButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();
            // Button views exist only once the dialog is shown, so recolouring is done in the show
            // listener rather than after create.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    try {
                        TextView confirmButton = (TextView) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView cancelButton = (TextView) dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        // BUTTON3 is the neutral button constant, the slot holding "NO"; getButton
                        // returns null for a slot that was never set, so each view is checked
                        // before use.
                        TextView noButton = (TextView) dialog.getButton(AlertDialog.BUTTON3);

                        if (confirmButton != null) confirmButton.setTextColor(Color.parseColor("#090c65"));
                        if (cancelButton != null) cancelButton.setTextColor(Color.RED);
                        if (noButton != null) noButton.setTextColor(Color.DKGRAY);


                    } catch (Exception e) {
                    }
                }
            });

            dialog.show();

        } catch (Exception e) {
        }
    }

    /**
     * Same confirmation flow as confirmDeleteSession, but the positive choice sends
     * "reset_session".
     */
    private void confirmResetSession() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("RESET ASTA")
                    .setCancelable(true)
                    .setMessage("Sei sicuro di voler resettare l'asta? Tutte le rose verranno svuotate e l'asta ripartira' da zero");

            //conferma
            builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Dismissal of the sheet follows inside sendSessionAction.
                    sendSessionAction("reset_session");
                }
            });

            //cancel
            builder.setNeutralButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    try {
                        TextView confirmButton = (TextView) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView cancelButton = (TextView) dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView noButton = (TextView) dialog.getButton(AlertDialog.BUTTON3);

                        if (confirmButton != null) confirmButton.setTextColor(Color.parseColor("#090c65"));
                        if (cancelButton != null) cancelButton.setTextColor(Color.RED);
                        if (noButton != null) noButton.setTextColor(Color.DKGRAY);


                    } catch (Exception e) {
                    }
                }
            });

            dialog.show();

        } catch (Exception e) {
        }
    }


    /**
     * Sends the changed limit for one role; the role is uppercased so "t" is sent as "T", and null
     * or empty roles are dropped.
     */
    private void updateRoleLimit(String role, int newValue) {
        try {
            if (role == null || role.isEmpty()) return;

            Map<String,Object> params = new HashMap<>();
            // The value is forwarded as given; clamping to the min and max limits is left to the
            // role view.
            params.put("role",role.toUpperCase());
            params.put("value",newValue);

            //try send
            if (listener != null) {
                listener.sendAction("update_role_limits",params);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Sends "update_style" with "all" for the standard radio or "poker".
     */
    private void updateBidStyle(String newValue) {
        try {
            if (newValue == null || newValue.isEmpty()) return;

            Map<String,Object> params = new HashMap<>();
            params.put("value",newValue);

            //try send
            if (listener != null) {
                listener.sendAction("update_style",params);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Sends "update_timer" with the chosen number, one of 5, 10, 20, 30 or 60.
     */
    private void updateTimer(int newValue) {
        try {
            Map<String,Object> params = new HashMap<>();
            params.put("value",newValue);

            //try send
            if (listener != null) {
                listener.sendAction("update_timer",params);
            }

        } catch (Exception e) {
        }
    }


    /**
     * Maps the stored "bid_min" to a radio without sending anything; missing or empty settings and
     * unknown values select the "1" radio.
     */
    private void restoreBaseSelection() {
        if (settings == null || settings.length() == 0) {
            selectBase(baseUnoRadio,false);
            return;
        }

        // "bid_min" is read as a string, so a stored number 1 also reads as "1".
        String base = settings.optString("bid_min","1");
        if (base.equalsIgnoreCase("1")) {
            selectBase(baseUnoRadio,false);

        } else if (base.equalsIgnoreCase("value")) {
            selectBase(baseValueRadio,false);

        } else {
            //default
            selectBase(baseUnoRadio,false);
        }
    }


    /**
     * Maps "bid_style" to a radio without sending; "all" and any unknown value select the standard
     * radio.
     */
    private void restoreStyleSelection() {
        if (settings == null || settings.length() == 0) {
            selectStyle(standardStyleRadio,false);
            return;
        }

        // A missing bid_style defaults to "all", that is, the standard radio.
        String style = settings.optString("bid_style","all");
        if (style.equalsIgnoreCase("all")) {
            selectStyle(standardStyleRadio,false);

        } else if (style.equalsIgnoreCase("poker")) {
            selectStyle(pokerStyleRadio,false);

        } else {
            //default
            selectStyle(standardStyleRadio,false);
        }
    }


    /**
     * Empty settings select the call radio; a type that matches none of the four values selects no
     * radio at all.
     */
    private void restoreTypeSelection() {
        if (settings == null || settings.length() == 0) {
            selectType(callRadio,false);
            return;
        }

        // A missing type defaults to "call".
        String type = settings.optString("type","call");
        if (type.equalsIgnoreCase("call")) {
            selectType(callRadio,false);

        } else if (type.equalsIgnoreCase("name")) {
            selectType(nameRadio,false);

        } else if (type.equalsIgnoreCase("value")) {
            selectType(quotationRadio,false);

        } else if (type.equalsIgnoreCase("random")) {
            selectType(randomRadio,false);
        }
    }

    /**
     * Syncs the switch with autoBidOn and the current type, then re-attaches the listener that
     * reports user toggles.
     */
    private void refreshAutoBidSwitch() {
        try {
            // Detaching first keeps setChecked below from calling the listener and echoing the
            // state back through setAutoBid.
            autoBidSwitch.setOnCheckedChangeListener(null);
            autoBidSwitch.setChecked(autoBidOn);
            // Disabled when the type is "call", for example right after setBidType("call").
            autoBidSwitch.setEnabled(isAutoBidAllowed());
            //cambia stato
            autoBidSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A user toggle updates the local flag before notifying the listener.
                    autoBidOn = isChecked;
                    if (listener != null) {
                        listener.setAutoBid(autoBidOn);
                    }

                }
            });


        } catch (Exception e) {
        }
    }


    /**
     * Puts the settings budget back as plain digits, showing 0 when no budget is stored.
     */
    private void resetBudgetText() {
        try {
            creditsInput.setText(String.format("%d",getBudget()));

        } catch (Exception e) {
        }
    }


    /**
     * Only acts when role_limits exists with "enabled" false: it checks the switch and locks the
     * role views; otherwise the switch keeps the unchecked state set just before.
     */
    private void restoreNoRoleLimits() {
        try {
            if (settings == null || settings.length() == 0) {
                return;
            }

            JSONObject roleLimits = settings.optJSONObject("role_limits");
            if (roleLimits == null || roleLimits.length() == 0) {
                return;
            }

            // A missing "enabled" key reads as false, so a role_limits object without it turns
            // limits off in the UI.
            boolean enabled = roleLimits.optBoolean("enabled",false);
            if (!enabled) {
                noRoleLimitsSwitch.setChecked(true);
                setRoleLimitsEditable(false);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Maps the stored "timer" to its radio without sending; missing or empty settings pick 5.
     */
    private void restoreTimerSelection() {
        if (settings == null || settings.length() == 0) {
            selectTimer(timer5Radio,false);
            return;
        }

        // A value outside 5, 10, 20, 30 and 60 selects no timer radio here.
        int time = settings.optInt("timer",5);
        if (time == 5) {
            selectTimer(timer5Radio,false);

        } else if (time == 10) {
            selectTimer(timer10Radio,false);

        } else if (time == 20) {
            selectTimer(timer20Radio,false);

        } else if (time == 30) {
            selectTimer(timer30Radio,false);

        } else if (time == 60) {
            selectTimer(timer60Radio,false);
        }
    }

    /**
     * Two-way radio group for bid style, sending "all" or "poker" only on a click.
     */
    private void selectStyle(ImageButton sender, boolean sendAction) {
        try {
            if (sender == standardStyleRadio) {
                standardStyleRadio.setImageResource(R.drawable.radio_fill);
                standardStyleRadio.setClickable(false);
                pokerStyleRadio.setImageResource(R.drawable.radio_empty);
                pokerStyleRadio.setClickable(true);

                if (sendAction) {
                    updateBidStyle("all");
                }

            } else if (sender == pokerStyleRadio) {
                standardStyleRadio.setImageResource(R.drawable.radio_empty);
                standardStyleRadio.setClickable(true);
                pokerStyleRadio.setImageResource(R.drawable.radio_fill);
                pokerStyleRadio.setClickable(false);

                if (sendAction) {
                    updateBidStyle("poker");
                }
            }

        } catch (Exception e) {
        }
    }


    /**
     * Five-way radio group for the timer; each branch fills one radio, makes it unclickable and
     * empties the other four.
     */
    private void selectTimer(ImageButton sender, boolean sendAction) {
        try {
            if (sender == timer5Radio) {
                timer5Radio.setImageResource(R.drawable.radio_fill);
                timer5Radio.setClickable(false);
                timer10Radio.setImageResource(R.drawable.radio_empty);
                timer10Radio.setClickable(true);
                timer20Radio.setImageResource(R.drawable.radio_empty);
                timer20Radio.setClickable(true);
                timer30Radio.setImageResource(R.drawable.radio_empty);
                timer30Radio.setClickable(true);
                timer60Radio.setImageResource(R.drawable.radio_empty);
                timer60Radio.setClickable(true);

                if (sendAction) {
                    updateTimer(5);
                }

            } else if (sender == timer10Radio) {
                timer5Radio.setImageResource(R.drawable.radio_empty);
                timer5Radio.setClickable(true);
                timer10Radio.setImageResource(R.drawable.radio_fill);
                timer10Radio.setClickable(false);
                timer20Radio.setImageResource(R.drawable.radio_empty);
                timer20Radio.setClickable(true);
                timer30Radio.setImageResource(R.drawable.radio_empty);
                timer30Radio.setClickable(true);
                timer60Radio.setImageResource(R.drawable.radio_empty);
                timer60Radio.setClickable(true);

                if (sendAction) {
                    updateTimer(10);
                }

            } else if (sender == timer20Radio) {
                timer5Radio.setImageResource(R.drawable.radio_empty);
                timer5Radio.setClickable(true);
                timer10Radio.setImageResource(R.drawable.radio_empty);
                timer10Radio.setClickable(true);
                timer20Radio.setImageResource(R.drawable.radio_fill);
                timer20Radio.setClickable(false);
                timer30Radio.setImageResource(R.drawable.radio_empty);
                timer30Radio.setClickable(true);
                timer60Radio.setImageResource(R.drawable.radio_empty);
                timer60Radio.setClickable(true);

                if (sendAction) {
                    updateTimer(20);
                }

            } else if (sender == timer30Radio) {
                timer5Radio.setImageResource(R.drawable.radio_empty);
                timer5Radio.setClickable(true);
                timer10Radio.setImageResource(R.drawable.radio_empty);
                timer10Radio.setClickable(true);
                timer20Radio.setImageResource(R.drawable.radio_empty);
                timer20Radio.setClickable(true);
                timer30Radio.setImageResource(R.drawable.radio_fill);
                timer30Radio.setClickable(false);
                timer60Radio.setImageResource(R.drawable.radio_empty);
                timer60Radio.setClickable(true);

                if (sendAction) {
                    updateTimer(30);
                }

            } else if (sender == timer60Radio) {
                timer5Radio.setImageResource(R.drawable.radio_empty);
                timer5Radio.setClickable(true);
                timer10Radio.setImageResource(R.drawable.radio_empty);
                timer10Radio.setClickable(true);
                timer20Radio.setImageResource(R.drawable.radio_empty);
                timer20Radio.setClickable(true);
                timer30Radio.setImageResource(R.drawable.radio_empty);
                timer30Radio.setClickable(true);
                timer60Radio.setImageResource(R.drawable.radio_fill);
                timer60Radio.setClickable(false);

                if (sendAction) {
                    updateTimer(60);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Applies the same editable flag to all five role views, including the T view when it is
     * hidden.
     */
    private void setRoleLimitsEditable(boolean editable) {
        try {
            roleP.setEditable(editable);
            roleD.setEditable(editable);
            roleC.setEditable(editable);
            roleT.setEditable(editable);
            roleA.setEditable(editable);

        } catch (Exception e) {
        }
    }

    /**
     * Hides the keyboard before closing, which also submits any pending budget edit through the
     * focus listener.
     */
    public void dismissSheet() {
        try {
            hideKeyboard();
            if (bottomSheet != null) {
                bottomSheet.dismissSheet();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Must be set for any change to leave the sheet; every send path checks for null and silently
     * skips.
     */
    public void setListener(BidOptionsListener l) {
        listener = l;
    }


    /**
     * Builds the sheet in one pass; because everything runs in a single try, a missing view stops
     * the wiring of all later sections.
     */
    public void showOptions() {
        try {
            //apre il bottom sheet
            int dpHeight = DimensionUtils.getScreenHeightDp() - 100;

            bottomSheet = activity.findViewById(R.id.bottomsheet);
            // The peek height is the screen height in dp minus 100, e.g. 800 dp gives 700 dp,
            // converted to pixels.
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(dpHeight));
            // Inflated without attaching, since showWithSheetView adds the view to the bottom
            // sheet itself.
            final View view = LayoutInflater.from(activity).inflate(R.layout.new_bid_options_layout, bottomSheet, false);
            bottomSheet.showWithSheetView(view);

            ImageView imgClose = view.findViewById(R.id.image_close);
            imgClose.setClickable(true);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });

            /*
                CREDITI
             */
            creditsInput = view.findViewById(R.id.text_credits);
            // The field starts with the stored budget, 0 when none is stored.
            creditsInput.setText(String.format("%d",getBudget()));
            creditsInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean editSuccess = false;
                    // Only done and send consume the event; returning false for other actions
                    // leaves the default editor handling in place.
                    if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)) {
                        hideKeyboard();
                        editSuccess = true;
                    }
                    return editSuccess;
                }
            });
            creditsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus is the single point where the budget is validated and sent.
                    if (!hasFocus) {
                        applyBudgetInput();
                    }
                }
            });

            /*
                POSIZIONE
             */
            roleP = view.findViewById(R.id.view_role_p);
            roleD = view.findViewById(R.id.view_role_d);
            roleC = view.findViewById(R.id.view_role_c);
            roleT = view.findViewById(R.id.view_role_t);
            roleA = view.findViewById(R.id.view_role_a);
            roleP.setRole("P");
            roleD.setRole("D");
            roleC.setRole("C");
            roleT.setRole("T");
            roleA.setRole("A");
            // Each role view gets its stored limit, 0 when missing, plus the shared range fields.
            roleP.setLimits(getRoleLimit("P"),minRoleLimit,maxRoleLimit);
            roleD.setLimits(getRoleLimit("D"),minRoleLimit,maxRoleLimit);
            roleC.setLimits(getRoleLimit("C"),minRoleLimit,maxRoleLimit);
            roleT.setLimits(getRoleLimit("T"),minRoleLimit,maxRoleLimit);
            roleA.setLimits(getRoleLimit("A"),minRoleLimit,maxRoleLimit);
            // All five listeners forward to updateRoleLimit with the role the view reports.
            roleP.setListener(new BidNewSettingsRoleView.RoleLimitListener() {
                @Override
                public void onRoleLimitChanged(String role, int limit) {
                    updateRoleLimit(role,limit);
                }
            });
            roleD.setListener(new BidNewSettingsRoleView.RoleLimitListener() {
                @Override
                public void onRoleLimitChanged(String role, int limit) {
                    updateRoleLimit(role,limit);
                }
            });
            roleC.setListener(new BidNewSettingsRoleView.RoleLimitListener() {
                @Override
                public void onRoleLimitChanged(String role, int limit) {
                    updateRoleLimit(role,limit);
                }
            });
            roleT.setListener(new BidNewSettingsRoleView.RoleLimitListener() {
                @Override
                public void onRoleLimitChanged(String role, int limit) {
                    updateRoleLimit(role,limit);
                }
            });
            roleA.setListener(new BidNewSettingsRoleView.RoleLimitListener() {
                @Override
                public void onRoleLimitChanged(String role, int limit) {
                    updateRoleLimit(role,limit);
                }
            });
            // The T role view is wired like the others but shown only when showTacticalRole is
            // true.
            roleT.setVisibility(showTacticalRole ? View.VISIBLE : View.GONE);
            noRoleLimitsSwitch = view.findViewById(R.id.switch_no_roles_limits);
            noRoleLimitsSwitch.setChecked(false);
            // Restoring before the change listener is attached keeps the restored state from being
            // sent as "update_role_limits_enabled".
            restoreNoRoleLimits();
            //cambia stato
            noRoleLimitsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switch checked means no limits, so editing is the inverse of the checked
                    // state.
                    setRoleLimitsEditable(!isChecked);

                    if (listener != null) {
                        Map<String,Object> params = new HashMap<>();
                        // The sent value is the inverse of the switch: checked sends false for
                        // "enabled".
                        params.put("value",!isChecked);

                        //try send
                        listener.sendAction("update_role_limits_enabled",params);
                    }

                }
            });

            /*
                TIPOLOGIA OFFERTA
             */
            callRadio = view.findViewById(R.id.buttonRadioCall);
            nameRadio = view.findViewById(R.id.buttonRadioName);
            quotationRadio = view.findViewById(R.id.buttonRadioQuotation);
            randomRadio = view.findViewById(R.id.buttonRadioRandom);
            callRadio.setClickable(true);
            callRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectType(callRadio,true);
                }
            });
            nameRadio.setClickable(true);
            nameRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectType(nameRadio,true);
                }
            });
            quotationRadio.setClickable(true);
            quotationRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectType(quotationRadio,true);
                }
            });
            randomRadio.setClickable(true);
            randomRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectType(randomRadio,true);
                }
            });
            // Click listeners are already attached, but restoring passes false, so no type action
            // is sent.
            restoreTypeSelection();
            autoBidLayout = view.findViewById(R.id.layoutAutoBid);
            autoBidLayout.setVisibility(View.VISIBLE);
            autoBidSwitch = view.findViewById(R.id.switch_auto_bid);
            autoBidSwitch.setChecked(autoBidOn);
            // refreshAutoBidSwitch applies autoBidOn again and disables the switch for the "call"
            // type.
            refreshAutoBidSwitch();


            /*
                STILE
             */
            standardStyleRadio = view.findViewById(R.id.buttonRadioStileStandard);
            pokerStyleRadio = view.findViewById(R.id.buttonRadioStilePoker);
            standardStyleRadio.setClickable(true);
            standardStyleRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectStyle(standardStyleRadio,true);
                }
            });
            pokerStyleRadio.setClickable(true);
            pokerStyleRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectStyle(pokerStyleRadio,true);
                }
            });
            // Restore runs after wiring so the selected radio ends up unclickable.
            restoreStyleSelection();

            /*
                BASE ASTA
             */
            baseUnoRadio = view.findViewById(R.id.buttonRadioBaseUno);
            baseValueRadio = view.findViewById(R.id.buttonRadioBaseValue);
            baseUnoRadio.setClickable(true);
            baseUnoRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectBase(baseUnoRadio,true);
                }
            });
            baseValueRadio.setClickable(true);
            baseValueRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectBase(baseValueRadio,true);
                }
            });
            // Restores the base radios from "bid_min" without sending.
            restoreBaseSelection();

            /*
                TIMER
             */
            timer5Radio = view.findViewById(R.id.buttonRadioTimer5);
            timer10Radio = view.findViewById(R.id.buttonRadioTimer10);
            timer20Radio = view.findViewById(R.id.buttonRadioTimer20);
            timer30Radio = view.findViewById(R.id.buttonRadioTimer30);
            timer60Radio = view.findViewById(R.id.buttonRadioTimer60);
            timer5Radio.setClickable(true);
            timer5Radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTimer(timer5Radio,true);
                }
            });
            timer10Radio.setClickable(true);
            timer10Radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTimer(timer10Radio,true);
                }
            });
            timer20Radio.setClickable(true);
            timer20Radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTimer(timer20Radio,true);
                }
            });
            timer30Radio.setClickable(true);
            timer30Radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTimer(timer30Radio,true);
                }
            });
            timer60Radio.setClickable(true);
            timer60Radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTimer(timer60Radio,true);
                }
            });
            // Restores the timer radios from "timer" without sending.
            restoreTimerSelection();

            /*
                RESET SESSIONE
             */
            resetButton = view.findViewById(R.id.button_reset);
            resetButton.setClickable(true);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmResetSession();
                }
            });
            // The reset button is present only when allowReset is true.
            resetButton.setVisibility(allowReset ? View.VISIBLE : View.GONE);

            /*
                DELETE SESSIONE
             */
            deleteButton = view.findViewById(R.id.button_delete);
            deleteButton.setClickable(true);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   confirmDeleteSession();
                }
            });
            // Deletion is gated by the same allowReset flag as reset.
            deleteButton.setVisibility(allowReset ? View.VISIBLE : View.GONE);

            /*
                CONTROLLI ABILITAZIONE
             */
            if (!allowReset) {
                //tipologia
                callRadio.setClickable(false);
                // This locking runs after every restore call because the select helpers set the
                // unselected radios clickable again.
                nameRadio.setClickable(false);
                quotationRadio.setClickable(false);
                randomRadio.setClickable(false);
                // The whole auto-bid row is hidden, not just disabled, when the session cannot be
                // changed.
                autoBidLayout.setVisibility(View.GONE);

                //stile
                standardStyleRadio.setClickable(false);
                pokerStyleRadio.setClickable(false);

                //base asta
                baseUnoRadio.setClickable(false);
                baseValueRadio.setClickable(false);

                //timer
                timer5Radio.setClickable(false);
                timer10Radio.setClickable(false);
                timer20Radio.setClickable(false);
                timer30Radio.setClickable(false);
                timer60Radio.setClickable(false);

                //budget
                creditsInput.setEnabled(false);

                //no limits
                noRoleLimitsSwitch.setEnabled(false);

                //role limits
                roleP.setEditable(false);
                roleD.setEditable(false);
                roleC.setEditable(false);
                roleT.setEditable(false);
                roleA.setEditable(false);
            }
        } catch (Exception e) {
        }
    }


}
