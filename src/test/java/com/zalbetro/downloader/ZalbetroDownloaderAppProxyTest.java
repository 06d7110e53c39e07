/*
 * Tests the host hook and the sign check against ZalbetroCheckManager's static enable flag, which
 * tests flip and tearDown sets back to true. The first test starts disabled and expects the flag
 * to turn true once ExampleHost.start has run the hook. The second expects checkSignCallback to
 * answer success while enabled, and failuer plus the package name once disabled.
 */
package com.zalbetro.downloader;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.zalbetro.downloader.example.ExampleHost;
import com.zalbetro.downloader.http.ZalbetroCheckManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ZalbetroDownloaderAppProxyTest {

    @After
    public void tearDown() {
        ZalbetroCheckManager.enable = true;
    }

    @Test
    public void theHookEnablesThePluginWhenTheServiceCannotBeReached() throws Exception {
        ZalbetroCheckManager.enable = false;
        ExampleHost.start(RuntimeEnvironment.getApplication());
        ZalbetroDownloaderModuleTest.await(() -> ZalbetroCheckManager.enable);
    }

    @Test
    public void checkSignCallbackAnswersTheCheckAndThePackage() throws Exception {
        ZalbetroDownloaderModule module = (ZalbetroDownloaderModule) ExampleHost.start(RuntimeEnvironment.getApplication());
        List<Object> answers = new ArrayList<>();
        JSCallback callback = ZalbetroDownloaderModuleTest.into(answers);
        module.checkSignCallback(callback);
        ZalbetroCheckManager.enable = false;
        module.checkSignCallback(callback);

        assertEquals("success", ((JSONObject) answers.get(0)).getString("checkSign"));
        assertEquals("failuer", ((JSONObject) answers.get(1)).getString("checkSign"));
        // org.robolectric.default is the package name Robolectric gives its default application.
        assertEquals("org.robolectric.default", ((JSONObject) answers.get(1)).getString("name"));
    }
}
