// Stand-in for Umeng's Honor channel registrar, backed by the VendorCloud stand-in; the token query
// answers its callback on the main looper.
package org.android.agoo.honor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hihonor.push.sdk.HonorPushCallback;

import org.android.agoo.VendorCloud;

public final class HonorRegister {
    private HonorRegister() {
    }

    public static void register(Context context) {
        VendorCloud.register(context, "honor", VendorCloud.metaData(context, "com.hihonor.push.app_id"));
    }

    public static void getToken(Context context, HonorPushCallback<String> callback) {
        String token = VendorCloud.token("honor");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token.isEmpty()) callback.onFailure(-1, "no token"); else callback.onSuccess(token);
        });
    }
}
