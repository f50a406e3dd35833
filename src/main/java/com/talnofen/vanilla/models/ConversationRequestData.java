/*
 * One conversation request as Gson reads it from a reply. It holds the request id, a user's id,
 * name, gender code, preference code and photo URL, a separate request_user_id, a message, a
 * newness value and the request date.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class ConversationRequestData {

    @SerializedName("conversation_request_id")
    private int ConversationRequestId;
    @SerializedName("user_id")
    private int UserId;
    @SerializedName("username")
    private String Username;
    @SerializedName("gender")
    private int Gender;
    @SerializedName("sexual_preference")
    private int SexualPreference;
    @SerializedName("profile_photo_url")
    private String ProfilePhotoURL;
    /**
     * Kept apart from UserId under its own key, so the two ids can differ within one request.
     */
    @SerializedName("request_user_id")
    private int RequestUserId;
    @SerializedName("message")
    private String Message;
    /**
     * Read as an int, not a boolean, so it keeps whatever number the server sends for is_new.
     */
    @SerializedName("is_new")
    private int IsNew;
    /**
     * Left as the raw server string; no date parsing happens here.
     */
    @SerializedName("request_date")
    private String RequestDate;

    public int getConversationRequestId() {
        return ConversationRequestId;
    }

    public int getUserId() {
        return UserId;
    }

    public String getUsername() {
        return Username;
    }

    public int getGender() {
        return Gender;
    }

    public int getSexualPreference() {
        return SexualPreference;
    }

    public String getProfilePhotoURL() {
        return ProfilePhotoURL;
    }

    public int getRequestUserId() {
        return RequestUserId;
    }

    public String getMessage() {
        return Message;
    }

    public int getIsNew() {
        return IsNew;
    }

    public String getRequestDate() {
        return RequestDate;
    }
}
