// Replaces the ghdownload library, which no registry serves: downloads over HTTP on background threads,
// at most DownloadConfig's max_download_tasks at once, saving each change and telling the observers on the main thread.
package com.gh.ghdownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gh.ghdownload.db.DBController;
import com.gh.ghdownload.entity.DownloadEntry;
import com.gh.ghdownload.entity.DownloadEntry.DownloadStatus;
import com.gh.ghdownload.notify.DataWatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DownloadManager {

    private static DownloadManager instance;

    private final DBController db;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<DataWatcher> observers = new CopyOnWriteArraySet<>();
    private final Map<String, Task> running = new LinkedHashMap<>();
    private final LinkedList<DownloadEntry> waiting = new LinkedList<>();

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    private DownloadManager(Context context) {
        db = DBController.getInstance(context);
    }

    public void addObserver(DataWatcher watcher) {
        observers.add(watcher);
    }

    public void removeObserver(DataWatcher watcher) {
        observers.remove(watcher);
    }

    public synchronized void add(DownloadEntry entry) {
        if (entry.status == DownloadStatus.done || running.containsKey(entry.url) || findWaiting(entry.url) != null) {
            return;
        }
        if (running.size() < DownloadConfig.getInstance().getMax_download_tasks()) {
            Task task = new Task(entry);
            running.put(entry.url, task);
            task.thread.start();
        } else {
            entry.status = DownloadStatus.waiting;
            waiting.add(entry);
            changed(entry);
        }
    }

    public void resume(DownloadEntry entry) {
        add(entry);
    }

    public void pause(DownloadEntry entry) {
        stop(entry, DownloadStatus.pause);
    }

    public void remove(DownloadEntry entry) {
        stop(entry, DownloadStatus.cancel);
        db.deleteByUrl(entry.url);
    }

    public void removeAll() {
        synchronized (this) {
            waiting.clear();
        }
        for (DownloadEntry entry : db.queryAll()) {
            remove(entry);
        }
    }

    public void pauseAll() {
        List<DownloadEntry> entries = new ArrayList<>();
        synchronized (this) {
            entries.addAll(waiting);
            for (Task task : running.values()) {
                entries.add(task.entry);
            }
            waiting.clear();
        }
        for (DownloadEntry entry : entries) {
            pause(entry);
        }
    }

    public void recoverAll() {
        for (DownloadEntry entry : db.queryAll()) {
            add(entry);
        }
    }

    // Stops the entry's transfer, or takes it out of the queue, and gives it the status; a running transfer saves what arrived.
    private void stop(DownloadEntry entry, DownloadStatus status) {
        Task task;
        synchronized (this) {
            task = running.get(entry.url);
            DownloadEntry queued = findWaiting(entry.url);
            if (queued != null) {
                waiting.remove(queued);
            }
        }
        if (task != null) {
            task.stopAs(status);
        }
        entry.status = status;
        if (task == null || status == DownloadStatus.cancel) {
            changed(entry);
        }
    }

    private DownloadEntry findWaiting(String url) {
        for (DownloadEntry entry : waiting) {
            if (entry.url.equals(url)) {
                return entry;
            }
        }
        return null;
    }

    private synchronized void finished(Task task) {
        running.remove(task.entry.url);
        if (!waiting.isEmpty() && running.size() < DownloadConfig.getInstance().getMax_download_tasks()) {
            add(waiting.removeFirst());
        }
    }

    private void changed(DownloadEntry entry) {
        if (entry.status != DownloadStatus.cancel) {
            db.newOrUpdate(entry);
        }
        final DownloadEntry copy = new DownloadEntry(entry.url);
        copy.name = entry.name;
        copy.extra = entry.extra;
        copy.status = entry.status;
        copy.percent = entry.percent;
        copy.currentLength = entry.currentLength;
        copy.totalLength = entry.totalLength;
        copy.speed = entry.speed;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DataWatcher watcher : observers) {
                    watcher.onDataChanged(copy);
                }
            }
        });
    }

    private class Task implements Runnable {

        final DownloadEntry entry;
        final Thread thread = new Thread(this);
        volatile DownloadStatus stoppedAs;
        volatile HttpURLConnection connection;

        Task(DownloadEntry entry) {
            this.entry = entry;
        }

        void stopAs(DownloadStatus status) {
            stoppedAs = status;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            try {
                entry.status = DownloadStatus.connecting;
                changed(entry);
                connection = (HttpURLConnection) new URL(entry.url).openConnection();
                if (entry.currentLength > 0) {
                    connection.setRequestProperty("Range", "bytes=" + entry.currentLength + "-");
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code);
                    }
                    entry.currentLength = 0;
                }
                long length = connection.getContentLengthLong();
                entry.totalLength = length < 0 ? -1 : entry.currentLength + length;
                entry.status = DownloadStatus.downloading;
                try (InputStream in = connection.getInputStream();
                     RandomAccessFile out = new RandomAccessFile(DownloadConfig.DOWNLOAD_PATH + entry.name, "rw")) {
                    out.setLength(entry.currentLength);
                    out.seek(entry.currentLength);
                    byte[] buffer = new byte[8192];
                    long since = System.currentTimeMillis();
                    long bytesSince = 0;
                    int n;
                    while (stoppedAs == null && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        entry.currentLength += n;
                        bytesSince += n;
                        long now = System.currentTimeMillis();
                        entry.speed = bytesSince * 1000 / Math.max(1, now - since);
                        if (entry.totalLength > 0) {
                            entry.percent = (int) (entry.currentLength * 100 / entry.totalLength);
                        }
                        if (now - since >= 500) {
                            since = now;
                            bytesSince = 0;
                        }
                        changed(entry);
                    }
                }
                if (stoppedAs == null) {
                    entry.totalLength = entry.currentLength;
                    entry.percent = 100;
                    entry.status = DownloadStatus.done;
                }
            } catch (IOException | RuntimeException e) {
                // a disconnect from pause or remove can also end the JDK's connect in a RuntimeException
                entry.status = DownloadStatus.error;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (stoppedAs == DownloadStatus.pause) {
                entry.status = DownloadStatus.pause;
            }
            if (stoppedAs != DownloadStatus.cancel) {
                changed(entry);
            }
            finished(this);
        }
    }
}
