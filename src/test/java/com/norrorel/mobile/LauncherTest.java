/*
 * Checks that the packaged manifest and resources make the app launchable. The launch intent must
 * resolve to MainActivity and the label must match. Both launcher icons must be adaptive icons
 * whose layers match the named background and foreground bitmaps, compared by their centre pixel.
 */
package com.norrorel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// J1: the launcher finds the app, its name and its icons in the packed resources.
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherShowsNameAndAdaptiveIcons() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        android.content.pm.PackageManager pm = context.getPackageManager();
        android.content.Intent launch = pm.getLaunchIntentForPackage("com.norrorel.mobile");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("Norrorel Mobile", pm.getApplicationLabel(context.getApplicationInfo()).toString());

        int background = center(context.getDrawable(R.mipmap.ic_launcher_background));
        int foreground = center(context.getDrawable(R.mipmap.ic_launcher_foreground));
        // If the two colours were the same, the layer checks below could not tell a swapped
        // background and foreground apart.
        assertTrue(background != foreground);
        for (int id : new int[] {R.mipmap.app_icon, R.mipmap.app_icon_round}) {
            android.graphics.drawable.AdaptiveIconDrawable icon =
                    (android.graphics.drawable.AdaptiveIconDrawable) context.getDrawable(id);
            assertEquals(background, center(icon.getBackground()));
            assertEquals(foreground, center(icon.getForeground()));
        }
    }

    /**
     * Samples the pixel at integer halves, so a 5 by 5 bitmap is read at (2, 2); a layer that is
     * not a BitmapDrawable fails here with a ClassCastException.
     */
    private static int center(android.graphics.drawable.Drawable d) {
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
