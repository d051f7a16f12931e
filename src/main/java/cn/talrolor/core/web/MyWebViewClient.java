/*
 * Keeps http and https navigation inside the WebView and hands every other scheme to whichever app
 * handles ACTION_VIEW.
 */
package cn.talrolor.core.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {
    private final Activity activity;

    public MyWebViewClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * http(s)页面在WebView中打开，其它协议（tel:、alipays:、weixin:）交给对应应用
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Returning false lets the WebView load the page itself.
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
            return false;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.e("MyWebViewClient", "没有可打开的应用：" + uri);
        }
        // true even when no app was found, so the WebView never tries to load a non-web scheme
        // itself.
        return true;
    }
}
