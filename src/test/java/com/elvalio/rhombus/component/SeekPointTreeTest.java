/*
 * Unit tests of SeekPointTree: which unit and chunk sizes it picks for a scale, and how event
 * times collapse into runs within chunks. Points are given in seconds, passed in as milliseconds,
 * all under the motion type.
 */
package com.elvalio.rhombus.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeekPointTreeTest {
    /**
     * Builds a tree holding the given seconds as motion points, converted to milliseconds for
     * addSeekPoints.
     */
    private static SeekPointTree tree(double... seconds) {
        JavaOnlyArray millis = new JavaOnlyArray();
        for (double s : seconds) {
            millis.pushDouble(s * 1000);
        }
        SeekPointTree tree = new SeekPointTree();
        tree.addSeekPoints(JavaOnlyMap.of("motion", millis));
        return tree;
    }

    /**
     * Copies the motion chunks between start and end for the given chunk size into plain lists;
     * with no motion chunks the list is empty.
     */
    private static List<List<Long>> chunks(SeekPointTree tree, int period, long start, long end) {
        List<List<Long>> result = new ArrayList<>();
        ArrayList<SeekPointTree.Chunk> chunks = tree.getDisplayChunksWithChunkSize(period, start, end).get("motion");
        if (chunks != null) {
            for (SeekPointTree.Chunk chunk : chunks) {
                result.add(new ArrayList<>(chunk));
            }
        }
        return result;
    }

    @Test
    public void choosesTheLargestUnitUnderHalfTheViewport() {
        // Scale 0.001 yields 60 and 600, zero yields the largest pair, 21,600 and 345,600, and 1
        // yields the smallest, 1 and 60.
        assertArrayEquals(new int[]{60, 600}, SeekPointTree.getLargestChunkSizePairForScale(0.001));
        assertArrayEquals(new int[]{21600, 345600}, SeekPointTree.getLargestChunkSizePairForScale(0));
        assertArrayEquals(new int[]{1, 60}, SeekPointTree.getLargestChunkSizePairForScale(1));
    }

    @Test
    public void collapsesPointsIntoRunsPerUnitAndChunk() {
        SeekPointTree tree = tree(100, 101, 102, 110);
        // With size 60 the points 100, 101 and 102 form one run stored as start and end, 100 to
        // 102, and the lone 110 forms a run from 110 to 110.
        assertEquals(List.of(List.of(100L, 102L, 110L, 110L)), chunks(tree, 60, 0, 200));
        // With size 120, times count in 10 s units: 100 to 102 fall in unit 10 and 110 in unit 11.
        // The two units are adjacent, so they form one run from 10 to 11.
        assertEquals(List.of(List.of(10L, 11L)), chunks(tree, 120, 0, 200));
        // Nothing lies between 300 and 400, so there are no motion chunks.
        assertTrue(chunks(tree, 60, 300, 400).isEmpty());
    }

    @Test
    public void runsCrossingAChunkEdgeAreSplit() {
        SeekPointTree tree = tree(118, 119, 120, 121);
        // 118 to 121 is one run of seconds, but 120 starts a new 60 s chunk. It splits into 118 to
        // 120 and 120 to 121, with the boundary in both.
        assertEquals(List.of(List.of(118L, 120L), List.of(120L, 121L)), chunks(tree, 60, 0, 200));
    }
}
