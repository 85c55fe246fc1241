/*
 * Decodes a packet stream of H.264 frames onto a TextureView with Android's MediaCodec.
 * feedH264Data splits each packet into sections, buffers frames from the latest keyframe on,
 * stamps them with the packet's last timestamp section, and, once the codec is READY, drains the
 * queue into codec input buffers. A separate render thread polls the decoder output about every 22
 * ms. It releases a frame to the surface when the frame interval has passed or when input runs
 * more than seven frames ahead of output. Taking a TextureView wraps its SurfaceTextureListener,
 * so the codec starts when the surface appears and the player is destroyed when it goes away;
 * state changes and codec teardown happen under mStateMonitor.
 */
package com.elvalio.rhombus.player;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/*
 * Packets received from the server contain type(1)/length(3)/data(length)
 * sections; one or more sections are packed into each packet.
 * The data is a raw h.264 keyframe (type 0), a P frame (type 1), or a
 * timestamp (type 2, with data containing a 64-bit big-endian timestamp).
 */

public class H264StreamPlayer {

    private static final String LOG_TAG = "H264StreamPlayer";

    /**
     * How many more frames may be queued to the codec than released to the surface before the
     * render thread releases one without waiting for the frame interval. Before the first render
     * it is the only trigger, so eight frames must be queued before anything is shown.
     */
    private static final int INPUT_OVER_OUTPUT_RENDER_THRESH = 7;
    /**
     * Frames per second used until setVideoFps is called again; 1000 / 12 rounded down gives an 83
     * ms frame interval.
     */
    private static final int DEFAULT_FRAMERATE = 12;

    /**
     * SUSPENDED means there is no codec, READY means a codec is started and bound to the surface,
     * and DESTROYED is final and ends the render thread.
     */
    private enum State {
        SUSPENDED, READY, DESTROYED
    }


    /**
     * Section type bytes of the packet format above; sections of any other type are skipped by
     * their length.
     */
    private static final byte TYPE_KEYFRAME = 0;
    private static final byte TYPE_P_FRAME = 1;
    private static final byte TYPE_TIMESTAMP = 2;

    private MediaCodec mCodec;
    /** The codec's output surface, released along with the codec. */
    private Surface mSurface;

    /**
     * Set true on every codec start and after a decode error, so P frames are dropped until a
     * keyframe arrives.
     */
    private boolean mDiscardUntilKeyframe;

    /**
     * Count frames queued into and released from the codec; their difference is the decoder
     * backlog the render thread compares to the threshold, and they are written and read on
     * different threads.
     */
    private final AtomicLong mInputCounter = new AtomicLong(0);
    private final AtomicLong mOutputCounter = new AtomicLong(0);

    /**
     * Guards state changes, codec release and the render thread's output dequeue, so the codec is
     * not released while a frame is being taken from it.
     */
    private final Object mStateMonitor = new Object();

    /**
     * Minimum milliseconds between renders; starts at Long.MAX_VALUE and is set from
     * DEFAULT_FRAMERATE in the constructor.
     */
    private long mFrameIntervalMs = Long.MAX_VALUE;
    /**
     * Received-fps log window: its start time (0 until the first packet or codec start) and the
     * frames counted since then.
     */
    private long mReceiveFpsWindowStartNanos = 0;
    private int mReceiveFpsWindowFrameCount = 0;

    /**
     * Presentation time of the most recently rendered frame, as passed to queueInputBuffer from a
     * timestamp section; 0 until a frame is rendered.
     */
    private AtomicLong lastRenderedTimestampMs = new AtomicLong(0);

    /**
     * Frames parsed from packets but not yet queued into the codec; entries from one packet share
     * that packet's copied array.
     */
    private Queue<TimestampedByteBuffer> mBufferedH264Frames = new ConcurrentLinkedQueue<>();

    // NOTE: the following fields are protected by mStateMonitor
    private TextureView mTextureView = null;
    /**
     * Listener the TextureView had before this player installed its own; every callback is
     * forwarded to it, and it is put back on release.
     */
    private TextureView.SurfaceTextureListener mOriginalSurfaceTextureListener = null;

