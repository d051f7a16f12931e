package cn.talrolor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import cn.talrolor.core.activity.MainActivity;
import cn.talrolor.core.web.AndroidInterface;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheH5Site() {
        MainActivity main = launch();
        System.out.println("MainActivity loaded " + lastUrl());
        assertTrue(main.webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(main.webView).getJavascriptInterface("android") instanceof AndroidInterface);
        assertEquals("http://127.0.0.1:8080", lastUrl());
    }

    @Test
    public void launchWithAPathOpensThatPage() {
        setting("h5_url", "http://127.0.0.1:9090");
        Bundle bundle = new Bundle();
        bundle.putString("path", "/#/order?id=7");
        launch(launcherIntent().putExtra("key", bundle));
        assertEquals("http://127.0.0.1:9090/#/order?id=7", lastUrl());
    }
}
