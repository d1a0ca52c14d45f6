/*
 * Downloads each listed file in order on an AsyncTask worker thread and streams it to disk. The
 * folder and file name come from the last two segments of the file's URL, with any query dropped.
 * A running byte count is published after every chunk and turned into a whole percentage on the
 * main thread. The shared notificationId ties the start, progress and end calls on the adapter to
 * one notification. The first exception stops the remaining files and is kept until onPostExecute
 * reports it.
 */
package com.calderix;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads each file of a module into filesDir/folderName/fileName in the background, with a
 * progress notification when asked. onComplete is called for each saved file as it is saved;
 * onFinish, or onFailed with the error, on the main thread once the downloads are over.
 */
public class FileDownloaderWithNotificationAsyncTask extends AsyncTask<String, Integer, String> {

    private static String TAG = "FileDownloaderTask";
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute, which AsyncTask
     * runs after the worker has finished; null means every file was saved.
     */
    private Exception downloadError;
    private NativeAdapter adapter;
    private String downloadModuleName;
    /**
     * The expected byte total of all files together, used as the denominator of the percentage.
     */
    private float totalSizeOfFile;
    private boolean showNotification;
    private FileInfo[] files;
    /**
     * Taken once per task, so two downloads running at once update separate notifications.
     */
    private int notificationId = NotificationIDGenerator.GenerateID();
    /**
     * Starts at -1 so that the first progress update, even one at 0%, is always posted.
     */
    private int notifiedPercent = -1;

    public FileDownloaderWithNotificationAsyncTask(NativeAdapter adapter, String downloadModuleName, float totalSizeOfFile,
                                                   boolean showNotification, FileInfo[] files) {
        this.adapter = adapter;
        this.downloadModuleName = downloadModuleName;
        this.totalSizeOfFile = totalSizeOfFile;
        this.showNotification = showNotification;
        this.files = files;
    }

    /**
     * Only logs here; a subclass can override it. It is called from doInBackground, so it runs on
     * the worker thread and not on the main thread.
     */
    public void onComplete(String downloadedPath, URL downloadedUrl, String fileNameToSave, String folderName, String downloadedFile) {
        Log.d(TAG, "onComplete called for " + downloadedPath);
    }

    /**
     * Runs on the main thread from onPostExecute, only when no file failed.
     */
    public void onFinish() {
        Log.d(TAG, "onFinish called.");
    }

    public void onFailed(Exception error) {
        Log.e(TAG, "onFailed called with Error", error);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Sets up the notification with a maximum of 100 and progress 0, so later updates can be
        // given in percent.
        if (showNotification) {
            adapter.initializeNotificationProgress(100, 0, notificationId, downloadModuleName);
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // Counts bytes over all files, not per file, so the percentage covers the whole
            // module; an int holds up to about 2 GB.
            int downloadedSize = 0;
            for (FileInfo file : files) {
                URL downloadedUrl = new URL(file.url);
                // The same mapping that initVideo and getFileBlobFromUrl read back.
                String[] splits = file.url.split("/");
                String folderName = splits[splits.length - 2];
                String downloadedFile = splits[splits.length - 1];
                String fileNameToSave = downloadedFile.split("\\?")[0];
                File folder = new File(adapter.mContext.getFilesDir(), folderName);
                // The return value is ignored because the folder may already exist; a real failure
                // appears when the output stream is opened.
                folder.mkdirs();
                File savedFile = new File(folder, fileNameToSave);
                // FileOutputStream replaces any earlier copy of the file, and try-with-resources
                // closes both streams even when a read fails.
                try (InputStream inputStream = downloadedUrl.openStream();
                     FileOutputStream fileOutputStream = new FileOutputStream(savedFile)) {
                    byte[] buffer = new byte[64 * 1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                        downloadedSize += len;
                        // Posts after every chunk; onProgressUpdate decides whether the
                        // notification actually changes.
                        publishProgress(downloadedSize);
                    }
                }
                // Reached only after the file is fully written and closed.
                onComplete(savedFile.getAbsolutePath(), downloadedUrl, fileNameToSave, folderName, downloadedFile);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception downloading file.", e);
            this.downloadError = e;
        }
        // The result is never used; onPostExecute checks downloadError instead.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... downloadedSizes) {
        super.onProgressUpdate(downloadedSizes);
        // Example: 500 of 2000 bytes gives 25. A total of zero makes the quotient infinite, which
        // is capped at 100, or NaN when nothing has arrived yet, which casts to 0.
        int percent = (int) Math.min(100, downloadedSizes[0] * 100f / totalSizeOfFile);
        // Only a change of the percentage is posted, not every chunk read.
        if (showNotification && percent != notifiedPercent) {
            notifiedPercent = percent;
            adapter.updateNotificationProgress(100, percent, notificationId, downloadModuleName);
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (showNotification) {
            // The progress is reset to 0 of 0 and the title shows the outcome. Callers then get
            // onFailed or onFinish.
            adapter.completeNotificationProgress(0, 0, notificationId, downloadModuleName,
                    downloadError == null ? "Download Complete" : "Download Failed");
        }
        if (downloadError != null) {
            onFailed(downloadError);
        } else {
            onFinish();
        }
    }
}
