/*
 * Runs the app's real start path under Robolectric and saves a picture of each screen that opens.
 * A Wi-Fi connection is set up first from the system properties, with lab defaults when they are
 * absent. The splash's started intent is then handed to MainActivity, the permission dialog is
 * accepted if one shows, the grant is delivered by hand, and the main screen is awaited. Native
 * graphics mode and the fixed screen qualifiers give the views real sizes and pixels to draw.
 */
package com.tools.netgel.netx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android would (not part of the test run; see the README): the launcher
 * opens SplashActivity, whose task finishes and opens MainActivity, which on a first start asks
 * about the location permission and scans the Wi-Fi network. The Wi-Fi network comes from the
 * system properties netx.ip, netx.ssid and netx.bssid, given to Robolectric's shadows. Each screen
 * that opens is saved to target/screens/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Lab.connectWifi(app, System.getProperty("netx.ip", "127.1.0.1"), System.getProperty("netx.ssid", "NetX Lab"),
                System.getProperty("netx.bssid", "00:0c:29:12:34:56"));

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shot(splash.getWindow().getDecorView(), "1-splash");
        ShadowActivity shadowSplash = shadowOf(splash);
        // Polls for up to 60 seconds for the splash to start an activity, then takes that intent
        // out of the queue.
        Intent next = waitFor(() -> shadowSplash.peekNextStartedActivity() != null, 60)
                ? shadowSplash.getNextStartedActivity() : null;
        // The run fails unless the splash both started the main screen and is finishing itself.
        if (next == null || !splash.isFinishing()) {
            throw new AssertionError("the splash did not open the main screen");
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        Dialog permission = ShadowDialog.getLatestDialog();
        // The dialog is shown only on a first start; when it shows, the Enable text is clicked to
        // go on.
        if (permission != null && permission.isShowing()) {
            shot(permission.getWindow().getDecorView(), "2-permission");
            permission.findViewById(R.id.textViewEnable).performClick();
            idle();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Robolectric only records a permission request, so the grant and the result callback are
        // applied by the test.
        if (request != null) {
            // The user grants the location permission that the scan asks for.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        View search = main.findViewById(R.id.searchImageView);
        // The result of this wait is not checked, so the main screen is saved even if the search
        // icon never shows within 120 seconds.
        waitFor(() -> search.getVisibility() == View.VISIBLE, 120);
        shot(main.getWindow().getDecorView(), "3-main");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most the given seconds.
     */
    static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The long multiplier keeps a large seconds value from overflowing int arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        // Returns false on timeout instead of failing, and callers decide what a timeout means.
        return false;
    }

    static void shot(View root, String name) throws Exception {
        // The bitmap takes the root's laid-out size; a root that has not been laid out has zero
        // size, and createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, name + ".png").getAbsolutePath());
    }
}
