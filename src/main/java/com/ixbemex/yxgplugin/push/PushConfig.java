/*
 * Reads push-vendor credentials from the application meta-data in the manifest into an immutable
 * value object. load requires the Umeng key and secret and the Xiaomi id and key. If any are blank
 * it throws ConfigException carrying their meta-data names joined by commas. The Huawei, vivo,
 * OPPO and Honor values are optional and stored as "" when absent; callers check them through the
 * isXConfigured methods.
 */
package com.ixbemex.yxgplugin.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

final class PushConfig {
    /**
     * The message is always "CONFIG_MISSING"; the names of the offending entries travel separately
     * in missingKeys.
     */
    static final class ConfigException extends Exception {
        private final String missingKeys;

        ConfigException(final String missingKeys) {
            super("CONFIG_MISSING");
            this.missingKeys = missingKeys;
        }

        String getMissingKeys() {
            return missingKeys;
        }
    }

    final String umengAppKey;
    final String umengMessageSecret;
    final String xiaomiAppId;
    final String xiaomiAppKey;
    final String huaweiAppId;
    final String vivoAppId;
    final String vivoAppKey;
    final String oppoAppKey;
    final String oppoAppSecret;
    final String honorAppId;

    private PushConfig(
            final String umengAppKey,
            final String umengMessageSecret,
            final String xiaomiAppId,
            final String xiaomiAppKey,
            final String huaweiAppId,
            final String vivoAppId,
            final String vivoAppKey,
            final String oppoAppKey,
            final String oppoAppSecret,
            final String honorAppId
    ) {
        this.umengAppKey = umengAppKey;
        this.umengMessageSecret = umengMessageSecret;
        this.xiaomiAppId = xiaomiAppId;
        this.xiaomiAppKey = xiaomiAppKey;
        this.huaweiAppId = huaweiAppId;
        this.vivoAppId = vivoAppId;
        this.vivoAppKey = vivoAppKey;
        this.oppoAppKey = oppoAppKey;
        this.oppoAppSecret = oppoAppSecret;
        this.honorAppId = honorAppId;
    }

    /**
     * If the app has no meta-data, every read returns "", so the exception lists all four required
     * names.
     */
    static PushConfig load(final Context context) throws ConfigException {
        final Bundle metadata;
        try {
            metadata = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The package's own info could not be found, so a single pseudo-key is reported
            // instead of meta-data names.
            throw new ConfigException("application_metadata");
        }
        final String umengAppKey = read(metadata, META_UMENG_APP_KEY);
        final String umengSecret = read(metadata, META_UMENG_MESSAGE_SECRET);
        final String xiaomiAppId = read(metadata, META_XIAOMI_APP_ID);
        final String xiaomiAppKey = read(metadata, META_XIAOMI_APP_KEY);
        // The Huawei value may carry an "appid=" prefix, which is stripped and the rest trimmed;
        // for example "appid=123" becomes "123".
        final String huaweiAppId = stripPrefix(read(metadata, META_HUAWEI_APP_ID), "appid=");
        final String vivoAppId = read(metadata, META_VIVO_APP_ID);
        final String vivoAppKey = read(metadata, META_VIVO_APP_KEY);
        final String oppoAppKey = read(metadata, META_OPPO_APP_KEY);
        final String oppoAppSecret = read(metadata, META_OPPO_APP_SECRET);
        final String honorAppId = read(metadata, META_HONOR_APP_ID);
        final List<String> missing = new ArrayList<>();
        addMissing(missing, META_UMENG_APP_KEY, umengAppKey);
        addMissing(missing, META_UMENG_MESSAGE_SECRET, umengSecret);
        addMissing(missing, META_XIAOMI_APP_ID, xiaomiAppId);
        addMissing(missing, META_XIAOMI_APP_KEY, xiaomiAppKey);
        // Example: with only UMENG_APPKEY and YXG_XIAOMI_APP_KEY blank, getMissingKeys returns
        // "UMENG_APPKEY,YXG_XIAOMI_APP_KEY".
        if (!missing.isEmpty()) throw new ConfigException(String.join(",", missing));
        return new PushConfig(
                umengAppKey, umengSecret, xiaomiAppId, xiaomiAppKey, huaweiAppId,
                vivoAppId, vivoAppKey, oppoAppKey, oppoAppSecret, honorAppId);
    }

    boolean isHuaweiConfigured() {
        return !huaweiAppId.isEmpty();
    }

    /**
     * vivo and OPPO count as configured only when both of their values are non-blank.
     */
    boolean isVivoConfigured() {
        return !vivoAppId.isEmpty() && !vivoAppKey.isEmpty();
    }

    boolean isOppoConfigured() {
        return !oppoAppKey.isEmpty() && !oppoAppSecret.isEmpty();
    }

    boolean isHonorConfigured() {
        return !honorAppId.isEmpty();
    }

    private static String read(final Bundle metadata, final String key) {
        if (metadata == null) return "";
        // Meta-data values may be non-strings, such as numbers parsed from the manifest;
        // String.valueOf turns them into text before trimming.
        final Object value = metadata.get(key);
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static void addMissing(final List<String> missing, final String key, final String value) {
        if (value.isEmpty()) missing.add(key);
    }

    private static String stripPrefix(final String value, final String prefix) {
        // The prefix match is case-sensitive; a value without the prefix is returned as is.
        return value.startsWith(prefix) ? value.substring(prefix.length()).trim() : value;
    }

    private static final String META_UMENG_APP_KEY = "UMENG_APPKEY";
    private static final String META_UMENG_MESSAGE_SECRET = "UMENG_MESSAGE_SECRET";
    private static final String META_XIAOMI_APP_ID = "YXG_XIAOMI_APP_ID";
    private static final String META_XIAOMI_APP_KEY = "YXG_XIAOMI_APP_KEY";
    private static final String META_HUAWEI_APP_ID = "com.huawei.hms.client.appid";
    private static final String META_VIVO_APP_ID = "com.vivo.push.app_id";
    private static final String META_VIVO_APP_KEY = "com.vivo.push.api_key";
    private static final String META_OPPO_APP_KEY = "YXG_OPPO_APP_KEY";
    private static final String META_OPPO_APP_SECRET = "YXG_OPPO_APP_SECRET";
    private static final String META_HONOR_APP_ID = "com.hihonor.push.app_id";

    /**
     * Returns fixed text with no field values, so logging the object never prints keys or secrets.
     */
    @Override
    public String toString() {
        return "PushConfig{configured=true}";
    }
}
