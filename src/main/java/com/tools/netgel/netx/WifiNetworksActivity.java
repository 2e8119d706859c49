/*
 * Shows nearby Wi-Fi networks split into 2.4 GHz and 5 GHz results across six pager pages: a list
 * and a graph for 2.4 GHz, then a list and three graphs (low, middle, upper) for 5 GHz. A
 * background task asks WifiManager for a scan once a second. Each scan results broadcast reaches
 * WifiScanReceiver, which sorts the results by band and redraws every page. updateWifiState is the
 * single place that starts the scan loop and registers the scan receiver. It runs from onCreate,
 * onResume, a granted permission and each connectivity change, and onPause and closeScreen undo
 * it.
 */
package com.tools.netgel.netx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WifiNetworksActivity extends BaseFragmentActivity {

    /**
     * Static, so the flag is shared by every instance of this activity; it keeps scanReceiver from
     * being registered twice or unregistered when it is not registered.
     */
    private static boolean receiverRegistered;
    private WifiManager wifiManager;
    /**
     * These are the lists handed to the two list adapters in onCreate; WifiScanReceiver fills them
     * by band on every scan results broadcast.
     */
    private ArrayList<ScanResult> scanResults24 = new ArrayList<>();
    private ArrayList<ScanResult> scanResults5 = new ArrayList<>();
    private WifiPagerAdapter pagerAdapter;
    private WifiListAdapter wifiListAdapter24;
    private WifiListAdapter wifiListAdapter5;
    private ViewPager viewPager;
    private NetworkChangeReceiver networkReceiver;
    /**
     * Tracks whether networkReceiver is registered, so onResume, onPause and closeScreen register
     * or unregister it at most once.
     */
    private Boolean networkReceiverRegistered = false;
    /**
     * Stays null until location permission is known to be granted, and updateWifiState registers
     * it only when it is not null, so without permission no scan results are received.
     */
    private WifiScanReceiver scanReceiver;
    private WifiScanTask scanTask;
    private TextView statusText;

    /**
     * Tears down the same things onPause does, then finishes. The flags are reset here, so the
     * onPause that follows finish skips the unregister calls instead of repeating them.
     */
    private void closeScreen() {

        if (scanTask != null) {
            scanTask.cancel(true);
        }

        // Unregister receiver
        if (receiverRegistered && (scanReceiver != null)) {
            unregisterReceiver(scanReceiver);
            receiverRegistered = false;
        }

        if (networkReceiverRegistered) {
            unregisterReceiver(networkReceiver);
            networkReceiverRegistered = false;
        }

        finish();
    }

    @SuppressLint("StaticFieldLeak")
    private class WifiScanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                while (true) {
                    wifiManager.startScan();
                    try {
                        // cancel(true) interrupts this sleep. The exception is caught and printed,
                        // and the isCancelled check below then ends the loop, so cancellation
                        // takes effect within one pass.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    if (isCancelled()) {
                        break;
                    }
                }
            } catch (Exception e) {
                // Any other failure ends the loop and is logged; scanning stays stopped until
                // updateWifiState starts a new task.
                e.printStackTrace();
                AppLogger.writeLog("WifiNetworksActivity.WifiTask.doInBackground ERROR:", e.getMessage());
            }

            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifi_networks);

        networkScanner = NetworkScanner.getInstance(this);

        themeResources = networkScanner.getThemeResources();

        String languageTag = networkScanner.getLanguageTag();

        applyTheme(themeResources, languageTag);

        ImageView backImage = (ImageView) findViewById(R.id.imageViewBack);
        backImage.setOnClickListener(v -> closeScreen());

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.linearLayoutMain);
        mainLayout.setBackgroundColor(themeResources.backgroundColor);

        final TextView wifiTypeText = (TextView) findViewById(R.id.textViewWifiType);

        TextView wifiScanText = (TextView) findViewById(R.id.textViewWifiScan);
        wifiScanText.setText(getResources().getString(R.string.wifiScan));

        // Both adapters share the wifi_network row layout and differ only in the list they are
        // given.
        wifiListAdapter24 =
                new WifiListAdapter(this, R.layout.wifi_network, scanResults24, networkScanner);

        wifiListAdapter5 =
                new WifiListAdapter(this, R.layout.wifi_network, scanResults5, networkScanner);

        // Pages the pager restores (after a rotation) bind the adapter newInstance gave last.
        WifiListFragment.newInstance(wifiListAdapter24);
        WifiListFragmentAlt.newInstance(wifiListAdapter5);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutWifi);
        relativeLayout.setBackgroundColor(themeResources.backgroundColor);

        // Configure TextView for wifi status information
        statusText = (TextView) findViewById(R.id.textViewWifiEnable);
        statusText.setBackgroundColor(themeResources.backgroundColor);
        statusText.setTextColor(themeResources.textColor);
        // The status text is drawn faded, at 38 percent opacity.
        statusText.setAlpha(0.38f);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        linearLayout.setBackgroundColor(themeResources.titleBarColor);

        pagerAdapter = new WifiPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);

        // The band label follows the page being scrolled. Positions 0 and 1 are 2.4 GHz, 2 is the
        // 5 GHz list, and 3 to 5 are the three 5 GHz graph ranges, matching the order in
        // WifiPagerAdapter.getItem.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                switch (position) {
                    case 0:
                    case 1:
                        wifiTypeText.setText(getString(R.string.wifiScan24));
                        break;
                    case 2:
                        wifiTypeText.setText(getString(R.string.wifiScan5));
                        break;
                    case 3:
                        wifiTypeText.setText(getString(R.string.wifiScan5) + "  (Low)");
                        break;
                    case 4:
                        wifiTypeText.setText(getString(R.string.wifiScan5) + "  (Middle)");
                        break;
                    case 5:
                        wifiTypeText.setText(getString(R.string.wifiScan5) + "  (Upper)");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        // Binds the dot tabs to the pager, so one dot shows per page.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(0);

        networkReceiver = new NetworkChangeReceiver();
        // Registered before the permission check, so connectivity changes are watched even when
        // the method returns early below.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        networkReceiverRegistered = true;

        // Before Android Q, coarse location is enough; from Q on, fine location is asked for. In
        // both branches a missing permission sends request code 1 and returns without creating
        // scanReceiver or starting a scan; onRequestPermissionsResult finishes the setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // OS versions < Q
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)

                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                return;
            }

            scanReceiver = new WifiScanReceiver();

        } else {
            // OS version=>Q
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)

                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return;
            }

            scanReceiver = new WifiScanReceiver();
        }
        // Reached only with permission granted; it starts scanning if Wi-Fi is on.
        updateWifiState();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes through closeScreen so the task and receivers are released, Menu is consumed
        // and does nothing, and other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK -> {
                closeScreen();
                return true;
            }
            case KeyEvent.KEYCODE_MENU -> {
                return true;
            }
            default -> {
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cancels the scan loop and unregisters both receivers, clearing each flag so a later
     * closeScreen or onResume sees the true state.
     */
    @Override
    protected void onPause() {

        // onResume starts the scan loop again through updateWifiState.
        if (scanTask != null) {
            scanTask.cancel(true);
        }

        // Unregister receiver
        if (receiverRegistered && scanReceiver != null) {
            unregisterReceiver(scanReceiver);
            receiverRegistered = false;
        }

        if (networkReceiverRegistered) {
            unregisterReceiver(networkReceiver);
            networkReceiverRegistered = false;
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Handles only request code 1, which both location requests in onCreate use.
        switch (requestCode) {
            case 1 -> {

                // An interrupted request comes back with no results: not granted.
                boolean permissionLocationFineGranted = grantResults.length > 0;
                // Any denied entry clears the flag and stops the loop, so the permission counts as
                // granted only when every result is granted.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        permissionLocationFineGranted = true;
                    } else {
                        permissionLocationFineGranted = false;
                        break;
                    }
                }

                if (permissionLocationFineGranted) {

                    // The receiver is created here because onCreate returned before doing so.
                    scanReceiver = new WifiScanReceiver();
                    updateWifiState();

                } else {
                    // The status text explains why no networks are shown.
                    statusText.setText(getResources().getString(R.string.enable_permission_wifi));
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Re-checks the same permission that onCreate asked for; without it, nothing is restarted. On
     * first launch this runs right after onCreate, so updateWifiState runs twice and the second
     * call cancels the first call's task.
     */
    @Override
    protected void onResume() {

        boolean permissionLocationCoarseGranted;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // OS version <Q

            permissionLocationCoarseGranted = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (permissionLocationCoarseGranted) {

                updateWifiState();

                if (!networkReceiverRegistered) {
                    networkReceiver = new NetworkChangeReceiver();
                    registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    networkReceiverRegistered = true;
                }
            }

        } else {
            // OS version>=Q

            boolean permissionLocationFineGranted = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (permissionLocationFineGranted) {

                updateWifiState();

                if (!networkReceiverRegistered) {
                    networkReceiver = new NetworkChangeReceiver();
                    registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    networkReceiverRegistered = true;
                }
            }
        }

        super.onResume();
    }

    /**
     * Pages come by position in a fixed order of six; any position outside 0 to 5 falls back to
     * the 2.4 GHz list.
     */
    private class WifiPagerAdapter extends FragmentStatePagerAdapter {

        WifiPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public Fragment getItem(int position) {
            return switch (position) {
                case 0 -> WifiListFragment.newInstance(wifiListAdapter24);
                case 1 -> WifiGraph24Fragment.newInstance();
                case 2 -> WifiListFragmentAlt.newInstance(wifiListAdapter5);
                case 3 -> WifiGraph5LowFragment.newInstance();
                case 4 -> WifiGraph5MiddleFragment.newInstance();
                case 5 -> WifiGraph5UpperFragment.newInstance();
                default -> WifiListFragment.newInstance(wifiListAdapter24);
            };
        }
    }

    /**
     * Empties the adapters and sorts the latest results by band into the lists the adapters were
     * built with. If both bands are empty it shows the scanning message; otherwise it refreshes
     * the lists and redraws the four graphs at the pager's current size.
     */
    private class WifiScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                wifiListAdapter24.clear();
                wifiListAdapter24.notifyDataSetChanged();
                wifiListAdapter5.clear();
                wifiListAdapter5.notifyDataSetChanged();

                List<ScanResult> scanResults = wifiManager.getScanResults();

                // Sort the scan results into groups of frequencies
                for (ScanResult result : scanResults) {
                    // A channel of 14 or below counts as 2.4 GHz; every other channel goes to the
                    // 5 GHz list.
                    if (WifiListAdapter.frequencyToChannel(result.frequency) <= 14) {
                        scanResults24.add(result);
                    } else {
                        scanResults5.add(result);
                    }
                }

                // With no results in either band, the pager is hidden and the scanning message is
                // shown in its place.
                if ((scanResults24.size() == 0) && (scanResults5.size() == 0)) {
                    viewPager.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setBackgroundColor(themeResources.backgroundColor);
                    statusText.setGravity(Gravity.CENTER);
                    statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    statusText.setText(getResources().getString(R.string.wifi_scanning));
                    statusText.setTextColor(themeResources.textColor);
                } else {
                    viewPager.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.INVISIBLE);

                    wifiListAdapter24.notifyDataSetChanged();
                    wifiListAdapter5.notifyDataSetChanged();

                    // Each page is fetched through getItem by its fixed position and cast to the
                    // type that position returns, so these casts depend on the order in
                    // WifiPagerAdapter.getItem.
                    WifiListFragment listFragment24 = (WifiListFragment) pagerAdapter.getItem(0);
                    listFragment24.updateVisibility(scanResults24);

                    WifiGraph24Fragment graph24Fragment = (WifiGraph24Fragment) pagerAdapter.getItem(1);
                    // Graphs are sized to the pager's current width and height.
                    graph24Fragment.drawGraph(scanResults24, viewPager.getWidth(), viewPager.getHeight());

                    WifiListFragmentAlt listFragment5 = (WifiListFragmentAlt) pagerAdapter.getItem(2);
                    listFragment5.updateVisibility(scanResults5);

                    WifiGraph5LowFragment graph5LowFragment = (WifiGraph5LowFragment) pagerAdapter.getItem(3);
                    graph5LowFragment.drawGraph(scanResults5, viewPager.getWidth(), viewPager.getHeight());

                    WifiGraph5MiddleFragment graph5MiddleFragment = (WifiGraph5MiddleFragment) pagerAdapter.getItem(4);
                    graph5MiddleFragment.drawGraph(scanResults5, viewPager.getWidth(), viewPager.getHeight());

                    WifiGraph5UpperFragment graph5UpperFragment = (WifiGraph5UpperFragment) pagerAdapter.getItem(5);
                    graph5UpperFragment.drawGraph(scanResults5, viewPager.getWidth(), viewPager.getHeight());
                }
            } catch (Exception e) {
                // A failure while updating is logged, and the broadcast is otherwise ignored until
                // the next scan result arrives.
                e.printStackTrace();
                AppLogger.writeLog("WifiNetworksActivity.WifiScanReceiver.onReceive ERROR:", e.getMessage());
            }
        }
    }

    /**
     * Re-runs updateWifiState on each connectivity broadcast, so turning Wi-Fi on or off switches
     * between scanning and the enable-Wi-Fi message.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            try {
                updateWifiState();
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.writeLog("WifiNetworksActivity.NetworkChangeReceiver.onReceive ERROR:", e.getMessage());
            }
        }
    }

    /**
     * Fetches WifiManager from the application context on every call. With Wi-Fi on, it registers
     * the scan receiver if one exists and is not yet registered, restarts the scan loop, and shows
     * the scanning message until results arrive. With Wi-Fi off, it unregisters the receiver and
     * asks the user to enable Wi-Fi. Errors are logged, not thrown.
     */
    private void updateWifiState() {

        try {
            wifiManager =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {

                if (wifiManager.isWifiEnabled()) {

                    if (!receiverRegistered && (scanReceiver != null)) {
                        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                        receiverRegistered = true;
                    }

                    // A new pool is built on each call, with 60 core threads, up to 80 threads, a
                    // queue of 80 and a 10 second keep-alive, though only the one scan task is
                    // submitted.
                    int threadCount = 60;
                    BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>(80);
                    ThreadPoolExecutor threadPoolExecutor =
                            new ThreadPoolExecutor(threadCount, 80, 10, TimeUnit.SECONDS, blockingQueue);

                    // onCreate, onResume and each network change come here: one scan loop at a time.
                    if (scanTask != null) {
                        scanTask.cancel(true);
                    }
                    scanTask = new WifiScanTask();
                    scanTask.executeOnExecutor(threadPoolExecutor);
                    // Its thread ends with the task, once cancelled.
                    threadPoolExecutor.shutdown();

                    // The pager stays hidden until WifiScanReceiver gets results and shows it.
                    statusText.setText(getResources().getString(R.string.wifi_scanning));
                    statusText.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.INVISIBLE);

                } else {

                    // Unregister receiver
                    if (receiverRegistered && (scanReceiver != null)) {
                        unregisterReceiver(scanReceiver);
                        receiverRegistered = false;
                    }

                    // The status text asks the user to turn Wi-Fi on, and the pager is hidden.
                    statusText.setText(getResources().getString(R.string.wifi_enable));
                    statusText.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("WifiNetworksActivity.wifiStateChange ERROR:", e.getMessage());
        }
    }
}
