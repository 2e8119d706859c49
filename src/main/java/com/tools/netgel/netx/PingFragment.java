/*
 * Pings a host by running the system ping command for one packet at a time on a background
 * AsyncTask. Each command's output becomes a list row, and running statistics build up as it goes.
 * startPing resets the list, the statistics and the summary fields, then launches PingTask.
 * PingTask loops while the shared pinging flag stays true: it calls isPing about once per second,
 * which parses the output and updates ps and pingCheckList. Rows are posted to the UI thread and
 * drawn by PingResultAdapter. stopPing clears the flag and cancels the task, then derives the
 * elapsed time, average and standard deviation and fills the summary views.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PingFragment extends Fragment {

    /**
     * Read in onCreateView; when it is null, no ping starts automatically and the view opens idle.
     */
    public static String targetHost;
    /**
     * Only IPv4 starts a ping when the view is created; any other value shows the no-IPv6 message
     * instead.
     */
    static AddressType ipVersion;
    /**
     * Loop condition of PingTask. It is set true by startPing, and set false by stopPing or when
     * the host cannot be found.
     */
    private Boolean pinging = false;
    private ListView resultListView;
    private List<PingResult> pingResults;
    private PingResultAdapter pingResultAdapter;
    private ProgressBar loadingProgressBar;
    private TextView messageTextView;
    /**
     * Round-trip times in milliseconds, one per reply that carried a time= value. A new list is
     * created at the start of each task, and stopPing reads it to compute the average and
     * deviation.
     */
    private List<Double> pingCheckList;
    /**
     * Set by startPing so that stopPing and the task itself can cancel the running task.
     */
    private PingTask pingTask = null;

    private TextView transmittedValueTV;
    private TextView receivedValueTV;
    private TextView lossValueTV;
    private TextView timeValueTV;
    private TextView errorsValueTV;
    private TextView minValueTV;
    private TextView maxValueTV;
    private TextView avgValueTV;
    private TextView stdDevValueTV;
    private ThemeColors themeColors;
    /**
     * Statistics for the current run. The background task writes them and stopPing reads them;
     * startPing replaces them with a new instance.
     */
    private PingStats ps;
    /**
     * Set when the task starts; stopPing subtracts it from the current time to get the run's
     * duration.
     */
    private long startTime;
    private ScrollView pingScrollView;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag and cancels the task so the background loop ends when the fragment goes
        // away.
        stopPing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View pingView;

        if (ipVersion == AddressType.IPv4) {
            pingView = inflater.inflate(R.layout.fragment_ping_ipv4_ipv6, container, false);
        } else {
            pingView = inflater.inflate(R.layout.fragment_ping_ipv4_ipv6, container, false);
        }

        NetworkScanner networkScanner = NetworkScanner.getInstance(pingView.getContext());
        themeColors = networkScanner.getThemeResources();
        LinearLayout linearLayout = pingView.findViewById(R.id.linearLayout);
        linearLayout.setBackgroundColor(themeColors.backgroundColor);
        pingResults = new ArrayList<>();
        pingResultAdapter = new PingResultAdapter(pingView.getContext(), R.layout.ping, pingResults);
        resultListView = pingView.findViewById(R.id.pingListView);
        resultListView.setBackgroundColor(themeColors.backgroundColor);
        resultListView.setAdapter(pingResultAdapter);
        resultListView.setDivider(null);
        resultListView.setDividerHeight(0);
        // The result list stays hidden until a ping starts, and the summary scroll view is shown
        // in its place.
        resultListView.setVisibility(View.INVISIBLE);
        messageTextView = pingView.findViewById(R.id.textViewMessage);
        messageTextView.setVisibility(View.GONE);
        pingScrollView = pingView.findViewById(R.id.scrollView);
        pingScrollView.setBackgroundColor(themeColors.backgroundColor);

        transmittedValueTV = pingView.findViewById(R.id.textViewPacketsTrasmittedValue);
        transmittedValueTV.setTextColor(themeColors.secondaryTextColor);
        TextView transmittedLabelTV = pingView.findViewById(R.id.textViewPacketsTrasmitted);
        transmittedLabelTV.setTextColor(themeColors.secondaryTextColor);

        receivedValueTV = pingView.findViewById(R.id.textViewPacketsReceivedValue);
        receivedValueTV.setTextColor(themeColors.textColor);
        TextView receivedLabelTV = pingView.findViewById(R.id.textViewPacketsReceived);
        receivedLabelTV.setTextColor(themeColors.textColor);
        lossValueTV = pingView.findViewById(R.id.textViewPacketsLossValue);
        lossValueTV.setTextColor(themeColors.textColor);
        TextView lossLabelTV = pingView.findViewById(R.id.textViewPacketsLoss);
        lossLabelTV.setTextColor(themeColors.textColor);
        timeValueTV = pingView.findViewById(R.id.textViewTimeValue);
        timeValueTV.setTextColor(themeColors.secondaryTextColor);
        TextView timeLabelTV = pingView.findViewById(R.id.textViewTime);
        timeLabelTV.setTextColor(themeColors.secondaryTextColor);

        View oneView = pingView.findViewById(R.id.oneView);
        oneView.setBackgroundColor(themeColors.dividerColor);
        View twoView = pingView.findViewById(R.id.twoView);
        twoView.setBackgroundColor(themeColors.dividerColor);

        errorsValueTV = pingView.findViewById(R.id.textViewErrorsValue);
        errorsValueTV.setTextColor(themeColors.textColor);
        TextView errorsLabelTV = pingView.findViewById(R.id.textViewErrors);
        errorsLabelTV.setTextColor(themeColors.textColor);
        minValueTV = pingView.findViewById(R.id.textViewMinValue);
        minValueTV.setTextColor(themeColors.secondaryTextColor);
        TextView minLabelTV = pingView.findViewById(R.id.textViewMin);
        minLabelTV.setTextColor(themeColors.secondaryTextColor);
        maxValueTV = pingView.findViewById(R.id.textViewMaxValue);
        maxValueTV.setTextColor(themeColors.secondaryTextColor);
        TextView maxLabelTV = pingView.findViewById(R.id.textViewMax);
        maxLabelTV.setTextColor(themeColors.secondaryTextColor);
        avgValueTV = pingView.findViewById(R.id.textViewAvgValue);
        avgValueTV.setTextColor(themeColors.secondaryTextColor);
        TextView avgLabelTV = pingView.findViewById(R.id.textViewAvg);
        avgLabelTV.setTextColor(themeColors.secondaryTextColor);
        stdDevValueTV = pingView.findViewById(R.id.textViewStdDevValue);
        stdDevValueTV.setTextColor(themeColors.secondaryTextColor);
        TextView stdDevLabelTV = pingView.findViewById(R.id.textViewStdDev);
        stdDevLabelTV.setTextColor(themeColors.secondaryTextColor);
        loadingProgressBar = pingView.findViewById(R.id.progressBar);

        Drawable spinner = loadingProgressBar.getIndeterminateDrawable();
        spinner.setColorFilter(themeColors.textColor, PorterDuff.Mode.SRC_IN);
        loadingProgressBar.setBackgroundColor(themeColors.backgroundColor);
        loadingProgressBar.setVisibility(View.INVISIBLE);
        // Starts a ping at once when a target host was given before the view was created.
        if (targetHost != null) {

            if (ipVersion == AddressType.IPv4) {
                this.startPing(targetHost);
            } else {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(getResources().getString(R.string.no_ipv6_supported));
                messageTextView.setTextColor(themeColors.secondaryTextColor);
                messageTextView.setAlpha(0.38f);
            }
        }
        return pingView;
    }

    void startPing(String host) {
        try {

            // Empties the rows left from a previous run and redraws the now empty list.
            pingResults.clear();
            pingResultAdapter.notifyDataSetChanged();
            pinging = true;
            resultListView.setVisibility(View.VISIBLE);
            pingScrollView.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
            // A fresh PingStats brings sent, received and loss back to 0, and every other
            // statistic back to null.
            this.ps = new PingStats();

            // These placeholders stay on screen for any statistic that never gets a value during
            // the run.
            this.transmittedValueTV.setText("-");
            this.receivedValueTV.setText("-");
            this.lossValueTV.setText("-");
            this.timeValueTV.setText("-");
            this.errorsValueTV.setText("-");
            this.minValueTV.setText("-");
            this.maxValueTV.setText("-");
            this.avgValueTV.setText("-");
            this.stdDevValueTV.setText("-");

            BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>(80);
            // A new pool is built on every call, and PingTask is the only job submitted to it. The
            // pool is shut down at once, so its thread ends when PingTask does.
            ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, blockingQueue);
            pingTask = new PingTask(host);
            pingTask.executeOnExecutor(threadPoolExecutor);
            threadPoolExecutor.shutdown();
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.writeLog("PingActivity.startPing ERROR:", ex.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void stopPing() {
        try {
            // Clearing the flag makes the background loop exit after its current iteration.
            pinging = false;
            if (pingTask != null) {
                // cancel(true) interrupts the task thread, which cuts short the one-second sleep
                // between pings.
                pingTask.cancel(true);
            }
            resultListView.setVisibility(View.GONE);
            pingScrollView.setVisibility(View.VISIBLE);
            // The elapsed milliseconds are narrowed to int for PingStats.
            long timeInMS = System.currentTimeMillis() - startTime;
            ps.setTime((int) timeInMS);
            Double sum = 0.0;
            for (Double a : pingCheckList) {
                sum = sum + a;
            }
            // A zero sum, such as when no reply carried a time, leaves avg and stdDev null, so
            // their fields keep "-".
            if (sum != 0) {

                // For example, times 10, 20 and 30 give a sum of 60 and an average of 20.0.
                Double avg = sum / pingCheckList.size();
                BigDecimal bd = new BigDecimal(avg);
                // The value is rounded half up to two decimals for display only.
                bd = bd.setScale(2, RoundingMode.HALF_UP);
                ps.setAvg(bd.doubleValue());
                // the deviation is computed against the unrounded average
                Double squaredDeviations = 0.0;
                for (Double a : pingCheckList) {
                    squaredDeviations += (a - avg) * (a - avg);
                }

                // This is the population variance, dividing by n. For 10, 20 and 30 around an
                // average of 20 it is (100+0+100)/3 ≈ 66.67, so the deviation is about 8.16.
                Double variance = squaredDeviations / pingCheckList.size();
                Double stdDev = Math.sqrt(variance);

                bd = new BigDecimal(stdDev);
                bd = bd.setScale(2, RoundingMode.HALF_UP);
                stdDev = bd.doubleValue();

                ps.setStdDev(stdDev);
            }
            loadingProgressBar.setVisibility(View.INVISIBLE);
            messageTextView.setVisibility(View.GONE);
            // Each summary field is filled only when its statistic has a value; otherwise the "-"
            // set by startPing remains.
            if (ps != null) {
                if (ps.getSent() != null) {
                    transmittedValueTV.setText(String.valueOf(ps.getSent()));

                }
                if (ps.getReceived() != null) {
                    receivedValueTV.setText(String.valueOf(ps.getReceived()));
                }

                if (ps.getLoss() != null) {
                    String loss = ps.getLoss() + "%";
                    lossValueTV.setText(loss);
                }

                if (ps.getTime() != null) {
                    String time = ps.getTime() + " ms";
                    timeValueTV.setText(time);
                }
                if (ps.getErrors() != null) {
                    // A zero error count is not shown, so the field keeps "-".
                    if (ps.getErrors() != 0) {
                        errorsValueTV.setText(String.valueOf(ps.getErrors()));
                    }
                }
                if (ps.getMin() != null) {
                    String min = ps.getMin() + " ms";
                    minValueTV.setText(min);
                }
                if (ps.getMax() != null) {
                    String max = ps.getMax() + " ms";
                    maxValueTV.setText(max);
                }
                if (ps.getAvg() != null) {
                    String avg = ps.getAvg() + " ms";
                    avgValueTV.setText(avg);
                }
                if (ps.getStdDev() != null) {
                    stdDevValueTV.setText(String.valueOf(ps.getStdDev()));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.writeLog("PingActivity.stopPing ERROR:", ex.getMessage());
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class PingTask extends AsyncTask<Void, Void, Void> {
        private String ip;

        PingTask(String ip) {
            this.ip = ip;
        }

        /**
         * Runs one ping command and parses its output into a row. It also updates the shared ps
         * and appends to pingCheckList as a side effect. It returns null when an exception occurs
         * first, or when only a header line was printed.
         */
        private PingResult isPing(String ip, Integer pingCount, List<Double> pingCheckList) {
            PingResult pingResult = null;
            String timeText = "";
            String from = "";
            String bytes = "";
            String ttl = "";
            String result = "";
            Process process = null;

            try {

                // With -c 1, each process sends a single echo request. waitFor blocks until the
                // command exits, so all of its output is ready to read.
                process = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", ip});
                process.waitFor();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;
                // The count limits reply parsing to the first line after the header.
                int count = 0;

                // no output at all means the host could not be resolved; otherwise the header line is skipped
                if (bufferedReader.readLine() == null) {
                    pingResult = new PingResult(ip, "", "Ping request could not find host", "Check the name and try again", false);
                }

                while ((line = bufferedReader.readLine()) != null) {
                    AppLogger.writeLog("PingActivity.PingTask.isPing:", line);
                    // An empty first line means no reply arrived; a non-empty one is parsed for
                    // its fields.
                    if (count == 0) {
                        if (!line.equals("")) {
                            if (line.contains("from")) {
                                String[] parts = line.split("from");
                                String afterFrom = parts[1];
                                int colonIndex = afterFrom.lastIndexOf(":");
                                from = afterFrom.substring(0, colonIndex);
                            }
                            if (line.contains("From")) {
                                String[] parts = line.split("From");
                                from = parts[1].split(":")[0];
                            }
                            // For the example reply, bytes is "64 " and ttl is "117".
                            if (line.contains("bytes")) {
                                String[] parts = line.split("bytes");
                                bytes = parts[0];
                            }
                            if (line.contains("ttl")) {
                                String[] parts = line.split("ttl=");
                                ttl = parts[1].split(" ")[0];
                            }
                            // For the example reply, timeText is "12.3 ms" and the value 12.3 is
                            // recorded. Min and max start from the first time and then track the
                            // extremes; for example, 12.3 followed by 9.8 gives min 9.8 and max
                            // 12.3.
                            if (line.contains("time")) {
                                String[] parts = line.split("time=");
                                timeText = parts[1];
                                String timeValue = timeText.split(" ")[0];

                                pingCheckList.add(Double.valueOf(timeValue));
                                if (ps.getMin() != null) {
                                    if (ps.getMin() > Double.valueOf(timeValue)) {
                                        ps.setMin(Double.valueOf(timeValue));
                                    }
                                } else {
                                    ps.setMin(Double.valueOf(timeValue));
                                }
                                if (ps.getMax() != null) {
                                    if (ps.getMax() < Double.valueOf(timeValue)) {
                                        ps.setMax(Double.valueOf(timeValue));
                                    }
                                } else {
                                    ps.setMax(Double.valueOf(timeValue));
                                }
                            }

                            // When no bytes, time or ttl were found, the result is the text after
                            // "icmp_seq=1" without its leading space, for example "Destination
                            // Host Unreachable". This works because each command's only sequence
                            // number is 1.
                            if (bytes.equals("") && timeText.equals("") && ttl.equals("")) {
                                if (line.contains("icmp_seq=1")) {
                                    String[] parts = line.split("icmp_seq=1");
                                    result = parts[1].substring(1);
                                }
                            } else {
                                result = "bytes=" + bytes + ", TTL=" + ttl;
                            }

                            // The value passed as success is true, so the task keeps looping after
                            // this row.
                            pingResult = new PingResult(from.trim(), timeText, "ICMP sequence=" + pingCount, result, true);

                        } else {
                            // The timed-out row is also marked as a success, so pinging continues.
                            pingResult = new PingResult("Request timed out", "", "ICMP sequence=" + pingCount, "No reply", true);
                        }
                        count++;
                    }
                    // Each output line containing a comma, such as the statistics summary, counts
                    // as one sent packet.
                    if (line.contains(",")) {
                        String[] packetArray = line.split(", ");
                        ps.setSent(ps.getSent() + 1);
                        for (String packets : packetArray) {
                            if (packets.contains("received")) {
                                String[] p = packets.split(" ");
                                AppLogger.writeLog("PingActivity.PingTask.isPing:", packets);
                                // For "1 received", the leading number is added to the running
                                // total.
                                ps.setReceived(ps.getReceived() + Integer.valueOf(p[0]));
                            }
                            if (packets.contains("errors")) {
                                AppLogger.writeLog("PingActivity.PingTask.isPing:", packets);
                                String[] p = packets.split(" ");
                                // For "+1 errors", the first character is dropped before the
                                // number is parsed.
                                String errors = p[0].substring(1);
                                if (ps.getErrors() != null) {
                                    ps.setErrors(ps.getErrors() + Integer.valueOf(errors));
                                } else {
                                    ps.setErrors(Integer.valueOf(errors));
                                }
                            }
                        }
                        // The loss is an integer percentage that truncates. For example, 3
                        // received of 4 sent gives 300/4 = 75 and a loss of 25, while 2 of 3 gives
                        // 66 and a loss of 34.
                        int p = (ps.getReceived() * 100) / ps.getSent();
                        p = 100 - p;
                        ps.setLoss(p);
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLogger.writeLog("PingActivity.PingTask.isPing ERROR:", ex.getMessage());
            } finally {
                // Destroying the process also closes its streams, and so the reader's.
                if (process != null) {
                    process.destroy();
                }
            }
            return pingResult;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A copy-on-write list, so stopPing can iterate it on the UI thread while this
                // task appends to it.
                pingCheckList = new CopyOnWriteArrayList<>();
                startTime = System.currentTimeMillis();
                Integer count = 1;
                while (pinging) {
                    // The post-increment makes the sequences 1, 2, 3 and so on.
                    PingResult pingResult = this.isPing(ip, count++, pingCheckList);
                    // The flag is checked again so that a reply finishing after stopPing is not
                    // added.
                    if (pingResult != null && pinging) {
                        // Only the "could not find host" result is unsuccessful. It ends the loop,
                        // cancels the task and shows the start button again, and its row is still
                        // added below.
                        if (!pingResult.isSuccess()) {
                            pinging = false;
                            if (pingTask != null) {
                                pingTask.cancel(true);
                            }
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                            loadingProgressBar.setVisibility(View.INVISIBLE);
                                            if (getActivity() != null) {
                                                ((PingActivity) getActivity()).showStartButton();
                                            }

                                        }

                                );
                            }
                        }
                        // The row is added, the adapter refreshed and the list scrolled to the newest
                        // row on the UI thread.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                        pingResults.add(pingResult);
                                        pingResultAdapter.notifyDataSetChanged();
                                        resultListView.setSelection(pingResultAdapter.getCount() - 1);
                                    }
                            );
                        }
                        // A one-second pause follows each successful ping; after a failure the
                        // loop has already stopped.
                        if (pingResult.isSuccess()) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLogger.writeLog("PingActivity.PingTask.doInBackground ERROR:", ex.getMessage());
            }
            return null;
        }

    }

    /**
     * Adapter over the fragment's result list, drawing each PingResult with the layout and theme
     * colours.
     */
    private class PingResultAdapter extends BaseAdapter {
        private List<PingResult> pingResults;
        private Context context;
        private int layout;

        PingResultAdapter(Context context, int layout, List<PingResult> pingResults) {
            this.context = context;
            this.layout = layout;
            this.pingResults = pingResults;
        }

        @Override
        public int getCount() {
            return pingResults.size();
        }

        @Override
        public PingResult getItem(int i) {
            return pingResults.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports the same id.
            return 0;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            PingResultAdapter.ResultViewHolder viewHolder;
            View rowview;

            // New row views are inflated once, and their child views are cached in a holder kept
            // as the view's tag; recycled views reuse that holder.
            if (view == null) {
                rowview = ((Activity) context).getLayoutInflater().inflate(layout, viewGroup, false);
                viewHolder = new PingResultAdapter.ResultViewHolder();
                viewHolder.fromTextView = rowview.findViewById(R.id.textViewFrom);
                viewHolder.timeTextView = rowview.findViewById(R.id.textViewTime);
                viewHolder.sequenceTextView = rowview.findViewById(R.id.textViewSequence);
                viewHolder.resultTextView = rowview.findViewById(R.id.textViewPingResult);
                viewHolder.devider = rowview.findViewById(R.id.view);
                rowview.setTag(viewHolder);
            } else {
                rowview = view;
                viewHolder = (PingResultAdapter.ResultViewHolder) rowview.getTag();
            }
            PingResult pingResult = pingResults.get(i);
            // The divider is hidden on the first row, so lines appear only between rows.
            viewHolder.devider.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
            viewHolder.devider.setBackgroundColor(themeColors.dividerColor);
            viewHolder.fromTextView.setText(pingResult.getFrom());
            viewHolder.fromTextView.setTextColor(themeColors.secondaryTextColor);
            viewHolder.timeTextView.setTextColor(themeColors.textColor);
            viewHolder.timeTextView.setText(pingResult.getTime());
            viewHolder.sequenceTextView.setText(pingResult.getSequence());
            viewHolder.sequenceTextView.setTextColor(themeColors.secondaryTextColor);
            viewHolder.resultTextView.setText(pingResult.getResult());
            viewHolder.resultTextView.setTextColor(themeColors.secondaryTextColor);

            return rowview;
        }

        /**
         * Caches a row's child views so they are not looked up again on each bind.
         */
        class ResultViewHolder {

            TextView fromTextView;
            TextView timeTextView;
            TextView sequenceTextView;
            TextView resultTextView;
            View devider;

        }

    }

    /**
     * One list row: the sender, the time text, the sequence label, the result text and whether
     * pinging may continue.
     */
    private class PingResult {
        private String from;
        private String time;
        private String sequence;
        private String result;
        /**
         * False only when the host could not be found; this tells the task to stop.
         */
        private Boolean success;

        PingResult(String from, String time, String sequence, String result, Boolean success) {
            this.from = from;
            this.time = time;
            this.sequence = sequence;
            this.result = result;
            this.success = success;
        }

        String getFrom() {
            return from;
        }

        Boolean isSuccess() {
            return success;
        }

        String getResult() {
            return result;
        }

        String getSequence() {
            return sequence;
        }

        public String getTime() {
            return time;
        }
    }

    /**
     * Running totals for one run, written by the background task and displayed by stopPing.
     */
    private class PingStats {
        private Double min;
        private Double max;
        private Integer time;
        private Integer errors;
        private Double avg;
        private Double stdDev;
        /**
         * These three start at 0 because they are updated by adding to them. The other fields stay
         * null until first set, and null leaves the matching summary field as "-".
         */
        private Integer sent = 0, received = 0, loss = 0;

        PingStats() {
        }

        Integer getSent() {
            return sent;
        }

        Double getAvg() {
            return avg;
        }

        Integer getReceived() {
            return received;
        }

        Integer getLoss() {
            return loss;
        }

        Double getStdDev() {
            return stdDev;
        }

        public Double getMin() {
            return min;
        }

        public Double getMax() {
            return max;
        }

        public Integer getErrors() {
            return errors;
        }

        public Integer getTime() {
            return time;
        }

        void setSent(Integer sent) {
            this.sent = sent;
        }

        void setAvg(Double avg) {
            this.avg = avg;
        }

        public void setTime(Integer time) {
            this.time = time;
        }

        void setReceived(Integer received) {
            this.received = received;
        }

        void setLoss(Integer loss) {
            this.loss = loss;
        }

        void setStdDev(Double stdDev) {
            this.stdDev = stdDev;
        }

        public void setMin(Double min) {
            this.min = min;
        }

        public void setMax(Double max) {
            this.max = max;
        }

        public void setErrors(Integer errors) {
            this.errors = errors;
        }

    }

}
