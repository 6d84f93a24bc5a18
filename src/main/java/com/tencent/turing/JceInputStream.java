/*
 * Decodes tag/type-headed bytes from one ByteBuffer whose position is its only state, and that
 * position only moves forward, so a tag passed over cannot be read again. Each public read calls
 * find to seek its tag, then readNumber or readValue decodes the body, with readValue recursing
 * for lists, maps and nested structs. A nested struct is rebuilt by its own readFrom against this
 * same stream, and the rest of its body, up to and including its end marker, is then skipped.
 * Fields that are passed over are skipped by their type, never decoded.
 */
package com.tencent.turing;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the tagged fields that JceOutputStream writes. Fields are looked up in ascending tag
 * order, as every struct writes them; unknown fields are skipped. A missing optional field gives
 * the default passed in (null for objects), a missing required one throws.
 */
public final class JceInputStream {
    private ByteBuffer buffer;
    /**
     * Must match the writer's charset, or the same string bytes decode to different text.
     */
    private Charset charset = Charset.forName("UTF-8");

    public JceInputStream() {
        this(new byte[0]);
    }

    public JceInputStream(byte[] data) {
        buffer = ByteBuffer.wrap(data);
    }

    /**
     * Affects only strings decoded after the call; an unknown charset name makes Charset.forName
     * throw.
     */
    public void setEncoding(String encoding) {
        charset = Charset.forName(encoding);
    }

    /** Moves to the field with this tag and returns its type, or -1 when it is absent. */
    private int find(int tag, boolean required) {
        // Works header by header; fewer than two bytes left counts as the end of the data, and so
        // as a missing field.
        while (buffer.remaining() >= 2) {
            int at = buffer.position();
            int fieldTag = buffer.get() & 0xFF;
            byte type = buffer.get();
            // A larger tag or a nested struct's end marker rewinds to that header so that a later
            // read, or skipToStructEnd, still sees it. Example: with fields 0 and 2 present,
            // reading tag 1 meets tag 2, rewinds and reports -1, and a following read of tag 2
            // finds it.
            if (type == JceCodec.STRUCT_END || fieldTag > tag) {
                buffer.position(at);
                break;
            }
            if (fieldTag == tag) {
                return type;
            }
            // A smaller tag is one no caller asked for at this point, so its body is skipped by
            // type.
            skipValue(type);
        }
        if (required) {
            throw new IllegalStateException("required tag " + tag + " is missing");
        }
        return -1;
    }

    private void skipValue(byte type) {
        switch (type) {
            case JceCodec.INT:
            case JceCodec.FLOAT:
                buffer.position(buffer.position() + 4);
                break;
            case JceCodec.LONG:
            case JceCodec.DOUBLE:
                buffer.position(buffer.position() + 8);
                break;
            case JceCodec.STRING:
            case JceCodec.BYTES:
                int length = buffer.getInt();
                buffer.position(buffer.position() + length);
                break;
            case JceCodec.LIST:
            case JceCodec.MAP:
                // Each item carries its own tag and type header, and a map entry is a key plus a
                // value, so a map of 3 entries skips 6 headed values.
                int items = buffer.getInt() * (type == JceCodec.MAP ? 2 : 1);
                for (int i = 0; i < items; i++) {
                    buffer.get();
                    skipValue(buffer.get());
                }
                break;
            case JceCodec.STRUCT:
                // A nested struct has no length prefix, so it is walked field by field to its end
                // marker.
                skipToStructEnd();
                break;
            default:
                throw new IllegalStateException("unknown type " + type);
        }
    }

    /**
     * Expects the position to be inside a struct body; it consumes fields up to and including the
     * STRUCT_END header, whose tag byte is ignored.
     */
    private void skipToStructEnd() {
        while (true) {
            buffer.get();
            byte type = buffer.get();
            if (type == JceCodec.STRUCT_END) {
                return;
            }
            skipValue(type);
        }
    }

    /**
     * Returns the number at the width it has on the wire, and the read overloads convert it
     * afterwards: an int field read as long widens, and a long field read as int keeps only its
     * low 32 bits.
     */
    private Number readNumber(int type) {
        switch (type) {
            case JceCodec.INT:
                return buffer.getInt();
            case JceCodec.LONG:
                return buffer.getLong();
            case JceCodec.FLOAT:
                return buffer.getFloat();
            case JceCodec.DOUBLE:
                return buffer.getDouble();
            default:
                throw new IllegalStateException("type " + type + " is not a number");
        }
    }

    /**
     * The first argument is used only as the result for a missing optional field; it plays no part
     * in decoding.
     */
    public int read(int value, int tag, boolean required) {
        int type = find(tag, required);
        return type < 0 ? value : readNumber(type).intValue();
    }

