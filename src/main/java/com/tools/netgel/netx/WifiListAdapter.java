/*
 * Binds ScanResult items to list rows. ArrayAdapter holds the list, and getView fills one row per
 * network with its SSID, channel, level in dBm and a signal icon. The theme is fetched from the
 * NetworkScanner on every getView call, so rows bound after a theme change use the new colours.
 * frequencyToChannel is static and package-visible, usable without an adapter.
 */
package com.tools.netgel.netx;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of the Wi-Fi lists: each network's SSID, channel and signal, with the theme's signal
 * strength icon. The list it is given stays shared, so clear() empties the caller's list.
 */
public class WifiListAdapter extends ArrayAdapter<ScanResult> {

    /**
     * Row layout resource, inflated when no recycled view is given.
     */
    private final int layout;
    /**
     * Used only to look up the current theme colours.
     */
    private final NetworkScanner networkScanner;

    WifiListAdapter(Context context, int layout, ArrayList<ScanResult> scanResults, NetworkScanner networkScanner) {
        super(context, layout, scanResults);
        this.layout = layout;
        this.networkScanner = networkScanner;
    }

    /**
     * The channel of a frequency in MHz: 2412 to 2472 give 1 to 13 and 2484 gives 14, the 5 GHz
     * band gives 36 and above. So a channel of 14 or below is always a 2.4 GHz network.
     */
    static int frequencyToChannel(int frequency) {
        if (frequency == 2484) {
            return 14;
        }
        if (frequency < 2484) {
            // Integer division: 2412 gives 1, 2437 gives 6 and 2472 gives 13.
            return (frequency - 2407) / 5;
        }
        // 5180 gives 36 and 5320 gives 64, the same pairs as the 5 GHz low graph's channel map.
        return (frequency - 5000) / 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is; every field is set again below, so nothing from its
        // earlier network remains.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        ScanResult scanResult = getItem(position);
        ThemeColors theme = networkScanner.getThemeResources();

        TextView ssidText = view.findViewById(R.id.textViewSsid);
        ssidText.setText(scanResult.SSID);
        ssidText.setTextColor(theme.textColor);

        TextView channelText = view.findViewById(R.id.textViewChannel);
        channelText.setText(getContext().getString(R.string.wifi_channel, frequencyToChannel(scanResult.frequency)));
        channelText.setTextColor(theme.secondaryTextColor);

        TextView signalText = view.findViewById(R.id.textViewSignal);
        // wifi_signal receives the raw level in dBm.
        signalText.setText(getContext().getString(R.string.wifi_signal, scanResult.level));
        signalText.setTextColor(theme.secondaryTextColor);

        // Four bars as the system counts them: low, medium, high and full.
        int[] icons = {theme.wifiLowIcon, theme.wifiMediumIcon, theme.wifiHighIcon, theme.wifiIcon};
        ImageView signalImage = view.findViewById(R.id.imageViewSignal);
        // With four levels, calculateSignalLevel returns 0 to 3, so the index always fits the
        // array.
        signalImage.setImageResource(icons[WifiManager.calculateSignalLevel(scanResult.level, icons.length)]);
        return view;
    }
}
