/*
 * Holds one request for HttpClient.send: a factory method fixes the method constant and URL, and
 * the put and add methods fill headers, params, bodies or file parts. send reads only the
 * collections that match the method, for example bodys just for POST_BODY and parts just for
 * POST_UPLOAD.
 */
package com.zalbetro.downloader.http;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class HttpRequest{

    /**
     * Method codes that HttpClient.send compares to choose the service call.
     */
    public final static int GET = 0;
    public final static int POST = 1;
    public final static int POST_BODY = 2;
    public final static int POST_BODY_LIST = 3;
    public final static int POST_UPLOAD = 4;

    private String url;
    private MediaType mediaType;
    private int method = GET;
    private Map<String, Object> headers = new HashMap<>();
    private Map<String, Object> params = new HashMap<>();
    private Map<String, Object> bodys = new HashMap<>();
    private List<MultipartBody.Part> parts = new ArrayList<>();
    private List<Object> bodysList = new ArrayList<>();

    /**
     * Private so requests are built through the factory methods; every file part uses the
     * octet-stream media type set here.
     */
    private HttpRequest(int method, String url){
        this.method = method;
        this.url = url;
        mediaType = MediaType.parse("application/octet-stream");
    }

    public static HttpRequest requestGet(String url){
        return new HttpRequest(GET, url);
    }

    public static HttpRequest requestPost(String url) {
        return new HttpRequest(POST, url);
    }

    public static HttpRequest requestPostBody(String url) {
        return new HttpRequest(POST_BODY, url);
    }

    public static HttpRequest requestPostBodyList(String url){
        return new HttpRequest(POST_BODY_LIST, url);
    }
    public static HttpRequest requestPostUpload(String url) {
        return new HttpRequest(POST_UPLOAD, url);
    }

    /**
     * Putting the same key again replaces the earlier value.
     */
    public void putHeader(String key, Object value){
        headers.put(key, value);
    }

    public void putParam(String key, Object value){
        params.put(key, value);
    }

    public void putBody(String key, Object value){
        bodys.put(key, value);
    }

    /**
     * Adds a multipart form field named key, whose filename is the file's own name and whose
     * content is the file.
     */
    public void putFile(String key, File value){

        RequestBody body = RequestBody.create(mediaType, value);
        MultipartBody.Part part = MultipartBody.Part.createFormData(key, value.getName(), body);
        parts.add(part);
    }

    public void addBodysList(Object object)
    {
        bodysList.add(object);
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Getters return the live collections, so changes made through them affect what is sent.
     */
    public Map<String, Object> getHeaders() {
        return headers;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, Object> getBodys() {
        return bodys;
    }

    public List<MultipartBody.Part> getParts() {
        return parts;
    }

    public List<Object> getBodysList() {
        return bodysList;
    }
}
