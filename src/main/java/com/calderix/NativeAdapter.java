/*
 * Exposes a React Native module that downloads content bundles for offline use, unpacks any zip
 * archives into the app's private files directory, and maps online URLs onto the local copies.
 * makeModuleOffline parses the file list and runs a download task. When a zip arrives, it is
 * handed to an UnzipAsyncTask, which extracts it into filesDir/<second-to-last URL segment>/ and
 * then deletes the archive. The URL-mapping methods rebuild that same folder and file layout, so
 * JavaScript can open the extracted files. The notification methods share one builder and manager:
 * initializeNotificationProgress must run first, and the update and completion calls then post
 * under the same id.
 */
package com.calderix;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class NativeAdapter extends ReactContextBaseJavaModule {

    /**
     * Set once in the constructor and used for filesDir, package info and system services.
     */
    public ReactApplicationContext mContext = null;
    /**
     * Both stay null until initializeNotificationProgress runs, and the update and complete
     * methods dereference them, so those calls depend on that order.
     */
    NotificationManager mNotifyManager = null;
    NotificationCompat.Builder mBuilder = null;

    public NativeAdapter(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module through NativeModules.
        return "NativeAdapter";
    }

    /**
     * totalSizeOfFile and showNotification go to the download task unchanged. id is echoed back to
     * whichever callback fires, so the caller can tell modules apart.
     */
    @ReactMethod
    public void makeModuleOffline(final String id, final String filesJson, final String downloadModuleName, float totalSizeOfFile,
                                  boolean showNotification, final Callback successCallbackFn, final Callback failureCallbackFn) {
        try {
            final Gson gson = new Gson();
            // filesJson must be a JSON array of FileInfo objects; the same raw string is also
            // passed to executeOnExecutor below.
            final FileInfo[] files = gson.fromJson(filesJson, FileInfo[].class);
            new FileDownloaderWithNotificationAsyncTask(this, downloadModuleName, totalSizeOfFile, showNotification, files) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onProgressUpdate(Integer... downloadedSizes) {
                    super.onProgressUpdate(downloadedSizes);
                }

                @Override
                public void onComplete(String downloadedPath, URL downloadedUrl, String fileNameToSave, String folderName, String downloadedFile) {
                    // Only downloads whose path ends in .zip, in any letter case, are extracted;
                    // other files are left as downloaded.
                    if (downloadedPath.toLowerCase().endsWith(".zip")) {
                        // The unzip runs as its own task, so onFinish does not wait for it before
                        // reporting success.
                        unzipDownloadedFile(downloadedPath, downloadedUrl, downloadedFile);
                    }
                }

                @Override
                public void onFinish() {
                    // A React Native Callback can be invoked only once, so success and failure
                    // each go through their own callback.
                    successCallbackFn.invoke(id);
                }

                @Override
                public void onFailed(Exception downloadError) {
                    failureCallbackFn.invoke(id);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filesJson);
        } catch (Exception e) {
            // Errors from parsing or starting the task reach the failure callback with the module id.
            e.printStackTrace();
            failureCallbackFn.invoke(id);
        }
    }

    private void unzipDownloadedFile(final String downloadedPath, URL downloadedUrl, String downloadedFile) {
        String[] splits = downloadedUrl.toString().split("/");
        String folderName = splits[splits.length - 2];
        new UnzipAsyncTask(mContext, downloadedPath, folderName) {
            @Override
            public void onComplete() {
                // After a successful extraction the archive is deleted, leaving only the unpacked
                // files.
                File pathTocheck = new File(downloadedPath);
                if (pathTocheck.exists()) {
                    pathTocheck.delete();
                }
            }

            @Override
            public void onFailed(Exception unzipError) {

            }
        }.execute();

    }

    @ReactMethod
    public void initInteractiveActivityUrl(String url, Promise promise) throws IOException {
        if (url.contains(".html?cp=")) {
            String queryPath = url.split("cp=")[1];
            String playerPath = url.split("cp=")[0];
            String[] splits = playerPath.split("/");
            String folderName = splits[splits.length - 2];
            String fileNameToSearch = playerPath.substring(playerPath.lastIndexOf('/') + 1);
            String playerUrl = "file://" + this.mContext.getFilesDir().getAbsolutePath() + File.separator + folderName + File.separator + fileNameToSearch;
            // The text after /Files/ in the cp value becomes a path under filesDir. A cp value
            // without /Files/ throws ArrayIndexOutOfBoundsException here instead of resolving.
            playerUrl += "cp=file://" + this.mContext.getFilesDir().getAbsolutePath() + File.separator + queryPath.split("/Files/")[1];
            promise.resolve(playerUrl);
        } else {
            String[] splits = url.split("/Files/");
            String relativePath = splits[1];
            String fileToRetrieve = "file://" + this.mContext.getFilesDir().getAbsolutePath() + File.separator + relativePath;
            promise.resolve(fileToRetrieve);
        }


    }

    @ReactMethod
    public void initVideo(String url, Promise promise) throws IOException {
        String fileName = url.substring(url.lastIndexOf('/') + 1).replace("?", "!");
        String[] splits = url.split("/");
        String folderName = splits[splits.length - 2];
        String fileNameToSearch = fileName.split("!")[0];
        String fileToRetrieve = "file://" + this.mContext.getFilesDir().getAbsolutePath() + File.separator + folderName + File.separator + fileNameToSearch;
        promise.resolve(fileToRetrieve);
    }

    @ReactMethod
    public void getFileBlobFromUrl(String url, Promise promise) throws IOException {
        String fileName = url.substring(url.lastIndexOf('/') + 1).replace("?", "!");
        String[] splits = url.split("/");
        String folderName = splits[splits.length - 2];
        String fileNameToSearch = "/" + fileName.split("!")[0];
        String fileToRetrieve = this.mContext.getFilesDir().getAbsolutePath() + File.separator + folderName + File.separator + fileNameToSearch;
        try {
            File initialFile = new File(fileToRetrieve);
            // The trailing separator stops a sibling directory whose name merely shares the
            // prefix, such as files2, from passing the check.
            String canonicalRoot = this.mContext.getFilesDir().getCanonicalPath() + File.separator;
            if (!initialFile.getCanonicalPath().startsWith(canonicalRoot)) {
                throw new FileNotFoundException(fileToRetrieve);
            }
            InputStream targetStream = new FileInputStream(initialFile);
            // The whole file is read into one array sized from its length and returned as Base64
            // text; Base64.DEFAULT inserts line breaks every 76 characters.
            byte[] imageBytes = new byte[(int) initialFile.length()];
            targetStream.read(imageBytes, 0, imageBytes.length);
            targetStream.close();
            String imageStr = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            promise.resolve(imageStr);
        } catch (IOException e) {
            // A missing file, or a path outside filesDir, rejects the promise.
            promise.reject(e);
        }
    }

    /**
     * Returns the app-specific external files directory. On KitKat and later this is an entry of
     * getExternalFilesDirs; on older releases the path is built by hand under the external storage
     * root.
     */
    public String getStoragePath() {
        String currentStorage = getStorageType();
        String path;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String[] dirList = new String[0];
            // getStorageType always returns "internal", so only the first branch of each pair runs.
            if (currentStorage.equals("internal")) {
                path = String.format("/%s/android/data/%s/files", Environment.getExternalStorageDirectory().getAbsolutePath(), this.mContext.getPackageName());
            } else {
                File storageDir = new File("/mnt/extsd");
                if (storageDir.isDirectory()) {
                    dirList = storageDir.list();
                }
                if (dirList != null) {
                    path = String.format("/mnt/extsd/android/data/%s/files", this.mContext.getPackageName());
                } else {
                    path = String.format("/%s/android/data/%s/files", Environment.getExternalStorageDirectory().getAbsolutePath(), this.mContext.getPackageName());
                }
            }
        } else {
            if (currentStorage.equals("internal")) {
                path = this.mContext.getExternalFilesDirs(null)[0].getAbsolutePath();
            } else {
                // In the non-internal branch a second, removable volume is preferred when one is
                // listed. getExternalFilesDirs reports unmounted volumes as null, which falls back
                // to the primary one.
                if (this.mContext.getExternalFilesDirs(null).length > 1)
                    if (this.mContext.getExternalFilesDirs(null)[1] == null) {
                        path = this.mContext.getExternalFilesDirs(null)[0].getAbsolutePath();
                    } else {
                        path = this.mContext.getExternalFilesDirs(null)[1].getAbsolutePath();
                    }
                else {
                    path = this.mContext.getExternalFilesDirs(null)[0].getAbsolutePath();
                }
            }
        }
        return path;
    }

    public String getStorageType() {
        return "internal";
    }

    /**
     * Creates the shared builder as an ongoing, maximum-priority notification with a determinate
     * bar of value out of maxValue. It posts under notificationId, and later update and complete
     * calls with the same id replace it in place.
     */
    public void initializeNotificationProgress(final int maxValue, final int value, int notificationId, String contentText) {

        Drawable d = mContext.getPackageManager().getApplicationIcon(this.mContext.getApplicationInfo());
        // Drawn onto a bitmap, so that any drawable type (an adaptive icon too) gives the large icon.
        Bitmap appIcon = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(appIcon);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        mNotifyManager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this.mContext);
        mBuilder.setOngoing(true);
        mBuilder.setContentTitle("Download Started")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(appIcon).setPriority(NotificationCompat.PRIORITY_MAX)
                .setTicker(contentText).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        mBuilder.setProgress(maxValue, value, false);
        mNotifyManager.notify(notificationId, mBuilder.build());

    }

    public void updateNotificationProgress(final int maxValue, final int value, int notificationId, String contentText) {
        // The title prints value followed by %, so callers pass a percentage. For example, value
        // 42 shows Downloading Files ( 42% ) whatever maxValue is.
        mBuilder.setProgress(maxValue, value, false)
                .setOngoing(true)
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentTitle("Downloading Files ( " + value + "% )");
        mNotifyManager.notify(notificationId, mBuilder.build());
    }

    public void completeNotificationProgress(int maxValue, int value, int notificationId, String contentText, String title) {
        // Clearing the ongoing flag lets the user dismiss the notification; the done icon replaces
        // the download icon and the content info line is emptied.
        mBuilder.setContentTitle(title)
                .setOngoing(false)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentInfo("").setTicker(contentText).setProgress(maxValue, value, false)
                .setSmallIcon(android.R.drawable.stat_sys_download_done);
        mNotifyManager.notify(notificationId, mBuilder.build());
    }
}
