/*
 * Indexes seek-point timestamps per event type at eight zoom levels, so the marks for a range can
 * be read at any of those levels. Each level is a pair from chunkSizes. Timestamps are bucketed
 * into seek units of the pair's first value, runs of adjacent units are merged into start/end
 * segments, and each segment is split across chunks one period long. Storage nests by event type,
 * then period, then chunk index, then a Chunk of flat start/end pairs in seek units.
 * getLargestChunkSizePairForScale picks a pair, and getDisplayChunksWithChunkSize reads with that
 * pair's period.
 */
package com.elvalio.rhombus.component;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import java.util.ArrayList;
import java.util.HashMap;

public class SeekPointTree {
  private static final String LOG_TAG = "SeekPointTree";
  // Pairs of {seconds per seek unit, chunk period}, from finest to coarsest
  private static final int[][] chunkSizes = {
    {1, 60},

    {10, 120},

    {30, 300},

    {60, 600},

    {600, 1800},

    {1800, 3600},

    {3600, 86400},

    {21600, 345600}
  };

  private class ChunkSizeMap extends HashMap<Integer, ChunkMap>{}

  public static int[] getLargestChunkSizePairForScale(double secondsInPixel) {
    // Picks the largest pair whose seek unit, doubled, is below the reciprocal. E.g.
    // secondsInPixel 0.0001 gives 10000: 43200 fails and 7200 passes, so {3600, 86400} is
    // returned. A reciprocal of 2 or less falls back to {1, 60}.
    double secondsInViewport = 1 / secondsInPixel;

    // loop from the end (largest) and use the first pair whose
    // seek unit is less than half of secondsInViewport
    for (int i = chunkSizes.length - 1; i >= 0; i--) {
      int[] pair = chunkSizes[i];
      if (secondsInViewport > pair[0] * 2) {
        return pair;
      }
    }

    // fall back to the smallest chunk size
    return chunkSizes[0];
  }

  private class ChunkMap extends HashMap<Long, Chunk> {}
  public class Chunk extends ArrayList<Long> {}

  private final HashMap<String, ChunkSizeMap> root = new HashMap<>();

  /**
   * Points are appended, not merged with those from earlier calls, so a run split across two calls
   * is stored as two segments.
   */
  public void addSeekPoints(ReadableMap eventTypeSeekPointsMap) {
    long start = System.currentTimeMillis();
    ReadableMapKeySetIterator iterator = eventTypeSeekPointsMap.keySetIterator();
    while (iterator.hasNextKey()) {
      String eventType = iterator.nextKey();
      ReadableArray seekPoints = eventTypeSeekPointsMap.getArray(eventType);
      Log.d(LOG_TAG, "Adding " + seekPoints.size() + " " + eventType + " timestamps");
      ChunkSizeMap chunkSizeMap = root.get(eventType);

      if (chunkSizeMap == null){
        chunkSizeMap = new ChunkSizeMap();
        root.put(eventType, chunkSizeMap);
      }

      for (int[] sizePair : chunkSizes) {
        int chunkSize = sizePair[0];
        int period = sizePair[1];
        ChunkMap chunkMap = chunkSizeMap.get(period);

        if (chunkMap == null) {
            chunkMap = new ChunkMap();
            chunkSizeMap.put(period, chunkMap);
        }

        addLinesToChunkMap(chunkMap, seekPoints, chunkSize, period);
      }
    }

    Log.d(LOG_TAG, "Finished sorting seek points in " + (System.currentTimeMillis() - start) + "ms");
  }

  private ArrayList<Chunk> getChunksForRange(ChunkMap chunkMap, int chunkSize, long rangeStart, long rangeEnd) {
    long startChunk = rangeStart / chunkSize;
    long endChunk = rangeEnd / chunkSize;

    ArrayList<Chunk> result = new ArrayList<>();

    for (long i = startChunk; i <= endChunk; i++) {
      Chunk chunk = getChunk(chunkMap, i);
      if (chunk != null) {
        result.add(chunk);
      }
    }
    return result;
  }


