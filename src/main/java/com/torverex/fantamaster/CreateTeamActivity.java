/*
 * Lets the user set up a team's options for a new team or edit an existing one, and saves the
 * choices. onCreate fills the widgets either from a ContentValues passed as "teamInfo" or from
 * layout defaults, then wires the listeners. Picker buttons share the pendingButton field: each
 * click stores its button there, and the picker later writes the chosen string back through
 * onClick(String). updateSaveState runs on name edits and source toggles and turns the single menu
 * item on or off. When that item is pressed, onOptionsItemSelected reads every widget into a new
 * ContentValues and either opens TeamPlayersActivity with it (new team) or writes it through
 * TeamRepository.updateTeam and closes the screen.
 */
package com.torverex.fantamaster;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.ColorEnvelope;
import picker.StringPickerDialog;
import toast.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements StringPickerDialog.PickerListener so that every StringPickerDialog shown from here
 * reports its chosen value back to onClick(String).
 */
public class CreateTeamActivity extends MyBaseActivity implements StringPickerDialog.PickerListener{

    /**
     * Emblem style index, kept in the range 1 to 10 by the prev/next buttons. It is read from
     * "emblemtype" when editing and saved under "logo".
     */
    private int emblemType;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it in updateSaveState checks for
     * null first.
     */
    private MenuItem saveMenuItem;
    /**
     * The button whose text the next picker result replaces. Each picker-opening click sets it
     * before showing the dialog.
     */
    private Button pendingButton;

    /**
     * Static, so once the multiple-sources toast has been shown it is not shown again while the
     * process lives, even in a new instance of this activity.
     */
    private static boolean multipleSourcesWarned =  false;
    /**
     * Static as well: the invalid-name toast appears at most once per process, although the menu
     * item is disabled on every invalid edit.
     */
    private static boolean nameErrorShown = false;
    /**
     * Static mode flag. It decides both the branch taken in onCreate and the menu title and
     * action, so onCreate must set it before the menu is built.
     */
    private static boolean isNewTeam = false;
    /**
     * Static copy of the team being edited. Its "id" is used in onOptionsItemSelected when the
     * changes are saved.
     */
    private static ContentValues teamValues;

    /**
     * Every instance starts on emblem style 1. For an existing team, onCreate replaces this with
     * the stored style.
     */
    public CreateTeamActivity() {
        emblemType = 1;
    }

    // Enables the menu item only with a vote source selected and a valid team name
    private void updateSaveState() {

        // Check that at least one source switch is checked and a team name is set

        Switch milano = (Switch) findViewById(R.id.milano);
        // The three switches are looked up again on each call, not cached, so this works from any
        // listener once the layout has been inflated.
        Switch napoli = (Switch) findViewById(R.id.napoli);
        Switch roma = (Switch) findViewById(R.id.roma);
        // Rule one: at least one source must be on. If none is, the item is disabled and the name
        // is not checked at all.
        if(!milano.isChecked() && !napoli.isChecked() && !roma.isChecked()) {
            if(saveMenuItem != null)
                saveMenuItem.setEnabled(false);
            return;
        }
        TextView teamName = (TextView) findViewById(R.id.teamName);
        String name = teamName.getText().toString();
        // A name made only of whitespace counts as empty. For example, "   " trims to length 0 and
        // keeps the item disabled.
        if(name == null || name.trim().length() == 0 || name.isEmpty()){
            if(saveMenuItem != null)
                saveMenuItem.setEnabled(false);
            return;
        }
        // Matches any character that is not an ASCII letter, a digit or whitespace. "Roma 2"
        // passes, while "Roma!" and "Città" are rejected at '!' and 'à'.
        String specialChars = "[^A-Za-z0-9\\s]";
        Pattern pattern = Pattern.compile(specialChars);
        Matcher matcher = pattern.matcher(name);
        boolean isSpecial = matcher.find();
        if(isSpecial) {
            if(saveMenuItem != null) {
                saveMenuItem.setEnabled(false);
            }
            // The flag is set before the toast is shown, so it is never reset here. Later invalid
            // names disable the item silently.
            if(!nameErrorShown) {
                nameErrorShown = true;
                Toast toast = ToastUtils.error(this, "Il nome della squadra non può contenere spazi o caratteri speciali", Toast.LENGTH_SHORT);
                toast.show();
            }

            return;
        }

        // Reached only when a source is on and the name is non-blank with allowed characters.
        if(saveMenuItem != null){
            saveMenuItem.setEnabled(true);
        }
    }

