/*
 * Runtime permission helper: the constructor checks each permission and either calls onTrue at
 * once or requests the missing ones under a fresh request code. The instance waits in a static map
 * until the activity forwards the result to the static onRequestPermissionsResult. That method
 * removes it, splits the results into granted and denied, and calls onTrue or onFalse.
 * BaseActivity does that forwarding, so the activity must extend it or forward the call itself.
 */
package ecomm.lib_comm.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 运行时权限：创建即检查，缺少的权限一次申请；全部授予回调onTrue，否则回调onFalse。
 * 申请结果由Activity的onRequestPermissionsResult转交给{@link #onRequestPermissionsResult}
 */
public abstract class UsesPermission {
    /**
     * Holds pending requests by code, which keeps each instance alive until its result arrives.
     */
    private static final Map<Integer, UsesPermission> requests = new HashMap<>();
    private static int nextRequestCode = 1;

    private final Activity activity;
    private final ArrayList<String> granted = new ArrayList<>();

    public UsesPermission(Activity activity, String... permissions) {
        this.activity = activity;
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                granted.add(permission);
            else
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            // May run inside the constructor, before a subclass's own field initialisers have run;
            // an empty permission list lands here too.
            onTrue(granted);
            return;
        }
        // The mask keeps the code within the 16 bits that requestPermissions accepts: the 65536th
        // request gets code 0.
        int requestCode = nextRequestCode++ & 0xFFFF;
        requests.put(requestCode, this);
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // remove makes each result apply once; an unknown or repeated code is ignored.
        UsesPermission request = requests.remove(requestCode);
        if (request == null)
            return;
        ArrayList<String> denied = new ArrayList<>();
        ArrayList<String> unPrompt = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                request.granted.add(permissions[i]);
            } else {
                // granted keeps both the earlier grants and the new ones, and a permission can
                // appear in denied and in unPrompt at once.
                denied.add(permissions[i]);
                //用户选择了不再询问
                if (!request.activity.shouldShowRequestPermissionRationale(permissions[i]))
                    unPrompt.add(permissions[i]);
            }
        }
        if (denied.isEmpty())
            request.onTrue(request.granted);
        else
            request.onFalse(request.granted, denied, unPrompt);
    }

    protected abstract void onTrue(ArrayList<String> permissions);

    /**
     * Does nothing unless overridden.
     */
    protected void onFalse(ArrayList<String> granted, ArrayList<String> denied, ArrayList<String> unPrompt) {
    }
}
