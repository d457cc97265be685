/*
 * Holds the result of a login reply: a status message, an id, first and last names, a token and a
 * list of file server strings, mapped by Gson from the keys named in the annotations. There are no
 * setters. The constructor stores the list object it is given, and getmFileServers returns that
 * same object, so later changes to the list show through this result.
 */
package com.bradelio.android.mobecg.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserLoginResult {
    @SerializedName("StatusMessage")
    private final String mStatusMessage;
    @SerializedName("Id")
    private final String mId;
    @SerializedName("FirstName")
    private final String mFirstName;
    @SerializedName("LastName")
    private final String mLastName;
    @SerializedName("Token")
    private final String mToken;
    @SerializedName("FileServers")
    private final List<String> mFileServers;

    public UserLoginResult(String statusMessage, String id, String firstName, String lastname, String token, List<String> fileServers){
        mStatusMessage = statusMessage;
        mId = id;
        mFirstName = firstName;
        mLastName = lastname;
        mToken = token;
        mFileServers = fileServers;
    }

    public String getmStatusMessage() {
        return mStatusMessage;
    }

    public String getmId() {
        return mId;
    }

    public String getmFirstName() {
        return mFirstName;
    }

    public String getmLastName() {
        return mLastName;
    }
    public String getmToken() {
        return mToken;
    }
    public List<String> getmFileServers() {
        return mFileServers;
    }
}
