package com.yc.basis.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.yc.basis.entrance.MyApplication;

import java.io.File;

/** 路径与 Uri 的转换。 */
public class FileUtilOld {
    /**
     * A string with a scheme (content://, file://) is parsed as it is; anything else is a file
     * path.
     */
    public static Uri fileToUri(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("/") || Uri.parse(path).getScheme() == null) {
            return Uri.fromFile(new File(path));
        }
        return Uri.parse(path);
    }

    /** FileProvider content Uri (authority packageName + ".fileprovider"), grantable to other apps. */
    public static Uri fileToUri(File file) {
        Context context = MyApplication.getContext();
        // The authority must match the FileProvider declared in the manifest, and the file must
        // lie under one of its paths. Otherwise getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
