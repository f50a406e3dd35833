/*
 * Holds one photo of a user, with its URL and its photo_order int. Only the URL has a setter.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class UserPhoto {
    @SerializedName("photo_url")
    private String PhotoURL;

    public String getPhotoURL() {
        return PhotoURL;
    }

    public void setPhotoURL(String photoURL) {
        PhotoURL = photoURL;
    }

    @SerializedName("photo_order")
    private int PhotoOrder;

    public int getPhotoOrder() {
        return PhotoOrder;
    }
}
