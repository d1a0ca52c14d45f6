/*
 * Its url field is the only data the downloader reads for each file.
 */
package com.calderix;

/**
 * One entry of the JSON array that makeModuleOffline receives: the remote file to download.
 */
public class FileInfo {
    public String url;
}