    /**
     * Render loop run on mRenderThread until destroy; it only releases decoded frames and never
     * feeds input.
     */
    private final Runnable mRenderRunnable = new Runnable() {
        @Override
        public void run() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            long lastRenderNanos = System.nanoTime();
            boolean hasRendered = false;

            // State can change between these unlocked reads, so the READY recheck under the lock
            // below is what guards codec access.
            while(mState != State.DESTROYED) {
                if(mState == State.READY) {
                    long newNanos = System.nanoTime();
                    long renderDeltaMillis = TimeUnit.NANOSECONDS.toMillis(newNanos - lastRenderNanos);
                    long renderCounterDelta = mInputCounter.get() - mOutputCounter.get();

                    boolean shouldRender = false;
                    // Before the first frame is shown, rendering waits for a backlog above the
                    // threshold; afterwards it also tries when the interval has elapsed. For
                    // example, at 12 fps, 83 ms after the last render one pending frame is enough.
                    if(!hasRendered) {
                        shouldRender = renderCounterDelta > INPUT_OVER_OUTPUT_RENDER_THRESH;
                    } else {
                        shouldRender = renderDeltaMillis >= mFrameIntervalMs || renderCounterDelta > INPUT_OVER_OUTPUT_RENDER_THRESH;
                    }

                    if(shouldRender) {
                        synchronized(mStateMonitor) {
                            if(mState == State.READY) {
                                int nextBuffer =
                                        mCodec.dequeueOutputBuffer(info, 0);

                                if (nextBuffer >= 0) {
                                    lastRenderedTimestampMs.set(info.presentationTimeUs);
                                    // Passing true renders the buffer to the codec's surface
                                    // before returning it to the codec.
                                    mCodec.releaseOutputBuffer(nextBuffer, true);
                                    mOutputCounter.incrementAndGet();
                                    // The interval is measured from the start of this pass, and
                                    // only a successful render resets it.
                                    lastRenderNanos = newNanos;
                                    hasRendered = true;
                                }
                            }
                        }
                    }
                }

                try {
                    // A 22 ms polling period caps the release rate at about 45 frames per second.
                    Thread.sleep(22);
                } catch(InterruptedException e) {
                    // destroy interrupts the sleep so the loop rechecks the state without waiting
                    // out the period.
                    Log.i(LOG_TAG, "Thread.sleep interrupted. exception:" + e);
                }
            }

            Log.i(LOG_TAG, "RenderRunnable exiting");
        }
    };

    private State mState = State.SUSPENDED;
    /**
     * Started in the constructor, so each player owns a running thread until destroy.
     */
    private final Thread mRenderThread = new Thread(mRenderRunnable);

    /**
     * A frame's bytes paired with the presentation time from the packet's preceding timestamp
     * section.
     */
    private static class TimestampedByteBuffer {

        ByteBuffer buffer;
        long timestamp;

        public TimestampedByteBuffer(ByteBuffer buffer, long timestamp) {
            this.buffer = buffer;
            this.timestamp = timestamp;
        }
    }

    /**
     * The frame interval is set before starting the render thread that reads it.
     */
    public H264StreamPlayer() {
        setVideoFps(DEFAULT_FRAMERATE);
        mRenderThread.start();
    }

    public long getLastRenderedTimestampMs() {
        return lastRenderedTimestampMs.get();
    }

    public void setVideoFps(int fps) {
        // Interval in whole milliseconds, rounded down: 30 fps gives 33 ms. An fps of 0 gives
        // infinity, which the cast turns into Long.MAX_VALUE, so only the backlog threshold then
        // triggers rendering.
        mFrameIntervalMs = (long)Math.floor(1000.0 / fps);
    }

    /**
     * Releases the view and codec first, then marks the player destroyed and wakes the render
     * thread so it exits; textureViewOwnershipTake ignores a destroyed player.
     */
    public void destroy() {
        _internalTextureViewOwnershipRelease();

        mState = State.DESTROYED;
        mRenderThread.interrupt();
    }

    public void textureViewOwnershipTake(TextureView textureView) {
        Log.i(LOG_TAG, "textureViewOwnershipTake in state " + mState);

        // Taking the same view twice does nothing, so its listener is not wrapped a second time
        // around this player's own wrapper.
        if(textureView != null && mTextureView == textureView) {
            Log.i(LOG_TAG, "textureViewOwnershipTake already has ownership");
            return;
        }

        if(mState == State.DESTROYED) {
            Log.i(LOG_TAG, "textureViewOwnershipTake on a destroyed player");
            return;
        }

        // The previous view is restored and the codec stopped before the new view is taken, so the
        // codec is only bound to the current view's surface.
        _internalTextureViewOwnershipRelease();

        mTextureView = textureView;
        // The view must not be null; this dereference throws otherwise.
        mOriginalSurfaceTextureListener = mTextureView.getSurfaceTextureListener();

        // If the surface already exists, its available callback will not fire, so the codec starts
        // now, with one more attempt if the first fails; otherwise onSurfaceTextureAvailable
        // starts it.
        if(mTextureView.getSurfaceTexture() != null) {
            if (!initCodec()) {
                initCodec();
            }
        }

        // Each wrapped callback does this player's work first, then forwards to the original
        // listener.
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.i(LOG_TAG, "onSurfaceTextureAvailable");
                // initCodec returns at once if the codec is already READY.
                initCodec();

                if (mOriginalSurfaceTextureListener != null) {
                    mOriginalSurfaceTextureListener.onSurfaceTextureAvailable(surface, width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log.i(LOG_TAG, "onSurfaceTextureSizeChanged");
                if (mOriginalSurfaceTextureListener != null) {
                    mOriginalSurfaceTextureListener.onSurfaceTextureSizeChanged(surface, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                Log.i(LOG_TAG, "onSurfaceTextureDestroyed in state " + mState);

                // Destroying under the lock keeps the render thread from dequeuing while the codec
                // is released; destroy re-enters the same monitor, which Java allows.
                synchronized(mStateMonitor) {
                    if(mState != State.DESTROYED) {
                        destroy();
                    }
                }

                // When there is an original listener, its answer decides whether the
                // SurfaceTexture is released.
                if(mOriginalSurfaceTextureListener !=null) {
                    return mOriginalSurfaceTextureListener.onSurfaceTextureDestroyed(surface);
                }

                // Returning true lets TextureView release the SurfaceTexture; the destroyed player
                // no longer uses it.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                if(mOriginalSurfaceTextureListener !=null) {
                    mOriginalSurfaceTextureListener.onSurfaceTextureUpdated(surface);
                }
            }
        });
    }

    /**
     * After a release, the player can take a view again unless it has been destroyed.
     */
    public void textureViewOwnershipRelease() {
        Log.i(LOG_TAG,"textureViewOwnershipRelease in state " + mState);
        _internalTextureViewOwnershipRelease();
    }

    /**
     * Can be called repeatedly. The codec is stopped only when READY, since mCodec is null in
     * other states. It leaves SUSPENDED, or DESTROYED when it already was.
     */
    private void _internalTextureViewOwnershipRelease() {
        synchronized(mStateMonitor) {
            if (mTextureView != null) {
                // Restores the listener found at take time, which may be null.
                mTextureView.setSurfaceTextureListener(mOriginalSurfaceTextureListener);

                mTextureView = null;
                mOriginalSurfaceTextureListener = null;
            }

            if (mState == State.READY) {
                mCodec.stop();
                mCodec.release();
                mCodec = null;
                // The Surface wrapping the view's SurfaceTexture is released after the codec that
                // renders into it.
                mSurface.release();
            }

            // A destroyed player stays destroyed; its render thread has ended.
            if (mState != State.DESTROYED) {
                mState = State.SUSPENDED;
            }
        }
    }

    /**
     * Creates an AVC decoder bound to the current view's SurfaceTexture and marks the player
     * READY. It returns false and leaves the state unchanged if creating, configuring or starting
     * throws. mTextureView must be set.
     */
    private boolean initCodec() {
        Log.i(LOG_TAG, "initCodec");
        if(mState == State.READY) {
            Log.i(LOG_TAG, "Codec ALREADY configured and started, skipping init");
            return true;
        }

        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();

        final MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later, priority 0 requests real-time decoding.
            format.setInteger(MediaFormat.KEY_PRIORITY, 0);
        }

        try {
            Log.i(LOG_TAG, "Trying to start media codec");

            mCodec = MediaCodec.createDecoderByType("video/avc");
            mSurface = new Surface(surfaceTexture);
            mCodec.configure(format, mSurface, null, 0);
            mCodec.start();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Failed to create/configure/start codec", e);

            // A codec that was created but failed to configure or start is released and cleared,
            // so the next attempt builds a new one.
            if(mCodec != null) {
                try {
                    mCodec.release();
                } catch(Exception e2) {
                    // pass
                } finally {
                    mCodec = null;
                }
            }

            return false;
        }

        // A fresh decoder needs a keyframe first, so P frames that arrive before one are dropped.
        mDiscardUntilKeyframe = true;
        mState = State.READY;

        // Restarts the received-fps log window when the codec starts.
        mReceiveFpsWindowStartNanos = System.nanoTime();

        Log.i(LOG_TAG, "Codec configured and started - state is READY");
        return true;
    }

    /**
     * Queue a h.264 frame to the codec, which will be decoded and rendered when ready
     * @param data a single h.264 frame with its timestamp
     */

    private void queueH264Data(TimestampedByteBuffer data) {
        // A release on another thread can null mCodec at any point; calls on a released codec throw
        // IllegalStateException, which the caller handles.
        MediaCodec codec = mCodec;
        if (codec == null) {
            throw new IllegalStateException("Codec released");
        }
        // Timeout -1 blocks until an input buffer is free, so the feeding thread waits while the
        // decoder is behind.
        int nextBuffer = codec.dequeueInputBuffer(-1);

        // test if we got an invalid bufferID
        if(nextBuffer < 0) {
            Log.i(LOG_TAG, "Invalid buffer ID:" + nextBuffer + ". Not queueing the buffer.");
        } else {
            // valid buffer, write it into the codec
            ByteBuffer codecBuffer = codec.getInputBuffer(nextBuffer);
            // Copies the frame from its position to its limit; afterwards the codec buffer's
            // position equals the frame length, which is the size passed below.
            codecBuffer.put(data.buffer);
            // Flags 0 mark the frame as neither config data nor end of stream; the timestamp comes
            // back as the output's presentationTimeUs.
            codec.queueInputBuffer(nextBuffer, 0, codecBuffer.position(), data.timestamp, 0);

            // Counted only when a frame is actually queued, so the render backlog reflects real
            // codec input.
            mInputCounter.incrementAndGet();
        }
    }

    /**
     * Copies the bytes from position to limit, advancing the source to its limit, so frames
     * buffered later do not depend on the caller's buffer.
     */
    private static byte[] _cloneByteBufferData(ByteBuffer byteBuffer) {
        byte[] newData = new byte[byteBuffer.remaining()];
        byteBuffer.get(newData);
        return newData;
    }

    /**
     * Reads eight bytes at offset as a big-endian long; for example, seven zero bytes followed by
     * 01 give 1. Eight bytes must remain in the array, or this throws
     * ArrayIndexOutOfBoundsException.
     */
    private long getTimestamp(byte[] data, int offset) {
        long timestamp = 0;
        // Each byte is masked to 0-255 before shifting, so a negative byte's sign extension does
        // not set higher bits.
        timestamp += ((long) data[offset] & 0xffL) << 56;
        timestamp += ((long) data[offset + 1] & 0xffL) << 48;
        timestamp += ((long) data[offset + 2] & 0xffL) << 40;
        timestamp += ((long) data[offset + 3] & 0xffL) << 32;
        timestamp += ((long) data[offset + 4] & 0xffL) << 24;
        timestamp += ((long) data[offset + 5] & 0xffL) << 16;
        timestamp += ((long) data[offset + 6] & 0xffL) << 8;
        timestamp += (long) data[offset + 7] & 0xffL;

        return timestamp;
    }

    /**
     * Each section is type(1), big-endian length(3), then data. For example, 01 00 00 05 followed
     * by 5 bytes is a 5-byte P frame, and the next section starts 9 bytes later. Frames are
     * buffered even when not READY, from the latest keyframe on, and are drained below.
     */
    public void feedH264Data(ByteBuffer byteBuffer) {

        // Works on a copy, so frames buffered below outlive this call's buffer.
        byte[] pktData = _cloneByteBufferData(byteBuffer);

        // Frames before the packet's first timestamp section get timestamp 0; the value does not
        // carry over between packets.
        long timestamp = 0;

        int frameCounter = 0;
        int skippedFrames = 0;
        int pos = 0;
        while (pos < pktData.length) {
            int fullDataLen = 0;
            // If fewer than three length bytes follow the type, parsing of this packet stops, and
            // frames already buffered are kept.
            byte type = pktData[pos++];

            if ((pktData.length - pos) >= 3) {
                fullDataLen += ((pktData[pos++] & 0xff) << 16);
                fullDataLen += ((pktData[pos++] & 0xff) << 8);
                fullDataLen += (pktData[pos++] & 0xff);
            } else {
                Log.w(LOG_TAG, "Only " + (pktData.length - pos) + " bytes left in stream and we expected a 3 byte length");
                break;
            }

            // A section whose declared length runs past the packet end is dropped together with
            // the rest of the packet.
            if ((pktData.length - pos) >= fullDataLen) {
                // avoid a copy here for raw h.264
                switch (type) {
                    case TYPE_KEYFRAME:
                    case TYPE_P_FRAME:
                        frameCounter++;

                        // Until decoding starts, only frames from the latest keyframe on are kept.
                        if (type == TYPE_KEYFRAME && mState != State.READY) {
                            mBufferedH264Frames.clear();
                        }

                        // While discarding, P frames only count as skipped; a keyframe clears the
                        // flag and is buffered, and every later frame is then kept.
                        if ((type != TYPE_KEYFRAME) && mDiscardUntilKeyframe) {
                            skippedFrames++;
                        } else {
                            mDiscardUntilKeyframe = false;
                            // Wraps the section in place without copying; the wrapper's position
                            // and limit bound the frame to this section.
                            mBufferedH264Frames.add(new TimestampedByteBuffer(ByteBuffer.wrap(pktData, pos, fullDataLen), timestamp));
                        }
                        break;
                    case TYPE_TIMESTAMP:
                        // Sets the timestamp for the frames that follow in this packet.
                        timestamp = getTimestamp(pktData, pos);
                        break;
                }
            } else {
                Log.w(LOG_TAG, "Only " + (pktData.length - pos) + " bytes left in stream and we expected a " + fullDataLen + " byte value");

                pos = pktData.length;
                break;
            }

            // Skips the payload for every type, unknown ones included, so parsing stays aligned:
            // header 02 00 00 08 advances pos by 4, then by 8.
            pos += fullDataLen;
        }

        // Counts received frames, skipped ones included, for the fps log.
        mReceiveFpsWindowFrameCount += frameCounter;

        if(mReceiveFpsWindowStartNanos != 0) {
            long newNanos = System.nanoTime();

            long receiveFpsWindowMillis = TimeUnit.NANOSECONDS.toMillis(newNanos - mReceiveFpsWindowStartNanos);
            // Every 10 s or more, logs frames per second to two decimals: 125 frames over 10000 ms
            // gives round(1250.0) = 1250 hundredths, logged as 12.5.
            if(receiveFpsWindowMillis >= 10000) {
                double receiveFpsHundredths = Math.round(mReceiveFpsWindowFrameCount * 100000.0 / receiveFpsWindowMillis);

                Log.i(LOG_TAG, "Receiving network frames at " + (receiveFpsHundredths / 100) + " fps");

                mReceiveFpsWindowFrameCount = 0;
                mReceiveFpsWindowStartNanos = System.nanoTime();
            }
        } else {
            mReceiveFpsWindowStartNanos = System.nanoTime();
        }

        // Logs only packets that do not hold exactly one frame or that had discards.
        if(frameCounter != 1 || skippedFrames != 0) {
            Log.i(LOG_TAG, pktData.length + " bytes H264 data contained " + frameCounter + " frames (" + skippedFrames + " discarded)");
        }

        // Frames stay buffered while the player is not READY and are drained by the first call
        // after the codec starts.
        if(mState != State.READY) {
            Log.w(LOG_TAG, "Player state is " + mState + ", not decoding data");
            return;
        }

        try {
            // Drains everything buffered, oldest first; each queueH264Data call may block until an
            // input buffer is free.
            TimestampedByteBuffer nextFrameData = mBufferedH264Frames.poll();
            while (nextFrameData != null) {
                queueH264Data(nextFrameData);
                nextFrameData = mBufferedH264Frames.poll();
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from a released or failed codec ends the drain; unqueued
            // frames are dropped and decoding restarts at the next keyframe.
            Log.e(LOG_TAG, "Decoder in bad state, attempting recover by flushing and waiting for keyframe");

            // Only a codec still in use is flushed; a released one is gone.
            synchronized(mStateMonitor) {
                if (mState == State.READY) {
                    // flush empties the codec's pending input and output buffers.
                    mCodec.flush();
                }
            }
            mBufferedH264Frames.clear();
            mDiscardUntilKeyframe = true;
        }
    }
}
