/*
 * Pulls decoded video frames from a MediaCodec on its own thread, paces them against the monotonic
 * clock and either shows each one on the codec's output surface or discards it. Another thread
 * supplies the codec and sets frameReady; until that flag is true, run only polls. Each output
 * frame's presentation time is compared with System.nanoTime converted to microseconds, so
 * timestamps are expected on that clock. Outcomes are posted to the handler as action messages:
 * failure, first frame shown and size change. Any action other than playback-started clears
 * running, which ends the loop. The constructor flag picks one of two pacing algorithms for the
 * whole run.
 */
package com.valvovik.sye.syeClient.video.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.valvovik.sye.syeClient.logging.Logger;
import com.valvovik.sye.syeClient.util.LogFlags;
import com.valvovik.sye.syeClient.video.manager.RetroVideoManager;

/**
 * Runs as the body of a dedicated render thread; run blocks until a failure event clears running.
 */
public final class FrameRenderer
  implements Runnable
{
  /**
   * Static, so every renderer instance reads and writes the same value.
   */
  static long lastPtsMs;
  /**
   * Assigned from outside; if it is still null at dequeue time, the NullPointerException lands in
   * the Throwable catch and is reported as a decoder failure.
   */
  MediaCodec codec;
  /**
   * Loop guard: set true at the start of run and cleared by sendEvent for every action except
   * playback-started.
   */
  boolean running;
  /**
   * Counts dequeue attempts while frames are expected, and wraps back to zero after passing 2000.
   */
  long noOutputCount;
  /**
   * Wall-clock milliseconds, from System.nanoTime, at which the last frame was released for
   * display; the pacing targets are built from it.
   */
  private long lastRenderTime;
  /**
   * True while frames arrive later than their presentation time; in the older path the first late
   * frame is rendered immediately and later ones are paced.
   */
  private boolean behindSchedule;
  /**
   * Presentation time in microseconds of the previous frame, used to derive the pacing interval
   * and to reject frames that go backwards.
   */
  private long lastPts;
  private long renderedPts;
  /**
   * Set only on the second and later format changes, because the first change is absorbed by
   * firstFormatChange; it switches late-frame pacing in the newer path.
   */
  private boolean formatChanged = false;
  private boolean firstFormatChange = true;
  private int droppedFrames = 0;
  private final int offset;
  private final String tag;
  private final Logger logger;
  private Handler handler;
  /**
   * Volatile because another thread sets it to start decoding output; while false, run sleeps in
   * 10 ms steps.
   */
  public volatile boolean frameReady;
  /**
   * Becomes true after the first frame is rendered; before that, late frames are rendered at once
   * and the 3000 ms sleep check is skipped.
   */
  public boolean playbackStarted;
  /**
   * Timing statistics, reset together every 1000 frames.
   */
  private long totalRenderTimeNs;
  private long lastNanoTime;
  private long frameCounter;
  private long totalSleepMs;
  private long sleepCount;
  private long lastReleaseTime;
  /**
   * Chooses between the two pacing branches in run; the value never changes after construction.
   */
  private boolean newRenderPath;
  /**
   * Receives the cropped width and height each time the decoder reports a new output format.
   */
  private final RetroVideoManager.SizeChangeListener formatListener;
  
  /**
   * The id only makes up the log tag, e.g. 3 gives "VideoOutput_3"; the codec must be assigned
   * before frameReady is set.
   */
  public FrameRenderer(int id, Handler handler, RetroVideoManager.SizeChangeListener listener, boolean newRenderPath)
  {
    this.offset = 0;
    this.tag = "VideoOutput_" + id;
    this.logger = Logger.create(this.tag, LogFlags.Category.Video);
    this.handler = handler;
    this.frameReady = false;
    this.playbackStarted = false;
    this.totalRenderTimeNs = 0L;
    this.lastNanoTime = 0L;
    this.frameCounter = 0L;
    this.totalSleepMs = 0L;
    this.sleepCount = 0L;
    this.lastReleaseTime = 0L;
    this.newRenderPath = newRenderPath;
    this.formatListener = listener;
  }
  
  /**
   * Posts an action message to the handler and, for any action but VIDEO_PLAYBACK_STARTED, stops
   * the loop; the current iteration still runs to its end, so the loop exits only at the next
   * check of running.
   */
  private void sendEvent(String action)
  {
    if (!action.equals("VIDEO_PLAYBACK_STARTED")) {
      this.running = false;
    }
    Bundle bundle = new Bundle();
    bundle.putString("action", action);
    Message message = new Message();
    message.setData(bundle);
    this.handler.sendMessage(message);
  }
  
  /**
   * Like sendEvent but also carries the frame size, and it leaves running untouched, so a format
   * change never stops rendering.
   */
  private void sendEventWithSize(String action, int width, int height)
  {
    Bundle bundle = new Bundle();
    bundle.putString("action", action);
    bundle.putInt("width", width);
    bundle.putInt("height", height);
    Message message = new Message();
    message.setData(bundle);
    this.handler.sendMessage(message);
  }
  
  /**
   * Each pass waits up to 1000 microseconds for one output buffer, then sleeps until its display
   * time, releases it with or without rendering, and repeats until running is cleared.
   */
  public final void run()
  {
    this.running = true;
    this.noOutputCount = 0L;
    this.lastRenderTime = 0L;
    this.behindSchedule = false;
    long idleCount = 0L;
    while (this.running)
    {
      if (this.frameReady)
      {
        this.noOutputCount += 1L;
        if (this.newRenderPath)
        {
          MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
          int index = 0;
          boolean failed = false;
          try
          {
            index = this.codec.dequeueOutputBuffer(info, 1000L);
          }
          catch (IllegalStateException e)
          {
            Logger.error(this.tag, "renderOutput: Error dequeueOutputBuffer msg=" + e.getStackTrace());
            e.printStackTrace();
            failed = true;
          }
          catch (Throwable e)
          {
            Logger.error(this.tag, "renderOutput: Error dequeueOutputBuffer msg=");
            failed = true;
          }
          // A dequeue exception of any kind ends the loop through the failure event.
          if (failed)
          {
            sendEvent("VIDEO_DECODER_FAILED");
          }
          else if (index == MediaCodec.INFO_TRY_AGAIN_LATER || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
          {
            // no output available yet
          }
          else if (index >= 0)
          {
            long pts = info.presentationTimeUs;
            long ptsMs = pts / 1000L;
            if (pts == 0L) {
              sendEvent("VIDEO_DECODER_FAILED");
            }
            // Both clocks come from the same nanoTime read, so nowMs is nowUs truncated to whole
            // milliseconds.
            long nowUs = System.nanoTime() / 1000L;
            long nowMs = nowUs / 1000L;
            // Before the first frame is shown, both reference times start at this frame, which
            // makes the pacing interval zero for it.
            if (!this.playbackStarted)
            {
              this.renderedPts = pts;
              this.lastPts = pts;
            }
            // three quarters of the distance to the previous pts, in ms
            long buffer = (pts - this.lastPts) * 3L / 4L / 1000L;
            if (ptsMs != lastPtsMs) {
              lastPtsMs = ptsMs;
            }
            boolean render;
            long sleepMs;
            // Worked interval: pts 1,040,000 after lastPts 1,000,000 gives 40,000 × 3 / 4 / 1000 =
            // 30 ms.
            if (pts >= this.lastPts)
            {
              this.lastPts = pts;
              if (pts >= nowUs)
              {
                this.behindSchedule = false;
                // A frame that is on time sleeps until the later of its own pts and lastRenderTime
                // plus the interval: with lastRenderTime 5000, interval 30 and nowMs 5010, a ptsMs
                // of 5040 sleeps 30 ms, while a ptsMs of 5020 sleeps 20 ms to reach 5030.
                long target = this.lastRenderTime + buffer;
                if (ptsMs >= target) {
                  sleepMs = ptsMs - nowMs;
                } else if (nowMs < target) {
                  sleepMs = target - nowMs;
                } else {
                  sleepMs = 0L;
                }
                render = true;
              }
              else
              {
                // A late frame with no mid-stream format change waits 5 ms only if the previous
                // frame was shown less than 5 ms ago; after such a change it is paced to
                // lastRenderTime plus the interval instead.
                if (!this.formatChanged)
                {
                  if (nowMs - this.lastRenderTime < 5L) {
                    sleepMs = 5L;
                  } else {
                    sleepMs = 0L;
                  }
                }
                else
                {
                  long last = this.lastRenderTime;
                  if (nowMs < last + buffer) {
                    sleepMs = last + buffer - nowMs;
                  } else {
                    sleepMs = 0L;
                  }
                }
                if (!this.behindSchedule) {
                  this.behindSchedule = true;
                }
                // The first frame is shown at once however late it is; after that, a frame more
                // than 20 ms behind (ptsMs 5000 at nowMs 5025) takes the drop-counter branch,
                // while one up to 20 ms behind is rendered after the pacing sleep.
                if (!this.playbackStarted)
                {
                  render = true;
                  sleepMs = 0L;
                }
                else if (nowMs > 20L + ptsMs)
                {
                  int dropped = this.droppedFrames;
                  if (dropped == 0)
                  {
                    Logger.warn(this.tag, "dropping frame: pts older than now from -" + (nowUs - pts) / 1000L
                        + " ms / time since last rendered frame: " + (nowMs - this.lastRenderTime) + " ms");
                    render = false;
                    this.droppedFrames = 0;
                    sleepMs = 0L;
                  }
                  else
                  {
                    dropped++;
                    this.droppedFrames = dropped;
                    if (this.droppedFrames > 0) {
                      this.droppedFrames = 0;
                    }
                    render = true;
                  }
                }
                else
                {
                  render = true;
                }
              }
            }
            else
            {
              // A timestamp going backwards leaves lastPts unchanged, so the next frame is still
              // measured against the newest pts seen.
              Logger.error(this.tag, "pts older than the last rendered one, shouldn't happen - pts=" + pts + " previousPts=" + this.lastPts);
              render = false;
              sleepMs = 0L;
            }
            // A computed sleep above three seconds after playback has begun is treated as a broken
            // stream and stops the loop.
            if (this.playbackStarted && sleepMs > 3000L)
            {
              Logger.warn(this.tag, "renderOutput: abnormal sleep period " + sleepMs + " ms");
              sendEvent("VIDEO_DECODER_FAILED");
            }
            // The interruption is ignored, so an interrupt only shortens this one wait.
            if (sleepMs > 0L) {
              try
              {
                this.totalSleepMs += sleepMs;
                this.sleepCount += 1L;
                Thread.sleep(sleepMs);
              }
              catch (InterruptedException e) {}
            }
            // Measures the whole time between consecutive releases, sleep included.
            long elapsed = System.nanoTime() - this.lastNanoTime;
            this.totalRenderTimeNs += elapsed;
            this.lastNanoTime = System.nanoTime();
            this.frameCounter += 1L;
            if (this.frameCounter > 999L)
            {
              this.totalRenderTimeNs = 0L;
              this.frameCounter = 0L;
              this.totalSleepMs = 0L;
              this.sleepCount = 0L;
            }
            try
            {
              long releaseMs = System.nanoTime() / 1000L / 1000L;
              if (render)
              {
                this.renderedPts = ptsMs;
                this.lastRenderTime = releaseMs;
                if (this.codec != null) {
                  // Rendering true queues the buffer to the codec's output surface; false just
                  // returns it to the codec.
                  this.codec.releaseOutputBuffer(index, true);
                }
                // The first shown frame reports playback start; that event does not clear running.
                if (!this.playbackStarted)
                {
                  sendEvent("VIDEO_PLAYBACK_STARTED");
                  this.playbackStarted = true;
                }
              }
              else
              {
                this.codec.releaseOutputBuffer(index, false);
              }
              this.lastReleaseTime = releaseMs;
            }
            catch (IllegalStateException e)
            {
              Logger.error(this.tag, "renderOutput: Error releaseOutputBuffer msg=" + e.getStackTrace());
              sendEvent("VIDEO_DECODER_FAILED");
            }
          }
          else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
          {
            // The first format report is the initial one; only later reports count as a mid-stream
            // change.
            if (this.firstFormatChange) {
              this.firstFormatChange = false;
            } else {
              this.formatChanged = true;
            }
            MediaFormat format = this.codec.getOutputFormat();
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            // Crop bounds are inclusive: crop-left 0 and crop-right 1919 give 1920, so the visible
            // size can be smaller than KEY_WIDTH.
            if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
              width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
            }
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // For example, KEY_HEIGHT 1088 with crop-top 0 and crop-bottom 1079 reports 1080.
            if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
              height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
            }
            // The size goes both to the handler and straight to the listener on this thread.
            sendEventWithSize("VIDEO_FORMAT_CHANGED", width, height);
            this.formatListener.onSizeChanged(width, height);
          }
          else
          {
            Logger.error(this.tag, "renderOutput: Decoder unknown error status=" + index);
            sendEvent("VIDEO_DECODER_FAILED");
          }
        }
        else
        {
          MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
          int index = 0;
          boolean failed = false;
          try
          {
            index = this.codec.dequeueOutputBuffer(info, 1000L);
          }
          catch (IllegalStateException e)
          {
            Logger.error(this.tag, "oldRenderOutput: Error dequeueOutputBuffer msg=" + e.getStackTrace());
            e.printStackTrace();
            failed = true;
          }
          catch (Throwable e)
          {
            Logger.error(this.tag, "oldRenderOutput: Error dequeueOutputBuffer msg=");
            failed = true;
          }
          if (failed)
          {
            sendEvent("VIDEO_DECODER_FAILED");
          }
          else if (index == MediaCodec.INFO_TRY_AGAIN_LATER || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
          {
            if (this.noOutputCount > 2000L) {
              new StringBuilder("oldRenderOutput: no output more than 2000 times, ").append(index == MediaCodec.INFO_TRY_AGAIN_LATER ? "MediaCodec.INFO_TRY_AGAIN_LATER" : "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
            }
          }
          else if (index >= 0)
          {
            long pts = info.presentationTimeUs;
            if (pts == 0L) {
              sendEvent("VIDEO_DECODER_FAILED");
            }
            long nowUs = System.nanoTime() / 1000L;
            long nowMs = nowUs / 1000L;
            if (!this.playbackStarted)
            {
              this.renderedPts = pts;
              this.lastPts = pts;
            }
            // three quarters of the distance to the previous pts, in ms
            long buffer = (pts - this.lastPts) * 3L / 4L / 1000L;
            boolean render;
            long sleepMs;
            // A frame ahead of the clock sleeps until its pts, rounded up by one millisecond:
            // 2,500 microseconds ahead gives (2500 + 1000) / 1000 = 3 ms.
            if (pts >= nowUs)
            {
              sleepMs = (pts - nowUs + 1000L) / 1000L;
              this.behindSchedule = false;
              render = true;
            }
            else if (pts + 1000000L >= nowUs)
            {
              // A frame up to one second late is never dropped; the first late frame is shown at
              // once, and later ones are paced to lastRenderTime plus the interval.
              long ptsMs = pts / 1000L;
              Logger.warn(this.tag, "oldRenderOutput: rendering with pts older than now (pts=" + ptsMs + ", now=" + nowMs + " ms mLastRenderImage=" + this.lastRenderTime + ")");
              if (!this.behindSchedule)
              {
                this.behindSchedule = true;
                render = true;
                sleepMs = 0L;
              }
              else
              {
                long last = this.lastRenderTime;
                if (nowMs < last + buffer)
                {
                  render = true;
                  sleepMs = last + buffer - nowMs;
                }
                else
                {
                  render = true;
                  sleepMs = 0L;
                }
              }
            }
            else
            {
              // Only frames more than one second behind the clock are discarded in this path.
              Logger.warn(this.tag, "oldRenderOutput: dropping frame, pts too old (pts=" + pts / 1000L + ", now=" + nowMs + " ms)");
              render = false;
              sleepMs = 0L;
            }
            // Unlike the newer path, lastPts always follows the latest frame, even one that goes
            // backwards.
            this.lastPts = pts;
            if (this.playbackStarted && sleepMs > 3000L)
            {
              Logger.warn(this.tag, "oldRenderOutput: abnormal sleep period " + sleepMs + " ms");
              sendEvent("VIDEO_DECODER_FAILED");
            }
            // Stretches the wait so frames are at least the interval apart: lastRenderTime 1000,
            // interval 30, nowMs 1010 and sleep 5 give a wake time of 1015, only 15 after the last
            // render, so the sleep becomes 20 ms.
            long wakeMs = nowMs + sleepMs;
            long last = this.lastRenderTime;
            if (wakeMs - last < buffer) {
              sleepMs = last + buffer - nowMs;
            }
            if (sleepMs > 0L) {
              try
              {
                this.totalSleepMs += sleepMs;
                this.sleepCount += 1L;
                Thread.sleep(sleepMs);
              }
              catch (InterruptedException e) {}
            }
            long elapsed = System.nanoTime() - this.lastNanoTime;
            this.totalRenderTimeNs += elapsed;
            this.lastNanoTime = System.nanoTime();
            this.frameCounter += 1L;
            if (this.frameCounter > 999L)
            {
              this.totalRenderTimeNs = 0L;
              this.frameCounter = 0L;
              this.totalSleepMs = 0L;
              this.sleepCount = 0L;
            }
            try
            {
              long releaseMs = System.nanoTime() / 1000L / 1000L;
              long ptsMs = pts / 1000L;
              if (render)
              {
                this.renderedPts = ptsMs;
                this.lastRenderTime = releaseMs;
                if (this.codec != null) {
                  this.codec.releaseOutputBuffer(index, true);
                }
                if (!this.playbackStarted)
                {
                  sendEvent("VIDEO_PLAYBACK_STARTED");
                  this.playbackStarted = true;
                }
              }
              else
              {
                this.codec.releaseOutputBuffer(index, false);
              }
              this.lastReleaseTime = releaseMs;
            }
            catch (IllegalStateException e)
            {
              Logger.error(this.tag, "oldRenderOutput: Error releaseOutputBuffer msg=" + e.getStackTrace());
              sendEvent("VIDEO_DECODER_FAILED");
            }
          }
          else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
          {
            // Same inclusive crop arithmetic as the newer path, but this path never sets
            // formatChanged.
            MediaFormat format = this.codec.getOutputFormat();
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
              width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
            }
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
              height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
            }
            sendEventWithSize("VIDEO_FORMAT_CHANGED", width, height);
            this.formatListener.onSizeChanged(width, height);
          }
          else
          {
            Logger.error(this.tag, "oldRenderOutput: Decoder unknown error status=" + index);
            sendEvent("VIDEO_DECODER_FAILED");
          }
        }
      }
      else
      {
        // With no frames expected the thread polls the flag every 10 ms instead of spinning.
        idleCount += 1L;
        try
        {
          Thread.sleep(10L);
        }
        catch (InterruptedException e) {}
      }
      // Keeps the counters bounded; both restart from zero after exceeding 2000.
      if (this.noOutputCount > 2000L) {
        this.noOutputCount = 0L;
      }
      if (idleCount > 2000L) {
        idleCount = 0L;
      }
    }
  }
}
