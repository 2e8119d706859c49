/*
 * Tests WifiNetworksActivity under Robolectric with a shadow WifiManager that setUp fills with
 * three 2.4 GHz and three 5 GHz networks, one of them 40 MHz wide. Each test starts the screen and
 * waits in real time for its own scan loop to show the pager. It then turns pages and broadcasts
 * SCAN_RESULTS_AVAILABLE so the page now shown refreshes from the current results. List pages are
 * read row by row, and graph pages are turned back into MHz and levels from the path points
 * Robolectric records for the drawn bitmap. tearDown presses back before winding down the
 * lifecycle.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WifiNetworksActivityTest {

    /**
     * Captures the x and y of each point in a path's description, signed so that a network drawn
     * left of the image keeps its negative x; "Point(12.5,-3.0," gives 12.5 and -3.0.
     */
    private static final Pattern POINT = Pattern.compile("Point\\(([-\\d.]+),([-\\d.]+),");

    private Context context;
    private WifiManager wifiManager;
    private ActivityController<WifiNetworksActivity> controller;
    private WifiNetworksActivity activity;

    private static ScanResult network(String ssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The BSSID is built from the frequency, so 2412 gives "02:00:00:00:24:12", and networks
        // on different frequencies get different BSSIDs.
        result.BSSID = "02:00:00:00:" + (frequency / 100) + ":" + (frequency % 100);
        result.frequency = frequency;
        result.level = level;
        result.channelWidth = ScanResult.CHANNEL_WIDTH_20MHZ;
        return result;
    }

    @Before
    public void setUp() {
        context = Lab.reset();
        // Location is granted by default; the permission tests deny it again before start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is on by default; wifiOffAsksToTurnItOn turns it off before start.
        wifiManager.setWifiEnabled(true);
        // Channels 36+40 as one 40 MHz network: primary 5180, the block's centre 5190.
        ScanResult wide = network("Wide40", 5180, -50);
        wide.channelWidth = ScanResult.CHANNEL_WIDTH_40MHZ;
        wide.centerFreq0 = 5190;
        // The order matters: each band's list and graph keep this relative order, giving Home,
        // Cafe, Office at 2.4 GHz and Wide40, Lab5, Roof at 5 GHz.
        shadowOf(wifiManager).setScanResults(Arrays.asList(network("Home", 2412, -45), wide,
                network("Cafe", 2437, -67), network("Lab5", 5500, -62), network("Office", 2462, -80),
                network("Roof", 5745, -85)));
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // Pressing back first ends the screen's scan loop, as closingTheScreenStopsScanning
            // shows, before the lifecycle is taken down.
            activity.findViewById(R.id.imageViewBack).performClick();
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void start() {
        controller = Robolectric.buildActivity(WifiNetworksActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Waits for the screen's own scan loop: its startScan makes the shadow report the results.
     */
    private void awaitScan() throws InterruptedException {
        View pager = activity.findViewById(R.id.viewpager);
        // The loop runs up to 100 rounds. Each round sleeps 50 ms of real time for the scan loop,
        // then idles the looper so the results get shown, for about 5 s of real time at most.
        for (int i = 0; i < 100 && pager.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        // This is checked after the loop, so a scan that never arrives fails here with the
        // visibility it left.
        assertEquals(View.VISIBLE, pager.getVisibility());
    }

    private void showPage(int page) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(page, false);
        idle();
        // The broadcast makes the page now shown redraw from the results the shadow holds at that
        // moment; the second idle delivers it.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    private View pageView(Class<? extends Fragment> page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        // A page the pager has not attached has no fragment, so asking for it fails with the
        // page's name.
        throw new AssertionError(page.getSimpleName() + " is not shown");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The screen's status line (the graph pages have their own view with the same id).
     */
    private String status() {
        ViewGroup frame = activity.findViewById(R.id.relativeLayoutWifi);
        for (int i = 0; i < frame.getChildCount(); i++) {
            // Only direct children of the frame are searched, so the same id deeper inside a graph
            // page never matches.
            if (frame.getChildAt(i).getId() == R.id.textViewWifiEnable) {
                return ((TextView) frame.getChildAt(i)).getText().toString();
            }
        }
        throw new AssertionError("no status line");
    }

    /**
     * Each row as it reads: SSID, channel and signal.
     */
    private List<String> rows(Class<? extends Fragment> page) {
        ListView list = pageView(page).findViewById(R.id.wifiListView);
        List<String> rows = new ArrayList<>();
        // Only rows laid out as child views are read, and each joins its three texts with spaces,
        // such as "Home", "Channel 1" and "-45 dBm" into "Home Channel 1 -45 dBm".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.textViewSsid)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewChannel)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewSignal)).getText());
        }
        return rows;
    }

    /**
     * The graph page's trapezoids, one {left, right, top} per network in list order. Robolectric
     * writes each drawn path's points into the bitmap's description; a network is drawn as three
     * paths, the first starting at its left foot and rising to its top, the third ending at its
     * right foot.
     */
    private List<float[]> trapezoids(Class<? extends Fragment> page) {
        ImageView image = pageView(page).findViewById(R.id.imageViewWifiGraph);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        List<List<float[]>> paths = new ArrayList<>();
        for (String line : shadowOf(bitmap).getDescription().split("\n")) {
            // Only lines starting with "Path " are kept, one per drawn path; other drawing steps
            // are ignored.
            if (line.startsWith("Path ")) {
                List<float[]> points = new ArrayList<>();
                Matcher m = POINT.matcher(line);
                while (m.find()) {
                    points.add(new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))});
                }
                paths.add(points);
            }
        }
        List<float[]> drawn = new ArrayList<>();
        // Paths are taken in groups of three, so paths 0 to 2 give the first network and 3 to 5
        // the second; a trailing group of fewer than three is dropped.
        for (int i = 0; i + 2 < paths.size(); i += 3) {
            // Left is the first path's first x, right is the third path's third x, and top is the
            // first path's third y.
            drawn.add(new float[]{paths.get(i).get(0)[0], paths.get(i + 2).get(2)[0], paths.get(i).get(2)[1]});
        }
        return drawn;
    }

    /**
     * Checks a page whose window starts at low MHz and is span MHz wide: the networks in its band
     * stand over their frequencies (from, to) at their level, the others lie beyond its edges.
     */
    private void assertGraph(Class<? extends Fragment> page, int low, int span, int[][] expected) {
        View image = pageView(page).findViewById(R.id.imageViewWifiGraph);
        int width = image.getWidth();
        // The baseline is taken 45 px above the image's bottom, and the level is scored against
        // it.
        int bottom = image.getHeight() - 45;
        List<float[]> drawn = trapezoids(page);
        // Each page draws every network of its band, including those outside its window, so the
        // count equals the band's networks.
        assertEquals(expected.length, drawn.size());
        for (int i = 0; i < expected.length; i++) {
            float[] shape = drawn.get(i);
            if (expected[i] == null) {
                // A network outside the window must lie wholly past an edge: its right foot left
                // of 0 or its left foot right of the width.
                assertTrue(page.getSimpleName() + " draws network " + i, shape[1] < 0 || shape[0] > width);
            } else {
                // Pixels map back to MHz as low + x * span / width, within 1 MHz; with low 2402
                // and span 92, a foot at x = width * 10 / 92 reads as 2412.
                assertEquals(expected[i][0], low + shape[0] * span / width, 1);
                assertEquals(expected[i][1], low + shape[1] * span / width, 1);
                // The top must equal calculateSignalScore for the level against the same bottom,
                // with no tolerance.
                assertEquals(NetworkScanner.calculateSignalScore(expected[i][2], bottom), shape[2], 0);
            }
        }
    }

    @Test
    public void scanShowsEachNetworkInItsBandsListWithChannelAndSignal() throws Exception {
        start();
        awaitScan();

        assertEquals("2.4 GHz", text(R.id.textViewWifiType));
        assertEquals(Arrays.asList("Home Channel 1 -45 dBm", "Cafe Channel 6 -67 dBm",
                "Office Channel 11 -80 dBm"), rows(WifiListFragment.class));

        showPage(2);
        assertEquals("5 GHz", text(R.id.textViewWifiType));
        // Wide40 is listed at channel 36, from its primary 5180 rather than its centre 5190.
        assertEquals(Arrays.asList("Wide40 Channel 36 -50 dBm", "Lab5 Channel 100 -62 dBm",
                "Roof Channel 149 -85 dBm"), rows(WifiListFragmentAlt.class));
    }

    @Test
    public void graphPagesDrawEachNetworkOverItsChannelsAtItsLevel() throws Exception {
        start();
        awaitScan();

        showPage(1);
        // Each 20 MHz network spans its frequency ±10 MHz: Home at 2412 gives 2402 to 2422, Cafe
        // 2427 to 2447 and Office 2452 to 2472, all inside 2402 to 2494.
        assertGraph(WifiGraph24Fragment.class, 2402, 92,
                new int[][]{{2402, 2422, -45}, {2427, 2447, -67}, {2452, 2472, -80}});
        // The 5 GHz pages all get Wide40 (36+40), Lab5 (100) and Roof (149).
        showPage(3);
        // Wide40 is drawn from its centre 5190 ±20 MHz, giving 5170 to 5210 inside 5170 to 5330;
        // Lab5 and Roof lie past the right edge.
        assertGraph(WifiGraph5LowFragment.class, 5170, 160, new int[][]{{5170, 5210, -50}, null, null});
        showPage(4);
        // The window is 5490 to 5710: Lab5 at 5500 fills 5490 to 5510, with Wide40 left of the
        // window and Roof right of it.
        assertGraph(WifiGraph5MiddleFragment.class, 5490, 220, new int[][]{null, {5490, 5510, -62}, null});
        showPage(5);
        assertGraph(WifiGraph5UpperFragment.class, 5735, 100, new int[][]{null, null, {5735, 5755, -85}});
        assertEquals("5 GHz  (Upper)", text(R.id.textViewWifiType));
    }

    @Test
    public void wifiOffAsksToTurnItOn() {
        wifiManager.setWifiEnabled(false);
        start();

        assertEquals(context.getString(R.string.wifi_enable), status());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
    }

    @Test
    public void refusedPermissionAsksForIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        // Robolectric only records the request, so the test reads what was asked and delivers the
        // answer itself below.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked));

        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(context.getString(R.string.enable_permission_wifi), status());
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionGrantedInTheDialogStartsTheScan() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        // The grant is made in the shadow before the result arrives, so any permission check made
        // after it passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitScan();

        // The three rows are Home, Cafe and Office, the 2.4 GHz networks.
        assertEquals(3, rows(WifiListFragment.class).size());
    }

    @Test
    public void eachScanReplacesTheLastAndAnEmptyOneShowsScanning() throws Exception {
        start();
        awaitScan();

        shadowOf(wifiManager).setScanResults(Arrays.asList(network("Cafe", 2437, -60), network("Lab5", 5500, -70)));
        // showPage(0) stays on the first page and is used for its broadcast; Lab5 goes to the 5
        // GHz list, which leaves only Cafe here.
        showPage(0);
        assertEquals(Arrays.asList("Cafe Channel 6 -60 dBm"), rows(WifiListFragment.class));

        shadowOf(wifiManager).setScanResults(new ArrayList<>());
        showPage(0);
        assertEquals(context.getString(R.string.wifi_scanning), status());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
    }

    @Test
    public void closingTheScreenStopsScanning() throws Exception {
        start();
        awaitScan();
        activity.findViewById(R.id.imageViewBack).performClick();
        assertTrue(activity.isFinishing());

        // The scan loop asks every second; a scan that still runs reports here.
        AtomicInteger reports = new AtomicInteger();
        // The receiver is registered after back was pressed, so it counts only scans that report
        // after closing.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reports.incrementAndGet();
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Runs 15 rounds of 100 ms, for 1.5 s of real and looper time, which is longer than the
        // loop's interval.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(0, reports.get());
    }

    /**
     * Counts the scan results reported in 1.5 s; the scan loop asks every second.
     */
    private int scanReports() throws InterruptedException {
        AtomicInteger reports = new AtomicInteger();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reports.incrementAndGet();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            idle();
        }
        // The receiver is unregistered so the next count, and later tests, do not see it.
        context.unregisterReceiver(receiver);
        return reports.get();
    }

    private static int poolThreads() {
        int threads = 0;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Counts live threads whose stack passes through a ThreadPoolExecutor anywhere in the
            // JVM, so callers compare counts before and after rather than expect an exact number.
            if (thread.getKey().isAlive() && Arrays.toString(thread.getValue()).contains("ThreadPoolExecutor")) {
                threads++;
            }
        }
        return threads;
    }

    @Test
    public void leavingTheScreenStopsScanningUntilItComesBack() throws Exception {
        start();
        awaitScan();

        controller.pause().stop();
        assertEquals(0, scanReports());

        controller.restart().resume();
        assertTrue(scanReports() > 0);
    }

    @Test
    public void networkChangesLeaveOneScanThread() throws Exception {
        start();
        awaitScan();
        int threads = poolThreads();

        for (int i = 0; i < 5; i++) {
            // Five connectivity changes arrive in a row, and none may leave a further pool thread
            // running.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
        // Half a second of real time lets any threads started by the changes show up before the
        // count.
        Thread.sleep(500);

        assertTrue(poolThreads() <= threads);
    }

    @Test
    public void afterARotationTheListShowsTheNewScan() throws Exception {
        start();
        awaitScan();

        controller.recreate();
        // recreate replaces the activity instance, so the field is reassigned for the helpers and
        // tearDown.
        activity = controller.get();
        // The new results are set after the rotation, so only a scan by the new instance can show
        // Cafe alone.
        shadowOf(wifiManager).setScanResults(Arrays.asList(network("Cafe", 2437, -60)));
        awaitScan();
        showPage(0);

        assertEquals(Arrays.asList("Cafe Channel 6 -60 dBm"), rows(WifiListFragment.class));
    }

    @Test
    public void channelsOf14AndBelowAreExactlyThe24GHzBand() {
        assertEquals(1, WifiListAdapter.frequencyToChannel(2412));
        assertEquals(13, WifiListAdapter.frequencyToChannel(2472));
        // 2484 gives 14, although it is 12 MHz past 2472 (channel 13) rather than the usual 5 MHz
        // step.
        assertEquals(14, WifiListAdapter.frequencyToChannel(2484));
        assertEquals(36, WifiListAdapter.frequencyToChannel(5180));
        assertEquals(64, WifiListAdapter.frequencyToChannel(5320));
        assertEquals(165, WifiListAdapter.frequencyToChannel(5825));
    }
}
