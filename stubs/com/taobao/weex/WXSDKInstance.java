// Stand-in for the uni-app / Weex host's com.taobao.weex.WXSDKInstance, which no registry serves: the members this plug-in calls.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {

    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
