/*
 * A no-data ContentProvider used only for its startup hook. Android creates registered providers
 * when the app process starts, so onCreate gets the chance to install the Umeng push handlers
 * before any module method runs.
 */
package com.ixbemex.yxgplugin.push;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class PushHandlerInitializerProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        if (getContext() != null) {
            UmengPushManager.installHandlersIfEnabled(getContext());
        }
        // Returns true even when there is no context, so provider creation never fails. In that
        // case no handlers are installed.
        return true;
    }

    /**
     * The query, type, insert, delete and update overrides serve nothing: they return null or 0.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