    public long read(long value, int tag, boolean required) {
        int type = find(tag, required);
        return type < 0 ? value : readNumber(type).longValue();
    }

    public float read(float value, int tag, boolean required) {
        int type = find(tag, required);
        return type < 0 ? value : readNumber(type).floatValue();
    }

    public double read(double value, int tag, boolean required) {
        int type = find(tag, required);
        return type < 0 ? value : readNumber(type).doubleValue();
    }

    public String readString(int tag, boolean required) {
        int type = find(tag, required);
        // Unlike the number reads, a missing optional string gives null rather than a
        // caller-chosen default.
        return type < 0 ? null : (String) readValue(type, "");
    }

    public byte[] readBytes(int tag, boolean required) {
        int type = find(tag, required);
        return type < 0 ? null : (byte[]) readValue(type, new byte[0]);
    }

    /**
     * Only the prototype's class is used: a new instance is built and filled, and the prototype
     * itself is left untouched.
     */
    public JceStruct read(JceStruct prototype, int tag, boolean required) {
        int type = find(tag, required);
        return type < 0 ? null : (JceStruct) readValue(type, prototype);
    }

    public List readList(List prototype, int tag, boolean required) {
        return (List) readObject(prototype, tag, required);
    }

    /** Reads a value shaped like the prototype: a list or map takes its first element's types. */
    public Object readObject(Object prototype, int tag, boolean required) {
        int type = find(tag, required);
        return type < 0 ? null : readValue(type, prototype);
    }

    private void expect(int type, byte wanted) {
        if (type != wanted) {
            throw new IllegalStateException("type " + type + " found where " + wanted + " was expected");
        }
    }

    private Object readValue(int type, Object prototype) {
        // The prototype's shape is checked before the wire type: a List, Map or JceStruct
        // prototype requires a LIST, MAP or STRUCT field, and expect throws on any other type.
        if (prototype instanceof List) {
            expect(type, JceCodec.LIST);
            List<?> shape = (List<?>) prototype;
            // An empty list prototype gives no element shape, so items decode by wire type alone,
            // and a struct item then falls through to readNumber and throws.
            Object element = shape.isEmpty() ? null : shape.get(0);
            int count = buffer.getInt();
            ArrayList<Object> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // The item's tag byte is dropped; only its type byte steers decoding.
                buffer.get();
                list.add(readValue(buffer.get(), element));
            }
            return list;
        }
        if (prototype instanceof Map) {
            expect(type, JceCodec.MAP);
            Map<?, ?> shape = (Map<?, ?>) prototype;
            Map.Entry<?, ?> first = shape.isEmpty() ? null : shape.entrySet().iterator().next();
            int count = buffer.getInt();
            HashMap<Object, Object> map = new HashMap<>();
            for (int i = 0; i < count; i++) {
                buffer.get();
                Object key = readValue(buffer.get(), first == null ? null : first.getKey());
                buffer.get();
                map.put(key, readValue(buffer.get(), first == null ? null : first.getValue()));
            }
            return map;
        }
        if (prototype instanceof JceStruct) {
            expect(type, JceCodec.STRUCT);
            try {
                // The class needs a no-argument constructor that reflection can call; any
                // reflective failure surfaces as IllegalStateException.
                JceStruct struct = ((JceStruct) prototype).getClass().getDeclaredConstructor().newInstance();
                struct.readFrom(this);
                // readFrom stops before the end marker and may leave unknown trailing fields;
                // skipping them and the marker lets the outer read resume right after the struct.
                skipToStructEnd();
                return struct;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (type == JceCodec.STRING) {
            byte[] bytes = new byte[buffer.getInt()];
            buffer.get(bytes);
            return new String(bytes, charset);
        }
        if (type == JceCodec.BYTES) {
            byte[] bytes = new byte[buffer.getInt()];
            buffer.get(bytes);
            return bytes;
        }
        // Reached only with a prototype that is not a collection, such as null, so the nested
        // container decodes with no element shape.
        if (type == JceCodec.LIST) {
            return readValue(type, new ArrayList<>());
        }
        if (type == JceCodec.MAP) {
            return readValue(type, new HashMap<>());
        }
        // Any other type must be numeric. A boxed Long, Float, Double or Integer prototype picks
        // the result type, and any other prototype keeps the wire width, for example an Integer
        // for an INT field.
        Number number = readNumber(type);
        if (prototype instanceof Long) {
            return number.longValue();
        } else if (prototype instanceof Float) {
            return number.floatValue();
        } else if (prototype instanceof Double) {
            return number.doubleValue();
        } else if (prototype instanceof Integer) {
            return number.intValue();
        }
        return number;
    }
}
