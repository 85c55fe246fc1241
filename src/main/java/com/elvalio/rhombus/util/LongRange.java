/*
 * Immutable pair of a first long value and the count of consecutive values starting there.
 */
package com.elvalio.rhombus.util;

public class LongRange {
    private final long mStart;
    private final int  mLen;

    public LongRange(long start, int len)
    {
        mStart = start;
        mLen = len;
    }

    public long getStart()
    {
        return mStart;
    }

    public int getLen()
    {
        return mLen;
    }
}
