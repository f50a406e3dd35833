/*
 * One chat message, read by Gson from a reply or built locally by the long constructor and then
 * adjusted through setters. Besides the sender name, id, photo URL, text, type code and date, it
 * may carry a media image as a URL or raw bytes with a lifetime, a location as two nullable
 * coordinates, and three GIF URLs. Fields without serialized names hold local state: the image
 * bytes, a custom time zone offset with its flag, and a failed flag.
 */
package com.talnofen.vanilla.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class Message {

    @SerializedName("username")
    private String Username;
    @SerializedName("message")
    private String Message;
    @SerializedName("message_media_url")
    private String MediaImageURL;
    private byte[] MediaImageByteArray;
    @SerializedName("message_media_lifetime")
    private int MediaLifetime;
    /**
     * Boxed Double, so a message without a location keeps null here rather than 0.0, which is a
     * valid coordinate.
     */
    @SerializedName("latitude")
    private Double Latitude;
    @SerializedName("longitude")
    private Double Longitude;
    /**
     * The explicit false and the zero default of customTimeZoneDifference apply to Gson-built
     * objects too, because Gson creates them through the empty constructor.
     */
    private boolean hasCustomTimeZone = false;
    private int customTimeZoneDifference;
    @SerializedName("gif_url")
    private String GifURL;
    @SerializedName("gif_original_url")
    private String GifOriginalURL;
    @SerializedName("gif_original_mp4_url")
    private String GifOriginalMp4URL;
    @SerializedName("message_type")
    private int MessageType;
    @SerializedName("user_id")
    private String UserId;
    /**
     * Read from create_date and kept as the raw string; no parsing or time zone shift is applied
     * here.
     */
    @SerializedName("create_date")
    private String Date;
    @SerializedName("profile_photo_url")
    private String ProfilePhotoURL;
    /**
     * Set in code through the constructor or setFailed; Gson leaves it false unless the JSON has
     * an IsFailed key.
     */
    private boolean IsFailed;

    /**
     * Gson builds instances through this no-argument constructor, so every field starts at its
     * default and is then filled from the JSON.
     */
    public Message() {

    }

    /**
     * All fourteen values are stored as given; only the location is unpacked from a LatLng into
     * the two coordinate fields.
     */
    public Message(String userName, String message, String mediaImageURL, byte[] mediaImageByteArray, int mediaLifetime, LatLng latLng, String gifURL, String gifOriginalURL, String gifOriginalMp4URL, int messageType, String userId, String date, String profilePhotoURL, boolean isFailed) {
        this.Username = userName;
        this.Message = message;
        this.MediaImageURL = mediaImageURL;
        this.MediaImageByteArray = mediaImageByteArray;
        this.MediaLifetime = mediaLifetime;
        // A null LatLng leaves both coordinates null; a point at 52.5, 13.4 stores Latitude 52.5
        // and Longitude 13.4.
        if (latLng != null) {
            this.Latitude = latLng.latitude;
            this.Longitude = latLng.longitude;
        }
        this.GifURL = gifURL;
        this.GifOriginalURL = gifOriginalURL;
        this.GifOriginalMp4URL = gifOriginalMp4URL;
        this.MessageType = messageType;
        this.UserId = userId;
        this.Date = date;
        this.ProfilePhotoURL = profilePhotoURL;
        this.IsFailed = isFailed;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getProfilePhotoURL() {
        return ProfilePhotoURL;
    }

    public void setProfilePhotoURL(String profilePhotoURL) {
        ProfilePhotoURL = profilePhotoURL;
    }

    public String getMediaImageURL() {
        return MediaImageURL;
    }

    public void setMediaImageURL(String mediaImageURL) {
        MediaImageURL = mediaImageURL;
    }

    public String getGifURL() {
        return GifURL;
    }

    public void setGifURL(String gifURL) {
        GifURL = gifURL;
    }

    public String getGifOriginalURL() {
        return GifOriginalURL;
    }

    public void setGifOriginalURL(String gifOriginalURL) {
        GifOriginalURL = gifOriginalURL;
    }

    public String getGifOriginalMp4URL() {
        return GifOriginalMp4URL;
    }

    public void setGifOriginalMp4URL(String gifOriginalMp4URL) {
        GifOriginalMp4URL = gifOriginalMp4URL;
    }

    public int getMediaLifetime() {
        return MediaLifetime;
    }

    public void setMediaLifetime(int mediaLifetime) {
        MediaLifetime = mediaLifetime;
    }

    public int getMessageType() {
        return MessageType;
    }

    public void setMessageType(int messageType) {
        MessageType = messageType;
    }

    public Double getLatitude() {
        return Latitude;
    }

    public void setLatitude(Double latitude) {
        Latitude = latitude;
    }

    public Double getLongitude() {
        return Longitude;
    }

    public void setLongitude(Double longitude) {
        Longitude = longitude;
    }

    public boolean isFailed() {
        return IsFailed;
    }

    public void setFailed(boolean failed) {
        IsFailed = failed;
    }

    public byte[] getMediaImageByteArray() {
        return MediaImageByteArray;
    }

    public void setMediaImageByteArray(byte[] mediaImageByteArray) {
        MediaImageByteArray = mediaImageByteArray;
    }

    public boolean isHasCustomTimeZone() {
        return hasCustomTimeZone;
    }

    public void setHasCustomTimeZone(boolean hasCustomTimeZone) {
        this.hasCustomTimeZone = hasCustomTimeZone;
    }

    public int getCustomTimeZoneDifference() {
        return customTimeZoneDifference;
    }

    public void setCustomTimeZoneDifference(int customTimeZoneDifference) {
        this.customTimeZoneDifference = customTimeZoneDifference;
    }
}
