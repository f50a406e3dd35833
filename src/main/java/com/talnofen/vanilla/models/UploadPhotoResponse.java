/*
 * Reply to a photo upload, giving back the stored profile photo URL from the profile_photo_url
 * key.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class UploadPhotoResponse extends BaseResponse {

    @SerializedName("profile_photo_url")
    private String ProfilePhotoURL;

    public String getProfilePhotoURL() {
        return ProfilePhotoURL;
    }
}
