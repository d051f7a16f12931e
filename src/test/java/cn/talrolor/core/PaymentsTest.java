/*
 * Checks the login, payment, share and app-launch messages the page sends, by taking the place of
 * the apps the activity talks to. A content provider records what WeChat is asked to open, started
 * intents show what reaches WeChat or a payment app, and results are played back to the activity.
 * Payments that leave the app end with a pause and resume, after which the app asks the page about
 * the order by its reqSeqId. WeChatProvider's list is static, so weChat clears it before each test
 * that reads it; PnrService's static response code is reset after the test that changes it.
 */
package cn.talrolor.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import cn.talrolor.core.wxapi.WXEntryActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chinapnr.pos.trans.PnrService;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PaymentsTest extends AppTest {

    /** WeChat's provider, through which the SDK asks WeChat to open a mini program */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static, so it is shared by every test in the JVM; weChat clears it before use.
         */
        static final List<String> opened = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Records the URI's last path segment and the second and third selection args, which
            // the assertions show are the call name, the mini program's user name and its path; no
            // cursor is returned.
            opened.add(uri.getLastPathSegment() + " " + args[1] + " " + args[2]);
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String lastOpenedMiniProgram() {
        // Throws IndexOutOfBoundsException when nothing was opened, which fails the test.
        return WeChatProvider.opened.get(WeChatProvider.opened.size() - 1);
    }

    /** The request that the app sent to WeChat */
    private Bundle toWeChat() {
        // get, unlike peek, removes the intent from the queue, so successive calls read successive
        // requests.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    private void weChat() {
        install("com.tencent.mm");
        WeChatProvider.opened.clear();
        // The package is installed and the provider registered before launch, so both are in place
        // when the activity is created.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        launch();
    }

    private void backFromPayment() {
        // Pausing and resuming plays the user coming back from the payment app, and the resume is
        // what leads the app to ask the page for the result.
        controller.pause().resume();
        idle();
    }

    @Test
    public void weChatLoginCodeReachesThePage() {
        weChat();
        call("{\"wxLogin\":\"\"}");
        // The login request asks WeChat for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", toWeChat().getString("_wxapi_sendauth_req_scope"));
        // WXEntryActivity is built apart from the main activity, yet its answer still reaches the
        // main page.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c1";
        entry.onResp(resp);
        idle();
        assertEquals("javascript:wxlogin('c1')", lastUrl());
        // The entry activity finishes itself once it has passed the code on.
        assertTrue(entry.isFinishing());
        setting("app_kind", "driver");
        resp.code = "c2";
        entry.onResp(resp);
        idle();
        // After the switch to the driver kind, the same path calls codeCallback instead of
        // wxlogin.
        assertEquals("javascript:codeCallback('c2')", lastUrl());
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.code = "c3";
        entry.onResp(resp);
        idle();
        // A cancelled login delivers nothing: lastUrl still holds the c2 call although c3 was set.
        assertEquals("javascript:codeCallback('c2')", lastUrl());
    }

    @Test
    public void jumpPathOpensTheMiniProgram() {
        weChat();
        call("{\"jumpPath\":{\"userName\":\"gh_shop\",\"path\":\"pages/goods?id=4\"}}");
        assertEquals("launchWXMiniprogram gh_shop pages/goods?id=4", lastOpenedMiniProgram());
    }

    @Test
    public void weChatPayAsksForItsResultOnceBack() {
        weChat();
        call("{\"wxPay\":{\"userName\":\"gh_pay\",\"path\":\"pages/pay?order=9\",\"reqSeqId\":\"W9\"}}");
        assertEquals("launchWXMiniprogram gh_pay pages/pay?order=9", lastOpenedMiniProgram());
        assertEquals(1, WeChatProvider.opened.size());
        backFromPayment();
        // On return the app asks the page for the payment's result by its reqSeqId.
        assertEquals("javascript:reqSeqId('W9')", lastUrl());
        // Moves lastUrl on, so the next check shows that a second resume does not ask again.
        activity.webView.loadUrl("javascript:paid()");
        backFromPayment();
        assertEquals("javascript:paid()", lastUrl());
    }

    @Test
    public void alipayAsksForItsResultOnceBackAndRefreshedClearsIt() {
        launch();
        call("{\"payInfo\":{\"qrCode\":\"https://qr.alipay.com/abc\",\"reqSeqId\":\"A7\"}}");
        // The QR code is passed on inside an alipays: link as the started activity's data.
        assertEquals("alipays://platformapi/startapp?saId=10000007&clientVersion=3.7.0.0718&qrcode=https://qr.alipay.com/abc",
                shadowOf(activity).getNextStartedActivity().getDataString());
        backFromPayment();
        assertEquals("javascript:reqSeqId('A7')", lastUrl());
        // Refreshed empties alipaySid to the empty string, not null.
        call("{\"Refreshed\":\"\"}");
        assertEquals("", activity.alipaySid);
    }

    @Test
    public void sharesReachWeChat() {
        weChat();
        call("{\"shareWx\":{\"userName\":\"gh_shop\",\"path\":\"pages/goods?id=4\",\"title\":\"好油\",\"description\":\"d\",\"webpageUrl\":\"http://127.0.0.1:8080\"}}");
        Bundle card = toWeChat();
        assertEquals("gh_shop", card.getString("_wxminiprogram_username"));
        assertEquals("pages/goods?id=4", card.getString("_wxminiprogram_path"));
        // Scene 0, the WeChat chat scene, is used by shareWx and shareURL; shareFriend uses scene
        // 1, the timeline.
        assertEquals(0, card.getInt("_wxapi_sendmessagetowx_req_scene"));
        call("{\"shareImage\":\"data:image/png;base64,AAEC\"}");
        // The data URL's base64 payload arrives decoded, as the image bytes.
        assertArrayEquals(new byte[]{0, 1, 2}, toWeChat().getByteArray("_wximageobject_imageData"));
        call("{\"shareFriend\":{\"webpageUrl\":\"http://127.0.0.1:8080/#/a\",\"title\":\"t\",\"description\":\"d\"}}");
        Bundle moments = toWeChat();
        assertEquals("http://127.0.0.1:8080/#/a", moments.getString("_wxwebpageobject_webpageUrl"));
        assertEquals(1, moments.getInt("_wxapi_sendmessagetowx_req_scene"));
        call("{\"shareURL\":{\"webpageUrl\":\"http://127.0.0.1:8080/#/b\",\"title\":\"t\",\"description\":\"d\"}}");
        Bundle chat = toWeChat();
        assertEquals("http://127.0.0.1:8080/#/b", chat.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("t", chat.getString("_wxobject_title"));
        assertEquals(0, chat.getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    /**
     * Sends a gotoPay for order SN2024120001 of 0.53 and returns the start it caused, after
     * checking its target class and request code; the start is consumed, so each call reads its
     * own.
     */
    private Intent posPay(String type, String channel) {
        call("{\"gotoPay\":{\"type\":\"" + type + "\",\"orderNo\":\"SN2024120001\",\"paymentChannel\":\"" + channel + "\",\"amount\":\"0.53\"}}");
        ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.allinpay.usdk.MainActivity", pay.intent.getComponent().getClassName());
        assertEquals(26214, pay.requestCode);
        return pay.intent;
    }

    @Test
    public void posPayGoesThroughAllinpay() {
        launch();
        // For type 11 the card type sits in a JSON string nested inside REQUEST, hence the escaped
        // quotes.
        assertTrue(posPay("11", "TONGLIAN").getStringExtra("REQUEST").contains("SUPP_CARD_TYPE\\\":\\\"2"));
        // Any other type on TONGLIAN carries business id 100300002 followed by the order number.
        assertTrue(posPay("other", "TONGLIAN").getStringExtra("REQUEST").contains("100300002\",\"ORDER_NO\":\"SN2024120001\""));
        Intent pay = posPay("9", "TONGLIAN_SYB");
        assertTrue(pay.getStringExtra("REQUEST").contains("\"BUSINESS_ID\":\"100100003\""));
        // 0.53 becomes 53 hundredths padded to twelve digits, 000000000053; on TONGLIAN_SYB the
        // memo is the order number's last seven characters, 4120001.
        assertTrue(pay.getStringExtra("REQUEST").contains("\"AMOUNT\":\"000000000053\",\"MEMO\":\"4120001\"}"));
        // The payment app's RESPONSE JSON reaches the page unquoted, as an object literal in
        // getPay.
        shadowOf(activity).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("RESPONSE", "{\"REJCODE\":\"00\"}"));
        idle();
        assertEquals("javascript:getPay({\"REJCODE\":\"00\"})", lastUrl());
    }

    /**
     * Sends a HUIFU gotoPay with a payInfo block and returns the latest toast, which reports the
     * outcome.
     */
    private String huifuPay() {
        call("{\"gotoPay\":{\"type\":\"9\",\"orderNo\":\"SN2024120002\",\"paymentChannel\":\"HUIFU\",\"amount\":\"0.53\","
                + "\"payInfo\":{\"bgRetUrl\":\"127.0.0.1:8080/notify\",\"accSplitBunch\":\"{}\",\"outOrdId\":\"HF01\"}}}");
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void huifuPayGoesThroughPnrService() {
        launch();
        // PnrService answers TF unless told otherwise, and the app reports that as a failed
        // payment.
        assertEquals("支付失败~", huifuPay());
        String result = "";
        // The app logs the answer after the prefix 交易结果： (transaction result); since PnrService
        // echoes the order it was given, the last such log shows what the app sent.
        for (ShadowLog.LogItem log : ShadowLog.getLogs())
            if (log.msg.startsWith("交易结果："))
                result = log.msg.substring("交易结果：".length());
        JSONObject order = JSON.parseObject(result);
        // The amount is padded as for the other channel: 0.53 gives 000000000053.
        assertEquals("000000000053", order.getString("ordAmt"));
        assertEquals("HF01", order.getString("outOrdId"));
        assertEquals("virgo://127.0.0.1:8080/notify", order.getString("bgRetUrl"));
        // accSplitBunch is passed on as the string given.
        assertEquals("{}", order.getString("accSplitBunch"));
        // Response code 00 is reported as a successful payment.
        PnrService.setResponseCode("00");
        try {
            assertEquals("支付成功~", huifuPay());
        } finally {
            // Reset in finally because the code is static and would otherwise carry over to later
            // tests in the same JVM.
            PnrService.setResponseCode("TF");
        }
    }

    @Test
    public void ailayouOpensItsMiniProgramWithTheToken() {
        weChat();
        call("{\"topage\":{\"app_name\":\"ailayou\",\"path\":\"pages/index\",\"token\":\"T1\"}}");
        // For the ailayou app the token is appended to the path as the alyToken query parameter,
        // and the mini program user name comes from the app, not from the message.
        assertEquals("launchWXMiniprogram gh_ailayou_placeholder pages/index?alyToken=T1", lastOpenedMiniProgram());
    }

    @Test
    public void consignorAppOpensItsLoginOrItsDownloadPage() {
        launch();
        String msg = "{\"topage\":{\"name\":\"爱拉油货主端\",\"path\":\"/pages/order?id=3\",\"token\":\"T2\"}}";
        call(msg);
        // Without com.zry.wuliuconsignor installed, the app opens the consignor app's download
        // page as a URL.
        assertEquals("http://www.freight-app.example/h5/cargoowner/#/pages/download/download",
                shadowOf(activity).getNextStartedActivity().getDataString());
        install("com.zry.wuliuconsignor");
        call(msg);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zry.wuliuconsignor.ui.activity.LoginActivity", login.getComponent().getClassName());
        // Once that app is installed, its LoginActivity is started with the H5 address built from
        // the path; because the path already has a query, the token is joined with & as alyToken.
        assertEquals("http://www.freight-app.example/h5/cargoowner/#/pages/order?id=3&alyToken=T2", login.getStringExtra("url"));
    }
}
