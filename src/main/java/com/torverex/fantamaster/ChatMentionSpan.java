/*
 * A mention span that keeps the base mention styling but draws the mentioned text in the
 * extra-bold app typeface.
 */
package com.torverex.fantamaster;

import android.graphics.Typeface;
import android.text.TextPaint;

import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.MentionSpanConfig;
import com.linkedin.android.spyglass.mentions.Mentionable;

public class ChatMentionSpan extends MentionSpan {
    public ChatMentionSpan(Mentionable mentionable, MentionSpanConfig config) {
        super(mentionable, config);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super runs first so its styling is applied and only the typeface is replaced afterwards.
        super.updateDrawState(ds);
        Typeface font = MyApplication.getTypeface("AkrobatExtraBold");
        ds.setTypeface(font);
    }
}
