/*
 * Copies the SQLite store file to and from the cloud drive of the account signed in through
 * CloudSignIn, under the name netx.db. Both directions close the shared AppSettings helper before
 * touching the file. Both report failure by logging and returning false instead of throwing.
 */
package com.tools.netgel.netx;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import clouddrive.CloudDrive;
import clouddrive.CloudSignIn;

/**
 * Backs the app's data up to the signed-in account's cloud drive and restores it: the store,
 * which holds the settings, the networks, their devices and the port list.
 */
class BackupHelper {

    static final String backupName = "netx.db";

    /**
     * True when the store is in the cloud drive.
     */
    boolean backup(Context context) {
        try {
            File store = context.getDatabasePath(AppSettings.databaseName);
            // Closing the store writes everything to its file; the next call opens it again.
            AppSettings.getInstance(context).close();
            drive().upload(backupName, Files.readAllBytes(store.toPath()));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.writeLog("BackupHelper.backup", ex.getMessage());
            return false;
        }
    }

    /**
     * True when the store from the cloud drive has replaced this one.
     */
    boolean restore(Context context) {
        try {
            // null from the drive means nothing is stored there, and the local store is left
            // untouched.
            byte[] content = drive().download(backupName);
            if (content == null) {
                return false;
            }
            File store = context.getDatabasePath(AppSettings.databaseName);
            AppSettings.getInstance(context).close();
            // The write-ahead and shared-memory files beside the old store are removed so SQLite
            // does not replay them over the restored file.
            new File(store.getPath() + "-wal").delete();
            new File(store.getPath() + "-shm").delete();
            Files.write(store.toPath(), content);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.writeLog("BackupHelper.restore", ex.getMessage());
            return false;
        }
    }

    private CloudDrive drive() {
        return CloudDrive.forAccount(CloudSignIn.getSignedInAccount());
    }
}
