// Stand-in for the uni-app / Weex host's com.taobao.weex.bridge.JSCallback, which no registry serves: the members this plug-in calls.
package com.taobao.weex.bridge;

public interface JSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
