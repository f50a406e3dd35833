/*
 * Holds one entry of a blocked-users list, read by Gson from the blocked_user_id key.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class BlockedUser {

    @SerializedName("blocked_user_id")
    private int BlockedUserId;

    public int getBlockedUserId() {
        return BlockedUserId;
    }
}
