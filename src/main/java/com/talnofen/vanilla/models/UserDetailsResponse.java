/*
 * Decodes the response for viewing a profile. It holds the user_data list, booleans for
 * will_notify, has_blocked_me, the two pending-request flags and has_approved_conversation, and
 * the request_data_from_user object. Absent booleans decode to false.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserDetailsResponse extends BaseResponse {
    /**
     * The profile is decoded as a list, so callers have to pick an element. They must handle null
     * when the key is absent and an empty list when it holds no users.
     */
    @SerializedName("user_data")
    private List<UserWithDetails> userData;

    public List<UserWithDetails> getUserData() {
        return userData;
    }

    @SerializedName("will_notify")
    private boolean WillNotify;

    public boolean isWillNotify() {
        return WillNotify;
    }

    @SerializedName("has_blocked_me")
    private boolean HasBlockedMe;

    public boolean isHasBlockedMe() {
        return HasBlockedMe;
    }

    @SerializedName("pending_request")
    private boolean PendingRequest;

    public boolean isPendingRequest() {
        return PendingRequest;
    }

    @SerializedName("pending_request_from_user")
    private boolean PendingRequestFromUser;

    public boolean isPendingRequestFromUser() {
        return PendingRequestFromUser;
    }

    @SerializedName("has_approved_conversation")
    private boolean HasApprovedConversation;

    public boolean isHasApprovedConversation() {
        return HasApprovedConversation;
    }

    @SerializedName("request_data_from_user")
    private ConversationRequestData RequestDataFromUser;

    public ConversationRequestData getRequestDataFromUser() {
        return RequestDataFromUser;
    }
}
