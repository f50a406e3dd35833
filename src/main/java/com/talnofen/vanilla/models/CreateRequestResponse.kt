/*
 * Gson model that adds a user id and Firebase token to BaseResponse, and missing keys stay null.
 */
package com.talnofen.vanilla.models

import com.google.gson.annotations.SerializedName

class CreateRequestResponse : BaseResponse() {

    @SerializedName("request_user_id") var requestUserId: Int? = null
    @SerializedName("request_user_firebase_token") var requestUserFirebaseToken: String? = null
}
