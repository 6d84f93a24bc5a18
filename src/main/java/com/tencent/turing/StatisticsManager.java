/*
 * Records usage counts through CountingTask on the context's task executor. getStatistics hands
 * stored counts to callers, and DeleteStatisticsTask deletes them. This object is the lock these
 * steps share.
 */
package com.tencent.turing;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Map;

/**
* Description:<br>
*  <pre>
*      统计
*  </pre>
*/
public final class StatisticsManager {

    ModuleContext moduleContext;
    /**
     * Soft, so the counter can be reclaimed; CountingTask rebuilds it when it is null or cleared.
     */
    SoftReference<CounterHolder> cachedHolder = null;

    public StatisticsManager(ModuleContext context) {
        this.moduleContext = context;
    }

    /**
     * Description:异步把指定位置的埋点计数加times并保存
     */
    public final void countStatistic(final int position, final int times) {
        moduleContext.getTaskExecutor()
                .execute(new CountingTask(this, position, times));
    }

    /**
     * Description:返回埋点统计
     * 清除软引用缓存
     */
    public final Map<File, String> getStatistics() {
        synchronized (this) {
            // Dropping the cache makes the next count start a fresh counter under a new session
            // key, so the files just read are not added to again.
            cachedHolder = null;
        }

        if (null != moduleContext) {
            return this.moduleContext.getDataStorage().loadAllBytes();

        } else {
            return null;
        }
    }

    /**
     * Description:删除埋点列表
     */
    public final void removeStatistics(Map<File, String> map) {
        if (null != map && !map.isEmpty()) {
            moduleContext.getTaskExecutor().execute(new DeleteStatisticsTask(this,map));
        }
    }

    final class CounterHolder {
        StatisticsCounter counter = new StatisticsCounter();
    }
}
