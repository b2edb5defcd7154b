/*
 * Immutable; GsonUtil's Gson also fills these fields when a stored session is read back.
 */
package com.belnovel.mobile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in Belnovel user: the id and the authentication token the API takes.
 */
public final class User {

    @Expose
    @SerializedName("belnovel_user_id")
    private final String belnovelUserID;

    @Expose
    @SerializedName("authentication_token")
    private final String authenticationToken;

    public User(String belnovelUserID, String authenticationToken) {
        this.belnovelUserID = belnovelUserID;
        this.authenticationToken = authenticationToken;
    }

    public String getBelnovelUserID() {
        return belnovelUserID;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }
}
