/*
 * Works the port settings screen through its list and dialogs: adding ports, refusing bad numbers,
 * editing, deleting selected rows, resetting to the defaults, and ignoring refreshes once the
 * screen is closed. After a change, most tests compare the shown rows with those of restart(), a
 * fresh screen over new singletons. That proves the change reached the store, not only the
 * adapter. Rows are compared as "number name description" strings, so an empty description leaves
 * a trailing space.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The port list: add, edit, delete and reset to the defaults, each kept in the store.
 */
@RunWith(RobolectricTestRunner.class)
public class PortSettingsTest {

    private PortSettingsActivity activity;

    @Before
    public void setUp() {
        Lab.reset();
        activity = open();
    }

    private static PortSettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its list is filled
        // before the test reads it.
        return Robolectric.buildActivity(PortSettingsActivity.class).setup().get();
    }

    /**
     * A new start of the screen with new app singletons: what it lists comes from the store.
     */
    private static PortSettingsActivity restart() {
        Lab.reset();
        return open();
    }

    private static ListView list(PortSettingsActivity activity) {
        return activity.findViewById(R.id.portSettingListView);
    }

    private static View row(PortSettingsActivity activity, int i) {
        ListView list = list(activity);
        // Builds each row from the adapter with no parent attached, which is enough to read the
        // row's texts.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * "port name description" of each row, as shown.
     */
    private static List<String> shown(PortSettingsActivity activity) {
        List<String> rows = new ArrayList<>();
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(activity, i);
            rows.add(text(row, R.id.textViewPortNumber) + " " + text(row, R.id.textViewPortName) + " "
                    + text(row, R.id.textViewPortDescription));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void fill(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /**
     * Opens the add dialog from the add icon, fills the number, name and description fields, then
     * saves. The dialog is found as the latest one shown, so it must be the dialog the click just
     * opened.
     */
    private void addPort(String number, String name, String description) {
        activity.findViewById(R.id.addPortImageView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog, R.id.editTextPortNumberValueDialog, number);
        fill(dialog, R.id.editTextPortNameValueDialog, name);
        fill(dialog, R.id.editTextPortDescriptionValueDialog, description);
        dialog.findViewById(R.id.imageViewSave).performClick();
    }

    @Test
    public void addedPortIsListedAndKept() {
        int defaults = shown(activity).size();
        addPort("9000", "lab", "Lab service");
        List<String> rows = shown(activity);
        assertEquals(defaults + 1, rows.size());
        // A new port is appended after the defaults, so its row index equals the number of
        // defaults.
        assertEquals("9000 lab Lab service", rows.get(defaults));
        assertEquals(rows, shown(restart()));
    }

    @Test
    public void portOutOfRangeOrAlreadyListedIsRefused() {
        int defaults = shown(activity).size();
        // 65536 is above the highest port, -1 is negative, and "http" and the empty string are not
        // numbers; each gives the same toast and adds nothing.
        for (String number : new String[]{"65536", "-1", "http", ""}) {
            addPort(number, "bad", "");
            assertEquals("Port number is not valid.", ShadowToast.getTextOfLatestToast());
        }
        // 22 is already in the defaults, so a second port 22 is refused whatever its name.
        addPort("22", "ssh2", "");
        assertEquals("Port number is already present.", ShadowToast.getTextOfLatestToast());
        // Both bounds are accepted, 0 and 65535, so the valid range is inclusive. With empty
        // descriptions the rows read "65535 last " and "0 zero ".
        addPort("65535", "last", "");
        addPort("0", "zero", "");
        List<String> rows = shown(restart());
        assertEquals(defaults + 2, rows.size());
        assertTrue(rows.contains("65535 last "));
        assertTrue(rows.contains("0 zero "));
    }

    /**
     * The list as drawn: its row views after a layout pass.
     */
    private static ListView laidOut(PortSettingsActivity activity) {
        ListView list = list(activity);
        // getChildAt sees only the row views that a layout pass has attached. Exact 1080 by 1920
        // specs give the list room to build its first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void editedPortShowsItsNewNameAndDescriptionAndKeepsThem() {
        // Child 1 is port 22. A click on its row layout opens the dialog titled with the
        // modifyPort string.
        laidOut(activity).getChildAt(1).findViewById(R.id.linearLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.modifyPort), text(dialog.getWindow().getDecorView(), R.id.textViewTitle));
        EditText number = dialog.findViewById(R.id.editTextPortNumberValueDialog);
        assertEquals("22", number.getText().toString());
        // In the edit dialog the number field shows the port but is disabled, so only the name and
        // description can change.
        assertFalse(number.isEnabled());
        fill(dialog, R.id.editTextPortNameValueDialog, "sshd");
        fill(dialog, R.id.editTextPortDescriptionValueDialog, "Lab shell");
        dialog.findViewById(R.id.imageViewSave).performClick();
        // Lets the refresh posted after saving reach the list before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        View shownRow = laidOut(activity).getChildAt(1);
        assertEquals("sshd", text(shownRow, R.id.textViewPortName));
        assertEquals("Lab shell", text(shownRow, R.id.textViewPortDescription));
        assertEquals("22 sshd Lab shell", shown(restart()).get(1));
    }

    @Test
    public void selectedPortsAreDeletedAndStayDeleted() {
        List<String> before = shown(activity);
        // Row 0 and row 2 each get a long click followed by a click, the steps the test uses to
        // select a row.
        for (int i : new int[]{0, 2}) {
            View rowLayout = row(activity, i).findViewById(R.id.linearLayout);
            rowLayout.performLongClick();
            rowLayout.performClick();
        }
        // While rows are selected, the delete icon shows and the add icon is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deletePortImageView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.addPortImageView).getVisibility());
        activity.findViewById(R.id.deletePortImageView).performClick();

        List<String> expected = new ArrayList<>(before);
        // Removing index 2 before index 0 keeps the indices valid: removing 0 first would shift
        // the old row 2 to index 1.
        expected.remove(2);
        expected.remove(0);
        assertEquals(expected, shown(activity));
        // After the delete, the add icon is visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addPortImageView).getVisibility());
        assertEquals(expected, shown(restart()));
    }

    @Test
    public void resetFromTheMenuBringsBackTheDefaults() throws Exception {
        List<String> defaults = shown(activity);
        addPort("9000", "lab", "Lab service");
        View first = row(activity, 0).findViewById(R.id.linearLayout);
        first.performLongClick();
        first.performClick();
        activity.findViewById(R.id.deletePortImageView).performClick();
        assertFalse(shown(activity).equals(defaults));

        LinearLayout titleBar = activity.findViewById(R.id.linearLayout);
        // The last child of the title bar opens the menu dialog; its reset entry then asks for
        // confirmation in an AlertDialog.
        titleBar.getChildAt(titleBar.getChildCount() - 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.resetToDefaultsLinearLayout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset finishes only once the list is visible again, so the test polls until then.
        NetworkToolsTest.waitFor(() -> list(activity).getVisibility() == View.VISIBLE);

        assertEquals(defaults, shown(activity));
        assertEquals(defaults, shown(restart()));
    }

    @Test
    public void aClosedScreenNoLongerTakesTheRefresh() {
        // A second screen, started and destroyed, whose rows are captured before it closes.
        ActivityController<PortSettingsActivity> closed = Robolectric.buildActivity(PortSettingsActivity.class).setup();
        List<String> rows = shown(closed.get());
        closed.pause().stop().destroy();
        addPort("9000", "lab", "Lab service");
        // Sends the refresh broadcast after a port has been added. The destroyed screen still
        // lists the rows it had before, so it no longer reacts to that action.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.tools.netgel.netx.ACTION_PORT_REFRESH"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rows, shown(closed.get()));
    }
}
