/*
 * Callback base for HttpClient; the default failure handling prints the stack trace.
 */
package com.zalbetro.downloader.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class HttpResponseListener<T>{

    public void onResponse(T body, Headers headers){

    }

    public void onFailure(Call<ResponseBody> call, Throwable t){
        t.printStackTrace();
    }

    /**
     * T is read from the generic superclass, so this needs a subclass with a concrete type, as in
     * new HttpResponseListener<MResult>(){}.
     */
    public Type getType() {
        // 获取泛型类型
        return ((ParameterizedType) getClazz().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Class getClazz() {
        return getClass();
    }
}
