/*
 * Holds the state that gesture handlers share: the module context, a listener, the start
 * configuration builder and one DataCache. DataCache keeps two stores. The first is a keyed cache
 * filled by put, trimmed per key and replayed later. The second is three working lists (point
 * batches grouped by type, sensor samples and events), filled by addBatch, addSensorItem and
 * addEvent and handed on by subclasses. clearAll empties only the working lists and clearCache
 * only the keyed cache, so callers choose which store to drop.
 */
package com.tencent.turing;

import com.tencent.turingsmi.sdk.GestureType;
import com.tencent.turingsmi.sdk.StartConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 数据分拣封装类
 */
public abstract class BaseDataHandler
{
    /**
     * Passed in at construction; put reads the sensor frequency from its config holder.
     */
    private ModuleContext mModuleContext;
    /**
     * Created once per handler and never replaced; subclasses reach it through getCache.
     */
    private DataCache cache;
    /**
     * Null until a subclass calls setStartConfigBuilder; put treats null the same as any gesture
     * type other than multi.
     */
    private StartConfig.Builder startConfigBuilder;
    private DeviceResult listener;

    public BaseDataHandler(ModuleContext moduleContext)
    {
        mModuleContext = moduleContext;
        cache = new DataCache();
    }

    public final void setListener(DeviceResult resultCallback)
    {
        listener = resultCallback;
    }

    protected final void setStartConfigBuilder(StartConfig.Builder builder)
    {
        startConfigBuilder = builder;
    }

    protected final ModuleContext getModuleContext()
    {
        return mModuleContext;
    }

    protected final StartConfig.Builder getStartConfigBuilder()
    {
        return startConfigBuilder;
    }

    protected final DeviceResult getListener()
    {
        return listener;
    }

    protected final DataCache getCache()
    {
        return cache;
    }

    /**
     * Inner (non-static) class so that put can read the enclosing handler's config builder and
     * module context.
     */
    final class DataCache {
        /**
         * Maps a point type to every non-null point added under it, in arrival order.
         */
        private final HashMap<Integer, List<LocationPoint>> batchesByType;
        private final List<SensorSample> sensorItems;
        private final List<SensorValues> eventItems;
        /**
         * Keys come from buildKey; each list grows through put and is emptied only by clearCache.
         */
        private HashMap<String, ArrayList<Object>> keyedCache;

        DataCache()
        {
            batchesByType = new HashMap<>();
            sensorItems = new ArrayList<>();
            eventItems = new ArrayList<>();
            keyedCache = new HashMap<>();
        }

        /**
         * Files the whole batch under the type of its first point, so points of other types in the
         * same batch land in that bucket too; null or empty input, or a null first point, adds
         * nothing.
         */
        final void addBatch(List<LocationPoint> locationPoints)
        {
            if (locationPoints == null || locationPoints.isEmpty())
            {
                return;
            }
            LocationPoint sample = locationPoints.get(0);
            if (sample == null)
            {
                return;
            }
            int type = sample.type;
            List<LocationPoint> bucket = batchesByType.get(type);
            if (bucket == null)
            {
                bucket = new ArrayList<>();
                batchesByType.put(type, bucket);
            }
            // Null entries after the first are skipped, not stored.
            for (LocationPoint point : locationPoints)
            {
                if (point == null)
                {
                    continue;
                }
                bucket.add(point);
            }
        }

