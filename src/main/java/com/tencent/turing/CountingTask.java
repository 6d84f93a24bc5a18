/*
 * Adds an increment to one slot of the StatisticsManager's cached counter, then stores the joined
 * counters under the counter's session id. Each count request is one task. The task holds the
 * manager's monitor, the same lock that getStatistics and DeleteStatisticsTask take, so count
 * updates don't interleave with them.
 */
package com.tencent.turing;

import android.text.TextUtils;

import java.lang.ref.SoftReference;

/**
* 添加埋点统计任务
*/
final class CountingTask extends TimerTask {
        private int counterId;
        private int increment;
        private StatisticsManager owner;

        CountingTask(StatisticsManager owner, int counterId, int increment) {
            this.owner = owner;
            this.counterId = counterId;
            this.increment = increment;
        }

        @Override
        public final void doRun() {
            synchronized (owner) {
                // A cleared soft reference or a reset by getStatistics yields a fresh counter with
                // empty slots and its own session id made on first use, so counting restarts under
                // a new key.
                if (owner.cachedHolder == null || null == owner.cachedHolder.get()) {
                    owner.cachedHolder = new SoftReference(owner.new CounterHolder());
                }
                StatisticsCounter sc = owner.cachedHolder.get().counter;
                if (sc == null) {
                    return;
                }
                String strOldValue = sc.getCounter(this.counterId);
                int newValue = this.increment;
                if (!TextUtils.isEmpty(strOldValue)){
                    // For example, a stored "4" plus increment 1 stores "5".
                    newValue += Integer.valueOf(strOldValue).intValue();
                }
                sc.setCounter(this.counterId, String.valueOf(newValue));

                String key = sc.getSessionId();
                String val = sc.joinCounters();
                if ((!TextUtils.isEmpty(key)) && (!TextUtils.isEmpty(val)) && owner.moduleContext != null) {
                    owner.moduleContext.getDataStorage().saveBytes(key, val.getBytes());
                }
            }
        }

        @Override
        public void handleCatchException(Throwable t) {
            if ((null != this.owner.moduleContext) && (null != this.owner.moduleContext.getCrashHandler())) {
                this.owner.moduleContext.getCrashHandler().handleCatchException(t, "countingStatistics");
            }
        }
    }