  private ArrayList<Chunk> getChunksForType(String type, int chunkSize, long start, long end) {
    ChunkSizeMap chunkSizeMap = this.root.get(type);
    if (chunkSizeMap == null) {
      return null;
    }

    // The map is keyed by period, so the chunkSize argument must be a pair's second value. Start
    // and end are in seconds, because chunk index = seconds / period matches how the chunks were
    // filled.
    ChunkMap chunkMap = chunkSizeMap.get(chunkSize);
    if (chunkMap == null) {
      return null;
    }

    return getChunksForRange(chunkMap, chunkSize, start, end);
  }

  public HashMap<String, ArrayList<Chunk>> getDisplayChunksWithChunkSize(int chunkSize, long start, long end) {
    HashMap<String, ArrayList<Chunk>> result = new HashMap<>();

    for (String type : this.root.keySet()) {
      ArrayList<Chunk> chunks = getChunksForType(type, chunkSize, start, end);

      // Types with no stored chunk in the range are left out, so an empty map means no type has
      // points there.
      if (chunks != null && chunks.size() > 0) {
        result.put(type, chunks);
      }
    }

    return result;
  }

  private Chunk getOrCreateChunk(ChunkMap chunks, long chunkIndex) {
    Chunk result = chunks.get(chunkIndex);

    if (result != null) {
      return result;
    }

    result = new Chunk();
    chunks.put(chunkIndex, result);
    return result;
  }

  private Chunk getChunk(ChunkMap chunks, long chunkIndex) {
    return chunks.get(chunkIndex);
  }

  private void addLineToChunkMap(ChunkMap chunks, long chunkSize, long start, long end) {
    long startIndex = start / chunkSize;
    long endIndex = end / chunkSize;

    // Indices are seek units divided by units per chunk; e.g. period 120 with seek unit 10 gives
    // 12 units per chunk, so unit 25 lands in chunk 2.
    if (startIndex == endIndex) {
      Chunk chunk = getOrCreateChunk(chunks, startIndex);
      chunk.add(start);
      chunk.add(end);
    } else {
      // A run from unit 10 to 12, with 12 units per chunk, adds 10,12 to chunk 0 and 12,12 to
      // chunk 1.
      for (long i = startIndex; i <= endIndex; i++) {
        Chunk chunk = getOrCreateChunk(chunks, i);

        // is start chunk
        if (i == startIndex){
          chunk.add(start);

          // clamp the end to the end of the start chunk
          long endClamped = (i + 1) * chunkSize;
          chunk.add(endClamped);
        }
        else if (i == endIndex) {
          // clamp the start to the beginning of the end chunk
          long startClamped = i * chunkSize;
          chunk.add(startClamped);
          chunk.add(end);
        }
        else {
          long startClamped = i * chunkSize;
          chunk.add(startClamped);

          long endClamped = (i + 1) * chunkSize;
          chunk.add(endClamped);
        }
      }
    }
  }

  private void addLinesToChunkMap(ChunkMap chunks, ReadableArray lines, int chunkSize, int period) {
    if(lines.size() == 0) {
      return;
    }
    long periodUnits = period / chunkSize;
    long lineEventStartUnit = 0;
    long lineEventEndUnit = 0;

    for (int i = 0; i < lines.size(); i++) {
      // Timestamps are read as milliseconds and truncated to whole seconds; the merge below treats
      // the current end unit as the largest so far, so it relies on ascending input.
      int secondsOfLine = (int) (lines.getDouble(i) / 1000);
      long seekUnit = secondsOfLine / chunkSize;

      if (seekUnit == lineEventEndUnit) {
        continue;
      }

      // A start unit of 0 marks that no run is open yet.
      if (lineEventStartUnit == 0) {
        lineEventStartUnit = seekUnit;
        lineEventEndUnit = seekUnit;
        continue;
      }
      // A gap of more than one unit closes the run. E.g. seconds 100, 110, 120 and 200 with seek
      // unit 10 give units 10, 11, 12 and 20, stored as runs 10-12 and 20-20.
      if (seekUnit > lineEventEndUnit + 1) {
          addLineToChunkMap(chunks, periodUnits, lineEventStartUnit, lineEventEndUnit);
          lineEventStartUnit = seekUnit;
          lineEventEndUnit = seekUnit;
          continue;
      }

      lineEventEndUnit = seekUnit;
    }

    // gotta flush the last line
    addLineToChunkMap(chunks, periodUnits, lineEventStartUnit, lineEventEndUnit);
  }
}
