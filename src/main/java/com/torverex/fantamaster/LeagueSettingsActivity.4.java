package com.torverex.fantamaster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import picker.StringPickerDialog;
import geo.Province;

public class LeagueSettingsActivity extends MyBaseActivity  implements StringPickerDialog.PickerListener {
    /**
     * Because this is static, it survives activity recreation and is shared by every instance.
     */
    private static boolean leagueLoaded = false;

    private Province selectedProvince = null;

    private int maxAgeProgress = 100;
    private int defaultPoints = 20;
    /**
     * A null value means a new league is being created. A non-null value is an existing league
     * being edited, and admin checks apply to it.
     */
    private static JSONObject leagueData;
    private Button confirmButton;

    /**
     * Entries are {t, v} pairs in ascending t order. This must be non-null before the adapter is
     * attached, because getItemCount reads its length.
     */
    private JSONArray draftDefenseCurve;



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_league, menu);

        try {
            // The create/update item is shown for a new league or for the league's admin. A
            // missing admin_email falls into the catch and hides it.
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
            try {
                final BottomSheetLayout bottomSheet = findViewById(R.id.bottomsheet);
                LayoutInflater inflater = LayoutInflater.from(this);
                View sheetView = inflater.inflate(R.layout.bottom_sheet_webview, bottomSheet, false);
                bottomSheet.showWithSheetView(sheetView);

                final WebView webView = bottomSheet.getSheetView().findViewById(R.id.webView);
                webView.setWebChromeClient(new WebChromeClient() {
                });
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // This skips the toast once the activity has been destroyed.
                        if (!isDestroyed()) {
                            toast.ToastUtils.error(LeagueSettingsActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                try {
                    String ua = webView.getSettings().getUserAgentString();
                    String newUa;
                    // When the platform user agent is null, only the app tag is sent.
                    if (ua != null) {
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
                ibClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The WebView is stopped, detached from its clients and destroyed before
                        // the sheet closes, so no callback reaches the activity afterwards.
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

        if (item.getItemId() == R.id.action_create) {
            final EditText leagueName = findViewById(R.id.leagueName);
            // A blank or whitespace-only league name stops both the create and the update flows.
            if (leagueName.getText() == null || leagueName.getText().toString().trim().length() == 0) {
                toast.ToastUtils.info(LeagueSettingsActivity.this, "Il nome della Lega non puo' essere vuoto", Toast.LENGTH_SHORT).show();
                return true;
            }

            // Creating a league first asks for the user's team name and passes it to saveLeague.
            // Updating passes null.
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
                        // The dialog is dismissed before validation, so an empty team name closes
                        // it and the user has to start again.
                        dialog.dismiss();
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
                // Button colors are set in onShow because getButton returns null before the dialog
                // is shown.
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
                                saveLeague(null);
                            }
                        })
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        try {
                            TextView positiveButton = (TextView) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            TextView negativeButton = (TextView) dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            TextView neutralButton = (TextView) dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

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

    private class SpinnerAdapter<T> extends ArrayAdapter<T> {
        public SpinnerAdapter(Context context, int resource, List<T> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows reuse the closed-spinner view and are then restyled, so both look the
            // same.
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

    private class ValuePickerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            // This keeps the button that opened the picker, so the picked value can be applied to
            // it.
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
            // This builds 11 choices from 0 to 5 in steps of 0.5: even indices print as integers
            // and odd ones with one decimal, for example "+0", "+0.5", "+1", ... "+5".
            String[] values = new String[11];
            for (int i = 0; i < 11; i++) {
                if (i % 2 == 0) {
                    values[i] = String.format("%s%d", prefix, (int) ((float) i * 0.5));
                } else {
                    // The comma replacement keeps a dot decimal separator in locales that format
                    // with a comma.
                    values[i] = String.format("%s%.1f", prefix, ((float) i * 0.5)).replace(',', '.');
                }
            }
            bundle.putStringArray(getString(R.string.string_picker_dialog_values), values);
            picker.setArguments(bundle);
            picker.show(getSupportFragmentManager(), "CreateLeague");
        }
    }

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

            // Only the four source switches are counted, even if this listener is attached to
            // other buttons.
            if (arg0.getId() == R.id.milano || arg0.getId() == R.id.roma
                    || arg0.getId() == R.id.napoli || arg0.getId() == R.id.social) {

                // leagueLoaded is static, so this multi-source notice appears once per process,
                // not once per screen.
                if (numSourcesEnabled >= 2 && !leagueLoaded) {
                    leagueLoaded = true;
                    toast.ToastUtils.info(LeagueSettingsActivity.this, "Selezionando più fonti voti il voto finale verrà calcolato come la media dei voti di ciascuna fonte", Toast.LENGTH_LONG).show();
                } else if (numSourcesEnabled == 0) {
                    // Turning the last source back on keeps at least one source active. The nested
                    // callback then counts 1 and does nothing.
                    arg0.setChecked(true);
                    toast.ToastUtils.info(LeagueSettingsActivity.this, "E' necessario selezionare almeno una fonte voti", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private class DefenseOptionsAdapter extends RecyclerView.Adapter<DefenseOptionsAdapter.ModDefenseViewHolder> {

        /**
         * Whole numbers print without decimals. Other values keep one or two decimals, based on
         * their string form, for example 7.5 -> "7.5" and 6.25 -> "6.25". Commas from the locale
         * are turned into dots.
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
         * Positive values get an explicit "+", and negative ones keep the "-" from formatting. For
         * example 3 -> "+3", 1.5 -> "+1.5", -0.5 -> "-0.5".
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

        private void adjustModValue(JSONObject point, TextView modValue, boolean increase) throws JSONException {
            // This changes the JSON object inside draftDefenseCurve, so the edit stays in the
            // curve without rebinding. Each step is 0.5 in either direction, with no upper or
            // lower bound.
            double currentValue = point.getDouble("v");
            double newValue = currentValue + (increase ? 0.5 : -0.5);
            point.put("v", newValue);
            modValue.setText(formatSigned(newValue));
            // Zero is shown in grey, positive values in green and negative ones in red, matching
            // the colors used at bind time.
            modValue.setTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, newValue == 0 ? R.color.bluegrey : (newValue > 0 ? R.color.emeraldgreen : R.color.red)));
        }

        @Override
        public void onBindViewHolder(ModDefenseViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            View v = holder.itemView;

            if (viewType == 0) {
                TextView header = v.findViewById(R.id.header);
                Button modDefenseClassicButton = v.findViewById(R.id.modDefenseClassicButton);

                header.setText("Media Voto e Bonus/Malus");

                // A curve of 12 or more entries is treated as the custom table (13 entries) and a
                // shorter one as the Gazzetta table (8 entries). The label names the current
                // curve, and a click swaps it for the other one.
                modDefenseClassicButton.setText(draftDefenseCurve.length() >= 12 ? "Fasce Mod. Personalizzato" : "Fasce Mod. Gazzetta");
                // Editing is open while creating a league (leagueData null) and otherwise only for
                // the admin. Emails are trimmed and compared case-insensitively.
                if (leagueData != null && !leagueData.optString("admin_email").trim().equalsIgnoreCase(SessionManager.getInstance().getEmail().trim())) {
                    modDefenseClassicButton.setOnClickListener(null);
                } else {
                    modDefenseClassicButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (draftDefenseCurve.length() >= 12) {
                                    // Replacing the whole array and calling notifyDataSetChanged
                                    // rebinds every row, so +/- edits made to the previous curve
                                    // are discarded. Each entry's "v" applies up to its threshold
                                    // "t", and the final t of 100 catches every higher average.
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

                // Row 0 is the header, so curve entry i is shown at adapter position i + 1.
                int index = position - 1;
                try {
                    final JSONObject point = draftDefenseCurve.getJSONObject(index);
                    double currentThreshold = point.getDouble("t");
                    double currentValue = point.getDouble("v");

                    modValue.setText(formatSigned(currentValue));
                    modValue.setTextColor(ContextCompat.getColor(LeagueSettingsActivity.this, currentValue == 0 ? R.color.bluegrey : (currentValue > 0 ? R.color.emeraldgreen : R.color.red)));

                    if (index == 0) {
                        modLabel.setText("< 5");
                    } else if (index == draftDefenseCurve.length() - 1) {
                        JSONObject prevPoint = draftDefenseCurve.getJSONObject(draftDefenseCurve.length() - 2);
                        double prevThreshold = prevPoint.getDouble("t");
                        // A previous threshold that is not a multiple of 0.05 is read as one
                        // hundredth past a boundary, so the top band is labelled "> t-0.01".
                        // Otherwise it is labelled ">= t". For example, a previous threshold of
                        // 7.5 gives 750 % 5 == 0 and the label ">= 7.5".
                        if (100 * prevThreshold % 5 != 0) {
                            modLabel.setText(String.format("> %s", formatValue(prevThreshold - 0.01)));
                        } else {
                            modLabel.setText(String.format(">= %s", formatValue(prevThreshold)));
                        }
                    } else {
                        JSONObject prevPoint = draftDefenseCurve.getJSONObject(index - 1);
                        double prevThreshold = prevPoint.getDouble("t");
                        // A gap of about one hundredth, such as 6 then 6.01, makes the band hold a
                        // single value, so it is labelled "= t-0.01". The 0.011 limit absorbs the
                        // floating-point error in a 0.01 difference.
                        if (currentThreshold - prevThreshold <= 0.011) {
                            modLabel.setText(String.format("= %s", formatValue(currentThreshold - 0.01)));
                        } else if (100 * currentThreshold % 5 != 0) {
                            modLabel.setText(String.format("<= %s", formatValue(currentThreshold - 0.01)));
                        } else {
                            modLabel.setText(String.format("< %s", formatValue(currentThreshold)));
                        }
                    }

                    // If admin_email is missing, getString throws, and the catch below skips the
                    // button setup for this row.
                    if (leagueData == null || leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                        minusButton.setVisibility(View.VISIBLE);
                        plusButton.setVisibility(View.VISIBLE);
                        // Listeners are set again on every bind because rows are recycled, and
                        // each click must act on the entry bound at that moment.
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
                        // Clearing the listeners keeps a recycled row that was bound for an admin
                        // from staying editable.
                        minusButton.setVisibility(View.GONE);
                        plusButton.setVisibility(View.GONE);
                        minusButton.setOnClickListener(null);
                        plusButton.setOnClickListener(null);
                    }
                } catch (Exception ignored) {
                }
            }
        }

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
            // Only position 0 is the header type, and every other position is a curve entry.
            if (position == 0) {
                return 0;
            }

            return 1;
        }

        @Override
        public int getItemCount() {
            // The extra 1 is for the header row.
            return draftDefenseCurve.length() + 1;
        }

        public class ModDefenseViewHolder extends RecyclerView.ViewHolder {
            public ModDefenseViewHolder(View itemView, int viewType) {
                super(itemView);
            }
        }
    }
}
