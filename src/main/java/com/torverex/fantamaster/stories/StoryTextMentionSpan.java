package com.torverex.fantamaster.stories;

import android.text.TextPaint;

import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.torverex.fantamaster.MyApplication;

/**
 * A mention in the story text dialog, drawn in the colours of its ShareStyle: primaryColor on the
 * padding colour (the fill in full-background mode, 0 otherwise), and when selected
 * secondaryColor on textColor.
 */
public class StoryTextMentionSpan extends MentionSpan {
    public ShareStyle style;

    public StoryTextMentionSpan(Mentionable mention, ShareStyle style) {
        super(mention);
        this.style = style;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(isSelected() ? style.secondaryColor : style.primaryColor);
        ds.bgColor = isSelected() ? style.textColor : style.backgroundColor;
        ds.setUnderlineText(true);
        ds.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
    }
}
