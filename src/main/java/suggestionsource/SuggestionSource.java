package suggestionsource;

/**
 * Where a group of suggestions came from; SuggestionAdapter and SuggestionGroup key their results
 * by it.
 */
public interface SuggestionSource {
}
