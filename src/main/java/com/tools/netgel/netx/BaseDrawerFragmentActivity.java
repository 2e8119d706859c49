/*
 * Base activity for the main screen. applyTheme takes the AppSettings and NetworkScanner
 * singletons and the theme; onCreate then inflates the drawer layout, colours its entries and
 * wires each to open a tool screen or start a backup or restore thread. Results arrive as local
 * broadcasts shown as toasts, and a successful restore restarts from SplashActivity. A backup or
 * restore kept in pendingOperation runs after initiateSignIn's callback. Subclasses also get
 * drawer locking, a MAC check, a bit reader and a two-second back-press window.
 */
package com.tools.netgel.netx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

import clouddrive.CloudSignIn;

/**
 * The main screen's base: the shared singletons, the main content with the navigation drawer
 * whose entries open the tool screens and run backup and restore, and the two-press exit.
 */
public class BaseDrawerFragmentActivity extends BaseFragmentActivity {

    /**
     * Six pairs of hex digits in either case joined by colons, e.g. 0A:1b:2C:3d:4E:5f; dashes or
     * other separators don't match.
     */
    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");

    AppSettings database;
    NetworkScanner appData;
    ThemeColors theme;
    Toast exitToast;
    /**
     * volatile because BackPressResetThread clears it from its own thread while the UI thread
     * reads it.
     */
    volatile Boolean exitPressed = false;
    Boolean backEnabled = true;
    private DrawerLayout drawerLayout;

    enum PendingOperation {
        Backup,
        Restore
    }

    /**
     * Static, and reassigned by each onCreate to the process-wide LocalBroadcastManager.
     */
    static LocalBroadcastManager broadcastManager;
    BackupHelper backupHelper = new BackupHelper();
    /**
     * The backup or restore asked for while signed out, run once the sign-in is done.
     */
    PendingOperation pendingOperation = null;

