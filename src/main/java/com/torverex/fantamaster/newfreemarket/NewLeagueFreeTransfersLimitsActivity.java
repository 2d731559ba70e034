package com.torverex.fantamaster.newfreemarket;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where the league admin lists, adds and deletes free-market transfer limit sessions.
 * Everyone else sees the list without delete buttons and is stopped with a toast on add.
 */
public class NewLeagueFreeTransfersLimitsActivity extends MyBaseActivity {
    /**
     * Static, so it outlives any one instance and is overwritten by each onCreate. isAdmin and
     * every API call read the league id and admin email from here.
     */
    private static JSONObject league;

    private BottomSheetLayout bottomSheet;
    private Dialog progressDialog;

    private LinearLayout layoutDefault;
    private LinearLayout layoutLimits;
    private LinearLayout layoutContent;
    private LinearLayout layoutAddSession;

    /**
     * Filled by loadLimits in the order the server returns them. showLimits looks at the first
     * element to detect the default-only case.
     */
    private List<JSONObject> limits;

    // Parametri sessione cambi
    private String startDate = null;
    /**
     * endDate stays null while the end-of-season switch is on. maxOps is kept within 1..100 only
     * by disabling the stepper buttons at the bounds.
     */
    private String endDate = null;
    private int maxOps = 1;
    private boolean sessionChanged = false;

