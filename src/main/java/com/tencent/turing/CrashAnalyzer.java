package com.tencent.turing;

import android.content.Context;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Turns a caught Throwable into a CrashDetail, tells which kind of crash it is, and packs stored
 * crashes for upload.
 */
public final class CrashAnalyzer {

    /** Where a crash happened, filled in by CrashCollector. */
    public static final class CrashInfo {
        String stack = "";
        String threadName = "";
        String processName = "";

        public static CrashInfo create() {
            return new CrashInfo();
        }

        public CrashInfo setStack(String stack) {
            this.stack = stack;
            return this;
        }

        public CrashInfo setThreadName(String threadName) {
            this.threadName = threadName;
            return this;
        }

        public CrashInfo setProcessName(String processName) {
            this.processName = processName;
            return this;
        }
    }

    /** Who sends the crashes. */
    public static final class AppInfo {
        String packageName = "";
        String appInfo = "";
        String version = "";
        String channel = "";

        public static AppInfo create() {
            return new AppInfo();
        }

        public AppInfo setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public AppInfo setAppInfo(String appInfo) {
            this.appInfo = appInfo;
            return this;
        }

        public AppInfo setVersion(String version) {
            this.version = version;
            return this;
        }

        public AppInfo setChannel(String channel) {
            this.channel = channel;
            return this;
        }
    }

    /**
     * The full stack trace when one of its frames lies in a class whose name starts with the
     * prefix; otherwise "", since the crash is not the library's.
     */
    public static String getStackInfo(Throwable throwable, String prefix) {
        if (throwable == null) {
            return "";
        }
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            for (StackTraceElement element : t.getStackTrace()) {
                if (element.getClassName().startsWith(prefix)) {
                    StringWriter writer = new StringWriter();
                    throwable.printStackTrace(new PrintWriter(writer));
                    return writer.toString();
                }
            }
        }
        return "";
    }

    /**
     * The crash's kind: a non-negative number from the exception line and the top frame, so the
     * same crash gets the same kind. -1 when there is no stack to store.
     */
    public static int getCrashScene(String stack) {
        if (TextUtils.isEmpty(stack)) {
            return -1;
        }
        String[] lines = stack.split("\n");
        String key = lines.length > 1 ? lines[0] + lines[1].trim() : lines[0];
        return key.hashCode() & 0x7fffffff;
    }

    public CrashDetail analyze(Context context, Throwable throwable, CrashInfo info) {
        CrashDetail detail = new CrashDetail();
        detail.time = System.currentTimeMillis();
        detail.exceptionName = throwable == null ? "" : throwable.getClass().getName();
        detail.message = throwable == null ? "" : TuringUtil.nullToEmpty(throwable.getMessage());
        detail.stack = info.stack;
        detail.threadName = info.threadName;
        detail.processName = info.processName;
        detail.packageName = TuringUtil.getPackageName(context);
        return detail;
    }

    public static byte[] encodeCrashList(ArrayList<CrashDetail> crashes) {
        JceOutputStream os = new JceOutputStream();
        os.write(crashes, 0);
        return os.toByteArray();
    }

    /** The app info at tags 0 to 3, then the encoded crash list at tag 4. */
    public static byte[] buildUploadData(AppInfo appInfo, byte[] crashList) {
        if (crashList == null) {
            return null;
        }
        JceOutputStream os = new JceOutputStream();
        os.writeString(appInfo.packageName, 0);
        os.writeString(appInfo.appInfo, 1);
        os.writeString(appInfo.version, 2);
        os.writeString(appInfo.channel, 3);
        os.write(crashList, 4);
        return os.toByteArray();
    }
}
