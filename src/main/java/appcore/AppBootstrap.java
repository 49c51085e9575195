/*
 * Builds the app-wide component set from a fixed list of implementation classes. It also copies
 * the installed package's version name and code into static fields on StartupActivity.
 * AppComponents.getInstance calls both on first access, creating the components first.
 */
package appcore;

import android.content.pm.PackageManager;

import app.assignments.McaManager;
import app.alberix.BusLinkListener;
import app.mixer.sync.ChannelProvider;
import app.mixer.sync.MuteLinkProvider;
import app.osc.OscPathRegistry;
import app.screen.OrientationController;
import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.launch.StartupActivity;
import connection.ConnectionStateProvider;
import registry.ResponderRegistry;

public class AppBootstrap {

    /**
     * Reads the package info for the app's own package name twice, once for each field. If the
     * package manager cannot find the package, the name becomes "unknown" and the code becomes -1.
     */
    public static void loadVersionInfo() {
        try {
            StartupActivity.versionName = ControlApplication.getAppContext().getPackageManager()
                    .getPackageInfo(ControlApplication.getAppContext().getPackageName(), 0).versionName;
            StartupActivity.versionCode = ControlApplication.getAppContext().getPackageManager()
                    .getPackageInfo(ControlApplication.getAppContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            StartupActivity.versionName = "unknown";
            StartupActivity.versionCode = -1;
        }
    }

    /**
     * Returns the singleton from AppComponents.create. If one already exists, the classes listed
     * here are ignored and only the reentry counter moves.
     */
    public static AppComponents createAppComponents() {

        // Arguments are the backend, presenter registry, cross and local subscriber, followed by
        // event modules. The module order sets the bus lookup order, and a class listed twice
        // would be instantiated twice.
        AppComponents components = AppComponents.create(OscPathRegistry.class,
                ResponderRegistry.class,
                MuteLinkProvider.class,
                ChannelProvider.class,
                McaManager.class,
                BusLinkListener.class,
                ConnectionStateProvider.class,
                OrientationController.class);

        return components;
    }
}
