/*
 * Reply for the live chat: the server's time zone string, a list of BlockedUser entries and the
 * LiveChatMessage list. Gson leaves each of them null when its key is absent.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveChatMessagesResponse extends BaseResponse {

    @SerializedName("system_time_zone")
    private String SystemTimeZone;
    @SerializedName("blocked_users_list")
    private List<BlockedUser> BlockedUsers;
    @SerializedName("live_chat_messages")
    private List<LiveChatMessage> LiveChatMessages;

    public String getSystemTimeZone() {
        return SystemTimeZone;
    }

    public List<BlockedUser> getBlockedUsers() {
        return BlockedUsers;
    }

    public List<LiveChatMessage> getLiveChatMessages() {
        return LiveChatMessages;
    }
}
