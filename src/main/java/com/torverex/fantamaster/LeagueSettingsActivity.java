/*
 * Runs a league settings screen that either creates a league or edits the one held in
 * MyApplication.currentLeague, depending on the "type" intent extra. onCreate builds the tabs,
 * fills every control from the league's options JSON (or from defaults), and attaches picker
 * handlers only for users allowed to edit. Each picker reports back through onClick(String), which
 * writes into the button stored in confirmButton. The options menu checks the name and asks for
 * confirmation; saveLeague then reads every control back into a string map, turns display labels
 * into stored values, and sends it to ApiClient. The defence modifier curve is edited on a draft
 * JSON copy in a bottom sheet and replaces modDefenseValues only on save.
 */
package com.torverex.fantamaster;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

import geo.Province;
import picker.StringPickerDialog;
import toast.ToastUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.Switch;
import android.widget.Toast;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import java.util.HashMap;
import java.util.Map;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;
import com.google.android.material.tabs.TabLayout;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Implements StringPickerDialog.PickerListener so that every picker opened on this screen returns
 * its chosen string through onClick(String). The fields below hold the state that the dialogs, the
 * defence sheet and saveLeague read and write.
 */
public class LeagueSettingsActivity extends MyBaseActivity implements StringPickerDialog.PickerListener {
    /**
     * Static, so the "type" extra from an earlier launch carries over into later instances.
     * onCreate overwrites it only when the new intent carries a non-null extra, and closes the
     * screen when it is still null.
     */
    private static String leagueName;
    /**
     * Null means creation mode. Otherwise it holds the league JSON taken from
     * MyApplication.currentLeague, read for id, name, admin_email, super_admin_email, open,
     * start_day and options. It is static, so every instance of the screen shares it.
     */
    private static JSONObject leagueData;
    /**
     * Static flag read by SourceCheckListener. After the multi-source hint has been shown it stays
     * true, so the hint appears at most once while the process is alive, across all instances of
     * this screen.
     */
    private static boolean leagueLoaded = false;
    /**
     * Backing list for the province spinner. loadProvinces rebuilds it, and spinner positions
     * match its indexes one to one; onItemSelected and the loader both depend on that.
     */
    private List<Province> provinces = new ArrayList<>();
    /**
     * Set from the spinner selection or from the stored province code. saveLeague sends its code
     * only for public leagues, and only when it is not the default entry.
     */
    private Province selectedProvince = null;
    /**
     * Button that opened the current StringPickerDialog; onClick(String) writes the chosen value
     * into it. Every picker handler must set it before showing its dialog, because this one field
     * serves all pickers.
     */
    private Button confirmButton;
    /**
     * Saved defence modifier curve, a JSON array of {t, v} points. It is null until loaded from
     * the league options or saved from the sheet, and saveLeague sends mod_defense_values only
     * when it is non-null.
     */
    private JSONArray modDefenseValues;
    /**
     * Working copy that the defence sheet and DefenseOptionsAdapter read and edit. It becomes
     * modDefenseValues only when an admin taps save.
     */
    private JSONArray draftDefenseCurve;
    private int currentValue = 0;
    /**
     * Maximum given to the age seek bar in onCreate. The initial progress uses it too, so the bar
     * starts at the "any age" end.
     */
    private int maxAgeProgress = 100;
    private int defaultPoints = 20;
    /**
     * Snapped age position. After any seek bar change it is one of 0, 25, 50, 75 or 100.
     * defenseBonusLabel turns it into the age param and updateAgeLabel turns it into the visible
     * text.
     */
    private int ageProgress = 100;

    /**
     * Opens the bottom sheet that edits the defence modifier curve. It throws JSONException when
     * admin_email cannot be read; the only caller catches that and does nothing.
     */
    private void showDefenseSheet() throws JSONException {
        // Use modDefenseValues if it exists, if not use the default curve
        if (modDefenseValues != null) {
            // Copies through a string, so edits in the sheet change a separate array. Cancelling
            // therefore leaves modDefenseValues exactly as it was.
            draftDefenseCurve = new JSONArray(modDefenseValues.toString());
        } else {
            // Fallback curve of 13 points, used when nothing was saved. The adapter header treats
            // 12 or more points as the custom layout and offers the switch to the shorter one.
            draftDefenseCurve = new JSONArray("[{\"t\":5,\"v\":0},{\"t\":5.25,\"v\":0},{\"t\":5.5,\"v\":0},{\"t\":5.75,\"v\":0},{\"t\":6,\"v\":0},{\"t\":6.01,\"v\":0},{\"t\":6.25,\"v\":1},{\"t\":6.5,\"v\":1},{\"t\":6.75,\"v\":3},{\"t\":7,\"v\":3},{\"t\":7.25,\"v\":6},{\"t\":7.5,\"v\":6},{\"t\":100,\"v\":6}]");
        }

        final BottomSheetLayout bottomSheet = findViewById(R.id.bottomsheet);
        bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(620));
        // Inflated with the sheet as parent but not attached; showWithSheetView attaches and shows
        // it.
        View childView = LayoutInflater.from(this).inflate(R.layout.league_settings_mod_defense, bottomSheet, false);
        bottomSheet.showWithSheetView(childView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView optionsRecycler = childView.findViewById(R.id.optionsRecycler);
        optionsRecycler.setLayoutManager(linearLayoutManager);
        // The adapter reads draftDefenseCurve directly, so it must be created after the draft has
        // been assigned above. Otherwise getItemCount would read a stale or null array.
        DefenseOptionsAdapter adapter = new DefenseOptionsAdapter();
        optionsRecycler.setAdapter(adapter);

        // Without league data the settings are being created, so they are editable
        boolean isAdmin = leagueData == null || leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail());

