/*
 * Shows two themed rows, ping and port scan, for the device held by the parent
 * NetworkDeviceDetailsFragment. A tap on either row starts PingActivity or PortScanActivity with
 * the device's first address in the "ipv4" extra and PageType.LinearLayout in "pageType".
 */
package com.tools.netgel.netx;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class DeviceToolsFragment extends Fragment
{
    /**
     * Shared with the parent; read only inside the click handlers, so its address list is looked
     * up at tap time.
     */
    private ConnectionProfile device;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_network_device_details_tools, container, false);
        NetworkScanner network = NetworkScanner.getInstance(view.getContext());
        // The theme is read once here and used only for the initial styling.
        ThemeColors theme = network.getThemeResources();
        // The cast requires getParentFragment() to return a NetworkDeviceDetailsFragment. When it
        // returns null, device stays null.
        if (getParentFragment() != null)
            device = ((NetworkDeviceDetailsFragment) this.getParentFragment()).device;
        View oneView = view.findViewById(R.id.oneView);
        LinearLayout pingLinearLayout = view.findViewById(R.id.linearLayoutPing);
        LinearLayout linearLayoutPortScan = view.findViewById(R.id.linearLayoutPortScan);
        TextView pingText = view.findViewById(R.id.textViewPing);
        ImageView pingIcon = view.findViewById(R.id.imageViewPing);
        TextView portScanText = view.findViewById(R.id.textViewPortScan);
        ImageView portScanIcon = view.findViewById(R.id.imageViewStartPortScan);
        oneView.setBackgroundColor(theme.dividerColor);
        pingLinearLayout.setBackgroundResource(theme.clickBackground);
        linearLayoutPortScan.setBackgroundResource(theme.clickBackground);
        pingText.setTextColor(theme.secondaryTextColor);
        pingIcon.setImageResource(theme.arrowIcon);
        portScanText.setTextColor(theme.secondaryTextColor);
        portScanIcon.setImageResource(theme.arrowIcon);
        pingLinearLayout.setOnClickListener(v ->
        {
            Intent activityIntent = new Intent(v.getContext(), PingActivity.class);
            // get(0) needs a non-null device with at least one address; that entry goes into
            // "ipv4" without any check of its form.
            activityIntent.putExtra("ipv4", device.getIpAddresses().get(0));
            // PageType is an enum, so putExtra stores it as a Serializable.
            activityIntent.putExtra("pageType", PageType.LinearLayout);
            startActivity(activityIntent);
        });
        linearLayoutPortScan.setOnClickListener(v ->
        {
            Intent activityIntent = new Intent(v.getContext(), PortScanActivity.class);
            activityIntent.putExtra("ipv4", device.getIpAddresses().get(0));
            activityIntent.putExtra("pageType", PageType.LinearLayout);
            startActivity(activityIntent);
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