    private final BroadcastReceiver backupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Chosen by the action's suffix; anything not ending in one of the first three falls
            // to restore_failed.
            int message = action.endsWith("BACKUP_SUCCESS") ? R.string.backup_success
                    : action.endsWith("BACKUP_FAIL") ? R.string.backup_failed
                    : action.endsWith("RESTORE_SUCCESS") ? R.string.restore_success : R.string.restore_failed;
            Toast.makeText(context, getResources().getString(message), Toast.LENGTH_SHORT).show();
            if (message == R.string.restore_success) {
                // The app starts again, and the splash loads the restored store.
                startActivity(new Intent(context, SplashActivity.class));
                finish();
            }
        }
    };

    /**
     * Gets the singletons and applies the theme's window colours and language. Called before
     * onCreate, so that the content is inflated in that language.
     */
    void applyTheme() {
        // theme is null until this runs, and onCreate reads it at once.
        database = AppSettings.getInstance(this);
        appData = NetworkScanner.getInstance(getApplicationContext());
        theme = appData.getThemeResources();
        applyTheme(theme, appData.getLanguageTag());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawerLayout);
        findViewById(R.id.drawerLinearLayout).setBackgroundColor(theme.backgroundColor);
        TextView textViewDrawerTitle = findViewById(R.id.textViewDrawerTitle);
        textViewDrawerTitle.setBackgroundColor(theme.darkAccentColor);
        textViewDrawerTitle.setTextColor(theme.accentTextColor);
        addDrawerEntry(R.id.networkToolsLinearLayout, R.id.networkToolsImageView, R.id.networkToolsTextView,
                view -> startActivity(new Intent(this, NetworkTools.class)));
        addDrawerEntry(R.id.wifiNetworksLinearLayout, R.id.wifiNetworksImageView, R.id.wifiNetworksTextView,
                view -> startActivity(new Intent(this, WifiNetworksActivity.class)));
        addDrawerEntry(R.id.portSettingsLinearLayout, R.id.portSettingsImageView, R.id.portSettingsTextView,
                view -> startActivity(new Intent(this, PortSettingsActivity.class)));
        addDrawerEntry(R.id.backupLinearLayout, R.id.backupImageView, R.id.backupTextView,
                view -> new BackupThread(this, view).start());
        addDrawerEntry(R.id.restoreLinearLayout, R.id.restoreImageView, R.id.restoreTextView,
                view -> new RestoreThread(this, view).start());
        ((ImageView) findViewById(R.id.backupImageView)).setImageResource(theme.uploadIcon);
        ((ImageView) findViewById(R.id.restoreImageView)).setImageResource(theme.downloadIcon);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tools.netgel.netx.ACTION_BACKUP_SUCCESS");
        filter.addAction("com.tools.netgel.netx.ACTION_BACKUP_FAIL");
        filter.addAction("com.tools.netgel.netx.ACTION_RESTORE_SUCCESS");
        filter.addAction("com.tools.netgel.netx.ACTION_RESTORE_FAIL");
        // Registered here and removed in onDestroy, so results are shown only while this activity
        // exists.
        broadcastManager.registerReceiver(backupReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(backupReceiver);
        super.onDestroy();
    }

    /**
     * True when the phone has a connection and is signed in to the cloud drive.
     */
    boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (cm != null ? cm.getActiveNetworkInfo() : null);
        // A connected phone with no signed-in account counts as not connected.
        return networkInfo != null && networkInfo.isConnected() && CloudSignIn.getSignedInAccount() != null;
    }

    /**
     * Signs in to the cloud drive, then runs the pending operation if the phone is connected.
     */
    void initiateSignIn() {
        CloudSignIn.signIn(account -> {
            // If the phone is not connected, pendingOperation stays set and waits for a later
            // sign-in.
            if (pendingOperation != null && isInternetConnected()) {
                PendingOperation operation = pendingOperation;
                // Cleared before the thread starts so another sign-in callback doesn't run it
                // again.
                pendingOperation = null;
                if (operation == PendingOperation.Backup) {
                    // drawerLayout is passed in place of the clicked entry's view.
                    new BackupThread(this, drawerLayout).start();
                } else {
                    new RestoreThread(this, drawerLayout).start();
                }
            }
        });
    }

    private void addDrawerEntry(int layoutId, int imageId, int textId, final View.OnClickListener action) {
        LinearLayout entry = findViewById(layoutId);
        entry.setBackgroundResource(theme.clickBackground);
        ((ImageView) findViewById(imageId)).setColorFilter(theme.iconColor);
        ((TextView) findViewById(textId)).setTextColor(theme.textColor);
        // The drawer closes first, then the entry's own action runs with the clicked view.
        entry.setOnClickListener(view -> {
            closeDrawer();
            action.onClick(view);
        });
    }

    public void openDrawer(View view) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Spinner has no public call that closes its drop-down; its onDetachedFromWindow dismisses it.
     */
    void closeSpinnerDropDown(Spinner spinner) {
        try {
            // Any reflection failure is only logged, and the drop-down stays open.
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("BaseDrawerFragmentActivity.closeSpinnerDropDown", e.getMessage());
        }
    }

    /**
     * Bit n counted from the most significant bit of bytes[0], as NetworkScanner.setBit counts.
     */
    int getBit(byte[] bytes, int n) {
        // For bytes {0x80, 0x01}, n = 0 gives 1 (top bit of the first byte) and n = 15 gives 1
        // (low bit of the second); & 1 drops the sign bits that >> copies in for negative bytes,
        // and an n past the last byte throws ArrayIndexOutOfBoundsException.
        return (bytes[n / 8] >> (7 - n % 8)) & 1;
    }

    boolean isValidMac(String macAddress) {
        // null is rejected before matching.
        return macAddress != null && MAC.matcher(macAddress).matches();
    }

    /**
     * Keeps exitPressed set for two seconds, the window in which a second back press exits.
     */
    class BackPressResetThread extends Thread {

        /**
         * Set on the caller's thread, so the flag is already true before start is called.
         */
        BackPressResetThread() {
            exitPressed = true;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared even when the sleep is interrupted, which only shortens the window.
            exitPressed = false;
        }
    }
}
