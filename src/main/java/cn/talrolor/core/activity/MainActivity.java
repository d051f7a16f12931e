/*
 * Hosts a full-screen WebView page and serves as its native bridge: the page calls in through the
 * JavaScript interface and the chrome client, and this activity answers by loading javascript:
 * URLs or evaluating script on the WebView's UI thread. For file chooser requests, the WebView's
 * ValueCallback is stored in a field and a camera/album sheet is shown; the captured or picked Uri
 * is delivered later in onActivityResult. QR scans, a payment result and location fixes are
 * likewise turned into calls to page functions such as scanCode, getScanData, getPay and
 * getLocation. EventBus messages carry login and payment outcomes back to the page, so
 * registration in onCreate must be paired with unregistration in onDestroy. NFC foreground
 * dispatch is switched on in onResume and off in onPause, and on some builds a second page is
 * shown on a secondary display.
 */
package cn.talrolor.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import cn.talrolor.core.NFC.NFCUtils;
import cn.talrolor.core.R;
import cn.talrolor.core.interfaze.OpenFileChooserCallBack;
import cn.talrolor.core.interfaze.PromptButtonListener;
import cn.talrolor.core.utils.CommonUtils;
import cn.talrolor.core.utils.FileUtil;
import cn.talrolor.core.utils.KeyboardChangeListener;
import cn.talrolor.core.utils.MyEvent;
import cn.talrolor.core.utils.QrCodeUtil;
import cn.talrolor.core.utils.UIUtil;
import cn.talrolor.core.utils.download.DownlManagerListener;
import cn.talrolor.core.utils.download.DownloadManager;
import cn.talrolor.core.web.AndroidInterface;
import cn.talrolor.core.web.MyWebChromeClient;
import cn.talrolor.core.web.MyWebViewClient;
import cn.talrolor.core.widget.PromptButton;
import cn.talrolor.core.widget.PromptDialog;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;

import ecomm.lib_comm.permission.UsesPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OpenFileChooserCallBack so the chrome client can hand file chooser and geolocation
 * prompts to this activity.
 */
public class MainActivity extends BaseActivity implements OpenFileChooserCallBack {
    /**
     * Webview控件
     */
    public WebView webView;
    /**
     * Log打印的TAG
     */
    private final static String tag = "MainActivity";
    private KeyboardChangeListener mKeyboardChangeListener;

    /**
     * H5调用打开本地【相册】回调
     */
    private final static int REQUEST_CODE_PICK_IMAGE = 0x1111;
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so each must
     * stay distinct from the others and from the codes 100 and 1 also used in this class.
     */
    private final static int REQUEST_CODE_TAKE_CAMERA = 0x2222;
    public final static int REQUEST_CODE_SCAN_QRCODE = 0x3333;
    public final static int REQUEST_CODE_SCAN_QRCODE_POS = 0x4444;
    public final static int REQUEST_CODE_TONGLIAN_PAY = 0x6666;
    public final static int REQUEST_CODE_HUIFU_PAY = 0x5555;

    /**
     * 临时拍照文件
     */
    private File tempFile;

    /**
     * 拍照的照片Uri
     */
    private Uri photoUri;

    /* 上传
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Two callback shapes exist: the single-Uri one from the older openFileChooser path and the
     * Uri[] one from the newer path. Each is set to null once it has been answered, so a stale
     * callback is never reused.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Button ids for the chooser sheet, chained so they come out as 1, 2, 3 and 4; the listener in
     * showOptions switches on the first three.
     */
    private final int CAMERA_ID = 1;
    private final int ALBUM_ID = CAMERA_ID + 1;
    private final int CANCEL_ID = ALBUM_ID + 1;
    private final int REQUEST_CHOOSEFILE = CANCEL_ID + 1;
    private Intent mSourceIntent;

    private PromptDialog promptDialog;

    private String jsString;
    /**
     * Presentation on the secondary display, kept so onDestroy can dismiss it; null when none is
     * shown.
     */
    private MiniActivity miniActivity;

