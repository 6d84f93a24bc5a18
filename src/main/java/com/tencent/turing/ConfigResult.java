/*
 * Encodes and decodes a result record in the tagged JCE format. writeTo always emits tag 0, and
 * emits tags 1–5 only when the field is non-zero or non-null. readFrom reads the same tags in
 * order, and only tag 0 is read as required.
 */
package com.tencent.turing;

import java.util.HashMap;
import java.util.Map;

/**
 * Result holding a code, a level, a ratio and string properties.
 */
public final class ConfigResult extends JceStruct {

    public ConfigResult() {
    }

    public int code = 0;
    public int level = 0;
    public float ratio = 0;
    public Map<String, String> properties = null;
    private String text = "";
    private ClientAttachHeader header = null;

    @Override
    public void writeTo(JceOutputStream encoder) {
        encoder.write(code, 0);
        // A zero level or ratio writes no tag, so on a new instance it reads back as the initial
        // 0.
        if (level != 0) {
            encoder.write(level, 1);
        }
        if (ratio != 0) {
            encoder.write(ratio, 2);
        }
        if (properties != null) {
            encoder.write(properties, 3);
        }
        if (text != null) {
            encoder.writeString(text, 4);
        }
        if (header != null) {
            encoder.write(header, 5);
        }
    }

    @Override
    public void readFrom(JceInputStream reader) {
        code = reader.read(code, 0, true);
        level = reader.read(level, 1, false);
        ratio = reader.read(ratio, 2, false);
        // The one-entry map is only a template that tells readObject to decode tag 3 as a
        // String-to-String map. It is built on the first decode and then shared as a static by
        // every instance.
        if (cache_properties == null) {
            cache_properties = new HashMap<>();
            cache_properties.put("", "");
        }
        properties = (Map<String, String>) reader.readObject(cache_properties, 3, false);
        text = reader.readString(4, false);
        // The header template works the same way for the nested struct at tag 5.
        if (cache_header == null) {
            cache_header = new ClientAttachHeader();
        }
        header = (ClientAttachHeader) reader.read(cache_header, 5, false);
    }

    private static Map<String, String> cache_properties;
    private static ClientAttachHeader cache_header;
}
