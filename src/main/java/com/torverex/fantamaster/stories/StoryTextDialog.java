/*
 * Full-screen dialog for writing a story caption with a chosen colour, an optional solid rounded
 * background, and @-mentions picked from the public mentions list. A caller may call restoreState
 * before the view is created to preload text, colour, mode and mention spans, and must call
 * setListener before the user can cancel, go back or save. While the user types, the font size is
 * shrunk or grown to fit the box, and mention suggestions replace the colour picker. Save turns
 * soft wraps into hard line breaks and shifts mention offsets to match, then passes everything to
 * OnTextSaveListener.onSave.
 */
package com.torverex.fantamaster.stories;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.R;

import cz.intik.overflowindicator.OverflowPagerIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;

public class StoryTextDialog extends DialogFragment implements SuggestionsVisibilityManager {
    /**
     * Configures the mention tokenizer that onCreateView attaches to editText.
     */
    private static final WordTokenizerConfig TOKENIZER_CONFIG = new WordTokenizerConfig.Builder()
            .setMaxNumKeywords(2)
            .setThreshold(1)
            .build();

    private OnTextSaveListener listener;
    private MentionsEditText editText;
    private LinearLayout colorsLayout;
    private LinearLayout mentionsLayout;
    private RecyclerView mentionsRecycler;
    private MentionSuggestionAdapter mentionsAdapter;

    private ShareStyle mentionStyle;

    /**
     * Holds 30 swatches, which ColorPickerAdapter shows in pages of 10, giving 3 pages.
     */
    private int[] colors = new int[]{
            Color.WHITE, Color.BLACK,
            Color.parseColor("#072AC8"), Color.parseColor("#1E96FC"), Color.parseColor("#00C49A"),
            Color.parseColor("#FFE156"), Color.parseColor("#FB6376"), Color.parseColor("#F05365"),
            Color.parseColor("#B20D30"), Color.parseColor("#826AED"), Color.parseColor("#FF2E00"),
            Color.parseColor("#FCB1A6"), Color.parseColor("#FFD6AF"), Color.parseColor("#C49E85"),
            Color.parseColor("#6B4E3E"), Color.parseColor("#104911"), Color.parseColor("#548C2F"),
            Color.parseColor("#00916E"), Color.parseColor("#61A0AF"),
            Color.parseColor("#96C9DC"), Color.parseColor("#080808"),
            Color.parseColor("#181818"), Color.parseColor("#333333"),
            Color.parseColor("#555555"), Color.parseColor("#606060"),
            Color.parseColor("#777777"), Color.parseColor("#808080"),
            Color.parseColor("#999999"), Color.parseColor("#B8B8B8"),
            Color.parseColor("#C8C8C8")
    };

    /**
     * In full-background mode this is the background colour and the glyphs use its black/white
     * reverse; otherwise it is the glyph colour.
     */
    private int textColor = Color.WHITE;
    private String text = "";
    private ArrayList<UserMention> initialMentions;
    private Boolean fullBackground = false;

    private Map<Integer, Integer> colorCache = new HashMap<>();
    /**
     * Holds a RoundedBackgroundSpan that is created in onCreateView and is attached to the text
     * only while fullBackground is set.
     */
    private Object backgroundSpan;

    /**
     * Supplies the candidates for @-suggestions; it is filled by the caller and matched
     * case-insensitively by name.
     */
    public List<UserMention> mentions = new ArrayList<>();

    public StoryTextDialog() {
    }

    /**
     * Stores the line count seen by the last afterTextChanged, so that resizing runs only when the
     * number of lines changes.
     */
    private int lineCount = 0;

