/*
 * Represents polynomials over a GaloisField as coefficient arrays ordered from the highest degree
 * down, with add, multiply and long-division steps built on the field's element arithmetic. The
 * constructor strips leading zeros, so every instance except the zero polynomial has a non-zero
 * first entry, and getDegree and isZero depend on that. Operations need the same field object on
 * both sides. Adding zero returns the other operand itself, and zero products return the field's
 * shared zero.
 */
package coding.galois;

final class GaloisPoly {
    private final GaloisField field;
    private final int[] coefficients;

    /**
     * Example: {0, 0, 5, 7} becomes {5, 7} (degree 1) and {0, 0} becomes {0}; an array with a
     * non-zero first entry or a single entry is kept as given, not copied, so the caller must not
     * change it afterwards.
     */
    GaloisPoly(GaloisField field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        int coefficientsLength = coefficients.length;
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            // Leading term must be non-zero for anything except the constant polynomial "0"
            int firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == coefficientsLength) {
                this.coefficients = new int[]{0};
            } else {
                this.coefficients = new int[coefficientsLength - firstNonZero];
                System.arraycopy(coefficients,
                        firstNonZero,
                        this.coefficients,
                        0,
                        this.coefficients.length);
            }
        } else {
            this.coefficients = coefficients;
        }
    }

    GaloisPoly addOrSubtract(GaloisPoly other) {
        if (!field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }

        // Coefficients are aligned at the low-degree end: adding {1, 2, 3} and {4, 5} gives
        // lengthDiff 1, copies the 1, then XORs to {1, 2^4, 3^5}; leading terms that cancel are
        // stripped by the constructor.
        int[] smallerCoefficients = this.coefficients;
        int[] largerCoefficients = other.coefficients;
        if (smallerCoefficients.length > largerCoefficients.length) {
            int[] temp = smallerCoefficients;
            smallerCoefficients = largerCoefficients;
            largerCoefficients = temp;
        }
        int[] sumDiff = new int[largerCoefficients.length];
        int lengthDiff = largerCoefficients.length - smallerCoefficients.length;

        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);

        for (int i = lengthDiff; i < largerCoefficients.length; i++) {
            sumDiff[i] = GaloisField.addOrSubtract(smallerCoefficients[i - lengthDiff], largerCoefficients[i]);
        }

        return new GaloisPoly(field, sumDiff);
    }

    /**
     * Long division returning {quotient, remainder}: each pass scales the divisor so its leading
     * term matches the remainder's and subtracts it. That cancels the term and lowers the
     * remainder's degree, until the degree falls below the divisor's or the remainder reaches
     * zero.
     */
    GaloisPoly[] divide(GaloisPoly other) {
        if (!field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (other.isZero()) {
            throw new IllegalArgumentException("Divide by 0");
        }

        GaloisPoly quotient = field.getZero();
        GaloisPoly remainder = this;

        int denominatorLeadingTerm = other.getCoefficient(other.getDegree());
        // Computed once so each pass needs a multiply instead of a division; the leading
        // coefficient is non-zero because a zero divisor was rejected above.
        int inverseDenominatorLeadingTerm = field.inverse(denominatorLeadingTerm);

        while (remainder.getDegree() >= other.getDegree() && !remainder.isZero()) {
            int degreeDifference = remainder.getDegree() - other.getDegree();
            int scale = field.multiply(remainder.getCoefficient(remainder.getDegree()), inverseDenominatorLeadingTerm);
            GaloisPoly term = other.multiplyByMonomial(degreeDifference, scale);
            GaloisPoly iterationQuotient = field.buildMonomial(degreeDifference, scale);
            quotient = quotient.addOrSubtract(iterationQuotient);
            remainder = remainder.addOrSubtract(term);
        }

        return new GaloisPoly[]{quotient, remainder};
    }

    /**
     * Degree 0 is the last array entry; asking for a degree above getDegree() indexes below zero
     * and throws.
     */
    int getCoefficient(int degree) {
        return coefficients[coefficients.length - 1 - degree];
    }

    /**
     * Returns the internal array itself, highest degree first.
     */
    int[] getCoefficients() {
        return coefficients;
    }

    int getDegree() {
        return coefficients.length - 1;
    }

    /**
     * Only the zero polynomial can have 0 at index 0, because the constructor strips leading
     * zeros.
     */
    boolean isZero() {
        return coefficients[0] == 0;
    }

    GaloisPoly multiply(GaloisPoly other) {
        if (!field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (isZero() || other.isZero()) {
            return field.getZero();
        }
        int[] aCoefficients = this.coefficients;
        int aLength = aCoefficients.length;
        int[] bCoefficients = other.coefficients;
        int bLength = bCoefficients.length;
        // Every pair of terms adds into index i+j, so lengths 3 and 2 give a product of length 4;
        // the sums use XOR as field addition.
        int[] product = new int[aLength + bLength - 1];
        for (int i = 0; i < aLength; i++) {
            int aCoeff = aCoefficients[i];
            for (int j = 0; j < bLength; j++) {
                product[i + j] = GaloisField.addOrSubtract(product[i + j], field.multiply(aCoeff, bCoefficients[j]));
            }
        }
        return new GaloisPoly(field, product);
    }

    GaloisPoly multiplyByMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return field.getZero();
        }
        // The extra trailing zeros shift every term up by degree: {2, 3} times coefficient c at
        // degree 2 becomes {2c, 3c, 0, 0}.
        int size = coefficients.length;
        int[] product = new int[size + degree];
        for (int i = 0; i < size; i++) {
            product[i] = field.multiply(coefficients[i], coefficient);
        }
        return new GaloisPoly(field, product);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(8 * getDegree());
        for (int degree = getDegree(); degree >= 0; degree--) {
            int coefficient = getCoefficient(degree);
            if (coefficient != 0) {
                if (coefficient < 0) {
                    result.append(" - ");
                    coefficient = -coefficient;
                } else {
                    if (result.length() > 0) {
                        result.append(" + ");
                    }
                }
                // Coefficients are written as powers of the generator a through the field's log
                // table, and a coefficient of 1 is omitted except on the constant term; 1 at
                // degree 2 and a coefficient with log 3 at degree 1 print as x^2 + a^3x.
                if (degree == 0 || coefficient != 1) {
                    int alphaPower = field.log(coefficient);
                    if (alphaPower == 0) {
                        result.append('1');
                    } else if (alphaPower == 1) {
                        result.append('a');
                    } else {
                        result.append("a^");
                        result.append(alphaPower);
                    }
                }
                if (degree != 0) {
                    if (degree == 1) {
                        result.append('x');
                    } else {
                        result.append("x^");
                        result.append(degree);
                    }
                }
            }
        }
        return result.toString();
    }
}
