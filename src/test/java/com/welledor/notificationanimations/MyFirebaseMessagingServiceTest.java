/*
 * Feeds RemoteMessages to MyFirebaseMessagingService and checks the notifications it posts: their
 * title and body, what a tap opens for each message type, and the big-picture case, whose image is
 * fetched from the stub content server. The message helper builds the bundle a RemoteMessage is
 * made from. opened reads back the Intent inside a notification's PendingIntent.
 */
package com.welledor.notificationanimations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Rule
    public ContentServer server = new ContentServer();

    /** A message with a notification part titled title, or a data-only one when title is null. */
    static RemoteMessage message(String type, String url, String title) {
        Bundle bundle = new Bundle();
        // The gcm.n keys form the notification part of the message; without them the message is
        // data-only.
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", "Three new animations");
        }
        // type and url are put even when they are null, so the data part always carries both keys.
        bundle.putString("type", type);
        bundle.putString("url", url);
        return new RemoteMessage(bundle);
    }

    private static Intent opened(Notification notification) {
        // Robolectric's shadow keeps the Intent the PendingIntent was made from, so the test can
        // see what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messagesBecomeNotifications() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Two identical messages must give two notifications, so the second does not replace the
        // first.
        service.onMessageReceived(message("normal", null, "New packs"));
        service.onMessageReceived(message("normal", null, "New packs"));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        assertEquals("New packs", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three new animations", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), opened(posted.get(0)).getComponent().getClassName());
        // each opens once, whichever is tapped first
        posted.get(0).contentIntent.send();
        posted.get(1).contentIntent.send();
        // Clearing after each case lets get(0) below be the notification that was just posted.
        manager.cancelAll();

        // A message with no type and no title still gets a notification that opens the main
        // screen.
        service.onMessageReceived(message(null, null, null));
        assertEquals(MainActivity.class.getName(), opened(shadowOf(manager).getAllNotifications().get(0)).getComponent().getClassName());
        manager.cancelAll();

        // An update message opens a VIEW intent whose address ends with this app's package id.
        service.onMessageReceived(message("update", null, "New packs"));
        Intent store = opened(shadowOf(manager).getAllNotifications().get(0));
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("?id=" + service.getPackageName()));
        manager.cancelAll();

        String base = service.getString(R.string.content_server);
        // The stub server has no such file, so the picture fetch fails. Idling the main looper
        // lets the post-back run, and afterwards nothing has been posted.
        service.onMessageReceived(message("image", base + "animations/thumbs/missing.png", "New packs"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // the second message comes before the first one's picture is posted, and has none
        service.onMessageReceived(message("image", base + "animations/thumbs/ocean.png", "New packs"));
        service.onMessageReceived(message("image", base + "animations/thumbs/missing.png", "Later news"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first image message ends in a notification. The later one, with a missing
        // picture, posts nothing and does not replace it.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification picture = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New packs", picture.extras.getString(Notification.EXTRA_TITLE));
        // In the picture style, the body text is asserted as the summary text.
        assertEquals("Three new animations", picture.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNotNull(picture.extras.getParcelable(Notification.EXTRA_PICTURE));
    }
}
