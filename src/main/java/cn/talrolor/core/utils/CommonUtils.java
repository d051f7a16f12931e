/*
 * Builds a photo file name from the current time, with milliseconds so two shots in the same
 * second differ and Locale.US so the digits stay ASCII.
 */
package cn.talrolor.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
    /**
     * 以当前时间命名照片
     */
    public static String getPhotoFileName() {
        return new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }
}
