/*
 * Tests LazyUnionSet. Its providers are not called before the first get, each is called once, and
 * their values are merged into one set. A source added after that still shows up. The set handed
 * out refuses changes, and fromCollection accepts a Set but not a List.
 */
package util.lazy;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import provider.ValueProvider;

public class LazyUnionSetTest {

    @Test
    public void sourcesResolveOnFirstGetOnlyAndLaterSourcesGoStraightIn() {
        AtomicInteger calls = new AtomicInteger();
        ValueProvider<String> a = () -> { calls.incrementAndGet(); return "a"; };
        ValueProvider<String> b = () -> { calls.incrementAndGet(); return "b"; };
        LazyUnionSet<String> set = new LazyUnionSet<>(Arrays.asList(a, b));
        // Added before any get, it returns "a" again, a duplicate of the first source.
        set.addSource(() -> { calls.incrementAndGet(); return "a"; });
        assertEquals(0, calls.get());

        assertEquals(new HashSet<>(Arrays.asList("a", "b")), set.get());
        // Three sources give three calls, while the union has two elements because the two "a"
        // values merge.
        assertEquals(3, calls.get());
        set.get();
        // A second get calls no provider again, so the first result is kept.
        assertEquals(3, calls.get());

        // Added after the sources were resolved, its value appears in the next get.
        set.addSource(() -> "c");
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), set.get());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void theSetHandedOutIsReadOnly() {
        new LazyUnionSet<String>(new ArrayList<>()).get().add("x");
    }

    @Test(expected = ClassCastException.class)
    public void fromCollectionNeedsASet() {
        List<ValueProvider<?>> sources = new ArrayList<>();
        // The test expects a ClassCastException for a List.
        LazyUnionSet.fromCollection(sources);
    }

    @Test
    public void fromCollectionTakesASet() {
        Set<ValueProvider<?>> sources = new HashSet<>();
        sources.add(() -> 1);
        // One provider returning 1 gives a one-element set.
        assertEquals(1, LazyUnionSet.fromCollection(sources).get().size());
    }
}
