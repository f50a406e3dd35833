/*
 * Reads the new visits count from the result key. The count is 0 when that key is absent.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class UserNewVisitsCountResponse extends BaseResponse {
    @SerializedName("result")
    private int userNewVisitsCount;

    public int getUserNewVisitsCount() {
        return userNewVisitsCount;
    }
}
