/*
 * Copies an APK file into a PackageInstaller session, commits it with a broadcast PendingIntent
 * and tracks the outcome in a shared volatile status string. install registers one process-wide
 * receiver, writes the file, sets the status to pending and commits. The receiver then either
 * opens the system confirmation screen or records ok or a failure. Because install returns once
 * the commit is handed off, callers poll status() to learn the final result.
 */
package com.norrorel.update;

import android.os.Build;
import android.util.Log;

// Installs a downloaded APK through PackageInstaller. The caller checks canInstall first and, when
// installs are not allowed, opens the settings page with openInstallSettings before calling install.
public final class LsmApkInstaller {
    private static final String TAG = "LsmApkInstaller";
    /**
     * The same action string names the PendingIntent broadcast and the receiver filter, so the two
     * must stay equal for any status to arrive.
     */
    private static final String ACTION = "com.norrorel.update.INSTALL_STATUS";

    // The outcome of the last install: "pending" after commit, then "ok" or "fail:<reason>" once the
    // status broadcast comes back.
    private static volatile String s_status = "";
    /**
     * This field is set once by registerReceiver. When it is non-null, later installs reuse the
     * receiver that is already registered.
     */
    private static android.content.BroadcastReceiver s_receiver;

    private LsmApkInstaller() {}

    public static String status() {
        return s_status;
    }

    // Whether the app may start an install right now. Before 26 it is always allowed.
    public static boolean canInstall(android.app.Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        try {
            // Any exception from the query is treated as installs not being allowed.
            return activity.getPackageManager().canRequestPackageInstalls();
        } catch (Throwable ignore) {
            return false;
        }
    }

    // Opens the system page where the user allows this app to install packages. Returns false when
    // there is no such page to open.
    public static boolean openInstallSettings(android.app.Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            android.content.Intent intent = new android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:" + activity.getPackageName()));
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "no settings page", t);
            return false;
        }
    }

    // Hands the downloaded file to PackageInstaller and commits the session. Returns "" once the
    // session is committed, an error text otherwise; the result comes back through the broadcast
    // and shows in status().
    public static String install(android.app.Activity activity, String path) {
        android.content.pm.PackageInstaller.Session session = null;
        try {
            java.io.File apk = new java.io.File(path);
            // A missing path, a directory or an empty file is rejected before any session is
            // created.
            if (!apk.isFile() || apk.length() < 1) return "the downloaded file is missing";
            android.content.Context context = activity.getApplicationContext();
            // The receiver is registered before the commit so the status broadcast is not sent
            // while nothing is listening.
            registerReceiver(context);

            android.content.pm.PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            android.content.pm.PackageInstaller.SessionParams params =
                    new android.content.pm.PackageInstaller.SessionParams(android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            // The declared size matches the byte count written to the session stream below.
            params.setSize(apk.length());
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);

            java.io.InputStream in = new java.io.FileInputStream(apk);
            try {
                java.io.OutputStream out = session.openWrite("base.apk", 0, apk.length());
                try {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    // fsync makes sure the written bytes are persisted before the stream is closed
                    // and the session is committed.
                    session.fsync(out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // setPackage limits the callback broadcast to this app's own package.
            android.content.Intent callback = new android.content.Intent(ACTION).setPackage(context.getPackageName());
            // The request code is the session id, so each session gets its own PendingIntent. On
            // API 31 and up it must be mutable because the system adds the status extras to it.
            android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(context, sessionId, callback,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_MUTABLE
                            : android.app.PendingIntent.FLAG_UPDATE_CURRENT);
            // The status is set before commit, so a quick result broadcast is not overwritten by
            // pending afterwards.
            s_status = "pending";
            session.commit(pi.getIntentSender());
            session.close();
            return "";
        } catch (Throwable t) {
            Log.w(TAG, "install failed", t);
            // abandon discards the staged session, and a failure while abandoning is ignored so
            // the original error is still reported.
            if (session != null) {
                try { session.abandon(); } catch (Throwable ignore) {}
            }
            s_status = "fail:" + t.getMessage();
            // A null exception message becomes the text null here.
            return String.valueOf(t.getMessage());
        }
    }

    // The confirmation screen belongs to the system installer: the intent must resolve to an
    // activity of another package and carry no URI grants or selector.
    private static boolean opensOtherApp(android.content.Context c, android.content.Intent ask) {
        int grants = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        if ((ask.getFlags() & grants) != 0 || ask.getSelector() != null) return false;
        // resolveActivity returns null when no activity handles the intent, and that case is
        // rejected.
        android.content.ComponentName target = ask.resolveActivity(c.getPackageManager());
        return target != null && !c.getPackageName().equals(target.getPackageName());
    }

    /**
     * synchronized stops two concurrent installs from both registering a receiver.
     */
    private static synchronized void registerReceiver(android.content.Context context) {
        if (s_receiver != null) return;
        s_receiver = new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context c, android.content.Intent intent) {
                // A broadcast without a status extra is treated as a failure.
                int status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
                        android.content.pm.PackageInstaller.STATUS_FAILURE);
                if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // The system wants the user to confirm; show its confirmation screen.
                    android.content.Intent ask = intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
                    // When the intent is missing or fails the check, nothing is shown and the
                    // status stays pending.
                    if (ask != null && opensOtherApp(c, ask)) {
                        ask.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        try { c.startActivity(ask); } catch (Throwable t) { s_status = "fail:" + t.getMessage(); }
                    }
                    // A user-action request is not a final result, so it is not logged and the
                    // status is left for the broadcast that follows.
                    return;
                }
                if (status == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
                    s_status = "ok";
                } else {
                    String msg = intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
                    // The text holds the numeric status code and the message, and ends in a
                    // trailing space when there is no message.
                    s_status = "fail:" + status + " " + (msg == null ? "" : msg);
                }
                Log.i(TAG, "install status " + s_status);
            }
        };
        android.content.IntentFilter filter = new android.content.IntentFilter(ACTION);
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering this
        // action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(s_receiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(s_receiver, filter);
        }
    }
}
