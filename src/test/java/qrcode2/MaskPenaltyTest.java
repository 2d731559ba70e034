/*
 * Builds small bit matrices from '0' and '1' strings and checks each mask penalty rule on
 * hand-counted examples. The rules covered are runs along rows and columns, 2×2 blocks of one
 * colour, finder-like patterns, and the dark-to-light balance. It also checks the eight mask
 * conditions taken as (pattern, x, y).
 */
package qrcode2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MaskPenaltyTest {

    private static ByteMatrix matrix(String... rows) {
        // The width comes from the first row and the height from the number of rows, and cells are
        // stored as array[y][x].
        ByteMatrix m = new ByteMatrix(rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                m.array()[y][x] = (byte) (rows[y].charAt(x) - '0');
            }
        }
        return m;
    }

    @Test
    public void runsScorePerLineAndBlocksPerTwoByTwo() {
        // A run of 7 scores 3 + 2; the same colour at the end of one row and the start of the next
        // is no run, and columns are scored too.
        assertEquals(5, MaskPenalty.totalPenalty(matrix("1111111", "0101010")));
        assertEquals(0, MaskPenalty.totalPenalty(matrix("0101011", "1101010")));
        // Five 1s down the first column score 3, while the four 0s in the second column score
        // nothing.
        assertEquals(3, MaskPenalty.totalPenalty(matrix("10", "10", "10", "10", "11")));
        // A uniform 3x3 area holds four overlapping 2x2 blocks.
        assertEquals(12, MaskPenalty.blockPenalty(matrix("000", "000", "000")));
        // Only the top-left 2×2 block is uniform, so the score is one block, worth 3.
        assertEquals(3, MaskPenalty.blockPenalty(matrix("110", "111", "010")));
    }

    @Test
    public void finderPatternNeedsFourClearCellsOnOneSideAndBalanceCountsFivePercentSteps() {
        // 1011101 followed by four clear cells scores 40.
        assertEquals(40, MaskPenalty.finderPenalty(matrix("10111010000")));
        // Cells past the edge count as clear.
        assertEquals(40, MaskPenalty.finderPenalty(matrix("1011101")));
        // The pattern has only two clear cells before it and two after it, so it scores nothing.
        assertEquals(0, MaskPenalty.finderPenalty(matrix("1001011101001")));
        assertEquals(40, MaskPenalty.finderPenalty(matrix("1", "0", "1", "1", "1", "0", "1")));
        assertEquals(0, MaskPenalty.balancePenalty(matrix("10", "01")));
        // 3 dark of 4 cells: 75%, five full 5% steps from half.
        assertEquals(50, MaskPenalty.balancePenalty(matrix("11", "10")));
        // Four dark cells out of four is 100 percent, ten 5% steps from half, which scores 100.
        assertEquals(100, MaskPenalty.balancePenalty(matrix("11", "11")));
    }

    @Test
    public void maskPatternsFollowTheirFormulas() {
        assertTrue(MaskPenalty.isMaskPatternSet(0, 1, 1));
        assertFalse(MaskPenalty.isMaskPatternSet(0, 1, 2));
        assertTrue(MaskPenalty.isMaskPatternSet(1, 5, 2));
        assertTrue(MaskPenalty.isMaskPatternSet(2, 3, 1));
        assertFalse(MaskPenalty.isMaskPatternSet(3, 1, 1));
        assertTrue(MaskPenalty.isMaskPatternSet(4, 3, 2));
        assertTrue(MaskPenalty.isMaskPatternSet(5, 2, 3));
        assertFalse(MaskPenalty.isMaskPatternSet(5, 2, 2));
        assertTrue(MaskPenalty.isMaskPatternSet(6, 1, 1));
        assertFalse(MaskPenalty.isMaskPatternSet(7, 1, 1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyEightMaskPatternsExist() {
        MaskPenalty.isMaskPatternSet(8, 0, 0);
    }
}
