package com.norrorel.mobile;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start, not a test of the suite: plays the launcher on a Robolectric phone.
// mvn -q test -Dtest=Launch [-Dapk=FILE [-Dallow=false]]
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        android.content.pm.PackageManager pm = context.getPackageManager();
        // A phone with picture-in-picture.
        shadowOf(pm).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        android.content.Intent launch = pm.getLaunchIntentForPackage("com.norrorel.mobile");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("app: " + pm.getApplicationLabel(context.getApplicationInfo()));
        System.out.println("screen: " + screen(activity).getText());
        // The user taps the screen; LsmPip posts its work to the UI thread.
        screen(activity).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("in picture-in-picture after the tap: " + com.norrorel.pip.LsmPip.inPip(activity));

        String apk = System.getProperty("apk");
        if (apk == null) return;
        // The user opens the APK with the app; the phone allows it to install unless -Dallow=false.
        shadowOf(pm).setCanRequestPackageInstalls(!"false".equals(System.getProperty("allow")));
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                open(context, new java.io.File(apk));
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        android.content.Intent started = app.getNextStartedActivity();
        System.out.println("started: " + (started == null ? "nothing" : started.getAction() + " " + started.getDataString()));
        System.out.println("screen: " + screen(controller.get()).getText());
        java.util.List<android.content.pm.PackageInstaller.SessionInfo> sessions =
                pm.getPackageInstaller().getAllSessions();
        if (sessions.isEmpty()) return;
        int id = sessions.get(0).getSessionId();
        // The system installer asks the user to confirm in its own screen, then installs.
        answer(context, id, android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION,
                new android.content.Intent().setClassName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"));
        System.out.println("confirmation: " + app.getNextStartedActivity());
        answer(context, id, android.content.pm.PackageInstaller.STATUS_SUCCESS, null);
        controller.pause().resume();
        System.out.println("screen: " + screen(controller.get()).getText());
    }

    // The user opens the APK with the app: MainActivity starts with the file's URI.
    static org.robolectric.android.controller.ActivityController<MainActivity> open(android.content.Context context, java.io.File apk) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.fromFile(apk)).setClass(context, MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    // Plays the system installer: sends the session's committed PendingIntent with the status
    // extras filled in, and the confirmation intent for STATUS_PENDING_USER_ACTION.
    static void answer(android.content.Context context, int sessionId, int status, android.content.Intent ask) throws Exception {
        android.content.Intent fillIn = new android.content.Intent()
                .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, status)
                .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE, "bad apk")
                .putExtra(android.content.Intent.EXTRA_INTENT, ask);
        android.app.PendingIntent.getBroadcast(context, sessionId,
                new android.content.Intent("com.norrorel.update.INSTALL_STATUS").setPackage(context.getPackageName()),
                android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_MUTABLE).send(context, 0, fillIn);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    // The activity's one view, made in code.
    static android.widget.TextView screen(android.app.Activity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (android.widget.TextView) content.getChildAt(0);
    }
}
