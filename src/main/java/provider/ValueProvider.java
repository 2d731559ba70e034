package provider;

/**
 * Hands out a value on request; LazyUnionSet resolves its sources through it.
 */
public interface ValueProvider<T> {
    T get();
}
