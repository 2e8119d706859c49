/*
 * Startup screen. While a progress bar advances, a background task creates the app's storage
 * folders, builds the network scanner and registers notification channels. When the task ends, it
 * opens the main screen and starts or stops the monitor service. The setup steps run in order
 * inside one try block, so a failure skips the steps after it but still reaches onPostExecute and
 * opens the main screen.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseFragmentActivity {

  private ProgressBar progressBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_splash);

    // Get singletons
    appSettings = AppSettings.getInstance(this);

    // The status bar color can be set only from Lollipop on, and it takes effect only after
    // translucent status is cleared and system bar drawing is enabled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(getResources().getColor(R.color.dark_dark_teal));
    }

    progressBar = findViewById(R.id.progressBar);
    // The bar is tinted and starts empty, with a secondary band reaching 8 on a scale of 100.
    progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.dark_splash), PorterDuff.Mode.SRC_IN);
    progressBar.setProgress(0);
    progressBar.setSecondaryProgress(8);
    progressBar.setMax(100);

    // Setup runs off the UI thread, and every view change from it goes through runOnUiThread.
    new NetXTask().execute();
  }

  @SuppressLint("StaticFieldLeak")
  private class NetXTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {

      try {

        // Create folder if not exists
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + AppSettings.dataPath);
        // Each path is appended to the external storage root, and mkdirs also creates any missing
        // parent folders.
        if (!folder.exists()) {
          folder.mkdirs();
        }

        // Create logging folder if not exists
        folder = new File(Environment.getExternalStorageDirectory().getPath() + AppSettings.logPath);
        if (!folder.exists()) {
          folder.mkdirs();
        }

        // Create export folder if not exists
        folder = new File(Environment.getExternalStorageDirectory().getPath() + AppSettings.exportPath);
        if (!folder.exists()) {
          folder.mkdirs();
        }
        AppLogger.writeLog("NetXTask.doInBackground", "Create folders");

        // Show progress
        runOnUiThread(() -> {
          // Each batch runs as one UI task, so the bar is drawn with the batch's last values, here
          // 32 and 40.
          progressBar.setProgress(8);
          progressBar.setSecondaryProgress(16);
          progressBar.setProgress(16);
          progressBar.setSecondaryProgress(32);
          progressBar.setProgress(32);
          progressBar.setSecondaryProgress(40);
        });

        // Initialise configuration
        NetworkScanner.instance = null;
        // The static instance was set to null just above, so this call does not find a scanner
        // left from an earlier run.
        networkScanner = NetworkScanner.getInstance(getApplicationContext());

        // Show progress
        runOnUiThread(() -> {
          progressBar.setProgress(40);
          progressBar.setSecondaryProgress(48);
          progressBar.setProgress(48);
          progressBar.setSecondaryProgress(56);
        });

        // Create notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Notification channels exist only from Android 8, where a notification needs its
          // channel before it is posted. The service channel has low importance and the alert
          // channel high importance, and both hide launcher badges.
          AppLogger.writeLog("NetXTask.doInBackground", "Notification channels");
          NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

          NotificationChannel serviceChannel = new NotificationChannel(NetworkScanner.serviceNotificationIdText, NetworkScanner.serviceNotificationTitle, NotificationManager.IMPORTANCE_LOW);
          serviceChannel.setShowBadge(false);

          NotificationChannel alertChannel = new NotificationChannel(NetworkScanner.notificationIdText, NetworkScanner.notificationTitle, NotificationManager.IMPORTANCE_HIGH);
          alertChannel.setShowBadge(false);

          List<NotificationChannel> channels = new ArrayList<>();
          channels.add(serviceChannel);
          channels.add(alertChannel);
          if (notificationManager != null) {
            notificationManager.createNotificationChannels(channels);
          }
        }

        // Show progress
        AppLogger.writeLog("NetXTask.doInBackground", "Start background services");
        runOnUiThread(() -> {
          progressBar.setProgress(56);
          progressBar.setSecondaryProgress(64);
          progressBar.setProgress(64);
          progressBar.setSecondaryProgress(72);
          progressBar.setProgress(72);
          progressBar.setSecondaryProgress(100);
          progressBar.setProgress(100);
        });

      } catch (Exception error) {
        error.printStackTrace();
        AppLogger.writeLog("NetXTask.doInBackground", error.getMessage());
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {

      // Open the main screen
      Intent intent = new Intent(SplashActivity.this, MainActivity.class);
      // Runs on the UI thread after doInBackground, even when setup failed, because doInBackground
      // catches its own exceptions.
      startActivity(intent);
      finish();

      // Start network monitoring service if configured
      AppLogger.writeLog("NetXTask.doInBackground", "Wifi monitor service");
      Intent serviceIntent = new Intent(SplashActivity.this, NetworkMonitorService.class);
      // A monitor mode of 0 stops the service. Otherwise, from Android 8 on, the service must be
      // started with startForegroundService, which requires the service to call startForeground
      // soon after it starts.
      if (appSettings.getMonitorMode().intValue() != 0) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          startForegroundService(serviceIntent);
        } else {
          startService(serviceIntent);
        }
      } else {
        stopService(serviceIntent);
      }

    }
  }
}
