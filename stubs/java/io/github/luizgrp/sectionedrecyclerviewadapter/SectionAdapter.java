// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter (SectionAdapter), which no registry
// here serves: only the members the app calls, written from its callers. Notifies the whole
// adapter of changes to one section, by positions inside that section's items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public class SectionAdapter {
    private final SectionedRecyclerViewAdapter adapter;
    private final Section section;

    SectionAdapter(SectionedRecyclerViewAdapter adapter, Section section) {
        this.adapter = adapter;
        this.section = section;
    }

    private int first() {
        return adapter.getSectionPosition(section) + (section.hasHeader() ? 1 : 0);
    }

    public void notifyItemChanged(int position) {
        adapter.notifyItemChanged(first() + position);
    }

    public void notifyItemRemoved(int position) {
        adapter.notifyItemRemoved(first() + position);
    }

    public void notifyAllItemsChanged() {
        adapter.notifyItemRangeChanged(first(), section.getContentItemsTotal());
    }
}
