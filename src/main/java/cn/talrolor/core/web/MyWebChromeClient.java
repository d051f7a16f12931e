/*
 * Forwards WebView file-chooser requests and geolocation prompts to an OpenFileChooserCallBack,
 * granting location to the page before notifying it.
 */
package cn.talrolor.core.web;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.talrolor.core.interfaze.OpenFileChooserCallBack;

public class MyWebChromeClient extends WebChromeClient {
    private final OpenFileChooserCallBack callBack;

    public MyWebChromeClient(OpenFileChooserCallBack callBack) {
        this.callBack = callBack;
    }

    //Android 5.0及以上的文件选择
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        callBack.openFileChooser5CallBack(webView, filePathCallback, fileChooserParams);
        // Returning true means the callback takes charge of answering filePathCallback; WebView
        // waits for that answer.
        return true;
    }

    //Android 5.0以下的文件选择
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // Not an override: older WebViews find this public method by name, and capture is ignored.
        callBack.openFileChooserCallBack(uploadMsg, acceptType);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants the origin without retaining the grant, so the prompt comes back on the next
        // request.
        callback.invoke(origin, true, false);
        callBack.onGeolocationPermissionsShowPrompt();
    }
}
