/*
 * Covers how the main activity starts and navigates: what the WebView loads at launch or on a new
 * launch intent, which links leave it, NFC tag reading, the cashier's second screen and the back
 * button. Each test launches through AppTest's helpers and reads the outcome from the WebView's
 * last loaded URL, the started intents, the log or the latest dialog.
 */
package cn.talrolor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.talrolor.core.activity.MainActivity;
import cn.talrolor.core.web.AndroidInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheH5Site() {
        MainActivity main = launch();
        // Prints the loaded URL to the test output; nothing checks the printout.
        System.out.println("MainActivity loaded " + lastUrl());
        assertTrue(main.webView.getSettings().getJavaScriptEnabled());
        // The page reaches the app through an AndroidInterface registered under the name android.
        assertTrue(shadowOf(main.webView).getJavascriptInterface("android") instanceof AndroidInterface);
        assertEquals("http://127.0.0.1:8080", lastUrl());
    }

    @Test
    public void httpLinksStayInTheWebViewOthersOpenTheirApp() {
        launch();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // False keeps https links inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://127.0.0.1:8080/#/a"));
        // Other schemes such as tel: are taken by the app, which returns true and starts an
        // ACTION_VIEW intent for the link.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    /**
     * Builds a launcher intent whose key extra is a Bundle holding the path.
     */
    private static Intent withPath(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        return launcherIntent().putExtra("key", bundle);
    }

    @Test
    public void launchWithAPathOpensThatPage() {
        setting("h5_url", "http://127.0.0.1:9090");
        launch(withPath("/#/order?id=7"));
        // The path is appended unchanged to the h5_url setting, which replaces the default
        // address.
        assertEquals("http://127.0.0.1:9090/#/order?id=7", lastUrl());
    }

    @Test
    public void newLaunchIntentWhileRunningOpensItsPath() {
        launch();
        // A launch intent reaching the running activity also loads its path, against the default
        // address.
        controller.newIntent(withPath("/#/mine"));
        assertEquals("http://127.0.0.1:8080/#/mine", lastUrl());
    }

    @Test
    public void nfcTagIsReadWithoutReloadingThePage() {
        // NFC is declared as a system feature before launch; without it
        // NfcAdapter.getDefaultAdapter gives null.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        launch(withPath("/#/first"));
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // Launching enables foreground dispatch for the activity.
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        // Sets lastUrl to a known value, so the check below can show that the tag did not reload
        // the page.
        activity.webView.loadUrl("javascript:shown()");
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(NdefRecord.createTextRecord("zh", "油罐-12"))})
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x0A, (byte) 0xFF});
        controller.newIntent(tag);
        assertEquals("油罐-12", ShadowLog.getLogsForTag("NFC").get(0).msg);
        // The text record's payload is logged under the tag NFC and the id under CFN as upper-case
        // hex: 0x0A, 0xFF gives 0AFF.
        assertEquals("0AFF", ShadowLog.getLogsForTag("CFN").get(0).msg);
        assertEquals("javascript:shown()", lastUrl());
        controller.pause();
        // Pausing disables dispatch again.
        assertSame(activity, shadowOf(adapter).getDisabledActivity());
    }

    @Test
    public void cashierShowsTheCustomerDisplay() {
        setting("app_kind", "cashier");
        // Adds a second display, which the cashier kind uses for the customer's screen.
        ShadowDisplayManager.addDisplay("w480dp-h320dp", 2);
        launch();
        // The app asks for the overlay permission through the system settings screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        Dialog display = ShadowDialog.getLatestDialog();
        assertTrue(display.isShowing());
        // The dialog's content holds a WebView as its first child, loading the consumer route of
        // the same site with the same android interface.
        WebView page = (WebView) ((ViewGroup) display.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:8080/#/consumer", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("android") instanceof AndroidInterface);
    }

    @Test
    public void backGoesBackThenClosesTheSheetThenFinishes() {
        launch();
        // With history, back only goes back one page.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        List<Uri[]> chosen = new ArrayList<>();
        // An open file input makes the next back close the chooser sheet.
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, chosen::add, null);
        activity.onBackPressed();
        assertEquals(1, chosen.size());
        // Closing the sheet answers the file input with null, and the activity stays open.
        assertNull(chosen.get(0));
        assertFalse(activity.isFinishing());
        // With no history and no sheet, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
