/*
 * Exposes a file downloader to Weex JavaScript: each @JSMethod looks up or stores DownloadEntry
 * rows by URL through DBController and drives DownloadManager to add, resume, pause or remove
 * them. Starting downloads is gated on the static ZalbetroCheckManager.enable flag set by the
 * startup check. Progress reaches JavaScript through one callback registered by
 * onDownloadChangCallback, which hooks mDataWatcher into the manager until the activity is
 * destroyed. Every entry handed to JavaScript goes through convertDownloadEntry, which maps the
 * library status to a small integer state.
 */
package com.zalbetro.downloader;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalbetro.downloader.http.ZalbetroCheckManager;
import com.gh.ghdownload.DownloadConfig;
import com.gh.ghdownload.DownloadManager;
import com.gh.ghdownload.db.DBController;
import com.gh.ghdownload.entity.DownloadEntry;
import com.gh.ghdownload.notify.DataWatcher;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ZalbetroDownloaderModule extends WXModule {

    /**
     * Set by onDownloadChangCallback and cleared on activity destroy; while null, mDataWatcher
     * forwards nothing to JavaScript.
     */
    private JSCallback mDownloaderCallback = null;

    private DataWatcher mDataWatcher = new DataWatcher() {
        @Override
        public void onDataChanged(DownloadEntry entry) {
            // invokeAndKeepAlive lets the same JS callback fire for every change instead of only
            // once.
            if(mDownloaderCallback != null){
                mDownloaderCallback.invokeAndKeepAlive(convertDownloadEntry(entry));
            }

            // A cancelled entry is dropped from the database, so a later downloadData for that URL
            // creates a fresh entry instead of resuming.
            if(entry.status == DownloadEntry.DownloadStatus.cancel){
                DBController.getInstance(mWXSDKInstance.getContext()).deleteByUrl(entry.url);
            }
        }
    };

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();

        // Clearing the callback and unregistering the observer stops change events from reaching a
        // destroyed page.
        mDownloaderCallback = null;
        DownloadManager.getInstance(mWXSDKInstance.getContext()).removeObserver(mDataWatcher);
    }

    @JSMethod
    public void checkSignCallback(JSCallback callback) {
        JSONObject result = new JSONObject();
        // Reads the flag as it is now; the startup check sets it asynchronously, so before its
        // reply arrives this reports the initial true.
        result.put("checkSign",  ZalbetroCheckManager.enable ? "success" : "failuer");
        result.put("name",  mWXSDKInstance.getContext().getPackageName());

        if(callback != null){
            callback.invoke(result);
        }
    }

    @JSMethod
    public void downloadData(JSONObject param, JSCallback callback){

        // When the check failed, the call returns without invoking the callback.
        if(!ZalbetroCheckManager.enable){
            return;
        }

        // The download directory is created on each call, before any entry is stored.
        File file = new File( DownloadConfig.DOWNLOAD_PATH );
        if(!file.exists() || !file.isDirectory()){
            file.mkdirs();
        }

        if(param != null) {

            String url = param.getString("url");

            if(TextUtils.isEmpty(url)){
                if(callback != null){
                    callback.invoke("url is null");
                }
                return;
            }

            // A URL already in the database is resumed under its stored name; only extra is
            // replaced and any new fileName is ignored.
            final DownloadEntry e = DBController.getInstance( mWXSDKInstance.getContext() ).queryByUrl( url );
            if(e != null){
                e.extra = param.getString("extra");
                DownloadManager.getInstance(mWXSDKInstance.getContext()).resume( e );
            }else{
                final DownloadEntry entry = new DownloadEntry( url );
                entry.extra = param.getString("extra");

                String entryName = param.getString("fileName");
                if( TextUtils.isEmpty(entryName) ){

                    final int urlPos = url.lastIndexOf("/");
                    if(urlPos != -1){

                        final int pos = url.indexOf("?");
                        if(pos != -1 && pos > urlPos){
                            entryName = url.substring(urlPos + 1, pos);
                        }else{
                            entryName = url.substring(urlPos + 1);
                        }
                    }else{
                        entryName = MD5Util.md5( url );
                    }
                }

                // Names whose resolved path leaves the download directory, such as "../x", are
                // rejected and nothing is stored.
                if(!isInDownloadPath(entryName)){
                    if(callback != null){
                        callback.invoke("fileName is invalid");
                    }
                    return;
                }

                entry.name = entryName;

                //插入一条新任务
                DBController.getInstance( mWXSDKInstance.getContext() ).newOrUpdate(entry);

                //开始下载
                DownloadManager.getInstance(mWXSDKInstance.getContext()).add(entry);
            }
        }
    }

    /**
     * Batch form of downloadData with no callback: items with an empty URL or a rejected name are
     * skipped silently. New entries are only written to the database inside the loop, with no add
     * call, and recoverAll runs once after the loop.
     */
    @JSMethod
    public void downloadDatas(JSONArray params){

        if(!ZalbetroCheckManager.enable){
            return;
        }

        File file = new File( DownloadConfig.DOWNLOAD_PATH );
        if(!file.exists() || !file.isDirectory()){
            file.mkdirs();
        }

        if(params != null && params.size() > 0) {

            for (int i = 0; i < params.size(); i++) {
                JSONObject param = params.getJSONObject(i);
                String url = param.getString("url");

                if(TextUtils.isEmpty(url)){
                    continue;
                }

                final DownloadEntry e = DBController.getInstance( mWXSDKInstance.getContext() ).queryByUrl( url );
                if(e != null){
                    e.extra = param.getString("extra");
                    DownloadManager.getInstance(mWXSDKInstance.getContext()).resume( e );
                }else{

                    final DownloadEntry entry = new DownloadEntry( url );
                    entry.extra = param.getString("extra");

                    String entryName = param.getString("fileName");
                    if( TextUtils.isEmpty(entryName) ){

                        final int urlPos = url.lastIndexOf("/");
                        if(urlPos != -1){

                            final int pos = url.indexOf("?");
                            if(pos != -1 && pos > urlPos){
                                entryName = url.substring(urlPos + 1, pos);
                            }else{
                                entryName = url.substring(urlPos + 1);
                            }
                        }else{
                            entryName = MD5Util.md5( url );
                        }
                    }

                    if(!isInDownloadPath(entryName)){
                        continue;
                    }

                    entry.name = entryName;

                    //插入一条新任务
                    DBController.getInstance( mWXSDKInstance.getContext() ).newOrUpdate(entry);
                }
            }

            //继续下载
            DownloadManager.getInstance( mWXSDKInstance.getContext() ).recoverAll();
        }
    }

    /**
     * Pauses through DownloadManager.pause instead of removing the entry, and entries already done
     * are not touched. The callback gets the entry as JSON, or an empty object when the URL is
     * unknown.
     */
    @JSMethod
    public void cancelData(JSONObject param, JSCallback callback){
        if(param != null) {
            final String url = param.getString("url");
            DownloadEntry entry = DBController.getInstance(mWXSDKInstance.getContext()).queryByUrl(url);
            if(entry != null && entry.status != DownloadEntry.DownloadStatus.done){
                DownloadManager.getInstance(mWXSDKInstance.getContext()).pause( entry );
            }

            if(callback != null){
                JSONObject result = new JSONObject();
                result.put("cancelData", convertDownloadEntry(entry));
                callback.invoke(result);
            }
        }
    }

    @JSMethod
    public void removeData(JSONObject param, JSCallback callback){
        // Without a url key nothing runs and the callback is not invoked.
        if (param == null || !param.containsKey("url")) {
            return;
        }

        String url = param.getString("url");
        final DownloadEntry entry = DBController.getInstance( mWXSDKInstance.getContext() ).queryByUrl( url );
        if (entry != null){
            DownloadManager.getInstance( mWXSDKInstance.getContext() ).remove( entry );
        }

        // The callback fires even when no entry matched, with an empty object under removeData.
        if(callback != null){
            JSONObject result = new JSONObject();
            result.put("removeData", convertDownloadEntry(entry));
            callback.invoke( result );
        }
    }

    @JSMethod
    public void removeAllData(JSCallback callback){

        DownloadManager.getInstance( mWXSDKInstance.getContext() ).removeAll();

        if(callback != null){
            JSONObject result = new JSONObject();
            result.put("removeAll", "success");
            callback.invoke(result);
        }
    }

    /**
     * Resumes an entry already stored for the URL; unknown URLs are ignored.
     */
    @JSMethod
    public void receipt(JSONObject param, JSCallback callback){

        if (param != null){

            String url = param.getString("url");

            final DownloadEntry entry = DBController.getInstance( mWXSDKInstance.getContext() ).queryByUrl( url );
            if(entry != null){
                DownloadManager.getInstance(mWXSDKInstance.getContext()).resume( entry );
            }
        }
    }

    @JSMethod
    public void cancelAllDownloads(JSCallback callback) {
        DownloadManager.getInstance( mWXSDKInstance.getContext() ).pauseAll();
        if(callback != null){
            JSONObject result = new JSONObject();
            result.put("cancellAll", "success");
            callback.invoke(result);
        }
    }

    @JSMethod
    public void setDownloadingMaxNum(JSONObject param){

        // A missing maxNum key leaves the current task limit unchanged.
        if (param == null || !param.containsKey("maxNum")) {
            return;
        }

        DownloadConfig.getInstance().setMax_download_tasks(param.getIntValue("maxNum"));
    }

    @JSMethod
    public void startAllDownloads() {
        //继续下载
        DownloadManager.getInstance( mWXSDKInstance.getContext() ).recoverAll();
    }

    /**
     * Lists every stored entry as JSON under "urls", in queryAll's order; a null or empty result
     * gives an empty array.
     */
    @JSMethod
    public void allDownloadsCallback(JSCallback callback) {

        JSONArray array = new JSONArray();

        ArrayList<DownloadEntry> entries = DBController.getInstance(mWXSDKInstance.getContext()).queryAll();
        if(entries != null && entries.size() > 0){
            for (DownloadEntry entry : entries) {
                array.add(convertDownloadEntry(entry));
            }
        }

        if(callback != null){
            JSONObject result = new JSONObject();
            result.put("urls", array);
            callback.invoke(result);
        }
    }

    /**
     * Each call replaces the previous callback, so only the most recent one receives changes.
     */
    @JSMethod
    public void onDownloadChangCallback(JSCallback callback) {
        mDownloaderCallback = callback;

        DownloadManager.getInstance(mWXSDKInstance.getContext()).addObserver(mDataWatcher);
    }

    /**
     * A null entry yields an empty object. The URL is written under both url and targetURL, and
     * filePath is DOWNLOAD_PATH with the name appended directly.
     */
    private JSONObject convertDownloadEntry(DownloadEntry entry){
        JSONObject info = new JSONObject();

        if(entry != null){

            int state = convertState(entry.status);
            Log.i("ZalbetroDownload", "state:" + state + ", percent:" + entry.percent + ", name:" + entry.name);

            info.put("url", entry.url);
            info.put("targetURL", entry.url);
            info.put("filename", entry.name);
            info.put("filePath", DownloadConfig.DOWNLOAD_PATH + entry.name);
            info.put("state", state);
            info.put("receivedSize", entry.currentLength);
            info.put("expectedSize", entry.totalLength);
            // Progress is a percentage with two decimals in the device locale: 512 of 2048 bytes
            // gives 25.00, and a total of 0 gives 0 instead of dividing by zero.
            float fPer = entry.totalLength > 0 ? entry.currentLength * 100.0F / entry.totalLength : 0;
            info.put("progress", String.format(Locale.getDefault(), "%.2f", fPer));
            info.put("speed", entry.speed);
            info.put("extra", entry.extra);
        }

        return info;
    }

    /**
     * Both paths are made canonical, resolving ".." and symbolic links, before they are compared.
     * A separator is appended to the base so that a sibling such as "/dl2/x" does not count as
     * inside "/dl". A null name or a failure to resolve returns false.
     */
    private boolean isInDownloadPath(String name){
        if(name == null){
            return false;
        }
        try {
            File base = new File(DownloadConfig.DOWNLOAD_PATH).getCanonicalFile();
            File target = new File(DownloadConfig.DOWNLOAD_PATH + name).getCanonicalFile();
            String basePath = base.getPath();
            if(!basePath.endsWith(File.separator)){
                basePath += File.separator;
            }
            return target.equals(base) || target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps library status to the JS state: waiting and idle to 1; downloading, connecting and
     * resume to 2; pause to 3; done to 4; error to 5; cancel to -1; any other value, null
     * included, to 0.
     */
    private int convertState(DownloadEntry.DownloadStatus status){

        if(status == DownloadEntry.DownloadStatus.waiting){
            return 1;
        }
        if(status == DownloadEntry.DownloadStatus.downloading){
            return 2;
        }
        if(status == DownloadEntry.DownloadStatus.pause){
            return 3;
        }
        if(status == DownloadEntry.DownloadStatus.done){
            return 4;
        }
        if(status == DownloadEntry.DownloadStatus.error){
            return 5;
        }
        if(status == DownloadEntry.DownloadStatus.connecting){
            return 2;
        }
        if(status == DownloadEntry.DownloadStatus.resume){
            Log.i("ZalbetroDownload", "resume");
            return 2;
        }
        if(status == DownloadEntry.DownloadStatus.cancel){
            Log.i("ZalbetroDownload", "cancel");
            return -1;
        }
        if(status == DownloadEntry.DownloadStatus.idle){
            Log.i("ZalbetroDownload", "idle");
            return 1;
        }

        return 0;
    }

}
