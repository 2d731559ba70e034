package suggestions;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import suggestionui.SuggestionPresenter;
import suggestionui.SuggestionViewBuilder;
import com.linkedin.android.spyglass.tokenization.QueryToken;

/**
 * A {@link BaseAdapter} that shows suggestions, using a {@link SuggestionViewBuilder}
 * to build the View for each one.
 */
public class SuggestionAdapter extends BaseAdapter {

    /**
     * Not written by any method shown; getCount, getItem and getView read it, so the adapter stays
     * empty unless it is filled elsewhere.
     */
    private final List<Suggestible> suggestions;

    /**
     * Terms requested from each source, built up across calls. Only addRequestedTerms uses the
     * lock; the other fields are read without it.
     */
    private final Map<QueryToken, Set<String>> requestedTerms;
    private final Map<String, SuggestionGroup> groups;

    private final Object lock = new Object();

    private final Context context;
    private final Resources resources;
    private final LayoutInflater inflater;
    private SuggestionPresenter presenter;
    private SuggestionViewBuilder viewBuilder;

    /**
     * Creates a new {@link SuggestionAdapter} instance.
     *
     * @param context      A {@link Context}
     * @param presenter    A {@link SuggestionPresenter}; no views are built while it is null
     * @param viewBuilder  A {@link SuggestionViewBuilder} that generates Views for suggestions
     */
    public SuggestionAdapter(Context context, SuggestionPresenter presenter, SuggestionViewBuilder viewBuilder) {
        this.groups = new HashMap<>();
        this.requestedTerms = new HashMap<>();
        this.context = context;
        this.resources = context.getResources();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.presenter = presenter;
        this.viewBuilder = viewBuilder;
        this.suggestions = new ArrayList<>();
    }

    /**
     * Clear all cached results
     */
    public void clearCache() {
        // Only the groups are cleared. The displayed suggestions and the requested terms are left
        // as they are.
        groups.clear();
        notifyDataSetChanged();
    }

    @Override
    public Suggestible getItem(int position) {
        // Out-of-range positions, including negative ones, give null instead of throwing; getView
        // passes that null on to the view builder.
        if (position >= 0 && position < suggestions.size()) {
            return suggestions.get(position);
        }
        return null;
    }

    /**
     * Records the terms that were requested from the given source.
     * @param source The originating {@link QueryToken} of the suggestions
     * @param terms  A list of terms that were requested
     */
    public void addRequestedTerms(QueryToken source, List<String> terms) {
        // Looking up, creating and storing the per-source set happen under one lock, so two
        // concurrent calls for the same source cannot each create a set and lose the other's
        // terms.
        synchronized (lock) {
            Set<String> cachedTermsForSource = requestedTerms.get(source);
            if (cachedTermsForSource == null) {
                cachedTermsForSource = new HashSet<>();
            }
            // Duplicate terms collapse in the set. A null terms list throws here, after a new set
            // may have been created but before it is stored.
            cachedTermsForSource.addAll(terms);
            requestedTerms.put(source, cachedTermsForSource);
        }
    }

    /**
     * @param viewBuilder The new {@link SuggestionViewBuilder} to use
     */
    public void setViewBuilder(SuggestionViewBuilder viewBuilder) {
        this.viewBuilder = viewBuilder;
    }

    /**
     * @param presenter The new {@link SuggestionPresenter} to use
     */
    public void setPresenter(SuggestionPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Suggestible suggestible = this.getItem(position);
        // While presenter is null, no view is built and null is returned. viewBuilder itself is
        // not checked.
        return presenter != null
                ? viewBuilder.build(suggestible, convertView, parent, context, inflater, resources)
                : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not follow its item when the list changes.
        return position;
    }

}
