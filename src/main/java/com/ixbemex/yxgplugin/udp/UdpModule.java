/*
 * Runs a UDP listener on a background thread and passes each received datagram to the page as a
 * string through a kept-alive callback until release is called. start reads the port and starts a
 * thread that runs createServer. Under the module lock, createServer closes any socket left from
 * an earlier start, sets isRunning and opens the new socket, then loops on receive. release clears
 * isRunning and closes the shared socket, which makes a blocked receive throw, so the loop ends
 * and the finally block releases the port.
 */
package com.ixbemex.yxgplugin.udp;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpModule extends UniModule {

    private static final String TAG = "UdpModule";

    /** Shared by the JS thread and the server threads: set and cleared only while holding this module. */
    private DatagramSocket mDatagramSocket = null;

    private volatile boolean isRunning = false;

    private static final String ResultKey = "result";

    @UniJSMethod
    public void start(final JSONObject option, final UniJSCallback callback) {

        // fastjson's getIntValue gives 0 when "port" is missing, and DatagramSocket then binds to
        // any free port.
        final int port = option.getIntValue("port");

        // receive blocks, so the server runs on its own thread; start returns at once and results
        // arrive later through the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                createServer(port, new UdpCallback() {
                    @Override
                    public void onResult(String result) {
                        // Kept alive: every datagram, not only the first, reaches the page.
                        callback.invokeAndKeepAlive(new JSONObject() {{
                            put(ResultKey, result);
                        }});
                    }
                });
            }
        }).start();
    }

    private void createServer(int port, UdpCallback callback) {
        // This thread's own socket: an earlier thread ending later must not close a newer one.
        DatagramSocket socket = null;
        try {
            synchronized (this) {
                // Closing the earlier socket makes that thread's receive throw. Its finally block
                // then finds the field no longer holds its socket and leaves the new one alone.
                if (mDatagramSocket != null) {
                    mDatagramSocket.disconnect();
                    mDatagramSocket.close();
                    mDatagramSocket = null;
                }

                isRunning = true;

                // If binding fails, for example because the port is in use, the catch runs with
                // socket still null, so the finally block has nothing to close.
                socket = mDatagramSocket = new DatagramSocket(port); //创建DatagramSocket实例，用来接收端口上的UDP数据包
            }
            socket.setReuseAddress(true);

            // A datagram longer than 1024 bytes is cut to its first 1024 bytes.
            byte[] receiveData = new byte[1024]; //用于存放接收UDP数据包中的数据
            DatagramPacket receivePack = new DatagramPacket(receiveData, receiveData.length); //用于接收UDP数据包对象

            Log.d(TAG, "start receive data...");

            while (isRunning) {
                socket.receive(receivePack); //接收客户端UDP数据包对象
                // getLength is the size of this datagram, so bytes left over from an earlier,
                // longer one are not decoded; decoding uses the platform default charset.
                String msg = new String(receivePack.getData(), 0, receivePack.getLength());
                callback.onResult(msg);
                Log.d(TAG, "received data:" + msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
                synchronized (this) {
                    // Identity comparison: the field is cleared only if no newer start has
                    // replaced it.
                    if (mDatagramSocket == socket) {
                        mDatagramSocket = null;
                    }
                }
                Log.d(TAG, "released udp:" + port);
            }
        }
    }

    @UniJSMethod
    public synchronized void release() {
        try {
            isRunning = false;
        } finally {
            if (mDatagramSocket != null) {
                mDatagramSocket.close();
                mDatagramSocket = null;
            }
        }
    }

    /**
     * Called once per datagram, on the server thread.
     */
    public interface UdpCallback {
        void onResult(String msg);
    }
}
