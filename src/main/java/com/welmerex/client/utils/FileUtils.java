/*
 * Keeps the one splash image in a file whose path is the app's files directory path with
 * starting.jpg appended; saveFile overwrites it and getFile decodes it back.
 */
package com.welmerex.client.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

    public static void saveFile(Context mContext, byte[] bytes) throws Exception {
        String filename = mContext.getFilesDir() + "starting.jpg";
        FileOutputStream output = new FileOutputStream(filename);
        output.write(bytes);
        output.close();
        Log.e("xccccc", "xc==保存图片=" + filename);
    }

    /**
     * Returns null when the file is absent; BitmapFactory also returns null when the bytes cannot
     * be decoded.
     */
    public static Bitmap getFile(Context mContext) {
        String filename = mContext.getFilesDir() + "starting.jpg";
        File file = new File(filename);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }
}
