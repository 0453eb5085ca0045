// Stand-in for the Umeng push SDK's alias callback interface.
package com.umeng.message.api;

public interface UPushAliasCallback {
    void onMessage(boolean isSuccess, String message);
}
