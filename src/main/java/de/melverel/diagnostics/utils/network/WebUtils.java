package de.melverel.diagnostics.utils.network;

/**
 * Web transfer helpers.
 */
public class WebUtils {

    /**
     * Callback for the progress of a download: bytes read so far and total bytes.
     */
    public interface ProgressCallback {
        void onProgress(long lReadBytes, long lTotalBytes);
    }
}
