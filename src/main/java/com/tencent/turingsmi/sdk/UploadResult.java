/*
 * An immutable pair of a result code and an optional IdentifyResult. The nested class holds a
 * level, a ratio and a property map, each fixed at construction.
 */
package com.tencent.turingsmi.sdk;

import java.util.Map;

/**
 * A result code, and for identification the backend's verdict.
 */
public final class UploadResult {

    public static final class IdentifyResult {
        private final int level;
        private final float ratio;
        private final Map<String, String> properties;

        public IdentifyResult(int level, float ratio, Map<String, String> properties) {
            this.level = level;
            this.ratio = ratio;
            this.properties = properties;
        }

        public int getLevel() {
            return level;
        }

        public float getRatio() {
            return ratio;
        }

        /**
         * The map is returned as it was passed in, with no copy, so changes made through it are
         * seen by every holder.
         */
        public Map<String, String> getProperties() {
            return properties;
        }
    }

    private final int code;
    private final IdentifyResult identifyResult;

    /**
     * Both values are stored as given; identifyResult may be null, and the code is not checked.
     */
    public UploadResult(int code, IdentifyResult identifyResult) {
        this.code = code;
        this.identifyResult = identifyResult;
    }

    public int getCode() {
        return code;
    }

    public IdentifyResult getIdentifyResult() {
        return identifyResult;
    }
}
