package com.quickblox.core;

/**
 * Stand-in for the QuickBlox SDK: receives the progress (0..100) of a file upload or download
 * done by the in-process service, on the main looper.
 */
public interface QBProgressCallback {
    void onProgressUpdate(int progress);
}
