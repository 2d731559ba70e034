/*
 * Tests GaloisField arithmetic on its predefined fields. It checks a product from the field's
 * tables, and that each nonzero element of the 16-element field times its inverse gives 1. It also
 * checks that zero absorbs products and that zero has no inverse.
 */
package coding.galois;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GaloisFieldTest {

    @Test
    public void multiplyAndInverseFollowTheFieldsTables() {
        GaloisField f = GaloisField.DATA_4;
        assertEquals(3, f.multiply(2, 8));
        for (int a = 1; a < 16; a++) {
            assertEquals(1, f.multiply(a, f.inverse(a)));
        }
        assertEquals(0, f.multiply(0, 7));
    }

    @Test(expected = ArithmeticException.class)
    public void zeroHasNoInverse() {
        GaloisField.QR_CODE_256.inverse(0);
    }
}
