package com.norrorel.mobile;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start, not a test of the suite: plays the launcher on a Robolectric phone.
// mvn -q test -Dtest=Launch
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
    }

    // The activity's one view, made in code.
    static android.widget.TextView screen(android.app.Activity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (android.widget.TextView) content.getChildAt(0);
    }
}
