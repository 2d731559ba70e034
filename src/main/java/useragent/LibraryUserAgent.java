/*
 * Builds a user agent string from the library versions registered as LibraryInfo set components,
 * plus any plugins held by PluginRegistry. The library part is formatted once in the constructor.
 * Plugins are read on each getUserAgent call and appended after a space.
 */
package useragent;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/**
 * Provides a user agent by reporting library and plugin versions.
 */
public class LibraryUserAgent implements UserAgentSource {
    private final String userAgentBase;
    private final PluginRegistry registry;

    LibraryUserAgent(Set<LibraryInfo> libraries, PluginRegistry registry) {
        this.userAgentBase = formatPlugins(libraries);
        this.registry = registry;
    }

    public static Component<UserAgentSource> create() {
        return Component.builder(UserAgentSource.class).add(Dependency.setOf(LibraryInfo.class)).factory(LibraryUserAgent::fromContainer).build();
    }

    private static UserAgentSource fromContainer(ComponentContainer container) {
        return new LibraryUserAgent(container.setOf(LibraryInfo.class), PluginRegistry.getInstance());
    }

    /**
     * Joins entries as name/version, separated by single spaces, in the set's iteration order.
     * Libraries a 1.0 and b 2.0 give a/1.0 b/2.0; an empty set gives an empty string.
     */
    private static String formatPlugins(Set<LibraryInfo> plugins) {
        StringBuilder buffer = new StringBuilder();
        final Iterator<LibraryInfo> iterator = plugins.iterator();
        while (iterator.hasNext()) {
            final LibraryInfo plugin = iterator.next();
            buffer.append(plugin.getName());
            buffer.append('/');
            buffer.append(plugin.getVersion());
            if (iterator.hasNext()) {
                buffer.append(' ');
            }
        }
        return buffer.toString();
    }

    @Override
    public String getUserAgent() {
        // With no plugins, the cached base is returned unchanged.
        if (registry.getPlugins().isEmpty()) {
            return userAgentBase;
        }
        return userAgentBase + ' ' + formatPlugins(registry.getPlugins());
    }
}
