package com.tencent.turingsmi.sdk;

public final class StopConfig {
    private StopConfig() {
    }

    public static final class Builder {
        private boolean needSamples = true;

        /** Whether the data collected so far is still turned into a report. */
        public boolean isNeedSamples() {
            return needSamples;
        }

        public Builder setNeedSamples(boolean needSamples) {
            this.needSamples = needSamples;
            return this;
        }
    }
}
