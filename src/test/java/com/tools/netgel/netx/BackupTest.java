/*
 * Robolectric tests of backup and restore started from the main screen's drawer. setUp points the
 * cloud drive at a fresh temporary directory through the netx.cloud.dir system property, and
 * clears CloudSignIn's static account by reflection. It then connects Wi-Fi and stores one
 * selected network with one named device. Each test starts MainActivity, taps a drawer entry and
 * checks the latest toast, the files in the cloud directory or the store.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import clouddrive.CloudSignIn;

/**
 * Backup and restore from the drawer, through the cloud drive replacement in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private Context context;
    private AppSettings store;
    private File cloud;
    private int home;

    @Before
    public void setUp() throws Exception {
        context = Lab.reset();
        // A new directory per test, so a backup left by one test can't be found by another.
        cloud = Files.createTempDirectory("netx-cloud").toFile();
        System.setProperty("netx.cloud.dir", cloud.getPath());
        // The account is a private static field, so a sign-in from an earlier test would otherwise
        // still hold.
        Field account = CloudSignIn.class.getDeclaredField("account");
        account.setAccessible(true);
        account.set(null, null);
        Lab.connectWifi(context);

        store = AppSettings.getInstance(context);
        ConnectionSettings network = new ConnectionSettings();
        network.setSsid("Home");
        network.setType("Wireless network");
        network.setBssids(new TreeMap<>(java.util.Collections.singletonMap("11:22:33:44:55:66", "")));
        home = (int) store.insertNetwork(network);
        ConnectionProfile printer = new ConnectionProfile(19, new ArrayList<>(Arrays.asList("192.168.1.20")), "AA:BB:CC:00:00:20", home);
        printer.setName("Printer");
        store.insertDevice(home, printer);
        store.setSelectedNetworkId(home);
    }

    private MainActivity start() {
        // setup takes the activity through create, start and resume before StartApp.idle runs the
        // pending work.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.idle();
        return main;
    }

    /**
     * Polls for up to 20 seconds; only the latest toast counts, so a toast replaced before a poll
     * is missed.
     */
    private static boolean toast(String text) throws InterruptedException {
        return StartApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20);
    }

    @Test
    public void backupFromTheDrawerPutsTheStoreInTheCloud() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.backupLinearLayout).performClick();
        assertTrue(toast("Backup done."));
        // The backup lands in a folder named after the local account, under the file name
        // BackupHelper.backupName.
        assertTrue(new File(cloud, CloudSignIn.LOCAL_ACCOUNT + "/" + BackupHelper.backupName).isFile());
    }

    @Test
    public void restoreBringsBackTheBackedUpNetworksAndDevices() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.restoreLinearLayout).performClick();
        // Before any backup exists, a restore reports a failure.
        assertTrue(toast("Restore failed: no backup could be read."));

        main.findViewById(R.id.backupLinearLayout).performClick();
        assertTrue(toast("Backup done."));
        // The network is deleted after the backup, so finding it again below can only come from
        // the restore.
        store.deleteNetwork(home);
        assertTrue(store.getAllNetworks().isEmpty());

        main.findViewById(R.id.restoreLinearLayout).performClick();
        assertTrue(toast("Restore done."));
        // A finished restore starts SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        AppSettings restored = AppSettings.getInstance(context);
        assertEquals("Home", restored.getNetwork(home).getSsid());
        assertEquals("Printer", restored.getNetworkDevices(home).getByMac("AA:BB:CC:00:00:20").getName());
    }

    @Test
    public void withoutAConnectionTheOperationWaitsForTheSignIn() throws Exception {
        MainActivity main = start();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        main.findViewById(R.id.backupLinearLayout).performClick();
        assertTrue(StartApp.waitFor(() -> main.pendingOperation == BaseDrawerFragmentActivity.PendingOperation.Backup, 10));
        assertEquals(CloudSignIn.LOCAL_ACCOUNT, CloudSignIn.getSignedInAccount());
        main.findViewById(R.id.restoreLinearLayout).performClick();
        assertTrue(StartApp.waitFor(() -> main.pendingOperation == BaseDrawerFragmentActivity.PendingOperation.Restore, 10));
        assertFalse(new File(cloud, CloudSignIn.LOCAL_ACCOUNT).exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
