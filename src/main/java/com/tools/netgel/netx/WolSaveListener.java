/*
 * Click listener for the Wake-on-LAN dialog's save button that forwards four address and port
 * fields, the dialog and the clicked view to the fragment. It holds the EditText views, not their
 * text, so the fragment reads whatever is typed at the moment of the tap.
 */
package com.tools.netgel.netx;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

/**
 * The Wake-on-LAN dialog's save button: hands the dialog's fields to
 * DeviceSettingsFragment.saveWolSettings.
 */
class WolSaveListener implements View.OnClickListener {

    private final DeviceSettingsFragment fragment;
    private final EditText localIpAddress;
    private final EditText localPort;
    private final EditText internetIpAddress;
    private final EditText internetPort;
    private final Dialog dialog;

    WolSaveListener(DeviceSettingsFragment fragment, EditText localIpAddress, EditText localPort, EditText internetIpAddress, EditText internetPort, Dialog dialog) {
        this.fragment = fragment;
        this.localIpAddress = localIpAddress;
        this.localPort = localPort;
        this.internetIpAddress = internetIpAddress;
        this.internetPort = internetPort;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // All checking and storing happens in saveWolSettings; this listener adds nothing of its
        // own.
        fragment.saveWolSettings(localIpAddress, localPort, internetIpAddress, internetPort, dialog, view);
    }
}
