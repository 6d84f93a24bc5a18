/*
 * Routes gesture input between the keyed cache and the working lists of the shared DataCache, and
 * passes the lists to a splitter. pushData stores items in the keyed cache. setup picks the
 * splitter from the gesture type, empties the working lists and replays the keyed cache into them
 * through dispatchData; flushCache repeats that replay. flush(true) hands the lists to the
 * splitter with the listener, while flush(false) and reset drop both stores, and reset also clears
 * the splitter's caches.
 */
package com.tencent.turing;

import com.tencent.turingsmi.sdk.GestureType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手势数据分拣封装类
 */
public final class GestureDataHandler extends BaseDataHandler
{
    private EngineTask splitter;

    public GestureDataHandler(ModuleContext moduleContext)
    {
        super(moduleContext);
    }

    public final void setup(BaseEngine engine)
    {
        // Setting the builder here also decides from now on which window put applies to point
        // lists.
        setStartConfigBuilder(engine.getStartConfig());
        // Single gives SingleSegmentSplitter and multi gives SegmentSplitter; a null builder or
        // any other type leaves no splitter, and flush then passes nothing on.
        splitter = null == getStartConfigBuilder() ? null
                : getStartConfigBuilder().getGestureType() == GestureType.GESTURETYPE_SINGLE ? new SingleSegmentSplitter(getModuleContext(), engine)
                : getStartConfigBuilder().getGestureType() == GestureType.GESTURETYPE_MULTI ? new SegmentSplitter(getModuleContext(), engine)
                : null;

        // Emptied first so the lists hold only what the replay adds.
        getCache().clearAll();
        dispatchCachedData();
    }

    public final void flushCache()
    {
        dispatchCachedData();
    }

    public final void pushData(int type, Object data)
    {
        getCache().put(type, data);
    }

    public final void dispatchData(int type, Object payload)
    {
        // Only types 1, 11 and 31 are handled and any other type is ignored; a type 1 payload is
        // cast to a List of points.
        if (type == 1)
        {
            List<LocationPoint> points = (List<LocationPoint>) payload;
            getCache().addBatch(points);
        }
        else if (type == 11)
        {
            if (payload instanceof SensorSample)
            {
                SensorSample item = (SensorSample) payload;
                getCache().addSensorItem(item);
            }
        }
        else if (type == 31)
        {
            SensorValues event = null;

            // Only a Placeholder payload yields an event, stamped with the current time and no
            // values; anything else leaves null, which addEvent ignores.
            if (payload instanceof Placeholder)
            {
                event = new SensorValues();
                event.startTime = System.currentTimeMillis();
                event.values = null;
            }
            getCache().addEvent(event);
        }
    }

    public final void flush(boolean send)
    {
        // Without a listener this falls to the else branch and both stores are cleared; after a
        // send the keyed cache is kept.
        if (send && null != getListener())
        {
            if (splitter != null)
            {
                splitter.process(getCache().getBatchesByType(), getCache().
                        getSensorItems(), getCache().getEvents(), getListener());
            }
            getCache().clearAll();
        }
        else
        {
            getCache().clearAll();
            getCache().clearCache();
        }
    }

    public final void reset()
    {
        getCache().clearAll();
        getCache().clearCache();

        if (splitter != null)
        {
            splitter.clearCaches();
        }
    }

    private void dispatchCachedData()
    {
        HashMap<String, ArrayList<Object>> cachedData = getCache().getKeyedCache();
        for (Map.Entry<String, ArrayList<Object>> entry : cachedData.entrySet())
        {
            ArrayList<Object> entries = entry.getValue();
            String key = entry.getKey();
            int type = -1;

            // Keys look like "1_2" or "11"; only the part before "_" selects the type, and a type
            // 1 list goes to addBatch whole.
            if (key.contains("_"))
            {
                String[] part = key.split("_");
                type = Integer.valueOf(part[0]);
            }
            else
            {
                type = Integer.valueOf(key);
            }
            if (type == 1)
            {
                dispatchData(1, entries);
            }
            else
            {
                for (int i = 0; i < entries.size(); i++)
                {
                    Object item = entries.get(i);
                    // Keys reaching this loop have no "_", so parsing the whole key gives the same
                    // type.
                    dispatchData(Integer.valueOf(entry.getKey()), item);
                }
            }
        }
        // Cleared after the replay, so each cached item is dispatched once.
        getCache().clearCache();
    }
}
