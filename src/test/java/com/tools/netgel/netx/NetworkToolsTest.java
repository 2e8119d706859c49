package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkToolsTest {

    @Before
    public void setUp() {
        Lab.reset();
    }

    @Test
    public void toolsMenuOpensPingAndPortScan() {
        NetworkTools tools = Robolectric.buildActivity(NetworkTools.class).setup().get();
        tools.findViewById(R.id.linearLayoutPing).performClick();
        Intent ping = shadowOf(tools).getNextStartedActivity();
        assertEquals(PingActivity.class.getName(), ping.getComponent().getClassName());
        assertEquals(PageType.NavigationDrawer, ping.getSerializableExtra("pageType"));
        tools.findViewById(R.id.linearLayoutPortScan).performClick();
        Intent scan = shadowOf(tools).getNextStartedActivity();
        assertEquals(PortScanActivity.class.getName(), scan.getComponent().getClassName());

        Robolectric.buildActivity(PingActivity.class, ping).setup();
        Robolectric.buildActivity(PortScanActivity.class, scan).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
