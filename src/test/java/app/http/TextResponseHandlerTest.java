/*
 * Tests TextResponseHandler.decodeBody, which turns body bytes into a string in the named charset
 * and drops a leading byte order mark. It returns null, rather than throwing, for a null body or
 * an unknown charset name.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextResponseHandlerTest {

    @Test
    public void decodesWithTheGivenEncodingAndStripsALeadingByteOrderMark() {
        byte[] body = "\uFEFFcittà".getBytes(StandardCharsets.UTF_8);
        assertEquals("città", TextResponseHandler.decodeBody(body, "UTF-8"));
        // Decoding UTF-8 bytes as ISO-8859-1 splits the two-byte à into two characters, showing
        // the given charset is applied as is.
        assertEquals("cittÃ\u00a0", TextResponseHandler.decodeBody("città".getBytes(StandardCharsets.UTF_8), "ISO-8859-1"));
    }

    @Test
    public void nullBodyAndUnsupportedEncodingGiveNull() {
        assertNull(TextResponseHandler.decodeBody(null, "UTF-8"));
        assertNull(TextResponseHandler.decodeBody(new byte[] {65}, "no-such-charset"));
    }
}
