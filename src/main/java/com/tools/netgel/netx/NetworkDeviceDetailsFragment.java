/*
 * Shows one scanned device as a tab host with Info, Settings (only when the device's role is not
 * 1), Tools and Monitor tabs. newInstance stores the MAC and IP in the arguments. onCreateView
 * reads them back, takes the current network and device list from MainActivity, and finds the
 * device: by MAC up to Android P, by IP after. The tab-change listener and the tab-building loop
 * share lastTab and the same colouring rule, which depends on the current tab and the device's
 * online status. If the arguments, the activity or the device are missing, the plain inflated
 * layout is returned.
 */
package com.tools.netgel.netx;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NetworkDeviceDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NetworkDeviceDetailsFragment extends Fragment {
    
    /**
     * Current network taken from MainActivity in onCreateView; it stays null when there is no
     * activity.
     */
    public ConnectionSettings settings;
    
    /**
     * The device shown, found in MainActivity's device list; it stays null if no entry matches,
     * and then no tabs are built.
     */
    public ConnectionProfile device;
    
    /**
     * Tab id to go back to when Monitor is refused. It starts at Info, the first tab added, and is
     * updated after each accepted change.
     */
    private String lastTab = "Info";
    
    private ThemeColors theme;
    
    /**
     * Converts density-independent pixels to screen pixels by the display density, so 30 dp is 60
     * px at density 2.0.
     */
    private float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }
    
    /**
     * The MAC and IP travel in the fragment arguments under two keys, which must match the keys
     * onCreateView reads.
     */
    static NetworkDeviceDetailsFragment newInstance(String mac, String ip) {
        NetworkDeviceDetailsFragment fragment = new NetworkDeviceDetailsFragment();
        Bundle args = new Bundle();
        args.putString("network_device_mac", mac);
        args.putString("network_device_ip", ip);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_network_device_details, container, false);
        
        // Without arguments there is no MAC or IP to look up, so the bare, uncoloured layout is
        // returned.
        if (getArguments() != null) {
            String mac = getArguments().getString("network_device_mac");
            String ip = getArguments().getString("network_device_ip");
    
            theme = NetworkScanner.getInstance(rootView.getContext()).getThemeResources();
    
            // getActivity is null when the fragment is detached; the cast assumes the host is
            // MainActivity.
            MainActivity mainActivity = (MainActivity) getActivity();
            
            if (mainActivity != null) {
                settings = mainActivity.getCurrentNetwork();
                
                // Up to Android P the device is matched by MAC; on later versions it is matched by
                // the IP converted to a long.
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    device = mainActivity.getDevices().getByMac(mac);
                } else {
                    Long ipLong = NetworkScanner.ipToLong(ip);
                    device = mainActivity.getDevices().getByIp(ipLong);
                    if (device == null) {
                        // If the plain IP matches nothing, a second lookup uses the value
                        // ipWithSuffixToLong gives for suffix 0.
                        Long ipLongOld = NetworkScanner.ipWithSuffixToLong(ip, 0);
                        device = mainActivity.getDevices().getByIp(ipLongOld);
                    }
                }
                // A device no longer in the list, as after a rescan, gets the view with no tabs.
                if (device == null) {
                    return rootView;
                }
                
                FragmentTabHost fragmentTabHost = rootView.findViewById(R.id.tabHost);
                // setup has to run before any addTab. Tab contents go into the standard tabcontent
                // container and are managed by this fragment's child fragment manager.
                fragmentTabHost.setup(mainActivity, getChildFragmentManager(), android.R.id.tabcontent);
    
                Drawable infoIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.info_tab, null);
                // Indicators carry an icon and empty text. The tags Info, Settings, Tools and
                // Monitor are the tab ids that the listener and lastTab compare.
                fragmentTabHost.addTab(fragmentTabHost.newTabSpec("Info").setIndicator("", infoIcon), DeviceInfoFragment.class, null);
                
                // Settings exists only when role is not 1, so the tab indices shift: without it,
                // Tools is 1 and Monitor is 2.
                if (device.role != 1) {
                    Drawable settingsIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.settings_tab, null);
                    fragmentTabHost.addTab(fragmentTabHost.newTabSpec("Settings").setIndicator("", settingsIcon), DeviceSettingsFragment.class, null);
                }
    
                Drawable toolsIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.tools_tab, null);
                fragmentTabHost.addTab(fragmentTabHost.newTabSpec("Tools").setIndicator("", toolsIcon), DeviceToolsFragment.class, null);
    
                Drawable monitorIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.monitor_tab, null);
                fragmentTabHost.addTab(fragmentTabHost.newTabSpec("Monitor").setIndicator("", monitorIcon), NetworkDeviceDetailsFragment2.class, null);
                
                TabWidget tabWidget = fragmentTabHost.getTabWidget();
                tabWidget.setDividerDrawable(null);
    
                // Runs on each tab change. It may refuse Monitor, then recolours every icon, then
                // records the tab in lastTab.
                fragmentTabHost.setOnTabChangedListener(tabId -> {
                    // The Monitor check runs only when the Settings tab exists, so the indices
                    // used below (Info 0, Settings 1, Tools 2) hold.
                    if (device.role != 1) {
                        if (tabId.equals("Monitor")) {
                            // Monitor needs an SSH username. A null one shows the configure_ssh
                            // message and switches back to the tab in lastTab.
                            if (device.getSshUsername() == null) {
                                Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.configure_ssh), Toast.LENGTH_SHORT).show();
                                // go back to the previous tab, which stays the last one
                                tabId = lastTab;
                                switch (lastTab) {
                                    case "Settings":
                                        fragmentTabHost.setCurrentTab(1);
                                        break;
                                    case "Tools":
                                        fragmentTabHost.setCurrentTab(2);
                                        break;
                                    case "Info":
                                        fragmentTabHost.setCurrentTab(0);
                                        break;
                                }
                            } else {
                                // An empty username is refused the same way as a null one.
                                if (device.getSshUsername().isEmpty()) {
                                    Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.configure_ssh), Toast.LENGTH_SHORT).show();
                                    // go back to the previous tab, which stays the last one
                                    tabId = lastTab;
                                    switch (lastTab) {
                                        case "Settings":
                                            fragmentTabHost.setCurrentTab(1);
                                            break;
                                        case "Tools":
                                            fragmentTabHost.setCurrentTab(2);
                                            break;
                                        case "Info":
                                            fragmentTabHost.setCurrentTab(0);
                                            break;
                                    }
                                }
                            }
                        }
                    }
        
                    // Same colouring rule as at creation. The current tab gets lightAccentColor, and
                    // every tab does while the device is offline.
                    for (int i = 0; i < tabWidget.getChildCount(); i++) {
                        View child = tabWidget.getChildAt(i);
                        ImageView tabIcon = child.findViewById(android.R.id.icon);
                        if (i == fragmentTabHost.getCurrentTab() || !device.getStatus().getSecond()) {
                            tabIcon.setColorFilter(theme.lightAccentColor);
                        } else {
                            tabIcon.setColorFilter(theme.darkAccentColor);
                        }
                    }
                    
                    // After a refusal, tabId was set to lastTab, so lastTab keeps the last
                    // accepted tab and never becomes Monitor.
                    lastTab = tabId;
                });
    
                // Sizes and colours each indicator once at creation; after that, the listener only
                // recolours them.
                for (int i = 0; i < tabWidget.getChildCount(); i++) {
                    View child = tabWidget.getChildAt(i);
                    // Each tab is 30 dp high, and with weight 1 every tab gets an equal share of
                    // the row width.
                    int heightPixels = (int) dpToPx(getContext(), 30f);
                    child.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, heightPixels, 1.0f));
                    ImageView tabIcon = child.findViewById(android.R.id.icon);
                    if (getActivity() != null) {
                        // Icons are 18 dp square with a 4 dp top margin.
                        int icon_size = (int) dpToPx(getContext(), 18f);
                        int margin_top = (int) dpToPx(getContext(), 4f);
                        LinearLayout.LayoutParams icon_params = new LinearLayout.LayoutParams(icon_size,icon_size);
                        icon_params.setMargins(0,margin_top,0,0);
                        tabIcon.setLayoutParams(icon_params);
                    }
                    // Same rule as in the listener: light for the current tab, or for every tab
                    // when getStatus().getSecond() is false.
                    if (i == fragmentTabHost.getCurrentTab() || !device.getStatus().getSecond()) {
                        tabIcon.setColorFilter(theme.lightAccentColor);
                    } else {
                        tabIcon.setColorFilter(theme.darkAccentColor);
                    }
                    // Tab background marks device state: textColor when online, offlineColor when
                    // offline.
                    child.setBackgroundColor(device.getStatus().getSecond() ? theme.textColor : theme.offlineColor);
                }
                
                // The main layout gets the theme background only on the path where the tabs were
                // built.
                LinearLayout linearLayout = rootView.findViewById(R.id.linearLayoutMain);
                linearLayout.setBackgroundColor(theme.backgroundColor);
            }
        }
        
        // Reached with the full tab layout, or with the bare layout when the arguments or the
        // activity were missing.
        return rootView;
    }
    
}
