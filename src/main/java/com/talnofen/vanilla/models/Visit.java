/*
 * Holds one visit record: the visitor's username, a user_id String (unlike User's int), the
 * create_date string, a photo URL, and is_new_visitor as a raw int rather than a boolean.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class Visit {
    @SerializedName("username")
    private String Username;

    public String getUsername() {
        return Username;
    }

    @SerializedName("user_id")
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

    @SerializedName("is_new_visitor")
    private int IsNewVisitor;

    public int getIsNewVisitor() {
        return IsNewVisitor;
    }
}
