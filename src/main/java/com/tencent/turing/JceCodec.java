package com.tencent.turing;

import java.nio.ByteBuffer;

/**
 * Wire constants of the tag/type-headed encoding. Each field starts with a tag byte and a type
 * byte; fixed-size numbers are big-endian, strings and byte arrays carry an int length, lists and
 * maps an int count, and a nested struct ends with a STRUCT_END header.
 */
public final class JceCodec {
    static final byte INT = 1;
    static final byte LONG = 2;
    static final byte FLOAT = 3;
    static final byte DOUBLE = 4;
    static final byte STRING = 5;
    static final byte BYTES = 6;
    static final byte LIST = 7;
    static final byte MAP = 8;
    static final byte STRUCT = 9;
    static final byte STRUCT_END = 10;

    private JceCodec() {
    }

    /** The bytes written so far, from the start of the buffer to its position. */
    public static byte[] bufferToBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, bytes, 0, bytes.length);
        return bytes;
    }
}
