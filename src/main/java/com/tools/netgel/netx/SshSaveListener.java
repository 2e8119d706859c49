package com.tools.netgel.netx;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

/**
 * The SSH dialog's save button: hands the dialog's fields to DeviceSettingsFragment.saveSshSettings.
 */
class SshSaveListener implements View.OnClickListener {

    private final DeviceSettingsFragment fragment;
    private final EditText username;
    private final EditText password;
    private final EditText localIpAddress;
    private final EditText localPort;
    private final EditText internetIpAddress;
    private final EditText internetPort;
    private final Dialog dialog;

    SshSaveListener(DeviceSettingsFragment fragment, EditText username, EditText password, EditText localIpAddress, EditText localPort, EditText internetIpAddress, EditText internetPort, Dialog dialog) {
        this.fragment = fragment;
        this.username = username;
        this.password = password;
        this.localIpAddress = localIpAddress;
        this.localPort = localPort;
        this.internetIpAddress = internetIpAddress;
        this.internetPort = internetPort;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        fragment.saveSshSettings(username, password, localIpAddress, localPort, internetIpAddress, internetPort, dialog, view);
    }
}
