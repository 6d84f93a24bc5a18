/*
 * Encodes values into one ByteBuffer, which is replaced by a larger copy whenever a write would
 * not fit. Every value goes through writeHead for its tag and type, then its body. Lists and maps
 * call back into write(Object, tag) for each item, and a struct writes its own fields through
 * writeTo between a STRUCT header and an end marker.
 */
package com.tencent.turing;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

/**
 * Writes tagged fields into a growing buffer; see JceCodec for the layout.
 */
public final class JceOutputStream {
    private ByteBuffer buffer;
    private Charset charset = Charset.forName("UTF-8");

    public JceOutputStream(int capacity) {
        // Starts at 64 bytes at least, so a zero or negative capacity still gives a usable buffer.
        buffer = ByteBuffer.allocate(Math.max(capacity, 64));
    }

    public JceOutputStream() {
        this(128);
    }

    public void setEncoding(String encoding) {
        charset = Charset.forName(encoding);
    }

    /**
     * Returns the live buffer; after a later grow it is no longer the one being written.
     */
    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    /**
     * Copies only the bytes written so far; writing can go on afterwards.
     */
    public byte[] toByteArray() {
        return JceCodec.bufferToBytes(buffer);
    }

    private void reserve(int len) {
        if (buffer.remaining() < len) {
            // The new size is twice the old capacity plus the need, so 128 bytes with 200 more
            // needed becomes 656; flip then put copies the written bytes and leaves the new buffer
            // positioned after them.
            ByteBuffer bigger = ByteBuffer.allocate((buffer.capacity() + len) * 2);
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
    }

    private void writeHead(byte type, int tag) {
        // The tag is stored in one unsigned byte, so only 0 to 255 fit; the reader masks it back
        // with 0xFF.
        if (tag < 0 || tag > 255) {
            throw new IllegalArgumentException("tag out of range: " + tag);
        }
        reserve(2);
        buffer.put((byte) tag);
        buffer.put(type);
    }

    public void write(int value, int tag) {
        writeHead(JceCodec.INT, tag);
        reserve(4);
        buffer.putInt(value);
    }

    public void write(long value, int tag) {
        writeHead(JceCodec.LONG, tag);
        reserve(8);
        buffer.putLong(value);
    }

    public void write(float value, int tag) {
        writeHead(JceCodec.FLOAT, tag);
        reserve(4);
        buffer.putFloat(value);
    }

    public void write(double value, int tag) {
        writeHead(JceCodec.DOUBLE, tag);
        reserve(8);
        buffer.putDouble(value);
    }

    public void writeString(String value, int tag) {
        // Null is written as a zero-length string.
        byte[] bytes = (value == null ? "" : value).getBytes(charset);
        writeHead(JceCodec.STRING, tag);
        reserve(4 + bytes.length);
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    public void write(byte[] value, int tag) {
        writeHead(JceCodec.BYTES, tag);
        reserve(4 + value.length);
        buffer.putInt(value.length);
        buffer.put(value);
    }

    public void write(Collection<?> values, int tag) {
        writeHead(JceCodec.LIST, tag);
        reserve(4);
        buffer.putInt(values.size());
        for (Object value : values) {
            // Every item uses tag 0; the reader discards item tags, so only their types matter.
            write(value, 0);
        }
    }

    public void write(Map<?, ?> values, int tag) {
        writeHead(JceCodec.MAP, tag);
        reserve(4);
        buffer.putInt(values.size());
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            write(entry.getKey(), 0);
            // Keys take tag 0 and values tag 1, each with its own header.
            write(entry.getValue(), 1);
        }
    }

    public void write(JceStruct value, int tag) {
        writeHead(JceCodec.STRUCT, tag);
        value.writeTo(this);
        // The end marker goes out with tag 0; the reader recognises it by its type alone.
        writeHead(JceCodec.STRUCT_END, 0);
    }

    /** Writes any supported value by its runtime type. */
    public void write(Object value, int tag) {
        // Short and Byte widen to INT fields and Boolean becomes an INT of 1 or 0, so they decode
        // as numbers, not as their original types.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            write(((Number) value).intValue(), tag);
        } else if (value instanceof Long) {
            write(((Long) value).longValue(), tag);
        } else if (value instanceof Float) {
            write(((Float) value).floatValue(), tag);
        } else if (value instanceof Double) {
            write(((Double) value).doubleValue(), tag);
        } else if (value instanceof Boolean) {
            write(((Boolean) value) ? 1 : 0, tag);
        } else if (value instanceof String) {
            writeString((String) value, tag);
        } else if (value instanceof byte[]) {
            write((byte[]) value, tag);
        } else if (value instanceof Collection) {
            write((Collection<?>) value, tag);
        } else if (value instanceof Map) {
            write((Map<?, ?>) value, tag);
        } else if (value instanceof JceStruct) {
            write((JceStruct) value, tag);
        } else {
            // Null and unsupported types throw, so one such item inside a list or map aborts the
            // whole write.
            throw new IllegalArgumentException("cannot encode " + (value == null ? "null" : value.getClass().getName()));
        }
    }
}
