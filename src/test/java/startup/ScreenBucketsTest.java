/*
 * Checks how RuntimeConfig stores size buckets in one run and reads them back in a later one.
 * Screen sizes are fed in for portrait and landscape, three BucketContainers are registered, and
 * saveLayouts writes their buckets to a preferences file. Loading empty metrics then stands for a
 * later run with nothing measured, where a newly registered container reads 0 until loadLayouts
 * restores the stored buckets. Registration comes before saving and before loading, because both
 * act on the registered layouts.
 */
package startup;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import appcore.RuntimeConfig;
import layout.BucketContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The size buckets the first run stores and a later run reads back: each layout's bucket follows
 * the measured size of its orientation (411 x 731 dp in portrait, 731 x 411 dp in landscape), and a
 * later run, whose layouts have nothing measured yet, gets the stored buckets back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h731dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenBucketsTest {

    @Test
    public void bucketsFollowTheMeasuredSizeAndComeBackOnALaterRun() {
        Application app = RuntimeEnvironment.getApplication();
        WindowManager windowManager = app.getSystemService(WindowManager.class);
        SharedPreferences prefs = app.getSharedPreferences("buckets", Context.MODE_PRIVATE);
        // The first call gives no pixel sizes (-1, -1); the second gives 1462 x 822 px, which at
        // xhdpi's factor of 2 is 731 x 411 dp, the landscape size.
        RuntimeConfig.updateScreenSize(app.getResources(), windowManager, -1, -1, true);
        RuntimeConfig.updateScreenSize(app.getResources(), windowManager, 1462, 822, false);

        // the app's fader-cap and icon-set tables (FaderChannelView, CheckableBinding)
        BucketContainer portraitCaps = new BucketContainer(true, true, 1, new int[] { 0, 320, 380, 550, 720 });
        BucketContainer landscapeCaps = new BucketContainer(false, true, 3, new int[] { 0, 510, 580, 720, 850, 1100 });
        BucketContainer portraitIcons = new BucketContainer(true, true, 2, new int[][] { { 0, 0 }, { 319, 454 }, { 419, 639 } });
        RuntimeConfig.registerLayout("portraitCaps", portraitCaps);
        RuntimeConfig.registerLayout("landscapeCaps", landscapeCaps);
        RuntimeConfig.registerLayout("portraitIcons", portraitIcons);
        RuntimeConfig.saveLayouts(prefs);
        // In the table {0, 320, 380, 550, 720}, 411 lies between 380 and 550, at index 2, and 731
        // lies past 720, at index 4.
        assertEquals(2, portraitCaps.getBucket(true));
        assertEquals(4, portraitCaps.getBucket(false));
        // In {0, 510, 580, 720, 850, 1100}, 731 lies between 720 and 850, at index 3, and 411 lies
        // below 510, at index 0.
        assertEquals(3, landscapeCaps.getBucket(true));
        assertEquals(0, landscapeCaps.getBucket(false));
        assertEquals("411 x 731 meets 319 x 454, not 419 x 639", 1, portraitIcons.getLinearBucket());

        // later run: nothing measured yet, the stored buckets are read back
        RuntimeConfig.loadMetrics(app.getSharedPreferences("nothing measured", Context.MODE_PRIVATE));
        BucketContainer later = new BucketContainer(true, true, 1, new int[] { 0, 320, 380, 550, 720 });
        RuntimeConfig.registerLayout("portraitCaps", later);
        // Registered after empty metrics were loaded and before any stored buckets, so it holds
        // bucket 0.
        assertEquals(0, later.getBucket(true));
        RuntimeConfig.loadLayouts(prefs);
        // loadLayouts gives the registered container both stored buckets back, 2 and 4, as saved
        // in the first run.
        assertEquals(2, later.getBucket(true));
        assertEquals(4, later.getBucket(false));
    }
}
