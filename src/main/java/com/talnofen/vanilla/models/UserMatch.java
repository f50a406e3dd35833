/*
 * Represents one match, either decoded from JSON or built by the constructor. The raw is_new int
 * and the isNew boolean are separate fields that the class never keeps in step.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class UserMatch {
    @SerializedName("username")
    private String Username;

    public String getUsername() {
        return Username;
    }

    @SerializedName("match_user_id")
    private String UserId;

    public String getUserId() {
        return UserId;
    }

    @SerializedName("create_date")
    private String Date;

    public String getDate() {
        return Date;
    }

    @SerializedName("profile_photo_url")
    private String ProfilePhotoURL;

    public String getProfilePhotoURL() {
        return ProfilePhotoURL;
    }

    @SerializedName("distance")
    private String Distance;

    public String getDistance() {
        return Distance;
    }

    @SerializedName("is_new")
    private int IsNewInteger;

    public int getIsNewInteger() {
        return IsNewInteger;
    }

    /**
     * This field has no SerializedName, so Gson fills it only from a key named isNew. Otherwise it
     * is false after decoding and changes only through the constructor or setNew.
     */
    private boolean isNew;

    /**
     * Does not set IsNewInteger, so getIsNewInteger returns 0 for a match built here.
     */
    public UserMatch(String username, String userId, String distance, String date, String profilePhotoURL, boolean isNew) {
        this.Username = username;
        this.UserId = userId;
        this.Distance = distance;
        this.Date = date;
        this.ProfilePhotoURL = profilePhotoURL;
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }
}
