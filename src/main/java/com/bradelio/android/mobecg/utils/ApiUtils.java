package com.bradelio.android.mobecg.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.bradelio.android.mobecg.models.FileUploadResponse;
import com.bradelio.android.mobecg.models.UserLoginResult;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;

/**
 * Calls to the server: the login, which gives a token and the file servers, and the upload of a
 * file to one of them. Both block, so they are called off the main thread.
 */
public class ApiUtils {

    /** The server's address, this machine unless set otherwise. */
    public static String SERVER_URL = "http://localhost:8080";

    /**
     * Sends the credentials to the server's login address.
     *
     * @return the server's reply, or null when the server can't be reached or the reply can't be
     * read
     */
    public static UserLoginResult getToken(String userName, String password) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + "/login").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(("username=" + URLEncoder.encode(userName, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
            return new Gson().fromJson(new InputStreamReader(connection.getInputStream(), "UTF-8"), UserLoginResult.class);
        } catch (Exception e) {
            Log.e("LOGIN", "FAILED " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends the file's bytes under the given name, with the token, to the file server.
     *
     * @return the Status of the server's reply, false when the upload fails
     */
    public static Boolean uploadData(String token, String name, File file, String fileServer) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fileServer + "?name=" + URLEncoder.encode(name, "UTF-8")).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", token);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            FileUtils.copyFile(file, connection.getOutputStream());
            FileUploadResponse response = new Gson().fromJson(new InputStreamReader(connection.getInputStream(), "UTF-8"), FileUploadResponse.class);
            return response != null && Boolean.TRUE.equals(response.getmStatus());
        } catch (Exception e) {
            Log.e("UPLOAD", "FAILED " + name + " " + e.getMessage());
            return false;
        }
    }
}
