/**
 * Stand-in for GCM's InstanceID: hands out a registration token without any network. The token is
 * the same for the same app, sender id and scope, as a real instance id's token is until it is
 * refreshed.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final String mPackageName;

    private InstanceID(Context context) {
        mPackageName = context.getPackageName();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String key = mPackageName + "|" + authorizedEntity + "|" + scope;
        return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
    }
}
