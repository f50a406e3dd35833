/*
 * Reply whose result array Gson fills with User objects; the list stays null when the key is
 * absent.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BlockedUsersListResponse extends BaseResponse {

    @SerializedName("result")
    List<User> blockedUsers;

    public List<User> getBlockedUsers() {
        return blockedUsers;
    }
}
