/*
 * Runs up to 16 hardware video decoders, one per slot, each on its own PlayerThread that owns a
 * MediaCodec rendering to that slot's Surface. A caller takes the shared instance from
 * getInstance, sets a slot's surface and H.264/H.265 type with decoderInit, then pushes encoded
 * frames through decoderDecode. The first frame or a size change starts a new thread, and each
 * frame is copied into that thread's queue, which the caller waits on while it holds three
 * buffers. The thread feeds queued frames to the codec, renders each output buffer and calls the
 * static callback with the slot number. Stopping is cooperative: deinit and DecoderStopAll raise
 * flags the thread polls, and waitThreadEnd keeps a new thread off a slot until the old one has
 * released its codec.
 */
package com.pelmetra.HwDecode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class DecoderMediaCodec {

    private final static String TAG = "HW_MEDIACODEC";
    /**
     * Static and not final, so it is shared by every instance and can be changed at run time; it
     * gates most of the log calls below.
     */
    private static boolean VERBOSE = true;

    /**
     * Static, so one callback serves every slot of every instance; SetCallback overwrites it and
     * PlayerThread reads it after each rendered or dropped frame.
     */
    public static DMCCallback cb;
    /**
     * The shared instance returned by getInstance; the public decoderInit, decoderDeinit and
     * decoderDecode methods act on this field rather than on the instance they are called on.
     */
    public static DecoderMediaCodec mHwDecoder = null;
    /**
     * While true, decoderDecode skips the frame and returns 1, no new PlayerThread is created and
     * output buffers are released without rendering; getInstance clears it.
     */
    public volatile boolean stopFlag = false;          // set when all decoders are stopped
    /**
     * One flag for all slots: a failure on any slot's thread or call raises it, which ends every
     * running PlayerThread loop and makes decoderDecode return ERR_NULL until a new instance is
     * made.
     */
    public volatile boolean errorFlag = false;
    public Context mContext = null;

    public static final String MIME_TYPE_H264 = "video/avc";    // H.264 Advanced Video
    public static final String MIME_TYPE_H265 = "video/hevc";   // H.265 High Efficiency Video
    public static final int DECODER_MAX_CNT = 16;
    private int mDecoderCnt = 0;
    private static final int TIMEOUT_USEC = -1;
    /**
     * Per-slot arrays, all sized by CodecInit and indexed by slot number.
     */
    private Surface[] mSurface;
    // Decoder Thread Pool
    public PlayerThread[] decThread;
    /**
     * Last frame size seen per slot; a change in either value restarts that slot's decoder thread.
     */
    public int[] mWidth = null;
    public int[] mHeight = null;
    public boolean[] mInitSlot = null;
    private byte[] mVideo = null;
    private byte[] mSPS = null, mPPS = null;
    private static final byte[] prefix = {0, 0, 0, 1};
    public String[] mMimeType = null;
    /**
     * True from the moment a slot's thread is told to stop until that thread has released its
     * codec and cleared it at the end of run; DecoderDecode polls it before starting a
     * replacement.
     */
    public boolean[] waitThreadEnd = null;  //previous thread still running

    /**
     * Negative codes kept apart from the 1 (success) and 0 (bad slot or caught failure) that the
     * private methods return.
     */
    public static final int ERR_INIT_DECODER = -444;
    public static final int ERR_BUFFER_LENGTH = -666;
    public static final int ERR_BUFFER_VIDEO = -555;
    public static final int ERR_HEADER = -777;
    public static final int ERR_NULL = -888;

    private DecoderMediaCodec() {
    }

    /**
     * Called from a PlayerThread, not from the caller's thread, once per output buffer it has
     * released.
     */
    public interface DMCCallback {
        void _OutputAvailable(int slot);
    }
//-------------------------------------------------------------------------
//      public Callback Service, Global Common Instance
//-------------------------------------------------------------------------

    public static synchronized DecoderMediaCodec getInstance(int slot) {
        if (VERBOSE) Log.v(TAG, "DecoderMediaCodec.getInstance(" + slot + ")");
        // The first call builds the instance with 16 slots and clears both flags; later calls only
        // clear stopFlag, so an errorFlag raised earlier stays set until ReleaseInstance and a
        // fresh getInstance.
        if (mHwDecoder == null) {
            mHwDecoder = new DecoderMediaCodec();
            mHwDecoder.CodecInit(DECODER_MAX_CNT);
            mHwDecoder.stopFlag = false;
            mHwDecoder.errorFlag = false;
        } else
            mHwDecoder.stopFlag = false;
        return mHwDecoder;
    }

    /**
     * Only drops the static reference; threads already running keep using their own instance, and
     * the next getInstance builds a new one with empty slots.
     */
    public static synchronized void ReleaseInstance() {
        if (mHwDecoder != null) {
            mHwDecoder = null;
        }
    }

    /**
     * Writes the static field, so the callback is replaced for all instances, not just this one.
     */
    public void SetCallback(DMCCallback mCallback) {
        DecoderMediaCodec.cb = mCallback;
    }

    public void SetContext(Context mConn) {
        mContext = mConn;
    }

    /**
     * Caps the count at DECODER_MAX_CNT; every slot starts with no surface, an empty MIME type, a
     * 0x0 size and no thread.
     */
    private void CodecInit(int decoderCount) {
        decoderCount = Math.min(decoderCount, DECODER_MAX_CNT);
        Log.v(TAG, "CodecInit(" + decoderCount + ")");
        mDecoderCnt = decoderCount;
        mInitSlot = new boolean[decoderCount];
        mSurface = new Surface[decoderCount];
        mMimeType = new String[decoderCount];
        mWidth = new int[decoderCount];
        mHeight = new int[decoderCount];

        waitThreadEnd = new boolean[decoderCount];
        decThread = new PlayerThread[decoderCount];

        for (int i = 0; i < decoderCount; i++) {
            mInitSlot[i] = false;
            mMimeType[i] = "";
            mWidth[i] = 0;
            mHeight[i] = 0;
            waitThreadEnd[i] = false;
            decThread[i] = null;
        }
    }

    /********************************************************
     //      public Synchronized Service
     *******************************************************/
    public int decoderInit(int slot, Surface SurfaceView, int videoFormat) {
        // Locks this object, while the work is done on mHwDecoder; any result other than 1 raises
        // the shared errorFlag.
        synchronized (this) {
            if (mHwDecoder != null) {
                if (VERBOSE)
                    Log.v(TAG, "decoderInit: slot=" + slot + ", streamFormat=" + (videoFormat == 1 ? "H.264" : "H.265")
                            + ", surface=" + SurfaceView);
                int result = mHwDecoder.DecoderInit(slot, SurfaceView, videoFormat);
                if (result != 1) {
                    Log.e(TAG, "decoderInit: slot=" + slot + " result: " + result);
                    mHwDecoder.errorFlag = true;
                }
                return result;
            } else
                return ERR_NULL;
        }
    }

    /**
     * Unlike decoderInit, a failed deinit only logs a warning and leaves errorFlag alone.
     */
    public int decoderDeinit(int slot) {
        synchronized (this) {
            if (mHwDecoder != null) {
                int result = mHwDecoder.DecoderDeinit(slot);
                if (result != 1) {
                    Log.w(TAG, "decoderDeinit: slot=" + slot + " result:" + result);
                }
                return result;
            } else
                return ERR_NULL;
        }
    }

    /**
     * Returns ERR_NULL once errorFlag is set and 1 while stopFlag is set; a failed decode raises
     * errorFlag, so one bad frame on any slot stops later decoding on all slots.
     */
    public int decoderDecode(int slot, ByteBuffer buffer, int length, boolean is_video, int width, int height) {
        synchronized (this) {
            if (mHwDecoder == null || mHwDecoder.errorFlag) return ERR_NULL;
            if (!mHwDecoder.stopFlag) {
                int result = mHwDecoder.DecoderDecode(slot, buffer, length, is_video, width, height);
                if (result != 1) {
                    Log.e(TAG, "decoderDecode: slot=" + slot + " result: " + result);
                    mHwDecoder.errorFlag = true;
                }
                return result;
            } else if (VERBOSE) Log.i(TAG, "decoderDecode skip by stop : slot=" + slot);
            return 1;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //      private Member function
    ///////////////////////////////////////////////////////////////////////////////////////////

    /********************************************************
     * Initial Global Common MediaCodec
     *******************************************************/
    private int DecoderInit(int slot, Surface SurfaceView, int videoFormat) {
        // Only records the surface and MIME type; the codec itself is created later by the
        // PlayerThread that DecoderDecode starts. A videoFormat of 1 selects H.264 and every other
        // value selects H.265.
        if (slot >= mDecoderCnt) return 0;
        try {
            mInitSlot[slot] = true;
            mSurface[slot] = SurfaceView;
            if (videoFormat == 1)
                mMimeType[slot] = MIME_TYPE_H264;
            else
                mMimeType[slot] = MIME_TYPE_H265;
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /*****************************************************
     * Release Codec object
     ***************************************************/
    private int DecoderDeinit(int slot) {
        // An out-of-range slot returns 0; otherwise the release is only requested, so 1 is
        // returned before the thread has actually stopped.
        if (slot >= mDecoderCnt) return 0;
        DecoderRelease(slot);
        return 1;
    }

    /********************************************************
     * 释放解码器
     *******************************************************/
    private void DecoderRelease(int slot) {
        // Does not touch the codec here: it marks the thread to stop and detaches it from the
        // slot, and the thread releases its codec and clears waitThreadEnd when its loop ends. A
        // slot with no thread is left unchanged.
        PlayerThread dt = decThread[slot];
        if (dt != null) {
            waitThreadEnd[slot] = true;
            dt.needStop = true;
            decThread[slot] = null;
            mInitSlot[slot] = false;
            if (VERBOSE)
                Log.i(TAG, "DecoderRelease: slot=" + slot + " mDecoder[" + slot + "].release();");
        }
    }

    /*************************************************************
     *       Mark Stop Flag(skip decode/render & callback)
     *       stop All decoder and, if requested, clear slot settings
     **************************************************************/
    public void DecoderStopAll(boolean cleanAll) {
        // Each slot's thread is only asked to stop; with cleanAll the surface, type and size are
        // also cleared, so the next frame on that slot counts as a size change.
        for (int i = 0; i < mDecoderCnt; i++) {
            DecoderDeinit(i);
            if (cleanAll) {
                mSurface[i] = null;
                mMimeType[i] = "";
                mWidth[i] = 0;
                mHeight[i] = 0;
            }
        }
        // Set after the slots are released, so decoderDecode skips frames until getInstance clears
        // it again.
        stopFlag = true;
    }

    /**
     * The surface is stored for the slot as well, so a thread created later by DecoderDecode also
     * picks it up.
     */
    public void setSlotSurface(int slot, Surface newSurface) {
        mSurface[slot] = newSurface;
        PlayerThread playerThread = decThread[slot];
        if (null != playerThread) {
            playerThread.setSlotSurface(newSurface);
        }
    }

    /**
     * False when the slot has no thread; after a release or restart it stays false until the new
     * thread renders its first output buffer.
     */
    public boolean hasFirstFrame(int slot){
        PlayerThread playerThread = decThread[slot];
        if(null!=playerThread) {
            return playerThread.getFirstFrame;
        }
        return false;
    }

    /**
     * Does the per-frame work for decoderDecode: restarts the slot on a size change, starts a
     * thread when none exists, then copies the frame into that thread's queue.
     */
    public int DecoderDecode(int slot, ByteBuffer buffer, int size, boolean is_video, int width, int height) {
        if (slot >= mDecoderCnt) {
            return 0;
        }

        try {
            // The first call on a slot always differs from the 0x0 set by CodecInit, e.g.
            // 1920x1080, which stores the size and releases any old thread so a new one is built
            // with that size.
            if ((mWidth[slot] != width || mHeight[slot] != height)) {
                if (VERBOSE) Log.v(TAG, "DecoderDecode cb: slot=" + slot + " size=" + width + "x" + height);
                mWidth[slot] = width;
                mHeight[slot] = height;
                DecoderRelease(slot); // codec size has changed, init decoder again
            }

            //check if MediaCodec exist, if not, recreate it.
            if ((decThread[slot] == null) && !mHwDecoder.stopFlag) {
                // Blocks the caller in 100 ms steps until the previous thread on this slot has
                // released its codec, so two codecs never run for one slot.
                while (waitThreadEnd[slot]) {
                    Thread.sleep(100);
                    if (VERBOSE)
                        Log.v(TAG, "DecoderDecode cb: slot=" + slot + ", wait last thread finish");
                }

                if (VERBOSE) //recreate the decoder thread
                    Log.i(TAG, "DecoderDecode create  PlayerThread: slot=" + slot + ", w:h = " + width + ":" + height);
                // Built from the MIME type stored by DecoderInit; a slot never passed to
                // DecoderInit still holds the empty string from CodecInit.
                MediaFormat format = MediaFormat.createVideoFormat(mMimeType[slot], mWidth[slot], mHeight[slot]);
                decThread[slot] = new PlayerThread(format, mSurface[slot], slot);
                decThread[slot].start();
                // A call with is_video false only starts the decoder and queues nothing.
                if (!is_video) {
                    // just init decoder, not require to feed buffer
                    return 1;
                }
            } //while "Init" finish, it can call enqueue;

            PlayerThread playerThread = decThread[slot];
            // The caller waits in 100 ms steps while the thread's queue holds three frames; the
            // wait ends early on stopFlag or errorFlag, and in the error case the frame is still
            // queued.
            if (null != playerThread && null != playerThread.mQueueList) {
                // wait while the queue is full
                while (decThread[slot].mQueueList.size() >= 3) {
                    // a thread that gave up (errorFlag) no longer drains its queue
                    if (mHwDecoder.stopFlag || mHwDecoder.errorFlag) break;
                    Thread.sleep(100);
                }

                if (!mHwDecoder.stopFlag) {
                    // Reads size bytes from position 0 of the caller's buffer into a new heap
                    // buffer, so the caller may reuse its buffer once this returns; flip leaves
                    // the copy ready to read from 0.
                    byte[] buffer_array = new byte[size];
                    ((Buffer) buffer).position(0);
                    buffer.get(buffer_array, 0, size);
                    ByteBuffer byteBuffer;
                    byteBuffer = ByteBuffer.allocate(size);
                    byteBuffer.put(buffer_array);
                    ((Buffer) byteBuffer).flip();

                    //add buffer into queue
                    synchronized (decThread[slot]) {
                        // Locks the same thread object that run() locks when polling, so add and
                        // poll on the LinkedList never overlap.
                        decThread[slot].mQueueList.add(byteBuffer);
                    }
                }
            }
            return 1;
        } catch (Exception e) {    //catch unexcepted error
            if (VERBOSE) Log.e(TAG, "<<EEE>> slot=" + slot + " failed to decode.");
            e.printStackTrace();
            DecoderRelease(slot);// release decoder
            return 0;
        }
    }

    /**
     * Owns one MediaCodec for one slot: creates and configures it in run, feeds it frames from
     * mQueueList, renders its output and releases it when the loop ends.
     */
    private class PlayerThread extends Thread {
        private MediaCodec decoder;
        private Surface surface;
        private MediaFormat format;
        /**
         * Set by DecoderRelease from the caller's thread and read by run, hence volatile.
         */
        public volatile boolean needStop = false;
        /**
         * Filled by DecoderDecode and drained by run; both lock this thread object around add and
         * poll.
         */
        private Queue<ByteBuffer> mQueueList;
        private int slot;
        /**
         * 50 ms wait for each dequeueInputBuffer and dequeueOutputBuffer call.
         */
        final int TIMEOUT_USEC = 50000;
        public long renderTime = 0;
        /**
         * Set when the first output buffer is dequeued and never cleared; read by hasFirstFrame.
         */
        private boolean getFirstFrame = false;

        /**
         * Only stores its inputs; the codec is created in run on the new thread.
         */
        PlayerThread(MediaFormat format, Surface surface, int slot) {
            this.format = format;
            this.surface = surface;
            this.slot = slot;
            mQueueList = new LinkedList<>();
            needStop = false;
            getFirstFrame = false;
        }

        //switch the decoder output to a new surface without restarting it
        public void setSlotSurface(Surface surface) {
            // Redirects the running codec's output with setOutputSurface; any failure raises the
            // shared errorFlag, which ends every slot's decode loop.
            if (this.surface != surface) {
                try {
                    synchronized (this) {
                        // before run() has created the codec, the new surface is only kept for it
                        if (null != decoder) decoder.setOutputSurface(surface);
                        this.surface = surface;
                        Log.v(TAG, "PlayerThread setSlotSurface: slot = " + slot + ", newSurface = " + surface);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mHwDecoder.errorFlag = true;
                    Log.v(TAG, "PlayerThread setSlotSurface IllegalStateException: slot = " + slot);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHwDecoder.errorFlag = true;
                    Log.v(TAG, "PlayerThread setSlotSurface Exception: slot = " + slot);
                }
            }
        }

        /**
         * Sets up the codec, then loops once per queued frame until needStop, an interrupt or
         * errorFlag ends it, and always finishes by clearing waitThreadEnd so the slot can be
         * restarted.
         */
        @Override
        public void run() {
            // this thread's own instance: ReleaseInstance may drop the shared one while it runs
            DecoderMediaCodec mHwDecoder = DecoderMediaCodec.this;
            // Allows up to 20 waits of 100 ms, about 2 s, for the surface to become valid; if that
            // runs out the codec is released and the thread ends with errorFlag set.
            int retryCount = 20;
            String mime = format.getString(MediaFormat.KEY_MIME);
            try {
                decoder = MediaCodec.createDecoderByType(mime);
            } catch (Exception e) {
                e.printStackTrace();
                Log.v(TAG, "createDecoderByType(" + mime + ") Exception: slot = " + slot);
                mHwDecoder.errorFlag = true;
                waitThreadEnd[slot] = false;
                return;
            }

            // surface.isValid() is called with no null check on the surface passed in at
            // construction.
            while (!surface.isValid()) {
                if (retryCount-- <= 0) break;
                try {
                    Log.v(TAG, "Surface is UnAvailable: slot = " + slot);
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Every early exit here clears waitThreadEnd so a caller waiting in DecoderDecode is
            // released.
            if (retryCount <= 0) {
                Log.v(TAG, "Surface is UnAvailable & Quit: slot = " + slot);
                mHwDecoder.errorFlag = true;
                decoder.release();
                waitThreadEnd[slot] = false;
                return;
            }

            // The codec renders straight to the surface, so output buffers carry no pixel data for
            // this code to read.
            try {
                decoder.configure(format, surface, null, 0);
                decoder.start();
            } catch (IllegalStateException e) {
                mHwDecoder.errorFlag = true;
                decoder.release();
                waitThreadEnd[slot] = false;
                Log.v(TAG, "PlayerThread decoder.configure IllegalStateException: slot = " + slot);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                // This branch does not return, but errorFlag is now set, so the decode loop below
                // is skipped and the codec goes on to the flush, stop and release steps.
                mHwDecoder.errorFlag = true;
                waitThreadEnd[slot] = false;
                Log.v(TAG, "PlayerThread decoder.configure Exception: slot = " + slot);
            }

            if (VERBOSE) Log.i(TAG, "PlayerThread run: decoder start , slot=" + slot);

            //no interrupted ,no stop mark: we decode the stream
            while (!Thread.interrupted() && !needStop && !mHwDecoder.errorFlag) {

                //the decoder queue still has no package
                if (null != mQueueList) {
                    // Waits in 100 ms steps for a frame; only needStop ends this wait.
                    while (mQueueList.size() <= 0 && !needStop) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                //stop-mark or errorFlag on, leave the loop
                if (needStop || mHwDecoder.errorFlag) {
                    break;
                }

                int inIndex = -1;
                // With no input buffer free, no frame is taken from the queue this round and the
                // loop moves on to draining one output buffer, which can free an input buffer.
                try {
                    //query other empty decoder input buffer
                    inIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.v(TAG, "decoder.dequeueInputBuffer IllegalStateException: slot = " + slot);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v(TAG, "PlayerThread decoder.dequeueInputBuffer Exception: slot = " + slot);
                }
                // When every input buffer is still busy after the 50 ms wait, the frame stays queued
                // and only an output buffer is taken this round, which frees an input buffer.
                if (inIndex < 0) {
                    // no input buffer available: drain output and try again
                    Log.v(TAG, "None InputBuffer Available: slot = " + slot);
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                int sampleSize = 0; //size of one queued frame
                // Any failure while filling or queueing input is treated as fatal for every slot:
                // errorFlag is raised and the loop ends.
                if (inIndex >= 0) try {
                    ByteBuffer inputBuffer = decoder.getInputBuffer(inIndex);
                    ByteBuffer buffer;
                    // Locks this thread object, the same lock DecoderDecode holds while adding.
                    synchronized (this) { //check for put & poll
                        buffer = mQueueList.poll();
                    }

                    // The queued copy was flipped by DecoderDecode, so remaining() is the frame's
                    // full byte count.
                    sampleSize = buffer.remaining();

                    byte[] buffer_array = new byte[sampleSize];
                    ((Buffer) buffer).position(0);
                    buffer.get(buffer_array, 0, sampleSize);
                    inputBuffer.put(buffer_array);
                    // The size passed is how far put advanced the input buffer, i.e. sampleSize,
                    // and no flags are set, so the codec must find config data such as SPS and PPS
                    // in the stream itself.
                    decoder.queueInputBuffer(inIndex, 0, inputBuffer.position(), timestamp(), 0);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.v(TAG, "decoder.queueInputBuffer IllegalStateException: slot = " + slot + ", data len = " + sampleSize);
                    mHwDecoder.errorFlag = true;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v(TAG, "decoder.queueInputBuffer Exception: slot = " + slot + ", data len = " + sampleSize);
                    mHwDecoder.errorFlag = true;
                    break;
                }

                int outIndex = -1;
                try {
                    // After needStop the output dequeue is skipped, outIndex stays -1 and the
                    // check below ends the loop.
                    if (!needStop) {
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mHwDecoder.errorFlag = true;
                    Log.v(TAG, "decoder.dequeueOutputBuffer IllegalStateException: slot = " + slot);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHwDecoder.errorFlag = true;
                    Log.v(TAG, "decoder.dequeueOutputBuffer Exception: slot = " + slot);
                }

                //stop-mark or errorFlag on, leave the loop
                if (needStop || mHwDecoder.errorFlag)
                    break;

                // Only one output dequeue runs per round, so output can lag input by several
                // frames.
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        try {
                            sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        break;
                    default:
                        // Negative codes other than the three named above are ignored; a
                        // non-negative index is a real output buffer that must be handed back to
                        // the codec.
                        if (outIndex < 0) break;
                        if (!getFirstFrame) {
                            getFirstFrame = true;
                        }
                        try {
                            // stopFlag here is the owning instance's field; the frame is drawn
                            // only when neither stop flag is set and the surface is still valid,
                            // and otherwise the buffer is returned without rendering.
                            if (!stopFlag && !needStop && ((null != surface) && surface.isValid())) {
                                decoder.releaseOutputBuffer(outIndex, true);
                            } else {
                                decoder.releaseOutputBuffer(outIndex, false);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            mHwDecoder.errorFlag = true;
                            Log.v(TAG, "decoder.releaseOutputBuffer IllegalStateException: slot = " + slot);
                            continue; //avoid callback frameReady
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHwDecoder.errorFlag = true;
                            Log.v(TAG, "decoder.releaseOutputBuffer Exception: slot = " + slot);
                            continue; //avoid callback frameReady
                        }
                        // Called after both rendered and dropped frames, but not after a failed
                        // release.
                        if (null != cb) {
                            cb._OutputAvailable(slot);
                        }
                        break;
                }
            }

            //release the Decoder
            try {
                // Release runs in the order flush, stop, release. A failure in flush skips stop,
                // but release always runs.
                decoder.flush();
                decoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mHwDecoder.errorFlag = true;
                Log.v(TAG, "decoder.stop IllegalStateException: slot = " + slot);
            } catch (Exception e) {
                e.printStackTrace();
                mHwDecoder.errorFlag = true;
                Log.v(TAG, "decoder.stop Exception: slot = " + slot);
            } finally {
                // Runs even when flush or stop throws, so the codec's resources are always given
                // back.
                decoder.release();
            }

            //clear the frame queue
            synchronized (this) {
                // Frames still queued are dropped under the same lock used by add and poll; after
                // that waitThreadEnd is cleared, which lets DecoderDecode start a new thread on
                // this slot.
                if (null != mQueueList) {
                    while (mQueueList.size() > 0) mQueueList.poll();
                }
            }

            //reset the last thread mark
            waitThreadEnd[slot] = false;
            Log.v(TAG, "PlayerThread Run End: slot = " + slot);
        }
    }

    /**
     * System.nanoTime() divided by 10000, so the value grows by 100 per millisecond and never goes
     * down between frames of one run.
     */
    private long timestamp() {
        return (System.nanoTime() / 10000);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //      Helper functions
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Convert NV21 (YUV420) to RGB8888
    public static int[] convertYUV420_NV21toRGB8888(byte[] data, int width, int height) {
        // data holds width*height Y bytes, then interleaved V,U pairs from offset = size, one pair
        // per 2x2 block of pixels; the result has one packed pixel per Y byte.
        int size = width * height;
        int offset = size;
        int[] pixels = new int[size];
        int u, v, y1, y2, y3, y4;

        // i percorre os Y and the final pixels
        // k percorre os pixles U e V
        for (int i = 0, k = 0; i < size; i += 2, k += 2) {
            // Each step handles a 2x2 block: two Y values from this row and two from the next row
            // at width + i.
            y1 = data[i] & 0xff;
            y2 = data[i + 1] & 0xff;
            y3 = data[width + i] & 0xff;
            y4 = data[width + i + 1] & 0xff;

            // NV21 stores V before U in each pair; both are shifted to be centred on zero.
            v = data[offset + k] & 0xff;
            u = data[offset + k + 1] & 0xff;
            v = v - 128;
            u = u - 128;

            pixels[i] = convertYUVtoRGB(y1, u, v);
            pixels[i + 1] = convertYUVtoRGB(y2, u, v);
            pixels[width + i] = convertYUVtoRGB(y3, u, v);
            pixels[width + i + 1] = convertYUVtoRGB(y4, u, v);

            // At the end of a row the index jumps over the next row, already done as the lower
            // half of each block. For width 4, height 2: i=0 fills pixels 0,1,4,5; i=2 fills
            // 2,3,6,7, then (2+2)%4==0 sets i to 6 and the step makes 8, which ends the loop.
            if (i != 0 && (i + 2) % width == 0)
                i += width;
        }

        return pixels;
    }

    /**
     * Expects u and v already centred on zero; each channel is clamped to 0..255, e.g. y=128,
     * v=100 gives r=128+140=268, clamped to 255.
     */
    private static int convertYUVtoRGB(int y, int u, int v) {
        int r, g, b;

        r = y + (int) (1.402f * v);
        g = y - (int) (0.344f * u + 0.714f * v);
        b = y + (int) (1.772f * u);
        r = r > 255 ? 255 : r < 0 ? 0 : r;
        g = g > 255 ? 255 : g < 0 ? 0 : g;
        b = b > 255 ? 255 : b < 0 ? 0 : b;
        // Packs alpha 0xff with blue in bits 16-23, green in 8-15 and red in the low byte; y=128,
        // u=v=0 gives 0xff808080.
        return 0xff000000 | (b << 16) | (g << 8) | r;
    }

    /**
     * Walks all codecs on the device, skipping any that is not an encoder, and returns the first
     * encoder listing the MIME type (compared ignoring case), or null when none does.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo codecInfo : mediaCodecList.getCodecInfos()) {
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }
}
