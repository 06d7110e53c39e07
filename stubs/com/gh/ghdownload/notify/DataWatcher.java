// Replaces the ghdownload library, which no registry serves: an observer of the downloads.
package com.gh.ghdownload.notify;

import com.gh.ghdownload.entity.DownloadEntry;

public abstract class DataWatcher {

    public abstract void onDataChanged(DownloadEntry entry);
}
