// Replaces the ghdownload library, which no registry serves: where files go and how many download at once.
package com.gh.ghdownload;

import android.os.Environment;

import java.io.File;

public class DownloadConfig {

    public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + File.separator + "ghdownload" + File.separator;

    private static final DownloadConfig instance = new DownloadConfig();

    private int max_download_tasks = 3;

    public static DownloadConfig getInstance() {
        return instance;
    }

    public int getMax_download_tasks() {
        return max_download_tasks;
    }

    public void setMax_download_tasks(int max_download_tasks) {
        this.max_download_tasks = max_download_tasks;
    }
}
