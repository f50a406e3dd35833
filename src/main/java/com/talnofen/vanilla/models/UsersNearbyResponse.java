/*
 * Decodes the result key as a list of plain User objects, without the extra profile details.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UsersNearbyResponse extends BaseResponse {
    @SerializedName("result")
    private List<User> usersNearby;

    public List<User> getUsersNearby() {
        return usersNearby;
    }
}
