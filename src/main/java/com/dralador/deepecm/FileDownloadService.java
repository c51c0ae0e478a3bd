/*
 * Fetches a file over HTTP on a thread of AsyncTask's shared pool, can extract it as a zip archive
 * into a folder and then delete the archive, and posts every status to a listener through a
 * main-looper handler. A caller builds a DownloadRequest, sets its unzip options, wraps it with
 * FileDownloader.create and calls download. download must run first, because it creates the
 * handler that run, copy and every callback use. Data flows from fetch through copy into the file
 * at path, then from unzip through copy again into the target folder. Any IOException or
 * RuntimeException on the way ends in onDownloadFailed.
 */
package com.dralador.deepecm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Downloads a file off the main thread, unzips it when asked, and reports each status on the main thread. */
public class FileDownloadService {

    /**
     * Callbacks arrive in this order: started, then zero or more progress values, then completed
     * or failed. All of them come through one main-looper handler, which keeps that order.
     */
    public interface OnDownloadStatusListener {
        void onDownloadStarted();

        /**
         * Receives a percentage computed from the server's content length, and only when that
         * length was given; each value is sent once, when it changes.
         */
        void onDownloadProgress(int progress);

        void onDownloadCompleted();

        void onDownloadFailed();
    }

    /**
     * The unzip flags default to false and unzipAtFilePath to null, so a plain request only
     * downloads. Setting requiresUnzip needs unzipAtFilePath too: otherwise new File(null) throws
     * a NullPointerException, which run reports as a failure.
     */
    public static class DownloadRequest {
        private final String url;
        private final String path;
        private boolean requiresUnzip;
        private boolean deleteZipAfterExtract;
        private String unzipAtFilePath;

        public DownloadRequest(String url, String path) {
            this.url = url;
            this.path = path;
        }

        public void setRequiresUnzip(boolean requiresUnzip) {
            this.requiresUnzip = requiresUnzip;
        }

        /**
         * Deletion runs after the optional unzip even when requiresUnzip is false, so setting only
         * this flag downloads the file and then removes it.
         */
        public void setDeleteZipAfterExtract(boolean deleteZipAfterExtract) {
            this.deleteZipAfterExtract = deleteZipAfterExtract;
        }

        public void setUnzipAtFilePath(String unzipAtFilePath) {
            this.unzipAtFilePath = unzipAtFilePath;
        }
    }

    /**
     * Built only through create, because the constructor is private; it pairs one request with one
     * listener.
     */
    public static class FileDownloader {
        private final DownloadRequest request;
        private final OnDownloadStatusListener listener;
        /**
         * Set by download before the background work is queued; run, copy and every callback
         * depend on it being non-null.
         */
        private Handler mainHandler;

        private FileDownloader(DownloadRequest request, OnDownloadStatusListener listener) {
            this.request = request;
            this.listener = listener;
        }

        public static FileDownloader create(DownloadRequest request, OnDownloadStatusListener listener) {
            return new FileDownloader(request, listener);
        }

        /**
         * Uses the context only to reach its main looper and returns at once; the transfer runs on
         * the pool thread.
         */
        public void download(Context context) {
            mainHandler = new Handler(context.getMainLooper());
            AsyncTask.THREAD_POOL_EXECUTOR.execute(this::run);
        }

        private void run() {
            // Posted before any network work, so the listener hears "started" ahead of any
            // progress.
            mainHandler.post(listener::onDownloadStarted);
            try {
                // The plain download and the archive share this path; extraction reads back the
                // same file that fetch wrote.
                File zip = new File(request.path);
                fetch(zip);
                if (request.requiresUnzip) {
                    unzip(zip, new File(request.unzipAtFilePath));
                }
                if (request.deleteZipAfterExtract) {
                    zip.delete();
                }
                mainHandler.post(listener::onDownloadCompleted);
            } catch (IOException | RuntimeException e) {
                mainHandler.post(listener::onDownloadFailed);
            }
        }

        /**
         * Reads the response body into target and disconnects in finally, whether or not the copy
         * succeeds. For error statuses such as 404, getInputStream throws, so the call fails
         * before any folder or file is created.
         */
        private void fetch(File target) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // Parent folders are made only after the server has answered; getParentFile is
                // null for a bare file name, which throws and is reported as a failure.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // getContentLength returns -1 when the server sent no length, and that turns
                    // progress reports off in copy.
                    copy(in, out, connection.getContentLength());
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Copies in to out, reporting progress in percent when the length is known (above 0). */
        private void copy(InputStream in, OutputStream out, long length) throws IOException {
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastPercent = -1;
            int read;
            // The loop stops once read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                done += read;
                // The product is taken in long, so large files do not overflow. Example: with a
                // length of 20000 and full 8192-byte reads, done goes 8192, 16384, 20000, giving
                // 40, 81 and 100.
                int percent = length > 0 ? (int) (done * 100 / length) : -1;
                // Only changes are posted, so many small reads cause at most one callback per
                // percent. With no length, percent stays -1, equal to the start value, and nothing
                // is posted.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    mainHandler.post(() -> listener.onDownloadProgress(percent));
                }
            }
        }

        /**
         * Walks the entries in archive order and writes each one under folder. copy is passed -1
         * here, so extraction reports no progress.
         */
        private void unzip(File zip, File folder) throws IOException {
            try (ZipFile zipFile = new ZipFile(zip)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File target = new File(folder, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Parent folders are made for every file, because an archive need not list
                    // directory entries before the files inside them.
                    target.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new FileOutputStream(target)) {
                        copy(in, out, -1);
                    }
                }
            }
        }
    }
}
