package kr.co.quavora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import dvr.StandInDvr;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The playback jobs, from the live view with a channel focused. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends LiveHarness {

    private View button(int id) {
        return live.findViewById(id);
    }

    /** Opens the live view, focuses channel 0 and opens the search panel. */
    private void search() throws Exception {
        openLive();
        focus(0);
        button(R.id.btnSearch).performClick();
        // The panel becomes visible only after the playback range has arrived.
        waitFor(() -> button(R.id.search_pannel).getVisibility() == View.VISIBLE);
    }

    /** Presses OK on the search panel and waits for the playback request. */
    private String play() {
        // The count is taken before the click so the wait needs a new request. logged then returns
        // the newest matching line, which is that request.
        int requests = count("PLAYBACK START");
        button(R.id.btnOkSearch).performClick();
        waitFor(() -> count("PLAYBACK START") == requests + 1);
        return logged("PLAYBACK START");
    }

    private String lastRequest() {
        synchronized (dvr.log) {
            // Walks back from the newest line. It needs at least one PLAYBACK START in the log,
            // since with none the loop reaches get(-1), which throws.
            for (int i = dvr.log.size() - 1; ; i--)
                if (dvr.log.get(i).startsWith("PLAYBACK START"))
                    return dvr.log.get(i);
        }
    }

    @Test
    public void searchLoadsTheRecordedRangeIntoThePanel() throws Exception {
        openLive();
        focus(0);
        // Right after the click a dialog shows while the range loads. OK pressed in that time only
        // gives a toast.
        button(R.id.btnSearch).performClick();
        assertTrue(dialogShown());
        button(R.id.btnOkSearch).performClick();
        assertEquals("Playback information is still loading.", ShadowToast.getTextOfLatestToast());
        logged("PLAYBACK INFO");
        waitFor(() -> button(R.id.search_pannel).getVisibility() == View.VISIBLE);
        waitFor(() -> !dialogShown());

        // The DVR answers with the request time as its end and the same clock time a day earlier
        // as its start. So the end lies within a minute of now and the span is 24 hours.
        assertTrue(System.currentTimeMillis() - view.playbackLast.getTime() < 60000);
        assertEquals(24 * 3600 * 1000L, view.playbackLast.getTime() - view.playbackFirst.getTime());
        DateFormat date = android.text.format.DateFormat.getLongDateFormat(live);
        DateFormat time = android.text.format.DateFormat.getTimeFormat(live);
        assertEquals("First: " + date.format(view.playbackFirst) + " " + time.format(view.playbackFirst),
                ((TextView) button(R.id.pbDataFrom)).getText().toString());
        assertEquals("Last: " + date.format(view.playbackLast) + " " + time.format(view.playbackLast),
                ((TextView) button(R.id.pbDataTo)).getText().toString());
        Calendar last = Calendar.getInstance();
        last.setTime(view.playbackLast);
        // The pickers start on the day and hour of the last recording, with the minutes at 0.
        assertEquals(last.get(Calendar.DATE), ((DatePicker) button(R.id.datePicker1)).getDayOfMonth());
        assertEquals(last.get(Calendar.HOUR_OF_DAY), (int) ((TimePicker) button(R.id.timePicker1)).getCurrentHour());
        assertEquals(0, (int) ((TimePicker) button(R.id.timePicker1)).getCurrentMinute());
        View ok = button(R.id.btnOkSearch);
        // The OK button must keep at least its minimum height and end inside the panel.
        assertTrue(ok.getHeight() >= ok.getMinimumHeight() && ok.getBottom() <= button(R.id.search_pannel).getHeight());
    }

    @Test
    public void searchIsRefusedWithoutTheFeatureAndBusyStatusesDropBackToLive() throws Exception {
        // With AUDIO but no PLAYBACK, search is refused at once, before any channel is focused.
        startDvr("remote", "1111", 22, 4, StandInDvr.AUDIO, false, 0);
        openLive();
        button(R.id.btnSearch).performClick();
        assertEquals("This DVR has no playback.", ShadowToast.getTextOfLatestToast());
        tearDown();

        // Indexed by the status the DVR returns in its playback info answer. Index 0 is never
        // read.
        String[] messages = {null, "Another user is playing back now.", "The DVR ended the playback."};
        for (int status = 1; status <= 2; status++) {
            startDvr("remote", "1111", 22, 4, StandInDvr.PLAYBACK, false, status);
            openLive();
            focus(0);
            long search = System.currentTimeMillis();
            button(R.id.btnSearch).performClick();
            logged("PLAYBACK INFO");
            String message = messages[status];
            waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
            waitFor(() -> view.playbackState == 0 && button(R.id.bottom_panel).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, button(R.id.search_pannel).getVisibility());
            // The DVR dates live frames by its clock at sending. A frame dated a second after the
            // search shows that live video is flowing again.
            waitFor(() -> view.currentFrameDate.getTime() >= search + 1000);
            // Ends each round. JUnit's tearDown after the test then finds the surface already down
            // and only repeats closes.
            tearDown();
        }
    }

    @Test
    public void okPlaysFromThePickedTimeAndTheDateLineFollowsTheCounters() throws Exception {
        search();
        button(R.id.btnCancelSearch).performClick();
        assertEquals(View.GONE, button(R.id.search_pannel).getVisibility());
        assertEquals("Search cancelled", ShadowToast.getTextOfLatestToast());
        button(R.id.btnSearch).performClick();

        ((TimePicker) button(R.id.timePicker1)).setCurrentHour(0);
        ((TimePicker) button(R.id.timePicker1)).setCurrentMinute(30);
        Calendar picked = Calendar.getInstance();
        picked.setTime(view.playbackLast);
        // The date is the last recording's day as yyyyMMdd, and the time is an HHmmss number, so
        // 00:30 gives 3000. Mode 16 with param 0 is normal play, and mask 0x1 is channel 0 alone.
        assertTrue(play().matches("PLAYBACK START date=" + String.format("%1$tY%1$tm%1$td", picked)
                + " time=3000 mode=16 param=0 mask=0x1"));
        picked.set(Calendar.HOUR_OF_DAY, 0);
        picked.set(Calendar.MINUTE, 30);
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        long from = picked.getTimeInMillis();

        // The DVR dates frame n at from + n × 100 ms. The shown date must pass 1.5 s and still be
        // under 3 s at that moment.
        waitFor(() -> view.playbackDate != null && view.playbackDate.getTime() >= from + 1500);
        assertTrue(view.playbackDate.getTime() < from + 3000);
        // Once the clip runs out, the DVR's counter packets count 1, 2, 3 and then stop. The app
        // must toast the end with no frames left in its queue.
        waitFor(() -> "End of the recording".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, view.frameQueue.size());

        button(R.id.btnDone).performClick();
        button(R.id.btnSearch).performClick();
        waitFor(() -> button(R.id.search_pannel).getVisibility() == View.VISIBLE && !dialogShown());
        ((TimePicker) button(R.id.timePicker1)).setCurrentMinute(15);
        int hour = ((TimePicker) button(R.id.timePicker1)).getCurrentHour();
        // Only the minute changed, so the time is hour × 10000 + 1500; hour 13 would give 131500.
        assertTrue(play().contains(" time=" + (hour * 10000 + 1500) + " mode=16 "));
    }

    @Test
    public void playFastModesAndPauseReachTheDvr() throws Exception {
        search();
        play();
        // Each fast-forward press steps param from 130 to 133, which the DVR plays at 2, 4, 8 and
        // 16 times speed. The view keeps the same number, and a fifth press wraps to 130.
        for (int param = 130; param <= 133; param++) {
            button(R.id.btnFastForward).performClick();
            String expected = "mode=32 param=" + param;
            waitFor(() -> lastRequest().contains(expected));
            assertEquals(param, view.fastForwardSpeed);
        }
        button(R.id.btnFastForward).performClick();
        waitFor(() -> lastRequest().contains("mode=32 param=130"));
        button(R.id.btnFastRewind).performClick();
        waitFor(() -> lastRequest().contains("mode=512 param=130"));
        assertEquals("Fast rewind", ShadowToast.getTextOfLatestToast());
        button(R.id.btnPlay).performClick();
        waitFor(() -> lastRequest().contains("mode=16 param=0"));

        button(R.id.btnPause).performClick();
        assertEquals("Pause", ShadowToast.getTextOfLatestToast());
        // While paused the DVR keeps sending, so frames pile up in the queue. Resuming drains it.
        waitFor(() -> view.frameQueue.size() > 10);
        button(R.id.btnPause).performClick();
        assertEquals("Resume", ShadowToast.getTextOfLatestToast());
        waitFor(() -> view.frameQueue.isEmpty());
    }

    @Test
    public void clipButtonRecordsAndWritesTheClipFile() throws Exception {
        search();
        // Audio goes on before play so the clip gets sound blocks as well as frames.
        button(R.id.btnAudioPB).performClick();
        play();
        // The rewind button serves as the clip button. Its background switches between the sel and
        // nor drawables.
        View clip = button(R.id.btnRewind);
        int requests = count("PLAYBACK START");
        clip.performClick();
        assertEquals(R.drawable.btn_rewind_sel, shadowOf(clip.getBackground()).getCreatedFromResId());
        waitFor(() -> count("PLAYBACK START") == requests + 1);
        // Past the clip's second key frame, so a recording that began after the first still holds one.
        waitFor(() -> view.clipFrameCount >= 12 && view.clipAudioCount > 0);
        clip.performClick();
        assertEquals(R.drawable.btn_rewind_nor, shadowOf(clip.getBackground()).getCreatedFromResId());
        waitFor(() -> LiveView.clipState == 0);

        File folder = new File(Environment.getExternalStorageDirectory(), "Dvr/Stand-in");
        assertTrue(new File(folder, "clip.264").length() > 1000);
        // Each playback audio packet from the DVR holds 664 bytes, 24 of them a prefix, so each
        // block adds 640 bytes of samples.
        assertEquals(640 * view.clipAudioCount, new File(folder, "clip.lpcm").length());
        File[] clips = folder.listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}_clip\\.avi"));
        assertEquals(1, clips.length);
        // ISO-8859-1 maps each byte to one char, so string offsets match file offsets: RIFF at 0,
        // AVI at 8, 00dc video chunks of stream 0 and 01wb audio chunks of stream 1.
        String avi = new String(Files.readAllBytes(clips[0].toPath()), "ISO-8859-1");
        assertTrue(avi.startsWith("RIFF") && avi.startsWith("AVI ", 8));
        assertTrue(avi.length() + " bytes", avi.contains("00dc") && avi.contains("01wb"));
        // The app must ask the media scanner to index the AVI by its file URI.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
                        && ("file://" + clips[0].getPath()).equals(i.getDataString())));
    }

    @Test
    public void playbackAudioJpegAndSplitWorkInPlayback() throws Exception {
        search();
        View audio = button(R.id.btnAudioPB);
        audio.performClick();
        assertEquals("Audio on", ShadowToast.getTextOfLatestToast());
        play();
        // Counted by the harness's AudioTrack listener.
        waitFor(() -> audioWritten.get() >= 8192);
        audio.performClick();
        assertEquals("Audio off", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !view.audioRunning);

        button(R.id.btnJpegExportPB).performClick();
        assertEquals("Picture saved in /sdcard/Dvr/", ShadowToast.getTextOfLatestToast());
        File[] shots = SHOTS.listFiles((dir, name) -> name.endsWith("_1.jpg"));
        assertEquals(1, shots.length);
        // The picture is named by the playback time on screen, not by the live time.
        long named = new SimpleDateFormat("yyyyMMdd_HHmmss").parse(shots[0].getName().substring(11, 26)).getTime();
        assertTrue(shots[0].getName(), Math.abs(named - view.playbackDate.getTime()) < 5000);

        button(R.id.btnSplitPB).performClick();
        // Split asks for all 16 channels, mask 0xffff, and clears the focus to -1.
        waitFor(() -> lastRequest().endsWith("mask=0xffff"));
        assertEquals(-1, view.focusedChannel);
    }

    @Test
    public void doneReturnsToLiveAndPtzIsRefusedInPlayback() throws Exception {
        search();
        play();
        button(R.id.btnMode).performClick();
        assertEquals("PTZ is not available in playback.", ShadowToast.getTextOfLatestToast());

        int starts = count("START LIVE");
        long done = System.currentTimeMillis();
        button(R.id.btnDone).performClick();
        assertEquals("Back to live view", ShadowToast.getTextOfLatestToast());
        // Done must send one playback stop and exactly one new live start.
        logged("PLAYBACK STOP");
        waitFor(() -> count("START LIVE") == starts + 1);
        assertEquals(0, view.playbackState);
        assertEquals(View.INVISIBLE, button(R.id.pb_pannel).getVisibility());
        assertEquals(View.VISIBLE, button(R.id.bottom_panel).getVisibility());
        assertEquals(View.VISIBLE, button(R.id.top_panel).getVisibility());
        // As in the busy-status test, a live frame dated a second after Done shows live video
        // running.
        waitFor(() -> view.currentFrameDate.getTime() >= done + 1000);
    }
}
