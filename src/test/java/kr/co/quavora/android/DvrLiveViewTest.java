/*
 * Checks each job of the live screen against a DVR server and decoder provided through
 * LiveHarness, watching that server's log lines, the decoded bitmaps, the drawn screen and toasts.
 * Each test first connects with openLive. Failure cases end the session with tearDown before
 * starting another one. Picture checks rely on colour variety, alpha or mean brightness, not exact
 * pixels.
 */
package kr.co.quavora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import dvr.StandInDvr;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The live view's jobs against the stand-in DVR and decoder. */
@RunWith(RobolectricTestRunner.class)
public class DvrLiveViewTest extends LiveHarness {

    /**
     * The features the usual DVR advertises. Tests that pass their own model or flags start from
     * this value, for example adding PRIVATE_ZONE.
     */
    private static final int DEFAULT_FLAGS = StandInDvr.PLAYBACK | StandInDvr.AUDIO | StandInDvr.DUAL_STREAM;

    /**
     * Samples every fourth pixel in both directions. A solid fill gives 1, while a decoded picture
     * gives many, so tests treat more than 20 as a real image.
     */
    private static int distinctColors(Bitmap bitmap) {
        Set<Integer> colors = new HashSet<>();
        for (int y = 0; y < bitmap.getHeight(); y += 4)
            for (int x = 0; x < bitmap.getWidth(); x += 4)
                colors.add(bitmap.getPixel(x, y));
        return colors.size();
    }

