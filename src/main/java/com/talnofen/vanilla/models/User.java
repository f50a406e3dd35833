/*
 * Holds one user as Gson decodes it from JSON. Each field is bound to a snake_case key through
 * SerializedName and has only a getter. Nothing here validates or converts values. Codes such as
 * gender, sexual preference and relation stay raw ints, and flags such as is_match,
 * is_blocked_by_me and has_token also stay ints rather than booleans, so callers compare against
 * the server's numbers themselves. UserWithDetails extends this class, and UsersNearbyResponse
 * holds these objects in a list.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User {

    @SerializedName("user_id")
    private int UserId;

    public int getUserId() {
        return UserId;
    }

    @SerializedName("username")
    private String Username;

    public String getUsername() {
        return Username;
    }

    @SerializedName("gender")
    private int Gender;

    public int getGender() {
        return Gender;
    }

    @SerializedName("sexual_preference")
    private int SexualPreference;

    public int getSexualPreference() {
        return SexualPreference;
    }

    @SerializedName("looking_for")
    private int LookingFor;

    public int getLookingFor() {
        return LookingFor;
    }

    @SerializedName("profile_photo_url")
    private String ProfilePhotoURL;

    public String getProfilePhotoURL() {
        return ProfilePhotoURL;
    }

    @SerializedName("age")
    private int Age;

    public int getAge() {
        return Age;
    }

    @SerializedName("talkative")
    private int Talkative;

    public int getTalkative() {
        return Talkative;
    }

    @SerializedName("relation")
    private int Relation;

    public int getRelation() {
        return Relation;
    }

    @SerializedName("is_blocked_by_me")
    private int IsBlockedByMe;

    public int getIsBlockedByMe() {
        return IsBlockedByMe;
    }

    @SerializedName("is_match")
    private int IsMatch;

    public int getIsMatch() {
        return IsMatch;
    }

    @SerializedName("last_activity_minutes_ago")
    private int LastActivityMinutesAgo;

    public int getLastActivityMinutesAgo() {
        return LastActivityMinutesAgo;
    }

    /**
     * This is a boxed Double, unlike the int fields, so a missing or null distance stays null
     * instead of becoming 0.0. Callers must check for null before unboxing.
     */
    @SerializedName("distance")
    private Double Distance;

    public Double getDistance() {
        return Distance;
    }

    @SerializedName("firebase_token")
    private String FirebaseToken;

    public String getFirebaseToken() {
        return FirebaseToken;
    }

    @SerializedName("has_token")
    private int HasToken;

    public int getHasToken() {
        return HasToken;
    }

    /**
     * This is null when the photos key is absent, not an empty list.
     */
    @SerializedName("photos")
    private List<UserPhoto> userPhotos;

    public List<UserPhoto> getUserPhotos() {
        return userPhotos;
    }
}
