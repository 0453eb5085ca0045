// Stand-in for the uni-app runtime's callback to the page; the host (the start example) implements it.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
