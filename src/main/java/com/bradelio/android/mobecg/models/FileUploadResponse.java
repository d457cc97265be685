/*
 * Holds a server's reply to a file upload, a status flag and a message that Gson fills from the
 * Status and Message keys; it has no setters.
 */
package com.bradelio.android.mobecg.models;

import com.google.gson.annotations.SerializedName;

public class FileUploadResponse {

    @SerializedName("Status")
    private final Boolean mStatus;
    @SerializedName("Message")
    private final String mMessage;

    public FileUploadResponse(Boolean status, String message){
        mStatus = status;
        mMessage = message;
    }

    public String getmMessage() {
        return mMessage;
    }

    public Boolean getmStatus() {
        return mStatus;
    }
}
