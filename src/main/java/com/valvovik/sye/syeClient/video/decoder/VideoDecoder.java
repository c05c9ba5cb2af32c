/*
 * Runs a three-stage video pipeline. Callers push frames with submitSample into a queue guarded by
 * the fair lock. run() creates and configures an AVC decoder, gives the codec to the input worker
 * and the frame renderer, and starts their threads. It then moves one frame every 5 ms from its
 * own queue into the input worker's queue. checkTrackCodecs must be called before run, because it
 * sets the MIME type that createCodec needs. stop() only clears the flag; run then stops both
 * workers, joins their threads, and stops and releases the codec.
 */
package com.valvovik.sye.syeClient.video.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Range;
import android.view.Surface;

import com.valvovik.sye.syeClient.device.DeviceInfo;
import com.valvovik.sye.syeClient.generated.VideoFrame;
import com.valvovik.sye.syeClient.internal.DeviceInfoProvider;
import com.valvovik.sye.syeClient.logging.Logger;
import com.valvovik.sye.syeClient.util.LogFlags;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;
import com.valvovik.sye.syeClient.video.manager.RetroVideoManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Decodes video using 'MediaCodec' APIs
// Starts a thread that internally calls dequeueInputBuffer to place CodedFrames for decode
// Starts a second thread for the decoder output

public class VideoDecoder implements Runnable {
    /**
     * Set true when run starts and cleared by stop(); volatile so the decoder thread sees a stop
     * issued from another thread.
     */
    private volatile boolean running;

    private String mimeType;
    private boolean configured;
    /**
     * Largest track width and height, later clamped to the codec's limits; used as the configured
     * size only on the matched devices in configureCodec.
     */
    private int maxWidth = 0;
    private int maxHeight = 0;

    private boolean started;
    private Surface surface;
    private Handler handler;
    private boolean newRenderPath;
    private final RetroVideoManager.SizeChangeListener sizeChangeListener;
    private Logger logger;

    private VideoInputWorker inputWorker;
    private FrameRenderer outputWorker;
    private Thread inputThread;
    private Thread outputThread;

    /**
     * Next id to hand out; each constructor takes it and then increments it, so ids go 1, 2, 3 in
     * construction order and appear in the tags.
     */
    private static int instanceCount = 1;
    private final int decoderId;
    private final String tag;

    /**
     * Filled by submitSample and drained by run, both while holding lock.
     */
    private Queue<VideoFrame> inputQueue;
    public Lock lock;
    private volatile MediaCodec codec;

    public VideoDecoder(Surface surface, Handler handler, List<ISyeVideoTrack> tracks,
                        RetroVideoManager.SizeChangeListener sizeChangeListener, boolean newRenderPath) {
        decoderId = instanceCount;
        tag = "VideoDecoder_" + decoderId;
        logger = Logger.create(tag, LogFlags.Category.Video);
        lock = new ReentrantLock(true);

        instanceCount++;

        this.inputQueue = new LinkedList<>();
        this.surface = surface;
        this.handler = handler;
        this.newRenderPath = newRenderPath;
        running = false;
        configured = false;
        started = false;

        this.sizeChangeListener = sizeChangeListener;

        findMaxTrackSize(tracks);

        inputWorker = new VideoInputWorker(decoderId, handler);
        outputWorker = new FrameRenderer(decoderId, handler, sizeChangeListener, newRenderPath);

        // Both threads are only created here; run starts them after the codec is configured and
        // assigned.
        inputThread = new Thread(inputWorker, "VideoInput thread");
        outputThread = new Thread(outputWorker, "VideoOutput thread");
    }

    /**
     * Posts the action string under the "action" key of a message's data Bundle; every error and
     * status report in this class goes through the handler this way.
     */
    private void sendAction(String action) {
        Bundle actionBundle = new Bundle();
        actionBundle.putString("action", action);
        Message actionMessage = new Message();
        actionMessage.setData(actionBundle);
        handler.sendMessage(actionMessage);
    }

    /**
     * Takes each dimension's maximum independently, so tracks 1920x800 and 1080x1920 give
     * 1920x1920. An empty list leaves both at 0.
     */
    private void findMaxTrackSize(List<ISyeVideoTrack> trackList) {

        if (!trackList.isEmpty()) {
            for (ISyeVideoTrack videoTrack : trackList) {
                int trackWidth = videoTrack.getWidth();
                if (trackWidth > maxWidth) {
                    maxWidth = trackWidth;
                }
                int trackHeight = videoTrack.getHeight();
                if (trackHeight > maxHeight) {
                    maxHeight = trackHeight;
                }
            }
        }
    }

