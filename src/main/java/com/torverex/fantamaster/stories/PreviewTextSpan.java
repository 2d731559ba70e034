package com.torverex.fantamaster.stories;

import android.text.style.UnderlineSpan;

import com.linkedin.android.spyglass.mentions.Mentionable;

/**
 * Marks a mention's range in a story overlay's text (underlined, as the story preview shows
 * mentions) and keeps the mention, so the text dialog can be reopened with it.
 */
public class PreviewTextSpan extends UnderlineSpan {
    public final Mentionable mention;

    public PreviewTextSpan(Mentionable mention) {
        this.mention = mention;
    }
}
