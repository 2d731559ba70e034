/*
 * Returns candidate strings for the query token it is given.
 */
package text.filter;

import java.util.List;

import com.linkedin.android.spyglass.tokenization.QueryToken;

public interface SuggestionProvider {
    List<String> getCandidates(QueryToken src);
}
