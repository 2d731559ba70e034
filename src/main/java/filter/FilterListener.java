package filter;

import java.util.Set;

/**
 * Answer of a filter sheet: the chosen keys when OK is tapped, or reset.
 */
public interface FilterListener {
    void onApply(Set<String> selection);

    void reset();
}
