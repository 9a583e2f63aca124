/*
 * Static helpers for pixel sizes. dpToPx scales by the system display density and rounds to the
 * nearest pixel, so 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28 px.
 */
package com.welledor.notificationanimations;

import android.content.Context;
import android.content.res.Resources;

public class Utils {

    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
