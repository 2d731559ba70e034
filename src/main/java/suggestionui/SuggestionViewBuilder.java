package suggestionui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

/**
 * Builds the row view that SuggestionAdapter shows for one suggestion.
 */
public interface SuggestionViewBuilder {
    View build(Suggestible suggestion, View convertView, ViewGroup parent, Context context,
               LayoutInflater inflater, Resources resources);
}
