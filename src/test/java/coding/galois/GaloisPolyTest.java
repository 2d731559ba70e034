/*
 * Tests GaloisPoly. Leading zero coefficients are dropped on construction, with coefficients
 * listed highest degree first. Dividing a·b + 9 by b returns quotient a and remainder 9. A
 * polynomial of only zeros reports isZero, and dividing by the field's zero polynomial throws
 * IllegalArgumentException.
 */
package coding.galois;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GaloisPolyTest {

    @Test
    public void divisionUndoesMultiplicationAndLeadingZerosAreStripped() {
        GaloisField f = GaloisField.QR_CODE_256;
        GaloisPoly a = new GaloisPoly(f, new int[]{0, 0, 3, 7, 1});
        assertArrayEquals(new int[]{3, 7, 1}, a.getCoefficients());
        GaloisPoly b = new GaloisPoly(f, new int[]{5, 2});
        // Adding the constant 9 before dividing gives a nonzero remainder, so both halves of the
        // result are checked.
        GaloisPoly[] qr = a.multiply(b).addOrSubtract(new GaloisPoly(f, new int[]{9})).divide(b);
        assertArrayEquals(a.getCoefficients(), qr[0].getCoefficients());
        assertArrayEquals(new int[]{9}, qr[1].getCoefficients());
        assertTrue(new GaloisPoly(f, new int[]{0, 0}).isZero());
    }

    @Test(expected = IllegalArgumentException.class)
    public void divisionByZeroIsRefused() {
        GaloisField f = GaloisField.DATA_8;
        new GaloisPoly(f, new int[]{1, 1}).divide(f.getZero());
    }
}
