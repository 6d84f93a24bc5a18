/*
 * Wraps a private SharedPreferences file named "ts_" plus StringTable's storage name, storing and
 * reading string values.
 */
package com.tencent.turing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class PrefsStore
{
    private SharedPreferences prefs;

    public PrefsStore(Context context)
    {
        // Any Throwable while opening the preferences is swallowed, so the constructor never
        // throws.
        try
        {
            String name = "ts_" + StringTable.get(StringTable.STORAGE_NAME);
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        catch (Throwable ignored)
        {
        }
    }

    public final void putValue(String key, String value)
    {
        // An empty key or value is skipped; commit writes synchronously.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
        {
            return;
        }
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Returns null for an empty key or an absent entry.
     */
    public final String getValue(String key)
    {
        String value = null;
        if (!TextUtils.isEmpty(key))
        {
            value = prefs.getString(key, null);
        }
        return value;
    }
}
