/*
 * Plays one overlay animation for every posted notification: there are no preferences, no package
 * list and no text phase. The posting app's large icon, or its app icon as a fallback, is swapped
 * into the animation's image assets, and the asset file is played in a fixed bottom-right window.
 * The animating flag lets only one overlay run at a time, and the animation's end callback tears
 * the window down.
 */
package com.welledor.notificationanimations;

import android.animation.Animator;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieImageAsset;

public class NotificationServiceOld extends NotificationListenerService {
    /**
     * Same tag string as NotificationService, so log lines from the two classes cannot be told
     * apart.
     */
    private static final String TAG = "NotificationService";

    Context appContext;
    private WindowManager windowManager;
    private View overlayView;
    LottieAnimationView animationView;
    /**
     * The name of an asset in the app's assets, loaded by setAnimation(String).
     */
    String animationFile = "anim_4.json";
    boolean animating = false;
    WindowManager.LayoutParams layoutParams;


    private void addView(){
        try {
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each step is guarded on its own, so null fields or a detached view do not stop the rest.
     * Clearing animating lets the next notification play.
     */
    private void removeView(){
        animating = false;
        try{animationView.destroyDrawingCache();}catch (Exception e){}
        try{overlayView.destroyDrawingCache();}catch (Exception e){}

        try {animationView.setVisibility(View.GONE);}catch (Exception e){}
        try {windowManager.removeView(overlayView);}catch (Exception e){}
        try {
            animationView = null;
            overlayView = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Multiplies by screen density and adds 0.5 before truncation to round. For example, 10 dp at
     * density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
     */
    public int convertDipToPixels(float dips) {
        return (int) (dips * appContext.getResources().getDisplayMetrics().density + 0.5f);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The size and the bottom-right gravity are never changed afterwards, so every animation
        // appears in the same corner.
        layoutParams = new WindowManager.LayoutParams(240, 720, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

    }

    @Override
    public void onNotificationPosted(final StatusBarNotification notification) {
        try {
            String packageName = notification.getPackageName();
            Log.e(TAG, "------------------------------------------------------------------");
            Log.e(TAG, "Notification rcvd from : " + packageName);
            Log.e(TAG, "Notification key : " + notification.getKey());
            Log.e(TAG, "" + notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
            // A notification that arrives mid-animation is dropped, not queued.
            if (animating) {
                Log.e(TAG, "Wait!! Already animating");
                Log.e(TAG, "------------------------------------------------------------------");
            } else {
                Log.e(TAG, "Not animating");
                Log.e(TAG, "------------------------------------------------------------------");
                // Set before the early returns below; each of them calls removeView to clear it.
                animating = true;
                Bitmap image = notification.getNotification().largeIcon;
                if (image == null) {
                    Log.e(TAG, "Null image");
                    try {
                        // An icon that is not a BitmapDrawable throws ClassCastException, which
                        // the outer catch turns into a teardown.
                        image = ((BitmapDrawable) getPackageManager().getApplicationIcon(packageName)).getBitmap();
                        if (image == null) {
                            removeView();
                            return;
                        } else {
                            Log.e(TAG, "App image received");
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        removeView();
                        return;
                    }
                }

                overlayView = LayoutInflater.from(appContext).inflate(R.layout.overlay_layout, null/*root view of layout*/);
                // The window is added before the animation is configured, so the empty overlay is
                // attached first.
                addView();

                animationView = overlayView.findViewById(R.id.animation_view);
                animationView.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // remove view after only one animation successfully played
                        try {
                            removeView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // Both null paths above have returned, so this block always runs.
                if (image != null){
                    // Every image asset in the animation receives this one 360 by 360 bitmap.
                    final Bitmap scaledIcon = Bitmap.createScaledBitmap(image, 360, 360, false);
                    animationView.setImageAssetDelegate(new ImageAssetDelegate() {
                        @Override
                        public Bitmap fetchBitmap(LottieImageAsset lottieImageAsset) {
                            return scaledIcon;
                        }
                    });

                    animationView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // A tap sends the original intent, if there is one, but the
                                // overlay stays until the animation ends.
                                if (notification.getNotification().contentIntent != null) {
                                    notification.getNotification().contentIntent.send();
                                }
                            } catch (PendingIntent.CanceledException e) {
                                Log.e("animationView", "pi failed");
                                e.printStackTrace();
                            }
                        }
                    });

                    // Only the bundled asset is used; the notification's content has no effect on
                    // which animation plays.
                    animationView.setAnimation(animationFile);
                    animationView.playAnimation();
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
            removeView();
        }

    }

    /**
     * Clearing a notification leaves a running overlay untouched.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {

    }
}
