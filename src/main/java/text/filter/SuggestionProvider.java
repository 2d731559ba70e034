package text.filter;

import java.util.List;

import suggestionsource.SuggestionSource;

public interface SuggestionProvider {
    /**
     * Implementations choose which candidate strings to offer for src.
     */
    List<String> getCandidates(SuggestionSource src);
}
