/*
 * Gson maps an account-activation reply onto these fields. It adds a session token, a numeric user
 * id, a username and a Firebase token to the message, status and status code inherited from
 * BaseResponse.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class ActivateUserResponse extends BaseResponse {

    @SerializedName("token")
    private String Token;
    @SerializedName("user_id")
    private int UserId;
    @SerializedName("username")
    private String Username;
    @SerializedName("firebase_token")
    private String FirebaseToken;

    public String getToken() {
        return Token;
    }

    public int getUserId() {
        return UserId;
    }

    public String getUsername() {
        return Username;
    }
    public String getFirebaseToken() {
        return FirebaseToken;
    }
}
