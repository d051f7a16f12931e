/*
 * Download callbacks run on the main thread: onPrepare first, then exactly one of onSuccess with
 * the absolute path or onFailed with the IOException.
 */
package cn.talrolor.core.utils.download;

/**
 * 下载回调，在主线程中调用
 */
public interface DownlManagerListener {
    void onPrepare();

    void onSuccess(String path);

    void onFailed(Throwable e);
}
