/*
 * Checks that FilterDefaults.reset puts the eight ranges, the two selection sets, the three
 * filters and the sort order back to the values a fresh instance starts with. It compares against
 * a second, untouched instance. It also checks that an array reference taken before the reset
 * keeps the value written through it.
 */
package app.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FilterDefaultsTest {

    @Test
    public void resetRestoresTheInitialValuesInNewArraysAndSets() {
        // The untouched instance supplies the expected values, so the test does not hard-code any
        // default.
        FilterDefaults initial = new FilterDefaults();
        FilterDefaults filters = new FilterDefaults();
        // Holding this reference lets the last assertion see whether reset wrote into the old
        // array or left it alone.
        int[] heldRating = filters.valueRange;
        heldRating[0] = 4;
        filters.goalsRange[1] = 2;
        filters.selectedSkills.add("Roma");
        filters.penaltiesFilter = 7;
        filters.sortOrder = "Price";

        filters.reset();

        // Each pair has the fresh instance's array first and the reset one second, matching
        // assertArrayEquals' expected-then-actual order.
        for (int[][] pair : new int[][][]{{initial.valueRange, filters.valueRange},
                {initial.regularRange, filters.regularRange}, {initial.disciplineRange, filters.disciplineRange},
                {initial.reliabilityRange, filters.reliabilityRange}, {initial.injuriesRange, filters.injuriesRange},
                {initial.goalsRange, filters.goalsRange}, {initial.assistsRange, filters.assistsRange},
                {initial.marksRange, filters.marksRange}}) {
            assertArrayEquals(pair[0], pair[1]);
        }
        assertTrue(filters.selectedSkills.isEmpty() && filters.selectedTeamNames.isEmpty());
        assertEquals(initial.penaltiesFilter, filters.penaltiesFilter);
        assertEquals(initial.kicksFilter, filters.kicksFilter);
        assertEquals(initial.cornersFilter, filters.cornersFilter);
        assertEquals(initial.sortOrder, filters.sortOrder);
        // The array handed out before the reset keeps its values.
        assertEquals(4, heldRating[0]);
    }
}