    /**
     * Stores the colour, then either draws the glyphs in the reverse colour on a background of
     * this colour, or draws them in this colour directly. It then gives every mention span a fresh
     * style so the mentions match the new mode.
     */
    private void applyTextColor(final int textColor) {
        this.textColor = textColor;

        if (fullBackground) {

            editText.setTextColor(textColor == Color.WHITE ? Color.BLACK : Color.WHITE);

            ((RoundedBackgroundSpan) backgroundSpan).setColor(textColor);
            // Setting the already-attached span again moves it, so the background covers the whole
            // current text.
            editText.getEditableText().setSpan(backgroundSpan, 0, editText.getEditableText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            editText.setTextColor(textColor);
        }

        for (MentionSpan span : editText.getMentionsText().getMentionSpans()) {
            ((StoryTextMentionSpan)span).style = buildStyle().build();
        }
    }

    /**
     * Lays the text out at curSize times density and recurses with curSize + 1 until the laid-out
     * height divided by density exceeds the measured height. It returns the first size that
     * overflows. This method has no upper bound; afterTextChanged caps its result at 80.
     */
    private float growTextToFit(float curSize) {
        String strText = editText.getText().toString();
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(curSize*getResources().getDisplayMetrics().density);
        StaticLayout staticLayout = new StaticLayout(strText, textPaint,
                editText.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        float fontSize;
        if (( (float)staticLayout.getHeight()/getResources().getDisplayMetrics().density) > editText.getMeasuredHeight()) {
            fontSize = curSize;
        } else {
            fontSize = growTextToFit(curSize + 1);
        }

        return fontSize;
    }

    /**
     * Mirrors growTextToFit downward: it recurses with curSize − 1 until the height fits below the
     * measured height. The floor at 1 ends the recursion for text that never fits.
     */
    private float shrinkTextToFit(float curSize) {
        String strText = editText.getText().toString();
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(curSize*getResources().getDisplayMetrics().density);
        StaticLayout staticLayout = new StaticLayout(strText, textPaint,
                editText.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        float fontSize;
        if (curSize <= 1 || ((float)staticLayout.getHeight()/getResources().getDisplayMetrics().density) < editText.getMeasuredHeight()) {
            fontSize = curSize;
        } else {
            fontSize = shrinkTextToFit(curSize - 1);
        }

        return fontSize;
    }

    /**
     * With a full background, primary and secondary are the reverse colour. Otherwise primary is
     * the text colour, secondary the reverse, and the background colour is 0.
     */
    private ShareStyle.ShareStyleBuilder buildStyle() {
        int reverseColor = textColor == Color.WHITE ? Color.BLACK : Color.WHITE;
        return fullBackground ?
                new ShareStyle.ShareStyleBuilder().setPrimaryColor(reverseColor).setBackgroundColor(textColor).setSecondaryColor(reverseColor).setTextColor(textColor) :
                new ShareStyle.ShareStyleBuilder().setPrimaryColor(textColor).setBackgroundColor(0).setSecondaryColor(reverseColor).setTextColor(textColor);
    }

    /**
     * Sets only the fields, so it must run before onCreateView, which reads them. Each mention's
     * start and end must lie within text, because they become span bounds.
     */
    public void restoreState(String text, int textColor, boolean fullBackground, ArrayList<UserMention> mentions) {
        this.text = text;
        this.textColor = textColor;
        this.fullBackground = fullBackground;
        this.initialMentions = mentions;
    }

    /**
     * Shows exactly one of the two bottom rows: the mention suggestions when visible is true,
     * otherwise the colour picker.
     */
    @Override
    public void displaySuggestions(boolean visible) {
        if (visible) {
            colorsLayout.setVisibility(View.GONE);
            mentionsLayout.setVisibility(View.VISIBLE);
        } else {
            colorsLayout.setVisibility(View.VISIBLE);
            mentionsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        return mentionsLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Notifies the listener when the dialog is dismissed by a cancel, for example the system back
     * key.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        listener.onFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the whole editor. It restores text and cursor, wires mention querying and span
     * replacement, re-applies saved mentions and the background mode, installs the auto-resize
     * watcher and the buttons, and sets up both horizontal lists and the window.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_story_text, container, false);

        editText = view.findViewById(R.id.editText);
        editText.requestFocus();
        editText.setText(text);
        // Puts the cursor at the end of the restored text.
        editText.setSelection(editText.getText().length());
        editText.setTokenizer(new WordTokenizer(TOKENIZER_CONFIG));
        editText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        // Only '@' tokens are handled. The keywords are lowercased and matched as a substring of
        // each lowercased name, so "@ro" matches "Torino". Each query installs a new adapter, and
        // an empty result hides the suggestion row.
        editText.setQueryTokenReceiver(new QueryTokenReceiver() {
            @Override
            public List<String> onQueryReceived(QueryToken querySignal) {
                if (!querySignal.getTokenString().startsWith("@"))
                    return null;

                List<String> delimiters = Collections.singletonList("mentions");

                String name = querySignal.getKeywords().toLowerCase();

                List<UserMention> filteredMentions = new ArrayList<>();

                if (mentions != null) {
                    for (UserMention mention : mentions) {
                        if (mention.name.toLowerCase().contains(name)) filteredMentions.add(mention);
                    }
                }

                suggestions.SuggestionGroup suggestionGroup = new suggestions.SuggestionGroup(querySignal, filteredMentions);
                mentionsAdapter = new MentionSuggestionAdapter(suggestionGroup.getSuggestions());
                mentionsRecycler.swapAdapter(mentionsAdapter, true);

                boolean hasSuggestions = filteredMentions.size() > 0;
                displaySuggestions(hasSuggestions);

                return delimiters;
            }
        });
        editText.setSuggestionsVisibilityManager(this);

        // Built from the restored colour and mode, and used only for the initial mention spans
        // below.
        mentionStyle = buildStyle().build();

        // onMentionAdded swaps the library's span for a StoryTextMentionSpan on a copy of the
        // mention; onMentionPartiallyDeleted records the span's new extent on that copy.
        editText.addMentionWatcher(new MentionsEditText.MentionWatcher() {
            @Override
            public void onMentionDeleted(Mentionable mention, String text, int offset, int length) {
            }

            @Override
            public void onMentionPartiallyDeleted(Mentionable mention, String text, int offset, int length) {
                // Records the new extent from the surviving text. For example, offset 5 with "Bo"
                // left gives 5..7.
                UserMention userMention = (UserMention) mention;
                userMention.start = offset;
                userMention.end = offset+text.length();
            }

            @Override
            public void onMentionAdded(Mentionable mention, String text, int offset, int length) {
                try {
                    UserMention userMention = (UserMention) ((UserMention)mention).clone();

                    userMention.start = offset;
                    // Stores length as end, and length is also the end bound of the span set
                    // below.
                    userMention.end = length;

                    MentionSpan span = editText.getMentionsText().getMentionSpanAtOffset(offset);
                    StoryTextMentionSpan mentionSpan = new StoryTextMentionSpan(userMention, buildStyle().build());
                    editText.getMentionsText().removeSpan(span);
                    editText.getMentionsText().setSpan(mentionSpan, offset, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        });

        // Restored mentions get their spans straight from the stored offsets; offsets beyond the
        // text length would make setSpan throw.
        if (initialMentions != null) {
            for (UserMention mention : initialMentions) {
                StoryTextMentionSpan span = new StoryTextMentionSpan(mention, mentionStyle);
                editText.getMentionsText().setSpan(span, mention.start, mention.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        int spanPadding = DimensionUtils.dpToPx(8);
        int spanRadius = DimensionUtils.dpToPx(5);
        // The background span is always created so that toggling the mode later can attach it.
        backgroundSpan = new RoundedBackgroundSpan(Color.WHITE, spanPadding, spanRadius);

        // Repeats the colour logic of applyTextColor without restyling mentions, because the
        // restored mentions already carry mentionStyle.
        if (fullBackground) {
            editText.setTextColor(textColor == Color.WHITE ? Color.BLACK : Color.WHITE);

            ((RoundedBackgroundSpan) backgroundSpan).setColor(textColor);
            editText.getEditableText().setSpan(backgroundSpan, 0, editText.getEditableText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            editText.setTextColor(textColor);
        }
        editText.setShadowLayer(spanPadding, 0, 0, Color.TRANSPARENT);
        // Gives the text the same padding as the background span.
        editText.setPadding(spanPadding,spanPadding,spanPadding,spanPadding);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editText.getLineCount() != lineCount) {
                    if (editText.getLineCount()*editText.getLineHeight() > editText.getMeasuredHeight()) {
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, shrinkTextToFit(editText.getTextSize()));
                    } else {
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(80, growTextToFit(editText.getTextSize())));
                    }
                }
                lineCount = editText.getLineCount();

                // An EXCLUSIVE_EXCLUSIVE span does not widen over appended text, so after each
                // edit it is re-spanned over the whole text.
                if (fullBackground) {
                    ((RoundedBackgroundSpan) backgroundSpan).setColor(textColor);
                    editable.setSpan(backgroundSpan, 0, editable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        });

        ImageButton backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses and then notifies the listener, without saving.
                dismiss();

                listener.onFinish();
            }
        });

        final ImageButton changeBackgroundButton = view.findViewById(R.id.change_background);
        changeBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the mode off removes the span here. Turning it on relies on
                // applyTextColor to attach the span. The icon is swapped to match the new mode.
                if (fullBackground) {
                    editText.getEditableText().removeSpan(backgroundSpan);
                    changeBackgroundButton.setImageDrawable(getResources().getDrawable(R.drawable.text_border));
                } else {
                    changeBackgroundButton.setImageDrawable(getResources().getDrawable(R.drawable.text_full));
                }
                fullBackground = !fullBackground;

                applyTextColor(textColor);
            }
        });

        final ImageButton saveButton = view.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Splits the text into its laid-out lines.
                    List<CharSequence> lines = AppUtils.getTextLines(editText);

                    String text = "";

                    // Soft-wrapped lines become explicit line breaks; mention offsets are shifted accordingly
                    for (int i = 0; i < lines.size(); i++) {
                        CharSequence line = lines.get(i);

                        // A line already ending in '\n' is kept as is. A soft-wrapped line gets a
                        // '\n' in the output string, and one is also inserted into editText at the
                        // line's end.
                        if (line.length() == 0) continue;

                        if (line.charAt(line.length() == 0 ? 0 : line.length()-1) == '\n') {
                            text += line.toString();
                        } else {
                            text += line.toString()+"\n";

                            Layout layout = editText.getLayout();
                            if (layout == null) continue;;
                            int start = layout.getLineStart(i);
                            int end = layout.getLineEnd(i);

                            for (MentionSpan span : editText.getMentionsText().getMentionSpans()) {
                                UserMention userMention = (UserMention)span.getMention();

                                // Offsets from the end of this line on move by one for the
                                // inserted break.
                                if (userMention.start >= end) {
                                    userMention.start++;
                                }

                                if (userMention.end > end) {
                                    userMention.end++;
                                }
                            }

                            editText.setText(editText.getText().insert(end, "\n"));
                        }
                    }

                    // Collects the mentions from the spans, whose offsets were shifted above.
                    ArrayList<UserMention> mentions = new ArrayList<>();

                    for (MentionSpan span : editText.getMentionsText().getMentionSpans()) {
                        mentions.add((UserMention) span.getMention());
                    }

                    // Trimming drops leading characters, so every mention shifts left by that
                    // count. For example, "  hi @Bob" loses 2, and a mention at 5..9 becomes 3..7.
                    // Text that is only whitespace shifts nothing.
                    String trimmed = text.trim();
                    int leading = trimmed.isEmpty() ? 0 : text.indexOf(trimmed);
                    for (UserMention mention : mentions) {
                        mention.start -= leading;
                        mention.end -= leading;
                    }
                    // Passes the glyph colour and the background colour (0 when there is no
                    // background), with the same reverse-colour rule as buildStyle.
                    listener.onSave(trimmed, fullBackground ? (Color.WHITE == textColor ? Color.BLACK : Color.WHITE) : textColor, editText.getTextSize(), fullBackground ? textColor : 0, mentions);

                    // Any exception skips dismiss, so the dialog stays open.
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The suggestion row starts with the full mentions list, but stays hidden until a query
        // shows it.
        mentionsRecycler = view.findViewById(R.id.mentionsRecycler);
        LinearLayoutManager mentionsLayoutManager = new LinearLayoutManager(getDialog().getContext());
        mentionsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mentionsRecycler.setLayoutManager(mentionsLayoutManager);

        mentionsAdapter = new MentionSuggestionAdapter(mentions);
        mentionsRecycler.setAdapter(mentionsAdapter);

        mentionsLayout = view.findViewById(R.id.linearMentions);
        mentionsLayout.setVisibility(View.GONE);
        colorsLayout = view.findViewById(R.id.linearColors);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getDialog().getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter();
        recyclerView.setAdapter(colorPickerAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), mentionsLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The indicator and the snap helper page the colour list one page of 10 swatches at a
        // time.
        OverflowPagerIndicator overflowPagerIndicator = view.findViewById(R.id.view_pager_indicator);
        overflowPagerIndicator.attachToRecyclerView(recyclerView);

        cz.intik.overflowindicator.SimpleSnapHelper indicatorDecoration = new cz.intik.overflowindicator.SimpleSnapHelper(overflowPagerIndicator);
        indicatorDecoration.attachToRecyclerView(recyclerView);

        // Uses a transparent window with no title, and keeps the soft keyboard shown.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setListener(OnTextSaveListener listener) {
        this.listener = listener;
    }

    /**
     * onSave receives the trimmed text, the glyph colour, the size in pixels, the background
     * colour or 0, and the shifted mentions. onFinish is called on cancel and on back, but not
     * after a save.
     */
    public interface OnTextSaveListener {
        void onSave(String text, int textColor, float textSize, int fullBackgroundColor, ArrayList<UserMention> mentions);
        void onFinish();
    }

    /**
     * Holder for rendering an individual item in the suggestions list
     **/
    public class MentionViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup itemContainer;
        public RoundedImageView teamImage;
        public TextView teamName;

        public MentionViewHolder(View parent) {
            super(parent);
            itemContainer = (ViewGroup) parent;
            teamImage = parent.findViewById(R.id.teamImage);
            teamName = parent.findViewById(R.id.teamName);
        }
    }

