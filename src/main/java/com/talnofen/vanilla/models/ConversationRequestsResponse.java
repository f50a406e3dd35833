/*
 * Reply carrying the requests array as ConversationRequestData objects beside the inherited
 * message, status and status code fields.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConversationRequestsResponse extends BaseResponse{

    @SerializedName("requests")
    List<ConversationRequestData> conversationRequests;

    public List<ConversationRequestData> getConversationRequests() {
        return conversationRequests;
    }
}
