/*
 * Tests LsmPip through MainActivity with the picture-in-picture feature turned on or off. The
 * start helper sets the feature, builds the activity and idles the main looper so that posted work
 * has run. Recording subclasses MainActivity to collect each PictureInPictureParams passed to
 * setPictureInPictureParams or enterPictureInPictureMode, so tests can read auto-enter and the
 * aspect ratio.
 */
package com.norrorel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norrorel.pip.LsmPip;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// J2 and J3: auto-enter on leaving, set on create, and PiP on a tap.
@RunWith(RobolectricTestRunner.class)
public class PipTest {
    // Keeps the params that reach the activity, which ShadowActivity does not.
    public static class Recording extends MainActivity {
        final java.util.List<android.app.PictureInPictureParams> params = new java.util.ArrayList<>();

        @Override
        public void setPictureInPictureParams(android.app.PictureInPictureParams p) {
            params.add(p);
            super.setPictureInPictureParams(p);
        }

        @Override
        public boolean enterPictureInPictureMode(android.app.PictureInPictureParams p) {
            params.add(p);
            return super.enterPictureInPictureMode(p);
        }
    }

    /**
     * The feature must be set before the build, because onCreate calls setAuto, which returns
     * false when the feature is off.
     */
    private static <T extends MainActivity> T start(Class<T> type, boolean feature) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, feature);
        T activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void tapEntersPip() {
        MainActivity activity = start(MainActivity.class, true);
        assertFalse(LsmPip.inPip(activity));
        Launch.screen(activity).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(LsmPip.inPip(activity));
    }

    @Test
    public void paramsCarryAutoEnterAndCappedRatio() {
        // Each case is width and height in dp plus the expected ratio numerator: 3000 by 1000 is
        // 3:1 and is capped to 2390:1000, the 2.39:1 limit, while 2400 by 1080 is about 2.22:1 and
        // is kept.
        int[][] cases = {{3000, 1000, 2390}, {2400, 1080, 2400}};
        for (int[] c : cases) {
            RuntimeEnvironment.setQualifiers("w" + c[0] + "dp-h" + c[1] + "dp-land");
            Recording activity = start(Recording.class, true);
            // Only the setAuto call in onCreate has run and nothing was tapped, so exactly one
            // params object is expected.
            assertEquals(1, activity.params.size());
            assertTrue(activity.params.get(0).isAutoEnterEnabled());
            assertEquals(new android.util.Rational(c[2], c[1]), activity.params.get(0).getAspectRatio());
        }
    }

    @Test
    public void noPipFeatureDoesNothing() {
        Recording activity = start(Recording.class, false);
        assertFalse(LsmPip.setAuto(activity, true));
        assertFalse(LsmPip.enter(activity));
        Launch.screen(activity).performClick();
        ShadowLooper.idleMainLooper();
        // Without the feature, neither onCreate, the direct calls nor the tap reached the
        // activity's params methods.
        assertTrue(activity.params.isEmpty());
        assertFalse(LsmPip.inPip(activity));
        // Null activities are answered with false.
        assertFalse(LsmPip.supported(null));
        assertFalse(LsmPip.inPip(null));
    }
}
