/*
 * Shows live system information for one device inside a parent details fragment. For role 1 it
 * reads the phone's own storage, memory and battery; otherwise it opens an SSH session and polls
 * the remote host with shell commands. onCreateView binds and themes the views, then starts either
 * RamMonitorTask and a battery receiver, or ConnectTask. ConnectTask retries the connection,
 * detects the OS from uname and, for roles 0 and 2, starts one thread per polling task. Each
 * polling task loops every 2 seconds while stopped is false, picks a command by osType, parses the
 * text output, posts the result to the UI thread and sets its loaded flag, which StartupWaitTask
 * waits on before revealing the panels. onDestroyView sets stopped and ramStopped so the loops
 * end, and each remote task closes the shared session as it exits.
 */
package com.tools.netgel.netx;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jcraft.jsch.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fields below are shared between the UI thread and several worker threads. Workers only touch
 * views through runOnUiThread, and they signal progress back through the Boolean loaded flags and
 * the stopped flags.
 */
public class NetworkDeviceDetailsFragment2 extends Fragment {

    /**
     * Polls the remote battery charge as a percent and drives the battery row. The value -1 is the
     * sentinel for "no reading", and it also decides whether the row is visible at all.
     */
    private class BatteryLoadTask implements Runnable {

        private String command;

        BatteryLoadTask(String command) {
            this.command = command;
        }

