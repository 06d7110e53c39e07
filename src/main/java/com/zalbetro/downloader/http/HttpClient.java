/*
 * Sends HTTP requests described by HttpRequest through one shared OkHttp and Retrofit setup. send
 * picks the HttpService call matching the request's method constant, and handleNetDataCallback
 * enqueues it and hands the reply to an HttpResponseListener, either parsed by Gson into the
 * listener's type argument or as the raw string. The Retrofit instance holds a base URL that init
 * can replace, but each call passes its own URL through @Url.
 */
package com.zalbetro.downloader.http;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public final class HttpClient {

    public interface HttpService {

        @GET
        Call<ResponseBody> get(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, Object> params);

        @FormUrlEncoded
        @POST
        Call<ResponseBody> post(@Url String url, @HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

        @POST
        Call<ResponseBody> post(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, Object> params, @Body Map<String, Object> body);

        @Multipart
        @POST
        Call<ResponseBody> postUpload(@Url String url, @HeaderMap Map<String, Object> header, @QueryMap Map<String, Object> params, @Part List<MultipartBody.Part> parts);

        @POST
        Call<ResponseBody> post(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, Object> params, @Body List<Object> bodys);
    }

    private OkHttpClient mClient;
    private Retrofit mRetrofit;
    private Converter.Factory mConverterFactory;

    /**
     * Connect, read and write timeouts are 30 seconds with retries on connection failure; the
     * client and converter are kept in fields so init can rebuild Retrofit around them.
     */
    private HttpClient(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        builder.readTimeout(30L, TimeUnit.SECONDS);
        builder.writeTimeout(30L, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        mClient = builder.build();

        mConverterFactory = GsonConverterFactory.create();

        init("http://203.0.113.10:8888");
    }

    /**
     * Replaces the Retrofit instance; send creates its service from whichever instance is current,
     * so later calls use the new base.
     */
    public void init(String baseUrl){

        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mClient)
                .addConverterFactory(mConverterFactory)
                .build();
    }

    /**
     * volatile together with the double-checked lock in getInstance builds a single instance and
     * lets other threads see it fully constructed.
     */
    private volatile static HttpClient instance = null;
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public <T> void send(HttpRequest request, final HttpResponseListener<T> listener){

        // A method value outside the five HttpRequest constants sends nothing, so the listener is
        // never called. Headers are cast through a raw Map to fit the String-valued header
        // parameters.
        if(mRetrofit == null || request == null){
            return;
        }

        HttpService service = mRetrofit.create(HttpService.class);
        if(request.getMethod() == HttpRequest.GET){
            handleNetDataCallback(service.get(request.getUrl(), (Map<String, String>) (Map) request.getHeaders(), request.getParams()), listener);
        }else if(request.getMethod() == HttpRequest.POST){
            handleNetDataCallback(service.post(request.getUrl(), (Map<String, String>) (Map) request.getHeaders(), request.getParams()), listener);
        }else if(request.getMethod() == HttpRequest.POST_BODY){
            handleNetDataCallback(service.post(request.getUrl(), (Map<String, String>) (Map) request.getHeaders(), request.getParams(), request.getBodys()), listener);
        }else if(request.getMethod() == HttpRequest.POST_BODY_LIST){
            handleNetDataCallback(service.post(request.getUrl(), (Map<String, String>) (Map) request.getHeaders(), request.getParams(), request.getBodysList()), listener);
        }else if(request.getMethod() == HttpRequest.POST_UPLOAD){
            handleNetDataCallback(service.postUpload(request.getUrl(), request.getHeaders(), request.getParams(), request.getParts()), listener);
        }
    }

    private <T> void handleNetDataCallback(Call<ResponseBody> call, final HttpResponseListener<T> responseListener) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(responseListener != null) {
                    try {
                        // Every HTTP status reaches onResponse; when Retrofit gives no body, as
                        // for non-2xx replies, reading it throws and the catch reports through
                        // onFailure, just as for Gson parse errors.
                        String responseString = response.body().string();
                        // When the listener's type argument is String, the text is passed through
                        // unparsed.
                        if (!String.class.equals(responseListener.getType())) {
                            T backInfo = new Gson().fromJson(responseString, responseListener.getType());
                            responseListener.onResponse(backInfo, response.headers());
                        }else{
                            responseListener.onResponse((T) responseString, response.headers());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        responseListener.onFailure(call, e);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if(responseListener != null)
                    responseListener.onFailure(call, throwable);
            }
        });
    }
}
