/*
 * Displays Wi-Fi scan results in a themed ListView with no dividers, fed by the adapter passed to
 * newInstance. Both the adapter and the list view are static, so each newInstance call replaces
 * the adapter for every instance, and updateVisibility acts on whichever view was created last.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class WifiListFragment extends Fragment
{
    @SuppressLint("StaticFieldLeak")
    private static WifiListAdapter adapter;

    @SuppressLint("StaticFieldLeak")
    private static ListView wifiListView;

    /**
     * Must run before the view is created, because onCreateView binds whichever adapter this call
     * stored last.
     */
    public static WifiListFragment newInstance(WifiListAdapter currentAdapter)
    {
        WifiListFragment fragment = new WifiListFragment();
        adapter = currentAdapter;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wifi_list, container, false);
        wifiListView = view.findViewById(R.id.wifiListView);
        wifiListView.setAdapter(adapter);
        wifiListView.setDivider(null);
        wifiListView.setDividerHeight(0);
        ThemeColors themeColors = NetworkScanner.getInstance(view.getContext()).getThemeResources();
        wifiListView.setBackgroundColor(themeColors.backgroundColor);
        return view;
    }

    /**
     * Hides the list when the scan is empty and shows it otherwise; it does nothing before any
     * view exists, and scanResults must not be null.
     */
    void updateVisibility(ArrayList<ScanResult> scanResults)
    {
        if (wifiListView != null)
        {
            wifiListView.setVisibility((scanResults.size() == 0) ? View.GONE : View.VISIBLE);
        }
    }
}
