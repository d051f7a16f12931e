/*
 * Downloads a URL into the public Downloads folder on a new thread. The caller builds it, sets a
 * listener, then calls download(). Every callback is posted through one main-looper Handler, so
 * onPrepare is queued before the worker can post its result and always runs first.
 */
package cn.talrolor.core.utils.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import cn.talrolor.core.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 在子线程中把url下载到公共下载目录，结果回调到主线程
 */
public class DownloadManager {
    private final Context context;
    private final String url;
    private final String fileName;
    private DownlManagerListener listener;

    public DownloadManager(Context context, String url) {
        this(context, url, FileUtil.getFileNameByUrl(url));
    }

    public DownloadManager(Context context, String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    public DownloadManager setListener(DownlManagerListener listener) {
        this.listener = listener;
        return this;
    }

    public void download() {
        Handler main = new Handler(context.getMainLooper());
        // The listener must be set before this; a null listener makes the method reference throw
        // at once.
        main.post(listener::onPrepare);
        new Thread(() -> {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            folder.mkdirs();
            File file = new File(folder, fileName);
            // FileOutputStream truncates, so an existing file of the same name is overwritten.
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int length; (length = in.read(buffer)) != -1; )
                    out.write(buffer, 0, length);
            } catch (IOException e) {
                // The return keeps onSuccess from being posted after a failure.
                main.post(() -> listener.onFailed(e));
                return;
            }
            // Posted only after both streams have closed, so the file is complete when onSuccess
            // runs.
            main.post(() -> listener.onSuccess(file.getAbsolutePath()));
        }).start();
    }
}
