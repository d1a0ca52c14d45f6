/*
 * Extracts a zip archive on a background thread into <filesDir>/<folderName>/, recreating its
 * directory layout. doInBackground walks the entries, skips any whose resolved path falls outside
 * that folder, and copies file data in 1 MiB chunks. An exception stops the walk and is stored
 * rather than thrown. onPostExecute then runs on the main thread and calls onFailed with the
 * stored error or onComplete; subclasses override both hooks.
 */
package com.calderix;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipAsyncTask extends AsyncTask<String, String, String> {

    private static String TAG = "UnzipAsyncTask";
    private Exception unzipError;
    private String unzipLocation;
    private String zipFileFullPath;

    public UnzipAsyncTask(Context context, String zipFileFullPath, String folderName) {
        this.zipFileFullPath = zipFileFullPath;
        // getFilesDir() formats as its absolute path, so folder mod42 gives <filesDir>/mod42/; the
        // trailing slash lets entry names be appended directly.
        this.unzipLocation = String.format("%s/%s/", context.getFilesDir(), folderName);
    }

    /**
     * The default hooks only log; NativeAdapter overrides onComplete to delete the archive after
     * success.
     */
    public void onComplete() {
        Log.d(TAG, "onComplete called.");

    }

    public void onFailed(Exception error) {
        Log.e(TAG, "onFailed called with Error", error);

    }

    @Override
    protected String doInBackground(String... strings) {
        // The streams close on any exception too.
        try (FileInputStream fis = new FileInputStream(zipFileFullPath);
             ZipInputStream zin = new ZipInputStream(fis)) {
            // Resolved once with a trailing separator so every entry's canonical path can be
            // prefix-checked; an entry named ../x resolves outside and is skipped.
            String canonicalRoot = new File(this.unzipLocation).getCanonicalPath() + File.separator;
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.d(TAG, "Unzipping " + ze.getName());

                // Skip entries that would be written outside the unzip location
                if (!new File(this.unzipLocation + ze.getName()).getCanonicalPath().startsWith(canonicalRoot)) {
                    continue;
                }

                if(ze.isDirectory()) {
                    this.ensureDirectoryExists(ze.getName());
                } else {
                    File newFile = new File(this.unzipLocation + ze.getName());
                    // Parent folders are created even when the archive lists no directory entries
                    // for them.
                    File parent = new File(newFile.getParent());
                    parent.mkdirs();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(this.unzipLocation + ze.getName())) {
                        byte[] buffer = new byte[1024*1024];
                        int len;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so each loop copies exactly one entry.
                        while ((len = zin.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                        zin.closeEntry();
                    }
                }
            }
            Log.d(TAG, "Completed uncompressing the file");
        } catch(Exception e) {
            Log.e(TAG, "Exception unzipping file.", e);
            // Extraction stops at the first failure, and entries already written stay on disk.
            this.unzipError = e;
        }
        // The result is unused; the outcome reaches onPostExecute through unzipError.
        return null;
    }

    private void ensureDirectoryExists(String dir) {
        File f = new File(this.unzipLocation + dir);
        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.d(TAG, "Unzip of File completed ");
        if(unzipError != null) {
            onFailed(unzipError);
        } else {
            onComplete();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }


}
