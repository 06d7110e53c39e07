/*
 * Tests HttpClient against a local MockWebServer. Each test builds a request with one of
 * HttpRequest's factory methods, sends it, waits until the listener adds something to results,
 * then checks what the server recorded. The cases cover a GET with a query param and a header,
 * three POST body kinds, a multipart upload, and two answers that must fail. Each listener is an
 * anonymous subclass overriding only the callback its test expects.
 */
package com.zalbetro.downloader.http;

import com.zalbetro.downloader.ZalbetroDownloaderModuleTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private final MockWebServer server = new MockWebServer();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Each test's server gets a new port, so the singleton client is pointed at it again
        // before every test.
        HttpClient.getInstance().init(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * send answers asynchronously, so the result is awaited by polling the shared list for up to
     * about 10 s.
     */
    private <T> void await(HttpRequest request, HttpResponseListener<T> listener) throws Exception {
        HttpClient.getInstance().send(request, listener);
        ZalbetroDownloaderModuleTest.await(() -> !results.isEmpty());
    }

    private HttpResponseListener<String> asString() {
        return new HttpResponseListener<String>() {
            @Override
            public void onResponse(String body, Headers headers) {
                results.add(body);
            }
        };
    }

    @Test
    public void getParsesTheAnswerIntoTheListenersType() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"Type\":200,\"Data\":\"ok\"}"));
        HttpRequest request = HttpRequest.requestGet("/api/check");
        // The space must reach the server as %20 in the query string.
        request.putParam("nameSpace", "a b");
        request.putHeader("Token", "t1");
        // The listener's type parameter decides what the body becomes: an MResult here, a String
        // in asString.
        await(request, new HttpResponseListener<ZalbetroCheckManager.MResult>() {
            @Override
            public void onResponse(ZalbetroCheckManager.MResult body, Headers headers) {
                results.add(body);
            }
        });

        ZalbetroCheckManager.MResult result = (ZalbetroCheckManager.MResult) results.get(0);
        assertTrue(result.success());
        assertEquals("ok", result.getData());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("GET /api/check?nameSpace=a%20b HTTP/1.1", recorded.getRequestLine());
        assertEquals("t1", recorded.getHeader("Token"));
    }

    @Test
    public void postsSendFormJsonAndListBodies() throws Exception {
        // Three responses are queued up front and served in order, one for each request.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("done"));
        }
        HttpRequest form = HttpRequest.requestPost("/form");
        form.putParam("name", "zal");
        await(form, asString());
        assertEquals("done", results.get(0));
        // A plain POST sends its params as a form body.
        assertEquals("name=zal", server.takeRequest().getBody().readUtf8());

        results.clear();
        HttpRequest json = HttpRequest.requestPostBody("/json");
        json.putBody("size", 3);
        await(json, asString());
        // putBody builds a JSON object body, and addBodysList below builds a JSON array body.
        assertEquals("{\"size\":3}", server.takeRequest().getBody().readUtf8());

        results.clear();
        HttpRequest list = HttpRequest.requestPostBodyList("/list");
        list.addBodysList("a");
        await(list, asString());
        assertEquals("[\"a\"]", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void uploadSendsTheFileAsAPart() throws Exception {
        server.enqueue(new MockResponse().setBody("stored"));
        // The temp file's name is random, so the expected part header is built from getName.
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file body".getBytes());
        HttpRequest request = HttpRequest.requestPostUpload("/upload");
        request.putFile("file", file);
        await(request, asString());

        assertEquals("stored", results.get(0));
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(body.contains("file body"));
    }

    @Test
    public void failuresReachOnFailure() throws Exception {
        // The server answers first with a 200 whose body is not JSON, then with a 500. The test
        // expects each to reach onFailure as a Throwable.
        server.enqueue(new MockResponse().setBody("not json"));
        server.enqueue(new MockResponse().setResponseCode(500));
        for (int i = 0; i < 2; i++) {
            // Cleared each round so await waits for this request's result, not the previous one.
            results.clear();
            await(HttpRequest.requestGet("/broken"), new HttpResponseListener<ZalbetroCheckManager.MResult>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    results.add(t);
                }
            });
            assertTrue(results.get(0) instanceof Throwable);
        }
    }
}
