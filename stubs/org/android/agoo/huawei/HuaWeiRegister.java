// Stand-in for Umeng's Huawei channel registrar, backed by the VendorCloud stand-in; the app id
// comes from the host app's meta-data as on a real device.
package org.android.agoo.huawei;

import android.content.Context;

import org.android.agoo.VendorCloud;

public final class HuaWeiRegister {
    private HuaWeiRegister() {
    }

    public static void register(Context context) {
        String appId = VendorCloud.metaData(context, "com.huawei.hms.client.appid");
        VendorCloud.register(context, "huawei", appId.startsWith("appid=") ? appId.substring(6) : appId);
    }

    public static String getToken(Context context) {
        return VendorCloud.token("huawei");
    }
}
