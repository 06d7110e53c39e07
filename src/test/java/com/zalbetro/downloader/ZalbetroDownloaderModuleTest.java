/*
 * Tests the downloader module against a local MockWebServer. Each test starts the module through
 * ExampleHost, calls its JS methods directly with a callback that collects answers into a list,
 * and polls allDownloadsCallback until the downloads' states read as expected. bytesPerTick sets
 * the server's speed, so a test can slow it to catch a download mid-transfer and raise it to let
 * the download finish. A state string joins each listed download's numeric state in list order:
 * "44" is two downloads both at 4, the state the tests wait for before checking a file's bytes.
 */
package com.zalbetro.downloader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gh.ghdownload.DownloadConfig;
import com.taobao.weex.bridge.JSCallback;
import com.zalbetro.downloader.example.ExampleHost;
import com.zalbetro.downloader.http.ZalbetroCheckManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZalbetroDownloaderModuleTest {

    /**
     * Filled from Random(7) in setUp, so every run serves the same 65536 bytes, and each finished
     * file must match them exactly.
     */
    private final byte[] data = new byte[64 * 1024];
    private final MockWebServer server = new MockWebServer();
    private final List<Object> answers = new ArrayList<>();
    private final JSCallback callback = into(answers);
    private ZalbetroDownloaderModule module;
    /**
     * Volatile because the server thread reads it in dispatch while the test changes it. The rate
     * is fixed when a request is dispatched, so a change affects only later requests, not a
     * transfer already under way.
     */
    private volatile long bytesPerTick = 64 * 1024;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(data);
        // Serves the same bytes at every path, from the Range header's offset when there is one, bytesPerTick every 50 ms.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                // Keeps only the header's digits, which gives the offset for the "bytes=N-" form
                // the resumed download sends: "bytes=4096-" gives 4096.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A range gets 206 and the data from that offset, any other request gets 200 and
                // the whole data. At 4096 bytes a tick, the 64 KiB take 16 ticks of 50 ms, about
                // 0.8 s.
                return new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setBody(new Buffer().write(data, from, data.length - from))
                        .throttleBody(bytesPerTick, 50, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
        module = (ZalbetroDownloaderModule) ExampleHost.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        module.removeAllData(null);
        module.onActivityDestroy();
        // The config singleton and the static check flag outlive a test, so they are set back to 3
        // tasks and enabled.
        DownloadConfig.getInstance().setMax_download_tasks(3);
        ZalbetroCheckManager.enable = true;
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private JSONObject param(String url, String fileName) {
        JSONObject param = new JSONObject();
        param.put("url", url);
        param.put("fileName", fileName);
        return param;
    }

    /**
     * JSON.toJSON turns beans and maps into JSONObject and leaves strings as they are. Tests can
     * then compare error answers with plain strings and read fields from the other answers. The
     * other test classes reuse this helper.
     */
    static JSCallback into(final List<Object> list) {
        return new JSCallback() {
            @Override
            public void invoke(Object answer) {
                list.add(JSON.toJSON(answer));
            }

            @Override
            public void invokeAndKeepAlive(Object answer) {
                invoke(answer);
            }
        };
    }

    private JSONArray all() {
        List<Object> list = new ArrayList<>();
        // Reads the answer straight after the call, so this relies on allDownloadsCallback
        // answering before it returns; otherwise get(0) throws.
        module.allDownloadsCallback(into(list));
        return ((JSONObject) list.get(0)).getJSONArray("urls");
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 rounds of 20 ms each, idling the main looper every round. The final
        // assert fails the test on a timeout rather than letting it pass.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ExampleHost.sleep(20);
        }
        assertTrue(condition.call());
    }

    private void awaitStates(final String states) throws Exception {
        await(() -> {
            StringBuilder seen = new StringBuilder();
            for (Object entry : all()) {
                seen.append(((JSONObject) entry).getIntValue("state"));
            }
            // The whole string must match, so both the number of downloads and their order count:
            // "21" means the first download is at 2 and the second at 1.
            return seen.toString().equals(states);
        });
    }

    @Test
    public void downloadDataNamesTheFileAndReportsBadParams() throws Exception {
        module.downloadData(param(url("/files/a.bin"), "named.bin"), callback);
        module.downloadData(param(url("/files/b.bin?token=1"), null), callback);
        module.downloadData(param(null, null), callback);
        module.downloadData(param(url("/files/c.bin"), "../out.bin"), callback);
        // Only the two rejected calls answer on this callback, one with a null url and one with a
        // name that climbs out through "..". The good calls add nothing here.
        assertEquals(List.of("url is null", "fileName is invalid"), answers);

        // There are just two entries because rejected calls add none. Without a fileName, the name
        // comes from the URL path without its query, so the file is b.bin.
        awaitStates("44");
        assertArrayEquals(data, Files.readAllBytes(Paths.get(DownloadConfig.DOWNLOAD_PATH + "named.bin")));
        assertArrayEquals(data, Files.readAllBytes(Paths.get(DownloadConfig.DOWNLOAD_PATH + "b.bin")));
        assertEquals(data.length, all().getJSONObject(1).getLongValue("receivedSize"));
    }

    @Test
    public void downloadDatasSkipsABadNameAndFetchesTheRest() throws Exception {
        JSONArray params = new JSONArray();
        params.add(param(url("/bad"), "../../bad.bin"));
        params.add(param(url("/good.bin"), null));
        // The entry with the bad name is skipped without stopping the batch, so only good.bin is
        // listed.
        module.downloadDatas(params);

        awaitStates("4");
        assertEquals("good.bin", all().getJSONObject(0).getString("filename"));
    }

    @Test
    public void receiptGoesOnWhereCancelDataStopped() throws Exception {
        // At 4096 bytes a tick the file takes about 0.8 s, which leaves time to cancel it part
        // way.
        bytesPerTick = 4096;
        module.downloadData(param(url("/slow.bin"), null), callback);
        await(() -> all().getJSONObject(0).getLongValue("receivedSize") > 0);

        module.cancelData(param(url("/slow.bin"), null), callback);
        assertEquals(3, ((JSONObject) answers.get(0)).getJSONObject("cancelData").getIntValue("state"));
        long received = all().getJSONObject(0).getLongValue("receivedSize");

        bytesPerTick = 64 * 1024;
        module.receipt(param(url("/slow.bin"), null), null);
        awaitStates("4");
        // The first recorded request is the original full one. The second must ask for the bytes
        // from where cancelData stopped, and the file must still equal the whole data.
        server.takeRequest();
        assertEquals("bytes=" + received + "-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(data, Files.readAllBytes(Paths.get(DownloadConfig.DOWNLOAD_PATH + "slow.bin")));
    }

    @Test
    public void removeDataAndRemoveAllDataEmptyTheList() throws Exception {
        module.downloadData(param(url("/one.bin"), null), callback);
        module.downloadData(param(url("/two.bin"), null), callback);
        awaitStates("44");

        module.removeData(param(url("/one.bin"), null), callback);
        assertEquals(url("/one.bin"), ((JSONObject) answers.get(0)).getJSONObject("removeData").getString("url"));
        assertEquals(url("/two.bin"), all().getJSONObject(0).getString("url"));
        assertEquals(1, all().size());

        answers.clear();
        module.removeAllData(callback);
        assertEquals("success", ((JSONObject) answers.get(0)).getString("removeAll"));
        assertEquals(0, all().size());
    }

    @Test
    public void cancelAllDownloadsPausesAndStartAllDownloadsFinishes() throws Exception {
        // At 1024 bytes a tick each file takes 64 ticks, about 3.2 s, so cancelAllDownloads lands
        // mid-transfer.
        bytesPerTick = 1024;
        module.downloadData(param(url("/one.bin"), null), callback);
        module.downloadData(param(url("/two.bin"), null), callback);
        module.cancelAllDownloads(callback);
        assertEquals("success", ((JSONObject) answers.get(0)).getString("cancellAll"));
        awaitStates("33");

        bytesPerTick = 64 * 1024;
        // The resumed requests get the faster rate that was set just before.
        module.startAllDownloads();
        awaitStates("44");
    }

    @Test
    public void setDownloadingMaxNumKeepsTheRestWaiting() throws Exception {
        bytesPerTick = 1024;
        JSONObject max = new JSONObject();
        max.put("maxNum", 1);
        // With one download allowed, the second waits at state 1 while the first runs at state 2.
        module.setDownloadingMaxNum(max);
        module.downloadData(param(url("/one.bin"), null), callback);
        module.downloadData(param(url("/two.bin"), null), callback);
        awaitStates("21");

        bytesPerTick = 64 * 1024;
        // The first request keeps its slow rate of about 3.2 s. Only the second, which starts
        // after the first ends, gets the fast rate.
        awaitStates("44");
    }

    @Test
    public void onDownloadChangCallbackHearsEveryChangeUntilOnActivityDestroy() throws Exception {
        module.onDownloadChangCallback(callback);
        module.downloadData(param(url("/one.bin"), null), callback);
        // The listener's reports land in answers, and a good downloadData call adds no answer of
        // its own. So the last entry is the final state and the one before it is a progress
        // report.
        await(() -> !answers.isEmpty() && ((JSONObject) answers.get(answers.size() - 1)).getIntValue("state") == 4);
        JSONObject progress = (JSONObject) answers.get(answers.size() - 2);
        assertEquals(2, progress.getIntValue("state"));
        assertTrue(progress.getLongValue("receivedSize") > 0);

        // The second download must then finish with nothing added to answers, so the listener no
        // longer hears changes.
        module.onActivityDestroy();
        answers.clear();
        module.downloadData(param(url("/two.bin"), null), callback);
        awaitStates("44");
        assertEquals(0, answers.size());
    }

    @Test
    public void downloadDataDoesNothingWhenTheCheckFailed() throws Exception {
        ZalbetroCheckManager.enable = false;
        module.downloadData(param(url("/one.bin"), null), callback);
        module.downloadData(param(null, null), callback);
        // Gives any background work 200 ms to appear before asserting that nothing was listed and
        // no request reached the server.
        ExampleHost.sleep(200);
        assertEquals(0, all().size());
        assertEquals(0, server.getRequestCount());
    }
}