    @Override
    protected void onResume() {
        super.onResume();
        // nfc() builds the NFCUtils state. The adapter check after it enables foreground dispatch,
        // so tags scanned while this activity is in front arrive in onNewIntent instead of going
        // to another app.
        nfc();
        if (NFCUtils.mNfcAdapter != null)
            NFCUtils.mNfcAdapter.enableForegroundDispatch(this, NFCUtils.mPendingIntent, NFCUtils.mIntentFilter, NFCUtils.mTechList);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch must only be active while the activity is resumed, so it is turned
        // off here to mirror onResume.
        if (NFCUtils.mNfcAdapter != null)
            NFCUtils.mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent can carry both a page path and tag data. The path is handled first, then
        // the tag is read and logged; read failures are caught so an intent without NFC data does
        // not crash the activity.
        handleIntent(intent);
        try {
            Log.e("NFC", NFCUtils.readNFCFromTag(intent));
            Log.e("CFN", NFCUtils.readNFCId(intent));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the path from the Bundle extra "key" and loads it appended to the base URL, e.g. base
     * + "/a". Without a bundle or a path, the current page is left as it is.
     */
    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getBundleExtra("key");
        if (bundle != null && bundle.containsKey("path")) {
            String path = bundle.getString("path");
            webView.loadUrl(UIUtil.url() + path);
        }

    }

    /**
     * 作用
     * 当activity 第一次被创建的时候会调用onCreate 方法，例如初始化UI
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initWebView must run before handleIntent, which uses webView, and
        // EventBus registration must happen before any event can reach this activity.
        super.onCreate(savedInstanceState);//调用父类的onCreate
        //将布局与Acitivity 绑定
        setContentView(R.layout.activity_main);
        //初始化WebView控件
        initWebView();
        //处理启动意图中携带的页面路径
        handleIntent(getIntent());
        EventBus.getDefault().register(this);
    }

    /**
     * 初始化WebView控件
     */
    private void initWebView() {
        webView = findViewById(R.id.webView);
        // Settings are applied before the first loadUrl so the initial page already sees them.
        WebSettings webSettings = webView.getSettings();
        //设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //设置DOM存储
        webSettings.setDomStorageEnabled(true); // H5 localstorage 用到
        //设置加载进来的页面自适应手机屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        //允许使用Javascript
        webSettings.setJavaScriptEnabled(true);
        //开启地理定位权限
        webSettings.setGeolocationEnabled(true);
        // Both clients receive this activity; the chrome client is what routes file chooser and
        // geolocation prompts back through the callback methods below.
        webView.setWebChromeClient(new MyWebChromeClient(MainActivity.this));
        webView.setWebViewClient(new MyWebViewClient(MainActivity.this));
        //添加JavaScript接口
        webView.addJavascriptInterface(new AndroidInterface(MainActivity.this), "android");
        //需要加载的网页地址
        webView.loadUrl(UIUtil.url());

        // Only cashier builds with a secondary screen ask for the overlay permission and open the
        // second display.
        if (UIUtil.isHaveMiniScreen() && UIUtil.isCashier()) {
            //权限检查
            checkPermission();
            //展示副屏
            showPresentation();
        }

    }

    /**
     * On API 23 and above, opens the system screen for the draw-over-apps permission when it is
     * missing. Request code 100 has no branch in onActivityResult, so nothing runs when that
     * screen returns.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + this.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivityForResult(intent, 100);
            } else {
                Log.e("TAG", "Permission gained.");
            }
        }
    }

    /**
     * Asks MediaRouter for the live-video route and, if that route has a presentation display,
     * shows a MiniActivity on it loading the base URL plus /#/consumer. With no route a toast is
     * shown; with a route but no display nothing happens.
     */
    private void showPresentation() {
        //获取副屏服务
        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        //显示器路由信息
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        if (route != null) {
            Display mDisplay = route.getPresentationDisplay();
            //获取到第二块显示屏
            if (mDisplay != null) {
                miniActivity = new MiniActivity(this, mDisplay, UIUtil.url() + "/#/consumer");
                miniActivity.show();
            }
        } else Toast.makeText(this, "不支持分屏", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the field to null after dismissing, so a repeated call does nothing.
     */
    private void closePresentation() {
        if (miniActivity != null) {
            miniActivity.dismiss();
            miniActivity = null;
        }
    }

    /**
     * Older chooser entry: stores the single-Uri callback and shows the camera/album sheet;
     * acceptType is not used.
     */
    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadfile, String acceptType) {
        Log.e(tag, "openFileChooserCallBack");
        this.mUploadMessage = uploadfile;
        showOptions();
    }

    /**
     * Newer chooser entry: stores the Uri[] callback for onActivityResult and shows the same
     * sheet; fileChooserParams is not consulted.
     */
    @Override
    public void openFileChooser5CallBack(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Log.e(tag, "openFileChooser5CallBack");
        this.filePathCallback = filePathCallback;
        showOptions();
    }


    /**
     * Geolocation prompts from the page start the permission and location flow only on builds
     * where UIUtil.isAilayou() is true.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt() {
        Log.e(tag, "AAAAAAAA");
        if (UIUtil.isAilayou())
            permissionCheck();
    }

    /**
     * Runs on the main thread. A key containing LocationPermissions starts the location flow and
     * returns at once. Otherwise the key selects the script stored in the shared jsString field,
     * which is then loaded into the WebView. The message text is placed between single quotes,
     * e.g. message abc gives javascript:wxlogin('abc'). Keys are tested in sequence, so a later
     * match overwrites an earlier one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MyEvent event) {
        Log.e(tag, "onEventMainThread收到了消息：Key:" + event.getKey() + "Msg:" + event.getMsg());
        if (event.getKey().contains("LocationPermissions")) {
            permissionCheck();
            return;
        }
        if (event.getKey().contains("WXLogin")) {
            if (UIUtil.isCtyw())
                jsString = "javascript:wxlogin('" + event.getMsg() + "')";
            else if (UIUtil.isDriver() || UIUtil.isBjw())
                jsString = "javascript:codeCallback('" + event.getMsg() + "')";
        }
        if (event.getKey().contains("Alipay")) {
            // Payment keys pass the stored sid fields rather than the event message, and reset the
            // matching flag on the application object.
            jsString = "javascript:reqSeqId('" + alipaySid + "')";
            MyApplication.getInstance().aliPay = false;
        }
        if (event.getKey().contains("Wxpay")) {
            jsString = "javascript:reqSeqId('" + wxpaySid + "')";
            MyApplication.getInstance().wxPay = false;
        }
        // The Runnable reads jsString when it runs, not when it is posted, so a later write to the
        // field before then changes what gets loaded.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(jsString);
            }
        });
    }

    /**
     * Activity的回调方法
     * 1：接收REQUEST_CODE_PICK_IMAGE / REQUEST_CODE_TAKE_CAMERA，将选中的图片Uri回传给H5的文件选择回调；
     * 2：接收REQUEST_CODE_SCAN_QRCODE,将扫描到的二维码信息返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
//选择文件框点击选择文件
        if (requestCode == REQUEST_CODE_PICK_IMAGE || requestCode == REQUEST_CODE_TAKE_CAMERA) {
            // Nothing is delivered when no chooser callback is waiting.
            if (this.mUploadMessage == null && this.filePathCallback == null) {
                return;
            }
            // Cancelling still answers the callback with null; the WebView needs each chooser
            // callback answered before it opens another chooser.
            if (resultCode == RESULT_CANCELED) {
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            } else if (resultCode == RESULT_OK) {
                // A gallery pick returns its Uri in the result intent's data. A camera capture
                // written to EXTRA_OUTPUT usually returns none, so the photoUri set in gotoCamera
                // is used instead.
                Uri result = (intent == null || intent.getData() == null) ? null : intent.getData();

                if (result == null && photoUri != null) {
                    result = photoUri;
                }
                // The array form always holds exactly one element, which is null if neither source
                // gave a Uri.
                Uri[] results = new Uri[]{result};
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                }
            }
//扫一扫点击扫码拍照返回后调用的方法
        } else if (requestCode == REQUEST_CODE_SCAN_QRCODE) {
            //在Activity的回调方法中，调用js方法
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // The scan text goes through toJsArgument so it lands in the script as a valid
                // literal, e.g. abc becomes scanCode("abc").
                final String scanResult = CameraScan.parseScanResult(intent);
                final String scanArgument = toJsArgument(scanResult);
                webView.post(() -> {
                    final String jsString = "scanCode(" + scanArgument + ")" ;
                    webView.evaluateJavascript(jsString, null);
                });
            }
//POS专用
        } else if (requestCode == REQUEST_CODE_SCAN_QRCODE_POS) {
            //在Activity的回调方法中，调用js方法
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // POS scans are split after the seventh character and sent as a JSON array, e.g.
                // ABCDEFGHIJ gives getScanData(["ABCDEFG","HIJ"]). Results of seven characters or
                // fewer give a one-element array.
                final String scanResult = CameraScan.parseScanResult(intent);
                List<String> stringList = new ArrayList<>();
                if (scanResult.length() > 7) {
                    String string = scanResult.substring(0, 7);
                    String string1 = scanResult.substring(7, scanResult.length());
                    stringList.add(string);
                    stringList.add(string1);
                } else {
                    stringList.add(scanResult);
                }
                Gson gson = new Gson();
                final String scanData = gson.toJson(stringList);
                webView.post(() -> {
                    final String jsString = "getScanData(" + scanData + ")";
                    webView.evaluateJavascript(jsString, null);
                });
            }
        } else if (requestCode == REQUEST_CODE_TONGLIAN_PAY) {
            //判断是否成功
            if (resultCode == RESULT_OK) {
                // The RESPONSE extra is inserted into the script as is, without quoting, so it
                // must already be a valid JavaScript expression such as a JSON object.
                String response = (String) intent.getExtras().getSerializable("RESPONSE");
                webView.post(() -> {
                    final String jsString = "javascript:getPay(" + response + ")";
                    webView.loadUrl(jsString);
                });
            }
        }
    }

    /**
     * Turns scan text into a JavaScript argument. Text that Gson parses as JSON is re-serialized,
     * so {"a":1} stays an object and 42 stays a number. Text that fails to parse, such as two
     * words separated by a space, is serialized as a quoted string, and null becomes the literal
     * null.
     */
    private static String toJsArgument(String value) {
        Gson gson = new Gson();
        if (value == null) {
            return "null";
        }
        try {
            JsonElement element = new JsonParser().parse(value);
            // Input that parses to JSON null falls through to the quoted-string branch below.
            if (element != null && !element.isJsonNull()) {
                return gson.toJson(element);
            }
        } catch (JsonParseException e) {
            // 非JSON内容按字符串传递
        }
        return gson.toJson(value);
    }

    /**
     * 当WebView能退则退
     */
    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. Only at the start of that history does it close an
        // open chooser sheet, answering the pending callback with null; otherwise it finishes the
        // activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (promptDialog != null && promptDialog.isShowing()) {
                cancelOperation();
                promptDialog.dismiss();
            } else
                finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering from EventBus stops delivery to a destroyed activity, and the secondary
        // display is dismissed so it does not outlive this window.
        super.onDestroy();
        //清空缓存
        webView.clearCache(true);
        EventBus.getDefault().unregister(this);
        closePresentation();
    }

