/*
 * Here the result key holds an object, decoded into UserSearchSettingsData. The field is null when
 * the key is absent.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class UserSearchSettingsResponse extends BaseResponse {

    @SerializedName("result")
    private UserSearchSettingsData userSearchSettingsData;

    public UserSearchSettingsData getUserSearchSettingsData() {
        return userSearchSettingsData;
    }
}
