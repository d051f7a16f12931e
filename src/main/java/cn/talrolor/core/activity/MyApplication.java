/*
 * Keeps a static handle to the running application and holds the two payment flags that
 * BaseActivity reads on resume.
 */
package cn.talrolor.core.activity;

import android.app.Application;

import timber.log.Timber;

public class MyApplication extends Application {
    private static MyApplication instance;
    /**
     * 已跳转支付宝 / 微信支付，回到应用时查询支付结果
     */
    public boolean aliPay, wxPay;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this runs, and UIUtil.getContext depends on it.
        instance = this;
        Timber.plant(new Timber.DebugTree());
    }
}
