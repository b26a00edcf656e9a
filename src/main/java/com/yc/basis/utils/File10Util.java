package com.yc.basis.utils;

import android.content.Context;

import com.yc.basis.entrance.MyApplication;

import java.io.File;

/** 应用私有目录下的文件夹（不需要存储权限）。 */
public class File10Util {
    /**
     * The folder {@code name} under the app's external files dir, or under filesDir when there is
     * no external storage; created when missing.
     */
    public static String getBasePath(String name) {
        Context context = MyApplication.getContext();
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so files then go to
        // internal storage.
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, name);
        // A failed mkdirs is only logged, and the path is still returned even if it does not
        // exist.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            MyLog.d("File10Util", "mkdirs failed: " + dir);
        }
        return dir.getAbsolutePath();
    }
}
