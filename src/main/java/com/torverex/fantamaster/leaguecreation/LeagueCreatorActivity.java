/*
 * Runs a three-step form that creates a league and sends it to the server. A single mutable
 * LeagueSettings draft holds every value. The RecyclerView shows two rows: a progress header and
 * the form for the current step. Each step's view holder writes user edits into the draft and
 * reads them back when it is bound. A step change swaps the form row's view type and rebinds the
 * whole list. Edits inside a step go through refreshStep, which rebinds the form row only when
 * asked and then recomputes the next button from draft.isStepValid. On the last step the next
 * button calls submitLeague, which fills a request map loaded from an asset and closes with
 * RESULT_OK on success.
 */
package com.torverex.fantamaster.leaguecreation;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.ProvinceSelectorActivity;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import picker.StringPickerDialog;
import ui.sheet.BottomSheetHelper;
import ui.sheet.Option;
import toast.ToastUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Also serves as the StringPickerDialog listener. Its onClick(String) turns a start-day label back
 * into a number in the draft.
 */
public class LeagueCreatorActivity extends MyBaseActivity implements StringPickerDialog.PickerListener {

    /**
     * Shows exactly two rows: position 0 is the step header and position 1 is the form of the
     * current step.
     */
    private RecyclerView recyclerView = null;
    private StepAdapter adapter = null;
    private BottomSheetLayout bottomSheet;

    /**
     * Current wizard step. getItemViewType reads it for row 1, and updateStepViews and
     * updateNextButtonState read it for the buttons. Only goToStep assigns it.
     */
    private LeagueStep step = LeagueStep.generic;
    /**
     * One draft shared by all three step forms, so values entered in one step survive moving back
     * and forth. The view holders only mirror it, and submitLeague reads it to build the request.
     */
    private LeagueSettings draft = new LeagueSettings();

    /**
     * Full-width next button, visible only on step 1. Steps 2 and 3 use nextButton and backButton,
     * which sit inside smallButtonsLayout.
     */
    private Button nextFullButton = null;
    private LinearLayout smallButtonsLayout = null;
    private Button nextButton = null;
    private Button backButton = null;

    /**
     * Shown by submitLeague while the request runs and dismissed on each response path. It is null
     * until the first submit, which is why the outer catch of submitLeague checks it.
     */
    private Dialog progressDialog;

