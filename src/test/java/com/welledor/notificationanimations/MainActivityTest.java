/*
 * Robolectric tests of MainActivity against the stub content server. They check that the catalogue
 * is shown row by row, that the switch stores "active" and opens the notification listener
 * settings, and that an unreadable catalogue yields the error toast.
 */
package com.welledor.notificationanimations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void startListsEveryServedPack() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // showList runs the posted onPostExecute and lays the list out, so its rows exist as
        // children.
        RecyclerView list = PacksListAdapterTest.showList(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.pack_name)).getText().toString());
        }
        // The order follows the served packs.json, since showPacks adds the packs in array order
        // with no sorting.
        assertEquals(List.of("Sunrise", "Ocean", "Crown"), names);
    }

    @Test
    public void switchTurnsTheAnimationsOnAndAsksForNotificationAccess() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With no stored flag the switch starts off, so one click checks it.
        activity.findViewById(R.id.activeSwitch).performClick();
        assertTrue(activity.getSharedPreferences("positions", Context.MODE_PRIVATE).getBoolean("active", false));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void catalogueThatCannotBeReadShowsTheError() {
        // HTML instead of a JSON array makes JSONArray throw inside showPacks.
        server.extra.put("/packs.json", "<html>busy</html>");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
    }
}
