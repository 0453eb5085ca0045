/*
 * Returns a new, unconfigured TracingConfig.Builder on every call.
 */
package androidx.webkit.internal;

import android.webkit.TracingConfig;

public final class ApiHelperForM$$ExternalSyntheticApiModelOutline5 {
    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }
}