    /**
     * Averages R, G and B over every second pixel. For 176 x 144 that is 88 x 72 = 6336 samples
     * times 3 channels, giving a result from 0 to 255.
     */
    private static int meanLevel(Bitmap bitmap) {
        long sum = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2)
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int c = bitmap.getPixel(x, y);
                // Shifts the red, green and blue bytes out of the ARGB int. Alpha is left out.
                sum += ((c >> 16) & 255) + ((c >> 8) & 255) + (c & 255);
            }
        return (int) (sum / (3L * (bitmap.getHeight() / 2) * (bitmap.getWidth() / 2)));
    }

    /**
     * Waits for the screen to finish, then checks the text of the last toast shown.
     */
    private void waitForFinish(String message) {
        waitFor(() -> live.isFinishing());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectLogsInWalksTheHandshakeAndDecodesLiveVideoIn16Tiles() throws Exception {
        openLive();
        logged("LOGIN user=remote accepted");
        logged("CAMERA NAMES");
        logged("SLOT IDS");
        logged("PTZ INFO channel=4");
        // logged returns the full logged line, so the whole START LIVE request can be compared
        // exactly.
        assertEquals("START LIVE request=135 mask=0xffff rate=1 stream=1", logged("START LIVE"));
        assertEquals("CAM 1", view.channelNames.get("0"));
        assertFalse(dialogShown());

        waitFor(() -> view.frameBitmaps[3] != null);
        // Each decoded channel picture is 176 x 144.
        assertEquals(176, view.frameBitmaps[0].getWidth());
        assertEquals(144, view.frameBitmaps[0].getHeight());
        assertTrue(distinctColors(view.frameBitmaps[0]) > 20);
        // 16 tiles of 160 x 120: channel 1's tile shows the picture, channel 6 has none.
        waitFor(() -> distinctColors(Bitmap.createBitmap(surface.screen, 160, 0, 160, 120)) > 20);
        // Exactly one colour means the tile was only filled, with no picture drawn into it.
        assertEquals(1, distinctColors(Bitmap.createBitmap(surface.screen, 160, 120, 160, 120)));

        // The DVR answers the keep-alive, sent every 5 s, with a header-only alive packet.
        logged("KEEP ALIVE");
        // Frames dated at least a second after the keep-alive show that video keeps coming after
        // it.
        long alive = System.currentTimeMillis();
        waitFor(() -> view.currentFrameDate.getTime() >= alive + 1000);
    }

    @Test
    public void wrongPasswordUnsupportedModelDroppedConnectionAndRefusedPortEndTheScreen() throws Exception {
        startDvr();
        open(dvr.port, "bad");
        waitForFinish("Connection closed: Authentication failed");
        logged("LOGIN user=remote refused");
        tearDown();

        // Model 99 is refused, so the screen ends with the unsupported-model toast.
        startDvr("remote", "1111", 99, 4, DEFAULT_FLAGS, false, 0);
        open(dvr.port, "1111");
        waitForFinish("This DVR model is not supported.");
        tearDown();

        startDvr();
        openLive();
        dvr.close();
        waitForFinish("Connection closed for an unknown reason.");
        tearDown();

        int port;
        // The port is taken from a socket that is closed when the try block ends, so nothing is
        // listening on it and the connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // No server exists for this case.
        dvr = null;
        open(port, "1111");
        waitFor(() -> live.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection closed: Connection refused"));
    }

    @Test
    public void olderModelIsAskedAgainWith3AfterItAnswers135AndDecodesMpeg4() throws Exception {
        startDvr("remote", "1111", 16, 4, DEFAULT_FLAGS, true, 0);
        openLive();
        logged("START LIVE request=3 mask=0xffff rate=1");
        // A value of 0 means the frames went through the non-H.264 decode path.
        assertEquals(0, view.useH264);
        assertEquals(176, view.frameBitmaps[0].getWidth());
        assertTrue(distinctColors(view.frameBitmaps[0]) > 20);
    }

    @Test
    public void privateZonesAreFetchedAndBlankTheirPartOfEachPicture() throws Exception {
        startDvr("remote", "1111", 22, 4, DEFAULT_FLAGS | StandInDvr.PRIVATE_ZONE, false, 0);
        openLive();
        logged("PRIVATE ZONE channel=4");
        // Zone 2..6 x 2..5 of a 16 x 12 grid over 176 x 144: x 22..66, y 24..60 left clear.
        waitFor(() -> view.frameBitmaps[0].getPixel(50, 40) >>> 24 == 0);
        assertEquals(0, view.frameBitmaps[0].getPixel(23, 59) >>> 24);
        // x 70 lies past 66 and y 62 lies past 60, so these pixels stay opaque.
        assertEquals(255, view.frameBitmaps[0].getPixel(70, 40) >>> 24);
        assertEquals(255, view.frameBitmaps[0].getPixel(50, 62) >>> 24);
    }

    @Test
    public void splitCyclesTheTilesDoubleTapFocusesAndFlingSteps() throws Exception {
        openLive();
        View split = live.findViewById(R.id.btnSplit);
        split.performClick();
        // Each press shrinks the layout: 0x1ff is 9 channels, 0xf is 4. A fling to the left then
        // moves to the next group of four, 0xf0.
        logged("START LIVE request=135 mask=0x1ff rate=2");
        split.performClick();
        logged("START LIVE request=135 mask=0xf rate=7");
        fling(-300, 0);
        logged("START LIVE request=135 mask=0xf0 rate=7");
        split.performClick();
        // Waits for a count of 2 because the first 0xffff request was the opening one.
        waitFor(() -> count("START LIVE request=135 mask=0xffff") == 2);

        // (240, 60) falls in the second tile of the 4 x 4 grid, x 160..320 and y 0..120. That is
        // channel index 1, so the mask is bit 1, 0x2.
        doubleTap(240, 60);
        logged("START LIVE request=135 mask=0x2 rate=15");
        assertEquals(1, view.focusedChannel);
        // A pan moves the picture by the finger's travel, wherever the view sits on the screen.
        waitFor(() -> view.fitToView == 1);
        float[] matrix = new float[9];
        LiveView.displayMatrix.getValues(matrix);
        float x = matrix[2], y = matrix[5];
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 320}}) {
            MotionEvent event = MotionEvent.obtain(t, t, step[0], step[1], 250, 0);
            // Shifts the reported location by -50 in y. Only the finger's travel from 300 to 320
            // may move the picture, giving +20 in x and none in y.
            event.offsetLocation(0, -50);
            view.onTouchEvent(event);
        }
        LiveView.displayMatrix.getValues(matrix);
        assertEquals(x + 20, matrix[2], 0.01);
        assertEquals(y, matrix[5], 0.01);
        fling(-300, 0);
        logged("START LIVE request=135 mask=0x4 rate=15");
        fling(0, 300);
        // The trailing space keeps "mask=0x2" from also matching masks such as 0x20.
        waitFor(() -> count("START LIVE request=135 mask=0x2 ") == 2);
        assertEquals(1, view.focusedChannel);

        doubleTap(320, 240);
        waitFor(() -> count("START LIVE request=135 mask=0xffff") == 3);
        // A second double tap goes back to all 16 tiles and clears the focus to -1.
        assertEquals(-1, view.focusedChannel);
    }

    @Test
    public void freezeStopsAndResumesAndHqReRequestsTheStream() throws Exception {
        openLive();
        View freeze = live.findViewById(R.id.btnFreeze);
        // Counting before the click means only the stop caused by this click is awaited.
        int stops = count("STOP LIVE");
        freeze.performClick();
        assertEquals("Freeze on", ShadowToast.getTextOfLatestToast());
        waitFor(() -> count("STOP LIVE") == stops + 1);
        assertEquals(1, view.paused);
        int starts = count("START LIVE");
        freeze.performClick();
        assertEquals("Freeze off", ShadowToast.getTextOfLatestToast());
        waitFor(() -> count("START LIVE") == starts + 1);

        focus(0);
        int focusedStarts = count("START LIVE");
        live.findViewById(R.id.btnHQMode).performClick();
        assertEquals("High quality stream on", ShadowToast.getTextOfLatestToast());
        waitFor(() -> count("START LIVE") == focusedStarts + 1);
        assertTrue(view.appliedHighQuality);
    }

    @Test
    public void colourSlidersReachTheDecoderAndComeBackWhenTheDialogOpensAgain() throws Exception {
        openLive();
        View color = live.findViewById(R.id.btnColor);
        color.performClick();
        // Colour changes need a single focused channel.
        assertEquals("Select one channel to change its color.", ShadowToast.getTextOfLatestToast());

        focus(2);
        color.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar brightness = dialog.findViewById(R.id.seek_brightness);
        SeekBar contrast = dialog.findViewById(R.id.seek_contrast);
        assertEquals(50, brightness.getProgress());
        int before = meanLevel(view.frameBitmaps[2]);
        brightness.setProgress(75);
        contrast.setProgress(40);
        assertEquals(50, Decoder.setBrightness(2, 0, 1));
        // Raising the brightness must lift channel 2's mean level by more than 40.
        waitFor(() -> meanLevel(view.frameBitmaps[2]) > before + 40);

        dialog.dismiss();
        color.performClick();
        // Reopening the dialog shows the values set before, 75 and 40.
        assertEquals(75, brightness.getProgress());
        assertEquals(40, contrast.getProgress());
        // Puts both sliders back to 50, the value they showed first.
        brightness.setProgress(50);
        contrast.setProgress(50);
    }

    @Test
    public void jpegSavesTheFocusedChannelsPicture() throws Exception {
        openLive();
        View jpeg = live.findViewById(R.id.btnJpegExport);
        jpeg.performClick();
        assertEquals("Select one channel to save a picture.", ShadowToast.getTextOfLatestToast());

        focus(1);
        jpeg.performClick();
        assertEquals("Picture saved in /sdcard/Dvr/", ShadowToast.getTextOfLatestToast());
        // The file name holds an eight-digit date, a six-digit time and the channel number 2 for
        // focused index 1.
        File[] shots = SHOTS.listFiles((dir, name) -> name.matches("ScreenShot_\\d{8}_\\d{6}_2\\.jpg"));
        assertEquals(1, shots.length);
        Bitmap saved = BitmapFactory.decodeFile(shots[0].getPath());
        assertEquals(176, saved.getWidth());
        assertTrue(distinctColors(saved) > 20);
    }

    @Test
    public void audioPlaysTheFocusedChannelsSlotAndStops() throws Exception {
        openLive();
        focus(1);
        View audio = live.findViewById(R.id.btnAudio);
        audio.performClick();
        assertEquals("Audio on", ShadowToast.getTextOfLatestToast());
        // Channel index 1 plays audio slot 17, and the next channel uses slot 18.
        logged("AUDIO START slot=17");
        // At least 8192 bytes must reach the audio output before the test goes on.
        waitFor(() -> audioWritten.get() >= 8192);
        // Stepping the channel while audio plays moves the audio to the new channel's slot.
        fling(-300, 0);
        logged("AUDIO START slot=18");
        assertTrue(view.audioRunning);
        audio.performClick();
        logged("AUDIO STOP");
        assertFalse(view.audioRunning);
    }

    @Test
    public void ptzModeSendsMovesWithTheirStopZoomsAndPresets() throws Exception {
        openLive();
        View mode = live.findViewById(R.id.btnMode);
        mode.performClick();
        assertEquals("Select one channel to use PTZ.", ShadowToast.getTextOfLatestToast());

        focus(3);
        mode.performClick();
        assertEquals("PTZ mode on", ShadowToast.getTextOfLatestToast());
        // PTZ mode is also saved as PTZMode = 1 in the "DvrClient" preferences.
        assertEquals(1, live.getSharedPreferences("DvrClient", Context.MODE_PRIVATE).getInt("PTZMode", 0));
        assertEquals(View.VISIBLE, live.findViewById(R.id.preset_panel).getVisibility());

        fling(-300, 0);
        // A move is followed by command 1 with value 0.
        logged("PTZ channel=3 command=5");
        logged("PTZ channel=3 command=1 value=0");
        Thread.sleep(1100);
        fling(0, 300);
        logged("PTZ channel=3 command=2");
        // Two such command 1 value 0 lines in total mean both moves got one.
        waitFor(() -> count("PTZ channel=3 command=1 value=0") == 2);

        pinch(160);
        // Pinching apart to 160 sends command 14, and pinching in to 40 sends command 15.
        logged("PTZ channel=3 command=14 value=1");
        pinch(40);
        logged("PTZ channel=3 command=15 value=1");

        live.findViewById(R.id.btnPreset).performClick();
        ListView presets = (ListView) live.presetPopup.getContentView();
        // List position 6 is preset 7, since presets are numbered from 1.
        View item = presets.getAdapter().getView(6, null, presets);
        presets.performItemClick(item, 6, 6);
        logged("PTZ channel=3 command=26 value=7");
        assertEquals("Go to preset 7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsAndHidesAndDoneLeavesAndDisconnects() throws Exception {
        openLive();
        View help = live.findViewById(R.id.imgHelp);
        live.findViewById(R.id.btnHelp).performClick();
        assertEquals(View.VISIBLE, help.getVisibility());
        live.findViewById(R.id.btnHelpExit).performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());

        live.findViewById(R.id.btnDone).performClick();
        assertTrue(live.isFinishing());
        // Done leaves with RESULT_CANCELED and closes the session, which the server then logs as
        // CLOSED.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(live).getResultCode());
        leave();
        logged("CLOSED");
    }

    @Test
    public void surfaceComingBackAndBackKeyOnTheFocusedViewLeaveCleanly() throws Exception {
        openLive();
        // The app goes to the background and returns: the session ends, and the screen's surface
        // goes away once more without errors.
        surface.destroy();
        // Losing the surface ends the session, and the DVR logs CLOSED.
        logged("CLOSED");
        surface.create();
        waitFor(() -> live.isFinishing());
        leave();
        tearDown();

        startDvr();
        openLive();
        // The view has to hold focus so that the back key events pass through it.
        assertTrue(view.requestFocusFromTouch());
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(live.isFinishing());
    }
}