    /**
     * The dialog is created once and reused. Each call builds fresh buttons whose ids route a tap
     * to the camera path, the album path or cancellation.
     */
    public void showOptions() {
        if (promptDialog == null)
            promptDialog = new PromptDialog(this);
        PromptButtonListener listener = new PromptButtonListener() {
            @Override
            public void onClick(PromptButton button) {
                int which = button.getId();
                switch (which) {
                    case CAMERA_ID:
                        cameraPermissionCheck();
                        break;
                    case ALBUM_ID:
                        photoPermissionCheck();
                        break;
                    case CANCEL_ID:
                        cancelOperation();
                        break;
                    default:
                        break;
                }
            }
        };

        PromptButton cancelButton = new PromptButton(CANCEL_ID, "取消", listener);
        cancelButton.setTextColor(Color.parseColor("#0076ff"));//设置文本颜色
        promptDialog.showAlertSheet("", true, cancelButton,
                new PromptButton(CAMERA_ID, "拍照", listener),
                new PromptButton(ALBUM_ID, "从相册选择", listener));


    }

    /**
     * Opens the single-shot scanner once the camera permission is granted. code is passed straight
     * to startActivityForResult, and only the two scan request codes have a branch in
     * onActivityResult that formats the result.
     */
    public void scan(final int code) {
        new UsesPermission(this, "android.permission.CAMERA") {
            @Override
            protected void onTrue(ArrayList<String> permissions) {
                Intent intent = new Intent(MainActivity.this, CaptureActivity.class);

                intent.putExtra("key_title", "扫一扫");
                intent.putExtra("key_continuous_scan", false);
                startActivityForResult(intent, code);
            }
        };
    }

