/*
 * Result payload of a like reply, read by Gson. It holds a user id, a username, a Firebase token
 * and two profile photo URLs stored under separate user_1 and user_2 keys.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class LikeUserResultData {

    /**
     * Typed as String here, while some other models in this package, such as ActivateUserResponse,
     * read user_id as an int.
     */
    @SerializedName("user_id")
    private String UserId;
    @SerializedName("username")
    private String Username;
    @SerializedName("user_1_profile_photo_url")
    private String User1ProfilePhotoURL;
    @SerializedName("user_2_profile_photo_url")
    private String User2ProfilePhotoURL;
    @SerializedName("firebase_token")
    private String FirebaseToken;

    public String getFirebaseToken() {
        return FirebaseToken;
    }

    public String getUserId() {
        return UserId;
    }

    public String getUsername() {
        return Username;
    }

    public String getUser1ProfilePhotoURL() {
        return User1ProfilePhotoURL;
    }

    public String getUser2ProfilePhotoURL() {
        return User2ProfilePhotoURL;
    }
}
