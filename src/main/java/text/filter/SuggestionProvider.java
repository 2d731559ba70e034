package text.filter;

import java.util.List;

import suggestion.SuggestionSource;

public interface SuggestionProvider {
    /**
     * Implementations choose which candidate strings to offer for src.
     */
    List<String> getCandidates(SuggestionSource src);
}
