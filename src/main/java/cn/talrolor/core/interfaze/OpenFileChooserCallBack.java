/*
 * Lets a host receive WebView file-chooser and geolocation events, which MyWebChromeClient
 * forwards to it.
 */
package cn.talrolor.core.interfaze;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebView的文件选择与定位授权回调
 */
public interface OpenFileChooserCallBack {
    /**
     * Older single-file callback; the other variant takes a Uri array.
     */
    void openFileChooserCallBack(ValueCallback<Uri> uploadfile, String acceptType);

    void openFileChooser5CallBack(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void onGeolocationPermissionsShowPrompt();
}
