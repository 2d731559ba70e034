/*
 * Supplies one section for a sectioned RecyclerView adapter: a header whose title text is blanked
 * and one tool row whose tap is passed on to the ClickListener given at construction. The adapter
 * library calls getHeaderViewHolder and getItemViewHolder to wrap the inflated layouts, then the
 * matching bind method. Both holders are ToolHeaderHolder, built with 1 for the header and 0 for
 * the row.
 */
package com.torverex.fantamaster.newguida;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.R;

import guide.ToolHeaderHolder;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

public class GoalkeepersSection extends Section {

    private Context context = null;
    private ClickListener listener = null;

    /**
     * Layouts are fixed through the SectionParameters handed to super, and the footer is switched
     * off; a null listener is accepted and just makes taps do nothing.
     */
    public GoalkeepersSection(Context context, ClickListener clickListener) {
        super(SectionParameters.builder()
                .itemResourceId(R.layout.guida_new_goalkeepers_section_tool)
                .headerResourceId(R.layout.guida_new_goalkeepers_section_header)
                .build());

        try {
            setHasFooter(false);
            this.context = context;
            this.listener = clickListener;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder) {
        ToolHeaderHolder h = (ToolHeaderHolder) holder;
        h.headerTitle.setText("");
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int sectionPosition) {
        ToolHeaderHolder h = (ToolHeaderHolder) holder;

        try {
            h.toolLayout.setClickable(true);
            // The click listener is set again on each bind, so a recycled row view reports to this
            // section's listener; any exception thrown by the callback is swallowed.
            h.toolLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if(listener != null)
                            listener.onSectionClick();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    // the section holds a single tool row
    @Override
    public int getContentItemsTotal() {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new ToolHeaderHolder(view, 1);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ToolHeaderHolder(view, 0);
    }

    /**
     * Callback for a tap on the tool row; it takes no arguments because the section has only one
     * row.
     */
    public interface ClickListener {
        void onSectionClick();
    }

}
