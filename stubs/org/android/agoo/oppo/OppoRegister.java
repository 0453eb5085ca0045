// Stand-in for Umeng's OPPO channel registrar, backed by the VendorCloud stand-in.
package org.android.agoo.oppo;

import android.content.Context;

import org.android.agoo.VendorCloud;

public final class OppoRegister {
    private OppoRegister() {
    }

    public static void register(Context context, String appKey, String appSecret) {
        if (appSecret == null || appSecret.trim().isEmpty()) {
            throw new IllegalArgumentException("oppo app secret missing");
        }
        VendorCloud.register(context, "oppo", appKey);
    }

    public static String getToken(Context context) {
        return VendorCloud.token("oppo");
    }
}
