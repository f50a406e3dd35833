/*
 * Reply to liking a user: a result object with the liked user's data, plus a match flag that Gson
 * leaves false when the key is missing.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class LikeUserResponse extends BaseResponse {

    @SerializedName("result")
    private LikeUserResultData LikeUserResult;
    @SerializedName("match")
    private boolean IsMatch;

    public boolean isMatch() {
        return IsMatch;
    }

    public LikeUserResultData getLikeUserResult() {
        return LikeUserResult;
    }
}
