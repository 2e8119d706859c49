/*
 * Base activity for the app's screens. It holds the scanner, theme colours and settings that
 * subclasses fill in, and offers applyTheme and an IPv4 check. A subclass such as PingActivity
 * gets the NetworkScanner singleton in onCreate, takes its ThemeColors and calls applyTheme right
 * after setContentView, so the window colours and locale are set before it themes its own views.
 */
package com.tools.netgel.netx;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The app's screens: the shared singletons and the theme's window colours and language.
 */
public class BaseFragmentActivity extends AppCompatActivity {

    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * Filled by subclasses; PingActivity sets the first two in onCreate.
     */
    NetworkScanner networkScanner;
    ThemeColors themeResources;
    AppSettings appSettings;

    /**
     * Colours the status bar and the window background, and shows the screen in the language
     * that the tag names ("en", "en-US").
     */
    void applyTheme(ThemeColors theme, String languageTag) {
        Window window = getWindow();
        // The status bar calls exist only from API 21, so on older releases only the background
        // and the locale change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(theme.darkDarkAccentColor);
        }
        window.setBackgroundDrawable(new ColorDrawable(theme.backgroundColor));

        // updateConfiguration changes this activity's resources in place, so strings loaded after
        // the call use the new locale.
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(Locale.forLanguageTag(languageTag));
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    static boolean isValidIpAddress(String ipAddress) {
        // A null gives false instead of reaching matcher. Any non-matching text, such as an IPv6
        // address, also gives false, which PingActivity reads as IPv6.
        return ipAddress != null && IPV4.matcher(ipAddress).matches();
    }
}
