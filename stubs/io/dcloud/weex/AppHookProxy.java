// Stand-in for the uni-app host's io.dcloud.weex.AppHookProxy, which no registry serves: the member this plug-in calls.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {

    void onCreate(Application application);
}
