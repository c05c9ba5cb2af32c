/*
 * Feeds queued frames into the MediaCodec input side. The decoder thread sets codec before
 * starting this thread, then fills queue under lock and sets inputAvailable. run polls every 1 ms
 * while input is available and every 10 ms otherwise. It peeks the head frame and removes it only
 * when decodeNalu reports it consumed, so a frame that found no free input buffer is retried on
 * the next pass. SPS and PPS go to the codec as a config buffer whenever they differ from the last
 * pair sent. A codec exception posts "VIDEO_DECODER_FAILED" to the handler and clears running.
 */
package com.valvovik.sye.syeClient.video.decoder;

import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valvovik.sye.syeClient.generated.VideoFrame;
import com.valvovik.sye.syeClient.logging.Logger;
import com.valvovik.sye.syeClient.util.LogFlags;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class VideoInputWorker implements Runnable {

    /**
     * Written by the decoder thread, as the highest frame time handed over.
     */
    public long lastPts;

    private final String tag;
    private final Logger logger;
    public Queue<VideoFrame> queue;
    public Lock lock;
    /**
     * Copies of the last SPS and PPS sent to the codec; both stay null until the first send, which
     * forces that first send.
     */
    private byte[] lastPps;
    private byte[] lastSps;
    private byte[] scratchBuffer;
    boolean running;
    private boolean firstFrameSent;

    private Handler handler;

    private ByteArrayOutputStream nalBuffer;
    // if inputAvailable is set to true, decoder will start to process the nal queue
    public volatile boolean inputAvailable;

    MediaCodec codec;
    /**
     * Starts true and is cleared by the decoder thread when it hands over a frame.
     */
    boolean configPending = true;
    private int pendingCount;

    public VideoInputWorker(int decoderId, Handler handler) {
        tag = "VideoInput_" + decoderId;
        logger = Logger.create(tag, LogFlags.Category.Video);
        queue = new LinkedList<>();
        lock = new ReentrantLock(true);
        running = false;
        this.handler = handler;
        inputAvailable = false;
        lastPps = null;
        lastSps = null;
        scratchBuffer = null;
        pendingCount = 0;
        nalBuffer = new ByteArrayOutputStream();
    }

    /**
     * SPS and PPS go in one buffer flagged CODEC_CONFIG, waiting up to 50 microseconds for a free
     * buffer. Returning false keeps the frame queued; after an exception the worker also stops.
     */
    private boolean reconfigureHeaders(VideoFrame f) {
        try {
            int inputBufIndex = codec.dequeueInputBuffer(50);
            if (inputBufIndex < 0) {
                return false;
            }
            ByteBuffer inputBuffer = codec.getInputBuffers()[inputBufIndex];
            // SPS and PPS are written back to back, so the queued size is their sum; for example,
            // 20 bytes of SPS plus 8 of PPS give 28.
            inputBuffer.put(f.sps, 0, f.sps.length);
            inputBuffer.put(f.pps, 0, f.pps.length);

            codec.queueInputBuffer(inputBufIndex, 0, f.sps.length + f.pps.length, f.localTimeMicros, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);

            // Stored as copies, so later changes to the frame's arrays cannot affect the next
            // comparison.
            lastSps = Arrays.copyOf(f.sps, f.sps.length);
            lastPps = Arrays.copyOf(f.pps, f.pps.length);
        } catch (Exception e) {
            // As in decodeNalu, a codec that throws is reported and the worker stops.
            Logger.error(tag, "reconfigureHeaders: Error while passing sps/pps to video decoder err=" + e.getMessage());
            Message actionMessage = new Message();
            actionMessage.getData().putString("action", "VIDEO_DECODER_FAILED");
            handler.sendMessage(actionMessage);
            running = false;
            return false;
        }
        return true;
    }

    /**
     * True means the frame is consumed and run removes it; false keeps it queued for retry. If the
     * headers go in but no data buffer is free, false is returned. On the retry the headers then
     * match lastSps and lastPps and are not sent again.
     */
    private boolean decodeNalu(VideoFrame f) {
        if (f == null) {
            return false;
        }
        // Headers are sent only when the frame carries both SPS and PPS and either differs from
        // the last pair sent.
        if (f.sps.length > 0 && f.pps.length > 0) {
            if (lastSps == null || lastPps == null || !Arrays.equals(f.sps, lastSps) || !Arrays.equals(f.pps, lastPps)) {
                if (!reconfigureHeaders(f)) {
                    return false;
                }
            }
        }
        try {

            if (f.data.length > 0) {
                if (codec == null) {
                    Logger.error(tag, "decoder video is null");
                }
                // The timeout is in microseconds, so this waits at most 100 µs for a free input
                // buffer.
                int inputBufIndex = codec.dequeueInputBuffer(100);
                if (inputBufIndex >= 0) {
                    ByteBuffer buffer = codec.getInputBuffers()[inputBufIndex];

                    buffer.put(f.data, 0, f.data.length);

                    codec.queueInputBuffer(inputBufIndex, 0, f.data.length, f.localTimeMicros, 0);

                } else {
                    return false;
                }


            } else {
                // A frame without data is consumed; its headers, if any, went in above.
                return true;
            }
        } catch (Exception e) {
            Logger.error(tag, "VIDEO INPUT_DECODER_THREAD:: decodeNalu: Error while processing input  to video decoder err=" + e.getMessage());

            e.printStackTrace();

            Bundle actionBundle = new Bundle();
            actionBundle.putString("action", "VIDEO_DECODER_FAILED");
            Message actionMessage = new Message();
            actionMessage.setData(actionBundle);
            handler.sendMessage(actionMessage);

            // This path still returns true, so the failing frame is removed and the loop exits.
            running = false;
        }
        return true;
    }

    @Override
    public final void run() {
        running = true;
        int inQLoop = 0;

         while (running) {
            if (inputAvailable) {
                try {
                    // Decodes only while at least two frames are queued, so the newest frame waits
                    // until another one arrives.
                    if (!queue.isEmpty() && queue.size() > 1) {
                        // The lock is held across decodeNalu, so the decoder thread's offer blocks
                        // while a frame is being queued to the codec.
                        lock.lock();
                        long stamp = System.nanoTime();
                        VideoFrame input = queue.peek();

                        if (input != null) {
                            if (!firstFrameSent) {
                                new StringBuilder("First video pts @ ").append(input.localTimeMicros).append(" ms - isIDR = ")
                                        .append(input.isIDRFrame);
                            }

                            if (decodeNalu(input)) {
                                firstFrameSent = true;
                                queue.remove(input);
                            }
                        }
                        lock.unlock();
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e1) {
                        Logger.error(tag, "Unable to sleep");
                    }
                } catch (java.util.NoSuchElementException ne) {
                    Logger.error(tag, "For some reason the element didn't exists try again later");
                }
            } else {
                inQLoop++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }

            // Counts idle passes and wraps above 2000; nothing else reads it.
            if (inQLoop > 2000) {
                inQLoop = 0;
            }
        }
    }
}
