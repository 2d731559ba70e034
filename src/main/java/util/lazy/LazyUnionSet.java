/*
 * Collects value providers and resolves them into one shared concurrent set on the first get();
 * sources added after that are resolved as soon as they are added. Until the first get(), result
 * is null and sources wait in pending; afterwards pending is null and result holds the values.
 * get() returns a read-only view of that live set.
 */
package util.lazy;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import provider.ValueProvider;

class LazyUnionSet<T> implements ValueProvider<Set<T>> {

	private volatile Set<T>          result  = null;
	private volatile Set<ValueProvider<T>> pending = Collections.newSetFromMap(new ConcurrentHashMap<>());

	LazyUnionSet(Collection<ValueProvider<T>> sources) {
		pending.addAll(sources);
	}

	@SuppressWarnings("unchecked")
	static LazyUnionSet<?> fromCollection(Collection<ValueProvider<?>> sources) {
		return new LazyUnionSet<>((Set) sources);
	}

	private synchronized void flushPending() {
		for (ValueProvider<T> source : pending) {
			result.add(source.get());
		}
		pending = null;
	}

	synchronized void addSource(ValueProvider<T> source) {
		if (result == null) pending.add(source);
		else result.add(source.get ());
	}

	@Override
	public Set<T> get() {
		// Resolve all pending sources on first access
		if (result == null) {
			synchronized (this) {
				if (result == null) {
					result = Collections.newSetFromMap(new ConcurrentHashMap<>());
					flushPending();
				}
			}
		}

		return Collections.unmodifiableSet(result);
	}
}
