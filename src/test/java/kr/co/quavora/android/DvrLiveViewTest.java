package kr.co.quavora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DvrLiveViewTest extends LiveHarness {

    @Test
    public void connectLogsInWalksTheHandshakeAndQueuesLiveFrames() throws Exception {
        openLive();
        logged("LOGIN user=remote accepted");
        logged("PTZ INFO channel=4");
        assertEquals("START LIVE request=135 mask=0xffff rate=1 stream=1", logged("START LIVE"));
        assertTrue(view.channelNames.get("0").equals("CAM 1"));
    }
}
