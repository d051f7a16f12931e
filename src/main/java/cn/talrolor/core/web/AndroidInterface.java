/*
 * Receives messages posted from a web page's JavaScript and turns them into native actions on the
 * hosting MainActivity. These actions include deep links into other apps, payment launches,
 * sharing, clipboard copy, code scanning and saving images. callAndroid is the single entry point:
 * it tests the raw string for keywords and runs every branch whose keyword appears, so one message
 * can trigger several actions. Payments go either to huifuPay, which calls the PnrService SDK
 * directly, or to gotoPay, which builds a request string and starts an external activity for a
 * result. Images are saved either by a permission-gated background download or directly into the
 * media store through saveBitmap.
 */
package cn.talrolor.core.web;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.talrolor.core.activity.MainActivity;
import cn.talrolor.core.activity.MiniActivity;
import cn.talrolor.core.activity.MyApplication;
import cn.talrolor.core.utils.FileUtil;
import cn.talrolor.core.utils.UIUtil;
import cn.talrolor.core.utils.WeChatUtil;
import cn.talrolor.core.utils.download.DownlManagerListener;
import cn.talrolor.core.utils.download.DownloadManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chinapnr.pos.trans.PnrService;
import com.chinapnr.pos.trans.PnrTransListener;
import com.google.gson.JsonObject;

import ecomm.lib_comm.permission.UsesPermission;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Exactly one of the two activity references is set, depending on which constructor ran. Every
 * action below goes through activity, so the bridge is built around a MainActivity.
 */
public class AndroidInterface {
    private final MainActivity activity;
    private final MiniActivity miniActivity;

    public AndroidInterface(MainActivity webViewActivity) {
        this.activity = webViewActivity;
         this.miniActivity = null;
    }

    public AndroidInterface(MiniActivity miniActivity) {
        this.miniActivity = miniActivity;
        this.activity = null;
    }

