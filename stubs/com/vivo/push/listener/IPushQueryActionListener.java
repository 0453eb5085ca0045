// Stand-in for the vivo push SDK's token query listener.
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String token);

    void onFail(Integer errorCode);
}
