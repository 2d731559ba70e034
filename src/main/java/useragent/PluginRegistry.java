package useragent;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Process-wide set of plugin entries that LibraryUserAgent appends, read anew on each call.
 */
public final class PluginRegistry {
    private static PluginRegistry instance;
    private final Set<LibraryInfo> plugins = new LinkedHashSet<>();

    public static synchronized PluginRegistry getInstance() {
        if (instance == null) instance = new PluginRegistry();
        return instance;
    }

    public synchronized Set<LibraryInfo> getPlugins() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(plugins));
    }
}