    // JS调用Android时的callBack回调
    @JavascriptInterface
    public void callAndroid(String msg) {
        // Dispatch is by substring. contains is tested against the whole raw message, so a keyword
        // appearing anywhere, even inside a value, fires its branch. Branches run in the order
        // written.
        Log.e("CallBack", msg);

        //跳转小程序
        if (msg.contains("app_name")) {
            // Reads topage.path and topage.token and appends the token as an alyToken query
            // parameter. For example, path "/pages/home" with token "t1" becomes
            // "/pages/home?alyToken=t1".
            JSONObject jsonObject=JSONObject.parseObject(msg);
            JSONObject json = jsonObject.getJSONObject("topage");
            String path = json.getString("path");
            String alyToken = json.getString("token");
            UIUtil.jumpAilayouApp(path+"?alyToken="+alyToken,activity);
        }
        //获取微信code
        if (msg.contains("wxLogin")) {
            WeChatUtil weChatUtil = new WeChatUtil();
            weChatUtil.wechatLogin(activity);
        }
        //跳转微信小程序
        if (msg.contains("jumpPath")) {
            WeChatUtil weChatUtil = new WeChatUtil();
            weChatUtil.launchWeChatApplet(msg, activity);
        }
        //获取经纬度
        if (msg.contains("getLocation")) {
            // getLocation and openLocation only delegate; all further handling happens in
            // MainActivity.
            activity.permissionCheck();
        }
        //打开位置
        if (msg.contains("openLocation")) {
            activity.openLocation();
        }
        //高德地图导航
        if (msg.contains("toLocation")) {
            // Navigation needs the map app installed, so the package is checked first and a toast
            // is shown when it is missing. toLocation is read as a string and parsed again, so it
            // may arrive as a nested JSON string.
            if (UIUtil.isInstallPackage("com.autonavi.minimap")) {
                JSONObject jsonObject=JSONObject.parseObject(msg);
                JSONObject toLocation=JSONObject.parseObject(jsonObject.getString("toLocation"));
                String latitude = toLocation.getString("latitude");
                String longitude = toLocation.getString("longitude");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("androidamap://navi?sourceApplication=2131755036&poiname=我的位置&lat=" + latitude + "&lon=" + longitude + "&dev=1&style=2"));
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, "您还未安装高德地图,请安装后重试!", Toast.LENGTH_SHORT).show();
            }
        }

        //微信支付
        if (msg.contains("wxPay")) {
            // Uses the same launch call as jumpPath, then sets the application-wide wxPay flag.
            WeChatUtil weChatUtil = new WeChatUtil();
            weChatUtil.launchWeChatApplet(msg, activity);
            MyApplication.getInstance().wxPay = true;
        }
        //支付宝支付
        if (msg.contains("payInfo") && !msg.contains("gotoPay")) {

            // The gotoPay exclusion matters because a gotoPay message also carries a payInfo
            // object, which huifuPay reads. Without the exclusion, that message would also open
            // this QR pay page. reqSeqId is kept on the activity as alipaySid, and a later
            // Refreshed message clears it.
            JSONObject jsonObject=JSONObject.parseObject(msg);
            JSONObject payInfo=jsonObject.getJSONObject("payInfo");
            String qrCode = payInfo.getString("qrCode");
            activity.alipaySid = payInfo.getString("reqSeqId");
            // The pay page opens through a deep link that carries qrCode as its last query
            // parameter.
            String openAlipayPayPageURL = "alipays://platformapi/startapp?saId=10000007&clientVersion=3.7.0.0718&qrcode=" + qrCode;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openAlipayPayPageURL));
            activity.startActivity(intent);
            MyApplication.getInstance().aliPay = true;
        }
        //微信分享小程序
        if (msg.contains("shareWx")) {
           WeChatUtil weChatUtil = new WeChatUtil();
            weChatUtil.shareWeChatApplet(msg);
        }
        //扫一扫
        if (msg.contains("scanCode")) {
            // The two request codes let the activity tell apart, when the result returns, a scan
            // started by scanCode and one started by gotoScan.
            activity.scan(MainActivity.REQUEST_CODE_SCAN_QRCODE);
        }
        if (msg.contains("gotoScan")) {
            activity.scan(MainActivity.REQUEST_CODE_SCAN_QRCODE_POS);
        }

        if (msg.contains("gotoPay")) {
            // gotoPay holds a JSON string that is parsed a second time. Channel "HUIFU" passes the
            // whole payment object to huifuPay; any other channel passes the flattened fields to
            // gotoPay. A missing paymentChannel throws at the equals call.
            JSONObject jsonObject = JSON.parseObject(msg);
            JSONObject payment=JSONObject.parseObject(jsonObject.getString("gotoPay"));
            String type=payment.getString("type");
            String orderNo=payment.getString("orderNo");
            String paymentChannel=payment.getString("paymentChannel");//支付渠道
            String amount=payment.getString("amount");
            Log.w("渠道", paymentChannel);
            Log.w("支付金额", amount);

            if (paymentChannel.equals("HUIFU")){
                huifuPay(payment);
            }else {
                gotoPay(type,orderNo,amount,paymentChannel);
            }
        }
        //微信分享图片
        if (msg.contains("shareImage")) {
            WeChatUtil weChatUtil = new WeChatUtil();
            weChatUtil.shareWeChatImage(msg);
        }
        //微信分享朋友圈
        if (msg.contains("shareFriend")) {
            WeChatUtil weChatUtil = new WeChatUtil();
            weChatUtil.shareFriend(msg);
        }
        //微信分享网页
        if (msg.contains("shareURL")) {
            WeChatUtil weChatUtil = new WeChatUtil();
            weChatUtil.shareURL(msg);
        }
        //复制功能
        if (msg.contains("copyURL")) {
            JSONObject jsonObject=JSONObject.parseObject(msg);
            String copyURL=jsonObject.getString("copyURL");
            // The copied value is used as both the clipboard label and the clip text.
            final ClipboardManager cm = (ClipboardManager)UIUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData mClipData = ClipData.newPlainText(copyURL, copyURL);
            cm.setPrimaryClip(mClipData);
            Toast.makeText(activity, "已复制链接到剪切板", Toast.LENGTH_SHORT).show();
        }
        //保存一张图片到手机
        if (msg.contains("saveImg")) {
            // saveImg holds a JSON string whose filePath is downloaded by saveImage. The saveImage
            // keyword below instead decodes image data carried inside the message.
            JSONObject jsonObject=JSONObject.parseObject(msg);
            String saveImg=jsonObject.getString("saveImg");
            String filePath=JSONObject.parseObject(saveImg).getString("filePath");
           saveImage(filePath);

        }
        //图片转存到手机
        if (msg.contains("saveImage")) {
            JSONObject jsonObject=JSONObject.parseObject(msg);
            String base64Content=jsonObject.getString("saveImage");
            //取逗号后的base64数据
            String[] parts = base64Content.split(",");
            // Expects a data URL such as "data:image/png;base64,AAAA". Splitting on the comma
            // gives the header and the payload, and only parts[1] is decoded. A value without a
            // comma throws ArrayIndexOutOfBoundsException.
            byte[] decode = Base64.decode(parts[1], Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image. The resulting
            // exception inside saveBitmap is caught and printed there.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);

            saveBitmap(activity,bitmap);
        }
        //刷新支付标识
        if (msg.contains("Refreshed")) {
             // Clears both stored payment sequence ids, so a later result is not matched to an
             // earlier payment.
             activity.wxpaySid = "";
             activity.alipaySid = "";
        }

        //下载文件
        if (msg.contains("downloadUrl")){
            JSONObject jsonObject=JSONObject.parseObject(msg);
            JSONObject json = jsonObject.getJSONObject("topage");
            // Unlike the other keys, downloadUrl is read from inside topage, not from the top
            // level.
            String downloadUrl = json.getString("downloadUrl");
            activity.downLoadDatabase(downloadUrl);

        }
        //多个二维码下载
        if (msg.contains("allDownQRcode")){
            JSONObject jsonObject=JSONObject.parseObject(msg);
            JSONArray jsonArray=jsonObject.getJSONArray("allDownQRcode");
            // Every array element must be a JSON object, or the cast throws. Each qrCode and
            // sysName pair is saved separately through activity.saveImage, so an empty array saves
            // nothing.
            for (Object item : jsonArray) {
                JSONObject obj = (JSONObject) item;
                String qrCode = obj.getString("qrCode");
                String sysName = obj.getString("sysName");

                activity.saveImage(sysName, qrCode);
            }
        }
        //跳转货主端
        if (msg.contains("爱拉油货主端")){
            boolean aLayouApp = UIUtil.isInstallPackage("com.zry.wuliuconsignor");
            // When the other app's package is missing, its download page opens in the browser
            // instead of the app.
            if(!aLayouApp){
                Uri uri = Uri.parse("http://www.freight-app.example/h5/cargoowner/#/pages/download/download");
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                activity.startActivity(intent);
            }else{
                JSONObject jsonObject=JSONObject.parseObject(msg);
                JSONObject json = jsonObject.getJSONObject("topage");
                String path = json.getString("path");
                String alyToken = json.getString("token");
                String url = "";
                // The token is joined with "&" when path contains "id" and with "?" otherwise. For
                // example, "/detail?id=7" gives "#/detail?id=7&alyToken=…", while "/home" gives
                // "#/home?alyToken=…".
                if(path.contains("id")){
                    url = "http://www.freight-app.example/h5/cargoowner/#"+path+"&alyToken="+alyToken;
                }else{
                    url = "http://www.freight-app.example/h5/cargoowner/#"+path+"?alyToken="+alyToken;
                }
                // Starts a named activity in the other app explicitly and passes the built address
                // as the "url" extra.
                ComponentName componentName = new ComponentName("com.zry.wuliuconsignor",
                        "com.zry.wuliuconsignor.ui.activity.LoginActivity");
                Intent intent = new Intent();
                intent.setComponent(componentName);
                intent.putExtra("url",url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        }

    }

    /**
     * Downloads the file at filePath and registers it with the gallery. The UsesPermission
     * instance is created only for its side effect: the download starts from onTrue, after the
     * read and write storage permissions are granted. The download then runs on a new thread, so
     * the JavaScript caller is not blocked.
     */
    private void saveImage(String filePath) {
        new UsesPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE) {
            @Override
            protected void onTrue(ArrayList<String> permissions) {
                Log.e("权限获取", "已获取读写权限~");
                // The listener is attached before download() is called, so all three callbacks are
                // in place before any work starts.
                new Thread(() -> new DownloadManager(AndroidInterface.this.activity, filePath).setListener(new DownlManagerListener() {
                    @Override
                    public void onPrepare() {
                        Log.e("downloadVideo", "onPrepare");
                    }

                    @Override
                    public void onSuccess(String path) {
                        Toast.makeText(AndroidInterface.this.activity, "图片已保存到相册", Toast.LENGTH_SHORT).show();
                        Log.e("downloadVideo", "onSuccess >>>>" + path);
                        try {
                            // The success toast has already been shown, so a failure during the
                            // media store insert or the scan broadcast is only printed. The title
                            // comes from the file name in path, and the broadcast asks the scanner
                            // to index that file.
                            MediaStore.Images.Media.insertImage(UIUtil.getContext().getContentResolver(), path, FileUtil.getFileNameByUrl(path), "aaaa");
                            // 最后通知图库更新
                            UIUtil.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(Throwable error) {
                        Toast.makeText(AndroidInterface.this.activity, "图片下载失败，请重新下载！", Toast.LENGTH_SHORT).show();
                        Log.e("downloadVideo", "onFailed", error);
                    }
                }).download()).start();
            }
        };
    }

    private void huifuPay(JSONObject payment) {
        String amount=payment.getString("amount");
        JSONObject payInfo=JSONObject.parseObject(payment.getString("payInfo"));
        String bgRetUrl ="virgo://"+payInfo.getString("bgRetUrl");
        String accSplitBunch = payInfo.getString("accSplitBunch");
        String outOrdId = payInfo.getString("outOrdId");
        // Math.round on a float returns an int, which removes float noise. For example, "0.1"
        // times 100 is 10.0000001 as a float and rounds to 10. A null or non-numeric amount makes
        // Float.valueOf throw.
        int prices = Math.round(Float.valueOf(amount) * 100);
        String str = prices + "";
        String zeros = "";
        //不足12位则补0
        if (str.length() < 12) {
            //补0
            int zeroCount=12-str.length();
            // Builds the leading zeros one at a time: "1250" has four digits, so eight zeros are
            // prepended.
            for (int i=0;i<zeroCount;i++){
                zeros+="0";
            }
            str=zeros+str;
            str = str.replace(".", "0");
        } else {
            str = "";
        }

        // Only response codes "00" and "TF" produce a toast; any other code is only logged.
        PnrTransListener mCallBack = new PnrTransListener() {
            @Override
            public void onResult(String result) {
                //result为交易结果信息的json字串
                String responseCode = JSON.parseObject(result).getString("responseCode");
                if("00".equals(responseCode)){
                    Toast.makeText(activity, "支付成功~", Toast.LENGTH_SHORT).show();
                }else if("TF".equals(responseCode)){
                    Toast.makeText(activity, "支付失败~", Toast.LENGTH_SHORT).show();
                }
                Timber.d("交易结果："+result);
            }
        };
        // The request is built with a Gson JsonObject, while incoming messages are parsed with
        // fastjson. The SDK receives its string form.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("interfaceType", "payment"); //固定取值
        jsonObject.addProperty("channelId", "acquire"); //固定取值
        jsonObject.addProperty("ordAmt", str);//付款金额
        jsonObject.addProperty("outOrdId", outOrdId);//业务订单号
        jsonObject.addProperty("bgRetUrl", bgRetUrl);//支付回调通知地址
        jsonObject.addProperty("accSplitBunch", accSplitBunch);//分账信息
        PnrService.getInstance(activity).doTrans(jsonObject.toString(),mCallBack);

    }


    /**
     * Starts the external payment activity named by the ComponentName. It passes a hand-built JSON
     * request under the "REQUEST" bundle key. The result comes back to MainActivity with
     * REQUEST_CODE_TONGLIAN_PAY.
     */
    private void gotoPay(String type, String orderNo, String amount, String paymentChannel) {
        Log.e("AgentWebFragment", "回调信息" + type + orderNo + amount + paymentChannel);
        Intent intent = new Intent();
        ComponentName cn = new ComponentName("com.allinpay.usdk",
                "com.allinpay.usdk.MainActivity");
        intent.setComponent(cn);
        Bundle bundle = new Bundle();
        String paramJson = "";
        // MEMO drops the first five characters of the order number, so "AB12345678" gives "45678".
        // An order number shorter than five characters throws StringIndexOutOfBoundsException.
        String memo = orderNo.substring(5, orderNo.length());
        // Uses the same hundredths conversion and twelve-digit padding as huifuPay: "3" gives 300
        // and then "000000000300".
        int prices = Math.round(Float.valueOf(amount) * 100);
        String str = prices + "";
        String zeros = "";
        //不足12位则补0
        if (str.length() < 12) {
            //补0
            int zeroCount = 12 - str.length();
            for (int i = 0; i < zeroCount; i++) {
                zeros += "0";
            }
            str = zeros + str;
            str = str.replace(".", "0");
        } else {
            str = "";
        }
        Log.w("支付", paymentChannel+amount);
        // Types "9" and "11" build card requests that differ only in the SUPP_CARD_TYPE value, 1
        // or 2. Every other type sends just BUSINESS_ID and ORDER_NO.
        if (type.equals("9")) {
            //判断是否是汇付
            if (paymentChannel.equals("HUIFU")) {


                    // This branch calls the SDK directly with orderNo as outOrdId and sends no
                    // callback address or split information. paramJson is left empty here.
                    PnrTransListener mCallBack = new PnrTransListener() {
                        @Override
                        public void onResult(String result) {
                            //result为交易结果信息的json字串
                            String responseCode = JSON.parseObject(result).getString("responseCode");
                            if ("00".equals(responseCode)) {
                                Toast.makeText(activity, "支付成功~", Toast.LENGTH_SHORT).show();
                            } else if ("TF".equals(responseCode)) {
                                Toast.makeText(activity, "支付失败~", Toast.LENGTH_SHORT).show();
                            }
                            Timber.d("交易结果：" + result);
                        }
                    };
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("interfaceType", "payment"); //固定取值
                    jsonObject.addProperty("channelId", "acquire"); //固定取值
                    jsonObject.addProperty("ordAmt", str);//付款金额
                    jsonObject.addProperty("outOrdId", orderNo);//业务订单号
                    PnrService.getInstance(activity).doTrans(jsonObject.toString(), mCallBack);
                }else{
                // Without braces, the following else pairs with this if. TONGLIAN_SYB adds AMOUNT
                // and MEMO and uses its own BUSINESS_ID. VALIDATE_INFO is a JSON object escaped
                // into a string value.
                if (paymentChannel.equals("TONGLIAN_SYB"))
                // 通联支付
                paramJson = "{\"BUSINESS_ID\":" + "\"100100003\"" + "," + "\"ORDER_NO\":" + "\"" + orderNo + "\"" + "," + "\"VALIDATE_INFO\":" + "\"{\\\"VAL_CARD_TYPE\\\":\\\"1\\\",\\\"SUPP_CARD_TYPE\\\":\\\"1\\\"}\"" + "," + "\"AMOUNT\":" + "\"" + str + "\"" + "," + "\"MEMO\":" + "\"" + memo + "\"" + "}";
            else
                paramJson = "{\"BUSINESS_ID\": \"100100002\"" + "," + "\"ORDER_NO\":" + "\"" + orderNo + "\"" + "," + "\"VALIDATE_INFO\":" + "\"{\\\"VAL_CARD_TYPE\\\":\\\"1\\\",\\\"SUPP_CARD_TYPE\\\":\\\"1\\\"}\"}";
                }
        } else if (type.equals("11")){
            if (paymentChannel.equals("HUIFU")) {


                PnrTransListener mCallBack = new PnrTransListener() {
                    @Override
                    public void onResult(String result) {
                        //result为交易结果信息的json字串
                        String responseCode = JSON.parseObject(result).getString("responseCode");
                        if ("00".equals(responseCode)) {
                            Toast.makeText(activity, "支付成功~", Toast.LENGTH_SHORT).show();
                        } else if ("TF".equals(responseCode)) {
                            Toast.makeText(activity, "支付失败~", Toast.LENGTH_SHORT).show();
                        }
                        Timber.d("交易结果：" + result);
                    }
                };
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("interfaceType", "payment"); //固定取值
                jsonObject.addProperty("channelId", "acquire"); //固定取值
                jsonObject.addProperty("ordAmt", str);//付款金额
                jsonObject.addProperty("outOrdId", orderNo);//业务订单号
                PnrService.getInstance(activity).doTrans(jsonObject.toString(), mCallBack);
            }else{
                // Same layout as the type "9" request above; only SUPP_CARD_TYPE becomes "2".
                if (paymentChannel.equals("TONGLIAN_SYB"))
                // 通联支付
                paramJson = "{\"BUSINESS_ID\":" + "\"100100003\"" + "," + "\"ORDER_NO\":" + "\"" + orderNo + "\"" + "," + "\"VALIDATE_INFO\":" + "\"{\\\"VAL_CARD_TYPE\\\":\\\"1\\\",\\\"SUPP_CARD_TYPE\\\":\\\"2\\\"}\"" + "," + "\"AMOUNT\":" + "\"" + str + "\"" + "," + "\"MEMO\":" + "\"" + memo + "\"" + "}";
            else
                paramJson = "{\"BUSINESS_ID\": \"100100002\"" + "," + "\"ORDER_NO\":" + "\"" + orderNo + "\"" + "," + "\"VALIDATE_INFO\":" + "\"{\\\"VAL_CARD_TYPE\\\":\\\"1\\\",\\\"SUPP_CARD_TYPE\\\":\\\"2\\\"}\"}";
        }} else {
            // Requests for any other type carry no amount, validation or memo.
            paramJson = "{\"BUSINESS_ID\": \"100300002\"" + "," + "\"ORDER_NO\":" + "\"" + orderNo + "\"" + "}";
        }

        Log.e("paramJson", paramJson);
        // The request travels as a String placed with putSerializable, under the key "REQUEST".
        bundle.putSerializable("REQUEST", paramJson);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_TONGLIAN_PAY);
    }

    /**
     * Writes the bitmap as a PNG into the Pictures folder through the media store. It first
     * inserts a row carrying the name, MIME type and relative path, then opens an output stream on
     * the returned Uri. The file name is the current millisecond count followed by "code.png", so
     * repeated saves do not collide.
     */
    public  void saveBitmap(Context context, Bitmap bitmap) {
        OutputStream outputStream = null;
        try {
            ContentValues values = new ContentValues();
            // 设置文件名
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis()+"code.png");
            // 设置文件类型
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // 保存到相册目录
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            // 获得外部存储照片的uri
            Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // 往外部存储中添加照片
            Uri insertUri = UIUtil.getContext().getContentResolver().insert(externalUri, values);
            // 输出流
            outputStream = UIUtil.getContext().getContentResolver().openOutputStream(insertUri);

            // PNG is lossless, so the quality argument of 100 has no effect. The toast depends on
            // the boolean that compress returns; an exception shows no toast and is only printed.
            boolean result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            if (result) {
                Toast.makeText(context, "图片已保存到相册", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "保存失败！", Toast.LENGTH_SHORT).show();
            }


        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
