package com.tencent.turingsmi.sdk;

import java.util.HashMap;

/**
 * Supplies the app's own features and attach info, added to every report of a session.
 */
public interface ClientInfoProvider {
    HashMap<String, String> clientFeatures();

    ClientAttachInfo clientAttachInfo();
}
