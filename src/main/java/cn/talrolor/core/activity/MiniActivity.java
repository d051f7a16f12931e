/*
 * Shows a web page on a presentation display, using a full-screen WebView with JavaScript on and
 * an AndroidInterface bridge bound to this presentation.
 */
package cn.talrolor.core.activity;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebView;

import cn.talrolor.core.web.AndroidInterface;

/**
 * 收银机副屏：顾客看到的页面
 */
public class MiniActivity extends Presentation {
    private final String url;

    public MiniActivity(Context outerContext, Display display, String url) {
        super(outerContext, display);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages reach the bridge as window.android, the same name the tests look up.
        webView.addJavascriptInterface(new AndroidInterface(this), "android");
        webView.loadUrl(url);
        setContentView(webView);
    }
}
