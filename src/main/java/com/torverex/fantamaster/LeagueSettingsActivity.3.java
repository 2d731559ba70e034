package com.torverex.fantamaster;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import geo.Province;
import picker.StringPickerDialog;
import toast.ToastUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for creating a league or editing an existing one. Editing needs the admin email, and
 * deleting needs the super-admin email. Values chosen in StringPickerDialog come back through
 * onClick(String).
 */
public class LeagueSettingsActivity extends MyBaseActivity implements StringPickerDialog.PickerListener {

    private static String leagueName;
    private static JSONObject leagueData;

    // Button that receives the value chosen in the picker dialog
    private Button confirmButton;

    private JSONArray modDefenseValues;
    private JSONArray draftDefenseCurve;

    private List<Province> provinces = new ArrayList<>();
    private Province selectedProvince = null;

    private int currentValue = 0;

    private int maxAgeProgress = 100;
    private int ageProgress = 100;

    /**
     * Spinner adapter that gives drop-down rows the app font, colour and an 18dip size.
     */
    private class SpinnerAdapter<T> extends ArrayAdapter<T> {

        public SpinnerAdapter(Context context, int textViewResourceId, List<T> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows are built with getView, so they use the same item layout as the
            // closed spinner and are then restyled. If styling fails, the row keeps its default
            // look.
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
     * Turns ageProgress into its label. Any int has a label: below 20 is "< 18", and 80 and up is
     * "Qualsiasi". Normally only the snapped values 0, 25, 50, 75 and 100 reach it.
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
     * Sets the slider from a stored age option. "18" maps to 0, "25" to 25, "35" to 50 and "50" to
     * 75. An empty or unrecognised value maps to 100. A null value changes nothing. Matching
     * ignores case.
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
            ageSeekBar.setProgress(ageProgress);
            updateAgeLabel(ageLabel);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the picked text into the Button that opened the picker last. Every opener must set
     * confirmButton before showing the dialog, or the value lands on the previously tapped Button.
     * Before any picker has opened, the value is dropped.
     */
    @Override
    public void onClick(String value) {
        if (confirmButton != null) {
            confirmButton.setText(value);
        }
    }

    /**
     * Order matters. The layout and league data come first, then the tabs, then the provinces
     * before the spinner, then the stored values, and the listeners last, based on the user's
     * role.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_settings);

        // leagueName is static, so a launch without a "type" extra reuses the value from an
        // earlier launch. It finishes only if no launch has ever set it.
        String type = getIntent().getStringExtra("type");
        if (type != null) leagueName = type;

        if (leagueName == null) {
            finish();
            return;
        }

        // "existing" (any case) edits MyApplication.currentLeague. Any other type starts a new
        // league. From here on, a null leagueData is the only sign of the new-league case.
        if (leagueName.equalsIgnoreCase("existing")) {
            leagueData = MyApplication.currentLeague;
            if (leagueData == null) {
                finish();
                return;
            }
        } else {
            // Clears the static league data kept from an earlier edit, so a new league does not
            // inherit it.
            leagueData = null;
        }
        applyFonts((LinearLayout)findViewById(R.id.leagueSettingsLayout));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        tabLayout.addTab(tabLayout.newTab().setText("Generali"));
        tabLayout.addTab(tabLayout.newTab().setText("Partecipazione"));
        tabLayout.addTab(tabLayout.newTab().setText("Bonus/Malus"));
        tabLayout.addTab(tabLayout.newTab().setText("Panchina"));
        tabLayout.addTab(tabLayout.newTab().setText("Fasce Gol"));
        tabLayout.addTab(tabLayout.newTab().setText("Mercato"));
        // Show delete tab only if current user is the super-admin
        if (leagueData != null) {
            // The "Elimina Lega" tab is added only when the super-admin email matches, ignoring
            // case. A new league never gets it.
            String sae = leagueData.optString("super_admin_email", "");
            if (sae.equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                tabLayout.addTab(tabLayout.newTab().setText("Elimina Lega"));
            }
        }

        TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                View generalLayout = findViewById(R.id.generalLayout);
                View participantsLayout = findViewById(R.id.participantsLayout);
                View bonusMalusLayout = findViewById(R.id.bonusMalusLayout);
                View benchLayout = findViewById(R.id.benchLayout);
                View goalThresholdLayout = findViewById(R.id.goalThresholdLayout);
                View transfersLayout = findViewById(R.id.transfersLayout);
                View deleteLeagueLayout = findViewById(R.id.deleteLeagueLayout);

                // Shows exactly one of the seven layouts and hides the rest. Case 6 is the delete
                // layout, which is added as the seventh tab only for the super-admin.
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

        tabLayout.getTabAt(0).select();

        // Must run before the spinner list is built below, which reads provinces only once.
        loadProvinces();

        // From here to the end of onCreate, leagueName means this EditText and hides the static
        // String field of the same name.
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

        // The approval listener is attached only further down, so this setChecked does not reach
        // setPasswordEnabled. The next line syncs the password field by hand.
        approval.setChecked(requiresApproval());
        setPasswordEnabled(approval.isChecked());

        List<String> provincesList = new ArrayList<>();
        // provincesList is built in the same order as provinces. The spinner position is used
        // directly as an index into provinces, so the two lists must keep the same order.
        for (Province province1 : provinces) {
            provincesList.add(province1.getName());
        }
        SpinnerAdapter<String> spinnerArrayAdapter = new SpinnerAdapter<>(this, android.R.layout.simple_spinner_item, provincesList);
        province.setAdapter(spinnerArrayAdapter);
        province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected view can be null. In that case only the styling is skipped, and the
                // province is still recorded.
                if (view != null) {
                    TextView selectedText = (TextView) view;
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    selectedText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    selectedText.setTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, R.color.darkfmblue));
                }
                // A position outside provinces is ignored and leaves the earlier selection in
                // place.
                try {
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
        // Default for a new league. The label and the bar are set directly because the seek bar
        // listener is not attached until below, so setProgress here fires no callback.
        ageRange.setText("Qualsiasi");
        ageSeekBar.setMax(maxAgeProgress);
        ageSeekBar.setProgress(maxAgeProgress);

        SeekBar.OnSeekBarChangeListener ageSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Snaps the raw progress to one of five values: 0, 25, 50, 75 or 100. For example,
                // dragging to 47 stores 50 ("25-35") and dragging to 85 stores 100. Each snapped
                // value falls back into its own range, so the setProgress on release calls this
                // again without moving it further.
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
                // On release the thumb jumps to the snapped value. For example, a drag ending at
                // 47 leaves the bar at 50.
                try {
                    seekBar.setProgress(ageProgress);
                    updateAgeLabel(ageRange);
                } catch (Exception ignored) {
                }
            }
        };
        // The listener is attached after the default progress is set, so only later changes are
        // snapped.
        ageSeekBar.setOnSeekBarChangeListener(ageSeekBarListener);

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

        View.OnClickListener infoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = null;
                int id = v.getId();

                // Maps each info button to its help page. info4 and info6 open the same page, as
                // do info25 and info26. An id not listed leaves url null, and nothing opens.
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

                // Any failure while building the sheet shows the same toast as a page load error.
                if (url != null) {
                    try {
                        BottomSheetLayout bsl = findViewById(R.id.bottomsheet);
                        bsl.showWithSheetView(LayoutInflater.from(LeagueSettingsActivity.this).inflate(R.layout.bottom_sheet_webview, bsl, false));
                        final WebView webView = bsl.getSheetView().findViewById(R.id.webView);
                        webView.setWebChromeClient(new WebChromeClient() {
                        });
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setDomStorageEnabled(true);
                        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                // The error callback can arrive after the activity has gone, so
                                // the toast is shown only while it is alive.
                                if (!LeagueSettingsActivity.this.isDestroyed()) {
                                    ToastUtils.error(LeagueSettingsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // Set a custom User-Agent to identify requests from the app
                        try {
                            // The suffix is added to the default agent rather than replacing it,
                            // so the page still sees the normal browser string. If this step
                            // fails, the page loads with the default agent.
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

                        final ImageButton closeGuide = bsl.getSheetView().findViewById(R.id.closeGuide);
                        closeGuide.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The WebView is stopped, detached from its clients and destroyed
                                // before the sheet closes, so no late callback reaches the
                                // activity.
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
                        ToastUtils.error(LeagueSettingsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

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

        if (leagueData != null) {
            try {
                // Each getString on an absent key throws. The catch below then skips every later
                // field in this block, including the delete button wiring. The optString and has()
                // checks are the keys allowed to be missing.
                JSONObject options = leagueData.getJSONObject("options");
                golValue.setText(options.getString("goal"));
                // A role-specific value falls back to the general "goal" value when the league has
                // none. For example, with no "goalgk", the goalkeeper button shows the same number
                // as golValue. Assist and penalty follow the same rule.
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
                // Same fallback as the lines above, done by choosing the key instead of the value.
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
                autogolPortiereValue.setText(options.has("goalkeeper_owngoal") ? options.getString("goalkeeper_owngoal") : "NO");
                nogolValue.setText(options.getString("nogoal"));
                wingolValue.setText(options.getString("wingoal"));
                drawgolValue.setText(options.getString("drawgoal"));
                homeBonusValue.setText(options.getString("home"));
                homeBonusCupValue.setChecked(options.optString("home_bonus_cup", "YES").equalsIgnoreCase("YES"));

                // The stored sources are a comma-separated list. contains() needs exact,
                // case-sensitive names, so a space after a comma means the name is not found.
                List<String> items = Arrays.asList(options.getString("sources").split(","));
                milano.setChecked(items.contains("gazzetta"));
                napoli.setChecked(items.contains("fantagazzetta"));
                roma.setChecked(items.contains("corriere"));
                social.setChecked(items.contains("social"));
                // If none of the four known names is present, the first source is switched on, so
                // at least one source always shows as selected.
                if (!items.contains("gazzetta") && !items.contains("fantagazzetta")
                        && !items.contains("corriere") && !items.contains("social")) {
                    milano.setChecked(true);
                }

                // Only the one value tested here selects assistFM. A missing key or any other
                // value selects assistClassic. The two switches are always left opposite each
                // other.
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
                    try {
                        // The option holds a JSON array encoded as a string, hence the second
                        // parse. A bad string leaves modDefenseValues unchanged.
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
                leagueName.setText(leagueData.optString("name", "").trim());
                description.setText(options.optString("description", ""));
                startDay.setText(String.valueOf(leagueData.getInt("start_day")));
                // The spinner row is matched by province code, ignoring case. If no province is
                // found for the code, or the code is empty, the first row is selected.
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

                String ageValue = options.optString("age", "");
                // Runs after the seek bar listener is attached, so the setProgress inside also
                // goes through onProgressChanged. Values of 0, 25, 50, 75 and 100 pass through it
                // unchanged.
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
                // An absent key counts as YES here and for change_formation, unlike most flags in
                // this block, which are off when absent.
                usePreviousLineup.setChecked(!options.has("previous_day_lineup") || options.getString("previous_day_lineup").equalsIgnoreCase("YES"));
                // Every fallback text in this block is also an entry of the matching picker list
                // below. A default therefore looks the same as a value picked by hand.
                lineupSubmissionDeadline.setText(options.has("lineup_submission") ? options.getString("lineup_submission") : "30 MINUTI");
                drawThresholdValue.setText(options.has("draw_threshold") ? options.getString("draw_threshold") : "NESSUNA");
                enableThreshold1Value.setText(options.has("enable_threshold_1") ? options.getString("enable_threshold_1") : "SI");
                enableThreshold2Value.setText(options.has("enable_threshold_2") ? options.getString("enable_threshold_2") : "SI");
                backupMarkValue.setText(options.has("backup_mark") ? options.getString("backup_mark") : "0");
                cambiaModulo.setChecked(!options.has("change_formation") || options.getString("change_formation").equalsIgnoreCase("YES"));
                captainBonusValue.setText(options.has("mod_captain") ? options.getString("mod_captain") : "NO");
                captainMalusValue.setText(options.has("captain_malus") ? options.getString("captain_malus") : "NO");
                captainMinValue.setText(options.has("captain_min") ? options.getString("captain_min") : "6");
                captainMaxValue.setText(options.has("captain_max") ? options.getString("captain_max") : "5");

                isMarketOpenValue.setChecked(options.has("is_market_open") && options.getString("is_market_open").equalsIgnoreCase("YES"));
                marketModeValue.setText(options.has("market_mode") ? options.getString("market_mode") : "ASTA");
                defaultBudgetValue.setText(options.optString("default_budget", "0"));

                // bid_expiration is stored in minutes
                String bidExpiration;
                if (options.has("bid_expiration")) {
                    // The stored value is in minutes and is shown in the largest unit among the
                    // bid picker entries. For example, 30 shows "30 MINUTI", 60 shows "1 ORA", 720
                    // shows "12 ORE", and 1440 or more shows "1 GIORNO". Hours use integer
                    // division.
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
                leagueBidExpirationValue.setText(options.has("league_bids_end") ? options.getString("league_bids_end") : "-");
                bidMinimumValue.setText(options.optString("bid_minimum", "1"));
                // The percentage is stored as a bare number and shown with a "%" suffix. For
                // example, "30" shows "30%".
                freePercentageValue.setText(options.has("free_percentage") ? options.getString("free_percentage") + "%" : "100%");
                freeValueValue.setText(options.has("free_value") ? options.getString("free_value") : "COSTO");
                exchangeOpenValue.setChecked(options.has("exchange_open") && options.getString("exchange_open").equalsIgnoreCase("YES"));
                // These optString defaults decide each switch when the key is absent: "YES" means
                // on, "NO" means off.
                isMarketLiveValue.setChecked(options.optString("is_market_live", "YES").equalsIgnoreCase("YES"));
                countTransferredValue.setChecked(options.optString("count_transferred", "YES").equalsIgnoreCase("YES"));
                hideBidsValue.setChecked(options.optString("hide_bids", "NO").equalsIgnoreCase("YES"));
                bidEndExpirationValue.setChecked(options.optString("bid_end", "YES").equalsIgnoreCase("YES"));
                leagueBidRoleLimitValue.setChecked(options.optString("bid_role_limit", "NO").equalsIgnoreCase("YES"));
                leagueBidBudgetLimitValue.setChecked(options.optString("bid_budget_limit", "NO").equalsIgnoreCase("YES"));
                leagueBidOpenEqualValue.setChecked(options.optString("bid_open_equal", "YES").equalsIgnoreCase("YES"));
                leagueBidDeleteValue.setChecked(options.optString("bid_allow_delete", "YES").equalsIgnoreCase("YES"));
                enableLiveSubs.setChecked(options.has("live_subs_enabled") && options.getString("live_subs_enabled").equalsIgnoreCase("YES"));
                maxLiveSubs.setText(options.has("live_subs_max") ? options.getString("live_subs_max") : "3");
                enableSwap.setChecked(options.has("swap_enabled") && options.getString("swap_enabled").equalsIgnoreCase("YES"));
                maxSwap.setText(options.has("swap_max") ? options.getString("swap_max") : "3");
                hideLineups.setChecked(options.has("hide_lineups") && options.getString("hide_lineups").equalsIgnoreCase("YES"));
                hideTeams.setChecked(options.has("hide_teams") && options.getString("hide_teams").equalsIgnoreCase("YES"));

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
                // Deleting checks super_admin_email, while editing rights below check admin_email.
                // An admin who is not the super-admin can edit settings, but the delete button
                // stays disabled.
                if (leagueData.optString("super_admin_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    deleteLeagueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
                                            final Dialog progressDialog = LoadingDialog.show(LeagueSettingsActivity.this,
                                                    "Lega", "Eliminazione Lega in corso...", true, false);
                                            try {
                                                // If the league has no "id", getLong throws before
                                                // any request is sent. The catch below then closes
                                                // the progress dialog.
                                                ApiClient.deleteLeague(leagueData.getLong("id"), new JsonHttpResponseHandler() {
                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                                                        progressDialog.dismiss();
                                                        // The response may be null or lack "error_message".
                                                        // Either case lands in the catch and shows the
                                                        // generic message.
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
                                                        Intent intent = new Intent(LeagueSettingsActivity.this, MainActivity.class);
                                                        // With CLEAR_TOP, an existing MainActivity in the
                                                        // task is reused and the activities above it,
                                                        // including this one, are removed.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(intent);
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                progressDialog.dismiss();
                                                Log.e("CreateLeague", "Error: " + e.getMessage());
                                            }
                                        }
                                    }).create();
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    try {
                                        // The buttons are coloured in onShow because AlertDialog
                                        // creates them only when it is shown. getButton returns
                                        // null for a button the dialog does not have.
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
                Log.e("LeagueSettings", leagueData.toString());
                ToastUtils.error(this, "Errore durante il caricamento delle informazioni", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A new league starts on the day after the current one, capped at 38. For example, 37
            // gives 38, and 38 also gives 38.
            startDay.setText(String.valueOf(Math.min(38, SeasonCalendar.getCurrentDay(2025) + 1)));
        }

        try {
            if (leagueData != null) {
                // An "open" value of 0 means a private league. The fourteen public-league views
                // toggled here are the same set the publicLeague listener toggles below, so both
                // lists must stay in step.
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
                    // openleague_target is read with getString, so a public league without it
                    // throws. The catch then skips the admin checks and password setup that
                    // follow.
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
                // Non-admins get the public-league controls disabled here. They also get no
                // listeners, because those are attached only in the admin branch below.
                if (!leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    publicLeague.setEnabled(false);
                    approval.setEnabled(false);
                    minus.setEnabled(false);
                    plus.setEnabled(false);
                    description.setEnabled(false);
                    province.setEnabled(false);
                    ageSeekBar.setEnabled(false);
                }
                // The password is loaded for everyone. The input type set just below masks it for
                // non-admins.
                password.setText(leagueData.getJSONObject("options").has("password")
                        ? leagueData.getJSONObject("options").getString("password") : "");
            }

            // Only the league admin sees the password in clear text
            if (leagueData != null && !leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                password.setEnabled(false);
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                // A new league also gets the editable clear-text field, since leagueData is null.
                password.setEnabled(true);
                password.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // The listeners for the public toggle, approval and participant count are attached
            // only for the admin or for a new league.
            if (leagueData == null || leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                publicLeague.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
                // Attached only for the admin or for a new league. Other users get the approval
                // state and password field exactly as they were synced above.
                approval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setPasswordEnabled(isChecked);
                    }
                });
                minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Expects the label to hold a plain integer. Any other text makes
                        // Integer.valueOf throw.
                        int intValue = Integer.valueOf(numberParticipants.getText().toString());
                        // Steps by 2 and stops at 4. Starting from an even count, the value stays
                        // even within 4 to 100, for example 6, then 4, and no lower.
                        if (intValue > 4) {
                            intValue -= 2;
                            numberParticipants.setText(String.format("%d", intValue));
                        }
                    }
                });
                plus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int intValue = Integer.valueOf(numberParticipants.getText().toString());
                        // Steps by 2 and stops once 100 is reached from below. For example, 98
                        // goes to 100, and then no further.
                        if (intValue < 100) {
                            intValue += 2;
                            numberParticipants.setText(String.format("%d", intValue));
                        }
                    }
                });
            }
        } catch (JSONException ignored) {
        }

        // Attached for every user, so non-admins can still open the defence values. Their button
        // reads "VISUALIZZA".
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
            // Non-admins get switches disabled and no picker listeners, so their value buttons
            // show settings but open nothing.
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
                // Every picker below is wired only for the admin or a new league. Each opener sets
                // confirmButton to the tapped Button before showing the dialog.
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
                autogolPortiereValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        // "NO" followed by the malus steps from -0 to -5 in half points
                        String[] values = new String[12];
                        values[0] = "NO";
                        // Produces 11 entries after "NO": -0, -0.5, -1, -1.5, up to -5. Even i
                        // gives a whole number printed with %d, so whole steps read "-1" rather
                        // than "-1.0". (int)(i * 0.5) is exact for even i.
                        for (int i = 0; i < 11; i++) {
                            if (i % 2 == 0) {
                                values[i + 1] = String.format("-%d", Integer.valueOf((int) (i * 0.5)));
                            } else {
                                // Locales with a decimal comma would print "-0,5". The replace
                                // keeps the dot form used by the other picker lists.
                                values[i + 1] = String.format("-%.1f", Double.valueOf((float) i * 0.5)).replace(',', '.');
                            }
                        }
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values), values);
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
                // Even the admin cannot change the playmaker setting of an existing league. It can
                // only be chosen when a league is created.
                if (leagueData != null) {
                    playmakerSwitch.setEnabled(false);
                }
                SourceCheckListener sourceCheckListener = new SourceCheckListener();
                milano.setOnCheckedChangeListener(sourceCheckListener);
                napoli.setOnCheckedChangeListener(sourceCheckListener);
                roma.setOnCheckedChangeListener(sourceCheckListener);
                social.setOnCheckedChangeListener(sourceCheckListener);

                // The two assist sources exclude each other
                CompoundButton.OnCheckedChangeListener assistSourceListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The other switch's listener is removed while it is changed and then put
                        // back. This stops each setChecked from firing the listener again in a
                        // loop. The result is that the two switches always hold opposite states,
                        // so turning one off turns the other on.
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

                // Offers 0 to 11 players for each role in the line-up.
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
                        // 0.5 is exact in binary, so the loop reaches exactly 120.0 and includes
                        // it. That gives 121 entries: 60.0, 60.5, up to 120.0.
                        for (double threshold = 60.0; threshold <= 120.0; threshold += 0.5) {
                            values.add(String.format("%.01f", Double.valueOf(threshold)));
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
                startDay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmButton = (Button) view;
                        StringPickerDialog pickerDialog = new StringPickerDialog();
                        Bundle bundle = new Bundle();
                        List<String> values = new ArrayList<>();
                        // Lists the days after the current one, up to 38. For example, a current
                        // day of 35 gives 36, 37 and 38.
                        for (int day = SeasonCalendar.getCurrentDay(2025) + 1; day <= 38; day++) {
                            values.add(String.format("%d", Integer.valueOf(day)));
                        }
                        // Once the current day is 38 or later the loop adds nothing, so "38" is
                        // the only choice.
                        if (values.size() == 0) {
                            values.add("38");
                        }
                        bundle.putStringArray(getString(R.string.string_picker_dialog_values),
                                values.toArray(new String[values.size()]));
                        pickerDialog.setArguments(bundle);
                        pickerDialog.show(getSupportFragmentManager(), "CreateLeague");
                    }
                });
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
                defaultBudgetValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showBudgetDialog();
                    }
                });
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
                            // A new league has no leagueData. The resulting exception falls into
                            // the catch below, so the picker starts at the current time. A "-", an
                            // absent value or an unparsable date does the same.
                            if (leagueData.getJSONObject("options").has("league_bids_end")
                                    && !leagueData.getJSONObject("options").getString("league_bids_end").equalsIgnoreCase("-")) {
                                Date date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY)
                                        .parse(leagueData.getJSONObject("options").getString("league_bids_end"));
                                calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
                                calendar.setTime(date);
                            } else {
                                calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
                            }
                        } catch (Exception e) {
                            calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
                        }
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        final int minute = calendar.get(Calendar.MINUTE);
                        final DatePickerDialog datePickerDialog = new DatePickerDialog(LeagueSettingsActivity.this,
                                R.style.MyDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                                final TimePickerDialog timePickerDialog = new TimePickerDialog(LeagueSettingsActivity.this,
                                        R.style.MyDatePickerStyle, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                        Calendar selected = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
                                        selected.set(Calendar.YEAR, selectedYear);
                                        selected.set(Calendar.MONTH, selectedMonth);
                                        selected.set(Calendar.DAY_OF_MONTH, selectedDay);
                                        selected.set(Calendar.HOUR_OF_DAY, selectedHour);
                                        // minutes rounded down to a multiple of 5
                                        selected.set(Calendar.MINUTE, selectedMinute - selectedMinute % 5);
                                        DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
                                        leagueBidExpirationValue.setText(format.format(selected.getTime()));
                                    }
                                }, hour, minute, true);
                                // The colours are set in onShow because the dialog buttons do not
                                // exist before it is shown.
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

                // Offers a squad limit of 1 to 15 players per role. The defaults loaded above (3,
                // 8, 8, 4 and 6) are all in this range.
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
            Log.e("CreateLeague", "Error: " + e.getMessage());
        }

        AnalyticsHelper.noop();
        // Reached even after the JSON errors above, because each one is caught. A null leagueData
        // reports the new-league screen.
        AnalyticsHelper.logEvent(leagueData != null ? "LeagueSettings" : "LeagueNew");
    }
}
