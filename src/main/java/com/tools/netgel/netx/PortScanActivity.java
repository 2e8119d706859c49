package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Port scan screen. It resolves a host (typed, or the "ipv4" extra of the device page) with
 * HostResolveThread, tries a TCP connection to each port of the port list
 * (NetworkScanner.getDefaultPorts()) and lists the open ones with their name and description.
 */
public class PortScanActivity extends BaseFragmentActivity {

    private static final int CONNECT_TIMEOUT = 1000;

    /**
     * The host that HostResolveThread resolves.
     */
    static String targetHost;
    /**
     * Written by HostResolveThread: the resolved address, or the resolver's message on failure.
     */
    String lookupResult;
    Boolean hasError = false;

    private EditText hostEditText;
    private Button startButton;
    private ProgressBar progressBar;
    private TextView messageTextView;
    private final List<HostRecord> openPorts = new ArrayList<>();
    private OpenPortAdapter openPortAdapter;
    private PortScanTask portScanTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port_scan);

        networkScanner = NetworkScanner.getInstance(this);
        themeResources = networkScanner.getThemeResources();
        applyTheme(themeResources, networkScanner.getLanguageTag());

        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        linearLayout.setBackgroundColor(themeResources.titleBarColor);
        LinearLayout linearLayoutMain = findViewById(R.id.linearLayoutMain);
        linearLayoutMain.setBackgroundColor(themeResources.backgroundColor);
        TextView titleTextView = findViewById(R.id.textViewTitle);
        titleTextView.setTextColor(themeResources.textColor);
        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(v -> finish());

        hostEditText = findViewById(R.id.editTextHost);
        hostEditText.setTextColor(themeResources.textColor);
        hostEditText.setHintTextColor(themeResources.secondaryTextColor);
        startButton = findViewById(R.id.buttonStart);
        startButton.setBackgroundTintList(ColorStateList.valueOf(themeResources.darkAccentColor));
        startButton.setOnClickListener(v -> startScan());
        progressBar = findViewById(R.id.progressBar);
        messageTextView = findViewById(R.id.textViewMessage);
        messageTextView.setTextColor(themeResources.secondaryTextColor);

        openPortAdapter = new OpenPortAdapter();
        ListView portScanListView = findViewById(R.id.portScanListView);
        portScanListView.setAdapter(openPortAdapter);
        portScanListView.setDivider(null);
        portScanListView.setDividerHeight(0);

        // A host handed over by the device page is scanned at once.
        String ipv4 = getIntent().getStringExtra("ipv4");
        if (ipv4 != null) {
            hostEditText.setText(ipv4);
            startScan();
        }
    }

    @Override
    protected void onDestroy() {
        if (portScanTask != null) {
            portScanTask.cancel(true);
        }
        super.onDestroy();
    }

    private void startScan() {
        String host = hostEditText.getText().toString().trim();
        if (host.isEmpty()) {
            return;
        }
        targetHost = host;
        hasError = false;
        lookupResult = null;
        openPorts.clear();
        openPortAdapter.notifyDataSetChanged();
        messageTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        startButton.setEnabled(false);

        HostResolveThread resolveThread = new HostResolveThread(this);
        resolveThread.start();
        portScanTask = new PortScanTask(resolveThread, new ArrayList<>(networkScanner.getDefaultPorts().values()));
        portScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showScanEnd() {
        progressBar.setVisibility(View.GONE);
        startButton.setEnabled(true);
        if (hasError) {
            messageTextView.setText(getString(R.string.unknown_host, lookupResult));
            messageTextView.setVisibility(View.VISIBLE);
        } else if (openPorts.isEmpty()) {
            messageTextView.setText(R.string.no_open_ports);
            messageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Waits for the host to resolve, then connects to all ports at once and reports each open one.
     */
    @SuppressLint("StaticFieldLeak")
    private class PortScanTask extends AsyncTask<Void, HostRecord, Void> {
        private final HostResolveThread resolveThread;
        private final List<HostRecord> ports;

        PortScanTask(HostResolveThread resolveThread, List<HostRecord> ports) {
            this.resolveThread = resolveThread;
            this.ports = ports;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ExecutorService pool = Executors.newFixedThreadPool(16);
            try {
                resolveThread.join();
                if (hasError) {
                    return null;
                }
                String ip = lookupResult;
                for (HostRecord port : ports) {
                    pool.execute(() -> {
                        if (!isCancelled() && isOpen(ip, port.getId())) {
                            publishProgress(port);
                        }
                    });
                }
                pool.shutdown();
                pool.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                pool.shutdownNow();
            }
            return null;
        }

        private boolean isOpen(String ip, int port) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
                return true;
            } catch (IOException | IllegalArgumentException e) {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(HostRecord... ports) {
            openPorts.add(ports[0]);
            openPorts.sort(Comparator.comparingInt(HostRecord::getId));
            openPortAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            showScanEnd();
        }
    }

    private class OpenPortAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return openPorts.size();
        }

        @Override
        public HostRecord getItem(int position) {
            return openPorts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PortScanActivity.this).inflate(R.layout.port_scan, parent, false);
            }
            HostRecord port = getItem(position);
            View divider = convertView.findViewById(R.id.view);
            divider.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            divider.setBackgroundColor(themeResources.dividerColor);
            TextView portNumberText = convertView.findViewById(R.id.textViewPortNumber);
            portNumberText.setText(String.valueOf(port.getId()));
            portNumberText.setTextColor(themeResources.darkAccentColor);
            TextView portNameText = convertView.findViewById(R.id.textViewPortName);
            portNameText.setText(port.getName());
            portNameText.setTextColor(themeResources.textColor);
            TextView portDescriptionText = convertView.findViewById(R.id.textViewPortDescription);
            portDescriptionText.setText(port.getDescription());
            portDescriptionText.setTextColor(themeResources.secondaryTextColor);
            return convertView;
        }
    }
}
