package com.welledor.notificationanimations;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity under Robolectric, its host, against the running content server and prints
 * what the screen shows. -Dtap=Name,Name taps those packs in turn. Not part of the test command:
 * run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        print(activity);
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.isEmpty()) continue;
            View row = findRow(activity.mHomeListRV, name.trim());
            System.out.println("\n> tap " + name);
            if (row == null) {
                System.out.println("  no pack named " + name);
                continue;
            }
            row.performClick();
            print(activity);
        }
    }

    private static View findRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.pack_name);
            if (text.getText().toString().equalsIgnoreCase(name)) return list.getChildAt(i);
        }
        return null;
    }

    private static void print(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.mHomeListRV;
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        SwitchCompat active = activity.findViewById(R.id.activeSwitch);
        System.out.println("[" + (active.isChecked() ? "x" : " ") + "] " + active.getText()
                + "    [" + ((TextView) activity.findViewById(R.id.settingsButton)).getText() + "]");
        PacksListAdapter adapter = (PacksListAdapter) list.getAdapter();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int position = list.getChildAdapterPosition(row);
            boolean badge = row.findViewById(R.id.pack_type_image).getVisibility() == View.VISIBLE;
            System.out.println("  " + ((TextView) row.findViewById(R.id.pack_name)).getText()
                    + (badge ? "  (" + adapter.packTypes.get(position) + ")" : "")
                    + (row.findViewById(R.id.selectedImg).getVisibility() == View.VISIBLE ? "  <- selected" : ""));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
            System.out.println("  dialog: " + title.getText());
        }
    }
}
