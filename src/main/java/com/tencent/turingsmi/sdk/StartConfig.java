/*
 * Carries a session's settings in a mutable Builder whose getters the engine reads; the outer
 * class only serves as a namespace and cannot be created. The defaults are a single gesture,
 * training use, an empty id, scene 0, a 3000 ms limit, no activity or view, no coordinates and no
 * provider.
 */
package com.tencent.turingsmi.sdk;

import android.app.Activity;
import android.view.View;

public final class StartConfig {
    private StartConfig() {
    }

    /**
     * The session's settings as the engine reads them.
     */
    public static final class Builder {
        private GestureType gestureType = GestureType.GESTURETYPE_SINGLE;
        /**
         * With this default, TuringSMI.start passes each report to handleDataCallBack and delivers
         * a result built with success false instead of uploading it.
         */
        private DataUsageType dataUsageType = DataUsageType.DATA_USAGE_TYPE_TRAIN;
        private String uniqueId = "";
        private int scenes = 0;
        private long maxDuration = 3000L;
        private Activity monitorActivity;
        private View monitorView;
        private boolean needPstn = false;
        private ClientInfoProvider clientProvider;

        public GestureType getGestureType() {
            return gestureType;
        }

        /**
         * Like every setter here, it stores the value unchecked, null included, and returns this
         * so that calls can chain.
         */
        public Builder setGestureType(GestureType gestureType) {
            this.gestureType = gestureType;
            return this;
        }

        public DataUsageType getDataUsageType() {
            return dataUsageType;
        }

        /**
         * With either identify type, TuringSMI.start uploads each successful report under the
         * gesture's command pair.
         */
        public Builder setDataUsageType(DataUsageType dataUsageType) {
            this.dataUsageType = dataUsageType;
            return this;
        }

        /** The user's id, sent as the report's session id. */
        public String getUniqueId() {
            return uniqueId;
        }

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        /** The scene: training samples are stored and uploaded per scene. */
        public int getScenes() {
            return scenes;
        }

        /**
         * The same number is the one uploadSamples takes to send what this scene stored.
         */
        public Builder setScenes(int scenes) {
            this.scenes = scenes;
            return this;
        }

        /** Longest single gesture in ms. */
        public long getMaxDuration() {
            return maxDuration;
        }

        /**
         * Zero and negative values are stored as given.
         */
        public Builder setMaxDuration(long maxDuration) {
            this.maxDuration = maxDuration;
            return this;
        }

        public Activity getMonitorActivity() {
            return monitorActivity;
        }

        public Builder setMonitorActivity(Activity monitorActivity) {
            this.monitorActivity = monitorActivity;
            return this;
        }

        /** Only touches that go down inside this view are recorded; null records all. */
        public View getMonitorView() {
            return monitorView;
        }

        public Builder setMonitorView(View monitorView) {
            this.monitorView = monitorView;
            return this;
        }

        /** Whether touch samples keep their coordinates. */
        public boolean isNeedPstn() {
            return needPstn;
        }

        /**
         * Defaults to false, so coordinates are dropped unless set.
         */
        public Builder setNeedPstn(boolean needPstn) {
            this.needPstn = needPstn;
            return this;
        }

        public ClientInfoProvider getClientProvider() {
            return clientProvider;
        }

        /**
         * The provider's features and attach info are added to every report of the session.
         */
        public Builder setClientProvider(ClientInfoProvider clientProvider) {
            this.clientProvider = clientProvider;
            return this;
        }
    }
}
