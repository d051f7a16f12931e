/*
 * Drives the main activity's page tools through Robolectric. Each test sends a JSON message
 * through call, which leads the app to start a scanner, camera, album, map or permission dialog.
 * The test then plays back the user's or the system's answer through shadows and checks what the
 * page receives. Scan results reach the page as evaluated JavaScript, read by evaluated; location
 * answers arrive as javascript: URLs, read by lastUrl. The helpers take started activities out of
 * the queue in order, so every answer must follow the start it answers.
 */
package cn.talrolor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PageToolsTest extends AppTest {

    /**
     * Holds only the most recent script, so each scan must be checked before the next one replaces
     * it.
     */
    private String evaluated() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private void scanResult(String text) {
        // Takes the oldest pending start-for-result out of the queue, so a second scan in the same
        // test answers the second start; with no start pending the request is null and the test
        // fails.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Answers with RESULT_OK and the text under CameraScan.SCAN_RESULT; idle then runs
        // whatever the app posted in reply.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, text));
        idle();
    }

    @Test
    public void scanCodeHandsThePageJsonOrAString() {
        grant(Manifest.permission.CAMERA);
        launch();
        call("{\"scanCode\":\"\"}");
        // Peeks rather than gets, so the start stays queued for scanResult to take.
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // scanCode and gotoScan start their scans under different request codes, 0x3333 here and
        // 0x4444 below.
        assertEquals(0x3333, started.requestCode);
        scanResult("{\"no\":1}");
        // Text that parses as a JSON object is passed on unquoted as an object literal, while the
        // plain text below arrives as a quoted string.
        assertEquals("scanCode({\"no\":1})", evaluated());
        call("{\"scanCode\":\"\"}");
        scanResult("A-1");
        assertEquals("scanCode(\"A-1\")", evaluated());
    }

    @Test
    public void posScanSplitsAfterSevenCharacters() {
        grant(Manifest.permission.CAMERA);
        launch();
        call("{\"gotoScan\":\"\"}");
        assertEquals(0x4444, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        scanResult("1234567890");
        // A scan longer than seven characters is split into its first seven and the rest:
        // 1234567890 gives 1234567 and 890.
        assertEquals("getScanData([\"1234567\",\"890\"])", evaluated());
        call("{\"gotoScan\":\"\"}");
        scanResult("1234567");
        // Exactly seven characters give a one-element array, with no empty second part.
        assertEquals("getScanData([\"1234567\"])", evaluated());
    }

    /**
     * Taps the view showing exactly this text anywhere under the content root, then idles so the
     * tap's work runs; if no view matches, find returns null and performClick throws.
     */
    private void click(String text) {
        TextView button = find(activity.findViewById(android.R.id.content), text);
        button.performClick();
        idle();
    }

    /**
     * Depth-first search returning the first TextView, in child order, whose whole text equals the
     * given text; contentEquals also compares styled CharSequence text, and null comes back when
     * nothing matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void fileInputTakesAPhotoOrPicksFromTheAlbum() {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // Every answer the app gives the page's file input is stored here in order, null included,
        // so the list counts callbacks as well as holding their values.
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> page = chosen::add;
        // Called as WebView would call it when the page opens a file input, with params passed as
        // null; the app then shows the sheet whose buttons click looks for.
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, page, null);
        click("拍照");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent wraps the capture intent under EXTRA_INTENT, so the camera action is
        // read from inside it.
        Intent capture = camera.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to a URI under the cn.talrolor.core.fileProvider authority,
        // in a path starting with photo.
        assertEquals("cn.talrolor.core.fileProvider", photo.getAuthority());
        assertEquals("photo", photo.getPathSegments().get(0));
        // The result carries no data, yet the page gets the photo URI, so the app answers with the
        // output URI it chose rather than with anything read from the result.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(photo, chosen.get(0)[0]);

        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, page, null);
        click("从相册选择");
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) album.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // The album answers with its pick as the result's data, and that URI is what the page
        // receives.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen.get(1)[0]);

        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, page, null);
        // Cancelling the sheet answers the page at once with null.
        click("取消");
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, page, null);
        click("从相册选择");
        // A cancelled album result also answers null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Four answers in all show that each of the four file inputs was answered exactly once.
        assertEquals(4, chosen.size());
        assertNull(chosen.get(2));
        assertNull(chosen.get(3));
    }

    /**
     * Turns the GPS and network providers on or off together, so the app sees location as wholly
     * on or off; the returned shadow lets a test feed a fix to registered listeners.
     */
    private ShadowLocationManager location(boolean on) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        return shadowOf(manager);
    }

    /** The user's answer to the permission dialog */
    private void answer(int result) {
        // Gives every requested permission of the latest request the same result and calls
        // onRequestPermissionsResult with that request's code, as the system would after the
        // dialog; idle runs what the app posts in reply.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    @Test
    public void driverLocatesThroughLocationManager() {
        // The app kind is set before launch; for a driver, getLocation is answered from
        // LocationManager updates.
        setting("app_kind", "driver");
        ShadowLocationManager manager = location(true);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        call("{\"getLocation\":\"\"}");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.25);
        here.setLongitude(121.5);
        // simulateLocation reaches only listeners already registered, so this shows that the
        // getLocation call asked for updates.
        manager.simulateLocation(here);
        idle();
        // Longitude comes first: 121.5, then 31.25.
        assertEquals("javascript:getLocation(121.5,31.25)", lastUrl());
    }

    @Test
    public void locationOffOrRefusedGivesThePageNoPosition() {
        setting("app_kind", "driver");
        location(false);
        launch();
        call("{\"getLocation\":\"\"}");
        // With both providers off, the page gets an empty getLocation call.
        assertEquals("javascript:getLocation()", lastUrl());
        location(true);
        // Loading about:blank moves lastUrl off the earlier empty answer, so the assertion below
        // passes only if the refusal produced a new one.
        activity.webView.loadUrl("about:blank");
        call("{\"getLocation\":\"\"}");
        // Location is on now but this test granted no permission, so a request is pending for
        // answer to refuse.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("javascript:getLocation()", lastUrl());
    }

    @Test
    public void openLocationTellsOffGrantedOrRefused() {
        location(false);
        launch();
        call("{\"openLocation\":\"\"}");
        // openLocation answers with a status as a quoted string: 3 when location is off, 2 when
        // permission is refused, 1 when it is granted.
        assertEquals("javascript:getLocation('3')", lastUrl());
        location(true);
        call("{\"openLocation\":\"\"}");
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("javascript:getLocation('2')", lastUrl());
        call("{\"openLocation\":\"\"}");
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("javascript:getLocation('1')", lastUrl());
    }

    @Test
    public void geolocationPromptGrantsTheOriginAndAilayouChecksLocation() {
        List<String> granted = new ArrayList<>();
        // Records the origin and allow joined into one string per prompt.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> granted.add(origin + allow);
        location(false);
        launch();
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:8080", callback);
        idle();
        // For the default app kind the prompt loads nothing new into the page, and lastUrl is
        // still the launch address.
        assertEquals("http://127.0.0.1:8080", lastUrl());
        // The kind is switched after launch and still changes the next prompt, so it is read when
        // the prompt comes, not at start.
        setting("app_kind", "ailayou");
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:8080", callback);
        idle();
        // With location off, the ailayou kind answers the page with an empty getLocation call.
        assertEquals("javascript:getLocation()", lastUrl());
        // Both prompts grant the origin whatever the kind or location state, with allow true each
        // time.
        assertEquals(Arrays.asList("http://127.0.0.1:8080true", "http://127.0.0.1:8080true"), granted);
    }

    @Test
    public void toLocationNavigatesWithAMapOrAsksToInstallIt() {
        launch();
        String msg = "{\"toLocation\":{\"latitude\":\"31.25\",\"longitude\":\"121.5\"}}";
        // Without the com.autonavi.minimap package installed, only a toast asks the user to
        // install the map app.
        call(msg);
        assertEquals("您还未安装高德地图,请安装后重试!", ShadowToast.getTextOfLatestToast());
        install("com.autonavi.minimap");
        call(msg);
        Uri navi = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("androidamap", navi.getScheme());
        // Latitude and longitude reach the androidamap URI unchanged, as the strings the page
        // sent.
        assertEquals("31.25", navi.getQueryParameter("lat"));
        assertEquals("121.5", navi.getQueryParameter("lon"));
    }

    @Test
    public void copyUrlPutsItOnTheClipboard() {
        launch();
        call("{\"copyURL\":\"http://127.0.0.1:8080/#/share?id=3\"}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The URL is copied as given, fragment and query included, as the clip's first item, and a
        // toast confirms it.
        assertEquals("http://127.0.0.1:8080/#/share?id=3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制链接到剪切板", ShadowToast.getTextOfLatestToast());
    }
}
