/*
 * Implements arithmetic in a binary finite field of a given size through precomputed exponent and
 * logarithm tables, so multiply, inverse and log become table lookups and addition is XOR. The
 * preset fields differ only in reduction value, size and generator base. Each field owns shared
 * zero and one polynomials, which GaloisPoly uses.
 */
package coding.galois;

public final class GaloisField {

    public static final GaloisField DATA_12 = new GaloisField(0x1069, 4096, 1);
    public static final GaloisField DATA_10 = new GaloisField(0x409, 1024, 1);
    public static final GaloisField DATA_6 = new GaloisField(0x43, 64, 1);
    public static final GaloisField DATA_4 = new GaloisField(0x13, 16, 1);
	public static final GaloisField QR_CODE_256 = new GaloisField(0x011D, 256, 0);
	public static final GaloisField DATA_8 = new GaloisField(0x12d, 256, 1);

    public static   final GaloisField   DEFAULT_FIELD       = DATA_8;
    public static final GaloisField   DEFAULT_SMALL_FIELD       = DATA_6;

    private final int[] expTable;
    private final int[] logTable;
    private final int primitive;
    private final GaloisPoly zero;
    private final GaloisPoly one;
    private final int size;
    private final int generatorBase;

    public GaloisField(int primitive, int size, int generatorBase) {
        this.primitive = primitive;
        this.size = size;
        this.generatorBase = generatorBase;

        expTable = new int[size];
        logTable = new int[size];
        int x = 1;
        // Each step doubles x and, once x reaches size, XORs in the reduction value and masks to
        // size-1; for DATA_4 (0x13, 16) x runs 1, 2, 4, 8, then 16 XOR 0x13 = 3.
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1;
            if (x >= size) {
                x ^= primitive;
                x &= size - 1;
            }
        }
        // Stops before size-1 so the last exp entry writes no log; logTable[0] stays 0 and is
        // never read, because log, inverse and multiply all check for 0 first.
        for (int i = 0; i < size - 1; i++) {
            logTable[expTable[i]] = i;
        }
        zero = new GaloisPoly(this, new int[]{0});
        one = new GaloisPoly(this, new int[]{1});
    }

   static int addOrSubtract(int a, int b) {
        return a ^ b;
    }

    GaloisPoly buildMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return zero;
        }
        int[] coefficients = new int[degree + 1];
        coefficients[0] = coefficient;
        return new GaloisPoly(this, coefficients);

    }

    int exp(int a) {
        return expTable[a];
    }

    public int getGeneratorBase() {
        return generatorBase;
    }

    GaloisPoly getZero() {
        return zero;
    }

    /**
     * Exponents repeat every size-1 steps, so the inverse of a is exp(size-1-log a); with size 16
     * and log a = 4 that is exp(11).
     */
    int inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        }
        return expTable[size - logTable[a] - 1];
    }

    int log(int a) {
        if (a == 0) {
            throw new IllegalArgumentException();
        }
        return logTable[a];
    }

    int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        // Adds the logs modulo size-1: with size 16, logs 3 and 14 give exp(17 % 15) = exp(2).
        return expTable[(logTable[a] + logTable[b]) % (size - 1)];
    }

    @Override
    public String toString() {
        return "GF(0x" + Integer.toHexString(primitive) + ',' + size + ')';
    }
}
