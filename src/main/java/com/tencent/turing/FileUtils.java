/*
 * Static helpers that DataStore chains to build paths under a private app directory and to write
 * and read encoded files. encode compresses with TuringUtil.deflateCopy, then runs teaEncrypt with
 * the value from getEncodedServerUrlCopy. decode reads the file and undoes these steps in reverse
 * with teaDecryptChecked and inflateCopy. The path helpers return null instead of throwing when an
 * input is empty or a directory cannot be made.
 */
package com.tencent.turing;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 文件封装类
 */

public final class FileUtils {
    /**
     * Looked up from StringTable on first use and reused by later calls.
     */
    private String cacheDirName;

    /**
     * Returns null without a context or when the name is empty. getDir creates the directory if
     * needed.
     */
    public File getCacheDir(Context context) {
        if (context == null)
            return null;
        if (TextUtils.isEmpty(cacheDirName))
            cacheDirName = StringTable.get(StringTable.STORAGE_NAME);
        if (TextUtils.isEmpty(cacheDirName))
            return null;
        return context.getDir(cacheDirName, Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing directory or the one just created; null when the parent is null or
     * mkdirs fails.
     */
    public static File ensureSubDir(File parent, String child) {
        if (parent == null)
            return null;
        File newDir = new File(parent.getAbsolutePath() + File.separator + child);
        if (newDir.exists())
            return newDir;
        boolean created = newDir.mkdirs();
        if (!created)
            return null;
        return newDir;
    }

    public static String joinPath(String dir, String fileName) {
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(fileName))
            return null;
        String newDir = dir + File.separator + fileName;
        return newDir;
    }

    /**
     * Null or empty input gives null, which DataStore treats as a failed save.
     */
    public static byte[] encode(byte[] data) {
        if (data == null || data.length <= 0)
            return null;
        byte[] deflated = TuringUtil.deflateCopy(data);
        byte[] outBytes = TuringUtil.teaEncrypt(deflated, TuringUtil.getEncodedServerUrlCopy());
        return outBytes;
    }

    public static byte[] decode(String path) {
        if (TextUtils.isEmpty(path))
            return null;
        byte[] content = TuringUtil.readFileBytes(new File(path));
        byte[] decode = TuringUtil.teaDecryptChecked(content, TuringUtil.getEncodedServerUrlCopy());
        // A null from teaDecryptChecked ends the read before inflating.
        if (decode == null)
            return null;
        return TuringUtil.inflateCopy(decode);
    }

    /**
     * Replaces any existing file. Any Throwable, including one from a null data array, gives
     * false, and the stream is closed in every case.
     */
    public static boolean writeBytes(String fileName, byte[] data) {
        if (TextUtils.isEmpty(fileName))
            return false;

        BufferedOutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(fileName));
            stream.write(data);
            stream.flush();
        } catch (Throwable e) {
            return false;
        } finally {
            TuringUtil.closeQuietly(stream);
        }
        return true;
    }

    /**
     * Creates the directory when missing and returns null for an empty path or a failed mkdirs;
     * otherwise returns whatever File.listFiles gives, which is null on an I/O error.
     */
    public static File[] listFiles(String parent) {
        if (TextUtils.isEmpty(parent))
            return null;
        File dir = new File(parent);
        boolean successful = false;
        if (!dir.exists()) {
            successful = dir.mkdirs();
            if (!successful)
                return null;
        }
        return dir.listFiles();
    }
}
