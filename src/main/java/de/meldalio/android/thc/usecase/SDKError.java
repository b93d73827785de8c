/*
 * Holds an error message that is set at construction and read through a getter.
 */
package de.meldalio.android.thc.usecase;

public class SDKError {

    public SDKError(String errorMessage){
        mErrorMessage = errorMessage;
    }

    private String mErrorMessage;

    public String getErrorMessage(){ return mErrorMessage;}

}
