/*
 * Gives app-wide access to the application context and to settings kept as manifest meta-data,
 * which select the page URL, the map key, the WeChat app IDs and the app kind. The rest are single
 * device checks: secondary screen, location providers and installed packages, plus saving a bitmap
 * to the gallery and opening a mini program through WeChatUtil. Every setting is read afresh from
 * the package manager on each call, so changes to meta-data show up immediately.
 */
package cn.talrolor.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.provider.MediaStore;

import cn.talrolor.core.activity.MyApplication;

public class UIUtil {

    /**
     * Returns null before MyApplication.onCreate.
     */
    public static Context getContext() {
        return MyApplication.getInstance();
    }

    /**
     * AndroidManifest.xml中application的meta-data设置
     */
    static String setting(String name) {
        try {
            // A missing key returns null; a missing meta-data bundle throws NullPointerException,
            // and a missing package is rethrown unchecked.
            return getContext().getPackageManager()
                    .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * H5页面地址
     */
    public static String url() {
        return setting("h5_url");
    }

    public static String aMapAppKey() {
        return setting("amap_key");
    }

    private static boolean isKind(String kind) {
        // Calling equals on the literal means a missing app_kind gives false rather than throwing.
        return kind.equals(setting("app_kind"));
    }

    public static boolean isCtyw() {
        return isKind("ctyw");
    }

    public static boolean isDriver() {
        return isKind("driver");
    }

    public static boolean isBjw() {
        return isKind("bjw");
    }

    public static boolean isAilayou() {
        return isKind("ailayou");
    }

    public static boolean isCashier() {
        return isKind("cashier");
    }

    /**
     * 是否接有副屏
     */
    public static boolean isHaveMiniScreen() {
        DisplayManager displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        // Only displays in the presentation category count, the ones a Presentation such as
        // MiniActivity can use.
        return displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
    }

    /**
     * GPS或网络定位是否打开
     */
    public static boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isInstallPackage(String packageName) {
        try {
            // A lookup that succeeds means installed; NameNotFoundException is the only
            // not-installed signal.
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 保存图片到相册，返回图片的uri，失败返回null
     */
    public static String saveBitmapToGallery(Context context, Bitmap bitmap, String name) {
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name, null);
    }

    /**
     * 通过微信打开爱拉油小程序的页面
     */
    public static void jumpAilayouApp(String path, Activity activity) {
        // The mini program's user name comes from the ailayou_mini_program meta-data.
        WeChatUtil.openMiniProgram(activity, setting("ailayou_mini_program"), path);
    }
}
