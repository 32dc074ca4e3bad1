package com.evtelio.bike.util;

import android.content.Context;
import android.os.Environment;

import com.evtelio.bike.base.EvtelioApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's cache and download folders, and writing a stream to a file. The folders are the app's
 * own on external storage when it is mounted, else in internal storage.
 */
public class FileUtil {

    public static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The cache folder's path (created if missing), without a trailing separator.
     */
    public static String getCacheDirectory() {
        Context context = EvtelioApplication.getInstance();
        File dir = null;
        if (isExternalStorageReady()) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return ensureDirectory(dir).getAbsolutePath();
    }

    /**
     * The download folder's path (created if missing), without a trailing separator.
     */
    public static String getDownloadDirectory() {
        Context context = EvtelioApplication.getInstance();
        File dir = null;
        if (isExternalStorageReady()) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        }
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        return ensureDirectory(dir).getAbsolutePath();
    }

    private static File ensureDirectory(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Copies the stream into the file (replacing it, creating its folder) and closes the stream.
     * Returns false when there is no stream or the copy fails.
     */
    public static boolean writeStreamToFile(InputStream inputStream, File file) {
        if (inputStream == null || file == null) {
            return false;
        }
        OutputStream outputStream = null;
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                ensureDirectory(parent);
            }
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            return true;
        } catch (IOException e) {
            LogUtil.logException(e);
            return false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                LogUtil.logException(e);
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
            }
        }
    }
}
