/*
 * Deletes each statistics file in the map on the task executor, once the caller has used them;
 * only the map keys are read.
 */
package com.tencent.turing;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
* Description:<br>
*  <pre>
*      异步删除统计文件
*  </pre>
*/

final class DeleteStatisticsTask extends TimerTask {

    private StatisticsManager owner;
    private Map<File, String> statisticsMap;

    DeleteStatisticsTask(StatisticsManager owner, Map<File, String> statisticsMap){
        this.owner = owner;
        this.statisticsMap = statisticsMap;
    }

    @Override
    public final void doRun(){
        // Holds the StatisticsManager lock, as CountingTask does, so a deletion never runs in the
        // middle of a count update.
        synchronized (this.owner) {
            Iterator<Map.Entry<File, String>> iterator = statisticsMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<File, String> entry = iterator.next();
                TuringUtil.deleteSingleFile(entry.getKey());
            }
        }
    }

    @Override
    public void handleCatchException(Throwable t)
    {
        // Failures go to the crash handler under delStatisticsStorage, if one is set.
        if ((null != this.owner.moduleContext) && (null != this.owner.moduleContext.getCrashHandler())) {
            this.owner.moduleContext.getCrashHandler().handleCatchException(t, "delStatisticsStorage");
        }
    }
}