        // Admins get both buttons. Cancel only dismisses, so the draft is thrown away and rebuilt
        // from modDefenseValues the next time the sheet opens.
        if (isAdmin) {
            childView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheet.dismissSheet();
                }
            });

            ((Button) childView.findViewById(R.id.saveButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the draft array itself, not a copy. The next opening copies it again
                    // through toString, so the saved curve is never edited in place.
                    bottomSheet.dismissSheet();
                    if (draftDefenseCurve != null) {
                        modDefenseValues = draftDefenseCurve;
                    }
                }
            });
        } else {
            // Read-only viewers lose the cancel button, and the remaining button only closes the
            // sheet, so modDefenseValues stays as it was.
            childView.findViewById(R.id.cancelButton).setVisibility(View.GONE);
            ((Button) childView.findViewById(R.id.saveButton)).setText("Chiudi");
            ((Button) childView.findViewById(R.id.saveButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheet.dismissSheet();
                }
            });
        }
    }

    /**
     * Edits the default budget through a numeric text dialog seeded with the button's current
     * text. The button keeps its old value unless the input parses as an int.
     */
    private void showBudgetDialog() {
        final Button budgetValue = findViewById(R.id.defaultBudgetValue);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("BUDGET");
        builder.setMessage("Inserisci il budget delle squadre");

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText budgetInput = new EditText(this);
        budgetInput.setHint("Inserisci il budget");
        budgetInput.setText(budgetValue.getText());
        // TYPE_CLASS_NUMBER without signed or decimal flags allows only digits, so neither a minus
        // sign nor a decimal point can be typed.
        budgetInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        budgetInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        budgetInput.setTextColor(ContextCompat.getColor(this, R.color.darkfmblue));
        budgetInput.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        budgetInput.setHintTextColor(ContextCompat.getColor(this, R.color.bluegrey));
        budgetInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(budgetInput);

        builder.setView(linearLayout);
        // The dialog is dismissed before parsing, so a bad value is reported by a toast after the
        // dialog has closed.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    // Parsing normalises the text: "0500" becomes "500". Empty input, or a number
                    // beyond the int range, throws and lands in the catch below.
                    int budget = Integer.parseInt(budgetInput.getText().toString());
                    budgetValue.setText(String.valueOf(budget));
                } catch (Exception ex) {
                    // Error path; the button keeps the budget it showed before the dialog opened.
                    ToastUtils.error(LeagueSettingsActivity.this, "Non hai inserito un budget valido").show();
                }
            }
        });
        builder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        // getButton only returns the buttons once the dialog is shown, so their colours are set in
        // the show listener, each behind a null check.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    TextView buttonOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView buttonUndo = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (buttonOk != null) {
                        buttonOk.setTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, R.color.colorPrimary));
                    }
                    if (buttonUndo != null) {
                        buttonUndo.setTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, R.color.red));
                    }
                } catch (Exception ex) {
                }
            }
        });
        dialog.show();
    }

    /**
     * Walks the view tree recursively and sets a typeface by widget kind. EditText and Button are
     * tested before TextView because both extend TextView; with TextView tested first, buttons
     * would get the body font.
     */
    private void applyFonts(ViewGroup layout) {
        // Both typefaces are fetched again for every call, including each recursive call for a
        // nested group.
        Typeface bodyFont = MyApplication.getTypeface("AkrobatSemiBold");
        Typeface buttonFont = MyApplication.getTypeface("AkrobatBold");
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            // Nested groups are handled first through recursion, so each leaf view in the whole
            // tree gets a font, however deep it sits.
            if (v instanceof ViewGroup) {
                applyFonts((ViewGroup) v);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(bodyFont);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(buttonFont);
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(bodyFont);
            }
        }
    }

    /**
     * Maps the snapped age position to the age value sent to the server: below 20 gives "18",
     * 20–39 "25", 40–59 "35", 60–79 "50", and 80 or more an empty string. applyAgeFilter does the
     * reverse, so position 50 saved as "35" reloads as 50.
     */
    private String defenseBonusLabel() {
        String label = "";
        if (ageProgress < 20) {
            label = "18";
        } else if (ageProgress < 100) {
            if (ageProgress >= 20 && ageProgress < 40) {
                label = "25";
            } else if (ageProgress >= 40 && ageProgress < 60) {
                label = "35";
            } else if (ageProgress >= 60 && ageProgress < 80) {
                label = "50";
            }
        }
        return label;
    }

    /**
     * Case-insensitive linear search of provinces by code. A null or empty code, no match, or any
     * exception while scanning returns null.
     */
    private Province findProvinceByCode(String code) {
        Province found = null;
        try {
            if (code != null) {
                if (!code.isEmpty()) {
                    for (Province province : provinces) {
                        if (province.code.equalsIgnoreCase(code)) {
                            found = province;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return found;
    }

    /**
     * Passing true clears the password field and disables it; passing false enables it again. It
     * is tied to the approval switch, so turning approval on empties the password. A missing view
     * is absorbed by the catch.
     */
    private void setPasswordEnabled(boolean enabled) {
        try {
            EditText passwordField = findViewById(R.id.publicLeaguePassword);
            if (enabled) {
                passwordField.setText("");
                passwordField.setEnabled(false);
            } else {
                passwordField.setEnabled(true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True only when options.require_approval equals "YES" in any case. With no league data or no
     * options object the lookup throws, and the method returns false.
     */
    private boolean requiresApproval() {
        boolean required = false;
        try {
            JSONObject options = leagueData.getJSONObject("options");
            if (options != null) {
                if (options.length() != 0) {
                    required = options.optString("require_approval", "NO").equalsIgnoreCase("YES");
                }
            }
        } catch (Exception ex) {
        }
        return required;
    }

    /**
     * Rebuilds the province list in this order: the any-province entry, one entry for each CSV
     * line with at least two comma-separated columns, then the other-province entry.
     */
    private void loadProvinces() {
        try {
            provinces = new ArrayList<>();
            // The any-province entry is always index 0. The loader selects that index when no
            // stored code matches.
            provinces.add(Province.anyProvince());
            try (InputStream csvStream = getAssets().open("province.csv");
                 InputStreamReader csvStreamReader = new InputStreamReader(csvStream);
                 BufferedReader csvReader = new BufferedReader(csvStreamReader)) {
                String line = "";
                while ((line = csvReader.readLine()) != null) {
                    // Lines with fewer than two columns are skipped; columns past the second are
                    // ignored. The first two columns are passed to the Province constructor in
                    // file order.
                    String[] columns = line.split(",");
                    if (columns.length >= 2) {
                        provinces.add(new Province(columns[0], columns[1]));
                    }
                }
            } catch (Exception ex) {
            }
            // Added after the inner try, so the other-province entry is present even when reading
            // the asset failed.
            provinces.add(Province.otherProvince());
        } catch (Exception ex) {
        }
    }


    /**
     * Reads every control back into a flat string map and creates or updates the league, depending
     * on whether leagueData is null. The argument is passed only to ApiClient.createLeague. The
     * create flow passes the team name typed in its dialog; the update flow passes null.
     */
    private void saveLeague(String sessionToken) {
        // This local EditText hides the static leagueName field for the rest of the method.
        EditText leagueName = (EditText) findViewById(R.id.leagueName);
        Switch publicLeagueToggleButton = (Switch) findViewById(R.id.publicLeagueToggleButton);
        Switch publicLeagueApprovalButton = (Switch) findViewById(R.id.publicLeagueApprovalButton);
        TextView publicLeagueTarget = (TextView) findViewById(R.id.publicLeagueTarget);
        TextView golValue = (Button) findViewById(R.id.golValue);
        TextView golGkValue = (Button) findViewById(R.id.golGkValue);
        TextView golDefValue = (Button) findViewById(R.id.golDefValue);
        TextView golMidValue = (Button) findViewById(R.id.golMidValue);
        TextView golPmkValue = (Button) findViewById(R.id.golPmkValue);
        TextView golAttValue = (Button) findViewById(R.id.golAttValue);
        TextView assistValue = (Button) findViewById(R.id.assistValue);
        TextView assistGkValue = (Button) findViewById(R.id.assistGkValue);
        TextView assistDefValue = (Button) findViewById(R.id.assistDefValue);
        TextView assistMidValue = (Button) findViewById(R.id.assistMidValue);
        TextView assistPmkValue = (Button) findViewById(R.id.assistPmkValue);
        TextView assistAttValue = (Button) findViewById(R.id.assistAttValue);
        TextView rigoreSegnatoValue = (Button) findViewById(R.id.rigoreSegnatoValue);
        TextView rigoreSegnatoGkValue = (Button) findViewById(R.id.rigoreSegnatoGkValue);
        TextView rigoreSegnatoDefValue = (Button) findViewById(R.id.rigoreSegnatoDefValue);
        TextView rigoreSegnatoMidValue = (Button) findViewById(R.id.rigoreSegnatoMidValue);
        TextView rigoreSegnatoPmkValue = (Button) findViewById(R.id.rigoreSegnatoPmkValue);
        TextView rigoreSegnatoAttValue = (Button) findViewById(R.id.rigoreSegnatoAttValue);
        TextView ammonizioneValue = (Button) findViewById(R.id.ammonizioneValue);
        TextView espulsioneValue = (Button) findViewById(R.id.espulsioneValue);
        TextView rigoreSbagliatoValue = (Button) findViewById(R.id.rigoreSbagliatoValue);
        TextView rigoreParatoValue = (Button) findViewById(R.id.rigoreParatoValue);
        TextView golSubitoValue = (Button) findViewById(R.id.golSubitoValue);
        TextView autogolValue = (Button) findViewById(R.id.autogolValue);
        TextView autogolPortiereValue = (Button) findViewById(R.id.autogolPortiereValue);
        TextView nogolValue = (Button) findViewById(R.id.nogolValue);
        TextView wingolValue = (Button) findViewById(R.id.wingolValue);
        TextView drawgolValue = (Button) findViewById(R.id.drawgolValue);
        TextView homeBonusValue = (Button) findViewById(R.id.homeBonusValue);
        Switch homeBonusCupValue = (Switch) findViewById(R.id.homeBonusCupValue);
        Switch playmaker = (Switch) findViewById(R.id.playmaker);
        Switch allowSquadEditing = (Switch) findViewById(R.id.allowSquadEditing);
        Switch milano = (Switch) findViewById(R.id.milano);
        Switch napoli = (Switch) findViewById(R.id.napoli);
        Switch roma = (Switch) findViewById(R.id.roma);
        Switch social = (Switch) findViewById(R.id.social);
        Switch assistFM = (Switch) findViewById(R.id.assistFM);
        Switch assistClassic = (Switch) findViewById(R.id.assistClassic);
        Switch modDifesa = (Switch) findViewById(R.id.modDifesa);
        Switch modCentrocampo = (Switch) findViewById(R.id.modCentrocampo);
        Switch modAttacco = (Switch) findViewById(R.id.modAttacco);
        Switch rispettaModulo = (Switch) findViewById(R.id.rispettaModulo);
        TextView numeroSostituzioni = (Button) findViewById(R.id.numeroSostituzioni);
        TextView lunghezzaPanchina = (Button) findViewById(R.id.lunghezzaPanchina);
        TextView numeroPortieri = (Button) findViewById(R.id.numeroPortieri);
        TextView numeroDifensori = (Button) findViewById(R.id.numeroDifensori);
        TextView numeroCentrocampisti = (Button) findViewById(R.id.numeroCentrocampisti);
        TextView numeroAttaccanti = (Button) findViewById(R.id.numeroAttaccanti);
        Switch mod334 = (Switch) findViewById(R.id.mod334);
        Switch mod424 = (Switch) findViewById(R.id.mod424);
        Switch mod361 = (Switch) findViewById(R.id.mod361);
        TextView goal1Value = (Button) findViewById(R.id.goal1Value);
        TextView goal2Value = (Button) findViewById(R.id.goal2Value);
        TextView goal3Value = (Button) findViewById(R.id.goal3Value);
        TextView goal4Value = (Button) findViewById(R.id.goal4Value);
        TextView goal5Value = (Button) findViewById(R.id.goal5Value);
        TextView goal6Value = (Button) findViewById(R.id.goal6Value);
        TextView goal7Value = (Button) findViewById(R.id.goal7Value);
        TextView goal8Value = (Button) findViewById(R.id.goal8Value);
        TextView goal9Value = (Button) findViewById(R.id.goal9Value);
        TextView goal10Value = (Button) findViewById(R.id.goal10Value);
        Switch usePreviousLineup = (Switch) findViewById(R.id.usePreviousLineup);
        TextView lineupSubmissionDeadline = (Button) findViewById(R.id.lineupSubmissionDeadline);
        TextView backupMarkValue = (Button) findViewById(R.id.backupMarkValue);
        TextView drawThresholdValue = (Button) findViewById(R.id.drawThresholdValue);
        TextView enableThreshold1Value = (Button) findViewById(R.id.enableThreshold1Value);
        TextView enableThreshold2Value = (Button) findViewById(R.id.enableThreshold2Value);
        Switch cambiaModulo = (Switch) findViewById(R.id.cambiaModulo);
        TextView captainBonusValue = (Button) findViewById(R.id.captainBonusValue);
        TextView captainMalusValue = (Button) findViewById(R.id.captainMalusValue);
        TextView captainMinValue = (Button) findViewById(R.id.captainMinValue);
        TextView captainMaxValue = (Button) findViewById(R.id.captainMaxValue);
        Switch enableLiveSubs = (Switch) findViewById(R.id.enableLiveSubs);
        TextView maxLiveSubs = (Button) findViewById(R.id.maxLiveSubs);
        Switch enableSwap = (Switch) findViewById(R.id.enableSwap);
        TextView maxSwap = (Button) findViewById(R.id.maxSwap);
        Switch hideLineups = (Switch) findViewById(R.id.hideLineups);
        Switch hideTeams = (Switch) findViewById(R.id.hideTeams);
        Switch isMarketOpen = (Switch) findViewById(R.id.isMarketOpen);
        TextView marketModeValue = (Button) findViewById(R.id.marketModeValue);
        TextView defaultBudgetValue = (Button) findViewById(R.id.defaultBudgetValue);
        TextView bidExpirationValue = (Button) findViewById(R.id.bidExpirationValue);
        TextView leagueBidExpirationValue = (Button) findViewById(R.id.leagueBidExpirationValue);
        TextView bidMinimumValue = (Button) findViewById(R.id.bidMinimumValue);
        TextView freePercentageValue = (Button) findViewById(R.id.freePercentageValue);
        TextView freeValueValue = (Button) findViewById(R.id.freeValueValue);
        Switch exchangeOpen = (Switch) findViewById(R.id.exchangeOpen);
        Switch isMarketLive = (Switch) findViewById(R.id.isMarketLive);
        Switch countTransferred = (Switch) findViewById(R.id.countTransferred);
        Switch hideBids = (Switch) findViewById(R.id.hideBids);
        Switch bidEndExpirationValue = (Switch) findViewById(R.id.bidEndExpirationValue);
        Switch leagueBidRoleLimitValue = (Switch) findViewById(R.id.leagueBidRoleLimitValue);
        Switch leagueBidBudgetLimitValue = (Switch) findViewById(R.id.leagueBidBudgetLimitValue);
        Switch leagueBidOpenEqualValue = (Switch) findViewById(R.id.leagueBidOpenEqualValue);
        Switch leagueBidDeleteValue = (Switch) findViewById(R.id.leagueBidDeleteValue);
        TextView teamGoalkeepersValue = (Button) findViewById(R.id.teamGoalkeepersValue);
        TextView teamDefendersValue = (Button) findViewById(R.id.teamDefendersValue);
        TextView teamMidfieldersValue = (Button) findViewById(R.id.teamMidfieldersValue);
        TextView teamPlaymakersValue = (Button) findViewById(R.id.teamPlaymakersValue);
        TextView teamAttackersValue = (Button) findViewById(R.id.teamAttackersValue);
        Switch teamLimitsValue = (Switch) findViewById(R.id.teamLimitsValue);
        TextView sameTeamLimit = (Button) findViewById(R.id.sameTeamLimit);
        Switch sameTeamLimitGks = (Switch) findViewById(R.id.sameTeamLimitGks);
        TextView startDay = (Button) findViewById(R.id.startDay);
        EditText publicLeaguePassword = (EditText) findViewById(R.id.publicLeaguePassword);
        EditText publicLeagueDescription = (EditText) findViewById(R.id.publicLeagueDescription);

        // Every value is a string. Switches become "YES" or "NO", and value buttons are sent as
        // the text they currently show.
        Map<String, String> params = new HashMap<String, String>();

        params.put("name", leagueName.getText().toString().trim());
        params.put("admin_email", SessionManager.getInstance().getEmail());
        // The mode is fixed; no control on this screen changes it.
        params.put("mode", "points");
        params.put("start_day", startDay.getText().toString());
        params.put("playmaker", playmaker.isChecked() ? "YES" : "NO");
        params.put("allow_squad_editing", allowSquadEditing.isChecked() ? "YES" : "NO");
        params.put("goal", golValue.getText().toString());
        params.put("goalgk", golGkValue.getText().toString());
        params.put("goaldef", golDefValue.getText().toString());
        params.put("goalmid", golMidValue.getText().toString());
        params.put("goalpmk", golPmkValue.getText().toString());
        params.put("goalatt", golAttValue.getText().toString());
        params.put("nogoal", nogolValue.getText().toString());
        params.put("wingoal", wingolValue.getText().toString());
        params.put("drawgoal", drawgolValue.getText().toString());
        params.put("owngoal", autogolValue.getText().toString());
        params.put("goalkeeper_owngoal", autogolPortiereValue.getText().toString());
        params.put("gotgoal", golSubitoValue.getText().toString());
        params.put("assist", assistValue.getText().toString());
        params.put("assistgk", assistGkValue.getText().toString());
        params.put("assistdef", assistDefValue.getText().toString());
        params.put("assistmid", assistMidValue.getText().toString());
        params.put("assistpmk", assistPmkValue.getText().toString());
        params.put("assistatt", assistAttValue.getText().toString());
        params.put("ycard", ammonizioneValue.getText().toString());
        params.put("rcard", espulsioneValue.getText().toString());
        params.put("penalty", rigoreSegnatoValue.getText().toString());
        params.put("penaltygk", rigoreSegnatoGkValue.getText().toString());
        params.put("penaltydef", rigoreSegnatoDefValue.getText().toString());
        params.put("penaltymid", rigoreSegnatoMidValue.getText().toString());
        params.put("penaltypmk", rigoreSegnatoPmkValue.getText().toString());
        params.put("penaltyatt", rigoreSegnatoAttValue.getText().toString());
        params.put("mpenalty", rigoreSbagliatoValue.getText().toString());
        params.put("spenalty", rigoreParatoValue.getText().toString());
        params.put("home", homeBonusValue.getText().toString());
        params.put("home_bonus_cup", homeBonusCupValue.isChecked() ? "YES" : "NO");

        // Each checked source switch adds one value, in switch order. The live-subs check further
        // down also reads this list, not the switches.
        List<String> sources = new ArrayList<String>();
        if (milano.isChecked()) {
            sources.add("gazzetta");
        }
        if (napoli.isChecked()) {
            sources.add("fantagazzetta");
        }
        if (roma.isChecked()) {
            sources.add("corriere");
        }
        if (social.isChecked()) {
            sources.add("social");
        }
        // Joined with commas. For example, with milano and social checked the param holds two
        // comma-separated values, milano's first.
        params.put("sources", TextUtils.join(",", sources));

        // Only the FM switch is read. The assist listener keeps the classic switch as its
        // opposite, so the classic value is sent whenever FM is off.
        params.put("assistsource", assistFM.isChecked() ? "fantamaster" : "classic");
        // Left out entirely when no curve was loaded or saved, rather than sent empty.
        if (modDefenseValues != null) {
            params.put("mod_defense_values", modDefenseValues.toString());
        }
        params.put("mod_defense", modDifesa.isChecked() ? "YES" : "NO");
        params.put("mod_midfield", modCentrocampo.isChecked() ? "YES" : "NO");
        params.put("mod_attack", modAttacco.isChecked() ? "YES" : "NO");
        params.put("keep_formation", rispettaModulo.isChecked() ? "YES" : "NO");
        params.put("mod334", mod334.isChecked() ? "YES" : "NO");
        params.put("mod424", mod424.isChecked() ? "YES" : "NO");
        params.put("mod361", mod361.isChecked() ? "YES" : "NO");
        params.put("max_replacements", numeroSostituzioni.getText().toString());
        params.put("length_bench", lunghezzaPanchina.getText().toString());
        params.put("nGoalkeepers", numeroPortieri.getText().toString());
        params.put("nDefenders", numeroDifensori.getText().toString());
        params.put("nMidfielders", numeroCentrocampisti.getText().toString());
        params.put("nAttackers", numeroAttaccanti.getText().toString());
        params.put("goal1", goal1Value.getText().toString());
        params.put("goal2", goal2Value.getText().toString());
        params.put("goal3", goal3Value.getText().toString());
        params.put("goal4", goal4Value.getText().toString());
        params.put("goal5", goal5Value.getText().toString());
        params.put("goal6", goal6Value.getText().toString());
        params.put("goal7", goal7Value.getText().toString());
        params.put("goal8", goal8Value.getText().toString());
        params.put("goal9", goal9Value.getText().toString());
        params.put("goal10", goal10Value.getText().toString());
        params.put("previous_day_lineup", usePreviousLineup.isChecked() ? "YES" : "NO");
        params.put("lineup_submission", lineupSubmissionDeadline.getText().toString());
        params.put("draw_threshold", drawThresholdValue.getText().toString());
        params.put("enable_threshold_1", enableThreshold1Value.getText().toString());
        params.put("enable_threshold_2", enableThreshold2Value.getText().toString());
        params.put("backup_mark", backupMarkValue.getText().toString());
        params.put("change_formation", cambiaModulo.isChecked() ? "YES" : "NO");
        params.put("mod_captain", captainBonusValue.getText().toString());
        params.put("captain_malus", captainMalusValue.getText().toString());
        params.put("captain_min", captainMinValue.getText().toString());
        params.put("captain_max", captainMaxValue.getText().toString());
        params.put("live_subs_enabled", enableLiveSubs.isChecked() ? "YES" : "NO");
        params.put("live_subs_max", maxLiveSubs.getText().toString());
        params.put("swap_enabled", enableSwap.isChecked() ? "YES" : "NO");
        params.put("swap_max", maxSwap.getText().toString());
        params.put("hide_lineups", hideLineups.isChecked() ? "YES" : "NO");
        params.put("hide_teams", hideTeams.isChecked() ? "YES" : "NO");
        params.put("market_mode", marketModeValue.getText().toString());
        params.put("default_budget", defaultBudgetValue.getText().toString());
        params.put("is_market_open", isMarketOpen.isChecked() ? "YES" : "NO");
        String freePercentage = freePercentageValue.getText().toString();
        // Drops the last character, which is the "%" that both the picker and the loader append:
        // "30%" becomes "30".
        params.put("free_percentage", freePercentage.substring(0, freePercentage.length() - 1));
        // The bid expiration label is converted to minutes
        String bidExpiration = bidExpirationValue.getText().toString();
        // Suffixes are checked in this order. "GIORNO" gives 1440. "ORE" multiplies the number
        // before the first space by 60, so "6 ORE" gives 360. "ORA" gives 60. Anything else is
        // read as leading minutes, so "30 MINUTI" gives 30.
        if (bidExpiration.endsWith("GIORNO")) {
            params.put("bid_expiration", String.format("%d", 60 * 24));
        } else if (bidExpiration.endsWith("ORE")) {
            int hours = Integer.parseInt(bidExpiration.substring(0, bidExpiration.indexOf(" ")));
            params.put("bid_expiration", String.format("%d", hours * 60));
        } else if (bidExpiration.endsWith("ORA")) {
            params.put("bid_expiration", String.format("%d", 60));
        } else {
            int minutes = Integer.parseInt(bidExpiration.substring(0, bidExpiration.indexOf(" ")));
            params.put("bid_expiration", String.format("%d", minutes));
        }
        params.put("bid_minimum", bidMinimumValue.getText().toString());
        // Sent as the displayed text: either a "dd/MM/yyyy HH:mm" date from the picker or "-" when
        // it was never set.
        params.put("league_bids_end", leagueBidExpirationValue.getText().toString());
        params.put("free_value", freeValueValue.getText().toString());
        params.put("exchange_open", exchangeOpen.isChecked() ? "YES" : "NO");
        params.put("is_market_live", isMarketLive.isChecked() ? "YES" : "NO");
        params.put("count_transferred", countTransferred.isChecked() ? "YES" : "NO");
        params.put("hide_bids", hideBids.isChecked() ? "YES" : "NO");
        params.put("bid_end", bidEndExpirationValue.isChecked() ? "YES" : "NO");
        params.put("bid_role_limit", leagueBidRoleLimitValue.isChecked() ? "YES" : "NO");
        params.put("bid_budget_limit", leagueBidBudgetLimitValue.isChecked() ? "YES" : "NO");
        params.put("bid_open_equal", leagueBidOpenEqualValue.isChecked() ? "YES" : "NO");
        params.put("bid_allow_delete", leagueBidDeleteValue.isChecked() ? "YES" : "NO");
        params.put("teamGoalkeepers", teamGoalkeepersValue.getText().toString());
        params.put("teamDefenders", teamDefendersValue.getText().toString());
        params.put("teamMidfielders", teamMidfieldersValue.getText().toString());
        params.put("teamPlaymakers", teamPlaymakersValue.getText().toString());
        params.put("teamAttackers", teamAttackersValue.getText().toString());
        params.put("teamLimits", teamLimitsValue.isChecked() ? "YES" : "NO");
        params.put("sameTeamLimit", sameTeamLimit.getText().toString());
        params.put("sameTeamLimitGks", sameTeamLimitGks.isChecked() ? "YES" : "NO");

        // Public-only fields are read only when the public switch is on. The else branch sends
        // "NO" and empty strings for the same keys, but no openleague_target.
        if (publicLeagueToggleButton.isChecked()) {
            // The null checks fall back to an empty password.
            params.put("password", publicLeaguePassword.getText() != null && publicLeaguePassword.getText().toString() != null ? publicLeaguePassword.getText().toString() : "");
            params.put("require_approval", publicLeagueApprovalButton.isChecked() ? "YES" : "NO");
            // The default spinner entry, or no selection at all, is sent as an empty province.
            if (selectedProvince != null && !selectedProvince.isDefault()) {
                params.put("province", selectedProvince.code);
            } else {
                params.put("province", "");
            }
            // Age comes from the snapped seek bar position: position 25 sends "25", and position
            // 100 sends an empty string.
            params.put("age", defenseBonusLabel());

            try {
                // The stored description is used only when the field or its text is null. An empty
                // field sends an empty description.
                if (publicLeagueDescription != null && publicLeagueDescription.getText() != null && publicLeagueDescription.getText().toString() != null) {
                    params.put("description", publicLeagueDescription.getText().toString());
                } else if (leagueData != null && !leagueData.isNull("options") && !leagueData.getJSONObject("options").isNull("description")) {
                    params.put("description", leagueData.getJSONObject("options").getString("description"));
                } else {
                    params.put("description", "");
                }

                if (publicLeagueTarget.getText().toString() != null) {
                    params.put("openleague_target", publicLeagueTarget.getText().toString());
                    // Integer.valueOf throws on non-numeric text. The catch below swallows it
                    // after openleague_target has already been put, so the request then has no
                    // target key.
                    Integer targetInt = Integer.valueOf(publicLeagueTarget.getText().toString());
                    if (targetInt == null) {
                        targetInt = 0;
                    }
                    // Buckets the participant count: below 8 gives "2", exactly 8 gives "8", 9–10
                    // "10", 11–12 "12", 13–20 "20", and above 20 "40". For example, 14
                    // participants send target "20" with openleague_target "14".
                    if (targetInt < 8) {
                        params.put("target", "2");
                    } else if (targetInt == 8) {
                        params.put("target", "8");
                    } else if (targetInt <= 10) {
                        params.put("target", "10");
                    } else if (targetInt <= 12) {
                        params.put("target", "12");
                    } else if (targetInt <= 20) {
                        params.put("target", "20");
                    } else {
                        params.put("target", "40");
                    }
                } else if (leagueData != null && !leagueData.isNull("options") && !leagueData.getJSONObject("options").isNull("openleague_target")) {
                    params.put("openleague_target", leagueData.getJSONObject("options").getString("openleague_target"));
                    Integer targetInt = Integer.valueOf(leagueData.getJSONObject("options").getString("openleague_target"));
                    if (targetInt == null) {
                        targetInt = 0;
                    }
                    if (targetInt < 8) {
                        params.put("target", "2");
                    } else if (targetInt == 8) {
                        params.put("target", "8");
                    } else if (targetInt <= 10) {
                        params.put("target", "10");
                    } else if (targetInt <= 12) {
                        params.put("target", "12");
                    } else if (targetInt <= 20) {
                        params.put("target", "20");
                    } else {
                        params.put("target", "40");
                    }
                } else {
                    params.put("openleague_target", "4");
                    params.put("target", "2");
                }
            } catch (Exception ex) {
                // noop
            }
        } else {
            // Private league: approval is off and the public fields are blank. openleague_target
            // is not sent at all.
            params.put("require_approval", "NO");
            params.put("password", "");
            params.put("province", "");
            params.put("description", "");
            params.put("age", "");
            params.put("target", "");
        }

        // Validation runs after params are built but before any dialog or request. Live subs need
        // exactly one source, and it must be the value the roma switch adds. For example, roma
        // plus social gives two sources, so the save is blocked with a warning.
        if (enableLiveSubs.isChecked() && (sources.size() != 1 || !sources.contains("corriere"))) {
            ToastUtils.warning(this, "Le Sostituzioni Live possono essere attivate solo con la fonte voti FantaMaster", Toast.LENGTH_SHORT).show();
            return;
        } else if (enableLiveSubs.isChecked() && enableSwap.isChecked()) {
            ToastUtils.warning(this, "Le Sostituzioni Live non possono essere attivate contemporaneamente allo Swap", Toast.LENGTH_SHORT).show();
            return;
        }

        // Progress dialog whose message depends on the mode. Each HTTP callback below dismisses
        // it, unless the activity has already been destroyed.
        final Dialog progressDialog = ProgressDialogs.show(this, "Lega", leagueData == null ? "Creazione Lega in corso..." : "Aggiornamento Lega in corso...", true, false);
        if (leagueData == null) {
            // Creation path. Success shows a toast, closes the screen and tracks the creation
            // event; no result code is set.
            ApiClient.createLeague(params, sessionToken, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Callbacks can arrive after the activity is gone. Returning early avoids
                    // touching its dialog and showing toasts from a destroyed context.
                    if (LeagueSettingsActivity.this.isDestroyed()) {
                        return;
                    }

                    progressDialog.dismiss();
                    ToastUtils.success(LeagueSettingsActivity.this, "Congratulazioni! La tua Lega e' stata creata con successo", Toast.LENGTH_LONG).show();
                    LeagueSettingsActivity.this.finish();
                    AnalyticsHelper.trackEvent("User_Created_League", LeagueSettingsActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Text failures are routed to the JSON overload with a null body. Reading
                    // error_message there throws, so the generic message is shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    if (LeagueSettingsActivity.this.isDestroyed()) {
                        return;
                    }

                    progressDialog.dismiss();
                    try {
                        // Uses the server's error_message when the body has one; a missing body or
                        // key falls through to the generic toast.
                        ToastUtils.error(LeagueSettingsActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                        ToastUtils.error(LeagueSettingsActivity.this, "Siamo spiacenti ma si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            try {
                // Update path, keyed by the league id. A missing id throws a JSONException that
                // the catch below absorbs, and no request is sent.
                ApiClient.updateLeague(leagueData.getLong("id"), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (LeagueSettingsActivity.this.isDestroyed()) {
                            return;
                        }

                        progressDialog.dismiss();
                        ToastUtils.success(LeagueSettingsActivity.this, "Congratulazioni! La tua Lega e' stata modificata con successo", Toast.LENGTH_LONG).show();
                        try {
                            // Subscribes to the league topic by id. A failure here is ignored, so
                            // the success flow still sets its result and finishes.
                            MyApplication.subscribeLeagueTopic(leagueData.getLong("id"));
                        } catch (Exception ignored) {
                        }

                        // RESULT_OK lets the starting activity see that the league changed. The
                        // creation path never sets it.
                        LeagueSettingsActivity.this.setResult(Activity.RESULT_OK);
                        LeagueSettingsActivity.this.finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                        if (LeagueSettingsActivity.this.isDestroyed()) {
                            return;
                        }

                        progressDialog.dismiss();
                        try {
                            ToastUtils.error(LeagueSettingsActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception ignored) {
                            ToastUtils.error(LeagueSettingsActivity.this, "Siamo spiacenti ma si e' verificato un errore", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (JSONException e) {
            }
        }
    }




    // Button that receives the value chosen in the picker dialog





    private class SpinnerAdapter<T> extends ArrayAdapter<T> {

        /**
         * Passes the item layout and the list straight to ArrayAdapter; only the drop-down rows
         * are restyled.
         */
        public SpinnerAdapter(Context context, int textViewResourceId, List<T> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            try {
                TextView textView = (TextView) v.findViewById(android.R.id.text1);
                textView.setTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, R.color.bluegrey));
                textView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            } catch (Exception ignored) {
            }

            return v;
        }

    }

    /**
     * Text for each snapped range: below 20 "< 18", 20–39 "18-25", 40–59 "25-35", 60–79 "> 35",
     * and 80 or more "Qualsiasi". The 80–99 band and 100 or more give the same text.
     */
    private void updateAgeLabel(TextView ageLabel) {
        try {
            if (ageProgress < 20) ageLabel.setText("< 18");
            else if (ageProgress >= 100) ageLabel.setText("Qualsiasi");
            else if (ageProgress >= 20 && ageProgress < 40) ageLabel.setText("18-25");
            else if (ageProgress >= 40 && ageProgress < 60) ageLabel.setText("25-35");
            else if (ageProgress >= 60 && ageProgress < 80) ageLabel.setText("> 35");
            else if (ageProgress >= 80 && ageProgress < 100) ageLabel.setText("Qualsiasi");
        } catch (Exception ignored) {
        }
    }

    /**
     * Reverse of defenseBonusLabel: turns a stored age value into a seek bar position and a label.
     * A null value changes nothing; an empty or unknown value means position 100.
     */
    private void applyAgeFilter(String value, SeekBar ageSeekBar, TextView ageLabel) {
        if (value == null) return;
        try {
            if (value.isEmpty()) {
                ageProgress = 100; // Toutes les âges
            } else if (value.equalsIgnoreCase("18")) {
                ageProgress = 0; // < 18
            } else if (value.equalsIgnoreCase("25")) {
                ageProgress = 25; // 18-25
            } else if (value.equalsIgnoreCase("35")) {
                ageProgress = 50; // 25-35
            } else if (value.equalsIgnoreCase("50")) {
                ageProgress = 75; // > 35
            } else {
                ageProgress = 100; // défaut: Toutes les âges
            }
            // When the seek bar listener is attached, this fires onProgressChanged. Each position
            // set here maps back to itself, so the stored state stays the same.
            ageSeekBar.setProgress(ageProgress);
            updateAgeLabel(ageLabel);
        } catch (Exception ignored) {
        }
    }

    /**
     * Callback from StringPickerDialog. It writes the chosen string into the button stored by the
     * handler that opened the picker. While confirmButton is null, the value is dropped.
     */
    @Override
    public void onClick(String value) {
        if (confirmButton != null) {
            confirmButton.setText(value);
        }
    }

    /**
     * Builds the whole screen in a fixed order: mode and league from the intent, fonts, tabs,
     * provinces, public-league controls, values filled from options, then read-only handling or
     * picker listeners. Listeners that react to changes are attached after values are filled, so
     * loading does not fire them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_settings);

        // The "type" extra decides the mode. "existing", in any case, edits
        // MyApplication.currentLeague; any other non-null value creates a new league.
        String type = getIntent().getStringExtra("type");
        if (type != null) leagueName = type;

        // Closes the screen when no type was ever supplied. Because the field is static, a type
        // from an earlier launch also counts.
        if (leagueName == null) {
            finish();
            return;
        }

        if (leagueName.equalsIgnoreCase("existing")) {
            leagueData = MyApplication.currentLeague;
            // With no current league to edit, the screen closes instead of falling back to
            // creation.
            if (leagueData == null) {
                finish();
                return;
            }
        } else {
            leagueData = null;
        }
        // Fonts are applied once, here, to the inflated layout. Views created later, such as the
        // bottom sheets and dialogs, style themselves.
        applyFonts((LinearLayout)findViewById(R.id.leagueSettingsLayout));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Tab positions 0–5 are fixed and match the cases in onTabSelected. Position 6 exists only
        // for the super-admin.
        tabLayout.addTab(tabLayout.newTab().setText("Generali"));
        tabLayout.addTab(tabLayout.newTab().setText("Partecipazione"));
        tabLayout.addTab(tabLayout.newTab().setText("Bonus/Malus"));
        tabLayout.addTab(tabLayout.newTab().setText("Panchina"));
        tabLayout.addTab(tabLayout.newTab().setText("Fasce Gol"));
        tabLayout.addTab(tabLayout.newTab().setText("Mercato"));
        // Show delete tab only if current user is the super-admin
        if (leagueData != null) {
            // Compared case-insensitively with the signed-in email. A missing key becomes an empty
            // string, which hides the tab.
            String superAdminEmail = leagueData.optString("super_admin_email", "");
            if (superAdminEmail.equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                tabLayout.addTab(tabLayout.newTab().setText("Elimina Lega"));
            }
        }

        TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // The seven layouts are looked up again on every selection, and each case makes
                // exactly one of them visible.
                View generalLayout = findViewById(R.id.generalLayout);
                View participantsLayout = findViewById(R.id.participantsLayout);
                View bonusMalusLayout = findViewById(R.id.bonusMalusLayout);
                View benchLayout = findViewById(R.id.benchLayout);
                View goalThresholdLayout = findViewById(R.id.goalThresholdLayout);
                View transfersLayout = findViewById(R.id.transfersLayout);
                View deleteLeagueLayout = findViewById(R.id.deleteLeagueLayout);

                // Cases follow tab positions. Case 6 is reachable only when the delete tab was
                // added above.
                switch (tab.getPosition()) {
                    case 0:
                        generalLayout.setVisibility(View.VISIBLE);
                        participantsLayout.setVisibility(View.GONE);
                        bonusMalusLayout.setVisibility(View.GONE);
                        benchLayout.setVisibility(View.GONE);
                        goalThresholdLayout.setVisibility(View.GONE);
                        transfersLayout.setVisibility(View.GONE);
                        deleteLeagueLayout.setVisibility(View.GONE);
                        break;
                    case 1:
                        generalLayout.setVisibility(View.GONE);
                        participantsLayout.setVisibility(View.VISIBLE);
                        bonusMalusLayout.setVisibility(View.GONE);
                        benchLayout.setVisibility(View.GONE);
                        goalThresholdLayout.setVisibility(View.GONE);
                        transfersLayout.setVisibility(View.GONE);
                        deleteLeagueLayout.setVisibility(View.GONE);
                        break;
                    case 2:
                        generalLayout.setVisibility(View.GONE);
                        participantsLayout.setVisibility(View.GONE);
                        bonusMalusLayout.setVisibility(View.VISIBLE);
                        benchLayout.setVisibility(View.GONE);
                        goalThresholdLayout.setVisibility(View.GONE);
                        transfersLayout.setVisibility(View.GONE);
                        deleteLeagueLayout.setVisibility(View.GONE);
                        break;
                    case 3:
                        generalLayout.setVisibility(View.GONE);
                        participantsLayout.setVisibility(View.GONE);
                        bonusMalusLayout.setVisibility(View.GONE);
                        benchLayout.setVisibility(View.VISIBLE);
                        goalThresholdLayout.setVisibility(View.GONE);
                        transfersLayout.setVisibility(View.GONE);
                        deleteLeagueLayout.setVisibility(View.GONE);
                        break;
                    case 4:
                        generalLayout.setVisibility(View.GONE);
                        participantsLayout.setVisibility(View.GONE);
                        bonusMalusLayout.setVisibility(View.GONE);
                        benchLayout.setVisibility(View.GONE);
                        goalThresholdLayout.setVisibility(View.VISIBLE);
                        transfersLayout.setVisibility(View.GONE);
                        deleteLeagueLayout.setVisibility(View.GONE);
                        break;
                    case 5:
                        generalLayout.setVisibility(View.GONE);
                        participantsLayout.setVisibility(View.GONE);
                        bonusMalusLayout.setVisibility(View.GONE);
                        benchLayout.setVisibility(View.GONE);
                        goalThresholdLayout.setVisibility(View.GONE);
                        transfersLayout.setVisibility(View.VISIBLE);
                        deleteLeagueLayout.setVisibility(View.GONE);
                        break;
                    case 6:
                        generalLayout.setVisibility(View.GONE);
                        participantsLayout.setVisibility(View.GONE);
                        bonusMalusLayout.setVisibility(View.GONE);
                        benchLayout.setVisibility(View.GONE);
                        goalThresholdLayout.setVisibility(View.GONE);
                        transfersLayout.setVisibility(View.GONE);
                        deleteLeagueLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Repeats the same visibility switch as onTabSelected(tab).
                onTabSelected(tab);
            }
        };
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);

        // Tab 0 is already selected after addTab, so select() reaches onTabReselected, which
        // applies the same visibility switch and shows the general layout.
        tabLayout.getTabAt(0).select();

        // Must run before the spinner adapter below is built from provinces.
        loadProvinces();

        EditText leagueName = (EditText) findViewById(R.id.leagueName);
        RelativeLayout participants = (RelativeLayout) findViewById(R.id.publicLeagueParticipantsLayout);
        Switch publicLeague = (Switch) findViewById(R.id.publicLeagueToggleButton);
        Switch approval = (Switch) findViewById(R.id.publicLeagueApprovalButton);
        TextView approvalTxt = (TextView) findViewById(R.id.publicLeagueApprovalText);
        TextView numberParticipants = (TextView) findViewById(R.id.publicLeagueTarget);
        ImageButton minus = (ImageButton) findViewById(R.id.publicLeagueMinus);
        ImageButton plus = (ImageButton) findViewById(R.id.publicLeaguePlus);
        TextView passwordTxt = (TextView) findViewById(R.id.publicLeagueLabel);
        EditText password = (EditText) findViewById(R.id.publicLeaguePassword);
        TextView descriptionTxt = (TextView) findViewById(R.id.publicLeagueDescriptionLabel);
        EditText description = (EditText) findViewById(R.id.publicLeagueDescription);
        TextView provinceTxt = (TextView) findViewById(R.id.publicLeagueProvinceLabel);
        Spinner province = findViewById(R.id.publicLeagueProvince);
        TextView ageTxt = (TextView) findViewById(R.id.publicLeagueRangeLabel);
        TextView ageRange = (TextView) findViewById(R.id.publicLeagueRangeValue);
        SeekBar ageSeekBar = (SeekBar) findViewById(R.id.publicLeagueRangeSeekBar);

        // Set before the approval listener is attached, so the next line syncs the password field
        // directly instead of relying on the listener.
        approval.setChecked(requiresApproval());
        setPasswordEnabled(approval.isChecked());

        // Names are added in list order, which keeps spinner positions equal to indexes in
        // provinces.
        List<String> provincesList = new ArrayList<>();
        for (Province province1 : provinces) {
            provincesList.add(province1.getName());
        }
        SpinnerAdapter<String> spinnerArrayAdapter = new SpinnerAdapter<>(this, android.R.layout.simple_spinner_item, provincesList);
        province.setAdapter(spinnerArrayAdapter);
        province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected view can be null; restyling is then skipped, but the selection is
                // still stored.
                if (view != null) {
                    TextView selectedText = (TextView) view;
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    selectedText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    selectedText.setTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, R.color.darkfmblue));
                }
                try {
                    // The position indexes provinces directly. This also runs for the initial
                    // selection, so selectedProvince becomes the first entry unless a stored code
                    // selects another.
                    selectedProvince = provinces.get(position);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Initialiser l'état du slider et le label par défaut
        ageProgress = 100; // Toutes les âges
        // Starts at "any age". For an existing league, applyAgeFilter overrides this during
        // loading.
        ageRange.setText("Qualsiasi");
        ageSeekBar.setMax(maxAgeProgress);
        ageSeekBar.setProgress(maxAgeProgress);

        // While the user drags, raw progress is snapped to a bucket value and the label updated;
        // on release the thumb moves to that bucket. For example, dragging to 47 stores 50 and
        // shows "25-35", and releasing moves the thumb to 50.
        SeekBar.OnSeekBarChangeListener ageSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (progress < 20) {
                    ageProgress = 0; // Max 18
                } else if (progress >= 100) {
                    ageProgress = 100; // Toutes les âges
                } else if (progress >= 20 && progress < 40) {
                    ageProgress = 25; // 18-25
                } else if (progress >= 40 && progress < 60) {
                    ageProgress = 50; // 25-35
                } else if (progress >= 60 && progress < 80) {
                    ageProgress = 75; // > 35
                } else if (progress >= 80 && progress < 100) {
                    ageProgress = 100; // Toutes les âges
                }
                updateAgeLabel(ageRange);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // Setting progress calls onProgressChanged again with the bucket value, which
                    // maps to itself, so the snap is stable and does not drift.
                    seekBar.setProgress(ageProgress);
                    updateAgeLabel(ageRange);
                } catch (Exception ignored) {
                }
            }
        };
        ageSeekBar.setOnSeekBarChangeListener(ageSeekBarListener);

        // These look up the same controls that saveLeague reads. The locals here are used to fill
        // stored values and attach listeners.
        Button golValue = (Button) findViewById(R.id.golValue);
        Button golGkValue = (Button) findViewById(R.id.golGkValue);
        Button golDefValue = (Button) findViewById(R.id.golDefValue);
        Button golMidValue = (Button) findViewById(R.id.golMidValue);
        Button golPmkValue = (Button) findViewById(R.id.golPmkValue);
        Button golAttValue = (Button) findViewById(R.id.golAttValue);
        Button assistValue = (Button) findViewById(R.id.assistValue);
        Button assistGkValue = (Button) findViewById(R.id.assistGkValue);
        Button assistDefValue = (Button) findViewById(R.id.assistDefValue);
        Button assistMidValue = (Button) findViewById(R.id.assistMidValue);
        Button assistPmkValue = (Button) findViewById(R.id.assistPmkValue);
        Button assistAttValue = (Button) findViewById(R.id.assistAttValue);
        Button rigoreSegnatoValue = (Button) findViewById(R.id.rigoreSegnatoValue);
        Button rigoreSegnatoGkValue = (Button) findViewById(R.id.rigoreSegnatoGkValue);
        Button rigoreSegnatoDefValue = (Button) findViewById(R.id.rigoreSegnatoDefValue);
        Button rigoreSegnatoMidValue = (Button) findViewById(R.id.rigoreSegnatoMidValue);
        Button rigoreSegnatoPmkValue = (Button) findViewById(R.id.rigoreSegnatoPmkValue);
        Button rigoreSegnatoAttValue = (Button) findViewById(R.id.rigoreSegnatoAttValue);
        Button ammonizioneValue = (Button) findViewById(R.id.ammonizioneValue);
        Button espulsioneValue = (Button) findViewById(R.id.espulsioneValue);
        Button rigoreSbagliatoValue = (Button) findViewById(R.id.rigoreSbagliatoValue);
        Button rigoreParatoValue = (Button) findViewById(R.id.rigoreParatoValue);
        Button golSubitoValue = (Button) findViewById(R.id.golSubitoValue);
        Button autogolValue = (Button) findViewById(R.id.autogolValue);
        Button autogolPortiereValue = (Button) findViewById(R.id.autogolPortiereValue);
        Button nogolValue = (Button) findViewById(R.id.nogolValue);
        Button wingolValue = (Button) findViewById(R.id.wingolValue);
        Button drawgolValue = (Button) findViewById(R.id.drawgolValue);
        Button homeBonusValue = (Button) findViewById(R.id.homeBonusValue);
        Switch homeBonusCupValue = (Switch) findViewById(R.id.homeBonusCupValue);
        Switch enableLiveSubs = (Switch) findViewById(R.id.enableLiveSubs);
        Button maxLiveSubs = (Button) findViewById(R.id.maxLiveSubs);
        Switch enableSwap = (Switch) findViewById(R.id.enableSwap);
        Button maxSwap = (Button) findViewById(R.id.maxSwap);
        Switch playmakerSwitch = (Switch) findViewById(R.id.playmaker);
        Switch allowSquadEditingValue = (Switch) findViewById(R.id.allowSquadEditing);
        final Switch milano = (Switch) findViewById(R.id.milano);
        final Switch napoli = (Switch) findViewById(R.id.napoli);
        final Switch roma = (Switch) findViewById(R.id.roma);
        final Switch social = (Switch) findViewById(R.id.social);
        Switch hideLineups = (Switch) findViewById(R.id.hideLineups);
        Switch hideTeams = (Switch) findViewById(R.id.hideTeams);
        final Switch assistFM = (Switch) findViewById(R.id.assistFM);
        final Switch assistClassic = (Switch) findViewById(R.id.assistClassic);
        final Switch modDifesa = (Switch) findViewById(R.id.modDifesa);
        final Switch modCentrocampo = (Switch) findViewById(R.id.modCentrocampo);
        final Switch modAttacco = (Switch) findViewById(R.id.modAttacco);
        final Switch rispettaModulo = (Switch) findViewById(R.id.rispettaModulo);
        final Button modDifesaValori = (Button) findViewById(R.id.modDifesaValori);
        final Button numeroSostituzioni = (Button) findViewById(R.id.numeroSostituzioni);
        final Button lunghezzaPanchina = (Button) findViewById(R.id.lunghezzaPanchina);
        final Button numeroPortieri = (Button) findViewById(R.id.numeroPortieri);
        final Button numeroDifensori = (Button) findViewById(R.id.numeroDifensori);
        final Button numeroCentrocampisti = (Button) findViewById(R.id.numeroCentrocampisti);
        final Button numeroAttaccanti = (Button) findViewById(R.id.numeroAttaccanti);
        final Switch mod334 = (Switch) findViewById(R.id.mod334);
        final Switch mod424 = (Switch) findViewById(R.id.mod424);
        final Switch mod361 = (Switch) findViewById(R.id.mod361);
        final Switch usePreviousLineup = (Switch) findViewById(R.id.usePreviousLineup);
        final Button lineupSubmissionDeadline = (Button) findViewById(R.id.lineupSubmissionDeadline);
        final Button backupMarkValue = (Button) findViewById(R.id.backupMarkValue);
        final Button drawThresholdValue = (Button) findViewById(R.id.drawThresholdValue);
        final Button enableThreshold1Value = (Button) findViewById(R.id.enableThreshold1Value);
        final Button enableThreshold2Value = (Button) findViewById(R.id.enableThreshold2Value);
        final Switch cambiaModulo = (Switch) findViewById(R.id.cambiaModulo);
        final Button captainBonusValue = (Button) findViewById(R.id.captainBonusValue);
        final Button captainMalusValue = (Button) findViewById(R.id.captainMalusValue);
        final Button captainMinValue = (Button) findViewById(R.id.captainMinValue);
        final Button captainMaxValue = (Button) findViewById(R.id.captainMaxValue);
        final Switch isMarketOpenValue = (Switch) findViewById(R.id.isMarketOpen);
        final Button marketModeValue = (Button) findViewById(R.id.marketModeValue);
        final Button defaultBudgetValue = (Button) findViewById(R.id.defaultBudgetValue);
        final Button bidExpirationValue = (Button) findViewById(R.id.bidExpirationValue);

        final Button leagueBidExpirationValue = (Button) findViewById(R.id.leagueBidExpirationValue);
        final Button bidMinimumValue = (Button) findViewById(R.id.bidMinimumValue);
        final Button freePercentageValue = (Button) findViewById(R.id.freePercentageValue);
        final Button freeValueValue = (Button) findViewById(R.id.freeValueValue);
        final Switch exchangeOpenValue = (Switch) findViewById(R.id.exchangeOpen);
        final Switch isMarketLiveValue = (Switch) findViewById(R.id.isMarketLive);
        final Switch countTransferredValue = (Switch) findViewById(R.id.countTransferred);
        final Switch hideBidsValue = (Switch) findViewById(R.id.hideBids);
        final Switch bidEndExpirationValue = (Switch) findViewById(R.id.bidEndExpirationValue);

        final Switch leagueBidRoleLimitValue = (Switch) findViewById(R.id.leagueBidRoleLimitValue);
        final Switch leagueBidBudgetLimitValue = (Switch) findViewById(R.id.leagueBidBudgetLimitValue);
        final Switch leagueBidOpenEqualValue = (Switch) findViewById(R.id.leagueBidOpenEqualValue);
        final Switch leagueBidDeleteValue = (Switch) findViewById(R.id.leagueBidDeleteValue);
        final Button teamGoalkeepersValue = (Button) findViewById(R.id.teamGoalkeepersValue);
        final Button teamDefendersValue = (Button) findViewById(R.id.teamDefendersValue);
        final Button teamMidfieldersValue = (Button) findViewById(R.id.teamMidfieldersValue);
        final Button teamPlaymakersValue = (Button) findViewById(R.id.teamPlaymakersValue);
        final Button teamAttackersValue = (Button) findViewById(R.id.teamAttackersValue);
        final Switch teamLimitsValue = (Switch) findViewById(R.id.teamLimitsValue);
        final Button sameTeamLimit = (Button) findViewById(R.id.sameTeamLimit);
        final Switch sameTeamLimitGks = (Switch) findViewById(R.id.sameTeamLimitGks);

        ImageButton info1 = (ImageButton) findViewById(R.id.info1);
        ImageButton info2 = (ImageButton) findViewById(R.id.info2);
        ImageButton info3 = (ImageButton) findViewById(R.id.info3);
        ImageButton info4 = (ImageButton) findViewById(R.id.info4);
        ImageButton info5 = (ImageButton) findViewById(R.id.info5);
        ImageButton info6 = (ImageButton) findViewById(R.id.info6);
        ImageButton info8 = (ImageButton) findViewById(R.id.info8);
        ImageButton info9 = (ImageButton) findViewById(R.id.info9);
        ImageButton info10 = (ImageButton) findViewById(R.id.info10);
        ImageButton info11 = (ImageButton) findViewById(R.id.info11);
        ImageButton info12 = (ImageButton) findViewById(R.id.info12);
        ImageButton info13 = (ImageButton) findViewById(R.id.info13);
        ImageButton info14 = (ImageButton) findViewById(R.id.info14);
        ImageButton info15 = (ImageButton) findViewById(R.id.info15);
        ImageButton info16 = (ImageButton) findViewById(R.id.info16);
        ImageButton info17 = (ImageButton) findViewById(R.id.info17);
        ImageButton info18 = (ImageButton) findViewById(R.id.info18);
        ImageButton info19 = (ImageButton) findViewById(R.id.info19);
        ImageButton info20 = (ImageButton) findViewById(R.id.info20);
        ImageButton info21 = (ImageButton) findViewById(R.id.info21);
        ImageButton info22 = (ImageButton) findViewById(R.id.info22);
        ImageButton info23 = (ImageButton) findViewById(R.id.info23);
        ImageButton info24 = (ImageButton) findViewById(R.id.info24);
        ImageButton info25 = (ImageButton) findViewById(R.id.info25);
        ImageButton info26 = (ImageButton) findViewById(R.id.info26);
        ImageButton info27 = (ImageButton) findViewById(R.id.info27);
        ImageButton info28 = (ImageButton) findViewById(R.id.info28);
        ImageButton info29 = (ImageButton) findViewById(R.id.info29);
        ImageButton info30 = (ImageButton) findViewById(R.id.info30);
        ImageButton info31 = (ImageButton) findViewById(R.id.info31);

        // One listener serves all info buttons. The view id picks a help page, which opens in a
        // WebView inside the bottom sheet. An id without a page leaves url null, and nothing
        // happens.
        View.OnClickListener infoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = null;
                int id = v.getId();

                if (id == R.id.info1) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/come-funziona-il-modificatore-difesa-classico/";
                } else if (id == R.id.info2) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/come-funziona-il-modificatore-centrocampo/";
                } else if (id == R.id.info3) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/come-funziona-il-modificatore-attacco/";
                } else if (id == R.id.info4) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/gestione-panchina/";
                } else if (id == R.id.info5) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/cosa-vuol-dire-priorita-al-ruolo/";
                } else if (id == R.id.info6) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/gestione-panchina/";
                } else if (id == R.id.info8) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/cosa-vuol-dire-permetti-cambio-modulo/";
                } else if (id == R.id.info9) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/come-funziona-il-bonus-capitano/";
                } else if (id == R.id.info10) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/come-funziona-il-malus-capitano/";
                } else if (id == R.id.info11) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/a-cosa-serve-impostare-la-prima-giornata-o-giornata-di-inizio-nelle-leghe/";
                } else if (id == R.id.info12) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/cosa-vuol-dire-permetti-a-tutti-di-modificare-le-rose/";
                } else if (id == R.id.info13) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/come-posso-riprendere-automaticamente-la-formazione-della-giornata-precedente/";
                } else if (id == R.id.info14) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/come-posso-impostare-la-scadenza-per-linvio-della-formazione/";
                } else if (id == R.id.info15) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/come-funzionano-le-sostituzioni-live/";
                } else if (id == R.id.info16) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/cose-il-voto-statistico/";
                } else if (id == R.id.info17) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/cose-la-redazione-giornalisti/";
                } else if (id == R.id.info18) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/come-funziona-il-fattore-campo/";
                } else if (id == R.id.info19) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/cose-la-soglia-pareggiovittoria-e-come-funziona/";
                } else if (id == R.id.info20) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/a-cosa-serve-abilita-soglia-in-fasce-gol-diverse/";
                } else if (id == R.id.info21) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/quali-modalita-di-mercato-sono-disponibili/";
                } else if (id == R.id.info22) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/cose-la-percentuale-di-svincolo/";
                } else if (id == R.id.info23) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/cose-il-valore-base-svincolo/";
                } else if (id == R.id.info24) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/cose-il-voto-riserva-dufficio/";
                } else if (id == R.id.info25 || id == R.id.info26) {
                    // Two info buttons share the same page.
                    url = "https://www.guide.example/guide-leghe-fantacalcio/fonte-assist/";
                } else if (id == R.id.info27) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/cose-la-fonte-voti-community/";
                } else if (id == R.id.info28) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/come-gestire-scadenza-aste-rialzo/";
                } else if (id == R.id.info29) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/cose-lo-swap/";
                } else if (id == R.id.info30) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/a-cosa-serve-abilita-soglia-con-meno-di-1-gol/";
                } else if (id == R.id.info31) {
                    url = "https://www.guide.example/guide-leghe-fantacalcio/fonte-voti-fantacampionato-gazzetta/";
                }

                if (url != null) {
                    try {
                        // A new sheet view is inflated on every tap, and the WebView and title are
                        // read from the sheet that was just shown.
                        BottomSheetLayout bsl = findViewById(R.id.bottomsheet);
                        bsl.showWithSheetView(LayoutInflater.from(LeagueSettingsActivity.this).inflate(R.layout.bottom_sheet_webview, bsl, false));
                        final WebView webView = bsl.getSheetView().findViewById(R.id.webView);
                        // Removes itself on the first dismissal, so repeated taps do not pile up
                        // listeners, then stops and destroys the WebView.
                        bsl.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                            @Override
                            public void onDismissed(BottomSheetLayout layout) {
                                layout.removeOnSheetDismissedListener(this);
                                try {
                                    webView.stopLoading();
                                    webView.setWebChromeClient(null);
                                    webView.setWebViewClient(null);
                                    webView.destroy();
                                } catch (Exception e) {}
                            }
                        });
                        webView.setWebChromeClient(new WebChromeClient() {
                        });
                        // The guide page gets JavaScript, DOM storage and media playback without a
                        // user gesture.
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setDomStorageEnabled(true);
                        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                // Errors can arrive after the activity is destroyed; the toast is
                                // skipped then.
                                if (!LeagueSettingsActivity.this.isDestroyed()) {
                                    ToastUtils.error(LeagueSettingsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // Set a custom User-Agent to identify requests from the app
                        try {
                            // Appends a fixed marker to the default user agent, or uses the marker
                            // alone when the default is null. A failure keeps the default.
                            String UA = webView.getSettings().getUserAgentString();
                            if (UA != null) {
                                UA += "-Example App (Android)";
                            } else {
                                UA = "Example App (Android)";
                            }
                            webView.getSettings().setUserAgentString(UA);
                        } catch (Exception ignored) {
                        }
                        webView.loadUrl(url);

                        TextView guideTitle = bsl.getSheetView().findViewById(R.id.guideTitle);
                        guideTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                        // Closing stops and destroys the WebView before dismissing, so loading
                        // halts even before the dismissal listener runs.
                        final ImageButton closeGuide = bsl.getSheetView().findViewById(R.id.closeGuide);
                        closeGuide.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    webView.stopLoading();
                                    webView.setWebChromeClient(null);
                                    webView.setWebViewClient(null);
                                    webView.destroy();
                                } catch (Exception ignored) {
                                }
                                bsl.dismissSheet();
                            }
                        });
                    } catch (Exception e) {
                        // Any failure while building the sheet shows the same load-error toast as
                        // a page error.
                        ToastUtils.error(LeagueSettingsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // Every info button shares the one listener; the clicked view's id picks the page.
        info1.setOnClickListener(infoListener);
        info2.setOnClickListener(infoListener);
        info3.setOnClickListener(infoListener);
        info4.setOnClickListener(infoListener);
        info5.setOnClickListener(infoListener);
        info6.setOnClickListener(infoListener);
        info8.setOnClickListener(infoListener);
        info9.setOnClickListener(infoListener);
        info10.setOnClickListener(infoListener);
        info11.setOnClickListener(infoListener);
        info12.setOnClickListener(infoListener);
        info13.setOnClickListener(infoListener);
        info14.setOnClickListener(infoListener);
        info15.setOnClickListener(infoListener);
        info16.setOnClickListener(infoListener);
        info17.setOnClickListener(infoListener);
        info18.setOnClickListener(infoListener);
        info19.setOnClickListener(infoListener);
        info20.setOnClickListener(infoListener);
        info21.setOnClickListener(infoListener);
        info22.setOnClickListener(infoListener);
        info23.setOnClickListener(infoListener);
        info24.setOnClickListener(infoListener);
        info25.setOnClickListener(infoListener);
        info26.setOnClickListener(infoListener);
        info27.setOnClickListener(infoListener);
        info28.setOnClickListener(infoListener);
        info29.setOnClickListener(infoListener);
        info30.setOnClickListener(infoListener);
        info31.setOnClickListener(infoListener);

        // Goal-band buttons. Stored goal1–goal10 values fill them, and for admins each one opens
        // the threshold picker.
        final Button goal1Value = (Button) findViewById(R.id.goal1Value);
        final Button goal2Value = (Button) findViewById(R.id.goal2Value);
        final Button goal3Value = (Button) findViewById(R.id.goal3Value);
        final Button goal4Value = (Button) findViewById(R.id.goal4Value);
        final Button goal5Value = (Button) findViewById(R.id.goal5Value);
        final Button goal6Value = (Button) findViewById(R.id.goal6Value);
        final Button goal7Value = (Button) findViewById(R.id.goal7Value);
        final Button goal8Value = (Button) findViewById(R.id.goal8Value);
        final Button goal9Value = (Button) findViewById(R.id.goal9Value);
        final Button goal10Value = (Button) findViewById(R.id.goal10Value);
        final Button startDay = (Button) findViewById(R.id.startDay);

        // Fills the controls from the league's options object. In creation mode only the start day
        // is set, and every other control keeps its layout default.
        if (leagueData != null) {
            try {
                // getString on a missing required key throws. The catch at the end stops filling
                // at that point, so later fields, and the delete button with its listener, keep
                // their layout state.
                JSONObject options = leagueData.getJSONObject("options");
                golValue.setText(options.getString("goal"));
                // Per-role values fall back to the general key when absent. For example, options
                // with "goal" 3 but no "goaldef" show 3 on the defender button.
                golGkValue.setText(options.has("goalgk") ? options.getString("goalgk") : options.getString("goal"));
                golDefValue.setText(options.has("goaldef") ? options.getString("goaldef") : options.getString("goal"));
                golMidValue.setText(options.has("goalmid") ? options.getString("goalmid") : options.getString("goal"));
                golPmkValue.setText(options.has("goalpmk") ? options.getString("goalpmk") : options.getString("goal"));
                golAttValue.setText(options.has("goalatt") ? options.getString("goalatt") : options.getString("goal"));
                assistValue.setText(options.getString("assist"));
                assistGkValue.setText(options.has("assistgk") ? options.getString("assistgk") : options.getString("assist"));
                assistDefValue.setText(options.has("assistdef") ? options.getString("assistdef") : options.getString("assist"));
                assistMidValue.setText(options.has("assistmid") ? options.getString("assistmid") : options.getString("assist"));
                assistPmkValue.setText(options.has("assistpmk") ? options.getString("assistpmk") : options.getString("assist"));
                assistAttValue.setText(options.getString(options.has("assistatt") ? "assistatt" : "assist"));
                rigoreSegnatoValue.setText(options.getString("penalty"));
                rigoreSegnatoGkValue.setText(options.has("penaltygk") ? options.getString("penaltygk") : options.getString("penalty"));
                rigoreSegnatoDefValue.setText(options.has("penaltydef") ? options.getString("penaltydef") : options.getString("penalty"));
                rigoreSegnatoMidValue.setText(options.has("penaltymid") ? options.getString("penaltymid") : options.getString("penalty"));
                rigoreSegnatoPmkValue.setText(options.has("penaltypmk") ? options.getString("penaltypmk") : options.getString("penalty"));
                rigoreSegnatoAttValue.setText(options.getString(options.has("penaltyatt") ? "penaltyatt" : "penalty"));
                ammonizioneValue.setText(options.getString("ycard"));
                espulsioneValue.setText(options.getString("rcard"));
                rigoreParatoValue.setText(options.getString("spenalty"));
                rigoreSbagliatoValue.setText(options.getString("mpenalty"));
                golSubitoValue.setText(options.getString("gotgoal"));
                autogolValue.setText(options.getString("owngoal"));
                // A missing goalkeeper own-goal value shows "NO", the first choice of its picker.
                autogolPortiereValue.setText(options.has("goalkeeper_owngoal") ? options.getString("goalkeeper_owngoal") : "NO");
                nogolValue.setText(options.getString("nogoal"));
                wingolValue.setText(options.getString("wingoal"));
                drawgolValue.setText(options.getString("drawgoal"));
                homeBonusValue.setText(options.getString("home"));
                homeBonusCupValue.setChecked(options.optString("home_bonus_cup", "YES").equalsIgnoreCase("YES"));

                // Sources are stored as one comma-separated string, and each switch is checked if
                // its value appears in it.
                List<String> items = Arrays.asList(options.getString("sources").split(","));
                milano.setChecked(items.contains("gazzetta"));
                napoli.setChecked(items.contains("fantagazzetta"));
                roma.setChecked(items.contains("corriere"));
                social.setChecked(items.contains("social"));
                // When none of the four known values appears, milano is checked so that one source
                // is on. SourceCheckListener is not attached yet, so these calls raise no toast.
                if (!items.contains("gazzetta") && !items.contains("fantagazzetta")
                        && !items.contains("corriere") && !items.contains("social")) {
                    milano.setChecked(true);
                }

                // A missing or non-matching assistsource selects the classic switch; only a
                // case-insensitive match selects FM. Exactly one of the pair ends up checked.
                if (!options.has("assistsource") || !options.getString("assistsource").equalsIgnoreCase("fantamaster")) {
                    assistFM.setChecked(false);
                    assistClassic.setChecked(true);
                }  else {
                    assistFM.setChecked(true);
                    assistClassic.setChecked(false);
                }

                modDifesa.setChecked(options.getString("mod_defense").equalsIgnoreCase("YES"));
                modCentrocampo.setChecked(options.getString("mod_midfield").equalsIgnoreCase("YES"));
                modAttacco.setChecked(options.getString("mod_attack").equalsIgnoreCase("YES"));
                rispettaModulo.setChecked(options.getString("keep_formation").equalsIgnoreCase("YES"));
                playmakerSwitch.setChecked(options.getString("playmaker").equalsIgnoreCase("YES"));
                // allow_squad_editing flag (default off if missing)
                allowSquadEditingValue.setChecked(options.has("allow_squad_editing") && options.getString("allow_squad_editing").equalsIgnoreCase("YES"));

                mod334.setChecked(options.getString("mod334").equalsIgnoreCase("YES"));
                mod424.setChecked(options.getString("mod424").equalsIgnoreCase("YES"));
                mod361.setChecked(options.getString("mod361").equalsIgnoreCase("YES"));

                // Caricamento valori personalizzati del modificatore difesa
                if (options.has("mod_defense_values")) {
                    // A malformed stored curve is ignored and leaves modDefenseValues null, so the
                    // sheet falls back to the default curve.
                    try {
                        String jsonStr = options.getString("mod_defense_values");
                        modDefenseValues = new JSONArray(jsonStr);
                    } catch (Exception ignored) {
                    }
                }

                lunghezzaPanchina.setText(options.getString("length_bench"));
                numeroPortieri.setText(options.getString("nGoalkeepers"));
                numeroDifensori.setText(options.getString("nDefenders"));
                numeroCentrocampisti.setText(options.getString("nMidfielders"));
                numeroAttaccanti.setText(options.getString("nAttackers"));
                numeroSostituzioni.setText(options.getString("max_replacements"));
                // The league name comes from the top-level object, trimmed; the description comes
                // from options and is empty when missing.
                leagueName.setText(leagueData.optString("name", "").trim());
                description.setText(options.optString("description", ""));
                // start_day is a number in the JSON and is shown as text. A missing key throws
                // into the outer catch.
                startDay.setText(String.valueOf(leagueData.getInt("start_day")));
                // An unknown or empty code gives null and selects spinner entry 0. A match selects
                // the entry at the same index in provinces.
                selectedProvince = findProvinceByCode(options.optString("province", ""));
                if (selectedProvince != null) {
                    for (int i = 0; i < provinces.size(); i++) {
                        if (provinces.get(i).code.equalsIgnoreCase(selectedProvince.code)) {
                            province.setSelection(i);
                            break;
                        }
                    }
                } else {
                    province.setSelection(0);
                }

                // A missing age becomes an empty string, which applyAgeFilter turns into position
                // 100 and "Qualsiasi".
                String ageValue = options.optString("age", "");
                applyAgeFilter(ageValue, ageSeekBar, ageRange);
                goal1Value.setText(options.getString("goal1"));
                goal2Value.setText(options.getString("goal2"));
                goal3Value.setText(options.getString("goal3"));
                goal4Value.setText(options.getString("goal4"));
                goal5Value.setText(options.getString("goal5"));
                goal6Value.setText(options.getString("goal6"));
                goal7Value.setText(options.getString("goal7"));
                goal8Value.setText(options.getString("goal8"));
                goal9Value.setText(options.getString("goal9"));
                goal10Value.setText(options.getString("goal10"));
                // When their keys are missing, previous lineup and change formation default to
                // checked, unlike most switches here, which default to off.
                usePreviousLineup.setChecked(!options.has("previous_day_lineup") || options.getString("previous_day_lineup").equalsIgnoreCase("YES"));
                lineupSubmissionDeadline.setText(options.has("lineup_submission") ? options.getString("lineup_submission") : "30 MINUTI");
                drawThresholdValue.setText(options.has("draw_threshold") ? options.getString("draw_threshold") : "NESSUNA");
                enableThreshold1Value.setText(options.has("enable_threshold_1") ? options.getString("enable_threshold_1") : "SI");
                enableThreshold2Value.setText(options.has("enable_threshold_2") ? options.getString("enable_threshold_2") : "SI");
                backupMarkValue.setText(options.has("backup_mark") ? options.getString("backup_mark") : "0");
                cambiaModulo.setChecked(!options.has("change_formation") || options.getString("change_formation").equalsIgnoreCase("YES"));
                captainBonusValue.setText(options.has("mod_captain") ? options.getString("mod_captain") : "NO");
                captainMalusValue.setText(options.has("captain_malus") ? options.getString("captain_malus") : "NO");
                // Captain defaults when missing: minimum "6" and maximum "5", both taken from the
                // picker lists.
                captainMinValue.setText(options.has("captain_min") ? options.getString("captain_min") : "6");
                captainMaxValue.setText(options.has("captain_max") ? options.getString("captain_max") : "5");

                // Market open defaults to off, and market mode defaults to "ASTA".
                isMarketOpenValue.setChecked(options.has("is_market_open") && options.getString("is_market_open").equalsIgnoreCase("YES"));
                marketModeValue.setText(options.has("market_mode") ? options.getString("market_mode") : "ASTA");
                defaultBudgetValue.setText(options.optString("default_budget", "0"));

                // bid_expiration is stored in minutes
                String bidExpiration;
                // Stored minutes become a picker label: under 60 gives "N MINUTI", exactly 60
                // gives "1 ORA", under 1440 gives whole hours, and 1440 or more gives "1 GIORNO".
                // For example, 180 shows "3 ORE", and 90 shows "1 ORE" through integer division. A
                // non-numeric value throws into the outer catch.
                if (options.has("bid_expiration")) {
                    int minutes = Integer.parseInt(options.getString("bid_expiration"));
                    if (minutes < 60) {
                        bidExpiration = String.format("%d MINUTI", Integer.valueOf(minutes));
                    } else if (minutes == 60) {
                        bidExpiration = "1 ORA";
                    } else if (minutes < 1440) {
                        bidExpiration = String.format("%d ORE", Integer.valueOf(minutes / 60));
                    } else {
                        bidExpiration = "1 GIORNO";
                    }
                } else {
                    bidExpiration = "1 GIORNO";
                }
                bidExpirationValue.setText(bidExpiration);
                // Without a stored end, the button shows "-", which the date picker handler treats
                // as unset.
                leagueBidExpirationValue.setText(options.has("league_bids_end") ? options.getString("league_bids_end") : "-");
                bidMinimumValue.setText(options.optString("bid_minimum", "1"));
                // The "%" suffix is added here and stripped again by saveLeague.
                freePercentageValue.setText(options.has("free_percentage") ? options.getString("free_percentage") + "%" : "100%");
                freeValueValue.setText(options.has("free_value") ? options.getString("free_value") : "COSTO");
                exchangeOpenValue.setChecked(options.has("exchange_open") && options.getString("exchange_open").equalsIgnoreCase("YES"));
                // When a key is missing, the optString defaults decide the state: market live,
                // count transferred, bid end, open equal and allow delete default on, while hide
                // bids and the role and budget limits default off.
                isMarketLiveValue.setChecked(options.optString("is_market_live", "YES").equalsIgnoreCase("YES"));
                countTransferredValue.setChecked(options.optString("count_transferred", "YES").equalsIgnoreCase("YES"));
                hideBidsValue.setChecked(options.optString("hide_bids", "NO").equalsIgnoreCase("YES"));
                bidEndExpirationValue.setChecked(options.optString("bid_end", "YES").equalsIgnoreCase("YES"));
                leagueBidRoleLimitValue.setChecked(options.optString("bid_role_limit", "NO").equalsIgnoreCase("YES"));
                leagueBidBudgetLimitValue.setChecked(options.optString("bid_budget_limit", "NO").equalsIgnoreCase("YES"));
                leagueBidOpenEqualValue.setChecked(options.optString("bid_open_equal", "YES").equalsIgnoreCase("YES"));
                leagueBidDeleteValue.setChecked(options.optString("bid_allow_delete", "YES").equalsIgnoreCase("YES"));
                // Live subs and swap default off, and both maxima default to "3".
                enableLiveSubs.setChecked(options.has("live_subs_enabled") && options.getString("live_subs_enabled").equalsIgnoreCase("YES"));
                maxLiveSubs.setText(options.has("live_subs_max") ? options.getString("live_subs_max") : "3");
                enableSwap.setChecked(options.has("swap_enabled") && options.getString("swap_enabled").equalsIgnoreCase("YES"));
                maxSwap.setText(options.has("swap_max") ? options.getString("swap_max") : "3");
                hideLineups.setChecked(options.has("hide_lineups") && options.getString("hide_lineups").equalsIgnoreCase("YES"));
                hideTeams.setChecked(options.has("hide_teams") && options.getString("hide_teams").equalsIgnoreCase("YES"));

                // Default squad limits per role when missing: 3, 8, 8, 4 and 6.
                teamGoalkeepersValue.setText(options.optString("teamGoalkeepers", "3"));
                teamDefendersValue.setText(options.optString("teamDefenders", "8"));
                teamMidfieldersValue.setText(options.optString("teamMidfielders", "8"));
                teamPlaymakersValue.setText(options.optString("teamPlaymakers", "4"));
                teamAttackersValue.setText(options.optString("teamAttackers", "6"));
                teamLimitsValue.setChecked(options.has("teamLimits") && options.getString("teamLimits").equalsIgnoreCase("YES"));
                sameTeamLimit.setText(options.optString("sameTeamLimit", "NO"));
                sameTeamLimitGks.setChecked(options.optString("sameTeamLimitGks", "NO").equalsIgnoreCase("YES"));

                // Only the super-admin may delete the league
                Button deleteLeagueButton = (Button) findViewById(R.id.deleteLeagueButton);
                // Only the super-admin gets a working delete button; for anyone else it is
                // disabled and shown at half opacity.
                if (leagueData.optString("super_admin_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    deleteLeagueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletion asks for confirmation first. The request runs only from the
                            // positive button.
                            final AlertDialog dialog = new AlertDialog.Builder(LeagueSettingsActivity.this)
                                    .setTitle("ELIMINA LEGA")
                                    .setCancelable(true)
                                    .setMessage("Sei sicuro di voler eliminare questa Lega?")
                                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                            final Dialog progressDialog = ProgressDialogs.show(LeagueSettingsActivity.this,
                                                    "Lega", "Eliminazione Lega in corso...", true, false);
                                            try {
                                                ApiClient.deleteLeague(leagueData.getLong("id"), new JsonHttpResponseHandler() {
                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                        // Routed to the JSON overload with a null body,
                                                        // which shows the generic error toast.
                                                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                                                    }

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                                                        progressDialog.dismiss();
                                                        try {
                                                            ToastUtils.error(LeagueSettingsActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                                                        } catch (Exception e) {
                                                            ToastUtils.error(LeagueSettingsActivity.this, "Siamo spiacenti ma si e' verificato un errore", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                        progressDialog.dismiss();
                                                        ToastUtils.success(LeagueSettingsActivity.this, "La tua Lega e' stata eliminata correttamente", Toast.LENGTH_LONG).show();
                                                        // FLAG_ACTIVITY_CLEAR_TOP removes the activities
                                                        // above an existing MainActivity in the task, this
                                                        // screen included.
                                                        Intent intent = new Intent(LeagueSettingsActivity.this, MainActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(intent);
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                // A missing id sends no request; the progress dialog
                                                // is closed here and the error logged.
                                                progressDialog.dismiss();
                                                Log.e("CreateLeague", "Error: " + e.getMessage());
                                            }
                                        }
                                    }).create();
                            // Button colours are set on show, because getButton returns the
                            // buttons only after the dialog has been shown.
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    try {
                                        TextView positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        TextView negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                        TextView neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                        if (positiveButton != null) {
                                            positiveButton.setTextColor(Color.parseColor("#090c65"));
                                        }
                                        if (negativeButton != null) {
                                            negativeButton.setTextColor(Color.parseColor("#FF0040"));
                                        }
                                        if (neutralButton != null) {
                                            neutralButton.setTextColor(Color.parseColor("#090c65"));
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                            dialog.show();
                        }
                    });
                } else {
                    deleteLeagueButton.setEnabled(false);
                    deleteLeagueButton.setAlpha(0.5F);
                }
            } catch (JSONException e) {
                // Logs the whole league JSON and tells the user that loading failed. Controls
                // filled before the failure keep their values.
                Log.e("LeagueSettings", leagueData.toString());
                ToastUtils.error(this, "Errore durante il caricamento delle informazioni", Toast.LENGTH_SHORT).show();
            }
        } else {
            // New leagues start on the day after TeamRepository.getLastDay(2025), capped at 38.
            startDay.setText(String.valueOf(Math.min(38, TeamRepository.getLastDay(2025) + 1)));
        }

        try {
            if (leagueData != null) {
                // open equal to 0 marks a private league: the public switch is off and every
                // public-only control is hidden. Any other value shows them and fills the
                // participant count from options.openleague_target.
                if (leagueData.getInt("open") == 0) {
                    publicLeague.setChecked(false);
                    approval.setVisibility(View.GONE);
                    approvalTxt.setVisibility(View.GONE);
                    numberParticipants.setVisibility(View.GONE);
                    minus.setVisibility(View.GONE);
                    plus.setVisibility(View.GONE);
                    passwordTxt.setVisibility(View.GONE);
                    descriptionTxt.setVisibility(View.GONE);
                    password.setVisibility(View.GONE);
                    description.setVisibility(View.GONE);
                    provinceTxt.setVisibility(View.GONE);
                    province.setVisibility(View.GONE);
                    ageTxt.setVisibility(View.GONE);
                    ageRange.setVisibility(View.GONE);
                    ageSeekBar.setVisibility(View.GONE);
                } else {
                    publicLeague.setChecked(true);
                    approval.setVisibility(View.VISIBLE);
                    approvalTxt.setVisibility(View.VISIBLE);
                    numberParticipants.setText(leagueData.getJSONObject("options").getString("openleague_target"));
                    numberParticipants.setVisibility(View.VISIBLE);
                    minus.setVisibility(View.VISIBLE);
                    plus.setVisibility(View.VISIBLE);
                    passwordTxt.setVisibility(View.VISIBLE);
                    descriptionTxt.setVisibility(View.VISIBLE);
                    password.setVisibility(View.VISIBLE);
                    description.setVisibility(View.VISIBLE);
                    provinceTxt.setVisibility(View.VISIBLE);
                    province.setVisibility(View.VISIBLE);
                    ageTxt.setVisibility(View.VISIBLE);
                    ageRange.setVisibility(View.VISIBLE);
                    ageSeekBar.setVisibility(View.VISIBLE);
                }
                // Non-admins see the public section but cannot change it.
                if (!leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    publicLeague.setEnabled(false);
                    approval.setEnabled(false);
                    minus.setEnabled(false);
                    plus.setEnabled(false);
                    description.setEnabled(false);
                    province.setEnabled(false);
                    ageSeekBar.setEnabled(false);
                }
                // Stored password, or an empty string when options has none.
                password.setText(leagueData.getJSONObject("options").has("password")
                        ? leagueData.getJSONObject("options").getString("password") : "");
            }

            // Only the league admin sees the password in clear text
            if (leagueData != null && !leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                // TYPE_TEXT_VARIATION_PASSWORD masks the characters, and the field is also
                // disabled.
                password.setEnabled(false);
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                password.setEnabled(true);
                password.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // Edit listeners are attached only for creators and admins, and only after the initial
            // states above are set, so loading does not trigger them.
            if (leagueData == null || leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                publicLeague.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Shows or hides the same fourteen public-only views that the load step
                        // toggled, keeping both paths in step.
                        if (publicLeague.isChecked()) {
                            approval.setVisibility(View.VISIBLE);
                            approvalTxt.setVisibility(View.VISIBLE);
                            numberParticipants.setVisibility(View.VISIBLE);
                            minus.setVisibility(View.VISIBLE);
                            plus.setVisibility(View.VISIBLE);
                            passwordTxt.setVisibility(View.VISIBLE);
                            password.setVisibility(View.VISIBLE);
                            descriptionTxt.setVisibility(View.VISIBLE);
                            description.setVisibility(View.VISIBLE);
                            provinceTxt.setVisibility(View.VISIBLE);
                            province.setVisibility(View.VISIBLE);
                            ageTxt.setVisibility(View.VISIBLE);
                            ageRange.setVisibility(View.VISIBLE);
                            ageSeekBar.setVisibility(View.VISIBLE);
                        } else {
                            approval.setVisibility(View.GONE);
                            approvalTxt.setVisibility(View.GONE);
                            numberParticipants.setVisibility(View.GONE);
                            minus.setVisibility(View.GONE);
                            plus.setVisibility(View.GONE);
                            passwordTxt.setVisibility(View.GONE);
                            password.setVisibility(View.GONE);
                            descriptionTxt.setVisibility(View.GONE);
                            description.setVisibility(View.GONE);
                            provinceTxt.setVisibility(View.GONE);
                            province.setVisibility(View.GONE);
                            ageTxt.setVisibility(View.GONE);
                            ageRange.setVisibility(View.GONE);
                            ageSeekBar.setVisibility(View.GONE);
                        }
                    }
                });
                // Approval changes go through setPasswordEnabled, so turning approval on clears
                // and locks the password.
                approval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setPasswordEnabled(isChecked);
                    }
                });
                // Subtracts 2 only while the count is above 4, so 6 becomes 4 and 4 stays 4.
                minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int intValue = Integer.valueOf(numberParticipants.getText().toString());
                        if (intValue > 4) {
                            intValue -= 2;
                            numberParticipants.setText(String.format("%d", intValue));
                        }
                    }
                });
                // Adds 2 only while the count is below 100, so 98 becomes 100 and 100 stays 100.
                plus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int intValue = Integer.valueOf(numberParticipants.getText().toString());
                        if (intValue < 100) {
                            intValue += 2;
                            numberParticipants.setText(String.format("%d", intValue));
                        }
                    }
                });
            }
        } catch (JSONException ignored) {
        }

        // The defence sheet opens for everyone; the sheet itself decides whether editing is
        // allowed.
        modDifesaValori.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showDefenseSheet();
                } catch (Exception ignored) {
                }
            }
        });

        try {
            // Non-admins of an existing league get a warning and disabled switches. The value
            // buttons get no picker listeners in this branch, so tapping them opens nothing.
            if (leagueData != null && !leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                if (leagueData != null) {
                    ToastUtils.warning(this, "Impostazioni modificabili solo dal Presidente della Lega.", Toast.LENGTH_LONG).show();
                    leagueName.setEnabled(false);
                    milano.setEnabled(false);
                    napoli.setEnabled(false);
                    roma.setEnabled(false);
                    social.setEnabled(false);
                    hideLineups.setEnabled(false);
                    hideTeams.setEnabled(false);
                    assistFM.setEnabled(false);
                    assistClassic.setEnabled(false);
                    modDifesa.setEnabled(false);
                    modCentrocampo.setEnabled(false);
                    modAttacco.setEnabled(false);
                    rispettaModulo.setEnabled(false);
                    mod334.setEnabled(false);
                    mod424.setEnabled(false);
                    mod361.setEnabled(false);
                    allowSquadEditingValue.setEnabled(false);
                    // The defence button stays active but gets a new label, because the sheet
                    // opens read-only for these users.
                    modDifesaValori.setText("VISUALIZZA");
                    playmakerSwitch.setEnabled(false);
                    isMarketOpenValue.setEnabled(false);
                    isMarketLiveValue.setEnabled(false);
                    countTransferredValue.setEnabled(false);
                    hideBidsValue.setEnabled(false);
                    bidEndExpirationValue.setEnabled(false);
                    leagueBidRoleLimitValue.setEnabled(false);
                    leagueBidBudgetLimitValue.setEnabled(false);
                    leagueBidOpenEqualValue.setEnabled(false);
                    leagueBidDeleteValue.setEnabled(false);
                    exchangeOpenValue.setEnabled(false);
                    usePreviousLineup.setEnabled(false);
                    cambiaModulo.setEnabled(false);
                    enableLiveSubs.setEnabled(false);
                    enableSwap.setEnabled(false);
                    teamLimitsValue.setEnabled(false);
                    homeBonusCupValue.setEnabled(false);
                    sameTeamLimitGks.setEnabled(false);
                }
            } else {
                // One shared listener serves every bonus/malus button; the sign of its choices
                // comes from each button's current text.
                ValuePickerClickListener valuePickerListener = new ValuePickerClickListener();
                golValue.setOnClickListener(valuePickerListener);
                golGkValue.setOnClickListener(valuePickerListener);
                golDefValue.setOnClickListener(valuePickerListener);
                golMidValue.setOnClickListener(valuePickerListener);
                golPmkValue.setOnClickListener(valuePickerListener);
                golAttValue.setOnClickListener(valuePickerListener);
                assistValue.setOnClickListener(valuePickerListener);
                assistGkValue.setOnClickListener(valuePickerListener);
                assistDefValue.setOnClickListener(valuePickerListener);
                assistMidValue.setOnClickListener(valuePickerListener);
                assistPmkValue.setOnClickListener(valuePickerListener);
                assistAttValue.setOnClickListener(valuePickerListener);
                rigoreSegnatoValue.setOnClickListener(valuePickerListener);
                rigoreSegnatoGkValue.setOnClickListener(valuePickerListener);
                rigoreSegnatoDefValue.setOnClickListener(valuePickerListener);
                rigoreSegnatoMidValue.setOnClickListener(valuePickerListener);
                rigoreSegnatoPmkValue.setOnClickListener(valuePickerListener);
                rigoreSegnatoAttValue.setOnClickListener(valuePickerListener);
                ammonizioneValue.setOnClickListener(valuePickerListener);
                espulsioneValue.setOnClickListener(valuePickerListener);
                rigoreSbagliatoValue.setOnClickListener(valuePickerListener);
                rigoreParatoValue.setOnClickListener(valuePickerListener);
                golSubitoValue.setOnClickListener(valuePickerListener);
                autogolValue.setOnClickListener(valuePickerListener);
                nogolValue.setOnClickListener(valuePickerListener);
                wingolValue.setOnClickListener(valuePickerListener);
                drawgolValue.setOnClickListener(valuePickerListener);
                homeBonusValue.setOnClickListener(valuePickerListener);
                // The goalkeeper own-goal malus uses its own picker with a leading "NO" entry, so
                // it can be switched off.
                autogolPortiereValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        // "NO" followed by the malus steps from -0 to -5 in half points
                        String[] values = new String[12];
                        // Index 0 holds "NO", so the loop writes from index 1, which is why it
                        // uses i + 1.
                        values[0] = "NO";
                        for (int i = 0; i < 11; i++) {
                            if (i % 2 == 0) {
                                values[i + 1] = String.format("-%d", Integer.valueOf((int) (i * 0.5)));
                            } else {
                                // %.1f follows the default locale, which may print a comma, so the
                                // comma is replaced with a dot. i = 1 gives "-0.5"; an even i such
                                // as 4 gives "-2".
                                values[i + 1] = String.format("-%.1f", Double.valueOf((float) i * 0.5)).replace(',', '.');
                            }
                        }
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values), values);
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                // Playmaker cannot be changed once the league exists, not even by the admin.
                if (leagueData != null) {
                    playmakerSwitch.setEnabled(false);
                }
                // Attached after loading, so restoring the source states triggers neither a hint
                // nor a forced re-check.
                SourceCheckListener sourceCheckListener = new SourceCheckListener();
                milano.setOnCheckedChangeListener(sourceCheckListener);
                napoli.setOnCheckedChangeListener(sourceCheckListener);
                roma.setOnCheckedChangeListener(sourceCheckListener);
                social.setOnCheckedChangeListener(sourceCheckListener);

                // The two assist sources exclude each other
                CompoundButton.OnCheckedChangeListener assistSourceListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The other switch's listener is detached while that switch is flipped, so
                        // its callback cannot flip this one back. It is reattached right
                        // afterwards.
                        if (buttonView == assistFM) {
                            assistClassic.setOnCheckedChangeListener(null);
                            assistClassic.setChecked(!isChecked);
                            assistClassic.setOnCheckedChangeListener(this);
                        } else if (buttonView == assistClassic) {
                            assistFM.setOnCheckedChangeListener(null);
                            assistFM.setChecked(!isChecked);
                            assistFM.setOnCheckedChangeListener(this);
                        }
                    }
                };
                assistFM.setOnCheckedChangeListener(assistSourceListener);
                assistClassic.setOnCheckedChangeListener(assistSourceListener);

                // Players per role: 0 to 11.
                View.OnClickListener playersPerRoleListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        String[] values = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values), values);
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                };
                numeroPortieri.setOnClickListener(playersPerRoleListener);
                numeroDifensori.setOnClickListener(playersPerRoleListener);
                numeroCentrocampisti.setOnClickListener(playersPerRoleListener);
                numeroAttaccanti.setOnClickListener(playersPerRoleListener);
                // Bench length and maximum replacements both offer 0 to 20.
                lunghezzaPanchina.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        String[] values = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
                                "15", "16", "17", "18", "19", "20"};
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values), values);
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                numeroSostituzioni.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        String[] values = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
                                "15", "16", "17", "18", "19", "20"};
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values), values);
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });

                // Goal thresholds from 60 to 120 in half points
                View.OnClickListener goalThresholdListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        List<String> values = new ArrayList<>();
                        // 0.5 is exact in binary, so the loop reaches 120.0 exactly and yields 121
                        // labels from "60.0" to "120.0". The locale comma is replaced with a dot.
                        for (double threshold = 60.0; threshold <= 120.0; threshold += 0.5) {
                            values.add(String.format("%.01f", Double.valueOf(threshold)).replace(',', '.'));
                        }
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                values.toArray(new String[values.size()]));
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                };
                goal1Value.setOnClickListener(goalThresholdListener);
                goal2Value.setOnClickListener(goalThresholdListener);
                goal3Value.setOnClickListener(goalThresholdListener);
                goal4Value.setOnClickListener(goalThresholdListener);
                goal5Value.setOnClickListener(goalThresholdListener);
                goal6Value.setOnClickListener(goalThresholdListener);
                goal7Value.setOnClickListener(goalThresholdListener);
                goal8Value.setOnClickListener(goalThresholdListener);
                goal9Value.setOnClickListener(goalThresholdListener);
                goal10Value.setOnClickListener(goalThresholdListener);

                // Captain bonus choices are signed strings, with "NO" for off; saveLeague sends
                // the chosen text unchanged as mod_captain.
                captainBonusValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"NO", "+0.5", "+1", "+1.5", "+2", "+2.5", "+3", "+3.5", "+4", "+4.5", "+5"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                // Same layout as the bonus list, with minus signs, sent as captain_malus.
                captainMalusValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"NO", "-0.5", "-1", "-1.5", "-2", "-2.5", "-3", "-3.5", "-4", "-4.5", "-5"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                // Captain minimum runs from 4 to 8 in half steps, and captain maximum runs from 3
                // to 7.
                captainMinValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"4", "4.5", "5", "5.5", "6", "6.5", "7", "7.5", "8"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                captainMaxValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"3", "3.5", "4", "4.5", "5", "5.5", "6", "6.5", "7"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                // Backup mark choices; "0" also matches the load default when the key is missing.
                backupMarkValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"0", "1", "2", "3", "4", "5", "5.5", "6"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                // The first entry, "NESSUNA", is also the load default when no draw threshold is
                // stored.
                drawThresholdValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"NESSUNA", "0.5", "1", "1.5", "2", "2.5", "3", "3.5", "4", "4.5", "5"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                enableThreshold1Value.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"SI", "NO"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                enableThreshold2Value.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"SI", "NO"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                // These labels are sent unchanged as lineup_submission; only the bid expiration
                // labels are converted to minutes.
                lineupSubmissionDeadline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"1 MINUTO", "5 MINUTI", "10 MINUTI", "15 MINUTI", "30 MINUTI", "1 ORA"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                maxLiveSubs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"1", "2", "3", "4", "5"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                // Swap allows at most 3, fewer than the 5 offered for live subs.
                maxSwap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"1", "2", "3"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                // Offers the days from the one after TeamRepository.getLastDay(2025) through 38.
                // When that leaves nothing, only "38" is offered.
                startDay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        List<String> values = new ArrayList<>();
                        for (int day = TeamRepository.getLastDay(2025) + 1; day <= 38; day++) {
                            values.add(String.format("%d", Integer.valueOf(day)));
                        }
                        if (values.size() == 0) {
                            values.add("38");
                        }
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                values.toArray(new String[values.size()]));
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                // Percent labels carry "%", which saveLeague strips before sending
                // free_percentage.
                freePercentageValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%",
                                        "100%"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                freeValueValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"COSTO", "QUOTAZIONE"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                marketModeValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"ASTA", "BUSTA CHIUSA", "LIBERO"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                // The budget is typed rather than picked, so this opens the numeric dialog instead
                // of a StringPickerDialog and leaves confirmButton untouched.
                defaultBudgetValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showBudgetDialog();
                    }
                });
                // Only labels whose suffix saveLeague can convert: minutes, "1 ORA", hours and "1
                // GIORNO".
                bidExpirationValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"5 MINUTI", "10 MINUTI", "30 MINUTI", "1 ORA", "3 ORE", "6 ORE", "12 ORE",
                                        "1 GIORNO"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                bidMinimumValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"1", "QUOTAZIONE"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });

                // End of the league bids: date picker followed by a time picker (Rome time)
                leagueBidExpirationValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar calendar;
                        try {
                            if (leagueData.getJSONObject("options").has("league_bids_end")
                                    && !leagueData.getJSONObject("options").getString("league_bids_end").equalsIgnoreCase("-")) {
                                Date date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY)
                                        .parse(leagueData.getJSONObject("options").getString("league_bids_end"));
                                // The calendar uses the Europe/Rome zone, so the year, month, day,
                                // hour and minute read below are Rome fields.
                                calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
                                calendar.setTime(date);
                            } else {
                                calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
                            }
                        } catch (Exception e) {
                            calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
                        }
                        // These values seed both dialogs. The month is zero-based, as Calendar and
                        // DatePickerDialog both expect.
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        final int minute = calendar.get(Calendar.MINUTE);
                        // The date and time are picked in two steps: confirming the date opens the
                        // time picker, and only confirming the time writes the button text.
                        final DatePickerDialog datePickerDialog = new DatePickerDialog(LeagueSettingsActivity.this,
                                R.style.MyDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                                final TimePickerDialog timePickerDialog = new TimePickerDialog(LeagueSettingsActivity.this,
                                        R.style.MyDatePickerStyle, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                        // A new Rome calendar is filled field by field from both
                                        // pickers; seconds are left as they are, because the
                                        // format stops at minutes.
                                        Calendar selected = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
                                        selected.set(Calendar.YEAR, selectedYear);
                                        selected.set(Calendar.MONTH, selectedMonth);
                                        selected.set(Calendar.DAY_OF_MONTH, selectedDay);
                                        selected.set(Calendar.HOUR_OF_DAY, selectedHour);
                                        // minutes rounded down to a multiple of 5
                                        selected.set(Calendar.MINUTE, selectedMinute - selectedMinute % 5);
                                        // For example, 18:47 is stored as 18:45. The text uses the
                                        // same pattern the click handler parses back.
                                        DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
                                        leagueBidExpirationValue.setText(format.format(selected.getTime()));
                                    }
                                }, hour, minute, true);
                                // Colours are set on show, because the buttons exist only then;
                                // the same pattern follows for the date dialog.
                                timePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                        try {
                                            TextView positiveButton = timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                            TextView negativeButton = timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                            TextView neutralButton = timePickerDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                            if (positiveButton != null) {
                                                positiveButton.setTextColor(Color.parseColor("#090c65"));
                                            }
                                            if (negativeButton != null) {
                                                negativeButton.setTextColor(Color.parseColor("#FF0040"));
                                            }
                                            if (neutralButton != null) {
                                                neutralButton.setTextColor(Color.parseColor("#090c65"));
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });
                                timePickerDialog.show();
                            }
                        }, year, month, dayOfMonth);
                        datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                try {
                                    TextView positiveButton = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                    TextView negativeButton = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    TextView neutralButton = datePickerDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                    if (positiveButton != null) {
                                        positiveButton.setTextColor(Color.parseColor("#090c65"));
                                    }
                                    if (negativeButton != null) {
                                        negativeButton.setTextColor(Color.parseColor("#FF0040"));
                                    }
                                    if (neutralButton != null) {
                                        neutralButton.setTextColor(Color.parseColor("#090c65"));
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        datePickerDialog.show();
                    }
                });

                // Per-role squad limits from 1 to 15, shared by the five role buttons.
                View.OnClickListener teamLimitListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
                                        "15"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                };
                teamGoalkeepersValue.setOnClickListener(teamLimitListener);
                teamDefendersValue.setOnClickListener(teamLimitListener);
                teamMidfieldersValue.setOnClickListener(teamLimitListener);
                teamPlaymakersValue.setOnClickListener(teamLimitListener);
                teamAttackersValue.setOnClickListener(teamLimitListener);
                // The same-team limit offers "NO" or 2 to 10, and "NO" is also the load default.
                sameTeamLimit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                new String[]{"NO", "2", "3", "4", "5", "6", "7", "8", "9", "10"});
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
            }
        } catch (JSONException e) {
            // A JSON error while checking admin rights skips the rest of the listener wiring.
            Log.e("CreateLeague", "Error: " + e.getMessage());
        }

        AnalyticsHelper.noop();
        // The event name depends on the mode: settings for an existing league, new otherwise.
        AnalyticsHelper.logEvent(leagueData != null ? "LeagueSettings" : "LeagueNew");
    }







    /**
     * The first menu item is shown in creation mode or to the admin. It is hidden for everyone
     * else, and whenever admin_email cannot be read.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_league, menu);

        try {
            if (leagueData == null) {
                menu.getItem(0).setVisible(true);
            } else if (leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                menu.getItem(0).setVisible(true);
            } else {
                menu.getItem(0).setVisible(false);
            }
        } catch (JSONException ignored) {
            menu.getItem(0).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_help) {
            // Help opens a general guide page in the same kind of WebView bottom sheet the info
            // buttons use, with the same teardown on dismiss or close.
            try {
                final BottomSheetLayout bottomSheet = findViewById(R.id.bottomsheet);
                LayoutInflater inflater = LayoutInflater.from(this);
                View sheetView = inflater.inflate(R.layout.bottom_sheet_webview, bottomSheet, false);
                bottomSheet.showWithSheetView(sheetView);

                final WebView webView = bottomSheet.getSheetView().findViewById(R.id.webView);
                bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                    @Override
                    public void onDismissed(BottomSheetLayout layout) {
                        // Removes itself on the first dismissal so listeners do not pile up over
                        // repeated help taps.
                        layout.removeOnSheetDismissedListener(this);
                        try {
                            webView.stopLoading();
                            webView.setWebChromeClient(null);
                            webView.setWebViewClient(null);
                            webView.destroy();
                        } catch (Exception e) {}
                    }
                });
                webView.setWebChromeClient(new WebChromeClient() {
                });
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        if (!isDestroyed()) {
                            toast.ToastUtils.error(LeagueSettingsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                try {
                    String ua = webView.getSettings().getUserAgentString();
                    String newUa;
                    if (ua != null) {
                        // Same user agent marker approach as the info sheet, with a different
                        // suffix.
                        newUa = ua.concat("-FantaMaster App (Android)");
                    } else {
                        newUa = "FantaMaster App (Android)";
                    }

                    webView.getSettings().setUserAgentString(newUa);
                } catch (Exception ignored) {
                }

                webView.loadUrl("https://www.soccer-guide.example/guide/");


                TextView guideTitle = bottomSheet.getSheetView().findViewById(R.id.guideTitle);
                guideTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                ImageButton ibClose = bottomSheet.getSheetView().findViewById(R.id.closeGuide);
                // Destroys the WebView before dismissing; the dismissal listener then runs its own
                // teardown inside a try.
                ibClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            webView.stopLoading();
                            webView.setWebChromeClient(null);
                            webView.setWebViewClient(null);
                            webView.destroy();
                        } catch (Exception ignored) {
                        }

                        bottomSheet.dismissSheet();
                    }
                });
            } catch (Exception e) {
                toast.ToastUtils.error(LeagueSettingsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        // Saving first rejects a blank or whitespace-only league name. After that, creation asks
        // for a team name and an update asks for confirmation.
        if (item.getItemId() == R.id.action_create) {
            final EditText leagueName = findViewById(R.id.leagueName);
            if (leagueName.getText() == null || leagueName.getText().toString().trim().length() == 0) {
                toast.ToastUtils.info(LeagueSettingsActivity.this, "Il nome della Lega non puo' essere vuoto", Toast.LENGTH_SHORT).show();
                return true;
            }

            if (leagueData == null) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle("CREA LEGA");
                builder.setMessage("Prima di procedere, inserisci il nome della tua squadra.");

                final LinearLayout ll = new LinearLayout(LeagueSettingsActivity.this);
                ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                ll.setOrientation(LinearLayout.VERTICAL);

                final EditText inputName = new EditText(LeagueSettingsActivity.this);
                inputName.setHint("Il nome della tua squadra");
                inputName.setInputType(InputType.TYPE_CLASS_TEXT);
                inputName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                inputName.setTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, R.color.darkfmblue));
                inputName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                inputName.setHintTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, R.color.bluegrey));

                inputName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ll.addView(inputName);

                builder.setView(ll);
                builder.setPositiveButton("CONFERMA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The team name is trimmed. Blank input aborts with an error toast and
                        // sends nothing; otherwise the trimmed name is passed to saveLeague.
                        if (inputName.getText().toString().trim().length() == 0) {
                            toast.ToastUtils.error(LeagueSettingsActivity.this, "Il nome non e' valido", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            String myName = inputName.getText().toString().trim();
                            saveLeague(myName);
                        }
                    }
                });

                builder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                // Colours are set on show, because getButton returns null before the dialog
                // appears.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        try {
                            TextView positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            TextView negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                            if (positiveButton != null) {
                                positiveButton.setTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, R.color.colorPrimary));
                            }

                            if (negativeButton != null) {
                                negativeButton.setTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, R.color.red));
                            }

                        } catch (Exception ignored) {
                        }
                    }
                });

                dialog.show();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(LeagueSettingsActivity.this)
                        .setTitle("AGGIORNA LEGA")
                        .setCancelable(true)
                        .setMessage("Sei sicuro di voler aggiornare la Lega?")

                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // User cancelled the dialog
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton ("SI", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // User clicked OK button
                                dialog.dismiss();
                                // Update passes null, because saveLeague uses its argument only
                                // when creating.
                                saveLeague(null);
                            }
                        })
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        try {
                            TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                            if (positiveButton != null) {
                                positiveButton.setTextColor(Color.parseColor("#090c65"));
                            }

                            if (negativeButton != null) {
                                negativeButton.setTextColor(Color.parseColor("#FF0040"));
                            }

                            if (neutralButton != null) {
                                neutralButton.setTextColor(Color.parseColor("#090c65"));
                            }

                        } catch (Exception ignored) {
                        }
                    }
                });
                dialog.show();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds 11 choices from 0 to 5 in half steps, all with one sign. Text equal to "-" or
     * starting with "+" gets "+" choices; anything else, including "0" or a negative value, gets
     * "-" choices. For "+2" the list runs "+0", "+0.5", "+1" up to "+5".
     */
    private class ValuePickerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            confirmButton = button;
            // A button showing "-" or a positive value gets positive choices, any other gets negative ones
            String prefix;
            if (button.getText().toString().equalsIgnoreCase("-") || button.getText().toString().startsWith("+")) {
                prefix = "+";
            } else {
                prefix = "-";
            }

            StringPickerDialog picker = new StringPickerDialog();
            Bundle bundle = new Bundle();
            String[] values = new String[11];
            for (int i = 0; i < 11; i++) {
                if (i % 2 == 0) {
                    // Even indexes give whole numbers: i = 6 gives 3. Odd indexes go through %.1f
                    // below.
                    values[i] = String.format("%s%d", prefix, (int) ((float) i * 0.5));
                } else {
                    // %.1f follows the default locale, so a comma decimal separator is replaced
                    // with a dot; i = 3 gives "+1.5" or "-1.5".
                    values[i] = String.format("%s%.1f", prefix, ((float) i * 0.5)).replace(',', '.');
                }
            }
            bundle.putStringArray(getString(R.string.string_picker_dialog_values), values);
            picker.setArguments(bundle);
            picker.show(getSupportFragmentManager(), "CreateLeague");
        }
    }

    /**
     * Keeps at least one vote source on, and shows a one-time hint when two or more are on.
     */
    private class SourceCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            Switch milano = findViewById(R.id.milano);
            Switch napoli = findViewById(R.id.napoli);
            Switch roma = findViewById(R.id.roma);
            Switch social = findViewById(R.id.social);

            int numSourcesEnabled = 0;
            numSourcesEnabled += milano.isChecked() ? 1 : 0;
            numSourcesEnabled += napoli.isChecked() ? 1 : 0;
            numSourcesEnabled += roma.isChecked() ? 1 : 0;
            numSourcesEnabled += social.isChecked() ? 1 : 0;

            if (arg0.getId() == R.id.milano || arg0.getId() == R.id.roma
                    || arg0.getId() == R.id.napoli || arg0.getId() == R.id.social) {

                // The hint depends on the static leagueLoaded flag, so it appears once per process
                // rather than once per screen.
                if (numSourcesEnabled >= 2 && !leagueLoaded) {
                    leagueLoaded = true;
                    toast.ToastUtils.info(LeagueSettingsActivity.this, "Selezionando più fonti voti il voto finale verrà calcolato come la media dei voti di ciascuna fonte", Toast.LENGTH_LONG).show();
                } else if (numSourcesEnabled == 0) {
                    // Checks the switch that was just turned off again. That fires this listener
                    // once more with a count of 1, which matches neither branch.
                    arg0.setChecked(true);
                    toast.ToastUtils.info(LeagueSettingsActivity.this, "E' necessario selezionare almeno una fonte voti", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Row 0 is a header holding the curve toggle, and row p shows curve point p − 1, so an n-point
     * curve gives n + 1 rows. Rows read and write draftDefenseCurve directly.
     */
    private class DefenseOptionsAdapter extends RecyclerView.Adapter<DefenseOptionsAdapter.ModDefenseViewHolder> {

        /**
         * Formats a threshold. Whole numbers lose their decimals, so 6.0 gives "6". Other values
         * get one or two decimals, depending on how many digits String.valueOf shows: 6.5 gives
         * "6.5" and 6.25 gives "6.25".
         */
        private String formatValue(double f) {
            if (Math.round(f) == f) {
                return String.valueOf(Math.round(f));
            }

            String str = String.valueOf(f).replace(",", ".");
            if (!str.contains(".")) {
                return String.valueOf((int)f);
            }

            int decimals = str.length() - str.indexOf(".") - 1;
            return String.format(decimals == 1 ? "%.1f" : "%.2f", f).replace(",", ".");
        }

        /**
         * Formats a modifier with an explicit plus sign: 0 gives "0", 2 gives "+2", 1.5 gives
         * "+1.5", -1 gives "-1" and -0.5 gives "-0.5".
         */
        private String formatSigned(double f) {
            if (f == 0) {
                return "0";
            }

            String sign = f > 0 ? "+" : "";
            if (f == Math.round(f)) {
                return String.format("%s%d", sign, Math.round(f));
            }

            return String.format("%s%.1f", sign, f).replace(",", ".");
        }

        /**
         * Shifts a point's v by half a step and updates its row. The JSONObject belongs to
         * draftDefenseCurve, so the change stays in the draft until save. No bound is applied:
         * three minus taps from 1 give -0.5, shown in red.
         */
        private void adjustModValue(JSONObject point, TextView modValue, boolean increase) throws JSONException {
            double currentValue = point.getDouble("v");
            double newValue = currentValue + (increase ? 0.5 : -0.5);
            point.put("v", newValue);
            modValue.setText(formatSigned(newValue));
            // Zero uses the bluegrey colour, positive values emeraldgreen, and negative values
            // red.
            modValue.setTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, newValue == 0 ? R.color.bluegrey : (newValue > 0 ? R.color.emeraldgreen : R.color.red)));
        }

        @Override
        public void onBindViewHolder(ModDefenseViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            View v = holder.itemView;

            // Header row. The toggle label depends on the point count, and 12 or more points name
            // the custom layout.
            if (viewType == 0) {
                TextView header = v.findViewById(R.id.header);
                Button modDefenseClassicButton = v.findViewById(R.id.modDefenseClassicButton);

                header.setText("Media Voto e Bonus/Malus");

                modDefenseClassicButton.setText(draftDefenseCurve.length() >= 12 ? "Fasce Mod. Personalizzato" : "Fasce Mod. Gazzetta");
                // Users other than the trimmed admin email get no click listener on the toggle, so
                // it does nothing for them.
                if (leagueData != null && !leagueData.optString("admin_email").trim().equalsIgnoreCase(SessionManager.getInstance().getEmail().trim())) {
                    modDefenseClassicButton.setOnClickListener(null);
                } else {
                    modDefenseClassicButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Switches between the 13-point default curve and an 8-point
                                // curve, replacing the whole draft, so per-point edits are lost.
                                // notifyDataSetChanged is needed because the row count changes.
                                if (draftDefenseCurve.length() >= 12) {
                                    draftDefenseCurve = new JSONArray("[{\"t\":5,\"v\":0},{\"t\":6,\"v\":0},{\"t\":6.01,\"v\":1},{\"t\":6.26,\"v\":2},{\"t\":6.51,\"v\":3},{\"t\":6.76,\"v\":4},{\"t\":7.01,\"v\":5},{\"t\":100,\"v\":6}]");
                                } else {
                                    draftDefenseCurve = new JSONArray("[{\"t\":5,\"v\":0},{\"t\":5.25,\"v\":0},{\"t\":5.5,\"v\":0},{\"t\":5.75,\"v\":0},{\"t\":6,\"v\":0},{\"t\":6.01,\"v\":0},{\"t\":6.25,\"v\":1},{\"t\":6.5,\"v\":1},{\"t\":6.75,\"v\":3},{\"t\":7,\"v\":3},{\"t\":7.25,\"v\":6},{\"t\":7.5,\"v\":6},{\"t\":100,\"v\":6}]");
                                }
                                notifyDataSetChanged();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            } else {
                TextView modValue = v.findViewById(R.id.modValueText);
                TextView modLabel = holder.itemView.findViewById(R.id.modValueLabel);

                ImageButton minusButton = holder.itemView.findViewById(R.id.minusButton);
                ImageButton plusButton = holder.itemView.findViewById(R.id.plusButton);

                // Skips past the header row: position 1 shows point 0.
                int index = position - 1;
                try {
                    final JSONObject point = draftDefenseCurve.getJSONObject(index);
                    double currentThreshold = point.getDouble("t");
                    double currentValue = point.getDouble("v");

                    modValue.setText(formatSigned(currentValue));
                    modValue.setTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, currentValue == 0 ? R.color.bluegrey : (currentValue > 0 ? R.color.emeraldgreen : R.color.red)));

                    // Each label shows the range its point covers, from its own t and a
                    // neighbour's. The first point is always "< 5", the last uses the previous
                    // threshold, and middle points compare with the previous one.
                    if (index == 0) {
                        modLabel.setText("< 5");
                    } else if (index == draftDefenseCurve.length() - 1) {
                        // Last row: a previous threshold that is a multiple of 0.05 gives ">="
                        // that value, so 7.5 gives ">= 7.5". Otherwise the label is ">" the
                        // threshold minus 0.01.
                        JSONObject prevPoint = draftDefenseCurve.getJSONObject(draftDefenseCurve.length() - 2);
                        double prevThreshold = prevPoint.getDouble("t");
                        if (100 * prevThreshold % 5 != 0) {
                            modLabel.setText(String.format("> %s", formatValue(prevThreshold - 0.01)));
                        } else {
                            modLabel.setText(String.format(">= %s", formatValue(prevThreshold)));
                        }
                    } else {
                        JSONObject prevPoint = draftDefenseCurve.getJSONObject(index - 1);
                        double prevThreshold = prevPoint.getDouble("t");
                        // Thresholds at most about 0.01 apart mark a single value, shown with "=".
                        // Otherwise a multiple of 0.05 gives "<" the threshold, so t 6.25 gives "<
                        // 6.25", and other thresholds give "<=" t minus 0.01.
                        if (currentThreshold - prevThreshold <= 0.011) {
                            modLabel.setText(String.format("= %s", formatValue(currentThreshold - 0.01)));
                        } else if (100 * currentThreshold % 5 != 0) {
                            modLabel.setText(String.format("<= %s", formatValue(currentThreshold - 0.01)));
                        } else {
                            modLabel.setText(String.format("< %s", formatValue(currentThreshold)));
                        }
                    }

                    // Plus and minus appear only for creators and admins. Rows are recycled, so
                    // the read-only branch also clears listeners left by earlier binds.
                    if (leagueData == null || leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                        minusButton.setVisibility(View.VISIBLE);
                        plusButton.setVisibility(View.VISIBLE);
                        // The handler captures this row's point and text view; rebinding a
                        // recycled row replaces it with one for the new point.
                        minusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    adjustModValue(point, modValue, false);
                                } catch (JSONException ignored) {
                                }
                            }
                        });

                        plusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    adjustModValue(point, modValue, true);
                                } catch (JSONException ignored) {
                                }
                            }
                        });
                    } else {
                        minusButton.setVisibility(View.GONE);
                        plusButton.setVisibility(View.GONE);
                        minusButton.setOnClickListener(null);
                        plusButton.setOnClickListener(null);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * View type 0 inflates the header layout; any other type inflates the point row layout.
         */
        @Override
        public ModDefenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_settings_mod_defense_header, parent, false);
                return new ModDefenseViewHolder(v, viewType);
            }

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_settings_mod_defense_item, parent, false);
            return new ModDefenseViewHolder(v, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }

            return 1;
        }

        @Override
        public int getItemCount() {
            // One more than the number of points, for the header row.
            return draftDefenseCurve.length() + 1;
        }

        /**
         * Keeps no view references; binding looks the views up every time.
         */
        public class ModDefenseViewHolder extends RecyclerView.ViewHolder {
            public ModDefenseViewHolder(View itemView, int viewType) {
                super(itemView);
            }
        }
    }
}
