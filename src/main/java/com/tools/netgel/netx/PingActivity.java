/*
 * startPing resolves the typed host on a PingLookupThread, while a second thread waits for it with
 * join and then applies the result on the UI thread. The target and IP version reach PingFragment
 * through its static fields, which must be set before showPingFragment creates the fragment that
 * reads them. The Start and Stop buttons swap visibility. showStartButton is package-visible, so
 * code outside this class can bring Start back.
 */
package com.tools.netgel.netx;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Ping screen. It takes a host (typed, or the "ipv4" extra of the device page), resolves it with
 * PingLookupThread and hands the address and its IP version to a new PingFragment, which runs the
 * ping and shows the rows and, once stopped, the summary.
 */
public class PingActivity extends BaseFragmentActivity {

    /**
     * Written by PingLookupThread: the resolved address, or the resolver's message on failure.
     */
    String lookupResult;
    /**
     * Set by PingLookupThread when resolution fails and reset before each lookup; lookupResult
     * then holds the error text for the toast.
     */
    Boolean hasError = false;

    private EditText hostEditText;
    private Button startButton;
    private Button stopButton;
    private PingFragment pingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping);

        networkScanner = NetworkScanner.getInstance(this);
        themeResources = networkScanner.getThemeResources();
        applyTheme(themeResources, networkScanner.getLanguageTag());

        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        linearLayout.setBackgroundColor(themeResources.titleBarColor);
        TextView titleTextView = findViewById(R.id.textViewTitle);
        titleTextView.setTextColor(themeResources.textColor);
        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(v -> finish());

        hostEditText = findViewById(R.id.editTextHost);
        hostEditText.setTextColor(themeResources.textColor);
        hostEditText.setHintTextColor(themeResources.secondaryTextColor);
        startButton = findViewById(R.id.buttonStart);
        startButton.setBackgroundTintList(ColorStateList.valueOf(themeResources.darkAccentColor));
        startButton.setOnClickListener(v -> startPing());
        stopButton = findViewById(R.id.buttonStop);
        stopButton.setBackgroundTintList(ColorStateList.valueOf(themeResources.darkAccentColor));
        stopButton.setOnClickListener(v -> stopPing());

        // A host handed over by the device page is pinged at once: the fragment starts by itself.
        String ipv4 = getIntent().getStringExtra("ipv4");
        // Reset on every creation, so a screen opened without the extra does not keep an earlier
        // target.
        PingFragment.targetHost = ipv4;
        PingFragment.ipVersion = AddressType.IPv4;
        // Only this path shows Stop at once; a typed host shows it after the lookup.
        if (ipv4 != null) {
            hostEditText.setText(ipv4);
            showStopButton();
        }
        showPingFragment();
    }

    /**
     * A new fragment reads the target and the IP version; the one it replaces stops its ping.
     */
    private void showPingFragment() {
        pingFragment = new PingFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.pingFrameLayout, pingFragment).commit();
    }

    private void startPing() {
        // Whitespace-only input counts as empty and does nothing.
        String host = hostEditText.getText().toString().trim();
        if (host.isEmpty()) {
            return;
        }
        // Disabled until the lookup finishes, so a second tap cannot start another lookup
        // alongside it.
        startButton.setEnabled(false);
        hasError = false;
        // Both results are cleared before the lookup thread starts, because that thread writes
        // them and the waiter reads them after join.
        lookupResult = null;
        final PingLookupThread lookup = new PingLookupThread(this, host);
        lookup.start();
        // join blocks, so the wait runs on its own thread rather than the UI thread. join also
        // makes the lookup thread's writes visible here.
        new Thread(() -> {
            try {
                lookup.join();
            } catch (InterruptedException e) {
                return;
            }
            runOnUiThread(() -> {
                // Skips the update if the screen closed during the lookup.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                startButton.setEnabled(true);
                if (hasError) {
                    Toast.makeText(this, getString(R.string.unknown_host, lookupResult), Toast.LENGTH_LONG).show();
                    // The results of an earlier host go.
                    PingFragment.targetHost = null;
                    showPingFragment();
                    return;
                }
                PingFragment.targetHost = lookupResult;
                PingFragment.ipVersion = isValidIpAddress(lookupResult) ? AddressType.IPv4 : AddressType.IPv6;
                showPingFragment();
                // Stop is shown only for IPv4; for IPv6 the Start button stays visible.
                if (PingFragment.ipVersion == AddressType.IPv4) {
                    showStopButton();
                }
            });
        }).start();
    }

    private void stopPing() {
        // Stops the current fragment's ping without replacing the fragment.
        pingFragment.stopPing();
        showStartButton();
    }

    private void showStopButton() {
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
    }

    void showStartButton() {
        stopButton.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
    }
}
