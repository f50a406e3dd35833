/*
 * One user entry in a talkative-users list, read by Gson. It holds a name, an id, a photo URL, a
 * distance, gender and preference codes, minutes since last activity, and a has_token value.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class TalkativeUser {

    @SerializedName("username")
    private String Username;
    @SerializedName("user_id")
    private String UserId;
    @SerializedName("profile_photo_url")
    private String ProfilePhotoURL;
    /**
     * Distance arrives as a string, so any formatting or unit is whatever the server sent.
     */
    @SerializedName("distance")
    private String Distance;
    @SerializedName("gender")
    private int Gender;
    @SerializedName("sexual_preference")
    private int SexualPreference;
    @SerializedName("last_activity_minutes_ago")
    private int LastActivityMinutesAgo;
    /**
     * An int, not a boolean, holding the server's has_token number unchanged.
     */
    @SerializedName("has_token")
    private int HasToken;

    public String getUsername() {
        return Username;
    }

    public String getUserId() {
        return UserId;
    }

    public String getProfilePhotoURL() {
        return ProfilePhotoURL;
    }

    public String getDistance() {
        return Distance;
    }

    public int getGender() {
        return Gender;
    }

    public int getSexualPreference() {
        return SexualPreference;
    }

    public int getLastActivityMinutesAgo() {
        return LastActivityMinutesAgo;
    }

    public int getHasToken() {
        return HasToken;
    }
}
