/*
 * Shows the network scanner's shared port list and lets the user add, edit, remove or reset ports.
 * Each change is written to app settings first. The settings' ports are then reloaded into the
 * scanner, and the adapter is cleared and refilled from the scanner through refreshPorts. A reset
 * runs on a separate thread, and the list shows again only when an ACTION_PORT_REFRESH local
 * broadcast arrives. Row selection is kept in selectedPorts, and the static selectMode flag links
 * a row's long press to the click that follows it.
 */
package com.tools.netgel.netx;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;
import java.util.TreeMap;

public class PortSettingsActivity extends BaseFragmentActivity {

  private ListView portListView;
  private PortListAdapter portAdapter;

  private ImageView addPortButton;
  private ImageView deletePortButton;

  private TextView loadingText;

  /**
   * Static, so every instance of this screen shares it. A row's long press sets it and the click
   * handling that follows clears it, so that click does not open the edit dialog.
   */
  public static Boolean selectMode = false;

  /**
   * Ports picked by long press, keyed by port id. While the map is not empty the delete button
   * replaces the add button, and refreshPorts empties it.
   */
  private Map<Integer, HostRecord> selectedPorts = new TreeMap<>();
  LocalBroadcastManager broadcastManager;
  private PortRefreshReceiver portRefreshReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_port_settings);

    // Get singletons
    appSettings = AppSettings.getInstance(this);
    networkScanner = NetworkScanner.getInstance(this);

    themeResources = networkScanner.getThemeResources();
    String selectedLanguage = networkScanner.getLanguageTag();
    applyTheme(themeResources, selectedLanguage);

    // Register Refresh Port Broadcast Receiver
    IntentFilter intentRefreshPortFilter = new IntentFilter();
    // PortRefreshReceiver reacts to this action by hiding the loading text and refilling the list,
    // which ends the loading state that ResetToDefault starts.
    intentRefreshPortFilter.addAction("com.tools.netgel.netx.ACTION_PORT_REFRESH");

    // Register broadcast receiver
    broadcastManager = LocalBroadcastManager.getInstance(this);
    portRefreshReceiver = new PortRefreshReceiver();
    // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as the
    // activity.
    broadcastManager.registerReceiver(portRefreshReceiver, intentRefreshPortFilter);

    // Set background color
    LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout);
    ll.setBackgroundColor(themeResources.darkAccentColor);

    // Set back button handler
    final ImageView ibBack = (ImageView) findViewById(R.id.imageViewBack);
    ibBack.setOnClickListener(v -> finish());

    // Set Add port button image
    addPortButton = (ImageView) findViewById(R.id.addPortImageView);
    addPortButton.setImageResource(themeResources.addIcon);

    // Set Delete port button image
    deletePortButton = (ImageView) findViewById(R.id.deletePortImageView);
    deletePortButton.setImageResource(themeResources.deleteIcon);

    // Load default ports
    if (networkScanner.getDefaultPorts() == null) {
      try {
        Map<Integer, HostRecord> ports = appSettings.getPorts();
        networkScanner.setDefaultPorts(ports);
      } catch (Exception error) {
        error.printStackTrace();
      }
    }

    // Set list view background color
    RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout);
    rl.setBackgroundColor(themeResources.backgroundColor);

    // Fill list view with default ports
    portAdapter = new PortListAdapter(this, R.layout.port, networkScanner.getDefaultPorts());
    portListView = (ListView) findViewById(R.id.portSettingListView);
    portListView.setAdapter(portAdapter);
    portListView.setDivider(null);
    portListView.setDividerHeight(0);

    // Read Load text view
    loadingText = (TextView) findViewById(R.id.textViewLoad);
    loadingText.setTextColor(themeResources.textColor);
    // Dimmed to 38 percent opacity. ResetToDefault makes it visible and the refresh receiver hides
    // it again.
    loadingText.setAlpha(0.38F);

  }

  @Override
  protected void onDestroy() {
    broadcastManager.unregisterReceiver(portRefreshReceiver);
    super.onDestroy();
  }

  /**
   * Adds the port to the selection and shows the delete button in place of the add button.
   */
  private void selectPort(HostRecord port) {
    selectedPorts.put(port.getId(), port);
    addPortButton.setVisibility(View.INVISIBLE);
    deletePortButton.setVisibility(View.VISIBLE);
  }

  private Boolean isPortSelected(HostRecord port) {
    return selectedPorts.containsKey(port.getId());
  }

  /**
   * The add button comes back only when the last selected port is removed. Example: with ports 22
   * and 80 selected, deselecting 80 keeps delete visible, and deselecting 22 afterwards restores
   * add.
   */
  private void deselectPort(HostRecord port) {
    selectedPorts.remove(port.getId());
    addPortButton.setVisibility(View.INVISIBLE);
    deletePortButton.setVisibility(View.VISIBLE);
    if (selectedPorts.values().size() == 0) {
      addPortButton.setVisibility(View.VISIBLE);
      deletePortButton.setVisibility(View.INVISIBLE);
    }
    selectMode = false;
  }

  /**
   * Accepts only decimal text from 0 to 65535. "8080" passes, "70000" fails the range check, and
   * "" or "http" throw NumberFormatException and return false.
   */
  private boolean isValidPortNumber(String portnumberText) {
    try {
      return Integer.valueOf(portnumberText) >= 0 && Integer.valueOf(portnumberText) <= 65535;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Opens the add dialog. On save, the number is validated and compared against every id in the
   * scanner's map, the port is written to settings, and the list is rebuilt. Invalid or duplicate
   * input shows a toast and returns before dismiss, so the dialog stays open for correction.
   */
  public void AddPort(final View view) {
    try {
      // Open Add Port Dialog
      final Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.dialog_add_port);

      // Set dialog title background
      LinearLayout ll = dialog.findViewById(R.id.linearLayoutTitle);
      ll.setBackgroundColor(themeResources.darkAccentColor);

      // Set dialog main background
      ll = dialog.findViewById(R.id.linearLayoutMain);
      ll.setBackgroundColor(themeResources.backgroundColor);

      // Set dialog title
      TextView tv = dialog.findViewById(R.id.textViewTitle);
      tv.setText(getString(R.string.addPort));

      // Set Port number label
      tv = dialog.findViewById(R.id.textViewPortNumberDialog);
      tv.setTextColor(themeResources.textColor);

      // Set port number field
      final EditText portNumberEdit = dialog.findViewById(R.id.editTextPortNumberValueDialog);
      portNumberEdit.setTextColor(themeResources.textColor);

      // Set port name label
      tv = dialog.findViewById(R.id.textViewPortNameDialog);
      tv.setTextColor(themeResources.textColor);

      // Set port name field
      final EditText portNameEdit = dialog.findViewById(R.id.editTextPortNameValueDialog);
      portNameEdit.setSingleLine();
      portNameEdit.setTextColor(themeResources.textColor);

      // Set port description label
      tv = dialog.findViewById(R.id.textViewPortDescriptionDialog);
      tv.setTextColor(themeResources.textColor);

      // Set port Description field
      final EditText portDescriptionEdit = dialog.findViewById(R.id.editTextPortDescriptionValueDialog);
      portDescriptionEdit.setSingleLine();
      portDescriptionEdit.setTextColor(themeResources.textColor);

      // Save dialog changes
      final ImageView imageViewSave = (ImageView) dialog.findViewById(R.id.imageViewSave);
      imageViewSave.setOnClickListener(vw -> {

        // Check if port number is in valid range
        String portnumberText = String.valueOf(portNumberEdit.getText());
        String portnameText = String.valueOf(portNameEdit.getText());
        String portDescriptionText = String.valueOf(portDescriptionEdit.getText());
        if (!isValidPortNumber(portnumberText)) {
          Toast.makeText(vw.getContext(), "Port number is not valid.", Toast.LENGTH_SHORT).show();
          return;
        }

        // Check if port exists
        synchronized (networkScanner.getDefaultPorts().values()) {
          for (HostRecord portSetting : networkScanner.getDefaultPorts().values()) {
            if (portSetting.getId() == Integer.valueOf(portnumberText)) {
              Toast.makeText(vw.getContext(), "Port number is already present.", Toast.LENGTH_SHORT).show();
              return;
            }
          }

          // Add port
          HostRecord portSetting = new HostRecord(Integer.valueOf(portnumberText), portnameText, portDescriptionText);
          // Settings are written first and then reread, so the scanner map and the list show what
          // settings hold afterwards.
          appSettings.addPort(portSetting);

          // Reload Ports
          try {
            Map<Integer, HostRecord> ports = appSettings.getPorts();
            networkScanner.setDefaultPorts(ports);
          } catch (Exception e) {
            e.printStackTrace();
          }
          // addPorts only puts entries and never removes them, so the adapter is cleared first to
          // drop stale rows.
          portAdapter.clearPorts();
          refreshPorts();
        }

        // Close dialog
        dialog.dismiss();
      });

      // Close dialog
      final ImageView imageViewClose = (ImageView) dialog.findViewById(R.id.imageViewClose);
      imageViewClose.setOnClickListener(vt -> dialog.dismiss());

      // Open dialog
      dialog.show();
    } catch (Exception error) {
      // Any failure while building the dialog is logged instead of ending the activity.
      AppLogger.writeLog("PortSettingsActivity.AddPort", error.getMessage());
    }
  }

  /**
   * Deletes every selected port from settings, then reloads the scanner map and rebuilds the list
   * the same way AddPort does. Finally it empties the selection.
   */
  public void RemovePorts(final View view) {
    for (HostRecord portSetting : selectedPorts.values()) {
      appSettings.removePort(portSetting);
    }
    synchronized (networkScanner.getDefaultPorts().values()) {

      // Reload Ports
      try {
        Map<Integer, HostRecord> ports = appSettings.getPorts();
        networkScanner.setDefaultPorts(ports);
      } catch (Exception e) {
        e.printStackTrace();
      }
      portAdapter.clearPorts();
      refreshPorts();
    }
    selectedPorts.clear();
  }

  /**
   * Asks for confirmation, then hides the list behind the loading text and starts
   * PortSettingsRefreshThread. The list comes back only when PortRefreshReceiver gets
   * ACTION_PORT_REFRESH.
   */
  public void ResetToDefault(final View view) {
    try {
      // Ask for confirmation
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      final TextView message = new TextView(this);
      message.setText(R.string.are_you_sure_reset_to_default);
      message.setTextSize(14f);
      message.setTextColor(themeResources.textColor);
      message.setPadding(70, 70, 70, 0);
      message.setGravity(Gravity.FILL);
      builder.setView(message);

      builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {

        // Reload port settings in background
        runOnUiThread(() -> {
          portListView.setVisibility(View.INVISIBLE);
          loadingText.setVisibility(View.VISIBLE);
        });
        (new PortSettingsRefreshThread(PortSettingsActivity.this)).start();
        dialog.dismiss();
      });
      builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        dialog.dismiss();
      });
      AlertDialog builderDialog = builder.create();
      if (builderDialog.getWindow() != null) {
        builderDialog.getWindow().setBackgroundDrawableResource(themeResources.dialogBackground);
      }
      // Button colors are set after show() because AlertDialog creates its buttons only when it is
      // shown. Before that, getButton returns null, which is why each button is checked for null.
      builderDialog.show();
      Button dialogButton = builderDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
      if (dialogButton != null) {
        dialogButton.setTextColor(themeResources.darkAccentColor);
      }
      dialogButton = builderDialog.getButton(DialogInterface.BUTTON_POSITIVE);
      if (dialogButton != null) {
        dialogButton.setTextColor(themeResources.darkAccentColor);
      }
    } catch (Exception e) {
      AppLogger.writeLog("PortSettingsActivity.ResetToDefault", e.getMessage());
    }
}

  /**
   * Copies the scanner's current ports into the adapter and redraws the list, then resets the
   * selection and the add and delete buttons. Callers clear the adapter first.
   */
  private void refreshPorts() {
    synchronized (networkScanner.getDefaultPorts()) {
      // addPorts keys each entry by the record's position field, so the rows are ordered by
      // position rather than by port number.
      portAdapter.addPorts(networkScanner.getDefaultPorts());
    }
    portAdapter.notifyDataSetChanged();
    selectedPorts.clear();
    addPortButton.setVisibility(View.VISIBLE);
    deletePortButton.setVisibility(View.INVISIBLE);
  }

  /**
   * Small menu with two entries. Each handler opens its own dialog through AddPort or
   * ResetToDefault and then closes this menu.
   */
  public void ShowPortMenu(final View view) {
    try {
      // Open Menu Dialog
      final Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.menu_port);

      // Set Add Port image
      ImageView iv = dialog.findViewById(R.id.addPortImageView);
      iv.setColorFilter(themeResources.iconColor);
      TextView tv = dialog.findViewById(R.id.addPortTextView);
      tv.setTextColor(themeResources.textColor);

      // Set Reset to Defaults image
      iv = dialog.findViewById(R.id.resetToDefaultsImageView);
      iv.setColorFilter(themeResources.iconColor);
      tv = dialog.findViewById(R.id.resetToDefaultsTextView);
      tv.setTextColor(themeResources.textColor);

      // Set add port handler
      LinearLayout ll = dialog.findViewById(R.id.addPortLinearLayout);
      ll.setBackgroundResource(themeResources.clickBackground);
      ll.setOnClickListener(vt -> {
        try {
          AddPort(vt);
          dialog.dismiss();
        }
        catch (Exception ex) {
          AppLogger.writeLog("PortSettingsActivity.ShowPortMenu.addPort", ex.getMessage());
        }
      });

      // Set reset to defaults handler
      ll = dialog.findViewById(R.id.resetToDefaultsLinearLayout);
      ll.setBackgroundResource(themeResources.clickBackground);
      ll.setOnClickListener(vt -> {
        try {
          ResetToDefault(vt);
          dialog.dismiss();
        }
        catch (Exception ex) {
          AppLogger.writeLog("PortSettingsActivity.ShowPortMenu.resetToDefault", ex.getMessage());
        }
     });

      // Open dialog
      dialog.show();
    } catch (Exception error) {
      AppLogger.writeLog("PortSettingsActivity.ShowPortMenu", error.getMessage());
    }
  }

  // Port Setting Load Broadcast Receiver class
  private class PortRefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      try {
        String action = intent.getAction();
        if ("com.tools.netgel.netx.ACTION_PORT_REFRESH".equals(action)) {
          AppLogger.writeLog("PortSettingsActivity.PortSettingsBroadcastReceiver.onReceive", "ACTION_PORT_REFRESH");
          portListView.setVisibility(View.VISIBLE);
          loadingText.setVisibility(View.INVISIBLE);
          portAdapter.clearPorts();
          refreshPorts();
        }
      } catch (Exception error) {
        error.printStackTrace();
        AppLogger.writeLog("PortSettingsBroadcastReceiver.onReceive", error.getMessage());
      }
    }
  }

  // Adapter
  private class PortListAdapter extends BaseAdapter {

    /**
     * The adapter's own sorted map. Row N is the Nth value in key order.
     */
    private Map<Integer, HostRecord> ports;
    private Context context;
    private int layoutResId;

    /**
     * Initial entries keep the keys of the incoming map, while addPorts re-keys them by position.
     */
    PortListAdapter(Context context, int layoutResourceId, Map<Integer, HostRecord>  dports) {
      this.context = context;
      this.layoutResId = layoutResourceId;
      this.ports = new TreeMap<>();
      this.ports.putAll(dports);
    }

    void clearPorts() {
      ports.clear();
    }

    void addPorts(Map<Integer, HostRecord>  dports) {
      for (HostRecord port : dports.values())
        ports.put(port.position, port);
    }
    @Override
    public int getCount() {
      return ports.size();
    }

    @Override
    public HostRecord getItem(int position) {
      // Builds an array of all values on every call, so each row lookup costs time linear in the
      // number of ports. position must be below getCount().
      return (HostRecord) ports.values().toArray()[position];
    }

    @Override
    public long getItemId(int position) {
      // The row index doubles as the id, so an id names a row slot, not a port.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      PortViewHolder holder;
      // View holder: findViewById runs once per inflated row, and recycled rows get the cached
      // views back through the tag. Because rows are recycled, the divider, listeners, check mark
      // and texts are set again on every bind.
      if (convertView == null) {

        Activity activity = (Activity) context;
        convertView = activity.getLayoutInflater().inflate(layoutResId, parent, false);

        holder = new PortViewHolder();
        holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
        holder.checkImage = (ImageView) convertView.findViewById(R.id.imageViewCheck);
        holder.portNumberText = (TextView) convertView.findViewById(R.id.textViewPortNumber);
        holder.portNameText = (TextView) convertView.findViewById(R.id.textViewPortName);
        holder.portDescriptionText = (TextView) convertView.findViewById(R.id.textViewPortDescription);
        holder.divider = (View) convertView.findViewById(R.id.view);

        convertView.setTag(holder);
      } else {
        holder = (PortViewHolder) convertView.getTag();
      }

      // Get port for this position
      final HostRecord item = getItem(position);

      // Set divider
      holder.divider.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
      // The divider is hidden on the first row only, so no line appears above the top entry. Every
      // row gets the theme color.
      holder.divider.setBackgroundColor(themeResources.dividerColor);

      if (item != null) {
        holder.rowLayout.setBackgroundResource(themeResources.clickBackground);
        final PortViewHolder rowHolder = holder;
        // Set selected state when port long clicked
        holder.rowLayout.setOnLongClickListener(view -> {
          // Returning false leaves the long press unconsumed, so Android still delivers the click
          // when the finger lifts. selectMode, set here, makes that click skip the dialog and then
          // reset the flag.
          selectMode = true;
          rowHolder.checkImage.setImageResource(themeResources.checkIcon);
          selectPort(item);
          return false;
        });
        // Deselect port or open modify dialog when port clicked
        holder.rowLayout.setOnClickListener(view -> {
          // Reached only by a plain click. A selected row is deselected, and any other row opens
          // the edit dialog.
          if (!selectMode) {
            if (isPortSelected(item)) {
              deselectPort(item);
              rowHolder.checkImage.setImageResource(R.drawable.empty);
            }
            else {
              // Open modify port dialog
              final Dialog dialog = new Dialog(view.getContext());
              dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
              dialog.setContentView(R.layout.dialog_add_port);

              // Set dialog title background
              LinearLayout ll = dialog.findViewById(R.id.linearLayoutTitle);
              ll.setBackgroundColor(themeResources.darkAccentColor);

              // Set dialog main background
              ll = dialog.findViewById(R.id.linearLayoutMain);
              ll.setBackgroundColor(themeResources.backgroundColor);

              // Set dialog title
              TextView tv = dialog.findViewById(R.id.textViewTitle);
              tv.setText(getString(R.string.modifyPort));

              // Set Port number label text color
              tv = dialog.findViewById(R.id.textViewPortNumberDialog);
              tv.setTextColor(themeResources.textColor);

              // Set Port number field text color and content
              final EditText portNumberEdit = dialog.findViewById(R.id.editTextPortNumberValueDialog);
              portNumberEdit.setText(String.valueOf(item.getId()));
              portNumberEdit.setTextColor(themeResources.textColor);
              // The port number is shown but locked, so only the name and description can change.
              portNumberEdit.setEnabled(false);

              // Set Port name label text color
              tv = dialog.findViewById(R.id.textViewPortNameDialog);
              tv.setTextColor(themeResources.textColor);

              // Set Port name field text color and content
              final EditText portNameEdit = dialog.findViewById(R.id.editTextPortNameValueDialog);
              portNameEdit.setSingleLine();
              portNameEdit.setText(item.getName());
              portNameEdit.setTextColor(themeResources.textColor);

              // Set Port description label text color
              tv = dialog.findViewById(R.id.textViewPortDescriptionDialog);
              tv.setTextColor(themeResources.textColor);

              // Set Port description field text color and content
              final EditText portDescriptionEdit = dialog.findViewById(R.id.editTextPortDescriptionValueDialog);
              portDescriptionEdit.setSingleLine();
              portDescriptionEdit.setText(item.getDescription());
              portDescriptionEdit.setTextColor(themeResources.textColor);

              // Save changes
              final ImageView imageViewSave = (ImageView) dialog.findViewById(R.id.imageViewSave);
              imageViewSave.setOnClickListener(vw -> {

                // Get values
                String portnumberText = String.valueOf(portNumberEdit.getText());
                String portnameText = String.valueOf(portNameEdit.getText());
                String portDescriptionText = String.valueOf(portDescriptionEdit.getText());

                // Check if port exists
                synchronized (networkScanner.getDefaultPorts().values()) {

                  // Add / modify port from / to defaults
                  if (networkScanner.getDefaultPorts().containsKey(item.position)) {

                    // Update name and description
                    item.setName(portnameText);
                    // item is the same object the adapter's map holds, so editing it in place
                    // updates the row when notifyDataSetChanged runs, with no clear and refill.
                    item.setDescription(portDescriptionText);
                    appSettings.updatePort(item);
                  } else {
                    // Reached when the scanner map has no entry under item.position. The port is
                    // then saved as a new record with the locked number.
                    HostRecord portSetting = new HostRecord(Integer.valueOf(portnumberText), portnameText, portDescriptionText);
                    appSettings.addPort(portSetting);
                  }

                  // Reload Ports
                  try {
                    Map<Integer, HostRecord> ports = appSettings.getPorts();
                    networkScanner.setDefaultPorts(ports);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
                portAdapter.notifyDataSetChanged();

                // Close dialog
                dialog.dismiss();
              });

              // Close dialog
              final ImageView imageDialogViewClose = (ImageView) dialog.findViewById(R.id.imageViewClose);
              imageDialogViewClose.setOnClickListener(vt -> dialog.dismiss());

              // Open dialog
              dialog.show();
            }
          }
          // Reset after every click so the next plain click opens the dialog or deselects as
          // usual.
          selectMode = false;
        });

        // Set check image if port is selected
        holder.checkImage.setImageResource(isPortSelected(item) ? themeResources.checkIcon : R.drawable.empty);

        // Set port number
        holder.portNumberText.setText(String.valueOf(item.getId()));
        holder.portNumberText.setTextColor(themeResources.darkAccentColor);

        // Set port name
        holder.portNameText.setText(item.getName());
        holder.portNameText.setTextColor(themeResources.textColor);

        // Set port description
        holder.portDescriptionText.setText(item.getDescription());
        holder.portDescriptionText.setTextColor(themeResources.textColor);
      }

      return convertView;
    }

    // Holder class
    class PortViewHolder {
      LinearLayout rowLayout;
      ImageView checkImage;
      TextView portNumberText;
      TextView portNameText;
      TextView portDescriptionText;
      View divider;
    }
  }

}