    /**
     * Returns true without doing anything if a codec already exists. A creation exception posts
     * "CODEC <mime> UNSUPPORTED" and returns false, which run reports as creation failure.
     */
    private boolean createCodec() {

        if (mimeType == null) {
            Logger.info(tag, "videoformat is null, can't create the decoder");
            return false;
        } else if (codec == null) {
            try {
                codec = MediaCodec.createDecoderByType(mimeType);
                if (codec == null) {
                    Logger.info(tag, "MediaCodec instance is null, shouldn't happen");
                }

            } catch (Exception e) {
                Logger.error(tag, "Unable to create MediaCodec instance: error=" + e.getMessage());
                sendAction("CODEC " + mimeType + " UNSUPPORTED");
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    /**
     * On API 21 and later, first clamps the max track size to what the codec supports; on older
     * versions no clamping is done.
     */
    private synchronized boolean configureCodec() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            MediaCodecInfo codecInfo = codec.getCodecInfo();
            codecInfo.getSupportedTypes();

            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);

            int maxInstanceCount = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                maxInstanceCount = capabilities.getMaxSupportedInstances();
            }

            assert (maxInstanceCount > 0);

            MediaCodecInfo.VideoCapabilities videoCaps = capabilities.getVideoCapabilities();

            Range<Integer> widthCaps = videoCaps.getSupportedWidths();
            int maxSupportedWidth = widthCaps.getUpper();

            // Example: a 3840-wide track with a codec upper width of 1920 gives maxWidth 1920.
            if (maxWidth > maxSupportedWidth) {
                maxWidth = maxSupportedWidth;
            }

            // Height limit is queried for the already clamped width, so the pair is one the codec
            // accepts. A width the codec does not support (0 with no tracks, or off its alignment)
            // takes the limit over all widths.
            Range<Integer> heightCaps;
            try {
                heightCaps = videoCaps.getSupportedHeightsFor(maxWidth);
            } catch (IllegalArgumentException e) {
                heightCaps = videoCaps.getSupportedHeights();
            }
            int maxSupportedHeight = heightCaps.getUpper();

            if (maxHeight > maxSupportedHeight) {
                maxHeight = maxSupportedHeight;
            }
        }

        DeviceInfo dInfo = DeviceInfoProvider.getDeviceInfo();
        // Most devices get a 64x64 placeholder size; only the manufacturer prefix or the
        // manufacturer and model pair matched below are configured with the clamped maximum track
        // size.
        int width = 64;
        int height = 64;

