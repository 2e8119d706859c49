package com.tools.netgel.netx;

import android.content.Context;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Opens an SSH session to a device with its saved SSH settings (JSch, password login) and runs
 * commands on it. On the device's network it uses the local SSH address and port, elsewhere the
 * internet address and SSH port.
 */
class SshConnector {

    private static final int TIMEOUT = 10000;

    SshConnector() {
    }

    /**
     * A connected session to host:port with user and password. Host keys are not checked: a phone
     * keeps no known_hosts.
     */
    static Session connect(String user, String password, String host, int port) throws JSchException {
        Session session = new JSch().getSession(user, host, port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
        session.connect(TIMEOUT);
        return session;
    }

    /**
     * A connected Session, or the error message (String) to show.
     */
    Object openSession(Context context, ConnectionSettings network, ConnectionProfile device) {
        String host;
        int port;
        if (network != null && network.isConnected()) {
            host = device.getSshIpAddress();
            port = device.getSshPort();
        } else {
            host = device.getInternetIpAddress();
            port = device.getInternetSshPort();
        }
        if (host == null || host.isEmpty() || port == -1) {
            return context.getString(R.string.ssh_not_configured);
        }
        try {
            return connect(device.getSshUsername(), device.getSshPassword(), host, port);
        } catch (Exception e) {
            AppLogger.writeLog("SshConnector.openSession", host + ":" + port + " " + e.getMessage());
            return context.getString(R.string.ssh_error, e.getMessage());
        }
    }

    /**
     * The command's standard output, one element per line without "\r", empty lines kept and at
     * least one element; null when the command could not be run.
     */
    String[] runRemoteCommand(Session session, String command) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (run(session, command, out, new ByteArrayOutputStream()) == -1) {
                return null;
            }
            return out.toString("UTF-8").replace("\r", "").split("\n");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs the command, writing its standard output and error to the streams, and waits for it to
     * end. Returns its exit status, or -1 when it was cut off.
     */
    static int run(Session session, String command, OutputStream out, OutputStream err) throws JSchException, InterruptedException {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        try {
            channel.setCommand(command);
            channel.setInputStream(null);
            channel.setOutputStream(out);
            channel.setErrStream(err);
            channel.connect(TIMEOUT);
            while (!channel.isClosed()) {
                Thread.sleep(50);
            }
            return channel.getExitStatus();
        } finally {
            channel.disconnect();
        }
    }

    void closeSession(Session session) {
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
    }
}
