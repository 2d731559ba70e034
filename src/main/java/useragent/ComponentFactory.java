package useragent;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/**
 * Factory for creating components for use creating user agents.
 */
public class ComponentFactory {

    /**
     * Creates a library user agent component with the given name and version.
     */
    public static Component<?> createLibrary(String name, String version) {
        // Contributes one fixed entry to the LibraryInfo set that LibraryUserAgent collects.
        return Component.intoSet(LibraryInfo.create(name, version), LibraryInfo.class);
    }

    /**
     * Creates a library user agent with the given base name, using the context to get the version with the extractor.
     */
    public static Component<?> createWithContext(final String name, final ValueExtractor<Context> extractor) {
        // The version is extracted only when the container builds this component, so the Context
        // dependency must be available then.
        return Component.intoSetBuilder(LibraryInfo.class).add(Dependency.required(Context.class)).factory(container ->
                buildWithContext(name, extractor, container)).build();
    }

    private static LibraryInfo buildWithContext(final String name, final ValueExtractor extractor, final ComponentContainer container) {
        return LibraryInfo.create(name, extractor.extract(container.get(Context.class)));
    }

    /**
     * Interface for injectable method to obtain a value based on a context.
     */
    public interface ValueExtractor<T> {
        /**
         * Returns the version string for the given context.
         */
        String extract(T context);
    }
}
