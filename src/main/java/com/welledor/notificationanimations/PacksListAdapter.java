/*
 * Drives a RecyclerView of animation packs held as six parallel lists indexed by position, giving
 * each card a staggered slide-in and circular reveal the first time it is bound. A tap either
 * selects the pack, saving its id to the "positions" preferences, or, when the pro purchase is
 * missing and the pack isn't silver, shows the pro dialog and previews the pack instead. Either
 * way the pack's text lives in a per-id cache file in the app's files directory, and a missing
 * file is fetched by an AsyncTask whose onPostExecute validates, prefixes and writes it. The
 * cached file is then copied to one of two fixed files and a broadcast is sent: playNotAnim1 for
 * the selection, playNotAnim2 for the preview.
 */
package com.welledor.notificationanimations;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.gjiazhe.scrollparallaximageview.ScrollParallaxImageView;
import com.gjiazhe.scrollparallaximageview.parallaxstyle.VerticalMovingStyle;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import org.json.JSONObject;

public class PacksListAdapter extends RecyclerView.Adapter<PacksListAdapter.PackViewHolder> {

    /**
     * The six lists are read by the same position, so they must stay equally long and in the same
     * order; getItemCount counts only packNames.
     */
    List<String> packNames;
    List<String> packIds;
    List<String> packTypes;
    List<String> contentPrefixes;
    List<String> thumbNames;
    List<String> packColors;
    private final Context context;
    /**
     * Cards at positions below this get the enter animation; the constructor overwrites this start
     * value.
     */
    int maxVisibleCards = 6;
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Position whose check mark is shown, -1 when none; binds set it from the saved id and taps
     * move it.
     */
    int selectedPosition = -1;
    /**
     * Holder whose spinner setAnim and setTempAnim hide; only one is tracked, and each tap that
     * starts a download replaces it.
     */
    PackViewHolder animatingHolder;
    /**
     * Written on every tap and copied by the AsyncTasks when they are constructed.
     */
    String clickedPackId = "";
    String clickedPackPrefix = "";
    /**
     * Saved selection, re-read from preferences on every bind; setAnim compares it with the
     * finished download's id.
     */
    String selectedPackId;
    String tempPackId;
    float cardRadius;

    public PacksListAdapter(MainActivity context, List<String> packNames, List<String> packIds, List<String> packTypes, List<String> contentPrefixes, List<String> thumbNames, List<String> packColors) {
        this.context = context;
        this.packNames = packNames;
        this.packIds = packIds;
        this.packTypes = packTypes;
        this.contentPrefixes = contentPrefixes;
        this.thumbNames = thumbNames;
        this.packColors = packColors;
        this.cardRadius = Utils.dpToPx(14);
        int minusDiff = 60;
        // Integer division: with a screen height of 1920 and dpToPx(100) returning 300, (1920 -
        // 60) / 300 gives 6 animated cards. The 60 is subtracted straight from the pixel height.
        maxVisibleCards = (Utils.getScreenHeight(context) - minusDiff) / Utils.dpToPx(100);
        Log.e("adapter", "cards : " + maxVisibleCards);
    }

