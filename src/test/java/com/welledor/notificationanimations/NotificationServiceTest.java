/*
 * Robolectric tests of NotificationService, plus one of NotificationServiceOld, that post
 * StatusBarNotifications straight to the service and watch the window manager for the overlay.
 * setUp runs AsyncTasks inline, turns "active" on, installs a sender with a red icon, and writes
 * the sunrise animation into cdaffev.txt and cdaffeb.txt behind one-character prefixes, so each
 * test starts with an animation on disk. Time moves by idling the paused main looper, and
 * textsUntilClosed drives the text switcher by hand until the overlay window is gone. The tests
 * share the "positions" preferences with the app and change them between steps to steer each case.
 */
package com.welledor.notificationanimations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * The package posted as the notifying app; setUp registers it with the package manager.
     */
    static final String SENDER = "com.example.chat";
    Application app;
    SharedPreferences prefs;
    /**
     * An 8 x 8 bitmap painted red in setUp. Tests look for red in the animation's image asset to
     * show that the sender's icon was placed there.
     */
    Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("positions", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("active", true).commit();
        install(SENDER);
        icon.eraseColor(Color.RED);
        // Both the sender and this app get the red icon, so the icon check holds whichever package
        // posts.
        shadowOf(app.getPackageManager()).setApplicationIcon(SENDER, new BitmapDrawable(app.getResources(), icon));
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new BitmapDrawable(app.getResources(), icon));
        // Each file holds a one-character prefix followed by the served sunrise JSON, the same
        // layout the pack tests assert for downloaded packs.
        String json = new String(Files.readAllBytes(new File("stubs/content/animations/sunrise.json").toPath()));
        Files.write(new File(app.getFilesDir(), "cdaffev.txt").toPath(), ("1" + json).getBytes());
        Files.write(new File(app.getFilesDir(), "cdaffeb.txt").toPath(), ("2" + json).getBytes());
    }

    /**
     * Registers a bare package, with no label or icon of its own, in Robolectric's package
     * manager.
     */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Builds a notification from pkg titled Chat, with the given text and a tap intent that views
     * into pkg. Tests pass null text or clear contentIntent to reach the other branches.
     */
    static StatusBarNotification notification(String pkg, int id, String text) {
        Intent open = new Intent(Intent.ACTION_VIEW).setPackage(pkg);
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication())
                .setSmallIcon(R.drawable.transparent).setContentTitle("Chat").setContentText(text)
                .setContentIntent(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, open, 0)).build();
        return new StatusBarNotification(pkg, pkg, id, "", 0, 0, 0, n, Process.myUserHandle(), 0);
    }

    /**
     * The views currently added through the service's window manager. One entry means the overlay
     * is showing; none means it has closed.
     */
    static List<View> windows(Context service) {
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    static void idle(long millis) {
        // Runs every main-looper task due within millis, moving the fake clock forward by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The texts the overlay shows, in order, until it closes. Robolectric's ViewAnimator runs no
     * slide-in, so each one is played to its end here, as the view system would.
     */
    static List<String> textsUntilClosed(NotificationService service) {
        final List<String> shown = new ArrayList<>();
        TextSwitcher switcher = service.textSwitcher;
        // Text already in a child when the method starts counts as shown. Later texts are caught
        // by a watcher on each child.
        for (int c = 0; c < switcher.getChildCount(); c++) {
            TextView child = (TextView) switcher.getChildAt(c);
            if (child.length() > 0) shown.add(child.getText().toString());
            child.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    shown.add(s.toString());
                }
            });
        }
        Animation in = switcher.getInAnimation();
        // At most 100 rounds of 100 ms, about 10 s of fake time. An overlay that never closes ends
        // the loop instead of hanging the test, and the caller's windows check then fails.
        for (int i = 0, finished = 0; i < 100 && !windows(service).isEmpty(); i++) {
            // Each newly shown text has its in-animation played through exactly once. finished
            // counts the texts already played, so after "one" appears it goes from 0 to 1 and
            // "one" is never replayed.
            if (shown.size() > finished) {
                finished++;
                // A start time of 0, with reads at 0 and at 10000 ms, takes the animation past its
                // end, so its end callback fires as it would after real frames.
                in.setStartTime(0);
                in.getTransformation(0, new Transformation());
                in.getTransformation(10000, new Transformation());
            }
            idle(100);
        }
        return shown;
    }

    @Test
    public void notificationPlaysTheCurrentAnimationThenShowsItsTextTwoWordsAtATime() {
        // showTxt turns the text on, and anim_speed "2" is expected back as a Lottie speed of 2.
        prefs.edit().putBoolean("showTxt", true).putString("anim_speed", "2").commit();
        NotificationService service = Robolectric.setupService(NotificationService.class);
        service.onNotificationPosted(notification(SENDER, 7, "one two three four five"));
        LottieAnimationView view = service.animationView;
        idle(0);
        assertEquals(1, windows(service).size());
        // With no anim_pos stored, the overlay sits at the top left.
        assertEquals(Gravity.TOP | Gravity.LEFT, service.layoutParams.gravity);
        assertEquals(2f, view.getSpeed(), 0f);
        // The animation's image_0 asset is filled with the sender's icon, 360 px wide and red at
        // its corner.
        Bitmap filled = ((LottieDrawable) view.getDrawable()).getImageAsset("image_0");
        assertEquals(360, filled.getWidth());
        assertEquals(Color.RED, filled.getPixel(0, 0));
        // Five words come out as one word, then pairs: "one", "two three", "four five".
        assertEquals(Arrays.asList("one", "two three", "four five"), textsUntilClosed(service));
        assertTrue(windows(service).isEmpty());

        service.onNotificationPosted(notification(SENDER, 7, "a b c d e f g h i j k l m n"));
        idle(0);
        // Fourteen single letters give six steps. Pairs run up to "k l", and "..." marks that m
        // and n were cut.
        assertEquals(Arrays.asList("a b", "c d", "e f", "g h", "i j", "k l..."), textsUntilClosed(service));
        assertTrue(windows(service).isEmpty());
    }

    @Test
    public void withoutTextTheOverlayClosesAtOnceAndATapOpensTheNotification() {
        // showTxt is off here, so the overlay closes as soon as the animation ends.
        NotificationService service = Robolectric.setupService(NotificationService.class);
        service.onNotificationPosted(notification(SENDER, 7, "hello there"));
        idle(0);
        assertTrue(windows(service).isEmpty());
        assertFalse(service.animating);

        // With openNotification on, a tap on the animation starts the notification's own intent
        // and stops the animation.
        prefs.edit().putBoolean("openNotification", true).commit();
        service.onNotificationPosted(notification(SENDER, 7, "hello there"));
        service.animationView.performClick();
        assertEquals(SENDER, shadowOf(app).getNextStartedActivity().getPackage());
        assertFalse(service.animating);

        // A notification without a content intent: the tap still stops the animation, with nothing
        // to start.
        StatusBarNotification noIntent = notification(SENDER, 7, "hello there");
        noIntent.getNotification().contentIntent = null;
        service.onNotificationPosted(noIntent);
        service.animationView.performClick();
        assertFalse(service.animating);

        // closed by a tap before the animation ends, so its end finds no overlay for the text
        prefs.edit().putBoolean("showTxt", true).commit();
        service.onNotificationPosted(notification(SENDER, 7, "hello there"));
        service.animationView.performClick();
        idle(0);
        assertFalse(service.animating);
    }

    @Test
    public void rulesSkipOrPlaceTheOverlay() {
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // With active off nothing is built, and the service never creates an animation view.
        prefs.edit().putBoolean("active", false).commit();
        service.onNotificationPosted(notification(SENDER, 7, "hi"));
        assertNull(service.animationView);

        // SENDER is the second entry in the comma list, so the match covers every entry, not only
        // the first.
        prefs.edit().putBoolean("active", true).putString("wlist", "com.other," + SENDER).commit();
        service.onNotificationPosted(notification(SENDER, 7, "hi"));
        assertNull(service.animationView);
        prefs.edit().putString("wlist", "com.other").commit();

        service.onNotificationPosted(notification(SENDER, 7, "first"));
        // A second notification while one is playing is dropped, and words still holds the first
        // text.
        service.onNotificationPosted(notification(SENDER, 7, "second"));
        assertEquals(Arrays.asList("first"), service.words);
        // a white-listed app or a notification without text leaves the playing one alone
        service.onNotificationPosted(notification("com.other", 7, "hi"));
        service.onNotificationPosted(notification(SENDER, 7, null));
        assertTrue(service.animating);
        idle(0);

        // anim_pos 1 to 4 map, in order, to top left, top right, bottom left and bottom right.
        int[] gravities = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT};
        for (int pos = 1; pos <= 4; pos++) {
            prefs.edit().putString("anim_pos", "" + pos).commit();
            service.onNotificationPosted(notification(SENDER, 7, "hi"));
            assertEquals(gravities[pos - 1], service.layoutParams.gravity);
            // Idling lets each overlay finish before the next position is tried, because a
            // notification that arrives while one plays is ignored.
            idle(0);
        }

        // anim_pos "0", with a notification from this app itself, is asserted at the top right.
        prefs.edit().putString("anim_pos", "0").commit();
        service.onNotificationPosted(notification(app.getPackageName(), 2, "hi"));
        assertEquals(Gravity.TOP | Gravity.RIGHT, service.layoutParams.gravity);
    }

    @Test
    public void demoBroadcastsPlayAnimationOneAndTwo() {
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // A broadcast alone, with no notification, starts an overlay.
        app.sendBroadcast(new Intent("playNotAnim1"));
        idle(0);
        assertEquals(Gravity.TOP | Gravity.LEFT, service.layoutParams.gravity);
        app.sendBroadcast(new Intent("playNotAnim2"));
        idle(0);
        assertEquals(Gravity.TOP | Gravity.RIGHT, service.layoutParams.gravity);
        // The second demo brings its own text, split into single words.
        assertEquals(Arrays.asList("This", "is", "how", "it", "works!"), service.words);
    }

    @Test
    public void classicListenerPlaysTheBundledAnimation() {
        // The older listener class: a tap starts the notification's intent but leaves the overlay
        // up, and only the animation's end, reached by idling, removes it.
        NotificationServiceOld service = Robolectric.setupService(NotificationServiceOld.class);
        service.onNotificationPosted(notification(SENDER, 7, "hi"));
        LottieAnimationView view = service.animationView;
        assertEquals(1, windows(service).size());
        view.performClick();
        assertEquals(SENDER, shadowOf(app).getNextStartedActivity().getPackage());
        assertEquals(1, windows(service).size());
        idle(0);
        // Its drawable's image asset also holds the red icon.
        assertEquals(Color.RED, ((LottieDrawable) view.getDrawable()).getImageAsset("image_0").getPixel(0, 0));
        assertTrue(windows(service).isEmpty());

        StatusBarNotification noIntent = notification(SENDER, 7, "hi");
        noIntent.getNotification().contentIntent = null;
        // Without a content intent a tap does nothing, and the overlay stays.
        service.onNotificationPosted(noIntent);
        service.animationView.performClick();
        assertEquals(1, windows(service).size());
    }
}
