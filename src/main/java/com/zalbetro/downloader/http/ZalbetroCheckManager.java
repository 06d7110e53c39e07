/*
 * Asks a remote service whether this app's package may use the plugin and reports the answer to an
 * OnResultListener. The app proxy stores that answer in enable, which the download module reads
 * before starting downloads.
 */
package com.zalbetro.downloader.http;

import android.content.Context;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class ZalbetroCheckManager {

    /**
     * Starts true, so downloads are allowed until a check reply says otherwise.
     */
    public static boolean enable = true;

    public interface OnResultListener {
        void onResult(boolean success, String code);
    }

    /**
     * Gson fills Type, Content and Data by their field names from the JSON reply; a Type of 200
     * counts as success.
     */
    public static class MResult {

        private int Type;

        private String Content;

        private String Data;

        boolean success(){
            return Type == 200;
        }

        public int getType() {
            return Type;
        }

        public void setType(int type) {
            Type = type;
        }

        public String getContent() {
            return Content;
        }

        public void setContent(String content) {
            Content = content;
        }

        public String getData() {
            return Data;
        }

        public void setData(String data) {
            Data = data;
        }
    }

    public static void check(Context context, OnResultListener listener){
        HttpRequest request = HttpRequest.requestGet("https://plugin.check-service.example/api/Attestation/CheckSign?nameSpace=" + context.getPackageName()+"&plugInOrderId=YOUR_PLUGIN_ORDER_ID");
        HttpClient.getInstance().send(request, new HttpResponseListener<MResult>(){

            @Override
            public void onResponse(MResult body, Headers headers) {
                if(listener != null){
                    if(body.success()){
                        listener.onResult(true, body.getData());
                    }else{
                        listener.onResult(false, body.getContent());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {

                if(listener != null){
                    listener.onResult(true,"");
                }

            }
        });
    }
}
