/*
 * Reply that opens a conversation. It holds the server time zone string, the conversation id, an
 * approval value, the messages, the receiving user, a match flag with its MatchResult date, and
 * two block flags, one for each direction.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessagesResponse extends BaseResponse {

    @SerializedName("system_time_zone")
    private String SystemTimeZone;
    @SerializedName("conversation_id")
    private String ConversationId;
    /**
     * Read as an int, so any number the server sends for approved is kept as is.
     */
    @SerializedName("approved")
    private int Approved;
    @SerializedName("result")
    private List<Message> Messages;
    @SerializedName("receiver_user")
    private User ReceiverUser;
    @SerializedName("is_match")
    private boolean IsMatch;
    @SerializedName("match_result")
    private MatchResult MatchResultData;
    /**
     * The two block flags are separate keys and Gson reads each as false when absent, so both can
     * be false, one can be true, or both can be true.
     */
    @SerializedName("is_blocked_by_me")
    private boolean IsBlockedByMe;
    @SerializedName("has_blocked_me")
    private boolean HasBlockedMe;

    public String getSystemTimeZone() {
        return SystemTimeZone;
    }

    public String getConversationId() {
        return ConversationId;
    }

    public int getApproved() {
        return Approved;
    }

    public boolean isMatch() {
        return IsMatch;
    }

    public List<Message> getMessages() {
        return Messages;
    }

    public User getReceiverUser() {
        return ReceiverUser;
    }

    public MatchResult getMatchResultData() {
        return MatchResultData;
    }

    public boolean isBlockedByMe() {
        return IsBlockedByMe;
    }

    public boolean isHasBlockedMe() {
        return HasBlockedMe;
    }
}
