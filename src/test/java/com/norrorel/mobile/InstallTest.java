/*
 * Drives MainActivity through the install flow on Robolectric. Each test opens the activity with a
 * temporary or missing APK file URI and sets whether the package manager allows installs. It then
 * checks the settings intent that was started, the sessions the package installer holds, the bytes
 * written and the text on screen. Installer answers are replayed with Launch.answer, which fires
 * the session's status broadcast, so status() changes only after that call. The @Before step
 * resets the installer's static fields because they outlive each test's application.
 */
package com.norrorel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norrorel.update.LsmApkInstaller;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// J4 and J5: the settings page when installs are not allowed, else a committed session whose
// status the installer's answer sets and the screen shows.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallTest.Recording.class)
public class InstallTest {
    // Robolectric's session drops what is written; this one keeps it to check the bytes.
    @Implements(android.content.pm.PackageInstaller.Session.class)
    public static class Recording extends org.robolectric.shadows.ShadowPackageInstaller.ShadowSession {
        /**
         * Static so the test can read it after the activity has finished writing; each openWrite
         * call replaces it, so it holds only the latest session's bytes.
         */
        static java.io.ByteArrayOutputStream written;

        @Implementation
        protected java.io.OutputStream openWrite(String name, long offset, long length) {
            return written = new java.io.ByteArrayOutputStream();
        }
    }

    private final android.content.Context context = RuntimeEnvironment.getApplication();
    private final android.content.pm.PackageManager pm = context.getPackageManager();
    private final org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    // The installer keeps its receiver for the process, but each test has a new application.
    @Before
    public void forgetReceiver() throws Exception {
        // Sets s_status back to "" and s_receiver to null, so an outcome or receiver left by an
        // earlier test cannot leak into the next one's assertions.
        for (String name : new String[] {"s_receiver", "s_status"}) {
            java.lang.reflect.Field f = LsmApkInstaller.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("s_status") ? "" : null);
        }
    }

    private ActivityController<MainActivity> open(java.io.File apk, boolean allowed) {
        // Must be set before the activity is built, because onCreate reads canInstall to choose
        // between opening the settings page and leaving the install to onResume.
        shadowOf(pm).setCanRequestPackageInstalls(allowed);
        return Launch.open(context, apk);
    }

    /**
     * The file holds size zero bytes; a size of 0 gives the empty file that
     * missingOrEmptyFileMakesNoSession expects to be refused.
     */
    private java.io.File apk(int size) throws Exception {
        java.io.File f = java.io.File.createTempFile("update", ".apk");
        java.nio.file.Files.write(f.toPath(), new byte[size]);
        return f;
    }

    private java.util.List<android.content.pm.PackageInstaller.SessionInfo> sessions() {
        return pm.getPackageInstaller().getAllSessions();
    }

    @Test
    public void notAllowedOpensSettingsThenInstallsOnReturn() throws Exception {
        ActivityController<MainActivity> controller = open(apk(10), false);
        android.content.Intent started = app.getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals("package:com.norrorel.mobile", started.getDataString());
        assertTrue(sessions().isEmpty());
        // The user allows installs and comes back.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // The second onResume sees canInstall true while the path is still held, so it hands the
        // APK on and exactly one session is made.
        controller.pause().resume();
        assertEquals(1, sessions().size());
    }

    @Test
    public void allowedCommitsSessionAndShowsOk() throws Exception {
        ActivityController<MainActivity> controller = open(apk(3000), true);
        // install returned "" and the status was pending before the looper idled.
        assertEquals("pending", Launch.screen(controller.get()).getText().toString());
        assertEquals(1, sessions().size());
        // The file was 3000 bytes, so the whole APK went into the session through the recording
        // shadow.
        assertEquals(3000, Recording.written.size());
        Launch.answer(context, sessions().get(0).getSessionId(), android.content.pm.PackageInstaller.STATUS_SUCCESS, null);
        // The status changes only when the answer broadcast arrives, not at commit, which is why
        // the screen read "pending" above.
        assertEquals("ok", LsmApkInstaller.status());
        // The new onResume finds result empty and shows the updated status().
        controller.pause().resume();
        assertEquals("ok", Launch.screen(controller.get()).getText().toString());
    }

    @Test
    public void receiverOutcomes() throws Exception {
        open(apk(10), true);
        int id = sessions().get(0).getSessionId();
        Launch.answer(context, id, android.content.pm.PackageInstaller.STATUS_FAILURE_INVALID, null);
        // STATUS_FAILURE_INVALID is 4, and "bad apk" is the message Launch.answer always puts in
        // the fill-in intent.
        assertEquals("fail:4 bad apk", LsmApkInstaller.status());

        // Pending user action: the system's confirmation screen starts, the status stays.
        android.content.Intent other = new android.content.Intent().setClassName("com.android.packageinstaller", "Confirm");
        Launch.answer(context, id, android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION, other);
        assertEquals("com.android.packageinstaller", app.getNextStartedActivity().getComponent().getPackageName());
        assertEquals("fail:4 bad apk", LsmApkInstaller.status());
        // One that resolves to this app is not started.
        android.content.Intent own = new android.content.Intent(context, MainActivity.class);
        Launch.answer(context, id, android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION, own);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void missingOrEmptyFileMakesNoSession() throws Exception {
        // A path with no file behind it and a zero-byte file both end with the same message and no
        // session.
        for (java.io.File f : new java.io.File[] {new java.io.File("/nonexistent/update.apk"), apk(0)}) {
            ActivityController<MainActivity> controller = open(f, true);
            assertEquals("the downloaded file is missing", Launch.screen(controller.get()).getText().toString());
            assertTrue(sessions().isEmpty());
        }
    }
}
