/*
 * Shows whether a device's Wake-on-LAN and SSH access are configured, as four check or close
 * icons, and lets the user edit both through modal dialogs. onCreateView takes the device object
 * from the parent NetworkDeviceDetailsFragment and themes the rows. Unless the device's role is 1,
 * it also wires the two rows to their dialogs and paints the icons. Each dialog is prefilled from
 * the device, and its save icon gets a listener holding this fragment and the dialog's fields.
 * saveWolSettings and saveSshSettings take those fields, write them into the shared device,
 * persist it through AppSettings.updateDevice, repaint the icons and close the dialog.
 */
package com.tools.netgel.netx;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class DeviceSettingsFragment extends Fragment
{
    /**
     * Singleton scanner that supplies the theme and the setting that masks the MAC address in the
     * WOL dialog.
     */
    private NetworkScanner networkScanner;
    /**
     * Settings store; both save methods persist the edited device through its updateDevice.
     */
    private AppSettings database;
    /**
     * The same object the parent fragment holds, so each value a save method assigns is visible to
     * the parent at once, even if that save later stops before persisting.
     */
    private ConnectionProfile device;
    /**
     * These four icon views are assigned only when the device's role is not 1; updateIcons
     * dereferences all of them, so it must not run while they are null.
     */
    private ImageView localWolIcon;
    private ImageView internetWolIcon;
    private ImageView localSshIcon;
    private ImageView internetSshIcon;
    /**
     * Theme values read once in onCreateView and reused by both dialogs and by updateIcons.
     */
    private ThemeColors theme;

    /**
     * Inflates the layout and reads the services before anything uses the theme; the device lookup
     * must also come before the role check below, which dereferences device.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_network_device_details_settings, container, false);
        database = AppSettings.getInstance(view.getContext());
        networkScanner = NetworkScanner.getInstance(view.getContext());
        theme = networkScanner.getThemeResources();
        // The device comes from the parent NetworkDeviceDetailsFragment. The cast requires
        // getParentFragment() to return that type, and device stays null when it returns null.
        if (getParentFragment() != null)
            device = ((NetworkDeviceDetailsFragment) this.getParentFragment()).device;
        LinearLayout linearLayoutWakeOnLAN = view.findViewById(R.id.linearLayoutWakeOnLAN);
        linearLayoutWakeOnLAN.setBackgroundResource(theme.clickBackground);
        LinearLayout linearLayoutSSH = view.findViewById(R.id.linearLayoutSSH);
        linearLayoutSSH.setBackgroundResource(theme.clickBackground);
        TextView textViewNetworkDeviceWakeOnLAN = view.findViewById(R.id.textViewNetworkDeviceWakeOnLAN);
        textViewNetworkDeviceWakeOnLAN.setTextColor(theme.secondaryTextColor);
        TextView textViewLocalWOL = view.findViewById(R.id.textViewLocalWOL);
        textViewLocalWOL.setTextColor(theme.secondaryTextColor);
        TextView textViewInternetWOL = view.findViewById(R.id.textViewInternetWOL);
        textViewInternetWOL.setTextColor(theme.secondaryTextColor);
        View oneView = view.findViewById(R.id.oneView);
        oneView.setBackgroundColor(theme.dividerColor);
        TextView textViewNetworkDeviceSSH = view.findViewById(R.id.textViewNetworkDeviceSSH);
        textViewNetworkDeviceSSH.setTextColor(theme.secondaryTextColor);
        TextView textViewLocalSSH = view.findViewById(R.id.textViewLocalSSH);
        textViewLocalSSH.setTextColor((theme.secondaryTextColor));
        TextView textViewInternetSSH = view.findViewById(R.id.textViewInternetSSH);
        textViewInternetSSH.setTextColor(theme.secondaryTextColor);
        // With role 1 the rows are themed but get no click listeners and the icon fields stay
        // null, so neither dialog can open and neither save method is reached from here.
        if (device.role != 1)
        {
            localWolIcon = view.findViewById(R.id.imageViewLocalWOL);
            internetWolIcon = view.findViewById(R.id.imageViewInternetWOL);
            linearLayoutWakeOnLAN.setOnClickListener(v -> showWolDialog(v));
            localSshIcon = view.findViewById(R.id.imageViewLocalSSH);
            internetSshIcon = view.findViewById(R.id.imageViewInternetSSH);
            linearLayoutSSH.setOnClickListener(v -> showSshDialog(v));
            // Paints the icons from the stored settings; the save methods call it again after each
            // successful save.
            updateIcons(device);
        }
        return view;
    }

    /**
     * Adds nothing beyond the base class; all setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * For each of the four icons, picks either the theme's check icon tinted with the dark accent
     * or close_dark tinted with the icon colour. A port of -1 counts as unset in every check.
     */
    private void updateIcons(ConnectionProfile deviceInfo)
    {
        // Local WOL needs only a non-null address and a port other than -1; unlike the other three
        // checks, an empty address still shows the check icon.
        if (deviceInfo.getWolIpAddress() != null && deviceInfo.getWolPort() != -1)
        {
            localWolIcon.setImageResource(theme.checkIcon);
            localWolIcon.setColorFilter(theme.darkAccentColor);
        }
        else
        {
            localWolIcon.setImageResource(R.drawable.close_dark);
            localWolIcon.setColorFilter(theme.iconColor);
        }
        // Internet WOL needs a non-empty internet address and an internet WOL port other than -1.
        if (deviceInfo.getInternetIpAddress() != null && !deviceInfo.getInternetIpAddress().equals("") && deviceInfo.getInternetWolPort() != -1)
        {
            internetWolIcon.setImageResource(theme.checkIcon);
            internetWolIcon.setColorFilter(theme.darkAccentColor);
        }
        else
        {
            internetWolIcon.setImageResource(R.drawable.close_dark);
            internetWolIcon.setColorFilter(theme.iconColor);
        }
        // Local SSH needs a non-empty username, password and SSH address plus an SSH port other
        // than -1; for example, username "admin" with an empty password shows the close icon.
        if (deviceInfo.getSshUsername() != null && !deviceInfo.getSshUsername().equals("") && deviceInfo.getSshPassword() != null && !deviceInfo.getSshPassword().equals("") && deviceInfo.getSshIpAddress() != null && !deviceInfo.getSshIpAddress().equals("") && deviceInfo.getSshPort() != -1)
        {
            localSshIcon.setImageResource(theme.checkIcon);
            localSshIcon.setColorFilter(theme.darkAccentColor);
        }
        else
        {
            localSshIcon.setImageResource(R.drawable.close_dark);
            localSshIcon.setColorFilter(theme.iconColor);
        }
        // Internet SSH reuses the local username and password but takes the internet address,
        // which the internet WOL check also reads, so changing that address in either dialog can
        // flip both internet icons.
        if (deviceInfo.getSshUsername() != null && !deviceInfo.getSshUsername().equals("") && deviceInfo.getSshPassword() != null && !deviceInfo.getSshPassword().equals("") && deviceInfo.getInternetIpAddress() != null && !deviceInfo.getInternetIpAddress().equals("") && deviceInfo.getInternetSshPort() != -1)
        {
            internetSshIcon.setImageResource(theme.checkIcon);
            internetSshIcon.setColorFilter(theme.darkAccentColor);
        }
        else
        {
            internetSshIcon.setImageResource(R.drawable.close_dark);
            internetSshIcon.setColorFilter(theme.iconColor);
        }
    }

    /**
     * Builds a title-less dialog from dialog_ssh, themes every label and field, and prefills the
     * fields from the device; nothing is written back until the save icon is tapped and
     * saveSshSettings accepts the input.
     */
    private void showSshDialog(View view)
    {
        Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ssh);
        LinearLayout layoutMain = dialog.findViewById(R.id.linearLayoutMain);
        layoutMain.setBackgroundColor(theme.backgroundColor);
        LinearLayout layoutTitle = dialog.findViewById(R.id.linearLayoutTitle);
        layoutTitle.setBackgroundColor(theme.darkAccentColor);
        TextView textViewDeviceNameDialog = dialog.findViewById(R.id.textViewDeviceNameDialog);
        textViewDeviceNameDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewDeviceNameValueDialog = dialog.findViewById(R.id.textViewDeviceNameValueDialog);
        textViewDeviceNameValueDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewUsernameDialog = dialog.findViewById(R.id.textViewUsernameDialog);
        textViewUsernameDialog.setTextColor(theme.secondaryTextColor);
        EditText editTextUsernameValueDialog = dialog.findViewById(R.id.editTextUsernameValueDialog);
        editTextUsernameValueDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewPassDialog = dialog.findViewById(R.id.textViewPassDialog);
        textViewPassDialog.setTextColor(theme.secondaryTextColor);
        EditText editTextPasswordValueDialog = dialog.findViewById(R.id.editTextPasswordValueDialog);
        editTextPasswordValueDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewLocalConfigurationDialog = dialog.findViewById(R.id.textViewLocalConfigurationDialog);
        textViewLocalConfigurationDialog.setTextColor(theme.textColor);
        TextView textViewLocalIPAddressDialog = dialog.findViewById(R.id.textViewLocalIPAddressDialog);
        textViewLocalIPAddressDialog.setTextColor(theme.secondaryTextColor);
        EditText editTextLocalIPAddressValueDialog = dialog.findViewById(R.id.editTextLocalIPAddressValueDialog);
        // The local address field is kept to one line and given the cap-characters input flag.
        editTextLocalIPAddressValueDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editTextLocalIPAddressValueDialog.setSingleLine();
        editTextLocalIPAddressValueDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewLocalSSHPortDialog = dialog.findViewById(R.id.textViewLocalSSHPortDialog);
        textViewLocalSSHPortDialog.setTextColor(theme.secondaryTextColor);
        EditText editTextLocalSSHPortValueDialog = dialog.findViewById(R.id.editTextLocalSSHPortValueDialog);
        // Port fields ask for number input only as a keyboard hint; the save method still parses
        // the text and rejects anything Integer.parseInt refuses.
        editTextLocalSSHPortValueDialog.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        editTextLocalSSHPortValueDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewInternetConfigurationDialog = dialog.findViewById(R.id.textViewInternetConfigurationDialog);
        textViewInternetConfigurationDialog.setTextColor(theme.textColor);
        TextView textViewInternetIPAddressDialog = dialog.findViewById(R.id.textViewInternetIPAddressDialog);
        textViewInternetIPAddressDialog.setTextColor(theme.secondaryTextColor);
        EditText editTextInternetIPAddressValueDialog = dialog.findViewById(R.id.editTextInternetIPAddressValueDialog);
        editTextInternetIPAddressValueDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewInternetSSHPortDialog = dialog.findViewById(R.id.textViewInternetSSHPortDialog);
        textViewInternetSSHPortDialog.setTextColor(theme.secondaryTextColor);
        EditText editTextInternetSSHPortValueDialog = dialog.findViewById(R.id.editTextInternetSSHPortValueDialog);
        editTextInternetSSHPortValueDialog.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        editTextInternetSSHPortValueDialog.setTextColor(theme.secondaryTextColor);
        ImageView imageViewSave = dialog.findViewById(R.id.imageViewSave);
        // The listener is given this fragment, the six fields and the dialog; saveSshSettings
        // takes the same fields and dismisses the dialog only after both ports parse.
        imageViewSave.setOnClickListener(new SshSaveListener(this, editTextUsernameValueDialog, editTextPasswordValueDialog, editTextLocalIPAddressValueDialog, editTextLocalSSHPortValueDialog, editTextInternetIPAddressValueDialog, editTextInternetSSHPortValueDialog, dialog));
        ImageView imageViewClose = dialog.findViewById(R.id.imageViewClose);
        // Closing discards any edits, since the fields are copied into the device only by a save.
        imageViewClose.setOnClickListener(v -> dialog.dismiss());
        // The header shows the user-given name, or the default name while the name is null.
        String menuTitle = (device.getName() != null) ? device.getName() : device.getDefaultName();
        textViewDeviceNameValueDialog.setText(menuTitle);
        editTextUsernameValueDialog.setText(device.getSshUsername());
        editTextPasswordValueDialog.setText(device.getSshPassword());
        // Prefilled with the stored SSH address, or with the first discovered address while none is
        // stored.
        String sshIpAddress = device.getSshIpAddress();
        // The get(0) fallback requires at least one discovered address whenever no SSH address is
        // stored.
        editTextLocalIPAddressValueDialog.setText((sshIpAddress != null && !sshIpAddress.isEmpty()) ? sshIpAddress : device.getIpAddresses().get(0));
        // An unset port of -1 appears as the text "-1", which parses, so saving it unchanged keeps
        // -1 and the icon stays close.
        editTextLocalSSHPortValueDialog.setText(String.valueOf(device.getSshPort()));
        editTextInternetIPAddressValueDialog.setText(device.getInternetIpAddress());
        editTextInternetSSHPortValueDialog.setText(String.valueOf(device.getInternetSshPort()));
        dialog.show();
    }

    /**
     * Built like the SSH dialog but from dialog_wake_on_lan, with a read-only MAC line in place of
     * credentials; its save listener gets this fragment, the four editable fields and the dialog.
     */
    private void showWolDialog(View view)
    {
        Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wake_on_lan);
        LinearLayout layoutMain = dialog.findViewById(R.id.linearLayoutMain);
        layoutMain.setBackgroundColor(theme.backgroundColor);
        LinearLayout layoutTitle = dialog.findViewById(R.id.linearLayoutTitle);
        layoutTitle.setBackgroundColor(theme.darkAccentColor);
        TextView textViewDeviceNameDialog = dialog.findViewById(R.id.textViewDeviceNameDialog);
        textViewDeviceNameDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewDeviceNameValueDialog = dialog.findViewById(R.id.textViewDeviceNameValueDialog);
        textViewDeviceNameValueDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewMACAddressDialog = dialog.findViewById(R.id.textViewMACAddressDialog);
        textViewMACAddressDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewMACAddressValueDialog = dialog.findViewById(R.id.textViewMACAddressValueDialog);
        textViewMACAddressValueDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewLocalConfigurationDialog = dialog.findViewById(R.id.textViewLocalConfigurationDialog);
        textViewLocalConfigurationDialog.setTextColor(theme.textColor);
        TextView textViewLocalIPAddressDialog = dialog.findViewById(R.id.textViewLocalIPAddressDialog);
        textViewLocalIPAddressDialog.setTextColor(theme.secondaryTextColor);
        EditText editTextLocalIPAddressValueDialog = dialog.findViewById(R.id.editTextLocalIPAddressValueDialog);
        editTextLocalIPAddressValueDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editTextLocalIPAddressValueDialog.setSingleLine();
        editTextLocalIPAddressValueDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewLocalWOLPortDialog = dialog.findViewById(R.id.textViewLocalWOLPortDialog);
        textViewLocalWOLPortDialog.setTextColor(theme.secondaryTextColor);
        EditText editTextLocalWOLPortValueDialog = dialog.findViewById(R.id.editTextLocalWOLPortValueDialog);
        editTextLocalWOLPortValueDialog.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        editTextLocalWOLPortValueDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewInternetConfigurationDialog = dialog.findViewById(R.id.textViewInternetConfigurationDialog);
        textViewInternetConfigurationDialog.setTextColor(theme.textColor);
        TextView textViewInternetIPAddressDialog = dialog.findViewById(R.id.textViewInternetIPAddressDialog);
        textViewInternetIPAddressDialog.setTextColor(theme.secondaryTextColor);
        EditText editTextInternetIPAddressValueDialog = dialog.findViewById(R.id.editTextInternetIPAddressValueDialog);
        editTextInternetIPAddressValueDialog.setTextColor(theme.secondaryTextColor);
        TextView textViewInternetWOLPortDialog = dialog.findViewById(R.id.textViewInternetWOLPortDialog);
        textViewInternetWOLPortDialog.setTextColor(theme.secondaryTextColor);
        EditText editTextInternetWOLPortValueDialog = dialog.findViewById(R.id.editTextInternetWOLPortValueDialog);
        editTextInternetWOLPortValueDialog.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        editTextInternetWOLPortValueDialog.setTextColor(theme.secondaryTextColor);
        ImageView imageViewSave = dialog.findViewById(R.id.imageViewSave);
        imageViewSave.setOnClickListener(new WolSaveListener(this, editTextLocalIPAddressValueDialog, editTextLocalWOLPortValueDialog, editTextInternetIPAddressValueDialog, editTextInternetWOLPortValueDialog, dialog));
        ImageView imageViewClose = dialog.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(v -> dialog.dismiss());
        String menuTitle = (device.getName() != null) ? device.getName() : device.getDefaultName();
        textViewDeviceNameValueDialog.setText(menuTitle);
        textViewMACAddressValueDialog.setText(device.getMac());
        // A hide setting of 1 swaps the shown MAC for a fixed mask; only the label changes, not
        // the device.
        if (networkScanner.getHideMacAddress() == 1)
            textViewMACAddressValueDialog.setText("XX:XX:XX:XX:XX:XX");
        // Unlike the SSH dialog, the local address is not replaced by a discovered address when
        // none is stored.
        editTextLocalIPAddressValueDialog.setText(device.getWolIpAddress());
        editTextLocalWOLPortValueDialog.setText(String.valueOf(device.getWolPort()));
        editTextInternetIPAddressValueDialog.setText(device.getInternetIpAddress());
        editTextInternetWOLPortValueDialog.setText(String.valueOf(device.getInternetWolPort()));
        dialog.show();
    }

    /**
     * Checks and stores the WOL fields in order: local address, local port, internet address,
     * internet port. Each value is written into the device as soon as it passes, so a later
     * failure returns with earlier values already changed in memory but not persisted. Example:
     * local port "9" and remote port "abc" set the WOL address, WOL port 9 and internet address,
     * show a toast, reset the remote field and return without updateDevice, repaint or dismiss.
     * view only supplies the toast's context.
     */
    public void saveWolSettings(EditText editTextLocalIPAddressValueDialog, EditText editTextLocalWOLPortValueDialog, EditText editTextInternetIPAddressValueDialog, EditText editTextInternetWOLPortValueDialog, Dialog dialog, View view)
    {
        String lastIPAddress = device.getWolIpAddress();
        // A blank local address means keep the previous one: the field is refilled before being
        // copied into the device.
        if (String.valueOf(editTextLocalIPAddressValueDialog.getText()).isEmpty())
            editTextLocalIPAddressValueDialog.setText(lastIPAddress);
        this.device.setWolIpAddress(String.valueOf(editTextLocalIPAddressValueDialog.getText()));
        int lastLocalWOLPort = device.getWolPort();
        try
        {
            // Parsed only to validate; Integer.valueOf parses the same text again below. No range
            // is checked, so "70000" or "-5" are accepted.
            Integer.parseInt(editTextLocalWOLPortValueDialog.getText().toString());
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(view.getContext(), "Local port number is not valid.", Toast.LENGTH_SHORT).show();
            // Puts the previous port back in the field, then returns with the dialog still open.
            editTextLocalWOLPortValueDialog.setText(String.valueOf(lastLocalWOLPort));
            return;
        }
        this.device.setWolPort(Integer.valueOf(editTextLocalWOLPortValueDialog.getText().toString()));
        // The internet address gets no blank check, so an empty field stores "", which updateIcons
        // treats as unset.
        this.device.setInternetIpAddress(String.valueOf(editTextInternetIPAddressValueDialog.getText()));
        int lastInternetWOLPort = device.getInternetWolPort();
        try
        {
            Integer.parseInt(editTextInternetWOLPortValueDialog.getText().toString());
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(view.getContext(), "Remote port number is not valid.", Toast.LENGTH_SHORT).show();
            editTextInternetWOLPortValueDialog.setText(String.valueOf(lastInternetWOLPort));
            return;
        }
        this.device.setInternetWolPort(Integer.valueOf(editTextInternetWOLPortValueDialog.getText().toString()));
        // Reached only when both ports parsed: persist first, then repaint from the updated
        // device, then close.
        this.database.updateDevice(device);
        updateIcons(device);
        dialog.dismiss();
    }

    /**
     * Follows the same check-then-store order as saveWolSettings, starting with username and
     * password, which are copied unchecked; empty values are stored and turn both SSH icons to
     * close.
     */
    public void saveSshSettings(EditText editTextUsernameValueDialog, EditText editTextPasswordValueDialog, EditText editTextLocalIPAddressValueDialog, EditText editTextLocalSSHPortValueDialog, EditText editTextInternetIPAddressValueDialog, EditText editTextInternetSSHPortValueDialog, Dialog dialog, View view)
    {
        this.device.setSshUsername(String.valueOf(editTextUsernameValueDialog.getText()));
        this.device.setSshPassword(String.valueOf(editTextPasswordValueDialog.getText()));
        String lastIPAddress = device.getSshIpAddress();
        // A blank local SSH address restores the previously stored one.
        if (String.valueOf(editTextLocalIPAddressValueDialog.getText()).isEmpty())
            editTextLocalIPAddressValueDialog.setText(lastIPAddress);
        this.device.setSshIpAddress(String.valueOf(editTextLocalIPAddressValueDialog.getText()));
        int lastLocalSSHPort = device.getSshPort();
        try
        {
            // Validation only; Integer.valueOf parses the text again, with no port range check.
            Integer.parseInt(editTextLocalSSHPortValueDialog.getText().toString());
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(view.getContext(), "Local port number is not valid.", Toast.LENGTH_SHORT).show();
            editTextLocalSSHPortValueDialog.setText(String.valueOf(lastLocalSSHPort));
            return;
        }
        this.device.setSshPort(Integer.valueOf(editTextLocalSSHPortValueDialog.getText().toString()));
        // Writes the same internet address field that the WOL dialog edits, so saving here also
        // changes the address the internet WOL check reads.
        this.device.setInternetIpAddress(String.valueOf(editTextInternetIPAddressValueDialog.getText()));
        int lastInternetSSHPort = device.getInternetSshPort();
        try
        {
            Integer.parseInt(editTextInternetSSHPortValueDialog.getText().toString());
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(view.getContext(), "Remote port number is not valid.", Toast.LENGTH_SHORT).show();
            // At this point the username, password, local address, local port and internet address
            // are already set on the device, but nothing is persisted and the dialog stays open.
            editTextInternetSSHPortValueDialog.setText(String.valueOf(lastInternetSSHPort));
            return;
        }
        this.device.setInternetSshPort(Integer.valueOf(editTextInternetSSHPortValueDialog.getText().toString()));
        this.database.updateDevice(device);
        updateIcons(device);
        dialog.dismiss();
    }
}
