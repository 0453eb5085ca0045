// Stand-in for Umeng's vivo channel registrar, backed by the VendorCloud stand-in; the token query
// answers its listener on the main looper, as the vivo service answers asynchronously.
package org.android.agoo.vivo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.listener.IPushQueryActionListener;

import org.android.agoo.VendorCloud;

public final class VivoRegister {
    /** vivo's code for a query before the device got a token. */
    private static final int NOT_REGISTERED = 10002;

    private VivoRegister() {
    }

    public static void register(Context context) {
        VendorCloud.register(context, "vivo", VendorCloud.metaData(context, "com.vivo.push.app_id"));
    }

    public static void getToken(Context context, IPushQueryActionListener listener) {
        String token = VendorCloud.token("vivo");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token.isEmpty()) listener.onFail(NOT_REGISTERED); else listener.onSuccess(token);
        });
    }
}
