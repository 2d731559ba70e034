package app.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FilterDefaultsTest {

    @Test
    public void resetRestoresTheInitialValuesInNewArraysAndSets() {
        FilterDefaults initial = new FilterDefaults();
        FilterDefaults filters = new FilterDefaults();
        int[] heldRating = filters.ratingRange;
        heldRating[0] = 4;
        filters.forwardRange[1] = 2;
        filters.selectedTeams.add("Roma");
        filters.shortlistSize = 7;
        filters.sortOrder = "Price";

        filters.reset();

        for (int[][] pair : new int[][][]{{initial.ratingRange, filters.ratingRange},
                {initial.priceRange, filters.priceRange}, {initial.goalkeeperRange, filters.goalkeeperRange},
                {initial.defenderRange, filters.defenderRange}, {initial.midfielderRange, filters.midfielderRange},
                {initial.forwardRange, filters.forwardRange}, {initial.teamRange, filters.teamRange},
                {initial.countRange, filters.countRange}}) {
            assertArrayEquals(pair[0], pair[1]);
        }
        assertTrue(filters.selectedTeams.isEmpty() && filters.selectedPlayers.isEmpty());
        assertEquals(initial.shortlistSize, filters.shortlistSize);
        assertEquals(initial.ordering, filters.ordering);
        assertEquals(initial.selection, filters.selection);
        assertEquals(initial.sortOrder, filters.sortOrder);
        // The array handed out before the reset keeps its values.
        assertEquals(4, heldRating[0]);
    }
}
