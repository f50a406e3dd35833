/*
 * Reply to sending a message, returning the stored message under the result key.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class SendMessageResponse extends BaseResponse {

    @SerializedName("result")
    private Message MessageData;

    public Message getMessageData() {
        return MessageData;
    }
}
