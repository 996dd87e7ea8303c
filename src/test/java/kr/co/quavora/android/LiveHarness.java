package kr.co.quavora.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import dvr.StandInDvr;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Opens DvrLiveView from DvrClient's row for a host at the stand-in DVR, and tears it down. */
abstract class LiveHarness {
    StandInDvr dvr;
    DvrLiveView live;
    LiveView view;
    ShadowCanvasSurfaceView surface;
    /**
     * True between surface.create and surface.destroy, so leave reports the surface gone once even
     * when a test calls it before tearDown does.
     */
    private boolean surfaceUp;
    /** Bytes the app has written to AudioTrack. */
    final AtomicInteger audioWritten = new AtomicInteger();
    /**
     * Kept in one field so that tearDown removes the same listener it added.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener =
            (AudioTrack track, byte[] data, AudioFormat format) -> audioWritten.addAndGet(data.length);
    /** Where the JPEG button saves the stand-in host's pictures. */
    static final File SHOTS = new File("/sdcard/Dvr/Stand-in");

    StandInDvr startDvr(String user, String password, int model, int channels, int flags, boolean answer135,
                        int playbackStatus) throws IOException {
        // Port 0 makes the server socket take a free port, read back as dvr.port. The clip is read
        // from stubs/dvr under the working directory, so the constructor throws IOException when
        // the tests run from elsewhere.
        dvr = new StandInDvr(0, user, password, model, channels, flags, answer135, playbackStatus,
                new File("stubs/dvr"));
        dvr.start();
        return dvr;
    }

    StandInDvr startDvr() throws IOException {
        // This is the login the tests pass to open: model 22 with 4 channels and playback, audio
        // and dual stream. With false, request 135 starts live video.
        return startDvr("remote", "1111", 22, 4, StandInDvr.PLAYBACK | StandInDvr.AUDIO | StandInDvr.DUAL_STREAM,
                false, 0);
    }

    /** Adds the host in the table, taps its row and opens the live view with its surface. */
    DvrLiveView open(int port, String password) {
        // This first activity is built only for its database. After the insert a second activity
        // is built, so its list is set up after the row exists.
        DvrClient client = Robolectric.buildActivity(DvrClient.class).setup().get();
        client.database.execSQL("insert into dvr(name,address,port,id,pass)values(?,?,?,?,?)",
                new Object[]{"Stand-in", "127.0.0.1", port, "remote", password});
        client = Robolectric.buildActivity(DvrClient.class).setup().get();
        RecyclerView list = client.findViewById(android.R.id.list);
        // A RecyclerView creates its row views only after measure and layout, so the list gets a
        // 320 by 470 pixel frame by hand before a child can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        // The inserted host is taken to be the last entry. Clicking its row starts DvrLiveView for
        // a result, and that intent is replayed to build the live activity.
        list.getChildAt(list.getAdapter().getItemCount() - 1).performClick();
        Intent intent = shadowOf(client).getNextStartedActivityForResult().intent;

        live = Robolectric.buildActivity(DvrLiveView.class, intent).setup().get();
        view = live.findViewById(R.id.live_view);
        surface = Shadow.extract(view);
        ShadowAudioTrack.addAudioDataListener(audioListener);
        // Reported as mounted so that code checking the external storage state can save pictures
        // and clips.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Calls surfaceCreated and then surfaceChanged at 640 by 480 on every callback the view
        // registered, as the window system would.
        surface.create();
        surfaceUp = true;
        return live;
    }

    /** Opens the live view and waits until live frames of the stand-in are decoded. */
    DvrLiveView openLive() throws IOException {
        if (dvr == null)
            startDvr();
        open(dvr.port, "1111");
        // Ready means channel 0 has a decoded bitmap and no dialog is showing. The null checks
        // cover the time before frameBitmaps is filled.
        waitFor(() -> view.frameBitmaps != null && view.frameBitmaps[0] != null && !dialogShown());
        return live;
    }

