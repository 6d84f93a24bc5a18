/*
 * Reads a value from another component through a ContentProvider call and turns the returned
 * Bundle into a StringResult. The authority, method name and Bundle keys all come from
 * SdkStringTable. The constructor that takes a context also initializes the TuringClient
 * singleton, and SharksClient.init builds the provider through it. The no-argument constructor
 * does nothing, and onDetach has no body.
 */
package com.tencent.turing;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.tencent.turingfd.sdk.game.SdkStringTable;
import com.tencent.turingfd.sdk.game.StringResult;

public class DeviceInfoProvider implements DeviceResult
{
    /**
     * useTestServer is forwarded unchanged to TuringClient.init along with the application
     * context.
     */
    DeviceInfoProvider(Context context, boolean useTestServer)
    {
        TuringClient.getInstance().init(context.getApplicationContext(), useTestServer);
    }

    public DeviceInfoProvider()
    {
    }

    @Override
    public StringResult queryDeviceInfo(Context context)
    {
        Bundle params = null;

        Uri authorityUri = Uri.parse(SdkStringTable.get(SdkStringTable.PROVIDER_URI));
        String method = SdkStringTable.get(SdkStringTable.CALL_METHOD);

        // 通过 ContentProvider 调用获取结果
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            ContentProviderClient client = context.getContentResolver().
                    acquireContentProviderClient(authorityUri);
            // Set when the catch block has already freed the client, so the code after the try
            // does not free it a second time.
            boolean release = false;

            try
            {
                params = client.call(method, null, null);
            }
            catch (Throwable t)
            {
                if (client != null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        client.close();
                    }
                    else
                    {
                        client.release();
                    }
                }
                // Any failure of the call becomes a null Bundle, which yields error -1 below.
                params = null;
                release = true;
            }

            if (!release)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    client.close();
                }
                else
                {
                    client.release();
                }
            }
        }
        else
        {
            // Below API 17 the call goes through ContentResolver directly, with no client to free.
            ContentResolver resolver = context.getContentResolver();
            params = resolver.call(authorityUri, method, null, null);
        }

        if (params == null)
        {
            return StringResult.ofError(-1);
        }

        // A missing error code reads as -1, so only an explicit 0 counts as success; a code of 3,
        // for example, gives -2.
        int ec = params.getInt(SdkStringTable.get(SdkStringTable.KEY_ERROR_CODE), -1);
        if (ec != 0)
        {
            return StringResult.ofError(-2);
        }

        // The value string is returned with code 0; it is null if the Bundle lacks the key.
        String tcid = params.getString(SdkStringTable.get(SdkStringTable.KEY_VALUE));
        return new StringResult(tcid, 0);
    }

    @Override
    public void onDetach(Context context)
    {
    }
}
