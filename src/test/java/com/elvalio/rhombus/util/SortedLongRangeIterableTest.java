/*
 * Checks that SortedLongRangeIterable turns sorted longs into runs of consecutive values and drops
 * values outside the inclusive first-to-last bounds.
 */
package com.elvalio.rhombus.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SortedLongRangeIterableTest {
    private static List<String> runs(long first, long last, Long... values) {
        List<String> runs = new ArrayList<>();
        for (LongRange range : new SortedLongRangeIterable(Arrays.asList(values), first, last)) {
            // Each run is written as start x length, so 3, 4, 5 gives "3x3".
            runs.add(range.getStart() + "x" + range.getLen());
        }
        return runs;
    }

    @Test
    public void collapsesRunsWithinInclusiveBounds() {
        assertEquals(Arrays.asList("3x3", "8x1"), runs(0, 100, 3L, 4L, 5L, 8L));
        // Bounds 4 to 8 drop 3 and 9 but keep both ends.
        assertEquals(Arrays.asList("4x2", "8x1"), runs(4, 8, 3L, 4L, 5L, 8L, 9L));
        // A repeated value starts a new run.
        assertEquals(Arrays.asList("3x1", "3x1"), runs(0, 100, 3L, 3L));
        assertEquals(new ArrayList<String>(), runs(10, 20, 3L, 4L));
    }
}
