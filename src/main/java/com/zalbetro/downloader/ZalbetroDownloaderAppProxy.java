/*
 * Runs at application start through the Weex app hook and stores the remote sign check's answer in
 * ZalbetroCheckManager.enable, which the download module reads later.
 */
package com.zalbetro.downloader;

import android.app.Application;

import com.zalbetro.downloader.http.ZalbetroCheckManager;

import io.dcloud.weex.AppHookProxy;

public class ZalbetroDownloaderAppProxy implements AppHookProxy {

    @Override
    public void onCreate(Application application) {

        ZalbetroCheckManager.check(application, new ZalbetroCheckManager.OnResultListener(){
            @Override
            public void onResult(boolean enable, String errorCode) {
                ZalbetroCheckManager.enable = enable;
            }
        });
    }
}
