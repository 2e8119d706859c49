package com.tools.netgel.netx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

/**
 * The main screen's base: the shared singletons, the main content with the navigation drawer
 * whose entries open the tool screens, and the two-press exit.
 */
public class BaseDrawerFragmentActivity extends BaseFragmentActivity {

    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");

    AppSettings database;
    NetworkScanner appData;
    ThemeColors theme;
    Toast exitToast;
    volatile Boolean exitPressed = false;
    Boolean backEnabled = true;
    private DrawerLayout drawerLayout;

    /**
     * Gets the singletons and applies the theme's window colours and language. Called before
     * onCreate, so that the content is inflated in that language.
     */
    void applyTheme() {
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
        addDrawerEntry(R.id.networkToolsLinearLayout, R.id.networkToolsImageView, R.id.networkToolsTextView, NetworkTools.class);
        addDrawerEntry(R.id.wifiNetworksLinearLayout, R.id.wifiNetworksImageView, R.id.wifiNetworksTextView, WifiNetworksActivity.class);
        addDrawerEntry(R.id.portSettingsLinearLayout, R.id.portSettingsImageView, R.id.portSettingsTextView, PortSettingsActivity.class);
    }

    private void addDrawerEntry(int layoutId, int imageId, int textId, final Class<?> screen) {
        LinearLayout entry = findViewById(layoutId);
        entry.setBackgroundResource(theme.clickBackground);
        ((ImageView) findViewById(imageId)).setColorFilter(theme.iconColor);
        ((TextView) findViewById(textId)).setTextColor(theme.textColor);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
                startActivity(new Intent(BaseDrawerFragmentActivity.this, screen));
            }
        });
    }

    public void OpenDrawable(View view) {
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
        return (bytes[n / 8] >> (7 - n % 8)) & 1;
    }

    boolean isValidMac(String macAddress) {
        return macAddress != null && MAC.matcher(macAddress).matches();
    }

    /**
     * Keeps exitPressed set for two seconds, the window in which a second back press exits.
     */
    class BackPressResetThread extends Thread {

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
            exitPressed = false;
        }
    }
}
