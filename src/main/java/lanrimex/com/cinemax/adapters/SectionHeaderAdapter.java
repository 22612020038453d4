/*
 * Merges header rows into another adapter's rows. setSections sorts the sections by the base row
 * each starts at and records where each header lands in the combined list. Every combined position
 * is then either a header, found by matching that recorded position, or a base row, found by
 * subtracting the headers at or before it. For base rows, view types, holder creation and binding
 * go to the base adapter; headers use their own type and layout.
 */
package lanrimex.com.cinemax.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Wraps a list's adapter and shows a header row before the rows where each section starts.
 */
public class SectionHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type reserved for headers; the base adapter's own view types need to differ from -1.
     */
    private static final int SECTION_TYPE = -1;
    private final Context context;
    private final int sectionLayout;
    private final int titleTextId;
    private final RecyclerView.Adapter baseAdapter;
    private SectionItem[] sections = new SectionItem[0];

    public static class SectionItem {
        final int firstPosition;
        final CharSequence title;
        int sectionedPosition;

        public SectionItem(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public SectionHeaderAdapter(Context context, int sectionLayout, int titleTextId, RecyclerView.Adapter baseAdapter) {
        this.context = context;
        this.sectionLayout = sectionLayout;
        this.titleTextId = titleTextId;
        this.baseAdapter = baseAdapter;
    }

    /** The sections, each placed before the base row it starts at. */
    public void setSections(SectionItem[] sections) {
        // Cloning keeps the caller's array order, but the SectionItem objects are shared and their
        // sectionedPosition is written here.
        this.sections = sections.clone();
        Arrays.sort(this.sections, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));
        // Each header pushes later rows down by one, so the i-th sorted section sits at
        // firstPosition + i; e.g. sections at base rows 0 and 3 land at 0 and 4.
        for (int i = 0; i < this.sections.length; i++) this.sections[i].sectionedPosition = this.sections[i].firstPosition + i;
        notifyDataSetChanged();
    }

    private SectionItem sectionAt(int position) {
        for (SectionItem section : sections) if (section.sectionedPosition == position) return section;
        return null;
    }

    /**
     * Counts the headers at or before the position and subtracts them. With headers at 0 and 4,
     * position 5 counts two and maps to base row 3.
     */
    private int basePosition(int position) {
        int offset = 0;
        for (SectionItem section : sections) {
            if (section.sectionedPosition > position) break;
            offset++;
        }
        return position - offset;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionAt(position) != null ? SECTION_TYPE : baseAdapter.getItemViewType(basePosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != SECTION_TYPE) return baseAdapter.onCreateViewHolder(parent, viewType);
        View view = LayoutInflater.from(context).inflate(sectionLayout, parent, false);
        // Headers need no holder fields; the title view is looked up each time a header is bound.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionItem section = sectionAt(position);
        if (section != null) ((TextView) holder.itemView.findViewById(titleTextId)).setText(section.title);
        else baseAdapter.onBindViewHolder(holder, basePosition(position));
    }

    @Override
    public int getItemCount() {
        // One row for each base item plus one for each section.
        return baseAdapter.getItemCount() + sections.length;
    }
}
