/*
 * Compresses an ascending stream of longs into runs of consecutive values, keeping only values
 * inside the inclusive bounds given. All runs are built once in the constructor and then served
 * from a list.
 */
package com.elvalio.rhombus.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SortedLongRangeIterable implements Iterable<LongRange> {

    private final List<LongRange>  mRanges = new ArrayList<>();

    public SortedLongRangeIterable(Iterable<Long> sortedAscending, long firstValue, long lastValue)
    {
        Long curStart = null;
        int  curlen = 0;
        for (long l : sortedAscending)
        {
            if (l < firstValue) continue;
            // Stopping at the first value past the upper bound relies on the input being
            // ascending.
            if (l > lastValue) break;

            if (curStart == null) {
                curStart = l;
                curlen = 1;
            }
            else {
                // A run grows only by the exact next value, e.g. 3, 4, 5, 7 gives (3,3) and (7,1);
                // a repeated value closes the run and starts a new one of length 1.
                if (l == curStart + curlen) {
                    curlen++;
                }
                else {
                    mRanges.add(new LongRange(curStart, curlen));
                    curStart = l;
                    curlen = 1;
                }
            }
        }
        // Flushes the open run; input with no value in bounds yields no ranges.
        if (curStart != null) {
            mRanges.add(new LongRange(curStart, curlen));
        }
    }

    @Override
    public Iterator<LongRange> iterator() {
        return mRanges.iterator();
    }
}
