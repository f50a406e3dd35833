/*
 * Decodes a response that bundles the conversation list, the match list, a requests count and the
 * system_time_zone string, on top of what BaseResponse holds. Each list is null when its key is
 * absent.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserConversationsResponse extends BaseResponse {
    @SerializedName("conversations_data")
    private List<UserConversation> userConversations;

    public List<UserConversation> getUserConversations() {
        return userConversations;
    }

    @SerializedName("matches_data")
    private List<UserMatch> userMatches;

    public List<UserMatch> getUserMatches() {
        return userMatches;
    }

    @SerializedName("requests_count")
    private int requestsCount;

    public int getRequestsCount() {
        return requestsCount;
    }

    @SerializedName("system_time_zone")
    private String SystemTimeZone;

    public String getSystemTimeZone() {
        return SystemTimeZone;
    }
}
