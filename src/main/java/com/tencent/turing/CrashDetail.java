/*
 * Encodes one crash record as seven tagged fields, tags 0 to 6 in ascending order, and decodes it
 * back; only the time and the exception name are required when reading.
 */
package com.tencent.turing;

/**
 * One stored crash: when and where it happened, and its stack.
 */
public final class CrashDetail extends JceStruct {
    public long time = 0;
    public String exceptionName = "";
    public String message = "";
    public String stack = "";
    public String threadName = "";
    public String processName = "";
    public String packageName = "";

    @Override
    public void writeTo(JceOutputStream os) {
        // Time goes out as a LONG field, so it must be read back through the long overload.
        os.write(time, 0);
        os.writeString(exceptionName, 1);
        os.writeString(message, 2);
        os.writeString(stack, 3);
        os.writeString(threadName, 4);
        os.writeString(processName, 5);
        os.writeString(packageName, 6);
    }

    @Override
    public void readFrom(JceInputStream is) {
        time = is.read(time, 0, true);
        exceptionName = is.readString(1, true);
        // An absent optional field reads back as null, replacing the field's starting value.
        message = is.readString(2, false);
        stack = is.readString(3, false);
        threadName = is.readString(4, false);
        processName = is.readString(5, false);
        packageName = is.readString(6, false);
    }
}
