// Stand-in for Umeng's Xiaomi channel registrar, backed by the VendorCloud stand-in.
package org.android.agoo.xiaomi;

import android.content.Context;

import org.android.agoo.VendorCloud;

public final class MiPushRegistar {
    private MiPushRegistar() {
    }

    public static void register(Context context, String appId, String appKey) {
        if (appKey == null || appKey.trim().isEmpty()) {
            throw new IllegalArgumentException("xiaomi app key missing");
        }
        VendorCloud.register(context, "xiaomi", appId);
    }

    public static String getToken(Context context) {
        return VendorCloud.token("xiaomi");
    }
}