    //从相册选择
    private void gotoPhoto() {
        // Wraps the pick intent in a chooser; the selection comes back under
        // REQUEST_CODE_PICK_IMAGE.
        Intent photoIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooser = Intent.createChooser(photoIntent, "请选择图片");
        startActivityForResult(chooser, REQUEST_CODE_PICK_IMAGE);
    }

    //拍照
    private void gotoCamera() {
        // Creates the target file first and keeps its Uri in photoUri, because onActivityResult
        // falls back to that Uri when the camera returns no data.
        String fileName = CommonUtils.getPhotoFileName() + ".jpg";
        tempFile = FileUtil.createFile(FileUtil.PATH.ETC_PHOTO, fileName);//保存在项目的图片目录下
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Above API 23 the file is shared through FileProvider with the authority package name
        // plus .fileProvider, which must match the provider declared for the app; older versions
        // pass a plain file Uri. setFlags replaces any flags already on the intent.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            intentCamera.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            photoUri = FileProvider.getUriForFile(MainActivity.this,
                    UIUtil.getContext().getPackageName() + ".fileProvider",
                    tempFile);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        } else {
            photoUri = Uri.fromFile(tempFile);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
        Intent chooser = Intent.createChooser(intentCamera, "拍照");
        startActivityForResult(chooser, REQUEST_CODE_TAKE_CAMERA);
    }

    /**
     * Only the Uri[] callback is answered and cleared here; mUploadMessage is left as it is.
     */
    private void cancelOperation() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * Camera capture needs the CAMERA permission; gotoCamera runs only once it is granted.
     */
    private void cameraPermissionCheck() {
        new UsesPermission(MainActivity.this, "android.permission.CAMERA") {
            @Override
            protected void onTrue(ArrayList<String> trueList) {
                gotoCamera();
            }
        };
    }

    /**
     * Album picking is gated on WRITE_EXTERNAL_STORAGE; gotoPhoto runs only once it is granted.
     */
    private void photoPermissionCheck() {
        new UsesPermission(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") {
            @Override
            protected void onTrue(ArrayList<String> trueList) {
                gotoPhoto();
            }
        };
    }


    //声明定位回调监听器
    private AMapLocationClient mlocationClient = null;
    /**
     * Fields for the platform LocationManager path; the listener is kept in a field so it can
     * remove itself after the first fix.
     */
    private LocationManager locationManager = null;
    private LocationListener listener = null;

    //高德定位使用
    private void initLocate() {
        // The API key and the privacy consent flags are set before the client is constructed.
        try {
            AMapLocationClient.setApiKey(UIUtil.aMapAppKey());
            AMapLocationClient.updatePrivacyShow(this, true, true);
            AMapLocationClient.updatePrivacyAgree(this, true);
            //初始化定位
            mlocationClient = new AMapLocationClient(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setOnceLocation(true);
        // One-shot mode: the listener handles the first result, success or failure, and then stops
        // and destroys the client.
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        if (UIUtil.isDriver()) {
            mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        }
        mLocationOption.setInterval(10000);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                Log.e(tag, "开始定位");
                if (amapLocation != null) {
                    if (amapLocation.getErrorCode() == 0) {
                        //定位成功回调信息，设置相关消息
                        amapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
                        final double latitude = amapLocation.getLatitude();//获取纬度
                        final double longitude = amapLocation.getLongitude();//获取经度
                        //定位成功便发送postMessage
                        Log.e(tag, "定位成功~" + longitude + latitude);
                        webView.post(() -> {
                            // Longitude comes first, e.g. latitude 30.5 and longitude 114.3 give
                            // getLocation(114.3,30.5); on error, getLocation() is called with no
                            // arguments.
                            final String jsString = "javascript:getLocation(" + longitude + "," + latitude + ")";
                            webView.loadUrl(jsString);
                        });
                        mlocationClient.stopLocation();
                        mlocationClient.onDestroy();
                    }
                    else {
                        Log.e(tag, "定位失败~");
                        webView.post(() -> webView.loadUrl("javascript:getLocation()"));
                        mlocationClient.stopLocation();
                        mlocationClient.onDestroy();
                    }
                }
            }
        });
        //启动定位
        mlocationClient.startLocation();
    }
    /**
     * Platform fallback: picks the best enabled provider and requests one update, sending the same
     * getLocation script format as the AMap path.
     */
    private void startLocation() {
        //获取地理位置管理器
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(new Criteria(), true);
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                if (location != null) {
                    final double latitude = location.getLatitude();//获取纬度
                    final double longitude = location.getLongitude();//获取经度
                    //定位成功便发送postMessage
                    Log.e(tag, "定位成功~" + longitude + latitude);
                    webView.post(() -> {
                        final String jsString = "javascript:getLocation(" + longitude + "," + latitude + ")";
                        webView.loadUrl(jsString);
                    });
                    //移除服务监听
                    locationManager.removeUpdates(listener);
                } else {
                    webView.post(() -> webView.loadUrl("javascript:getLocation()"));
                }
            }
        };
        // A null looper means the update is delivered on the calling thread's looper.
        locationManager.requestSingleUpdate(provider, listener, null);

    }

    /**
     * Shared entry for location requests. With location services off or permission refused, the
     * page gets getLocation() with no arguments. Once permission is granted, builds where
     * UIUtil.isDriver() is true use the platform LocationManager and all others use the AMap
     * client.
     */
    public void permissionCheck() {
        if (UIUtil.isLocationEnabled()) {
            Log.e(tag, "已打开定位");
            new UsesPermission(MainActivity.this,
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION") {
                @Override
                protected void onTrue(ArrayList<String> trueList) {
                    Log.e(tag, "已获取定位权限~");
                    if (UIUtil.isDriver()) {
                        Log.e("包名", "化工宝~");
                        startLocation();
                    } else
                        initLocate();
                }

                @Override
                protected void onFalse(ArrayList<String> trueList, ArrayList<String> falseList, ArrayList<String> unPromptList) {
                    super.onFalse(trueList, falseList, unPromptList);
                    Log.e(tag, "未获取定位权限~");
                    webView.post(() -> webView.loadUrl("javascript:getLocation()"));
                }
            };
        } else {
            Log.e(tag, "未打开");
            webView.post(() -> webView.loadUrl("javascript:getLocation()"));
        }
    }

    /**
     * Sequence ids read by onEventMainThread for payment events; nothing in this class assigns
     * them.
     */
    public String alipaySid = "";
    public String wxpaySid = "";

    /**
     * Reports only the location state to the page without fetching a position: getLocation('3')
     * when services are off, '2' when permission is refused and '1' when it is granted.
     */
    public void openLocation() {
        if (!UIUtil.isLocationEnabled()) {
            Log.e(tag, "未打开");
            webView.post(() -> webView.loadUrl("javascript:getLocation('3')"));
        } else {
            Log.e(tag, "打开了");

            //打开了地理的开关
            new UsesPermission(MainActivity.this,
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION") {
                @Override
                protected void onTrue(ArrayList<String> trueList) {
                    Log.e("权限获取", "已获取定位权限~");
                    webView.post(() -> webView.loadUrl("javascript:getLocation('1')"));
                }

                @Override
                protected void onFalse(ArrayList<String> trueList, ArrayList<String> falseList, ArrayList<String> unPromptList) {
                    super.onFalse(trueList, falseList, unPromptList);
                    Log.e(tag, "未获取定位权限~");
                    webView.post(() -> webView.loadUrl("javascript:getLocation('2')"));
                }
            };
        }

    }
    /**
     * Enables foreground dispatch if an adapter already exists, then constructs NFCUtils with this
     * activity; onResume repeats the enable check after this call.
     */
    public void nfc(){
        if (NFCUtils.mNfcAdapter != null){
            NFCUtils.mNfcAdapter.enableForegroundDispatch(this, NFCUtils.mPendingIntent, NFCUtils.mIntentFilter, NFCUtils.mTechList);
        }
        new NFCUtils(this);

    }

    /**
     * Once storage permission is granted, downloads the URL to a file named 授权委托书.docx. On success
     * it opens the system document picker starting at the downloaded path. Request code 1 has no
     * branch in onActivityResult, so the picked document is not handled here, and download
     * failures are only printed.
     */
    public void downLoadDatabase(String downLoadUrl) {
        new UsesPermission(MainActivity.this,
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE") {
            @Override
            protected void onTrue(ArrayList<String> trueList) {
                Log.e("权限获取", "已获取读写权限~");
                Log.e("URL", downLoadUrl);
                DownloadManager downloadManager = new DownloadManager(UIUtil.getContext(), downLoadUrl, "授权委托书.docx");
                downloadManager.setListener(new DownlManagerListener() {
                    @Override
                    public void onSuccess(String path) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        Uri uri = Uri.parse(path);
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                        startActivityForResult(intent, 1);
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onPrepare() {
                    }
                });
                downloadManager.download();
            }
        };
    }

    /**
     * Fills the layout with the system name and a QR code that carries the logo, then draws the
     * layout into a white ARGB_8888 bitmap. Once storage permission is granted, that bitmap is
     * saved to the gallery under the title 二维码; a null result shows the failure toast.
     */
    public void saveImage(String sysName, String qrCode) {
        RelativeLayout relativeLayout = findViewById(R.id.rl);
        relativeLayout.setVisibility(View.GONE);
        TextView tv = findViewById(R.id.tv);
        ImageView iv = findViewById(R.id.img);
        Bitmap logo = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo);
        Bitmap bitmap = QrCodeUtil.createQrCodeWithLogo(qrCode, logo);
        tv.setText(sysName);
        iv.setImageBitmap(bitmap);

        // The bitmap is sized from the layout's current width and height, so both must be nonzero
        // or createBitmap throws.
        Bitmap bitmap2 = Bitmap.createBitmap(relativeLayout.getWidth(), relativeLayout.getHeight(), Bitmap.Config.ARGB_8888); //生成和控件等大的bitmap
        Canvas canvas = new Canvas(bitmap2);
        canvas.drawColor(Color.WHITE); // 设置背景色
        // Calling layout() with the same bounds before draw() positions the child views at that
        // size before they are painted onto the canvas.
        relativeLayout.layout(0, 0, relativeLayout.getWidth(), relativeLayout.getHeight());
        relativeLayout.draw(canvas);  //画在bitmap上面

        new UsesPermission(MainActivity.this,
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE") {
            @Override
            protected void onTrue(ArrayList<String> trueList) {
                Log.e("权限获取", "已获取读写权限~");
                String result =
                        UIUtil.saveBitmapToGallery(getApplicationContext(), bitmap2, "二维码");
                if (result != null) {
                    Toast.makeText(getApplicationContext(), "图片保存成功！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "图片下载失败，请重新下载！", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

}
