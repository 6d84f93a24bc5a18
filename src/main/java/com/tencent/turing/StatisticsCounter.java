/*
 * Keeps counts as decimal strings in slots 0 to 9 and writes them out as one underscore-joined
 * line. Such lines can be added back in. A lazily made cs_ session id names the stored copy.
 */
package com.tencent.turing;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

/**
* Description:按位置累加的埋点计数器
*/
public final class StatisticsCounter {
    private HashMap<Integer, String> counters = new HashMap();
    private String sessionId = null;

    /**
     * Description:每次埋点启动时的session id
     */
    public final String getSessionId() {
        // Created on the first call and kept afterwards, so every save from one counter uses the
        // same key.
        if (TextUtils.isEmpty(this.sessionId)) {
            this.sessionId = "cs_" + String.valueOf(System.currentTimeMillis());
        }
        return this.sessionId;
    }

    public final void setCounter(int key, String value) {
        if(this.counters != null) {
            this.counters.put(key, value);
        }
    }

    public final String getCounter(int key) {
        return this.counters != null && this.counters.containsKey(key)?this.counters.get(key):null;
    }

    /**
     * Description:把位置0到9的计数用“_”拼接成 v_v_v... 的形式
     */
    public final String joinCounters() {
        if (this.counters == null || this.counters.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Always ten fields: slots 0 and 3 holding "2" and "1" give "2___1______"; slots outside 0
        // to 9 are never written out.
        for (int i = 0; i < 10; i++) {
            String s = this.counters.get(i);
            if (TextUtils.isEmpty(s)){
                s = "";
            }
            if (i != 0){
                sb.append("_");
            }
            sb.append(s);

        }
        return sb.toString();
    }

    /**
     * Description:把 cs_ 统计文件中“v_v_v”格式的计数逐个累加到当前计数
     */
    public final boolean mergeFromFile(File file, String data) {
        if (TextUtils.isEmpty(data) || file == null || !file.getName().contains("cs_")) {
            return false;
        }
        // The -1 limit keeps empty fields so positions line up: merging "3__1" into slot 0 holding
        // "2" leaves slot 0 at "5" and slot 2 at "1".
        String[] strVals = data.split("_", -1);

        for (int i = 0; i < strVals.length; i++) {
            if (TextUtils.isEmpty(strVals[i])) {
                continue;
            }
            String strCurrentVal = this.counters.get(i);
            if (TextUtils.isEmpty(strCurrentVal)) {
                this.counters.put(Integer.valueOf(i), strVals[i]);
                continue;
            }
            int intCurrentVal = Integer.valueOf(strCurrentVal).intValue() + Integer.valueOf(strVals[i]).intValue();
            this.counters.put(Integer.valueOf(i), String.valueOf(intCurrentVal));
        }
        // True even when every field was empty; false makes buildStatisticsField treat the content
        // as plain text.
        return true;
    }
}
