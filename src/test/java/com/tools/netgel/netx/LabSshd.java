/*
 * Brings up an SSH server on the lab address for the SSH tests, plus a second port whose forced
 * command answers like another operating system. start() is synchronized and returns early while
 * its sshd is alive. Otherwise it creates the login user and password, a host key, a shell script
 * and a config under target/sshd. It then launches sshd in a private mount namespace with a tmpfs
 * disk and returns once the port accepts connections. run() and exec() run its one-off commands.
 */
package com.tools.netgel.netx;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's sshd on 127.1.0.3:2222 in the lab, with password login for an unprivileged user made
 * for the run (never root: the app sends "shutdown" and "sleep"), and a 64 MB disk /dev/netxdisk.
 * On MAC_PORT the same login answers "uname" and "df -h" as a Mac would, and nothing else.
 * Started once per test JVM.
 */
class LabSshd {

    static final String HOST = "127.1.0.3";
    static final int PORT = 2222;
    static final String USER = "netxdetails";
    static final String PASSWORD = "lab-Pass-7";
    static final String DISK = "/dev/netxdisk";
    static final int DISK_MB = 64;
    static final int MAC_PORT = 2223;

    /**
     * The running sshd; a later start() returns at once while it is alive.
     */
    private static Process sshd;

    static synchronized void start() throws Exception {
        if (sshd != null && sshd.isAlive()) {
            return;
        }
        // id exits non-zero when the user is missing, so the account is created only when absent.
        if (run("id", "-u", USER) != 0) {
            exec("useradd", "-m", "-s", "/bin/sh", USER);
        }
        Process chpasswd = new ProcessBuilder("chpasswd").start();
        // Closing the stream ends chpasswd's input; without that, waitFor below would wait
        // forever.
        try (OutputStream in = chpasswd.getOutputStream()) {
            in.write((USER + ":" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        if (chpasswd.waitFor() != 0) {
            throw new IllegalStateException("chpasswd failed");
        }
        File dir = new File("target/sshd").getAbsoluteFile();
        dir.mkdirs();
        // sshd expects this directory to exist before it starts.
        new File("/run/sshd").mkdirs();
        File key = new File(dir, "host_key");
        // The key stays in target/sshd across runs, so clients see the same host key each time.
        if (!key.exists()) {
            exec("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", key.getPath());
        }
        File mac = new File(dir, "mac");
        // Any command other than uname and "df -h" matches no case and prints nothing.
        Files.write(mac.toPath(), String.join("\n", "#!/bin/sh", "case \"$SSH_ORIGINAL_COMMAND\" in",
                "uname) echo Darwin ;;",
                "'df -h') printf '%s\\n' 'Filesystem Size Used Avail Capacity iused ifree %iused Mounted on' \\",
                "  '/dev/disk3s1s1 1.8Ti 512Gi 1.3Ti 29% 404k 2.2G 0% /' '/dev/disk4s1 500Mi 100Mi 400Mi 20% 1 2 0% /Volumes/USB' ;;",
                "esac", "").getBytes(StandardCharsets.UTF_8));
        // Made executable for all users, because sshd runs it as the test user rather than as the
        // file's owner.
        mac.setExecutable(true, false);
        File config = new File(dir, "sshd_config");
        Files.write(config.toPath(), String.join("\n",
                "Port " + PORT,
                "Port " + MAC_PORT,
                "ListenAddress " + HOST,
                "HostKey " + key.getPath(),
                "PidFile " + new File(dir, "sshd.pid").getPath(),
                "PasswordAuthentication yes",
                "KbdInteractiveAuthentication no",
                "UsePAM no",
                "PermitRootLogin no",
                "AllowUsers " + USER,
                "MaxSessions 30",
                "Match LocalPort " + MAC_PORT,
                "    ForceCommand " + mac.getPath(),
                "").getBytes(StandardCharsets.UTF_8));
        // sshd runs in a mount namespace of its own with one small disk, so that "df" lists a known
        // /dev/ entry on any machine.
        File disk = new File(dir, "disk");
        // The tmpfs is mounted on this directory under the source name DISK, which is the name df
        // reports.
        disk.mkdirs();
        // exec makes sshd replace the shell, so the Process is sshd itself and destroy() stops it.
        // -D keeps sshd in the foreground, and -e sends its log to stderr, which ends up in
        // sshd.log.
        sshd = new ProcessBuilder("unshare", "--mount", "--propagation", "private", "sh", "-c",
                "mount -t tmpfs -o size=" + DISK_MB + "m " + DISK + " " + disk.getPath() + " && exec /usr/sbin/sshd -D -e -f " + config.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "sshd.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> sshd.destroy()));
        // Makes up to 100 tries, each a connect with a 200 ms limit followed by a 100 ms pause, so
        // about 30 s at most.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(HOST, PORT), 200);
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("sshd did not start, see target/sshd/sshd.log");
    }

    private static int run(String... command) throws Exception {
        // Output is discarded; only the exit code is returned.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    private static void exec(String... command) throws Exception {
        // Turns a non-zero exit into an exception that names the command.
        if (run(command) != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed");
        }
    }
}
