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

public class LeagueSettingsActivity extends MyBaseActivity implements StringPickerDialog.PickerListener {
    /**
     * These three fields are static, so they are shared by every instance of this activity in the
     * process.
     */
    private static String leagueName;
    private static JSONObject leagueData;
    private static boolean leagueLoaded = false;
    private List<Province> provinces = new ArrayList<>();
    private Province selectedProvince = null;
    private Button confirmButton;
    private JSONArray modDefenseValues;
    private JSONArray draftDefenseCurve;
    private int currentValue = 0;
    private int maxAgeProgress = 100;
    private int defaultPoints = 20;
    private int ageProgress = 100;

    /**
     * Edits go to draftDefenseCurve and reach modDefenseValues only through the save button. A
     * JSONException from reading admin_email is passed to the caller.
     */
    private void showDefenseSheet() throws JSONException {
        // Use modDefenseValues if it exists, if not use the default curve
        if (modDefenseValues != null) {
            // The toString round trip gives the draft its own copy, so edits discarded with cancel
            // never touch modDefenseValues.
            draftDefenseCurve = new JSONArray(modDefenseValues.toString());
        } else {
            draftDefenseCurve = new JSONArray("[{\"t\":5,\"v\":0},{\"t\":5.25,\"v\":0},{\"t\":5.5,\"v\":0},{\"t\":5.75,\"v\":0},{\"t\":6,\"v\":0},{\"t\":6.01,\"v\":0},{\"t\":6.25,\"v\":1},{\"t\":6.5,\"v\":1},{\"t\":6.75,\"v\":3},{\"t\":7,\"v\":3},{\"t\":7.25,\"v\":6},{\"t\":7.5,\"v\":6},{\"t\":100,\"v\":6}]");
        }

        final BottomSheetLayout bottomSheet = findViewById(R.id.bottomsheet);
        bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(620));
        View childView = LayoutInflater.from(this).inflate(R.layout.league_settings_mod_defense, bottomSheet, false);
        bottomSheet.showWithSheetView(childView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView optionsRecycler = childView.findViewById(R.id.optionsRecycler);
        optionsRecycler.setLayoutManager(linearLayoutManager);
        DefenseOptionsAdapter adapter = new DefenseOptionsAdapter();
        optionsRecycler.setAdapter(adapter);

        // Without league data the settings are being created, so they are editable
        boolean isAdmin = leagueData == null || leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail());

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
                    bottomSheet.dismissSheet();
                    if (draftDefenseCurve != null) {
                        // After saving, both fields point to the same array. The next
                        // showDefenseSheet copies it again before editing.
                        modDefenseValues = draftDefenseCurve;
                    }
                }
            });
        } else {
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
        budgetInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        budgetInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        budgetInput.setTextColor(ContextCompat.getColor(this, R.color.darkfmblue));
        budgetInput.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        budgetInput.setHintTextColor(ContextCompat.getColor(this, R.color.bluegrey));
        budgetInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(budgetInput);

        builder.setView(linearLayout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog is dismissed first, so an error toast appears after it closes.
                try {
                    // Empty input, non-digits or values outside int range throw here. The label
                    // then keeps its old value.
                    int budget = Integer.parseInt(budgetInput.getText().toString());
                    budgetValue.setText(String.valueOf(budget));
                } catch (Exception ex) {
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

    private void applyFonts(ViewGroup layout) {
        Typeface bodyFont = MyApplication.getTypeface("AkrobatSemiBold");
        Typeface buttonFont = MyApplication.getTypeface("AkrobatBold");
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            // Nested layouts are handled by recursion. Each level looks up both typefaces again.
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

    private String defenseBonusLabel() {
        String label = "";
        // Negative values also map to "18". Values of 80 and above return an empty label.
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

    private Province findProvinceByCode(String code) {
        Province p = null;
        try {
            // A null or empty code returns null without scanning. Otherwise the first
            // case-insensitive match wins.
            if (code != null) {
                if (!code.isEmpty()) {
                    for (Province province : provinces) {
                        if (province.code.equalsIgnoreCase(code)) {
                            p = province;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return p;
    }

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

    private boolean requiresApproval() {
        boolean v = false;
        try {
            // A null leagueData or a missing "options" object throws here. Both cases end up as
            // false.
            JSONObject options = leagueData.getJSONObject("options");
            if (options != null) {
                if (options.length() != 0) {
                    // A missing key counts as "NO". Only "YES", in any letter case, means approval
                    // is required.
                    v = options.optString("require_approval", "NO").equalsIgnoreCase("YES");
                }
            }
        } catch (Exception ex) {
        }
        return v;
    }

    private void loadProvinces() {
        try {
            // The list is rebuilt from scratch, so calling this again does not duplicate entries.
            provinces = new ArrayList<>();
            provinces.add(Province.anyProvince());
            // The inner catch keeps a failed asset read from skipping the trailing entry. The list
            // then holds only the two fixed entries.
            try {
                InputStream csvStream = getAssets().open("province.csv");
                InputStreamReader csvStreamReader = new InputStreamReader(csvStream);
                BufferedReader csvReader = new BufferedReader(csvStreamReader);
                String line = "";
                while ((line = csvReader.readLine()) != null) {
                    // Lines with fewer than two comma-separated columns are skipped. Extra columns
                    // are ignored.
                    String[] colms = line.split(",");
                    if (colms.length >= 2) {
                        provinces.add(new Province(colms[0], colms[1]));
                    }
                }
            } catch (Exception ex) {
            }
            provinces.add(Province.otherProvince());
        } catch (Exception ex) {
        }
    }
}
