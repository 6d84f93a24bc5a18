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
    /**
     * Only the keys (the files) are used. The values are ignored.
     */
    private Map statisticsMap;

    DeleteStatisticsTask(StatisticsManager owner, Map paramMap){
        this.owner = owner;
        this.statisticsMap = paramMap;
    }

    @Override
    public final void doRun(){
        // Same lock as CountingTask, so files are not deleted while a count is being saved.
        synchronized (this.owner) {
            Iterator iterator = statisticsMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry entry = (Map.Entry)iterator.next();
                TuringUtil.deleteSingleFile((File)entry.getKey());
            }
        }
    }

    @Override
    public void handleCatchException(Throwable paramThrowable)
    {
        if ((null != this.owner.moduleContext) && (null != this.owner.moduleContext.getCrashHandler())) {
            this.owner.moduleContext.getCrashHandler().handleCatchException(paramThrowable, "delStatisticsStorage");
        }
    }
}
