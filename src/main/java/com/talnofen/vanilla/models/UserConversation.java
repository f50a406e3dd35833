/*
 * Describes one conversation. The JSON-bound fields carry the other participant, the last message
 * with its media URL and type, and the raw has_new_messages int. Four more fields hold values that
 * callers store through setters. Unlike User, most fields here have setters, so an instance can be
 * built or changed in code as well as decoded. The class ties none of its fields together, and
 * each value is whatever was last decoded or set.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class UserConversation {
    @SerializedName("conversation_id")
    private int ConversationId;

    public int getConversationId() {
        return ConversationId;
    }

    @SerializedName("conversation_username")
    private String Username;

    public String getUsername() {
        return Username;
    }

    /**
     * The ids here are Strings, whereas User keeps user_id as an int, so comparing the two needs a
     * conversion.
     */
    @SerializedName("conversation_user_id")
    private String UserId;

    public String getUserId() {
        return UserId;
    }

    @SerializedName("last_message_date")
    private String Date;

    public String getDate() {
        return Date;
    }

    @SerializedName("conversation_profile_photo_url")
    private String ProfilePhotoURL;

    public String getProfilePhotoURL() {
        return ProfilePhotoURL;
    }

    @SerializedName("last_message")
    private String LastMessage;

    public String getLastMessage() {
        return LastMessage;
    }

    @SerializedName("last_message_media_url")
    private String LastMediaURL;

    public String getLastMediaURL() {
        return LastMediaURL;
    }

    @SerializedName("sender_user_id")
    private String SenderUserId;

    public String getSenderUserId() {
        return SenderUserId;
    }

    @SerializedName("last_message_type")
    private int MessageType;

    public int getMessageType() {
        return MessageType;
    }

    /**
     * These four fields have no SerializedName, so Gson fills them only from keys spelled exactly
     * like the field names. Without such a key they keep null, false or 0 until a setter runs.
     */
    private String distance;
    /**
     * This is the raw int from the server. hasNewMessages is not derived from it here, so a caller
     * that reads isHasNewMessages must set that boolean first.
     */
    @SerializedName("has_new_messages")
    private int HasNewMessagesInteger;
    private boolean hasNewMessages;
    /**
     * A stored 0 looks the same whether it was set to zero or never set. Only the separate boolean
     * flag can record which.
     */
    private int customTimeZoneDifference;
    private boolean hasCustomTimeZoneDifference;

    public String getDistance() {
        return distance;
    }

    public boolean isHasNewMessages() {
        return hasNewMessages;
    }

    public int getCustomTimeZoneDifference() {
        return customTimeZoneDifference;
    }

    public boolean isHasCustomTimeZoneDifference() {
        return hasCustomTimeZoneDifference;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setHasNewMessages(boolean hasNewMessages) {
        this.hasNewMessages = hasNewMessages;
    }

    public void setCustomTimeZoneDifference(int customTimeZoneDifference) {
        this.customTimeZoneDifference = customTimeZoneDifference;
    }

    public void setHasCustomTimeZoneDifference(boolean hasCustomTimeZoneDifference) {
        this.hasCustomTimeZoneDifference = hasCustomTimeZoneDifference;
    }

    public void setConversationId(int conversationId) {
        this.ConversationId = conversationId;
    }

    public void setUsername(String username) {
        this.Username = username;
    }

    public void setUserId(String userId) {
        this.UserId = userId;
    }

    public void setDate(String date) {
        this.Date = date;
    }

    public void setSenderUserId(String senderUserId) {
        this.SenderUserId = senderUserId;
    }

    public void setMessageType(int messageType) {
        this.MessageType = messageType;
    }

    public void setLastMessage(String lastMessage) {
        this.LastMessage = lastMessage;
    }

    public int getHasNewMessagesInteger() {
        return HasNewMessagesInteger;
    }

    public void setProfilePhotoURL(String profilePhotoURL) {
        this.ProfilePhotoURL = profilePhotoURL;
    }

    public void setHasNewMessagesInteger(int hasNewMessagesInteger) {
        HasNewMessagesInteger = hasNewMessagesInteger;
    }
}
