/*
 * Gson reads the requester's id, username, photo URL and Firebase token, plus a conversation id
 * and the request message, from snake_case JSON keys. The remaining fields come from BaseResponse.
 * Any absent key leaves its property null.
 */
package com.talnofen.vanilla.models

import com.google.gson.annotations.SerializedName

class ApproveRequestResponse : BaseResponse() {

    @SerializedName("requester_user_id")
    var requesterUserId: Int? = null
    @SerializedName("requester_username")
    var requesterUsername: String? = null
    @SerializedName("requester_profile_photo_url")
    var requesterProfilePhotoURL: String? = null
    @SerializedName("requester_firebase_token")
    var requesterFirebaseToken: String? = null
    @SerializedName("conversation_id")
    var conversationId: Int? = null
    @SerializedName("request_message")
    var requestMessage: String? = null
}
