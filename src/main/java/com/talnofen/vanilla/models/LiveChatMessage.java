/*
 * One live-chat message, either read by Gson from a reply or built locally through the
 * constructor. It holds an id, text, type code, sender id, name and photo URL, locale and creation
 * date string. Two extra fields without serialized names carry a time zone offset and a flag
 * telling whether that offset was supplied.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class LiveChatMessage {


    @SerializedName("live_chat_message_id")
    private int LiveChatMessageId;
    @SerializedName("message")
    private String Message;
    @SerializedName("message_type")
    private int MessageType;
    @SerializedName("user_id")
    private int UserId;
    @SerializedName("username")
    private String Username;
    @SerializedName("profile_photo_url")
    private String ProfilePhotoURL;
    @SerializedName("locale")
    private String Locale;
    @SerializedName("create_date")
    private String CreateDate;
    private int timeZoneDifference;


    private boolean timeZoneDifferenceHasBeenSet;

    /**
     * Gson finds no no-argument constructor, so it creates instances without running this one.
     * Objects read from a reply therefore keep the flag false unless the JSON carries it, while
     * objects built here start with it true.
     */
    public LiveChatMessage(int liveChatMessageId, String message, int messageType, String locale, String createDate, int userId, String username, String profilePhotoURL, int timeZoneDifference) {
        this.LiveChatMessageId = liveChatMessageId;
        this.Message = message;
        this.MessageType = messageType;
        this.Locale = locale;
        this.CreateDate = createDate;
        this.UserId = userId;
        this.Username = username;
        this.ProfilePhotoURL = profilePhotoURL;
        this.timeZoneDifference = timeZoneDifference;

        this.timeZoneDifferenceHasBeenSet = true;
    }


    public int getLiveChatMessageId() {
        return LiveChatMessageId;
    }

    public String getMessage() {
        return Message;
    }

    public int getMessageType() {
        return MessageType;
    }

    public int getUserId() {
        return UserId;
    }

    public String getUsername() {
        return Username;
    }

    public String getProfilePhotoURL() {
        return ProfilePhotoURL;
    }

    public String getLocale() {
        return Locale;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public int getTimeZoneDifference() {
        return timeZoneDifference;
    }

    public void setTimeZoneDifference(int timeZoneDifference) {
    }

    public boolean isTimeZoneDifferenceHasBeenSet() {
        return timeZoneDifferenceHasBeenSet;
    }

    public void setTimeZoneDifferenceHasBeenSet(boolean timeZoneDifferenceHasBeenSet) {
    }
}
