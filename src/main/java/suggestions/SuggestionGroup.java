/*
 * Pairs a QueryToken with the suggestions found for it. Both are fixed at construction, and the
 * list is returned as stored, without a copy, so changes made by the caller are visible through
 * getSuggestions.
 */
package suggestions;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

import java.util.List;

import com.linkedin.android.spyglass.tokenization.QueryToken;

/**
 * A {@link QueryToken} and its associated {@link Suggestible} results
 */
public class SuggestionGroup {

    private final QueryToken owner;
    private final List<? extends Suggestible> suggestions;

    public SuggestionGroup(QueryToken owner, List<? extends Suggestible> suggestions) {
        this.owner = owner;
        this.suggestions = suggestions;
    }

    public List<? extends Suggestible> getSuggestions() {
        return suggestions;
    }


}
