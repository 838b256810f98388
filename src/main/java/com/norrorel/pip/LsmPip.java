/*
 * Builds picture-in-picture params from the current display size and applies them to an activity
 * on its UI thread, either as auto-enter settings through setAuto or by entering PiP at once
 * through enter. Both actions check supported first, post the work with runOnUiThread and return
 * true as soon as it is posted, so true means only that the request was queued. An exception
 * inside the posted work is logged and not reported to the caller. params is rebuilt on each
 * posted run, so it follows the display metrics at that moment.
 */
package com.norrorel.pip;

import android.os.Build;
import android.util.Log;

// Picture-in-picture helpers for an activity:
//
// - auto:  let the system move the activity into PiP when the user leaves it (API 31 and up).
// - enter: move it into PiP right away.
//
// On devices without PiP support the calls do nothing and return false.
public final class LsmPip {
    private static final String TAG = "LsmPip";

    private LsmPip() {}

    // PiP params for the current screen. The aspect ratio is the long display side over the short
    // one, capped at 2.39:1. Auto-enter and seamless resize are only set from API 31 on.
    private static android.app.PictureInPictureParams params(android.app.Activity activity, boolean auto) {
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        // The shorter side is floored at 1 so the Rational never gets a zero denominator.
        int shortSide = Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels));
        // The check uses long arithmetic so large sizes cannot overflow int. For 2400x1080, 240000
        // is not above 258120, so the ratio stays 2400:1080. For 3000x1000, 300000 is above
        // 239000, so longSide becomes 1000*239/100 = 2390 and the ratio is 2390:1000.
        if (longSide * 100L > shortSide * 239L) longSide = (int) (shortSide * 239L / 100L);
        android.util.Rational ratio = new android.util.Rational(longSide, shortSide);
        android.app.PictureInPictureParams.Builder builder = new android.app.PictureInPictureParams.Builder().setAspectRatio(ratio);
        // setAutoEnterEnabled and setSeamlessResizeEnabled exist only from API 31, so older
        // devices get the aspect ratio alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(auto);
            builder.setSeamlessResizeEnabled(false);
        }
        return builder.build();
    }

    // True if this device and activity can do PiP at all.
    public static boolean supported(android.app.Activity activity) {
        // The SDK check runs before the feature query, so a device below 26 returns false without
        // reaching the PackageManager.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    // Switches auto-enter into PiP on leaving the activity on or off. Needs API 31.
    public static boolean setAuto(final android.app.Activity activity, final boolean on) {
        // Auto-enter is an API 31 flag, so on a supported device below 31 this returns false and
        // posts nothing.
        if (!supported(activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    activity.setPictureInPictureParams(params(activity, on));
                } catch (Throwable t) {
                    Log.w(TAG, "setAuto failed", t);
                }
            }
        });
        return true;
    }

    // Enters PiP right now.
    public static boolean enter(final android.app.Activity activity) {
        if (!supported(activity)) return false;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // enter passes auto as true, so on API 31 and up the activity is also set to
                    // auto-enter PiP the next time the user leaves it.
                    activity.enterPictureInPictureMode(params(activity, true));
                } catch (Throwable t) {
                    Log.w(TAG, "enter failed", t);
                }
            }
        });
        return true;
    }

    // Whether the activity is in PiP at the moment.
    public static boolean inPip(android.app.Activity activity) {
        // A null activity counts as not being in PiP.
        return activity != null && activity.isInPictureInPictureMode();
    }
}
