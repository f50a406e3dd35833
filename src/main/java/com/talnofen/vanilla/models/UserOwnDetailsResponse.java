/*
 * Decodes user_data as a list of UserWithDetails, the same shape UserDetailsResponse uses, but
 * without its relationship flags.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserOwnDetailsResponse extends BaseResponse {
    @SerializedName("user_data")
    private List<UserWithDetails> userData;

    public List<UserWithDetails> getUserData() {
        return userData;
    }
}
