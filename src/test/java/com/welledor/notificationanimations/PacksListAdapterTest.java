/*
 * Drives the pack list built by MainActivity against the stub content server and checks what a tap
 * on a row leaves behind: the pack's file in the app's files directory, the cdaffev.txt or
 * cdaffeb.txt copy, the "axnydts" preference, the selected mark and the last broadcast. Rows 0, 1
 * and 2 are the served Sunrise, Ocean and Crown, and Crown is the gold pack. The helpers read
 * files, the stub source and the preference back. idle runs posted work and lays the list out
 * again, so row() finds fresh views after every step.
 */
package com.welledor.notificationanimations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PacksListAdapterTest {
    @Rule
    public ContentServer server = new ContentServer();
    MainActivity activity;

    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
    }

    private void idle() {
        showList(activity);
    }

    /** Runs what is posted, then lays the pack list out so that its rows exist. */
    static RecyclerView showList(MainActivity activity) {
        // Idling first lets the catalogue task's onPostExecute set the adapter. Measuring with
        // unspecified sizes and laying out at a fixed 1080 x 1920 then creates the visible rows.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.mHomeListRV;
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // idle first.
        return activity.mHomeListRV.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean selected(int position) {
        return row(position).findViewById(R.id.selectedImg).getVisibility() == View.VISIBLE;
    }

    private String file(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        // null stands for a file that was never written, which the failure test checks for.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
    }

    private String served(String id) throws Exception {
        // Trimmed so the comparison matches the stored copy, which is asserted as the pack's
        // prefix followed by this text.
        return new String(Files.readAllBytes(new File("stubs/content/animations/" + id + ".json").toPath())).trim();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Only the latest action counts; tests clear the list when they need to see a fresh one.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    private String chosen() {
        // The preference under which the chosen pack id is asserted to be stored.
        return activity.getSharedPreferences("positions", Context.MODE_PRIVATE).getString("axnydts", null);
    }

    @Test
    public void choosingAFreePackDownloadsStoresAndPlaysIt() throws Exception {
        start();
        row(0).performClick();
        // The loading circle shows while the download is pending and is gone once idling has
        // delivered it.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.loadingCircle).getVisibility());
        idle();
        assertEquals(View.GONE, row(0).findViewById(R.id.loadingCircle).getVisibility());
        // The pack file holds the served JSON behind a one-character prefix, and cdaffev.txt
        // becomes an identical copy of it.
        assertEquals("4" + served("sunrise"), file("sunrise.txt"));
        assertEquals(file("sunrise.txt"), file("cdaffev.txt"));
        assertEquals("sunrise", chosen());
        assertTrue(selected(0));
        assertEquals("playNotAnim1", lastBroadcast());

        row(1).performClick();
        idle();
        assertEquals("2" + served("ocean"), file("cdaffev.txt"));
        assertTrue(selected(1));
        assertFalse(selected(0));

        // Tapping a pack that is already downloaded must reuse its file: no request reaches the
        // server, yet the copy and the broadcast happen again.
        server.requests.clear();
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        row(0).performClick();
        idle();
        assertTrue(server.requests.isEmpty());
        assertEquals(file("sunrise.txt"), file("cdaffev.txt"));
        assertEquals("playNotAnim1", lastBroadcast());
    }

    @Test
    public void tappingAnotherPackDuringADownloadKeepsEachPacksFile() throws Exception {
        start();
        row(1).performClick();
        idle();
        String ocean = file("ocean.txt");
        // Row 0 starts downloading, then row 1, already on disk, is tapped before that download
        // finishes. The late sunrise result still gets its own file but must not overwrite
        // cdaffev.txt or the selection.
        row(0).performClick();
        row(1).performClick();
        idle();
        assertEquals("4" + served("sunrise"), file("sunrise.txt"));
        assertEquals(ocean, file("ocean.txt"));
        assertEquals(ocean, file("cdaffev.txt"));
        assertTrue(selected(1));
    }

    @Test
    public void goldPackIsPreviewedWithoutBecomingCurrent() throws Exception {
        start();
        row(0).performClick();
        idle();
        // The gold pack, with no Pro purchase, shows the dialog. It is stored and copied to
        // cdaffeb.txt for the second demo, while the chosen pack, cdaffev.txt and the selection
        // stay on Sunrise.
        row(2).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1" + served("crown"), file("crown.txt"));
        assertEquals(file("crown.txt"), file("cdaffeb.txt"));
        assertEquals("playNotAnim2", lastBroadcast());
        assertEquals("sunrise", chosen());
        assertEquals(file("sunrise.txt"), file("cdaffev.txt"));
        assertTrue(selected(0));
        assertFalse(selected(2));
    }

    @Test
    public void packThatCannotBeHadShowsTheErrorAndKeepsTheFiles() throws Exception {
        // A catalogue of two packs: gone has no stub file, so its fetch gets a 404 and an empty
        // body, and broken is served but is not JSON.
        server.extra.put("/packs.json", "[{\"name\":\"Gone\",\"id\":\"gone\",\"type\":\"silver\",\"prefix\":\"1\",\"thumb\":\"gone\",\"color\":\"#000000\"},"
                + "{\"name\":\"Broken\",\"id\":\"broken\",\"type\":\"gold\",\"prefix\":\"1\",\"thumb\":\"broken\",\"color\":\"#000000\"}]");
        server.extra.put("/animations/broken.json", "<html>not json</html>");
        start();
        row(0).performClick();
        idle();
        assertEquals(activity.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        row(1).performClick();
        idle();
        assertEquals(activity.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
        // Neither failure writes a copy or sends a broadcast.
        assertEquals(null, file("cdaffev.txt"));
        assertEquals(null, file("cdaffeb.txt"));
        assertEquals(null, lastBroadcast());
    }

    @Test
    public void buyingProWithoutAStoreLeavesTheAppUnpaid() {
        start();
        row(2).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.buy), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Pressing Buy starts the purchase, but it is never recorded, so the next tap on the gold
        // pack shows the dialog again and chooses nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.billingProcessor.isPurchased(MainActivity.PRO_ID));
        row(2).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, chosen());
    }
}
