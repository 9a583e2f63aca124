/*
 * Turns each incoming push message into a system notification. onMessageReceived reads the type
 * (and, for "image" messages, a url) from the data map and the title and body from the
 * notification part, then hands them to showNotification. An "update" message opens a view intent
 * on the store listing for this package, and every other type opens MainActivity. Image messages
 * are passed to LoadImage, which downloads the picture on a background thread and posts a
 * big-picture notification from onPostExecute. Each other type is posted at once with expandable
 * text, using one random number as both notification id and request code.
 */
package com.welledor.notificationanimations;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Written by every LoadImage download and set to null when a download fails. Each run
     * overwrites it, so it only ever holds the latest result.
     */
    Bitmap downloadedBitmap;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String type = remoteMessage.getData().get("type");
        // For any type other than "image" this value is passed along but never read. An image
        // message with no "url" key passes null, which makes the download fail.
        String url = "null";
        // Without a "type" key in the data payload a message counts as normal. Every type
        // comparison ignores case.
        if ("image".equalsIgnoreCase(type)) {
            url = remoteMessage.getData().get("url");
        }
        // Title and body come from the notification part of the message, not from the data map. A
        // data-only message has neither.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Either part may be null here; a null title or body is passed through to the builder
        // unchanged.
        showNotification(notification == null ? null : notification.getTitle(), notification == null ? null : notification.getBody(),type,url);

    }

    private void showNotification(String title, String body, String type, String url) {
        Intent intent;
        // A null type fails every equalsIgnoreCase check, so it ends in the else branch, as do
        // unknown types.
        if ("normal".equalsIgnoreCase(type)) {
            intent = new Intent(this, MainActivity.class);
        } else if ("update".equalsIgnoreCase(type)) {
            // The store listing is built from this app's own package name, so an "update" message
            // always points at this app.
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // For images the intent chosen above goes unused, because LoadImage builds its own
        // MainActivity intent.
        if ("image".equalsIgnoreCase(type)) {
            // Nothing is posted here for images. The notification is built in onPostExecute from
            // this message's title and body.
            new LoadImage(title, body).execute(new String[]{url});

        } else {

            // If MainActivity is already in the task, the activities above it are closed instead
            // of a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The notification's id is also the request code, so that each notification has its
            // own intent. FLAG_ONE_SHOT means it can be sent only once.
            int id = new Random().nextInt(9999);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // BigTextStyle lets a long body expand in full; the collapsed view shows
            // setContentText.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(body))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
        }

    }
    /**
     * Raw AsyncTask: the single parameter is the url in a String array, and the result is a Bitmap
     * or null. Title and body are kept because the notification is built only after the download.
     */
    private class LoadImage extends AsyncTask {
        final String title, body;

        LoadImage(String title, String body) {
            this.title = title;
            this.body = body;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap downloadImage(String... args) {
            // For an http url getContent returns a stream, and try-with-resources closes it.
            // decodeStream gives null when the bytes are not an image, and that null is returned
            // like a failure.
            try (InputStream in = (InputStream) new URL(args[0]).getContent()) {
                downloadedBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // A failure is only printed and leaves no picture.
                e.printStackTrace();
                downloadedBitmap = null;
            }
            return downloadedBitmap;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute was given a String[], so the varargs array can be cast back.
            return downloadImage((String[]) params);
        }

        protected void onPostExecute(Object result) {
            // Runs on the main thread once doInBackground returns.
            showBigPictureNotification((Bitmap) result);
        }
        protected void showBigPictureNotification(Bitmap image) {
            // With no picture, nothing is posted at all, so a failed download drops the message.
            if (image != null) {
                Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                int id = new Random().nextInt(9999);
                PendingIntent pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, id /* Request code */, intent,
                        PendingIntent.FLAG_ONE_SHOT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(body))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                // setStyle keeps only the last style, so this picture style replaces the
                // BigTextStyle set above. The body then shows as summary text under the picture.
                NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle().bigPicture(image);
                s.setSummaryText(body);
                notificationBuilder.setStyle(s);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
            }
        }

    }


}
