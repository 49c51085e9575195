package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app in Robolectric, the host it runs in here, the way a device does: the launcher entry of
 * the manifest, then every activity the app starts, until the time given has passed. Not part of the
 * default test run; the README gives the command. Options (system properties):
 * launch.orientation=port|land, launch.seconds=N, launch.ip=a.b.c.d (demo mode off, console at that
 * address, as the connection settings would store it), launch.again=true (a second start after the
 * first), launch.png=path (screenshot of the last screen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private static final String PORTRAIT = "w411dp-h731dp-port-xhdpi";
    private static final String LANDSCAPE = "w731dp-h411dp-land-xhdpi";

    private final Map<Activity, ActivityController<? extends Activity>> running = new HashMap<>();
    private boolean landscape;

    @Test
    public void launch() throws Exception {
        boolean wantLandscape = "land".equals(System.getProperty("launch.orientation", "port"));
        long seconds = Long.parseLong(System.getProperty("launch.seconds", "5"));
        Context context = RuntimeEnvironment.getApplication();
        String ip = System.getProperty("launch.ip");
        if (ip != null) {
            // Written where the connection settings store them.
            context.getSharedPreferences("mgeu_android_control_app_phone_xair_global_preferences", Context.MODE_PRIVATE)
                    .edit().putBoolean("demo_mode", false).putString("connection_console_ip", ip).commit();
        }
        turn(wantLandscape);
        Activity top = run(start(launcherIntent(context)), wantLandscape, seconds);
        if (Boolean.getBoolean("launch.again")) {
            for (ActivityController<? extends Activity> c : running.values()) {
                c.pause().stop().destroy();
            }
            running.clear();
            System.out.println("== second start");
            top = run(start(launcherIntent(context)), wantLandscape, seconds);
        }
        report(top, System.getProperty("launch.png", "target/screen.png"));
    }

    private static Intent launcherIntent(Context context) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        return main.setClassName(context, info.activityInfo.name);
    }

    /** Runs the activities the app starts, and the main looper, for the given time; returns the top one. */
    private Activity run(Activity top, boolean wantLandscape, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            top = follow(top, wantLandscape);
        }
        return top;
    }

    /** Does what the system and the person holding the device would do for the top activity. */
    private Activity follow(Activity top, boolean wantLandscape) throws Exception {
        ShadowActivity shadow = shadowOf(top);
        int requested = top.getRequestedOrientation();
        if (requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && landscape) {
            rotate(top, false);
        } else if (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !landscape) {
            rotate(top, true);
        } else if (requested == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && top.getClass().getSimpleName().contains("Plumb")) {
            // The measuring waits for the device to be turned.
            rotate(top, !landscape);
        }
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        if (forResult != null) {
            System.out.println("== start " + forResult.intent.getComponent().getShortClassName());
            Activity child = start(forResult.intent);
            parents.put(child, top);
            return child;
        }
        if (top.isFinishing()) {
            Activity parent = parentOf(top);
            int code = shadowOf(top).getResultCode();
            Intent data = shadowOf(top).getResultIntent();
            close(top);
            if (parent != null) {
                if (landscape != wantLandscape) {
                    rotate(parent, wantLandscape);
                }
                shadowOf(parent).receiveResult(new Intent(top, top.getClass()), code, data);
                running.get(parent).resume();
                return parent;
            }
        }
        Intent next = shadowOf(top).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("== start " + next.getComponent().getShortClassName());
            if (landscape != wantLandscape) {
                turn(wantLandscape);
            }
            Activity started = start(next);
            if (top.isFinishing()) {
                close(top);
            }
            return started;
        }
        return top;
    }

    private final Map<Activity, Activity> parents = new HashMap<>();

    private Activity parentOf(Activity child) {
        return parents.remove(child);
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        running.put(controller.get(), controller);
        return controller.get();
    }

    private void close(Activity activity) {
        ActivityController<? extends Activity> controller = running.remove(activity);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void turn(boolean toLandscape) {
        RuntimeEnvironment.setQualifiers(toLandscape ? LANDSCAPE : PORTRAIT);
        landscape = toLandscape;
    }

    private void rotate(Activity activity, boolean toLandscape) {
        turn(toLandscape);
        System.out.println("== device turned to " + (toLandscape ? "landscape" : "portrait"));
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = toLandscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        running.get(activity).configurationChange(config);
    }

    private static void report(Activity top, String png) throws Exception {
        View decor = top.getWindow().getDecorView();
        System.out.println("== screen: " + top.getClass().getName());
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
