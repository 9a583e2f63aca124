/*
 * Shows an overlay animation for posted notifications while the "active" preference is on.
 * onNotificationPosted reads the preferences, skips listed packages and text-less notifications,
 * and reads an animation file from private storage. The file's first character can choose the
 * screen corner, and the rest is Lottie JSON. The notification's large icon (or the app icon) is
 * swapped into the animation's image assets. When the animation ends, setUpText slides the
 * notification text in word pairs through a TextSwitcher; each finished slide-in schedules the
 * next pair until the words run out, and then removeView tears the overlay down. The animating
 * flag allows one overlay at a time, and test broadcasts feed fake notifications from this app
 * into the same path.
 */
package com.welledor.notificationanimations;

import android.animation.Animator;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieImageAsset;
import com.crossbowffs.remotepreferences.RemotePreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class NotificationService extends NotificationListenerService {
    private static final String TAG = "NotificationService";

    /**
     * Registered for both test actions in onCreate and unregistered in onDestroy. Each action
     * fakes a notification whose id selects the animation file.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("broadcast received", "" + action);

            if (action.equals("playNotAnim1")) {
                sendTestNotification(1);
            } else if (action.equals("playNotAnim2")) {
                sendTestNotification(2);
            }
        }
    };


    Context appContext;
    private WindowManager windowManager;
    private View overlayView;
    LottieAnimationView animationView;
    /**
     * Set true when an overlay starts and cleared only in removeView. While it is true, new
     * notifications are ignored.
     */
    boolean animating = false;
    /**
     * The animation file's content without its first character.
     */
    String animationJson = "";
    WindowManager.LayoutParams layoutParams;
    Handler handler;

    /**
     * The id of the last notification from this app itself; 2 selects the second animation file.
     * Listed packages reset it to 0.
     */
    int notificationId = 0;

    /**
     * Both flags are reloaded from preferences on each posting that passes the "active" check.
     */
    boolean showText = true;
    boolean openNotification = false;

    TextSwitcher textSwitcher;
    TextView textView;
    CardView textCard;
    ImageView textIcon;
    /**
     * Icon of the posting app, shown beside the text. It stays from the previous notification if
     * the next lookup fails.
     */
    Drawable appIcon = null;

    /**
     * Words of the notification text. wordIndex points at the next word to show.
     */
    ArrayList<String> words;
    int wordIndex;


    /**
     * Window manager exceptions are printed, not thrown, so callers carry on either way.
     */
    private void addView(){
        try {
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each step has its own try, so a null field or a view that was never attached does not stop
     * the later steps. Clearing animating here is what lets the next notification start.
     */
    private void removeView(){
        animating = false;
        try {
            animationView.destroyDrawingCache();
        } catch (Exception ignored) {
        }
        try {
            overlayView.destroyDrawingCache();
        } catch (Exception ignored) {
        }

        try {
            animationView.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
        try {
            windowManager.removeView(overlayView);
        } catch (Exception ignored) {
        }
        try {
            // Dropping the references lets the inflated views be collected; System.gc is only a
            // request.
            animationView = null;
            overlayView = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the Lottie animation ends. The first setText at the bottom starts the
     * in-animation, and its end callback drives every later pair. Any exception hides the card and
     * tears the overlay down, so animating never stays set.
     */
    private void setUpText(){
        try {
            if (!showText) {
                removeView();
            } else {
                textSwitcher = overlayView.findViewById(R.id.etextView);
                textCard = overlayView.findViewById(R.id.etextCard);
                textIcon = overlayView.findViewById(R.id.etextIcon);
                // A TextSwitcher needs its factory before setText, to create the two TextViews it
                // alternates between.
                textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                    public View makeView() {
                        TextView t = new TextView(appContext);
                        t.setGravity(Gravity.CENTER);
                        t.setTextSize(13);
                        t.setTextColor(Color.parseColor("#424242"));
                        return t;
                    }
                });
                Animation in = AnimationUtils.loadAnimation(appContext, R.anim.slide_in_right);
                Animation out = AnimationUtils.loadAnimation(appContext, R.anim.slide_out_left);
                textSwitcher.setInAnimation(in);
                textSwitcher.setOutAnimation(out);
                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Every first setText below moves wordIndex to at least 1, so this branch
                        // closes only if no word was shown.
                        if (wordIndex <= 0){
                            try {
                                textCard.setVisibility(View.GONE);
                                removeView();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else {
                            // No new pair starts once wordIndex passes 10. For example, 14 words
                            // show words 0 to 11 in six steps, with "..." after the sixth.
                            if (wordIndex < words.size() && wordIndex <= 10) {
                                // Runs on the main thread, where animation callbacks arrive, and
                                // waits 200 ms after each slide-in before the next pair.
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (wordIndex == words.size()) {
                                            try {
                                                textCard.setVisibility(View.GONE);
                                                removeView();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // Reading wordIndex + 1 stays in range because an odd
                                            // word count shows its first word alone, which leaves
                                            // an even number.
                                            String msg = words.get(wordIndex) + " " + words.get(wordIndex + 1);
                                            if ((wordIndex >= 9) && (words.size() > wordIndex + 2)) {
                                                // the text is cut off after this pair
                                                msg = msg + "...";
                                            }
                                            // trim loose spaces
                                            msg = msg.trim();
                                            textSwitcher.setText(msg);
                                            wordIndex += 2;
                                        }

                                    }
                                }, 200);
                            } else {
                                // Reached once the words run out or the cap is passed. For
                                // example, 4 words show "w0 w1", then "w2 w3", and this last pair
                                // stays for 1000 ms before the overlay closes.
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            textCard.setVisibility(View.GONE);
                                            removeView();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 1000);
                            }

                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                textSwitcher.setVisibility(View.VISIBLE);
                textCard.setVisibility(View.VISIBLE);
                // an even word count is shown in pairs; an odd one shows the first word alone
                if (words.size() % 2 == 0) {
                    // Example: "Hi there friend" has 3 words, so "Hi" slides in alone and then
                    // "there friend". Empty text splits into one empty word and shows a blank
                    // card.
                    String msg = words.get(wordIndex) + " " + words.get(wordIndex + 1);
                    textSwitcher.setText(msg);
                    wordIndex += 2;
                } else {
                    textSwitcher.setText(words.get(wordIndex));
                    wordIndex++;
                }

                // With no icon, the icon from the layout stays.
                if (appIcon != null){
                    textIcon.setImageDrawable(appIcon);
                }
            }

        } catch (Exception e){
            e.printStackTrace();
            if (textCard != null) {
                textCard.setVisibility(View.GONE);
            }
            removeView();
        }
    }

    /**
     * Builds a notification that looks as if this app posted it and calls onNotificationPosted
     * directly, without the system. Nothing appears in the status bar, and the "active" preference
     * still decides whether anything plays.
     */
    void sendTestNotification(int id){
        Intent intent = new Intent(appContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext)
                .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.web_hi_res_512))
                .setSmallIcon(R.drawable.transparent)
                .setContentTitle("Test Notification")
                .setContentText("This is how it works!")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The id passed in is read back as notificationId, which picks the animation file.
        StatusBarNotification not = new StatusBarNotification("com.welledor.notificationanimations", "com.welledor.notificationanimations", id, "", Binder.getCallingUid(), 2, 2, notificationBuilder.build(), Process.myUserHandle(), 10);
        onNotificationPosted(not);

    }


    /**
     * Splits on single spaces only: "a  b" gives "a", "" and "b", and trailing empty strings are
     * dropped. Newlines stay inside words.
     */
    void initWords(String notString){
        words = new ArrayList<>(Arrays.asList(notString.split(" ")));
        Log.e(TAG, "initWords: "+words.toString() );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        // A fixed 240 by 720 pixel window above other apps. It is not focusable, so input goes to
        // the app underneath. The gravity set here is rewritten for each notification.
        layoutParams = new WindowManager.LayoutParams(240, 720, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        registerReceiver(receiver, new IntentFilter("playNotAnim1"));
        registerReceiver(receiver, new IntentFilter("playNotAnim2"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);


    }

    @Override
    public void onNotificationPosted(final StatusBarNotification notification) {
        // Read fresh on every posting, so changes made in the app's settings take effect on the
        // next notification.
        SharedPreferences preferences = new RemotePreferences(appContext, "com.welledor.notificationanimations", "positions");
        if (preferences.getBoolean("active", false)){
        showText = preferences.getBoolean("showTxt", false);
        openNotification = preferences.getBoolean("openNotification", false);
        try {

            String packageName = notification.getPackageName();
            // A comma-separated list of packages that get no animation. An empty string gives one
            // empty entry, which matches no package.
            String whiteList = preferences.getString("wlist","");

            List<String> wlist = new ArrayList<String>(Arrays.asList(whiteList.split(",")));
            // This app's own package is checked first, so it is never skipped even if listed.
            if (packageName.equalsIgnoreCase("com.welledor.notificationanimations")){
                notificationId = notification.getId();
                Log.e(TAG, "Nid = "+notificationId);
            } else if (wlist.contains(packageName)) {
                notificationId = 0;
                // An animation that is playing for another app goes on.
                if (!animating) {
                    removeView();
                }
                return;
            }
            Log.e(TAG, "------------------------------------------------------------------");
            Log.e(TAG, "Notification rcvd from : " + packageName);
            Log.e(TAG, "Notification key : " + notification.getKey());
            // A notification without an "android.text" extra gets no animation and leaves a
            // playing one alone.
            CharSequence notText = notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            if (notText == null) {
                return;
            }
            String notString = notText.toString();
            Log.e(TAG, notString);
            // A notification that arrives during an animation is dropped, not queued.
            if (animating) {
                Log.e(TAG, "Wait!! Already animating");
                Log.e(TAG, "------------------------------------------------------------------");
            } else {
                    Log.e(TAG, "Not animating");
                    Log.e(TAG, "------------------------------------------------------------------");
                    // Set before any early return below; each of those returns calls removeView,
                    // which clears it again.
                    animating = true;
                wordIndex = 0;
                words = new ArrayList<>();
                initWords(notString);
                    Bitmap image = notification.getNotification().largeIcon;
                    if (image == null) {
                        Log.e(TAG, "Null image");
                        try {
                            appIcon = getPackageManager().getApplicationIcon(packageName);
                            // An app icon that is not a BitmapDrawable makes this cast throw, and
                            // the outer catch tears everything down.
                            image = ((BitmapDrawable) appIcon).getBitmap();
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
                    }else {
                        // Looked up even when a large icon exists, for the text card. A missing
                        // package lands in the outer catch.
                        appIcon = getPackageManager().getApplicationIcon(packageName);
                    }


                overlayView = LayoutInflater.from(appContext).inflate(R.layout.overlay_layout, null/*root view of layout*/);


                try {
                    // Read from the app's private files directory. Only this app's own
                    // notification with id 2 uses the second file.
                    File file = new File(getFilesDir(), "cdaffev.txt");

                    if (packageName.equalsIgnoreCase("com.welledor.notificationanimations")) {
                        if (notificationId == 2) {
                            file = new File(getFilesDir(), "cdaffeb.txt");
                        }
                    }

                    StringBuilder text = new StringBuilder();
                    try {
                        // Reads the whole file, putting a newline after every line. A missing file
                        // throws FileNotFoundException, which is an IOException, so the overlay is
                        // torn down.
                        BufferedReader br = new BufferedReader(new FileReader(file));
                        String line;

                        while ((line = br.readLine()) != null) {
                            text.append(line);
                            text.append('\n');
                        }
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        removeView();
                        return;
                    }
                    // "0" means the file's first character picks the corner. For example, a file
                    // starting with "3" gives bottom left, and anything other than "1" to "3"
                    // gives bottom right. An empty file makes substring throw and ends in the
                    // catch below.
                    String pos = preferences.getString("anim_pos", "0");
                    if (pos.equalsIgnoreCase("0")) {
                        pos = text.substring(0, 1);
                    }
                    if (pos.equals("1")) {
                        layoutParams.gravity = Gravity.TOP|Gravity.LEFT;
                    }else if (pos.equals("2")){
                        layoutParams.gravity = Gravity.TOP|Gravity.RIGHT;
                    } else if (pos.equals("3")){
                        layoutParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
                    }else {
                        layoutParams.gravity = Gravity.BOTTOM|Gravity.RIGHT;
                    }

                    // The first character is always stripped, even when the corner came from the
                    // preference.
                    animationJson = text.substring(1);

                    // Queued on the main looper, so the window is added in a later main-thread
                    // step, not inside this call.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            addView();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    removeView();
                    return;
                }




                animationView = overlayView.findViewById(R.id.animation_view);
                animationView.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The text phase begins only after the Lottie animation has fully played.
                        setUpText();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // Both null paths above have returned, so image is never null here.
                if (image != null){
                    // Every image asset in the animation gets this same 360 by 360 bitmap, scaled
                    // without filtering.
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
                                // When the content intent is sent, the overlay closes. If send
                                // throws CanceledException, removeView is skipped and the overlay
                                // stays until the text phase ends.
                                if (openNotification && notification.getNotification().contentIntent != null){
                                    notification.getNotification().contentIntent.send();
                                }
                                removeView();
                            } catch (PendingIntent.CanceledException e) {
                                Log.e("animationView", "pi failed");
                                e.printStackTrace();
                            }
                        }
                    });

                    textView = overlayView.findViewById(R.id.textView);
                    textView.setText(notString);
                    // Hidden; the visible text goes through the TextSwitcher.
                    textView.setVisibility(View.GONE);

                    // Malformed JSON throws JSONException, which the outer catch turns into a
                    // teardown.
                    animationView.setAnimation(new JSONObject(animationJson));
                    // Stored as a string. For example, "2" plays twice as fast, and a non-number
                    // throws NumberFormatException, which ends in teardown.
                    float speed = Float.parseFloat(preferences.getString("anim_speed", "1"));
                        animationView.setSpeed(speed);
                    animationView.playAnimation();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            removeView();
        }
    }
    }

    /**
     * Clearing a notification does not stop an overlay that is already playing for it.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {

    }
}
