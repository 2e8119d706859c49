/*
 * Drives the CSV file picker screen through Robolectric against real files written under the
 * emulated external storage root. setUp resets the app's singletons and creates the root. Each
 * test writes its files before open() starts the activity, so the first listing already holds
 * them. It then reads the list back through rows(), taps entries with tap(), and checks the path
 * label, the rows and the result the screen finishes with.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {

    /**
     * Storage root the screen starts in; every path passed to write() is relative to it.
     */
    private File root;

    @Before
    public void setUp() {
        Lab.reset();
        root = Environment.getExternalStorageDirectory();
        root.mkdirs();
    }

    private File write(String path, String text) throws Exception {
        File file = new File(root, path);
        // Creates missing folders so that nested paths such as routers/old/office.csv can be
        // written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private FileExplorerActivity open() {
        // setup() takes the activity through create, start and resume, so the list is filled when
        // this returns.
        return Robolectric.buildActivity(FileExplorerActivity.class).setup().get();
    }

    /** Each row as the list shows it: "name | detail". */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no recycled view, so its texts are the ones the adapter
            // would show now.
            android.view.View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.fileTextView)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.itemTextView)).getText());
        }
        return rows;
    }

    private static void tap(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // The position also serves as the row id; no view is passed.
        list.performItemClick(null, position, position);
    }

    private static String path(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textViewPath)).getText().toString();
    }

    @Test
    public void listsFoldersThenCsvFilesOfTheStorageRoot() throws Exception {
        write("routers/home.csv", "a");
        write("routers/office.csv", "b");
        write("Backups/old.csv", "c");
        write("lan.csv", "12345");
        write("Devices.CSV", "123");

        FileExplorerActivity activity = open();

        assertEquals(root.getPath(), path(activity));
        // Folders come before files. A folder's detail is its entry count and a file's is its
        // size: lan.csv holds 5 bytes and Devices.CSV holds 3. The root has no ".." row.
        assertEquals(Arrays.asList("Backups | 1 item", "routers | 2 items", "Devices.CSV | 3 bytes",
                "lan.csv | 5 bytes"), rows(activity));
    }

    @Test
    public void opensAFolderAndGoesBackUpWithDotDot() throws Exception {
        File routers = write("routers/home.csv", "a").getParentFile();
        write("routers/old/office.csv", "b");
        FileExplorerActivity activity = open();

        // At the root, routers is the only entry, so position 0 opens it; its count of 2 includes
        // the subfolder old.
        tap(activity, 0);
        assertEquals(routers.getPath(), path(activity));
        assertEquals(Arrays.asList(".. | ", "old | 1 item", "home.csv | 1 bytes"), rows(activity));

        // Inside a folder, row 0 is "..", shown with an empty detail, and it goes back to the
        // parent.
        tap(activity, 0);
        assertEquals(root.getPath(), path(activity));
        assertEquals(Arrays.asList("routers | 2 items"), rows(activity));
    }

    @Test
    public void pickingACsvFileReturnsItsFolderAndName() throws Exception {
        File routers = write("routers/home.csv", "a").getParentFile();
        FileExplorerActivity activity = open();
        tap(activity, 0);

        // routers holds no folder, so row 1, after "..", is home.csv.
        tap(activity, 1);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(routers.getPath(), result.getStringExtra("path"));
        assertEquals("home.csv", result.getStringExtra("fileName"));
    }

    @Test
    public void folderCountSaysItemForOneAndItemsOtherwise() throws Exception {
        new File(root, "empty").mkdirs();
        write("one/a.txt", "");
        write("two/a.txt", "");
        write("two/b.txt", "");

        // Every entry is counted, a.txt too, and zero takes the plural: "0 items".
        assertEquals(Arrays.asList("empty | 0 items", "one | 1 item", "two | 2 items"), rows(open()));
    }

    @Test
    public void onlyFilesEndingInCsvOrUpperCaseCsvAreListed() throws Exception {
        write("a.csv", "");
        write("b.CSV", "");
        write("c.Csv", "");
        write("d.txt", "");
        write("ecsv", "");

        // Only the exact lower-case and upper-case suffixes pass; c.Csv mixes case and ecsv has no
        // dot.
        assertEquals(Arrays.asList("a.csv | 0 bytes", "b.CSV | 0 bytes"), rows(open()));
    }

    @Test
    public void backArrowClosesWithoutAResult() throws Exception {
        write("lan.csv", "1");
        FileExplorerActivity activity = open();

        activity.findViewById(R.id.imageViewBack).performClick();

        assertTrue(activity.isFinishing());
        // The arrow finishes with no result set, so the caller sees RESULT_CANCELED and no intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
