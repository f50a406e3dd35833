/*
 * Reply whose result array Gson reads into TalkativeUser entries; the list is null if result is
 * missing.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TalkativeUsersResponse extends BaseResponse {

    @SerializedName("result")
    private List<TalkativeUser> TalkativeUsers;

    public List<TalkativeUser> getTalkativeUsers() {
        return TalkativeUsers;
    }
}
