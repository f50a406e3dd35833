/*
 * Login reply read by Gson. It holds a session token, a numeric user id, a username, a user status
 * code, a Firebase token, a talkative value, a nested UserSettings object and a list of User
 * records.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginResponse extends BaseResponse {

    @SerializedName("token")
    private String Token;
    @SerializedName("user_id")
    private int UserId;
    @SerializedName("username")
    private String Username;
    @SerializedName("user_status")
    private int UserStatus;
    @SerializedName("firebase_token")
    private String FirebaseToken;
    @SerializedName("talkative")
    private int Talkative;
    @SerializedName("user_settings")
    private UserSettings UserSettingsData;
    /**
     * Read as a list of User objects; it is null when user_data is missing from the reply.
     */
    @SerializedName("user_data")
    private List<User> UsersData;

    public String getToken() {
        return Token;
    }

    public int getUserId() {
        return UserId;
    }

    public String getUsername() {
        return Username;
    }

    public int getUserStatus() {
        return UserStatus;
    }

    public String getFirebaseToken() {
        return FirebaseToken;
    }

    public int getTalkative() {
        return Talkative;
    }

    public UserSettings getUserSettingsData() {
        return UserSettingsData;
    }

    public List<User> getUsersData() {
        return UsersData;
    }

    /**
     * Only the token, user id and username have setters, so these three are the fields code can
     * overwrite after parsing; the rest stay as read.
     */
    public void setToken(String token) {
        Token = token;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public void setUsername(String username) {
        Username = username;
    }
}
