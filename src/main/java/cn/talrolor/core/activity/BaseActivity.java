/*
 * Base activity that, on every resume, posts an EventBus event for each payment flag set on
 * MyApplication, and passes permission results on to UsesPermission.
 */
package cn.talrolor.core.activity;

import android.app.Activity;

import cn.talrolor.core.utils.MyEvent;

import ecomm.lib_comm.permission.UsesPermission;

import org.greenrobot.eventbus.EventBus;

public class BaseActivity extends Activity {

    /**
     * 从支付宝或微信支付回到应用时通知页面查询支付结果
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyApplication application = MyApplication.getInstance();
        // The flags are not cleared here, so each resume posts again until other code resets them.
        if (application.aliPay)
            EventBus.getDefault().post(new MyEvent("Alipay", "支付宝支付返回"));
        if (application.wxPay)
            EventBus.getDefault().post(new MyEvent("Wxpay", "微信支付返回"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forward, pending UsesPermission requests never get onTrue or onFalse.
        UsesPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
