/*
 * Resolves files under the app's private files directory and takes a file name from a URL.
 */
package cn.talrolor.core.utils;

import java.io.File;

public class FileUtil {
    /**
     * 应用私有目录下的文件夹（拍照目录需与file_paths.xml一致）
     */
    public static class PATH {
        public static final String ETC_PHOTO = "photo";
    }

    /**
     * 应用私有目录下的文件，文件夹不存在时创建
     */
    public static File createFile(String dir, String name) {
        File folder = new File(UIUtil.getContext().getFilesDir(), dir);
        // Any result of mkdirs is ignored; the returned File is only a path, and no file is
        // created.
        folder.mkdirs();
        return new File(folder, name);
    }

    /**
     * url路径的最后一段
     */
    public static String getFileNameByUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
