package suggestions;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

import java.util.List;

import suggestionsource.SuggestionSource;

/**
 * A {@link SuggestionSource} and its associated {@link Suggestible} results
 */
public class SuggestionGroup {

    private final SuggestionSource owner;
    /**
     * Kept by reference, so later changes to the caller's list show through getSuggestions.
     */
    private final List<? extends Suggestible> suggestions;

    public SuggestionGroup(SuggestionSource owner, List<? extends Suggestible> suggestions) {
        this.owner = owner;
        this.suggestions = suggestions;
    }

    public List<? extends Suggestible> getSuggestions() {
        return suggestions;
    }


}