        if (dInfo.manufacturer.startsWith("Arcadyan") || (dInfo.manufacturer.equals("Amazon") && dInfo.model.equals("AFTN"))) {
            width = maxWidth;
            height = maxHeight;
        }
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setString(MediaFormat.KEY_MIME, mimeType);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        // Frame rate and, on API 23 and later, operating rate are both set to 60 fps.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            format.setInteger(MediaFormat.KEY_OPERATING_RATE, 60);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int decoderPriority = 0;
            // Priority 0 requests real-time decoding from MediaCodec.
            format.setInteger(MediaFormat.KEY_PRIORITY, decoderPriority);
        }

        try {
            // Decoded output goes straight to the surface. configured becomes true only after both
            // configure and start succeed, and it gates the loop in run.
            codec.configure(format, surface, null, 0);
            codec.start();

            configured = true;
        } catch (IllegalStateException ex) {
            Logger.error(tag, "formatVideoDecoder(): : IllegalState when configuring video decoder. Decoder are most likely already configured.");
            ex.printStackTrace();
            return false;
        } catch (Exception ex) {
            Logger.error(tag, "formatVideoDecoder(): : Unknown exception when configuring video decoder. Decoder are most likely already configured. msg=" + ex.getMessage());
            return false;
        }
        return true;
    }

    public final void stop() { running = false; }

    /**
     * Holding lock is what keeps this offer from racing with the poll in run.
     */
    public final synchronized void submitSample(VideoFrame frame) {
        lock.lock();
        inputQueue.offer(frame);
        lock.unlock();
    }

    public final void setInputQueue(Queue<VideoFrame> queue) {
        // Replaces the pending frames with a copy of the given queue, so later changes to the
        // passed queue do not reach this decoder.
        inputQueue = new LinkedList<>(queue);
    }

    /**
     * Compares each track's stream type with the first nonzero type. Example: types 27, 27 stay
     * homogeneous; 27, 36 stop at the second track and post the unsupported action. An empty list
     * counts as homogeneous.
     */
    public final boolean checkTrackCodecs(List<ISyeVideoTrack> tracks) {
        boolean isHomogeneous = true;
        int codecType = 0;

        for (ISyeVideoTrack v : tracks) {
            if (codecType == 0) {
                codecType = v.getTsStreamType();
            } else {
                if (codecType != v.getTsStreamType()) {
                    isHomogeneous = false;
                    Logger.info(tag, "the track list contains several codecs");
                    sendAction("UNSUPPORTED: VIDEO_TRACKS_CONTAIN_SEVERAL_CODECS");
                    break;
                }
            }
        }

        if (isHomogeneous) {
            // Any homogeneous list selects AVC, whatever its stream type was.
            mimeType = MediaFormat.MIMETYPE_VIDEO_AVC; // AVC is H.264
        }
        return isHomogeneous;
    }

    @Override
    public void run() {
        running = true;

        if (!createCodec()) {
            running = false;
            sendAction("VIDEO_DECODER_CREATION_FAILED");
            return;
        }

        started = true;
        if (started) {
            if (!configureCodec()) {
                running = false;
                sendAction("VIDEO_DECODER_CONFIGURATION_FAILED");
            } else {
                // The codec is assigned before each start(), so each worker thread sees it when it
                // begins running.
                inputWorker.codec = codec;
                inputThread.start();
                outputWorker.codec = codec;
                outputThread.start();
            }
        }

        // Counts loop passes and wraps above 200; nothing else reads it.
        int inQLoop = 0;
        while (running) {
            if (configured) {
                inQLoop++;
                lock.lock();
                if (!inputQueue.isEmpty()) {
                    try {
                        // The first queued frame switches on both workers: the renderer's
                        // frameReady and the input worker's inputAvailable.
                        if (outputWorker != null) {
                            outputWorker.frameReady = true;
                        }
                        if (inputWorker != null) {
                            inputWorker.inputAvailable = true;
                            VideoFrame frame = inputQueue.poll();
                            // lastPts keeps the highest localTimeMicros handed over, so an
                            // out-of-order frame does not lower it.
                            if (frame.localTimeMicros > inputWorker.lastPts) {
                                inputWorker.lastPts = frame.localTimeMicros;
                            }
                            if (inputWorker.configPending) {
                                inputWorker.configPending = false;
                            }
                            // The hand-off takes the worker's own lock. Only one frame moves per
                            // pass, and each pass sleeps 5 ms, so at most about 200 frames per
                            // second get through.
                            inputWorker.lock.lock();
                            inputWorker.queue.offer(frame);
                            inputWorker.lock.unlock();
                        }
                    } catch (java.util.NoSuchElementException e) {
                        Logger.error(tag, "VIDEO DECODER_THREAD:: error adding inputbuffer current size");
                        e.printStackTrace();
                    }
                }

                lock.unlock();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (inQLoop > 200) {
                inQLoop = 0;
            }
        }

        // stop the workers and clean up the input queue first
        if (inputWorker != null) {
            // The workers are stopped and joined before codec.stop and release, so neither thread
            // is still using the codec when it is released.
            inputWorker.running = false;
            inputWorker.lock.lock();
            inputWorker.queue.clear();
            inputWorker.lock.unlock();
            inputWorker.inputAvailable = false;
        }

        if (outputWorker != null) {
            outputWorker.frameReady = false;
            outputWorker.running = false;
        }

        try {
            if (inputThread != null) inputThread.join();
            if (outputThread != null) outputThread.join();
        } catch (InterruptedException e) {
            Logger.error(tag, "Error waiting for input/output thread to stop");
        }

        try {
            codec.stop();
            codec.release();

            // Cleared here and again below, so codec is null even when stop or release throws.
            codec = null;

        } catch (Exception e) {
            Logger.error(tag, "Unable to release mediaCodec");
        } catch (Throwable t) {
            Logger.error(tag, "Unable to release mediaCodec - Throwable exception");
        }

        inputWorker = null;
        outputWorker = null;
        inputThread = null;
        outputThread = null;
        codec = null;

        configured = false;
    }
}
