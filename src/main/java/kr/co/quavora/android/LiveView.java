/*
 * Shows live and recorded video from a networked DVR on a SurfaceView, with PTZ control, pinch
 * zoom, audio output, screenshots and clip recording. connectionOpened sends the login, and
 * serviceLevelReceived, modelInfoReceived, cameraNamesReceived, ptzInfoReceived and
 * privateZoneReceived each send the next request, ending in a ping, while videoReceived and the
 * audio callbacks fill frameQueue and audioQueue. A render thread started in surfaceCreated drains
 * frameQueue: it applies pending UI changes, decodes each packet into the shared pixelBuffer,
 * copies the picture into a per-channel bitmap, draws the grid or single view with overlays, and
 * sleeps for a paced delay. Gestures change the view mostly through pending fields (pendingFocus,
 * nextPage, requestedLayout, highQuality, reloadCount) that the render thread applies between
 * frames. Audio loops poll audioQueue on pool threads, small network requests run as AsyncTasks,
 * and surfaceDestroyed tears it all down.
 */
package kr.co.quavora.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

final class LiveView extends SurfaceView
      implements GestureDetector.OnGestureListener,SurfaceHolder.Callback,Runnable,NetServiceListener {
   /**
    * Capability state set by modelInfoReceived: secondaryStream from bit 20, isSpecialModel when
    * that bit is set and the model's low nibble is 8, and ptzLocked when either isSpecialModel or
    * the 0x40 flag is set.
    */
   int secondaryStream;
   int isSpecialModel;
   int ptzLocked;
   int blankMask;
   /**
    * bitmapWidths and bitmapHeights hold the size each channel's bitmap was created with;
    * ensureBitmap allocates them together with frameBitmaps on the first decoded frame, so they
    * stay null until then.
    */
   int[] bitmapWidths;
   int[] bitmapHeights;
   /**
    * Above 0 means playback: renderNext chooses renderPlayback, refreshCurrentView sends
    * requestPlayback, and packets must carry bit 0x8000 in type to be queued. enterPlayback sets
    * it to 1 and exitPlayback back to 0.
    */
   int playbackState;
   private Context context = null;
   Thread renderThread = null;
   boolean running = false;
   Handler uiHandler = null;
   /**
    * Single decode target shared by all channels, 4096 x 2160 ints, allocated by the first
    * updateRenderState. Each decode overwrites it, so drawFrame must copy it into the channel
    * bitmap before the render thread decodes the next packet.
    */
   int[] pixelBuffer = null;
   int bufferWidth = 4096;
   int bufferHeight = 2160;
   Bitmap[] frameBitmaps = null;
   /**
    * Timestamp of the last paced live frame. Zero means the next frame is shown without delay;
    * layout, focus and pause changes reset it so a gap between requests is not slept through.
    */
   int lastFrameTime = 0;
   /**
    * Layout codes: 0 is the 16-tile grid, 1 a 2x2 page and 2 a 3x3 page. UI code writes
    * requestedLayout, nextPage and pendingFocus; updateRenderState copies them into currentLayout,
    * pageBase and focusedChannel on the render thread.
    */
   int requestedLayout = 0;
   int currentLayout = 0;
   /**
    * One bit per channel of the stream being requested, built by computeChannelMask; videoReceived
    * drops packets of a channel whose bit is clear.
    */
   int channelMask = 0xffff;
   int nextPage = 0;
   int pageBase = 0;
   int channelCount = 16;
   /**
    * -1 means multi-view; 0 to 15 is the channel shown full screen.
    */
   int focusedChannel = -1;
   int pendingFocus = -1;
   /**
    * Non-zero lets drawLabel and drawDateOverlay draw their text.
    */
   int showOverlay = 1;
   /**
    * When 1, flings and pinches send PTZ commands to the focused camera instead of switching
    * channels or zooming locally.
    */
   int ptzMode = 0;
   /**
    * 1 while live view is paused: renderLive and the audio loops stop taking packets from the
    * queues and the render loop sleeps 200 ms per pass.
    */
   int paused = 0;
   int playbackSupport = 0;
   /**
    * Mirrors capability bit 13 and picks which per-frame test renderPlayback applies before
    * drawing a decoded playback frame.
    */
   int flagBit13 = 0;
   int audioEnabled = 0;
   int playbackAudioOn = 0;
   int audioSupport = 0;
   /**
    * zoomed is set while a local pinch zoom is active, touchZoomEnabled only while a channel is
    * focused by double tap, and fitToView makes drawLayout stretch the focused bitmap to the view
    * instead of using displayMatrix.
    */
   int zoomed = 0;
   int touchZoomEnabled = 0;
   int fitToView = 0;
   /**
    * Copied from serviceLevelReceived; non-zero makes drawLayout ignore blankMask.
    */
   int rawMode = 0;
   /**
    * Touch state for local zoom: 0 finger down, 1 panning, 2 pinching, 3 idle.
    */
   int touchState = 3;
   float startDistance = 1.0f;
   float currentDistance = 1.0f;
   PointF touchDownPoint = new PointF();
   PointF pinchCenter = new PointF();
   /**
    * The zoom matrices are static, so every LiveView instance shares the same pan and zoom.
    */
   public static Matrix displayMatrix = new Matrix();
   static Matrix savedMatrix = new Matrix();
   private static Matrix lastMatrix = new Matrix();
   float zoomScale = 1.0f;
   Rect srcRect = new Rect();
   Rect viewRect = new Rect();
   Rect destRect = new Rect();
   Date currentFrameDate = null;
   Date playbackDate = null;
   SimpleDateFormat overlayDateFormat =
         new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
   SimpleDateFormat fileDateFormat =
         new SimpleDateFormat("yyyyMMdd_HHmmss");
   Paint dateTextPaint = null;
   Paint labelPaint = null;
   Paint blackPaint = null;
   NetService netClient = null;
   Hashtable<String,String> channelNames = null;
   Hashtable<String,String> channelLabels = null;
   /**
    * Filled by the network callbacks and drained by the render thread and audio loops; Vector's
    * synchronized methods guard each single add or remove. surfaceDestroyed sets both queues to
    * null and surfaceCreated makes new ones.
    */
   Vector<Packet> frameQueue = new Vector<Packet>(150);
   Vector<Packet> audioQueue = new Vector<Packet>(20);
   int deviceModel = 0;
   int deviceSubType = 0;
   int deviceRevision = 0;
   int hasFlag40 = 0;
   int connectCount = 0;
   boolean gesturesLocked = false;
   /**
    * Privacy masks per channel, filled by privateZoneReceived and painted over decoded pixels by
    * drawFrame.
    */
   Zone[] privateZones = new Zone[16];
   int streamCount = 0;
   boolean privateZoneSupport = false;
   /**
    * Clip recording state: time of the first written frame, time at save, whether the clip was
    * written, and counts of video and audio packets appended.
    */
   long clipStartTime = 0;
   long clipEndTime = 0;
   int clipSaved = 0;
   long clipFrameCount = 0;
   long clipAudioCount = 0;
   Date playbackLast = null;
   Date playbackFirst = null;
   int playbackStatus = -1;
   /**
    * highQuality is the user's choice; appliedHighQuality is the value in force, copied by
    * updateRenderState, which then re-requests the stream.
    */
   boolean highQuality = false;
   boolean appliedHighQuality = false;
   /**
    * Playback transport mode sent with requestPlayback: pausing sets 2, playForward 16,
    * playBackward 256, cycleFastForward 32 and cycleFastRewind 512.
    */
   int displayMode = 2;
   int previousDisplayMode = 2;
   int modeParam = 0;
   /**
    * Speed codes: 128 is normal, and 130 to 133 are shown as x2 to x16 by drawDateOverlay.
    */
   int fastForwardSpeed = 128;
   int fastRewindSpeed = 128;
   long lastShotTime = 0;
   int initCount = 0;
   int useH264 = 1;
   int reloadCount = 0;
   /**
    * Live pacing state used only by renderLive; see the timing debt comment there.
    */
   private long timingDebt = 0;
   private long lastRenderTime = 0;
   private long lastFrameDelay = 0;
   boolean audioRunning = false;
   /**
    * Clip recording phase set from outside: 1 asks to start, videoReceived moves it to 2 while
    * recording, 3 asks to save at once, and saving returns it to 0.
    */
   public static int clipState = 0;
   /**
    * With 16 blocks, audioBufferA holds 8 x 1024 = 8192 bytes and audioBufferB 32 x 640 = 20480
    * bytes; the audio loops fill blocks and write when a set is complete.
    */
   static int audioBlockCount = 16;
   byte[] audioBufferA = new byte[(audioBlockCount / 2) * 1024];
   byte[] audioBufferB = new byte[(audioBlockCount * 2) * 640];
   /**
    * Playback pacing: frameStartTime marks the first packet since the last 4-byte marker, and
    * delayCarry holds overrun that later markers deduct from their sleep.
    */
   private long frameStartTime = 0;
   private long delayCarry = 0;
   /**
    * lastActivityTime is stamped by every received packet; idleCount is cleared by packets and set
    * from the counter in a 4-byte playback marker.
    */
   private long lastActivityTime = 0;
   private int idleCount = 0;
   long lastTouchTime = 0;
   long lastStatusTime = 0;
   long lastPollTime = 0;
   /**
    * Playback refill state compared with queueHighWater and queueLowWater in pollFrameQueue.
    */
   int fetchPhase = 0;
   public static int queueHighWater = 1000;
   public static int queueLowWater = 250;
   /**
    * Set by drawFrame and cleared by the render loop after it sends message 4 to the UI handler.
    */
   int pendingRedraw = 0;
   /**
    * When 1 in live view, pollFrameQueue re-requests the stream after 3 s without frames;
    * requestStream clears it.
    */
   int waitingForFrames = 0;
   /**
    * One-shot start time for the next requestPlayback, cleared as soon as it is read.
    */
   Date seekDate = null;
   /**
    * reloadCount and requestCount mark that a new stream was requested; the next updateRenderState
    * empties frameQueue so frames of the old stream are not shown.
    */
   int requestCount = 0;
   /**
    * Counts connectionOpened calls; connectHost only starts a connection while it is 0.
    */
   int connected = 0;
   DvrHost dvrHost = null;
   long lastPtzTime = 0;
   /**
    * Status of the first statusReceived, -1 until then.
    */
   int startResult = -1;
   int pendingPtz = 0;
   GestureDetector gestureDetector;
   PlaybackAudioTask playbackAudioTask;
   LiveAudioTask liveAudioTask;

   /**
    * Creates the network client with this view as listener, hooks the surface callbacks, and
    * routes touches through a GestureDetector whose fling and tap callbacks this class implements.
    */
   public LiveView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      this.netClient = new NetService(this, this.context);
      SurfaceHolder holder = getHolder();
      holder.addCallback(this);
      this.gestureDetector = new GestureDetector(this);
      // Returning false lets the view's own onTouchEvent run after the detector, so the pan and
      // pinch handling still sees every event.
      setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch (View view, MotionEvent event) {
            LiveView.this.gestureDetector.onTouchEvent(event);
            return false;
         }
      });
      this.gestureDetector.setOnDoubleTapListener (new GestureDetector.OnDoubleTapListener() {
         @Override
         public boolean onSingleTapConfirmed(MotionEvent event) {
            if (LiveView.this.gesturesLocked) {
               return true;
            }

            // Only taps at least 44 px from both the top and bottom edges send message 1; taps in
            // those bands are ignored.
            if (event.getY() > 44.0D) {
               if (event.getY() < LiveView.this.viewRect.height() - 44.0D) {
                  LiveView.this.sendEmptyMessageCode(1);
               }
            }

            return true;
         }
         @Override
         public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
         }
         @Override
         public boolean onDoubleTap(MotionEvent event) {
            if (LiveView.this.gesturesLocked) {
               return true;
            } else {
               // When zoomed, a double tap only resets the zoom and keeps the channel focused.
               if (LiveView.this.zoomed == 1) {
                  LiveView.displayMatrix.reset();
                  LiveView.this.zoomed = 0;
                  return true;
               } else if (LiveView.this.playbackState == 1) {
                  if (LiveView.this.ptzLocked == 1) {
                     return true;
                  }
               }

               LiveView.this.sendEmptyMessageCode(12);
               // In multi-view the tapped tile becomes the pending focus. Example: 2x2 page, view
               // 800 x 600, pageBase 4, tap at (500, 100): gridX 400, gridY 300, col 1, row 0, so
               // pendingFocus = (1 + 0 + 4) % 16 = 5. The % 16 matches the wrap drawLayout uses
               // when a page runs past channel 15.
               if (LiveView.this.focusedChannel < 0) {
                  int gridX;
                  int gridY;
                  int baseChannel;
                  int gridSize;

                  float x = event.getX();
                  float y = event.getY();
                  if (LiveView.this.currentLayout == 1) {
                     baseChannel = LiveView.this.pageBase;
                     gridSize = 2;
                  } else if(LiveView.this.currentLayout == 2) {
                     baseChannel = LiveView.this.pageBase;
                     gridSize = 3;
                  } else {
                     baseChannel = 0;
                     gridSize = 4;
                  }

                  gridX = LiveView.this.viewRect.width() / gridSize;
                  gridY = LiveView.this.viewRect.height() / gridSize;
                  int col = (int)(x / gridX);
                  int row = (int)(y / gridY);
                  LiveView.this.pendingFocus = (col + gridSize * row + baseChannel) % 16;
                  // Layout returns to 0 while focused, and lastFrameTime 0 lets the first frame of
                  // the new stream show without pacing; the render thread applies the change.
                  LiveView.this.requestedLayout = 0;
                  LiveView.this.lastFrameTime = 0;
                  if (LiveView.this.hasFlag40 == 1) {
                     LiveView.this.sendEmptyMessageCode(14);
                  }

                  LiveView.this.touchZoomEnabled = 1;
               } else {
                  // In single view a double tap returns to multi-view with the layout as it
                  // stands, clears the local zoom and turns touch zoom off.
                  LiveView.this.pendingFocus = -1;
                  if (LiveView.this.hasFlag40 == 1) {
                     LiveView.this.sendEmptyMessageCode(15);
                  }

                  LiveView.this.touchZoomEnabled = 0;
                  LiveView.displayMatrix.reset();
                  LiveView.this.zoomed = 0;
               }

               LiveView.this.sendEmptyMessageCode(6);
               return true;
            }
         }
      });
      setFocusable(true);
   }

   /**
    * Sends only after serviceLevelReceived has counted a connection; connectionClosed resets
    * connectCount, which stops the keep-alives.
    */
   private void sendKeepAlive() {
      if (connectCount != 0) {
         try {
            netClient.sendAlive();
         } catch (Exception e) {
            System.out.println("ALIVE:" + e);
            e.printStackTrace();
         }
      }
   }

   /**
    * Creates the two text paints on first use, sized 12 and 20 times the display density so labels
    * keep their physical size.
    */
   private void ensurePaints() {
      if (labelPaint == null) {
         labelPaint = new Paint();
         labelPaint.setAntiAlias(true);
         labelPaint.setARGB(255, 255, 255, 255);
         labelPaint.setStyle(Paint.Style.FILL);
         labelPaint.setColor(Color.argb(255, 255, 255, 255));
         labelPaint.setTextSize(12.0F * getResources().getDisplayMetrics().density);
      }

      if (dateTextPaint == null) {
         dateTextPaint = new Paint();
         dateTextPaint.setAntiAlias(true);
         dateTextPaint.setARGB(255, 255, 255, 255);
         dateTextPaint.setStyle(Paint.Style.FILL);
         dateTextPaint.setColor(Color.argb(255, 255, 255, 255));
         dateTextPaint.setTextSize(20.0F * getResources().getDisplayMetrics().density);
      }

   }

   /**
    * Runs at the start of every render pass on the render thread, so state set from UI callbacks
    * is applied between frames rather than during a decode.
    */
   private void updateRenderState() {
      // Allocated here, so the 4096 x 2160 buffer exists before the first decodeFrame of the pass.
      if (pixelBuffer == null) {
         pixelBuffer = new int[bufferWidth * bufferHeight];
      }

      // A new stream request makes every queued frame stale, so the queue is dropped and all
      // pacing restarts.
      if (reloadCount > 0 || requestCount != 0) {
         frameQueue.removeAllElements();
         reloadCount = 0;
         requestCount = 0;
         delayCarry = 0;
         frameStartTime = 0;
         timingDebt = 0;
      }

      // Pending focus, page, layout and quality are copied before refreshCurrentView. That call
      // builds its request from these fields.
      if (focusedChannel != pendingFocus || pageBase != nextPage ||
            currentLayout != requestedLayout || appliedHighQuality != highQuality) {
         appliedHighQuality = highQuality;
         currentLayout = requestedLayout;
         pageBase = nextPage;
         focusedChannel = pendingFocus;
         refreshCurrentView();
         lastFrameTime = 0;
         delayCarry = 0;
         frameStartTime = 0;
         timingDebt = 0;
         lastTouchTime = System.currentTimeMillis();
      }

   }

   private void stopAudioAsync() {
      StopAudioTask task = new StopAudioTask();
      task.execute(new Integer[0]);
   }

   /**
    * Runs after each render pass. In playback it keeps the queue between the water marks: with
    * fetchPhase 0 and fewer than queueLowWater (250) packets, fetchPhase becomes queueHighWater
    * (1000); once the queue reaches 1000 it returns to 0. Each switch sends an audio stop request.
    */
   private void pollFrameQueue() {
      if (playbackState > 0) {
         if (fetchPhase == 0 && frameQueue.size() < queueLowWater) {
            fetchPhase = queueHighWater;
            stopAudioAsync();
         }

         if (fetchPhase == queueHighWater && frameQueue.size() >= queueHighWater) {
            fetchPhase = 0;
            stopAudioAsync();
         }
      } else if (waitingForFrames == 1) {
         if (paused == 1 || frameQueue == null || !frameQueue.isEmpty()) {
            lastPollTime = System.currentTimeMillis();
            return;
         }

         if (System.currentTimeMillis() - lastPollTime < 3000L) {
            return;
         }

         lastPollTime = System.currentTimeMillis();
         requestStream(0);
      }

   }

   /**
    * Picks the stream mode sent with playback requests. It is 0 for model 255 revision 16, and
    * also during playback when ptzLocked is set. Otherwise the result depends on display-mode bits
    * 0x220, focus, layout, the 0x40 flag and the quality, with 10 as the default.
    */
   private int computeStreamMode() {
      int result = 10;
      if (deviceModel == 255 && deviceRevision == 16) {
         result = 0;
      } else if (playbackState <= 0 || ptzLocked <= 0) {
         if ((displayMode & 0x220) != 0) {
            if (focusedChannel >= 0) {
               result = 0;
            } else if (currentLayout == 1) {
               result = 2;
            } else {
               result = 4;
            }
         } else if (focusedChannel >= 0) {
            // With the 0x40 flag, single view gets 6 unless high quality is applied, where it
            // stays 10; a 2x2 page gets 15 only with high quality applied, otherwise 10.
            if (hasFlag40 == 1) {
               if (!appliedHighQuality) {
                  result = 6;
               }
            } else {
               result = 2;
            }
         } else if (currentLayout == 1) {
            if (hasFlag40 == 1) {
               if (appliedHighQuality) {
                  result = 15;
               }
            } else {
               result = 4;
            }
         } else if (currentLayout == 2) {
            if (hasFlag40 == 1) {
               result = 30;
            } else {
               result = 10;
            }
         } else {
            result = 30;
         }
      } else {
         result = 0;
      }

      return result;
   }

   private float pointDistance(float x1, float y1, float x2, float y2) {
      float dx = x1 - x2;
      float dy = y1 - y2;
      return (float)Math.sqrt(dx * dx + dy * dy);
   }

   /**
    * Maps fling speed in px/s to PTZ speed 1 to 6; for example 700 px/s gives 3 and 2500 px/s
    * gives 6.
    */
   private int ptzSpeedFor(float velocity) {
      return velocity < 400.0F ? 1 :
            (velocity < 600.0F ? 2 :
                  (velocity < 1000.0F ? 3 :
                        (velocity < 1500.0F ? 4 :
                              (velocity < 2000.0F ? 5 : 6))));
   }

   /**
    * Returns the decoder's packed size (width * 10000 + height), or 0 when nothing was decoded.
    * Channels outside 0 to 15 return 0 at once, and in single view packets of other channels are
    * not decoded at all.
    */
   private int decodeFrame(Packet packet) {
      int result = 0;
      int mode = 0;
      int isKey;
      if (packet.chid < 0 || packet.chid >= 16) {
         return result;
      }
      // Bit 1 of frameFlags marks the packet as not a key frame.
      if ((packet.frameFlags & 2) != 0) {
         isKey = 0;
      } else {
         isKey = 1;
      }

      byte lockoutType;
      if ((packet.frameFlags & 0x40) != 0) {
         lockoutType = 1;
      } else {
         lockoutType = 0;
      }

      // In multi-view, mode 0 is used for the quad layout and 1 for the others. Bit 0x40 of
      // frameFlags overrides both with -100.
      if (focusedChannel < 0) {
         if (currentLayout != 1) {
            mode = 1;
         }

         if (lockoutType != 0) {
            mode = -100;
         }

         if (useH264 == 1) {
            result = Decoder.decode_h264(packet.chid, 
                  packet.data.toByteArray(), packet.size, pixelBuffer, mode, isKey);
         } else {
            result = Decoder.decode(packet.chid,
                  packet.data.toByteArray(), packet.size, pixelBuffer, mode);
         }
      } else if (focusedChannel == packet.chid) {
         if (useH264 == 1) {
            // In focused single view, bit 0x40 selects -50 or -100. Otherwise the mode is 2, 0 or
            // -1 depending on device and quality.
            if (hasFlag40 == 1 && playbackState == 1 && !appliedHighQuality) {
               if (deviceModel == 255 && deviceRevision == 16) {
                  result = Decoder.decode_h264(packet.chid,
                        packet.data.toByteArray(), packet.size, pixelBuffer,
                        lockoutType != 0 ? -50 : 2, isKey);
               } else {
                  result = Decoder.decode_h264(packet.chid,
                        packet.data.toByteArray(), packet.size, pixelBuffer,
                        lockoutType != 0 ? -50 : 0, isKey);
               }
            } else {
               result = Decoder.decode_h264(packet.chid,
                     packet.data.toByteArray(), packet.size, pixelBuffer,
                     lockoutType != 0 ? -100 : -1, isKey);
            }
         } else {
            result = Decoder.decode(packet.chid, packet.data.toByteArray(),
                  packet.size, pixelBuffer, -1);
         }
      }

      return result;
   }

   /**
    * Callers pass mode 0; a failed send is only logged.
    */
   private void sendStreamRequest(int mode, int stream, int mask, int rate) {
      try {
         netClient.requestStartLive(mode, stream, mask, rate);
      } catch (Exception e) {
         System.out.println("[NETSVC ETRACE] START LIVE:" + e);
         e.printStackTrace();
      }

   }

   /**
    * Fills whatever destRect holds, so callers set destRect first; the paint is created once.
    */
   private void drawBlankTile(Canvas canvas) {
      if (blackPaint == null) {
         blackPaint = new Paint();
         blackPaint.setARGB(255, 0, 0, 0);
         blackPaint.setStyle(Paint.Style.STROKE);
         blackPaint.setStyle(Paint.Style.FILL);
      }

      canvas.drawRect(destRect, blackPaint);
   }

   // packed holds width * 10000 + height of the decoded frame
   private void drawFrame(Canvas canvas, int channel, int packed) {
      // Example: 19201080 gives width 1920 and height 1080.
      int width = packed / 10000;
      int height = packed % 10000;
      pendingRedraw = 1;
      ensureBitmap(channel, width, height);
      // Privacy zones are painted into pixelBuffer before the copy, so masked pixels never reach
      // the bitmap.
      if (privateZoneSupport && privateZones[channel] != null) {
         privateZones[channel].fillZone(pixelBuffer, width, height, 3158064);
      }

      // The stride is the bitmap width, which ensureBitmap has just matched to this frame's size.
      frameBitmaps[channel].setPixels(pixelBuffer, 0, bitmapWidths[channel], 0, 0,
            bitmapWidths[channel], bitmapHeights[channel]);
   }

   /**
    * mode 1 draws the small tile label, filled only; mode 0 draws the larger single-view label in
    * white and then outlines it in black. Nothing is drawn for a channel without a name.
    */
   private void drawLabel(Canvas canvas, int x, int y, int channel, int mode) {
      if (showOverlay > 0) {
         ensurePaints();
         Paint paint;
         if (mode == 1) {
            paint = labelPaint;
         } else {
            paint = dateTextPaint;
         }

         if (channelNames != null) {
            String text = channelNames.get("" + channel);
            if (text != null) {
               if (channelLabels != null) {
                  String suffix = channelLabels.get("" + channel);
                  // Example: name Door with suffix PTZ gives Door [PTZ]; a suffix of NONE, in any
                  // case, is left off.
                  if (suffix != null && !suffix.equalsIgnoreCase("NONE")) {
                     text = text + " [" + suffix + "]";
                  }
               }

               paint.setStyle(Paint.Style.FILL);
               paint.setColor(Color.argb(255, 255, 255, 255));
               canvas.drawText(text, (float)x, (float)y, paint);
               if (mode == 0) {
                  paint.setStyle(Paint.Style.STROKE);
                  paint.setStrokeWidth(1.0F);
                  paint.setColor(Color.argb(255, 0, 0, 0));
                  canvas.drawText(text, (float)x, (float)y, paint);
               }
            }
         }
      }

   }

   // Reverses the byte order of each 4-byte word in place.
   static byte[] swapWordBytes(byte[] buffer, int length) {
      // Example: bytes 1 2 3 4 become 4 3 2 1. length must be a multiple of 4 within the buffer;
      // the one caller passes 532.
      for (int i = 0; i < length; i += 4) {
         byte swap = buffer[i];
         buffer[i] = buffer[i + 3];
         buffer[i + 3] = swap;
         swap = buffer[i + 1];
         buffer[i + 1] = buffer[i + 2];
         buffer[i + 2] = swap;
      }

      return buffer;
   }

   /**
    * Lets the audio loops skip a packet whose bytes do not fit instead of throwing from
    * System.arraycopy; comparing against length minus count avoids the int overflow srcPos +
    * length could hit.
    */
   private static boolean canCopy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
      return srcPos >= 0 && dstPos >= 0 && length >= 0 &&
            srcPos <= src.length - length && dstPos <= dst.length - length;
   }

   /**
    * Remembers the previous mode so refreshDisplay can return from mode 2. Entering 32 resets the
    * fast rewind speed, entering 512 resets the fast forward speed, and 16 or 256 reset both.
    */
   private void setDisplayMode(int mode, int param) {
      previousDisplayMode = displayMode;
      displayMode = mode;
      modeParam = param;
      if (displayMode != 16 && displayMode != 256) {
         if (displayMode == 32) {
            fastRewindSpeed = 128;
         } else if (displayMode == 512) {
            fastForwardSpeed = 128;
         }
      } else {
         fastForwardSpeed = 128;
         fastRewindSpeed = 128;
      }
   }

   /**
    * The 16 slots are created on the first frame; a channel's bitmap is made on its first frame
    * and remade whenever the decoded size changes, so setPixels always matches it.
    */
   private void ensureBitmap(int channel, int width, int height) {
      int i;
      if (frameBitmaps == null) {
         frameBitmaps = new Bitmap[16];
         bitmapWidths = new int[16];
         bitmapHeights = new int[16];

         for (i = 0; i < 16; ++i) {
            frameBitmaps[i] = null;
            bitmapWidths[i] = bitmapHeights[i] = 0;
         }
      }

      if (frameBitmaps[channel] == null) {
         bitmapWidths[channel] = width;
         bitmapHeights[channel] = height;
         srcRect.top = 0;
         srcRect.left = 0;
         srcRect.right = width;
         srcRect.bottom = height;
         frameBitmaps[channel] = Bitmap.createBitmap(width, height, 
               Bitmap.Config.ARGB_8888);
      }

      if (bitmapWidths[channel] != width || bitmapHeights[channel] != height) {
         bitmapWidths[channel] = width;
         bitmapHeights[channel] = height;
         frameBitmaps[channel] = Bitmap.createBitmap(width, height,
               Bitmap.Config.ARGB_8888);
      }

   }

   /**
    * Draws the focused channel full screen, or a grid of 4, 9 or 16 tiles. A channel whose bit is
    * set in blankMask is drawn blank unless rawMode is non-zero.
    */
   private void drawLayout(Canvas canvas) {
      // With privacy zones the whole surface is cleared first.
      if (privateZoneSupport) {
         canvas.drawColor(Color.BLACK);
      }

      int gridSize;
      int baseChannel;
      int usedMask;
      int count;
      if (focusedChannel >= 0) {
         if (frameBitmaps != null && frameBitmaps[focusedChannel] != null) {
            // The bit test is true only when the focused channel's bit is set in blankMask;
            // non-zero rawMode overrides it.
            if ((blankMask & 1 << focusedChannel) == 1 << focusedChannel &&
                  rawMode == 0) {
               destRect.left = 0;
               destRect.right = viewRect.width();
               destRect.top = 0;
               destRect.bottom = viewRect.height();
               drawBlankTile(canvas);
            } else {
               srcRect.top = 0;
               srcRect.left = 0;
               srcRect.right = bitmapWidths[focusedChannel];
               srcRect.bottom = bitmapHeights[focusedChannel];
               // fitToView stretches the whole frame to the view; otherwise the background is
               // blanked and the bitmap is drawn through displayMatrix after fitBitmapMatrix
               // clamps it.
               if (fitToView == 1) {
                  canvas.drawBitmap(frameBitmaps[focusedChannel], srcRect, 
                        viewRect, null);
               } else {
                  destRect.left = 0;
                  destRect.right = viewRect.width();
                  destRect.top = 0;
                  destRect.bottom = viewRect.height();
                  drawBlankTile(canvas);
                  fitBitmapMatrix(
                        displayMatrix, this, frameBitmaps[focusedChannel]);
                  canvas.drawBitmap(frameBitmaps[focusedChannel],
                        displayMatrix, null);
               }

               drawLabel(canvas, 20, 40, focusedChannel, 0);
            }
         } else {
            destRect.left = 0;
            destRect.right = viewRect.width();
            destRect.top = 0;
            destRect.bottom = viewRect.height();
            drawBlankTile(canvas);
         }
      } else {
         // Multi-view draws count tiles starting at baseChannel; the 16-tile grid always starts at
         // channel 0.
         if (currentLayout == 1) {
            baseChannel = pageBase;
            count = 4;
            gridSize = 2;
         } else if (currentLayout == 2) {
            baseChannel = pageBase;
            count = 9;
            gridSize = 3;
         } else {
            baseChannel = 0;
            count = 16;
            gridSize = 4;
         }

         usedMask = 0;

         // Channels wrap past 15 to 0. Example: a 3x3 page at pageBase 9 draws channels 9 to 15
         // and then 0 and 1. usedMask gives a blank tile to any channel already drawn in this
         // pass.
         for (int i = 0; i < count; ++i) {
            if (baseChannel >= 16) {
               baseChannel = 0;
            }

            // Tile geometry uses integer division: view 800 wide, gridSize 3, i = 4 gives column
            // 1, left 266, right 532.
            destRect.left = viewRect.width() / gridSize * (i % gridSize);
            destRect.right = destRect.left + viewRect.width() / gridSize;
            destRect.top = viewRect.height() / gridSize * (i / gridSize);
            destRect.bottom = destRect.top + viewRect.height() / gridSize;
            if (frameBitmaps != null && frameBitmaps[baseChannel] != null &&
                  (1 << baseChannel & usedMask) == 0 &&
                  ((blankMask & 1 << baseChannel) != 1 << baseChannel ||
                        rawMode != 0)) {
               usedMask |= 1 << baseChannel;
               srcRect.top = 0;
               srcRect.left = 0;
               srcRect.right = bitmapWidths[baseChannel];
               srcRect.bottom = bitmapHeights[baseChannel];
               canvas.drawBitmap(frameBitmaps[baseChannel], srcRect, 
                     destRect, null);
               drawLabel(canvas, destRect.left, destRect.top + 14, baseChannel, 1);
            } else {
               drawBlankTile(canvas);
            }

            baseChannel++;
         }
      }

   }

   /**
    * Raw screen coordinates, matching the raw coordinates onTouchEvent compares while panning.
    */
   private void recordTouchDown(MotionEvent event) {
      touchDownPoint.set(event.getRawX(), event.getRawY());
   }

   /**
    * Message 100 carries the text in its Bundle under msg.
    */
   private void showStatusMessage(String message) {
      sendMessage(100, message);
   }

   private void drawDateOverlay(Canvas canvas) {
      String info = "";
      // Only in playback: fast forward (32) shows fastForwardSpeed and fast rewind (512)
      // fastRewindSpeed; code 131, for example, adds ( x4 ).
      if (playbackState > 0) {
         if (displayMode == 32) {
            switch(fastForwardSpeed) {
            case 128:
               info = "";
               break;
            case 130:
               info = " ( x2 )";
               break;
            case 131:
               info = " ( x4 )";
               break;
            case 132:
               info = " ( x8 )";
               break;
            case 133:
               info = " ( x16 )";
               break;
            default:
               info = "";
            }
         } else if (displayMode == 512) {
            switch(fastRewindSpeed) {
            case 128:
               info = "";
               break;
            case 130:
               info = " ( x2 )";
               break;
            case 131:
               info = " ( x4 )";
               break;
            case 132:
               info = " ( x8 )";
               break;
            case 133:
               info = " ( x16 )";
               break;
            default:
               info = "";
            }
         }
      }

      if (showOverlay > 0) {
         int width;
         ensurePaints();
         Paint paint = dateTextPaint;
         Date display;
         // Playback shows the time of the last marker packet; live view shows the newest frame
         // time.
         if (playbackState > 0) {
            display = playbackDate;
         } else {          
            display = currentFrameDate;
         }

         if (display != null) {
            String value = overlayDateFormat.format(display);
            width = (int)paint.measureText(value);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(255, 255, 255, 255));
            // Only the date is measured, so a speed suffix pushes the text right of centre. It is
            // drawn filled in white and then outlined in black, so it stays readable on any frame.
            canvas.drawText(value + info, 
                  (viewRect.width() - width) / 2, viewRect.height() - 20, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0F);
            paint.setColor(Color.argb(255, 0, 0, 0));
            canvas.drawText(value + info, 
                  (viewRect.width() - width) / 2, viewRect.height() - 20, paint);
         }
      }

   }

   /**
    * Midpoint of the first two pointers in view coordinates, used as the pivot of the pinch scale.
    */
   private void computePinchCenter(MotionEvent event) {
      pinchCenter.set(
            (event.getX(0) + event.getX(1)) / 2.0F,
            (event.getY(0) + event.getY(1)) / 2.0F);
   }

   /**
    * A null canvas, as when the surface is not ready, draws nothing and returns 0, so the loop
    * tries again at once.
    */
   private long renderNext(Canvas canvas) {
      return canvas == null ? 0L : (
            playbackState > 0 ? renderPlayback(canvas) : renderLive(canvas));
   }

   /**
    * Renders one live step and returns how many ms the render loop should sleep. It returns 0 for
    * a null packet and 1 for a packet with bit 0x8000 in type; neither is decoded. It returns 2
    * when the decoder produced nothing; otherwise it returns the paced delay below.
    */
   private long renderLive(Canvas canvas) {
      int delay = 0;
      lastActivityTime = System.currentTimeMillis();
      idleCount = 0;
      updateRenderState();
      if (!frameQueue.isEmpty() && paused == 0) {
         Packet frame = frameQueue.remove(0);
         if (frame == null) {
            drawLayout(canvas);
            drawDateOverlay(canvas);
            return 0L;
         } else if ((frame.type & 0x8000) != 0) {
            drawLayout(canvas);
            drawDateOverlay(canvas);
            return 1L;
         } else {
            Date date = frame.getDate();
            // currentFrameDate only moves forward, so the overlay shows the newest time over all
            // channels even when packets arrive out of order.
            if (currentFrameDate == null) {
               currentFrameDate = date;
            } else if (currentFrameDate.before(date)) {
               currentFrameDate = date;
            }

            // Decode time is measured so the sleep can be shortened by it.
            long decodeStart = System.currentTimeMillis();
            int decodeResult = decodeFrame(frame);
            // The packet's data is released right after decoding; nothing reads it again.
            frame.data.reset();
            frame.data = null;
            int currentSize = frameQueue.size();
            // Bit 0 of frameFlags means the frame is decoded, which keeps decoder state current,
            // but it is not copied to the channel bitmap.
            if (decodeResult > 0 && (frame.frameFlags & 1) == 0) {
               drawFrame(canvas, frame.chid, decodeResult);
            }

            drawLayout(canvas);
            drawDateOverlay(canvas);
            if (decodeResult == 0) {
               return 2L;
            } else {
               long computedDelay = 0L;
               long decodeElapsed;
               if (lastFrameTime == 0) {
                  delay = 0;
                  lastFrameDelay = 0L;
                  lastRenderTime = 0L;
               } else {
                  decodeElapsed = System.currentTimeMillis() - decodeStart;
                  int frameInterval;
                  if (useH264 == 1) {
                     // The H.264 timestamp is treated as wrapping at 1036800000. For
                     // example, last 1036799900 and current 100 give an interval of 200.
                     if (frame.timestamp >= lastFrameTime) {
                        frameInterval = frame.timestamp - lastFrameTime;
                     } else {
                        frameInterval = 1036800000 - lastFrameTime + frame.timestamp;
                     }

                     // Gaps above 1 s, as after a stall, are capped so one frame never waits
                     // longer than that.
                     if (frameInterval > 1000) {
                        frameInterval = 1000;
                     }

                     computedDelay = (long)frameInterval;
                     delay = (int)((long)frameInterval - decodeElapsed);
                     // Longer queues shorten the sleep so the view catches up. Example: timestamps
                     // 1000 then 1033, decode 5 ms, 120 queued, no 0x40 flag: 33 - 5 = 28, then
                     // -1, -2 and -3 for the queue sizes, giving 22.
                     if (currentSize > 30) {
                        --delay;
                     }

                     if (currentSize > 50) {
                        delay -= 2;
                     }

                     if (currentSize > 100) {
                        delay -= 3;
                        if (hasFlag40 == 1) {
                           delay -= 3;
                        }
                     }

                     if (currentSize > 150) {
                        delay -= 10;
                     }
                  } else {
                     // Older timestamps wrap at 32767. The delay is interval * 999 / 60 less
                     // decode time; an interval of 2 gives 1998 / 60 = 33 ms.
                     if (lastFrameTime > frame.timestamp) {
                        frameInterval = 32767 - lastFrameTime + frame.timestamp;
                     } else {
                        frameInterval = frame.timestamp - lastFrameTime;
                     }

                     delay = (int)((long)  (frameInterval * 999 / 60) - decodeElapsed);
                     // In multi-view the older decoder is not paced by timestamp: every frame
                     // waits 1 ms.
                     if (focusedChannel < 0) {
                        computedDelay = delay = 1;
                     } else {
                        if (currentSize > 50) {
                           delay -= 2;
                        }

                        if (currentSize > 100) {
                           delay -= 3;
                        }

                        if (currentSize > 150) {
                           delay -= 10;
                        }

                        // A value below 0 or above 1000 becomes 0, so no sleep follows.
                        if (delay < 0) {
                           delay = 0;
                        }

                        if (delay > 1000) {
                           delay = 0;
                        }

                        computedDelay = delay;
                     }
                  }

                  // timingDebt collects how far playback has fallen behind, and later positive
                  // delays pay it back. Delay 40 with debt 15 sleeps 25 and clears the debt. Delay
                  // 10 with debt 30 sleeps 1 and leaves a debt of 20. A negative delay adds its
                  // size to the debt.
                  if (delay > 0) {
                     if (timingDebt > (long)delay) {
                        timingDebt -= (long)delay;
                        delay = 1;
                     } else {
                        delay -= (int)timingDebt;
                        timingDebt = 0L;
                     }
                  } else {
                     timingDebt += (long)(-delay);
                     delay = 0;
                  }
               }

               lastFrameTime = frame.timestamp;
               // Upper bound on the sleep handed back to run.
               if (delay > 2000) {
                  delay = 1000;
               }

               decodeElapsed = System.currentTimeMillis();
               // If more wall time passed since the previous frame than the delay planned for it,
               // the excess joins timingDebt. Example: planned 33 ms, next frame 50 ms later, the
               // debt grows by 17.
               if (lastRenderTime != 0L) {
                  long drift = decodeElapsed - lastRenderTime;
                  if (drift > lastFrameDelay) {
                     timingDebt += drift - lastFrameDelay;
                  }
               }

               lastFrameDelay = computedDelay;
               lastRenderTime = decodeElapsed;
               delayCarry = 0L;
               // While paused the next frame is not paced, and the loop sleeps 200 ms.
               if (paused == 1) {
                  lastFrameTime = 0;
                  delay = 200;
               }

               return (long)delay;
            }
         }
      } else {
         // With nothing to show, the last picture is redrawn and drift tracking restarts, so idle
         // time is not counted as debt.
         drawLayout(canvas);
         drawDateOverlay(canvas);
         lastRenderTime = 0L;
         lastFrameDelay = 0L;
         delayCarry = 0L;
         if (paused == 1) {
            lastFrameTime = 0;
            delay = 200;
         }

         return (long)delay;
      }
   }

   /**
    * Renders one playback step and returns the sleep in ms. Packets without bit 0x8000 are dropped
    * and return 1; in pause (displayMode 2) the queue is left untouched.
    */
   private long renderPlayback(Canvas canvas) {
      long result = 0L;
      updateRenderState();
      // End-of-stream notice: the last marker set idleCount above 1, nothing has arrived since,
      // and the queue is empty. idleCount is then cleared, so the message is sent once.
      if (idleCount > 1 && frameQueue.isEmpty() &&
            System.currentTimeMillis() - lastActivityTime > 3L) {
         lastActivityTime = System.currentTimeMillis();
         idleCount = 0;
         showStatusMessage(context.getString(R.string.str_dvrliveview_playback_end_stream));
      }

      if (!frameQueue.isEmpty() && displayMode != 2) {
         Packet frame = frameQueue.remove(0);
         int decodeResult = -1;
         idleCount = 0;
         if (frame == null) {
            drawLayout(canvas);
            drawDateOverlay(canvas);
            return 0L;
         } else if ((frame.type & 0x8000) != 0) {
            if (frameStartTime == 0L) {
               frameStartTime = System.currentTimeMillis();
            }

            // Larger packets are video to decode; a 4-byte packet is a marker whose counter and
            // date are kept for the end check and the overlay.
            if (frame.size > 4) {
               decodeResult = decodeFrame(frame);
            } else if (frame.size == 4) {
               // a 4-byte packet carries a little-endian counter
               byte[] header = frame.data.toByteArray();
               idleCount = header[0] & 255;
               idleCount |= (header[1] & 255) << 8;
               idleCount |= (header[2] & 255) << 16;
               idleCount |= (header[3] & 255) << 24;
               lastActivityTime = System.currentTimeMillis();
               playbackDate = frame.getDate();
            }

            frame.data.reset();
            frame.data = null;
            // If no bit of 0xF00 is set in displayMode, every decoded frame is drawn. Otherwise
            // flagBit13 chooses the test: bit 0 of frameFlags must be clear, or flags must be 0.
            if (decodeResult > 0 && ((displayMode & 3840) == 0 ||
                  flagBit13 != 0 && (frame.frameFlags & 1) == 0 ||
                  flagBit13 == 0 && frame.flags == 0)) {
               drawFrame(canvas, frame.chid, decodeResult);
            }

            drawLayout(canvas);
            drawDateOverlay(canvas);
            if (frame.size == 4) {
               // Markers are paced to 33 ms from the first packet after the previous marker, with
               // overruns carried. Example: 20 ms of work sleeps 13; 45 ms sleeps 0 and carries
               // 12; then 10 ms of work gives 23 - 12 = 11.
               long elapsed = 33L - (System.currentTimeMillis() - frameStartTime);
               if (elapsed > 0L) {
                  if (delayCarry > elapsed) {
                     delayCarry -= elapsed;
                     result = 0L;
                  } else {
                     result = elapsed - delayCarry;
                     delayCarry = 0L;
                  }
               } else {
                  delayCarry = -elapsed + delayCarry;
                  result = 0L;
               }

               frameStartTime = 0L;
               drawDateOverlay(canvas);
            } else if (decodeResult == 0) {
               result = 2L;
            } else {
               result = 0L;
            }
         } else {
            drawLayout(canvas);
            drawDateOverlay(canvas);
            return 1L;
         }
      } else {
         drawLayout(canvas);
         drawDateOverlay(canvas);
         result = 0L;
      }

      // Cleared so a return to live view does not pace against a playback timestamp.
      lastFrameTime = 0;
      return result;
   }

   private void stopLiveStream() {
      try {
         // 65535 sets all 16 channel bits.
         netClient.requestStopLive(65535);
      }
      catch (Exception e) {
         System.out.println("[NETSVC ETRACE] STOP LIVE:" + e);
         e.printStackTrace();
      }

   }

   /**
    * Truncated to int, so pinches are measured in whole pixels.
    */
   int pinchDistance(MotionEvent event) {
      int dx = (int)(event.getX(0) - event.getX(1));
      int dy = (int)(event.getY(0) - event.getY(1));
      return (int)Math.sqrt(dx * dx + dy * dy);
   }

   /**
    * Stores the host even when there is no client. A connect is started only before the first
    * connectionOpened callback.
    */
   int connectHost(DvrHost host) {
      int result = 0;
      dvrHost = host;
      if (netClient == null) {
         result = -1;
      } else {
         if (connected == 0) {
            netClient.connect(host.getAddress(), host.getPort());
         }
         result = 0;
      }

      return result;
   }

   /**
    * Leaves a pause: back to the mode before it, or forward play (16) if that was also a pause,
    * with parameter 0 for H.264 and 1 otherwise. save above 0 also re-requests the stream.
    */
   public void refreshDisplay(int save) {
      if (displayMode == 2) {
         if (previousDisplayMode == 2) {
            setDisplayMode(16, useH264 != 0 ? 0 : 1);
         } else {
            setDisplayMode(previousDisplayMode, modeParam);
         }

         if (save > 0) {
            refreshCurrentView();
         }
      }

   }

   /**
    * Runs on AsyncTask's default serial executor, so commands go out in call order. Every command
    * except 1, the one sendPtzStop sends, schedules message 13 after 100 ms. Nothing is sent in
    * multi-view.
    */
   void sendPtzCommand(int command, int speed) {
      if (focusedChannel >= 0) {
         try {
            new PtzTask().execute(
                  new Integer[] {Integer.valueOf(command), Integer.valueOf(speed)});
            if (uiHandler != null) {
               if (command != 1) {
                  uiHandler.sendEmptyMessageDelayed(13, 100L);
               }
            }
         } catch (Exception e) {
            System.out.println("[NETSVC ETRACE] CTRL PTZ:" + e);
            e.printStackTrace();
         }
      }

   }

   void sendPtzExtra(int command, int param, int value) {
      if (focusedChannel >= 0) {
         try {
            new PtzExtraTask().execute(new Integer[] {
                  Integer.valueOf(command),
                  Integer.valueOf(param),
                  Integer.valueOf(value)});
         } catch (Exception e) {
            System.out.println("[NETSVC ETRACE] CTRL PTZ2:" + e);
            e.printStackTrace();
         }
      }

   }

   /**
    * Without a UI handler the message is dropped. A null payload sends an empty message; otherwise
    * the text goes in the Bundle under msg.
    */
   void sendMessage(int what, String payload) {
      if (uiHandler == null) {
         System.out.println("sendMessage failed");
      } else {
         Message msg = null;
         Bundle data = null;      
         if (payload == null) {
            uiHandler.sendEmptyMessage(what);
         } else {
            msg = uiHandler.obtainMessage();
            msg.what = what;
            data = new Bundle();
            data.putString("msg", payload);
            msg.setData(data);
            uiHandler.sendMessage(msg);
         }
      }

   }

   /**
    * Clamps the zoom matrix for the focused bitmap, only while touch zoom is enabled. Values 0 and
    * 4 are the scales, 2 and 5 the translations. The result is kept in lastMatrix so a later step
    * that overshoots can fall back to it.
    */
   public void fitBitmapMatrix(Matrix matrix, View view, Bitmap bitmap) {
      if (touchZoomEnabled != 0) {
         float mValues[] = new float[9];
         matrix.getValues(mValues);
         float backvalues[] = new float[9];
         lastMatrix.getValues(backvalues);
         int viewWidth = view.getWidth();
         int viewHeight = view.getHeight();
         int bitmapWidth = bitmap.getWidth();
         int bitmapHeight = bitmap.getHeight();
         int renderWidth = (int)(bitmapWidth * mValues[0]);
         int renderHeight = (int)(bitmapHeight * mValues[4]);
         // Translation stays between view size minus rendered size and 0, so no gap opens at an
         // edge while the image is larger than the view.
         if (mValues[2] < (float)(viewWidth - renderWidth)) {
            mValues[2] = (float)(viewWidth - renderWidth);
         }

         if (mValues[5] < (float)(viewHeight - renderHeight)) {
            mValues[5] = (float)(viewHeight - renderHeight);
         }

         if (mValues[2] > 0.0F) {
            mValues[2] = 0.0F;
         }

         if (mValues[5] > 0.0F) {
            mValues[5] = 0.0F;
         }

         // Zoom past 8x reverts scale and translation to the last accepted matrix.
         if (mValues[0] > 8.0F || mValues[4] > 8.0F) {
            mValues[0] = backvalues[0];
            mValues[4] = backvalues[4];
            mValues[2] = backvalues[2];
            mValues[5] = backvalues[5];
         }

         float minScale = 1.0F;
         // A frame larger than the view that was zoomed below it in both directions is fitted
         // whole: a taller-than-wide bitmap by height, others by width, then shrunk if the other
         // side overflows. Example: 1920 x 1080 in 800 x 600 at scale 0.3 renders 576 x 324, so
         // scale becomes 800 / 1920 = 0.4167, height 450. A frame no larger than the view never
         // goes below scale 1.
         if (bitmapWidth > viewWidth || bitmapHeight > viewHeight) {
            if (renderWidth < viewWidth && renderHeight < viewHeight) {
               boolean wideImage = bitmapWidth < bitmapHeight;
               if (!wideImage) {
                  mValues[0] = mValues[4] = (float)viewWidth / (float)bitmapWidth;
               }

               if (wideImage) {
                  mValues[0] = mValues[4] = (float)viewHeight / (float)bitmapHeight;
               }

               if ((int)(bitmapWidth * mValues[0]) > viewWidth) {
                  mValues[0] = mValues[4] = (float)viewWidth / (float)bitmapWidth;
               }

               if ((int)(bitmapHeight * mValues[4]) > viewHeight) {
                  mValues[0] = mValues[4] = (float)viewHeight / (float)bitmapHeight;
               }
            }
         } else {
            if (mValues[0] < minScale) {
               mValues[0] = minScale;
            }

            if (mValues[4] < minScale) {
               mValues[4] = minScale;
            }
         }

         // At exactly scale 1 zoom is cleared and fitToView set, so drawLayout stretches the frame
         // on the next pass.
         if (mValues[0] == 1.0F && mValues[4] == 1.0F) {
            zoomed = 0;
            fitToView = 1;
         }

         // A side smaller than the view is centred; in the example above, height 450 in a 600 view
         // gets a y offset of 300 - 225 = 75.
         renderWidth = (int)(bitmapWidth * mValues[0]);
         renderHeight = (int)(bitmapHeight * mValues[4]);
         if (renderWidth < viewWidth) {
            mValues[2] = (float)viewWidth / 2.0F - (float)renderWidth / 2.0F;
         }

         if (renderHeight < viewHeight) {
            mValues[5] = (float)viewHeight / 2.0F - (float)renderHeight / 2.0F;
         }

         matrix.setValues(mValues);
         lastMatrix.set(matrix);
      }

   }

   /**
    * connectionOpened and the handshake callbacks that follow each send one request, so the order
    * of these callbacks sets the handshake steps.
    */
   @Override
   public void connectionOpened(NetService service) {
      ++connected;

      try {
         sendMessage(8, context.getString(R.string.str_dvrliveview_msg_login));
         // Uses the stored host, so connectHost must have set dvrHost before the link opened.
         netClient.sendCredentials(dvrHost.getLoginId(), dvrHost.getPassword());
      } catch (Exception e) {
         System.out.println("[NETSVC ETRACE] OPEN:" + e);
         e.printStackTrace();
      }

   }

   @Override
   public void packetReceived(NetService service, int size) {}

   @Override
   public void statusReceived(NetService service, int blankMask, int status) {
      // blankMask is updated on every call, but startResult is latched only on the first one.
      this.blankMask = blankMask;
      if (startResult == -1) {
         startResult = status;
         if (startResult != 0) {
            sendMessage(8,
                  context.getString(R.string.str_dvrliveview_msg_loading_video));
            System.out.println("REQUEST START LIVE TRACE >>> 111111A");
            System.out.println("REQUEST START LIVE TRACE >>> 111111A");
            System.out.println("REQUEST START LIVE TRACE >>> 111111A");
            System.out.println("REQUEST START LIVE TRACE >>> 111111A");
            restartLive();
         } else {
            sendEmptyMessageCode(4);
         }

      }
   }

   @Override
   public void serviceLevelReceived(NetService service, int liveChannels, int ptzChannels, int mode) {
      // connectCount enables sendKeepAlive; non-zero rawMode makes drawLayout ignore blankMask.
      ++connectCount;
      rawMode = mode;

      try {
         sendMessage(8, context.getString(R.string.str_dvrliveview_msg_model_info));
         netClient.requestModelInfo();
      } catch (Exception e) {
         System.out.println("[NETSVC ETRACE] SVC LEVEL:" + e);
         e.printStackTrace();
      }

   }

   @Override
   public void modelInfoReceived(NetService service, int model, int channels,
         int streams, int flags, int subType, int revision) {
      deviceModel = model;
      deviceSubType = subType;
      deviceRevision = revision;
      channelCount = channels;
      // Capability bits 12, 13, 6, 21 and 20 are copied to individual flags. privateZoneSupport is
      // only ever turned on here, never off.
      if ((flags & 4096) != 0) {
         playbackSupport = 1;
      } else {
         playbackSupport = 0;
      }

      if ((flags & 8192) != 0) {
         flagBit13 = 1;
      } else {
         flagBit13 = 0;
      }

      if ((flags & 64) != 0) {
         hasFlag40 = 1;
      } else {
         hasFlag40 = 0;
      }

      if ((2097152 & flags) != 0) {
         audioSupport = 1;
      } else {
         audioSupport = 0;
      }

      if ((1048576 & flags) != 0) {
         secondaryStream = 1;
      } else {
         secondaryStream = 0;
      }

      // With ptzLocked set, a playback double tap does nothing and computeStreamMode returns 0;
      // isSpecialModel also picks the 640-byte audio path.
      if (secondaryStream == 1 && (deviceModel & 15) == 8) {
         isSpecialModel = 1;
      } else {
         isSpecialModel = 0;
      }

      if (isSpecialModel != 1 && hasFlag40 != 1) {
         ptzLocked = 0;
      } else {
         ptzLocked = 1;
      }

      if ((4194304 & flags) != 0) {
         privateZoneSupport = true;
      }

      streamCount = streams;
      // Supported: model 255 with subtype low nibble 1 and revision 16 to 18, any model whose high
      // nibble is 1, or models 4, 7, 12, 13 and 14. Others get the not-supported messages and
      // message 3, and the chain stops. Example: model 0x15 passes since 0x15 & 0xF0 = 0x10.
      if (deviceModel == 255) {
         if ((deviceSubType & 15) != 1) {
            sendMessage(8,
                  context.getString(R.string.str_dvrliveview_msg_not_support));
            showStatusMessage(context.getString(R.string.str_dvrliveview_not_support));
            sendEmptyMessageCode(3);
            return;
         }

         if (deviceRevision != 16 && deviceRevision != 17 &&
               deviceRevision != 18) {
            sendMessage(8,
                  context.getString(R.string.str_dvrliveview_msg_not_support));
            showStatusMessage(context.getString(R.string.str_dvrliveview_not_support));
            sendEmptyMessageCode(3);
            return;
         }
      } else if ((deviceModel & 240) != 16 && deviceModel != 4 &&
            deviceModel != 7 && deviceModel != 12 && deviceModel != 13 &&
            deviceModel != 14) {
         sendMessage(8,
               context.getString(R.string.str_dvrliveview_msg_not_support));
         showStatusMessage(context.getString(R.string.str_dvrliveview_not_support));
         sendEmptyMessageCode(3);
         return;
      }

      // The decoder choice is made once per view: models 22 to 26 or capability bit 5 use H.264;
      // others initialise the older decoder for 16 channels.
      if (initCount == 0) {
         ++initCount;
         if (deviceModel == 22 || deviceModel == 23 || deviceModel == 24 ||
               deviceModel == 25 || deviceModel == 26 || (flags & 32) != 0) {
            useH264 = 1;
            modeParam = 1;
         } else {
            Decoder.init(0, 16);
            useH264 = 0;
            modeParam = 0;
         }
      }

      try {
         sendMessage(8, context.getString(R.string.str_dvrliveview_msg_camera_info));
         netClient.requestCameraInfo();
      } catch (Exception e) {
         System.out.println("[NETSVC ETRACE] MODEL INFO:" + e);
         e.printStackTrace();
      }

   }

   @Override
   public void ptzInfoReceived(NetService service, int channel, String label) {
      if (channelLabels == null) {
         // Labels are keyed by the decimal channel number, the same keys drawLabel looks up.
         channelLabels = new Hashtable<String,String>(16);
      }

      channelLabels.put("" + channel, label);
      // Each channel label triggers the request for the next channel until channelCount is
      // reached. Then requestPrivateZone(0) is sent if privateZoneSupport is set; otherwise a ping
      // is sent.
      if (channel < channelCount) {
         try {
            netClient.requestPtzInfo(channel + 1);
         } catch (Exception e) {
            System.out.println("[NETSVC ETRACE] PTZ INFO:" + e);
            e.printStackTrace();
         }
      } else if (privateZoneSupport) {
         try {
            netClient.requestPrivateZone(0);
         } catch (Exception e) {
            System.out.println("[NETSVC ETRACE] PTZ INFO:" + e);
            e.printStackTrace();
         }
      } else {
         try {
            netClient.sendPing();
         } catch (Exception e) {
            System.out.println("[NETSVC ETRACE] PTZ INFO:" + e);
            e.printStackTrace();
         }
      }

   }

   @Override
   public void connectionClosed(NetService service, String code) {
      // Clearing connectCount stops keep-alives; both branches end with message 3.
      connectCount = 0;
      if (code != null) {
         showStatusMessage(context.getString(R.string.str_dvrliveview_error_cl) + code);
         sendEmptyMessageCode(3);
      } else {
         showStatusMessage(context.getString(R.string.str_dvrliveview_error_cl_unknown));
         sendEmptyMessageCode(3);
      }

   }

   @Override
   public void playbackInfoReceived(NetService service, 
         Date first, Date last, int status) {
      // A status of 2 or more ends playback with message 10; otherwise the recorded range is kept
      // and message 7 sent.
      if (status >= 2) {
         showStatusMessage(context.getString(R.string.str_dvrliveview_playback_terminated));
         sendEmptyMessageCode(10);
      } else {
         playbackLast = last;
         playbackFirst = first;
         playbackStatus = status;
         sendEmptyMessageCode(7);
      }

   }

   @Override
   public void cameraNamesReceived(NetService service, 
         Hashtable<String,String> names) {
      channelNames = names;
      try {
         sendMessage(8, context.getString(R.string.str_dvrliveview_msg_ptz_info));
         netClient.requestPtzInfo(0);
      } catch (Exception e) {
         System.out.println("[NETSVC ETRACE] CAM INFO:" + e);
         e.printStackTrace();
      }

   }

   @Override
   public void videoReceived(NetService service, Packet packet) {
      lastActivityTime = System.currentTimeMillis();
      idleCount = 0;
      // Packets of 4 bytes or less, the playback markers, pass regardless of channel; others must
      // belong to the focused channel in single view and to a channel in channelMask.
      boolean pass = packet.size <= 4 ||
            (focusedChannel < 0 || packet.chid == focusedChannel) &&
            (channelMask & 1 << packet.chid) != 0;
      boolean sameChannel = false;

      // The packet must carry the current request sequence. Bit 0x8000 must be set in
      // playback and clear in live, so packets from an earlier request are dropped.
      if (playbackState > 0) {
         if ((packet.type & 0x8000) != 0) {
            if (packet.sequence == netClient.getSequence()) {
               sameChannel = true;
            }
         }
      } else if ((packet.type & 0x8000) == 0 && packet.sequence == netClient.getSequence()) {
         sameChannel = true;
      }

      if (pass && sameChannel) {
         if (playbackState > 0) {
            // Video means type bit 0 and more than 4 bytes; audio means type bit 0x10 and more
            // than 4 bytes.
            boolean videoFrame = (packet.type & 0x1) == 1 && packet.data.size() > 4;
            boolean audioFrame = (packet.type & 0x10) == 16 && packet.data.size() > 4;
            // A start request resets the counters on the next accepted playback packet and begins
            // recording.
            if (clipState == 1) {
               clipStartTime = 0L;
               clipEndTime = 0L;
               clipSaved = 0;
               clipFrameCount = 0L;
               clipAudioCount = 0L;
               clipState = 2;
            }

            long elapsed;
            if (clipState == 2) {
               if (clipStartTime > 0L) {
                  elapsed = (packet.getDate().getTime() - clipStartTime) / 1000L;
               } else {
                  elapsed = 0L;
               }

               // Recording runs until 300 s of packet time or 9000 video frames. The first video
               // frame fixes clipStartTime and overwrites clip.264; the first audio packet
               // overwrites clip.lpcm.
               if (elapsed < 300L && clipFrameCount < 9000L) {
                  if (videoFrame) {
                     if (clipFrameCount == 0L) {
                        clipStartTime = packet.getDate().getTime();
                        appendH264Clip(dvrHost.getName(), packet.data.toByteArray(), true);
                     } else {
                        appendH264Clip(dvrHost.getName(), packet.data.toByteArray(), false);
                     }

                     ++clipFrameCount;
                  } else if (audioFrame) {
                     if (clipAudioCount == 0L) {
                        appendLpcmClip(dvrHost.getName(), packet.data.toByteArray(), true);
                     } else {
                        appendLpcmClip(dvrHost.getName(), packet.data.toByteArray(), false);
                     }

                     ++clipAudioCount;
                  }
               } else if (clipSaved == 0) {
                  clipEndTime = packet.getDate().getTime();
                  // frames per second of the clip, snapped to a common rate
                  elapsed = (clipEndTime - clipStartTime) / 1000L;
                  // Frame rate is snapped before muxing: 300 frames in 10 s is 30 and stays 30; 20
                  // per second becomes 15; 12 becomes 10; 5 stays 5; 0 becomes 1.
                  elapsed = elapsed > 0L ? clipFrameCount / elapsed : 0L;
                  if (elapsed >= 25L) {
                     elapsed = 30L;
                  } else if (elapsed >= 14L) {
                     elapsed = 15L;
                  } else if (elapsed >= 10L) {
                     elapsed = 10L;
                  } else if (elapsed <= 0L) {
                     elapsed = 1L;
                  }
                  
                  // The clip goes beside the raw files and is named from the time of its first
                  // frame; the raw audio is only passed when at least one audio packet was
                  // recorded.
                  String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dvr/" + dvrHost.getName() + "/";
                  String h264Name = folder + "clip.264";
                  String lpcmName = folder + "clip.lpcm";
                  Date date = new Date(clipStartTime);
                  String fileName = folder + fileDateFormat.format(date) + "_clip.avi";
                  if (clipAudioCount > 0L) {
                     Decoder.writeMp4FromH264(h264Name.getBytes(), h264Name.length(), lpcmName.getBytes(), lpcmName.length(), fileName.getBytes(), fileName.length(), (int)elapsed, 8000);
                  } else {
                     Decoder.writeMp4FromH264(h264Name.getBytes(), h264Name.length(), null, 0, fileName.getBytes(), fileName.length(), (int)elapsed, 8000);
                  }

                  sendMessage(5, fileName);
                  clipSaved = 1;
                  showStatusMessage("Clip Save Success");
                  clipState = 0;
                  sendEmptyMessageCode(16);
               }
            } else if (clipState == 3) {
                  // A save request finishes at once with what has been written, using the same
                  // rate snapping and naming as above.
                  clipEndTime = packet.getDate().getTime();
                  elapsed = (clipEndTime - clipStartTime) / 1000L;
                  elapsed = elapsed > 0L ? clipFrameCount / elapsed : 0L;
                  if (elapsed >= 25L) {
                     elapsed = 30L;
                  } else if (elapsed >= 14L) {
                     elapsed = 15L;
                  } else if (elapsed >= 10L) {
                     elapsed = 10L;
                  } else if (elapsed <= 0L) {
                     elapsed = 1L;
                  }
                  
                  String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dvr/" + dvrHost.getName() + "/";
                  String h264Name = folder + "clip.264";
                  String lpcmName = folder + "clip.lpcm";
                  Date date = new Date(clipStartTime);
                  String fileName = folder + fileDateFormat.format(date) + "_clip.avi";
                  if (clipAudioCount > 0L) {
                     Decoder.writeMp4FromH264(h264Name.getBytes(), h264Name.length(), lpcmName.getBytes(), lpcmName.length(), fileName.getBytes(), fileName.length(), (int)elapsed, 8000);
                  } else {
                     Decoder.writeMp4FromH264(h264Name.getBytes(), h264Name.length(), null, 0, fileName.getBytes(), fileName.length(), (int)elapsed, 8000);
                  }

                  sendMessage(5, fileName);
                  clipSaved = 1;
                  showStatusMessage("Clip Save Success");
                  clipState = 0;
            } else {
               // Any other state, 0 included, is set back to 0.
               clipState = 0;
            }
         }

         // Every accepted packet is queued for rendering, whether or not it was also recorded.
         frameQueue.add(packet);
      }

   }

   @Override
   public void privateZoneReceived(NetService service, Zone zone) {
      int channel = zone.channel;
      // Zones for channels outside the 16 slots are not stored, but the chain still moves on.
      if (channel >= 0 && channel < privateZones.length) {
         privateZones[channel] = zone;
      }
      if (channel < channelCount) {
         try {
            netClient.requestPrivateZone(channel + 1);
         } catch (Exception e) {
            System.out.println("[NETSVC ETRACE] PrivateZone INFO:" + e);
            e.printStackTrace();
         }
      } else {
         try {
            netClient.sendPing();
         } catch (Exception e) {
            System.out.println("[NETSVC ETRACE] PrivateZone INFO:" + e);
            e.printStackTrace();
         }
      }
   }

   /**
    * Takes effect on the next render pass, when updateRenderState sees the mismatch and
    * re-requests the stream.
    */
   public boolean toggleHighQuality() {
      boolean result = !highQuality;
      highQuality = result;
      return result;
   }

   boolean saveScreenshot(String dvrName) {
      boolean result = false;
      long now = System.currentTimeMillis();
      // At most one shot per second. Only the focused channel's bitmap is written, as a JPEG at
      // quality 100 named by the shown time and 1-based channel. The result is true only when a
      // file of that name already exists; a new shot is reported by message 5 with its path.
      if (lastShotTime == 0L || now - lastShotTime > 1000L) {
         lastShotTime = now;
         File folder = new File("/sdcard/Dvr/" + dvrName + "/");
         if (!folder.exists()) {
            folder.mkdirs();
         }

         folder = new File("/sdcard/Dvr/" + dvrName + "/.thumbnails");
         if (!folder.exists()) {
            folder.mkdirs();
         }

         try {
            // In playback the picture on screen carries the playback date.
            Date shown = playbackState > 0 ? playbackDate : currentFrameDate;
            if (shown == null || frameBitmaps == null) {
               return result;
            }

            String timestamp = fileDateFormat.format(shown);

            for (int channel = 0; channel < channelCount; ++channel) {
               if (frameBitmaps[channel] != null && channel == focusedChannel) {
                  String path = "/sdcard/Dvr/" + dvrName + "/ScreenShot_" + timestamp + "_" + (channel + 1) + ".jpg";
                  File file = new File(path);
                  if (file.exists()) {
                     return true;
                  }

                  file.createNewFile();
                  FileOutputStream out = new FileOutputStream(file);
                  frameBitmaps[channel].compress(Bitmap.CompressFormat.JPEG, 100, out);
                  out.close();
                  sendMessage(5, path);
               }
            }
         } catch (IOException ex) {
            System.out.println(ex);
            ex.printStackTrace();
         }
      }

      return result;
   }

   /**
    * Appends the data to clip.264 in the host's folder, deleting it first when overwrite is set.
    * The result is false once written, and true when data is null or the write failed.
    */
   boolean appendH264Clip(String dvrName, byte[] data, boolean overwrite) {
      boolean isShot = true;
      String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dvr/" + dvrName + "/";
      File file = new File(folder);
      if (!file.exists()) {
         file.mkdirs();
      }

      if (data != null) {
         String path = folder + "clip.264";
         if (overwrite) {
            file = new File(path);
            if (file.exists()) {
               file.delete();
            }
         }

         try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write(data);
            isShot = false;
         } catch (IOException ex) {
            System.out.println(ex);
            ex.printStackTrace();
         }
      }

      return isShot;
   }


   public void playForward() {
      setDisplayMode(16, useH264 != 0 ? 0 : 1);
      refreshCurrentView();
   }

   /**
    * Asks the device for the channel's audio and starts the live player loop.
    */
   public void startLiveAudio(int channelId) {
      StartAudioTask task = new StartAudioTask();
      task.execute(new Integer[]{channelId});
      audioRunning = true;
      liveAudioTask = new LiveAudioTask();
      // The audio loop runs until stopped, so it takes a pool thread and leaves the serial
      // executor to the PTZ, stop and channel tasks.
      liveAudioTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
   }

   @Override
   public void oldModelDetected(NetService service) {
      System.out.println("OLD IDE MODEL------------");
      // restartLive stops any live stream and requests a new one.
      restartLive();
   }

   @Override
   public void availableChannelsReceived(NetService service, int channels) {}

   @Override
   public void audioReceived(NetService service, Packet packet) {
      lastActivityTime = System.currentTimeMillis();
      idleCount = 0;
      boolean channelMessage = false;
      // Audio channel ids are slot ids, so the focused channel is mapped through getSlotId before
      // comparing; markers and multi-view packets skip the channel check.
      if (packet.size <= 4 || focusedChannel < 0 || packet.chid == netClient.getSlotId(focusedChannel)) {
         if (playbackState > 0) {
            if ((packet.type & 0x8000) != 0) {
               if (packet.sequence == netClient.getSequence()) {
                  channelMessage = true;
               }
            }
         } else if ((packet.type & 0x8000) == 0 && packet.sequence == netClient.getSequence()) {
            channelMessage = true;
         }

         if (channelMessage) {
            audioQueue.add(packet);
         }
      }

   }

   boolean appendLpcmClip(String dvrName, byte[] data, boolean overwrite) {
      boolean isShot = true;
      String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dvr/" + dvrName + "/";
      File file = new File(folder);
      if (!file.exists()) {
         file.mkdirs();
      }

      // Only 664-byte packets are recorded: the first 24 bytes are skipped and 640 bytes appended.
      if (data != null && data.length == 664) {
         String path = folder + "clip.lpcm";
         if (overwrite) {
            file = new File(path);
            if (file.exists()) {
               file.delete();
            }
         }

         try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write(data, 24, data.length - 24);
            isShot = false;
         } catch (IOException ex) {
            System.out.println(ex);
            ex.printStackTrace();
         }
      }

      return isShot;
   }

   public void playBackward() {
      setDisplayMode(256, useH264 != 0 ? 0 : 1);
      refreshCurrentView();
   }

   void sendEmptyMessageCode(int code) {
      if (uiHandler != null) {
         uiHandler.sendEmptyMessage(code);
      } else {
         System.out.println("sendEmptyMessage failed");
      }

   }

   @Override
   public void playbackAudioReceived(NetService service, Packet packet) {
      // Dropped unless playback audio is on. In playback the packet needs bit 0x8000 and the
      // current sequence, and while a clip is recording its audio is also appended to clip.lpcm.
      if (playbackAudioOn != 0) {
         lastActivityTime = System.currentTimeMillis();
         idleCount = 0;
         if (playbackState > 0) {
            if ((packet.type & 0x8000) == 0 || packet.sequence != netClient.getSequence()) {
               return;
            }

            if (clipState == 2) {
               boolean audioFrame = (packet.type & 16) == 16 && packet.data.size() > 4;
               if (audioFrame) {
                  if (clipAudioCount == 0L) {
                     appendLpcmClip(dvrHost.getName(), packet.data.toByteArray(), true);
                  } else {
                     appendLpcmClip(dvrHost.getName(), packet.data.toByteArray(), false);
                  }

                  ++clipAudioCount;
               }
            }
         }

         audioQueue.add(packet);
      }
   }

   public void togglePlaybackPause() {
      if (displayMode == 2) {
         resumePlayback();
      } else {
         setDisplayMode(2, modeParam);
      }
   }

   /**
    * Stopping the stream and bumping reloadCount makes the next render pass drop queued frames,
    * apply the layout and request the new stream.
    */
   public void setLayout(int layout) {
      requestedLayout = layout;
      stopStream();
      ++reloadCount;
   }

   /**
    * Cycles 128, 130, 131, 132, 133, then back to 130; any other value goes to 128.
    */
   public void cycleFastForward() {
      switch(fastForwardSpeed) {
      case 128:
         fastForwardSpeed = 130;
         break;
      case 130:
         fastForwardSpeed = 131;
         break;
      case 131:
         fastForwardSpeed = 132;
         break;
      case 132:
         fastForwardSpeed = 133;
         break;
      case 133:
         fastForwardSpeed = 130;
         break;
      default:
         fastForwardSpeed = 128;
      }

      setDisplayMode(32, fastForwardSpeed);
      refreshCurrentView();
   }

   void requestStream(int reason) {
      byte streamRate = 7;
      if (netClient != null) {
         // reason 1 stops the running live stream first and bumps reloadCount so its queued frames
         // are dropped.
         if (reason == 1) {
            stopLiveStream();
            ++reloadCount;
         }

         // Base rate, the same for every model: 7 for a 2x2 page, 2 for 3x3, 1 for the 16-grid,
         // and 15 focused without the 0x40 flag (7 with it). Example: model 7, focused, no flag
         // gives 15 before the overrides below.
         if (deviceModel != 22 && deviceModel != 23 && deviceModel != 25) {
            if (focusedChannel >= 0) {
               if (hasFlag40 != 1) {
                  streamRate = 15;
               }
            } else if (currentLayout != 1) {
               if (currentLayout == 2) {
                  streamRate = 2;
               } else {
                  streamRate = 1;
               }
            }
         } else if (focusedChannel < 0) {
            if (currentLayout != 1) {
               if (currentLayout == 2) {
                  streamRate = 2;
               } else {
                  streamRate = 1;
               }
            }
         } else if (hasFlag40 != 1) {
            streamRate = 15;
         }

         // Later rules override earlier ones, so their order matters: high quality 4, then
         // non-H.264 multi-view 1, then focused model 255 revisions 16 or 17 at 30.
         if (hasFlag40 == 1 && appliedHighQuality && focusedChannel >= 0) {
            streamRate = 4;
         }

         if (useH264 == 0) {
            if (focusedChannel < 0) {
               streamRate = 1;
            }
         }

         if (deviceModel == 255) {
            if (deviceRevision == 16) {
               if (focusedChannel >= 0) {
                  streamRate = 30;
               }
            }
         }

         if (deviceModel == 255) {
            if (deviceRevision == 17) {
               if (focusedChannel >= 0) {
                  streamRate = 30;
               }
            }
         }

         // The mask is rebuilt from the applied focus and layout just before sending.
         computeChannelMask();
         waitingForFrames = 0;
         // With the 0x40 flag, the stream argument is 3 unless high quality is applied. In every
         // other case it is 1.
         if (hasFlag40 == 1) {
            sendStreamRequest(0, 
                  !appliedHighQuality ? 3 : 1, channelMask, streamRate);
         } else {
            sendStreamRequest(0, 1, channelMask, streamRate);
         }

         paused = 0;
      }

   }

   /**
    * dir 0 moves to the next channel, any other value to the previous one. With 8 channels, next
    * from 7 wraps to 0 and previous from 0 goes to 7. Pages always advance: a 2x2 page at 12 goes
    * to 0, a 3x3 page at 9 to 2. Returns pendingFocus, which the render thread applies later.
    */
   int stepChannel(int dir) {
      if (channelCount <= 0) {
         return focusedChannel;
      } else {
         sendEmptyMessageCode(12);
         int step;
         if (currentLayout == 0) {
            if (focusedChannel >= 0) {
               step = focusedChannel;
               if (dir == 0) {
                  ++step;
                  if (step >= channelCount) {
                     step = 0;
                  }
               } else {
                  --step;
                  if (step < 0) {
                     step = channelCount - 1;
                  }
               }

               pendingFocus = step;
            }
         } else if (currentLayout == 1) {
            nextPage = (pageBase + 4) % 16;
         } else if (currentLayout == 2) {
            nextPage = (pageBase + 9) % 16;
         } else {
            System.out.println("do nothing!!");
         }

         return pendingFocus;
      }
   }

   public void cycleFastRewind() {
      switch(fastRewindSpeed) {
      case 128:
         fastRewindSpeed = 130;
         break;
      case 130:
         fastRewindSpeed = 131;
         break;
      case 131:
         fastRewindSpeed = 132;
         break;
      case 132:
         fastRewindSpeed = 133;
         break;
      case 133:
         fastRewindSpeed = 130;
         break;
      default:
         fastRewindSpeed = 128;
      }

      setDisplayMode(512, fastRewindSpeed);
      refreshCurrentView();
   }

   public void resumePlayback() {
      refreshDisplay(0);
   }

   /**
    * Applies only in single view, to the focused channel.
    */
   void applyBrightness(int level) {
      if (focusedChannel >= 0) {
         Decoder.setBrightness(focusedChannel, level, 0);
      }

   }

   public void ensurePaused() {
      if(displayMode != 2) {
         setDisplayMode(2, modeParam);
      }

   }

   void applyContrast(int level) {
      if (focusedChannel >= 0) {
         Decoder.setContrast(focusedChannel, level, 0);
      }

   }

   /**
    * Only the first call stops live; it does not request playback.
    */
   public void enterPlayback() {
      if (playbackState <= 0) {
         playbackState = 1;
         stopLiveStream();
      }

   }

   /**
    * Stops playback on the calling thread, then restarts live with a stop first.
    */
   public void exitPlayback() {
      if (playbackState != 0) {
         playbackState = 0;
         new StopPlaybackTask().requestStopPlayback();
         restartLive();
      }

   }

   /**
    * Sends an audio stop, then ends either audio loop by clearing audioRunning and empties the
    * queue.
    */
   public void stopAudioOutput() {
      StopAudioTask task = new StopAudioTask();
      task.execute(new Integer[0]);
      audioRunning = false;
      audioQueue.removeAllElements();
   }

   /**
    * Plays playback audio on a pool thread until audioRunning is cleared.
    */
   public void startAudioOutput() {
      audioRunning = true;
      playbackAudioTask = new PlaybackAudioTask();
      playbackAudioTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
   }

   public void clearAudioQueue() {
      audioRunning = false;
      audioQueue.removeAllElements();
   }

   public void stopStream() {
      if (playbackState > 0) {
         // Sent here, like the live stop, so it goes out before a disconnect that may follow.
         new StopPlaybackTask().requestStopPlayback();
      } else {
         stopLiveStream();
      }

   }

   void restartLive() {
      requestStream(1);
   }

   @Override
   public boolean onDown(MotionEvent event) {
      lastTouchTime = System.currentTimeMillis();
      return false;
   }

   /**
    * Flings are ignored while zoomed. In PTZ mode isPtzAllowed admits one per second. A fling
    * counts when it travels over 100 px along the axis that is both the longer and the faster one.
    */
   @Override
   public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
      boolean handled = false;
      if (zoomed != 1 && (ptzMode != 1 || isPtzAllowed())) {
         lastTouchTime = System.currentTimeMillis();
         if (gesturesLocked) {
            handled = true;
         } else {
            int dx = (int)(end.getX() - start.getX());
            int dy = (int)(end.getY() - start.getY());
            if (Math.abs(dx) > Math.abs(dy)) {
               if (Math.abs(dx) > 100 && Math.abs(velocityX) > Math.abs(velocityY)) {
                  // A rightward fling pans PTZ left (4) or steps to the previous channel; a
                  // leftward one pans right (5) or steps to the next. The new channel's audio is
                  // requested when audio is on.
                  if (velocityX > 0.0F) {
                     if (ptzMode == 1) {
                        showStatusMessage(context.getString(R.string.str_dvrliveview_ptz_move_left));
                        sendPtzCommand(4, ptzSpeedFor(Math.abs(velocityX)));
                     } else {
                        int channel = stepChannel(-1);
                        if (audioEnabled == 1) {
                           new StartAudioTask().execute(new Integer[]{Integer.valueOf(channel)});
                        }
                     }
                  } else if (ptzMode == 1) {
                     showStatusMessage(context.getString(R.string.str_dvrliveview_ptz_move_right));
                     sendPtzCommand(5, ptzSpeedFor(Math.abs(velocityX)));
                  } else {
                     int channel = stepChannel(0);
                     if (audioEnabled == 1) {
                        new StartAudioTask().execute(new Integer[]{Integer.valueOf(channel)});
                     }
                  }

                  handled = true;
               }
            } else if (Math.abs(dy) > 100 && Math.abs(velocityY) > Math.abs(velocityX)) {
               // Downward flings send PTZ up (2) or step to the previous channel; upward ones PTZ
               // down (3) or the next channel.
               if (velocityY > 0.0F) {
                  if (ptzMode == 1) {
                     showStatusMessage(context.getString(R.string.str_dvrliveview_ptz_move_up));
                     sendPtzCommand(2, ptzSpeedFor(Math.abs(velocityY)));
                  } else {
                     int channel = stepChannel(-1);
                     if (audioEnabled == 1) {
                        new StartAudioTask().execute(new Integer[]{Integer.valueOf(channel)});
                     }
                  }
               } else if (ptzMode == 1) {
                  showStatusMessage(context.getString(R.string.str_dvrliveview_ptz_move_down));
                  sendPtzCommand(3, ptzSpeedFor(Math.abs(velocityY)));
               } else {
                  int channel = stepChannel(0);
                  if (audioEnabled == 1) {
                     new StartAudioTask().execute(new Integer[]{Integer.valueOf(channel)});
                  }
               }

               handled = true;
            }
         }
      }

      return handled;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      lastTouchTime = System.currentTimeMillis();
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public void onLongPress(MotionEvent event) {
      lastTouchTime = System.currentTimeMillis();
   }

   @Override
   public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
      lastTouchTime = System.currentTimeMillis();
      return false;
   }

   @Override
   public void onShowPress(MotionEvent event) {
      lastTouchTime = System.currentTimeMillis();
   }

   @Override
   public boolean onSingleTapUp(MotionEvent event) {
      lastTouchTime = System.currentTimeMillis();
      return false;
   }

   /**
    * Always returns true so the view keeps receiving the rest of each gesture.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      lastTouchTime = System.currentTimeMillis();
      // local pan and pinch zoom of the focused channel
      if (touchZoomEnabled == 1 && ptzMode != 1) {
         switch (event.getAction() & MotionEvent.ACTION_MASK) {
         case MotionEvent.ACTION_DOWN:
            recordTouchDown(event);
            savedMatrix.set(displayMatrix);
            touchState = 0;
            break;
         case MotionEvent.ACTION_UP:
            touchState = 3;
            break;
         case MotionEvent.ACTION_MOVE:
            // A drag must move 5 px from the touch point before it pans.
            if (touchState == 0) {
               if (!(pointDistance(touchDownPoint.x, touchDownPoint.y,
                     event.getRawX(), event.getRawY()) >= 5.0F)) {
                  break;
               }

               touchState = 1;
            }

            if (touchState == 1) {
               // Each move starts again from the matrix saved at touch down and applies the total
               // offset, so rounding does not add up.
               displayMatrix.set(savedMatrix);
               displayMatrix.postTranslate(event.getRawX() - touchDownPoint.x,
                     event.getRawY() - touchDownPoint.y);
               break;
            }

            if (touchState == 2) {
               float distance = pointDistance(event.getX(0), event.getY(0),
                     event.getX(1), event.getY(1));
               if (distance >= 10.0F) {
                  displayMatrix.set(savedMatrix);
                  // Scale is relative to the finger distance at the second touch: 200 px then 300
                  // px gives 1.5 around the pinch centre. Distances under 10 px are ignored.
                  zoomScale = distance / startDistance;
                  displayMatrix.postScale(zoomScale, zoomScale, pinchCenter.x, pinchCenter.y);
                  zoomed = 1;
                  fitToView = 0;
               }
            }
            break;
         case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger closer than 10 px ends the gesture.
            startDistance = pinchDistance(event);
            if (startDistance < 10.0F) {
               touchState = 3;
               break;
            }

            touchState = 2;
            computePinchCenter(event);
            savedMatrix.set(displayMatrix);
            break;
         case MotionEvent.ACTION_POINTER_UP:
            touchState = 3;
            break;
         default:
            break;
         }
      }

      // pinch gestures drive the camera's PTZ zoom
      if (touchZoomEnabled == 1 && ptzMode == 1) {
         zoomed = 0;
         switch (event.getAction() & MotionEvent.ACTION_MASK) {
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_POINTER_UP:
            touchState = 3;
            break;
         case MotionEvent.ACTION_MOVE:
            if (touchState == 2) {
               // Each 20 px change in finger distance sends one PTZ zoom step, in (14) or out
               // (15), and resets the reference, so a long pinch sends several steps.
               currentDistance = pinchDistance(event);
               if (currentDistance - startDistance > 20.0F) {
                  startDistance = currentDistance;
                  showStatusMessage(context.getString(R.string.str_dvrliveview_ptz_zoom_in));
                  lastPtzTime = System.currentTimeMillis();
                  sendPtzCommand(14, 1);
                  break;
               }

               if (startDistance - currentDistance > 20.0F) {
                  startDistance = currentDistance;
                  showStatusMessage(context.getString(R.string.str_dvrliveview_ptz_zoom_out));
                  lastPtzTime = System.currentTimeMillis();
                  sendPtzCommand(15, 1);
               }
            }
            break;
         case MotionEvent.ACTION_POINTER_DOWN:
            touchState = 2;
            currentDistance = pinchDistance(event);
            startDistance = pinchDistance(event);
            break;
         default:
            break;
         }
      }

      return true;
   }

   void refreshCurrentView() {
      if (playbackState > 0) {
         requestPlayback();
      } else {
         restartLive();
      }

   }

   /**
    * Runs on the serial executor; a failed send still sends message 7.
    */
   public void fetchPlaybackInfo() {
      PlaybackInfoTask task = new PlaybackInfoTask();
      task.execute(new Integer[0]);
   }

   /**
    * The date source is a one-shot seekDate first, then the last shown playbackDate, then
    * playbackFirst.
    */
   void requestPlayback() {
      try {
         Date date;
         if (seekDate == null) {
            date = playbackDate;
         } else {
            date = seekDate;
         }

         seekDate = null;
         if (date == null) {
            date = playbackFirst;
         }

         if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
            String dateText = format.format(date);
            String timeText = timeFormat.format(date);
            computeChannelMask();
            // A paused transport is resumed first so the request does not carry pause mode.
            if (displayMode == 2) {
               resumePlayback();
            }

            // requestCount makes the next render pass drop the old stream's frames; fetchPhase
            // starts at the high mark, so pollFrameQueue next acts when the queue reaches it.
            ++requestCount;
            int streamMode = computeStreamMode();
            // Date and time go as decimal integers from the yyyyMMdd and HHmmss texts.
            netClient.requestPlayback(2, Integer.parseInt(dateText, 10), 
                  Integer.parseInt(timeText, 10), channelMask, displayMode,
                  modeParam, streamMode, focusedChannel);
            fetchPhase = queueHighWater;
            stopAudioAsync();
         } else {
            showStatusMessage(context.getString(R.string.str_dvrliveview_playback_start_error));
         }
      } catch (Exception e) {
         System.out.println("[NETSVC ETRACE] REQ PB:" + e);
         e.printStackTrace();
      }

   }

   /**
    * Render loop on its own thread until surfaceDestroyed clears running. Each pass locks the
    * canvas, renders one step under the holder lock, posts the canvas and sleeps for the returned
    * delay.
    */
   @Override
   public void run() {
      lastPollTime = lastTouchTime = System.currentTimeMillis();
      while (running) {
         Canvas canvas = null;

         SurfaceHolder holder = getHolder();
         try {  
            try {
               canvas = holder.lockCanvas(null);

               long delay = 200L;
               synchronized (holder) {
                  delay = renderNext(canvas);
               }

               // A negative delay falls back to 33 ms with an empty queue, 10 ms with frames, or
               // 200 ms without a queue.
               if (delay >= 0L) {
                  Thread.sleep(delay);
               } else {
                  if (frameQueue == null) {
                     Thread.sleep(200L);
                  } else {
                     if (frameQueue.isEmpty()) {
                        Thread.sleep(33L);
                     } else {
                        Thread.sleep(10L);
                     }
                  }
               }

               pollFrameQueue();
            }
            catch (Exception e) {
               System.out.println("exception in run :" + e);
               e.printStackTrace();
            }
         } finally {
            // Posting in finally keeps the surface from staying locked after an exception.
            if (canvas != null) {
               holder.unlockCanvasAndPost(canvas);
            }

         }

         // A keep-alive goes out every 5 s, except at the first check.
         if (System.currentTimeMillis() - lastStatusTime > 5000L) {
            if (lastStatusTime != 0L) {
               sendKeepAlive();
            }

            lastStatusTime = System.currentTimeMillis();
         }

         if (System.currentTimeMillis() - lastTouchTime > 5000L) {
            lastTouchTime = System.currentTimeMillis();
         }

         // One UI notice per pass after a frame was copied into a bitmap.
         if (pendingRedraw == 1) {
            pendingRedraw = 0;
            sendEmptyMessageCode(4);
         }
      }

   }

   /**
    * Example: a 3x3 page at pageBase 9 covers channels 9 to 15 and 0 to 1, giving 0xFE03; single
    * view on channel 3 gives 0x0008.
    */
   void computeChannelMask() {
      if (focusedChannel >= 0) {
         channelMask = 1 << focusedChannel;
      } else {
         int base;
         int count;
         if (currentLayout == 1) {
            base = pageBase;
            count = 4;
         } else if (currentLayout == 2) {
            base = pageBase;
            count = 9;
         } else {
            base = 0;
            count = 16;
         }

         int mask = 0;

         for (int i = 0; i < count; ++i) {
            if (base >= 16) {
               base = 0;
            }

            mask |= 1 << base;
            ++base;
         }

         channelMask = mask;
      }

   }

   /**
    * viewRect drives the tile geometry, the tap mapping and the overlay positions.
    */
   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      viewRect.top = 0;
      viewRect.left = 0;
      viewRect.right = width;
      viewRect.bottom = height;
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
      if (netClient == null) {
         // surfaceDestroyed released these; a surface that comes back renders with new ones.
         netClient = new NetService(this, context);
         frameQueue = new Vector<Packet>(150);
         audioQueue = new Vector<Packet>(20);
      }

      // Each new surface starts a new render thread and sends message 0.
      running = true;
      renderThread = new Thread(this);
      renderThread.start();
      pendingRedraw = 0;
      sendEmptyMessageCode(0);
   }

   /**
    * Clearing running ends the render loop. The listener is detached before the stream is stopped
    * and the link closed; after joining the thread the queues and client are dropped, the decoder
    * is cleaned and message 3 is sent.
    */
   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      running = false;

      try {
         if (netClient != null) {
            netClient.listener = null;
            stopStream();
            ++reloadCount;
            sendKeepAlive();
            netClient.disconnect();
         }

         renderThread.join();
         renderThread.stop();
      }
      catch (Exception e) {
         System.out.println("surfaceDestroyed:" + e);
         e.printStackTrace();
      }

      frameQueue.removeAllElements();
      netClient = null;
      frameQueue = null;
      if (audioRunning) {
         audioRunning = false;
      }

      audioQueue.removeAllElements();
      audioQueue = null;
      Decoder.clean();
      sendEmptyMessageCode(3);
   }

   int isMultiView() {
      return focusedChannel < 0 ? 1 : 0;
   }

   /**
    * Pausing stops live and bumps reloadCount so queued frames are dropped; resuming requests the
    * stream again. Returns the new state.
    */
   int togglePause() {
      if (paused == 1) {
         requestStream(0);
         paused = 0;
      } else {
         stopLiveStream();
         ++reloadCount;
         paused = 1;
      }

      return paused;
   }

   /**
    * In multi-view 50 is returned without asking the decoder.
    */
   int getBrightness() {
      return focusedChannel >= 0 ? Decoder.setBrightness(
            focusedChannel, 0, 1) : 50;
   }

   int getContrast() {
      return focusedChannel >= 0 ? Decoder.setContrast(focusedChannel, 0, 1) : 50;
   }

   void sendPtzStop() {
      sendPtzCommand(1, 0);
   }

   /**
    * Allows one PTZ gesture per second: an allowed call stamps the time, and a call within 1 s of
    * it is refused.
    */
   public boolean isPtzAllowed() {
      boolean result;
      if (System.currentTimeMillis() - lastPtzTime < 1000L) {
         result = false;
      } else if (lastPtzTime != 0L) {
         result = true;
         lastPtzTime = System.currentTimeMillis();
      } else {
         result = true;
         lastPtzTime = System.currentTimeMillis();
      }

      return result;
   }

   /**
    * Each task wraps one NetService request so it runs off the calling thread; errors are only
    * logged. execute is given an Integer[], which arrives as params unchanged, so the cast holds.
    */
   private class StartAudioTask extends AsyncTask {
      private StartAudioTask(){}

      protected Integer requestStartAudio(Integer... channel) {
         try {
            netClient.requestStartAudio(channel[0].intValue());
         }
         catch (IOException ex) {
            System.out.println("[NETSVC ETRACE] START AU:" + ex);
            ex.printStackTrace();
         }

         return Integer.valueOf(0);
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.requestStartAudio((Integer[]) params);
      }
   }

   private class StopAudioTask extends AsyncTask {
      private StopAudioTask(){}

      protected Integer requestStopAudio(Integer... params) {
         try {
            netClient.requestStopAudio();
         }
         catch (IOException ex) {
            System.out.println("[NETSVC ETRACE] STOP AU:" + ex);
            ex.printStackTrace();
         }

         return Integer.valueOf(0);
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.requestStopAudio((Integer[]) params);
      }
   }

   /**
    * Plays playback audio by polling audioQueue until audioRunning is cleared, filling blocks of
    * audioBufferA or audioBufferB and writing each full set to the AudioTrack.
    */
   private class PlaybackAudioTask extends AsyncTask {
      /**
       * Blocks filled in the current set.
       */
      int blockIndex = 0;

      AudioTrack audioTrack;

      private PlaybackAudioTask(){}

      protected Void playPlaybackAudio(Void... params) {
         // 8 kHz mono AudioTrack, 16-bit when the client's audio mode is 4 and 8-bit otherwise,
         // with the smallest buffer the platform reports.
         int encoding = AudioFormat.ENCODING_PCM_8BIT;
         if (netClient.getAudioMode() == 4) {
            encoding = AudioFormat.ENCODING_PCM_16BIT;
         }

         int minBuffer = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
               encoding);
         audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
               AudioFormat.CHANNEL_OUT_MONO,
               encoding, minBuffer,
               AudioTrack.MODE_STREAM);
         audioTrack.play();

         // The loop keeps polling with an empty queue; it ends only when audioRunning is cleared,
         // then stops and releases the track.
         while (audioRunning) {
            if (audioTrack != null) {
               if (!audioQueue.isEmpty()) {
                  if (paused == 0) {
                     Packet audio = audioQueue.remove(0);
                     if (playbackAudioOn == 1 && focusedChannel >= 0) {
                        // Only packets of type 32848 are played. The size must also fit within the
                        // received data.
                        if (audio.type == 32848 && audio.size >= 0
                              && audio.size <= audio.data.size()) {
                           byte[] samples = audio.data.toByteArray();
                           audio.data.reset();
                           audio.data = null;
                           // Packets over 1024 bytes: on model low nibble 11, 1024 bytes from
                           // offset 24, written every 8 blocks; otherwise 2048 bytes from offset
                           // 28, written every 4 blocks. Both sets are 8192 bytes.
                           if (audio.size > 1024) {
                              // Adding 128 flips each byte's sign bit, giving the unsigned form
                              // 8-bit PCM uses.
                              if ((deviceModel & 15) == 11) {
                                 for (int i = 0; i < audio.size; ++i) {
                                    samples[i] = (byte)(samples[i] + 128);
                                 }

                                 if (canCopy(samples, 24, audioBufferA, blockIndex * 1024, 1024)) {
                                    System.arraycopy(samples, 24, audioBufferA, blockIndex * 1024, 1024);
                                    ++blockIndex;
                                    if (blockIndex == audioBlockCount / 2) {
                                       audioTrack.write(audioBufferA, 0, (audioBlockCount / 2) * 1024);
                                       blockIndex = 0;
                                    }
                                 }
                              } else {
                                 if (canCopy(samples, 28, audioBufferA, blockIndex * 2048, 2048)) {
                                    System.arraycopy(samples, 28, audioBufferA, blockIndex * 2048, 2048);
                                    ++blockIndex;
                                    if (blockIndex == (audioBlockCount / 2) / 2) {
                                       audioTrack.write(audioBufferA, 0, (audioBlockCount / 2 / 2) * 2048);
                                       blockIndex = 0;
                                    }
                                 }
                              }
                           } else if (((deviceModel & 15) == 13 || (deviceModel & 15) == 14)
                                 || (deviceModel == 255 && deviceRevision == 16)
                                 || (deviceModel == 255 && deviceRevision == 17)
                                 || isSpecialModel == 1) {
                              // These devices take the last 640 bytes of the packet; 16 blocks
                              // make a 10240-byte write.
                              if (canCopy(samples, audio.size - 640, audioBufferB, blockIndex * 640, 640)) {
                                 System.arraycopy(samples, audio.size - 640, audioBufferB, blockIndex * 640, 640);
                                 ++blockIndex;
                                 if (blockIndex == audioBlockCount) {
                                    audioTrack.write(audioBufferB, 0, audioBlockCount * 640);
                                    blockIndex = 0;
                                 }
                              }
                           } else {
                              for (int i = 0; i < audio.size; ++i) {
                                 samples[i] = (byte)(samples[i] + 128);
                              }

                              // Other devices take 512 bytes from offset 16 in a 528-byte packet
                              // or 24 otherwise; 16 blocks make an 8192-byte write.
                              int offset = audio.size == 528 ? 16 : 24;
                              if (canCopy(samples, offset, audioBufferA, blockIndex * 512, 512)) {
                                 System.arraycopy(samples, offset, audioBufferA, blockIndex * 512, 512);
                                 ++blockIndex;
                                 if (blockIndex == audioBlockCount) {
                                    audioTrack.write(audioBufferA, 0, audioBlockCount * 512);
                                    blockIndex = 0;
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         audioTrack.stop();
         audioTrack.release();
         audioTrack = null;
         return null;
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.playPlaybackAudio((Void[]) params);
      }
   }

   /**
    * Same block scheme as PlaybackAudioTask, for live audio of the focused channel.
    */
   private class LiveAudioTask extends AsyncTask {
      int blockIndex = 0;
      AudioTrack audioTrack;

      private LiveAudioTask(){}

      protected Void playLiveAudio(Void... params) {
         // Audio queued before the start is dropped, so the loop begins with fresh packets.
         if (!audioQueue.isEmpty()) {
            audioQueue.removeAllElements();
         }

         int encoding = AudioFormat.ENCODING_PCM_8BIT;
         if (netClient.getAudioMode() == 4) {
            encoding = AudioFormat.ENCODING_PCM_16BIT;
         }

         int minBuffer = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
               encoding);
         audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
               AudioFormat.CHANNEL_OUT_MONO,
               encoding, minBuffer,
               AudioTrack.MODE_STREAM);
         audioTrack.play();

         while (audioRunning) {
            if (audioTrack != null) {
               if (!audioQueue.isEmpty()) {
                  if (paused == 0) {
                     Packet audio = audioQueue.remove(0);
                     if (audioEnabled == 1 && focusedChannel >= 0) {
                        // Only type 208 packets from the slot mapped to the focused channel are
                        // played.
                        if (audio.type == 208) {
                           if (audio.chid == netClient.getSlotId(focusedChannel)
                                 && audio.size >= 0 && audio.size <= audio.data.size()) {
                              byte[] samples = audio.data.toByteArray();
                              audio.data.reset();
                              audio.data = null;
                              if (audio.size > 1024) {
                                 if ((deviceModel & 15) == 11) {
                                    for (int i = 0; i < audio.size; ++i) {
                                       samples[i] = (byte)(samples[i] + 128);
                                    }

                                    if (canCopy(samples, 24, audioBufferA, blockIndex * 1024, 1024)) {
                                       System.arraycopy(samples, 24, audioBufferA, blockIndex * 1024, 1024);
                                       ++blockIndex;
                                       if (blockIndex == audioBlockCount / 2) {
                                          audioTrack.write(audioBufferA, 0, (audioBlockCount / 2) * 1024);
                                          blockIndex = 0;
                                       }
                                    }
                                 } else {
                                    if (canCopy(samples, 28, audioBufferA, blockIndex * 2048, 2048)) {
                                       System.arraycopy(samples, 28, audioBufferA, blockIndex * 2048, 2048);
                                       ++blockIndex;
                                       if (blockIndex == (audioBlockCount / 2) / 2) {
                                          audioTrack.write(audioBufferA, 0, (audioBlockCount / 2 / 2) * 2048);
                                          blockIndex = 0;
                                       }
                                    }
                                 }
                              } else if (((deviceModel & 15) == 13 || (deviceModel & 15) == 14)
                                    || (deviceModel == 255 && deviceRevision == 16)
                                    || (deviceModel == 255 && deviceRevision == 17)
                                    || isSpecialModel == 1) {
                                 if (canCopy(samples, audio.size - 640, audioBufferB, blockIndex * 640, 640)) {
                                    System.arraycopy(samples, audio.size - 640, audioBufferB, blockIndex * 640, 640);
                                    ++blockIndex;
                                    if (blockIndex == audioBlockCount) {
                                       audioTrack.write(audioBufferB, 0, audioBlockCount * 640);
                                       blockIndex = 0;
                                    }
                                 }
                              } else {
                                 for (int i = 0; i < audio.size; ++i) {
                                    samples[i] = (byte)(samples[i] + 128);
                                 }

                                 int offset = 24;
                                 // 532-byte packets are byte-swapped per 4-byte word before 512
                                 // bytes are taken from offset 16.
                                 if (audio.size == 532) {
                                    LiveView.swapWordBytes(samples, audio.size);
                                    offset = 16;
                                 }

                                 if (canCopy(samples, offset, audioBufferA, blockIndex * 512, 512)) {
                                    System.arraycopy(samples, offset, audioBufferA, blockIndex * 512, 512);
                                    ++blockIndex;
                                    if (blockIndex == audioBlockCount) {
                                       audioTrack.write(audioBufferA, 0, audioBlockCount * 512);
                                       blockIndex = 0;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         audioTrack.stop();
         audioTrack.release();
         audioTrack = null;
         return null;
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.playLiveAudio((Void[]) params);
      }

   }

   /**
    * Both PTZ tasks read focusedChannel when they run on the background thread, not when they were
    * queued.
    */
   private class PtzExtraTask extends AsyncTask {
      private PtzExtraTask(){}

      protected Integer sendPtzExtraCommand(Integer ... cmd) {
         try {
            netClient.sendPtzControl(focusedChannel, cmd[0].intValue(),
                  cmd[1].intValue(), cmd[2].intValue());
         }
         catch (IOException ex) {
            System.out.println("[NETSVC ETRACE] CTRL PTZ2:" + ex);
            ex.printStackTrace();
         }

         return 0;
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.sendPtzExtraCommand((Integer[]) params);
      }
   }

   private class PtzTask extends AsyncTask {
      private PtzTask(){}

      protected Integer sendPtzMove(Integer ... cmd) {
         try {
            netClient.sendPtzControl(focusedChannel, cmd[0].intValue(), cmd[1].intValue());
         }
         catch (IOException ex) {
            System.out.println("[NETSVC ETRACE] CTRL PTZ:" + ex);
            ex.printStackTrace();
         }

         return 0;
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.sendPtzMove((Integer[]) params);
      }
   }

   private class PlaybackInfoTask extends AsyncTask {
      private PlaybackInfoTask(){}

      protected Integer requestPlaybackInfo(Integer ... params) {
         try {
            netClient.requestPlaybackInfo();
         }
         catch (IOException ex) {
            System.out.println("[NETSVC ETRACE] PB INFO:" + ex);
            ex.printStackTrace();
            // The UI still gets message 7 when the request fails, the same code a successful reply
            // sends.
            sendEmptyMessageCode(7);
         }

         return 0;
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.requestPlaybackInfo((Integer[]) params);
      }
   }

   /**
    * Callers call requestStopPlayback directly instead of execute, so the stop is sent on the
    * calling thread.
    */
   private class StopPlaybackTask extends AsyncTask {
      private StopPlaybackTask(){}

      protected Integer requestStopPlayback(Integer ... params) {
         try {
            netClient.requestStopPlayback();
         }
         catch (IOException ex) {
            System.out.println("[NETSVC ETRACE] STOP PB:" + ex);
            ex.printStackTrace();
         }

         return 0;
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.requestStopPlayback((Integer[]) params);
      }
   }
}
