// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter (SectionedRecyclerViewAdapter), which
// no registry here serves: only the members the app calls, written from its callers. One list
// made of its sections in the order they were added.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();

    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    public void addSection(String tag, Section section) {
        sections.put(tag, section);
    }

    public SectionAdapter getAdapterForSection(String tag) {
        Section section = sections.get(tag);
        if (section == null) throw new IllegalArgumentException("Invalid tag: " + tag);
        return new SectionAdapter(this, section);
    }

    int getSectionPosition(Section target) {
        int position = 0;
        for (Section section : sections.values()) {
            if (section == target) return position;
            position += section.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Section not in adapter");
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Each section counts as its header plus content rows, unlike the library, which also
        // counts a section's footer row and leaves out sections that have been made invisible.
        for (Section section : sections.values()) count += section.getSectionItemsTotal();
        return count;
    }

    /** View types: 2 * section index for a header, 2 * section index + 1 for an item. */
    @Override
    public int getItemViewType(int position) {
        int index = 0;
        for (Section section : sections.values()) {
            int total = section.getSectionItemsTotal();
            // Two view types per section, even for a header and odd for an item, where the library
            // reserves six per section: header, footer, loaded item, loading, failed and empty.
            if (position < total) return 2 * index + (section.hasHeader() && position == 0 ? 0 : 1);
            position -= total;
            index++;
        }
        throw new IndexOutOfBoundsException("Invalid position");
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Section section = (Section) sections.values().toArray()[viewType / 2];
        boolean header = viewType % 2 == 0;
        int layout = header ? section.parameters.headerResourceId : section.parameters.itemResourceId;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            int total = section.getSectionItemsTotal();
            if (position < total) {
                if (section.hasHeader()) {
                    if (position == 0) {
                        section.onBindHeaderViewHolder(holder);
                        return;
                    }
                    position--;
                }
                section.onBindItemViewHolder(holder, position);
                return;
            }
            position -= total;
        }
    }
}