    boolean dialogShown() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing();
    }

    /** Runs the main looper until the condition holds, while the network and render threads work. */
    void waitFor(BooleanSupplier condition) {
        // Waits up to 20 seconds of real time. Each round advances the main looper's clock by 50
        // ms, which runs posted and delayed messages, then tests the condition, then sleeps 20 ms
        // so the network and render threads can progress. Even a condition that already holds
        // costs one idle.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure message carries the latest toast and, through toString, the whole DVR log.
        fail("timed out; last message: " + ShadowToast.getTextOfLatestToast() + "\n" + this);
    }

    @Override
    public String toString() {
        return dvr == null ? "" : String.join("\n", dvr.log);
    }

    /** Waits until the stand-in has logged a line that starts with the given text, and returns it. */
    String logged(String start) {
        String[] line = new String[1];
        waitFor(() -> {
            // Iterating a synchronized list needs its lock, since the DVR's threads add lines
            // meanwhile. The last match wins, so the newest line is returned, and a line logged
            // before the call also counts.
            synchronized (dvr.log) {
                for (String l : dvr.log)
                    if (l.startsWith(start))
                        line[0] = l;
            }
            return line[0] != null;
        });
        return line[0];
    }

    private static MotionEvent event(long down, long at, int action, float x, float y) {
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    void doubleTap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, x, y));
        view.dispatchTouchEvent(event(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(t + 150, t + 200, MotionEvent.ACTION_UP, x, y));
    }

    /** A quick swipe by (dx, dy) from the middle of the view. */
    void fling(float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Starts at the middle of the 640 by 480 surface. Four moves 10 ms apart each add a
        // quarter of the offset: fling(200, 0) passes x = 370, 420, 470 and 520 and lifts at 520.
        float x = 320, y = 240;
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
        for (int step = 1; step <= 4; step++)
            view.dispatchTouchEvent(event(t, t + 10 * step, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4));
        view.dispatchTouchEvent(event(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy));
    }

    private static MotionEvent twoFingers(long down, int action, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits spread/2 left of x = 320 and pointer 1 the same distance right, so a
            // spread of 100 gives 270 and 370.
            coords[i].x = 320 + (i == 0 ? -spread : spread) / 2;
            coords[i].y = 240;
        }
        return MotionEvent.obtain(down, down + 10, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers at 100 px apart move to the given distance. */
    void pinch(float to) {
        long t = SystemClock.uptimeMillis();
        // The first finger goes down at 270, where pointer 0 of a 100 px pair lies. Index 1 is
        // then shifted into the action for the second finger's down and up.
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 270, 240));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, to));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, to));
    }

    /** Double taps channel's tile in the 16-tile view and waits for its frames. */
    void focus(int channel) {
        // Tiles are 160 by 120 pixels, four to a row, and the tap hits a tile's centre, so channel
        // 5 gives (240, 180).
        doubleTap(160 * (channel % 4) + 80, 120 * (channel / 4) + 60);
        // The mask is 1 << channel in hex, e.g. 0x20 for channel 5. The trailing space keeps mask
        // 0x1 from matching 0x10.
        logged("START LIVE request=135 mask=0x" + Integer.toHexString(1 << channel) + " ");
        waitFor(() -> view.focusedChannel == channel && view.frameBitmaps[channel] != null);
    }

    int count(String start) {
        synchronized (dvr.log) {
            // Callers compare counts taken before and after an action to wait for a new request.
            return (int) dvr.log.stream().filter(l -> l.startsWith(start)).count();
        }
    }

    /** The window system's part when the screen goes away. */
    void leave() {
        if (surfaceUp) {
            surfaceUp = false;
            surface.destroy();
        }
    }

    @After
    public void tearDown() throws IOException {
        leave();
        ShadowAudioTrack.removeAudioDataListener(audioListener);
        // listFiles gives null when the folder is missing, which the loop allows. The folder can
        // only be deleted once it is empty, so its files go first.
        File[] shots = SHOTS.listFiles();
        for (int i = 0; shots != null && i < shots.length; i++)
            shots[i].delete();
        SHOTS.delete();
        if (dvr != null)
            dvr.close();
    }
}
