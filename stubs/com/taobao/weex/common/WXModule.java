// Stand-in for the uni-app / Weex host's com.taobao.weex.common.WXModule, which no registry serves: the members this plug-in calls.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {

    public WXSDKInstance mWXSDKInstance;

    public void onActivityDestroy() {
    }
}
