/*
 * Receives WeChat's callback intents, turns a successful login response into a WXLogin event
 * carrying the authorisation code, and closes itself in every case. The intent is parsed with an
 * IWXAPI created without an app ID, and finish runs when the intent is not a WeChat one.
 */
package cn.talrolor.core.wxapi;

import android.app.Activity;
import android.os.Bundle;

import cn.talrolor.core.utils.MyEvent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信回调页：登录成功时把code发给MainActivity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //解析微信的回调不需要appId
        if (!WXAPIFactory.createWXAPI(this, null, false).handleIntent(getIntent(), this))
            finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled, only closed.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Failed logins and share responses post nothing.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK)
            EventBus.getDefault().post(new MyEvent("WXLogin", ((SendAuth.Resp) resp).code));
        finish();
    }
}
