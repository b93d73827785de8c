package de.meldalio.android.thc.backendclient.core.model;

/**
 * The backend answered an upload with a status other than 200.
 */
public class UploadError extends Exception {

    private final int mErrorCode;

    public UploadError(final String message, final int errorCode) {
        super(message + errorCode);
        mErrorCode = errorCode;
    }

    /**
     * @return the HTTP status code of the response
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
