/*
 * Stand-in for the user's cloud storage, an outside service that can't be had here: a small
 * working replacement that keeps each account's files in a folder on this machine, under
 * netx-cloud in the temporary folder (or the folder the system property netx.cloud.dir names).
 */
package clouddrive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The files of one account's cloud drive.
 */
public final class CloudDrive {

    private final File folder;

    private CloudDrive(File folder) {
        this.folder = folder;
    }

    /**
     * The drive of a signed-in account.
     */
    public static CloudDrive forAccount(String account) {
        String root = System.getProperty("netx.cloud.dir", new File(System.getProperty("java.io.tmpdir"), "netx-cloud").getPath());
        return new CloudDrive(new File(root, account));
    }

    /**
     * Stores the content under the name, replacing a file of that name.
     */
    public void upload(String name, byte[] content) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        Files.write(new File(folder, name).toPath(), content);
    }

    /**
     * The content stored under the name, or null when the drive has no such file.
     */
    public byte[] download(String name) throws IOException {
        File file = new File(folder, name);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }
}
