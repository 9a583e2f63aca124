package com.welledor.notificationanimations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts MainActivity under Robolectric, its host, against the running content server and prints
 * what the screen shows. -Dtap="A,B" taps, in turn, what shows the text A, then B ("back" goes
 * back, an entry of a list to pick from picks it, |N| sets a bar to N), and prints the screen after
 * each. Not part of the test command: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Deque<Activity> screens = new ArrayDeque<>();

    @Test
    public void start() throws ClassNotFoundException {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        screens.push(Robolectric.setupActivity(MainActivity.class));
        print();
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.trim().isEmpty()) continue;
            System.out.println("\n> tap " + name.trim());
            tap(name.trim());
            print();
        }
    }

    private void tap(String name) throws ClassNotFoundException {
        if (name.equalsIgnoreCase("back")) {
            screens.pop().onBackPressed();
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screens.peek().getWindow().getDecorView();
        View view = find(root, name);
        if (view == null) {
            System.out.println("  nothing on screen shows \"" + name + "\"");
            return;
        }
        while (view.getParent() instanceof View && !view.isClickable() && !(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, position);
        } else {
            view.performClick();
        }
        Intent next = shadowOf(screens.peek()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screens.push(Robolectric.buildActivity(screen, next).setup().get());
        } else if (next != null) {
            System.out.println("  opens " + next.getAction());
        }
    }

    /** The visible view that shows name; a spinner offering name, or a bar shown as |name|, is set to it. */
    private static View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(name)) return view;
        if (view instanceof SeekBar && name.matches("\\|\\d+\\|")) {
            ((SeekBar) view).setProgress(Integer.parseInt(name.replace("|", "")));
            return view;
        }
        if (view instanceof Spinner) {
            for (int i = 0; i < ((Spinner) view).getCount(); i++) {
                if (((Spinner) view).getItemAtPosition(i).toString().equalsIgnoreCase(name)) {
                    ((Spinner) view).setSelection(i);
                    return view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print() {
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = screens.peek();
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        print(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getParent() instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view.getParent();
            PacksListAdapter adapter = (PacksListAdapter) list.getAdapter();
            System.out.println("  " + ((TextView) view.findViewById(R.id.pack_name)).getText()
                    + (view.findViewById(R.id.pack_type_image).getVisibility() == View.VISIBLE ? "  (" + adapter.packTypes.get(list.getChildAdapterPosition(view)) + ")" : "")
                    + (view.findViewById(R.id.selectedImg).getVisibility() == View.VISIBLE ? "  <- selected" : "")
                    + (view.findViewById(R.id.loadingCircle).getVisibility() == View.VISIBLE ? "  (loading)" : ""));
        } else if (view instanceof Spinner) {
            System.out.println("  <" + ((Spinner) view).getSelectedItem() + ">");
        } else if (view instanceof SeekBar) {
            System.out.println("  |" + ((SeekBar) view).getProgress() + " of 0.." + ((SeekBar) view).getMax() + "|");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println("  " + (view instanceof Checkable ? (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + text
                    : view.isClickable() ? "[" + text + "]" : text));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
