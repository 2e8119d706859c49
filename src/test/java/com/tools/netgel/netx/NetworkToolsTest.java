/*
 * Drives the tools screens through Robolectric against the lab's hosts: the menu's two entries, a
 * ping that adds a row per reply, and a port scan of a host where the test opens a socket. Ping
 * and scan run on real background threads and post their results to the main looper. So each test
 * clicks Start and polls with waitFor, which idles the looper between checks, and a Start button
 * that is enabled again marks the end of a run. Results are read back through the list adapters
 * and the text views, by id.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tools menu, ping and port scan, against the lab's hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkToolsTest {

    @Before
    public void setUp() {
        Lab.reset();
    }

    /**
     * Runs the main looper until the condition holds (background work runs on real threads).
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20 second deadline. The condition is checked after each idle, so it is tested at least
        // once even if the deadline has already passed.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the tasks the background threads have posted to the main looper, so their view
            // updates land before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" once the deadline passes without the condition
            // holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the background threads time to make progress before the looper is drained
            // again.
            Thread.sleep(50);
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void start(Activity activity, String host) {
        ((EditText) activity.findViewById(R.id.editTextHost)).setText(host);
        activity.findViewById(R.id.buttonStart).performClick();
    }

    private static int rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // findViewById gives null when no view has that id, and that counts as zero rows.
        return list == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void toolsMenuOpensPingAndPortScan() {
        NetworkTools tools = Robolectric.buildActivity(NetworkTools.class).setup().get();
        tools.findViewById(R.id.linearLayoutPing).performClick();
        // getNextStartedActivity takes the intent out of the queue, so the next call after the
        // second click sees only the port scan intent.
        Intent ping = shadowOf(tools).getNextStartedActivity();
        assertEquals(PingActivity.class.getName(), ping.getComponent().getClassName());
        assertEquals(PageType.NavigationDrawer, ping.getSerializableExtra("pageType"));
        tools.findViewById(R.id.linearLayoutPortScan).performClick();
        Intent scan = shadowOf(tools).getNextStartedActivity();
        assertEquals(PortScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(PageType.NavigationDrawer, scan.getSerializableExtra("pageType"));
    }

    @Test
    public void pingShowsARowEachSecondAndTheSummaryOnStop() throws Exception {
        PingActivity ping = Robolectric.buildActivity(PingActivity.class).setup().get();
        start(ping, "127.1.0.3");
        // Two rows take at least two replies, which the test title puts at one per second.
        waitFor(() -> rows(ping, R.id.pingListView) >= 2);

        ListView list = ping.findViewById(R.id.pingListView);
        // Builds a detached view for the second row straight from the adapter, without any layout
        // pass.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("127.1.0.3", text(row, R.id.textViewFrom));
        assertTrue(text(row, R.id.textViewTime).endsWith(" ms"));
        // The sequence counts from 1, so the row at index 1 carries sequence 2.
        assertEquals("ICMP sequence=2", text(row, R.id.textViewSequence));
        assertEquals("bytes=64 , TTL=64", text(row, R.id.textViewPingResult));

        // Stopping shows the Start button again and the scroll view with the summary; the summary
        // fields are read from the window's decor view.
        ping.findViewById(R.id.buttonStop).performClick();
        assertEquals(View.VISIBLE, ping.findViewById(R.id.buttonStart).getVisibility());
        assertEquals(View.VISIBLE, ping.findViewById(R.id.scrollView).getVisibility());
        int sent = Integer.parseInt(text(ping.getWindow().getDecorView(), R.id.textViewPacketsTrasmittedValue));
        assertTrue(sent >= 2);
        // Every packet sent was answered, so received equals sent and the loss is 0%.
        assertEquals(String.valueOf(sent), text(ping.getWindow().getDecorView(), R.id.textViewPacketsReceivedValue));
        assertEquals("0%", text(ping.getWindow().getDecorView(), R.id.textViewPacketsLossValue));
        // At least two replies a second apart give a total of 1000 ms or more, so the time has
        // four or more digits.
        assertTrue(text(ping.getWindow().getDecorView(), R.id.textViewTimeValue).matches("\\d{4,} ms"));
        assertEquals("-", text(ping.getWindow().getDecorView(), R.id.textViewErrorsValue));
        for (int id : new int[]{R.id.textViewMinValue, R.id.textViewMaxValue, R.id.textViewAvgValue}) {
            assertTrue(text(ping.getWindow().getDecorView(), id).matches("\\d+\\.\\d+ ms"));
        }
        // Min, max and average carry " ms", but the standard deviation is a bare decimal.
        assertTrue(text(ping.getWindow().getDecorView(), R.id.textViewStdDevValue).matches("\\d+\\.\\d+"));
    }

    @Test
    public void pingRowsReachTheListOnlyOnTheUiThread() throws Exception {
        PingActivity ping = Robolectric.buildActivity(PingActivity.class).setup().get();
        start(ping, "127.1.0.3");
        waitFor(() -> rows(ping, R.id.pingListView) >= 1);
        ListView list = ping.findViewById(R.id.pingListView);
        int shown = list.getAdapter().getCount();
        // More replies come while the UI thread runs nothing; then the list is laid out again.
        Thread.sleep(2500);
        // No looper task ran during the sleep, so the replies that came in were only posted and
        // had not reached the adapter. The count is unchanged.
        assertEquals(shown, list.getAdapter().getCount());
        // A layout pass makes ListView compare its item count with the adapter. An adapter changed
        // off the UI thread would make it throw here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Draining the looper now applies the queued replies, and the count grows.
        waitFor(() -> list.getAdapter().getCount() > shown);
        // Stops the pinging so the background work does not outlive the test.
        ping.findViewById(R.id.buttonStop).performClick();
    }

    @Test
    public void pingOfAnUnknownHostSaysSoAndOfAnIpv6AddressIsNotSupported() throws Exception {
        PingActivity ping = Robolectric.buildActivity(PingActivity.class).setup().get();
        start(ping, "nohost.invalid");
        // An unknown host ends the run at once: Start is enabled again, a toast names the host,
        // Stop stays hidden and no rows are added.
        waitFor(() -> ping.findViewById(R.id.buttonStart).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unknown host: nohost.invalid"));
        assertEquals(View.GONE, ping.findViewById(R.id.buttonStop).getVisibility());
        assertEquals(0, rows(ping, R.id.pingListView));

        start(ping, "::1");
        waitFor(() -> ping.findViewById(R.id.buttonStart).isEnabled());
        // One more drain lets the message update posted after the run reach the view before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The static ipVersion records that the parsed address was IPv6, and the screen shows the
        // no_ipv6_supported string instead of pinging.
        assertEquals(AddressType.IPv6, PingFragment.ipVersion);
        assertEquals(ping.getString(R.string.no_ipv6_supported), text(ping.getWindow().getDecorView(), R.id.textViewMessage));
        assertEquals(0, rows(ping, R.id.pingListView));
    }

    @Test
    public void portScanListsTheOpenPortsOfTheHost() throws Exception {
        // The server socket is bound for the whole scan so that 8080 answers, and
        // try-with-resources closes it afterwards.
        try (ServerSocket server = new ServerSocket()) {
            server.bind(new InetSocketAddress(InetAddress.getByName("127.1.0.5"), 8080));
            PortScanActivity scan = Robolectric.buildActivity(PortScanActivity.class).setup().get();
            start(scan, "127.1.0.5");
            waitFor(() -> scan.findViewById(R.id.buttonStart).isEnabled());

            // Other tests' servers may listen on the lab's hosts too: 8080 is open, 5432 (in the
            // list too) is closed.
            ListView list = scan.findViewById(R.id.portScanListView);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                shown.add(text(row, R.id.textViewPortNumber) + " " + text(row, R.id.textViewPortName) + " "
                        + text(row, R.id.textViewPortDescription));
            }
            assertTrue(shown.contains("8080 http-alt HTTP alternate"));
            assertFalse(shown.stream().anyMatch(row -> row.startsWith("5432 ")));
            // The message view stays hidden when the scan finds open ports.
            assertEquals(View.GONE, scan.findViewById(R.id.textViewMessage).getVisibility());
        }
    }

    @Test
    public void portScanOfANameThatDoesNotResolveShowsTheResolversMessage() throws Exception {
        PortScanActivity scan = Robolectric.buildActivity(PortScanActivity.class).setup().get();
        start(scan, "nohost.invalid");
        waitFor(() -> scan.findViewById(R.id.buttonStart).isEnabled());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.textViewMessage).getVisibility());
        // A name that does not resolve ends the scan with the resolver's message in the message
        // view instead of a toast. The list stays empty and the progress bar is not left showing.
        assertTrue(text(scan.getWindow().getDecorView(), R.id.textViewMessage).startsWith("Unknown host: nohost.invalid"));
        assertEquals(0, rows(scan, R.id.portScanListView));
        assertNotEquals(View.VISIBLE, scan.findViewById(R.id.progressBar).getVisibility());
    }
}
