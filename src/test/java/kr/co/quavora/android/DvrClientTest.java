package kr.co.quavora.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DvrClientTest {

    @Test
    public void launchListsTheSeededDvr() {
        DvrClient client = Robolectric.buildActivity(DvrClient.class).setup().get();
        RecyclerView list = client.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Your DVR", ((TextView) list.getChildAt(0).findViewById(R.id.toptext)).getText().toString());
        assertEquals("192.168.1.1:7000", ((TextView) list.getChildAt(0).findViewById(R.id.bottomtext)).getText().toString());
        Intent splash = shadowOf(client).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
    }
}