        /**
         * Compares only against the last stored sample: one with the same timestamp and sequence
         * is treated as a clash and resolved by event type, anything else is appended.
         */
        final void addSensorItem(SensorSample item)
        {
            if (item == null)
            {
                return;
            }
            boolean merged = false;
            if (sensorItems != null && !sensorItems.isEmpty())
            {
                SensorSample last = sensorItems.get(sensorItems.size() - 1);

                if (item.timestamp == last.timestamp && item.sequence == last.sequence)
                {
                    // Last of type 1 followed by type 3 or 4 keeps both, moving the new timestamp
                    // one step later, so two samples at 1000 end up at 1000 and 1001.
                    if (last.eventType == 1
                            && (item.eventType == 3 || item.eventType == 4))
                    {
                        item.timestamp++;
                        sensorItems.add(item);
                        merged = true;
                    }
                    else
                    {
                        // Last of type 1 followed by type 2 drops the new sample and keeps the
                        // earlier one.
                        if (last.eventType == 1 && item.eventType == 2)
                        {
                            merged = true;
                        }
                        else
                        {
                            // Any other clash replaces the last sample with the new one.
                            sensorItems.remove(last);
                            sensorItems.add(item);
                            merged = true;
                        }
                    }
                }
            }
            if (!merged)
            {
                sensorItems.add(item);
            }
        }

        final void addEvent(SensorValues event)
        {
            if (event != null)
            {
                eventItems.add(event);
            }
        }

        final HashMap<Integer, List<LocationPoint>> getBatchesByType()
        {
            return batchesByType;
        }

        final List<SensorSample> getSensorItems()
        {
            return sensorItems;
        }

        final List<SensorValues> getEvents()
        {
            return eventItems;
        }

        final void clearAll()
        {
            batchesByType.clear();
            sensorItems.clear();
            eventItems.clear();
        }

        final HashMap<String, ArrayList<Object>> getKeyedCache()
        {
            return keyedCache;
        }

        /**
         * Creates and registers the list on first use so later puts with the same key add to it.
         */
        private ArrayList<Object> getOrCreateList(String key)
        {
            ArrayList<Object> list = keyedCache.get(key);
            if (list == null)
            {
                list = new ArrayList<>();
                keyedCache.put(key, list);
            }
            return list;
        }

        /**
         * Type 1 payloads must be a List of LocationPoint and go under "1_<type of first point>";
         * any other type stores the payload as a single item under its type alone, null included.
         */
        final void put(int dataType, Object payload)
        {
            if (dataType == 1)
            {
                if (payload == null)
                {
                    return;
                }
                List<LocationPoint> points = (List<LocationPoint>) payload;
                if (points == null || points.isEmpty())
                {
                    return;
                }
                LocationPoint first = points.get(0);
                if (first == null)
                {
                    return;
                }
                List<Object> bucket = getOrCreateList(buildKey(dataType, first.type));
                bucket.addAll(points);

                // A window of 0 empties the bucket right after adding, so with the multi gesture
                // type no point lists stay in the keyed cache.
                long cacheWindowMs = 0;
                if (null == getStartConfigBuilder()
                        || getStartConfigBuilder().getGestureType() != GestureType.GESTURETYPE_MULTI)
                {
                    cacheWindowMs = 500L;
                }

                if (cacheWindowMs > 0)
                {
                    // Cap = ceil(frequency × window / 1000); at 50 Hz and 500 ms that is
                    // ceil(25.0) = 25, so a bucket of 32 points loses its first 7.
                    float sensorFreq = getModuleContext().getConfigHolder().getTSConfig().getSensorFrequency();
                    int maxCacheSize = (int) Math.ceil((sensorFreq *
                            cacheWindowMs) / 1000);

                    if (bucket.size() > maxCacheSize)
                    {
                        // The head range is copied first because subList is a live view of the
                        // bucket being changed.
                        bucket.removeAll(new ArrayList<>(bucket.
                                subList(0, bucket.size() - maxCacheSize)));
                    }
                }
                else
                {
                    bucket.clear();
                }
            }
            else
            {
                List<Object> bucket = getOrCreateList(buildKey(dataType, -1));
                bucket.add(payload);
            }
        }

        /**
         * E.g. buildKey(1, 2) gives "1_2" and buildKey(11, -1) gives "11"; the sub-type is ignored
         * for every other data type.
         */
        private String buildKey(int dataType, int subType)
        {
            String key = String.valueOf(dataType);
            if (dataType == 1)
            {
                key += "_" + String.valueOf(subType);
            }
            return key;
        }

        final void clearCache()
        {
            keyedCache.clear();
        }
    }
}
