/*
 * Robolectric base for app tests: it launches MainActivity from the launcher intent and calls the
 * page bridge the same way the page would. call looks up the JavaScript interface named "android"
 * on the activity's WebView and invokes callAndroid directly, then runs the main looper so posted
 * work finishes. The static helpers change the shadow package manager and application before
 * launch: meta-data settings, granted permissions and installed packages. That way UIUtil and
 * UsesPermission see them, and after each test the activity is torn down.
 */
package cn.talrolor.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cn.talrolor.core.activity.MainActivity;
import cn.talrolor.core.web.AndroidInterface;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches MainActivity as the launcher does and plays the page's calls to the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.talrolor.core");
    }

    protected MainActivity launch(Intent intent) {
        // setup runs create, start, resume and the first layout, so the WebView and its bridge
        // exist afterwards.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected MainActivity launch() {
        return launch(launcherIntent());
    }

    /** The page's call of android.callAndroid(msg) */
    protected void call(String msg) {
        ((AndroidInterface) shadowOf(activity.webView).getJavascriptInterface("android")).callAndroid(msg);
        // Without this, callbacks posted to the main Handler, such as toasts and download results,
        // would not have run by the time call returns.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String lastUrl() {
        // The last URL passed to loadUrl on the shadowed WebView.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    protected static void setting(String name, String value) {
        // UIUtil.setting rereads meta-data on every call, so a change here applies at once, even
        // after launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("cn.talrolor.core").applicationInfo.metaData.putString(name, value);
    }

    protected static void grant(String... permissions) {
        // Granted permissions make UsesPermission call onTrue straight from its constructor, with
        // no request dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Another app on the device */
    protected static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Makes UIUtil.isInstallPackage return true for this package name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @After
    public void close() {
        // Skipped for tests that never launched; otherwise the activity goes through pause, stop
        // and destroy.
        if (controller != null)
            controller.pause().stop().destroy();
    }
}
