/*
 * Runs a backup off the UI thread. If the activity reports an internet connection, it calls the
 * backup helper and broadcasts the success or fail action based on the boolean result. Otherwise
 * it records Backup as the pending operation and starts sign-in. Any exception is printed and
 * reported with the same fail broadcast.
 */
package com.tools.netgel.netx;

import android.content.Intent;
import android.view.View;

class BackupThread extends Thread {
    final BaseDrawerFragmentActivity activity;
    final View view;

    BackupThread(BaseDrawerFragmentActivity ctx, View v) {

        super();
        this.activity = ctx;
        this.view = v;
    }

    @Override
    public void run() {
        try {
            if (activity.isInternetConnected()) {
                // The view is used only to supply a Context to the helper.
                if (activity.backupHelper.backup(view.getContext())) {
                    BaseDrawerFragmentActivity.broadcastManager.sendBroadcast(new Intent("com.tools.netgel.netx.ACTION_BACKUP_SUCCESS"));
                } else {
                    BaseDrawerFragmentActivity.broadcastManager.sendBroadcast(new Intent("com.tools.netgel.netx.ACTION_BACKUP_FAIL"));
                }
            } else {
                // remember the requested operation until sign-in has completed
                activity.pendingOperation = BaseDrawerFragmentActivity.PendingOperation.Backup;
                activity.initiateSignIn();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            BaseDrawerFragmentActivity.broadcastManager.sendBroadcast(new Intent("com.tools.netgel.netx.ACTION_BACKUP_FAIL"));
        }


    }
}