    /**
     * Prefixes '#' and parses the colour; a value that cannot be parsed falls back to the bluegrey
     * resource.
     */
    private static int parseTeamColor(View view, String hex) {
        try {
            return Color.parseColor("#" + hex);
        } catch (IllegalArgumentException e) {
            return ContextCompat.getColor(view.getContext(), R.color.bluegrey);
        }
    }

    /** Adapter class for managing the suggestions list **/
    private class MentionSuggestionAdapter extends RecyclerView.Adapter<MentionViewHolder> {

        private List<? extends Suggestible> mentions;

        public MentionSuggestionAdapter(List<? extends Suggestible> mentions) {
            this.mentions = mentions;
        }

        @Override
        public MentionViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.suggest_mention_layout, parent, false);
            return new MentionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MentionViewHolder holder, int pos) {

            final UserMention mention = (UserMention)mentions.get(pos);
            // An empty logoUrl draws a generated logo. primaryColor and secondaryColor are stored
            // without '#'; a missing or malformed one is drawn bluegrey.
            if ("".equals(mention.logoUrl)) {
                MyApplication.setDefaultTeamLogo(holder.teamImage, parseTeamColor(holder.itemView, mention.primaryColor), parseTeamColor(holder.itemView, mention.secondaryColor));
            } else {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mention.logoUrl, holder.teamImage);
            }
            holder.teamName.setText(mention.name);
            holder.itemView.setOnClickListener(v -> onMentionSelected(mention, v));
        }

        @Override
        public int getItemCount() {
            return mentions.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Uses a single view type.
            return 0;
        }

        /**
         * Inserts the touched mention into the text and hides the suggestions
         *
         * @param mention The mention object that was touched
         * @param view The view that was touched
         */
        private void onMentionSelected(UserMention mention, View view) {
            editText.insertMention(mention);
            // Swaps in an empty adapter so that the stale suggestions are dropped.
            mentionsRecycler.swapAdapter(new MentionSuggestionAdapter(new ArrayList<Suggestible>()), true);
            displaySuggestions(false);
            editText.requestFocus();
        }
    }

    public class ColorPageViewHolder extends RecyclerView.ViewHolder {
        public ColorPageViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private class ColorPickerAdapter extends RecyclerView.Adapter<ColorPageViewHolder> {
        @NonNull
        @Override
        public ColorPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.color_picker_cell, parent, false);
            return new ColorPageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ColorPageViewHolder holder, final int position) {
            LinearLayout colorLayout = holder.itemView.findViewById(R.id.llColors);
            colorLayout.removeAllViews();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int deviceWidth = displayMetrics.widthPixels;
            int imageSize = DimensionUtils.dpToPx(25);
            int imagePadding = (deviceWidth - (10 * imageSize))/11;

            for (int i = position*10; i < (position + 1)*10; i++) {
                if (i < colors.length) {
                    RoundedImageView radioButton = new RoundedImageView(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
                    params.setMargins(imagePadding, 0, 0, 0);
                    radioButton.setLayoutParams(params);
                    radioButton.mutateBackground(true);
                    radioButton.setOval(true);
                    radioButton.setBackgroundColor(colors[i]);
                    radioButton.setBorderColor(Color.WHITE);
                    radioButton.setBorderWidth((float) DimensionUtils.dpToPx(1));
                    final int color = colors[i];
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            applyTextColor(color);
                        }
                    });
                    colorLayout.addView(radioButton);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Rounds up to whole pages: 30 colours give 3 pages, and 31 would give 4.
         */
        @Override
        public int getItemCount() {
            return (colors.length / 10) + ((colors.length % 10 > 0) ? 1 : 0);
        }
    }
}
