/*
 * Boots a plugin the way a host would, then drives it from a script. start reads the Android
 * plugin settings, runs the hooks class's onCreate, creates the first listed plugin and gives it a
 * new WXSDKInstance. run hands each script line either to sleep or to call, which finds the
 * @JSMethod by name through reflection and fills its parameters. sleep keeps the main looper
 * running while real time passes, and the test classes reuse start and sleep.
 */
package com.zalbetro.downloader.example;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.dcloud.weex.AppHookProxy;

/**
 * The host's part, as the uni-app host does it: reads package.json, calls the hooksClass on app start,
 * creates the module for a page, then calls its @JSMethods from the file that -Dcalls names, a line each:
 * a method name and an optional JSON object or array, or "sleep N" to let N ms pass with the main looper running.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static WXModule start(Application application) throws Exception {
        // package.json is read from the working directory. A missing _dp_nativeplugin or android
        // key makes getJSONObject return null, so the chained call throws a NullPointerException.
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        ((AppHookProxy) Class.forName(android.getString("hooksClass")).getConstructor().newInstance()).onCreate(application);
        // Only the first plugins entry is created, and its class needs a public no-argument
        // constructor. It must also be a WXModule, or the cast throws.
        WXModule module = (WXModule) Class.forName(android.getJSONArray("plugins").getJSONObject(0).getString("class"))
                .getConstructor().newInstance();
        module.mWXSDKInstance = new WXSDKInstance(application);
        return module;
    }

    public static void sleep(long ms) throws InterruptedException {
        // The loop always makes at least one pass, so sleep(0) still idles twice about 10 ms
        // apart, and sleep(25) makes about three passes. The last idle runs what was queued during
        // the final nap.
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() throws Exception {
        WXModule module = start(RuntimeEnvironment.getApplication());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Splits only at the first run of whitespace, so a JSON argument keeps its inner
            // spaces whole.
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("sleep")) {
                sleep(Long.parseLong(parts[1]));
            } else {
                // JSON.parse gives a JSONObject or a JSONArray, or null when the line has no
                // argument. The idle that follows delivers what the call posted to the main looper
                // before the next line runs.
                call(module, parts[0], parts.length > 1 ? JSON.parse(parts[1]) : null);
                ShadowLooper.idleMainLooper();
            }
        }
    }

    private static void call(WXModule module, final String name, Object json) throws Exception {
        // getMethods sees only public methods, inherited ones included, in no fixed order, so with
        // overloads of one name whichever is found first is called.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Each JSCallback parameter gets a printer, and any other parameter gets the
                    // argument only if it is an instance of that type, otherwise null. So a
                    // JSONArray parameter receives null for an object argument, and a primitive
                    // parameter makes invoke throw.
                    if (types[i] == JSCallback.class) {
                        args[i] = new JSCallback() {
                            @Override
                            public void invoke(Object data) {
                                System.out.println(name + ": " + JSON.toJSONString(data));
                            }

                            @Override
                            public void invokeAndKeepAlive(Object data) {
                                invoke(data);
                            }
                        };
                    } else if (types[i].isInstance(json)) {
                        args[i] = json;
                    }
                }
                method.invoke(module, args);
                return;
            }
        }
        System.out.println("unknown method: " + name);
    }
}
