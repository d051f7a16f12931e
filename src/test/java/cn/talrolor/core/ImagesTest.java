/*
 * Tests the image-saving and download paths of the page bridge against a local HTTP server. Each
 * test starts a server on a free loopback port that serves the app logo for any path under
 * /files/, grants storage permissions and launches MainActivity. The tests send bridge messages
 * and then check toasts, MediaStore image rows, the view that shows the QR card, and started
 * intents. Downloads run on their own thread, so await polls and runs the main looper until the
 * posted callback has happened.
 */
package cn.talrolor.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Native graphics give bitmaps real pixels, which the QR decode below needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest extends AppTest {
    /**
     * Read relative to the working directory, so tests must run from the module folder.
     */
    private static final byte[] PNG = read("src/main/res/drawable/logo.png");
    private HttpServer server;
    private String site;

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which site then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path under /files/ gets the same PNG bytes; other paths fall to the server's 404,
        // which URL.openStream turns into an IOException.
        server.createContext("/files/", exchange -> {
            exchange.sendResponseHeaders(200, PNG.length);
            exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        // Granted before launch, so permission checks made while the activity starts already pass.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        launch();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Lets the download thread finish and its callback run on the main thread */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 tries of 50 ms, about 5 seconds; on timeout it returns quietly and the
        // assertions that follow report the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static int galleryCount() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void saveImgDownloadsThePictureIntoTheGalleryOrSaysItFailed() throws Exception {
        // The served file reaches the gallery through the download path, which is why the count is
        // polled and not read at once.
        call("{\"saveImg\":{\"filePath\":\"" + site + "/files/logo.png\"}}");
        await(() -> galleryCount() == 1);
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        assertEquals(1, galleryCount());
        call("{\"saveImg\":{\"filePath\":\"" + site + "/missing.png\"}}");
        // Two toasts in total: the earlier success and this failure from the 404.
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("图片下载失败，请重新下载！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveImageDecodesBase64IntoTheGallery() {
        // The base64 path runs on the main thread, so the result is there once call returns, with
        // no await.
        call("{\"saveImage\":\"data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP) + "\"}");
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        assertEquals(1, galleryCount());
    }

    @Test
    public void qrCardsAreDrawnAndSaved() throws Exception {
        call("{\"allDownQRcode\":[{\"qrCode\":\"http://127.0.0.1:8080/#/q?id=1\",\"sysName\":\"一号罐\"},"
                + "{\"qrCode\":\"http://127.0.0.1:8080/#/q?id=2\",\"sysName\":\"二号罐\"}]}");
        // One toast per card, two in all, with the success text last.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("图片保存成功！", ShadowToast.getTextOfLatestToast());
        // The img view holds the last card drawn, so its QR code should decode to the second
        // entry.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        // Decoding the rendered pixels with ZXing proves the logo in the centre leaves the code
        // readable.
        assertEquals("http://127.0.0.1:8080/#/q?id=2", new QRCodeReader().decode(image).getText());
        // One gallery row per card.
        assertEquals(2, galleryCount());
    }

    @Test
    public void downloadUrlSavesTheDocumentAndOpensThePicker() throws Exception {
        call("{\"topage\":{\"downloadUrl\":\"" + site + "/files/letter.docx\"}}");
        // The document picker starts only after the download thread finishes, so the test waits
        // for the started intent.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Saved under a fixed name, not letter.docx from the URL, so the name comes from the
        // topage handler.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "授权委托书.docx");
        assertEquals(saved.getAbsolutePath(), picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString());
        // The bytes match the PNG because the server sends the logo for every /files/ path.
        assertArrayEquals(PNG, read(saved.getPath()));
    }
}