    /**
     * Registered in a field initializer, so registration happens while the activity is being
     * created and before it starts, as the Activity Result API requires. Only RESULT_OK results
     * reach onProvinceResult. A cancelled selector leaves the draft's province unchanged.
     */
    private ActivityResultLauncher<Intent> provinceLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK)
                        onProvinceResult(result.getData());
                }
            });

    /**
     * Reports success to the caller and closes the screen. It is called only after the server
     * confirms the creation.
     */
    private void finishOk() {
        try {
            setResult(RESULT_OK);
            finish();
        } catch (Exception ex) {
        }
    }

    /**
     * Order of the wizard steps. The codes 1 to 3 are printed by the header as "STEP n DI 3" and
     * passed to draft.isStepValid to decide whether the next button works.
     */
    private enum LeagueStep {
        generic(1),
        detail(2),
        participation(3);

        private final int code;

        LeagueStep(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Wires the list, the adapter and the three navigation buttons. updateStepViews runs last
     * because it needs the buttons already assigned, both to show the right ones and to set their
     * enabled state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_league_creator);

            // Bottom Sheet
            bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);

            // RecyclerView
            recyclerView = findViewById(R.id.list);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            // The RecyclerView's own size does not depend on its two rows, so it is declared
            // fixed.
            recyclerView.setHasFixedSize(true);
            recyclerView.setVerticalScrollBarEnabled(true);
            recyclerView.setLayoutManager(llm);
            recyclerView.setScrollbarFadingEnabled(true);

            adapter = new StepAdapter();
            recyclerView.setAdapter(adapter);

            smallButtonsLayout = (LinearLayout) findViewById(R.id.layout_small_buttons);

            nextFullButton = (Button) findViewById(R.id.button_next_full);
            nextFullButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextStep();
                }
            });

            backButton = (Button) findViewById(R.id.button_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousStep();
                }
            });

            nextButton = (Button) findViewById(R.id.button_next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextStep();
                }
            });

            // Sets the step 1 button layout and the next button's initial state, evaluated against
            // the fresh draft.
            updateStepViews();
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow cancels the wizard with RESULT_CANCELED, and nothing from the draft
        // is sent.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter with exactly two rows. The view type of row 1 follows the activity's step. A step
     * change therefore needs notifyDataSetChanged, done in refreshList, so RecyclerView creates a
     * holder of the matching type. notifyItemChanged(1) only rebinds the holder already there.
     */
    private class StepAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int headerType = 0;
        private final int step1Type = 1;
        private final int step2Type = 2;
        private final int step3Type = 3;

        /**
         * Inflates the layout that matches the view type. Any type other than 0, 1 or 2 falls
         * through to the step 3 form. If inflation throws, the method returns null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder = null;
            try {

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                if (viewType == headerType) {
                    View v = inflater.inflate(R.layout.league_creator_header_view, parent, false);
                    viewHolder = new HeaderViewHolder(v);
                } else if (viewType == step1Type) {
                    View v = inflater.inflate(R.layout.league_creator_step_1_view, parent, false);
                    viewHolder = new Step1ViewHolder(v);
                } else if (viewType == step2Type) {
                    View v = inflater.inflate(R.layout.league_creator_step_2_view, parent, false);
                    viewHolder = new Step2ViewHolder(v);
                } else {
                    View v = inflater.inflate(R.layout.league_creator_step_3_view, parent, false);
                    viewHolder = new Step3ViewHolder(v);
                }

            } catch (Exception ex) {
            }
            return viewHolder;
        }

        /**
         * Dispatches by view type. The header gets only the step code. Each step holder reads
         * everything else from the draft on its own.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            try {

                int type = getItemViewType(position);

                if (type == headerType) {
                    ((HeaderViewHolder) viewHolder).bindStep(step.getCode());
                } else if (type == step1Type) {
                    ((Step1ViewHolder) viewHolder).bind();
                } else if (type == step2Type) {
                    ((Step2ViewHolder) viewHolder).bind();
                } else {
                    ((Step3ViewHolder) viewHolder).bind();
                }

            } catch (Exception ex) {
            }
        }

        /**
         * Position 0 is always the header. Position 1 maps generic, detail and participation to
         * types 1, 2 and 3.
         */
        @Override
        public int getItemViewType(int position) {

            if (position == 0) {
                return headerType;
            } else if (step == LeagueStep.generic) {
                return step1Type;
            } else if (step == LeagueStep.detail) {
                return step2Type;
            } else {
                return step3Type;
            }
        }

        /**
         * Always two rows: the header plus the form of the current step.
         */
        @Override
        public int getItemCount() {
            return 2;
        }

        /**
         * Shows "STEP n DI 3", the label of the current step and three state icons, one per step.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView stepLabel = null;
            private TextView step1Label = null;
            private TextView step2Label = null;
            private TextView step3Label = null;
            private ImageView step1Icon = null;
            private ImageView step2Icon = null;
            private ImageView step3Icon = null;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                stepLabel = (TextView) itemView.findViewById(R.id.text_step);
                step1Label = (TextView) itemView.findViewById(R.id.text_step_1);
                step2Label = (TextView) itemView.findViewById(R.id.text_step_2);
                step3Label = (TextView) itemView.findViewById(R.id.text_step_3);
                step1Icon = (ImageView) itemView.findViewById(R.id.image_step_1);
                step2Icon = (ImageView) itemView.findViewById(R.id.image_step_2);
                step3Icon = (ImageView) itemView.findViewById(R.id.image_step_3);
            }

            /**
             * Steps before the current one get the filled icon, the current one gets the current
             * icon and later ones get the empty icon. Only the current step's label stays visible.
             * For example, step 2 gives filled, current, empty. Any value other than 1 or 2 is
             * drawn as step 3.
             */
            public void bindStep(int step) {

                try {

                    stepLabel.setText(String.format("STEP %d DI 3", step));

                    if (step == 1) {
                        step1Label.setVisibility(View.VISIBLE);
                        step2Label.setVisibility(View.GONE);
                        step3Label.setVisibility(View.GONE);

                        step1Icon.setImageResource(R.drawable.creation_current_state);
                        step2Icon.setImageResource(R.drawable.creation_empty_state);
                        step3Icon.setImageResource(R.drawable.creation_empty_state);
                    } else if (step == 2) {
                        step1Label.setVisibility(View.GONE);
                        step2Label.setVisibility(View.VISIBLE);
                        step3Label.setVisibility(View.GONE);

                        step1Icon.setImageResource(R.drawable.creation_filled_state);
                        step2Icon.setImageResource(R.drawable.creation_current_state);
                        step3Icon.setImageResource(R.drawable.creation_empty_state);
                    } else {
                        step1Label.setVisibility(View.GONE);
                        step2Label.setVisibility(View.GONE);
                        step3Label.setVisibility(View.VISIBLE);

                        step1Icon.setImageResource(R.drawable.creation_filled_state);
                        step2Icon.setImageResource(R.drawable.creation_filled_state);
                        step3Icon.setImageResource(R.drawable.creation_current_state);
                    }
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Step 1 form: league name, team name, start day and credits. Typing writes to the draft
         * through TextWatchers and hides that field's error label. Error labels are shown again
         * only when bind reads the draft's has…Error checks.
         */
        public class Step1ViewHolder extends RecyclerView.ViewHolder {

            private EditText leagueNameInput = null;
            private EditText teamNameInput = null;
            private TextView startDayText = null;
            private EditText creditsInput = null;
            private TextView leagueNameError = null;
            private TextView teamNameError = null;
            private TextView creditsError = null;
            private RelativeLayout startDaySelector = null;

            public Step1ViewHolder(View itemView) {
                super(itemView);

                leagueNameInput = itemView.findViewById(R.id.textLeagueName);
                teamNameInput = itemView.findViewById(R.id.textTeamName);
                startDayText = itemView.findViewById(R.id.textStartDay);
                creditsInput = itemView.findViewById(R.id.textCredits);

                leagueNameError = itemView.findViewById(R.id.textErrorLeagueName);
                teamNameError = itemView.findViewById(R.id.textErrorTeamName);
                creditsError = itemView.findViewById(R.id.textErrorCredits);

                startDaySelector = itemView.findViewById(R.id.layoutStartDaySelector);

                // The three error labels use the regular face at 11 dip.
                leagueNameError.setTypeface(MyApplication.getTypeface("InterRegular"));
                leagueNameError.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

                teamNameError.setTypeface(MyApplication.getTypeface("InterRegular"));
                teamNameError.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

                creditsError.setTypeface(MyApplication.getTypeface("InterRegular"));
                creditsError.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

                // The keyboard's next action moves focus from league name to team name to credits.
                // The done action on credits clears focus and hides the keyboard.
                leagueNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            teamNameInput.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });

                teamNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            creditsInput.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });

                creditsInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            creditsInput.clearFocus();
                            hideKeyboard();
                            return true;
                        }
                        return false;
                    }
                });
            }

            /**
             * Copies every edit into the draft and hides the league name error at once. It then
             * re-evaluates only the next button, without rebinding the row, so the field being
             * typed in is never reset.
             */
            private final TextWatcher leagueNameWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {
                        leagueNameError.setVisibility(View.GONE);
                        draft.setLeagueName(leagueNameInput.getText().toString());
                        updateNextButtonState();
                    } catch (Exception ex) {
                    }
                }
            };

            private final TextWatcher teamNameWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {
                        teamNameError.setVisibility(View.GONE);
                        draft.setTeamName(teamNameInput.getText().toString());
                        updateNextButtonState();
                    } catch (Exception ex) {
                    }
                }
            };

            /**
             * Empty text sets credits to null; otherwise the text is parsed. If parsing fails, for
             * example on 99999999999, which is beyond int range, the exception is swallowed and
             * the draft keeps its previous credits. The finally block still refreshes the next
             * button.
             */
            private final TextWatcher creditsWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {

                        creditsError.setVisibility(View.GONE);

                        if (creditsInput.getText().toString().isEmpty()) {
                            draft.setCredits(null);
                        } else {
                            draft.setCredits(Integer.parseInt(creditsInput.getText().toString()));
                        }

                    } catch (Exception ex) {
                    } finally {
                        updateNextButtonState();
                    }
                }
            };

            /**
             * Shared by the three step 1 inputs. On focus loss it copies that field's text into
             * the draft again and calls refreshStep(false), which only recomputes the next button.
             * The row is not rebound, so error labels do not change here. Credits follow the same
             * empty-or-parse rule as creditsWatcher.
             */
            private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        return;
                    }

                    if (v == null) {
                        return;
                    }

                    try {
                        if (v instanceof EditText) {

                            if (v == leagueNameInput) {
                                draft.setLeagueName(leagueNameInput.getText().toString());
                                refreshStep(false);
                            } else if (v == teamNameInput) {
                                draft.setTeamName(teamNameInput.getText().toString());
                                refreshStep(false);
                            } else if (v == creditsInput) {

                                if (creditsInput.getText().toString().isEmpty()) {
                                    draft.setCredits(null);
                                } else {
                                    draft.setCredits(Integer.parseInt(creditsInput.getText().toString()));
                                }

                                refreshStep(false);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            };

            /**
             * Maps a field to its own error label. The credits label text is rebuilt on each call
             * with the fixed range 0 to 1000000.
             */
            private void setErrorVisible(LeagueSettings.LeagueField field, boolean visible) {

                try {

                    if (field == LeagueSettings.LeagueField.leagueName) {
                        leagueNameError.setVisibility(visible ? View.VISIBLE : View.GONE);
                    } else if (field == LeagueSettings.LeagueField.teamName) {
                        teamNameError.setVisibility(visible ? View.VISIBLE : View.GONE);
                    } else if (field == LeagueSettings.LeagueField.credits) {
                        creditsError.setText(String.format("Il valore deve essere >= %d e <= %d", 0, 1000000));
                        creditsError.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                } catch (Exception ex) {
                }
            }

            /**
             * Removes the old listeners first, so that filling the fields from the draft does not
             * fire the watchers and write back into it. Listeners are attached only after the
             * fields hold the draft's values.
             */
            public void bind() {

                try {

                    unbind();

                    leagueNameInput.setText(draft.getLeagueName());
                    teamNameInput.setText(draft.getTeamName());
                    // The start day is shown with an "a" suffix, so 5 becomes "5a".
                    // onClick(String) strips the suffix again when a value comes back from a
                    // picker.
                    startDayText.setText(String.format("%da", draft.getStartDay()));

                    // A null credits value shows as an empty field rather than "null" or "0".
                    if (draft.getCredits() != null) {
                        creditsInput.setText(String.format("%d", draft.getCredits()));
                    } else {
                        creditsInput.setText("");
                    }

                    leagueNameInput.addTextChangedListener(leagueNameWatcher);
                    leagueNameInput.setOnFocusChangeListener(focusListener);

                    teamNameInput.addTextChangedListener(teamNameWatcher);
                    teamNameInput.setOnFocusChangeListener(focusListener);

                    creditsInput.addTextChangedListener(creditsWatcher);
                    creditsInput.setOnFocusChangeListener(focusListener);

                    // The start day row opens the picker instead of taking typed text. unbind
                    // turns its clickability off again.
                    startDaySelector.setClickable(true);
                    startDaySelector.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showStartDayPicker();
                        }
                    });

                    // Error labels follow the draft's own checks on every rebind, for example
                    // after a start-day choice calls refreshAfterChange.
                    setErrorVisible(LeagueSettings.LeagueField.leagueName, draft.hasLeagueNameError());
                    setErrorVisible(LeagueSettings.LeagueField.teamName, draft.hasTeamNameError());
                    setErrorVisible(LeagueSettings.LeagueField.credits, draft.hasCreditsError());

                } catch (Exception ex) {
                }
            }

            /**
             * Watchers and focus listeners are detached before the fields are blanked, so the
             * empty values never reach the draft.
             */
            public void unbind() {
                try {

                    leagueNameInput.removeTextChangedListener(leagueNameWatcher);
                    leagueNameInput.setOnFocusChangeListener(null);

                    teamNameInput.removeTextChangedListener(teamNameWatcher);
                    teamNameInput.setOnFocusChangeListener(null);

                    creditsInput.removeTextChangedListener(creditsWatcher);
                    creditsInput.setOnFocusChangeListener(null);

                    leagueNameInput.setText("");
                    teamNameInput.setText("");
                    startDayText.setText("");
                    creditsInput.setText("");
                    startDaySelector.setClickable(false);
                    startDaySelector.setOnClickListener(null);

                } catch (Exception ex) {
                }
            }
        }

        /**
         * Step 2 form: the live substitutions switch and counter, the swap switch and counter,
         * four rating source checkboxes and two assist options. Click listeners are set once in
         * the constructor. Only the two switch listeners are attached again on each bind.
         */
        public class Step2ViewHolder extends RecyclerView.ViewHolder {

            private TextView subsText = null;
            private Switch subsSwitch = null;
            private TextView subsLiveCount = null;
            private ImageButton subsMinus = null;
            private ImageButton subsPlus = null;
            private TextView infoText = null;
            private ImageButton fonteVotiFMButton = null;
            private ImageButton fonteVotiJournalistsButton = null;
            private ImageButton fonteVotiMIButton = null;
            private ImageButton fonteVotiCommunityButton = null;
            private TextView linkFMText = null;
            private TextView linkJournalistsText = null;
            private TextView linkCommunityText = null;
            private ImageButton assistFMButton = null;
            private TextView linkAssistFMText = null;
            private ImageButton assistClassicButton = null;
            private TextView swapText = null;
            private Switch swapSwitch = null;
            private TextView swapsCountText = null;
            private ImageButton swapMinus = null;
            private ImageButton swapPlus = null;

            public Step2ViewHolder(View itemView) {
                super(itemView);

                subsText = (TextView) itemView.findViewById(R.id.textSubs);
                subsSwitch = (Switch) itemView.findViewById(R.id.switchSubs);
                subsLiveCount = (TextView) itemView.findViewById(R.id.textSubsLive);
                subsMinus = (ImageButton) itemView.findViewById(R.id.buttonMinus);
                subsPlus = (ImageButton) itemView.findViewById(R.id.buttonPlus);

                infoText = (TextView) itemView.findViewById(R.id.textInfo);
                fonteVotiFMButton = (ImageButton) itemView.findViewById(R.id.buttonFonteVotiFM);
                fonteVotiJournalistsButton = (ImageButton) itemView.findViewById(R.id.buttonFonteVotiJournalists);
                fonteVotiMIButton = (ImageButton) itemView.findViewById(R.id.buttonFonteVotiMI);
                fonteVotiCommunityButton = (ImageButton) itemView.findViewById(R.id.buttonFonteVotiCommunity);
                linkFMText = (TextView) itemView.findViewById(R.id.textLinkFonteVotiFM);
                linkJournalistsText = (TextView) itemView.findViewById(R.id.textLinkFonteVotiJournalists);
                linkCommunityText = (TextView) itemView.findViewById(R.id.textLinkFonteVotiCommunity);
                assistFMButton = (ImageButton) itemView.findViewById(R.id.buttonFonteAssistFM);
                linkAssistFMText = (TextView) itemView.findViewById(R.id.textLinkFonteAssistFM);
                assistClassicButton = (ImageButton) itemView.findViewById(R.id.buttonFonteAssistClassic);

                swapText = (TextView) itemView.findViewById(R.id.textSwap);
                swapSwitch = (Switch) itemView.findViewById(R.id.switchSwap);
                swapsCountText = (TextView) itemView.findViewById(R.id.textSwapsNum);
                swapMinus = (ImageButton) itemView.findViewById(R.id.swapButtonMinus);
                swapPlus = (ImageButton) itemView.findViewById(R.id.swapButtonPlus);

                // The explanatory and link texts use the regular face at 14 dip.
                subsText.setTypeface(MyApplication.getTypeface("InterRegular"));
                subsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                swapText.setTypeface(MyApplication.getTypeface("InterRegular"));
                swapText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                infoText.setTypeface(MyApplication.getTypeface("InterRegular"));
                infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                linkFMText.setTypeface(MyApplication.getTypeface("InterRegular"));
                linkFMText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                linkJournalistsText.setTypeface(MyApplication.getTypeface("InterRegular"));
                linkJournalistsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                linkCommunityText.setTypeface(MyApplication.getTypeface("InterRegular"));
                linkCommunityText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                linkAssistFMText.setTypeface(MyApplication.getTypeface("InterRegular"));
                linkAssistFMText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                // Html.fromHtml turns the markup into a line break plus underlined link text. A
                // tap anywhere on the text opens the matching guide.
                subsText.setText(Html.fromHtml("Disponibili solo con la fonte voti di Goalbook<br/><u>Scopri di più</u>", Html.FROM_HTML_MODE_COMPACT));
                swapText.setText(Html.fromHtml("Non compatibile con Sostituzioni Live<br/><u>Scopri di più</u>", Html.FROM_HTML_MODE_COMPACT));

                // Each "learn more" text opens its guide page in the bottom sheet through
                // openGuide.
                subsText.setClickable(true);
                subsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGuide("https://www.goalbook.example/guide-leghe-fantacalcio-goalbook/come-funzionano-le-sostituzioni-live/");
                    }
                });

                swapText.setClickable(true);
                swapText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGuide("https://www.goalbook.example/guide-leghe-fantacalcio-goalbook/cose-lo-swap/");
                    }
                });

                // The counter buttons always call their step method when tapped. Whether a tap can
                // get through is decided later by styleCounterButton, which turns clickability off
                // at the ends of each range.
                subsMinus.setClickable(true);
                subsMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        decrementSubs();
                    }
                });

                subsPlus.setClickable(true);
                subsPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        incrementSubs();
                    }
                });

                swapMinus.setClickable(true);
                swapMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        decrementSwaps();
                    }
                });

                swapPlus.setClickable(true);
                swapPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        incrementSwaps();
                    }
                });

                linkFMText.setText(Html.fromHtml("<u>Scopri di più</u>", Html.FROM_HTML_MODE_COMPACT));
                linkJournalistsText.setText(Html.fromHtml("<u>Scopri di più</u>", Html.FROM_HTML_MODE_COMPACT));
                linkCommunityText.setText(Html.fromHtml("<u>Scopri di più</u>", Html.FROM_HTML_MODE_COMPACT));
                linkAssistFMText.setText(Html.fromHtml("<u>Scopri di più</u>", Html.FROM_HTML_MODE_COMPACT));

                linkFMText.setClickable(true);
                linkFMText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGuide("https://www.goalbook.example/guide-leghe-fantacalcio-goalbook/cose-il-voto-statistico/");
                    }
                });

                linkJournalistsText.setClickable(true);
                linkJournalistsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGuide("https://www.goalbook.example/guide-leghe-fantacalcio-goalbook/cose-la-redazione-giornalisti/");
                    }
                });

                linkCommunityText.setClickable(true);
                linkCommunityText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGuide("https://www.goalbook.example/guide-leghe-fantacalcio-goalbook/cose-la-fonte-voti-community/");
                    }
                });

                linkAssistFMText.setClickable(true);
                linkAssistFMText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGuide("https://www.goalbook.example/guide-leghe-fantacalcio-goalbook/fonte-assist/");
                    }
                });

                // All four source checkboxes share onSourceToggled, which works out from the
                // tapped view which state to flip.
                fonteVotiFMButton.setClickable(true);
                fonteVotiFMButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSourceToggled(v);
                    }
                });

                fonteVotiJournalistsButton.setClickable(true);
                fonteVotiJournalistsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSourceToggled(v);
                    }
                });

                fonteVotiMIButton.setClickable(true);
                fonteVotiMIButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSourceToggled(v);
                    }
                });

                fonteVotiCommunityButton.setClickable(true);
                fonteVotiCommunityButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSourceToggled(v);
                    }
                });

                assistFMButton.setClickable(true);
                assistFMButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The two assist options set these flags as opposites, so after either tap
                        // exactly one of isFantamasterMode and isClassicAssists is true.
                        draft.setFantamasterMode(true);
                        draft.setClassicAssists(false);
                        refreshAssistCheckboxes();
                    }
                });

                // Mirror of the other assist option: choosing it sets classic assists and clears
                // the other mode, then redraws both boxes.
                assistClassicButton.setClickable(true);
                assistClassicButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        draft.setFantamasterMode(false);
                        draft.setClassicAssists(true);
                        refreshAssistCheckboxes();
                    }
                });
            }

            /**
             * Flips the tapped checkbox unless it is the last one selected. For example, with only
             * one source selected, tapping it returns with no change. With two selected, tapping
             * one of them clears it. After a flip, the draft receives the state of all four
             * buttons, not just the tapped one, and the row is rebound.
             */
            private void onSourceToggled(View v) {

                if (v == null) {
                    return;
                }

                try {

                    if (!(v instanceof ImageButton)) {
                        return;
                    }

                    // at least one rating source must stay selected
                    if (((ImageButton) v).isSelected() && !hasMultipleSources()) {
                        return;
                    }

                    setCheckSelected((ImageButton) v, !((ImageButton) v).isSelected());
                    draft.setSources(fonteVotiFMButton.isSelected(), fonteVotiMIButton.isSelected(), fonteVotiJournalistsButton.isSelected(), fonteVotiCommunityButton.isSelected());
                    refreshAfterChange();

                } catch (Exception ex) {
                }
            }

            /**
             * Used for the assist pair. The chosen option shows as filled and becomes
             * non-clickable, while the other stays clickable, so tapping the chosen one again does
             * nothing.
             */
            private void setCheckEnabled(ImageButton button, boolean enabled) {
                button.setClickable(!enabled);
                button.setImageResource(enabled ? R.drawable.league_creation_check_box_filled : R.drawable.league_creation_check_box);
            }

            /**
             * Keeps the button's selected state, which hasMultipleSources counts, in step with its
             * checkbox image.
             */
            private void setCheckSelected(ImageButton button, boolean selected) {
                button.setSelected(selected);
                button.setImageResource(selected ? R.drawable.league_creation_check_box_filled : R.drawable.league_creation_check_box);
            }

            /**
             * Enables or disables a counter button by setting its clickability, background and
             * icon tint together.
             */
            private void styleCounterButton(ImageButton button, boolean enabled) {
                button.setClickable(enabled);
                button.setBackgroundResource(enabled ? R.drawable.league_creation_plus_minus_button_background : R.drawable.league_creation_plus_minus_button_background_disabled);
                ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(ContextCompat.getColor(LeagueCreatorActivity.this, enabled ? R.color.colorPrimary : R.color.newTextFieldBorderColor)));
            }

            /**
             * Both buttons are off while the live substitutions switch is off. Otherwise the range
             * is 1 to 5: at 1 only plus works, at 5 only minus works, and at 3 both work.
             */
            private void updateSubsButtons() {

                try {

                    if (!draft.isUseDefaultSources()) {
                        styleCounterButton(subsMinus, false);
                        styleCounterButton(subsPlus, false);
                        return;
                    }

                    if (draft.getSubstitutionsLimit() == 1) {
                        styleCounterButton(subsMinus, false);
                        styleCounterButton(subsPlus, true);
                    } else if (draft.getSubstitutionsLimit() == 5) {
                        styleCounterButton(subsMinus, true);
                        styleCounterButton(subsPlus, false);
                    } else {
                        styleCounterButton(subsMinus, true);
                        styleCounterButton(subsPlus, true);
                    }
                } catch (Exception ex) {
                }
            }

            /**
             * Same pattern for swaps, tied to the swap switch, with a range of 1 to 3. At 2 both
             * buttons work.
             */
            private void updateSwapButtons() {

                try {

                    if (!draft.isCustomSources()) {
                        styleCounterButton(swapMinus, false);
                        styleCounterButton(swapPlus, false);
                        return;
                    }

                    if (draft.getSwapsLimit() == 1) {
                        styleCounterButton(swapMinus, false);
                        styleCounterButton(swapPlus, true);
                    } else if (draft.getSwapsLimit() == 3) {
                        styleCounterButton(swapMinus, true);
                        styleCounterButton(swapPlus, false);
                    } else {
                        styleCounterButton(swapMinus, true);
                        styleCounterButton(swapPlus, true);
                    }
                } catch (Exception ex) {
                }
            }

            /**
             * These change the draft value by one and redraw the count. Staying inside the range
             * depends on the button states set above, not on a check here.
             */
            private void decrementSubs() {
                try {
                    draft.setSubstitutionsLimit(draft.getSubstitutionsLimit() - 1);
                    refreshSubsCount();
                } catch (Exception ex) {
                }
            }

            private void incrementSubs() {
                try {
                    draft.setSubstitutionsLimit(draft.getSubstitutionsLimit() + 1);
                    refreshSubsCount();
                } catch (Exception ex) {
                }
            }

            private void decrementSwaps() {
                try {
                    draft.setSwapsLimit(draft.getSwapsLimit() - 1);
                    refreshSwapsCount();
                } catch (Exception ex) {
                }
            }

            private void incrementSwaps() {
                try {
                    draft.setSwapsLimit(draft.getSwapsLimit() + 1);
                    refreshSwapsCount();
                } catch (Exception ex) {
                }
            }

            /**
             * True when two or more of the four sources are selected. onSourceToggled uses it to
             * keep at least one source selected.
             */
            private boolean hasMultipleSources() {

                int count = 0;

                if (fonteVotiFMButton.isSelected()) {
                    ++count;
                }

                if (fonteVotiJournalistsButton.isSelected()) {
                    ++count;
                }

                if (fonteVotiMIButton.isSelected()) {
                    ++count;
                }

                if (fonteVotiCommunityButton.isSelected()) {
                    ++count;
                }

                return count > 1;
            }

            /**
             * Draws both assist boxes from the draft's two flags.
             */
            private void refreshAssistCheckboxes() {

                try {
                    setCheckEnabled(assistFMButton, draft.isFantamasterMode());
                    setCheckEnabled(assistClassicButton, draft.isClassicAssists());
                } catch (Exception ex) {
                }
            }

            private void refreshSubsCount() {

                try {
                    subsLiveCount.setText(String.format("%d", draft.getSubstitutionsLimit()));
                    updateSubsButtons();
                } catch (Exception ex) {
                }
            }

            private void refreshSwapsCount() {

                try {
                    swapsCountText.setText(String.format("%d", draft.getSwapsLimit()));
                    updateSwapButtons();
                } catch (Exception ex) {
                }
            }

            /**
             * Detaches the switch listeners before setChecked, so restoring a state does not fire
             * them and rebind the row again. Each counter is redrawn after its switch is restored,
             * because the counter buttons depend on the switch state.
             */
            public void bind() {

                try {

                    clearListeners();

                    subsSwitch.setChecked(draft.isUseDefaultSources());
                    // Toggling live substitutions rebinds the row, which runs updateSubsButtons
                    // again with the new switch state.
                    subsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            draft.setUseDefaultSources(isChecked);
                            refreshAfterChange();
                        }
                    });

                    refreshSubsCount();

                    // The swap switch is restored from isCustomSources, which submitLeague also
                    // sends as swap_enabled.
                    swapSwitch.setChecked(draft.isCustomSources());
                    swapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            draft.setCustomSources(isChecked);
                            refreshAfterChange();
                        }
                    });

                    refreshSwapsCount();

                    // The four checkboxes are restored from their own draft getters, so a rebind
                    // after onSourceToggled shows what the draft now holds.
                    setCheckSelected(fonteVotiFMButton, draft.isUseCorriere());
                    setCheckSelected(fonteVotiJournalistsButton, draft.isUseFantagazzetta());
                    setCheckSelected(fonteVotiMIButton, draft.isUseGazzetta());
                    setCheckSelected(fonteVotiCommunityButton, draft.isUseSocial());

                    refreshAssistCheckboxes();

                } catch (Exception ex) {
                }
            }

            /**
             * Runs first in bind. Detaching here is what keeps the later setChecked calls silent.
             */
            public void clearListeners() {

                try {

                    subsSwitch.setOnCheckedChangeListener(null);
                    subsLiveCount.setText("");

                    swapSwitch.setOnCheckedChangeListener(null);
                    swapsCountText.setText("");

                } catch (Exception ex) {
                }
            }
        }

        /**
         * Step 3 form: public switch, approval switch, password, notes, participants counter, age
         * range and province. Like step 1, it removes its listeners and fills everything again
         * from the draft on each bind.
         */
        public class Step3ViewHolder extends RecyclerView.ViewHolder {

            private TextView publicText = null;
            private Switch publicSwitch = null;
            private Switch approvalSwitch = null;
            private LinearLayout publicLayout = null;
            private RelativeLayout passwordContainer = null;
            private TextView infoText = null;
            private RelativeLayout ageSelector = null;
            private TextView ageText = null;
            private RelativeLayout provinceSelector = null;
            private TextView provinceText = null;
            private EditText passwordInput = null;
            private ImageButton passwordToggle = null;
            private EditText notesInput = null;
            private TextView participantsText = null;
            private ImageButton participantsMinus = null;
            private ImageButton participantsPlus = null;

            public Step3ViewHolder(View itemView) {
                super(itemView);

                publicText = (TextView) itemView.findViewById(R.id.textPublic);
                publicSwitch = (Switch) itemView.findViewById(R.id.switchPublic);
                approvalSwitch = (Switch) itemView.findViewById(R.id.switchApproval);
                publicLayout = (LinearLayout) itemView.findViewById(R.id.layoutPublic);
                passwordContainer = (RelativeLayout) itemView.findViewById(R.id.layout_password_container);
                infoText = (TextView) itemView.findViewById(R.id.textInfo);
                ageSelector = (RelativeLayout) itemView.findViewById(R.id.layoutAgeSelector);
                ageText = (TextView) itemView.findViewById(R.id.textAge);
                provinceSelector = (RelativeLayout) itemView.findViewById(R.id.layoutProvinceSelector);
                provinceText = (TextView) itemView.findViewById(R.id.textProvince);
                passwordInput = (EditText) itemView.findViewById(R.id.textPassword);
                passwordToggle = (ImageButton) itemView.findViewById(R.id.imagePassword);
                notesInput = (EditText) itemView.findViewById(R.id.textNotes);
                participantsText = (TextView) itemView.findViewById(R.id.textParticipants);
                participantsMinus = (ImageButton) itemView.findViewById(R.id.buttonMinus);
                participantsPlus = (ImageButton) itemView.findViewById(R.id.buttonPlus);

                // The public label uses the regular face at 12 dip, and the info text uses it at
                // 14 dip.
                publicText.setTypeface(MyApplication.getTypeface("InterRegular"));
                publicText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

                infoText.setTypeface(MyApplication.getTypeface("InterRegular"));
                infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                // The keyboard's next action on the password moves to the notes. The done action
                // on the notes clears focus and hides the keyboard.
                passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            notesInput.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });

                notesInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            notesInput.clearFocus();
                            hideKeyboard();
                            return true;
                        }
                        return false;
                    }
                });

                participantsMinus.setClickable(true);
                participantsMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        decrementParticipants();
                    }
                });

                participantsPlus.setClickable(true);
                participantsPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        incrementParticipants();
                    }
                });
            }

            /**
             * Copies each password edit into the draft and re-evaluates the next button without
             * rebinding, so the cursor is not reset while typing.
             */
            private final TextWatcher passwordWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {

                        draft.setPassword(passwordInput.getText().toString());
                        updateNextButtonState();

                    } catch (Exception ex) {
                    }
                }
            };

            private final TextWatcher notesWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {

                        draft.setNotes(notesInput.getText().toString());
                        updateNextButtonState();

                    } catch (Exception ex) {
                    }
                }
            };

            /**
             * On focus loss, saves the field into the draft again and refreshes only the next
             * button. The switch listeners clear the password's focus, which triggers this for the
             * password.
             */
            private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        return;
                    }

                    if (v == null) {
                        return;
                    }

                    try {
                        if (v instanceof EditText) {

                            if (v == passwordInput) {
                                draft.setPassword(passwordInput.getText().toString());
                                refreshStep(false);
                            } else if (v == notesInput) {
                                draft.setNotes(notesInput.getText().toString());
                                refreshStep(false);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            };

            /**
             * Participants move in steps of two: 10 becomes 8 here, or 12 in
             * incrementParticipants. The counter buttons stop the range at 4 and 100.
             */
            private void decrementParticipants() {

                try {

                    hideKeyboard();
                    draft.setParticipants(draft.getParticipants() - 2);
                    refreshParticipantsCount();

                } catch (Exception ex) {
                }
            }

            private void incrementParticipants() {
                try {

                    hideKeyboard();
                    draft.setParticipants(draft.getParticipants() + 2);
                    refreshParticipantsCount();

                } catch (Exception ex) {
                }
            }

            private void styleCounterButton(ImageButton button, boolean enabled) {
                button.setClickable(enabled);
                button.setBackgroundResource(enabled ? R.drawable.league_creation_plus_minus_button_background : R.drawable.league_creation_plus_minus_button_background_disabled);
                ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(ContextCompat.getColor(LeagueCreatorActivity.this, enabled ? R.color.colorPrimary : R.color.newTextFieldBorderColor)));
            }

            /**
             * At 4 only plus works, at 100 only minus works, and anywhere else both work, for
             * example at 10.
             */
            private void updateParticipantButtons() {
                try {

                    if (draft.getParticipants() == 4) {
                        styleCounterButton(participantsMinus, false);
                        styleCounterButton(participantsPlus, true);
                    } else if (draft.getParticipants() == 100) {
                        styleCounterButton(participantsMinus, true);
                        styleCounterButton(participantsPlus, false);
                    } else {
                        styleCounterButton(participantsMinus, true);
                        styleCounterButton(participantsPlus, true);
                    }

                } catch (Exception ex) {
                }
            }

            private void refreshParticipantsCount() {
                try {
                    participantsText.setText(String.format("%d", draft.getParticipants()));
                    updateParticipantButtons();
                } catch (Exception ex) {
                }
            }

            /**
             * Switches the field between plain text and password input from the draft flag.
             * Setting a password input type makes TextView apply a monospace face, so the face and
             * size are set again afterwards.
             */
            private void updatePasswordVisibility() {

                try {

                    if (!draft.isPasswordHidden()) {
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        passwordToggle.setImageResource(R.drawable.eye);
                    } else {
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordToggle.setImageResource(R.drawable.eye_off);
                    }

                    passwordInput.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                    passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                } catch (Exception ex) {
                    Log.e("LoginNewActivity", ex.getLocalizedMessage());
                }
            }

            /**
             * Fills every field from the draft and attaches the listeners again. unbind runs
             * first, so restoring the values does not reach the draft.
             */
            public void bind() {

                try {

                    unbind();

                    publicSwitch.setChecked(draft.isPublicLeague());
                    publicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            try {

                                draft.setPublicLeague(isChecked);
                                hideKeyboard();
                                passwordInput.clearFocus();

                            } catch (Exception ex) {
                            } finally {
                                // The rebind shows or hides publicLayout from isPublicLeague, so the
                                // public-only fields appear or disappear as soon as the switch
                                // flips.
                                refreshAfterChange();
                            }
                        }
                    });

                    approvalSwitch.setChecked(draft.isApprovalRequired());
                    // The draft is updated in finally, so it changes even if hiding the keyboard
                    // throws. The rebind then locks or unlocks the password field.
                    approvalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            try {

                                hideKeyboard();
                                passwordInput.clearFocus();

                            } catch (Exception ex) {
                            } finally {
                                draft.setApprovalRequired(isChecked);
                                refreshAfterChange();
                            }
                        }
                    });

                    // With approval required, the password is cleared before the field is filled
                    // and before its watcher is attached. The field therefore shows empty and the
                    // draft holds null.
                    if (draft.isApprovalRequired()) {
                        draft.setPassword(null);
                    }

                    passwordInput.setText(draft.getPassword());
                    passwordInput.addTextChangedListener(passwordWatcher);
                    passwordInput.setOnFocusChangeListener(focusListener);
                    updatePasswordVisibility();

                    passwordToggle.setClickable(true);
                    passwordToggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The hidden or visible choice lives in the draft, so it survives a
                            // rebind.
                            draft.setPasswordHidden(!draft.isPasswordHidden());
                            updatePasswordVisibility();
                        }
                    });

                    // Approval required locks both the password field and its toggle and shows the
                    // disabled background. Without approval, both are usable again.
                    if (draft.isApprovalRequired()) {
                        passwordToggle.setClickable(false);
                        passwordInput.setEnabled(false);
                        passwordContainer.setBackgroundResource(R.drawable.background_text_field_league_creation_disabled);
                    } else {
                        passwordToggle.setClickable(true);
                        passwordInput.setEnabled(true);
                        passwordContainer.setBackgroundResource(R.drawable.background_text_field_league_creation_standard);
                    }

                    notesInput.setText(draft.getNotes());
                    notesInput.addTextChangedListener(notesWatcher);
                    notesInput.setOnFocusChangeListener(focusListener);

                    // Redraws the participant count and the counter button states for the current
                    // value.
                    refreshParticipantsCount();

                    // The age row shows the range name in upper case, and tapping it opens the age
                    // picker.
                    ageText.setText(draft.getAgeRange().getName().toUpperCase());
                    ageSelector.setClickable(true);
                    ageSelector.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAgeRangePicker();
                        }
                    });

                    // The province is displayed from getProvinceName, the name stored by
                    // onProvinceResult. With nothing chosen, the label is "QUALSIASI".
                    if (draft.getProvinceName() == null || draft.getProvinceName().isEmpty()) {
                        provinceText.setText("QUALSIASI");
                    } else {
                        provinceText.setText(draft.getProvinceName());
                    }

                    provinceSelector.setClickable(true);
                    provinceSelector.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openProvinceSelector();
                        }
                    });

                    // The public-only block is visible only while isPublicLeague is true. The values
                    // it holds are sent only in the public branch of submitLeague.
                    publicLayout.setVisibility(draft.isPublicLeague() ? View.VISIBLE : View.GONE);
                } catch (Exception ex) {
                }
            }

            /**
             * Listeners are removed first, so the setText calls below do not write empty values
             * into the draft.
             */
            public void unbind() {

                try {

                    passwordInput.removeTextChangedListener(passwordWatcher);
                    passwordInput.setOnFocusChangeListener(null);
                    passwordInput.setText("");

                    notesInput.removeTextChangedListener(notesWatcher);
                    notesInput.setOnFocusChangeListener(null);

                    publicSwitch.setOnCheckedChangeListener(null);
                    approvalSwitch.setOnCheckedChangeListener(null);
                    ageSelector.setClickable(false);
                    ageSelector.setOnClickListener(null);
                    ageText.setText("");
                    provinceSelector.setClickable(false);
                    provinceSelector.setOnClickListener(null);
                    provinceText.setText("");

                    passwordInput.setText("");
                    passwordToggle.setClickable(false);
                    passwordToggle.setOnClickListener(null);

                    notesInput.setText("");
                    participantsText.setText("");
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Builds the request from a template read from the league_settings.json asset, adds or
     * overrides the keys below from the draft and the session, and sends it together with the team
     * name through ApiClient.createLeague. If the template is missing or empty, an error toast is
     * shown before any dialog opens. Any key this method does not put keeps the template's value.
     */
    private void submitLeague() {

        try {

            // read data from config file
            Gson gson = new Gson();
            Type typeOfHashMap = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> newRequest = gson.fromJson(AppUtils.readAssetText(this, "league_settings.json"), typeOfHashMap);

            if (newRequest == null || newRequest.isEmpty()) {
                ToastUtils.error(this, "Siamo spiacenti ma si e' verificato un errore", Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog opens only after the template check, so the early return above has no
            // dialog to dismiss.
            progressDialog = ProgressDialogs.show(this, "Lega", "Creazione Lega in corso...", true, false);

            // set values
            newRequest.put("name", draft.getLeagueName());
            newRequest.put("admin_email", SessionManager.getInstance().getEmail());
            newRequest.put("start_day", String.valueOf(draft.getStartDay()));

            // Switches map to YES or NO, and counters are sent as decimal strings, so a limit of 3
            // becomes "3".
            newRequest.put("live_subs_enabled", draft.isUseDefaultSources() ? "YES" : "NO");
            newRequest.put("live_subs_max", String.valueOf(draft.getSubstitutionsLimit()));

            newRequest.put("swap_enabled", draft.isCustomSources() ? "YES" : "NO");
            newRequest.put("swap_max", String.valueOf(draft.getSwapsLimit()));

            newRequest.put("assistsource", draft.getRules());
            // Empty credits are sent as "0".
            newRequest.put("default_budget", String.valueOf(draft.getCredits() != null ? draft.getCredits() : 0));
            newRequest.put("sources", draft.getSources());
            // Submission time in the Rome time zone, formatted as two-digit day/month, four-digit
            // year and 24-hour hour:minute.
            newRequest.put("league_bids_end", currentTimestamp());

            if (draft.isPublicLeague()) { // public league

                // require_approval follows the approval switch, stored through setApprovalRequired.
                // password and description are trimmed. province sends the code stored through
                // setProvinceCode by onProvinceResult, not the name shown in the form.
                newRequest.put("require_approval", (draft.isApprovalRequired() ? "YES" : "NO"));
                newRequest.put("password", (draft.getPassword() != null) ? draft.getPassword().trim() : "");
                newRequest.put("province", (draft.getProvinceCode() != null) ? draft.getProvinceCode() : "");
                newRequest.put("description", (draft.getNotes() != null) ? draft.getNotes().trim() : "");
                newRequest.put("age", draft.getAgeRange().getValue());
                // The exact participant count is sent as openleague_target, and target is a bucket
                // derived from it below.
                newRequest.put("openleague_target", String.valueOf(draft.getParticipants()));

                // set target value
                if (draft.getParticipants() < 8) {
                    // Below 8 the bucket is "2", so 6 gives "2". Exactly 8 gives "8", 9 or 10 give
                    // "10", and 11 or 12 give "12".
                    newRequest.put("target", "2");
                } else if (draft.getParticipants() == 8) {
                    newRequest.put("target", "8");
                } else if (draft.getParticipants() <= 10) {
                    newRequest.put("target", "10");
                } else if (draft.getParticipants() <= 12) {
                    newRequest.put("target", "12");
                } else if (draft.getParticipants() <= 20) {
                    // 13 to 20 give "20", so 14 gives "20".
                    newRequest.put("target", "20");
                } else {
                    // Anything above 20, such as 22 or 100, gives "40".
                    newRequest.put("target", "40");
                }

            } else {
                // A private league blanks the public-only keys. require_approval and
                // openleague_target are not set on this path, so they keep whatever the template
                // held.
                newRequest.put("password", "");
                newRequest.put("province", "");
                newRequest.put("description", "");
                newRequest.put("age", "");
                newRequest.put("target", "");
            }

            // The team name is passed as its own argument, outside the map.
            ApiClient.createLeague(newRequest, draft.getTeamName(), new JsonHttpResponseHandler() {

                // A plain-text failure delegates to the JSON overload with a null body. There
                // errorResponse.getString throws, so the generic message is shown.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int code, Header[] headers, Throwable t, JSONObject errorResponse) {

                    // Callbacks can arrive after the activity is gone. Returning early avoids
                    // dismissing its dialog or showing toasts on it.
                    if (isDestroyed()) {
                        return;
                    }

                    progressDialog.dismiss();

                    try {
                        // Shows the server's error_message when the error body has one. Any
                        // failure to read it falls back to the generic message.
                        ToastUtils.error(LeagueCreatorActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ToastUtils.error(LeagueCreatorActivity.this, "Siamo spiacenti ma si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(int code, Header[] headers, JSONObject rispostaJson) {

                    if (isDestroyed()) {
                        return;
                    }

                    // On success the dialog closes, a confirmation toast shows, the screen
                    // finishes with RESULT_OK and an analytics event is recorded.
                    progressDialog.dismiss();
                    ToastUtils.success(LeagueCreatorActivity.this, "Congratulazioni! La tua Lega e' stata creata con successo", Toast.LENGTH_LONG).show();
                    finishOk();
                    AnalyticsHelper.trackEvent("User_Created_League", LeagueCreatorActivity.this);
                }
            });

        } catch (Exception ex) {

            // Reached when building or sending the request throws. The dialog may not exist yet if
            // the exception came before it opened, hence the null check.
            if (isDestroyed()) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            ToastUtils.error(this, "Siamo spiacenti ma si e' verificato un errore", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the soft keyboard using the window token of the content view, so it does not matter
     * which field has focus.
     */
    private void hideKeyboard() {
        try {
            View view = this.findViewById(android.R.id.content);
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty string if building the calendar or formatting fails.
     */
    private String currentTimestamp() {

        String value = "";
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
            value = outputFormat.format(cal.getTime());
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * Chooses the navigation buttons. Step 1 has only the full-width next button. Steps 2 and 3
     * show back and next, with the label "AVANTI" or "CREA LEGA". The enabled state is refreshed
     * afterwards, because the visible next button may have changed.
     */
    private void updateStepViews() {

        try {

            if (step == LeagueStep.generic) {
                nextFullButton.setVisibility(View.VISIBLE);
                smallButtonsLayout.setVisibility(View.GONE);
            } else if (step == LeagueStep.detail) {
                nextFullButton.setVisibility(View.GONE);
                smallButtonsLayout.setVisibility(View.VISIBLE);
                nextButton.setText("AVANTI");
            } else if (step == LeagueStep.participation) {
                nextFullButton.setVisibility(View.GONE);
                smallButtonsLayout.setVisibility(View.VISIBLE);
                nextButton.setText("CREA LEGA");
            }

            updateNextButtonState();
        } catch (Exception ex) {
        }
    }

    /**
     * Updates only the button visible for the current step, using the draft's validity for that
     * step's code.
     */
    private void updateNextButtonState() {

        try {

            if (step == LeagueStep.generic) {
                setButtonEnabled(nextFullButton, draft.isStepValid(step.getCode()));
            } else if (step == LeagueStep.detail) {
                setButtonEnabled(nextButton, draft.isStepValid(step.getCode()));
            } else if (step == LeagueStep.participation) {
                setButtonEnabled(nextButton, draft.isStepValid(step.getCode()));
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Disabling works through clickability plus grey styling. The view itself stays enabled, but
     * taps are ignored while it is not clickable.
     */
    private void setButtonEnabled(Button button, boolean enabled) {

        try {

            if (enabled) {
                button.setClickable(true);
                button.setBackgroundResource(R.drawable.home_green_button_background);
                button.setTextColor(ContextCompat.getColor(LeagueCreatorActivity.this, R.color.colorPrimary));
            } else {
                button.setClickable(false);
                button.setBackgroundResource(R.drawable.league_creator_disable_button_background);
                button.setTextColor(ContextCompat.getColor(LeagueCreatorActivity.this, R.color.grayScoreColor));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a page in a WebView inside the activity's bottom sheet. Both the close button and any
     * dismissal stop and destroy the WebView. The dismissal listener removes itself, so listeners
     * from earlier sheets do not pile up.
     */
    private void openGuide(String url) {

        try {

            // An empty or null URL opens nothing.
            if (url == null || url.isEmpty()) {
                return;
            }

            BottomSheetLayout bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);

            final View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_webview, bottomSheet, false);

            // The WebView is looked up after showWithSheetView, from the sheet view that the
            // layout now holds.
            bottomSheet.showWithSheetView(sheetView);

            final WebView webView = (WebView) bottomSheet.getSheetView().findViewById(R.id.webView);

            bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                @Override
                public void onDismissed(BottomSheetLayout layout) {
                    layout.removeOnSheetDismissedListener(this);
                    try {
                        webView.stopLoading();
                        webView.setWebChromeClient(null);
                        webView.setWebViewClient(null);
                        webView.destroy();
                    } catch (Exception ex) {
                    }
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                //nothing to implements
            });

            // JavaScript and DOM storage are turned on for the guide pages, and media may play
            // without a tap.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

            // Page load errors show a toast unless the activity has already been destroyed.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                    if (isDestroyed()) {
                        return;
                    }

                    ToastUtils.error(LeagueCreatorActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
                }
            });

            // Appends an app suffix to the default user agent. If the default is null, the suffix
            // alone is used.
            try {
                String userAgent = webView.getSettings().getUserAgentString();
                userAgent = userAgent != null ? userAgent.concat("-Goalbook App (Android)") : "Goalbook App (Android)";
                webView.getSettings().setUserAgentString(userAgent);
            } catch (Exception ex) {
            }

            webView.loadUrl(url);

            TextView guideTitle = (TextView) bottomSheet.getSheetView().findViewById(R.id.guideTitle);
            guideTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            ImageButton closeGuide = (ImageButton) bottomSheet.getSheetView().findViewById(R.id.closeGuide);

            closeGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        webView.stopLoading();
                        webView.setWebChromeClient(null);
                        webView.setWebViewClient(null);
                        webView.destroy();
                    } catch (Exception ex) {
                    }

                    // dismissSheet also fires the dismissal listener registered above.
                    bottomSheet.dismissSheet();
                }
            });
        } catch (Exception ex) {
            ToastUtils.error(this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the province chosen in the selector. Missing extras, or an empty code or name, clear
     * both province fields. The form then shows the "any" label and the request sends an empty
     * province. For example, a code with an empty name clears both.
     */
    private void onProvinceResult(Intent data) {

        try {

            hideKeyboard();

            if (data == null || data.getExtras() == null) {
                draft.setProvinceCode(null);
                draft.setProvinceName(null);
                refreshAfterChange();
                return;
            }

            // The "" defaults send missing keys into the same empty-value branch as empty strings.
            final String code = data.getExtras().getString("selectedCode", "");
            final String name = data.getExtras().getString("selectedName", "");

            if (code.isEmpty() || name.isEmpty()) {
                draft.setProvinceCode(null);
                draft.setProvinceName(null);
                refreshAfterChange();
                return;
            }

            // The code is kept through setProvinceCode and is what the request sends. The name is
            // kept through setProvinceName and is only displayed by the step 3 form.
            draft.setProvinceCode(code);
            draft.setProvinceName(name);
            refreshAfterChange();

        } catch (Exception ex) {
        }
    }

    /**
     * Rebinds the form row and recomputes the next button. It is used after changes the form must
     * redraw, such as a picker choice, a switch or a province result.
     */
    private void refreshAfterChange() {
        refreshStep(true);
    }

    /**
     * With false, only the next button is recomputed. Typing and focus loss use this so the field
     * being edited is not rebound under the user.
     */
    private void refreshStep(boolean refreshEverything) {

        try {

            if (refreshEverything) {
                adapter.notifyItemChanged(1);
            }

            updateNextButtonState();
        } catch (Exception ex) {
        }
    }

    /**
     * Rebinds both rows, so the header shows the new step and row 1 gets a holder of the new
     * step's type. It then scrolls back to the top.
     */
    private void refreshList() {
        try {
            adapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(0);
        } catch (Exception ex) {
        }
    }

    /**
     * Does no validation itself. Moving forward depends on the next button being non-clickable
     * while the step is invalid.
     */
    private void goToStep(LeagueStep next) {
        try {
            step = next;
            refreshAll();
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing while a sheet is already showing. Each age range becomes an option, marked
     * selected when its name matches the current one ignoring case.
     */
    private void showAgeRangePicker() {

        try {

            hideKeyboard();

            if (bottomSheet != null && bottomSheet.isSheetShowing()) {
                return;
            }

            BottomSheetHelper sheet = new BottomSheetHelper(bottomSheet);
            ArrayList<Option> options = new ArrayList<>();

            String currentAge = draft.getAgeRange().getName();

            for (LeagueSettings.AgeRange age : LeagueSettings.AgeRange.values()) {
                options.add(new Option(age.getName(), age.getValue(), currentAge.equalsIgnoreCase(age.getName())));
            }

            sheet.showMultiSelectionReadOnly(this, "Range di età", options, new BottomSheetHelper.ItemCallback() {
                @Override
                public void onItemSelected(Option ageOption) {

                    try {
                        for (LeagueSettings.AgeRange age : LeagueSettings.AgeRange.values()) {
                            // The return inside try still runs the finally block, so the sheet
                            // closes and the row is rebound whether or not a value matched.
                            if (age.getValue().equalsIgnoreCase(ageOption.getValue())) {
                                draft.setAgeRange(age);
                                return;
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        bottomSheet.dismissSheet();
                        refreshAfterChange();
                    }
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * From step 1 or 2 it advances one step. From step 3 it submits instead of moving.
     */
    private void nextStep() {
        try {

            hideKeyboard();

            if (step == LeagueStep.generic) {
                goToStep(LeagueStep.detail);
            } else if (step == LeagueStep.detail) {
                goToStep(LeagueStep.participation);
            } else if (step == LeagueStep.participation) {
                submitLeague();
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Goes back one step. On step 1, which has no back button, nothing happens.
     */
    private void previousStep() {
        try {

            hideKeyboard();

            if (step == LeagueStep.detail) {
                goToStep(LeagueStep.generic);
            } else if (step == LeagueStep.participation) {
                goToStep(LeagueStep.detail);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Passes the current province code as "selected" when one is set. The choice comes back
     * through provinceLauncher.
     */
    private void openProvinceSelector() {

        try {

            hideKeyboard();

            Intent i = new Intent(this, ProvinceSelectorActivity.class);
            if (draft.getProvinceCode() != null) {
                i.putExtra("selected", draft.getProvinceCode());
            }

            provinceLauncher.launch(i);

        } catch (Exception ex) {
        }
    }

    /**
     * Removes every "a" from the label and parses the rest, so "12a" gives 12. Non-numeric text
     * throws inside the try and leaves the start day unchanged. Null or empty input is ignored.
     */
    @Override
    public void onClick(String value) {

        try {

            if (value == null || value.isEmpty()) {
                return;
            }

            value = value.replace("a", "");
            draft.setStartDay(Integer.parseInt(value));
            refreshAfterChange();

        } catch (Exception ex) {
        }
    }

    /**
     * Offers days 1 to 38, each labelled like "7a" with the plain number as its value, and marks
     * the current day as selected.
     */
    private void showStartDayPicker() {

        try {

            hideKeyboard();

            BottomSheetHelper sheet = new BottomSheetHelper(bottomSheet);
            ArrayList<Option> options = new ArrayList<>();

            int currentDay = draft.getStartDay();

            for (int day = 1; day <= 38; ++day) {
                options.add(new Option(String.format("%da", day), String.valueOf(day), currentDay == day));
            }

            sheet.showMultiSelectionReadOnly(this, "Seleziona giornata", options, new BottomSheetHelper.ItemCallback() {
                @Override
                public void onItemSelected(Option day) {

                    try {
                        // The start day is stored through setStartDay. The same getter is sent
                        // as start_day and shown in step 1 with the "a" suffix.
                        draft.setStartDay(Integer.parseInt(day.getValue()));
                    } catch (Exception ex) {
                    } finally {
                        bottomSheet.dismissSheet();
                        refreshAfterChange();
                    }
                }
            });

        } catch (Exception ex) {
        }
    }

    /**
     * Redraws both rows and then the navigation buttons after a step change.
     */
    private void refreshAll() {

        try {
            refreshList();
            updateStepViews();
        } catch (Exception ex) {
        }
    }
}
