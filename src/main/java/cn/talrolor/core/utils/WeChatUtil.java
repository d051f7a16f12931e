/*
 * Turns JSON messages from the page into WeChat Open SDK requests: login, opening a mini program,
 * and sharing a mini-program card, an image or a web page. Each public method parses its message
 * with fastjson, picks the object under its own key, builds a request and sends it. api() creates
 * and registers a fresh IWXAPI with the manifest's wx_app_id on every call. Shares go through
 * message() for title and description and send() for the transaction and scene. The login result
 * returns separately, through WXEntryActivity posting a WXLogin event.
 */
package cn.talrolor.core.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.talrolor.core.R;
import cn.talrolor.core.activity.MainActivity;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录、小程序与分享；消息格式见README
 */
public class WeChatUtil {

    private static IWXAPI api(Context context) {
        String appId = UIUtil.setting("wx_app_id");
        // Built anew each time, so a changed wx_app_id applies to the next request.
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
        api.registerApp(appId);
        return api;
    }

    public void wechatLogin(Activity activity) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // state is returned in SendAuth.Resp, but WXEntryActivity checks only the response type
        // and error code.
        req.state = "wechat_login";
        api(activity).sendReq(req);
    }

    static void openMiniProgram(Context context, String userName, String path) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        // Always opens the released mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api(context).sendReq(req);
    }

    /**
     * {"jumpPath":{"userName","path"}} 或 {"wxPay":{"userName","path","reqSeqId"}}
     */
    public void launchWeChatApplet(String msg, MainActivity activity) {
        JSONObject json = JSONObject.parseObject(msg);
        // wxPay takes priority: its reqSeqId is stored in the activity's wxpaySid before launch,
        // and jumpPath is read only when wxPay is absent. One of the two keys must be present,
        // because applet is used without a null check below.
        JSONObject applet = json.getJSONObject("wxPay");
        if (applet != null)
            activity.wxpaySid = applet.getString("reqSeqId");
        else
            applet = json.getJSONObject("jumpPath");
        openMiniProgram(activity, applet.getString("userName"), applet.getString("path"));
    }

    /**
     * {"shareWx":{"userName","path","title","description","webpageUrl"}}：小程序卡片分享到会话
     */
    public void shareWeChatApplet(String msg) {
        JSONObject json = JSONObject.parseObject(msg).getJSONObject("shareWx");
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.userName = json.getString("userName");
        miniProgram.path = json.getString("path");
        miniProgram.webpageUrl = json.getString("webpageUrl");
        miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        // Title and description come from the same shareWx object.
        WXMediaMessage message = message(miniProgram, json);
        //小程序卡片必须带缩略图：用应用logo
        message.setThumbImage(BitmapFactory.decodeResource(UIUtil.getContext().getResources(), R.drawable.logo));
        send(message, SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * {"shareImage":"data:image/png;base64,..."}：图片分享到会话
     */
    public void shareWeChatImage(String msg) {
        String base64Content = JSONObject.parseObject(msg).getString("shareImage");
        // Takes the text after the first comma of the data URL, so "data:image/png;base64,XYZ"
        // yields "XYZ" for decoding; a value with no comma makes the index throw.
        WXImageObject image = new WXImageObject(Base64.decode(base64Content.split(",")[1], Base64.DEFAULT));
        send(new WXMediaMessage(image), SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * {"shareFriend":{"webpageUrl","title","description"}}：网页分享到朋友圈
     */
    public void shareFriend(String msg) {
        // Timeline scene; shareURL sends the same kind of page to a chat session instead.
        shareWebpage(JSONObject.parseObject(msg).getJSONObject("shareFriend"), SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * {"shareURL":{"webpageUrl","title","description"}}：网页分享到会话
     */
    public void shareURL(String msg) {
        shareWebpage(JSONObject.parseObject(msg).getJSONObject("shareURL"), SendMessageToWX.Req.WXSceneSession);
    }

    private void shareWebpage(JSONObject json, int scene) {
        // The two web-page shares differ only in their JSON key and their scene.
        send(message(new WXWebpageObject(json.getString("webpageUrl")), json), scene);
    }

    private static WXMediaMessage message(WXMediaMessage.IMediaObject object, JSONObject json) {
        WXMediaMessage message = new WXMediaMessage(object);
        message.title = json.getString("title");
        message.description = json.getString("description");
        return message;
    }

    private static void send(WXMediaMessage message, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Millisecond time identifies the request, so two sends in the same millisecond share one
        // ID.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        req.scene = scene;
        // Uses the application context, so sharing needs no activity.
        api(UIUtil.getContext()).sendReq(req);
    }
}
