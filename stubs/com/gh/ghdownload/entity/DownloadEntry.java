// Replaces the ghdownload library, which no registry serves: one download and its state.
package com.gh.ghdownload.entity;

public class DownloadEntry {

    public enum DownloadStatus {idle, waiting, connecting, downloading, pause, resume, cancel, done, error}

    public String url;
    public String name;
    public String extra;
    public DownloadStatus status = DownloadStatus.idle;
    public int percent;
    public long currentLength;
    public long totalLength;
    public long speed;

    public DownloadEntry(String url) {
        this.url = url;
    }
}
