/*
 * Tests two wrappers around Moshi's plain String adapter. NonNullJsonAdapter rejects a JSON null
 * when reading and a Java null when writing, with a JsonDataException naming the path.
 * NullSafeJsonAdapter reads a JSON null as null, writes null as the literal null, and passes other
 * values to the wrapped adapter.
 */
package app.json.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.Moshi;


import org.junit.Test;

public class NullAdaptersTest {
    private final JsonAdapter<String> strings = new Moshi.Builder().build().adapter(String.class);

    @Test
    public void nonNullRefusesNullBothWaysAndNamesThePath() throws Exception {
        JsonAdapter<String> adapter = new NonNullJsonAdapter<>(strings);
        assertEquals("x", adapter.fromJson("\"x\""));
        assertEquals("\"y\"", adapter.toJson("y"));
        // Reading inside an array makes the reader's path carry the element index, so the message
        // can be checked against $[1].
        JsonReader reader = JsonReader.of(new okio.Buffer().writeUtf8("[\"a\",null]"));
        reader.beginArray();
        assertEquals("a", adapter.fromJson(reader));
        try {
            adapter.fromJson(reader);
            fail();
        } catch (JsonDataException e) {
            assertEquals("Unexpected null at $[1]", e.getMessage());
        }
        try {
            // A top-level write has only the root path, hence "$" in the message below.
            adapter.toJson((String) null);
            fail();
        } catch (JsonDataException e) {
            assertEquals("Unexpected null at $", e.getMessage());
        }
    }

    @Test
    public void nullSafeLetsNullThroughAndConsumesIt() throws Exception {
        JsonAdapter<String> adapter = new NullSafeJsonAdapter<>(strings);
        JsonReader reader = JsonReader.of(new okio.Buffer().writeUtf8("[null,\"b\"]"));
        reader.beginArray();
        // The next read returning "b" shows the null token was consumed, not just detected.
        assertNull(adapter.fromJson(reader));
        assertEquals("b", adapter.fromJson(reader));
        assertEquals("null", adapter.toJson(null));
        assertEquals("\"c\"", adapter.toJson("c"));
    }
}
