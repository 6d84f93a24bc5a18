/*
 * Holds the collaborators that the engine's parts share through a single instance. The sensor
 * state and both config holders exist from construction through field initialisers, and the
 * statistics manager and data store are created once in the constructor. The crash handler and
 * task executor stay null until their setters run, so their getters can return null; only this
 * package can set the task executor.
 */
package com.tencent.turing;

import android.content.Context;

import com.tencent.turingsmi.sdk.TuringSMIJob;

/**
 * What the engine's parts share: the context, the app's job, the crash handler, sensor state,
 * statistics, storage, the task executor and the configuration.
 */
public final class ModuleContext {

    /** Sampling and storage limits. */
    public static final class TSConfig {
        /**
         * Both limits have fixed defaults, and this class offers no way to change them.
         */
        private int sensorFrequency = 50;
        private int maxScenesFiles = 10;

        /** Sensor sampling rate in Hz. */
        public int getSensorFrequency() {
            return sensorFrequency;
        }

        /** How many training samples one scene keeps. */
        public int getMaxScenesFiles() {
            return maxScenesFiles;
        }
    }

    public static final class ConfigHolder {
        private final TSConfig tsConfig = new TSConfig();

        public TSConfig getTSConfig() {
            return tsConfig;
        }
    }

    /** Request settings copied into each report. */
    public static final class Config {
        public int retryCount = 0;
    }

    private final Context context;
    private final TuringSMIJob job;
    private DeviceResult crashHandler;
    private final SensorState sensorState = new SensorState();
    private final StatisticsManager statisticsManager;
    private final DataStore dataStore;
    private TuringAsyncWorker taskExecutor;
    private final ConfigHolder configHolder = new ConfigHolder();
    private final Config config = new Config();

    public ModuleContext(Context context, TuringSMIJob job) {
        this.context = context;
        this.job = job;
        // This object is passed out before the constructor finishes, so the statistics manager
        // sees a null data store if it reads one while it is being built.
        this.statisticsManager = new StatisticsManager(this);
        this.dataStore = new DataStore(this);
    }

    public Context getContext() {
        return context;
    }

    public TuringSMIJob getJob() {
        return job;
    }

    public DeviceResult getCrashHandler() {
        return crashHandler;
    }

    public void setCrashHandler(DeviceResult crashHandler) {
        this.crashHandler = crashHandler;
    }

    public SensorState getSensorState() {
        return sensorState;
    }

    public StatisticsManager getStatisticsManager() {
        return statisticsManager;
    }

    public DataStore getDataStorage() {
        return dataStore;
    }

    public TuringAsyncWorker getTaskExecutor() {
        return taskExecutor;
    }

    void setTaskExecutor(TuringAsyncWorker taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public ConfigHolder getConfigHolder() {
        return configHolder;
    }

    public Config getConfig() {
        return config;
    }
}
