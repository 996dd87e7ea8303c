package kr.co.quavora.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import dvr.StandInDvr;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/** Opens DvrLiveView from DvrClient's row for a host at the stand-in DVR, and tears it down. */
abstract class LiveHarness {
    StandInDvr dvr;
    DvrLiveView live;
    LiveView view;
    ShadowCanvasSurfaceView surface;
    private boolean surfaceUp;

    StandInDvr startDvr(String user, String password, int model, int channels, int flags, boolean answer135,
                        int playbackStatus) throws IOException {
        dvr = new StandInDvr(0, user, password, model, channels, flags, answer135, playbackStatus,
                new File("stubs/dvr"));
        dvr.start();
        return dvr;
    }

    StandInDvr startDvr() throws IOException {
        return startDvr("remote", "1111", 22, 4, StandInDvr.PLAYBACK | StandInDvr.AUDIO | StandInDvr.DUAL_STREAM,
                false, 0);
    }

    /** Adds the host in the table, taps its row and opens the live view with its surface. */
    DvrLiveView open(int port, String password) {
        DvrClient client = Robolectric.buildActivity(DvrClient.class).setup().get();
        client.database.execSQL("insert into dvr(name,address,port,id,pass)values(?,?,?,?,?)",
                new Object[]{"Stand-in", "127.0.0.1", port, "remote", password});
        client = Robolectric.buildActivity(DvrClient.class).setup().get();
        RecyclerView list = client.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(client).getNextStartedActivityForResult().intent;

        live = Robolectric.buildActivity(DvrLiveView.class, intent).setup().get();
        view = live.findViewById(R.id.live_view);
        surface = Shadow.extract(view);
        surface.create();
        surfaceUp = true;
        return live;
    }

    /** Opens the live view and waits until live frames of the stand-in are decoded. */
    DvrLiveView openLive() throws IOException {
        if (dvr == null)
            startDvr();
        open(dvr.port, "1111");
        waitFor(() -> view.frameBitmaps != null && view.frameBitmaps[0] != null && !dialogShown());
        return live;
    }

    boolean dialogShown() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing();
    }

    /** Runs the main looper until the condition holds, while the network and render threads work. */
    static void waitFor(BooleanSupplier condition) {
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
        fail("timed out; last message: " + ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the stand-in has logged a line that starts with the given text, and returns it. */
    String logged(String start) {
        String[] line = new String[1];
        waitFor(() -> {
            synchronized (dvr.log) {
                for (String l : dvr.log)
                    if (l.startsWith(start))
                        line[0] = l;
            }
            return line[0] != null;
        });
        return line[0];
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
        if (dvr != null)
            dvr.close();
    }
}