    /**
     * Walks the view tree depth-first, recursing into each nested ViewGroup, and gives
     * text-bearing leaves the bold typeface from MyApplication.getTypeface("AkrobatBold").
     */
    private void applyBoldTypeface(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View element = container.getChildAt(i);
            if(element instanceof ViewGroup) {
                applyBoldTypeface((ViewGroup)element);
            }
            else if(element instanceof TextView) {
                ((TextView) element).setTypeface(MyApplication.getTypeface("AkrobatBold"));
            }
            else if(element instanceof EditText){
                ((EditText) element).setTypeface(MyApplication.getTypeface("AkrobatBold"));
            }
            else if(element instanceof Button){
                ((Button) element).setTypeface(MyApplication.getTypeface("AkrobatBold"));
            }
        }
    }

    /**
     * Shared by the three source switches. It counts how many are on after each toggle, then
     * re-evaluates the save state.
     */
    private class SourceCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {

            Switch radioButton = (Switch) switchView;
            Switch milano = (Switch) findViewById(R.id.milano);
            Switch napoli = (Switch) findViewById(R.id.napoli);
            Switch roma = (Switch) findViewById(R.id.roma);

            // The count is taken from all three switches, not just the one toggled. Turning on the
            // second source makes it 2 and triggers the one-time notice.
            int enabled = 0;
            if(milano.isChecked())
                enabled++;
            if(napoli.isChecked())
                enabled++;
            if(roma.isChecked())
                enabled++;

            // The flag makes the notice fire only the first time more than one source is on,
            // across the whole process.
            if(enabled > 1 && !multipleSourcesWarned){
                multipleSourcesWarned = true;
                Toast toast = ToastUtils.info(CreateTeamActivity.this, "Selezionando più fonti voti il voto finale " +
                                "verrà calcolato come la media dei voti di ciascuna fonte",
                        Toast.LENGTH_LONG);
                toast.show();
            }

            // Needed because turning off the last source must disable the menu item straight away.
            updateSaveState();
        }
    }

    /**
     * Shared by all the bonus and malus value buttons. It opens a picker of eleven signed steps
     * from 0 to 5 in halves, with the sign taken from the button's current text.
     */
    private class BonusPickerListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Button bonus = (Button) v;
            // Stored so that onClick(String) knows which button to update when the picker returns.
            pendingButton = bonus;
            // Any text not starting with "+" gives the "-" list, so a button showing "-1" or "0"
            // offers negative values.
            String prefix = "+";
            if(!bonus.getText().toString().startsWith(prefix))
                prefix = "-";
            // Show picker
            StringPickerDialog picker = new StringPickerDialog();
            Bundle args = new Bundle();
            // With prefix "+" the array becomes "+0", "+0.5", "+1", "+1.5", …, "+4.5", "+5". Even
            // indices give whole numbers and odd indices give halves.
            String[] values = new String[11];
            for(int i = 0; i < 11; i++){
                // For i = 4 this gives "+2" because (int)(0.5*4) = 2. For i = 3 the else branch
                // formats 1.5 as "+1.5". Replacing ',' with '.' covers locales that print a
                // decimal comma.
                if(i % 2 == 0) values[i] = String.format("%s%d", prefix, (int)(0.5 * i));
                else values[i] = String.format("%s%.1f", prefix, (0.5 * i)).replace(',', '.');
            }
            // The values go under the key taken from R.string.string_picker_dialog_values; the
            // dialog reads them from its arguments.
            args.putStringArray(getString(R.string.string_picker_dialog_values), values);
            picker.setArguments(args);
            picker.show(getSupportFragmentManager(), "CreateTeam");
        }
    }

    /**
     * Shared by both color buttons. The chosen color is stored as the clicked button's background,
     * which updateEmblemPreview then reads back.
     */
    private class ColorPickerListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Captured by the positive-button callback below, so the color goes to whichever of
            // the two buttons opened the dialog.
            Button colorButton = (Button) v;
            ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(CreateTeamActivity.this);
            builder.setTitle("Seleziona Colore");
            builder.setPositiveButton("OK", new ColorEnvelopeListener() {
                @Override
                public void onColorSelected(ColorEnvelope selection, boolean forceOptions) {
                    int color = selection.getColor();
                    // Setting a plain color background keeps it a ColorDrawable.
                    // updateEmblemPreview and the save code both cast it to that type.
                    colorButton.setBackgroundColor(color);

                    // Update the image
                    updateEmblemPreview();
                }
            });

            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Alpha can be chosen here, but on save only the low 24 bits of the color are kept, so
            // the alpha byte is not stored.
            builder.setAlphaSlideBar(true);

            AlertDialog dialog = builder.create();
            // An AlertDialog's buttons only exist once it is shown, so their text colors are set
            // in the show callback rather than right after create().
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    // Any exception while styling the buttons is dropped, so the dialog still
                    // shows with default button colors.
                    try {
                        // Positive button
                        TextView button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (button != null)
                            button.setTextColor(Color.parseColor("#090c65"));

                        // Negative button
                        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (button != null)
                            button.setTextColor(Color.parseColor("#FF0040"));

                        // Neutral
                        button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (button != null)
                            button.setTextColor(Color.parseColor("#090c65"));
                    }
                    catch(Exception e) {}
                }
            });

            dialog.show();
        }
    }

    /**
     * Rebuilds both emblem previews from the current emblemType and the two color buttons. It is
     * called after every color or style change and once at the end of onCreate.
     */
    private void updateEmblemPreview() {
        // Get the selected team type and colors and update the image
        Button color1 = (Button) findViewById(R.id.color1);
        Button color2 = (Button) findViewById(R.id.color2);
        // Both color buttons must have a ColorDrawable background, whether from the layout or from
        // setBackgroundColor, or this cast throws.
        int primaryColor = ((ColorDrawable)color1.getBackground()).getColor();
        int secondaryColor = ((ColorDrawable)color2.getBackground()).getColor();

        ImageView emblemView = (ImageView) findViewById(R.id.teamImage);
        CircleImageView circleEmblemView = (CircleImageView) findViewById(R.id.teamSmallImage);

        // The large image uses the style index and both colors. The small circular logo below uses
        // only the colors.
        MyApplication.setDefaultTeamShirt(emblemView, emblemType, primaryColor, secondaryColor);
        MyApplication.setDefaultTeamLogo(circleEmblemView, primaryColor, secondaryColor);
    }

    /**
     * Picker callback: writes the chosen string onto the button stored by the last picker-opening
     * click. If no picker was opened, it does nothing.
     */
    @Override
    public void onClick(String value) {
        if(pendingButton != null)
            pendingButton.setText(value);
    }

    /**
     * Builds the screen in a fixed order: inflate and style the layout, choose the mode from the
     * intent, fill the widgets, then attach the listeners. Because the listeners come after the
     * fill, loading saved values fires no toggle or text-change callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_team);

        // Only views inside teamSettingsLayout get the bold typeface.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.teamSettingsLayout);
        applyBoldTypeface(layout);

        TextView teamName = (TextView) findViewById(R.id.teamName);
        Button color1 = (Button) findViewById(R.id.color1);
        Button color2 = (Button) findViewById(R.id.color2);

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
        Button nogolValue = (Button) findViewById(R.id.nogolValue);
        Button wingolValue = (Button) findViewById(R.id.wingolValue);
        Button drawgolValue = (Button) findViewById(R.id.drawgolValue);

        Switch milano = (Switch) findViewById(R.id.milano);
        Switch napoli = (Switch) findViewById(R.id.napoli);
        Switch roma = (Switch) findViewById(R.id.roma);

        Switch modifDifesa = (Switch) findViewById(R.id.modDifesa);
        Switch modifDifesaG = (Switch) findViewById(R.id.modDifesaGazzetta);
        Switch modifAttacco = (Switch) findViewById(R.id.modAttacco);

        Button backupMarkup = (Button) findViewById(R.id.votoRiservaUfficio);
        Button lungPanca = (Button) findViewById(R.id.lunghezzaPanchina);
        Button numSostituzioni = (Button) findViewById(R.id.numeroSostituzioni);

        Switch keep = (Switch) findViewById(R.id.rispettaModulo);
        Switch playmaker = (Switch) findViewById(R.id.playmaker);
        Switch mod334 = (Switch) findViewById(R.id.mod334);
        Switch mod424 = (Switch) findViewById(R.id.mod424);
        Switch mod361 = (Switch) findViewById(R.id.mod361);

        // Initialize UI with preloaded information, if present

        final ContentValues extras = getIntent().getParcelableExtra("teamInfo");

        // A "teamInfo" extra always means editing, whatever "newTeam" says. Without it, the mode
        // comes from "newTeam", which defaults to true.
        if(extras != null){
            teamValues = extras;
            isNewTeam = false;
        }
        else
            isNewTeam = getIntent().getBooleanExtra("newTeam", true);

        // Editing changes the screen title. A new team keeps the title given by the activity
        // setup.
        if(!isNewTeam) {
            setTitle("Impostazioni");
        }

        // A new team shows a black and white logo preview at first. The updateEmblemPreview call
        // at the end of onCreate then redraws both previews from the layout's button colors.
        if(isNewTeam){
            // Set initial logo preview
            CircleImageView circleEmblemView = (CircleImageView) findViewById(R.id.teamSmallImage);
            MyApplication.setDefaultTeamLogo(circleEmblemView, Color.BLACK, Color.WHITE);
        } else {

            teamName.setText(teamValues.getAsString("name"));
            // getAsInteger returns an Integer that is unboxed here, so "emblemtype" must be
            // present.
            emblemType = teamValues.getAsInteger("emblemtype");
            int color1Int, color2Int;
            // The stored colors are hex digits without '#', so one is prepended before parsing.
            // For example, "FF0000" becomes "#FF0000".
            color1Int = Color.parseColor("#" + teamValues.getAsString("emblemprimarycolor"));
            color2Int = Color.parseColor("#" + teamValues.getAsString("emblemsecondarycolor"));
            color1.setBackgroundColor(color1Int);
            color2.setBackgroundColor(color2Int);

            updateEmblemPreview();

            // Optional keys fall back to fixed defaults: no backup mark gives "NESSUNA" and no
            // bench length gives "11". "number_replacements" has no fallback.
            backupMarkup.setText(teamValues.containsKey("backup_mark") ? teamValues.getAsString("backup_mark") : "NESSUNA");
            lungPanca.setText(teamValues.containsKey("length_bench") ? teamValues.getAsString("length_bench") : "11");
            numSostituzioni.setText(teamValues.getAsString("number_replacements"));

            // "keep_formation", "mod_difesa" and "mod_attacco" are read with no containsKey check,
            // so they must be present. Any case of "YES" turns the switch on.
            keep.setChecked(teamValues.getAsString("keep_formation").equalsIgnoreCase("YES"));
            modifDifesa.setChecked(teamValues.getAsString("mod_difesa").equalsIgnoreCase("YES"));
            // Optional switch keys default to off when absent.
            modifDifesaG.setChecked(teamValues.containsKey("mod_gazzetta") ? teamValues.getAsString("mod_gazzetta").equalsIgnoreCase("YES") : false);
            modifAttacco.setChecked(teamValues.getAsString("mod_attacco").equalsIgnoreCase("YES"));
            playmaker.setChecked(teamValues.containsKey("playmaker") ? teamValues.getAsString("playmaker").equalsIgnoreCase("YES") : false);
            mod334.setChecked(teamValues.containsKey("mod334") ? teamValues.getAsString("mod334").equalsIgnoreCase("YES") : false);
            mod424.setChecked(teamValues.containsKey("mod424") ? teamValues.getAsString("mod424").equalsIgnoreCase("YES") : false);
            mod361.setChecked(teamValues.containsKey("mod361") ? teamValues.getAsString("mod361").equalsIgnoreCase("YES") : false);
            // Stored values are shown with '.' as the decimal separator, the same form the save
            // code writes.
            golValue.setText(teamValues.getAsString("gol").replace(',','.'));

            // Per-role values fall back to the general one when missing
            golGkValue.setText((teamValues.containsKey("golgk") ? teamValues.getAsString("golgk") :
                    teamValues.getAsString("gol")).replace(',','.'));
            golDefValue.setText((teamValues.containsKey("goldef") ? teamValues.getAsString("goldef") :
                    teamValues.getAsString("gol")).replace(',','.'));
            golMidValue.setText((teamValues.containsKey("golmid") ? teamValues.getAsString("golmid") :
                    teamValues.getAsString("gol")).replace(',','.'));
            golPmkValue.setText((teamValues.containsKey("golpmk") ? teamValues.getAsString("golpmk") :
                    teamValues.getAsString("gol")).replace(',','.'));
            golAttValue.setText((teamValues.containsKey("golatt") ? teamValues.getAsString("golatt") :
                    teamValues.getAsString("gol")).replace(',','.'));

            assistValue.setText(teamValues.getAsString("assist").replace(',','.'));

            // Per-role values fall back to the general one when missing
            assistGkValue.setText(
                    (teamValues.containsKey("assistgk") ? teamValues.getAsString("assistgk") : teamValues.getAsString("assist"))
                            .replace(',','.')
            );
            assistDefValue.setText(
                    (teamValues.containsKey("assistdef") ? teamValues.getAsString("assistdef") : teamValues.getAsString("assist"))
                            .replace(',','.')
            );
            assistMidValue.setText(
                    (teamValues.containsKey("assistmid") ? teamValues.getAsString("assistmid") : teamValues.getAsString("assist"))
                            .replace(',','.')
            );
            assistPmkValue.setText(
                    (teamValues.containsKey("assistpmk") ? teamValues.getAsString("assistpmk") : teamValues.getAsString("assist"))
                            .replace(',','.')
            );
            assistAttValue.setText(
                    (teamValues.containsKey("assistatt") ? teamValues.getAsString("assistatt") : teamValues.getAsString("assist"))
                            .replace(',','.')
            );

            // A missing "penalty" shows "+3". The per-role penalty fallbacks below copy this
            // button's text, so it must be set before them.
            rigoreSegnatoValue.setText(teamValues.containsKey("penalty") ? teamValues.getAsString("penalty").replace(',','.') : "+3");

            // Per-role values fall back to the general one when missing
            rigoreSegnatoGkValue.setText(teamValues.containsKey("penaltygk") ?
                    teamValues.getAsString("penaltygk").replace(',','.') : rigoreSegnatoValue.getText().toString()
            );
            rigoreSegnatoDefValue.setText(teamValues.containsKey("penaltydef") ?
                    teamValues.getAsString("penaltydef").replace(',','.') : rigoreSegnatoValue.getText().toString()
            );
            rigoreSegnatoMidValue.setText(teamValues.containsKey("penaltymid") ?
                    teamValues.getAsString("penaltymid").replace(',','.') : rigoreSegnatoValue.getText().toString()
            );
            rigoreSegnatoPmkValue.setText(teamValues.containsKey("penaltypmk") ?
                    teamValues.getAsString("penaltypmk").replace(',','.') : rigoreSegnatoValue.getText().toString()
            );
            rigoreSegnatoAttValue.setText(teamValues.containsKey("penaltyatt") ?
                    teamValues.getAsString("penaltyatt").replace(',','.') : rigoreSegnatoValue.getText().toString()
            );

            // These six keys have no fallback and must be present for an existing team.
            ammonizioneValue.setText(teamValues.getAsString("ycard").replace(',','.'));
            espulsioneValue.setText(teamValues.getAsString("rcard").replace(',','.'));
            rigoreSbagliatoValue.setText(teamValues.getAsString("mpenalty").replace(',','.'));
            rigoreParatoValue.setText(teamValues.getAsString("spenalty").replace(',','.'));
            golSubitoValue.setText(teamValues.getAsString("gotgoal").replace(',','.'));
            autogolValue.setText(teamValues.getAsString("owngoal").replace(',','.'));
            // The three newer goal values default to "+0" when absent.
            nogolValue.setText(teamValues.containsKey("nogoal") ? teamValues.getAsString("nogoal").replace(',','.') : "+0");
            wingolValue.setText(teamValues.containsKey("wingoal") ? teamValues.getAsString("wingoal").replace(',','.') : "+0");
            drawgolValue.setText(teamValues.containsKey("drawgoal") ? teamValues.getAsString("drawgoal").replace(',','.') : "+0");

            // "sources" is a comma-separated list. Each switch is on only if its exact key appears
            // in it, so an empty string turns all three off.
            List<String> enabledSources = Arrays.asList(teamValues.getAsString("sources").split(","));
            milano.setChecked(enabledSources.contains("gazzetta"));
            napoli.setChecked(enabledSources.contains("fantagazzetta"));
            roma.setChecked(enabledSources.contains("corriere"));
        }

        // One listener instance serves all 27 value buttons. It tells them apart through the view
        // passed to onClick.
        BonusPickerListener bonusPickerListener = new BonusPickerListener();

        golValue.setOnClickListener(bonusPickerListener);
        golGkValue.setOnClickListener(bonusPickerListener);
        golDefValue.setOnClickListener(bonusPickerListener);
        golMidValue.setOnClickListener(bonusPickerListener);
        golPmkValue.setOnClickListener(bonusPickerListener);
        golAttValue.setOnClickListener(bonusPickerListener);
        assistValue.setOnClickListener(bonusPickerListener);
        assistGkValue.setOnClickListener(bonusPickerListener);
        assistDefValue.setOnClickListener(bonusPickerListener);
        assistMidValue.setOnClickListener(bonusPickerListener);
        assistPmkValue.setOnClickListener(bonusPickerListener);
        assistAttValue.setOnClickListener(bonusPickerListener);
        rigoreSegnatoValue.setOnClickListener(bonusPickerListener);
        rigoreSegnatoGkValue.setOnClickListener(bonusPickerListener);
        rigoreSegnatoDefValue.setOnClickListener(bonusPickerListener);
        rigoreSegnatoMidValue.setOnClickListener(bonusPickerListener);
        rigoreSegnatoPmkValue.setOnClickListener(bonusPickerListener);
        rigoreSegnatoAttValue.setOnClickListener(bonusPickerListener);
        ammonizioneValue.setOnClickListener(bonusPickerListener);
        espulsioneValue.setOnClickListener(bonusPickerListener);
        rigoreSbagliatoValue.setOnClickListener(bonusPickerListener);
        rigoreParatoValue.setOnClickListener(bonusPickerListener);
        golSubitoValue.setOnClickListener(bonusPickerListener);
        autogolValue.setOnClickListener(bonusPickerListener);
        nogolValue.setOnClickListener(bonusPickerListener);
        wingolValue.setOnClickListener(bonusPickerListener);
        drawgolValue.setOnClickListener(bonusPickerListener);

        // Attached after the switches were filled, so loading a team shows no multiple-sources
        // toast.
        SourceCheckedListener sourceCheckedListener = new SourceCheckedListener();
        milano.setOnCheckedChangeListener(sourceCheckedListener);
        napoli.setOnCheckedChangeListener(sourceCheckedListener);
        roma.setOnCheckedChangeListener(sourceCheckedListener);

        // Add team name text change listener
        teamName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so the menu item follows the name as it is typed.
                updateSaveState();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Color picking
        ColorPickerListener colorPickerListener = new ColorPickerListener();
        // Both color buttons share one listener, which recolors the button that was clicked.
        color1.setOnClickListener(colorPickerListener);
        color2.setOnClickListener(colorPickerListener);

        ImageButton prevEmblem = (ImageButton) findViewById(R.id.prevButton);
        ImageButton nextEmblem = (ImageButton) findViewById(R.id.nextButton);

        prevEmblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back from 1 wraps to 10.
                emblemType--;
                if(emblemType < 1)
                    emblemType = 10;

                updateEmblemPreview();
            }
        });

        nextEmblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going forward from 10 wraps to 1.
                emblemType++;
                if(emblemType > 10)
                    emblemType = 1;

                updateEmblemPreview();
            }
        });

        // The playmaker switch can be changed only while creating a team. When editing it keeps
        // its loaded value, which is still saved.
        if(!isNewTeam)
            playmaker.setEnabled(false);

        // Backup-mark picker: "NESSUNA" or 0.5 to 6 in steps of 0.5. Like the others, it records
        // the button in pendingButton before showing.
        backupMarkup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pendingButton = (Button) v;

                // Show picker
                StringPickerDialog picker = new StringPickerDialog();

                Bundle args = new Bundle();
                String[] arr = {"NESSUNA", "0.5", "1", "1.5", "2", "2.5", "3", "3.5", "4", "4.5", "5", "5.5", "6"};
                args.putStringArray(getString(R.string.string_picker_dialog_values), arr);
                picker.setArguments(args);
                picker.show(getSupportFragmentManager(), "CreateTeam");
            }
        });

        // Bench-length picker with choices 1 to 20.
        lungPanca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pendingButton = (Button) v;

                // Show picker
                StringPickerDialog picker = new StringPickerDialog();
                Bundle args = new Bundle();
                String[] arr = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};
                args.putStringArray(getString(R.string.string_picker_dialog_values), arr);
                picker.setArguments(args);
                picker.show(getSupportFragmentManager(), "CreateTeam");
            }
        });

        // Replacements picker with the same 1 to 20 range as the bench length.
        numSostituzioni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pendingButton = (Button) v;

                // Show picker
                StringPickerDialog picker = new StringPickerDialog();
                Bundle args = new Bundle();
                String[] arr = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};
                args.putStringArray(getString(R.string.string_picker_dialog_values), arr);
                picker.setArguments(args);
                picker.show(getSupportFragmentManager(), "CreateTeam");
            }
        });

        // One listener for the six info buttons. It picks the help text by view id and shows it in
        // a single-button dialog.
        View.OnClickListener updateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                // An id not listed below leaves the message empty, and the dialog still opens.
                String message = "";
                if(id == R.id.info1)
                    message = "Il modificatore della difesa è un bonus che si calcola solo se il portiere e almeno 4 difensori portano punteggio alla squadra. Si considerano il voto in pagella del portiere e i tre migliori voti in pagella ottenuti dai difensori, si calcola la media aritmetica di questi quattro valori.";
                else if(id == R.id.info2)
                    message = "Il modificatore incide solo ed esclusivamente sugli attaccanti che ricevono voto sufficiente, che non segnano e non sbagliano rigori.";
                else if(id == R.id.info3)
                    message = "Se questa opzione è attivata, le sostituzioni verranno esseguite rispettando il modulo prescelto.";
                else if(id == R.id.info4)
                    message = "Il numero massimo di sostituzioni consentite";
                else if(id == R.id.info5)
                    message = "Il numero massimo di giocatori in panchina";
                else if(id == R.id.info6)
                    message = "Il nuovo modificatore della difesa introdotto dalla Gazzetta. Il funzionamento e' analogo ma i bonus sono ripartiti in modo piu' omogeneo.";

                // Configure, show dialog
                final AlertDialog dialog = new AlertDialog.Builder(CreateTeamActivity.this)
                        .setTitle("INFO")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                // Same post-show button styling as the color dialog. Only the positive button
                // exists here, so the other lookups find nothing.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        try{
                            // Positive button
                            TextView button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            if(button != null)
                                button.setTextColor(Color.parseColor("#090c65"));

                            // Negative button
                            button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            if(button != null)
                                button.setTextColor(Color.parseColor("#FF0040"));

                            // Neutral
                            button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                            if(button != null)
                                button.setTextColor(Color.parseColor("#090c65"));
                        }
                        catch(Exception e){}


                    }
                });

                dialog.show();
            }
        };

        // The info buttons are looked up only to attach the shared listener.
        ImageButton info1 = (ImageButton) findViewById(R.id.info1);
        ImageButton info2 = (ImageButton) findViewById(R.id.info2);
        ImageButton info3 = (ImageButton) findViewById(R.id.info3);
        ImageButton info4 = (ImageButton) findViewById(R.id.info4);
        ImageButton info5 = (ImageButton) findViewById(R.id.info5);
        ImageButton info6 = (ImageButton) findViewById(R.id.info6);

        info1.setOnClickListener(updateListener);
        info2.setOnClickListener(updateListener);
        info3.setOnClickListener(updateListener);
        info4.setOnClickListener(updateListener);
        info5.setOnClickListener(updateListener);
        info6.setOnClickListener(updateListener);

        // Update image state
        updateEmblemPreview();
    }

    /**
     * Inflates the menu resource and takes its first item as the save/next item. In creation mode
     * it starts disabled until updateSaveState allows it. When editing it is enabled, since the
     * loaded team is taken as valid.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_team, menu);

        // "Next" starts disabled for new teams; "Save" is enabled for existing ones
        saveMenuItem = menu.getItem(0);
        // No updateSaveState call is made here, so a new team's item stays disabled until the name
        // or a source switch changes.
        if(isNewTeam) {
            saveMenuItem.setTitle("AVANTI");
            saveMenuItem.setEnabled(false);
        }
        else {
            saveMenuItem.setTitle("SALVA");
            saveMenuItem.setEnabled(true);
        }

        return true;
    }

    /**
     * Handles only the action_next id. Other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_next) {

            // Collect all team settings
            TextView teamName = (TextView) findViewById(R.id.teamName);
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
            TextView nogolValue = (Button) findViewById(R.id.nogolValue);
            TextView wingolValue = (Button) findViewById(R.id.wingolValue);
            TextView drawgolValue = (Button) findViewById(R.id.drawgolValue);

            Switch milano = (Switch) findViewById(R.id.milano);
            Switch napoli = (Switch) findViewById(R.id.napoli);
            Switch roma = (Switch) findViewById(R.id.roma);

            Button color1 = (Button) findViewById(R.id.color1);
            Button color2 = (Button) findViewById(R.id.color2);

            Switch modifDifesa = (Switch) findViewById(R.id.modDifesa);
            Switch modifDifesaG = (Switch) findViewById(R.id.modDifesaGazzetta);
            Switch modifAttacco = (Switch) findViewById(R.id.modAttacco);

            TextView backupMarkup = (Button) findViewById(R.id.votoRiservaUfficio);
            TextView lungPanca = (Button) findViewById(R.id.lunghezzaPanchina);
            TextView numSostituzioni = (Button) findViewById(R.id.numeroSostituzioni);

            Switch keep = (Switch) findViewById(R.id.rispettaModulo);
            Switch playmaker = (Switch) findViewById(R.id.playmaker);
            Switch mod334 = (Switch) findViewById(R.id.mod334);
            Switch mod424 = (Switch) findViewById(R.id.mod424);
            Switch mod361 = (Switch) findViewById(R.id.mod361);

            // Builds a fresh set of values from the widgets; it does not change the static
            // teamValues.
            ContentValues newTeamValues = new ContentValues();
            // The name is trimmed, so "Roma " is saved as "Roma". updateSaveState has already
            // rejected blank names.
            newTeamValues.put("name", teamName.getText().toString().trim());
            // The style index is saved under "logo", while the edit path reads "emblemtype"; the
            // two keys differ.
            newTeamValues.put("logo", emblemType);
            // Every value button's text is saved with '.' as the decimal separator, for example
            // "+1.5".
            newTeamValues.put("gol", golValue.getText().toString().replace(',', '.'));
            newTeamValues.put("golgk", golGkValue.getText().toString().replace(',', '.'));
            newTeamValues.put("goldef", golDefValue.getText().toString().replace(',', '.'));
            newTeamValues.put("golmid", golMidValue.getText().toString().replace(',', '.'));
            newTeamValues.put("golpmk", golPmkValue.getText().toString().replace(',', '.'));
            newTeamValues.put("golatt", golAttValue.getText().toString().replace(',', '.'));
            newTeamValues.put("assist", assistValue.getText().toString().replace(',', '.'));
            newTeamValues.put("assistgk", assistGkValue.getText().toString().replace(',', '.'));
            newTeamValues.put("assistdef", assistDefValue.getText().toString().replace(',', '.'));
            newTeamValues.put("assistmid", assistMidValue.getText().toString().replace(',', '.'));
            newTeamValues.put("assistpmk", assistPmkValue.getText().toString().replace(',', '.'));
            newTeamValues.put("assistatt", assistAttValue.getText().toString().replace(',', '.'));
            newTeamValues.put("penalty", rigoreSegnatoValue.getText().toString().replace(',', '.'));
            newTeamValues.put("penaltygk", rigoreSegnatoGkValue.getText().toString().replace(',', '.'));
            newTeamValues.put("penaltydef", rigoreSegnatoDefValue.getText().toString().replace(',', '.'));
            newTeamValues.put("penaltymid", rigoreSegnatoMidValue.getText().toString().replace(',', '.'));
            newTeamValues.put("penaltypmk", rigoreSegnatoPmkValue.getText().toString().replace(',', '.'));
            newTeamValues.put("penaltyatt", rigoreSegnatoAttValue.getText().toString().replace(',', '.'));
            newTeamValues.put("rcard", espulsioneValue.getText().toString().replace(',', '.'));
            newTeamValues.put("ycard", ammonizioneValue.getText().toString().replace(',', '.'));
            newTeamValues.put("mpenalty", rigoreSbagliatoValue.getText().toString().replace(',', '.'));
            newTeamValues.put("spenalty", rigoreParatoValue.getText().toString().replace(',', '.'));
            newTeamValues.put("gotgoal", golSubitoValue.getText().toString().replace(',', '.'));
            newTeamValues.put("owngoal", autogolValue.getText().toString().replace(',', '.'));
            newTeamValues.put("nogoal", nogolValue.getText().toString().replace(',','.'));
            newTeamValues.put("wingoal", wingolValue.getText().toString().replace(',','.'));
            newTeamValues.put("drawgoal", drawgolValue.getText().toString().replace(',','.'));

            // Masking with 0xFFFFFF drops the alpha byte and "%06X" pads to six uppercase hex
            // digits. A color of 0x800000FF is saved as "0000FF".
            newTeamValues.put("color1", String.format("%06X", 0xFFFFFF & ((ColorDrawable)color1.getBackground()).getColor()));
            newTeamValues.put("color2", String.format("%06X", 0xFFFFFF & ((ColorDrawable)color2.getBackground()).getColor()));

            newTeamValues.put("mod_difesa", modifDifesa.isChecked() ? "YES" : "NO");
            newTeamValues.put("mod_gazzetta", modifDifesaG.isChecked() ? "YES" : "NO");
            newTeamValues.put("mod_attacco", modifAttacco.isChecked() ? "YES" : "NO");
            // Picker-backed fields are saved as shown, so "NESSUNA" is saved as is.
            newTeamValues.put("backup_mark", backupMarkup.getText().toString());
            newTeamValues.put("length_bench", lungPanca.getText().toString());
            newTeamValues.put("keep_formation", keep.isChecked() ? "YES" : "NO");
            newTeamValues.put("number_replacements", numSostituzioni.getText().toString());
            newTeamValues.put("playmaker", playmaker.isChecked() ? "YES" : "NO");
            newTeamValues.put("mod334", mod334.isChecked() ? "YES" : "NO");
            newTeamValues.put("mod424", mod424.isChecked() ? "YES" : "NO");
            newTeamValues.put("mod361", mod361.isChecked() ? "YES" : "NO");

            // The list order is fixed by these checks, not by the order the switches were turned
            // on.
            List<String> sources = new ArrayList<>();
            if(milano.isChecked())
                sources.add("gazzetta");
            if(napoli.isChecked())
                sources.add("fantagazzetta");
            if(roma.isChecked())
                sources.add("corriere");

            // Joined with "," to match the split in onCreate. An empty list gives an empty string.
            newTeamValues.put("sources", TextUtils.join(",", sources));

            // Start the next activity in creation mode, pass along all the entered values
            if(isNewTeam) {
                // Creation continues in TeamPlayersActivity. This screen is not finished, so it
                // stays on the back stack.
                Intent intent = new Intent(this, TeamPlayersActivity.class);
                intent.putExtra("type", "teams");
                intent.putExtra("newTeam", true);
                intent.putExtra("teamInfo", newTeamValues);
                startActivity(intent);
            } else {

                // Saves to the row with the "id" of the team being edited. A -1 result shows an
                // error toast.
                if(TeamRepository.updateTeam(teamValues.getAsInteger("id"), newTeamValues) == -1)
                    ToastUtils.error(this, "Errore durante il salvataggio delle opzioni", Toast.LENGTH_SHORT).show();

                // The screen closes whether or not the save succeeded.
                finish();
            }

            return true;
        }
        // Unhandled items, such as the home button, go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
