/*
 * Checks that file names are the decimal text of the URI string's hash code, and that a null URI
 * throws.
 */
package hashing;

import static org.junit.Assert.assertEquals;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import org.junit.Test;

public class StringHasherTest {

    @Test
    public void namesAFileByTheDecimalHashCodeOfItsUri() {
        FileNameGenerator names = new StringHasher();
        // The hash of "abc" is 97·31² + 98·31 + 99 = 96354.
        assertEquals("96354", names.generate("abc"));
        // The empty string hashes to 0.
        assertEquals("0", names.generate(""));
        // "polygenelubricants" hashes to Integer.MIN_VALUE.
        assertEquals("-2147483648", names.generate("polygenelubricants"));
    }

    @Test(expected = NullPointerException.class)
    public void aNullUriThrows() {
        new StringHasher().generate(null);
    }
}