    /**
     * Opens the bottom sheet for a new session. Date, time, stepper and switch all write into the
     * fields above, and save sends them as they are.
     */
    private void showAddSessionSheet() {
        try {
            if (!isAdmin()) {
                ToastUtils.warning(this, "Solo l'Admin puo' gestire il Mercato Libero").show();
                return;
            }
            // Reset on every open so a reopened sheet never submits values picked in an earlier
            // one.
            this.startDate = null;
            this.endDate = null;
            this.maxOps = 1;
            this.sessionChanged = false;
            if (this.bottomSheet == null) {
                this.bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }
            this.bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(600));
            View sheetView = LayoutInflater.from(this).inflate(R.layout.new_league_free_transfers_session_limit, this.bottomSheet, false);
            this.bottomSheet.showWithSheetView(sheetView);
            ImageView closeButton = (ImageView) sheetView.findViewById(R.id.button_close);
            closeButton.setClickable(true);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    NewLeagueFreeTransfersLimitsActivity.this.bottomSheet.dismissSheet();
                }
            });
            TextView textChanges = (TextView) sheetView.findViewById(R.id.text_changes);
            textChanges.setTypeface(MyApplication.getTypeface("InterRegular"));
            textChanges.setTextSize(1, 14.0F);
            TextView textMaxOps = (TextView) sheetView.findViewById(R.id.textMaxOps);
            TextView buttonMinus = (TextView) sheetView.findViewById(R.id.buttonMinus);
            TextView buttonPlus = (TextView) sheetView.findViewById(R.id.buttonPlus);
            buttonMinus.setClickable(true);
            buttonMinus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    try {
                        // There is no bound check here. At 1 the minus button is no longer
                        // clickable, so maxOps cannot go below 1.
                        NewLeagueFreeTransfersLimitsActivity.this.maxOps--;
                        NewLeagueFreeTransfersLimitsActivity.this.updateMaxOps(textMaxOps, buttonMinus, buttonPlus);
                    } catch (Exception e)   {}
                }
            });
            buttonPlus.setClickable(true);
            buttonPlus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    try {
                        NewLeagueFreeTransfersLimitsActivity.this.maxOps++;
                        NewLeagueFreeTransfersLimitsActivity.this.updateMaxOps(textMaxOps, buttonMinus, buttonPlus);
                    } catch (Exception e)   {}
                }
            });
            // Must come after both setOnClickListener calls, because setting a listener makes a
            // view clickable again. This call greys out minus for the starting value 1.
            updateMaxOps(textMaxOps, buttonMinus, buttonPlus);
            TextView textSession = (TextView) sheetView.findViewById(R.id.text_session);
            textSession.setTypeface(MyApplication.getTypeface("InterRegular"));
            textSession.setTextSize(1, 14.0F);
            TextView textDateFrom = (TextView) sheetView.findViewById(R.id.text_date_from);
            textDateFrom.setTypeface(MyApplication.getTypeface("InterRegular"));
            textDateFrom.setTextSize(1, 14.0F);
            textDateFrom.setText("Data");
            TextView textHourFrom = (TextView) sheetView.findViewById(R.id.text_hour_from);
            textHourFrom.setTypeface(MyApplication.getTypeface("InterRegular"));
            textHourFrom.setTextSize(1, 14.0F);
            textHourFrom.setText("Ora");
            LinearLayout layoutDateFrom = (LinearLayout) sheetView.findViewById(R.id.layoutDateFrom);
            layoutDateFrom.setClickable(true);
            layoutDateFrom.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    NewLeagueFreeTransfersLimitsActivity.this.showDatePicker(true, textDateFrom, textHourFrom);
                }
            });
            TextView textEndSeason = (TextView) sheetView.findViewById(R.id.text_end_season);
            textEndSeason.setTypeface(MyApplication.getTypeface("InterRegular"));
            textEndSeason.setTextSize(1, 14.0F);
            RelativeLayout layoutDateToContainer = (RelativeLayout) sheetView.findViewById(R.id.layout_date_to);
            TextView textDateTo = (TextView) sheetView.findViewById(R.id.text_date_to);
            textDateTo.setTypeface(MyApplication.getTypeface("InterRegular"));
            textDateTo.setTextSize(1, 14.0F);
            textDateTo.setText("Data");
            ImageView iconDateTo = (ImageView) sheetView.findViewById(R.id.icon_date_to);
            RelativeLayout layoutHourTo = (RelativeLayout) sheetView.findViewById(R.id.layout_hour_to);
            TextView textHourTo = (TextView) sheetView.findViewById(R.id.text_hour_to);
            textHourTo.setTypeface(MyApplication.getTypeface("InterRegular"));
            textHourTo.setTextSize(1, 14.0F);
            textHourTo.setText("Ora");
            ImageView iconHourTo = (ImageView) sheetView.findViewById(R.id.icon_hour_to);
            LinearLayout layoutDateTo = (LinearLayout) sheetView.findViewById(R.id.layoutDateTo);
            // The setOnClickListener just below makes the row clickable again. The
            // updateEndDateFields call further down is what actually locks it while the switch
            // starts checked.
            layoutDateTo.setClickable(false);
            layoutDateTo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    NewLeagueFreeTransfersLimitsActivity.this.showDatePicker(false, textDateTo, textHourTo);
                }
            });
            SwitchCompat switchEndSeason = (SwitchCompat) sheetView.findViewById(R.id.switch_end_season);
            // The default is a session with no end date, which the list shows as "Fine stagione".
            switchEndSeason.setChecked(true);
            switchEndSeason.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton param1CompoundButton, boolean param1Boolean) {
                    try {
                        NewLeagueFreeTransfersLimitsActivity.this.updateEndDateFields(layoutDateTo, layoutDateToContainer, layoutHourTo, textDateTo, textHourTo, iconDateTo, iconHourTo, param1Boolean);
                    } catch (Exception e)   {}
                }
            });
            updateEndDateFields(layoutDateTo, layoutDateToContainer, layoutHourTo, textDateTo, textHourTo, iconDateTo, iconHourTo, switchEndSeason.isChecked());
            LinearLayout saveButton = (LinearLayout) sheetView.findViewById(R.id.button_save);
            saveButton.setClickable(true);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    try {
                        // Only the start is required. endDate may go to the server as null,
                        // meaning no end date.
                        if (NewLeagueFreeTransfersLimitsActivity.this.startDate == null || NewLeagueFreeTransfersLimitsActivity.this.startDate.isEmpty()) {
                            ToastUtils.info(NewLeagueFreeTransfersLimitsActivity.this, "Devi selezionare una data di partenza").show();
                            return;
                        }
                        final Dialog savingDialog = ProgressDialogs.show(NewLeagueFreeTransfersLimitsActivity.this, "LIMITI CAMBI", "Salvataggio in corso...", true, false);
                        ApiClient.saveFreeTransfersLimit(NewLeagueFreeTransfersLimitsActivity.league.getLong("id"), NewLeagueFreeTransfersLimitsActivity.this.startDate, NewLeagueFreeTransfersLimitsActivity.this.endDate, NewLeagueFreeTransfersLimitsActivity.this.maxOps, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }

                            @Override
                            public void onFailure(int param2Int, Header[] param2ArrayOfHeader, Throwable param2Throwable, JSONObject param2JSONObject) {
                                // The response can arrive after the screen is gone. Touching
                                // dialogs or toasts then is skipped.
                                if (NewLeagueFreeTransfersLimitsActivity.this.isDestroyed())
                                    return;
                                Dialog dialog = savingDialog;
                                if (dialog != null)
                                    dialog.dismiss();
                                try {
                                    // If the body is null or has no error_message, the catch shows
                                    // the generic message instead.
                                    ToastUtils.error(NewLeagueFreeTransfersLimitsActivity.this, param2JSONObject.getString("error_message"), 1).show();
                                    return;
                                } catch (Exception e) {
                                    ToastUtils.error(NewLeagueFreeTransfersLimitsActivity.this, "Si e' verificato un errore", 1).show();
                                    return;
                                }
                            }

                            @Override
                            public void onSuccess(int param2Int, Header[] param2ArrayOfHeader, JSONObject param2JSONObject) {
                                if (NewLeagueFreeTransfersLimitsActivity.this.isDestroyed())
                                    return;
                                Dialog dialog = savingDialog;
                                if (dialog != null)
                                    dialog.dismiss();
                                NewLeagueFreeTransfersLimitsActivity.this.bottomSheet.dismissSheet();
                                NewLeagueFreeTransfersLimitsActivity.this.broadcast("freeTransfersLimitsChanged");
                                ToastUtils.success(NewLeagueFreeTransfersLimitsActivity.this, "Limite Cambi salvato con successo").show();
                                // Reloads so the new session shows up, and replaces whatever the
                                // list held before.
                                NewLeagueFreeTransfersLimitsActivity.this.loadLimits();
                            }
                        });
                    } catch (Exception exception) {
                        return;
                    }
                }
            });
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Asks before deleting. Non-admins and rows without an id get no dialog at all.
     */
    private void confirmDeleteLimit(final JSONObject _session) {
        try {
            if (!isAdmin()) {
                return;
            }
            if (_session != null && !_session.isNull("id")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(null);
                alertDialogBuilder.setMessage("Sei sicuro di voler eliminare la sessione cambi?");
                alertDialogBuilder.setPositiveButton("Sì".toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        NewLeagueFreeTransfersLimitsActivity.this.deleteLimit(_session);
                    }
                });
                alertDialogBuilder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog dialog2 = alertDialogBuilder.create();
                // Button colours are applied in onShow because AlertDialog creates its buttons
                // only when shown, so getButton returns null before that.
                dialog2.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        try {
                            TextView buttonPositive = dialog2.getButton(DialogInterface.BUTTON_POSITIVE);
                            TextView buttonNegative = dialog2.getButton(DialogInterface.BUTTON_NEGATIVE);
                            TextView buttonNeutral = dialog2.getButton(DialogInterface.BUTTON_NEUTRAL);
                            if (buttonPositive != null) {
                                buttonPositive.setTextColor(Color.parseColor("#090c65"));
                            }
                            if (buttonNegative != null) {
                                buttonNegative.setTextColor(Color.parseColor("#FF0040"));
                            }
                            if (buttonNeutral != null) {
                                buttonNeutral.setTextColor(Color.parseColor("#090c65"));
                            }
                        } catch (Exception e) {

                        }
                    }
                });
                dialog2.show();
            }
        } catch (Exception e) {}
    }

    /**
     * Deletes one session on the server, then notifies listeners and reloads the list.
     */
    private void deleteLimit(JSONObject paramJSONObject) {
        try {
            if (!isAdmin())
                return;
            if (paramJSONObject != null) {
                if (paramJSONObject.isNull("id"))
                    return;
                long l = paramJSONObject.getLong("id");
                // Id 0 is the league's default limit, which the server-side delete is never asked
                // to remove.
                if (l == 0L) {
                    ToastUtils.warning(this, "Il limite di default non puo' essere eliminato").show();
                    return;
                }
                // Shares the progressDialog field with loadLimits. On success, loadLimits replaces
                // it with a new dialog after this one is dismissed.
                this.progressDialog = ProgressDialogs.show(this, "MERCATO LIBERO", "Operazione in corso...", true, false);
                ApiClient.deleteFreeTransfersLimit(league.getLong("id"), l, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int param1Int, Header[] param1ArrayOfHeader, Throwable param1Throwable, JSONObject param1JSONObject) {
                        if (NewLeagueFreeTransfersLimitsActivity.this.isDestroyed())
                            return;
                        NewLeagueFreeTransfersLimitsActivity.this.progressDialog.dismiss();
                        try {
                            ToastUtils.error(NewLeagueFreeTransfersLimitsActivity.this, param1JSONObject.getString("error_message"), 1).show();
                            return;
                        } catch (Exception e) {
                            ToastUtils.error(NewLeagueFreeTransfersLimitsActivity.this, "Si e' verificato un errore", 1).show();
                            return;
                        }
                    }

                    @Override
                    public void onSuccess(int param1Int, Header[] param1ArrayOfHeader, JSONObject param1JSONObject) {
                        if (NewLeagueFreeTransfersLimitsActivity.this.isDestroyed())
                            return;
                        NewLeagueFreeTransfersLimitsActivity.this.progressDialog.dismiss();
                        // A local broadcast, so only receivers inside this app hear that the
                        // limits changed.
                        NewLeagueFreeTransfersLimitsActivity.this.broadcast("freeTransfersLimitsChanged");
                        ToastUtils.success(NewLeagueFreeTransfersLimitsActivity.this, "Limite eliminato con successo").show();
                        NewLeagueFreeTransfersLimitsActivity.this.loadLimits();
                    }
                });
                return;
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Checked means the session runs to the end of the season. The end date row is then disabled
     * and greyed out, and endDate is cleared.
     */
    private void updateEndDateFields(LinearLayout paramLinearLayout, RelativeLayout paramRelativeLayout1, RelativeLayout paramRelativeLayout2, TextView paramTextView1, TextView paramTextView2, ImageView paramImageView1, ImageView paramImageView2, boolean paramBoolean) {
        try {
            if (paramBoolean) {
                paramLinearLayout.setClickable(false);
                // Clearing endDate here makes save send null even if an end date had been picked
                // before checking the switch.
                this.endDate = null;
                paramTextView1.setText("Data");
                paramTextView2.setText("Ora");
                paramRelativeLayout1.setBackgroundResource(R.drawable.new_free_transfers_default_field_disabled_background);
                paramRelativeLayout2.setBackgroundResource(R.drawable.new_free_transfers_default_field_disabled_background);
                paramImageView1.setImageResource(R.drawable.free_market_calendar_disabled);
                paramImageView2.setImageResource(R.drawable.free_market_clock_disabled);
            } else {
                // Unchecked enables the row. Labels go back to the placeholders until a date is
                // picked.
                paramLinearLayout.setClickable(true);
                paramTextView1.setText("Data");
                paramTextView2.setText("Ora");
                paramRelativeLayout1.setBackgroundResource(R.drawable.new_free_transfers_default_field_background);
                paramRelativeLayout2.setBackgroundResource(R.drawable.new_free_transfers_default_field_background);
                paramImageView1.setImageResource(R.drawable.free_market_calendar);
                paramImageView2.setImageResource(R.drawable.free_market_clock);
            }
        } catch (Exception exception) {

        }
    }

    private void setStepperButtonEnabled(TextView paramTextView, boolean paramBoolean) {
        try {
            if (paramBoolean) {
                paramTextView.setClickable(true);
                paramTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                paramTextView.setBackgroundResource(R.drawable.new_free_transfers_stepper_background);
            } else {
                paramTextView.setClickable(false);
                paramTextView.setTextColor(ContextCompat.getColor(this, R.color.leagueFreeMarketLightGrayTextColor));
                paramTextView.setBackgroundResource(R.drawable.new_free_transfers_stepper_disabled_background);
            }
        } catch (Exception e) {}
    }

    /**
     * The first view is minus and the second is plus. maxOps 1 disables minus, 100 disables plus,
     * and anything between enables both.
     */
    private void updateStepperButtons(TextView paramTextView1, TextView paramTextView2) {
        try {
            if (this.maxOps == 1) {
                setStepperButtonEnabled(paramTextView1, false);
                setStepperButtonEnabled(paramTextView2, true);
            } else if (this.maxOps == 100) {
                setStepperButtonEnabled(paramTextView1, true);
                setStepperButtonEnabled(paramTextView2, false);
            } else {
                setStepperButtonEnabled(paramTextView1, true);
                setStepperButtonEnabled(paramTextView2, true);
            }
        } catch (Exception e) {}
    }

    /**
     * Compares the league's admin_email with the logged-in email, ignoring case. Any exception
     * counts as not admin.
     */
    private boolean isAdmin() {
        boolean bool = false;
        try {
            if (league.optString("admin_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail()))
                bool = true;
        } catch (Exception e) {}
        return bool;
    }

    /**
     * Runs from onResume and after every save or delete, so the list always comes from the server.
     */
    private void loadLimits() {
        // Shown before the try so the field is set before either callback dismisses it.
        this.progressDialog = ProgressDialogs.show(this, "MERCATO LIBERO", "Caricamento in corso...", true, false);
        try {
            ApiClient.getFreeTransfersLimits(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int param1Int, Header[] param1ArrayOfHeader, Throwable param1Throwable, JSONObject param1JSONObject) {
                    if (NewLeagueFreeTransfersLimitsActivity.this.isDestroyed())
                        return;
                    NewLeagueFreeTransfersLimitsActivity.this.progressDialog.dismiss();
                    try {
                        ToastUtils.error(NewLeagueFreeTransfersLimitsActivity.this, param1JSONObject.getString("error_message"), 1).show();
                        return;
                    } catch (Exception e) {
                        ToastUtils.error(NewLeagueFreeTransfersLimitsActivity.this, "Si e' verificato un errore", 1).show();
                        return;
                    }
                }

                @Override
                public void onSuccess(int param1Int, Header[] param1ArrayOfHeader, JSONObject param1JSONObject) {
                    if (NewLeagueFreeTransfersLimitsActivity.this.isDestroyed())
                        return;
                    NewLeagueFreeTransfersLimitsActivity.this.progressDialog.dismiss();
                    try {
                        // Cleared first so a reload replaces rather than appends. On a JSON error
                        // the list keeps the entries parsed so far, and showLimits still runs.
                        NewLeagueFreeTransfersLimitsActivity.this.limits.clear();
                        JSONArray limitsArray = param1JSONObject.getJSONArray("limits");
                        for (int b = 0; b < limitsArray.length(); b++) {
                            NewLeagueFreeTransfersLimitsActivity.this.limits.add(limitsArray.getJSONObject(b));
                        }
                    } catch (JSONException jSONException) {}
                    NewLeagueFreeTransfersLimitsActivity.this.showLimits();
                }
            });
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Does nothing once the activity is destroyed.
     */
    private void broadcast(String paramString) {
        try {
            if (isDestroyed())
                return;
            Intent intent = new Intent(paramString);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void updateMaxOps(TextView paramTextView1, TextView paramTextView2, TextView paramTextView3) {
        try {
            // With %d, maxOps 12 shows as "12".
            paramTextView1.setText(String.format("%d", new Object[] { Integer.valueOf(this.maxOps) }));
            updateStepperButtons(paramTextView2, paramTextView3);
        } catch (Exception e) {}
    }

    /**
     * Formats in Italian time as "dd/MM/yyyy HH:mm". The same string is sent to the API later and
     * is split here for the two labels.
     */
    final void setSelectedDate(boolean isStartDate, Date paramDate, TextView textDate, TextView textTime) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
            // The picked date and time are Italian time
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
            if (isStartDate) {
                startDate = simpleDateFormat.format(paramDate);
                // The pattern has exactly one space, so the split always yields the date at [0]
                // and the time at [1].
                String[] stringArray = startDate.split(" ");
                textDate.setText(stringArray[0]);
                textTime.setText(stringArray[1]);
            } else {
                endDate = simpleDateFormat.format(paramDate);
                String[] array = endDate.split(" ");
                textDate.setText(array[0]);
                textTime.setText(array[1]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the date picker on today's date in Europe/Rome. The time picker shown afterwards
     * starts at the current Rome hour and minute.
     */
    private void showDatePicker(boolean paramBoolean, TextView textDate, TextView textTime) {
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            final DatePickerDialog datePna = new DatePickerDialog(this, R.style.MyDatePickerStyle, new DatePickedListener(this, paramBoolean, textDate, textTime, hourOfDay, minute), year, month, day);
            datePna.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    try {
                        TextView buttonPositive = datePna.getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView buttonNegative = datePna.getButton(DialogInterface.BUTTON_NEGATIVE);
                        TextView buttonNeutral = datePna.getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (buttonPositive != null) {
                            buttonPositive.setTextColor(Color.parseColor("#090c65"));
                        }
                        if (buttonNegative != null) {
                            buttonNegative.setTextColor(Color.parseColor("#FF0040"));
                        }
                        if (buttonNeutral != null) {
                            buttonNeutral.setTextColor(Color.parseColor("#090c65"));
                        }
                    } catch (Exception e) {

                    }
                }
            });
            datePna.show();
        } catch (Exception e) {}
    }

    /**
     * Rebuilds the list from limits. It hides all three sections first and shows only those that
     * fit the data.
     */
    private void showLimits() {
        try {
            // 8 is View.GONE and 0 is View.VISIBLE.
            this.layoutDefault.setVisibility(8);
            this.layoutLimits.setVisibility(8);
            this.layoutAddSession.setVisibility(8);
            // With no limits, everything stays hidden, including both add-session buttons.
            if (this.limits == null || this.limits.isEmpty())
                return;
            long l = this.limits.get(0).optLong("id", -1L);
            // Only the default limit (id 0) present: show the default box instead of the list.
            // With more entries, the default one is listed like the others.
            if (this.limits.size() == 1 && l == 0L) {
                this.layoutDefault.setVisibility(0);
                return;
            } else {
                // Rows are recreated on each call, so old ones are removed first.
                if (this.layoutContent.getChildCount() > 0)
                    this.layoutContent.removeAllViews();
                for (int b = 0; b < this.limits.size(); b++) {
                    final JSONObject session = this.limits.get(b);
                    View sessionView = LayoutInflater.from(this).inflate(R.layout.new_free_transfers_limit_view, this.layoutContent, false);
                    TextView textChanges = (TextView) sessionView.findViewById(R.id.text_changes);
                    TextView textFrom = (TextView) sessionView.findViewById(R.id.text_from);
                    TextView textTo = (TextView) sessionView.findViewById(R.id.text_to);
                    textChanges.setText("");
                    textFrom.setText("");
                    textTo.setText("");
                    LinearLayout deleteButton = (LinearLayout) sessionView.findViewById(R.id.layout_delete);
                    deleteButton.setClickable(true);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NewLeagueFreeTransfersLimitsActivity.this.confirmDeleteLimit(session);
                        }
                    });
                    // Non-admins never see delete. confirmDeleteLimit and deleteLimit still check
                    // admin again.
                    deleteButton.setVisibility(isAdmin() ? 0 : 8);
                    if (session.has("ops_max") && !session.isNull("ops_max")) {
                        // A missing or null ops_max means no limit on changes.
                        textChanges.setText(String.format("%d", session.getInt("ops_max")));
                    } else {
                        textChanges.setText("Illimitati");
                    }
                    if (session.has("start") && !session.isNull("start") && !session.optString("start", "").isEmpty()) {
                        textFrom.setText(session.getString("start"));
                    } else {
                        textFrom.setText(" - ");
                    }
                    if (session.has("end") && !session.isNull("end") && !session.optString("end", "").isEmpty()) {
                        textTo.setText(session.getString("end"));
                    } else {
                        // A missing, null or empty end means the session lasts until the end of
                        // the season.
                        textTo.setText("Fine stagione");
                    }
                    this.layoutContent.addView(sessionView);
                }
                this.layoutLimits.setVisibility(0);
                this.layoutAddSession.setVisibility(0);
                return;
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Back closes an open sheet. With no sheet open, the activity finishes.
     */
    @Override
    public void onBackPressed() {
        try {
            if (this.bottomSheet != null && this.bottomSheet.isSheetShowing()) {
                this.bottomSheet.dismissSheet();
                return;
            }
        } catch (Exception e) {}
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        try {
            setContentView(R.layout.activity_new_league_free_transfers_limits);
            // Without a current league there is nothing to show. finish() in onCreate also skips
            // onResume, so loadLimits never runs.
            league = MyApplication.currentLeague;
            if (league == null) {
                finish();
                return;
            }
            this.limits = new ArrayList<JSONObject>();
            TextView textDefaultBox = (TextView) findViewById(R.id.text_default_box);
            textDefaultBox.setTypeface(MyApplication.getTypeface("InterRegular"));
            textDefaultBox.setTextSize(1, 14.0F);
            this.bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            this.layoutDefault = (LinearLayout) findViewById(R.id.layout_default);
            this.layoutLimits = (LinearLayout) findViewById(R.id.layout_limits);
            this.layoutContent = (LinearLayout) findViewById(R.id.layout_content);
            this.layoutAddSession = (LinearLayout) findViewById(R.id.layout_add_session);
            this.layoutDefault.setVisibility(8);
            this.layoutLimits.setVisibility(8);
            this.layoutAddSession.setVisibility(8);
            TextView textDefaultAddSession = (TextView) findViewById(R.id.text_default_add_session);
            TextView textAddSession = (TextView) findViewById(R.id.text_add_session);
            // 63 is Html.FROM_HTML_MODE_COMPACT. The two-argument fromHtml needs API 24.
            textDefaultAddSession.setText(Html.fromHtml("<u>AGGIUNGI SESSIONE</u>", 63));
            textAddSession.setText(Html.fromHtml("<u>AGGIUNGI SESSIONE</u>", 63));
            LinearLayout defaultAddSessionButton = (LinearLayout) findViewById(R.id.layout_default_add_session);
            defaultAddSessionButton.setClickable(true);
            defaultAddSessionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewLeagueFreeTransfersLimitsActivity.this.showAddSessionSheet();
                }
            });
            // The same view is the list's add button and a section that showLimits hides and
            // shows.
            LinearLayout addSessionButton = (LinearLayout) findViewById(R.id.layout_add_session);
            addSessionButton.setClickable(true);
            addSessionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewLeagueFreeTransfersLimitsActivity.this.showAddSessionSheet();
                }
            });
            try {
                ((MyApplication) getApplication()).maybeShowInterstitial(this);
            } catch (Exception e) {
            }
            AnalyticsHelper.noop();
            AnalyticsHelper.logEvent("NewLeagueFreeTransfersLimitsActivity");
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }
        } catch (Exception e) {}
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads every time the screen comes back to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            loadLimits();
        } catch (Exception e) {}
    }
}
