/*
 * Scores how much a masked QR symbol matrix shows hard-to-read patterns; higher scores are worse.
 * totalPenalty adds the horizontal and vertical run penalties from runPenalty. blockPenalty,
 * finderPenalty and balancePenalty score 2x2 blocks, finder-like sequences and the balance of 1
 * cells as separate calls, all reading the matrix as array[y][x]. isMaskPatternSet gives the
 * cell-inversion rule for mask patterns 0 to 7.
 */
package qrcode2;

/**
 *
 * The following is the implementation of the calculation of the penalty scores in the mask patterns.
 */
final class MaskPenalty {

    // Calculate the adjacent penalty in both directions.
    static int totalPenalty(ByteMatrix matrix) {
        return runPenalty(matrix, true) + runPenalty(matrix, false);
    }

    // Calculate the adjacent penalty in one direction.
    private static int runPenalty(ByteMatrix matrix, boolean isHorizontal) {
        // -1 is the starting color, so the first cell of each line opens a new run.
        byte currentRunColor = -1;
        int currentRunLength = 0;
        int totalPenalty = 0;
        // Horizontal scans walk each row across its columns; vertical scans swap the indices to
        // walk each column down its rows.
        int iLimit = isHorizontal ? matrix.height() : matrix.width();
        int jLimit = isHorizontal ? matrix.width() : matrix.height();
        byte[][] array = matrix.array();
        for (int i = 0; i < iLimit; i++) {
            for (int j = 0; j < jLimit; j++) {
                byte value = isHorizontal ? array[i][j] : array[j][i];
                if (value == currentRunColor) {
                    currentRunLength++;
                } else {
                    if (currentRunLength >= 5) {
                        // A run of five or more same-valued cells costs 3 plus one per cell beyond
                        // five, so a run of 7 adds 5.
                        totalPenalty += currentRunLength - 5 + 3;
                    }
                    currentRunLength = 1;
                    currentRunColor = value;
                }
            }
            // The run still open at the end of a line is scored here, and the state is reset so
            // runs never continue across lines.
            if (currentRunLength >= 5) {
                totalPenalty += currentRunLength - 5 + 3;
            }
            currentRunLength = 0;
            currentRunColor = -1;
        }
        return totalPenalty;
    }

    // Calculate the block penalty after the mask is applied.
    static int blockPenalty(ByteMatrix matrix) {
        byte[][] array = matrix.array();
        int width = matrix.width();
        int height = matrix.height();
        int penalty = 0;
        // The loops stop one short of each edge so the right and lower neighbours exist.
        // Overlapping 2x2 blocks each count, so a 3x3 single-valued area holds four blocks worth
        // 12.
        for (int y = 0; y < height - 1; y++) {
            byte[] arrayY = array[y];
            for (int x = 0; x < width - 1; x++) {
                byte value = arrayY[x];
                if (value == arrayY[x + 1] &&
                        value == array[y + 1][x] &&
                        value == array[y + 1][x + 1]) {
                    penalty++;
                }
            }
        }
        return 3 * penalty;
    }

    // Calculate the third typical penalty after the mask is applied.
    static int finderPenalty(ByteMatrix matrix) {
        byte[][] array = matrix.array();
        int width = matrix.width();
        int height = matrix.height();
        int penalty = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] arrayY = array[y]; // We can at least optimize this access
                // Looks for the sequence 1,0,1,1,1,0,1 starting at x. It counts only when the four
                // cells on at least one side hold no 1.
                if (x + 6 < width &&
                        arrayY[x] == 1 &&
                        arrayY[x + 1] == 0 &&
                        arrayY[x + 2] == 1 &&
                        arrayY[x + 3] == 1 &&
                        arrayY[x + 4] == 1 &&
                        arrayY[x + 5] == 0 &&
                        arrayY[x + 6] == 1 &&
                        (isRowClear(arrayY, x - 4, x) || isRowClear(arrayY, x + 7, x + 11))) {
                    penalty++;
                }
                // Same test down column x. A row match and a column match at one cell count as two
                // occurrences, worth 80.
                if (y + 6 < height &&
                        array[y][x] == 1 &&
                        array[y + 1][x] == 0 &&
                        array[y + 2][x] == 1 &&
                        array[y + 3][x] == 1 &&
                        array[y + 4][x] == 1 &&
                        array[y + 5][x] == 0 &&
                        array[y + 6][x] == 1 &&
                        (isColumnClear(array, x, y - 4, y) || isColumnClear(array, x, y + 7, y + 11))) {
                    penalty++;
                }
            }
        }
        return 40 * penalty;
    }

    // Calculate the fourth typical penalty after the mask is applied
    static int balancePenalty(ByteMatrix matrix) {
        int numOnes = 0;
        byte[][] array = matrix.array();
        int width = matrix.width();
        int height = matrix.height();
        for (int y = 0; y < height; y++) {
            byte[] arrayY = array[y];
            for (int x = 0; x < width; x++) {
                if (arrayY[x] == 1) {
                    numOnes++;
                }
            }
        }
        // Measures how far the share of 1 cells is from half, in whole 5% steps worth 10 each. For
        // a 21x21 matrix with 250 ones: |500-441|=59, then 590/441=1, so the penalty is 10.
        return 10 * (Math.abs((numOnes << 1) - matrix.height() * matrix.width()) * 10 /
                (matrix.height() * matrix.width()));
    }

    // Return true if the cell should be inverted according to the mask pattern.
    static boolean isMaskPatternSet(int maskPattern, int x, int y) {
        // Every valid pattern overwrites this value; any pattern outside 0 to 7 throws instead.
        boolean corrected = true;
        switch (maskPattern) {
            case 0:
                corrected = (((y + x) & 0x01) == 0);
                break;
            case 1:
                corrected = ((y & 0x01) == 0);
                break;
            case 2:
                corrected = (x % 3 == 0);
                break;
            case 3:
                corrected = ((y + x) % 3 == 0);
                break;
            case 4:
                corrected = (((y / 2 + x / 3) & 0x01) == 0);
                break;
            case 5:
                corrected = ((((y * x) & 0x01) + ((y * x) % 3)) == 0);
                break;
            case 6:
                corrected = (((((y * x) & 0x01) + ((y * x) % 3)) & 0x01) == 0);
                break;
            case 7:
                corrected = (((((y + x) & 0x01) + ((y * x) % 3)) & 0x01)  == 0);
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
        return corrected;
    }

    /**
     * The range is clipped to the row, so cells past an edge count as clear. A pattern at x 0
     * checks the empty range 0 to 0 and passes on its left side.
     */
    private static boolean isRowClear(byte[] rowOfMatrix, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, rowOfMatrix.length);
        for (int i = from; i < to; i++) {
            if (rowOfMatrix[i] == 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean isColumnClear(byte[][] matrix, int column, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, matrix.length);
        for (int i = from; i < to; i++) {
            if (matrix[i][column] == 1) {
                return false;
            }
        }
        return true;
    }
}
