/*
 * Holds three values that are set once in the constructor; only total and downloaded have getters
 * to read them back.
 */
package com.lorvalia.tools.activity;

/**
 * The size of a download and the bytes already saved for it.
 */
public class DownloadProgress {
    private int total;
    private int downloaded;
    private String url;

    public DownloadProgress(int total, int downloaded, String url) {
        this.total = total;
        this.downloaded = downloaded;
        this.url = url;
    }

    public int getTotal() {
        return total;
    }

    public int getDownloaded() {
        return downloaded;
    }
}