    @Override
    public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pack_list_item, parent, false);
        return new PackViewHolder(itemView);
    }

    /**
     * Cards at maxVisibleCards and beyond only get their corner radius set, with no animation.
     * Lower positions animate only when above lastAnimatedPosition, so scrolling back or a rebind
     * from notifyItemChanged doesn't replay the entrance.
     */
    private void runEnterAnimation(final View view, final LinearLayout itemBackground, final CardView itemCard, final int position) {

        if (position >= maxVisibleCards) {
            itemCard.setRadius(cardRadius);
        } else if (position > lastAnimatedPosition) {

            lastAnimatedPosition = position;
            // Starts one screen width to the right and slides back; the delay grows 70 ms per
            // position, so position 3 waits 210 ms.
            view.setTranslationX(Utils.getScreenWidth(context));
            view.animate().translationX(0).setInterpolator(new DecelerateInterpolator(3.f)).setDuration(1000).setStartDelay(position * 70).start();

            // Posted so the reveal measures the background after layout, when its size and edges
            // are known.
            itemBackground.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int cx = itemBackground.getRight();
                        int cy = itemBackground.getBottom();
                        // The center is half of right and bottom. The radius is the diagonal of
                        // the size divided by 1.5, e.g. 900 by 300 gives hypot(600, 200), about
                        // 632.
                        int finalRadius = (int) Math.hypot(itemBackground.getWidth() / 1.5, itemBackground.getHeight() / 1.5);
                        Animator anim = ViewAnimationUtils.createCircularReveal(itemBackground, cx / 2, cy / 2, 0, finalRadius);
                        anim.setInterpolator(new DecelerateInterpolator());
                        // Same delay and duration as the slide, so the reveal and the slide run
                        // together.
                        anim.setStartDelay(position * 70);
                        anim.setDuration(1000);

                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // After the reveal, animates the card's radius property from its
                                // current value to cardRadius with an overshoot.
                                ObjectAnimator smallBouncer= ObjectAnimator.ofFloat(itemCard, "radius", cardRadius);
                                smallBouncer.setInterpolator(new OvershootInterpolator());
                                smallBouncer.setDuration(500);
                                smallBouncer.start();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                        itemBackground.setVisibility(View.VISIBLE);
                        anim.start();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final PackViewHolder holder, final int position) {

        // Called on every bind; runEnterAnimation itself decides whether anything animates.
        runEnterAnimation(holder.itemView, holder.itemBackground, holder.itemCard, position);

        final SharedPreferences prefs = context.getSharedPreferences("positions", Context.MODE_PRIVATE);
        // Re-read on each bind so the check mark follows the stored id; if nothing is saved, the
        // text "null" is compared with pack ids instead.
        selectedPackId = prefs.getString("axnydts", "null");

        final String packType = packTypes.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ids are read by the position captured when this card was bound.
                clickedPackId = packIds.get(position);
                clickedPackPrefix = contentPrefixes.get(position);


                // Selection is allowed with the pro purchase or for silver packs; everything else
                // takes the preview path.
                if (((MainActivity) context).billingProcessor.isPurchased("com.notificationanimations.pro") || packType.equalsIgnoreCase("silver")) {
                    // Rebinding the old position hides its check mark, since its id no longer
                    // matches the saved one.
                    if (selectedPosition != -1) {
                        notifyItemChanged(selectedPosition);
                    }
                    selectedPosition = position;

                    SharedPreferences.Editor editor = prefs.edit();
                    selectedPackId = clickedPackId;
                    editor.putString("axnydts", selectedPackId);
                    // commit writes synchronously, so the id is stored before the copy and
                    // broadcast below.
                    editor.commit();

                    // Looks the holder up again through the activity's RecyclerView by position.
                    PackViewHolder selectedHolder = (PackViewHolder) ((MainActivity) context).mHomeListRV.findViewHolderForAdapterPosition(position);
                    selectedHolder.selectedImage.setVisibility(View.VISIBLE);

                    holder.loadingCircle.setVisibility(View.GONE);

                    // Each pack's prefixed text is cached under its id plus .txt; a cache hit
                    // plays at once, without a download.
                    File file = new File(context.getFilesDir(), selectedPackId + ".txt");
                    if (!file.exists()) {
                        holder.loadingCircle.setVisibility(View.VISIBLE);
                        animatingHolder = holder;
                        // The task copies clickedPackId and clickedPackPrefix as it is constructed
                        // here.
                        new AnimOperation().execute();
                    } else {
                        holder.loadingCircle.setVisibility(View.GONE);
                        copyFile(file);
                        sendNotification();
                    }
                } else {
                    ((MainActivity) context).showProDialog();
                    // Without pro, the pack is only previewed: the same cache is used, but the
                    // text goes to the preview file and broadcast, and the saved selection stays
                    // as it was.
                    tempPackId = clickedPackId;
                    File file = new File(context.getFilesDir(), tempPackId + ".txt");
                    if (!file.exists()) {
                        holder.loadingCircle.setVisibility(View.VISIBLE);
                        animatingHolder = holder;
                        new TempAnimOperation().execute();
                    } else {
                        holder.loadingCircle.setVisibility(View.GONE);
                        copyTempFile(file);
                        sendTempNotification();
                    }
                }

            }
        });

        // Sets selectedPosition as a side effect, so after a fresh bind a tap knows which row to
        // clear.
        if (selectedPackId.equalsIgnoreCase(packIds.get(position))) {
            selectedPosition = position;
            holder.selectedImage.setVisibility(View.VISIBLE);
        } else {
            holder.selectedImage.setVisibility(View.GONE);
        }

        holder.nameText.setText(packNames.get(position));

        try {
            // Color strings that Color.parseColor rejects are logged, and the background is left
            // as it was.
            holder.itemBackground.setBackgroundColor(Color.parseColor(packColors.get(position)));
        } catch (Exception e) {
            Log.e("listadapter", "problem color: " + packColors.get(position));
            e.printStackTrace();
        }

        // Picasso shows gradient_bg while loading and again if the thumbnail fails.
        Picasso.with(context).load(buildThumbUrl(thumbNames.get(position)))
                .placeholder(R.drawable.gradient_bg)
                .error(R.drawable.gradient_bg)
                .into(holder.thumbImage);
        holder.thumbImage.setParallaxStyles(new VerticalMovingStyle());

        // Gold and silver packs show their badge and the coin animation. Other types hide both,
        // which matters because holders are reused.
        if (packType.equalsIgnoreCase("gold")) {
            holder.typeImage.setVisibility(View.VISIBLE);
            Picasso.with(context).load(R.drawable.ic_pack_gold).into(holder.typeImage);
            holder.coinAnimation.setVisibility(View.VISIBLE);
        } else if (packType.equalsIgnoreCase("silver")) {
            holder.typeImage.setVisibility(View.VISIBLE);
            Picasso.with(context).load(R.drawable.ic_pack_silver).into(holder.typeImage);
            holder.coinAnimation.setVisibility(View.VISIBLE);
        } else {
            holder.coinAnimation.setVisibility(View.GONE);
            holder.typeImage.setVisibility(View.GONE);
        }

    }

    /**
     * Broadcast with no extras; callers send it right after copyFile has rewritten the current
     * file.
     */
    private void sendNotification() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("playNotAnim1");
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Preview counterpart, sent right after copyTempFile.
     */
    private void sendTempNotification() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("playNotAnim2");
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the UI thread from AnimOperation.onPostExecute. The spinner is hidden first, and any
     * failure there is ignored. The text must parse as a JSON object; otherwise the exception is
     * caught, nothing is written and an error toast shows.
     */
    private void setAnim(String anim, String packId, String packPrefix) {
        try {
            animatingHolder.loadingCircle.setVisibility(View.GONE);
        } catch (Exception e) {

        }
        try {
            new JSONObject(anim);
            // The prefix is added after validation, so only the raw download has to be JSON; the
            // cache holds prefix plus JSON.
            anim = packPrefix + anim;
            File file = new File(context.getFilesDir(), packId + ".txt");

            if (!file.exists())
                file.createNewFile();
            // openFileOutput with MODE_PRIVATE opens the same files-directory path by name and
            // truncates it, so a rewrite replaces the old text.
            FileOutputStream fos = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
            fos.write(anim.getBytes());
            fos.flush();
            fos.close();

            // Another pack chosen during the download stays the current one.
            if (packId.equals(selectedPackId)) {
                copyFile(file);
                sendNotification();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Preview twin of setAnim. It always copies and broadcasts, because a preview has no saved
     * selection to check against.
     */
    private void setTempAnim(String anim, String packId, String packPrefix) {

        try {
            animatingHolder.loadingCircle.setVisibility(View.GONE);
        } catch (Exception e) {

        }
        try {
            new JSONObject(anim);
            anim = packPrefix + anim;
            File file = new File(context.getFilesDir(), packId + ".txt");

            if (!file.exists())
                file.createNewFile();
            FileOutputStream fos = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
            fos.write(anim.getBytes());
            fos.flush();
            fos.close();

            copyTempFile(file);
            sendTempNotification();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * E.g. a thumb name of waves gives the content_server string followed by
     * animations/thumbs/waves.png.
     */
    String buildThumbUrl(String thumbName) {
        return context.getString(R.string.content_server) + "animations/thumbs/" + thumbName + ".png";
    }

    @Override
    public int getItemCount() {
        return packNames.size();
    }

    /**
     * Looks each child up once per inflated view, so later binds reuse the references.
     */
    public class PackViewHolder extends RecyclerView.ViewHolder {

        CardView itemCard;
        TextView nameText;
        ImageView typeImage, selectedImage;
        ScrollParallaxImageView thumbImage;
        FrameLayout cardContent;
        LinearLayout itemBackground;
        LottieAnimationView coinAnimation;
        ProgressBar loadingCircle;

        public PackViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.pack_name);
            thumbImage = view.findViewById(R.id.pack_thumb_image);
            typeImage = view.findViewById(R.id.pack_type_image);
            selectedImage = view.findViewById(R.id.selectedImg);
            itemBackground = view.findViewById(R.id.item_bg);
            itemCard = view.findViewById(R.id.item_card);
            cardContent = view.findViewById(R.id.card_content);
            coinAnimation = view.findViewById(R.id.anim_coin);
            loadingCircle = view.findViewById(R.id.loadingCircle);
        }
    }

    /**
     * Overwrites the fixed current file cdaffev.txt with the whole source in one channel transfer
     * and returns false on any IOException; the callers ignore the result.
     */
    public Boolean copyFile(File sourcefile) {
        try {
            FileChannel src = null;
            FileChannel dst = null;

            // Deleted and recreated first, so a shorter source never leaves old bytes behind.
            File destinationFile = new File(context.getFilesDir(), "cdaffev.txt");
            if (destinationFile.exists())
                destinationFile.delete();
            destinationFile.createNewFile();

            try {
                src = new FileInputStream(sourcefile).getChannel();
                dst = new FileOutputStream(destinationFile).getChannel();
                dst.transferFrom(src, 0, src.size());
            } finally {
                if (src != null)
                    src.close();
                if (dst != null)
                    dst.close();
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same copy into the preview file cdaffeb.txt, which copyFile never touches, so a preview
     * never replaces the selection's copy.
     */
    public Boolean copyTempFile(File sourcefile) {
        try {
            FileChannel src = null;
            FileChannel dst = null;

            File destinationFile = new File(context.getFilesDir(), "cdaffeb.txt");
            if (destinationFile.exists())
                destinationFile.delete();
            destinationFile.createNewFile();

            try {
                src = new FileInputStream(sourcefile).getChannel();
                dst = new FileOutputStream(destinationFile).getChannel();
                dst.transferFrom(src, 0, src.size());
            } finally {
                if (src != null)
                    src.close();
                if (dst != null)
                    dst.close();
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches the preview text on a worker thread and hands it to setTempAnim on the UI thread.
     */
    private class TempAnimOperation extends AsyncTask<Void, Void, String> {
        // Taken when the task starts, so that a tap on another pack meanwhile doesn't change them.
        final String packId = clickedPackId;
        final String packPrefix = clickedPackPrefix;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns whatever JsonData.getAnimData gives for the id captured at construction.
            return new JsonData(context).getAnimData(packId);
        }

        @Override
        protected void onPostExecute(String anim) {
            // Trimmed before JSON parsing and before the prefix is prepended.
            anim = anim.trim();
            setTempAnim(anim, packId, packPrefix);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Selection counterpart of TempAnimOperation; it ends in setAnim, which plays the result only
     * if the pack is still selected.
     */
    private class AnimOperation extends AsyncTask<Void, Void, String> {
        // Taken when the task starts, so that a tap on another pack meanwhile doesn't change them.
        final String packId = clickedPackId;
        final String packPrefix = clickedPackPrefix;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            return new JsonData(context).getAnimData(packId);
        }

        @Override
        protected void onPostExecute(String anim) {
            anim = anim.trim();
            setAnim(anim, packId, packPrefix);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Captures the count first, because getItemCount reads packNames and would return 0 after
     * clearing. The lists are the caller's own objects, so the caller's lists are emptied too.
     */
    public void clearAdapter() {
        final int size = getItemCount();
        packNames.clear();
        packIds.clear();
        packTypes.clear();
        contentPrefixes.clear();
        thumbNames.clear();
        packColors.clear();
        notifyItemRangeRemoved(0, size);
    }

}