        @Override
        public void run() {
            // ConnectTask constructs this with "batteryload". Any other string makes run return at
            // once, without polling and without closing the session.
            if (command.equals("batteryload")) {
                while (!stopped) {
                    // Reset on every pass, so a poll that fails shows "not available" instead of
                    // repeating the previous reading.
                    float batteryLoad = -1;
                    if (osType == OsType.Windows) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "wmic path win32_battery get EstimatedChargeRemaining");
                        if (commandResult != null) {
                            try {
                                // the first line is the header
                                Boolean skip = true;
                                // skip turns false after the first line whatever that line holds,
                                // so only the very first line is passed over as the header. The
                                // first non-empty line after it is parsed. Example: lines
                                // "EstimatedChargeRemaining", "", "87" give 87. A non-numeric line
                                // throws, the catch logs it, and the value stays -1.
                                for (String line : commandResult) {
                                    if (!line.equals("")) {
                                        if (!skip) {
                                            batteryLoad = Long.valueOf(line.trim());
                                            break;
                                        }
                                    }
                                    skip = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (osType == OsType.Linux) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "acpi");
                        if (commandResult != null) {
                            try {
                                // Reads the fourth space-separated token of the first output line
                                // and keeps the text before the first "%". Example: a token "85%,"
                                // gives 85. Output with fewer tokens, or with text in that slot,
                                // throws and leaves -1.
                                batteryLoad = Long.valueOf(commandResult[0].split(" ")[3].split("%")[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // On Mac and VMWare the command output is discarded, so batteryLoad stays -1
                    // and the row is hidden on every pass.
                    if (osType == OsType.Mac) {
                        commandRunner.runRemoteCommand(sshSession, "");
                    }
                    if (osType == OsType.VMWare) {
                        commandRunner.runRemoteCommand(sshSession, "");
                    }
                    // When the fragment is detached getActivity() is null, so this pass posts
                    // nothing. The loop still keeps running until stopped is set.
                    if(getActivity() != null) {
                        final float batteryLoadFinal = batteryLoad;
                        getActivity().runOnUiThread(() -> {
                            // battery icon
                            batteryImageView.setImageResource(R.drawable.battery);

                            // battery
                            LinearLayout.LayoutParams paramsUsage = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, batteryLoadFinal / 100);
                            // A width of 0 with a weight makes the two views split the row in
                            // proportion. For example, 87 gives weights 0.87 and 0.13, so the
                            // filled part takes 87% of the bar.
                            LinearLayout.LayoutParams paramsTotal = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 - batteryLoadFinal / 100);
                            textViewBatteryLoad.setBackgroundColor(themeColors.textColor);
                            textViewBatteryLoad.setLayoutParams(paramsUsage);
                            textViewBatteryTotal.setBackgroundColor(themeColors.lightAccentColor);
                            textViewBatteryTotal.setLayoutParams(paramsTotal);
                            // The row's visibility is decided here on every poll rather than by
                            // StartupWaitTask. A host whose reading later fails has its row hidden
                            // again.
                            if (batteryLoadFinal != -1) {
                                String batteryMsg = (int) batteryLoadFinal + "%";
                                batteryTextView.setText(batteryMsg);
                                batteryLinearLayout.setVisibility(View.VISIBLE);
                            } else {
                                batteryTextView.setText(getResources().getString(R.string.not_available));
                                batteryLinearLayout.setVisibility(View.GONE);
                            }
                            // Set on every pass, even when there was no reading, so a host without
                            // a battery does not hold StartupWaitTask in its wait loop.
                            batteryLoaded = true;
                        });
                    }
                    // The 2 second pause sets the polling rate. An interrupt is only logged and
                    // the loop goes on; only the stopped flag ends it.
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // close connection
                commandRunner.closeSession(sshSession);
            }
        }
    }

    /**
     * Polls remote CPU load as a percent and drives the CPU usage bar. A value of 0 stands for "no
     * reading".
     */
    private class CpuUsageTask implements Runnable {

        private String command;

        CpuUsageTask(String command) {
            this.command = command;
        }

        @Override
        public void run() {
            if (command.equals("cpuusage")) {
                // Kept across passes in this thread so the Linux branch can work from counter
                // differences between consecutive polls. Both start at 0.
                Long previousBusy = 0L;
                Long previousTotal = 0L;
                while (!stopped) {
                    // Reset each pass. A failed or unsupported poll therefore posts 0, which the
                    // UI shows as "not available".
                    float cpuUsage = 0;
                    if (osType == OsType.Windows) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "wmic cpu get loadpercentage");
                        if (commandResult != null) {
                            try {
                                Boolean skip = true;
                                Long cpuUsageLong = 0L;
                                for (String line : commandResult) {
                                    if (!line.equals("")) {
                                        if (!skip) {
                                            // Only the first value line after the header is used,
                                            // even when the command prints more than one value
                                            // line.
                                            cpuUsageLong = Long.valueOf(line.trim());
                                            break;
                                        }
                                    }
                                    skip = false;
                                }
                                cpuUsage = cpuUsageLong;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (osType == OsType.Linux) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "cat /proc/stat | grep cpu");
                        if (commandResult != null) {
                            try {
                                // Splitting on single spaces keeps empty tokens, so the indexes
                                // count them too. Busy sums positions 2, 3, 4, 8 and 9, and total
                                // adds positions 5 and 6. Only the first line of the grep output
                                // is read.
                                String cpuValues[] = commandResult[0].split(" ");
                                Long currentBusy = Long.valueOf(cpuValues[2]) + Long.valueOf(cpuValues[4]) + Long.valueOf(cpuValues[3]) + Long.valueOf(cpuValues[8]) + Long.valueOf(cpuValues[9]);
                                Long currentTotal = Long.valueOf(cpuValues[2]) + Long.valueOf(cpuValues[4]) + Long.valueOf(cpuValues[3]) + Long.valueOf(cpuValues[8]) + Long.valueOf(cpuValues[9]) + Long.valueOf(cpuValues[5]) + Long.valueOf(cpuValues[6]);
                                // Worked example: if the counters summed in currentBusy rise by
                                // 300 between polls and the wider sum in currentTotal rises by
                                // 1200, the usage is 300 * 100 / 1200 = 25. The division is done
                                // on Long values, so the percent is truncated before it becomes a
                                // float. On the first pass both previous values are 0, so the
                                // first figure is the ratio over the counters' whole history, not
                                // over the last 2 seconds. If the wider sum has not moved, the
                                // division by zero throws, the catch keeps cpuUsage at 0, and the
                                // previous values are not advanced.
                                cpuUsage = ((currentBusy - previousBusy) * 100) / (currentTotal - previousTotal);
                                previousBusy = currentBusy;
                                previousTotal = currentTotal;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (osType == OsType.Mac) {
                        // Takes the last non-empty line of the output. It drops that line's first
                        // token, parses the next numbers into a four-slot array, and adds the
                        // first and third. Example: "Average: 7 0 3 90" gives 7 + 3 = 10. A line
                        // with more than four numbers overflows the array, throws, and leaves 0.
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "sar 1");
                        if (commandResult != null) {
                            try {
                                String cpuValue = "";
                                for (String line : commandResult) {
                                    if (!line.equals("")) {
                                       cpuValue = line;
                                    }
                                }
                                if (!cpuValue.equals("")) {
                                    String cpuValues[] = cpuValue.split(" ");
                                    Boolean skip = true;
                                    Long cpuValuesLong[] = new Long[4];
                                    int index = 0;
                                    for (String line : cpuValues) {
                                        if (!line.equals("")) {
                                            if (!skip) {
                                                cpuValuesLong[index] = Long.valueOf(line.trim());
                                                index++;
                                            }
                                        }
                                        skip = false;
                                    }
                                    cpuUsage = cpuValuesLong[0] + cpuValuesLong[2];
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // For VMWare the output is discarded, so cpuUsage stays 0 and the label reads
                    // "not available".
                    if (osType == OsType.VMWare) {
                        commandRunner.runRemoteCommand(sshSession, "");
                    }
                    if(getActivity() != null) {
                        final float cpuUsageFinal = cpuUsage;
                        getActivity().runOnUiThread(() -> {
                            // cpu usage
                            LinearLayout.LayoutParams paramsUsage = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, cpuUsageFinal / 100);
                            LinearLayout.LayoutParams paramsTotal = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 - cpuUsageFinal / 100);
                            textViewCpuUsage.setBackgroundColor(themeColors.textColor);
                            textViewCpuUsage.setLayoutParams(paramsUsage);
                            textViewCpuMax.setBackgroundColor(themeColors.lightAccentColor);
                            textViewCpuMax.setLayoutParams(paramsTotal);
                            // 0 is the "no reading" value, so a host that truly reports 0% load
                            // also shows "not available".
                            if (cpuUsageFinal != 0) {
                                String cpuMsg = getResources().getString(R.string.cpu_usage) + " " + (int) cpuUsageFinal + "%";
                                textViewCpuPercentage.setText(cpuMsg);
                            } else {
                                textViewCpuPercentage.setText(getResources().getString(R.string.not_available));
                            }
                            // Set after the first post, whatever its value, so StartupWaitTask can
                            // move on.
                            cpuUsageLoaded = true;
                        });
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // close connection
                commandRunner.closeSession(sshSession);
            }
        }
    }

    /**
     * Polls the remote CPU model name and shows it next to the CPU icon. null means "no name yet".
     */
    private class CpuNameTask implements Runnable {

        private String command;

        CpuNameTask(String command) {
            this.command = command;
        }

        @Override
        public void run() {
            if (command.equals("cpu")) {
                // Declared outside the loop, so a name found once stays shown when a later poll
                // fails or returns nothing.
                String cpuName = null;
                while (!stopped) {
                    if (osType == OsType.Windows) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "wmic cpu get name");
                        if (commandResult != null) {
                            try {
                                Boolean skip = true;
                                // Same header rule as the other Windows branches: only the first
                                // line is skipped, and the first non-empty line after it becomes
                                // the name.
                                for (String line : commandResult) {
                                    if (!line.equals("")) {
                                        if (!skip) {
                                            cpuName = line.trim();
                                            break;
                                        }
                                    }
                                    skip = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (osType == OsType.Linux) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "cat /proc/cpuinfo | grep 'model name'");
                        if (commandResult != null) {
                            try {
                                for (String line : commandResult) {
                                    if (!line.equals("")) {
                                        String cpuValue[] = line.split(":");
                                        // Uses the first non-empty line, which holds the first
                                        // listed core, and keeps the text after its first colon.
                                        // Example: "model name : X" gives "X". A line without a
                                        // colon throws and leaves the previous name in place.
                                        cpuName = cpuValue[1].trim();
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (osType == OsType.Mac) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "sysctl -n machdep.cpu.brand_string");
                        if (commandResult != null) {
                            try {
                                for (String line : commandResult) {
                                    if (!line.equals("")) {
                                        // The command prints the brand string alone, so the first
                                        // non-empty line is taken whole, with its spaces trimmed.
                                        cpuName = line.trim();
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (osType == OsType.VMWare) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "vim-cmd hostsvc/hosthardware | grep -A10 cpuPkg | grep description");
                        if (commandResult != null) {
                            try {
                                for (String line : commandResult) {
                                    if (!line.equals("")) {
                                        String cpuValue[] = line.split("\"");
                                        // Keeps the text between the first pair of double quotes
                                        // on the first non-empty line. Example: description = "X"
                                        // gives X. A line without quotes throws and keeps the
                                        // earlier name.
                                        cpuName = cpuValue[1].trim();
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (getActivity() != null) {
                        final String cpuNameFinal = cpuName;
                        getActivity().runOnUiThread(() -> {
                            // cpu icon
                            cpuImageView.setImageResource(R.drawable.cpu);

                            // cpu name
                            if (cpuNameFinal != null) {
                                cpuNameTextView.setText(cpuNameFinal);
                            } else {
                                cpuNameTextView.setText(getResources().getString(R.string.not_available));
                            }
                            // Set after the first post even when the name is still null, so a host
                            // that never reports a name does not hold up the reveal.
                            cpuLoaded = true;
                        });
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // close connection
                commandRunner.closeSession(sshSession);
            }
        }
    }

    /**
     * Polls remote memory in use and its total, both in MB, and drives the RAM usage bar. A usage
     * of 0 stands for "no reading".
     */
    private class RamUsageTask implements Runnable {

        private String command;

        RamUsageTask(String command) {
            this.command = command;
        }

        @Override
        public void run() {
            if (command.equals("ramusage")) {
                while (!stopped) {
                    // Both values are reset each pass, so a failed poll posts 0 and shows "not
                    // available".
                    float ramUsage = 0;
                    float ramTotal = 0;
                    if (osType == OsType.Windows) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "wmic os get FreePhysicalMemory, TotalVisibleMemorySize");
                        if (commandResult != null) {
                            try {
                                Boolean skip = true;
                                // The code reads the first number on the first data line as free
                                // memory and the second as the total. Only that one line is read.
                                String ramValues[] = new String[2];
                                for (String line : commandResult) {
                                    if (!line.equals("")) {
                                        if (!skip) {
                                            String ramValue[] = line.split(" ");
                                            int index = 0;
                                            for(String value: ramValue) {
                                                if(!value.equals("")) {
                                                    ramValues[index] = value;
                                                    index++;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    skip = false;
                                }
                                // Each value is divided by 1024 using long division, which
                                // truncates. Example: free 8388608 and total 16777216 give 8192
                                // and 16384, so 8192 is in use.
                                Long ramFree = Long.valueOf(ramValues[0]) / 1024;
                                ramTotal = Long.valueOf(ramValues[1]) / 1024;
                                ramUsage = ramTotal - ramFree;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (osType == OsType.Linux) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "free");
                        if (commandResult != null) {
                            try {
                                // Collects the numbers on the line containing "Mem:", leaving out
                                // the label. The code takes the first as the total and the third
                                // as free. If no such line exists the slots stay null, the parse
                                // throws, and both values stay 0.
                                String ramValues[] = new String[6];
                                for (String line : commandResult) {
                                    if (line.contains("Mem:")) {
                                        String ramValue[] = line.split(" ");
                                        int index = 0;
                                        for(String value: ramValue) {
                                            if(!value.equals("") && !value.equals("Mem:")) {
                                                ramValues[index] = value;
                                                index++;
                                            }
                                        }
                                    }
                                }
                                // Example: total 8388608 and third value 2097152 give 8192 and
                                // 2048 after the divisions, so usage is 6144 MB. More than six
                                // numbers on the line would overflow the array and throw.
                                Long ramFree = Long.valueOf(ramValues[2]) / 1024;
                                ramTotal = Long.valueOf(ramValues[0]) / 1024;
                                ramUsage = ramTotal - ramFree;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (osType == OsType.Mac) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "top -l 1 | awk '/PhysMem/'");
                        if (commandResult != null) {
                            try {
                                // Reads the first output line and uses its fourth and fifth
                                // comma-separated parts. Each part must start with a number
                                // followed by "M ". Example: " 3000M used" gives 3000. The total
                                // is built as used plus unused, not read from the output.
                                String ramValue[] = commandResult[0].split(",");
                                String used = ramValue[3];
                                String unused = ramValue[4];
                                Long usedInMb = Long.valueOf(used.split("M ")[0].trim());
                                ramUsage = usedInMb;
                                Long unusedInMb = Long.valueOf(unused.split("M ")[0].trim());
                                ramTotal = ramUsage + unusedInMb;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (osType == OsType.VMWare) {
                        // VMWare gets fixed values: 0 out of 100 gives an empty bar and the "not
                        // available" label, and no command is run.
                        ramUsage = 0;
                        ramTotal = 100;
                    }
                    if(getActivity() != null) {
                        final float ramUsageFinal = ramUsage;
                        final float ramTotalFinal = ramTotal;
                        getActivity().runOnUiThread(() -> {
                            // ram usage
                            LinearLayout.LayoutParams paramsUsage = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, ramUsageFinal / ramTotalFinal);
                            LinearLayout.LayoutParams paramsTotal = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 - ramUsageFinal / ramTotalFinal);
                            textViewRamUsage.setBackgroundColor(themeColors.textColor);
                            textViewRamUsage.setLayoutParams(paramsUsage);
                            textViewRamMax.setBackgroundColor(themeColors.lightAccentColor);
                            textViewRamMax.setLayoutParams(paramsTotal);
                            // 0 means "no reading", so only a non-zero usage is printed, as a
                            // whole number of MB.
                            if (ramUsageFinal != 0) {
                                String ramMsg = getResources().getString(R.string.ram_usage) + " " + (int) ramUsageFinal + " " + getResources().getString(R.string.mb);
                                textViewRam.setText(ramMsg);
                            } else {
                                textViewRam.setText(getResources().getString(R.string.not_available));
                            }
                            ramUsageLoaded = true;
                        });
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // close connection
                commandRunner.closeSession(sshSession);
            }
        }
    }

    /**
     * Polls the remote total memory in MB and shows it next to the RAM icon. 0 stands for "no
     * reading".
     */
    private class RamTotalTask implements Runnable {

        private String command;

        RamTotalTask(String command) {
            this.command = command;
        }

        @Override
        public void run() {
            if (command.equals("ram")) {
                // Declared outside the loop, so the last good total stays shown when a later poll
                // fails.
                Long ramTotal = 0L;
                while (!stopped) {
                    if (osType == OsType.Windows) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "wmic memorychip get capacity");
                        if (commandResult != null) {
                            try {
                                Boolean skip = true;
                                Long ramTotalLong = 0L;
                                for (String line : commandResult) {
                                    if (!line.equals("")) {
                                        if (!skip) {
                                            // Unlike the other Windows branches, this one adds up
                                            // every non-empty line after the header, one per
                                            // memory module. Example: two lines of 8589934592 give
                                            // 17179869184 bytes, which divides down to 16384 MB.
                                            ramTotalLong += Long.valueOf(line.trim());
                                        }
                                    }
                                    skip = false;
                                }
                                ramTotal = ramTotalLong / 1024 / 1024;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (osType == OsType.Linux) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "free");
                        if (commandResult != null) {
                            try {
                                String ramValues[] = new String[6];
                                Long ramTotalLong = 0L;
                                for (String line : commandResult) {
                                    if (line.contains("Mem:")) {
                                        String ramValue[] = line.split(" ");
                                        int index = 0;
                                        for(String value: ramValue) {
                                            if(!value.equals("") && !value.equals("Mem:")) {
                                                ramValues[index] = value;
                                                index++;
                                            }
                                        }
                                        // Takes the first number on the "Mem:" line and divides it
                                        // by 1024 with long division. Example: 8388608 gives 8192.
                                        // If no "Mem:" line is found, the total stays 0.
                                        ramTotalLong = Long.valueOf(ramValues[0].trim()) / 1024;
                                    }
                                }
                                ramTotal = ramTotalLong;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (osType == OsType.Mac) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "sysctl -a | grep mem");
                        if (commandResult != null) {
                            try {
                                long memSize = 0L;
                                for (String line : commandResult) {
                                    if (line.contains("hw.memsize")) {
                                        // Uses the text after "=" on the first line containing
                                        // "hw.memsize". If no such line appears, memSize stays 0
                                        // and the label reads "not available".
                                        memSize = Long.valueOf(line.split("=")[1].trim());
                                        break;
                                    }
                                }
                                ramTotal = memSize / 1024 / 1024;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (osType == OsType.VMWare) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "vim-cmd hostsvc/hosthardware | grep memorySize | sed -e 's/,//' -e 's/^ *//'");
                        if (commandResult != null) {
                            try {
                                // Takes the third space-separated token of the first line, divides
                                // it by 1024 three times, and rounds. Example: 17179869184 gives
                                // 16. The result is shown with the same MB label as the other
                                // branches.
                                Long ramTotalLong = Math.round(Double.valueOf(commandResult[0].split(" ")[2].trim()) / 1024 / 1024 / 1024);
                                ramTotal = ramTotalLong;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if(getActivity() != null) {
                        final Long ramTotalFinal = ramTotal;
                        getActivity().runOnUiThread(() -> {
                            // ram icon
                            ramImageView.setImageResource(R.drawable.ram);

                            // total ram
                            if (ramTotalFinal != 0L) {
                                // Prints the stored total followed by the MB label. Only a
                                // non-zero total reaches this line.
                                String ramMsg = ramTotalFinal + " " + getResources().getString(R.string.ram_mb);
                                ramTextView.setText(ramMsg);
                            } else {
                                ramTextView.setText(getResources().getString(R.string.not_available));
                            }
                            // Set after the first post whatever the value, for StartupWaitTask.
                            ramLoaded = true;
                        });
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // close connection
                commandRunner.closeSession(sshSession);
            }
        }
    }

    /**
     * Opens the SSH session for a remote device, works out its OS, and starts the polling tasks.
     * It is started once per created view from onCreateView.
     */
    private class ConnectTask implements Runnable {
        private ConnectionSettings settings;
        private ConnectionProfile device;

        ConnectTask(ConnectionSettings settings, ConnectionProfile device) {
            this.settings = settings;
            this.device = device;
        }

        @Override
        public void run() {
            // Repeats until a session is open. Each attempt first puts the view back into its
            // "scanning" state with all panels hidden.
            while(sshSession == null) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        scanningTextView.setText(R.string.wifi_scanning);
                        scanningTextView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        linearLayoutMonitor.setVisibility(View.GONE);
                        osLinearLayout.setVisibility(View.INVISIBLE);
                        cpuLinearLayout.setVisibility(View.INVISIBLE);
                        ramLinearLayout.setVisibility(View.INVISIBLE);
                        batteryLinearLayout.setVisibility(View.INVISIBLE);
                        disksListView.setVisibility(View.INVISIBLE);
                    });
                }
                // openSession hands back either a Session or a String describing the failure. The
                // instanceof check sorts the two; any other type would fail the String cast.
                Object result = commandRunner.openSession(getContext(), settings, device);
                if (result instanceof Session) {
                    sshSession = (Session) result;
                } else {
                    errorMessage = (String) result;
                }
                // On failure the message replaces the scanning text and the spinner is hidden,
                // while the panels stay hidden.
                if (errorMessage != null) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            scanningTextView.setText(errorMessage);
                            scanningTextView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                            linearLayoutMonitor.setVisibility(View.GONE);
                            osLinearLayout.setVisibility(View.INVISIBLE);
                            cpuLinearLayout.setVisibility(View.INVISIBLE);
                            ramLinearLayout.setVisibility(View.INVISIBLE);
                            batteryLinearLayout.setVisibility(View.INVISIBLE);
                            disksListView.setVisibility(View.INVISIBLE);
                        });
                    }
                }
                try {
                    // The 5 second pause follows every attempt, including a successful one, so OS
                    // detection starts at least 5 seconds after connecting.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // If the view was destroyed during connecting, the session is closed and no OS
                // detection or polling starts. The check after the loop repeats this test for the
                // case where the loop ended by connecting.
                if (stopped) {
                    commandRunner.closeSession(sshSession);
                    break;
                }
            }
            if (!stopped) {
                // Only the first output line is compared, and it must match exactly. An empty
                // first line is taken to mean Windows. Any other text leaves osType as it was, and
                // then the polling tasks match no branch.
                String commandResult[] = commandRunner.runRemoteCommand(sshSession, "uname");
                if (commandResult != null) {
                    // Output reporting an unknown command shows "Unknown system" with the spinner
                    // still running, and no tasks are started.
                    if(!commandResult[0].contains("Unknown command")) {
                        switch (commandResult[0]) {
                            case "Darwin":
                                osType = OsType.Mac;
                                break;
                            case "Linux":
                                osType = OsType.Linux;
                                break;
                            case "VMkernel":
                                osType = OsType.VMWare;
                                break;
                            case "":
                                osType = OsType.Windows;
                                break;
                        }
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                // Puts back the scanning text, which a failed earlier attempt may
                                // have replaced with an error message, and sets the OS icon.
                                scanningTextView.setText(R.string.wifi_scanning);
                                // os image
                                if(osType == OsType.Windows) {
                                    osImageView.setImageResource(R.drawable.windows_dark);
                                }
                                if(osType == OsType.Linux) {
                                    osImageView.setImageResource(R.drawable.linux_dark);
                                }
                                if(osType == OsType.Mac) {
                                    osImageView.setImageResource(R.drawable.apple_dark);
                                }
                                if(osType == OsType.VMWare) {
                                    osImageView.setImageResource(R.drawable.vmware_dark);
                                }
                            });
                        }
                        // Only roles 0 and 2 start polling. Any other role stops here with just
                        // the OS icon set.
                        if (device.role == 0 || device.role == 2) {
                            // wait for all values
                            ExecutorService executor = Executors.newFixedThreadPool(20);
                            executor.execute(new NetworkDeviceDetailsFragment2.StartupWaitTask());
                            executor.shutdown();

                            // get os version
                            executor = Executors.newFixedThreadPool(20);
                            executor.execute(new NetworkDeviceDetailsFragment2.OsVersionTask("osversion"));
                            executor.shutdown();

                            // get disks
                            executor = Executors.newFixedThreadPool(20);
                            executor.execute(new NetworkDeviceDetailsFragment2.DiskListTask("disks"));
                            executor.shutdown();

                            // get RAM
                            executor = Executors.newFixedThreadPool(20);
                            executor.execute(new NetworkDeviceDetailsFragment2.RamTotalTask("ram"));
                            executor.shutdown();

                            // get RAM usage
                            executor = Executors.newFixedThreadPool(20);
                            executor.execute(new NetworkDeviceDetailsFragment2.RamUsageTask("ramusage"));
                            executor.shutdown();

                            // get CPU
                            executor = Executors.newFixedThreadPool(20);
                            executor.execute(new NetworkDeviceDetailsFragment2.CpuNameTask("cpu"));
                            executor.shutdown();

                            // get CPU usage
                            executor = Executors.newFixedThreadPool(20);
                            executor.execute(new NetworkDeviceDetailsFragment2.CpuUsageTask("cpuusage"));
                            executor.shutdown();

                            // get battery load
                            executor = Executors.newFixedThreadPool(20);
                            executor.execute(new NetworkDeviceDetailsFragment2.BatteryLoadTask("batteryload"));
                            executor.shutdown();
                        }
                    } else {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                scanningTextView.setText("Unknown system");
                                scanningTextView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                linearLayoutMonitor.setVisibility(View.GONE);
                                osLinearLayout.setVisibility(View.INVISIBLE);
                                cpuLinearLayout.setVisibility(View.INVISIBLE);
                                ramLinearLayout.setVisibility(View.INVISIBLE);
                                batteryLinearLayout.setVisibility(View.INVISIBLE);
                                disksListView.setVisibility(View.INVISIBLE);
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * A new connector is made in each onCreateView. All remote tasks of that view use it to run
     * commands and to close the session.
     */
    private SshConnector commandRunner;
    private ConnectionProfile device;
    private ConnectionSettings settings;
    /**
     * A boxed flag that onCreateView sets to false and onDestroyView sets to true. Every remote
     * loop, and ConnectTask, checks it once per pass, so a stop takes effect within one sleep
     * interval.
     */
    private Boolean stopped;
    /**
     * Holds the last connection failure text for the UI. Nothing in this class clears it.
     */
    private String errorMessage;
    /**
     * Set by ConnectTask before the polling tasks start. Each task reads it on every pass to
     * choose its command.
     */
    private OsType osType;
    /**
     * The single session all remote tasks share. Each of the seven remote polling tasks calls
     * closeSession on it when its loop ends.
     */
    private Session sshSession;
    private DiskAdapter diskAdapter;
    /**
     * A separate stop flag for RamMonitorTask on the role 1 path, set alongside stopped in
     * onDestroyView.
     */
    private Boolean ramStopped;
    /**
     * Registered only on the role 1 path. It is non-null only while registered, which is what lets
     * onDestroyView unregister it once.
     */
    private BroadcastReceiver batteryLevelReceiver;
    private ThemeColors themeColors;

    // monitor
    private ProgressBar progressBar;
    private LinearLayout linearLayoutMonitor;
    private TextView scanningTextView;
    private CustomListViewWithoutScroll disksListView;

    // ram
    private LinearLayout ramLinearLayout;
    private ImageView ramImageView;
    private TextView ramTextView;
    private TextView textViewRam;
    private TextView textViewRamUsage;
    private TextView textViewRamMax;

    // battery
    private LinearLayout batteryLinearLayout;
    private ImageView batteryImageView;
    private TextView batteryTextView;
    private TextView textViewBatteryLoad;
    private TextView textViewBatteryTotal;

    // os
    private LinearLayout osLinearLayout;
    private ImageView osImageView;
    private TextView osTextView;

    // cpu
    private LinearLayout cpuLinearLayout;
    private ImageView cpuImageView;
    private TextView cpuNameTextView;
    private TextView textViewCpuUsage;
    private TextView textViewCpuMax;
    private TextView textViewCpuPercentage;

    // services loaded
    private Boolean osLoaded = false;
    /**
     * Each flag is set on the UI thread by a task's first post and read by StartupWaitTask on its
     * own thread. They are initialised to false when the fragment object is constructed.
     */
    private Boolean disksLoaded = false;
    private Boolean ramLoaded = false;
    private Boolean ramUsageLoaded = false;
    private Boolean cpuLoaded = false;
    private Boolean cpuUsageLoaded = false;
    private Boolean batteryLoaded = false;

    // disks
    private Map<String, DiskInfo> diskInfos = Collections.synchronizedMap(new TreeMap<>());
    /**
     * One disk row: a name, the free and total amounts, and the unit those amounts are in ("GB" or
     * "MB"). Entries live in diskInfos, a TreeMap keyed by disk name, so rows come out sorted by
     * name. It is wrapped synchronized because DiskListTask writes it while the UI thread reads
     * it.
     */
    private class DiskInfo {

        private String name;
        private Double free;
        private Double total;
        private String unit;

        DiskInfo(String name, Double free, Double total, String unit) {
            this.name = name;
            this.free = free;
            this.total = total;
            this.unit = unit;
        }

        Double getFree() {
            return free;
        }

        public String getName() {
            return name;
        }

        public Double getTotal() {
            return total;
        }

        String getUnit() {
            return unit;
        }
    }

    public NetworkDeviceDetailsFragment2() {
        // Required empty public constructor
    }

    /**
     * List adapter for the disk rows. It keeps its own list of map entries, so it only reflects
     * changes to diskInfos after clear and addEntries are called again.
     */
    private class DiskAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Map.Entry<String,DiskInfo>> entries;
        private int layoutResId;

        DiskAdapter(Context context, int layoutResId, Map<String,DiskInfo> keyValues) {
            this.context = context;
            this.layoutResId = layoutResId;
            entries = new ArrayList<>();
            // Copies the entries present at construction time. For a freshly created view this
            // holds any disks kept from an earlier view, since the map lives as long as the
            // fragment object.
            entries.addAll(keyValues.entrySet());
        }

        /**
         * DiskListTask calls clear and then addEntries on the UI thread, followed by
         * notifyDataSetChanged, so the list is rebuilt from the map on every poll.
         */
        public void clear() {
            entries.clear();
        }

        public void addEntries(Map<String,DiskInfo> keyValues) {
            entries.addAll(keyValues.entrySet());
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Map.Entry<String,DiskInfo> getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0. That is enough for a list that does not declare stable ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            NetworkDeviceDetailsFragment2.DiskAdapter.ViewHolder viewHolder;

            if (rowView == null) {
                // The cast requires the context passed in to be an Activity. onCreateView passes
                // the inflated view's context.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                rowView = inflater.inflate(layoutResId, parent, false);
                // configure view holder
                viewHolder = new NetworkDeviceDetailsFragment2.DiskAdapter.ViewHolder();
                viewHolder.diskImageView = (ImageView) rowView.findViewById(R.id.diskImageView);
                viewHolder.nameTextView = (TextView) rowView.findViewById(R.id.textViewDiskName);
                viewHolder.usageTextView = (TextView) rowView.findViewById(R.id.textViewDiskUsage);
                viewHolder.sizeTextView = (TextView) rowView.findViewById(R.id.textViewDiskSize);
                viewHolder.freeTotalTextView = (TextView) rowView.findViewById(R.id.textViewFreeTotal);

                // The holder is stored on the row, so a recycled row skips the findViewById
                // lookups and reuses the holder's views.
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (NetworkDeviceDetailsFragment2.DiskAdapter.ViewHolder) rowView.getTag();
            }

            // fill data
            Map.Entry<String,DiskInfo> entry = getItem(position);

            // disk icon
            viewHolder.diskImageView.setColorFilter(themeColors.iconColor);

            // disk name
            String diskName = String.valueOf(entry.getValue().getName());
            viewHolder.nameTextView.setText(diskName);
            viewHolder.nameTextView.setTextColor(themeColors.secondaryTextColor);

            // disk usage
            Float usage = (float)(entry.getValue().getTotal() - entry.getValue().getFree());
            // Usage is total minus free before rounding, while the total is truncated to whole
            // units. Example: total 465.8 and free 200.3 give usage 265.5 and total 465, so the
            // weights are about 0.571 and 0.429.
            Float total = entry.getValue().getTotal().intValue()*1f;
            LinearLayout.LayoutParams paramsUsage = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, usage / total);
            LinearLayout.LayoutParams paramsTotal = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (1 - usage / total));
            viewHolder.usageTextView.setBackgroundColor(themeColors.textColor);
            viewHolder.usageTextView.setTextColor(themeColors.secondaryTextColor);
            viewHolder.usageTextView.setLayoutParams(paramsUsage);

            // disk size
            viewHolder.sizeTextView.setLayoutParams(paramsTotal);
            viewHolder.sizeTextView.setTextColor(themeColors.secondaryTextColor);

            // disk
            String freeTotalMsg = entry.getValue().getFree().intValue() +
                    " " + getResources().getString(R.string.disk_gb_free_of) +
                    " " + total.intValue() +
                    " " + getResources().getString(R.string.disk_gb);
            // Both texts show free and total truncated to whole numbers. Only the string resources
            // for the unit differ, and the unit field decides which one is shown.
            String freeTotalMbMsg = entry.getValue().getFree().intValue() +
                    " " + getResources().getString(R.string.disk_mb_free_of) +
                    " " + total.intValue() +
                    " " + getResources().getString(R.string.disk_mb);
            if (entry.getValue().getUnit().equals("MB")) {
                viewHolder.freeTotalTextView.setText(freeTotalMbMsg);
            } else {
                viewHolder.freeTotalTextView.setText(freeTotalMsg);
            }
            viewHolder.freeTotalTextView.setTextColor(themeColors.secondaryTextColor);

            return rowView;
        }

        class ViewHolder {
            ImageView diskImageView;
            TextView nameTextView;
            TextView usageTextView;
            TextView sizeTextView;
            TextView freeTotalTextView;
        }
    }

    /**
     * Polls the remote OS name and version and shows them beside the OS icon. This task has no
     * try/catch around its parsing.
     */
    private class OsVersionTask implements Runnable {

        private String command;

        OsVersionTask(String command) {
            this.command = command;
        }

        @Override
        public void run() {
            // Declared outside the loop, so on Windows and VMWare a poll that returns nothing
            // keeps the previous text.
            StringBuilder versionString = new StringBuilder("");
            if (command.equals("osversion")) {
                while (!stopped) {
                    if (osType == OsType.Windows) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "wmic os get Caption /value");
                        if (commandResult != null) {
                            for (String line : commandResult) {
                                if (line.contains("=")) {
                                    String values[] = line.split("=");
                                    // Takes the first line containing "=" and keeps the text
                                    // between the first and second "=".
                                    versionString = new StringBuilder(values[1].trim());
                                    break;
                                }
                            }
                        }
                    }
                    if (osType == OsType.Linux) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "lsb_release -a");
                        if (commandResult != null) {
                            for (String line : commandResult) {
                                if (line.contains("Description:")) {
                                    String values[] = line.split("Description:");
                                    versionString = new StringBuilder(values[1].trim());
                                    break;
                                }
                            }
                        }
                        // When no "Description:" line is found, and nothing matched on an earlier
                        // pass, the plain text "Linux" is shown instead.
                        if (versionString.toString().equals("")) {
                            versionString = new StringBuilder("Linux");
                        }
                    }
                    if (osType == OsType.Mac) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "sw_vers");
                        if (commandResult != null) {
                            for (String line : commandResult) {
                                if (line.contains("ProductName:")) {
                                    String values[] = line.split("ProductName:");
                                    // ProductName starts a new string and ProductVersion is
                                    // appended to it. Example: "macOS" and "14.1" give "macOS
                                    // 14.1". This only works when the name line comes before the
                                    // version line in the output.
                                    versionString = new StringBuilder(values[1].trim());
                                }
                                if (line.contains("ProductVersion:")) {
                                    String values[] = line.split("ProductVersion:");
                                    versionString.append(" ").append(values[1].trim());
                                }
                            }
                        }
                    }
                    if (osType == OsType.VMWare) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "vmware -v");
                        if (commandResult != null) {
                            // The first output line is shown whole, without trimming.
                            versionString = new StringBuilder(commandResult[0]);
                        }
                    }
                    // Posted even when empty, so osLoaded is set after the first pass whatever the
                    // host returned.
                    final String versionFinalString = versionString.toString();
                    if (getActivity() != null) {
                        // os version
                        getActivity().runOnUiThread(() -> {
                            osTextView.setText(versionFinalString);
                            osLoaded = true;
                        });
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // close connection
                commandRunner.closeSession(sshSession);
            }
        }
    }

    /**
     * Polls the list of remote disks into diskInfos and refreshes the disk list. Sizes are in GB,
     * or in MB for volumes under 1 GB.
     */
    private class DiskListTask implements Runnable {

        private String command;

        DiskListTask(String command) {
            this.command = command;
        }

        @Override
        public void run() {
            if (command.equals("disks")) {
                while (!stopped) {
                    if(osType == OsType.Windows) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "wmic logicaldisk where drivetype=3 get Name,Size,Freespace");
                        if (commandResult != null) {
                            try {
                                Boolean skip = true;
                                for (String line : commandResult) {
                                    if (!line.equals("")) {
                                        if (!skip) {
                                            // After the header, each non-empty line is split into
                                            // its non-empty tokens. The code reads the first as
                                            // free bytes, the second as the name and the third as
                                            // the size. A line with more than three tokens
                                            // overflows the array and ends this poll's parsing.
                                            String diskinfos[] = line.split(" ");
                                            String diskinfo[] = new String[3];
                                            int index = 0;
                                            for (String disktoken : diskinfos) {
                                                if (!disktoken.equals("")) {
                                                    diskinfo[index] = disktoken;
                                                    index++;
                                                }
                                            }
                                            // Dividing by 1024 three times turns bytes into GB.
                                            // Example: "107374182400 C: 214748364800" stores C:
                                            // with 100 GB free of 200 GB.
                                            Double free = Double.valueOf(diskinfo[0]) / 1024 / 1024 / 1024;
                                            Double total = Double.valueOf(diskinfo[2]) / 1024 / 1024 / 1024;
                                            DiskInfo diskInfo = new DiskInfo(diskinfo[1], free, total, "GB");
                                            diskInfos.put(diskInfo.getName(), diskInfo);
                                        }
                                    }
                                    skip = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if(osType == OsType.Linux) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "df -m");
                        if (commandResult != null) {
                            try {
                                // i tracks the current line's position so that a wrapped entry can
                                // read the line after it. It is advanced for every line, matching
                                // or not.
                                int i = 0;
                                for (String line : commandResult) {
                                    String diskinfos[] = line.split(" ");
                                    // Only lines whose first token contains "/dev/" are read. The
                                    // try surrounds the whole loop, so one unparsable line skips
                                    // every later disk in that poll.
                                    if (diskinfos[0].contains("/dev/")) {
                                        String diskinfo[] = new String[6];
                                        int index = 0;
                                        for (String disktoken : diskinfos) {
                                            if (!disktoken.equals("")) {
                                                diskinfo[index] = disktoken;
                                                index++;
                                            }
                                        }
                                        DiskInfo diskInfo;
                                        // a long device name pushes the values to the next line
                                        if (diskinfo[3] == null) {
                                            String name = diskinfo[0];
                                            // On the wrapped continuation line there is no name
                                            // token, so the size is at position 0 and the
                                            // available amount at position 2, instead of positions
                                            // 1 and 3.
                                            diskinfos = commandResult[i + 1].split(" ");
                                            index = 0;
                                            for (String disktoken : diskinfos) {
                                                if (!disktoken.equals("")) {
                                                    diskinfo[index] = disktoken;
                                                    index++;
                                                }
                                            }
                                            Double free = Double.valueOf(diskinfo[2]) / 1024;
                                            Double total = Double.valueOf(diskinfo[0]) / 1024;
                                            diskInfo = new DiskInfo(name, free, total, "GB");
                                            // df -m reports MB, so dividing by 1024 gives GB.
                                            // Example: size 512 with 300 available gives 0.5 and
                                            // about 0.29, both under 1, so the entry is stored as
                                            // 300 of 512 in MB.
                                            if (free < 1 && total < 1) {
                                                free = Double.valueOf(diskinfo[2]);
                                                total = Double.valueOf(diskinfo[0]);
                                                diskInfo = new DiskInfo(name, free, total, "MB");
                                            }
                                        } else {
                                            // On an unwrapped line the tokens are the name, size,
                                            // used and available, so positions 1 and 3 hold the
                                            // total and the free amount.
                                            Double free = Double.valueOf(diskinfo[3]) / 1024;
                                            Double total = Double.valueOf(diskinfo[1]) / 1024;
                                            diskInfo = new DiskInfo(diskinfo[0], free, total, "GB");
                                            if (free < 1 && total < 1) {
                                                free = Double.valueOf(diskinfo[3]);
                                                total = Double.valueOf(diskinfo[1]);
                                                diskInfo = new DiskInfo(diskinfo[0], free, total, "MB");
                                            }
                                        }
                                        // put replaces the entry with the same name, so each poll
                                        // refreshes the existing rows. No entry is ever removed.
                                        diskInfos.put(diskInfo.getName(), diskInfo);
                                    }
                                    i++;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if(osType == OsType.Mac) {
                        String commandResult[] = commandRunner.runRemoteCommand(sshSession, "df -h");
                        if (commandResult != null) {
                            try {
                                for (String line : commandResult) {
                                    // Any line containing "/dev/" is read. The first three tokens
                                    // are the name, size and used amount. More than nine tokens
                                    // overflows the array, throws, and ends this poll's parsing.
                                    if (line.contains("/dev/")) {
                                        String diskinfos[] = line.split(" ");
                                        String diskinfo[] = new String[9];
                                        int index = 0;
                                        for (String disktoken : diskinfos) {
                                            if (!disktoken.equals("")) {
                                                diskinfo[index] = disktoken;
                                                index++;
                                            }
                                        }
                                        // Each size ends in a binary unit (Bi, Ki, Mi, Gi, Ti, Pi)
                                        // that scales it to GB, and free = total - used. Example:
                                        // "1.8Ti" and "512Gi" give total 1843.2 and free 1331.2.
                                        // Below 1 GB the entry falls back to MB, as on Linux.
                                        String units = "BKMGTP";
                                        Double used = Double.valueOf(diskinfo[2].substring(0, diskinfo[2].length() - 2)) * Math.pow(1024, units.indexOf(diskinfo[2].charAt(diskinfo[2].length() - 2)) - 3);
                                        Double total = Double.valueOf(diskinfo[1].substring(0, diskinfo[1].length() - 2)) * Math.pow(1024, units.indexOf(diskinfo[1].charAt(diskinfo[1].length() - 2)) - 3);
                                        DiskInfo diskInfo = new DiskInfo(diskinfo[0], total - used, total, "GB");
                                        if (total - used < 1 && total < 1) {
                                            diskInfo = new DiskInfo(diskinfo[0], (total - used) * 1024, total * 1024, "MB");
                                        }
                                        diskInfos.put(diskInfo.getName(), diskInfo);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // No command runs for VMWare, so diskInfos keeps whatever it already holds and
                    // the list stays empty on a new fragment.
                    if(osType == OsType.VMWare) {
                    }
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Rebuilds the adapter from the whole map on every poll, and sets
                            // disksLoaded even when the map is empty.
                            diskAdapter.clear();
                            diskAdapter.addEntries(diskInfos);
                            diskAdapter.notifyDataSetChanged();
                            disksLoaded = true;
                        });
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // close connection
                commandRunner.closeSession(sshSession);
            }
        }
    }

    /**
     * Tracks the phone's own memory on the role 1 path. It sets the total once, then refreshes
     * usage every second until ramStopped is set.
     */
    private class RamMonitorTask implements Runnable {

        public void run(){
            ActivityManager activityManager = null;
            if(getActivity() != null) {
                activityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            }
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // Without an ActivityManager, because the fragment was detached at start, the task
            // ends at once and the RAM row is never filled.
            if (activityManager != null) {
                // constant info
                activityManager.getMemoryInfo(mi);
                // totalMem is in bytes, so two divisions by 1024 give MB. Example: 4294967296
                // gives 4096.
                long totalMemory = mi.totalMem / 1024 / 1024;
                if(getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // ram icon
                        ramImageView.setImageResource(R.drawable.ram);

                        // total ram
                        String ramMsg = totalMemory + " " + getResources().getString(R.string.ram_mb);
                        ramTextView.setText(ramMsg);
                    });
                }

                // updating info
                while(!ramStopped) {
                    activityManager.getMemoryInfo(mi);
                    long availableMemory = mi.availMem /1024 /1024;
                    // Usage is the total minus the available memory. Example: 4096 total and 1536
                    // available give 2560 in use and weights 0.625 and 0.375.
                    float usage = mi.totalMem / 1024 / 1024 - availableMemory;
                    float total = mi.totalMem / 1024 / 1024;
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // StartupWaitTask is not started on this path, so each pass also
                            // reveals the monitor, the RAM row and the disk list.
                            scanningTextView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                            linearLayoutMonitor.setVisibility(View.VISIBLE);
                            ramLinearLayout.setVisibility(View.VISIBLE);
                            disksListView.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams paramsUsage = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, usage / total);
                            LinearLayout.LayoutParams paramsTotal = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 - usage / total);
                            textViewRamUsage.setBackgroundColor(themeColors.textColor);
                            textViewRamUsage.setLayoutParams(paramsUsage);
                            textViewRamMax.setBackgroundColor(themeColors.lightAccentColor);
                            textViewRamMax.setLayoutParams(paramsTotal);
                            String ramMsg = getResources().getString(R.string.ram_usage) + " " + (int)usage + " " + getResources().getString(R.string.mb);
                            textViewRam.setText(ramMsg);
                        });
                    }
                    try {
                        // A 1 second refresh, faster than the 2 seconds used by the remote tasks.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Holds back the panels on the remote path until every polling task has posted once, then
     * shows them in a single UI update.
     */
    private class StartupWaitTask implements Runnable {

        @Override
        public void run() {
            // The panels are revealed only after every one of the seven remote tasks has posted at
            // least once. A task that never posts keeps this loop polling every second until
            // stopped is set. The battery row is not included here; BatteryLoadTask sets its
            // visibility itself.
            while (!stopped && (!osLoaded || !disksLoaded || !ramLoaded || !ramUsageLoaded || !cpuLoaded || !cpuUsageLoaded || !batteryLoaded)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Runs whether the loop ended because all flags were set or because stopped was set.
            // In the second case the post only happens if the fragment is still attached.
            if(getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    scanningTextView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    linearLayoutMonitor.setVisibility(View.VISIBLE);
                    osLinearLayout.setVisibility(View.VISIBLE);
                    cpuLinearLayout.setVisibility(View.VISIBLE);
                    ramLinearLayout.setVisibility(View.VISIBLE);
                    disksListView.setVisibility(View.VISIBLE);
                });
            }
        }
    }

    /**
     * Ends all background loops for this view. The loops notice the flags only after their current
     * sleep, so they can run one more pass after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // stop all monitoring loops
        stopped = true;
        ramStopped = true;
        // onCreateView registers the battery receiver again.
        if (batteryLevelReceiver != null) {
            // getActivity() is used here without a null check. The receiver is non-null only after
            // it was registered on the role 1 path.
            getActivity().unregisterReceiver(batteryLevelReceiver);
            batteryLevelReceiver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds and themes every view, resets the stop flags and the session, and then chooses between
     * local monitoring (role 1) and a remote connection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_network_device_details_monitor, container, false);

        // theme colors
        NetworkScanner networkScanner = NetworkScanner.getInstance(v.getContext());
        // Colour set used by every view and row in this fragment, including the disk rows the
        // adapter draws later.
        themeColors = networkScanner.getThemeResources();

        // connection settings
        if(getParentFragment() != null) {
            // The role check further down reads device, so on first creation this fragment must
            // sit inside a NetworkDeviceDetailsFragment. Otherwise device is still null.
            settings = ((NetworkDeviceDetailsFragment)getParentFragment()).settings;
            device = ((NetworkDeviceDetailsFragment)getParentFragment()).device;
        }
        // Cleared before any task starts, so the new tasks loop and old loops that have not yet
        // seen the earlier true may also carry on.
        stopped = false;
        ramStopped = false;
        // The previous view's tasks closed its session, so ConnectTask opens a new one.
        sshSession = null;
        commandRunner = new SshConnector();

        // progressBar
        progressBar = v.findViewById(R.id.progressBar);
        // SRC_IN tints the spinner's indeterminate drawable with the theme text colour.
        progressBar.getIndeterminateDrawable().setColorFilter(themeColors.textColor, PorterDuff.Mode.SRC_IN);
        progressBar.setBackgroundColor(themeColors.backgroundColor);
        progressBar.setVisibility(View.VISIBLE);

        // scannningTextView
        scanningTextView = v.findViewById(R.id.scanningTextView);
        scanningTextView.setTextColor(themeColors.secondaryTextColor);
        // A low alpha dims the status text while it shows scanning or errors.
        scanningTextView.setAlpha(0.38f);
        scanningTextView.setVisibility(View.VISIBLE);

        // linearLayoutMonitor
        linearLayoutMonitor= v.findViewById(R.id.linearLayoutMonitor);
        linearLayoutMonitor.setVisibility(View.GONE);

        // dividers
        View oneView = v.findViewById(R.id.oneView);
        oneView.setBackgroundColor(themeColors.dividerColor);
        View twoView = v.findViewById(R.id.twoView);
        twoView.setBackgroundColor(themeColors.dividerColor);

        // disks listview
        diskAdapter = new NetworkDeviceDetailsFragment2.DiskAdapter(v.getContext(), R.layout.disk, diskInfos);
        // The adapter reads diskInfos, which belongs to the fragment object, so disks found by an
        // earlier view appear as soon as the list is shown.
        disksListView = v.findViewById(R.id.disksListView);
        disksListView.setVisibility(View.GONE);
        disksListView.setAdapter(diskAdapter);
        disksListView.setDivider(null);
        disksListView.setDividerHeight(0);
        disksListView.setBackgroundColor(themeColors.backgroundColor);

        // os
        osLinearLayout = v.findViewById(R.id.osLinearLayout);
        // The panels start hidden. StartupWaitTask or RamMonitorTask makes them visible later,
        // depending on the path taken.
        osLinearLayout.setVisibility(View.GONE);

        // cpu
        cpuLinearLayout = v.findViewById(R.id.cpuLinearLayout);
        cpuLinearLayout.setVisibility(View.GONE);

        // ram
        ramLinearLayout= v.findViewById(R.id.ramLinearLayout);
        ramLinearLayout.setVisibility(View.GONE);

        // battery
        batteryLinearLayout= v.findViewById(R.id.batteryLinearLayout);
        batteryLinearLayout.setVisibility(View.GONE);

        // device storage and sd memory card for android
        LinearLayout layoutDeviceStorage = v.findViewById(R.id.deviceStorageLinearLayout);
        // The storage and SD card rows are only used on the role 1 path and stay hidden otherwise.
        layoutDeviceStorage.setVisibility(View.GONE);
        LinearLayout layoutSdMemoryCard = v.findViewById(R.id.sdMemoryCardLinearLayout);
        layoutSdMemoryCard.setVisibility(View.GONE);

        // layout
        LinearLayout layout = v.findViewById(R.id.linearLayoutMain);
        layout.setBackgroundColor(themeColors.backgroundColor);

        // os
        osImageView = v.findViewById(R.id.osImageView);
        osImageView.setColorFilter(themeColors.iconColor);
        osTextView = v.findViewById(R.id.osTextView);
        osTextView.setTextColor(themeColors.secondaryTextColor);

        // cpu
        cpuImageView = v.findViewById(R.id.cpuImageView);
        cpuImageView.setColorFilter(themeColors.iconColor);
        cpuNameTextView = v.findViewById(R.id.textViewCpuName);
        cpuNameTextView.setTextColor(themeColors.secondaryTextColor);
        textViewCpuUsage = v.findViewById(R.id.textViewCpuUsage);
        textViewCpuUsage.setTextColor(themeColors.secondaryTextColor);
        textViewCpuMax = v.findViewById(R.id.textViewCpuMax);
        textViewCpuMax.setTextColor(themeColors.secondaryTextColor);
        textViewCpuPercentage = v.findViewById(R.id.textViewCpuPercentage);
        textViewCpuPercentage.setTextColor(themeColors.secondaryTextColor);

        // ram
        ramImageView = v.findViewById(R.id.ramImageView);
        ramImageView.setColorFilter(themeColors.iconColor);
        ramTextView = v.findViewById(R.id.ramTextView);
        ramTextView.setTextColor(themeColors.secondaryTextColor);
        textViewRam = v.findViewById(R.id.textViewRam);
        textViewRam.setTextColor(themeColors.secondaryTextColor);
        textViewRamUsage = v.findViewById(R.id.textViewRamUsage);
        textViewRamUsage.setTextColor(themeColors.secondaryTextColor);
        textViewRamMax = v.findViewById(R.id.textViewRamMax);
        textViewRamMax.setTextColor(themeColors.secondaryTextColor);

        // battery
        batteryImageView = v.findViewById(R.id.batteryImageView);
        batteryImageView.setColorFilter(themeColors.iconColor);
        batteryTextView = v.findViewById(R.id.batteryTextView);
        batteryTextView.setTextColor(themeColors.secondaryTextColor);
        textViewBatteryLoad = v.findViewById(R.id.textViewBatteryLoad);
        textViewBatteryTotal = v.findViewById(R.id.textViewBatteryTotal);

        // device storage
        ImageView imageViewDeviceStorage = v.findViewById(R.id.deviceStorageImageView);
        TextView textViewDeviceStorage = v.findViewById(R.id.deviceStorageTextView);
        TextView textViewUsageDeviceStorage = v.findViewById(R.id.textViewDeviceStorageUsage);
        TextView textViewSizeDeviceStorage = v.findViewById(R.id.textViewDeviceStorageSize);
        TextView textViewIndicatorDeviceStorage = v.findViewById(R.id.textViewDeviceStorage);

        // sd memory card
        ImageView imageViewSdMemoryCard = v.findViewById(R.id.sdMemoryCardImageView);
        imageViewSdMemoryCard.setColorFilter(themeColors.iconColor);
        TextView textViewSdMemoryCard = v.findViewById(R.id.sdMemoryCardTextView);
        TextView textViewUsageSdMemoryCard = v.findViewById(R.id.textViewSdMemoryCardUsage);
        TextView textViewSizeSdMemoryCard = v.findViewById(R.id.textViewSdMemoryCardSize);
        TextView textViewIndicatorSdMemoryCard = v.findViewById(R.id.textViewSdMemoryCard);

        // Role 1 monitors the phone running the app: local storage, memory through
        // ActivityManager, and the battery through a broadcast receiver, with no SSH session.
        if(device.role == 1) {
            // hide dividers
            oneView.setVisibility(View.GONE);
            twoView.setVisibility(View.GONE);

            // show device storage and sd memory card
            layoutDeviceStorage.setVisibility(View.VISIBLE);
            layoutSdMemoryCard.setVisibility(View.VISIBLE);

            // device storage
            StatFs statFs = null;
            try {
                File[] dirs = ContextCompat.getExternalFilesDirs(v.getContext(), null);
                // The first app-specific external directory stands for device storage. If that
                // fails, the path in the EXTERNAL_STORAGE variable is tried; if both fail, the row
                // is shown without figures.
                statFs = new StatFs(dirs[0].getPath());
            } catch(Exception e) {
                try {
                    statFs = new StatFs(System.getenv("EXTERNAL_STORAGE"));
                } catch(Exception e1) {
                    statFs = null;
                }
            }
            if(statFs != null) {
                // Block size and block count are each divided by 1024, and the product is divided
                // by 1024 again, which turns bytes into GB. Example: block size 4096 and 15000000
                // blocks give 14648.4375 × 4 / 1024 ≈ 57.22 GB. The integer division on the block
                // size drops any remainder under 1024 bytes.
                float blockSize = statFs.getBlockSize() / 1024;
                float blockCountTotal = (float)statFs.getBlockCount() / 1024;
                float blockCountFree = (float)statFs.getAvailableBlocks() / 1024;
                // Values are rounded to two decimals, and used is taken from the rounded total and
                // free, so free plus used always matches the shown total.
                float totalDevice = (float) (Math.round(blockCountTotal * blockSize / 1024 * 100d) / 100d);
                float freeDevice = (float) (Math.round(blockCountFree * blockSize / 1024 * 100d) / 100d);
                float usedDevice = (float) (Math.round((totalDevice - freeDevice) * 100d) / 100d);

                // icon
                imageViewDeviceStorage.setImageResource(R.drawable.smartphone_dark);
                textViewDeviceStorage.setText(getResources().getString(R.string.device_storage));
                textViewDeviceStorage.setTextColor(themeColors.secondaryTextColor);

                // usage
                LinearLayout.LayoutParams paramsUsage = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, usedDevice / totalDevice);
                // The used share of the bar is used / total. Example: 40 of 57.22 gives weights
                // about 0.70 and 0.30.
                LinearLayout.LayoutParams paramsSize = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (1 - usedDevice / totalDevice));
                textViewUsageDeviceStorage.setBackgroundColor(themeColors.textColor);
                textViewUsageDeviceStorage.setLayoutParams(paramsUsage);
                textViewUsageDeviceStorage.setTextColor(themeColors.secondaryTextColor);

                // size
                textViewSizeDeviceStorage.setBackgroundColor(themeColors.lightAccentColor);
                textViewSizeDeviceStorage.setLayoutParams(paramsSize);
                textViewSizeDeviceStorage.setTextColor(themeColors.secondaryTextColor);

                // indicator
                String freeTotalMsg = freeDevice + " " + getResources().getString(R.string.disk_gb_free_of) + " " + totalDevice + " " + getResources().getString(R.string.disk_gb);
                // The figures keep their two decimals here, unlike the remote disk rows, which are
                // truncated to whole numbers.
                textViewIndicatorDeviceStorage.setText(freeTotalMsg);
                textViewIndicatorDeviceStorage.setTextColor(themeColors.secondaryTextColor);
            }

            // sd memory card
            statFs = null;
            try {
                File[] dirs = ContextCompat.getExternalFilesDirs(v.getContext(), null);
                // The second app-specific external directory stands for the SD card. When there is
                // none, indexing it throws and the SECONDARY_STORAGE and then
                // EXTERNAL_SDCARD_STORAGE variables are tried in turn.
                statFs = new StatFs(dirs[1].getPath());
            } catch(Exception e) {
                try {
                    statFs = new StatFs(System.getenv("SECONDARY_STORAGE"));
                } catch(Exception e1) {
                    try {
                        statFs = new StatFs(System.getenv("EXTERNAL_SDCARD_STORAGE"));
                    } catch(Exception e2) {
                        statFs = null;
                    }
                }
            }
            if(statFs != null) {
                // Same conversion and rounding as for device storage above. If every lookup
                // failed, the SD row stays visible without icon or figures.
                float blockSize = statFs.getBlockSize() / 1024;
                float blockCountTotal = (float)statFs.getBlockCount() / 1024;
                float blockCountFree = (float)statFs.getAvailableBlocks() / 1024;
                float totalSd = (float) (Math.round(blockCountTotal * blockSize / 1024 * 100d) / 100d);
                float freeSd = (float) (Math.round(blockCountFree * blockSize / 1024 * 100d) / 100d);
                float usedSd = (float) (Math.round((totalSd - freeSd) * 100d) / 100d);

                // icon
                imageViewSdMemoryCard.setImageResource(R.drawable.sd_card);
                textViewSdMemoryCard.setText(getResources().getString(R.string.sd_memory_card));
                textViewSdMemoryCard.setTextColor(themeColors.secondaryTextColor);

                // usage
                LinearLayout.LayoutParams paramsUsage = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, usedSd / totalSd);
                LinearLayout.LayoutParams paramsSize = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (1 - usedSd / totalSd));
                textViewUsageSdMemoryCard.setBackgroundColor(themeColors.textColor);
                textViewUsageSdMemoryCard.setLayoutParams(paramsUsage);
                textViewUsageSdMemoryCard.setTextColor(themeColors.secondaryTextColor);

                // size
                textViewSizeSdMemoryCard.setBackgroundColor(themeColors.lightAccentColor);
                textViewSizeSdMemoryCard.setLayoutParams(paramsSize);
                textViewSizeSdMemoryCard.setTextColor(themeColors.secondaryTextColor);

                // indicator
                String freeTotalMsg = freeSd + " " + getResources().getString(R.string.disk_gb_free_of) + " " + totalSd + " " + getResources().getString(R.string.disk_gb);
                textViewIndicatorSdMemoryCard.setText(freeTotalMsg);
                textViewIndicatorSdMemoryCard.setTextColor(themeColors.secondaryTextColor);
            }

            // ram
            ExecutorService executor = Executors.newFixedThreadPool(20);
            // RAM is polled by a task on its own thread. ramStopped ends it when the view is
            // destroyed.
            executor.execute(new NetworkDeviceDetailsFragment2.RamMonitorTask());
            executor.shutdown();

            // get battery
            batteryLevelReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The row is shown only once a battery broadcast arrives, and it is refreshed
                    // on every later one.
                    batteryLinearLayout.setVisibility(View.VISIBLE);

                    // battery icon
                    batteryImageView.setImageResource(R.drawable.battery);

                    // battery load
                    int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    // The level is read as a percent, with 0 when the extra is missing. Example:
                    // 80 gives weights 0.8 and 0.2 and the text "80%".
                    LinearLayout.LayoutParams paramsUsage = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, currentLevel / 100f);
                    LinearLayout.LayoutParams paramsTotal = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 - currentLevel / 100f);
                    textViewBatteryLoad.setBackgroundColor(themeColors.textColor);
                    textViewBatteryLoad.setLayoutParams(paramsUsage);
                    textViewBatteryTotal.setBackgroundColor(themeColors.lightAccentColor);
                    textViewBatteryTotal.setLayoutParams(paramsTotal);
                    String batteryMsg = currentLevel + "%";
                    batteryTextView.setText(batteryMsg);
                }
            };
            if(getActivity() != null) {
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
                // current state at once and the row fills without waiting for a change.
                getActivity().registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        } else {
            // connect
            ExecutorService executor = Executors.newFixedThreadPool(20);
            // The remote path only starts ConnectTask here. That task starts the polling and
            // StartupWaitTask once it has connected and recognised the OS.
            executor.execute(new ConnectTask(settings, device));
            executor.shutdown();
        }
        // Returned right away. All remote values arrive later from the background tasks.
        return v;
    }
}
