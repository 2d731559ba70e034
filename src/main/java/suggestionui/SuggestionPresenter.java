package suggestionui;

/**
 * Shows the suggestions; SuggestionAdapter builds views only while it has one.
 */
public interface SuggestionPresenter {
}
